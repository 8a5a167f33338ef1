/*
 * Drives the main window of a desktop client that imports scenes into a per-user project folder,
 * uploads them to a render server, starts, pauses and cancels renders and downloads the results.
 * init builds the toolbar, menus, project table, detail tabs and log pane, and must run before
 * startUp, which logs in, loads settings from manager.ini, installs plugins and calls actionStart.
 * actionStart loads the projects and starts a 100 ms UI timer, a push-download thread and,
 * together with startUp, a 10 s progress-polling thread; the log timer begun in init runs every 50
 * ms. Worker threads only queue lines in m_logBuffer, and the log timer moves them into the log
 * table on the UI thread. Each project action asks ProjectManager whether it is allowed, calls
 * ServerProvider, recomputes the project's state and then rebuilds the whole table through
 * displayProjects.
 */
package main;

import Manager.IMManager;
import Manager.PrioManager;
import Manager.ProjectManager;
import Manager.ServerProvider;
import com.enterprisedt.util.license.License;
import com.ice.jni.registry.RegStringValue;
import com.ice.jni.registry.Registry;
import com.ice.jni.registry.RegistryException;
import com.ice.jni.registry.RegistryKey;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.ini4j.Ini;
import org.ini4j.Profile;
import project.Project.State;
import project.Project;
import project.ProjectInfo;
import project.SubProject;
import utils.UnicodeReader;
import utils.Utils;

public class RebusManager {
	/**
	 * Delay in milliseconds between runs of the main UI timer started by startTimer. The tick
	 * counters below count these runs, so a threshold times 100 ms gives each task's period.
	 */
	private final int TIMER_INTERVAL = 100;
	/**
	 * Counts only the ticks on which the progress refresh did not fire, three of every four. The
	 * render-points poll needs more than 100 such ticks, so it runs about every 135 ticks, roughly
	 * 13.5 s.
	 */
	private int renderPointsTimer = 0;
	/**
	 * Incremented on every tick and reset when it passes 3. Values 1, 2 and 3 fall through and the
	 * fourth tick fires, so transfer progress bars update about every 400 ms.
	 */
	private int projectProgressTimer = 0;
	/**
	 * Must pass 20, so the refresh marker file is checked every 21 ticks, about every 2.1 s.
	 */
	private int checkHasToRefreshTimer = 0;
	/**
	 * Must pass 10, so the FTP-list and standalone-import request files are checked every 11
	 * ticks, about every 1.1 s.
	 */
	private int checkHasToRefreshFtpContent = 0;
	/**
	 * Delay in milliseconds between flushes of the log buffer into the log table.
	 */
	private final int LOG_TIMER_INTERVAL = 50;
	/**
	 * Auto-mode flag of the project that refreshToolbar last applied. It is compared with the
	 * current selection to tell whether the toolbar has to change.
	 */
	private boolean m_toolAutoState;
	private static final int AUTO_TIMER_INTERVAL = 100;

	// Column indices of the main table
	private static final int TBL_COL_EXPAND = 0;
	private static final int TBL_COL_PROJECT = 1;
	private static final int TBL_COL_MAPS = 2;
	private static final int TBL_COL_PRICE = 3;
	private static final int TBL_COL_AUTO = 4;
	/**
	 * This column is created with zero width and cannot be resized, so it keeps its place in the
	 * index order but stays hidden. The indices only hold while init creates the columns in this
	 * order.
	 */
	private static final int TBL_COL_TYPE = 5;
	private static final int TBL_COL_FRAMES = 6;
	private static final int TBL_COL_STATUS = 7;
	private static final int TBL_COL_PROGRESS = 8;
	/**
	 * Holds the project's output path. Clicking a cell here opens that path, and hovering over it
	 * shows a hand cursor.
	 */
	private static final int TBL_COL_OUTPUT = 9;

	/**
	 * Shell that holds every widget built in init and that owns the dialogs and message boxes
	 * opened by this class.
	 */
	private Shell m_parent;

	/**
	 * Filled from m_icoFiles in the same order, so every index used on m_icons is a position in
	 * that list. For example, 15 is the upload icon and 33 its disabled form.
	 */
	private Image[] m_icons;
	/**
	 * The order is fixed because code elsewhere uses numeric indices, and the offset markers every
	 * five entries help with counting. Entries 26 to 34 are the disabled forms of the tool icons,
	 * and 35 to 43 are the per-project-type icons that getIconFile picks.
	 */
	private String[] m_icoFiles =
	{
		"ico_disk.gif",
		"ico_rebus.gif",
		"ico_disk_rebus.gif",
		"ico_3ds.gif",
		"ico_c4d.gif",
		// Offset 5
		"ico_tool_cancel.gif",
		"ico_tool_deletelocal.gif",
		"ico_tool_deletelocal.gif",
		"ico_tool_download.gif",
		"ico_tool_pause.gif",
		// Offset 10
		"ico_tool_pay.gif",
		"ico_tool_refresh.gif",
		"ico_tool_settings.gif",
		"ico_tool_start.gif",
		"ico_tool_stop.gif",
		// Offset 15
		"ico_tool_upload.gif",
		"ico_tool_start_auto.gif",
		"ico_tool_stop_auto.gif",
		"ico_tool_login.gif",
		"ico_tool_rebus.gif",
		// Offset 20
		"ico_tool_import.gif",
		"ico_tool_manual.gif",
		"ico_tree_branch.gif",
		"ico_tree_expand.gif",
		"ico_tree_collapse.gif",
		// Offset 25
		"ico_tree_line.gif",
		"ico_tool_cancel_Deactivated.gif",
		"ico_tool_deletelocal_Deactivated.gif",
		"ico_tool_download_Deactivated.gif",
		"ico_tool_pause_Deactivated.gif",
		// Offset 30
		"ico_tool_pay_Deactivated.gif",
		"ico_tool_refresh_Deactivated.gif",
		"ico_tool_start_Deactivated.gif",
		"ico_tool_upload_Deactivated.gif",
		"ico_tool_import_Deactivated.gif",
		
		// Offset 35
		"ico_c4d.gif",
		"ico_3ds.gif",
		"ico_maya.gif",
		"ico_lwv.gif",
		"ico_maxwell.gif",
		// Offset 40
		"ico_modo.gif",
		"ico_xsi.gif",
		"ico_blender.gif",
		"ico_indigo.gif"
	};

	
	/**
	 * Larger images loaded from m_imgFiles. Index 0 is painted by the logo canvas.
	 */
	private Image[] m_images;
	private String[] m_imgFiles =
	{
		"rebus_logo.png"
	};
	
	/**
	 * The four helpers are created in init and handed to other classes through the getters below.
	 * The priority manager keeps the priority packages that the price combos list.
	 */
	private PrioManager m_prioMan;
	private ProjectManager m_projMan;
	private ServerProvider m_servPro;
	private IMManager m_imManager;

	/**
	 * Polling thread made by createUpdateProgressThread. startUp starts it, and dispose interrupts
	 * it and waits up to 2 s for it to end.
	 */
	private Thread m_UpdateProgressThread = null;
	
	
	// Widgets
	private Table m_tblMain;
	/**
	 * Shown directly as the Maps tab control. It lists one map file name per row for the selected
	 * project.
	 */
	private Table m_tblMaps;
	/**
	 * Two-column key/value table in the Info tab, rebuilt on each call to displayInfos.
	 */
	private Table m_tblInfo;
	/**
	 * Receives rows only from writeLog on the UI thread. The clear button empties it, and
	 * actionSaveLog copies its rows into the saved report.
	 */
	private Table m_tblLog;
	/**
	 * Lists the selected project's output files. Selecting a row loads that file's preview into
	 * m_canvOutputPreview.
	 */
	private Table m_tblOutput;
	/**
	 * One row per rendered frame, with the row's FrameInfo as data. Column 4 holds the link that
	 * opens the frame log.
	 */
	private Table m_tblFrameinfos;
	/**
	 * Created once on m_tblInfo and placed again through a new editor whenever displayInfos shows
	 * a resubmittable project. The stored listener is removed before a new one is added, so one
	 * click opens one dialog.
	 */
	private Button m_resubmitButton;
	private Listener m_resubmitListener;
	private TableEditor m_resubmitTableEditor;
	/**
	 * Image painted by m_canvPreview. It is either m_imgNoPreview or the project's own preview
	 * image, which this class does not dispose.
	 */
	private Image m_imgPreview;
	/**
	 * Gray placeholder of PREVIEW_SIZE drawn in init. It is shown whenever a project has no
	 * preview image.
	 */
	private Image m_imgNoPreview;
	/**
	 * Image painted by m_canvOutputPreview. It is loaded from disk in onTableOutputCellSelect and
	 * owned here, so it is disposed before being replaced unless it is the placeholder.
	 */
	private Image m_imgOutputPreview;
	private Image m_imgOutputNoPreview;
	private Canvas m_canvPreview;
	private Canvas m_canvOutputPreview;
	/**
	 * Browser in the Info tab. While a job waits in the queue, displayInfos loads the priority
	 * manager's queue text into it, and it is emptied otherwise.
	 */
	private Browser m_queueBrowse;
	private Label m_lblPreview;
	private Label m_lblNoOutput;
	private Label m_lblNoFrameinfo;
	/**
	 * Shows the account's render points balance. getRenderpointsText reads its text back.
	 */
	private Label m_lblRp;
	/** The 8-point font of the price and auto combos in the project table, made once. */
	private Font m_smallComboFont;

	/**
	 * Checked on every tick of the main timer. Once it is false, the running tick returns without
	 * scheduling the next one, which ends the chain.
	 */
	private boolean m_runTimer = false;
	/**
	 * Same role for the log timer chain. dispose clears it.
	 */
	private boolean m_runLogTimer = false;
	private boolean m_runAutoModeTimer = false;

	/**
	 * Set by validateLogin only after the server accepts the credentials. actionChangeAccount
	 * clears the fields around a relogin and puts the old values back if that relogin is
	 * cancelled. The username is also written into every plugin's manager.cfg.
	 */
	private String m_user = "";
	private String m_pass = "";

	/**
	 * Proxy settings read from the proxy section of manager.ini by initProxyServer. They keep
	 * these defaults when the section or its host key is missing.
	 */
	private String m_proxyHost = "";
	private int m_proxyPort = 0;
	private String m_proxyUser = "";
	private String m_proxyPass = "";
	/**
	 * True when the configured type contains "socks" in any letter case, for example SOCKS5 or
	 * socks4.
	 */
	private boolean m_proxySocksEnabled = false;
	private String m_proxyType = "HTTP";
	/**
	 * Read from the general section of manager.ini at the start of init. It is "en" only when
	 * reading fails, and null when the key is absent.
	 */
	private String m_selectedLanguage = "en";
	/**
	 * Filled by Utils.getCpuData at the start of startUp and written as the last line of every
	 * manager.cfg.
	 */
	private String m_CpuData = "";
	/**
	 * Cached result of the server's payment check. actionRender asks the server only while this is
	 * false, and actionChangeAccount resets it for the new account.
	 */
	private boolean m_alreadyPaidOnce = false;
	
	/**
	 * Last balance read from the server. actionRender compares a project's maximum points against
	 * it before starting a render.
	 */
	private float m_currentRenderPoints = 0.0f;
	
	/**
	 * Lines queued by addLog from any thread. Access is guarded by this object's monitor, and
	 * writeLog drains the buffer on the UI thread.
	 */
	private Vector<LogMessage> m_logBuffer = new Vector<LogMessage>();
	
	// keep a reference to ALL the settings
	private SettingsData m_settings;

	/**
	 * Only stores the shell and the calling thread. addLog later compares callers with that
	 * thread, so the object has to be created on the UI thread; the widgets are built later by
	 * init.
	 */
	public RebusManager(Shell parent)
	{
		// this turns off the escaping of the ini4j lib,
		// otherwise code:\rebus\sceen.sc4 becomes escaped to code:\\rebus\\sceen.sc4
		org.ini4j.Config.getGlobal().setEscape(false);
		// Both settings change ini4j's global configuration, so they apply to every Ini this
		// program reads or writes from now on, manager.ini included.
		org.ini4j.Config.getGlobal().setEscapeNewline(false);
		
		m_parent = parent;
		// Kept so addLog can tell whether it is running on the UI thread, the only thread allowed
		// to touch widgets or pump events.
		m_mainThread = Thread.currentThread();
	}

	
	private TableItem m_itmInfoFarmInfoIdle;
	/**
	 * A new thread is put here each time actionStart runs. stopPushDownloadThread disables the old
	 * one and waits up to 500 ms for it.
	 */
	private PushDownloadThread m_pushDownloadThread;
	private ToolItem m_toiUpload;
	private ToolItem m_toiRender;
	private ToolItem m_toiDownload;
	private ToolItem m_toiDelete;
	private ToolItem m_toiPay;
	private ToolItem m_toiRebus;
	private ToolItem m_toiCancel;
	private ToolItem m_toiRefresh;
	private ToolItem m_toiImport;
	/**
	 * True while any project uploads or downloads, or while the push thread is transferring.
	 * refreshProjectProgress recomputes it, actionUpload and actionDownloadResults set it early,
	 * and the refresh, settings, account-change and close paths check it.
	 */
	private boolean m_isFtpTransfer = false;
	/**
	 * Together with m_toolLastSelected and m_toolAutoState, this records what the toolbar last
	 * showed. refreshToolbar does nothing while all three still match the selection, and null
	 * means the toolbar is in its disabled, nothing-selected form.
	 */
	private Project.State m_toolState = Project.State.NONE;
	private Project m_toolLastSelected = null;
	/**
	 * Busy dialog currently shown, or null. startBusyDialog puts a new one here and stopBusyDialog
	 * closes it, so calls are expected to come in pairs.
	 */
	private BusyDialog m_busyDialog = null;
	/**
	 * Thread that created this object. addLog uses it to decide whether to update the busy dialog
	 * and pump events.
	 */
	private Thread m_mainThread = null;
	
	private MenuItem m_mnuOptionsRefresh;
	private MenuItem m_mnuEditUpload;
	private MenuItem m_mnuEditRender;
	private MenuItem m_mnuEditCancel;
	private MenuItem m_mnuAccountPay;
	private MenuItem m_mnuEditDeleteBoth;
	private MenuItem m_mnuEditDeleteAllBoth;
	private MenuItem m_mnuEditDownload;
	private MenuItem m_mnuOptionsAuto;
	private MenuItem m_mnuAccChange;

	/**
	 * Pixel size of the gray Info-tab placeholder, and the minimum size requested for the preview
	 * canvas.
	 */
	public static final Point PREVIEW_SIZE = new Point(120, 80);
	/**
	 * Pixel size of the output-tab placeholder and the minimum size of its canvas. A loaded
	 * preview resizes the canvas to the image's own size.
	 */
	public static final Point OUTPUT_PREVIEW_SIZE = new Point(250, 200);

	/**
	 * Makes a 1-pixel-wide image as tall as the client area (at least 1 pixel) and sets it as the
	 * background image, which the platform repeats across the width. The resize listener calls
	 * this again, so the height follows the window.
	 */
	public void applyGradientBG(Composite _comp) {
		Rectangle rect = _comp.getClientArea();
		Image img = new Image(_comp.getDisplay(), 1, Math.max(1, rect.height));
		GC gc = new GC(img);
		gc.setForeground(new Color(_comp.getDisplay(), 70, 70, 70));
		gc.setBackground(new Color(_comp.getDisplay(), 22, 22, 22));

		// Only rows 0 to 84 get the vertical gradient from gray 70 to gray 22. The logo row asks
		// for the same minimum height of 85, and rows below are not painted here.
		gc.fillGradientRectangle(0, 0, 1, 85, true);
		gc.dispose();
		_comp.setBackgroundImage(img);
	}

	/**
	 * Shuts down in order. It stops the UI timer from rescheduling, stops the push thread and
	 * cancels a transfer it still runs, stops server activity, stops the log timer, frees images
	 * and deletes stale files, then interrupts the polling thread and waits up to 2 s.
	 * cleanupProjectFolder runs while m_projMan still holds the project list it compares against.
	 */
	public void dispose()
	{
		stopTimer();
		stopPushDownloadThread();
		// disable has already been called, but a transfer that is already under way is cancelled
		// explicitly.
		if (m_pushDownloadThread != null && m_pushDownloadThread.transferInProgress())
		{
			m_pushDownloadThread.cancelTransfers();
		}
		
		if (m_servPro != null)
		{
			m_servPro.stopAll();
		}

		stopLogTimer();
		freeImages();
		cleanupProjectFolder();
		
		try
		{
			// The polling thread exists only after startUp got past login. The interrupt wakes it
			// from its 10 s sleep, and the loop ends through its InterruptedException catch.
			if(m_UpdateProgressThread != null)
			{
				m_UpdateProgressThread.interrupt();
				m_UpdateProgressThread.join(2000);
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	/** Enumerates logging states */
	public enum LogState
	{
		/**
		 * writeLog keeps the table's default color for NORMAL and uses dark green for SUCCESS,
		 * dark yellow for WARNING and red for ERROR.
		 */
		NORMAL,
		SUCCESS,
		WARNING,
		ERROR
	}

	
	/** Enumerates OS */
	public enum OS
	{
		/**
		 * Values returned by Utils.getOs. writeStandaloneConfig writes "Windows", "Mac" or "undef"
		 * for them.
		 */
		UNKNOWN,
		WIN,
		MAC
	}
	

	/** Login result */
	public enum LoginResult
	{
		/**
		 * displayLogin returns CANCEL when the dialog is dismissed, LOGIN_REQUEST when the server
		 * rejects the credentials (autoLogin then shows the dialog again), and LOGGED_IN on
		 * success. UNKNOWN is only the starting value.
		 */
		UNKNOWN,
		CANCEL,
		LOGIN_REQUEST,
		LOGGED_IN
	}

  /**
   * Builds the whole main window in one pass on the UI thread. It creates settings and helpers and
   * loads icons, then lays out a three-column grid: toolbar, points label and logo on top, and
   * below them a vertical sash holding the project table, the tabbed detail pane and the log pane.
   * Toolbar and menu handlers read the selected project when clicked, and their labels double as
   * mode switches that refreshToolbar flips. Starting the log timer at the end makes queued log
   * lines appear from then on.
   */
  public void init() {
    // set license
    License.setLicenseDetails("LicenseOwner", "YOUR_LICENSE_KEY");
    // Only stored here; getLanguage hands the value out.
    m_selectedLanguage = readLanguageInfo();
    // startUp replaces this default object with the result of readSettingsInfo. Until then
    // getLocalDir uses the default's localDir.
    m_settings = new SettingsData();
    m_projMan = new ProjectManager();
    m_servPro = new ServerProvider();

    m_imManager = new IMManager();
    m_prioMan = new PrioManager();
    // Icons must be loaded before the window icon, the toolbar items and the menus read m_icons.
    initImages();

    GridLayout layout = new GridLayout();
    layout.numColumns = 3;
    layout.marginTop = 15;
    m_parent.setLayout(layout);
    m_parent.setSize(1024, 750);

    m_parent.setText(Utils.getRes("title"));
    m_parent.setImage(m_icons[1]);

    // With INHERIT_DEFAULT, child controls show the shell's gradient background instead of
    // painting their own.
    m_parent.setBackgroundMode(SWT.INHERIT_DEFAULT);
    applyGradientBG(m_parent);

    GridData gd_toolMain = new GridData();
    gd_toolMain.horizontalSpan = 1;
    gd_toolMain.grabExcessHorizontalSpace = true;
    gd_toolMain.verticalAlignment = SWT.FILL;
    gd_toolMain.horizontalAlignment = SWT.FILL;

    final ToolBar toolMain = new ToolBar(m_parent, SWT.FLAT);
    m_toiUpload = new ToolItem(toolMain, SWT.PUSH);
    m_toiUpload.setImage(m_icons[15]);
    m_toiUpload.setDisabledImage(m_icons[33]);
    m_toiUpload.setToolTipText(Utils.getRes("tooltip_upload"));
    // One button serves two actions. refreshToolbar sets the tooltip to tooltip_upload when an
    // upload is possible and to tooltip_upload_cancel while the project uploads, so the current
    // tooltip decides whether the click starts or stops the transfer.
    m_toiUpload.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event e) {
        Project proj = getSelectedProject();
        if (proj != null) {
          if (m_toiUpload.getToolTipText().compareTo(Utils.getRes("tooltip_upload")) == 0) {
            actionUpload(proj);
          } else {
            actionStopFtpTransfer(proj);
          }
        }
      }
    });
    m_toiDownload = new ToolItem(toolMain, SWT.PUSH);
    m_toiDownload.setImage(m_icons[8]);
    m_toiDownload.setDisabledImage(m_icons[28]);
    m_toiDownload.setToolTipText(Utils.getRes("tooltip_download"));
    // Same tooltip-as-mode scheme as the upload button: tooltip_download starts a download, and
    // the cancel tooltip set during DOWNLOADING stops the running transfer.
    m_toiDownload.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event e) {
        Project proj = getSelectedProject();
        if (proj != null) {
          if (m_toiDownload.getToolTipText().compareTo(Utils.getRes("tooltip_download")) == 0) {
            actionDownloadResults(proj);
          } else {
            actionStopFtpTransfer(proj);
          }
        }
      }
    });
    new ToolItem(toolMain, SWT.SEPARATOR);
    m_toiRender = new ToolItem(toolMain, SWT.PUSH);
    m_toiRender.setImage(m_icons[13]);
    m_toiRender.setDisabledImage(m_icons[32]);
    m_toiRender.setToolTipText(Utils.getRes("tooltip_render"));
    // tooltip_render starts a render. When only pausing is allowed, refreshToolbar switches the
    // tooltip to tooltip_pause, and the click then pauses the job.
    m_toiRender.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event e) {
        Project proj = getSelectedProject();
        if (proj != null) {
          if (m_toiRender.getToolTipText().compareTo(Utils.getRes("tooltip_render")) == 0) {
            actionRender(proj);
          } else {
            actionPause(proj);
          }
        }
      }
    });
    m_toiCancel = new ToolItem(toolMain, SWT.PUSH);
    m_toiCancel.setImage(m_icons[5]);
    m_toiCancel.setDisabledImage(m_icons[26]);
    m_toiCancel.setToolTipText(Utils.getRes("tooltip_cancel"));
    m_toiCancel.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event e) {
        Project proj = getSelectedProject();
        if (proj != null) {
          actionCancelRendering(proj);
        }
      }
    });
    m_toiDelete = new ToolItem(toolMain, SWT.PUSH);
    m_toiDelete.setImage(m_icons[6]);
    m_toiDelete.setDisabledImage(m_icons[27]);
    m_toiDelete.setToolTipText(Utils.getRes("tooltip_delete"));
    m_toiDelete.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event e) {
        Project proj = getSelectedProject();
        if (proj != null) {
          actionDelete(proj);
        }
      }
    });
    new ToolItem(toolMain, SWT.SEPARATOR);
    m_toiRefresh = new ToolItem(toolMain, SWT.PUSH);
    m_toiRefresh.setImage(m_icons[11]);
    m_toiRefresh.setDisabledImage(m_icons[31]);
    m_toiRefresh.setToolTipText(Utils.getRes("tooltip_refresh"));
    // Reloads all projects under a busy dialog. updateProjects itself refuses while a transfer
    // runs and logs why.
    m_toiRefresh.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event e) {
        startBusyDialog(Utils.getRes("dlg_busy_import"));
        updateProjects();
        stopBusyDialog();
      }
    });
    m_toiImport = new ToolItem(toolMain, SWT.PUSH);
    m_toiImport.setImage(m_icons[20]);
    m_toiImport.setDisabledImage(m_icons[34]);
    m_toiImport.setToolTipText(Utils.getRes("tooltip_import"));
    // actionImport opens and closes its own busy dialog. The following stopBusyDialog does nothing
    // when no dialog is open, because it checks for null.
    m_toiImport.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event e) {
        actionImport();
        stopBusyDialog();
      }
    });
    new ToolItem(toolMain, SWT.SEPARATOR);
    m_toiPay = new ToolItem(toolMain, SWT.PUSH);
    m_toiPay.setImage(m_icons[10]);
    m_toiPay.setDisabledImage(m_icons[30]);
    m_toiPay.setToolTipText(Utils.getRes("tooltip_pay"));
    // actionPay ignores its argument, so this works even with no project selected.
    m_toiPay.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event e) {
        Project proj = getSelectedProject();
        actionPay(proj);
      }
    });
    toolMain.setLayoutData(gd_toolMain);
    toolMain.pack();

    Menu mnuBar = new Menu(m_parent, SWT.BAR);
    /* File Menu */
    Menu mnuFileMenu = new Menu(m_parent, SWT.DROP_DOWN);
    MenuItem mnuFile = new MenuItem(mnuBar, SWT.CASCADE);
    mnuFile.setText(Utils.getRes("mnu_file"));
    mnuFile.setMenu(mnuFileMenu);

    // Each import menu item presets an import type, so the wizard opens on its file page for that
    // type.
    MenuItem mnuFileImportMx = new MenuItem(mnuFileMenu, SWT.DROP_DOWN);
    mnuFileImportMx.setText(String.format(Utils.getRes("mnu_file_import"), Utils.getRes("type_mxw")));
    mnuFileImportMx.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event e) {
        actionImport(ImportData.ImportType.MAXWELL);
        stopBusyDialog();
      }
    });
    MenuItem mnuFileImportMxSeq = new MenuItem(mnuFileMenu, SWT.DROP_DOWN);
    mnuFileImportMxSeq.setText(String.format(Utils.getRes("mnu_file_import"), "Maxwell Animation"));
    mnuFileImportMxSeq.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event e) {
        actionImport(ImportData.ImportType.MAXWELL_SEQUENCE);
        stopBusyDialog();
      }
    });
    MenuItem mnuFileImportIn = new MenuItem(mnuFileMenu, SWT.DROP_DOWN);
    mnuFileImportIn.setText(String.format(Utils.getRes("mnu_file_import"), Utils.getRes("type_indigo")));
    mnuFileImportIn.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event e) {
        actionImport(ImportData.ImportType.INDIGO);
        stopBusyDialog();
      }
    });
    new MenuItem(mnuFileMenu, SWT.SEPARATOR);
    MenuItem mnuFileExit = new MenuItem(mnuFileMenu, SWT.DROP_DOWN);
    mnuFileExit.setText(Utils.getRes("mnu_file_exit"));
    mnuFileExit.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event e) {
        m_parent.close();
      }
    });

    /* Edit Menu */
    Menu mnuEditMenu = new Menu(m_parent, SWT.DROP_DOWN);
    MenuItem mnuEdit = new MenuItem(mnuBar, SWT.CASCADE);
    mnuEdit.setText(Utils.getRes("mnu_edit"));
    mnuEdit.setMenu(mnuEditMenu);
    m_mnuEditUpload = new MenuItem(mnuEditMenu, SWT.DROP_DOWN);
    m_mnuEditUpload.setText(Utils.getRes("act_upload"));
    m_mnuEditUpload.setImage(m_icons[15]);
    // The menu text plays the same role as the toolbar tooltip: act_upload starts an upload, and
    // the cancel text set by refreshToolbar stops it.
    m_mnuEditUpload.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event e) {
        Project proj = getSelectedProject();
        if (proj != null) {
          if (m_mnuEditUpload.getText().compareTo(Utils.getRes("act_upload")) == 0) {
            actionUpload(proj);
          } else {
            actionStopFtpTransfer(proj);
          }
        }
      }
    });

    new MenuItem(mnuEditMenu, SWT.SEPARATOR);
    m_mnuEditRender = new MenuItem(mnuEditMenu, SWT.DROP_DOWN);
    m_mnuEditRender.setText(Utils.getRes("act_render"));
    m_mnuEditRender.setImage(m_icons[13]);
    // act_render starts rendering. When refreshToolbar has switched the text to the pause label,
    // the same item pauses the job instead.
    m_mnuEditRender.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event e) {
        Project proj = getSelectedProject();
        if (proj != null) {
          if (m_mnuEditRender.getText().compareTo(Utils.getRes("act_render")) == 0) {
            actionRender(proj);
          } else {
            actionPause(proj);
          }
        }
      }
    });
    m_mnuEditCancel = new MenuItem(mnuEditMenu, SWT.DROP_DOWN);
    m_mnuEditCancel.setText(Utils.getRes("act_cancel"));
    m_mnuEditCancel.setImage(m_icons[5]);
    m_mnuEditCancel.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event e) {
        Project proj = getSelectedProject();
        if (proj != null) {
          actionCancelRendering(proj);
        }
      }
    });
    m_mnuEditDeleteBoth = new MenuItem(mnuEditMenu, SWT.DROP_DOWN);
    m_mnuEditDeleteBoth.setText(Utils.getRes("act_del"));
    m_mnuEditDeleteBoth.setImage(m_icons[6]);
    m_mnuEditDeleteBoth.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event e) {
        Project proj = getSelectedProject();
        if (proj != null) {
          actionDelete(proj);
        }
      }
    });
    m_mnuEditDeleteAllBoth = new MenuItem(mnuEditMenu, SWT.DROP_DOWN);
    m_mnuEditDeleteAllBoth.setText(Utils.getRes("act_delall"));
    m_mnuEditDeleteAllBoth.setImage(m_icons[6]);
    // Stays enabled at all times. actionDeleteAllFinished does nothing when no project is in a
    // finished state.
    m_mnuEditDeleteAllBoth.setEnabled(true);
    m_mnuEditDeleteAllBoth.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event e) {
        actionDeleteAllFinished();
      }
    });
    new MenuItem(mnuEditMenu, SWT.SEPARATOR);
    m_mnuEditDownload = new MenuItem(mnuEditMenu, SWT.DROP_DOWN);
    m_mnuEditDownload.setText(Utils.getRes("act_download"));
    m_mnuEditDownload.setImage(m_icons[8]);
    m_mnuEditDownload.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event e) {
        Project proj = getSelectedProject();
        if (proj != null) {
          if (m_mnuEditDownload.getText().compareTo(Utils.getRes("act_download")) == 0) {
            actionDownloadResults(proj);
          } else {
            actionStopFtpTransfer(proj);
          }
        }
      }
    });

    /* Options Menu */
    Menu mnuOptionsMenu = new Menu(m_parent, SWT.DROP_DOWN);
    MenuItem mnuOptions = new MenuItem(mnuBar, SWT.CASCADE);
    mnuOptions.setText(Utils.getRes("mnu_options"));
    mnuOptions.setMenu(mnuOptionsMenu);
    // Kept as a field so refreshFtpTransferEnableStates can disable it while transfers run.
    m_mnuOptionsRefresh = new MenuItem(mnuOptionsMenu, SWT.DROP_DOWN);
    m_mnuOptionsRefresh.setText(Utils.getRes("mnu_options_refresh"));
    m_mnuOptionsRefresh.setImage(m_icons[11]);
    m_mnuOptionsRefresh.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event e) {
        startBusyDialog(Utils.getRes("dlg_busy_import"));
        updateProjects();
        stopBusyDialog();
      }
    });
    new MenuItem(mnuOptionsMenu, SWT.SEPARATOR);
    MenuItem mnuOptionsReinstallPlugs = new MenuItem(mnuOptionsMenu, SWT.DROP_DOWN);
    mnuOptionsReinstallPlugs.setText(Utils.getRes("mnu_options_reinstallplugs"));
    mnuOptionsReinstallPlugs.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event e) {
        actionReinstallPlugins();
      }
    });
    MenuItem mnuOptionsSettings = new MenuItem(mnuOptionsMenu, SWT.DROP_DOWN);
    mnuOptionsSettings.setText(Utils.getRes("mnu_options_settings"));
    mnuOptionsSettings.setImage(m_icons[12]);
    mnuOptionsSettings.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event e) {
        actionChangeSettings();
      }
    });

    /* Account Menu */
    Menu mnuAccountMenu = new Menu(m_parent, SWT.DROP_DOWN);
    MenuItem mnuAccount = new MenuItem(mnuBar, SWT.CASCADE);
    mnuAccount.setText(Utils.getRes("mnu_account"));
    mnuAccount.setMenu(mnuAccountMenu);
    // Kept as a field for the same reason: changing accounts is blocked while a transfer runs.
    m_mnuAccChange = new MenuItem(mnuAccountMenu, SWT.DROP_DOWN);
    m_mnuAccChange.setText(Utils.getRes("mnu_acc_change"));
    m_mnuAccChange.setImage(m_icons[18]);
    m_mnuAccChange.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event e) {
        actionChangeAccount();
      }
    });
    new MenuItem(mnuAccountMenu, SWT.SEPARATOR);
    MenuItem mnuAccMyRebus = new MenuItem(mnuAccountMenu, SWT.DROP_DOWN);
    mnuAccMyRebus.setText(Utils.getRes("mnu_acc_myrebus"));
    mnuAccMyRebus.setImage(m_icons[19]);
    mnuAccMyRebus.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event e) {
        Program.launch("http://www.render-service.example/index_en.html");
      }
    });
    m_mnuAccountPay = new MenuItem(mnuAccountMenu, SWT.DROP_DOWN);
    m_mnuAccountPay.setText(Utils.getRes("mnu_acc_pay"));
    m_mnuAccountPay.setImage(m_icons[10]);
    m_mnuAccountPay.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event e) {
        Project proj = getSelectedProject();
        actionPay(proj);
      }
    });

    /* About Menu */
    Menu mnuAboutMenu = new Menu(m_parent, SWT.DROP_DOWN);
    MenuItem mnuAbout = new MenuItem(mnuBar, SWT.CASCADE);
    mnuAbout.setText(Utils.getRes("mnu_about"));
    mnuAbout.setMenu(mnuAboutMenu);
    MenuItem mnuAboHelp = new MenuItem(mnuAboutMenu, SWT.DROP_DOWN);
    mnuAboHelp.setText(Utils.getRes("mnu_abo_help"));
    mnuAboHelp.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event e) {
        Program.launch("http://www.render-service.example/index.php/lets-go/help/system-requirements");
      }
    });
    new MenuItem(mnuAboutMenu, SWT.SEPARATOR);
    MenuItem mnuAboAbout = new MenuItem(mnuAboutMenu, SWT.DROP_DOWN);
    mnuAboAbout.setText(Utils.getRes("mnu_abo_about"));
    mnuAboAbout.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event e) {
        displayAboutDialog();
      }
    });

    m_parent.setMenuBar(mnuBar);

    // The first pass runs before the table exists, so getSelectedProject returns null and the
    // project actions start out disabled.
    refreshToolbar();
    // label
    GridData gd_lblRp = new GridData();
    gd_lblRp.horizontalSpan = 1;
    gd_lblRp.horizontalAlignment = SWT.END;
    gd_lblRp.minimumWidth = 250;
    gd_lblRp.grabExcessHorizontalSpace = true;
    m_lblRp = new Label(m_parent, SWT.CENTER | SWT.SHADOW_OUT);
    m_lblRp.setLayoutData(gd_lblRp);
    m_lblRp.pack(true);
    m_lblRp.setForeground(m_parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
    // Derives a 14-point bold font from the label's default font data. The new Font is created on
    // the display and then handed to the label.
    Font initFont = m_lblRp.getFont();
    FontData fd_lblRp[] = initFont.getFontData();
    for (int i = 0; i < fd_lblRp.length; i++) {
      fd_lblRp[i].setStyle(SWT.BOLD);
      fd_lblRp[i].setHeight(14);
    }
    // use display to set the new font in the display
    m_lblRp.setFont(new Font(m_parent.getDisplay(), fd_lblRp));

    // logo
    GridData gd_logo = new GridData();
    gd_logo.horizontalSpan = 1;
    gd_logo.horizontalAlignment = SWT.END;
    gd_logo.minimumWidth = 219;
    gd_logo.minimumHeight = 85;
    gd_logo.grabExcessHorizontalSpace = true;
    // The paint listener draws the logo 20 pixels above the canvas top, so the top 20 rows of the
    // image are cut off.
    Canvas canvLogo = new Canvas(m_parent, SWT.CENTER | SWT.SHADOW_OUT);
    canvLogo.setLayoutData(gd_logo);
    canvLogo.addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        e.gc.drawImage(m_images[0], 0, -20);
      }
    });

    // Tables
    GridData gd_sFormV = new GridData();
    gd_sFormV.horizontalSpan = 4;
    gd_sFormV.grabExcessVerticalSpace = true;
    gd_sFormV.grabExcessHorizontalSpace = true;
    gd_sFormV.verticalAlignment = SWT.FILL;
    gd_sFormV.horizontalAlignment = SWT.FILL;
    // The upper pane of this vertical sash holds the table and tab split, and the lower pane holds
    // the log. Weights of 3:1 are set after both children exist.
    final SashForm sFormV = new SashForm(m_parent, SWT.VERTICAL);
    sFormV.setLayoutData(gd_sFormV);
    GridData gd_sFormH = new GridData();
    gd_sFormH.horizontalSpan = 3;
    gd_sFormH.grabExcessVerticalSpace = true;
    gd_sFormH.grabExcessHorizontalSpace = true;
    gd_sFormH.verticalAlignment = SWT.FILL;
    gd_sFormH.horizontalAlignment = SWT.FILL;
    // Horizontal split between the project table and the detail tabs. It starts at 2:1, and the
    // resize listener adjusts it.
    final SashForm sFormH = new SashForm(sFormV, SWT.HORIZONTAL);
    sFormH.setLayoutData(gd_sFormH);
    // Single selection means getSelectedProject's read of the first selected item is exact. Each
    // row's data is its Project.
    m_tblMain = new Table(sFormH, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
    m_tblMain.setHeaderVisible(true);
    m_tblMain.setLinesVisible(true);
    GridData gd_tbl = new GridData();
    gd_tbl.minimumWidth = 500;
    gd_tbl.verticalAlignment = SWT.FILL;
    gd_tbl.horizontalAlignment = SWT.FILL;
    gd_tbl.grabExcessVerticalSpace = true;
    gd_tbl.grabExcessHorizontalSpace = true;
    m_tblMain.setLayoutData(gd_tbl);
    // The creation order of these columns defines the TBL_COL_* indices, so adding or moving a
    // column here shifts every index.
    TableColumn tcolToggle = new TableColumn(m_tblMain, SWT.NONE);
    tcolToggle.setWidth(23);
    tcolToggle.setMoveable(false);
    TableColumn tcolName = new TableColumn(m_tblMain, SWT.NONE);
    tcolName.setText(Utils.getRes("tbl_name"));
    tcolName.setWidth(120);
    tcolName.setMoveable(true);
    TableColumn tcolMaps = new TableColumn(m_tblMain, SWT.NONE);
    tcolMaps.setText(Utils.getRes("tbl_maps"));
    tcolMaps.setMoveable(true);
    TableColumn tcolPrice = new TableColumn(m_tblMain, SWT.NONE);
    tcolPrice.setText(Utils.getRes("tbl_price"));
    tcolPrice.setWidth(95);
    tcolPrice.setMoveable(true);
    TableColumn tcolAuto = new TableColumn(m_tblMain, SWT.NONE);
    tcolAuto.setText(Utils.getRes("tbl_auto"));
    tcolAuto.setToolTipText(Utils.getRes("tbl_auto_tooltip"));
    tcolAuto.setWidth(55);
    tcolAuto.setMoveable(true);
    tcolAuto.setResizable(false);
    TableColumn tcolType = new TableColumn(m_tblMain, SWT.NONE);
    tcolType.setWidth(0);
    tcolType.setMoveable(false);
    tcolType.setResizable(false);
    TableColumn tcolFrames = new TableColumn(m_tblMain, SWT.NONE);
    tcolFrames.setText(Utils.getRes("tbl_frames"));
    tcolFrames.setMoveable(true);
    TableColumn tcolState = new TableColumn(m_tblMain, SWT.NONE);
    tcolState.setText(Utils.getRes("tbl_state"));
    tcolState.setWidth(130);
    tcolState.setMoveable(true);
    TableColumn tcolProgress = new TableColumn(m_tblMain, SWT.NONE);
    tcolProgress.setText(Utils.getRes("tbl_progress"));
    tcolProgress.setWidth(100);
    tcolProgress.setMoveable(true);
    tcolProgress.setResizable(false);
    TableColumn tcolDownload = new TableColumn(m_tblMain, SWT.NONE);
    tcolDownload.setText(Utils.getRes("tbl_download"));
    tcolDownload.setWidth(150);
    tcolDownload.setMoveable(true);
    // Left clicks act on particular cells, and right clicks build and show the row's popup menu;
    // see onTableCellClick.
    m_tblMain.addListener(SWT.MouseDown, new Listener() {
      @Override
      public void handleEvent(Event e) {
        onTableCellClick(e);
      }
    });
    // The row menu is built and shown on the right button's MouseDown; the platform's own
    // showing of the table menu (before MouseDown on GTK) would show the previous row's menu.
    m_tblMain.addListener(SWT.MenuDetect, new Listener() {
      public void handleEvent(Event e) {
        e.doit = false;
      }
    });
    m_tblMain.addListener(SWT.MouseMove, new Listener() {
      public void handleEvent(Event e) {
        onTableCellMouseMove(e);
      }
    });
    m_tblMain.addListener(SWT.MouseExit, new Listener() {
      public void handleEvent(Event e) {
        m_tblMain.setCursor(m_parent.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
      }
    });
    // A new selection refills the detail tabs and the toolbar for the chosen row.
    m_tblMain.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event event) {
        onTableProjCellSelect(event);
      }
    });
    // Delete and the expand/collapse keys are handled on key release by onTableCellKeyUp.
    m_tblMain.addListener(SWT.KeyUp, new Listener() {
      public void handleEvent(Event event) {
        onTableCellKeyUp(event);
      }
    });

    final TabFolder tabMain = new TabFolder(sFormH, SWT.NONE);
    Composite compTabInfo = new Composite(tabMain, SWT.NONE);
    compTabInfo.setLayout(new GridLayout());
    final Composite compTabOutput = new Composite(tabMain, SWT.NONE);
    compTabOutput.setLayout(new GridLayout());
    final Composite compTabFrameinfo = new Composite(tabMain, SWT.NONE);
    compTabFrameinfo.setLayout(new GridLayout());

    // Gray placeholder drawn with a GC that is disposed right after filling. The same image is
    // shown whenever a project has no preview.
    m_imgNoPreview = new Image(m_parent.getDisplay(), PREVIEW_SIZE.x, PREVIEW_SIZE.y);
    GC gc = new GC(m_imgNoPreview);
    gc.setBackground(Main.rebusManager.getDisplay().getSystemColor(SWT.COLOR_GRAY));
    gc.fillRectangle(m_imgNoPreview.getBounds());
    gc.dispose();
    // The preview starts as the placeholder, so the first paint already has an image to draw.
    m_imgPreview = m_imgNoPreview;
    GridData gdCanvPrev = new GridData();
    gdCanvPrev.minimumHeight = PREVIEW_SIZE.y;
    gdCanvPrev.heightHint = PREVIEW_SIZE.y;
    gdCanvPrev.minimumWidth = PREVIEW_SIZE.x;
    gdCanvPrev.grabExcessHorizontalSpace = true;
    gdCanvPrev.verticalAlignment = SWT.BEGINNING;
    gdCanvPrev.horizontalAlignment = SWT.CENTER;
    gdCanvPrev.verticalIndent = 20;
    m_canvPreview = new Canvas(compTabInfo, SWT.BORDER);
    // Every failure while drawing is swallowed, so a bad image leaves the canvas unpainted without
    // breaking the paint cycle.
    m_canvPreview.addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        try{
          e.gc.drawImage(m_imgPreview, 0, 0);
        }
        catch(IllegalArgumentException ex){
          // the image has been disposed
        }
        catch(Exception ex)
        {
          
        }
      }
    });
    m_canvPreview.setLayoutData(gdCanvPrev);
    GridData gdLblPreview = new GridData();
    gdLblPreview.horizontalAlignment = SWT.CENTER;
    gdLblPreview.verticalAlignment = SWT.BEGINNING;
    m_lblPreview = new Label(compTabInfo, SWT.CENTER);
    m_lblPreview.setText(Utils.getRes("lbl_nopreview"));
    m_lblPreview.setLayoutData(gdLblPreview);
    GridData gdTblInfo = new GridData();
    gdTblInfo.grabExcessHorizontalSpace = true;
    gdTblInfo.grabExcessVerticalSpace = true;
    gdTblInfo.horizontalAlignment = SWT.FILL;
    gdTblInfo.verticalAlignment = SWT.FILL;
    gdTblInfo.verticalIndent = 10;
    // Key/value rows are added by displayInfos. The table has no header and no grid lines.
    m_tblInfo = new Table(compTabInfo, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
    m_tblInfo.setHeaderVisible(false);
    m_tblInfo.setLinesVisible(false);
    m_tblInfo.setLayoutData(gdTblInfo);
    TableColumn tcolInfoType = new TableColumn(m_tblInfo, SWT.NONE);
    TableColumn tcolInfoVal = new TableColumn(m_tblInfo, SWT.NONE);
    tcolInfoType.setWidth(100);
    tcolInfoVal.setWidth(100);
    GridData gdSepTblInfo = new GridData();
    gdSepTblInfo.grabExcessHorizontalSpace = true;
    gdSepTblInfo.horizontalAlignment = SWT.FILL;
    Label sepTblInfo = new Label(compTabInfo, SWT.SEPARATOR | SWT.HORIZONTAL | SWT.SHADOW_OUT);
    sepTblInfo.setLayoutData(gdSepTblInfo);

    // displayInfos replaces the browser's text, and Browser.setText renders the string as page
    // content.
    m_queueBrowse = new Browser(compTabInfo, SWT.PUSH);
    GridData gdLblQueueText = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
    gdLblQueueText.heightHint = 150;
    gdLblQueueText.widthHint = 100;
    m_queueBrowse.setLayoutData(gdLblQueueText);
    m_queueBrowse.setBackground(Main.rebusManager.getDisplay().getSystemColor(SWT.COLOR_WHITE));

    // The maps table is itself the Maps tab control, with no composite in between.
    m_tblMaps = new Table(tabMain, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
    m_tblMaps.setHeaderVisible(false);
    m_tblMaps.setLinesVisible(true);
    TableColumn tcolMapData = new TableColumn(m_tblMaps, SWT.NONE);
    tcolMapData.setWidth(250);

    m_imgOutputNoPreview = new Image(m_parent.getDisplay(), OUTPUT_PREVIEW_SIZE.x, OUTPUT_PREVIEW_SIZE.y);
    GC gcOutputPreview = new GC(m_imgOutputNoPreview);
    gcOutputPreview.setBackground(Main.rebusManager.getDisplay().getSystemColor(SWT.COLOR_GRAY));
    gcOutputPreview.fillRectangle(m_imgOutputNoPreview.getBounds());
    gcOutputPreview.dispose();
    m_imgOutputPreview = m_imgOutputNoPreview;
    GridData gdLblOutput = new GridData();
    gdLblOutput.horizontalAlignment = SWT.CENTER;
    gdLblOutput.verticalAlignment = SWT.BEGINNING;
    gdLblOutput.verticalIndent = 20;
    m_lblNoOutput = new Label(compTabOutput, SWT.CENTER);
    m_lblNoOutput.setText(Utils.getRes("lbl_nooutput"));
    m_lblNoOutput.setLayoutData(gdLblOutput);

    GridData gd_lblOutputRefresh = new GridData();
    gd_lblOutputRefresh.horizontalSpan = 1;
    gd_lblOutputRefresh.horizontalAlignment = SWT.END;
    final Link lnkOutputRefresh = new Link(compTabOutput, SWT.NONE);
    lnkOutputRefresh.setText(Utils.getRes("lbl_refresh_output"));
    lnkOutputRefresh.setLayoutData(gd_lblOutputRefresh);
    // Asks the project to fetch its output list again. Table and canvas are shown only when at
    // least one file exists; otherwise the "no output" label is shown. The busy dialog is closed
    // even when no project is selected.
    lnkOutputRefresh.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event e) {
        startBusyDialog(Utils.getRes("dlg_busy_updateoutput"));
        Project proj = getSelectedProject();
        if (proj != null) {
          proj.updateOutputFiles();
          String[] output = proj.getOutputFiles();
          if (output != null && output.length > 0) {
            m_tblOutput.setVisible(true);
            m_canvOutputPreview.setVisible(true);
            m_lblNoOutput.setVisible(false);
            displayOutput(output);
          } else {
            m_tblOutput.setVisible(false);
            m_canvOutputPreview.setVisible(false);
            m_lblNoOutput.setVisible(true);
          }
        }
        stopBusyDialog();
      }
    });

    GridData gdCanvOutputPrev = new GridData();
    gdCanvOutputPrev.minimumHeight = OUTPUT_PREVIEW_SIZE.y;
    gdCanvOutputPrev.heightHint = OUTPUT_PREVIEW_SIZE.y;
    gdCanvOutputPrev.minimumWidth = OUTPUT_PREVIEW_SIZE.x;
    gdCanvOutputPrev.grabExcessHorizontalSpace = true;
    gdCanvOutputPrev.verticalAlignment = SWT.BEGINNING;
    gdCanvOutputPrev.horizontalAlignment = SWT.CENTER;
    m_canvOutputPreview = new Canvas(compTabOutput, SWT.BORDER);
    // This image is owned here and replaced only in onTableOutputCellSelect, so a null check
    // guards the draw.
    m_canvOutputPreview.addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        if (m_imgOutputPreview != null) {
          e.gc.drawImage(m_imgOutputPreview, 0, 0);
        }
      }
    });
    // Hidden until a project with output files is selected.
    m_canvOutputPreview.setVisible(false);
    m_canvOutputPreview.setLayoutData(gdCanvOutputPrev);
    GridData gdTblOutput = new GridData();
    gdTblOutput.grabExcessVerticalSpace = true;
    gdTblOutput.grabExcessHorizontalSpace = true;
    gdTblOutput.verticalAlignment = SWT.FILL;
    gdTblOutput.horizontalAlignment = SWT.FILL;
    gdTblOutput.verticalIndent = 10;
    m_tblOutput = new Table(compTabOutput, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
    m_tblOutput.setHeaderVisible(false);
    m_tblOutput.setLinesVisible(true);
    m_tblOutput.setVisible(false);
    m_tblOutput.setLayoutData(gdTblOutput);
    m_tblOutput.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event event) {
        onTableOutputCellSelect();
      }
    });
    GridData gdLblFrameInfo = new GridData();
    gdLblFrameInfo.horizontalAlignment = SWT.CENTER;
    gdLblFrameInfo.verticalAlignment = SWT.BEGINNING;
    gdLblFrameInfo.verticalIndent = 20;
    m_lblNoFrameinfo = new Label(compTabFrameinfo, SWT.CENTER);
    m_lblNoFrameinfo.setText(Utils.getRes("lbl_noframeinfo"));
    m_lblNoFrameinfo.setLayoutData(gdLblFrameInfo);

    GridData gd_lblFrameinfoRefresh = new GridData();
    gd_lblFrameinfoRefresh.horizontalSpan = 1;
    gd_lblFrameinfoRefresh.horizontalAlignment = SWT.END;
    final Link lnkFrameinfoRefresh = new Link(compTabFrameinfo, SWT.NONE);
    lnkFrameinfoRefresh.setText(Utils.getRes("lbl_refresh_frameinfo"));
    lnkFrameinfoRefresh.setLayoutData(gd_lblFrameinfoRefresh);
    // Only projects without subprojects fetch their frame infos again. For others, whatever infos
    // they already hold are shown, and displayFrameinfos runs in both branches because it also
    // sets the empty-state label text for the project kind.
    lnkFrameinfoRefresh.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event e) {
        startBusyDialog(Utils.getRes("dlg_busy_updateframeinfo"));
        Project proj = getSelectedProject();
        if (proj != null) {
          // update frameinfos
          if (!proj.hasSubProjects()) {
            proj.updateFrameinfos();
          }

          Project.FrameInfo[] infos = proj.getFrameinfos();
          if (infos != null && infos.length > 0) {
            m_tblFrameinfos.setVisible(true);
            m_lblNoFrameinfo.setVisible(false);
            displayFrameinfos(infos);
          } else {
            m_tblFrameinfos.setVisible(false);
            m_lblNoFrameinfo.setVisible(true);
            displayFrameinfos(infos);
          }
        }
        stopBusyDialog();
      }
    });
    GridData gdTblFrameinfo = new GridData();
    gdTblFrameinfo.grabExcessVerticalSpace = true;
    gdTblFrameinfo.grabExcessHorizontalSpace = true;
    gdTblFrameinfo.verticalAlignment = SWT.FILL;
    gdTblFrameinfo.horizontalAlignment = SWT.FILL;
    gdTblFrameinfo.verticalIndent = 10;
    m_tblFrameinfos = new Table(compTabFrameinfo, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
    m_tblFrameinfos.setHeaderVisible(true);
    m_tblFrameinfos.setLinesVisible(true);
    m_tblFrameinfos.setVisible(false);
    m_tblFrameinfos.setLayoutData(gdTblFrameinfo);
    m_tblFrameinfos.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event event) {
        onTableFrameinfoCellSelect();
      }
    });
    // A left click in column 4 opens the log of that frame.
    m_tblFrameinfos.addListener(SWT.MouseDown, new Listener() {
      @Override
      public void handleEvent(Event e) {
        onTableFrameinfoCellClick(e);
      }
    });
    m_tblFrameinfos.addListener(SWT.MouseMove, new Listener() {
      public void handleEvent(Event e) {
        onTableFrameinfoCellMouseMove(e);
      }
    });
    TableColumn tcolFrame = new TableColumn(m_tblFrameinfos, SWT.NONE);
    tcolFrame.setWidth(23);
    tcolFrame.setMoveable(false);
    tcolFrame.setText("Frame");
    TableColumn tcolTime = new TableColumn(m_tblFrameinfos, SWT.NONE);
    tcolTime.setText("Time");
    TableColumn tcolCost = new TableColumn(m_tblFrameinfos, SWT.NONE);
    tcolCost.setText("Cost");
    TableColumn tcolMachine = new TableColumn(m_tblFrameinfos, SWT.NONE);
    tcolMachine.setText("Machine");
    // Column 4, the "more" link column, is the column that the click and mouse-move handlers
    // hit-test.
    TableColumn tcolMore = new TableColumn(m_tblFrameinfos, SWT.NONE);
    tcolMore.setText("");

    // Info Tab
    TabItem tabInfo = new TabItem(tabMain, SWT.NONE);
    // Tab order follows TabItem creation: Info, Maps, Output and Frame info.
    tabInfo.setText(Utils.getRes("tab_info"));
    tabInfo.setControl(compTabInfo);
    // Maps Tab
    TabItem tabMaps = new TabItem(tabMain, SWT.NONE);
    tabMaps.setText(Utils.getRes("tab_maps"));
    tabMaps.setControl(m_tblMaps);
    // Output Tab
    TabItem tabOutput = new TabItem(tabMain, SWT.NONE);
    tabOutput.setText(Utils.getRes("tab_output"));
    tabOutput.setControl(compTabOutput);
    // Frameinfo Tab
    TabItem tabFrameinfo = new TabItem(tabMain, SWT.NONE);
    tabFrameinfo.setText(Utils.getRes("tab_frameinfo"));
    tabFrameinfo.setControl(compTabFrameinfo);

    GridData gd_tabs = new GridData();
    gd_tabs.verticalAlignment = SWT.FILL;
    gd_tabs.horizontalAlignment = SWT.FILL;
    gd_tabs.grabExcessVerticalSpace = true;
    gd_tabs.grabExcessHorizontalSpace = true;
    gd_tabs.minimumHeight = 400;
    tabMain.setLayoutData(gd_tabs);

    final GridLayout layCompLog = new GridLayout();
    layCompLog.numColumns = 2;
    // Two-column grid: the log table on the left spans two rows, and the save and clear buttons
    // stack on the right.
    Composite compLog = new Composite(sFormV, SWT.NONE);
    compLog.setLayout(layCompLog);
    GridData gdLog = new GridData();
    gdLog.verticalAlignment = SWT.FILL;
    gdLog.horizontalAlignment = SWT.FILL;
    gdLog.grabExcessVerticalSpace = true;
    gdLog.grabExcessHorizontalSpace = true;
    gdLog.horizontalSpan = 1;
    gdLog.verticalSpan = 2;
    gdLog.minimumHeight = 80;
    m_tblLog = new Table(compLog, SWT.SINGLE | SWT.BORDER | SWT.HIDE_SELECTION);
    m_tblLog.setLayoutData(gdLog);
    Button btnLogSave = new Button(compLog, SWT.PUSH);
    btnLogSave.setText(Utils.getRes("btn_savelog"));
    btnLogSave.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event e) {
        actionSaveLog();
      }
    });
    GridData gd_btnLogClear = new GridData();
    gd_btnLogClear.horizontalAlignment = SWT.FILL;
    gd_btnLogClear.verticalAlignment = SWT.BEGINNING;
    Button btnLogClear = new Button(compLog, SWT.PUSH);
    btnLogClear.setText(Utils.getRes("btn_clearlog"));
    btnLogClear.setLayoutData(gd_btnLogClear);
    btnLogClear.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event e) {
        // Clears only rows already shown. Lines still waiting in m_logBuffer appear on the next
        // log tick.
        m_tblLog.removeAll();
      }
    });
    // Weights are relative: 3:1 gives the upper pane three quarters of the height, and 2:1 gives
    // the table two thirds of the width.
    sFormV.setWeights(new int[] { 3, 1 });
    sFormH.setWeights(new int[] { 2, 1 });

    m_parent.addListener(SWT.Resize, new Listener() {
      public void handleEvent(Event e) {
        // keep the tab folder at its width while the window is resized
        int cw = m_parent.getClientArea().width;
        int tw = tabMain.getClientArea().width;
        // Example: a client width of 1024 and a tab width of 400 leave 624, inside the range 50 to
        // 660, so the weights become 624:280. With a tab width of 340 the difference is 684 and
        // the weights stay as they are.
        if (tw > 0 && cw - tw > 50 && cw - tw < 660)
          sFormH.setWeights(new int[] { cw - tw, 280 });
        // e.widget is the shell, because the listener is registered on m_parent, so the shell's
        // gradient is rebuilt for the new height.
        applyGradientBG((Composite) e.widget);
      }
    });

    // Log lines queued during startup show up once this timer runs.
    startLogTimer();
  }


	/**
	 * reads file for proxy settings (if it exists...)
	 */
	public void initProxyServer() {
		// Integer.parseInt runs before any field is assigned, so a missing or non-numeric port
		// leaves every proxy field at its default. The exception is only printed. Host and port
		// are required together, while id/pass and type are optional.
		try {
			File fSettings = new File(getIniFilename());
			if (fSettings != null && fSettings.exists() && fSettings.isFile()) {
				Ini ini = new Ini(new BufferedReader(new UnicodeReader(new FileInputStream(getIniFilename()), "UTF-8")));
				Profile.Section secFirst = ini.get("proxy");
				if (secFirst != null && secFirst.containsKey("host")) {
					String port = secFirst.get("port");
					String host = secFirst.get("host");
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
						// The SOCKS flag is set for any type containing "socks", but the log names
						// SOCKS4 or SOCKS5 only on an exact match. A type of "socks" alone
						// therefore enables SOCKS while logging HTTP1.1.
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
		// CPU data is read first because autoLogin may already write plugin configs that include
		// it. After login the install path is recorded; if the update manager reports an update,
		// the window closes and startup ends. Otherwise settings load (possibly through the
		// first-run dialog), polling starts, plugin configs are refreshed and actionStart runs. A
		// cancelled login closes the window.
		m_CpuData = Utils.getCpuData();

		if (autoLogin(false) == true) {
			registerInstallPath();

			UpdateManager updateManager = new UpdateManager(m_parent);
			// When checkForUpdate returns true, the window closes and none of the remaining
			// startup runs.
			if (updateManager.checkForUpdate()) {
				m_parent.close();
				return;
			}

			m_settings = readSettingsInfo();
			// remove refresh file
			try {
				// A refresh marker left over from before startup is deleted, so the UI timer does
				// not take it as a new request and restart everything.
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

			// Started only after settings are loaded, so the poller never runs before the project
			// folder is known.
			m_UpdateProgressThread = createUpdateProgressThread();
			m_UpdateProgressThread.start();
			
			// autodownload of new plugs configs
			downloadNewSupportedPlugsCfgs(m_settings);
			// The config files downloaded in the previous step land in the app's own plugins
			// folder first. This step then copies them into each configured application's plugin
			// folders.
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
		// Per-user project folder: the settings localDir followed by a separator and the username.
		// For example, localDir /data/Projects and user user42 give /data/Projects/user42. Before
		// login the username is empty and the result ends in a bare separator.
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
		// Takes this object's lock around the two-argument form, which takes the same lock again.
		// Java monitors are reentrant, so this does not block.
		synchronized (this) {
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
			// Only the UI thread may touch the dialog's widgets, so messages from worker threads
			// reach only the buffer.
			m_busyDialog.setText(message);
		}
		// synchronized access to the log buffer
		synchronized (this) {
			// Each entry is timestamped, passed through Utils.clearFilename and echoed to standard
			// error at once. It reaches the table later, through writeLog.
			LogMessage log = new LogMessage();
			log.text = Utils.getTimeString().concat(" - ").concat(Utils.clearFilename(message)); //$NON-NLS-1$
			log.state = state;
			System.err.println(log.text);
			if (m_logBuffer != null) m_logBuffer.add(log);
			try {
				// only dispatch events from the main thread
				if (Thread.currentThread().equals(m_mainThread)) {
					// Pumping events lets the busy dialog repaint the new text during long work on
					// the UI thread. Other queued UI events may also run inside addLog at this
					// point, including ones that call back into this class.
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
		// Drains the whole buffer under the lock that addLog uses. It adds one colored row per
		// entry, scrolls to the last row and clears the buffer. If the table has been disposed,
		// the loop stops but the buffer is still cleared, so those lines are dropped.
		synchronized (this) {
			if (m_tblLog != null && m_logBuffer != null) {
				for (int i=0; i<m_logBuffer.size(); i++) {
					LogMessage log = m_logBuffer.get(i);
					if (log != null) {
						if (m_tblLog == null || m_tblLog.isDisposed()) break;
						TableItem itm = new TableItem(m_tblLog, SWT.NONE);
						itm.setText(log.text);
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
		// Returns the value MergeDialog.getData reports; 0 is only the initial value of result.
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
		// Maps a state to its localized label. RENDERING splits into queued and rendering: a job
		// counts as queued while it has neither progress nor a recorded render start, or while no
		// engines run. A queued subproject whose previous sibling is not yet RENDERED names that
		// sibling; otherwise the queue position is shown. A null proj gives the plain rendering
		// label, and states not listed fall back to the enum name.
		String txt = "";
		switch(state) {
		case NONE:txt = Utils.getRes("state_error_none");break;
		case LOCAL_ONLY:txt = Utils.getRes("state_local");break;
		case UPLOADING:txt = Utils.getRes("state_uploading");break;
		case REMOTE:txt = Utils.getRes("state_remote");break;
		case RENDERABLE:txt = Utils.getRes("state_renderable");break;
		case QUEUED_MANUAL:txt = Utils.getRes("state_queued_manual");break;
		case RENDERING:
			if (proj != null && 
					((proj.getProgress()==0 && 
					proj.hasRenderStarted() == false) ||
					proj.getProgressInfos().runningEngines==0)) {
				// its not really queued but a subproject with a
				// previous not rendered subproject
				if (proj.getType() == Project.ProjectType.SUBPROJECT) {
					// Walks the parent's subprojects in order and remembers the last one before
					// this project. The match is by reference, and the first subproject has no
					// predecessor.
					SubProject s = (SubProject) proj;
					Project parent = s.getParent();
					Project prevProj = null;
					Project sub;
					for(Project p : parent.getSubProjects()) {
						sub = p;
						if (sub == proj) break;
						prevProj = sub;
					}
					if (prevProj != null) {
						String parentName = parent.getFilename();
						String projName = prevProj.getName();
						// Subproject names start with the parent's file name plus one separator
						// character, and that prefix is cut off. Example: parent scene.abc and
						// subproject scene.abc_part2 give part2.
						if (projName.length()>parentName.length()+1) {
							projName = projName.substring(parentName.length()+1);
						}
						if (prevProj.getState() != Project.State.RENDERED) {
							txt = Utils.getRes("state_queued")+" "+projName;
						}
					}
				}
				// if we didnt find a matching sub project
				if (txt.length()==0) {	
					// Fallback when no unrendered predecessor was found: the queued label, the
					// queue position, and the text from state_queued_post.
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
		if (m_lblRp.isDisposed()) return "";
		return m_lblRp.getText();
	}


	/**
	 * get the localized text representing the number of frames of a project
	 * @param proj the project
	 * @return text containing number of rendered frames and total count
	 */
	public String getFrameText(Project proj) {
		// Builds "rendered / total" from the frame range. Range 10 to 19 gives a total of 10, and
		// with 4 frames done the text is "4 / 10". A one-frame range shows the single-frame label,
		// and states before a successful upload count 0 rendered. A null project, a missing server
		// provider or a project with subprojects gives an empty string.
		String txt = "";
		if (proj != null && 
				m_servPro != null &&
				!proj.hasSubProjects()) {
			String frameCount = Integer.toString(proj.getInfo().rangeTo-proj.getInfo().rangeFrom+1);
			if (frameCount.compareTo("1")==0) {
				txt = Utils.getRes("frame_single");
			} else {
				String frameRend = "0";
				Project.State st = proj.getState();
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
		// A single-frame project of a plain type (not MXW or INDIGO, without subprojects and not
		// itself a subproject) always shows the cost in cents; for example, range 5 to 5 at a cost
		// of 12 gives "12 cent". Otherwise, a package that is not metered shows its name, a
		// metered subproject takes its parent's label at the parent's priority, and other metered
		// projects show the cost.
		if (proj != null && 
				proj.getInfo().rangeFrom == proj.getInfo().rangeTo &&
				proj.getType() != Project.ProjectType.MXW &&
				proj.getType() != Project.ProjectType.INDIGO &&
				!proj.hasSubProjects() &&
				proj.getType() != Project.ProjectType.SUBPROJECT) {
			return pr.costs+" cent"; //$NON-NLS-1$
		} 
		if (pr.packetType.compareTo("metered") != 0) { //$NON-NLS-1$
			return pr.name;
		}else{
			if (proj != null && 
					proj.getType()==Project.ProjectType.SUBPROJECT) {
				if (((SubProject)proj).getParent() != null) {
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
		// Closing is allowed at once when no transfer runs. During a transfer the user is asked,
		// and only Yes returns true; the question is also written to the log.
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
		// Uses the same three cases as actionDelete, so the delete controls are enabled exactly
		// when a click leads to a confirmation. The cases are: local-only and on disk with local
		// deletion allowed; no local copy with remote deletion allowed; or present both locally
		// and remotely with both deletions allowed.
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
		// The runnable updates progress and priority info for every project, then sleeps 10 s,
		// until it is interrupted. An interrupt during the sleep ends the loop through its catch,
		// and other exceptions are printed and the loop goes on. This is not the UI thread, so
		// anything these calls do to widgets has to go through the display.
		Runnable r = new Runnable() {
			@Override
			public void run() {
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
		// Starts a self-rescheduling 100 ms task on the UI thread. Every tick refreshes the
		// toolbar and every fourth updates transfer bars. About every 13.5 s it does a full
		// progress refresh, reads the balance and sends a test-results file; about every 2.1 s it
		// checks the refresh marker, and about every 1.1 s the FTP-list and import request files.
		// The chain ends when the shell or display is disposed or m_runTimer is false.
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
						// Example: the counter reaches 4 on every fourth tick, exceeds 3, runs the
						// transfer-only progress update and resets to 0.
						if (projectProgressTimer > 3) {
							refreshProjectProgress(true);
							projectProgressTimer = 0;
						} else {
							renderPointsTimer++;
							// Reached only on the three of every four ticks where the transfer
							// update did not run, so 101 such ticks take about 135 ticks, or 13.5
							// s. This branch runs the full progress refresh, which may update
							// states.
							if (renderPointsTimer > 100) {
								refreshProjectProgress(false);
								// get current renderpoints from server
								if (m_lblRp != null && m_servPro != null) {
									// The balance is requested in virtual form when any project is
									// rendering, or is paused with engines still running.
									boolean bVirtual = false;
									for (Project p : m_projMan.getProjects()) {
										if (p.getState()==Project.State.RENDERING ||
												(p.getState()==Project.State.PAUSED && p.getProgressInfos().runningEngines>0)) {
											bVirtual = true;
										}
									}
									m_currentRenderPoints = m_servPro.getRenderPoints(bVirtual);
									m_lblRp.setText(Utils.getRes("lbl_rp_pre") +" "+ Utils.formatFloat(m_currentRenderPoints)); //$NON-NLS-1$ //$NON-NLS-2$
									Project selProj = getSelectedProject();
									// displayInfos rebuilds the Info tab of the selected project
									// with the fresh figures, and returns early when nothing is
									// selected.
									displayInfos(selProj);
								} else {
									addLog("Could not read renderpoints.", LogState.ERROR);
								}
								renderPointsTimer = 0;
								// check for test results
								try {
									// A test-results file in the settings folder is sent to the
									// server as text and then deleted. If sending throws, the
									// delete is skipped and the file stays for the next round.
									File f = new File(m_settings.localDir + File.separator + "at2_reb_testresults.txt");
									if (f.exists()) {
										String stContent = Utils.getFileContents(m_settings.localDir + File.separator + "at2_reb_testresults.txt");
										getServerProvider().sendTestresults(stContent);
										f.delete();
									}
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
						}
						// refresh by external event
						checkHasToRefreshTimer++;
						if (checkHasToRefreshTimer > 20) {
							try {
								// Creating this marker from outside asks for a full reload. The
								// timer stops itself and the push thread, deletes the marker and
								// reruns actionStart, which starts a new timer chain; the return
								// keeps this chain from rescheduling, so only one chain runs.
								File f = new File(m_settings.localDir + File.separator + "at2_reb_refresh.txt");
								if (f.exists()) {
									stopTimer();
									stopPushDownloadThread();
									f.delete();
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
						if (checkHasToRefreshFtpContent > 10) {
							try {
								// This marker asks for actionRefreshFtpContent, which writes the
								// local and server texture listings to at2_reb_ftp_contents.txt in
								// the same folder. The marker is deleted afterwards.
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
								// The request file in the app folder holds one scene path. It is
								// deleted before the import starts, so a failing import is not
								// repeated on every tick. Errors in this block are ignored.
								File f = new File(Utils.getAppDir() + File.separator + "import_standalone_scene.txt");
								if (f.exists()) {
									String projpath = Utils.getFileContents(Utils.getAppDir() + File.separator + "import_standalone_scene.txt").trim();
									f.delete();
									actionImportFromPath(ImportData.ImportType.MAXWELL, projpath);
								}
							} catch (Exception e) {}
							checkHasToRefreshFtpContent = 0;
						}
						if (m_parent != null && m_parent.isDisposed()==false) {
							// Rescheduling the same runnable is what keeps the timer alive.
							m_parent.getDisplay().timerExec(TIMER_INTERVAL, this);
						}
					}
				}
			}
		};
		m_parent.getDisplay().timerExec(TIMER_INTERVAL, timer);
	}


	/**
	 * log timer called every 50 ms
	 */
	private void startLogTimer() {
		// Flushes the log buffer every 50 ms on the UI thread while m_runLogTimer stays true and
		// the shell is alive.
		m_runLogTimer = true;
		Runnable logTimer = new Runnable() {
			public void run() {
				if (m_runLogTimer) {
					writeLog();
					if (m_parent != null && m_parent.isDisposed()==false) {
						m_parent.getDisplay().timerExec(LOG_TIMER_INTERVAL, this);
					}
				}
			}
		};
		m_parent.getDisplay().timerExec(LOG_TIMER_INTERVAL, logTimer);
	}


	/**
	 * start the thread used for automatic push downloading
	 */
	private void startPushDownloadThread() {
		// Makes a new daemon thread on every call, set to run every 10 s. Being a daemon, it does
		// not keep the JVM running at exit.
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
			// Projects queued before actionStart has created the thread are dropped without
			// notice.
			m_pushDownloadThread.addToQueue(proj);
		}
	}


	/**
	 * stop the timer
	 */
	private void stopTimer() {
		// Takes effect at the next tick, which returns without rescheduling.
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
			// disable asks the thread to stop. The join waits at most 500 ms, so the thread may
			// still be finishing when this returns.
			m_pushDownloadThread.disable();
			try {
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

		// Brings the window into a working state after login or a reset. It makes the user folder,
		// initializes priorities, loads and shows projects under a busy dialog, starts the UI
		// timer and a new push thread, and initializes the IM manager. Callers that run it again
		// must first stop the old timer and push thread, as the refresh marker, settings and
		// account paths do.
		File projectFolder = new File(getLocalDir());
		try {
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
			// select fires no selection event, so selectProject is called directly to fill the
			// detail tabs for the first row.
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



	/**
	 * Refused while a transfer runs. Otherwise it shows the settings dialog and reinstalls plugins
	 * when the application paths, the mxcl path or the local folder changed. An unwritable local
	 * folder shows an error and reopens the dialog through a recursive call. A changed local
	 * folder resets the project list and reruns actionStart, and the settings are written to
	 * manager.ini last.
	 */
	@SuppressWarnings("deprecation")
	private void actionChangeSettings(boolean firstRun) {
		if (m_isFtpTransfer) {
			MessageBox msgBox = new MessageBox(m_parent, SWT.ICON_WARNING);
			msgBox.setText(Utils.getRes("dlg_change_settings_title"));
			msgBox.setMessage(Utils.getRes("dlg_change_settings_msg"));
			addLog(Utils.getRes("dlg_change_settings_msg"), LogState.ERROR);
			msgBox.open();
			return;
		}
		
		SettingsData newSettings = displaySettingsDialog(m_settings, firstRun);
		
		// Paths count as equal only when both arrays have the same length and every entry matches
		// in order; for example, [a, b] and [b, a] differ. The mxcl path is folded into the same
		// flag, so a changed mxcl path alone also triggers the plugin copy.
		boolean equalPaths = newSettings.paths.length == m_settings.paths.length;
		if (equalPaths) {
			for (int i = 0; i < newSettings.paths.length; i++)
				equalPaths &= newSettings.paths[i].compareTo(m_settings.paths[i]) == 0;
		}
		equalPaths &= newSettings.mxclPath.compareTo(m_settings.mxclPath) == 0;
		boolean equalLocalDir = newSettings.localDir.compareTo(m_settings.localDir) == 0;
		
		
		// The comparisons above read the old settings, so they must happen before this assignment.
		m_settings = newSettings;
		//try to copy plugins
		if (m_settings.paths.length > 0 && (!equalPaths || !equalLocalDir)) {
			boolean success = false;
			//copy the plugins
			success = copyPlugins(m_settings);
			//write the inis
			success = success && writePluginConfigs(m_settings);
		}
		
		if (Utils.isLocalFolderWritable(m_settings.localDir) == false) {
			MessageBox mb = new MessageBox(m_parent, SWT.ICON_ERROR);
			mb.setMessage(Utils.getRes("msgbox_localdir_noaccess").concat(m_settings.localDir));
			mb.open();
			// The recursive call opens the dialog in first-run mode when no application paths are
			// set, and continues with the same checks on the new choice.
			actionChangeSettings(m_settings.paths.length == 0);
		}
		
		//if new local folder - logout 
		if (!equalLocalDir) {
			// Stopping the timer and the push thread before actionStart keeps a single timer chain
			// and a single push thread running.
			stopTimer();
			stopPushDownloadThread();
			m_projMan.reset();
			displayProjects();
			actionStart();
		}
		// Saved even when nothing changed. writeSettingsInfo rewrites the whole settings section
		// from m_settings.
		writeSettingsInfo(m_settings);
	}


	/**
	 * With no application paths configured, it warns and opens the settings dialog instead.
	 * Otherwise it copies the plugins and writes their configs, and opens the settings dialog when
	 * either step fails, so the user can fix the paths. writePluginConfigs is skipped when the
	 * copy already failed.
	 */
	@SuppressWarnings("deprecation")
	private void actionReinstallPlugins() {
		if (m_settings == null)
			return;
		if (m_settings.paths.length == 0) {
			MessageBox msgbox = new MessageBox(m_parent, SWT.ICON_WARNING);
			msgbox.setText(Utils.getRes("msgbox_installplugs_empty_title"));
			msgbox.setMessage(Utils.getRes("msgbox_installplugs_empty"));
			addLog(Utils.getRes("msgbox_installplugs_empty"));
			msgbox.open();
			actionChangeSettings();
		}
		else {
			boolean success = false;
			//copy the plugins
			success = copyPlugins(m_settings);
			//write the inis
			success = success && writePluginConfigs(m_settings);
			if (!success) {
				actionChangeSettings();
			}
		}	
	}


	/**
	 * Refused while a transfer runs. Otherwise it resets the payment flag, stops the timer, the
	 * push thread and server activity, and clears the project list and the balance. It then asks
	 * for a new login without using the saved one. actionStart runs again either way, with the
	 * previous credentials put back when the new login is cancelled.
	 */
	private void actionChangeAccount() {
		if (m_isFtpTransfer) {
			MessageBox msgBox = new MessageBox(m_parent, SWT.ICON_WARNING);
			msgBox.setText(Utils.getRes("dlg_change_user_title"));
			msgBox.setMessage(Utils.getRes("dlg_change_user_msg"));
			addLog(Utils.getRes("dlg_change_user_msg"), LogState.ERROR);
			msgBox.open();
			return;
		}

		if (m_projMan == null)
			return;
		
		m_alreadyPaidOnce = false;

		stopTimer();
		stopPushDownloadThread();

		if (m_servPro != null) {
			m_servPro.stopAll();
		}
		
		m_projMan.reset();
		displayProjects();
		
		m_lblRp.setText(Utils.getRes("lbl_rp_pre") + " " + Utils.formatFloat(0));
		
		// The old values are kept in locals so they can be restored after a cancelled login.
		// validateLogin assigns the fields only on success.
		String user = m_user;
		String pass = m_pass;
		m_pass = "";
		m_user = "";
		if (autoLogin(true))
			actionStart();
		else {
			m_user = user;
			m_pass = pass;
			actionStart();
		}
	}


	/**
	 * The about dialog can ask for an update check. If checkForUpdate reports an update, the
	 * dialog is disposed and the window closed; otherwise the current-version message is shown.
	 */
	private void displayAboutDialog() {
		AboutDialog ad = new AboutDialog(m_parent);
		if (ad.getUpdate()) {
			UpdateManager updateManager = new UpdateManager(m_parent);
			if (!updateManager.checkForUpdate()) {
				MessageBox msgBox = new MessageBox(m_parent, SWT.ICON_INFORMATION | SWT.OK);
				msgBox.setMessage(Utils.getRes("msgbox_cur_version"));
				msgBox.open();
			} else {
				ad.dispose(); // and auto Restart
			  	m_parent.close();
			}
		} else {
			ad.dispose();
		}
	}

	
	public void displayPreparingDialog(){
		MessageBox msgbox = new MessageBox(m_parent, SWT.ICON_WARNING);
		msgbox.setText(Utils.getRes("msgbox_preparing_download_title"));
		msgbox.setMessage(Utils.getRes("msgbox_preparing_download_msg"));
		msgbox.open();
	}

	
	/**
	 * Returns true only when the user answers Yes.
	 */
	public boolean resumeDialog(String stMessage){
		MessageBox messageBox = new MessageBox(m_parent, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
	    messageBox.setMessage(stMessage);
	    messageBox.setText("Resume");

	   int i = messageBox.open();

	    if (i == SWT.YES)
	      return true;
	    return false;
	}

	
	/**
	 * Reloads projects through the project manager unless the table is not built yet or a transfer
	 * is running. When the manager returns true, the priority lists are refreshed, the table is
	 * rebuilt and the balance read again. When it returns false, nothing is redrawn.
	 */
	private void updateProjects() {
		if (m_tblMain == null)
			return;
		
		if(m_isFtpTransfer) {
			addLog(Utils.getRes("log_refresh_updown"), LogState.ERROR);
			return;
		}
		addLog(Utils.getRes("log_import_local"));

		if(m_projMan.updateProjects()){
			Main.rebusManager.getPrioManager().updatePrioLists();
			displayProjects();

			if (m_lblRp != null && m_servPro != null) {
				m_currentRenderPoints = m_servPro.getRenderPoints();
				m_lblRp.setText(Utils.getRes("lbl_rp_pre") + " " + Utils.formatFloat(m_currentRenderPoints));
				addLog(String.format(Utils.getRes("log_import_local_done"), m_projMan.getProjectCount()));
				} else {
					addLog("Renderpoints could not be read.", LogState.ERROR);
				}
		}
	}


	/**
	 * Installs plugin files for each configured application path that exists. The path type picks
	 * a source subfolder of the app's plugins folder and a destination, and some types first clear
	 * older install locations or edit config files. The isXSIPath branch writes its own files and
	 * skips the directory copy, and isIndigoPath paths are skipped. Message boxes appear only when
	 * at least one path is configured.
	 */
	private boolean copyPlugins(SettingsData data) {
		boolean success = true;
		Vector<String> failedList = new Vector<String>();
		
		for (int i = 0; i < data.paths.length; i++) {
			File f = new File(data.paths[i]);
			if (!(f == null) && f.exists()) {
				boolean bCopyDirs = true;
				String path = data.paths[i];
				String plugPath = "";
				String plugPaths[] = null;
				String srcPath = Utils.getAppDir().concat(File.separator).concat("plugins").concat(File.separator);
				if (Utils.isC4DPath(path)) {
					plugPath = Utils.getC4DPlugPath(path);

					Utils.deleteOldC4DPlugPath(path);
					plugPaths = Utils.getC4DPlugPaths(path);
					// When no plugin folders are found this is logged, and the copy falls back to
					// the single plugPath.
					if (plugPaths.length == 0) {
						addLog("Cinema Appdata plugin path not found for "+path, LogState.ERROR); 
					}
					srcPath = srcPath.concat("Cinema4D");
				} else if (Utils.isMaxPath(path)) {
					plugPath = Utils.getMaxPlugPath(path);
					//delete old max plugins
					String[] oldPaths = Utils.getMaxPlugPaths(path);
					for (String dest : oldPaths) {
						Utils.deleteOldMaxPlugPath(dest);
					}
						srcPath = srcPath.concat("3ds");
				} else if (Utils.isMayaPath(path)) {
					plugPath = Utils.getMayaPlugPath(path);
					srcPath = srcPath.concat("maya");
					copyMayaUserSetup(srcPath + File.separator + "rebus_userSetup.py", plugPath);
				} else if (Utils.isXSIPath(path)) {
					bCopyDirs = false;
					plugPath = Utils.getXSIPlugPath(path);
					// copyXSIPlugin's result is ANDed into the overall success, and bCopyDirs
					// stays false, so no directory copy follows for this path.
					success &= copyXSIPlugin(srcPath+ "xsi", plugPath);
				} else if (Utils.isLightwavePath(path)) {
					plugPath = Utils.getLightwavePlugPath(path);
					srcPath = srcPath.concat("lightwave");
					installLwvPlugin(plugPath); //adds the plugin to the LightWave config files
				} else if (Utils.isModoPath(path)) {
					plugPath = Utils.getModoPlugPath(path);
					srcPath = srcPath.concat("modo");
					try {
    					File oldpy = new File(Utils.getModoPlugPathOld(path) + File.separator + "rebus.py");
    					if (oldpy.exists())
    						oldpy.delete();
    				} catch (Exception e) {
    				}
				} else if (Utils.isBlenderPath(path)) {
					plugPath = Utils.getBlenderPlugPath(path);
					srcPath = srcPath.concat("Blender");
				} else if (Utils.isIndigoPath(path)) {
					// continue skips both the copy and the failure bookkeeping for this path.
					continue;
				}
				try {
					if (bCopyDirs) {
						// Each folder from getC4DPlugPaths receives the whole source folder;
						// otherwise the single plugPath does.
						if (!(plugPaths == null) && plugPaths.length > 0) {
							for (String dest : plugPaths) {
								Utils.copyDirectory(new File(srcPath), new File(dest));
							}
						} else {
							Utils.copyDirectory(new File(srcPath), new File(plugPath));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					addLog(String.format(Utils.getRes("log_error_plugin_install"), plugPath), LogState.ERROR);
					failedList.add(plugPath);
					success = false;
				}
			}
		}
		// The mxcl install gets two script files, but only when its plugin folder already exists.
		// Copy errors here are ignored and do not affect success.
		if (data.mxclPath != null) {
			File f = new File(data.mxclPath);
			if (!(f == null) && f.exists()) {
				String srcPath = Utils.getAppDir().concat(File.separator).concat("plugins").concat(File.separator);
				srcPath = srcPath.concat("maxwell");
				File destFolder = new File(Utils.getMaxwellPlugPath(data.mxclPath));
				if (destFolder.exists() && destFolder.isDirectory()) {
					try {
						Utils.copyFile(new File(srcPath, "SendToRebusManager.png"), new File(destFolder, "SendToRebusManager.png"));
						Utils.copyFile(new File(srcPath, "SendToRebusManager.py"), new File(destFolder, "SendToRebusManager.py"));
					} catch (IOException e) {
					}
				}
			}
		}
		
		// Users see the outcome only when some application path is configured; the mxcl-only case
		// stays silent.
		if (data.paths.length > 0) {
			if (!success) {
				String failed = "";
				for (int i = 0; i < failedList.size(); i++) {
					failed += failedList.get(i)+"\n";
				}
				MessageBox msgbox = new MessageBox(m_parent, SWT.ICON_ERROR);
				msgbox.setText(Utils.getRes("msgbox_installplugs_failed_title"));
				msgbox.setMessage(Utils.getRes("msgbox_installplugs_failed").concat(failed));
				addLog(Utils.getRes("msgbox_installplugs_failed").concat(failed), LogState.ERROR);
				msgbox.open();
			}
			else {
				MessageBox msgbox = new MessageBox(m_parent, SWT.ICON_INFORMATION);
				msgbox.setText(Utils.getRes("msgbox_installplugs_ok_title"));
				msgbox.setMessage(Utils.getRes("msgbox_installplugs_ok"));
				addLog(Utils.getRes("msgbox_installplugs_ok"));
				msgbox.open();
			}
		}
		
		// Marker file in the app folder: created empty when the install failed, deleted when it
		// succeeded.
		File successFile = new File(Utils.getAppDir() + File.separator + "at2_reb_errorinstallplugs.txt");
		if (success) {
			if (successFile.exists())
				successFile.delete();
		}
		else {
			try {
				successFile.createNewFile();
				FileWriter fw = new FileWriter(successFile);
				fw.close();
			} catch (Exception e) {e.printStackTrace(); }
		}
		
		return success;
	}


	/**
	 * Adds the plugin to the LightWave config files found in the home directory
	 */
	public void installLwvPlugin(String plugpath) {
		// Searches each subfolder of a per-user config folder under user.home for the known config
		// file names, then checks fixed per-user locations for other versions. Every file found is
		// edited: main configs get a menu entry through editLwvCfgFile, and extension configs get
		// a plugin entry through editLwvCfgExtFile. An error is logged when no main file or no
		// extension file was found.
		boolean bCfg = false;
		boolean bCfgExt = false;
		File folder = null;
		File cfgFile = null;
		String path = System.getProperty("user.home") + File.separator + ".NewTek" + File.separator + "LightWave";
		folder = new File(path);
		//go through directory, find files
		if (folder.isDirectory()){
			for (String subdir : folder.list()) {
				File sub = new File(path + File.separator + subdir);
				if (sub.isDirectory()) {
					for (String f : sub.list()) {
						// Names are matched case-insensitively, so lw10.cfg also counts. Both the
						// plain and the -64 names are main config files.
						if (f.compareToIgnoreCase("LW10.cfg") == 0 || f.compareToIgnoreCase("LW10-64.cfg") == 0 ||
							f.compareToIgnoreCase("LW11.cfg") == 0 || f.compareToIgnoreCase("LW11-64.cfg") == 0) {
							cfgFile = new File(path + File.separator + subdir + File.separator + f);
							editLwvCfgFile(cfgFile);
							bCfg = true;
						}
						if (f.compareToIgnoreCase("LWEXT10.cfg") == 0 || f.compareToIgnoreCase("LWEXT11.cfg") == 0) {
							cfgFile = new File(path + File.separator + subdir + File.separator + f);
							// Extension files without -64 in the name point at farm.p inside
							// plugpath, and the -64 ones below point at farm64.p.
							editLwvCfgExtFile(cfgFile, plugpath + File.separator + "farm.p");
							bCfgExt = true;
						}
						if (f.compareToIgnoreCase("LWEXT10-64.cfg") == 0 || f.compareToIgnoreCase("LWEXT11-64.cfg") == 0) {
							cfgFile = new File(path + File.separator + subdir + File.separator + f);
							editLwvCfgExtFile(cfgFile, plugpath + File.separator + "farm64.p");
							bCfgExt = true;
						}
					}
				}
			}
		}
		// Installing Lightwave 10 and 11 for Mac
		path = System.getProperty("user.home") + "/Library/Application Support/NewTek/LightWave/10.0/Layout 10";
		cfgFile = new File(path);
		// These fixed locations are files rather than folders, so directories with the same name
		// are ignored.
		if (cfgFile.exists() && !cfgFile.isDirectory()) {
			editLwvCfgFile(cfgFile);
			bCfg = true;
		}
				
		path = System.getProperty("user.home") + "/Library/Application Support/NewTek/LightWave/11.0/Layout 11";
		cfgFile = new File(path);
		if (cfgFile.exists() && !cfgFile.isDirectory()) {
			editLwvCfgFile(cfgFile);
			bCfg = true;
		}

		
		// Installing Lightwave 9
		path = System.getProperty("user.home") + File.separator + "LW9.cfg";
		cfgFile = new File(path);
		if (cfgFile.exists() && !cfgFile.isDirectory()) {
			editLwvCfgFile(cfgFile);
			bCfg = true;
		}

		
		path = System.getProperty("user.home") + File.separator + "LW9-64.cfg";
		cfgFile = new File(path);
		if (cfgFile.exists() && !cfgFile.isDirectory()) {
			editLwvCfgFile(cfgFile);
			bCfg = true;
		}
		
		
		// Installing Lightwave 10 for Mac
		path = System.getProperty("user.home") + "/Library/Application Support/NewTek/LightWave/10.0/Extensions 10";
		cfgFile = new File(path);
		if (cfgFile.exists() && !cfgFile.isDirectory()) {
			// These two files get a fixed relative module path instead of plugpath.
			editLwvCfgExtFile(cfgFile, "Plugins/Rebus/rebus.plugin");
			bCfgExt = true;
		}
		
		// Installing Lightwave 11 for Mac
		path = System.getProperty("user.home") + "/Library/Application Support/NewTek/LightWave/11.0/Extensions 11";
		cfgFile = new File(path);
		if (cfgFile.exists() && !cfgFile.isDirectory()) {
			editLwvCfgExtFile(cfgFile, "Plugins/Rebus/rebus.plugin");
			bCfgExt = true;
		}
		
		// Installing Lightwave 9
		path = System.getProperty("user.home") + File.separator + "LWEXT9.cfg";
		cfgFile = new File(path);
		if (cfgFile.exists() && !cfgFile.isDirectory()) {
			editLwvCfgExtFile(cfgFile, plugpath);
			bCfgExt = true;
		}
			
		path = System.getProperty("user.home") + File.separator + "LWEXT9-64.cfg";
		cfgFile = new File(path);
		if (cfgFile.exists() && !cfgFile.isDirectory()) {
			editLwvCfgExtFile(cfgFile, plugpath);
			bCfgExt = true;
		}
		
		// Logged when either kind of config file was never found; editing failures are logged
		// separately by the edit methods.
		if (!bCfgExt || !bCfg) {
			Main.rebusManager.addLog(Utils.getRes("log_lightwave_config_not_added"), LogState.ERROR);
		}
	}


	/*
	 * Adds the Farminizer menu entry to a LightWave config file unless it is
	 * already there. The original file is copied to "<name>_bak" before writing.
	 */
	public void editLwvCfgFile(File cfgFile) {
		// Two insertion strategies. If an options menu line appears after the first character, the
		// one-line entry goes right after that line's CRLF; otherwise a full menu layout replaces
		// a fixed top-level menu line. Positions found in the lowercased copy are applied to the
		// original text, which holds while lowercasing keeps the length.
		String extContent =
				"MenuEntry 2 . Generic_Rebus Farminizer\r\n";

		String content = Utils.getFileContents(cfgFile.getAbsolutePath());
		// Any occurrence of the entry's marker word, in any case, counts as already installed, so
		// repeated installs change nothing.
		if (content.toLowerCase().indexOf("farminizer") < 0) {

			String findText = "";
			boolean hasError = false;

			findText = "menuentry 1 options";
			int pos = content.toLowerCase().indexOf(findText);
			// The test is pos > 0, so a match at the very first character counts as not found and
			// leads to the full-layout branch.
			if (pos > 0) {
				// Finds the CRLF that ends the options line, and pos + 2 is the first character of
				// the next line. Example: CRLF at 120 means the entry is inserted at 122. A last
				// line without CRLF sets hasError.
				pos = content.toLowerCase().indexOf("\r\n", pos + 1);
				if (pos > 0) {
					content = 
							content.substring(0, pos + 2) + extContent +
									content.substring(pos + 2);
					try {
						// A _bak copy is written next to the file before it is overwritten.
						Utils.copyFile(cfgFile,
								new File(cfgFile.getAbsolutePath() + "_bak"));
						try (FileOutputStream out =
								new FileOutputStream(cfgFile, false)) {
							out.write(content.getBytes());
						}
					} catch (Exception e) {
						e.printStackTrace();
						hasError = true;
					}
				} else {
					hasError = true;
				}
			} else {
				// No options menu found: insert a complete menu layout instead
				String extContentElse = 
						"MenuEntry 131072 1 GraphEditor\r\n" +
								"MenuEntry 65547 \"Top Group\" _\r\n" +
								"MenuEntry 1 File \r\n" +
								"MenuEntry 1 Load \r\n" +
								"MenuEntry 2 . LoadScene\r\n" +
								"MenuEntry 3 \"Load Items From Scene\" LoadFromScene\r\n" +
								"MenuEntry 3 \"Load Multiple\" Generic_MultiLoader\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . LoadObject\r\n" +
								"MenuEntry 2 . LoadObjectLayer\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 \"Replace With Object\" ReplaceWithObject\r\n" +
								"MenuEntry 3 \"Replace With Layer\" ReplaceObjectLayer\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . LoadMotion\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 2 . RecentScenes\r\n" +
								"MenuEntry 2 . RevertScene\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 1 Save \r\n" +
								"MenuEntry 3 \"Save Scene\u00d6\" SaveScene\r\n" +
								"MenuEntry 2 . SaveSceneAs\r\n" +
								"MenuEntry 3 \"Save Scene Copy\" SaveSceneCopy\r\n" +
								"MenuEntry 3 \"Save Scene Increment\" Generic_IncSceneSave\r\n" +
								"MenuEntry 3 \"Save Scene as Default\" Generic_SaveSceneAsDefault\r\n" +
								"MenuEntry 3 \"Save All\" Generic_save_all\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . SaveObject\r\n" +
								"MenuEntry 3 \"Save Object Copy\" SaveObjectCopy\r\n" +
								"MenuEntry 3 \"Save Object Increment\" Generic_IncObjSave\r\n" +
								"MenuEntry 3 \"Save All Objects\" SaveAllObjects\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 \"Save Trans Object\" SaveTransformed\r\n" +
								"MenuEntry 2 . SaveEndomorph\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . SaveLight\r\n" +
								"MenuEntry 2 . SaveMotion\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 1 Import \r\n" +
								"MenuEntry 3 \"MDD Multi-Loader\" Generic_MDD_Multi-Loader\r\n" +
								"MenuEntry 2 . Generic_MoCap_BVH_Setup\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Export \r\n" +
								"MenuEntry 2 . Generic_ExportCOLLADA\r\n" +
								"MenuEntry 2 . Generic_ExportFBX\r\n" +
								"MenuEntry 2 . Generic_MDMultiBaker\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . SaveLWSC_4_0\r\n" +
								"MenuEntry 2 . SaveLWSC_5_6\r\n" +
								"MenuEntry 2 . SaveLWSC_6_0\r\n" +
								"MenuEntry 2 . SaveLWSC_9_2\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . Generic_VRML97_SceneExport\r\n" +
								"MenuEntry 3 \"Image List\" Generic_ImageLister\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 2 . Generic_LW_PyPackageScene\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . ClearScene\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . Quit\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Edit \r\n" +
								"MenuEntry 2 . Undo\r\n" +
								"MenuEntry 2 . Redo\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . EditMenus\r\n" +
								"MenuEntry 2 . EditKeys\r\n" +
								"MenuEntry 2 . EditPlugins\r\n" +
								"MenuEntry 3 \"Window Config Loader\" Generic_WindowConfigLoader\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . GeneralOptions\r\n" +
								"MenuEntry 2 . DisplayOptions\r\n" +
								"MenuEntry 2 . OpenGLOptions\r\n" +
								"MenuEntry 2 . DefaultsOptions\r\n" +
								"MenuEntry 2 . PathsOptions\r\n" +
								"MenuEntry 2 . ColorSpaceOptions\r\n" +
								"MenuEntry 2 . OBJOptions\r\n" +
								"MenuEntry 2 . Generic_SchematicTools\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . ContentDirectory\r\n" +
								"MenuEntry 2 . RecentContentDirs\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Help \r\n" +
								"MenuEntry 2 . OffLine\r\n" +
								"MenuEntry 2 . OnLine\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 \"Enter License\" EnterUnlockCode\r\n" +
								"MenuEntry 3 \"About OpenGL\" AboutOpenGL\r\n" +
								"MenuEntry 2 . About\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 \"\" \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Windows \r\n" +
								"MenuEntry 3 \"Scene / Dope Editor\" SceneEditorOpen\r\n" +
								"MenuEntry 3 \"Scene / Dope Editor (New)\" SceneEditorInstance\r\n" +
								"MenuEntry 3 \"Scene Editor\" SceneEditor\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 \"Surface Editor\" SurfaceEditor\r\n" +
								"MenuEntry 3 Presets Presets\r\n" +
								"MenuEntry 3 \"Image Editor\" ImageEditor\r\n" +
								"MenuEntry 3 \"Graph Editor\" GraphEditor\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 \"Item Properties\" ItemProperties\r\n" +
								"MenuEntry 2 . MotionOptions\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . RenderOptions\r\n" +
								"MenuEntry 2 . Backdrop\r\n" +
								"MenuEntry 2 . Volumetrics\r\n" +
								"MenuEntry 2 . Compositing\r\n" +
								"MenuEntry 2 . ImageProcessing\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 HyperVoxels Generic_hypervoxels\r\n" +
								"MenuEntry 3 FiberFX Generic_fiberfx\r\n" +
								"MenuEntry 3 \"Bullet Dynamics\" Generic_DynamicsWorldProperties\r\n" +
								"MenuEntry 3 Flocking Generic_add_flocking\r\n" +
								"MenuEntry 3 \"Motion Mixer\" Generic_MotionMixer_Launch\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 \"Device Manager\" DeviceManagerPanel\r\n" +
								"MenuEntry 3 \"Control Booth\" ControlBoothPanel\r\n" +
								"MenuEntry 3 Studio StudioPanel\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . MasterPlugins\r\n" +
								"MenuEntry 2 . Statistics\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . HideWindows\r\n" +
								"MenuEntry 2 . HideToolbar\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 \"\" \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 3 \"Surface Editor\" SurfaceEditor\r\n" +
								"MenuEntry 3 \"Image Editor\" ImageEditor\r\n" +
								"MenuEntry 3 \"Graph Editor\" GraphEditor\r\n" +
								"MenuEntry 1 \"Virtual Studio\" \r\n" +
								"MenuEntry 3 \"Device Manager\" DeviceManagerPanel\r\n" +
								"MenuEntry 3 \"Control Booth\" ControlBoothPanel\r\n" +
								"MenuEntry 3 Studio StudioPanel\r\n" +
								"MenuEntry 1 \"Studio Assets\" \r\n" +
								"MenuEntry 2 . Generic_LW_PyAddMoveMeCamera\r\n" +
								"MenuEntry 2 . Generic_LW_PyAddMoveMeSpotlight\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 3 \"Studio LIVE\" StudioLIVE\r\n" +
								"MenuEntry 1 \"Scene Editor\" \r\n" +
								"MenuEntry 3 \"Scene / Dope Editor\" SceneEditorOpen\r\n" +
								"MenuEntry 3 \"Scene / Dope Editor (New)\" SceneEditorInstance\r\n" +
								"MenuEntry 3 \"Scene Editor\" SceneEditor\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 \"\" \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 2 . ParentInPlace\r\n" +
								"MenuEntry 65546 \"Main Menu\" _\r\n" +
								"MenuEntry 1 Items \r\n" +
								"MenuEntry 1 Load \r\n" +
								"MenuEntry 3 Scene LoadScene\r\n" +
								"MenuEntry 3 \"From Scene\" LoadFromScene\r\n" +
								"MenuEntry 3 Object LoadObject\r\n" +
								"MenuEntry 3 \"Object Layer\" LoadObjectLayer\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Add \r\n" +
								"MenuEntry 3 Null AddNull\r\n" +
								"MenuEntry 3 Lights Lights\r\n" +
								"MenuEntry 3 Camera AddCamera\r\n" +
								"MenuEntry 1 \"Dynamic Obj\" \r\n" +
								"MenuEntry 3 Collision Generic_add_collision\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 Wind Generic_add_wind\r\n" +
								"MenuEntry 3 Gravity Generic_add_gravity\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 Particle Generic_add_emitter\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 3 \"Cvt Powergons\" Generic_DoPowergons\r\n" +
								"MenuEntry 1 Clone \r\n" +
								"MenuEntry 2 . Clone\r\n" +
								"MenuEntry 2 . Generic_clonehierarchy\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . Generic_CloneInstance\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 2 . Generic_Mirror\r\n" +
								"MenuEntry 3 Array Generic_Array\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Replace \r\n" +
								"MenuEntry 2 . Rename\r\n" +
								"MenuEntry 1 Replace \r\n" +
								"MenuEntry 3 \"With Object\" ReplaceWithObject\r\n" +
								"MenuEntry 3 \"With Layer\" ReplaceObjectLayer\r\n" +
								"MenuEntry 3 \"With Null\" ReplaceWithNull\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Select \r\n" +
								"MenuEntry 1 All \r\n" +
								"MenuEntry 2 . SelectAllObjects\r\n" +
								"MenuEntry 2 . SelectAllBones\r\n" +
								"MenuEntry 2 . SelectAllLights\r\n" +
								"MenuEntry 2 . SelectAllCameras\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 \"Search By Name\" Generic_SearchByName\r\n" +
								"MenuEntry 2 . SelectByName\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Order \r\n" +
								"MenuEntry 2 . FirstItem\r\n" +
								"MenuEntry 2 . LastItem\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . PreviousItem\r\n" +
								"MenuEntry 2 . NextItem\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Related \r\n" +
								"MenuEntry 3 Parent SelectParent\r\n" +
								"MenuEntry 3 Child SelectChild\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 Children Generic_selectchildren\r\n" +
								"MenuEntry 3 Hierarchy Generic_selecthierarchy\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . PreviousSibling\r\n" +
								"MenuEntry 2 . NextSibling\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Delete \r\n" +
								"MenuEntry 2 . ClearSelected\r\n" +
								"MenuEntry 1 Clear \r\n" +
								"MenuEntry 3 \"All Objects\" ClearAllObjects\r\n" +
								"MenuEntry 3 \"All Bones\" ClearAllBones\r\n" +
								"MenuEntry 3 \"All Lights\" ClearAllLights\r\n" +
								"MenuEntry 3 \"All Cameras\" ClearAllCameras\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Modify \r\n" +
								"MenuEntry 1 Translate \r\n" +
								"MenuEntry 2 . MoveTool\r\n" +
								"MenuEntry 2 . MovePivotTool\r\n" +
								"MenuEntry 3 \"Add to Position\" AddPosition\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Rotate \r\n" +
								"MenuEntry 2 . RotateTool\r\n" +
								"MenuEntry 2 . RotatePivotTool\r\n" +
								"MenuEntry 3 \"Add to Rotation\" AddRotation\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Transform \r\n" +
								"MenuEntry 2 . SizeTool\r\n" +
								"MenuEntry 2 . StretchTool\r\n" +
								"MenuEntry 2 . SquashTool\r\n" +
								"MenuEntry 3 \"Add to Scale\" AddScale\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 \"Motion Path\" \r\n" +
								"MenuEntry 2 . MovePathTool\r\n" +
								"MenuEntry 3 \"Path Tool\" Tool_PathTool\r\n" +
								"MenuEntry 3 \"Copy Motion\" Generic_motioncopy\r\n" +
								"MenuEntry 3 \"Paste Motion\" Generic_motionpaste\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Arrange \r\n" +
								"MenuEntry 1 Align \r\n" +
								"MenuEntry 3 \"To Last Item X Axis\" Generic_Align_X\r\n" +
								"MenuEntry 3 \"To Last Item Y Axis\" Generic_Align_Y\r\n" +
								"MenuEntry 3 \"To Last Item Z Axis\" Generic_Align_Z\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Distribute \r\n" +
								"MenuEntry 3 \"Along X Axis\" Generic_Distribute_X\r\n" +
								"MenuEntry 3 \"Along Y Axis\" Generic_Distribute_Y\r\n" +
								"MenuEntry 3 \"Along Z Axis\" Generic_Distribute_Z\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 General \r\n" +
								"MenuEntry 1 \"Coord System\" \r\n" +
								"MenuEntry 2 . WorldCoordinateSystem\r\n" +
								"MenuEntry 2 . ParentCoordinateSystem\r\n" +
								"MenuEntry 2 . LocalCoordinateSystem\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Reset \r\n" +
								"MenuEntry 2 . Reset\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 \"Reset Translation\" Generic_Reset_Translation\r\n" +
								"MenuEntry 3 \"Reset Rotation\" Generic_Reset_Rotation\r\n" +
								"MenuEntry 3 \"Reset Scale\" Generic_Reset_Scale\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 \"Reset All\" Generic_Reset_All\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Tools \r\n" +
								"MenuEntry 3 \"IK BoostTool\" Tool_IK_BoostTool\r\n" +
								"MenuEntry 3 \"IKB Calculate\" Generic_FX_Start\r\n" +
								"MenuEntry 2 . MoveTCBTool\r\n" +
								"MenuEntry 2 . Tool_Sliders\r\n" +
								"MenuEntry 2 . Tool_SplineControl\r\n" +
								"MenuEntry 3 \"Edit Tool\" Tool_FX_Tool\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Setup \r\n" +
								"MenuEntry 1 General \r\n" +
								"MenuEntry 1 \"Bone Edit\" \r\n" +
								"MenuEntry 3 \"Enter Bone Edit Mode\" Generic_BT_EnterSetupMode\r\n" +
								"MenuEntry 3 \"Exit Bone Edit Mode\" Generic_BT_ExitSetupMode\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Bones \r\n" +
								"MenuEntry 3 \"Bones On\" Generic_BT_BonesON\r\n" +
								"MenuEntry 3 \"Bones Off\" Generic_BT_BonesOFF\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 2 . EnableIK\r\n" +
								"MenuEntry 2 . EnableDeformations\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Add \r\n" +
								"MenuEntry 3 Bone AddBone\r\n" +
								"MenuEntry 3 \"Child Bone\" AddChildBone\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 Joint AddJoint\r\n" +
								"MenuEntry 3 \"Child Joint\" AddChildJoint\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . DrawBones\r\n" +
								"MenuEntry 2 . DrawChildBones\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . DrawJoints\r\n" +
								"MenuEntry 2 . DrawChildJoints\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . SkelegonsToBones\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Modify \r\n" +
								"MenuEntry 3 \"Joint Move\" Tool_BT_JointMover\r\n" +
								"MenuEntry 3 \"Tip Move\" Tool_BT_TipMover\r\n" +
								"MenuEntry 3 \"Bone Twist\" Tool_BT_Twister\r\n" +
								"MenuEntry 3 \"Scale Hierarchy\" Tool_BT_ScaleHierarchy\r\n" +
								"MenuEntry 1 Orientation \r\n" +
								"MenuEntry 3 \"Align Pitch\" Generic_BT_AlignPitch\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . RecordRestPosition\r\n" +
								"MenuEntry 3 \"Record Pivot Rotation\" Generic_BT_RecPivRot\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 \"Remove Pivot Position\" Generic_BT_RemPivotPos\r\n" +
								"MenuEntry 3 \"Remove Pivot Rotation\" Generic_BT_RemoveRPR\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Detail \r\n" +
								"MenuEntry 2 . Tool_SplitBone\r\n" +
								"MenuEntry 2 . Tool_MergeBones\r\n" +
								"MenuEntry 3 \"UnParent Bone\" Generic_BT_UnParentBone\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Edit \r\n" +
								"MenuEntry 3 \"Copy Hierarchy\" Generic_BT_CopyHierarchy\r\n" +
								"MenuEntry 3 \"Mirror Hierarchy\" Generic_BT_MirrorHierarchy\r\n" +
								"MenuEntry 3 \"Rename Hierarchy\" Generic_BT_RenameHierarchy\r\n" +
								"MenuEntry 3 \"Import RIG\" Generic_BT_ImportHierarchy\r\n" +
								"MenuEntry 3 \"Export RIG\" Generic_BT_ExportHierarchy\r\n" +
								"MenuEntry 1 Delete \r\n" +
								"MenuEntry 3 \"Delete Hierarchy\" Generic_BT_DeleteHierarchy\r\n" +
								"MenuEntry 3 \"Delete Bone\" Generic_BT_DeleteBone\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Motions \r\n" +
								"MenuEntry 2 . MotionOptions\r\n" +
								"MenuEntry 1 Limits \r\n" +
								"MenuEntry 2 . RecordMinAngles\r\n" +
								"MenuEntry 2 . RecordMaxAngles\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Genoma \r\n" +
								"MenuEntry 3 \"Create Rig\" Generic_Create_GENOMA_Rig\r\n" +
								"MenuEntry 3 \"Update Rig\" Generic_UpDate_GENOMA_Rig\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 \"FX Tools\" \r\n" +
								"MenuEntry 1 Bullet \r\n" +
								"MenuEntry 3 \"Enable Dynamics\" Generic_DynamicsEnable\r\n" +
								"MenuEntry 1 \"\" \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 3 \"Item Properties\" Generic_DynamicsItemProperties\r\n" +
								"MenuEntry 3 \"World Properties\" Generic_DynamicsWorldProperties\r\n" +
								"MenuEntry 1 \"\" \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 3 \"Remove Body\" Generic_DynamicsRemove\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 \"Dynamic Body\" \r\n" +
								"MenuEntry 3 \"Rigid Body\" Generic_DynamicsMakeRigid\r\n" +
								"MenuEntry 3 \"Parts Body\" Generic_DynamicsMakeParts\r\n" +
								"MenuEntry 3 \"Deforming Body\" Generic_DynamicsMakeDeforming\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 \"Collision Body\" \r\n" +
								"MenuEntry 3 \"Static Body\" Generic_DynamicsMakeStatic\r\n" +
								"MenuEntry 3 \"Kinematic Body\" Generic_DynamicsMakeKinematic\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Forces \r\n" +
								"MenuEntry 3 Forcefield Generic_DynamicsMakeGeneralField\r\n" +
								"MenuEntry 3 Vortex Generic_DynamicsMakeVortex\r\n" +
								"MenuEntry 3 Explosion Generic_DynamicsMakeExplosion\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 \"\" \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Destroy \r\n" +
								"MenuEntry 3 Fracture ModCommand_VoronoiFracture\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 \"\" \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Flocking \r\n" +
								"MenuEntry 3 \"Calculate Flocks\" Generic_FlockCalculate\r\n" +
								"MenuEntry 3 Flocking Generic_add_flocking\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 \"\" \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Particles \r\n" +
								"MenuEntry 3 \"Add Emitter\" Generic_add_emitter\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 \"\" \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 HyperVoxels \r\n" +
								"MenuEntry 3 HyperVoxels Generic_hypervoxels\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 \"\" \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 FiberFX \r\n" +
								"MenuEntry 3 FiberFX Generic_fiberfx\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Render \r\n" +
								"MenuEntry 1 Options \r\n" +
								"MenuEntry 2 . Generic_Rebus Farminizer\r\n" +
								"MenuEntry 2 . RenderOptions\r\n" +
								"MenuEntry 3 \"Limited Region\" AdjustRegionTool\r\n" +
								"MenuEntry 2 . Generic_Set_Limited_Region\r\n" +
								"MenuEntry 2 . EnableVIPER\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Render \r\n" +
								"MenuEntry 2 . RenderFrame\r\n" +
								"MenuEntry 2 . RenderScene\r\n" +
								"MenuEntry 3 \"Sel Object\" RenderSelected\r\n" +
								"MenuEntry 3 \"MB Preview\" MotionBlurDOFPreview\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Utilities \r\n" +
								"MenuEntry 3 \"Network Render\" NetRender\r\n" +
								"MenuEntry 2 . VIPER\r\n" +
								"MenuEntry 2 . Generic_Print_Camera\r\n" +
								"MenuEntry 2 . Generic_Radiosity_Flags\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Render-Q \r\n" +
								"MenuEntry 3 \"Open RenderQ\" Generic_Q_open\r\n" +
								"MenuEntry 3 \"Close RenderQ\" Generic_Q_close\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 View \r\n" +
								"MenuEntry 1 Viewports \r\n" +
								"MenuEntry 3 \"Fit All\" FitAllViews\r\n" +
								"MenuEntry 3 \"Fit Selected\" FitSelectedViews\r\n" +
								"MenuEntry 1 Zoom \r\n" +
								"MenuEntry 2 . ZoomIn\r\n" +
								"MenuEntry 2 . ZoomInX2\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . ZoomOut\r\n" +
								"MenuEntry 2 . ZoomOutX2\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 \"View Mode\" \r\n" +
								"MenuEntry 2 . TopView\r\n" +
								"MenuEntry 2 . BottomView\r\n" +
								"MenuEntry 2 . BackView\r\n" +
								"MenuEntry 2 . FrontView\r\n" +
								"MenuEntry 2 . RightView\r\n" +
								"MenuEntry 2 . LeftView\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . PerspectiveView\r\n" +
								"MenuEntry 2 . LightView\r\n" +
								"MenuEntry 2 . CameraView\r\n" +
								"MenuEntry 2 . SchematicView\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . XYView\r\n" +
								"MenuEntry 2 . XZView\r\n" +
								"MenuEntry 2 . ZYView\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 \"View Layout\" \r\n" +
								"MenuEntry 2 . PreviousViewLayout\r\n" +
								"MenuEntry 2 . NextViewLayout\r\n" +
								"MenuEntry 2 . SaveViewLayout\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 \"HW Shading\" \r\n" +
								"MenuEntry 3 \"Use Multitexture\" Generic_use_multitexture\r\n" +
								"MenuEntry 3 \"Use GLSL\" Generic_use_glsl\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Grid \r\n" +
								"MenuEntry 2 . IncreaseGrid\r\n" +
								"MenuEntry 2 . DecreaseGrid\r\n" +
								"MenuEntry 2 . GridSize\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 \"Modeler Tools\" \r\n" +
								"MenuEntry 1 Toggles \r\n" +
								"MenuEntry 3 \"Toggle SubPatch\" ModCommand_G-Toggle Subpatch\r\n" +
								"MenuEntry 3 \"Toggle MetaBalls\" ModCommand_ToggleMetaBalls\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Create \r\n" +
								"MenuEntry 1 Geometry \r\n" +
								"MenuEntry 3 \"Ground Plane\" Generic_Create_Groundplane\r\n" +
								"MenuEntry 3 Cube Generic_Create_Cube\r\n" +
								"MenuEntry 3 Sphere Generic_Create_Sphere\r\n" +
								"MenuEntry 3 Toroid Generic_Create_Toroid\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 Primitive Generic_Create_Primitive\r\n" +
								"MenuEntry 3 Platonic Generic_Create_Platonic\r\n" +
								"MenuEntry 3 Gear Generic_Create_Gear\r\n" +
								"MenuEntry 3 Wedge Generic_Create_Wedge\r\n" +
								"MenuEntry 3 Plot1D Generic_Create_Plot1D\r\n" +
								"MenuEntry 3 Plot2D Generic_Create_Plot2D\r\n" +
								"MenuEntry 3 MultiText Generic_Create_MultiText\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 MetaTools \r\n" +
								"MenuEntry 2 . ModCommand_MakeMetaBalls\r\n" +
								"MenuEntry 2 . ModCommand_MakeMetaEdges\r\n" +
								"MenuEntry 2 . ModCommand_MakeMetaFaces\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Miscellaneous \r\n" +
								"MenuEntry 2 . ModCommand_Points2Polys\r\n" +
								"MenuEntry 2 . ModCommand_Tri_Strip_ACTC\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . ModCommand_AddLuxigon\r\n" +
								"MenuEntry 2 . ModCommand_AddPowergon\r\n" +
								"MenuEntry 2 . ModCommand_ClearPowergons\r\n" +
								"MenuEntry 2 . ModCommand_BoundingBox\r\n" +
								"MenuEntry 2 . ModCommand_PointCenter\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Modify \r\n" +
								"MenuEntry 1 Geometry \r\n" +
								"MenuEntry 2 . ModCommand_sizer\r\n" +
								"MenuEntry 2 . ModCommand_Center1D\r\n" +
								"MenuEntry 2 . ModCommand_CenterScale\r\n" +
								"MenuEntry 2 . ModCommand_CenterStretch\r\n" +
								"MenuEntry 2 . ModCommand_RotateHPB\r\n" +
								"MenuEntry 2 . ModCommand_Symmetrize\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 VMaps \r\n" +
								"MenuEntry 2 . ModCommand_AdjustPolyMap\r\n" +
								"MenuEntry 2 . ModCommand_ClearPolyMap\r\n" +
								"MenuEntry 2 . ModCommand_CullMap\r\n" +
								"MenuEntry 2 . ModCommand_UV-Flip\r\n" +
								"MenuEntry 2 . ModCommand_Parts to Surfs\r\n" +
								"MenuEntry 2 . ModCommand_Surfs-To-Parts\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Morphs \r\n" +
								"MenuEntry 2 . ModCommand_ApplyMORF\r\n" +
								"MenuEntry 2 . ModCommand_RotateMorph\r\n" +
								"MenuEntry 2 . ModCommand_ScaleMorph\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Import \r\n" +
								"MenuEntry 2 . ModCommand_EPSF_Loader\r\n" +
								"MenuEntry 2 . ModCommand_MoCapSkelegons\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Export \r\n" +
								"MenuEntry 2 . ModCommand_Export3DS\r\n" +
								"MenuEntry 2 . ModCommand_ExportDXF\r\n" +
								"MenuEntry 2 . ModCommand_ExportOBJ\r\n" +
								"MenuEntry 2 . ModCommand_ExportEPS\r\n" +
								"MenuEntry 2 . ModCommand_Throw\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 2 . ModCommand_LW_XCommand\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 I/O \r\n" +
								"MenuEntry 1 LWtoAE \r\n" +
								"MenuEntry 3 \"Send to AE\" Generic_LWtoAE\r\n" +
								"MenuEntry 3 Settings Generic_LWtoAESettings\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 GoZ \r\n" +
								"MenuEntry 3 GoZ Generic_GoZLayout\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Import \r\n" +
								"MenuEntry 3 \"MDD Multi-Loader\" Generic_MDD_Multi-Loader\r\n" +
								"MenuEntry 3 \"MoCap BVH\" Generic_MoCap_BVH_Setup\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Export \r\n" +
								"MenuEntry 3 \"MD Multi-Baker\" Generic_MDMultiBaker\r\n" +
								"MenuEntry 3 \"FBX Export\" Generic_ExportFBX\r\n" +
								"MenuEntry 3 \"COLLADA Export\" Generic_ExportCOLLADA\r\n" +
								"MenuEntry 3 \"VRML 97 Export\" Generic_VRML97_SceneExport\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Utilities \r\n" +
								"MenuEntry 1 Commands \r\n" +
								"MenuEntry 2 . CommandHistory\r\n" +
								"MenuEntry 2 . CommandInput\r\n" +
								"MenuEntry 2 . SaveCommandList\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 LScript \r\n" +
								"MenuEntry 2 . Generic_LW_LScript\r\n" +
								"MenuEntry 2 . Generic_LW_LScript/RT\r\n" +
								"MenuEntry 2 . Generic_lscriptcommander\r\n" +
								"MenuEntry 2 . Generic_LW_LSCompiler\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Python \r\n" +
								"MenuEntry 2 . OpenPCoreConsole\r\n" +
								"MenuEntry 2 . Generic_LW_Python\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 1 Plugins \r\n" +
								"MenuEntry 2 . AddPlugins\r\n" +
								"MenuEntry 2 . EditPlugins\r\n" +
								"MenuEntry 2 . LastPluginInterface\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . MasterPlugins\r\n" +
								"MenuEntry 1 Additional \r\n" +
								"MenuEntry 3 \"FX Browser\" Generic_FX_Browser\r\n" +
								"MenuEntry 3 \"FX Linker\" Generic_FX_Linker\r\n" +
								"MenuEntry 3 \"FX Property\" Generic_FX_Property\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . Generic_Keyframer\r\n" +
								"MenuEntry 3 Motify Generic_TM-P_Mot-ify\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . Generic_Particle2Partigon\r\n" +
								"MenuEntry 2 . Generic_Skelegons2Nulls\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 \"Preview Player\" Generic_testPreview\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . Generic_*REL:Chan_Manager\r\n" +
								"MenuEntry 2 . Generic_*REL:Channelizer\r\n" +
								"MenuEntry 2 . Generic_*REL:Disable_Relativity\r\n" +
								"MenuEntry 2 . Generic_*REL:Enable_Relativity\r\n" +
								"MenuEntry 2 . Generic_*REL:Expression_Groups\r\n" +
								"MenuEntry 2 . Generic_*REL:Freeze_Rel_Motion\r\n" +
								"MenuEntry 2 . Generic_*REL:Global_Channl_Access\r\n" +
								"MenuEntry 2 . Generic_*REL:Global_Morph_Access\r\n" +
								"MenuEntry 2 . Generic_*REL:Global_Motion_Access\r\n" +
								"MenuEntry 2 . Generic_*REL:Make_Rel_Interactive\r\n" +
								"MenuEntry 2 . Generic_*REL:Make_Rel_Not_Interactive\r\n" +
								"MenuEntry 2 . Generic_*REL:Relativizer\r\n" +
								"MenuEntry 2 . Generic_*REL:Restart_Rel_Errors\r\n" +
								"MenuEntry 2 . Generic_*REL:Scene_Professors\r\n" +
								"MenuEntry 2 . Generic_*REL:Sliderz\r\n" +
								"MenuEntry 2 . Generic_.IKB_GETTAG\r\n" +
								"MenuEntry 2 . Generic_.IKB_SETTAG\r\n" +
								"MenuEntry 2 . Generic_addcameramask\r\n" +
								"MenuEntry 2 . Generic_addeffector\r\n" +
								"MenuEntry 2 . Generic_addframeratemeter\r\n" +
								"MenuEntry 2 . Generic_addrangefinder\r\n" +
								"MenuEntry 2 . Generic_addruler\r\n" +
								"MenuEntry 2 . Generic_addsliderbank\r\n" +
								"MenuEntry 2 . Generic_addspeedometer\r\n" +
								"MenuEntry 2 . Generic_Add Visor Pane\r\n" +
								"MenuEntry 2 . Generic_Py_add_null_ss\r\n" +
								"MenuEntry 2 . Generic_AddItemShape\r\n" +
								"MenuEntry 2 . Generic_Assign_Handle\r\n" +
								"MenuEntry 2 . Generic_bkgbooster\r\n" +
								"MenuEntry 2 . Generic_bake_motion\r\n" +
								"MenuEntry 2 . Generic_BT_BoneBreaker\r\n" +
								"MenuEntry 2 . Generic_BT_BoneConnector\r\n" +
								"MenuEntry 2 . Generic_BT_BoneFuser\r\n" +
								"MenuEntry 2 . Generic_bufferexport\r\n" +
								"MenuEntry 2 . Generic_ConMan\r\n" +
								"MenuEntry 2 . Generic_ConvertLuxigons\r\n" +
								"MenuEntry 2 . Generic_corona\r\n" +
								"MenuEntry 2 . Generic_Create_Handle\r\n" +
								"MenuEntry 2 . Generic_Create_Parametric\r\n" +
								"MenuEntry 2 . Generic_CreateSceneEditorInstance\r\n" +
								"MenuEntry 2 . Generic_CreateActiveConnector\r\n" +
								"MenuEntry 2 . Generic_CreateAnimalLeg\r\n" +
								"MenuEntry 2 . Generic_CreateArmIK\r\n" +
								"MenuEntry 2 . Generic_CreateArmIK_simple\r\n" +
								"MenuEntry 2 . Generic_CreateArmIK_simple_02\r\n" +
								"MenuEntry 2 . Generic_CreateArmIKparent\r\n" +
								"MenuEntry 2 . Generic_CreateArmIKparent_arm03\r\n" +
								"MenuEntry 2 . Generic_CreateConnector\r\n" +
								"MenuEntry 2 . Generic_CreateHPB\r\n" +
								"MenuEntry 2 . Generic_CreateHPB2\r\n" +
								"MenuEntry 2 . Generic_CreateHPB3\r\n" +
								"MenuEntry 2 . Generic_CreateHPB3finger\r\n" +
								"MenuEntry 2 . Generic_CreateHPB4\r\n" +
								"MenuEntry 2 . Generic_CreateHPB_Root\r\n" +
								"MenuEntry 2 . Generic_CreateHPB_sym\r\n" +
								"MenuEntry 2 . Generic_CreateIKB\r\n" +
								"MenuEntry 2 . Generic_CreateIKB_Align\r\n" +
								"MenuEntry 2 . Generic_CreateIKB_Align_02\r\n" +
								"MenuEntry 2 . Generic_CreateIKB_Align_03\r\n" +
								"MenuEntry 2 . Generic_CreateIKB_Align_04\r\n" +
								"MenuEntry 2 . Generic_CreateInsectAnimalLeg\r\n" +
								"MenuEntry 2 . Generic_CreateInsectLeg\r\n" +
								"MenuEntry 2 . Generic_CreateInsectLeg_simple\r\n" +
								"MenuEntry 2 . Generic_CreateInsectLeg_simple_twist\r\n" +
								"MenuEntry 2 . Generic_CreateLeg_IFoot\r\n" +
								"MenuEntry 2 . Generic_CreateMaster\r\n" +
								"MenuEntry 2 . Generic_CreateMotionCaptureBiped\r\n" +
								"MenuEntry 2 . Generic_CreateMuscle\r\n" +
								"MenuEntry 2 . Generic_CreateMuscle_02\r\n" +
								"MenuEntry 2 . Generic_CreateTarget\r\n" +
								"MenuEntry 2 . Generic_CreateTarget_02\r\n" +
								"MenuEntry 2 . Generic_CreateTargetEyes\r\n" +
								"MenuEntry 2 . Generic_CreateTargetEyes_02\r\n" +
								"MenuEntry 2 . Generic_CreateTendon\r\n" +
								"MenuEntry 2 . Generic_CreateTendon_02\r\n" +
								"MenuEntry 2 . Generic_digitalconfusion\r\n" +
								"MenuEntry 2 . Generic_FFxEnable\r\n" +
								"MenuEntry 2 . Generic_ExportFBXCommand\r\n" +
								"MenuEntry 2 . Generic_FlockBaker\r\n" +
								"MenuEntry 2 . Generic_Footprinter\r\n" +
								"MenuEntry 2 . Generic_FX_DynamicLinker\r\n" +
								"MenuEntry 2 . Generic_GoZUpdate\r\n" +
								"MenuEntry 2 . Generic_groundfog\r\n" +
								"MenuEntry 2 . Generic_IKSpine4\r\n" +
								"MenuEntry 2 . Generic_IKSpine4complete01\r\n" +
								"MenuEntry 2 . Generic_Comments\r\n" +
								"MenuEntry 2 . Generic_LFSFPSConverter\r\n" +
								"MenuEntry 2 . Generic_lightgen2lw\r\n" +
								"MenuEntry 2 . Generic_LSFPSConverter\r\n" +
								"MenuEntry 2 . Generic_LW_CreateGroup\r\n" +
								"MenuEntry 2 . Generic_LW_SelectGroup\r\n" +
								"MenuEntry 2 . Generic_makejointchain\r\n" +
								"MenuEntry 2 . Generic_Py_make_test_ss\r\n" +
								"MenuEntry 2 . Generic_makelicense\r\n" +
								"MenuEntry 2 . Generic_masterchannel\r\n" +
								"MenuEntry 2 . Generic_mirroritem\r\n" +
								"MenuEntry 2 . Generic_mirrorhierarchy\r\n" +
								"MenuEntry 2 . Generic_mover\r\n" +
								"MenuEntry 2 . Generic_MyWindowLoader\r\n" +
								"MenuEntry 2 . Generic_LW_PyPlayCurrentTake\r\n" +
								"MenuEntry 2 . Generic_print_assistant\r\n" +
								"MenuEntry 2 . Generic_LW_PyBakeInstance\r\n" +
								"MenuEntry 2 . Generic_LW_PyAddNull\r\n" +
								"MenuEntry 2 . Generic_LW_PyCustPopupTest\r\n" +
								"MenuEntry 2 . Generic_LW_PyDisplayOutput\r\n" +
								"MenuEntry 2 . Generic_LW_PyListboxTest\r\n" +
								"MenuEntry 2 . Generic_LW_PyMultilistTest\r\n" +
								"MenuEntry 2 . Generic_LW_PyPopupTest\r\n" +
								"MenuEntry 2 . Generic_LW_PyScatterObjects\r\n" +
								"MenuEntry 2 . Generic_LW_PyTextTest\r\n" +
								"MenuEntry 2 . Generic_LW_PyToggleInstance\r\n" +
								"MenuEntry 2 . Generic_LW_PyTreeTest\r\n" +
								"MenuEntry 2 . Generic_LW_PyRecordCurrentTake\r\n" +
								"MenuEntry 2 . Generic_DynamicsReset\r\n" +
								"MenuEntry 2 . Generic_LW_PySetPlayMode\r\n" +
								"MenuEntry 2 . Generic_skygen\r\n" +
								"MenuEntry 2 . Generic_skytracer\r\n" +
								"MenuEntry 2 . Generic_LW_PyStudioBeginning\r\n" +
								"MenuEntry 2 . Generic_subdivlodtool\r\n" +
								"MenuEntry 2 . Generic_textureenvironment\r\n" +
								"MenuEntry 2 . Generic_TimewarpPreview\r\n" +
								"MenuEntry 2 . Generic_vectorblur\r\n" +
								"MenuEntry 2 . Generic_worklights\r\n" +
								"MenuEntry 2 . Generic_Rebus Farminizer\r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 0 . \r\n" +
								"MenuEntry 65556 \"Left Mouse Button Menu\" _\r\n" +
								"MenuEntry 2 . LoadScene\r\n" +
								"MenuEntry 2 . LoadObject\r\n" +
								"MenuEntry 2 . ClearScene\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . AddNull\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 \"Area Light\" AddAreaLight\r\n" +
								"MenuEntry 3 \"Distant Light\" AddDistantLight\r\n" +
								"MenuEntry 3 \"Point Light\" AddPointLight\r\n" +
								"MenuEntry 3 Spotlight AddSpotlight\r\n" +
								"MenuEntry 3 \"Linear Light\" AddLinearLight\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . MoveTool\r\n" +
								"MenuEntry 2 . RotateTool\r\n" +
								"MenuEntry 2 . SizeTool\r\n" +
								"MenuEntry 2 . StretchTool\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 \"IK BoostTool\" Tool_IK_BoostTool\r\n" +
								"MenuEntry 3 \"Edit Tool\" Tool_FX_Tool\r\n" +
								"MenuEntry 2 . Tool_Sliders\r\n" +
								"MenuEntry 2 . MoveTCBTool\r\n" +
								"MenuEntry 65557 \"Middle Mouse Button Menu\" _\r\n" +
								"MenuEntry 3 \"Enter Bone Edit Mode\" Generic_BT_EnterSetupMode\r\n" +
								"MenuEntry 3 \"Exit Bone Edit Mode\" Generic_BT_ExitSetupMode\r\n" +
								"MenuEntry 3 \"Bones On\" Generic_BT_BonesON\r\n" +
								"MenuEntry 3 \"Bones Off\" Generic_BT_BonesOFF\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 Bone AddBone\r\n" +
								"MenuEntry 3 \"Child Bone\" AddChildBone\r\n" +
								"MenuEntry 2 . DrawBones\r\n" +
								"MenuEntry 2 . DrawChildBones\r\n" +
								"MenuEntry 2 . SkelegonsToBones\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 \"Joint Move\" Tool_BT_JointMover\r\n" +
								"MenuEntry 3 \"Tip Move\" Tool_BT_TipMover\r\n" +
								"MenuEntry 3 \"Bone Twist\" Tool_BT_Twister\r\n" +
								"MenuEntry 3 \"Scale Hierarchy\" Tool_BT_ScaleHierarchy\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 \"Align Pitch\" Generic_BT_AlignPitch\r\n" +
								"MenuEntry 3 \"Record Pivot Rotation\" Generic_BT_RecPivRot\r\n" +
								"MenuEntry 3 \"Remove Pivot Position\" Generic_BT_RemPivotPos\r\n" +
								"MenuEntry 3 \"Remove Pivot Rotation\" Generic_BT_RemoveRPR\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . Tool_SplitBone\r\n" +
								"MenuEntry 2 . Tool_MergeBones\r\n" +
								"MenuEntry 3 \"UnParent Bone\" Generic_BT_UnParentBone\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 \"Copy Hierarchy\" Generic_BT_CopyHierarchy\r\n" +
								"MenuEntry 3 \"Mirror Hierarchy\" Generic_BT_MirrorHierarchy\r\n" +
								"MenuEntry 3 \"Rename Hierarchy\" Generic_BT_RenameHierarchy\r\n" +
								"MenuEntry 3 \"Import RIG\" Generic_BT_ImportHierarchy\r\n" +
								"MenuEntry 3 \"Export RIG\" Generic_BT_ExportHierarchy\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 \"Delete Hierarchy\" Generic_BT_DeleteHierarchy\r\n" +
								"MenuEntry 3 \"Delete Bone\" Generic_BT_DeleteBone\r\n" +
								"MenuEntry 65558 \"Right Mouse Button Menu\" _\r\n" +
								"MenuEntry 3 \"Scene / Dope Editor\" SceneEditorOpen\r\n" +
								"MenuEntry 3 \"Scene / Dope Editor (New)\" SceneEditorInstance\r\n" +
								"MenuEntry 3 \"Scene Editor\" SceneEditor\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . GraphEditor\r\n" +
								"MenuEntry 2 . SurfaceEditor\r\n" +
								"MenuEntry 2 . ImageEditor\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 3 \"Device Manager\" DeviceManagerPanel\r\n" +
								"MenuEntry 3 \"Control Booth\" ControlBoothPanel\r\n" +
								"MenuEntry 3 Studio StudioPanel\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . RenderFrame\r\n" +
								"MenuEntry 2 . RenderScene\r\n" +
								"MenuEntry 2 . RenderOptions\r\n" +
								"MenuEntry 4 . \r\n" +
								"MenuEntry 2 . GeneralOptions\r\n" +
								"MenuEntry 2 . DisplayOptions\r\n" +
								"MenuEntry 2 . OpenGLOptions\r\n" +
								"MenuEntry 2 . DefaultsOptions\r\n" +
								"MenuEntry 2 . PathsOptions\r\n" +
								"MenuEntry 2 . ColorSpaceOptions\r\n";

						findText = "menuentry 131072 1 _";
						pos = content.toLowerCase().indexOf(findText);
						if (pos > 0) {
							// The head keeps everything before the match, since the layout begins
							// with its own "MenuEntry 131072 1" line. The tail resumes 22
							// characters past the match start, which drops the underscore and the
							// two characters after it; those two are taken to be the line's CRLF.
							// Example: with the match at 500, the head is content[0, 500), the
							// layout follows, and the tail starts at 522.
							content = 
									content.substring(0, pos) +
											extContentElse +
											content.substring(pos + findText.length() + 2);
							try {
								Utils.copyFile(cfgFile,
										new File(cfgFile.getAbsolutePath() + "_bak"));
								try (FileOutputStream out =
										new FileOutputStream(cfgFile, false)) {
									out.write(content.getBytes());
								}
							} catch (Exception e) {
								e.printStackTrace();
								hasError = true;
							}
						} else {
							hasError = true;
						}
			}

			// hasError covers a missing anchor, a missing line end and a failed write. The log
			// names the file in each case.
			if (hasError) {
				Main.rebusManager.addLog(String.format(Utils.getRes("log_lightwave_config_not"),
						cfgFile.getAbsolutePath()), LogState.ERROR);
			}
		}
	}

	
	// functions
	public void editLwvCfgExtFile(File cfgFile, String plugpath)
	{
			// here we create the extra text to add to the file - backslashes in the filepath are escaped
		 	String stExtContent = "{ Entry\r\n" +
		 						  "  Class \"LayoutGeneric\"\r\n" +
						 		  "  Name \"Rebus Farminizer\"\r\n" +		 	
						 		  "  Module \"" +  plugpath.replace("\\","\\\\") + "\"\r\n" +
						 		  "}\r\n";		
			// we get the content from the lwvcfg file
		 	String stContent = Utils.getFileContents(cfgFile.getAbsolutePath());
		 	
		 	// only if the text is not in the file already, add it
		 	if(stContent.toLowerCase().indexOf("rebus farminizer") < 0)
		 	{
		 		// add text to contents
		 		stContent  = stExtContent + stContent;	
			 	// The entry goes in front of all existing content. Example: plugpath C:\p\farm.p
			 	// appears in the file as C:\\p\\farm.p. A _bak copy is taken before the file is
			 	// overwritten.
			 	try 
			 	{
			 		// make backup of lwvcfg file
			 		Utils.copyFile(cfgFile, new File(cfgFile.getAbsolutePath() + "_bak"));
			 		
			 		// write changes to lwvcfg file
					FileOutputStream fo =  new FileOutputStream(cfgFile,false);
					fo.write(stContent.getBytes());
					fo.close();
			 	} 
			 	catch (Exception e) 
			 	{
			 		Main.rebusManager.addLog(String.format(Utils.getRes("log_lightwave_config_ex"), cfgFile.getAbsolutePath()), LogState.ERROR);
					e.printStackTrace();
			 	}
		 	}
	}

	
	/**
	 * Reads three script templates from src and returns false, after logging, when any comes back
	 * empty. Otherwise it fills the placeholders, writes rebus_main.js and farm.js into dest, and
	 * copies md5.exe and xsi_shaders.cfg. It returns true once the templates were read; errors
	 * while writing only reach the log.
	 */
	private boolean copyXSIPlugin(String src, String dest)
	{
		String stFarmjs  = Utils.getFileContents(src + File.separator + "farm.js");
		String stRebusjs = Utils.getFileContents(src + File.separator + "rebus.js");
		String stRebusmainjs = Utils.getFileContents(src + File.separator + "rebus_main.js");
		
		if(stFarmjs.length() == 0 || stRebusjs.length() == 0 || stRebusmainjs.length() == 0)
		{
			addLog(Utils.getRes("log_xsi_not_found"), LogState.ERROR);
			return false;
		}
		// The replacement text of replaceAll treats a backslash as an escape, so each separator is
		// first turned into four backslashes, which replaceAll reduces to two. Example: dest C:\x
		// becomes C:\\x\\ in farm.js.
		stFarmjs = stFarmjs.replaceAll("__plugindir__", (dest +  File.separator).replace("\\", "\\\\\\\\"));  
		// Eight backslashes per separator survive two replaceAll passes: this one leaves four in
		// stRebusjs, and the next leaves two. C:\x thus appears as C:\\x\\farm.js in
		// rebus_main.js.
		stRebusjs = stRebusjs.replaceAll("__farmjs__", (dest + File.separator + "farm.js").replace("\\", "\\\\\\\\\\\\\\\\"));  
		// stRebusjs is itself used as a replacement string here, so any backslash or dollar sign
		// in rebus.js is read as an escape or a group reference.
		stRebusmainjs = stRebusmainjs.replaceAll("__rebusscript__", stRebusjs);
		
		try 
		{
			FileWriter fw = new FileWriter(new File(dest + File.separator + "rebus_main.js"),false);
			fw.write(stRebusmainjs);
			fw.close();
			fw = new FileWriter(new File(dest + File.separator + "farm.js"),false);
			fw.write(stFarmjs);
			fw.close();
			
			File fSrcMd5 = new File(src + File.separator + "md5.exe");
			File fDestMd5 = new File(dest + File.separator + "md5.exe");
			Utils.copyFile(fSrcMd5, fDestMd5);
			
			File fSrcShader = new File(src + File.separator + "xsi_shaders.cfg");
			File fDestShader = new File(dest + File.separator + "xsi_shaders.cfg");
			Utils.copyFile(fSrcShader, fDestShader);
		} 
		catch (Exception e) 
		{
			addLog(String.format(Utils.getRes("log_xsi_could_not_write"), dest), LogState.ERROR);
			e.printStackTrace();
		}
		return true;
	}

	
	/**
	 * Fills __scriptpath__ in the template with destFolder, then appends the result to
	 * userSetup.py in destFolder's parent folder unless that file already contains
	 * #rebus_installed. A missing userSetup.py is created holding just the template. Failures only
	 * log.
	 */
	private void copyMayaUserSetup(String srcFile, String destFolder)
	{
		String stUserSetupCode = Utils.getFileContents(srcFile);
		if(stUserSetupCode == null || stUserSetupCode.length() == 0)
		{
			addLog(stUserSetupCode + Utils.getRes("log_maya_not_found"), LogState.ERROR);
			return;
		}
		
		// Backslashes become forward slashes before the path is used as a replacement, which also
		// stops replaceAll from reading them as escapes.
		stUserSetupCode = stUserSetupCode.replaceAll("__scriptpath__", destFolder.replace("\\", "/"));
		try 
		{
			File userSetupFile = new File(new File(destFolder).getParent() + File.separator + "userSetup.py");
			if(userSetupFile.exists())
			{
				String conts = Utils.getFileContents(userSetupFile.getPath());
				// The marker check is what keeps repeated installs from appending again; it only
				// works if the appended text carries the marker.
				if(conts.indexOf("#rebus_installed") == -1)
				{
					BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
						    new FileOutputStream(userSetupFile, true), "UTF-8"));
					out.write(stUserSetupCode);
					out.close();					
				}
			}
			else	
			{
				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
					    new FileOutputStream(userSetupFile, true), "UTF-8"));
				out.write(stUserSetupCode);
				out.close();
			}
		}
		catch(Exception e)
		{
			addLog(String.format(Utils.getRes("log_maya_could_not"), destFolder), LogState.ERROR);
		}		
	}

	
	/**
	 * For each missing texture, takes the extension and the bare file name after the last slash or
	 * backslash, and copies the bundled resource res/mxw_dummy.<ext> into folder under that name
	 * unless a file is already there. Example: maps/wood.png becomes folder/wood.png from
	 * res/mxw_dummy.png. A name without a dot, a missing resource or a copy error makes the result
	 * false without stopping the loop.
	 */
	private boolean copyIndigoDummyTextures(Vector<String> files, String folder)
	{
		boolean success = true;
		
		if(files != null && folder != null)
		{
			File fSceneRoot = new File(folder);
			if(fSceneRoot == null || fSceneRoot.exists() == false || fSceneRoot.isDirectory() == false)
				return false;
				
			for (String tex : files) 
			{
					int pPos = tex.lastIndexOf(".");
					int fPos = tex.lastIndexOf("/");
					int bPos = tex.lastIndexOf("\\");
					int lastPos = Math.max(fPos, bPos);
					if(pPos == -1)
					{
						success = false;
						continue;
					}
					String ext =  tex.substring(pPos + 1);
					String filename = "";
					if(lastPos == -1)
						filename = tex;
					else
						filename = tex.substring(lastPos + 1);
					
					InputStream strSrc = ClassLoader.getSystemResourceAsStream("res/mxw_dummy." + ext);					
					// we expect the files in current scene root folder
					if(strSrc != null)
					{
						// The names arrive lowercased from validateIndigoFiles, so the dummy is
						// written under the lowercased name.
						File fDst = new File(folder + File.separator + filename);
						if(fDst != null && !fDst.exists())
						{							
							try 
							{
								Utils.copyFile(strSrc, fDst);
							} 
							catch (Exception e) 
							{
								Main.rebusManager.addLog("Could not copy indigo dummy texture file for: " + filename + ". Error: " + e.getMessage(), LogState.ERROR);
								success = false;
							}
						}
					}
					else
					{
						Main.rebusManager.addLog("Could not find indigo dummy texture file for: " + filename, LogState.ERROR);
						success = false;
					}
					
			}
			return success;
		}		
		return false;
	}

	
	/**
	 * Runs the console tool with --pack to pack the scene into the user folder under projName, and
	 * reads its error stream line by line. Every error line is logged and counted, and success
	 * means none at all. When files are missing the user chooses: Ignore writes dummy textures
	 * next to the scene and validates again, Retry validates again unchanged, and Abort returns
	 * false.
	 */
	private boolean validateIndigoFiles(File fIndigoSrc, String projName, String exepath) throws IOException
	{
			boolean success = false;
			File fIndigoDest = new File(getLocalDir().concat(File.separator).concat(projName));
			// this packs the indigo project
			Process p = Runtime.getRuntime().exec(
					new String[] { 
							exepath,
							"--pack",
							fIndigoSrc.getAbsolutePath(),
							fIndigoDest.getAbsolutePath()
							});
			
			// let's check for errors
			p.getInputStream().close();
			BufferedReader error = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			Vector<String> missingFiles = new Vector<String>();
			int errorCount = 0;
			String line = "";
			while ((line = error.readLine()) != null)
			{
				String origLine = line;
				line = line.toLowerCase();
				// we output the errors
				Main.rebusManager.addLog(origLine);
				// collect missing files
				if(line.contains("fileutilsexcep: could not open"))
				{
					// The missing path is the text between the first two single quotes of the
					// lowercased line. For example, "could not open 'c:/tex/a.png'" yields
					// c:/tex/a.png.
					int sep1 = line.indexOf("'");
					int sep2 = line.indexOf("'", sep1 + 1);
					String missingTexPath = line.substring(sep1 + 1, sep2);
					missingFiles.add(missingTexPath);						
				}
				errorCount++;
			}
					
			error.close();					
			
			// Any error output fails validation, including lines that name no missing file.
			success = missingFiles.size() == 0 && errorCount == 0;
			
			// if missing files found - offer solutions
			if(missingFiles.size() > 0)
			{
				String miss_text =  "\r\n";
				for (String missing_file : missingFiles) 
				{
					miss_text += "- " + missing_file + "\r\n";
				}
				MessageBox msgbox = new MessageBox(new Shell(), SWT.ABORT | SWT.RETRY | SWT.IGNORE | SWT.ICON_WARNING);
				msgbox.setText(Utils.getRes("msgbox_import_missingindigofiles_title"));
				msgbox.setMessage(
					Utils.getRes("msgbox_import_missingindigofiles") + miss_text + "\n" +
					Utils.getRes("msgbox_import_missingindigofiles_post") + "\n" +
					fIndigoSrc.getParent() + File.separator + "\n\n" +
					Utils.getRes("msgbox_import_missingindigofiles_ignore")
				);
				int msg_state = msgbox.open();
				// The dialog is built on a new Shell, not on m_parent.
				if(msg_state == SWT.IGNORE)
				{
					// replace the missing textures by dummies and validate again
					if(copyIndigoDummyTextures(missingFiles, fIndigoSrc.getParent()))
					{
						// Each Ignore or Retry reruns the whole pack, so the user can loop until
						// the files are found or Abort is chosen.
						return validateIndigoFiles(fIndigoSrc, projName, exepath);
					} 
					else
					{
						Main.rebusManager.addLog("Error while copying Indigo dummy textures", LogState.ERROR);
						return false;
					}
				}
				else if(msg_state == SWT.RETRY)
				{
					// we simply validate the project again
					return validateIndigoFiles(fIndigoSrc, projName, exepath);
				}
			}
		
		return success;
	}

	
	/**
	 * Depth-first search. It returns folder/subFoldername when that is a directory, and otherwise
	 * recurses into each child directory in listFiles order and returns the first hit. It returns
	 * null when folder is not a directory, when listing fails, or when nothing matches.
	 */
	private File findSubFolder(File folder, String subFoldername)
	{
		if(folder == null || !folder.isDirectory())
			return null;
		
		// wether the searched folder exists directly
		File f = new File(folder + File.separator + subFoldername);
		if(f.exists() && f.isDirectory())
			return f;
		// else we search folder by folder - depth search
		File[] list = folder.listFiles();
		if(list != null)
		{			
			for (File s : list) 
			{
				if(s.isDirectory())
				{
					File sub = findSubFolder(s, subFoldername);
					if(sub != null)
						return sub;					
				}
			}
		}
		else
			return null;		
		return null;
	}

	
	/**
	 * Compares the version number published at one of two addresses (bSecond picks the second set)
	 * with the local plugin_version.cfg or plugin2_version.cfg, created holding 0 when missing.
	 * When the local number is empty or lower, it downloads the zip under a busy dialog, unpacks
	 * it in place and stores the new version. It returns true only after a completed download.
	 */
	private boolean downloadUpdatedPlugins(boolean bSecond)
	{
		boolean bDownloaded = false;
		// first we download the version file which contains the version of the latest plugins, then we check if we 
		// have to download them.
		String stPluginsVersion = Utils.getUrlResult(bSecond 
			? Config.plugins2DownloadVersionPath 
			: Config.pluginsDownloadVersionPath);
		
		String srcPath = Utils.getAppDir().concat(File.separator).concat("plugins").concat(File.separator);
		srcPath = srcPath.concat(bSecond ? "plugin2_version.cfg" : "plugin_version.cfg");
		File fPlugsCfg = new File(srcPath);
		if (!fPlugsCfg.exists()) 
		{
			try 
			{
				fPlugsCfg.createNewFile();
				FileWriter fw = new FileWriter(fPlugsCfg);
				fw.write("0");
				fw.close();				
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		String stPlugsCfgLocalVersion = Utils.getFileContents(fPlugsCfg.getPath());
		stPlugsCfgLocalVersion = stPlugsCfgLocalVersion.replaceAll("\r","");
		stPlugsCfgLocalVersion = stPlugsCfgLocalVersion.replaceAll("\n", "");
		
		boolean bHasToDownload = false;
		// let's see if we have to download the plugins
		try	
		{
			// Example: local 3 and remote 5 start a download, while 5 and 5 do not. A non-numeric
			// remote version throws, is printed and skips the download, unless the local file is
			// empty.
			if(stPlugsCfgLocalVersion.isEmpty() || Integer.parseInt(stPlugsCfgLocalVersion) < Integer.parseInt(stPluginsVersion))
			{
				bHasToDownload = true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if(bHasToDownload)
		{	
			startBusyDialog("Downloading new Plugins...");
			
			// we open a file handler to the new plugins.zip which we then download
			
			File fPlugins = new File(fPlugsCfg.getParent()  + 
					File.separator + (bSecond ? "plugins2.zip" : "plugins.zip"));
			if(fPlugins != null)
			{
				try 
				{
					if(fPlugins.exists() && fPlugins.isFile())
						fPlugins.delete();
					
					// now we download the file from the webserver
					Utils.downloadFile(bSecond 
						? Config.plugins2DownloadPath 
						: Config.pluginsDownloadPath, 
						fPlugins.getPath(), new Utils.ProgressCallback() 
					{
						public void callback(int cnt, int length) {
							// cnt and length are bytes, and dividing by 1048576 gives megabytes.
							// Example: 5242880 of 10485760 shows "Download: 5.0MB of 10.0MB". The
							// busy dialog started just above must still be open.
							m_busyDialog.setText(String.format("Download: %.1fMB of %.1fMB", (float) cnt / 1048576.0, (float) length / 1048576.0));
						}
					});
					
					addLog("New plugins downloaded");
					
					// here we unpack the plugins.zip to the local plugins folder
					Utils.unPackFile(fPlugins.getPath());
					
					// finally we write the new version number to the local version file
					fPlugsCfg.createNewFile();
					FileWriter fw = new FileWriter(fPlugsCfg);
					fw.write(stPluginsVersion);
					fw.close();
					
					bDownloaded = true;
				} 
				catch (Exception e) 
				{
					addLog("Could not write file " + fPlugins.getPath(), LogState.ERROR);
					e.printStackTrace();
				}	
			}
			stopBusyDialog();
		}
		return bDownloaded;
	}

	
	/**
	 * Runs the same version check for two supported-plugin lists, each in its own subfolder of the
	 * app's plugins folder with a plugs_version.cfg next to it that is created holding 0 when
	 * missing. When the local number is empty or lower, the list is fetched, written over the old
	 * file, and the version file updated.
	 */
	private void downloadNewSupportedPlugsCfgs(SettingsData data)
	{
		// first we download the version file which contains the version of the latest max_plugs.cfg, then we check if we 
		// have to download it.
		String stMaxPlugsCfgVersion = Utils.getUrlResult(Config.pluginConfigMaxPathVersion);
		
		String srcPath = Utils.getAppDir().concat(File.separator).concat("plugins").concat(File.separator);
		srcPath = srcPath.concat("3ds").concat(File.separator).concat("plugs.cfg");
		File fMaxPlugsCfg = new File(srcPath);
		File fMaxPlugsVersion = new File(fMaxPlugsCfg.getParentFile().getPath().concat(File.separator).concat("plugs_version.cfg"));
		if (!fMaxPlugsVersion.exists()) 
		{
			try 
			{
				fMaxPlugsVersion.createNewFile();
				FileWriter fw = new FileWriter(fMaxPlugsVersion);
				fw.write("0");
				fw.close();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		String stMaxPlugsCfgLocalVersion = Utils.getFileContents(fMaxPlugsVersion.getPath());
		stMaxPlugsCfgLocalVersion = stMaxPlugsCfgLocalVersion.replaceAll("\r","");
		stMaxPlugsCfgLocalVersion = stMaxPlugsCfgLocalVersion.replaceAll("\n", "");
		
		boolean bHasToDownload = false;
		// let's see if we have to download the max_plugs.cfg
		try	
		{
			if(stMaxPlugsCfgLocalVersion.isEmpty()
			|| Integer.parseInt(stMaxPlugsCfgLocalVersion) < Integer.parseInt(stMaxPlugsCfgVersion)) 
			{
				bHasToDownload = true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		if(bHasToDownload)
		{	
			startBusyDialog(Utils.getRes("dlg_downloading_configs"));
			
			
			// we open a file handler to the new max_plugs.cfg which we are now downloading
			
			String stMaxPlugsCfg = Utils.getUrlResult(Config.pluginConfigMaxPath);
			// An empty response leaves the old config and its version in place, so the check
			// repeats at the next start.
			if(fMaxPlugsCfg != null && stMaxPlugsCfg.length() > 0)
			{
				if(fMaxPlugsCfg.exists() && fMaxPlugsCfg.isFile())
					fMaxPlugsCfg.delete();
				
				try 
				{
					fMaxPlugsCfg.createNewFile();
					FileWriter fw = new FileWriter(fMaxPlugsCfg);
					fw.write(stMaxPlugsCfg);
					fw.close();
					// the version is recorded only once its config is written, so a failed
					// download is tried again at the next start
					fw = new FileWriter(fMaxPlugsVersion);
					fw.write(stMaxPlugsCfgVersion);
					fw.close();
					addLog("New max_plugs.cfg downloaded");					
				} 
				catch (IOException e) 
				{
					addLog("Could not write file " + srcPath, LogState.ERROR);
					e.printStackTrace();
				}		
			}
			stopBusyDialog();
		}
		
		
		// do the same thing for c4d
		
		
		String stC4DPlugsCfgVersion = Utils.getUrlResult(Config.pluginConfigC4DPathVersion);
		
		srcPath = Utils.getAppDir().concat(File.separator).concat("plugins").concat(File.separator);
		srcPath = srcPath.concat("Cinema4D").concat(File.separator).concat("c4d_plugs.cfg");
		File fC4DPlugsCfg = new File(srcPath);
		File fC4DPlugsVersion = new File(fC4DPlugsCfg.getParentFile().getPath().concat(File.separator).concat("plugs_version.cfg"));
		if (!fC4DPlugsVersion.exists()) 
		{
			try 
			{
				fC4DPlugsVersion.createNewFile();
				FileWriter fw = new FileWriter(fC4DPlugsVersion);
				fw.write("0");
				fw.close();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		String stC4DPlugsCfgLocalVersion = Utils.getFileContents(fC4DPlugsVersion.getPath());
		stC4DPlugsCfgLocalVersion = stC4DPlugsCfgLocalVersion.replaceAll("\r","");
		stC4DPlugsCfgLocalVersion = stC4DPlugsCfgLocalVersion.replaceAll("\n", "");
		
		bHasToDownload = false;
		// let's see if we have to download the c4d_plugs.cfg
		try	
		{
			if(stC4DPlugsCfgLocalVersion.isEmpty()
			|| Integer.parseInt(stC4DPlugsCfgLocalVersion) < Integer.parseInt(stC4DPlugsCfgVersion)) 
			{
				bHasToDownload = true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		if(bHasToDownload)
		{	
			startBusyDialog(Utils.getRes("dlg_downloading_configs"));
			
			
			// we open a file handler to the new c4d_plugs.cfg which we are now downloading
			
			String stC4DPlugsCfg = Utils.getUrlResult(Config.pluginConfigC4DPath);
			if(fC4DPlugsCfg != null && stC4DPlugsCfg.length() > 0)
			{
				if(fC4DPlugsCfg.exists() && fC4DPlugsCfg.isFile())
					fC4DPlugsCfg.delete();
				
				try 
				{
					fC4DPlugsCfg.createNewFile();
					FileWriter fw = new FileWriter(fC4DPlugsCfg);
					fw.write(stC4DPlugsCfg);
					fw.close();
					// the version is recorded only once its config is written, so a failed
					// download is tried again at the next start
					fw = new FileWriter(fC4DPlugsVersion);
					fw.write(stC4DPlugsCfgVersion);
					fw.close();
					addLog("New c4d_plugs.cfg downloaded");					
				} 
				catch (IOException e) 
				{
					addLog("Could not write file " + srcPath, LogState.ERROR);
					e.printStackTrace();
				}		
			}
			stopBusyDialog();
		}
	}

	
	/**
	 * Copies the app's current supported-plugin lists into each configured application's plugin
	 * folders: c4d_plugs.cfg into every folder from getC4DPlugPaths, and plugs.cfg into the folder
	 * from getMaxPlugPath. Other path types are skipped. A failed copy logs a warning and makes
	 * the result false.
	 */
	private boolean copySupportedPlugsCfgToPlugins(SettingsData data)
	{
		boolean success = true;
		for(int i = 0; i < data.paths.length; i++)
		{
			String srcPath;
			File f = new File(data.paths[i]);			
			if(f == null || !f.exists()) continue;
			
			String path = data.paths[i];
			if(Utils.isC4DPath(path))
			{
				for(String p : Utils.getC4DPlugPaths(path))	
					{
						String plugPath = p.concat(File.separator).concat("c4d_plugs.cfg");
						srcPath = Utils.getAppDir().concat(File.separator).concat("plugins").concat(File.separator);
						srcPath = srcPath.concat("Cinema4D").concat(File.separator).concat("c4d_plugs.cfg");						
						File src = new File(srcPath);
						File dst = new File(plugPath);
						if(f != null && f.exists())
						{
							try 
							{
								Utils.copyFile(src, dst);
							} 
							catch (Exception e) 
							{	
								e.printStackTrace();
								success = false;
								addLog("Can't update c4d_plugs.cfg (" + plugPath + ")", LogState.WARNING);
							}
						}
						else
						{
							success = false;
							addLog("Can't update c4d_plugs.cfg (" + plugPath + ")", LogState.WARNING);
						}
					}
			}
			else if(Utils.isMaxPath(path))
			{
				String p = Utils.getMaxPlugPath(path);
				String plugPath = p.concat(File.separator).concat("plugs.cfg");
				srcPath = Utils.getAppDir().concat(File.separator).concat("plugins").concat(File.separator);
				srcPath = srcPath.concat("3ds").concat(File.separator).concat("plugs.cfg");						
				File src = new File(srcPath);
				File dst = new File(plugPath);
				if(f != null && f.exists())
				{
					try 
					{
						Utils.copyFile(src, dst);
					} 
					catch (Exception e) 
					{	
						e.printStackTrace();
						success = false;
						addLog("Can't update plugs.cfg (" + plugPath + ")", LogState.WARNING);
					}
				}
				else
				{
					success = false;
					addLog("Can't update plugs.cfg (" + plugPath + ")", LogState.WARNING);
				}
			}				
		}
		
		return success;
	}


	// ******
	// Util
	// ******

	private boolean writePluginConfigs(SettingsData data) {
		// Writes a manager.cfg into every plugin folder of each existing application path, UTF-8
		// encoded, as five CRLF-separated lines: username, local project folder, this program's
		// path, its version and the CPU data, in that order. A missing folder that cannot be
		// created ends the whole method with false, while a write error only marks failure and
		// moves on.
		boolean success = true;

		String managerPath = utils.Utils.getAppPath();
		for (int i = 0; i < data.paths.length; i++) {
			File f = new File(data.paths[i]);
			if (f != null && f.exists()) {
				String path = data.paths[i];

				Vector<String> plugPaths = new Vector<String>();

				if (utils.Utils.isC4DPath(path)) {
					String[] paths = utils.Utils.getC4DPlugPaths(path);
					// When getC4DPlugPaths returns nothing, the single folder from getC4DPlugPath
					// is used instead.
					if (paths == null || paths.length == 0)
						plugPaths.add(utils.Utils.getC4DPlugPath(path));
					else
						Collections.addAll(plugPaths,
								utils.Utils.getC4DPlugPaths(path));
				} else if (utils.Utils.isMaxPath(path))
					plugPaths.add(utils.Utils.getMaxPlugPath(path));
				else if (utils.Utils.isMayaPath(path))
					plugPaths.add(utils.Utils.getMayaPlugPath(path));
				else if (utils.Utils.isXSIPath(path))
					plugPaths.add(utils.Utils.getXSIPlugPath(path));
				else if (utils.Utils.isLightwavePath(path))
					plugPaths.add(utils.Utils.getLightwavePlugPath(path));
				else if (utils.Utils.isModoPath(path))
					plugPaths.add(utils.Utils.getModoPlugPath(path));
				else if (utils.Utils.isBlenderPath(path))
					plugPaths.add(utils.Utils.getBlenderPlugPath(path));
				else if (utils.Utils.isMxclPath(path))
					continue;

				// An mxcl path was skipped by the continue above, and a path of no known type
				// leaves plugPaths empty, so nothing is written for it.
				for (String plugPath : plugPaths) {
					File fFolder = new File(plugPath);
					if (!fFolder.exists()) {
						// mkdir creates only the last level, so a folder whose parent is missing
						// also ends the method here.
						if (!fFolder.mkdir()) {
							addLog(
									"Plugin config file could not be written to "
											+ plugPath
											+ " please make sure you have sufficient rights to write in this folder!",
									LogState.ERROR);
							success = false;
							return success;
						}
					}
					File fSettings = new File(plugPath
							.concat(File.separator).concat("manager.cfg"));

					if (fSettings != null) {
						if (fSettings.exists() && fSettings.isFile()) {
							fSettings.delete();
						}
						try {
							fSettings.createNewFile();

							BufferedWriter fw = new BufferedWriter(
									new OutputStreamWriter(
											new FileOutputStream(fSettings),
											"UTF-8"));

							// The first line is the logged-in name, so a config written before
							// login starts with an empty line.
							fw.write(m_user);
							fw.write("\r\n");
							fw.write(data.localDir);
							fw.write("\r\n");
							fw.write(managerPath);
							fw.write("\r\n");

							// the version of the project manager this config was
							// written by
							fw.write(Config.currentVersion);
							fw.write("\r\n");
							fw.write(m_CpuData);
							fw.close();
						} catch (IOException e) {
							addLog(
									"Plugin config file could not be written to "
											+ plugPath
											+ " please make sure you have sufficient rights to write in this folder!",
									LogState.ERROR);
							e.printStackTrace();
							success = false;
						}

					}
				}
			}
		}
		return success;
	}


	/**
	 * Convenience form with no file list; the files section then lists no paths for types that use
	 * lstFiles.
	 */
	private boolean writeStandaloneConfig(ImportData data, String projName) {
		return writeStandaloneConfig(data, projName, null);
	}


	/**
	 * Writes projName.cfg in the user folder for an imported standalone scene. It holds a region
	 * section (user, program tag, version, frame range, OS, output, download path, with unknown
	 * values as undef), type-specific keys, a files section and a checksum section with the
	 * scene's MD5 and size. It returns false only when writing fails.
	 */
	private boolean writeStandaloneConfig(ImportData data, String projName, File[] lstFiles) {
		boolean success = false;
		String program = "";
		String output = "undef";
		String comment = "";
		String version = "undef";
		ImportData.ImportMaxwellTableData[] mxwTableData = null;
		// Size and checksum come from the copied project file in the user folder, so the copy must
		// be done before this is called.
		String scenesize = String.valueOf(new File(getLocalDir().concat(
				File.separator).concat(projName)).length());
		String md5 = utils.Utils.getMd5FromFile(getLocalDir().concat(
				File.separator).concat(projName));
		switch (data.importType) {
		case VUE:
			program = "VUE";
			break;
		case MAXWELL:
			program = "MXW";
			output = data.output;
			mxwTableData = data.mxwTableData;
			version = data.mxwVersion;
			break;
		case FRY:
			program = "FRY";
			output = data.output;
			break;
		case MANUAL:
			program = "MANUAL";
			comment = data.comment;
			break;
		case INDIGO:
			program = "INDIGO";
			break;
		case MAXWELL_SEQUENCE:
			program = "MXW";
			output = data.output;
			version = data.mxwVersion;
			mxwTableData = null;
			break;
		default:
			break;
		}
		File fConfig = new File(getLocalDir().concat(File.separator)
				.concat(projName).concat(".cfg"));
		if (fConfig != null) {
			if (fConfig.exists() && fConfig.isFile()) {
				fConfig.delete();
			}

			try {
				fConfig.createNewFile();

				FileWriter fw = new FileWriter(fConfig);
				fw.write("[region]\r\n");
				fw.write("user=" + getUsername() + "\r\n");
				fw.write("decimal=undef" + "\r\n");
				fw.write("units=undef" + "\r\n");
				fw.write("program=" + program + "\r\n");
				fw.write("version=" + version + "\r\n");
				fw.write("renderer=undef" + "\r\n");
				// Written as start, end and step 1. For example, frames 1 to 100 give "frames=1
				// 100 1".
				fw.write("frames=" + data.frameStart + " " + data.frameEnd
						+ " 1\r\n");
				fw.write("gamma=undef" + "\r\n");
				fw.write("gamma_bitmap_in=undef" + "\r\n");
				fw.write("gamma_bitmap_out=undef" + "\r\n");
				fw.write("field_order=undef" + "\r\n");
				String osys = "undef";
				if (utils.Utils.getOs() == OS.WIN)
					osys = "Windows";
				else if (utils.Utils.getOs() == OS.MAC)
					osys = "Mac";
				fw.write("OS=" + osys + "\r\n");
				fw.write("Bits=undef" + "\r\n");
				fw.write("output=" + output + "\r\n");
				fw.write("downloadpath=" + data.downloadDir + "\r\n");

				switch (data.importType) {
				case VUE:
					fw.write("\r\n");
					fw.write("[files]\r\n");
					fw.write("paths=0\r\n");
					break;
				case MAXWELL:
				case MAXWELL_SEQUENCE:
					// Each camera table row becomes a layer with a numeric suffix. Row 0 writes
					// layername0 through layer_maxrp0, and layers= then gives the number of rows
					// written.
					if (mxwTableData != null) {
						if (mxwTableData.length > 0) {
							int iTd = 0;
							for (ImportData.ImportMaxwellTableData tmpData : mxwTableData) {
								fw.write("layername" + Integer.toString(iTd)
										+ "=" + tmpData.cam + "\r\n");
								fw.write("layerstart" + Integer.toString(iTd)
										+ "=" + data.frameStart + "\r\n");
								fw.write("layerstop" + Integer.toString(iTd)
										+ "=" + data.frameEnd + "\r\n");
								fw.write("layer_sl" + Integer.toString(iTd)
										+ "=" + tmpData.sl + "\r\n");
								fw.write("layer_resolution"
										+ Integer.toString(iTd) + "="
										+ tmpData.res + "\r\n");
								fw.write("layer_multilight"
										+ Integer.toString(iTd) + "="
										+ ((tmpData.ml) ? "1" : "0") + "\r\n");
								fw.write("layer_maxrp" + Integer.toString(iTd)
										+ "=" + tmpData.maxrp + "\r\n");
								iTd++;
							}
							fw.write("layers=" + Integer.toString(iTd) + "\r\n");
						} else {
							addLog("Different maxwell config value count",
									LogState.ERROR);
						}
					}

					// Sequence imports add a flag, and add sampling level and maximum points only
					// when those are positive.
					if(data.importType == ImportData.ImportType.MAXWELL_SEQUENCE) {
						fw.write("maxwellSequence=" + 1 + "\r\n");
						if(data.samplingLevel > 0)
							fw.write("mxw_sl=" + String.valueOf(data.samplingLevel) + "\r\n");
						if(data.renderpoints > 0)
							fw.write("maxrp=" + String.valueOf(data.renderpoints) + "\r\n");
					}

					fw.write("\r\n");
					fw.write("[files]\r\n");
					// Lists each file under tex/ with its size and ends with the count. Two files,
					// a.dat of 100 bytes and b.png of 20 bytes, give path0=tex/a.dat,
					// pathsize0=100, path1=tex/b.png, pathsize1=20 and paths=2.
					if (lstFiles != null) {
						int counter = 0;
						for (int i = 0; i < lstFiles.length; i++) {
							fw.write("path" + String.valueOf(counter) + "="
									+ "tex/" + lstFiles[i].getName() + "\r\n");
							fw.write("pathsize" + String.valueOf(counter) + "="
									+ String.valueOf(lstFiles[i].length())
									+ "\r\n");
							counter++;
						}
						fw.write("paths=" + String.valueOf(counter) + "\r\n");
					}

					break;
				case FRY:
					fw.write("\r\n");
					fw.write("[files]\r\n");
					break;
				case MANUAL:
					String apps = "";
					// Every configured application path is followed by a semicolon. Line breaks in
					// the comment also become semicolons, so the value stays on one ini line.
					for (String app : m_settings.paths)
						apps += app + ";";

					fw.write("apps=" + apps + "\r\n");
					fw.write("comment=" + comment.replace("\r\n", ";") + "\r\n");

					fw.write("\r\n");
					fw.write("[files]\r\n");
					fw.write("paths=0\r\n");
					break;
				case INDIGO:
					if (data.samplingLevel > 0)
						fw.write("samplinglevel="
								+ String.valueOf(data.samplingLevel) + "\r\n");
					if (data.renderpoints > 0)
						fw.write("maxrp="
								+ String.valueOf(data.renderpoints) + "\r\n");
					if (data.resolution.length() > 0)
						fw.write("resolution=" + data.resolution + "\r\n");

					fw.write("\r\n");
					fw.write("[files]\r\n");
					// paths=0 is written only without a file list; with a list, the count follows
					// the entries.
					if (lstFiles == null)
						fw.write("paths=0\r\n");

					if (lstFiles != null) {
						int counter = 0;
						for (int i = 0; i < lstFiles.length; i++) {
							fw.write("path" + String.valueOf(counter) + "="
									+ "tex/" + lstFiles[i].getName() + "\r\n");
							fw.write("pathsize" + String.valueOf(counter) + "="
									+ String.valueOf(lstFiles[i].length())
									+ "\r\n");
							counter++;
						}
						fw.write("paths=" + String.valueOf(counter) + "\r\n");
					}
					break;
				default:
					break;
				}

				fw.write("\r\n");
				fw.write("[checksum]\r\n");
				fw.write("check=" + md5 + "\r\n");
				fw.write("scenesize=" + scenesize + "\r\n");
				fw.close();

				success = true;
			} catch (IOException e) {
				addLog(projName + " config file could not be written to "
						+ getLocalDir(), LogState.ERROR);
				e.printStackTrace();
				success = false;
			}
		}
		return success;
	}


	// *************
	// Preview Util
	// *************

	private void resetMainTable() {
		// Before the rows are removed, each project's progress bar and price combo is hidden.
		// Those widgets come from the Project and sit over the table through editors, so removing
		// the rows does not take them away.
		ProgressBar pb = null;
		Combo cb = null;
		if (m_projMan != null) {
			Project proj = null;
			TableItem itm = null;
			for (int i = 0; i < m_tblMain.getItems().length; i++) {
				itm = m_tblMain.getItem(i);
				proj = (Project) itm.getData();
				if (proj != null && itm != null) {
					pb = proj.getProgressBar();
					if (pb != null) {
						if (pb != null && !pb.isDisposed()) {
							pb.setSelection(0);
							pb.setVisible(false);
						}
					}
				}
				if (proj != null && itm != null) {
					cb = proj.getComboBox();
					if (cb != null) {
						if (cb != null && !cb.isDisposed()) {
							cb.setVisible(false);
						}
					}
				}
			}
		}
		// Removing the rows also removes what their editors were attached to. The controls
		// themselves stay children of the table.
		m_tblMain.removeAll();
	}


	private void resetInfos() {
		m_imgPreview = m_imgNoPreview;
		m_canvPreview.redraw();
		m_lblPreview.setText(utils.Utils.getRes("lbl_nopreview"));

		m_tblInfo.removeAll();
	}


	private void resetMaps() {
		m_tblMaps.removeAll();
	}


	private void resetOutput() {
		m_canvOutputPreview.setVisible(false);
		m_tblOutput.removeAll();
		m_tblOutput.setVisible(false);
		m_lblNoOutput.setVisible(true);
	}


	/**
	 * Localized name for the project's type; types not listed give type_none.
	 */
	private String getProjectTypeName(Project proj) {
		switch (proj.getType()) {
		case C4D:
			return utils.Utils.getRes("type_c4d");
		case MAX:
			return utils.Utils.getRes("type_max");
		case MAYA:
			return utils.Utils.getRes("type_may");
		case XSI:
			return utils.Utils.getRes("type_xsi");
		case VUE:
			return utils.Utils.getRes("type_vue");
		case MXW:
			return utils.Utils.getRes("type_mxw");
		case FRY:
			return utils.Utils.getRes("type_fry");
		case MANUAL:
			return utils.Utils.getRes("type_manual");
		case LWV:
			return utils.Utils.getRes("type_lwv");
		case SUBPROJECT:
			return utils.Utils.getRes("type_subproject");
		case MODO:
			return utils.Utils.getRes("type_modo");
		case BLENDER:
			return utils.Utils.getRes("type_blender");
		case INDIGO:
			return utils.Utils.getRes("type_indigo");
		default:
			return utils.Utils.getRes("type_none");
		}
	}


	private void packColumns(Table tab) {
		packColumns(tab, new String[] {});
	}


	private void packColumns(Table tab, String singleExcept) {
		String[] except = new String[] { singleExcept };
		packColumns(tab, except);
	}


	private void packColumns(Table tab, String[] colExceptions) {
		boolean doIt = true;
		int columnCount = tab.getColumnCount();
		for (int i = 0; i < columnCount; i++) {
			for (String colText : colExceptions) {
				if (!(doIt &= (colText != tab.getColumn(i).getText())))
					break;
			}

			if (doIt)
				tab.getColumn(i).pack();
			doIt = true;
		}
	}


	private void selectProject(Project proj) {
		selectProject(proj, false);
	}


	/**
	 * Fills the Info and Maps tabs. When a server provider exists, it also fills the Output and
	 * Frame info tabs from data the project already holds, without fetching anything new. With
	 * selectTable true it also selects the project's row, found by reference.
	 */
	private void selectProject(Project proj, boolean selectTable) {
		if (proj == null)
			return;

		displayInfos(proj);

		String[] maps = proj.getMaps();
		if (maps != null) {
			displayMaps(maps);
		}

		if (m_servPro == null) // if there is no connection to renderserver
			return;

		String[] output = proj.getOutputFiles();
		if (output != null && output.length > 0) {
			m_tblOutput.setVisible(true);
			m_canvOutputPreview.setVisible(true);
			m_lblNoOutput.setVisible(false);
			displayOutput(output);
		} else {
			m_tblOutput.setVisible(false);
			m_canvOutputPreview.setVisible(false);
			m_lblNoOutput.setVisible(true);
		}

		Project.FrameInfo[] frameinfos = proj.getFrameinfos();
		if (frameinfos != null && frameinfos.length > 0) {
			m_tblFrameinfos.setVisible(true);
			m_lblNoFrameinfo.setVisible(false);
			displayFrameinfos(frameinfos);
		} else {
			m_tblFrameinfos.setVisible(false);
			m_lblNoFrameinfo.setVisible(true);
			// Called even for an empty list, because it also sets the empty-state label for the
			// project kind.
			displayFrameinfos(frameinfos);
		}

		if (selectTable) {
			Project tmp_proj = null;
			TableItem itm = null;
			for (int i = 0; i < m_tblMain.getItems().length; i++) {
				itm = m_tblMain.getItem(i);
				tmp_proj = (Project) itm.getData();
				if (tmp_proj != null && itm != null) {
					if (tmp_proj == proj) {
						m_tblMain.setSelection(itm);
						return;
					}
				}
			}
		}
	}


	/**
	 * select fires no selection event, so the detail tabs are filled here through selectProject.
	 */
	private void selectProject(TableItem item) {
		if (m_tblMain == null || item == null || m_projMan == null)
			return;

		m_tblMain.select(m_tblMain.indexOf(item));
		selectProject(getSelectedProject());
	}


	/**
	 * Returns the data of the first selected row. It returns null when the table is not built yet
	 * or nothing is selected, and single selection means at most one row is selected.
	 */
	private Project getSelectedProject() {
		if (m_tblMain != null && m_tblMain.getSelectionCount() > 0) {
			return (Project) m_tblMain.getSelection()[0].getData();
		}
		return null;
	}

	
	// *****************
	// Table Events
	// *****************

	private void onTableCellClick(Event e) {
		// Left button: a click in the output column opens the output folder or explains that it is
		// missing. A click in the first column expands or collapses a project with subprojects. A
		// click in the status column of a render-error project downloads and shows its
		// error-readme.txt. Right button, except on Mac: a fresh popup menu is built for the row
		// under the pointer.
		if (e.button == 1) {
			Point pt = new Point(e.x, e.y);
			TableItem item = m_tblMain.getItem(pt);

			// A click below the last row disposes a popup menu left over from an earlier right
			// click.
			if (item == null) {
				if (m_tblMain.getMenu() != null)
					m_tblMain.getMenu().dispose();
				return;
			}
			Rectangle rect = item.getBounds(TBL_COL_OUTPUT);
			Rectangle rectToggle = item.getBounds(TBL_COL_EXPAND);
			Rectangle rectState = item.getBounds(TBL_COL_STATUS);
			if (rect.contains(pt)) {
				Project selected = getSelectedProject();
				if (selected != null) {
					String path = selected.getOutputPath();
					if (new File(path).exists())
						Program.launch(path);
					else {
						MessageBox msgbox = new MessageBox(m_parent,
								SWT.ICON_INFORMATION);
						msgbox.setText(utils.Utils.getRes("msgbox_nodownloadfolder_title"));
						msgbox.setMessage(utils.Utils.getRes("msgbox_nodownloadfolder"));
						msgbox.open();
					}
				}
			} else if (rectToggle.contains(pt)) {
				Project selected = getSelectedProject();
				if (selected != null) {
					if (selected.hasSubProjects())
						actionExpand(selected);
				}
			} else if (rectState.contains(pt)) {
				Project selected = getSelectedProject();
				if (selected != null) {
					if (selected.getState() == Project.State.ERROR_REND) {
						startBusyDialog(utils.Utils.getRes("dlg_downloading_infos"));
						String st = m_servPro.getFtpFileContents("output/" + selected.getFilename() + "/error-readme.txt", selected);
						stopBusyDialog();
						if(st != null && st.length() > 0) {
							new TextDialog(m_parent, st);
						}
					}
				}
			}
		} else if (e.button == 3) {
			// On Mac this handler builds no popup menu.
			if(utils.Utils.getOs() == OS.MAC)
				return;

			Point pt = new Point(e.x, e.y);
			TableItem item = m_tblMain.getItem(pt);

			if (item == null) {
				if (m_tblMain.getMenu() != null)
					m_tblMain.getMenu().dispose();

				return;
			}

			// A new menu is made on every right click and set as the table's menu before it is
			// filled.
			Menu mnuPopup = new Menu(m_parent, SWT.POP_UP);
			m_tblMain.setMenu(mnuPopup);
			for (int i = 0; i < m_tblMain.getColumnCount(); i++) {
				Rectangle rect = item.getBounds(i);
				if (rect.contains(pt)) {
					selectProject(item);
					// The comparison is true only when Shift is the sole modifier held; Shift adds
					// an Info item.
					createProjectPopupMenu(mnuPopup,
							(e.stateMask == SWT.SHIFT));
					mnuPopup.setVisible(true);
					return;
				}
			}
		}
	}


	// Loads the preview image of the selected output file into the output canvas
	private void onTableOutputCellSelect() {
		if (m_tblMain == null || m_tblOutput == null || m_projMan == null
				|| m_imgOutputNoPreview == null)
			return;

		TableItem item = null;
		if (m_tblOutput.getSelectionCount() > 0) {
			item = m_tblOutput.getSelection()[0];
			if (item != null) {
				Project proj = getSelectedProject();
				if (proj != null) {
					// getOutputPreviewFile maps the selected output name to a local preview file.
					// Null means there is none, and the current image stays.
					String imgOutPrev = m_projMan.getOutputPreviewFile(proj,
							item.getText(), false);
					if (imgOutPrev != null) {
						try {
							// The previous image is disposed before it is replaced, because SWT
							// images hold native resources until disposed; the shared no-preview
							// image is kept, and shown if loading then throws.
							if (m_imgOutputPreview != null && m_imgOutputPreview != m_imgOutputNoPreview) {
								m_imgOutputPreview.dispose();
							}
							m_imgOutputPreview = m_imgOutputNoPreview;
							m_imgOutputPreview = new Image(m_parent
									.getDisplay(), imgOutPrev);

							// The canvas takes the image's own size, so previews are shown
							// unscaled.
							m_canvOutputPreview.setSize(
									m_imgOutputPreview.getBounds().width,
									m_imgOutputPreview.getBounds().height);
							m_canvOutputPreview.redraw();
							m_canvOutputPreview.update();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}


	/**
	 * A left click in column 4 of a frame row downloads the log for that frame and the machine
	 * that rendered it, and shows it in a text dialog. Clicks elsewhere do nothing, and a click
	 * below the rows disposes the table's menu. The busy dialog is closed on both the normal path
	 * and the exception path.
	 */
	private void onTableFrameinfoCellClick(Event e)
	{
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
		
		// Column 4 is the "more" link column created in init.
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
				m_tblFrameinfos.setCursor(getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
				return;
			}
			
			Rectangle rect = item.getBounds(4);
			Project.FrameInfo fi = (Project.FrameInfo)item.getData();
			
			// The hand cursor appears over column 4 only for rows with a negative time, the rows
			// that displayFrameinfos shows as "--".
			if(rect.contains(pt) && fi != null && fi.time < 0)
			{
				//user don't has clicked something but we need the hand cursor
				m_tblFrameinfos.setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
				
			}
			else
				m_tblFrameinfos.setCursor(getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
	}

	
	/**
	 * Mirrors a user's selection into the detail tabs, and refreshes the toolbar at once instead
	 * of waiting for the next tick.
	 */
	private void onTableProjCellSelect(Event e)
	{
		if (m_tblMain == null)
		{
			return;
		}
		TableItem item = null;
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
	 * Delete asks to delete the selected project and then returns. Left arrow or keypad minus
	 * collapses an expanded project with subprojects, and right arrow or keypad plus expands a
	 * collapsed one.
	 */
	private void onTableCellKeyUp(Event e)
	{
		
		switch(e.character)
		{
			// SWT.DEL is the delete character reported in e.character, not a key code.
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

	/**
	 * Shows a hand cursor over the output-path column, which onTableCellClick opens on click, and
	 * the arrow cursor everywhere else.
	 */
	private void onTableCellMouseMove(Event e)
	{
			Point pt = new Point(e.x, e.y);
			TableItem item = m_tblMain.getItem(pt);
			if(item == null)
			{
				m_tblMain.setCursor(getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
				return;
			}
			
			Rectangle rect = item.getBounds(TBL_COL_OUTPUT);
			
			if(rect.contains(pt))
			{
				//user don't has clicked something but we need the hand cursor
				m_tblMain.setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
				
			}
			else
				m_tblMain.setCursor(getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
	}

	/**
	 * Runs on every timer tick and on each selection. It returns early when the selected project,
	 * its state and its auto mode all match what was applied last, so widgets change only when
	 * something changes. With no selection it disables the project actions once and sets
	 * m_toolState to null, so the next selection always counts as a change.
	 */
	private void refreshToolbar()
	{
		Project proj = getSelectedProject();
		
		// Reads as: stop here when there is no project, or when project, state and auto mode are
		// all unchanged.
		if(proj == null || !(proj.getState() != m_toolState || !proj.equals(m_toolLastSelected)
				|| proj.isAutoMode() != m_toolAutoState))
		{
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
			// A RENDERED top-level project keeps download enabled whatever the rules say. If a
			// refresh leaves it RENDERED, actionDownloadResults then sends the user to payment.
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
		
		
		// ONLINE projects get an enabled render button, so actionRender can offer the payment
		// page.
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
		// Pay is always enabled once any project is selected.
		m_mnuAccountPay.setEnabled(true);
		
		m_mnuEditCancel.setEnabled(m_projMan.isActionAllowed(proj, Project.Action.CANCEL));
		m_toiCancel.setEnabled(m_projMan.isActionAllowed(proj, Project.Action.CANCEL));
			
			//disable/enable: remove
		m_mnuEditDeleteBoth.setEnabled(isDeleteEnabled(proj));
		m_toiDelete.setEnabled(isDeleteEnabled(proj));
		
		// Recorded last, so the change test at the top compares against what was just applied.
		m_toolState = proj.getState();
		m_toolLastSelected = proj;
		m_toolAutoState = proj.isAutoMode();
	}

	/**
	 * Walks every table row. Uploading, rendering and downloading rows get bar and status updates,
	 * and with bOnlyUpDownload the rendering bars are left alone. A full pass also updates the
	 * state of projects whose render finished or paused and rebuilds the table afterwards. Paused
	 * rows with running engines show that count, and flagged rows are redrawn once. At the end the
	 * transfer flag is recomputed.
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
			// A DOWNLOADABLE or RENDERED row whose status text differs from the current label is
			// flagged, so the refresh branch further down rewrites it.
			if(itm.getText(TBL_COL_STATUS).compareTo(getStateText(state, proj)) != 0 && (state == Project.State.DOWNLOADABLE || state == Project.State.RENDERED))
			{
				//should we refresh our downloadable state?
				proj.setDoRefresh(true);
				
			}
			
			if (state == Project.State.UPLOADING
					|| state == Project.State.RENDERING
					|| state == Project.State.DOWNLOADING) {
				// Only uploads and downloads count as transfers; rendering does not.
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
				// getStateText with null gives the plain label, and the progress is capped at 100
				// before being appended, so 130 shows as 100%.
				stateText = getStateText(state, null).concat(progress + "%");
				if (state == Project.State.RENDERING) {
					if((proj.getProgress() == 0 && !proj.hasRenderStarted()) || proj.getProgressInfos().runningEngines == 0)
					{
						stateText = getStateText(state, proj);
						if(pb != null && !pb.isDisposed())
							pb.setVisible(false);
						
						cb = proj.getComboBox();
						if(cb != null && !cb.isDisposed())
						{
							// Only the item texts are refreshed here, with the current queue
							// lengths; selection and listener stay as addPrioDropdown set them.
							int j = 1;
							PrioManager.Priority pr = null;
							String stCbo = "";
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
					
					itm.setText(TBL_COL_FRAMES, getFrameText(proj));
				}
				else
				{
					if(pb != null && !pb.isDisposed())
						pb.setVisible(true);
				}
				
				// Transfer rows also show speed and time left. Bytes per second are divided by
				// 1024, and the seconds are shown in the largest unit they exceed: 4000 gives 1h,
				// 150 gives 2m, and 60 gives 60s.
				if (state != Project.State.RENDERING) {
					long remaining = proj.getEstimatedTimeRemaining();
					String stRemaining = "";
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
				itm.setText(TBL_COL_STATUS, stateText);
				m_tblMain.redraw();
			} else if (state == Project.State.PAUSED) {
				// A paused job whose engines are still working shows how many parts still run and
				// hides its bar.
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
					itm.setText(TBL_COL_STATUS, stateText);
					m_tblMain.redraw();
				}
			} else if (proj.getDoRefresh()) {
				itm.setText(TBL_COL_STATUS, getStateText(state, proj));
				setStateImage(itm, proj);

				pb = proj.getProgressBar();
				if (pb != null && !pb.isDisposed()) {
					int prog = proj.getProgress();
					// The bar is reset and hidden unless the project is PAUSED with progress
					// strictly between the bar's minimum and maximum, so a partly done paused job
					// keeps its bar.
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

		// The table is rebuilt after the loop, not inside it, so the loop only reads rows that
		// still exist.
		if (bHasToRedraw)
			this.displayProjects();

		//disable refresh and account change buttons during ftp transfer
		refreshFtpTransferEnableStates(!isFtpTransfer);

		m_isFtpTransfer = isFtpTransfer;
		
		// A push download in progress also counts as a transfer.
		if (m_pushDownloadThread != null)
			m_isFtpTransfer |= m_pushDownloadThread.transferInProgress();
	}

	
	/**
	 * Enables or disables the toolbar refresh, the menu refresh and the account change together.
	 * refreshProjectProgress passes the inverse of the transfer flag.
	 */
	private void refreshFtpTransferEnableStates(boolean state)
	{
		m_toiRefresh.setEnabled(state);
		m_mnuOptionsRefresh.setEnabled(state);
		m_mnuAccChange.setEnabled(state);
	}

	
	/**
	 * Rebuilds the whole project table. It clears the table and the Info, Maps and Output tabs,
	 * adds one row per project plus, for expanded projects, one row per subproject right after its
	 * parent, and packs the columns. It then tries to restore the selection by comparing the rows'
	 * first-column text with the text saved beforehand.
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
			
			// Null entries in the project list are skipped.
			if(projList.get(i) == null) {
				continue;
			}
			
			proj = projList.get(i);
			if (proj == null) {
				continue;
			}
			
			displayProject(proj);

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
		
		// Restoring runs through selectProject(TableItem), which also refills the detail tabs.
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
	 * Runs only for top-level projects. The combo is shown in RENDERABLE, RENDERING or PAUSED
	 * state when the range spans several frames, the type is MXW or INDIGO, or the project has
	 * subprojects, and only when more than one priority exists. It is filled with a header item
	 * and one item per priority and placed over the price column, so item i+1 stands for priority
	 * i.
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
				
				// A new editor is made on each call, while the combo itself is the one kept by the
				// project.
				TableEditor tedMain = new TableEditor(m_tblMain);
				tedMain.grabHorizontal = true;
				tedMain.grabVertical = true;
				
				Font initialFont = combo.getFont();
				FontData[] fontData = initialFont.getFontData();
				// Each font data entry is set to height 8, and the first call builds the combos'
				// font from them.
				for (int i = 0; i < fontData.length; i++) {  
				    fontData[i].setHeight(8);
				}  
				
				// removeAll comes first because the same combo is filled again on every rebuild.
				combo.removeAll();
				combo.setData(proj);
				if (m_smallComboFont == null)
					m_smallComboFont = new Font(initialFont.getDevice(),fontData);
				combo.setFont(m_smallComboFont);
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
				
				// For a RENDERABLE project the choice only sets the preferred priority, and
				// choosing the header selects the first priority. Otherwise the chosen package
				// must still be offered by the server, and a real change goes through
				// actionChangePriority, which may ask first. Success rebuilds the table; a
				// refused, unchanged or header choice snaps back to the current priority.
				combo.addSelectionListener(new SelectionListener() {
					
					public void widgetDefaultSelected(SelectionEvent event) {}

					public void widgetSelected(SelectionEvent event) {
						Combo co = (Combo)event.widget;
						Project proj = (Project)co.getData();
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
								// The header item gives index -1, which throws and leaves newPrio
								// null, so that case ends in the final snap-back branch.
								newPrio = proj.getPrioManager().getPriorities()[co.getSelectionIndex()-1];
							}
							catch(Exception ex)
							{
								//ignore
							}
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
				// Adding one skips the header. For example, the priority at index 1 selects item
				// 2.
				combo.select(proj.getPrioManager().getPriorityIndex(prio) + 1);
				
				tedMain.setEditor(combo, itm, TBL_COL_PRICE);
				combo.setVisible(true);
				combo.setEnabled(true);
				// One visible slot per priority plus the header, so the list opens without
				// scrolling.
				combo.setVisibleItemCount(priorities.length + 1);
			}
		}
	}


	// Picks the file icon for the project type; unmatched types get the generic icon.
	private Image getIconFile(Project proj) {
		// Indices point into the per-type block that starts at 35 in m_icoFiles. Index 2 is the
		// generic icon.
		switch (proj.getType()) {
		case C4D:
			return m_icons[35];
		case MAX:
			return m_icons[36];
		case MAYA:
			return m_icons[37];
		case XSI:
			return m_icons[41];
		case MXW:
			return m_icons[39];
		case LWV:
			return m_icons[38];
		case MODO:
			return m_icons[40];
		case BLENDER:
			return m_icons[42];
		case INDIGO:
			return m_icons[43];
		default:
			return m_icons[2];
		}
	}


	/**
	 * Subproject rows get the branch icon in the first column and the line icon in the project
	 * column. Other rows get their type icon, plus the collapse icon when expanded or the expand
	 * icon when collapsed if they have subprojects.
	 */
	private void setStateImage(TableItem itm, Project proj) {
		if (proj.getType() == Project.ProjectType.SUBPROJECT) {
			itm.setImage(m_icons[22]);
			itm.setImage(TBL_COL_PROJECT, m_icons[25]);
		} else {
			itm.setImage(TBL_COL_PROJECT, getIconFile(proj));
			if (proj.hasSubProjects()) {
				if (proj.isExpanded()) {
					itm.setImage(m_icons[24]);
				} else {
					itm.setImage(m_icons[23]);
				}
			}
		}
	}


	/**
	 * Appends one row. The status gets a percentage for transfers and started renders, a
	 * subproject's name loses its parent prefix and is indented two spaces, and subprojects show
	 * no price. The project's progress bar sits over the progress column while it is active,
	 * followed by the price dropdown and, for top-level projects, the auto-mode combo.
	 */
	private void displayProject(Project proj) {
		Project.State state = proj.getState();
		String stateText = getStateText(state, proj);
		if (state == Project.State.RENDERING || state == Project.State.UPLOADING
				|| state == Project.State.DOWNLOADING) {
			// A render that has neither progress nor a recorded start shows its status text
			// without a "0%" suffix.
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
		// Values follow the TBL_COL_* order; the auto and type cells stay empty because a combo or
		// nothing fills them.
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
		// The output cell is drawn in blue like a link, and clicking it opens the path.
		itm.setFont(TBL_COL_OUTPUT, itm.getFont());
		itm.setForeground(TBL_COL_OUTPUT, getDisplay().getSystemColor(SWT.COLOR_BLUE));
		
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
				tedMain.setEditor(pbProgress, itm, TBL_COL_PROGRESS);
			} else {
				int prog = proj.getProgress();
				// Same visibility rule as in refreshProjectProgress: only a PAUSED job with
				// partial progress keeps its bar.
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

			// The auto combo is also reused from the project and shares the small font created for
			// the price combos.
			final Combo combo = proj.getAutoCombo(m_tblMain, SWT.READ_ONLY);
			Font initialFont = combo.getFont();
			FontData[] fontData = initialFont.getFontData();
			for (int i = 0; i < fontData.length; i++) {
				fontData[i].setHeight(8);
			}
			combo.setToolTipText(Utils.getRes("tbl_auto_tooltip"));
			combo.removeAll();
			combo.setData(proj);
			if (m_smallComboFont == null)
				m_smallComboFont = new Font(initialFont.getDevice(), fontData);
			combo.setFont(m_smallComboFont);
			combo.add("no");
			combo.add("yes");
			combo.addMouseWheelListener(new MouseWheelListener() {
				@Override
				public void mouseScrolled(MouseEvent e) {
				}
			});
			// Item 0 (no) turns auto mode off and item 1 (yes) turns it on; any other index is
			// only logged.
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
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
			// Shows the project's current auto mode without firing the listener, since select does
			// not raise a selection event.
			combo.select(proj.isAutoMode() ? 1 : 0);
			tedMain.setEditor(combo, itm, TBL_COL_AUTO);

			combo.setVisible(true);
		}
	}


	/**
	 * Each map is cleaned by Utils.clearFilename and cut after its last forward slash, so
	 * tex/wood/oak.png shows oak.png. A name without a slash is shown whole.
	 */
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


	/**
	 * Lists the output file names, selects the first one and loads its preview directly, because a
	 * selection made in code fires no event.
	 */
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


	/**
	 * Sets the empty-state label for plain projects or subproject parents first, even when infos
	 * is null. It then fills one row per frame with time, cost, machine info and a "more" link in
	 * column 4, keeping the FrameInfo as row data. A negative time or cost is shown as "--".
	 */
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
			// Seconds are rounded and split into minutes and seconds; for example, 125.4 rounds to
			// 125 and gives "2m 5s".
			String time = String.valueOf(Math.round(info.time) / 60) + "m " + String.valueOf(Math.round(info.time) % 60) + "s";
			// Rounded to two decimals: 1.23456 becomes Math.round(123.456) / 100.0, which is 1.23.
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


	/**
	 * Rebuilds the Info tab. It shows the queue text while the job waits in RENDERING or PAUSED,
	 * swaps in the project's preview or the placeholder, and lists name, an optional resubmit row,
	 * maps, renderer, optional limits and resolution, frame range, state-dependent point figures
	 * and the bid. It returns early without a table, a project or any image.
	 */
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
			// When the priority lists were never loaded, they are fetched for this render id
			// first.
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
		
		// The resubmit row appears only for resubmittable projects in a finished state. Otherwise
		// the button from an earlier call is disposed, and the next time it is needed a new one is
		// created.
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
				public void handleEvent(Event e) {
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
			// Example: range 1 to 50 shows "1 - 50 (50 Parts)".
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
					Utils.formatFloat((float) pinfo.virtualPoints) + " RP" };
			itmUsedRp.setText(infoUsedRp);

			TableItem itmApproxRp = new TableItem(m_tblInfo, SWT.NONE);
			String st = Utils.formatFloat((float) pinfo.projectedRenderpoints) + " RP";
			// Zero projected points shows "?.?? RP", and a nonzero maximum turns the value into a
			// "min - max" range.
			if (pinfo.projectedRenderpoints == 0) {
				st = "?.?? RP";
			} else if (pinfo.projectedRenderpointsMax != 0) {
				st = Utils.formatFloat((float) pinfo.projectedRenderpoints) + " - "
						+ Utils.formatFloat((float) pinfo.projectedRenderpointsMax) + " RP";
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
					Utils.formatFloat((float) pinfo.virtualPoints) + " RP" };
			itmUsedRp.setText(infoUsedRp);

			TableItem itmApproxRp = new TableItem(m_tblInfo, SWT.NONE);
			String st = Utils.formatFloat((float) pinfo.projectedRenderpoints) + " RP";
			if (pinfo.projectedRenderpoints == 0) {
				st = "?.?? RP";
			} else if (pinfo.projectedRenderpointsMax != 0) {
				st = Utils.formatFloat((float) pinfo.projectedRenderpoints) + " - "
						+ Utils.formatFloat((float) pinfo.projectedRenderpointsMax) + " RP";
			}
			String[] infoApproxRp = { Utils.getRes("info_approx_rp"), st };
			itmApproxRp.setText(infoApproxRp);
			TableItem itmRunningEngines = new TableItem(m_tblInfo, SWT.NONE);
			String[] infoRunningEngines = { Utils.getRes("info_running_engines"),
					Integer.toString(pinfo.runningEngines) };
			itmRunningEngines.setText(infoRunningEngines);
		} else {
			// States other than rendering and paused show the points actually used instead of
			// virtual ones.
			TableItem itmUsedRp = new TableItem(m_tblInfo, SWT.NONE);
			String[] infoUsedRp = { Utils.getRes("info_used_rp"),
					Utils.formatFloat((float) pinfo.usedPoints) + " RP" };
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


	/**
	 * The dialog's result becomes the new settings as is; callers compare it with the old values
	 * themselves.
	 */
	private SettingsData displaySettingsDialog(SettingsData current, boolean firstRun) {
		SettingsDialog sd = new SettingsDialog(m_parent, current, firstRun);
		return sd.getData();
	}


	private ImportData displayImportWizard() {
		return displayImportWizard(null, null);
	}


	/**
	 * Opens on a preset page with preset data only when both are given. actionImport treats a null
	 * result as nothing to import.
	 */
	private ImportData displayImportWizard(ImportDialog.ImportPage iPrePage, ImportData iPreData) {
		ImportDialog dlgImport = null;
		if (iPreData != null && iPrePage != null) {
			dlgImport = new ImportDialog(m_parent, iPrePage, iPreData);
		} else {
			dlgImport = new ImportDialog(m_parent);
		}
		return dlgImport.getData();
	}


	/**
	 * One pass of the login dialog. A valid login is saved to manager.ini when saving is checked.
	 * In every other outcome, including a rejected login or a cancel, the saved credentials are
	 * cleared.
	 */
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


	/**
	 * The server list is updated for this user before the server is asked. The credentials are
	 * stored and the success logged only when they are accepted.
	 */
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


	/**
	 * Creates manager.ini when it is missing. When it has no login section, the method adds
	 * general, login and settings sections with empty user, password and paths, and a quoted
	 * localdir pointing at a Projects folder in the app folder.
	 */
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


	
	/**
	 * Tries the saved credentials unless skipSavedLogin is set. When they are blank or rejected,
	 * the dialog is shown until the user logs in or cancels; a rejected attempt shows it again. A
	 * dialog login also rewrites the plugin configs with the new name. It returns true when logged
	 * in by either route.
	 */
	private boolean autoLogin(boolean skipSavedLogin)
	{
		LoginResult loginState = LoginResult.UNKNOWN;
		String[] loginInfo = { "" , "" };
			if (!skipSavedLogin) {
				loginInfo = readLoginInfo();
			}
			if (loginInfo[0].trim().length() == 0 || loginInfo[1].trim().length() == 0    
				|| !validateLogin(loginInfo[0], loginInfo[1])) 
			{
				while ((loginState = displayLogin()) == LoginResult.LOGIN_REQUEST) ;
				if (loginState == LoginResult.LOGGED_IN) {
					writePluginConfigs(m_settings);
				}
				if (loginState == LoginResult.LOGGED_IN) {
					return true;
				}
				return false;
			} else {
				return true;
			}
	}

	/**
	 * Reads user and password from the login section, turns missing keys into empty strings and
	 * decrypts the password. An unreadable file is printed and gives two empty strings.
	 */
	private String[] readLoginInfo()
	{
		String[] loginInfo = { "" , "" };
		try {
			Ini ini = new Ini(new BufferedReader(new UnicodeReader(new FileInputStream(getIniFilename()), "UTF-8")));
	        Profile.Section sec = ini.get("login");
	        loginInfo[0] = sec.get("user");
	        loginInfo[1] = sec.get("pass");
	        loginInfo[0] = loginInfo[0] == null ? "" : loginInfo[0];
	        loginInfo[1] = loginInfo[1] == null ? "" : loginInfo[1];
	        loginInfo[1] = Utils.decryptPW(loginInfo[1]);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return loginInfo;
	}

	
	/**
	 * Returns the language from the general section. It returns "en" only when the file or section
	 * cannot be read, and null when the key is absent.
	 */
	private String readLanguageInfo() 
	{
		String language = "en";
		try {
			Ini ini = new Ini(new BufferedReader(new UnicodeReader(new FileInputStream(getIniFilename()), "UTF-8")));
	        Profile.Section sec = ini.get("general");
	        language = sec.get("language");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return language;
	}

	
	/**
	 * Loads settings, creating manager.ini when needed. It counts as a first run when firstrun is
	 * 1 or absent, the settings section or the stored paths are missing, or the stored local
	 * folder does not exist. It checks both plugin downloads and reinstalls plugins after an
	 * update marker or new plugins. On a first run the settings dialog repeats until the folder is
	 * writable, and then the settings are saved.
	 */
	private SettingsData readSettingsInfo()
	{
		SettingsData data = new SettingsData();
		try {
			boolean firstRun = false;
			File fSettings = new File(getIniFilename());
			if (fSettings == null || !fSettings.exists() || !fSettings.isFile()) {
				createIniFile();
			}
			Ini ini = new Ini(new BufferedReader(new UnicodeReader(new FileInputStream(getIniFilename()), "UTF-8")));
	        Profile.Section secFirst = ini.get("general");
	        if (secFirst == null) {
	        	secFirst = ini.add("general");
	        }
	        if (secFirst.containsKey("firstrun")) {
	        	// Only exactly "1" counts as a first run.
	        	firstRun = secFirst.get("firstrun").compareTo("1") == 0;
	        }
	        else {
	        	// A missing flag is added as 1 and saved at once.
	        	secFirst.put("firstrun", "1");
	        	firstRun = true;
	        	ini.store(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getIniFilename()), "UTF-8")));
	        }
	        if (secFirst.containsKey("language")) {
	        	data.language = secFirst.get("language");
	        }
	        
	        Profile.Section sec = ini.get("settings");
	        if (sec == null) {
	        	firstRun = true;
	        	sec = ini.add("settings");
	    		ini.store(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getIniFilename()), "UTF-8")));
	        }
	        String mxclPath = "";
	        if (sec.containsKey("mxcl_path") && ((mxclPath = sec.get("mxcl_path")).length() > 0)) {
	            data.mxclPath = mxclPath;
	        }
	        String indigoPath = "";
	        if (sec.containsKey("indigo_path") && ((indigoPath = sec.get("indigo_path")).length() > 0)) {
	            data.indigoPath = indigoPath;
	        }
	        if (sec.containsKey("paths")) {
	            int numpaths = 0;
	            // A bad count is treated as 0, which gives an empty path list and a first run. For
	            // example, paths=2 reads path0 and path1.
	            try { numpaths = Integer.valueOf(sec.get("paths")); } catch (Exception e) { }; 
	            String[] paths = new String[numpaths];
	            for (int i = 0; i < numpaths; ++i) {
	                paths[i] = sec.get("path".concat(Integer.toString(i)));
	            }
	            data.paths = paths;
	            if (numpaths == 0)
	            	firstRun = true;
	        }
	        String localDir = "";
	        if (sec.containsKey("localdir") 
	        	&& (localDir = sec.get("localdir")).length() > 0 
	        	&& new File(localDir).exists()) 
	        {
	            data.localDir = localDir;
	        } else {
	        	firstRun = true;
	        	// The fallback is a fixed folder directly under user.home. mkdir creates only that
	        	// one level, and on failure the data is returned as filled so far.
	        	localDir = System.getProperty("user.home").concat(File.separator).concat("RebusManagerProjects");
	        	File f = new File(localDir);
	        	if (f == null || !f.exists()) {
	        		if (!f.mkdir()) {
	        			//folder could not be created, assume no rights
	        			return data;
	        		}
	        	}
	    		data.localDir = localDir;
	        }
	        // Both plugin sets are checked at every start. The compound |= always runs the second
	        // check, even after the first one downloaded.
	        boolean bNewPlugs = downloadUpdatedPlugins(false);
	        bNewPlugs |= downloadUpdatedPlugins(true);
	        
	        File fUpdate = new File(Utils.getAppDir().concat(File.separator).concat("update.txt"));
	        if ((fUpdate != null && fUpdate.exists() && fUpdate.isFile()) || bNewPlugs) {
	        	//copy all plugins after an update
	        	copyPlugins(data);
	        	writePluginConfigs(data);
	        	if (!fUpdate.delete()) {
	        		//could not delete update.txt
	        	}
	        }	        
	        
	        if (firstRun) {
	        	data = displaySettingsDialog(data, true);
	        	// The dialog is shown again, with its local folder field, until the chosen local
	        	// folder is writable.
	        	while (!Utils.isLocalFolderWritable(data.localDir)) {
	        		MessageBox mb = new MessageBox(m_parent, SWT.ICON_ERROR);
	        		mb.setMessage(Utils.getRes("msgbox_localdir_noaccess").concat(data.localDir));
	        		addLog(Utils.getRes("msgbox_localdir_noaccess").concat(data.localDir), LogState.ERROR);
	        		mb.open();
	        		data = displaySettingsDialog(data, false);
	        	}
	        	// firstrun is cleared only when at least one application path was chosen, so a
	        	// first run without paths repeats at the next start.
	        	if (data.paths.length > 0) {
	        		copyPlugins(data);
	        		writePluginConfigs(data);
	        		secFirst.put("firstrun", "0");
	        		ini.store(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getIniFilename()), "UTF-8")));
	        	}
		        // Saved even when no paths were chosen, so the chosen local folder persists.
		        writeSettingsInfo(data);
	        }
	        
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data;
	}

	
	public boolean writeSettingsInfo()
	{
		return writeSettingsInfo(m_settings);
	}

	
	/**
	 * Writes path0 up to path(N-1), the count, localdir, mxcl_path, indigo_path and the language,
	 * keeping other sections. Entries left from an earlier, longer list remain in the file but are
	 * never read, because only the first "paths" entries are read back. It returns false when the
	 * settings section is missing or writing fails.
	 */
	private boolean writeSettingsInfo(SettingsData data)
	{
		if (data == null) {
			return false;
		}
		try {
			Ini ini = new Ini(new BufferedReader(new UnicodeReader(new FileInputStream(getIniFilename()), "UTF-8")));
	        Profile.Section sec = ini.get("settings");
	        if (sec == null) { return false; }
	        for (int i = 0; i < data.paths.length; ++i) {
	            sec.put("path".concat(Integer.toString(i)), data.paths[i]);
	        }
	        sec.put("paths", Integer.toString(data.paths.length));
	        sec.put("localdir", data.localDir);
	        sec.put("mxcl_path", data.mxclPath);
	        sec.put("indigo_path", data.indigoPath);
	        
	        Profile.Section secGeneral = ini.get("general");
	        secGeneral.put("language", data.language);	        
	        
			ini.store(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getIniFilename()), "UTF-8")));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	
	/**
	 * Stores the user and the encrypted password in the login section, creating the ini first when
	 * needed. Empty strings clear the saved login.
	 */
	private boolean writeLoginInfo(String user, String pass)
	{
		try {
			if (!new File(getIniFilename()).isFile())
				createIniFile();
			Ini ini = new Ini(new BufferedReader(new UnicodeReader(new FileInputStream(getIniFilename()), "UTF-8")));
			Profile.Section sec = ini.get("login");
			sec.put("user", user);
			sec.put("pass", Utils.encryptPW(pass));
			ini.store(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getIniFilename()), "UTF-8")));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	
	/**
	 * Deletes .jpg files in the user folder whose name without the extension matches no project's
	 * file name, so scene.jpg stays while a project named scene exists. It also deletes
	 * output_preview subfolders whose project file is gone from the user folder. Errors are
	 * printed.
	 */
	private void cleanupProjectFolder()
	{
		// Without settings from a login there is no user folder to clean (getLocalDir would be the root).
		if (m_settings == null || m_settings.localDir.length() == 0)
			return;
		try {
			String s = getLocalDir();
			File dir = new File(s);
			Vector<Project> projs = m_projMan.getAllProjects();
			boolean bFound;
			
			//delete obsolete screenshots
			for (File f : dir.listFiles()) {
				if (f.getName().endsWith(".jpg")) {
					String projname = f.getName().substring(0, f.getName().length()-4);
					bFound = false;
					for (Project proj : projs) {
						if (proj.getFilename().compareTo(projname) == 0) {
							bFound = true;
						}
					}
					if (!bFound) {
						f.delete();
					}
				}
			}
			
			//delete obsolete preview images
			File previewdir = new File(dir.getAbsoluteFile() + File.separator + "output_preview");
			if (previewdir.exists()) {
				for (File f : previewdir.listFiles()) {
					File projfile = new File(dir+File.separator+f.getName());
					if (!projfile.exists()) {
						File output_preview = new File(previewdir+File.separator+f.getName()); 
						Utils.deleteDirectoryRecursive(output_preview);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	private String getIniFilename()
	{
		return Utils.getAppDir().concat(File.separator).concat("manager.ini");
	}

	
	public boolean actionImport()
	{
		return actionImport(null, null);
	}

	
	public boolean actionImport(ImportData.ImportType iPreType)
	{
		if (iPreType != null) {
			ImportData iPreData = new ImportData();
			iPreData.importType = iPreType;
			return actionImport(ImportDialog.ImportPage.PAGE_FILE, iPreData);
		}
		return actionImport(null, null);
	}

	
	/**
	 * Used by the timer for standalone import requests: the wizard opens on its file page with the
	 * path already filled in.
	 */
	public boolean actionImportFromPath(ImportData.ImportType iPreType, String path)
	{
		if (iPreType != null) {
			ImportData iPreData = new ImportData();
			iPreData.importType = iPreType;
			iPreData.filePath = path;
			return actionImport(ImportDialog.ImportPage.PAGE_FILE, iPreData);
		}
		return actionImport(null, null);
	}


	/**
	 * Shows the import wizard. When it returns data, the scene is copied into the user folder
	 * under a busy dialog in a type-dependent way. Then the project's .cfg is written, a
	 * type-specific preview image is placed beside it as projName.jpg, and the project is added to
	 * the list and the table. Every early return closes the busy dialog first.
	 */
	public boolean actionImport(ImportDialog.ImportPage page, ImportData data)
	{
		boolean success = false;
		File[] lstFiles = null;
		
		ImportData iPostData = displayImportWizard(page, data);
		if (iPostData != null) {
		
			String projName = "";
			File f = null;
			String projFolder = "";
			String imgName = "";
			startBusyDialog("Importing project: \n\n" + iPostData.changedProjName);
			switch (iPostData.importType) {
				case VUE:
					try {
						File fVueSrc = new File(iPostData.filePath);
						projName = iPostData.changedProjName;
						File fVueDest = new File(getLocalDir()+File.separator+projName);
						imgName = "vue.jpg";
						Utils.copyFile(fVueSrc, fVueDest);
						success = true;
					}
					catch (Exception e) {
						addLog("Could not write to \""+getLocalDir()+"\". Could not import "+Utils.getRes("type_vue")+" project", LogState.ERROR);
						e.printStackTrace();
						success = false;
					}
					break;
				case MAXWELL:
				case MAXWELL_SEQUENCE:
					// An empty path, or a path that does not exist, ends the import with false.
					if (iPostData.filePath.length() == 0) {
						stopBusyDialog();
						return false;
					}
					f = new File(iPostData.filePath);
					if (f == null || !f.exists()) {
						stopBusyDialog();
						return false;
					}
					imgName = "maxwell.jpg";
					Vector<File> vecTmpMxsFiles = new Vector<File>();
					
					try {
						String[] lstFilenames = iPostData.mxwFiles;
							projName = iPostData.changedProjName;
							// All scene files go into one shared tex folder in the user folder.
							// The project file itself is a small file in the user folder holding
							// the import date.
							projFolder = getLocalDir().concat(File.separator).concat( "tex" );
							
							if (projName.length() > 0 && projFolder.length() > 0) {
								File fTexFolder = new File(getLocalDir().concat(File.separator).concat( "tex" ));
								boolean tmpSuccess = true; //false if the tex folder could not be created
								String tmpNewFilepath;
								if (!fTexFolder.exists()) {
									tmpSuccess = tmpSuccess && fTexFolder.mkdir();
								}
								
								if (tmpSuccess) {
									for (String tmpFilename : lstFilenames) {
										tmpNewFilepath = "";
										
										// Entries with a path separator are used as full paths and
										// copied under their own names, and scene files of the
										// sequence get underscores for spaces. Bare names are
										// resolved next to the chosen scene. A missing file ends
										// the import.
										if (tmpFilename.lastIndexOf("\\") != -1 || tmpFilename.lastIndexOf("/") != -1) {
											File fTmp = new File(tmpFilename);
											if (fTmp != null && fTmp.exists() && fTmp.isFile()) {
												if (tmpFilename.startsWith(ImportDialog.filterMaxwellSequenceName(iPostData.filePath)) && tmpFilename.endsWith(".mxs")) {
													tmpNewFilepath = projFolder.concat(File.separator).concat( fTmp.getName().replace(" ", "_"));
												}
												else {
													tmpNewFilepath = projFolder.concat(File.separator).concat( fTmp.getName() );
												}
												Utils.copyFile(fTmp, new File(tmpNewFilepath));
												vecTmpMxsFiles.add(new File(tmpNewFilepath));
											}
											else {
												stopBusyDialog();
												return false;
											}
										} else {
											if (f.getParent() != null) {
												tmpFilename = f.getParent().concat(File.separator).concat(tmpFilename);
												File fTmp = new File(tmpFilename);
												if (fTmp != null && fTmp.exists() && fTmp.isFile()) {
													//use .mxs instead temp filename
													if (tmpFilename.toLowerCase().compareTo(iPostData.filePath.toLowerCase()) == 0
														&& iPostData.importType != ImportData.ImportType.MAXWELL_SEQUENCE) 
													{
														// For a single-scene import, the chosen scene is
														// copied under the project name with its extension
														// replaced; for example, project name shot.abc gives
														// tex/shot.mxs.
														tmpNewFilepath = projFolder.concat(File.separator).concat(projName.substring(0, projName.lastIndexOf(".")) + ".mxs");
													} else {
														tmpNewFilepath = projFolder.concat(File.separator).concat(fTmp.getName());
													}
													Utils.copyFile(fTmp, new File(tmpNewFilepath));
													vecTmpMxsFiles.add(new File(tmpNewFilepath));
												}
												else {
													stopBusyDialog();
													return false;
												}
											}
											else {
												//error, maxwell tex has no parent
												addLog("Maxwell tex has no parent", LogState.ERROR);
												stopBusyDialog();
												return false;
											}
										}
									}
								}
								else {
									addLog("Could not create tex folder", LogState.ERROR);
								}
								success = tmpSuccess;
							}
							else {
								success = false;
							}
					}
					catch (Exception e) {
						addLog("Could not write to \""+getLocalDir()+"\\tex\\"+projName+"\". Could not import "+Utils.getRes("type_mxw")+" project", LogState.ERROR);
						e.printStackTrace();
						success = false;
					}
						
					if (success) {
						File fMxp = new File(getLocalDir()+File.separator+projName);
						// An existing project file means the name is already taken, so the import
						// fails.
						if (fMxp.exists()) {
							addLog("If that ever happens vamp is a bad programmer", LogState.ERROR);
							success = false;
						}
						else {
							// Every listed file must have been copied; otherwise the list is
							// rejected.
							if (vecTmpMxsFiles.size() == iPostData.mxwFiles.length) {
								if (Utils.isFloatNumber(iPostData.mxwVersion)) {
									float mxwVersion = Float.parseFloat(iPostData.mxwVersion);
									// Scenes from versions below 1.8 need extra files copied
									// alongside. A version string that is not a number skips this
									// step.
									if (mxwVersion < 1.8f) {
										if (!Utils.copyMxwExtraFiles(vecTmpMxsFiles, projFolder)) {
											stopBusyDialog();
											return false;
										}
									}
								}
								lstFiles = vecTmpMxsFiles.toArray( new File[vecTmpMxsFiles.size()] );
								try {
									fMxp.createNewFile();
									FileWriter fw = new FileWriter(fMxp);
									fw.write(new Date().toString());
									fw.close();
								}
								catch (IOException e) {
									e.printStackTrace();
								}
							}
							else {
								//error, invalid filelist!
								addLog("Invalid Maxwell File list", LogState.ERROR);
								stopBusyDialog();
								return false;
							}
						}
					}
					break;
					
				case FRY:
					imgName = "fry.jpg";
					try {
						File fFrySrc = new File(iPostData.filePath);
						projName = iPostData.changedProjName;
						// This type's scene is copied into the shared tex folder, not into the
						// user folder itself.
						File fFryDest = new File(getLocalDir()+File.separator+"tex"+File.separator+projName);
						
						Utils.copyFile(fFrySrc, fFryDest);
						success = true;
					}
					catch (Exception e) {
						addLog("Could not write to \""+getLocalDir()+"\". Could not import "+Utils.getRes("type_fry")+" project", LogState.ERROR);
						e.printStackTrace();
						success = false;
					}
					break;
				case MANUAL:
					try {
						File fManualSrc = new File(iPostData.filePath);
						projName = iPostData.changedProjName;
						File fManualDest = new File(getLocalDir()+File.separator+projName);
						imgName = "ico_tool_rebus.png";
						Utils.copyFile(fManualSrc, fManualDest);
						success = true;
					}
					catch (Exception e) {
						addLog("Could not write to \""+getLocalDir()+"\". Could not import "+Utils.getRes("type_manual")+" project", LogState.ERROR);
						e.printStackTrace();
						success = false;
					}
					break;
					
				case INDIGO:
					if (iPostData.filePath.length() == 0) {
						stopBusyDialog();
						return false;
					}
					f = new File(iPostData.filePath);
					if (f == null || !f.exists()) {
						stopBusyDialog();
						return false;
					}
					imgName = "indigo.jpg";
					try {
						File fIndigoSrc = new File(iPostData.filePath);
						projName = iPostData.changedProjName;
						if ( projName.length() > 0) {
							// The console tool's file name comes from resources, with one entry
							// for Windows and another for other systems. It must sit next to the
							// configured renderer path.
							String exename = "";
							if (Utils.getOs() == OS.WIN) {
								exename = Utils.getRes("dlg_import_filter_indigo_console_pc");
							} 
							else { // Mac and other Unix systems name it without .exe
								exename = Utils.getRes("dlg_import_filter_indigo_console_mac");
							}
							String exepath = "";
							File indigoExe = new File(getIndigoPath());
							if (indigoExe != null && indigoExe.exists()) {
								File indigoConsole = new File(indigoExe.getParent().concat(File.separator).concat(exename));
								if (indigoConsole != null && indigoConsole.exists()) {
									exepath = indigoConsole.getAbsolutePath();
								}
							}
							if (exepath.length() == 0) {
								success = false;
								addLog("Could not find indigo console for validation. Could not import " + Utils.getRes("type_indigo") + " project", LogState.ERROR);
								break;
							}
							File tempDir = new File(getLocalDir().concat(File.separator).concat("indigo_temp"));
							// A .pigs package is unpacked with --unpack into a freshly emptied
							// indigo_temp folder, and the .igs file of the same base name is
							// validated instead; scene.pigs becomes indigo_temp/scene.igs. The
							// temp folder is removed afterwards.
							if (fIndigoSrc.getName().endsWith(".pigs")) {
								if (tempDir != null && tempDir.exists() && tempDir.isDirectory()) {
									Utils.deleteDirectoryRecursive(tempDir);
								}
								tempDir.mkdir();
								if (tempDir == null || !tempDir.exists() || !tempDir.isDirectory()) {
									success = false;
									addLog("Could not create indigo temp dir at ".concat(tempDir.getAbsolutePath()), LogState.ERROR);
									break;
								}
								//unpack pigs, rename to igs and let validation continue
								String destFileName = fIndigoSrc.getName().substring(0, fIndigoSrc.getName().lastIndexOf(".")).concat(".igs");
								File fIndigoTempDest = new File(tempDir.getAbsolutePath().concat(File.separator).concat(destFileName));
								Process p = Runtime.getRuntime().exec(new String[] { exepath, "--unpack", fIndigoSrc.getAbsolutePath(), tempDir.getAbsolutePath() });
						    	// stderr is closed and stdout is read to its end and logged, so
						    	// the unpack has finished before the extracted file is checked.
						    	p.getErrorStream().close();
						    	BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
						    	String line = "";
						    	while ((line = input.readLine()) != null) {
								    addLog(line);
						    	}
						    	input.close();
								if (fIndigoTempDest == null || !fIndigoTempDest.exists() || !fIndigoTempDest.isFile()) {
									success = false;
									addLog("Could not extract indigo scene ".concat(fIndigoSrc.getAbsolutePath()).concat(" to ").concat(fIndigoTempDest.getAbsolutePath()), LogState.ERROR);
									break;
								}
								fIndigoSrc = fIndigoTempDest;
							}
							
							success = validateIndigoFiles(fIndigoSrc, projName, exepath);
							
							if (tempDir != null && tempDir.exists() && tempDir.isDirectory()) {
								Utils.deleteDirectoryRecursive(tempDir);
							}
						}
						else {
							success = false;
						}
					}
					catch (Exception e) {
						addLog("Could not write to \""+getLocalDir()+"\". Could not import "+Utils.getRes("type_indigo")+" project", LogState.ERROR);
						e.printStackTrace();
						success = false;
					}
					break;
				default:
					break;
			}
			
			// && short-circuits, so the config and the image are written only after a successful
			// copy.
			success = success && writeStandaloneConfig(iPostData, projName, lstFiles);

			// The preview image for a project named scene.abc goes to scene.abc.jpg in the user
			// folder.
			success = success && Utils.writeResourceImage(imgName, getLocalDir().concat(File.separator).concat(projName).concat(".jpg"));
			if (success) {
				// The new project is added to the manager's list directly, with its state computed
				// before the table is rebuilt.
				Project p = Project.createProject(projName, false);
				p.updateState(false);
				m_projMan.getProjects().add(p);
				displayProjects();
				addLog(projName+" successfully imported", LogState.SUCCESS);
			}
			else {
				addLog(projName+" could not be imported!", LogState.ERROR);
			}
			
			stopBusyDialog();
		}
		return success;
	}

	
	//actionUpload()
	//starts uploading a project, also disabling all ftp transfers
	public void actionUpload(Project proj) {
		// A project that already has a render id on the server is not uploaded again, and the log
		// asks for a refresh. Otherwise the refresh and account controls are disabled and the
		// transfer flag set before the upload starts, so those actions are blocked before the next
		// progress pass sees the transfer.
		if (m_servPro == null || proj == null) return;
		if (m_servPro.getRenderId(proj).length() > 0) {
			addLog("This project was already uploaded, please hit refresh", LogState.ERROR);
			return;
		} else {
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
		// After the stop, the state is recomputed and the table rebuilt, and the same project is
		// selected again.
		if (m_servPro == null || proj == null) return;
		m_servPro.stopFtpTransfer(proj);
		proj.updateState();
		displayProjects();
		selectProject(proj, true);
	}

	
	//actionDeleteAllFinished()
	//deletes all downloadable/rendered/downloaded projects
	public void actionDeleteAllFinished() {
		// Collects projects in DOWNLOADABLE, RENDERED or DOWNLOADED state first. After one
		// confirmation it deletes each locally and remotely and rebuilds the table once.
		// Collecting first matters, because actionDeleteRemote can remove projects from the same
		// list.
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
		// Handles the same three cases as isDeleteEnabled, each with its own confirmation text.
		// Any other combination does nothing.
		if (m_projMan == null || proj == null) return;
    	boolean onlyLoc = (proj.getState() == Project.State.LOCAL_ONLY);
    	boolean existsLoc = proj.existsLocal();
    	boolean bLoc = m_projMan.isActionAllowed(proj, Project.Action.DELETE_LOCAL);
    	boolean bRem = m_projMan.isActionAllowed(proj, Project.Action.DELETE_REMOTE);
    	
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
	    		actionDeleteLocal(proj);
	    		actionDeleteRemote(proj);
	    		displayProjects();
            }
    	}
	}

	
	//actionDeleteLocal()
	//deletes the given project on the local harddrive
	public void actionDeleteLocal(Project proj) {
		// Deletes the local files and recomputes the state. The table is not rebuilt here; callers
		// do that.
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
		// Whether a local copy exists is read before the remote delete. Without a local copy the
		// project leaves the manager once checkFileStatus returns false, and with one only its
		// state is recomputed.
		if (m_servPro == null || proj == null) return;
		startBusyDialog(Utils.getRes("dlg_busy_deleteremote"));
		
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
		// Asks first. After a confirmed cancel, the state is recomputed, the table rebuilt and the
		// project selected again.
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

	
	/**
	 * When the project has a maximum points limit, the user must confirm first, and declining
	 * returns false without contacting the priority manager. Otherwise it returns and logs the
	 * manager's result.
	 */
	public boolean actionChangePriority(Project proj, int prioIndex) {
		//Ask user if he really wants to change the priority when a maximum Renderpoints value is set
		
		boolean b = false;
		
		boolean doit = true;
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
	 * Queues actionRender with asyncExec to run later on the UI thread, so it can be requested
	 * from any thread or from an event that must finish first.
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

	/**
	 * ONLINE projects are refreshed first. If the project is still ONLINE, is paused without
	 * payment, or has a limit above the balance, payment is offered and nothing starts. Otherwise,
	 * until the server confirms a first payment, a countdown dialog blocks for at least 5 s. Then
	 * rendering starts, and the state and priority are refreshed.
	 */
	public void actionRender(Project proj, boolean resubmit, float maxrp, float maxpasses) {
		if (m_servPro == null || proj == null) return;
		
		if (proj.getState() == State.ONLINE) {
			proj.updateState();
		}
		
		boolean notEnoughMaxRPs = false;
		//the not enough maxRps check is skipped for paused projects
		double maxRp = Math.max(proj.getInfo().maxRenderPointsSum, proj.getInfo().maxRp);
        if (resubmit)
        {
        	maxRp = maxrp;
        }
		// Example: a limit of 50 with a balance of 30 sets the flag, except for paused projects. A
		// limit of 0 means no limit.
		if (maxRp > 0 && maxRp > m_currentRenderPoints && proj.getState() != State.PAUSED) {
			notEnoughMaxRPs = true;
		}
		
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
			if (getAlreadyPaidOnce() == false) {
				//check if rebus has got the payment notification yet
				//otherwise show dialog with ok button disabled for a few seconds
				setAlreadyPaidOnce(getServerProvider().hasAlreadyPaidOnce());
				if (getAlreadyPaidOnce() == false)
				{
					CountdownMessageDialog bd = new CountdownMessageDialog(m_parent, Utils.getRes("msgbox_notyetpaid"));
					bd.activateButton(false);
					long time = System.currentTimeMillis();
					// Runs its own event loop until the dialog closes. The button is enabled after
					// 5000 ms and counts down before that; for example, 2300 ms elapsed shows "OK
					// (3)".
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
							bd.setButtonText("OK (" + String.valueOf(5-(cur-time)/1000) + ")");
						}
					}
					bd.close();
					addLog(Utils.getRes("msgbox_notyetpaid"), LogState.WARNING);
				}
			}
				
			startBusyDialog(Utils.getRes("dlg_busy_render"));
			
	    	m_servPro.startRendering(proj, resubmit, maxrp, maxpasses);  
	    	proj.updateState();
    		// The priority is taken from the progress info the server reports after the start.
    		proj.setPriority(Main.rebusManager.getPrioManager().getPriorityFromPrioValue(proj.getProgressInfos().priority, proj.getProgressInfos().packetType));
			displayProjects();
			selectProject(proj, true);
			
			stopBusyDialog();
		}
	}

	
	//actionRefreshFtpContent()
	//writes a list of the local and ftp texture folder contents to a file
	public void actionRefreshFtpContent() {
		// Writes the local texture folder entries and then the server's entries, one per CRLF
		// line, to at2_reb_ftp_contents.txt in the settings folder, replacing any old file.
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
		
		File file = new File(m_settings.localDir + File.separator + "at2_reb_ftp_contents.txt");
		if (file.exists()) file.delete();
		try (FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(contents.toString().getBytes());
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
		// RENDERED projects are refreshed first. If the project is still RENDERED, the download is
		// refused with a points message and the payment page opens. Otherwise transfers are
		// blocked as for uploads, and a project in auto mode leaves it and the push thread's
		// transfers are cancelled before the manual download starts.
		if (m_servPro == null || proj == null) return;
		if (proj.getState() == State.RENDERED) {
			proj.updateState();
		}
		if (proj.getState() == State.RENDERED) {
			addLog(Utils.getRes("log_negative_renderpoints"), LogState.ERROR);
			actionPay(proj);
		} else {
			refreshFtpTransferEnableStates(false);
			m_isFtpTransfer = true;
			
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
		// Writes a report to the chosen file: a header, the settings, one block per project, and
		// every row of the log table. It asks before overwriting, and lines still waiting in
		// m_logBuffer are not included.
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
					fw.write("Software version: " + Config.currentVersion + "\r\n");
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

	

	
	/**
	 * Sets the expanded flag and rebuilds the table. On collapse the subprojects' bars are hidden,
	 * since the rebuild adds no rows for them but the bars are still placed over the table.
	 */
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

	
	/**
	 * Toggles between expanded and collapsed. Projects without subprojects are ignored.
	 */
	private void actionExpand(Project proj) {
		if (proj == null || !proj.hasSubProjects()) return;
		
		actionExpand(proj, !proj.isExpanded());
	}

	
	/**
	 * A non-empty startup text from the server is logged as an error, so it shows in red.
	 */
	private void showStartupMessage() {
		String st = m_servPro.getStartupText();
		if (st.length() > 0) {
			addLog(st, LogState.ERROR);
		}
	}

	
	
	//---- Private methods -----------------------------------

	private void createProjectPopupMenu(Menu mnuPopup, boolean shift)
	{
		// Create the menu
		MenuItem mnuUpload = new MenuItem(mnuPopup, SWT.PUSH);
		// Fills the popup with the same actions and enable rules as the toolbar, computed for the
		// project selected when the menu is built. Each item's listener is picked once from the
		// label set here: start or stop, render or pause, download or cancel.
		new MenuItem(mnuPopup, SWT.SEPARATOR);
 		MenuItem mnuRender = new MenuItem(mnuPopup, SWT.PUSH);
 		MenuItem mnuCancel = new MenuItem(mnuPopup, SWT.PUSH);
 		new MenuItem(mnuPopup, SWT.SEPARATOR);
 		MenuItem mnuDownload = new MenuItem(mnuPopup, SWT.PUSH);
 		new MenuItem(mnuPopup, SWT.SEPARATOR);
 		MenuItem mnuDel = new MenuItem(mnuPopup, SWT.PUSH);
 		
 		if( shift == true )
 		{
 			// The Info item logs every line of the project's .cfg file between marker lines.
 			MenuItem mnuInfo = new MenuItem(mnuPopup, SWT.PUSH);
 			mnuInfo.setText("Info");
 			mnuInfo.addListener(SWT.Selection, new Listener()
			{
				public void handleEvent(Event e)
				{
					Project proj = getSelectedProject();
					if( proj != null )
					{						
						File cfg = new File( proj.getFilepath() + ".cfg" );
						if( cfg != null && cfg.exists() && cfg.isFile() )
						{
							addLog( "---- Info for " + proj.getName() + " ----" );
							try 
							{
								BufferedReader input =  new BufferedReader(new FileReader(cfg));
								try 
								{
									String line = new String();
									while(( line = input.readLine()) != null )
										addLog( line );
								} 
								finally 
								{
									input.close();
								}
							}
							catch (Exception e1){}
							addLog( "--------------------" );
						}
					}
				}
			});
 		}
 		
 		mnuUpload.setText(Utils.getRes("act_upload"));
 		mnuUpload.setImage(m_icons[15]);
 		mnuDel.setText(Utils.getRes("act_del"));
 		mnuDel.setImage(m_icons[6]);
 		mnuCancel.setText(Utils.getRes("act_cancel"));
 		mnuCancel.setImage(m_icons[5]);
 		mnuRender.setText(Utils.getRes("act_render"));
 		mnuRender.setImage(m_icons[13]);
 		mnuDownload.setText(Utils.getRes("act_download"));
 		mnuDownload.setImage(m_icons[8]);
 		
 		// Check if upload is allowed for selected project
 		Project proj = getSelectedProject();
 		if( proj != null && proj.getState() != Project.State.UPLOADING )
 		{ 			
 			mnuUpload.setEnabled(m_projMan.isActionAllowed(proj, Project.Action.UPLOAD));
 			mnuUpload.setText(Utils.getRes("act_upload"));
 			mnuUpload.setImage(m_icons[15]);
 		}
 		// Update menu when uploading
 		else if( proj != null && proj.getState() == Project.State.UPLOADING )
 		{
 			mnuUpload.setEnabled(true);
 			mnuUpload.setText(Utils.getRes("act_upload_cancel"));
 			mnuUpload.setImage(m_icons[5]);
 		}
 		else // Not allowed
 			mnuUpload.setEnabled(m_projMan.isActionAllowed(proj, Project.Action.UPLOAD));
 		// Check if delete is enabled
 		mnuDel.setEnabled(isDeleteEnabled(proj));
 		// Check if cancel is allowed for selected project
 		mnuCancel.setEnabled(m_projMan.isActionAllowed(proj, Project.Action.CANCEL));
 		// Check if render is enabled or not
 		if( proj != null && (proj.getState() == Project.State.ONLINE || m_projMan.isActionAllowed(proj, Project.Action.RENDER)))
 		{
 			mnuRender.setEnabled(true);
 			mnuRender.setText(Utils.getRes("act_render"));
 			mnuRender.setImage(m_icons[13]); 			
 		}
 		else if( m_projMan.isActionAllowed(proj, Project.Action.PAUSE)  )
 		{
 			mnuRender.setEnabled(true);
 			mnuRender.setText(Utils.getRes("act_pause"));
 			mnuRender.setImage(m_icons[9]);
 		}
 		else
 			mnuRender.setEnabled(false);
 		// Check if download is allowed for selected project
 		if( proj != null && proj.getState() == Project.State.RENDERED && proj.getType() != Project.ProjectType.SUBPROJECT)
 			mnuDownload.setEnabled(true);
  		else if( proj != null && proj.getState() != Project.State.DOWNLOADING )
 		{ 			
 			mnuDownload.setEnabled(m_projMan.isActionAllowed(proj, Project.Action.DOWNLOAD));
 			mnuDownload.setText(Utils.getRes("act_download"));
 			mnuDownload.setImage(m_icons[8]);
 		}
 		// Update menu when downloading
 		else if( proj != null && proj.getState() == Project.State.DOWNLOADING )
 		{
 			mnuDownload.setEnabled(true);
 			mnuDownload.setText(Utils.getRes("act_download_cancel"));
 			mnuDownload.setImage(m_icons[5]);
 		} 		
 		else // Not allowed
 			mnuDownload.setEnabled(m_projMan.isActionAllowed(proj, Project.Action.DOWNLOAD));
 		
 		// The listener is fixed when the menu is built, so it matches the label the user sees.
 		if( mnuUpload.getText().compareTo(Utils.getRes("act_upload")) == 0 )
 			mnuUpload.addListener(SWT.Selection, new Listener()
 			{
 					public void handleEvent(Event event) 
 					{
 						Project proj = getSelectedProject();
 	 					if( proj != null )
 	 						actionUpload(proj);
 					}
 			});
 		else
 			mnuUpload.addListener(SWT.Selection, new Listener()
 			{
 				public void handleEvent(Event event) 
 				{
 					Project proj = getSelectedProject();
 	 				if( proj != null )
 	 					actionStopFtpTransfer(proj);
 		
 				}
 			});
 		mnuDel.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event) 
			{
				Project proj = getSelectedProject();
				if( proj != null )
					actionDelete(proj);
			}
		});	 
		mnuCancel.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event) 
			{
				Project proj = getSelectedProject();
				if( proj != null )					
					actionCancelRendering(proj);
			}
		});
		if( mnuRender.getText().compareTo(Utils.getRes("act_render")) == 0 )		
			mnuRender.addListener(SWT.Selection, new Listener()
			{
				public void handleEvent(Event event) 
				{
					Project proj = getSelectedProject();
					if( proj != null )
						actionRender(proj);
				}
			});
		else
			mnuRender.addListener(SWT.Selection, new Listener()
			{
				public void handleEvent(Event event) 
				{
					Project proj = getSelectedProject();
					if( proj != null )
						actionPause(proj);
				}
			});
		
		if( mnuDownload.getText().compareTo(Utils.getRes("act_download")) == 0 )
			mnuDownload.addListener(SWT.Selection, new Listener()
			{
				public void handleEvent(Event event) 
				{
					Project proj = getSelectedProject();
					if( proj != null )
						actionDownloadResults(proj);
				}
			});
		else
			mnuDownload.addListener(SWT.Selection, new Listener()
 			{
 				public void handleEvent(Event event) 
 				{
 					Project proj = getSelectedProject();
 	 				if( proj != null )
 	 					actionStopFtpTransfer(proj);
 		
 				}
 			});
	}

	
	/**
	 * Loads each icon and image once from img/ on the class path, along with its transparency
	 * mask. If a resource fails to load, its data stays null and the Image constructor throws; the
	 * outer catch prints that, and later entries stay null.
	 */
	private void initImages()
	{
		try
		{
			if( m_icons == null )
			{
				m_icons = new Image[m_icoFiles.length];
				for( int i = 0; i < m_icoFiles.length; i++ )
				{
					ImageData sourceData = null;
					ImageData maskData = null;
					try 
					{					
						String resourcePath = "img/" + m_icoFiles[i];	
						InputStream stream = ClassLoader.getSystemResourceAsStream(resourcePath);
						sourceData = new ImageData(stream);
						maskData = sourceData.getTransparencyMask();
					} 
					catch (Exception e) 
					{				
						e.printStackTrace();
					}
					m_icons[i] = new Image(m_parent.getDisplay(), sourceData, maskData);
				}
			}
			if( m_images == null )
			{
				m_images = new Image[m_imgFiles.length];
				for( int i = 0; i < m_imgFiles.length; i++ )
				{
					ImageData sourceData = null;
					ImageData maskData = null;
					try 
					{					
						String resourcePath = "img/" + m_imgFiles[i];	
						InputStream stream = ClassLoader.getSystemResourceAsStream(resourcePath);
						sourceData = new ImageData(stream);
						maskData = sourceData.getTransparencyMask();
					} 
					catch (Exception e) 
					{				
						e.printStackTrace();
					}
					m_images[i] = new Image(m_parent.getDisplay(), sourceData, maskData);
				}
			}			
		}
		catch(Exception e)
		{			
			e.printStackTrace();
		}
	}

	
	/**
	 * Register installation path in the Windows registry,
	 * or in the user preferences on other systems
	 */
	private void registerInstallPath()
	{
		// On Windows it stores this program's path as Location under the program's key in
		// HKEY_CURRENT_USER, creating the key when missing. Elsewhere it stores the path as
		// location in a user preferences node. Errors are printed, including a missing native
		// registry library.
		if( Utils.getOs() == OS.WIN )
		{
			try				
			{				
				RegistryKey startkey = Registry.HKEY_CURRENT_USER;
				String keypath = "SOFTWARE\\Rebus Manager";
				RegistryKey key = Registry.openSubkey(startkey, keypath, 4);
				// The key wasn't found
				if( key == null )
				{
					// Check if 'Software' key exists
					RegistryKey softwareKey = Registry.openSubkey(startkey, "Software", 2);
					// Create the product key
					if( softwareKey != null )
					{					
					  try 
					  {
						  RegistryKey productKey = softwareKey.createSubKey("Rebus Manager", "java.lang.String", 2);
						  RegStringValue data =new RegStringValue(productKey, "Location", Utils.getAppPath());
						  productKey.setValue(data);						  
					  }
					  catch (RegistryException e) 
					  {						
						  e.printStackTrace();
					  }
					}
				}
				else // Overwrite
				{
					try 
					{
						RegStringValue value = new RegStringValue(startkey, "Location", 2);
						value.setData(Utils.getAppPath());
						key.setValue(value);
					} 
					catch (Exception e) 
					{
					}
				}
			} 
			catch (Exception e) 
			{				
				e.printStackTrace();
			}
			catch( UnsatisfiedLinkError e )
			{
				e.printStackTrace();
			}
		}
		else
		{							 
			Preferences pref = Preferences.userRoot().node("com").node("rebus").node("manager");
			pref.put("location", Utils.getAppPath());
			try
			{			    
				// sync followed by flush pushes the value to the preferences backing store at
				// once.
				pref.sync();
				pref.flush();
			}
			catch (BackingStoreException e) 
			{
				e.printStackTrace();
			}
		}
	}


	//---- Public methods ------------------------------------
	

	/**
	 * Check if the user has already paid once
	 * @return
	 */
	public boolean getAlreadyPaidOnce()
	{
		return m_alreadyPaidOnce;
	}

	
	/**
	 * Set if the user has already paid once
	 * @param paid
	 */
	public void setAlreadyPaidOnce(boolean paid)
	{
		m_alreadyPaidOnce = paid;
	}

	
	/**
	 * Free images used by Rebus Manager
	 */
	private void freeImages()
	{
		// Disposes the icon and logo images loaded by initImages.
		if( m_icons != null )
			for(Image img : m_icons)
				if( img != null )
					img.dispose();
		if( m_images != null )
			for(Image img : m_images)
				if( img != null )
					img.dispose();		
	}

	
	/**
	 * Show a busy dialog
	 * @param message
	 */
	public void startBusyDialog(String message)
	{
		// Puts a new dialog in the field. addLog mirrors messages from the UI thread into
		// whichever dialog is current.
		m_busyDialog = new BusyDialog(m_parent, message);
	}

	
	/**
	 * Stop a busy dialog and deletes it
	 */
	public void stopBusyDialog()
	{
		// Does nothing when no dialog is open, which is why callers may call it without checking.
		if( m_busyDialog != null )
		{
			m_busyDialog.close();
			m_busyDialog = null;
		}
	}


	public String getLanguage()
	{
		return m_selectedLanguage;
	}
}
