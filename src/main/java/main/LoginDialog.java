/*
 * Builds a modal login dialog and runs its own event loop inside the constructor, so the
 * constructor returns only after the dialog is disposed. The results are then read through
 * loginRequest, isSaveChecked, getUser and getPass. These stay false and empty when the dialog is
 * cancelled or closed from its title bar. The two links open the lost-password and register pages
 * with the system's default handler.
 */
package main;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import utils.Utils;

public class LoginDialog {
	
	public LoginDialog(Shell parent) {
		
		final Shell dlgLogin = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		
		dlgLogin.setSize(390,250);

        Monitor primary = parent.getDisplay().getPrimaryMonitor();
        Rectangle bounds = primary.getBounds();
        Rectangle rect = dlgLogin.getBounds();

        // Same centring as the other dialogs: a 390x250 dialog on a 1920x1080 monitor at the
        // origin lands at (765, 415).
        int x = bounds.x+(bounds.width-rect.width)/2;
        int y = bounds.y+(bounds.height-rect.height)/2;

        dlgLogin.setLocation(x,y);
        
        dlgLogin.setText(Utils.getRes("dlg_login_title"));
        
        GridData gdLblU = new GridData(); 
        gdLblU.horizontalIndent = 20;
        gdLblU.verticalIndent = 20;
        Label lblU = new Label(dlgLogin, SWT.NONE);
        lblU.setLayoutData(gdLblU);
        lblU.setText(Utils.getRes("dlg_login_usr"));
        
        GridData gdU = new GridData(); 
        // Spans two of the three columns, so the user field fills the first row beside its label.
        gdU.horizontalSpan = 2;
        gdU.minimumWidth = 180;
        gdU.grabExcessHorizontalSpace = true;
        gdU.verticalIndent = 20;
        final Text txtU = new Text(dlgLogin,SWT.SINGLE | SWT.BORDER);
        txtU.setLayoutData(gdU);
        
        GridData gdLblP = new GridData(); 
        gdLblP.horizontalIndent = 20;
        Label lblP = new Label(dlgLogin, SWT.NONE);
        lblP.setLayoutData(gdLblP);
        lblP.setText(Utils.getRes("dlg_login_pass"));
        
        GridData gdP = new GridData(); 
        gdP.minimumWidth = 180;
        gdP.grabExcessHorizontalSpace = true;
        final Text txtP = new Text(dlgLogin,SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
        txtP.setLayoutData(gdP);
        
        // No layout data, so the link takes the third column of the password row.
        Link lnkLost = new Link(dlgLogin, SWT.NONE);
        lnkLost.setText(Utils.getRes("dlg_login_lnk_lostpw"));
        lnkLost.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                Program.launch(Config.lostPWPath);
            }
        });
        
        final GridData gdSave = new GridData(); 
        // Spans all three columns, which puts the checkbox on a row of its own.
        gdSave.horizontalSpan = 3;
        gdSave.horizontalIndent = 20;
        gdSave.verticalIndent = 10;
        final Button btnSave = new Button(dlgLogin,SWT.CHECK);
        btnSave.setText(Utils.getRes("dlg_login_save"));
        btnSave.setLayoutData(gdSave);
               
        GridData gdLnkReg = new GridData(); 
        gdLnkReg.horizontalSpan = 3;
        gdLnkReg.horizontalIndent = 20;
        gdLnkReg.verticalIndent = 20;
        Link lnkReg = new Link(dlgLogin, SWT.NONE);
        lnkReg.setLayoutData(gdLnkReg);
        lnkReg.setText(Utils.getRes("dlg_login_lnk_register"));
        lnkReg.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                Program.launch(Config.registerPath);
            }
        });
        
        final GridData gdBtnOk = new GridData(); 
        gdBtnOk.verticalIndent = 30;
        gdBtnOk.grabExcessHorizontalSpace = true;
        gdBtnOk.minimumWidth = 80;
        gdBtnOk.horizontalAlignment = SWT.END;
        // OK spans two columns and Cancel takes the third, so both sit right-aligned on the last
        // row.
        gdBtnOk.horizontalSpan = 2;
        final Button btnOk = new Button(dlgLogin,SWT.PUSH);
        btnOk.setLayoutData(gdBtnOk);
        btnOk.setText(Utils.getRes("dlg_login_btnlogin"));
        
        GridData gdBtnCancel = new GridData(); 
        gdBtnCancel.verticalIndent = 30;
        gdBtnCancel.grabExcessHorizontalSpace = true;
        gdBtnCancel.minimumWidth = 80;
        gdBtnCancel.horizontalAlignment = SWT.END;
        Button btnCancel = new Button(dlgLogin,SWT.PUSH);
        btnCancel.setLayoutData(gdBtnCancel);
        btnCancel.setText(Utils.getRes("dlg_login_btncancel"));
               
        btnOk.addListener(SWT.Selection , new Listener() {
            public void handleEvent(Event e) {
            	// The values are read before close because close disposes the text widgets, and
            	// getText on a disposed widget throws.
            	login(dlgLogin);            		
            	m_save = btnSave.getSelection();
                // Both user name and password are trimmed, so surrounding spaces never reach the
                // getters.
                m_u = txtU.getText().trim();
                m_p = txtP.getText().trim();
            	dlgLogin.close();
            }
        });

		btnCancel.addListener(SWT.Selection , new Listener() {
			public void handleEvent(Event e) {
				dlgLogin.close();
			}
		});
        
        GridLayout loginLayout = new GridLayout();
        loginLayout.numColumns = 3;
        dlgLogin.setLayout(loginLayout);
        // Pressing Enter in either text field triggers OK.
        dlgLogin.setDefaultButton(btnOk);
        
        dlgLogin.open();
        
        // Nested event loop: it blocks the caller but keeps dispatching events until OK, Cancel or
        // the title-bar close disposes the shell.
        while (!dlgLogin.isDisposed()) {
            if (!parent.getDisplay().readAndDispatch()) parent.getDisplay().sleep();
        } 
	}
	
	private void login(Shell dlg) {
		// Marks the OK press as a login request; the OK handler is the only caller.
		m_success = true;
	}
	
	public boolean loginRequest() {
		return m_success;
	}
	
	public boolean isSaveChecked() {
		return m_save;
	}
	
	public String getUser() {
		return m_u;
	}
	
	public String getPass() {
		return m_p;
	}
	
	private boolean m_save = false;
	private boolean m_success = false;
	private String m_u = "";
	private String m_p = "";

}
