/*
 * Walks a render job's life through the program's actions, with tests in @Order sequence that
 * build on each other. film.pigs from test 2 is reused by tests 3, 4 and 9, and long.pigs from
 * test 5 by tests 6 and 7. Native message boxes take their replies from FarmHarness.answers, while
 * SWT dialogs are driven by onDialog. Frames render only when farm.advance is called, and the
 * account's payment state is shared, so tests set it before the steps that depend on it.
 */
package main;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import Manager.PrioManager;
import project.Project;
import utils.Utils;

/** Job: render, pause, cancel, priority, progress, frame infos, resubmit. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class RenderTest
{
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

	/** Writes a scene and its cfg as the Indigo import does, and uploads it with the program's upload. */
	static Project upload(String name, int frames, int maxRp) throws Exception
	{
		// The scene body is only marker text.
		try (FileWriter w = new FileWriter(new File(rm.getLocalDir(), name)))
		{
			w.write("scene " + name);
		}
		ImportData data = new ImportData();
		data.importType = ImportData.ImportType.INDIGO;
		data.frameStart = 1;
		data.frameEnd = frames;
		// A renderpoints value of 0 is passed by most tests here; long.pigs uses 100.
		data.renderpoints = maxRp;
		FarmHarness.call(rm, "writeStandaloneConfig", data, name);
		// The project list is re-read so project(name) finds the new project; otherwise it would
		// return null and actionUpload would be called with null.
		FarmHarness.call(rm, "updateProjects");
		Project p = project(name);
		rm.actionUpload(p);
		assertTrue(FarmHarness.waitFor(20000, () -> p.getState() == Project.State.ONLINE), "uploaded: " + p.getState());
		return p;
	}

	/** Runs the action; drive gets the dialog Shell with the given title once it is open. */
	static void onDialog(String title, java.util.function.Consumer<Shell> drive, Runnable action)
	{
		// A failure inside drive is kept here and re-thrown on the test thread once the action
		// returns. An Error, such as a failed assertion, is re-thrown as is; anything else fails
		// through assertNull.
		Throwable[] failed = new Throwable[1];
		// Scheduled before the action, which blocks while its dialog is open. The first visible
		// non-main shell with the exact title is driven, then closed if drive left it open, so the
		// action can return.
		FarmHarness.display.timerExec(300, new Runnable()
		{
			public void run()
			{
				for (Shell s : FarmHarness.display.getShells())
					if (s != FarmHarness.shell && s.isVisible() && title.equals(s.getText()))
					{
						try
						{
							drive.accept(s);
						}
						catch (Throwable t)
						{
							failed[0] = t;
						}
						if (!s.isDisposed())
							s.close();
						return;
					}
				FarmHarness.display.timerExec(300, this);
			}
		});
		action.run();
		// Pumping lets events queued by the closing dialog run before the result is checked.
		FarmHarness.pump(500);
		if (failed[0] instanceof Error)
			throw (Error) failed[0];
		assertNull(failed[0]);
	}

	/** The first widget of the type (with the text, unless null) under the composite. */
	@SuppressWarnings("unchecked")
	static <T extends Control> T find(Composite c, Class<T> type, String text) throws RuntimeException
	{
		// Depth-first: a control is tested before its children, so a matching Composite wins over
		// anything inside it.
		for (Control ch : c.getChildren())
		{
			if (type.isInstance(ch))
			{
				try
				{
					// With text null there is no reflection; otherwise getText is called
					// reflectively, and a matching type without getText makes the search throw.
					if (text == null || text.equals(ch.getClass().getMethod("getText").invoke(ch)))
						return (T) ch;
				}
				catch (ReflectiveOperationException e)
				{
					throw new RuntimeException(e);
				}
			}
			if (ch instanceof Composite)
			{
				T t = find((Composite) ch, type, text);
				if (t != null)
					return t;
			}
		}
		return null;
	}


	static TableItem row(Project p) throws Exception
	{
		// Rows are matched by identity against each item's data.
		for (TableItem it : ((Table) FarmHarness.field("m_tblMain")).getItems())
			if (it.getData() == p)
				return it;
		return null;
	}

	static Project project(String name)
	{
		for (Project p : rm.getProjectManager().getProjects())
			if (p.getFilename().equals(name))
				return p;
		return null;
	}

	@Test
	@Order(1)
	void unpaidRenderAsksForPayment() throws Exception
	{
		Project p = upload("unpaid.pigs", 4, 0);
		int before = FarmHarness.dialogsAnswered;
		// The account is still unpaid here; No declines the payment question. One box is answered,
		// and the project stays ONLINE with an empty render id.
		FarmHarness.answers.add(SWT.NO);
		rm.actionRender(p);
		assertEquals(before + 1, FarmHarness.dialogsAnswered);
		assertEquals(Project.State.ONLINE, p.getState());
		assertEquals("", p.getRenderId());
	}

	@Test
	@Order(2)
	void renderRunsToFinished() throws Exception
	{
		// A paid account lets this and later renders start without a question.
		FarmHarness.farm.setAccountPayment(FarmHarness.USER, 1000, true);
		Project p = upload("film.pigs", 12, 0);
		rm.actionRender(p);
		assertEquals(Project.State.RENDERING, p.getState());
		// The render id is 36 characters long.
		assertEquals(36, p.getRenderId().length());
		// while the job waits, the Info tab shows the farm's queue text
		Browser queue = (Browser) FarmHarness.field("m_queueBrowse");
		// The Info tab's browser shows the queue text while no frame is done.
		assertTrue(FarmHarness.waitFor(5000, () -> queue.getText().contains("Frames waiting on the farm")), queue.getText());
		FarmHarness.farm.advance(FarmHarness.USER, "film.pigs", 3);
		// the progress thread fetches the infos, the UI timer moves the row
		TableItem row = row(p);
		// After 3 of 12 frames, column 6 reads "3 / 12" and column 7 ends in 25% (3 / 12 = 0.25).
		assertTrue(FarmHarness.waitFor(30000, () -> row.getText(6).equals("3 / 12") && row.getText(7).endsWith("25%")), row.getText(6) + " " + row.getText(7));
		FarmHarness.farm.advance(FarmHarness.USER, "film.pigs", 9);
		// The last 9 frames finish the job, which then becomes DOWNLOADABLE.
		assertTrue(FarmHarness.waitFor(40000, () -> p.getState() == Project.State.DOWNLOADABLE), "" + p.getState());
	}

	@Test
	@Order(3)
	void frameInfosAndFrameLog() throws Exception
	{
		Project p = project("film.pigs");
		FarmHarness.call(rm, "selectProject", p, true);
		TabFolder tabs = find(FarmHarness.shell, TabFolder.class, null);
		// Index 3 of the first TabFolder found holds the frame infos.
		tabs.setSelection(3);
		// The refresh link is found by its resource text.
		Link refresh = find(FarmHarness.shell, Link.class, Utils.getRes("lbl_refresh_frameinfo"));
		refresh.notifyListeners(SWT.Selection, new Event());
		Table frames = (Table) FarmHarness.field("m_tblFrameinfos");
		assertEquals(12, frames.getItemCount());
		// Row 1 (frame 2) offers "more" in column 4.
		assertEquals("more", frames.getItem(1).getText(4));
		String[] log = new String[1];
		// Pumping lets the table lay out before cell bounds are read.
		FarmHarness.pump(300);
		// A left MouseDown 2 pixels inside column 4 of row 1 opens the frame log, whose first Text
		// holds the log.
		Rectangle r = frames.getItem(1).getBounds(4);
		Event click = new Event();
		click.button = 1;
		click.x = r.x + 2;
		click.y = r.y + 2;
		onDialog(Utils.getRes("title"), s -> log[0] = ((Text) find(s, Text.class, null)).getText(), () -> frames.notifyListeners(SWT.MouseDown, click));
		assertTrue(log[0].contains("rendering frame 2"), log[0]);
	}

	@Test
	@Order(4)
	void resubmitStartsProgressiveRender() throws Exception
	{
		Project p = project("film.pigs");
		String oldId = p.getRenderId();
		FarmHarness.call(rm, "selectProject", p, true);
		Button resubmit = (Button) FarmHarness.field("m_resubmitButton");
		onDialog("Resubmit", s -> {
			// The dialog lists the job's 12 rendered outputs.
			Table outputs = find(s, Table.class, null);
			assertEquals(12, outputs.getItemCount());
			// The first Text gets 1 render point as the new maximum.
			find(s, Text.class, null).setText("1");
			find(s, Button.class, "Ok").notifyListeners(SWT.Selection, new Event());
		}, () -> resubmit.notifyListeners(SWT.Selection, new Event()));
		assertEquals(Project.State.RENDERING, p.getState());
		// A resubmit starts a new job with a new render id.
		assertNotEquals(oldId, p.getRenderId());
		// maxrp 1 covers ten frames of 0.1 render points (the discount pack)
		assertEquals(10, FarmHarness.farm.advance(FarmHarness.USER, "film.pigs", 12));
	}

	@Test
	@Order(5)
	void pauseAndResume() throws Exception
	{
		// long.pigs gets 10 frames and a maximum of 100 render points.
		Project p = upload("long.pigs", 10, 100);
		rm.actionRender(p);
		assertEquals(1, FarmHarness.farm.advance(FarmHarness.USER, "long.pigs", 1));
		// No keeps it rendering; the next Yes pauses it.
		FarmHarness.answers.add(SWT.NO);
		rm.actionPause(p);
		assertEquals(Project.State.RENDERING, p.getState());
		FarmHarness.answers.add(SWT.YES);
		rm.actionPause(p);
		assertEquals(Project.State.PAUSED, p.getState());
		// Nothing renders while paused; actionRender resumes the job, and one frame renders again.
		assertEquals(0, FarmHarness.farm.advance(FarmHarness.USER, "long.pigs", 1));
		rm.actionRender(p);
		assertEquals(Project.State.RENDERING, p.getState());
		assertEquals(1, FarmHarness.farm.advance(FarmHarness.USER, "long.pigs", 1));
	}

	@Test
	@Order(6)
	void priorityChangeAsksAndRefusesAWithdrawnPack() throws Exception
	{
		Project p = project("long.pigs");
		Combo combo = p.getComboBox();
		PrioManager.Priority[] prios = p.getPrioManager().getPriorities();
		// Finds the indices of the "High" priority and of the pack100 packet; a name that is
		// missing leaves its index at 0.
		int high = 0, pack = 0;
		for (int i = 0; i < prios.length; i++)
		{
			high = prios[i].name.equals("High") ? i : high;
			pack = prios[i].packetType.equals("pack100") ? i : pack;
		}
		int asked = FarmHarness.dialogsAnswered;
		FarmHarness.answers.add(SWT.YES);
		// Combo indices are priority indices plus one. Yes answers the maximum points question.
		combo.select(high + 1);
		combo.notifyListeners(SWT.Selection, new Event());
		assertEquals(asked + 1, FarmHarness.dialogsAnswered, "maximum points question");
		// The priority becomes 9, both locally and in the progress infos fetched back from the
		// farm.
		assertEquals(9, p.getPriority().priority);
		p.updateProgressInfos();
		assertEquals(9, p.getProgressInfos().priority);
		// the farm withdraws the discount pack (it is offered to paid accounts only)
		FarmHarness.farm.setAccountPayment(FarmHarness.USER, 1000, false);
		asked = FarmHarness.dialogsAnswered;
		combo.select(pack + 1);
		combo.notifyListeners(SWT.Selection, new Event());
		// Payment is restored right after the event, so later tests see a paid account; the
		// refusal had to happen while the event was handled.
		FarmHarness.farm.setAccountPayment(FarmHarness.USER, 1000, true);
		assertEquals(asked, FarmHarness.dialogsAnswered, "refused before the question");
		// No question is asked, the combo goes back to High, and the farm keeps priority 9.
		assertEquals(high + 1, combo.getSelectionIndex());
		p.updateProgressInfos();
		assertEquals(9, p.getProgressInfos().priority);
	}

	@Test
	@Order(7)
	void cancelEndsTheJob() throws Exception
	{
		Project p = project("long.pigs");
		// Yes confirms the cancel; any state but RENDERING passes, and no further frame renders.
		FarmHarness.answers.add(SWT.YES);
		rm.actionCancelRendering(p);
		assertNotEquals(Project.State.RENDERING, p.getState());
		assertEquals(0, FarmHarness.farm.advance(FarmHarness.USER, "long.pigs", 1));
	}

	@Test
	@Order(8)
	void failedJobShowsItsErrorReadme() throws Exception
	{
		Project p = upload("broken.pigs", 2, 0);
		// the scene breaks on the farm after the check: the machines cannot load it
		new FileWriter(new File(FarmHarness.farmDir(FarmHarness.USER), "broken.pigs")).close();
		rm.actionRender(p);
		assertEquals(0, FarmHarness.farm.advance(FarmHarness.USER, "broken.pigs", 1));
		// Nothing renders, and the refreshed state is ERROR_REND.
		p.updateState();
		assertEquals(Project.State.ERROR_REND, p.getState());
		// Rebuilding the rows lets row(p) find the project; a left click in its column 7 opens the
		// error readme.
		FarmHarness.call(rm, "displayProjects");
		Table main = (Table) FarmHarness.field("m_tblMain");
		TableItem row = row(p);
		main.setSelection(row);
		FarmHarness.pump(300);
		Rectangle r = row.getBounds(7);
		Event click = new Event();
		click.button = 1;
		click.x = r.x + 2;
		click.y = r.y + 2;
		String[] text = new String[1];
		onDialog(Utils.getRes("title"), s -> text[0] = ((Text) find(s, Text.class, null)).getText(), () -> main.notifyListeners(SWT.MouseDown, click));
		assertTrue(text[0].contains("could not load the scene file"), text[0]);
	}

	@Test
	@Order(9)
	void resubmitPreviewImagesReleased() throws Exception
	{
		// The dialog is built directly on film.pigs; its list fills asynchronously, so the test
		// waits for more than one row.
		ResubmitDialog dlg = new ResubmitDialog(FarmHarness.shell, project("film.pigs"));
		Table outputs = (Table) FarmHarness.field(dlg, "m_lstRenderedImages");
		assertTrue(FarmHarness.waitFor(10000, () -> outputs.getItemCount() > 1));
		Image[] shown = new Image[4];
		// Selecting rows 0 and 1 collects four images (the original and scaled preview after each
		// selection), including the two replaced by the second selection; closing the dialog must
		// dispose all four.
		for (int i = 0; i < 2; i++)
		{
			outputs.select(i);
			outputs.notifyListeners(SWT.Selection, new Event());
			shown[2 * i] = (Image) FarmHarness.field(dlg, "m_imgPreview");
			shown[2 * i + 1] = (Image) FarmHarness.field(dlg, "m_imgPreviewScaled");
		}
		dlg.close();
		for (Image img : shown)
			assertTrue(img.isDisposed());
	}
}
