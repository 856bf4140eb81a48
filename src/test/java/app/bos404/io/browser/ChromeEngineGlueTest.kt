/*
 * Drives ChromeEngine against the test doubles of the WebView support-library glue, whose
 * FEATURES, proxyRules, proxyBypass, HEADERS and deletions fields show what the engine asked of
 * WebView. The engine comes from a ChromeActivity built with an empty Intent, and WebView creation
 * is shadowed by LoadingWebView, whose last instance lets a test feed console messages. Time is
 * moved with the paused main looper. Starting replaces the process-wide ProxySelector and some
 * tests remove features, so both are put back after every test.
 */
package app.bos404.io.browser

import android.content.Intent
import android.os.Looper
import android.webkit.*
import app.bos404.io.*
import java.net.*
import java.time.Duration
import org.chromium.support_lib_boundary.*
import org.chromium.support_lib_boundary.util.Features as Named
import org.chromium.support_lib_glue.SupportLibReflectionUtil as Glue
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import unnamed.*

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoadingWebView::class])
class ChromeEngineGlueTest {
    // The default ProxySelector is captured before the engine replaces it, so restore() can put it
    // back.
    private val selector = ProxySelector.getDefault()
    // An empty config: the screen stops before its permit, and the engine's UA is empty.
    private val activity = Robolectric.buildActivity(ChromeActivity::class.java, Intent()).create().get()
    private val engine = activity.createEngine() as ChromeEngine
    // Runs the main looper and advances its clock, firing timers due within ms.
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @After
    fun restore() {
        ProxySelector.setDefault(selector)
        Glue.FEATURES += listOf(Named.MULTI_PROFILE, Named.USER_AGENT_METADATA)
    }

    private fun start(e: BrowserEngine = engine): String? {
        var reason: String? = null
        // proxyRules is reset to null so the test can tell whether this start applied an override.
        Glue.proxyRules = null
        e.start(Callback { reason = it })
        idle()
        return reason
    }

    @Test
    fun startAppliesProxyHeaderAndUa() {
        Glue.HEADERS.clear()
        assertEquals("", start())
        // Start installed a ProxySelector pointing at the relay; its port is read back here.
        val relay = ProxySelector.getDefault().select(URI("http://a.b/"))[0].address() as InetSocketAddress
        // A single rule sends every scheme to the relay on 127.0.0.1.
        assertEquals(listOf("*", "http://127.0.0.1:${relay.port}"), Glue.proxyRules.single().toList())
        assertEquals(listOf("<-loopback>"), Glue.proxyBypass.toList())
        // The X-Requested-With header rule is set with an empty value for every origin.
        assertEquals(mapOf("X-Requested-With" to mapOf("" to setOf("*"))), Glue.HEADERS)
        val page = engine.page(fake(PageEvents::class.java) { _, _ -> null }) as ChromeEngine.Page
        // Even with an empty config UA, pages get the reduced form of the WebView's default UA.
        assertEquals(ChromeHints.INSTANCE.ownUa(WebSettings.getDefaultUserAgent(activity)), page.web.settings.userAgentString)
        // a missing feature stops the start before the proxy override
        Glue.FEATURES -= Named.MULTI_PROFILE
        val other = activity.createEngine()
        // The start reports "webview" and leaves proxyRules null.
        assertEquals("webview", start(other))
        assertNull(Glue.proxyRules)
    }

    private val got = mutableListOf<BrowserCheck?>()

    private fun check(): WebView {
        // Each check creates its own WebView; its result is appended to got.
        engine.check(Callback<BrowserCheck?> { got += it })
        return LoadingWebView.last!!
    }

    @Test
    fun checkReadsTheRendererConsole() {
        val view = check()
        // A message logged with false is not taken, so nothing has arrived yet.
        view.log("""{"ip":"9.9.9.9"}""", false)
        assertEquals(listOf<BrowserCheck?>(), got)
        view.log("""{"ip":"1.2.3.4","headerUa":"h","jsUa":"j","workerUa":"w","frameUa":"f","platform":"p","rtc":"closed"}""")
        // JSON fields fill BrowserCheck in order; the second field is absent from the JSON and
        // stays "".
        val seen = BrowserCheck("1.2.3.4", "", "h", "j", "w", "f", "p", "closed")
        assertEquals(listOf(seen), got)
        // Malformed JSON and a lost renderer each end their check with null.
        check().log("{oops")
        val gone = check()
        shadowOf(gone).webViewClient.onRenderProcessGone(gone, null)
        check()
        idle(44000)
        // After 44 s only the two failed checks have answered.
        assertEquals(listOf(seen, null, null), got)
        // only the last check is still open when the 45 s run out
        idle(1000)
        assertEquals(listOf(seen, null, null, null), got)
    }

    @Test
    fun clearDataAndShutdownCallDone() {
        // The deletion count is read first, because it is shared across tests.
        val deletions = Glue.deletions
        var done = 0
        engine.clearData(Done { done++ })
        idle()
        // clearData makes one deletion and calls done once.
        assertEquals(listOf(deletions + 1, 1), listOf(Glue.deletions, done))
        engine.shutdown(Done { done++ })
        // shutdown's done comes only once the looper's clock has moved, here by 300 ms.
        idle(300)
        assertEquals(2, done)
    }

    // Flattens metadata into comparable lists, since brand entries are compared field by field.
    private fun UserAgentMetadata.parts() = listOf(brandVersionList.map { (it as BrandVersion).run { listOf(brand, version, extra) } },
        fullVersion, platform, platformVersion, architecture, model, mobile, bitness, wow64, formFactors)

    private fun meta(model: String, factors: List<String>) =
        UserAgentMetadata(listOf(BrandVersion("B", "7", "7.1"), BrandVersion("C", "8", "8.0")), "7.1", "Linux", "6", "x86", model, false, 64, true, factors)

    @Test
    fun settingsAdapterRoundTripsMetadata() {
        val converter = WebkitConverterHolder.converter.target as WebkitToCompatConverterBoundaryInterface
        val boundary = converter.convertSettings(WebView(activity).settings)
        // Wraps the converted settings boundary the way the support library would, so the metadata
        // setter and getter go through the glue.
        val adapter = MultiTypeHandler(4, BoundaryProxy.create(WebSettingsBoundaryInterface::class.java, boundary))
        adapter.setUserAgentMetadata(meta("Desk", listOf("Desktop")))
        assertEquals(meta("Desk", listOf("Desktop")).parts(), adapter.getUserAgentMetadata().parts())
        // without the feature the form factors stay the WebView's own
        Glue.FEATURES -= Named.USER_AGENT_METADATA
        adapter.setUserAgentMetadata(meta("XR", listOf("XR")))
        // The form factors come back as "Mobile" instead of "XR".
        assertEquals(meta("XR", listOf("Mobile")).parts(), adapter.getUserAgentMetadata().parts())
    }
}
