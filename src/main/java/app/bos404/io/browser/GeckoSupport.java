/*
 * Singleton engine factory taking a host, config and release flag; engine returns null for every
 * argument.
 */
package app.bos404.io.browser;

public final class GeckoSupport {
    public static final GeckoSupport INSTANCE = new GeckoSupport();
    public static final String version = "";

    private GeckoSupport() {
    }

    public final BrowserEngine engine(BrowserHost host, BrowserConfig cfg, boolean released) {
        return null;
    }
}
