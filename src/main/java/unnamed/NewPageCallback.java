package unnamed;

import app.bos404.io.browser.ChromeEngine;
import app.bos404.io.browser.PageChromeClient;
import app.bos404.io.browser.PageEvents;

/** Makes the page for a window a page opens (1), given the new page's events. */
public final class NewPageCallback implements OneArgFunction {
	private final int kind;
	private final ChromeEngine engine;
	private final Holder holder;

	public NewPageCallback(int kind, ChromeEngine engine, Holder holder) {
		this.kind = kind;
		this.engine = engine;
		this.holder = holder;
	}

	@Override
	public Object invoke(Object events) {
		switch (kind) {
			case 1:
				return PageChromeClient.newChildPage(engine, holder, (PageEvents) events);
			default:
				throw new IllegalStateException("kind " + kind);
		}
	}
}
