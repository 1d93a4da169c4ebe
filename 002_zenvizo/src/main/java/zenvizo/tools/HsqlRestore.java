/*
 * Restores an HSQL database by replaying a plain or gzip-compressed SQL script one line at a time.
 * main checks the arguments and the backup file. It always moves existing files from the HSQL data
 * folder whose names start with the database name into a timestamped BACKUP- folder. It then
 * connects through SqlLess and hands the connection to restoreFromBackup. A failing line is
 * reported and the replay goes on, so one bad statement does not stop the restore.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import zenvizo.util.ClassVersion;
import zenvizo.util.ZipUtility;

/** 
 *  Utilitaire de restore d'une base HSQL
 */
 @ClassVersion(date = "16/12/2010",reason = { "creation" })
public class HsqlRestore
{

		
		// Only -f and -d are read, each taking the next argument; all other arguments are ignored.
		public static void main(String[] args) throws Exception
		{
			String database=null;
			String backupFile=null;
			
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
					
			}
			if (database==null || backupFile==null)
			{
				System.err.println("usage : HsqlRestore <-f backup_file><-d database>");
				return;
			}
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
		  // "repository", in any case, stands for the ZenvizoRepository database.
		  if ("repository".equalsIgnoreCase(database)) database="ZenvizoRepository";
			
			   StringBuilder sb=new StringBuilder(System.getProperty("zenvizo.home"));
			   sb.append(File.separatorChar).append("BACKUP-");
			   // Minute-resolution timestamp, so runs within the same minute reuse one BACKUP-
			   // folder.
			   SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmm");
			   sb.append(sdf.format(new Date()));
			   File backupdir=new File(sb.toString());
			   backupdir.mkdirs();
			   
			   System.out.println("Moving old database files in "+backupdir.getAbsolutePath());
			   	
			    sb=new StringBuilder(System.getProperty("zenvizo.base"));
          sb.append(File.separatorChar).append("db");
          sb.append(File.separatorChar).append("hsql");
          File root=new File(sb.toString());
          File[] files=root.listFiles();
          for (int i=0;i<files.length;i++)
          {
          	// Name-prefix match: every file whose name begins with the database name is moved,
          	// including files of other databases that share that prefix.
          	if (files[i].getName().startsWith(database))
          	{
             File nf=new File(backupdir,files[i].getName());
             files[i].renameTo(nf);
             System.out.println("\t"+files[i].getName()+" moved...");
          	}
       	   }
			
			HsqlRestore restore=new HsqlRestore();
			SqlLess util=new SqlLess();
			util.setDriver("hsqlnosrv");
			util.setDataBase(database);
      util.connect();
      Connection conn=util.getConnection();
      restore.restoreFromBackup(conn,backup);
      conn.commit();
      conn.close();
		}
		
		private void restoreFromBackup(Connection conn,File file) throws Exception
		{
			// Loads the HSQLDB JDBC driver class by name before statements are run.
			Class.forName("org.hsqldb.jdbcDriver").newInstance();
			Statement stmt=conn.createStatement();
			boolean gzippedFile=false;
			if (file.getName().endsWith(".gz"))
			{
				gzippedFile=true;
				File out=File.createTempFile("backup","sql");
				// The temp copy is also scheduled for deletion at JVM exit, on top of the explicit
				// delete after the replay.
				out.deleteOnExit();
				ZipUtility.Gunzip(file,out);
				file=out;
			}

			 BufferedReader reader=new BufferedReader(new FileReader(file));
			 String line;
			 int nbline=0;
       // Each line is run as one whole statement, so the script must hold one complete statement
       // per line.
       while ((line=reader.readLine())!=null)
       {
         // nbline counts every line read, including lines that failed.
         nbline++;
         try
         {
           stmt.execute(line);
         } catch(SQLException e)
         {
         	// Errors on lines beginning with CREATE SCHEMA, CREATE USER or GRANT DBA are skipped
         	// silently; any other error is printed and the loop goes on.
         	if (line.startsWith("CREATE SCHEMA") || line.startsWith("CREATE USER")
         		 || line.startsWith("GRANT DBA")
         			)
              continue;
         	
         	System.out.println("SQL error in ["+line+"] : "+e.getMessage());
         } 
       }
	  	stmt.close();
	  	if (gzippedFile) file.delete();
	  	System.out.println("restore completed : "+nbline+" lines processed");
		
		}
}
