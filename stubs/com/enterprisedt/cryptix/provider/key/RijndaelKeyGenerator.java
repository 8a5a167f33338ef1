// Stand-in for the commercial FTP library's com.enterprisedt.cryptix.provider.key.RijndaelKeyGenerator
// (own code), used by its patched AES_CTR: wraps raw key bytes. The program does not use it.
package com.enterprisedt.cryptix.provider.key;

import xjava.security.SecretKey;

public class RijndaelKeyGenerator
{
	public RijndaelKeyGenerator()
	{
	}

	/**
	 * @return a key holding a copy of the given bytes; the cipher checks the length
	 */
	public SecretKey generateKey(byte[] data)
	{
		final byte[] key = data.clone();
		return new SecretKey()
		{
			private static final long serialVersionUID = 1L;

			public String getAlgorithm()
			{
				return "Rijndael";
			}

			public String getFormat()
			{
				return "RAW";
			}

			public byte[] getEncoded()
			{
				return key.clone();
			}
		};
	}
}
