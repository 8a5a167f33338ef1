/*
 * Most calls on a project are passed straight to one of three helpers that this class creates
 * itself: a farm manager for render jobs, a shop manager for account and payment queries, and an
 * FTP manager for transfers and remote marker files. A few methods add their own logic on top.
 * getOnlineState combines marker-file checks, job state and payment into one State.
 * downloadResults allows a download only after a render-point check and a prepare step.
 * getOnlineDeleteableFiles builds the list of remote paths to remove.
 */
package Manager;

import java.io.File;
import java.util.Vector;

import main.Main;
import main.RebusManager;

import project.Project;
import project.Project.FrameInfo;
import project.Project.ProgressInfo;
import project.Project.State;

import utils.Utils;

public class ServerProvider
{
	/**
	 * Convenience overload that starts a plain render: no resubmit and zero for both the maxrp and
	 * maxpasses limits.
	 */
	public boolean startRendering( Project pr )
	{
		return startRendering( pr, false, 0, 0 );
	}

	/**
	 * A null project returns false before the farm is contacted; otherwise the project is flagged
	 * for refresh first and the farm's result is returned unchanged.
	 */
	public boolean startRendering( Project pr , boolean resubmit, float maxrp, float maxpasses )
	{
		if ( pr == null )
			return false;
		pr.setDoRefresh( true );
		
		return m_farmMan.startRendering( pr, resubmit, maxrp, maxpasses );
	}
	
	public boolean cancelRendering( Project pr )
	{
		return m_farmMan.cancelRendering( pr );
	}
	

	public boolean pauseRendering(Project pr) {
		return m_farmMan.pauseRendering( pr );
	}

	public int getRenderedFramesCount(Project pr) {
		return m_farmMan.getRenderedFramesCount(pr);
	}

	public int getJobErrorCount(Project pr) {
		return m_farmMan.getJobErrorCount(pr);
	}

	
	public Project.State getRenderState(Project pr) {
		return m_farmMan.getRenderState(pr);
	}

	public Project.ProgressInfo getProgressInfos(Project pr)
	{
		return m_farmMan.getProgressInfos(pr);
	}

	public Vector<ProgressInfo> getMultiProgressInfos(Vector<Project> vecProjs)
	{
		return m_farmMan.getMultipleProgressInfos(vecProjs);
	}
	
	public String getRenderFarmInfos()
	{
		return m_farmMan.getRenderFarmInfos();
	}

	public boolean downloadOutputPreviewImage( Project pr, String image, String localPath )
	{
		return m_farmMan.downloadOutputPreviewImage( pr, image, localPath );
	}
	/**
	 * Uses the position-taking overload of downloadOutputPreviewImage, passing posx and posy
	 * through as given.
	 */
	public boolean downloadOutputPreviewSubImage( Project pr, String image, String localPath, float posx, float posy )
	{
		return m_farmMan.downloadOutputPreviewImage( pr, image, localPath, posx, posy );
	}
	public boolean downloadMachineScreenshotImage( int machine, String localPath )
	{
		return m_farmMan.downloadMachineScreenshotImage( machine, localPath );
	}
	public String getFrameLogFile( String scenename, int machine, int nFramenumber, Project pr )
	{
		return m_farmMan.getFrameLogFile( scenename, machine, nFramenumber, pr );
	}
	public boolean checkUploadedProject(Project pr) {
		return m_farmMan.checkUploadedProject(pr);
	}
	
	public boolean unPackOnlineFile(Project pr, String st) {
		return m_farmMan.unPackOnlineFile(pr, st);
	}
	
	public boolean packOnlineFile(Project pr, String st) {
		return m_farmMan.packOnlineFile(pr, st);
	}
	
	public boolean isJobFinished( Project pr )
	{
		return m_farmMan.isJobFinished( pr );
	}
	
	public boolean generateOverlayForRenderedFrame( Project pr, String stFile )
	{
		return m_farmMan.generateOverlayForRenderedFrame( pr, stFile );
	}
	
	public void sendTestresults( String stResults )
	{
		m_farmMan.sendTestresults( stResults );
	}
	
	public boolean isPackAvailable( String packetType ) 
	{
		return m_farmMan.isPackAvailable( packetType );
	}
	

	/** stops all operations from this Manager */
	public void stopAll() {
		// The flag is true only while waitForAll runs, so hasToStop reports true to callers
		// polling it during that wait.
		m_hasToStop = true;
		m_ftpMan.waitForAll();
		m_hasToStop = false;
	}

	/**
	 * Set and cleared only in stopAll; read through hasToStop.
	 */
	private boolean m_hasToStop = false;

	public boolean hasToStop() {
		return m_hasToStop;
	}

	/**
	 * As with startRendering, null is rejected with false and the refresh flag is set before the
	 * transfer begins.
	 */
	public boolean uploadProject( Project pr )
	{
		if ( pr == null )
			return false;
		pr.setDoRefresh( true );
		return m_ftpMan.uploadProject( pr );
	}
	
	public String getMd5FilePart( String remotefile, Project pr )
	{
		return m_ftpMan.getMd5FilePart( remotefile, pr );
	}

	public void createUserFolder()
	{
		m_farmMan.createUserFolder();
	}
	
	public boolean createFolders( String[] stFiles )
	{
		return m_ftpMan.createFolders( stFiles );
	}

	public boolean downloadResults( Project pr )
	{
		if ( pr == null )
			return false;
		// The virtual render-point balance must not be negative; zero still allows the download.
		if ( getRenderPoints(true) < 0 )
		{
			Main.rebusManager.addLog( Utils.getRes("log_negative"), RebusManager.LogState.ERROR );
			return false;
		}
		// The shop is asked only until the rebus manager records a payment, and a positive answer
		// is cached there for later calls. An unpaid account gets a warning but the download still
		// goes ahead.
		if ( !Main.rebusManager.getAlreadyPaidOnce() )
		{
			Main.rebusManager.setAlreadyPaidOnce( hasAlreadyPaidOnce() );
			if ( ! Main.rebusManager.getAlreadyPaidOnce() )
				Main.rebusManager.addLog( Utils.getRes("log_overlay"), RebusManager.LogState.WARNING );
		}
		pr.setDoRefresh( true );
		// If a prepare step is already running for this project, a dialog is shown and false is
		// returned instead of starting a second one.
		if (m_farmMan.isPreparingDownload(pr)) {
			Main.rebusManager.displayPreparingDialog();
			return false;
		}
		// prepareDownload blocks while the busy dialog is up; only after it is closed does the FTP
		// download start, and its result is returned.
		Main.rebusManager.startBusyDialog( Utils.getRes("log_preparing"));
		m_farmMan.prepareDownload(pr);
		Main.rebusManager.stopBusyDialog();
		return m_ftpMan.downloadResults( pr );
	}

	public void stopFtpTransfer( Project proj )
	{
		m_ftpMan.stopFtpTransfer( proj );
	}

	public boolean deleteProjectOnline( Project pr )
	{
		return m_ftpMan.deleteProject( pr );
	}
	
	public boolean downloadFile( String localPath, String remotepath, Project pr )
	{
		return m_ftpMan.downloadFile( localPath, remotepath, pr );
	}

	public boolean validateAccount(String username, String pass)
	{
		return m_shopMan.validateAccount( username, pass );
	}

	public State getOnlineState( Project pr )
	{
		State state = State.ONLINE;
		// Two remote marker files decide the upload state. A leftover .uploadstarted means the
		// upload did not complete, and that check wins even if .ischecked also exists.
		boolean bUploading = m_ftpMan.checkFileStatus( pr.getFilename() + ".uploadstarted", pr );
		boolean bChecked = m_ftpMan.checkFileStatus( pr.getFilename() + ".ischecked", pr );
		if ( bUploading ) 
			return State.ERROR_UPL;
		// Without .ischecked, a project still present locally counts as LOCAL_ONLY and any other
		// project counts as an upload error.
		if ( !bChecked )
			if ( pr.existsLocal() )
				return State.LOCAL_ONLY;
			else 
				return State.ERROR_UPL;
		
		// The cached progress flags are checked first, so the farm and the shop are queried only
		// when the cache does not already show the result.
		if ( pr.getProgressInfos().renderFinished || isJobFinished(pr) )
		{
			// A .dwn file next to the local project path marks results already fetched; paid
			// projects without it are DOWNLOADABLE.
			if ( pr.getProgressInfos().ispaid || isProjectPaid( pr ) )
				if ( (new File( pr.getFilepath() + ".dwn" )).exists() )
						return State.DOWNLOADED;
				else
					return State.DOWNLOADABLE;
			else
				return State.RENDERED;
		}
		else
		{
			State renderState = getRenderState(pr);
			// When the farm reports no job or a generic error, the checks run in order: queued
			// job, stale render id, payment. If none applies, the state stays ONLINE.
			if ( renderState == State.NONE || renderState == State.ERROR_GEN )
			{
				if ( m_farmMan.isJobQueued(pr) )
					return State.QUEUED;
				// A non-empty render id with no farm job is treated as an inconsistency and
				// logged.
				if ( pr.getRenderId().compareTo("") != 0 )
				{
					Main.rebusManager.addLog( "Project " + pr.getFilename() + " has RenderID but is not in Smedge", RebusManager.LogState.ERROR );
					return State.ERROR_GEN;
				}
				// Passing true makes the shop query add a limit of 0.01, so this asks whether the
				// balance is enough to render rather than whether the render is paid.
				if ( isProjectPaid( pr,true ) )
					return State.RENDERABLE;
				return state;
			}
			if ( renderState == State.RENDERED )
			{
				if ( isProjectPaid( pr ) )
				{
					if ( (new File( pr.getFilepath() + ".dwn" )).exists() )
						return State.DOWNLOADED;
					else
						return State.DOWNLOADABLE;
				}
				else
					return State.RENDERED;
			}
			
			// Any other farm state, such as one still in progress, is reported as the farm gives
			// it.
			return renderState;
		}
	}
	
	/**
	 * Defaults to the non-rendering query, which checks whether the render itself is paid.
	 */
	public boolean isProjectPaid( Project pr )
	{
		return isProjectPaid( pr, false );
	}
	
	public boolean isProjectPaid( Project pr, boolean bRendering )
	{
		return m_shopMan.isProjectPaid( pr, bRendering );
	}
	
	public boolean hasAlreadyPaidOnce()
	{
		return m_shopMan.hasAlreadyPaidOnce();
	}

	public float getRenderPoints()
	{
		return getRenderPoints( false );
	}
	public float getRenderPoints( boolean bVirtual )
	{
		return m_shopMan.getRenderPoints( bVirtual );
	}
	
	public String getPrioList(String id)
	{
		return m_shopMan.getPrioList( id );
	}

	public String getPrioText()
	{
		return m_shopMan.getPrioText();
	}
	
	public FrameInfo[] getFrameinfos( Project pr )
	{
		return m_farmMan.getFrameinfos( pr );
	}
	
	/**
	 * The render id is kept as the content of the remote file <filename>.id; getRenderId reads it
	 * back.
	 */
	public void setRenderId(Project pr, String id) 
	{
		m_ftpMan.setFileContents(pr.getFilename().concat(".id"), id, pr);
	}
	
	public String getRenderId(Project pr) 
	{
		String id = "";
		// Any failure while reading yields the empty id, which getOnlineState treats as having no
		// render id.
		try
		{
			id = m_ftpMan.getFileContents(pr.getFilename().concat(".id"), pr);
		} 
		catch ( Exception e )
		{
		}
		return id;
	}
	
	/**
	 * The .multiid file holds one id per line. "a\nb\n" splits to {"a","b"}, because split drops
	 * trailing empty strings; empty content or a read failure gives an empty array.
	 */
	public String[] getSubProjects(Project pr) 
	{
		String[] id = {};
		try
		{
			String ids = m_ftpMan.getFileContents(pr.getFilename().concat(".multiid"), pr);
			if ( ids.length() > 0 )
				id = ids.split("\n");
		} 
		catch ( Exception e )
		{
		}
		return id;
	}
	
	public int getProgress( Project pr ) 
	{
		int progress = m_farmMan.getRenderProgress( pr );
		return progress;
	}
	public boolean hasRenderStarted(Project project) 
	{
		return m_farmMan.hasRenderStarted( project );
	}
	public boolean checkFileStatus( String stPath, Project pr )
	{
		return m_ftpMan.checkFileStatus( stPath, pr );
	}
	public String[] checkFileStatus( String[] stPaths )
	{
		return m_ftpMan.checkFileStatus( stPaths );
	}

	public String getProjectInfos(String jobID)
	{
		return m_farmMan.getProjectInfos( jobID );
	}

	public String getRemoteProjectsXml(String toIgnore) 
	{
		return m_farmMan.getRemoteProjectsXml( toIgnore );
	}
	
	public String[] getRemoteProjectsNames() 
	{
		return m_farmMan.getRemoteProjectsNames();
	}
	
	public long getRenderedFiles( Project pr, Vector<String> vecOut )
	{
		return m_ftpMan.getRenderedFiles( pr, vecOut );
	}
	
	public String[] getRenderedTempFiles( Project pr )
	{
		return m_ftpMan.getRenderedTempFiles( pr );
	}
	
	public String getFtpFileContents( String stPath,Project pr )
	{
		return m_ftpMan.getFileContents( stPath, pr );
	}

	public String[] getFtpOutputFolderContents(Project proj)
	{
		return m_ftpMan.getFtpOutputFolderContents(proj);
	}

	public String[] getOnlineDeleteableFiles(Project pr)
	{
		ProjectManager pm = Main.rebusManager.getProjectManager();
		Vector<String> files = new Vector<String>();
		// Projects are matched by filename, so the maps of every other loaded project are
		// collected to protect them from deletion.
		for ( Project p : pm.getProjects() )
		{
			if ( pr.getFilename().compareTo(p.getFilename()) != 0 )
				for ( String map : p.getMaps() )
					files.add( map );
		}
		Vector<String> deleteFiles = new Vector<String>();
		
		deleteFiles.add( pr.getFilename() + ".ischecked" );
		deleteFiles.add( pr.getFilename() + ".uploadstarted" );
		deleteFiles.add( pr.getFilename() + ".queued" );
		deleteFiles.add( pr.getFilename() + ".rebzip" );

		// maps still used by other projects are not deleted
		for ( String st : pr.getMaps() )
			deleteFiles.add( st );

		// removeAll filters only what has been added so far: the marker files and this project's
		// maps. Output, temp and scene paths are added afterwards and are never filtered.
		deleteFiles.removeAll( files );

		Vector<String> vecOut = new Vector<String>();
		// The long return value is ignored; only the file names written into vecOut are used, each
		// prefixed with output/<filename>/.
		getRenderedFiles( pr, vecOut );
		for ( String st : vecOut )
			deleteFiles.add( "output/" + pr.getFilename() + "/" + st );
		
		
		String[] tempfiles = getRenderedTempFiles( pr );
		for ( String st : tempfiles )
			deleteFiles.add( "temprender/" + pr.getFilename() + "/" + st );
		
		deleteFiles.add( pr.getFilename() );	// delete scene file
		deleteFiles.add( pr.getFilename() + ".id" );	// delete id file
		deleteFiles.add( pr.getFilename() + ".idlocked" );	// delete id file
		deleteFiles.add( pr.getFilename() + ".multiid" );	// delete multiinfo file
		deleteFiles.add( pr.getFilename() + ".cfg" );	// delete cfg file
		deleteFiles.add( pr.getFilename() + ".jpg" );	// delete preview file
		deleteFiles.add( pr.getFilename() + ".packing" );
		deleteFiles.add( pr.getFilename() + ".packingfinished" );

		
	
        return deleteFiles.toArray( new String[0] );
	}
	
	
	/**
	 * On a successful upload check the project is marked checked on the server and reported
	 * ONLINE; otherwise an error is logged and ERROR_UPL is returned.
	 */
	public State checkProjectStatus(Project pr)
	{
		if ( checkUploadedProject(pr) )
		{
			m_ftpMan.setProjectStatuschecked(pr);
			return State.ONLINE;
		}
		Main.rebusManager.addLog( Utils.getRes("log_upload_error"), RebusManager.LogState.ERROR );
		return State.ERROR_UPL;
	}


	public boolean setPriority(Project pr, int prio, String packetType)
	{
		return m_farmMan.setPriority(pr, prio, packetType);
	}

	/**
	 * Each provider builds its own three helper instances when it is constructed, and every
	 * delegating method above uses them.
	 */
	private FarmManager m_farmMan = new FarmManager();
	private ShopManager m_shopMan = new ShopManager();
	private FTPManager m_ftpMan = new FTPManager();


	public String[] getFtpTexFolderContents()
	{
		return m_ftpMan.getFtpTexFolderContents();
	}

	
	public String getStartupText()
	{
		return m_shopMan.getStartupText();
	}

	public String textureCacheLookup(String localPath, String onlinePath)
	{
		return m_farmMan.textureCacheLookup( localPath, onlinePath );
	}

	public String textureCacheMoveToCache(String localPath, String onlinePath) 
	{
		return m_farmMan.textureCacheMoveToCache( localPath, onlinePath );
	}
}
