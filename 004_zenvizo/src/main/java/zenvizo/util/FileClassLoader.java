package zenvizo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class loader that loads a class from a specific file
 *
 */
public class FileClassLoader extends ClassLoader {
    Hashtable cache = new Hashtable();        // to hold loaded classes

    public FileClassLoader() {}

    public FileClassLoader(ClassLoader parent){ super(parent); }

    @Override
    public synchronized Class loadClass(String nm, boolean resolve) throws ClassNotFoundException {
        return loadClass(nm,resolve,null,null);
    }

    public synchronized Class loadClass(String nm, boolean resolve, File file) throws ClassNotFoundException {
        return loadClass(nm,resolve,file,null);
    }

    public synchronized Class loadClass(String nm, boolean resolve, File file, ProtectionDomain pd) throws ClassNotFoundException {
        // Without a file this falls back to the standard parent-first loadClass, so the cache
        // below is neither read nor filled.
        if(file==null) return super.loadClass(nm,resolve);
        Class cl = null;                         // result class

        // The cache is keyed by the requested name. A null name skips both the lookup and the
        // store, so each such call defines the class again.
        if(nm!=null) cl = (Class)cache.get(nm);  // check if cached

        if (cl == null) {                        // if not cached
            // A class already visible to this class's own defining loader wins over the file, and
            // the file is then never read. A null name makes forName throw NullPointerException,
            // which is handled by the last catch.
            try { cl = Class.forName(nm); } //first force system class loader to attempt to load class
            catch (ClassNotFoundException e) {//now try to do it on my own
                byte[] data = loadClassData(file);
                // A missing or unreadable file raises ClassNotFoundException here, but returns
                // null in the two branches below.
                if (data == null) throw new ClassNotFoundException();

                // A null name lets defineClass take the class name from the bytes themselves.
                if(pd==null) cl = defineClass((String)null, data, 0,data.length); //convert to class
                else cl = defineClass((String)null, data, 0,data.length, pd); //convert to class
            }catch(IllegalArgumentException e) {//the name is not valid
                byte[] data = loadClassData(file);
                if (data == null) return null;

                if(pd==null) cl = defineClass((String)null, data, 0,data.length); //convert to class
                else cl = defineClass((String)null, data, 0,data.length, pd); //convert to class
            }catch(NullPointerException e) {//no class name given
                byte[] data = loadClassData(file);
                if (data == null) return null;

                if(pd==null) cl = defineClass(data, 0,data.length); //convert to class
                else cl = defineClass((String)null, data, 0,data.length, pd); //convert to class
            }

            if(nm!=null) cache.put(nm,cl);          // cache the resulting class
        }

        // Resolution also applies to classes returned from the cache.
        if (resolve) resolveClass(cl);              // resolve it if requested
        return cl;
    }

    public byte[] loadClassData(File file) {
        try { return ReadFile(file); }
        catch(IOException ex) { return null; }
    }

    public static byte[] ReadFile(File fd) throws IOException {
        if(fd==null) return null;
        byte[] buffer=null;

        // A missing file gives null, which callers treat as class not found.
        if(!fd.exists()) return null;

        int size = (int)fd.length();

        buffer = new byte[size];

        FileInputStream in = new FileInputStream(fd);

        int off = 0;
        // Each read asks for the bytes available() reports. The loop ends once size bytes are in
        // or read returns -1.
        int len = in.available();
        int ret=0, max=0;

        while ( (max < size) && (ret !=-1) ){
            ret = in.read(buffer,off,len);
            max += ret;
            off += ret;
            len = in.available();
        }
        in.close();
        return buffer;
    }

    private void printCache(){
        Enumeration en = cache.keys();
          while(en.hasMoreElements()) {
              Object o = en.nextElement();
              try {
                  // Entries that fail the casts are skipped silently.
                  System.err.println("\tFileClassLoader:key:<" + (String)o + "> " + ((Class)cache.get(o)).getName());
              }catch(Exception e) {}
          }
    }
}
