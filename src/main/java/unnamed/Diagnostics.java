package unnamed;

import android.util.Log;

/** Warnings of the media pieces. */
public final class Diagnostics {
	private Diagnostics() {
	}

	/** Logs the message, the value and the suffix as a warning. */
	public static void warn(int value, String message, String suffix) {
		Log.w("Media", message + value + suffix);
	}
}
