/*
 * Stand-in for the Maxwell renderer's scene checker (plugins/maxwell/mwcheck), which the
 * farm stand-in's plugins2.zip delivers as a launch script. It does not read real Maxwell
 * scenes: test scenes are plain text, one setting a line ('#' starts a comment):
 *   version 3.2
 *   resolution 640x480
 *   samplinglevel 16
 *   output render.png
 *   camera cam1 [800x600]
 *   activecamera cam1
 *   texture tex/wood.jpg
 * It prints the "key|value" lines the program reads, or "error" when the scene cannot be read.
 *
 * Usage: mwcheck <token> -mxs <scene>
 */
package farm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class MwCheck
{
	public static void main(String[] args)
	{
		String scene = null;
		for (int i = 0; i < args.length - 1; i++)
			if (args[i].equals("-mxs"))
				scene = args[i + 1];
		List<String> lines;
		try
		{
			File f = new File(scene);
			lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
			if (f.length() == 0)
				throw new IllegalArgumentException("empty scene");
		}
		catch (Exception e)
		{
			System.out.println("error");
			return;
		}
		String version = "", res = "", sl = "", output = "", active = "";
		List<String[]> cams = new ArrayList<String[]>();
		List<String> textures = new ArrayList<String>();
		List<String> errors = new ArrayList<String>();
		for (int n = 0; n < lines.size(); n++)
		{
			String line = lines.get(n).trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] w = line.split("\\s+", 2);
			String value = w.length > 1 ? w[1].trim() : "";
			switch (w[0].toLowerCase())
			{
			case "version": version = value; break;
			case "resolution": res = value; break;
			case "samplinglevel": sl = value; break;
			case "output": output = value; break;
			case "activecamera": active = value; break;
			case "texture": textures.add(value); break;
			case "camera":
				String[] c = value.split("\\s+");
				cams.add(new String[] { c[0], c.length > 1 ? c[1] : "" });
				break;
			default:
				errors.add("line " + (n + 1) + ": unknown setting " + w[0]);
			}
		}
		String[] xy = res.split("x");
		if (xy.length != 2 || !xy[0].matches("\\d+") || !xy[1].matches("\\d+"))
		{
			errors.add("the scene has no valid resolution (WIDTHxHEIGHT)");
			xy = new String[] { "0", "0" };
		}
		if (cams.isEmpty())
			errors.add("the scene has no camera");
		System.out.println("version|" + (version.isEmpty() ? "undef" : version));
		System.out.println("xres|" + xy[0]);
		System.out.println("yres|" + xy[1]);
		System.out.println("sl|" + (sl.matches("\\d+(\\.\\d+)?") ? sl : "0"));
		System.out.println("rgbfile|" + output);
		for (int i = 0; i < cams.size(); i++)
		{
			System.out.println("cam|" + cams.get(i)[0]);
			System.out.println("camres_" + i + "|" + (cams.get(i)[1].isEmpty() ? res : cams.get(i)[1]));
		}
		if (!active.isEmpty())
			System.out.println("activecam|" + active);
		for (String t : textures)
			System.out.println("tex|" + t);
		for (String e : errors)
			System.out.println("err|" + e);
		System.out.println("extensions|1");
		System.out.println("success|1");
	}
}
