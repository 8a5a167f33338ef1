// Stand-in for the commercial FTP library's com.enterprisedt.net.ftp.async.internal.FTPConnection
// (own code); only the members its patched FTPConnectionPool calls. The program does not use it.
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.EventListener;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

/**
 * A pooled client with its own copy of the connection parameters.
 */
public class FTPConnection
{
	private final ProFTPClientInterface m_client;
	private final SecureConnectionContext m_context;
	private EventListener m_listener;
	private long m_lastUsedTime = 0;

	public FTPConnection(ProFTPClientInterface client, SecureConnectionContext context)
	{
		m_client = client;
		m_context = context;
	}

	public ProFTPClientInterface getClient()
	{
		return m_client;
	}

	public EventListener getListener()
	{
		return m_listener;
	}

	public void setListener(EventListener listener)
	{
		m_listener = listener;
	}

	public long getLastUsedTime()
	{
		return m_lastUsedTime;
	}

	public void setLastUsedTime(long time)
	{
		m_lastUsedTime = time;
	}
}
