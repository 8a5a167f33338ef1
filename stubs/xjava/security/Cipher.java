// Stand-in for the commercial FTP library's xjava.security.Cipher (own code), used by its patched
// AES_CTR: only the members it calls, handing the block cipher on to javax.crypto.
package xjava.security;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A cipher named "algorithm/mode/padding" as the library's provider names it ("Rijndael/CTR/NONE"),
 * run by the JDK's cipher of the same kind ("AES/CTR/NoPadding").
 */
public class Cipher implements FeedbackCipher
{
	/** The library's own provider name, served here by the JDK */
	private static final String PROVIDER = "CryptixEDT";

	private final javax.crypto.Cipher m_cipher;
	private final String m_algorithm;
	private byte[] m_iv;

	private Cipher(javax.crypto.Cipher cipher, String algorithm)
	{
		m_cipher = cipher;
		m_algorithm = algorithm;
	}

	public static Cipher getInstance(String transformation, String provider)
		throws NoSuchAlgorithmException, NoSuchProviderException
	{
		if (!PROVIDER.equals(provider))
			throw new NoSuchProviderException(provider);
		String[] parts = transformation.split("/");
		if (parts.length != 3)
			throw new NoSuchAlgorithmException(transformation);
		String algorithm = parts[0].equalsIgnoreCase("Rijndael") ? "AES" : parts[0];
		String padding = parts[2].equalsIgnoreCase("NONE") ? "NoPadding" : parts[2];
		try
		{
			return new Cipher(javax.crypto.Cipher.getInstance(algorithm + "/" + parts[1] + "/" + padding), algorithm);
		} catch (NoSuchPaddingException e)
		{
			throw new NoSuchAlgorithmException(transformation, e);
		}
	}

	/** @return the block size in bytes */
	public int blockSize()
	{
		return m_cipher.getBlockSize();
	}

	public void setInitializationVector(byte[] iv)
	{
		m_iv = iv.clone();
	}

	/**
	 * @throws KeyException if the JDK refuses the key
	 */
	public void initEncrypt(Key key) throws KeyException
	{
		SecretKeySpec spec = new SecretKeySpec(key.getEncoded(), m_algorithm);
		try
		{
			if (m_iv == null)
				m_cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, spec);
			else
				m_cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(m_iv));
		} catch (InvalidAlgorithmParameterException e)
		{
			throw new InvalidParameterException(e.getMessage());
		}
	}

	/**
	 * @return the transformed bytes
	 */
	public byte[] update(byte[] input, int start, int len)
	{
		byte[] out = m_cipher.update(input, start, len);
		return out == null ? new byte[0] : out;
	}
}
