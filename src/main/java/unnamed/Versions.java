package unnamed;

import android.os.Build;

/** The platform version the app runs on. */
public final class Versions {
	public static final int VERSION = Build.VERSION.SDK_INT;
}
