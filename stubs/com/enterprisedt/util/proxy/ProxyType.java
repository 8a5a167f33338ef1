// Stand-in for the commercial FTP library's com.enterprisedt.util.proxy.ProxyType (own code).
package com.enterprisedt.util.proxy;

public enum ProxyType
{
	SOCKS4,
	SOCKS5,
	/** HTTP CONNECT tunnelling */
	HTTP
}
