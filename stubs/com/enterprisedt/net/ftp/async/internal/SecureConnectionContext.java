// Stand-in for the commercial FTP library's com.enterprisedt.net.ftp.async.internal.SecureConnectionContext
// (own code); only the members its patched FTPConnectionPool calls. The program does not use it.
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.Protocol;

/**
 * Connection parameters that each pooled connection gets a copy of.
 */
public class SecureConnectionContext implements Cloneable
{
	private Protocol m_protocol = Protocol.FTP;
	private boolean m_serverValidation = true;
	/** Timeout in milliseconds */
	private int m_timeout = 60000;
	private boolean m_connected = false;

	public Protocol getProtocol()
	{
		return m_protocol;
	}

	public boolean isServerValidationEnabled()
	{
		return m_serverValidation;
	}

	public int getTimeout()
	{
		return m_timeout;
	}

	public boolean isConnected()
	{
		return m_connected;
	}

	public void setConnected(boolean connected)
	{
		m_connected = connected;
	}

	@Override
	public Object clone()
	{
		try
		{
			return super.clone();
		} catch (CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
	}
}
