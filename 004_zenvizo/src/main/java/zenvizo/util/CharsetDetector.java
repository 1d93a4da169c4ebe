package zenvizo.util;

import java.nio.charset.Charset;

/**
 * Guesses the character set of a text from its bytes: a byte order mark, else UTF-8 when the
 * bytes are valid UTF-8 holding non-ASCII characters, US-ASCII when all are ASCII, else
 * windows-1252 when C1 bytes (0x80-0x9F) occur, and ISO-8859-1 otherwise.
 */
public class CharsetDetector
{
	private final byte[] data;
	private final int length;

	public CharsetDetector(byte[] data, int length) {
		this.data = data;
		this.length = Math.min(length, data == null ? 0 : data.length);
	}

	public Charset guessEncoding() {
		if (length >= 3 && (data[0] & 0xff) == 0xEF && (data[1] & 0xff) == 0xBB && (data[2] & 0xff) == 0xBF) return Charset.forName("UTF-8");
		if (length >= 2 && (data[0] & 0xff) == 0xFE && (data[1] & 0xff) == 0xFF) return Charset.forName("UTF-16BE");
		if (length >= 2 && (data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xFE) return Charset.forName("UTF-16LE");
		boolean ascii = true, utf8 = true, c1 = false;
		for (int i = 0; i < length; i++) {
			int b = data[i] & 0xff;
			if (b < 0x80) continue;
			ascii = false;
			if (b >= 0x80 && b <= 0x9F) c1 = true;
			if (!utf8) continue;
			int more = b >= 0xF0 && b <= 0xF4 ? 3 : b >= 0xE0 ? 2 : b >= 0xC2 && b < 0xE0 ? 1 : -1;
			if (b > 0xF4) more = -1;
			if (more < 0 || i + more > length - 1) {
				utf8 = false;
				continue;
			}
			for (int k = 1; k <= more; k++) {
				if ((data[i + k] & 0xC0) != 0x80) {
					utf8 = false;
					break;
				}
			}
			if (utf8) i += more;
		}
		if (ascii) return Charset.forName("US-ASCII");
		if (utf8) return Charset.forName("UTF-8");
		return Charset.forName(c1 ? "windows-1252" : "ISO-8859-1");
	}
}
