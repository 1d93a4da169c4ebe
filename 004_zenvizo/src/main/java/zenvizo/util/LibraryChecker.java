/*
 * Decides which server-provided libraries this installation lacks and can fetch them in the
 * background. needUpdate runs the remote command check-jblib through the SSH tunnel and reads one
 * tab-separated line per library. It compares each entry with the local lib directory under
 * zenvizo.home, then with the download directory, by existence and MD5. The names it finds go into
 * mustBeUpdated and a readable summary into toProcess. DownloadLibs then stages each file on the
 * server with cplib:, fetches it by SFTP and deletes the remote copy, so needUpdate must run first
 * to fill the list.
 */
package zenvizo.util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import zenvizo.tools.Sftp;
import zenvizo.tools.SshTunnel;

/**
 * Check if local app libraries are up-to-date according to server.</br>
 * Compute MD5 to download (or not).</br>
 * </br>
 */
public class LibraryChecker
{
   /**
    * Static, so shared by every instance in the JVM: key is host:port, value is the human-format
    * time of a completed check, and a present key makes needUpdate return false at once.
    */
   static HashMap<String,String> serverChecked = new HashMap<String,String>();
   
   SshTunnel sshTunnel;
   boolean autoDownload;
   String output;
   File outputDirectory;

   /**
    * Parses the date field of each server line; hsdf below only formats dates for the toProcess
    * summary.
    */
   SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm"); // date format for exchanges
   SimpleDateFormat hsdf = new SimpleDateFormat("dd/MM/yyyy HH:mm"); // human date format

   /**
    * Starts empty so DownloadLibs finds nothing to do if it runs before any check; replaced as a
    * whole only after a full server response is parsed.
    */
   protected String[] mustBeUpdated = new String[0];
   /**
    * Set by downloadUpdate before the thread starts and cleared by the thread in every outcome, so
    * callers can poll isInProgress.
    */
   protected boolean inProgress;

   boolean debug;
   protected String toProcess;
   
   public LibraryChecker(SshTunnel sshTunnel)
   {
      this.sshTunnel = sshTunnel;
   }

   public boolean isAutoDownload()
   {
      return autoDownload;
   }

   public void setAutoDownload(boolean b)
   {
      autoDownload = b;
   }

   public String getOutput()
   {
      return output;
   }

   public void setOutput(String output)
   {
      this.output = output;
   }

   public boolean isDebug()
   {
      return debug;
   }

   public void setDebug(boolean debug)
   {
      this.debug = debug;
   }

   public String[] getMustBeUpdated()
   {
      return mustBeUpdated;
   }

   public File getOutputDirectory()
   {
      return outputDirectory;
   }

   public boolean isInProgress()
   {
      return inProgress;
   }

   public String getToProcess()
   {
      return toProcess;
   }

   /**
    * Canonical paths resolve ".." and links before comparing, and the appended separator stops a
    * sibling prefix from matching: with base /a/lib, /a/lib2/x fails while /a/lib/x passes;
    * getCanonicalPath may throw IOException.
    */
   private static boolean isInside(File base, File f) throws IOException
   {
      String b = base.getCanonicalPath();
      String p = f.getCanonicalPath();
      return p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
   }
   
   /**
    * Returns true only when at least one library is missing or differs. It returns false with no
    * tunnel, for an already checked server, on a response not starting with OK, or on any
    * exception.
    */
   public boolean needUpdate()
   {
      if (sshTunnel == null)
      {
         if (debug)
            System.err.println("no sshTunnel defined...");
         return false;
      }

      if (serverChecked.get(sshTunnel.getHost()+":"+sshTunnel.getPort())!=null)
      {
         if (debug)
            System.err.println(sshTunnel.getHost()+":"+sshTunnel.getPort()+" already checked...");
         return false;
      }
      
      // output !
      if (StringUtility.isEmpty(output))
         output = "${zenvizo.home}${/}server-lib";

      // Placeholders in output are resolved by StringUtility.parseSystemProperty; downloads land
      // in this directory, not in the installed lib directory.
      outputDirectory = new File(StringUtility.parseSystemProperty(output));
      if (!outputDirectory.exists())
         outputDirectory.mkdirs();

      File dir = new File(System.getProperty("zenvizo.home"), "lib");

      java.util.ArrayList<String> list = new java.util.ArrayList<String>(); 
      StringBuilder sb = new StringBuilder();

      try {
         // The first two characters, the OK prefix, are stripped below; the rest is read line by
         // line.
         String response = sshTunnel.execute("check-jblib");
         if ((response == null) || ( !response.startsWith("OK")))
         {  
            if (debug)
               System.err.println(sshTunnel.getHost()+":"+sshTunnel.getPort()+" reponse : [ "+response+" ]");
            
            return false;
         }

         response = response.substring(2);

         java.io.BufferedReader br = new java.io.BufferedReader(new java.io.StringReader(response));
         String line = br.readLine();
         while (line != null)
         {

            // Fields are name, date in sdf format, size, MD5 and version; a short or malformed
            // line throws, ending the whole check through the catch below without recording the
            // server.
            String[] t = StringUtility.toArray(line, "\t");

            String fn = t[0];
            java.util.Date d = sdf.parse(t[1]);
            long size = Long.parseLong(t[2]);
            String md5 = t[3];
            String version = t[4];

            // A name is kept only if it resolves inside both the lib directory and the download
            // directory.
            if (!isInside(dir, new File(dir, fn)) || !isInside(outputDirectory, new File(outputDirectory, fn)))
            {
               if (debug)
                  System.err.println(fn + " ignored !");
               line = br.readLine();
               continue;
            }

            File f = new File(dir, fn);

            // Absent from lib: needed unless a file of that name already sits in the download
            // directory, which is tested by existence only.
            if (!f.exists()) // don't exists...
            {
               f = new File(outputDirectory, fn);
               if (!f.exists())
               { // not there...
                  list.add(fn);
                  sb.append(fn).append(" : ").append(hsdf.format(d)).append(" (").append(size).append(" bytes) ver=").append(version).append(
                        "\n");
               } // not there...
               else if (debug)
               {
                  System.err.println(fn + " already downloaded (1) !");
               }
            } // don't exists...
            else
            {
               // Present in lib with a different MD5: still skipped when the download directory
               // holds a copy whose MD5 matches the server's.
               String md5sum = zenvizo.tools.MD5Sum.getFileMD5Sum(f);

               if (!md5sum.equals(md5))
               { 
                  boolean found = false;
                  // find in download dir...
                  File f2 = new File(outputDirectory, fn);

                  if (f2.exists())
                  {
                     String md5sum2 = zenvizo.tools.MD5Sum.getFileMD5Sum(f2);
                     if (md5sum2.equals(md5))
                     {
                        found = true;
                     }
                  }
                  
                  if (!found)
                  {
                     list.add(fn);
                     sb.append(fn).append(" : ").append(hsdf.format(d)).append(" (").append(size).append(" bytes) ver=").append(version)
                           .append(" - local: ").append(hsdf.format(new java.util.Date(f.lastModified()))).append(" (").append(f.length()).append(
                                 " bytes)\n");
                  }
                  else if (debug)
                  {
                     System.err.println(fn + " already downloaded (2) !");
                  } 
               }
            } // need update

            line = br.readLine();
         } // ws
         br.close();
         mustBeUpdated = list.toArray(new String[list.size()]);
         toProcess = sb.toString();
         // Recorded only after a full parse, so a failed check can be retried on a later call.
         serverChecked.put(sshTunnel.getHost()+":"+sshTunnel.getPort(), hsdf.format(new java.util.Date()));
         
         // With autoDownload set, the transfer starts on its own thread and needUpdate returns
         // without waiting for it.
         if (list.size() > 0)
         {
            if (autoDownload)
               downloadUpdate();
         }
         
         return list.size() > 0;
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      
      return false;
   }
  
   /**
    * inProgress is set before start so isInProgress reads true as soon as this returns.
    */
   public void downloadUpdate()
   {
      DownloadLibs dl = new DownloadLibs();
      inProgress = true;
      dl.start();
   }
   
   /**
    * Called by DownloadLibs only when at least one file arrived; the count printed is the length
    * of mustBeUpdated.
    */
   public void downloadCompleted()
   {
      System.out.println("Download completed - "+mustBeUpdated.length+" file(s) downloaded");
   }
   
   /**
    * download the libraries to be updated from the server.
    *
    */
   class DownloadLibs extends Thread
   {
      /**
       * Resolves the download directory the same way needUpdate does, then handles each name in
       * turn.
       */
      public void run()
      {
         if (mustBeUpdated.length == 0)
         {
            inProgress = false;
            return;
         }
         
         // output !
         if (StringUtility.isEmpty(output))
            output = "${zenvizo.home}${/}server-lib";

         outputDirectory = new File(StringUtility.parseSystemProperty(output));
         if (!outputDirectory.exists())
            outputDirectory.mkdirs();

         long t0 = System.currentTimeMillis();
         int nb = 0;
         Sftp sftp = null;
         try 
         {
            sftp = sshTunnel.getSftp();

            // The SFTP working directory is passed to the server, so cplib: stages the file where
            // sftp.get can read it by bare name.
            String pwd = sftp.pwd();

            for (int i=0; i<mustBeUpdated.length; i++)
            {
               if (!isInside(outputDirectory, new File(outputDirectory, mustBeUpdated[i])))
               {
                  if (debug)
                     System.err.println(mustBeUpdated[i] + " ignored !");
                  continue;
               }

               // Only an exact OK reply leads to download; any other reply skips that name and is
               // shown only in debug mode.
               String r = sshTunnel.execute("cplib: "+mustBeUpdated[i]+" "+pwd);  
               if ("OK".equals(r))
               {
                  File out = new File(outputDirectory,mustBeUpdated[i]);
                  sftp.get(mustBeUpdated[i], out );
                  nb++;

                  if (debug)
                     System.err.println("get "+mustBeUpdated[i]+" OK");

                  sftp.delete(mustBeUpdated[i]);
               }
               else if (debug)
               {
                  System.err.println("prepare "+mustBeUpdated[i]+" : "+r);
               }
            }
         }
         catch (Exception e)
         {
            // An exception stops the loop, and the remaining names are not attempted.
            e.printStackTrace();
         }
         finally
         {
            // The finally block clears inProgress and closes the SFTP channel whether the loop
            // finished or failed.
            inProgress = false;
            try {
               if (sftp != null)
                  sftp.disconnectChannel();
            }
            catch (Exception e) {}
         }

         if (debug)
            System.err.println("downloaded "+nb+" lib(s) in "+(System.currentTimeMillis()-t0)+" ms.");
         
         if (nb > 0)
            downloadCompleted();
      }
   }
   
}
