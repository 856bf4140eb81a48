/*
 * Runs ChromeEngine's network paths for real: a relay built from the config, an UpstreamProxy with
 * login u/p, and an EchoServer that answers IP checks and download URLs. The host is a fake that
 * returns the activity and records each PageError handed to errorView. A lazily made page records
 * the offered download. The tests read the exit IP through the relay, fetch download sources of
 * several schemes, and map WebView load errors to PageError kinds.
 */
package app.bos404.io.browser

import android.app.Activity
import android.view.View
import android.webkit.CookieManager
import app.bos404.io.*
import app.bos404.io.host.EchoServer
import app.bos404.io.host.UpstreamProxy
import java.io.InputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.IpCallback

@RunWith(RobolectricTestRunner::class)
class ChromeEngineTrafficTest {
    private val echo = EchoServer()
    private val proxy = UpstreamProxy(echo, false).apply { user = "u"; pass = "p" }
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val errors = mutableListOf<PageError>()
    private var offered: BrowserDownload? = null
    /**
     * The fake host answers only getActivity and errorView; every other call gets null.
     */
    private val engine = ChromeEngine(fake(BrowserHost::class.java) { name, args ->
        when (name) {
            "getActivity" -> activity
            "errorView" -> View(activity).also { errors += args[0] as PageError }
            else -> null
        }
    }, BrowserConfig("localhost", proxy.port(), false, "u", "p", "127.0.0.1", "4", "", "", "", "", "en", false, true, "", "", "", 0L, "127.0.0.1"), false)

    /**
     * Made lazily, so tests that never touch the page create no WebView.
     */
    private val page by lazy {
        engine.page(fake(PageEvents::class.java) { name, args -> if (name == "onDownload") offered = args[0] as BrowserDownload; null }) as ChromeEngine.Page
    }

    @After
    fun close() {
        proxy.close()
        echo.close()
    }

    private fun readIp(): Pair<String, String> {
        var got: Pair<String, String>? = null
        // The callback delivers the IP and an error code; waitFor blocks until it arrives.
        engine.readIp(IpCallback<String> { ip, error -> got = ip to error })
        waitFor { got != null }
        return got!!
    }

    @Test
    fun readIpThroughTheRelay() {
        // the first echo answers a page, not an address: the trace body's ip= line wins
        echo.bodies["ipinfo.io"] = "<html>busy</html>"
        assertEquals("127.0.0.1" to "", readIp())
        assertEquals(listOf("ipinfo.io:443", "1.1.1.1:443"), proxy.asked)
        echo.bodies.clear()
        // an offline upstream moves on to the next echo; the last error is told
        proxy.refuse = 502
        proxy.asked.clear()
        assertEquals("" to "upstream", readIp())
        // All three echoes were tried before the error was given.
        assertEquals(3, proxy.asked.size)
        // other refusals stop at once
        proxy.refuse = 429
        proxy.asked.clear()
        assertEquals("" to "limit", readIp())
        assertEquals(1, proxy.asked.size)
    }

    private fun download(url: String): String? {
        // Fires the WebView's download listener directly; the page's onDownload then stores the
        // offer, and opening it reads the source.
        shadowOf(page.web).downloadListener.onDownloadStart(url, "ua", "", "text/plain", 0)
        return (offered!!.open.invoke() as InputStream?)?.readBytes()?.decodeToString()
    }

    @Test
    fun downloadSources() {
        // Data URLs are decoded in place, both percent-encoded and base64.
        assertEquals("a b", download("data:text/plain,a%20b"))
        assertEquals("hi!", download("data:text/plain;base64,aGkh"))
        CookieManager.getInstance().setCookie("http://dl.example/", "k=v")
        // The cookie set for the host is sent with the request, and the echo returns it.
        assertEquals("k=v", download("http://dl.example/cookie"))
        assertEquals("done", download("https://dl.example/redirect/5"))
        echo.seen.clear()
        // Five redirects are followed, but a sixth gives no stream; six requests reached the echo.
        assertNull(download("http://dl.example/redirect/6"))
        assertEquals(6, echo.seen.size)
        // the cookie stays with its host when a redirect leaves it
        assertEquals("", download("http://dl.example/away"))
        // The echo logs host, path and cookie; the cookie is empty at cdn.example.
        assertEquals("cdn.example /cookie ", echo.seen.last())
        // ftp is not fetched, so no stream is offered.
        assertNull(download("ftp://dl.example/a"))
    }

    @Test
    fun pageErrorKinds() {
        val client = shadowOf(page.web).webViewClient
        fun fail(description: String, code: Int = -1, main: Boolean = true) =
            client.onReceivedError(page.web, request("https://a.example/", main = main), webError(description, code))
        // Seven failures give five errors: ERR_ABORTED and the failure on a non-main-frame request
        // are not shown.
        fail("net::ERR_TUNNEL_CONNECTION_FAILED")
        fail("net::ERR_NAME_NOT_RESOLVED")
        // ERR_FAILED with code -2, WebViewClient.ERROR_HOST_LOOKUP, counts as a host error.
        fail("net::ERR_FAILED", -2)
        fail("net::ERR_CERT_AUTHORITY_INVALID")
        fail("net::ERR_CONNECTION_REFUSED")
        fail("net::ERR_ABORTED")
        fail("net::ERR_PROXY_CONNECTION_FAILED", main = false)
        assertEquals(listOf(PageError.PROXY, PageError.HOST, PageError.HOST, PageError.CERT, PageError.OTHER), errors)
    }
}
