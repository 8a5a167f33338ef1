/*
 * Uploads a queue of local files to a project's FTP server over one connection, as one of several
 * parallel workers. The owning FTPUploadWorker first calls setInfos, then runs this on a thread.
 * It configures host, login, proxy and a progress listener, connects once, and pulls [local,
 * remote] path pairs from the owner until the queue is empty or stop is called. A file is skipped
 * when the remote size already matches; otherwise it is uploaded whole or zipped, resumed when a
 * checksum of its first bytes matches, and retried up to Config.ftpMaxTries times. Byte counts
 * flow back to the owner through byteWrite.
 */
package Manager;

import com.enterprisedt.net.ftp.EventListener;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.Protocol;
import com.enterprisedt.net.ftp.SecureFileTransferClient;
import com.enterprisedt.net.ftp.WriteMode;
import com.enterprisedt.util.proxy.ProxyType;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import main.Config;
import main.Main;
import main.RebusManager;

import project.Project;

import utils.Utils;

/**
 * Uploads files onto FTP.
 */
public class FTPUploadSubWorker implements Runnable {

	/**
	 * One client per worker, reused for every file in the task and reconnected after failures.
	 */
	SecureFileTransferClient ftp = new SecureFileTransferClient();
	private String m_user = "";
	private String m_pass = "";

	private Project m_curTaskProject = null;
	/**
	 * Set by stop; checked before each job and before each retry attempt, so a running transfer is
	 * ended only by cancelAllTransfers.
	 */
	private boolean m_stop = false;
	private FTPUploadWorker m_ftpWorker;

	/**
	 * Credentials are stored here and applied only when run starts; passive mode is fixed for
	 * every connection this client opens.
	 */
	FTPUploadSubWorker(String user, String pass) {
		setAccount(user, pass);
		try {
			ftp.getAdvancedFTPSettings().setConnectMode(FTPConnectMode.PASV);
		} catch (FTPException e) {
			e.printStackTrace();
		}
	}

	public void setAccount(String user, String pass) {
		m_user = user;
		m_pass = pass;
	}

	/**
	 * Must be called before run, since run reads the project's server settings and reports
	 * progress to ftpWorker. Explicit FTPS is chosen only when the server's configured protocol is
	 * exactly "FTPS_EXPLICIT"; any other value leaves the client's protocol unchanged.
	 */
	public void setInfos(Project curTaskProject, FTPUploadWorker ftpWorker) {
		m_curTaskProject = curTaskProject;
		m_ftpWorker = ftpWorker;

		try {
			ftp.setTimeout(20000);
			if (Config.getFtpServerInfo(m_curTaskProject.getServer()).ftpProtocol
					.compareTo("FTPS_EXPLICIT") == 0) {
				ftp.setProtocol(Protocol.FTPS_EXPLICIT);
			}
		} catch (FTPException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		startUploadThread();
	}

	private void startUploadThread() {
		try {

			ftp.getAdvancedSettings().setControlEncoding("UTF-8");
			ftp.setRemoteHost(Config
					.getFtpServerInfo(m_curTaskProject.getServer()).serverPath);
			ftp.setUserName(m_user);
			ftp.setPassword(m_pass);

			// Proxy settings
			if (Main.rebusManager.getProxyHost().length() > 0) {
				ftp.getProxySettings().setProxyAddress(
						Main.rebusManager.getProxyHost());
				ftp.getProxySettings().setProxyPort(
						Main.rebusManager.getProxyPort());

				// The proxy type is matched case-insensitively; any value other than socks4 or
				// socks5 falls back to HTTP.
				if (Main.rebusManager.getProxyType().toLowerCase()
						.compareTo("socks4") == 0)
					ftp.getProxySettings().setProxyType(ProxyType.SOCKS4);
				else if (Main.rebusManager.getProxyType().toLowerCase()
						.compareTo("socks5") == 0)
					ftp.getProxySettings().setProxyType(ProxyType.SOCKS5);
				else
					ftp.getProxySettings().setProxyType(ProxyType.HTTP);

				// Proxy credentials are applied only when a proxy user is configured.
				if (Main.rebusManager.getProxyUser().length() > 0) {
					ftp.getProxySettings().setProxyUserName(
							Main.rebusManager.getProxyUser());
					ftp.getProxySettings().setProxyPassword(
							Main.rebusManager.getProxyPass());
				}
			}

			// Progress callback
			ftp.setEventListener(new EventListener() {
				// Last byte count seen for each connection id, so only the growth since the
				// previous callback is reported.
				HashMap<String, Long> filesizes = new HashMap<String, Long>();

				public void uploadStarted(String connId, String remoteFilename) {
				}

				public void uploadCompleted(String connId, String remoteFilename) {
				}

				public void replyReceived(String connId, String reply) {
				}

				public void downloadStarted(String connId, String remoteFilename) {
				}

				public void downloadCompleted(String connId,
						String remoteFilename) {
				}

				public void commandSent(String connId, String cmd) {
				}

				@Override
				public void bytesTransferred(String connId,
						String remoteFilename, long count) {
					// count is treated as a running total per connection: counts 1000 then 3000
					// report 1000 then 2000. If count falls, e.g. to 500 when a new file starts,
					// nothing is reported and 500 becomes the new base.
					Long previous = filesizes.get(connId);
					if (previous == null) {
						previous = new Long(0);
						filesizes.put(connId, count);
					} else {
						filesizes.remove(connId);
						filesizes.put(connId, count);
					}

					int diff = (int) (count - previous);
					if (diff > 0) {
						m_ftpWorker.byteWrite(diff);
					}
				}
			});

			ftp.connect();

			String[] s = null;
			// A null job means the shared queue is empty; the stop flag is checked only between
			// files.
			while ((s = m_ftpWorker.getNextUploadJob()) != null && !m_stop) {
				uploadFile(s[0], s[1], m_curTaskProject);
			}
			ftp.disconnect();
		} catch (Exception e) {
			// A failure to configure or connect ends this worker's part of the task; jobs it never
			// took stay in the queue for the other workers.
			e.printStackTrace();
			Main.rebusManager
					.addLog(Utils.getRes("log_not_uploaded"), RebusManager.LogState.ERROR);
		}

		// Cleared so that setInfos must supply a project before this worker runs again.
		m_curTaskProject = null;
	}

	/**
	 * Each attempt returns on success or cancellation; an exception in an attempt logs, reconnects
	 * and tries again until Config.ftpMaxTries attempts are used. curTaskSize holds the bytes
	 * credited to progress in the current attempt so a failure can take them back.
	 */
	private void uploadFile(String localFile, String remoteFile, Project pr) {
		long curTaskSize = 0;
		String curFile = "";
		try {
			int i = 0;
			while (i < Config.ftpMaxTries) {
				try {
					if (Main.rebusManager.getServerProvider().hasToStop()
							|| m_stop) {
						Main.rebusManager.addLog(
								Utils.getRes("log_upload_cancelled"),
								RebusManager.LogState.ERROR);
						return;
					}

					// Stays -1 when the size query throws, e.g. because the remote file does not
					// exist, so the sizes cannot match and the file is uploaded.
					long onlinesize = -1;
					File fLocal = new File(localFile);
					curFile = fLocal.getPath();
					long localsize = fLocal.length();
					// Only files within the cache size range are looked up; the returned state
					// decides, after a successful upload, whether the file is moved to the texture
					// cache.
					String cacheState = "";
					if (localsize >= Config.minCacheFileSize
							&& localsize <= Config.maxCacheFileSize) // min 50 KB, max
																// 50 MB
						cacheState = Main.rebusManager.getServerProvider()
								.textureCacheLookup(localFile, remoteFile);
					try {
						onlinesize = ftp
								.getSize(Config.getFtpServerInfo(
										m_curTaskProject.getServer()).ftpSubPath
										+ remoteFile);
					} catch (Exception ex) {
					}

					if (onlinesize == localsize) {
						Main.rebusManager.addLog(Utils
								.getRes("log_skipping") + localFile);
						// A skipped file still counts its full size so the percentage reaches the
						// task total.
						m_ftpWorker.byteWrite((int) localsize);
					} else {
						String lowerName = localFile.toLowerCase();
						if (localsize >= Config.minimalZipFileSize
								&& Utils.hasToZipFile(lowerName)) { // min 100
																	// KB, zip
																	// and
																	// upload
							// the zipped version, if so
							curTaskSize = 0;
							// The steps below read the packed copy from localFile plus ".zip" for
							// its size, upload and deletion.
							Utils.packFile(localFile, remoteFile);
							// Credits the bytes saved by compression so progress stays measured in
							// original sizes: a 1,000,000-byte file packed to 300,000 credits
							// 700,000 here, and the other 300,000 arrive through bytesTransferred.
							m_ftpWorker.byteWrite((int) localsize
									- (int) new File(localFile + ".zip")
											.length());
							try {
								WriteMode w = WriteMode.OVERWRITE;
								String stType = "";

								// Get online zip size, for resume
								long onlineZipsize = -1;
								try {
									if (ftp.exists(Config.getFtpServerInfo(
											m_curTaskProject.getServer()).ftpSubPath
											+ remoteFile + ".zip"))
										onlineZipsize = ftp.getSize(Config
												.getFtpServerInfo(
														m_curTaskProject
																.getServer()).ftpSubPath
												+ remoteFile + ".zip");
								} catch (Exception e2) {
								}

								// Resume is tried only when at least Config.resumeLimit bytes are
								// already on the server; the MD5 of the first resumeLimit bytes of
								// the local zip must equal the server's digest of the remote part,
								// compared ignoring case.
								if (onlineZipsize >= Config.resumeLimit)
								{
									// get md5 from local zip and online zip
									String md5local = Utils
											.getMd5FromFile(localFile + ".zip",
													Config.resumeLimit);
									String md5remote = Main.rebusManager
											.getServerProvider()
											.getMd5FilePart(
													remoteFile + ".zip", pr);
									if (md5local
											.compareToIgnoreCase(md5remote) == 0) {
										w = WriteMode.RESUME;
										stType = "(resume) ";
										m_ftpWorker
												.byteWrite((int) onlineZipsize);
									}
								}

								// upload zip
								Main.rebusManager
										.addLog("ZippedUploading: " + stType
												+ localFile);

								ftp.uploadFile(
										localFile + ".zip",
										Config.getFtpServerInfo(
												m_curTaskProject.getServer()).ftpSubPath
												+ remoteFile + ".zip", w);
							} catch (SocketTimeoutException ex) {
								// After a timeout the connection is rebuilt and the upload counts
								// as done only if the remote zip size equals the local one;
								// otherwise the exception goes to the retry handler.
								ex.printStackTrace();
								try {
									ftp.disconnect();
								} catch (Exception ex2) {
									ex2.printStackTrace();
								}
								ftp.connect();
								// a zip cut off by the timeout is not unpacked; the attempt fails
								if (ftp.getSize(Config.getFtpServerInfo(m_curTaskProject.getServer()).ftpSubPath
										+ remoteFile + ".zip") != new File(localFile + ".zip").length())
									throw ex;
							}

							// decompress zip on server
							Main.rebusManager.getServerProvider()
									.unPackOnlineFile(m_curTaskProject,
											remoteFile + ".zip");
							// delete zip on local machine
							File f = new File(localFile + ".zip");
							// The local zip is removed only after the server has been asked to
							// unpack it; a failed attempt leaves it, and the next attempt packs
							// the file again.
							f.delete();
						} else {
							{
								// Upload (or resume)
								curTaskSize = localsize;
								m_ftpWorker.byteWrite((int) onlinesize);
								WriteMode w = WriteMode.OVERWRITE;
								String stType = "";
								// Same resume rule as for zips, applied to the plain file and its
								// remote copy.
								if (onlinesize >= Config.resumeLimit) {
									// get MD5 from local portion corresponding
									// to remote
									String md5local = Utils
											.getMd5FromFile(localFile, Config.resumeLimit);
									String md5remote = Main.rebusManager
											.getServerProvider().getMd5FilePart(
													remoteFile, pr);
									if (md5local
											.compareToIgnoreCase(md5remote) == 0) {
										w = WriteMode.RESUME;
										stType = "(resume) ";
										m_ftpWorker.byteWrite((int) onlinesize);
									}
								}

								Main.rebusManager
										.addLog(Utils.getRes("log_uploading")
												+ stType + localFile);

								ftp.uploadFile(localFile, Config
										.getFtpServerInfo(
												m_curTaskProject.getServer()).ftpSubPath
										+ remoteFile, w);
							}
						}
					}
					// State "2" from the cache lookup marks a file to move into the texture cache
					// once it is on the server.
					if (cacheState.compareTo("2") == 0)
						Main.rebusManager.getServerProvider()
								.textureCacheMoveToCache(localFile, remoteFile);
					// Returning here ends the retry loop after a successful or skipped file.
					Thread.sleep(10);
					return;
				} catch (Exception e) {
					// Takes back curTaskSize, the full local size on the plain path and 0 on the
					// zip path, before the next attempt counts again.
					m_ftpWorker.byteWrite((int) -curTaskSize);
					e.printStackTrace();
					Main.rebusManager.addLog(
							String.format(Utils.getRes("log_not_uploaded_file"),
									curFile), RebusManager.LogState.ERROR);
					try {
						ftp.disconnect();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// If this reconnect throws, the outer handler logs the file as not uploaded
					// and no further attempts are made.
					ftp.connect();
					// The retry message is left out on the last attempt because no retry follows.
					if (i != Config.ftpMaxTries - 1)
						Main.rebusManager.addLog(String.format(
								Utils.getRes("log_retrying"), curFile));
				}
				i++;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Main.rebusManager.addLog(String.format(
					Utils.getRes("log_not_uploaded_file"), curFile),
					RebusManager.LogState.ERROR);
		}
	}

	@SuppressWarnings("deprecation")
	public void stop() {
		// Also called by the owner's byteWrite when a stop is requested; the cancelled upload
		// throws into the retry handler, and the next attempt sees the flag and returns.
		m_stop = true;
		try {
			ftp.cancelAllTransfers();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean triedToStop() {
		return m_stop;
	}
}
