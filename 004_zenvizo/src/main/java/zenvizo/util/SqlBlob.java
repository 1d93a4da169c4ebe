/*
 * Holds a BLOB value in memory as a byte array, so it can be used wherever java.sql.Blob is
 * expected and serialized with its contents, while the stream fields are transient. setBytes at
 * position 0 replaces the whole array, getBytes and getBinaryStream read from it, and free drops
 * it. The remaining Blob operations throw SQLFeatureNotSupportedException.
 */
package zenvizo.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

public class SqlBlob
	implements java.sql.Blob, java.io.Serializable
{
	private byte[] bytes;
	private transient ByteArrayInputStream bin;
	private transient ByteArrayOutputStream bout;

	// java.sql.Blob
	@Override
	public InputStream getBinaryStream ()
		throws SQLException
	{
		// Closes the stream returned by the previous call before replacing it, because bin holds
		// only one reader at a time.
		try { if (bin != null) bin.close (); } catch (Exception ignore) {}
		bin = new ByteArrayInputStream (bytes);
		return bin;
 	}

 	@Override
 	public InputStream getBinaryStream (long pos, long length)
		throws SQLException
	{
		try { if (bin != null) bin.close (); } catch (Exception ignore) {}
		// The range is read through getBytes, so pos is 1-based here too.
		bin = new ByteArrayInputStream (getBytes (pos, (int) length));
		return bin;
 	}

 	@Override
 	public int setBytes (long pos, byte[] val)
 		throws SQLException
 	{
 		// Only position 0 is accepted, and it stores the caller's array itself rather than a copy;
 		// any other position throws.
 		if (pos == 0L)
 			bytes = val;
 		else
 			throw new SQLFeatureNotSupportedException ();
 		return bytes.length;
 	}

 	@Override
 	public int setBytes (long pos, byte[] bytes, int offset, int len)
 		throws SQLException
 	{
  		throw new SQLFeatureNotSupportedException ();
 	}
 	
 	@Override
 	public byte[] getBytes (long start, int length)
 		throws SQLException
 	{
 		// start is 1-based, so start 1 with length 3 copies bytes[0..2]. Out-of-range values make
 		// arraycopy fail, and that failure is rethrown as SQLException with the original as its
 		// cause. A negative length fails earlier, at the allocation.
 		byte[] result = new byte[length];
 		try
 		{
 			System.arraycopy (bytes, (int) (start - 1), result, 0, length);
 		}
 		catch (Exception x)
 		{
 			SQLException sex = new SQLException (x.toString ());
 			sex.initCause (x);
 			throw sex;
 		}
 		return result;
 	}

 	@Override
 	public long length ()
 		throws SQLException
 	{
 		// A blob that was freed or never set reports length 0.
 		if (bytes == null)
 			return 0;
 			
 		return bytes.length;
 	}
 	
 	@Override
 	public long position (Blob blob, long start)
 		throws SQLException
 	{
   		throw new SQLFeatureNotSupportedException ();
 	}

 	@Override
 	public long position (byte[] pattern, long start)
		throws SQLException
	{
 		throw new SQLFeatureNotSupportedException ();
	}

	@Override
	public OutputStream setBinaryStream (long pos)
		throws SQLException
	{
   		throw new SQLFeatureNotSupportedException ();
  	}

 	@Override
 	public void truncate (long len)
 		throws SQLException
 	{
  		throw new SQLFeatureNotSupportedException ();
 	}

 	@Override
 	public void free ()
 		throws SQLException
	{
 		try { if (bin != null) bin.close (); } catch (Exception ignore) {}
 		// Dropping the array makes later reads see no data.
 		bytes = null;
 	}
}
