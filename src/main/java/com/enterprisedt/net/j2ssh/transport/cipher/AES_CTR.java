package com.enterprisedt.net.j2ssh.transport.cipher;

import com.enterprisedt.cryptix.provider.key.RijndaelKeyGenerator;
import com.enterprisedt.net.j2ssh.transport.AlgorithmOperationException;
import com.enterprisedt.util.debug.Logger;

import java.security.InvalidParameterException;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import xjava.security.Cipher;
import xjava.security.FeedbackCipher;
import xjava.security.SecretKey;

/**
 * <p>
 * Base implementation of the Rijndael (AES) cipher in CTR mode. Subclasses
 * supply the key length.
 * </p>
 * 
 */
public abstract class AES_CTR extends SshCipher {

	/**
	 * Shared by every instance and set once, in the static block below.
	 */
	private static Logger log;

	private Cipher cipher;

	/**
	 * The key length the cipher uses
	 */
	private int keyLength = 0;

	static {
		log = Logger.getLogger(AES_CTR.class);
	}

	/**
	 * Constructs the implementation of the Rijndael CTR cipher.
	 * 
	 * @param keyLength
	 *            the cipher key size
	 */
	public AES_CTR(int keyLength) {
		// keyLength is the number of key bytes copyKey keeps. With 16, only the first 16 bytes of
		// the supplied key reach the cipher.
		this.keyLength = keyLength;

	}

	/**
	 * Gets the block size of the cipher.
	 * 
	 * @return the cipher block size
	 */
	public int getBlockSize() {
		// Valid only after init; until then cipher is null and this throws NullPointerException.
		return cipher.blockSize();
	}

	/**
	 * Is responsible for returning the copied key for use by this cipher.
	 * 
	 * @param key
	 *            the key the cipher will use
	 * @return the copied cipher key
	 */
	protected byte[] copyKey(byte[] key) {
		// key must hold at least keyLength bytes, or arraycopy throws IndexOutOfBoundsException.
		// Extra bytes are dropped: a 32-byte key with keyLength 16 keeps bytes 0 to 15.
		byte[] newkey = new byte[keyLength];
		System.arraycopy(key, 0, newkey, 0, newkey.length);
		return newkey;
	}

	/**
	 * Initializes the cipher. In CTR mode the same operation serves for
	 * encryption and decryption, so the mode is not used.
	 * 
	 * @param mode
	 *            the encryption mode
	 * @param iv
	 *      	  the initialization vector
	 * @param key
	 *            the key the cipher will use
	 * 
	 * @throws AlgorithmOperationException
	 *             if an error occurs during initialization
	 */
	public void init(int mode, byte[] iv, byte[] key)
			throws AlgorithmOperationException {

		try {
			// A fresh cipher is created on every init, so re-initialising discards all earlier
			// counter state.
			cipher = Cipher
					.getInstance("Rijndael/CTR/NONE", "CryptixEDT");

			// Copy the key data
			byte[] keydata = copyKey(key);

			// The key is built from the fresh copy, not from the caller's array.
			SecretKey k = new RijndaelKeyGenerator().generateKey(keydata);

			// pre-process the IV so it's the same size as the block size of
			// the cipher
			if (cipher instanceof FeedbackCipher) {

				// Get initialization vector
				byte[] ivec = new byte[cipher.blockSize()];

				// Copy from the initialization vector
				System.arraycopy(iv, 0, ivec, 0, cipher.blockSize());

				// Set the initialization vector
				((FeedbackCipher) cipher).setInitializationVector(ivec);
			}

			// CTR XORs data with a keystream, so encrypt-mode initialisation also serves
			// decryption; mode is ignored.
			cipher.initEncrypt(k);

		} catch (NoSuchAlgorithmException nsae) {
			// Each setup failure is logged, then rethrown as AlgorithmOperationException with the
			// cause kept.
			log.error("Rijndael initialization failed", nsae);

			throw new AlgorithmOperationException("Algorithm not supported",
					nsae);
		} catch (NoSuchProviderException nspe) {
			log.error("Rijndael initialization failed", nspe);

			throw new AlgorithmOperationException("Algorithm not supported",
					nspe);
		} catch (KeyException ke) {
			log.error("Rijndael initialization failed", ke);

			throw new AlgorithmOperationException("Invalid encryption key", ke);
		} catch (InvalidParameterException ipe) {
			log.error("Rijndael initialization failed", ipe);

			throw new AlgorithmOperationException("Invalid algorithm parameter",
					ipe);
		}
	}

	/**
	 * Transforms the input data.
	 * 
	 * @param input
	 *            the input data
	 * @param start
	 *            the start position of the data in the input array
	 * @param len
	 *            the length of the data
	 * 
	 * @return the transformed data
	 * 
	 * @throws AlgorithmOperationException
	 *             if an error occurs during transformation
	 */
	public byte[] transform(byte[] input, int start, int len)
			throws AlgorithmOperationException {
		// Counter state carries over between calls. Data must be passed in stream order, and one
		// call's output depends on all earlier calls.
		return cipher.update(input, start, len);
	}
}
