/*
 * Keeps message qualifiers on the file system. Any qualifier whose record is not yet a
 * DomRecordImpl is converted through Updater.update when it is read or written.
 * readMessageQualifier and readMQ write the converted form back at once, so later reads find it
 * already converted. Every write of a DomRecordImpl sits between its beforeSerialization and
 * afterSerialization calls. getResolved hands out an emptied copy of a stored qualifier. The
 * transformer, mapplet, list and byte-array methods of DomDataEngineManager store nothing and give
 * back null or zero.
 */
package zenvizo.record;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.cci.Record;
import javax.resource.spi.ResourceAllocationException;

import zenvizo.connector.data.FSManagerRepository;
import zenvizo.connector.data.MessageQualifier;
import zenvizo.server.system.data.ByteArray;
import zenvizo.server.system.data.DomDataEngineManager;
import zenvizo.transform.MappletDefinition;
import zenvizo.transform.TransformerDefinition;

public class DomFsManagerRepository extends FSManagerRepository implements DomDataEngineManager {


    /**
     * The string is passed unchanged to the FSManagerRepository constructor.
     */
    public DomFsManagerRepository(String d) {
        super(d);
    }

    /**
     * The superclass map goes from each key to a List of MessageQualifier. Each entry is converted
     * in place and the same map object is returned. A qualifier that fails conversion is dropped
     * from its list, and a line describing it is added to the inherited errors collection.
     */
    public Map readMessageQualifier(String key) throws ResourceAllocationException {
            Map qualifiers=super.readMessageQualifier(key);
            Iterator it=qualifiers.keySet().iterator();
            while (it.hasNext()) {
                // The parameter key is overwritten with each map key in turn, so the log lines,
                // the Updater call and the write below all use that entry's key, not the key that
                // was passed in.
                key=(String)it.next();
                List list=(List)qualifiers.get(key);
                ListIterator lit=list.listIterator();
                while (lit.hasNext()) {


                MessageQualifier mq=(MessageQualifier)lit.next();
                Record rec = mq.getRecord();
                // Records that are already DomRecordImpl are left alone and are not rewritten.
                if (!(rec instanceof DomRecordImpl)) {
                    String name = rec.getRecordName();
                    try
                    {
                        System.err.println("UPDATING:" +name+" "+key+" "+mq.getRecord().getClass());

                        mq = Updater.update(mq,key);
                        // ListIterator.set replaces the element that next just returned, so the
                        // returned map holds the converted qualifier in the same list position.
                        lit.set(mq); // add the updated

                        // This may register a shared metadata key in resources before the record
                        // is written.
                        checkResources(mq.getRecord(), key);
                        DomRecordImpl domr = (DomRecordImpl)mq
                                .getRecord();
                        domr.beforeSerialization();
                        // Calling super.writeMQ skips the conversion check in this class's
                        // writeMQ, which would find nothing to convert anyway. The inherited
                        // repository field is used as the storage path.
                        super.writeMQ(repository, key, name, mq);
                        domr.afterSerialization();

                        System.err.println("WROTE:" +name+" "+key+" "+mq.getRecord().getClass());
                    }
                    catch (Exception x)
                    {
                        x.printStackTrace();
                        // remove is still allowed after set, because no add has been called since
                        // next. It drops whichever qualifier was current, so it vanishes from the
                        // returned map.
                        lit.remove(); // drop the qualifier that could not be updated

                        // For key "a" and name "b" this builds "a/b : " followed by the exception
                        // text.
                        StringBuffer sb=new StringBuffer(key);
                        sb.append('/').append(name).append(" : ");
                        sb.append(x.toString());
                        errors.add(sb.toString());

                        System.err.println("DBManagerRepository error from " + key + "/"
                                + name + ":" + x.toString());
                    }
                }

            }
        }
        return qualifiers;
    }

    /**
     * Only DomRecordImpl metadata is read. Any other object leaves rf false and key null, so
     * nothing is recorded.
     */
    protected void checkResources(Object rec, String k) {
        boolean rf = false;
        String key = null;
        if (rec instanceof DomRecordImpl) {
            String rfp = ((DomRecordImpl) rec).getMetaData().getProperty(
                    "recognizeFields");
            if ("true".equals(rfp)) {
                rf = true;
            }
            key = ((DomRecordImpl) rec).getMetaData().getKey();
        }
        // The key is put into resources only if recognizeFields is exactly "true" and the metadata
        // key differs from k. For example, metadata key "common" with k "orders" stores "common"
        // -> "common". A key already present is not put again.
        if (rf && key != null && !k.equals(key)) {

                    if (resources.get(key) == null) {
                        resources.put(key, key);
                    }

                    return;
                }
    }

    /**
     * Converts on read and persists the result at once, so the next read of the same path, key and
     * name gets a DomRecordImpl directly. A conversion failure comes back as a
     * ResourceAllocationException whose cause is the original exception.
     */
    public MessageQualifier readMQ(Object path, String key, String name)
            throws ResourceAllocationException {
        MessageQualifier mq=super.readMQ(path, key , name);
        if (!(mq.getRecord() instanceof DomRecordImpl)) {
            try {
                System.err.println("Update:"+path+" "+key+" "+name);
                mq = Updater.update(mq, key);
            } catch (Exception x) {
                ResourceAllocationException rax = new ResourceAllocationException(
                        x.toString());
                rax.initCause(x);
                throw rax;
            }
            // This cast relies on Updater.update having produced a DomRecordImpl.
            DomRecordImpl domr = (DomRecordImpl) mq.getRecord();
            domr.beforeSerialization();
            super.writeMQ(path, key , name, mq);
            domr.afterSerialization();
        }
        return mq;
    }

    /**
     * Converts any record that is not a DomRecordImpl before writing. Unlike readMQ, the converted
     * qualifier is not handed back to the caller.
     */
    public long writeMQ(Object path, String key, String name,
                       MessageQualifier mq) throws ResourceAllocationException {
        if (!(mq.getRecord() instanceof DomRecordImpl)) {
            try {
                mq = Updater.update(mq, key);
                System.err.println("Update:"+path+" "+key+" "+name);
            } catch (Exception x) {
                ResourceAllocationException rax = new ResourceAllocationException(x.toString());
                rax.initCause(x);
                throw rax;
            }
        }
        DomRecordImpl dom = (DomRecordImpl) mq.getRecord();
        dom.beforeSerialization();
        long t;
        try {
            t = super.writeMQ(path, key , name, mq);
        }
        finally {
            dom.afterSerialization();
        }
        return t;
    }


    /**
     * Builds a copy so the qualifier returned by super.get is not changed by the emptying below.
     * The cast throws ClassCastException if the stored record is not a DomIndexedRecordImpl.
     */
    public Object getResolved(String key, String name) throws RemoteException,
            ResourceException {


                MessageQualifier mq= (MessageQualifier)super.get(key,name);
                mq = (MessageQualifier)mq.clone(); // a new clone
                DomIndexedRecordImpl rec=(DomIndexedRecordImpl)mq.getRecord();
                mq.setRecord((DomIndexedRecordImpl)rec.clone()); // clone the rec also because it is updated
                
                Updater.createEmptyDocument(mq.getRecord(),true); //clear data and touch all records
                return mq;

    }



    /**
     * Always returns null.
     */
    public Object getUnresolved(String key, String name)
            throws RemoteException, ResourceException {
        return null;
    }


    /**
     * Delegates straight to the superclass batch put.
     */
    public long put(String[] key, String[] name, MessageQualifier[] obj)
            throws RemoteException, ResourceException {
        return super.put(key, name, obj);
    }


    /**
     * The checkDate flag is ignored, and the call goes to the three-argument put.
     */
    public long put(String[] key, String[] name, MessageQualifier[] obj,
                    boolean checkDate) throws RemoteException, ResourceException {
        return put(key, name, obj);
    }


    /**
     * This class counts no transformers and always returns 0.
     */
    public int countTransformers() throws RemoteException, ResourceException {
        return 0;
    }


    /**
     * From here down to listTransformer, transformer storage keeps nothing: the setters and
     * removers return at once, and the getters and listings return null.
     */
    public void putTransformer(String key, String name, TransformerDefinition td)
                            throws RemoteException, ResourceException {

    }


        public void putTransformer(String path, TransformerDefinition td)
    throws RemoteException, ResourceException
        {

          }


          
        public TransformerDefinition getTransformer(String key, String name)
            throws RemoteException, ResourceException
        {
        return null;

        }


                            
        public TransformerDefinition getTransformer(String path)
    throws RemoteException, ResourceException
        {
        return null;

        }


        public void setEnableTransformer(String key, String name, boolean enable)
                            throws RemoteException, ResourceException {

    }


    public void removeTransformer(String key, String name)
            throws RemoteException, ResourceException {

    }


    public void removeTransformerKey(String key) throws RemoteException,
            ResourceException {

    }


    public Map listTransformerKeys() throws RemoteException, ResourceException {
        return null;
    }


    public Map listTransformer(String key) throws RemoteException,
            ResourceException {
        return null;
    }


    /**
     * The mapplet methods down to listMapplets follow the same pattern: writes, enables and
     * removals do nothing, lookups return null, and countMapplets returns 0.
     */
    public void putMapplet(String category, String key, String name,
                            MappletDefinition td) throws RemoteException,
            ResourceException {

    }

    public void putMapplet(String path,
                             MappletDefinition td)
                             throws RemoteException, ResourceException {

     }

     public MappletDefinition getMapplet(String category, String key,
                                          String name) throws RemoteException,
             ResourceException {
         return null;
     }

     public MappletDefinition getMapplet(String path)
             throws RemoteException, ResourceException {
         return null;
     }

             public void setEnableMapplet(String category, String key, String name,
                             boolean enable) throws RemoteException, ResourceException {

     }


     public void removeMapplet(String category, String key, String name)
             throws RemoteException, ResourceException {

     }


     public void removeMappletKey(String category, String key)
             throws RemoteException, ResourceException {

     }


     public Map listMappletCategories() throws RemoteException,
             ResourceException {
         return null;
     }


     public int countMapplets(String category) throws RemoteException,
             ResourceException {
         return 0;
     }


     public Map listMappletKeys(String category) throws RemoteException,
             ResourceException {
         return null;
     }


     public Map listMapplets(String category, String key)
             throws RemoteException, ResourceException {
         return null;
     }


     /**
      * Named string lists are not kept. listLists and getList return null, and putList and
      * removeList return without action.
      */
     public String[] listLists() throws RemoteException, ResourceException {
         return null;
     }


     public String[] getList(String key) throws RemoteException,
             ResourceException {
         return null;
     }


     public void removeList(String key) throws RemoteException, ResourceException {

     }


     public void putList(String key, String[] list) throws RemoteException,
             ResourceException {

     }


     /**
      * Mapplet mappings are not kept either. Both putMappletMapping overloads and
      * removeMappletMapping do nothing, and the lookups return null.
      */
     public String[] listMappletMappings() throws RemoteException, ResourceException {
         return null;
     }


     public Object[] getMappletMapping(String key) throws RemoteException, ResourceException {
         return null;
     }


     public void removeMappletMapping(String key) throws RemoteException, ResourceException {

     }


     public void putMappletMapping(String key, String[] input, String[] output)
             throws RemoteException, ResourceException {

     }


     public void putMappletMapping(String key, String[] input,
             String[] output, String[] description) throws RemoteException,
             ResourceException {

     }


     /**
      * The byte-array puts store nothing and return 0, whatever is passed in, including the
      * checkDate variant.
      */
     public long putAsBytes(String key, String name, byte[] b1, byte[] b2,
             byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7, byte[] b8,
             byte[] b9, byte[] b10) throws RemoteException, ResourceException {
         return 0;
     }


     public long putAsBytes(String[] key, String[] name, byte[] b1, byte[] b2,
             byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7, byte[] b8,
             byte[] b9, byte[] b10) throws RemoteException, ResourceException {
         return 0;
     }


     public long putAsBytes(String[] key, String[] name, byte[] b1, byte[] b2,
                 byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7, byte[] b8,
                 byte[] b9, byte[] b10,boolean checkDate) throws RemoteException, ResourceException {

          return 0;
      }
    
    
     /**
      * The byte-array and array-listing readers all return null.
      */
     public ByteArray getAsBytes(String key, String name)
             throws RemoteException, ResourceException {
         return null;
     }


     public Object[] listKeysAsArray() throws RemoteException,
             ResourceException {
         return null;
     }


     public Object[] listAsArray(String key) throws RemoteException,
             ResourceException {
         return null;
     }

     public ByteArray getResolvedAsBytes(String key, String name) throws RemoteException, ResourceException {
      return null;
  }
 

     /**
      * Fixed-value byte puts and removals return without any effect.
      */
     public void putFixedValuesAsBytes(String key, String name, byte[] b1,
             byte[] b2, byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7,
             byte[] b8, byte[] b9, byte[] b10) throws RemoteException,
             ResourceException {

     }


     public void removeFixedValuesAsBytes(String key, String name, byte[] b1,
             byte[] b2, byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7,
             byte[] b8, byte[] b9, byte[] b10) throws RemoteException,
             ResourceException {

     }


        
    /**
     * Byte-array transformer writes are ignored, and the transformer byte readers below return
     * null.
     */
    public void putTransformerAsBytes(String key, String name, byte[] b1, byte[] b2,
                              byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7,
                              byte[] b8, byte[] b9, byte[] b10)
    throws RemoteException, ResourceException
    {

    }

      
    public void putTransformerAsBytes(String path, byte[] b1, byte[] b2,
                              byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7,
                              byte[] b8, byte[] b9, byte[] b10)
    throws RemoteException, ResourceException
    {

    }

      
    public ByteArray getTransformerAsBytes(String key, String name)
                    throws RemoteException, ResourceException {
        return null;
    }

        
    public ByteArray getTransformerAsBytes(String path)
                    throws RemoteException, ResourceException {
        return null;
    }

        
    public Object[] listTransformerKeysAsArray()
                    throws RemoteException, ResourceException {
        return null;
    }

        
    public Object[] listTransformerAsArray(String key)
                    throws RemoteException, ResourceException {
        return null;
    }

      
    /**
     * Byte-array mapplet writes are ignored, and the mapplet byte readers below return null.
     */
    public void putMappletAsBytes(String category, String key, String name, byte[] b1, byte[] b2,
                          byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7,
                          byte[] b8, byte[] b9, byte[] b10) throws RemoteException,
        ResourceException
    {

    }

      
    public void putMappletAsBytes(String path, byte[] b1, byte[] b2,
                          byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7,
                          byte[] b8, byte[] b9, byte[] b10) throws RemoteException,
        ResourceException
    {

    }

      
    public ByteArray getMappletAsBytes(String category, String key, String name)
                    throws RemoteException, ResourceException {
        return null;
    }

        
    public ByteArray getMappletAsBytes(String path)
                    throws RemoteException, ResourceException {
        return null;
    }

        
    public Object[] listMappletCategoriesAsArray()
                    throws RemoteException, ResourceException {
        return null;
    }

        
    public Object[] listMappletKeysAsArray(String category)
                    throws RemoteException, ResourceException {
        return null;
    }
        
    public Object[] listMappletsAsArray(String category,String key)
                    throws RemoteException, ResourceException {
        return null;
    }

    /**
     * The forceReload overload stores nothing, like the other putMapplet methods.
     */
    public void putMapplet(String category, String key, String name,
                             MappletDefinition td, boolean forceReload) throws RemoteException,
             ResourceException {

     }

    /**
     * The given list of mapplet names is not read, and nothing is reloaded.
     */
    public void forceReloadList(List<String> mapplets) {
        
    }

}
