package app.bos404.io.browser

import android.view.View

/**
 * The engine contract the activity shell programs against.
 */
interface BrowserEngine {
    /** Engine name. */
    val name: String
    /** The engine's view. */
    val view: View
    var onProxyError: ((String) -> Unit)?

    fun start(onReady: (Boolean) -> Unit)

    /**
     * fresh and hold default their callbacks to no-ops, so callers that need no completion may
     * omit them.
     */
    fun fresh(onDone: () -> Unit = {})
    fun hold(on: Boolean, apply: (Boolean) -> Unit = { _ -> })

    fun page(events: PageEvents): BrowserPage
    fun show(page: BrowserPage)

    fun clearData(done: () -> Unit)
    fun shutdown(finished: () -> Unit)

    fun readIp(sink: (String, String) -> Unit)

    fun check(sink: (String) -> Unit)

    fun refusal(): String
}
