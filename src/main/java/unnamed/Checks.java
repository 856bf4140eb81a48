/*
 * Throws an IllegalStateException with no message whenever the given condition is false.
 */
package unnamed;

/** State checks. */
public final class Checks {
	private Checks() {
	}

	public static void state(boolean expression) {
		if (!expression) {
			throw new IllegalStateException();
		}
	}
}
