/*
 * Repository on a JDBC connection that turns every message qualifier whose record is not a
 * DomRecordImpl into the internal format. It converts through Updater.update on reads and writes.
 * On reads it stores the converted form back through the superclass writer. Every write of a
 * DomRecordImpl is wrapped in beforeSerialization() and afterSerialization(). readMessageQualifier
 * converts a whole map in place, drops qualifiers that fail and adds a message to the inherited
 * errors list. Among the extended data-engine methods, getResolved, both put overloads and the
 * template/name putTransformer do real work; the rest have empty bodies or return null or 0.
 */
package zenvizo.record;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.cci.Record;
import javax.resource.spi.ResourceAllocationException;

import zenvizo.connector.data.DBManagerRepository;
import zenvizo.connector.data.MessageQualifier;
import zenvizo.server.system.data.ByteArray;
import zenvizo.server.system.data.DomDataEngineManager;
import zenvizo.transform.MappletDefinition;
import zenvizo.transform.TransformerDefinition;

/**
 * Database repository that converts every message qualifier it reads or writes into the internal
 * DomRecordImpl format. The extended-interface methods below, but putTransformer(key, name,
 * definition), do nothing and return null or 0.
 */
public class DomDbManagerRepository extends DBManagerRepository implements DomDataEngineManager
{
    public DomDbManagerRepository(Connection c)
    {
       // Opens the repository on the connection kept by the superclass as conn, which
       // putTransformer also uses.
       super(c);
    }

    public DomDbManagerRepository(Connection c, String rep)
    {
        // Passes both the connection and rep straight to the superclass constructor.
        super(c,rep);
    }

    public Map readMessageQualifier(String key)
        throws ResourceAllocationException
    {
        // The result maps each key to a list of MessageQualifier entries, and that list is edited
        // in place below.
        Map qualifiers = super.readMessageQualifier(key);

        StringBuffer sb = new StringBuffer();

        Iterator it = qualifiers.keySet().iterator();    // key is here the END-POINT-KEY
        while(it.hasNext())
        {
            // Overwrites the key parameter, so from here key is the map key of the list being
            // scanned.
            key = (String)it.next();      // so we can be here MappletKeyS
            List list = (List)qualifiers.get(key);    // here an array of mq which include all the target pairs

            Iterator lit = list.listIterator();
            while(lit.hasNext())
            {
                MessageQualifier mq = (MessageQualifier)lit.next();
                Record rec = mq.getRecord();
                // A qualifier already holding a DomRecordImpl is left in the list unchanged and is
                // not written again.
                if (rec instanceof DomRecordImpl) continue; // already in internal format
                String name = rec.getRecordName();

                try {
                    // Conversion may replace the qualifier object; the new one is written back
                    // into the list through the iterator, so the returned map holds the converted
                    // entry.
                    mq = Updater.update(mq, key);    // can throw an exception
                    ((ListIterator)lit).set(mq);
                    // our record can have the "recognizeFields=true"
                    // and a different KEY. All the resources pointed by the fields
                    // must be persisted too. (such as simple-record)
                    checkResources(mq.getRecord(), key);
                    DomRecordImpl domr = (DomRecordImpl)mq.getRecord();
                    domr.beforeSerialization();
                    // Saves the converted qualifier under the same key and name, so a later read
                    // finds the internal format.
                    super.writeMQ(conn, key, name, mq);
                    domr.afterSerialization();
                }
                catch(Exception x) {

                    x.printStackTrace();
                    ((ListIterator)lit).remove();

                    // Reuses one buffer for all messages; clearing it keeps earlier messages out.
                    // For key A, name R1 and an IllegalStateException, errors gets "A/R1 :
                    // java.lang.IllegalStateException..." and the entry leaves the list.
                    sb.setLength(0);
                    sb.append(key).append('/').append(name).append(" : ");
                    sb.append(x.toString());
                    errors.add(sb.toString());
                    System.err.println("DBManagerRepository error from " + key + "/" + name + ":" + x.toString());
                }
            }    // works for one or more in a list of targets
        }
        return qualifiers;
    }

    /**
    * This is a little hack to catch the old jdbc format
    * We must detect the record KEY with the fields and free
    * tight the prepared statement during the insertion of
    * embedded fields.
    */
    protected void checkResources(Object rec, String k)
    {
        boolean rf=false;
        String key=null;

        if (rec instanceof DomRecordImpl)
        {
           // note : this is one of the WEIRD part of internal format
           // we send the metadata & record key as properties
           String rfp = ((DomRecordImpl)rec).getMetaData().getProperty("recognizeFields");
           if ("true".equals(rfp)) rf=true;
           key = ((DomRecordImpl)rec).getMetaData().getKey();
        }

        if (rf && (key!=null) && !(k.equals(key)))
        {
           // special case of recognizeFields=true
           // key is the record key
           if (resources.get(key)==null) {
              resources.put(key, key);
           }
           // return because we don't search here in resourcesANY tuple (key,name) like in the case in super class
           return;
        }
    }

    public MessageQualifier readMQ(Object path, String key, String name)
        throws ResourceAllocationException
    {
        // The superclass reads the qualifier; a record not yet in internal form is converted and
        // written back to the same path before it is returned.
        MessageQualifier mq = super.readMQ(path, key, name);
        if ( !(mq.getRecord() instanceof DomRecordImpl) ) try
        {
           mq = Updater.update(mq, key);
           DomRecordImpl domr = (DomRecordImpl)mq.getRecord();
           domr.beforeSerialization();
           super.writeMQ(path, key, name, mq);
           domr.afterSerialization();
        }
        catch(Exception ex)
        {
          // Any failure is raised as a ResourceAllocationException naming the qualifier, with the
          // original exception as its cause.
          ResourceAllocationException rax = new ResourceAllocationException(mq.getName()+" : "+ex.toString());
          rax.initCause(ex);
          throw rax;
        }
        return mq;
    }

    /**
     * Converts a non-internal record before storing it; the value returned is whatever the
     * superclass writer returns.
     */
    public long writeMQ(Object template, String key, String name, MessageQualifier _mq)
        throws ResourceAllocationException
    {
        // Starts from the caller's qualifier; it is replaced only when conversion yields a new
        // one.
        MessageQualifier mq = _mq;    // initially
        if ( !(mq.getRecord() instanceof DomRecordImpl) ) try
        {
           mq = Updater.update(mq, key);
        }
        catch(Exception ex)
        {
          ResourceAllocationException rax = new ResourceAllocationException(ex.toString());
          rax.initCause(ex);
          throw rax;
        }
        DomRecordImpl dom = (DomRecordImpl)mq.getRecord();
        // beforeSerialization() runs before the write, and the finally block always calls
        // afterSerialization() even when the write throws.
        dom.beforeSerialization();
        long millis;
        try {
            millis = super.writeMQ(template, key, name, mq);
        }
        finally {
            dom.afterSerialization();
        }
        return millis;
    }

   //===========================================================================
   // calls from the extended interface
   //===========================================================================
   public Object getResolved(String template, String name)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
      // returns a MessageQualifier with a DomIndexedRecordImpl
      MessageQualifier mq = (MessageQualifier)super.get(template, name);
      // The stored qualifier must hold a DomIndexedRecordImpl; any other record type fails the
      // cast below with ClassCastException.
      mq = (MessageQualifier)mq.clone(); // get a different instance to avoid mix
      DomIndexedRecordImpl rec = (DomIndexedRecordImpl)mq.getRecord();
      // Clones the record separately and puts the copy into the cloned qualifier, so the empty
      // nodes added next go only into the copy.
      mq.setRecord((DomIndexedRecordImpl)rec.clone());
      // add empty nodes for missing field
      Updater.createEmptyDocument(mq.getRecord(), true);
      return mq;
   }

   public Object getUnresolved(String template, String name)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
      // Returns null for any template and name.
      return null;
   }

   public long put(String[] template, String[] name, MessageQualifier[] mq)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
      // Hands the three arrays to the superclass put unchanged.
      return super.put(template, name, mq);
   }

   public long put(String[] template, String[] name, MessageQualifier[] mq, boolean force)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
      // The force flag is ignored; this is the same as the three-argument put.
      return put(template, name, mq);
   }

   public int countTransformers()
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
      // Returns 0 without querying ZENVIZO_TRANSFORM.
      return 0;
   }

   /**
    * Stores the definition in the table ZENVIZO_TRANSFORM (made when missing) that the data engine
    * reads: its class, enabled, configured by the serialized definition.
    */
   public void putTransformer(String template, String name, TransformerDefinition td)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
      try
      {
         java.sql.Statement st = conn.createStatement();
         // Probes for the table with a query that matches no rows; any SQLException from the probe
         // is taken to mean the table is absent.
         try { st.executeQuery("SELECT MKEY FROM ZENVIZO_TRANSFORM WHERE 1=0").close(); }
         catch (java.sql.SQLException missing)
         {
            st.executeUpdate("CREATE TABLE ZENVIZO_TRANSFORM (MKEY VARCHAR(255) NOT NULL, NAME VARCHAR(255) NOT NULL, CLASS VARCHAR(255), "
                  + "CONFIG CHAR(1), ENABLE CHAR(1), OBJ_IN VARCHAR(255), OBJ_OUT VARCHAR(255), TDEF BLOB, PRIMARY KEY (MKEY, NAME))");
         }
         st.close();
         // Deleting the row first makes the insert replace any earlier definition under the same
         // (MKEY, NAME) primary key.
         java.sql.PreparedStatement ps = conn.prepareStatement("DELETE FROM ZENVIZO_TRANSFORM WHERE MKEY=? AND NAME=?");
         ps.setString(1, template);
         ps.setString(2, name);
         ps.executeUpdate();
         ps.close();
         // CONFIG and ENABLE are written as '1'; OBJ_IN and OBJ_OUT are not set and stay null.
         ps = conn.prepareStatement("INSERT INTO ZENVIZO_TRANSFORM (MKEY, NAME, CLASS, CONFIG, ENABLE, TDEF) VALUES (?,?,?,'1','1',?)");
         ps.setString(1, template);
         ps.setString(2, name);
         ps.setString(3, td.getTransformerClassName());
         // TDEF holds the definition as the byte array produced by zenvizo.util.Serialization.
         ps.setBytes(4, zenvizo.util.Serialization.getByteBuffer(td));
         ps.executeUpdate();
         ps.close();
         // Commits only when the connection is not in auto-commit mode, where each statement would
         // already be committed.
         if (!conn.getAutoCommit()) conn.commit();
      }
      catch (Exception x)
      {
         // Any SQL or serialization failure reaches the caller as a ResourceException with the
         // original exception as its cause.
         javax.resource.ResourceException rx = new javax.resource.ResourceException(x.toString());
         rx.initCause(x);
         throw rx;
      }
   }

   /**
    * The path overload stores nothing; only the template/name overload writes to
    * ZENVIZO_TRANSFORM.
    */
   public void putTransformer(String path, TransformerDefinition td)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
   }

   public TransformerDefinition getTransformer(String template, String name)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
      // Returns null for any template and name, without reading ZENVIZO_TRANSFORM.
      return null;
   }

   public TransformerDefinition getTransformer(String path)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
      return null;
   }

   /**
    * Enabling, removing and listing transformers have empty bodies or return null.
    */
   public void setEnableTransformer(String template, String name, boolean enable)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
   }

   public void removeTransformer(String template, String name)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
   }

   public void removeTransformerKey(String template)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
   }

   public Map listTransformerKeys()
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
      return null;
   }

   public Map listTransformer(String template)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
      return null;
   }

   /**
    * Mapplet storage, lookup, enabling and listing either do nothing or return null or 0.
    */
   public void putMapplet(String mappletCategory, String template, String name, MappletDefinition md)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
   }

   public void putMapplet(String path, MappletDefinition md)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
   }

   public MappletDefinition getMapplet(String category, String track, String mappletName)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
      return null;
   }

   public MappletDefinition getMapplet(String path)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
      return null;
   }

   public void setEnableMapplet(String mappletCategory, String template, String name, boolean enable)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
   }

   public void removeMapplet(String mappletCategory, String template, String name)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
   }

   public void removeMappletKey(String mappletCategory, String template)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
   }

   public int countMapplets(String mappletCategory)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
      return 0;
   }

   public Map listMappletCategories()
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
      return null;
   }

   public Map listMappletKeys(String mappletCategory)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
      return null;
   }

   public Map listMapplets(String mappletCategory, String template)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
      return null;
   }

   /**
    * Named lists are neither stored nor read: listing and lookup return null, and put and remove
    * do nothing.
    */
   public String[] listLists()
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
      return null;
   }

   public String[] getList(String name)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
      return null;
   }

   public void removeList(String name)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
   }

   public void putList(String name, String[] value)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
   }

   /**
    * Mapplet mappings are not kept: lookups return null and the four-argument put behaves like the
    * three-argument one, doing nothing.
    */
   public String[] listMappletMappings()
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
      return null;
   }

   public Object[] getMappletMapping(String name)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
      return null;
   }

   public void removeMappletMapping(String name)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
   }

   public void putMappletMapping(String name, String[] input, String[] output)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
   }

   public void putMappletMapping(String name, String[] input, String[] output, String[] description)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
   }

   // not supported here
   //--------------------------
   
   public long putAsBytes(String template, String name,
      byte[] b1, byte[] b2, byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7, byte[] b8, byte[] b9, byte[] b10)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
      // None of the byte-array put overloads stores anything; each returns 0.
      return 0;
   }
   
   public long putAsBytes(String[] template, String[] name,
      byte[] b1, byte[] b2, byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7, byte[] b8, byte[] b9, byte[] b10)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
      return 0;
   }
   
   public long putAsBytes(String[] template, String[] name,
      byte[] b1, byte[] b2, byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7, byte[] b8, byte[] b9, byte[] b10, boolean f)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
      return 0;
   }
   
   /**
    * Byte-array reads and the array listings return null for any argument.
    */
   public ByteArray getAsBytes(String template, String name)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
      return null;
   }
   
   public Object[] listKeysAsArray()
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
      return null;
   }
   
   public Object[] listAsArray(String key)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
      return null;
   }

   /**
    * Fixed values given as byte arrays are neither stored nor removed.
    */
   public void putFixedValuesAsBytes(String template, String name,
      byte[] b1, byte[] b2, byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7, byte[] b8, byte[] b9, byte[] b10)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
   }
   
   public void removeFixedValuesAsBytes(String template, String name,
      byte[] b1, byte[] b2, byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7, byte[] b8, byte[] b9, byte[] b10)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
   }

   public ByteArray getResolvedAsBytes(String template, String name)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
      return null;
   }
   
   /**
    * Transformer byte-array writes do nothing, and the matching reads and listings return null.
    */
   public void putTransformerAsBytes(String category, String track,
      byte[] b1, byte[] b2, byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7, byte[] b8, byte[] b9, byte[] b10)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
   }
   
   public void putTransformerAsBytes(String path,
      byte[] b1, byte[] b2, byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7, byte[] b8, byte[] b9, byte[] b10)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
   }

   public ByteArray getTransformerAsBytes(String category, String track)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
      return null;
   }
   
   public ByteArray getTransformerAsBytes(String path)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
      return null;
   }
   
   public Object[] listTransformerKeysAsArray()
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
      return null;
   }
   
   public Object[] listTransformerAsArray(String category)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
      return null;
   }
   
   /**
    * Mapplet byte-array writes do nothing, and the matching reads and listings return null.
    */
   public void putMappletAsBytes(String category, String template, String name,
      byte[] b1, byte[] b2, byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7, byte[] b8, byte[] b9, byte[] b10)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
   }
   
   public void putMappletAsBytes(String path,
      byte[] b1, byte[] b2, byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7, byte[] b8, byte[] b9, byte[] b10)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
   }
   
   public ByteArray getMappletAsBytes(String category, String key, String name)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
      return null;
   }
   
   public ByteArray getMappletAsBytes(String path)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
      return null;
   }
   
   public Object[] listMappletCategoriesAsArray()
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
      return null;
   }
   
   public Object[] listMappletKeysAsArray(String category) 
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
      return null;
   }
   
   public Object[] listMappletsAsArray(String category, String key)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
      return null;
   }

   /**
    * The list of mapplet names is ignored.
    */
   public void forceReloadList(List<String> mappletList)
   {
   }
   
   /**
    * The flag overload of putMapplet, like the other overloads, stores nothing.
    */
   public void putMapplet(String category, String template, String name, MappletDefinition md, boolean flag)
      throws java.rmi.RemoteException, javax.resource.ResourceException
   {
   }
}
