// Stands in for the phone's package installer service (a Robolectric shadow of PackageInstaller.Session):
// a committed session waits for the system's answer, which the start or a test gives with answer(),
// filling the status extras into the app's IntentSender as the system does. Robolectric's own shadow
// finishes a commit at once and fills nothing in.
package app.bos404.io.host;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class InstallerSession extends ShadowPackageInstaller.ShadowSession {
	private static IntentSender committed;

	@Implementation
	@Override
	protected void commit(IntentSender statusReceiver) {
		committed = statusReceiver;
	}

	/** The system's answer to the last commit; confirm is the confirm screen's intent on pending user action. */
	public static void answer(int status, String message, Intent confirm) throws IntentSender.SendIntentException {
		Intent extras = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
				.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message).putExtra(Intent.EXTRA_INTENT, confirm);
		if (committed == null) throw new IllegalStateException("no install was committed");
		committed.sendIntent(RuntimeEnvironment.getApplication(), 0, extras, null, null);
	}
}
