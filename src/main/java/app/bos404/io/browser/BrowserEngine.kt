/*
 * Defines the engine contract the activity shell uses: an engine provides a view, starts with a
 * ready callback, creates and shows pages, reports proxy errors, and finishes work through
 * callbacks rather than return values.
 */
package app.bos404.io.browser

import android.view.View
import unnamed.Callback
import unnamed.Done
import unnamed.IpCallback

/**
 * The engine contract the activity shell programs against.
 */
interface BrowserEngine {
    /** Engine name. */
    val name: String
    /** The engine's view. */
    val view: View
    var onProxyError: Callback<String>?

    fun start(onReady: Callback<String>)

    fun fresh(onDone: Done = Done {})
    /**
     * Both callback parameters here and in fresh default to no-op lambdas, so callers may omit
     * them.
     */
    fun hold(on: Boolean, apply: Callback<Boolean> = Callback { _ -> })

    fun page(events: PageEvents): BrowserPage
    fun show(page: BrowserPage)

    fun clearData(done: Done)
    fun shutdown(finished: Done)

    fun readIp(sink: IpCallback<String>)

    fun check(sink: Callback<BrowserCheck?>)

    fun refusal(): String
}
