package unnamed;

import android.webkit.HttpAuthHandler;

import app.bos404.io.browser.CheckWebViewClient;

/** Refuses a login asked for during the browser check; the caller passes 1, its only kind. */
public final class CancelAuth implements Done {
	private final HttpAuthHandler handler;

	public CancelAuth(int kind, HttpAuthHandler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		CheckWebViewClient.refuseAuth(handler);
	}
}
