// Stand-in for the commercial FTP library's general settings of SecureFileTransferClient
// (own code): the control channel encoding.
package com.enterprisedt.net.ftp;

public class AdvancedGeneralSettings
{
	private final SecureFileTransferClient m_client;

	/** Encoding of commands and replies */
	String m_controlEncoding = "UTF-8";

	AdvancedGeneralSettings(SecureFileTransferClient client)
	{
		m_client = client;
	}

	/**
	 * @throws FTPException if the client is connected
	 */
	public void setControlEncoding(String encoding) throws FTPException
	{
		m_client.checkNotConnected();
		m_controlEncoding = encoding;
	}
}
