package unnamed;

import app.bos404.io.browser.ChromeEngine;

/** Makes a name on first use: 4 is the WebView engine's name. */
public final class NameSource implements NoArgFunction {
	private final int kind;

	public NameSource(int kind) {
		this.kind = kind;
	}

	@Override
	public Object invoke() {
		switch (kind) {
			case 4:
				return ChromeEngine.webViewName();
			default:
				throw new IllegalStateException("kind " + kind);
		}
	}
}
