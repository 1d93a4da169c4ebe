package zenvizo.tools;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

import sun.tools.javac.Main;

/**
 * This class is a virtual Javac that can be used to compile JAVA
 * sources from a JAVA application.
 */
public class Javac {
// --- variables
  /**
   * the sun.tools.javac.Main object used to compile JAVA sources
   */
  Main compiler;

  /**
   * to grab files wrote and parsed
   */
  WarningOutputStream fout = null;

  /**
   * stores errors
   */
  ByteArrayOutputStream out;

  /**
   * current working directory (see cd() method)
   * always separated with '/' char.
   */
  String path = "./";

  /**
   * parameters passed to Main::compile(String[] args) method.
   */
  String[] parameters;

  /**
   *  if true, the Javac prints its parameters before compiling.
   */
  boolean veryVerbose = false;

// --- constructors
  /**
   * Basic Javac constructor, use $CLASSPATH variable.
   * No verbose, no deprecation warnings.
   */
  public Javac() {
    // Three slots: "-classpath", its value, and the trailing source-file slot filled by compile().
    int nbOpt=3;
    int i=0;

    String srcp = System.getProperty("SOURCEPATH");
    if (srcp != null)
      nbOpt+=2;

    out = new ByteArrayOutputStream(32768);
    compiler = new Main(out, "");

    parameters = new String[nbOpt];
    parameters[i++] = "-classpath";
    parameters[i++] = System.getProperty("java.class.path");

    if (srcp != null) {
      parameters[i++] = "-sourcepath";
      parameters[i++] = srcp;
    }
  }

  /**
   * Constructor.
   * @param verbose if true, compile with -verbose option.
   * @param deprecation if true, log deprecation warnings
   */
  public Javac(boolean verbose, boolean deprecation)
    throws IOException {
    // Example: verbose, deprecation, SOURCEPATH and DESTDIR all set gives 3+1+1+2+2 = 9 entries.
    int nbOpt=3;
    int i=0;

    if (verbose)
      nbOpt++;
    if (deprecation)
      nbOpt++;

    String srcp = System.getProperty("SOURCEPATH");
    if (srcp != null)
      nbOpt+=2;

    String destp = System.getProperty("DESTDIR");
    if (destp != null)
      nbOpt+=2;

    parameters = new String[nbOpt];
    out = new ByteArrayOutputStream(32768);

    parameters = new String[nbOpt];
    parameters[i++] = "-classpath";
    parameters[i++] = System.getProperty("java.class.path");

    if (verbose) {
      fout = new WarningOutputStream(out);
      parameters[i++] = "-verbose";
      compiler = new Main(fout, "");
    } else {
      compiler = new Main(out, "");
    }

    if (deprecation)
      parameters[i++] = "-deprecation";

    if (srcp != null) {
      parameters[i++] = "-sourcepath";
      parameters[i++] = srcp;
    }

    if (destp != null) {
      parameters[i++] = "-d";
      parameters[i++] = destp;
    }
  }

  /**
   * Same as above but added classPath.
   */
  public Javac(boolean verbose, boolean deprecation, String classPath)
    throws IOException {
    int nbOpt=3;
    int i=0;

    if (verbose)
      nbOpt++;
    if (deprecation)
      nbOpt++;

    String srcp = System.getProperty("SOURCEPATH");
    if (srcp != null) {
      nbOpt+=2;
    } else {
      System.err.println("WARNING: $SOURCEPATH no defined !!!");
    }

    String destp = System.getProperty("DESTDIR");
    if (destp != null) {
      nbOpt+=2;
    } else {
      System.err.println("WARNING: $DESTDIR no defined !!!");
    }

    parameters = new String[nbOpt];
    out = new ByteArrayOutputStream(32768);
    compiler = new Main(out, "");

    parameters = new String[nbOpt];
    parameters[i++] = "-classpath";
    parameters[i++] = System.getProperty("java.class.path") + File.pathSeparator + classPath;

    if (verbose)
      parameters[i++] = "-verbose";

    if (deprecation)
      parameters[i++] = "-deprecation";

    if (srcp != null) {
      parameters[i++] = "-sourcepath";
      parameters[i++] = srcp;
    }

    if (destp != null) {
      parameters[i++] = "-d";
      parameters[i++] = destp;
    }
  }

// --- methods
  /**
   * Add or not -verbose to javac.
   */
  public void setVerbose(boolean b) {
    setParameter("-verbose",null,false,b);
  }

  /**
   * Add or not -nowarn to javac.
   */
  public void setNowarn(boolean b) {
    setParameter("-nowarn",null,false,b);
  }
 
  /**
   * Add or not -deprecation to javac.
   */
  public void setDeprecation(boolean b) {
    setParameter("-deprecation",null,false,b);
  }

  /**
   * Set the classpath for compilation
   */
  public void setClassPath(String path) {
    // A classpath starting with the path separator is appended to the JVM classpath, e.g. ":lib"
    // becomes "<java.class.path>:lib".
    if (path!= null && path.startsWith(File.pathSeparator)) {
      path = System.getProperty("java.class.path") + path ;
    } 

    // A null path removes "-classpath" and its value.
    setParameter("-classpath",path,true,path!=null);
  }

  /**
   * Set the source path for compilation
   */
  public void setSourcePath(String path) {
    setParameter("-sourcepath",path,true,path!=null);
  }

  /**
   * Set the destination path for compilation
   */
  public void setDestinationPath(String path) {
    setParameter("-d",path,true,path!=null);
  }

  /**
   * Add, update or remove a javac parameter (with its value if twoParam is true).
   */
  void setParameter(String label, String value, boolean twoParam, boolean state) {
    if (state) {
      boolean found=false;
      int i;

      // The last entry is the source file, not an option, so the search stops before it.
      for(i=0; i<parameters.length-1; i++) {
        if (parameters[i].equals(label)) {
          found = true;
          break;
        }
      }

      if (!found) {
        String[] newparam;
        if (twoParam)
          newparam = new String[parameters.length+2];
        else
          newparam = new String[parameters.length+1];

        // Copies every option but the trailing source-file slot, which is moved to the new last
        // position below.
        for(int j=0; j<parameters.length-1; j++) {
          newparam[j] = parameters[j];
        }

        if (twoParam) {
          // New options go just before the source-file slot, so that slot stays last.
          newparam[newparam.length-3] = label;
          newparam[newparam.length-2] = value;
        } else {
          newparam[newparam.length-2] = label;
        }

        newparam[newparam.length-1] = parameters[parameters.length-1];
        parameters = newparam;
      
      } else {
        // Only two-value options carry a value to update; a flag that is already present needs no
        // change.
        if (twoParam)
          parameters[i+1]=value;
      }

    } else {
      boolean found=false;
     
      // Removal searches the same range as insertion, leaving the source-file slot alone.
      for(int i=0; i<parameters.length-1; i++) {
        if (parameters[i].equals(label)) {
          found = true;
          break;
        }
      }
 
      if (found) {
        String[] newparam;
        if (twoParam) {
          newparam = new String[parameters.length-2];
        } else {
          newparam = new String[parameters.length-1];
        }

        int j=0;
        // For a two-value option, the value after the label is skipped as well, so the copy
        // shrinks by two.
        for(int i=0; i<parameters.length-1; i++) {
          if (!parameters[i].equals(label)) {
            newparam[j++] = parameters[i];
          } else if (twoParam) {
            // skip the value of the removed parameter
            i++;
          }
        }

        // The source-file slot is carried over last, as on insertion.
        newparam[newparam.length-1]=parameters[parameters.length-1];
        parameters = newparam;
      }
    }
  }

  /**
   * Call compile of sun.tools.javac.Main.
   * @param name the source file to compile.
   */
  public boolean compile(String name)
    throws IOException {

    StringBuffer toComp = null;

    // Callers may use '/' in names; it is converted to the platform separator before the absolute
    // check.
    name = name.replace('/',File.separatorChar);
    File nameFile = new File(name);

    if ( nameFile.isAbsolute() ) {
      toComp = new StringBuffer(name);
    } else {
      toComp = new StringBuffer();
      if (path != null)
        toComp.append(path);
      toComp.append(name);
      // A ".java" suffix is added only for relative names; absolute names are passed through
      // unchanged.
      if (! toComp.toString().endsWith(".java"))
        toComp.append(".java");
    }

    // Output from the previous compilation is dropped so getErrors() and the file lists reflect
    // this call only.
    out.reset();
    if (fout != null)
      fout.init();

    // The last slot is always reserved for the source file; every constructor sizes the array with
    // one extra entry for it, and setParameter keeps it last.
    parameters[parameters.length-1] = toComp.toString();

    if (veryVerbose) {
      System.out.println("VeryVerbose");
      for (int i=0; i<parameters.length; i++)
        System.out.println("parameters["+i+"]=" + parameters[i]);
    }

    return compiler.compile(parameters);
  }

  /**
   * Call compile of sun.tools.javac.Main.
   * @param name the source file to compile.
   * @param classPath classpath appended for this compilation only.
   */
  public boolean compile(String name, String classPath)
    throws IOException {

    out.reset();
    if (fout != null)
      fout.init();
    // Index 1 holds the classpath value because every constructor puts "-classpath" first; it is
    // restored after compiling so the extra classPath applies to this call only.
    String oldClassPath = parameters[1];

    // A null or empty classPath leaves the classpath unchanged.
    if (classPath!=null && !classPath.equals("")) {
      parameters[1] = oldClassPath + File.pathSeparator + classPath;
    }

    parameters[1] = parameters[1].replace('/',File.separatorChar);
    // Unlike compile(String), the name is used as given: no cwd prefix and no ".java" suffix.
    parameters[parameters.length-1] = name.replace('/',File.separatorChar);

    if (veryVerbose) {
      System.out.println("VeryVerbose");
      for (int i=0; i<parameters.length; i++)
        System.out.println("parameters["+i+"]=" + parameters[i]);
    }

    boolean res = compiler.compile(parameters);
    // Restored even when compilation fails, since compile() returns a boolean and does not throw
    // for compile errors.
    parameters[1] = oldClassPath;
    return res;
  }

  /**
   * Set veryVerbose variable. If it's true, print parameters before compiling
   */
  public void setVeryVerbose(boolean b) {
    veryVerbose = b;
  }

  /**
   *  toggle veryVerbose variable.
   */
  public void toggleVeryVerbose() {
    veryVerbose = !veryVerbose;
  }

  /**
   * change directory of current Javac.
   */
  public boolean cd(String where) {
    if (where.equals(".")) {
      // "." is treated as a reset to the working directory, not as relative to the current path.
      path = new String(where.replace('/',File.separatorChar) + File.separator);
    } else {
      String oldPath = path ;
      String newPath ;
      if (where.startsWith("/")) {
        // A leading '/' means relative to user.dir, not the filesystem root.
        newPath = where.substring(1);
      } else {
          if (getCwd().equals("./"))
            newPath = where;
          else
            newPath = path + where;
      }

      path = new String(newPath.replace('/',File.separatorChar) + File.separator);
      // The candidate path is checked under user.dir; on failure the old path is restored and
      // false is returned.
      File fileName = new File(System.getProperty("user.dir")+File.separator + path);
      if (! fileName.isDirectory()) {
        System.out.println(where+": no such directory");
        path = oldPath ;
        return false;
      }

      // resolve ../ in new path...
      ArrayList dir = new ArrayList();
      StringTokenizer tk = new StringTokenizer(path.replace(File.separatorChar, '/'), "/", false);
      while(tk.hasMoreTokens())
        dir.add(tk.nextToken());

      // Each ".." removes itself and the entry before it, then the scan restarts; e.g. "a/b/../c"
      // becomes "a/c". A leading ".." has no entry before it and is kept.
      for(int i=0; i<dir.size(); i++) {
        if (dir.get(i).equals("..") && i>0) {
          dir.remove(i-1);
          dir.remove(i-1);
          i=0;
        }
      }

      newPath="";
      for(int i=0; i<dir.size(); i++) {
        newPath+=(String)dir.get(i)+"/";
      }
      // An empty result means user.dir itself and is stored as "./".
      if (newPath.equals(""))
        newPath="./";
      path = new String(newPath.replace('/',File.separatorChar));
    }

    return true;
  }

  /**
   * list *.java filenames and dirs(if withDirs is true)
   */
  public String[] list(boolean withDirs) {
    File dir = new File(path.replace(File.separatorChar,'/'));
   
    if ( withDirs ) {
      String[] d = dir.list(
        new FilenameFilter() {
          public boolean accept(File dir, String name) {
            if (name.endsWith(".java")) {
              return true;
            } else {
              // Directories are checked under user.dir plus the cwd, matching how cd() validates
              // paths.
              File fileName = new File(System.getProperty("user.dir")+File.separator + path + name);
              if ( fileName.isDirectory() )
                return true;
              else
                return false;
            }
          }
        });

      Arrays.sort(d);
      return d;
    } else {
      String[] d = dir.list(
        new FilenameFilter() {
          public boolean accept(File dir, String name) {
            if (name.endsWith(".java")) {
              return true;
            } else {
              return false;
            }
          }
        }
      );
      Arrays.sort(d);
      return d;
    }
  }

 /**
  * get current path of current Javac
  */
  public String getCwd() {
    // The path is stored with the platform separator but always reported with '/'.
    return path.replace(File.separatorChar, '/');
  }

  /**
   * get List of wrote files (current compilation) or null if compile() isn't use with verbose on.
   */
  public ArrayList getWroteFiles() {
    // fout exists only when the two-boolean constructor was called with verbose true; otherwise
    // null is returned.
    return (fout==null)?null:fout.getWroteFiles();
  }

  /**
   * get List of parsed files (current compilation) or null if compile() isn't use with verbose on.
   */
  public ArrayList getParsedFiles() {
    return (fout==null)?null:fout.getParsedFiles();
  }

  /**
   * get list of Errors during compilation or null if compile() if no error
   */
  public String[] getErrors() {
    // transfer output from ByteArray to ArrayList of line to return it in a String[]
    int len = out.size();
    // Null, not an empty array, is returned when the compiler wrote nothing.
    if (len == 0)
      return null;

    String jcStr = out.toString();
    char[] jcOut = new char[jcStr.length()];
    jcStr.getChars(0, jcStr.length(), jcOut, 0);
    BufferedReader in = new BufferedReader(new CharArrayReader(jcOut));
    ArrayList errors = new ArrayList();
    try {
      // The whole output is already in memory, so ready() stays true until every line has been
      // read.
      while(in.ready())
        errors.add(in.readLine());
    } catch (IOException ex) {
    }

    len = errors.size();
    if (len == 0)
      return null;

    String[] errs = new String[len];
    for(int i=0; i<len; i++)
      errs[i] = new String((String)errors.get(i));

    return errs;
  }
}
