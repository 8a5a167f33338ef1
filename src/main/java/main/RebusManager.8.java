package main;

import Manager.PrioManager;
import Manager.ProjectManager;
import Manager.ServerProvider;
import java.io.File;
import java.util.Vector;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolItem;

import project.Project;
import utils.Utils;

public class RebusManager {
	public enum LogState
	{
		NORMAL,
		SUCCESS,
		WARNING,
		ERROR
	}
	
	private Shell	m_parent;

	private Image[]			m_icons;
	private ProjectManager	m_projMan;
	private ServerProvider	m_servPro;
	
	private Table		m_tblMain;
	private Table		m_tblFrameinfos;

	private PushDownloadThread	m_pushDownloadThread;
	
	private ToolItem	m_toiUpload;
	private ToolItem	m_toiRender;
	private ToolItem	m_toiDownload;
	private ToolItem	m_toiDelete;
	private ToolItem	m_toiPay;
	private ToolItem	m_toiCancel;
	private ToolItem	m_toiRefresh;

	private Project.State 	m_toolState			= Project.State.NONE;		//cache for toolbar refresh
	private Project			m_toolLastSelected	= null;
	private MenuItem	m_mnuOptionsRefresh;
	private MenuItem	m_mnuEditUpload;
	private MenuItem	m_mnuEditRender;
	private MenuItem	m_mnuEditCancel;
	private MenuItem	m_mnuAccountPay;
	private MenuItem	m_mnuEditDeleteBoth;
	private MenuItem	m_mnuEditDownload;
	private MenuItem	m_mnuAccChange;

	private void onTableFrameinfoCellClick(Event e)
	{
		// Only button 1 opens the log. A click below the rows also disposes the table's context
		// menu.
		if(e.button != 1)
			return;
		
		Point pt = new Point(e.x, e.y);
		TableItem item = m_tblFrameinfos.getItem(pt);
		if(item == null)
		{
			if(m_tblFrameinfos.getMenu() != null)
				m_tblFrameinfos.getMenu().dispose();
			return;
		}
		
		// Column 4 holds the log link. Clicks elsewhere in the row are ignored.
		Rectangle rect = item.getBounds(4);
		if(!rect.contains(pt))
		{
			//user has clicked something else than the logfile download text
			return;
		}
		
		//open log dialog
		
		Project selected = getSelectedProject();
		if(selected == null) return;
		
		Project.FrameInfo fi = (Project.FrameInfo)item.getData();
		if(fi == null) return;
		
		try
		{
			startBusyDialog(Utils.getRes("dlg_downloading_infos"));
			String st = Utils.getAppDir() + File.separator + "tmp.jpg";
			st = m_servPro.getFrameLogFile(selected.getFilename(), fi.machine, fi.frame, selected);
			// The busy dialog is closed on both the success path and the exception path. The text
			// dialog opens only for a non-empty log.
			stopBusyDialog();
			
			if(st != null && st.length() > 0)
			{
				new TextDialog(m_parent, st);
			}
		}
		catch(Exception ex)
		{
			stopBusyDialog();
			ex.printStackTrace();
		}

	}

	
	private void onTableFrameinfoCellSelect()
	{
	
	}
	
	/** this function handles mousemove events on the table && changes the cursor to HAND if mouse is over logfile-txt*/
	private void onTableFrameinfoCellMouseMove(Event e)
	{
			Point pt = new Point(e.x, e.y);
			TableItem item = m_tblFrameinfos.getItem(pt);
			if(item == null)
			{
				m_tblFrameinfos.setCursor(new Cursor(getDisplay(), SWT.CURSOR_ARROW));
				return;
			}
			
			Rectangle rect = item.getBounds(4);
			Project.FrameInfo fi = (Project.FrameInfo)item.getData();
			
			// The hand cursor is shown only over column 4 of rows whose frame time is negative.
			if(rect.contains(pt) && fi != null && fi.time < 0)
			{
				//user don't has clicked something but we need the hand cursor
				m_tblFrameinfos.setCursor(new Cursor(getDisplay(), SWT.CURSOR_HAND));
				
			}
			else
				m_tblFrameinfos.setCursor(new Cursor(getDisplay(), SWT.CURSOR_ARROW));
	}
	
	private void onTableProjCellSelect(Event e)
	{
		if (m_tblMain == null)
		{
			return;
		}
		TableItem item = null;
		// Only the first selected row is used.
		if(m_tblMain.getSelectionCount() > 0)
		{
			if ((item = m_tblMain.getSelection()[0]) != null)
			{
				selectProject(item);
				refreshToolbar();
			}
		}
	}
	
	/**
	 * Delete is checked by character, arrows and keypad by keyCode. When Delete removes a selected
	 * project the method returns, so the keyCode switch below is skipped.
	 */
	private void onTableCellKeyUp(Event e)
	{
		
		switch(e.character)
		{
			case SWT.DEL: //Del
			{
				Project selected = getSelectedProject();
				if(selected != null)
				{
					actionDelete(selected);
					return;
				}
			}
			break;
		}
		
		switch(e.keyCode)
		{
			//interessiert uns nur die
			case SWT.ARROW_LEFT:
			// Collapsing happens only for an expanded project with subprojects; expanding happens
			// only for a collapsed one.
			case SWT.KEYPAD_SUBTRACT:
				{
					Project selected = getSelectedProject();
					if(selected != null && selected.hasSubProjects() && selected.isExpanded())
					{
						actionExpand(selected, false);
					}
				}
			break;
			
			case SWT.ARROW_RIGHT:
			case SWT.KEYPAD_ADD:
			{
				Project selected = getSelectedProject();
				if(selected != null && selected.hasSubProjects() && !selected.isExpanded())
				{
					actionExpand(selected, true);
				}
			}
			break;
		}
	}
	private void onTableCellMouseMove(Event e)
	{
			Point pt = new Point(e.x, e.y);
			TableItem item = m_tblMain.getItem(pt);
			if(item == null)
			{
				m_tblMain.setCursor(new Cursor(getDisplay(), SWT.CURSOR_ARROW));
				return;
			}
			
			// Column 9 of the project table gets the hand cursor.
			Rectangle rect = item.getBounds(9);
			
			if(rect.contains(pt))
			{
				//user don't has clicked something but we need the hand cursor
				m_tblMain.setCursor(new Cursor(getDisplay(), SWT.CURSOR_HAND));
				
			}
			else
				m_tblMain.setCursor(new Cursor(getDisplay(), SWT.CURSOR_ARROW));
	}
	
	private boolean			m_toolAutoState;
	/**
	 * Rebuilds toolbar and menu enable states only when the selected project, its state or its
	 * auto mode differs from the cached values stored at the end. This keeps repeated refresh
	 * calls cheap.
	 */
	private void refreshToolbar()
	{
		Project proj = getSelectedProject();
		
		if(proj == null || !(proj.getState() != m_toolState || !proj.equals(m_toolLastSelected)
				|| proj.isAutoMode() != m_toolAutoState))
		{
			// With no selection, the actions are disabled once and m_toolState is set to null, so
			// later calls with no selection skip this block. m_toolState starts as NONE, so the
			// first call without a selection still disables everything.
			if(proj == null && m_toolState != null)
			{					
					m_toiUpload.setEnabled(false);
					m_toiDownload.setEnabled(false);
					m_toiRender.setEnabled(false);
					m_toiCancel.setEnabled(false);
					m_toiDelete.setEnabled(false);
	
					m_mnuEditUpload.setEnabled(false);
					m_mnuEditDownload.setEnabled(false);
					m_mnuEditRender.setEnabled(false);
					m_mnuEditCancel.setEnabled(false);
					m_mnuEditDeleteBoth.setEnabled(false);
					m_toolState = null;
					m_toolAutoState = false;
					m_toolLastSelected = null;
			}
			
			return;
		}
		
		//disable/enable: download
		if(proj.getState() == Project.State.RENDERED && proj.getType() != Project.ProjectType.SUBPROJECT)
		{
			m_toiDownload.setEnabled(true);
			m_mnuEditDownload.setEnabled(true);
		}
		else if(proj.getState() != Project.State.DOWNLOADING)
		{
			m_toiDownload.setEnabled(m_projMan.isActionAllowed(proj, Project.Action.DOWNLOAD));
			m_mnuEditDownload.setEnabled(m_projMan.isActionAllowed(proj, Project.Action.DOWNLOAD));
			m_toiDownload.setToolTipText(Utils.getRes("tooltip_download"));
			m_toiDownload.setImage(m_icons[8]);
			m_toiDownload.setDisabledImage(m_icons[28]);
			m_mnuEditDownload.setText(Utils.getRes("act_download"));
			m_mnuEditDownload.setImage(m_icons[8]);
		}
		else if(proj.getState() == Project.State.DOWNLOADING)
		{
			m_toiDownload.setEnabled(true);
			m_mnuEditDownload.setEnabled(true);
			m_toiDownload.setToolTipText(Utils.getRes("tooltip_download_cancel"));
			m_toiDownload.setImage(m_icons[5]);
			m_toiDownload.setDisabledImage(m_icons[26]);
			m_mnuEditDownload.setText(Utils.getRes("act_download_cancel"));
			m_mnuEditDownload.setImage(m_icons[5]);
		}
		
		
		if(m_projMan.isActionAllowed(proj, Project.Action.RENDER) || proj.getState() == Project.State.ONLINE)
		{
			m_toiRender.setEnabled(true);
			m_mnuEditRender.setEnabled(true);
			m_toiRender.setToolTipText(Utils.getRes("tooltip_render"));
			m_toiRender.setImage(m_icons[13]);
			m_toiRender.setDisabledImage(m_icons[32]);
			m_mnuEditRender.setText(Utils.getRes("act_render"));
			m_mnuEditRender.setImage(m_icons[13]);
		}
		else if(m_projMan.isActionAllowed(proj, Project.Action.PAUSE))
		{
			m_toiRender.setEnabled(true);
			m_mnuEditRender.setEnabled(true);
			m_toiRender.setToolTipText(Utils.getRes("tooltip_pause"));
			m_toiRender.setImage(m_icons[9]);
			m_toiRender.setDisabledImage(m_icons[29]);
			m_mnuEditRender.setText(Utils.getRes("act_pause"));
			m_mnuEditRender.setImage(m_icons[9]);
		}
		else
		{
			m_toiRender.setEnabled(false);
			m_mnuEditRender.setEnabled(false);
		}
		
		
			//disable/enable: upload
		if(proj.getState() != Project.State.UPLOADING)
		{
			m_toiUpload.setEnabled(m_projMan.isActionAllowed(proj, Project.Action.UPLOAD));
			m_mnuEditUpload.setEnabled(m_projMan.isActionAllowed(proj, Project.Action.UPLOAD));
			m_toiUpload.setToolTipText(Utils.getRes("tooltip_upload"));
			m_toiUpload.setImage(m_icons[15]);
			m_toiUpload.setDisabledImage(m_icons[33]);
			m_mnuEditUpload.setText(Utils.getRes("act_upload"));
			m_mnuEditUpload.setImage(m_icons[15]);
		}
		else if(proj.getState() == Project.State.UPLOADING)
		{
			m_toiUpload.setEnabled(true);
			m_mnuEditUpload.setEnabled(true);
			m_toiUpload.setToolTipText(Utils.getRes("tooltip_upload_cancel"));
			m_toiUpload.setImage(m_icons[5]);
			m_toiUpload.setDisabledImage(m_icons[26]);
			m_mnuEditUpload.setText(Utils.getRes("act_upload_cancel"));
			m_mnuEditUpload.setImage(m_icons[5]);
		}


		//disable/enable: cancel
		m_toiPay.setEnabled(true);
		m_mnuAccountPay.setEnabled(true);
		
		m_mnuEditCancel.setEnabled(m_projMan.isActionAllowed(proj, Project.Action.CANCEL));
		m_toiCancel.setEnabled(m_projMan.isActionAllowed(proj, Project.Action.CANCEL));
			
			//disable/enable: remove
		m_mnuEditDeleteBoth.setEnabled(isDeleteEnabled(proj));
		m_toiDelete.setEnabled(isDeleteEnabled(proj));
		
		// Updating the cache last means an exception above leaves it stale, and the next call
		// rebuilds again.
		m_toolState = proj.getState();
		m_toolLastSelected = proj;
		m_toolAutoState = proj.isAutoMode();
	}

	private boolean m_isFtpTransfer = false;
	/**
	 * With bOnlyUpDownload set, rendering rows skip the state update and the progress bar, so only
	 * transfers advance. Progress is capped at 100 everywhere.
	 */
	private void refreshProjectProgress(boolean bOnlyUpDownload) {
		if (m_projMan == null || m_tblMain == null) {
			return;
		}
		boolean bHasToRedraw = false;
		Project.State state;
		Project proj = null;
		TableItem itm = null;
		Combo cb;
		ProgressBar pb;
		String stateText;

		boolean isFtpTransfer = false;

		for (int i = 0; i < m_tblMain.getItems().length; i++) {
			itm = m_tblMain.getItem(i);
			proj = (Project) itm.getData();
			
			if (proj == null || itm == null) continue;

			state = proj.getState();
			// Column 7 holds the state text. If it no longer matches a DOWNLOADABLE or RENDERED
			// project, the row is flagged for a full refresh below.
			if(itm.getText(7).compareTo(getStateText(state, proj)) != 0 && (state == Project.State.DOWNLOADABLE || state == Project.State.RENDERED))
			{
				//should we refresh our downloadable state?
				proj.setDoRefresh(true);
				
			}
			
			if (state == Project.State.UPLOADING
					|| state == Project.State.RENDERING
					|| state == Project.State.DOWNLOADING) {
				// This stays true once any row is uploading or downloading, so the flag covers the
				// whole table.
				isFtpTransfer = isFtpTransfer
						|| state == Project.State.UPLOADING
						|| state == Project.State.DOWNLOADING;
				// transfer or render running
				pb = proj.getProgressBar();
				if (bOnlyUpDownload) {
					if (state != Project.State.RENDERING && pb != null && !pb.isDisposed()) {
						pb.setSelection(Math.min(proj.getProgress(), 100));
					}
				} else {
					if (state == Project.State.RENDERING
							&& (proj.getProgressInfos().renderFinished || proj.getProgressInfos().renderPaused)) {
						proj.updateState();
						bHasToRedraw = true;
					}
					if (pb != null && !pb.isDisposed()) {
						pb.setSelection(Math.min(proj.getProgress(), 100));
					}
				}
				int progress = Math.min(proj.getProgress(), 100);
				stateText = getStateText(state, null).concat(progress + "%");
				if (state == Project.State.RENDERING) {
					// Rendering has not really begun, or no engines are running. The row shows the
					// plain state text instead of a percentage, and the combo labels are updated
					// with the current queue lengths.
					if((proj.getProgress() == 0 && !proj.hasRenderStarted()) || proj.getProgressInfos().runningEngines == 0)
					{
						stateText = getStateText(state, proj);
						if(pb != null && !pb.isDisposed())
							pb.setVisible(false);
						
						cb = proj.getComboBox();
						if(cb != null && !cb.isDisposed())
						{
							int j = 1;
							PrioManager.Priority pr = null;
							String stCbo = "";
							// Combo item 0 is the header, so item j shows priority j - 1. For
							// example, priority index 2 appears as item 3.
							for (j = 1; j < cb.getItemCount(); j++) {
								// combo item j shows priority j - 1, item 0 is the header
								if (j - 1 < proj.getPrioManager().getPriorities().length) {
									pr = proj.getPrioManager().getPriorities()[j - 1];
									stCbo = getPrioText(proj, pr) + " (" + pr.queueLength + " Frames)" ;
									if(state == Project.State.RENDERABLE)
										stCbo = getPrioText(proj, pr);
									
									cb.setItem(j, stCbo);
								}
							}
						}
					}
					else
					{
						if(pb != null && !pb.isDisposed())
						{
							pb.setVisible(true);
							pb.setSelection(progress);
						}
						
					}
					
					itm.setText(6, getFrameText(proj));
				}
				else
				{
					if(pb != null && !pb.isDisposed())
						pb.setVisible(true);
				}
				
				if (isFtpTransfer) {
					long remaining = proj.getEstimatedTimeRemaining();
					String stRemaining = "";
					// Estimated time is shown in its largest whole unit: 7300 gives "2h", 150
					// gives "2m", 45 gives "45s". Speed is divided by 1024 to give KB/s.
					if (remaining > 3600) {
						stRemaining = (remaining / 3600) + "h";
					} else if (remaining > 60) {
						stRemaining = (remaining / 60) + "m";
					} else {
						stRemaining = remaining + "s";
					}
					stateText = stateText.concat(" ("
							+ (proj.getCurrentFtpSpeed() / 1024) + "KB/s ~"
							+ stRemaining + " remaining)");
				}
				itm.setText(7, stateText);
				m_tblMain.redraw();
			} else if (state == Project.State.PAUSED) {
				Project.ProgressInfo pinfo = proj.getProgressInfos();
				if (pinfo.runningEngines > 0) {
					stateText = getStateText(state, null);
					pb = proj.getProgressBar();
					if (pb != null && !pb.isDisposed()) {
						pb.setVisible(false);
					}
					stateText = stateText + " ("
							+ Integer.toString(pinfo.runningEngines)
							+ " parts still running)";
					itm.setText(7, stateText);
					m_tblMain.redraw();
				}
			} else if (proj.getDoRefresh()) {
				itm.setText(7, getStateText(state, proj));
				setStateImage(itm, proj);

				pb = proj.getProgressBar();
				if (pb != null && !pb.isDisposed()) {
					int prog = proj.getProgress();
					if (prog == pb.getMinimum() || prog == pb.getMaximum()
							|| state != Project.State.PAUSED) {
						pb.setSelection(0);
						pb.setVisible(false);
					}
				}
				addPrioDropdown(proj, itm);
				proj.setDoRefresh(false);
				m_tblMain.redraw();
			}
		}

		// updateState may have changed a rendering project's state, so the table is rebuilt after
		// the loop rather than during it.
		if (bHasToRedraw)
			this.displayProjects();

		//disable refresh and account change buttons during ftp transfer
		refreshFtpTransferEnableStates(!isFtpTransfer);

		m_isFtpTransfer = isFtpTransfer;
		
		if (m_pushDownloadThread != null)
			m_isFtpTransfer |= m_pushDownloadThread.transferInProgress();
	}
	
	private void refreshFtpTransferEnableStates(boolean state)
	{
		m_toiRefresh.setEnabled(state);
		m_mnuOptionsRefresh.setEnabled(state);
		m_mnuAccChange.setEnabled(state);
	}
	
	/**
	 * The selection is remembered by the first column's text and restored on the first row with
	 * the same text after the rebuild.
	 */
	private void displayProjects()	{
		
		if(this.m_tblMain == null)
			return;
		
		String oldSelectedProj = "";
		int oldSelectedIndex = this.m_tblMain.getSelectionIndex();
		if (oldSelectedIndex > -1)
			oldSelectedProj = this.m_tblMain.getSelection()[0].getText();
		
		resetMainTable();
		resetInfos();
		resetMaps();
		resetOutput();
		
		Project proj = null;
		
		Vector<Project> projList = this.m_projMan.getProjects();
		if (projList == null)
		{
			return;
		}
		
		for(int i=0; i< projList.size() ; i++)
		{
			
			if(projList.get(i) == null) {
				continue;
			}
			
			proj = projList.get(i);
			if (proj == null) {
				continue;
			}
			
			displayProject(proj);

			// Subprojects are listed directly under their parent, and only while the parent is
			// expanded.
			if(proj.hasSubProjects() && proj.isExpanded())
			{
				for(Project subproj : proj.getSubProjects())
				{
					displayProject(subproj);
				}
			}

		}

		String[] noPack = new String[7];
		noPack[0] = "";
		noPack[1] = Utils.getRes("tbl_name");
		noPack[2] = Utils.getRes("tbl_state");
		noPack[3] = Utils.getRes("tbl_price");
		noPack[4] = Utils.getRes("tbl_auto");
		noPack[5] = Utils.getRes("tbl_progress");
		noPack[6] = Utils.getRes("tbl_download");
		
		packColumns(m_tblMain, noPack);
		
		if (oldSelectedIndex > -1)
		{
			TableItem itmTemp = null;
			for (int k = 0; k < m_tblMain.getItemCount(); k++)
			{
				itmTemp = m_tblMain.getItem(k);
				if (itmTemp != null && itmTemp.getText().equals(oldSelectedProj))
				{
					selectProject(itmTemp);
					break;
				}
			}
		}
	}
	
	/**
	 * Only top-level projects get a combo. It is shown only in RENDERABLE, RENDERING or PAUSED
	 * when there is more than one priority and the project covers a frame range, is MXW or INDIGO,
	 * or has subprojects.
	 */
	private void addPrioDropdown(final Project proj, TableItem itm)
	{
		//add priority selector dropdown
		if(proj.getType() != Project.ProjectType.SUBPROJECT)
		{
			boolean bShowCombo = false;
			Combo combo = proj.getComboBox(m_tblMain, SWT.READ_ONLY);
			Project.State state = proj.getState();
			String stCbo = "";
			
			if (state == Project.State.RENDERABLE || state == Project.State.RENDERING || state == Project.State.PAUSED) {
				if (proj.getInfo().rangeFrom != proj.getInfo().rangeTo
						|| proj.getType() == Project.ProjectType.MXW
						|| proj.getType() == Project.ProjectType.INDIGO) {
					bShowCombo = true;
				}
				if (proj.getType() == Project.ProjectType.SUBPROJECT) {
					bShowCombo = false;
				}
				else if(proj.hasSubProjects())
					bShowCombo = true;
			}
			PrioManager.Priority[] priorities = proj.getPrioManager().getPriorities();
			if(priorities != null && priorities.length > 1 && bShowCombo)
			{
				
				TableEditor tedMain = new TableEditor(m_tblMain);
				tedMain.grabHorizontal = true;
				tedMain.grabVertical = true;
				
				Font initialFont = combo.getFont();
				FontData[] fontData = initialFont.getFontData();
				// Each font data entry is set to height 8, and a new Font is built from them for
				// the combo.
				for (int i = 0; i < fontData.length; i++) {  
				    fontData[i].setHeight(8);
				}  
				
				combo.removeAll();
				combo.setData(proj);
				combo.setFont(new Font(initialFont.getDevice(),fontData));
				// The header row takes index 0. Queue lengths are left out while the project is
				// still RENDERABLE.
				stCbo = "Price (Frames in queue)";
				if(state == Project.State.RENDERABLE)
				{
					stCbo = "Price";
				}
				combo.add(stCbo);
				for(PrioManager.Priority priorix : priorities)
				{
					stCbo = getPrioText(proj, priorix) + " (" + priorix.queueLength + " Frames)" ;
					if(state == Project.State.RENDERABLE)
					{
						stCbo = getPrioText(proj, priorix);
					}
					combo.add(stCbo);
				}
				
				combo.addSelectionListener(new SelectionListener() {
					
					public void widgetDefaultSelected(SelectionEvent event) {}

					public void widgetSelected(SelectionEvent event) {
						Combo co = (Combo)event.widget;
						Project proj = (Project)co.getData();
						// A RENDERABLE project only records a preferred priority. Picking the
						// header resets it to 0 and moves the selection to the first real
						// priority.
						if(proj.getState() == Project.State.RENDERABLE)
						{
							if(co.getSelectionIndex()-1 >= 0)
							{
								proj.setPreferredPriority(co.getSelectionIndex()-1);
							}
							else
							{
								proj.setPreferredPriority(0);
								co.select(1);
							}
						}
						else
						{
							PrioManager.Priority newPrio = null;
							try
							{
								// A header pick gives index -1. The exception is swallowed and
								// newPrio stays null.
								newPrio = proj.getPrioManager().getPriorities()[co.getSelectionIndex()-1];
							}
							catch(Exception ex)
							{
								//ignore
							}
							// An unavailable discount pack is rejected, and the combo goes back to
							// the current priority (index + 1 for the header).
							if(newPrio != null && !Main.rebusManager.getServerProvider().isPackAvailable(newPrio.packetType))
							{
								Main.rebusManager.addLog("FarmManager: Your discount package is not available anymore. Please refresh", LogState.ERROR);
								//send back, nothing happened.
								co.select(proj.getPrioManager().getPriorityIndex(proj.getPriority()) + 1);
							}
							else if (proj.getPrioManager().getPriorityIndex(proj.getPriority()) != co.getSelectionIndex()-1 && co.getSelectionIndex() != 0)
							{
								boolean b = actionChangePriority(proj, co.getSelectionIndex()-1);
								event.doit = b;
								if(!b)
								{
									co.select(proj.getPrioManager().getPriorityIndex(proj.getPriority()) + 1);
								}
								else
								{
									displayProjects();
								}
							}
							else
							{
								//oops we have to send to back
								co.select(proj.getPrioManager().getPriorityIndex(proj.getPriority()) + 1);
							}
						}
					}
				});

				
				PrioManager.Priority prio = proj.getPriority();
				combo.select(proj.getPrioManager().getPriorityIndex(prio) + 1);
				
				tedMain.setEditor(combo, itm, 3);
				combo.setVisible(true);
				combo.setEnabled(true);
				// One more visible row than there are priorities, to fit the header.
				combo.setVisibleItemCount(priorities.length + 1);
			}
		}
	}
}
