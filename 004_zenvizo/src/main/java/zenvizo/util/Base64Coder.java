package zenvizo.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Base64 (RFC 4648) encoding and decoding of bytes and of texts (a text goes through UTF-8).
 * Decoding skips line breaks and other characters outside the alphabet, as MIME bodies need.
 */
@ClassVersion(date = {"01/01/2024"}, reason = {"creation"})
public class Base64Coder
{
	/** The bytes in Base64, on one line. */
	public static char[] encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data).toCharArray();
	}

	/** The text's UTF-8 bytes in Base64, on one line; null gives null. */
	public static String encode(String s) {
		if (s == null) return null;
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The bytes in Base64, cut in lines of lineLength characters (rounded down to a multiple of
	 * 4) ended by lineSeparator ("\r\n" when null); a lineLength of 0 or less gives one line.
	 */
	public static String encode(byte[] data, int lineLength, String lineSeparator) {
		String s = Base64.getEncoder().encodeToString(data);
		int len = lineLength / 4 * 4;
		if (len <= 0) return s;
		String sep = lineSeparator == null ? "\r\n" : lineSeparator;
		StringBuilder sb = new StringBuilder(s.length() + s.length() / len * sep.length() + sep.length());
		for (int i = 0; i < s.length(); i += len) sb.append(s, i, Math.min(s.length(), i + len)).append(sep);
		return sb.toString();
	}

	/** The content of the file in Base64, cut in lines as encode(byte[], int, String) does. */
	public static String encode(File file, int lineLength, String lineSeparator) throws IOException {
		return encode(Files.readAllBytes(file.toPath()), lineLength, lineSeparator);
	}

	/** The bytes that the Base64 characters stand for. */
	public static byte[] decode(char[] data) {
		return decodeBlock(new String(data));
	}

	/** The text (UTF-8) that the Base64 string stands for; null gives null. */
	public static String decode(String s) {
		if (s == null) return null;
		return new String(decodeBlock(s), StandardCharsets.UTF_8);
	}

	/** Writes the bytes that the Base64 string stands for on the stream, and closes it. */
	public static void decode(String s, OutputStream out) throws IOException {
		try {
			out.write(decodeBlock(s));
		} finally {
			out.close();
		}
	}

	/** The bytes that a Base64 block stands for, which may hold line breaks. */
	public static byte[] decodeBlock(String s) {
		return Base64.getMimeDecoder().decode(s);
	}
}
