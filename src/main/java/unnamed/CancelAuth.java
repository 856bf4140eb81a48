package unnamed;

import android.webkit.HttpAuthHandler;

import app.bos404.io.browser.CheckWebViewClient;

/** Refuses a login asked for during the browser check (1). */
public final class CancelAuth implements Done {
	private final int kind;
	private final HttpAuthHandler handler;

	public CancelAuth(int kind, HttpAuthHandler handler) {
		this.kind = kind;
		this.handler = handler;
	}

	@Override
	public void run() {
		switch (kind) {
			case 1:
				CheckWebViewClient.refuseAuth(handler);
				break;
			default:
				throw new IllegalStateException("kind " + kind);
		}
	}
}
