// Stand-in for the commercial FTP library's com.enterprisedt.net.ftp.SecureFileTransferClient
// (own code, only the members the program calls): plain FTP and explicit FTPS over Apache Commons Net.
package com.enterprisedt.net.ftp;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPHTTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;

import com.enterprisedt.util.proxy.ProxyType;

/**
 * An FTP client that logs in as part of connect(). Commands and transfers of one client run one
 * at a time; only cancelAllTransfers() may be called while another thread is in a transfer.
 * <p>
 * FTPS: the server certificate is checked against the JDK's trust store (javax.net.ssl.trustStore
 * selects another one) and must name the host.
 */
public class SecureFileTransferClient
{
	/** Bytes between two bytesTransferred events */
	private static final int NOTIFY_INTERVAL = 65536;

	private static final AtomicInteger s_lastId = new AtomicInteger();

	/** Held by every command and transfer, never by cancelAllTransfers */
	private final Object m_lock = new Object();
	private final String m_connId = Integer.toString(s_lastId.incrementAndGet());

	private final AdvancedGeneralSettings m_generalSettings = new AdvancedGeneralSettings(this);
	private final AdvancedFTPSettings m_ftpSettings = new AdvancedFTPSettings(this);
	private final AdvancedSSLSettings m_sslSettings = new AdvancedSSLSettings();
	private final ProxySettings m_proxySettings = new ProxySettings();

	private Protocol m_protocol = Protocol.FTP;
	private int m_timeout = 60000;
	private String m_host;
	private int m_port = 21;
	private String m_userName = "";
	private String m_password = "";
	private volatile EventListener m_listener;

	/** The logged-in connection, null when disconnected */
	private volatile FTPClient m_client;
	/** Set by cancelAllTransfers, cleared when a transfer starts */
	private volatile boolean m_cancel = false;
	/** Data stream of the running transfer */
	private volatile Closeable m_dataStream;

	public SecureFileTransferClient()
	{
	}

	public AdvancedGeneralSettings getAdvancedSettings()
	{
		return m_generalSettings;
	}

	public AdvancedFTPSettings getAdvancedFTPSettings()
	{
		return m_ftpSettings;
	}

	public AdvancedSSLSettings getAdvancedSSLSettings()
	{
		return m_sslSettings;
	}

	public ProxySettings getProxySettings()
	{
		return m_proxySettings;
	}

	/**
	 * @param timeout timeout of connecting and of every read, in milliseconds
	 * @throws FTPException if connected
	 */
	public void setTimeout(int timeout) throws FTPException
	{
		checkNotConnected();
		m_timeout = timeout;
	}

	/**
	 * @throws FTPException if connected
	 */
	public void setProtocol(Protocol protocol) throws FTPException
	{
		checkNotConnected();
		m_protocol = protocol;
	}

	/**
	 * @param host "host" (port 21) or "host:port"
	 * @throws FTPException if connected or the port is not a number
	 */
	public void setRemoteHost(String host) throws FTPException
	{
		checkNotConnected();
		int colon = host.lastIndexOf(':');
		// more than one colon is an IPv6 address without a port
		if (colon < 0 || host.indexOf(':') != colon)
		{
			m_host = host;
			m_port = 21;
			return;
		}
		try
		{
			m_port = Integer.parseInt(host.substring(colon + 1).trim());
		} catch (NumberFormatException e)
		{
			throw new FTPException("Bad port in remote host: " + host);
		}
		m_host = host.substring(0, colon);
	}

	/**
	 * @throws FTPException if connected
	 */
	public void setUserName(String userName) throws FTPException
	{
		checkNotConnected();
		m_userName = userName;
	}

	/**
	 * @throws FTPException if connected
	 */
	public void setPassword(String password) throws FTPException
	{
		checkNotConnected();
		m_password = password;
	}

	public void setEventListener(EventListener listener)
	{
		m_listener = listener;
	}

	public boolean isConnected()
	{
		FTPClient c = m_client;
		return c != null && c.isConnected();
	}

	/**
	 * Connects and logs in; with FTPS_EXPLICIT it secures the control channel with AUTH TLS and the
	 * data channel with PBSZ 0 and PROT P after login, then leaves the control channel with CCC if
	 * unencrypted commands were asked for. Transfers are binary.
	 * @throws FTPException if the server refuses a step (a refused login has reply code 530)
	 * @throws IOException if the network fails, or TLS or CCC fails
	 */
	public void connect() throws FTPException, IOException
	{
		synchronized (m_lock)
		{
			checkNotConnected();
			// a connection that died without disconnect()
			if (m_client != null)
				closeSocket(m_client);
			m_client = null;
			if (m_host == null)
				throw new FTPException("Remote host not set");
			FTPClient c = createClient();
			c.setControlEncoding(m_generalSettings.m_controlEncoding);
			c.setConnectTimeout(m_timeout);
			c.setDefaultTimeout(m_timeout);
			c.setDataTimeout(Duration.ofMillis(m_timeout));
			c.addProtocolCommandListener(new CommandForwarder());
			try
			{
				c.connect(m_host, m_port);
				if (!FTPReply.isPositiveCompletion(c.getReplyCode()))
					throw replyError(c);
				if (!c.login(m_userName, m_password))
					throw replyError(c);
				if (c instanceof FTPSClient)
				{
					FTPSClient s = (FTPSClient)c;
					s.execPBSZ(0);
					s.execPROT("P");
					// Commons Net drops TLS from the control socket when the server accepts CCC and
					// throws an SSLException when it refuses
					if (m_sslSettings.m_unencryptedCommands)
						s.execCCC();
				}
				if (!c.setFileType(FTP.BINARY_FILE_TYPE))
					throw replyError(c);
				if (m_ftpSettings.m_connectMode == FTPConnectMode.PASV)
					c.enterLocalPassiveMode();
				m_client = c;
			} catch (FTPException | IOException e)
			{
				closeSocket(c);
				throw e;
			}
		}
	}

	/**
	 * Sends QUIT and closes the connection; the connection is closed even if QUIT fails.
	 * Does nothing if not connected.
	 */
	public void disconnect() throws FTPException, IOException
	{
		synchronized (m_lock)
		{
			FTPClient c = m_client;
			m_client = null;
			if (c == null)
				return;
			try
			{
				if (c.isConnected())
					c.logout();
			} catch (IOException e)
			{
				// the connection is going anyway
			} finally
			{
				closeSocket(c);
			}
		}
	}

	/**
	 * Stops the running transfer without waiting for it: the transfer ends with an FTPException.
	 * May be called from any thread, also from inside an event of the transfer itself.
	 */
	public void cancelAllTransfers()
	{
		m_cancel = true;
		final Closeable data = m_dataStream;
		if (data != null)
		{
			// Closing a TLS socket can wait for the writing thread, so it is closed on its own thread
			Thread closer = new Thread(() -> closeQuietly(data), "ftp-cancel-" + m_connId);
			closer.setDaemon(true);
			closer.start();
		}
	}

	public String getRemoteDirectory() throws FTPException, IOException
	{
		synchronized (m_lock)
		{
			FTPClient c = client();
			String dir = c.printWorkingDirectory();
			if (dir == null)
				throw replyError(c);
			return dir;
		}
	}

	/** One FTP command that answers true on success. */
	private interface Command
	{
		boolean run(FTPClient c) throws IOException;
	}

	/** Runs a command on the connection; a failure throws the server's reply. */
	private void command(Command cmd) throws FTPException, IOException
	{
		synchronized (m_lock)
		{
			FTPClient c = client();
			if (!cmd.run(c))
				throw replyError(c);
		}
	}

	public void changeDirectory(String dir) throws FTPException, IOException
	{
		command(c -> c.changeWorkingDirectory(dir));
	}

	public void createDirectory(String dir) throws FTPException, IOException
	{
		command(c -> c.makeDirectory(dir));
	}

	public void deleteDirectory(String dir) throws FTPException, IOException
	{
		command(c -> c.removeDirectory(dir));
	}

	public void deleteFile(String remote) throws FTPException, IOException
	{
		command(c -> c.deleteFile(remote));
	}

	/**
	 * @return whether the remote file exists (SIZE; a server without SIZE is asked with NLST)
	 */
	public boolean exists(String remote) throws FTPException, IOException
	{
		synchronized (m_lock)
		{
			FTPClient c = client();
			int code = c.sendCommand("SIZE", remote);
			if (code == FTPReply.FILE_STATUS)
				return true;
			if (code == FTPReply.FILE_UNAVAILABLE)
				return false;
			if (code != FTPReply.UNRECOGNIZED_COMMAND && code != FTPReply.COMMAND_NOT_IMPLEMENTED)
				throw replyError(c);
			String[] names = c.listNames(remote);
			return names != null && names.length > 0;
		}
	}

	/**
	 * @return the size of the remote file in bytes
	 * @throws FTPException if the server has no such file
	 */
	public long getSize(String remote) throws FTPException, IOException
	{
		synchronized (m_lock)
		{
			return size(client(), remote);
		}
	}

	/**
	 * @return the entries of the current remote directory
	 */
	public FTPFile[] directoryList() throws FTPException, IOException
	{
		synchronized (m_lock)
		{
			FTPClient c = client();
			org.apache.commons.net.ftp.FTPFile[] list = c.listFiles();
			if (!FTPReply.isPositiveCompletion(c.getReplyCode()))
				throw replyError(c);
			ArrayList<FTPFile> files = new ArrayList<FTPFile>();
			for (org.apache.commons.net.ftp.FTPFile f : list)
			{
				// lines the parser could not read come back as null
				if (f != null)
					files.add(new FTPFile(f.getName(), f.isDirectory(), f.getSize()));
			}
			return files.toArray(new FTPFile[0]);
		}
	}

	public String uploadFile(String local, String remote) throws FTPException, IOException
	{
		return uploadFile(local, remote, WriteMode.OVERWRITE);
	}

	/**
	 * Uploads a local file. RESUME sends the local bytes after the remote file's current size and
	 * writes them there (REST + STOR); a remote file missing or longer than the local one is replaced.
	 * @return the remote name
	 */
	public String uploadFile(String local, String remote, WriteMode mode) throws FTPException, IOException
	{
		synchronized (m_lock)
		{
			FTPClient c = client();
			File file = new File(local);
			long offset = 0;
			if (mode == WriteMode.RESUME)
			{
				try
				{
					offset = size(c, remote);
				} catch (FTPException e)
				{
					offset = 0;
				}
				if (offset > file.length())
					offset = 0;
			}
			try (FileInputStream in = new FileInputStream(file))
			{
				in.getChannel().position(offset);
				m_cancel = false;
				c.setRestartOffset(offset);
				OutputStream data = c.storeFileStream(remote);
				if (data == null)
					throw replyError(c);
				EventListener l = m_listener;
				if (l != null)
					l.uploadStarted(m_connId, remote);
				transfer(c, remote, in, data, data);
				if (l != null)
					l.uploadCompleted(m_connId, remote);
			}
			return remote;
		}
	}

	public void downloadFile(String local, String remote) throws FTPException, IOException
	{
		downloadFile(local, remote, WriteMode.OVERWRITE);
	}

	/**
	 * Downloads a remote file. RESUME asks for the bytes after the local file's size (REST + RETR)
	 * and appends them. A partial local file is kept when the transfer fails.
	 */
	public void downloadFile(String local, String remote, WriteMode mode) throws FTPException, IOException
	{
		synchronized (m_lock)
		{
			FTPClient c = client();
			File file = new File(local);
			long offset = mode == WriteMode.RESUME && file.isFile() ? file.length() : 0;
			m_cancel = false;
			c.setRestartOffset(offset);
			InputStream data = c.retrieveFileStream(remote);
			if (data == null)
				throw replyError(c);
			FileOutputStream out;
			try
			{
				out = new FileOutputStream(file, offset > 0);
			} catch (IOException e)
			{
				closeQuietly(data);
				try
				{
					c.completePendingCommand();
				} catch (IOException e2)
				{
				}
				throw e;
			}
			try
			{
				EventListener l = m_listener;
				if (l != null)
					l.downloadStarted(m_connId, remote);
				transfer(c, remote, data, out, data);
				if (l != null)
					l.downloadCompleted(m_connId, remote);
			} finally
			{
				out.close();
			}
		}
	}

	/**
	 * @return the whole remote file
	 */
	public byte[] downloadByteArray(String remote) throws FTPException, IOException
	{
		synchronized (m_lock)
		{
			FTPClient c = client();
			m_cancel = false;
			InputStream data = c.retrieveFileStream(remote);
			if (data == null)
				throw replyError(c);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			transfer(c, remote, data, out, data);
			return out.toByteArray();
		}
	}

	/**
	 * Opens an upload that is written by the caller and ended by closing the stream. No other
	 * command may be given on this client until then.
	 */
	public FileTransferOutputStream uploadStream(String remote) throws FTPException, IOException
	{
		synchronized (m_lock)
		{
			FTPClient c = client();
			OutputStream data = c.storeFileStream(remote);
			if (data == null)
				throw replyError(c);
			return new FileTransferOutputStream(c, data);
		}
	}

	/**
	 * @throws FTPException if connected
	 */
	void checkNotConnected() throws FTPException
	{
		if (isConnected())
			throw new FTPException("Not allowed while connected");
	}

	private FTPClient client() throws FTPException
	{
		FTPClient c = m_client;
		if (c == null || !c.isConnected())
			throw new FTPException("Not connected");
		return c;
	}

	private FTPClient createClient() throws FTPException
	{
		ProxySettings p = m_proxySettings;
		boolean proxy = p.m_address != null && p.m_address.length() > 0;
		if (proxy && p.m_type == ProxyType.HTTP)
		{
			// Commons Net tunnels only plain FTP through an HTTP proxy
			if (m_protocol == Protocol.FTPS_EXPLICIT)
				throw new FTPException("FTPS through an HTTP proxy is not supported");
			return new FTPHTTPClient(p.m_address, p.m_port, p.m_userName, p.m_password);
		}
		FTPClient c;
		if (m_protocol == Protocol.FTPS_EXPLICIT)
		{
			FTPSClient s = new FTPSClient("TLS", false);
			// Commons Net's own default only checks the certificate's dates
			try
			{
				s.setTrustManager(TrustManagerUtils.getDefaultTrustManager(null));
			} catch (GeneralSecurityException e)
			{
				throw new FTPException("No trust store: " + e);
			}
			s.setEndpointCheckingEnabled(true);
			c = s;
		} else
			c = new FTPClient();
		// SOCKS for the control and the data sockets. The JDK picks the SOCKS version from the
		// socksProxyVersion system property (5 unless set to 4) and SOCKS5 credentials from the
		// default Authenticator or java.net.socks.username/password, not from these settings.
		if (proxy)
			c.setProxy(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(p.m_address, p.m_port)));
		return c;
	}

	private static long size(FTPClient c, String remote) throws FTPException, IOException
	{
		if (c.sendCommand("SIZE", remote) != FTPReply.FILE_STATUS)
			throw replyError(c);
		try
		{
			return Long.parseLong(c.getReplyString().substring(3).trim());
		} catch (NumberFormatException e)
		{
			throw new FTPException("Bad SIZE reply: " + c.getReplyString().trim(), c.getReplyCode());
		}
	}

	/**
	 * Copies a transfer's data and reads the server's final reply. Events go out on this thread.
	 * @param data the data connection's stream (in or out), closed here
	 */
	private void transfer(FTPClient c, String remote, InputStream in, OutputStream out, Closeable data)
		throws FTPException, IOException
	{
		IOException failure = null;
		m_dataStream = data;
		try
		{
			byte[] buf = new byte[16384];
			long count = 0;
			long notified = 0;
			int n;
			while (!m_cancel && (n = in.read(buf)) != -1)
			{
				out.write(buf, 0, n);
				count += n;
				if (count - notified >= NOTIFY_INTERVAL)
				{
					notified = count;
					fireBytes(remote, count);
				}
			}
			if (!m_cancel)
				fireBytes(remote, count);
		} catch (IOException e)
		{
			failure = e;
		} finally
		{
			m_dataStream = null;
			closeQuietly(data);
		}
		boolean done = false;
		try
		{
			done = c.completePendingCommand();
		} catch (IOException e)
		{
			if (failure == null)
				failure = e;
		}
		if (m_cancel)
			throw new FTPException("Transfer cancelled: " + remote);
		if (failure != null)
			throw failure;
		if (!done)
			throw replyError(c);
	}

	private void fireBytes(String remote, long count)
	{
		EventListener l = m_listener;
		if (l != null)
			l.bytesTransferred(m_connId, remote, count);
	}

	private static FTPException replyError(FTPClient c)
	{
		return new FTPException(c.getReplyString().trim(), c.getReplyCode());
	}

	private static void closeSocket(FTPClient c)
	{
		try
		{
			c.disconnect();
		} catch (IOException e)
		{
		}
	}

	private static void closeQuietly(Closeable data)
	{
		try
		{
			data.close();
		} catch (IOException e)
		{
		}
	}

	/**
	 * Passes commands and replies on to the event listener, with the password hidden.
	 */
	private class CommandForwarder implements ProtocolCommandListener
	{
		@Override
		public void protocolCommandSent(ProtocolCommandEvent event)
		{
			EventListener l = m_listener;
			if (l == null)
				return;
			String cmd = event.getMessage().trim();
			if (cmd.regionMatches(true, 0, "PASS ", 0, 5))
				cmd = "PASS ********";
			l.commandSent(m_connId, cmd);
		}

		@Override
		public void protocolReplyReceived(ProtocolCommandEvent event)
		{
			EventListener l = m_listener;
			if (l != null)
				l.replyReceived(m_connId, event.getMessage().trim());
		}
	}
}
