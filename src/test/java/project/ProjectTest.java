/*
 * Tests Project against a temporary directory with no farm connection. setUp builds a
 * RebusManager, fills its private settings and user fields by reflection, and installs it in
 * Main.rebusManager, so each test finds its files under dir/alice. The tests write scene files and
 * their .cfg companions, then check the project state derived from them, the info parsed from a
 * cfg, a cfg rewrite read back, and loading from an XML project element.
 */
package project;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import main.Main;
import main.RebusManager;
import main.SettingsData;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import project.Project.State;

/**
 * Project without a farm connection: the RebusManager has no ServerProvider, so updateState(true)
 * falls back to the local files.
 */
class ProjectTest {

	@TempDir
	Path dir;
	Path userDir;

	@BeforeEach
	void setUp() throws Exception {
		RebusManager rm = new RebusManager(null);
		SettingsData s = new SettingsData();
		// Project files live under localDir plus the user name, which is why setUp creates the
		// alice directory.
		s.localDir = dir.toString();
		set(rm, "m_settings", s);
		set(rm, "m_user", "alice");
		// This is a static field. Each setUp replaces it, so every test starts with the manager
		// built here.
		Main.rebusManager = rm;
		userDir = Files.createDirectories(dir.resolve("alice"));
	}

	/**
	 * Reflection helper. It looks fields up only on RebusManager itself, so it cannot reach
	 * inherited fields.
	 */
	private static void set(Object o, String field, Object value) throws Exception {
		Field f = RebusManager.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(o, value);
	}

	@Test
	void localStateFromFilesAndRunningTransferKept() throws Exception {
		Files.writeString(userDir.resolve("scene.c4d"), "x");
		Files.writeString(userDir.resolve("scene.c4d.cfg"), "[region]\r\nuser=alice\r\n");
		Project local = Project.createProject("scene.c4d", false);
		// The scene file and its cfg both exist locally, which gives LOCAL_ONLY, and that state
		// allows an upload.
		assertEquals(State.LOCAL_ONLY, local.updateState(false));
		assertTrue(local.isActionAllowed(Project.Action.UPLOAD));

		// only the cfg: not a local project
		Files.writeString(userDir.resolve("gone.max.cfg"), "[region]\r\nuser=alice\r\n");
		assertEquals(State.NONE, Project.createProject("gone.max", false).updateState(false));

		// An active upload message overrides the file state. Stopping it with ERROR_UPL makes
		// updateState report LOCAL_ONLY again, as the files still say.
		local.startUploadMessage();
		assertEquals(State.UPLOADING, local.updateState());
		local.stopUploadMessage(State.ERROR_UPL);
		assertEquals(State.LOCAL_ONLY, local.updateState());
	}

	@Test
	void cfgOfImportedProject() throws Exception {
		Files.writeString(userDir.resolve("car.mxp"), "Mon Jan 01");
		// Worked values: frames=10 20 1 gives rangeFrom 10 and rangeTo 20, and scenesize=10 gives
		// filesize 10.
		Files.writeString(userDir.resolve("car.mxp.cfg"), "[region]\r\nuser=alice\r\nprogram=MXW\r\nrenderer=undef\r\n"
				+ "frames=10 20 1\r\nOS=Windows\r\ndownloadpath=C:\\out\\car\r\nlayer_maxrp0=2.5\r\nlayer_maxrp1=4\r\nlayers=2\r\n"
				+ "autostart=1\r\nprio=3\r\n\r\n[files]\r\npath0=tex/a.mxs\r\npathsize0=5\r\npath1=tex/b.mxs\r\npathsize1=7\r\npaths=2\r\n\r\n"
				+ "[checksum]\r\ncheck=abc\r\nscenesize=10\r\n");
		Project p = Project.createProject("car.mxp", false);
		assertEquals(Project.ProjectType.MXW, p.getType());
		ProjectInfo i = p.getInfo();
		assertEquals("alice", i.username);
		assertEquals("undef", i.renderer);
		assertEquals(10, i.rangeFrom);
		assertEquals(20, i.rangeTo);
		assertEquals("C:\\out\\car", i.downloadPath);
		// The two layer_maxrp values add up: 2.5 + 4 = 6.5.
		assertEquals(6.5, i.maxRenderPointsSum, 1e-9);
		assertEquals(10, i.filesize);
		assertEquals(3, i.presetPrio);
		assertTrue(i.autostart);
		assertTrue(i.resubmittable);
		assertArrayEquals(new String[] { "tex/a.mxs", "tex/b.mxs" }, p.getMaps());
		// the download path does not exist here
		assertEquals(userDir.resolve("output").resolve("car.mxp").toString(), p.getOutputPath());

		// This rewrites the cfg. The reload checks that autostart is cleared while downloadPath
		// and both path entries survive.
		p.removeAutostartFlag();
		Project again = Project.createProject("car.mxp", false);
		assertFalse(again.getInfo().autostart);
		assertEquals("C:\\out\\car", again.getInfo().downloadPath);
		assertEquals(2, again.getMapCount());

		// An extension with no project type yields null instead of a project.
		assertNull(Project.createProject("notes.txt", false));
	}

	@Test
	void remoteProjectFromXml() throws Exception {
		// The element has two name tags, and the later one, Robot, becomes the name. The rangeStep
		// value x is not a number.
		String xml = "<projects><project><name>robot.blend</name><renderid>0f8fad5b-d9cb-469f-a165-70867728950e</renderid>"
				+ "<server>1</server><filename>robot.blend</filename><name>Robot</name><rangeFrom>1</rangeFrom>"
				+ "<rangeTo>250</rangeTo><maxRp>12.5</maxRp><filesize>123456789012</filesize><resubmittable>1</resubmittable>"
				+ "<rangeStep>x</rangeStep><unknown>1</unknown></project></projects>";
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		Project p = Project.createProject("robot.blend", false, false);
		// With no whitespace between tags, the first child of the root is the project element.
		p.loadFromXml(doc.getDocumentElement().getFirstChild());
		assertEquals(Project.ProjectType.BLENDER, p.getType());
		assertEquals("robot.blend", p.getFilename());
		assertEquals("Robot", p.getName());
		assertEquals("0f8fad5b-d9cb-469f-a165-70867728950e", p.getRenderId());
		assertEquals(1, p.getServer());
		assertEquals(250, p.getInfo().rangeTo);
		assertEquals(12.5, p.getInfo().maxRp, 1e-9);
		// 123456789012 is beyond the int range, so it must be read as a long.
		assertEquals(123456789012L, p.getInfo().filesize);
		assertTrue(p.getInfo().resubmittable);
		// The malformed x leaves rangeStep at 1.
		assertEquals(1, p.getInfo().rangeStep);
		// no local copy and no farm connection
		assertEquals(State.NONE, p.getState());
		assertEquals(0, p.getMaps().length);
	}
}
