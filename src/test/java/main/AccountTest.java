/*
 * Drives the running program's account change, About and update check, and log saving end to end
 * against a test farm, answering its dialogs from display timers. start seeds a checked project
 * for the second account, writes the first account into the ini and starts the program once, so
 * every test shares one program and one rm. Timers are set before each action is called so that
 * they fire while the action's dialog is open. Message boxes are counted through
 * FarmHarness.dialogsAnswered, and their replies are queued in FarmHarness.answers.
 */
package main;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import project.Project;
import utils.Utils;

/** Job: change account, pay, web pages, About, the log. */
public class AccountTest
{
	/**
	 * Shared by all tests, so an account switched in one test stays switched for the tests after
	 * it.
	 */
	static RebusManager rm;

	@BeforeAll
	static void start() throws Exception
	{
		FarmHarness.startFarm();
		// a checked project of the second account on the farm
		File bob = FarmHarness.farmDir(FarmHarness.USER2);
		bob.mkdirs();
		Files.writeString(new File(bob, "bobscene.max").toPath(), "scene");
		Files.writeString(new File(bob, "bobscene.max.cfg").toPath(), "[region]\nuser=bob\nprogram=MAX\nframes=1 3 1\n");
		// The ischecked marker makes bobscene.max a checked project, which
		// changeAccountToSecondAndRefused expects to find after logging in as the second account.
		Files.writeString(new File(bob, "bobscene.max.ischecked").toPath(), "1");
		// The program starts logged in as USER, which the first assertion of the account test
		// relies on.
		FarmHarness.writeIni(FarmHarness.USER, FarmHarness.PASS);
		rm = FarmHarness.startProgram();
	}

	@AfterAll
	static void stop()
	{
		FarmHarness.stopProgram();
	}

	/** Fills and presses the next login dialogs in turn: {user, pass} logs in, {} cancels. */
	static void answerLogins(String[]... logins)
	{
		// Answers are consumed in order, one per visible login dialog found.
		ArrayDeque<String[]> queue = new ArrayDeque<String[]>(java.util.Arrays.asList(logins));
		FarmHarness.display.timerExec(200, new Runnable()
		{
			public void run()
			{
				for (Shell s : FarmHarness.display.getShells())
				{
					if (s.isDisposed() || !s.isVisible() || !Utils.getRes("dlg_login_title").equals(s.getText()))
						continue;
					String[] login = queue.poll();
					Control[] c = s.getChildren();
					// Children 1 and 3 are the user and password fields; with an empty answer they
					// are left as they are.
					if (login.length > 0)
					{
						((Text) c[1]).setText(login[0]);
						((Text) c[3]).setText(login[1]);
					}
					// Child 8 cancels and child 7 logs in.
					c[login.length == 0 ? 8 : 7].notifyListeners(SWT.Selection, null);
				}
				// Rescheduling lets a dialog that reopens get the next answer. For ({USER,
				// "wrong"}, {}), the first run submits the wrong password, the queue still holds
				// one entry, and the reopened dialog is cancelled 200 ms later.
				if (!queue.isEmpty())
					FarmHarness.display.timerExec(200, this);
			}
		});
	}

	static boolean hasProject(String name)
	{
		for (Project p : rm.getProjectManager().getProjects())
			if (p.getFilename().equals(name))
				return true;
		return false;
	}

	@Test
	void changeAccountToSecondAndRefused() throws Exception
	{
		// refused while a transfer runs
		java.lang.reflect.Field transfer = RebusManager.class.getDeclaredField("m_isFtpTransfer");
		transfer.setAccessible(true);
		transfer.set(rm, true);
		int asked = FarmHarness.dialogsAnswered;
		FarmHarness.call(rm, "actionChangeAccount");
		// The flag is cleared before asserting, so a failed assertion cannot leave later steps
		// refused.
		transfer.set(rm, false);
		// Exactly one message (the refusal) was shown, and the account stayed unchanged.
		assertEquals(asked + 1, FarmHarness.dialogsAnswered);
		assertEquals(FarmHarness.USER, rm.getUsername());

		answerLogins(new String[] { FarmHarness.USER2, FarmHarness.PASS2 });
		FarmHarness.call(rm, "actionChangeAccount");
		assertEquals(FarmHarness.USER2, rm.getUsername());
		assertTrue(hasProject("bobscene.max"));

		// a wrong password brings the dialog back; cancelling it keeps the account working
		answerLogins(new String[] { FarmHarness.USER, "wrong" }, new String[0]);
		FarmHarness.call(rm, "actionChangeAccount");
		assertEquals(FarmHarness.USER2, rm.getUsername());
		assertEquals(FarmHarness.PASS2, rm.getPassword());
		assertTrue(hasProject("bobscene.max"));
	}

	@Test
	void updateCheckAnswers() throws Exception
	{
		// About ▸ Check for updates with the farm on the running version: the "current version" message
		FarmHarness.display.timerExec(500, () -> {
			for (Shell s : FarmHarness.display.getShells())
				if (Utils.getRes("dlg_about_title").equals(s.getText()))
					for (Control c : s.getChildren())
						if (c instanceof Button && ((Button) c).getText().contains(Utils.getRes("dlg_about_btnupdate")))
						{
							// Returning after the first press stops the loop from clicking twice.
							c.notifyListeners(SWT.Selection, null);
							return;
						}
		});
		int asked = FarmHarness.dialogsAnswered;
		FarmHarness.call(rm, "displayAboutDialog");
		assertEquals(asked + 1, FarmHarness.dialogsAnswered);
		// The current-version message must leave the main shell open.
		assertFalse(FarmHarness.shell.isDisposed());

		// a newer version (numerically, 100 > 14) is offered; declining goes on
		UpdateManager um = new UpdateManager(FarmHarness.shell);
		FarmHarness.farm.setNewestVersion("2.3.100");
		// SWT.NO declines the offered update, so checkForUpdate returns false after one message.
		FarmHarness.answers.add(SWT.NO);
		assertFalse(um.checkForUpdate());
		assertEquals(asked + 2, FarmHarness.dialogsAnswered);
		// an older version (9 < 14) and a garbled answer offer nothing
		FarmHarness.farm.setNewestVersion("2.3.9");
		assertFalse(um.checkForUpdate());
		FarmHarness.farm.setNewestVersion("<html>");
		assertFalse(um.checkForUpdate());
		// No message was added for the older or garbled versions.
		assertEquals(asked + 2, FarmHarness.dialogsAnswered);
		// Restores the farm's version so later tests see the running version as current.
		FarmHarness.farm.setNewestVersion(Config.currentVersion);
	}

	/** Accepts the next native file dialog with the file it proposes. */
	static void acceptFileDialog()
	{
		FarmHarness.display.timerExec(300, new Runnable()
		{
			public void run()
			{
				boolean done = false;
				// The native file dialog is not an SWT Shell, so visible GTK toplevels are
				// searched by type name instead.
				long list = GTK.gtk_window_list_toplevels();
				for (long l = list; l != 0; l = OS.g_list_next(l))
				{
					long w = OS.g_list_data(l);
					String type = Converter.cCharPtrToJavaString(OS.G_OBJECT_TYPE_NAME(w), false);
					if ("GtkFileChooserDialog".equals(type) && GTK.gtk_widget_get_visible(w))
					{
						// Accepting the dialog keeps the file name it proposes.
						OS.g_signal_emit_by_name(w, "response\0".getBytes(), GTK.GTK_RESPONSE_ACCEPT);
						done = true;
					}
				}
				// The list returned by gtk_window_list_toplevels is freed here.
				OS.g_list_free(list);
				if (!done)
					FarmHarness.display.timerExec(200, this);
			}
		});
	}

	@Test
	void savedLogHoldsSettingsProjectsAndLines() throws Exception
	{
		rm.addLog("a line to save", RebusManager.LogState.ERROR);
		// Pumping events lets the new line reach the log table.
		FarmHarness.pump(1500);
		Table log = (Table) FarmHarness.field("m_tblLog");
		assertEquals(SWT.COLOR_RED, colourOf(log, "a line to save"));
		File f = new File(Utils.getAppDir(), "rebusmanager_log.txt");
		// Deleting the file makes the first save go ahead without an overwrite question.
		f.delete();
		acceptFileDialog();
		FarmHarness.call(rm, "actionSaveLog");
		String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		assertTrue(text.contains("Software version: " + Config.currentVersion), text);
		assertTrue(text.contains("User: " + rm.getUsername()));
		assertTrue(text.contains("Local Project Directory: " + FarmHarness.localDir.getAbsolutePath()));
		assertTrue(text.contains("Projects:"));
		assertTrue(text.contains("a line to save"));

		// an existing file is only overwritten after a yes
		Files.writeString(f.toPath(), "old");
		acceptFileDialog();
		// Refusing the overwrite must leave the file's contents as "old".
		FarmHarness.answers.add(SWT.NO);
		FarmHarness.call(rm, "actionSaveLog");
		assertEquals("old", Files.readString(f.toPath()));
	}

	/**
	 * Returns the first system colour constant from COLOR_WHITE to COLOR_DARK_GRAY that matches
	 * the foreground of a row ending with text. Returns -1 when no row matches, or when no
	 * constant in that range matches.
	 */
	static int colourOf(Table log, String text)
	{
		for (int i = 0; i < log.getItemCount(); i++)
			if (log.getItem(i).getText().endsWith(text))
				for (int c = SWT.COLOR_WHITE; c <= SWT.COLOR_DARK_GRAY; c++)
					if (log.getItem(i).getForeground().equals(FarmHarness.display.getSystemColor(c)))
						return c;
		return -1;
	}
}
