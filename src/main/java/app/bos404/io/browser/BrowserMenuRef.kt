/*
 * Opens the activity's menu anchored at the given view.
 */
package app.bos404.io.browser

import android.view.View

internal class BrowserMenuRef(private val receiver: BrowserActivity) : (View) -> Unit {
    override fun invoke(anchor: View) = receiver.menu(anchor)
}
