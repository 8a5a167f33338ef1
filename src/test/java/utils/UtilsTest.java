/*
 * Tests static helpers of Utils and the UnicodeReader. They cover a zip round trip and refusal of
 * an entry that climbs out of the directory, MD5 of a whole file or of a prefix, and parsing of
 * key:value; progress and frame lines. They also cover password encoding and decoding, string
 * lookup with fallback to the key, and byte order mark handling.
 */
package utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import project.Project;

class UtilsTest {

	@TempDir
	Path dir;

	@Test
	void zipRoundTripAndUnsafeEntry() throws Exception {
		// The bytes cycle through 0 to 6, so a lost or reordered chunk would fail the comparison.
		byte[] data = new byte[300000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i % 7);
		Path local = dir.resolve("scene.mxs");
		Files.write(local, data);
		// the entry is named after the remote file, as the farm unpacks it there
		Utils.packFile(local.toString(), "tex/scene.mxs");
		Files.delete(local);
		// This unpacks the zip written beside the file. The bytes come back at the local path even
		// though the entry is named tex/scene.mxs.
		Utils.unPackFile(local + ".zip");
		assertArrayEquals(data, Files.readAllBytes(local));

		Path evil = dir.resolve("evil.zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(evil.toFile()))) {
			// The entry name climbs one directory up. Unpacking must throw IOException and must
			// not create outside.txt above dir.
			z.putNextEntry(new ZipEntry("../outside.txt"));
			z.write(1);
		}
		assertThrows(IOException.class, () -> Utils.unPackFile(evil.toString()));
		assertFalse(new File(dir.getParent().toFile(), "outside.txt").exists());
	}

	@Test
	void md5OfPartMatchesWholeFileOfThatPart() throws Exception {
		Path whole = dir.resolve("whole.txt");
		Files.writeString(whole, "The quick brown fox jumps over the lazy dog");
		assertEquals("9e107d9d372bb6826bd81d3542a419d6", Utils.getMd5FromFile(whole.toString()));
		Path part = dir.resolve("part.txt");
		Files.writeString(part, "The quick");
		// A length of 9 hashes only "The quick", which matches the 9-byte file. A length of
		// 100000, past the 43-byte file, hashes the whole file.
		assertEquals(Utils.getMd5FromFile(part.toString()), Utils.getMd5FromFile(whole.toString(), 9));
		assertEquals(Utils.getMd5FromFile(whole.toString()), Utils.getMd5FromFile(whole.toString(), 100000));
		// A missing file gives an empty string, not an exception.
		assertEquals("", Utils.getMd5FromFile(dir.resolve("missing").toString()));
	}

	@Test
	void progressInfosParsing() {
		// The unknown key newKey is ignored, and the trailing carriage return does not break the
		// last pair.
		Project.ProgressInfo pi = Utils.getProgressInfosFromString(
				"runningEngines:3;renderFinished:1;ispaid:0;virtualPoints:12.5;packetType:std;progress:40;newKey:x;priority:abc;\r");
		assertEquals(3, pi.runningEngines);
		assertTrue(pi.renderFinished);
		assertFalse(pi.ispaid);
		assertEquals(12.5, pi.virtualPoints, 1e-9);
		assertEquals("std", pi.packetType);
		assertEquals(40, pi.progress);
		assertEquals(0, pi.priority); // malformed value keeps the default
		assertEquals(0, pi.renderedFrames); // missing key keeps the default
		assertNull(Utils.getProgressInfosFromString(""));

		// a multi reply keeps its positions: the first project has no line
		String[] lines = ("\n" + "progress:100;").split("\n");
		assertNull(Utils.getProgressInfosFromString(lines[0]));
		assertEquals(100, Utils.getProgressInfosFromString(lines[1]).progress);
	}

	@Test
	void frameInfosParsing() {
		// The machineinfo value contains a colon and is kept whole. A time or cost of -1 passes
		// through unchanged.
		Project.FrameInfo[] fi = Utils.getFrameinfosFromString(
				"frame:1;machine:7;time:61.5;cost:0.25;machineinfo:node 7 (8 cores: x64);\n"
						+ "frame:2;machine:8;time:-1;cost:-1;machineinfo:;");
		assertEquals(2, fi.length);
		assertEquals(1, fi[0].frame);
		assertEquals(7, fi[0].machine);
		assertEquals(61.5, fi[0].time, 1e-9);
		assertEquals(0.25, fi[0].cost, 1e-9);
		assertEquals("node 7 (8 cores: x64)", fi[0].machineinfo);
		assertEquals(-1, fi[1].time, 1e-9);
		assertEquals(0, Utils.getFrameinfosFromString("").length);
	}

	@Test
	void passwordReadsBack() {
		// The input mixes non-ASCII, semicolon, equals and quote characters. The encoded form uses
		// only base64 characters.
		String stored = Utils.encryptPW("s3cr\u00e9t;=\"x");
		assertNotEquals("s3cr\u00e9t;=\"x", stored);
		assertTrue(stored.matches("[A-Za-z0-9+/=]+")); // safe as an ini value
		assertEquals("s3cr\u00e9t;=\"x", Utils.decryptPW(stored));
		assertEquals("", Utils.decryptPW(Utils.encryptPW("")));
	}

	@Test
	void stringTableFallsBack() {
		// An unknown key comes back as the key itself.
		assertEquals("no_such_key", Utils.getRes("no_such_key"));
		assertEquals("Login", Utils.getRes("dlg_login_title"));
		assertEquals(".mxp", Utils.getRes("ext_mxw"));
	}

	@Test
	void unicodeReaderSkipsByteOrderMark() throws Exception {
		// The UTF-16LE mark is detected even though UTF-8 is the given default. Without a mark,
		// the default encoding is used.
		byte[] utf16 = "\uFEFF[login]".getBytes(StandardCharsets.UTF_16LE);
		byte[] utf8 = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF, '[', 'a', ']' };
		assertEquals("[login]", read(new UnicodeReader(new ByteArrayInputStream(utf16), "UTF-8")));
		assertEquals("[a]", read(new UnicodeReader(new ByteArrayInputStream(utf8), "UTF-8")));
		assertEquals("[a]", read(new UnicodeReader(new ByteArrayInputStream("[a]".getBytes()), "UTF-8")));
	}

	/**
	 * Reads one char at a time until -1, then closes the reader.
	 */
	private static String read(Reader r) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = r.read()) >= 0)
			sb.append((char) c);
		r.close();
		return sb.toString();
	}
}
