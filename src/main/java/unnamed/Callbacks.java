/*
 * Serves as one object for two engine callbacks, with kind choosing which static ChromeEngine
 * method invoke forwards to.
 */
package unnamed;

import app.bos404.io.browser.ChromeEngine;

/** The engine's relay maker (0) and relay refusal listener (1). */
public final class Callbacks implements NoArgFunction, RefusalListener {
	private final ChromeEngine engine;
	private final int kind;

	public Callbacks(ChromeEngine engine, int kind) {
		this.engine = engine;
		this.kind = kind;
	}

	@Override
	public Object invoke() {
		// Any kind other than 0 or 1 throws, so a wrong constructor argument shows up only when
		// invoke is called.
		switch (kind) {
			case 0:
				return ChromeEngine.makeRelay(engine);
			case 1:
				return ChromeEngine.relayRefused(engine);
			default:
				throw new IllegalStateException("kind " + kind);
		}
	}
}
