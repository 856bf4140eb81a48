package unnamed;

import app.bos404.io.browser.ChromeEngine;

/** Hands a read IP, or the error, to the caller on the main thread; the caller passes 4, its only kind. */
public final class IpDelivery implements Runnable {
	private final IpCallback onResult;
	private final Holder ip;
	private final Holder error;

	public IpDelivery(IpCallback onResult, Holder ip, Holder error, int kind) {
		this.onResult = onResult;
		this.ip = ip;
		this.error = error;
	}

	@Override
	public void run() {
		ChromeEngine.deliverIp(onResult, ip, error);
	}
}
