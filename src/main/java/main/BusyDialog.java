package main;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

/**
 * Non-blocking progress window. The constructor returns right after open, and the caller must call
 * close.
 */
public class BusyDialog
{
	//Widgets
	private Shell m_shell = null;
	Label lblHead=null;
	
	public BusyDialog(Shell parent, String stMessage) 
	{		
		m_shell = new Shell( parent, SWT.DIALOG_TRIM | SWT.TOOL | SWT.APPLICATION_MODAL );	
		m_shell.setSize( 280, 100 );  
		//Centre dialog on main window
	    //Retrieve the primary monitor
	    Monitor primary = parent.getDisplay().getPrimaryMonitor();
	   
	    //Get the bounds of the primary monitor
	    Rectangle bounds = primary.getBounds();
	   
	    //Get the bounds of the shell
	    Rectangle rect = m_shell.getBounds();
	  
	    //Calculate the center point
	    int x = bounds.x + ( bounds.width - rect.width ) / 2;
	    int y = bounds.y + ( bounds.height - rect.height ) / 2;
	   
	    m_shell.setLocation( x, y );
		m_shell.setText( stMessage );	  

		final GridData gdHead = new GridData();
		gdHead.horizontalSpan = 1;
		gdHead.grabExcessVerticalSpace = true;
		gdHead.grabExcessHorizontalSpace = true;		
		gdHead.verticalAlignment =  SWT.FILL;
		gdHead.horizontalAlignment =  SWT.FILL;
		lblHead = new Label(m_shell, SWT.WRAP);
		// The trailing blank lines make the wrapping label ask for extra height, leaving room for
		// longer messages sent later through setText.
		lblHead.setText(stMessage+"\n\n");
		lblHead.setLayoutData(gdHead);	
	  		  	
	  	GridLayout mergeLayout = new GridLayout ();
	  	mergeLayout.numColumns = 1;
	  	
	  	m_shell.setLayout(mergeLayout);
	  	//Stop the user closing the dialog; it is closed through close()
	  	m_shell.addListener(SWT.Close, new Listener() {
	        public void handleEvent(Event event) {	        	
				// Vetoing Close stops the window manager from closing it; only dispose in close()
				// removes it.
				event.doit = false;
	        }
	      });
  	  	m_shell.open ();	  	  	   	  
	}
	
	//Method to update the dialog title and message
	public void setText(String st)
	{
		// Guards against calls after close, when the shell is already disposed.
		if(lblHead != null&&!m_shell.isDisposed())
		{
			if(m_shell.getParent() != null && m_shell.getParent().getDisplay()!=null && !m_shell.getParent().getDisplay().isDisposed())
			{
				// Dispatches one pending event so the window can repaint while the caller's work
				// runs on the UI thread.
				m_shell.getParent().getDisplay().readAndDispatch();
			}			
			m_shell.setText(st);
			lblHead.setText(st);			
		}		  
	}	
	//Method to close the dialog
	public void close()
	{
		try
		{
			// Calling close twice is harmless because disposed shells are skipped.
			if(m_shell != null&&!m_shell.isDisposed())
			{
				m_shell.dispose();			
			}
		} 
		catch (IllegalArgumentException e) 
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
