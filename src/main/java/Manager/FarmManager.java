/*
 * Acts as the client of a remote render farm. Nearly every method builds a key/value parameter
 * array that starts with the current user's credentials from Main.rebusManager and names an
 * action, sends it with Utils.getUrlResult or Utils.downloadFile, and turns the plain-text reply
 * into a boolean, number, string or parsed object. Job control and file actions go to
 * Config.getSmedgePHPPath(), and most status queries go to Config.jobPHPPath. The render id that
 * startRendering stores on the Project after a first submission is how many later calls find the
 * job. Most methods catch any exception, print it and return a default such as false, 0, "" or
 * null, so a failed request looks the same to the caller as a negative answer.
 */
package Manager;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import main.Config;
import main.Main;
import main.RebusManager;

import project.Project;

import utils.Utils;

public class FarmManager 
{
	/**
	 * Passed as the timeout argument only for submit, resume, cancel, pause, state and pack
	 * checks; the other requests use the Utils.getUrlResult overload that takes no timeout.
	 */
	public final int TIMEOUT = 30000;

	
	/**
	 * Plain submission: resubmit is false, so the two zero limits are never sent.
	 */
	public boolean startRendering(Project pr)
	{
		return startRendering(pr, false, 0,0);
	}
	
	/**
	 * An empty render id leads to a new "addjob" request, and an existing id leads to a "resume"
	 * of that job; before either, the project's pack must pass isPackAvailable. Every outcome,
	 * including exceptions, ends up as a log entry rather than being thrown.
	 */
	public boolean startRendering(Project pr, boolean resubmit, float maxrp, float maxpasses)
	{		
		Main.rebusManager.addLog("Rendering Project", RebusManager.LogState.SUCCESS);
		String st;
		try
		{
			//if package is a discount package and doesn't exist anymore, cancel
			if(!this.isPackAvailable(pr.getPriority().packetType))
			{
				Main.rebusManager.addLog("FarmManager: addjob: " + pr.getFilename() + ": Your discount package is not available anymore. Please change the Project priority", RebusManager.LogState.ERROR);
			}
			else
			{
				// An empty render id means the project has never been submitted, so a new job is
				// created; a stored id means the existing job is resumed.
				if (pr.getRenderId().compareTo("") == 0)
				{
					String url = Config.getSmedgePHPPath();
							// Entries alternate key then value, so every addition must keep pairs
							// together; for example, frames 1 to 100 with step 2 go out as
							// "rangefrom","1","rangeto","100","rangestep","2".
							String[] params = new String[]
							{		
									"user", Main.rebusManager.getUsername(),
									"pass", Main.rebusManager.getPassword(),
									"action", "addjob",
									"scene", pr.getFilename(),
									"rangefrom", Integer.toString(pr.getInfo().rangeFrom),
									"rangeto", Integer.toString(pr.getInfo().rangeTo),
									"rangestep", Integer.toString(pr.getInfo().rangeStep),
									"prio", Integer.toString(pr.getPreferredPriority().priority),
									"pack", pr.getPreferredPriority().packetType
							};
					
					if (resubmit)
					{
							// Arrays can't grow, so the 18 base entries are copied into a list,
							// the three progressive pairs are appended, and the result is turned
							// back into a 24-entry array.
							ArrayList<String> pars = new ArrayList<String>();
							for (String s : params)
								pars.add(s);
							pars.add("resubmitprogressive");
							pars.add("1");
							pars.add("maxrp");
							pars.add(Float.toString(maxrp));
							pars.add("maxpasses");
							pars.add(Float.toString(maxpasses));
							params = pars.toArray(new String[0]);
					}
							 
					st = Utils.getUrlResult(url, params, TIMEOUT);
					// the job id (a GUID) is returned at the end of the response
					String id = "";
					// Only the last 36 characters are taken as the id, which is the length of a
					// hyphenated GUID. A reply of 36 characters or fewer leaves id empty. For
					// example, "Job added: " followed by a GUID yields that GUID, and the log
					// shows "Job added: ".
					if(st.length() > 36)
						id = st.substring(st.length()-36);
					if (Utils.checkGUID(id))
					{
							// Once the id is stored, the next startRendering call resumes this job
							// instead of adding a new one, and the status methods can query it.
							pr.setRenderId(id);
							Main.rebusManager.addLog("FarmManager: addjob: " + pr.getFilename() + ": " + st.substring(0, st.length()-36));
					}
					else
					{		
							// With no GUID in the reply, the farm is asked by scene name whether
							// the job is queued anyway, so a queued submission is logged as normal
							// rather than as an error.
							if(isJobQueued(pr))
								Main.rebusManager.addLog("FarmManager: request submitted, job will be processed shortly: " + pr.getFilename());
							else
								Main.rebusManager.addLog("FarmManager: " + pr.getFilename() + ": " + st, RebusManager.LogState.ERROR);
						
					}
				}
				else
				{
					String url = Config.getSmedgePHPPath();
					String norecursive = "";	
					
					// norecursive is sent as "1" only for SUBPROJECT projects and as an empty
					// string otherwise; the same rule is repeated in the other job queries below.
					if (pr.getType() == Project.ProjectType.SUBPROJECT)
						norecursive = "1";	
					
					st = Utils.getUrlResult(url, new String[]
							{
								"user", Main.rebusManager.getUsername(),
								"pass", Main.rebusManager.getPassword(),
								"action", "resume",
								"scene", pr.getFilename(),
								"id", pr.getRenderId(),
								"norecursive", norecursive,
								"prio", Integer.toString(pr.getPreferredPriority().priority),
								"pack", pr.getPriority().packetType
							}, TIMEOUT);
					
					Main.rebusManager.addLog("FarmManager: resume: " + pr.getFilename() + ": " + st);
				}
			}
		}
		catch (Exception e)
		{
			Main.rebusManager.addLog("FarmManager: addjob failed", RebusManager.LogState.ERROR);
			e.printStackTrace();
		}	
		return true;
	}
	
	public boolean cancelRendering(Project pr)
	{		
		String st;
		try
		{
				String url = Config.getSmedgePHPPath();
				String norecursive = "";			
				if (pr.getType() == Project.ProjectType.SUBPROJECT)
					norecursive = "1";	
				
				st = Utils.getUrlResult(url, new String[]
						{
							"user", 		Main.rebusManager.getUsername(),
							"pass", 		Main.rebusManager.getPassword(),
							"action", 		"cancel",
							"scene", 		pr.getFilename(),
							"id", 			pr.getRenderId(),
							"norecursive",  norecursive
						}, TIMEOUT);
				// For MANUAL projects a warning replaces the server reply in the log, although the
				// cancel request has already been sent.
				if(pr.getType() == Project.ProjectType.MANUAL)
						Main.rebusManager.addLog("FarmManager: cancel: You're project will be manually cancelled by RenderCo", RebusManager.LogState.WARNING);
				else
						Main.rebusManager.addLog("FarmManager: cancel: " + pr.getFilename() + ": " + st);
				Main.rebusManager.addLog("Rendering Cancelled", RebusManager.LogState.NORMAL);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	
	public boolean pauseRendering(Project pr)
	{
		String st;
		try
		{
				String url = Config.getSmedgePHPPath();
				String norecursive = "";			
				if (pr.getType() == Project.ProjectType.SUBPROJECT)
					norecursive = "1";	
			
				st = Utils.getUrlResult(url, new String[]
					{
						"user", Main.rebusManager.getUsername(),
						"pass", Main.rebusManager.getPassword(),
						"action", "pause",
						"scene", pr.getFilename(),
						"id", pr.getRenderId(),
						"norecursive", norecursive
					}, TIMEOUT);
				Main.rebusManager.addLog("FarmManager: pause: " + pr.getFilename() + ": " + st);
				Main.rebusManager.addLog("Rendering Paused", RebusManager.LogState.NORMAL);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	
	public int getRenderProgress(Project pr)
	{
		int progress = 0;
		
		String st;
		try
		{
				// Progress is read from Config.jobPHPPath. The reply must be a bare integer;
				// anything else throws during parsing and leaves progress at 0.
				String url = Config.jobPHPPath;
				String norecursive = "";			
				if (pr.getType() == Project.ProjectType.SUBPROJECT)
					norecursive = "1";	
				st = Utils.getUrlResult(url, new String[]
					{
						"user", Main.rebusManager.getUsername(),
						"pass", Main.rebusManager.getPassword(),
						"action", "progress",
						"id", pr.getRenderId(),
						"norecursive", norecursive
					});
				progress = Integer.parseInt(st);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return progress;
	}
	
	
	public Project.FrameInfo[] getFrameinfos(Project pr)
	{	
		// Starts as an empty array, which is returned if the request or the parsing throws.
		Project.FrameInfo[] frameinfos = new Project.FrameInfo[0];
		String st;
		try
		{
				String url = Config.jobPHPPath;
				st = Utils.getUrlResult(url, new String[]{
						"user", Main.rebusManager.getUsername(),
						"pass", Main.rebusManager.getPassword(),
						"action", "getFrameInfo",
						"id", pr.getRenderId(),
					});
				frameinfos = Utils.getFrameinfosFromString(st);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return frameinfos;
	}
	
	/**
	 * The machine number is sent as the "ip" parameter.
	 */
	public boolean downloadMachineScreenshotImage(int machine, String localPath)
	{
		try
		{
			String url = Config.getSmedgePHPPath();
			String[] params = {"user", Main.rebusManager.getUsername(),
						"pass", Main.rebusManager.getPassword(),
						"action", "getMachineScreenshot",
						"ip", String.valueOf(machine)};
			
			// The parent folders of localPath are created first so that the download has a
			// directory to write into.
			File folder = new File(localPath);
			folder = folder.getParentFile();
			folder.mkdirs();
			return Utils.downloadFile(url, params, localPath, null);					
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	
	public String getFrameLogFile(String scene, int machine , int frame, Project pr) 
	{
		String st = "";
		
		try
		{
				String url = Config.getSmedgePHPPath();
				// Only the scene, machine and frame identify the log, and the raw reply text is
				// returned ("" on failure).
				st = Utils.getUrlResult(url, new String[]	{
						"user", Main.rebusManager.getUsername(),
						"pass", Main.rebusManager.getPassword(),
						"action", "getFrameLogFile",
						"ip", String.valueOf(machine),
						"scene", scene,
						"frame", String.valueOf(frame)
					});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return st;		
	}
	
	public boolean hasRenderStarted(Project pr)
	{
		boolean bResult = false;
		String st;
		try
		{
				String url = Config.jobPHPPath;
				String norecursive = "";			
				if (pr.getType() == Project.ProjectType.SUBPROJECT)
					norecursive = "1";	
				st = Utils.getUrlResult(url, new String[]	{
						"user", Main.rebusManager.getUsername(),
						"pass", Main.rebusManager.getPassword(),
						"action", "hasJobStarted",
						"id", pr.getRenderId(),
						"norecursive", norecursive
					});
				// Only an exact "1" counts as started; trailing whitespace or any other text reads
				// as false.
				bResult = st.compareTo("1") == 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
		return bResult;
	}
	
	
	public int getRenderedFramesCount(Project pr)
	{	
		
		int count = 0;
		
		String st;
		try
		{
				String url = Config.jobPHPPath;
				String norecursive = "";			
				if (pr.getType() == Project.ProjectType.SUBPROJECT)
					norecursive = "1";	
				st = Utils.getUrlResult(url, new String[]
					{
						"user", Main.rebusManager.getUsername(),
						"pass", Main.rebusManager.getPassword(),
						"action", "renderedframes",
						"id", pr.getRenderId(),
						"norecursive", norecursive
					});
				count = Integer.parseInt(st);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return count;
	}
	
	public boolean generateOverlayForRenderedFrame(Project pr, String stFile)
	{
		boolean bSuccess = false;
		try
		{
				String url = Config.getSmedgePHPPath();
				String st = Utils.getUrlResult(url, new String[]
					{
						"user", Main.rebusManager.getUsername(),
						"pass", Main.rebusManager.getPassword(),
						"action", "generateOverlay",
						"scene", pr.getFilename(),
						"file", stFile
					});
				// Any reply other than exactly "0" counts as success, including an empty reply or
				// an error message.
				if (st.compareTo("0") != 0)
						bSuccess = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return bSuccess;
		
	}
	
	public int getJobErrorCount(Project pr)
	{
	       
         int count = 0;
		
			try
			{
					String url = Config.jobPHPPath;
					String norecursive = "";			
					if (pr.getType() == Project.ProjectType.SUBPROJECT)
					norecursive = "1";	
					String st = Utils.getUrlResult(url, new String[]
					{
						"user", Main.rebusManager.getUsername(),
						"pass", Main.rebusManager.getPassword(),
						"action", "getjoberrorcount",
						"id", pr.getRenderId(),
						"norecursive", norecursive
					});
					// An empty reply yields 0 instead of a parse exception; non-numeric text still
					// throws and is caught, which also leaves 0.
					if (st.length() > 0)
						count = Integer.parseInt(st);
			}
			catch (Exception e)
			{
					e.printStackTrace();
			}

		return count;
	}
	
	public boolean isJobFinished(Project pr)
	{
		
		boolean bResult = false;
		
		
		String st;
		try
		{
				String url = Config.jobPHPPath;
				String norecursive = "";			
				if (pr.getType() == Project.ProjectType.SUBPROJECT)
						norecursive = "1";	
				st = Utils.getUrlResult(url, new String[]
					{
						"user", Main.rebusManager.getUsername(),
						"pass", Main.rebusManager.getPassword(),
						"action", "isfinished",
						"id", pr.getRenderId(),
						"norecursive", norecursive
					});
				// As with hasRenderStarted, only an exact "1" means finished.
				bResult = st.compareTo("1") == 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return bResult;
	}
	
	/**
	 * The job is found by scene filename, not render id, so this works before an id is known;
	 * startRendering relies on that when addjob returns no GUID.
	 */
	public boolean isJobQueued(Project pr)
	{
                boolean bResult = false;
		String st;
		try
		{
			String url = Config.getSmedgePHPPath();
			String norecursive = "";			
			if (pr.getType() == Project.ProjectType.SUBPROJECT)
				norecursive = "1";
			
			st = Utils.getUrlResult(url, new String[]
				{
					"user", Main.rebusManager.getUsername(),
					"pass", Main.rebusManager.getPassword(),
					"action", "isqueued",
					"scene", pr.getFilename(),
                                        "norecursive", norecursive
				});
			
			bResult = st.compareTo("1") == 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return bResult;
	}

	public Project.State getRenderState(Project pr)
	{
	        
                Project.State state = Project.State.NONE; 
             
                // Ids shorter than 10 characters, including the empty id of an unsubmitted
                // project, return NONE without a request.
                if (pr.getRenderId().length() < 10)
                        return state;

		String st;
		try
		{
				String url = Config.getSmedgePHPPath();
				st = Utils.getUrlResult(url, new String[]
					{
						"user", Main.rebusManager.getUsername(),
						"pass", Main.rebusManager.getPassword(),
						"action", "state",
						"scene", pr.getFilename(),
						"id", pr.getRenderId()
					},TIMEOUT);
                                System.out.println("state:" + st);
				// Replies not listed below leave the state at NONE, but they are still logged.
				if (st.compareTo("RENDERING") == 0)
				{
						state = Project.State.RENDERING;
				}
				else if (st.compareTo("RENDERED") == 0)
				{
						state = Project.State.RENDERED;
				}
				else if (st.compareTo("PAUSED") == 0)
				{
						state = Project.State.PAUSED;
				}
				else if (st.compareTo("NONE") == 0)
				{
						// A server reply of "NONE" is mapped to ERROR_GEN, not to NONE, because
						// the job id was not found.
						state = Project.State.ERROR_GEN;		
						Main.rebusManager.addLog("FarmManager:  not found");
				}
				Main.rebusManager.addLog("FarmManager: state: " + pr.getName() + ": " + st);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return state;
	}

	
	/**
	 * toIgnore is forwarded unchanged, and the raw XML text is returned ("" on failure).
	 */
	public String getRemoteProjectsXml(String toIgnore) 
	{
				String st = "";
		try
		{
			String url = Config.getSmedgePHPPath();
			st = Utils.getUrlResult(url, new String[]
				{
					"user", Main.rebusManager.getUsername(),
					"pass", Main.rebusManager.getPassword(),
					"action", "getProjects",
					"toIgnore", toIgnore
				});
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return st;
	}
	
	public boolean downloadOutputPreviewImage(Project pr, String image, String localPath)
	{
		
		try
		{
			String url = Config.getSmedgePHPPath();
			String[] params = {"user", Main.rebusManager.getUsername(),
						"pass", Main.rebusManager.getPassword(),
						"action", "preview",
						"scene", pr.getFilename(),
						"pic", image};
			

			File folder = new File(localPath);
			folder = folder.getParentFile();
			folder.mkdirs();

			return Utils.downloadFile(url, params, localPath, null);					
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Same download as the overload above, but with the "subpreview" action and the two float
	 * coordinates added as text.
	 */
	public boolean downloadOutputPreviewImage(Project pr, String image, String localPath, float posx, float posy)
	{
		
		try
		{
			String url = Config.getSmedgePHPPath();
			String[] params = {"user", Main.rebusManager.getUsername(),
						"pass", Main.rebusManager.getPassword(),
						"action", "subpreview",
						"scene", pr.getFilename(),
						"pic", image,
						"posx", Float.toString(posx),
						"posy", Float.toString(posy)};
			
			File folder = new File(localPath);
			folder = folder.getParentFile();
			folder.mkdirs();
			return Utils.downloadFile(url, params, localPath, null);					
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	
	public Project.ProgressInfo getProgressInfos(Project pr)
	{	
		// This default is replaced by the parsed reply and set to null on any exception, so
		// callers must check for null.
		Project.ProgressInfo pi = new Project.ProgressInfo();
		
		try
		{
				String url = Config.jobPHPPath;
				String norecursive = "";			
				if (pr.getType() == Project.ProjectType.SUBPROJECT)
					norecursive = "1";	
				String st = Utils.getUrlResult(url, new String[]{
						"user", Main.rebusManager.getUsername(),
						"pass", Main.rebusManager.getPassword(),
						"action", "getprogressinfos",
						"id", pr.getRenderId(),
						"norecursive", norecursive
					});
				
			   pi = Utils.getProgressInfosFromString(st);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			pi = null;
		}
		return pi;
	}
	
	/**
	 * Fetches progress for several jobs in one request and returns one parsed entry per reply
	 * line, or null if anything throws.
	 */
	public Vector<Project.ProgressInfo> getMultipleProgressInfos(Vector<Project> proj)
	{
		Vector<Project.ProgressInfo> vecPi = new Vector<Project.ProgressInfo>();
		
		try
		{
				String url = Config.jobPHPPath;
				String stProjRequest = "";
				// request format: "<renderId>:<flag>;" per project
				for (Project pr : proj)
				{
					// The flag here is "0" for SUBPROJECT and "1" otherwise. For example, a normal
					// job A and a subproject B give "A:1;B:0;".
					stProjRequest = stProjRequest + pr.getRenderId() + ":" + (pr.getType() == Project.ProjectType.SUBPROJECT ? "0" : "1") + ";" ;
				}
				
				String st = Utils.getUrlResult(url, new String[]{
						"user", Main.rebusManager.getUsername(),
						"pass", Main.rebusManager.getPassword(),
						"action", "getprogressinfos",
						"id", stProjRequest
					});
				
				// The reply is split into lines, and each line becomes one ProgressInfo in reply
				// order; matching entries to projects depends on the server answering in request
				// order.
				String[] infos = st.split("\n");
				for (String s : infos)
				{
					vecPi.add(Utils.getProgressInfosFromString(s));
				}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			vecPi = null;
		}
		return vecPi;
	}
	
	/**
	 * The job id is sent as given, and the raw reply is returned ("" on failure).
	 */
	public String getProjectInfos(String jobID)
	{

		
		String projectInfos = "";
		
		try
		{
		      String url = Config.jobPHPPath;
		      projectInfos = Utils.getUrlResult(url, new String[] 
		    		  { 
		    		  		"user", Main.rebusManager.getUsername(), 
		    		  		"pass", Main.rebusManager.getPassword(), 
		    		  		"action", "getjobinfos", 
		    		  		"id", jobID
		    		  });               
		}
		catch (Exception e)
		{
		      e.printStackTrace();
		}
		return projectInfos;

	}
	
	/**
	 * Unlike the methods above, this one has no try/catch, so runtime exceptions from the request
	 * reach the caller; only an exact "1" means the upload checks out.
	 */
	public boolean checkUploadedProject(Project pr)
	{
		String url = Config.getSmedgePHPPath();
		String st = Utils.getUrlResult(url, new String[]
					{
						"user", Main.rebusManager.getUsername(),
						"pass", Main.rebusManager.getPassword(),
						"action", "checkfiles",
						"scene", pr.getFilename()
					});
		
		if (st.compareTo("1") == 0)
				return true;
		
		return false;
	}
	

	/**
	 * Returns true only for an exact "1"; exceptions propagate as in checkUploadedProject.
	 */
	public boolean unPackOnlineFile(Project pr, String stFile) 
	{
		String url = Config.getSmedgePHPPath();
		String st = Utils.getUrlResult(url, new String[]
					{
						"user", Main.rebusManager.getUsername(),
						"pass", Main.rebusManager.getPassword(),
						"action", "unpack",
						"scene", pr.getFilename(),
						"file", stFile
					});
		
		if (st.compareTo("1") == 0)
				return true;
		
		return false;
	}
	
	/**
	 * Same contract as unPackOnlineFile but with the "pack" action.
	 */
	public boolean packOnlineFile(Project pr, String stFile)
	{
		String url = Config.getSmedgePHPPath();
		String st = Utils.getUrlResult(url, new String[]
					{
						"user", Main.rebusManager.getUsername(),
						"pass", Main.rebusManager.getPassword(),
						"action", "pack",
						"scene", pr.getFilename(),
						"file", stFile
					});
		
		if (st.compareTo("1") == 0)
				return true;
		
		return false;
	}
	
	/**
	 * Only an exact "1" means the download is still being prepared.
	 */
	public boolean isPreparingDownload(Project pr)
	{
		String url = Config.getSmedgePHPPath();
		String st = Utils.getUrlResult(url, new String[]
					{
							"user", Main.rebusManager.getUsername(),
							"pass", Main.rebusManager.getPassword(),
							"action", "isPreparingDownload",
							"scene", pr.getFilename()
					});
		
		if (st.compareTo("1") == 0)
				return true;
			
		return false;
	}
	
	/**
	 * Returns true only if the server answers exactly "1" to the request that starts preparation.
	 */
	public boolean prepareDownload(Project pr)
	{
		String url = Config.getSmedgePHPPath();
		String st = Utils.getUrlResult(url, new String[]
					{
							"user", Main.rebusManager.getUsername(),
							"pass", Main.rebusManager.getPassword(),
							"action", "prepareDownload",
							"scene", pr.getFilename()
					});
		
		if (st.compareTo("1") == 0)
				return true;
			
		return false;
	}
	
	/**
	 * 
	 * @param localPath full local path to the texture
	 * @param onlinePath path including the file name of the online file (should be sub path of the project)
	 */
	public String textureCacheLookup(String localPath, String onlinePath)
	{
		String url = Config.getSmedgePHPPath();
		
		 // The MD5 of the local file lets the server match a cached copy by content rather than by
		 // name; the reply is returned uncaught and unparsed.
		 String checksum =  Utils.getMd5FromFile(localPath);
		 
		 
		 String st = Utils.getUrlResult(url, new String[]
					{
							"user", Main.rebusManager.getUsername(),
							"pass", Main.rebusManager.getPassword(),
							"action", "textureCacheLookup",
							"onlinePath", onlinePath,
							"checksum", checksum
					});
		 
		 return st;
	}
	
	public String textureCacheMoveToCache(String localPath, String onlinePath)
	{
		String url = Config.getSmedgePHPPath();
		
		 // Sends the same checksum and path as textureCacheLookup but with a different action; the
		 // reply is returned raw.
		 String checksum =  Utils.getMd5FromFile(localPath);
		 
		 
		 String st = Utils.getUrlResult(url, new String[]
					{
							"user", Main.rebusManager.getUsername(),
							"pass", Main.rebusManager.getPassword(),
							"action", "textureCacheMoveToCache",
							"onlinePath", onlinePath,
							"checksum", checksum
					});
		 
		 return st;
	}
	
	public void createUserFolder() 
	{
	  try 
	  {
		  String url = Config.getSmedgePHPPath();
		  // The reply is ignored, so callers get no signal that the folder exists.
		  Utils.getUrlResult(url, new String[]
			{
				"user", Main.rebusManager.getUsername(),
				"pass", Main.rebusManager.getPassword(),
				"action", "createUserFolder"
			});
	  }
	  catch (Exception e)
	  {
		  e.printStackTrace();
	  }
	}
	
	public String getRenderFarmInfos()
	{
		String stInfos = "";
		
		try
		{
			String url = Config.getSmedgePHPPath();
			// The farm description text is returned as-is ("" on failure).
			stInfos = Utils.getUrlResult(url, new String[] 
			   { 
					"user", Main.rebusManager.getUsername(), 
					"pass", Main.rebusManager.getPassword(), 
					"action", "farminfos"
					});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return stInfos;
		
	}
	
	public String[] getRemoteProjectsNames() 
	{
		 String[] vec = null;
	       
		try
		{
			String url = Config.getSmedgePHPPath();
			String st = Utils.getUrlResult(url, new String[] 
		   { 
				"user", Main.rebusManager.getUsername(), 
				"pass", Main.rebusManager.getPassword(), 
				"action", "getProjectsNames"
				});
			// Names are colon-separated; an empty reply gives a one-element array holding "", and
			// a failure returns null.
			vec = st.split(":");
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return vec;
	}

	public boolean setPriority(Project pr, int prio, String packetType)
	{
		boolean bResult = false;
		
		try
		{
				String url = Config.getSmedgePHPPath();			
				String id = pr.getRenderId();

				
				// A parent project sends the ids of its subprojects joined with a trailing colon
				// (for example "A:B:") instead of its own id.
				if(pr.hasSubProjects())
				{
					id = "";
					for(Project pro : pr.getSubProjects())
					{
						id += pro.getRenderId() + ":";
					}
				}
				
				String st = Utils.getUrlResult(url, new String[]
					{
						"user", Main.rebusManager.getUsername(),
						"pass", Main.rebusManager.getPassword(),
						"action", "setPriority2",
						"id", id,
						"prio", Integer.toString(prio),
						"pack", packetType
					});
				
					// Only an exact "1" reply counts as the priority being set.
					if (st.compareTo("1") == 0)
							bResult = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}	 
		return bResult;
	}

	public void sendTestresults(String stContent) 
	{
		try
		{
		    String url = Config.jobPHPPath;
		    String[] params = new String[] 
	    		  { 
	    		  		"user", Main.rebusManager.getUsername(), 
	    		  		"pass", Main.rebusManager.getPassword(), 
	    		  		"action", "sendTestresults", 
	    		  		"results", stContent
	    		  };
		    // The reply is discarded, and failures are only printed.
		    Utils.getUrlResult(url, params);
		}
		catch (Exception e)
		{
		      e.printStackTrace();
		}
	}	

	public boolean isPackAvailable(String pack) 
	{
		//metered and trial are always available, -1 is handled like metered
		if(pack.compareTo("metered") == 0 || pack.compareTo("trial") == 0 || pack.compareTo("-1") == 0)
			return true;
		
		String stPackAvailable = Utils.getUrlResult(Config.jobPHPPath, new String[] 
		   { 
				"user", Main.rebusManager.getUsername(), 
				"pass", Main.rebusManager.getPassword(), 
				"action", "isPackAvailable",
				"pack", pack
				}, TIMEOUT);
		
		if(stPackAvailable.compareTo("1") == 0)
			return true;
		
		return false;
	}
	
	
}
