/*
 * Keeps one FTP/FTPS client per configured server and runs project uploads, result downloads and
 * remote file queries against them. Most methods first call connect(), which creates missing
 * clients and re-establishes broken sessions, then use the client at the project's server index.
 * Any failure usually ends in disconnect(), which resets every client. Some operations skip FTP
 * and send the username and password to the configured PHP endpoint as HTTP parameters. Bulk
 * transfers build {local, remote} path pairs and hand them to worker runnables on daemon threads,
 * tracked in workerthreads so that stopFtpTransfer and waitForAll can end them.
 */
package Manager;

import com.enterprisedt.net.ftp.AdvancedSSLSettings;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FileTransferOutputStream;
import com.enterprisedt.net.ftp.Protocol;
import com.enterprisedt.net.ftp.SecureFileTransferClient;
import com.enterprisedt.util.proxy.ProxyType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import main.Config;
import main.Main;
import main.RebusManager;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

import project.Project;

import utils.Utils;

public class FTPManager {

	/**
	 * Pairs a worker thread with its runnable, so a transfer can be asked to stop through the
	 * runnable or be forced to stop through the thread.
	 */
	class ThreadRun
	{
		public Thread th;
		public FTPRunnable ru;

		ThreadRun(Thread th, FTPRunnable ru)
		{
			this.th=th;
			this.ru=ru;
		}
	}


	/**
	 * Index i matches Config.getFtpServerInfo(i) and Project.getServer(). Entries start null and
	 * are filled by connect() or replaced by disconnect(). The array length is fixed from the
	 * server count when the manager is created.
	 */
	SecureFileTransferClient[] ftps=new SecureFileTransferClient[Config.getFtpServerCount()];
	/**
	 * Keyed by project filename, so a new transfer for the same project replaces the earlier
	 * entry, and only the latest thread stays reachable.
	 */
	HashMap<String, ThreadRun> workerthreads=new HashMap<String, ThreadRun>();

	/**
	 * Joins each worker in turn for up to 2000 ms, so three running workers can block for about 6
	 * seconds. It then stops any thread still alive and disconnects all clients. Map entries are
	 * left in place.
	 */
	public void waitForAll()
	{
		for(ThreadRun thr : workerthreads.values())
		{
			try {
				thr.th.join(2000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		for(ThreadRun thr : workerthreads.values())
		{
			try {
				thr.th.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		disconnect();
	}


	/**
	 * Returns false only when an exception leaves the loop before any server finished its pass. An
	 * FTPException from connecting server 0 is rethrown, but on other servers it is swallowed and
	 * that client stays unconnected while bResult still becomes true.
	 */
	public boolean connect()
	{
		boolean bResult=false;
		try {
			for(int i=0; i<ftps.length; i++)
			{
				if(ftps[i]==null)
					ftps[i]=new SecureFileTransferClient();
				SecureFileTransferClient ftp=ftps[i];

				try
				{
					// Probes the session; a dropped connection throws here, and the forced
					// disconnect makes isConnected() false below, so the client is fully
					// reconfigured.
					ftp.getRemoteDirectory();
				} catch (Exception e)
				{
					try {
						ftp.disconnect();
					} catch (Exception e2) {
					}
				}

				if(!ftp.isConnected())
				{
					// These settings are reapplied on every reconnect: UTF-8 control channel,
					// passive mode and a 20000 ms timeout.
					ftp.getAdvancedSettings().setControlEncoding("UTF-8");
					ftp.getAdvancedFTPSettings().setConnectMode(FTPConnectMode.PASV);
					ftp.setTimeout(20000);


					// Only the exact string "FTPS_EXPLICIT" selects explicit TLS; every other
					// value falls back to plain FTP.
					ftp.setProtocol(Config.getFtpServerInfo(i).ftpProtocol.compareTo("FTPS_EXPLICIT")==0 ? Protocol.FTPS_EXPLICIT : Protocol.FTP);


					ftp.setRemoteHost(Config.getFtpServerInfo(i).serverPath);
					ftp.setUserName(Main.rebusManager.getUsername());
					ftp.setPassword(Main.rebusManager.getPassword());

					//Proxy
					if(Main.rebusManager.getProxyHost().length()>0)
					{
						// Proxy settings are applied only when a proxy host is configured.
						ftp.getProxySettings().setProxyAddress(Main.rebusManager.getProxyHost());
						ftp.getProxySettings().setProxyPort(Main.rebusManager.getProxyPort());
						// Matched case-insensitively; any name other than socks4 or socks5 is
						// treated as an HTTP proxy.
						if(Main.rebusManager.getProxyType().toLowerCase().compareTo("socks4")==0)
							ftp.getProxySettings().setProxyType(ProxyType.SOCKS4);
						else if(Main.rebusManager.getProxyType().toLowerCase().compareTo("socks5")==0)
							ftp.getProxySettings().setProxyType(ProxyType.SOCKS5);
						else
							ftp.getProxySettings().setProxyType(ProxyType.HTTP);
						// Proxy credentials are set only when a proxy user is given.
						if(Main.rebusManager.getProxyUser().length()>0)
						{
							ftp.getProxySettings().setProxyUserName(Main.rebusManager.getProxyUser());
							ftp.getProxySettings().setProxyPassword(Main.rebusManager.getProxyPass());
						}

					}

					try
					{
						ftp.connect();
					} catch(FTPException e)
					{
						// Only the primary server's failure aborts connect(); the outer handler
						// then reports reply 530, FTP's not-logged-in code.
						if(i==0)
							throw e;
					}
				}
				bResult=true;
			}
		} catch (FTPException e) {
			try
			{
				// Wrapped in its own try so that a failure while logging cannot escape connect().
				if(e.getReplyCode()==530)
					Main.rebusManager.addLog("Could not login to FTP server, wrong Username/Password!", RebusManager.LogState.ERROR);
			}catch (Exception e2) {
			}
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bResult;
	}


	/**
	 * Performs a round trip over the control and data channels: a listing, a 7-byte upload of
	 * __ftptest__.txt to the current remote directory, another listing, and a delete. Any
	 * exception yields false. The finally block closes the stream even if the write fails.
	 */
	public boolean _testFtp(SecureFileTransferClient ftp)
	{
		try {
			ftp.getRemoteDirectory();
			byte[] bytes = "ftptest".getBytes("US-ASCII");
			FileTransferOutputStream out=ftp.uploadStream("__ftptest__.txt");
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
			ftp.getRemoteDirectory();
			ftp.deleteFile("__ftptest__.txt");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Tests only server 0 and tries up to three setups. First it uses the current settings. Next
	 * it uses unencrypted commands after the TLS handshake. Last it clears that flag and blanks
	 * server 0's protocol in Config, so connect() picks plain FTP. The blanked protocol stays in
	 * Config for later connects. connect()'s result is ignored; _testFtp alone decides.
	 */
	public boolean  testFtpConnection() {
		boolean bWorking=false;
		try {

			SecureFileTransferClient ftp=ftps[0];

			if(_testFtp(ftp))
			{
				bWorking=true;
			} else
			{
				disconnect();
				AdvancedSSLSettings s=ftp.getAdvancedSSLSettings();
				s.setUseUnencryptedCommands(true);
				connect();
				if(_testFtp(ftp))
				{
					bWorking=true;
				} else
				{
					disconnect();
					s=ftp.getAdvancedSSLSettings();
					s.setUseUnencryptedCommands(false); //Remove Flag
					Config.ftpServerInfo[0].ftpProtocol="";
					connect();
					if(_testFtp(ftp))
					{
						bWorking=true;
					}
				}
			}


		} catch (Exception e) {
		}
		return bWorking;
	}

	/**
	 * Deletes subPath+folder on the project's server. Any failure disconnects every client and
	 * returns false.
	 */
	public boolean deleteFolder(String stFolder, Project pr)
	{
		boolean bResult=false;
		try {
			connect();
			ftps[pr.getServer()].deleteDirectory(Config.getFtpServerInfo(pr.getServer()).ftpSubPath+stFolder);
			bResult=true;
		} catch (Exception e) {
			disconnect();
			bResult=false;
		}
		return bResult;
	}


	/**
	 * Creates each path prefix in turn on server 0. For example, "a/b/c" creates subPath+"/a",
	 * then "/a/b", then "/a/b/c". Each failure, typically an existing directory, is ignored so
	 * deeper levels are still tried.
	 */
	private void createDirRecursive(String stDir) throws FTPException, IOException
	{
		if(stDir.length()==0) return;
		String[] dirs=stDir.split("/");
		String curdir="";
		for(String part : dirs)
		{
			curdir+="/"+part;
			try
			{
				ftps[0].createDirectory(Config.getFtpServerInfo(0).ftpSubPath+curdir);
			} catch(Exception e) {
			}
		}
	}


	/**
	 * Creates the parent directory of each path (the part before the last '/') once. For example,
	 * "tex/maps/x.png" creates "tex/maps". Paths with no '/' are skipped.
	 */
	public boolean createFolders(String[] stFiles)
	{
		boolean bResult=false;
		try {
			connect();
			// Skips a parent already handled, even if creating it failed.
			Set<String> createdFolders=new HashSet<String>(); //Don't try to create folders more than one time
			for(String remoteFile : stFiles)
			{
				int d=remoteFile.lastIndexOf("/");
				if(d!=-1)
				{
					String stDir=remoteFile.substring(0, d);
					if(!createdFolders.contains(stDir)) //Not already created
					{
						try {
							createDirRecursive(stDir);
						} catch (Exception e) {
							//Already existing
						}
						createdFolders.add(stDir);
					}
				}
			}
			bResult=true;
		} catch (Exception e) {
			disconnect();
			bResult=false;
		}
		return bResult;
	}


	/**
	 * Deletes nothing over FTP. It sends the names joined by ';' to the endpoint's deletefile
	 * action in batches. A batch is flushed when cnt exceeds 250 at the top of an iteration, so
	 * each batch holds 251 names. For example, 600 files go as 251, 251 and 98.
	 */
	public boolean deleteFiles(String[] stFiles, Project pr)
	{
		boolean bResult=false;
		try {
			connect();
			String stCurFile="";
			String stFTD="";
			int cnt=0;
			for(int i=0;i<stFiles.length;i++)
			{
				if(cnt>250)
				{
					cnt=0;
					Utils.getUrlResult(Config.getSmedgePHPPath(), new String[] {"user", Main.rebusManager.getUsername(), "pass", Main.rebusManager.getPassword(),
							"action", "deletefile", "file", stFTD});
					stFTD="";
					Main.rebusManager.addLog("Deleting "+i+" of "+stFiles.length, RebusManager.LogState.SUCCESS);
				}
				String file=stFiles[i];
				stFTD+=file+";";
				cnt++;
			}
			// Sends the final batch even when stFiles is empty.
			Utils.getUrlResult(Config.getSmedgePHPPath(), new String[] {"user", Main.rebusManager.getUsername(), "pass", Main.rebusManager.getPassword(),
					"action", "deletefile", "file", stFTD});
			bResult=true;
			Main.rebusManager.addLog("Remote Project deleted", RebusManager.LogState.SUCCESS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bResult;
	}

	/**
	 * Counts as success only when the endpoint replies exactly "1".
	 */
	public boolean deleteProject(Project pr)
	{
		boolean bResult=false;
		try {
			String res=Utils.getUrlResult(Config.getSmedgePHPPath(), new String[] {"user", Main.rebusManager.getUsername(), "pass", Main.rebusManager.getPassword(),
					"action", "delete", "scene", pr.getFilename()});
			if("1".equals(res))
			{
				bResult=true;
				Main.rebusManager.addLog("Remote Project deleted", RebusManager.LogState.SUCCESS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bResult;
	}


	/**
	 * Order matters here. The connection is tested, the endpoint is told the upload started,
	 * remote folders are created, and the file list is built. Only then is the worker started.
	 * Returns true once the worker is started, not when the upload finishes.
	 */
	public boolean uploadProject(Project pr) {
		try {
			connect();

			// A failed test jumps to the catch, which logs the firewall hint and marks the project
			// ERROR_UPL.
			if(!testFtpConnection())
				throw new Exception();	
			pr.startUploadMessage();

			setUploadStarted(pr);
			int server=pr.getServer();

			Config.FtpServer ftpServerInfo=Config.getFtpServerInfo(server);

			// Saves the working directory so it can be restored at the later changeDirectory call,
			// before the map entries are queued.
			String stOlddir=ftps[server].getRemoteDirectory();
			ftps[server].changeDirectory("/");
			try
			{
				// Each create has its own try, so directories that already exist do not abort the
				// upload.
				ftps[server].createDirectory(ftpServerInfo.ftpSubPath+"tex");
			} catch (Exception e)
			{
			}
			try
			{
				ftps[server].createDirectory(ftpServerInfo.ftpSubPath+"output");
			} catch (Exception e)
			{
			}
			try
			{
				ftps[server].createDirectory(ftpServerInfo.ftpSubPath+"output/"+pr.getFilename());
			} catch (Exception e)
			{
			}

			File f=new File(pr.getFilepath());

			Vector<String[]> vecFiles=new Vector<String[]>();
			//Add files to upload
			vecFiles.add(new String[]{pr.getFilepath()+".cfg","/"+f.getName()+".cfg"});

			//check filesize
			long onlinesize=0;
			// The .cfg file is always queued, but the project file only when its remote size
			// differs from the recorded filesize. A missing remote file counts as size 0, so a
			// 1048576-byte file not yet on the server is queued.
			if(ftps[server].exists(ftpServerInfo.ftpSubPath+f.getName()))
				onlinesize=ftps[server].getSize(ftpServerInfo.ftpSubPath+f.getName());

			if(onlinesize!=pr.getInfo().filesize)
				vecFiles.add(new String[]{pr.getFilepath(),"/"+f.getName()});
			try
			{
				// The preview .jpg is uploaded synchronously here rather than by the worker, and
				// its failure is only printed.
				if(new File(pr.getFilepath()+".jpg").exists())
					ftps[server].uploadFile(pr.getFilepath()+".jpg",ftpServerInfo.ftpSubPath+f.getName()+".jpg");
			} catch (Exception e)
			{
				e.printStackTrace();
			}


			ftps[server].changeDirectory(stOlddir);
			// Map local paths are resolved against the project file's directory. The remote path
			// is the map name unchanged.
			for(String tex : pr.getMaps())
			{
				File t=new File(pr.getFilepath());
				String s=t.getParent();
				String stLocal=s+File.separator+tex;
				String stServer=tex;
				vecFiles.add(new String[]{stLocal, stServer});
			}


			//FTP Upload all files
			if(Main.rebusManager!=null)
			{
				// When Main.rebusManager is null, no worker starts but true is still returned.
				FTPUploadWorker w=new FTPUploadWorker(Main.rebusManager.getUsername(), Main.rebusManager.getPassword());
				w.setInfos(vecFiles, pr);
				Thread th=new Thread(w);
				th.setDaemon(true);
				th.start();
				workerthreads.put(pr.getFilename(), new ThreadRun(th, w));
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			disconnect();
			Main.rebusManager.addLog("File could not be uploaded! Try disable your firewall", RebusManager.LogState.WARNING);
			pr.stopUploadMessage(Project.State.ERROR_UPL);
			return false;
		}
	}



	/**
	 * Lists the rendered files, picks a local target folder, and maps each relative file to a
	 * local and a remote path. If local copies differ in size, it asks whether to resume before
	 * starting the download worker.
	 */
	public boolean downloadResults(Project pr)
	{
		try {
			connect();
			if(!testFtpConnection())
				throw new Exception();	
			pr.startDownloadMessage();

			Vector<String[]> vecFiles=new Vector<String[]>();
			Vector<String> files=new Vector<String>();
			// Fills files with paths relative to the project's output folder and returns their
			// total size.
			Long size = Main.rebusManager.getServerProvider().getRenderedFiles(pr, files);
			File f=new File(pr.getFilepath());
			// The default target is <project dir>/output/<project filename>.
			String stLocalFolder=f.getParent().concat(File.separator).concat("output").concat(File.separator).concat(pr.getFilename());
			File folder=new File(stLocalFolder);


			//Check for download path
			if(new File(pr.getInfo().downloadPath).exists())
			{
				//Check if we can write to the folder...
				boolean b=true;
				// On Mac, write access is tested by downloading the project's .cfg into
				// downloadPath as tmp.cfg; only a non-empty result counts. On other systems b
				// stays true, and downloadPath is used without a test.
				if(Utils.getOs()==RebusManager.OS.MAC) //Maybe missing permissions on mac network drive
				{
					try {
						b=false;
						String tmpFile=pr.getInfo().downloadPath+"/tmp.cfg";
						File t=new File(tmpFile);
						t.delete();
						ftps[pr.getServer()].downloadFile(tmpFile, Config.getFtpServerInfo(pr.getServer()).ftpSubPath+pr.getFilename()+".cfg");
						if(t.exists() && t.length()>0)
						{
							t.delete();
							b=true;
						}
					} catch(FTPException e)
					{
						b=false;
					} catch (Exception e) {
						b=false;
					}
				}
				if(!b)
				{
					Main.rebusManager.addLog("Can't download to network folders. Downloading to your projects folder instead", RebusManager.LogState.WARNING);
					folder.mkdirs();
				}
				else
				{
					folder=new File(pr.getInfo().downloadPath);
					stLocalFolder=folder.getAbsolutePath();
				}
			} else
				folder.mkdirs();

			// The subPath is not included here; it is added when remote sizes are checked below.
			String stServerFolder="/output/".concat(pr.getFilename()).concat("/");
			for(String file : files)
			{
				String[] folders=file.split("/");

				String stLocal=stLocalFolder;
				for(int i=0; i<folders.length; i++)
					stLocal+=File.separator+folders[i];
				// Canonical comparison drops entries that would land outside the target folder,
				// such as "../x.png".
				if(!isInsideFolder(stLocalFolder, stLocal))
					continue;
				String stDir=stLocalFolder;
				// Creates only the intermediate folders of the file, one level at a time; the last
				// element is the file name itself.
				for(int i=0; i<folders.length-1; i++)
				{
					stDir+=File.separator+folders[i];
					(new File(stDir)).mkdir();
				}
				String stServer=stServerFolder.concat(file);
				vecFiles.add(new String[]{stLocal, stServer});
			}


			if(Main.rebusManager!=null)
			{
				boolean bOverwrite=true;
				//Check if there are files in the download path with different filesize
				Vector<String> differentFiles=new Vector<String>();
				int i=0;
				for(String[] st : vecFiles)
				{
					String stLocal=st[0];
					String stRemote=st[1];
					File locFile=new File(stLocal);
					if(locFile.exists())
					{
						long localSize=locFile.length();
						// A missing remote file keeps -1, so every existing local file with no
						// remote copy counts as different.
						long remoteSize=-1;
						if(ftps[pr.getServer()].exists(Config.getFtpServerInfo(pr.getServer()).ftpSubPath+stRemote))
							remoteSize=ftps[pr.getServer()].getSize(Config.getFtpServerInfo(pr.getServer()).ftpSubPath+stRemote);
						if(remoteSize!=localSize)
							differentFiles.add(stLocal);
					}
					// The post-increment test breaks after the 17th entry (index 16), which bounds
					// the number of remote size queries.
					if(i++>15) break;
				}
				if(differentFiles.size()>0)
				{
					String stOverwriteMessage="The following files are already in your download folder, but with a different Size. Do you want to try to resume downloading them?\n\n";
					i=0;
					for(String st : differentFiles)
					{
						stOverwriteMessage+=st+"\n";
						// Lists at most 12 paths. After the 12th, "..." is appended, even when
						// exactly 12 differ.
						if(i++>10)
						{
							stOverwriteMessage+="...";
							break;
						}
					}
					// The user's answer is passed to the worker; when nothing differs, bOverwrite
					// stays true.
					bOverwrite=Main.rebusManager.resumeDialog(stOverwriteMessage);
				}
				FTPDownloadWorker w=new FTPDownloadWorker(Main.rebusManager.getUsername(), Main.rebusManager.getPassword());
				w.setInfos(vecFiles, pr, size, bOverwrite);
				Thread th=new Thread(w);
				th.setDaemon(true);
				th.start();
				workerthreads.put(pr.getFilename(), new ThreadRun(th, w));
				return true;
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			disconnect();
			Main.rebusManager.addLog("File could not be downloaded!", RebusManager.LogState.ERROR);
			return false;
		}
	}


	/**
	 * Canonical paths resolve ".." and links. The trailing separator stops "/out/proj2" from
	 * counting as inside "/out/proj".
	 */
	private static boolean isInsideFolder(String baseFolder, String path) throws IOException
	{
		String base=new File(baseFolder).getCanonicalPath();
		if(!base.endsWith(File.separator))
			base+=File.separator;
		String target=new File(path).getCanonicalPath();
		return target.startsWith(base);
	}


	/**
	 * Stops in two stages. While triedToStop() returns false, it only calls the runnable's stop().
	 * Once it returns true, the thread is forcibly stopped, unregistered, and the project is set
	 * to DOWNLOADABLE.
	 */
	public void stopFtpTransfer(Project proj)
	{
		ThreadRun thr=workerthreads.get(proj.getFilename());
		if(thr!=null)
			if(thr.ru!=null)
			{
				try
				{
					if(thr.ru.triedToStop())
					{
						thr.th.stop();
						workerthreads.remove(proj.getFilename());

						proj.stopDownloadMessage(Project.State.DOWNLOADABLE);
						proj.updateState();
					} else
						thr.ru.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

	}



	/**
	 * Notifies the endpoint; errors are only printed.
	 */
	public void setProjectStatuschecked(Project pr) {
		try {
			Utils.getUrlResult(Config.getSmedgePHPPath(), new String[] {"user", Main.rebusManager.getUsername(), "pass", Main.rebusManager.getPassword(),
					"action", "setuploadchecked", "scene", pr.getFilename()});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Same pattern as above with the setuploadstarted action; uploadProject calls it before
	 * transferring.
	 */
	public void setUploadStarted(Project pr) {
		try {
			Utils.getUrlResult(Config.getSmedgePHPPath(), new String[] {"user", Main.rebusManager.getUsername(), "pass", Main.rebusManager.getPassword(),
					"action", "setuploadstarted", "scene", pr.getFilename()});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false both when the file is absent and when any call fails.
	 */
	public boolean checkFileStatus(String stPath, Project pr)
	{
		boolean bResult=false;
		try {
			connect();
			if(ftps[pr.getServer()].exists(Config.getFtpServerInfo(pr.getServer()).ftpSubPath+stPath))
				bResult=true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bResult;
	}

	/**
	 * Checks only server 0 and returns missing paths in input order. Null means the check failed,
	 * while an empty array means everything exists.
	 */
	public String[] checkFileStatus(String[] stPaths) {
		try {
			connect();
			ArrayList<String> missingPaths=new ArrayList<String>();
			for(String st : stPaths)
			{
				if(!ftps[0].exists(Config.getFtpServerInfo(0).ftpSubPath+st))
					missingPaths.add(st);
			}
			return missingPaths.toArray(new String[]{});
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Always returns true. A client whose disconnect throws, including a null entry before the
	 * first connect, is replaced by a fresh unconfigured client, so the next connect() sets it up
	 * again.
	 */
	public boolean disconnect()
	{
		for(int i=0; i<ftps.length; i++)
		{
			try {
				ftps[i].disconnect();
			} catch (Exception e) {
				e.printStackTrace();
				ftps[i]=new SecureFileTransferClient();//Somehow invalid...
			}
		}
		return true;
	}




	/**
	 * Content comes from the HTTP endpoint; the connect() result is not used. Any failure returns
	 * an empty string.
	 */
	public String getFileContents(String path, Project pr)
	{
		String stResult="";
		try
		{
			connect();
			stResult=Utils.getUrlResult(Config.getSmedgePHPPath(), new String[] {"user", Main.rebusManager.getUsername(), "pass", Main.rebusManager.getPassword(),
					"action", "getfilecontents", "file", path});
		} catch (Exception e) {
		}
		return stResult;
	}

	/**
	 * Does not call connect() first, so it relies on an existing session for the project's server.
	 * Characters outside US-ASCII are encoded as '?' by String.getBytes.
	 */
	public void setFileContents(String path, String content, Project pr)
	{
		try
		{
			byte[] bytes = content.getBytes("US-ASCII");
			FileTransferOutputStream out=ftps[pr.getServer()].uploadStream(Config.getFtpServerInfo(pr.getServer()).ftpSubPath+path);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the whole file from server 0 into memory and decodes it on the default Display. The
	 * returned SWT Image must be disposed by the caller. Returns null on failure.
	 */
	public Image getImageFromFtp_old(String path)
	{
		try {
			connect();
			byte[] buf = ftps[0].downloadByteArray(Config.getFtpServerInfo(0).ftpSubPath+path);
			ByteArrayInputStream stream = new ByteArrayInputStream(buf);
			Image img = new Image(Display.getDefault(), stream);
			return img;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns false on any failure, after printing it.
	 */
	public boolean downloadFile(String localPath, String remotepath, Project pr)
	{
		try {
			connect();
			ftps[pr.getServer()].downloadFile(localPath, Config.getFtpServerInfo(pr.getServer()).ftpSubPath+remotepath);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}






	/**
	 * Changes the working directory as a side effect, so callers restore it afterwards. folder is
	 * the absolute remote path and filepath the relative prefix. For example, folder
	 * ".../scene/a/" with filepath "a/" adds "a/img.png". Returns the summed file sizes.
	 */
	private long getFilesRecursive(String folder, String filepath, Vector<String> vec, Project pr) throws IOException, FTPException, ParseException
	{
		ftps[pr.getServer()].changeDirectory(folder);
		FTPFile[] files = ftps[pr.getServer()].directoryList();
		long size=0;
		for(FTPFile ftpFile : files)
		{
			if(ftpFile.getName().compareTo(".")==0) continue;
			if(ftpFile.getName().compareTo("..")==0) continue;
			if(ftpFile.getName().compareTo("Thumbs.db")==0) continue;

			if(ftpFile.isDir()){
				size+=getFilesRecursive(folder+"/"+ftpFile.getName(), filepath+ftpFile.getName()+"/", vec, pr);
			} else {
				vec.add(filepath+ftpFile.getName());
				size+=ftpFile.size();
			}
		}
		return size;
	}

	/**
	 * Each non-empty CRLF line keeps the text before its first ':'. The length check matters
	 * because ":".split(":") returns an empty array.
	 */
	public String[] getFtpOutputFolderContents(Project pr)
	{
		Vector<String> vecFiles=new Vector<String>();
		try {
			String contents=Utils.getUrlResult(Config.getSmedgePHPPath(), new String[] {"user", Main.rebusManager.getUsername(), "pass", Main.rebusManager.getPassword(),
					"scene", pr.getFilename(),
					"action", "getOutputFolderContents"});
			for(String line : contents.split("\r\n"))
				if(line.length()>0)
				{
					String[] sub=line.split(":");
					if(sub.length>0)
						vecFiles.add(sub[0]);
				}
		} catch (Exception e) {
			disconnect();
			e.printStackTrace();
		}
		return vecFiles.toArray(new String[]{});
	}

	/**
	 * Top-level files are added by bare name, and files in subfolders by relative path. The
	 * working directory is restored on both success and failure. After a failure, the returned
	 * size and vecOut may hold only part of the listing.
	 */
	public long getRenderedFiles(Project pr, Vector<String> vecOut)
	{
		String stOlddir="";
		long size=0;
		try {
			connect();
			stOlddir=ftps[pr.getServer()].getRemoteDirectory();
			String stPath=Config.getFtpServerInfo(pr.getServer()).ftpSubPath+"/output/"+pr.getFilename()+"/";
			ftps[pr.getServer()].changeDirectory(stPath);

			FTPFile[] files = ftps[pr.getServer()].directoryList();
			for(FTPFile ftpFile : files)
			{

				if(ftpFile.getName().compareTo(".")==0) continue;
				if(ftpFile.getName().compareTo("..")==0) continue;
				if(ftpFile.getName().compareTo("Thumbs.db")==0) continue;


				if(ftpFile.isDir()){
					size+=getFilesRecursive(stPath+ftpFile.getName()+"/", ftpFile.getName()+"/", vecOut, pr);
				} else
				{
					vecOut.add(ftpFile.getName());
					size+=ftpFile.size();
				}
			}
			ftps[pr.getServer()].changeDirectory(stOlddir);
			return size;
		} catch (Exception e) {
			try
			{
				ftps[pr.getServer()].changeDirectory(stOlddir);
			} catch (Exception e2) {
			}
			disconnect();
			e.printStackTrace();
		}
		return size;
	}

	/**
	 * Same walk over temprender without summing sizes. Unlike getRenderedFiles, a failure here
	 * does not disconnect.
	 */
	public String[] getRenderedTempFiles(Project pr)
	{
		String stOlddir="";
		Vector<String> vecFiles=new Vector<String>();
		try {
			connect();
			stOlddir=ftps[pr.getServer()].getRemoteDirectory();
			String stPath=Config.getFtpServerInfo(pr.getServer()).ftpSubPath+"/temprender/"+pr.getFilename()+"/";
			ftps[pr.getServer()].changeDirectory(stPath);

			FTPFile[] files = ftps[pr.getServer()].directoryList();
			for(FTPFile ftpFile : files)
			{

				if(ftpFile.getName().compareTo(".")==0) continue;
				if(ftpFile.getName().compareTo("..")==0) continue;
				if(ftpFile.getName().compareTo("Thumbs.db")==0) continue;
				if(ftpFile.isDir()){
					getFilesRecursive(stPath+ftpFile.getName()+"/", ftpFile.getName()+"/", vecFiles, pr);
				} else
					vecFiles.add(ftpFile.getName());
			}
			ftps[pr.getServer()].changeDirectory(stOlddir);
		} catch (Exception e) {
			try
			{
				ftps[pr.getServer()].changeDirectory(stOlddir);
			} catch (Exception e2) {
			}
			e.printStackTrace();
		}
		return vecFiles.toArray(new String[]{});
	}

	/**
	 * Returns the endpoint's reply uppercased, or an empty string if the request fails.
	 */
	public String getMd5FilePart(String remotefile, Project pr)
	{
		String md5="";
		try
		{
			connect();
			md5=Utils.getUrlResult(Config.getSmedgePHPPath(), new String[] {"user", Main.rebusManager.getUsername(), "pass", Main.rebusManager.getPassword(),
					"action", "md5part", "file", remotefile});
		} catch (Exception e) {
		}
		return md5.toUpperCase();
	}


	/**
	 * Keeps each non-empty CRLF-separated line whole. On failure it disconnects and returns
	 * whatever was collected.
	 */
	public String[] getFtpTexFolderContents()
	{
		Vector<String> vecTexFiles=new Vector<String>();
		try {
			String contents=Utils.getUrlResult(Config.getSmedgePHPPath(), new String[] {"user", Main.rebusManager.getUsername(), "pass", Main.rebusManager.getPassword(),
					"action", "getTexFolderContents"});
			for(String line : contents.split("\r\n"))
				if(line.length()>0)
					vecTexFiles.add(line);

		} catch (Exception e) {
			disconnect();
			e.printStackTrace();
		}

		return vecTexFiles.toArray(new String[]{});
	}
}
