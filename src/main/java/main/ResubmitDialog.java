/*
 * Shows a modal dialog for rendering a project again with new limits. The constructor builds a
 * form layout with a heading strip, a left column of the server's output files plus max RP and max
 * passes fields, and a right column with a scaled preview, a 200 by 200 detail view and Ok and
 * Cancel buttons. Selecting a file loads its full image and a scaled copy. Clicking or dragging on
 * the preview moves the detail view through setPOI. Ok clamps the inputs, closes the dialog,
 * clears the project's render id and asks the manager to render it again.
 */
package main;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import project.Project;

public class ResubmitDialog
{
	private Shell m_shell = null;
	
	Label lblHead = null;
	
	private Table m_lstRenderedImages = null;
	
	private Canvas m_canvPreview;
	private Image m_imgPreview;
	private Image m_imgPreviewScaled;
	private String m_imgPath;
	private Canvas m_canvDetailPreview;
	
	/**
	 * Top-left corner, in full image pixels, of the 200 by 200 region the detail canvas draws;
	 * setPOI keeps it inside the image.
	 */
	int m_POIx = 0;
	int m_POIy = 0;
	
	Label lblMaxRp = null;
	Text txtMaxRp = null;
	Label lblMaxPasses = null;
	Text txtMaxPasses = null;

	Button m_okButton = null;
	Button m_cancelButton = null;

	/**
	 * Project whose output is listed and which Ok sends to render again.
	 */
	Project m_proj = null;
	
	public ResubmitDialog(Shell parent, Project proj)
	{
		m_proj = proj;
		
		// Application modal, so the application's other windows take no input while it is open.
		m_shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.TOOL | SWT.APPLICATION_MODAL);
		
		m_shell.setSize(600, 600);
	    
		Monitor primary = parent.getDisplay().getPrimaryMonitor();
	    Rectangle bounds = primary.getBounds ();
	    Rectangle rect = m_shell.getBounds ();
	    // Centers the 600 by 600 shell on the primary monitor; on a 1920 by 1080 monitor at the
	    // origin it lands at (660, 240).
	    int x = bounds.x + (bounds.width - rect.width) / 2;
	    int y = bounds.y + (bounds.height - rect.height) / 2;
	    m_shell.setLocation (x, y);

		m_shell.setText("Resubmit");
		
		FillLayout fillLayout = new FillLayout();
		fillLayout.marginHeight = 5;
		fillLayout.marginWidth = 5;
		m_shell.setLayout(fillLayout);
		
		
		Composite outer = new Composite(m_shell, SWT.BORDER);
		FormLayout formLayout = new FormLayout();
		formLayout.spacing = 5;
		outer.setLayout(formLayout);


		// *********************************************
		// * Top Elements
		// *********************************************
		Composite innerTop = new Composite(outer, SWT.NONE);
		innerTop.setLayout(new GridLayout());
		// The heading takes the top 7% of the height; the left column spans 40% of the width from
		// under the heading to 90% down, and the right column fills the rest from 7% to the
		// bottom.
		FormData fData = new FormData();
		fData.top = new FormAttachment(0, 0);
		fData.left = new FormAttachment(0, 0);
		fData.right = new FormAttachment(100, 0);
		fData.bottom = new FormAttachment(7, 0);
		innerTop.setLayoutData(fData);
		
		GridData gdHead = new GridData();
		gdHead.horizontalSpan = 1;
		gdHead.grabExcessHorizontalSpace = true;
		gdHead.grabExcessVerticalSpace = true;
		gdHead.horizontalAlignment = SWT.FILL;
		gdHead.verticalAlignment = SWT.FILL;
		gdHead.verticalIndent = 10;
		lblHead = new Label(innerTop, SWT.WRAP);
		lblHead.setText("Please set your desired maximum RP value and Max Passes. Click on the preview image to get a closeup.\n\n");
		lblHead.setLayoutData(gdHead);

		///////////////////////////////////////////////////
		// Left side
		///////////////////////////////////////////////////
		Composite innerLeft = new Composite(outer,SWT.NONE);
		innerLeft.setLayout(new GridLayout());
		fData = new FormData();
		fData.top = new FormAttachment(innerTop);
		fData.left = new FormAttachment(0, 0);
		fData.right = new FormAttachment(40, 0);
		fData.bottom = new FormAttachment(90, 0);
		innerLeft.setLayoutData(fData);
		
		m_lstRenderedImages = new Table(innerLeft, SWT.SINGLE | SWT.BORDER | SWT.HIDE_SELECTION);
		m_lstRenderedImages.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		m_lstRenderedImages.addSelectionListener(new SelectionListener()
		{
			public void widgetDefaultSelected(SelectionEvent evt)
			{

			}
			public void widgetSelected(SelectionEvent evt)
			{
				m_imgPath = "";
				
				TableItem item = null;
				
				if(m_lstRenderedImages.getSelectionCount() > 0)
				{
					if((item = m_lstRenderedImages.getSelection()[0]) != null)
					{
						m_imgPath = Main.rebusManager.getProjectManager().getOutputFullPreviewFile(m_proj, item.getText(), m_shell);
						
						try
						{
							// The previous selection's images are released before they are replaced.
							if(m_imgPreview != null) m_imgPreview.dispose();
							if(m_imgPreviewScaled != null) m_imgPreviewScaled.dispose();
							m_imgPreview = new Image(m_shell.getDisplay(), m_imgPath);
							
							int w = 250;
							int h = 200;
							
							double scalex = (double)w / m_imgPreview.getBounds().width;
							double scaley = (double)h / m_imgPreview.getBounds().height;
							// Takes the smaller factor so the copy fits in 250 by 200 and keeps
							// its aspect: a 1000 by 500 image gives 0.25 and 0.4, so 0.25 and a
							// 250 by 125 copy.
							double scale = Math.min(scalex, scaley);
						
							ImageData d = m_imgPreview.getImageData().scaledTo(
								(int)(m_imgPreview.getBounds().width * scale),
								(int)(m_imgPreview.getBounds().height * scale));

							m_imgPreviewScaled = new Image(m_shell.getDisplay(), d);
		
							// The canvas is sized to the copy, and setPOI divides click positions
							// by this canvas size to map them to image pixels.
							m_canvPreview.setSize(m_imgPreviewScaled.getBounds().width, m_imgPreviewScaled.getBounds().height);
							m_canvPreview.redraw();
							m_canvPreview.update();
							
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		});
		
		// Placeholder row until loadImages replaces the list contents.
		TableItem itm = new TableItem(m_lstRenderedImages, SWT.NONE);
		itm.setText("Loading images");	
		
		Composite innerLeftInput = new Composite(innerLeft,SWT.NONE);
		innerLeftInput.setLayout(new GridLayout(2, true));
		innerLeftInput.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		
		lblMaxRp = new Label(innerLeftInput, SWT.WRAP);
		lblMaxRp.setText("MaxRp:");
		lblMaxRp.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
		
		txtMaxRp = new Text(innerLeftInput, SWT.BORDER | SWT.RIGHT);
		// These defaults match the fallbacks and minimums the Ok handler applies.
		txtMaxRp.setText("1");
		txtMaxRp.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));

		lblMaxPasses = new Label(innerLeftInput, SWT.WRAP);
		lblMaxPasses.setText("MaxPasses:");
		lblMaxPasses.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
		
		txtMaxPasses = new Text(innerLeftInput, SWT.BORDER | SWT.RIGHT);
		txtMaxPasses.setText("25");
		txtMaxPasses.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
		

		///////////////////////////////////////////////////
		// Right side
		///////////////////////////////////////////////////

		Composite innerRight = new Composite(outer,SWT.NONE);
		innerRight.setLayout(new GridLayout());
		fData = new FormData();
		fData.top = new FormAttachment(7, 0);
		fData.left = new FormAttachment(innerLeft);
		fData.right = new FormAttachment(100, 0);
		fData.bottom = new FormAttachment(100, 0);
		innerRight.setLayoutData(fData);
		
		Composite innerRightControls = new Composite(innerRight,SWT.NONE);
		innerRightControls.setLayout(new GridLayout(1, true));
		innerRightControls.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		
		
		m_canvPreview = new Canvas(innerRightControls, SWT.BORDER);
		m_canvPreview.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				try
				{
						// m_imgPreviewScaled is null until a file loads, and the draw then fails
						// into the catch below.
						e.gc.drawImage(m_imgPreviewScaled, 0, 0);
				}
				catch(IllegalArgumentException ex)
				{
					// The image was not loaded successfully
				}
				catch(Exception ex)
				{
				}
			}
		});
		m_canvPreview.addMouseMoveListener(new MouseMoveListener()
		{
			public void mouseMove(MouseEvent evt)
			{
				// Dragging with the left button held keeps moving the detail region.
				if((evt.stateMask & SWT.BUTTON1) != 0)
				{
					setPOI(evt.x, evt.y);
				}
			}
		});
		m_canvPreview.addMouseListener(new MouseListener()
		{
			public void mouseDoubleClick(MouseEvent evt)
			{
				
			}
			public void mouseDown(MouseEvent evt)
			{
				setPOI(evt.x, evt.y);
			}
			public void mouseUp(MouseEvent evt)
			{
				
			}
		});

		m_canvPreview.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		m_canvPreview.setCursor( m_shell.getDisplay().getSystemCursor( SWT.CURSOR_CROSS ) );

		m_canvDetailPreview = new Canvas(innerRightControls, SWT.BORDER);
		m_canvDetailPreview.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				
					try
					{
						int w = 200;
						int h = 200;
						// Shrinks the copied region where the corner sits near the right or bottom
						// edge, e.g. a 150 pixel wide image with the corner at 0 gives a width of
						// 150.
						w = Math.min(w, m_imgPreview.getBounds().width - m_POIx);	
						h = Math.min(h, m_imgPreview.getBounds().height - m_POIy);				
	
						// Before any file is chosen m_imgPreview is null, so this throws and the
						// catch leaves the canvas empty.
						e.gc.drawImage(m_imgPreview, m_POIx, m_POIy, w, h, 0, 0, w, h);
					}
					catch(IllegalArgumentException ex)
					{
						// The image was not loaded successfully
					}
					catch(Exception ex)
					{
					}
			}
		});

		
		m_canvDetailPreview.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		
		Composite innerRightBottomControls = new Composite(innerRight,SWT.NONE);
		innerRightBottomControls.setLayout(new GridLayout(2, true));
		innerRightBottomControls.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, false));
		
		m_okButton = new Button(innerRightBottomControls, SWT.WRAP);
		m_okButton.setText("Ok");
		m_okButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event evt) {
				// Text that does not parse keeps the default, and the results are then raised to
				// at least 1 and 25; "abc" gives 1 and a passes value of 10 gives 25.
				int maxRp = 1;
				try
				{
					maxRp = Integer.parseInt(txtMaxRp.getText());
				}
				catch(Exception e)
				{
					
				}
				
				int maxPasses = 25;
				try
				{
					maxPasses = Integer.parseInt(txtMaxPasses.getText());
				}
				catch(Exception e)
				{
					
				}
				
				maxRp = Math.max(1,maxRp);
				maxPasses = Math.max(25,maxPasses);
				
				// close disposes the shell, which runs the dispose listener that frees both
				// images; m_proj is still held in its field for the calls below.
				close();
				m_proj.setRenderId("");
				Main.rebusManager.actionRender(m_proj, true, maxRp, maxPasses);
			}
		});
		m_okButton.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, false));
		((GridData)m_okButton.getLayoutData()).widthHint = 80;
		
		m_cancelButton = new Button(innerRightBottomControls, SWT.WRAP);
		m_cancelButton.setText("Cancel");
		m_cancelButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event evt) {
				close();
			}
		});
		m_cancelButton.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, false));
		((GridData)m_cancelButton.getLayoutData()).widthHint = 80;
		
		// The shown images are released with the dialog, however it is closed.
		m_shell.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event evt) {
				if(m_imgPreview != null) m_imgPreview.dispose();
				if(m_imgPreviewScaled != null) m_imgPreviewScaled.dispose();
			}
		});
		
		// Deferred through the display's timer so the shell opens with the placeholder row before
		// the server listing runs on the UI thread.
		m_shell.getDisplay().timerExec(10, new Runnable()
		{
			public void run()
			{
				loadImages();
			}
		});
		
		m_shell.open();
	} // setup dialog
	
	
	/**
	 * Maps a canvas position to full image pixels and centers the 200 by 200 region on it: with a
	 * 250 by 125 canvas over a 1000 by 500 image, a click at (125, 62) gives 500 - 100 = 400 and
	 * 248 - 100 = 148.
	 */
	void setPOI(int xpos, int ypos)
	{
		// Does nothing until a file has loaded, or once its image has been disposed.
		if(m_imgPreview != null && !m_imgPreview.isDisposed())
		{
			int width = m_imgPreview.getBounds().width;
			int height = m_imgPreview.getBounds().height;
			
			float x = (float)xpos / m_canvPreview.getSize().x;
			float y = (float)ypos / m_canvPreview.getSize().y;
			
			m_POIx = (int)((double)x * width) - 100;
			m_POIy = (int)((double)y * height) - 100;
	
				// Upper limits come before lower ones, so for an image under 200 pixels the corner
				// ends at 0; width 150 gives -50, then 0.
				if(m_POIx > (width) - 200)
					m_POIx = (width) - 200;
				if(m_POIy > (height) - 200)
					m_POIy = (height) - 200;
				if(m_POIx < 0)
					m_POIx = 0;
				if(m_POIy < 0)
					m_POIy = 0;
	
				
				// The detail canvas is fixed at the region size, then redrawn at once.
				m_canvDetailPreview.setSize(200,200);
				m_canvDetailPreview.redraw();
				m_canvDetailPreview.update();
		}
	}
	
	
	
	void loadImages()
	{
		String[] files = Main.rebusManager.getServerProvider().getFtpOutputFolderContents(m_proj);
		// Removes the placeholder row along with anything listed before.
		m_lstRenderedImages.removeAll();
		
		for(String file : files)
		{
			
			// Keeps only the part before the first colon, so an entry img.png:1234 is listed as
			// img.png.
			if(file.indexOf(":") >= 0)
			{
				file = file.substring(0, file.indexOf(":"));
			}
			
			
			
			// Ignore text and lock files
			if(file.endsWith(".txt") || file.endsWith(".lock"))
			{
				
			}
			else
			{
				TableItem itm = new TableItem(m_lstRenderedImages, SWT.NONE);
				itm.setText(file);	
				// The bare name is also stored as item data; the selection handler reads the item
				// text instead.
				itm.setData(file);
			}
		}
	}

	

	
	/**
	 * Sets m_shell to null after disposing, so a second call does nothing; both buttons call it.
	 */
	public void close()
	{
		if(m_shell != null)
		{
			m_shell.dispose();
			m_shell = null;
		}
	}
}
