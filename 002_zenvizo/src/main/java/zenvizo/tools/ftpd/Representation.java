package zenvizo.tools.ftpd;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;

/**
 * Class represents the data representation types of the FTP TYPE command, each by a single
 * character: {@link #ASCII} ('A', line ends converted) and {@link #IMAGE} ('I', bytes as they are).
 */
public abstract class Representation {

	/** Declared before the constants, which register into it when they are built. */
	private static Hashtable<Character, Representation> representations = new Hashtable<Character, Representation>();

	/** The representation of a TYPE code, or null for an unknown code. */
	public static Representation get(char code) {
		return representations.get(Character.valueOf(Character.toUpperCase(code)));
	}

	public static final Representation ASCII = new AsciiRepresentation();
	public static final Representation IMAGE = new ImageRepresentation();

	private final String name;
	private final char code;

	protected Representation(String name, char code) {
		this.name = name;
		this.code = code;
		representations.put(Character.valueOf(code), this);
	}

	public String getName() { return name; }
	public final char getCode() { return code; }

	/** The stream to read the data connection's bytes in this representation. */
	public abstract InputStream getInputStream(Socket socket) throws IOException;

	/** The stream to write the data connection's bytes in this representation. */
	public abstract OutputStream getOutputStream(Socket socket) throws IOException;

	/** The number of bytes the file takes once sent in this representation. */
	public abstract long sizeOf(File file) throws IOException;

	/** Binary: the bytes go as they are. */
	static class ImageRepresentation extends Representation {
		ImageRepresentation() {
			super("binary", 'I');
		}

		public InputStream getInputStream(Socket socket) throws IOException { return socket.getInputStream(); }
		public OutputStream getOutputStream(Socket socket) throws IOException { return socket.getOutputStream(); }
		public long sizeOf(File file) { return file.length(); }
	}
}
