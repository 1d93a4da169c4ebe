package zenvizo.process;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;

import zenvizo.jms.Delegate;
import zenvizo.jms.StreamMessageBase;
import zenvizo.util.FileContent;

/***
   this class contains a blob (binary large object), metadata about the blob and methods
   to read and write them to storage.
   The blob is identified by process name, process id and its name.

   Attributes:

   name             literal name in scope
   type             mime type
   comment          any arbitrary comment
   user             a user specified user
   charset          for character sets
   remoteFile       a reference to a remote file, not managed locally
   file             name of the file attached locally (name if not specified)
   modifiedTime     set to the current time when first read if not specified
   size             last size including checks
   useDB            save as blob in db, else copy to a file on disk

   transient:

   onDisk           whether the blob is known to be on disk
   inputStream      source on writes

   methods:

   toStorage(storage|storage,msg)     method called to replace a blob in the blob container
   fromStorage(pc|storage|pe)         method called to read a blob from container
   resetOnDisk()                      forces a check on next fromStorage
   checkOnDisk()                      returns whether it exists on disk with the expected size
*/

public class BlobContainer
        implements Serializable,Cloneable
{
    static final long serialVersionUID = 5411626113649203480L;
    
    /**
     * This is fixed when the class loads; an unset property gives the literal prefix "null/bpm/".
     */
    final static String WORK = System.getProperty("zenvizo.base")+"/bpm/";

    boolean useDB = true;

    String processName;
    String processId;
    String comment;
    String type;
    String charset = "ISO-8859-1";
    String name;
    String file;
    String remoteFile;
    long size;
    long modifiedTime;
    String user;

    transient InputStream inputStream;
    transient boolean onDisk;

    public BlobContainer(){}
    public BlobContainer( String pn, String pid, String n )
    {
        processName = pn;
        processId = pid;
        name = n;
    }

    public void setProcessId( String v )
    { processId = v; }
    public String getProcessId()
    { return( processId ); }

    public void setProcessName( String v )
    { processName = v; }
    public String getProcessName()
    { return( processName ); }

    public void setName( String v )
    { name = v; }
    public String getName()
    { return( name ); }

    public void setComment( String v )
    { comment = v; }
    public String getComment()
    { return( comment ); }

    public void setUser( String v )
    { user =  v; }
    public String getUser()
    { return( user ); }

    public void setType( String v )
    { type =  v; }
    public String getType()
    { return( type ); }

    public void setCharset( String v )
    { charset =  v; }
    public String getCharset()
    { return( charset ); }

    public void setRemoteFile( String val )
    { remoteFile = val; }
    public String getRemoteFile()
    { return( remoteFile ); }

    void setFile( String f )
    { file = f; }
    /**
     * The file name defaults to the blob name and is then kept, so a later setName does not change
     * it.
     */
    public String getFile()
    { if( file == null )file = name; return( file ); }

    public void setModifiedTime( long val )
    { modifiedTime = val; }
    /**
     * The first read stamps the current time, so an unset time is fixed at first access rather
     * than at creation.
     */
    public long getModifiedTime()
    { if( modifiedTime == 0 )modifiedTime = System.currentTimeMillis();
      return( modifiedTime ); }
    
    public void setSize( long val )
    { size = val; }
    public long getSize()
    { return( size ); }

    public void setUseDB( boolean how )
    { useDB = how; }
    public boolean getUseDB()
    { return( useDB ); }

    public String getAbsoluteFile() {
        // if already absolute file
        if (new File(getFile()).isAbsolute()) {
            // This returns the field directly, which getFile has already filled from the name if
            // it was null.
            return file;
        }          
        // For example, process "order", id "42" and file "a.pdf" give WORK+"order/42/a.pdf", with
        // separators then converted for the platform.
        String fn = WORK+processName+"/"+processId+"/"+getFile();
        fn = fn.replace('/',File.separatorChar);
        return( fn );
    }

    public String getFileName() {
        File fp = new File( getFile() );
        return fp.getName();
    }

    // the input stream, cleared by toStorage
    public void setInputStream( InputStream is )
    { inputStream = is; }
    public InputStream getInputStream()
    { return( inputStream ); }

    public void toStorage( Storage storage, StreamMessageBase msg ) throws Exception
    {
        System.currentTimeMillis();
        if( useDB ) 
        {
            // Database mode passes the file field, which may still be null because getFile is not
            // called here.
            storage.addBlob( processName, processId, name, file, msg );
        }
        else
        {
            String dst = getAbsoluteFile();

            // make directories and copy
            (new File(dst)).getParentFile().mkdirs();
            // The message content must be a File in disk mode; the size is then taken from that
            // source file.
            File src = (File)Delegate.getContent( msg );
            FileContent.copyContent( src.getAbsolutePath(), dst );

            // record size of the file
            size = src.length();
        }
        // The stream is cleared after every store, so each write needs a new setInputStream.
        inputStream = null;
    }

    public void toStorage( Storage storage ) throws Exception
    {
        System.currentTimeMillis();

        storage.addBlob( processName, processId, name, this );

        inputStream = null;
    }

    public void fromStorage( ProcessContext pc ) throws Exception
    {
        fromStorage(pc.getDispatcher().storage);
    }

    public void fromStorage( Storage storage ) throws Exception
    {
        // already on disk and size is the same
        if( checkOnDisk() )return;

        System.currentTimeMillis();
        String fn = getAbsoluteFile();
        storage.getBlob( processName, processId, name, fn );
        // The blob is marked on disk only after getBlob returns; an exception there leaves the
        // flag unchanged.
        onDisk = true;

        // record the size
        File f = new File( getAbsoluteFile());
        size = f.length();
    }

    public void fromStorage( ProcessEngine pe ) throws Exception
    {
        fromStorage(pe.getProcessContext());
    }

    public void fromStorage() throws Exception
    {
        // This opens its own storage for a single read; an exception in fromStorage skips close.
        Storage storage = new Storage();
        storage.create();
        fromStorage( storage );
        storage.close();
    }

    void markOnDisk()
    { onDisk = true; }
    void resetOnDisk()
    { onDisk = false; }
    boolean checkOnDisk()
    {
        // check if the file exists and is the expected size
        File f = new File( getAbsoluteFile() );
        // Any size mismatch resets both the size and the flag, so the next fromStorage fetches the
        // blob again.
        if( !f.exists() || f.length() != size )
        {
            size = 0;
            onDisk = false;
        }

        return( onDisk );
    }

    @Override
    public Object clone()
    {
        // The copy leaves the input stream at null, whatever the value in the source.
        BlobContainer bc = new BlobContainer();
        bc.useDB = useDB;
        bc.charset = charset;
        bc.setProcessName( getProcessName() );
        bc.setProcessId( getProcessId() );
        bc.setName( getName() );
        bc.file = file;
        bc.comment = comment;
        bc.type = type;
        bc.remoteFile = remoteFile;
        bc.size = size;
        bc.modifiedTime = modifiedTime;
        bc.user = user;
        bc.onDisk = onDisk;

        return( bc );
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append(" name ").append(name);
        sb.append(" file ").append(getAbsoluteFile());
        // getAbsoluteFile is called several times here, and each call touches the file system
        // through isAbsolute and exists.
        if( getAbsoluteFile()!=null )
        {
            sb.append(" exists " + new File(getAbsoluteFile()).exists());
        }
        sb.append(" remote ").append(remoteFile);
        sb.append(" onDisk ").append(onDisk);

        return( sb.toString() );
    }
}
