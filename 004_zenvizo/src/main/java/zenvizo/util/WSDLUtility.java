/*
 * Copies a WSDL document and the local schema files it imports into a destination directory,
 * keeping each import's path relative to the WSDL's folder. saveWithImports turns a file URL into
 * a plain path, clears and recreates the destination, then copies or downloads the main document.
 * It then calls getImports, which parses the WSDL with imported documents enabled and walks each
 * schema in its types section. readFromImports follows schema imports recursively, collecting
 * file-based locations without repeats, and getDtds adds the files found under a referenced local
 * DTD's folder.
 */
package zenvizo.util;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.wsdl.Definition;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.schema.SchemaImport;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;

import org.apache.commons.io.filefilter.TrueFileFilter;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@ClassVersion(
   date="31/03/2021",
   reason="Firdt version."
)
public class WSDLUtility
{
  /**
   * Property key; when DynamicConfigProperties returns "true" for it, saveWithImports prints every
   * file under the destination after copying.
   */
  static final String debug = "wsdl.save.debug";

  /**
   * Returns the absolute path of the saved WSDL copy; a non-null name replaces the original file
   * name with name plus ".wsdl".
   */
  public static String saveWithImports(String wsdl, String dest, String name)
    throws Exception
  {
    String wsdlFile=null,wsdlBase=null;
    File pf=new File(dest);
    // A file URL such as file:/tmp/a/s.wsdl becomes the path /tmp/a/s.wsdl, so the later prefix
    // and separator checks see a plain path; if parsing fails the string is kept as given.
    if (wsdl.startsWith("file:/")||wsdl.startsWith("file://"))
    {
      try
      {
        URL url = new URL(wsdl);
        wsdl=new File(url.getFile()).getAbsolutePath();
      }
      catch(Exception x)
      {
        System.err.println(x);
      }
    }
    // The destination is deleted only when it is not the WSDL's own folder, so saving in place
    // leaves the source untouched.
    if ( pf.exists() && !pf.getAbsoluteFile().equals(new File(wsdl).getAbsoluteFile().getParentFile())) org.apache.commons.io.FileUtils.deleteQuietly(pf);
    pf.mkdirs();
    if ( !wsdl.startsWith("http:") && !wsdl.startsWith("https:")) 
	  {
      StringBuilder sb = new StringBuilder(pf.getAbsolutePath());
      // wsdlBase keeps everything up to and including the last separator, e.g. /tmp/a/ for
      // /tmp/a/s.wsdl; with no separator start stays -1 and the base is empty.
      int start = wsdl.lastIndexOf(File.separator);
      if ( start == -1) { // relative -> possibly URL unix format
	start = wsdl.lastIndexOf("/");
      }
      wsdlBase = wsdl.substring(0,start+1);      
      if ( name == null ) sb.append(File.separator).append(wsdl.substring(start+1));
	    else sb.append(File.separator).append(name).append(".wsdl");
      wsdlFile=sb.toString();
	    if ( new File(wsdl).isAbsolute())
      {
        File wsdlf=new File(wsdlFile);
        // No copy is made when source and target are the same file.
        if ( !wsdlf.equals(new File(wsdl))) 
	      {
          FileContent.copyContent( wsdl, wsdlFile);
          wsdlFile.replace('/',File.separatorChar);
        }
      }
      else
      {
        FileContent.copyContent( wsdl, wsdlFile);
        wsdlFile.replace('/',File.separatorChar);
      }
    }
    else 
    {
      int end = wsdl.length();
      if ( wsdl.lastIndexOf("?") != -1) end = wsdl.lastIndexOf("?");
      int start = wsdl.lastIndexOf("/")+1;
      wsdlBase = wsdl.substring(0,start);
      String fn=null;
	    if ( name == null ) fn = wsdl.substring(start,end );
	    else fn = name+".wsdl";
      URL url = new URL(wsdl);
      File wsdlDest = new File(pf.getAbsolutePath(),fn);
      org.apache.commons.io.FileUtils.copyURLToFile(url,wsdlDest);
      wsdlFile = wsdlDest.getAbsolutePath();
      wsdlFile.replace('/', File.separatorChar);
	    System.err.println("SAVED content 1 as "+wsdlFile+" wsdl "+wsdl);
    }	
         
    // Imports are resolved from the original location rather than the copy, so relative schema
    // locations resolve against the source.
    List<File> imports=WSDLUtility.getImports(wsdl);

    // Each import's path below the WSDL base picks its subfolder: with base /tmp/a and import
    // /tmp/a/x/y.xsd, rp is /x/y.xsd, trimmed to /x, so the file goes to dest/x.
    int bl=new File(wsdlBase).getAbsolutePath().length();      
    for ( File imp : imports )
    {
      String ap=imp.getAbsolutePath();
      String rp = ap.substring(bl);
      int start = rp.lastIndexOf(File.separator);
      if (start==-1) start = rp.lastIndexOf("/");
      rp = start == -1 ? "" : rp.substring(0,start);
      File destDir = new File(dest,rp);
      // An import already at its target place, compared by canonical path, is not copied onto
      // itself.
      if ( !new File(destDir,imp.getName()).getCanonicalFile().equals(imp.getCanonicalFile()))
        org.apache.commons.io.FileUtils.copyFileToDirectory(imp,destDir);
    }
    if ( "true".equals(DynamicConfigProperties.getProperty(debug)))
    {
      Iterator<File> it = org.apache.commons.io.FileUtils.iterateFiles(new File(dest),TrueFileFilter.INSTANCE,TrueFileFilter.INSTANCE);
      while ( it.hasNext()) DynamicConfigProperties.println(debug,it.next().toString());
    }
    return wsdlFile;
	}
  
 
  /**
   * Only imports reachable from schemas in the types section are collected; a WSDL without types
   * yields an empty list.
   */
  public static List<File> getImports(String wsdl) 
    throws Exception
  {
    int idx=wsdl.lastIndexOf(File.separatorChar);
    if ( idx == -1) idx=wsdl.lastIndexOf('/');
    String wsdlBase = wsdl.substring(0,idx+1);      
    WSDLFactory fact=WSDLFactory.newInstance(); 
    WSDLReader reader=fact.newWSDLReader();
    reader.setFeature("javax.wsdl.importDocuments",true);
    reader.setFeature("javax.wsdl.verbose",false);
    Definition def=reader.readWSDL(wsdl);

    ArrayList<File> allImports = new ArrayList<File>();    
    Iterator<?> it = def.getTypes() == null ? new ArrayList<Object>().iterator() : def.getTypes().getExtensibilityElements().iterator();
    while (it.hasNext())
    {
      Object o = it.next();
      if ( o instanceof Schema ) 
      {
        Schema sc = (Schema)o;
        readFromImports(sc,allImports);
      }
    }
  
    return allImports;
  }
 
  private static void readFromImports(Schema schema, ArrayList<File> list)
    throws Exception
  {
    Map imports = schema.getImports();
    Collection c = imports.values();
    Iterator i = c.iterator();
    while( i.hasNext() ) {
      Vector value = (Vector) i.next();
      for (Object vectorObj : value) {
        SchemaImport si = (SchemaImport)vectorObj;
	      // Skips imports with no location or an http/https location, and referenced schemas whose
	      // base URI is not a file URI.
	      if ( si.getSchemaLocationURI() == null ) continue;
	      if ( si.getSchemaLocationURI().startsWith("http://") || si.getSchemaLocationURI().startsWith("https://")) continue;
        Schema ref = si.getReferencedSchema();
        String imp = ref.getDocumentBaseURI();
        if ( !imp.startsWith("file:")) continue;
        System.err.println("\t"+imp);
	      Element dom=ref.getElement();
        File impFile = new File(new URL(imp).toURI());
        // This membership check also ends recursion when schemas import each other in a cycle.
        if ( list.contains(impFile)) continue;
        list.add(impFile);
        // DTD scanning and recursion happen only when the schema element is the root of its own
        // document, as in a standalone schema file.
        if ( dom.getParentNode().getNodeType() == Node.DOCUMENT_NODE) 
	      {
          getDtds((Document)dom.getParentNode(),list);
          Schema refSchema = si.getReferencedSchema();		
          readFromImports(refSchema,list);
        }
      }
	  }
  }
  /**
   * For a local document with a local DTD system id, resolves the DTD against the document's
   * folder and adds every regular file in the DTD's folder and below, without checking for
   * duplicates.
   */
  private static void getDtds(Document doc,List<File> list)
    throws Exception
  {
    String uri = doc.getDocumentURI();
    if ( uri.startsWith("http://") || uri.startsWith("https://")) return;

    DocumentType dtd = doc.getDoctype();
	  if ( dtd == null ) return;

    String sysid = dtd.getSystemId();   
    if ( sysid.startsWith("http://") || sysid.startsWith("https://")) return;

    File base = new File(new URL(uri).toURI());
	  File fs = new File(base.getParentFile(),sysid);
	  fs = fs.getCanonicalFile();

    Iterator<File> it = org.apache.commons.io.FileUtils.iterateFiles(fs.getParentFile(),TrueFileFilter.INSTANCE,TrueFileFilter.INSTANCE);
    while ( it.hasNext()) 
	  {
      File fdtd = it.next();
      if ( fdtd.isDirectory()) continue;
      list.add(fdtd);
	  }
  }
  public static void main(String [] args)
    throws Exception
  {
    String wsdl=args[0];
    String dest=args[1];
    String wsdlFile=saveWithImports(wsdl,dest,null);
    System.err.println(wsdlFile);
  }
}
