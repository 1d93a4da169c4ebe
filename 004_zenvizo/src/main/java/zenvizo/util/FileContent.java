package zenvizo.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/**
 * Class to read the content of a file into an array of bytes.
 *
 */
@ClassVersion(
        date={"21/02/2012","04/12/2013"},
        reason={"Added Buffered for all input streams. For files less than 4k bytes, nio is used as it is faster.",
                "copyContent added source and destination satate in the IOException"}
)
public class FileContent{

    /**
     *  Returns the content of the file in an array of bytes
     *  @param file the file name (absolute path) to read the content from
     */
    public static byte[] getContent(String file) throws IOException {
        Path source = Paths.get(file);
        File fd = source.toFile();
        // Files over 4096 bytes go through the buffered stream read. Smaller files are read by nio
        // in one call.
        if(fd.length() > 4096) return getContent(fd);
        return Files.readAllBytes(source);
    }

    /**
     *  Returns the content of the file in an array of bytes
     *  @param fd the File to read the content from
     */
    public static byte[] getContent(File fd) throws IOException {
        byte[] buffer=null;
        InputStream in = null;

        int size = (int)fd.length();
        // Same 4096-byte threshold as getContent(String), so either entry point takes the same
        // path for a given size.
        if(size<=4096) return Files.readAllBytes(Paths.get(fd.getAbsolutePath()));

        buffer = new byte[size];

        try {
            in = new BufferedInputStream(new FileInputStream(fd));

            int off = 0;
            int len = in.available();
            int ret=0, max=0;

            // The loop stops after size bytes, where size is the length read before opening, or at
            // end of stream.
            while ( (max < size) && (ret !=-1) ){
                ret = in.read(buffer,off,len);
                max += ret;
                off += ret;
                len = in.available();
            }
        }finally {
            if(in!=null) in.close();
        }
        return buffer;
    }

    /**
     *  Returns the last len bytes of a file
     *  @param fd the File to read the content from
     *  @param length the number of bytes to return
     */
    public static byte[] getContent(File fd, int length) throws IOException {
        byte[] buffer=null;

        int size = (int)fd.length();

        BufferedInputStream in = new BufferedInputStream(new FileInputStream(fd));

        // if more than length skip to return the last bytes of the file
        if(size > length){
            in.skip(size-length);
            size = length;
        }

        buffer = new byte[size];
        int off = 0;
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

    /**
     *  Reads all the available data from the InputStream in to a byte array.
     *  This method closes the InputStream.
     *  @param is the InputStream to read the content from
     */
    public static byte[] getContent(InputStream is) throws IOException {
        BufferedInputStream in = new BufferedInputStream(is);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer=new byte[4096];

        // Reading stops as soon as available() reports 0. For a stream that has no data ready yet,
        // the result can be shorter than its full content.
        while(in.available()>0){
            int len=in.read(buffer,0,4096);
            if(len>0) baos.write(buffer,0,len);
        }

        in.close();
        return baos.toByteArray();
    }

    /**
     * Read a resource from a jar returning the content as an array of bytes
     * @param parent the zip or jar name where the resource can be found
     * @param name the resource name to be found
     * @param cl ClassLoader This can be null
     * @return return an array of bytes with the content of the resource
     */
    public static byte[] getResourceContent(String parent, String name, ClassLoader cl){
        InputStream in = null;
        // This builds parent + '/' + name. Parent is then cut to its first path segment, which is
        // used below to name the jar. For example, parent "lib/x" and name "a.txt" give s
        // "lib/x/a.txt" and parent "lib". With a leading slash (slash == 0), parent stays whole.
        StringBuffer sb = new StringBuffer(parent);
        if(!parent.endsWith("/")) sb.append('/');
        int slash = parent.indexOf("/");
        if(slash >0) parent = parent.substring(0,slash);
        sb.append(name);

        String s=sb.toString();
        File pro = new File(s.replace('/',File.separatorChar));
        // An absolute path is read straight from the file system. A relative one is looked up
        // through the class loader, then through its resource URL.
        if(pro.isAbsolute()) {
            try{ in = new BufferedInputStream(new FileInputStream(pro)); }catch(IOException e){ in = null; }
        }else {
            if(cl==null) cl = FileContent.class.getClassLoader();
            in = cl.getResourceAsStream(s);

            if(in==null){
                URL url = null;
                try {
                    url = cl.getResource(s);
                    if(url != null){
                        String us = url.toString();
                        // correct jar resource to a specific path
                        if(us.startsWith("zip:")){
                            sb = new StringBuffer("jar:");
                            if(us.indexOf("file:")==-1) sb.append("file:");
                            String jarName = parent+".jar";
                            int idx = us.indexOf(jarName);
                            if(idx >0 && us.charAt(idx-1)!='/'){
                                sb.append(us.substring(4,idx));
                                sb.append('/');
                                sb.append(us.substring(idx));
                            }else sb.append(url.toString().substring(4));
                            url = new URL(sb.toString());
                        }

                        // A URL that is not jar-based makes this cast throw. The catch logs it and
                        // leaves in null, so the method returns null.
                        JarURLConnection jar = (JarURLConnection)url.openConnection();
                        in = jar.getInputStream();
                    }
                }catch(Exception x){
                    System.err.println("FileContent.getResourceContent: "+url+" : "+x.getMessage()+" ========================");
                    x.printStackTrace();
                }
            }
        }

        // The result stays null when the resource is not found or cannot be read. Callers get null
        // rather than an exception.
        byte[] buff = null;
        if(in != null) {
            try{
                buff = getContent(in);
            }catch(IOException x){
                x.printStackTrace();
            }finally {
                try{ in.close(); }catch(Exception e){}
            }
        }
        return buff;
    }

    /**
     *  Returns the content of the file in an String
     *  @param file the file name (absolute path) to read the content from
     */
    public static String getContentAsString(String file) throws IOException {
        // Without a charset, bytes are decoded with the platform default charset.
        return new String(getContent(file));
    }

    /**
     *  Returns the content of the file in an String
     *  @param fd the File to read the content from
     */
    public static String getContentAsString(File fd) throws IOException {
        return new String(getContent(fd));
    }

    /**
     *  Returns the content of the file in an String
     *  @param file the file name (absolute path) to read the content from
     */
    public static String getContentAsString(String file, Charset cs) throws IOException {
        return new String(getContent(file),cs);
    }

    /**
     *  Returns the content of the file in an String
     *  @param fd the File to read the content from
     */
    public static String getContentAsString(File fd, Charset cs) throws IOException {
        return new String(getContent(fd),cs);
    }

    /**
     *  Returns the content of the file in an String
     *  @param file the file name (absolute path) to read the content from
     */
    public static String getContentAsString(String file, String charset) throws IOException {
        return new String(getContent(file),charset);
    }

    /**
     *  Returns the content of the file in an String
     *  @param fd the File to read the content from
     */
    public static String getContentAsString(File fd, String charset) throws IOException {
        return new String(getContent(fd),charset);
    }

    /**
     *  Returns the string in Base64 code format
     *
     * @param fd the file to encode
     * @return the Base64 code
     * @exception IOException if file cant be encoded or found
     */
    public static String getContentAsBase64(File fd) throws IOException{
        return Base64Coder.encode(fd, 0,"");
    }

    /**
     * write content byte array to file. If file does not exists, it is created
     * @param to the absolute file path where content will be written
     * @param content array of bytes to be written into the file
     */
    public static void setContent(String to, byte[] content) throws IOException{
        Path target = Paths.get(to);
        File fd = target.toFile();

        // Under 4096 bytes, nio creates or truncates the file. Larger content goes through
        // FileOutputStream, which also creates or truncates, so both paths replace existing
        // content.
        if(content.length<4096) Files.write(target, content, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE);
        else{
            OutputStream out = null;
            try {
                out = new BufferedOutputStream(new FileOutputStream(fd));
                out.write(content,0,content.length);
            }finally {
                if(out!=null) out.close();
            }
        }
    }

    /**
     * write content string to file with the setted charset. If file does not exists, it is created
     * @param to the absolute file path where content will be written
     * @param content to be written into the file
     * @param cs charset to be used. If null the default charset will be used
     */
    public static void setContent(String to, String content, Charset cs) throws IOException{
        byte[] buff = null;
        // A null charset encodes with the platform default charset.
        if(cs==null) buff = content.getBytes();
        else buff = content.getBytes(cs);

        setContent(to,buff);
    }

    /**
     * write content string to file with the setted charset. If file does not exists, it is created
     * @param to the file where the content will be written
     * @param content to be written into the file
     * @param cs charset to be used. If null the default charset will be used
     */
    public static void setContent(File to, String content, Charset cs) throws IOException{
        byte[] buff = null;
        if(cs==null) buff = content.getBytes();
        else buff = content.getBytes(cs);

        setContent(to.getAbsolutePath(),buff);
    }

    /**
     * Easy copy a File content to another
     * @param src the File to copy from
     * @param dst the File to copy to
     * @exception IOException
     */
    public static void copyContent(File src, File dst) throws IOException{
        copyContent(src.getAbsolutePath(),dst.getAbsolutePath());
    }

    /**
     * Easy copy a File content to another
     * @param src the path of the File to copy from
     * @param dst the path of the File to copy to
     * @exception IOException
     */
    public static void copyContent(String src, String dst) throws IOException {
        Path source = Paths.get(src);
        Path target = Paths.get(dst);

        try{
            // An existing target is overwritten.
            Files.copy(source,target,StandardCopyOption.REPLACE_EXISTING);
        }catch(AccessDeniedException x){
            // Access denied is rethrown as an IOException. Its message reports whether source,
            // target and target parent exist and whether they can be read or written, and the
            // original exception is kept as the cause.
            File fsource = source.toFile();
            File ftarget = target.toFile();

            StringBuilder sb = new StringBuilder("AccessDeniedException Source ");
            sb.append(fsource.toString()).append(" exists ");
            sb.append(fsource.exists());
            if(fsource.exists()) sb.append(" canRead ").append(fsource.canRead());
            sb.append(" Target ").append(ftarget.toString());
            sb.append(" exists ").append(ftarget.exists());
            if(ftarget.exists()) sb.append(" canWrite ").append(ftarget.canWrite());
            Path parent = target.getParent();
            sb.append(" Parent ").append(parent);
            // a relative target with a single name element has no parent
            if(parent!=null){
                sb.append(" exists ").append(parent.toFile().exists());
                if(parent.toFile().exists()) sb.append(" canWrite ").append(parent.toFile().canWrite());
            }

            IOException iox = new IOException(sb.toString());
            iox.initCause(x);
            throw iox;
        }
    }
}
