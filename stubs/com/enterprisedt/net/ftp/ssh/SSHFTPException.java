// Stand-in for the commercial FTP library's com.enterprisedt.net.ftp.ssh.SSHFTPException (own code),
// used by its patched SSHFTPAlgorithm. The program does not use it.
package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.net.ftp.FTPException;

public class SSHFTPException extends FTPException
{
	private static final long serialVersionUID = 1L;

	public SSHFTPException(String msg)
	{
		super(msg);
	}
}
