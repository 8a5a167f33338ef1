/*
 * Splits one project's upload across Config.ftpConnectionsPerProject sub-workers, each on its own
 * connection, sharing one job queue and one progress counter. setInfos must be called before run;
 * run sums the local file sizes, creates remote folders, starts a thread per sub-worker, waits for
 * all, then asks the server for the project's state and resets. Sub-workers take jobs through
 * getNextUploadJob and report bytes through byteWrite, both synchronized on this worker.
 */
package Manager;

import java.io.File;
import java.util.Date;
import java.util.Vector;

import main.Config;
import main.Main;
import main.RebusManager;

import project.Project;

import utils.Utils;

/**
 * Uploads files onto FTP.
 */
public class FTPUploadWorker implements FTPRunnable, Runnable {

	/**
	 * Static, so upload tasks of all FTPUploadWorker instances run one at a time.
	 */
	static final Object lock = new Object();
	FTPUploadSubWorker ftpThreads[];

	/**
	 * Each sub-worker gets the same account and keeps its own connection.
	 */
	FTPUploadWorker(String user, String pass) {
		final int NUM_THREADS = Config.ftpConnectionsPerProject;
		ftpThreads = new FTPUploadSubWorker[NUM_THREADS];
		for (int i = 0; i < NUM_THREADS; i++) {
			ftpThreads[i] = new FTPUploadSubWorker(user, pass);
		}
	}

	/**
	 * Must be called before run. The files vector is consumed by getNextUploadJob, so it is empty
	 * once the task ends.
	 */
	public void setInfos(Vector<String[]> curTaskFiles, Project curTaskProject) {

		m_curTaskFiles = curTaskFiles;
		m_curTaskProject = curTaskProject;

		m_curTaskProject.setCurrentFtpSpeed(0);
		m_curTaskProject.setEstimatedTimeRemaining(0);

		for (FTPUploadSubWorker f : ftpThreads)
			f.setInfos(curTaskProject, this);
	}

	@Override
	public void run() {
		startUploadThread();
	}

	private void startUploadThread() {
		Project.State result = Project.State.ERROR_UPL;

		try {
			synchronized (lock) {
				// Check upload size
				m_curTaskSize = 0;
				// Total bytes to send, the denominator for percentage and remaining time.
				for (String[] s : m_curTaskFiles) {
					File f = new File(s[0]);
					m_curTaskSize += f.length();
					Thread.sleep(0, 10);
				}

				// Create folders
				Vector<String> curTaskOnlineFiles = new Vector<String>();
				for (String[] s : m_curTaskFiles)
					curTaskOnlineFiles.add(s[1]);
				// Remote folders for all target paths are created before any worker uploads.
				Main.rebusManager.getServerProvider().createFolders(
						curTaskOnlineFiles.toArray(new String[0]));

				Vector<Thread> threads = new Vector<Thread>();
				for (FTPUploadSubWorker f : this.ftpThreads) {
					Thread th = new Thread(f);
					// join waits for every worker; the daemon flag only keeps them from holding
					// the JVM open.
					th.setDaemon(true);
					th.start();
					threads.add(th);
				}
				for (Thread th : threads) {
					th.join();
				}
			}
			Main.rebusManager.addLog(Utils.getRes("log_upload_done"),
					RebusManager.LogState.SUCCESS);
			// The final state comes from the server's check, not from per-file outcomes; ERROR_UPL
			// stays only when an exception escapes.
			result = Main.rebusManager.getServerProvider()
					.checkProjectStatus(m_curTaskProject);
		} catch (Exception e) {
			e.printStackTrace();
			Main.rebusManager
					.addLog(Utils.getRes("log_not_uploaded"), RebusManager.LogState.ERROR);
		}

		// Reset so progress and speed show zero after the task, and the next task needs a new
		// setInfos.
		m_curTaskProject.stopUploadMessage(result);
		m_curTaskSize = 0;
		m_curTaskProgress = 0;
		m_curTaskProject.setCurrentFtpSpeed(0);
		m_curTaskProject.setEstimatedTimeRemaining(0);
		m_curTaskFiles = null;
		m_curTaskProject = null;
	}

	/**
	 * Synchronized so each [local, remote] pair goes to exactly one sub-worker; removing from the
	 * front sends files in list order.
	 */
	public synchronized String[] getNextUploadJob() {
		if (m_curTaskFiles.size() > 0)
			return m_curTaskFiles.remove(0);
		return null;
	}

	private long m_curTaskPrevProgress = 0;
	private Date m_prevTime = new Date();

	/**
	 * Receives byte deltas from sub-workers, negative to undo a failed attempt. Each call first
	 * checks for a stop request, and then empties the queue and stops every sub-worker.
	 */
	public synchronized void byteWrite(int bytes) {

		try {
			if (Main.rebusManager.getServerProvider().hasToStop() || m_stop) {
				m_curTaskFiles.clear();
				for (FTPUploadSubWorker f : ftpThreads)
					f.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		m_curTaskProgress += bytes;
		// Speed is sampled after more than 5000 ms, dividing the growth by 5: 10,000,000 bytes
		// since the last sample gives 2,000,000 bytes per second, and remaining time is the unsent
		// bytes divided by that. bps is at least 1 so the division never hits zero.
		if ((new Date()).getTime() - m_prevTime.getTime() > 5000) {
			long bps = (m_curTaskProgress - m_curTaskPrevProgress) / 5;
			if (bps == 0)
				bps = 1;

			m_curTaskProject.setCurrentFtpSpeed(bps);
			m_curTaskProject
					.setEstimatedTimeRemaining((m_curTaskSize - m_curTaskProgress)
							/ bps);

			m_prevTime = new Date();
			m_curTaskPrevProgress = m_curTaskProgress;
		}

		// Clamped to 0..m_curTaskSize so undone or over-counted bytes keep the percentage within
		// 0..100.
		if (m_curTaskProgress < 0)
			m_curTaskProgress = 0;
		if (m_curTaskProgress > m_curTaskSize)
			m_curTaskProgress = m_curTaskSize;

		// With an empty task both values are 0, the division gives NaN and the int cast yields 0
		// percent.
		double d = (double) m_curTaskProgress / (double) m_curTaskSize;
		d *= 100;

		m_curTaskProject.setProgress((int) d);
	}

	public void stop() {
		// Only sets the flag; the sub-workers are stopped on the next byteWrite call.
		m_stop = true;
	}

	public boolean triedToStop() {
		return m_stop;
	}

	private long m_curTaskSize = 0;
	private long m_curTaskProgress = 0;
	private Vector<String[]> m_curTaskFiles = null;
	private Project m_curTaskProject = null;
	private boolean m_stop = false;
}
