// Stands in for the native VPN core's runtime (the Go side's object table), which is not part of
// this project: plain Java with nothing to load or track.
package go;

public final class Seq {
	/** A Java object the core refers to by number. */
	public interface Proxy {
		int incRefnum();
	}

	private Seq() {
	}

	/** Calling this makes sure the runtime is set up; the stand-in has nothing to load. */
	public static void touch() {
	}

	/** Records the object under its number; no core reads the table here, so nothing is kept. */
	public static void trackGoRef(int refnum, Object target) {
	}

	/** Counts one more reference from the core; no core reads the count here, so nothing is kept. */
	public static void incGoRef(int refnum, Object target) {
	}
}
