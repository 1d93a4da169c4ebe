/*
 * Loads the rows of a delimited text file into a database table, either once or repeatedly with a
 * pause between passes. Settings arrive as bean properties, through main, through propFile inside
 * run, or through messageProcessed, which points filename at a delivered file and forces a single
 * pass. Each pass may gunzip the file, connects through SqlLess, drops and rebuilds or empties the
 * table, and takes the column list from the header line or from columnsName. It then inserts each
 * line with one prepared statement. stopServer clears the running flag, which the loop tests only
 * at the top of each pass.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import zenvizo.jms.filter.MessageProcessed;
import zenvizo.util.BeanProperties;
import zenvizo.util.ClassVersion;
import zenvizo.util.DateUtil;
import zenvizo.util.StringUtility;
import zenvizo.util.ZipUtility;

@ClassVersion( date = "23/10/2020", reason = "columnsInFirstLine" )
public class Csv2Db extends Thread implements MessageProcessed
{
	/**
	 * Fallback polling interval: 1000*60*60 = 3,600,000 ms, one hour, used whenever pollingDelay
	 * gives less than 10 seconds.
	 */
	static long DEFAULT_TIMOUT = 1000*60*60;

	/**
	 * properties file with configuration of the table
	 */
	String propFile, driver, host, user, password, dataBase;
	int port;
	
	/**
	 * With no header line, columnsName is split with separator; after a header is read it is
	 * overwritten with the kept header names joined by commas.
	 */
	String tableName, columnsName, filename, pollingDelay;
	boolean cleanup, debug, once, running, columnsInFirstLine, createTable, delete;
	
	String separator= ",";
	/**
	 * Row cap checked after each insert in run.
	 */
	int max;
	
	/**
	 * run is called directly, so the import runs on the calling thread rather than as a started
	 * thread.
	 */
	public static void main(String[] args) throws Exception
	{
		Csv2Db test= new Csv2Db();
		// first argument as the main properties file with filename
		BeanProperties.setProperties( args[0], test, false);
		test.run();
	}
	
	/**
	 * The loop sees this only at its next test, so the current pass and its sleep finish first.
	 */
	public void stopServer()
	{
		this.running= false;
	}
	
	public void run()
	{
		System.err.println( "Csv2Db: propFile="+propFile);
		if( !StringUtility.isEmpty( propFile))
		{
			BeanProperties.setProperties( StringUtility.parseSystemProperty( propFile), this, false);
			System.err.println( "Csv2Db: config OK");
		}
		
		// Without a filename the method returns before running is set, so nothing is imported.
		if( StringUtility.isEmpty( this.filename))
		{
			System.err.println( "ERROR : Csv2Db: filename is not defined - exiting");
			return;
		}

		this.running= true;
		
		try
		{
			SqlLess sql= new SqlLess();
			sql.setDriver( this.driver);
			sql.setHost( this.host);
			sql.setPort( this.port);
			sql.setUser( this.user);
			sql.setPassword( this.password);
			sql.setDataBase( this.dataBase);
			
			// A parsed value of 5000 ms, for example, is below 10,000 and is replaced by the
			// one-hour default.
			long timeout= DateUtil.getDuration( pollingDelay);
			if( timeout < 10*1000)
				timeout= DEFAULT_TIMOUT;
			
			
			if( debug)
				System.err.println( "Csv2Db: processing file "+filename+(once ? " once": " every "+timeout+" ms."));
			
			while( this.running)
			{
				// The path is resolved again on each pass, so a new file dropped at the same path
				// is picked up.
				File file= new File( StringUtility.parseSystemProperty( filename));
				// For "data.csv.gz" the output is "data.csv" in the same directory, and the
				// archive is removed. If gunzip fails the archive is also removed and file still
				// names it, so the exists test below fails and the pass imports nothing.
				if( file.getName().endsWith( ".gz"))
				{
					try
					{
						File tmp= new File( file.getParentFile(), file.getName().substring( 0, file.getName().length()-3));
						ZipUtility.Gunzip( file, tmp);
						file.delete();
						file= tmp;
						if( debug)
							System.err.println( "Csv2Db: file uncompressed in "+file.getAbsolutePath());
					}
					catch (IOException e)
					{
						System.err.println( "ERROR : Csv2Db: unable to gunzip file "+file.getAbsolutePath()+" - delete it");
						e.printStackTrace();
						file.delete();
					}
				}
				if( file.exists())
				{
					if( debug)
						System.err.println( "Csv2Db: processing file "+file.getAbsolutePath());
					// Declared outside the try so that finally can release whatever was opened
					// before a failure.
					Connection conn= null;
					BufferedReader br= null;
					PreparedStatement insert= null;
					int total= 0;
					try
					{
						conn= sql.getConnection();
						if( debug)
							System.err.println( "Csv2Db: connected to DB");
						// createTable wins over cleanup: the table is dropped and rebuilt, so a
						// separate delete is not needed. Without a header it cannot be rebuilt
						// (see below), so it is kept.
						if( createTable && columnsInFirstLine)
						{
							PreparedStatement ps= conn.prepareStatement( "drop table if exists "+tableName);
							ps.executeUpdate();
							ps.close();
						}
						else if( cleanup)
						{
							PreparedStatement ps= conn.prepareStatement( "delete from "+tableName);
							total= ps.executeUpdate();
							ps.close();
							if( debug)
								System.err.println( "Csv2Db: "+total+" records deleted from table "+tableName);
							total= 0;
						}
						
						// FileReader decodes with the platform default charset.
						br= new BufferedReader( new FileReader( file));
						
						// idx holds, for each kept header cell, its position in a data line; size
						// holds its varchar length; pk holds the primary key names. idx stays null
						// without a header, and fields are then taken by position.
						ArrayList<Integer> idx= null;
						ArrayList<Integer> size= null;
						ArrayList<String> pk= new ArrayList<String>();
						String[] t;
						if( columnsInFirstLine)
						{
							String line= br.readLine();
							t= StringUtility.toArray( line, separator, true);
							ArrayList<String> col= new ArrayList<String>();
							idx= new ArrayList<Integer>();
							size= new ArrayList<Integer>();
							DatabaseMetaData meta= conn.getMetaData();
							for( int i=0; i<t.length; i++)
							{
								// An empty header cell is dropped, so that data column is never
								// inserted.
								if( t[i].length()>0)
								{
									boolean primaryKey= false;
									// Cell syntax is name(length)PK, both parts optional:
									// "id(12)PK" loses "PK", then gives length 12 and name "id". A
									// cell without a bracketed length gets 80.
									if( t[i].endsWith("PK"))
									{
										primaryKey= true;
										t[i]= t[i].substring( 0, t[i].length()-2);
									}
									int len=80;
									int s= t[i].indexOf( '(');
									if( s > 0)
									{
										int e= t[i].indexOf( ')', s);
										if( e > 0)
										{
											len= Integer.parseInt( t[i].substring( s+1, e));
											t[i]= t[i].substring( 0, s);
										}
									}
									// Each name is checked before it is written into the CREATE
									// and INSERT text.
									if( !isColumnName( t[i], meta))
										throw new IllegalArgumentException( "Csv2Db: invalid column name "+t[i]);
									col.add( t[i]);
									idx.add( i);
									size.add( len);
									if( primaryKey)
										pk.add( t[i]);
								}
							}
							// From here t holds only the kept names, so t[i] lines up with
							// idx.get(i) and size.get(i).
							t= col.toArray( new String[ col.size()]);
							columnsName= StringUtility.ToString( col, ",");
							if( debug)
							{
								System.err.println( "col=[ "+col+" ]");
								System.err.println( "idx=[ "+idx+" ]");
							}
						}
						else
							t= StringUtility.toArray( columnsName, separator, true);
						
						if( createTable && columnsInFirstLine)
						{
							DatabaseMetaData dbmd= conn.getMetaData();
							// Shadows the driver field and is used only to pick the dialect.
							String driver= dbmd.getDriverName().toLowerCase();
							StringBuilder sb= new StringBuilder( "create ");
							// The CACHED keyword is added only when the driver name points to
							// HSQLDB or H2.
							if( driver.indexOf( "hsql") != -1
									|| driver.indexOf( ".h2.") != -1)
								sb.append( " cached ");
							sb.append( " table ").append( tableName).append( " (");
							for( int i=0; i<t.length; i++)
							{
								if( i>0)
									sb.append( ",");
								// Every column is created as varchar with the length parsed from
								// its header cell.
								sb.append( t[i]).append( " varchar(").append( size.get(i)).append( ")");
							}
							if( pk.size() > 0)
							{
								sb.append( ", PRIMARY KEY(");
								for( int i=0; i<pk.size(); i++)
								{
									if( i>0)
										sb.append( ",");
									sb.append( pk.get(i));
								}
								sb.append(")");
							}
							sb.append( ")");
							if( debug)
								System.err.println( "SQL=[ "+sb.toString()+" ]");
							PreparedStatement ps= conn.prepareStatement( sb.toString());
							ps.executeUpdate();
							ps.close();
						}
						
						// Column order matches t with one placeholder per column: names "a,b" give
						// "insert into T (a,b) values(?,?)".
						StringBuilder sb= new StringBuilder( "insert into ");
						sb.append( tableName).append( " (").append( StringUtility.ToString( t, ",")).append( ") values(");
						for( int i=0; i<t.length; i++)
						{
							if( i>0)
								sb.append( ",");
							sb.append( "?");
						}
						sb.append( ")");
						if( debug)
							System.err.println( "SQL=[ "+sb.toString()+" ]");
						
						PreparedStatement ps= conn.prepareStatement( sb.toString());
						insert= ps;
						long t0= System.currentTimeMillis();
		
						String line;
						while( (line = br.readLine()) != null)
						{
							String[] tab= StringUtility.toArray( line, separator, true);
							int x= 1;
							// With a header, x numbers the parameters from 1 to idx.size(), and
							// tab[idx.get(i)] picks the source field. For header "id,,name", idx
							// is [0,2], so line "1,x,Bob" binds "1" and "Bob". A short line throws
							// and ends the pass through the catch below.
							for( int i=0; i<t.length; i++)
							{
								if( idx != null)
								{
									if( x <= idx.size())
										ps.setString( x++, tab[ idx.get(i)]);
								}
								else
									ps.setString( (i+1), tab[ i]);
							}
							total+= ps.executeUpdate();
							// Stops once the row count reaches max, so at most max rows are
							// inserted; zero or less means no limit.
							if( this.max > 0 && total >= this.max)
								break;
						}
						
						br.close();
						ps.close();
						t0= System.currentTimeMillis() - t0;
						if( debug)
							System.err.println( "Csv2Db: "+total+" records imported in table "+tableName+" in "+t0+" ms. ("+DateUtil.getPeriod( t0, false)+")");
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						if( br != null)
							try {br.close();} catch( IOException e) {}
						if( insert != null)
							try {insert.close();} catch( SQLException e) {}
						if( conn != null)
						{
							// The connection is released through sql.disconnect rather than
							// conn.close.
							try {sql.disconnect();} catch( Exception e) {}
						}
					}
					if( this.delete)
						file.delete();
				}
				else if( debug)
					System.err.println( "Csv2Db: file "+file.getAbsolutePath()+" not found");
				
				// A single pass skips the sleep entirely.
				if( once)
					break;
				
				try
				{
					if( debug)
						System.err.println( "Csv2Db: sleeping for "+timeout+" ms...");
					// An interrupt is swallowed, and the loop goes on while running is still true.
					Thread.sleep( timeout);
				}
				catch( Exception e) {}
			}
		}
		catch( Exception e) {}
	}
	
	/**
	 * Accepts a name wrapped in the database's identifier quote if the quote does not appear
	 * inside it, so with quote '"' the name "my col" passes. Otherwise the name must start with a
	 * letter or '_', and the rest must be letters, digits, '_' or the driver's extra name
	 * characters.
	 */
	private static boolean isColumnName( String name, DatabaseMetaData meta) throws SQLException
	{
		String quote= meta.getIdentifierQuoteString();
		if( quote != null && quote.trim().length() > 0 && name.length() > 2*quote.length()
				&& name.startsWith( quote) && name.endsWith( quote))
			return name.substring( quote.length(), name.length()-quote.length()).indexOf( quote) == -1;
		if( name.length() == 0 || !(Character.isLetter( name.charAt( 0)) || name.charAt( 0) == '_'))
			return false;
		String extra= meta.getExtraNameCharacters();
		for( int i=1; i<name.length(); i++)
		{
			char c= name.charAt( i);
			if( !Character.isLetterOrDigit( c) && c != '_' && (extra == null || extra.indexOf( c) == -1))
				return false;
		}
		return true;
	}

	/**
	 * Runs one pass on the caller's thread. once stays true afterwards, so any later run also
	 * stops after one pass.
	 */
	public void messageProcessed(File file)
	{
		setFilename( file.getAbsolutePath());
		setOnce( true);
		run();
	}

	
	///// Accessors
	
	public String getDriver()
	{
		return driver;
	}
	public void setDriver(String driver)
	{
		this.driver= driver;
	}
	public String getHost()
	{
		return host;
	}
	public void setHost(String host)
	{
		this.host= host;
	}
	public int getPort()
	{
		return port;
	}
	public void setPort(int port)
	{
		this.port= port;
	}
	public String getUser()
	{
		return user;
	}
	public void setUser(String user)
	{
		this.user= user;
	}
	public String getPassword()
	{
		return password;
	}
	public void setPassword(String password)
	{
		this.password= password;
	}
	public String getDataBase()
	{
		return dataBase;
	}
	public void setDataBase(String dataBase)
	{
		this.dataBase= dataBase;
	}
	public String getFilename()
	{
		return filename;
	}
	/**
	 * Read again at the start of every pass, so a change takes effect on the next pass.
	 */
	public void setFilename(String filename)
	{
		this.filename= filename;
	}
	public String getPollingDelay()
	{
		return pollingDelay;
	}
	public void setPollingDelay(String pollingDelay)
	{
		this.pollingDelay= pollingDelay;
	}
	public String getTableName()
	{
		return tableName;
	}
	public void setTableName(String tableName)
	{
		this.tableName= tableName;
	}
	public String getColumnsName()
	{
		return columnsName;
	}
	public void setColumnsName(String columnsName)
	{
		this.columnsName= columnsName;
	}
	public boolean isDebug()
	{
		return debug;
	}
	public void setDebug(boolean debug)
	{
		this.debug= debug;
	}
	public boolean isOnce()
	{
		return once;
	}
	public void setOnce(boolean once)
	{
		this.once= once;
	}
	public boolean isCleanup()
	{
		return cleanup;
	}
	public void setCleanup(boolean cleanup)
	{
		this.cleanup= cleanup;
	}
	public boolean isColumnsInFirstLine()
	{
		return columnsInFirstLine;
	}
	public void setColumnsInFirstLine(boolean columnsInFirstLine)
	{
		this.columnsInFirstLine= columnsInFirstLine;
	}
	public int getMax()
	{
		return max;
	}
	public void setMax(int max)
	{
		this.max= max;
	}
	public boolean isCreateTable()
	{
		return createTable;
	}
	public void setCreateTable(boolean createTable)
	{
		this.createTable= createTable;
	}
	public String getSeparator()
	{
		return separator;
	}
	public void setSeparator(String separator)
	{
		this.separator= separator;
	}
	public boolean isDelete()
	{
		return delete;
	}
	public void setDelete(boolean delete)
	{
		this.delete= delete;
	}
	public String getPropFile()
	{
		return propFile;
	}
	public void setPropFile(String propFile)
	{
		this.propFile= propFile;
	}
}
