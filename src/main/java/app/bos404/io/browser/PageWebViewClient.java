/*
 * Turns one page's WebView navigation callbacks into PageEvents and error views. failed holds the
 * URL of the last main-frame error, so an onPageStarted for that URL keeps the error view and any
 * other URL clears it. Auth challenges go to ChromeEngine.authorize, with AuthPrompt as the
 * fallback for hosts other than the relay.
 */
package app.bos404.io.browser;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import unnamed.AuthPrompt;
import unnamed.UnitValue;
import unnamed.StringExt;
import unnamed.StringTests;

public final class PageWebViewClient extends WebViewClient {
    final ChromeEngine.Page page;
    final ChromeEngine engine;
    private String failed;

    public PageWebViewClient(ChromeEngine.Page page, ChromeEngine engine) {
        this.page = page;
        this.engine = engine;
        this.failed = "";
    }

    private static UnitValue loginPrompt(ChromeEngine engine, HttpAuthHandler handler, String host) {
        // A null host becomes an empty dialog title.
        engine.askLogin(handler, host == null ? "" : host);
        return UnitValue.INSTANCE;
    }

    public static UnitValue showLogin(ChromeEngine engine, HttpAuthHandler handler, String host) {
        return loginPrompt(engine, handler, host);
    }

    @Override // android.webkit.WebViewClient
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Certificate errors are not passed: the load is cancelled and the page shows a CERT error
        // with the primary SslError code.
        handler.cancel();
        this.page.fail(PageError.CERT, error.getPrimaryError());
    }

    @Override // android.webkit.WebViewClient
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        this.engine.authorize(handler, host, realm, new AuthPrompt(this.engine, handler, host, 2));
    }

    @Override // android.webkit.WebViewClient
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Subresource failures leave the page as it is.
        if (!request.isForMainFrame()) {
            return;
        }
        CharSequence description = error.getDescription();
        String message = description != null ? description.toString() : null;
        if (message == null) {
            message = "";
        }
        // Aborted loads, such as cancelled or replaced navigations, show no error view.
        if (StringExt.contains(message, "ERR_ABORTED", false)) {
            return;
        }
        if (this.engine.debug) {
            Log.i("BosBrowser", "page error " + error.getErrorCode() + " " + message);
        }
        // Remembered so the next onPageStarted for this URL keeps the error view.
        this.failed = request.getUrl().toString();
        // For example, "net::ERR_PROXY_CONNECTION_FAILED" contains PROXY and gives
        // PageError.PROXY, and "net::ERR_NAME_NOT_RESOLVED" gives HOST.
        boolean proxy = false;
        for (String part : ChromeEngine.PROXY_ERRORS) {
            if (StringExt.contains(message, part, false)) {
                proxy = true;
                break;
            }
        }
        // Order matters: proxy markers win over host and certificate ones.
        PageError type = proxy ? PageError.PROXY
                : StringExt.contains(message, "NAME_NOT_RESOLVED", false) || error.getErrorCode() == ERROR_HOST_LOOKUP ? PageError.HOST
                : StringExt.contains(message, "CERT", false) || StringExt.contains(message, "SSL", false) ? PageError.CERT
                : PageError.OTHER;
        this.page.fail(type, error.getErrorCode());
    }

    @Override // android.webkit.WebViewClient
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        ChromeEngine.Page page = this.page;
        // Posted to the main thread and skipped if the page closed in the meantime. Returning true
        // keeps the app process alive after the renderer dies.
        this.engine.main.post(() -> {
            if (!page.closed) {
                page.events.onGone();
            }
        });
        return true;
    }

    @Override // android.webkit.WebViewClient
    public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {
        this.page.events.onLocation(url);
        this.page.history();
    }

    @Override // android.webkit.WebViewClient
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Clears the error view unless this start is for the URL that just failed, and resets
        // failed either way.
        if (!url.equals(this.failed)) {
            this.page.clearError();
        }
        this.failed = "";
        this.page.events.onLoading(true);
        // Reported as insecure until onPageFinished confirms an https URL, a certificate and no
        // error view.
        this.page.events.onSecure(false);
        this.page.events.onLocation(url);
    }

    @Override // android.webkit.WebViewClient
    public void onPageFinished(WebView view, String url) {
        this.page.events.onLoading(false);
        this.page.events.onSecure(this.page.error == null && StringTests.startsWith(url, "https://", false) && view.getCertificate() != null);
        this.page.history();
    }

    @Override // android.webkit.WebViewClient
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        String url = req.getUrl().toString();
        // The WebView loads the link only when onLink returns true; a false from onLink cancels
        // the load.
        return !this.page.events.onLink(url, req.hasGesture());
    }
}
