/*
 * Shows a modal, centred message dialog that does not block: the constructor opens it and returns,
 * and the caller then drives it through setText, setButtonText, activateButton and isClosed. The
 * window's own close control is vetoed, so the dialog ends only through the button or a direct
 * call to close. close disposes the shell and nulls the field, which is the state isClosed tests.
 */
package main;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

public class CountdownMessageDialog {
	
    private Shell   m_shell    = null;

    Label lblHead = null;

	Button m_button=null;
	
    public CountdownMessageDialog(Shell parent, String stMessage) {
	
    	m_shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.TOOL | SWT.APPLICATION_MODAL);

    	m_shell.setSize(280,150);

        Monitor primary = parent.getDisplay().getPrimaryMonitor();
        Rectangle bounds = primary.getBounds();
        Rectangle rect = m_shell.getBounds();

        // Centres on the primary monitor: on a 1920-wide monitor starting at x=0, x = (1920-280)/2
        // = 820.
        int x = bounds.x+(bounds.width-rect.width)/2;
        int y = bounds.y+(bounds.height-rect.height)/2;

        m_shell.setLocation(x,y);
        m_shell.setText(stMessage);
        
        GridData gdHead = new GridData();
        gdHead.horizontalSpan = 1;
        gdHead.grabExcessVerticalSpace = true;
        gdHead.grabExcessHorizontalSpace = true;
        gdHead.verticalAlignment = SWT.FILL;
        gdHead.horizontalAlignment = SWT.FILL;
        lblHead  = new Label(m_shell, SWT.WRAP);
        lblHead.setText(stMessage+"\n\n");
        lblHead.setLayoutData(gdHead);
        
        GridLayout mergeLayout = new GridLayout();
        mergeLayout.numColumns = 1;
        m_shell.setLayout(mergeLayout);
        
        // the dialog can only be closed by the button
        m_shell.addListener(SWT.Close, new Listener() {
            public void handleEvent(Event event) {
                event.doit = false;
            }
        });
        
        m_button = new Button(m_shell, SWT.WRAP);
    	m_button.setText("Ok");
    	m_button.addListener(SWT.Selection, new Listener() {
			public void handleEvent (Event e) {
				close();
			}
		});
    	
   		m_shell.open();
    	
    }
    
    public void setText(String st) {
		// After close m_shell is null, so the text change is skipped instead of touching a
		// disposed label.
		if(this.lblHead!=null && this.m_shell!=null && !this.m_shell.isDisposed())
			lblHead.setText(st);
	}
    
    
    /**
     * Works despite the Close veto because dispose does not send SWT.Close; nulling m_shell turns
     * later calls into no-ops and makes isClosed return true.
     */
    public void close() {
    	if(this.m_shell!=null) {
    		this.m_shell.dispose();
    		this.m_shell=null;
    	}
    }
    
    public boolean isClosed() {
    	if(this.m_shell==null ) 
    		return true;
    	else
    		return false;
    }
    
    public void setButtonText(String st) {
    	// The button is disposed along with the shell, so this check turns calls made after close
    	// into no-ops; pack resizes the button to fit its new text.
    	if(!this.m_button.isDisposed()) {
    		m_button.setText(st);
    		m_button.pack();
    	}
    }
    
    public void activateButton(boolean b) {
    	if(!this.m_button.isDisposed())
    		this.m_button.setEnabled(b);
    }	
}
