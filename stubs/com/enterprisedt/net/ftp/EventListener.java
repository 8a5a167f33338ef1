// Stand-in for the commercial FTP library's com.enterprisedt.net.ftp.EventListener (own code).
package com.enterprisedt.net.ftp;

/**
 * Events of one client. All are called on the thread that runs the command or transfer.
 */
public interface EventListener
{
	void commandSent(String connId, String cmd);

	void replyReceived(String connId, String reply);

	/**
	 * @param count bytes moved so far in the current transfer, counted from 0 (a resume offset
	 *              is not included); sent every 64 KiB and once more with the total at the end
	 */
	void bytesTransferred(String connId, String remoteFilename, long count);

	void downloadStarted(String connId, String remoteFilename);

	void downloadCompleted(String connId, String remoteFilename);

	void uploadStarted(String connId, String remoteFilename);

	void uploadCompleted(String connId, String remoteFilename);
}
