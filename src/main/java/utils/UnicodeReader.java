/*
 * Peeks at up to four bytes, compares them with the byte-order marks, pushes back every byte that
 * is not part of a mark, and wraps the rest in an InputStreamReader; read and close pass straight
 * to it.
 */
package utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Reads text from a stream that may start with a byte-order mark: the mark is skipped and names
 * the encoding (UTF-8, UTF-16 BE/LE, UTF-32 BE/LE); without one the default encoding is used.
 */
public class UnicodeReader extends Reader {

	private final InputStreamReader m_reader;

	public UnicodeReader(InputStream in, String defaultEncoding) throws IOException {
		PushbackInputStream pin = new PushbackInputStream(in, 4);
		byte[] bom = new byte[4];
		int n = 0;
		int r;
		// A single read may return fewer bytes, so this loops; at end of stream n stays below 4.
		while (n < 4 && (r = pin.read(bom, n, 4 - n)) > 0)
			n += r;

		String encoding;
		int skip;
		// Bytes past the end count as -1, so short input never matches a longer mark.
		int b0 = n > 0 ? bom[0] & 0xFF : -1, b1 = n > 1 ? bom[1] & 0xFF : -1;
		int b2 = n > 2 ? bom[2] & 0xFF : -1, b3 = n > 3 ? bom[3] & 0xFF : -1;
		// Each four-byte mark is tested before the two-byte mark that shares its first bytes, so
		// UTF-32LE is not taken for UTF-16LE.
		if (b0 == 0x00 && b1 == 0x00 && b2 == 0xFE && b3 == 0xFF) {
			encoding = "UTF-32BE";
			skip = 4;
		} else if (b0 == 0xFF && b1 == 0xFE && b2 == 0x00 && b3 == 0x00) {
			encoding = "UTF-32LE";
			skip = 4;
		} else if (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF) {
			encoding = "UTF-8";
			skip = 3;
		} else if (b0 == 0xFE && b1 == 0xFF) {
			encoding = "UTF-16BE";
			skip = 2;
		} else if (b0 == 0xFF && b1 == 0xFE) {
			encoding = "UTF-16LE";
			skip = 2;
		} else {
			encoding = defaultEncoding;
			skip = 0;
		}
		// A UTF-8 mark followed by one text byte reads 4 bytes with skip 3, so that one byte is
		// pushed back.
		if (n > skip)
			pin.unread(bom, skip, n - skip);

		// A null default encoding falls back to the platform charset.
		m_reader = (encoding == null) ? new InputStreamReader(pin, Charset.defaultCharset())
				: new InputStreamReader(pin, encoding);
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		return m_reader.read(cbuf, off, len);
	}

	@Override
	public void close() throws IOException {
		m_reader.close();
	}
}
