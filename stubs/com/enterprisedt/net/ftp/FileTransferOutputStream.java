// Stand-in for the commercial FTP library's com.enterprisedt.net.ftp.FileTransferOutputStream
// (own code): a stream written straight into a remote file, handed on to Apache Commons Net.
package com.enterprisedt.net.ftp;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTPClient;

/**
 * Writes into the remote file given to SecureFileTransferClient.uploadStream. The upload is
 * finished, and the server's answer checked, only by close().
 */
public class FileTransferOutputStream extends OutputStream
{
	private final FTPClient m_client;
	private final OutputStream m_data;
	private boolean m_closed = false;

	FileTransferOutputStream(FTPClient client, OutputStream data)
	{
		m_client = client;
		m_data = data;
	}

	@Override
	public void write(int b) throws IOException
	{
		m_data.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		m_data.write(b, off, len);
	}

	/**
	 * Ends the upload and reads the server's final reply.
	 * @throws IOException if the server did not confirm the transfer
	 */
	@Override
	public void close() throws IOException
	{
		if (m_closed)
			return;
		m_closed = true;
		m_data.close();
		if (!m_client.completePendingCommand())
			throw new IOException("Upload failed: " + m_client.getReplyString().trim());
	}
}
