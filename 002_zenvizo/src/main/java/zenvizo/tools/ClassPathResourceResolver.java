/*
 * Turns a schema or DTD system id into an input stream. An absolute id is opened as a file; a
 * relative one is placed under a directory and then read as a file if the result is absolute, or
 * as a class-path resource otherwise. The directory comes from the static xsdDirectory, then the
 * xml.dtd.directory and xml.xsd.directory system properties, then repository/xsd. Both
 * xsdDirectory and debug are static, so the latest constructor call or setDebug affects every
 * instance; a missing file or resource raises IllegalArgumentException.
 */
package zenvizo.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * Resolves xsds or dtds from an absolute file or from the class path.
 */

class ClassPathResourceResolver implements LSResourceResolver
{
    static String xsdDirectory;
    static boolean debug;
    
    /**
     * Overwrites the static directory for all instances.
     */
    ClassPathResourceResolver(String xsdDir) {
        xsdDirectory = xsdDir;
        if (debug)
            System.err.println ("ClassPathResourceResolver init " + xsdDir + " xsdDirectory "+xsdDirectory);
    }
    
    public void setDebug(boolean val) { debug = val; }
    
    @Override
    public LSInput resolveResource(
    String type, String namespaceURI, String publicId,
    String systemId, String baseURI)
    {
        if (debug)
        {
            System.err.println ("ClassPathResourceResolver Type\t" + type);
            System.err.println ("ClassPathResourceResolver namespaceURI\t" + namespaceURI);
            System.err.println ("ClassPathResourceResolver publicId\t" + publicId);
            System.err.println ("ClassPathResourceResolver systemId\t" + systemId);
            System.err.println ("ClassPathResourceResolver baseURI\t" + baseURI);
        }
        
        // Only the byte stream is set; the system id and base URI are not copied into the input.
        LSInput input = new ClassPathInput();
        InputStream in = getXSDInputStream (systemId);
        input.setByteStream(in);
        
        return input;
    }
    
    /**
     * Static, so it can be called without an instance; it still reads the shared xsdDirectory and
     * debug.
     */
    static InputStream getXSDInputStream(String systemId){
        String xsdDir = xsdDirectory;
        StringBuilder sb = null;
        String xf = null;
        if (new File(systemId).isAbsolute()) {
            xf = systemId; 
        }
        else {
            if (xsdDir == null)
                xsdDir = System.getProperty("xml.dtd.directory");
            if (xsdDir == null)
                xsdDir = System.getProperty("xml.xsd.directory");
            if (xsdDir == null)
                xsdDir = "repository/xsd";
            // Each leading "../" (three characters) is removed and the last segment of the
            // directory is dropped; for example repository/xsd with ../common/a.xsd becomes
            // repository plus common/a.xsd. With no separator left, the directory becomes ".".
            if (systemId.startsWith("..")) {
                while (systemId.startsWith("..")) {
                    systemId = systemId.substring(3);
                    int fs = xsdDir.lastIndexOf(File.separator);
                    if (fs == -1)
                        fs = xsdDir.lastIndexOf('/');
                    if (fs == -1)
                        xsdDir = ".";
                    else
                        xsdDir = xsdDir.substring(0,fs);
                }
                sb = new StringBuilder(xsdDir);
                sb.append(File.separatorChar);
                sb.append(systemId);
            }
            else {
                sb = new StringBuilder(xsdDir);
                // only the file name of the systemId is kept
                sb.append(File.separatorChar);
                int fs = systemId.lastIndexOf(File.separator);
                if (fs == -1)
                    fs = systemId.lastIndexOf('/');
                if (fs != -1)
                    sb.append(systemId.substring(fs+1));
                else
                    sb.append(systemId);
            }
            xf = sb.toString();
        }
        if (debug) {
            System.err.println ("ClassPathResourceResolver.getXSDInputStream xsdDir ["+xsdDir+"] xsdDirectory ["+xsdDirectory+"] systemId ["+systemId+"] file ["+xf+"]");
            new Exception("getXSDInputStream (trace)").printStackTrace();
        }
        InputStream in = null;
        // An absolute result is opened as a file after forward slashes are turned into the
        // platform separator.
        if (new File(xf).isAbsolute()) {
            xf = xf.replace("/",File.separator);
            try {
                in = new FileInputStream (xf);
            }
            catch (FileNotFoundException x) {
                IllegalArgumentException iax = new IllegalArgumentException (xf);
                iax.initCause(x);
                throw iax;
            }
        }
        else {
            // A relative result is looked up on the class path, using the thread context loader
            // first; separators become '/' because resource names always use '/'.
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null)
                cl = ClassPathResourceResolver.class.getClassLoader();
            xf = xf.replace(File.separator,"/");
            in = cl.getResourceAsStream (xf);
            // A resource that is not found is reported with the path that was searched.
            if (in == null)
                throw new IllegalArgumentException ("Resource not found on classpath "+xf);
            if (debug) System.err.println("ClassPathResourceResolver.getXSDInputStream : Resource found on class-path!");
        }
        return in;
    }
    
} // ClassPathResourceResolver
