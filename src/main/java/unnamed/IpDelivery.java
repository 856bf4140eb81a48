package unnamed;

import app.bos404.io.browser.ChromeEngine;

/** Hands a read IP, or the error, to the caller on the main thread (4). */
public final class IpDelivery implements Runnable {
	private final IpCallback onResult;
	private final Holder ip;
	private final Holder error;
	private final int kind;

	public IpDelivery(IpCallback onResult, Holder ip, Holder error, int kind) {
		this.onResult = onResult;
		this.ip = ip;
		this.error = error;
		this.kind = kind;
	}

	@Override
	public void run() {
		switch (kind) {
			case 4:
				ChromeEngine.deliverIp(onResult, ip, error);
				break;
			default:
				throw new IllegalStateException("kind " + kind);
		}
	}
}
