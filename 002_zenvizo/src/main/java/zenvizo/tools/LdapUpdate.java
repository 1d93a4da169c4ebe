package zenvizo.tools;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import javax.naming.ldap.LdapContext;

import zenvizo.port.ldap.LdapClient;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.util.DateUtil;
import zenvizo.util.LdifParser;
import zenvizo.util.StringUtility;
import zenvizo.util.ZipUtility;

/**
 * This class extends the <code>java.lang.Thread</code> class and :
 * 1. downloads a ldif file from a ssh server
 * 2. update a ldap directory
 * 
*/
public class LdapUpdate extends Thread
{
	/**
    * SSH Client
    */
   Sshd sshServer;
	/**
	 * ldif file 
	 */
	String ldif = "Extraction.ldif.gz";
	/**
	 * ldap url 
	 */
	String url = "ldap://localhost:1389";
	/**
	 * ldap user 
	 */
	String user = "cn=directory manager";
	/**
	 * ldap user password
	 */
	String password = "secret";
	/**
	 * ldap base dn
	 */
	String baseDN = "dc=mssante,dc=fr";
	
	/**
	 * delete filter
	 */
	String deleteFilter = "(|(objectClass=mssantePerson)(objectClass=mssanteApplication))";
	
   /**
    * Accepts an untyped server and keeps it only when it is an Sshd; any other type leaves the
    * current value unchanged.
    */
   public void setSshServer(Object sshServer)
   {
      if (sshServer instanceof Sshd)
      {
         this.sshServer = (Sshd)sshServer;   
      }
   }

	public void setSshServer(Sshd sshServer) 
	{
		this.sshServer = sshServer;
	}

   /**
    * Assigned directly to the Sshd field, so the compiler must see JeeboxClient as assignable to
    * Sshd.
    */
   public void setSshServer(JeeboxClient sshServer) 
   {
      this.sshServer = sshServer;
   }
   
   public void run()
   {
      File file = null;
      boolean local = false; // a local .gz or .zip file, which is kept
      LdapContext ctx = null;
      long t0 = System.currentTimeMillis();
      long t = t0;
		try
		{
		   File tmp = new File(System.getProperty("java.io.tmpdir"));

		   // In standalone mode a local LDIF file is used if one exists; otherwise, and always
		   // outside standalone mode, the file is fetched over SFTP into java.io.tmpdir.
		   if ("true".equals(System.getProperty("zenvizo.connector.standalone")))
		   {
	         System.err.println("==> LdapUpdate: start loading ldif file " + ldif + "...");
		      // locate the ldif file exists where the JVM (or the script that called the JVM) is executed 
		      file = new File(StringUtility.parseSystemProperty(ldif));
		      local = file.exists() && (ldif.endsWith(".gz") || ldif.endsWith(".zip"));
		      if (!file.exists()) // else download the ldif file from ssh server
		      {
	            System.err.println("==> LdapUpdate: ldif file " + ldif + " not found : downloading using sftp " + sshServer.getJbSshTunnel() + " connected=" + sshServer.getJbSshTunnel().isConnected());
			      file = new File(tmp, ldif);
			      Sftp sftp = new Sftp(sshServer.getJbSshTunnel(), true);
			      sftp.connectChannel();
			      sftp.get(ldif, file);
			      sftp.disconnectChannel();
		         System.err.println("LdapUpdate: " + ldif + " file (" + file.length() + " bytes) downloaded in " +  DateUtil.getPeriod(System.currentTimeMillis() - t, false, "j"));
			      t = System.currentTimeMillis();
		      }
		   }
		   else
		   {
	         System.err.println("==> LdapUpdate: start download of ldif file " + ldif + "...");
		      // download the ldif file from ssh server
		      file = new File(tmp, ldif);
		      // Unlike the standalone branch, the channel is not connected explicitly here before
		      // the get.
		      Sftp sftp = new Sftp(sshServer.getJbSshTunnel());
		      sftp.get(ldif, file);
		      sftp.disconnectChannel();
            System.err.println("LdapUpdate: " + ldif + " file (" + file.length() + " bytes) downloaded in " + DateUtil.getPeriod(System.currentTimeMillis() - t, false, "j"));
		      t = System.currentTimeMillis();		         
		   }
	      if (ldif.endsWith(".gz"))
	      {
	         System.err.println("LdapUpdate: uncompressing file " + file + "...");
            // Strips the three-character ".gz" suffix, so "Extraction.ldif.gz" is uncompressed to
            // "Extraction.ldif" in the temp directory.
            String name = ldif.substring(0, ldif.length() - 3);
            File f = new File(tmp, name);
            // Any leftover file from an earlier run is removed before gunzipping into that name.
            if (f.exists()) f.delete();
	         ZipUtility.Gunzip(file, f);
	         System.err.println("LdapUpdate: file '" + file.getAbsolutePath() + "' gunzipped in file '" + f.getName() + "' (" + StringUtility.humanReadableByteCount(f.length()) + ") in " + DateUtil.getPeriod(System.currentTimeMillis() - t, false, "j"));
	         if (!local) file.delete();
	         file = f;
	         local = false;
            t = System.currentTimeMillis();
	      }
	      else if (ldif.endsWith(".zip"))
         {
            System.err.println("LdapUpdate: uncompressing file " + file + "...");
            List list = ZipUtility.ListZip(file);
            // The archive must hold exactly one entry; zero entries also fails here, with the same
            // message.
            if (list.size() != 1)
            {
               throw new RuntimeException("zip file " + file.getAbsolutePath() + " contains more than 1 entry (" + list.size() + ")");
            }
            String entryName = (String)list.get(0);
            // Slashes in the entry path are flattened so the name can be used as a temp-file
            // prefix.
            String name = entryName.replace('/', '_');
            File f = File.createTempFile(name + "_", ".tmp");
            if (f.exists()) f.delete();
            ZipUtility.UnzipFile(file, entryName, f);
            System.err.println("LdapUpdate: file '" + file.getAbsolutePath() + "' unzipped in file '" + f.getName() + "' in " + DateUtil.getPeriod(System.currentTimeMillis() - t, false, "j"));
            if (!local) file.delete();
            file = f;
            local = false;
            t = System.currentTimeMillis();
         } 
	      LdapClient ldap = new LdapClient();
	      ldap.setDebug(false);
	      ldap.setInProcess(false);
	      ldap.setDebugInProcessTrace(false);
	      ldap.setDebugWriter(new PrintWriter(System.err, true));
         ldap.setInitialized(true);
	      ldap.setUrl(url);
	      ldap.setUser(user);
	      ldap.setPassword(password);
	      ldap.setBaseDN(baseDN);
	      ctx = ldap.connect();
         // Every record is read and parsed once before anything is deleted, so a missing,
         // unreadable or malformed LDIF stops here and leaves the directory as it was.
         LdifParser check = new LdifParser(file);
         while (check.nextRecord() != null);
         check.close();
         System.err.println("LdapUpdate: deleting previous LDAP entries...");
         // Wipes every entry under the base DN that matches deleteFilter before any record is
         // added, so an LDIF without records leaves the directory emptied.
         int nb = ldap.delete("", deleteFilter, 2, false, ctx);
         System.err.println("LdapUpdate: " + nb + " entries deleted in " + DateUtil.getPeriod(System.currentTimeMillis() - t, false, "j"));
         t = System.currentTimeMillis();
	      LdifParser parser = new LdifParser(file);
	      DomMappedRecord record;
	      int total = 0;
	      int added = 0;
	      // Each record is added on its own; a failed add is only counted as the gap between added
	      // and total, so 950/1000 means 50 records were rejected.
	      while ((record = parser.nextRecord()) != null)
	      {
	         total++;
	         try 
	         {
	            ldap.add(record, ctx);
	            added++;
	         }
	         catch (Exception e)
	         {
	         }
	      }
         System.err.println("LdapUpdate: " + added + "/" + total  + " records added in " + DateUtil.getPeriod(System.currentTimeMillis() - t, false, "j"));
	      System.err.println("==> LDAP update task finished in " + DateUtil.getPeriod(System.currentTimeMillis() - t0, false, "j"));
		}
		catch (Throwable th)
		{
         System.err.println("LdapUpdate: error");
			th.printStackTrace();
		}
		finally
		{
		   // Deletes whichever file is current at this point: the uncompressed copy after a .gz or
		   // .zip step, otherwise the LDIF itself, even a local one found in standalone mode; a local
		   // .gz or .zip file is kept.
		   if (file != null && !local) file.delete();
		   try
         {
            if (ctx != null) ctx.close();
         }
         catch (Exception e)
         {
         }
		}
   }
   
	/**
	 * Does nothing.
	 */
	public void stopServer()
	{
	}

	
	/**
	 * Gets the ldif.
	 * @return Returns the ldif.
	 */
	public String getLdif()
	{
		return ldif;
	}
	/**
	 * Sets the ldif.
	 * @param ldif The ldif to set.
	 */
	public void setLdif(String ldif)
	{
		this.ldif = ldif;
	}
	/**
	 * Gets the url.
	 * @return Returns the url.
	 */
	public String getUrl()
	{
		return url;
	}
	/**
	 * Sets the url.
	 * @param url The url to set.
	 */
	public void setUrl(String url)
	{
		this.url = url;
	}
	/**
	 * Gets the user.
	 * @return Returns the user.
	 */
	public String getUser()
	{
		return user;
	}
	/**
	 * Sets the user.
	 * @param user The user to set.
	 */
	public void setUser(String user)
	{
		this.user = user;
	}
	/**
	 * Gets the password.
	 * @return Returns the password.
	 */
	public String getPassword()
	{
		return password;
	}
	/**
	 * Sets the password.
	 * @param password The password to set.
	 */
	public void setPassword(String password)
	{
		this.password = password;
	}
	/**
	 * Gets the baseDN.
	 * @return Returns the baseDN.
	 */
	public String getBaseDN()
	{
		return baseDN;
	}
	/**
	 * Sets the baseDN.
	 * @param baseDN The baseDN to set.
	 */
	public void setBaseDN(String baseDN)
	{
		this.baseDN = baseDN;
	}

	
	/**
	 * Gets the deleteFilter.
	 * @return Returns the deleteFilter.
	 */
	public String getDeleteFilter()
	{
		return deleteFilter;
	}
	/**
	 * Sets the deleteFilter.
	 * @param deleteFilter The deleteFilter to set.
	 */
	public void setDeleteFilter(String deleteFilter)
	{
		this.deleteFilter = deleteFilter;
	}
	
	
	public static void main(String[] args) throws Exception
	{
		LdapUpdate ldap = new LdapUpdate();
		// A single argument is taken as the LDIF file name; otherwise options are read as
		// flag/value pairs, and a flag with no value after it is ignored.
		if (args.length == 1)
      {
			ldap.setLdif(args[0]);
      }
		else
		{
			for (int i = 0 ; i < args.length ; i++)
			{
				if ("-f".equals(args[i]) && i < (args.length - 1))
				{
					ldap.setLdif(args[++i]);
				}
				else if ("-url".equals(args[i]) && i < (args.length - 1))
				{
					ldap.setUrl(args[++i]);
				}
				else if ("-u".equals(args[i]) && i < (args.length - 1))
				{
					ldap.setUser(args[++i]);
				}
				else if ("-p".equals(args[i]) && i < (args.length - 1))
				{
					ldap.setPassword(args[++i]);
				}
				else if ("-b".equals(args[i]) && i < (args.length - 1))
				{
					ldap.setBaseDN(args[++i]);
				}
            else if ("-filter".equals(args[i]) && i < (args.length - 1))
            {
               ldap.setDeleteFilter(args[++i]);
            }
			}
		}
		// Only an explicitly emptied LDIF name shows the usage, since the field has a default.
		if (StringUtility.isEmpty(ldap.getLdif()))
		{
			System.err.println("usage: LdapUpdate <-f ldif>" +
            "[-url url]" +
            "[-u user]" +
            "[-p passwd]" +
            "[-b basedn]" +
            "[-filter filter]");
		}
		else
		{
			// Runs on the calling thread, not as a separate thread.
			ldap.run();
		}
	}
}
