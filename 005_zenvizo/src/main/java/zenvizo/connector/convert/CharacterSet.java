package zenvizo.connector.convert;

import java.io.UnsupportedEncodingException;

/**
 * A conversion between an external character set (the one of a remote system) and the internal
 * one (ISO-8859-1), byte by byte through two tables.
 */
public abstract class CharacterSet
{
	protected byte[] fromTable = new byte[256];
	protected byte[] toTable = new byte[256];

	/**
	 * Fills the tables from a Java charset: external byte b is the character charset decodes it
	 * to, written in ISO-8859-1 ('?' when it has none).
	 */
	protected CharacterSet(String charset)
	{
		for (int i = 0; i < 256; i++) toTable[i] = (byte) '?';
		try
		{
			for (int i = 0; i < 256; i++)
			{
				char c = new String(new byte[] { (byte) i }, charset).charAt(0);
				byte iso = c < 256 ? (byte) c : (byte) '?';
				fromTable[i] = iso;
				if (c < 256) toTable[c] = (byte) i;
			}
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(charset + " not supported", e);
		}
	}

	/**
	 * The internal (ISO-8859-1) character of external byte b.
	 */
	public char fromExternal(byte b)
	{
		return (char) (fromTable[b & 0xff] & 0xff);
	}

	public byte toExternal(byte b)
	{
		return toTable[b & 0xff];
	}

	/**
	 * Converts a byte[] or a String (taken as ISO-8859-1) from the external set; gives the same
	 * type back.
	 */
	public Object fromExternal(Object o)
	{
		return convert(o, true);
	}

	public Object toExternal(Object o)
	{
		return convert(o, false);
	}

	Object convert(Object o, boolean from)
	{
		if (o == null) return null;
		byte[] b;
		try
		{
			b = o instanceof byte[] ? ((byte[]) o).clone() : o.toString().getBytes("ISO-8859-1");
			for (int i = 0; i < b.length; i++) b[i] = from ? (byte) fromExternal(b[i]) : toExternal(b[i]);
			return o instanceof byte[] ? (Object) b : new String(b, "ISO-8859-1");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
