package app.bos404.io.browser

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import app.bos404.io.R
import org.json.JSONArray
import unnamed.Callback
import unnamed.Done
import unnamed.IpCallback
import unnamed.OneArgFunction
import unnamed.Placeholder
import unnamed.ValuePair

/**
 * The browser screen. Opens only in this order: a valid config, `until` not passed, the permit
 * (a 2xx from the app's API), the SDK, the engine's start, then a check that sites see the chosen
 * IP and user agent with WebRTC closed. Then it hosts the engine's pages in tabs, and holds them
 * whenever the phone's network changes until the IP is read again.
 */
abstract class BrowserActivity : Activity(), BrowserHost {

    /** One tab: its address and what its page last reported. */
    class Tab(var url: String) {
        var title = ""
        var back = false
        var forward = false
        var page: BrowserPage? = null
        var loading = false
        var progress = 0
        var secure = false
    }

    enum class Phase { STARTING, CHECKING, BLOCKED, OPEN, HELD }

    abstract val minSdk: Int
    /** Names the store the bookmarks are kept in. */
    abstract val storeName: String
    abstract fun createEngine(): BrowserEngine

    /** The engine logs its checks and console only in a debuggable build. */
    fun isTestBuild(): Boolean = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    lateinit var cfg: BrowserConfig
    private lateinit var words: BrowserText
    val main = Handler(Looper.getMainLooper())
    var network: Network? = null
    var phase = Phase.STARTING
    val tabs = ArrayList<Tab>()
    var current = 0
    var engine: BrowserEngine? = null
        private set

    private lateinit var root: FrameLayout
    private lateinit var status: LinearLayout
    private lateinit var statusTitle: TextView
    private lateinit var statusText: TextView
    private lateinit var retry: Button
    private lateinit var browser: LinearLayout
    private lateinit var bar: LinearLayout
    private lateinit var backButton: ImageButton
    private lateinit var forwardButton: ImageButton
    private lateinit var reloadButton: ImageButton
    private lateinit var lock: ImageView
    private lateinit var address: EditText
    private lateinit var tabCount: TextView
    private lateinit var progress: ProgressBar
    private lateinit var banner: LinearLayout
    private lateinit var bannerText: TextView
    private lateinit var body: FrameLayout
    private lateinit var home: LinearLayout
    private var full: View? = null
    private var picked: OneArgFunction? = null
    private var watch: WatchNetworkCallback? = null
    private var refusedDialog: AlertDialog? = null
    private val expire = Runnable { toast(say("ended")); finish() }
    private val ending = Runnable { toast(say("ending")) }

    private val ink get() = if (cfg.dark) 0xFFE8EAED.toInt() else 0xFF202124.toInt()
    private val paper get() = if (cfg.dark) 0xFF202124.toInt() else 0xFFFFFFFF.toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cfg = BrowserConfig.of(intent)
        words = BrowserText(cfg.lang)
        build()
        begin()
    }

    // ---- Open ----

    /** The open sequence up to the permit, which is asked off the main thread. */
    private fun begin() {
        state(Phase.STARTING, say("starting"), "")
        val left = cfg.until - System.currentTimeMillis()
        if (!cfg.valid) return blocked("")
        if (left <= 0) return blocked(say("ended"))
        // Closes at until, with a warning an hour before (at once when less is left).
        main.removeCallbacks(expire)
        main.removeCallbacks(ending)
        main.postDelayed(ending, left - HOUR)
        main.postDelayed(expire, left)
        Thread {
            val code = BrowserPermit.INSTANCE.ask(cfg)
            main.post {
                // Only a 2xx goes on; a refusal of the paid feature reads as ended.
                if (isFinishing) return@post
                if (code in 200..299) afterPermit() else blocked(if (code in 401..403) say("ended") else "")
            }
        }.start()
    }

    /** The step after the permit: SDK, then the engine's start (once), then the check. */
    internal fun afterPermit() {
        state(Phase.STARTING, say("starting"), "")
        if (Build.VERSION.SDK_INT < minSdk) return blocked(say("why_engine", "d" to "Android API ${Build.VERSION.SDK_INT}"))
        if (engine != null) return check()
        val made = createEngine()
        made.onProxyError = Callback { offline() }
        made.start(Callback { started(made, it) })
    }

    /** The engine's start answer: "" ready, or why it cannot run here. */
    private fun started(made: BrowserEngine, reason: String) {
        if (reason.isNotEmpty() || isDestroyed) made.shutdown(Done {})
        when (reason) {
            "" -> if (!isDestroyed) {
                engine = made
                body.addView(made.view, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                watchNetwork()
                check()
            }
            "guard" -> blocked(say("why_guard"))
            "webview" -> blocked(say("why_webview"))
            else -> blocked(say("why_engine", "d" to reason))
        }
    }

    private fun check() {
        state(Phase.CHECKING, say("checking"), say("wait"))
        engine?.check(Callback { checked(it) })
    }

    /** What sites would see, as the check page reported it (null: no answer). */
    private fun checked(c: BrowserCheck?) {
        val e = engine ?: return
        if (isFinishing || phase != Phase.CHECKING) return
        if (c == null || c.ip.isEmpty()) {
            // The relay's own refusal says why nothing came back; it blocks, so off main.
            Thread {
                val r = e.refusal()
                main.post { blocked(say(if (r in REFUSALS) "why_$r" else "why_noanswer")) }
            }.start()
            return
        }
        // Without a pasted user agent, every place must agree with the page's own.
        val ua = cfg.ua.ifEmpty { c.jsUa }
        blocked(when {
            cfg.phoneIp.isNotEmpty() && BrowserConfig.sameIp(c.ip, cfg.phoneIp) -> say("why_phone")
            !BrowserConfig.sameIp(c.ip, cfg.expect) -> say("why_ip", "a" to c.ip, "b" to cfg.expect)
            listOf(c.headerUa, c.jsUa, c.workerUa, c.frameUa).any { it.isNotEmpty() && it != ua } -> say("why_ua")
            c.rtc == "open" -> say("why_rtc")
            else -> return open(c.ip)
        })
    }

    private fun open(ip: String) {
        phase = Phase.OPEN
        status.visibility = View.GONE
        browser.visibility = View.VISIBLE
        seen(ip)
        (home.getChildAt(2) as TextView).text = say("home_engine", "e" to (engine?.name ?: ""))
        (home.getChildAt(3) as TextView).text = if (cfg.ua.isEmpty()) say("ua_own") else cfg.uaName.ifEmpty { cfg.ua }
        engine?.hold(false)
        if (tabs.isEmpty()) newTab("") else select(current)
    }

    /** The home view tells the IP sites see. */
    private fun seen(ip: String) {
        (home.getChildAt(1) as TextView).text = say("home_text", "ip" to ip, "place" to cfg.place)
    }

    private fun state(next: Phase, title: String, text: String) {
        phase = next
        statusTitle.text = title
        statusText.text = text
        retry.visibility = if (next == Phase.BLOCKED) View.VISIBLE else View.GONE
        status.visibility = View.VISIBLE
        browser.visibility = View.GONE
    }

    private fun blocked(why: String) = state(Phase.BLOCKED, say("blocked"), why)

    // ---- Tabs and navigation ----

    fun events(tab: Tab): PageEvents = TabPageEvents(tab, this)

    fun newTab(url: String) {
        if (tabs.size >= MAX_TABS) return toast(say("tab_max", "n" to "$MAX_TABS"))
        tabs.add(Tab(url))
        select(tabs.size - 1)
    }

    /** Shows the tab at index, making its page first when it has none (new, or its renderer went). */
    fun select(index: Int) {
        val tab = tabs.getOrNull(index) ?: return
        val e = engine ?: return
        current = index
        val page = tab.page ?: e.page(events(tab)).also {
            tab.page = it
            if (tab.url.isNotEmpty()) it.load(tab.url)
        }
        e.show(page)
        paint(tab)
    }

    fun closeTab(index: Int) {
        tabs.removeAt(index).page?.close()
        if (tabs.isEmpty()) return newTab("")
        if (index < current || current == tabs.size) current--
        select(current)
    }

    /** Redraws the bar for the tab on screen; other tabs only keep their state. */
    fun paint(tab: Tab) {
        tabCount.text = tabs.size.toString()
        if (tabs.getOrNull(current) !== tab) return
        if (!address.hasFocus()) address.setText(tab.url)
        backButton.isEnabled = tab.back
        forwardButton.isEnabled = tab.forward
        reloadButton.setImageResource(if (tab.loading) R.drawable.ic_b_close else R.drawable.ic_b_reload)
        reloadButton.contentDescription = say(if (tab.loading) "cancel" else "reload")
        progress.progress = tab.progress
        progress.visibility = if (tab.loading) View.VISIBLE else View.INVISIBLE
        lock.setImageResource(if (tab.secure) R.drawable.ic_b_lock else R.drawable.ic_b_globe)
        home.visibility = if (tab.url.isEmpty()) View.VISIBLE else View.GONE
    }

    /** The address field: an address loads, any other text searches. */
    fun go(input: String) {
        val text = input.trim()
        val tab = tabs.getOrNull(current) ?: return
        if (text.isEmpty()) return
        tab.url = when {
            WEB.matches(text) -> text
            ' ' !in text && '.' in text && "://" !in text -> "https://$text"
            else -> SEARCH + Uri.encode(text)
        }
        address.clearFocus()
        getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(address.windowToken, 0)
        tab.page?.load(tab.url)
        paint(tab)
    }

    /** A link to another app opens only after the user agrees, since that app skips the proxy. */
    fun openOutside(url: String) {
        dialog().setTitle(say("outside")).setMessage(say("outside_text"))
            .setPositiveButton(say("open")) { _, _ ->
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: ActivityNotFoundException) {
                    toast(say("no_app"))
                }
            }
            .setNegativeButton(say("cancel"), null).show()
    }

    // ---- Context menu, downloads ----

    /** Long press on a link and/or an image. */
    fun contextMenu(link: String?, image: String?) {
        val items = ArrayList<Pair<String, () -> Unit>>()
        if (link != null && inside(link)) items += say("open_tab") to { newTab(link) }
        if (image != null && inside(image)) items += say("open_image") to { newTab(image) }
        if (link != null) items += say("copy_link") to { copy(link) }
        if (items.isEmpty()) return
        dialog().setTitle(link ?: image).setItems(items.map { it.first }.toTypedArray()) { _, i -> items[i].second() }.show()
    }

    private fun inside(url: String) = url.substringBefore(':').lowercase() in INSIDE

    private fun copy(url: String) {
        getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText(url, url))
        toast(say("copied"))
    }

    fun download(d: BrowserDownload) {
        val files = BrowserDownloads(this)
        val name = files.nameOf(d)
        toast(say("downloading", "f" to name))
        Thread {
            val saved = files.save(d)
            main.post { toast(if (saved != null) say("downloaded", "f" to saved) else say("download_failed", "f" to name)) }
        }.start()
    }

    // ---- Menu ----

    fun menu(anchor: View) {
        val tab = tabs.getOrNull(current)
        val url = tab?.url.orEmpty()
        val web = WEB.matches(url)
        val keys = listOfNotNull(
            "tabs", "tab_new", "bookmarks",
            if (!web) null else if (bookmarks().any { it.first == url }) "bookmark_remove" else "bookmark_add",
            "copy_link".takeIf { web }, "share".takeIf { web }, "check_again", "clear", "close")
        val popup = PopupMenu(this, anchor)
        keys.forEachIndexed { i, key -> popup.menu.add(0, i, i, say(key)) }
        popup.setOnMenuItemClickListener { act(keys[it.itemId], tab); true }
        popup.show()
    }

    private fun act(key: String, tab: Tab?) {
        val url = tab?.url.orEmpty()
        when (key) {
            "tabs" -> tabList()
            "tab_new" -> newTab("")
            "bookmarks" -> showBookmarks()
            "bookmark_add" -> keep(bookmarks() + (url to tab!!.title))
            "bookmark_remove" -> keep(bookmarks().filter { it.first != url })
            "copy_link" -> copy(url)
            "share" -> startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url), say("share")))
            "check_again" -> recheck(false)
            "clear" -> dialog().setMessage(say("clear_ask"))
                .setPositiveButton(say("ok")) { _, _ -> clear(Done { toast(say("cleared")) }) }
                .setNegativeButton(say("cancel"), null).show()
            "close" -> finish()
        }
    }

    private fun tabList() {
        val names = tabs.map { it.title.ifEmpty { it.url }.ifEmpty { say("tab_empty") } }
        dialog().setTitle(say("tabs"))
            .setSingleChoiceItems(names.toTypedArray(), current) { d, i -> d.dismiss(); select(i) }
            .setPositiveButton(say("tab_new")) { _, _ -> newTab("") }
            .setNegativeButton(say("tab_close")) { _, _ -> closeTab(current) }
            .show()
    }

    /** Bookmarks as (url, title), kept as JSON in the store storeName names. */
    fun bookmarks(): List<Pair<String, String>> {
        val list = JSONArray(getSharedPreferences(storeName, MODE_PRIVATE).getString("bookmarks", "[]"))
        return (0 until list.length()).map { list.getJSONArray(it).let { b -> b.getString(0) to b.getString(1) } }
    }

    private fun keep(list: List<Pair<String, String>>) {
        val json = JSONArray(list.map { JSONArray(listOf(it.first, it.second)) })
        getSharedPreferences(storeName, MODE_PRIVATE).edit().putString("bookmarks", json.toString()).apply()
    }

    private fun showBookmarks() {
        val list = bookmarks()
        if (list.isEmpty()) return toast(say("bookmark_none"))
        dialog().setTitle(say("bookmarks"))
            .setItems(list.map { it.second.ifEmpty { it.first } }.toTypedArray()) { _, i -> go(list[i].first) }
            .show()
    }

    /** Clears cookies and site data, then closes every tab and leaves one empty tab. */
    private fun clear(then: Done) {
        val e = engine ?: return
        e.clearData(Done {
            main.post {
                while (tabs.isNotEmpty()) tabs.removeAt(tabs.size - 1).page?.close()
                current = 0
                newTab("")
                then.run()
            }
        })
    }

    // ---- Holding on a network change ----

    /** Reads the IP again; with hold, pages are held first (a network change). */
    fun recheck(hold: Boolean) {
        val e = engine ?: return
        if (hold) hold(say("held"))
        e.readIp(IpCallback { ip, _ ->
            when {
                isFinishing -> Unit
                ip.isEmpty() -> offline()
                BrowserConfig.sameIp(ip, cfg.expect) -> { release(); toast(say("check_ok", "ip" to ip)) }
                else -> moved(ip)
            }
        })
    }

    private fun hold(why: String) {
        phase = Phase.HELD
        engine?.hold(true)
        bannerText.text = why
        banner.visibility = View.VISIBLE
    }

    private fun release() {
        engine?.fresh()
        engine?.hold(false)
        phase = Phase.OPEN
        banner.visibility = View.GONE
    }

    /** No answer or the proxy refused: pages stay held so the phone's own IP is never used. */
    private fun offline() {
        if (phase == Phase.OPEN || phase == Phase.HELD) hold(say("offline"))
    }

    private fun moved(ip: String) {
        hold(say("held"))
        dialog().setTitle(say("ip_moved"))
            .setMessage(say("ip_moved_text", "a" to ip, "b" to cfg.expect))
            .setCancelable(false)
            .setPositiveButton(say("go_new")) { _, _ ->
                cfg = cfg.copy(expect = ip)
                seen(ip)
                if (cfg.clearOnChange) clear(Done { release() }) else release()
            }
            .setNegativeButton(say("close")) { _, _ -> finish() }
            .show()
    }

    private fun watchNetwork() {
        if (watch != null) return
        watch = WatchNetworkCallback(this).also {
            getSystemService(ConnectivityManager::class.java)!!.registerDefaultNetworkCallback(it)
        }
    }

    // ---- Host services for the pages ----

    override fun getActivity(): Activity = this
    override fun getSay(): BrowserText = words

    private fun say(key: String, vararg values: Pair<String, String>): String =
        words.get(key, *values.map { Placeholder(it.first, it.second) }.toTypedArray())

    override fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    override fun dialog(): AlertDialog.Builder = AlertDialog.Builder(this,
        if (cfg.dark) android.R.style.Theme_DeviceDefault_Dialog_Alert else android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)

    /** Title and text of an error: the proxy, the host, the certificate, or another code. */
    override fun errorText(pageError: PageError, code: Int): ValuePair = ValuePair(say("err_title"), when (pageError) {
        PageError.PROXY -> say("err_proxy")
        PageError.HOST -> say("err_host")
        PageError.CERT -> say("err_cert")
        PageError.OTHER -> say("err_generic", "c" to "$code")
    })

    override fun errorPage(pageError: PageError, code: Int): String {
        val t = errorText(pageError, code)
        return "<!doctype html><meta charset=utf-8><meta name=viewport content=\"width=device-width\">" +
            "<h3>${Html.escapeHtml(t.first as String)}</h3><p>${Html.escapeHtml(t.second as String)}</p>"
    }

    /** Laid over the page that failed; retry reloads the page on screen. */
    override fun errorView(pageError: PageError, code: Int): View {
        val t = errorText(pageError, code)
        return column(t.first as String, t.second as String).apply {
            setBackgroundColor(paper)
            isClickable = true
            addView(Button(this@BrowserActivity).apply {
                text = say("retry")
                setOnClickListener { tabs.getOrNull(current)?.page?.reload() }
            }, wrap())
        }
    }

    /** A page's full-screen view (a video) over everything; null takes it away. */
    override fun customView(view: View?) {
        full?.let { root.removeView(it) }
        full = view
        if (view != null) root.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    @Suppress("DEPRECATION")
    fun showFullScreen(on: Boolean) {
        bar.visibility = if (on) View.GONE else View.VISIBLE
        window.decorView.systemUiVisibility = if (!on) View.SYSTEM_UI_FLAG_VISIBLE else
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /** A page's file chooser: answered with the picked Uris, or none. */
    override fun pickFile(intent: Intent, callback: OneArgFunction) {
        picked?.invoke(emptyList<Uri>())
        picked = callback
        try {
            startActivityForResult(intent, PICK)
        } catch (e: ActivityNotFoundException) {
            picked = null
            callback.invoke(emptyList<Uri>())
        }
    }

    @Deprecated("Still the call for a result here")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != PICK) return super.onActivityResult(requestCode, resultCode, data)
        val answer = picked ?: return
        picked = null
        val uris = ArrayList<Uri>()
        if (resultCode == RESULT_OK && data != null) {
            data.clipData?.let { c -> for (i in 0 until c.itemCount) uris += c.getItemAt(i).uri }
            if (uris.isEmpty()) data.data?.let { uris += it }
        }
        answer.invoke(uris)
    }

    /** Google refuses sign-in in an embedded browser; say so once while the dialog shows. */
    fun tellRefused() {
        if (refusedDialog?.isShowing == true) return
        refusedDialog = dialog().setTitle(say("google_title")).setMessage(say("google_text"))
            .setPositiveButton(say("ok"), null)
            .setNegativeButton(say("close")) { _, _ -> finish() }
            .show()
    }

    // ---- Lifecycle ----

    override fun onPause() {
        super.onPause()
        tabs.getOrNull(current)?.page?.active(false)
    }

    override fun onResume() {
        super.onResume()
        if (phase == Phase.OPEN || phase == Phase.HELD) tabs.getOrNull(current)?.page?.active(true)
    }

    @Deprecated("Back: full screen, then the page's history, then close")
    override fun onBackPressed() {
        val tab = tabs.getOrNull(current)
        when {
            full != null -> tab?.page?.exitFullScreen()
            tab != null && tab.back && phase != Phase.BLOCKED -> tab.page?.back()
            else -> super.onBackPressed()
        }
    }

    override fun onDestroy() {
        main.removeCallbacks(expire)
        main.removeCallbacks(ending)
        watch?.let { getSystemService(ConnectivityManager::class.java)!!.unregisterNetworkCallback(it) }
        picked?.invoke(emptyList<Uri>())
        engine?.shutdown(Done {})
        super.onDestroy()
    }

    // ---- Views, built in code ----

    private fun build() {
        root = FrameLayout(this).apply { setBackgroundColor(paper) }
        retry = Button(this).apply { text = say("retry"); setOnClickListener { begin() } }
        status = column(say("starting"), "").apply {
            gravity = Gravity.CENTER
            addView(retry, wrap())
            addView(Button(this@BrowserActivity).apply { text = say("close"); setOnClickListener { finish() } }, wrap())
        }
        statusTitle = status.getChildAt(0) as TextView
        statusText = status.getChildAt(1) as TextView

        backButton = icon(R.drawable.ic_b_back, "back") { tabs.getOrNull(current)?.page?.back() }
        forwardButton = icon(R.drawable.ic_b_forward, "forward") { tabs.getOrNull(current)?.page?.forward() }
        reloadButton = icon(R.drawable.ic_b_reload, "reload") {
            tabs.getOrNull(current)?.let { if (it.loading) it.page?.stop() else it.page?.reload() }
        }
        lock = ImageView(this).apply { setImageResource(R.drawable.ic_b_globe) }
        address = EditText(this).apply {
            hint = say("address")
            setSingleLine()
            setTextColor(ink)
            imeOptions = EditorInfo.IME_ACTION_GO
            setOnEditorActionListener { v, _, _ -> go(v.text.toString()); true }
        }
        tabCount = TextView(this).apply {
            gravity = Gravity.CENTER
            setTextColor(ink)
            setTypeface(typeface, Typeface.BOLD)
            contentDescription = say("tabs")
            setOnClickListener { tabList() }
        }
        val menuButton = icon(R.drawable.ic_b_menu, "menu", BrowserMenuRef(this))
        bar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            for (v in listOf(backButton, forwardButton, reloadButton, lock)) addView(v, LinearLayout.LayoutParams(dp(40), dp(40)))
            addView(address, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(tabCount, LinearLayout.LayoutParams(dp(40), dp(40)))
            addView(menuButton, LinearLayout.LayoutParams(dp(40), dp(40)))
        }
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        bannerText = TextView(this).apply { setTextColor(ink) }
        banner = LinearLayout(this).apply {
            visibility = View.GONE
            setPadding(dp(12), dp(4), dp(12), dp(4))
            setBackgroundColor(0x33FFA000)
            addView(bannerText, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(Button(this@BrowserActivity).apply { text = say("retry"); setOnClickListener { recheck(true) } }, wrap())
        }
        home = column(say("home_title"), "").apply {
            setBackgroundColor(paper)
            isClickable = true
            repeat(2) { addView(label(14f), wrap()) }
        }
        body = FrameLayout(this).apply { addView(home, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)) }
        browser = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            addView(bar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            addView(progress, LinearLayout.LayoutParams(MATCH_PARENT, dp(3)))
            addView(banner, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            addView(body, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        }
        root.addView(browser, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root.addView(status, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(root)
    }

    /** A padded column: a bold title and a text line. */
    private fun column(title: String, text: String) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(24), dp(24), dp(24), dp(24))
        addView(label(20f).apply { this.text = title; setTypeface(typeface, Typeface.BOLD) }, wrap())
        addView(label(15f).apply { this.text = text }, wrap())
    }

    private fun label(size: Float) = TextView(this).apply {
        textSize = size
        setTextColor(ink)
        setPadding(0, dp(6), 0, dp(6))
    }

    private fun icon(image: Int, key: String, click: (View) -> Unit) = ImageButton(this).apply {
        setImageResource(image)
        contentDescription = say(key)
        setBackgroundColor(Color.TRANSPARENT)
        setOnClickListener(click)
    }

    private fun wrap() = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    private fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()

    companion object {
        /** Schemes a page may load itself. */
        val INSIDE = setOf("http", "https", "data", "blob")
        /** Schemes never loaded nor handed to another app: local files, other apps' data, script. */
        val NEVER = setOf("file", "content", "javascript", "chrome", "intent", "view-source")
        /** Google's page refusing sign-in in an embedded browser. */
        val REFUSED_BY_GOOGLE = Regex("^https://accounts\\.google\\.com/.*(/rejected|disallowed_useragent)")
        /** The relay's refusal reasons that have their own text. */
        private val REFUSALS = setOf("whitelist", "auth", "noproxy", "network", "upstream", "limit")
        private val WEB = Regex("(?i)https?://\\S+")
        private const val SEARCH = "https://www.google.com/search?q="
        private const val MAX_TABS = 8
        private const val HOUR = 3_600_000L
        private const val PICK = 4046
    }
}
