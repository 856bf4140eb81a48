/*
 * Callbacks a page reports through: back and forward availability, loading, progress, title,
 * location, security, fullscreen, downloads, context targets and closing. onLink and onNewPage
 * return a boolean to the page.
 */
package app.bos404.io.browser;

import unnamed.OneArgFunction;

public interface PageEvents {
    void onBack(boolean canGoBack);

    void onClose();

    void onContext(String link, String image);

    void onDownload(BrowserDownload download);

    void onForward(boolean canGoForward);

    void onFullScreen(boolean on);

    void onGone();

    boolean onLink(String url, boolean userGesture);

    void onLoading(boolean loading);

    void onLocation(String url);

    boolean onNewPage(String url, OneArgFunction callback);

    void onProgress(int percent);

    void onSecure(boolean secure);

    void onTitle(String title);
}
