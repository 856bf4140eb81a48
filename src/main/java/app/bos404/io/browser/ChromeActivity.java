/*
 * BrowserActivity variant reporting ChromeEngine's minimum SDK and store name "chrome", and
 * building a ChromeEngine from its config and test-build flag.
 */
package app.bos404.io.browser;

public final class ChromeActivity extends BrowserActivity {
    @Override
    public int getMinSdk() {
        return ChromeEngine.MIN_SDK;
    }

    @Override
    public String getStoreName() {
        return "chrome";
    }

    @Override
    public BrowserEngine createEngine() {
        return new ChromeEngine(this, getCfg(), isTestBuild());
    }
}
