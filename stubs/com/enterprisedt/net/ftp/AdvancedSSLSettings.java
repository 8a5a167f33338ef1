// Stand-in for the commercial FTP library's com.enterprisedt.net.ftp.AdvancedSSLSettings
// (own code): FTPS options, read on the next connect.
package com.enterprisedt.net.ftp;

public class AdvancedSSLSettings
{
	/** Send CCC after login so that commands go in clear text while the data stays encrypted */
	boolean m_unencryptedCommands = false;

	AdvancedSSLSettings()
	{
	}

	public void setUseUnencryptedCommands(boolean unencrypted)
	{
		m_unencryptedCommands = unencrypted;
	}
}
