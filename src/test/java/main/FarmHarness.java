package main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import farm.FarmStandIn;
import utils.Utils;

/**
 * Test harness: the farm stand-in in-process on free loopback ports (one per test JVM, since Config
 * reads the farm host once), and the program started on it the way Main joins it. Tests run in
 * target/test-run, the program's folder (manager.ini, plugins/).
 */
public class FarmHarness
{
	/**
	 * The second account is used where a login other than the one saved at start is needed.
	 */
	public static final String USER = "alice", PASS = "secret", USER2 = "bob", PASS2 = "hunter2";

	public static FarmStandIn farm;
	public static File appDir, localDir;
	public static Display display;
	public static Shell shell;
	/** Answers (SWT.YES, SWT.NO, SWT.OK...) for the next native message boxes; empty: SWT.OK. */
	public static final java.util.ArrayDeque<Integer> answers = new java.util.ArrayDeque<Integer>();
	/** Message boxes answered so far. */
	public static int dialogsAnswered = 0;

	/** Starts the stand-in and points Config at it; call before anything touches main.Config. */
	public static synchronized FarmStandIn startFarm() throws Exception
	{
		// Started once per JVM: Config reads farm.host only once, so every test class shares this
		// farm.
		if (farm == null)
		{
			appDir = new File(Utils.getAppDir());
			File data = farmDir("").getAbsoluteFile();
			// Each JVM starts with an empty farm folder; the pid in its name keeps parallel JVMs
			// apart.
			Utils.deleteDirectoryRecursive(data);
			Map<String, String> accounts = new LinkedHashMap<String, String>();
			accounts.put(USER, PASS);
			accounts.put(USER2, PASS2);
			farm = new FarmStandIn(data, accounts);
			// Port 0 asks for free ports, which are read back through the getters.
			farm.start(0, 0, 0);
			// Must be set before Config is first loaded.
			System.setProperty("farm.host", "127.0.0.1:" + farm.getHttpPort());
			// the program trusts the stand-in's FTPS key
			System.setProperty("javax.net.ssl.trustStore", farm.getTrustStore().getPath());
			// Without these the program's TLS connections to the farm would not accept its key.
			System.setProperty("javax.net.ssl.trustStorePassword", FarmStandIn.TRUST_PASSWORD);
			// The pid keeps the local project folders of parallel JVMs apart.
			localDir = new File(appDir, "projects-" + ProcessHandle.current().pid());
			Utils.deleteDirectoryRecursive(localDir);
			localDir.mkdirs();
			// the installed program's folder holds plugins/
			new File(appDir, "plugins").mkdirs();
		}
		return farm;
	}

	/** A user's home folder on the farm (FTP root), as the stand-in keeps it. */
	public static File farmDir(String user)
	{
		return new File(appDir, "farm-" + ProcessHandle.current().pid() + File.separator + user);
	}

	/** A private field of the running program (its widgets and images), as its own code reads it. */
	public static Object field(String name) throws Exception
	{
		return field(Main.rebusManager, name);
	}

	/** A private field of one of the program's objects (a dialog's widgets and images). */
	public static Object field(Object target, String name) throws Exception
	{
		// getDeclaredField finds only fields declared in the target's own class, not inherited
		// ones.
		java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	/**
	 * Writes manager.ini as a finished first run (one host application path, which need not
	 * exist) with a saved login (empty user: none saved).
	 */
	public static void writeIni(String user, String pass) throws Exception
	{
		try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(appDir, "manager.ini")), StandardCharsets.UTF_8))
		{
			// The password is stored as the program stores it, through Utils.encryptPW.
			w.write("[general]\nfirstrun=0\nlanguage=en\n[login]\nuser=" + user + "\npass=" + Utils.encryptPW(pass)
					+ "\n[settings]\npaths=1\npath0=" + new File(appDir, "hosts").getAbsolutePath() + "\nlocaldir=" + localDir.getAbsolutePath() + "\n");
		}
	}

	/** Starts the farm and the program with USER's login saved, as after a finished first run. */
	public static RebusManager startLoggedIn() throws Exception
	{
		startFarm();
		writeIni(USER, PASS);
		return startProgram();
	}

	/** Starts the program as Main does (without its event loop) and logs in with the saved login. */
	public static RebusManager startProgram() throws Exception
	{
		startFarm();
		// One Display is made per JVM and reused; the answering timer is started with it, so later
		// programs do not start a second one.
		if (display == null)
		{
			display = new Display();
			answerMessageBoxes();
		}
		shell = new Shell(display);
		Main.rebusManager = new RebusManager(shell);
		Main.rebusManager.initProxyServer();
		Main.rebusManager.init();
		shell.open();
		Main.rebusManager.startUp();
		return Main.rebusManager;
	}

	/**
	 * Answers the program's native message boxes as a user would click them: every 200 ms an open
	 * GtkMessageDialog gets the next of {@link #answers} as its response (the SWT button constant).
	 */
	static void answerMessageBoxes()
	{
		display.timerExec(200, new Runnable()
		{
			public void run()
			{
				// Native message boxes are not SWT shells, so the open GTK toplevel windows are
				// searched instead.
				long list = GTK.gtk_window_list_toplevels();
				for (long l = list; l != 0; l = OS.g_list_next(l))
				{
					long w = OS.g_list_data(l);
					String type = Converter.cCharPtrToJavaString(OS.G_OBJECT_TYPE_NAME(w), false);
					if ("GtkMessageDialog".equals(type) && GTK.gtk_widget_get_visible(w))
					{
						Integer answer = answers.poll();
						// The signal name is a C string, hence the terminating zero byte; with no
						// queued answer SWT.OK is sent.
						OS.g_signal_emit_by_name(w, "response\0".getBytes(), answer == null ? SWT.OK : answer);
						dialogsAnswered++;
					}
				}
				// The list from gtk_window_list_toplevels is owned by the caller and freed here.
				OS.g_list_free(list);
				// Rescheduled only while the display lives, so the timer ends with it.
				if (!display.isDisposed())
					display.timerExec(200, this);
			}
		});
	}

	/** Runs the event loop (timers, async runnables) for the given time. */
	public static void pump(long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
		{
			if (!display.readAndDispatch())
			{
				// An empty timer wakes sleep() within 20 ms so the deadline is checked even when
				// no events come.
				display.timerExec(20, () -> {});
				display.sleep();
			}
		}
	}

	/** Pumps the event loop until the condition holds or the time is up; returns the condition. */
	public static boolean waitFor(long millis, java.util.function.BooleanSupplier cond)
	{
		long end = System.currentTimeMillis() + millis;
		// The condition is checked again after the deadline, so a late success still counts.
		while (!cond.getAsBoolean() && System.currentTimeMillis() < end)
			pump(50);
		return cond.getAsBoolean();
	}

	/** Calls a private method of the program, as its own menus and timers do. */
	public static Object call(Object target, String name, Object... args) throws Exception
	{
		// Matched by name and argument count only: with two overloads of the same count, whichever
		// comes first is called.
		for (Method m : target.getClass().getDeclaredMethods())
		{
			if (m.getName().equals(name) && m.getParameterCount() == args.length)
			{
				m.setAccessible(true);
				// Exceptions thrown by the method arrive wrapped in InvocationTargetException.
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Closes the program as Main does after its event loop. */
	public static void stopProgram()
	{
		// The Display and the farm stay up for the next test class in the JVM.
		if (Main.rebusManager != null)
			Main.rebusManager.dispose();
		if (shell != null && !shell.isDisposed())
			shell.dispose();
		Main.rebusManager = null;
	}

}
