/*
 * Tests the program's download paths against the in-process farm: downloading results, automatic
 * download of new frames in auto mode, resuming partial files, and output previews. Tests run in
 * method-name order, and later tests reuse what earlier ones leave behind: a_ leaves autoProj, b_
 * leaves car, and c_ and d_ read both static fields. The helpers build a scene and its cfg, upload
 * it through the program's own action, and write or list farm output over FTP. Frames appear only
 * when a test calls farm.advance. The account's payment state is shared, so each test sets it just
 * before the step that depends on it.
 */
package main;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;


import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import project.Project;
import project.Project.State;

/** Job: download results, automatic download of new frames, output previews. */
@TestMethodOrder(MethodOrderer.MethodName.class)
public class DownloadTest
{
	/**
	 * The running program, started and logged in once by start and shared by every test in the
	 * class.
	 */
	static RebusManager rm;

	@BeforeAll
	static void start() throws Exception
	{
		rm = FarmHarness.startLoggedIn();
		FarmHarness.farm.setFrameMillis(0);
	}

	@AfterAll
	static void stop()
	{
		FarmHarness.stopProgram();
	}

	/** Writes a scene and its cfg as the import does, uploads it and returns the project, ONLINE. */
	static Project uploaded(String name, int frames) throws Exception
	{
		// The scene body is only marker text; the same name is used for the file, the cfg and the
		// project.
		Files.write(new File(rm.getLocalDir(), name).toPath(), ("scene " + name).getBytes());
		ImportData data = new ImportData();
		data.importType = ImportData.ImportType.VUE;
		data.frameStart = 1;
		data.frameEnd = frames;
		// The cfg writer is private, so it is called reflectively; asserting TRUE makes a failed
		// write stop the test here rather than later at the upload.
		assertEquals(Boolean.TRUE, FarmHarness.call(rm, "writeStandaloneConfig", data, name));
		Project p = Project.createProject(name, false);
		// The state is read once before the project joins the list that the program's own actions
		// search.
		p.updateState(false);
		rm.getProjectManager().getProjects().add(p);
		rm.actionUpload(p);
		// actionUpload returns before the upload ends; waitFor pumps events for up to 20 s until
		// ONLINE, and the message shows the state reached if it times out.
		assertTrue(FarmHarness.waitFor(20000, () -> p.getState() == State.ONLINE), "upload: " + p.getState());
		return p;
	}

	/** Renders an uploaded project on a paid account: rendered frames come by advance. */
	static void render(Project p) throws Exception
	{
		// A paid account with 1000 points lets actionRender start at once; the test checks
		// RENDERING right after the call returns.
		FarmHarness.farm.setAccountPayment(FarmHarness.USER, 1000, true);
		rm.actionRender(p);
		assertEquals(State.RENDERING, p.getState());
	}

	/** Writes a file into the project's output folder on the farm through its FTP server (data null: lists it). */
	static String[] farmOutput(String scene, String file, byte[] data) throws Exception
	{
		// A new connection is opened for each call and logs in as the test user, whose FTP root is
		// that user's farm folder; the binary file type sends the bytes unchanged.
		FTPClient ftp = new FTPClient();
		ftp.connect("127.0.0.1", FarmHarness.farm.getFtpPort());
		assertTrue(ftp.login(FarmHarness.USER, FarmHarness.PASS));
		ftp.enterLocalPassiveMode();
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		if (data != null)
			assertTrue(ftp.storeFile("/output/" + scene + "/" + file, new ByteArrayInputStream(data)));
		// The listing is taken after the store, so it includes a file just written.
		String[] names = ftp.listNames("/output/" + scene);
		ftp.disconnect();
		return names;
	}

	static byte[] random(int size)
	{
		byte[] b = new byte[size];
		// Seeding with the size makes the content repeatable: a given size yields the same bytes
		// on every run.
		new Random(size).nextBytes(b);
		return b;
	}

	static boolean logHas(String text) throws Exception
	{
		// Pumping first lets log rows posted through the event loop reach the table before it is
		// searched.
		FarmHarness.pump(300);
		// The log table is a private field, read reflectively; each row's first-column text is
		// matched as a substring.
		for (TableItem it : ((Table) FarmHarness.field("m_tblLog")).getItems())
			if (it.getText().contains(text))
				return true;
		return false;
	}


	/**
	 * Set by a_ (autoProj) and b_ (car), and read by c_ and d_; this works only because of the
	 * method-name order.
	 */
	static Project car, autoProj;

	@Test
	void a_autoModeDownloadsNewFrames() throws Exception
	{
		// a never-paid account with render points: the render start waits for the countdown dialog
		FarmHarness.farm.setAccountPayment(FarmHarness.USER, 1000, false);
		Project p = autoProj = uploaded("auto.vue", 3);
		// Scheduled before actionRender, which does not return until the countdown dialog is dealt
		// with. Every 500 ms the timer clicks the first enabled Button directly under any shell
		// other than the main one, then stops. The isEnabled check skips a button that is still
		// disabled.
		FarmHarness.display.timerExec(1000, new Runnable()
		{
			public void run()
			{
				for (Shell sh : FarmHarness.display.getShells())
					for (Control c : sh.getChildren())
						if (sh != FarmHarness.shell && c instanceof Button && c.isEnabled())
						{
							c.notifyListeners(SWT.Selection, new Event());
							return;
						}
				FarmHarness.display.timerExec(500, this);
			}
		});
		rm.actionRender(p);
		assertEquals(State.RENDERING, p.getState());
		// Waits up to 20 s for the program to report a positive render-point balance.
		assertTrue(FarmHarness.waitFor(20000, () -> rm.getCurrentRenderpoints() > 0));
		// displayProjects builds the table rows and with them the auto combo that getAutoCombo
		// returns. select(1) alone fires no event, so Selection is sent by hand to run the
		// program's listener.
		FarmHarness.call(rm, "displayProjects");
		Combo auto = p.getAutoCombo(null, 0);
		auto.select(1);
		auto.notifyListeners(SWT.Selection, new Event());
		assertTrue(p.isAutoMode());
		File out = new File(rm.getLocalDir(), "output/auto.vue");
		// Three frames are rendered one at a time. For n = 1 and 2 the account is still unpaid, so
		// the local file differs from the farm frame; before n = 3 the account becomes paid, so
		// the third file matches byte for byte.
		for (int n = 1; n <= 3; n++)
		{
			if (n == 3)
				FarmHarness.farm.setAccountPayment(FarmHarness.USER, 1000, true);
			// Each advance renders exactly one frame; the download comes from auto mode alone,
			// with no download action called.
			assertEquals(1, FarmHarness.farm.advance(FarmHarness.USER, "auto.vue", 1));
			byte[] png = Files.readAllBytes(new File(FarmHarness.farmDir(FarmHarness.USER),
					String.format("output/auto.vue/auto_%04d.png", n)).toPath());
			File local = new File(out, String.format("auto_%04d.png", n));
			assertTrue(FarmHarness.waitFor(40000, () -> local.length() > 0), local + " " + p.getState());
			// The wait only proves the file is non-empty; 500 ms more of pumping lets pending
			// events run before its bytes are compared.
			FarmHarness.pump(500);
			// never paid: the overlaid copies, which the farm does not keep; paid: the frame itself
			assertEquals(n == 3, java.util.Arrays.equals(png, Files.readAllBytes(local.toPath())));
			// After every frame, the farm's output folder must hold no name containing _overlaid.
			assertFalse(String.join(" ", farmOutput("auto.vue", null, null)).contains("_overlaid"));
		}
	}

	@Test
	void b_downloadEndsDownloadedWithFilesInPlace() throws Exception
	{
		Project p = car = uploaded("car.vue", 3);
		render(p);
		// All three frames render in one advance.
		assertEquals(3, FarmHarness.farm.advance(FarmHarness.USER, "car.vue", 3));
		// a big file the farm zips for the transfer
		byte[] big = random(150000);
		// The large file goes straight into the farm's output over FTP, beside the three rendered
		// PNGs.
		farmOutput("car.vue", "car_0001.exr", big);

		// unpaid: Download ends at the payment page
		FarmHarness.farm.setAccountPayment(FarmHarness.USER, 0, false);
		// With 0 points on an unpaid account the refreshed state is RENDERED, not DOWNLOADABLE.
		p.updateState();
		assertEquals(State.RENDERED, p.getState());
		rm.actionDownloadResults(p);
		// The stop at the payment page is seen only as this log line, and the state must not
		// change.
		assertTrue(logHas("Your renderpoint balance is negative."));
		assertEquals(State.RENDERED, p.getState());

		FarmHarness.farm.setAccountPayment(FarmHarness.USER, 1000, true);
		// With a paid account holding 1000 points, the same project becomes DOWNLOADABLE.
		p.updateState();
		assertEquals(State.DOWNLOADABLE, p.getState());
		rm.actionDownloadResults(p);
		assertTrue(FarmHarness.waitFor(20000, () -> p.getState() == State.DOWNLOADED), "download: " + p.getState());
		File out = new File(rm.getLocalDir(), "output/car.vue");
		for (int i = 1; i <= 3; i++)
			assertTrue(new File(out, String.format("car_%04d.png", i)).isFile());
		// The .exr arrives byte for byte and no .zip is left beside it, so the zipped transfer was
		// unpacked and its archive removed.
		assertArrayEquals(big, Files.readAllBytes(new File(out, "car_0001.exr").toPath()));
		assertFalse(new File(out, "car_0001.exr.zip").exists());
		// A .dwn file is written beside the project file, and a fresh updateState still reports
		// DOWNLOADED.
		assertTrue(new File(p.getFilepath() + ".dwn").isFile());
		p.updateState();
		assertEquals(State.DOWNLOADED, p.getState());
	}

	@Test
	void c_localFilesOfAnotherSizeAskToResume() throws Exception
	{
		// The farm holds 200000 bytes while the local file holds only the first 120000, so the
		// sizes differ and the program asks.
		byte[] big = random(200000);
		farmOutput("car.vue", "car_big.png", big);
		File local = new File(rm.getLocalDir(), "output/car.vue/car_big.png");
		Files.write(local.toPath(), java.util.Arrays.copyOf(big, 120000));
		// No: the partial file is kept
		FarmHarness.answers.add(SWT.NO);
		// Exactly one message box must be answered for this download.
		int asked = FarmHarness.dialogsAnswered;
		rm.actionDownloadResults(car);
		// Waits only for DOWNLOADING to end, whatever state follows.
		assertTrue(FarmHarness.waitFor(20000, () -> car.getState() != State.DOWNLOADING));
		assertEquals(asked + 1, FarmHarness.dialogsAnswered);
		// The answer No leaves the partial file at its 120000 bytes.
		assertEquals(120000, local.length());
		// Yes: the download resumes where the partial file ends
		FarmHarness.answers.add(SWT.YES);
		rm.actionDownloadResults(car);
		assertTrue(FarmHarness.waitFor(20000, () -> car.getState() == State.DOWNLOADED));
		assertArrayEquals(big, Files.readAllBytes(local.toPath()));
		// The log line marked "(resume)" names the local path, and the full content equals the
		// farm file.
		assertTrue(logHas("Downloading: (resume) " + local.getPath()));
	}

	@Test
	void d_outputPreviewAfterAFileWithout() throws Exception
	{
		// car.vue lists its .exr first, which has no preview; auto.vue's frames have one
		Table out = (Table) FarmHarness.field("m_tblOutput");
		// In car's listing the .exr comes first; that row has no preview.
		assertEquals("car_0001.exr", refreshOutput(car)[0]);
		// With no preview, the preview field holds the very same Image object as the no-preview
		// image, and that shared image is still live.
		assertSame(FarmHarness.field("m_imgOutputNoPreview"), FarmHarness.field("m_imgOutputPreview"));
		assertFalse(((Image) FarmHarness.field("m_imgOutputNoPreview")).isDisposed());
		String[] rows = refreshOutput(autoProj);
		assertArrayEquals(new String[] { "auto_0001.png", "auto_0002.png", "auto_0003.png" }, rows);
		// Listing auto.vue writes a preview copy of the first frame under output_preview.
		assertTrue(new File(rm.getLocalDir(), "output_preview/auto.vue/auto_0001.png").isFile());
		Image img = (Image) FarmHarness.field("m_imgOutputPreview");
		// The preview shown is 160 pixels wide.
		assertEquals(160, img.getBounds().width);
		assertTrue(out.getVisible());
	}

	/** Selects the project and clicks the output tab's refresh link; returns the rows listed. */
	static String[] refreshOutput(Project p) throws Exception
	{
		// selectProject is private and takes the project plus a flag; it is called the way the
		// program's own code calls it.
		FarmHarness.call(rm, "selectProject", p, true);
		Table out = (Table) FarmHarness.field("m_tblOutput");
		// Every Link among the output table's siblings gets a Selection event, which covers the
		// refresh link.
		for (Control c : out.getParent().getChildren())
			if (c instanceof Link)
				c.notifyListeners(SWT.Selection, new Event());
		// Pumping 200 ms lets the listing fill before the rows are read; each row is returned as
		// its first-column text.
		FarmHarness.pump(200);
		return java.util.Arrays.stream(out.getItems()).map(TableItem::getText).toArray(String[]::new);
	}
}
