// Stand-in for the commercial FTP library's com.enterprisedt.net.ftp.pro.ProFTPClientInterface
// (own code); only the members its patched FTPConnectionPool calls. The program does not use it.
package com.enterprisedt.net.ftp.pro;

import com.enterprisedt.net.ftp.FTPClientInterface;

public interface ProFTPClientInterface extends FTPClientInterface
{
	void setId(String id);
}
