package zenvizo.util;

import java.io.ByteArrayOutputStream;

/**
 * Cuts bytes into the fields between a delimiter, the byte form of StringParser: an escape
 * sequence makes the next byte literal, and between quotes the delimiter is literal (a doubled
 * quote standing for one).
 */
public class ByteArrayParser
{
	private final byte[] data;
	private final byte[] delimiter;
	private byte[] escape;
	private byte[] quote;
	private int idx;
	private boolean hasMore;
	private int lastParsedLength;

	public ByteArrayParser(byte[] data, String delimiter) {
		this.data = data == null ? new byte[0] : data;
		this.delimiter = delimiter == null ? new byte[0] : delimiter.getBytes();
		this.hasMore = true;
	}

	public void setEscape(byte[] escape) {
		this.escape = escape != null && escape.length > 0 ? escape : null;
	}

	public void setQuote(byte[] quote) {
		this.quote = quote != null && quote.length > 0 ? quote : null;
	}

	public boolean hasMoreTokens() {
		return hasMore;
	}

	private boolean at(byte[] what, int pos) {
		if (what == null || what.length == 0 || pos + what.length > data.length) return false;
		for (int i = 0; i < what.length; i++) if (data[pos + i] != what[i]) return false;
		return true;
	}

	/** The next field, its escapes and quotes removed; null when there is none left. */
	public byte[] nextToken() {
		if (!hasMore) return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int i = idx;
		boolean quoted = false;
		while (i < data.length) {
			if (escape != null && at(escape, i) && i + escape.length < data.length) {
				out.write(data[i + escape.length]);
				i += escape.length + 1;
			} else if (quote != null && at(quote, i)) {
				if (quoted && at(quote, i + quote.length)) {
					out.write(quote, 0, quote.length);
					i += 2 * quote.length;
				} else {
					quoted = !quoted;
					i += quote.length;
				}
			} else if (!quoted && delimiter.length > 0 && at(delimiter, i)) {
				break;
			} else {
				out.write(data[i++]);
			}
		}
		lastParsedLength = i - idx;
		if (i < data.length) idx = i + delimiter.length;
		else {
			idx = data.length;
			hasMore = false;
		}
		return out.toByteArray();
	}

	/** The number of bytes the last field took in the data, without its delimiter. */
	public int getLastParsedLength() {
		return lastParsedLength;
	}
}
