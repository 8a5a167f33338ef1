package main;

import Manager.IMManager;
import Manager.PrioManager;
import Manager.ProjectManager;
import Manager.ServerProvider;

import com.enterprisedt.util.license.License;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import project.Project;
import utils.Utils;

public class RebusManager {
  public static final Point PREVIEW_SIZE = new Point(120, 80);
  public static final Point OUTPUT_PREVIEW_SIZE = new Point(250, 200);

  private Shell m_parent;

  private Image[] m_icons;
  private Image[] m_images;

  private PrioManager  m_prioMan;
  private ProjectManager m_projMan;
  private ServerProvider m_servPro;
  private IMManager      m_imManager;

  private Table   m_tblMain;
  private Table   m_tblMaps;
  private Table   m_tblInfo;
  private Table   m_tblLog;
  private Table   m_tblOutput;
  private Table   m_tblFrameinfos;

  private Image   m_imgPreview;
  private Image   m_imgNoPreview;
  private Image   m_imgOutputPreview;
  private Image   m_imgOutputNoPreview;
  private Canvas  m_canvPreview;
  private Canvas  m_canvOutputPreview;

  private Browser m_queueBrowse;

  private Label   m_lblPreview;
  private Label   m_lblNoOutput;
  private Label   m_lblNoFrameinfo;
  private Label   m_lblRp;

  private String  m_selectedLanguage = "en";

  private SettingsData m_settings;

  private ToolItem m_toiUpload;
  private ToolItem m_toiRender;
  private ToolItem m_toiDownload;
  private ToolItem m_toiDelete;
  private ToolItem m_toiPay;
  private ToolItem m_toiCancel;
  private ToolItem m_toiRefresh;
  private ToolItem m_toiImport;

  private MenuItem m_mnuOptionsRefresh;
  private MenuItem m_mnuEditUpload;
  private MenuItem m_mnuEditRender;
  private MenuItem m_mnuEditCancel;
  private MenuItem m_mnuAccountPay;
  private MenuItem m_mnuEditDeleteBoth;
  private MenuItem m_mnuEditDeleteAllBoth;
  private MenuItem m_mnuEditDownload;
  private MenuItem m_mnuAccChange;

  /**
   * Builds the whole main window on m_parent, which must already be set. It creates the managers,
   * the toolbar, the menu bar, the project table, the tab folder and the log area. It runs once:
   * every widget and listener is added again on each call.
   */
  public void init() {
    // set license
    License.setLicenseDetails("LicenseOwner", "YOUR_LICENSE_KEY");
    // Runs before any resource string is fetched further down, replacing the "en" default.
    m_selectedLanguage = readLanguageInfo();
    m_settings = new SettingsData();
    m_projMan = new ProjectManager();
    m_servPro = new ServerProvider();

    m_imManager = new IMManager();
    m_prioMan = new PrioManager();
    // Must run before any m_icons or m_images access below. This method reads m_icons up to index
    // 34 and m_images[0].
    initImages();

    GridLayout layout = new GridLayout();
    // Three columns. The toolbar, m_lblRp and the logo canvas are created in that order, so they
    // fill the first row; widget creation order decides grid position.
    layout.numColumns = 3;
    layout.marginTop = 15;
    m_parent.setLayout(layout);
    m_parent.setSize(1024, 750);

    m_parent.setText(Utils.getRes("title"));
    m_parent.setImage(m_icons[1]);

    // Controls that have no background of their own inherit the shell's background. That is what
    // the gradient applied next shows through.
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
    m_toiUpload.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event e) {
        Project proj = getSelectedProject();
        if (proj != null) {
          // The tooltip text doubles as the button's mode. Only an exact match with the
          // "tooltip_upload" resource means upload; any other text makes the same click stop the
          // running transfer. Code that switches modes must set exactly these resource strings.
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
    m_toiDownload.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event e) {
        Project proj = getSelectedProject();
        if (proj != null) {
          // Same mode check as upload: the exact "tooltip_download" text downloads, and any other
          // text stops the transfer.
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
    m_toiRender.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event e) {
        Project proj = getSelectedProject();
        if (proj != null) {
          // The exact "tooltip_render" text starts rendering, and any other text pauses it. The
          // toolbar and the Edit menu each keep this state in their own text.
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
    m_toiImport.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event e) {
        // This handler opens no busy dialog itself; any dialog still open after actionImport
        // returns is closed here.
        actionImport();
        stopBusyDialog();
      }
    });
    new ToolItem(toolMain, SWT.SEPARATOR);
    m_toiPay = new ToolItem(toolMain, SWT.PUSH);
    m_toiPay.setImage(m_icons[10]);
    m_toiPay.setDisabledImage(m_icons[30]);
    m_toiPay.setToolTipText(Utils.getRes("tooltip_pay"));
    m_toiPay.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event e) {
        // No null check here, unlike the other actions: actionPay is also called with null when no
        // project is selected.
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
    m_mnuEditUpload.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event e) {
        Project proj = getSelectedProject();
        if (proj != null) {
          // The menu item's label plays the same mode role as the toolbar tooltip. Only the exact
          // "act_upload" text uploads; anything else stops the transfer.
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
    m_mnuEditRender.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event e) {
        Project proj = getSelectedProject();
        if (proj != null) {
          // The exact "act_render" label renders, and any other label pauses.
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
    m_mnuEditDeleteAllBoth.setEnabled(true);
    m_mnuEditDeleteAllBoth.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event e) {
        // Works on all finished projects, so it needs no selected project.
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
          // The exact "act_download" label downloads, and any other label stops the transfer.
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

    // Called only once every tool and menu item field has been assigned, so none of them is still
    // null at this point.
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
    Font initFont = m_lblRp.getFont();
    // getFontData returns copies, so editing them leaves the label's current font untouched. The
    // new bold 14-point font only takes effect through setFont below.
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
    Canvas canvLogo = new Canvas(m_parent, SWT.CENTER | SWT.SHADOW_OUT);
    canvLogo.setLayoutData(gd_logo);
    canvLogo.addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        // Drawn 20 pixels above the canvas origin, so the top 20 rows of the image are cut off.
        // The canvas asks for at least 219x85.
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
    final SashForm sFormV = new SashForm(m_parent, SWT.VERTICAL);
    sFormV.setLayoutData(gd_sFormV);
    GridData gd_sFormH = new GridData();
    gd_sFormH.horizontalSpan = 3;
    gd_sFormH.grabExcessVerticalSpace = true;
    gd_sFormH.grabExcessHorizontalSpace = true;
    gd_sFormH.verticalAlignment = SWT.FILL;
    gd_sFormH.horizontalAlignment = SWT.FILL;
    final SashForm sFormH = new SashForm(sFormV, SWT.HORIZONTAL);
    sFormH.setLayoutData(gd_sFormH);
    // SINGLE selection: getSelectedProject can only ever see one row.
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
    // Cells are addressed by creation index, not by on-screen order. Moving a moveable column does
    // not change indices, but inserting or reordering columns here shifts every index after it.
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
    // Zero width and not resizable, so this column never shows, yet it keeps its index slot for
    // the columns after it.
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
    m_tblMain.addListener(SWT.MouseDown, new Listener() {
      @Override
      public void handleEvent(Event e) {
        onTableCellClick(e);
      }
    });
    m_tblMain.addListener(SWT.MouseMove, new Listener() {
      public void handleEvent(Event e) {
        onTableCellMouseMove(e);
      }
    });
    m_tblMain.addListener(SWT.MouseExit, new Listener() {
      public void handleEvent(Event e) {
        // Restores the arrow cursor when the pointer leaves the table, so no cursor set over a
        // cell stays in place outside it.
        m_tblMain.setCursor(m_parent.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
      }
    });
    m_tblMain.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event event) {
        onTableProjCellSelect(event);
      }
    });
    m_tblMain.addListener(SWT.KeyUp, new Listener() {
      public void handleEvent(Event event) {
        onTableCellKeyUp(event);
      }
    });

    // Second child of sFormH, so it takes the second weight in every setWeights call on that sash.
    final TabFolder tabMain = new TabFolder(sFormH, SWT.NONE);
    Composite compTabInfo = new Composite(tabMain, SWT.NONE);
    compTabInfo.setLayout(new GridLayout());
    final Composite compTabOutput = new Composite(tabMain, SWT.NONE);
    compTabOutput.setLayout(new GridLayout());
    final Composite compTabFrameinfo = new Composite(tabMain, SWT.NONE);
    compTabFrameinfo.setLayout(new GridLayout());

    // Gray 120x80 placeholder, matching PREVIEW_SIZE, shown until a real preview is loaded.
    m_imgNoPreview = new Image(m_parent.getDisplay(), PREVIEW_SIZE.x, PREVIEW_SIZE.y);
    GC gc = new GC(m_imgNoPreview);
    gc.setBackground(Main.rebusManager.getDisplay().getSystemColor(SWT.COLOR_GRAY));
    gc.fillRectangle(m_imgNoPreview.getBounds());
    // The GC is only needed for the single fill. Disposing it releases its native handle before
    // the image is drawn anywhere.
    gc.dispose();
    // m_imgPreview starts as the same object as the placeholder. Disposing the current preview
    // must therefore spare this shared image, or every later paint draws a disposed image.
    m_imgPreview = m_imgNoPreview;
    GridData gdCanvPrev = new GridData();
    gdCanvPrev.minimumHeight = PREVIEW_SIZE.y;
    // Height hint and minimums equal the preview size, so the canvas is exactly 120x80 and the
    // image drawn at 0,0 fills it.
    gdCanvPrev.heightHint = PREVIEW_SIZE.y;
    gdCanvPrev.minimumWidth = PREVIEW_SIZE.x;
    gdCanvPrev.grabExcessHorizontalSpace = true;
    gdCanvPrev.verticalAlignment = SWT.BEGINNING;
    gdCanvPrev.horizontalAlignment = SWT.CENTER;
    gdCanvPrev.verticalIndent = 20;
    m_canvPreview = new Canvas(compTabInfo, SWT.BORDER);
    m_canvPreview.addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        // Any failure while drawing is swallowed so a paint event never throws. The canvas then
        // simply stays blank for that paint.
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

    m_queueBrowse = new Browser(compTabInfo, SWT.PUSH);
    GridData gdLblQueueText = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
    gdLblQueueText.heightHint = 150;
    gdLblQueueText.widthHint = 100;
    m_queueBrowse.setLayoutData(gdLblQueueText);
    m_queueBrowse.setBackground(Main.rebusManager.getDisplay().getSystemColor(SWT.COLOR_WHITE));

    m_tblMaps = new Table(tabMain, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
    m_tblMaps.setHeaderVisible(false);
    m_tblMaps.setLinesVisible(true);
    TableColumn tcolMapData = new TableColumn(m_tblMaps, SWT.NONE);
    tcolMapData.setWidth(250);

    // Same gray placeholder pattern at 250x200. m_imgOutputPreview starts as the same object, so
    // it never holds null at this point.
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
    lnkOutputRefresh.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event e) {
        startBusyDialog(Utils.getRes("dlg_busy_updateoutput"));
        Project proj = getSelectedProject();
        if (proj != null) {
          proj.updateOutputFiles();
          String[] output = proj.getOutputFiles();
          // Both null and an empty array count as "no output": the table and canvas are hidden and
          // only the label is shown.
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
    m_canvOutputPreview.addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        // Paints nothing while no output preview is set.
        if (m_imgOutputPreview != null) {
          e.gc.drawImage(m_imgOutputPreview, 0, 0);
        }
      }
    });
    // The output canvas and table start hidden and appear only after a refresh finds at least one
    // output file.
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
            // displayFrameinfos is also called here with a null or empty array while the table is
            // hidden, so it must accept both.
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
    // Hidden until a refresh returns at least one frame info.
    m_tblFrameinfos.setVisible(false);
    m_tblFrameinfos.setLayoutData(gdTblFrameinfo);
    m_tblFrameinfos.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event event) {
        onTableFrameinfoCellSelect();
      }
    });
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
    TableColumn tcolMore = new TableColumn(m_tblFrameinfos, SWT.NONE);
    tcolMore.setText("");

    // Info Tab
    TabItem tabInfo = new TabItem(tabMain, SWT.NONE);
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
    Composite compLog = new Composite(sFormV, SWT.NONE);
    compLog.setLayout(layCompLog);
    GridData gdLog = new GridData();
    gdLog.verticalAlignment = SWT.FILL;
    gdLog.horizontalAlignment = SWT.FILL;
    gdLog.grabExcessVerticalSpace = true;
    gdLog.grabExcessHorizontalSpace = true;
    gdLog.horizontalSpan = 1;
    // Spans two rows of the two-column layout. The log table fills column one beside both buttons:
    // save in row one, clear in row two.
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
        m_tblLog.removeAll();
      }
    });
    // SashForm needs exactly one weight per child. sFormV has two children, sFormH then compLog,
    // so the tables get 3/4 of the height and the log gets 1/4. Adding a child here means adding a
    // weight.
    sFormV.setWeights(new int[] { 3, 1 });
    // The project table gets 2/3 of the width and the tab folder 1/3 until the first resize
    // adjusts it.
    sFormH.setWeights(new int[] { 2, 1 });

    m_parent.addListener(SWT.Resize, new Listener() {
      public void handleEvent(Event e) {
        // keep the tab folder at its width while the window is resized
        int cw = m_parent.getClientArea().width;
        int tw = tabMain.getClientArea().width;
        // Adjusts only when the tab folder has a width and the gap is between 50 and 660 pixels.
        // With cw=900 and tw=300 the weights become {600, 280}, about 32% for the tabs. With
        // cw=1024 and tw=300 the gap is 724, so the weights stay as they are.
        if (tw > 0 && cw - tw > 50 && cw - tw < 660)
          sFormH.setWeights(new int[] { cw - tw, 280 });
        // Re-applied on every resize of the shell, the same call made once during setup.
        applyGradientBG((Composite) e.widget);
      }
    });

    // Started last, after m_tblLog exists.
    startLogTimer();
  }

}
