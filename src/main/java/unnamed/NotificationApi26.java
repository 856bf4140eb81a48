package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** The update notification's channel and builder (API 26+). */
public final class NotificationApi26 {
	/** The same id as UpdatedReceiver's CHANNEL_ID. */
	private static final String CHANNEL_ID = "bos404_update";

	private NotificationApi26() {}

	/** The channel, shown to the user under the given name. */
	public static NotificationChannel channel(String name) {
		return new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
	}

	/** A builder posting on that channel. */
	public static Notification.Builder builder(Context context) {
		return new Notification.Builder(context, CHANNEL_ID);
	}
}
