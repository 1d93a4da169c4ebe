package zenvizo.tools.ftpd;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads ASCII data of the network: "\r\n" comes out as "\n". */
public class AsciiInputStream extends FilterInputStream {

	private int pending = -1;

	public AsciiInputStream(InputStream in) {
		super(in);
	}

	public int read() throws IOException {
		int c;
		if (pending >= 0) {
			c = pending;
			pending = -1;
		} else c = in.read();
		if (c == '\r') {
			int n = in.read();
			if (n == '\n') return '\n';
			pending = n;
		}
		return c;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) return 0;
		int c = read();
		if (c < 0) return -1;
		b[off] = (byte) c;
		int i = 1;
		while (i < len && (pending >= 0 || in.available() > 0) && (c = read()) >= 0) b[off + i++] = (byte) c;
		return i;
	}
}
