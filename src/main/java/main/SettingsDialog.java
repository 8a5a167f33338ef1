/*
 * Builds and runs a modal SWT settings dialog in which the user lists executable or exporter
 * paths, picks a local directory and a UI language, and confirms with OK. The constructor creates
 * every widget and fills them from an existing SettingsData through loadData. It keeps
 * curData.clone() in m_data, may add auto-detected paths on first run, and then spins the
 * display's event loop until the shell is disposed, so it returns only after the dialog closes.
 * The OK listener writes the widgets back into m_data, splitting the single path list into
 * ordinary paths plus one isMxclPath and one isIndigoPath entry, and callers read the result
 * through getData. chooseMayaPath is a nested modal picker that the Add button uses to locate a
 * maya.env file.
 */
package main;

import Manager.AutoInstaller;

import java.io.File;
import java.util.Set;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

import utils.Utils;

public class SettingsDialog {

	/**
	 * Blocks until the dialog is closed. Widgets are built first, then loadData fills them,
	 * because it needs m_lstPaths, m_txtLocalDir and m_cbLanguage to exist, and only then does the
	 * local event loop run. A null curData starts from a fresh SettingsData; firstRun hides the
	 * local-directory group and pre-fills detected paths.
	 */
	public SettingsDialog(final Shell parent, SettingsData curData, boolean firstRun) {
		
		// Labels for the Add type selector. Their order fixes the selection indices the Add
		// handler switches on, 0 through 8, and index 2 is the one routed through chooseMayaPath.
		final String export_apps[] = {
			Utils.getRes("dlg_settings_cboaddnew_max"),
			Utils.getRes("dlg_settings_cboaddnew_c4d"),
			Utils.getRes("dlg_settings_cboaddnew_maya"),
			Utils.getRes("dlg_settings_cboaddnew_lwv"),
			Utils.getRes("dlg_settings_cboaddnew_mxw"),
			Utils.getRes("dlg_settings_cboaddnew_modo"),
			Utils.getRes("dlg_settings_cboaddnew_xsi"),
			Utils.getRes("dlg_settings_cboaddnew_blender"),
			Utils.getRes("dlg_settings_cboaddnew_indigo")
		};
		
		final Shell dlgSettings = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE | SWT.TOOL);
		dlgSettings.setSize(580, 680);

		
		Monitor primary = parent.getDisplay().getPrimaryMonitor();
		Rectangle bounds = primary.getBounds();
		Rectangle rect = dlgSettings.getBounds();
			
		// Centres the shell on the primary monitor: for a 1920x1080 monitor at origin 0,0 the
		// 580x680 shell lands at x = (1920 - 580) / 2 = 670 and y = (1080 - 680) / 2 = 200.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
			
		dlgSettings.setLocation(x, y);
		dlgSettings.setText(Utils.getRes("dlg_settings_title"));	
		

		// Only one TabItem, the paths tab, is ever added to this folder.
		m_tabSettings = new TabFolder(dlgSettings, SWT.NONE);

		
		// *** *** *** Tab Paths *** *** ***

		GridLayout layCompPaths = new GridLayout();
		layCompPaths.numColumns = 1;
		
		GridData gdCompPaths = new GridData();
		
		gdCompPaths.verticalAlignment = GridData.FILL;
		gdCompPaths.horizontalAlignment = GridData.FILL;
		gdCompPaths.grabExcessVerticalSpace = true;
		gdCompPaths.grabExcessHorizontalSpace = true;
		
		Composite compTabPaths = new Composite(m_tabSettings, SWT.NONE);
		
		compTabPaths.setLayout(layCompPaths);
		compTabPaths.setLayoutData(gdCompPaths);
		
		
		// Paths
		
		GridLayout layGrpPaths = new GridLayout();
		layGrpPaths.numColumns = 3;
		
		GridData gdGroupPaths = new GridData();
		
		gdGroupPaths.verticalAlignment = GridData.FILL;
		gdGroupPaths.horizontalAlignment = GridData.FILL;
		gdGroupPaths.grabExcessVerticalSpace = true;
		gdGroupPaths.grabExcessHorizontalSpace = true;
		
		Group grpPaths = new Group(compTabPaths, SWT.SHADOW_ETCHED_IN);
		
		grpPaths.setText(Utils.getRes("dlg_settings_lblinfo_title"));
		grpPaths.setLayoutData(gdGroupPaths);
		grpPaths.setLayout(layGrpPaths);
		
		
		// Paths / notification
		
		boolean showInfo = curData == null || curData.paths.length == 0;
		
		// The introductory label appears only when there is no previous data or it has no ordinary
		// paths. curData.paths does not include the separately stored mxclPath and indigoPath, so
		// those alone still count as empty.
		if (showInfo) {

			GridData gdLblInfo = new GridData();
			
			gdLblInfo.horizontalSpan = 3;
			// A small width hint combined with FILL and WRAP lets the label wrap to the group
			// width instead of requesting its full one-line width.
			gdLblInfo.widthHint = 50;
			gdLblInfo.horizontalAlignment = GridData.FILL;
			
			Label lblInfo = new Label(grpPaths, SWT.WRAP);

			lblInfo.setText(Utils.getRes("dlg_settings_lblinfo_text"));
			lblInfo.setLayoutData(gdLblInfo);
		}
			

		GridData gdLblCloseApps = new GridData();
		

		gdLblCloseApps.horizontalSpan = 3;
		// Without the info label, the close-apps warning is the first row, so its top indent drops
		// from 10 to 0.
		gdLblCloseApps.verticalIndent = showInfo ? 10 : 0;
		gdLblCloseApps.widthHint = 50;
		gdLblCloseApps.horizontalAlignment = GridData.FILL;
		
		Label lblCloseApps = new Label(grpPaths, SWT.WRAP);

		lblCloseApps.setText(Utils.getRes("dlg_settings_lblcloseapps"));
		lblCloseApps.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_RED));
		lblCloseApps.setLayoutData(gdLblCloseApps);
		
		
		// Paths / type
		
		GridData gdLblAddNew = new GridData();
		
		gdLblAddNew.verticalIndent = 10;
		
		Label lblAddNew = new Label(grpPaths, SWT.WRAP);
		
		lblAddNew.setText(Utils.getRes("dlg_settings_lbladdnew"));
		lblAddNew.setLayoutData(gdLblAddNew);

		
		// Paths / cboType
		
		GridData gdCboType = new GridData();
		
		gdCboType.grabExcessHorizontalSpace = true;
		gdCboType.horizontalAlignment = GridData.FILL;
		gdCboType.verticalIndent = 10;
		
		// Read-only, so the user can pick only one of export_apps; select(0) makes sure
		// getSelectionIndex is not -1 at the start.
		m_cboType = new Combo(grpPaths, SWT.READ_ONLY | SWT.DROP_DOWN);
		
		m_cboType.setItems(export_apps);
		m_cboType.select(0);
		m_cboType.setVisibleItemCount(export_apps.length);
		m_cboType.setLayoutData(gdCboType);
		m_cboType.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event e) {
				
				// Keeps Add enabled only while a type is selected; with the read-only, preselected
				// combo this stays true.
				m_btnAddPath.setEnabled(m_cboType.getSelectionIndex() != -1);
			}
			
		});
		
		
		// Paths / AddPath Button
		
		GridData gdBtnAddPath = new GridData();
		
		gdBtnAddPath.horizontalAlignment = GridData.END;
		gdBtnAddPath.minimumWidth = 60;
		gdBtnAddPath.widthHint = 80;
		gdBtnAddPath.verticalIndent = 10;
		
		m_btnAddPath = new Button(grpPaths, SWT.PUSH);
		
		m_btnAddPath.setText(Utils.getRes("dlg_settings_btnaddpath"));
		m_btnAddPath.setLayoutData(gdBtnAddPath);
		m_btnAddPath.setEnabled(true);
		m_btnAddPath.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event e) {
				
				// The selected index decides the filter and whether the chooseMayaPath flow runs.
				// The handler splits on Utils.getOs: the MAC branch sets only a filter name, while
				// other systems also set extension filters and check that the file exists.
				if (m_cboType.getSelectionIndex() >= 0) {
					
					String fname;
					FileDialog dlgFile = new FileDialog(parent, SWT.APPLICATION_MODAL);
					
					boolean noFileSelection = false;
					if (Utils.getOs() == RebusManager.OS.MAC) {
					
						fname = "";
						String filter_name = "";
						
						// Maps the combo index to a resource string that becomes the file dialog's
						// filter name; no extension filter is set on MAC.
						switch (m_cboType.getSelectionIndex()) {
						
						case 0: // max
							
							filter_name = Utils.getRes("type_3ds");
							
							break;
							
						case 1: // c4d
							
							filter_name = Utils.getRes("type_c4d");
							
							break;
							
						case 2: // maya
							
							filter_name = Utils.getRes("type_maya");
							
							break;
							
						case 3: // lwv
							
							filter_name = Utils.getRes("type_lwv");
							
							break;
							
						case 4: // mxw
							
							filter_name = Utils.getRes("type_mxw");
							
							break;
							
						case 5: // modo
							
							filter_name = Utils.getRes("type_modo");
							
							break;
							
						case 6: // xsi
							
							filter_name = Utils.getRes("type_xsi");
							
							break;
						
						case 7: // blender
							
							filter_name = Utils.getRes("type_blender");
							
							break;
							
						case 8: // indigo
							
							filter_name = Utils.getRes("type_indigo");
							
							break;
							
						default: 
							
							break;
							
						}

						// Index 2 replaces the switch's filter name and first asks chooseMayaPath
						// for a maya.env path. A non-empty answer sets noFileSelection, so the
						// file dialog is skipped; an empty one shows a hint and falls through to
						// the file dialog.
						if (m_cboType.getSelectionIndex() == 2)
						{
							filter_name = "Maya Environment (maya.env)";
							
							fname = chooseMayaPath(dlgSettings);
							if (fname.length() > 0) {
								
								noFileSelection = true;
							}
							else {
							
								MessageBox msgBox = new MessageBox(dlgSettings, SWT.ICON_INFORMATION);
								
								msgBox.setText(Utils.getRes("dlg_settings_msgbox_maya_title"));
								msgBox.setMessage(Utils.getRes("dlg_settings_msgbox_maya_mac"));
								
								msgBox.open();
							}
						}
						
						String[] name = new String[1];

						name[0] = filter_name;
						
						dlgFile.setFilterNames (name);
						
						// Opens the file dialog unless chooseMayaPath already supplied a path;
						// FileDialog.open returns null when the user cancels.
						if (noFileSelection == false || fname.length() == 0) {
					
							fname = dlgFile.open();
						}
						
						if (fname != null && fname.length() > 0) {
							
							// The settings shell can be disposed while a nested dialog runs, so
							// return before touching its widgets.
							if (dlgSettings.isDisposed())
								return;
							
							// check path validity
							
							if (Utils.isC4DPath(fname) == false &&
								Utils.isMaxPath(fname) == false &&
								Utils.isMayaPath(fname) == false &&
								Utils.isXSIPath(fname) == false &&
								Utils.isLightwavePath(fname) == false &&
								Utils.isMxclPath(fname) == false &&
								Utils.isModoPath(fname) == false &&
								Utils.isBlenderPath(fname) == false && 
								Utils.isIndigoPath(fname) == false) {
								
								// Reached when the chosen path matches none of the nine Utils path
								// predicates; the list is left unchanged.
								MessageBox msgBox = new MessageBox(dlgSettings, SWT.ICON_WARNING);
								
								msgBox.setText(Utils.getRes("dlg_settings_msgbox_invpath_title"));
								msgBox.setMessage(Utils.getRes("dlg_settings_msgbox_invpath"));
								
								msgBox.open();
								
							} else {
							
								// Exact-string duplicates are ignored. On MAC, no existence check
								// and no single-entry rule for isMxclPath or isIndigoPath paths is
								// applied before adding.
								if (m_lstPaths.indexOf(fname) == -1) {
								
									m_lstPaths.add(fname);
								}
							}
						}
					} 
					else {
						
						// Non-MAC branch with the same index-2 flow, but the file dialog also gets
						// an extension filter: *.env for index 2 and *.exe for every other type.
						fname = "";
						
						String[] name;
						String[] ext;

						if (m_cboType.getSelectionIndex() == 2)
						{
							name = new String[1];
							name[0] = "Maya Environment (maya.env)";
							
							ext = new String[1];
							ext[0] = "*.env";
							
							fname = chooseMayaPath(dlgSettings);							
							if (fname.length() > 0) {
								
								noFileSelection = true;
							}
							else {
							
								MessageBox msgBox = new MessageBox(dlgSettings, SWT.ICON_INFORMATION);
								
								msgBox.setText(Utils.getRes("dlg_settings_msgbox_maya_title"));
								msgBox.setMessage(Utils.getRes("dlg_settings_msgbox_maya_win"));
								
								msgBox.open();
							}
						
						}
						else {
							
							name = new String[1];
							name[0] = "Executeables (*.exe)";
							
							ext = new String[1];
							ext[0] = "*.exe";
						}
						
						dlgFile.setFilterNames (name);
						dlgFile.setFilterExtensions (ext);
						
						// Same skip rule as the MAC branch; the disposal check here runs only when
						// the file dialog actually opened.
						if (noFileSelection == false || fname.length() == 0) {
						
							fname = dlgFile.open();
							
							if (dlgSettings.isDisposed())
								return;
						}
						
						if (fname != null && fname.length() > 0) {
							
							// check path validity
							
							File f = new File(fname);
							
							// The path must name an existing regular file, so a directory or a
							// missing path is dropped with no message.
							if (f != null && f.exists() && f.isFile()) {
								
								if (Utils.isC4DPath(fname) == false &&
									Utils.isMaxPath(fname) == false &&
									Utils.isMayaPath(fname) == false &&
									Utils.isXSIPath(fname) == false &&
									Utils.isLightwavePath(fname) == false &&
									Utils.isMxclPath(fname) == false &&
									Utils.isModoPath(fname) == false &&
									Utils.isBlenderPath(fname) == false && 
									Utils.isIndigoPath(fname) == false) {
									
									MessageBox msgBox = new MessageBox(dlgSettings, SWT.ICON_WARNING);
									
									msgBox.setText(Utils.getRes("dlg_settings_msgbox_invpath_title"));
									msgBox.setMessage(Utils.getRes("dlg_settings_msgbox_invpath"));
									
									msgBox.open();
									
								} else {
									
									// At most one isMxclPath entry may be in the list, since OK
									// stores it in the single mxclPath field. A second one is
									// rejected with an error, and the handler returns without
									// adding it.
									if (Utils.isMxclPath(fname)) {
										
										for (String path : m_lstPaths.getItems()) {
									
											if (Utils.isMxclPath(path)) {
												
												MessageBox msgBox = new MessageBox(dlgSettings, SWT.ICON_ERROR);
												
												msgBox.setText("Error");
												msgBox.setMessage(Utils.getRes("dlg_settings_mxcl_error"));
												
												msgBox.open();
												
												return;
											}
										}
									}
									
									// Same single-entry rule for isIndigoPath, which maps to the
									// single indigoPath field.
									if (Utils.isIndigoPath(fname)) {
										
										for (String path : m_lstPaths.getItems()) {
									
											if (Utils.isIndigoPath(path)) {
												
												MessageBox msgBox = new MessageBox(dlgSettings, SWT.ICON_ERROR);
												
												msgBox.setText("Error");
												msgBox.setMessage(Utils.getRes("dlg_settings_indigo_error"));
												
												msgBox.open();
												
												return;
											}
										}
									}
									
									// Reached only when no rule rejected the path; exact
									// duplicates are skipped.
									if (m_lstPaths.indexOf(fname) == -1) {
									
										m_lstPaths.add(fname);
									}
								}
							}
						} 
					}
				}
			}
		});

		
		// Paths / lstPaths
		
		GridData gdLstPaths = new GridData();
		
		// Spans the first two of the group's three columns, so the delete button sits in the third
		// column beside it.
		gdLstPaths.horizontalSpan = 2;
		gdLstPaths.verticalIndent = 20;
		
		gdLstPaths.verticalAlignment = GridData.FILL;
		gdLstPaths.horizontalAlignment = GridData.FILL;
		gdLstPaths.grabExcessVerticalSpace = true;
		gdLstPaths.grabExcessHorizontalSpace = true;
		
		// SINGLE selection means the delete handler removes at most one index. The Add listener
		// registered above reads this field only when clicked, by which time it is assigned.
		m_lstPaths = new List(grpPaths, SWT.V_SCROLL | SWT.BORDER | SWT.SINGLE);
		
		m_lstPaths.setLayoutData(gdLstPaths);

		
		// Paths / DeletePathButton
		
		GridData gdBtnDelPath = new GridData();
		
		gdBtnDelPath.horizontalAlignment = GridData.END;
		gdBtnDelPath.minimumWidth = 60;
		gdBtnDelPath.widthHint = 80;
		
		Button btnDelPath = new Button(grpPaths, SWT.PUSH);
		
		btnDelPath.setText(Utils.getRes("dlg_settings_btndelpath"));
		btnDelPath.setLayoutData(gdBtnDelPath);
		btnDelPath.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event e) {
				
				// getSelectionIndex is meaningful only when something is selected, hence the count
				// check.
				if (m_lstPaths.getSelectionCount() > 0)
					m_lstPaths.remove(m_lstPaths.getSelectionIndex());
			}
			
		});
		
		
		// LocalDirectory
		
		GridLayout glGrpLocalDir = new GridLayout();
		glGrpLocalDir.numColumns = 3;
		
		GridData gdGroupLocalDir = new GridData();
		
		gdGroupLocalDir.horizontalAlignment = GridData.FILL;
		gdGroupLocalDir.verticalIndent = 10;
		
		Group grpLocalDir = new Group(compTabPaths, SWT.SHADOW_ETCHED_IN);
		
		// On first run the group is hidden and disabled, and heightHint 0 collapses its row so it
		// leaves no gap. m_txtLocalDir still exists and is still read on OK.
		if (firstRun) {
			
			grpLocalDir.setVisible(false);
			grpLocalDir.setEnabled(false);
			
			gdGroupLocalDir.heightHint = 0;
		}

		
		grpLocalDir.setText(Utils.getRes("dlg_settings_grplocaldir_title"));
		grpLocalDir.setLayoutData(gdGroupLocalDir);
		grpLocalDir.setLayout(glGrpLocalDir);
		
		
		// LocalDir / notification
		
		GridData gdLblLocalInfo = new GridData();
		
		gdLblLocalInfo.horizontalSpan = 3;
		gdLblLocalInfo.widthHint = 50;
		// Fixed height gives the wrapped notice room for several lines, while widthHint 50 with
		// FILL lets its width follow the group.
		gdLblLocalInfo.heightHint = 60;
		gdLblLocalInfo.horizontalAlignment = GridData.FILL;
		
		Label lblLocalInfo = new Label(grpLocalDir, SWT.WRAP);

		lblLocalInfo.setText(Utils.getRes("dlb_settings_lbllocalinfo"));
		lblLocalInfo.setLayoutData(gdLblLocalInfo);
		
		
		// LocalDir / LocalDirLabel
		
		GridData gdLblLocalDir = new GridData();
		
		gdLblLocalDir.verticalIndent = 10;
		
		Label lblLocalDir = new Label(grpLocalDir, SWT.WRAP);
		
		lblLocalDir.setText(Utils.getRes("dlg_settings_lbllocaldir"));
		lblLocalDir.setLayoutData(gdLblLocalDir);
		

		// LocalDir / TxtLocalDir
		
		GridData gdTxtLocalDir = new GridData();
		
		gdTxtLocalDir.widthHint = 100;
		gdTxtLocalDir.grabExcessHorizontalSpace = true;
		gdTxtLocalDir.horizontalAlignment = GridData.FILL;
		gdTxtLocalDir.verticalIndent = 10;
		
		m_txtLocalDir = new Text(grpLocalDir, SWT.BORDER);
		
		m_txtLocalDir.setLayoutData(gdTxtLocalDir);

		
		// LocalDir / BtnLocalDirBrowse
		
		GridData gdBtnLocalDirBrowse = new GridData();
		
		gdBtnLocalDirBrowse.minimumWidth = 35;
		gdBtnLocalDirBrowse.widthHint = 45;
		gdBtnLocalDirBrowse.horizontalAlignment = GridData.CENTER;
		gdBtnLocalDirBrowse.verticalIndent = 10;
		
		Button btnLocalDirBrowse = new Button(grpLocalDir, SWT.PUSH);
		
		btnLocalDirBrowse.setText(Utils.getRes("dlg_settings_btnlocaldirbrowse"));
		btnLocalDirBrowse.setLayoutData(gdBtnLocalDirBrowse);
		// The GridLayout sets the button's position and size on layout, replacing these bounds.
		btnLocalDirBrowse.setBounds(10, 10, 20, 20);
		btnLocalDirBrowse.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event e) {
				
				DirectoryDialog dlgDir = new DirectoryDialog(parent, SWT.APPLICATION_MODAL);
				
				dlgDir.setMessage(Utils.getRes("dlg_settings_dlgdir_message"));

				// Returns null when the user cancels.
				String dir = dlgDir.open();
				
				if (dlgSettings.isDisposed())
					return;
				
				if (dir != null && dir.length() > 0) {
					
					// check local path
					File f = new File(dir);
					
					// Only an existing path is copied in; otherwise the field keeps its previous
					// text. Text typed directly into the field is stored on OK without this check.
					if (f.exists())
						m_txtLocalDir.setText(dir);
				}
				
				// Focus returns to the field whether or not a directory was chosen.
				m_txtLocalDir.setFocus();
			}
			
		});	
		
		
		// Default language
		
		GridData gdGroupLanguage = new GridData();
		
		gdGroupLanguage.horizontalAlignment = GridData.FILL;
		gdGroupLanguage.grabExcessHorizontalSpace = true;
		
		Group grpLanguage = new Group(compTabPaths, SWT.SHADOW_ETCHED_IN);
		
		grpLanguage.setText(Utils.getRes("dlg_settings_lbllanguage_title"));
		grpLanguage.setLayoutData(gdGroupLanguage);
		// Reuses the paths group's three-column GridLayout instance. The label takes the first
		// cell, and the combo, spanning three columns, wraps onto its own row below it.
		grpLanguage.setLayout(layGrpPaths);

		
		GridData gdCbLanguage = new GridData();
		
		gdCbLanguage.horizontalSpan = 3;
		gdCbLanguage.grabExcessHorizontalSpace = true;
		gdCbLanguage.verticalIndent = 20;

		
		Label lblLanguage = new Label(grpLanguage, SWT.WRAP);
		
		lblLanguage.setText(Utils.getRes("dlg_settings_lbllanguage"));
		
		m_cbLanguage = new Combo(grpLanguage, SWT.READ_ONLY | SWT.DROP_DOWN);
		
		m_cbLanguage.setItems(new String[] {	Utils.getRes("dlg_settings_lang_english"), 
												Utils.getRes("dlg_settings_lang_german"),
												Utils.getRes("dlg_settings_lang_chinese"),
												Utils.getRes("dlg_settings_lang_spanish"),
												Utils.getRes("dlg_settings_lang_portuguese"),
												Utils.getRes("dlg_settings_lang_russian"),
												Utils.getRes("dlg_settings_lang_korean"),
												Utils.getRes("dlg_settings_lang_japan"),
												Utils.getRes("dlg_settings_lang_french"),
												Utils.getRes("dlg_settings_lang_italian"),
												Utils.getRes("dlg_settings_lang_turkish")});
		
		// Language codes parallel to the combo items: combo index i maps to languages[i], so the
		// second item gives "de". Both lists must keep the same order and length.
		String[] languages = {"en", "de", "zh", "es", "pt", "ru", "ko", "ja", "fr", "it", "tr"};
		
		// Stored on the widget so the OK handler and loadData can map between index and code.
		m_cbLanguage.setData(languages);
		
		// The first entry stays selected unless loadData finds a matching code.
		m_cbLanguage.select(0);
		m_cbLanguage.setLayoutData(gdCbLanguage);
		m_cbLanguage.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event e) {
				
				// Only shows a notice. The chosen code is written to m_data.language on OK, not
				// here.
				MessageBox msgBox = new MessageBox(dlgSettings, SWT.ICON_INFORMATION);
				
				msgBox.setText(Utils.getRes("dlg_settings_msgbox_language_title"));
				msgBox.setMessage(Utils.getRes("dlg_settings_msgbox_language"));
				
				msgBox.open();
			}
			
		});
		
		
		// *** *** ***
		
		TabItem tabitmPaths = new TabItem(m_tabSettings, SWT.NONE);
		
		tabitmPaths.setText(Utils.getRes("dlg_settings_tabpaths"));
		tabitmPaths.setControl(compTabPaths);

		GridData gd_tabs = new GridData();
		
		gd_tabs.verticalAlignment = GridData.FILL;
		gd_tabs.horizontalAlignment = GridData.FILL;
		gd_tabs.grabExcessVerticalSpace = true;
		gd_tabs.grabExcessHorizontalSpace = true;
		// Keeps the tab area at least 400 pixels high under the dialog's one-column GridLayout.
		gd_tabs.minimumHeight = 400;
		
		m_tabSettings.setLayoutData(gd_tabs);

		
		// bottom buttons composite
		
		GridLayout layCompBtn = new GridLayout();
		layCompBtn.numColumns = 2;
		
		GridData gdCompBtn = new GridData();
		
		gdCompBtn.verticalIndent = 10;
		gdCompBtn.grabExcessHorizontalSpace = true;
		// Right-aligns the OK/Cancel row.
		gdCompBtn.horizontalAlignment = SWT.END;
		
		Composite compButtons = new Composite(dlgSettings, SWT.NONE);
		
		compButtons.setLayout(layCompBtn);
		compButtons.setLayoutData(gdCompBtn);

		// ok button
		
		GridData gdBtnOk = new GridData();
		
		gdBtnOk.grabExcessHorizontalSpace = true;
		gdBtnOk.minimumWidth = 80;
		
		Button btnOk = new Button(compButtons, SWT.PUSH);
		btnOk.setText(Utils.getRes("dlg_settings_btnok"));
		btnOk.setLayoutData(gdBtnOk);
		
		// cancel button
		
		GridData gdBtnCancel = new GridData();
		
		gdBtnCancel.grabExcessHorizontalSpace = true;
		gdBtnCancel.minimumWidth = 80;
		
		Button btnCancel = new Button(compButtons, SWT.PUSH);
		btnCancel.setLayoutData(gdBtnCancel);
		btnCancel.setText(Utils.getRes("dlg_settings_btncancel"));
			
		
		// ok button click
		
		btnOk.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event e) {
				
				// save data
				
				String[] paths = m_lstPaths.getItems();
				// Splits the single list back into the three fields loadData merged. isMxclPath
				// entries go to mxclPath (tested first), isIndigoPath entries go to indigoPath,
				// and the rest go to paths in list order. If several entries match one predicate,
				// the last one wins.
				Vector<String> tmpPaths = new Vector<String>();
				
				boolean hasMxclPath = false;
				boolean hasIndigoPath = false;
				
				for (String path : paths) {
					
					if (Utils.isMxclPath(path)) {
						
						m_data.mxclPath = path;
						hasMxclPath = true;
						
					} else if (Utils.isIndigoPath(path)) {
						
						m_data.indigoPath = path;
						hasIndigoPath = true;
						
					} else {
						
						tmpPaths.add(path);
					}
				}
				
				// string for mxcl command line path has been removed
				if (hasMxclPath == false)
					m_data.mxclPath = "";
				
				// string for indigo command line path has been removed
				if (hasIndigoPath == false)
					m_data.indigoPath = "";
				
				// Builds a fresh array sized to the remaining entries; an empty list gives a
				// zero-length array, not null. localDir is taken exactly as typed.
				m_data.paths = tmpPaths.toArray(new String[tmpPaths.size()]);
				m_data.localDir = m_txtLocalDir.getText();
					
				String[] languages = (String[]) m_cbLanguage.getData();
				// The read-only combo always has a selection here, so the index lies within
				// languages. close disposes the shell, which ends the constructor's event loop.
				m_data.language = languages[m_cbLanguage.getSelectionIndex()];
					
				dlgSettings.close();	
			}
			
		});
		
		
		// cancel button click
		
		btnCancel.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event e) {
				
				// Closes without writing back, so getData returns the clone or fresh SettingsData
				// as it was at construction.
				dlgSettings.close();
			}
			
		});

		
		// dialog layout
		
		GridLayout settingsLayout = new GridLayout();
		settingsLayout.numColumns = 1;
		
		dlgSettings.setLayout(settingsLayout);
		
		// Pressing Enter in the dialog triggers OK.
		dlgSettings.setDefaultButton(btnOk);
		
		// load imported data
		if (curData == null)
			m_data = new SettingsData();
		else {
			
			// Widgets must already exist for loadData. m_data then holds curData.clone(), the
			// object the OK handler writes into and getData returns.
			loadData(curData);
			m_data = curData.clone();
		}
		
		
		// auto install
		
		if (firstRun) {
			
			// Detected paths are kept only if they match one of the nine path predicates. They are
			// appended without the duplicate and single-entry checks the Add button applies.
			Set<String> paths = AutoInstaller.findInstalledApps();
			
			for (String path : paths) {
				
				if (Utils.isC4DPath(path) || Utils.isMaxPath(path) ||
					Utils.isMayaPath(path) || Utils.isXSIPath(path) ||
					Utils.isLightwavePath(path) || Utils.isMxclPath(path) ||
					Utils.isModoPath(path) == true ||
					Utils.isBlenderPath(path) || Utils.isIndigoPath(path)) {
					
					m_lstPaths.add(path);
				}
			}
			
			selectTab(1);
			// Gives keyboard focus to the path list.
			m_lstPaths.setFocus();
		}
		
		
		// run
		
		dlgSettings.open();
		
		// blocks until dialog is closed
		
		while (!dlgSettings.isDisposed()) {
		    
			// Standard SWT modal loop: dispatch pending events and sleep when there are none,
			// until OK, Cancel or the close box disposes the shell.
			if (!parent.getDisplay().readAndDispatch())
		        parent.getDisplay().sleep();
		}
		
	}

	/**
	 * Returns the clone or fresh SettingsData, which holds edited values only if OK was pressed
	 * before the constructor returned.
	 */
	public SettingsData getData() {
		
		return m_data;
	}
	
	/**
	 * Ignores a null folder and out-of-range indices; with the single paths tab, only index 0
	 * changes the selection.
	 */
	public void selectTab(int index) {
		
		if (m_tabSettings != null && index >= 0 && index < m_tabSettings.getItemCount())
			m_tabSettings.setSelection(index);
	}
	
	/**
	 * Runs its own modal loop and returns a full maya.env path built from the chosen folder name.
	 * It returns an empty string when the first, manual entry is selected or no folders were
	 * found.
	 */
	private String chooseMayaPath(final Shell parent) {
		
		final Shell dlgMaya = new Shell(parent, SWT.DIALOG_TRIM | 
												SWT.APPLICATION_MODAL | SWT.TOOL);
		
		// A one-element array lets the anonymous selection listener set the value this method
		// returns.
		final String result[] = new String[1];
		result[0] = "";
		
		dlgMaya.setSize(380, 150);
		
		
		Monitor primary = parent.getDisplay().getPrimaryMonitor();
		Rectangle bounds = primary.getBounds();
		Rectangle rect = dlgMaya.getBounds();
			
		// Same primary-monitor centring as the settings shell: a 1920-wide monitor at x 0 gives x
		// = (1920 - 380) / 2 = 770.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
			
		dlgMaya.setLocation(x, y);
		dlgMaya.setText(Utils.getRes("dlg_settings_maya_title"));	
		

		GridLayout glGrpMaya = new GridLayout();
		glGrpMaya.numColumns = 3;
		
		GridData gdHead = new GridData();
		
		gdHead.horizontalSpan = 3;
		gdHead.grabExcessHorizontalSpace = true;
		gdHead.horizontalAlignment = GridData.FILL;
		
		Label lblHead = new Label(dlgMaya, SWT.WRAP);
		lblHead.setText(Utils.getRes("dlg_settings_maya_description") + "\n\n");
		lblHead.setLayoutData(gdHead);
		

		GridData gdFill = new GridData();
		
		gdFill.horizontalSpan = 1;
		gdFill.grabExcessHorizontalSpace = true;
		gdFill.horizontalAlignment = GridData.FILL;
		
		GridData gdNoFill = new GridData();
		
		gdNoFill.horizontalSpan = 1;
		gdNoFill.grabExcessHorizontalSpace = false;
		
		Label lblMayaInsts = new Label(dlgMaya, SWT.NONE);
		lblMayaInsts.setText(Utils.getRes("dlg_settings_maya_cbodesc"));
		lblMayaInsts.setLayoutData(gdNoFill);
		

		// Index 0 is always the manual entry; each later item is the name of a subfolder of
		// mayaRoot.
		final Combo cboMayaInsts = new Combo(dlgMaya, SWT.NONE);
		cboMayaInsts.add(Utils.getRes("dlg_settings_maya_cbo_manually"));
		
		
		// find existing maya installations
		
		boolean isMac = (Utils.getOs() == RebusManager.OS.MAC);
		// MAC looks under the user's Library/Preferences tree; other systems look under the
		// documents folder that AutoInstaller reports.
		final String macMayaRoot = System.getProperty("user.home") + File.separator + "Library" + 
									File.separator + "Preferences" + File.separator + 
									"Autodesk" + File.separator + "maya";
		
		final String winMayaRoot = AutoInstaller.getWinDocumentsFolder() + File.separator + "maya";
		final String mayaRoot = (isMac) ? macMayaRoot : winMayaRoot;
		
		final File fMayaRoot = new File(mayaRoot);
		
		if (fMayaRoot.exists() && fMayaRoot.isDirectory()) {
			
			// Only subfolders that directly contain a Maya.env file are offered.
			for (File fMayaRootChild : fMayaRoot.listFiles()) {
				
				if (fMayaRootChild.isDirectory()) {
					
					File fMayaEnv = new File(fMayaRootChild.getAbsolutePath() + File.separator + "Maya.env");
					
					if (fMayaEnv.exists() && fMayaEnv.isFile()) {
						
						cboMayaInsts.add(fMayaRootChild.getName());
					}
				}
			}
		}
		
		cboMayaInsts.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event e) {
				
				result[0] = "";
				
				// Index 0 leaves the result empty; choosing a folder named v1 yields
				// mayaRoot/v1/maya.env.
				if (cboMayaInsts.getSelectionIndex() > 0)
					result[0] = mayaRoot + File.separator + cboMayaInsts.getText() + File.separator + "maya.env";
			}
		});

		
		// default: select last entry
		
		cboMayaInsts.select(cboMayaInsts.getItemCount() - 1);
		// Selecting in code fires no event, so the listener is notified by hand to set result from
		// the default last entry. With no folders found, that entry is the manual one, which
		// leaves result empty.
		cboMayaInsts.notifyListeners(SWT.Selection, new Event());
		
		
		cboMayaInsts.setLayoutData(gdFill);
		
		
		// *** *** ***
		
		Button btnMayaInst = new Button(dlgMaya, SWT.NONE);
		
		btnMayaInst.setText(Utils.getRes("dlg_settings_maya_btn_select"));
		btnMayaInst.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event e) {
				
				// Closing, by this button or the close box, keeps whatever result the current
				// selection set.
				dlgMaya.close();	
			}
			
		});
		
		
		// run
		
		dlgMaya.setLayout(glGrpMaya);
		
		dlgMaya.open();
		
		// blocks until dialog is closed
		
		while (!dlgMaya.isDisposed()) {
		    
			if (!parent.getDisplay().readAndDispatch())
		        parent.getDisplay().sleep();
		}
		
		return result[0];
	}
	
	private void loadData(SettingsData data) {
		
		if (data == null)
			return;
		
		// setItems replaces the list with data.paths. The separately stored mxclPath and
		// indigoPath are then appended, so all paths appear in one list for editing, and OK splits
		// them out again.
		m_lstPaths.setItems(data.paths);
		
		if (data.mxclPath != null && data.mxclPath.length() > 0)
			m_lstPaths.add(data.mxclPath);
		
		if (data.indigoPath != null && data.indigoPath.length() > 0)
			m_lstPaths.add(data.indigoPath);
		
		m_txtLocalDir.setText(data.localDir);

		String[] languages = (String[]) m_cbLanguage.getData();
		
		// Selects the index whose code equals data.language; with no match, the earlier select(0)
		// stays.
		for (int i=0; i<languages.length; i++)
			if (languages[i].compareTo(data.language) == 0)
				m_cbLanguage.select(i);
	}

	
	/**
	 * Set to a fresh SettingsData or a clone in the constructor; the OK handler writes into it.
	 */
	private SettingsData m_data = null;
	
	private Combo m_cbLanguage;
	private Combo m_cboType;
	private Button m_btnAddPath;
	private TabFolder m_tabSettings;
	private List m_lstPaths;
	private Text m_txtLocalDir;

}
