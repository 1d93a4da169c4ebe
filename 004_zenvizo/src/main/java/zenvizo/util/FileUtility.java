/*
 * Converts deployment descriptors and other objects between Java objects and XML files, and
 * rewrites text files with a chosen line separator or charset. Reading goes through one shared
 * XMLJava converter, set up once in the static block with a numbered package list. Writing uses
 * either jxml or stdJxml; ToStdXml picks a DTD and schema header for stdJxml on each call from the
 * object's type and content. The line-ending methods all funnel into ChangeLineSeparator, which
 * writes a temp file line by line and copies it back over the original. ChangeCharset does the
 * same with separate input and output charsets and an optional separate output file. All
 * converters are static and shared, so a format set by one call stays in effect for later calls.
 */
package zenvizo.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;

import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.server.deploy.Application;
import zenvizo.server.deploy.Connector;
import zenvizo.server.deploy.EjbJar;
import zenvizo.server.deploy.Entity;
import zenvizo.server.deploy.MessageDriven;
import zenvizo.server.deploy.Session;
import zenvizo.server.deploy.WebApp;

@ClassVersion(
    date = {"15/04/2009", "23/09/2010", "17/09/2013", "10/04/2015", "16/12/2015"},
    reason = {"Version 4 : adding zenvizo.widget and zenvizo.process.bpel formats to xml converters",
        "ConvertToSystemAsciiFile + DosToUnix + UnixToDos", "stop using File.deleteOnExit()", "ChangeSeparator with charset", "bugfixed in ChangeLineSeparator : output stream must use same charset"})

public class FileUtility extends FileUtils {

  // Shared XML-to-Java converter used by ReadFromXml and FromXml; its settings are made only in
  // the static block below.
  public static XMLJava xtoj = new XMLJava();
  // Java-to-XML converter for the internal format written by WriteToXml and ToXml.
  public static JavaXML jxml;
  // Java-to-XML converter for standard descriptors; ToStdXml changes its dtd and xsd formats
  // before each conversion.
  public static JavaXML stdJxml;

  static {
    xtoj.setDebug(false);
    // Comments in the XML are kept rather than dropped while converting to Java.
    xtoj.setFormat("ignore-comments=false");
    // Packages are registered under consecutive indices from 1 to 24, so a new package takes the
    // next free number.
    xtoj.setFormat("package.1=zenvizo.server.deploy");
    xtoj.setFormat("package.2=zenvizo.server.deploy.runtime");
    xtoj.setFormat("package.3=zenvizo.ui");
    xtoj.setFormat("package.4=zenvizo.jwt");
    xtoj.setFormat("package.5=zenvizo.adt");
    xtoj.setFormat("package.6=zenvizo.connector");
    xtoj.setFormat("package.7=zenvizo.connector.data");
    xtoj.setFormat("package.8=zenvizo.adt.server");
    xtoj.setFormat("package.9=zenvizo.sql");
    xtoj.setFormat("package.10=zenvizo.jms.server.conf");
    xtoj.setFormat("package.11=zenvizo.adt.mapper.ui");
    xtoj.setFormat("package.12=zenvizo.adt.mapper");
    xtoj.setFormat("package.13=zenvizo.adt.mapper.mapplet");
    xtoj.setFormat("package.14=zenvizo.adt.wizard.newobject");
    xtoj.setFormat("package.15=zenvizo.transform");
    xtoj.setFormat("package.16=zenvizo.adt.editor");
    xtoj.setFormat("package.17=zenvizo.adt.external.jonas");
    xtoj.setFormat("package.18=zenvizo.widget");
    xtoj.setFormat("package.19=zenvizo.process.bpel");
    xtoj.setFormat("package.20=zenvizo.adt.procdes");
    xtoj.setFormat("package.21=zenvizo.scheduler");
    xtoj.setFormat("package.22=zenvizo.standalone.ui");
    xtoj.setFormat("package.23=zenvizo.transform.mapplets");
    xtoj.setFormat("package.24=zenvizo.adt.mq.adapter");
    
    jxml = new JavaXML();
    jxml.setFormat("allow-java-encodings=false");
    jxml._debug_ = false;
    // Same setup as jxml, except that class comments are turned off, keeping the standard
    // descriptor output free of them.
    stdJxml = new JavaXML();
    stdJxml.setFormat("allow-java-encodings=false");
    stdJxml.setFormat("class-comments=false");
    stdJxml._debug_ = false;
  }


  public static File WriteToXml(File fd, String ext, Object obj) throws IOException, FileExistsException {
     return WriteToXml(fd, ext, obj, true);
  } // ca peut lever une exception
  // When the file does not exist yet, the extension is appended unless the name already ends with
  // it, ignoring case. For example "deploy" with ".xml" becomes "deploy.xml", while "DEPLOY.XML"
  // is kept. An existing file keeps its name as given, and the possibly renamed File is what gets
  // returned.
  public static File WriteToXml(File fd, String ext, Object obj, boolean replace) throws IOException, FileExistsException {
     // ajoute l'extension si le fichier n'existe pas et qu'elle manque
     if (!fd.exists()) {
        try {
           String fileName = fd.getName();
           if (!fileName.toUpperCase().endsWith(ext.toUpperCase())) {
              File nfd = new File(fd.getParent(),fileName + ext);
              fd = nfd;
           } 
        } catch (Exception ex) {
          ex.printStackTrace();
        }
     }
     return WriteToXml(fd,obj, replace);
  }
  public static File WriteToXml(File fd, Object obj) throws IOException, FileExistsException {
     return WriteToXml(fd, obj, true);
  }
  // Returns null for a null file or when conversion fails; the failure is printed rather than
  // thrown. Only the write step can raise the declared exceptions.
  public static File WriteToXml(File fd, Object obj, boolean replace) throws IOException, FileExistsException {
     if (fd == null) return null;
     String wr;
     try {
        wr = (String)jxml.convert(obj,null);
     } catch (Exception ex) {
        ex.printStackTrace();
        return null;
     }
     WriteFile(fd,wr, replace);
     return fd;
  }
  // dump au format xml standard
  public static File WriteToStdXml(File fd, Object obj, boolean replace) throws IOException, FileExistsException {
     try {
        String wr = ToStdXml(obj);
        if (fd == null) return null;
        WriteFile(fd,wr, replace);
        return fd;
     } catch (Exception ex) {
        ex.printStackTrace();
        return null;
     }
  }
  // Returns null when conversion throws, since the exception is swallowed. For any type other than
  // the four tested, stdJxml keeps whatever dtd and xsd formats the previous call set.
  public static String ToStdXml(Object obj) {
      String xml = null;
      try {
        if (obj instanceof Connector) {
            // A connector with neither an inbound nor an outbound resource adapter gets the 1.0
            // DTD and no schema; having either one selects 1.5 with a schema header.
            if (((Connector)obj).getResourceadapter().getInboundResourceadapter() == null && 
                ((Connector)obj).getResourceadapter().getOutboundResourceadapter() == null) {
                  stdJxml.setFormat("dtd=PUBLIC \"-//Sun Microsystems, Inc.//DTD Connector 1.0//EN\" \"http://java.sun.com/dtd/connector_1_0.dtd\"");
                  stdJxml.setFormat("xsd=false");            
            } else {
                  stdJxml.setFormat("dtd=PUBLIC \"-//Sun Microsystems, Inc.//DTD Connector 1.5//EN\" \"http://java.sun.com/dtd/connector_1_5.dtd\"");
                  stdJxml.setFormat("xsd=xmlns=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"http://java.sun.com/xml/ns/j2ee\" xmlns:j2ee=\"http://java.sun.com/xml/ns/j2ee\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" elementFormDefault=\"qualified\" attributeFormDefault=\"unqualified\" version=\"1.5\""); 
            }
         } else if (obj instanceof EjbJar) {
            EjbJar ejbJar = (EjbJar)obj;
            // Version 2.1 is chosen when any session bean has a service ref or a non-empty service
            // endpoint, when any entity has a service ref, or when the message-driven array is
            // non-null, even if it is empty. Otherwise 2.0 is used, as it is when there are no
            // enterprise beans at all.
            boolean useDtd21 = false;
            if (ejbJar.getEnterpriseBeans() != null) {
               Session[] sess = ejbJar.getEnterpriseBeans().getSession();
               if (sess != null) {
                  // The loop stops at the first match, and the later checks are skipped once
                  // useDtd21 is set.
                  for (int i = 0; i<sess.length&&!useDtd21; i++) {
                      if ((sess[i].getServiceRef() != null ) || (sess[i].getServiceEndpoint() != null &&  sess[i].getServiceEndpoint().length() > 0)) {
                          useDtd21 = true;
                      }
                  }
               }
               if (!useDtd21) {
                  Entity[] entity = ejbJar.getEnterpriseBeans().getEntity();
                  if (entity != null) {
                     for (int i = 0; i<entity.length&&!useDtd21; i++) {
                         if (entity[i].getServiceRef() != null ) {
                             useDtd21 = true;
                         }
                     }
                  }
               }
               if (!useDtd21) {
                  MessageDriven[] messDriven = ejbJar.getEnterpriseBeans().getMessageDriven();
                  if (messDriven != null) {
                     useDtd21 = true;
                  }
               }   
            } 
            
            if (useDtd21) {
                  stdJxml.setFormat("dtd=PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.1//EN\" \"http://java.sun.com/dtd/ejb-jar_2_1.dtd\"");
                  stdJxml.setFormat("xsd=xmlns=\"http://java.sun.com/xml/ns/j2ee\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://java.sun.com/xml/ns/j2ee http://java.sun.com/xml/ns/j2ee/ejb-jar_2_1.xsd\" version=\"2.1\"");
            } else {
                  stdJxml.setFormat("dtd=PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN\" \"http://java.sun.com/dtd/ejb-jar_2_0.dtd\"");            
                  stdJxml.setFormat("xsd=false"); 
            }
          
         } else
         if (obj instanceof Application) {
              stdJxml.setFormat("dtd=PUBLIC \"-//Sun Microsystems, Inc.//DTD J2EE Application 1.3//EN\" \"http://java.sun.com/dtd/application_1_3.dtd\"");
              stdJxml.setFormat("xsd=false");    	
         } else if (obj instanceof WebApp) {
              stdJxml.setFormat("dtd=PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\" \"http://java.sun.com/dtd/web-app_2_3.dtd\"");
              stdJxml.setFormat("xsd=false");    	
         }
         xml = (String)stdJxml.convert(obj,null);
      } catch (Exception e) { 		
      }
      return(xml);	
 }
  
  public static Object ReadFromXml(File fd) throws IOException {
     return ReadFromXml(fd, null);
  }
  // The bytes are decoded with the platform default charset. An empty file, or a null result from
  // ReadFile, yields null without calling the converter. The object o is passed through to the
  // converter unchanged.
  public static Object ReadFromXml(File fd, Object o) throws IOException {
     byte[] b = null;
     Object obj = null;
     b = ReadFile(fd);
     if (b != null) {
        String res = new String(b);
        if (!res.equals("")) obj = xtoj.convert(res,o);
     }
     return obj;
  }

  // Null or empty input returns null without calling the converter.
  public static Object FromXml(String res, Object o) {
     Object obj = null;
     if (res != null) {
        if (!res.equals("")) obj = xtoj.convert(res,o);
     }
     return obj;
  }
  public static String ToXml(Object obj) {
     return (String)jxml.convert(obj, null);
  }

  @Deprecated
  public static void DosToUnix(File file) throws IOException {
     ChangeSeparator(file, "\n");
  }

  @Deprecated
  public static void UnixToDos(File file) throws IOException {
     ChangeSeparator(file, "\r\n");
  }

  @Deprecated
  public static void UnixToMac(File file) throws IOException {
     // Gives the same result as DosToMac, because reading splits on any line ending.
     ChangeSeparator(file, "\r");
  }

  @Deprecated
  public static void DosToMac(File file) throws IOException {
     ChangeSeparator(file, "\r");
  }

  /**
   * lines separator are converted to the given line separator, using the default charset.
   * file date not conserved.
   *
   * @param file
   * @param lineSeparator
   * @throws IOException
   * @deprecated
   */
  @Deprecated
  public static void ChangeSeparator(File file, String lineSeparator) throws IOException {
     // A null charset makes ChangeLineSeparator use the default charset on both the reading and
     // the writing side.
     ChangeLineSeparator(file, null, lineSeparator, false);
  }

  /**
   * file are converted to standard System Ascii file for this system.
   * file date conserved.
   *
   * @param file
   * @throws IOException
   */
  public static void ConvertToSystemAsciiFile(File file) throws IOException {
     // check in wich OS execute to do unix or dos
     if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1) {
        ToDos(file, null, true);
     } else {
        ToUnix(file, null, true);
     }
  }
  public static void ToUnix(File file, String charset, boolean conserveDate) throws IOException {
     ChangeLineSeparator(file, charset, "\n", conserveDate);
  }
  public static void ToDos(File file, String charset, boolean conserveDate) throws IOException {
     ChangeLineSeparator(file, charset, "\r\n", conserveDate);
  }
  public static void ToMac(File file, String charset, boolean conserveDate) throws IOException {
     ChangeLineSeparator(file, charset, "\r", conserveDate);
  }
  
  // readLine accepts LF, CR or CRLF, and every line is rewritten with lineSeparator appended, so
  // the last line always ends with a separator. For example "a\r\nb" converted to "\n" becomes
  // "a\nb\n". The same charset is used for reading and writing, so the text is not re-encoded. The
  // modification time is captured before any write, so it can be restored afterwards.
  public static void ChangeLineSeparator(File file, String charset, String lineSeparator, boolean conserveDate) throws IOException {
    BufferedReader input = null;
    File tmp = null;
    try {
       long t = file.lastModified();
       if (StringUtility.isEmpty(charset)) {
          input = new BufferedReader(new FileReader(file));
       } else {
          input = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
       }
       
       tmp = File.createTempFile("changeFormat_" + file.getName() + "_", ".tmp");
       OutputStreamWriter output = null;
       if (StringUtility.isEmpty(charset)) {
          output = new OutputStreamWriter(new FileOutputStream(tmp));       
       } else {
          output = new OutputStreamWriter(new FileOutputStream(tmp),charset);
       }       
       
       String line = null;
       while ((line = input.readLine()) != null) {
          output.write(line + lineSeparator);
       }
       input.close();
       // Setting input to null keeps the finally block from closing it a second time.
       input = null;
       output.flush();
       output.close();
       // The temp file is copied back over the original rather than renamed. The temp file is
       // removed in the finally block whether or not the copy succeeds.
       CopyFile(tmp, file);
       if (conserveDate) file.setLastModified(t);
    }
    finally {
       try {
          if (input != null) {
            input.close();
         }
       } catch (Exception e) {    }
       if (tmp != null) tmp.delete();
    }
  }
  
  // An empty lineSeparator falls back to the system line separator. With a non-null out, the
  // result is written straight to out and the input is left unchanged. With a null out, a temp
  // file is written and copied back over in. conserveDate applies the input's original time to
  // whichever file was written last.
  public static void ChangeCharset(File in, String incharset, File out, String outcharset, String lineSeparator, boolean conserveDate) throws IOException {
    BufferedReader input = null;
    File tmp = null;
    if (StringUtility.isEmpty(lineSeparator)) lineSeparator = System.getProperty("line.separator");
    try {
       long t = in.lastModified();
       if (StringUtility.isEmpty(incharset)) {
          input = new BufferedReader(new FileReader(in));
       } else {
          input = new BufferedReader(new InputStreamReader(new FileInputStream(in), incharset));
       }
       
       if (out != null) {
          tmp = out;
       } else {
          tmp = File.createTempFile("ChangeCharset_" + in.getName() + "_", ".tmp");
       }
       OutputStreamWriter output = null;
       if (StringUtility.isEmpty(outcharset)) {
          output = new OutputStreamWriter(new FileOutputStream(tmp));       
       } else {
          output = new OutputStreamWriter(new FileOutputStream(tmp),outcharset);
       }       
       
       String line = null;
       while ((line = input.readLine()) != null) {
          output.write(line + lineSeparator);
       }
       input.close();
       input = null;
       output.flush();
       output.close();   
       if (out == null) {
          CopyFile(tmp, in);
          if (conserveDate) in.setLastModified(t);
       } else {
          if (conserveDate) out.setLastModified(t);
       }
    }
    finally {
       try {
          if (input != null) {
            input.close();
         }
       } catch (Exception e) {    }
       // The temp file is deleted only when it was created here; a caller-supplied out is kept.
       if (out == null && tmp != null) tmp.delete();
    }
  }

  public static void RemoveLeadingNul(File file) {
    try {
        RandomAccessFile rac = new RandomAccessFile(file, "r");
        long idx = file.length()-1;
        rac.seek(idx);
        
        rac.readByte();
        rac.close();
        
    } catch (Exception e) {
    }
  }
  
    public static void main(String[] args) throws Exception {
       // With exactly one argument, the path is created and the parent of a file inside it is
       // printed, and no conversion runs.
       if (args.length == 1) {
          CreatePath(args[0]);
          File f = new File(args[0],"toto.txt");
          System.err.println(f.getParent());
          return;
       }
       String fn = null;
       String op = null;
       String charset = null;
       for (int i=0; i < args.length; i++) {
          // Each flag takes the next argument as its value, and a flag given as the last argument
          // is ignored. For example "-o tounix -f a.txt" converts a.txt to LF endings with the
          // default charset.
          if ("-o".equals(args[i]) && i < args.length-1) op = args[++i];
          else if ("-f".equals(args[i]) && i < args.length-1) fn = args[++i];
          else if ("-c".equals(args[i]) && i < args.length-1) charset = args[++i];
       }
       System.err.println("op="+op+" fn="+fn);
       // The operation name is compared ignoring case. An unknown or missing operation does
       // nothing after the printout.
       if ("todos".equalsIgnoreCase(op)) {
          ToDos(new File(fn), charset, true);
       } else if ("tounix".equalsIgnoreCase(op)) {
          ToUnix(new File(fn), charset, true);
       } else if ("tomac".equalsIgnoreCase(op)) {
          ToMac(new File(fn), charset, true);
       }
    }
   
}
