/*
 * Holds the program's fixed settings together with server addresses that network code reads as
 * statics. Most URLs are final strings built once at class load from shopPath. The render-server
 * address, the helpdesk admin address and the file-server table start with built-in defaults, and
 * updateServerList replaces them. getFtpServerInfo picks a file server by a project's server index
 * and falls back to the first entry, so updateServerList has to run before projects look up their
 * server if the fetched list is to apply.
 */
package main;

import project.Project;

import utils.Utils;

public class Config {
	public final static String currentVersion = "2.3.14";
	
	/**
	 * One file-server entry; any of its three strings may be empty, as the built-in first entry
	 * and the parsing in updateServerList both show.
	 */
	static public class FtpServer {
		public String serverPath;
		public String ftpSubPath;
		public String ftpProtocol;
		
		public FtpServer(String serverPath, String ftpSubPath, String ftpProtocol) {
			this.serverPath = serverPath;
			this.ftpSubPath = ftpSubPath;
			this.ftpProtocol = ftpProtocol;
		}		
	}

	/**
	 * Default table, indexed by the server number a project stores; updateServerList replaces it
	 * as a whole, not entry by entry.
	 */
	static public FtpServer[] ftpServerInfo = {
			new FtpServer("203.0.113.38", "", ""),
			new FtpServer("203.0.113.36", "home/", "FTPS_EXPLICIT"),
	};
	
	public static int getFtpServerCount() {
		return ftpServerInfo.length;
	}
	
	/**
	 * A null project uses entry 0; otherwise the project's server index goes through the range
	 * check of the int overload.
	 */
	public static FtpServer getFtpServerInfo(Project pr) {
		if(pr==null)
			return getFtpServerInfo(0);
		else 
			return getFtpServerInfo(pr.getServer());		
	}
	
	/**
	 * Indexes at or past the end fall back to entry 0, e.g. server 5 with a two-entry table
	 * returns entry 0; only the upper bound is compared here.
	 */
	public static FtpServer getFtpServerInfo(int server) {
		if (server<ftpServerInfo.length)
			return ftpServerInfo[server];
		else 
			return ftpServerInfo[0];
	}
	
    static public String smedgeServerPath = "203.0.113.38";

    // host[:port] of the shop, job, version and download requests; the system property "farm.host" points it elsewhere
    public final static String shopPath = System.getProperty("farm.host", "").isEmpty() ? "www.shop.example" : System.getProperty("farm.host");
    /**
     * Copied from smedgeServerPath once at class load; after that the two stay equal only because
     * updateServerList assigns both.
     */
    public static String imServerPath = Config.smedgeServerPath;
	
	public static String imAdminName = "support@"+imServerPath;   //Admin to send helpdesk messages to
	
	// Paths
	public final static String buyPointsPath     = "http://www.shop.example/index.php/my-account/payments";
	public final static String lostPWPath        = "http://www.shop.example/index.php/component/comprofiler/lostpassword";
	public final static String registerPath      = "http://www.shop.example/index.php/component/comprofiler/registers";
	public final static String myRebusPath       = "http://www.shop.example/index_en.html";
	public final static String rebusNewsPath     = "http://www.shop.example/reb_news.php";
	public final static String helpPath          = "http://www.shop.example/index.php/lets-go/help/system-requirements";
	/**
	 * Only the paths built from shopPath follow the farm.host override; the paths above keep their
	 * fixed host.
	 */
	public final static String shopPHPPath       = "http://"+shopPath+"/shop/shop.php";
	public final static String jobPHPPath        = "http://"+shopPath+"/shop/job.php";
	public final static String versionPHPPath    = "http://"+shopPath+"/shop/version.php";
	public final static String installerDownloadPath    = "http://"+shopPath+"/en/lets-go/download";
	public final static String videoTutPath      = "http://"+shopPath+"/index.php/lets-go/video-tutorials";
    public final static String pluginsDownloadPath = "http://"+shopPath+"/downloads/plugins.zip";
    public final static String pluginsDownloadVersionPath = "http://"+shopPath+"/downloads/plugins_version.cfg";
    public final static String plugins2DownloadPath = "http://"+shopPath+"/downloads/plugins2.zip";
    public final static String plugins2DownloadVersionPath = "http://"+shopPath+"/downloads/plugins2_version.cfg";
    public final static String pluginConfigMaxPath   = "http://"+shopPath+"/downloads/max_plugs.cfg";
    public final static String pluginConfigMaxPathVersion = "http://"+shopPath+"/downloads/max_plugs_version.cfg";
    public final static String pluginConfigC4DPath   = "http://"+shopPath+"/downloads/c4d_plugs.cfg";
    public final static String pluginConfigC4DPathVersion = "http://"+shopPath+"/downloads/c4d_plugs_version.cfg";
	
    // ext that is not zipped
	// all has to be lower case!
    public final static String dontZipFile[]  = {"jpg","jpeg","gif","max","c4d","man","png","hdr","hdri","zip","rar"};
    public final static String dontDownloadFile[]  = {"lock"};

    public final static int minimalZipFileSize         = 100*1000;
    
    public final static int resumeLimit                = 100*1000;    // Limit for resume. if smaller don't use resume if bigger try to use it.
    
    public final static int ftpConnectionsPerProject   = 5;
    public final static int ftpMaxTries                = 3;
    
    public final static String mainfileWin			   = "RebusManager.exe";
    public final static String mainfileMac			   = "RebusManager.jar";
    
    // Minimal and maximal texture image size that are tried to download
    public final static int minCacheFileSize = 50*1000;
    /**
     * 50*1000*1000 = 50,000,000, which still fits in an int, whose limit is about 2.1 billion.
     */
    public final static int maxCacheFileSize = 50*1000*1000;
    
    /**
     * Built on each call rather than as a final field, so it picks up a smedgeServerPath that
     * updateServerList has changed.
     */
    public static String getSmedgePHPPath() {
    	return "http://"+smedgeServerPath+"/smedge/smedge.php";
    }

	// Fetches the render server address and the file server list from the shop and stores them here
	public static void updateServerList(String user) {
		
    	// Any failure is caught and printed. Fields assigned before the failing step keep their
    	// new values, so the render server can be updated while the file-server table still holds
    	// the old list.
    	try {
    		String st="";
    		// The whole response body becomes the render-server address, which also feeds the
    		// helpdesk host below.
    		st = Utils.getUrlResult(Config.shopPHPPath, new String[] {"action","getServerList","user",user});   	
	    	smedgeServerPath = st;
	    	imServerPath = st;
	    	// Rebuilt here because imAdminName was concatenated once at class load and does not
	    	// track imServerPath by itself.
	    	imAdminName = "support@"+imServerPath;
	    	
	    	st = Utils.getUrlResult(Config.shopPHPPath, new String[] {"action","getFileServerList2","user",user}); 
	    	// Entries are split on ';' and fields on ','. For example
	    	// "hostA;hostB,home/,FTPS_EXPLICIT" gives two servers, the first with an empty
	    	// sub-path and protocol. An empty response still gives one entry with all fields
	    	// empty, since splitting "" returns one empty string.
	    	String [] servers = st.split(";");
	    	ftpServerInfo = new FtpServer[servers.length];
	    	
	    	for(int i=0;i<servers.length;i++){
	        	String[] elems = servers[i].split(",");
	        	// Missing fields become ""; split also drops trailing empty fields, so "hostA,,"
	        	// yields an array of length 1.
	        	String serverPath = (elems.length>0 ? elems[0] : "");   
	        	String ftpSubPath = (elems.length>1 ? elems[1] : "");  
	        	String ftpProtocol = (elems.length>2 ? elems[2] : "");  
	        	ftpServerInfo[i] = new FtpServer(serverPath, ftpSubPath, ftpProtocol);
	    	}	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
