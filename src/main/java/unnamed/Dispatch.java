package unnamed;

import android.util.Log;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

import app.bos404.io.browser.ChromeEngine;

/**
 * 11: the engine's proxy override is applied; 12: the engine's IP read; 13 and 14: a new RSA
 * cipher with PKCS #1 v1.5 padding or with OAEP (SHA-256, MGF1) padding.
 */
public final class Dispatch implements Runnable, NoArgFunction {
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
		Log.w("Dispatch", "unexpected value: " + message);
	}

	@Override
	public void run() {
		invoke();
	}

	@Override
	public Object invoke() {
		try {
			switch (kind) {
				case 11:
					ChromeEngine.proxyApplied(engine, (Callback) target);
					return UnitValue.INSTANCE;
				case 12:
					ChromeEngine.runReadIp(engine, (IpCallback) target);
					return UnitValue.INSTANCE;
				case 13:
					return Cipher.getInstance("RSA/ECB/PKCS1Padding");
				case 14:
					return Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
				default:
					throw new IllegalStateException("kind " + kind);
			}
		} catch (GeneralSecurityException missing) {
			throw new IllegalStateException(missing);
		}
	}
}
