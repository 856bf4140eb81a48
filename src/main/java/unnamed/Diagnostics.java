package unnamed;

/** Warnings of the media pieces. */
public final class Diagnostics {
	private Diagnostics() {
	}

	/** Logs the message, the value and the suffix as a warning. */
	public static void warn(int value, String message, String suffix) {
		Logs.warning(Formats.format(value, message, suffix));
	}
}
