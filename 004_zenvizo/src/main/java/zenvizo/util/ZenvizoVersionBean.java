/*
 * Describes an installation's release. The static block reads a release string from a classpath
 * properties file, and createZenvizoVersionBean scans the installation's jar directory, building
 * one JarVersionBean per matching jar and adding their version numbers into a single total. diff
 * compares this snapshot with another bean, given as an object or as XML converted by XMLJava, and
 * reports jars that are absent here or that JarVersionBean.diff reports as differing. main runs
 * that comparison on two XML files and prints the nested result.
 */
package zenvizo.util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import zenvizo.convert.XMLJava;
import zenvizo.tools.JnlpTools;

public class ZenvizoVersionBean implements Serializable, VersionBean {
   static final String
      nl = System.getProperty("line.separator"),
      home = System.getProperty("zenvizo.home");
   public static String jbVersion;
   static {
      try {
         // Any failure, such as a missing resource, is swallowed by the empty catch and leaves
         // jbVersion null.
         InputStream in = Thread.currentThread().getContextClassLoader ().getResourceAsStream("zenvizo/server/version.properties");
         Properties prop = new Properties();
         prop.load(in);
         jbVersion = prop.getProperty("version");
      }
      catch (Throwable t) {}
   }
   
   JarVersionBean[] jarVersion;
   int version;
   String zenvizoVersion;
   
   public static ZenvizoVersionBean createZenvizoVersionBean() {
      ZenvizoVersionBean jvb = new ZenvizoVersionBean();
      
      jvb.setZenvizoVersion(jbVersion);
      
      StringBuilder sb = new StringBuilder();
      // Without zenvizo.home the path is relative to the working directory, for example just lib
      // followed by the separator.
      if (home != null)
         sb.append(home).append(File.separatorChar);
      if (JnlpTools.isJnlpEnvironment())
         sb.append("cached-libs");
      else
         sb.append("lib");
      sb.append(File.separatorChar);
      String path = sb.toString();
      File fd = new File(path);
      // A missing directory gives null rather than a bean with no jars, so callers must handle
      // null.
      if (!fd.exists() || !fd.isDirectory())
         return null;
      
      // The filter keeps names starting with zenvizo- or equal to boot.jar; the .jar suffix is
      // checked later in the loop.
      String[] files = fd.list(new FilenameFilter() {
         public boolean accept(File dir, String name) {
            return name.startsWith("zenvizo-")
               || name.equals("boot.jar");
         }
      });
      
      List list = new ArrayList();
      // The TreeSet orders the names alphabetically, so jars are read and listed in a stable order
      // whatever order File.list returns.
      Set set = new TreeSet();
      for (int i=0; i<files.length; i++)
         set.add(files[i]);
      int ver = 0;
      for (Iterator it=set.iterator(); it.hasNext(); ) {
         String fileName = (String) it.next();
         if (!fileName.endsWith(".jar"))
            continue;
         
         Thread.yield();
         // A null result means the jar is neither listed nor counted in the total.
         JarVersionBean jarVers = JarVersionBean.createJarVersionBean(fileName);
         if (jarVers!=null) {
            list.add(jarVers);
            // The total is a plain sum, so jars at versions 3 and 5 give a bean version of 8.
            ver+=jarVers.getVersion();
         }
      }
      jvb.setVersion(ver);
      jvb.setJarVersion((JarVersionBean[]) list.toArray(new JarVersionBean[0]));
      
      return jvb;
   }
   
   /* (non-Javadoc)
    * @see zenvizo.util.VersionBean#getName()
    */
   public String getName() {
      return "zenvizo";
   }
   
   public void setVersion(int val) {
      version = val;
   }
   
   public int getVersion() {
      return version;
   }
   
   public void setZenvizoVersion(String val) {
      zenvizoVersion = val;
   }

   public String getZenvizoVersion() {
      return zenvizoVersion;
   }

   public void setJarVersion(JarVersionBean[] val) {
      jarVersion = val;
   }
   
   public JarVersionBean[] getJarVersion() {
      return jarVersion;
   }
   
   /**
    * Linear search by exact name that returns the first match, or null when the array is unset or
    * nothing matches.
    */
   public JarVersionBean getJarVersion(String jarName) {
      if (jarVersion==null)
         return null;
      for (int i=0; i<jarVersion.length; i++)
         if (jarVersion[i].getName().equals(jarName))
            return jarVersion[i];
      return null;
   }
   
   public String getHome() {
      return home;
   }
   
   /**
    * Compute the diff between your installation and the site diff wraptor
    * @param wraptor the wrapor sent from the site XML format
    * @return diff
    */
   public ZenvizoVersionDiff diff(String wraptor) {
      XMLJava conv = new XMLJava();
      conv.setFormat("package.1=zenvizo.util");
      // The converted object is cast to ZenvizoVersionBean, so XML describing another type fails
      // with a ClassCastException.
      ZenvizoVersionBean wrap = (ZenvizoVersionBean) conv.convert(wraptor);
      return diff(wrap); 
   }
   
   /**
    * Compute the diff between your installation and the site diff wraptor
    * @param wrap the wrapor sent from the site OBJECT format
    * @return diff
    */
   public ZenvizoVersionDiff diff(ZenvizoVersionBean wrap) {
      // Release strings must match exactly; otherwise no jar comparison is attempted.
      if (!zenvizoVersion.equals(wrap.getZenvizoVersion()))
         throw new IllegalArgumentException("Not the same release, yours : "+zenvizoVersion+", wraptors : "+ wrap.getZenvizoVersion());
      
      JarVersionBean[] wjar = wrap.getJarVersion();
      List difs = new ArrayList();
      // Only jars listed in wrap are visited, so a jar present here but absent from wrap never
      // produces an entry.
      for (int i=0; i<wjar.length; i++) {
         JarVersionBean myJar = getJarVersion(wjar[i].getName());
         // A jar missing locally yields a JarDiff carrying only its name.
         if (myJar == null) {
            JarDiff jd = new JarDiff();
            jd.setName(wjar[i].getName());
            difs.add(jd);
         } else {
            JarDiff jd = myJar.diff(wjar[i]);
            if (jd != null) {
               jd.setName(wjar[i].getName());
               difs.add(jd);
            }
         }
      }
      // Null, not an empty diff, signals that every compared jar matched.
      if (difs.size()==0)
         return null;
      
      ZenvizoVersionDiff vd = new ZenvizoVersionDiff();
      vd.setJarDiff((JarDiff[]) difs.toArray(new JarDiff[difs.size()]));
      return vd;
   }
   
   public static String getClassVersion(String className) {
      try {
         ClassVersionBean cvb = ClassVersionBean.createClassVersionBean(className);
         String mod = className;
         int dot = mod.lastIndexOf('.');
         if (dot != -1)
            mod = mod.substring(dot+1);
         // Builds the version, an equals sign and the simple class name, so zenvizo.util.Foo at
         // version 2 gives 2=Foo; any exception gives a question mark.
         return cvb.getVersion()+"="+mod;
      } catch (Exception e) {
         return "?";
      }
   }

   //========================================= SEPARATOR FOR MAIN TEST ===========================================
   
   public static void main(String[] args) throws Exception {
      String xml1 = new String(FileContent.getContent(args[0]));
      String xml2 = new String(FileContent.getContent(args[1]));
      
      XMLJava conv = new XMLJava();
      ZenvizoVersionBean jvb = (ZenvizoVersionBean) conv.convert(xml1, new ZenvizoVersionBean());
      System.out.println("version "+jvb.getZenvizoVersion()+"-"+jvb.getVersion());
      
      ZenvizoVersionDiff diff = jvb.diff(xml2);
      if (diff==null) {
         System.out.println("no diff...");
         return;
      }
      
      try {
         // Writing version-diff.xml to the working directory is best effort, and a failure does
         // not stop the printout below.
         FileUtility.WriteToXml(new java.io.File("version-diff.xml"), diff);
      } catch (Exception e) {}
      
      for (int i=0; i<diff.getJarDiff().length; i++) {
         System.out.println("JAR "+diff.getJarDiff()[i].getName());
         if (diff.getJarDiff()[i].getPackageDiff() == null)
            continue;
         for (int j=0; j<diff.getJarDiff()[i].getPackageDiff().length; j++) {
            System.out.println("-> PKG "+diff.getJarDiff()[i].getPackageDiff()[j].getName());
            if (diff.getJarDiff()[i].getPackageDiff()[j].getClassDiff() == null)
               continue;
            for (int k=0; k<diff.getJarDiff()[i].getPackageDiff()[j].getClassDiff().length; k++) {
               System.out.println("  -> Class "+diff.getJarDiff()[i].getPackageDiff()[j].getClassDiff()[k].getName());
               if (diff.getJarDiff()[i].getPackageDiff()[j].getClassDiff()[k].getReason() == null)
                  continue;
               // Dates and reasons are read with the same index, so each reason is printed beside
               // the date at that position.
               for (int l=0; l<diff.getJarDiff()[i].getPackageDiff()[j].getClassDiff()[k].getReason().length; l++) {
                  System.out.println("    -> "
                     +diff.getJarDiff()[i].getPackageDiff()[j].getClassDiff()[k].getDate()[l]
                     +" : "+diff.getJarDiff()[i].getPackageDiff()[j].getClassDiff()[k].getReason()[l]);
               }
            }
         }
      }
   }
   
}
