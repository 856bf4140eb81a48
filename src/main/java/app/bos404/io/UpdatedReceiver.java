/*
 * Reopens the app and posts a notification after its own package is replaced, but only when
 * Companion.expect recorded an install start within the last fifteen minutes. The mark lives in a
 * private preference file: expect writes it, onReceive consumes it on each replacement, and forget
 * drops it after an install that did not succeed. The notification shows the new version name and
 * opens MainActivity when tapped.
 */
package app.bos404.io;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import unnamed.ChannelSupport;
import unnamed.DefaultMarker;
import unnamed.NotificationApi26;
import unnamed.ResultFailure;

/**
 * After the app replaces itself, reopens it and posts a notification, but only
 * when the install was started by the app shortly before.
 */
@SuppressWarnings("deprecation")
public final class UpdatedReceiver extends BroadcastReceiver {
    private static final String PREFS = "bos404_updater";
    private static final String KEY_STARTED = "install_started_at";
    private static final String CHANNEL_ID = "bos404_update";
    /**
     * The same id is used for posting and by clearNotification, so a new post replaces the old
     * one.
     */
    public static final int NOTIFICATION_ID = 4043;

    /** How long after the install started a package replacement still counts as ours. */
    private static final long GRACE_MS = 15 * 60 * 1000L;

    public static final Companion Companion = new Companion(null);

    @Override
    public void onReceive(Context context, Intent event) {
        // Only the replacement of this app's own package is handled; any other action is ignored.
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(event.getAction())) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // 0 means no install was marked, which the check below treats as not ours.
        long started = prefs.getLong(KEY_STARTED, 0);
        // The mark is used once.
        prefs.edit().remove(KEY_STARTED).apply();
        // A mark set 10 minutes ago (600000 ms) is within the 900000 ms window and proceeds; one
        // set 20 minutes ago returns.
        if (started <= 0 || System.currentTimeMillis() - started > GRACE_MS) return;

        Intent open = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A failed launch is ignored; the notification is still posted.
        try { context.startActivity(open); } catch (Throwable ignored) { }
        notifyUpdated(context, open);
    }

    /** Posts a notification that opens the updated app. */
    private static void notifyUpdated(Context context, Intent open) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelSupport.ensure();
            manager.createNotificationChannel(NotificationApi26.channel(context.getString(R.string.update_channel)));
        }
        Object version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable lookupFailure) {
            version = new ResultFailure(lookupFailure);
        }
        // The version text is empty when the lookup failed or versionName is null.
        String shown = version instanceof ResultFailure || version == null ? "" : (String) version;
        // FLAG_UPDATE_CURRENT with request code 2 makes a later post refresh the extras of the
        // same PendingIntent.
        PendingIntent tap = PendingIntent.getActivity(context, 2, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? NotificationApi26.builder(context)
                : new Notification.Builder(context))
                .setSmallIcon(R.drawable.ic_stat_vpn)
                .setContentTitle(context.getString(R.string.update_done_title))
                .setContentText(context.getString(R.string.update_done_text, shown))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build();
        // A failed post is ignored so the receiver never throws.
        try { manager.notify(NOTIFICATION_ID, notification); } catch (Throwable ignored) { }
    }

    public static final class Companion {
        public Companion(DefaultMarker marker) {
            this();
        }

        /** Removes the update notification. */
        public final void clearNotification(Context context) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        }

        /**
         * commit writes synchronously, so the mark is stored before the install that replaces the
         * app's process begins.
         */
        public final void expect(Context context) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putLong(KEY_STARTED, System.currentTimeMillis())
                    .commit();
        }

        /** Drops the mark after a failed or cancelled install. */
        public final void forget(Context context) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_STARTED).apply();
        }

        private Companion() {}
    }
}
