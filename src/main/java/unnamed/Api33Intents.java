package unnamed;

import android.content.Intent;

/** Intent reads in the typed form that API 33 added. */
public final class Api33Intents {
	private Api33Intents() {}

	/** The intent carried in EXTRA_INTENT, or null. */
	public static Object intentExtra(Intent intent) {
		return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
	}
}
