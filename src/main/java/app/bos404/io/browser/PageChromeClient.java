/*
 * Connects one page's WebView browser events to its PageEvents and the host: progress, titles,
 * full-screen views, file picking and popups. A popup becomes a page only after a user gesture,
 * and only if the events consumer creates one through NewPageCallback. Web permission requests and
 * geolocation are refused.
 */
package app.bos404.io.browser;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.List;

import unnamed.UnitValue;
import unnamed.StringExt;
import unnamed.Holder;
import unnamed.NewPageCallback;
import unnamed.FileCallback;

public final class PageChromeClient extends WebChromeClient {
    final ChromeEngine.Page page;
    final ChromeEngine engine;

    public PageChromeClient(ChromeEngine.Page page, ChromeEngine engine) {
        this.page = page;
        this.engine = engine;
    }

    private static UnitValue deliverFiles(ValueCallback callback, List uris) {
        // An empty pick is passed as null, the form WebView takes for no file chosen.
        callback.onReceiveValue(uris.isEmpty() ? null : (Uri[]) uris.toArray(new Uri[0]));
        return UnitValue.INSTANCE;
    }

    public static UnitValue filesPicked(ValueCallback callback, List uris) {
        return deliverFiles(callback, uris);
    }

    /**
     * Creates a page the way ChromeEngine.page does and stores it in holder, the one
     * onCreateWindow hands to its NewPageCallback.
     */
    private static BrowserPage openChild(ChromeEngine engine, Holder holder, PageEvents events) {
        ChromeEngine.Page page = engine.new Page(engine.webView(), events);
        engine.pages.add(page);
        holder.value = page;
        return page;
    }

    public static BrowserPage newChildPage(ChromeEngine engine, Holder holder, PageEvents events) {
        return openChild(engine, holder, events);
    }

    @Override // android.webkit.WebChromeClient
    public void onProgressChanged(WebView view, int percent) {
        this.page.events.onProgress(percent);
    }

    @Override // android.webkit.WebChromeClient
    public void onReceivedTitle(WebView view, String text) {
        this.page.events.onTitle(text == null ? "" : text);
    }

    @Override // android.webkit.WebChromeClient
    public boolean onCreateWindow(WebView view, boolean dialog, boolean gesture, Message msg) {
        // Popups without a user gesture are refused.
        if (!gesture) {
            return false;
        }
        Holder holder = new Holder();
        this.page.events.onNewPage("about:blank", new NewPageCallback(1, this.engine, holder));
        // Read as soon as onNewPage returns, so only a page created during that call is used;
        // otherwise the popup is refused.
        ChromeEngine.Page made = (ChromeEngine.Page) holder.value;
        if (made == null) {
            return false;
        }
        // Setting the new WebView on the transport and sending the message is how WebView loads
        // the popup's content into it.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) msg.obj;
        transport.setWebView(made.getWeb());
        msg.sendToTarget();
        return true;
    }

    @Override // android.webkit.WebChromeClient
    public void onCloseWindow(WebView view) {
        this.page.events.onClose();
    }

    @Override // android.webkit.WebChromeClient
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // Only one custom view at a time, so any earlier one is told to hide first.
        WebChromeClient.CustomViewCallback prior = this.page.shown;
        if (prior != null) {
            prior.onCustomViewHidden();
        }
        this.page.shown = callback;
        this.engine.host.customView(view);
        this.page.events.onFullScreen(true);
    }

    @Override // android.webkit.WebChromeClient
    public void onHideCustomView() {
        this.page.shown = null;
        this.engine.host.customView(null);
        this.page.events.onFullScreen(false);
    }

    @Override // android.webkit.WebChromeClient
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb, WebChromeClient.FileChooserParams params) {
        // Multiple selection is allowed only in MODE_OPEN_MULTIPLE.
        Intent intent = params.createIntent().putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
        this.engine.host.pickFile(intent, new FileCallback(2, cb));
        return true;
    }

    @Override // android.webkit.WebChromeClient
    public void onPermissionRequest(PermissionRequest request) {
        // Every web permission request, such as camera or microphone, is denied.
        request.deny();
    }

    @Override // android.webkit.WebChromeClient
    public boolean onConsoleMessage(ConsoleMessage msg) {
        if (this.engine.debug) {
            String message = msg.message();
            // Logged only in debug mode, cut by StringExt.truncate with 3500. Returning true keeps
            // lines out of the default console output.
            Log.i("BosBrowser", "console ".concat(StringExt.truncate(3500, message)));
        }
        return true;
    }

    @Override // android.webkit.WebChromeClient
    public void onGeolocationPermissionsShowPrompt(String id, GeolocationPermissions.Callback cb) {
        // The origin is denied and the answer is not retained, so the page can ask again, and the
        // user sees a toast.
        cb.invoke(id, false, false);
        this.engine.host.toast(this.engine.host.getSay().get("location"));
    }
}
