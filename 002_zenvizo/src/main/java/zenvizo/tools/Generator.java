package zenvizo.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import zenvizo.convert.XMLJava;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.EjbJar;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.JarUtility;
import zenvizo.util.StringParser;

/**
 * Class providing ejb container CORBA, JRMP or ACP automatic generation of RMI
 * Method implementation.
 */
public class Generator {
  /**
   * The generator is picked from the transport type in the constructor; javac compiles everything
   * it produces.
   */
  Javac5 javac;
  Rmic rmic = null;
  AbstractGenerator generator;
  boolean keep = false;
  HashMap errorMess;
  String  type ;
  String destinationPath = "." ;
  /**
   * Transport code: 0 acp, 1 iiop, 2 jrmp, 3 local; the client jar contents depend on it.
   */
  int rmiType = 0 ;
  ArrayList ejbList = null ;
  String clientName = null ;
  boolean generateClientJar = true ;
  ClassLoader        classLoader ;
  boolean skipRmic;

  /**
   * Create a Generator object that can compile java file, and launch rmic
  * compilation or zenvizo compilation.
   * @param type Transport to be used (iiop, jrmp, acp, local)
   */
  public Generator(String type) {
    this.type = type ;
    javac = new Javac5();
    // Any other type, the empty string included, throws; a null type throws NullPointerException.
    if (type.equals("jrmp") || type.equals("iiop") || type.equals("local")) {
      generator = new RmiGenerator();
      if (type.equals("jrmp")) rmiType = AbstractGenerator.TYPE_JRMP ;
      else if (type.equals("iiop")) rmiType = AbstractGenerator.TYPE_IIOP;
      else rmiType = AbstractGenerator.TYPE_LOCAL ;
    } else if (type.equals("acp")) {
      generator = new AcpStubGenerator();
      rmiType = AbstractGenerator.TYPE_ACP ;
    } else
      throw new UnsupportedOperationException(type + ": unknown type");
      
      String s = System.getProperty("zenvizo.trace-level");
      if (s != null) {
        try {
            int dbg_level = Integer.parseInt(s);
            // code generation trace bit
            if ((dbg_level & 0x400) != 0) {
                setKeep(true);
                setVerbose(true);
                setDebug(true);
            }
        } catch(Exception ex) {
        }
    }
  }

   /**
    * Set the flag for ignoring rmi stubs generation.
    * Only for JRMP stubs.
    * @param skipRmic flag to indicate if rmic must be launched or not
    */
  public void setSkipRmic(boolean skipRmic) {
      this.skipRmic = skipRmic;
  }


  /**
   * Set the EJBJar to be used
   * @param ejbJar EjbJar container
   */
  public void setEjbJar(EjbJar ejbJar) {
    generator.setEjbJar(ejbJar);
  }

  /**
   * If keep is true, implementation file are not deleted after generation/compilation
   * This is recommanded for development purpose, not recommanded for distribution
   * purpose.
   * @param keep true if implementation file must be kept
   */
  public void setKeep(boolean keep) {
    this.keep = keep;
  }

  /**
   * set the debugging flag.
   * @param debug true if debugging information must be generated
   */
  public void setDebug(boolean debug) {
    generator.setDebug(debug);
  }

  /**
   * set the verbose flag to indicate if informations about compiler and
   * generator is to be generated.
   * @param verbose true if verbose informations are to be generated
   */
  public void setVerbose(boolean verbose) {
    generator.setVerbose(verbose);
    javac.setVerbose(verbose);
    javac.setVeryVerbose(verbose);
  }


  public void setNowarn(boolean nowarn) {
    javac.setNowarn(nowarn);
  }


  /**
   * ask javac for compilation with the deprecation flag
   */
  public void setDeprecation(boolean deprecation) {
    javac.setDeprecation(deprecation);
  }


  /**
   * class path is useful for define the directory containing source or compiled
   * (.class) java file and jar files
   * @param classPath classPath for class generation and compilation
   */
  public void setClassPath(String classPath) {
    generator.setClassPath(classPath);
    // The leading separator puts an empty entry ahead of the given class path.
    javac.setClassPath(File.pathSeparator + classPath);
  }

/**
 * Set the Java package name.
 * @param packageName Package name to be used
 */
  public void setPackageName(String packageName) {
    generator.setPackageName(packageName);
  }

/**
 * Set the client JAR file name.
 * @param clientName Client JAR file name
 */
  public void setClientName(String clientName) {
    this.clientName = clientName ;
  }


  /**
   * sourcePath defines where are the java source files.
   * @param sourcePath
   */
  public void setSourcePath(String sourcePath) {
    javac.setSourcePath(sourcePath);
  }

  /**
   * destinationPath defines where all classes and sources are to be stored
   * @param destinationPath
   */
  public void setDestinationPath(String destinationPath) {
    // Stored with platform separators so the prefix tests on generated file paths in process
    // match.
    this.destinationPath = destinationPath.replace('/', File.separatorChar) ;
    javac.setDestinationPath(this.destinationPath);
  }

  public void setEjbList(ArrayList ejbList) {
    this.ejbList = ejbList ;
  }
  
  public void setClassLoader(ClassLoader cl) {
  	this.classLoader = cl;
  }

  /**
   * The class generation is lounched with this method
   * If keep is false, all created java files are later on deleted.
   * Compilation of java files is always done, except if an compilation error is
   * occured (in which result is not stored)
   */
  public void process() throws Exception {
  	// Runs generation, compiles each generated file, runs rmic for jrmp or iiop, deletes sources
  	// unless keep is set, then builds the client jar if a name is set.
  	if (classLoader != null)
  		generator.setClassLoader(classLoader);
    generator.generate(ejbList, destinationPath, rmiType);
    ArrayList files = generator.getGeneratedFiles();
    if (generator.verbose || generator.debug) {
      System.err.println("Files " + files);
    }
    errorMess = new HashMap();
   for (int i = 0 ; i < files.size() ; i++) {
      if (generator.verbose || generator.debug) System.err.println("Compiling " + files.get(i));
      // A null value in errorMess marks a file that compiled; otherwise the compiler's error lines
      // are kept.
      if (javac.compile((String)files.get(i)))
        errorMess.put((String)files.get(i), null) ;
      else
        errorMess.put((String)files.get(i), javac.getErrors()) ;
      if (generator.verbose) {
         String[] errors = javac.getErrors() ;
         for (int l = 0 ; errors != null && l < errors.length ; l++)
            System.err.println(errors[l]) ;
      }
   }
    if (type.equals("jrmp") || type.equals("iiop")) {
        // For jrmp and iiop this map is replaced, so javac results are dropped and only rmic
        // results are returned.
        errorMess = new HashMap();
        for (int i = 0 ; i < files.size() ; i++) {
            if (skipRmic && type.equals("jrmp")) {
                if (generator.verbose || generator.debug) System.err.println("skipRmic " + files.get(i));
            } else {
                rmic = new Rmic(destinationPath,keep,(type.equals("iiop")),generator.verbose);
                rmic.setClassPath(generator.getClassPath());
                // turn the generated source path into a class name
                String cl = (String)files.get(i) ;
                // Turns a generated path into a class name, e.g. ./out/a/B.java with destination
                // ./out gives a.B.
                if (cl.startsWith(destinationPath)) {
                    cl = cl.substring(destinationPath.length()) ;
                }
                if (cl.startsWith(".")) cl = cl.substring(1) ;
                if (cl.startsWith(File.separator)) cl = cl.substring(1) ;
                if (cl.endsWith(".java")) cl = cl.substring(0, cl.length()-5) ;
                else if (cl.endsWith(".jav")) cl = cl.substring(0, cl.length()-4) ;
                cl = cl.replace(File.separatorChar, '.') ;
                if (generator.verbose || generator.debug) System.err.println("Launch Rmic " + cl);
                if (rmic.compile(cl,null)) {
                    errorMess.put(cl, null) ;
                } else
                    errorMess.put(cl, rmic.getErrors()) ;
            }
        }
    }


   // Sources are deleted only after both compile passes have used them.
   if (!keep) {
      for (int i = 0 ; i < files.size() ; i++) {
        if (generator.getVerbose() || generator.getDebug())
          System.err.println("Removing file " + files.get(i)) ;
        File fp = new File((String)files.get(i));
        fp.delete();
      }
   }
   
   // Create the client jar file
   
   
   if (clientName != null) {
      // Add all ZenviZo tx infos in the client jar
      if (rmiType == AbstractGenerator.TYPE_JRMP || rmiType == AbstractGenerator.TYPE_ACP) {
         generator.clientClass.put("zenvizo/transaction/AcpTxProxy.class".replace('/', File.separatorChar), "zenvizo/transaction/AcpTxProxy.class".replace('/', File.separatorChar)) ;
         generator.clientClass.put("zenvizo/transaction/TransactionFactory.class".replace('/', File.separatorChar), "zenvizo/transaction/TransactionFactory.class".replace('/', File.separatorChar)) ;
         generator.clientClass.put("zenvizo/transaction/TxContext.class".replace('/', File.separatorChar), "zenvizo/transaction/TxContext.class".replace('/', File.separatorChar)) ;
         generator.clientClass.put("zenvizo/transaction/TxId.class".replace('/', File.separatorChar), "zenvizo/transaction/TxId.class".replace('/', File.separatorChar)) ;
         generator.clientClass.put("zenvizo/transaction/TxProxy.class".replace('/', File.separatorChar), "zenvizo/transaction/TxProxy.class".replace('/', File.separatorChar)) ;
         generator.clientClass.put("zenvizo/transaction/UserTransactionImpl.class".replace('/', File.separatorChar), "zenvizo/transaction/UserTransactionImpl.class".replace('/', File.separatorChar)) ;
      }
      
      // Add all zenvizo client in the client jar for Acpcontainer only
      if (rmiType == AbstractGenerator.TYPE_ACP) {
         generator.clientClass.put("zenvizo/client/AcpEJBHome.class".replace('/', File.separatorChar), "zenvizo/client/AcpEJBHome.class".replace('/', File.separatorChar)) ;
         generator.clientClass.put("zenvizo/client/AcpEJBMetaData.class".replace('/', File.separatorChar), "zenvizo/client/AcpEJBMetaData.class".replace('/', File.separatorChar)) ;
         generator.clientClass.put("zenvizo/client/AcpEJBObject.class".replace('/', File.separatorChar), "zenvizo/client/AcpEJBObject.class".replace('/', File.separatorChar)) ;
         generator.clientClass.put("zenvizo/client/AcpHandle.class".replace('/', File.separatorChar), "zenvizo/client/AcpHandle.class".replace('/', File.separatorChar)) ;
         generator.clientClass.put("zenvizo/client/AcpHomeHandle.class".replace('/', File.separatorChar), "zenvizo/client/AcpHomeHandle.class".replace('/', File.separatorChar)) ;
         generator.clientClass.put("zenvizo/client/AcpMethod.class".replace('/', File.separatorChar), "zenvizo/client/AcpMethod.class".replace('/', File.separatorChar)) ;
      }
      
      // Paths under the destination are made relative to it; the list keeps each path only once.
      Iterator it = generator.clientClass.values().iterator() ;
      ArrayList cli = new ArrayList();
      while (it.hasNext()) {
         String s = (String)it.next() ;
         if (s.startsWith(destinationPath)) {
            String t = s.substring(destinationPath.length()) ;
            if (t.startsWith(".")) t = t.substring(1) ;
            if (t.startsWith("/") || t.startsWith(File.separator)) t = t.substring(1) ;
            t = t.replace('/', File.separatorChar) ;
            boolean yet = false ;
            for (int i = 0 ; i < cli.size() ; i++) {
               String x = (String)cli.get(i) ;
               if (x.equals(t)) {
                  yet = true ;
                  break ;
               }
            }
            if (!yet) cli.add(t) ;
         } else {
            s = s.replace('/', File.separatorChar) ;
            boolean yet = false ;
            for (int i = 0 ; i < cli.size() ; i++) {
               String x = (String)cli.get(i) ;
               if (x.equals(s)) {
                  yet = true ;
                  break ;
               }
            }
            if (!yet) cli.add(s) ;
         }
      }
      // The hash code keeps the staging directory apart for each Generator instance; it is removed
      // once the jar is written.
      String tmpDir = "./mytmp-" + this.hashCode() + "/";
      for (int i = 0 ; i < cli.size() ; i++) {
        if (generator.getDebug()) {
          System.err.println("adding file " + cli.get(i) + " in archive");
        }
        try {
            writeClass(tmpDir + cli.get(i), (String)cli.get(i));
        } catch(IOException ex) {
            ex.printStackTrace();
        }
      }
      // The jar is built from the staged copies, so each entry gets the temporary directory
      // prefix.
      for (int i = 0 ; i < cli.size() ; i++) {
          String s = (String)cli.get(i) ;
          cli.set(i,tmpDir+s);
      }
      JarUtility.CreateJar(clientName, cli, tmpDir);
      FileUtility.RemoveDirectory(new File(tmpDir.replace('/', File.separatorChar)));
   }
}

private void writeClass(String fileName, String className) throws IOException
{
    ClassLoader cl = getClass().getClassLoader();
    // Class bytes come from the loader fetched just above; resource names always use '/'.
    InputStream is = cl.getResourceAsStream(className.replace(File.separatorChar, '/'));
    if ((generator.getVerbose() || generator.getDebug()) && is == null) {
        System.err.println("cannot find class " + className);
    }
    if (is == null) {
        throw new IOException("cannot find class " + className);
    }
    File dir = new File(fileName.replace('/', File.separatorChar)).getParentFile();
    dir.mkdirs();
    FileOutputStream fos = new FileOutputStream(fileName.replace('/', File.separatorChar));
    byte buff[] = new byte[4096];
    int l;
    // A class that cannot be found is reported above with an IOException before any file is written.
    while ((l = is.read(buff)) > 0) {
        fos.write(buff ,0, l);
    }
    fos.close();
}


  public HashMap getErrorMessages() {
    return errorMess;
  }


  static public void main(String args[]) {
    String type = "";
    String sourcePath = null, destinationPath = ".";
    String classPath = null, packageName = null;
    String clientName = null ;
    boolean verbose = false;
    boolean debug = false ;
    boolean nowarn = false ;
    boolean keep = false;
    ArrayList list = null;
    String  ejbJarFile = "";
    boolean skipRmic = false;
    if (args.length == 0) {
      printUsage();
      return;
    }
    for (int i = 0; i < args.length; i++) {
      // Options that take a value read the next argument without a bounds check, so a trailing
      // flag throws ArrayIndexOutOfBoundsException.
      if (args[i].equals("-type"))
        type = args[++i];
      else if (args[i].equals("-sourcepath"))
        sourcePath = args[++i];
      else if (args[i].equals("-d"))
        destinationPath = args[++i];
      else if (args[i].equals("-classpath"))
        classPath = args[++i];
      else if (args[i].equals("-package"))
        packageName = args[++i];
      else if (args[i].equals("-client"))
        clientName = args[++i];
      else if (args[i].equals("-verbose"))
        verbose = true;
      else if (args[i].equals("-v"))
        debug = true;
      else if (args[i].equals("-nowarn"))
        nowarn = true;
      else if (args[i].equals("-keep"))
        keep = true;
      else if (args[i].equalsIgnoreCase("-skipRmic"))
        skipRmic = true;
      else if (args[i].equals("-l")) {
              String li = args[++i] ;
              // A dash means no bean list, which leaves the list null.
              if (!"-".equals(li)) {
                 list = new ArrayList() ;
                  StringParser sp = new StringParser(li, ',') ;
                  while (sp.hasMoreTokens()) {
                     list.add(sp.nextToken()) ;
                  }
              }
            }
      else
        ejbJarFile = args[i];
    }
    if (ejbJarFile.equals("")) {
      printUsage();
      return;
    }
    Generator generator = new Generator(type);
    generator.setDebug(debug);
    generator.setVerbose(verbose);
    generator.setNowarn(nowarn);
    generator.setSkipRmic(skipRmic);
    generator.setKeep(keep);
    generator.setSourcePath(sourcePath);
    generator.setDestinationPath(destinationPath);
    generator.setClassPath(classPath) ;
    generator.setPackageName(packageName);
    generator.setClientName(clientName);
    generator.setEjbList(list);
    byte buff [] ;
    try {
      buff = FileContent.getContent(ejbJarFile);
    }
    catch (IOException e) {
      System.err.println(e.getMessage());
      return ;
    }
    try {
      // Clears the XML catalog before the descriptor is parsed.
      DeployDescriptor.setXCatalog(null);
      XMLJava converter = new XMLJava() ;
      EjbJar ejb = (EjbJar) converter.convert(buff, new EjbJar()) ;
      generator.setEjbJar(ejb);
      generator.process();
      HashMap h = generator.getErrorMessages() ;
      String s ;
      Iterator it = h.keySet().iterator() ;
      while (it.hasNext()) {
         s = (String)it.next() ;
         String errors[] = (String []) h.get(s) ;
         // Only entries that have errors are printed.
         if (errors == null) continue ;
         System.err.println(s + " error's:") ;
         for (int i = 0 ; i < errors.length ; i++)
            System.err.println("\t" + errors[i]) ;
      }
    }
    catch (Exception e) {
        e.printStackTrace();
    }
  }

  static void printUsage() {
    System.err.println("Usage: Generator <options> EjbJar_XML_file");
    System.err.println("where <options> includes:");
    System.err.println("\t-v                     verbose");
    System.err.println("\t-type                  acp | jrmp | iiop | local");
    System.err.println("\t-keep                  Do not delete generated source files");
    System.err.println("\t-nowarn                Generates no warnings");
    System.err.println("\t-verbose               Output messages about what the compiler is doing");
    System.err.println("\t-classpath <path>      Specifies input class files");
    System.err.println("\t-sourcepath <path>     Specifies user source files");
    System.err.println("\t-package <name>        Specifies package name");
    System.err.println("\t-d <directory>         Specifies where to write generated class files");
    System.err.println("\t-client <jar name>     Specifies the client JAR file name");
    System.err.println("\t-l <list>              Comma separated bean list to be generated");
  }

}
