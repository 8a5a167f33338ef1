// Stand-in for the commercial FTP library's com.enterprisedt.net.ftp.FTPConnectMode (own code).
package com.enterprisedt.net.ftp;

/**
 * Only passive mode exists in this stub, unlike the library, which also has ACTIVE.
 */
public enum FTPConnectMode
{
	/** Passive mode: the client opens the data connections */
	PASV
}
