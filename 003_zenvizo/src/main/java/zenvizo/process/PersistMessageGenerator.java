/*
 * Writes and compiles Java source for a PersistMessage subclass describing one record. generate
 * derives the class name from the record name and writes the file under classes/bpm/persistence
 * below the given path. The class has constructors mirroring the parent's three, a configure
 * method that sets type, names, lock name and SQL before calling configureSql, and one String
 * field with getter and setter per record field. compile builds a classpath from class loaders and
 * runs the compiler, and generate returns the source path relative to that root.
 */
package zenvizo.process;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import zenvizo.record.DelegateRec;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomRecord;
import zenvizo.tools.Javac5;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;

@ClassVersion(date={"09/02/2011","17/08/2012", "24/07/2013", "22/09/2015", "06/03/2019"},
        reason={
              "Correction : added 'this' in generated write methods",
              "Added the process name as a parameter in the sql statements for linked processes",
              "Added domain", "bug fixed : DOMAIN_NAME cannot be null",
              "ajout d'un constructeur dummy pour eviter d'initialiser la connexion. Pour utilisation depuis ProcessBuilder"
})
public class PersistMessageGenerator {
  
  // type carries the PersistMessage bit flags, and domain may be null. The boolean result of
  // compile is not used, so a failed compile shows only as messages on standard error. The return
  // value is bpm/persistence, a separator, the class name and .java.
  public String generate(int type, String domain, String process, String path, DomRecord rec) throws Exception {
    String message = rec.getRecordName();
    StringBuilder sb=new StringBuilder(path);
    sb.append("/classes/bpm/persistence/");
    String clpath = sb.toString().replace('/',File.separatorChar);
    
    StringBuilder toComp = new StringBuilder("bpm/persistence");
    
    File file = new File(clpath);
    // Creates any missing directories; an existing directory is left as is.
    file.mkdirs();
    
    sb=new StringBuilder(clpath);
    sb.append(File.separatorChar).append(GenUtility.toJavaClass(message));
    sb.append(".java");
    
    toComp.append(File.separatorChar).append(GenUtility.toJavaClass(message)).append(".java");
    
    PrintWriter out=new PrintWriter(new FileWriter(sb.toString()));
    
    out.println("package bpm.persistence;");
    out.println();
    out.println("import java.sql.*;");
    out.println("import javax.naming.NamingException;");
    out.println();
    out.println("public class "+GenUtility.toJavaClass(message)+ " extends zenvizo.process.PersistMessage {");
    // Both public constructors run configure after super. The dummy-argument constructor skips it,
    // so it gets no names, SQL or statements.
    out.println("\tpublic "+GenUtility.toJavaClass(message)+"() throws NamingException, SQLException {");
    out.println("\t\tsuper();");
    out.println("\t\tconfigure();");
    out.println("\t}");
    out.println("\tpublic "+GenUtility.toJavaClass(message)+"(Connection con) throws SQLException {");
    out.println("\t\tsuper(con);");
    out.println("\t\tconfigure();");
    out.println("\t}");
    out.println();
    out.println("\tpublic "+GenUtility.toJavaClass(message)+"(String dummy) {");
    out.println("\t\tsuper(dummy);");
    out.println("\t}");
    out.println();
    out.println("\tprivate void configure() throws SQLException {");
    out.println("\t\t_messageType_="+type+";");
    out.println("\t\t_messageName_=\""+message+"\";");
    // Emitted only for a non-null domain, so otherwise _domainName_ stays null in the generated
    // class.
    if(domain!=null)
      out.println("\t\t_domainName_=\""+domain+"\";");
    out.println("\t\t_processName_=\""+process+"\";");
    
    // The key follows PersistMessage's rule. With process "p" and message "m", type 1 gives lock
    // name "bpm/persistencem/m" and type 2 gives "bpm/persistencep/m".
    String pn=process;
    if((type&PersistMessage.TYPE_GLOBAL)==PersistMessage.TYPE_GLOBAL)
      pn = message;
    out.println("\t\t_lockName_=\"bpm/persistence"+pn+"/"+message+"\";");

    // The message and domain are written into the SQL text as literals, so only the key, field
    // name, value and time stay parameters, in the order load and save bind them. A null domain
    // makes the clause compare DOMAIN_NAME to an empty string.
    out.print("\t\t_sqlLoadFields_=\"select FIELD_NAME, FIELD_VALUE from ZENVIZO_BPM_PERSISTENCE"+
      " where PROC_NAME=? and MSG_NAME='"+message+"' and DOMAIN_NAME");
    if(domain!=null)
      out.println("='"+domain+"'\";");
    else out.println(" =''\";");
    out.print("\t\t_sqlUpdateField_=\"update ZENVIZO_BPM_PERSISTENCE"+
      " set FIELD_VALUE=?, MODTIME=? where PROC_NAME= ? and MSG_NAME='"+message+"' and FIELD_NAME=? and DOMAIN_NAME");
    if(domain!=null)
      out.println("='"+domain+"'\";");
    else out.println(" =''\";");

    // The parameters are key, field name, value and time, matching how PersistMessage.save binds
    // them; without a domain an empty string is stored.
    if(domain==null)
      out.println("\t\t_sqlCreateField_=\"insert into ZENVIZO_BPM_PERSISTENCE"+
        " (DOMAIN_NAME,PROC_NAME,MSG_NAME,FIELD_NAME,FIELD_VALUE,MODTIME) values('', ?, '"+
        message+"', ?, ?, ?)\";");
    else out.println("\t\t_sqlCreateField_=\"insert into ZENVIZO_BPM_PERSISTENCE"+
        " (DOMAIN_NAME,PROC_NAME,MSG_NAME,FIELD_NAME,FIELD_VALUE,MODTIME) values('"+domain+"',? , '"+
        message+"', ?, ?, ?)\";");
    out.println("\t\tconfigureSql();");
    out.println("\t}");
    out.println();
    
    List arrays = new ArrayList();
    
    DomIndexedRecord dir = null;
    // Wraps a plain record so both kinds are iterated the same way.
    if(rec instanceof DomIndexedRecord)
    	dir = (DomIndexedRecord)rec;
    else dir = DelegateRec.createIndexedRecord(rec);
    
    for(Iterator it = dir.iterator(); it.hasNext(); ){
      DomData data = (DomData)it.next();
      String name = data.getName();
      String max=data.getAttribute("maxOccurs");
      if(max!=null && max.trim().length()>0 && ("unbounded".equals(max.trim()) || Integer.parseInt(max)>1))
        arrays.add(name);
      // The setter and getter take their names from GenUtility.toJavaClass, and introspection
      // derives the property names that PersistMessage matches case-insensitively against stored
      // labels. The setter records the raw name in _modifiedFields_ so that save writes it. String
      // types are required because the parent casts getter results to String.
      out.println("\tpublic void set"+GenUtility.toJavaClass(name)+"(String x) {");
      out.println("\t\tthis."+name+"=x;");
      out.println("\t\t_modifiedFields_.put(\""+name+"\", \"true\");");
      out.println("\t}");
      out.println("\tpublic String get"+GenUtility.toJavaClass(name)+"() {");
      out.println("\t\treturn "+name+";");
      out.println("\t}");
      out.println();
    }
    // A second pass declares one package-private String field per record field, after the methods.
    for(Iterator it = dir.iterator(); it.hasNext(); ){
      DomData data = (DomData)it.next();
      String name = data.getName();
      out.println("String "+name+";");
    }
    out.println("}");
    out.close();
    
    compile(sb.toString());
    
    return toComp.toString();
  }


  // The classpath lists the parent loader's URLs, when that loader is a URLClassLoader, followed
  // by this loader's URLs, joined with the path separator. The method returns false when
  // compilation fails with reported errors, which are printed to standard error.
  private static boolean compile(
      String fileName) {
    
    boolean ret=true;
    try{
      Javac5 javac=new Javac5();
	  java.net.URLClassLoader cl=zenvizo.port.cxf.ServerGenerator.toURLClassLoader(PersistMessageGenerator.class.getClassLoader());
      
      StringBuilder cp=new StringBuilder();
      if(cl.getParent() instanceof java.net.URLClassLoader){
        java.net.URLClassLoader parent=(java.net.URLClassLoader)cl.getParent();
        java.net.URL[] urls=parent.getURLs();
        for(int i=0; i<urls.length; i++){
          if(i>0) cp.append(File.pathSeparator);
          // filePath strips the "file:" prefix and decodes escapes, which assumes every classpath
          // URL is a file URL.
          cp.append(zenvizo.port.cxf.ServerGenerator.filePath(urls[i]));
        }
      }
      
      java.net.URL[] urls=cl.getURLs();
      for(int i=0; i<urls.length; i++){
        cp.append(File.pathSeparator);
        cp.append(zenvizo.port.cxf.ServerGenerator.filePath(urls[i]));
      }
      
      javac.setClassPath(cp.toString());
      
      if(!javac.compile(fileName, null) && javac.getErrors()!=null){
        for(int j=0; j<javac.getErrors().length; j++)
          System.err.println(javac.getErrors()[j]);
        ret=false;
      }
    }catch(java.io.IOException e){e.printStackTrace();}
    return ret;
  }
  

  // args[0] is the record file, args[1] the process name and the optional args[2] the domain. The
  // type is always TYPE_READ_WRITE and the output root is fixed. The file is decoded with the
  // platform default charset.
  public static void main(String[] args) throws Exception{
	String domain=null;
	if(args.length>2)
	  domain=args[2];
	byte[] content=FileContent.getContent(args[0]);
	DomIndexedRecord rec=DelegateRec.createIndexedRecord();
	rec.parse(new String(content));
    PersistMessageGenerator gen=new PersistMessageGenerator();
	System.err.println(gen.generate(PersistMessage.TYPE_READ_WRITE, domain, args[1],
		"/home/jdev/NEXT/bin", rec));
  }
}
