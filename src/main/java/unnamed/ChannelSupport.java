package unnamed;

import android.os.Build;

/** Guards the calls that need notification channels (API 26). */
public final class ChannelSupport {
	private ChannelSupport() {}

	public static void ensure() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) throw new IllegalStateException("notification channels need API 26, this is " + Build.VERSION.SDK_INT);
	}
}
