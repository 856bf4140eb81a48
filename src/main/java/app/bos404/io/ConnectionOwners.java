package app.bos404.io;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import app.bos404.io.vpncore.OwnerLookup;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Looks up the UID that owns a network connection. Only Android 10+ can answer;
 * on older versions, and whenever the lookup fails, the answer is -1.
 */
public final class ConnectionOwners implements OwnerLookup {
    private final ConnectivityManager connectivityManager;

    public ConnectionOwners(Context context) {
        // The application context keeps the manager from holding on to an Activity.
        connectivityManager = context.getApplicationContext()
                .getSystemService(ConnectivityManager.class);
    }

    @Override
    public long owner(
            long protocol,
            String sourceIP,
            long sourcePort,
            String destinationIP,
            long destinationPort
    ) {
        // getConnectionOwnerUid exists only from Android 10 (API 29). A missing system service
        // also answers -1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || connectivityManager == null) {
            return -1;
        }
        try {
            // The strings are expected to be literal addresses, which getByName parses without a
            // DNS query. A port outside 0..65535 makes InetSocketAddress throw, and that ends as
            // -1.
            InetSocketAddress source = new InetSocketAddress(
                    InetAddress.getByName(sourceIP),
                    (int) sourcePort
            );
            InetSocketAddress destination = new InetSocketAddress(
                    InetAddress.getByName(destinationIP),
                    (int) destinationPort
            );
            // A failed lookup must not throw into the caller, so every exception
            // becomes the same -1.
            return connectivityManager.getConnectionOwnerUid(
                    (int) protocol,
                    source,
                    destination
            );
        } catch (Exception ignored) {
            // The caller wants a value, not an exception. -1 means "owner unknown".
            return -1;
        }
    }
}
