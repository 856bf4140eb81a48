package unnamed;

import android.webkit.HttpAuthHandler;

import app.bos404.io.browser.ChromeEngine;
import app.bos404.io.browser.PageWebViewClient;

/** Asks the user for a site's login (2). */
public final class AuthPrompt implements Done {
	private final ChromeEngine engine;
	private final HttpAuthHandler handler;
	private final String host;
	private final int kind;

	public AuthPrompt(ChromeEngine engine, HttpAuthHandler handler, String host, int kind) {
		this.engine = engine;
		this.handler = handler;
		this.host = host;
		this.kind = kind;
	}

	@Override
	public void run() {
		switch (kind) {
			case 2:
				PageWebViewClient.showLogin(engine, handler, host);
				break;
			default:
				throw new IllegalStateException("kind " + kind);
		}
	}
}
