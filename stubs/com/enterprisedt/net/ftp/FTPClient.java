// Stand-in for the commercial FTP library's com.enterprisedt.net.ftp.FTPClient (own code);
// only the member its patched FTPConnectionPool calls. The program does not use it.
package com.enterprisedt.net.ftp;

import com.enterprisedt.net.ftp.internal.EventAggregator;

public abstract class FTPClient implements FTPClientInterface
{
	/** Receives the commands and replies of this client */
	protected EventAggregator m_messageListener;

	public void setMessageListener(EventAggregator listener)
	{
		m_messageListener = listener;
	}
}
