/*
 * Asks the user to choose among overwrite remote, delete remote, delete local and cancel for the
 * named project, plus a checkbox. Like the login dialog, the constructor runs a nested event loop
 * and returns only after the dialog closes; getData then gives the choice. The result packs the
 * chosen action's flag together with a bit of value 1 that is set when the checkbox is ticked.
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

import utils.Utils;

public class MergeDialog {
	
	/**
	 * The action codes 2, 4, 8 and 16 are single bits, so one result can carry an action together
	 * with the checkbox bit of value 1.
	 */
	public static final int MERGERESULT_UNKNOWN 	 = 0;
	public static final int MERGERESULT_REPEAT  	 = 1;
	public static final int MERGERESULT_CANCEL  	 = 2;
	public static final int MERGERESULT_DELETE_REMOTE= 4;
	public static final int MERGERESULT_DELETE_LOCAL = 8;
	public static final int MERGERESULT_OVERWRITE_REMOTE = 16;
	
	public MergeDialog(Shell parent, String projectName) {
		
    	final Shell dlgMerge = new Shell(parent, SWT.DIALOG_TRIM | SWT.TOOL | SWT.APPLICATION_MODAL);

    	dlgMerge.setSize(600,280);

        Monitor primary = parent.getDisplay().getPrimaryMonitor();
        Rectangle bounds = primary.getBounds();
        Rectangle rect = dlgMerge.getBounds();

        int x = bounds.x+(bounds.width-rect.width)/2;
        int y = bounds.y+(bounds.height-rect.height)/2;

        dlgMerge.setLocation(x,y);
        
        dlgMerge.setText(Utils.getRes("dlg_merge_title"));
        
        GridData gdHead = new GridData(); 
        // Spans all four columns, giving the message a full-width row above the checkbox and
        // buttons.
        gdHead.horizontalSpan = 4;
        gdHead.minimumHeight = 150;
        gdHead.verticalIndent = 10;
        gdHead.horizontalIndent = 20;
        Label lblHead  = new Label(dlgMerge, SWT.WRAP);
        // The resource text is a format string, and projectName fills its placeholder.
        lblHead.setText(String.format(Utils.getRes("dlg_merge_head"),projectName));
        lblHead.setLayoutData(gdHead);
        
        final GridData gdSave = new GridData(); 
        gdSave.horizontalSpan = 4;
        gdSave.horizontalIndent = 20;
        gdSave.verticalIndent = 10;
        final Button btnSave = new Button(dlgMerge,SWT.CHECK);
        btnSave.setText(Utils.getRes("dlg_merge_save"));
        btnSave.setLayoutData(gdSave);
        
        GridData gdBtnOverwrite = new GridData(); 
        gdBtnOverwrite.verticalIndent = 30;
        // This indent pushes the first button to the right; the four buttons then fill the single
        // row below the checkbox.
        gdBtnOverwrite.horizontalIndent = 150;
        gdBtnOverwrite.minimumWidth = 80;
        gdBtnOverwrite.horizontalAlignment = SWT.END;
        Button btnOverwrite = new Button(dlgMerge,SWT.PUSH);
        btnOverwrite.setLayoutData(gdBtnOverwrite);
        btnOverwrite.setText(Utils.getRes("dlg_merge_btnoverwrite"));
    	
        GridData gdBtnDelRem = new GridData(); 
        gdBtnDelRem.verticalIndent = 30;
        gdBtnDelRem.minimumWidth = 80;
        gdBtnDelRem.horizontalAlignment = SWT.END;
        Button btnDelRem = new Button(dlgMerge,SWT.PUSH);
        btnDelRem.setLayoutData(gdBtnDelRem);
        btnDelRem.setText(Utils.getRes("dlg_merge_btndelrem"));
        
        GridData gdBtnDelLoc = new GridData(); 
        gdBtnDelLoc.verticalIndent = 30;
        gdBtnDelLoc.minimumWidth = 80;
        gdBtnDelLoc.horizontalAlignment = SWT.END;
        Button btnDelLoc = new Button(dlgMerge,SWT.PUSH);
        btnDelLoc.setLayoutData(gdBtnDelLoc);
        btnDelLoc.setText(Utils.getRes("dlg_merge_btndelloc"));
        
        GridData gdBtnCancel = new GridData(); 
        gdBtnCancel.verticalIndent = 30;
        gdBtnCancel.grabExcessHorizontalSpace = true;
        gdBtnCancel.minimumWidth = 80;
        gdBtnCancel.horizontalAlignment = SWT.END;
        Button btnCancel = new Button(dlgMerge,SWT.PUSH);
        btnCancel.setLayoutData(gdBtnCancel);
        btnCancel.setText(Utils.getRes("dlg_merge_btncancel"));
        
        btnOverwrite.addListener(SWT.Selection , new Listener() {
            public void handleEvent(Event e) {
                // With the checkbox ticked this stores 16|1 = 17; unticked it stores 16.
                m_data =  MERGERESULT_OVERWRITE_REMOTE |(btnSave.getSelection()?	1:0); 
            	dlgMerge.close();
            }
        });
        
        btnDelRem.addListener(SWT.Selection , new Listener() {
            public void handleEvent(Event e) {
                m_data =  MERGERESULT_DELETE_REMOTE|(btnSave.getSelection()?	1:0); 
            	dlgMerge.close();
            }
        });
        
        btnDelLoc.addListener(SWT.Selection , new Listener() {
            public void handleEvent(Event e) {
            	m_data = MERGERESULT_DELETE_LOCAL |(btnSave.getSelection()?	1:0); 
            	dlgMerge.close();
            }
        });

		btnCancel.addListener(SWT.Selection , new Listener() {
			public void handleEvent(Event e) {
				// Cancel keeps the checkbox bit too, so a ticked cancel returns 2|1 = 3.
				m_data = MERGERESULT_CANCEL | (btnSave.getSelection() ? 1 : 0);
				dlgMerge.close();
			}
		});
        
        GridLayout mergeLayout = new GridLayout();
        mergeLayout.numColumns = 4;
        dlgMerge.setLayout(mergeLayout);
        
        dlgMerge.open();
        
        // Blocks the caller while still dispatching events, until a button or the title-bar close
        // disposes the shell.
        while (!dlgMerge.isDisposed()) {
            if (!parent.getDisplay().readAndDispatch()) parent.getDisplay().sleep();
        } 
		
	}
	
	/**
	 * The checkbox state is getData() & 1, and the chosen action is the remaining bits.
	 */
	public int getData() {
		return this.m_data;
	} 
	
	/**
	 * Stays 2, with no checkbox bit, when the title-bar close disposes the dialog without any
	 * button press.
	 */
	private int m_data = MERGERESULT_CANCEL;
}
