package unnamed;

import app.bos404.io.browser.ChromeEngine;

/**
 * 11: the engine's proxy override is applied; 12: the engine's IP read. RsaPadding only names its
 * kinds (13, 14) and never runs them.
 */
public final class Dispatch implements Runnable {
	private final int kind;
	private final ChromeEngine engine;
	private final Object target;

	public Dispatch(int kind, ChromeEngine engine, Object target) {
		this.kind = kind;
		this.engine = engine;
		this.target = target;
	}

	public Dispatch(int kind) {
		this(kind, null, null);
	}

	/** Logs a value outside what the caller accepts; the caller then gives up (CueBuilder: null). */
	public static void fail(String message) {
		Logs.warning("unexpected value: " + message);
	}

	@Override
	public void run() {
		switch (kind) {
			case 11:
				ChromeEngine.proxyApplied(engine, (Callback) target);
				break;
			case 12:
				ChromeEngine.runReadIp(engine, (IpCallback) target);
				break;
			default:
				throw new IllegalStateException("kind " + kind);
		}
	}
}
