/*
 * AEAD over a keyset whose ciphertexts carry a 5-byte key prefix. Encryption uses the keyset's
 * primary entry and prepends its prefix; decryption uses the first 5 bytes to pick candidate keys,
 * then falls back to the RAW_PREFIX keys on the whole ciphertext.
 */
package unnamed;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public final class PrefixedAead implements Aead {
	public final PrimitiveSet keyset;
	public final Monitor encryptionMonitor;
	public final Monitor decryptionMonitor;

	public PrefixedAead(PrimitiveSet primitiveSet) {
		encryptionMonitor = Registry.NO_OP_MONITOR;
		decryptionMonitor = Registry.NO_OP_MONITOR;
		keyset = primitiveSet;
		// Monitoring is set up only when the keyset has annotations: the thread's client is
		// fetched, falling back to the default, and the keyset is registered; both monitors stay
		// the no-op monitor either way.
		if (!((Annotations) primitiveSet.annotations).entries.isEmpty()) {
			MonitoringClient client = (MonitoringClient) MonitoringClients.instance.threadLocal.get();
			if (client == null) {
				client = MonitoringClients.defaultClient;
			}
			Registry.registerKeyset(keyset);
			client.getClass();
		}
	}

	@Override
	public final byte[] decrypt(byte[] ciphertext, byte[] associatedData) {
		Monitor monitor;
		byte[] plaintext;
		// A ciphertext of 5 bytes or fewer can't hold a prefix plus a body, so only RAW_PREFIX
		// keys are tried, on the whole input; the first that decrypts wins.
		if (ciphertext.length <= 5) {
			for (PrimitiveSetEntry entry : (List<PrimitiveSetEntry>) keyset.getPrimitives(Registry.RAW_PREFIX)) {
				try {
					plaintext = ((Aead) entry.primitive).decrypt(ciphertext, associatedData);
					monitor = decryptionMonitor;
					monitor.getClass();
					return plaintext;
				} catch (GeneralSecurityException ignored) {
				}
			}
			monitor = decryptionMonitor;
			monitor.getClass();
			Validation.fail("decryption failed");
			return null;
		}
		// E.g. a 40-byte ciphertext splits into bytes 0-4 as the prefix that selects keys and the
		// remaining 35 bytes as the body they decrypt.
		byte[] prefix = Arrays.copyOf(ciphertext, 5);
		byte[] body = Arrays.copyOfRange(ciphertext, 5, ciphertext.length);
		for (PrimitiveSetEntry entry : (List<PrimitiveSetEntry>) keyset.getPrimitives(prefix)) {
			try {
				plaintext = ((Aead) entry.primitive).decrypt(body, associatedData);
				Monitor m = decryptionMonitor;
				m.getClass();
				return plaintext;
			} catch (GeneralSecurityException e) {
				// A key whose prefix matches but fails to decrypt is logged, and the next
				// candidate is tried.
				AeadLogger.LOGGER.info("ciphertext prefix matches a key, but cannot decrypt: " + e);
			}
		}
		// If no prefixed key succeeds, RAW_PREFIX keys get the full ciphertext, prefix bytes
		// included.
		for (PrimitiveSetEntry entry : (List<PrimitiveSetEntry>) keyset.getPrimitives(Registry.RAW_PREFIX)) {
			try {
				plaintext = ((Aead) entry.primitive).decrypt(ciphertext, associatedData);
				monitor = decryptionMonitor;
				monitor.getClass();
				return plaintext;
			} catch (GeneralSecurityException ignored) {
			}
		}
		monitor = decryptionMonitor;
		monitor.getClass();
		Validation.fail("decryption failed");
		return null;
	}

	@Override
	public final byte[] encrypt(byte[] plaintext, byte[] associatedData) throws
			InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		Monitor monitor = this.encryptionMonitor;
		PrimitiveSetEntry entry = (PrimitiveSetEntry) keyset.primary;
		try {
				// The primary's prefix is copied before concatenation; a null prefix reaches
				// Bytes.concat as null.
				byte[] prefix = (entry.prefix == null) ? null : Arrays.copyOf(entry.prefix, entry.prefix.length);
				byte[] ciphertext = ((Aead) entry.primitive).encrypt(plaintext, associatedData);
				byte[] output = Bytes.concat(prefix, ciphertext);
				monitor.getClass();
				return output;
		} catch (GeneralSecurityException e) {
			monitor.getClass();
			throw e;
		}
	}
}
