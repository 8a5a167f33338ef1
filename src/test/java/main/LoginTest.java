/*
 * Starts the program with a saved login on an emptied plug-in folder, so the startup itself must
 * fetch plug-ins. Checks the saved login at startup, a refused password, login read-back, and
 * fetching plug configs again after a failed write.
 */
package main;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import utils.Utils;

/** Job: start, log in, plug-in update, first run, exit. */
public class LoginTest
{
	static RebusManager rm;

	@BeforeAll
	static void start() throws Exception
	{
		FarmHarness.startFarm();
		// Emptied so that any plug-in file found later can only have come from the startup update.
		Utils.deleteDirectoryRecursive(new File(FarmHarness.appDir, "plugins"));
		new File(FarmHarness.appDir, "plugins").mkdirs();
		FarmHarness.writeIni(FarmHarness.USER, FarmHarness.PASS);
		rm = FarmHarness.startProgram();
	}

	@AfterAll
	static void stop()
	{
		FarmHarness.stopProgram();
	}

	@Test
	void savedLoginLogsInAndFetchesPlugins()
	{
		assertFalse(FarmHarness.shell.isDisposed());
		assertEquals(FarmHarness.USER, rm.getUsername());
		assertTrue(new File(rm.getLocalDir()).isDirectory());
		// the plug-in update unpacked the farm's zip into <appDir>/plugins
		assertTrue(new File(FarmHarness.appDir, "plugins/maxwell/mwcheck").isFile());
	}

	@Test
	void wrongPasswordIsRefused() throws Exception
	{
		// validateLogin is private; a wrong password yields FALSE.
		assertEquals(Boolean.FALSE, FarmHarness.call(rm, "validateLogin", FarmHarness.USER, "wrong"));
	}

	@Test
	void savedLoginReadsBack() throws Exception
	{
		// With the ini gone, readLoginInfo can only return what writeLoginInfo has just written.
		new File(FarmHarness.appDir, "manager.ini").delete();
		FarmHarness.call(rm, "writeLoginInfo", FarmHarness.USER2, FarmHarness.PASS2);
		String[] login = (String[]) FarmHarness.call(rm, "readLoginInfo");
		assertArrayEquals(new String[] { FarmHarness.USER2, FarmHarness.PASS2 }, login);
	}

	@Test
	void plugConfigsNotWrittenAreFetchedAgain() throws Exception
	{
		String[] names = { "plugins/3ds/plugs.cfg", "plugins/Cinema4D/c4d_plugs.cfg" };
		// the local versions are older, and a folder in each config's place makes the write fail
		for (String name : names)
		{
			File cfg = new File(FarmHarness.appDir, name);
			Files.writeString(new File(cfg.getParentFile(), "plugs_version.cfg").toPath(), "0");
			cfg.delete();
			// A folder at the config's path makes the first write fail.
			cfg.mkdir();
		}
		FarmHarness.call(rm, "downloadNewSupportedPlugsCfgs", FarmHarness.field("m_settings"));
		for (String name : names)
			new File(FarmHarness.appDir, name).delete();
		// The second call must fetch both configs again, so the first, failed write was not
		// counted as done.
		FarmHarness.call(rm, "downloadNewSupportedPlugsCfgs", FarmHarness.field("m_settings"));
		for (String name : names)
			assertTrue(new File(FarmHarness.appDir, name).isFile(), name);
	}
}
