// Stands in for the native VPN core (a Go library behind Vpncore's native methods), as a
// Robolectric shadow. start checks the proxy answers, then reads the IP packets out of the TUN fd
// it is given: counts them as sent, asks the owner lookup who owns each new TCP/UDP flow and logs
// it; it relays nothing (only exit checks count as received) and stops when the TUN's reading ends.
// checkExit speaks HTTP CONNECT (TLS for https) or SOCKS5, with the login, to the proxy and asks
// the IP echo server at the system property vpncore.echo (vpncore.echo6 for family 6), a
// host:port on this machine, which address it sees.
package app.bos404.io.host;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLSocketFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.bos404.io.vpncore.OwnerLookup;
import app.bos404.io.vpncore.Vpncore;

@Implements(Vpncore.class)
public class NativeCore {
    private static final List<String> log = new ArrayList<>();
    private static final Set<String> flows = ConcurrentHashMap.newKeySet();
    private static final AtomicLong sent = new AtomicLong();
    private static final AtomicLong received = new AtomicLong();
    private static volatile OwnerLookup owners;
    private static volatile InputStream tun;

    /** The core has nothing to load here. */
    @Implementation
    protected static void _init() {
    }

    @Implementation
    protected static synchronized void start(long fd, String host, long port, long mtu, String ipv6, String username, String password)
            throws IOException {
        stop();
        try (Socket proxy = new Socket()) {
            proxy.connect(new InetSocketAddress(host, (int) port), 5000);
        } catch (IOException e) {
            throw new IOException("proxy " + host + ":" + port + " does not answer: " + e.getMessage());
        }
        InputStream in = new FileInputStream("/proc/self/fd/" + fd);
        tun = in;
        flows.clear();
        sent.set(0);
        received.set(0);
        note(Vpncore.ActStart, -1, "", host + ":" + port);
        Thread reader = new Thread(() -> read(in, (int) mtu, !ipv6.isEmpty()), "vpncore");
        reader.setDaemon(true);
        reader.start();
    }

    @Implementation
    protected static synchronized void stop() {
        if (tun == null) return;
        try {
            tun.close();
        } catch (IOException ignored) {
        }
        tun = null;
        note(Vpncore.ActStop, -1, "", "");
    }

    @Implementation
    protected static boolean running() {
        return tun != null;
    }

    @Implementation
    protected static void setOwnerLookup(OwnerLookup lookup) {
        owners = lookup;
    }

    /** Whole packets, framed by the length in their IP header. */
    private static void read(InputStream in, int mtu, boolean ipv6) {
        DataInputStream data = new DataInputStream(in);
        byte[] packet = new byte[Math.max(mtu, 1500)];
        String end = "the TUN closed";
        try {
            while (tun == in) {
                data.readFully(packet, 0, 6);
                int version = (packet[0] & 0xff) >> 4;
                int length = version == 4 ? u16(packet, 2) : version == 6 ? 40 + u16(packet, 4) : -1;
                if (length < 28 || length > packet.length) throw new IOException("not an IP packet");
                data.readFully(packet, 6, length - 6);
                sent.addAndGet(length);
                if (version == 4 || ipv6) flow(packet, version);
            }
        } catch (IOException e) {
            if (e.getMessage() != null) end = e.getMessage();
        }
        synchronized (NativeCore.class) {
            if (tun == in) {
                tun = null;
                note(Vpncore.ActStop, -1, "", end);
            }
        }
    }

    /** Logs a new TCP connection (its SYN) or UDP flow with the UID that owns it. */
    private static void flow(byte[] packet, int version) throws IOException {
        boolean v4 = version == 4;
        int head = v4 ? (packet[0] & 15) * 4 : 40;
        int protocol = packet[v4 ? 9 : 6] & 0xff;
        if (protocol != 6 && protocol != 17) return;
        int size = v4 ? 4 : 16;
        int at = v4 ? 12 : 8;
        String from = InetAddress.getByAddress(Arrays.copyOfRange(packet, at, at + size)).getHostAddress();
        String to = InetAddress.getByAddress(Arrays.copyOfRange(packet, at + size, at + 2 * size)).getHostAddress();
        int fromPort = u16(packet, head);
        int toPort = u16(packet, head + 2);
        boolean tcp = protocol == 6;
        if (tcp && (packet[head + 13] & 0x12) != 0x02) return;
        if (!flows.add(protocol + " " + from + " " + fromPort + " " + to + " " + toPort)) return;
        OwnerLookup lookup = owners;
        long uid = lookup == null ? -1 : lookup.owner(protocol, from, fromPort, to, toPort);
        note(tcp ? Vpncore.ActConnect : toPort == 53 ? Vpncore.ActDNS : Vpncore.ActUDP, uid, from + ":" + fromPort, to + ":" + toPort);
    }

    @Implementation
    protected static String checkExit(String host, long port, long mtuUnused, String username, String password, String mode) {
        return checkExitFamily(host, port, mtuUnused, username, password, mode, "4");
    }

    /** The exit IP, or "error: " and the reason. */
    @Implementation
    protected static String checkExitFamily(String host, long port, long mtuUnused, String username, String password, String mode,
            String family) {
        String echo = System.getProperty("6".equals(family) ? "vpncore.echo6" : "vpncore.echo");
        String answer;
        try (Socket proxy = Vpncore.ModeHTTPS.equals(mode) ? SSLSocketFactory.getDefault().createSocket(host, (int) port)
                : new Socket(host, (int) port)) {
            if (echo == null) throw new IOException("no IP echo server is set");
            proxy.setSoTimeout(10_000);
            InputStream in = new BufferedInputStream(proxy.getInputStream());
            OutputStream out = proxy.getOutputStream();
            if (Vpncore.ModeSOCKS5.equals(mode)) {
                InetSocketAddress target = TunDevice.address(echo);
                socks(in, out, target.getHostString(), target.getPort(), username, password);
            } else {
                String login = username.isEmpty() ? "" : "Proxy-Authorization: Basic "
                        + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)) + "\r\n";
                send(out, "CONNECT " + echo + " HTTP/1.1\r\nHost: " + echo + "\r\n" + login + "\r\n");
                answered(in, "the proxy");
            }
            send(out, "GET / HTTP/1.1\r\nHost: " + echo + "\r\nConnection: close\r\n\r\n");
            answered(in, "the echo server");
            byte[] body = in.readAllBytes();
            received.addAndGet(body.length);
            answer = new String(body, StandardCharsets.UTF_8).trim();
        } catch (IOException | RuntimeException e) {
            answer = "error: " + e.getMessage();
        }
        note(Vpncore.ActExit, -1, host + ":" + port, answer);
        return answer;
    }

    /** SOCKS5 greeting, username/password login when given, and CONNECT to host:port. */
    private static void socks(InputStream in, OutputStream out, String host, int port, String user, String pass) throws IOException {
        send(out, user.isEmpty() ? "\5\1\0" : "\5\2\0\2");
        byte method = bytes(in, 2)[1];
        if (method == 2) {
            send(out, "\1" + field(user) + field(pass));
            if (bytes(in, 2)[1] != 0) throw new IOException("the socks5 proxy refused the login");
        } else if (method != 0) {
            throw new IOException("the socks5 proxy accepts no offered login");
        }
        send(out, "\5\1\0\3" + field(host) + (char) (port >> 8) + (char) (port & 0xff));
        byte[] reply = bytes(in, 4);
        if (reply[1] != 0) throw new IOException("the socks5 proxy refused the connection (" + reply[1] + ")");
        bytes(in, (reply[3] == 1 ? 4 : reply[3] == 4 ? 16 : in.read()) + 2);
    }

    /** A length byte, then the text's UTF-8 bytes as ISO-8859-1 characters. */
    private static String field(String text) {
        String raw = new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
        return (char) raw.length() + raw;
    }

    private static byte[] bytes(InputStream in, int count) throws IOException {
        byte[] read = in.readNBytes(count);
        if (read.length < count) throw new IOException("the proxy closed the connection");
        return read;
    }

    private static void send(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** Reads a response head; anything but 200 is an error naming its status line. */
    private static void answered(InputStream in, String who) throws IOException {
        List<String> head = EchoServer.head(in);
        if (head == null) throw new IOException(who + " closed the connection");
        String status = head.isEmpty() ? "" : head.get(0);
        if (!status.matches("HTTP/1\\.\\d 200.*")) throw new IOException(who + " answered " + status);
    }

    @Implementation
    protected static synchronized String activity(long mtuUnused) {
        return "[" + String.join(",", log) + "]";
    }

    @Implementation
    protected static synchronized void clearActivity() {
        log.clear();
    }

    @Implementation
    protected static String stats() {
        return "{\"up\":" + sent.get() + ",\"down\":" + received.get() + "}";
    }

    private static synchronized void note(String act, long uid, String from, String to) {
        log.add(String.format("{\"time\":%d,\"act\":\"%s\",\"uid\":%d,\"from\":\"%s\",\"to\":\"%s\"}",
                System.currentTimeMillis(), act, uid, from, to.replace("\\", "\\\\").replace("\"", "\\\"")));
    }

    private static int u16(byte[] bytes, int at) {
        return (bytes[at] & 0xff) << 8 | bytes[at + 1] & 0xff;
    }
}
