/*
 * Stand-in for the Indigo renderer's console (indigo_console), which the farm stand-in's
 * plugins2.zip delivers as a launch script. It only packs and unpacks scenes:
 *   --pack <scene.igs> <packed scene>   writes a zip holding "<packed base>.igs" and every file the
 *                                       scene names in a <path> or <..._path> element (relative
 *                                       to the scene's folder); a file it cannot open is reported
 *                                       on stderr as "FileUtilsExcep: Could not open '<path>'"
 *                                       and nothing is written
 *   --unpack <packed scene> <folder>    extracts the packed scene into the folder
 * Any line on stderr means the command failed; the exit code is then 1.
 */
package farm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class IndigoConsole
{
	private static final Pattern PATH = Pattern.compile("<(\\w*path)>\\s*([^<]*?)\\s*</\\1>");

	public static void main(String[] args) throws Exception
	{
		if (args.length == 3 && args[0].equals("--pack"))
			System.exit(pack(new File(args[1]), new File(args[2])));
		if (args.length == 3 && args[0].equals("--unpack"))
			System.exit(unpack(new File(args[1]), new File(args[2])));
		System.err.println("usage: indigo_console --pack <scene.igs> <packed> | --unpack <packed> <folder>");
		System.exit(2);
	}

	private static int pack(File scene, File dest) throws Exception
	{
		String xml;
		try
		{
			xml = new String(Files.readAllBytes(scene.toPath()), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			System.err.println("FileUtilsExcep: Could not open '" + scene.getPath() + "' for reading.");
			return 1;
		}
		Map<String, File> files = new LinkedHashMap<String, File>();
		boolean missing = false;
		Matcher m = PATH.matcher(xml);
		while (m.find())
		{
			String path = m.group(2);
			File f = new File(path).isAbsolute() ? new File(path) : new File(scene.getAbsoluteFile().getParentFile(), path);
			if (!f.isFile())
			{
				System.err.println("FileUtilsExcep: Could not open '" + path + "' for reading.");
				missing = true;
			}
			else
				files.put(new File(path).isAbsolute() ? f.getName() : path.replace('\\', '/'), f);
		}
		if (missing)
			return 1;
		String base = dest.getName().contains(".") ? dest.getName().substring(0, dest.getName().lastIndexOf('.')) : dest.getName();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dest)))
		{
			zip.putNextEntry(new ZipEntry(base + ".igs"));
			zip.write(xml.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
			for (Map.Entry<String, File> e : files.entrySet())
			{
				zip.putNextEntry(new ZipEntry(e.getKey()));
				Files.copy(e.getValue().toPath(), zip);
				zip.closeEntry();
			}
		}
		System.out.println("Packed " + scene.getName() + " with " + files.size() + " file(s) into " + dest.getPath());
		return 0;
	}

	private static int unpack(File packed, File folder) throws Exception
	{
		int n = 0;
		File root = folder.getCanonicalFile();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(packed)))
		{
			for (ZipEntry e; (e = in.getNextEntry()) != null; n++)
			{
				File out = new File(root, e.getName()).getCanonicalFile();
				if (!out.getPath().startsWith(root.getPath() + File.separator))
				{
					System.err.println("FileUtilsExcep: invalid entry '" + e.getName() + "'");
					return 1;
				}
				out.getParentFile().mkdirs();
				Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		catch (Exception e)
		{
			System.err.println("FileUtilsExcep: Could not open '" + packed.getPath() + "' for reading.");
			return 1;
		}
		System.out.println("Unpacked " + n + " file(s) from " + packed.getName() + " into " + folder.getPath());
		return 0;
	}
}
