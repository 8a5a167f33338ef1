// Stand-in for the commercial FTP library's com.enterprisedt.net.ftp.async.internal.ConnectionException
// (own code), used by its patched FTPConnectionPool. The program does not use it.
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.FTPException;

/**
 * No connection could be had from the pool.
 */
public class ConnectionException extends FTPException
{
	private static final long serialVersionUID = 1L;

	public ConnectionException(String msg)
	{
		super(msg);
	}
}
