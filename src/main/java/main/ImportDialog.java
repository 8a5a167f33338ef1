/*
 * Runs a modal SWT wizard that collects the settings for importing a render project and hands them
 * back as an ImportData. The constructor builds every page composite up front and then runs its
 * own event loop, so it returns only after the shell is disposed; getData is read afterwards and
 * is null unless Finish completed. Choosing a type radio resets the fields and fills m_skipPages
 * through setRoute, and prevPage and nextPage walk ImportPage in declaration order past the
 * skipped pages. Each edit re-runs the validators, which decide whether Next and Finish are
 * enabled.
 */
package main;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import main.ImportData.ImportMaxwellTableData;
import main.ImportData.ImportType;
import main.RebusManager.LogState;
import main.RebusManager.OS;
import project.MaxwellProject;
import project.MaxwellProject.MaxwellBenchmarkResult;
import project.MaxwellProject.MaxwellProjectInfo;
import project.Project;

import utils.Utils;

public class ImportDialog {

	//Sampling Level min
	private final float SL_MIN = 3.0f;
	/**
	 * Together with SL_MIN these are the inclusive bounds validateSamplingLevel applies to the
	 * options page and to every checked table row, so 3 and 50 pass while 2.9 and 50.1 fail.
	 */
	private final float SL_MAX = 50.0f;
	/**
	 * Only a warning threshold: a checked row whose valid SL lies below 14 makes validateMxwTable
	 * show m_txtMxwTableLowSl, but the row still counts as valid.
	 */
	private final float SL_LOW = 14.0f;

	//samples per pixel for indigo
	private final float SPP_MIN = 1.0f;
	/**
	 * With SPP_MIN this bounds validateIndigoSpp inclusively, from 1 to 1000000 samples per pixel.
	 */
	private final float SPP_MAX = 1000000.0f;
	private final float SPP_LOW = 0.0f;
	
	//Maxwell Renderpoints min
	private final float RP_MIN = 3.0f;
	/**
	 * With RP_MIN this is the inclusive range checked by validateMxwMaxRp and validateIndigoMaxRp;
	 * a maximum of 2.5 is rejected and 3 is accepted.
	 */
	private final float RP_MAX = 1000000.0f;
	/**
	 * Warning threshold only: a checked row with a valid maximum below 20 shows m_txtMxwTableLowRp
	 * without making the table invalid.
	 */
	private final float RP_LOW = 20.0f;

	/**
	 * checkManualCosts lets a MANUAL import go on only when the account's render points reach at
	 * least this value, and formats it into both of its messages.
	 */
	private final float MIN_MANUAL_RP = 39.0f;
	
	// Maxwell Table
	private static final int MXW_TBL_COL_CHK = 0;
	/**
	 * Column indices of m_tblMxw. The SL, RES, MAXRP and INFO indices also serve, turned into
	 * strings such as "2", as the TableItem data keys under which setMaxwellTableData stores each
	 * row's editor Text; clearMxwTable, getMaxwellTableData and updateMxwTableItem look the
	 * editors up by the same keys.
	 */
	private static final int MXW_TBL_COL_CAM = 1;
	private static final int MXW_TBL_COL_SL  = 2;
	private static final int MXW_TBL_COL_RES = 3;
	private static final int MXW_TBL_COL_MAXRP  = 4;
	private static final int MXW_TBL_COL_INFO = 5;

	final Shell m_dlgImport;
	
	/**
	 * The declaration order is the wizard order: prevPage and nextPage step through the ordinal
	 * values and stop only on pages not listed in m_skipPages.
	 */
	public enum ImportPage {
		PAGE_TYPE,
		PAGE_FILE,
		PAGE_OPTIONS,
		PAGE_COMMENT,
		PAGE_MXW_CAMS,
		PAGE_MXW_TABLE,
		PAGE_INDIGO
	}

	/**
	 * Filled by the Finish handler just before the shell closes; it stays null after Cancel, after
	 * closing the window, or when init returns without opening the dialog.
	 */
	ImportData	m_returnData = null;
	
	Label		m_lblHead	= null;
	Label		m_lblLog	= null;
	
	Button		m_btnPrev	= null;
	Button		m_btnNext	= null;
	Button		m_btnFinish	= null;

	Button		m_rdbTypeVue			= null;
	Button		m_rdbTypeMx				= null;
	Button		m_rdbTypeMxSequence		= null;
	Button		m_rdbTypeIndigo			= null;
	Button		m_rdbTypeFry			= null;
	Button		m_rdbTypeManual			= null;
	
	Text		m_txtFilePath						= null;
	
	Label		m_lblOptionsFramerange				= null;
	Label		m_lblOptionsFrameStart				= null;
	Label		m_lblOptionsFrameEnd				= null;
	Text		m_txtOptionsFrameStart				= null;
	Text		m_txtOptionsFrameEnd				= null;

	Label		m_lblOptionsQuality					= null;
	
	Text		m_txtOptionsSl						= null;
	Text		m_txtOptionsRp						= null;
	
	Label		m_rdbOptionsSl 						= null;
	Label		m_rdbOptionsRp						= null;	
		
	int			m_tmpMxwXres			= 0;
	int			m_tmpMxwYres			= 0;
	
	/**
	 * Set only when validateMaxwellFiles passes every check; textures found in the scene folder
	 * are stored as bare names, others as full paths, and getDataObject hands the array on.
	 */
	String[]	m_tmpMxsFiles			= null;		///< scene file and texture files of the Maxwell scene
	/**
	 * Version string read from the scene info; isMaxwellV2 parses it as a float to decide which
	 * resolution editors may be enabled.
	 */
	String		m_tmpMxsVersion			= "";
	
	Label		m_lblOptionsOutput					= null;
	Text		m_txtOptionsOutput					= null;
	Text		m_txtOptionsDownload				= null;
	Label		m_lblOptionsInfo					= null;
	
	Text		m_txtComment						= null;
	
	List		m_lstCams							= null;
	List		m_lstCamsToRender					= null;
	
	Button		m_btnAddCam							= null;
	Button		m_btnRemoveCam						= null;
	
	Button		m_chkMxi							= null;
	Table		m_tblMxw							= null;
	
	Label		m_txtMxwTableLowSl					= null;
	Label		m_lgdTxtCurrentRp					= null;
	Label		m_txtMxwTableMaxSl					= null;
	Label		m_txtMxwTableLowRp					= null;
	Label		m_txtMxwTableMxi					= null;
	
	Label		m_lblIndigoInfo						= null;
	Text		m_txtIndigoSpp						= null;
	Text		m_txtIndigoRp						= null;
	Text		m_txtIndigoResolution				= null;
	Text		m_txtIndigoDownload					= null;
	
	/**
	 * Pages the current route does not visit. setRoute rebuilds it from the import type and
	 * clearDialog empties it; validateValues, isNextEnabled, prevPage and nextPage all pass over
	 * the pages listed here.
	 */
	Vector<ImportPage> m_skipPages = new Vector<ImportPage>();
	/**
	 * The page on show. selectPage sets it before re-evaluating the buttons, because isNextEnabled
	 * and validateMxwTable read it.
	 */
	ImportPage	m_curPage = ImportPage.PAGE_TYPE;

	/**
	 * All seven pages are children of the shell, stacked in its single grid column; selectPage
	 * hides them all, shows the chosen one and lets only that one grab the free space.
	 */
	Composite	m_compPageType			= null;
	Composite	m_compPageFile			= null;
	Composite	m_compPageOptions		= null;
	Composite	m_compPageComment		= null;
	Composite	m_compPageMxwCams		= null;
	Composite	m_compPageMxwTable		= null;
	Composite	m_compPageIndigo		= null;
	
	/**
	 * Active camera reported by the scene; for scenes older than version 1.8 only this camera's
	 * resolution cell is enabled when its row is checked.
	 */
	String		m_mxwActiveCam			= "";
	
	/**
	 * Whitelist checked character by character with indexOf against project file names, scene
	 * camera names, texture file names and output names; anything else, such as an accented letter
	 * or a comma, fails.
	 */
	final String m_validMaxwellOutputChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789._-()+ ";
	/**
	 * Extensions validateOutput accepts for MAXWELL and INDIGO output names, matched after
	 * lower-casing and with a leading dot.
	 */
	final String[] m_validMaxwellOutputExts = { "jpg", "bmp", "tif", "tga", "png", "jp2", "ppm", "pbm", "pgm" };
	
	/**
	 * Blocks until the dialog is closed, since init runs the event loop. Both presetPage and
	 * presetData are needed for the preset path; if either is null the dialog starts on the type
	 * page with no type chosen.
	 */
	public ImportDialog(final Shell parent, ImportPage presetPage, ImportData presetData) {
		m_dlgImport = null;
		init(parent, presetPage, presetData);
	}
	
	/**
	 * Opens the wizard without a preset; like the other constructor it returns only once the shell
	 * is disposed.
	 */
	public ImportDialog(Shell parent) {
		m_dlgImport = null;
		init(parent);
	}
	
	private void init(Shell parent) {
		init(parent, null, null);
	}
	
	/**
	 * Builds every widget, applies an optional preset, checks that the chosen renderer can be used
	 * and then runs a modal event loop on the parent's display until the shell is disposed. Each
	 * early return happens before the shell is opened, so the caller then gets null from getData.
	 */
	private void init(Shell parent, ImportPage presetPage, ImportData presetData) {
		// The shell is a local of this method; every listener below captures this local, and the
		// method does not return until it is disposed.
		final Shell m_dlgImport = new Shell(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
		m_dlgImport.setSize(600, 580);
		
		Monitor primary = parent.getDisplay().getPrimaryMonitor();
		Rectangle bounds = primary.getBounds();
		Rectangle rect = m_dlgImport.getBounds();

		// Centres the dialog on the primary monitor: on a 1920x1080 monitor at 0,0 the 600x580
		// shell is placed at 660,250.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;

		m_dlgImport.setLocation(x, y);

		m_dlgImport.setText(Utils.getRes("dlg_import_title"));
		
		GridLayout layImport = new GridLayout();
		layImport.numColumns = 1;
		layImport.marginWidth = 0;
		layImport.marginHeight = 0;
		layImport.verticalSpacing = 0;
		
		m_dlgImport.setLayout(layImport);
		
		GridData gdCompHeader = new GridData();
		gdCompHeader.grabExcessHorizontalSpace = true;
		gdCompHeader.horizontalAlignment = GridData.FILL;
		gdCompHeader.heightHint = 50;
		
		// System colours belong to the display, so unlike fontBold this one is not disposed.
		final Color colorWhite = m_dlgImport.getDisplay().getSystemColor(SWT.COLOR_WHITE);
		
		Composite compHeaderBack = new Composite(m_dlgImport, SWT.NONE);
		compHeaderBack.setBackground(colorWhite);
		compHeaderBack.setLayoutData(gdCompHeader);
		compHeaderBack.setLayout(new GridLayout());

		GridData gdLblHeader = new GridData();
		gdLblHeader.grabExcessVerticalSpace = true;
		gdLblHeader.grabExcessHorizontalSpace = true;
		gdLblHeader.verticalAlignment = GridData.FILL;
		gdLblHeader.horizontalAlignment = GridData.FILL;
		gdLblHeader.verticalIndent = 5;
		gdLblHeader.horizontalIndent = 15;
		
		m_lblHead = new Label(compHeaderBack, SWT.WRAP);
		m_lblHead.setText(Utils.getRes("dlg_import_header_type"));
		m_lblHead.setBackground(colorWhite);
		m_lblHead.setLayoutData(gdLblHeader);
		
		Font fontHeader = m_lblHead.getFont();
		FontData[] fdLblHeader = fontHeader.getFontData();

		for (int i = 0; i < fdLblHeader.length; i++) {
			fdLblHeader[i].setStyle(SWT.BOLD);
		}

		// The bold header font is derived from the label's current font, so the header keeps the
		// system face and size. It is released with the label.
		final Font fontBold = new Font(m_dlgImport.getDisplay(), fdLblHeader);
		m_lblHead.setFont(fontBold);
		m_lblHead.addListener(SWT.Dispose, new Listener() { public void handleEvent(Event e) { fontBold.dispose(); } });
		
		GridData gdSep = new GridData(GridData.FILL_HORIZONTAL);
		
		Label separator = new Label(m_dlgImport, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(gdSep);
		
		
		
		GridLayout layPageType = new GridLayout();
		layPageType.numColumns = 1;
		layPageType.marginRight = 30;
		layPageType.marginLeft = 30;
		layPageType.marginTop = 20;
		
		GridData gdCompPageType = new GridData();
		gdCompPageType.grabExcessVerticalSpace = true;
		gdCompPageType.grabExcessHorizontalSpace = true;
		gdCompPageType.verticalAlignment = GridData.FILL;
		gdCompPageType.horizontalAlignment = GridData.FILL;
		
		// The type page is the only one created visible and enabled; the other pages start hidden
		// until selectPage shows them.
		m_compPageType = new Composite(m_dlgImport, SWT.NONE);
		m_compPageType.setLayout(layPageType);
		m_compPageType.setLayoutData(gdCompPageType);
		
		GridData gdLblTypeHead = new GridData();
		gdLblTypeHead.horizontalSpan = 2;
		
		Label lblTypeHead = new Label(m_compPageType, SWT.NONE);
		lblTypeHead.setLayoutData(gdLblTypeHead);
		lblTypeHead.setText(Utils.getRes("dlg_import_sub_type"));

		GridData gdRdbTypeVue = new GridData();
		gdRdbTypeVue.verticalIndent = 10;
		
		m_rdbTypeVue = new Button(m_compPageType, SWT.RADIO);
		m_rdbTypeVue.setLayoutData(gdRdbTypeVue);
		m_rdbTypeVue.setText(Utils.getRes("type_vue"));
		// A radio button also gets a Selection event when it loses its selection, so each handler
		// acts only for the newly selected button. Each one clears all fields first, so values
		// typed for one type cannot pass validation for another, then sets the route and shows the
		// options fields that type uses.
		m_rdbTypeVue.addListener(SWT.Selection, new Listener() { public void handleEvent(Event e) { if (m_rdbTypeVue.getSelection()) { clearDialog(); setRoute(ImportType.VUE); enableFramerange(true); enableQualitySettings(false); enableOutput(false); m_btnFinish.setEnabled(isFinishEnabled()); } } });
		// The VUE, FRY and MANUAL radios are hidden and disabled, so the user is offered only
		// MAXWELL, the animation and INDIGO; presetData can still select the hidden ones in code.
		m_rdbTypeVue.setVisible(false);
		m_rdbTypeVue.setEnabled(false);

		m_rdbTypeMx = new Button(m_compPageType, SWT.RADIO); 
		m_rdbTypeMx.setText(Utils.getRes("type_mxw"));
		m_rdbTypeMx.addListener(SWT.Selection, new Listener() { public void handleEvent(Event e) { if (m_rdbTypeMx.getSelection()) { clearDialog(); setRoute(ImportType.MAXWELL); enableFramerange(false); enableQualitySettings(true); enableOutput(true); m_btnFinish.setEnabled(isFinishEnabled()); } } });

		m_rdbTypeMxSequence = new Button(m_compPageType, SWT.RADIO);
		m_rdbTypeMxSequence.setText("Maxwell Render animation");
		m_rdbTypeMxSequence.addListener(SWT.Selection, new Listener() { public void handleEvent(Event e) { if (m_rdbTypeMxSequence.getSelection()) { clearDialog(); setRoute(ImportType.MAXWELL_SEQUENCE); enableFramerange(true); enableQualitySettings(true); enableOutput(true); m_btnFinish.setEnabled(isFinishEnabled()); } } });
		
		m_rdbTypeIndigo = new Button(m_compPageType, SWT.RADIO); 
		m_rdbTypeIndigo.setText(Utils.getRes("type_indigo"));
		m_rdbTypeIndigo.addListener(SWT.Selection, new Listener() { public void handleEvent(Event e) { if (m_rdbTypeIndigo.getSelection()) { clearDialog(); setRoute(ImportType.INDIGO); enableFramerange(false); enableQualitySettings(true); enableOutput(true); m_btnFinish.setEnabled(isFinishEnabled()); } } });

		m_rdbTypeFry = new Button(m_compPageType, SWT.RADIO); 
		m_rdbTypeFry.setText(Utils.getRes("type_fry"));
		m_rdbTypeFry.addListener(SWT.Selection, new Listener() { public void handleEvent(Event e) { if (m_rdbTypeFry.getSelection()) { clearDialog(); setRoute(ImportType.FRY); enableFramerange(false); enableQualitySettings(true); enableOutput(true); m_btnFinish.setEnabled(isFinishEnabled()); } } });
		m_rdbTypeFry.setVisible(false);
		m_rdbTypeFry.setEnabled(false);

		GridData gdRdbTypeManual = new GridData();
		gdRdbTypeManual.verticalIndent = 15;
		
		m_rdbTypeManual = new Button(m_compPageType, SWT.RADIO); 
		m_rdbTypeManual.setLayoutData(gdRdbTypeManual);
		m_rdbTypeManual.setText("Manual");
		// After routing, checkManualCosts tells the user about the cost; when the account has too
		// few points the wizard shell is closed at once.
		m_rdbTypeManual.addListener(SWT.Selection, new Listener() { public void handleEvent(Event e) { if (m_rdbTypeManual.getSelection()) { clearDialog(); setRoute(ImportType.MANUAL); enableFramerange(true); enableQualitySettings(false); enableOutput(false); m_btnFinish.setEnabled(isFinishEnabled()); if (!checkManualCosts() && m_dlgImport != null )if(! m_dlgImport.isDisposed())m_dlgImport.close(); } } });
		m_rdbTypeManual.setVisible(false);
		m_rdbTypeManual.setEnabled(false);
		
		// Every page gets a height hint of zero. A page whose grab flags are off therefore takes
		// no height, while the page selectPage turns the flags on for grows to fill the free
		// space.
		gdCompPageType.heightHint = 0;
		
		
		
		GridLayout layPageFile = new GridLayout();
		layPageFile.numColumns = 2;
		layPageFile.marginRight = 30;
		layPageFile.marginLeft = 30;
		layPageFile.marginTop = 20;
		
		GridData gdCompPageFile = new GridData();
		gdCompPageFile.grabExcessVerticalSpace = false;
		gdCompPageFile.grabExcessHorizontalSpace = false;
		gdCompPageFile.verticalAlignment = GridData.FILL;
		gdCompPageFile.horizontalAlignment = GridData.FILL;
		
		// FILE page with the path field and a browse button; every route visits it.
		m_compPageFile = new Composite(m_dlgImport, SWT.NONE);
		m_compPageFile.setLayout(layPageFile);
		m_compPageFile.setLayoutData(gdCompPageFile);
		m_compPageFile.setVisible(false);
		m_compPageFile.setEnabled(false);
		
		gdCompPageFile.heightHint = 0;
		
		GridData gdLblFileHead = new GridData();
		gdLblFileHead.horizontalSpan = 2;
		
		Label lblFileHead = new Label(m_compPageFile, SWT.NONE);
		lblFileHead.setLayoutData(gdLblFileHead);
		lblFileHead.setText(Utils.getRes("dlg_import_sub_file"));
		
		GridData gdTxtFilePath = new GridData();
		gdTxtFilePath.verticalIndent = 10;
		gdTxtFilePath.grabExcessHorizontalSpace = true;
		gdTxtFilePath.horizontalAlignment = GridData.FILL;
		gdTxtFilePath.widthHint = 400;

		m_txtFilePath = new Text(m_compPageFile, SWT.BORDER);
		m_txtFilePath.setLayoutData(gdTxtFilePath);
		// Re-validates on every change of the path. A non-empty path of the wrong form disables
		// both buttons. For the two MAXWELL types validateMaxwellFiles also runs, which may show
		// message boxes and fills the camera table and output name; on failure the text is
		// cleared, which re-enters this listener with an empty path, and afterwards the outer call
		// sets the invalid-file message.
		m_txtFilePath.addListener(SWT.Modify, new Listener() { public void handleEvent(Event e) {
			if (m_txtFilePath.getText().length() > 0 && !validateProjectFile()) {
				setLog(Utils.getRes("dlg_import_log_file_invalid"));
				m_btnNext.setEnabled(false);
				m_btnFinish.setEnabled(false);
			} else {
				if(m_txtFilePath.getText().length() > 0 && (getType() == ImportType.MAXWELL || getType() == ImportType.MAXWELL_SEQUENCE)){
					//we have a mxs file
					if(validateMaxwellFiles(m_txtFilePath.getText())){			
						//everything ok
						clearLog();
						m_btnNext.setEnabled(isNextEnabled());
						m_btnFinish.setEnabled(isFinishEnabled());
						
						if(getType() == ImportType.MAXWELL_SEQUENCE){
							//find frame range
							File[] files = findMaxwellSequenceFiles(new File(m_txtFilePath.getText()));
							
							// The frame numbers are the four characters right after the prefix in
							// the first and last path of the sorted list: for /s/shot0003.mxs to
							// /s/shot0010.mxs the prefix is /s/shot and the fields get 3 and 10.
							String prefix = filterMaxwellSequenceName(m_txtFilePath.getText());
							int startframe = 1, endframe = 1;
							
							// Any exception, such as a slice that is not a number or an empty list
							// with no first element, leaves the frame fields as they were.
							try{
								String start = files[0].getAbsolutePath().substring(prefix.length(), prefix.length() + 4);
								String end = files[files.length - 1].getAbsolutePath().substring(prefix.length(), prefix.length() + 4);
								
								startframe = Integer.parseInt(start);
								endframe = Integer.parseInt(end);
								
								m_txtOptionsFrameStart.setText(Integer.toString(startframe));
								m_txtOptionsFrameEnd.setText(Integer.toString(endframe));
							} catch(Exception e1){
								
							}
						}
					} else {
						//report problems
						m_txtFilePath.setText("");
						setLog(Utils.getRes("dlg_import_log_file_invalid"));
						m_btnNext.setEnabled(false);
						m_btnFinish.setEnabled(false);
					}
					
				} else if(m_txtFilePath.getText().length() > 0 && getType() == ImportType.INDIGO){
					//we have an Indigo scene file
					if(validateIndigoFiles(m_txtFilePath.getText())){			
						//everything ok
						clearLog();
					
						//set download dir
						if(m_txtIndigoDownload != null){
							// A valid INDIGO scene makes its own folder the default download
							// folder.
							File fIgs = new File(m_txtFilePath.getText());
							String dir = fIgs.getParent();
							m_txtIndigoDownload.setText(dir);
						}
							
						m_btnNext.setEnabled(isNextEnabled());
						m_btnFinish.setEnabled(isFinishEnabled());
					} else {
						//report problems
						m_txtFilePath.setText("");
						setLog(Utils.getRes("dlg_import_log_file_invalid"));
						m_btnNext.setEnabled(false);
						m_btnFinish.setEnabled(false);
					}
					
				}else {
					clearLog();
					m_btnNext.setEnabled(isNextEnabled());
					m_btnFinish.setEnabled(isFinishEnabled());
				}
			}
		} });
		
		
		GridData gdBtnFilePathBrowse = new GridData();
		gdBtnFilePathBrowse.verticalIndent = 10;
		gdBtnFilePathBrowse.widthHint = 40;
		gdBtnFilePathBrowse.horizontalAlignment = GridData.END;
		
		Button btnFilePathBrowse = new Button(m_compPageFile, SWT.PUSH);
		btnFilePathBrowse.setLayoutData(gdBtnFilePathBrowse);
		btnFilePathBrowse.setText("...");
		btnFilePathBrowse.addListener(SWT.Selection,
				new Listener() {
					public void handleEvent(Event e) {
						// Picks the file filter for the chosen type; with no type chosen no filter
						// is set, no file dialog opens and only the focus moves back to the path
						// field.
						ImportType type = getType();
						
						String[] name = null, ext = null;
						
						switch (type) {
						case VUE:
							name = new String[] { "Vue file (*.vue)" };
							ext = new String[] { "*.vue" };
							break;
						case MAXWELL:
						case MAXWELL_SEQUENCE:
							name = new String[] { "Maxwell Project File (*.mxs)" };
							ext = new String[] { "*.mxs" };
							break;
						case FRY:
							name = new String[] { "Exported fryrender project (*.zip)" };
							ext = new String[] { "*.zip" };
							break;
						case MANUAL:
							name = new String[] { "Zipped project file (*.zip)" };
							ext = new String[] { "*.zip" };
							break;
						case INDIGO:
							name = new String[] { "Indigo Scene File (*.igs, *.pigs)" };
							ext = new String[] { "*.igs;*.pigs" };
							break;
						}
						
						FileDialog dlgFile = new FileDialog(m_dlgImport, SWT.APPLICATION_MODAL);

						if (name != null && ext != null) {
							dlgFile.setFilterNames(name);
							dlgFile.setFilterExtensions(ext);

							String fname = dlgFile.open();
							
							// The wizard may have been disposed while the file dialog was open, so
							// nothing further touches its widgets.
							if (m_dlgImport.isDisposed()) {
								return;
							}
							
							if (fname != null && fname.length() > 0) {
								File f = new File(fname);
								
								if (f != null && f.exists() && f.isFile()) {
									// The picked file is checked against the type before it
									// reaches the text field; only the animation type gets a
									// message naming the expected frame-numbered file pattern.
									if (!validateProjectFile(f, type)) {
										MessageBox msgBox = new MessageBox(new Shell(), SWT.ICON_ERROR | SWT.OK);
										msgBox.setText(Utils.getRes("msgbox_import_invalidfile_title"));
										
										if (type == ImportType.VUE)
											msgBox.setMessage(Utils.getRes("msgbox_import_invalidfile_vue"));
										else if (type == ImportType.FRY)
											msgBox.setMessage(Utils.getRes("msgbox_import_invalidfile_fry"));
										else if (type == ImportType.MAXWELL_SEQUENCE)
											msgBox.setMessage("For an animation you need multiple .mxs files that are called \"file0000.mxs\" to \"file0005.mxs\" for example");
										else
											msgBox.setMessage(Utils.getRes("msgbox_import_invalidfile"));
										
										msgBox.open();
									} else {										
										// A file whose derived project name equals the file name
										// of an already loaded project is refused. Setting the
										// path fires the Modify listener above, which runs the
										// full scene validation.
										String projName = getProjName(f, type);
										if (!isLoaded(projName)) {
											m_txtFilePath.setText(fname);
											m_btnFinish.setEnabled(isFinishEnabled());
										} else {
											MessageBox msgBox = new MessageBox(new Shell(), SWT.ICON_ERROR | SWT.OK);
											msgBox.setText("Error");
											msgBox.setMessage(String.format(Utils
													.getRes("msgbox_import_already_imported"),
													projName));
											msgBox.open();
										}
									}
								} else {
									MessageBox msgBox = new MessageBox(new Shell(), SWT.ICON_ERROR | SWT.OK);
									msgBox.setText(Utils.getRes("msgbox_import_filenotfound_title"));
									msgBox.setMessage(Utils.getRes("msgbox_import_filenotfound"));
									msgBox.open();
								}
							}
						}						
						m_txtFilePath.setFocus();
					}
				});
		
		// OPTIONS page in four columns: frame range on the left and quality on the right, then the
		// output name and the download folder. enableFramerange, enableQualitySettings and
		// enableOutput decide which of these fields the current type shows.
		GridLayout layPageOptions = new GridLayout();
		layPageOptions.numColumns = 4;
		layPageOptions.marginRight = 30;
		layPageOptions.marginLeft = 30;
		layPageOptions.marginTop = 20;
		
		GridData gdCompPageOptions = new GridData();
		gdCompPageOptions.grabExcessVerticalSpace = false;
		gdCompPageOptions.grabExcessHorizontalSpace = false;
		gdCompPageOptions.verticalAlignment = GridData.FILL;
		gdCompPageOptions.horizontalAlignment = GridData.FILL;
		
		m_compPageOptions = new Composite(m_dlgImport, SWT.NONE);
		m_compPageOptions.setLayout(layPageOptions);
		m_compPageOptions.setLayoutData(gdCompPageOptions);
		m_compPageOptions.setVisible(false);
		m_compPageOptions.setEnabled(false);
		
		gdCompPageOptions.heightHint = 0;
	
		GridData gdLblOptionsInfo = new GridData();
		gdLblOptionsInfo.horizontalSpan = 5;
		gdLblOptionsInfo.verticalIndent = 20;
		gdLblOptionsInfo.grabExcessHorizontalSpace = true;
		gdLblOptionsInfo.horizontalAlignment = GridData.FILL;
		gdLblOptionsInfo.heightHint = 80;
		
		m_lblOptionsInfo = new Label(m_compPageOptions, SWT.NONE);
		m_lblOptionsInfo.setText("Please enter values for Sampling Level and Renderpoints to use");
		m_lblOptionsInfo.setLayoutData(gdLblOptionsInfo);
		
		GridData gdLblOptionsFramerange = new GridData();
		gdLblOptionsFramerange.horizontalSpan = 2;
		gdLblOptionsFramerange.grabExcessHorizontalSpace = true; 
		gdLblOptionsFramerange.horizontalAlignment = GridData.FILL;
		
		m_lblOptionsFramerange = new Label(m_compPageOptions, SWT.NONE);
		m_lblOptionsFramerange.setLayoutData(gdLblOptionsFramerange);
		m_lblOptionsFramerange.setText("Frame Range:");
		
		GridData gdLblOptionsQuality = new GridData();
		gdLblOptionsQuality.horizontalSpan = 2;
		
		m_lblOptionsQuality = new Label(m_compPageOptions, SWT.NONE);
		m_lblOptionsQuality.setLayoutData(gdLblOptionsQuality);
		m_lblOptionsQuality.setText("Quality:");

		m_lblOptionsFrameStart = new Label(m_compPageOptions, SWT.NONE);
		m_lblOptionsFrameStart.setText("Start: ");
		
		GridData gdTxtOptionsFrameStart = new GridData();
		gdTxtOptionsFrameStart.minimumWidth = 50;
		gdTxtOptionsFrameStart.grabExcessHorizontalSpace = true;
		
		m_txtOptionsFrameStart = new Text(m_compPageOptions, SWT.RIGHT | SWT.BORDER);
		m_txtOptionsFrameStart.setLayoutData(gdTxtOptionsFrameStart);
		m_txtOptionsFrameStart.setText("1");
		// Verify sees only the inserted text, so a typed character or a pasted block is rejected
		// unless Utils.isIntNumber accepts it, while a deletion arrives as empty text and always
		// goes through.
		m_txtOptionsFrameStart.addListener(SWT.Verify, new Listener() { public void handleEvent(Event e) { if (e.text.length() > 0 && !Utils.isIntNumber(e.text, true)) { e.doit = false; } } });
		// Start and end are checked against each other, so editing either field can block or free
		// both buttons.
		m_txtOptionsFrameStart.addListener(SWT.Modify, new Listener() { public void handleEvent(Event e) { if (!validateFrameStart(m_txtOptionsFrameStart.getText())) { setLog(Utils.getRes("dlg_import_log_opt_framerange")); m_btnFinish.setEnabled(false); m_btnNext.setEnabled(false); } else { clearLog(); m_btnFinish.setEnabled(isFinishEnabled()); m_btnNext.setEnabled(isNextEnabled()); } } });

		GridData gdRdbOptionsSl = new GridData();
		
		m_rdbOptionsSl = new Label(m_compPageOptions, SWT.NONE);
		m_rdbOptionsSl.setLayoutData(gdRdbOptionsSl);
		m_rdbOptionsSl.setText("Sampling Level per frame (3-50):");
		
		GridData gdTxtOptionsSl = new GridData();
		gdTxtOptionsSl.horizontalAlignment = GridData.FILL;
		gdTxtOptionsSl.grabExcessHorizontalSpace = true;
		
		m_txtOptionsSl = new Text(m_compPageOptions, SWT.RIGHT | SWT.BORDER);
		m_txtOptionsSl.setEnabled(true);
		m_txtOptionsSl.setLayoutData(gdTxtOptionsSl);
		m_txtOptionsSl.addListener(SWT.Verify, new Listener() { public void handleEvent(Event e) { if (e.text.length() > 0 && !Utils.isFloatNumber(e.text, true)) { e.doit = false; } } });
		// The info label fills its XXX and YYY placeholders from the SL and RP fields, and only
		// once both hold text. An invalid SL disables both buttons without writing a log message.
		m_txtOptionsSl.addListener(SWT.Modify, new Listener() { 
			public void handleEvent(Event e) { 
				if(m_lblOptionsInfo != null && m_txtOptionsSl.getText().length() > 0 && m_txtOptionsRp.getText().length() > 0){
					m_lblOptionsInfo.setText(Utils.getRes("dlg_import_mxw_seq_info").replace("XXX", m_txtOptionsSl.getText()).replace("YYY", m_txtOptionsRp.getText()));
				}
				
				if (!validateSamplingLevel(m_txtOptionsSl.getText())) { 
					m_btnFinish.setEnabled(false); 
					m_btnNext.setEnabled(false); 
				} else { 
					clearLog(); 
					m_btnFinish.setEnabled(isFinishEnabled()); 
					m_btnNext.setEnabled(isNextEnabled()); 
				}
			} });	
		
		m_lblOptionsFrameEnd = new Label(m_compPageOptions, SWT.NONE);
		m_lblOptionsFrameEnd.setText("End: ");
		
		GridData gdTxtOptionsFrameEnd = new GridData();
		gdTxtOptionsFrameEnd.minimumWidth = 50;
		gdTxtOptionsFrameEnd.grabExcessHorizontalSpace = true;
		
		m_txtOptionsFrameEnd = new Text(m_compPageOptions, SWT.RIGHT | SWT.BORDER);
		m_txtOptionsFrameEnd.setLayoutData(gdTxtOptionsFrameEnd);
		m_txtOptionsFrameEnd.setText("1");
		m_txtOptionsFrameEnd.addListener(SWT.Verify, new Listener() { public void handleEvent(Event e) { if (e.text.length() > 0 && !Utils.isIntNumber(e.text, true)) { e.doit = false; } } });
		m_txtOptionsFrameEnd.addListener(SWT.Modify, new Listener() { public void handleEvent(Event e) { if (!validateFrameEnd(m_txtOptionsFrameEnd.getText())) { setLog(Utils.getRes("dlg_import_log_opt_framerange")); m_btnFinish.setEnabled(false); m_btnNext.setEnabled(false); } else { clearLog(); m_btnFinish.setEnabled(isFinishEnabled()); m_btnNext.setEnabled(isNextEnabled()); } } });

		GridData gdRdbOptionsRp = new GridData();
		m_rdbOptionsRp = new Label(m_compPageOptions, SWT.NONE);
		m_rdbOptionsRp.setLayoutData(gdRdbOptionsRp);
		m_rdbOptionsRp.setText("maximum total Renderpoints:");

		GridData gdTxtOptionsRp = new GridData();
		gdTxtOptionsRp.horizontalAlignment = GridData.FILL;
		gdTxtOptionsRp.grabExcessHorizontalSpace = true;
		
		m_txtOptionsRp = new Text(m_compPageOptions, SWT.RIGHT | SWT.BORDER);
		m_txtOptionsRp.setEnabled(true);
		m_txtOptionsRp.setLayoutData(gdTxtOptionsRp);
		
		m_txtOptionsRp.addListener(SWT.Verify, new Listener() { public void handleEvent(Event e) { if (e.text.length() > 0 && !Utils.isIntNumber(e.text, true)) { e.doit = false; } } });
		// RP has no check of its own in this listener; validatePage requires a positive integer
		// through validateRenderpoints for the types that need one.
		m_txtOptionsRp.addListener(SWT.Modify, new Listener() { public void handleEvent(Event e) { if(m_lblOptionsInfo != null && m_txtOptionsSl.getText().length() > 0 && m_txtOptionsRp.getText().length() > 0){ m_lblOptionsInfo.setText(Utils.getRes("dlg_import_mxw_seq_info").replace("XXX", m_txtOptionsSl.getText()).replace("YYY", m_txtOptionsRp.getText())); } m_btnFinish.setEnabled(isFinishEnabled()); m_btnNext.setEnabled(isNextEnabled()); } });

		GridData gdLblOptionsOutput = new GridData();
		gdLblOptionsOutput.horizontalSpan = 1;
		
		m_lblOptionsOutput = new Label(m_compPageOptions, SWT.NONE);
		m_lblOptionsOutput.setLayoutData(gdLblOptionsOutput);
		m_lblOptionsOutput.setText("Output filename:");

		GridData gdTxtOptionsOutput = new GridData();
		gdTxtOptionsOutput.horizontalSpan = 3;
		gdTxtOptionsOutput.verticalIndent = gdLblOptionsOutput.verticalIndent;
		gdTxtOptionsOutput.grabExcessHorizontalSpace = true;
		gdTxtOptionsOutput.horizontalAlignment = GridData.FILL;
		
		m_txtOptionsOutput = new Text(m_compPageOptions, SWT.BORDER);
		m_txtOptionsOutput.setLayoutData(gdTxtOptionsOutput);
		// Only the MAXWELL type gets its own log text. An empty field clears the log here, and
		// validatePage still decides whether an empty name is acceptable for the type.
		m_txtOptionsOutput.addListener(SWT.Modify, new Listener() { public void handleEvent(Event e) { ImportType type = getType(); if (m_txtOptionsOutput.getText().length() > 0 && !validateOutput(m_txtOptionsOutput.getText())) { switch (type) { case MAXWELL: setLog(Utils.getRes("dlg_import_log_opt_output_mxw")); break; default: setLog(Utils.getRes("dlg_import_log_opt_output")); } m_btnFinish.setEnabled(false); m_btnNext.setEnabled(false); } else { clearLog(); m_btnFinish.setEnabled(isFinishEnabled()); m_btnNext.setEnabled(isNextEnabled()); } } });

		GridData gdLblOptionsDownload = new GridData();
		gdLblOptionsDownload.horizontalSpan = 4;
		
		Label lblOptionsDownload = new Label(m_compPageOptions, SWT.NONE);
		lblOptionsDownload.setLayoutData(gdLblOptionsDownload);
		lblOptionsDownload.setText(Utils.getRes("dlg_import_download_optional"));
		
		GridData gdTxtOptionsDownload = new GridData();
		gdTxtOptionsDownload.horizontalSpan = 3;
		gdTxtOptionsDownload.grabExcessHorizontalSpace = true;
		gdTxtOptionsDownload.horizontalAlignment = GridData.FILL;
		
		m_txtOptionsDownload = new Text(m_compPageOptions, SWT.BORDER);
		m_txtOptionsDownload.setLayoutData(gdTxtOptionsDownload);
		// An empty download folder is allowed; otherwise it must be an existing directory.
		m_txtOptionsDownload.addListener(SWT.Modify, new Listener() { public void handleEvent(Event e) { if (m_txtOptionsDownload.getText().length() > 0 && !validateDownload(m_txtOptionsDownload.getText())) { setLog(Utils.getRes("dlg_import_log_opt_download")); m_btnFinish.setEnabled(false); m_btnNext.setEnabled(false); } else { clearLog(); m_btnFinish.setEnabled(isFinishEnabled()); m_btnNext.setEnabled(isNextEnabled()); } } });
	
		GridData gdBtnOptionsDownloadBrowse = new GridData();
		gdBtnOptionsDownloadBrowse.widthHint = 40;
		gdBtnOptionsDownloadBrowse.horizontalAlignment = GridData.END;
		
		Button btnOptionsDownloadBrowse = new Button(m_compPageOptions, SWT.PUSH);
		btnOptionsDownloadBrowse.setLayoutData(gdBtnOptionsDownloadBrowse);
		btnOptionsDownloadBrowse.setText("...");
		btnOptionsDownloadBrowse.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				// A picked folder that does not exist is reported; an existing one is written into
				// the field, whose Modify listener re-validates it.
				DirectoryDialog dlgDir = new DirectoryDialog(parent, SWT.APPLICATION_MODAL);
				dlgDir.setMessage(Utils.getRes("dlg_import_downloaddir_message"));

				String dir = dlgDir.open();
				
				if (m_dlgImport.isDisposed()) {
					return;
				}
				
				if (dir != null && dir.length() > 0) {
					File f = new File(dir);
					
					if (f.exists()) {
						m_txtOptionsDownload.setText(dir);
					} else {
						MessageBox msgBox = new MessageBox(new Shell(), SWT.ICON_ERROR | SWT.OK);
						msgBox.setText(Utils.getRes("msgbox_import_invaliddldir_title"));
						msgBox.setMessage(Utils.getRes("msgbox_import_invaliddldir"));
						msgBox.open();
					}
				}
				
				m_txtOptionsDownload.setFocus();
			}
		});
		
		
		
		GridLayout layPageComment = new GridLayout();
		layPageComment.numColumns = 2;
		layPageComment.marginRight = 30;
		layPageComment.marginLeft = 30;
		layPageComment.marginTop = 20;
		
		GridData gdCompPageComment = new GridData();
		gdCompPageComment.grabExcessVerticalSpace = false;
		gdCompPageComment.grabExcessHorizontalSpace = false;
		gdCompPageComment.verticalAlignment = GridData.FILL;
		gdCompPageComment.horizontalAlignment = GridData.FILL;
		
		// COMMENT page with a free-text note that getDataObject reads only for the MANUAL type;
		// MANUAL is the only route that does not skip this page.
		m_compPageComment = new Composite(m_dlgImport, SWT.NONE);
		m_compPageComment.setLayout(layPageComment);
		m_compPageComment.setLayoutData(gdCompPageComment);
		m_compPageComment.setVisible(false);
		m_compPageComment.setEnabled(false);
		
		gdCompPageComment.heightHint = 0;
		
		GridData gdLblCommentHead = new GridData();
		gdLblCommentHead.horizontalSpan = 2;
		
		Label lblCommentHead = new Label(m_compPageComment, SWT.NONE);
		lblCommentHead.setLayoutData(gdLblCommentHead);
		lblCommentHead.setText(Utils.getRes("dlg_import_sub_comment"));
		
		GridData gdTxtComment = new GridData();
		gdTxtComment.grabExcessVerticalSpace = true;
		gdTxtComment.grabExcessHorizontalSpace = true;
		gdTxtComment.verticalAlignment = GridData.FILL;
		gdTxtComment.horizontalAlignment = GridData.FILL;

		m_txtComment = new Text(m_compPageComment, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		m_txtComment.setLayoutData(gdTxtComment);
		m_txtComment.setText(Utils.getRes("dlg_import_comment_pretext"));
		
		
		
		GridLayout layPageMxwCams = new GridLayout();
		layPageMxwCams.numColumns = 3;
		layPageMxwCams.marginRight = 30;
		layPageMxwCams.marginLeft = 30;
		layPageMxwCams.marginTop = 20;
		
		GridData gdCompPageMxwCams = new GridData();
		gdCompPageMxwCams.grabExcessVerticalSpace = false;
		gdCompPageMxwCams.grabExcessHorizontalSpace = false;
		gdCompPageMxwCams.verticalAlignment = GridData.FILL;
		gdCompPageMxwCams.horizontalAlignment = GridData.FILL;
		
		m_compPageMxwCams = new Composite(m_dlgImport, SWT.NONE);
		m_compPageMxwCams.setLayout(layPageMxwCams);
		m_compPageMxwCams.setLayoutData(gdCompPageMxwCams);
		m_compPageMxwCams.setVisible(false);
		m_compPageMxwCams.setEnabled(false);
		
		gdCompPageMxwCams.heightHint = 0;
		
		GridData gdLblMxwCamsHead = new GridData();
		gdLblMxwCamsHead.horizontalSpan = 2;
		
		Label lblMxwCamsHead = new Label(m_compPageMxwCams, SWT.NONE);
		lblMxwCamsHead.setLayoutData(gdLblMxwCamsHead);
		lblMxwCamsHead.setText(Utils.getRes("dlg_import_sub_mxwcams"));
		
		Label lblMxwCamsToRenderHead = new Label(m_compPageMxwCams, SWT.NONE);
		lblMxwCamsToRenderHead.setText(Utils.getRes("dlg_import_sub_mxwcamsrender"));

		GridData gdLstCams = new GridData();
		gdLstCams.grabExcessVerticalSpace = true;
		gdLstCams.grabExcessHorizontalSpace = true;
		gdLstCams.verticalAlignment = GridData.FILL;
		gdLstCams.horizontalAlignment = GridData.FILL;
		
		m_lstCams = new List(m_compPageMxwCams, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		m_lstCams.setLayoutData(gdLstCams);
		
		GridLayout layCamControl = new GridLayout();
		layCamControl.numColumns = 1;
		
		Composite compCamControl = new Composite(m_compPageMxwCams, SWT.NONE);
		compCamControl.setLayout(layCamControl);
		
		int iBtnWidth = 80;
		
		GridData gdBtnAddCam = new GridData();
		gdBtnAddCam.widthHint = iBtnWidth;
		
		m_btnAddCam = new Button(compCamControl, SWT.PUSH);
		m_btnAddCam.setText("Add -->");
		m_btnAddCam.setLayoutData(gdBtnAddCam);
		// Adds the one selected camera to the render list unless it is already there; with no or
		// several cameras selected nothing is added, but the buttons are re-evaluated anyway.
		m_btnAddCam.addListener(SWT.Selection, new Listener() { public void handleEvent(Event e) { if (m_lstCams.getSelectionCount() == 1 && m_lstCamsToRender.indexOf(m_lstCams.getItem(m_lstCams.getSelectionIndex())) == -1) { m_lstCamsToRender.add(m_lstCams.getItem(m_lstCams.getSelectionIndex())); } m_btnFinish.setEnabled(isFinishEnabled()); m_btnNext.setEnabled(isNextEnabled()); } });
		
		GridData gdBtnRemoveCam = new GridData();
		gdBtnRemoveCam.widthHint = iBtnWidth;
		
		m_btnRemoveCam = new Button(compCamControl, SWT.PUSH);
		m_btnRemoveCam.setText("<-- Remove");
		m_btnRemoveCam.setLayoutData(gdBtnRemoveCam);
		m_btnRemoveCam.addListener(SWT.Selection, new Listener() { public void handleEvent(Event e) { if (m_lstCamsToRender.getSelectionCount() == 1) { m_lstCamsToRender.remove(m_lstCamsToRender.getItem(m_lstCamsToRender.getSelectionIndex())); }   m_btnFinish.setEnabled(isFinishEnabled()); m_btnNext.setEnabled(isNextEnabled()); } });

		GridData gdBtnAddAll = new GridData();
		gdBtnAddAll.widthHint = iBtnWidth;

		Button btnAddAll = new Button(compCamControl, SWT.PUSH);
		btnAddAll.setText("Add all");
		btnAddAll.setLayoutData(gdBtnAddAll);
		// Replaces the render list with a copy of the full camera list.
		btnAddAll.addListener(SWT.Selection, new Listener() { public void handleEvent(Event e) { m_lstCamsToRender.removeAll(); m_lstCamsToRender.setItems(m_lstCams.getItems());   m_btnFinish.setEnabled(isFinishEnabled()); m_btnNext.setEnabled(isNextEnabled()); } });
		
		GridData gdBtnRemoveAll = new GridData();
		gdBtnRemoveAll.widthHint = iBtnWidth;

		Button btnRemoveAll = new Button(compCamControl, SWT.PUSH);
		btnRemoveAll.setText(Utils.getRes("dlg_import_remove_all"));
		btnRemoveAll.setLayoutData(gdBtnRemoveAll);
		btnRemoveAll.addListener(SWT.Selection, new Listener() { public void handleEvent(Event e) { m_lstCamsToRender.removeAll(); m_btnFinish.setEnabled(isFinishEnabled()); m_btnNext.setEnabled(isNextEnabled()); } });
		
		GridData gdLstCamsToRender = new GridData();
		gdLstCamsToRender.grabExcessVerticalSpace = true;
		gdLstCamsToRender.verticalAlignment = GridData.FILL;
		gdLstCamsToRender.horizontalAlignment = GridData.FILL;
		
		m_lstCamsToRender = new List(m_compPageMxwCams, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		m_lstCamsToRender.setLayoutData(gdLstCamsToRender);
				
		
		
		GridLayout layPageMxwAll = new GridLayout();
		layPageMxwAll.numColumns = 1;
		layPageMxwAll.marginRight = 10;
		layPageMxwAll.marginLeft = 10;
		layPageMxwAll.marginTop = 10;
		
		GridData gdCompPageMxwAll = new GridData();
		gdCompPageMxwAll.grabExcessVerticalSpace = false;
		gdCompPageMxwAll.grabExcessHorizontalSpace = false;
		gdCompPageMxwAll.verticalAlignment = GridData.FILL;
		gdCompPageMxwAll.horizontalAlignment = GridData.FILL;
		
		// MXW_TABLE page, the last page of the MAXWELL route: one checkable row per scene camera
		// with editors for SL, resolution and maximum render points, and warning labels below the
		// table.
		m_compPageMxwTable = new Composite(m_dlgImport, SWT.NONE);
		m_compPageMxwTable.setLayout(layPageMxwAll);
		m_compPageMxwTable.setLayoutData(gdCompPageMxwAll);
		m_compPageMxwTable.setVisible(false);
		m_compPageMxwTable.setEnabled(false);
		
		gdCompPageMxwAll.heightHint = 0;
		
		GridData gdTblMxw = new GridData();
		gdTblMxw.grabExcessVerticalSpace = true;
		gdTblMxw.grabExcessHorizontalSpace = true;
		gdTblMxw.verticalAlignment = GridData.FILL;
		gdTblMxw.horizontalAlignment = GridData.FILL;
		
		m_tblMxw = new Table(m_compPageMxwTable, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE | SWT.CHECK);
		m_tblMxw.setLayoutData(gdTblMxw);
		m_tblMxw.setHeaderVisible(true);
		m_tblMxw.setLinesVisible(true);
		// A Selection event with detail CHECK comes from toggling a row's check box; only then are
		// the buttons re-evaluated and the row's editors enabled or disabled to match.
		m_tblMxw.addListener(SWT.Selection, new Listener() { 
			public void handleEvent(Event event) {
				if (event.detail == SWT.CHECK) {
					m_btnFinish.setEnabled(isFinishEnabled());  
					m_btnNext.setEnabled(isNextEnabled()); 
			        
					TableItem itm = (TableItem) event.item;
					updateMxwTableItem(itm);
				} 
			} });
		
		TableColumn tcolMxwCheck = new TableColumn(m_tblMxw, SWT.NONE);
		tcolMxwCheck.setText("");
		tcolMxwCheck.setWidth(25);
		tcolMxwCheck.setMoveable(false);
		
		TableColumn tcolMxwCam = new TableColumn(m_tblMxw, SWT.NONE);
		tcolMxwCam.setText("Camera");
		tcolMxwCam.setWidth(80);
		tcolMxwCam.setMoveable(false);
		
		TableColumn tcolMxwSl = new TableColumn(m_tblMxw, SWT.NONE);
		tcolMxwSl.setText("SL");
		tcolMxwSl.setWidth(40);
		tcolMxwSl.setMoveable(false);
		
		TableColumn tcolMxwRes = new TableColumn(m_tblMxw, SWT.NONE);
		tcolMxwRes.setText("Resolution");
		tcolMxwRes.setWidth(80);
		tcolMxwRes.setMoveable(false);
		
		TableColumn tcolMaxRp = new TableColumn(m_tblMxw, SWT.NONE);
		tcolMaxRp.setText("Maximal Job Costs");
		tcolMaxRp.setWidth(110);
		tcolMaxRp.setMoveable(false);
		
		TableColumn tcolMxwInfo = new TableColumn(m_tblMxw, SWT.NONE);
		tcolMxwInfo.setWidth(190);
		tcolMxwInfo.setMoveable(false);
		
		final Color colorRed = m_dlgImport.getDisplay().getSystemColor(SWT.COLOR_RED);
		
		

		GridData gdTxtCurrentRp = new GridData();
		
		gdTxtCurrentRp.grabExcessHorizontalSpace = true;
		gdTxtCurrentRp.horizontalAlignment = GridData.BEGINNING;
		
		// Shows the running total that updateCumulativeRPs writes for the checked rows.
		m_lgdTxtCurrentRp = new Label(m_compPageMxwTable, SWT.NONE);
		m_lgdTxtCurrentRp.setText(Utils.getRes("dlg_import_maxrp"));
		m_lgdTxtCurrentRp.setVisible(true);
		m_lgdTxtCurrentRp.setLayoutData(gdTxtCurrentRp);
		m_lgdTxtCurrentRp.setForeground(colorRed);
		
		GridData gdTxtMxwTableLowSl = new GridData();
		gdTxtMxwTableLowSl.grabExcessHorizontalSpace = true;
		gdTxtMxwTableLowSl.horizontalAlignment = GridData.FILL;
		
		m_txtMxwTableLowSl = new Label(m_compPageMxwTable, SWT.NONE);
		m_txtMxwTableLowSl.setText(String.format(Utils.getRes("dlg_import_low_sl"), SL_LOW));
		m_txtMxwTableLowSl.setVisible(false);
		m_txtMxwTableLowSl.setLayoutData(gdTxtMxwTableLowSl);
		m_txtMxwTableLowSl.setForeground(colorRed);
		
		GridData gdTxtMxwTableMaxSl = new GridData();
		gdTxtMxwTableMaxSl.grabExcessHorizontalSpace = true;
		gdTxtMxwTableMaxSl.horizontalAlignment = GridData.FILL;
		
		m_txtMxwTableMaxSl = new Label(m_compPageMxwTable, SWT.NONE);
		m_txtMxwTableMaxSl.setText(String.format(Utils.getRes("dlg_import_high"), SL_MAX));
		m_txtMxwTableMaxSl.setVisible(false);
		m_txtMxwTableMaxSl.setLayoutData(gdTxtMxwTableMaxSl);
		m_txtMxwTableMaxSl.setForeground(colorRed);
		
		GridData gdTxtMxwTableLowRp = new GridData();
		gdTxtMxwTableLowRp.grabExcessHorizontalSpace = true;
		gdTxtMxwTableLowRp.horizontalAlignment = GridData.FILL;
		
		m_txtMxwTableLowRp = new Label(m_compPageMxwTable, SWT.NONE);
		m_txtMxwTableLowRp.setText(String.format(Utils.getRes("dlg_import_low_rp"), RP_LOW));
		m_txtMxwTableLowRp.setVisible(false);
		m_txtMxwTableLowRp.setLayoutData(gdTxtMxwTableLowRp);
		m_txtMxwTableLowRp.setForeground(colorRed);
		
		GridData gdTxtMxwTableMxi = new GridData();
		gdTxtMxwTableMxi.grabExcessHorizontalSpace = true;
		gdTxtMxwTableMxi.horizontalAlignment = GridData.FILL;
		
		m_txtMxwTableMxi = new Label(m_compPageMxwTable, SWT.NONE);
		
		GridLayout layPageIndigo = new GridLayout();
		layPageIndigo.numColumns = 4;
		layPageIndigo.marginRight = 30;
		layPageIndigo.marginLeft = 30;
		layPageIndigo.marginTop = 20;
		
		GridData gdCompPageIndigo = new GridData();
		gdCompPageIndigo.grabExcessVerticalSpace = false;
		gdCompPageIndigo.grabExcessHorizontalSpace = false;
		gdCompPageIndigo.verticalAlignment = GridData.FILL;
		gdCompPageIndigo.horizontalAlignment = GridData.FILL;
		
		// INDIGO page, the last page of the INDIGO route: samples per pixel, maximum render
		// points, an optional resolution and the download folder.
		m_compPageIndigo = new Composite(m_dlgImport, SWT.NONE);
		m_compPageIndigo.setLayout(layPageIndigo);
		m_compPageIndigo.setLayoutData(gdCompPageIndigo);
		m_compPageIndigo.setVisible(false);
		m_compPageIndigo.setEnabled(false);
		
		gdCompPageIndigo.heightHint = 0;
		
		Label lblIndigoSpp = new Label(m_compPageIndigo, SWT.NONE);
		lblIndigoSpp.setText("Samples Per Pixel: ");
		
		GridData gdTxtIndigoSpp = new GridData();
		gdTxtIndigoSpp.horizontalAlignment = GridData.FILL;
		gdTxtIndigoSpp.grabExcessHorizontalSpace = true;
		
		m_txtIndigoSpp = new Text(m_compPageIndigo, SWT.RIGHT | SWT.BORDER);
		m_txtIndigoSpp.setLayoutData(gdTxtIndigoSpp);
		m_txtIndigoSpp.addListener(SWT.Verify, new Listener() { public void handleEvent(Event e) { if (e.text.length() > 0 && !Utils.isFloatNumber(e.text, true)) { e.doit = false; } } });
		m_txtIndigoSpp.addListener(SWT.Modify, new Listener() { 
			public void handleEvent(Event e) { 
				// Unlike on the options page, the info text here is refilled on every change, even
				// while one of the two fields is empty.
				if(m_lblIndigoInfo != null){
					m_lblIndigoInfo.setText(Utils.getRes("dlg_import_indigo_info").replace("XXX", m_txtIndigoSpp.getText()).replace("YYY", m_txtIndigoRp.getText()));
				}
			
				if (!validateIndigoSpp(m_txtIndigoSpp.getText())) { 
					m_btnFinish.setEnabled(false); 
					m_btnNext.setEnabled(false); 
				} else { 
					clearLog(); 
					m_btnFinish.setEnabled(isFinishEnabled()); 
					m_btnNext.setEnabled(isNextEnabled()); 
				}
			
			}
		} );	

		GridData gdLblIndigoSep1 = new GridData();
		gdLblIndigoSep1.horizontalSpan = 2;
		gdLblIndigoSep1.grabExcessHorizontalSpace = true;
		
		Label lblIndigoSep1 = new Label(m_compPageIndigo, SWT.WRAP);
		lblIndigoSep1.setLayoutData(gdLblIndigoSep1);
		
		Label lblIndigoRp = new Label(m_compPageIndigo, SWT.NONE);
		lblIndigoRp.setText("Maximum Renderpoints: ");
		
		GridData gdTxtIndigoRp = new GridData();
		gdTxtIndigoRp.horizontalAlignment = GridData.FILL;
		gdTxtIndigoRp.grabExcessHorizontalSpace = true;
		
		m_txtIndigoRp = new Text(m_compPageIndigo, SWT.RIGHT | SWT.BORDER);
		m_txtIndigoRp.setLayoutData(gdTxtIndigoRp);
		m_txtIndigoRp.addListener(SWT.Verify, new Listener() { public void handleEvent(Event e) { if (e.text.length() > 0 && !Utils.isIntNumber(e.text, true)) { e.doit = false; } } });
		m_txtIndigoRp.addListener(SWT.Modify, new Listener() { 
			public void handleEvent(Event e) { 
				if(m_lblIndigoInfo != null){
					m_lblIndigoInfo.setText(Utils.getRes("dlg_import_indigo_info").replace("XXX", m_txtIndigoSpp.getText()).replace("YYY", m_txtIndigoRp.getText()));
				}
			
				if (!validateIndigoMaxRp(m_txtIndigoRp.getText())) { 
					m_btnFinish.setEnabled(false); 
					m_btnNext.setEnabled(false); 
				} else { 
					clearLog(); 
					m_btnFinish.setEnabled(isFinishEnabled()); 
					m_btnNext.setEnabled(isNextEnabled()); 
				}
			
			}
		} );	
		
		GridData gdLblIndigoSep2 = new GridData();
		gdLblIndigoSep2.horizontalSpan = 2;
		
		Label lblIndigoSep2 = new Label(m_compPageIndigo, SWT.WRAP);
		lblIndigoSep2.setLayoutData(gdLblIndigoSep2);
		
		GridData gdLblIndigoInfo = new GridData();
		gdLblIndigoInfo.horizontalSpan = 5;
		gdLblIndigoInfo.verticalIndent = 20;
		gdLblIndigoInfo.grabExcessHorizontalSpace = true;
		gdLblIndigoInfo.horizontalAlignment = GridData.FILL;
		
		m_lblIndigoInfo = new Label(m_compPageIndigo , SWT.NONE);
		// Both placeholders show 0 until either field is edited.
		m_lblIndigoInfo.setText(Utils.getRes("dlg_import_indigo_info").replace("XXX", "0").replace("YYY", "0"));
		m_lblIndigoInfo.setLayoutData(gdLblIndigoInfo);
		
		GridData gdLblIndigoResolution = new GridData();
		gdLblIndigoResolution.horizontalSpan = 4;
		gdLblIndigoResolution.verticalIndent = 20;
		gdLblIndigoResolution.verticalAlignment = GridData.VERTICAL_ALIGN_END;
		
		Label lblIndigoResolution = new Label (m_compPageIndigo, SWT.WRAP);
		lblIndigoResolution.setLayoutData(gdLblIndigoResolution);
		lblIndigoResolution.setText("New resolution (optional, leave blank to use the scene resolution):");
		
		Label lblIndigoRes = new Label(m_compPageIndigo, SWT.NONE);
		lblIndigoRes.setText("Resolution (e.g. 1920x1080):");
		
		GridData gdTxtIndigoResolution = new GridData();
		gdTxtIndigoResolution.horizontalAlignment = GridData.FILL;
		gdTxtIndigoResolution.grabExcessHorizontalSpace = true;
		
		m_txtIndigoResolution = new Text(m_compPageIndigo, SWT.RIGHT | SWT.BORDER);
		m_txtIndigoResolution.setLayoutData(gdTxtIndigoResolution);
		// An empty resolution is accepted and keeps the scene's own size; otherwise the text must
		// read like 1920x1080.
		m_txtIndigoResolution.addListener(SWT.Modify, new Listener() { 
			public void handleEvent(Event e) { 
				if (!validateIndigoResolution(m_txtIndigoResolution.getText())) { 
					
					setLog(Utils.getRes("Invalid render resolution, please enter something like 800x600 or leave empty to use scene default resolution.")); 
					
					m_btnFinish.setEnabled(false); 
					m_btnNext.setEnabled(false); 
				} else { 
					clearLog(); 
					m_btnFinish.setEnabled(isFinishEnabled()); 
					m_btnNext.setEnabled(isNextEnabled()); 
				}	
			
			}
		} );

		GridData gdLblIndigoSep3 = new GridData();
		gdLblIndigoSep3.horizontalSpan = 2;
		
		Label lblIndigoSep3 = new Label(m_compPageIndigo, SWT.WRAP);
		lblIndigoSep3.setLayoutData(gdLblIndigoSep3);
		
		GridData gdLblIndigoDownload = new GridData();
		gdLblIndigoDownload.horizontalSpan = 4;
		gdLblIndigoDownload.verticalIndent = 20;
		
		Label lblIndigoDownload = new Label(m_compPageIndigo, SWT.NONE);
		lblIndigoDownload.setLayoutData(gdLblIndigoDownload);
		lblIndigoDownload.setText(Utils.getRes("dlg_import_download_optional"));
		
		GridData gdTxtIndigoDownload = new GridData();
		gdTxtIndigoDownload.horizontalSpan = 3;
		gdTxtIndigoDownload.grabExcessHorizontalSpace = true;
		gdTxtIndigoDownload.horizontalAlignment = GridData.FILL;
		
		m_txtIndigoDownload = new Text(m_compPageIndigo, SWT.BORDER);
		m_txtIndigoDownload.setLayoutData(gdTxtIndigoDownload);
		m_txtIndigoDownload.addListener(SWT.Modify, new Listener() { public void handleEvent(Event e) { if (m_txtIndigoDownload.getText().length() > 0 && !validateDownload(m_txtIndigoDownload.getText())) { setLog(Utils.getRes("dlg_import_log_opt_download")); m_btnFinish.setEnabled(false); m_btnNext.setEnabled(false); } else { clearLog(); m_btnFinish.setEnabled(isFinishEnabled()); m_btnNext.setEnabled(isNextEnabled()); } } });
	
		GridData gdBtnIndigoDownloadBrowse = new GridData();
		gdBtnIndigoDownloadBrowse.widthHint = 40;
		gdBtnIndigoDownloadBrowse.horizontalAlignment = GridData.BEGINNING;
		
		Button btnIndigoDownloadBrowse = new Button(m_compPageIndigo, SWT.PUSH);
		btnIndigoDownloadBrowse.setLayoutData(gdBtnIndigoDownloadBrowse);
		btnIndigoDownloadBrowse.setText("...");
		btnIndigoDownloadBrowse.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				DirectoryDialog dlgDir = new DirectoryDialog(parent, SWT.APPLICATION_MODAL);
				dlgDir.setMessage(Utils.getRes("dlg_import_downloaddir_message"));

				String dir = dlgDir.open();
				
				if (m_dlgImport.isDisposed()) {
					return;
				}
				
				if (dir != null && dir.length() > 0) {
					File f = new File(dir);
					
					if (f.exists()) {
						m_txtIndigoDownload.setText(dir);
					} else {
						MessageBox msgBox = new MessageBox(new Shell(), SWT.ICON_ERROR | SWT.OK);
						msgBox.setText(Utils.getRes("msgbox_import_invaliddldir_title"));
						msgBox.setMessage(Utils.getRes("msgbox_import_invaliddldir"));
						msgBox.open();
					}
				}
				
				m_txtIndigoDownload.setFocus();
			}
		});
		

		GridData gdLblLog = new GridData();
		gdLblLog.grabExcessHorizontalSpace = true; 
		gdLblLog.horizontalAlignment = GridData.FILL;
		gdLblLog.horizontalIndent = 20;

		// One log line is shared by all pages. Most listeners clear it after a valid edit, so a
		// message from one field can vanish after a valid edit in another.
		m_lblLog = new Label(m_dlgImport, SWT.WRAP);
		m_lblLog.setLayoutData(gdLblLog);
		m_lblLog.setForeground(colorRed);
		
		GridData gdSep2 = new GridData (GridData.FILL_HORIZONTAL);
		gdSep2.verticalIndent = 10;
		
		Label separator2= new Label(m_dlgImport, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator2.setLayoutData(gdSep2);
		
		GridLayout layCompBtn = new GridLayout();
		layCompBtn.numColumns = 4;
		layCompBtn.marginBottom = 12;
		layCompBtn.marginTop = 12;
		layCompBtn.marginRight = 10;
		layCompBtn.marginLeft = 10;
		
		GridData gdCompBtn = new GridData();
		gdCompBtn.grabExcessHorizontalSpace = true;
		gdCompBtn.horizontalAlignment = SWT.END;
		
		Composite compButtons = new Composite(m_dlgImport, SWT.NONE);
		compButtons.setLayout(layCompBtn);
		compButtons.setLayoutData(gdCompBtn);
		
		GridData gdBtnPrev = new GridData();
		gdBtnPrev.grabExcessHorizontalSpace = true;
		gdBtnPrev.minimumWidth = 80;
		
		m_btnPrev = new Button(compButtons, SWT.PUSH);
		m_btnPrev.setText(Utils.getRes("dlg_import_btnprev"));
		m_btnPrev.setLayoutData(gdBtnPrev);
		m_btnPrev.addListener(SWT.Selection, new Listener() { public void handleEvent(Event e) { prevPage(); } });
		m_btnPrev.setEnabled(false);
		
		GridData gdBtnNext = new GridData();
		gdBtnNext.grabExcessHorizontalSpace = true;
		gdBtnNext.minimumWidth = 80;
		
		m_btnNext = new Button(compButtons, SWT.PUSH);
		m_btnNext.setText(Utils.getRes("dlg_import_btnnext"));
		m_btnNext.setLayoutData(gdBtnNext);
		m_btnNext.addListener(SWT.Selection, new Listener() { public void handleEvent(Event e) { nextPage(); } });

		GridData gdBtnFinish = new GridData();
		gdBtnFinish.grabExcessHorizontalSpace = true;
		gdBtnFinish.minimumWidth = 80;
		m_btnFinish = new Button(compButtons, SWT.PUSH);
		m_btnFinish.setText(Utils.getRes("dlg_import_btnfinish"));
		m_btnFinish.setLayoutData(gdBtnFinish);
		// Data is collected before close, since closing disposes the widgets getDataObject reads;
		// preFinish can still call off the finish through a No answer.
		m_btnFinish.addListener(SWT.Selection, new Listener() { public void handleEvent(Event e) { 
			if (preFinish()) {
				m_returnData = getDataObject();
				postFinish();
				m_dlgImport.close();
			}
		} });
		m_btnFinish.setEnabled(false);

		GridData gdBtnCancel = new GridData();
		gdBtnCancel.grabExcessHorizontalSpace = true;
		gdBtnCancel.minimumWidth = 80;
		
		Button btnCancel = new Button(compButtons, SWT.PUSH);
		btnCancel.setLayoutData(gdBtnCancel);
		btnCancel.setText(Utils.getRes("dlg_import_btncancel"));
		// Cancel only closes the shell, so m_returnData stays null.
		btnCancel.addListener(SWT.Selection, new Listener() { public void handleEvent(Event e) { m_dlgImport.close(); } });
		
		// With no preset no radio is selected, getType yields UNKNOWN and setRoute skips nothing
		// until the user chooses a type.
		if (presetPage == null || presetData == null) {
			setRoute(getType());
		} else {
			// For a preset the radio, the path and the route are set first, then the MANUAL cost
			// check runs, and only after it is the preset page shown; a failed cost check returns
			// before the shell is opened.
			presetData(presetData);
			
			if (presetData.importType == ImportType.MANUAL && !checkManualCosts()) {
			    return;
			}
			
			selectPage(presetPage);
		}
		
		// For the MAXWELL types validateMaxwellInstallation decides; a failed installation check
		// shows an error and returns before the shell opens.
		if (getType() == ImportType.MAXWELL || 
			getType() == ImportType.MAXWELL_SEQUENCE) {
			if (!validateMaxwellInstallation()) {
				MessageBox msgBox = new MessageBox(new Shell(), SWT.ICON_ERROR | SWT.OK);
				msgBox.setText(Utils.getRes("msgbox_import_mwnotinstalled_title"));
				msgBox.setMessage(Utils.getRes("msgbox_import_mwnotinstalled"));
				msgBox.open();
				return;
			}
		} 
		
		// INDIGO needs the path from getIndigoPath to exist on disk.
		if (getType() == ImportType.INDIGO) {
			if (!validateIndigoInstallation()) {
				MessageBox msgBox = new MessageBox(new Shell(), SWT.ICON_ERROR | SWT.OK);
				msgBox.setText(Utils.getRes("msgbox_import_innotinstalled_title"));
				msgBox.setMessage(Utils.getRes("msgbox_import_innotinstalled"));
				msgBox.open();
				return;
			}
		} 
		
		// Enter pressed in a text field activates Next.
		m_dlgImport.setDefaultButton(m_btnNext);
		m_dlgImport.open();

		// Local modal loop: the constructor returns only after the shell is disposed by Finish,
		// Cancel, the manual cost check or the window's close button.
		while (!m_dlgImport.isDisposed()) {
			if (!parent.getDisplay().readAndDispatch())
				parent.getDisplay().sleep();
		}
	}
	
	/**
	 * Shows or hides the frame range; the labels only change visibility, while the text fields are
	 * also enabled or disabled.
	 */
	private void enableFramerange(boolean enable) {
		m_lblOptionsFramerange.setVisible(enable);
		m_lblOptionsFrameStart.setVisible(enable);
		m_lblOptionsFrameEnd.setVisible(enable);
		m_txtOptionsFrameStart.setVisible(enable);
		m_txtOptionsFrameStart.setEnabled(enable);
		m_txtOptionsFrameEnd.setVisible(enable);
		m_txtOptionsFrameEnd.setEnabled(enable);
	}
	
	/**
	 * Same for the SL and RP fields of the options page. validatePage decides by type, not by
	 * visibility, whether these fields are checked.
	 */
	private void enableQualitySettings(boolean enable) {
		m_lblOptionsQuality.setVisible(enable);
		m_rdbOptionsSl.setVisible(enable);
		m_rdbOptionsSl.setEnabled(enable);
		m_rdbOptionsRp.setVisible(enable);
		m_rdbOptionsRp.setEnabled(enable);
		m_txtOptionsSl.setVisible(enable);
		m_txtOptionsSl.setEnabled(enable);
		m_txtOptionsRp.setVisible(enable);
		m_txtOptionsRp.setEnabled(enable);
	}
	
	/**
	 * Output name field; hidden for VUE and MANUAL, for which validateOutput requires the name to
	 * be empty.
	 */
	private void enableOutput(boolean enable) {
		m_lblOptionsOutput.setVisible(enable);
		m_txtOptionsOutput.setVisible(enable);
		m_txtOptionsOutput.setEnabled(enable);
	}
	
	/**
	 * Maps a page to its composite; selectPage uses it both for the chosen page and for its loop
	 * that hides every page.
	 */
	private Composite getPageComposite(ImportPage page) {
		switch (page) {
		case PAGE_TYPE:			return m_compPageType;
		case PAGE_FILE:			return m_compPageFile;
		case PAGE_OPTIONS:		return m_compPageOptions;
		case PAGE_COMMENT:		return m_compPageComment;
		case PAGE_MXW_CAMS:		return m_compPageMxwCams;
		case PAGE_MXW_TABLE:	return m_compPageMxwTable;
		case PAGE_INDIGO:		return m_compPageIndigo;
		}
		
		return null;
	}
	
	/**
	 * Hides all pages and drops their grab flags, then makes the chosen page current, sets the
	 * header, lets that page grab the free space and re-lays out the shell. The buttons are
	 * re-evaluated after m_curPage changes because isNextEnabled and validateMxwTable read it, and
	 * the page is shown last, once the layout has given it its space.
	 */
	private void selectPage(ImportPage page) {		
		Composite cNew = null;
		Composite ctmp = null;
		GridData gdNew = null;
		GridData gdtmp = null;
		
		cNew = getPageComposite(page);
		
		if (cNew != null) {
			for (ImportPage ptmp : ImportPage.values()) {
				ctmp = getPageComposite(ptmp);
				
				if (ctmp != null) {
					ctmp.setVisible(false);
					gdtmp = (GridData) ctmp.getLayoutData();
					if (gdtmp != null) {
						gdtmp.grabExcessVerticalSpace = false;
						gdtmp.grabExcessHorizontalSpace = false;		
					}
				}
			}
			
			m_curPage = page;
			
			setHeaderText(page);
			
			gdNew = (GridData) cNew.getLayoutData();
			if (gdNew != null) {
				gdNew.grabExcessVerticalSpace = true;
				gdNew.grabExcessHorizontalSpace = true;	
			}
				
			// Changed layout data takes effect only when the parent is laid out again.
			cNew.getParent().layout();
			
			m_btnPrev.setEnabled(isPrevEnabled());
			m_btnNext.setEnabled(isNextEnabled());
			m_btnFinish.setEnabled(isFinishEnabled());
			
			cNew.setVisible(true);
			cNew.setEnabled(true);
		}
	}
	
	/**
	 * Walks back to the nearest page that is not skipped; nothing happens when no earlier page
	 * remains. Going back needs no validation.
	 */
	private void prevPage() {
		int cIdx = m_curPage.ordinal();
		ImportPage arr[] = ImportPage.values();
		
		while (cIdx > 0) {
			cIdx--;
			if (!m_skipPages.contains(arr[cIdx])) {
				selectPage(arr[cIdx]);
				break;
			}
		}
	}
	
	/**
	 * Walks forward past skipped pages: for MAXWELL from the FILE page, OPTIONS, COMMENT and
	 * MXW_CAMS are skipped and MXW_TABLE is shown.
	 */
	private void nextPage() {
		int cIdx = m_curPage.ordinal();
		ImportPage arr[] = ImportPage.values();
		
		while (cIdx < arr.length-1) {
			cIdx++;
			if (!m_skipPages.contains(arr[cIdx])) {
				selectPage(arr[cIdx]);
				break;
			}
		}
	}
	
	/**
	 * Back is enabled on every page except the first by ordinal; the skip list plays no part.
	 */
	private boolean isPrevEnabled() {
		boolean isFirstPage = m_curPage.ordinal() == 0 ? true : false;
		
		if (!isFirstPage)
			return true;
		else
			return false;
	}
	
	/**
	 * Next needs a later page that is not skipped and a valid current page; on the INDIGO page,
	 * the last value, it is always off.
	 */
	private boolean isNextEnabled() {
		int cIdx = -1;
		boolean isLastPage = true;
		
		cIdx = m_curPage.ordinal();
		
		ImportPage arr[] = ImportPage.values();	
		
		// there is a next page if any following page is not skipped
		while (cIdx < arr.length-1) {
			cIdx++;
			if (!m_skipPages.contains(arr[cIdx])) {
				isLastPage = false;
				break;
			}
		}
		
		if (!isLastPage && validatePage(m_curPage))
			return true;
		else
			return false;

	}

	/**
	 * Finish checks every page on the route, including those not yet visited, so for MAXWELL it
	 * can be on only while the table page is shown (see validateMxwTable).
	 */
	private boolean isFinishEnabled() {
		return validateValues();
	}
	
	/**
	 * OPTIONS and INDIGO share one header text.
	 */
	private void setHeaderText(ImportPage page) {
		String text = "";
		
		switch (page) {
		case PAGE_TYPE: 		text = Utils.getRes("dlg_import_header_type"); break;
		case PAGE_FILE:			text = Utils.getRes("dlg_import_header_file"); break;
		case PAGE_OPTIONS:		text = Utils.getRes("dlg_import_header_sceneopt"); break;
		case PAGE_COMMENT: 		text = Utils.getRes("dlg_import_header_comment"); break;
		case PAGE_MXW_CAMS:		text = Utils.getRes("dlg_import_header_mxwcams"); break;
		case PAGE_MXW_TABLE:	text = Utils.getRes("dlg_import_header_mxwtable"); break;
		case PAGE_INDIGO:		text = Utils.getRes("dlg_import_header_sceneopt"); break;
		}
		
		m_lblHead.setText(text);
	}
	
	/**
	 * Returns the first selected radio in this fixed order, or UNKNOWN when none is selected.
	 */
	private ImportType getType() {
		if (m_rdbTypeVue.getSelection())
			return ImportType.VUE;
		if (m_rdbTypeMx.getSelection())
			return ImportType.MAXWELL;
		if (m_rdbTypeMxSequence.getSelection())
			return ImportType.MAXWELL_SEQUENCE;
		if (m_rdbTypeFry.getSelection())
			return ImportType.FRY;
		if (m_rdbTypeManual.getSelection())
			return ImportType.MANUAL;
		if (m_rdbTypeIndigo.getSelection())
			return ImportType.INDIGO;
			
		return ImportType.UNKNOWN;
	}
	
	/**
	 * Exact, case-sensitive match of the derived name against each loaded project's file name; a
	 * null or empty name never counts as loaded.
	 */
	private boolean isLoaded(String projName) {
		if (projName == null || projName.length() == 0)
			return false;
		
		Vector<Project> vecProjs = Main.rebusManager.getProjectManager().getProjects();
		
		for (Project proj : vecProjs) {
			if (proj.getFilename().compareTo(projName) == 0)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Folds validatePage over the route with &&, which stops calling it after the first failing
	 * page. validatePage for the table page also toggles the warning labels, so from here they are
	 * refreshed only while every earlier page passes.
	 */
	private boolean validateValues() {
		boolean valid = true;
		
		for (ImportPage page : ImportPage.values()) {
			if (!m_skipPages.contains(page)) {
				valid = valid && validatePage(page);
			}
		}
		
		return valid;
	}
	
	/**
	 * Per-page check used by Next for the current page and by Finish for every page on the route.
	 * TYPE and COMMENT always pass.
	 */
	private boolean validatePage(ImportPage page) {
		boolean valid = false;
		ImportType type = getType();

		switch (page) {
		case PAGE_TYPE:
			valid = true;
			break;
		case PAGE_FILE:
			valid = validateProjectFile(m_txtFilePath.getText(), type);
			break;
		case PAGE_OPTIONS:
			valid = true;
			valid = valid && validateFrameStart(m_txtOptionsFrameStart.getText());
			valid = valid && validateFrameEnd(m_txtOptionsFrameEnd.getText());
			// Frame range, output and download are checked for every type reaching this page, SL
			// and RP only for the listed types; for VUE and MANUAL validateOutput requires the
			// output name to be empty.
			if (	type == ImportType.MAXWELL ||
					type == ImportType.MAXWELL_SEQUENCE ||
					type == ImportType.FRY ||
					type == ImportType.INDIGO) {
				
				valid = valid && validateSamplingLevel(m_txtOptionsSl.getText());
				valid = valid && validateRenderpoints(m_txtOptionsRp.getText());
			}
			valid = valid && validateOutput(m_txtOptionsOutput.getText());
			valid = valid && validateDownload(m_txtOptionsDownload.getText());
			break;
		case PAGE_COMMENT:
			valid = true;
			break;
		case PAGE_MXW_CAMS:
			valid = validateMxwCameras(m_lstCamsToRender.getItems());
			break;
		case PAGE_MXW_TABLE:
			valid = validateMxwTable();
			break;
		case PAGE_INDIGO:
				valid = validateIndigoSpp(m_txtIndigoSpp.getText());
				valid = valid && validateIndigoMaxRp(m_txtIndigoRp.getText());
				valid = valid && validateIndigoResolution(m_txtIndigoResolution.getText());
				valid = valid && validateDownload(m_txtIndigoDownload.getText());
				break;
			
		}
		
		return  valid;
	}

	private boolean validateMaxwellInstallation() {
		return true;
	}

	/**
	 * True only when getIndigoPath gives a non-null path that exists on disk.
	 */
	private boolean validateIndigoInstallation() {
		if (Main.rebusManager.getIndigoPath() == null 
				|| Main.rebusManager.getIndigoPath() == "") {
			return false;
		} else {
			File file = new File(Main.rebusManager.getIndigoPath());
			if (file.exists()) {
				return true;
			} else {
				return false;
			}
		}
	}

	private boolean validateProjectFile() {
		return validateProjectFile(m_txtFilePath.getText(), getType());
	}
	
	/**
	 * Rejects null, empty and space-padded paths before touching the file system.
	 */
	private boolean validateProjectFile(String fname, ImportType type) {
		if (fname == null || type == null || fname.length() == 0 || fname.endsWith(" ") || fname.startsWith(" "))
			return false;
		
		return validateProjectFile(new File(fname), type);
	}
	
	/**
	 * The file must exist as a regular file and fit the type: .mxs for MAXWELL, .zip for MANUAL,
	 * .igs or .pigs for INDIGO, the ext_vue resource suffix for VUE, and at least two frame files
	 * for MAXWELL_SEQUENCE; FRY and UNKNOWN fail. Extensions are compared lower-cased, so
	 * Scene.MXS passes.
	 */
	private boolean validateProjectFile(File f, ImportType type) {
		boolean valid = false;
		
		if (f == null || type == null || !f.exists() || !f.isFile())
			return false;
		
		switch (type) {
		case VUE: valid = (f.getName().toLowerCase().endsWith(Utils.getRes("ext_vue"))) ? true : false; break; 
		case MAXWELL: valid = (f.getName().toLowerCase().endsWith(".mxs")) ? true : false; break;
		case FRY: valid = false; break;
		case MANUAL: valid = (f.getName().toLowerCase().endsWith(".zip")) ? true : false; break;
		case INDIGO: valid = (f.getName().toLowerCase().endsWith(".igs") || f.getName().toLowerCase().endsWith(".pigs"))? true : false; break;
		case MAXWELL_SEQUENCE: {
			File[] files = findMaxwellSequenceFiles(f);
			if(files.length > 1)valid = true;
		}
		
		}
			
		// Whatever the type, every character of the file name must be in the whitelist: my
		// scene.mxs passes, my,scene.mxs fails.
		for (int j = 0; j < f.getName().length(); j++) {
			if (m_validMaxwellOutputChars.indexOf(f.getName().charAt(j)) == -1) {
				valid = false;
				break;
			}
		}
		
		return valid;
	}
	
	private boolean validateIndigoFiles(String path) {
		
		return true;
	}
	
	/**
	 * Checks that a scene can be uploaded, in order: the scene info must load, camera names must
	 * be unique and whitelisted and the info must report no errors; then each texture must have a
	 * whitelisted name and be found in the scene folder or at its own path; last, no texture may
	 * share a name but differ in size with one in the local or server texture folder. On success
	 * it fills the camera table and output name and stores the file list.
	 */
	private boolean validateMaxwellFiles(String mxs_path) {
		if (mxs_path == null || mxs_path.length() == 0)
			return false;
		
		File f = new File(mxs_path);
		
		if (f != null && f.exists() && f.isFile()) {
		
			Main.rebusManager.startBusyDialog("Validating Maxwell Scene...");
			
			boolean allFound = true;
			boolean tmpFound = false;
			Vector<String> missing = new Vector<String>();
			Vector<String> filePaths = new Vector<String>();
			// The scene itself is the first entry, by bare name; later entries are folder entry
			// names or full texture paths.
			filePaths.add(f.getName());
			
			MaxwellProjectInfo mpinfo = MaxwellProject.getMaxwellInfos(mxs_path);
			
			// Without maps or cameras there is nothing to check; the busy dialog is stopped before
			// leaving.
			if (mpinfo == null || mpinfo.maps == null || mpinfo.cams == null) {
				Main.rebusManager.stopBusyDialog();
				return false;
			}
			
			// Stored before the remaining checks, so isMaxwellV2 reads the version of the scene
			// last parsed even when it fails.
			m_tmpMxsVersion = mpinfo.version;
		
			Boolean isFastCheckValid = true;
			String msg_mxw_err = "";
			Vector<String> doubleCams = new Vector<String>();
			Vector<String> invalidCamNames = new Vector<String>();
		
			// Case-insensitive duplicate search. The outer loop stops one short because the last
			// name has nothing after it, and a name already recorded is skipped: for A, B, A, A
			// only A is recorded, once.
			for(int i = 0; i < mpinfo.cams.length - 1; i++){
				String ccam = mpinfo.cams[i];
 
				if(doubleCams.indexOf(ccam) > -1)continue;
				for(int k = i+1; k < mpinfo.cams.length; k++){
					if(ccam.compareToIgnoreCase(mpinfo.cams[k]) == 0){
						doubleCams.add(ccam);
						break;
					}
				}
			}
		
			// Each camera name with a character outside the whitelist is recorded once.
			for(int i = 0; i < mpinfo.cams.length; i++){
				String ccam = mpinfo.cams[i];
 
				for (int j = 0; j < ccam.length(); j++) {
					if (m_validMaxwellOutputChars.indexOf(ccam.charAt(j)) == -1) {
						invalidCamNames.add(ccam);
						break;
					}
				}
			}
		
			if(!mpinfo.success){
				msg_mxw_err += "\r\n\r\nUnknown error during the checks of your mxs file. Please contact Orbis!";
				isFastCheckValid = false;
			}
		
			// Each problem list is cut to its first three entries, followed by "..." when it is
			// longer.
			if(doubleCams.size() > 0){
				int max_err = 3;
				String mxw_dblcam_txt = "\r\n";
				for(int i = 0; i < Math.min(doubleCams.size(), max_err); i++){
					mxw_dblcam_txt += "- " + doubleCams.get(i) + "\r\n";
				}
 
				if(doubleCams.size() > max_err){
					mxw_dblcam_txt += "...";
				}
 
				msg_mxw_err += "\r\n\r\nPlease give every camera a unique name. Duplicate camera names found:" + mxw_dblcam_txt;
				isFastCheckValid = false;
			}
		
			if(invalidCamNames.size() > 0){
				int max_err = 3;
				String mxw_invcam_txt = "\r\n";
				for(int i = 0; i < Math.min(invalidCamNames.size(), max_err); i++){
					mxw_invcam_txt += "- " + invalidCamNames.get(i) + "\r\n";
				}
 
				if(invalidCamNames.size() > max_err){
					mxw_invcam_txt += "...";
				}
 
				msg_mxw_err += "\r\n\r\nRemove special chars in camera names. Cameras with invalid characters found:" + mxw_invcam_txt;
				isFastCheckValid = false;
			}
  
			if(mpinfo.errors.length > 0){
				int max_err = 3;
				String mxw_error_txt = "\r\n";
				for(int i = 0; i < Math.min(mpinfo.errors.length, max_err); i++){
					mxw_error_txt += "- " + mpinfo.errors[i] + "\r\n";
				}
 
				if(mpinfo.errors.length > max_err){
					mxw_error_txt += "...";
				}
 
				msg_mxw_err += "\r\n\r\nOther errors:" + mxw_error_txt;
				isFastCheckValid = false;
			}
  
			// All fast-check problems are reported together in one message box before returning
			// false.
			if(!isFastCheckValid){
				MessageBox msgbox = new MessageBox(new Shell(),SWT.ICON_ERROR | SWT.OK);
				msgbox.setText(Utils.getRes("msgbox_import_mxwerror_title"));
				msgbox.setMessage(Utils.getRes("msgbox_import_mxwerror") + msg_mxw_err);
				msgbox.open();
 
				Main.rebusManager.stopBusyDialog();
				return false;
			}
		
		
			// Textures are looked for first in the folder that holds the scene file.
			String sceneRoot = f.getParent();

			if (sceneRoot == null) {
				Main.rebusManager
						.addLog("validateMaxwellFiles: mxw file does not have scene root",
								LogState.ERROR);
				return false;
			} else {
				File fSceneRoot = new File(sceneRoot);

				if (fSceneRoot != null && fSceneRoot.exists()
						&& fSceneRoot.isDirectory()) {
					File[] lstFiles = fSceneRoot.listFiles();
					String mxsf = "";
					String mapFilename = "";
					File fTmp = null;

					// listFiles gives null when the folder cannot be read.
					if (lstFiles == null)
						return false;

					// Check if filenames are valid
					Vector<String> vecInvalidFiles = new Vector<String>();
					boolean invalidFilenameDetected = false;

					
					// Per texture: normalise the path, check the name, then look it up. On Mac
					// only the part after the last / is taken as the name. Elsewhere / becomes \
					// and runs of backslashes collapse unless the path starts with two
					// backslashes: C:/tex//wood.png becomes C:\tex\wood.png with the name
					// wood.png.
					for (String map : mpinfo.maps) {
						mxsf = map;
						// Get filename and convert slashes to backslashes for windows systems
						mapFilename = "";
						
						if (Utils.getOs() == OS.MAC) {
							mapFilename = mxsf.substring(mxsf.lastIndexOf("/") + 1);
						} else {
							mxsf = mxsf.replace("/", "\\");
							
							if (!mxsf.startsWith("\\\\"))
								while (mxsf.indexOf("\\\\") > -1) {
									mxsf = mxsf.replace("\\\\", "\\");
								}
							mapFilename = mxsf.substring(mxsf.lastIndexOf("\\") + 1);
						}
						
						// check if file name is valid
						for (int j = 0; j < mapFilename.length(); j++) {
							if (m_validMaxwellOutputChars.indexOf(mapFilename.charAt(j)) == -1) {
								invalidFilenameDetected = true;
								vecInvalidFiles.add(mapFilename);
								break;
							}
						}
						
						// Check if the file in question exists in the scene root folder
						for (File fi : lstFiles) {
							fTmp = fi;

							// The map name comes lower-cased from the scene check, so the folder
							// entry is compared lower-cased and listed under its own name.
							if (fTmp.getName().toLowerCase().compareTo(mapFilename) == 0) {
								filePaths.add(fTmp.getName());
								tmpFound = true;
								break;
							}
						}

						// if map path is no file in the scene root folder check if we
						// can find it in the given path
						if (!tmpFound) {
							File fMap = new File(mxsf);

							if (fMap != null && fMap.exists() && fMap.isFile()) {
								filePaths.add(mxsf);
								tmpFound = true;
							} else {
								missing.add(mxsf);
								tmpFound = false;
							}
						}

						// One missing texture makes allFound false; tmpFound is reset for the next
						// map.
						allFound = allFound && tmpFound;
						tmpFound = false;
					}
					
					Main.rebusManager.stopBusyDialog();
					
					// Invalid texture names take precedence over missing ones and end the check
					// with false.
					if (invalidFilenameDetected) {
						MessageBox msgbox = new MessageBox(new Shell(),
								SWT.ICON_WARNING | SWT.OK);

						msgbox.setText(Utils.getRes("msgbox_import_missingmxsfiles_title"));
						int max_invfn_err = 7;
						String mxw_invfn_txt = "\r\n";
						for(int i = 0; i < Math.min(vecInvalidFiles.size(), max_invfn_err); i++){
							mxw_invfn_txt += "- " + vecInvalidFiles.get(i) + "\r\n";
						}
		 
						if(vecInvalidFiles.size() > max_invfn_err){
							mxw_invfn_txt += "...";
						}
						
						msgbox.setMessage("You have textures with invalid filenames in your scene, only alphanumeric characters are allowed! The invalid files are: \r\n" + mxw_invfn_txt);
						msgbox.open();
						
						return false;
					} else if (allFound) {
						// The table is refilled from the scene info, which also checks and enables
						// the active camera's row.
						setMaxwellTableData(mpinfo);
						
						// The output name is the last segment of the scene's output path, split at
						// / on Mac, elsewhere at \ or, when there is none, at /:
						// C:\renders\frame.png gives frame.png. A name validateOutput rejects is
						// replaced by output.png.
						if (Utils.getOs() == OS.MAC) {
							m_txtOptionsOutput.setText(mpinfo.outpath.substring(mpinfo.outpath.lastIndexOf("/") + 1));
						} else {
							if (mpinfo.outpath.lastIndexOf("\\") == -1)
								m_txtOptionsOutput.setText(mpinfo.outpath.substring(mpinfo.outpath.lastIndexOf("/") + 1));
							else
								m_txtOptionsOutput.setText(mpinfo.outpath.substring(mpinfo.outpath.lastIndexOf("\\") + 1));
						}
						
						m_txtOptionsDownload.setText("");

						if (!validateOutput(m_txtOptionsOutput.getText()))
							m_txtOptionsOutput.setText("output.png");
						
						// Check for common files locally
						Vector<String> vecNonShareableFiles = new Vector<String>();

						// Each entry reads name:size, and entries containing a / are skipped. A
						// file present under the local tex folder that shares a name,
						// case-insensitively, with a scene file but differs in byte size marks
						// that name as not shareable: a local wood.png:2048 against a 4096-byte
						// scene wood.png is listed. Bare scene entries are resolved against the
						// scene folder.
						String[] stLocalContents = Main.rebusManager
								.getProjectManager().getTexFolderContents();
						String[] finfo = null;
						String locFilename = "";
						Long locFilesize = 0L;
						File locFile = null;
						String remFilename = "";
						Long remFilesize = 0L;

						for (String st : stLocalContents) {
							if (st.indexOf("/") == -1) {										
								finfo = st.split(":");	
								locFilename = finfo[0];
								locFilesize = Long.parseLong(finfo[1]);

								locFile = new File(
										Main.rebusManager.getLocalDir()
												+ File.separator + "tex"
												+ File.separator + locFilename);
								if (locFile.exists() && !locFile.isDirectory()
										&& locFile.isFile()) {
									for (int p = 0; p < filePaths.size(); p++) {
										String fp = filePaths.get(p);
										File mapFile = null;

										if (fp.lastIndexOf("\\") == -1
												&& fp.lastIndexOf("/") == -1) {
											mapFile = new File(sceneRoot
													+ File.separator + fp);
										} else
											mapFile = new File(fp);

										mapFilename = mapFile.getName();
										if (mapFilename.toLowerCase().compareTo(
												locFilename.toLowerCase()) == 0
												&& mapFile.length() != locFilesize) {
											vecNonShareableFiles
													.add(locFilename);
										}
									}
								}
							}
						}
						
						// check for common files on ftp server
						if (vecNonShareableFiles.size() == 0) {
							// The server's texture folder is compared the same way, but only when
							// the local check found nothing.
							String[] stFtpContents = Main.rebusManager
							.getServerProvider().getFtpTexFolderContents();
							// Check for common files on the ftp server
							for (String st : stFtpContents) {
								if (st.indexOf("/") == -1) {
									finfo = st.split(":");
									remFilename = finfo[0];
									remFilesize = Long.parseLong(finfo[1]);

									for (int p = 0; p < filePaths.size(); p++) {
										String fp = filePaths.get(p);
										File mapFile = null;

										if (fp.lastIndexOf("\\") == -1
												&& fp.lastIndexOf("/") == -1) {
											mapFile = new File(sceneRoot
													+ File.separator + fp);
										} else
											mapFile = new File(fp);

										mapFilename = mapFile.getName();
										if (mapFilename.toLowerCase().compareTo(
												remFilename.toLowerCase()) == 0
												&& mapFile.length() != remFilesize) {
											vecNonShareableFiles
													.add(remFilename);
										}
									}
								}
							}
						}
						
						if (vecNonShareableFiles.size() == 0) {

													
							// Only a fully passed check stores the file list.
							m_tmpMxsFiles = filePaths.toArray(new String[filePaths.size()]);
							
							return true;
						} else {
							// At most ten names are listed; "..." is appended as soon as the tenth
							// is written.
							String noshare_text = "\r\n";
							int sanityCheck = 10;
							for (String noshare_file : vecNonShareableFiles) {
								noshare_text += "- " + noshare_file + "\r\n";
								sanityCheck--;
								if (sanityCheck == 0) {
									noshare_text += "...\r\n";
									break;
								}
								
							}

							MessageBox msgbox = new MessageBox(new Shell(),
									SWT.ICON_ERROR);

							msgbox.setText(Utils.getRes("msgbox_import_nosharemxsfiles_title"));
							msgbox.setMessage(Utils.getRes("msgbox_import_nosharemxsfiles") + noshare_text + "\n" + Utils.getRes("msgbox_import_nosharemxsfiles_post"));
							msgbox.open();
							
							return false;
						}
						
					} else {		
						String miss_text = "\r\n";
						for (String missing_file : missing) {
							miss_text += "- " + missing_file + "\r\n";
						}
		
						// Abort, Retry and Ignore: Ignore copies placeholder textures into the
						// scene folder and runs the whole check again, Retry runs it again as it
						// is, Abort returns false. Each rerun starts its own busy dialog and shows
						// its own messages.
						MessageBox msgbox = new MessageBox(new Shell(),
								SWT.ICON_WARNING | SWT.ABORT | SWT.RETRY | SWT.IGNORE);
		
						msgbox.setText(Utils.getRes("msgbox_import_missingmxsfiles_title"));
						msgbox.setMessage(Utils.getRes("msgbox_import_missingmxsfiles") + miss_text + "\n"
								+ Utils.getRes("msgbox_import_missingmxsfiles_post") + "\n"
								+ sceneRoot + File.separator + "\n\n"
								+ Utils.getRes("msgbox_import_missingmxsfiles_ignore"));
		
						int msg_state = msgbox.open();
		
						if (msg_state == SWT.IGNORE) {
							if (copyMxwDummyTextures(missing, sceneRoot))
								return validateMaxwellFiles(mxs_path);
							else {
								Main.rebusManager.addLog("Error while copying Maxwell dummy textures", LogState.ERROR);
								return false;
							}
						} else if (msg_state == SWT.RETRY) {
							return validateMaxwellFiles(mxs_path);
						}
		
						return false;
					}
				} else {
					Main.rebusManager.addLog("validateMaxwellFiles: invalid scene root folder", LogState.ERROR);
					return false;
				}
			}
		} else
			return false;
	}
	
	/**
	 * For each missing texture path, copies the bundled placeholder res/mxw_dummy.<ext> into the
	 * folder under the texture's own file name: D:\maps\bark.jpg needs res/mxw_dummy.jpg and
	 * becomes bark.jpg in the folder. A path with no dot or no bundled placeholder counts as a
	 * failure while the rest are still tried, and an existing destination is left alone.
	 */
	private boolean copyMxwDummyTextures(Vector<String> files, String folder) {
		boolean success = true;
		
		if (files == null || folder == null)
			return false;
		
		File fSceneRoot = new File(folder);
		
		if (fSceneRoot != null && fSceneRoot.exists() && fSceneRoot.isDirectory()) {
		
			int pPos = -1;
			int fPos = -1;
			int bPos = -1;
			int lastPos = -1;
			String filename = "";
			String ext = "";
			
			for (String tex : files) {
				filename = "";
				
				pPos = tex.lastIndexOf(".");
				fPos = tex.lastIndexOf("/");
				bPos = tex.lastIndexOf("\\");
				lastPos = Math.max(fPos, bPos);
				
				if (pPos == -1) {
					success = false;
					continue;
				}
				
				ext = tex.substring(pPos + 1);
				
				if (lastPos == -1) {
					filename = tex;
				} else {
					filename = tex.substring(lastPos + 1);				
				}
				
				InputStream strSrc = ClassLoader.getSystemResourceAsStream("res/mxw_dummy." + ext);
				
				if (strSrc != null) {
					File fDst = new File(folder + File.separator + filename);
					
					if (fDst != null && !fDst.exists()) {
						try {
							Utils.copyFile(strSrc, fDst);
						} catch (Exception e) {
							Main.rebusManager.addLog("Could not copy mxw dummy texture file for: " + filename + ". Error: " + e.getMessage(), LogState.ERROR);
							success = false;
						}
					}
				} else {
					Main.rebusManager.addLog("Could not find mxw dummy texture file for: " + filename, LogState.ERROR);						
					success = false;
				}
			}
			
			return success;
		} else
			return false;
	}
	
	/**
	 * Inclusive 3 to 50; parseFloat is reached only for text that isFloatNumber accepted.
	 */
	private boolean validateSamplingLevel(String sl) {
		if (!Utils.isFloatNumber(sl, true) || Float.parseFloat(sl) < SL_MIN || Float.parseFloat(sl) > SL_MAX)
			return false; else return true;		
	}
	
	/**
	 * Samples per pixel between SPP_MIN and SPP_MAX inclusive.
	 */
	private boolean validateIndigoSpp(String spp) {
		if (!Utils.isFloatNumber(spp, true) || Float.parseFloat(spp) < SPP_MIN || Float.parseFloat(spp) > SPP_MAX)
			return false; else return true;		
	}
	
	/**
	 * A positive integer; 0 and negative values fail.
	 */
	private boolean validateRenderpoints(String rp) {
		if (!Utils.isIntNumber(rp, true) || Integer.parseInt(rp) <= 0)
			return false; else return true;		
	}
	
	/**
	 * A non-negative integer; when the end field also holds a non-negative integer, start must not
	 * exceed it: start 5 with end 3 fails, start 5 with an empty end passes.
	 */
	private boolean validateFrameStart(String fs) {
		boolean valid = Utils.isIntNumber(fs, true) && Integer.parseInt(fs) >= 0;
		
		if (valid) {
			int nstart = Integer.parseInt(fs), nend = 0;
			
			if(Utils.isIntNumber(m_txtOptionsFrameEnd.getText()) && Integer.parseInt(m_txtOptionsFrameEnd.getText()) >= 0){
				nend = Integer.parseInt(m_txtOptionsFrameEnd.getText());
				
				valid = valid && nstart <= nend;
			}
		}
		
		return valid;
	}
	
	/**
	 * Mirror of validateFrameStart that reads the start field for the cross-check.
	 */
	private boolean validateFrameEnd(String fe) {
		boolean valid = Utils.isIntNumber(fe, true) && Integer.parseInt(fe) >= 0;
		
		if (valid) {
			int nend = Integer.parseInt(fe), nstart = 0;
			
			if(Utils.isIntNumber(m_txtOptionsFrameStart.getText()) && Integer.parseInt(m_txtOptionsFrameStart.getText()) >= 0){
				nstart = Integer.parseInt(m_txtOptionsFrameStart.getText());
				
				valid = valid && nstart <= nend;
			}
		}
		
		return valid;
	}
	
	/**
	 * Checked lower-cased. VUE and MANUAL need an empty name; MAXWELL, INDIGO and MAXWELL_SEQUENCE
	 * need four or more characters and a dot; every other type accepts anything.
	 */
	private boolean validateOutput(String output) {
		output = output.toLowerCase();
		
		ImportType type = getType();
		
		switch (type) {
		case VUE:
		case MANUAL:
			if (output.length() != 0)
				return false;
			break;
		case MAXWELL:
		case INDIGO:
		case MAXWELL_SEQUENCE:
			if (output.length() < 4 || output.indexOf(".") == -1)
				return false;
			
			// The last four characters are left out, which covers a dot plus a three-letter
			// extension: in frame 01.png only frame 01 is checked.
			for (int i = 0; i < output.length() - 4; i++) {
				if (m_validMaxwellOutputChars.indexOf(output.charAt(i)) == -1) {
					return false;
				}
			}
			
			//did the user select a suffix for the sequence
			if(type == ImportType.MAXWELL_SEQUENCE){
				//if so we don't need the check
				return true;
			}
				
			// MAXWELL and INDIGO need one of the listed extensions: frame.png passes, frame.exr
			// fails.
			for (int i = 0; i < m_validMaxwellOutputExts.length; i++) {
				if (output.endsWith("." + m_validMaxwellOutputExts[i])) {
					return true;
				}
			}

			return false;
		default:
			break;
		}

		return true;
	}

	/**
	 * Empty means no download folder and passes; otherwise the path must be an existing directory.
	 */
	private boolean validateDownload(String dir) {
		if (dir.length() == 0)
			return true;
		
		File f = new File(dir);
		
		if (f != null && f.exists() && !f.isFile() && f.isDirectory())
			return true;
		else
			return false;
	}
	
	private boolean validateMxwCameras(String[] cams) {
		if (cams != null && cams.length > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Needs exactly two parts around a lower-case x, both accepted by Utils.isIntNumber: 1920x1080
	 * passes, 1920X1080 fails, and 1920x fails because split drops the trailing empty part.
	 */
	private boolean validateMxwResolution(String res) {
		if (res == null || res.length() == 0)
			return false;
		
		String[] tuple = res.split("x");
		
		if (tuple != null && tuple.length == 2) {
			if (Utils.isIntNumber(tuple[0], true) && Utils.isIntNumber(tuple[1], true))
				return true;
			else
				return false;				
		} else
			return false;
	}
	
	/**
	 * Same form as validateMxwResolution, but empty text is accepted so the scene's resolution is
	 * kept.
	 */
	private boolean validateIndigoResolution(String res) {
		if (res == null )
			return false;
		if (res.length() == 0 )
			return true;
		
		String[] tuple = res.split("x");
		
		if (tuple != null && tuple.length == 2) {
			if (Utils.isIntNumber(tuple[0], true) && Utils.isIntNumber(tuple[1], true))
				return true;
			else
				return false;				
		} else
			return false;
	}
	
	/**
	 * A float between RP_MIN and RP_MAX inclusive; an empty cell fails.
	 */
	private boolean validateMxwMaxRp(String maxrp) {
		if (!Utils.isFloatNumber(maxrp, true) || Float.parseFloat(maxrp) < RP_MIN || Float.parseFloat(maxrp) > RP_MAX)
			return false; else return true;		
	}
	
	/**
	 * The same range as the table's maximum, applied to the INDIGO page field.
	 */
	private boolean validateIndigoMaxRp(String maxrp) {
		if (!Utils.isFloatNumber(maxrp, true) || Float.parseFloat(maxrp) < RP_MIN || Float.parseFloat(maxrp) > RP_MAX)
			return false; else return true;		
	}
	
	/**
	 * Validates the checked rows only, and none checked fails. Each needs a valid SL, resolution
	 * and maximum; the low-SL, high-SL and low-RP labels and m_txtMxwTableMxi are set as a side
	 * effect. The result is true only while the table page is current, which keeps Finish off
	 * elsewhere on the MAXWELL route.
	 */
	private boolean validateMxwTable() {		
		ImportMaxwellTableData[] data = getMaxwellTableData();
		
		if (data == null || data.length == 0)
			return false;
		
		boolean valid = true;
		boolean validSl = true;
		boolean validRp = true;
		boolean validRes = true;
		boolean isLowSl = false;
		boolean isMaxSl = false;
		boolean isLowRp = false;
		boolean isMxi = false;
		
		for (ImportMaxwellTableData td : data) {
			validSl = validateSamplingLevel(td.sl);
			validRes = validateMxwResolution(td.res);
			validRp = valid && validateMxwMaxRp(td.maxrp);
			
			// An SL above SL_MAX already fails validateSamplingLevel, so this only chooses whether
			// the warning label shows.
			isMaxSl = isMaxSl || (Utils.isFloatNumber(td.sl, true) && Float.parseFloat(td.sl) > SL_MAX);
			
			if (validSl) {
				isLowSl = isLowSl || Float.parseFloat(td.sl) < SL_LOW;
			}
			
			if (validRp)
				isLowRp = isLowRp || Float.parseFloat(td.maxrp) < RP_LOW;
			
			isMxi = isMxi || td.ml;
			
			valid = valid && validSl && validRes && validRp;
		}
		
		m_txtMxwTableLowSl.setVisible(isLowSl);
		m_txtMxwTableMaxSl.setVisible(isMaxSl);
		m_txtMxwTableLowRp.setVisible(isLowRp);
		m_txtMxwTableMxi.setVisible(isMxi);
		
		if (valid && m_curPage == ImportPage.PAGE_MXW_TABLE) {
			
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Resets every field that any route uses; each setText fires that field's Modify listener, so
	 * buttons and log are re-evaluated along the way. The type radios call it before setRoute,
	 * which then fills the emptied skip list.
	 */
	private void clearDialog() {
		clearLog();

		m_skipPages.clear();
		
		m_txtFilePath.setText("");
		m_txtOptionsFrameStart.setText("1");
		m_txtOptionsFrameEnd.setText("1");
		m_txtOptionsSl.setText("");
		m_txtOptionsRp.setText("");
		m_txtOptionsOutput.setText("");
		
		m_lstCams.removeAll();
		m_lstCamsToRender.removeAll();
		
		m_tmpMxwYres = 0;
		m_tmpMxwXres = 0;
		m_tmpMxsFiles = null;	
		m_tmpMxsVersion = "";
		
		clearMxwTable();
		
		m_txtMxwTableLowSl.setVisible(false);
		m_txtMxwTableMaxSl.setVisible(false);
		m_txtMxwTableLowRp.setVisible(false);
		m_txtMxwTableMxi.setVisible(false);
		
		m_txtIndigoRp.setText("");
		m_txtIndigoSpp.setText("");
		m_txtIndigoResolution.setText("");
		m_txtIndigoDownload.setText("");
	}
	
	/**
	 * The editor Text controls are children of the table, not of the rows, so the SL, RES and
	 * MAXRP editors are disposed one by one before removeAll drops the rows.
	 */
	private void clearMxwTable() {
		if (m_tblMxw == null || m_tblMxw.isDisposed())
			return;
		
		for (TableItem itm : m_tblMxw.getItems()) {
			safeDispose((Control) itm.getData(Integer.toString(MXW_TBL_COL_SL)));
			safeDispose((Control) itm.getData(Integer.toString(MXW_TBL_COL_RES)));
			safeDispose((Control) itm.getData(Integer.toString(MXW_TBL_COL_MAXRP)));
		}
		
		m_tblMxw.removeAll();
	}
	
	/**
	 * Accepts null and already disposed controls, as a row may lack an editor under a key.
	 */
	private void safeDispose(Control c) {
		if (c == null || c.isDisposed())
			return;
		
		c.dispose();
	}
	
	private void setLog(String txt) {
		m_lblLog.setText(txt);
	}
	
	private void clearLog() {
		setLog("");
	}

	/**
	 * Sets up the dialog for preset data without user input. setSelection sends no Selection
	 * event, so the radio's listener does not run and the field visibility is applied here
	 * instead. The path is set after the radio, so its Modify listener validates against the
	 * preset type; an unlisted type selects the VUE radio.
	 */
	private void presetData(ImportData data) {
		switch (data.importType) {
		case VUE: 
			m_rdbTypeVue.setSelection(true);
			
			enableFramerange(true);
			enableQualitySettings(false);
			enableOutput(false);
			
			break;
		case MAXWELL: 
			m_rdbTypeMx.setSelection(true);
			
			enableFramerange(false);
			enableQualitySettings(true);
			enableOutput(true);
			
			break;
			
		case MAXWELL_SEQUENCE:
			m_rdbTypeMxSequence.setSelection(true);
			
			enableFramerange(true);
			enableQualitySettings(true);
			enableOutput(true);
			
			break;
		case INDIGO: 
			m_rdbTypeIndigo.setSelection(true);
			
			enableFramerange(true);
			enableQualitySettings(true);
			enableOutput(true);
			
			break;
		case FRY: 
			m_rdbTypeFry.setSelection(true);
			
			enableFramerange(false);
			enableQualitySettings(true);
			enableOutput(true);
			
			break;
		case MANUAL:
			m_rdbTypeManual.setSelection(true);
			
			enableFramerange(true);
			enableQualitySettings(false);
			enableOutput(false);
			
			break;
		default:
			
			m_rdbTypeVue.setSelection(true);
			
			enableFramerange(true);
			enableQualitySettings(false);
			enableOutput(false);
			
			break;
		}
		
		if (data.filePath != "")
			m_txtFilePath.setText(data.filePath);
		
		setRoute(data.importType);
	}
	
	/**
	 * Builds the skip list per type, giving these routes: VUE and FRY go TYPE, FILE, OPTIONS;
	 * MAXWELL goes TYPE, FILE, MXW_TABLE; MANUAL goes TYPE, FILE, OPTIONS, COMMENT; INDIGO goes
	 * TYPE, FILE, INDIGO; MAXWELL_SEQUENCE goes TYPE, FILE, OPTIONS. UNKNOWN skips nothing.
	 */
	private void setRoute(ImportType type) {
		m_skipPages.clear();
		
		switch (type) {
		case VUE:
		case FRY:
			m_skipPages.add(ImportPage.PAGE_COMMENT);
			m_skipPages.add(ImportPage.PAGE_MXW_CAMS);
			m_skipPages.add(ImportPage.PAGE_MXW_TABLE);
			m_skipPages.add(ImportPage.PAGE_INDIGO);
			break;
		case MAXWELL:
			m_skipPages.add(ImportPage.PAGE_OPTIONS);
			m_skipPages.add(ImportPage.PAGE_MXW_CAMS);
			m_skipPages.add(ImportPage.PAGE_COMMENT);
			m_skipPages.add(ImportPage.PAGE_INDIGO);
			break;
		case MANUAL:
			m_skipPages.add(ImportPage.PAGE_MXW_CAMS);
			m_skipPages.add(ImportPage.PAGE_MXW_TABLE);
			m_skipPages.add(ImportPage.PAGE_INDIGO);
			break;
		case INDIGO:
			m_skipPages.add(ImportPage.PAGE_MXW_TABLE);
			m_skipPages.add(ImportPage.PAGE_MXW_CAMS);
			m_skipPages.add(ImportPage.PAGE_COMMENT);
			m_skipPages.add(ImportPage.PAGE_OPTIONS);
			
			break;
		case MAXWELL_SEQUENCE:
			m_skipPages.add(ImportPage.PAGE_MXW_CAMS);
			m_skipPages.add(ImportPage.PAGE_MXW_TABLE);
			m_skipPages.add(ImportPage.PAGE_COMMENT);
			m_skipPages.add(ImportPage.PAGE_INDIGO);
			break;
		}
	}
	
	/**
	 * Only VUE with start equal to end asks for confirmation, and No calls off the finish; every
	 * other type finishes at once.
	 */
	private boolean preFinish() 
	{
		boolean doFinish = true;
		
		ImportType type = getType();
		
		if(type == ImportType.VUE && Integer.parseInt(m_txtOptionsFrameStart.getText()) == Integer.parseInt(m_txtOptionsFrameEnd.getText())) 
		{
			MessageBox msgBox = new MessageBox(new Shell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
			msgBox.setText("Warning");
			msgBox.setMessage("You selected only one frame to render on Orbis. Vue Infinite does not yet support distributed rendering of a single frame and thus the image will be rendered on a single machine.\n\nDo you wish to import the project with this frame range anyways?");
			
			doFinish = doFinish && msgBox.open() == SWT.YES;
		}
		
		return doFinish;
	}
	
	private void postFinish() { }

	/**
	 * Copies the widget values into a new ImportData; the path, derived project name, frame range
	 * and options download folder are taken for every type, and the type-specific fields are added
	 * below.
	 */
	private ImportData getDataObject() {
		ImportData data = new ImportData();
		ImportType type = getType();
		
		data.importType = type;
		data.filePath = m_txtFilePath.getText();
		data.changedProjName = getProjName(data.filePath, data.importType);
		data.frameStart = Integer.parseInt(m_txtOptionsFrameStart.getText());
		data.frameEnd = Integer.parseInt(m_txtOptionsFrameEnd.getText());
		data.downloadDir = m_txtOptionsDownload.getText();
		
		// Both MAXWELL types carry the file list, the checked table rows and the scene version.
		if (type == ImportType.MAXWELL || type == ImportType.MAXWELL_SEQUENCE) {
			data.mxwFiles = m_tmpMxsFiles;
			data.mxwTableData = getMaxwellTableData();
			data.mxwVersion = m_tmpMxsVersion;
			
			if(type == ImportType.MAXWELL_SEQUENCE){
				// The animation takes SL and RP from the options page rather than from the table.
				data.samplingLevel = Float.parseFloat(m_txtOptionsSl.getText());
				data.renderpoints = Integer.parseInt(m_txtOptionsRp.getText());
				data.frameStart = Integer.parseInt(m_txtOptionsFrameStart.getText());
				data.frameEnd = Integer.parseInt(m_txtOptionsFrameEnd.getText());
				
				// The animation's file list gets every sequence frame not already in it, compared
				// case-insensitively by full path or bare name: with shot0001.mxs and wood.png
				// listed and frames 0001 to 0003 on disk, the full paths of 0002 and 0003 are
				// added.
				Vector<String> files = new Vector<String>();
				Collections.addAll(files, data.mxwFiles);
				
				//add sequence scene files that are not yet in the file list
				for(File f : findMaxwellSequenceFiles(new File(m_txtFilePath.getText()))){
					boolean found = false;
					for(String st : files){
						// the selected scene is listed by its bare name (it lies in the same folder)
						if(st.toLowerCase().compareTo(f.getAbsolutePath().toLowerCase()) == 0 || st.compareToIgnoreCase(f.getName()) == 0)found = true;
					}
					
					if(!found)files.add(f.getAbsolutePath());
				}
				
				data.mxwFiles = files.toArray(new String[0]);
			}
		}
		
		if (type == ImportType.INDIGO) {
			// For INDIGO the samples per pixel go into samplingLevel, and the INDIGO page's
			// download field replaces the options page value.
			data.samplingLevel = Float.parseFloat(m_txtIndigoSpp.getText());
			data.renderpoints = Integer.parseInt(m_txtIndigoRp.getText());
			data.resolution = m_txtIndigoResolution.getText();
			data.downloadDir = m_txtIndigoDownload.getText();
		}
		
		// Every type except VUE and MANUAL carries the output name.
		if (type != ImportType.VUE && type != ImportType.MANUAL) {
			data.output = m_txtOptionsOutput.getText();
		}
		
		if (type == ImportType.MANUAL) {
			data.comment = m_txtComment.getText();
		}
		
		return data;
	}
	
	private String getProjName(String filepath, ImportType type) {
		return getProjName(new File(filepath), type);
	}
	
	/**
	 * Derives the name compared against loaded projects and stored as changedProjName; a missing
	 * file, a wrong extension or an unhandled type gives "". Names are lower-cased except for VUE,
	 * the extension is replaced by a resource suffix, and spaces become underscores.
	 */
	private String getProjName(File f, ImportType type) {
		String projName = "";
		
		if (f == null || !f.exists() || type == null)
			return "";
		
		switch(type) {
		case VUE:
			projName = f.getName();
			break;
		case MAXWELL:
			projName = f.getName().toLowerCase();
			if (projName.endsWith(".mxs"))
				projName = projName.substring(0, projName.lastIndexOf(".")) + Utils.getRes("ext_mxw");
			else
				return "";
			break;
		case FRY:
			projName = f.getName().toLowerCase().substring(0, f.getName().lastIndexOf(".")) + Utils.getRes("ext_fry");
			break;
		case MANUAL:
			projName = f.getName().toLowerCase();
			if (projName.endsWith(".zip"))
				projName = projName.substring(0, projName.lastIndexOf(".")) + Utils.getRes("ext_manual");
			else
				return "";
			break;
		case INDIGO:
			projName = f.getName().toLowerCase().substring(0, f.getName().lastIndexOf(".")) + Utils.getRes("ext_indigo");
			break;
		// The frame digits are dropped so all frames share one name: My Shot0012.mxs becomes my
		// shot, then my_shot plus the ext_mxw suffix.
		case MAXWELL_SEQUENCE:
			projName = f.getName().toLowerCase();
			
			if (projName.endsWith(".mxs")) {
				projName = filterMaxwellSequenceName(projName) + ".mxs";
				projName = projName.substring(0, projName.lastIndexOf(".")) + Utils.getRes("ext_mxw");
			} else
				return "";
			break;
		default:
			return "";
		}
		
		projName = projName.replace(" ", "_");
		
		return projName;
	}

	// strips the extension and up to four trailing frame digits from a sequence file name
	public static String filterMaxwellSequenceName(String projName) {
		// Takes the last four characters as the extension. Walks back over at most five characters
		// before it and cuts after the last non-digit found: shot0012.mxs gives shot. If all five
		// are digits, or the name starts within them, only the extension is cut: a12345.mxs gives
		// a12345.
		int end = projName.length() - 4;
		int start = -1;
		
		for(int i = end; i > 0 && i > end - 5; i--){
			try{
				Integer.parseInt(projName.substring(i - 1, i));
			}catch(Exception e){
				start = i;
				break;
			}
			
				
		}
		
		if(start >= 0)projName = projName.substring(0, start);
		else projName = projName.substring(0, end);
		return projName;
	}

	/**
	 * Lists the frames of an animation. The name must end in exactly four frame digits and a
	 * four-character extension, checked by the prefix being eight characters shorter than the
	 * name: shot0012.mxs qualifies, shot12.mxs gives an empty array. Every .mxs entry of the same
	 * folder that starts with the prefix is taken.
	 */
	private File[] findMaxwellSequenceFiles(File f){
		String prefix = filterMaxwellSequenceName(f.getName());
		if(prefix.length() != f.getName().length() - 8)return new File[0];
		
		Vector<File> vec = new Vector<File>();
		File dir = f.getParentFile();
	
		if(dir != null && dir.isDirectory()){
			for(File s : dir.listFiles()){
				if(s.getName().startsWith(prefix) && s.getName().endsWith(".mxs"))vec.add(s);
			}
		}
		// listFiles gives no order on every system; the frame range is read off the first and last
		Collections.sort(vec);
		return vec.toArray(new File[0]);
	}
	
	/**
	 * Collects the checked rows only, reading SL, resolution and maximum from the stored editors;
	 * a failure is logged and the rows gathered so far are returned.
	 */
	private ImportMaxwellTableData[] getMaxwellTableData() {
		Vector<ImportMaxwellTableData> vData = new Vector<ImportMaxwellTableData>();
		try{
		for (TableItem itm : m_tblMxw.getItems()) {
			if (itm != null) {
				if (itm.getChecked()) {
					ImportMaxwellTableData tmp = new ImportMaxwellTableData();
					
					tmp.cam = itm.getText(MXW_TBL_COL_CAM);
					tmp.sl = ((Text) itm.getData(Integer.toString(MXW_TBL_COL_SL))).getText();
					tmp.res = ((Text) itm.getData(Integer.toString(MXW_TBL_COL_RES))).getText();
					tmp.maxrp = ((Text) itm.getData(Integer.toString(MXW_TBL_COL_MAXRP))).getText();
					
					vData.add(tmp.clone());
				}
			} else {
				Main.rebusManager.addLog("Error getting Maxwell Import TableItem");
			}
		}
		} catch(Exception e) {
			Main.rebusManager.addLog("Error getting Maxwell Import TableItem: " + e.toString());
		}
		return vData.toArray(new ImportMaxwellTableData[vData.size()]);
	}
	
	/**
	 * Rebuilds the table with one row per scene camera. Each row gets the scene's SL, the camera's
	 * resolution when camres has one, an empty maximum and an info hint, and the three value
	 * editors start disabled. Finally the active camera's row is checked, scrolled into view and
	 * enabled through updateMxwTableItem.
	 */
	private void setMaxwellTableData(MaxwellProjectInfo mpinfo) {
		if (mpinfo == null || m_tblMxw == null || m_tblMxw.isDisposed())
			return;
		
		clearMxwTable();
		Text txtSl, txtRes, txtMaxRp, txtInfo = null;
		TableEditor editor;

		for (int i = 0; i < mpinfo.cams.length; i++) {
			String cam = mpinfo.cams[i];
			TableItem itm = new TableItem(m_tblMxw, SWT.NONE);
			String[] rdata = { "", cam, "", "", "", "", "" };
			
			itm.setText(rdata);
			
			editor = new TableEditor(m_tblMxw);
			txtSl = new Text(m_tblMxw, SWT.RIGHT);
			txtSl.setText(Float.toString(mpinfo.sl));
			
			// SL gets two Modify listeners: one re-evaluates the buttons, the other refreshes the
			// total in m_lgdTxtCurrentRp.
			txtSl.addListener(SWT.Modify, new Listener() { public void handleEvent(Event e) { m_btnFinish.setEnabled(isFinishEnabled()); m_btnNext.setEnabled(isNextEnabled());} });
			txtSl.pack();
			editor.grabHorizontal = true;
			txtSl.setEnabled(false);
			txtSl.addListener(SWT.Modify, new Listener() { public void handleEvent(Event e) { updateCumulativeRPs(); } });
			
			editor.setEditor(txtSl, itm, MXW_TBL_COL_SL);
			// Stored under the column key so clearMxwTable can dispose it and getMaxwellTableData
			// can read it.
			itm.setData(Integer.toString(MXW_TBL_COL_SL), txtSl);
			
			editor = new TableEditor(m_tblMxw);
			txtRes = new Text(m_tblMxw, SWT.NONE);
			if (mpinfo.camres != null && mpinfo.camres.length > i) {
				txtRes.setText(mpinfo.camres[i]);
				txtRes.addListener(SWT.Modify, new Listener() { public void handleEvent(Event e) { m_btnFinish.setEnabled(isFinishEnabled()); m_btnNext.setEnabled(isNextEnabled());} });
			}
			txtRes.pack();
			txtRes.setEnabled(false);
			editor.grabHorizontal = true;
			
			editor.setEditor(txtRes, itm, MXW_TBL_COL_RES);
			itm.setData(Integer.toString(MXW_TBL_COL_RES), txtRes);
	
			editor = new TableEditor(m_tblMxw);
			txtMaxRp = new Text(m_tblMxw, SWT.RIGHT);
			txtMaxRp.setText("");
			txtMaxRp.addListener(SWT.Modify, new Listener() { public void handleEvent(Event e) { m_btnFinish.setEnabled(isFinishEnabled()); m_btnNext.setEnabled(isNextEnabled()); updateCumulativeRPs(); } });
			txtMaxRp.setForeground(m_tblMxw.getDisplay().getSystemColor(SWT.COLOR_RED));
			txtMaxRp.pack();
			txtMaxRp.setEnabled(false);
			editor.grabHorizontal = true;

			editor.setEditor(txtMaxRp, itm, MXW_TBL_COL_MAXRP);
			itm.setData(Integer.toString(MXW_TBL_COL_MAXRP), txtMaxRp);
			
			editor = new TableEditor(m_tblMxw);
			txtInfo = new Text(m_tblMxw, SWT.LEFT);
			txtInfo.setText("<- set maximal render points here");
			txtInfo.setForeground(m_tblMxw.getDisplay().getSystemColor(SWT.COLOR_RED));
			txtInfo.pack();
			txtInfo.setEnabled(true);
			editor.grabHorizontal = true;

			editor.setEditor(txtInfo, itm, MXW_TBL_COL_INFO);
			itm.setData(Integer.toString(MXW_TBL_COL_INFO), txtInfo);
		}

		m_tblMxw.getColumn(MXW_TBL_COL_CAM).pack();
	
		if (mpinfo.activeCam.length() > 0) {
			m_mxwActiveCam = mpinfo.activeCam;
			int tmpIdx = 0;
			for (TableItem itm : m_tblMxw.getItems()) {
				if (itm.getText(MXW_TBL_COL_CAM).compareToIgnoreCase(mpinfo.activeCam) == 0) {
					m_tblMxw.setTopIndex(tmpIdx);
					itm.setChecked(true);
					updateMxwTableItem(itm);
					break;
				}
				tmpIdx++;
			}
		}
		
		m_tblMxw.pack();
	}
	
	/**
	 * Compares the account's render points from the server provider with MIN_MANUAL_RP, shows an
	 * information or a warning box accordingly and opens a web page in both cases; a shortfall is
	 * also logged and returns false.
	 */
	private boolean checkManualCosts() {
		if (Main.rebusManager.getServerProvider().getRenderPoints() >= MIN_MANUAL_RP) {
			MessageBox msgBox = new MessageBox(new Shell(), SWT.ICON_INFORMATION | SWT.OK);
			msgBox.setText("Information");
			msgBox.setMessage(String.format(Utils.getRes("msgbox_import_mancost_ok"), MIN_MANUAL_RP));
			msgBox.open();
			Program.launch("http://www.render-service.example/index.php/lets-go/video-tutorials");
			return true;
		} else {
			MessageBox msgBox = new MessageBox(new Shell(), SWT.ICON_WARNING | SWT.OK);
			msgBox.setText("Warning");
			msgBox.setMessage(String.format(Utils.getRes("msgbox_import_mancost_low"), MIN_MANUAL_RP));
			msgBox.open();
			Main.rebusManager.addLog(
					"You can only import a Manual Project if you have at least "
							+ Utils.formatFloat(MIN_MANUAL_RP) + " Renderpoints.", LogState.ERROR);
			Program.launch("http://www.render-service.example/index.php/lets-go/video-tutorials");
			return false;
		}
	}
	
	/**
	 * Version 1.8 and above counts as V2: "2.1" gives true, "1.6" false. An unparseable version
	 * throws NumberFormatException, which updateMxwTableItem, the caller shown here, catches and
	 * logs.
	 */
	private boolean isMaxwellV2() {
		if (Float.parseFloat(m_tmpMxsVersion) >= 1.8) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Sums the maximum render points of the checked rows, skipping cells that do not parse: rows
	 * of 20 and 35.5 give 55.5. The SL value is named in the text only when the table holds
	 * exactly one row, checked or not.
	 */
	private void updateCumulativeRPs(){
	
		float rp = 0;
		for (TableItem itm : m_tblMxw.getItems()) {
			if (itm.getChecked()) {
				String st = ((Text) itm.getData(Integer.toString(MXW_TBL_COL_MAXRP))).getText();
				try { rp += Float.parseFloat(st); } catch(Exception e) {}			
			}
		}
		String sl = "SL";
		if(m_tblMxw.getItemCount() == 1){
			sl = "SL " + ((Text) m_tblMxw.getItems()[0].getData(Integer.toString(MXW_TBL_COL_SL))).getText();
		}
		m_lgdTxtCurrentRp.setText("Orbis will stop render your job if:" + "\r\n" +
									sl + " is completed" + "\r\n" +
									"OR" + "\r\n" +
									" " + Utils.formatFloat(rp) + " RP are spent" + "\r\n" + "\r\n" +
									"In best case you get your " + sl + " for under " +
									Utils.formatFloat(rp) + " RP" + "\r\n" +
									"otherwise you get the highest possible SL for " + 
									Utils.formatFloat(rp) + " RP" + "\r\n");

	}
	
	/**
	 * Enables a row's SL and maximum editors to match its check box. Resolution follows the check
	 * box for V2 scenes; for older scenes only the active camera's resolution can be enabled. The
	 * total is refreshed afterwards, and errors are logged rather than thrown.
	 */
	private void updateMxwTableItem(TableItem itm) {		
		try {
			if (itm != null) {
				boolean checked = itm.getChecked();
				int idx = m_tblMxw.indexOf(itm);
			
				if (idx >= 0) {
					((Control) itm.getData(Integer.toString(MXW_TBL_COL_SL))).setEnabled(checked);
					
					if (isMaxwellV2()) {
						((Control) itm.getData(Integer.toString(MXW_TBL_COL_RES))).setEnabled(checked);
					} else {
						if (itm.getText(MXW_TBL_COL_CAM).compareToIgnoreCase(m_mxwActiveCam) == 0) {
							((Control) itm.getData(Integer.toString(MXW_TBL_COL_RES))).setEnabled(checked);
						} else {
							((Control) itm.getData(Integer.toString(MXW_TBL_COL_RES))).setEnabled(false);
						}
					}
					
					((Control) itm.getData(Integer.toString(MXW_TBL_COL_MAXRP))).setEnabled(checked);
				}
			
				updateCumulativeRPs();
			} else {
				Main.rebusManager.addLog("Error getting Maxwell Import TableItem");
			}
		} catch (Exception e) {
			Main.rebusManager.addLog("Error getting Maxwell Import TableItem: " + e.toString());
		}
	}

	// runs an mxcl benchmark on the selected scene, asking for the mxcl path if it is not known
	private MaxwellBenchmarkResult getEstimatedData() {
		
		
		// Path kept in the settings; if it is empty or not a file the user is asked to pick one,
		// and cancelling returns null.
		String mxcl_path = Main.rebusManager.getMxclPath();
		String mxs_path = m_txtFilePath.getText();
		
		boolean updateIni = false;
		
		File fMxcl = new File(mxcl_path);
		File fMxs = new File(mxs_path);
		
		if (mxcl_path.length() == 0 || !fMxcl.exists() || !fMxcl.isFile()) {
			MessageBox msgBox = new MessageBox(new Shell(), SWT.ICON_INFORMATION | SWT.OK);
			msgBox.setText("Information");
			msgBox.setMessage("mxcl not found, select it");
			msgBox.open();
			
			FileDialog dlgFile = new FileDialog(new Shell(), SWT.APPLICATION_MODAL);

			final String[] name = { "mxcl.exe (mxcl.exe)" };
			final String[] ext = { "*.exe" };

			dlgFile.setFilterNames(name);
			dlgFile.setFilterExtensions(ext);
			mxcl_path = dlgFile.open();

			if (mxcl_path  == null)
				return null;
			updateIni = true;
		}
		
		fMxcl = new File(mxcl_path);
		// A picked path is saved to the settings only after it passes Utils.isMxclPath and exists,
		// and the benchmark then runs under a busy dialog.
		if (Utils.isMxclPath(mxcl_path) && fMxcl.exists() && fMxcl.isFile() && fMxs.exists() && fMxs.isFile()) {
			// update ini file 
			
			if (updateIni) {
				Main.rebusManager.setMxclPath(mxcl_path);
				if (!Main.rebusManager.writeSettingsInfo())
					Main.rebusManager.addLog("Could not write mxcl path to settings file!", LogState.ERROR);
			}
			
			Main.rebusManager.startBusyDialog("Checking scene (takes 30 seconds) ...");
			
			MaxwellBenchmarkResult mbr = MaxwellProject.benchmarkMaxwellFile(mxcl_path, mxs_path);
			
			Main.rebusManager.stopBusyDialog();
			
			return mbr;
		} else {
			Main.rebusManager.addLog("Could not find either mxcl.exe or the given mxs file!", LogState.ERROR);
			return null;
		}		
	}
	
	/**
	 * Null unless Finish completed.
	 */
	public ImportData getData() {
		return m_returnData;
	}
}
