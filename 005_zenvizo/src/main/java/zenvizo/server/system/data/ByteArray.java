package zenvizo.server.system.data;

import java.io.Serializable;

/**
 * Parts of a data engine object sent as bytes (the serialized qualifier, transformer or mapplet,
 * and its resources), for clients that do not hold the classes.
 */
public class ByteArray implements Serializable
{
	private static final long serialVersionUID = 1L;

	byte[][] parts;

	public ByteArray(byte[]... parts)
	{
		this.parts = parts;
	}

	public byte[] get(int i)
	{
		return i < parts.length ? parts[i] : null;
	}

	public int size()
	{
		return parts.length;
	}
}
