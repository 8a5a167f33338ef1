/*
 * Drives the running manager against made-up host application installs under a per-process folder,
 * with the user's home redirected so host config files land there too. The start-up hook builds
 * the fake hosts, rewrites the saved settings to list three of them and starts the program. The
 * program installs plug-ins into those hosts. The ordered tests then build on each other's
 * leftovers: reinstall, requests through marker files, settings changes made by scripting the
 * settings dialog, refused paths and a failed install. The dialog helpers poll on the display
 * thread with timers, so each one is queued before the call that opens the dialog it answers.
 */
package main;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;

import utils.Utils;

/** Job: settings, plug-in installation into host applications, requests from host plug-ins. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class SettingsTest
{
	/**
	 * Shared by all tests and started once in start, so the ordered tests see one program and the
	 * settings it has gathered so far.
	 */
	static RebusManager rm;
	/**
	 * Fake host executables and the folders and config files that the checks read back.
	 */
	static File hosts, home, maya, lwv, xsi, lwCfg, lwExt;
	/**
	 * Host menu config before install, with CRLF line ends and an Options entry. Test 1 expects
	 * the plug-in's entry right after Options, and compares the backup to this text byte for byte.
	 */
	static final String LW_CFG = "LWVERSION 11\r\nMenuEntry 65547 \"Top Group\" _\r\nMenuEntry 1 Options \r\nMenuEntry 2 . GeneralOptions\r\n";

	@BeforeAll
	static void start() throws Exception
	{
		FarmHarness.startFarm();
		// made-up host applications in the folder layouts Utils' path rules expect
		hosts = new File(FarmHarness.appDir, "hosts-" + ProcessHandle.current().pid());
		Utils.deleteDirectoryRecursive(hosts);
		maya = write(new File(hosts, "maya/2020/maya.env"), "");
		write(new File(hosts, "maya/2020/scripts/userSetup.py"), "import os\n");
		lwv = write(new File(hosts, "LightWave/bin/Layout.exe"), "");
		xsi = write(new File(hosts, "Softimage/Application/bin/XSI.exe"), "");
		new File(hosts, "Softimage/Application/Plugins").mkdirs();
		// LightWave keeps its configs in the user's home folder
		home = new File(hosts, "home");
		lwCfg = write(new File(home, ".NewTek/LightWave/11.0/LW11-64.cfg"), LW_CFG);
		lwExt = write(new File(home, ".NewTek/LightWave/11.0/LWEXT11-64.cfg"), "{ Entry\r\n  Class \"LayoutGeneric\"\r\n  Name \"Other\"\r\n}\r\n");
		// Set before the program starts, so the program's lookups of the home folder find these
		// configs.
		System.setProperty("user.home", home.getPath());
		FarmHarness.writeIni(FarmHarness.USER, FarmHarness.PASS);
		// the saved settings name the three host applications
		File ini = new File(FarmHarness.appDir, "manager.ini");
		// Swaps the single saved path entry for three. The pattern needs the exact paths=1 then
		// path0 layout with \n endings; if it does not match, the text is written back unchanged
		// and only one host is listed.
		String text = read(ini).replaceAll("paths=1\npath0=.*\n", "paths=3\npath0=" + maya + "\npath1=" + lwv + "\npath2=" + xsi + "\n");
		write(ini, text);
		// Started last, so the program sees the rewritten ini and the redirected home folder.
		rm = FarmHarness.startProgram();
	}

	@AfterAll
	static void stop()
	{
		FarmHarness.stopProgram();
	}

	static File write(File f, String text) throws Exception
	{
		// Creates any missing parent folders and overwrites an existing file. It returns f so
		// callers can keep the path.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static int count(String text, String part)
	{
		// Counts non-overlapping occurrences. The part is quoted as a literal and the -1 limit
		// keeps trailing empty pieces, so count("a#b#", "#") splits into a, b and an empty string,
		// giving 3 - 1 = 2.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	/** Runs the action on the settings dialog as soon as it is open. */
	static void onSettingsDialog(Consumer<Shell> action)
	{
		// The timer body runs on the display thread and re-arms itself every 300 ms. It stops once
		// a visible shell carries the localized settings title, running the action on that shell
		// exactly once. Queue it before the call that opens the dialog, so it fires from the event
		// loop while the dialog is up.
		FarmHarness.display.timerExec(300, new Runnable()
		{
			public void run()
			{
				for (Shell s : FarmHarness.display.getShells())
				{
					if (Utils.getRes("dlg_settings_title").equals(s.getText()) && s.isVisible())
					{
						action.accept(s);
						return;
					}
				}
				FarmHarness.display.timerExec(300, this);
			}
		});
	}

	@SuppressWarnings("unchecked")
	static <T extends Control> List<T> find(Composite c, Class<T> type, List<T> found)
	{
		for (Control child : c.getChildren())
		{
			if (type.isInstance(child))
				found.add((T) child);
			if (child instanceof Composite)
				find((Composite) child, type, found);
		}
		return found;
	}

	static void press(Shell s, String key)
	{
		// Matches against the localized label, so it works in whichever language is active. It
		// fires Selection on the first match only and does nothing when no button matches.
		for (Button b : find(s, Button.class, new ArrayList<Button>()))
			if (b.getText().equals(Utils.getRes(key)))
			{
				b.notifyListeners(SWT.Selection, new Event());
				return;
			}
	}

	/** Picks the file in the next GTK file chooser (the Add path button's FileDialog). */
	static void answerFileDialog(File file)
	{
		FarmHarness.display.timerExec(300, new Runnable()
		{
			public void run()
			{
				// Walks GTK's list of top-level windows until it finds a visible file chooser,
				// then frees the list. The timer re-arms every 300 ms until a chooser appears, so
				// queue it before pressing the button that opens one.
				long list = GTK.gtk_window_list_toplevels();
				boolean done = false;
				for (long l = list; l != 0 && !done; l = OS.g_list_next(l))
				{
					long w = OS.g_list_data(l);
					if ("GtkFileChooserDialog".equals(Converter.cCharPtrToJavaString(OS.G_OBJECT_TYPE_NAME(w), false)) && GTK.gtk_widget_get_visible(w))
					{
						GTK3.gtk_file_chooser_set_uri(w, Converter.javaStringToCString(file.toURI().toString().replace("file:/", "file:///")));
						// The accept response is emitted 500 ms after the URI is set. The trailing
						// NUL ends the signal name for the native call.
						FarmHarness.display.timerExec(500, () -> OS.g_signal_emit_by_name(w, "response\0".getBytes(), GTK.GTK_RESPONSE_ACCEPT));
						done = true;
					}
				}
				OS.g_list_free(list);
				if (!done)
					FarmHarness.display.timerExec(300, this);
			}
		});
	}

	/**
	 * Relies on start having installed the plug-ins once, and checks that a reinstall adds nothing
	 * twice. It expects one marker in the startup script, one menu entry and one ext entry, and a
	 * backup that still holds the unedited config.
	 */
	@Test
	@Order(1)
	void reinstallCopiesPluginsAndEditsHostFiles() throws Exception
	{
		// the start already installed the fetched plug-ins once; a reinstall must not add twice
		FarmHarness.call(rm, "actionReinstallPlugins");
		File mayaPlug = new File(Utils.getMayaPlugPath(maya.getPath()));
		String userSetup = read(new File(mayaPlug.getParentFile(), "userSetup.py"));
		assertTrue(userSetup.startsWith("import os\n"));
		assertEquals(1, count(userSetup, "#rebus_installed"));
		assertTrue(userSetup.contains("sys.path.append(\"" + mayaPlug.getPath() + "\")"));
		assertTrue(new File(mayaPlug, "farm_plugin.py").isFile());

		String cfg = read(lwCfg);
		assertEquals(1, count(cfg, "MenuEntry 2 . Generic_Rebus Farminizer\r\n"));
		assertTrue(cfg.contains("MenuEntry 1 Options \r\nMenuEntry 2 . Generic_Rebus Farminizer\r\n"));
		assertEquals(LW_CFG, read(new File(lwCfg.getPath() + "_bak")));
		String lwPlug = Utils.getLightwavePlugPath(lwv.getPath());
		String ext = read(lwExt);
		// The new ext entry must point at the 64-bit plug-in file in the host's plug-in folder,
		// while the entry that was already there stays first.
		assertTrue(ext.startsWith("{ Entry\r\n") && ext.contains("Module \"" + lwPlug + File.separator + "farm64.p\""));
		assertEquals(1, count(ext, "Rebus Farminizer"));
		assertTrue(new File(lwPlug, "farm64.p").isFile());

		String xsiPlug = Utils.getXSIPlugPath(xsi.getPath());
		// Both scripts are written with absolute paths into the host's plug-in folder, ending in
		// the platform separator.
		assertTrue(read(new File(xsiPlug, "rebus_main.js")).contains("var farmScript = \"" + xsiPlug + File.separator + "farm.js\""));
		assertTrue(read(new File(xsiPlug, "farm.js")).contains("var pluginDir = \"" + xsiPlug + File.separator + "\""));

		String[] lines = read(new File(lwPlug, "manager.cfg")).split("\r\n");
		// manager.cfg is CRLF-separated and must hold exactly these five lines in this order. Any
		// extra line fails the array comparison.
		assertArrayEquals(new String[] { FarmHarness.USER, FarmHarness.localDir.getPath(), Utils.getAppPath(), Config.currentVersion, Utils.getCpuData() }, lines);
		// No failure marker means the install into all three hosts went through.
		assertFalse(new File(FarmHarness.appDir, "at2_reb_errorinstallplugs.txt").exists());
	}

	@Test
	@Order(2)
	void requestFilesFromHostPlugins() throws Exception
	{
		// Each step drops a request file into the local folder, then waits for the program to act
		// on it and remove it.
		String local = FarmHarness.localDir.getPath();
		File farmUser = FarmHarness.farmDir(FarmHarness.USER);
		// The local texture's content is five bytes long, hence the expected wood.png:5 in the
		// listing. The farm-side file only has to appear by name.
		write(new File(rm.getLocalDir(), "tex/wood.png"), "local");
		write(new File(farmUser, "tex/stone.png"), "farm");
		write(new File(local, "at2_reb_refresh_ftp.txt"), "");
		write(new File(local, "at2_reb_testresults.txt"), "maya 2020: ok");
		File contents = new File(local, "at2_reb_ftp_contents.txt");
		assertTrue(FarmHarness.waitFor(5000, () -> contents.isFile() && !new File(local, "at2_reb_refresh_ftp.txt").exists()));
		String list = read(contents);
		assertTrue(list.contains("wood.png:5") && list.contains("stone.png"), list);

		File results = new File(local, "at2_reb_testresults.txt");
		// Sending the results gets a longer 25 s wait. The local file disappears once they are
		// sent, and the farm's testresults folder must hold that same text in its first file.
		assertTrue(FarmHarness.waitFor(25000, () -> !results.exists()));
		File[] sent = new File(farmUser, "testresults").listFiles();
		assertEquals("maya 2020: ok", read(sent[0]));

		// a host plug-in exports a scene into the user folder and asks for a refresh
		int before = rm.getProjectManager().getProjectCount();
		write(new File(rm.getLocalDir(), "export.pigs"), "<scene/>");
		ImportData data = new ImportData();
		data.importType = ImportData.ImportType.INDIGO;
		// Writing the cfg for the exported scene is what lets the refresh count it as a new
		// project.
		FarmHarness.call(rm, "writeStandaloneConfig", data, "export.pigs");
		File refresh = write(new File(local, "at2_reb_refresh.txt"), "");
		assertTrue(FarmHarness.waitFor(5000, () -> !refresh.exists()));
		assertEquals(before + 1, rm.getProjectManager().getProjectCount());
	}

	@Test
	@Order(3)
	void settingsChangeIsSavedAndReadBack() throws Exception
	{
		File newLocal = new File(hosts, "projects2");
		newLocal.mkdirs();
		onSettingsDialog(s -> {
			// The dialog's first List holds the host paths. The xsi path is looked up by its text,
			// so its position does not matter.
			org.eclipse.swt.widgets.List paths = find(s, org.eclipse.swt.widgets.List.class, new ArrayList<>()).get(0);
			paths.select(paths.indexOf(xsi.getPath()));
			press(s, "dlg_settings_btndelpath");
			find(s, Text.class, new ArrayList<Text>()).get(0).setText(newLocal.getPath());
			// The second combo is the language choice. select does not notify listeners, so
			// Selection is sent by hand for the dialog to take the change.
			Combo language = find(s, Combo.class, new ArrayList<Combo>()).get(1);
			language.select(1);
			language.notifyListeners(SWT.Selection, new Event());
			press(s, "dlg_settings_btnok");
		});
		FarmHarness.call(rm, "actionChangeSettings");
		// a new local folder restarts the project list there
		assertEquals(newLocal.getPath() + File.separator + FarmHarness.USER, rm.getLocalDir());
		assertTrue(new File(rm.getLocalDir()).isDirectory());
		SettingsData back = (SettingsData) FarmHarness.call(rm, "readSettingsInfo");
		// Only the deleted path is gone, and the two that remain keep their order.
		assertArrayEquals(new String[] { maya.getPath(), lwv.getPath() }, back.paths);
		assertEquals(newLocal.getPath(), back.localDir);
		assertEquals("de", back.language);
		assertEquals("de", FarmHarness.call(rm, "readLanguageInfo"));
	}

	@Test
	@Order(4)
	void wrongKindPathAndUnwritableFolderAreRefused() throws Exception
	{
		// notes.exe sits outside any host folder layout, while the blender file sits inside one.
		File notes = write(new File(hosts, "notes.exe"), "");
		File blender = write(new File(hosts, "Blender/blender.exe"), "");
		onSettingsDialog(s -> {
			find(s, Combo.class, new ArrayList<Combo>()).get(0).select(7);
			// Each chooser answer is queued before the press that opens that chooser, for the same
			// reason as in onSettingsDialog.
			answerFileDialog(notes);
			press(s, "dlg_settings_btnaddpath");
			answerFileDialog(blender);
			press(s, "dlg_settings_btnaddpath");
			Text local = find(s, Text.class, new ArrayList<Text>()).get(0);
			String good = local.getText();
			// A folder that does not exist must be refused when OK is pressed.
			local.setText(new File(hosts, "missing").getPath());
			// the unwritable folder reopens the dialog; the user picks a writable one
			onSettingsDialog(s2 -> {
				find(s2, Text.class, new ArrayList<Text>()).get(0).setText(good);
				press(s2, "dlg_settings_btnok");
			});
			press(s, "dlg_settings_btnok");
		});
		FarmHarness.call(rm, "actionChangeSettings");
		SettingsData back = (SettingsData) FarmHarness.call(rm, "readSettingsInfo");
		// notes.exe is of no known kind: refused
		assertEquals(Arrays.asList(maya.getPath(), lwv.getPath(), blender.getPath()), Arrays.asList(back.paths));
		// Accepting the new host path also installs that host's plug-in.
		assertTrue(Utils.isLocalFolderWritable(back.localDir));
		assertTrue(new File(Utils.getBlenderPlugPath(blender.getPath()), "farm_plugin.py").isFile());
	}

	@Test
	@Order(5)
	void failedInstallIsMarkedAndReopensSettings() throws Exception
	{
		// a modo whose extra/ is a file: its plug-in folder cannot be made
		File modo = write(new File(hosts, "modo/modo.exe"), "");
		write(new File(hosts, "modo/extra"), "");
		File marker = new File(FarmHarness.appDir, "at2_reb_errorinstallplugs.txt");
		onSettingsDialog(s -> {
			// Adds the path straight to the list, bypassing the Add path button and its file
			// chooser.
			find(s, org.eclipse.swt.widgets.List.class, new ArrayList<>()).get(0).add(modo.getPath());
			press(s, "dlg_settings_btnok");
		});
		FarmHarness.call(rm, "actionChangeSettings");
		// The failed install leaves its marker file in the app folder.
		assertTrue(marker.exists());
		// the reinstall fails again and opens the settings, where the path is deleted
		onSettingsDialog(s -> {
			org.eclipse.swt.widgets.List paths = find(s, org.eclipse.swt.widgets.List.class, new ArrayList<>()).get(0);
			paths.select(paths.indexOf(modo.getPath()));
			press(s, "dlg_settings_btndelpath");
			press(s, "dlg_settings_btnok");
		});
		// With the path removed, the reinstall succeeds and clears the marker.
		FarmHarness.call(rm, "actionReinstallPlugins");
		assertFalse(marker.exists());
	}

	@Test
	@Order(6)
	void lightwaveConfigWithoutOptionsMenuGetsTheLayoutOnce() throws Exception
	{
		// A config with no Options entry and a bare _ on a top-level entry. The edit is expected
		// to fill that entry and to place its menu lines before the last existing one.
		File cfg = write(new File(hosts, "LW-nooptions.cfg"), "LWVERSION 11\r\nMenuEntry 131072 1 _\r\nMenuEntry 2 . Last\r\n");
		rm.editLwvCfgFile(cfg);
		String text = read(cfg);
		assertTrue(text.startsWith("LWVERSION 11\r\nMenuEntry 131072 1 GraphEditor\r\n"), text.substring(0, 80));
		assertTrue(text.endsWith("MenuEntry 2 . ColorSpaceOptions\r\nMenuEntry 2 . Last\r\n"));
	}
}
