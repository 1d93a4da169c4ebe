package zenvizo.acp.client;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One data element of an ALPAGE message: its type and its bytes as sent on the wire.
 * Numbers and dates travel as text; each element is ended by one '\0', or two when its
 * data has an even length (the "odd" flag), so that data and padding have an even length.
 * Types: 'I' integer, 'L' long, 'D' double, 'C' string, 'T' date (yyyyMMddHHmmss),
 * 'B' bytes; 'S' is the session id the server returns.
 */
public class AplkData implements Serializable {

	static final long serialVersionUID = 1L;
	static final String CHARSET = "ISO-8859-1";
	static final String DATE_FORMAT = "yyyyMMddHHmmss";

	/** the type character, without the null and odd flags */
	int type;
	boolean nullVal;
	boolean odd;
	byte[] bval;

	/** An empty string. */
	AplkData() {
		this("");
	}

	AplkData(final Integer val) {
		set('I', val == null ? null : val.toString());
	}

	AplkData(final Long val) {
		set('L', val == null ? null : val.toString());
	}

	AplkData(final Double val) {
		set('D', val == null ? null : val.toString());
	}

	AplkData(final String val) {
		set('C', val);
	}

	AplkData(final Date val) {
		set('T', val == null ? null : new SimpleDateFormat(DATE_FORMAT).format(val));
	}

	AplkData(final byte[] val) {
		setBytes('B', val);
	}

	/** The first len bytes of val. */
	AplkData(final byte[] val, final int len) {
		byte[] b = null;
		if (val != null) {
			b = new byte[len];
			System.arraycopy(val, 0, b, 0, len);
		}
		setBytes('B', b);
	}

	/** An element read from the wire; the type carries the null flag (0x100). */
	AplkData(final byte[] val, final char wireType) {
		type = wireType & 0xff;
		if ((wireType & 0x100) != 0) {
			setBytes(type, null);
		} else {
			setBytes(type, val);
		}
	}

	private void set(final int t, final String val) {
		byte[] b = null;
		if (val != null) {
			try {
				b = val.getBytes(CHARSET);
			} catch (final UnsupportedEncodingException e) {
				b = val.getBytes();
			}
		}
		setBytes(t, b);
	}

	private void setBytes(final int t, final byte[] b) {
		type = t;
		nullVal = b == null;
		bval = b == null ? new byte[0] : b;
		odd = bval.length % 2 == 0;
	}

	/** The length sent for the element: its data and its padding. */
	int AplkDataLen() {
		return (nullVal ? 0 : bval.length) + (odd ? 2 : 1);
	}

	/** The raw bytes, or null for a null value. */
	byte[] byteValue() {
		return nullVal ? null : bval;
	}

	/**
	 * The value as an Integer, Long, Double, Date, String or byte[], after its type; null for
	 * a null value.
	 */
	Object Value() {
		if (nullVal) {
			return null;
		}
		if (type == 'B') {
			return bval;
		}
		String s;
		try {
			s = new String(bval, CHARSET);
		} catch (final UnsupportedEncodingException e) {
			s = new String(bval);
		}
		switch (type) {
		case 'I':
			return Integer.valueOf(s.trim());
		case 'L':
			return Long.valueOf(s.trim());
		case 'D':
			return Double.valueOf(s.trim());
		case 'T':
			try {
				return new SimpleDateFormat(DATE_FORMAT).parse(s.trim());
			} catch (final ParseException e) {
				throw new IllegalArgumentException("Bad date " + s);
			}
		default:
			return s;
		}
	}

	public String toString() {
		return (char) type + ":" + (nullVal ? "null" : String.valueOf(Value()));
	}
}
