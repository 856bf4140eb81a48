/*
 * Watches the check WebView's console for the one line CHECK_JS logs. That line is the per-check
 * mark followed by the JSON result. The parsed result is handed to ChromeEngine.checkEnd, which
 * shares the ended flag with the crash and timeout paths.
 */
package app.bos404.io.browser;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONObject;

import unnamed.Flag;
import unnamed.Callback;
import unnamed.StringTests;

public final class CheckChromeClient extends WebChromeClient {
    final String mark;
    final Flag ended;
    final ChromeEngine engine;
    final Callback done;
    final WebView view;

    public CheckChromeClient(String mark, Flag ended, ChromeEngine engine, Callback callback, WebView view) {
        this.mark = mark;
        this.ended = ended;
        this.engine = engine;
        this.done = callback;
        this.view = view;
    }

    @Override // android.webkit.WebChromeClient
    public boolean onConsoleMessage(ConsoleMessage msg) {
        String message = msg.message();
        // Lines without the mark, including anything the page logs itself, are dropped. Returning
        // true below keeps every line out of the default console output.
        if (StringTests.startsWith(message, mark, false)) {
            JSONObject data = null;
            try {
                data = new JSONObject(msg.message().substring(mark.length()));
            } catch (Exception e) {
            }
            // Malformed or empty JSON leaves data null, so checkEnd reports a null result, the
            // same as for a crash or timeout.
            ChromeEngine.checkEnd(ended, engine, done, view, data);
        }
        return true;
    }
}
