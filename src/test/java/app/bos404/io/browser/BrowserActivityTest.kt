/*
 * Tests the in-app browser, ChromeActivity, from opening to closing under Robolectric with the
 * LoadingWebView shadow. Opening is gated step by step. First come the feature's end time and a
 * permit server that refuses, so the test resumes with afterPermit. Next come the phone's API
 * level and the engine's features. Last is a check page whose console line reports the IP, user
 * agents and WebRTC state, and all of these must match the config. The opened helper runs that
 * whole path with a matching report. The later tests work on the open browser: the page relay,
 * tabs and link rules, the long-press menu, downloads, the overflow menu, network changes, errors
 * and prompts, and lifecycle. Glue exposes the engine's feature set, proxy rules and data
 * deletions.
 */
package app.bos404.io.browser

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.HttpAuthHandler
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import app.bos404.io.*
import app.bos404.io.host.EchoServer
import app.bos404.io.host.PermitServer
import app.bos404.io.host.UpstreamProxy
import java.net.ProxySelector
import java.net.Socket
import java.time.Duration
import java.util.Base64
import org.chromium.support_lib_glue.SupportLibReflectionUtil as Glue
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoadingWebView::class])
class BrowserActivityTest {
    private val echo = EchoServer()
    private val proxy = UpstreamProxy(echo, false)
    private val permit = PermitServer()
    /**
     * Kept so close() can restore it, and a selector set during one test does not reach the next.
     */
    private val selector = ProxySelector.getDefault()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The expected user agent; the check compares the header, script, worker and frame user agents
     * with it.
     */
    private val ua = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"

    @After
    fun close() {
        ProxySelector.setDefault(selector)
        listOf(proxy, echo, permit).forEach { it.close() }
    }

    private fun now() = System.currentTimeMillis()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * By default the config points at the local proxy and ends one day from now (86,400,000 ms).
     */
    private fun config(port: Int = proxy.port(), until: Long = now() + 86_400_000, phone: String = "") =
        BrowserConfig("localhost", port, false, "", "", "127.0.0.1", "4", phone, "Jakarta", ua, "Desk", "en", false, true,
            permit.url(), "t", "k", until, "127.0.0.1")

    /**
     * The config travels to the activity as Intent extras written by cfg.put.
     */
    private fun start(cfg: BrowserConfig) =
        Robolectric.buildActivity(ChromeActivity::class.java, cfg.put(Intent(app, ChromeActivity::class.java))).setup()
    private fun launch(cfg: BrowserConfig) = start(cfg).get()

    /** The visible texts on screen, in order. */
    private fun texts(v: View): List<String> = when {
        // A hidden view hides its whole subtree, so nothing under it is collected.
        v.visibility != View.VISIBLE -> listOf()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        // Edit fields are skipped, so typed or hinted text never shows up here.
        v is TextView && v !is EditText && v.text.isNotEmpty() -> listOf(v.text.toString())
        else -> listOf()
    }
    /**
     * Walks the activity's whole window from its decor view.
     */
    private fun Activity.texts() = texts(window.decorView)

    /**
     * waitFor polls until the phase is BLOCKED; the steps after it start from there with
     * afterPermit.
     */
    private fun refused(act: BrowserActivity) = waitFor { act.phase == BrowserActivity.Phase.BLOCKED }

    /** Plays the check page's renderer: the console line the page prints after its mark. */
    private fun report(line: String) { LoadingWebView.last!!.log(line); idle() }

    /**
     * The defaults describe a fully matching page: the proxy's IP, the pasted user agent
     * everywhere and WebRTC closed. Each failing check below changes one field.
     */
    private fun seen(ip: String = "127.0.0.1", js: String = ua, rtc: String = "closed") =
        JSONObject(mapOf("ip" to ip, "headerUa" to ua, "jsUa" to js, "workerUa" to ua, "frameUa" to ua, "rtc" to rtc)).toString()

    /** The permit's stand-in refuses; the jobs behind it begin from the step after it, then a matching check. */
    private fun opened(act: BrowserActivity = launch(config())) = act.also { refused(it); it.afterPermit(); idle(); report(seen()) }

    /**
     * Assumes the current tab is a ChromeEngine page and gives its WebView.
     */
    private val BrowserActivity.web get() = (tabs[current].page as ChromeEngine.Page).web
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * Presses the positive button of the newest dialog and runs what it posted.
     */
    private fun click() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }
    /** The renderer answers a long press with the view's own long-click listener. */
    private fun press(web: WebView) = ReflectionHelpers.getField<View.OnLongClickListener>(
        ReflectionHelpers.getField(web, "mListenerInfo"), "mOnLongClickListener").onLongClick(web)
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun openStaysClosedUnlessEverythingMatches() {
        // Port 0 makes opening fail at once, with the retry and close buttons.
        assertEquals(listOf("The browser did not open", "Try again", "Close the browser"), launch(config(port = 0)).texts())
        val ended = "The Browser feature has ended. Extend it in the Browser tab."
        // An end time already past shows the ended text instead of opening.
        assertTrue(ended in launch(config(until = now() - 1)).texts())
        // Under an hour left: a warning, then the permit refuses, and it closes at until.
        val ending = launch(config(until = now() + 60_000))
        // Less than an hour left gives this warning on launch.
        assertEquals("The Browser feature ends in less than an hour.", toast())
        refused(ending)
        assertTrue(ended in ending.texts())
        // No engine is made while the feature is blocked.
        assertNull(ending.engine)
        // One simulated minute reaches the end time set 60,000 ms ahead, and the activity
        // finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertTrue(ending.isFinishing)

        // The phone's own IP is set so a later check can report a page that sees it.
        val act = launch(config(phone = "198.51.100.8"))
        refused(act)
        // The API level is lowered only around one afterPermit and put back in finally, so the
        // rest of the test runs at 35.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 27)
        try { act.afterPermit() } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35) }
        assertTrue("The browser engine could not start on this phone (Android API 27)." in act.texts())
        // Without the MULTI_PROFILE feature the engine counts as too old; the feature is put back
        // even if the call throws.
        Glue.FEATURES.remove("MULTI_PROFILE")
        try { act.afterPermit(); idle() } finally { Glue.FEATURES.add("MULTI_PROFILE") }
        assertTrue(act.texts()[1].startsWith("The Chrome engine on this phone is too old."))

        act.afterPermit(); idle()
        assertEquals(listOf("Checking the IP and user agent", "Pages open once everything matches."), act.texts().take(2))
        // Runs one check. It restarts the check if the last one already ended, feeds the console
        // line, waits for a verdict and returns the second visible text, the verdict's message.
        fun check(line: String): String {
            if (act.phase != BrowserActivity.Phase.CHECKING) { act.afterPermit(); idle() }
            report(line)
            waitFor { act.phase != BrowserActivity.Phase.CHECKING }
            return act.texts()[1]
        }
        // The proxy's refusal code is set before each check; with 407 the result is a refusal even
        // though the line is not JSON.
        proxy.refuse = 407
        assertTrue(check("no json").startsWith("The proxy refused this phone."))
        proxy.refuse = 503
        // With the proxy refusing with 503, an empty IP gives this message.
        assertEquals("No proxy is chosen for this account yet.", check(seen(ip = "")))
        proxy.refuse = 0
        // With the proxy answering again, an empty object still reads as no answer.
        assertEquals("The proxy did not answer. Try again shortly.", check("{}"))
        // Each case from here changes one field of a matching report and gets its own message.
        assertEquals("Sites would see 198.51.100.7, not the chosen IP (127.0.0.1). Find the same IP again, then open the browser.",
            check(seen(ip = "198.51.100.7")))
        // The reported IP equals the phone value from the config, so it is named as the phone's
        // own.
        assertEquals("Sites would see this phone's own IP. The browser stays closed.", check(seen(ip = "198.51.100.8")))
        assertEquals("Sites would see another user agent than the one you pasted.", check(seen(js = "Mozilla/5.0 other")))
        assertEquals("WebRTC is still open, so the real IP could be read.", check(seen(rtc = "open")))
        // A fresh check with a matching report opens the browser.
        act.afterPermit(); idle(); report(seen())
        assertEquals(BrowserActivity.Phase.OPEN, act.phase)
        val home = act.texts().drop(1) // after the tab count
        assertEquals(listOf("Ready to browse", "Sites see the IP 127.0.0.1 (Jakarta)."), home.take(2))
        // The engine's name comes third and the config's label "Desk" after it.
        assertTrue(home[2].endsWith(" engine") && home[3] == "Desk")
    }

    @Test
    fun pagesLoadThroughTheRelayOnceOpen() {
        val act = opened()
        echo.bodies["site.example"] = "the site's page"
        // The single proxy rule the engine was given points at a local relay; its second element
        // is the relay's URL.
        val relay = Uri.parse(Glue.proxyRules.single()[1])
        /** A page request as the WebView sends it through its proxy override; gives the whole answer. */
        fun ask(login: Pair<String, String>?) = Socket(relay.host, relay.port).use { s ->
            s.soTimeout = 5000
            // Basic proxy credentials, sent only when a login is given.
            val auth = login?.let { "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString("${it.first}:${it.second}".toByteArray()) + "\r\n" }.orEmpty()
            // An absolute URL in the request line, the way a client talks to an HTTP proxy.
            s.getOutputStream().write("GET http://site.example/ HTTP/1.1\r\nHost: site.example\r\n$auth\r\n".toByteArray())
            // Reads until the relay closes the connection, within the 5 second socket timeout.
            s.getInputStream().readBytes().decodeToString()
        }
        // A request without credentials gets a challenge, and the realm is taken from it.
        val realm = Regex("realm=\"([^\"]*)\"").find(ask(null))!!.groupValues[1]
        var login: Pair<String, String>? = null
        // The page's client is asked for the relay's login the way the WebView would ask, and the
        // handler captures what it proceeds with.
        shadowOf(act.web).webViewClient.onReceivedHttpAuthRequest(act.web, object : HttpAuthHandler() {
            override fun proceed(username: String, password: String) { login = username to password }
        }, relay.host, realm)
        // With that login the relay forwards through the proxy to the echo server, which serves
        // the body set for site.example.
        assertTrue(ask(login).endsWith("\r\n\r\nthe site's page"))
    }

    @Test
    fun tabsNavigationAndLinks() {
        val act = opened()
        act.go("example.com")
        assertEquals("https://example.com", shadowOf(act.web).lastLoadedUrl)
        // Text with spaces becomes a Google search, with the spaces encoded as %20.
        act.go("cats and dogs")
        assertEquals("https://www.google.com/search?q=cats%20and%20dogs", shadowOf(act.web).lastLoadedUrl)
        // A non-web scheme is also searched, with the whole address percent-encoded.
        act.go("ftp://files.example/a.txt")
        assertEquals("https://www.google.com/search?q=ftp%3A%2F%2Ffiles.example%2Fa.txt", shadowOf(act.web).lastLoadedUrl)
        val client = shadowOf(act.web).webViewClient
        client.onPageStarted(act.web, "https://a.example/", null)
        // Starting a page marks its tab loading at 5 percent with the new address.
        assertTrue(act.tabs[0].loading && act.tabs[0].progress == 5 && act.tabs[0].url == "https://a.example/")
        // Links: about:blank and web schemes load, local ones never, other apps only on a tap, after asking.
        assertEquals(listOf(false, false, true, true), listOf("about:blank", "https://b.example/", "file:///etc/hosts",
            "tel:123").map { client.shouldOverrideUrlLoading(act.web, request(it, gesture = false)) })
        // In the checks above, false lets the WebView load the link and true keeps it from
        // loading. Without a user gesture the tel: link is refused and no dialog is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // With a gesture, the tel: link asks before going to another app.
        client.shouldOverrideUrlLoading(act.web, request("tel:123"))
        assertEquals("Open another app?", shadowOf(dialog()).title)
        click()
        // Confirming starts an activity for the link's Uri.
        assertEquals(Uri.parse("tel:123"), shadowOf(app).nextStartedActivity.data)
        // From here Robolectric refuses to start activities that nothing resolves, so the same
        // confirm ends in the no-app toast.
        shadowOf(app).checkActivities(true)
        client.shouldOverrideUrlLoading(act.web, request("tel:123"))
        click()
        assertEquals("No app opens this link.", toast())
        // A page opening windows gets tabs right after its own, at most 8.
        repeat(8) {
            // The Message is bound to the activity's main handler and carries a WebViewTransport,
            // the form a WebView uses to hand over a new window.
            shadowOf(act.web).webChromeClient.onCreateWindow(act.web, false, true, Message.obtain(act.main).apply { obj = act.web.WebViewTransport() })
            idle()
        }
        assertEquals(8, act.tabs.size)
        assertEquals("At most 8 tabs. Close one first.", toast())
        // The last window opened is the current tab.
        assertEquals(7, act.current)
        act.select(0)
        // Tab 0 is still the page that opened the windows.
        assertEquals("https://a.example/", act.tabs[act.current].url)
        // A page closing itself; a renderer gone (the page is made again and reloads its address).
        act.select(7)
        shadowOf(act.web).webChromeClient.onCloseWindow(act.web)
        // Closing the last tab makes the one before it current.
        assertEquals(7 to 6, act.tabs.size to act.current)
        act.select(0)
        val old = act.web
        // The failed load comes first; the address reloaded after the crash is still the page's
        // own.
        client.onReceivedError(old, request("https://a.example/"), webError("net::ERR_CONNECTION_RESET", -1))
        client.onRenderProcessGone(old, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        idle()
        // The crashed view is destroyed, and the tab's new view loads the same address.
        assertTrue(shadowOf(old).wasDestroyCalled())
        assertEquals("https://a.example/", shadowOf(act.web).lastLoadedUrl)
    }

    @Test
    fun contextMenuOnLongPress() {
        val act = opened()
        // A hit on a link offers to open it in a new tab or copy it.
        shadowOf(act.web).setHitTestResult(ShadowWebView.createHitTestResult(7, "https://l.example/"))
        press(act.web)
        assertEquals(listOf("Open in a new tab", "Copy link"), shadowOf(dialog()).items.map { it.toString() })
        // Item 1 copies the link to the clipboard.
        shadowOf(dialog()).clickOnItem(1)
        assertEquals("Link copied.", toast())
        assertEquals("https://l.example/", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        // An image hit; item 0 opens the image in a new tab after the first one.
        shadowOf(act.web).setHitTestResult(ShadowWebView.createHitTestResult(5, "https://i.example/a.png"))
        press(act.web)
        shadowOf(dialog()).clickOnItem(0)
        // The first tab never navigated, so its address is empty.
        assertEquals(listOf("", "https://i.example/a.png"), act.tabs.map { it.url })
        assertEquals("https://i.example/a.png", shadowOf(act.web).lastLoadedUrl)
    }

    @Test
    fun downloadsAreSavedOffTheMainThread() {
        val act = opened()
        val offer = shadowOf(act.web).downloadListener
        // A data: URL with a filename in its content disposition is saved as a.txt.
        offer.onDownloadStart("data:text/plain,hello", ua, "attachment; filename=\"a.txt\"", "text/plain", 5)
        assertEquals("Downloading a.txt", toast())
        // The toast changes only when the background save is done, so the test waits for it.
        waitFor { toast() != "Downloading a.txt" }
        assertEquals("Saved to Downloads: a.txt", toast())
        // An ftp: address ends in a failure toast.
        offer.onDownloadStart("ftp://f.example/b.bin", ua, "", "application/octet-stream", 5)
        waitFor { toast() == "Download failed: b.bin" }
    }

    private fun menu(act: BrowserActivity, title: String) {
        // Opens the overflow popup anchored on the window, then finds the item by its title;
        // first() throws if no item has that title.
        act.menu(act.window.decorView)
        val items = ShadowPopupMenu.getLatestPopupMenu().menu
        val item = (0 until items.size()).map { items.getItem(it) }.first { it.title == title }
        // Runs the item as a tap would and lets its posted work finish.
        items.performIdentifierAction(item.itemId, 0)
        idle()
    }

    @Test
    fun menuActions() {
        val act = opened()
        // With no bookmarks, a toast is shown in place of the list.
        menu(act, "Bookmarks")
        assertEquals("No bookmarks yet.", toast())
        act.go("https://a.example/")
        // Sets the title directly; the bookmark stores the address with it.
        act.tabs[0].title = "A"
        menu(act, "Add bookmark")
        assertEquals(listOf("https://a.example/" to "A"), act.bookmarks())
        // Bookmarks persist in the "chrome" preferences.
        assertTrue(app.getSharedPreferences("chrome", 0).contains("bookmarks"))
        menu(act, "New tab")
        menu(act, "Bookmarks")
        // After a new tab, the chosen bookmark loads in that tab.
        shadowOf(dialog()).clickOnItem(0)
        assertEquals("https://a.example/", shadowOf(act.web).lastLoadedUrl)
        // Removes the bookmark of the current page, which the new tab now shows.
        menu(act, "Remove bookmark")
        assertEquals(listOf<Any>(), act.bookmarks())
        menu(act, "Copy link")
        assertEquals("Link copied.", toast())
        menu(act, "Check the IP now")
        // The check runs in the background and reports through a toast.
        waitFor { toast() == "Match: sites see 127.0.0.1." }
        menu(act, "Tabs")
        // The tab list shows a tab's title, or its address when the title is empty.
        assertEquals(listOf("A", "https://a.example/"), shadowOf(dialog()).items.map { it.toString() })
        // Read before clearing so one more deletion can be counted.
        val deleted = Glue.deletions
        menu(act, "Clear browser data")
        assertEquals("Cookies, site data and all tabs are removed.", shadowOf(dialog()).message)
        click()
        waitFor { toast() == "Browser data cleared." }
        // Clearing leaves a single empty tab.
        assertEquals(listOf(""), act.tabs.map { it.url })
        assertEquals(deleted + 1, Glue.deletions)
        menu(act, "Close the browser")
        assertTrue(act.isFinishing)
    }

    @Test
    fun networkChangeHoldsThePages() {
        val act = opened()
        // The activity registers exactly one network callback; single() fails otherwise.
        val watch = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        // The first network reported leaves the open pages alone.
        watch.onAvailable(ShadowNetwork.newInstance(1))
        idle()
        assertEquals(BrowserActivity.Phase.OPEN, act.phase)
        // Same IP on the new network: released.
        watch.onAvailable(ShadowNetwork.newInstance(2))
        // One task runs so the held message is visible before the new check ends.
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertTrue("The phone's network changed; checking again. Pages are held." in act.texts())
        waitFor { act.phase == BrowserActivity.Phase.OPEN }
        // Another IP: held until the user chooses; the new IP clears the data first.
        echo.bodies["ipinfo.io"] = "198.51.100.20"
        act.go("https://a.example/")
        watch.onAvailable(ShadowNetwork.newInstance(3))
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // A changed IP holds the pages and asks the user.
        assertEquals("Sites now see 198.51.100.20, not 127.0.0.1. Pages are held until you choose.", shadowOf(dialog()).message)
        assertEquals(BrowserActivity.Phase.HELD, act.phase)
        click()
        waitFor { act.phase == BrowserActivity.Phase.OPEN }
        // Confirming takes the new IP as the expected one and clears the tabs to one empty tab.
        assertEquals("198.51.100.20" to listOf(""), act.cfg.expect to act.tabs.map { it.url })
        // No answer: offline, held.
        proxy.refuse = 502
        watch.onAvailable(ShadowNetwork.newInstance(4))
        waitFor { "The proxy does not answer. Pages are held so the phone's own IP is not seen." in act.texts() }
        assertEquals(BrowserActivity.Phase.HELD, act.phase)
    }

    @Test
    fun errorsAndPrompts() {
        val act = opened()
        val client = shadowOf(act.web).webViewClient
        val chrome = shadowOf(act.web).webChromeClient
        // A failed page shows the last error over it (ChromeEngineTrafficTest sorts the errors into kinds).
        fun fail(description: String, code: Int) =
            client.onReceivedError(act.web, request("https://a.example/"), webError(description, code)).let { act.texts().drop(1) }
        act.go("https://a.example/")
        // A tunnel failure is shown as a proxy problem and offers a retry.
        assertEquals(listOf("The page could not be opened",
            "The proxy did not answer or its IP is offline. The page is not opened through any other IP.", "Try again"),
            fail("net::ERR_TUNNEL_CONNECTION_FAILED", -1))
        // Other failures name the code the WebView gave.
        assertEquals("The site did not answer (code -6).", fail("net::ERR_CONNECTION_REFUSED", -6)[1])
        // errorText is called directly for kinds the WebView calls above did not produce; the code
        // 0 does not appear in these texts.
        assertEquals(listOf("The address was not found.", "The site's certificate is not valid."),
            listOf(PageError.HOST, PageError.CERT).map { act.errorText(it, 0).second })
        // The login a site asks for.
        var login: Pair<String, String>? = null
        client.onReceivedHttpAuthRequest(act.web, object : HttpAuthHandler() {
            override fun proceed(username: String, password: String) { login = username to password }
        }, "site.example", "realm")
        // The login dialog's view holds only the two text fields, in order.
        val fields = (shadowOf(dialog()).view as ViewGroup).let { v -> (0 until v.childCount).map { v.getChildAt(it) as EditText } }
        assertEquals(listOf("Username", "Password"), fields.map { it.hint.toString() })
        fields[0].setText("me"); fields[1].setText("pw")
        click()
        assertEquals("me" to "pw", login)
        // Full screen, left with back (the renderer hides the view when told).
        val video = View(act)
        // The callback hides the view through the chrome client, as the renderer would.
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { chrome.onHideCustomView() })
        assertTrue(video.parent != null)
        // Back first leaves full screen instead of finishing.
        act.onBackPressed()
        assertNull(video.parent)
        assertFalse(act.isFinishing)
        // File picking: the chosen Uri, then none.
        val picked = mutableListOf<List<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // One pick returns a Uri; a cancel returns null.
        for (result in listOf(Intent().setData(Uri.parse("content://p/1")), null)) {
            chrome.onShowFileChooser(act.web, ValueCallback { picked += it?.toList() }, params)
            val asked = shadowOf(act).nextStartedActivityForResult
            shadowOf(act).receiveResult(asked.intent, if (result != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, result)
        }
        assertEquals(listOf(listOf(Uri.parse("content://p/1")), null), picked)
        // Location is refused, with a toast explaining it.
        chrome.onGeolocationPermissionsShowPrompt("https://a.example") { _, allow, _ -> assertFalse(allow) }
        assertEquals("The phone's location is not given to sites.", toast())
        // Google's sign-in refusal: one dialog while it shows.
        client.doUpdateVisitedHistory(act.web, "https://accounts.google.com/v3/signin/rejected?x=1", false)
        client.onPageStarted(act.web, "https://accounts.google.com/v3/signin/rejected?x=1", null)
        assertEquals(1, ShadowDialog.getShownDialogs().count { shadowOf(it as AlertDialog).title == "Google refused the sign-in in this browser" })
    }

    @Test
    fun lifecycle() {
        val controller = start(config())
        val act = opened(controller.get())
        val web = act.web
        // Pause and resume are passed on to the WebView.
        controller.pause()
        assertTrue(shadowOf(web).wasOnPauseCalled())
        controller.resume()
        assertTrue(shadowOf(web).wasOnResumeCalled())
        shadowOf(web).setCanGoBack(true)
        // The history update lets the activity read the new back state.
        shadowOf(web).webViewClient.doUpdateVisitedHistory(web, "https://a.example/", false)
        act.onBackPressed()
        // While the page can go back, back navigates the WebView.
        assertEquals(1, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(false)
        shadowOf(web).webViewClient.doUpdateVisitedHistory(web, "https://a.example/", false)
        act.onBackPressed()
        // With no history left, back closes the activity.
        assertTrue(act.isFinishing)
        controller.pause().stop().destroy()
        // Destroying the activity destroys the WebView.
        assertTrue(shadowOf(web).wasDestroyCalled())
    }
}
