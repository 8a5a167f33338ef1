// Stand-in for the commercial FTP library's key exchange class com.enterprisedt.net.j2ssh.transport.kex.DhGroupExchangeSha1
// (own code); only the name its patched SSHFTPAlgorithm reads. The program does not use it.
package com.enterprisedt.net.j2ssh.transport.kex;

public class DhGroupExchangeSha1
{
	/** SSH name of the key exchange (RFC 4419) */
	public static final String KEY_EXCHANGE_NAME = "diffie-hellman-group-exchange-sha1";
}
