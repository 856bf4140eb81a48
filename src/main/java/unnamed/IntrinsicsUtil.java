package unnamed;

/** Small helpers the compiled code calls for equality, hashing, enum entries and WebView features. */
public final class IntrinsicsUtil {
	private IntrinsicsUtil() {
	}

	/** Null-safe equals: two nulls are equal. */
	public static boolean areEqual(Object first, Object second) {
		return first == null ? second == null : first.equals(second);
	}

	/** The hash of a boolean: 1231 for true and 1237 for false. */
	public static int hash(boolean value) {
		return Boolean.hashCode(value);
	}

	public static <E extends Enum<E>> UnsafeArray<E> enumEntries(E[] values) {
		return new UnsafeArray<>(values);
	}

	/**
	 * Whether the WebView's support glue offers the feature with this public name, for example
	 * "PROXY_OVERRIDE" or "MULTI_PROFILE".
	 */
	public static boolean isFeatureSupported(String name) {
		return Features.named(name).isSupported();
	}
}
