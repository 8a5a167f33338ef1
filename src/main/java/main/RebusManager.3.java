package main;

import Manager.IMManager;
import Manager.PrioManager;
import Manager.ProjectManager;
import Manager.ServerProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.ini4j.Ini;
import org.ini4j.Profile;

import project.Project;
import project.SubProject;

import utils.UnicodeReader;
import utils.Utils;

public class RebusManager {

	private int renderPointsTimer = 0;
	private int projectProgressTimer = 0;
	private int checkHasToRefreshTimer = 0;
	private int checkHasToRefreshFtpContent = 0;
	
	private Shell m_parent;
	
	private PrioManager m_prioMan;
	private ProjectManager m_projMan;
	private ServerProvider m_servPro;
	private IMManager m_imManager;

	private Thread m_UpdateProgressThread = null;

	private Table m_tblMain;
	private Table m_tblLog;
	private Image m_imgNoPreview;
	private Label m_lblRp;

	private boolean m_runTimer = false;
	private boolean m_runLogTimer = false;
	private boolean m_runAutoModeTimer = false;
	private boolean m_isFtpTransfer = false;
	private String m_user = "";
	private String m_pass = "";

	private String m_proxyHost = "";
	private int m_proxyPort = 0;
	private String m_proxyUser = "";
	private String m_proxyPass = "";
	private boolean m_proxySocksEnabled = false;
	private String m_proxyType = "HTTP";

	private String m_CpuData = "";
	
	private float m_currentRenderPoints = 0;

	private Vector<LogMessage> m_logBuffer = new Vector<LogMessage>();

	private SettingsData m_settings;

	private PushDownloadThread m_pushDownloadThread;
	private BusyDialog m_busyDialog = null;
	private Thread m_mainThread = null;

	/**
	 * state of a log message
	 */
	public enum LogState {
		NORMAL,
		SUCCESS,
		WARNING,
		ERROR
	}

	/**
	 * reads file for proxy settings (if it exists...)
	 */
	public void initProxyServer() {
		try {
			File fSettings = new File(getIniFilename());
			if (fSettings != null && fSettings.exists() && fSettings.isFile()) {
				Ini ini = new Ini(new BufferedReader(new UnicodeReader(new FileInputStream(getIniFilename()), "UTF-8")));
				Profile.Section secFirst = ini.get("proxy");
				if (secFirst != null && secFirst.containsKey("host")) {
					String port = secFirst.get("port");
					String host = secFirst.get("host");
					// A missing or non-numeric port throws here, before the host is assigned. The
					// outer catch then leaves the proxy host empty and the defaults in place.
					m_proxyPort = Integer.parseInt(port);
					m_proxyHost = host;
					addLog("Proxy set: " + host + ":" + port);
					if (secFirst.containsKey("id")) {
						String id = secFirst.get("id");
						String pass = secFirst.get("pass");
						m_proxyUser = id;
						m_proxyPass = pass;
						addLog("Proxy user set: " + id);
					}
					if (secFirst.containsKey("type")) {
						String type = secFirst.get("type");
						m_proxyType = type;
						// Any type containing "socks", in any letter case, enables SOCKS. Only
						// exact "socks4" and "socks5" get their own log line.
						if (m_proxyType.toLowerCase().indexOf("socks") >= 0) m_proxySocksEnabled = true;
						if (m_proxyType.toLowerCase().compareTo("socks4")==0) {
							addLog("Proxy type: SOCKS4");
						} else if (m_proxyType.toLowerCase().compareTo("socks5")==0) {
							addLog("Proxy type: SOCKS5");
						} else {
							addLog("Proxy type: HTTP1.1");
						}
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * start the rebus plugin
	 */
	public void startUp() {
		m_CpuData = Utils.getCpuData();

		if (autoLogin(false) == true) {
			registerInstallPath();

			UpdateManager updateManager = new UpdateManager(m_parent);
			// When an update is found the shell is closed and nothing else is initialised.
			if (updateManager.checkForUpdate()) {
				m_parent.close();
				return;
			}

			// m_settings is only set here, after login and the update check. getLocalDir and the
			// path getters dereference it, so they require startUp to have reached this point.
			m_settings = readSettingsInfo();
			// remove refresh file
			try {
				// A leftover refresh file would make the timer restart everything right after
				// actionStart.
				File f = new File(m_settings.localDir + File.separator + "at2_reb_refresh.txt");
				if (f.exists()) f.delete();
			} catch(Exception e) {}
			
			// check settings ... for a valid maya.bat path
			if (Utils.hasInvalidMayaPath(m_settings)) {
				MessageBox msgbox = new MessageBox(m_parent, SWT.ICON_WARNING);
				msgbox.setText(Utils.getRes("msgbox_invalid_maya_path_title"));
				msgbox.setMessage(Utils.getRes("msgbox_invalid_maya_path"));
				msgbox.open();
			}

			m_UpdateProgressThread = createUpdateProgressThread();
			m_UpdateProgressThread.start();
			
			// autodownload of new plugs configs
			downloadNewSupportedPlugsCfgs(m_settings);
			copySupportedPlugsCfgToPlugins(m_settings);
			
			actionStart();
			showStartupMessage();
		} else {
			m_parent.close();
		}
	}

	/**
	 * get the user specific local dir including username
	 * @return local path 
	 */
	public String getLocalDir() {
		return m_settings.localDir + File.separator + getUsername();
	}

	/**
	 * return path of mxcl2 executable
	 * @return path of mxcl2
	 */
	public String getMxclPath() {
		return m_settings.mxclPath;
	}

	/**
	 * set path of mxcl2
	 * @param st path of mxcl2 executable
	 */
	public void setMxclPath(String st) {
		m_settings.mxclPath = st;
	}

	/**
	 * get path of indigo renderer
	 * @return path of indigo renderer
	 */
	public String getIndigoPath() {
		return m_settings.indigoPath;
	}

	/**
	 * set path of indigo renderer
	 * @param st path of indigo renderer
	 */
	public void setIndigoPath(String st) {
		m_settings.indigoPath = st;
	}

	/**
	 * get the server provider used to communicate with the rr server
	 * @return server provider instance
	 */
	public ServerProvider getServerProvider() {
		return m_servPro;
	}

	/**
	 * get project manager instance used to maintain all projects
	 * @return manager
	 */
	public ProjectManager getProjectManager() {
		return m_projMan;
	}

	/**
	 * get priority manager instance used to maintain all priority packages
	 * @return manager
	 */
	public PrioManager getPrioManager() {
		return m_prioMan;
	}

	/**
	 * get display
	 * @return the shell's display
	 */
	public Display getDisplay() { 
		return m_parent.getDisplay();
	}

	/**
	 * get the image used as preview ... for unused previews
	 * @return image instance
	 */
	public Image getNoPreviewImage() {
		return m_imgNoPreview;
	}

	/**
	 * add a log message
	 * @param message the message
	 */
	public void addLog(String message) {
		synchronized (this) {
			// The nested synchronized block is reentrant on the same monitor.
			addLog(message, LogState.NORMAL);
		}
	}

	/**
	 * add a log message
	 * @param message the message
	 * @param state warn/error etc state of message
	 */
	public void addLog(String message, LogState state) {
		// show log message in busy dialog also
		if (m_busyDialog != null && Thread.currentThread().equals(m_mainThread)) {
			m_busyDialog.setText(message);
		}
		// synchronized access to the log buffer
		synchronized (this) {
			LogMessage log = new LogMessage();
			log.text = Utils.getTimeString().concat(" - ").concat(Utils.clearFilename(message)); //$NON-NLS-1$
			log.state = state;
			System.err.println(log.text);
			if (m_logBuffer != null) m_logBuffer.add(log);
			try {
				// only dispatch events from the main thread
				if (Thread.currentThread().equals(m_mainThread)) {
					m_parent.getDisplay().readAndDispatch();
				}
			} catch(Exception e) {}
		}
	}

	/**
	 * write the log to the GUI
	 * called by a timer ... from within the main-thread
	 */
	public void writeLog() {
		synchronized (this) {
			if (m_tblLog != null && m_logBuffer != null) {
				for (int i=0; i<m_logBuffer.size(); i++) {
					LogMessage log = m_logBuffer.get(i);
					if (log != null) {
						// If the table is disposed mid-loop, the remaining messages are still
						// cleared below and never shown.
						if (m_tblLog == null || m_tblLog.isDisposed()) break;
						TableItem itm = new TableItem(m_tblLog, SWT.NONE);
						itm.setText(log.text);
						// NORMAL messages keep the table's default color.
						switch(log.state) {
						case SUCCESS:
							itm.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN));
							break;
						case WARNING:
							itm.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_YELLOW));
							break;
						case ERROR:
							itm.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
							break;
						default:
							break;
						}
					}
					m_tblLog.setTopIndex(m_tblLog.getItemCount()-1);
				}
				m_logBuffer.clear();
			}
		}
	}

	/**
	 * show the merge dialog
	 * @param projName the project name to be merged
	 * @return the result of the dialog, 0 if none
	 */
	public int displayMergeDialog(String projName) {
		int result = 0;
		MergeDialog dlgMerge = new MergeDialog(m_parent, projName);
		if (dlgMerge != null) {
			result = dlgMerge.getData();
		}
		return result;
	}

	/**
	 * get the account username
	 * @return the username
	 */
	public String getUsername() {
		return m_user;
	}

	/**
	 * get the accout password
	 * @return the password
	 */
	public String getPassword() {
		return m_pass;
	}

	/**
	 * get current render points for the account
	 * @return the renderpoints
	 */
	public float getCurrentRenderpoints() {
		return m_currentRenderPoints;
	}
	
	/**
	 * get the proxy username (if any)
	 * @return the username
	 */
	public String getProxyUser() {
		return m_proxyUser;
	}
	
	/**
	 * get the proxy password (if any)
	 * @return the password
	 */
	public String getProxyPass() {
		return m_proxyPass;
	}
	
	/**
	 * get the proxy host server
	 * @return url or ip of host
	 */
	public String getProxyHost() {
		return m_proxyHost;
	}
	
	/**
	 * get the proxy port
	 * @return the port
	 */
	public int getProxyPort() {
		return m_proxyPort;
	}
	
	/**
	 * get state if using a socks proxy
	 * @return state
	 */
	public boolean getProxySocksEnabled() {
		return m_proxySocksEnabled;
	}

	/**
	 * get type of proxy
	 * @return type as read from the settings, "HTTP" by default
	 */
	public String getProxyType() {
		return m_proxyType;
	}

	
	/**
	 * get a localized string for a project state
	 * @param state the state of a project
	 * @param proj the project
	 * @return the representative string
	 */
	public String getStateText(Project.State state, Project proj) {
		String txt = "";
		switch(state) {
		case NONE:txt = Utils.getRes("state_error_none");break;
		case LOCAL_ONLY:txt = Utils.getRes("state_local");break;
		case UPLOADING:txt = Utils.getRes("state_uploading");break;
		case REMOTE:txt = Utils.getRes("state_remote");break;
		case RENDERABLE:txt = Utils.getRes("state_renderable");break;
		case QUEUED_MANUAL:txt = Utils.getRes("state_queued_manual");break;
		case RENDERING:
			// A rendering project is shown as queued while it has 0 progress and has not started,
			// or while no engines are running on it.
			if (proj != null && 
					((proj.getProgress()==0 && 
					proj.hasRenderStarted() == false) ||
					proj.getProgressInfos().runningEngines==0)) {
				// its not really queued but a subproject with a
				// previous not rendered subproject
				if (proj.getType() == Project.ProjectType.SUBPROJECT) {
					SubProject s = (SubProject) proj;
					Project parent = s.getParent();
					Project prevProj = null;
					Project sub;
					// Finds the sibling listed directly before this subproject. For the first
					// subproject prevProj stays null.
					for(Project p : parent.getSubProjects()) {
						sub = p;
						if (sub == proj) break;
						prevProj = sub;
					}
					if (prevProj != null) {
						String parentName = parent.getFilename();
						String projName = prevProj.getName();
						// Strips the parent filename plus one separator character from the
						// sibling's name. For example, parent "scene" and sibling "scene_02" give
						// "02". Names no longer than that prefix are shown in full.
						if (projName.length()>parentName.length()+1) {
							projName = projName.substring(parentName.length()+1);
						}
						// A previous sibling that is already rendered leaves txt empty, so the
						// queue position text is used instead.
						if (prevProj.getState() != Project.State.RENDERED) {
							txt = Utils.getRes("state_queued")+" "+projName;
						}
					}
				}
				// if we didnt find a matching sub project
				if (txt.length()==0) {	
					txt = Utils.getRes("state_queued")+": "+Integer.toString(proj.getQueuePos())+" "+Utils.getRes("state_queued_post"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			} else {
				txt = Utils.getRes("state_rendering"); //$NON-NLS-1$
			}
			break;
		case RENDERED:txt = Utils.getRes("state_rendered");break;
		case PAUSED:txt = Utils.getRes("state_paused");break;
		case DOWNLOADABLE:txt = Utils.getRes("state_downloadable");break;
		case DOWNLOADING:txt = Utils.getRes("state_downloading");break;
		case ERROR_GEN:txt = Utils.getRes("state_error_gen");break;
		case ERROR_UPL:txt = Utils.getRes("state_error_upl");break;
		case ERROR_REND:txt = Utils.getRes("state_error_rend");break;
		case DOWNLOADED:txt = Utils.getRes("state_downloaded");break;
		default: txt = state.toString();break;
		}
		return txt;
	}

	/**
	 * get the renderpoints text shown in the renderpoints label
	 * @return the text
	 */
	public String getRenderpointsText() {
		// A disposed label yields an empty string instead of throwing.
		if (m_lblRp.isDisposed()) return "";
		return m_lblRp.getText();
	}

	/**
	 * get the localized text representing the number of frames of a project
	 * @param proj the project
	 * @return text containing number of rendered frames and total count
	 */
	public String getFrameText(Project proj) {
		String txt = "";
		if (proj != null && 
				m_servPro != null &&
				!proj.hasSubProjects()) {
			// Frame range is inclusive: rangeFrom 1 and rangeTo 100 give 100 frames.
			String frameCount = Integer.toString(proj.getInfo().rangeTo-proj.getInfo().rangeFrom+1);
			if (frameCount.compareTo("1")==0) {
				txt = Utils.getRes("frame_single");
			} else {
				String frameRend = "0";
				Project.State st = proj.getState();
				// Rendered frames are read only once the project has reached the server.
				// Local-only, unset and generation or upload error states show 0.
				if (st != Project.State.LOCAL_ONLY &&
						st != Project.State.NONE &&
						st != Project.State.ERROR_GEN &&
						st != Project.State.ERROR_UPL) {
					frameRend = Integer.toString(proj.getProgressInfos().renderedFrames);
				}
				txt = frameRend + " / " + frameCount; //$NON-NLS-1$
			}
		}
		return txt;
	}

	/**
	 * get the the render costs for a project in cents 
	 * @param proj the project
	 * @param pr the current priority of the project
	 * @return the render costs, localized
	 */
	public String getPrioText(Project proj, PrioManager.Priority pr) {
		// Single-frame projects of ordinary types are always priced in cents, whatever the package
		// type.
		if (proj != null && 
				proj.getInfo().rangeFrom == proj.getInfo().rangeTo &&
				proj.getType() != Project.ProjectType.MXW &&
				proj.getType() != Project.ProjectType.INDIGO &&
				!proj.hasSubProjects() &&
				proj.getType() != Project.ProjectType.SUBPROJECT) {
			return pr.costs+" cent"; //$NON-NLS-1$
		} 
		if (pr.packetType.compareTo("metered") != 0) { //$NON-NLS-1$
			// Non-metered packages show the package name instead of a price.
			return pr.name;
		}else{
			if (proj != null && 
					proj.getType()==Project.ProjectType.SUBPROJECT) {
				if (((SubProject)proj).getParent() != null) {
					// On metered packages a subproject is priced with its parent's project and
					// priority, by a recursive call.
					return getPrioText(((SubProject)proj).getParent(), ((SubProject)proj).getParent().getPriority());
				} else {
					return "--";
				}
			} else {
				if (pr != null) {
					return pr.costs+" cent"; //$NON-NLS-1$
				} else {
					return "(none)";
				}
			}
		}
	}

	/**
	 * check if rebus can be closed ... or if not allowed to transfer file(s)
	 * @return close not allowed when currently transferring (and with user confirm)
	 */
	public boolean isCloseAllowed() {
		// A confirmation is asked only while a transfer is running. Closing is allowed only when
		// the user answers yes.
		if (m_isFtpTransfer==false) {
			return true;
		} else {
			MessageBox msgBox = new MessageBox(m_parent, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
			msgBox.setText(Utils.getRes("msgbox_closewhiletransfer_title")); //$NON-NLS-1$
			msgBox.setMessage(Utils.getRes("msgbox_closewhiletransfer")); //$NON-NLS-1$
			addLog(Utils.getRes("msgbox_closewhiletransfer")); //$NON-NLS-1$
			if (msgBox.open() == SWT.YES) {
				return true;
			}
		}
		return false;
	}

	/**
	 * check if a project is allowed to be deleted ... local and remote
	 * @param proj the project
	 * @return true if local OR local and remote are deletable
	 */
	private boolean isDeleteEnabled(Project proj) {
		if (m_projMan==null) return false;
		if (proj != null) {
			boolean onlyLoc = proj.getState()==Project.State.LOCAL_ONLY;
			boolean existsLoc = proj.existsLocal();
			boolean bLoc = m_projMan.isActionAllowed(proj, Project.Action.DELETE_LOCAL);
			boolean bRem = m_projMan.isActionAllowed(proj, Project.Action.DELETE_REMOTE);
			// if local only--> delete allowed
			if (onlyLoc && existsLoc && bLoc) return true;
			// if no local ... remote must be allowed
			if (!onlyLoc && !existsLoc && bRem) return true;
			// if local AND remote allowed ... both must be allowed
			if (!onlyLoc && existsLoc && bLoc && bRem) return true;
		}
		return false;
	}

	/**
	 * thread for updating all project's progress info
	 * ... every 10 seconds (10000ms)
	 * @return thread instance ... not yet started
	 */
	private Thread createUpdateProgressThread() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// An interrupt ends the loop. Any other exception is printed and the loop keeps
				// polling.
				while(!Thread.interrupted()) {
					try {
						if (m_projMan != null) {
							m_projMan.updateAllProgressInfos();
							m_projMan.updateAllPriorityInfos();
						}
						Thread.sleep(10000);
					} catch (InterruptedException ie) {
						break;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		Thread th = new Thread(r);
		return th;
	}

	/**
	 * timer for refreshing everything (called every 100 ms)
	 */
	private void startTimer() {
		m_runTimer = true;
		Runnable timer = new Runnable() {
			public void run() {
				if (m_parent != null && 
						m_parent.isDisposed()==false && 
						m_parent.getDisplay() != null &&
						m_parent.getDisplay().isDisposed()==false) {
					if (m_runTimer) {
						refreshToolbar();

						// refresh project progress bars
						projectProgressTimer++;
						// Fires on every 4th tick (counter reaching 4), so the progress bars
						// refresh about every 400 ms.
						if (projectProgressTimer > 3) {
							refreshProjectProgress(true);
							projectProgressTimer = 0;
						} else {
							renderPointsTimer++;
							// This counter only advances on ticks where the progress refresh did
							// not fire, which is 3 of every 4 ticks. It must pass 100, so 101
							// increments take about 135 ticks of 100 ms, roughly every 13.5
							// seconds.
							if (renderPointsTimer > 100) {
								refreshProjectProgress(false);
								// get current renderpoints from server
								if (m_lblRp != null && m_servPro != null) {
									boolean bVirtual = false;
									for (Project p : m_projMan.getProjects()) {
										// Virtual render points are requested when any project is
										// rendering, or is paused while engines are still running.
										if (p.getState()==Project.State.RENDERING ||
												(p.getState()==Project.State.PAUSED && p.getProgressInfos().runningEngines>0)) {
											bVirtual = true;
										}
									}
									m_currentRenderPoints = m_servPro.getRenderPoints(bVirtual);
									m_lblRp.setText(Utils.getRes("lbl_rp_pre") +" "+ Utils.formatFloat(m_currentRenderPoints)); //$NON-NLS-1$ //$NON-NLS-2$
									Project selProj = getSelectedProject();
									displayInfos(selProj);
								} else {
									addLog("Could not read renderpoints.", LogState.ERROR);
								}
								renderPointsTimer = 0;
								// check for test results
								try {
									File f = new File(m_settings.localDir + File.separator + "at2_reb_testresults.txt");
									if (f.exists()) {
										String stContent = Utils.getFileContents(m_settings.localDir + File.separator + "at2_reb_testresults.txt");
										getServerProvider().sendTestresults(stContent);
										// The file is deleted only after sending returns. If
										// sending throws, the file stays and is sent again on the
										// next render point cycle.
										f.delete();
									}
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
						}
						// refresh by external event
						checkHasToRefreshTimer++;
						// Runs every 21st tick, about every 2.1 seconds. An existing refresh file
						// causes a full restart of timers, push downloads and project import.
						if (checkHasToRefreshTimer > 20) {
							try {
								File f = new File(m_settings.localDir + File.separator + "at2_reb_refresh.txt");
								if (f.exists()) {
									stopTimer();
									stopPushDownloadThread();
									f.delete();
									// Deleting the trigger file before actionStart keeps the
									// restarted timer from firing again. The return skips the
									// reschedule below. actionStart has already started a new
									// timer chain and set m_runTimer back to true, so rescheduling
									// here would leave two chains running.
									actionStart();
									return;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							checkHasToRefreshTimer = 0;
						}

						// refresh FTP list (check if there is a "at2_reb_refresh_ftp.txt" file)
						checkHasToRefreshFtpContent++;
						// Runs every 11th tick, about every 1.1 seconds.
						if (checkHasToRefreshFtpContent > 10) {
							try {
								File f = new File(m_settings.localDir + File.separator + "at2_reb_refresh_ftp.txt");
								if (f.exists()) {
									actionRefreshFtpContent();
									f.delete();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// check for standalone import request
							try {
								File f = new File(Utils.getAppDir() + File.separator + "import_standalone_scene.txt");
								if (f.exists()) {
									String projpath = Utils.getFileContents(Utils.getAppDir() + File.separator + "import_standalone_scene.txt").trim();
									// The request file is deleted before importing, so an import
									// that throws is not retried on every tick. Its exception is
									// discarded.
									f.delete();
									actionImportFromPath(ImportData.ImportType.MAXWELL, projpath);
								}
							} catch (Exception e) {}
							checkHasToRefreshFtpContent = 0;
						}
						if (m_parent != null && m_parent.isDisposed()==false) {
							// Re-arms itself only while m_runTimer is set. stopTimer therefore
							// ends the chain at the next tick rather than immediately.
							m_parent.getDisplay().timerExec(100, this);
						}
					}
				}
			}
		};
		m_parent.getDisplay().timerExec(100, timer);
	}

	/**
	 * log timer called every 50 ms
	 */
	private void startLogTimer() {
		m_runLogTimer = true;
		Runnable logTimer = new Runnable() {
			public void run() {
				if (m_runLogTimer) {
					writeLog();
					if (m_parent != null && m_parent.isDisposed()==false) {
						// Same self-rescheduling pattern as the main timer, ended by stopLogTimer.
						m_parent.getDisplay().timerExec(50, this);
					}
				}
			}
		};
		m_parent.getDisplay().timerExec(50, logTimer);
	}

	/**
	 * start the thread used for automatic push downloading
	 */
	private void startPushDownloadThread() {
		m_pushDownloadThread = new PushDownloadThread();
		m_pushDownloadThread.setDisplay(m_parent.getDisplay());
		m_pushDownloadThread.setInterval(10000);	// launch download every 10 seconds
		m_pushDownloadThread.setDaemon(true);
		m_pushDownloadThread.start();
	}

	/**
	 * add project to list of push download queue
	 * @param proj
	 */
	public void doPushDownload(Project proj) {
		// download project as soon af possible when rendering is finished
		if (m_pushDownloadThread != null) {
			// Has no effect until startPushDownloadThread has run.
			m_pushDownloadThread.addToQueue(proj);
		}
	}

	/**
	 * stop the timer
	 */
	private void stopTimer() {
		m_runTimer = false;
	}

	/**
	 * stop the log timer
	 */
	private void stopLogTimer() {
		m_runLogTimer = false;
	}

	/**
	 * stop the push download thread
	 */
	private void stopPushDownloadThread() {
		if (m_pushDownloadThread != null) {
			m_pushDownloadThread.disable();
			try {
				// Waits at most 500 ms. The thread is a daemon, so one that has not finished by
				// then does not keep the JVM alive.
				m_pushDownloadThread.join(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * check the state if automatic mode (upload/render) is enabled
	 * @return enable state of automode
	 */
	public boolean getAutoModeTimerEnabled() {
		return m_runAutoModeTimer;
	}
	
	/**
	 * called after a successfull login in order to import the projects etc
	 */
	private void actionStart() {
		// show busy dialog
		startBusyDialog(Utils.getRes("dlg_busy_import"));

		File projectFolder = new File(getLocalDir());
		try {
			// The user folder must exist before projects are imported from it.
			if (projectFolder.exists()==false) projectFolder.mkdirs();
		} catch(Exception e) {
			e.printStackTrace();
		}

		m_prioMan.init();
		updateProjects();

		// hide busy dialog
		stopBusyDialog();

		// start timers
		startTimer();
		startPushDownloadThread();

		m_imManager.init();

		// select and display first project in list
		if (m_projMan.getProjectCount()>0) {
			// Selects the first row so the details view shows a project right after startup.
			m_tblMain.select(0);
			selectProject(getSelectedProject());
		}
	}

	/**
	 * let the user change some settings
	 */
	private void actionChangeSettings() {
		actionChangeSettings(false);
	}
}
