// Stand-in for the commercial FTP library's com.enterprisedt.net.ftp.FTPClientFactory (own code);
// only the member its patched FTPConnectionPool calls. The program does not use it.
package com.enterprisedt.net.ftp;

import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

public class FTPClientFactory
{
	private FTPClientFactory()
	{
	}

	/**
	 * This replacement has no pooled clients; the program uses SecureFileTransferClient.
	 * @throws FTPException always
	 */
	public static ProFTPClientInterface createClient(Protocol protocol, boolean validateServer) throws FTPException
	{
		throw new FTPException("No pooled client for " + protocol + " in this replacement");
	}
}
