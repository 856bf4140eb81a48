package unnamed;

import app.bos404.io.browser.ChromeEngine;

/** Tells done that the data is cleared (0) or the engine is shut down (1). */
public final class DoneTask implements Runnable {
	private final Done done;
	private final int kind;

	public DoneTask(Done done, int kind) {
		this.done = done;
		this.kind = kind;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0:
				ChromeEngine.clearDone(done);
				break;
			case 1:
				ChromeEngine.finishShutdown(done);
				break;
			default:
				throw new IllegalStateException("kind " + kind);
		}
	}
}
