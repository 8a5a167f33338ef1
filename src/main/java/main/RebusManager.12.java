package main;

import Manager.ProjectManager;
import com.ice.jni.registry.RegStringValue;
import com.ice.jni.registry.Registry;
import com.ice.jni.registry.RegistryException;
import com.ice.jni.registry.RegistryKey;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

import project.Project;
import utils.Utils;

/**
 * This class forms the main interface to Rebus Manager
 */
public class RebusManager
{
	/** Enumerates logging states */
	public enum LogState
	{
		NORMAL,
		SUCCESS,
		WARNING,
		ERROR
	}
	
	/** Enumerates OS */
	public enum OS
	{
		UNKNOWN,
		WIN,
		MAC
	}	

	/** Login result */
	public enum LoginResult
	{
		UNKNOWN,
		CANCEL,
		LOGIN_REQUEST,
		LOGGED_IN
	}	
	
	// Private variables
	private Shell m_parent; 
	
	// image and icon files
	private Image m_icons[];
	private Image m_images[];
	private String m_imgFiles[] = { "rebus_logo.png", };
	// Class variables
	private ProjectManager m_projMan;		// Project manager
	/**
	 * Defaults to English until another language is selected.
	 */
	private String m_selectedLanguage = "en";
	private boolean m_alreadyPaidOnce = false; 
	private BusyDialog m_busyDialog = null;
	
	
	//---- Private methods -----------------------------------

	private void createProjectPopupMenu(Menu mnuPopup, boolean shift)
	{
		// Create the menu
		MenuItem mnuUpload = new MenuItem(mnuPopup, SWT.PUSH);
		new MenuItem(mnuPopup, SWT.SEPARATOR);
 		MenuItem mnuRender = new MenuItem(mnuPopup, SWT.PUSH);
 		MenuItem mnuCancel = new MenuItem(mnuPopup, SWT.PUSH);
 		new MenuItem(mnuPopup, SWT.SEPARATOR);
 		MenuItem mnuDownload = new MenuItem(mnuPopup, SWT.PUSH);
 		new MenuItem(mnuPopup, SWT.SEPARATOR);
 		MenuItem mnuDel = new MenuItem(mnuPopup, SWT.PUSH);
 		
 		// The Info item is only added when shift is set and goes after Delete, so the other items
 		// keep their positions.
 		if( shift == true )
 		{
 			MenuItem mnuInfo = new MenuItem(mnuPopup, SWT.PUSH);
 			mnuInfo.setText("Info");
 			mnuInfo.addListener(SWT.Selection, new Listener()
			{
				public void handleEvent(Event e)
				{
					Project proj = getSelectedProject();
					if( proj != null )
					{						
						// The info file sits next to the project file, with ".cfg" appended to its
						// full path.
						File cfg = new File( proj.getFilepath() + ".cfg" );
						if( cfg != null && cfg.exists() && cfg.isFile() )
						{
							addLog( "---- Info for " + proj.getName() + " ----" );
							// Read errors are swallowed, so the log may show only part of the
							// file, but the closing line is still written.
							try 
							{
								BufferedReader input =  new BufferedReader(new FileReader(cfg));
								try 
								{
									String line = new String();
									while(( line = input.readLine()) != null )
										addLog( line );
								} 
								finally 
								{
									input.close();
								}
							}
							catch (Exception e1){}
							addLog( "--------------------" );
						}
					}
				}
			});
 		}
 		
 		// These defaults are set first; the state checks below may replace the label and icon of
 		// upload, render and download.
 		mnuUpload.setText(Utils.getRes("act_upload"));
 		// Icon indices refer to positions in m_icoFiles, so reordering that array changes the menu
 		// icons.
 		mnuUpload.setImage(m_icons[15]);
 		mnuDel.setText(Utils.getRes("act_del"));
 		mnuDel.setImage(m_icons[6]);
 		mnuCancel.setText(Utils.getRes("act_cancel"));
 		mnuCancel.setImage(m_icons[5]);
 		mnuRender.setText(Utils.getRes("act_render"));
 		mnuRender.setImage(m_icons[13]);
 		mnuDownload.setText(Utils.getRes("act_download"));
 		mnuDownload.setImage(m_icons[8]);
 		
 		// Check if upload is allowed for selected project
 		Project proj = getSelectedProject();
 		// Upload has three cases: normal upload when allowed, cancel-upload while uploading, and
 		// no project, where the manager alone decides with a null project.
 		if( proj != null && proj.getState() != Project.State.UPLOADING )
 		{ 			
 			mnuUpload.setEnabled(m_projMan.isActionAllowed(proj, Project.Action.UPLOAD));
 			mnuUpload.setText(Utils.getRes("act_upload"));
 			mnuUpload.setImage(m_icons[15]);
 		}
 		// Update menu when uploading
 		else if( proj != null && proj.getState() == Project.State.UPLOADING )
 		{
 			mnuUpload.setEnabled(true);
 			mnuUpload.setText(Utils.getRes("act_upload_cancel"));
 			mnuUpload.setImage(m_icons[5]);
 		}
 		else // Not allowed
 			mnuUpload.setEnabled(m_projMan.isActionAllowed(proj, Project.Action.UPLOAD));
 		// Check if delete is enabled
 		mnuDel.setEnabled(isDeleteEnabled(proj));
 		// Check if cancel is allowed for selected project
 		mnuCancel.setEnabled(m_projMan.isActionAllowed(proj, Project.Action.CANCEL));
 		// Check if render is enabled or not
 		if( proj != null && (proj.getState() == Project.State.ONLINE || m_projMan.isActionAllowed(proj, Project.Action.RENDER)))
 		{
 			mnuRender.setEnabled(true);
 			mnuRender.setText(Utils.getRes("act_render"));
 			mnuRender.setImage(m_icons[13]); 			
 		}
 		else if( m_projMan.isActionAllowed(proj, Project.Action.PAUSE)  )
 		{
 			mnuRender.setEnabled(true);
 			mnuRender.setText(Utils.getRes("act_pause"));
 			mnuRender.setImage(m_icons[9]);
 		}
 		else
 			mnuRender.setEnabled(false);
 		// Check if download is allowed for selected project
 		if( proj != null && proj.getState() == Project.State.RENDERED && proj.getType() != Project.ProjectType.SUBPROJECT)
 			mnuDownload.setEnabled(true);
  		else if( proj != null && proj.getState() != Project.State.DOWNLOADING )
 		{ 			
 			mnuDownload.setEnabled(m_projMan.isActionAllowed(proj, Project.Action.DOWNLOAD));
 			mnuDownload.setText(Utils.getRes("act_download"));
 			mnuDownload.setImage(m_icons[8]);
 		}
 		// Update menu when downloading
 		else if( proj != null && proj.getState() == Project.State.DOWNLOADING )
 		{
 			mnuDownload.setEnabled(true);
 			mnuDownload.setText(Utils.getRes("act_download_cancel"));
 			mnuDownload.setImage(m_icons[5]);
 		} 		
 		else // Not allowed
 			mnuDownload.setEnabled(m_projMan.isActionAllowed(proj, Project.Action.DOWNLOAD));
 		
 		// The label set above decides which handler is attached, so the state checks must run
 		// before this point. Showing the upload label attaches upload; any other label attaches
 		// the transfer stop.
 		if( mnuUpload.getText().compareTo(Utils.getRes("act_upload")) == 0 )
 			mnuUpload.addListener(SWT.Selection, new Listener()
 			{
 					public void handleEvent(Event event) 
 					{
 						Project proj = getSelectedProject();
 	 					if( proj != null )
 	 						actionUpload(proj);
 					}
 			});
 		else
 			mnuUpload.addListener(SWT.Selection, new Listener()
 			{
 				public void handleEvent(Event event) 
 				{
 					Project proj = getSelectedProject();
 	 				if( proj != null )
 	 					actionStopFtpTransfer(proj);
 		
 				}
 			});
 		mnuDel.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event) 
			{
				Project proj = getSelectedProject();
				if( proj != null )
					actionDelete(proj);
			}
		});	 
		mnuCancel.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event) 
			{
				Project proj = getSelectedProject();
				if( proj != null )					
					actionCancelRendering(proj);
			}
		});
		// Render and pause share one item; its label from the checks above picks actionRender or
		// actionPause.
		if( mnuRender.getText().compareTo(Utils.getRes("act_render")) == 0 )		
			mnuRender.addListener(SWT.Selection, new Listener()
			{
				public void handleEvent(Event event) 
				{
					Project proj = getSelectedProject();
					if( proj != null )
						actionRender(proj);
				}
			});
		else
			mnuRender.addListener(SWT.Selection, new Listener()
			{
				public void handleEvent(Event event) 
				{
					Project proj = getSelectedProject();
					if( proj != null )
						actionPause(proj);
				}
			});
		
		if( mnuDownload.getText().compareTo(Utils.getRes("act_download")) == 0 )
			mnuDownload.addListener(SWT.Selection, new Listener()
			{
				public void handleEvent(Event event) 
				{
					Project proj = getSelectedProject();
					if( proj != null )
						actionDownloadResults(proj);
				}
			});
		else
			mnuDownload.addListener(SWT.Selection, new Listener()
 			{
 				public void handleEvent(Event event) 
 				{
 					Project proj = getSelectedProject();
 	 				if( proj != null )
 	 					actionStopFtpTransfer(proj);
 		
 				}
 			});
	}
	
	private void initImages()
	{
		try
		{
			// Each array is only loaded while it is still null, so repeated calls do not create
			// the images again.
			if( m_icons == null )
			{
				m_icons = new Image[m_icoFiles.length];
				for( int i = 0; i < m_icoFiles.length; i++ )
				{
					ImageData sourceData = null;
					ImageData maskData = null;
					try 
					{					
						// Images are read from the "img/" folder through the system class loader.
						String resourcePath = "img/" + m_icoFiles[i];	
						InputStream stream = ClassLoader.getSystemResourceAsStream(resourcePath);
						sourceData = new ImageData(stream);
						maskData = sourceData.getTransparencyMask();
					} 
					catch (Exception e) 
					{				
						e.printStackTrace();
					}
					// An image is still created after a failed load, so the array keeps the same
					// length and indices as the file list.
					m_icons[i] = new Image(m_parent.getDisplay(), sourceData, maskData);
				}
			}
			if( m_images == null )
			{
				m_images = new Image[m_imgFiles.length];
				for( int i = 0; i < m_imgFiles.length; i++ )
				{
					ImageData sourceData = null;
					ImageData maskData = null;
					try 
					{					
						String resourcePath = "img/" + m_imgFiles[i];	
						InputStream stream = ClassLoader.getSystemResourceAsStream(resourcePath);
						sourceData = new ImageData(stream);
						maskData = sourceData.getTransparencyMask();
					} 
					catch (Exception e) 
					{				
						e.printStackTrace();
					}
					m_images[i] = new Image(m_parent.getDisplay(), sourceData, maskData);
				}
			}			
		}
		catch(Exception e)
		{			
			e.printStackTrace();
		}
	}
	
	/**
	 * Register installation path in the Windows registry,
	 * or in the user preferences on other systems
	 */
	private void registerInstallPath()
	{
		if( Utils.getOs() == OS.WIN )
		{
			try				
			{				
				// The install path is stored as the value "Location" under the current user's
				// "SOFTWARE\Rebus Manager" key.
				RegistryKey startkey = Registry.HKEY_CURRENT_USER;
				String keypath = "SOFTWARE\\Rebus Manager";
				RegistryKey key = Registry.openSubkey(startkey, keypath, 4);
				// The key wasn't found
				if( key == null )
				{
					// Check if 'Software' key exists
					RegistryKey softwareKey = Registry.openSubkey(startkey, "Software", 2);
					// Create the product key
					if( softwareKey != null )
					{					
					  try 
					  {
						  RegistryKey productKey = softwareKey.createSubKey("Rebus Manager", "java.lang.String", 2);
						  RegStringValue data =new RegStringValue(productKey, "Location", Utils.getAppPath());
						  productKey.setValue(data);						  
					  }
					  catch (RegistryException e) 
					  {						
						  e.printStackTrace();
					  }
					}
				}
				else // Overwrite
				{
					try 
					{
						RegStringValue value = new RegStringValue(startkey, "Location", 2);
						value.setData(Utils.getAppPath());
						key.setValue(value);
					} 
					catch (Exception e) 
					{
					}
				}
			} 
			catch (Exception e) 
			{				
				e.printStackTrace();
			}
			catch( UnsatisfiedLinkError e )
			{
				e.printStackTrace();
			}
		}
		else
		{							 
			// Other systems store the path as "location" in the user preference node
			// com/rebus/manager.
			Preferences pref = Preferences.userRoot().node("com").node("rebus").node("manager");
			pref.put("location", Utils.getAppPath());
			try
			{			    
				// Flushing writes the new value to the backing store; a failure is only printed.
				pref.sync();
				pref.flush();
			}
			catch (BackingStoreException e) 
			{
				e.printStackTrace();
			}
		}
	}

	//---- Public methods ------------------------------------
	

	/**
	 * Check if the user has already paid once
	 * @return
	 */
	public boolean getAlreadyPaidOnce()
	{
		return m_alreadyPaidOnce;
	}
	
	/**
	 * Set if the user has already paid once
	 * @param paid
	 */
	public void setAlreadyPaidOnce(boolean paid)
	{
		m_alreadyPaidOnce = paid;
	}
	
	/**
	 * Free images used by Rebus Manager
	 */
	private void freeImages()
	{
		// The arrays are not set back to null, so a later initImages call will not load them
		// again.
		if( m_icons != null )
			for(Image img : m_icons)
				if( img != null )
					img.dispose();
		if( m_images != null )
			for(Image img : m_images)
				if( img != null )
					img.dispose();		
	}
	
	/**
	 * Show a busy dialog
	 * @param message
	 */
	public void startBusyDialog(String message)
	{
		// Only the latest dialog is tracked, so stopBusyDialog closes only that one.
		m_busyDialog = new BusyDialog(m_parent, message);
	}
	
	/**
	 * Stop a busy dialog and deletes it
	 */
	public void stopBusyDialog()
	{
		// Safe to call when no dialog is open; the reference is cleared after closing.
		if( m_busyDialog != null )
		{
			m_busyDialog.close();
			m_busyDialog = null;
		}
	}

	public String getLanguage()
	{
		return m_selectedLanguage;
	}

}
