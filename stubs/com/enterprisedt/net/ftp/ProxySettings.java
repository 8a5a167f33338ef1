// Stand-in for the commercial FTP library's proxy settings of SecureFileTransferClient
// (own code), read on the next connect.
package com.enterprisedt.net.ftp;

import com.enterprisedt.util.proxy.ProxyType;

public class ProxySettings
{
	/** Proxy host; null or empty means no proxy */
	String m_address;
	int m_port;
	ProxyType m_type = ProxyType.HTTP;
	String m_userName;
	String m_password;

	ProxySettings()
	{
	}

	public void setProxyAddress(String address)
	{
		m_address = address;
	}

	public void setProxyPort(int port)
	{
		m_port = port;
	}

	public void setProxyType(ProxyType type)
	{
		m_type = type;
	}

	public void setProxyUserName(String userName)
	{
		m_userName = userName;
	}

	public void setProxyPassword(String password)
	{
		m_password = password;
	}
}
