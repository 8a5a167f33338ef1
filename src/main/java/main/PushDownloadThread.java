/*
 * Polls the project list on a background loop and pulls rendered output files from the server over
 * FTP into a local output folder. run first drains a queue of projects added through addToQueue.
 * It then starts downloadNewFiles for a project in auto mode only when the project's progress has
 * changed since the last poll and it is rendering, downloadable or downloaded. downloadNewFiles
 * lists the server's files and keeps those whose paths stay inside the local folder. It then
 * fetches the ones missing locally or with a different size, through one FTP worker shared by
 * every call. Other threads stop the loop with disable and can read transferInProgress while a
 * download runs.
 */
package main;

import Manager.FTPDownloadSubWorker;
import Manager.ProjectManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.eclipse.swt.widgets.Display;

import project.Project;

/**
 * Background thread that automatically downloads new renders.
 *
 */
public class PushDownloadThread extends Thread
{
	private Display m_display;
	private int m_interval; // polling interval in milliseconds
	/**
	 * Volatile so a disable call from another thread is seen by the loop test in run.
	 */
	private volatile boolean m_disable = false;
	private boolean m_currentlyDownloading = false;
	/**
	 * Built when the thread object is created, so Main.rebusManager must already exist then; every
	 * download reuses this one worker and its ftp connection.
	 */
	private FTPDownloadSubWorker m_downloader = new FTPDownloadSubWorker(Main.rebusManager.getUsername(), Main.rebusManager.getPassword());
	/**
	 * Projects to download regardless of progress; Vector's synchronized methods let addToQueue
	 * add while run removes from the front.
	 */
	private Vector<Project> m_forceQueue = new Vector<Project>();
	
	/**
	 * Last seen progress per project file name; an entry is dropped when the project leaves auto
	 * mode or the thread is disabled, so the next sighting only records progress again.
	 */
	Map<String, Integer> m_lastProgress = new HashMap<String, Integer>();
	
	/**
	 * Builds local and remote path pairs for every rendered file the server lists, then connects,
	 * downloads the new or changed ones and always disconnects at the end. Errors during the
	 * transfer phase are logged and do not propagate.
	 */
	public void downloadNewFiles(Project pr)
	{
		m_downloader.setInfos(pr, true, null);
		
		Vector<String[]> vecFiles = new Vector<String[]>();
		
		Vector<String> files = new Vector<String>();
		Long servercredits = Main.rebusManager.getServerProvider().getRenderedFiles(pr, files);
		
		/**
		 *  Check all files.
		 */
		
		File f = new File(pr.getFilepath());

		// The default target is an output folder beside the project file, e.g. /p/a.x with file
		// name a gives /p/output/a; an existing download path in the project info replaces it.
		String stLocalFolder = f.getParent()
				.concat(File.separator)
				.concat("output")
				.concat(File.separator)
				.concat(pr.getFilename());
		File folder = new File(stLocalFolder);
		
		if(new File(pr.getInfo().downloadPath).exists())
		{
			folder = new File(pr.getInfo().downloadPath);
			stLocalFolder = folder.getAbsolutePath();
		}
		else
		{
			folder.mkdirs();	
		}
		
		// Check all files that are going to be downloaded

		String stServerFolder = "/output/".concat(pr.getFilename()).concat("/");

		for(String file : files)
		{
			String[] folders = file.split("/");
			// Server names that resolve outside the local folder, such as ../x, are skipped so
			// nothing is written elsewhere.
			if(!isInsideFolder(stLocalFolder, stLocalFolder + File.separator + file.replace("/", File.separator)))
			{
				continue;
			}
			String stLocal = stLocalFolder;
			// Creates each parent folder in turn, which is why mkdir suffices, and leaves stLocal
			// at the full file path; for sub/img.png it creates stLocalFolder/sub and ends at
			// stLocalFolder/sub/img.png.
			for(int i = 0; i < folders.length; i++)
			{
				stLocal += File.separator + folders[i];
				if(i != folders.length - 1)
					new File(stLocal).mkdir();
			}
			
			String stServer = stServerFolder.concat(file);
			vecFiles.add(new String[]{stLocal, stServer});

		
		}
	
		m_downloader.connect();
		
		if(Main.rebusManager != null)
		{
			try
			{
				// check all files to download
				Vector<String[]> newFiles = new Vector<String[]>();
				for(String[] st : vecFiles)
				{
					String stLocal = st[0];
					String stRemote = st[1];
					
					File locFile = new File(stLocal);
					if(locFile.exists())
					{
						long localSize = locFile.length();
						// Stays -1 when the remote file is missing, which never equals a file
						// length, so such a file is still queued.
						long remoteSize = -1;
					
						if(m_downloader.ftp.exists(stRemote))
						{
							remoteSize = m_downloader.ftp.getSize(stRemote);
						}
						
						if(remoteSize != localSize)
						{
							newFiles.add(new String[]{stLocal, stRemote});
						}
					}
					else
					{
						newFiles.add(new String[]{stLocal, stRemote});
					}

				}
				

				if(newFiles.size()>0)
					Main.rebusManager.addLog("Downloading ".concat(Integer.toString(newFiles.size())).concat(" new files"));
				
				for(String[] file : newFiles)
				{
					if(!Main.rebusManager.getAlreadyPaidOnce())
					{
						Main.rebusManager.setAlreadyPaidOnce(Main.rebusManager.getServerProvider().hasAlreadyPaidOnce());
					}
					
					boolean bDoDownload = true;
					
					// A queued file is fetched when the project is in none of RENDERED,
					// DOWNLOADABLE or DOWNLOADED, or when the local file is absent; otherwise it
					// is skipped and logged.
					if((
							pr.getState() != Project.State.RENDERED && 
							pr.getState() != Project.State.DOWNLOADABLE &&
							pr.getState() != Project.State.DOWNLOADED) ||
							!new File(file[0]).exists())
						
					{
						
					}
					else
					{
						bDoDownload = false;
					}
					
					
					// Actually doing the download below.
					
					if(bDoDownload)
					{
						m_downloader.downloadFile(file[0],
								file[1], 2000, MAXDOWNLOADSIZE, pr);
					}
					else
					{
					Main.rebusManager.addLog("File aready existing, skip: " + file[0]);
					}
					
					
					// Checked after each file, so disabling, leaving auto mode or removing the
					// project stops the batch; the connection is still closed below.
					if(	m_disable || !pr.isAutoMode() ||
						!Main.rebusManager.getProjectManager().getAllProjects().contains(pr))
					{
						break;
					}
				}
				
				
				if(newFiles.size() > 0)
					Main.rebusManager.addLog("Finished downloading new files");

			} catch (Exception e) {
				Main.rebusManager.addLog("Error while downloading files", RebusManager.LogState.ERROR);
				e.printStackTrace();
			}
			

		}				
		
		m_downloader.disconnect();
	}
	
	private final long MAXDOWNLOADSIZE = 50000000;

	/**
	 * Compares canonical paths, adding a trailing separator to the base so /out/ab does not count
	 * as inside /out/a; a path that cannot be resolved gives false.
	 */
	private static boolean isInsideFolder(String base, String path)
	{
		try
		{
			String canonicalBase = new File(base).getCanonicalPath();
			String canonicalPath = new File(path).getCanonicalPath();
			return canonicalPath.startsWith(canonicalBase.endsWith(File.separator) ? canonicalBase : canonicalBase + File.separator);
		}
		catch(IOException e)
		{
			return false;
		}
	}

	public void run()
	{
		while(!m_disable)
		{
			try
			{
				// Forced projects come first and are handled whatever their auto mode; each is
				// downloaded only while the user has render points left.
				while(m_forceQueue.size() > 0)
				{
					Project p = m_forceQueue.remove(0);
					
					m_currentlyDownloading = true;

					if(Main.rebusManager.getCurrentRenderpoints() > 0)
					{
						downloadNewFiles(p);
					}
					
					m_currentlyDownloading = false;
					
				}
				

				
				ProjectManager projman = Main.rebusManager.getProjectManager();
				if(projman != null)
				{
					Vector<Project> prs = projman.getProjects();
					for(Project p : prs)
					{
						if(m_disable || !p.isAutoMode())
							m_lastProgress.remove(p.getFilename());
						else
						{
							// Only download when the project progress has changed
							Integer lastProgress = m_lastProgress.get(p.getFilename());
								
							// A project's first sighting only stores its progress, so no download
							// starts until that value changes.
							if(lastProgress == null)
							{
								m_lastProgress.put(p.getFilename(), p.getProgress());
							}
							else
							{
								// Example: stored 40, now 55 while rendering, stores 55 and
								// downloads; a later poll still at 55 does nothing. The new value
								// is stored even when no render points allow the download.
								if(lastProgress != p.getProgress() &&
										(
												p.getState() == Project.State.RENDERING ||
												p.getState() == Project.State.DOWNLOADABLE ||
												p.getState() == Project.State.DOWNLOADED

													)
												)
								{
									m_lastProgress.put(p.getFilename(), p.getProgress());
									
									m_currentlyDownloading = true;
									
									if(Main.rebusManager.getCurrentRenderpoints() > 0)
									{
										downloadNewFiles(p);
									}
									
									m_currentlyDownloading = false;

								}
							}
						}
					}
				}

				// m_interval is 0 until setInterval is called, and sleep(0) returns at once.
				Thread.sleep(m_interval);
			}
			catch(Exception e)
			{
				// Clears the busy flag a failed download left set; the outer loop then goes on
				// with its next pass.
				m_currentlyDownloading = false;
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Stops all file transfers
	 */
	public void cancelTransfers()
	{
		m_downloader.ftp.cancelAllTransfers();
	}
	
	/**
	 * @return true if a file download is currently in progress
	 */
	public boolean transferInProgress()
	{
		return m_currentlyDownloading;
	}
	
	public void disable()
	{
		// The loop ends after its current pass, and a running batch in downloadNewFiles stops
		// after its current file.
		m_disable = true;
	}
	
	public void setDisplay(Display display)
	{
		m_display = display;
	}
	
	public void setInterval(int autoTimerInterval)
	{
		m_interval = autoTimerInterval;
	}
	
	
	public void addToQueue(Project proj)
	{
		m_forceQueue.add(proj);
	}
}
