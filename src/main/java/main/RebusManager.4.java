package main;

import Manager.ProjectManager;
import Manager.ServerProvider;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import utils.Utils;

/**
 * Main window controller: settings and account changes, plugin installation into the configured
 * host applications, and project refresh. Most actions are refused while m_isFtpTransfer is true.
 */
public class RebusManager {
	public static enum LogState {NORMAL, SUCCESS, WARNING, ERROR};
	
	private Shell m_parent;
	private ProjectManager m_projMan;
	private ServerProvider m_servPro;
	private Table m_tblMain;
	private Label m_lblRp;
	
	/**
	 * While true, settings changes, account changes and project refresh are refused with a logged
	 * error.
	 */
	private boolean m_isFtpTransfer = false;
	private String m_user = "";
	private String m_pass = "";
	private boolean m_alreadyPaidOnce = false;
	private float m_currentRenderPoints = 0;
		
	private SettingsData m_settings;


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
		
		// Paths count as equal only if both arrays have the same length and every entry matches in
		// order. mxclPath is folded in below, so a Maxwell change also triggers a reinstall.
		boolean equalPaths = newSettings.paths.length == m_settings.paths.length;
		if (equalPaths) {
			for (int i = 0; i < newSettings.paths.length; i++)
				equalPaths &= newSettings.paths[i].compareTo(m_settings.paths[i]) == 0;
		}
		equalPaths &= newSettings.mxclPath.compareTo(m_settings.mxclPath) == 0;
		boolean equalLocalDir = newSettings.localDir.compareTo(m_settings.localDir) == 0;
		
		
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
			// Reopens the settings dialog until the local folder is writable; first-run mode is
			// used only when no application paths are configured.
			actionChangeSettings(m_settings.paths.length == 0);
		}
		
		//if new local folder - logout 
		if (!equalLocalDir) {
			stopTimer();
			stopPushDownloadThread();
			m_projMan.reset();
			displayProjects();
			actionStart();
		}
		// Settings are written last, after any plugin install and restart above.
		writeSettingsInfo(m_settings);
	}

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

	@SuppressWarnings("deprecation")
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
		
		// The paid-once flag belongs to the account, so it is cleared before switching.
		m_alreadyPaidOnce = false;

		stopTimer();
		stopPushDownloadThread();

		if (m_servPro != null) {
			m_servPro.stopAll();
		}
		
		m_projMan.reset();
		displayProjects();
		
		m_lblRp.setText(Utils.getRes("lbl_rp_pre") + " " + Utils.formatFloat(new Float(0)));
		
		// Credentials are blanked so autoLogin runs without the previous account. If it fails, the
		// old ones are put back before actionStart.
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

	private void displayAboutDialog() {
		AboutDialog ad = new AboutDialog(m_parent);
		if (ad.getUpdate()) {
			UpdateManager updateManager = new UpdateManager(m_parent);
			if (!updateManager.checkForUpdate()) {
				MessageBox msgBox = new MessageBox(m_parent, SWT.ICON_INFORMATION | SWT.OK);
				msgBox.setMessage(Utils.getRes("msgbox_cur_version"));
				msgBox.open();
			} else {
				// A found update disposes the dialog and closes the main shell.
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
	
	public boolean resumeDialog(String stMessage){
		MessageBox messageBox = new MessageBox(m_parent, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
	    messageBox.setMessage(stMessage);
	    messageBox.setText("Resume");

	   int i = messageBox.open();

	    // Only an explicit Yes resumes; No or closing the box returns false.
	    if (i == SWT.YES)
	      return true;
	    return false;
	}
	
	private void updateProjects() {
		if (m_tblMain == null)
			return;
		
		if(m_isFtpTransfer) {
			addLog(Utils.getRes("log_refresh_updown"), LogState.ERROR);
			return;
		}
		addLog(Utils.getRes("log_import_local"));

		// Priority lists and the table are refreshed only when the project manager reports a
		// successful update.
		if(m_projMan.updateProjects()){
			Main.rebusManager.getPrioManager().updatePrioLists();
			displayProjects();

			if (m_lblRp != null && m_servPro != null) {
				m_currentRenderPoints = m_servPro.getRenderPoints();
				m_lblRp.setText(Utils.getRes("lbl_rp_pre") + " " + Utils.formatFloat(new Float(m_currentRenderPoints)));
				addLog(String.format(Utils.getRes("log_import_local_done"), m_projMan.getProjectCount()));
				} else {
					addLog("Renderpoints could not be read.", LogState.ERROR);
				}
		}
	}

	private boolean copyPlugins(SettingsData data) {
		boolean success = true;
		Vector<String> failedList = new Vector<String>();
		
		// Paths that don't exist on disk are skipped and neither count as failures nor appear in
		// failedList.
		for (int i = 0; i < data.paths.length; i++) {
			File f = new File(data.paths[i]);
			if (!(f == null) && f.exists()) {
				boolean bCopyDirs = true;
				String path = data.paths[i];
				String plugPath = "";
				String plugPaths[] = null;
				// Each branch appends its application folder. For example, a Cinema 4D path gives
				// "<appDir>/plugins/Cinema4D".
				String srcPath = Utils.getAppDir().concat(File.separator).concat("plugins").concat(File.separator);
				if (Utils.isC4DPath(path)) {
					plugPath = Utils.getC4DPlugPath(path);

					Utils.deleteOldC4DPlugPath(path);
					plugPaths = Utils.getC4DPlugPaths(path);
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
					// XSI is installed by copyXSIPlugin instead of the directory copy below, and
					// its result feeds success directly.
					bCopyDirs = false;
					plugPath = Utils.getXSIPlugPath(path);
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
					// Indigo paths get no plugin copy.
					continue;
				}
				try {
					if (bCopyDirs) {
						// When Cinema 4D reports per-user plugin folders, the plugin goes into
						// each of them. Otherwise it goes into the single plugPath.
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
		if (data.mxclPath != null) {
			File f = new File(data.mxclPath);
			if (!(f == null) && f.exists()) {
				String srcPath = Utils.getAppDir().concat(File.separator).concat("plugins").concat(File.separator);
				srcPath = srcPath.concat("maxwell");
				File destFolder = new File(Utils.getMaxwellPlugPath(data.mxclPath));
				if (destFolder.exists() && destFolder.isDirectory()) {
					// Maxwell copy errors are ignored and don't change success.
					try {
						Utils.copyFile(new File(srcPath, "SendToRebusManager.png"), new File(destFolder, "SendToRebusManager.png"));
						Utils.copyFile(new File(srcPath, "SendToRebusManager.py"), new File(destFolder, "SendToRebusManager.py"));
					} catch (IOException e) {
					}
				}
			}
		}
		
		// The result box is shown only when application paths exist, even if only the Maxwell copy
		// ran.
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
		
		// The marker file exists exactly when the last install failed. A success deletes it and a
		// failure recreates it empty.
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
		boolean bCfg = false;
		boolean bCfgExt = false;
		File folder = null;
		File cfgFile = null;
		String path = System.getProperty("user.home") + File.separator + ".NewTek" + File.separator + "LightWave";
		folder = new File(path);
		//go through directory, find files
		if (folder.isDirectory()){
			// Scans every version folder under ~/.NewTek/LightWave for the LightWave 10 and 11
			// main and extension configs.
			for (String subdir : folder.list()) {
				File sub = new File(path + File.separator + subdir);
				if (sub.isDirectory()) {
					for (String f : sub.list()) {
						if (f.compareToIgnoreCase("LW10.cfg") == 0 || f.compareToIgnoreCase("LW10-64.cfg") == 0 ||
							f.compareToIgnoreCase("LW11.cfg") == 0 || f.compareToIgnoreCase("LW11-64.cfg") == 0) {
							cfgFile = new File(path + File.separator + subdir + File.separator + f);
							editLwvCfgFile(cfgFile);
							bCfg = true;
						}
						if (f.compareToIgnoreCase("LWEXT10.cfg") == 0 || f.compareToIgnoreCase("LWEXT11.cfg") == 0) {
							cfgFile = new File(path + File.separator + subdir + File.separator + f);
							// 32-bit extension configs point at farm.p, and the -64 variants at
							// farm64.p.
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
			// Mac extension configs take a fixed relative plugin path instead of plugpath.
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
			// LightWave 9 extension configs take plugpath itself with no file name appended.
			editLwvCfgExtFile(cfgFile, plugpath);
			bCfgExt = true;
		}
			
		path = System.getProperty("user.home") + File.separator + "LWEXT9-64.cfg";
		cfgFile = new File(path);
		if (cfgFile.exists() && !cfgFile.isDirectory()) {
			editLwvCfgExtFile(cfgFile, plugpath);
			bCfgExt = true;
		}
		
		// An error is logged unless at least one main config and at least one extension config
		// were edited.
		if (!bCfgExt || !bCfg) {
			Main.rebusManager.addLog(Utils.getRes("log_lightwave_config_not_added"), LogState.ERROR);
		}
	}
}
