package app.bos404.io.browser

import android.net.ConnectivityManager
import android.net.Network

/** Watches network changes while the in-app browser is open: a switch to another network re-runs
 * the check while the browser is open. */
internal class WatchNetworkCallback(private val activity: BrowserActivity) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        // Posted so network and phase are read and written on main only.
        activity.main.post {
            val old = activity.network
            activity.network = network
            // The first callback only records the network. A recheck needs a change from a known
            // network while open.
            if (old != null && old != network && activity.phase == BrowserActivity.Phase.OPEN) {
                activity.recheck(true)
            }
        }
    }

}
