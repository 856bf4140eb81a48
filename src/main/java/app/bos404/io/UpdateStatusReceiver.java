/*
 * Turns PackageInstaller status broadcasts into one answer for the callback stored through
 * Companion.setWaiting. A pending-user-action status opens the system confirmation screen and
 * waits for a later broadcast; success, abort and other failures map to "installed", "aborted" or
 * an "error: " string. finish hands that string to the waiting callback once and, for any outcome
 * but success, clears UpdatedReceiver's pending-install mark.
 */
package app.bos404.io;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import unnamed.Api33Intents;
import unnamed.DefaultMarker;
import unnamed.ResultCallback;

/** Receives PackageInstaller status updates and reports the outcome. */
public final class UpdateStatusReceiver extends BroadcastReceiver {
    /** The callback waiting for the install outcome. */
    private static volatile ResultCallback waiting;

    public static final Companion Companion = new Companion(null);

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without a status counts as a failure and ends in the default error branch.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? (Intent) Api33Intents.intentExtra(intent)
                    : intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // Show the system's confirmation screen; if it cannot be opened, report an error.
            try {
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
                String message = e.getMessage();
                finish(context, "error: " + (message != null ? message : e.toString()));
            }
            // Returns without finish so the callback keeps waiting for the broadcast that follows
            // the user's choice.
            return;
        }
        switch (status) {
            case PackageInstaller.STATUS_SUCCESS:
                finish(context, "installed");
                break;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                finish(context, "aborted");
                break;
            default:
                String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                // Without a message the text names the numeric status, such as "error: status "
                // followed by the code.
                finish(context, "error: " + (message != null ? message : "status " + status));
        }
    }

    private void finish(Context context, String status) {
        // An install that did not succeed drops the pending-install mark.
        if (!"installed".equals(status)) UpdatedReceiver.Companion.forget(context);

        // Read into a local and cleared before answering, so a callback is answered at most once
        // even if broadcasts repeat.
        ResultCallback callback = waiting;
        if (callback == null) return;
        waiting = null;
        callback.success(status);
    }

    public static final class Companion {
        public Companion(DefaultMarker marker) {
            this();
        }

        public final ResultCallback getWaiting() {
            return UpdateStatusReceiver.waiting;
        }

        public final void setWaiting(ResultCallback callback) {
            UpdateStatusReceiver.waiting = callback;
        }

        private Companion() {}
    }
}
