package zenvizo.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A reader of records that end either at a line separator (LF, CR LF or CR) or after a fixed
 * length, whichever comes first, as flat files of fixed-length records come with or without
 * line breaks.
 */
public class FLOrLSBufferedReader extends BufferedReader
{
	private final int recordLength;

	/** A reader of records of at most recordLength characters (no limit when 0 or less). */
	public FLOrLSBufferedReader(Reader in, int recordLength) {
		super(in);
		this.recordLength = recordLength;
	}

	/** The next record without its line separator, or null at the end. */
	@Override
	public String readLine() throws IOException {
		StringBuilder sb = new StringBuilder(recordLength > 0 ? recordLength : 128);
		while (recordLength <= 0 || sb.length() < recordLength) {
			int c = read();
			if (c < 0) return sb.length() == 0 ? null : sb.toString();
			if (c == '\n') return sb.toString();
			if (c == '\r') {
				mark(1);
				if (read() != '\n') reset();
				return sb.toString();
			}
			sb.append((char) c);
		}
		// a full record: a line separator right after it belongs to it
		mark(2);
		int c = read();
		if (c == '\r') {
			mark(1);
			if (read() != '\n') reset();
		} else if (c != '\n') reset();
		return sb.toString();
	}
}
