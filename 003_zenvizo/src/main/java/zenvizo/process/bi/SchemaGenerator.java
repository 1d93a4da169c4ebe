package zenvizo.process.bi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;
import org.hibernate.tool.hbm2ddl.SchemaExportTask;

@ClassVersion(date = {"05/01/2011", "28/03/2011","08/11/2018" },
    reason = {"Addded dialect for net.sourceforge.jtds.jdbcx.JtdsDataSource", 
              "Activated the class loader setup as otherwise the composite primary key class was not found.",
              "Added generateContent() which uses a temp file to generate schema. If schema changed from the last schema.sql, it is saved in schema.sql, the back file is not used any more. generate() is not used any more in EnterpriseApplication 4.7. Added a debug flag."})

public class SchemaGenerator {
  // Maps a lower-cased driver class prefix to a Hibernate dialect class name. Keys must be lower
  // case because getDialect() lower-cases the driver before lookup.
  static HashMap dialects = new HashMap();
  ClassLoader classLoader;
  boolean debug;
  static {
    dialects.put("org.hsqldb",         "org.hibernate.dialect.HSQLDialect");
    dialects.put("org.h2",             "org.hibernate.dialect.H2Dialect");
    dialects.put("com.mysql",          "org.hibernate.dialect.MySQLDialect");
    dialects.put("org.gjt.mm.mysql",   "org.hibernate.dialect.MySQLDialect");
    dialects.put("oracle.jdbc",        "org.hibernate.dialect.Oracle10gDialect");
    dialects.put("com.sybase",         "org.hibernate.dialect.SybaseAnywhereDialect");
    dialects.put("com.informix",       "org.hibernate.dialect.InformixDialect");
    dialects.put("com.microsoft",      "org.hibernate.dialect.SQLServerDialect");
    dialects.put("com.ibm.as400",      "org.hibernate.dialect.DB2400Dialect");
    dialects.put("com.ibm.db2",        "org.hibernate.dialect.DB2Dialect");
    dialects.put("org.postgresql",     "org.hibernate.dialect.ProgressDialect");
    dialects.put("net.sourceforge.jtds",    "org.hibernate.dialect.SQLServerDialect");
  }

  // Tries ever longer dot-separated prefixes of the driver name and returns the first one found,
  // so the shortest matching key wins. For "org.h2.Driver" the prefixes "org" and then "org.h2"
  // are tried, and "org.h2" maps to H2Dialect. Throws IllegalArgumentException when no prefix
  // matches, and fails on a null driver.
  static public String getDialect( String driver) {
    driver = driver.toLowerCase();
    StringTokenizer st = new StringTokenizer(driver, ".");
    StringBuffer sb = new StringBuffer();
    String dial;
    int i = 0;
    while( st.hasMoreTokens()) {
      if( i > 0) sb.append('.');
      sb.append( st.nextToken());
      dial = (String)dialects.get( sb.toString());
      if( dial != null) return dial;
      i++;
    }
    throw new IllegalArgumentException("Unknown dialect for : " + driver);
  }
  /**
   * Sets the class loader used as context class loader while the schema is generated.
   * @param cl the class loader containing the bi beans
   */
  public void setClassLoader( ClassLoader cl) {
    classLoader = cl;
  }
  String[] exclude;
  /**
   * Sets the exclusion list used by generate().
   * If not called exclude is null and no exclusion is done.
   */
  public void setExclude( String[] val) {
    exclude = val;
  }
  /**
   * If called with true, debug messages are printed. Default is no debugging.
   */
  public void setDebug( boolean how) {
    debug = how;
  }


  /**
   * Generates the schema of the hbm.xml files in hbmDir to dest/file.sql and returns the path of that file.
   */
  public String generate(String file, String hbmDir, String dest, String drv, boolean dropOnly) throws Exception {
    String dialect = getDialect( drv);
    File out = new File( dest + File.separator + file + ".sql");
    ClassLoader initialLoader = null;
    // This if has an empty body, so the message below is printed whatever debug is.
    if( debug);
    System.err.println("SchemaGenerator.generate with dialect " + dialect + " driver " + drv + " to " + out);
    // The previous context loader is remembered so the finally block can put it back. When no
    // loader was set, the current one is left alone.
    if( classLoader != null) {
       initialLoader = Thread.currentThread().getContextClassLoader();
       Thread.currentThread().setContextClassLoader( classLoader);
    }
    try {
      File hbmFile = new File( hbmDir);

      StringBuilder exclString = null;
      if( exclude != null) {
        // Each ".content" file in hbmDir names an exclusion group. Its base name is compared with
        // the exclude entries, and its lines are joined with commas into one Ant exclude pattern.
        String fn[] = hbmFile.list();
        List contents = new ArrayList();
        int dot;
        for( int i=0; i<fn.length; i++) {
          if( fn[i].endsWith(".content")) {
            dot = fn[i].indexOf(".content");
            contents.add( fn[i].substring( 0, dot));
          }
        }
        // When every content file is named in the exclude list, everything counts as excluded:
        // no schema is written and null is returned.
        int matched = 0;
        for( int i=0; i<contents.size(); i++) {
          for( int j=0; j<exclude.length; j++) {
            if( contents.get(i).equals( exclude[j])) { matched++; break; }
          }
        }
        if( contents.size() > 0 && matched == contents.size()) return null;
        if( contents.size() > 0) { // if > 0 there are exclusions                 
          exclString = new StringBuilder();
          String line;
          BufferedReader in;
          String cont;
          File fc;
          int sz = contents.size();
          for( int i=0; i<sz; i++) {
            cont = (String)contents.get(i);
            for( int j=0; j<exclude.length; j++) {
              if( cont.equals( exclude[j])) {
                fc = new File (hbmFile, cont + ".content");
                in = new BufferedReader( new FileReader( fc));
                line = null;
                while( (line=in.readLine()) != null) {
                  if( exclString.length() > 0) exclString.append(',');
                  exclString.append( line);
                }
                in.close();
                break;
              }
            }
          }
        }
      }

      SchemaExportTask task = new SchemaExportTask();
      Project project = new Project();
      task.setProject(project);
      project.init();

      // The temporary file only carries the hibernate.dialect property for SchemaExportTask.
      // Despite its ".sql" suffix it holds no SQL.
      File props = File.createTempFile("file", ".sql");
      props.deleteOnExit();
      PrintWriter writer = new PrintWriter(props);  
      writer.println("hibernate.dialect " + dialect);
      writer.close();

      task.setProperties(props);
      // When true, only drop statements are generated. Statements are written as text to out, each
      // ended by ";".
      task.setDrop(dropOnly);
      task.setText(true);
      task.setQuiet( !debug);
      task.setDelimiter(";");
      if( out.exists()) {
      }
      task.setOutput(out);

      FileSet fs = new FileSet();
      fs.setDir( hbmFile);
      // All hbm.xml files under hbmDir are picked up, minus the exclude patterns collected above.
      fs.setIncludes("**/*.hbm.xml");
      if( exclString != null && exclString.length() > 0) {
        fs.setExcludes( exclString.toString());
      }

      task.addFileset( fs);
      task.init();
      task.execute();
      props.delete();
    } finally {
      if( initialLoader != null) Thread.currentThread().setContextClassLoader( initialLoader);
    }
    if( debug) System.err.println( "SchemaGenerator generated  " + out.toString());
    return out.toString();
  }
  /**
   * generateContent() creates in a temp directory $ZENVIZO_HOME/tmp/<last part of hbmDir> the file $file.sql (schema.sql)
   * and returns the file content. The method generate() which does the work is more flexible,
   * but needs the path of the dir. 
   * Thus at the end the temp file and the temp directory are deleted.
   */
  public String generateContent( String file, String hbmDir, String drv,boolean dropOnly) throws Exception {
    // The target directory is $zenvizo.home/tmp/<last path element of hbmDir>. If hbmDir uses the
    // other separator character, the whole hbmDir string becomes the directory name.
    StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.home"));
    sb.append(File.separatorChar);
    sb.append("tmp").append(File.separatorChar);
    String dir = hbmDir;
    while( dir.length() > 1 && dir.charAt( dir.length()-1) == File.separatorChar) dir = dir.substring( 0, dir.length()-1);
    int sep = dir.lastIndexOf(File.separatorChar);
    String dirName = dir.substring( sep+1);
    sb.append( dirName);
    String dest = sb.toString();
    String content = null;
    new File( dest).mkdirs();
    // generate() returns null when everything is excluded. In that case null is returned and only
    // the temporary directory is removed.
    String schFile = generate( file, hbmDir, dest, drv, dropOnly);
    if( schFile != null) {
      content = FileContent.getContentAsString( schFile);
      new File( schFile).delete();
      if( debug)
      System.err.println( "SchemaGenerator delete tmpSchema " + schFile);
    }
    // The temporary directory is deleted together with its contents, so dest must not be a
    // directory in use elsewhere.
    FileUtils.deleteDirectory( new File( dest));
    if( debug)
    System.err.println( "SchemaGenerator delete tmpSchema dir " + dest);   
    return content;
  }
  /**
   * main() is for testing
   */
  static public void main( String args[]) throws Exception {
    SchemaGenerator gen = new SchemaGenerator();
    ClassLoader parent = gen.getClass().getClassLoader();
    URL biUrl[] = new URL[1];
    biUrl[0] = new URL("file", null, "/home/appuser/NEXT/workV3/servers/jeebop3/repository/apps/BiStructureUf/bi/");

    ClassLoader newPc = new URLClassLoader( biUrl, parent);
    gen.setClassLoader( newPc);
    String res = gen.generate("schema", 
                              "/home/appuser/NEXT/workV3/servers/jeebop3/repository/apps/BiStructureUf/bi/biStructureUf",  
                              "/home/appuser/NEXT/workV3/servers/jeebop3/repository/apps/BiStructureUf/bi/biStructureUf",  
                              "org.h2.Driver",
                              false);
    System.err.println("SQL " + res);
  }
}
