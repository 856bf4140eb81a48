package unnamed;

import android.webkit.ValueCallback;

import app.bos404.io.browser.ChromeEngine;

/** Told when the cookies are removed (0: the browsing data is then deleted). */
public final class FlushThen implements ValueCallback<Boolean> {
	private final Done done;
	private final int kind;

	public FlushThen(Done done, int kind) {
		this.done = done;
		this.kind = kind;
	}

	@Override
	public void onReceiveValue(Boolean removed) {
		switch (kind) {
			case 0:
				ChromeEngine.browsingDataDeleted(done, removed);
				break;
			default:
				throw new IllegalStateException("kind " + kind);
		}
	}
}
