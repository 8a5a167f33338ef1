/*
 * Drives the import wizard for Maxwell scenes, Maxwell sequences and Indigo scenes. It works on
 * scene files written into a per-process folder under the app folder. Each test first schedules
 * onWizard, because actionImport does not return until the wizard is done; the scheduled runnable
 * finds the open ImportDialog, fills its fields, and then finishes or cancels. Message boxes
 * raised along the way, such as one for a missing texture, take their replies from
 * FarmHarness.answers. Results are checked through the files in the local folder and the project
 * list read back from it. All tests share one program and one local folder.
 */
package main;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import project.Project;
import project.ProjectInfo;
import utils.Utils;

/** Job: import scenes (Maxwell, Maxwell animation, Indigo) through the import wizard. */
public class ImportTest
{
	static RebusManager rm;
	/**
	 * The pid in the folder name keeps separate test JVMs from sharing scene files.
	 */
	static File scenes;

	/** A plain-text scene as the mwcheck stand-in reads it. */
	static final String MXS = "version 3.2\nresolution 640x480\nsamplinglevel 16\noutput render.png\n"
			+ "camera cam1\ncamera cam2 800x600\nactivecamera cam1\ntexture wood.jpg\n";

	@BeforeAll
	static void start() throws Exception
	{
		rm = FarmHarness.startLoggedIn();
		scenes = new File(FarmHarness.appDir, "scenes-" + ProcessHandle.current().pid());
		scenes.mkdirs();
		// wood.jpg exists beside the scenes, while car.mxs also names bump.png, which is never
		// written; that gives the missing-texture case.
		write("wood.jpg", "jpeg");
		write("car.mxs", MXS + "texture bump.png\n");
		// anim0001.mxs to anim0003.mxs form the sequence used by the animation and refusal tests.
		for (int i = 1; i <= 3; i++)
			write("anim000" + i + ".mxs", MXS);
		write("notes.txt", "no scene");
		// room.igs names wood.jpg, which exists, and stone.png, which does not.
		write("room.igs", "<scene><texture><path>wood.jpg</path></texture><texture><path>stone.png</path></texture></scene>");
		// Settings: the Indigo program, with the delivered console beside it
		File indigo = new File(FarmHarness.appDir, "plugins/indigo/indigo");
		// Only the file's existence matters here; it stays empty.
		indigo.createNewFile();
		rm.setIndigoPath(indigo.getPath());
	}

	@AfterAll
	static void stop()
	{
		FarmHarness.stopProgram();
	}

	static void write(String name, String text) throws Exception
	{
		Files.write(new File(scenes, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String scene(String name)
	{
		return new File(scenes, name).getAbsolutePath();
	}

	static ImportData preset(ImportData.ImportType type, String path)
	{
		// Only the type and file path are preset; every other field keeps the ImportData default.
		ImportData d = new ImportData();
		d.importType = type;
		d.filePath = path;
		return d;
	}

	/** Once the wizard is open, runs step on it (as the user's clicks and typing). */
	static void onWizard(Consumer<ImportDialog> step)
	{
		// Every 300 ms, each visible shell is searched for an ImportDialog; the first one found
		// gets step once, on the UI thread, and the timer then stops. Until then it reschedules
		// itself.
		FarmHarness.display.timerExec(300, new Runnable()
		{
			public void run()
			{
				for (Shell s : FarmHarness.display.getShells())
				{
					ImportDialog d = s.isVisible() ? find(s) : null;
					if (d != null)
					{
						step.accept(d);
						return;
					}
				}
				FarmHarness.display.timerExec(300, this);
			}
		});
	}

	/** The dialog behind a shell, found through its buttons' listeners. */
	static ImportDialog find(Composite c)
	{
		// Depth-first search: a Selection listener whose class is nested in ImportDialog leads
		// back to the dialog through this$0, the field the compiler gives an inner class for its
		// enclosing instance. A listener without that field is skipped through the empty catch, so
		// the search goes on.
		for (Control ch : c.getChildren())
		{
			if (ch instanceof Button)
				for (Listener l : ch.getListeners(SWT.Selection))
					if (l.getClass().getEnclosingClass() == ImportDialog.class)
						try
						{
							Field f = l.getClass().getDeclaredField("this$0");
							f.setAccessible(true);
							return (ImportDialog) f.get(l);
						}
						catch (Exception e)
						{
						}
			ImportDialog d = ch instanceof Composite ? find((Composite) ch) : null;
			if (d != null)
				return d;
		}
		return null;
	}

	static void press(Button b)
	{
		b.notifyListeners(SWT.Selection, new Event());
	}

	/** Finish when it is enabled, otherwise close the wizard (cancel). */
	static void finish(ImportDialog d)
	{
		// A disabled Finish means the wizard refused the input; closing its shell cancels, and
		// actionImport then returns false, as wizardRefusesHarmlessMistakes expects.
		if (d.m_btnFinish.getEnabled())
			press(d.m_btnFinish);
		else
			d.m_btnFinish.getShell().close();
	}

	/** The project as the project list reads it back from the user folder. */
	static Project listed(String name)
	{
		// updateProjects re-reads the user folder and must succeed. fail always throws; its
		// generic return only satisfies the compiler.
		assertTrue(rm.getProjectManager().updateProjects());
		for (Project p : rm.getProjectManager().getProjects())
			if (p.getFilename().equals(name))
				return p;
		return fail(name + " not in the project list");
	}

	@Test
	void maxwellSceneBecomesLocalProject() throws Exception
	{
		onWizard(d -> {
			press(d.m_btnNext); // the camera table; the active camera is checked
			((Text) d.m_tblMxw.getItem(0).getData("4")).setText("50");
			finish(d);
		});
		// bump.png is missing: Ignore puts a dummy in the scene folder
		FarmHarness.answers.add(SWT.IGNORE);
		assertTrue(rm.actionImport(ImportDialog.ImportPage.PAGE_FILE, preset(ImportData.ImportType.MAXWELL, scene("car.mxs"))));
		File dir = new File(rm.getLocalDir());
		// The project file, its cfg and jpg sit in the local folder, while the scene and its
		// textures, including the dummy bump.png, are copied into tex/.
		for (String f : new String[] { "car.mxp", "car.mxp.cfg", "car.mxp.jpg", "tex/car.mxs", "tex/wood.jpg", "tex/bump.png" })
			assertTrue(new File(dir, f).isFile(), f);
		Project p = listed("car.mxp");
		assertEquals(Project.State.LOCAL_ONLY, p.getState());
		ProjectInfo info = p.getInfo();
		assertEquals("MXW", info.type);
		assertEquals(50, info.maxRenderPointsSum, 0.001);
		assertTrue(info.resubmittable);
		String cfg = Utils.getFileContents(new File(dir, "car.mxp.cfg").getPath());
		// The cfg has one layer, cam1 (the active camera), wood.jpg as path1, and the scene's own
		// output name.
		assertTrue(cfg.contains("layername0=cam1") && cfg.contains("layers=1") && cfg.contains("path1=tex/wood.jpg")
				&& cfg.contains("output=render.png"), cfg);

		// the same scene again from the request file: the project already there stays as it is
		Files.write(new File(FarmHarness.appDir, "import_standalone_scene.txt").toPath(), scene("car.mxs").getBytes());
		// Set from inside the wizard, so the outer wait can see that the request-file import has
		// run.
		boolean[] opened = { false };
		onWizard(d -> {
			opened[0] = true;
			press(d.m_btnNext);
			((Text) d.m_tblMxw.getItem(0).getData("4")).setText("70");
			finish(d);
		});
		// the timer's import has ended once the wizard it opened is seen from the outer loop
		assertTrue(FarmHarness.waitFor(20000, () -> opened[0]));
		// The cfg is unchanged byte for byte, so the second import did not overwrite the existing
		// project.
		assertEquals(cfg, Utils.getFileContents(new File(dir, "car.mxp.cfg").getPath()));
	}

	@Test
	void textureNamedWithCapitalsBesideTheScene() throws Exception
	{
		write("Grain.jpg", "jpeg");
		// The scene names the texture with the same capital as the file on disk.
		write("hall.mxs", MXS.replace("wood.jpg", "Grain.jpg"));
		onWizard(d -> {
			press(d.m_btnNext);
			((Text) d.m_tblMxw.getItem(0).getData("4")).setText("50");
			finish(d);
		});
		assertTrue(rm.actionImport(ImportDialog.ImportPage.PAGE_FILE, preset(ImportData.ImportType.MAXWELL, scene("hall.mxs"))));
		// The copy keeps the capital letter in its name.
		assertTrue(new File(rm.getLocalDir(), "tex/Grain.jpg").isFile());
	}

	@Test
	void maxwellAnimationBecomesOneProjectOverItsFrames() throws Exception
	{
		onWizard(d -> {
			press(d.m_btnNext); // the options page; the frame range comes from the file names
			// Sampling level 20 and 100 render points; the points come back as maxRp.
			d.m_txtOptionsSl.setText("20");
			d.m_txtOptionsRp.setText("100");
			finish(d);
		});
		// Starting from the middle frame, anim0002, still gives the range 1 to 3 taken from the
		// file names.
		assertTrue(rm.actionImport(ImportDialog.ImportPage.PAGE_FILE, preset(ImportData.ImportType.MAXWELL_SEQUENCE, scene("anim0002.mxs"))));
		for (int i = 1; i <= 3; i++)
			assertTrue(new File(rm.getLocalDir(), "tex/anim000" + i + ".mxs").isFile());
		Project p = listed("anim.mxp");
		assertEquals(Project.State.LOCAL_ONLY, p.getState());
		assertEquals(1, p.getInfo().rangeFrom);
		assertEquals(3, p.getInfo().rangeTo);
		assertEquals(100, p.getInfo().maxRp, 0.001);
		assertEquals(4, p.getMapCount()); // the three scenes and the texture, each once
	}

	@Test
	void indigoScenePackedWithDummyForMissingTexture() throws Exception
	{
		onWizard(d -> {
			press(d.m_btnNext); // the Indigo page
			d.m_txtIndigoSpp.setText("500");
			d.m_txtIndigoRp.setText("40");
			d.m_txtIndigoResolution.setText("800x600");
			finish(d);
		});
		// stone.png is missing: Ignore puts a dummy in the scene folder
		FarmHarness.answers.add(SWT.IGNORE);
		assertTrue(rm.actionImport(ImportDialog.ImportPage.PAGE_FILE, preset(ImportData.ImportType.INDIGO, scene("room.igs"))));
		// The dummy for stone.png goes into the scene folder, not the local folder.
		assertTrue(new File(scenes, "stone.png").isFile());
		assertTrue(new File(rm.getLocalDir(), "room.pigs").length() > 0);
		Project p = listed("room.pigs");
		assertEquals(Project.State.LOCAL_ONLY, p.getState());
		assertEquals("INDIGO", p.getInfo().type);
		assertEquals(500, p.getInfo().maxSpp, 0.001);
		assertEquals(40, p.getInfo().maxRp, 0.001);
		assertEquals("800x600", p.getInfo().indigoResolution);
		// The download path defaults to the folder the scene came from.
		assertEquals(scenes.getAbsolutePath(), p.getInfo().downloadPath);
	}

	@Test
	void wizardRefusesHarmlessMistakes() throws Exception
	{
		// Each flag is set true inside the wizard when it reacts as expected; all six are checked
		// afterwards on the test thread.
		boolean[] seen = new boolean[6];
		onWizard(d -> {
			// Next is refused for a file that is not a scene, and then for a scene path that does
			// not exist.
			d.m_txtFilePath.setText(scene("notes.txt"));
			seen[0] = !d.m_btnNext.getEnabled();
			d.m_txtFilePath.setText(scene("gone.mxs"));
			seen[1] = !d.m_btnNext.getEnabled();
			// A real sequence frame enables Next, which opens the options page.
			d.m_txtFilePath.setText(scene("anim0001.mxs"));
			press(d.m_btnNext);
			d.m_txtOptionsSl.setText("20");
			d.m_txtOptionsRp.setText("100");
			// With sampling level 20 and 100 points Finish is enabled; this is the baseline the
			// later checks move away from.
			seen[2] = d.m_btnFinish.getEnabled();
			// End frame 0 disables Finish; 3 restores it.
			d.m_txtOptionsFrameEnd.setText("0");
			seen[3] = !d.m_btnFinish.getEnabled();
			d.m_txtOptionsFrameEnd.setText("3");
			// Sampling level 60 disables Finish while 20 allows it.
			d.m_txtOptionsSl.setText("60");
			seen[4] = !d.m_btnFinish.getEnabled();
			d.m_txtOptionsSl.setText("20");
			// A download folder that does not exist disables Finish.
			d.m_txtOptionsDownload.setText(scene("nofolder"));
			seen[5] = !d.m_btnFinish.getEnabled();
			d.m_btnFinish.getShell().close();
		});
		// This overload presets only the type, so the wizard opens with no file path.
		assertFalse(rm.actionImport(ImportData.ImportType.MAXWELL_SEQUENCE));
		assertArrayEquals(new boolean[] { true, true, true, true, true, true }, seen);
	}
}
