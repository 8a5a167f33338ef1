package main;
import Manager.PrioManager;
import Manager.ServerProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.ini4j.Ini;
import org.ini4j.Profile;

import project.Project;
import project.ProjectInfo;
import project.SubProject;

import utils.UnicodeReader;
import utils.Utils;

public class RebusManager {

	public enum LogState {
		NORMAL, SUCCESS, WARNING, ERROR
	}
	
	public enum LoginResult {
		UNKNOWN,
		CANCEL,
		LOGIN_REQUEST,
		LOGGED_IN,
	}

	private Shell m_parent;
	private Image m_icons[];
	private ServerProvider m_servPro;

	private Table m_tblMain;
	private Table m_tblMaps;
	private Table m_tblInfo;
	private Table m_tblOutput;
	private Table m_tblFrameinfos;
	
	private Button m_resubmitButton;
	private Listener m_resubmitListener;
	private TableEditor m_resubmitTableEditor;

	private Image m_imgPreview;
	private Image m_imgNoPreview;
	
	private Image m_imgOutputPreview;
	private Canvas m_canvPreview;
	private Canvas m_canvOutputPreview;
	
	private Browser m_queueBrowse;

	private String m_user = "";
	private String m_pass = "";

	private Label m_lblPreview;
	private Label m_lblNoFrameinfo;

	private static int[] $SWITCH_TABLE$project$Project$ProjectType;

	// Picks the file icon for the project type; unmatched types get the generic icon.
	private Image getIconFile(Project proj) {
		switch ($SWITCH_TABLE$project$Project$ProjectType()[proj.getType().ordinal()]) {
		case 2:
			return m_icons[35];
		case 3:
			return m_icons[36];
		case 4:
			return m_icons[37];
		case 5:
			return m_icons[41];
		case 7:
			return m_icons[39];
		case 10:
			return m_icons[38];
		case 12:
			return m_icons[40];
		case 13:
			return m_icons[42];
		case 14:
			return m_icons[43];
		default:
			return m_icons[2];
		}
	}

	private void setStateImage(TableItem itm, Project proj) {
		if (proj.getType() == Project.ProjectType.SUBPROJECT) {
			itm.setImage(m_icons[22]);
			itm.setImage(1, m_icons[25]);
		} else {
			itm.setImage(1, getIconFile(proj));
			if (proj.hasSubProjects()) {
				if (proj.isExpanded()) {
					itm.setImage(m_icons[24]);
				} else {
					itm.setImage(m_icons[23]);
				}
			}
		}
	}

	private void displayProject(Project proj) {
		Project.State state = proj.getState();
		String stateText = getStateText(state, proj);
		if (state == Project.State.RENDERING || state == Project.State.UPLOADING
				|| state == Project.State.DOWNLOADING) {
			if (state != Project.State.RENDERING || proj.getProgress() != 0
					|| proj.hasRenderStarted()) {
				stateText = stateText.concat(Integer.toString(Math.min(proj.getProgress(), 100))
						+ "%");
			}
		}
		
		TableItem itm = new TableItem(m_tblMain, SWT.NONE);
		itm.setData(proj);
		String projName = proj.getName();
		if (proj.getType() == Project.ProjectType.SUBPROJECT) {
			String parentName = "";
			if (((SubProject) proj).getParent() != null) {
				parentName = ((SubProject) proj).getParent().getFilename();
			}
			if (projName.length() > parentName.length() + 1) {
				projName = projName.substring(parentName.length() + 1);
			}
			projName = "  " + projName;
		}
		String prioText = getPrioText(proj, proj.getPriority());
		if (proj.getType() == Project.ProjectType.SUBPROJECT)
			prioText = "";
		String[] rdata = new String[] {
				"",
				projName,
				Integer.toString(proj.getMapCount()),
				prioText,
				"",
				"",
				getFrameText(proj),
				stateText,
				"",
				proj.getOutputPath()
		};
		itm.setText(rdata);
		FontData fd =itm.getFont().getFontData()[0];
		itm.setFont(9, new Font(getDisplay(), fd));
		itm.setForeground(9, getDisplay().getSystemColor(SWT.COLOR_BLUE));
		
		setStateImage(itm, proj);
		
		ProgressBar pbProgress = proj.getProgressBar(m_tblMain, SWT.NONE);
		if (pbProgress != null) {
			if (state == Project.State.UPLOADING || state == Project.State.RENDERING
					|| state == Project.State.DOWNLOADING) {
				pbProgress.setMinimum(0);
				pbProgress.setMaximum(100);
				pbProgress.setSelection(proj.getProgress());
				pbProgress.setVisible(true);
				TableEditor tedMain = new TableEditor(m_tblMain);
				tedMain.grabHorizontal = true;
				tedMain.grabVertical = true;
				tedMain.setEditor(pbProgress, itm, 8);
			} else {
				int prog = proj.getProgress();
				if (prog == pbProgress.getMinimum() || prog == pbProgress.getMaximum()
						|| state != Project.State.PAUSED) {
					pbProgress.setVisible(false);
				}
			}
		}
		this.addPrioDropdown(proj, itm);
		if (proj.getType() != Project.ProjectType.SUBPROJECT) {
			final TableEditor tedMain = new TableEditor(m_tblMain);
			tedMain.grabHorizontal = true;
			tedMain.grabVertical = true;

			final Combo combo = proj.getAutoCombo(m_tblMain, SWT.READ_ONLY);
			Font initialFont = combo.getFont();
			FontData[] fontData = initialFont.getFontData();
			for (int i = 0; i < fontData.length; i++) {
				fontData[i].setHeight(8);
			}
			combo.setToolTipText(Utils.getRes("tbl_auto_tooltip"));
			combo.removeAll();
			combo.setData(proj);
			combo.setFont(new Font(initialFont.getDevice(), fontData));
			combo.add("no");
			combo.add("yes");
			combo.addMouseWheelListener(new MouseWheelListener() {
				@Override
				public void mouseScrolled(MouseEvent e) {
				}
			});
			combo.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					Combo co = ((Combo) e.widget);
					Project proj = (Project) co.getData();
					if (co.getSelectionIndex() == 0) {
						proj.setAutoMode(false);
					} else if (co.getSelectionIndex() == 1) {
						proj.setAutoMode(true);
					} else {
						addLog("Automode: something went wrong");
					}
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent arg0) {
				}
			});
			combo.select(proj.isAutoMode() ? 1 : 0);
			tedMain.setEditor(combo, itm, 4);

			combo.setVisible(true);
		}
	}

	private void displayMaps(String[] maps) {
		if (m_tblMaps == null) {
			return;
		}
		
		m_tblMaps.removeAll();
		for (int i = 0; i < maps.length; ++i) {
			TableItem itm = new TableItem(m_tblMaps, SWT.NONE);
			String stmap = Utils.clearFilename(maps[i]);
			int lpos = stmap.lastIndexOf("/");
			if (lpos >= 0) {
				stmap = stmap.substring(lpos + 1);
			}
			String[] st = { stmap };
			itm.setText(st);
		}
		packColumns(m_tblMaps);
	}

	private void displayOutput(String[] files) {
		if (m_tblOutput == null || m_canvOutputPreview == null || m_imgOutputPreview == null) {
			return;
		}
		m_tblOutput.removeAll();
		for (String file : files) {
			TableItem itm = new TableItem(m_tblOutput, SWT.NONE);
			itm.setText(file);
		}
		if (m_tblOutput.getItemCount() > 0) {
			m_tblOutput.select(0);
			this.onTableOutputCellSelect();
		}
		this.packColumns(m_tblOutput);
	}

	private void displayFrameinfos(Project.FrameInfo[] infos) {
		if (m_tblFrameinfos == null) {
			return;
		}
		Project proj = this.getSelectedProject();
		if (proj == null || !proj.hasSubProjects()) {
			m_lblNoFrameinfo.setText(Utils.getRes("lbl_noframeinfo"));
		} else {
			m_lblNoFrameinfo.setText(Utils.getRes("lbl_noframeinfosub"));

		}
		if (infos == null) {
			return;
		}
		m_tblFrameinfos.removeAll();
		for (Project.FrameInfo info : infos) {
			String time = String.valueOf(Math.round(info.time) / 60) + "m " + String.valueOf(Math.round(info.time) % 60) + "s";
			String cost = String.valueOf(Math.round(info.cost * 100.0) / 100.0d);
			String link = "";
			if (info.time < 0) {
				time = "--";
			}
			if (info.cost < 0) {
				cost = "--";
			}
			link = "more";

			String[] dat = new String[] { String.valueOf(info.frame), time + " s", cost + " RP",
					info.machineinfo , link};
			TableItem itm = new TableItem(m_tblFrameinfos, SWT.NONE);
			itm.setText(dat);
			itm.setData(info);
			itm.setForeground(4, getDisplay().getSystemColor(SWT.COLOR_BLUE));
		}
		if (m_tblFrameinfos.getItemCount() > 0) {
			m_tblFrameinfos.select(0);
			this.onTableFrameinfoCellSelect();
		}

		this.packColumns(m_tblFrameinfos);
	}

	private void displayInfos(Project proj) {
		if (m_tblInfo == null) {
			return;
		}
		if (proj == null) {
			return;
		}

		m_tblInfo.removeAll();

		if ((!proj.hasRenderStarted() || (proj.getProgressInfos().runningEngines == 0 && proj
				.getProgress() == 0))
				&& (proj.getState() == Project.State.RENDERING || proj.getState() == Project.State.PAUSED)) {
			PrioManager.Priority[] prios = proj.getPrioManager().getPriorities();
			if (prios == null) {
				proj.getPrioManager().updatePrioLists(proj.getRenderId());
				prios = proj.getPrioManager().getPriorities();
			}
			m_queueBrowse.setText(proj.getPrioManager().getPrioText());
		} else {
			m_queueBrowse.setText("");
		}

		ProjectInfo infos = proj.getInfo();
		Project.ProgressInfo pinfo = proj.getProgressInfos();
		Image img = proj.getPreviewImage();
		if (img == null) {
			if (m_imgNoPreview == null) {
				return;
			}
			img = m_imgNoPreview;
		}
		m_imgPreview = img;
		m_canvPreview.redraw();
		if (proj.hasPreview()) {
			m_lblPreview.setText(Utils.getRes("lbl_preview"));
		} else {
			m_lblPreview.setText(Utils.getRes("lbl_nopreview"));
		}

		TableItem itmProj = new TableItem(m_tblInfo, SWT.NONE);
		String[] infoProj = { Utils.getRes("info_proj"), proj.getFilename() };
		itmProj.setText(infoProj);
		
		if (proj.getInfo().resubmittable
				&& (proj.getState() == Project.State.RENDERED
					|| proj.getState() == Project.State.DOWNLOADABLE
					|| proj.getState() == Project.State.DOWNLOADED
					)) {
			TableItem itmResubmitProgressive = new TableItem(m_tblInfo, SWT.NONE);
			String[] resub = { "Resubmit progressive", "" };
			itmResubmitProgressive.setText(resub);
			if (m_resubmitButton == null || m_resubmitButton.isDisposed()) {
				m_resubmitButton = new Button(m_tblInfo, SWT.NONE);
			}
			m_resubmitButton.setText("Resubmit");

			m_resubmitTableEditor = new TableEditor(m_tblInfo);
			m_resubmitTableEditor.grabHorizontal = true;
			m_resubmitTableEditor.grabVertical = true;

			m_resubmitTableEditor.setEditor(m_resubmitButton, itmResubmitProgressive, 1);
			m_resubmitTableEditor.layout();
			if (m_resubmitListener != null) {
				m_resubmitButton.removeListener(SWT.Selection, m_resubmitListener);
			}
			m_resubmitListener = new Listener() {
				@Override
				public void handleEvent(Event arg0) {
					Project proj = getSelectedProject();
					if (proj != null) {
						new ResubmitDialog(m_parent, proj);
					}
				}
			};

			m_resubmitButton.addListener(SWT.Selection, m_resubmitListener);
		} else {
			if (m_resubmitTableEditor != null) {
				if (m_resubmitTableEditor.getEditor() != null)
					m_resubmitTableEditor.getEditor().dispose();
			}
		}

		TableItem itmMaps = new TableItem(m_tblInfo, SWT.NONE);
		String[] infoMaps = { Utils.getRes("info_maps"), Integer.toString(proj.getMapCount()) };
		itmMaps.setText(infoMaps);


		TableItem itmRend = new TableItem(m_tblInfo, SWT.NONE);
		String[] infoRend = { Utils.getRes("info_renderer"), infos.renderer };
		itmRend.setText(infoRend);

		if (infos.maxSpp > 0) {
			TableItem itmMaxSpp = new TableItem(m_tblInfo, SWT.NONE);
			String[] infoMaxSpp = { Utils.getRes("info_maxspp"),
					Utils.formatFloat((float) infos.maxSpp) };
			itmMaxSpp.setText(infoMaxSpp);
		}

		if (infos.maxRp > 0) {
			TableItem itmMaxRP = new TableItem(m_tblInfo, SWT.NONE);
			String[] infoMaxRP = {
					Utils.getRes("info_maxrp"),
					Utils.formatFloat(Math.max((float) infos.maxRenderPointsSum,
							(float) infos.maxRp)) };
			itmMaxRP.setText(infoMaxRP);
		}

		if (infos.indigoResolution.length() > 0) {
			TableItem itmRes = new TableItem(m_tblInfo, SWT.NONE);
			String[] infoRes = { Utils.getRes("info_res"), infos.indigoResolution };
			itmRes.setText(infoRes);
		}

		if (!proj.hasSubProjects()) {
			TableItem itmFraRange = new TableItem(m_tblInfo, SWT.NONE);
			String[] infoFraRange = {
					Utils.getRes("info_frame_range"),
					Integer.toString(infos.rangeFrom) + " - " + Integer.toString(infos.rangeTo)
							+ " (" + Integer.toString(infos.rangeTo - infos.rangeFrom + 1)
							+ " Parts)" };
			itmFraRange.setText(infoFraRange);
		}

		if (proj.getState() == Project.State.RENDERING && proj.getProgress() == 0
				&& !proj.hasRenderStarted()) {
			TableItem itmQueuePos = new TableItem(m_tblInfo, SWT.NONE);
			String[] infoQueuePos = { Utils.getRes("info_queue_pos"),
					Integer.toString(proj.getQueuePos()) + " Frames ~ "
							+ getPrioManager().formatTime(proj.getQueueTime()) + "*" };
			itmQueuePos.setText(infoQueuePos);
		}else if (proj.getState() == Project.State.RENDERING) {

			TableItem itmUsedRp = new TableItem(m_tblInfo, SWT.NONE);
			String[] infoUsedRp = { Utils.getRes("info_used_rp"),
					Utils.formatFloat(Float.valueOf((float) pinfo.virtualPoints)) + " RP" };
			itmUsedRp.setText(infoUsedRp);

			TableItem itmApproxRp = new TableItem(m_tblInfo, SWT.NONE);
			String st = Utils.formatFloat(Float.valueOf((float) pinfo.projectedRenderpoints)) + " RP";
			if (pinfo.projectedRenderpoints == 0) {
				st = "?.?? RP";
			} else if (pinfo.projectedRenderpointsMax != 0) {
				st = Utils.formatFloat(Float.valueOf((float) pinfo.projectedRenderpoints)) + " - "
						+ Utils.formatFloat(Float.valueOf((float) pinfo.projectedRenderpointsMax)) + " RP";
			}

			String[] infoApproxRp = { Utils.getRes("info_approx_rp"), st };
			itmApproxRp.setText(infoApproxRp);

			TableItem itmRunningEngines = new TableItem(m_tblInfo, SWT.NONE);
			String[] infoRunningEngines = { Utils.getRes("info_running_engines"),
					Integer.toString(pinfo.runningEngines) };
			itmRunningEngines.setText(infoRunningEngines);
		} else if (proj.getState() == Project.State.PAUSED) {
			TableItem itmUsedRp = new TableItem(m_tblInfo, SWT.NONE);
			String[] infoUsedRp = { Utils.getRes("info_used_rp"),
					Utils.formatFloat(Float.valueOf((float) pinfo.virtualPoints)) + " RP" };
			itmUsedRp.setText(infoUsedRp);

			TableItem itmApproxRp = new TableItem(m_tblInfo, SWT.NONE);
			String st = Utils.formatFloat(Float.valueOf((float) pinfo.projectedRenderpoints)) + " RP";
			if (pinfo.projectedRenderpoints == 0) {
				st = "?.?? RP";
			} else if (pinfo.projectedRenderpointsMax != 0) {
				st = Utils.formatFloat(Float.valueOf((float) pinfo.projectedRenderpoints)) + " - "
						+ Utils.formatFloat(Float.valueOf((float) pinfo.projectedRenderpointsMax)) + " RP";
			}
			String[] infoApproxRp = { Utils.getRes("info_approx_rp"), st };
			itmApproxRp.setText(infoApproxRp);
			TableItem itmRunningEngines = new TableItem(m_tblInfo, SWT.NONE);
			String[] infoRunningEngines = { Utils.getRes("info_running_engines"),
					Integer.toString(pinfo.runningEngines) };
			itmRunningEngines.setText(infoRunningEngines);
		} else {
			TableItem itmUsedRp = new TableItem(m_tblInfo, SWT.NONE);
			String[] infoUsedRp = { Utils.getRes("info_used_rp"),
					Utils.formatFloat(Float.valueOf((float) pinfo.usedPoints)) + " RP" };
			itmUsedRp.setText(infoUsedRp);
		}

		TableItem itmBidPos = new TableItem(m_tblInfo, SWT.NONE);
		String[] infoBitPos = { Utils.getRes("info_bid"), Double.toString(proj.getPriority().costs) + " cent" };
		itmBidPos.setText(infoBitPos);

		this.packColumns(m_tblInfo);
	}

	private SettingsData displaySettingsDialog(SettingsData current) {
		return displaySettingsDialog(current, false);
	}

	private SettingsData displaySettingsDialog(SettingsData current, boolean firstRun) {
		SettingsDialog sd = new SettingsDialog(m_parent, current, firstRun);
		return sd.getData();
	}

	private ImportData displayImportWizard() {
		return displayImportWizard(null, null);
	}

	private ImportData displayImportWizard(ImportDialog.ImportPage iPrePage, ImportData iPreData) {
		ImportDialog dlgImport = null;
		if (iPreData != null && iPrePage != null) {
			dlgImport = new ImportDialog(m_parent, iPrePage, iPreData);
		} else {
			dlgImport = new ImportDialog(m_parent);
		}
		return dlgImport.getData();
	}

	private LoginResult displayLogin() {
		LoginResult result = LoginResult.UNKNOWN;
		LoginDialog dlgLogin = new LoginDialog(m_parent);
		boolean request = dlgLogin.loginRequest();
		if (request) {
			boolean valid = this.validateLogin(dlgLogin.getUser(), dlgLogin.getPass());
			if (valid) {
				result = LoginResult.LOGGED_IN;
				if (dlgLogin.isSaveChecked()) {
					writeLoginInfo(dlgLogin.getUser(), dlgLogin.getPass());
				} else {
					writeLoginInfo("", "");
				}
			} else {
				result = LoginResult.LOGIN_REQUEST;
				addLog("Could not login user \"" + dlgLogin.getUser() + "\"", LogState.ERROR);
				writeLoginInfo("", "");
			}
		} else {
			result = LoginResult.CANCEL;
			writeLoginInfo("", "");
		}
		return result;
	}

	private boolean validateLogin(String user, String pass) {
		if (m_servPro == null) {
			return false;
		}
		Config.updateServerList(user);
		boolean valid = m_servPro.validateAccount(user, pass);
		if (valid) {
			m_user = user;
			m_pass = pass;
			addLog(Utils.getRes("log_login_login") + "\"" + user + "\"");
			addLog(Utils.getRes("log_login_success"), LogState.SUCCESS);
		}
		return valid;
	}

	private void createIniFile() {
		try {
			File f = new File(getIniFilename());
			f.createNewFile();
			Ini ini = new Ini(new BufferedReader(new UnicodeReader(new FileInputStream(
					getIniFilename()), "UTF-8")));
			Profile.Section sec = ini.get("login");
			if (sec == null) {
				ini.add("general");
				ini.add("login");
				ini.get("login").put("user", "");
				ini.get("login").put("pass", "");

				ini.add("settings");
				ini.get("settings").put("paths", "");
				ini.get("settings").put("localdir", "\"" + Utils.getAppDir().concat(File.separator).concat("Projects") + "\"");
				ini.store(new FileWriter(getIniFilename()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
