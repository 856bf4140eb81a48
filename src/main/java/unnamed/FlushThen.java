package unnamed;

import android.webkit.ValueCallback;

import app.bos404.io.browser.ChromeEngine;

/** Told when the cookies are removed; the browsing data is then deleted. The caller passes 0, its only kind. */
public final class FlushThen implements ValueCallback<Boolean> {
	private final Done done;

	public FlushThen(Done done, int kind) {
		this.done = done;
	}

	@Override
	public void onReceiveValue(Boolean removed) {
		ChromeEngine.browsingDataDeleted(done, removed);
	}
}
