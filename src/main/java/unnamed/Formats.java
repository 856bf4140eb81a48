package unnamed;

/** Small text formatting. */
public final class Formats {
	/** The number between prefix and suffix. */
	public static String format(int value, String prefix, String suffix) {
		return prefix + value + suffix;
	}
}
