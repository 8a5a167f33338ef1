/*
 * Plain holder for configured paths, folders and language code; clone gives the copy its own paths
 * array and shares the strings.
 */
package main;

public class SettingsData
{
	public String[] paths = {};
	public String localDir = "";
	public String mxclPath = "";
	public String indigoPath = "";
	public String language = "en";
	
	public SettingsData clone()
	{
		SettingsData clone = new SettingsData();
		clone.paths = paths.clone();
		clone.localDir = localDir;
		clone.mxclPath = mxclPath;
		clone.indigoPath = indigoPath;
		clone.language = language;

		return clone;
	}
}
