package utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.swt.graphics.ImageData;

import main.Config;
import main.Main;
import main.RebusManager;
import main.SettingsData;
import project.Project;

/**
 * Static helpers used all over the program: the string table, HTTP, files and zip, hashes, the
 * host-application plug-in folders, value checks and the farm's own wire formats. Stateless and
 * safe to call from any thread.
 */
public class Utils {

	/** Called while a download runs: bytes so far and the total length (-1 when unknown). */
	public interface ProgressCallback {
		void callback(int cnt, int length);
	}

	/** Timeouts (ms) of the requests that do not pass their own. */
	private static final int CONNECT_TIMEOUT = 30000;
	/**
	 * Ten minutes for reads. Connecting is capped at CONNECT_TIMEOUT in openConnection.
	 */
	private static final int READ_TIMEOUT = 600000;

	/** Name of the program's own folder inside a host application's plug-in folder. */
	private static final String PLUG_FOLDER = "render_farm";

	/** Salt of the manager.ini password encoding. */
	private static final byte[] PW_SALT = "f4rm-m4n4g3r-1n1".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Per-language cache. Two threads may load the same table at once, and the last put wins with
	 * identical content.
	 */
	private static final Map<String, Properties> m_tables = new ConcurrentHashMap<String, Properties>();

	private Utils() {
	}

	// ******
	// Strings
	// ******

	/**
	 * The text of key in the selected language (strings/strings_<lang>.properties), else in English,
	 * else the key itself.
	 */
	public static String getRes(String key) {
		if (key == null)
			return "";
		String lang = null;
		RebusManager rm = Main.rebusManager;
		if (rm != null)
			lang = rm.getLanguage();
		// English is the fallback below, so it is not looked up twice.
		if (lang != null && lang.length() > 0 && !lang.equals("en")) {
			String st = getTable(lang).getProperty(key);
			if (st != null)
				return st;
		}
		// A key missing everywhere comes back as itself: getRes("xyz") gives "xyz".
		return getTable("en").getProperty(key, key);
	}

	private static Properties getTable(String lang) {
		Properties props = m_tables.get(lang);
		if (props != null)
			return props;
		props = new Properties();
		InputStream in = getResource("strings/strings_" + lang + ".properties");
		// A missing language file is cached as an empty table, so it is not searched for again.
		if (in != null) {
			try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
				props.load(r);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		m_tables.put(lang, props);
		return props;
	}

	private static InputStream getResource(String name) {
		ClassLoader cl = Utils.class.getClassLoader();
		InputStream in = (cl != null) ? cl.getResourceAsStream(name) : null;
		// Falls back to the system loader when the class loader finds nothing or is null.
		return (in != null) ? in : ClassLoader.getSystemResourceAsStream(name);
	}

	/** Copies the bundled image img/<resName> to destPath; false when it is missing or not written. */
	public static boolean writeResourceImage(String resName, String destPath) {
		InputStream in = getResource("img/" + resName);
		if (in == null)
			return false;
		try {
			copyFile(in, new File(destPath));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	// ******
	// Network
	// ******

	/** GET of url; the body, or "" on any failure. */
	public static String getUrlResult(String url) {
		return getUrlResult(url, null, READ_TIMEOUT);
	}

	/** POST of the name/value pairs params (name, value, name, value ...); "" on any failure. */
	public static String getUrlResult(String url, String[] params) {
		return getUrlResult(url, params, READ_TIMEOUT);
	}

	/**
	 * POST of the URL-encoded name/value pairs (a GET when there are none) with the given timeout
	 * in ms. Returns the UTF-8 body without its trailing line breaks, or "" on any failure.
	 */
	public static String getUrlResult(String url, String[] params, int timeoutMs) {
		try {
			HttpURLConnection con = openConnection(url, timeoutMs);
			post(con, params);
			// Any status outside 200..299 counts as failure: 404 / 100 is 4.
			if (con.getResponseCode() / 100 != 2) {
				con.disconnect();
				return "";
			}
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			try (InputStream in = con.getInputStream()) {
				in.transferTo(buf);
			}
			String st = buf.toString(StandardCharsets.UTF_8);
			int end = st.length();
			// Only line breaks at the very end are removed: "1.2\r\n" gives "1.2", and inner
			// breaks stay.
			while (end > 0 && (st.charAt(end - 1) == '\n' || st.charAt(end - 1) == '\r'))
				end--;
			return st.substring(0, end);
		} catch (Exception e) {
			// Every failure gives "", so callers cannot tell a failure from an empty body.
			return "";
		}
	}

	/** Sends the URL-encoded name/value pairs params (name, value, ...) as a POST; none: a GET. */
	private static void post(HttpURLConnection con, String[] params) throws IOException {
		// Null or empty params leave the request a GET.
		if (params != null && params.length > 0) {
			StringBuilder sb = new StringBuilder();
			// A trailing name without a value is dropped: {"a", "1", "b"} sends "a=1".
			for (int i = 0; i + 1 < params.length; i += 2) {
				if (sb.length() > 0)
					sb.append('&');
				sb.append(encodeUrl(params[i])).append('=').append(encodeUrl(params[i + 1]));
			}
			byte[] body = sb.toString().getBytes(StandardCharsets.UTF_8);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The exact body length is sent as Content-Length, and the body is streamed without
			// extra buffering.
			con.setFixedLengthStreamingMode(body.length);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body);
			}
		}
	}

	/** Downloads url to localPath; false (and no partial file) on failure. */
	public static boolean downloadFile(String url, String localPath) {
		return downloadFile(url, null, localPath, null);
	}

	/** Downloads url to localPath, telling cb (if not null) the progress on the calling thread. */
	public static boolean downloadFile(String url, String localPath, ProgressCallback cb) {
		return downloadFile(url, null, localPath, cb);
	}

	/**
	 * Downloads url, POSTing the name/value pairs params (null: a GET), to localPath, telling cb
	 * (if not null) the progress on the calling thread; false (and no partial file) on failure.
	 */
	public static boolean downloadFile(String url, String[] params, String localPath, ProgressCallback cb) {
		File f = new File(localPath);
		try {
			HttpURLConnection con = openConnection(url, READ_TIMEOUT);
			post(con, params);
			if (con.getResponseCode() / 100 != 2) {
				con.disconnect();
				return false;
			}
			// -1 when the server sends no length, passed to the callback as it is.
			int length = con.getContentLength();
			try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(f)) {
				byte[] buf = new byte[65536];
				int cnt = 0;
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					cnt += n;
					if (cb != null)
						cb.callback(cnt, length);
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception deletes the file at localPath, including one that was there before the
			// call. A non-2xx reply returns earlier and leaves it.
			f.delete();
			return false;
		}
	}

	/** Downloads and decodes an image. */
	public static ImageData getUrlImage(String url) throws IOException {
		// CONNECT_TIMEOUT also serves as the read timeout here: 30 seconds.
		HttpURLConnection con = openConnection(url, CONNECT_TIMEOUT);
		if (con.getResponseCode() / 100 != 2)
			throw new IOException("HTTP " + con.getResponseCode() + " for " + url);
		try (InputStream in = con.getInputStream()) {
			return new ImageData(in);
		}
	}

	/** URL-encodes s as UTF-8; null gives "". */
	public static String encodeUrl(String s) {
		// Form encoding, so a space becomes '+'.
		return (s == null) ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** Opens url through the proxy of manager.ini [proxy], if one is set. */
	private static HttpURLConnection openConnection(String url, int timeoutMs) throws IOException {
		Proxy proxy = Proxy.NO_PROXY;
		String auth = null;
		RebusManager rm = Main.rebusManager;
		if (rm != null && rm.getProxyHost() != null && rm.getProxyHost().length() > 0) {
			// A proxy type containing "socks" in any case selects SOCKS; anything else is an HTTP
			// proxy.
			boolean socks = rm.getProxyType() != null && rm.getProxyType().toLowerCase().contains("socks");
			proxy = new Proxy(socks ? Proxy.Type.SOCKS : Proxy.Type.HTTP,
					new InetSocketAddress(rm.getProxyHost(), rm.getProxyPort()));
			final String user = rm.getProxyUser();
			final String pass = rm.getProxyPass() == null ? "" : rm.getProxyPass();
			if (user != null && user.length() > 0) {
				if (socks) {
					// SOCKS credentials can only come from the JVM-wide default Authenticator. It
					// is replaced on each call and answers proxy requests only.
					Authenticator.setDefault(new Authenticator() {
						protected PasswordAuthentication getPasswordAuthentication() {
							if (getRequestorType() == RequestorType.PROXY)
								return new PasswordAuthentication(user, pass.toCharArray());
							return null;
						}
					});
				} else {
					// An HTTP proxy takes the credentials as a Basic header on each request.
					auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
				}
			}
		}
		URLConnection uc = new URL(url).openConnection(proxy);
		// Rejects file:, ftp: and similar URLs. HTTPS connections pass, since they extend
		// HttpURLConnection.
		if (!(uc instanceof HttpURLConnection))
			throw new IOException("not an HTTP URL: " + url);
		HttpURLConnection con = (HttpURLConnection) uc;
		// Connecting waits at most 30 s, even when the read timeout is 10 minutes.
		con.setConnectTimeout(Math.min(timeoutMs, CONNECT_TIMEOUT));
		con.setReadTimeout(timeoutMs);
		// Every reply comes from the server, never from a cache.
		con.setUseCaches(false);
		if (auth != null)
			con.setRequestProperty("Proxy-Authorization", auth);
		return con;
	}

	// ******
	// Files
	// ******

	/** Binary copy of src over dst. */
	public static void copyFile(File src, File dst) throws IOException {
		copyFile(new FileInputStream(src), dst);
	}

	/** Writes the stream to dst (overwriting it) and closes the stream. */
	public static void copyFile(InputStream src, File dst) throws IOException {
		// The stream is closed even when writing fails.
		try (InputStream in = src; OutputStream out = new FileOutputStream(dst)) {
			in.transferTo(out);
		}
	}

	/** Copies the folder srcDir into dstDir recursively, creating folders and overwriting files. */
	public static void copyDirectory(File srcDir, File dstDir) throws IOException {
		File[] children = srcDir.listFiles();
		// null for a missing, unreadable or non-folder path.
		if (children == null)
			throw new IOException("no such folder: " + srcDir);
		if (!dstDir.isDirectory() && !dstDir.mkdirs())
			throw new IOException("could not create " + dstDir);
		for (File child : children) {
			File dst = new File(dstDir, child.getName());
			if (child.isDirectory())
				copyDirectory(child, dst);
			else
				copyFile(child, dst);
		}
	}

	/** Deletes dir and everything in it; true when it is gone (or never existed). */
	public static boolean deleteDirectoryRecursive(File dir) {
		if (dir == null)
			return true;
		// A plain file has no children and is deleted directly. The result of each delete is
		// ignored, and only the final check counts.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory())
					deleteDirectoryRecursive(child);
				else
					child.delete();
			}
		}
		dir.delete();
		return !dir.exists();
	}

	/** The text of a file in the platform charset, line breaks kept; "" when it cannot be read. */
	public static String getFileContents(String path) {
		try (InputStream in = new FileInputStream(path)) {
			return new String(in.readAllBytes(), Charset.defaultCharset());
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Zips localFile into localFile + ".zip", one entry named like the last part of remoteFile
	 * (the name the farm unpacks it to).
	 */
	public static void packFile(String localFile, String remoteFile) throws IOException {
		// The part after the last '/' or '\': "jobs/a/scene.c4d" gives "scene.c4d". A remote name
		// ending in a separator falls back to the local file's name.
		String name = (remoteFile == null) ? "" : remoteFile.substring(Math.max(remoteFile.lastIndexOf('/'), remoteFile.lastIndexOf('\\')) + 1);
		if (name.length() == 0)
			name = new File(localFile).getName();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(localFile + ".zip"));
				InputStream in = new FileInputStream(localFile)) {
			zip.putNextEntry(new ZipEntry(name));
			in.transferTo(zip);
			zip.closeEntry();
		}
	}

	/** Extracts every entry of the zip into the zip's folder, creating sub-folders and overwriting. */
	public static void unPackFile(String zipPath) throws IOException {
		File dir = new File(zipPath).getAbsoluteFile().getParentFile();
		// The separator is added so that a sibling such as <dir>other does not pass as inside
		// <dir>.
		String root = dir.getCanonicalPath() + File.separator;
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File f = new File(dir, entry.getName());
				// An entry leading out of the folder, for example through "../", stops extraction.
				// Files written before it stay.
				if (!f.getCanonicalPath().startsWith(root))
					throw new IOException("zip entry outside the target folder: " + entry.getName());
				if (entry.isDirectory()) {
					f.mkdirs();
				} else {
					f.getParentFile().mkdirs();
					try (OutputStream out = new FileOutputStream(f)) {
						zip.transferTo(out);
					}
					// zip keeps no file modes: scripts (the plug-ins' tools) are made runnable
					try (InputStream in = new FileInputStream(f)) {
						// A "#!" start marks a script.
						if (in.read() == '#' && in.read() == '!')
							f.setExecutable(true);
					}
				}
			}
		}
	}

	/** False for the file types listed in Config.dontZipFile (already compressed), else true. */
	public static boolean hasToZipFile(String filename) {
		String name = new File(filename).getName();
		int dot = name.lastIndexOf('.');
		if (dot < 0)
			return true;
		// Compared in lower case, so Config.dontZipFile entries must be lower case without the
		// dot: "a.JPG" gives "jpg". A name without a dot is always zipped.
		String ext = name.substring(dot + 1).toLowerCase();
		return !Arrays.asList(Config.dontZipFile).contains(ext);
	}

	/** Lower-case hex MD5 of the whole file; "" when it cannot be read. */
	public static String getMd5FromFile(String path) {
		return getMd5FromFile(path, Integer.MAX_VALUE);
	}

	/** Lower-case hex MD5 of the first maxBytes bytes of the file (all of a shorter file). */
	public static String getMd5FromFile(String path, int maxBytes) {
		try (InputStream in = new FileInputStream(path)) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[65536];
			// A long, so the countdown stays exact. With maxBytes 100000 the reads take 65536 and
			// then 34464 bytes.
			long left = maxBytes;
			int n;
			while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
				md.update(buf, 0, n);
				left -= n;
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest())
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Extra step for Maxwell scenes older than 1.8: every scene must have arrived, non-empty, in
	 * texFolder, where the farm renders it from.
	 */
	public static boolean copyMxwExtraFiles(Vector<File> mxsFiles, String texFolder) {
		if (mxsFiles == null || texFolder == null)
			return false;
		File tex = new File(texFolder);
		for (File f : mxsFiles) {
			File inTex = new File(tex, f.getName());
			// Returns false at the first scene missing or empty in texFolder. An empty list gives
			// true.
			if (!inTex.isFile() || inTex.length() == 0)
				return false;
		}
		return true;
	}

	/** True when a file can be created in dir. */
	public static boolean isLocalFolderWritable(String dir) {
		if (dir == null || !new File(dir).isDirectory())
			return false;
		try {
			// Succeeds only when a file can be both created and removed again.
			File f = File.createTempFile("write", ".tmp", new File(dir));
			return f.delete();
		} catch (Exception e) {
			return false;
		}
	}

	// ******
	// Platform
	// ******

	/** The folder of the running jar, or the working folder when run from class folders. */
	public static String getAppDir() {
		try {
			File f = new File(Utils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			// A jar is a file, and its folder is returned. A class folder falls through to the
			// working folder.
			if (f.isFile())
				return f.getAbsoluteFile().getParent();
		} catch (Exception e) {
		}
		return new File(System.getProperty("user.dir")).getAbsolutePath();
	}

	/** Full path of the program file: the .exe on Windows, else the jar. */
	public static String getAppPath() {
		// Any non-Windows system, including an unknown one, uses the Mac program file.
		return getAppDir() + File.separator + (getOs() == RebusManager.OS.WIN ? Config.mainfileWin : Config.mainfileMac);
	}

	public static RebusManager.OS getOs() {
		String os = System.getProperty("os.name", "").toLowerCase();
		if (os.startsWith("windows"))
			return RebusManager.OS.WIN;
		if (os.startsWith("mac") || os.contains("darwin"))
			return RebusManager.OS.MAC;
		return RebusManager.OS.UNKNOWN;
	}

	/** True on a 64-bit Windows, also when this JVM is a 32-bit one. */
	public static boolean is64BitWinSystem() {
		if (getOs() != RebusManager.OS.WIN)
			return false;
		String arch = System.getenv("PROCESSOR_ARCHITECTURE");
		// Set for a 32-bit process on a 64-bit Windows, where PROCESSOR_ARCHITECTURE reports the
		// 32-bit value.
		String wow = System.getenv("PROCESSOR_ARCHITEW6432");
		return (arch != null && arch.endsWith("64")) || (wow != null && wow.endsWith("64"))
				|| System.getProperty("os.arch", "").contains("64");
	}

	/** One line about the processor, e.g. "cpus:8;arch:amd64;os:Linux 6.1;". */
	public static String getCpuData() {
		return "cpus:" + Runtime.getRuntime().availableProcessors() + ";arch:" + System.getProperty("os.arch", "")
				+ ";os:" + System.getProperty("os.name", "") + " " + System.getProperty("os.version", "") + ";";
	}

	// ******
	// Host applications. Each check goes by the selected file's name (an executable, an .app
	// bundle or Maya's maya.env); the plug-in folders follow the application's folder layout.
	// ******

	private static boolean hasName(String path, String... names) {
		if (path == null || path.length() == 0)
			return false;
		String name = new File(path).getName();
		for (String n : names) {
			if (name.equalsIgnoreCase(n))
				return true;
		}
		return false;
	}

	/** The folder holding the selected executable or bundle. */
	private static File appFolder(String path) {
		File f = new File(path).getAbsoluteFile().getParentFile();
		// A path with no parent is used as it stands.
		return (f == null) ? new File(path) : f;
	}

	/** The child of dir called name, matched without case if one exists. */
	private static File child(File dir, String name) {
		String[] names = dir.list();
		if (names != null) {
			for (String n : names) {
				if (n.equalsIgnoreCase(name))
					return new File(dir, n);
			}
		}
		// Without a match the name is used as given, so callers get a path that may not exist yet.
		return new File(dir, name);
	}

	public static boolean isC4DPath(String path) {
		return hasName(path, "c4d.exe", "CINEMA 4D 64 Bit.exe", "CINEMA 4D.exe", "CINEMA4D.exe", "CINEMA 4D.app");
	}

	public static boolean isMaxPath(String path) {
		return hasName(path, "3dsmax.exe");
	}

	public static boolean isMayaPath(String path) {
		return hasName(path, "maya.env");
	}

	public static boolean isXSIPath(String path) {
		return hasName(path, "xsi.exe");
	}

	public static boolean isLightwavePath(String path) {
		return hasName(path, "lightwav.exe", "layout.exe", "Layout.app", "Lightwav.app", "Lightwave.app");
	}

	public static boolean isModoPath(String path) {
		return hasName(path, "modo.exe", "modo.app");
	}

	public static boolean isBlenderPath(String path) {
		return hasName(path, "blender.exe", "blender.app");
	}

	/** Maxwell's command-line renderer. */
	public static boolean isMxclPath(String path) {
		return hasName(path, "mxcl.exe", "mxcl", "mxcl.app");
	}

	/** Indigo's main program; its console (dlg_import_filter_indigo_console_*) sits beside it. */
	public static boolean isIndigoPath(String path) {
		return hasName(path, "indigo.exe", "indigo", "indigo.app", "Indigo Renderer.app");
	}

	/** True when a path from older settings points at a Maya program instead of a maya.env. */
	public static boolean hasInvalidMayaPath(SettingsData s) {
		if (s == null || s.paths == null)
			return false;
		for (String path : s.paths) {
			String name = new File(path).getName().toLowerCase();
			// For example "maya.exe" or "mayabatch" from older settings.
			if (name.startsWith("maya") && !name.equals("maya.env"))
				return true;
		}
		return false;
	}

	/** <C4D folder>/plugins/<plug-in>: the plug-in folder of the installation. */
	public static String getC4DPlugPath(String path) {
		return new File(child(appFolder(path), "plugins"), PLUG_FOLDER).getPath();
	}

	/**
	 * The plug-in folders of the per-user preference folders of this installation
	 * (MAXON/<install folder name>_<id>/plugins/<plug-in> under AppData or Library/Preferences);
	 * empty when there are none.
	 */
	public static String[] getC4DPlugPaths(String path) {
		// The underscore keeps folder "X" from matching "X2_<id>".
		String install = appFolder(path).getName() + "_";
		String home = System.getProperty("user.home");
		List<File> roots = new ArrayList<File>();
		if (System.getenv("APPDATA") != null)
			roots.add(new File(System.getenv("APPDATA"), "MAXON"));
		roots.add(new File(home, "AppData" + File.separator + "Roaming" + File.separator + "MAXON"));
		roots.add(new File(home, "Library" + File.separator + "Preferences" + File.separator + "MAXON"));
		List<String> result = new ArrayList<String>();
		for (File root : roots) {
			File[] prefs = root.listFiles();
			if (prefs == null)
				continue;
			for (File pref : prefs) {
				String p = new File(child(pref, "plugins"), PLUG_FOLDER).getPath();
				// The same path string reached through APPDATA and through the home folder is
				// added once.
				if (pref.isDirectory() && pref.getName().startsWith(install) && !result.contains(p))
					result.add(p);
			}
		}
		return result.toArray(new String[0]);
	}

	/** Removes the plug-in from the installation folder once per-user folders take it. */
	public static void deleteOldC4DPlugPath(String path) {
		// Only deleted once at least one per-user folder exists, so the plug-in is never left
		// without a place.
		if (getC4DPlugPaths(path).length > 0)
			deleteDirectoryRecursive(new File(getC4DPlugPath(path)));
	}

	/** <3ds Max folder>/scripts/<plug-in>. */
	public static String getMaxPlugPath(String path) {
		return new File(child(appFolder(path), "scripts"), PLUG_FOLDER).getPath();
	}

	/** Earlier places of the 3ds Max plug-in, to be removed. */
	public static String[] getMaxPlugPaths(String path) {
		File dir = appFolder(path);
		return new String[] {
				new File(child(dir, "plugins"), PLUG_FOLDER).getPath(),
				new File(child(child(dir, "scripts"), "startup"), PLUG_FOLDER).getPath() };
	}

	public static void deleteOldMaxPlugPath(String dest) {
		if (dest != null && dest.length() > 0)
			deleteDirectoryRecursive(new File(dest));
	}

	/** <folder of maya.env>/scripts/<plug-in>; Maya's userSetup.py goes into its parent. */
	public static String getMayaPlugPath(String mayaEnvPath) {
		return new File(child(appFolder(mayaEnvPath), "scripts"), PLUG_FOLDER).getPath();
	}

	/** <XSI>/Application/Plugins for <XSI>/Application/bin/xsi.exe. */
	public static String getXSIPlugPath(String path) {
		File bin = appFolder(path);
		File application = bin.getParentFile() == null ? bin : bin.getParentFile();
		return child(application, "Plugins").getPath();
	}

	/** <LightWave>/Plugins/<plug-in>, the program being in <LightWave>/bin or in <LightWave>. */
	public static String getLightwavePlugPath(String path) {
		File dir = appFolder(path);
		if (dir.getName().equalsIgnoreCase("bin") && dir.getParentFile() != null)
			dir = dir.getParentFile();
		return new File(child(dir, "Plugins"), PLUG_FOLDER).getPath();
	}

	/** <modo>/extra/scripts/<plug-in>. */
	public static String getModoPlugPath(String path) {
		return new File(getModoPlugPathOld(path), PLUG_FOLDER).getPath();
	}

	/** <modo>/extra/scripts, where older versions put their single script. */
	public static String getModoPlugPathOld(String path) {
		return child(child(appFolder(path), "extra"), "scripts").getPath();
	}

	/**
	 * <version>/scripts/addons/<plug-in> of the Blender installation (the highest version folder
	 * that has scripts/addons, also inside an .app bundle); else <Blender>/scripts/addons/<plug-in>.
	 */
	public static String getBlenderPlugPath(String path) {
		File app = new File(path).getAbsoluteFile();
		File dir = appFolder(path);
		File[] bases = { dir, new File(app, "Contents" + File.separator + "Resources"), new File(app, "Contents" + File.separator + "MacOS") };
		File best = null;
		for (File base : bases) {
			File[] versions = base.listFiles();
			if (versions == null)
				continue;
			for (File v : versions) {
				File addons = new File(v, "scripts" + File.separator + "addons");
				// The parent of scripts/addons is the version folder. Names compare as strings, so
				// "2.9" ranks above "2.10".
				if (addons.isDirectory() && (best == null || v.getName().compareTo(best.getParentFile().getParentFile().getName()) > 0))
					best = addons;
			}
		}
		if (best == null)
			best = new File(dir, "scripts" + File.separator + "addons");
		return new File(best, PLUG_FOLDER).getPath();
	}

	/** <Maxwell>/scripts, next to mxcl. */
	public static String getMaxwellPlugPath(String mxclPath) {
		return child(appFolder(mxclPath), "scripts").getPath();
	}

	// ******
	// Values
	// ******

	/** True when Integer.parseInt(s) succeeds. */
	public static boolean isIntNumber(String s) {
		try {
			Integer.parseInt(s);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** With unsignedOnly: digits only (no sign) and within int range. */
	public static boolean isIntNumber(String s, boolean unsignedOnly) {
		// The regex rejects signs, and the parse rejects values past int range, such as
		// "2147483648".
		if (unsignedOnly && (s == null || !s.matches("[0-9]+")))
			return false;
		return isIntNumber(s);
	}

	/** True when Float.parseFloat(s) succeeds. */
	public static boolean isFloatNumber(String s) {
		try {
			// Also accepts forms such as "1e3" or "NaN".
			Float.parseFloat(s);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** With unsignedOnly: digits with at most one '.', at least one digit (so "." alone fails). */
	public static boolean isFloatNumber(String s, boolean unsignedOnly) {
		if (unsignedOnly)
			return s != null && s.matches("[0-9]+\\.?[0-9]*|\\.[0-9]+");
		return isFloatNumber(s);
	}

	/** Two decimals with a '.', e.g. 12.5 gives "12.50". */
	public static String formatFloat(float f) {
		// Locale.US keeps '.' as the decimal mark on any system.
		return String.format(Locale.US, "%.2f", f);
	}

	/** The current date and time for log lines. */
	public static String getTimeString() {
		// Local time of the default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** The text with '\' path separators turned into '/'; null gives "". */
	public static String clearFilename(String s) {
		return (s == null) ? "" : s.replace('\\', '/');
	}

	/** True for a GUID like 0f8fad5b-d9cb-469f-a165-70867728950e. */
	public static boolean checkGUID(String s) {
		return s != null && s.matches("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
	}

	// ******
	// Wire formats of job.php.
	// getprogressinfos: one line per project of "key:value;" pairs named like the fields of
	//   Project.ProgressInfo (runningEngines, renderFinished, renderPaused, ispaid, renderedFrames,
	//   jobErrorCount, virtualPoints, usedPoints, projectedRenderpoints, projectedRenderpointsMax,
	//   priority, packetType, progress); booleans 1/0, decimals with '.', unknown keys ignored,
	//   missing keys keep the default; several projects are lines joined by "\n" in request order.
	// getFrameInfo: one line per frame, joined by "\n":
	//   "frame:<int>;machine:<int>;time:<seconds>;cost:<rp>;machineinfo:<text without ; or newline>;"
	// Each pair is split at its first ':'.
	// ******

	/** One project's line; null for an empty line. */
	public static Project.ProgressInfo getProgressInfosFromString(String s) {
		if (s == null || s.trim().length() == 0)
			return null;
		Project.ProgressInfo pi = new Project.ProgressInfo();
		for (String pair : s.trim().split(";")) {
			// Split at the first ':', so a value may itself contain ':'.
			int c = pair.indexOf(':');
			if (c < 0)
				continue;
			String key = pair.substring(0, c).trim();
			String v = pair.substring(c + 1).trim();
			try {
				switch (key) {
				case "runningEngines": pi.runningEngines = Integer.parseInt(v); break;
				case "renderFinished": pi.renderFinished = parseBool(v); break;
				case "renderPaused": pi.renderPaused = parseBool(v); break;
				case "ispaid": pi.ispaid = parseBool(v); break;
				case "renderedFrames": pi.renderedFrames = Integer.parseInt(v); break;
				case "jobErrorCount": pi.jobErrorCount = Integer.parseInt(v); break;
				case "virtualPoints": pi.virtualPoints = Double.parseDouble(v); break;
				case "usedPoints": pi.usedPoints = Double.parseDouble(v); break;
				case "projectedRenderpoints": pi.projectedRenderpoints = Double.parseDouble(v); break;
				case "projectedRenderpointsMax": pi.projectedRenderpointsMax = Double.parseDouble(v); break;
				case "priority": pi.priority = Integer.parseInt(v); break;
				case "packetType": pi.packetType = v; break;
				case "progress": pi.progress = Integer.parseInt(v); break;
				default: break;
				}
			} catch (NumberFormatException e) {
				// a malformed value keeps the default
			}
		}
		return pi;
	}

	/** All frames of the reply; an empty reply gives an empty array. */
	public static Project.FrameInfo[] getFrameinfosFromString(String s) {
		List<Project.FrameInfo> list = new ArrayList<Project.FrameInfo>();
		// No reply at all gives an empty array as well.
		if (s == null)
			return new Project.FrameInfo[0];
		for (String line : s.split("\n")) {
			if (line.trim().length() == 0)
				continue;
			Project.FrameInfo fi = new Project.FrameInfo();
			for (String pair : line.trim().split(";")) {
				int c = pair.indexOf(':');
				if (c < 0)
					continue;
				String key = pair.substring(0, c).trim();
				// machineinfo keeps its spaces. Numbers are trimmed before parsing.
				String v = pair.substring(c + 1);
				try {
					switch (key) {
					case "frame": fi.frame = Integer.parseInt(v.trim()); break;
					case "machine": fi.machine = Integer.parseInt(v.trim()); break;
					case "time": fi.time = Double.parseDouble(v.trim()); break;
					case "cost": fi.cost = Double.parseDouble(v.trim()); break;
					case "machineinfo": fi.machineinfo = v; break;
					default: break;
					}
				} catch (NumberFormatException e) {
					// a malformed value keeps the default
				}
			}
			// A line without any known key still adds a frame with default values.
			list.add(fi);
		}
		return list.toArray(new Project.FrameInfo[0]);
	}

	private static boolean parseBool(String v) {
		return v.equals("1") || v.equalsIgnoreCase("true");
	}

	// ******
	// Saved login
	// ******

	/** Encodes the password for manager.ini: UTF-8 bytes XOR a fixed salt, in Base64. */
	public static String encryptPW(String plain) {
		if (plain == null || plain.length() == 0)
			return "";
		// An empty password is stored as "", which decryptPW turns back into "".
		return Base64.getEncoder().encodeToString(xorSalt(plain.getBytes(StandardCharsets.UTF_8)));
	}

	/** The inverse of encryptPW; text that is no such encoding is returned as it is. */
	public static String decryptPW(String stored) {
		if (stored == null || stored.length() == 0)
			return "";
		try {
			return new String(xorSalt(Base64.getDecoder().decode(stored)), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			// Plain text that happens to be valid Base64 is decoded like an encoded value.
			return stored;
		}
	}

	private static byte[] xorSalt(byte[] b) {
		byte[] out = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			out[i] = (byte) (b[i] ^ PW_SALT[i % PW_SALT.length]);
		return out;
	}
}
