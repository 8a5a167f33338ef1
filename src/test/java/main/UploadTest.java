/*
 * Exercises the project list against the running fake farm. Helpers write scenes, textures and
 * their cfg into the user's local folder, or move them into the farm's folder as if already
 * uploaded, then refresh and look projects up by filename. Tests cover uploads, stop and resume,
 * deletes with queued dialog answers, FTP log-in and protocol fallback, states read from the
 * farm's marker files, and sub-job rows. Results are checked through farm files, project states
 * and the text of the UI tables. All tests share one logged-in program and its folders and run in
 * no fixed order, so each uses its own file names.
 */
package main;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import Manager.FTPManager;
import Manager.ServerProvider;
import project.Project;

/** Job: project list and details, upload, stop, delete; the upload through the farm's FTP server. */
public class UploadTest
{
	/**
	 * One logged-in program serves every test, and projects left by earlier tests stay in its
	 * lists.
	 */
	static RebusManager rm;
	static File farmDir;

	@BeforeAll
	static void start() throws Exception
	{
		rm = FarmHarness.startLoggedIn();
		FarmHarness.farm.setFrameMillis(0);
		// The test user's folder on the farm side, where uploaded files and state markers are
		// looked for.
		farmDir = FarmHarness.farmDir(FarmHarness.USER);
	}

	@AfterAll
	static void stop()
	{
		FarmHarness.stopProgram();
	}

	/**
	 * Writes a Maxwell scene (compressible text), its textures (random bytes, texSize each) and its
	 * cfg as the import does; layers &gt; 0 gives a multi-camera job.
	 */
	static void local(String name, int size, int layers, int texSize, String... textures) throws Exception
	{
		File dir = new File(rm.getLocalDir());
		// The text is "scene " repeated and then cut to exactly size bytes. For 1000, 167 repeats
		// give 1002 characters and the cut leaves 1000.
		Files.write(new File(dir, name).toPath(), "scene ".repeat(size / 6 + 1).substring(0, size).getBytes());
		File[] tex = new File[textures.length];
		for (int i = 0; i < textures.length; i++)
		{
			tex[i] = new File(dir, "tex/" + textures[i]);
			tex[i].getParentFile().mkdirs();
			byte[] b = new byte[texSize];
			// Seeded by the name's hash, so a texture of a given name always gets the same texSize
			// bytes.
			new Random(textures[i].hashCode()).nextBytes(b);
			Files.write(tex[i].toPath(), b);
		}
		ImportData data = new ImportData();
		data.importType = ImportData.ImportType.MAXWELL;
		data.frameStart = 1;
		data.frameEnd = 2;
		// layers 0 gives an empty table. Each entry names a camera, cam0, cam1 and so on, which
		// later appear as sub-job rows.
		data.mxwTableData = new ImportData.ImportMaxwellTableData[layers];
		for (int i = 0; i < layers; i++)
		{
			data.mxwTableData[i] = new ImportData.ImportMaxwellTableData();
			data.mxwTableData[i].cam = "cam" + i;
		}
		// The texture files are passed along with the scene name, and the Maps tab later lists
		// them.
		FarmHarness.call(rm, "writeStandaloneConfig", data, name, tex);
	}

	/** Moves a local project's scene and cfg into the farm's folder as an uploaded, checked project. */
	static void remote(String name) throws Exception
	{
		// No textures are written, so only the scene and its cfg are moved.
		local(name, 1000, 0, 0);
		for (String f : new String[] { name, name + ".cfg" })
			Files.move(new File(rm.getLocalDir(), f).toPath(), new File(farmDir, f).toPath());
		// Without this .ischecked marker the refresh would not report the project as ONLINE.
		new File(farmDir, name + ".ischecked").createNewFile();
	}

	static Project project(String name)
	{
		// Linear search by filename. It returns null when the name is absent, which lets tests
		// assert a deletion.
		for (Project p : rm.getProjectManager().getProjects())
			if (p.getFilename().equals(name))
				return p;
		return null;
	}

	static Project refresh(String name) throws Exception
	{
		// Reloads the list first, since files just written to disk show up only after this.
		FarmHarness.call(rm, "updateProjects");
		return project(name);
	}

	/** Uploads as the Upload action does and waits until the transfer and its lock have ended. */
	static Project upload(String name) throws Exception
	{
		Project p = refresh(name);
		rm.actionUpload(p);
		// Both conditions must hold: the state has left UPLOADING and the transfer flag is clear.
		// The assertion fails after 30 s.
		assertTrue(FarmHarness.waitFor(30000, () -> p.getState() != Project.State.UPLOADING && !transfer()), "upload ended");
		return p;
	}

	static boolean transfer()
	{
		try
		{
			// Checked exceptions are wrapped so the method fits inside waitFor's lambda.
			return (Boolean) FarmHarness.field("m_isFtpTransfer");
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}


	/** A table's rows, cells joined by '|', as the user sees them. */
	static String rows(String table) throws Exception
	{
		// Pumps pending UI events first, so the table reflects the latest updates.
		FarmHarness.pump(200);
		Table t = (Table) FarmHarness.field(table);
		StringBuilder sb = new StringBuilder();
		// Cells are joined by '|' and each row ends with '\n', so a three-column row reads a|b|c
		// and a newline. A table with no columns still yields one cell per row, its getText(0).
		for (TableItem i : t.getItems())
			for (int c = 0; c < Math.max(1, t.getColumnCount()); c++)
				sb.append(i.getText(c)).append(c + 1 < t.getColumnCount() ? "|" : "\n");
		return sb.toString();
	}

	@Test
	void refreshShowsLocalAndRemoteAndSelectionFillsTabs() throws Exception
	{
		local("a_local.mxp", 1000, 0, 1000, "brick.png");
		remote("a_remote.mxp");
		Project loc = refresh("a_local.mxp"), rem = project("a_remote.mxp");
		assertEquals(Project.State.LOCAL_ONLY, loc.getState());
		assertEquals(Project.State.ONLINE, rem.getState());
		// The name sits between separators, so it is in a middle column.
		assertTrue(rows("m_tblMain").contains("|a_remote.mxp|"));
		FarmHarness.call(rm, "selectProject", loc, true);
		assertTrue(rows("m_tblInfo").contains("a_local.mxp"));
		assertEquals("brick.png\n", rows("m_tblMaps"));
		// Shift+right-click on the local row: its menu, whose Info entry copies the cfg into the log
		Table t = (Table) FarmHarness.field("m_tblMain");
		// The click lands 2 px inside column 1 of that row.
		Rectangle r = rowOf(t, loc).getBounds(1);
		Event e = new Event();
		e.button = 3;
		e.stateMask = SWT.SHIFT;
		e.x = r.x + 2;
		e.y = r.y + 2;
		t.notifyListeners(SWT.MouseDown, e);
		MenuItem[] items = t.getMenu().getItems();
		// The menu is hidden at once, yet its items can still be read and fired.
		t.getMenu().setVisible(false);
		assertTrue(items[0].getEnabled()); // Upload
		assertFalse(items[2].getEnabled()); // Render
		// The last item is the Info entry.
		items[items.length - 1].notifyListeners(SWT.Selection, new Event());
		assertTrue(rows("m_tblLog").contains("---- Info for a_local.mxp ----"));
	}

	static TableItem rowOf(Table t, Project p)
	{
		for (TableItem i : t.getItems())
			if (i.getData() == p)
				return i;
		return null;
	}

	@Test
	void uploadEndsOnlineWithItsFilesOnTheFarm() throws Exception
	{
		local("up.mxp", 300000, 0, 150000, "wood.png");
		// A small JPEG named after the scene, expected on the farm next to it.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(rm.getLocalDir(), "up.mxp.jpg"));
		Project p = upload("up.mxp");
		assertEquals(Project.State.ONLINE, p.getState());
		File local = new File(rm.getLocalDir());
		// Each uploaded file is compared byte for byte with its local source.
		for (String f : new String[] { "up.mxp", "up.mxp.cfg", "up.mxp.jpg", "tex/wood.png" })
			assertArrayEquals(Files.readAllBytes(new File(local, f).toPath()), Files.readAllBytes(new File(farmDir, f).toPath()), f);
		// the scene went zipped and the farm unpacked it
		assertTrue(rows("m_tblLog").contains("ZippedUploading: " + new File(local, "up.mxp")));
		assertFalse(new File(farmDir, "up.mxp.zip").exists());
		Project again = refresh("up.mxp");
		assertEquals(Project.State.ONLINE, again.getState());
		// An ONLINE project may not be uploaded again.
		assertFalse(rm.getProjectManager().isActionAllowed(again, Project.Action.UPLOAD));
	}

	@Test
	void stopThenUploadResumesWhereTheFarmsPartMatches() throws Exception
	{
		// A texture of 30,000,000 bytes, so the stop lands while it is still being sent.
		local("big.mxp", 1000, 0, 30000000, "big.png");
		Project p = refresh("big.mxp");
		File part = new File(farmDir, "tex/big.png"), tex = new File(rm.getLocalDir(), "tex/big.png");
		rm.actionUpload(p);
		rm.actionStopFtpTransfer(p);
		assertTrue(FarmHarness.waitFor(30000, () -> p.getState() != Project.State.UPLOADING && !transfer()));
		assertEquals(Project.State.ERROR_UPL, p.getState());
		assertTrue(part.length() < tex.length(), "stopped part " + part.length());
		// the part the farm got when the line broke: the upload goes on from there
		byte[] b = Files.readAllBytes(tex.toPath());
		// The farm's part is rewritten as the first 120000 bytes, giving the resume a known
		// starting offset. The final file must then equal the whole local texture.
		Files.write(part.toPath(), Arrays.copyOf(b, 120000));
		assertEquals(Project.State.ONLINE, upload("big.mxp").getState());
		assertTrue(rows("m_tblLog").contains("(resume) " + tex));
		assertArrayEquals(b, Files.readAllBytes(part.toPath()));
	}

	@Test
	void deleteLocalRemoteAndBoth() throws Exception
	{
		local("d_loc.mxp", 1000, 0, 0);
		remote("d_rem.mxp");
		local("d_both.mxp", 1000, 0, 0);
		upload("d_both.mxp");
		File local = new File(rm.getLocalDir());
		for (String name : new String[] { "d_loc.mxp", "d_rem.mxp", "d_both.mxp" })
		{
			// Queued answer for the confirmation dialog that the delete shows.
			FarmHarness.answers.add(SWT.YES);
			rm.actionDelete(refresh(name));
			assertNull(project(name), name);
			// Scene and cfg must be gone from both the local and the farm folder, whichever side
			// the project lived on.
			for (File f : new File[] { new File(local, name), new File(local, name + ".cfg"), new File(farmDir, name), new File(farmDir, name + ".cfg") })
				assertFalse(f.exists(), f.getPath());
		}
		// "No" keeps the project
		local("d_keep.mxp", 1000, 0, 0);
		FarmHarness.answers.add(SWT.NO);
		rm.actionDelete(refresh("d_keep.mxp"));
		assertNotNull(project("d_keep.mxp"));
		assertTrue(new File(local, "d_keep.mxp").exists());
	}

	@Test
	void wrongFtpPasswordLogs530() throws Exception
	{
		// The private password field is swapped for this connect only, and finally restores it for
		// the other tests.
		Field f = RebusManager.class.getDeclaredField("m_pass");
		f.setAccessible(true);
		f.set(rm, "wrong");
		try
		{
			assertFalse(new FTPManager().connect());
		}
		finally
		{
			f.set(rm, FarmHarness.PASS);
		}
		assertTrue(rows("m_tblLog").contains("Could not login to FTP server, wrong Username/Password!"));
	}

	/** With the render server unreachable, a refresh still lists the local projects. */
	@Test
	void refreshWithoutTheServerListsLocalProjects() throws Exception
	{
		local("offline.mxp", 1000, 0, 0);
		String server = Config.smedgeServerPath;
		// Port 1 on loopback, where no server is expected to listen.
		Config.smedgeServerPath = "127.0.0.1:1";
		try
		{
			assertNotNull(refresh("offline.mxp"));
		}
		finally
		{
			Config.smedgeServerPath = server;
			// Removes the scene and cfg, so later refreshes do not list this project.
			new File(rm.getLocalDir(), "offline.mxp").delete();
			new File(rm.getLocalDir(), "offline.mxp.cfg").delete();
		}
	}

	/** Server 0 named explicit FTPS while its server speaks plain FTP only: the test falls back to plain FTP. */
	@Test
	void ftpsFailingOnServerZeroFallsBackToPlainFtp() throws Exception
	{
		String protocol = Config.getFtpServerInfo(0).ftpProtocol;
		// This changes the shared server info, so finally puts the old protocol back.
		Config.getFtpServerInfo(0).ftpProtocol = "FTPS_EXPLICIT";
		try
		{
			FTPManager ftp = new FTPManager();
			ftp.connect();
			assertTrue(ftp.testFtpConnection());
			ftp.disconnect();
		}
		finally
		{
			Config.getFtpServerInfo(0).ftpProtocol = protocol;
		}
	}

	/** The online states ServerProvider takes from the farm's markers and replies; then Delete all. */
	@Test
	void onlineStatesFromTheFarmAndDeleteAllFinished() throws Exception
	{
		remote("st.mxp");
		Project p = refresh("st.mxp");
		ServerProvider sp = rm.getServerProvider();
		assertEquals(Project.State.ONLINE, sp.getOnlineState(p));
		// An .uploadstarted marker, or a missing .ischecked one, each give ERROR_UPL.
		File started = new File(farmDir, "st.mxp.uploadstarted"), checked = new File(farmDir, "st.mxp.ischecked");
		started.createNewFile();
		assertEquals(Project.State.ERROR_UPL, sp.getOnlineState(p));
		started.delete();
		checked.delete();
		assertEquals(Project.State.ERROR_UPL, sp.getOnlineState(p));
		checked.createNewFile();
		// An .id naming a job the farm does not know gives ERROR_GEN. The file is removed before
		// the next step.
		Files.write(new File(farmDir, "st.mxp.id").toPath(), "no-such-job".getBytes());
		p.updateState();
		assertEquals(Project.State.ERROR_GEN, p.getState());
		new File(farmDir, "st.mxp.id").delete();
		// With payment set the project becomes RENDERABLE. Finally resets the account so other
		// tests see it unpaid.
		FarmHarness.farm.setAccountPayment(FarmHarness.USER, 1000, true);
		try
		{
			p.updateState();
			assertEquals(Project.State.RENDERABLE, p.getState());
			sp.startRendering(p);
			p.updateState();
			assertEquals(Project.State.RENDERING, p.getState());
			// Advancing the job by 2 covers both frames, 1 to 2, written by local, and the project
			// turns DOWNLOADABLE.
			FarmHarness.farm.advance(FarmHarness.USER, "st.mxp", 2);
			p.updateState();
			assertEquals(Project.State.DOWNLOADABLE, p.getState());
			p.setDownloadFinished(false);
			p.updateState();
			assertEquals(Project.State.DOWNLOADED, p.getState());
		}
		finally
		{
			FarmHarness.farm.setAccountPayment(FarmHarness.USER, 0, false);
		}
		// Answers Yes to the confirmation, after which the finished project must be gone from the
		// list and from the farm folder.
		FarmHarness.answers.add(SWT.YES);
		rm.actionDeleteAllFinished();
		assertNull(project("st.mxp"));
		assertFalse(new File(farmDir, "st.mxp").exists());
	}

	@Test
	void subJobsExpandAndCollapse() throws Exception
	{
		// Two layers give two cameras, and so two sub-jobs once rendering starts.
		local("cams.mxp", 1000, 2, 0);
		Project p = upload("cams.mxp");
		FarmHarness.farm.setAccountPayment(FarmHarness.USER, 1000, true);
		try
		{
			rm.getServerProvider().startRendering(p);
			p = refresh("cams.mxp");
		}
		finally
		{
			FarmHarness.farm.setAccountPayment(FarmHarness.USER, 0, false);
		}
		assertEquals(2, p.getSubProjects().size());
		// Row count before expanding. Expanding adds one row per sub-job, each showing its camera
		// name indented by two spaces.
		int rows = rows("m_tblMain").split("\n").length;
		FarmHarness.call(rm, "actionExpand", p, true);
		assertEquals(rows + 2, rows("m_tblMain").split("\n").length);
		assertTrue(rows("m_tblMain").contains("|  cam1|"), rows("m_tblMain"));
		FarmHarness.call(rm, "actionExpand", p, false);
		assertEquals(rows, rows("m_tblMain").split("\n").length);
	}
}
