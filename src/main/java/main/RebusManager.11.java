package main;
import Manager.ProjectManager;
import Manager.ServerProvider;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

import project.Project;
import project.Project.State;
import utils.Utils;

public class RebusManager {
	private Shell m_parent;
	private ProjectManager m_projMan;
	private ServerProvider m_servPro;
	private Table m_tblLog;
	
	/**
	 * Set when an upload or download starts.
	 */
	private boolean m_isFtpTransfer = false;
	/**
	 * Render points available to the account, compared against a project's maximum before
	 * rendering.
	 */
	private float m_currentRenderPoints = 0;
	
	private SettingsData m_settings;
	private PushDownloadThread m_pushDownloadThread;
	
	public enum LogState {
		NORMAL,
		SUCCESS,
		WARNING,
		ERROR
	}
	
	//actionUpload()
	//starts uploading a project, also disabling all ftp transfers
	public void actionUpload(Project proj) {
		if (m_servPro == null || proj == null) return;
		// A non-empty render id means the server already has this project, so it is not uploaded
		// again.
		if (m_servPro.getRenderId(proj).length() > 0) {
			addLog("This project was already uploaded, please hit refresh", LogState.ERROR);
			return;
		} else {
			// Same transfer lock as for downloads, taken before the upload starts.
			refreshFtpTransferEnableStates(false);
			m_isFtpTransfer = true;
			
			m_servPro.uploadProject(proj);
			proj.updateState();
			displayProjects();
			selectProject(proj, true);
		}
	}
	
	//actionStopFtpTransfer()
	//stops an upload or download transfer
	public void actionStopFtpTransfer(Project proj) {
		if (m_servPro == null || proj == null) return;
		m_servPro.stopFtpTransfer(proj);
		proj.updateState();
		displayProjects();
		selectProject(proj, true);
	}
	
	//actionDeleteAllFinished()
	//deletes all downloadable/rendered/downloaded projects
	public void actionDeleteAllFinished() {
		Vector<Project> projs = m_projMan.getProjects();
		Vector<Project> projsToDelete = new Vector<Project>();
		for (Project proj : projs) {
			if (proj.getState() == Project.State.DOWNLOADABLE || proj.getState() == Project.State.RENDERED || proj.getState() == Project.State.DOWNLOADED) {
				projsToDelete.add(proj);
			}
		}
		if (projsToDelete.size() > 0) {
			MessageBox msgBox = new MessageBox(m_parent, SWT.ICON_WARNING | SWT.YES | SWT.NO);
            msgBox.setText(Utils.getRes("msgbox_confirm_deleteboth_title"));
            msgBox.setMessage(Utils.getRes("msgbox_confirm_deleteall"));
            if (msgBox.open() == SWT.YES) {
            	for (Project proj : projsToDelete) {
	            	// Local before remote: once the local files are gone, actionDeleteRemote sees
	            	// no local copy and also removes the project from the list. Each call opens
	            	// and closes its own busy dialog.
	            	actionDeleteLocal(proj);
	        		actionDeleteRemote(proj);
	            }
            	displayProjects();
            }
		}
	}
	
	//actionDelete()
	//deletes the given project
	public void actionDelete(Project proj) {
		if (m_projMan == null || proj == null) return;
    	boolean onlyLoc = (proj.getState() == Project.State.LOCAL_ONLY);
    	boolean existsLoc = proj.existsLocal();
    	boolean bLoc = m_projMan.isActionAllowed(proj, Project.Action.DELETE_LOCAL);
    	boolean bRem = m_projMan.isActionAllowed(proj, Project.Action.DELETE_REMOTE);
    	
    	// Only these three combinations lead to a confirmation. Any other mix of state, local
    	// files and allowed actions does nothing.
    	if (onlyLoc && existsLoc && bLoc) {
    		//Confirm local deletion
        	MessageBox msgBox = new MessageBox(m_parent, SWT.ICON_WARNING | SWT.YES | SWT.NO);
            msgBox.setText(Utils.getRes("msgbox_confirm_dellocal_title"));
            msgBox.setMessage(Utils.getRes("msgbox_confirm_dellocal"));
            
            if (msgBox.open() == SWT.YES) {
            	actionDeleteLocal(proj);
            	displayProjects();
            }
    	} else if (!onlyLoc && !existsLoc && bRem) {
    		//Confirm remote deletion
        	MessageBox msgBox = new MessageBox(m_parent, SWT.ICON_WARNING | SWT.YES | SWT.NO);
            msgBox.setText(Utils.getRes("msgbox_confirm_delremote_title"));
            msgBox.setMessage(Utils.getRes("msgbox_confirm_delremote"));
            
            if (msgBox.open() == SWT.YES) {
	    		actionDeleteRemote(proj);
	    		displayProjects();
            }	    		
        } else if (!onlyLoc && existsLoc && bLoc && bRem) {
    		//Confirm local and remote deletion
        	MessageBox msgBox = new MessageBox(m_parent, SWT.ICON_WARNING | SWT.YES | SWT.NO);
            msgBox.setText(Utils.getRes("msgbox_confirm_deleteboth_title"));
            msgBox.setMessage(Utils.getRes("msgbox_confirm_deleteboth"));
            
            if (msgBox.open() == SWT.YES) {
	    		// Same local-then-remote order as in actionDeleteAllFinished, so the project
	    		// leaves the list.
	    		actionDeleteLocal(proj);
	    		actionDeleteRemote(proj);
	    		displayProjects();
            }
    	}
	}
	
	//actionDeleteLocal()
	//deletes the given project on the local harddrive
	public void actionDeleteLocal(Project proj) {
		if (m_projMan == null || proj == null) return;
		startBusyDialog(Utils.getRes("dlg_busy_deletelocal"));
		
		m_projMan.deleteProjectOffline(proj);
		proj.updateState();
		
		stopBusyDialog();
	}
	
	public void actionEnableAutomode(Project proj) {
		if (proj == null) return;
		proj.setAutoMode(true);
	}
	
	public void actionDisableAutomode(Project proj) {
		if (proj == null) return;
		proj.setAutoMode(false);
	}
	
	//actionDeleteRemote()
	//deletes the given project on the server
	public void actionDeleteRemote(Project proj) {
		if (m_servPro == null || proj == null) return;
		startBusyDialog(Utils.getRes("dlg_busy_deleteremote"));
		
		// Read before the online delete. Only a project with no local files is dropped from the
		// list afterwards.
		boolean removeProj = !proj.existsLocal();
		m_servPro.deleteProjectOnline(proj);
		if(removeProj) {
			//Alle files wurden geloescht?
			if (!m_servPro.checkFileStatus(proj.getFilename(), proj)) {
				m_projMan.removeProject(proj);
			} else {
				addLog("some files could not be deleted", LogState.ERROR);
			}
		} else {
			proj.updateState();	
		}
		
		stopBusyDialog();
	}
	
	//actionCancelRendering()
	//stops the rendering for the given project
	public void actionCancelRendering(Project proj) {
		if (m_servPro == null || proj == null) return;
		MessageBox msgBox = new MessageBox(m_parent, SWT.ICON_WARNING | SWT.YES | SWT.NO);
		msgBox.setMessage(Utils.getRes("msgbox_cancelrendering"));
		msgBox.setText(Utils.getRes("msgbox_cancelrendering_title"));
		if (msgBox.open() == SWT.YES) {
			startBusyDialog(Utils.getRes("dlg_cancel_rendering"));
			m_servPro.cancelRendering(proj);
			proj.updateState();
			displayProjects();
			selectProject(proj, true);
			
			stopBusyDialog();
		}
	}
	
	//actionPay()
	//opens the payment site
	public void actionPay(Project proj) {
		Program.launch("http://www.renderfarm.example/index.php/my-account/payments");
	}
	
	public boolean actionChangePriority(Project proj, int prioIndex) {
		//Ask user if he really wants to change the priority when a maximum Renderpoints value is set
		
		boolean b = false;
		
		boolean doit = true;
		// Asked only when a maximum render points value is set. If the user declines, false is
		// returned and nothing is logged.
		if (proj.getInfo().maxRp > 0) {
			MessageBox msgbox = new MessageBox(m_parent, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
			msgbox.setText("Change Priority");
			msgbox.setMessage("If you change the priority to a higher value your job will cost more than your chosen maximum Renderpoints value.\nDo you wish to continue?");
			if (msgbox.open() != SWT.YES) {
				doit = false;
			}
		}
		
		if (doit) 
		{
			b = proj.getPrioManager().setPriority(proj, prioIndex);
			if (!b)
			{
				addLog("Could not change priority", LogState.ERROR);
			}
			else
			{
				addLog("Priority changed", LogState.SUCCESS);
			}
		}
		
		return b;
	}
	
	/**
	 * Runs actionRender later on the display thread through asyncExec, so it can be requested from
	 * outside the UI event loop.
	 */
	public void actionRenderDeferred(final Project proj) {
		Display d = getDisplay();
		d.asyncExec(new Runnable() {
			public void run() {
				actionRender(proj);
			}
		});
	}
	
	//actionRender()
	//starts project rendering
	public void actionRender(Project proj) {
		actionRender(proj, false, 0, 0);
	}
	public void actionRender(Project proj, boolean resubmit, float maxrp, float maxpasses) {
		if (m_servPro == null || proj == null) return;
		
		// Refreshes an ONLINE project first, because a project still ONLINE afterwards gets the
		// payment dialog below instead of rendering.
		if (proj.getState() == State.ONLINE) {
			proj.updateState();
		}
		
		boolean notEnoughMaxRPs = false;
		//the not enough maxRps check is skipped for paused projects
		double maxRp = Math.max(proj.getInfo().maxRenderPointsSum, proj.getInfo().maxRp);
        if (resubmit)
        {
        	// On resubmit the caller's maxrp replaces both limits. A value of 0 turns the check
        	// off.
        	maxRp = maxrp;
        }
		if (maxRp > 0 && maxRp > m_currentRenderPoints && proj.getState() != State.PAUSED) {
			notEnoughMaxRPs = true;
		}
		
		// Any of these conditions shows the payment prompt and skips rendering entirely.
		if ((proj.getState() == State.ONLINE) || 
			((proj.getState() == State.PAUSED) && !m_servPro.isProjectPaid(proj)) || 
			(notEnoughMaxRPs)
           ) {
			
			MessageBox msgbox = new MessageBox(m_parent, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
			msgbox.setText(Utils.getRes("msgbox_notenoughrp_title"));
			msgbox.setMessage(Utils.getRes("msgbox_notenoughrp"));
			addLog(Utils.getRes("msgbox_notenoughrp"));
			if (msgbox.open() == SWT.YES) {
				actionPay(proj);
			}
		} else {
			// The server is asked only while no payment has been seen. Once the flag is true it is
			// never queried again here.
			if (getAlreadyPaidOnce() == false) {
				//check if rebus has got the payment notification yet
				//otherwise show dialog with ok button disabled for a few seconds
				setAlreadyPaidOnce(getServerProvider().hasAlreadyPaidOnce());
				if (getAlreadyPaidOnce() == false)
				{
					CountdownMessageDialog bd = new CountdownMessageDialog(m_parent, Utils.getRes("msgbox_notyetpaid"));
					bd.activateButton(false);
					long time = System.currentTimeMillis();
					// Modal loop that pumps the SWT event queue so the countdown dialog stays
					// responsive; when readAndDispatch finds no event, the thread sleeps until the
					// next one. The loop ends only when the user closes the dialog, which the
					// button allows after 5000 ms.
					while (!bd.isClosed())
					{
						if (!m_parent.getDisplay().readAndDispatch())
						{
							m_parent.getDisplay().sleep();
						}
						
						long cur = System.currentTimeMillis();
						if (cur-time > 5000)
						{
							bd.activateButton(true);
							bd.setButtonText("OK");
						} else {
							// Whole seconds left, rounded down. At 2300 ms elapsed the label reads
							// "OK (3)". At exactly 5000 ms it reads "OK (0)", because the button
							// unlocks only once more than 5000 ms have passed.
							bd.setButtonText("OK (" + String.valueOf(5-(cur-time)/1000) + ")");
						}
					}
					bd.close();
					addLog(Utils.getRes("msgbox_notyetpaid"), LogState.WARNING);
				}
			}
				
			startBusyDialog(Utils.getRes("dlg_busy_render"));
			
	    	m_servPro.startRendering(proj, resubmit, maxrp, maxpasses);  
	    	// The state is refreshed before the priority is read, so the priority comes from the
	    	// progress infos the server just reported.
	    	proj.updateState();
    		proj.setPriority(Main.rebusManager.getPrioManager().getPriorityFromPrioValue(proj.getProgressInfos().priority, proj.getProgressInfos().packetType));
			displayProjects();
			selectProject(proj, true);
			
			stopBusyDialog();
		}
	}
	
	//actionRefreshFtpContent()
	//writes a list of the local and ftp texture folder contents to a file
	public void actionRefreshFtpContent() {
		startBusyDialog(Utils.getRes("dlg_busy_ftp_refresh"));
		addLog(Utils.getRes("log_server_info"));
		String[] stFtpContents = m_servPro.getFtpTexFolderContents();
		String[] stLocalContents = m_projMan.getTexFolderContents();
		StringBuilder contents = new StringBuilder();
		for (String st : stLocalContents) {
			contents.append(st + "\r\n");
		}
		for (String st : stFtpContents) {
			contents.append(st + "\r\n");
		}
		
		// Any previous list is deleted before writing. A write failure only logs an error.
		File file = new File(m_settings.localDir + File.separator + "at2_reb_ftp_contents.txt");
		if (file.exists()) file.delete();
		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(contents.toString().getBytes());
			fos.close();
		} catch (Exception e) {
			addLog(Utils.getRes("log_no_server_info"), LogState.ERROR);
		}
		
		stopBusyDialog();
	}
	
	//actionPause()
	//pauses the given project
	public void actionPause(Project proj) {
		if (m_servPro == null || proj == null) return;
		MessageBox msgbox = new MessageBox(m_parent, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
		msgbox.setText(Utils.getRes("msgbox_actionpause_title"));
		msgbox.setMessage(Utils.getRes("msgbox_actionpause"));
		if (msgbox.open() == SWT.YES) {
			startBusyDialog(Utils.getRes("dlg_busy_pause"));
			m_servPro.pauseRendering(proj);
			proj.updateState();
			displayProjects();
			selectProject(proj, true);
			stopBusyDialog();
		}
	}
	
	//actionDownloadResults()
	//disables all ftp operations and starts downloading the rendered results
	public void actionDownloadResults(Project proj) {
		if (m_servPro == null || proj == null) return;
		if (proj.getState() == State.RENDERED) {
			proj.updateState();
		}
		// The state is checked again after the refresh. A project that is still RENDERED is logged
		// as negative render points and sent to the payment page instead of downloading.
		if (proj.getState() == State.RENDERED) {
			addLog(Utils.getRes("log_negative_renderpoints"), LogState.ERROR);
			actionPay(proj);
		} else {
			// Disables the other FTP actions and marks a transfer as running before it starts, so
			// a second upload or download cannot begin alongside it.
			refreshFtpTransferEnableStates(false);
			m_isFtpTransfer = true;
			
			// Leaves auto mode and cancels the push thread's transfers, so they do not run at the
			// same time as this manual download.
			if (proj.isAutoMode()) {
    			proj.setAutoMode(false);
    			m_pushDownloadThread.cancelTransfers();
    		}
			m_servPro.downloadResults(proj);
			proj.updateState();
			displayProjects();
			selectProject(proj, true);
		}
	}
	
	//actionSaveLog()
	//saves the content of the logbox to a file
	private void actionSaveLog() {
		FileDialog fd = new FileDialog(m_parent, SWT.SAVE);
		fd.setText(Utils.getRes("dlg_savelog_title"));
		fd.setFileName(Utils.getAppDir().concat(File.separator).concat("rebusmanager_log.txt"));
		String[] filterExt = { "*.txt", "*.*" };
		fd.setFilterExtensions(filterExt);
		String fname = fd.open();
		if (fname != null && fname.length() > 0) {
			File flog = new File(fname);
			if (flog != null) {
				if (flog.exists() && flog.isFile()) {
					MessageBox msgbox = new MessageBox(m_parent, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
					msgbox.setText(Utils.getRes("msgbox_overwritelog_title"));
					msgbox.setMessage(Utils.getRes("msgbox_overwritelog"));
					// Only an explicit NO aborts. The file is then overwritten, since FileWriter
					// truncates it.
					if (msgbox.open() == SWT.NO) {
						//nicht speichern... zurück
						return;
					}
				}
				try {
					flog.createNewFile();
					FileWriter fw = new FileWriter(flog);
					SimpleDateFormat sdf = new SimpleDateFormat("E dd MMM yyyy HH:mm:ss zzz");
					fw.write("Logfile written by REBUS Manager" + "\r\n");
					fw.write("Software version: 2.3.14" + "\r\n");
					fw.write("Date and Time: " + sdf.format(new Date()) + "\r\n");
					fw.write("\r\n");
					
					if (m_settings != null) {
						fw.write("Settings:" + "\r\n");
						fw.write("------------------------------ " + "\r\n");
						fw.write("User: " + getUsername() + "\r\n");
						fw.write("Local Project Directory: " + m_settings.localDir + "\r\n");
						fw.write("App paths:" + "\r\n");
						for (int k = 0; k < m_settings.paths.length; k++) {
							fw.write(m_settings.paths[k] + "\r\n");
						}
						fw.write("\r\n\r\n");
					}
					
					Vector<Project> tmpProjs = null;
					if (m_projMan != null && (tmpProjs = m_projMan.getProjects()) != null ) {
						fw.write("Projects:" + "\r\n");
						fw.write("------------------------------ " + "\r\n");
						for (int k = 0; k < tmpProjs.size(); k++) {
							if (tmpProjs.get(k) != null) {
								fw.write(tmpProjs.get(k).getFilename() + " (" + tmpProjs.get(k).getName() + ")" + "\r\n");
								fw.write(" --- " + "Path: " + tmpProjs.get(k).getFilepath() + "\r\n");
								fw.write(" --- " + "Type: " + tmpProjs.get(k).getType().toString() + "\r\n");
								fw.write(" --- " + "State: " + tmpProjs.get(k).getState().toString() + "\r\n");
								fw.write(" --- " + "Maps: " + tmpProjs.get(k).getMapCount() + "\r\n");
								fw.write(" --- " + "Rendered Frames: " + tmpProjs.get(k).getProgressInfos().renderedFrames + "\r\n");
								fw.write(" --- " + "Frame Error Count: " + tmpProjs.get(k).getProgressInfos().jobErrorCount + "\r\n");
								fw.write(" --- " + "Progress: " + tmpProjs.get(k).getProgress() + "\r\n");
								fw.write(" --- " + "Output path: " + tmpProjs.get(k).getOutputPath() + "\r\n");
								fw.write("\r\n");
							}
						}
					}
					
					fw.write("Manager log output:" + "\r\n");
					fw.write("------------------------------ " + "\r\n");
					fw.write("\r\n");
					for (int i = 0; i < m_tblLog.getItemCount(); i++) {
						fw.write(m_tblLog.getItem(i).getText());
						fw.write("\r\n");
					}
					fw.close();
					addLog(Utils.getRes("log_save_complete") + fname, LogState.SUCCESS);
				} catch (IOException e) {
					addLog(Utils.getRes("log_save_incomplete") + fname, LogState.ERROR);
					e.printStackTrace();
				}
			} else {
				addLog(Utils.getRes("log_save_incomplete") + fname, LogState.ERROR);
			}
		}
	}
	

	
	private void actionExpand(Project proj, boolean expand) {
		if (proj == null || !proj.hasSubProjects()) return;
		
		proj.setExpanded(expand);
		displayProjects();
		
		//verstecke alle progressbars der subprojekte
		if (proj.isExpanded() == false) {
			for (Project subproj : proj.getSubProjects()) {
				if (subproj.getProgressBar() != null) {
					subproj.getProgressBar().setVisible(false);	
				}
			}
		}
		
		selectProject(proj, true);
	}
	
	private void actionExpand(Project proj) {
		if (proj == null || !proj.hasSubProjects()) return;
		
		// Toggles the current expansion state.
		actionExpand(proj, !proj.isExpanded());
	}
	
	private void showStartupMessage() {
		String st = m_servPro.getStartupText();
		// A non-empty startup text from the server is always shown as an error entry.
		if (st.length() > 0) {
			addLog(st, LogState.ERROR);
		}
	}
}
