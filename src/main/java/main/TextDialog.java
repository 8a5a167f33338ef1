/*
 * Shows a text in a fixed 640x480 resizable window centred on the primary monitor, with a
 * scrolling read-only text area that fills the one-column grid above a right-aligned OK button,
 * then runs the parent display's event loop until the window is gone.
 */
package main;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import utils.Utils;

/**
 * Modal window showing a text (a render error report, a frame's log) read-only with scroll bars.
 * The constructor does not return until the window is closed.
 */
public class TextDialog {

	public TextDialog(Shell parent, String text) {

		final Shell dlgText = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);

		// The size is set before the window's bounds are read, so the centring below uses 640x480;
		// on a 1920x1080 monitor at 0,0 this gives x = 640, y = 300.
		dlgText.setSize(640, 480);

		Monitor primary = parent.getDisplay().getPrimaryMonitor();
		Rectangle bounds = primary.getBounds();
		Rectangle rect = dlgText.getBounds();

		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;

		dlgText.setLocation(x, y);
		dlgText.setText(Utils.getRes("title"));

		GridData gdText = new GridData();
		gdText.grabExcessVerticalSpace = true;
		gdText.grabExcessHorizontalSpace = true;
		gdText.verticalAlignment = SWT.FILL;
		gdText.horizontalAlignment = SWT.FILL;
		Text txt = new Text(dlgText, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		// A null text is shown as an empty area.
		txt.setText(text == null ? "" : text);
		txt.setLayoutData(gdText);

		GridData gdBtnOk = new GridData();
		gdBtnOk.horizontalAlignment = SWT.END;
		Button btnOk = new Button(dlgText, SWT.PUSH);
		btnOk.setText(Utils.getRes("dlg_about_btnok"));
		// The button is at least 80 pixels wide, or wider when its label needs it.
		gdBtnOk.widthHint = Math.max(80, btnOk.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
		btnOk.setLayoutData(gdBtnOk);
		btnOk.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				dlgText.close();
			}
		});

		GridLayout textLayout = new GridLayout();
		textLayout.numColumns = 1;
		dlgText.setLayout(textLayout);
		// Enter in the window presses OK and closes it.
		dlgText.setDefaultButton(btnOk);

		dlgText.open();
		btnOk.setFocus();

		// Closing the shell disposes it, which ends this loop and lets the constructor return.
		while (!dlgText.isDisposed()) {
			if (!parent.getDisplay().readAndDispatch()) parent.getDisplay().sleep();
		}
	}
}
