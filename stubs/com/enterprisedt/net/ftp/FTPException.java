// Stand-in for the commercial FTP library's com.enterprisedt.net.ftp.FTPException (own code):
// a failed FTP command, carrying the server's reply code (for example 530 for a refused login).
package com.enterprisedt.net.ftp;

/**
 * Thrown when the server refuses a command or the client is used in the wrong state.
 */
public class FTPException extends Exception
{
	private static final long serialVersionUID = 1L;

	/** The server's reply code, or -1 if the error did not come from a reply */
	private final int m_replyCode;

	public FTPException(String msg)
	{
		this(msg, -1);
	}

	public FTPException(String msg, int replyCode)
	{
		super(msg);
		m_replyCode = replyCode;
	}

	/**
	 * @return the reply code of the refused command, -1 if none
	 */
	public int getReplyCode()
	{
		return m_replyCode;
	}
}
