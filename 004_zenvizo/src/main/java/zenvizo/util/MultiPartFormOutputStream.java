package zenvizo.util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Writes an HTTP request body in multipart/form-data form (RFC 7578): form fields and files,
 * each part after the boundary, the closing boundary on close.
 */
public class MultiPartFormOutputStream
{
	private static final String NL = "\r\n";
	private static final String PREFIX = "--";

	private final DataOutputStream out;
	private final String boundary;

	public MultiPartFormOutputStream(OutputStream os, String boundary) {
		if (os == null) throw new IllegalArgumentException("no output stream");
		if (boundary == null || boundary.length() == 0) throw new IllegalArgumentException("no boundary");
		this.out = new DataOutputStream(os);
		this.boundary = boundary;
	}

	private void writeText(String s) throws IOException {
		out.write(s.getBytes(StandardCharsets.UTF_8));
	}

	/** Writes a form field. */
	public void writeField(String name, String value) throws IOException {
		writeText(PREFIX + boundary + NL);
		writeText("Content-Disposition: form-data; name=\"" + name + "\"" + NL + NL);
		writeText(value == null ? "" : value);
		writeText(NL);
		out.flush();
	}

	/** Writes a file part with the file's content, under the file's own name. */
	public void writeFile(String name, String mimeType, File file) throws IOException {
		if (file == null || !file.isFile()) throw new IOException("not a file: " + file);
		InputStream in = new FileInputStream(file);
		try {
			writeFile(name, mimeType, file.getName(), in);
		} finally {
			in.close();
		}
	}

	/** Writes a file part with the stream's content. */
	public void writeFile(String name, String mimeType, String fileName, InputStream is) throws IOException {
		if (is == null) throw new IllegalArgumentException("no input stream");
		writeFileHeader(name, mimeType, fileName);
		byte[] buf = new byte[8192];
		int n;
		while ((n = is.read(buf)) >= 0) out.write(buf, 0, n);
		writeText(NL);
		out.flush();
	}

	/** Writes a file part with the given bytes. */
	public void writeFile(String name, String mimeType, String fileName, byte[] data) throws IOException {
		if (data == null) throw new IllegalArgumentException("no data");
		writeFileHeader(name, mimeType, fileName);
		out.write(data);
		writeText(NL);
		out.flush();
	}

	private void writeFileHeader(String name, String mimeType, String fileName) throws IOException {
		writeText(PREFIX + boundary + NL);
		writeText("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + NL);
		if (mimeType != null) writeText("Content-Type: " + mimeType + NL);
		writeText(NL);
	}

	public void flush() throws IOException {
		out.flush();
	}

	/** Writes the closing boundary and closes the stream. */
	public void close() throws IOException {
		writeText(PREFIX + boundary + PREFIX + NL);
		out.flush();
		out.close();
	}

	/** A new boundary, unlikely to appear in the content. */
	public static String createBoundary() {
		return "--------------------" + Long.toString(System.currentTimeMillis(), 16) + StringUtility.randomString(12);
	}

	/** The Content-Type header value for the boundary. */
	public static String getContentType(String boundary) {
		return "multipart/form-data; boundary=" + boundary;
	}

	/** A connection ready for a multipart POST, with basic authentication when a user is given. */
	public static URLConnection createConnection(URL url, String user, String password) throws IOException {
		URLConnection conn = url.openConnection();
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setDefaultUseCaches(false);
		if (user != null) {
			String auth = user + ":" + (password == null ? "" : password);
			conn.setRequestProperty("Authorization", "Basic " + Base64Coder.encode(auth));
		}
		return conn;
	}
}
