// Stand-in for the commercial FTP library's com.enterprisedt.net.ftp.FileStatistics (own code);
// only the members its patched FTPConnectionPool calls. The program does not use it.
package com.enterprisedt.net.ftp;

import java.util.Vector;

public class FileStatistics
{
	/** Clients whose transfers are counted */
	private final Vector<FTPClientInterface> m_clients = new Vector<FTPClientInterface>();

	public FileStatistics()
	{
	}

	public void addClient(FTPClientInterface client)
	{
		m_clients.addElement(client);
	}
}
