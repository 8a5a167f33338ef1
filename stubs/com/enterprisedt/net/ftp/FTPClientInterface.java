// Stand-in for the commercial FTP library's com.enterprisedt.net.ftp.FTPClientInterface (own code);
// only the members its patched FTPConnectionPool calls. The program does not use it.
package com.enterprisedt.net.ftp;

import java.io.IOException;

public interface FTPClientInterface
{
	String getId();

	boolean connected();

	void quit() throws IOException, FTPException;

	void quitImmediately() throws IOException, FTPException;
}
