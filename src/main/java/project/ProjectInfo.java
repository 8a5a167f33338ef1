/*
 * Holds one project's settings as public mutable fields: file, name, type, OS, frame range, user,
 * download path, render limits and flags. Defaults are empty strings, zeros and false, and the
 * frame step is 1.
 */
package project;

public class ProjectInfo {

	public String filename = "";
	public String name = "";
	public String type = "";
	public String os = "";
	public boolean autostart = false;
	public int presetPrio = 0;
	public String renderer = "";
	public int rangeFrom = 0;
	public int rangeTo = 0;
	public int rangeStep = 1;
	public String username = "";
	public String downloadPath = "";
	public long filesize = 0;
	public double maxRenderPointsSum = 0.0;
	public double maxSpp = 0.0;
	public double maxRp = 0.0;
	public String indigoResolution = "";
	public boolean resubmittable = false;
}
