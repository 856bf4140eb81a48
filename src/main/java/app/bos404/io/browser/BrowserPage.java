/*
 * Commands on one page: navigation, load, reload, stop, scroll to end, activation, leaving
 * fullscreen, closing.
 */
package app.bos404.io.browser;

public interface BrowserPage {
    void active(boolean on);

    void back();

    void close();

    void exitFullScreen();

    void forward();

    void load(String url);

    void reload();

    void scrollToEnd();

    void stop();
}
