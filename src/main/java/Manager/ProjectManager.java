package Manager;

import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import main.BusyDialog;
import main.Config;
import main.Main;
import main.RebusManager;

import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import project.Project;

import utils.ProjectFilter;
import utils.Utils;

/**
 * The project manager handles and stores all projects.
 *
 */
public class ProjectManager {

	/** Vector of all available projects. */
	private Vector<Project> m_projs = new Vector<Project>();
	
	/**
	 * Get all possible projects.
	 * @return
	 */
	public Vector<Project> getProjects() {
		return m_projs;
	}
	
	/**
	 * Flattens one level: top-level projects each followed by their direct sub-projects.
	 */
	public Vector<Project> getAllProjects() {
		Vector<Project> p = new Vector<Project>();
		for (Project pr : m_projs) {
			p.add(pr);
			if (pr.hasSubProjects()) {
				for (Project pr_sub : pr.getSubProjects()) {
					p.add(pr_sub);
				}
			}
		}
		return p;
	}

	/**
	 * Update the project list from the local directory and the server.
	 * @return true if action was successful.
	 */
	public boolean updateProjects() {
		// Existing projects are disposed before the lists are rebuilt, so references held
		// elsewhere are no longer usable after this call.
		if (m_projs == null) {
			return false;
		}
		for (Project p : m_projs) {
			if (p != null) {
				p.dispose();
			}
		}
		m_projs.clear();
		Vector<Project> remoteProjs = null;
		// After a server failure only the local projects are loaded.
		try {
			remoteProjs = getRemoteProjects();
		} catch (Exception e) {
			Main.rebusManager.addLog("Could not import remote Projects due to Server or Connection error!", RebusManager.LogState.ERROR);
			e.printStackTrace();
			remoteProjs = new Vector<Project>();
		}
		Vector<Project> localProjs = getLocalProjects(Main.rebusManager.getLocalDir());
		if (remoteProjs == null || localProjs == null) {
			return false;
		} else {
			// remove local projects that are available remotely
			int mr = 0;
			// Iterates backwards so removing matches does not skip entries; a remote project with
			// the same filename replaces the local one.
			for (int k = remoteProjs.size() - 1; k >= 0; k--) {
				Project rem_proj = remoteProjs.get(k);
				for (int i = localProjs.size() - 1; i >= 0; i--) {
					Project loc_proj = localProjs.get(i);
					if (rem_proj.getFilename().compareTo(loc_proj.getFilename()) == 0) {
						localProjs.removeElement(loc_proj);
					}
				}
			}
			m_projs.addAll(remoteProjs);
			m_projs.addAll(localProjs);
			
			// check for projects that are local and autostarted automatically upload them
			for (Project pr : m_projs) {
				if (pr.getState() == Project.State.LOCAL_ONLY && pr.getInfo().autostart) {
					// remove the autostart flag before uploading
					pr.removeAutostartFlag();
					Main.rebusManager.actionUpload(pr);			
				}
			}
		}
		sortProjects();
		return true;
	}

	/**
	 * Internal function for sorting the projects.
	 */
	private void sortProjects() {
		Collections.sort(m_projs);
	}

	/**
	 * Checks if the given action is allowed for the given project.
	 * @param proj Project 
	 * @param act Action which is to be checked.
	 * @return true = action is allowed
	 */
	public boolean isActionAllowed(Project proj, Project.Action act) {
		if (proj == null) {
			return false;
		}
		return proj.isActionAllowed(act);
	}

	/**
	 * Returns the project at the given index or null when index is out of range.
	 * @param index
	 * @return
	 */
	public Project getProject(int index) {
		if (index < 0 || index >= m_projs.size()) {
			return null;
		}
		return m_projs.get(index);
	}

	public int getProjectCount() {
		return m_projs.size();
	}

	/**
	 * Gets the projects currently available in the local directory.
	 * @param folder
	 * @return
	 */
	private Vector<Project> getLocalProjects(String folder) {
		// Returns null for a missing folder, which makes updateProjects report failure.
		if (folder.length() == 0) {
			return null;
		}
		File f = new File(folder);
		if (f == null || f.exists() == false) {
			return null;
		} else {
			Vector<Project> vecProjs = new Vector<Project>();
			File[] lst = f.listFiles(new ProjectFilter());
			for (int i = 0; i < lst.length; i++) {
				String s = Main.rebusManager.getLocalDir().concat(File.separator).concat(lst[i].getName() + ".cfg");
				// Only folders that have a matching ".cfg" file beside them count as projects.
				if (!new File(s).exists()) {
					continue;
				}
				Project proj = createProject(lst[i].getName(), false);
				if (proj != null) {
					Main.rebusManager.addLog("Local Project " + proj.getFilename() + " imported");
					vecProjs.add(proj);
				}
			}
			return vecProjs;
		}
	}

	/**
	 * Convert XML object to string.
	 * @param node
	 * @return
	 */
	public static String xmlToString(Node node) {
		try {
			Source source = new DOMSource(node);
			StringWriter stringWriter = new StringWriter();
			Result result = new StreamResult(stringWriter);
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer();
			transformer.transform(source, result);
			return stringWriter.getBuffer().toString();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Gets the projects currently available in the remote directory.
	 * @return
	 * @throws org.xml.sax.SAXException 
	 * @throws java.io.IOException 
	 * @throws javax.xml.parsers.ParserConfigurationException 
	 */
	private Vector<Project> getRemoteProjects() throws Exception {
		Vector<Project> vecProjs = new Vector<Project>();
		boolean success = false;
		if (Main.rebusManager != null) {
			File locFolder = new File(Main.rebusManager.getLocalDir());
			Vector<String> cacheFiles = new Vector<String>();
			File[] lst = locFolder.listFiles();
			String stToIgnore = "";
			for (int i = 0; i < lst.length; i++) {
				lst[i].getName();
			}
			
			ServerProvider sp = Main.rebusManager.getServerProvider();
			sp.createUserFolder();
			String xml = sp.getRemoteProjectsXml(stToIgnore);
			String remProjects[] = sp.getRemoteProjectsNames();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities in the parsed XML
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder b = dbf.newDocumentBuilder();
			Document doc = b.parse(new InputSource(new StringReader(xml)));

			// The first child of the document is taken as the container whose children are the
			// project elements.
			Node projects = doc.getChildNodes().item(0);

			// The cache list is never filled, so this loop currently does nothing.
			for (String cachfile : cacheFiles) {
				try {
					Document dcache = b.parse(new InputSource(new FileReader(locFolder + File.separator + cachfile + ".cach")));
					if (dcache == null) {
						continue;
					}
					Node mproj = dcache.getFirstChild().cloneNode(true);
					// move the copied node into the target document
					doc.adoptNode(mproj);
					projects.appendChild(mproj);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			NodeList projs = projects.getChildNodes();
			for (int i = 0; i < projs.getLength(); i++) {
				Node project = projs.item(i);

				// text nodes such as whitespace between the project elements are skipped
				if (project.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				NodeList children = ((Element) project).getElementsByTagName("name");
				String name = children.item(0).getChildNodes().item(0).getNodeValue();

				// don't add projects with the same name twice
				boolean bDontAdd = false;
				for (Project proj : vecProjs) {
					if (proj.getFilename().compareTo(name) == 0) {
						bDontAdd = true;
					}
				}
				boolean bFound = false;
				// only add projects that are really available on the server
				for (String p : remProjects) {
					if (name.compareTo(p) == 0) {
						bFound = true;
					}
				}
				if (!bFound) {
					bDontAdd = true;
				}
				if (bDontAdd) {
					continue;
				}

				Project p = Project.createProject(name, false, false);
				if (p != null) {
					p.loadFromXml(project);
					Main.rebusManager.addLog("Remote Project " + p.getFilename() + " imported");
					vecProjs.add(p);
				}
			}
			success = true;
		} else {
			return vecProjs;
		}
		return vecProjs;
	}

	/**
	 * Creates a new project object with the given filename (config filename without extension).
	 * @param fn Project filename (e.g. sceneOne).
	 * @param remote Flag if project can be requested from remote also.
	 * @return Project object or null on error.
	 */
	private Project createProject(String fn, boolean remote) {
		if (fn.length() == 0) {
			return null;
		}
		Project proj = Project.createProject(fn, remote);
		if (proj != null) {
			// User names are compared case-insensitively; projects exported by another user are
			// rejected with a warning.
			if (proj.getInfo().username.toLowerCase().compareTo(Main.rebusManager.getUsername().toLowerCase()) == 0) {
				proj.updateState(remote);
			} else {
				Main.rebusManager.addLog("Project " + proj.getFilename() + " was exported by different user (" + proj.getInfo().username + ")", RebusManager.LogState.WARNING);
				return null;
			}
			return proj;
		}
		return null;
	}

	/**
	 * Delete project files on local disk for offline usage.
	 * @param pr The project which is to be deleted.
	 * @return true on success.
	 */
	public boolean deleteProjectOffline(Project pr) {
		boolean bResult;
		
		//Delete all project local dir info files from user.		
		boolean removeProj = (pr.getState() == Project.State.LOCAL_ONLY);
		String stFiles[] = getOfflineDeleteableFiles(pr);
		bResult = false;
		for (String file : stFiles) {
			try {				
				String stPath = Main.rebusManager.getLocalDir() + File.separator + file;
				Main.rebusManager.addLog("Deleting: ".concat(stPath), RebusManager.LogState.NORMAL);
				File f = new File(stPath);

				if (!f.delete()) {
					if (f.exists()) {
						Main.rebusManager.addLog(Utils.getRes("log_not_deleted"), RebusManager.LogState.ERROR);
					}
				}
			} catch (Exception e) {
				Main.rebusManager.addLog(Utils.getRes("log_not_deleted"), RebusManager.LogState.ERROR);
				bResult = false;
			}
		}
		
		// Success is reported even when individual files could not be deleted; those failures are
		// only logged.
		bResult = true;		
		//Project Files (cfg,cach,...) deleted
		Main.rebusManager.addLog(Utils.getRes("log_deleted"), RebusManager.LogState.SUCCESS);
		
		File outputPreviewFolder = new File(Main.rebusManager.getLocalDir() + File.separator 
				+ "output_preview" + File.separator + pr.getFilename());
		Utils.deleteDirectoryRecursive(outputPreviewFolder);
		
		// Only local-only projects leave the list; remote ones stay because the server still has
		// them.
		if (removeProj) {
			removeProject(pr);
		}
		return bResult;
	}

	/**
	 * Remove the given project from the project manager list.
	 * @param proj The project that is to be removed from the list.
	 * @return true on success.
	 */
	public boolean removeProject(Project proj) {
		if (proj != null) {
			proj.dispose();
			return m_projs.remove(proj);
		} else {
			return false;
		}
	}	

	/**
	 * Remove all projects from the list.
	 */
	public void reset() {
		if (m_projs == null) {
			return;
		}
		for (Project proj : m_projs) {
			proj.dispose();
		}
		m_projs.clear();
	}

	public String getOutputFullPreviewFile(Project pr, String image, Shell sh) {
		String url = Config.getSmedgePHPPath();
		String[] params = {"user", Main.rebusManager.getUsername(), "pass", Main.rebusManager.getPassword(), "action", "fullpreview", "scene", pr.getFilename(), "pic", image};

		String localPath = Main.rebusManager.getLocalDir() 
			+ File.separator + "output_preview"
			+ File.separator + pr.getFilename() 
			+ File.separator + image;

		BusyDialog bd = new BusyDialog(sh, "Downloading");
		File folder = new File(localPath);
		folder = folder.getParentFile();

		folder.mkdirs();
		Utils.downloadFile(url, params, localPath, null);
		bd.close();

		return localPath;
	}
	
	/**
	 * Downloads the project output preview image.
	 * @param pr
	 * @param image
	 * @param forceUpdate Force update even if the image is already present on the drive.
	 * @return Path to where the file was stored locally or null if image could not be downloaded.
	 */
	public String getOutputPreviewFile(Project pr, String image, boolean forceUpdate) {
		String localPath = Main.rebusManager.getLocalDir() 
			+ File.separator + "output_preview" 
			+ File.separator + pr.getFilename() 
			+ File.separator + image;
		
		File f = new File(localPath);
		if (!forceUpdate && f.isFile() && f.exists()) {
			return localPath;
		}
		
		if (Main.rebusManager.getServerProvider().downloadOutputPreviewImage(pr, image, localPath)) {			
			return localPath;
		} else {
			return null;
		}
	}
		
	/**
	 * Downloads the project output preview subimage.
	 * @param pr
	 * @param image
	 * @return Path to where the file was stored locally or null if image could not be downloaded.
	 */
	public String getOutputSubPreview(Project pr, String image, float posx, float posy) {
		String localPath = Main.rebusManager.getLocalDir() 
			+ File.separator + "output_preview" 
			+ File.separator + pr.getFilename()
			+ File.separator + "subtmp_"
			+ image;
		
		if (Main.rebusManager.getServerProvider().downloadOutputPreviewSubImage(pr, image, localPath, posx, posy)) {			
			return localPath;
		} else {
			return null;
		}
	}
	
	private String[] getOfflineDeleteableFiles(Project pr) {
		Vector<String> allUsedMaps = new Vector<String>();
		// Maps shared with any other project are kept so deleting this project does not break the
		// others.
		for (Project p : m_projs) {
			if (pr.getFilename().compareTo(p.getFilename()) == 0) {
				// don't check the own maps here therefore skip it
				continue;
			}
			String maps[] = p.getMaps();
			for (int i = 0; i < maps.length; i++) {
				allUsedMaps.add(maps[i]);
			}			
		}
		Vector<String> usedFilesByProject = new Vector<String>();
		for (String st : pr.getMaps()) {
			usedFilesByProject.add(st);	
		}
		usedFilesByProject.removeAll(allUsedMaps);
		
		// also the cache file and ini file must be removed as well
		usedFilesByProject.add(pr.getFilename());
		usedFilesByProject.add(pr.getFilename()+".cfg");
		usedFilesByProject.add(pr.getFilename()+".jpg");
		usedFilesByProject.add(pr.getFilename()+".cach");
		usedFilesByProject.add(pr.getFilename()+".autom");
		usedFilesByProject.add(pr.getFilename()+".dwn");
		
		return usedFilesByProject.toArray(new String[0]);
	}
	
	private void parseTexFolderRecursive(String folderPath, Vector<String> vecTexFiles) {
		String folder = Main.rebusManager.getLocalDir().concat(File.separator).concat("tex");
		File f = new File(folder.concat(File.separator).concat(folderPath));
		for (File t : f.listFiles()) {
			if (t.isDirectory()) {
				parseTexFolderRecursive(folderPath+"/"+t.getName(), vecTexFiles);
			}
			// Entries have the form "path:size", for example "wood/oak.png:2048". Directories get
			// an entry of their own as well.
			vecTexFiles.add(folderPath+"/"+t.getName()+":"+String.valueOf(t.length()));
		}
	}
	
	public String[] getTexFolderContents() {
		String folder = Main.rebusManager.getLocalDir().concat(File.separator).concat("tex");
		Vector<String> vecTexFiles = new Vector<String>();
		try {
			File f = new File(folder);
			// A missing tex folder makes listFiles return null; the resulting exception is
			// swallowed and an empty array is returned.
			for (File t : f.listFiles()) {
				if (t.isDirectory()) {
					parseTexFolderRecursive(t.getName(), vecTexFiles);
				}
				vecTexFiles.add(t.getName()+":"+String.valueOf(t.length()));
			}
		} catch (Exception e) {
		}
		return vecTexFiles.toArray(new String[0]);
	}
	
	public Project getProjectByRenderID(String id) {
		for (Project pr : getAllProjects()) {
			if (pr.getRenderId().compareTo(id) == 0) {
				return pr;
			}
		}
		return null;
	}

	public void updateAllProgressInfos() {
		Vector<Project> vecProjs = new Vector<Project>();
		for (Project pr : getAllProjects()) {
			if (pr.getState() == Project.State.RENDERING || (pr.getState() == Project.State.PAUSED && pr.getProgressInfos().runningEngines > 0)) {
				vecProjs.add(pr);
			}
		}
		if (vecProjs.size() > 0) {
			Vector<Project.ProgressInfo> vecProjInfos = Main.rebusManager.getServerProvider().getMultiProgressInfos(vecProjs);
			// Results are matched to projects by position, so a result list of a different length
			// is discarded entirely.
			if (vecProjInfos == null || vecProjInfos.size() != vecProjs.size()) {
				Main.rebusManager.addLog("Could not get progress infos correctly");
				return;
			}

			for (int i = 0; i < vecProjInfos.size(); i++) {
				vecProjs.get(i).setProgressInfos(vecProjInfos.get(i));
			}
		}
	}
	
	public void updateAllPriorityInfos() {
		Vector<Project> vecProjs = new Vector<Project>();
		for (Project pr : getAllProjects()) {
			if (pr.getState() == Project.State.RENDERING || (pr.getState() == Project.State.PAUSED && pr.getProgressInfos().runningEngines > 0)) {
				vecProjs.add(pr);
			}
		}
		
		if (vecProjs.size() > 0) {
			// The global list is refreshed first, then each active project's own list keyed by its
			// render id.
			Main.rebusManager.getPrioManager().updatePrioLists();
			for (Project pr : vecProjs) {
				pr.getPrioManager().updatePrioLists(pr.getRenderId());
			}
		}
	}	
}
