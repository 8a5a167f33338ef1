/*
 * Downloads a queue of files over one FTP or explicit FTPS connection, as one of several parallel
 * workers that serve a shared FTPDownloadWorker. setInfos must run before run. run then installs a
 * progress listener, connects, and takes pairs of local and remote path from the owner's queue
 * until the queue is empty or m_stop is set, and then disconnects. Each file goes through
 * downloadFile, which skips unwanted extensions, may swap in an overlaid copy, and then makes up
 * to Config.ftpMaxTries passes that skip, fetch a zipped copy or fetch the plain file. Every byte
 * count goes to the owner through byteWrite, including skipped sizes, resumed prefixes and
 * withdrawals after a failure.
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
import java.util.HashMap;

import main.Config;
import main.Main;
import main.RebusManager;

import project.Project;

import utils.Utils;

public class FTPDownloadSubWorker implements Runnable{
    /**
     * Stores the credentials and sets passive connect mode. If that setting fails, the error is
     * only printed and the object is still created.
     */
    public FTPDownloadSubWorker(String user, String pass)
    {        
        setAccount(user, pass);
        
        try {
        	ftp.getAdvancedFTPSettings().setConnectMode(FTPConnectMode.PASV);
        }catch (FTPException e) {
			e.printStackTrace();
		}
    }        
    
    public void setAccount(String user, String pass)
    {        
        m_user = user;
        m_pass = pass;
    }    
    
    /**
     * Must be called before each run. It binds the project, the overwrite flag and the owner, and
     * clears m_stop so that a worker stopped in an earlier task can run again. The protocol is
     * switched only when the server's ftpProtocol is exactly FTPS_EXPLICIT; otherwise the client
     * keeps the protocol it already had.
     */
    public void setInfos(Project curTaskProject, boolean bOverwrite, FTPDownloadWorker ftpWorker)
    {
    	m_curTaskProject = curTaskProject;
    	m_bOverwrite = bOverwrite;
    	m_ftpWorker = ftpWorker;
    	m_stop = false;
    	
        try {
        	if (Config.getFtpServerInfo(m_curTaskProject.getServer()).ftpProtocol.compareTo("FTPS_EXPLICIT")==0)
        		ftp.setProtocol(Protocol.FTPS_EXPLICIT);
        	ftp.setTimeout(20000);
		} catch (FTPException e) {
			e.printStackTrace();
		}    	
    }
    
    /**
     * One client per sub-worker, reused across tasks. The listener, connect, the transfers and
     * stop all act on this single instance.
     */
    public SecureFileTransferClient ftp = new SecureFileTransferClient();
    
    public void run()
    {
        startDownloadThread();
    }
    
        
    /**
     * Sets host, credentials and an optional proxy from the project's server entry and the
     * manager's settings, then connects. Errors are logged and swallowed, so the caller carries on
     * as if connected.
     */
    public void connect()
    {
        try
        {            
        	ftp.getAdvancedSettings().setControlEncoding("UTF-8");
            ftp.setRemoteHost(Config.getFtpServerInfo(m_curTaskProject.getServer()).serverPath);
            ftp.setUserName(m_user);
            ftp.setPassword(m_pass);
            
            // An empty proxy host means a direct connection, but proxy settings made by an earlier
            // call are not cleared here.
            if (Main.rebusManager.getProxyHost().length()>0)
            {
            	ftp.getProxySettings().setProxyAddress(Main.rebusManager.getProxyHost());
            	ftp.getProxySettings().setProxyPort(Main.rebusManager.getProxyPort());
            	
            	// The type comparison ignores case, and any value other than socks4 or socks5
            	// selects an HTTP proxy.
            	if (Main.rebusManager.getProxyType().toLowerCase().compareTo("socks4")==0)
            		ftp.getProxySettings().setProxyType(ProxyType.SOCKS4);
            	else if (Main.rebusManager.getProxyType().toLowerCase().compareTo("socks5")==0)
            		ftp.getProxySettings().setProxyType(ProxyType.SOCKS5);
            	else
            		ftp.getProxySettings().setProxyType(ProxyType.HTTP);
            	
            	// Proxy credentials are set only when a proxy user is given.
            	if (Main.rebusManager.getProxyUser().length()>0)
            	{
            		ftp.getProxySettings().setProxyUserName(Main.rebusManager.getProxyUser());
            		ftp.getProxySettings().setProxyPassword(Main.rebusManager.getProxyPass());
            	}
            }
            
            ftp.connect();
        }
        catch (Exception e)
        {
            e.printStackTrace();  
            Main.rebusManager.addLog("Could not connect!", RebusManager.LogState.ERROR);            
        }
    }    
    
    /**
     * Errors are logged and not rethrown, so the job loop always reaches its end normally.
     */
    public void disconnect()
    {
        try
        {
            ftp.disconnect();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Main.rebusManager.addLog("Could not disconnect!", RebusManager.LogState.ERROR);         
        }
    }    
    
    /**
     * The listener is installed before connect, so every transfer on this client reports its
     * progress. An exception that escapes the loop skips disconnect, but m_curTaskProject is
     * cleared in every case.
     */
    private void startDownloadThread()
    {
        try
        {    
        	ftp.setEventListener(new EventListener() {
        			// The library reports a running total per connection, not a per-call amount.
        			// This map keeps the last total per remote file so that only the increase is
        			// forwarded. For example, totals of 4000 and then 10000 forward 4000 and then
        			// 6000.
        			HashMap<String,Long> filesizes = new HashMap<String,Long>();
			        public void bytesTransferred(String connId, String remoteFilename, long count)
			        {
			        	Long previous = filesizes.get(remoteFilename);
			        	// The first report for a file has a previous total of zero, so its whole
			        	// count is forwarded.
			        	if (previous == null) {previous = new Long(0); filesizes.put(remoteFilename, count);}
			        	else 
			        	{
			        		filesizes.remove(remoteFilename);
			        		filesizes.put(remoteFilename, count);
			        	}

			        	int delta = (int)(count - previous);
			        	// A fall in the total means a new transfer restarted the count for that
			        	// file. Nothing is forwarded then, and the stored total is reset to
			        	// the new value.
			        	if (delta > 0)
			        		if (m_ftpWorker!= null)
			        			m_ftpWorker.byteWrite(delta);
				    }
			        // The other callbacks do nothing; progress comes only from bytesTransferred.
			        public void commandSent(String connId, String cmd) {}
			        public void downloadCompleted(String connId, String remoteFilename) {}
			        public void downloadStarted(String connId, String remoteFilename){}
			        public void replyReceived(String connId, String reply){}
			        public void uploadCompleted(String connId, String remoteFilename){}
			        public void uploadStarted(String connId, String remoteFilename){}
			});	        
        	
            connect();
            String[] s = null;
            // getNextDownloadJob is synchronized, so the sub-workers split the list and each pair
            // is handed out once. m_stop is checked only after a pair is taken, so a stop drops
            // that one job from the queue.
            while ((s = m_ftpWorker.getNextDownloadJob()) != null)
            {
            	if (m_stop == true)
            		break;
            	
                downloadFile(s[0], s[1], m_curTaskProject);
            }
            disconnect();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Main.rebusManager.addLog("Could not download file!", RebusManager.LogState.ERROR);
        }
        
        m_curTaskProject = null;
    }    
    
    /**
     * With minSize 0, a missing remote file (online size -1) falls below the range and is logged
     * as skipped.
     */
    public void downloadFile(String localFile, String remoteFile, Project pr)
    {
        downloadFile(localFile, remoteFile, 0, Long.MAX_VALUE, pr);
    }
    
    /**
     * Results are reported only through logs, byteWrite and setError, never by return value. Every
     * remote path is prefixed with the server's ftpSubPath.
     */
    public void downloadFile(String localFile, String remoteFile, long minSize, long maxSize, Project pr)
    {
        long curTaskSize = 0;
        String curFile = "";
        try
        {
            // The match ignores case and needs a path longer than five characters. A match returns
            // before any network call and reports no bytes.
            for(String ext : Config.dontDownloadFile)
            {
                if (remoteFile.length()>5 && remoteFile.toLowerCase().endsWith("." + ext))
                {
                    Main.rebusManager.addLog("Skipping: " + localFile);
                    return;
                }
            }
            
            boolean bRemoteFileHasToBeDeleted = false;
            try
            {
                // Until the manager reports a first payment, the server provider may render an
                // overlaid copy. When it does, that copy is fetched and later deleted. For
                // example, renders/f001.png becomes renders/f001_overlaid.png, while a name with
                // no dot after its last slash gets overlaid appended directly. A failure here is
                // printed, and the original file is used.
                if (!Main.rebusManager.getAlreadyPaidOnce())
                {
                    boolean b = Main.rebusManager.getServerProvider().generateOverlayForRenderedFrame(m_curTaskProject, remoteFile);
                    if (b)
                    {
                        bRemoteFileHasToBeDeleted = true;
                        int pos = remoteFile.lastIndexOf(".");
                        if (pos >= 0 && pos > remoteFile.lastIndexOf("/"))
                            remoteFile = remoteFile.substring(0,pos) + "_overlaid" + remoteFile.substring(pos);
                        else
                            remoteFile += "overlaid";
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            
            boolean bError = false;
            // Each pass ends with a break, or on an exception reconnects and tries again. bError
            // is set only when the final pass fails.
            for (int i = 0; i < Config.ftpMaxTries; i++) // Retry 2 times
            {
	            try
	            {
	            	// Checked at the start of every pass, so a stop ends the retries and leaves
	            	// bError false.
	            	if (Main.rebusManager.getServerProvider().hasToStop() == true || m_stop == true)
	            	{
	            		Main.rebusManager.addLog("Download cancelled", RebusManager.LogState.ERROR);
	            		break;
	            	}
	            	
		            // -1 marks a missing remote file. File.length gives 0 for a missing local
		            // file.
		            long onlinesize = -1;
		            if (ftp.exists(Config.getFtpServerInfo(m_curTaskProject.getServer()).ftpSubPath+remoteFile))
		                onlinesize = ftp.getSize(Config.getFtpServerInfo(m_curTaskProject.getServer()).ftpSubPath+remoteFile);
		            
		            long localsize = new File(localFile).length();

		            curFile = localFile;
		            // Equal sizes count as already complete. The size is still sent to byteWrite
		            // so that progress reaches the task total; for a missing remote file this
		            // sends -1.
		            if (onlinesize == localsize || onlinesize < minSize || onlinesize > maxSize)
		            {
		                // skipping file, already there, at good size                
		                Main.rebusManager.addLog("Skipping: " + localFile);
		                
		                if (m_ftpWorker != null)			
		                	m_ftpWorker.byteWrite((int)onlinesize);
		                
		                if (bRemoteFileHasToBeDeleted)
		                    ftp.deleteFile(Config.getFtpServerInfo(m_curTaskProject.getServer()).ftpSubPath+remoteFile);
		                break;
		            }
		            else if (m_bOverwrite == false && localsize != 0)
		            {
		                // File already existing, will not be overwritten
		                Main.rebusManager.addLog("File already existing, and will not be downloaded: " + localFile, RebusManager.LogState.ERROR);
		                
		                if (m_ftpWorker != null)			
		                	m_ftpWorker.byteWrite((int)onlinesize);
		                break;
		            }
		            else
		            {
		                String st = remoteFile;
		                // The zipped path needs server 0, a size of at least
		                // Config.minimalZipFileSize and approval from Utils.hasToZipFile. The
		                // provider packs remoteFile.zip on the server, and the saving is reported
		                // at once because the listener will count only the zip's bytes. For
		                // example, 10000 bytes packed to 3000 reports 7000 now and 3000 during the
		                // transfer. curTaskSize stays 0 here, so a failure on this path withdraws
		                // nothing.
		                if (onlinesize >= Config.minimalZipFileSize && Utils.hasToZipFile(st) == true && m_curTaskProject.getServer() == 0)
		                {
		                    // Zip file
		                    curTaskSize = 0;
		                    Main.rebusManager.getServerProvider().packOnlineFile(m_curTaskProject, remoteFile);
		                    
		                    if (m_ftpWorker != null)			
			                	m_ftpWorker.byteWrite((int)onlinesize - (int)ftp.getSize(Config.getFtpServerInfo(m_curTaskProject.getServer()).ftpSubPath+remoteFile+".zip"));
		                    
		                    WriteMode w = WriteMode.OVERWRITE;
		                    String stType = "";
		                    {
		                    	// Resume is considered only when a leftover local .zip of at least
		                    	// Config.resumeLimit bytes exists and its MD5 equals the
		                    	// provider's value, ignoring case. Its bytes are then counted up
		                    	// front.
		                    	long localZipSize = new File(localFile + ".zip").length();
		                    	
		                    	if (localZipSize>=Config.resumeLimit)
		                    	{
		                    		String md5local = Utils.getMd5FromFile(localFile + ".zip", Config.resumeLimit);
		                    		String md5remote = Main.rebusManager.getServerProvider().getMd5FilePart(remoteFile + ".zip", pr);
		                    		
		                    		if (md5local.compareToIgnoreCase(md5remote)==0)
		                    		{
		                    			w = WriteMode.RESUME;
		                    			stType = "(resume) ";
		                    			
		                    			if (m_ftpWorker != null)			
		    			                	m_ftpWorker.byteWrite((int)localZipSize);
		                    		}
		                    	}		                    	
		                    }
		                    
		                    Main.rebusManager.addLog("ZippedDownloading: " + stType + localFile);
		                    // The local zip must be complete before Utils.unPackFile runs. Only
		                    // after that is the local zip deleted; the remote zip is deleted right
		                    // after the transfer.
		                    ftp.downloadFile(localFile + ".zip", Config.getFtpServerInfo(m_curTaskProject.getServer()).ftpSubPath+remoteFile+".zip", w);
		                    ftp.deleteFile(Config.getFtpServerInfo(m_curTaskProject.getServer()).ftpSubPath+remoteFile+".zip");
		                    Utils.unPackFile(localFile + ".zip");
		                    File f = new File(localFile + ".zip");
		                    f.delete();		                    
		                }
		                else
		                {		                	
		                	// This is the amount withdrawn through byteWrite if this pass fails.
		                	curTaskSize = onlinesize + localsize;
		                    
		                    WriteMode w = WriteMode.OVERWRITE;
		                    String stType = "";
		                    // Resume needs a local file of at least Config.resumeLimit bytes whose
		                    // MD5 matches the provider's, ignoring case. Otherwise the file is
		                    // rewritten from the start.
		                    if (localsize >= Config.resumeLimit)
		                    {
		                        String md5local = Utils.getMd5FromFile(localFile, Config.resumeLimit);
		                        String md5remote = Main.rebusManager.getServerProvider().getMd5FilePart(remoteFile, pr);
		                        
		                        if (md5local.compareToIgnoreCase(md5remote)==0)
		                        {
		                            w = WriteMode.RESUME;
		                            		
		                            if (m_ftpWorker != null)			
		    		                	m_ftpWorker.byteWrite((int)localsize);
		                            
		                            stType = "(resume) ";
		                        }
		                    }
		                    
		                    // Normal download
		                    Main.rebusManager.addLog("Downloading: " + stType + localFile);
		                    ftp.downloadFile(localFile, Config.getFtpServerInfo(m_curTaskProject.getServer()).ftpSubPath+remoteFile, w);
		                }
		                
		                // The overlaid copy is removed from the server once the transfer has
		                // finished.
		                if (bRemoteFileHasToBeDeleted)
		                    ftp.deleteFile(Config.getFtpServerInfo(m_curTaskProject.getServer()).ftpSubPath+remoteFile);
		                break;
		            }
	            }
	            catch (Exception e)
		        {
	            	// Delete remote zip file if exists
	            	try { ftp.deleteFile(Config.getFtpServerInfo(m_curTaskProject.getServer()).ftpSubPath+remoteFile+".zip"); } catch (Exception e1) {}
	            	
		            // The remote zip was removed quietly above, because it may not exist. Reported
		            // bytes are then withdrawn and the connection reopened. If disconnect or
		            // connect throws here, the exception escapes the loop to the outer catch,
		            // which marks the owner with setError.
		            e.printStackTrace();
		            
		            if (m_ftpWorker != null)			
		            	m_ftpWorker.byteWrite((int)-curTaskSize);	
		            Main.rebusManager.addLog("Could not download file! (" + curFile + ")", RebusManager.LogState.ERROR);
		            
		            ftp.disconnect();
		            ftp.connect();
		            
		            // The overlaid copy is also deleted after each failed pass.
		            if (bRemoteFileHasToBeDeleted)
		                ftp.deleteFile(Config.getFtpServerInfo(m_curTaskProject.getServer()).ftpSubPath+remoteFile);
		            
		            if (i==Config.ftpMaxTries-1)
		            	bError = true;
		            else
		            	Main.rebusManager.addLog("Retrying! (" + curFile + ")");
		        }
	        }
            
            // Only a failure on the last pass marks the owner. Skipped and cancelled files do not.
            if (bError && m_ftpWorker != null)
            	m_ftpWorker.setError();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            
            if (m_ftpWorker != null)
            	m_ftpWorker.setError();
            Main.rebusManager.addLog("Could not download file! (" + curFile + ")", RebusManager.LogState.ERROR);
        }
    }    
    
    /**
     * Sets the flag, cancels transfers on this client and marks the owner as failed. If there is
     * no owner, the null call throws inside the try and is only printed.
     */
    public void stop()
    {
    	m_stop = true;
        try
        {
            ftp.cancelAllTransfers();
            m_ftpWorker.setError();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }    
    
    public boolean triedToStop()
    {
    	return m_stop;
    }
    
    private String m_user = "";
    private String m_pass = "";
    /**
     * Cleared when run finishes.
     */
    private Project m_curTaskProject = null;
    
    /**
     * Set by stop from another thread. Read by the job loop and by every retry pass.
     */
    private boolean m_stop = false;
    private boolean m_bOverwrite = false;
    
    /**
     * The job loop calls it without a null check, so run needs setInfos with a non-null owner.
     */
    private FTPDownloadWorker m_ftpWorker = null;
}
