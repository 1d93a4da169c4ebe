package zenvizo.util;

import java.io.File;
import java.util.ArrayList;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * a narrow functionality power full zipping
 */
public class Zip4jUtil
{

   /**
    *
    * @param zipfile
    * @param password may be null or empty if not used
    * @param destination
    * @throws Exception
    */
   public static void extractZip( File zipfile , String password ,  String destination ) 
	   throws Exception
   {
      ZipFile zipFile = new ZipFile(zipfile);
      // A password is set only for an encrypted archive and a non-empty password; otherwise none
      // is used.
      if ( zipFile.isEncrypted()  && !StringUtility.isEmpty(password) ) zipFile.setPassword(password);
      // destination may contain system property references. It is created if missing.
      File dest = new File(StringUtility.parseSystemProperty(destination));
      if ( !dest.exists() ) dest.mkdirs();
      zipFile.extractAll(dest.getAbsolutePath());
   }

   /**
    *
    * @param zipfile
    * @param password may be null or empty if not used
    * @param destination
    * @param entryName
    * @throws Exception
    */
   public static void extractZip( File zipfile, String password, String destination , String entryName ) 
	   throws Exception
   {
      ZipFile zipFile = new ZipFile(zipfile);
      if ( zipFile.isEncrypted() && !StringUtility.isEmpty(password) ) zipFile.setPassword(password);
      File dest = new File(StringUtility.parseSystemProperty(destination));
      if ( !dest.exists() ) dest.mkdirs();
      // entryName is the name as stored in the archive.
      zipFile.extractFile(entryName,dest.getAbsolutePath());
   }

   /**
    *
    * @param zipfile
    * @param password  may be null or empty if not used
    * @param file
    * @throws Exception
    */
   public static void createZip( String zipfile , String password , File file ) 
	   throws Exception
   {
      ZipFile zipFile = new ZipFile(StringUtility.parseSystemProperty(zipfile));
	
      ZipParameters parameters = new ZipParameters();
      parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); // set compression method to deflate compression
      parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL); // set compression level to normal compression
      // A null or empty password means no encryption. Otherwise standard ZIP encryption is
      // applied.
      if (!StringUtility.isEmpty(password)) {
         parameters.setEncryptFiles(true);
         parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD); // set encryption method to Standard Zip Encryption
         parameters.setPassword(password);
      }
      zipFile.addFile(file, parameters);
   }

   /**
    *
    * @param zipfile
    * @param password may be null or empty if not used
    * @param filesToAdd
    * @throws Exception
    */
   public static void createZip( String zipfile , String password , ArrayList<File> filesToAdd ) 
	   throws Exception
   {
      ZipFile zipFile = new ZipFile(StringUtility.parseSystemProperty(zipfile));
	
      ZipParameters parameters = new ZipParameters();
      parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); // set compression method to deflate compression
      parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL); // set compression level to normal compression
      // Same parameters for every file in the list.
      if (!StringUtility.isEmpty(password)) {
         parameters.setEncryptFiles(true);
         parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD); // set encryption method to Standard Zip Encryption
         parameters.setPassword(password);
      }
      zipFile.addFiles(filesToAdd,parameters);
   }

   /**
    * With one argument, that file is zipped into "<name>.zip" in the current folder. The password
    * is generated and printed, since it is kept nowhere else. Otherwise use -z archive, -p
    * password and -f file, which can be repeated.
    */
   public static void main(String [] args)
	 throws Exception
   {
	   String zipfile=null;
	   String password=null;
		 ArrayList<File> filesToAdd = new ArrayList<File>();
		 if ( args.length == 1 ) 
		 {
		   File f=new File(args[0]);             
	     filesToAdd.add(f);
			 zipfile=f.getName()+".zip";
			 password = StringUtility.generatePassword(12, 2, 3, 0);
		 }

	   for ( int i = 0 ; i< args.length ; i++ )
	   {
	     if ( "-z".equals(args[i]) && i<args.length-1 ) zipfile=args[++i];
	     else if ( "-p".equals(args[i]) && i<args.length-1 ) password=args[++i];
	     else if ( "-f".equals(args[i]) && i<args.length-1 ) 
	     {
	       File f=new File(args[++i]);             
	       filesToAdd.add(f);
	     }
	   }
	
		 createZip(zipfile,password,filesToAdd);

		 if ( args.length == 1 )
		 {
        System.out.println("File "+args[0]+" archived in "+zipfile+" protected by password "+password);
		 }
   }
}
