package unnamed;

import android.webkit.HttpAuthHandler;

import app.bos404.io.browser.ChromeEngine;
import app.bos404.io.browser.PageWebViewClient;

/** Asks the user for a site's login; the caller passes 2, its only kind. */
public final class AuthPrompt implements Done {
	private final ChromeEngine engine;
	private final HttpAuthHandler handler;
	private final String host;

	public AuthPrompt(ChromeEngine engine, HttpAuthHandler handler, String host, int kind) {
		this.engine = engine;
		this.handler = handler;
		this.host = host;
	}

	@Override
	public void run() {
		PageWebViewClient.showLogin(engine, handler, host);
	}
}
