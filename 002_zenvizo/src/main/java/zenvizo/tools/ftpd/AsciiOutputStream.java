package zenvizo.tools.ftpd;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes ASCII data to the network: each "\n" goes out as "\r\n" and the file's own "\r" are left
 * out, as AsciiRepresentation.sizeOf counts them.
 */
public class AsciiOutputStream extends FilterOutputStream {

	public AsciiOutputStream(OutputStream out) {
		super(out);
	}

	public void write(int c) throws IOException {
		if (c == '\r') return;
		if (c == '\n') out.write('\r');
		out.write(c);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		for (int i = off; i < off + len; i++) write(b[i]);
	}
}
