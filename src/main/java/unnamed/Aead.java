/*
 * Declares an AEAD cipher contract in which each call takes the data together with its associated
 * data and returns a new byte array.
 */
package unnamed;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/** Authenticated encryption with associated data. */
public interface Aead {
	byte[] encrypt(byte[] plaintext, byte[] associatedData) throws
			InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException;

	/**
	 * Declares only GeneralSecurityException, which is the parent of all four exceptions that
	 * encrypt lists.
	 */
	byte[] decrypt(byte[] ciphertext, byte[] associatedData) throws GeneralSecurityException;
}
