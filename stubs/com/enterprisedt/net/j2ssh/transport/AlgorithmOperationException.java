// Stand-in for the commercial FTP library's com.enterprisedt.net.j2ssh.transport.AlgorithmOperationException
// (own code), used by its patched AES_CTR. The program does not use it.
package com.enterprisedt.net.j2ssh.transport;

public class AlgorithmOperationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public AlgorithmOperationException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
