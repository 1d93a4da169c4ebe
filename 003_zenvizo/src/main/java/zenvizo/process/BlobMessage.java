package zenvizo.process;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The content of a blob message as a process sees it (ProcessMessage.getContent wraps the
 * BlobContainer of a "blob:" message in a new BlobMessage at each call): extractToFile brings the
 * blob on disk and gives its file; a port or transformer that produced new content gives its file
 * with setFilePath, then commit copies it in place of the blob and stores it.
 */
public class BlobMessage
{
    BlobContainer blob;
    ProcessContext context;
    boolean created;
    String filePath;

    public BlobMessage( BlobContainer bc, ProcessContext ctx, boolean created )
    {
        blob = bc;
        context = ctx;
        this.created = created;
    }

    public BlobContainer getBlobContainer()
    { return( blob ); }

    /**
     * Whether the message was created by the running process rather than received.
     */
    public boolean isCreated()
    { return( created ); }

    /**
     * Reads the blob from storage when it is not on disk yet.
     * @return the absolute name of the blob's file
     */
    public String extractToFile() throws Exception
    {
        if( context != null && context.getDispatcher() != null )
            blob.fromStorage( context );
        else
            blob.fromStorage();
        return( blob.getAbsoluteFile() );
    }

    /**
     * The file holding the new content of the blob, taken by commit.
     */
    public void setFilePath( String path )
    { filePath = path; }
    public String getFilePath()
    { return( filePath ); }

    /**
     * Puts the file given by setFilePath in place of the blob (unless it is already the blob's
     * file) and stores it.
     * @param delete whether the given file is removed once copied
     */
    public void commit( boolean delete ) throws Exception
    {
        if( filePath == null )
            throw new IllegalStateException( "blob "+blob.getName()+": no file to commit" );
        File src = new File( filePath );
        File dst = new File( blob.getAbsoluteFile() );
        if( !src.getCanonicalFile().equals( dst.getCanonicalFile() ) )
        {
            dst.getParentFile().mkdirs();
            Files.copy( src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING );
            if( delete )
                src.delete();
        }
        blob.setSize( dst.length() );
        blob.setModifiedTime( dst.lastModified() );
        blob.setInputStream( null );
        if( blob.getUseDB() )
        {
            Storage storage = context != null && context.getDispatcher() != null ? context.getDispatcher().storage : null;
            if( storage != null )
                blob.toStorage( storage );
            else
            {
                storage = new Storage();
                storage.create();
                try {
                    blob.toStorage( storage );
                }
                finally {
                    storage.close();
                }
            }
        }
        blob.markOnDisk();
    }
}
