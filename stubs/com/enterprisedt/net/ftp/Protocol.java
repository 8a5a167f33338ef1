// Stand-in for the commercial FTP library's com.enterprisedt.net.ftp.Protocol (own code):
// the protocols this replacement speaks, plain FTP and explicit FTPS (AUTH TLS).
package com.enterprisedt.net.ftp;

/**
 * There is no FTPS_IMPLICIT or SFTP in this stub, unlike the library.
 */
public enum Protocol
{
	/** Plain FTP, the default */
	FTP,
	/** FTP over TLS negotiated with AUTH TLS on the control port */
	FTPS_EXPLICIT
}
