/*
 * Compacts H2 database files by connecting to each configured database and running a shutdown
 * command, logging file sizes before and after to standard error. All work happens in the
 * constructor: it loads the H2 driver, reads optional overrides from conf/h2cleaner.properties,
 * then loops over the comma-separated database names. Unless started from main, it then deletes
 * conf/prestart.properties when that file's class property names this class. Any failure is
 * printed and swallowed.
 */
package zenvizo.util;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.StringTokenizer;

@ClassVersion(date = "08/03/2018", reason = "ensure FileInputStream.close")
public class H2Cleaner
{
	/**
	 * Comma-separated database names; each name N maps to the file N.h2.db in the H2 directory.
	 */
	String base = "bpm";
	/**
	 * SQL run on each connection; in H2, SHUTDOWN COMPACT closes the database and rewrites its
	 * file.
	 */
	String shutdown = "SHUTDOWN COMPACT";
	/**
	 * When set, replaces the default db/h2 directory under zenvizo.base.
	 */
	String directory;
	boolean verbose;

	public H2Cleaner()
	{
		this(false);
	}

	public H2Cleaner(boolean fromMain)
	{
		try
		{
			// A missing driver throws here and is caught by the outer Throwable handler, so no
			// database is processed.
			Class.forName("org.h2.Driver").newInstance();

			StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
			sb.append(File.separatorChar).append("conf").append(File.separatorChar);
			sb.append("h2cleaner.properties");
			File conf = new File(sb.toString());
			if (conf.exists())
			{
				Properties p = new Properties();
				FileInputStream fis = null;
				try
				{
					fis = new FileInputStream(conf);
					p.load(fis);
					fis.close();
					// Nulling fis after a successful close keeps the finally block from closing it
					// a second time.
					fis = null;
				}
				catch (Exception e)
				{
				}
				finally
				{
					try
					{
						if (fis != null) fis.close();
					}
					catch (Exception e)
					{
					}
				}
				// Absent or empty values keep the field defaults; verbose is turned on only by the
				// exact text true.
				if (p.getProperty("base") != null && p.getProperty("base").length() > 0)
				{
					base = p.getProperty("base");
				}
				if (p.getProperty("shutdown") != null && p.getProperty("shutdown").length() > 0)
				{
					shutdown = p.getProperty("shutdown");
				}
				if (p.getProperty("directory") != null && p.getProperty("directory").length() > 0)
				{
					directory = p.getProperty("directory");
				}
				if ("true".equals(p.getProperty("verbose")))
				{
					verbose = true;
				}
			}

			sb = new StringBuilder(System.getProperty("zenvizo.base"));
			sb.append(File.separatorChar).append("db");
			sb.append(File.separatorChar).append("h2").append(File.separatorChar);
			String h2Dir = sb.toString();
			if (directory != null) h2Dir = directory;
			// The URL below joins directory and name by plain concatenation, so the directory must
			// end with a separator.
			if (!h2Dir.endsWith(File.separator)) h2Dir += File.separator;

			StringTokenizer st = new StringTokenizer(base, ",");
			while (st.hasMoreTokens())
			{
				String database = st.nextToken().trim();
				// A name with no such file is reported and skipped, and the loop moves on to the
				// next name.
				File dbf = new File(h2Dir, database+".h2.db");
				if (dbf.exists())
				{
					long size0 = dbf.length();
					System.err.println("H2Cleaner: "+database+" database file ("+dbf+") is "+humanReadableByteCount(size0)+" before cmd '"+shutdown+"'");
					String url = "jdbc:h2:file:"+h2Dir+database;
					Connection conn = DriverManager.getConnection(url, "sa", "");
					if (verbose) System.err.println("H2Cleaner: connected to H2 database "+url);
					Statement stmt = conn.createStatement();
					
					// log tables list in database
					DatabaseMetaData dbmd = conn.getMetaData();
					ResultSet rs = dbmd.getTables(null, null, null, new String[] { "TABLE" });
					while (rs.next())
					{
						// Under JDBC, column 3 of getTables is TABLE_NAME; the names are printed
						// only in verbose mode.
						String tname = rs.getString(3);
						if (verbose) System.err.println("H2Cleaner: found table "+tname);
					}
					rs.close();
					
					if (verbose) System.err.println("H2Cleaner: launching shutdown command '"+shutdown+"' on database "+database);
					stmt.execute(shutdown);
					
					dbf = new File(h2Dir, database+".h2.db");
					long size = dbf.length();
					// Shrink percentage by integer division, e.g. 1000 bytes down to 250 gives 100
					// - 25000/1000 = 75; a zero-byte starting file throws ArithmeticException,
					// which ends the loop through the outer catch.
					long percent = 100l-(100l*size)/size0;
					
					// now log size after shutdown
					System.err.println("H2Cleaner: now "+database+" database file is "+humanReadableByteCount(size)+" ("+humanReadableByteCount(size0-size)+" / "+percent+"% less)");
				}
				else System.err.println("H2Cleaner: database '"+database+"' file "+dbf+" not found");
			}
		}
		catch (Throwable t)
		{
			System.err.println("H2Cleaner ERROR :");
			t.printStackTrace();
		}
		finally
		{
			// Skipped when run from main, so a manual run leaves prestart.properties in place.
			if (!fromMain)
			{
				try
				{
					StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
					sb.append(File.separatorChar).append("conf");
					sb.append(File.separatorChar).append("prestart.properties");
					File f = new File(sb.toString());
					if (f.exists())
					{
						Properties p = new Properties();
						FileInputStream fis = null;
						try
						{
							fis = new FileInputStream(f);
							p.load(fis);
							fis.close();
							fis = null;
						}
						catch (Exception e)
						{
						}
						finally
						{
							try
							{
								if (fis != null) fis.close();
							}
							catch (Exception e)
							{
							}
						}
						// The file is deleted only when its class property is exactly this class
						// name.
						if ("zenvizo.util.H2Cleaner".equals(p.getProperty("class")))
						{
							boolean b = f.delete();
							if (b) System.err.println("H2Cleaner: file "+f+" deleted");
						}
					}
				}
				catch (Throwable t)
				{
					System.err.println("H2Cleaner ERROR (2) :");
					t.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The format ends in the letter o, so u becomes o: 512 gives "512 o" and 1536 gives 1.5 ko,
	 * with the decimal separator taken from the default locale.
	 */
	private static String humanReadableByteCount(long bytes)
	{
		int unit = 1024;
		char u = 'B';
		String format = "%.1f %so";
	  if (Character.isAlphabetic(format.charAt(format.length()-1)))
	  {
	  	u = format.charAt(format.length()-1);
	  }
    if (bytes < unit) return bytes + " "+u;
    // Integer base-1024 logarithm, 1 for k up to 6 for E; values below 1024 never reach this step.
    int exp = (int) (Math.log(bytes) / Math.log(unit));
    String pre = "kMGTPE".charAt(exp-1) + "";
    return String.format(format, bytes / Math.pow(unit, exp), pre);
	}

	public static void main(String[] args) throws Exception
  {
    // Passing true marks the run as coming from main, which keeps prestart.properties.
    new H2Cleaner(true);
  }
}
