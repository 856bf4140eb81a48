/*
 * Holds one process-wide connection record, which is changed only through set or the exitIp and
 * retrying setters, from any thread. Each change builds an immutable map snapshot and posts it,
 * with a copy of the listener set, to the main looper. removeListener needs the same lambda
 * instance that was given to addListener.
 */
package app.bos404.io

import android.os.Handler
import android.os.Looper

// Shared connection state. Every change is pushed as a snapshot to the listeners on the main thread.
object VpnState {
    const val DISCONNECTED = "disconnected"
    const val CONNECTING = "connecting"
    const val CONNECTED = "connected"
    const val ERROR = "error"

    @Volatile var state: String = DISCONNECTED
        private set
    @Volatile var host: String = ""
        private set
    @Volatile var port: Int = 0
        private set
    @Volatile var since: Long = 0L // connect time, 0 when down
        private set
    @Volatile var error: String = ""
        private set
    @Volatile private var exitIpValue: String = ""
    /**
     * Setting exitIp always notifies, even with the same value, while retrying notifies only when
     * it flips.
     */
    var exitIp: String
        get() = exitIpValue
        set(v) { exitIpValue = v; notifyListeners() }
    @Volatile private var retryingValue: Boolean = false
    var retrying: Boolean
        get() = retryingValue
        set(v) { if (retryingValue != v) { retryingValue = v; notifyListeners() } }

    private val main = Handler(Looper.getMainLooper())
    private val listeners = LinkedHashSet<((Map<String, Any>) -> Unit)>()

    fun addListener(f: (Map<String, Any>) -> Unit) = synchronized(listeners) { listeners.add(f) }
    fun removeListener(f: (Map<String, Any>) -> Unit) = synchronized(listeners) { listeners.remove(f) }

    // The snapshot is taken on the writing thread; only the calls happen on main.
    private fun notifyListeners() {
        val snapshot = snapshot()
        // Copying under the lock lets a listener add or remove itself during the callback without
        // a concurrent modification error.
        val copy = synchronized(listeners) { listeners.toList() }
        main.post { for (f in copy) f(snapshot) }
    }

    fun set(newState: String, newHost: String = host, newPort: Int = port, newError: String = "", retry: Boolean = false) {
        // retry defaults to false, so every set call clears the retrying flag unless true is
        // passed.
        state = newState; host = newHost; port = newPort; error = newError; retryingValue = retry
        // since is stamped only on the first CONNECTED, and a repeated CONNECTED keeps the
        // original time. Any other state resets since to 0 and clears exitIp.
        if (newState == CONNECTED && since == 0L) since = System.currentTimeMillis()
        if (newState != CONNECTED) { since = 0; exitIpValue = "" }
        notifyListeners()
    }

    fun snapshot(): Map<String, Any> = mapOf(
        "state" to state, "host" to host, "port" to port,
        "since" to since, "error" to error, "exitIp" to exitIp, "retrying" to retrying,
    )

}
