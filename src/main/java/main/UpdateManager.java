package main;

import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

import utils.Utils;

/**
 * Asks the farm for the newest program version and, when it is newer than the running one,
 * offers to open the installer download page.
 */
public class UpdateManager {

	private Shell m_shell = null;

	public UpdateManager(Shell shell) {
		m_shell = shell;
	}

	/**
	 * Returns true when a newer version exists and the user chose to fetch it; the caller then
	 * closes the main window. No answer, an unreadable answer, no newer version or "No" give false.
	 */
	public boolean checkForUpdate() {
		try {
			String newest = Utils.getUrlResult(Config.versionPHPPath);
			// getUrlResult gives "" on failure, which compareVersions ranks below any valid
			// version.
			newest = (newest == null ? "" : newest.trim());
			if (compareVersions(newest, Config.currentVersion) <= 0)
				return false;

			MessageBox msgBox = new MessageBox(m_shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
			msgBox.setText(Utils.getRes("title"));
			msgBox.setMessage(String.format(Utils.getRes("msgbox_new_version"), newest, Config.currentVersion));
			if (msgBox.open() != SWT.YES)
				return false;

			// Opens the page with the system's default handler for the link.
			Program.launch(Config.installerDownloadPath);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Compares two dotted versions number by number ("2.10" is newer than "2.9", a missing part
	 * counts as 0). A string that is not a dotted number list counts as older than anything.
	 */
	static int compareVersions(String a, String b) {
		boolean aValid = a != null && a.matches("\\d+(\\.\\d+)*");
		boolean bValid = b != null && b.matches("\\d+(\\.\\d+)*");
		// If either string is not a dotted number list, only validity counts: invalid against
		// valid gives -1, and two invalid strings give 0. So an empty or failed reply never offers
		// an update.
		if (!aValid || !bValid)
			return (aValid ? 1 : 0) - (bValid ? 1 : 0);

		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			// A missing part counts as 0, so "2" equals "2.0", and "2.10" against "2.9" gives 1. A
			// part too long for a long throws NumberFormatException, which checkForUpdate catches.
			long na = (i < pa.length ? Long.parseLong(pa[i]) : 0);
			long nb = (i < pb.length ? Long.parseLong(pb[i]) : 0);
			if (na != nb)
				return (na < nb ? -1 : 1);
		}
		return 0;
	}
}
