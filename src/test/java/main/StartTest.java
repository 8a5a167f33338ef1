/*
 * Builds the main window on a fresh display with no farm running, as the program's start does. It
 * then reads private fields by reflection to check that every icon and the first image loaded. No
 * table column or menu label may still show a raw resource key.
 */
package main;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.junit.jupiter.api.Test;

/** The program's start path as Main joins it, without a server: the window with its icons and words. */
public class StartTest
{
	@Test
	void windowBuildsWithIconsAndWords() throws Exception
	{
		Display display = new Display();
		Shell shell = new Shell(display);
		try
		{
			// The static field is cleared in finally, so later tests never reach a manager whose
			// display has been disposed.
			Main.rebusManager = new RebusManager(shell);
			Main.rebusManager.initProxyServer();
			Main.rebusManager.init();
			shell.open();

			java.lang.reflect.Field f = RebusManager.class.getDeclaredField("m_icons");
			f.setAccessible(true);
			for (Image icon : (Image[]) f.get(Main.rebusManager))
				assertNotNull(icon);
			f = RebusManager.class.getDeclaredField("m_images");
			f.setAccessible(true);
			assertNotNull(((Image[]) f.get(Main.rebusManager))[0]);

			f = RebusManager.class.getDeclaredField("m_tblMain");
			f.setAccessible(true);
			// Labels must be resolved words, never text that starts with the tbl_ or mnu_ key
			// prefix.
			for (TableColumn c : ((Table) f.get(Main.rebusManager)).getColumns())
				assertFalse(c.getText().startsWith("tbl_"), c.getText());
			Menu bar = shell.getMenuBar();
			for (MenuItem top : bar.getItems())
			{
				assertFalse(top.getText().startsWith("mnu_"), top.getText());
				for (MenuItem item : top.getMenu().getItems())
					assertFalse(item.getText().startsWith("mnu_"), item.getText());
			}
		}
		finally
		{
			Main.rebusManager = null;
			// Disposing the display disposes the shell along with it.
			display.dispose();
		}
	}
}
