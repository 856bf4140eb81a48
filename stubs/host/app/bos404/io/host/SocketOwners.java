// Stands in for the system's table of which app owns a connection, behind
// ConnectivityManager.getConnectionOwnerUid (Robolectric answers 0 for any): the UID that
// TunDevice.send noted for the connection, or -1 (Process.INVALID_UID) for one it does not know.
package app.bos404.io.host;

import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Process;

import java.net.InetSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

@Implements(ConnectivityManager.class)
public class SocketOwners extends ShadowConnectivityManager {
    @Implementation(minSdk = Build.VERSION_CODES.Q)
    protected int getConnectionOwnerUid(int protocol, InetSocketAddress local, InetSocketAddress remote) {
        return TunDevice.owners.getOrDefault(protocol + " " + local + " " + remote, Process.INVALID_UID);
    }
}
