package main;

import Manager.IMManager;
import Manager.PrioManager;
import Manager.ProjectManager;
import Manager.ServerProvider;
import java.util.Vector;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolItem;

import project.Project;

public class RebusManager {
	private final int TIMER_INTERVAL = 100;
	private int renderPointsTimer = 0;
	private int projectProgressTimer = 0;
	private int checkHasToRefreshTimer = 0;
	private int checkHasToRefreshFtpContent = 0;
	private final int LOG_TIMER_INTERVAL = 50;
	private boolean m_toolAutoState;
	private static final int AUTO_TIMER_INTERVAL = 100;

	// Column indices of the main table
	private static final int TBL_COL_EXPAND = 0;
	private static final int TBL_COL_PROJECT = 1;
	private static final int TBL_COL_MAPS = 2;
	private static final int TBL_COL_PRICE = 3;
	private static final int TBL_COL_AUTO = 4;
	private static final int TBL_COL_TYPE = 5;
	private static final int TBL_COL_FRAMES = 6;
	private static final int TBL_COL_STATUS = 7;
	private static final int TBL_COL_PROGRESS = 8;
	private static final int TBL_COL_OUTPUT = 9;

	private Shell m_parent;

	private Image[] m_icons;
	/**
	 * Array position is the icon index, marked every five entries, so inserting or removing a file
	 * shifts every later index; repeated files still get their own slot.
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

	
	private Image[] m_images;
	private String[] m_imgFiles =
	{
		"rebus_logo.png"
	};
	
	private PrioManager m_prioMan;
	private ProjectManager m_projMan;
	private ServerProvider m_servPro;
	private IMManager m_imManager;

	private Thread m_UpdateProgressThread = null;
	
	
	// Widgets
	private Table m_tblMain;
	private Table m_tblMaps;
	private Table m_tblInfo;
	private Table m_tblLog;
	private Table m_tblOutput;
	private Table m_tblFrameinfos;
	private Button m_resubmitButton;
	private Listener m_resubmitListener;
	private TableEditor m_resubmitTableEditor;
	private Image m_imgPreview;
	private Image m_imgNoPreview;
	private Image m_imgOutputPreview;
	private Image m_imgOutputNoPreview;
	private Canvas m_canvPreview;
	private Canvas m_canvOutputPreview;
	private Browser m_queueBrowse;
	private Label m_lblPreview;
	private Label m_lblNoOutput;
	private Label m_lblNoFrameinfo;
	private Label m_lblRp;

	private boolean m_runTimer = false;
	private boolean m_runLogTimer = false;
	private boolean m_runAutoModeTimer = false;

	private String m_user = "";
	private String m_pass = "";

	private String m_proxyHost = "";
	private int m_proxyPort = 0;
	private String m_proxyUser = "";
	private String m_proxyPass = "";
	private boolean m_proxySocksEnabled = false;
	private String m_proxyType = "HTTP";
	private String m_selectedLanguage = "en";
	private String m_CpuData = "";
	private boolean m_alreadyPaidOnce = false;
	
	private float m_currentRenderPoints = 0.0f;
	
	private Vector<LogMessage> m_logBuffer = new Vector<LogMessage>();
	
	// keep a reference to ALL the settings
	private SettingsData m_settings;

	/**
	 * Turning off ini4j escaping is a global setting, so it affects every ini4j read and write in
	 * the process, not only this manager's.
	 */
	public RebusManager(Shell parent)
	{
		// this turns off the escaping of the ini4j lib,
		// otherwise code:\rebus\sceen.sc4 becomes escaped to code:\\rebus\\sceen.sc4
		org.ini4j.Config.getGlobal().setEscape(false);
		org.ini4j.Config.getGlobal().setEscapeNewline(false);
		
		m_parent = parent;
		// The thread that constructs the manager is recorded as the main thread.
		m_mainThread = Thread.currentThread();
	}

	
	private TableItem m_itmInfoFarmInfoIdle;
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
	private boolean m_isFtpTransfer = false;
	private Project.State m_toolState = Project.State.NONE;
	private Project m_toolLastSelected = null;
	private BusyDialog m_busyDialog = null;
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
	 * Preview sizes in pixels, width by height: 120 by 80 for the scene preview, 250 by 200 for
	 * the output preview.
	 */
	public static final Point PREVIEW_SIZE = new Point(120, 80);
	public static final Point OUTPUT_PREVIEW_SIZE = new Point(250, 200);

	/**
	 * Builds a one pixel wide image as the background, which SWT tiles across the composite's
	 * width.
	 */
	public void applyGradientBG(Composite _comp) {
		Rectangle rect = _comp.getClientArea();
		// SWT rejects a zero-height image, so a collapsed client area still yields a height of 1.
		Image img = new Image(_comp.getDisplay(), 1, Math.max(1, rect.height));
		GC gc = new GC(img);
		gc.setForeground(new Color(_comp.getDisplay(), 70, 70, 70));
		gc.setBackground(new Color(_comp.getDisplay(), 22, 22, 22));

		// The vertical gradient runs from the foreground grey (70,70,70) at the top to the
		// background grey (22,22,22) at row 85, whatever the image height.
		gc.fillGradientRectangle(0, 0, 1, 85, true);
		// The GC is released before the image is handed to the composite.
		gc.dispose();
		_comp.setBackgroundImage(img);
	}

	/**
	 * Shutdown order: timers, the push download thread and its transfers, and the server provider
	 * stop before images are freed and the project folder is cleaned up.
	 */
	public void dispose()
	{
		stopTimer();
		stopPushDownloadThread();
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
			if(m_UpdateProgressThread != null)
			{
				m_UpdateProgressThread.interrupt();
				// Waits at most 2000 ms for the progress thread, so shutdown is not blocked
				// indefinitely; if the thread has not finished by then, dispose returns anyway.
				m_UpdateProgressThread.join(2000);
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
}
