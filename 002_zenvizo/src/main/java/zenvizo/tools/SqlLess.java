/*
 * Runs an interactive and scriptable JDBC console. main hands the command-line options to getOpts,
 * which turns most of them into console commands for executeSql, then console reads stdin lines,
 * keeps a history and sends each line to executeSql. executeSql handles built-in commands, such as
 * connection settings, metadata listings, export modes and script files, and passes anything else
 * to the database. Most commands that need a database first run executeSql("con") when the
 * connected flag is false. Every command shares the connection, the scratch statement, result-set
 * and metadata fields, the output writer and the export settings. Failures are caught in
 * executeSql and recorded in the error flag and the exception field; the read command uses these,
 * with breakOnError, to stop a script.
 */
package zenvizo.tools;

import bsh.Interpreter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.security.cert.X509Certificate;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import javax.sql.DataSource;

import zenvizo.connector.data.MessageQualifier;
import zenvizo.connector.data.ScreenQualifier;
import zenvizo.convert.BinaryHex;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.sql.TypeMap;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileUtility;
import zenvizo.util.HexaBytes;
import zenvizo.util.HexaString;
import zenvizo.util.Serialization;
import zenvizo.util.StringFormatter;
import zenvizo.util.StringParser;
import zenvizo.util.StringUtility;
import zenvizo.util.ZipUtility;

import org.gibello.zql.ZExp;
import org.gibello.zql.ZQuery;
import org.gibello.zql.ZqlParser;

/**
 * One instance holds a single connection plus scratch JDBC handles and flags that every command
 * reads and overwrites, so an instance serves one caller at a time.
 */
@ClassVersion( date={"15/06/2011","24/10/2011", "23/05/2012", "31/10/2013", "09/03/2015", "20/03/2015", "18/05/2017", "26/07/2017", "01/09/2020"},
               reason={"Added autocommit on/off command",
                       "add method for jsp console",
                       "add loadDataSource()",
                       "select handles Blob + bug fixed in csv header",
                       "bug fixed in backup : col name for each insert",
                       "generateXml",
                       "bug fixed : cmd case-independant + command host",
                       "bug fixed : PK in table description for exportsql",
                       "useZqlParser set to false by default"})

public class SqlLess
{
  // Because driver starts non-null, getDriver returns it at once and never guesses from the URL;
  // only helper mode starts with driver null.
  String driver        = "org.h2.Driver";
  String driverType    = "thin";
  String host          = "localhost";
  // Zero means no port was given: setDriver replaces it with a product default, and the mysql URL
  // built by connect leaves the port out while it is zero.
  int    port          = 0;
  String user          = "sa";
  String password      = "";
  String dataBase      = "ZenvizoRepository";
  // Set by the describe, index and use commands and kept afterwards, so later describe, dropall
  // and backup calls reuse the last catalog given.
  String catalog       = null;
  // Holds the last URL used or built; connect falls back to it when called with no argument.
  String url;
  Connection         conn;
  DatabaseMetaData   dbmd;
  // ps, st, rs and rsm are scratch handles: each command overwrites them, and nothing keeps an
  // earlier value.
  PreparedStatement  ps;
  Statement          st;
  ResultSet          rs;
  ResultSetMetaData  rsm;
  // Last command line, replayed by "." and printed by ".." in the console.
  String             prev;
  PrintWriter        out;
  boolean            quiet;
  boolean            exitFlag;
  // connected decides whether a command opens a connection first; driverLoaded tells connect
  // whether it still has to load the driver class.
  boolean            driverLoaded, connected;
  // standalone makes connect build file-based URLs for the hsql and h2 drivers instead of
  // host:port URLs.
  boolean            standalone, setDataBase;
  boolean            inConsole;
  // oramode and sybmode are never both true after any setter or command; they choose how the read
  // command joins file lines into statements, and with both false a trailing backslash joins
  // lines.
  boolean            oramode    = true;
  boolean            sybmode;
  // error is set by any failed command and cleared by read when it stops; with breakOnError true
  // the first failing statement ends the script.
  boolean            error;
  boolean            breakOnError = true;
  // Once the autocommit command has run, alter, update, use and plain SQL no longer commit by
  // themselves when autocommit is off.
  boolean            autocommitSet;
  JdbcResource       rsc;
  // Instance of the loaded driver class; connect goes down the DataSource path when it is a
  // DataSource and passes it to connect directly only for the '*' user case.
  Object             jdbcDriver;
  // Passed to setMaxRows by select; zero means no limit in JDBC.
  int                limit=0;
  String             jdbcSource;
  String             exportFile;
  // Zero means plain console output; the non-zero values are the XML, XML2, CSV and SQL constants
  // below. exportFile, when set, redirects select output to that file.
  int                exportType;
  // Column type written by backup in place of the binary types it recognises; the -blob option
  // changes it.
  String             blob = "LONGVARBINARY";
  // Makes backup write CREATE CACHED TABLE instead of CREATE TABLE.
  boolean            cachedFlag;
  static int         XML=1,XML2=2, CSV=3, SQL=4;
  boolean            mesureTime;
  boolean            useZqlParser = false;
  boolean            debug;
  boolean            helperMode;
  // Server name from -jbsrv; loadDataSource then reads that server's resources file instead of the
  // one under zenvizo.base.
  String             jbsrv;
  boolean            fromConsole;
  // Filled only by console sessions; it keeps the newest MAX_HISTORY lines, dropping the oldest
  // first.
  ArrayList<String>  history;
  int                MAX_HISTORY = 50;
  boolean            printHeader = true;
  // Last exception caught by executeSql, exposed through getException because executeSql itself
  // never throws.
  Exception          exception;
  // Prints each column as its own "name = value" line instead of a row on one line, and skips the
  // header.
  boolean            pstyle;

  public SqlLess()
  {
    // Writes to standard output with auto-flush, so every println appears at once.
    out = new PrintWriter(System.out,true);
  }


  public SqlLess(boolean helperMode)
  {
	    // Helper mode writes to standard error and clears the connection defaults, so getDriver
	    // can guess from the URL, setDriver's null checks fill per-driver defaults, and
	    // getConnection never connects on its own.
	    this.helperMode = helperMode;
	    out = new PrintWriter(System.err,true);
	    if (helperMode)
	    {
	    	driver   = null;
	    	host     = null;
	    	user     = null;
	    	password = null;
	    	dataBase = null;
	    	useZqlParser = false;
	    }
  }

  public SqlLess(PrintWriter pw)
  {
    out = pw;
  }

  
  public Exception getException()
  {
	  return exception;
  }
  
  private void addShutdownHook()
  {
	  Runtime.getRuntime().addShutdownHook(new SqlLessShutdownHook(this));
  }
  
  // Options run before the console, so a quit reached through them (for example -sql quit, or a
  // quit line in a file read by -f) sets exitFlag and skips the console. After the console ends,
  // the connection is closed and nulled, so the shutdown hook then finds nothing to close.
  public final static void main(String[] args)
  {
    SqlLess s = new SqlLess();
    // The hook closes any connection still open when the JVM exits, including after Ctrl-C while
    // the console is waiting.
    s.addShutdownHook();
    s.getOpts(args);
    if (s.exitFlag)
      return;
    if (! s.quiet)
      System.out.println("Welcome to SqlLess 2.0 - press '?' for help");
    s.inConsole = true;
    s.console();
    if (s.conn != null)
    {
      try
      {
        s.conn.close();
        s.conn = null;
        if (!s.quiet)
        	System.out.println("disconnected...");
      }
      catch(SQLException sx)
      {
    	sx.printStackTrace();
      }
    }
  }
  
  // Marks the driver as loaded and the session as connected so that no command tries to connect;
  // url and driver are left as they were.
  public void setConnection(Connection c)
  {
	  driverLoaded = true;
	  connected    = true;
	  conn         = c;
  }
  
  // Outside helper mode this connects on demand through the con command; a failed connect is only
  // printed by executeSql, so the result can still be null.
  public Connection getConnection()
  {
	  if (! helperMode && ! connected)
		  executeSql("con");
	  return conn;
  }
  
  public void disconnect()
  {
	  // Close errors are ignored, and the state always ends up disconnected.
	  if (conn != null)
	  {
		  try
		  {
			  conn.close();
		  }
		  catch(Exception e) {}
		  conn = null;
	  }
	  connected = false;
  }
  
  public void setHost(String s)
  {
	  host = s;
  }
  
  public String getHost()
  {
	  return host;
  }
  
  public void setPort(int s)
  {
	  port = s;
  }
  
  public int getPort()
  {
	  return port;
  }
  
  public void setUser(String s)
  {
	  user = s;
  }

  public String getUser()
  {
	  return user;
  }

  public void setUrl(String s)
  {
	  this.url = s;
  }

  public String getUrl()
  {
	  return url;
  }
  
  public void setDataBase(String s)
  {
	  dataBase = s;
  }
  
  public String getDataBase()
  {
	  return dataBase;
  }
  
  public void setPassword(String s)
  {
	  password = s;
  }
  
  public String getPassword()
  {
	  return password;
  }
  
  public void setDriverType(String s)
  {
	  driverType = s;
  }
  
  public String getDriverType()
  {
	  return driverType;
  }
  
  public void setOutput(PrintWriter pw)
  {
	  out = pw;
  }

  public PrintWriter getOutput()
  {
	  return out;
  }
  
  public void setJdbcResource(JdbcResource s)
  {
	  rsc = s;
  }

  public JdbcResource getJdbcResource()
  {
	  return rsc;
  }

  public boolean isHelperMode()
  {
	  return helperMode;
  }
  
  public void setHelperMode(boolean helperMode)
  {
	this.helperMode = helperMode;
  }

  public void setQuiet(boolean b)
  {
	  quiet = b;
  }

  public void setBreakOnError(boolean b)
  {
	  breakOnError = b;
  }

  public void setOramode(boolean b)
  {
	  oramode = b;
	  // Setting oramode to false leaves sybmode as it was; only true clears the other mode.
	  if (oramode)
		  sybmode = false;
  }

  public void setSybmode(boolean b)
  {
	  sybmode = b;
	  if (sybmode)
		  oramode = false;
  }
  

  public String getJdbcSource()
  {
	return jdbcSource;
  }

  public void setJdbcSource(String jdbcSource)
  {
	this.jdbcSource = jdbcSource;
  }
  
  public boolean isPstyle()
  {
	return pstyle;
  }


  public void setPstyle(boolean pstyle)
  {
	this.pstyle = pstyle;
  }

  // Options are handled left to right, and most become executeSql commands, so they apply in
  // order: host, user and similar options must come before -c or -C, which connect at once. The
  // help options print and return only when not quiet; when quiet they are skipped and parsing
  // goes on.
  public void getOpts(String[] args)
  {
    
    for (int i=0; i<args.length; i++)
    {
      // a trailing "-d" without a value falls through to the debug flag below
      if ((args[i].equals("-d") || args[i].equals("-driver") || args[i].equals("--driver")) && i < args.length-1)
      {
        executeSql("driver "+args[++i]);
      }
      else
      if (args[i].equals("-dt") || args[i].equals("-drivertype") || args[i].equals("--drivertype"))
      {
        if (i < args.length-1)
          driverType = args[++i];
      }
      else
      if (args[i].equals("-h") || args[i].equals("-host") || args[i].equals("--host"))
      {
        if (i < args.length-1)
          executeSql("host "+args[++i]);
      }
      else
      if (args[i].equals("-P") || args[i].equals("-port") || args[i].equals("--port"))
      {
        if (i < args.length-1)
          executeSql("port "+args[++i]);
      }
      else
      if (args[i].equals("-b") || args[i].equals("-base") || args[i].equals("--base"))
      {
        if (i < args.length-1)
          executeSql("base "+args[++i]);
      }
      else
      if (args[i].equals("-u") || args[i].equals("-user") || args[i].equals("--user"))
      {
        if (i < args.length-1)
          executeSql("user "+args[++i]);
      }
      else
      if (args[i].equals("-p") || args[i].equals("-pass") || args[i].equals("--password"))
      {
        if (i < args.length-1)
          executeSql("pass "+args[++i]);
      }
      else
      if (args[i].equals("-c"))
      {
        executeSql("con ");
      }
      else
      if (args[i].equals("-C"))
      {
        if (i < args.length-1)
        {
          // A URL of "-" becomes empty, so connect falls back to the stored url or builds one from
          // the driver, host, port and base settings.
          String url = args[++i];
          if ("-".equals(url))
        	  url = "";
          executeSql("con "+url);
        }
      }
      else
      if (args[i].equals("-f") || args[i].equals("-file") || args[i].equals("--file"))
      {
        // Storing the read command in prev lets "." in the console run the same file again.
        if (i < args.length-1)
          executeSql(prev = "read "+args[++i]);
      }
      else
      if (args[i].equals("-bsh"))
      {
          if (i < args.length-1)
        	  executeSql(prev = "bsh "+args[++i]);
      }
      else
      if (args[i].equals("-sql"))
      {
        if (i < args.length-1)
          executeSql(args[++i]);
      }
      else
      if (args[i].equals("-jbsrv"))
      {
        if (i < args.length-1)
          jbsrv = args[++i];
      }
      else
      if (args[i].equals("-out"))
      {
        if (i < args.length-1)
        {
          try
          {
            // From here on, all output from later options and from the console goes to this file,
            // opened with auto-flush.
            this.setOutput(new PrintWriter(new FileOutputStream(args[++i]),true));
          }
          catch(Exception e)
          {
              e.printStackTrace();
          }
        }
      }
      else
      if (args[i].equals("-q") || args[i].equals("--quiet"))
      {
        quiet = true;
      }
      else
      if (args[i].equals("-o") || args[i].equals("--oramode"))
      {
        oramode = true;
        sybmode = false;
      }
      else
      if (args[i].equals("-m") || args[i].equals("--sybmode"))
      {
        oramode = false;
        sybmode = true;
      }
      else
      if (args[i].equals("-s") || args[i].equals("--shellmode"))
      {
        oramode = false;
        sybmode = false;
      }
      else
      if (args[i].equals("-ie") || args[i].equals("--ignore"))
      {
        breakOnError = false;
      }
      else
      if (args[i].equals("-ds"))
      {
          if (i < args.length-1)
          {
        	  // The name gets a "jdbc/" prefix when it lacks one, so "-ds Repo" looks up
        	  // "jdbc/Repo".
        	  jdbcSource = args[++i];
        	  if (! jdbcSource.startsWith("jdbc/"))
        		  jdbcSource = "jdbc/"+jdbcSource;
        	  try
        	  {
        		  boolean ret = loadDataSource();
        		  // loadDataSource prints its own not-found message when not quiet, so this line
        		  // prints only in quiet mode.
        		  if (! ret && quiet)
        		  	System.err.println("JDBC source '"+jdbcSource+"' not found :-(");
        	  }
        	  catch(Exception ex)
        	  {
        		  ex.printStackTrace();
        	  }
          }
      }
      else
      if (args[i].equals("-blob"))
      {
        if (i < args.length-1)
        	blob = args[++i];
      }
      else
      if (args[i].equals("-cached"))
    	  cachedFlag = true;
      else if (args[i].equals("-nzq"))
          useZqlParser = false;
      else if (args[i].equals("-zq"))
          useZqlParser = true;
      else if (args[i].equals("-t"))
    	  mesureTime = true;
      else if (args[i].equals("-d"))
    	  debug = true;
      else if (args[i].equals("-pstyle"))
    	  pstyle = true;
      else
      if (args[i].equals("-?") || args[i].equals("-help") || args[i].equals("--help"))
      {
          if (! quiet)
          {
        	  printCmd();
        	  return;
          }
      }
      else
      if (args[i].equals("-con?"))
      {
    	  if (! quiet)
    	  {
    		  printJdbcUrl();
    		  return;
    	  }
      }
    }
  }
  
  // Looks up jdbcSource in the server's resources.xml, under zenvizo.base or, with -jbsrv, under
  // that server's repository. On a match the owning JdbcResource is stored and the driver is
  // loaded from it. Returns false when the source or the file's resources are missing.
  public boolean loadDataSource() throws Exception
  {
    // The ${...} placeholders are resolved from system properties by parseSystemProperty before
    // the path is used.
    String fn = "${zenvizo.base}${/}conf${/}resources.xml";
    if (jbsrv != null)
    	fn = "${zenvizo.home}${/}workV3${/}servers${/}"+jbsrv+"${/}repository${/}conf${/}resources.xml";
	File rscFile = new File(StringUtility.parseSystemProperty(fn));
	if (! quiet)
		System.err.println("read resource file : "+rscFile.getAbsolutePath());
	Resources rsc = (Resources) FileUtility.ReadFromXml(rscFile);
	boolean found = false;
	if (rsc != null)
	{
	// The labelled break stops at the first resource holding the JNDI name, so a duplicate name in
	// a later resource is never used.
	outer:
      for (int ii=0; ii<rsc.getJdbcResource().length; ii++)
      {
        for (int jj=0; jj<rsc.getJdbcResource()[ii].getJdbcSource().length; jj++)
        {
          if (rsc.getJdbcResource()[ii].getJdbcSource()[jj].getJndiName().equals(jdbcSource))
          {
        	found = true;
            setJdbcResource(rsc.getJdbcResource()[ii]);
            break outer;
          }
        }
      }
      if (found)
      {
    	// Runs setDriver with an empty line; since rsc is now set, setDriver takes the driver
    	// class from the resource and ignores the argument.
    	executeSql("driver");
    	return found;
      }
      if (! quiet)
      	System.err.println("JDBC source '"+jdbcSource+"' not found :-(");
      return found;
	}
	if (! quiet)
		System.err.println("no JDBC resource configured :-(");
	return found;
  }

  // Reads stdin until end of input or a line equal to quit or q, in any case. "." runs prev again,
  // ".." prints it. Lines starting with "h", except those starting with "host", are history
  // requests: "h" lists them, "hN" runs entry N. Blank lines are ignored and anything else goes to
  // executeSql.
  public void console()
  {
	fromConsole = true;
	history = new ArrayList<String>();
    BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
    try
    {
      String line = null;
      System.out.print("SQL> ");
      while( (line=stdin.readLine()) != null &&
             ! line.equalsIgnoreCase("quit") &&
             ! line.equalsIgnoreCase("q") )
      {
        // prev must be non-null; otherwise "." goes to executeSql as an ordinary command.
        if ( ".".equals(line) && prev != null)
          executeSql(prev);
        else
        if ( "..".equals(line) && prev != null)
          System.out.println(prev);
        else
        if (line.startsWith("h") && ! line.startsWith("host"))
        {
        	if ("h".equals(line))
        	{
        		for(int i=0; i<history.size(); i++)
        		{
        			// The history is numbered from 1, matching the numbers "hN" accepts.
        			System.out.println("-> "+(i+1)+" : "+history.get(i));
        		}
        	}
        	else
        	{
	            int idx;
	            try
	            {
	              // For "h3" the index is 3, which runs history.get(2). Running it through
	              // executeSql appends it to the history again. A non-numeric suffix makes
	              // parseInt throw, and the catch prints "no such history".
	              idx = Integer.parseInt(line.substring(1));
	              if (idx >= 1 && idx <= history.size())
	              {
	                line = history.get(idx-1);
	                System.out.println("-> "+line);
	                executeSql(line);
	                prev = line;
	              }
	              else
	              {
	                System.out.println(idx+": no such history ("+history.size()+")");
	              }
	            }
	            catch(Exception e)
	            {
	              System.out.println(line+": no such history ("+history.size()+")");
	            }
        	}
        }
        else
        if ( line.trim().length() == 0 )
        {
        }
        else
        {
          executeSql(line);
          // pstyle is kept out of prev so that "." does not toggle the mode back.
          if (! "pstyle".equalsIgnoreCase(line))
            prev = line;
          if (line.equalsIgnoreCase("quit"))
            return;
        }
        System.out.print("SQL> ");
      }
    }
    catch(IOException e) {}
  }
  
  public void printJdbcUrl()
  {
      out.println("  con(nect) [url]");
      out.println("    hsql:      jdbc:hsqldb:hsql://host:port/dataBase");
      out.println("    hsqlnosrv: jdbc:hsqldb:file:dataBase");
      out.println("    h2:        jdbc:h2:tcp://host:port/dataBase");
      out.println("    h2nosrv:   jdbc:h2:dataBase");
      out.println("    mysql:     jdbc:mysql://host[:port]/dataBase");
      out.println("    posgresql: jdbc:posgresql://host[:port]/dataBase");
      out.println("    oracle:    jdbc:oracle:thin:[user/pass]@host:port:dataBase");
      out.println("    sqlserver: jdbc:microsoft:sqlserver://host:port;databasename=dataBase");
      out.println("    odbc:      jdbc:odbc:dataBase[;UID=user;PWD=password]");
      out.println("    rmijdbc:   jdbc:rmi://host[:port]/jdbc:odbc:dataBase");
      out.println("    filemaker: jdbc:sequelink://host:port");
      out.println("    idb:       jdbc:idb:file.prp");
  }

  public void printCmd()
  {
	  printCmd(out);
  }
  
  // Writes to the given writer instead of out, so a caller can send the help text to its own
  // stream.
  public void printCmd(PrintWriter out)
  {
      out.println("Syntax:");
      out.println("  SqlLess -ds DataSource [-f sqlFile]");
      out.println("  SqlLess [-d driver][-h host][-P port][-b database][-u user][-p password][-c][-C url][-f sqlFile]");
      out.println();
      out.println("  Command at prompt:");
      out.println("  driver { hsql | hsqlnosrv | h2 | h2nosrv | mysql | posgresql | oracle | sqlserver | odbc | rmijdbc | filemaker | idb }");
      out.println("  drivertype { oci | thin } (Oracle only)");
      out.println("  host <hostName>");
      out.println("  port <portNumber>");
      out.println("  user <userName>");
      out.println("  pass <password>");
      out.println("  base <dataBaseName>");
      out.println("  con(nect) [url] (con? for JDBC URL samples)");
      out.println("  dis(connect)");
      out.println("  info : shows JDBC driver information");
      out.println("  show [type] [catalog] [schema] : lists tables in database");
      out.println("       set '-' for null value ; common usefull types are table,synonym");
      out.println("       use st command for 'show table' shortcut");
      out.println("  autocommit on/off");
      out.println("  d[escribe] [catalog] [schema] <tableName> : describes table");
      out.println("  r[ead] or execute <SQLfile> : read SQL commands from a file");
      out.println("  any SQL request...");
      out.println();
      out.println("  oramode : uses 'oracle' syntax (lines ends with ; )");
      out.println("  sybmode : uses sybase mode (request starts with GO )");
      out.println("  noheader | showheader : hides/shows columns header");
      out.println("  exportsql | exportxml | exportxml2 | exportcsv <export_filename> : writes results into a file");
      out.println("  unexport : display results in console");
      out.println("  backup");
      out.println("  bsh <file_name> : execute a bean shell file");
      out.println();
      out.println("  !mkdir <dir> : create a directory");
      out.println("  !rm < file> : remove a file");
      out.println("  !mv <srcFile> <destFile> : move a file");
      out.println("  !cp <srcFile> <destFile> : copy a file");
      out.println("  q(uit)");
  }

  // Dispatches one command line. The first token from StringParser is compared case-insensitively
  // with the built-in commands, and reste keeps the remaining text. Unknown commands are sent to
  // the database. Every exception is caught: SQL errors print code, state and message, others
  // print a stack trace, and both set error and exception. Only a command that completes is added
  // to the history.
  public void executeSql(String line)
  {
    // Leading spaces and one trailing semicolon are removed, so "  select 1;" becomes "select 1".
    while (line.startsWith(" "))
      line = line.substring(1);
    if (line.endsWith(";"))
      line = line.substring(0,line.length()-1);
    StringParser sp = new StringParser(line);
    String cmd = sp.nextToken();
    String reste = "";
    if (sp.hasMoreTokens())
      reste = sp.remains();
    long t0 = System.currentTimeMillis();
    try
    {
      // A "!" prefix sends the rest of the line to shellCommand, for example "!mkdir out".
      if (cmd.startsWith("!"))
        shellCommand(line.substring(1));
      else if (cmd.equalsIgnoreCase("quit"))
      {
    	exitFlag = true;
        return;
      }
      else if (cmd.equalsIgnoreCase("quit;"))
      {
    	exitFlag = true;
        return;
      }
      else if (cmd.equalsIgnoreCase("?"))
		  printCmd();
      else if (cmd.equalsIgnoreCase("con?"))
		  printJdbcUrl();
      else if (cmd.equalsIgnoreCase("oramode"))
      {
		  oramode = true;
		  sybmode = false;
      }
      else if (cmd.equalsIgnoreCase("sybmode"))
      {
          oramode = false;
          sybmode = true;
      }
      else if (cmd.equalsIgnoreCase("shellmode"))
      {
          oramode = false;
          sybmode = false;
      }
      else if (cmd.equalsIgnoreCase("ignore") || cmd.equalsIgnoreCase("ignore;"))
    	  breakOnError = false;
      else if (cmd.equalsIgnoreCase("noheader") || cmd.equalsIgnoreCase("nh"))
    	  printHeader = false;
      else if (cmd.equalsIgnoreCase("showheader") || cmd.equalsIgnoreCase("sh"))
    	  printHeader = true;
      else if (cmd.equalsIgnoreCase("read") || cmd.equalsIgnoreCase("r") || cmd.equalsIgnoreCase("execute"))
      {
        // The command word is cut by its length (1, 4 or 7 characters) and the rest trimmed, so
        // "read  a.sql" names the file "a.sql".
        if (cmd.equalsIgnoreCase("r"))
          line = line.substring(1).trim();
        else if (cmd.equalsIgnoreCase("read"))
            line = line.substring(4).trim();
        else line = line.substring(7).trim();
        String file = line;
        BufferedReader in = new BufferedReader(new FileReader(file));
        StringBuffer sb = new StringBuffer();
        while ((line=in.readLine())!=null)
        {
          // Lines starting with "#" or "--" are dropped before any joining takes place.
          if (line.startsWith("#") || line.startsWith("--"))
            continue;
          // Lines starting with "$" are skipped at an interactive console; otherwise they run
          // without the "$".
          if (line.startsWith("$"))
          {
            if (inConsole)
              continue;
            line = line.substring(1);
          }
          // In oramode, trimmed lines are joined with spaces until one ends with ';'. Comment
          // lines in between become empty and add nothing. "select *" then "from t;" gives "select
          // * from t;", and the nested executeSql removes the ';'.
          if (oramode)
          {
            line = line.trim();
            if (line.length()==0)
              continue;
            while (! line.endsWith(";"))
            {
              if (line.length()!=0)
                sb.append(line).append(" ");
              line = in.readLine();
              if (line == null)
                break;
              line = line.trim();
              if (line.startsWith("#") || line.startsWith("--"))
                line = "";
            }
            // When the first line already ends with ';', nothing was buffered and the line is used
            // as it is.
            if (sb.length()!=0)
            {
              sb.append(line);
              line = sb.toString().trim();
              sb = new StringBuffer();
            }
          }
          else
          if (sybmode)
          {
            line = line.trim();
            if (line.length()==0)
              continue;
            while (! line.equalsIgnoreCase("GO"))
            {
              if (line.length()!=0)
                sb.append(line).append(" ");
              line = in.readLine();
              if (line == null)
                break;
              line = line.trim();
              if (line.startsWith("#") || line.startsWith("--"))
                line = "";
            }
            if (sb.length()!=0)
            {
              line = sb.toString().trim();
              sb = new StringBuffer();
            }
          }
          else
          {
            // With both modes off, a trailing backslash joins the next line with no space added:
            // "sel\" then "ect 1" gives "select 1".
            while (line.endsWith("\\"))
            {
              sb.append(line.substring(0,line.length()-1));
              line = in.readLine();
              if (line == null)
                break;
            }
            if (sb.length()!=0)
            {
              sb.append(line);
              line = sb.toString();
              sb = new StringBuffer();
            }
          }
          if (line != null && line.trim().length()>0)
          {
            // Each assembled statement is echoed unless quiet, then run through executeSql, so a
            // script may itself contain read, bsh or mode-changing commands.
            if (! quiet)
              out.println("==> '"+line+"'");
            executeSql(line);
          }
          // The error flag is cleared here so that a later command in an outer script is not
          // stopped by this failure.
          if (error && breakOnError)
          {
            System.err.println("Got error - break");
            error = false;
            break;
          }
          // A quit inside the file stops reading, and exitFlag stays set for the caller.
          if (exitFlag)
            break;
        }
        in.close();
      }
      else
      if (cmd.equalsIgnoreCase("driver"))
      {
        setDriver(reste);
      }
      else
      if (cmd.equalsIgnoreCase("drivertype"))
      {
        setDriverType(reste);
      }
      else
      if (cmd.equalsIgnoreCase("host"))
      {
        // Only the next token is kept, unlike base, user and pass, which keep the whole remainder.
        host = sp.nextToken();
      }
      else
      if (cmd.equalsIgnoreCase("port"))
      {
        try
        {
          // A non-numeric port prints the parse error and keeps the previous port.
          port = Integer.parseInt(sp.nextToken());
        }
        catch(Exception e)
        {
          out.println(e.getMessage());
        }
      }
      else
      if (cmd.equalsIgnoreCase("base"))
      {
        // "-" stands for an empty value here and in user and pass, so "base -" clears the database
        // name.
        dataBase       = reste;
        if ("-".equals(dataBase))
        	dataBase = "";
        setDataBase = true;
      }
      else
      if (cmd.equalsIgnoreCase("user"))
      {
        user = reste;
        if ("-".equals(user))
        	user = "";
      }
      else
      if (cmd.equalsIgnoreCase("pass"))
      {
        password = reste;
        if (password.equals("-"))
            password = "";
      }
      else
      if (cmd.equalsIgnoreCase("con") || cmd.equalsIgnoreCase("connect"))
      {
        // An empty remainder makes connect reuse url or build one from the stored settings.
        connect(reste);
      }
      else
      if (cmd.equalsIgnoreCase("dis") || cmd.equalsIgnoreCase("disconnect"))
      {
        if (conn != null)
        {
          conn.close();
          conn = null;
          connected = false;
          out.println("disconnected...");
        }
        else
          out.println("Not connected...");
      }
      else
      if (cmd.equalsIgnoreCase("catalog"))
      {
    	// Automatic connecting is done through executeSql, so if the connection fails, the error
    	// is printed there and conn may be null when the next line runs.
    	if (! connected)
    		executeSql("con");
        this.dbmd = conn.getMetaData();
        rs = this.dbmd.getCatalogs();
        while (rs.next())
        {
          out.println(rs.getString(1));
        }
        rs.close();
      }
      else
      if (cmd.equalsIgnoreCase("show") || cmd.equalsIgnoreCase("st") || cmd.equalsIgnoreCase("st*"))
      {
    	if (! connected)
    	  executeSql("con");
        // Arguments are type, catalog and schema, with "-" meaning null: "show table,view -
        // PUBLIC" asks for types TABLE and VIEW in schema PUBLIC of any catalog.
        String[] type = null;
        if (sp.hasMoreTokens())
        {
          String t = sp.nextToken();
          if (! "-".equals(t))
            type = StringUtility.toArray(t.toUpperCase(),",");
        }
        String catalog = null;
        if (sp.hasMoreTokens())
          catalog = sp.nextToken();
        if ("-".equals(catalog))
          catalog = null;
        String schema = null;
        if (sp.hasMoreTokens())
          schema = sp.nextToken();
        if ("-".equals(schema))
          schema = null;
        // st and st* ignore any type argument and list only TABLE entries.
        if (cmd.equalsIgnoreCase("st") || cmd.equalsIgnoreCase("st*"))
          type = StringUtility.toArray("TABLE",",");
        if (debug)
        {
          System.err.println("showing catalog ["+catalog+"] schema ["+schema+"]");
          if (type != null)
          {
            for (int i=0; i<type.length; i++)
              System.err.println("showing type ["+type[i]+"]");
          }
        }
        this.dbmd = conn.getMetaData();
        rs = this.dbmd.getTables(catalog,schema,null,type);
        rsm = rs.getMetaData();
        while (rs.next())
        {
          // Columns 3, 4 and 5 of getTables are the table name, table type and remarks in the JDBC
          // layout.
          String tname = rs.getString(3);
          String ttype = rs.getString(4);
          String remarks = rs.getString(5);
          if (remarks == null)
            remarks = "";
          String count = "";
          // For st*, each table row gets a count(*) query; 1 gives " (1 row)", 5 gives " (5 rows)"
          // and 0 gives " (0 row)". Any failure leaves the count blank.
          if (cmd.equalsIgnoreCase("st*") && "table".equalsIgnoreCase(ttype))
          {
            try
            {
              Statement stmt = conn.createStatement();
              ResultSet rs2 = stmt.executeQuery("select count(*) from "+tname);
              if (rs2.next())
              {
                int row = rs2.getInt(1);
                count = " ("+row+" row";
                if (row>1)
                  count += "s";
                count += ")";
              }
              rs2.close();
              stmt.close();
            }
            catch(Exception e){}
          }
          out.println(ttype+" "+tname+" "+remarks+count);
        }
        rs.close();
      }
      else if (cmd.equalsIgnoreCase("schema"))
      {
          if (! connected)
              executeSql("con");
          this.dbmd = conn.getMetaData();
          rs = this.dbmd.getSchemas();
          while (rs.next())
          {
            out.println(rs.getString(1));
          }
          rs.close();
      }
      else
      if (cmd.equalsIgnoreCase("types") || cmd.equalsIgnoreCase("types;"))
      {
    	if (! connected)
    		executeSql("con");
        this.dbmd = conn.getMetaData();
        rs = this.dbmd.getTypeInfo();
        rsm = rs.getMetaData();
        int max = rsm.getColumnCount();
        max = 6;
        // Prints columns 1, 2, 3 and 6 of getTypeInfo, which JDBC defines as type name, SQL type
        // code, precision and create parameters.
        out.print(StringFormatter.printf(rsm.getColumnName(1),"%-30s"));
        out.print(StringFormatter.printf(rsm.getColumnName(2),"%4s"));
        out.print(" ");
        out.print(StringFormatter.printf(rsm.getColumnName(3),"%10s"));
        out.print(" ");
        out.println(rsm.getColumnName(6));
        while (rs.next())
        {
          out.print(StringFormatter.printf(rs.getString(1),"%-30s"));
          out.print(StringFormatter.printf(rs.getString(2),"%4s"));
          out.print(" ");
          out.print(StringFormatter.printf(rs.getString(3),"%10s"));
          out.print(" ");
          String s = rs.getString(6);
          if (s == null)
            s = "";
          out.println(StringFormatter.printf(s,"%10s"));
        }
        rs.close();
      }
      else
      if (cmd.equalsIgnoreCase("describe") || cmd.equalsIgnoreCase("d"))
      {
    	if (! connected)
    		executeSql("con");
        // Arguments are "[table] [catalog] [schema] name", read from the left while more tokens
        // remain, so "d - PUBLIC T1" gives catalog null, schema PUBLIC and table T1. The catalog
        // goes into the field and stays for later commands.
        String p = sp.nextToken();
        String schema=null;
        if (sp.hasMoreTokens() && p.equals("table"))
          p = sp.nextToken();
        if (sp.hasMoreTokens())
        {
          catalog    = p;
          if ("-".equals(catalog))
        	  catalog = null;
          p = sp.nextToken();
        }
        if (sp.hasMoreTokens())
        {
          schema = p;
          if ("-".equals(schema))
            schema = null;
          p = sp.nextToken();
        }
        if (debug)
          System.err.println("-> catalog=["+catalog+"] schema=["+schema+"] table=["+p+"]");
        // The full flag adds remarks as a seventh entry; the first entries are name, type, size
        // and decimal digits.
        ArrayList<String[]> info = describeTable(catalog,schema,p,true);
        out.println("TABLE "+p+" ("+info.size()+" columns) -----------------------------------------");
        out.println("### Field                Type                Null   PK   Description");
        for (int i=0; i<info.size(); i++)
        {
          String idx = ""+(i+1);
          while (idx.length()<3)
            idx = " "+idx;
          String[] row = info.get(i);
          out.print(idx+" ");
          out.print(StringFormatter.printf(row[0],"%-20s"));
          out.print(" ");
          // Size and digits are added to the type: "DECIMAL", "10", "2" prints "DECIMAL(10,2)",
          // and a digits value of "0" or null prints "DECIMAL(10)".
          if (row[2] != null)
          {
            row[1] += "("+row[2];
            if (row[3] != null && ! "0".equals(row[3]))
              row[1] += ","+row[3];
            row[1] += ")";
          }
          out.print(StringFormatter.printf(row[1],"%-20s"));
          out.print(" ");
          out.print("0".equals(row[4])?"NO ":"YES");
          out.print("   "+row[5]);
          out.print("   "+(row[6]==null?"":row[6]));
          out.println();
        }
        out.flush();
        this.dbmd = conn.getMetaData();
        // In debug mode one row of the table is fetched only to print each column's class together
        // with the Java class TypeMap chooses for its precision and scale.
        if (debug)
        {
        	PreparedStatement ps = conn.prepareStatement("select * from "+p,ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
        	ps.setMaxRows(1);
        	rs = ps.executeQuery();
        	ResultSetMetaData metaData = rs.getMetaData();
        	int cols = metaData.getColumnCount();
        	for (int i=0; i<cols; i++)
        	{
        		String rowName = metaData.getColumnName(i+1);
        		String rowLabel = metaData.getColumnLabel(i+1);
        		String colTypeName = metaData.getColumnTypeName(i+1);
        		String cn = metaData.getColumnClassName(i+1);
        		int scale = metaData.getScale(i+1);
        		int prec  = metaData.getPrecision(i+1);
        		String className = TypeMap.getJavaClassName(cn,prec,scale);
        		System.err.println("ROW ["+rowName+"] ["+rowLabel+"]: cn=["+cn+"] prec="+prec+" scale="+scale+" className="+className);
        	}
        	rs.close();
        	ps.close();
        }
      }
      else if (cmd.equalsIgnoreCase("index") || cmd.equalsIgnoreCase("di"))
      {
          if (! connected)
        	  executeSql("con");
          // Arguments are parsed as in describe, and the catalog field is updated the same way.
          String p = sp.nextToken();
          String schema=null;
          if (sp.hasMoreTokens() && p.equals("table"))
            p = sp.nextToken();
          if (sp.hasMoreTokens())
          {
            catalog    = p;
        	if ("-".equals(catalog))
        	  catalog = null;
            p = sp.nextToken();
          }
          if (sp.hasMoreTokens())
          {
            schema = p;
        	if ("-".equals(schema))
        	  schema = null;
            p = sp.nextToken();
          }
          if (debug)
            System.err.println("-> catalog=["+catalog+"] schema=["+schema+"] table=["+p+"]");
          ArrayList<String[]> info = describeTableIndex(catalog,schema,p);
          out.println("INDEX of TABLE "+p+" -----------------------------------------");
          out.println("### Index                          Column");
          for (int i=0; i<info.size(); i++)
          {
            String idx = ""+(i+1);
            while (idx.length()<3)
              idx = " "+idx;
            String[] row = info.get(i);
            if (row[0] == null)
              row[0] = "";
            out.print(idx+" ");
            out.print(StringFormatter.printf(row[0],"%-30s"));
            out.print(" ");
            out.print("   "+row[1]);
            out.println();
          }
          out.flush();
      }
      else
      if (cmd.equalsIgnoreCase("select") || cmd.equalsIgnoreCase("explain"))
      {
        // The whole line, including the command word, is the query, so "explain ..." is sent as
        // typed.
        select(line);
      }
      else if (cmd.startsWith("pg:"))
      {
          // "pg:10:5 select * from t" gives start 10, count 5 and query "select * from t",
          // rewritten by getPaginatedRequest for the connected product. Missing or non-numeric
          // parts throw and are reported by the catch.
          String[] tab = StringUtility.toArray(cmd,":");
          int start = Integer.parseInt(tab[1]);
          int count = Integer.parseInt(tab[2]);
          if (! connected)
        	  executeSql("con");
          DatabaseMetaData dbmd = conn.getMetaData();
          String dbName = dbmd.getDatabaseProductName();
          out.println("--> dbName=["+dbName+"]");
          String pagin = getPaginatedRequest(reste,dbName,start,count);
          out.println("--> [ " + pagin + " ]");
          // The ZQL parser is switched off for this select and switched back after it, since the
          // rewritten query is not plain SQL.
          boolean b = useZqlParser;
          useZqlParser = false;
          select(pagin);
          useZqlParser = b;
      }
      else
      if (cmd.equalsIgnoreCase("csv"))
      {
    	// Prints every column of getTypeInfo, separated by ';', with a header line of column
    	// names; nulls print as empty.
    	if (! connected)
          executeSql("con");
        this.dbmd = conn.getMetaData();
        rs = this.dbmd.getTypeInfo();
        rsm = rs.getMetaData();
        int max = rsm.getColumnCount();
        for (int i=0; i<max; i++)
        {
          if (i>0) out.print(";");
          out.print(rsm.getColumnName(i+1));
        }
        out.println();
        while (rs.next())
        {
          for (int i=0; i<max; i++)
          {
            if (i>0) out.print(";");
            String s = rs.getString(i+1);
            if (s==null) s = "";
            out.print(s);
          }
          out.println();
        }
        rs.close();
      }
      else
      if (cmd.equalsIgnoreCase("autocommit"))
      {
    	if (! connected)
          executeSql("con");
        // Only "on" and "off" are accepted; other values do nothing. Either one sets
        // autocommitSet, which ends the automatic commits after each statement.
        String p = sp.nextToken();
        if (p.equals("on"))
        {
          conn.setAutoCommit(true);
    	  autocommitSet = true;
	      out.println("Done. Return=1");
        }
        else
        if (p.equals("off"))
        {
          conn.setAutoCommit(false);
    	  autocommitSet = true;
	      out.println("Done. Return=0");
        }
      }
      else
      if (cmd.equalsIgnoreCase("zql"))
      {
        // The parser needs a closing ';', so one is added before the select list, FROM, WHERE and
        // ORDER BY parts are printed.
        reste = reste.trim();
        if (! reste.endsWith(";"))
          reste = reste +";";
        out.println("--> [ " + reste + " ]");
        try
        {
          ZqlParser zqlParser = new ZqlParser();
          zqlParser.initParser(new ByteArrayInputStream(reste.getBytes()));
          ZQuery zquery = (ZQuery) zqlParser.readStatement();
          String select = zquery.getSelect().toString();
          String from = zquery.getFrom().toString();
          ZExp where = zquery.getWhere();
          Vector orderBy = zquery.getOrderBy();
          out.println("Select  = [ " + select + " ]");
          out.println("From    = [ " + from   + " ]");
          out.println("Where   = [ " + where  + " ]");
          out.println("OrderBy = [ " + orderBy + " ]");
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }
      else
      if (cmd.equalsIgnoreCase("backup"))
      {
        backup(reste);
      }
      else
      if (cmd.equalsIgnoreCase("pstyle"))
      {
    	pstyle = ! pstyle;
    	out.println("pstyle mode is "+pstyle);
      }
      else
      if (cmd.equalsIgnoreCase("exportsql"))
      {
        // The export commands only set the mode and target; the next select uses them. With no
        // file name, the chosen format goes to the console.
        exportType = SQL;
        exportFile = sp.nextToken();
      }
      else
      if (cmd.equalsIgnoreCase("unexport"))
      {
      	// Returns select to plain console output.
      	exportType = 0;
      	exportFile = null;
      }
      else
      if (cmd.equalsIgnoreCase("exportxml"))
      {
        exportType = XML;
        exportFile = sp.nextToken();
      }
      else
      if (cmd.equalsIgnoreCase("exportxml2"))
      {
        exportType = XML2;
        exportFile = sp.nextToken();
      }
      else
      if (cmd.equalsIgnoreCase("exportcsv"))
      {
        exportType = CSV;
        exportFile = sp.nextToken();
      }
      else
      if (cmd.equalsIgnoreCase("info") || cmd.equalsIgnoreCase("info;"))
      {
    	  if (! connected)
              executeSql("con");
          DatabaseMetaData dbmd = conn.getMetaData();
          out.println("DatabaseProductName="+dbmd.getDatabaseProductName());
          out.println("DatabaseProductVersion="+dbmd.getDatabaseProductVersion());
          out.println();
          out.println("Driver="+driver);
          out.println("DriverName="+dbmd.getDriverName());
          out.println("DriverVersion="+dbmd.getDriverVersion());
          out.println("DriverMajorVersion="+dbmd.getDriverMajorVersion());
          out.println("DriverMinorVersion="+dbmd.getDriverMinorVersion());
          out.println("readOnly="+dbmd.isReadOnly());
          out.println("Keywords="+dbmd.getSQLKeywords());
          out.println("AutoCommit="+conn.getAutoCommit());
          out.println("URL="+dbmd.getURL());
          out.println();
      }
      else
      if (cmd.equalsIgnoreCase("alter"))
      {
    	if (! connected)
    		executeSql("con");
        // alter uses execute because DDL returns no update count; it commits only when autocommit
        // is off and was never set by the autocommit command.
        ps = conn.prepareStatement(line);
        boolean ret = ps.execute();
        if (! autocommitSet && ! conn.getAutoCommit())
          conn.commit();
        ps.close();
        if (! quiet)
          out.println("Done. Return="+ret);
      }
      else
      if (cmd.equalsIgnoreCase("update"))
      {
    	if (! connected)
    		executeSql("con");
        ps = conn.prepareStatement(line);
        int ret = ps.executeUpdate();
        if (! autocommitSet && ! conn.getAutoCommit())
          conn.commit();
        ps.close();
        if (! quiet)
          out.println("Done. Return="+ret);
      }
      else
      if (cmd.equalsIgnoreCase("use"))
      {
    	if (! connected)
    		executeSql("con");
        // The token after "use" is kept as the current catalog before the statement runs.
        catalog = sp.nextToken();
        ps = conn.prepareStatement(line);
        int ret = ps.executeUpdate();
        if (! autocommitSet && ! conn.getAutoCommit())
          conn.commit();
        ps.close();
        if (! quiet)
          out.println("Done. Return="+ret);
      }
      else
      if (cmd.equalsIgnoreCase("limit"))
      {
    	// "limit" alone resets the row cap to zero, which means no limit.
    	if (sp.hasMoreTokens())
          limit = Integer.parseInt(sp.nextToken());
        else
          limit = 0;
      }
      else
      if (cmd.equalsIgnoreCase("bsh"))
      {
          beanShell(reste);
      }
      else if (cmd.equalsIgnoreCase("xml"))
      {
          // The XML description is printed on standard output, not on out.
          String xml = generateXml(reste,"root","parameters");
          System.out.println();
          System.out.println(xml);
          System.out.println();
      }
      else if (cmd.equalsIgnoreCase("runscript"))
      {
          if (! connected)
              executeSql("con");
          // The statement runs RUNSCRIPT FROM; a ".gz" file is first unzipped to a temporary file,
          // which the finally block deletes.
          st = conn.createStatement();
          File f = new File(reste);
          if (f.exists())
          {
              String filepath = f.getAbsolutePath();
              File tmp = null;
              if (f.getName().endsWith(".gz"))
              {
                  tmp = File.createTempFile("tmp_",".sql");
                  ZipUtility.Gunzip(f,tmp);
                  filepath = tmp.getAbsolutePath();
              }
              try
              {
                  st.execute("RUNSCRIPT FROM '"+filepath+"'");
                  st.close();
                  if (! quiet)
                      out.println("Done.");
              }
              finally
              {
                  if (tmp != null)
                      tmp.delete();
              }
          }
          else
          {
              out.println("file "+f.getAbsolutePath()+" not found");
          }
      }
      else
      if (cmd.equalsIgnoreCase("dropall"))
      {
          if (! connected)
              executeSql("con");
          String[] type = {"TABLE"};
          this.dbmd = conn.getMetaData();
          // Drops every TABLE in the current catalog, one at a time; a drop that fails, for
          // example because of a reference from another table, is skipped without a message.
          rs = this.dbmd.getTables(catalog,null,null,type);
          rsm = rs.getMetaData();
          Statement stmt = conn.createStatement();
          while (rs.next())
          {
              String tname = rs.getString(3);
              try
              {
                stmt.executeUpdate("drop table "+tname);
                out.println("table "+tname+" dropped");
              }
              catch(Exception e)
              {
              }
          }
          rs.close();
          stmt.close();
      }
      else if (cmd.equalsIgnoreCase("script"))
      {
          if (! connected)
              executeSql("con");
          DatabaseMetaData m = conn.getMetaData();
          String db = m.getDatabaseProductName();
          st = conn.createStatement();
          File f = new File(reste);
          boolean b;
          // When the product name contains "h2" the statement is "SCRIPT TO 'path'", otherwise
          // "SCRIPT 'path'".
          if (db.toLowerCase().indexOf("h2") != -1)
        	  b = st.execute("SCRIPT TO '"+f.getAbsolutePath()+"'");
          else
        	  b = st.execute("SCRIPT '"+f.getAbsolutePath()+"'");
          st.close();
          if (! quiet)
              out.println("Done - SCRIPT command returns "+b);
      }
      else if (cmd.equalsIgnoreCase("exec"))
      {
          if (! connected)
              executeSql("con");
          st = conn.createStatement();
          // Any statement text is run with execute; the printed boolean is true when it produced a
          // result set.
          boolean b = st.execute(reste);
          st.close();
          if (! quiet)
              out.println("Done - execute '"+reste+"' command returns "+b);
      }
      else if (cmd.equalsIgnoreCase("query"))
      {
          if (! connected)
              executeSql("con");
          st = conn.createStatement();
          rs = st.executeQuery(reste);
          rsm = rs.getMetaData();
          for (int i=1; i<=rsm.getColumnCount(); i++)
          {
              if (i > 1 && i < rsm.getColumnCount())
                  out.print(" - ");
              out.print(rsm.getColumnName(i));
          }
          out.println();
          while (rs.next())
          {
              for (int i=1; i<=rsm.getColumnCount(); i++)
              {
                  if (i > 1 && i < rsm.getColumnCount())
                      out.print(" - ");
                  out.print(rs.getString(i));
              }
              out.println();
          }
          rs.close();
          st.close();
      }
      else
      if (cmd.length()>0)
      {
    	if (! connected)
    		executeSql("con");
        // A line starting with "@" runs as a query through select. A "*" prefix uses execute and
        // reports 1 for a result set and 0 otherwise; any other line uses executeUpdate and
        // reports the update count.
        if (line.startsWith("@"))
          select(line.substring(1));
        else
        {
          st = conn.createStatement();
          int ret;
          if (line.startsWith("*"))
          {
              boolean b = st.execute(line.substring(1));
              ret = b ? 1 : 0;
          }
          else ret = st.executeUpdate(line);
          // Commits only when autocommit is off and the autocommit command has not been used in
          // this session.
          if (! autocommitSet && ! conn.getAutoCommit())
            conn.commit();
          st.close();
          if (! quiet)
            out.println("Done. Return="+ret);
        }
      }
      if (fromConsole)
      {
    	  // Only lines typed at the console are stored, and each is stored after it ran; the
    	  // oldest entry goes once there are more than MAX_HISTORY.
    	  history.add(line);
    	  if (history.size() > MAX_HISTORY)
    		  history.remove(0);
      }
    }
    catch(SQLException s)
    {
  	  exception = s;
      out.println("GOT SQL error after "+(System.currentTimeMillis()-t0)+" ms.");
      out.println("SQL error  : "+s.getErrorCode());
      out.println("SQL state  : "+s.getSQLState());
      out.println("SQL message: "+s.getMessage());
      out.println("SQL message: "+s.toString());
      out.println("SQL cmd    : [ "+line+" ]");
      error = true;
      if (debug)
    	  s.printStackTrace(out);
    }
    catch(Exception e)
    {
  	  exception = e;
      e.printStackTrace(out);
      error = true;
    }
    if (mesureTime)
    	out.println("Done in " + (System.currentTimeMillis()-t0) + " ms.");
  }

  // In XML and XML2 modes, string characters below 32 become "#code;", so a tab (9) becomes "#9;".
  // Only XML also escapes &, < and >, since XML2 wraps values in CDATA. SQL mode doubles quotes,
  // and in console mode object arrays are joined with " - ".
  private String toString(Object o)
  {
    if (exportType == XML || exportType == XML2)
    {
      if (o instanceof String)
      {
        String s = (String)o;
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<s.length(); i++)
        {
          int c = s.charAt(i);
          if (c < 32)
            sb.append("#"+c+";");
          else if (exportType == XML && c == '&')
            sb.append("&amp;");
          else if (exportType == XML && c == '<')
            sb.append("&lt;");
          else if (exportType == XML && c == '>')
            sb.append("&gt;");
          else
            sb.append(s.charAt(i));
        }
        return sb.toString();
      }
      else return o.toString();
    }
    else
    if (exportType == SQL)
    {
      return addQuote(o.toString());
    }
    else 
    if (o.getClass().isArray())
    {
        StringBuilder sb = new StringBuilder();
        Object[] tab = (Object[]) o;
        for (int i=0; i<tab.length; i++)
        {
          if (i>0)
        	sb.append(" - ");
          sb.append(tab[i]);
        }
        return sb.toString();
    }
    else return o.toString();
  }

  // "O'Neil" becomes "O''Neil"; null and strings without quotes are returned as they came.
  private String addQuote(String s)
  {
    if (s != null && s.indexOf("'") != -1)
    {
      StringBuffer sb = new StringBuffer();
      for (int i=0; i<s.length(); i++)
      {
        if (s.charAt(i) == '\'')
          sb.append("''");
        else
          sb.append(s.charAt(i));
      }
      return sb.toString();
    }
    return s;
  }
  
  // Supports mkdir, mv, rm and cp; any other word does nothing. The boolean results of mkdirs,
  // renameTo and delete are ignored, and exceptions only print a message on standard error.
  private void shellCommand(String line)
  {
	try
	{
	  StringParser sp = new StringParser(line);
	  String cmd = sp.nextToken();
	  if ("mkdir".equals(cmd))
      {
	    File dir = new File(sp.nextToken());
		dir.mkdirs();
      }
	  else if ("mv".equals(cmd))
      {
	    File file = new File(sp.nextToken());
		file.renameTo(new File(sp.nextToken()));
      }
	  else if ("rm".equals(cmd))
      {
	    File file = new File(sp.nextToken());
	    file.delete();
      }
	  else if ("cp".equals(cmd))
      {
	    File src  = new File(sp.nextToken());
	    File dest = new File(sp.nextToken());
        FileUtility.CopyFile(src,dest);
      }
	}
	catch(Exception e)
	{
      System.err.println("Error in cmd "+line+" ("+e.getMessage()+")");
	}
  }

  // An explicit driver class wins. Otherwise it is guessed from the URL prefix, for example
  // "jdbc:h2:" gives the H2 driver, and saved in driver. An unknown prefix returns null.
  public String getDriver()
  {
	if (driver != null)
		return driver;
	if (url == null)
		return null;
    if (url.startsWith("jdbc:mysql:"))
      driver = "org.gjt.mm.mysql.Driver";
    else if (url.startsWith("jdbc:hsql:"))
      driver = "org.hsqldb.jdbcDriver";
    else if (url.startsWith("jdbc:h2:"))
      driver = "org.h2.Driver";
    else if (url.startsWith("jdbc:oracle:"))
      driver = "oracle.jdbc.driver.OracleDriver";
    else if (url.startsWith("jdbc:sqlserver:"))
      driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    else if (url.startsWith("jdbc:microsoft:sqlserver:"))
      driver = "com.microsoft.jdbc.sqlserver.SQLServerDriver";
    else if (url.startsWith("jdbc:postgresql:"))
        driver = "org.postgresql.Driver";
    else if (url.startsWith("jdbc:sybase:"))
        driver = "com.sybase.jdbc3.jdbc.SybDriver";
    return driver;
  }
	  
  // With a JDBC resource set, its driver class is used and the argument ignored. Otherwise a
  // keyword becomes a class name and fills a port default when port is zero and a user or password
  // when they are null; any other word is taken as a class name. The class is then instantiated.
  public void setDriver(String line) throws Exception
  {
    StringParser sp = new StringParser(line);
    String p;
    if (rsc != null)
      p = rsc.getDriver();
    else
    {
      p = sp.nextToken();
      if (p.equalsIgnoreCase("hsql"))
      {
        p = "org.hsqldb.jdbcDriver";
        if (port == 0)
          port = 4002;
        if (user == null)
          user = "sa";
        if (password == null)
          password = "";
      }
      else
      if (p.equalsIgnoreCase("hsqlnosrv"))
      {
        p = "org.hsqldb.jdbcDriver";
        standalone = true;
        if (user == null)
          user = "sa";
        if (password == null)
          password = "";
      }
      else
      if (p.equalsIgnoreCase("h2"))
      {
        p = "org.h2.Driver";
        if (port == 0)
          port = 4002;
        if (user == null)
          user = "sa";
        if (password == null)
          password = "";
      }
      else
      if (p.equalsIgnoreCase("h2nosrv"))
      {
        p = "org.h2.Driver";
        standalone = true;
        if (user == null)
          user = "sa";
        if (password == null)
          password = "";
      }
      else
      if (p.equalsIgnoreCase("mysql"))
      {
        p = "org.gjt.mm.mysql.Driver";
        if (user==null)
          user="";
        if (port == 0)
          port = 3306;
      }
      else
      if (p.equalsIgnoreCase("odbc"))
        p = "sun.jdbc.odbc.JdbcOdbcDriver";
      else
      if (p.equalsIgnoreCase("rmijdbc"))
        p = "org.objectweb.rmijdbc.Driver";
      else
      if (p.equalsIgnoreCase("oracle"))
      {
        p = "oracle.jdbc.driver.OracleDriver";
        if (port == 0)
            port = 1521;
        if (user == null)
          user = "scott";
        if (password == null)
          password = "tiger";
      }
      else
        if (p.equalsIgnoreCase("sybase"))
        {
          p = "com.sybase.jdbc3.jdbc.SybDriver";
          if (port == 0)
        	  port = 5000;
          if (user == null)
            user = "sa";
          if (password == null)
            password = "";
        }
      else
      if (p.equalsIgnoreCase("sqlserver"))
      {
        p = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
          if (port == 0)
              port = 1433;
      }
      else
      if (p.equalsIgnoreCase("sqlserverold"))
      {
        p = "com.microsoft.jdbc.sqlserver.SQLServerDriver";
          if (port == 0)
              port = 1433;
      }
      else
      if (p.equalsIgnoreCase("filemaker"))
      {
        p = "com.ddtek.jdbc.sequelink.SequeLinkDriver";
        if (port == 0)
            port = 2399;
      }
      else
      if (p.equalsIgnoreCase("idb"))
        p = "com.lutris.instantdb.jdbc.idbDriver";
      else
      if(p.equalsIgnoreCase("postgresql") || p.equalsIgnoreCase("postgre"))
      {
        p = "org.postgresql.Driver";
        if (port == 0)
            port = 5432;
      }
    }
    try
    {
      // driver is assigned before loading, so a class that fails to load still replaces the
      // previous name, and driverLoaded keeps its previous value.
      driver       = p;
      jdbcDriver   = Class.forName(driver).newInstance();
      if (! quiet)
      	out.println("Driver "+driver+" ("+((jdbcDriver instanceof javax.sql.DataSource)?"(DataSource)":"(Driver)")+") loaded ");
      driverLoaded = true;
    }
    catch(Exception e)
    {
      out.println(e.getMessage());
    }
  }

  public void connect() throws Exception
  {
	  connect(null);
  }
  
  // Connects in one of three ways: a DataSource configured from the matching jdbc-source,
  // DriverManager with properties from that jdbc-source, or a URL that is given or built from the
  // settings. Any open connection is closed before the new one is opened.
  public void connect(String line) throws Exception
  {
	if (line == null || line.length() == 0)
	  line = url;
	if (line == null)
	  line = "";
	// With no driver class loaded or set, one is guessed from url; connect then loads it by
	// reflection, and a failed load is only printed.
	if (! driverLoaded && this.driver == null)
	  getDriver();
    StringParser sp = new StringParser(line);
    if (! driverLoaded)
    {
      try
      {
        jdbcDriver   = Class.forName(this.driver).newInstance();
        if (! quiet)
        	out.println("Driver "+this.driver+" ("+((jdbcDriver instanceof javax.sql.DataSource)?"(DataSource)":"(Driver)")+") loaded ");
        driverLoaded = true;
      }
      catch(Exception e)
      {
        out.println(e.getMessage());
      }
    }
    // The DataSource's properties are set from the matching jdbc-source entry. When no entry
    // matches, it returns without connecting and connected stays as it was.
    if (jdbcDriver instanceof DataSource)
    {
      for (int ii=0; ii<rsc.getJdbcSource().length; ii++)
      {
        if (rsc.getJdbcSource()[ii].getJndiName().equals(jdbcSource))
        {
          ConfigProperty[] cp = rsc.getJdbcSource()[ii].getConfigProperty();
          ConfigProperty.configure(jdbcDriver,cp);
          if (! quiet)
        	  out.println("Connecting using DataSource "+jdbcSource+"...");
          long t0 = System.currentTimeMillis();
          if (conn != null)
            conn.close();
          conn = ((DataSource)jdbcDriver).getConnection();
    	  connected = true;
          if (! quiet)
          	  out.println("Connected in "+(System.currentTimeMillis()-t0)+" ms.");
          return;
        }
      }
      return;
    }
    // The "url" property sets url, with system-property placeholders resolved. The "password"
    // property goes through Cipher.decrypt with the same key string used as a prefix; a leading
    // copy of that prefix is removed, and if decryption fails the stored value is kept.
    if (jdbcSource != null)
    {
      Properties p = new Properties();
      for (int ii=0; ii<rsc.getJdbcSource().length; ii++)
      {
        if (rsc.getJdbcSource()[ii].getJndiName().equals(jdbcSource))
        {
          ConfigProperty[] cp = rsc.getJdbcSource()[ii].getConfigProperty();
          for (int j=0; j<cp.length; j++)
          {
            String name = cp[j].getConfigPropertyName();
            Object value = cp[j].getConfigPropertyValue();
            if ("url".equals(name))
            {
              url = StringUtility.parseSystemProperty((String) value);
            }
            else
        	if ("password".equals(name))
        	{
        	  try
        	  {
        	    String pass = Cipher.decrypt("WL",(String) value);
        	    if (pass.startsWith("WL"))
        	  	  pass = pass.substring(2);
        	    value = pass;
        	  }
        	  catch(Exception e)
        	  {
        	  }
        	}
            p.put(name, value);
          }
          break;
        }
      }
      if (! quiet)
      	out.println("Connecting using "+url+" with jdbc-source "+jdbcSource+"...");
      if (conn != null)
        conn.close();
      long t0 = System.currentTimeMillis();
      conn = DriverManager.getConnection(url,p);
  	  connected = true;
      if (! quiet)
      	out.println("Connected in "+(System.currentTimeMillis()-t0)+" ms.");
      return;
    }
    // The first token of the argument is the URL; when it is empty the URL is built from the
    // driver class, host, port and dataBase.
    String p = "";
    if (sp.hasMoreTokens())
      p = sp.nextToken();
    if (p.equals(""))
    {
      if (this.driver.equals("org.hsqldb.jdbcDriver"))
      {
        if (standalone)
        {
          // A relative standalone database name resolves under ${zenvizo.base}/db/hsql, or db/h2
          // for H2. An absolute path is used as it stands.
          File db = new File(dataBase);
          if (! db.isAbsolute())
          {
	        StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
	        sb.append(File.separatorChar).append("db");
	        sb.append(File.separatorChar).append("hsql");
	        sb.append(File.separatorChar).append(dataBase);
      	    p = "jdbc:hsqldb:file:"+sb.toString();
          }
          else
            p = "jdbc:hsqldb:file:"+dataBase;
        }
        else
          p = "jdbc:hsqldb:hsql://"+host+":"+port+"/"+dataBase;
      }
      else if (this.driver.equals("org.h2.Driver"))
      {
        if (standalone)
        {
          File db = new File(dataBase);
          if (! db.isAbsolute())
          {
	        StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
	        sb.append(File.separatorChar).append("db");
	        sb.append(File.separatorChar).append("h2");
	        sb.append(File.separatorChar).append(dataBase);
      	    p = "jdbc:h2:file:"+sb.toString();
          }
          else
            p = "jdbc:h2:file:"+dataBase;
        }
        else
          p = "jdbc:h2:tcp://"+host+":"+port+"/"+dataBase;
      }
      else
      if (this.driver.indexOf("mysql") >= 0)
      {
        if (port == 0)
          p = "jdbc:mysql://"+host+"/"+dataBase;
        else
          p = "jdbc:mysql://"+host+":"+port+"/"+dataBase;
      }
      else
      if (this.driver.equals("com.lutris.instantdb.jdbc.idbDriver"))
        p = "jdbc:idb:/work/zenvizo/compile/0100/repository/db/idb/zenvizo.prp";
      else
      if (this.driver.equals("sun.jdbc.odbc.JdbcOdbcDriver"))
        p = "jdbc:odbc:"+dataBase+";UID="+user+";PWD="+password;
      else
      if (this.driver.equals("org.objectweb.rmijdbc.Driver"))
        p = "jdbc:rmi://"+host+":"+port+"/jdbc:odbc:"+dataBase;
      else
      if (this.driver.indexOf("oracle") >= 0)
      {
        // An empty user puts fixed credentials into the URL; otherwise driverType "thin", host
        // "h", port 1521 and base "B" give "jdbc:oracle:thin:@h:1521:B".
        if (user.length()==0)
          p = "jdbc:oracle:"+driverType+":scott/tiger@"+host+":"+port+":"+dataBase;
	    else
          p = "jdbc:oracle:"+driverType+":@"+host+":"+port+":"+dataBase;
      }
      else
      if (this.driver.indexOf("sybase") >= 0)
      {
        // Here and in the two SQL Server branches, the database part is added only when dataBase
        // is non-empty.
        if (dataBase == null || dataBase.length() == 0)
      	  p = "jdbc:sybase:Tds:"+host+":"+port;
        else
          p = "jdbc:sybase:Tds:"+host+":"+port+"/"+dataBase;
      }
      else
      if (this.driver.equals("com.microsoft.jdbc.sqlserver.SQLServerDriver"))
      {
        if (dataBase == null || dataBase.length() == 0)
      	  p = "jdbc:microsoft:sqlserver://"+host+":"+port;
        else
          p = "jdbc:microsoft:sqlserver://"+host+":"+port+";databasename="+dataBase;
      }
      else
      if (this.driver.equals("com.microsoft.sqlserver.jdbc.SQLServerDriver"))
      {
        if (dataBase == null || dataBase.length() == 0)
      	  p = "jdbc:sqlserver://"+host+":"+port;
        else
          p = "jdbc:sqlserver://"+host+":"+port+";databasename="+dataBase;
      }
      else
      if (this.driver.equals("com.ddtek.jdbc.sequelink.SequeLinkDriver"))
        p = "jdbc:sequelink://"+host+":"+port;
      else
      if (this.driver.equals("org.postgresql.Driver"))
        p = "jdbc:postgresql://"+host+":"+port+"/"+dataBase;
    }
    // A driver class that no branch knows leaves p empty, so the connection is tried with an empty
    // URL.
    url = p;
    if (! quiet)
    	out.println("Connecting using "+url+" with user ["+user+"]...");
    if (conn != null)
      conn.close();
    long t0 = System.currentTimeMillis();
    // With no user, or an ODBC URL, only the URL is passed. A user starting with '*' and a loaded
    // Driver bypasses DriverManager: "*sa" connects as "sa" through the driver object. Otherwise
    // user and password go to DriverManager.
    if (user == null || user.length() == 0 || url.startsWith("jdbc:odbc:"))
      conn = DriverManager.getConnection(url);
    else if (user != null && user.startsWith("*") && jdbcDriver != null && jdbcDriver instanceof Driver)
    {
        Properties driverProperties = new Properties();
        driverProperties.put("user", user.substring(1));
        driverProperties.put("password", password);
        conn = ((Driver)jdbcDriver).connect(url, driverProperties);
    }
    else conn = DriverManager.getConnection(url,user,password);
    connected = true;
    if (! quiet)
    	out.println("Connected in "+(System.currentTimeMillis()-t0)+" ms.");
  }

  // Runs one query and prints it in the current export format. It finds a table name, from the ZQL
  // FROM list or else the first column's metadata, and looks up its primary key, which only the
  // SQL export header uses. Output goes to exportFile when set, and the previous writer is
  // restored at the end.
  public void select (String line) throws Exception
  {
    if (! connected)
      executeSql("con");
    String tableName = null;
    if (useZqlParser)
    {
	  StringBuffer sb = new StringBuffer();
	  // examinons les tables impliquees dans la requete
	  try
	  {
		String l = line;
	    if (! l.endsWith(";"))
	      l = l +";";
	    ZqlParser zqlParser = new ZqlParser();
	    zqlParser.initParser(new ByteArrayInputStream(l.getBytes()));
	    ZQuery zquery = (ZQuery) zqlParser.readStatement();
	    // With several tables the names are joined by '_', so "from a, b" gives "a_b".
	    Vector tables = zquery.getFrom();
	    Enumeration en = tables.elements();
	    while (en.hasMoreElements())
	    {
	      if (sb.length() >0)
	    	sb.append("_");
	      sb.append(en.nextElement());
	    }
	    tableName = sb.toString();
	  }
	  catch(NoClassDefFoundError ignore)
	  {
		System.err.println("ZqlParser class not found - ignored");
	  }
	  catch(Throwable ignore)
	  {
		System.err.println("ZqlParser Error SQL parse: "+ignore.getMessage());
	  }
    }
	if (mesureTime)
	{
      SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");
	  System.err.println("Command launched at "+sdf.format(new Date()));
	}
    ps = conn.prepareStatement(line);
    // A limit of zero sets no maximum, so every row is returned.
    ps.setMaxRows(limit);
    rs = ps.executeQuery();
    rsm = rs.getMetaData();
    StringBuilder pk = new StringBuilder();
    try
    {
      if (tableName == null)
        tableName = rsm.getTableName(1);
      dbmd = conn.getMetaData();
      boolean worked = false;
      try
      {
        // The key lookup tries the name as given and then in lower case; every failure is ignored
        // and leaves pk empty.
        ResultSet rs0 = dbmd.getPrimaryKeys(null,null,tableName);
        while (rs0.next())
        {
          worked = true;
          if (pk.length() >0)
            pk.append(",");
          pk.append(rs0.getString(4));
        }
        rs0.close();
      }
      catch(SQLException e)
      {
      }
      if (! worked)
      {
    	if (debug)
          System.err.println("Warning : pk not found for table '"+tableName+"'");
        try
        {
          ResultSet rs0 = dbmd.getPrimaryKeys(null,null,tableName.toLowerCase());
          while (rs0.next())
          {
        	worked = true;
        	if (pk.length() >0)
        	  pk.append(",");
        	pk.append(rs0.getString(4));
          }
          rs0.close();
        }
        catch(Exception e)
        {
          if (debug)
        	System.err.println("Warning : got error trying to find pk on '"+tableName.toLowerCase()+"' : "+e.toString());
        }
      }
    }
    catch(Exception e)
    {
    }
    FileOutputStream fos    = null;
    PrintWriter      oldout = out;
    if (exportFile != null)
    {
      // The export file is truncated on each select, so each query replaces the previous export.
      fos = new FileOutputStream(exportFile,false);
      out = new PrintWriter(fos,true);
    }
    if (exportType == XML || exportType == XML2)
      out.println("<sql request=\""+line+"\">");
    else if (exportType == SQL)
    {
      // SQL export starts with the query and a commented CREATE TABLE built from metadata, one
      // line per column such as "#     ID INTEGER(11)", then a PRIMARY KEY line when keys were
      // found.
      out.println("#");
      out.println("# "+line);
      out.println("#");
      out.println("# create table "+tableName+" (");
      for (int i=0; i<rsm.getColumnCount(); i++)
      {
        String cname = rsm.getColumnName(i+1);
        out.print("#     ");
        out.print(cname);
        out.print(" ");
        out.print(rsm.getColumnTypeName(i+1));
        out.print("(");
        out.print(rsm.getColumnDisplaySize(i+1));
        out.print(")");
        // The last column gets a comma only when the PRIMARY KEY line follows it.
        if (i<rsm.getColumnCount()-1)
          out.println(",");
        else
        if (pk.length()>0)
          out.println(",");
        else out.println();
      }
      if (pk.length()>0)
	    out.println("#     PRIMARY KEY("+pk.toString()+")");
      out.println("# );");
      out.println();
    }
    else if (printHeader && ! pstyle)
    {
      // The header row quotes names and separates them with commas in CSV mode, and separates them
      // with two spaces in console mode.
      for (int i=0; i<rsm.getColumnCount(); i++)
      {
        if (exportType == CSV)
          out.print("\"");
        out.print(rsm.getColumnName(i+1));
        if (exportType == CSV)
          out.print("\"");
        if (exportType == CSV && i<rsm.getColumnCount()-1)
          out.print(",");
        else
        if (exportType != CSV)
          out.print("  ");
      }
      out.println();
    }
    int num =0;
    int row = 0;
    while (rs.next())
    {
      if (exportType == XML || exportType == XML2)
        out.println("  <row number=\""+(++num)+"\">");
      else
      if (exportType == SQL)
        out.print("insert into "+tableName+" values(");
      for (int i=0; i<rsm.getColumnCount(); i++)
      {
        if (exportType == XML || exportType == XML2)
          out.print("    <"+rsm.getColumnName(i+1));
        Object o = null;
        try
        {
          // A failing getObject leaves o null, so the column prints as null in the current format.
          o = rs.getObject(i+1);
        }
        catch(Exception e)
        {
        	if (! rs.wasNull() && debug)
        		e.printStackTrace();
        }
        // A Blob is read whole into a byte array, with its length narrowed to int.
        if (o instanceof Blob)
        {
        	byte[] tmp = ((Blob)o).getBytes(1,(int) ((Blob)o).length());
        	o = tmp;
        }
        if (o == null)
        {
          if (pstyle)
            out.println(rsm.getColumnName(i+1)+" = null");
          else
          if (exportType == XML || exportType == XML2)
            out.println("/>");
          else
          if (exportType == CSV)
            out.print("");
          else
            out.print("null");
        }
        else if (o instanceof byte[])
        {
          if (! pstyle)
          {
             if (exportType == XML || exportType == XML2)
             {
               out.print(" type=\"byte[]\"");
               out.print(">");
             }
             else
             if (exportType == CSV)
               out.print("\"");
             else
             if (exportType == SQL)
               out.print("'");
             if (exportType == XML2)
               out.print("<![CDATA[");
          }
          // Bytes are converted by BinaryHex; for VARBINARY columns that text then goes through
          // HexaString.fromHexa before printing.
          String s = (String) BinaryHex.convert((byte[]) o);
          if (rsm.getColumnType(i+1) == Types.VARBINARY)
            s = HexaString.fromHexa(s);
          if (pstyle)
            out.println(rsm.getColumnName(i+1)+" = "+s);
          else
            out.print(s);
          if (! pstyle)
          {
            if (exportType == XML2)
              out.print("]]>");
            if (exportType == XML || exportType == XML2)
              out.println("</"+rsm.getColumnName(i+1)+">");
            else
            if (exportType == CSV)
              out.print("\"");
            else
            if (exportType == SQL)
              out.print("'");
          }
        }
        else if (o instanceof java.io.BufferedReader || o instanceof java.io.ByteArrayInputStream)
        {
            // Reader or stream values are read to the end with the platform line separator between
            // lines; XML escaping is done here because toString is not used for them.
            StringBuffer buf = new StringBuffer();
            String text = null;
            BufferedReader in = null;
            if (o instanceof java.io.BufferedReader)
                in = (BufferedReader) o;
            else
                in = new BufferedReader(new InputStreamReader((ByteArrayInputStream) o));
            while ((text = in.readLine()) != null)
            {
                buf.append(text);
                buf.append(System.getProperty("line.separator"));
            }
            in.close();
            if (pstyle)
                out.println(rsm.getColumnName(i+1)+" = "+buf.toString());
            else
            {
                if (exportType == XML || exportType == XML2)
                {
                  out.print(" type=\"java.lang.String\"");
                  out.print(">");
                }
                else
                if (exportType == CSV)
                   out.print("\"");
                else
                if (exportType == SQL)
                  out.print("'");
                if (exportType == XML || exportType == XML2)
                  out.print(buf.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
                else
                  out.print(buf.toString());
                if (exportType == XML || exportType == XML2)
                  out.println("</"+rsm.getColumnName(i+1)+">");
                else
                if (exportType == CSV)
                  out.print("\"");
                else
                if (exportType == SQL)
                  out.print("'");
            }
        }
        else
        {
          if (! pstyle)
          {
            if (exportType == XML || exportType == XML2)
            {
              // The type attribute drops a "java.lang.", "java.util." or "java.math." prefix, each
              // 10 characters long, so java.math.BigDecimal is shown as "BigDecimal".
              String t = o.getClass().getName();
              if (t.startsWith("java.lang."))
                t = t.substring(10);
              else
              if (t.startsWith("java.util."))
                t = t.substring(10);
              else
              if (t.startsWith("java.math."))
            	t = t.substring(10);
              out.print(" type=\""+t+"\"");
              out.print(">");
            }
            else
            if (exportType == CSV)
               out.print("\"");
            else
            if (exportType == SQL)
              out.print("'");
            if (exportType == XML2)
              out.print("<![CDATA[");
          }
          
          // ROWID values are printed through their stringValue method, called by reflection.
          if ("oracle.sql.ROWID".equals(o.getClass().getName()))
          {
        	Method m = o.getClass().getDeclaredMethod("stringValue",(Class[])null);
        	String x = (String) m.invoke(o,(Object[])null);
        	if (pstyle)
        	  out.println(rsm.getColumnName(i+1)+" = "+x);
            else
        	  out.print(x);
          }
          else
          {
            if (pstyle)
              out.println(rsm.getColumnName(i+1)+" = "+toString(o));
            else
              out.print(toString(o));
          }
          
          if (! pstyle)
          {
            if (exportType == XML2)
              out.print("]]>");
            if (exportType == XML || exportType == XML2)
              out.println("</"+rsm.getColumnName(i+1)+">");
            else
            if (exportType == CSV)
              out.print("\"");
            else
            if (exportType == SQL)
              out.print("'");
          }
        }
        if (! pstyle)
        {
          // With no export file every format separates columns with " - "; when writing to a file,
          // CSV and SQL use commas and the XML formats use nothing.
          if (exportFile == null && i<rsm.getColumnCount()-1)
            out.print(" - ");
          else
          if ((exportType == CSV || exportType == SQL) && i<rsm.getColumnCount()-1)
            out.print(",");
        }
      }
      if (! pstyle)
      {
        if (exportType == XML || exportType == XML2)
          out.print("  </row>");
        else
        if (exportType == SQL)
          out.print(");");
      }
      // The line break is written in every mode, so pstyle records are separated by a blank line.
      out.println();
      row ++;
    }
    rs.close();
    ps.close();
    if (exportType == XML || exportType == XML2)
      out.println("</sql>");
    if (exportFile != null)
    {
      // The file writer is closed and the console writer restored; the row count is printed only
      // when there was no export file.
      out.close();
      out = oldout;
    }
    else out.println(row+" row(s) found");
  }

  // Writes a SQL dump: DROP and CREATE statements for every table and view whose name contains the
  // optional filter, then one INSERT per row. Column and key lookups retry with the lower-case
  // name when the exact name finds nothing.
  public void backup(String line) throws Exception
  {
    StringParser sp = new StringParser(line);
    if (! connected)
      executeSql("con");
    String fileName = sp.nextToken();
    String filter = null;
    if (sp.hasMoreTokens())
      filter = sp.nextToken();
    FileOutputStream fos = new FileOutputStream(fileName,false);
    PrintWriter pw = new PrintWriter(fos,true);
    dbmd = conn.getMetaData();
    String[] types = { "TABLE", "VIEW" };
    rs = dbmd.getTables(null,null,null,types);
    rsm = rs.getMetaData();
    // recherche des tables
    ArrayList<String> list    = new ArrayList<String>();
    ArrayList<String> columns = new ArrayList<String>();
    while (rs.next())
    {
      String s = rs.getString(3);
      // The filter is a case-sensitive substring: "ZV_" keeps every table name that contains
      // "ZV_".
      if (filter != null && s.indexOf(filter) == -1)
        continue;
      list.add(s);
    }
    rs.close();
    // exportation des structures de tables
    for (int i=0; i<list.size(); i++)
    {
      System.err.println("Table "+list.get(i));
      pw.println("DROP TABLE IF EXISTS "+list.get(i)+";");
      pw.print("CREATE");
      if (cachedFlag)
    	pw.print(" CACHED");
      pw.print(" TABLE "+list.get(i)+" (");
      rs = dbmd.getColumns(catalog,null,list.get(i),null);
      int col = 0;
      if (! rs.next())
      {
    	rs.close();
        rs = dbmd.getColumns(catalog,null,list.get(i).toLowerCase(),null);
        rs.next();
      }
      // sb collects the column names as "(ID,NAME)", stored in columns at the same index as the
      // table so that the INSERT statements can reuse it.
      StringBuilder sb = new StringBuilder("(");
      do
      {
        if (col>0)
        {
          pw.print(", ");
          sb.append(",");
        }
        String name      = rs.getString(4);
        sb.append(name);
        String type      = rs.getString(6);
        // Any listed binary type is written as the blob field's type, LONGVARBINARY unless -blob
        // changed it.
        if (type.equalsIgnoreCase("LONGVARBINARY") ||
        	type.equalsIgnoreCase("BLOB") ||
        	type.equalsIgnoreCase("LONGBLOB") ||
        	type.equalsIgnoreCase("LONG RAW") ||
        	type.equalsIgnoreCase("BYTEA") ||
        	type.equalsIgnoreCase("IMAGE"))
          type = blob;
        // getColumns column 7 is the size and column 9 the decimal digits, so a decimal column
        // prints as "DECIMAL(10,2)" and a zero digits value leaves just "(10)".
        String size      = rs.getString(7);
        String precision = rs.getString(9);
        pw.print(name+" "+type);
        if (size != null)
        {
          pw.print("("+size);
          if (precision != null && ! "0".equals(precision))
            pw.print(","+precision);
          pw.print(")");
        }
        col++;
      }
      while (rs.next());
      sb.append(")");
      columns.add(sb.toString());
      rs.close();
      // Primary Key
      col = 0;
      rs = dbmd.getPrimaryKeys(catalog,null,list.get(i));
      boolean hasPk = rs.next();
      if (! hasPk)
      {
    	rs.close();
        rs = dbmd.getPrimaryKeys(catalog,null,list.get(i).toLowerCase());
        hasPk = rs.next();
      }
      if (hasPk)
      {
        // Key columns are appended as ", PRIMARY KEY (A, B" and closed below when at least one was
        // written.
        do
        {
          if (col == 0)
            pw.print(", PRIMARY KEY (");
          else
            pw.print(", ");
          pw.print(rs.getString(4));
          col++;
        }
        while (rs.next());
      }
      if (col > 0)
        pw.print(")");
      pw.println(");");
      rs.close();
    }
    // exportation des donnees des tables
    for (int i=0; i<list.size(); i++)
    {
      System.err.println("Table "+list.get(i));
      ps = conn.prepareStatement("select * from "+list.get(i));
      rs = ps.executeQuery();
      rsm = rs.getMetaData();
      int row = 0;
      while (rs.next())
      {
        // The column list comes from getColumns while the values come from select * in result-set
        // order, so both orders must match.
        pw.print("INSERT INTO "+list.get(i)+" "+columns.get(i)+" VALUES (");
        for (int ii=1; ii<=rsm.getColumnCount(); ii++)
        {
          if (ii > 1)
            pw.print(",");
          String type = rsm.getColumnTypeName(ii);
          if (type.equalsIgnoreCase("LONGVARBINARY") ||
        	  type.equalsIgnoreCase("BLOB") ||
        	  type.equalsIgnoreCase("LONGBLOB") ||
        	  type.equalsIgnoreCase("LONG RAW") ||
        	  type.equalsIgnoreCase("BYTEA") ||
        	  type.equalsIgnoreCase("IMAGE"))
          {
            // Binary values are written as quoted BinaryHex text, and null as a bare null.
            byte[] buff = rs.getBytes(ii);
            if (buff == null)
              pw.print("null");
            else
            	pw.print("'"+BinaryHex.convert(buff)+"'");
          }
          else
          {
            // A null string is printed bare as null with no quotes. Other values are quoted with
            // doubled quotes and cut to the display size. The cut applies before quoting, so the
            // length check ignores the doubled quotes.
            String s = rs.getString(ii);
            if (s != null)
            {
              pw.print('\'');
            }
            if (s != null)
            {
              int len = rsm.getColumnDisplaySize(ii);
              if (s.length() > len)
              {
                System.err.println("col "+list.get(i)+"."+rsm.getColumnName(ii)+" ("+s.length()+") truncated to "+len);
                s = s.substring(0,len);
              }
            }
            s = addQuote(s);
    	    pw.print(s);
            if (s != null)
              pw.print('\'');
          }
        }
        pw.println(");");
        row ++;
      }
      rs.close();
      System.err.println("\t"+row+" rows");
    }
    fos.flush();
    fos.close();
  }

  // Returns null when the driver gives no metadata; numbers and flags are stored as strings.
  public Properties getInfo() throws SQLException
  {
	if ((this.dbmd = conn.getMetaData()) == null)
		return null;
    DatabaseMetaData dbmd = conn.getMetaData();
    Properties p = new Properties();
    p.put("DriverName",dbmd.getDriverName());
    p.put("DriverVersion",dbmd.getDriverVersion());
    p.put("DriverMajorVersion",""+dbmd.getDriverMajorVersion());
    p.put("DriverMinorVersion",""+dbmd.getDriverMinorVersion());
    p.put("SQLKeywords",dbmd.getSQLKeywords());
    p.put("MaxColumnsInTable",""+dbmd.getMaxColumnsInTable());
    p.put("ReadOnly",""+conn.isReadOnly());
    p.put("AutoCommit",""+conn.getAutoCommit());
	return p;
  }
  
  public ArrayList<String[]> describeTable(String name) throws SQLException
  {
	  return describeTable(null,null,name);
  }
  
  public ArrayList<String[]> describeTable(String catalog, String schema, String name) throws SQLException
  {
	  return describeTable(catalog,schema,name,false);
  }
  
  // Returns one array per column: name, type name, size, decimal digits, getColumns column 18
  // (IS_NULLABLE in JDBC), "YES" or "NO" for primary key and, when full, the remarks. Key and
  // column lookups each retry with the lower-case table name, so "Orders" also finds "orders".
  public ArrayList<String[]> describeTable(String catalog, String schema, String name, boolean full) throws SQLException
  {
    if (debug)
      System.err.println("-> describeTable: catalog="+catalog+" schema="+schema+" table=["+name+"]");
	if ((dbmd = conn.getMetaData()) == null)
		return null;
    // primary keys
    rs = dbmd.getPrimaryKeys(catalog,schema,name);
    HashMap<String,String> pk = new HashMap<String,String>();
    boolean worked = false;
    while (rs.next())
    {
  	  worked = true;
  	  // The map goes from key column name to its key sequence; only whether a name is present is
  	  // used.
  	  pk.put(rs.getString(4),rs.getString(5));
    }
    if (! worked)
    {
      if (debug)
        System.err.println("Warning : pk not found for table '"+name+"'");
      rs.close();
      try
      {
        rs = dbmd.getPrimaryKeys(catalog,schema,name.toLowerCase());
        while (rs.next())
        {
          worked = true;
          pk.put(rs.getString(4),rs.getString(5));
        }
      }
      catch(Exception e)
      {
        if (debug)
          System.err.println("Warning : got error trying to find pk on '"+name.toLowerCase()+"' : "+e.toString());
      }
    }
    rs.close();
    ArrayList<String[]> l = new ArrayList<String[]>();
    rs = dbmd.getColumns(catalog,schema,name,null);
    int nbcol = 1;
    while (rs.next())
    {
      if (debug)
        System.err.println("-> col "+(nbcol++)+" cat="+rs.getString(1)+" schema="+rs.getString(2)+" table="+rs.getString(3));
      String[] s = new String[full?7:6];
      s[0] = rs.getString(4);
      s[1] = rs.getString(6);
      s[2] = rs.getString(7);
      s[3] = rs.getString(9);
      s[4] = rs.getString(18);
      // primary key
      s[5] = pk.get(s[0])==null?"NO":"YES";
      if (full)
        s[6] = rs.getString(12);
      l.add(s);
    }
    rs.close();
    if (l.size() == 0)
    {
    	rs = dbmd.getColumns(catalog,schema,name.toLowerCase(),null);
        nbcol = 1;
        while (rs.next())
        {
          if (debug)
        	System.err.println("=> col "+(nbcol++));
          String[] s = new String[full?7:6];
          s[0] = rs.getString(4);
          s[1] = rs.getString(6);
          s[2] = rs.getString(7);
          s[3] = rs.getString(9);
          s[4] = rs.getString(18);
          // primary key
          s[5] = pk.get(s[0])==null?"NO":"YES";
          if (full)
            s[6] = rs.getString(12);
          l.add(s);
        }
        rs.close();
    }
    return l;
  }

  public ArrayList<String[]> describeTableIndex(String catalog, String schema, String name) throws SQLException
  {
    if (debug)
      System.err.println("-> describeTable: catalog="+catalog+" schema="+schema+" table=["+name+"]");
	if ((dbmd = conn.getMetaData()) == null)
		return null;
    ArrayList<String[]> l = new ArrayList<String[]>();
    // unique=false lists every index and approximate=false asks for exact data; columns 6 and 9
    // are the index name and column name in JDBC.
    rs = dbmd.getIndexInfo(catalog,schema,name,false,false);
    int nbcol = 1;
    while (rs.next())
    {
      if (debug)
        System.err.println("-> col "+(nbcol++)+" cat="+rs.getString(1)+" schema="+rs.getString(2)+" table="+rs.getString(3));
      if (debug)
    	System.err.println("   idx="+rs.getString(6)+" column="+rs.getString(9));
      String[] s = new String[2];
      s[0] = rs.getString(6);
      s[1] = rs.getString(9);
      // Rows with no index name, such as table statistics rows, are left out.
      if (s[0] != null)
        l.add(s);
    }
    rs.close();
    if (l.size() == 0)
    {
        rs = dbmd.getIndexInfo(catalog,schema,name.toLowerCase(),false,false);
        nbcol = 1;
        while (rs.next())
        {
          if (debug)
            System.err.println("=> col "+(nbcol++));
          String[] s = new String[2];
          s[0] = rs.getString(6);
          s[1] = rs.getString(9);
          if (s[0] != null)
              l.add(s);
        }
        rs.close();
    }
    return l;
  }

  
  // Returns the column names as the first array, then one array of strings per row. Binary columns
  // are deserialized with Serialization and shown through stringRepresentation, or as raw bytes
  // decoded with the default charset when that fails. A null binary becomes the text "null", while
  // other nulls stay null. It never connects on its own.
  public ArrayList<String[]> getData(String sql) throws SQLException
  {
    ArrayList<String[]> l = new ArrayList<String[]>();
    Statement stmt = conn.createStatement();
    ResultSet rs = stmt.executeQuery(sql);
    ResultSetMetaData rsm = rs.getMetaData();
    String[] t = new String[rsm.getColumnCount()];
    for (int i=0; i<t.length; i++)
      t[i] = rsm.getColumnName(i+1);
    l.add(t);
    while (rs.next())
    {
      String[] c = new String[rsm.getColumnCount()];
      for (int i=0; i<rsm.getColumnCount(); i++)
      {
        String type = rsm.getColumnTypeName(i+1);
        if (type.equalsIgnoreCase("LONGVARBINARY") ||
           	type.equalsIgnoreCase("BLOB") ||
           	type.equalsIgnoreCase("LONG RAW") ||
           	type.equalsIgnoreCase("IMAGE"))
        {
          byte[] buff = rs.getBytes(i+1);
          if (buff != null)
          {
        	try
        	{
              Object o = Serialization.getBufferedObject(buff);
              c[i] = stringRepresentation(o);
        	}
        	catch(Exception e)
        	{
              c[i] = new String(buff);
        	}
          }
          else c[i] = "null";
        }
        else c[i] = rs.getString(i+1);
      }
      l.add(c);
    }
    rs.close();
    stmt.close();
    return l;
  }
  
  // Reads resources.xml under zenvizo.base on every call and returns the repository flag of the
  // first jdbc-source with that JNDI name, or false when none matches.
  public boolean isRepository(String jndiName) throws Exception
  {
    String fn = System.getProperty("zenvizo.base")+"/conf/resources.xml";
	Resources rsc = (Resources) FileUtility.ReadFromXml(new File(fn.replace('/',File.separatorChar)));
    for (int ii=0; ii<rsc.getJdbcResource().length; ii++)
    {
      for (int jj=0; jj<rsc.getJdbcResource()[ii].getJdbcSource().length; jj++)
      {
        if (rsc.getJdbcResource()[ii].getJdbcSource()[jj].getJndiName().equals(jndiName))
          return rsc.getJdbcResource()[ii].getJdbcSource()[jj].isRepository();
      }
    }
	return false;
  }
  
  public boolean isBpmRepository(String jndiName) throws Exception
  {
	 String fn = System.getProperty("zenvizo.base")+"/conf/resources.xml";
	 Resources rsc = (Resources) FileUtility.ReadFromXml(new File(fn.replace('/',File.separatorChar)));
    for (int ii=0; ii<rsc.getJdbcResource().length; ii++)
    {
      for (int jj=0; jj<rsc.getJdbcResource()[ii].getJdbcSource().length; jj++)
      {
        if (rsc.getJdbcResource()[ii].getJdbcSource()[jj].getJndiName().equals(jndiName))
          return rsc.getJdbcResource()[ii].getJdbcSource()[jj].isBpmRepository();
      }
    }
	return false;
  }

  
  public String getPaginatedRequest(String sql, int start, int count) throws Exception
  {
    DatabaseMetaData dbmd = conn.getMetaData();
    String dbName = dbmd.getDatabaseProductName();
    return getPaginatedRequest(sql,dbName,start,count);
  }
  
  // Rewrites a query to return count rows from start, chosen by the lower-case product name. The
  // rownum form with start 10 and count 5 keeps rownum <= 15 and rnum >= 10. The "microsoft" form
  // nests TOP queries. Other products get LIMIT syntax, or no change when none applies.
  public String getPaginatedRequest(String sql, String dbName, int start, int count) throws Exception
  {
	StringBuilder sb = new StringBuilder();
	dbName = dbName.toLowerCase();
    if (! quiet)
      System.err.println("SqlLess.getPaginatedRequest: dbName="+dbName+" sql="+sql);
	if (dbName.indexOf("oracle")!=-1)
    {
      sb.append("select * from ( select a.*, rownum rnum from ( ");
      sb.append(sql);
      sb.append(" ) a where rownum <= ").append(start+count).append(" ) where rnum >= ").append(start);
    }
	else
	if (dbName.indexOf("microsoft")!=-1)
	{
	  String ssql = sql;
	  if (! ssql.endsWith(";"))
	  	ssql = ssql +";";
	  ZqlParser zqlParser = new ZqlParser();
	  zqlParser.initParser(new ByteArrayInputStream(ssql.getBytes()));
	  ZQuery zquery =  (ZQuery) zqlParser.readStatement();
	  StringBuilder ss = new StringBuilder();
	  Enumeration en = zquery.getFrom().elements();
	  while (en.hasMoreElements())
	  {
	    if (ss.length() >0)
	      ss.append(",");
	    ss.append(en.nextElement());
	  }
	  String tableName = ss.toString();
	  String orderBy = "";
	  if (zquery.getOrderBy() == null)
	  {
	    // With no ORDER BY, the first column from describeTable gives "order by ID ASC".
	    ArrayList<String[]> description = describeTable(tableName);
	    orderBy   = "order by "+description.get(0)[0]+" ASC";
	  }
	  else
	  {
	    ss = new StringBuilder();
	    Enumeration en1 = zquery.getOrderBy().elements();
	    while (en1.hasMoreElements())
		{
		  if (ss.length() >0)
		    ss.append(",");
		  ss.append(en1.nextElement());
		}
	    if (ss.toString().length() >0)
	  	  orderBy = "order by "+ss.toString();
	    else orderBy = ss.toString();
	  }
	  // The order is reversed for the middle query: "order by ID ASC" gives way "order by ID" and
	  // direction DESC, so with start 10 and count 5 the inner TOP 15 rows are cut to the last 5
	  // and the outer query puts them back in order.
	  String contraire = orderBy.toUpperCase().endsWith("ASC")?"DESC":"ASC";
	  if (sql.startsWith("select"))
	    sql = sql.substring(6).trim();
	  sb.append("select * from (");
	  sb.append("select top "+count+" * from ");
	  sb.append("(select top "+(start+count)+" * from "+tableName+" "+orderBy+")");
	  String way = orderBy;
	  int sp = way.lastIndexOf(" ");
	  way = way.substring(0,sp);
	  sb.append(" as t1 "+way+" "+contraire+")");
	  sb.append(" as t2 "+orderBy);
	}
    else
    {
      // Only a lower-case "select" is removed and then added back. With h2 or hsql, start 10 and
      // count 5, "select a from t" becomes "select limit 10 5 a from t"; with mysql or postgre it
      // becomes "select a from t limit 10,5".
      if (sql.startsWith("select"))
    	sql = sql.substring(6).trim();
      sb.append("select ");
      if (dbName.indexOf("hsql")!=-1 || dbName.indexOf("h2")!=-1)
        sb.append("limit ").append(start).append(" ").append(count).append(" ");
      sb.append(sql);
      if (dbName.indexOf("mysql")!=-1 || dbName.indexOf("postgre")!=-1)
        sb.append(" limit ").append(start).append(",").append(count);
    }
    return sb.toString();
  }

  // Lists are joined with ',' and String arrays inside them with '=', so ["a", {"k","v"}] gives
  // "a,k=v". A String array alone is joined with spaces. Object arrays are joined with "<br>",
  // with nested lists bracketed and nulls shown as "[null]". Certificates show their serialized
  // bytes in hex.
  public String stringRepresentation(Object o)
  {
    StringBuffer sb = new StringBuffer();
    if (o == null)
        return "null";
    if (o instanceof ArrayList)
    {
      ArrayList l = (ArrayList) o;
      for (int i=0; i<l.size(); i++)
      {
        Object oo = l.get(i);
        if (oo instanceof String)
          sb.append(oo);
        else if (oo instanceof String[])
        {
          String[] s = (String[]) oo;
          for (int j=0; j<s.length; j++)
          {
            sb.append(s[j]);
            if (j<s.length-1)
              sb.append("=");
          }
        }
        else
          sb.append(oo.toString());
        if (i<l.size()-1)
          sb.append(",");
      }
    }
    else if (o instanceof String[])
    {
      String[] s = (String[]) o;
      for (int i=0; i<s.length; i++)
      {
        sb.append(s[i]);
        if (i<s.length-1)
          sb.append(" ");
      }
    }
    else if (o instanceof Object[])
    {
        Object[] s = (Object[]) o;
        for (int i=0; i<s.length; i++)
        {
          if (s[i] == null)
        	sb.append("[null]");
          else
          if (s[i] instanceof ArrayList || s[i] instanceof String[])
          {
        	sb.append("[").append(stringRepresentation(s[i])).append("]");
          }
          else
            sb.append(s[i].toString());
          if (i<s.length-1)
            sb.append("<br>");
        }
    }
    else if (o instanceof ScreenQualifier)
      sb.append(((ScreenQualifier)o).getName());
    else if (o instanceof MessageQualifier)
      sb.append(((MessageQualifier)o).getName());
    else if (o instanceof X509Certificate)
    {
  	  try
  	  {
  	    byte[] buff = Serialization.getByteBuffer(o);
  	    sb.append(HexaBytes.toHexa(buff));
  	  }
  	  catch(Exception e)
  	  {
        sb.append(o.toString());
  	  }
    }
    else sb.append(o.toString());
    return sb.toString();
  }
  
  // Tries the name as given, then with ".bsh", then both under ${zenvizo.home}. The script sees the
  // current connection as "connection", and a connection is opened first if needed.
  public void beanShell(String filename) throws Exception
  {
	File file = new File(filename);
	if (! file.exists())
	{
	  file = new File(filename+".bsh");
	  if (! file.exists())
	  {
        File dir = new File(StringUtility.parseSystemProperty("${zenvizo.home}"));
        file = new File(dir,filename);
	  }
	  // When no candidate exists, the last path tried is still passed to source.
	  if (! file.exists())
	  {
        File dir = new File(StringUtility.parseSystemProperty("${zenvizo.home}"));
        file = new File(dir,filename+".bsh");
	  }
	}
    Interpreter i = new Interpreter();
    i.set("connection",getConnection());
    i.source(file.getAbsolutePath());
  }
  
  // Describes a query as XML without reading rows. A '?' after the first character makes it a
  // prepared statement, and its parameters are listed first as param1, param2 and so on. Each
  // result column becomes an element with its SQL type, display size and position.
  public String generateXml(String request, String rootName, String paramRootName) throws Exception
  {
	if (! connected)
	  executeSql("con");
	String nl = System.getProperty("line.separator");
	StringBuilder sb = new StringBuilder();
	Statement stmt = null;
	try
	{
  	  if (request.indexOf('?') > 0)
  	  {
  	    ps = conn.prepareStatement(request);
  	    ParameterMetaData pmd = ps.getParameterMetaData();
   	    sb.append("<").append(paramRootName).append(">").append(nl);
   	    for (int i=1; i<=pmd.getParameterCount(); i++)
   	    {
   	      sb.append("  <param");
   	      sb.append(i);
   	      sb.append(" sql-type=\"");
   	      sb.append(pmd.getParameterTypeName(i));
   	      sb.append("\" java-type=\"");
         sb.append(pmd.getParameterClassName(i));
   	      sb.append("\" />");
   	      sb.append(nl);
   	    }
   	    sb.append("</").append(paramRootName).append(">").append(nl);
   	    rsm = ps.getMetaData();
  	  }
  	  else
  	  {
  		stmt = conn.createStatement();
  		rs = stmt.executeQuery(request);
        rsm = rs.getMetaData();
  	  }
      sb.append("<").append(rootName).append(">").append(nl);
      for (int i=1; i<=rsm.getColumnCount(); i++)
      {
        // remove special chars in labels to prevent xml parsing problems
        String n = rsm.getColumnName(i).replace('(','_').replace(')','_');
        n = n.replace('.','_');
        sb.append("  <");
        sb.append(n);
        sb.append(" sql-type=\"");
        sb.append(rsm.getColumnTypeName(i));
        sb.append("\" size=\"");
        sb.append(rsm.getColumnDisplaySize(i));
        sb.append("\" column=\"");
        sb.append(i);
        sb.append("\" />");
        sb.append(nl);
      }
	}
	finally
	{
	  // Both closes ignore errors, including a null stmt in the prepared-statement case.
	  try {rs.close();} catch(Exception e){}
	  try {stmt.close();} catch(Exception e){}
	}
	sb.append("</").append(rootName).append(">").append(nl);
	return sb.toString();
  }
  
  // Closes the console's connection when the JVM exits; main nulls conn after its own close, so
  // the hook then does nothing.
  class SqlLessShutdownHook extends Thread
  {
	SqlLess s;
	
	SqlLessShutdownHook(SqlLess c)
	{
		s = c;
	}
	
    public void run()
    {
      if (s.conn != null)
      {
        try
        {
          s.conn.close();
          System.out.println("disconnected...");
        }
        catch(Exception e)
        {
      	  e.printStackTrace();
        }
      }
    }
  }
}
