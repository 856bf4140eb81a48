package unnamed;

import android.webkit.WebView;

import app.bos404.io.browser.ChromeEngine;

/** Ends a browser check that is still running (1: the check timed out). */
public final class CheckTimeout implements Runnable {
	private final Flag ended;
	private final ChromeEngine engine;
	private final Callback done;
	private final WebView view;
	private final int kind;

	public CheckTimeout(Flag ended, ChromeEngine engine, Callback done, WebView view, int kind) {
		this.ended = ended;
		this.engine = engine;
		this.done = done;
		this.view = view;
		this.kind = kind;
	}

	@Override
	public void run() {
		switch (kind) {
			case 1:
				ChromeEngine.checkTimedOut(ended, engine, done, view);
				break;
			default:
				throw new IllegalStateException("kind " + kind);
		}
	}
}
