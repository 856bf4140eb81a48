/*
 * WebViewClient for the throwaway check WebView. Auth challenges go through
 * ChromeEngine.authorize, so the relay's own challenge is answered and any other runs CancelAuth.
 * A renderer crash ends the check at once with a null result. The shared ended flag means only the
 * first of console result, crash or timeout is reported to done.
 */
package app.bos404.io.browser;

import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import unnamed.CancelAuth;
import unnamed.UnitValue;
import unnamed.Flag;
import unnamed.Callback;

public final class CheckWebViewClient extends WebViewClient {
    final ChromeEngine engine;
    final Flag ended;
    final Callback done;
    final WebView view;

    public CheckWebViewClient(ChromeEngine engine, Flag flag, Callback callback, WebView view) {
        this.engine = engine;
        this.ended = flag;
        this.done = callback;
        this.view = view;
    }

    /**
     * Cancelling the handler resolves the challenge without credentials, so the load stops there.
     */
    private static UnitValue cancelRequest(HttpAuthHandler httpAuthHandler) {
        httpAuthHandler.cancel();
        return UnitValue.INSTANCE;
    }

    public static UnitValue refuseAuth(HttpAuthHandler httpAuthHandler) {
        return cancelRequest(httpAuthHandler);
    }

    @Override // android.webkit.WebViewClient
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        engine.authorize(handler, host, realm, new CancelAuth(1, handler));
    }

    @Override // android.webkit.WebViewClient
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // this.view is passed rather than the callback's view argument, so checkEnd gets the view
        // the check was started with.
        ChromeEngine.checkEnd(ended, engine, done, this.view, null);
        // Returning true tells WebView the app handled the renderer loss, so the app process keeps
        // running.
        return true;
    }
}
