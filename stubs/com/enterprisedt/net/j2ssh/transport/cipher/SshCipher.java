// Stand-in for the commercial FTP library's com.enterprisedt.net.j2ssh.transport.cipher.SshCipher (own code):
// the base of its patched AES_CTR. The program does not use it.
package com.enterprisedt.net.j2ssh.transport.cipher;

import com.enterprisedt.net.j2ssh.transport.AlgorithmOperationException;

/**
 * A cipher of the SSH transport.
 */
public abstract class SshCipher
{
	public abstract int getBlockSize();

	public abstract void init(int mode, byte[] iv, byte[] key) throws AlgorithmOperationException;

	public abstract byte[] transform(byte[] input, int start, int len) throws AlgorithmOperationException;
}
