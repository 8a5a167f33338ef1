package main;
import Manager.ProjectManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Vector;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.ini4j.Ini;
import org.ini4j.Profile;

import project.Project;

import utils.UnicodeReader;
import utils.Utils;

public class RebusManager
{
	public enum OS { UNKNOWN, WIN, MAC }
	public enum LoginResult { UNKNOWN, CANCEL, LOGIN_REQUEST, LOGGED_IN }
	public enum LogState { NORMAL, SUCCESS, WARNING, ERROR }
	
	private SettingsData m_settings;
	private ProjectManager m_projMan;
	private Shell m_parent;

	
	private boolean autoLogin(boolean skipSavedLogin)
	{
		LoginResult loginState = LoginResult.UNKNOWN;
		String[] loginInfo = { "" , "" };
			if (!skipSavedLogin) {
				loginInfo = readLoginInfo();
			}
			// Blank saved credentials or a failed validation fall back to the login dialog, which
			// repeats while it returns LOGIN_REQUEST.
			if (loginInfo[0].trim().length() == 0 || loginInfo[1].trim().length() == 0    
				|| !validateLogin(loginInfo[0], loginInfo[1])) 
			{
				while ((loginState = displayLogin()) == LoginResult.LOGIN_REQUEST) ;
				if (loginState == LoginResult.LOGGED_IN) {
					// Plugin configs are written only after a successful interactive login.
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
	private String[] readLoginInfo()
	{
		String[] loginInfo = { "" , "" };
		try {
			Ini ini = new Ini(new BufferedReader(new UnicodeReader(new FileInputStream(getIniFilename()), "UTF-8")));
	        Profile.Section sec = ini.get("login");
	        loginInfo[0] = sec.get("user");
	        loginInfo[1] = sec.get("pass");
	        // Missing keys become empty strings before decryptPW. An unreadable file leaves both
	        // values empty, so autoLogin shows the dialog.
	        loginInfo[0] = loginInfo[0] == null ? "" : loginInfo[0];
	        loginInfo[1] = loginInfo[1] == null ? "" : loginInfo[1];
	        loginInfo[1] = Utils.decryptPW(loginInfo[1]);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return loginInfo;
	}
	
	private String readLanguageInfo() 
	{
		// Stays "en" if the file cannot be read, since every exception is caught.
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
	
	private SettingsData readSettingsInfo()
	{
		SettingsData data = new SettingsData();
		try {
			boolean firstRun = false;
			File fSettings = new File(getIniFilename());
			// A missing ini file is created before it is read.
			if (fSettings == null || !fSettings.exists() || !fSettings.isFile()) {
				createIniFile();
			}
			Ini ini = new Ini(new BufferedReader(new UnicodeReader(new FileInputStream(getIniFilename()), "UTF-8")));
	        Profile.Section secFirst = ini.get("general");
	        if (secFirst == null) {
	        	secFirst = ini.add("general");
	        }
	        if (secFirst.containsKey("firstrun")) {
	        	firstRun = secFirst.get("firstrun").compareTo("1") == 0;
	        }
	        else {
	        	secFirst.put("firstrun", "1");
	        	firstRun = true;
	        	// firstrun=1 is saved at once, so if the program stops before setup finishes,
	        	// setup runs again on the next start.
	        	ini.store(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getIniFilename()), "UTF-8")));
	        }
	        if (secFirst.containsKey("language")) {
	        	data.language = secFirst.get("language");
	        }
	        
	        Profile.Section sec = ini.get("settings");
	        if (sec == null) {
	        	// A missing settings section counts as a first run. The section is added and
	        	// saved.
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
	            // A missing or unparsable count becomes 0, which forces first-run setup below. For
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
	        	// A missing or nonexistent localdir falls back to RebusManagerProjects in the
	        	// user's home folder and triggers first-run setup.
	        	localDir = System.getProperty("user.home").concat(File.separator).concat("RebusManagerProjects");
	        	File f = new File(localDir);
	        	if (f == null || !f.exists()) {
	        		// If the default folder cannot be created, data is returned early without the
	        		// plugin update or the settings dialog.
	        		if (!f.mkdir()) {
	        			//folder could not be created, assume no rights
	        			return data;
	        		}
	        	}
	    		data.localDir = localDir;
	        }
	        boolean bNewPlugs = downloadUpdatedPlugins(false);
	        // |= evaluates both calls, so both plugin sets are always checked for updates.
	        bNewPlugs |= downloadUpdatedPlugins(true);
	        
	        File fUpdate = new File(Utils.getAppDir().concat(File.separator).concat("update.txt"));
	        // Copying and writing plugin configs runs when an update.txt marker exists or new
	        // plugins were downloaded. The marker is then deleted so this runs once per update.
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
	        	// The dialog is shown again until the chosen local folder is writable.
	        	while (!Utils.isLocalFolderWritable(data.localDir)) {
	        		MessageBox mb = new MessageBox(m_parent, SWT.ICON_ERROR);
	        		mb.setMessage(Utils.getRes("msgbox_localdir_noaccess").concat(data.localDir));
	        		addLog(Utils.getRes("msgbox_localdir_noaccess").concat(data.localDir), LogState.ERROR);
	        		mb.open();
	        		data = displaySettingsDialog(data, true);
	        	}
	        	if (data.paths.length > 0) {
	        		copyPlugins(data);
	        		writePluginConfigs(data);
	        		// firstrun is cleared only when at least one path was chosen. Otherwise the
	        		// settings dialog comes back on the next start.
	        		secFirst.put("firstrun", "0");
	        		// This stores the ini object read at the start of this method, so it must come
	        		// before writeSettingsInfo, which re-reads the file. In the reverse order,
	        		// this stale copy would overwrite the settings just written.
	        		ini.store(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getIniFilename()), "UTF-8")));
	        	}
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
	
	private boolean writeSettingsInfo(SettingsData data)
	{
		if (data == null) {
			return false;
		}
		try {
			Ini ini = new Ini(new BufferedReader(new UnicodeReader(new FileInputStream(getIniFilename()), "UTF-8")));
	        Profile.Section sec = ini.get("settings");
	        // Returns false without writing if the settings section is missing.
	        if (sec == null) { return false; }
	        // Paths are stored as path0..pathN-1 plus their count. Readers stop at the count, so
	        // older higher-numbered entries are ignored.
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
	
	private boolean writeLoginInfo(String user, String pass)
	{
		try {
			Ini ini = new Ini(new BufferedReader(new UnicodeReader(new FileInputStream(getIniFilename()), "UTF-8")));
			Profile.Section sec = ini.get("login");
			sec.put("user", user);
			// The password is stored via encryptPW, and readLoginInfo reverses it with decryptPW.
			sec.put("pass", Utils.encryptPW(pass));
			ini.store(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getIniFilename()), "UTF-8")));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	private void cleanupProjectFolder()
	{
		try {
			String s = getLocalDir();
			File dir = new File(s);
			Vector<Project> projs = m_projMan.getAllProjects();
			boolean bFound;
			
			//delete obsolete screenshots
			for (File f : dir.listFiles()) {
				if (f.getName().endsWith(".jpg")) {
					// The ".jpg" suffix is cut off. For example, "scene.mxs.jpg" is kept only if a
					// project's file name is "scene.mxs".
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
					// A preview entry is deleted when the local dir has no file of the same name.
					File projfile = new File(dir+File.separator+f.getName());
					if (!projfile.exists()) {
						File output_preview = new File(previewdir+File.separator+f.getName()); 
						Utils.deleteDirectoryRecursive(output_preview);
					}
				}
			}
		} catch (Exception e) {
			// A missing local dir, which makes listFiles return null, ends up here, so cleanup is
			// skipped.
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
			// A preset import type starts the wizard on the file page. A null type opens the
			// wizard from the start.
			return actionImport(ImportDialog.ImportPage.PAGE_FILE, iPreData);
		}
		return actionImport(null, null);
	}
	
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

	public boolean actionImport(ImportDialog.ImportPage page, ImportData data)
	{
		boolean success = false;
		File[] lstFiles = (File[])null;
		
		ImportData iPostData = displayImportWizard(page, data);
		// A null result means the wizard was cancelled, and false is returned.
		if (iPostData != null) {
		
			String projName = "";
			File f = null;
			String projFolder = "";
			String imgName = "";
			// Every early return below calls stopBusyDialog so the busy dialog is closed on all
			// exits.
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
										
										if (tmpFilename.lastIndexOf("\\") != -1 || tmpFilename.lastIndexOf("/") != -1) {
											File fTmp = new File(tmpFilename);
											if (fTmp != null && fTmp.exists() && fTmp.isFile()) {
												// Sequence .mxs files whose path starts with the
												// filtered sequence name are copied with spaces
												// replaced by underscores.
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
											// A bare file name is resolved against the folder of
											// the selected main file.
											if (f.getParent() != null) {
												tmpFilename = f.getParent().concat(File.separator).concat(tmpFilename);
												File fTmp = new File(tmpFilename);
												if (fTmp != null && fTmp.exists() && fTmp.isFile()) {
													//use .mxs instead temp filename
													if (tmpFilename.toLowerCase().compareTo(iPostData.filePath.toLowerCase()) == 0
														&& iPostData.importType != ImportData.ImportType.MAXWELL_SEQUENCE) 
													{
														// The main scene is renamed to the project name with
														// its extension replaced. For example, projName
														// "car.mxp" gives tex/car.mxs. Sequences keep their
														// own file names.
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
						// The project marker must not exist yet. An existing one is logged, and no
						// files are written.
						File fMxp = new File(getLocalDir()+File.separator+projName);
						if (fMxp.exists()) {
							addLog("If that ever happens vamp is a bad programmer", LogState.ERROR);
						}
						else {
							// Every listed file must have been copied. Otherwise the file list is
							// treated as invalid.
							if (vecTmpMxsFiles.size() == iPostData.mxwFiles.length) {
								// A non-numeric version skips the extra-file copy. Only versions
								// below 1.8 need it.
								if (Utils.isFloatNumber(iPostData.mxwVersion)) {
									float mxwVersion = Float.parseFloat(iPostData.mxwVersion);
									if (mxwVersion < 1.8) {
										if (!Utils.copyMxwExtraFiles(vecTmpMxsFiles, projFolder)) {
											stopBusyDialog();
											return false;
										}
									}
								}
								lstFiles = vecTmpMxsFiles.toArray( new File[vecTmpMxsFiles.size()] );
								// The project marker file in the local dir holds only the current
								// date.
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
						// Fry files go into the shared tex folder, not the local dir root.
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
							String exename = "";
							if (Utils.getOs() == OS.WIN) {
								exename = Utils.getRes("dlg_import_filter_indigo_console_pc");
							} 
							else if (Utils.getOs() == OS.MAC) {
								exename = Utils.getRes("dlg_import_filter_indigo_console_mac");
							}
							String exepath = "";
							// Validation needs the console executable in the same folder as the
							// configured Indigo executable. Its name depends on the OS.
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
							// A leftover indigo_temp folder is removed first, so old output cannot
							// pass for the result of this unpack.
							File tempDir = new File(getLocalDir().concat(File.separator).concat("indigo_temp"));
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
						    	// Only standard output of the console is relayed to the log.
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
							
							// The temp folder is removed after validation, so it does not stay in
							// the local dir.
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
			
			// && short-circuits, so the config and preview image are written only after the
			// type-specific copy succeeded.
			success = success && writeStandaloneConfig(iPostData, projName, lstFiles);

			// The preview is saved as <projName>.jpg, the name cleanupProjectFolder matches
			// against project file names.
			success = success && Utils.writeResourceImage(imgName, getLocalDir().concat(File.separator).concat(projName).concat(".jpg"));
			if (success) {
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
}
