/*
 * Runs external Maxwell tools and turns their text output into data for a render project.
 * benchmarkMaxwellFile renders a small test image with the mxcl executable it is given and parses
 * a shading level and benchmark from the output. calculateMaxwellEstimatedLocalTime scales that
 * result to a target resolution and shading level. getMaxwellInfos runs a bundled checker on a
 * scene and collects cameras, textures, resolution and errors into a MaxwellProjectInfo. All three
 * are static; an instance only reports ProjectType.MXW.
 */
package project;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Vector;

import main.Main;
import main.RebusManager;

import utils.Utils;

public class MaxwellProject extends Project {

	/**
	 * Holds parsed checker output; until getMaxwellInfos fills it, the arrays are null and success
	 * is false.
	 */
	public static class MaxwellProjectInfo {
		public String[] maps = null;
		public String[] cams = null;
		public String[] errors = null;
		public String[] camres = null;
		public String activeCam = "";
		public String outpath = "";
		public float sl = 0;
		public int xres = 0;
		public int yres = 0;
		public String version = "";
		public boolean success = false;
	}

	/**
	 * Holds the outcome of a test render; renderSeconds is the divisor in the time estimate.
	 */
	public static class MaxwellBenchmarkResult {
		public Float benchmark = 0.0f;
		public Float shadingLevel = 0.0f;
		public Integer renderSeconds = 0;
	}

	/**
	 * Width and height in pixels of the benchmark render; 100x100 gives the 10000 pixels used in
	 * the estimate.
	 */
	public static final int TESTRENDERSIZE = 100;

	public MaxwellProject(String path) {
		super(path);

	}

	public ProjectType getType() {
		return ProjectType.MXW;
	}

	/**
	 * Returns null when no output line starts with "SL of", when parsing fails, or on any I/O
	 * error, so callers must check the result before estimating.
	 */
	public static MaxwellBenchmarkResult benchmarkMaxwellFile(String mxcl,
			String mxs) {
		MaxwellBenchmarkResult result = null;
		try {
			// This is a fixed value stored in the result, not a measured time.
			Integer renderSeconds = 30;
			String tempfolder = System.getProperty("java.io.tmpdir");
			String size = TESTRENDERSIZE + "x" + TESTRENDERSIZE;
			String[] command = { mxcl, "-mxs:" + mxs, "-th:0", "-t:0.5", "-s:99", "-res:" + size,
					"-nowait", "-stdout", "-o:" + tempfolder + File.separator + "temp.jpg", "-d",
					"-mxi:" + tempfolder + File.separator + "temp.mxi" };
			String stSLLine = "";
			// One argument per entry, so paths with spaces or quotes reach mxcl whole.
			Process p = Runtime.getRuntime().exec(command);
			BufferedReader input = new BufferedReader(new InputStreamReader(p
					.getInputStream()));
			String line;
			// Only the last matching line is kept, so a later SL report replaces an earlier one.
			while ((line = input.readLine()) != null) {
				if (line.startsWith("SL of")) {
					stSLLine = line;
					Main.rebusManager.addLog(line);
				}
				System.out.println(stSLLine);
			}
			input.close();
			if (stSLLine.length() > 0) {
				System.out.println("found: " + stSLLine);
				int slEndPos = stSLLine.indexOf(". B");
				// The level lies between the 6-character prefix and the first ". B". The benchmark
				// starts 15 characters after that marker and ends at ". T". If a marker is
				// missing, substring throws and the outer catch returns null.
				String sl = stSLLine.substring(6, slEndPos);
				int benchEndPos = stSLLine.indexOf(". T");
				String bench = stSLLine.substring(slEndPos + 15, benchEndPos);
				try {
					Float shadingLevel = Float.parseFloat(sl);
					Float benchmark = Float.parseFloat(bench);
					result = new MaxwellBenchmarkResult();
					result.shadingLevel = shadingLevel;
					result.benchmark = benchmark;
					result.renderSeconds = renderSeconds;
					return result;
				} catch (Exception e) {
					Main.rebusManager.addLog(
							"Could not check Maxwell benchmark result!",
							RebusManager.LogState.ERROR);
					e.printStackTrace();
					return result;
				}
			}
			return result;
		} catch (Exception err) {
			Main.rebusManager.addLog(
					"Unknown error while checking Maxwell benchmark result!",
					RebusManager.LogState.ERROR);
			err.printStackTrace();
		}
		return result;
	}

	/**
	 * Converts a benchmark into an estimated local render time in seconds. Example: shadingLevel
	 * 10 and renderSeconds 30 give (2*1.5^10-2)*10000/30 ≈ 37777. Then slGoal 16 at 800x600 gives
	 * (2*1.5^16-2)*480000/37777 ≈ 16666 seconds.
	 */
	public static double calculateMaxwellEstimatedLocalTime(
			MaxwellBenchmarkResult br, int xres, int yres, int slGoal) {
		double slTest = ((2 * Math.pow(1.5, br.shadingLevel) - 2) * 10000)
				/ br.renderSeconds;
		double slZiel = 2 * Math.pow(1.5, slGoal) - 2;
		double localRenderSeconds = (slZiel * xres * yres) / slTest;

		return localRenderSeconds;
	}

	/**
	 * Returns null if the checker binary is absent, if the checker prints a bare "error" line, or
	 * if a numeric value fails to parse.
	 */
	public static MaxwellProjectInfo getMaxwellInfos(String mxs_path) {
		String exepath = "";
		// Mac uses the mwcheck binary; other systems pick the 64-bit or 32-bit Windows executable.
		if (Utils.getOs() == RebusManager.OS.MAC) {
			exepath = Utils.getAppDir() + File.separator + "plugins"
					+ File.separator + "maxwell" + File.separator + "mwcheck";
		} else {
			if (Utils.is64BitWinSystem())
				exepath = Utils.getAppDir() + File.separator + "plugins"
						+ File.separator + "maxwell" + File.separator + "mwcheck64.exe";
			else {
				exepath = Utils.getAppDir() + File.separator + "plugins"
						+ File.separator + "maxwell" + File.separator + "mwcheck.exe";
			}
		}
		if (!new File(exepath).exists()) {
			Main.rebusManager.addLog("mwcheck application not found!",
					RebusManager.LogState.ERROR);
			return null;
		}
		try {
			MaxwellProjectInfo mpinfo = new MaxwellProjectInfo();
			Vector<String> files = new Vector<String>();
			Vector<String> cams = new Vector<String>();
			Vector<String> errors = new Vector<String>();
			Vector<String> camres = new Vector<String>();
			String type = "";
			String value = "";
			Process p = Runtime.getRuntime().exec(
					new String[] { exepath, "passX4f", "-mxs", mxs_path });

			// Only standard output is read; stderr is closed before reading starts.
			p.getErrorStream().close();
			BufferedReader input = new BufferedReader(new InputStreamReader(p
					.getInputStream()));
			String line;
			while ((line = input.readLine()) != null) {
				String origLine = line;
				// Keys are matched in lower case. Because value is cut from the lowercased line,
				// output path, version, errors and texture paths arrive lowercased. Camera names
				// are taken from origLine and keep their case.
				line = line.toLowerCase();
				if (line.compareTo("error") == 0) {
					Main.rebusManager.addLog(
							"Could not validate Maxwell project!",
							RebusManager.LogState.ERROR);
					input.close();
					p.destroy();
					return null;
				}

				String[] data = line.split("\\|");
				// split drops trailing empty strings, so a key with an empty value, such as
				// "success|", yields one element and is skipped.
				if (data.length >= 2) {
					type = data[0];
					// The value is everything after the first pipe, including any further pipes.
					value = line.substring(type.length() + 1);

					if (type.compareTo("activecam") == 0) {
						mpinfo.activeCam = origLine.split("\\|")[1];
					} else if (type.compareTo("rgbfile") == 0) {
						mpinfo.outpath = value;
					} else if (type.compareTo("sl") == 0) {
						mpinfo.sl = Float.parseFloat(value);
					} else if (type.compareTo("xres") == 0) {
						mpinfo.xres = Integer.parseInt(value);
					} else if (type.compareTo("yres") == 0) {
						mpinfo.yres = Integer.parseInt(value);
					} else if (type.compareTo("version") == 0) {
						mpinfo.version = value;
					} else if (type.compareTo("success") == 0) {
						mpinfo.success = true;
					} else if (type.compareTo("rendercmds") == 0) {
						// not used
					} else if (type.compareTo("cam") == 0) {
						cams.add(origLine.split("\\|")[1]);
					} else if (type.compareTo("err") == 0) {
						errors.add(value);
					} else if ((type.compareTo("extensions") == 0)
							&& (value.compareTo("0") == 0)) {
						errors.add("Extension check was not successfull, please install at least Maxwell 2.7");
					} else if (type.compareTo("tex") == 0) {
						// Duplicate texture paths are dropped, and the rest keep the order they
						// were first seen in.
						if (files.indexOf(value) == -1) {
							files.add(value);
						}
					} else if (type.startsWith("camres_"))
						camres.add(value);
				}
			}
			input.close();

			// The arrays are built after the loop, so on a successful return each one is non-null
			// but may be empty.
			mpinfo.maps = files.toArray(new String[files.size()]);
			mpinfo.cams = cams.toArray(new String[cams.size()]);
			mpinfo.errors = errors.toArray(new String[errors.size()]);
			mpinfo.camres = camres.toArray(new String[camres.size()]);
			return mpinfo;
		} catch (Exception err) {
			Main.rebusManager.addLog(
					"Unkown error while validating Maxwell project!",
					RebusManager.LogState.ERROR);
			err.printStackTrace();
		}
		return null;
	}
}
