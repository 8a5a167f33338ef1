// Stand-in for the commercial FTP library's com.enterprisedt.net.ftp.WriteMode (own code).
package com.enterprisedt.net.ftp;

public enum WriteMode
{
	/** Replace the target file */
	OVERWRITE,
	/** Continue a partial target: upload from the remote size, download from the local size */
	RESUME
}
