/*
 * Runs one project download across Config.ftpConnectionsPerProject sub-workers that share one job
 * queue and report progress back here. setInfos comes first: it loads the queue and total size and
 * hands this object to every sub-worker. run starts one daemon thread per sub-worker, waits for
 * all of them, logs the outcome and sets the project to DOWNLOADED, or DOWNLOADABLE after any
 * error. byteWrite is called from every sub-worker thread; it turns byte counts into speed,
 * remaining time and percent, and passes stop requests on to all sub-workers.
 */
package Manager;

import java.util.Date;
import java.util.Vector;

import main.Config;
import main.Main;
import main.RebusManager;

import project.Project;

public class FTPDownloadWorker implements FTPRunnable, Runnable{
    FTPDownloadSubWorker[] ftpThreads;
    
    /**
     * Static, so only one instance at a time runs its batch; another run waits until the earlier
     * threads have joined.
     */
    static final Object lock = new Object();
    
    /**
     * The sub-workers are created once and reused for every task.
     */
    FTPDownloadWorker(String user, String pass)
    {        
    	ftpThreads = new FTPDownloadSubWorker[Config.ftpConnectionsPerProject];
    	
    	for (int i = 0; i < Config.ftpConnectionsPerProject; i++)
		    ftpThreads[i] = new FTPDownloadSubWorker(user, pass);   
    }        
    
    /**
     * Resets m_stop and m_error so the worker can be reused. The Vector itself becomes the queue
     * and is emptied as jobs are taken.
     */
    public void setInfos(Vector<String[]> curTaskFiles, Project curTaskProject, long size, boolean bOverwrite)
    {
        m_curTaskFiles = curTaskFiles;
        m_curTaskProject = curTaskProject;
        m_curTaskSize = size;
        m_error = false;
        m_stop = false;
        m_curTaskPrevProgress = 0;
        m_curTaskProject.setCurrentFtpSpeed(0);
        m_curTaskProject.setEstimatedTimeRemaining(0);
        
        for(FTPDownloadSubWorker f: ftpThreads)
        {
        	f.setInfos(curTaskProject, bOverwrite, this);
        }
    }    
    
    public void run()
    {
        startDownloadThread();
    }
    
    private void startDownloadThread()
    {
        try
        {
        	synchronized(lock)
        	{
        		Vector<Thread> threads = new Vector<Thread>();
        		for(FTPDownloadSubWorker f: ftpThreads)
        		{
        			Thread th = new Thread(f);
        			th.setDaemon(true);    
	        		th.start();
	        		threads.add(th);
        		}
        		
        		for (Thread th: threads)
        			th.join();
        	}

        	if (m_error)
        		Main.rebusManager.addLog("Some files could not be downloaded", RebusManager.LogState.ERROR);
        	else
        		Main.rebusManager.addLog("Downloading done", RebusManager.LogState.SUCCESS);

        	// Receives true when an error occurred.
        	m_curTaskProject.setDownloadFinished(m_error);

        }
        catch (Exception e)
        {
            e.printStackTrace();
            Main.rebusManager.addLog("Could not download file!", RebusManager.LogState.ERROR);
        }        
        
        // A sub-worker's stop also calls setError, so a stopped task stays DOWNLOADABLE.
        Project.State state = Project.State.DOWNLOADABLE;
        if (!m_error)
        	state = Project.State.DOWNLOADED;
        m_curTaskProject.stopDownloadMessage(state);
        
        m_curTaskSize = 0;
        m_curTaskProgress = 0;
        m_curTaskProject.setCurrentFtpSpeed(0);
        m_curTaskProject.setEstimatedTimeRemaining(0);
        m_curTaskFiles = null;
        m_curTaskProject = null;
    }    
    
    /**
     * Synchronized because every sub-worker thread pulls from here. null means the queue is empty.
     */
    synchronized public String[] getNextDownloadJob() {
        if (m_curTaskFiles.size() > 0) {
            return m_curTaskFiles.remove(0);
        }
        return null;
    }    

    public void setError()
    {
    	m_error = true;
    }
    
    private long m_curTaskPrevProgress = 0;
    private Date m_prevTime = new Date();
    /**
     * Positive amounts are received bytes; negative amounts withdraw a failed pass. While a stop
     * is pending, each call empties the queue and stops every sub-worker.
     */
    synchronized public void byteWrite(int bytes)
    {            	
    	try
		{
	        if (Main.rebusManager.getServerProvider().hasToStop() == true || m_stop == true)
	        {
	        	m_curTaskFiles.clear();
	        	
	        	for(FTPDownloadSubWorker f: ftpThreads)
	        	{
	        		f.stop();
	        	}
	        }
		}
	    catch (Exception e)
	    {
	        e.printStackTrace();
	    }
    	
        m_curTaskProgress += bytes;
        
        // Bytes since the last sample are divided by 5, even if more than 5000 ms passed. For
        // example, 2,500,000 bytes gives 500000 per second, and 10,000,000 bytes left gives an
        // estimate of 20 seconds. A rate of 0 becomes 1 so the estimate never divides by zero.
        if (new Date().getTime() - m_prevTime.getTime() > 5000)
        {
        	long bps = (m_curTaskProgress - m_curTaskPrevProgress)/5;
        	if (bps == 0) bps = 1;
        		m_curTaskProject.setCurrentFtpSpeed(bps); // Is computed only every 5 secs spaces
    		m_curTaskProject.setEstimatedTimeRemaining( ((m_curTaskSize - m_curTaskProgress))/(bps) );
    		
        	m_prevTime = new Date();
        	m_curTaskPrevProgress = m_curTaskProgress;
        }
        
        // Clamped to the range 0 to m_curTaskSize after the speed sample, so the percent stays
        // within 0 to 100. A total of 0 gives NaN, which the int cast turns into 0.
        if (m_curTaskProgress < 0)
            m_curTaskProgress = 0;
        if (m_curTaskProgress > m_curTaskSize)
            m_curTaskProgress = m_curTaskSize;        
        
        double d = (double)m_curTaskProgress / (double)m_curTaskSize;
        d *= 100;
        m_curTaskProject.setProgress((int)d); // Progress handled over the class
    }    
    
    /**
     * Sets the flag that byteWrite checks and stops every sub-worker directly.
     */
    public void stop()
    {
    	m_stop = true;
        
    	for(FTPDownloadSubWorker f: ftpThreads)
    	{
    		f.stop();
    	}
    }    
    
    public boolean triedToStop()
    {
    	return m_stop;
    }    
    
    private long m_curTaskSize = 0;
    private long m_curTaskProgress = 0;
    private Vector<String[]> m_curTaskFiles = null;
    private Project m_curTaskProject = null;
    private boolean m_stop = false;
    private boolean m_error = false;
}
