package main;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Vector;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import utils.Utils;

public class RebusManager 
{
	// fields
	private BusyDialog m_busyDialog = null;
	
	// enums
	public enum LogState { NORMAL, SUCCESS, WARNING, ERROR};
	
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
		stFarmjs = stFarmjs.replaceAll("__plugindir__", (dest +  File.separator).replace("\\", "\\\\\\\\"));  
		stRebusjs = stRebusjs.replaceAll("__farmjs__", (dest + File.separator + "farm.js").replace("\\", "\\\\\\\\\\\\\\\\"));  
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
	
	private void copyMayaUserSetup(String srcFile, String destFolder)
	{
		String stUserSetupCode = Utils.getFileContents(srcFile);
		if(stUserSetupCode == null || stUserSetupCode.length() == 0)
		{
			addLog(stUserSetupCode + Utils.getRes("log_maya_not_found"), LogState.ERROR);
			return;
		}
		
		stUserSetupCode = stUserSetupCode.replaceAll("__scriptpath__", destFolder.replace("\\", "/"));
		try 
		{
			File userSetupFile = new File(new File(destFolder).getParent() + File.separator + "userSetup.py");
			if(userSetupFile.exists())
			{
				String conts = Utils.getFileContents(userSetupFile.getPath());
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
					int sep1 = line.indexOf("'");
					int sep2 = line.indexOf("'", sep1 + 1);
					String missingTexPath = line.substring(sep1 + 1, sep2);
					missingFiles.add(missingTexPath);						
				}
				errorCount++;
			}
					
			error.close();					
			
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
				if(msg_state == SWT.IGNORE)
				{
					// replace the missing textures by dummies and validate again
					if(copyIndigoDummyTextures(missingFiles, fIndigoSrc.getParent()))
					{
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
	
	private boolean downloadUpdatedPlugins(boolean bSecond)
	{
		boolean bDownloaded = false;
		// first we download the version file which contains the version of the latest plugins, then we check if we 
		// have to download them.
		String stPluginsVersion = Utils.getUrlResult(bSecond 
			? "https://www.render-service.example/downloads/plugins2_version.cfg" 
			: "https://www.render-service.example/downloads/plugins_version.cfg");
		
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
						? "https://www.render-service.example/downloads/plugins2.zip" 
						: "https://www.render-service.example/downloads/plugins.zip", 
						fPlugins.getPath(), new Utils.ProgressCallback() 
					{
						public void callback(int cnt, int length) {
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
	
	private void downloadNewSupportedPlugsCfgs(SettingsData data)
	{
		// first we download the version file which contains the version of the latest max_plugs.cfg, then we check if we 
		// have to download it.
		String stMaxPlugsCfgVersion = Utils.getUrlResult("https://www.render-service.example/downloads/max_plugs_version.cfg");
		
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
				fMaxPlugsVersion.createNewFile();
				FileWriter fw = new FileWriter(fMaxPlugsVersion);
				fw.write(stMaxPlugsCfgVersion);
				fw.close();	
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
			
			String stMaxPlugsCfg = Utils.getUrlResult("https://www.render-service.example/downloads/max_plugs.cfg");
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
		
		
		String stC4DPlugsCfgVersion = Utils.getUrlResult("https://www.render-service.example/downloads/c4d_plugs_version.cfg");
		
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
				fC4DPlugsVersion.createNewFile();
				FileWriter fw = new FileWriter(fC4DPlugsVersion);
				fw.write(stC4DPlugsCfgVersion);
				fw.close();	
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
			
			String stC4DPlugsCfg = Utils.getUrlResult("https://www.render-service.example/downloads/c4d_plugs.cfg");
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
}
