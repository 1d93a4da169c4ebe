package zenvizo.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Generate MD5 sums, in lower-case hexadecimal, of a string (encoded in UTF-8), of bytes, of a
 * file or of a stream.
 */
public class MD5Sum {

	/**
	 * Generate MD5 sum of the given string, encoded in UTF-8.
	 */
	public static String md5Sum(String str) {
		try {
			return md5Sum(str.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * Generate MD5 sum in hexadecimal string of the given bytes.
	 */
	public static String md5Sum(byte[] input) {
		MessageDigest md = digest();
		return hex(md.digest(input));
	}

	/**
	 * Generate MD5 sum in hexadecimal string from given file.
	 */
	public static String getFileMD5Sum(File f) throws IOException {
		return getFileMD5Sum(new FileInputStream(f));
	}

	/**
	 * Generate MD5 sum in hexadecimal string from given inputstream, which is closed.
	 */
	public static String getFileMD5Sum(InputStream is) throws IOException {
		MessageDigest md = digest();
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0) md.update(buf, 0, n);
		} finally {
			is.close();
		}
		return hex(md.digest());
	}

	private static MessageDigest digest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
		return sb.toString();
	}

	public static void main(String[] args) throws Exception {
		if (args.length > 1 && "text".equals(args[0])) System.out.println(md5Sum(args[1]));
		else {
			File file = new File(args[0]);
			System.out.println(getFileMD5Sum(file) + "  " + file.getName());
		}
	}
}
