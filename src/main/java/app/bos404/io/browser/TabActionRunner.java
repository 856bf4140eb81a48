/*
 * Runnable that runs one tab action later with the activity and tab it captured. Action 0 runs
 * TabPageEvents.handleTab; any other value runs updateTab.
 */
package app.bos404.io.browser;

public final class TabActionRunner implements Runnable {
    public final int action;
    public final BrowserActivity activity;
    public final BrowserActivity.Tab tab;

    public TabActionRunner(BrowserActivity activity, BrowserActivity.Tab tab, int action) {
        this.action = action;
        this.activity = activity;
        this.tab = tab;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                TabPageEvents.handleTab(this.activity, this.tab);
                return;
            default:
                TabPageEvents.updateTab(this.activity, this.tab);
                return;
        }
    }
}
