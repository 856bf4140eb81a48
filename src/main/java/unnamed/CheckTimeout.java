package unnamed;

import android.webkit.WebView;

import app.bos404.io.browser.ChromeEngine;

/** Ends a browser check that is still running when it times out; the caller passes 1, its only kind. */
public final class CheckTimeout implements Runnable {
	private final Flag ended;
	private final ChromeEngine engine;
	private final Callback done;
	private final WebView view;

	public CheckTimeout(Flag ended, ChromeEngine engine, Callback done, WebView view, int kind) {
		this.ended = ended;
		this.engine = engine;
		this.done = done;
		this.view = view;
	}

	@Override
	public void run() {
		ChromeEngine.checkTimedOut(ended, engine, done, view);
	}
}
