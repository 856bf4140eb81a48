package unnamed;

import android.util.Log;

/** Log lines of the library pieces. */
public final class Logs {
	public static void warning(String message) {
		Log.w("unnamed", message);
	}
}
