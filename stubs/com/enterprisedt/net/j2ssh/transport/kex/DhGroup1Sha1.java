// Stand-in for the commercial FTP library's key exchange class com.enterprisedt.net.j2ssh.transport.kex.DhGroup1Sha1
// (own code); only the name its patched SSHFTPAlgorithm reads. The program does not use it.
package com.enterprisedt.net.j2ssh.transport.kex;

public class DhGroup1Sha1
{
	/** SSH name of the key exchange (RFC 4253) */
	public static final String KEY_EXCHANGE_NAME = "diffie-hellman-group1-sha1";
}
