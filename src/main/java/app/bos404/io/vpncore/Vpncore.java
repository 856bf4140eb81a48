package app.bos404.io.vpncore;

import go.Seq;

/**
 * Static entry points into the native VPN core.
 *
 * <p>All methods are static and the native library is loaded by the static initializer.
 */
public abstract class Vpncore {
	public static final String ModeSOCKS5 = "socks5";
	public static final String ModeHTTP = "http";
	public static final String ModeHTTPS = "https";

	public static final String ActStart = "start";
	public static final String ActStop = "stop";
	public static final String ActConnect = "connect";
	public static final String ActUDP = "udp";
	public static final String ActDNS = "dns";
	public static final String ActExit = "exit";


	static {
		Seq.touch();
		_init();
	}

	private Vpncore() {}

	/** Calling this makes sure the static initializer has run. */
	public static void touch() {}

	private static native void _init();

	// ---- tunnel lifecycle ----------------------------------------------------------

	public static native void start(long fd, String host, long port, long mtu, String ipv6, String username, String password);

	public static native void stop();

	public static native boolean running();

	// ---- diagnostics ---------------------------------------------------------------

	/** {@code mode} is one of {@link #ModeSOCKS5} / {@link #ModeHTTP} / {@link #ModeHTTPS}. */
	public static native String checkExit(String host, long port, long mtuUnused, String username, String password, String mode);

	public static native String checkExitFamily(String host, long port, long mtuUnused, String username, String password, String mode, String family);

	public static native String activity(long mtuUnused);

	public static native void clearActivity();

	public static native String stats();

	// ---- process mapping -----------------------------------------------------------

	public static native void setOwnerLookup(final OwnerLookup lookup);

	public static final class proxyOwnerLookup implements Seq.Proxy, OwnerLookup {
		private final int refnum;

		public proxyOwnerLookup(final int refnum) {
			this.refnum = refnum;
			Seq.trackGoRef(refnum, this);
		}

		@Override
		public final int incRefnum() {
			Seq.incGoRef(refnum, this);
			return refnum;
		}

		@Override
		public native long owner(final long protocol, final String sourceIP, final long sourcePort, final String destinationIP, final long destinationPort);
	}
}
