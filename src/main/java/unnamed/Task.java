package unnamed;

import android.webkit.WebView;

import app.bos404.io.browser.ChromeEngine;

/** A posted engine job: 6 reports a relay refusal of the engine, 7 destroys a WebView. */
public final class Task implements Runnable {
	private final int kind;
	private final Object subject;

	public Task(int kind, Object subject) {
		this.kind = kind;
		this.subject = subject;
	}

	@Override
	public void run() {
		switch (kind) {
			case 6:
				ChromeEngine.reportRefused((ChromeEngine) subject);
				break;
			case 7:
				ChromeEngine.destroyView((WebView) subject);
				break;
			default:
				throw new IllegalStateException("kind " + kind);
		}
	}
}
