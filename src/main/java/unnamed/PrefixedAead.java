package unnamed;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * Decrypts by trying keys whose 5-byte prefix matches the start of the ciphertext, then falls back
 * to raw keys on the whole input. Encrypts with the primary key and prepends that key's prefix.
 */
public final class PrefixedAead implements Aead {
	public final PrimitiveSet keyset;
	public final Monitor monitor;
	public final Monitor fallbackMonitor;

	public PrefixedAead(PrimitiveSet keysetHandle) {
		monitor = Registry.NO_OP_MONITOR;
		fallbackMonitor = Registry.NO_OP_MONITOR;
		keyset = keysetHandle;
		// Keysets without annotations skip monitoring registration.
		if (!((Annotations) keysetHandle.annotations).entries.isEmpty()) {
			MonitoringClient client = (MonitoringClient) MonitoringClients.instance.threadLocal.get();
			if (client == null) {
				client = MonitoringClients.defaultClient;
			}
			Registry.registerKeyset(keyset);
			client.getClass();
		}
	}

	@Override
	public final byte[] decrypt(byte[] srcBytes, byte[] aad) {
		Monitor annotations;
		byte[] originalBytes;
		// Input of 5 bytes or fewer cannot hold both a prefix and a body, so only raw keys are
		// tried, on the full input.
		if (srcBytes.length <= 5) {
			for (PrimitiveSetEntry entry : (List<PrimitiveSetEntry>) keyset.getPrimitives(Registry.RAW_PREFIX)) {
				try {
					originalBytes = ((Aead) entry.primitive).decrypt(srcBytes, aad);
					annotations = fallbackMonitor;
					annotations.getClass();
					return originalBytes;
				} catch (GeneralSecurityException unused2) {
				}
			}
			annotations = fallbackMonitor;
			annotations.getClass();
			Validation.fail("decryption failed");
			return null;
		}
		// The first 5 bytes select candidate keys. For example, a 40-byte input splits into a
		// 5-byte prefix and a 35-byte body.
		byte[] encryptedBytes = Arrays.copyOf(srcBytes, 5);
		byte[] remainingBytes = Arrays.copyOfRange(srcBytes, 5, srcBytes.length);
		for (PrimitiveSetEntry entry : (List<PrimitiveSetEntry>) keyset.getPrimitives(encryptedBytes)) {
			try {
				originalBytes = ((Aead) entry.primitive).decrypt(remainingBytes, aad);
				Monitor m = fallbackMonitor;
				m.getClass();
				return originalBytes;
			} catch (GeneralSecurityException unused) {
				// The failure is logged and the next key with the same prefix is tried.
				AeadLogger.LOGGER.info("ciphertext prefix matches a key, but cannot decrypt: " + unused);
			}
		}
		// Raw keys get the full input, prefix bytes included, because a raw ciphertext can begin
		// with bytes that happen to match a key prefix.
		byte[] decryptedBytes = Registry.RAW_PREFIX;
		for (PrimitiveSetEntry entry : (List<PrimitiveSetEntry>) keyset.getPrimitives(decryptedBytes)) {
			try {
				originalBytes = ((Aead) entry.primitive).decrypt(srcBytes, aad);
				annotations = fallbackMonitor;
				annotations.getClass();
				return originalBytes;
			} catch (GeneralSecurityException unused2) {
			}
		}
		// Reached only when no prefixed or raw key accepted the input.
		annotations = fallbackMonitor;
		annotations.getClass();
		Validation.fail("decryption failed");
		return null;
	}

	@Override
	public final byte[] encrypt(byte[] plaintext, byte[] associatedData) throws
			InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		Monitor monitor = this.monitor;
		PrimitiveSetEntry entry = (PrimitiveSetEntry) keyset.primary;
		try {
				// The prefix is copied so the result does not share the keyset's array.
				byte[] encryptedBytes1 = (entry.prefix == null) ? null : Arrays.copyOf(entry.prefix, entry.prefix.length);
				byte[] encryptedBytes2 = ((Aead) entry.primitive).encrypt(plaintext, associatedData);
				byte[] encryptedBytes = Bytes.concat(encryptedBytes1, encryptedBytes2);
				monitor.getClass();
				int i = entry.outputPrefixType;
				return encryptedBytes;
		} catch (GeneralSecurityException e) {
			monitor.getClass();
			throw e;
		}
	}
}
