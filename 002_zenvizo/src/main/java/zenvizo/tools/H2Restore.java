/*
 * Restores an H2 database from a SQL script backup, which may be plain, gzip or zip compressed,
 * from the command line. main checks the arguments and the backup file. Unless -nosave or a
 * destination path is given, it first moves every file in the H2 data folder whose name starts
 * with the database name into a timestamped SAVE- folder. It then connects through SqlLess and
 * replays the script with RUNSCRIPT. The commit and close in main follow the replay.
 */
package zenvizo.tools;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;
import zenvizo.util.ZipUtility;

/** 
 *  Utilitaire de restore d'une base H2
 */
 @ClassVersion(date = { "26/11/2013", "27/04/2017", "23/06/2017" },
		 reason = { "creation", "-nosave", "-dir" })
public class H2Restore
{

		
		// -f, -d and -path each take the next argument, which is ignored in last position; -nosave
		// turns off the move of old files. Other arguments are skipped.
		public static void main(String[] args) throws Exception
		{
			String database=null;
			String backupFile=null;
			String destpath=null;
			boolean saveold=true;
			for(int i=0;i<args.length;i++)
			{
				if ("-f".equals(args[i]) && i<args.length-1)
				{i++;
				   backupFile =args[i];
				} else
					if ("-d".equals(args[i]) && i<args.length-1)
					{i++;
					database=args[i];
					}
					else
						if ("-path".equals(args[i]) && i<args.length-1)
						{i++;
						   destpath=args[i];
						} else
						  if ("-nosave".equals(args[i])) saveold=false;
					
			}
			if (database==null || backupFile==null)
			{
				System.err.println("usage : H2Restore <-f backup_file><-d database>[-destpath output_path][-nosave]");
				return;
			}
			// With a destination path, the restore goes to another location, so the current files
			// are left where they are.
			if (!StringUtility.isEmpty(destpath)) saveold=false;
			File backup=new File(backupFile);
			if (!backup.exists())
			{
				System.err.println("backup file "+backupFile+" not found - exiting");
				return;
			}
			if (!backup.isFile())
			{
				System.err.println(backupFile+" is not a file - exiting");
				return;
			}
		  // "repository", in any case, is an alias for the ZenvizoRepository database.
		  if ("repository".equalsIgnoreCase(database)) database="ZenvizoRepository";
			
			   StringBuilder sb;
			   SimpleDateFormat sdf;
			   if (saveold)
			   {
			    sb=new StringBuilder(System.getProperty("zenvizo.home"));
			    sb.append(File.separatorChar).append("SAVE-");
			    // The pattern has minute resolution, giving 12 digits, so two runs in the same
			    // minute share one SAVE- folder.
			    sdf=new SimpleDateFormat("yyyyMMddHHmm");
			    sb.append(sdf.format(new Date()));
			   	File backupdir=new File(sb.toString());
			   	backupdir.mkdirs();
			   	
			   	System.out.println("Moving old database files in "+backupdir.getAbsolutePath());
			   	
			    // Files are matched on name prefix, so files of any database whose name begins
			    // with the same text are moved as well.
			    sb=new StringBuilder(System.getProperty("zenvizo.base"));
          sb.append(File.separatorChar).append("db");
          sb.append(File.separatorChar).append("h2");
          File root=new File(sb.toString());
          File[] files=root.listFiles();
          for (int i=0;i<files.length;i++)
          {
          	if (files[i].getName().startsWith(database))
          	{
             File nf=new File(backupdir,files[i].getName());
             files[i].renameTo(nf);
             System.out.println("\t"+files[i].getName()+" moved...");
          	}
       	   }
			   }
			
			H2Restore restore=new H2Restore();
			SqlLess util=new SqlLess();
			util.setQuiet(false);
			util.setDriver("h2nosrv");
			util.setDataBase(database);
			// A destination path replaces the connection URL with an H2 file URL built from that
			// path.
			if (!StringUtility.isEmpty(destpath)) util.setUrl("jdbc:h2:file:"+destpath);
      util.connect();
      Connection conn=util.getConnection();
      restore.restoreFromBackup(conn,backup);
      conn.commit();
      conn.close();
		}
		
		// A ".gz" backup is gunzipped and a ".zip" backup unzipped into a temp file, which is then
		// run; any other name is run as it is.
		private void restoreFromBackup(Connection conn,File file) throws Exception
		{
			Statement stmt=conn.createStatement();
			boolean compressed=false;
			if (file.getName().endsWith(".gz"))
			{
				compressed=true;
				File out=File.createTempFile("backup","sql");
				ZipUtility.Gunzip(file,out);
				file=out;
			} else
				if (file.getName().endsWith(".zip"))
				{
					compressed=true;
					File out=File.createTempFile("backup","sql");
					ZipUtility.UnzipFile(file,null,out);
					file=out;
				}
			
		  // The finally block removes the temp file even when the script fails.
		  try
		  {  
		    // RUNSCRIPT FROM '~/restore.sql'
		  	StringBuilder sb=new StringBuilder("RUNSCRIPT FROM '");
		  	// Single quotes are doubled to fit inside the SQL literal, so a path "/b/O'Hara.sql"
		  	// becomes '/b/O''Hara.sql'.
		  	sb.append(file.getAbsolutePath().replace("'","''")).append("'");
		  	stmt.execute(sb.toString());
		  	stmt.close();
		  	// The commit is done here only when auto-commit is off.
		  	if (!conn.getAutoCommit()) conn.commit();
		  	System.out.println("restore completed");
		  } finally 
		  {
		  if (compressed) file.delete();
		  }
		}
}
