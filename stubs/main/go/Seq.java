// Stands in for the native VPN core's runtime (the Go side's object table), which is not part of
// this project: plain Java keeping how many references the core holds to each Java object.
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
	/** A Java object the core refers to by number. */
	public interface Proxy {
		int incRefnum();
	}

	private static final class Ref {
		final Object target;
		int count;

		Ref(Object target) {
			this.target = target;
		}
	}

	private static final Map<Integer, Ref> refs = new HashMap<>();

	private Seq() {
	}

	/** Calling this makes sure the runtime is set up; the stand-in has nothing to load. */
	public static void touch() {
	}

	/** Records the object under its number with no references yet. */
	public static synchronized void trackGoRef(int refnum, Object target) {
		refs.put(refnum, new Ref(target));
	}

	/** Counts one more reference from the core to the object under refnum. */
	public static synchronized void incGoRef(int refnum, Object target) {
		Ref ref = refs.get(refnum);
		if (ref == null || ref.target != target) {
			ref = new Ref(target);
			refs.put(refnum, ref);
		}
		ref.count++;
	}
}
