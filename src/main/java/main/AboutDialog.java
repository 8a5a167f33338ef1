/*
 * Builds and runs a modal about dialog. The constructor loads the images, lays the widgets out in
 * a three-column grid, opens the shell and then runs the display's event loop until the shell is
 * disposed, so it returns only after the dialog is closed. The fields m_eggImg and m_update are
 * shared with the listeners: a shift-click toggles m_eggImg and repaints, and the update button
 * sets m_update. After the constructor returns, callers read getUpdate() and call dispose() to
 * free the images.
 */
package main;

import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

import utils.Utils;

public class AboutDialog
{	
	//Values
	private boolean m_update = false;
	
	//Widgets
	private Shell m_shell = null;
	/**
	 * Kept as a field so its mouse listener can call redraw() on it after toggling m_eggImg.
	 */
	private Canvas m_canv;
	
	//Initiate Images
	private Image[] m_images;
	/**
	 * Order matters: indexes 0 and 1 alternate on the side canvas, and index 2 is drawn on the top
	 * canvas.
	 */
	private String[] m_imgFiles = new String[]{"at2.gif","egg.jpg","ManagerLogo_Big.gif" };
	/**
	 * Stays 0 or 1, because it is only changed by XOR with 1.
	 */
	int m_eggImg = 0;
	 
	//Constructor
	public AboutDialog(Shell parent) 
	{		
		m_shell = new Shell( parent, SWT.DIALOG_TRIM | SWT.TOOL | SWT.APPLICATION_MODAL );	
		m_shell.setSize( 423, 400 );
	  
		//Centre dialog on main window
	    //Retrieve the primary monitor
	    Monitor primary = parent.getDisplay().getPrimaryMonitor();
	   
	    //Get the bounds of the primary monitor
	    Rectangle bounds = primary.getBounds();
	   
	    //Get the bounds of the shell
	    Rectangle rect = m_shell.getBounds();
	  
	    //Calculate the center point
	    int x = bounds.x + ( bounds.width - rect.width ) / 2;
	    // Centres on the primary monitor, not on the parent; for example a 1920x1080 monitor at
	    // 0,0 and the 423x400 shell give x = 1497/2 = 748 and y = 680/2 = 340.
	    int y = bounds.y + ( bounds.height - rect.height ) / 2;
	   
	    m_shell.setLocation( x, y );
		m_shell.setText( Utils.getRes("dlg_about_title") );
		
		//Initiate Images
		initImages();
		
		//Create Canvases with Rebus Image and Mallard Image
		//Change cursor to hand on mouse over
		Cursor curHand = m_shell.getDisplay().getSystemCursor(SWT.CURSOR_HAND);
		
		final GridData gd_canvRebus = new GridData();
		gd_canvRebus.grabExcessVerticalSpace = true;
		gd_canvRebus.grabExcessHorizontalSpace = true;
		gd_canvRebus.horizontalAlignment = GridData.FILL;
		// Spanning all three columns gives this canvas the whole first row of the grid.
		gd_canvRebus.horizontalSpan = 3;
		gd_canvRebus.verticalSpan = 1;
		gd_canvRebus.minimumWidth=101;
		gd_canvRebus.minimumHeight=101;
		final Canvas canvRebus = new Canvas( m_shell, SWT.BORDER );		
		canvRebus.setLayoutData(gd_canvRebus);
		canvRebus.setCursor(curHand);
		canvRebus.addListener(SWT.MouseDown, new Listener(){
	    	
			@Override
			public void handleEvent(Event e) {
				Program.launch(Utils.getRes("dlg_about_url_copyright"));
			}});		
		
		canvRebus.addPaintListener( new PaintListener() 
	  	{
	  		public void paintControl( PaintEvent e ) 
	  		{
	  			e.gc.drawImage( m_images[2], 0,0 );
	  		}
	  	});

		final GridData gd_canv = new GridData();
		gd_canv.grabExcessVerticalSpace = true;
		gd_canv.grabExcessHorizontalSpace = true;
		// Seven rows matches the seven two-column widgets beside it (title down to author), so the
		// update and OK buttons start the next row at column one.
		gd_canv.verticalSpan = 7;
		gd_canv.horizontalSpan = 1;
		gd_canv.minimumWidth=105;
		gd_canv.minimumHeight=105;
		m_canv = new Canvas( m_shell, SWT.BORDER );
		m_canv.setLayoutData(gd_canv);
		m_canv.setCursor(curHand);
    	m_canv.addListener(SWT.MouseDown, new Listener(){
    	
		@Override
		public void handleEvent(Event e) {
			
			//Cycle Mallard Image on shift+click
			if(e.stateMask==SWT.SHIFT)
			{
				// XOR with 1 flips 0 to 1 and back; the paint listener then shows the chosen
				// image.
				m_eggImg ^= 1;
				m_canv.redraw();
			}
			else  //Open the egg URL or the author URL depending on which image is shown.
			if(m_eggImg==1)
			{
				Program.launch(Utils.getRes("http://www.at2-software.com/egg/rebusmanager_mallard_egg.html"));
			}
			else
			{
				Program.launch(Utils.getRes("dlg_about_url_author"));
			}
		}});		
    	
    	m_canv.addPaintListener( new PaintListener() 
      	{
      		public void paintControl( PaintEvent e ) 
      		{
      			//Draw Current Mallard Image
      			e.gc.drawImage( m_images[m_eggImg], 0,0 );
      		}
      	});    	
		
		final GridData gdHead = new GridData();
		gdHead.horizontalSpan = 2;
		gdHead.verticalIndent=5;
		Label lblHead = new Label(m_shell, SWT.WRAP);
		lblHead.setText(Utils.getRes( "title"));
		lblHead.setLayoutData(gdHead);
		Font initFont= lblHead.getFont();
		FontData[] fd_lblHead = initFont.getFontData();
		for(int i=0; i<fd_lblHead.length;i++){
			fd_lblHead[i].setStyle(SWT.BOLD);
		}
		// A new Font is built from the bold copies of the label's font data, so the shared
		// original font is left unchanged. It is released with the label.
		Font newFont = new Font(m_shell.getDisplay(),fd_lblHead);			
	    lblHead.setFont(newFont);
	    lblHead.addListener(SWT.Dispose, new Listener(){
			@Override
			public void handleEvent(Event e) {
				newFont.dispose();
			}});
	    
	    GridData gd_lblVersion = new GridData();
		gd_lblVersion.horizontalSpan = 2;
		Label lblVersion = new Label(m_shell, SWT.NONE);
		// The version shown comes from Config.currentVersion, appended to the localized prefix.
		lblVersion.setText(Utils.getRes("dlg_about_version")+Config.currentVersion);
								
		lblVersion.setLayoutData(gd_lblVersion);
		
		final GridData gd_lblContact = new GridData();
		gd_lblContact.horizontalSpan = 2;
		Label lblContact = new Label(m_shell, SWT.NONE);
		lblContact.setText(Utils.getRes("dlg_about_contact"));
		lblContact.setLayoutData(gd_lblContact);
		
		final GridData gd_lnkContactRebus = new GridData();
		gd_lnkContactRebus.horizontalSpan = 2;
		Link lnkContactRebus = new Link(m_shell, SWT.NONE);
		lnkContactRebus.setText(Utils.getRes("dlg_about_contact_rebus"));
		lnkContactRebus.setLayoutData(gd_lnkContactRebus);
		lnkContactRebus.addListener(SWT.Selection, new Listener(){
	    	
			@Override
			public void handleEvent(Event e) {
				Program.launch(Utils.getRes("dlg_about_url_contact_rebus"));
			}});
		
		final GridData gd_lnkContactAt2 = new GridData();
		gd_lnkContactAt2.horizontalSpan = 2;
		gd_lnkContactAt2.verticalAlignment = GridData.CENTER;
		Link lnkContactAt2 = new Link(m_shell, SWT.WRAP);
		lnkContactAt2.setText(Utils.getRes("dlg_about_contact_at2"));
		lnkContactAt2.setLayoutData(gd_lnkContactAt2);
		lnkContactAt2.addListener(SWT.Selection, new Listener(){
    	
			@Override
			public void handleEvent(Event e) {
				Program.launch(Utils.getRes("dlg_about_url_contact_at2"));
			}});
		
		final GridData gd_lnkCopyright = new GridData();
		gd_lnkCopyright.horizontalSpan = 2;
		Link lnkCopyright = new Link(m_shell, SWT.WRAP);
		lnkCopyright.setText(Utils.getRes("dlg_about_copyright"));
		lnkCopyright.setLayoutData(gd_lnkCopyright);
		lnkCopyright.addListener(SWT.Selection, new Listener(){
    	
			@Override
			public void handleEvent(Event e) {
				Program.launch(Utils.getRes("dlg_about_url_copyright"));
			}});
		
		final GridData gd_lblAuthor = new GridData();
		gd_lblAuthor.horizontalSpan = 2;
		Link lnkAuthor = new Link(m_shell, SWT.WRAP);
		lnkAuthor.setText(Utils.getRes("dlg_about_author"));
		lnkAuthor.setLayoutData(gd_lblAuthor);
		lnkAuthor.addListener(SWT.Selection, new Listener(){
    	
			@Override
			public void handleEvent(Event e) {
				Program.launch(Utils.getRes("dlg_about_url_author"));
			}});
				
		final GridData gd_btnUpdate = new GridData();
		gd_btnUpdate.horizontalSpan = 1;
		gd_btnUpdate.horizontalAlignment = GridData.BEGINNING;
		Button btnUpdate = new Button( m_shell, SWT.PUSH );
	    // The padding spaces make the button wider than its text alone.
	    btnUpdate.setText("  "+Utils.getRes("dlg_about_btnupdate")+"  ");
	    btnUpdate.setLayoutData(gd_btnUpdate);
	    btnUpdate.addListener(SWT.Selection, new Listener(){
	    	
			@Override
			public void handleEvent(Event e) {
				// Set before closing so getUpdate() reports it once the constructor's event loop
				// ends; OK and the window's close box leave it false.
				m_update = true;
				m_shell.close();
			}});		
	    
	    final GridData gd_btnOk = new GridData();
		gd_btnOk.horizontalSpan = 2;
		gd_btnOk.grabExcessHorizontalSpace=true;
		gd_btnOk.horizontalAlignment = GridData.END;
		gd_btnOk.minimumWidth=80;
	    Button btnOk = new Button( m_shell, SWT.PUSH );
	    btnOk.setText( Utils.getRes("dlg_about_btnok") );
	    btnOk.setLayoutData(gd_btnOk);
	    
	    // Focus and the default button at 413 both go to OK, so Enter closes the dialog.
	    btnOk.setFocus();
	  	btnOk.addListener( SWT.Selection, new Listener()
	  	{
		  	public void handleEvent (Event event) 
		  	{		  		  	
		  		m_shell.close();
		  	}});
	  		  	
	  	GridLayout aboutLayout = new GridLayout ();
	  	aboutLayout.numColumns = 3;
	  	
	  	m_shell.setLayout(aboutLayout);
	  	m_shell.setDefaultButton(btnOk);
  	  	m_shell.open ();
  	  
  	  	// Spinning the event loop here makes the constructor block until the shell is disposed,
  	  	// which closing it does.
  	  	while( !m_shell.isDisposed() ) 
  	  	{
  	  		if( !parent.getDisplay().readAndDispatch() )
  	  		{
  	  			parent.getDisplay().sleep();
  	  		}
  	  	}	  	
	}
	//Method dispose of widgets and images
	public void dispose()
	{
		// The images are created with a null device, so disposing the shell does not release them;
		// they are freed here first.
		if(m_shell != null)
		{
			freeImages();
			m_shell.dispose();
		}
	}
	//Method to return the Update Variable to the calling class
	public boolean getUpdate()
	{
		// True only if the update button closed the dialog.
		return m_update;
	}	
	//Method to Initiate Images
	private void initImages()
	{
		try
		{	
			// A new AboutDialog is made per display, so this loads the images once per instance.
			if(m_images==null) //images are only loaded once
			{
				m_images = new Image[m_imgFiles.length];
				for(int i=0; i<m_imgFiles.length; i++)
				{				
					ImageData source = null; 				
					try 
					{ 					
						String s = "img/" + m_imgFiles[i]; 
						// If the resource is absent the stream is null, the ImageData constructor
						// throws, and source stays null.
						InputStream str = ClassLoader.getSystemResourceAsStream(s); 				
						source = new ImageData(str); 				
					} 		
					catch (Exception e) 
					{ 			
						e.printStackTrace(); 		
					}				
					// With source null this throws, and the outer catch ends the loop, leaving
					// this slot and every later slot null.
					ImageData mask=source.getTransparencyMask();				
					// The mask lets transparent pixels of the image show the canvas background.
					m_images[i] = new Image(null, source, mask); 		         				
				}
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	private void freeImages()
	{		
		if(m_images != null)
		{
			for( Image img : m_images )
			{
				// Slots can be null when loading stopped early, so each one is checked before
				// disposal.
				if(img!=null)
				{
					img.dispose();
				}
			}
		}
	}
}
