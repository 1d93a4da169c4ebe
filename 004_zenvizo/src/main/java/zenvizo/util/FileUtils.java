package zenvizo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zenvizo.jms.gw.TxFile;

/**
 * Utility class for files operations.
 * @see zenvizo.util.FindFiles
 */
@ClassVersion(date={ "04/04/2011", "27/09/2018" }, reason={ "use File.list() in place of File.listFiles()", "bug fixed in compareFiles() : input stream were never closed + listFiles now can use several filters (OR)" })
public class FileUtils
{
	/**
     * Write an object (in serialized form) as a file. Force the file name end with the parameter <b>ext</b>
     * @param fd pathname
     * @param ext extension 
     * @param obj object
     * @return File file
     * @throws IOException I/O error
     * @throws FileExistsException file already exists
     */
    public static File WriteSerialized(File fd, String ext, Object obj)
        throws IOException, FileExistsException
    {
        return WriteSerialized(fd, ext, obj, true);
    }

	/**
     * Write an object (in serialized form) as a file. Force the file name end with <b>ext</b>
     * @param fd pathname
     * @param ext extension 
     * @param obj object
     * @param replace  replace the file if allready exists
     * @return File file
     * @throws IOException I/O error
     * @throws FileExistsException file already exists
      */
    public static File WriteSerialized(File fd, String ext, Object obj, boolean replace)
        throws IOException, FileExistsException
    {
		// The extension is only forced on a file that does not exist yet; an existing path is
		// written as given, so replacing keeps its current name.
		if (fd.exists() == false)
		{
			try
			{
				String fileName = fd.getName();
				// Extension match ignores case, so "data.SER" already satisfies ext ".ser" and is
				// not renamed to "data.SER.ser".
				if (fileName.toUpperCase().endsWith(ext.toUpperCase()) == false)
				{
					// The extension is appended as given, so ext must carry its own dot: "data"
					// with ".ser" gives "data.ser", with "ser" gives "dataser".
					File nfd = new File(fd.getParent(), fileName + ext);
					fd = nfd;
				}
			}
			catch (Exception ex) { ex.printStackTrace(); }
		}
		return WriteSerialized(fd, obj, replace);
    }

	/**
     * Write an object (in serialized form) as a file.
     * @param fd pathname
     * @param obj object
     * @throws IOException I/O error
     * @throws FileExistsException file already exists
     * @return File file
    */
    public static File WriteSerialized(File fd, Object obj)
        throws IOException, FileExistsException
    {
        return WriteSerialized(fd, obj, true);
    }

	/**
     * Write an object (in serialized form) as a file.
     * @param fd pathname
     * @param obj object
     * @param replace replace the file if allready exists
     * @return File file
     * @throws IOException I/O error
     * @throws FileExistsException file already exists
     */
    public static File WriteSerialized(File fd, Object obj, boolean replace)
        throws IOException, FileExistsException
    {
        // A null file writes nothing and returns null instead of throwing.
        if (fd != null)
        {
            if ((fd.exists() == true) && (replace == false))
                throw new FileExistsException(fd + " already exists", fd);

            Serialization.writeObject(obj, fd);
            return fd;
        }
        return null;
    }

	/**
     * Returns a deserialized object it it is possible or null
     * @param fd source file
     * @return the deserialized object or null
     * @throws IOException: <i>File not found</i>
     */
    public static Object ReadSerialized(File fd)
        throws IOException
    {
        Object              obj = null;

        // A missing file gives a null buffer here; the deserialization error is then printed and
        // null is returned, same as for corrupt content.
        byte buff[] = ReadFile(fd);
        try 
		{
        	obj = Serialization.getBufferedObject(buff);
        }
		catch (Exception ex) 
        {
        	System.err.println("ReadSerialized error file:[" + fd + "] " + ex.getMessage());
        }
        
        return obj;
    }

	/**
     * Returns the content of a file (suppose the buffer length is <= 2Gb)
     * @param fd the file
     * @return  byte array or null
     * @throws IOException File not found
     */
    public static byte[] ReadFile(File fd)
        throws IOException
    {
        byte        buffer[] = null;

		if (fd == null) return null;

		if (fd.exists() == false) return null;

		// The cast truncates lengths above Integer.MAX_VALUE, so files of 2 GB or more are not
		// read correctly.
		int     size = (int) fd.length();
			
        buffer = new byte[size];
        FileInputStream in = new FileInputStream(fd);
        int off = 0;
		// Reads are sized by available(), so each call takes only what the stream reports as
		// ready; the loop keeps going until size bytes are counted or read returns -1.
		int	len = in.available();
        int max = 0;
        int ret = 0;

        while ((max < size) && (ret != -1))
        {
		    ret = in.read(buffer, off, len);
            // On end of stream ret is -1, which is added before the loop test stops it; the buffer
            // is still returned at its full size.
            max += ret;
            off += ret;
            len = in.available();
        }

        in.close();

        return buffer;
    }

	/**
     * Write a String into a file
     * @param fileName the name of the file to be wroten
     * @param wr he String to be wroten
     * @throws  IOException
     */
    public static void WriteFile(String fileName, String wr)
        throws IOException
    {
		// The replace flag is true, so FileExistsException cannot be raised here and is ignored.
		try { WriteFile(new File(fileName), wr, true); } catch (FileExistsException e) { }
    }

    /**
     * Write a String into a file
     * @param fd the file to be wroten
     * @param wr he String to be wroten
     * @throws  IOException
     * @throws FileExistsException local file allready exists
     */
    public static void WriteFile(File fd, String wr)
        throws IOException, FileExistsException
    {
        WriteFile(fd, wr, true);
    }

	/**
     * Write a file from a String
     * @param fd the file the bytes must be wroten to
     * @param wr the String to write into the file
     * @param replace replace the file if allready exists
     * @throws  IOException
     * @throws FileExistsException local file allready exists
	 */
    public static void WriteFile(File fd, String wr, boolean replace)
        throws IOException, FileExistsException
    {
        // getBytes() uses the platform default charset, so the bytes written depend on the JVM's
        // encoding.
        WriteFile(fd, wr.getBytes(), replace);
    }

    /**
     * Write an array of bytes into a file (replace the file if allready exists)
     * @param fd the file the bytes must be wroten to
     * @param bytes the array to bytes
     * @throws  IOException
     * @throws FileExistsException local file allready exists
     */
    public static void WriteFile(File fd, byte bytes[])
        throws IOException, FileExistsException
    {
        WriteFile(fd, bytes, true);
    }

	/**
     * Write an array of bytes into a file
     * @param fd the file the bytes must be wroten to
     * @param bytes the array to bytes
     * @param replace replace the file if allready exists
     * @throws  IOException
     * @throws FileExistsException local file allready exists
	 */
    public static void WriteFile(File fd, byte bytes[], boolean replace)
        throws IOException, FileExistsException
    {
        if (fd != null)
        {
            // Existence is checked before opening; FileOutputStream would otherwise truncate the
            // file.
            if ((fd.exists() == true) && (replace == false))
                throw new FileExistsException(fd + " already exists", fd);

            FileOutputStream out = new FileOutputStream(fd);

            out.write(bytes);

            out.flush();
            out.flush();
            out.close();
		}
    }

    // make one or several sub-path's
    public static void CreatePath(String path)
        throws Exception
    {
        File    f = new File(path);

        f.mkdirs();
    }

    public static File CopyFile(String source, String destination)
        throws IOException, SecurityException
    {
        // Null or empty paths return null rather than throwing.
        if ((source == null) || source.equals(""))
            return null;

        if ((destination == null) || destination.equals(""))
            return null;

		// Replacement is allowed, so the FileExistsException branch cannot normally be taken.
		try { return CopyFile(new File(source), new File(destination), true); } catch (FileExistsException e) {return null; }
    }

    public static File CopyFile(File srcFile, File destPath)
        throws IOException, SecurityException
    {
		try { return CopyFile(srcFile, destPath, true); } catch (FileExistsException e) { return null; }
	}
	
    /**
     * Copy a file
     * @param srcFile  source file
     * @param destPath destination file .. or path
     * @param replaceWithoutConfirm allowed to replace the destination file
     * @throws IOException copy error
     * @throws SecurityException no permission
     * @throws FileExistsException local file allready exists
     * @return File local copy
     */
    public static File CopyFile(File srcFile, File destPath, boolean replaceWithoutConfirm)
        throws IOException, SecurityException, FileExistsException
    {
        File    destFile = null;

        if ((srcFile == null) || (destPath == null) || (srcFile.exists() == false) || (srcFile.isFile() == false))
            return null;

        // An existing directory as destination means "copy into it under the source name"; any
        // other path is taken as the target file name.
        if ((destPath.exists() == true) && (destPath.isDirectory() == true))
		{
            destFile = new File(destPath, srcFile.getName());
        }
        else destFile = destPath;

        // Copying a file onto itself returns at once; opening the output stream first would
        // truncate the source before it is read.
        if (srcFile.equals(destFile) == true) return srcFile;

        if ((destFile.exists() == true) && (replaceWithoutConfirm == false))
            throw new FileExistsException(destFile + " already exists", destFile);

        long size = srcFile.length();
        int bufSize = 1024 * 1024; // 1Mb

        FileInputStream in = new FileInputStream(srcFile);
        FileOutputStream out = new FileOutputStream(destFile);
        try
        {
            int len = 0;
            int ret = 0;
            long max = 0L;

            while ((max < size) && (ret != -1))
            {
                // Chunks are at most 1 MB and limited by available(); a chunk of 0 bytes is
                // allowed and the loop runs again.
                len = Math.min(bufSize, in.available());
                byte[] buf = new byte[len];
                ret = in.read(buf);
                // Only the ret bytes actually read are written.
                if (ret > 0)
                    out.write(buf, 0, ret);
				max += ret;
            }
            
            out.flush();
        }
        catch (IOException ex) 
        {
            Utility.PrintException(ex);
            throw ex;
        }
        finally
        {
            // Both streams are closed here even after an error; the IOException itself has already
            // been rethrown.
            try { in.close(); out.close(); } catch (Exception e) { }
        }
        return destFile;
    }

    public static File CopyDir(File srcDir, File destPath, boolean replaceWithoutConfirm, boolean recursive)
        throws IOException, SecurityException, FileExistsException
    {
        File    destDir = null;

        if ((srcDir == null) || (destPath == null) || (srcDir.exists() == false) || (srcDir.isDirectory() == false))
            return null;

        // Same rule as CopyFile: an existing directory receives a subdirectory named after the
        // source.
        if ((destPath.exists() == true) && (destPath.isDirectory() == true))
		{
            destDir = new File(destPath, srcDir.getName());
        }
        else destDir = destPath;

        // Copying a directory into itself would recurse endlessly, so equal paths return at once.
        if (srcDir.equals(destDir) == true)
            return srcDir;
        if (srcDir.equals(destPath) == true)
            return null;

        if ((destDir.exists() == true) && (replaceWithoutConfirm == false))
            throw new FileExistsException(destDir + " already exists", destDir);

		// The result of mkdirs is not checked; an existing destination directory is simply merged
		// into.
		destDir.mkdirs();

        String[] files = srcDir.list();
        if (files != null)
		{
            for (int j = 0; j < files.length; j++)
            {
                File f = new File(srcDir, files[j]);
                // Anything that is not a plain file is copied as a directory, only when the
                // recursive flag is set.
                if (f.isFile() == true)
                    CopyFile(f, destDir, replaceWithoutConfirm);
                else if (recursive == true)
                    CopyDir(f, destDir, replaceWithoutConfirm, recursive);
            }
        }
        
        return destDir;
    }

    public static File CopyDirContent(File srcDir, File destPath, boolean replaceWithoutConfirm, boolean recursive)
        throws IOException, SecurityException, FileExistsException
    {
        if ((srcDir == null) || (destPath == null) || (srcDir.exists() == false) || (srcDir.isDirectory() == false))
            return null;

        // Unlike CopyDir, the entries go straight into destPath and no subdirectory is made for
        // srcDir itself.
        if ((destPath.exists() == false) && (destPath.mkdirs() == false))
			return null;

        if (srcDir.equals(destPath) == true)
            return srcDir;

        String[] files = srcDir.list();
        if (files != null)
		{
            for (int j = 0; j < files.length; j++)
            {
                File f = new File(srcDir, files[j]);
                if (f.isFile() == true)
                    CopyFile(f, destPath, replaceWithoutConfirm);
                else if (recursive == true)
                    CopyDir(f, destPath, replaceWithoutConfirm, recursive);
            }
        }
        
        return destPath;
    }

	/**
	 * The list of files and sub-directories under a root directory
	 * @param dir root
	 * @param includeRoot add the root directoy (dir) to the list
	 * @return ArrayList of File
	 */
    public static ArrayList GetFileListFromDir(File dir, boolean includeRoot)
    {
        ArrayList   lst = new ArrayList();

        if ((dir == null) || (dir.exists() == false))
            return lst;
        
        if (includeRoot == true)
            lst.add(dir);
        if (dir.isDirectory() == false)
            return lst;

        File[] files = dir.listFiles();
        if (files != null)
		{
            for (int i = 0; i < files.length; i++)
            {
                // Every child is added with includeRoot true, so the result holds all files and
                // directories in depth-first order, with each directory before its content.
                lst.addAll(GetFileListFromDir(files[i], true));
            }
        }

        return lst;
    }

	/**
     * Move all files from source directory to destination
     * @param srcDir source directory
     * @param destPath destination directory
     * @param replaceWithoutConfirm if true the destination files are replaced in the lists
     * @throws SecurityException no permission
     * @throws IOException I/O error
     * @throws FileExistsException destination files exists
     * @return File destination file or null
     */
    public static File MoveDir(File srcDir, File destPath, boolean replaceWithoutConfirm)
		throws IOException, SecurityException, FileExistsException
    {
        File    dest = null;

        dest =  CopyDir(srcDir, destPath, replaceWithoutConfirm, true);
        // The source is only cleared when the copy returned a directory; DeleteDirectory keeps the
        // emptied source directory itself.
        if (dest != null)
            DeleteDirectory(srcDir, false);

        return dest;
    }

 	/**
     * Delete a file
     * @param filename relative file name to be deleted
     * @return true - file deleted
     */
     public static boolean DeleteFile(String filename)
     {
         File f = new File(filename);

         return DeleteFile(f);
     }

     public static boolean DeleteFile(File f)
     {
         return DeleteFile(f, false);
     }
     
     public static boolean DeleteFile(File f, boolean confirm)
     {
    	 return DeleteFile(f, confirm, true);
     }

     /**
      * Delete a file
      * @param f file
      * @param confirm confirmation ..(or not)
      * @param doGC force garbage collector before deleting
      * @return true if deleted
      */
     private static boolean DeleteFile(File f, boolean confirm, boolean doGC)
     {
    	 boolean deleted = true;

    	 if (f == null)
    		 return false;

    	 if (f.exists() == false)
    		 return false;

    	 // Directories are refused here; use RemoveDirectory for them.
    	 if (f.isDirectory() == true)
    		 return false;
    	 
    	 // Running the collector first can finalize streams still open on the file, which on some
    	 // platforms lets the delete succeed.
    	 if (doGC == true)
    		 System.gc();	// force garbage collector
    	 
    	 deleted = f.delete();
    	 if (deleted == false)
    	 {
    		 // A single retry; failure is logged and returned as false.
    		 deleted = f.delete();
    		 if (deleted == false)
    			 System.err.println("Can't delete file :<" + f + ">");
    	 }
    	 return deleted;
     }

     /**
      * Delete the content of a directory (the directory itself is kept)
      * @param filename relative path
      * @return true if the content has been cleared
      */
     public static boolean DeleteDirectory(String filename)
     {
         File f = new File(filename);

         return DeleteDirectory(f);
     }

     /**
      * Delete the content of a directory (the directory itself is kept)
      * @param f dir
      * @return true if the content has been cleared
      */
     public static boolean DeleteDirectory(File f)
     {
         return DeleteDirectory(f, false);
     }

     /**
      * Delete the content of a directory (the directory itself is kept)
      * @param f filename
      * @param confirm confirmation .. or not
      * @return true if the content has been cleared
      */
     public static boolean DeleteDirectory(File f, boolean confirm)
     {
         // removeRoot false: only the content is deleted and the directory itself is kept.
         return RemoveDirectory(f, confirm, false);
     }

     /**
      * Delete all slots in a directory, then the directory itself
      * @param dir directory name
      * @return true if directory has been removed
      */
     public static boolean RemoveDirectory(String dir)
     {
         File f = new File(dir);

         return RemoveDirectory(f);
     }

     /**
      * Remove all slots in a directory
      * @param dir file to be removed
      * @param removeRoot remove the root directory (after having deleted all slots)
      * @return true if directory has been cleared
      */
     public static boolean RemoveDirectory(String dir, boolean removeRoot)
     {
         File f = new File(dir);

         // confirm is passed as true, unlike the other overloads.
         return RemoveDirectory(f, true, removeRoot);
     }

     /**
      * Delete a directory and its content
      * @param dir the directory
      * @return directory deleted
      */
    public static boolean RemoveDirectory(File dir)
    {
        return RemoveDirectory(dir, false);
    }

    /**
     * Delete a directory and its content
     * @param dir directory to be deleted
     * @param confirm request a confirmation ... or not
     * @return true if directory has been deleted
     */
    public static boolean RemoveDirectory(File dir, boolean confirm)
    {
        return RemoveDirectory(dir, confirm, true);
    }
    
    public static boolean ClearDirectory(File dir)
	{
    	return RemoveDirectory(dir, false, false); 
	}

    /**
    * Delete the content of a directory
    * @param dir directory to be cleared
    * @param confirm request a confirmation
    * @param removeRoot delete the directory after having removed all files and directory
    * @return true if the directory has been cleared (and deleted if removeRoot)
    */
   public static boolean RemoveDirectory(File dir, boolean confirm, boolean removeRoot)
   {
       return RemoveDirectory(dir, confirm, removeRoot, false);
   }
   
    /**
    * Delete the content of a directory
    * @param dir directory to be cleared
    * @param confirm request a confirmation
    * @param removeRoot delete the directory after having removed all files and directory
    * @param doGC force garbage collector
    * @return true if the directory has been cleared (and deleted if removeRoot)
    */
	public static boolean RemoveDirectory(File dir, boolean confirm, boolean removeRoot, boolean doGC)
	{
	    if ((dir == null) || (dir.exists() == false))
	        return false;

	    if (doGC == true)
	    	System.gc();
	    
	    if (dir.isDirectory() == true)
	    {
	        String[] list = dir.list();
	        if (list != null)
			{
	            for (int i = 0; i < list.length; i++)
	            {
	                File f = new File(dir, list[i]);
	                // Children are removed without the GC pass, so it runs at most once, at the
	                // top level; the results of child deletes are ignored, so true only reports
	                // the root step.
	                if (f.isDirectory() == true) RemoveDirectory(f, false, true, false);
	                else DeleteFile(f, false, false);
	            }
	        }
			if (removeRoot == true)
			{
				boolean b = dir.delete();
				if (b == false)
					System.err.println("Can't delete directory :<" + dir + ">");
				return b;
			}
			return true;
	    }
	    // An existing plain file is not deleted and gives false.
	    return false;             
	}
	
    /**
     * List a directory content
     * @param fd directory
     * @return array of sorted directories and file
     */
    public static File[] SortedListFiles(File fd)
    {
        // fd must not be null.
        if (fd.isDirectory() == false)
            return null;
        
        // get list of directories first ...
        File[] f = fd.listFiles();
        if (f != null)
        {
            TreeMap	dirMap = new TreeMap();
            TreeMap	fileMap = new TreeMap();

            for (int i = 0; i < f.length; i++)
            {
                if (f[i].isDirectory() == true)
                {
                    dirMap.put(f[i].getName(), f[i]);
                }
                else fileMap.put(f[i].getName(), f[i]);
            }

            // Directories come first, then files, each sorted by name through the TreeMap key
            // order.
            File[]	sorted = new File[f.length];

            int i = 0;
            Iterator iter = dirMap.entrySet().iterator();
            while (iter.hasNext() == true)
            {
                Map.Entry entry = (Map.Entry) iter.next();
                sorted[i++] = (File) entry.getValue();
            }

            Iterator iter1 = fileMap.entrySet().iterator();
            while (iter1.hasNext() == true)
            {
                Map.Entry entry = (Map.Entry) iter1.next();
                sorted[i++] = (File) entry.getValue();
            }

            return sorted;
        }
        return null;
    }
    
	/**
     * Returns a list of all files from a root directory
     * @param dirName root directory
     * @return list of all files includes in subdirectories as Strings
     */
    public static ArrayList listFiles(String dirName) 
    {
    	return listFiles(dirName, false);
    }
    
	/**
     * Returns a list of all files from a root directory
     * @param dirName root directory
     * @param returnFiles return File[] or Strings
     * @return list of all files
     */
    public static ArrayList listFiles(String dirName, boolean returnFiles) 
    {
    	return listFiles(dirName, returnFiles, true);
    }
    
	/**
     * Returns a list of all files from a root directory
     * @param dirName root directory
     * @param returnFiles return File[] or Strings
     * @param recursive return files from all subdirectories
     * @return list of all files
     */
    public static ArrayList listFiles(String dirName, boolean returnFiles, boolean recursive) 
    {
    	return listFiles(dirName, returnFiles, recursive, null);
    }

	/**
     * Returns a list of all files from a root directory
     * @param dirName root directory
     * @param returnFiles return File[] or Strings
     * @param recursive return files from all subdirectories
     * @param nameFilter array of string (UNIX format) for name filtering
     * @return list of all files
     */
    @SuppressWarnings("unchecked")
    public static ArrayList listFiles(String dirName, boolean returnFiles, boolean recursive, String /* single | list */ nameFilter) 
    {
    	File dir = new File(dirName);
    	
    	if (dir.isDirectory() == false)
    		return null;
    	
    	ArrayList l = new ArrayList();
        String[] content = dir.list();
        
        // The separator is added once, so the built child paths are never doubled, e.g. "/tmp/" +
        // "a.txt".
        if (dirName.endsWith(File.separator) == false)
            dirName += File.separator;
        
        Pattern[] pattern = null;
        if (nameFilter != null)
        {
        	// The filter may list several patterns split by "|"; a file is kept when any of them
        	// matches, and break stops it being added twice.
        	String	tab[] = StringUtility.toArray(nameFilter, "|", true);
        	pattern = new Pattern[tab.length];
        	for (int i = 0; i < tab.length; i++)
        	{
        		pattern[i] = StringUtility.getUnixNamePattern(tab[i]);
        	}
        }
        
        for (int i = 0; (content != null) && (i < content.length); i++)
        {
        	File f = new File(dirName + content[i]);
            if (f.isFile() == true)
            {
            	if (pattern != null)
                {
                	for (int j = 0; j < pattern.length; j++)
                	{
                    	Matcher pm = pattern[j].matcher(f.getName());
    					// find() matches anywhere in the name unless the built pattern is
    					// anchored.
    					if (pm.find() == true)
    	                {
    						if (returnFiles == true)
    							l.add(new File(dir, content[i]));
    						else l.add(dirName + content[i]);
    						break;
    	                }
                	}
                }
                else
    				if (returnFiles == true)
    					l.add(new File(dir, content[i]));
    			else l.add(dirName + content[i]);
            }
            else if ((f.isDirectory() == true) && (recursive == true)) 
			{
            	// Subdirectory results go through the same filter; directories themselves are
            	// never listed.
            	ArrayList c = listFiles(dirName + content[i], returnFiles, recursive, nameFilter);
                if (c != null)
                {
	                for (int j = 0; j < c.size(); j++)
	                	l.add(c.get(j));
	            }
	        }
        }
        
        return l;
    }
    
	/**
     * return a list of all files from a root directory
     * @param dirName root directory
     * @param recursive return files from all subdirectories
     * @param nameFilter array of string (UNIX format) for name filtering
     * @return list of all files
     */
    public static ArrayList<TxFile> listTxFiles(String dirName, boolean recursive, String /* single | list */ nameFilter) 
    {
    	File dir = new File(dirName);
    	
    	if (dir.isDirectory() == false)
    		return null;
    	
    	ArrayList<TxFile> l = new ArrayList<>();
        String[] content = dir.list();
        
        if (dirName.endsWith(File.separator) == false)
            dirName += File.separator;
        
        Pattern[] pattern = null;
        if (nameFilter != null)
        {
        	String	tab[] = StringUtility.toArray(nameFilter, "|", true);
        	pattern = new Pattern[tab.length];
        	for (int i = 0; i < tab.length; i++)
        	{
        		pattern[i] = StringUtility.getUnixNamePattern(tab[i]);
        	}
        }
        
        for (int i = 0; (content != null) && (i < content.length); i++)
        {
        	File f = new File(dirName + content[i]);
            if (f.isFile() == true)
            {
            	boolean 	add = false;
            	
            	if (pattern != null)
                {
                	for (int j = 0; j < pattern.length; j++)
                	{
                    	Matcher pm = pattern[j].matcher(f.getName());
    					if (pm.find() == true)
    	                {
    						add = true;
    						break;
    	                }
                	}
                }
                else add = true;
            	
            	if (add == true)
            	{
	            	TxFile	tx = new TxFile();
	            	
	            	tx.setSize(f.length());
	            	tx.setDate(f.lastModified());
	            	// The remote date starts equal to the local modification time.
	            	tx.setRemoteDate(tx.getDate());
	            	tx.setName(f.getName());
	            	tx.setPath(f.getAbsolutePath());
	            	l.add(tx);
            	}
            }
            else if ((f.isDirectory() == true) && (recursive == true)) 
			{
            	ArrayList<TxFile> c = listTxFiles(dirName + content[i], recursive, nameFilter);
                if (c != null)
                {
	                for (int j = 0; j < c.size(); j++)
	                	l.add(c.get(j));
	            }
	        }
        }
        
        return l;
    }
    
	/**
     * Returns a list of all sub-directories from a root
     * @param dirName root directory
     * @return list of all sub-directories as String
     */
    public static ArrayList listDirs(String dirName) 
    {
    	File dir = new File(dirName);
    	
    	if (dir.isDirectory() == false)
    		return null;
    	
    	ArrayList l = new ArrayList();
        String[] content = dir.list();
        
        for (int i=0; (content != null) && (i < content.length); i++)
        {
        	// Paths are built with a separator even when dirName already ends with one.
        	File f = new File(dirName + File.separator + content[i]);
            if (f.isDirectory() == true)
            {
                l.add(dirName + File.separator + content[i]);
                ArrayList c = listDirs(dirName + File.separator + content[i]);
                for (int j = 0; (c != null) && (j < c.size()); j++)
                	l.add(c.get(j));
            }
        }
        
        return l;
    }
    
	/**
	 * Delete the list of files
	 * @param l file names, File or TxFile objects (may be mixed)
	 */
    public static void removeFiles(ArrayList l)
    {
    	removeFiles(l, false);
    }
    
	/**
	 * Delete the list of files
	 * @param l file names, File or TxFile objects (may be mixed)
	 * @param verbose if true, print the status on System.err
	 */
    public static void removeFiles(ArrayList l, boolean verbose)
    {
    	for (int i = 0; (l != null) && (i < l.size()); i++)
    	{
    		File f;
    		if (l.get(i) instanceof File)
    			f = (File)l.get(i);
    		else if (l.get(i) instanceof TxFile)
    			f = new File(((TxFile)l.get(i)).getPath());
    		else f = new File((String)l.get(i));
    		// Each entry must be a File, TxFile or String; any other type throws
    		// ClassCastException. Delete results are only shown in verbose mode.
    		boolean res = f.delete();
    		if (verbose == true)
    			System.err.println("FileUtility.removeFiles(" + f.getAbsolutePath() + ") =" + res);
    	}
    }

	/**
	 * compare 2 files 
	 * @param path1 first file pathname
	 * @param path2 second file pathname
	 * @return true if content is exactly the same 
	 */
    public static boolean compareFiles(String path1, String path2)
	{
		try
		{
			if ((path1 == null) || (path2 == null))
				return false;
				
			// Equal path strings are treated as the same file without checking that it exists.
			if (path1.equals(path2) == true)
				return true;
			
			File f1 = new File(path1);
			File f2 = new File(path2);
			return compareFiles(f1,f2);
		}
		catch(Exception e) {e.printStackTrace(); return false;}
	}
	
	/**
	 * compare 2 files 
	 * @param f1 first file
	 * @param f2 second file
	 * @return true if content is exactly the same
	 */
    public static boolean compareFiles(File f1, File f2)
	{
    	FileInputStream fis1 = null;
    	FileInputStream fis2 = null;
		try
		{
			if ((f1 == null) || (f2 == null))
				return false;
				
			if (f1.equals(f2) == true)
				return true;
				
			// Different lengths return false at once; otherwise bytes are compared one at a time
			// until both streams hit -1 together.
			if (f1.length() == f2.length())
			{
		    	fis1 = new FileInputStream(f1);
		    	fis2 = new FileInputStream(f2);
		    	while(true)
				{
					int a=fis1.read();
					int b=fis2.read();
					if(a!=b)
					{
						return false;
					}
					if(a==-1)
					{
						break;
					}
				}
				return true;
			}
			else return false;
		}
		catch(Exception e) {e.printStackTrace(); return false;}
		finally
		{
			try { if (fis1 != null) fis1.close(); } catch (Exception e) {}
			try { if (fis2 != null) fis2.close(); } catch (Exception e) {}
		}
	}
	
	/**
	 * This function create a <b>TimerTask</b> that delete all files in the list after a TTL as expired
	 * @param list the list of file
	 * @param ttl the TTL (see <b>zenvizo.util.DateUtil.getDuration(String)</b>
	 */
	public static void DeleteLatter(final File[] list, String ttl)
	{
		// The delay is in milliseconds and comes from the TTL string.
		long	t = DateUtil.getDuration(ttl);
		
		// A new non-daemon Timer is made for each call; the task cancels it once it has run, so
		// its thread ends.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() { 
			@Override
			public void run() 
			{
				for (int i = 0; i < list.length; i++)
				{
					if (list[i].exists() == true)
						list[i].delete();
				}
				timer.cancel();
			}
		}, t);
	}
	
	/**
	 * This function renames a file, or the entries of a directory, to their
	 * ASCII form (see <b>StringUtility.toAscii(String)</b>)
	 * @param path file or directory path (system properties are expanded)
	 */
	public static void Rename2Ascii(String path)
	{
		if (path == null) return;
		
		File	file = new File(StringUtility.parseSystemProperty(path));
		if (file.exists() == false) return;
		
		if (file.isDirectory() == true)
		{
			String	list[] = file.list();
			// list() returns null for a directory it cannot read, which throws here. Only the
			// direct entries are renamed, not deeper levels.
			for (int i = 0; i < list.length; i++)
			{
				File f = new File(file, list[i]);
				String ascii = StringUtility.toAscii(f.getName());
				if (f.getName().equals(ascii) == false) /* there is at least one transformation */
				{
					File	dest = new File(f.getParent(), ascii);
					// The result of renameTo is ignored; a name clash or failure leaves the file
					// as it is.
					f.renameTo(dest);
				}
			}
		}
		else if (file.isFile() == true)
		{
			String ascii = StringUtility.toAscii(file.getName());
			if (file.getName().equals(ascii) == false) /* there is at least one transformation */
			{
				File	dest = new File(file.getParent(), ascii);
				file.renameTo(dest);
			}
		}
	}

}
