/*
 * Decides whether this machine holds a license for the module set in moduleName. It reads a
 * license.prop properties file found by search. The key is hostname_module: its value is decrypted
 * with Cipher using that key and validated with DiskSN.checkUniqueId. The file is sought first in
 * licenceDir, then next to the jar or class location, then in the working directory, then in the
 * user home. When none exists, French instructions with the license id are printed and false is
 * returned.
 */
package zenvizo.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * check for license for deployment.
 * find license with lic file 'license.prop'.
 * 
 */
public class LicenseChecker
{
   protected static int noLicenseGraceUnit = Calendar.DAY_OF_MONTH;
   protected static int noLicenseGraceValue = 1;
   
   protected static Calendar generationTime = java.util.Calendar.getInstance();
   
   /**
    * Resolved through StringUtility.parseSystemProperty; when null, this first search location is
    * skipped.
    */
   String licenceDir = "${zenvizo.base}${/}conf"; // dir to find license file
   String moduleName;
   boolean debug;
   boolean quiet = true;
   
   public String getLicenceDir()
   {
      return licenceDir;
   }

   public void setLicenceDir(String licenseDir)
   {
      this.licenceDir = licenseDir;
   }

   public String getModuleName()
   {
      return moduleName;
   }

   public void setModuleName(String moduleName)
   {
      this.moduleName = moduleName;
   }

   public boolean isQuiet()
   {
      return quiet;
   }

   public void setQuiet(boolean quiet)
   {
      this.quiet = quiet;
   }

   public boolean isDebug()
   {
      return debug;
   }
   
   public void setDebug(boolean debug)
   {
      this.debug = debug;
   }

   public static Calendar getGenerationTime()
   {
      return generationTime;
   }

   public static void setGenerationTime(Calendar generationTime)
   {
      LicenseChecker.generationTime = generationTime;
   }

   /**
    * Builds hostname_module_uniqueId, the text a user passes on to obtain a license; with no
    * module set, concatenation puts the text null in the key.
    */
   public String getLicenseId()
   {
      String licHead = DiskSN.getHostName()+"_"+moduleName;
      
      return licHead+"_"+DiskSN.getUniqueId(licHead);
   }
   
   public boolean checkLicense(Calendar now) throws Exception
   {
      String jarDir = null;
      String userDir = null;
      String dir = null;

      File lf = null;

      // This string is both the property key looked up in the file and the key given to
      // Cipher.decrypt.
      String licHead = DiskSN.getHostName()+"_"+moduleName;
       
      if (licenceDir != null)
      {
         dir = licenceDir;
         lf = new File(StringUtility.parseSystemProperty(dir)+File.separator+"license.prop");
      }

      // The anonymous Object subclass has LicenseChecker as enclosing class, giving this class's
      // code source location; its parent is the directory holding the jar. Any failure just leaves
      // jarDir null.
      if ((lf == null ) || (!lf.exists()))
      {
         try
         {
            jarDir = new File(new Object(){}.getClass().getEnclosingClass().getProtectionDomain().getCodeSource().getLocation().toURI()
                  .getPath()).getParent();
         }
         catch (Exception e){}
      
         if (jarDir != null)
         {
            lf = new File(jarDir + File.separator + "license.prop");
         }
      }
      
      if ((lf == null ) || (!lf.exists()))
      {
         userDir = System.getProperty("user.dir");
         lf = new File(userDir + File.separator + "license.prop");
      }

      // lf is never null here, since the working-directory step always assigns it; the user home
      // is the last place tried.
      if (!lf.exists())
      {
         // user home directory
         dir = System.getProperty("user.home");
         lf = new File(dir + File.separator + "license.prop");
         if (! lf.exists() )
         {
            printLicenceWarning(jarDir, userDir);
            return false;
         }
      }
      
      if (isDebug())
         System.err.println("LicenseChecker: licence file:"+lf);
      
      // Errors opening or loading the file propagate to the caller through the throws clause
      // rather than returning false.
      java.io.FileReader in = new java.io.FileReader(lf);
      java.util.Properties lp = new java.util.Properties();
      lp.load(in);
      in.close();
      String licence = lp.getProperty(licHead);
      
      boolean ok = false;
      
      if (isDebug())
         System.err.println("LicenseChecker: Lic : "+licence+" "+lp);
      
      // A missing key leaves ok false; a present value passes only if the decrypted id matches
      // this machine for licHead.
      if (licence != null)
      {
         String id = Cipher.decrypt(licHead, licence);
         ok = DiskSN.checkUniqueId(id, licHead);
      }
      
      // The French error lines appear only when quiet is false, and quiet defaults to true.
      if ((!ok) && (!isQuiet()))
      {
         System.err.println("Le fichier [" + lf + "] ne contient pas une licence valide pour cette machine!");
         System.err.println("Effacez-le et relancez la commande !");
      }
      return ok;
   }
   
   /**
    * With licenceDir set, only that resolved directory is named. Otherwise the jar directory and
    * the launch directory are listed. The final println closes the line left open by print.
    */
   protected void printLicenceWarning(String jarDir, String userDir)
   {
      System.out.println();
      System.out.println("Veuillez, s'il vous pla\u00eet, communiquer cet identifiant au service commercial, pour l'obtention d'une licence :");
      System.out.println();
      System.out.println("\t[ "+ getLicenseId() +" ]");
      System.out.println();
      System.out.println("La licence obtenue doit \u00eatre sauv\u00e9e dans un fichier nomm\u00e9 'license.prop' dans le r\u00e9pertoire ");
      
      if (!StringUtility.isEmpty(getLicenceDir()))
      {
         System.out.print(StringUtility.parseSystemProperty(getLicenceDir()));
      }
      else
      {
         System.out.print("du fichier jar ");
         if (jarDir != null)
         {
            System.out.println(": ");
            System.out.println("\t" + jarDir);
         }
         else
         {
            System.out.println();
         }
         
         System.out.println("ou dans le r\u00e9pertoire de lancement de la commande : ");
         System.out.println("\t" + userDir);
      }
      System.out.println();
   }
   
   /**
    * Accepts -d dir, -m module, -date in dd/MM/yyyy form and -debug. A value option given last, or
    * any unknown argument, is ignored.
    */
   public static void main(String[] args) throws Exception
   {
      LicenseChecker test = new LicenseChecker();
      test.setQuiet(false);
      Calendar now = Calendar.getInstance();
      
      for (int i = 0; i<args.length; i++)
      {
         if ("-d".equals(args[i]) && (i < (args.length - 1)))
         {
            i++;
            test.setLicenceDir(args[i]);
         }
         else if ("-m".equals(args[i]) && (i < (args.length - 1)))
         {
            i++;
            test.setModuleName(args[i]);
         }
         else if ("-date".equals(args[i]) && (i < (args.length - 1)))
         {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            i++;
            now.setTime(sdf.parse(args[i]));
         }
         else if ("-debug".equals(args[i]))
         {
            test.setDebug(true);
         }
      }
      
      boolean b = test.checkLicense(now);
      System.out.println("ret="+b);
   }
   
}
