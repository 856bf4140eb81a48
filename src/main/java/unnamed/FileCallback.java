package unnamed;

import android.webkit.ValueCallback;

import java.util.List;

import app.bos404.io.browser.PageChromeClient;

/** Hands the picked Uri list to a page's file chooser (2). */
public final class FileCallback implements OneArgFunction {
	private final int kind;
	private final ValueCallback callback;

	public FileCallback(int kind, ValueCallback callback) {
		this.kind = kind;
		this.callback = callback;
	}

	@Override
	public Object invoke(Object uris) {
		switch (kind) {
			case 2:
				return PageChromeClient.filesPicked(callback, (List) uris);
			default:
				throw new IllegalStateException("kind " + kind);
		}
	}
}
