package app.bos404.io.browser

import app.bos404.io.browser.BrowserActivity.Tab
import unnamed.OneArgFunction
import unnamed.Placeholder

// The wiring between ONE tab and its page: what happens when this tab asks for a new tab, closes,
// downloads, reports a title. Carries the tab itself, so each callback lands on the tab it came from.
internal class TabPageEvents(private val tab: Tab, private val activity: BrowserActivity) : PageEvents {

    override fun onBack(can: Boolean) { tab.back = can; activity.paint(tab) }
    override fun onForward(can: Boolean) { tab.forward = can; activity.paint(tab) }

    override fun onNewPage(url: String, make: OneArgFunction): Boolean {
        // At most 8 tabs. Returning false refuses the new page.
        if (activity.tabs.size >= 8) {
            activity.toast(activity.say.get("tab_max", Placeholder("n", "8")))
            return false
        }
        // Gets its own events, so the new page's callbacks reach the new tab, not this one.
        val newTab = Tab(url)
        newTab.page = make.invoke(activity.events(newTab)) as BrowserPage
        // Inserted right after the current tab.
        activity.tabs.add(activity.current + 1, newTab)
        // The index is looked up when the post runs, because the list may change before then.
        activity.main.post(TabActionRunner(activity, newTab, 0))
        return true
    }

    override fun onDownload(download: BrowserDownload) = activity.download(download)

    // The page is gone: drop it, and redraw if this tab is the one on screen.
    override fun onGone() {
        // Runs on main and is skipped while the activity finishes.
        activity.main.post(TabActionRunner(activity, tab, 1))
    }

    override fun onLink(url: String, user: Boolean): Boolean {
        // about: only allows about:blank. Unknown schemes never load in the page and open outside
        // only on a user tap.
        when (url.substringBefore(':').lowercase()) {
            "about" -> return url == "about:blank"
            in BrowserActivity.INSIDE -> return true
            in BrowserActivity.NEVER -> return false
            else -> { if (user) activity.openOutside(url); return false }
        }
    }

    override fun onContext(link: String?, image: String?) = activity.contextMenu(link, image)

    override fun onClose() {
        // Looked up now because positions shift. Gives -1 if the tab is already closed.
        val index = activity.tabs.indexOf(tab)
        if (index >= 0) activity.closeTab(index)
    }

    override fun onTitle(title: String) { tab.title = title }

    override fun onProgress(percent: Int) { tab.progress = percent; activity.paint(tab) }

    override fun onFullScreen(on: Boolean) = activity.showFullScreen(on)

    override fun onLoading(loading: Boolean) {
        tab.loading = loading
        // Starts the bar at 5 so loading shows at once.
        if (loading) tab.progress = 5
        activity.paint(tab)
    }

    override fun onSecure(secure: Boolean) {
        tab.secure = secure
        activity.paint(tab)
    }

    // The address belongs to the tab that navigated, so the URL follows ITS tab.
    override fun onLocation(url: String) {
        // Other schemes leave the shown address unchanged but still repaint.
        if (url.startsWith("http://") || url.startsWith("https://")) tab.url = url
        activity.paint(tab)
        if (BrowserActivity.REFUSED_BY_GOOGLE.containsMatchIn(url)) activity.tellRefused()
    }

    // The two posted bodies, run by TabActionRunner.
    companion object {
        @JvmStatic fun handleTab(activity: BrowserActivity, tab: Tab) {
            activity.select(activity.tabs.indexOf(tab))
        }

        @JvmStatic fun updateTab(activity: BrowserActivity, tab: Tab) {
            if (!activity.isFinishing) {
                tab.page?.close()
                tab.page = null
                tab.loading = false
                // Identity check: only repaint when this very tab is on screen.
                if (activity.tabs.getOrNull(activity.current) === tab) activity.select(activity.current)
            }
        }
    }
}
