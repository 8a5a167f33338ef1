/*
 * Finds installed 3D applications by collecting candidate directories and then keeping only known
 * program files that exist in them. Registry lookups supply install directories, and LightWave
 * config files and the Windows Documents folder supply the rest. findInstalledApps merges both
 * sets of candidates and checks each directory for every known executable or marker file name.
 * Registry access goes through the com.ice.jni.registry native library. When that library cannot
 * load, UnsatisfiedLinkError is caught and the lookups return whatever they gathered.
 */
package Manager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Holds only static methods and keeps no state, so the methods can be called in any order.
 */
public class AutoInstaller {

	/**
	 * Tries every mapped subkey under four root and prefix combinations and collects each string
	 * value found. The result may be empty, and it also holds values the loop read before a
	 * failure ended it.
	 */
	public static Set<String> findInstalledAppsFromRegistry() {

		// Maps a registry subkey below SOFTWARE to the value name read there. Map keys are unique,
		// so a later put with the same subkey replaces the value name stored before.
		Map<String, String> registryPaths = new HashMap<String, String>();
		
		// 3DS Max
		registryPaths.put("Autodesk\\3dsMax\\9.0\\MAX-1:409", "Installdir");
		registryPaths.put("Autodesk\\3dsMax\\10.0\\MAX-1:409", "Installdir");
		registryPaths.put("Autodesk\\3dsMax\\11.0\\MAX-1:409", "Installdir");
		registryPaths.put("Autodesk\\3dsMax\\12.0\\MAX-1:409", "Installdir");
		registryPaths.put("Autodesk\\3dsMax\\13.0\\MAX-1:409", "Installdir");
		registryPaths.put("Autodesk\\3dsMax\\14.0\\MAX-1:409", "Installdir");
		registryPaths.put("Autodesk\\3dsMax\\15.0\\MAX-1:409", "Installdir");
		registryPaths.put("Autodesk\\3dsMax\\16.0\\MAX-1:409", "Installdir");
		registryPaths.put("Autodesk\\3dsMax\\17.0\\MAX-1:409", "Installdir");
		registryPaths.put("Autodesk\\3dsMax\\18.0\\MAX-1:409", "Installdir");
		registryPaths.put("Autodesk\\3dsMaxDesign\\9.0\\MAX-1:409", "Installdir");
		registryPaths.put("Autodesk\\3dsMaxDesign\\10.0\\MAX-1:409", "Installdir");
		registryPaths.put("Autodesk\\3dsMaxDesign\\11.0\\MAX-1:409", "Installdir");
		registryPaths.put("Autodesk\\3dsMaxDesign\\12.0\\MAX-1:409", "Installdir");
		registryPaths.put("Autodesk\\3dsMaxDesign\\13.0\\MAX-1:409", "Installdir");
		registryPaths.put("Autodesk\\3dsMaxDesign\\14.0\\MAX-1:409", "Installdir");
		registryPaths.put("Autodesk\\3dsMaxDesign\\15.0\\MAX-1:409", "Installdir");
		registryPaths.put("Autodesk\\3dsMaxDesign\\16.0\\MAX-1:409", "Installdir");
		registryPaths.put("Autodesk\\3dsMaxDesign\\17.0\\MAX-1:409", "Installdir");
		registryPaths.put("Autodesk\\3dsMaxDesign\\18.0\\MAX-1:409", "Installdir");

		// Maya
		registryPaths.put("Autodesk\\Maya\\2008\\Setup\\InstallPath", "MAYA_INSTALL_LOCATION");
		registryPaths.put("Autodesk\\Maya\\2009\\Setup\\InstallPath", "MAYA_INSTALL_LOCATION");
		registryPaths.put("Autodesk\\Maya\\2010\\Setup\\InstallPath", "MAYA_INSTALL_LOCATION");
		registryPaths.put("Autodesk\\Maya\\2011\\Setup\\InstallPath", "MAYA_INSTALL_LOCATION");
		registryPaths.put("Autodesk\\Maya\\2012\\Setup\\InstallPath", "MAYA_INSTALL_LOCATION");
		registryPaths.put("Autodesk\\Maya\\2013\\Setup\\InstallPath", "MAYA_INSTALL_LOCATION");
		registryPaths.put("Autodesk\\Maya\\2014\\Setup\\InstallPath", "MAYA_INSTALL_LOCATION");
		registryPaths.put("Autodesk\\Maya\\2015\\Setup\\InstallPath", "MAYA_INSTALL_LOCATION");
		registryPaths.put("Autodesk\\Maya\\2016\\Setup\\InstallPath", "MAYA_INSTALL_LOCATION");

		// Modo
		registryPaths.put("Luxology\\modo", "CurrentVerInstallDir");
		registryPaths.put("Luxology\\modo\\401", "InstallDir");
		registryPaths.put("Luxology\\modo\\401 sp1", "InstallDir");
		registryPaths.put("Luxology\\modo\\401 sp2", "InstallDir");
		registryPaths.put("Luxology\\modo\\501", "InstallDir");
		registryPaths.put("Luxology\\modo\\501 sp1", "InstallDir");
		registryPaths.put("Luxology\\modo\\501 sp2", "InstallDir");
		registryPaths.put("Luxology\\modo\\501 sp3", "InstallDir");
		registryPaths.put("Luxology\\modo\\501 sp4", "InstallDir");
		registryPaths.put("Luxology\\modo\\501 sp5", "InstallDir");
		registryPaths.put("Luxology\\modo\\501 sp1_64", "@");
		registryPaths.put("Luxology\\modo\\501 sp2_64", "@");
		registryPaths.put("Luxology\\modo\\501 sp3_64", "@");
		registryPaths.put("Luxology\\modo\\501 sp4_64", "@");
		registryPaths.put("Luxology\\modo\\501 sp5_64", "@");
		registryPaths.put("Luxology\\modo\\501_32", "@");

		// Softimage
		registryPaths.put("Autodesk\\Softimage\\InstallPaths", "2008");
		registryPaths.put("Autodesk\\Softimage\\InstallPaths", "2009");
		registryPaths.put("Autodesk\\Softimage\\InstallPaths", "2010");
		registryPaths.put("Autodesk\\Softimage\\InstallPaths", "2011");
		registryPaths.put("Autodesk\\Softimage\\InstallPaths", "2012");
		registryPaths.put("Autodesk\\Softimage\\InstallPaths", "2013");
		registryPaths.put("Autodesk\\Softimage\\InstallPaths", "2014");
		// All eight Softimage puts share one key, so after this line that subkey maps only to
		// "2015".
		registryPaths.put("Autodesk\\Softimage\\InstallPaths", "2015");
		
		// CINEMA 4D
		registryPaths.put("MAXON\\CINEMA 4D\\9.5", "InstallPath");
		registryPaths.put("MAXON\\CINEMA 4D\\10.0", "InstallPath");
		registryPaths.put("MAXON\\CINEMA 4D\\10.5", "InstallPath");
		registryPaths.put("MAXON\\CINEMA 4D\\11.0", "InstallPath");
		registryPaths.put("MAXON\\CINEMA 4D\\11.5", "InstallPath");
		registryPaths.put("MAXON\\CINEMA 4D\\12.0", "InstallPath");
		registryPaths.put("MAXON\\CINEMA 4D\\13.0", "InstallPath");
		registryPaths.put("MAXON\\CINEMA 4D\\14.0", "InstallPath");
		registryPaths.put("MAXON\\CINEMA 4D\\15.0", "InstallPath");
		registryPaths.put("MAXON\\CINEMA 4D\\16.0", "InstallPath");
		registryPaths.put("MAXON\\CINEMA 4D\\17.0", "InstallPath");
		
		// LightWave
		registryPaths.put("NewTek\\LightWave\\9.0\\x86", "ApplicationPath");
		registryPaths.put("NewTek\\LightWave\\9.0\\x64", "ApplicationPath");
		registryPaths.put("NewTek\\LightWave\\10.0\\x86", "ApplicationPath");
		registryPaths.put("NewTek\\LightWave\\10.0\\x64", "ApplicationPath");
		registryPaths.put("NewTek\\LightWave\\11.0\\x86", "ApplicationPath");
		registryPaths.put("NewTek\\LightWave\\11.0\\x64", "ApplicationPath");
		registryPaths.put("NewTek\\LightWave\\12.0\\x86", "ApplicationPath");
		registryPaths.put("NewTek\\LightWave\\12.0\\x64", "ApplicationPath");
		registryPaths.put("NewTek\\LightWave\\13.0\\x86", "ApplicationPath");
		registryPaths.put("NewTek\\LightWave\\13.0\\x64", "ApplicationPath");
		registryPaths.put("NewTek\\LightWave\\14.0\\x86", "ApplicationPath");
		registryPaths.put("NewTek\\LightWave\\14.0\\x64", "ApplicationPath");
		registryPaths.put("NewTek, Inc.\\LightWave 9.0", "Location");
		registryPaths.put("NewTek, Inc.\\LightWave 10.0", "Location");
		registryPaths.put("NewTek, Inc.\\LightWave 11.0", "Location");
		registryPaths.put("NewTek, Inc.\\LightWave 12.0", "Location");
		registryPaths.put("NewTek, Inc.\\LightWave 13.0", "Location");
		registryPaths.put("NewTek, Inc.\\LightWave 14.0", "Location");

		// A HashSet keeps one copy of a directory even when several roots or subkeys return the
		// same value.
		Set<String> foundPaths = new HashSet<String>();

		try {
			Set<Map.Entry<String, String>> registryEntries = registryPaths.entrySet();

			for (Map.Entry<String, String> entry : registryEntries) {

				// all of these key&value pairs have to be tested as 32-bit and 64-bit: 
				// SOFTWARE\\ ---> SOFTWARE\\Wow6432Node\\ (32-bit)
				String prefix = "SOFTWARE\\Wow6432Node\\";
				com.ice.jni.registry.RegistryKey startKey = com.ice.jni.registry.Registry.HKEY_LOCAL_MACHINE;
				
				// Each pass sets its own root and prefix: i=0 is HKCU with SOFTWARE\, i=1 is HKLM
				// with SOFTWARE\, i=2 is HKCU with SOFTWARE\Wow6432Node\, and i=3 is HKLM with
				// SOFTWARE\Wow6432Node\. The initial values above are always replaced before use.
				for (int i = 0; i < 4; i++) {

					switch (i) {
						case 0: prefix = "SOFTWARE\\"; startKey = com.ice.jni.registry.Registry.HKEY_CURRENT_USER; break;				// 64-bit
						case 1: prefix = "SOFTWARE\\"; startKey = com.ice.jni.registry.Registry.HKEY_LOCAL_MACHINE; break;				// 64-bit
						case 2: prefix = "SOFTWARE\\Wow6432Node\\"; startKey = com.ice.jni.registry.Registry.HKEY_CURRENT_USER; break;	// 32-bit
						case 3: prefix = "SOFTWARE\\Wow6432Node\\"; startKey = com.ice.jni.registry.Registry.HKEY_LOCAL_MACHINE; break;	// 32-bit
					}

					// For example, the CINEMA 4D 17.0 entry on pass 1 opens
					// HKLM\SOFTWARE\MAXON\CINEMA 4D\17.0 and then reads InstallPath. A null key
					// means the subkey is absent, and that pass is skipped.
					com.ice.jni.registry.RegistryKey key = com.ice.jni.registry.Registry.openSubkey(startKey, prefix + entry.getKey(), 4);

					if (key != null) {
						// This inner catch means a missing or unreadable value skips only this one
						// combination, not the remaining passes or entries.
						try {
							String value = key.getStringValue(entry.getValue());
							if (value != null) {
								foundPaths.add(value);
							}
						} catch (Exception e) {}
					}

				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}

		return foundPaths;

	}
	
	/**
	 * Returns the user's Documents path with environment variables expanded, or an empty string
	 * when any step fails. findInstalledAppsFromFolders relies on that empty string to skip the
	 * Maya candidates.
	 */
	public static String getWinDocumentsFolder() {
		
		String docsPath = "";
		
		try {
			// get the user folder
			String usersPath = System.getProperty("user.home").concat(File.separator);
			
			// read the "Personal" value from the "User Shell Folders" key of the registry
			com.ice.jni.registry.RegistryKey key = com.ice.jni.registry.Registry.openSubkey(com.ice.jni.registry.Registry.HKEY_CURRENT_USER, "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\User Shell Folders", 4);
			// If the subkey cannot be opened, key is null and this call throws. Control then
			// reaches the catch below, and the method returns "".
			String docsfolder = key.getStringValue("Personal");
			
			// if the registry value is null use the default Documents folder
			if (docsfolder == null) {
				docsfolder = "%USERPROFILE%\\Documents";
			}
			
			// expand environment variables such as %USERPROFILE% by echoing the path from a temporary batch file
			File tempBatch = new File(usersPath + "reb_temp" + (System.currentTimeMillis()/1000) + ".bat");
			FileWriter fw = new FileWriter(tempBatch);
			// The quotes keep a path with spaces intact when echoed, and the echoed output then
			// carries those quotes, which are stripped below.
			fw.write("echo \""+docsfolder+"\"");
			fw.close();
			Process process = Runtime.getRuntime().exec(new String[] {tempBatch.getAbsolutePath()});
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = "";
			// Only the last line read is kept, so any earlier output lines from running the batch
			// file are overwritten.
			while ( (line = reader.readLine()) != null ) {
				docsPath = line;
			}
			// The process is destroyed only after its output has been read to the end, and then
			// the temporary batch file is removed.
			process.destroy();
			reader.close();
			tempBatch.delete();
			
			// remove double-quotes from the value
			docsPath = docsPath.replaceAll("\"", "");
			
			return docsPath;
		
		} catch (Exception e) {
			e.printStackTrace();
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
		
		return docsPath;
	}
	
	/**
	 * Gathers candidate directories that come from files, not from the registry. The result can
	 * include directories that do not exist, and findInstalledApps filters them out later.
	 */
	public static Set<String> findInstalledAppsFromFolders() {

		Set<String> foundPaths = new HashSet<String>();
		
		// get the user folder
		String usersPath = System.getProperty("user.home").concat(File.separator);
		
		// add paths to LightWave folders
		Vector<String> subpaths = new Vector<String>();
		subpaths.add("LW9-64.cfg");
		subpaths.add("LW9.CFG");
		subpaths.add("LW10-64.cfg");
		subpaths.add("LW10.CFG");
		// Each of the four config names is looked for directly in the home directory, and names
		// whose file is missing are skipped.
		for (String subpath : subpaths) {
			String lwcfgPath = usersPath + subpath;
			File lwcfgFile = new File(lwcfgPath);
			if (lwcfgFile.exists()) {
				try {
					BufferedReader input = new BufferedReader( new FileReader(lwcfgFile) );
					String line = new String();
					while ((line = input.readLine()) != null) {
						if (line.startsWith("CommandDirectory")) {
							// The text after the key and one separator character is trimmed. For
							// example, "CommandDirectory C:\LW\Programs" gives C:\LW\Programs.
							foundPaths.add(line.substring("CommandDirectory".length() + 1).trim());
						}
					}
					input.close();
				} catch (Exception e) {
					// A read failure is printed, and the loop then moves on to the next config
					// file.
					e.printStackTrace();
				}
			}
		}
		
		// get the Windows documents folder
		String docsFolder = AutoInstaller.getWinDocumentsFolder();
		// Maya candidates are added only when the Documents lookup gave a non-empty path that
		// exists. Each version folder is added without an existence check.
		if (docsFolder.length() > 0 && (new File(docsFolder)).exists()) {
			// add paths to Maya folders
			foundPaths.add(docsFolder + File.separator + "maya" + File.separator + "2008");
			foundPaths.add(docsFolder + File.separator + "maya" + File.separator + "2009");
			foundPaths.add(docsFolder + File.separator + "maya" + File.separator + "2010");
			foundPaths.add(docsFolder + File.separator + "maya" + File.separator + "2011");
			foundPaths.add(docsFolder + File.separator + "maya" + File.separator + "2012");
			foundPaths.add(docsFolder + File.separator + "maya" + File.separator + "2013");
			foundPaths.add(docsFolder + File.separator + "maya" + File.separator + "2014");
			foundPaths.add(docsFolder + File.separator + "maya" + File.separator + "2015");
			foundPaths.add(docsFolder + File.separator + "maya" + File.separator + "2008-x64");
			foundPaths.add(docsFolder + File.separator + "maya" + File.separator + "2009-x64");
			foundPaths.add(docsFolder + File.separator + "maya" + File.separator + "2010-x64");
			foundPaths.add(docsFolder + File.separator + "maya" + File.separator + "2011-x64");
			foundPaths.add(docsFolder + File.separator + "maya" + File.separator + "2012-x64");
			foundPaths.add(docsFolder + File.separator + "maya" + File.separator + "2013-x64");
			foundPaths.add(docsFolder + File.separator + "maya" + File.separator + "2014-x64");
			foundPaths.add(docsFolder + File.separator + "maya" + File.separator + "2015-x64");
		}
		
		return foundPaths;

	}
	
	/**
	 * Returns full paths of known program or marker files found in any candidate directory, with
	 * duplicates removed by the set.
	 */
	public static Set<String> findInstalledApps() {
		
		Set<String> existingPaths = new HashSet<String>();

		try {
			
			// get the paths that specify an installation of a supported application
			Set<String> fromRegistry = AutoInstaller.findInstalledAppsFromRegistry();
			Set<String> fromFolders = AutoInstaller.findInstalledAppsFromFolders();
			// The two sets are merged so that a directory reported by both the registry and the
			// folder scan is checked once.
			Set<String> foundPaths = new HashSet<String>();
			foundPaths.addAll(fromRegistry);
			foundPaths.addAll(fromFolders);
			
			// list of supported application installation executables
			String[] appNames = { 
					"c4d.exe", "CINEMA 4D 64 Bit.exe", "CINEMA 4D.exe", "CINEMA4D.exe", "CINEMA 4D.app", // CINEMA 4D
					"3dsmax.exe", // 3DS Max
					"Maya.env", // Maya
					"lightwav.exe", "layout.exe", "Layout.app", "Lightwav.app", "Lightwave.app", // LightWave
					"modo.exe", "modo.app", // Modo
					"xsi.exe", // Softimage
					"blender.exe", "blender.app" // Blender
				};
			
			for (String path : foundPaths) {
				
				// does this path exist in the file system?
				if ((new File(path)).exists()) {
					
					// build a list of the existing executable paths for each supported application
					for (String appName : appNames) {
						if ((new File(path + File.separator + appName)).exists()) {
							// For example, a candidate C:\Program Files\MAXON\CINEMA 4D R17 that
							// holds CINEMA 4D.exe adds C:\Program Files\MAXON\CINEMA 4D R17\CINEMA
							// 4D.exe.
							existingPaths.add(path + File.separator + appName);
						}
					}
				}
				
			}
						
		} catch (Exception e) {
			// A failure here is printed, and the method returns the matches collected up to that
			// point.
			e.printStackTrace();
		}
		
		return existingPaths;
	}
	
}
