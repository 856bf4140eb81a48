package app.bos404.io

import android.net.Uri
import android.os.Looper
import android.webkit.ConsoleMessage
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.lang.reflect.Proxy
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

/** Runs the main looper until done; fails after 30 s. */
internal fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** An interface answered by method name and arguments; an unanswered boolean is false. */
internal fun <T> fake(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T =
    type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, args -> answer(m.name, args ?: arrayOf()) ?: if (m.returnType == Boolean::class.java) false else null })

internal fun request(url: String, gesture: Boolean = true, main: Boolean = true) = fake(WebResourceRequest::class.java) { name, _ ->
    when (name) { "getUrl" -> Uri.parse(url); "hasGesture" -> gesture; else -> main }
}

internal fun webError(description: String, code: Int) = object : WebResourceError() {
    override fun getErrorCode() = code
    override fun getDescription() = description
}

/** Keeps the last WebView that loaded data (the check page), for a test to play its renderer. */
@Implements(WebView::class)
internal class LoadingWebView : ShadowWebView() {
    @RealObject lateinit var view: WebView

    @Implementation
    override fun loadDataWithBaseURL(b: String?, d: String?, m: String?, e: String?, h: String?) = super.loadDataWithBaseURL(b, d, m, e, h).also { last = view }

    companion object { var last: WebView? = null }
}

/** Plays the check page's renderer: a console line after the page's mark (or with none). */
internal fun WebView.log(line: String, marked: Boolean = true) = shadowOf(this).run {
    val mark = if (marked) Regex("[0-9a-f-]{36}").find(lastLoadDataWithBaseURL.data)!!.value else ""
    webChromeClient.onConsoleMessage(ConsoleMessage(mark + line, "", 1, ConsoleMessage.MessageLevel.LOG))
}
