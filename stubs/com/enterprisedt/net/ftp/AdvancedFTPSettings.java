// Stand-in for the commercial FTP library's FTP settings of SecureFileTransferClient
// (own code): the data connection mode.
package com.enterprisedt.net.ftp;

public class AdvancedFTPSettings
{
	private final SecureFileTransferClient m_client;

	FTPConnectMode m_connectMode = FTPConnectMode.PASV;

	AdvancedFTPSettings(SecureFileTransferClient client)
	{
		m_client = client;
	}

	/**
	 * @throws FTPException if the client is connected
	 */
	public void setConnectMode(FTPConnectMode mode) throws FTPException
	{
		m_client.checkNotConnected();
		m_connectMode = mode;
	}
}
