package app.bos404.io.browser;

import unnamed.OneArgFunction;

/**
 * Callbacks a page sends to its owner about navigation, loading state, title, downloads and full
 * screen.
 */
public interface PageEvents {
    void onBack(boolean z);

    void onClose();

    void onContext(String str, String str2);

    void onDownload(BrowserDownload browserDownload);

    void onForward(boolean z);

    void onFullScreen(boolean z);

    void onGone();

    boolean onLink(String str, boolean z);

    void onLoading(boolean z);

    void onLocation(String str);

    boolean onNewPage(String str, OneArgFunction callback);

    void onProgress(int i);

    void onSecure(boolean z);

    void onTitle(String str);
}
