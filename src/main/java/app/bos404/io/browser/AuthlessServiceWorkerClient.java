/*
 * Answers every service worker fetch itself, so no worker request reaches the network.
 * ChromeEngine.prepare registers it, along with worker settings that block network loads and file
 * and content access.
 */
package app.bos404.io.browser;

import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;

import unnamed.HeaderMap;

public final class AuthlessServiceWorkerClient extends ServiceWorkerClient {
    // every service worker request gets an empty 403
    @Override
    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        ByteArrayInputStream stream = new ByteArrayInputStream(new byte[0]);
        return new WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", HeaderMap.EMPTY, stream);
    }
}
