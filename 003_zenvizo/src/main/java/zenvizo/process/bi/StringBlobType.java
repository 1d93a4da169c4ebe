package zenvizo.process.bi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;

import zenvizo.util.ZipUtility;

import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;

/**
 * Transparently handles the storage and retrieval of a java.lang.String to the database
 * as a field of type Blob.  It will gzip the bytes on the way to and decompress the byte on
 * the way from the database to the java.lang.String attribute.
 */
public class StringBlobType implements UserType {
  private final static int READ_BUFFER_SIZE = 1024*4;
  /**
   * Compression can be switched off by setting the system property zenvizo.bi.blob.same to "true".
   * The value is read once when the class loads.
   */
  static boolean compress = !"true".equals( System.getProperty("zenvizo.bi.blob.same"));
  /**
   * Returning null from assemble and disassemble means values of this type aren't put into the
   * second-level cache in usable form.
   */
  public Object assemble(Serializable cached, Object owner) throws HibernateException {
    return null;
  }
  public Serializable disassemble(Object value) throws HibernateException {
    return null;
  }
  public Object deepCopy(Object value) throws HibernateException {

    if (value == null) {
      return null;
    }

    if( value instanceof byte[]) {
      byte[] result = new byte[((byte[])value).length];
      System.arraycopy( value, 0, result, 0, result.length);
      return result;
    } else {
      return new String( (String)value);
    }
  }
  public boolean equals(Object x, Object y) throws HibernateException {
    if (x == y) {
      return true;
    }
    if (x == null) {
      return false;
    }
    if (y == null) {
      return false;
    }
    // Strings are gzipped before the byte comparison, so a String and its stored gzip bytes
    // compare equal only if gzip output is deterministic. Values of any other type give false.
    byte[] bx = null;
    byte[] by = null;
    if( x instanceof byte[]) {
      bx = (byte[])x;
    } else if( x instanceof String) {
      try {
        bx = ZipUtility.gzip( ((String)x).getBytes());
      }catch( Exception e) {
        bx = ((String)x).getBytes();
      }
    }
    if( y instanceof byte[]) {
      by = (byte[])y;
    } else if( y instanceof String) {
      try {
        by = ZipUtility.gzip( ((String)y).getBytes());
      }catch( Exception e) {
        by = ((String)y).getBytes();
      }
    }
    if( bx == null || by == null) return false;
    return Arrays.equals( bx, by);
  }

  /**
   * Unlike equals(), this throws NullPointerException for null and hashes by object, so a String
   * and equal bytes get different hashes.
   */
  public int hashCode(Object x) throws HibernateException {
    return x.hashCode();
  }
  public boolean isMutable() {
    return true;
  }
  public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws HibernateException, SQLException {
    Blob blob = null;
    try {
      blob = rs.getBlob(names[0]);
      if (blob == null) {
        return null;
      }
    }catch( Exception x ) {  // column cannot be read as Blob, read it as string
      return rs.getString( names[0]);
    }
    InputStream in = blob.getBinaryStream();
    if (in == null) {
      return null;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      byte[] buf = new byte[READ_BUFFER_SIZE];
      int c = in.read(buf);
      while( c > 0) {
        out.write( buf, 0, c);
        c = in.read( buf);
      }
    }
    catch( IOException e ) {
      SQLException sex = new SQLException( e.getMessage() );
      sex.initCause( e );
      throw sex;
    }
    // data which cannot be uncompressed is taken as is
    byte[] bytes = null;
    String text = null;
    // Data that can't be gunzipped is taken as raw bytes. This lets uncompressed rows, for example
    // those written with compression off, still be read. Both paths decode with the platform
    // default charset.
    try {
      bytes = ZipUtility.gunzip(out.toByteArray());
      text = new String( bytes);
    } catch( Exception e) {
      bytes  = out.toByteArray();
      text = new String(bytes);
    }
    // An empty stored value is read back as null.
    if( text.length() == 0) return null;
    return text;
  }

  public void nullSafeSet(PreparedStatement st, Object value, int index) throws HibernateException, SQLException {
    if( value != null) {
      byte[] bv = null;
      try {
        // Throwing here reuses the fallback path, so the raw bytes are stored uncompressed.
        if( !compress) throw new Exception( "uncompressed");
        bv = ZipUtility.gzip( ((String)value).getBytes());
      }catch( Exception e) {
        bv = ((String)value).getBytes();
      }      
      st.setBytes(index, bv);
    } else {
      st.setNull(index, sqlTypes()[0]);
    }
  }

  public Object replace(Object original, Object target, Object owner) throws HibernateException {
    return deepCopy( original );
  }
  public Class returnedClass() {
    return String.class;
  }
  public int[] sqlTypes() {
    return new int[] { Types.BLOB };
  }
}
