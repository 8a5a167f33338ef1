/*
 * Stand-in for the render farm the program talks to: the farm server that commands the render
 * machines (smedge.php, job.php), its sign-in and billing service (shop.php), the version check,
 * the plug-in downloads and the FTP/FTPS file servers. It is not the farm: it keeps its state in
 * memory and in the per-user folders of a data folder, and computes every reply from that state
 * and the request. The render machines are simulated: frames complete one by one as time passes.
 *
 * Command line: FarmStandIn <httpPort> <ftpPort> <ftpsPort> <dataDir> <user:password> [...]
 * (0 = a free port; the chosen ports are printed).
 */
package farm;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class FarmStandIn
{
	/** Render machines of the simulated farm; frames are handed out to them in turn. */
	static final int MACHINES = 4;
	/** Machine time reported per frame, in seconds. */
	static final double MACHINE_SECONDS = 30.0;
	/** Unfinished jobs a user may have at once; further requests wait in the queue. */
	static final int MAX_JOBS = 8;
	/** The discount pack offered to paying accounts and the frames it covers. */
	static final String PACK = "pack100";
	static final int PACK_FRAMES = 100;
	/** Bytes md5part hashes (the program's resume limit, Config.resumeLimit). */
	static final int MD5_PART = 100000;

	/** One account of the sign-in and billing service. */
	static class Account
	{
		String password;
		double renderPoints = 0;
		boolean paid = false;
		int packFramesUsed = 0;
	}

	/** One rendered (or failed) frame. */
	static class FrameRecord
	{
		int frame;
		int machine;
		double time;
		double cost;
		String file;
		String log;
	}

	/** A render job; a job with sub-jobs (one per layer) renders nothing itself. */
	class Job
	{
		String id = UUID.randomUUID().toString();
		String user;
		String scene;
		String layer = null;
		Job parent = null;
		List<Job> subs = new ArrayList<Job>();
		int from, to, step;
		List<Integer> frames = new ArrayList<Integer>();
		int prio;
		String pack;
		double maxRp = 0;
		double maxPasses = 0;
		boolean resubmit = false;
		long startAt;
		long nextDue;
		boolean started, paused, starved, cancelled, finished, failed;
		double usedPoints = 0;
		List<FrameRecord> done = new ArrayList<FrameRecord>();
		int errors = 0;

		List<Job> leaves()
		{
			return subs.isEmpty() ? Arrays.asList(this) : subs;
		}
	}

	private final File m_dataDir;
	private final Map<String, Account> m_accounts = new LinkedHashMap<String, Account>();
	private final Map<String, Job> m_jobs = new HashMap<String, Job>();
	/** Requests waiting for a free job slot: user -> scene -> request parameters. */
	private final Map<String, Map<String, Map<String, String>>> m_queued = new HashMap<String, Map<String, Map<String, String>>>();
	private final Map<String, String> m_texCache = new HashMap<String, String>();
	private String m_newestVersion;
	private long m_frameMillis = 2000;
	private HttpServer m_http;
	private FtpServer m_ftp;
	private ScheduledExecutorService m_timer;
	private int m_httpPort, m_ftpPort, m_ftpsPort;
	private File m_pluginsSrc;
	private byte[][] m_pluginZips = new byte[2][];
	private long[] m_pluginVersions = new long[2];

	public FarmStandIn(File dataDir, Map<String, String> accounts)
	{
		m_dataDir = dataDir.getAbsoluteFile();
		for (Map.Entry<String, String> e : accounts.entrySet())
		{
			Account a = new Account();
			a.password = e.getValue();
			m_accounts.put(e.getKey(), a);
		}
	}

	// ---------------------------------------------------------------- start, stop, test API

	/** Starts HTTP, FTP and FTPS on 127.0.0.1; a port of 0 takes a free one. */
	public synchronized void start(int httpPort, int ftpPort, int ftpsPort) throws Exception
	{
		m_dataDir.mkdirs();
		for (String user : m_accounts.keySet())
			createUserFolder(user);
		buildPluginZips();
		startFtp(ftpPort, ftpsPort);

		m_http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 50);
		m_http.createContext("/", this::handle);
		m_http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "farm-http");
			t.setDaemon(true);
			return t;
		}));
		m_http.start();
		m_httpPort = m_http.getAddress().getPort();

		m_timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "farm-machines");
			t.setDaemon(true);
			return t;
		});
		m_timer.scheduleWithFixedDelay(() -> {
			try
			{
				tickAll();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}, 200, 200, TimeUnit.MILLISECONDS);
	}

	public synchronized void stop()
	{
		if (m_timer != null)
			m_timer.shutdownNow();
		if (m_http != null)
			m_http.stop(0);
		if (m_ftp != null)
			m_ftp.stop();
		m_timer = null;
		m_http = null;
		m_ftp = null;
	}

	public int getHttpPort()
	{
		return m_httpPort;
	}

	public int getFtpPort()
	{
		return m_ftpPort;
	}

	public int getFtpsPort()
	{
		return m_ftpsPort;
	}

	/** Test-only: sets an account's render points and paid state. Nothing else changes payment. */
	public synchronized void setAccountPayment(String user, double renderPoints, boolean paid)
	{
		Account a = m_accounts.get(user);
		if (a == null)
			throw new IllegalArgumentException("no account " + user);
		a.renderPoints = renderPoints;
		a.paid = paid;
	}

	/** Test-only: the version version.php names as the newest (default: the program's own). */
	public synchronized void setNewestVersion(String version)
	{
		m_newestVersion = version;
	}

	/** Test-only: wall time per frame on the simulated machines; 0 renders only through advance. */
	public synchronized void setFrameMillis(long millis)
	{
		m_frameMillis = millis;
	}

	/**
	 * Test-only: lets the machines finish up to the given number of frames of the scene's job at
	 * once (a job still waiting in the queue starts first). Pause, cancel and billing still hold.
	 * Returns the number of frames finished.
	 */
	public synchronized int advance(String user, String scene, int frames)
	{
		tickAll();
		Job top = jobForScene(user, scene);
		if (top == null)
			return 0;
		int count = 0;
		long now = System.currentTimeMillis();
		for (int i = 0; i < frames; i++)
		{
			boolean any = false;
			for (Job j : top.leaves())
			{
				if (j.finished || j.paused)
					continue;
				if (!j.started && !startLeaf(j, now))
					continue;
				if (!j.finished && !j.paused && renderFrame(j))
				{
					count++;
					any = true;
					j.nextDue = now + m_frameMillis;
					if (count >= frames)
						break;
				}
			}
			if (!any || count >= frames)
				break;
		}
		return count;
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = params(ex);
			if (path.startsWith("/downloads/"))
				download(ex, path.substring("/downloads/".length()));
			else if (path.equals("/shop/version.php"))
				reply(ex, 200, version());
			else if (path.equals("/shop/shop.php") || path.equals("/smedge/smedge.php") || path.equals("/shop/job.php"))
				action(ex, p);
			else
				reply(ex, 404, "not found");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			reply(ex, 500, "ERROR " + e);
		}
		finally
		{
			ex.close();
		}
	}

	private synchronized String version()
	{
		// read on first use: loading the program's Config earlier would fix its farm host too soon
		if (m_newestVersion == null)
			m_newestVersion = programVersion();
		return m_newestVersion;
	}

	/** GET query and POST form parameters, merged; a missing value is "". */
	private static Map<String, String> params(HttpExchange ex) throws IOException
	{
		Map<String, String> p = new HashMap<String, String>();
		parseForm(ex.getRequestURI().getRawQuery(), p);
		byte[] body = ex.getRequestBody().readAllBytes();
		if (body.length > 0)
			parseForm(new String(body, StandardCharsets.UTF_8), p);
		return p;
	}

	private static void parseForm(String s, Map<String, String> p)
	{
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&"))
		{
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private static void reply(HttpExchange ex, int code, String text) throws IOException
	{
		reply(ex, code, text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
	}

	private static void reply(HttpExchange ex, int code, byte[] data, String type) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		if (data.length > 0)
		{
			OutputStream out = ex.getResponseBody();
			out.write(data);
			out.close();
		}
	}

	private void download(HttpExchange ex, String name) throws IOException
	{
		byte[] data = null;
		synchronized (this)
		{
			if (name.equals("plugins_version.cfg") || name.equals("plugins2_version.cfg"))
				data = Long.toString(m_pluginVersions[name.startsWith("plugins2") ? 1 : 0]).getBytes(StandardCharsets.UTF_8);
			else if (name.equals("plugins.zip") || name.equals("plugins2.zip"))
				data = m_pluginZips[name.startsWith("plugins2") ? 1 : 0];
			else if (name.startsWith("max_plugs") || name.startsWith("c4d_plugs"))
			{
				File f = new File(m_pluginsSrc, name.startsWith("max") ? "3ds/plugs.cfg" : "Cinema4D/c4d_plugs.cfg");
				if (f.isFile())
					data = name.endsWith("_version.cfg")
						? Long.toString(f.lastModified() / 1000).getBytes(StandardCharsets.UTF_8)
						: Files.readAllBytes(f.toPath());
			}
		}
		if (data == null)
			reply(ex, 404, "not found");
		else
			reply(ex, 200, data, name.endsWith(".zip") ? "application/zip" : "text/plain; charset=UTF-8");
	}

	/** Serves one action of shop.php, smedge.php or job.php. */
	private void action(HttpExchange ex, Map<String, String> p) throws IOException
	{
		String action = p.getOrDefault("action", "");
		String user = p.getOrDefault("user", "");
		if (action.equals("getServerList"))
		{
			// Only loopback addresses are named: the server list holds just this process's own
			// HTTP port, and the file server list just its plain FTP and explicit FTPS listeners,
			// the same for every account.
			reply(ex, 200, "127.0.0.1:" + m_httpPort);
			return;
		}
		if (action.equals("getFileServerList2"))
		{
			// both servers chroot the user to the same folder, so both sub paths are empty
			reply(ex, 200, "127.0.0.1:" + m_ftpPort + ",,;127.0.0.1:" + m_ftpsPort + ",,FTPS_EXPLICIT");
			return;
		}
		synchronized (this)
		{
			Account acct = m_accounts.get(user);
			boolean ok = acct != null && acct.password.equals(p.getOrDefault("pass", ""));
			if (action.equals("checklogin"))
			{
				reply(ex, 200, ok ? "1" : "0Wrong user name or password");
				return;
			}
			if (!ok)
			{
				reply(ex, 403, "ERROR wrong user name or password");
				return;
			}
			tickAll();
			switch (action)
			{
			case "preview":
			case "subpreview":
			case "fullpreview":
				image(ex, user, p);
				return;
			case "getMachineScreenshot":
				// The screenshot is drawn, not captured: a white 320 by 240 image with the machine
				// number as its title and one line per running leaf job. Every machine number
				// shows the same job lines, and the list stops at the picture's bottom edge (y
				// below 230, so at most 12 lines).
				reply(ex, 200, png(machineScreenshot(intParam(p, "ip", 0))), "image/png");
				return;
			default:
				String text = userAction(action, user, acct, p);
				if (text == null)
					reply(ex, 400, "ERROR unknown action " + action);
				else
					reply(ex, 200, text);
			}
		}
	}

	/** Text reply of an action of a signed-in user, or null for an unknown action. */
	private String userAction(String action, String user, Account acct, Map<String, String> p) throws IOException
	{
		String scene = p.getOrDefault("scene", "");
		String id = p.getOrDefault("id", "");
		boolean recursive = !p.getOrDefault("norecursive", "").equals("1");
		switch (action)
		{
		// shop
		case "getrenderpoints":
			return fmt(p.getOrDefault("virtual", "").equals("1") ? virtualPoints(user) : acct.renderPoints);
		case "ispaid":
			return isPaid(user, acct, id, p.get("limit")) ? "1" : "0";
		case "hasAtLeastPaidOnce":
			return acct.paid ? "1" : "0";
		case "getPrioList":
			return prioList(user, acct, id);
		case "getPrioText2":
			return prioText(acct);
		case "getStartupText":
			return acct.paid ? "" : "Your account has not been paid for yet: rendering needs render points, and rendered images carry an overlay until the first payment.";
		// files and projects
		case "createUserFolder":
			return createUserFolder(user) ? "1" : "0";
		case "getProjects":
			return projectsXml(user);
		case "getProjectsNames":
			return String.join(":", projectNames(user));
		case "setuploadstarted":
			return marker(user, scene, ".uploadstarted", ".ischecked");
		case "setuploadchecked":
			return marker(user, scene, ".ischecked", ".uploadstarted");
		case "checkfiles":
			return checkFiles(user, scene);
		case "getfilecontents":
			return fileContents(user, p.getOrDefault("file", ""));
		case "getTexFolderContents":
			return String.join("\r\n", listing(new File(userDir(user), "tex"), true));
		case "getOutputFolderContents":
			return String.join("\r\n", listing(outputDir(user, scene), false));
		case "md5part":
			return md5Part(user, p.getOrDefault("file", ""));
		case "pack":
			return pack(user, p.getOrDefault("file", ""));
		case "unpack":
			return unpack(user, p.getOrDefault("file", ""));
		case "delete":
			return deleteProject(user, scene);
		case "deletefile":
			return deleteFiles(user, p.getOrDefault("file", ""));
		case "textureCacheLookup":
			return textureCacheLookup(user, p.getOrDefault("onlinePath", ""), p.getOrDefault("checksum", ""));
		case "textureCacheMoveToCache":
			return textureCacheMove(user, p.getOrDefault("onlinePath", ""), p.getOrDefault("checksum", ""));
		// Download preparation is simulated: it is never in progress here. prepareDownload only
		// answers "1" once the scene's output folder holds at least one file.
		case "isPreparingDownload":
			return "0";
		case "prepareDownload":
			return listing(outputDir(user, scene), false).isEmpty() ? "0" : "1";
		case "generateOverlay":
			return generateOverlay(user, acct, p.getOrDefault("file", ""));
		case "farminfos":
			return farmInfos();
		case "sendTestresults":
			return saveTestResults(user, p.getOrDefault("results", ""));
		// jobs
		case "addjob":
			return addJob(user, acct, p);
		case "isqueued":
			return queuedFor(user).containsKey(scene) ? "1" : "0";
		case "state":
			return state(job(user, id));
		case "pause":
			return pause(job(user, id), recursive);
		case "resume":
			return resume(user, acct, job(user, id), recursive, p);
		case "cancel":
			return cancel(job(user, id), recursive);
		case "progress":
			return Integer.toString(progress(targets(job(user, id), recursive)));
		case "hasJobStarted":
			return targets(job(user, id), recursive).stream().anyMatch(j -> j.started) ? "1" : "0";
		case "isfinished":
			return isFinished(targets(job(user, id), recursive)) ? "1" : "0";
		case "renderedframes":
			return Integer.toString(targets(job(user, id), recursive).stream().mapToInt(j -> j.done.size()).sum());
		case "getjoberrorcount":
			return Integer.toString(targets(job(user, id), recursive).stream().mapToInt(j -> j.errors).sum());
		case "getprogressinfos":
			return progressInfos(user, acct, id, recursive);
		case "getFrameInfo":
			return frameInfos(job(user, id));
		case "getFrameLogFile":
			return frameLog(user, scene, intParam(p, "ip", -1), intParam(p, "frame", Integer.MIN_VALUE));
		case "getjobinfos":
			return jobInfos(job(user, id));
		case "setPriority2":
			return setPriority(user, acct, id, intParam(p, "prio", -1), p.getOrDefault("pack", "")) ? "1" : "0";
		case "isPackAvailable":
			return isPackAvailable(acct, p.getOrDefault("pack", "")) ? "1" : "0";
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- billing and priorities

	/** Balance minus what the unfinished jobs are still projected to cost. */
	private double virtualPoints(String user)
	{
		double v = m_accounts.get(user).renderPoints;
		for (Job j : m_jobs.values())
			if (j.user.equals(user) && j.subs.isEmpty() && !j.finished)
				v -= (j.frames.size() - j.done.size()) * frameCost(j);
		return v;
	}

	/**
	 * With a limit: whether the balance covers at least the limit (may a job start). Without:
	 * whether the account has paid and the job is covered (a finished job of a paying account, or
	 * an unfinished one whose next frame the balance covers).
	 */
	private boolean isPaid(String user, Account acct, String id, String limit)
	{
		if (limit != null && !limit.isEmpty())
			return acct.renderPoints + 1e-9 >= parseDouble(limit, 0.01);
		if (!acct.paid)
			return false;
		Job j = job(user, id);
		if (j == null || isFinished(j.leaves()))
			return true;
		for (Job l : j.leaves())
			if (!l.finished && acct.renderPoints + 1e-9 < frameCost(l))
				return false;
		return true;
	}

	private boolean isPackAvailable(Account acct, String pack)
	{
		if (pack.equals("metered") || pack.equals("trial") || pack.equals("-1"))
			return true;
		return pack.equals(PACK) && acct.paid && acct.packFramesUsed < PACK_FRAMES;
	}

	/** Priorities offered to the account: {name, priority, costs in cent per frame, packet type}. */
	private List<String[]> priorities(Account acct)
	{
		List<String[]> l = new ArrayList<String[]>();
		l.add(new String[] { "Low", "1", "1", "metered" });
		l.add(new String[] { "Standard", "5", "2", "metered" });
		l.add(new String[] { "High", "9", "4", "metered" });
		if (isPackAvailable(acct, PACK))
			l.add(new String[] { "Discount pack", "5", "1", PACK });
		return l;
	}

	/** Costs of a priority entry, in cent per frame; unknown entries cost like Standard. */
	private static double costsOf(int prio, String pack)
	{
		if (pack.equals(PACK))
			return 1;
		return prio >= 9 ? 4 : prio >= 5 ? 2 : 1;
	}

	/** Render points one frame of the job costs (the priority's cent per frame / 10). */
	private static double frameCost(Job j)
	{
		return costsOf(j.prio, j.pack) / 10.0;
	}

	private String prioList(String user, Account acct, String id)
	{
		List<String[]> prios = priorities(acct);
		Job j = job(user, id);
		if (j != null)
		{
			boolean listed = false;
			for (String[] pr : prios)
				listed |= pr[1].equals(Integer.toString(j.leaves().get(0).prio)) && pr[3].equals(j.leaves().get(0).pack);
			if (!listed)
				prios.add(new String[] { "Former " + j.leaves().get(0).pack, Integer.toString(j.leaves().get(0).prio),
						fmt(costsOf(j.leaves().get(0).prio, j.leaves().get(0).pack)), j.leaves().get(0).pack });
		}
		StringBuilder sb = new StringBuilder();
		for (String[] pr : prios)
		{
			int prio = Integer.parseInt(pr[1]);
			int queue = queueLength(prio);
			// The waiting time comes from this simulation's fixed figures: 40 frames queued at or
			// above the priority, at 30 s each over 4 machines, give 40 * 30 / 4 = 300 s.
			int secs = (int) Math.round(queue * MACHINE_SECONDS / MACHINES);
			if (sb.length() > 0)
				sb.append(';');
			// images are fetched from a fixed image host, so none are named ("0")
			sb.append(pr[0]).append(':').append(prio).append(':').append(pr[2]).append(':').append(queue)
				.append(":0:0:").append(secs).append(':').append(pr[3]);
		}
		return sb.toString();
	}

	/** Frames waiting on the farm (all users) at this priority or a higher one. */
	private int queueLength(int prio)
	{
		int n = 0;
		for (Job j : m_jobs.values())
			if (j.subs.isEmpty() && !j.finished && !j.paused && j.prio >= prio)
				n += j.frames.size() - j.done.size();
		return n;
	}

	private String prioText(Account acct)
	{
		StringBuilder sb = new StringBuilder("<html><body><b>Frames waiting on the farm ~ waiting time</b><br>");
		for (String[] pr : priorities(acct))
			sb.append(pr[0]).append(": %s<br>");
		return sb.append("</body></html>").toString();
	}

	private boolean setPriority(String user, Account acct, String ids, int prio, String pack)
	{
		List<Job> jobs = new ArrayList<Job>();
		for (String id : ids.split(":"))
		{
			if (id.isEmpty())
				continue;
			Job j = job(user, id);
			if (j == null)
				return false;
			jobs.add(j);
		}
		boolean known = false;
		for (String[] pr : priorities(acct))
			known |= pr[1].equals(Integer.toString(prio)) && pr[3].equals(pack);
		if (jobs.isEmpty() || !known || !isPackAvailable(acct, pack))
			return false;
		for (Job j : jobs)
			for (Job l : j.leaves())
			{
				l.prio = prio;
				l.pack = pack;
			}
		return true;
	}

	// ---------------------------------------------------------------- jobs

	private Job job(String user, String id)
	{
		Job j = m_jobs.get(id);
		return (j != null && j.user.equals(user)) ? j : null;
	}

	/** The newest top-level job of a scene. */
	private Job jobForScene(String user, String scene)
	{
		String id = read(new File(userDir(user), scene + ".id")).trim();
		return job(user, id);
	}

	private static List<Job> targets(Job j, boolean recursive)
	{
		if (j == null)
			return new ArrayList<Job>();
		return recursive ? j.leaves() : Arrays.asList(j);
	}

	private static boolean isFinished(List<Job> leaves)
	{
		if (leaves.isEmpty())
			return false;
		for (Job l : leaves)
			if (!l.finished && !(l.subs.size() > 0 && isFinished(l.subs)))
				return false;
		return true;
	}

	private static int total(List<Job> leaves)
	{
		return leaves.stream().mapToInt(j -> j.leaves().stream().mapToInt(l -> l.frames.size()).sum()).sum();
	}

	private static int rendered(List<Job> leaves)
	{
		return leaves.stream().mapToInt(j -> j.leaves().stream().mapToInt(l -> l.done.size()).sum()).sum();
	}

	private static int progress(List<Job> leaves)
	{
		if (leaves.isEmpty())
			return 0;
		if (isFinished(leaves))
			return 100;
		int total = total(leaves);
		return total == 0 ? 0 : rendered(leaves) * 100 / total;
	}

	private static String state(Job j)
	{
		if (j == null)
			return "NONE";
		List<Job> leaves = j.leaves();
		if (isFinished(leaves))
			return "RENDERED";
		for (Job l : leaves)
			if (!l.finished && !l.paused)
				return "RENDERING";
		return "PAUSED";
	}

	private String addJob(String user, Account acct, Map<String, String> p) throws IOException
	{
		String scene = p.getOrDefault("scene", "");
		if (!projectNames(user).contains(scene))
			return "ERROR " + scene + " is not an uploaded and checked project";
		Job old = jobForScene(user, scene);
		if (old != null && !isFinished(old.leaves()))
			return "ERROR " + scene + " is already rendering as job " + old.id;
		if (acct.renderPoints < 0.01)
			return "ERROR not enough render points to start " + scene;
		String pack = p.getOrDefault("pack", "metered");
		if (pack.isEmpty())
			pack = "metered";
		if (!isPackAvailable(acct, pack))
			return "ERROR the discount package " + pack + " is not available";
		long running = m_jobs.values().stream().filter(j -> j.user.equals(user) && j.parent == null && !isFinished(j.leaves())).count();
		if (running >= MAX_JOBS)
		{
			queuedFor(user).put(scene, new HashMap<String, String>(p));
			write(new File(userDir(user), scene + ".queued"), "queued " + new java.util.Date());
			return "QUEUED " + scene + ": the farm starts it when one of your jobs has ended";
		}
		return "OK " + createJob(user, scene, p, pack).id;
	}

	private Job createJob(String user, String scene, Map<String, String> p, String pack) throws IOException
	{
		File dir = userDir(user);
		Map<String, Map<String, String>> cfg = readIni(new File(dir, scene + ".cfg"));
		Map<String, String> region = cfg.getOrDefault("region", new HashMap<String, String>());
		int prio = intParam(p, "prio", 5);
		boolean known = false;
		for (String[] pr : priorities(m_accounts.get(user)))
			known |= pr[1].equals(Integer.toString(prio)) && pr[3].equals(pack);
		if (!known)
		{
			prio = 5;
			pack = "metered";
		}
		Job top = new Job();
		top.user = user;
		top.scene = scene;
		top.from = intParam(p, "rangefrom", 0);
		top.to = intParam(p, "rangeto", top.from);
		top.step = Math.max(1, intParam(p, "rangestep", 1));
		top.prio = prio;
		top.pack = pack;
		top.resubmit = p.getOrDefault("resubmitprogressive", "").equals("1");
		top.maxRp = top.resubmit ? parseDouble(p.get("maxrp"), 0) : parseDouble(region.get("maxrp"), 0);
		top.maxPasses = parseDouble(p.get("maxpasses"), 0);
		int layers = (int) parseDouble(region.get("layers"), 0);
		long now = System.currentTimeMillis();
		if (layers > 1)
		{
			StringBuilder ids = new StringBuilder();
			for (int i = 0; i < layers; i++)
			{
				Job s = new Job();
				s.user = user;
				s.scene = scene;
				s.parent = top;
				s.layer = region.getOrDefault("layername" + i, "layer" + i);
				s.from = (int) parseDouble(region.get("layerstart" + i), top.from);
				s.to = (int) parseDouble(region.get("layerstop" + i), top.to);
				s.step = top.step;
				s.prio = prio;
				s.pack = pack;
				s.resubmit = top.resubmit;
				s.maxRp = top.resubmit ? top.maxRp / layers : parseDouble(region.get("layer_maxrp" + i), 0);
				queueLeaf(s, now);
				top.subs.add(s);
				m_jobs.put(s.id, s);
				ids.append(s.id).append('\n');
			}
			write(new File(dir, scene + ".multiid"), ids.toString());
		}
		else
		{
			if (layers == 1)
				top.layer = region.get("layername0");
			queueLeaf(top, now);
			new File(dir, scene + ".multiid").delete();
		}
		m_jobs.put(top.id, top);
		write(new File(dir, scene + ".id"), top.id);
		new File(dir, scene + ".queued").delete();
		return top;
	}

	/** Frame list of a job; it waits one frame time in the farm's queue before a machine takes it. */
	private void queueLeaf(Job j, long now)
	{
		int to = Math.max(j.from, j.to);
		for (int f = j.from; f <= to; f += j.step)
			j.frames.add(f);
		j.startAt = now + m_frameMillis;
	}

	private Map<String, Map<String, String>> queuedFor(String user)
	{
		return m_queued.computeIfAbsent(user, k -> new LinkedHashMap<String, Map<String, String>>());
	}

	private String pause(Job j, boolean recursive)
	{
		if (j == null)
			return "ERROR job not found";
		for (Job l : targets(j, recursive))
			for (Job leaf : l.leaves())
				if (!leaf.finished)
					leaf.paused = true;
		return "OK job " + j.id + " paused";
	}

	private String resume(String user, Account acct, Job j, boolean recursive, Map<String, String> p)
	{
		if (j == null)
			return "ERROR job not found";
		String pack = p.getOrDefault("pack", "");
		int prio = intParam(p, "prio", -1);
		long now = System.currentTimeMillis();
		int n = 0;
		for (Job l : targets(j, recursive))
			for (Job leaf : l.leaves())
			{
				if (leaf.finished || !leaf.paused)
					continue;
				if (acct.renderPoints + 1e-9 < frameCost(leaf))
					return "ERROR not enough render points to resume job " + j.id;
				if (prio >= 0 && !pack.isEmpty() && isPackAvailable(acct, pack))
				{
					leaf.prio = prio;
					leaf.pack = pack;
				}
				leaf.paused = false;
				leaf.starved = false;
				leaf.nextDue = now + m_frameMillis;
				n++;
			}
		return "OK job " + j.id + " resumed (" + n + " part" + (n == 1 ? "" : "s") + ")";
	}

	private String cancel(Job j, boolean recursive)
	{
		if (j == null)
			return "ERROR job not found";
		for (Job l : targets(j, recursive))
			for (Job leaf : l.leaves())
				if (!leaf.finished)
				{
					leaf.finished = true;
					leaf.cancelled = true;
					leaf.paused = false;
				}
		return "OK job " + j.id + " cancelled";
	}

	/** Lets the simulated machines catch up with the wall clock; starts queued requests. */
	private synchronized void tickAll()
	{
		long now = System.currentTimeMillis();
		for (Job j : new ArrayList<Job>(m_jobs.values()))
		{
			if (!j.subs.isEmpty() || j.finished || j.paused || m_frameMillis <= 0)
				continue;
			if (!j.started && (now < j.startAt || !startLeaf(j, j.startAt)))
				continue;
			while (!j.finished && !j.paused && now >= j.nextDue)
			{
				if (!renderFrame(j))
					break;
				j.nextDue += m_frameMillis;
			}
		}
		for (Map.Entry<String, Map<String, Map<String, String>>> e : m_queued.entrySet())
		{
			String user = e.getKey();
			for (String scene : new ArrayList<String>(e.getValue().keySet()))
			{
				long running = m_jobs.values().stream().filter(j -> j.user.equals(user) && j.parent == null && !isFinished(j.leaves())).count();
				if (running >= MAX_JOBS)
					break;
				Map<String, String> p = e.getValue().remove(scene);
				try
				{
					if (projectNames(user).contains(scene))
						createJob(user, scene, p, p.getOrDefault("pack", "metered"));
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	/** A machine picks the job up; a scene the machines cannot load fails the job. */
	private boolean startLeaf(Job j, long at)
	{
		j.started = true;
		j.nextDue = at + m_frameMillis;
		// The scene is never loaded. Any file that exists and is not empty counts as loadable, so
		// only a missing or zero-byte upload makes the job fail.
		File sceneFile = new File(userDir(j.user), j.scene);
		if (sceneFile.isFile() && sceneFile.length() > 0)
			return true;
		j.failed = true;
		j.finished = true;
		j.errors = j.frames.size();
		File out = outputDir(j.user, j.scene);
		out.mkdirs();
		try
		{
			write(new File(out, "error-readme.txt"),
					"The render job " + j.id + " for " + j.scene + " failed.\r\n"
					+ "The render machines could not load the scene file: it is "
					+ (sceneFile.isFile() ? "empty" : "missing") + ".\r\n"
					+ "No frame was rendered and no render points were charged.\r\n"
					+ "Fix the scene, upload it again and restart the job.\r\n");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/** Renders the job's next frame; false when billing or the job's maximum stops it. */
	private boolean renderFrame(Job j)
	{
		Account acct = m_accounts.get(j.user);
		double cost = frameCost(j);
		if (j.maxRp > 0 && j.usedPoints + cost > j.maxRp + 1e-9)
		{
			j.finished = true;
			return false;
		}
		if (acct.renderPoints + 1e-9 < cost || !isPackAvailable(acct, j.pack))
		{
			j.paused = true;
			j.starved = true;
			return false;
		}
		// Nothing of the scene is rendered. Each frame gets the frameImage pattern, the fixed
		// MACHINE_SECONDS time and a log built from the job's own fields. Machines are handed out
		// by frame index in turn: index 3 goes to machine 4 and index 4 back to machine 1.
		int idx = j.done.size();
		FrameRecord r = new FrameRecord();
		r.frame = j.frames.get(idx);
		r.machine = 1 + (idx % MACHINES);
		r.time = MACHINE_SECONDS;
		r.cost = cost;
		String base = j.scene.contains(".") ? j.scene.substring(0, j.scene.lastIndexOf('.')) : j.scene;
		r.file = base + (j.layer != null ? "_" + j.layer : "") + String.format("_%04d.png", r.frame);
		File out = outputDir(j.user, j.scene);
		out.mkdirs();
		try
		{
			ImageIO.write(frameImage(r.frame), "png", new File(out, r.file));
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		acct.renderPoints -= cost;
		if (j.pack.equals(PACK))
			acct.packFramesUsed++;
		j.usedPoints += cost;
		r.log = String.format(Locale.ROOT,
				"machine %d: loading scene %s\r\nmachine %d: rendering frame %d%s (priority %d, %s)\r\n"
				+ "machine %d: wrote output/%s/%s\r\nmachine %d: frame %d done in %.1f s, %.2f render points\r\n",
				r.machine, j.scene, r.machine, r.frame, j.layer != null ? " of layer " + j.layer : "", j.prio, j.pack,
				r.machine, j.scene, r.file, r.machine, r.frame, r.time, r.cost);
		j.done.add(r);
		if (j.done.size() >= j.frames.size())
			j.finished = true;
		return true;
	}

	private String progressInfos(String user, Account acct, String id, boolean recursive)
	{
		if (id.contains(";"))
		{
			// multi request: "<id>:<1 recursive | 0 sub-job>;..." -> one line per id, in order
			StringBuilder sb = new StringBuilder();
			for (String item : id.split(";"))
			{
				if (item.isEmpty())
					continue;
				int c = item.lastIndexOf(':');
				String jid = c < 0 ? item : item.substring(0, c);
				boolean rec = c < 0 || !item.substring(c + 1).equals("0");
				if (sb.length() > 0)
					sb.append('\n');
				sb.append(progressLine(user, acct, job(user, jid), rec));
			}
			return sb.toString();
		}
		return progressLine(user, acct, job(user, id), recursive);
	}

	private String progressLine(String user, Account acct, Job j, boolean recursive)
	{
		List<Job> leaves = new ArrayList<Job>();
		for (Job t : targets(j, recursive))
			leaves.addAll(t.leaves());
		int engines = 0;
		double used = 0, projected = 0, max = 0;
		boolean anyRunning = false;
		for (Job l : leaves)
		{
			if (l.started && !l.paused && !l.finished)
			{
				engines += Math.min(MACHINES, l.frames.size() - l.done.size());
				anyRunning = true;
			}
			used += l.usedPoints;
			projected += l.usedPoints + (l.finished ? 0 : (l.frames.size() - l.done.size()) * frameCost(l));
			max += l.maxRp;
		}
		boolean finished = isFinished(leaves);
		Job first = leaves.isEmpty() ? null : leaves.get(0);
		return "runningEngines:" + engines
			+ ";renderFinished:" + (finished ? 1 : 0)
			+ ";renderPaused:" + (!leaves.isEmpty() && !finished && !anyRunning && leaves.stream().allMatch(l -> l.finished || l.paused) ? 1 : 0)
			+ ";ispaid:" + (j != null && isPaid(user, acct, j.id, null) ? 1 : 0)
			+ ";renderedFrames:" + rendered(leaves)
			+ ";jobErrorCount:" + leaves.stream().mapToInt(l -> l.errors).sum()
			+ ";virtualPoints:" + fmt(virtualPoints(user))
			+ ";usedPoints:" + fmt(used)
			+ ";projectedRenderpoints:" + fmt(projected)
			+ ";projectedRenderpointsMax:" + fmt(max > 0 ? Math.min(max, projected) : projected)
			+ ";priority:" + (first == null ? 0 : first.prio)
			+ ";packetType:" + (first == null ? "" : first.pack)
			+ ";progress:" + progress(leaves) + ";";
	}

	private String frameInfos(Job j)
	{
		if (j == null)
			return "";
		TreeMap<String, String> lines = new TreeMap<String, String>();
		for (Job l : j.leaves())
		{
			for (FrameRecord r : l.done)
				lines.put(String.format("%s%010d", l.layer, r.frame), frameLine(r.frame, r.machine, r.time, r.cost, "node" + r.machine + " (" + (l.layer != null ? l.layer : l.scene) + ")"));
			if (l.started && !l.paused && !l.finished && l.done.size() < l.frames.size())
			{
				int idx = l.done.size();
				int machine = 1 + (idx % MACHINES);
				lines.put(String.format("%s%010d", l.layer, l.frames.get(idx)), frameLine(l.frames.get(idx), machine, -1, -1, "node" + machine + " rendering"));
			}
		}
		return String.join("\n", lines.values());
	}

	private static String frameLine(int frame, int machine, double time, double cost, String info)
	{
		return "frame:" + frame + ";machine:" + machine + ";time:" + fmt(time) + ";cost:" + fmt(cost)
			+ ";machineinfo:" + info.replace(";", ",").replace("\n", " ") + ";";
	}

	private String frameLog(String user, String scene, int machine, int frame)
	{
		Job top = jobForScene(user, scene);
		if (top == null)
			return "";
		for (Job l : top.leaves())
		{
			if (l.failed)
				return read(new File(outputDir(user, scene), "error-readme.txt"));
			for (FrameRecord r : l.done)
				if (r.frame == frame && (machine < 0 || r.machine == machine))
					return r.log;
		}
		return "";
	}

	private static String jobInfos(Job j)
	{
		if (j == null)
			return "";
		int from = j.from, to = j.to;
		if (!j.subs.isEmpty())
		{
			from = j.subs.stream().mapToInt(s -> s.from).min().getAsInt();
			to = j.subs.stream().mapToInt(s -> s.to).max().getAsInt();
		}
		return "framestart:" + from + ";framestop:" + to + ";framestep:" + j.step
			+ ";scene:" + j.scene + (j.layer != null && j.parent != null ? "_" + j.layer : "") + ";id:" + j.id;
	}

	private String farmInfos()
	{
		int running = 0;
		for (Job j : m_jobs.values())
			if (j.subs.isEmpty() && j.started && !j.paused && !j.finished)
				running++;
		return "machines:" + MACHINES + ";runningjobs:" + running + ";queuedframes:" + queueLength(0) + ";";
	}

	// ---------------------------------------------------------------- files and projects

	private File userDir(String user)
	{
		return new File(m_dataDir, user);
	}

	private File outputDir(String user, String scene)
	{
		return new File(new File(userDir(user), "output"), scene);
	}

	/** A path the program names, relative to the user's folder; null when it leaves the folder. */
	private File resolve(String user, String rel)
	{
		try
		{
			File root = userDir(user).getCanonicalFile();
			File f = new File(root, rel.replace('\\', '/').replaceAll("^/+", "")).getCanonicalFile();
			return (f.equals(root) || f.getPath().startsWith(root.getPath() + File.separator)) ? f : null;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	private boolean createUserFolder(String user)
	{
		File dir = userDir(user);
		new File(dir, "tex").mkdirs();
		new File(dir, "output").mkdirs();
		return dir.isDirectory();
	}

	private String marker(String user, String scene, String create, String remove) throws IOException
	{
		File f = resolve(user, scene + create);
		if (scene.isEmpty() || f == null)
			return "0";
		write(f, "");
		new File(userDir(user), scene + remove).delete();
		return "1";
	}

	/** Uploaded and checked projects: scene files with a cfg and an .ischecked marker. */
	private List<String> projectNames(String user)
	{
		List<String> names = new ArrayList<String>();
		String[] files = userDir(user).list();
		if (files == null)
			return names;
		Arrays.sort(files);
		for (String f : files)
			if (f.endsWith(".ischecked"))
			{
				String scene = f.substring(0, f.length() - ".ischecked".length());
				if (new File(userDir(user), scene).isFile() && new File(userDir(user), scene + ".cfg").isFile())
					names.add(scene);
			}
		return names;
	}

	private String projectsXml(String user)
	{
		List<String> names = projectNames(user);
		if (names.isEmpty())
			return "<projects/>";
		StringBuilder sb = new StringBuilder("<projects>");
		for (String scene : names)
		{
			File dir = userDir(user);
			Map<String, Map<String, String>> cfg = readIni(new File(dir, scene + ".cfg"));
			Map<String, String> r = cfg.getOrDefault("region", new HashMap<String, String>());
			Map<String, String> c = cfg.getOrDefault("checksum", new HashMap<String, String>());
			String[] frames = r.getOrDefault("frames", "").trim().split("\\s+");
			double layerRp = 0;
			int layers = (int) parseDouble(r.get("layers"), 0);
			for (int i = 0; i < layers; i++)
				layerRp += parseDouble(r.get("layer_maxrp" + i), 0);
			String program = r.getOrDefault("program", "");
			String autostart = r.getOrDefault("autostart", "0");
			sb.append("\n<project>");
			el(sb, "name", scene);
			el(sb, "renderid", read(new File(dir, scene + ".id")).trim());
			el(sb, "server", "0");
			el(sb, "filename", scene);
			el(sb, "type", program);
			el(sb, "os", r.getOrDefault("os", ""));
			el(sb, "autostart", autostart.equals("1") || autostart.equalsIgnoreCase("true") ? "1" : "0");
			el(sb, "presetPrio", Integer.toString((int) parseDouble(r.get("prio"), 0)));
			el(sb, "renderer", r.getOrDefault("renderer", ""));
			el(sb, "rangeFrom", Integer.toString(frames.length > 0 ? (int) parseDouble(frames[0], 0) : 0));
			el(sb, "rangeTo", Integer.toString(frames.length > 1 ? (int) parseDouble(frames[1], 0) : 0));
			el(sb, "rangeStep", Integer.toString(frames.length > 2 ? (int) parseDouble(frames[2], 1) : 1));
			el(sb, "username", r.getOrDefault("user", ""));
			el(sb, "downloadPath", r.getOrDefault("downloadpath", ""));
			el(sb, "filesize", Long.toString((long) parseDouble(c.get("scenesize"), 0)));
			el(sb, "maxRenderPointsSum", fmt(layerRp));
			el(sb, "maxSpp", fmt(parseDouble(r.get("samplinglevel"), 0)));
			el(sb, "maxRp", fmt(parseDouble(r.get("maxrp"), 0)));
			el(sb, "indigoResolution", r.getOrDefault("resolution", ""));
			el(sb, "resubmittable", program.equalsIgnoreCase("MXW") || program.equalsIgnoreCase("INDIGO") ? "1" : "0");
			sb.append("</project>");
		}
		return sb.append("\n</projects>").toString();
	}

	private static void el(StringBuilder sb, String name, String value)
	{
		sb.append('<').append(name).append('>')
			.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
			.append("</").append(name).append('>');
	}

	/** "1" when the uploaded scene and the files its cfg lists are complete, else "0". */
	private String checkFiles(String user, String scene)
	{
		File dir = userDir(user);
		File sceneFile = resolve(user, scene);
		File cfgFile = resolve(user, scene + ".cfg");
		if (scene.isEmpty() || sceneFile == null || !sceneFile.isFile() || cfgFile == null || !cfgFile.isFile())
			return "0";
		Map<String, Map<String, String>> cfg = readIni(cfgFile);
		Map<String, String> c = cfg.getOrDefault("checksum", new HashMap<String, String>());
		// the program writes the checksum section last: a cut-off cfg has no scene size
		if ((long) parseDouble(c.get("scenesize"), -1) != sceneFile.length())
			return "0";
		String check = c.getOrDefault("check", "");
		if (!check.isEmpty() && !check.equalsIgnoreCase(md5(sceneFile, Long.MAX_VALUE)))
			return "0";
		Map<String, String> files = cfg.getOrDefault("files", new HashMap<String, String>());
		int n = (int) parseDouble(files.get("paths"), 0);
		for (int i = 0; i < n; i++)
		{
			String path = files.get("path" + i);
			if (path == null)
				continue;
			File f = resolve(user, path);
			if (f == null || !f.isFile())
				return "0";
			if (files.containsKey("pathsize" + i) && (long) parseDouble(files.get("pathsize" + i), -1) != f.length())
				return "0";
		}
		return dir.isDirectory() ? "1" : "0";
	}

	private String fileContents(String user, String rel)
	{
		File f = resolve(user, rel);
		return (f == null || rel.isEmpty()) ? "" : read(f);
	}

	/** "relative/path:size" lines; folders get a line of their own in the tex listing. */
	private static List<String> listing(File dir, boolean withDirs)
	{
		List<String> out = new ArrayList<String>();
		listInto(dir, "", withDirs, out);
		return out;
	}

	private static void listInto(File dir, String prefix, boolean withDirs, List<String> out)
	{
		File[] files = dir.listFiles();
		if (files == null)
			return;
		Arrays.sort(files);
		for (File f : files)
		{
			if (f.isDirectory())
			{
				listInto(f, prefix + f.getName() + "/", withDirs, out);
				if (withDirs)
					out.add(prefix + f.getName() + ":" + f.length());
			}
			else
				out.add(prefix + f.getName() + ":" + f.length());
		}
	}

	private String md5Part(String user, String rel)
	{
		File f = resolve(user, rel);
		return (f == null || !f.isFile()) ? "" : md5(f, MD5_PART);
	}

	/** Zips a file into "<file>.zip" (one entry named after the file), as the program's packFile does. */
	private String pack(String user, String rel) throws IOException
	{
		File f = resolve(user, rel);
		if (f == null || !f.isFile())
			return "0";
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f.getPath() + ".zip")))
		{
			zip.putNextEntry(new ZipEntry(f.getName()));
			Files.copy(f.toPath(), zip);
			zip.closeEntry();
		}
		return "1";
	}

	/** Extracts "<file>.zip" beside itself and removes it. */
	private String unpack(String user, String rel) throws IOException
	{
		File zipFile = resolve(user, rel);
		if (zipFile == null || !zipFile.isFile())
			return "0";
		File dir = zipFile.getParentFile().getCanonicalFile();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile)))
		{
			for (ZipEntry e; (e = in.getNextEntry()) != null;)
			{
				File out = new File(dir, e.getName()).getCanonicalFile();
				if (!out.getPath().startsWith(dir.getPath() + File.separator))
					return "0";
				if (e.isDirectory())
					out.mkdirs();
				else
				{
					out.getParentFile().mkdirs();
					Files.copy(in, out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		zipFile.delete();
		return "1";
	}

	/** Removes a project: scene, side files, results and its jobs; shared textures stay. */
	private String deleteProject(String user, String scene)
	{
		File dir = userDir(user);
		if (scene.isEmpty() || resolve(user, scene) == null)
			return "0";
		Job top = jobForScene(user, scene);
		if (top != null)
			cancel(top, true);
		queuedFor(user).remove(scene);
		for (String ext : new String[] { "", ".cfg", ".jpg", ".id", ".multiid", ".ischecked", ".uploadstarted", ".queued",
				".rebzip", ".idlocked", ".packing", ".packingfinished" })
			new File(dir, scene + ext).delete();
		deleteTree(outputDir(user, scene));
		deleteTree(new File(new File(dir, "temprender"), scene));
		return new File(dir, scene).exists() ? "0" : "1";
	}

	private String deleteFiles(String user, String list)
	{
		int n = 0;
		for (String rel : list.split(";"))
		{
			File f = rel.isEmpty() ? null : resolve(user, rel);
			if (f != null && !f.equals(userDir(user).getAbsoluteFile()) && f.exists())
			{
				deleteTree(f);
				n++;
			}
		}
		return Integer.toString(n);
	}

	private static void deleteTree(File f)
	{
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		f.delete();
	}

	/**
	 * The farm's texture cache, shared by all users and keyed by checksum: "1" when the cached
	 * copy was put in place (the upload then finds it complete), "2" when the file is not cached
	 * yet (the program moves it to the cache after uploading), "0" otherwise.
	 */
	private String textureCacheLookup(String user, String rel, String checksum) throws IOException
	{
		File f = resolve(user, rel);
		if (f == null || checksum.isEmpty())
			return "0";
		String cached = m_texCache.get(checksum.toUpperCase());
		if (cached == null || !new File(cached).isFile())
			return "2";
		if (!f.isFile())
		{
			f.getParentFile().mkdirs();
			Files.copy(new File(cached).toPath(), f.toPath());
		}
		return "1";
	}

	private String textureCacheMove(String user, String rel, String checksum) throws IOException
	{
		File f = resolve(user, rel);
		if (f == null || !f.isFile() || !md5(f, Long.MAX_VALUE).equalsIgnoreCase(checksum))
			return "0";
		// Cached copies stay on disk under .farm/texcache, but the checksum index lives only in
		// m_texCache. After a restart every lookup answers "2" until the file is moved to the
		// cache again.
		File cache = new File(new File(m_dataDir, ".farm"), "texcache");
		cache.mkdirs();
		File copy = new File(cache, checksum.toUpperCase());
		if (!copy.isFile())
			Files.copy(f.toPath(), copy.toPath());
		m_texCache.put(checksum.toUpperCase(), copy.getPath());
		return "1";
	}

	/** For an account that never paid: a copy of a result image with an overlay, "<base>_overlaid.<ext>". */
	private String generateOverlay(String user, Account acct, String rel) throws IOException
	{
		File f = resolve(user, rel);
		if (acct.paid || f == null || !f.isFile())
			return "0";
		BufferedImage img = ImageIO.read(f);
		if (img == null)
			return "0";
		int dot = f.getName().lastIndexOf('.');
		String name = dot < 0 ? f.getName() + "overlaid" : f.getName().substring(0, dot) + "_overlaid" + f.getName().substring(dot);
		String fmt = dot < 0 ? "png" : f.getName().substring(dot + 1).toLowerCase();
		BufferedImage copy = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = copy.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.setColor(Color.RED);
		g.drawLine(0, 0, img.getWidth(), img.getHeight());
		g.drawLine(0, img.getHeight(), img.getWidth(), 0);
		g.drawString("PREVIEW - NOT PAID", 4, img.getHeight() / 2);
		g.dispose();
		return ImageIO.write(copy, fmt.equals("jpg") ? "jpeg" : fmt, new File(f.getParentFile(), name)) ? "1" : "0";
	}

	private String saveTestResults(String user, String results) throws IOException
	{
		File dir = new File(userDir(user), "testresults");
		dir.mkdirs();
		write(new File(dir, "testresults_" + System.currentTimeMillis() + ".txt"), results);
		return "1";
	}

	// ---------------------------------------------------------------- images

	private void image(HttpExchange ex, String user, Map<String, String> p) throws IOException
	{
		String action = p.get("action");
		File f = resolve(user, "output/" + p.getOrDefault("scene", "") + "/" + p.getOrDefault("pic", ""));
		File out = resolve(user, "output/" + p.getOrDefault("scene", ""));
		if (f == null || out == null || !f.isFile() || !f.getPath().startsWith(out.getPath() + File.separator))
		{
			reply(ex, 404, "ERROR no such output file");
			return;
		}
		BufferedImage img = action.equals("fullpreview") ? null : ImageIO.read(f);
		if (img == null)
		{
			reply(ex, 200, Files.readAllBytes(f.toPath()), "application/octet-stream");
			return;
		}
		if (action.equals("subpreview"))
		{
			// a quarter-size section around the clicked point (fractions of the image, or pixels)
			double px = parseDouble(p.get("posx"), 0.5), py = parseDouble(p.get("posy"), 0.5);
			int w = Math.max(1, img.getWidth() / 4), h = Math.max(1, img.getHeight() / 4);
			int cx = (int) (px <= 1 ? px * img.getWidth() : px), cy = (int) (py <= 1 ? py * img.getHeight() : py);
			int x = Math.max(0, Math.min(img.getWidth() - w, cx - w / 2)), y = Math.max(0, Math.min(img.getHeight() - h, cy - h / 2));
			img = img.getSubimage(x, y, w, h);
		}
		else
		{
			double s = Math.min(1.0, Math.min(250.0 / img.getWidth(), 200.0 / img.getHeight()));
			BufferedImage small = blank(Math.max(1, (int) (img.getWidth() * s)), Math.max(1, (int) (img.getHeight() * s)));
			Graphics2D g = small.createGraphics();
			g.drawImage(img, 0, 0, small.getWidth(), small.getHeight(), null);
			g.dispose();
			img = small;
		}
		reply(ex, 200, png(img), "image/png");
	}

	private BufferedImage machineScreenshot(int machine)
	{
		BufferedImage img = blank(320, 240);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.BLACK);
		g.drawString("render machine " + machine, 10, 20);
		int y = 40;
		for (Job j : m_jobs.values())
			if (j.subs.isEmpty() && j.started && !j.paused && !j.finished && y < 230)
			{
				g.drawString(j.scene + (j.layer != null ? " / " + j.layer : "") + ": " + j.done.size() + "/" + j.frames.size(), 10, y);
				y += 16;
			}
		g.dispose();
		return img;
	}

	/**
	 * A rendered frame: a plain grey pattern that differs per frame, so the file has about the
	 * size of a small real image (the program's automatic download skips files under 2000 bytes).
	 */
	private static BufferedImage frameImage(int frame)
	{
		BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
			{
				int v = ((x * 7) ^ (y * 13) ^ (frame * 29)) & 0xff;
				img.setRGB(x, y, (v << 16) | (v << 8) | v);
			}
		return img;
	}

	private static BufferedImage blank(int w, int h)
	{
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.dispose();
		return img;
	}

	private static byte[] png(BufferedImage img) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- plug-ins

	/** Finds the placeholder plug-in folder: property farm.plugins, else stubs/farm/plugins above. */
	private File findPluginsSource()
	{
		String prop = System.getProperty("farm.plugins", "");
		if (!prop.isEmpty())
			return new File(prop);
		List<File> starts = new ArrayList<File>();
		starts.add(new File(System.getProperty("user.dir")).getAbsoluteFile());
		try
		{
			starts.add(new File(FarmStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		}
		catch (Exception e)
		{
		}
		for (File s : starts)
			for (File d = s; d != null; d = d.getParentFile())
				if (new File(d, "stubs/farm/plugins").isDirectory())
					return new File(d, "stubs/farm/plugins");
		return new File("stubs/farm/plugins");
	}

	/**
	 * plugins.zip: the host-application plug-ins; plugins2.zip: the renderer tools (maxwell/,
	 * indigo/), whose launch scripts get the current java and class path written in. A zip's
	 * version is the newest modification time (seconds) of its files.
	 */
	private void buildPluginZips() throws IOException
	{
		m_pluginsSrc = findPluginsSource();
		File[] dirs = m_pluginsSrc.listFiles();
		if (dirs == null)
			dirs = new File[0];
		Arrays.sort(dirs);
		for (int z = 0; z < 2; z++)
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			long newest = 1;
			try (ZipOutputStream zip = new ZipOutputStream(bytes))
			{
				for (File d : dirs)
				{
					boolean tools = d.getName().equals("maxwell") || d.getName().equals("indigo");
					if (d.isDirectory() && tools == (z == 1))
						newest = Math.max(newest, zipTree(zip, d, d.getName() + "/"));
				}
			}
			m_pluginZips[z] = bytes.toByteArray();
			m_pluginVersions[z] = newest / 1000;
		}
	}

	private long zipTree(ZipOutputStream zip, File dir, String prefix) throws IOException
	{
		long newest = 0;
		File[] files = dir.listFiles();
		Arrays.sort(files);
		for (File f : files)
		{
			if (f.isDirectory())
			{
				newest = Math.max(newest, zipTree(zip, f, prefix + f.getName() + "/"));
				continue;
			}
			newest = Math.max(newest, f.lastModified());
			byte[] data = Files.readAllBytes(f.toPath());
			String text = new String(data, StandardCharsets.UTF_8);
			if (text.startsWith("#!") && text.contains("__java__"))
				data = text.replace("__java__", new File(System.getProperty("java.home"), "bin/java").getPath())
					.replace("__classpath__", System.getProperty("java.class.path")).getBytes(StandardCharsets.UTF_8);
			zip.putNextEntry(new ZipEntry(prefix + f.getName()));
			zip.write(data);
			zip.closeEntry();
		}
		return newest;
	}

	// ---------------------------------------------------------------- FTP

	/** Password of the FTPS key store, which the program takes as its trust store. */
	public static final String TRUST_PASSWORD = "farm-stand-in";

	/** The FTPS key store (made at start with keytool, a self-signed key for 127.0.0.1). */
	public File getTrustStore()
	{
		return new File(new File(m_dataDir, ".farm"), "ftps.p12");
	}

	private void startFtp(int ftpPort, int ftpsPort) throws Exception
	{
		File own = new File(m_dataDir, ".farm");
		own.mkdirs();
		FtpServerFactory sf = new FtpServerFactory();

		PropertiesUserManagerFactory umf = new PropertiesUserManagerFactory();
		File users = new File(own, "ftpusers.properties");
		write(users, "");
		umf.setFile(users);
		umf.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		UserManager um = umf.createUserManager();
		for (Map.Entry<String, Account> e : m_accounts.entrySet())
		{
			BaseUser u = new BaseUser();
			u.setName(e.getKey());
			u.setPassword(e.getValue().password);
			u.setHomeDirectory(userDir(e.getKey()).getPath());
			List<Authority> auth = new ArrayList<Authority>();
			auth.add(new WritePermission());
			auth.add(new ConcurrentLoginPermission(0, 0));
			u.setAuthorities(auth);
			um.save(u);
		}
		sf.setUserManager(um);
		ConnectionConfigFactory ccf = new ConnectionConfigFactory();
		ccf.setMaxLogins(100);
		ccf.setAnonymousLoginEnabled(false);
		sf.setConnectionConfig(ccf.createConnectionConfig());
		NativeFileSystemFactory fsf = new NativeFileSystemFactory();
		fsf.setCreateHome(true);
		sf.setFileSystem(fsf);

		ListenerFactory plain = new ListenerFactory();
		plain.setServerAddress("127.0.0.1");
		plain.setPort(ftpPort);
		plain.setDataConnectionConfiguration(dataConfig(null));
		sf.addListener("default", plain.createListener());

		// a fixed password: the program trusts this key store (javax.net.ssl.trustStore, see getTrustStore)
		String pw = TRUST_PASSWORD;
		File ks = getTrustStore();
		ks.delete();
		// A new self-signed key is generated on every start, after the old store is deleted. A
		// client has to trust the store of this very run, which is why main prints its path and
		// password.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-alias", "farm", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
				"-keystore", ks.getPath(), "-storepass", pw, "-keypass", pw, "-noprompt")
			.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0 || !ks.isFile())
			throw new IOException("keytool failed: " + out);
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(ks);
		ssl.setKeystoreType("PKCS12");
		ssl.setKeystorePassword(pw);
		ssl.setKeyPassword(pw);
		ListenerFactory secure = new ListenerFactory();
		secure.setServerAddress("127.0.0.1");
		secure.setPort(ftpsPort);
		secure.setSslConfiguration(ssl.createSslConfiguration());
		secure.setImplicitSsl(false);
		secure.setDataConnectionConfiguration(dataConfig(ssl));
		sf.addListener("ftps", secure.createListener());

		m_ftp = sf.createServer();
		m_ftp.start();
		m_ftpPort = sf.getListener("default").getPort();
		m_ftpsPort = sf.getListener("ftps").getPort();
	}

	private static org.apache.ftpserver.DataConnectionConfiguration dataConfig(SslConfigurationFactory ssl)
	{
		DataConnectionConfigurationFactory dcf = new DataConnectionConfigurationFactory();
		dcf.setPassiveAddress("127.0.0.1");
		dcf.setPassiveExternalAddress("127.0.0.1");
		if (ssl != null)
			dcf.setSslConfiguration(ssl.createSslConfiguration());
		return dcf.createDataConnectionConfiguration();
	}

	// ---------------------------------------------------------------- small helpers

	/** The program's own version (main.Config.currentVersion), read without linking to it. */
	private static String programVersion()
	{
		try
		{
			return (String) Class.forName("main.Config", false, FarmStandIn.class.getClassLoader()).getField("currentVersion").get(null);
		}
		catch (Throwable e)
		{
			return "0";
		}
	}

	/** ini file: section -> key -> value, names lower-cased, the last value of a key wins. */
	static Map<String, Map<String, String>> readIni(File f)
	{
		Map<String, Map<String, String>> ini = new HashMap<String, Map<String, String>>();
		Map<String, String> sec = ini.computeIfAbsent("", k -> new HashMap<String, String>());
		for (String line : read(f).split("\r?\n"))
		{
			line = line.trim();
			if (line.startsWith("[") && line.endsWith("]"))
				sec = ini.computeIfAbsent(line.substring(1, line.length() - 1).trim().toLowerCase(), k -> new HashMap<String, String>());
			else if (line.contains("=") && !line.startsWith(";") && !line.startsWith("#"))
				sec.put(line.substring(0, line.indexOf('=')).trim().toLowerCase(), line.substring(line.indexOf('=') + 1).trim());
		}
		return ini;
	}

	static String read(File f)
	{
		try
		{
			return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
		}
		catch (IOException e)
		{
			return "";
		}
	}

	static void write(File f, String text) throws IOException
	{
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Lower-case hex MD5 of the first limit bytes of a file (the form of Utils.getMd5FromFile). */
	static String md5(File f, long limit)
	{
		try (InputStream in = new FileInputStream(f))
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[65536];
			long left = limit;
			for (int n; left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0; left -= n)
				md.update(buf, 0, n);
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest())
				sb.append(String.format("%02x", b));
			return sb.toString();
		}
		catch (Exception e)
		{
			return "";
		}
	}

	private static String fmt(double d)
	{
		String s = String.format(Locale.ROOT, "%.2f", d);
		return s.equals("-0.00") ? "0.00" : s;
	}

	private static double parseDouble(String s, double def)
	{
		try
		{
			return s == null ? def : Double.parseDouble(s.trim());
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	private static int intParam(Map<String, String> p, String key, int def)
	{
		return (int) parseDouble(p.get(key), def);
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 5)
		{
			System.err.println("usage: FarmStandIn <httpPort> <ftpPort> <ftpsPort> <dataDir> <user:password> [<user:password>...]");
			System.exit(2);
		}
		Map<String, String> accounts = new LinkedHashMap<String, String>();
		for (int i = 4; i < args.length; i++)
		{
			int c = args[i].indexOf(':');
			if (c <= 0)
			{
				System.err.println("account must be user:password: " + args[i]);
				System.exit(2);
			}
			accounts.put(args[i].substring(0, c), args[i].substring(c + 1));
		}
		FarmStandIn farm = new FarmStandIn(new File(args[3]), accounts);
		farm.start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
		System.out.println("farm stand-in: http 127.0.0.1:" + farm.getHttpPort() + " ftp 127.0.0.1:" + farm.getFtpPort()
			+ " ftps 127.0.0.1:" + farm.getFtpsPort() + " data " + new File(args[3]).getAbsolutePath());
		System.out.println("program: -Dfarm.host=127.0.0.1:" + farm.getHttpPort() + " -Djavax.net.ssl.trustStore="
				+ farm.getTrustStore() + " -Djavax.net.ssl.trustStorePassword=" + TRUST_PASSWORD);
		Thread.currentThread().join();
	}
}
