/*
 * Serves DOM-based records on top of RecognizerEJB. When the current thread has a domain, it looks
 * records up under the prefixed key "domain@key" before the plain key. Regressed indexed records
 * are cached per "key/name". DomRecordImpl records are parsed and assembled directly, and other
 * record kinds go to the superclass. Messages are recognized against ordered package lists, and
 * Transformer classes are loaded from rows of the ZENVIZO_TRANSFORM table, each optionally
 * configured from a serialized definition. Lookups hold a shared read lock from the Manager, which
 * is left unset in standalone mode, and release it in finally blocks through lock() and unlock().
 */
package zenvizo.record;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.Record;

import zenvizo.connector.MessageIndexedRecord;
import zenvizo.connector.ObjectIndexedRecordImpl;
import zenvizo.connector.cci.PropertyIndexedRecord;
import zenvizo.connector.data.ManagerRepository;
import zenvizo.connector.data.MessageManager;
import zenvizo.connector.data.MessageQualifier;
import zenvizo.server.Container;
import zenvizo.server.DBClassLoaderManager;
import zenvizo.server.Manager;
import zenvizo.server.system.data.RecognizerEJB;
import zenvizo.transform.Transformer;
import zenvizo.transform.TransformerDefinition;
import zenvizo.util.ClassVersion;
import zenvizo.util.Serialization;

import org.w3c.dom.Node;

import tyrex.concurrency.LockMode;
import tyrex.concurrency.LockNotHeldException;
import tyrex.concurrency.LockSet;

@ClassVersion( date={"28/06/2010", "14/12/2010", "24/07/2013", "13/11/2013"},
               reason={"Added searchTransformer()", 
                       "closeConnection() wasn't called in searchTransformer()",
                       "Added domain search. Not sure is useful",
                       "added in getTransformer(), searchTransformer() a ps.close on Throwable"} )
public class DataEngineEJB extends RecognizerEJB
{
  // Cache of regressed records keyed "key/name", shared by all instances; lookups and inserts are
  // synchronized on the class.
  static Map regressed = new HashMap();
  // Static, and set by every constructor outside standalone mode; when it stays null, lock() and
  // unlock() do nothing.
  static LockSet lock;

  public DataEngineEJB()
  {
    boolean standalone = false;

    // Either system property set to "true" turns on standalone mode.
    if ("true".equals(System.getProperty("zenvizo.connector.standalone")) ||
        "true".equals(System.getProperty("zenvizo.standalone")))
    {
      standalone = true;
    }
    if (!standalone)
    {
      lock = Manager.getInstance().getLock("data-engine");
    }
  }

  // In connector standalone mode the loader is built from this bean's database connection;
  // otherwise the Manager supplies it inside doPrivileged, so the lookup runs under this code's
  // own permissions.
  ClassLoader getClassLoader()
    throws Exception
  {
    if ("true".equals(System.getProperty("zenvizo.connector.standalone")))
    {
      DBClassLoaderManager dbcl = new DBClassLoaderManager(getConnection());
      return dbcl.getClassLoader();
    }
    ClassLoader classLoader = (ClassLoader)AccessController.doPrivileged(new PrivilegedExceptionAction()
    {
      public Object run()
        throws Exception
      {
        return Manager.getInstance().getDBClassLoaderManager().getClassLoader();
      }
    });

    return classLoader;
  }


  // Swapping in an empty map drops every cached record, so the next getIndexedRecord call
  // regresses again.
  void resetRegressed()
  {
    try
    {
      lock();
      regressed = new HashMap();
    }
    finally
    {
      unlock();
    }
  }


  public IndexedRecord getIndexedRecord(String name, String key)
                      throws MissingResourceException, RemoteException
  {
    try
    {
      lock();
      IndexedRecord rec = super.getIndexedRecord(name, key);
      // Records other than DOM indexed records are returned straight from the superclass and never
      // cached.
      if (!(rec instanceof DomIndexedRecordImpl))
      {
        return rec;
      }
      // regress the record once and cache it per key/name
      try
      {
        boolean clone = false;
        IndexedRecord ir = null;

        // Locking on the class makes the get-then-put atomic, so concurrent callers regress a
        // given key/name only once.
        synchronized (DataEngineEJB.class)
        {
          ir = (IndexedRecord)regressed.get(key+"/"+name);
          if (ir == null)
          {
            // The regressed record is stored under "key/name", for example "pkg/Order", and that
            // same instance is returned to later callers with the same key and name.
            ir = Updater.regress((DomIndexedRecordImpl)rec, true);
            regressed.put(key+"/"+name, ir);
          }
          else
          {
            clone = true;
          }
        }
        return ir;
      }
      catch (Exception x)
      {
        x.printStackTrace();
        // The failure is rethrown as a MissingResourceException that carries name and key and
        // keeps the original as its cause.
        MissingResourceException mx = new MissingResourceException(x.toString(), name, key);
        mx.initCause(x);
        throw mx;
      }
    }
    finally
    {
      unlock();
    }
  }

  public MappedRecord getDomMappedRecord(String name, String key)
         throws MissingResourceException
  {
    // An empty or null name yields a new empty mapped record with no lookup.
    if ((name == null) || (name.length() == 0))
    {
      return new DomMappedRecordImpl();
    }
    String domain = Container.getThreadDomain();
    String domainKey = null;

    // With domain "sales" and key "pkg" the domain key is "sales@pkg"; a key that already starts
    // with "sales@" gets no domain key.
    if ((domain != null) && (domain.length() > 0))
    {
      StringBuilder sb = new StringBuilder(domain);
      sb.append('@');
      if (!key.startsWith(sb.toString()))
      {
        sb.append(key);
        domainKey = sb.toString();
      }
    }
    // The message manager's map monitor is taken before the read lock, in the same order as in
    // getDomIndexedRecord.
    synchronized (mm.getMap())
    {
      try
      {
        lock();
        try
        {
          DomIndexedRecordImpl rec = null;
  
          if (domainKey != null)
          {
            try
            {
              // A failed domain lookup is ignored, and the plain key is tried next.
              rec = (DomIndexedRecordImpl)super.getIndexedRecord(name, domainKey);
            }
            catch (Exception x)
            {
            }
          }
          if (rec == null) rec = (DomIndexedRecordImpl)super.getIndexedRecord(name, key);
          // The mapped record is built from the indexed record's raw DOM node and given its
          // metadata.
          DomMappedRecordImpl mapped = new DomMappedRecordImpl((Node)rec.getRaw());
          mapped.setMetaData(rec.getMetaData());
          return mapped;
        }
        catch (RemoteException rx)
        {
        }
      }
      finally
      {
        unlock();
      }
    }
    // Reached only when the lookup throws RemoteException, which is swallowed, so the caller gets
    // null.
    return null;
  }

  // Returns whatever the superclass lookup returns, without the regression and caching done by
  // getIndexedRecord.
  public IndexedRecord getDomIndexedRecord(String name, String key)
                       throws MissingResourceException
  {
    // pour le moment je retourne un DomIndexedRecord vide...
    if ((name == null) || (name.length() == 0))
    {
      return new DomIndexedRecordImpl();
    }
    String domain = Container.getThreadDomain();
    String domainKey = null;

    if ((domain != null) && (domain.length() > 0))
    {
      StringBuilder sb = new StringBuilder(domain);
      sb.append('@');
      if (!key.startsWith(sb.toString()))
      {
        sb.append(key);
        domainKey = sb.toString();
      }
      domainKey = sb.toString();
    }
    synchronized (mm.getMap())
    {
      try
      {
        lock();
        DomIndexedRecordImpl rec = null;

        if (domainKey != null)
        {
          try
          {
            rec = (DomIndexedRecordImpl)super.getIndexedRecord(name, domainKey);
          }
          catch (Exception x)
          {
          }
        }
        if (rec == null) rec = (DomIndexedRecordImpl)super.getIndexedRecord(name, key);
        return rec;
      }
      catch (RemoteException rx)
      {
      }
      finally
      {
        unlock();
      }
    }
    return null;
  }

  public Record extract(Object data, Record rec, Properties p)
                throws MissingResourceException, ParseException, UnsupportedEncodingException, RemoteException
  {
    // Null data leaves the record unchanged.
    if (data == null)
    {
      return rec;
    }
    if (rec instanceof DomRecordImpl)
    {
      // DOM records parse String or byte[] data themselves, and any other data type raises
      // UnsupportedEncodingException naming its class.
      if (data instanceof String)
      {
        ((DomRecordImpl)rec).parse((String)data);
      }
      else if (data instanceof byte[])
      {
        ((DomRecordImpl)rec).parse((byte[])data);
      }
      else
      {
        throw new java.io.UnsupportedEncodingException(data.getClass().getName());
      }
      return rec;
    }
    else
    {
      return super.extract(data, rec, p);
    }
  }


  public String formatString(Record rec, Properties p)
                throws  MissingResourceException, IllegalArgumentException, UnsupportedEncodingException, RemoteException
  {
    if (rec instanceof DomRecordImpl)
    {
      // assemble may return either a String or a byte[], and bytes are decoded with the platform
      // default charset.
      Object res = ((DomRecordImpl)rec).assemble();
      if (res instanceof String)
        return (String)res;
      return new String((byte[])res);
    }
    else
    {
      return super.formatString(rec, p);
    }
  }


  public byte[] formatBytes(Record rec, Properties p)
                throws MissingResourceException, IllegalArgumentException, UnsupportedEncodingException, RemoteException
  {
    if (rec instanceof DomRecordImpl)
    {
      Object res = ((DomRecordImpl)rec).assemble();
      // A String result is encoded with the platform default charset.
      if (res instanceof String)
        return ((String)res).getBytes();
      return (byte[])res;
    }
    else
    {
      return super.formatBytes(rec, p);
    }
  }


  // Each non-null package is tried in order and the first match wins: "pkg" returns "pkg/" plus
  // the qualifier's name, an entry already containing a slash is returned as is, and null means no
  // package matched.
  public String recognize(Object message, String[] where)
         throws MissingResourceException, RemoteException
  {
    try
    {
      lock();
      for (int i=0; i<where.length; i++)
      {
        if (where[i] == null) continue;
        MessageQualifier mq = mm.verify(message, where[i], (String[])null);
        if (mq != null)
        {
          int slash = where[i].indexOf("/");
  
          if (slash == -1)
          {
            return where[i]+"/"+mq.getName();
          }
          return where[i];
        }
      }
      // we didn't find anything in the specified package list, we won't choose
      // one at random !
      return null;
    }
    finally
    {
      unlock();
    }
  }


  public MappedRecord recognizeAndExtract(Object message, String[] where)
         throws MissingResourceException, ParseException, UnsupportedEncodingException, RemoteException
  {
    String recName = recognize(message, where);

    if (recName == null) return null;

    int slash = recName.indexOf("/");
    // A non-null result always contains a slash, so "pkg/Order" splits into key "pkg" and name
    // "Order".
    String key = recName.substring(0, slash);

    recName = recName.substring(slash+1);

    IndexedRecord ir = getIndexedRecord(recName, key);

    // Only these three record kinds go through cloneIndexedRecord; all others, including cached
    // DOM records, reach getMappedRecord as returned.
    if (ir instanceof MessageIndexedRecord ||
        ir instanceof ObjectIndexedRecordImpl ||
        ir instanceof PropertyIndexedRecord)
    {
      ir = cloneIndexedRecord(ir);
    }

    MappedRecord mp = getMappedRecord(ir);
    Properties p = new Properties();

    // These properties matter only when extract delegates to the superclass, because DOM parsing
    // ignores them.
    p.put("validator", "null");
    extract(message, mp, p);
    return mp;
  }


  // The factory methods below plug DOM-specific message handling and repositories into the
  // superclass, backed either by a database connection or by a repository string.
  protected MessageManager createMessageManager()
  {
    return new DomMessageManager();
  }


  protected ManagerRepository createManagerRepository(Connection c)
  {
    return new DomDbManagerRepository(c);
  }


  protected ManagerRepository createManagerRepository(String repository)
  {
    return new DomFsManagerRepository(repository);
  }


  // The bean's own connection is closed after the superclass cleanup, and any error is ignored.
  public void ejbRemove()
  {
    super.ejbRemove();
    try
    {
      if (connection != null)
        connection.close();
    }
    catch (Exception x)
    {
    }
  }


  public Transformer getTransformer(String path)
         throws MissingResourceException, RemoteException
  {
    // Splits at the last slash, so "a/b/T" gives key "a/b" and name "T"; a path with no slash
    // makes substring(0, -1) throw StringIndexOutOfBoundsException.
    int slash = path.lastIndexOf("/");

    return getTransformer(path.substring(0, slash), path.substring(slash+1));
  }


  public Transformer getTransformer(String key, String name)
         throws MissingResourceException, RemoteException
  {
    String domain = Container.getThreadDomain();
    String domainKey = null;

    if ((domain != null) && (domain.length() > 0))
    {
      StringBuilder sb = new StringBuilder(domain);
      sb.append('@');
      if (!key.startsWith(sb.toString()))
      {
        sb.append(key);
        domainKey = sb.toString();
      }
    }

    PreparedStatement ps = null;
    ResultSet rs = null;
    Connection conn = null;

    try
    {
      conn = getConnection();
      // verify that the transformer is available in the current key/domainKey
      String cname = null;
      String conf = null;
      String okKey = null;

      // The one statement serves both the domain lookup and the plain lookup, with only its
      // parameters reset; only enabled rows match.
      ps = conn.prepareStatement("select CLASS, CONFIG from ZENVIZO_TRANSFORM where MKEY=? AND NAME=? AND ENABLE='1'");

      if (domainKey != null)
      {
        ps.setString(1, domainKey);
        ps.setString(2, name);
        rs = ps.executeQuery();
        if (rs.next())
        {
          cname = rs.getString(1);
          conf = rs.getString(2);
          rs.close();
          ps.close();
          // okKey records which key matched, so that the definition below is read from the same
          // row.
          okKey = domainKey;
        }
        else rs.close();
      }
      if (cname == null)
      {
        ps.setString(1, key);
        ps.setString(2, name);
        rs = ps.executeQuery();
        if (rs.next())
        {
          cname = rs.getString(1);
          conf = rs.getString(2);
          rs.close();
          ps.close();
          okKey = key;
        }
        else
        {
          rs.close();
          ps.close();
          closeConnection(conn);
          if (domainKey != null)
            key += " or " + domainKey;
          throw new MissingResourceException("no transformer found for key=" + key + " and name=" + name, key, name);
        }
      }

      Transformer transfo = null;

      // Classes in the zenvizo. package load from this bean's loader, and others from the class
      // loader chosen by getClassLoader().
      if (cname.startsWith("zenvizo."))
      {
        ClassLoader cl = this.getClass().getClassLoader();
        transfo = (Transformer)cl.loadClass(cname).newInstance();
      }
      else
      {
        // first we load the Transformer
        transfo = (Transformer)getClassLoader().loadClass(cname).newInstance();
      }

      // A CONFIG value of "1" means a serialized TransformerDefinition is stored in TDEF and must
      // be applied before the transformer is returned.
      if (conf.equals("1"))
      {
        // get the transformer definition to configure the transfo
        ps = conn.prepareStatement("select TDEF from ZENVIZO_TRANSFORM where MKEY=? AND NAME=?");
        ps.setString(1, okKey);
        ps.setString(2, name);
        rs = ps.executeQuery();
        if (rs.next())
        {
          byte[] buff = rs.getBytes(1);
  
          rs.close();
          ps.close();
          // The TDEF bytes are deserialized and handed to configure.
          TransformerDefinition td = (TransformerDefinition)Serialization.getBufferedObject(buff);
  
          transfo.configure(td);
        }
        rs.close();
        ps.close();
      }
      closeConnection(conn);
      return transfo;
    }
    catch (Throwable x)
    {
      x.printStackTrace();
      // Cleanup is best effort: each close runs on its own, so a null or already closed resource
      // does not stop the rest.
      try { rs.close(); } catch (Throwable t) {}
      try { ps.close(); } catch (Throwable t) {}
      try { closeConnection(conn); } catch (Throwable t) {}
      if (x instanceof MissingResourceException)
      {
        throw (MissingResourceException)x;
      }
      MissingResourceException mx = new MissingResourceException(x.toString(), name, key);
      mx.initCause(x);
      throw mx;
    }
  }


  // Returns "key/name" for every enabled transformer that maps in to out, or null when there are
  // none or any step fails.
  public String[] searchTransformer(String in, String out)
  {
    PreparedStatement ps = null;

    try
    {
      Connection conn = getConnection();

      ps = conn.prepareStatement("select MKEY, NAME from ZENVIZO_TRANSFORM where OBJ_IN=? AND OBJ_OUT=? AND ENABLE='1'");
      ps.setString(1, in);
      ps.setString(2, out);

      List transf = new ArrayList();
      ResultSet rs = ps.executeQuery();

      while (rs.next())
      {
        String key = rs.getString(1);
        String name = rs.getString(2);

        transf.add(key+"/"+name);
      }
      rs.close();

      boolean redo = false;
      int slash = in.indexOf('/');
      int dot = in.indexOf('.');
      dot = -1;

      if (slash != -1)
      {
        if (dot != -1)
        {
          if (dot < slash)
          {
            in = in.substring(dot+1);
            redo = true;
          }
        }
      }
      // When a '.' comes before the first '/', the part up to the dot is dropped, so "x.pkg/Rec"
      // becomes "pkg/Rec", and the query runs again.
      slash = out.indexOf('/');
      dot = out.indexOf('.');

      if (slash != -1)
      {
        if (dot != -1)
        {
          if (dot < slash)
          {
            out = out.substring(dot+1);
            redo = true;
          }
        }
      }
      // Results of the second query are appended after the first ones, leaving out any already
      // listed.
      if (redo)
      {
        ps.setString(1, in);
        ps.setString(2, out);
        rs = ps.executeQuery();

        while (rs.next())
        {
          String key = rs.getString(1);
          String name = rs.getString(2);
          String found = key+"/"+name;
  
          if (!transf.contains(found))
            transf.add(key+"/"+name);
        }
        rs.close();
      }
      ps.close();
      closeConnection(conn);
      // An empty result gives null rather than an empty array.
      if (transf.size() <= 0) return null;

      return (String[])transf.toArray(new String[transf.size()]);
    }
    catch (Throwable x)
    {
      try { ps.close(); } catch (Throwable t) {}
      x.printStackTrace();
      return null;
    }
  }


  MessageManager getMessageManager()
  {
    return mm;
  }

  // Read mode lets several callers hold the data-engine lock at once; this class takes no other
  // mode.
  protected void lock()
  {
    if (lock != null) lock.lock(LockMode.Read);
  }
  // LockNotHeldException is swallowed, so an unlock without a matching lock has no effect.
  protected void unlock()
  {
    try
    {
      if (lock != null) lock.unlock(LockMode.Read);
    }
    catch (LockNotHeldException x) {}
  }
}
