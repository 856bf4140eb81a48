package unnamed;

import java.util.concurrent.Executor;

import app.bos404.io.browser.ChromeEngine;

/** Runs the glue's callbacks on the engine's main thread: 0 for clearing data, 1 for the proxy. */
public final class Thunk implements Executor {
	private final ChromeEngine engine;
	private final int kind;

	public Thunk(ChromeEngine engine, int kind) {
		this.engine = engine;
		this.kind = kind;
	}

	@Override
	public void execute(Runnable runnable) {
		switch (kind) {
			case 0:
				ChromeEngine.postOnMain(engine, runnable);
				break;
			case 1:
				ChromeEngine.postForProxy(engine, runnable);
				break;
			default:
				throw new IllegalStateException("kind " + kind);
		}
	}
}
