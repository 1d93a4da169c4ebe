/*
 * Unpacks an enterprise archive into a directory, then unpacks each EJB, web and connector module
 * listed in its META-INF/application.xml into a directory named without the archive extension.
 * Each module archive is deleted after unpacking, and application.xml is rewritten so its entries
 * name those directories. main checks the command-line arguments and hands them to process, and
 * checkInside keeps every module path within the output directory.
 */
package zenvizo.tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import zenvizo.server.deploy.Application;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.Web;
import zenvizo.util.FileUtility;
import zenvizo.util.JarUtility;

public class ExplodeEar{

  public static void main(String[] args) throws Exception{
    // At least the archive and the output directory are needed; a third argument is passed on as
    // fileOnly.
    if (args.length < 2){
      System.err.println("usage: explode <ear_file_name> <output_direcory_name> [file]");
      return;
    }
    String file = null;
    if (args.length > 2)
      file = args[2];
    process(args[0],args[1],file);
        
        
  }
    
    
  /**
   * Canonical paths resolve ".." segments and symbolic links before the prefix test, and the
   * trailing separator stops a sibling such as /out2 from matching a base of /out.
   */
  private static void checkInside(File base, File file) throws IOException{
    String basePath = base.getCanonicalPath();
    if (!basePath.endsWith(File.separator))
      basePath = basePath + File.separator;
    if (!file.getCanonicalPath().startsWith(basePath))
      throw new IOException(file.getPath() + " is outside " + base.getPath());
  }

  public static void process(String jarPath, String destDir) throws IOException{
    process(jarPath,destDir,null);
  }
    
  public static void process(String jarPath, String destDir,String fileOnly) throws IOException{
    DeployDescriptor.setXCatalog(null);
    File ear = new File(jarPath);
    if (ear.isDirectory())
      throw new IOException(jarPath + " is a directory");

    if (!ear.exists())
      throw new IOException(jarPath + " does not exists");

    File dest = new File(destDir);
    if (dest.exists() && !dest.isDirectory())
      throw new IOException(destDir + " must be a directory");

    if (!dest.exists())
      dest.mkdirs();

    // The outer archive must be exploded first, because application.xml and the module archives
    // are read from the extracted tree.
    JarUtility.ExplodeJar(jarPath,destDir,false);
        
    File appXml = new File(destDir + File.separator + "META-INF" + File.separator + "application.xml");
    if (appXml.exists() && appXml.isFile()){

      Application app = (Application)FileUtility.ReadFromXml(appXml);
      String os = System.getProperty("os.name").toUpperCase();
      // for each module of this ear (ejb, war, connector etc..) get the corresponding jar and explode
      for(int i = 0; app.getModule() != null && i < app.getModule().length; i++){
        String name = null;
        Web web;
                
        // Each module is treated as one kind only, tested in the order EJB, web, connector, and an
        // empty name falls through to the next test. For example, "orders.jar" is unpacked into
        // destDir/orders and its entry becomes "orders".
        if ( (name = app.getModule()[i].getEjb()) != null && name.length() != 0){
          String dirName;                
                    
          if (name.endsWith(".jar"))
            dirName = name.substring(0,name.length() - 4);
          else
            dirName = name;
                    
          // Only the in-memory descriptor changes here; it is written to disk after all modules
          // are processed.
          app.getModule()[i].setEjb(dirName);
          File arch = new File(destDir + File.separator + name);
          dirName = destDir + File.separator + dirName;
          // Module names come from the archive's own descriptor, so both the source archive and
          // the target directory are checked before anything is extracted.
          checkInside(dest, arch);
          checkInside(dest, new File(dirName));
          JarUtility.ExplodeJar(arch.getAbsolutePath(),dirName,false);
          arch.delete();
                    
                    
        }else
        if ( (web = app.getModule()[i].getWeb()) != null && web.getWebUri().length() != 0){
          String dirName;                
          name = web.getWebUri();
          if (name.endsWith(".war"))
            dirName = name.substring(0,name.length() - 4);
          else
            dirName = name;
                    
          app.getModule()[i].getWeb().setWebUri(dirName);
          File arch = new File(destDir + File.separator + name);
          dirName = destDir + File.separator + dirName;
          checkInside(dest, arch);
          checkInside(dest, new File(dirName));
          // The returned file list is used only to find CGI scripts below.
          ArrayList files = JarUtility.ExplodeJar(arch.getAbsolutePath(),dirName,false);
          arch.delete();
          if (!os.startsWith("WINDOWS")){
            for(int j = 0; j < files.size(); j++){
              File fp = (File)files.get(j);
              // This matches any parent path ending in "cgi", such as WEB-INF/cgi; a failing chmod
              // is ignored so the remaining files are still handled.
              if (fp.getParent().endsWith("cgi")){ //outside Windows, make cgi files executable
                String[] argv = new String[3];
                argv[0] = "chmod";
                argv[1] = "755";
                argv[2] = fp.getAbsolutePath();
                try{
                  java.lang.Process p = Runtime.getRuntime().exec(argv);
                  p.waitFor();
                }catch(Throwable e){
                }
              }
            }
          }
        }else
        if ( (name = app.getModule()[i].getConnector()) != null && name.length() != 0){
          String dirName;                
                    
          if (name.endsWith(".rar"))
            dirName = name.substring(0,name.length() - 4);
          else
            dirName = name;
                    
          app.getModule()[i].setConnector(dirName);
          File arch = new File(destDir + File.separator + name);
          dirName = destDir + File.separator + dirName;
          checkInside(dest, arch);
          checkInside(dest, new File(dirName));
                    
          JarUtility.ExplodeJar(arch.getAbsolutePath(),dirName,false);
          arch.delete();
        }
      }
      // This overwrites the extracted application.xml with the renamed module entries.
      FileUtility.WriteToStdXml(appXml, app, true);
    }
        
  }

}
