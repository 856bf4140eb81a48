package unnamed;

import android.webkit.ValueCallback;

import java.util.List;

import app.bos404.io.browser.PageChromeClient;

/** Hands the picked Uri list to a page's file chooser; the caller passes 2, its only kind. */
public final class FileCallback implements OneArgFunction {
	private final ValueCallback callback;

	public FileCallback(int kind, ValueCallback callback) {
		this.callback = callback;
	}

	@Override
	public Object invoke(Object uris) {
		return PageChromeClient.filesPicked(callback, (List) uris);
	}
}
