package unnamed;

/** Failed argument checks; ArgChecks is the same under the name its callers use. */
public class BlankChecks {
	BlankChecks() {
	}

	public static void fail(String message) {
		throw new IllegalArgumentException(message);
	}
}
