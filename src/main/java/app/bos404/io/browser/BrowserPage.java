package app.bos404.io.browser;

/**
 * Commands the host sends to one page: navigation, loading, stopping and closing.
 */
public interface BrowserPage {
    void active(boolean z);

    void back();

    void close();

    void exitFullScreen();

    void forward();

    void load(String str);

    void reload();

    void scrollToEnd();

    void stop();
}
