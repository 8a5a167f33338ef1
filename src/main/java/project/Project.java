package project;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.Vector;

import main.Main;
import main.RebusManager;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Table;
import org.ini4j.Config;
import org.ini4j.Ini;
import org.w3c.dom.Node;

import Manager.PrioManager;
import Manager.ServerProvider;

import utils.UnicodeReader;
import utils.Utils;

/**
 * One render project: a scene file in the user folder (with its .cfg beside it) and/or a job on the
 * farm. The subclasses only name their type. State and server data are cached here, so getters never
 * touch the network; updateState(true) and the update* methods refresh them.
 */
public abstract class Project implements Comparable<Project> {

	/** Project states; the first fifteen have a text in RebusManager.getStateText. */
	public enum State {
		NONE, LOCAL_ONLY, UPLOADING, REMOTE, RENDERABLE, QUEUED_MANUAL, RENDERING, RENDERED, PAUSED,
		DOWNLOADABLE, DOWNLOADING, ERROR_GEN, ERROR_UPL, ERROR_REND, DOWNLOADED, ONLINE, QUEUED
	}

	/** Host application of the scene; the order is fixed (icon list, getProjectTypeName). */
	public enum ProjectType {
		NONE, C4D, MAX, MAYA, XSI, VUE, MXW, FRY, MANUAL, LWV, SUBPROJECT, MODO, BLENDER, INDIGO
	}

	/** User actions checked with isActionAllowed. */
	public enum Action {
		UPLOAD, DOWNLOAD, RENDER, PAUSE, RESUME, CANCEL, DELETE_LOCAL, DELETE_REMOTE
	}

	/** One rendered frame of the farm's getFrameInfo reply; negative time or cost means unknown. */
	public static class FrameInfo {
		public int frame = 0;
		public int machine = 0;
		public double time = 0;
		public double cost = 0;
		public String machineinfo = "";
	}

	/** The farm's getprogressinfos reply for one job. */
	public static class ProgressInfo {
		public int runningEngines = 0;
		public boolean renderFinished = false;
		public boolean renderPaused = false;
		public boolean ispaid = false;
		public int renderedFrames = 0;
		public int jobErrorCount = 0;
		public double virtualPoints = 0;
		public double usedPoints = 0;
		public double projectedRenderpoints = 0;
		public double projectedRenderpointsMax = 0;
		public int priority = 0;
		public String packetType = "";
		/** Render progress in percent, 0..100. */
		public int progress = 0;
	}

	protected volatile State m_state = State.NONE;
	protected String m_name;
	protected volatile ProgressInfo m_progressInfos = new ProgressInfo();
	protected ProjectInfo m_projInfo = new ProjectInfo();
	/** The farm job id (render id), "" when there is none. */
	protected volatile String m_smedgeID = "";

	private final String m_filename;
	private int m_server = 0;
	private volatile boolean m_doRefresh = false;
	private volatile boolean m_renderStarted = false;
	private volatile boolean m_autoMode = false;
	private volatile int m_progress = 0;
	private volatile long m_ftpSpeed = 0;
	private volatile long m_timeRemaining = 0;
	private volatile Vector<Project> m_subProjects = new Vector<Project>();
	private boolean m_expanded = false;
	private String[] m_maps = null;
	private volatile String[] m_outputFiles = null;
	private volatile FrameInfo[] m_frameInfos = null;
	private PrioManager m_prioMan = null;
	private volatile PrioManager.Priority m_priority = null;
	private PrioManager.Priority m_preferredPriority = null;
	private Image m_preview = null;
	private ProgressBar m_progressBar = null;
	private Combo m_comboBox = null;
	private Combo m_autoCombo = null;

	/**
	 * @param filename the project file name in the user folder, e.g. scene.c4d; nothing is read here
	 */
	public Project(String filename) {
		m_filename = filename;
		m_name = (filename != null) ? filename : "";
	}

	public abstract ProjectType getType();

	/**
	 * Same as createProject(filename, remote, true).
	 */
	public static Project createProject(String filename, boolean remote) {
		return createProject(filename, remote, true);
	}

	/**
	 * Creates the project class that matches the file's extension (the ext_* strings, as
	 * ProjectFilter checks them).
	 * @param filename project file name, e.g. scene.c4d
	 * @param remote kept for the callers; the factory itself reads only local files
	 * @param loadCfg read &lt;userDir&gt;/&lt;filename&gt;.cfg into the project info
	 * @return the project, or null when no extension matches
	 */
	public static Project createProject(String filename, boolean remote, boolean loadCfg) {
		Project p = null;
		// The first matching suffix wins, so an extension that ends another one must be tested
		// after it. A null filename throws NullPointerException here.
		if (filename.endsWith(Utils.getRes("ext_c4d")))
			p = new C4dProject(filename);
		else if (filename.endsWith(Utils.getRes("ext_max")))
			p = new MaxProject(filename);
		else if (filename.endsWith(Utils.getRes("ext_may")))
			p = new MayaProject(filename);
		else if (filename.endsWith(Utils.getRes("ext_xsi")))
			p = new XSIProject(filename);
		else if (filename.endsWith(Utils.getRes("ext_vue")))
			p = new VueProject(filename);
		else if (filename.endsWith(Utils.getRes("ext_mxw")))
			p = new MaxwellProject(filename);
		else if (filename.endsWith(Utils.getRes("ext_fry")))
			p = new FryProject(filename);
		else if (filename.endsWith(Utils.getRes("ext_manual")))
			p = new ManualProject(filename);
		else if (filename.endsWith(Utils.getRes("ext_lwv")))
			p = new LightwaveProject(filename);
		else if (filename.endsWith(Utils.getRes("ext_modo")))
			p = new ModoProject(filename);
		else if (filename.endsWith(Utils.getRes("ext_blender")))
			p = new BlenderProject(filename);
		else if (filename.endsWith(Utils.getRes("ext_indigo")))
			p = new IndigoProject(filename);
		if (p == null)
			return null;

		p.m_projInfo.filename = filename;
		p.m_projInfo.name = filename;
		// Auto mode lives only in the .autom marker beside the scene file.
		p.m_autoMode = new File(p.getFilepath() + ".autom").exists();
		if (loadCfg)
			p.readCfg();
		return p;
	}

	/** Reads the ini file written by the plug-ins or RebusManager.writeStandaloneConfig. */
	private Ini loadCfg() throws IOException {
		// A byte-order mark decides the encoding, and without one the file is read as UTF-8.
		return new Ini(new BufferedReader(new UnicodeReader(new FileInputStream(getFilepath() + ".cfg"), "UTF-8")));
	}

	private void readCfg() {
		Ini ini;
		try {
			ini = loadCfg();
		} catch (IOException e) {
			// Without a cfg the project keeps the default info.
			Main.rebusManager.addLog("Could not read " + getFilepath() + ".cfg", RebusManager.LogState.ERROR);
			return;
		}
		ProjectInfo info = m_projInfo;
		info.username = cfg(ini, "region", "user", "");
		info.type = cfg(ini, "region", "program", "");
		info.os = cfg(ini, "region", "OS", "");
		info.renderer = cfg(ini, "region", "renderer", "");
		info.downloadPath = cfg(ini, "region", "downloadpath", "");
		info.indigoResolution = cfg(ini, "region", "resolution", "");
		// "start end step"
		String[] frames = cfg(ini, "region", "frames", "").trim().split("\\s+");
		if (frames.length == 3) {
			info.rangeFrom = (int) toNumber(frames[0], info.rangeFrom);
			info.rangeTo = (int) toNumber(frames[1], info.rangeTo);
			info.rangeStep = (int) toNumber(frames[2], info.rangeStep);
		}
		info.maxRp = toNumber(cfg(ini, "region", "maxrp", ""), 0);
		info.maxSpp = toNumber(cfg(ini, "region", "samplinglevel", ""), 0);
		int layers = (int) toNumber(cfg(ini, "region", "layers", ""), 0);
		for (int i = 0; i < layers; i++)
			info.maxRenderPointsSum += toNumber(cfg(ini, "region", "layer_maxrp" + i, ""), 0);
		info.filesize = (long) toNumber(cfg(ini, "checksum", "scenesize", ""), 0);
		String autostart = cfg(ini, "region", "autostart", "0").trim();
		// Only "1" or "true" (any case) turns autostart on.
		info.autostart = autostart.equals("1") || autostart.equalsIgnoreCase("true");
		info.presetPrio = (int) toNumber(cfg(ini, "region", "prio", ""), 0);
		// Only MXW and INDIGO jobs can be resubmitted.
		info.resubmittable = info.type.equals("MXW") || info.type.equals("INDIGO");
	}

	private static String cfg(Ini ini, String section, String key, String def) {
		String st = ini.get(section, key);
		return (st != null) ? st : def;
	}

	/** The number in st, or def when it is empty or no number (e.g. "undef"). */
	private static double toNumber(String st, double def) {
		try {
			// st must not be null. cfg never returns null when given a non-null default.
			return Double.parseDouble(st.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * Reads one &lt;project&gt; element of the farm's getProjects list: the first &lt;name&gt; is
	 * the file name, then renderid, server and one element per ProjectInfo field. Missing elements
	 * keep their defaults. Then the state is taken from the farm.
	 */
	public void loadFromXml(Node node) {
		// Only the first <name> is the file name and is skipped. A later <name> is the display
		// name and reaches ProjectInfo.name through setInfoField.
		boolean bFileName = true;
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			String key = n.getNodeName();
			String value = n.getTextContent().trim();
			if (key.equals("name") && bFileName) {
				bFileName = false;
			} else if (key.equals("renderid")) {
				m_smedgeID = value;
			} else if (key.equals("server")) {
				m_server = (int) toNumber(value, 0);
			} else {
				setInfoField(key, value);
			}
		}
		// Without a farm name the file name stays the display name.
		if (m_projInfo.name.length() > 0)
			m_name = m_projInfo.name;
		updateState(true);
	}

	private void setInfoField(String key, String value) {
		try {
			// Only public fields whose name matches the element name exactly are set. Fields of
			// other types (arrays, float, objects) are left unchanged.
			Field f = ProjectInfo.class.getField(key);
			Class<?> t = f.getType();
			if (t == String.class)
				f.set(m_projInfo, value);
			else if (t == int.class)
				f.setInt(m_projInfo, Integer.parseInt(value));
			else if (t == long.class)
				f.setLong(m_projInfo, Long.parseLong(value));
			else if (t == double.class)
				f.setDouble(m_projInfo, Double.parseDouble(value));
			else if (t == boolean.class)
				f.setBoolean(m_projInfo, value.equals("1") || value.equalsIgnoreCase("true"));
		} catch (NoSuchFieldException e) {
			// not a ProjectInfo field: ignored
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			// malformed number: the default is kept
		}
	}

	public String getFilename() {
		return m_filename;
	}

	public String getName() {
		return m_name;
	}

	/** The scene file in the user folder; its .cfg, .jpg, .dwn and .autom files sit beside it. */
	public String getFilepath() {
		return Main.rebusManager.getLocalDir() + File.separator + getFilename();
	}

	public ProjectInfo getInfo() {
		return m_projInfo;
	}

	/** Index of the FTP server (Config.ftpServerInfo) that holds the project. */
	public int getServer() {
		return m_server;
	}

	public boolean existsLocal() {
		return existsLocal(Main.rebusManager.getUsername());
	}

	/** True when the scene file and its cfg exist in the given user's folder. */
	public boolean existsLocal(String username) {
		// The sibling folder of the current user folder: for <root>/u1 as local folder and
		// username u2 this checks <root>/u2.
		File dir = new File(new File(Main.rebusManager.getLocalDir()).getParentFile(), username);
		return new File(dir, getFilename()).isFile() && new File(dir, getFilename() + ".cfg").isFile();
	}

	public int compareTo(Project o) {
		// Names differing only in case compare as equal, so a sorted set keeps only one of them.
		return getFilename().compareToIgnoreCase(o.getFilename());
	}

	// ******
	// State
	// ******

	public State getState() {
		return m_state;
	}

	/** Same as updateState(true). */
	public State updateState() {
		return updateState(true);
	}

	/**
	 * Refreshes the state. While an upload or download runs the state is kept. Without checkOnline
	 * (or without a server connection) it comes from the local files only: LOCAL_ONLY or NONE.
	 * Otherwise render id, progress infos, started flag and sub-projects are fetched and the farm
	 * decides (ServerProvider.getOnlineState).
	 */
	public State updateState(boolean checkOnline) {
		State state = m_state;
		// A running transfer owns the state until stopUploadMessage or stopDownloadMessage ends
		// it, so a refresh cannot overwrite UPLOADING or DOWNLOADING.
		if (state == State.UPLOADING || state == State.DOWNLOADING)
			return state;
		ServerProvider sp = Main.rebusManager.getServerProvider();
		if (!checkOnline || sp == null) {
			state = existsLocal() ? State.LOCAL_ONLY : State.NONE;
		} else {
			// Each call asks the farm several times (render id, progress, started flag, sub-jobs,
			// state), so it must not run on the UI thread for many projects at once.
			m_smedgeID = sp.getRenderId(this).trim();
			updateProgressInfos();
			m_renderStarted = sp.hasRenderStarted(this);
			updateSubProjects(sp);
			state = sp.getOnlineState(this);
			// a job the farm ended with errors and without one rendered frame failed
			ProgressInfo pi = m_progressInfos;
			// The farm may call such a job finished, but with errors and no rendered frame it is
			// shown as failed.
			if (pi.renderFinished && pi.jobErrorCount > 0 && pi.renderedFrames == 0)
				state = State.ERROR_REND;
		}
		// The redraw flag is raised only on a real change.
		if (state != m_state) {
			m_state = state;
			m_doRefresh = true;
		}
		return m_state;
	}

	/** Builds the sub-jobs from the ids in the project's .multiid file, keeping known ones. */
	private void updateSubProjects(ServerProvider sp) {
		Vector<Project> subs = new Vector<Project>();
		for (String id : sp.getSubProjects(this)) {
			id = id.trim();
			if (id.length() == 0)
				continue;
			Project sub = null;
			// A known sub-job is kept so its row widgets survive. It is only refreshed.
			for (Project old : m_subProjects)
				if (old.getRenderId().equals(id))
					sub = old;
			if (sub != null) {
				sub.updateState(true);
			} else {
				SubProject s = new SubProject(getFilename());
				s.setParent(this);
				s.m_smedgeID = id;
				// A new sub-job fetches its data from the farm right away.
				s.loadFromServer(id);
				sub = s;
			}
			subs.add(sub);
		}
		// Sub-jobs no longer listed by the farm free their widgets.
		for (Project old : m_subProjects)
			if (!subs.contains(old))
				old.dispose();
		// A new vector is swapped in whole and the old one is never changed here, so a reader
		// still iterating the old list is not disturbed.
		m_subProjects = subs;
	}

	public boolean isActionAllowed(Action a) {
		State s = m_state;
		boolean transfer = (s == State.UPLOADING || s == State.DOWNLOADING);
		switch (a) {
		case UPLOAD:
			// Uploading also needs the scene and its cfg on disk.
			return (s == State.LOCAL_ONLY || s == State.ERROR_UPL) && existsLocal();
		case DOWNLOAD:
			return s == State.DOWNLOADABLE || s == State.DOWNLOADED;
		case RENDER:
			// RENDER also continues a paused job.
			return s == State.RENDERABLE || s == State.PAUSED;
		case RESUME:
			return s == State.PAUSED;
		case PAUSE:
			return s == State.RENDERING;
		case CANCEL:
			return s == State.RENDERING || s == State.PAUSED || s == State.QUEUED;
		case DELETE_LOCAL:
			return !transfer && existsLocal();
		case DELETE_REMOTE:
			// Remote deletion is refused while a transfer runs, while the job renders, and when
			// nothing is on the farm.
			return !transfer && s != State.NONE && s != State.LOCAL_ONLY && s != State.RENDERING;
		default:
			return false;
		}
	}

	/** Row needs a redraw in the project table. */
	public boolean getDoRefresh() {
		return m_doRefresh;
	}

	public void setDoRefresh(boolean b) {
		m_doRefresh = b;
	}

	// ******
	// Farm data
	// ******

	public String getRenderId() {
		return m_smedgeID;
	}

	/** Sets the render id and stores it on the server (the .id file). */
	public void setRenderId(String id) {
		m_smedgeID = id;
		Main.rebusManager.getServerProvider().setRenderId(this, id);
	}

	public ProgressInfo getProgressInfos() {
		return m_progressInfos;
	}

	/** Takes new progress infos (null, a failed request, is ignored) and the render progress. */
	public void setProgressInfos(ProgressInfo pi) {
		if (pi == null)
			return;
		m_progressInfos = pi;
		// While a transfer runs, m_progress holds the transfer percentage, so the render progress
		// must not overwrite it.
		if (m_state != State.UPLOADING && m_state != State.DOWNLOADING)
			m_progress = pi.progress;
	}

	public void updateProgressInfos() {
		setProgressInfos(Main.rebusManager.getServerProvider().getProgressInfos(this));
	}

	public boolean hasRenderStarted() {
		return m_renderStarted;
	}

	/** The cached frame infos, null before updateFrameinfos. */
	public FrameInfo[] getFrameinfos() {
		return m_frameInfos;
	}

	public void updateFrameinfos() {
		m_frameInfos = Main.rebusManager.getServerProvider().getFrameinfos(this);
	}

	public boolean hasSubProjects() {
		return !m_subProjects.isEmpty();
	}

	public Vector<Project> getSubProjects() {
		return m_subProjects;
	}

	public boolean isExpanded() {
		return m_expanded;
	}

	public void setExpanded(boolean b) {
		m_expanded = b;
	}

	// ******
	// Priorities
	// ******

	/**
	 * The project's own priority list; it is loaded once for the states that show the price combo.
	 */
	public PrioManager getPrioManager() {
		if (m_prioMan == null)
			m_prioMan = new PrioManager();
		State s = m_state;
		// Loaded only for these states. While the list is still null, each call tries again.
		if (m_prioMan.getPriorities() == null
				&& (s == State.RENDERABLE || s == State.RENDERING || s == State.PAUSED)) {
			try {
				m_prioMan.updatePrioLists(getRenderId());
			} catch (Exception e) {
				// a bad list must not stay half filled
				m_prioMan = new PrioManager();
				e.printStackTrace();
			}
		}
		return m_prioMan;
	}

	/**
	 * The priority set for the job, else the standard one for the cfg's preset (from the
	 * project's list, or the global one while the project has none). Never null.
	 */
	public PrioManager.Priority getPriority() {
		PrioManager.Priority prio = m_priority;
		if (prio != null)
			return prio;
		PrioManager pm = getPrioManager();
		// Until the project's list is loaded, the program-wide list gives the standard priority.
		if (pm.getPriorities() == null && Main.rebusManager.getPrioManager() != null)
			pm = Main.rebusManager.getPrioManager();
		try {
			return pm.getStandardPrio(m_projInfo.presetPrio);
		} catch (RuntimeException e) {
			// no list loaded
			return pm.new Priority();
		}
	}

	public void setPriority(PrioManager.Priority p) {
		m_priority = p;
	}

	/** The priority chosen before rendering (sent with the job), else getPriority(). */
	public PrioManager.Priority getPreferredPriority() {
		return (m_preferredPriority != null) ? m_preferredPriority : getPriority();
	}

	/** @param index index into getPrioManager().getPriorities() */
	public void setPreferredPriority(int index) {
		PrioManager.Priority[] prios = getPrioManager().getPriorities();
		// An index out of range, or no loaded list, keeps the previous choice.
		if (prios != null && index >= 0 && index < prios.length)
			m_preferredPriority = prios[index];
	}

	/** The current priority's entry in the project's list (queue data), else getPriority(). */
	private PrioManager.Priority getQueuePriority() {
		PrioManager pm = getPrioManager();
		PrioManager.Priority prio = getPriority();
		if (pm.getPriorities() == null || pm.getPriorities().length == 0)
			return prio;
		// Only the list entry carries the current queue data. The object kept in m_priority may
		// not.
		return pm.getPriorities()[pm.getPriorityIndex(prio)];
	}

	/** Frames in the queue before this job. */
	public int getQueuePos() {
		return getQueuePriority().queueLength;
	}

	/** Expected wait in the queue, in seconds. */
	public long getQueueTime() {
		return getQueuePriority().queueTime;
	}

	// ******
	// Progress and transfers (called from worker threads)
	// ******

	/** Upload or download progress while a transfer runs, else the render progress (percent). */
	public int getProgress() {
		return m_progress;
	}

	public void setProgress(int percent) {
		m_progress = percent;
	}

	public long getCurrentFtpSpeed() {
		return m_ftpSpeed;
	}

	/** @param bytesPerSec current transfer speed */
	public void setCurrentFtpSpeed(long bytesPerSec) {
		m_ftpSpeed = bytesPerSec;
	}

	public long getEstimatedTimeRemaining() {
		return m_timeRemaining;
	}

	/** @param secs seconds left for the transfer */
	public void setEstimatedTimeRemaining(long secs) {
		m_timeRemaining = secs;
	}

	public void startUploadMessage() {
		// Starts the bar at 0 instead of the last render progress.
		m_progress = 0;
		m_state = State.UPLOADING;
		m_doRefresh = true;
	}

	/**
	 * Ends the upload with result (ONLINE or ERROR_UPL); a project in auto mode is then rendered.
	 */
	public void stopUploadMessage(State result) {
		m_state = result;
		m_doRefresh = true;
		// Auto mode starts rendering only after a successful upload.
		if (result == State.ONLINE && isAutoMode())
			Main.rebusManager.actionRenderDeferred(this);
	}

	public void startDownloadMessage() {
		m_progress = 0;
		m_state = State.DOWNLOADING;
		m_doRefresh = true;
	}

	/** Ends the download with result (DOWNLOADED, or DOWNLOADABLE on error or stop). */
	public void stopDownloadMessage(State result) {
		m_state = result;
		m_doRefresh = true;
	}

	/** A download without error leaves the .dwn marker that tells DOWNLOADED from DOWNLOADABLE. */
	public void setDownloadFinished(boolean error) {
		if (error)
			return;
		try {
			// An existing marker is kept, and createNewFile then just returns false.
			new File(getFilepath() + ".dwn").createNewFile();
		} catch (IOException e) {
			Main.rebusManager.addLog("Could not write " + getFilepath() + ".dwn", RebusManager.LogState.ERROR);
		}
	}

	// ******
	// Auto mode
	// ******

	/** Auto mode renders after the upload and downloads new frames; kept as the .autom marker. */
	public boolean isAutoMode() {
		return m_autoMode;
	}

	public void setAutoMode(boolean b) {
		// No change leaves the marker file alone and starts no second push download.
		if (b == m_autoMode)
			return;
		m_autoMode = b;
		File f = new File(getFilepath() + ".autom");
		try {
			if (b)
				f.createNewFile();
			else
				f.delete();
		} catch (IOException e) {
			Main.rebusManager.addLog("Could not write " + f.getPath(), RebusManager.LogState.ERROR);
		}
		// Turning auto mode on fetches the frames rendered so far.
		if (b)
			Main.rebusManager.doPushDownload(this);
	}

	/** Clears the autostart flag, in the cfg as well, so the project is uploaded only once. */
	public void removeAutostartFlag() {
		// The in-memory flag is cleared even when writing the cfg fails.
		m_projInfo.autostart = false;
		try {
			Ini ini = loadCfg();
			// The config is cloned so that strict mode is set only for this Ini and not on a
			// shared instance.
			Config c = ini.getConfig().clone();
			c.setStrictOperator(true);
			ini.setConfig(c);
			ini.put("region", "autostart", "0");
			// Rewrites the whole cfg from the loaded Ini, so its other keys keep their values.
			try (Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getFilepath() + ".cfg"), "UTF-8"))) {
				ini.store(w);
			}
		} catch (IOException e) {
			Main.rebusManager.addLog("Could not write " + getFilepath() + ".cfg", RebusManager.LogState.ERROR);
		}
	}

	// ******
	// Maps, output, preview
	// ******

	/** Texture paths relative to the user folder ([files] of the cfg); never null. */
	public String[] getMaps() {
		if (m_maps == null) {
			// Set before reading, so a missing or unreadable cfg caches an empty list. A cfg that
			// appears later is not read.
			m_maps = new String[0];
			if (new File(getFilepath() + ".cfg").isFile())
				readMaps();
		}
		return m_maps;
	}

	private void readMaps() {
		try {
			Ini ini = loadCfg();
			int paths = (int) toNumber(cfg(ini, "files", "paths", ""), 0);
			Vector<String> maps = new Vector<String>();
			// Keys path0 up to path<paths-1>. Empty entries are skipped.
			for (int i = 0; i < paths; i++) {
				String map = cfg(ini, "files", "path" + i, "");
				if (map.length() > 0)
					maps.add(map);
			}
			m_maps = maps.toArray(new String[0]);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int getMapCount() {
		return getMaps().length;
	}

	/** Names of the rendered files in output/&lt;filename&gt;/ on the farm, null before updateOutputFiles. */
	public String[] getOutputFiles() {
		return m_outputFiles;
	}

	public void updateOutputFiles() {
		m_outputFiles = Main.rebusManager.getServerProvider().getFtpOutputFolderContents(this);
	}

	/** The download folder: the cfg's download path if it exists, else output/&lt;filename&gt; in the user folder. */
	public String getOutputPath() {
		File dl = new File(m_projInfo.downloadPath);
		// An empty or missing download path falls back to the default folder.
		if (m_projInfo.downloadPath.length() > 0 && dl.exists())
			return dl.getAbsolutePath();
		// For scene.c4d this gives <user folder>/output/scene.c4d.
		return new File(getFilepath()).getParent() + File.separator + "output" + File.separator + getFilename();
	}

	/** The &lt;filepath&gt;.jpg preview scaled to PREVIEW_SIZE, else the shared no-preview image. */
	public Image getPreviewImage() {
		if (m_preview == null || m_preview.isDisposed()) {
			m_preview = null;
			File f = new File(getFilepath() + ".jpg");
			if (f.isFile()) {
				try {
					// Stretched to exactly PREVIEW_SIZE. The aspect ratio is not kept.
					ImageData data = new ImageData(f.getPath()).scaledTo(RebusManager.PREVIEW_SIZE.x, RebusManager.PREVIEW_SIZE.y);
					m_preview = new Image(Main.rebusManager.getDisplay(), data);
				} catch (SWTException e) {
					Main.rebusManager.addLog("Could not load " + f.getPath(), RebusManager.LogState.WARNING);
				}
			}
		}
		// After a failed load m_preview stays null, so the file is tried again on the next call.
		return (m_preview != null) ? m_preview : Main.rebusManager.getNoPreviewImage();
	}

	public boolean hasPreview() {
		getPreviewImage();
		// False when only the shared no-preview image is shown.
		return m_preview != null;
	}

	// ******
	// Table widgets (UI thread)
	// ******

	/** The row's progress bar, created on first use. */
	public ProgressBar getProgressBar(Table parent, int style) {
		// Created again after disposal, for example when the table was rebuilt.
		if (m_progressBar == null || m_progressBar.isDisposed())
			m_progressBar = new ProgressBar(parent, style);
		return m_progressBar;
	}

	/** The row's progress bar, null before getProgressBar(Table, int). */
	public ProgressBar getProgressBar() {
		return m_progressBar;
	}

	/** The row's priority combo, created on first use. */
	public Combo getComboBox(Table parent, int style) {
		if (m_comboBox == null || m_comboBox.isDisposed()) {
			m_comboBox = new Combo(parent, style);
			// shown only where addPrioDropdown places it in the row
			m_comboBox.setVisible(false);
		}
		return m_comboBox;
	}

	/** The row's priority combo, null before getComboBox(Table, int). */
	public Combo getComboBox() {
		return m_comboBox;
	}

	/** The row's auto-mode combo, created on first use. */
	public Combo getAutoCombo(Table parent, int style) {
		if (m_autoCombo == null || m_autoCombo.isDisposed())
			m_autoCombo = new Combo(parent, style);
		return m_autoCombo;
	}

	/** Frees the widgets and the preview image of the project and its sub-projects. */
	public void dispose() {
		if (m_progressBar != null && !m_progressBar.isDisposed())
			m_progressBar.dispose();
		if (m_comboBox != null && !m_comboBox.isDisposed())
			m_comboBox.dispose();
		if (m_autoCombo != null && !m_autoCombo.isDisposed())
			m_autoCombo.dispose();
		// The shared no-preview image belongs to RebusManager and must survive.
		if (m_preview != null && !m_preview.isDisposed() && m_preview != Main.rebusManager.getNoPreviewImage())
			m_preview.dispose();
		m_progressBar = null;
		m_comboBox = null;
		m_autoCombo = null;
		m_preview = null;
		// Sub-jobs own their own widgets and preview.
		for (Project sub : m_subProjects)
			sub.dispose();
	}
}
