package unnamed;

import java.security.GeneralSecurityException;

/** Fails a security operation. */
public final class Validation {
	private Validation() {
	}

	/**
	 * Throws a GeneralSecurityException with the message. Callers such as PrefixedAead.decrypt
	 * don't declare it but are called through Aead, which does, so it is thrown unchecked here.
	 */
	public static void fail(String message) {
		Validation.<RuntimeException>raise(new GeneralSecurityException(message));
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void raise(Throwable error) throws T {
		throw (T) error;
	}
}
