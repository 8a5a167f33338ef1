// Stand-in for the commercial FTP library's com.enterprisedt.net.ftp.FTPFile (own code):
// one entry of a directory listing.
package com.enterprisedt.net.ftp;

public class FTPFile
{
	private final String m_name;
	private final boolean m_dir;
	private final long m_size;

	FTPFile(String name, boolean dir, long size)
	{
		m_name = name;
		m_dir = dir;
		m_size = size;
	}

	/** @return the name without a path */
	public String getName()
	{
		return m_name;
	}

	public boolean isDir()
	{
		return m_dir;
	}

	/** @return the size in bytes */
	public long size()
	{
		return m_size;
	}
}
