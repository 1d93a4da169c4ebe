/*
 * Reads a JDBC log table and reports, as plain text or HTML rows, call statistics per deployed
 * bean method, timing per session and usage per JCA, JDBC or JMS resource, and lists the events
 * that make up one session. The JDBC resource, the log table name and the deployed bean and method
 * names come from the server through a CommandAdmin addressed by RMI URL, unless a JdbcResource
 * file or a servlet request supplies the connection. Each statistics method fills one shared map
 * (map, sessionMap or rscMap) that the matching display method then prints to out. The command
 * line order is getOpts, then explore when no JdbcResource was given, then list for bean or
 * session reports, then the stat and display pair, then disconnect.
 */
package zenvizo.tools;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.management.ObjectName;
import javax.servlet.ServletRequest;
import javax.sql.DataSource;

import zenvizo.data.NDEntry;
import zenvizo.data.NDList;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.log.JdbcLog;
import zenvizo.server.log.LogEvent;
import zenvizo.util.FileUtility;
import zenvizo.util.ListedMap;
import zenvizo.util.StringParser;

/**
 * LogSearch queries the log history kept in a Zenvizo JDBC log table.
 *
 * It gives call statistics for the deployed bean methods, for sessions and for
 * resources (JCA, JDBC, JMS), and lists the resources used during a session.
 * The deployed beans and the log module settings are read from the Zenvizo server.
 */
 
public class LogSearch implements Serializable, Cloneable {

	/**
	 * Operation codes stored in operation and picked in main; -T selects SESSION, STAT or
	 * RESOURCE, -sql selects SQL and -E selects EXPLORE, with SESSION as the default.
	 */
	public static final int STAT    		= 1;
	public static final int SQL 			= 2;
	public static final int EXPLORE 		= 3;
	public static final int SESSION 		= 4;
	public static final int RESOURCE 		= 5;

    /**
     * The 'kk' hour field runs 1 to 24, so midnight is written 24. sdf and sdfBis parse the -s and
     * -e bounds; sdf2 and sdf3 format timestamps for text and HTML output and differ only in the
     * separator between date and time.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmmss");
    SimpleDateFormat sdfBis = new SimpleDateFormat("yyyyMMdd");
    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd-kk:mm:ss:SSS");
    SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy/MM/dd kk:mm:ss:SSS");

    /**
     * Autoflushing writer on standard output that every display method prints to; setOutput
     * replaces it. Being transient, it is null after deserialization until setOutput is called.
     */
    protected transient PrintWriter out =  new PrintWriter(System.out, true);

	/**
	 * Server admin command object, created once by connectJbsrv and reconfigured before each
	 * invoke.
	 */
	protected transient CommandAdmin cmd;

	/**
	 * JDBC connection used by every query; connect opens it at most once while connected is true.
	 */
	protected transient Connection conn;

    /**
     * Each value is an Object[7]: [0] the String[] of method names, then one slot per method in
     * [1] int[5] statistics, [2] call times, [3] call sequences, [4] response times, [5] response
     * sequences and [6] error flags.
     */
    protected TreeMap map = new TreeMap();      // bean name -> methods and call statistics
    /**
     * Each value is an ArrayList of Object[2] pairs {session id, long[5] timings} built by
     * statSession.
     */
    protected TreeMap sessionMap = new TreeMap(); // session name -> session timings
    /**
     * Keys are "jms", "connector" and "jdbc"; each maps a resource name to a ListedMap from object
     * or session id to a long[4] of {open time, open sequence, close time, close sequence}.
     */
    protected TreeMap rscMap = new TreeMap();      // resource type -> resource usage

	/**
	 * Set by connectJbsrv so the CommandAdmin is built and configured only once.
	 */
	protected boolean firstJbCon = false;
	protected boolean zenvizoConnected = false;
	protected transient boolean connected = false;
	/**
	 * Together with activeShowAllMethod, lets list skip the server round trip when nothing that
	 * changes the method names has changed.
	 */
	protected boolean listDone = false;

    JdbcResource rsc;
    /**
     * Defaults used when -url, -t, -u or -p are not given.
     */
    String jbpUrl			= "rmi://localhost:1099";
    String table			= "ZENVIZO_LOG";
    String jbpUser			= "";
    String jbpPassword		= "";
    
    private String jmxName;
    String logName;
	/**
	 * Bounds in epoch milliseconds; 0 means no bound, and a non-zero bound adds a strict time
	 * comparison to the queries.
	 */
	long begin;
	long end;
	/**
	 * Bean, session or resource name to restrict reports to; null means no restriction, and
	 * setFilter maps an empty string to null.
	 */
	String filter;
	boolean showAll = false;
	boolean showSys = false;
	boolean showDE = false;
	boolean verbose = false;
	boolean debug	 = false;
	boolean html	 = false;
	boolean showParams = false;
	boolean showAllMethod = false;
	/**
	 * The showAllMethod value that the last completed list used to build method names.
	 */
	private boolean activeShowAllMethod;

	private transient ResourceBundle resourceBundle ;
	
	/**
	 * Set when help is printed so main returns before doing any work.
	 */
	protected boolean exit = false;
	protected int operation = SESSION;
	
	/**
	 * Free SQL from -sql, run unchanged by the SQL operation.
	 */
	String sqlQuery = null;
	
	/**
	 * Method signatures that getMethods leaves out; only presence of a key matters, the empty
	 * values are never read.
	 */
	static HashMap ignoreMethod = new HashMap();
	static {
		ignoreMethod.put("isIdentical(javax.ejb.EJBObject)", "" );
		ignoreMethod.put("getEJBHome()", "" );
		ignoreMethod.put("getHandle()", "" );
		ignoreMethod.put("getPrimaryKey()", "" );
		ignoreMethod.put("remove()", "" );

	}

    /**
     * Command line entry point.
     */
	public static void main(String [] args) throws Exception  {
		// Runs one operation chosen by the options and prints its report to standard output.
		LogSearch log = new LogSearch();
		log.getOpts(args);
		// Stops after -? or -help, once the syntax has been printed.
		if (log.exit) return;
		try {
			switch (log.operation) {
				case STAT :
					// explore is called only when -jdbc gave no JdbcResource; it loads the table
					// name and resource from the server's log module.
					if (log.getJdbcResource()==null)log.explore();
					log.list();
					log.statMethod();
					log.displayBean(Locale.getDefault());
					break;
				case SQL :
					{
					// Prints column names, then each row with " - " between values; JDBC column
					// indexes start at 1, hence i+1.
					System.out.println("SQL="+log.sqlQuery);
					ResultSet rs = log.executeQuery(log.sqlQuery);
					ResultSetMetaData rsm = rs.getMetaData();
					for (int i=0;i<rsm.getColumnCount();i++) {
						System.out.print(rsm.getColumnName(i+1)+" - ");
					}
					System.out.println();
					while (rs.next()) {
						for (int i=0;i<rsm.getColumnCount();i++) {
							System.out.print(rs.getString(i+1));
							if (i<rsm.getColumnCount()-1) {
								System.out.print(" - ");
							}
						}
						System.out.println();
					}
					rs.close();
				}
					break;
				case EXPLORE :
					log.explore();
					break;
				case SESSION :
					if (log.getJdbcResource()==null)log.explore();
					log.list();
					log.statSession();
					log.displaySession(Locale.getDefault());
					break;
				case RESOURCE :
					if (log.getJdbcResource()==null)log.explore();
					log.statResource();
					log.displayResources(Locale.getDefault());
					break;
                default :
                    break;				
			}
	 		// Reached only when the operation finished; a RemoteException prints its nested cause
	 		// message if present, otherwise its own message, and other exceptions propagate out of
	 		// main.
	 		log.disconnect();
		}catch (RemoteException e) {
			if (e.detail!=null)
				System.err.println(e.detail.getMessage());
			else 	System.err.println(e.getMessage());
		}
    }

	
	public LogSearch() {
		// Labels looked up through getString; the bundle follows the default locale.
		resourceBundle = ResourceBundle.getBundle("zenvizo.tools.LogResources", Locale.getDefault());
	}

	
	/**
	 * Configures the Log Report program from the command line options.
	 */
	public void getOpts(String [] args) {
		// Options that take a value check i<args.length-1, so such an option in last position is
		// ignored; unknown arguments are skipped and a repeated option keeps its last value.
		for (int i=0;i<args.length;i++) {
			if ("-jdbc".equals(args[i]) && i<args.length-1) {
				try {
					// The next argument is an XML file read into a JdbcResource; on IOException
					// only the message is printed and any previously set resource stays.
					JdbcResource rsc = (JdbcResource)FileUtility.ReadFromXml(new File(args[++i]));
					setJdbcResource(rsc);
				}catch (IOException e) {
                    System.err.println("JdbcResource error: "+e.getMessage());
				}
			}
			else if ("-s".equals(args[i]) && i<args.length-1) {
				setBegin(args[++i]);
			}
			else if ("-e".equals(args[i]) && i<args.length-1) {
				setEnd(args[++i]);
			}
			else if ("-F".equals(args[i]) && i<args.length-1) {
				setFilter(args[++i]);
			}
			else if ("-n".equals(args[i]) && i<args.length-1) {
				jmxName = args[++i];
			}
			else if ("-t".equals(args[i]) && i<args.length-1) {
				setTable(args[++i]);
			}
			else if ("-url".equals(args[i]) && i<args.length-1) {
				setZenvizoUrl(args[++i]);
			}
			else if ("-u".equals(args[i]) && i<args.length-1) {
				setZenvizoUser(args[++i]);
			}
			else if ("-p".equals(args[i]) && i<args.length-1) {
				setZenvizoPass(args[++i]);
			}
			else if ("-a".equals(args[i])) {
				setShowAll(true);
			}
			else if ("-v".equals(args[i])) {
				setVerbose(true);
			}
			else if ("-d".equals(args[i])) {
				setDebug(true);
			}
			else if ("-S".equals(args[i])) {
				setShowSys(true);
			}
			else if ("-D".equals(args[i])) {
				setShowDE(true);
			}
			else if ("-html".equals(args[i])) {
				setHtml(true);
			}
			else if ("-T".equals(args[i]) && i<args.length-1) {
				// Values are compared ignoring case; any other value leaves the operation
				// unchanged.
				String s = args[++i];
				if ("session".equalsIgnoreCase(s)) {
					operation = SESSION;
				}else if ("bean".equalsIgnoreCase(s)) {
					operation = STAT;
				}
				else if ("resource".equalsIgnoreCase(s)) {
					operation = RESOURCE;
				}
			}
			else if ("-sql".equals(args[i]) && i<args.length-1) {
				// '#' becomes a space so a whole query can be passed as one shell argument, e.g.
				// "select#*#from#T" runs "select * from T".
				sqlQuery = args[++i].replace('#',' ');
				operation = SQL;
			}
			else
			if ("-E".equals(args[i])) {
				operation = EXPLORE;
			}
			else
			if ("-?".equals(args[i]) || "-help".equals(args[i])) {
				// Help stops processing by setting exit, though the remaining arguments are still
				// read.
				syntax();
				exit = true;
			}
		}	
	}

	void syntax() {
		System.err.println("usage: LogSearch");
		System.err.println("\t<-jdbc JdbcResource XML file>");
		System.err.println("\t[-t Table_name] Zenvizo log table name (default ZENVIZO_LOG)");
		System.err.println("\t[-url Zenvizo_RMI_URL] Zenvizo Server RMI URL (default rmi://localhost:1099)");
		System.err.println("\t[-u Zenvizo_User]");
		System.err.println("\t[-p Zenvizo_Password]");

		System.err.println("\t[-s yyyyMMddkkmmss | yyyyMMdd ] start time");
		System.err.println("\t[-e yyyyMMddkkmmss | yyyyMMdd ] end time");
		System.err.println("\t[-T <session | bean | resource>]");
		System.err.println("\t[-E (explore)");
		System.err.println("\t[-sql <sqlQuery>");
	}
	
	/**
	 * Returns the localized text for a key, or the key itself when the bundle has no entry or the
	 * lookup throws.
	 */
	public String getString(String s) {
		try {
			String r = resourceBundle.getString(s);
			return (r==null) ? s:r;
		} catch (Exception e) {
			return s;
		}
	}
	
    /**
     * Connects to a Zenvizo Server and gets an instance of CommandAdmin.
     */
    public void connectJbsrv() {
        // After the first call the same CommandAdmin is reused, so URL, user or password changes
        // made later do not reach it.
        if (firstJbCon)
			return;
        cmd = new CommandAdmin();
        cmd.setURL(jbpUrl+"/mgmt/MEJB");
        cmd.setUser(jbpUser);
        cmd.setPassword(jbpPassword);
        firstJbCon = true;
    }

    /**
     * Gets an SQL JDBC Connection to a JdbcResource.
     */
    public void connect() throws SQLException {
        // Opens the connection from the JdbcResource set by -jdbc, setJdbcResource or explore; a
        // second call returns at once while connected stays true.
        if (connected)
            return;
		String url = null;
    	if (rsc == null) {
    			throw new SQLException("resource not configured");
    	}
		try {
			// create a jdbc connection
            ConfigProperty [] cp = rsc.getJdbcSource()[0].getConfigProperty();
            Object jdbc;
			// The class named by the resource is instantiated and its type chooses the path: a
			// Driver is used through DriverManager, a DataSource is configured from the properties
			// and asked for a connection.
			jdbc = Class.forName(rsc.getDriver()).newInstance();
        	if (jdbc instanceof Driver) {
                url = (String)ConfigProperty.getValue("url", cp);
                String user = (String)ConfigProperty.getValue("user", cp);
                String password = (String)ConfigProperty.getValue("password", cp);
                // With no user property the URL-only overload is used, so credentials must then be
                // carried in the URL.
                if (user == null)
                    conn = DriverManager.getConnection(url);
                else
                    conn = DriverManager.getConnection(url, user, password);
        	}
        	else if (jdbc instanceof DataSource) {
                ConfigProperty.configure(jdbc, cp); 
				conn = ((DataSource)jdbc).getConnection();
        	}
    	}catch (SQLException e) {
            throw e;
		}catch(Throwable e) {
            StringBuffer sb = new StringBuffer();
            sb.append("driver="); sb.append(rsc.getDriver());
			sb.append(" url=").append(url);
			throw new SQLException(e.toString(), sb.toString());
		}
        connected = true;
    }
    
    /**
     * Accesses database connection from servlet parameters.<br>
     * JDBCDRIVER, JDBCURL, JDBCUSER, JDBCPASS, TABLE
     */
    public void connect(ServletRequest request) throws SQLException {
        // Builds the connection from request parameters JDBCDRIVER, JDBCURL, JDBCUSER, JDBCPASS
        // and TABLE instead of a JdbcResource.
        if (connected)
            return;
    	try {
    		// create a jdbc connection
			Class.forName(request.getParameter("JDBCDRIVER")).newInstance();
			String url = request.getParameter("JDBCURL");
			String user = request.getParameter("JDBCUSER");
			String password = request.getParameter("JDBCPASS");
			// The TABLE parameter replaces the log table name used by every later query.
			table = request.getParameter("TABLE");
			conn = DriverManager.getConnection(url, user, password);
    	}catch (Exception e) {
			// Any failure is rethrown as an SQLException whose SQLState string carries the driver
			// class name.
			throw new SQLException(e.getMessage(), request.getParameter("JDBCDRIVER"));
    	}
		connected = true;
    }

    /**
     * Gets the JDBC Connection.
     */
    public Connection getConnection() throws SQLException {
        // Opens the connection on first use, so callers can get it before any query has run.
        connect();
        return conn;
    }
    
    /**
     * Defines the JDBC Connection in order to pass externally managed connections.
     */
    public void setConnection(Connection c) {
		// Marks the state as connected so connect will not replace the supplied connection.
		conn = c;
		connected = true;
    }


    /**
     * Executes a SQL Select Query against the JdbcResource.
     */
    public ResultSet executeQuery(String sql) throws SQLException {
		// A limit of 0 means no row limit.
		return executeQuery(sql, 0);
    }

    /**
     * Executes a SQL Select Query against the JdbcResource, limiting the number of rows returned.
     */
    public ResultSet executeQuery(String sql, int maxRow) throws SQLException {
        connect();
        // prepare sql
        Statement stmt = conn.createStatement();
        // setMaxRows is applied only for a positive limit; the Statement stays open for the
        // ResultSet returned to the caller.
        if (maxRow>0) stmt.setMaxRows(maxRow);
        // execute request
        return  stmt.executeQuery(sql);
    }

    /**
     * Closes the Connection and forgets the JdbcResource.
     */
    public void disconnect() throws SQLException {
        // Clearing rsc makes the next explore reload the log module settings; connected is reset
        // even when no connection was open.
        if (conn != null) {
            conn.close();
			conn = null;
			rsc = null;
        }
        connected = false;
    }

	/**
	 * Explores the log module selected by the current jmxName, or any JdbcLogModule when none is
	 * set.
	 */
	public void explore() throws Exception {
		explore(null);
	}
	
	/**
	 * Connects to jbsrv and retrieves LogModule information : log table,
	 * JdbcResource and log name.
	 */
	public void explore(String jmx) throws Exception {
		// Decides whether cached settings can be kept. jmxName "A" with jmx "B" switches to B and
		// disconnects; jmxName "A" with jmx null keeps A; with jmxName null the settings are
		// always reloaded.
		boolean sameCnx = true;
		if (jmxName != null) {
			if (jmx != null) {
				sameCnx = jmxName.equals(jmx);
				if (!sameCnx) {
					jmxName = jmx;
					disconnect();
				}
			}
		}
		else {
			jmxName = jmx;
			sameCnx = false;
		}
		// Returns early only when a JdbcResource is already loaded for the same module name.
		if (rsc!=null && sameCnx) {
			return;
		}
		// Asks the server to view objects whose name has j2eeType=JdbcLogModule, narrowed by
		// ",name=" when a module name is known.
		connectJbsrv();
		cmd.setOperation("view");
		cmd.setTarget(null);
		StringBuffer sb = new StringBuffer("j2eeType=JdbcLogModule");
		if (jmxName != null)
			sb.append(",name=").append(jmxName);
		cmd.setName(sb.toString());
		NDList list = (NDList)cmd.invoke();
		// A null reply leaves the settings unchanged but still marks the server as reached.
		for (int i=0;list!=null && i<list.size();i++) {
			NDEntry el = (NDEntry)list.get(i);
			if ("logTable".equals(el.getName())) {
				if (debug)
					System.err.println("logTable="+el.getValue());
				// logTable replaces the table name used by all later queries.
				setTable((String)el.getValue());
			}else if ("jdbcResource".equals(el.getName())) {
				setJdbcResource((JdbcResource)el.getValue());
			}
			else if ("aaaaa".equals(el.getName())) {
				// The entry named "aaaaa" holds an ObjectName whose name property is cut at its
				// last '/', e.g. "x/y/z" gives "x/y"; a name with no '/' after the first character
				// is kept whole.
				String ln = ((ObjectName)el.getValue()).getKeyProperty("name");
				int idx = ln.lastIndexOf('/');
				if (idx >0) ln = ln.substring(0, idx);
				if (debug)
					System.err.println("logName="+ln);
				setLogName(ln);
			}
		}
		// Records that the server answered; isZenvizoConnected reports it.
		zenvizoConnected = true;
	}
	
    /**
     * Gets deployed beans and methods.
     */
    public void list() throws Exception {
		// Skips reloading when a list was already built with the same showAllMethod setting;
		// reinit clears listDone to force a reload.
		if (listDone && activeShowAllMethod==showAllMethod) return;
        connectJbsrv();
        cmd.setOperation("deployed");
        cmd.setTarget("bean");
        cmd.setName(null);
        // A fresh map drops any statistics computed before, so statMethod must run after list.
        map = new TreeMap();
        NDList list = (NDList)cmd.invoke();
        // Each deployed bean entry holds a list of attributes; only the "name" attribute, the bean
        // ObjectName, is used.
        for (int i=0;i<list.size();i++) {
            NDEntry el = (NDEntry)list.get(i);
			NDList ndl = (NDList)el.getValue();
			for (int j=0;j<ndl.size();j++) {
				NDEntry el2 = (NDEntry)ndl.get(j);
				if ("name".equals(el2.getName())) {
					getMethod((ObjectName)el2.getValue());
				}
			}
        }
		listDone = true;
		activeShowAllMethod = showAllMethod;
    }
	
	/**
	 * Adds one bean to map, keyed by the name property of its ObjectName; a bean already present
	 * keeps its entry.
	 */
	private void getMethod(ObjectName bean) throws Exception {
		if (map.get(bean.getKeyProperty("name")) == null) {
			cmd.setOperation("view");
			cmd.setName(bean.toString());
			NDList list = (NDList)cmd.invoke();
			// obj[0] receives the homeMethods signatures and obj[1] the remoteMethods signatures;
			// either may stay null.
			String [][] obj = new String[2][];
			for (int i=0;i<list.size();i++) {
				NDEntry el = (NDEntry)list.get(i);
				if ("homeMethods".equals(el.getName())) {
					obj[0] = (String [])el.getValue();
				}else		
				if ("remoteMethods".equals(el.getName())) {
					obj[1] = (String [])el.getValue();
				}
			}
			// Home methods are counted only when showAllMethod is set, so the array holds exactly
			// the names written below.
			int size = 0;
			if (showAllMethod && obj[0]!=null) 
				size += obj[0].length;
			if (obj[1]!=null) 
				size += obj[1].length;
			// A bean with no home or remote methods gets one slot, filled with the onMessage
			// signature below.
			if (size == 0) size = 1; // room for the default onMessage method
			String [] tab = new String[size];
			int idx = 0;
			// Turns a home signature into its bean-side name: "public a.b.Foo
			// a.b.FooHome.create(int)" drops text up to the first space, splits off "(int)", keeps
			// "create" after the last dot and yields "ejbCreate(int)".
			if (showAllMethod) {
				for (int i=0;obj[0]!=null && i<obj[0].length;i++) {
					String args = null;
					String s = obj[0][i].trim();
					int pos;
					if ((pos = s.indexOf(' '))>0) 
						s = s.substring(pos+1);
					if ((pos = s.indexOf('('))>0) {
						args = s.substring(pos);
						s = s.substring(0, pos);
						// Arguments are cut after the first ')', dropping any throws clause.
						if ((pos = args.indexOf(')'))>0) {
							args = args.substring(0, pos+1);
						}
					}
					if ((pos = s.lastIndexOf('.'))>0) 
						s = s.substring(pos+1);
					// Needs a non-empty name, since charAt(0) is read to capitalise it after the
					// "ejb" prefix.
					s = "ejb"+Character.toUpperCase(s.charAt(0))+s.substring(1);
					if (args!=null) s += args;
					tab[idx++] = s;
				}
			}
			// Remote signatures get the same parsing without the prefix, e.g. "public int
			// a.b.Foo.getCount()" gives "getCount()".
			for (int i=0;obj[1]!=null && i<obj[1].length;i++) {
				// extract methods
				String args = null;
				String s = obj[1][i].trim();
				int pos;
				if ((pos = s.indexOf(' '))>0) 
					s = s.substring(pos+1);
				if ((pos = s.indexOf('('))>0) {
					args = s.substring(pos);
					s = s.substring(0, pos);
					if ((pos = args.indexOf(')'))>0) {
						args = args.substring(0, pos+1);
					}
				}
				if ((pos = s.lastIndexOf('.'))>0) 
					s = s.substring(pos+1);

				if (args!=null) s += args;
				tab[idx++] = s;
			}
			// Only when both lists are missing is the single slot filled with the message listener
			// signature.
			if (obj[0]==null && obj[1]==null) {
				tab[0] = "onMessage(javax.jms.Message)";
			}
			// Statistic slots stay null until statMethod fills them for the beans it does not
			// skip.
			Object [] o = new Object[7];
			o[0] = tab;
			o[1] = null; 	// call durations
			o[2] = null; 	// call times
			o[3] = null; 	// call sequences
			o[4] = null;	// response times
			o[5] = null;	// response sequences
			o[6] = null;	// error flags
			map.put(bean.getKeyProperty("name"), o);
		}
	}

    /**
     * Gets information on a particular method of the bean named by the filter.
     * Method statistics are taken from the call event logged by the container on the server side and
     * the end event logged after completing the method.
     * @param methodName is the name of the method
     */
    public void statMethod(String methodName) throws SQLException {
		// Replaces map with a single entry, keyed by filter, for the one method named; filter must
		// hold the bean name because realStatMethod uses it and a TreeMap rejects a null key.
		map = new TreeMap();
			Object [] o = new Object[7];
			o[0] = new String[1];
			((String [])o[0])[0] = methodName;
			o[1] = new Object[1]; // call durations
			o[2] = new Object[1]; // call times
			o[3] = new Object[1]; // call sequences
			o[4] = new Object[1]; // response times
			o[5] = new Object[1]; // response sequences
			o[6] = new Object[1]; // error flags
			Object [] res = (Object [])o[1];
			Object [] startTime = (Object [])o[2];
			Object [] startSeq = (Object [])o[3];
			Object [] endTime = (Object [])o[4];
			Object [] endSeq = (Object [])o[5];
			Object [] err = (Object [])o[6];
		// The connection is opened after the result arrays exist and before the statements are
		// prepared.
		connect();
		String where = "";
		// Bounds are strict and written into the SQL as numbers, e.g. begin 5000 adds " and time >
		// 5000".
		if (begin>0) where = " and time > "+begin;
		if (end>0) where += " and time < "+end;
		
		// Selects the call events of one bean method in time then sequence order; the bean name
		// and method are bound per call of realStatMethod.
		PreparedStatement ps = conn.prepareStatement("select sess_id,time,sequence from "
							+table
							+" where event_name='call' and name=? and method=? "
							+where
							+" order by time,sequence");
							
		// Selects end events of the same session, bean and method at or after a given call time;
		// the call time is bound per call row.
		PreparedStatement ps2 = conn.prepareStatement("select time,sequence,error from "
				+table+" where event_name='end' and time >= ? and sess_id=? and name=? and method=? "
				+where
				+" order by time,sequence");

		// obj holds {int[5] statistics, call times, call sequences, end times, end sequences,
		// error flags}; each is null when no call was paired with an end.
		Object [] obj = realStatMethod(filter, methodName, ps, ps2); 
		res[0] = obj[0];
		startTime[0] = obj[1];
		startSeq[0] = obj[2];
		endTime[0] = obj[3];
		endSeq[0] = obj[4];
		err[0] = obj[5];
		
		map.put(filter, o);
				
    }
	
    /**
     * Gets information on all methods for all beans.
     * Method statistics are taken from the call event logged by the container on the server side and
     * the end event logged after completing the method.
     */
    public void statMethod() throws SQLException {
		// Walks the beans that list put into map, so list must run first; the two statements are
		// prepared once and reused for every method.
		connect();
		String where = "";
		if (begin>0) where = " and time > "+begin;
		if (end>0) where += " and time < "+end;

		PreparedStatement ps = conn.prepareStatement("select sess_id,time,sequence from "
							+table
							+" where event_name='call' and name=? and method=? "
							+where
							+" order by time,sequence");
							
		PreparedStatement ps2 = conn.prepareStatement("select time,sequence,error from "
				+table
				+" where event_name='end' and time >= ? and sess_id=? and name=? and method=? "
				+where
				+" order by time,sequence");

		Iterator it = map.keySet().iterator();
		while (it.hasNext()) {
			String name = (String)it.next();
			// Management and internal names are skipped unless showSys is set, recognizer beans
			// unless showDE is set, and every other bean when a filter names a different bean.
			if ((!showSys && (name.startsWith("mgmt/")||name.startsWith("jwt/")||name.startsWith("dataEngine/DataManager")||name.startsWith("eam_")||name.equals("UserTransaction")))
			|| (!showDE && (name.startsWith("dataEngine/Recognizer")))
			|| (filter != null && !name.equals(filter)))
				continue;
			Object [] o = (Object [])map.get(name);
			String [] tab = (String [])o[0];
			// Fresh per-method arrays are sized to the method count so index i lines up with
			// tab[i].
			o[1] = new Object[tab.length]; // call durations
			o[2] = new Object[tab.length]; // call times
			o[3] = new Object[tab.length]; // call sequences
			o[4] = new Object[tab.length]; // response times
			o[5] = new Object[tab.length]; // response sequences
			o[6] = new Object[tab.length]; // error flags
			Object [] res = (Object [])o[1];
			Object [] startTime = (Object [])o[2];
			Object [] startSeq = (Object [])o[3];
			Object [] endTime = (Object [])o[4];
			Object [] endSeq = (Object [])o[5];
			Object [] err = (Object [])o[6];
			// Each method gets its own pair of queries through realStatMethod.
			for (int i=0;tab!=null && i<tab.length;i++) {
				Object [] obj = realStatMethod(name, tab[i], ps, ps2);
				res[i] = obj[0];
				startTime[i] = obj[1];
				startSeq[i] = obj[2];
				endTime[i] = obj[3];
				endSeq[i] = obj[4];
				err[i] = obj[5];
			}
		}
    }
    
    
    /**
     * Pairs each call row with the end rows returned for it and computes duration statistics;
     * every end row returned adds one entry, and a call with no end row adds nothing.
     */
    private Object [] realStatMethod(String name, String method, PreparedStatement ps, PreparedStatement ps2) throws SQLException {
		Object [] obj = new Object[6];
	
		ps.setString(1, name);
		ps.setString(2, method);
		ResultSet rs = ps.executeQuery();
		
		ArrayList al = new ArrayList();
		ArrayList al1 = new ArrayList();
		ArrayList al2 = new ArrayList();
		ArrayList al3 = new ArrayList();
		ArrayList al4 = new ArrayList();
		ArrayList al5 = new ArrayList();
		// Counts paired end events flagged as failed.
		int faulty = 0;
	
		while (rs.next()) {
			String sess_id = rs.getString(1);
			long t0 = rs.getLong(2);
			long s0 = rs.getLong(3);
			ps2.setLong(1, t0);
			ps2.setString(2, sess_id);
			ps2.setString(3, name);
			ps2.setString(4, method);
			ResultSet rs2 = ps2.executeQuery();
			while (rs2.next()) {
				long t1 = rs2.getLong(1);
				long s1 = rs2.getLong(2);
				String error = rs2.getString(3);
	
				// Duration in milliseconds, cast to int: a call at 1000 ending at 1250 gives 250.
				int duration = (int)(t1 - t0);
				al.add(new Integer(duration));
				al1.add(new Long(t0)); // call time
				al2.add(new Long(s0)); // call sequence
				al3.add(new Long(t1)); // response time 
				al4.add(new Long(s1)); // response sequence
				// Only the string "1" in the error column counts as an error; null or any other
				// value does not.
				boolean hasError = "1".equals(error);
				al5.add(new Boolean(hasError)); // response has error
				if (hasError)
					faulty ++;
			}
			rs2.close();
		}
		rs.close();
	
		// result holds {min, max, average, count, errors}; with durations 250 and 251 the average
		// is 501/2 = 250 by integer division.
		if (al.size()>0) {
			int total = 0;
			int max = 0;
			int min = Integer.MAX_VALUE;
			for (int j=0;j<al.size();j++) {
				int x = ((Integer)al.get(j)).intValue();
				if (x<min) min = x;
				if (x>max) max = x;
				total += x;
			}
			int [] result = new int[5];
			result[0] = min;
			result[1] = max;
			result[2] = total/al.size();
			result[3] = al.size();
			result[4] = faulty;	
			obj[0] = result;
			// Typed arrays let displayBean cast the slots straight to Long[] and Boolean[].
			obj[1] = al1.toArray(new Long[al1.size()]);
			obj[2] = al2.toArray(new Long[al2.size()]);
			obj[3] = al3.toArray(new Long[al3.size()]);
			obj[4] = al4.toArray(new Long[al4.size()]);
			obj[5] = al5.toArray(new Boolean[al5.size()]);
		}	
		return obj;	
	}

    /**
     * Displays beans information, available after a <code>list()</code> and <code>statMethod()</code> call.
	 * @param lang locale used for the labels
     */
    public void displayBean(Locale lang) {
		// Labels are French only when the locale equals Locale.FRENCH or Locale.FRANCE; any other
		// variant, e.g. fr_CA, gets English.
		String average = "Average";
		String error = "Errors";
		String first = "First";
		String last = "Last";
		if (Locale.FRENCH.equals(lang) || Locale.FRANCE.equals(lang)) {
			average = "Moyenne";
			error = "Erreurs";
			first = "Premier";
			last = "Dernier";
		}
		
		// In HTML mode every bean method becomes a block of rows in one table, closed after the
		// loop.
		if (html)
			out.println("<table border width=80% class=xSmall>");
        Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
            String name = (String)it.next();
			// Same skip rules as statMethod, so only beans that received statistics are shown.
			if ((!showSys && (name.startsWith("mgmt/")||name.startsWith("jwt/")||name.startsWith("dataEngine/DataManager")||name.startsWith("eam_")||name.equals("UserTransaction")))
			|| (!showDE && (name.startsWith("dataEngine/Recognizer")))
			|| (filter != null && !name.equals(filter)))
				continue;
			Object [] o = (Object [])map.get(name);
			String [] tab = (String [])o[0];
			Object [] res = (Object [])o[1]; // call to response duration
			Object [] startTime = (Object [])o[2]; // call times
			Object [] startSeq = (Object [])o[3]; // call sequences
			Object [] endTime = (Object [])o[4]; // response times
			Object [] endSeq = (Object [])o[5]; // response sequences
			Object [] err = (Object [])o[6]; // error flag
			for (int i=0;tab!=null && i<tab.length;i++) {
				int [] result = (int [])res[i];
	            // Methods without paired calls are shown only with showAll, using an all-zero
	            // result.
	            if (showAll || result!=null) {
					String displayName;
                    String name2 = name+"."+tab[i];
					displayName = name2;
					int idx;
					// Without showParams the display name ends before '(', e.g. "Foo.get(int)"
					// shows as "Foo.get".
					if (!showParams && (idx=name2.indexOf('('))>0)
						displayName = name2.substring(0, idx);
					if (result==null)
						result = new int[5];
					// Milliseconds are shown as seconds: 250 ms becomes 0.25.
					double [] rd = new double[3];
					rd[0] = result[0]/1000.0;
					rd[1] = result[1]/1000.0;
					rd[2] = result[2]/1000.0;
					String firstCall = null;
					String lastCall = null;
					String fc = null;
					String lc = null;
					// don't check last since it 's the same size
					if (startTime[i]!=null && ((Long[])startTime[i]).length>0) {
						Long [] t2 = (Long[])startTime[i];
						firstCall = sdf2.format(new java.util.Date(t2[0].longValue()));
						fc = sdf3.format(new java.util.Date(t2[0].longValue()));
						lastCall = sdf2.format(new java.util.Date(t2[t2.length-1].longValue()));
						lc = sdf3.format(new java.util.Date(t2[t2.length-1].longValue()));
					}
					// Commas in the signature get a following space; the result is both the link
					// argument and the id of the hidden detail block that toggleDisplay shows.
					if (html) {
						name2 = name2.replaceAll(",",", ");
						out.println("<tr height=30>");
						out.println("\t<th colspan=5><a href='javascript:toggleDisplay(\""+name2+"\")' class=\"darkColor\" >"+displayName+"</a></th>");
						
						out.println("</tr><tr>");
						out.println("\t<th width=20%>Nbr</th><th width=20%>Min</th><th width=20%>Max</th><th width=20%>"+average+"</th><th width=20%>"+error+"</th>");
						out.println("</tr><tr>");
						out.print("\t<td width=20% align=center>"+result[3]+"</td>");
						out.print("<td width=20% align=center>"+rd[0]+"</td>");
						out.print("<td width=20% align=center>"+rd[1]+"</td>");
						out.print("<td width=20% align=center>"+rd[2]+"</td>");
						out.print("<td width=20% align=center ");
						if (result[4]!=0) out.print(" class=\"error\"");
						out.println(" >"+result[4]+"</td>");
						out.println("</tr><tr>");
						if (firstCall != null) {
							out.print("\t<td colspan=2><b>"+first+"</b> "+fc+"</td>");
							out.print("<td>&nbsp;</td>");
							out.println("<td colspan=2 align=right><b>"+last+"</b> "+lc+"</td>");
							out.println("</tr><tr>");
						}
						// Each paired call becomes a link to logHistory.jsp with START and END
						// written as time-sequence, e.g. START=1000-3&END=1250-7, marked as error
						// when its flag is set.
						if (verbose) {
							out.println("\t<td colspan=5><div id=\""+name2+"\" style=\"display: none\"><table border=0 width=100% class=xSmall>");
							Long [] t0 = (Long[])startTime[i];
							Long [] s0 = (Long[])startSeq[i];
							Long [] t1 = (Long[])endTime[i];
							Long [] s1 = (Long[])endSeq[i];
							Boolean [] terr = (Boolean [])err[i];
							for (int j=0;t0 != null && j<t0.length;j++) {
								out.print("<tr><td ");
								if (terr[j]) 
									out.print(" class=\"error\" ");
								out.print("><a ");
								if (terr[j]) 
									out.print(" class=\"error\" ");
								else out.print(" class=\"darkColor\" ");
								out.println("href=logHistory.jsp?JMXNAME="+jmxName+"&START="+t0[j]+"-"+s0[j]+"&END="+t1[j]+"-"+s1[j]+">"+sdf3.format(new java.util.Date(t0[j].longValue()))+"</a></td><td>"+(t1[j].longValue()-t0[j].longValue())+" ms.</td></tr>");
							}
							out.println("</table></div></td>");
						}else {
							out.println("\t<td colspan=5>&nbsp;</td>");
						}
						out.println("</tr>");
						out.println("<tr><td colspan=5>&nbsp;</td></tr>");
						// Skips the plain-text verbose lines and blank line below, which HTML mode
						// has already replaced.
						continue;
					}else{
						out.println(name2);
						out.print("Nbr: "+result[3]);
						out.print("  Min: "+rd[0]);
						out.print("  Max: "+rd[1]);
						out.print("  "+average+": "+rd[2]);
						out.println(" "+error+": "+result[4]);
						if (firstCall != null) {
							out.print(first+": "+firstCall+" ");
							out.println(last+" : "+lastCall);
						}
					}
					// Plain-text detail: one line per paired call with its start time and
					// duration.
					if (verbose) {
						Long [] t0 = (Long[])startTime[i];
						Long [] t1 = (Long[])endTime[i];
						for (int j=0;t0 != null && j<t0.length;j++) {
							out.println("\t"+sdf2.format(new java.util.Date(t0[j].longValue()))+ " ==> "+(t1[j].longValue()-t0[j].longValue())+" ms." );
						}
					}
					out.println();
				}
			}
		}
		if (html) {			
			out.println("</table>");
		}
    }

    /**
     * Gets information on sessions.
     * You can filter by a session name, and between 2 dates (time start and time end).
     */
    public void statSession() throws SQLException  {
		// The filter is quoted with single quotes doubled, so O'Brien becomes name='O''Brien'.
		String where = "";
		if (filter!=null)
			where = " and name='"+filter.replace("'", "''")+"' ";
		if (begin>0) where += " and time > "+begin;
		if (end>0) where += " and time < "+end;
        // Session head rows, SESS_HEAD='1', give each session's name, id and start time.
        String sql = "select TIME,SEQUENCE,NAME,SESS_ID from "+table+" where SESS_HEAD='1' "+where;

        connect();
        Statement stmt = conn.createStatement();
		// The events query reuses the same where clause, so with a filter only events carrying
		// that name, and only those inside the time bounds, are read.
		PreparedStatement ps = conn.prepareStatement("select time,sequence,error from "+table
							+" where sess_id=? "
							+where
							+" order by time,sequence");
		ResultSet rs = stmt.executeQuery(sql);
		sessionMap = new TreeMap();
        while (rs.next()) {
            String name = rs.getString(3);
			// Without a filter, management, internal and listed sessions are left out; with a
			// filter they are kept.
			if (filter==null && (name.startsWith("dataEngine/")||name.startsWith("mgmt/")||name.startsWith("jwt/")||name.equals("eam_listprint")||name.equals("eam_seeprint")))
				continue;
			// tab holds {start time, start sequence, last event time, last event sequence, error
			// flag 0 or 1}.
			long [] tab = new long[5];
			tab[0] = rs.getLong(1);
			tab[1] = rs.getLong(2);
			String sess = rs.getString(4);
			// read the events of the session
			ps.setString(1, sess);

			ResultSet rs2 = ps.executeQuery();
			long t1 = 0;
			long s1 = 0;
			boolean faulty = false;
			// Rows come in time then sequence order, so the last row read gives the session end;
			// with no rows the end stays 0.
			while (rs2.next()) {
				t1 = rs2.getLong(1);
				s1 = rs2.getLong(2);
				String error = rs2.getString(3);
				if ("1".equals(error))
					faulty = true;
				// we get the last
			}
			tab[2] = t1;
			tab[3] = s1;
			tab[4] = faulty?1:0;
			rs2.close();
			boolean firstOccur = false;
			ArrayList list;
			// Sessions are grouped by name in the order the head query returned them; a new list
			// is stored only on the first occurrence.
			if ((list = (ArrayList)sessionMap.get(name))==null) {
				list = new ArrayList();
				firstOccur = true;
			}
			Object [] o = new Object[2];
			o[0] = sess;
			o[1] = tab;
			list.add(o);
			if (firstOccur)
				sessionMap.put(name, list);
        }
        rs.close();
		stmt.close();
    }

    /**
     * Displays sessions information, available after a <code>statSession()</code> call.
	 * @param lang locale used for the labels
     */
    public void displaySession(Locale lang)  {
		// Prints, per session name, count, min, max, average and error total, then optionally each
		// session.
		String average = "Average";
		String error = "Errors";
		String first = "First";
		String last = "Last";
		if (Locale.FRENCH.equals(lang) || Locale.FRANCE.equals(lang)) {
			average = "Moyenne";
			error = "Erreurs";
			first = "Premier";
			last = "Dernier";
		}
		if (html) {
			out.println("<table border=1 width=70% class=xSmall>");
		}
        Iterator it = sessionMap.keySet().iterator();
        while (it.hasNext()) {
            String name = (String)it.next();
			ArrayList list = (ArrayList)sessionMap.get(name);
			// Names without sessions are skipped.
			if (list == null || list.size() == 0) continue; // skip names without sessions
			long min = Long.MAX_VALUE;
			long max = 0;
			long errors = 0;
			long total = 0;
			String firstSess = "";
			String lastSess = "";
			for (int i=0;i<list.size();i++) {
				Object [] o = (Object [])list.get(i);
				String sess = (String)o[0];
				long [] t = (long [])o[1];
				// Duration is last event time minus start time, e.g. 1300 - 1000 = 300 ms.
				long duration = t[2]-t[0];
				if (duration < min) min = duration;
				if (duration > max) max = duration;
				total += duration;
				errors += t[4];
				// The first and last sessions are taken from the list order; with a single session
				// lastSess stays empty.
				if (i == 0) firstSess = sdf2.format(new java.util.Date(t[0]));
				else if (i == list.size()-1) lastSess = sdf2.format(new java.util.Date(t[0]));
			}
			// Division happens on longs before widening, so totals of 1001 over 2 sessions give
			// 500.0.
			double av = total / list.size();
			if (html) {
				out.println("<tr height=30>");
				out.println("\t<th colspan=5><a href='javascript:toggleDisplay(\""+name+"\")' class=\"darkColor\" >"+name+"</a></th>");
				
				out.println("</tr>");
				out.println("<tr><th width=20%>Nbr</th><th width=20%>Min</th><th width=20%>Max</th><th width=20%>"+average+"</th><th width=20%>"+error+"</th></tr>");
				out.print("<tr><td width=20% align=center>"+list.size()+"</td>");
				out.print("<td width=20% align=center>"+min+"</td>");
				out.print("<td width=20% align=center>"+max+"</td>");
				out.print("<td width=20% align=center>"+av+"</td>");
				out.print("<td width=20% align=center ");
				if (errors !=0) out.print(" class=\"error\"");
				out.println(" >"+errors+"</td>");
				out.println("</tr>");
				if (firstSess != null) {
					out.print("<tr><td colspan=2><b>"+first+"</b> "+firstSess+"</td>");
					out.print("<td>&nbsp;</td>");
					out.println("<td colspan=2 align=right><b>"+last+"</b> "+lastSess+"</td>");
					out.println("</tr>");
				}
				if (verbose) {
					out.println("<tr><td colspan=5><div id=\""+name+"\" style=\"display: none\"><table border=0 width=100% class=xSmall>");
					for (int i=0;i<list.size();i++) {
						Object [] o = (Object [])list.get(i);
						String sess = (String)o[0];
						long [] t = (long [])o[1];
						out.print("<tr><td ");
						if (t[4]!=0) out.print(" class=\"error\" ");
						out.print("><a ");
						if (t[4]!=0) out.print(" class=\"error\" ");
						else out.print(" class=\"darkColor\" ");
						// Each session links to logHistory.jsp with its start and end as
						// time-sequence and its id as SESSID.
						out.println("href=logHistory.jsp?JMXNAME="+jmxName+"&START="+t[0]+"-"+t[1]+"&END="+t[2]+"-"+t[3]+"&SESSID="+sess+">"+sdf3.format(new java.util.Date(t[0]))+"</a></td><td>"+sess+"</td><td>"+(t[2]-t[0])+" ms.</td></tr>");
					}
					out.println("</table></div></td></tr>");
				}else {
					out.println("\t<td colspan=5>&nbsp;</td></tr>");
				}
				out.println("<tr><td colspan=5>&nbsp;</td></tr>");
				continue;
			}else {
				out.println(name);
				out.print("Nbr: "+list.size());
				out.print("  Min: "+min);
				out.print("  Max: "+max);
				out.print("  "+average+": "+av);
				out.println(" "+error+": "+errors);
				if (firstSess != null && lastSess != null) {
					out.print(first+": "+firstSess+" ");
					out.println(last+" : "+lastSess);
				}
			}
			if (verbose) {
				for (int i=0;i<list.size();i++) {
					Object [] o = (Object [])list.get(i);
					String sess = (String)o[0];
					long [] t = (long [])o[1];
					// Plain-text detail shows OK or ER from the error flag, e.g. "(s1 ER) ==> 300
					// ms.".
					out.println("\t"+sdf2.format(new java.util.Date(t[0]))+" ("+sess+" "+((t[4]==0)?"OK":"ER")+") ==> "+(t[2]-t[0])+" ms.");
				}
			}
			out.println();
		}
		if (html) {
			out.println("</table>");
		}
    }

    /**
     * Gets a list of all resources (connector, datasource and jms destination names).
     */
    public String [] getResources() throws Exception {
        // Collects names of JCA and JDBC resources and of every destination of each JMS resource,
        // in that order.
        ArrayList l = new ArrayList();
        connectJbsrv();
        cmd.setOperation("resource");
        cmd.setTarget("jca");
        cmd.setName(null);
        NDList list = (NDList)cmd.invoke();
        for (int i=0;i<list.size();i++) {
            NDEntry el = (NDEntry)list.get(i);
            NDList ndl = (NDList)el.getValue();
            for (int j=0;j<ndl.size();j++) {
                NDEntry el2 = (NDEntry)ndl.get(j);
                if ("name".equals(el2.getName())) {
					String n = ((ObjectName)el2.getValue()).getKeyProperty("name");
					l.add(n);
                }
            }
        }
        // The operation is still "resource", so only the target changes for JDBC.
        cmd.setTarget("jdbc");
        list = (NDList)cmd.invoke();
        for (int i=0;i<list.size();i++) {
            NDEntry el = (NDEntry)list.get(i);
            NDList ndl = (NDList)el.getValue();
            for (int j=0;j<ndl.size();j++) {
                NDEntry el2 = (NDEntry)ndl.get(j);
                if ("name".equals(el2.getName())) {
					String n = ((ObjectName)el2.getValue()).getKeyProperty("name");
					l.add(n);
                }
            }
        }
        // JMS resources are expanded: each one is viewed and the name of every ObjectName in its
        // destinations entry is added instead of the resource name.
        cmd.setTarget("jms");
        list = (NDList)cmd.invoke();
        for (int i=0;i<list.size();i++) {
            NDEntry el = (NDEntry)list.get(i);
            NDList ndl = (NDList)el.getValue();
            for (int j=0;j<ndl.size();j++) {
                NDEntry el2 = (NDEntry)ndl.get(j);
                if ("name".equals(el2.getName())) {
					// The operation is switched to view inside the loop; the JMS list was already
					// fetched, so later entries are unaffected.
					cmd.setOperation("view");
					cmd.setName(((ObjectName)el2.getValue()).getKeyProperty("name"));

					NDList list_2 = (NDList) cmd.invoke();
					NDEntry el_2 = list_2.get(0,"destinations");
					ObjectName [] dest = (ObjectName[])el_2.getValue();
					for (int ii = 0; ii<dest.length; ii++)
						l.add(dest[ii].getKeyProperty("name"));
                }
            }
        }
        return (String [])l.toArray(new String[l.size()]);
    }
    
    /**
     * Rebuilds rscMap from connection and destination events, optionally seeded with unused
     * deployed resources.
     */
    public void statResource() throws SQLException {
		String where = "";
		if (filter!=null)
			where = " and name='"+filter.replace("'", "''")+"' ";
		if (begin>0) where += " and time > "+begin;
		if (end>0) where += " and time < "+end;
        // Rows are ordered by time then sequence so a granted event is read before its closed
        // event.
        String sql = "select TIME,SEQUENCE,EVENT_LEVEL,EVENT_NAME,NAME,OBJECT_ID,SESS_ID,ERROR from "
					+table
					+" where (EVENT_NAME like 'connection%' or EVENT_NAME like 'jms%' or EVENT_NAME like 'jdbc%' or EVENT_NAME like 'destination%') "
					+where+" order by time,sequence";

        connect();
        Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery(sql);
		// All three type maps are always present, even when empty.
		rscMap = new TreeMap();
		TreeMap jms = new TreeMap();
		TreeMap connector = new TreeMap();
		TreeMap jdbc = new TreeMap();
		rscMap.put("jms", jms);
		rscMap.put("connector", connector);
		rscMap.put("jdbc", jdbc);

		// With showAll, deployed resources that match the filter get empty entries so they appear
		// with no usage; a failure while asking the server is printed and the report continues
		// from the log alone.
		if (showAll) {
			// list also the deployed resources which were not used
			try {
			connectJbsrv();
			cmd.setOperation("resource");
			cmd.setTarget("jca");
			cmd.setName(null);
				NDList list = (NDList)cmd.invoke();
			for (int i=0;i<list.size();i++) {
				NDEntry el = (NDEntry)list.get(i);
				NDList ndl = (NDList)el.getValue();
				for (int j=0;j<ndl.size();j++) {
					NDEntry el2 = (NDEntry)ndl.get(j);
					if ("name".equals(el2.getName())) {
						String n = ((ObjectName)el2.getValue()).getKeyProperty("name");
						if (filter==null || n.equals(filter))
							connector.put(n, new ListedMap());
					}
				}
			}
				cmd.setTarget("jdbc");
			list = (NDList)cmd.invoke();
			for (int i=0;i<list.size();i++) {
				NDEntry el = (NDEntry)list.get(i);
				NDList ndl = (NDList)el.getValue();
				for (int j=0;j<ndl.size();j++) {
					NDEntry el2 = (NDEntry)ndl.get(j);
					if ("name".equals(el2.getName())) {
						String n = ((ObjectName)el2.getValue()).getKeyProperty("name");
						if (filter==null || n.equals(filter))
							jdbc.put(n, new ListedMap());
					}
				}
			}
				cmd.setTarget("jms");
			list = (NDList)cmd.invoke();
			for (int i=0;i<list.size();i++) {
				NDEntry el = (NDEntry)list.get(i);
				NDList ndl = (NDList)el.getValue();
				for (int j=0;j<ndl.size();j++) {
					NDEntry el2 = (NDEntry)ndl.get(j);
					if ("name".equals(el2.getName())) {
							cmd.setOperation("view");
							cmd.setName(((ObjectName)el2.getValue()).getKeyProperty("name"));

							NDList list_2 = (NDList) cmd.invoke();
							NDEntry el_2 = list_2.get(0,"destinations");
							ObjectName [] dest = (ObjectName[])el_2.getValue();
							for (int ii = 0; ii<dest.length; ii++) {
								if (filter==null || dest[ii].getKeyProperty("name").equals(filter))
									jms.put(dest[ii].getKeyProperty("name"), new ListedMap());
							}
					}
				}
			}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}	
	

        // Column 3, the event level, is selected but not read.
        while (rs.next()) {
			long t = rs.getLong(1);
			long s = rs.getLong(2);
			String eventName = rs.getString(4);
			String name = rs.getString(5);
			String objectId = rs.getString(6);
			String sessId = rs.getString(7);
			
			// JDBC connections are keyed by object id; the first granted event for an id sets the
			// start and later ones are ignored, while each closed event overwrites the end, so the
			// last close counts.
			if (eventName.startsWith("jdbc")) {
				Map map3;
				if ((map3 = (Map)jdbc.get(name))==null) {
					map3 = new ListedMap();
					jdbc.put(name, map3);
				}
				//JDBC 
				// connection are directly open and close for JDBC
				if ("jdbc-connection-granted".equals(eventName)) {
					long [] lb;
					if ((lb = (long[])map3.get(objectId))==null) {
						lb = new long[4];
						lb[0] = t;
						lb[1] = s;
						map3.put(objectId, lb);
					}
				}
				else
				if ("jdbc-connection-closed".equals(eventName)) {
					long [] lb;
					if ((lb = (long[])map3.get(objectId))!=null) {
						lb[2] = t;
						lb[3] = s;
					}
				} 
			} 
			else if (eventName.startsWith("connection")) {
				Map map3;
				if ((map3 = (Map)connector.get(name))==null) {
					map3 = new ListedMap();
					connector.put(name, map3);
				}
				// CONNECTOR 
				if ("connection-granted".equals(eventName)) {
					long [] lb;
					if ((lb = (long[])map3.get(objectId))==null) {
						lb = new long[4];
						lb[0] = t;
						lb[1] = s;
						map3.put(objectId, lb);
					}
				}else
				if ("connection-closed".equals(eventName)) {
					long [] lb;
					if ((lb = (long[])map3.get(objectId))!=null) {
						lb[2] = t;
						lb[3] = s;
					}
				} 
			} 
			else if (eventName.startsWith("destination")) {
				// JMS destinations are counted once per session
				Map map3;
				if ((map3 = (Map)jms.get(name))==null) {
					map3 = new ListedMap();
					jms.put(name, map3);
				}
				long [] lb;
				if (sessId != null && ((lb = (long[])map3.get(sessId))==null)) {
					lb = new long[4];
					lb[0] = t;
					lb[1] = s;
					map3.put(sessId, lb);
				}
			}
			else
			if (eventName.startsWith("jms") && name != null) {
				Map map3;
				if ((map3 = (Map)jms.get(name))==null) {
					map3 = new ListedMap();
					jms.put(name, map3);
				}
				// SessionId is used instead of ObjectId
				if ("jms-connection-granted".equals(eventName)) {
					long [] lb;
					if ((lb = (long[])map3.get(sessId))==null) {
						lb = new long[4];
						lb[0] = t;
						lb[1] = s;
						map3.put(sessId, lb);
					}
				}
				else
				if ("jms-connection-closed".equals(eventName)) {
					long [] lb;
					if ((lb = (long[])map3.get(sessId))!=null) {
						lb[2] = t;
						lb[3] = s;
					}
				}
			}
        }
        rs.close();
		stmt.close();
    }

    /**
     * Displays resources information, available after a <code>statResource()</code> call.
	 * @param lang locale used for the labels
     */
    public void displayResources(Locale lang) {
		// Prints per resource the number of distinct ids, duration statistics over closed ones,
		// and first and last use.
		String average = "Average";
		String first = "First";
		String last = "Last";
		if (Locale.FRENCH.equals(lang) || Locale.FRANCE.equals(lang)) {
			average = "Moyenne";
			first = "Premier";
			last = "Dernier";
		}
		if (html)
			out.println("<table border=1 width=70% class=xSmall>");
        // rscMap is a TreeMap, so types come out as connector, jdbc, jms.
        Iterator it = rscMap.keySet().iterator();
        while (it.hasNext()) {
            String rscName = (String)it.next();
			Map type = (Map)rscMap.get(rscName);
	        Iterator it2 = type.keySet().iterator();
	        while (it2.hasNext()) {
	            String name = (String)it2.next();
				Map ojbId = (Map)type.get(name);
				if (html)
					out.println("<tr height=40><th colspan=4>"+rscName+" "+name+"</th></tr>");
				else
					out.println(rscName+" "+name);
				long total = 0;
				long nbTotal = 0;
				long min = Long.MAX_VALUE;
				long max = 0;
				long firstUse = Long.MAX_VALUE;
				long lastUse = 0;
				double avrg = 0;
		        // First and last use come from open times; only entries with a close time count
		        // toward min, max and average. With {open 1000, close 1400} and {open 2000, no
		        // close}, Nbr is 2, Min, Max and Average are 400, First 1000 and Last 2000.
		        Iterator it3 = ojbId.keySet().iterator();
		        while (it3.hasNext()) {
		            String oid = (String)it3.next();
					long [] lb = (long[])ojbId.get(oid);
					if (lb[0] < firstUse) firstUse = lb[0];
					if (lb[0] > lastUse) lastUse = lb[0];
					if (lb[2] != 0) {	
						long t = lb[2]-lb[0];
						if (t < min) min = t;
						if (t > max) max = t;
						total += t;
						nbTotal ++;
					}
				}
				
				if (html) {
					// A resource with no ids, such as an unused one added by showAll, shows only
					// its heading.
					if (ojbId.size()>0) {
						out.println("<tr><th width=25%>Nbr</th><th width=25%>Min</th><th width=25%>Max</th><th width=25%>"+average+"</th></tr>");
						out.print("<tr><td width=20% align=center>"+ojbId.size()+"</td>");
						if (nbTotal>0) {
					      // Average uses long division, e.g. 1001 over 2 gives 500.
					      avrg = total / nbTotal;
					    	out.print("<td width=20% align=center>"+min+"</td>");
					    	out.print("<td width=20% align=center>"+max+"</td>");
					    	out.print("<td width=20% align=center>"+avrg+"</td>");
						}else {
					    	out.print("<td colspan=3>&nbsp;</td>");
						}
						out.println("</tr>");
						out.print("<tr><td colspan=2 nowrap><b>"+first+"</b> "+sdf2.format(new java.util.Date(firstUse))+"</td>");
						out.println("<td colspan=2 align=right nowrap><b>"+last+"</b> "+sdf2.format(new java.util.Date(lastUse))+"</td>");
						out.println("</tr>");
					}
				}else {
					if (ojbId.size()>0) {
						out.print("Nbr: "+ojbId.size());
						if (nbTotal>0) {
					      avrg = total / nbTotal;
							out.print(" Min:"+min+" Max: "+max+" "+average+": "+avrg);
						}
						out.println();
						out.print(first+": "+sdf2.format(new java.util.Date(firstUse)));
						out.println(" "+last+": "+sdf2.format(new java.util.Date(lastUse)));
					}
				}
			
				if (verbose) {
			        Iterator it31 = ojbId.keySet().iterator();
			        while (it31.hasNext()) {
			            String oid = (String)it31.next();
						long [] lb = (long[])ojbId.get(oid);
							// HTML output has no per-id lines; the loop only prints in text mode.
							if (html) continue;
							out.print("\t"+sdf2.format(new java.util.Date(lb[0]))+" ("+oid+")");
							if (lb[2] != 0) {	
								out.print(" ==> "+(lb[2]-lb[0])+" ms.");
							}
						out.println();
					}
				}
				if (html)
					out.println("<tr><td colspan=4>&nbsp;</td></tr>");
				out.println();
			}
		}
		if (html)
			out.println("</table>");
	}

	
	/** 
     * Gets a list of all beans names.
     * @see #list
	*/
	public String [] getBeans() {
		// Returns bean names from the last list, hiding system and recognizer beans like
		// displayBean but ignoring the filter; returns null rather than an empty array.
		ArrayList list = new ArrayList();
        Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
			String beanName = (String)it.next();
			if ((!showSys && (beanName.startsWith("mgmt/")||beanName.startsWith("dataEngine/DataManager")||beanName.startsWith("jwt/")||beanName.startsWith("eam_")||beanName.equals("UserTransaction")))
			|| (!showDE && (beanName.startsWith("dataEngine/Recognizer"))))
				continue;
			list.add(beanName);
		}
		if (list.size() == 0) return null;
		return (String[])list.toArray(new String[list.size()]);
    }

    /**
     * Gets methods names for a bean.
     * @see #list
     * @param jndiName name of the Zenvizo Bean
     */
    public String [] getMethods(String jndiName) {
			// The bean must be a key of map, built by list; signatures found in ignoreMethod are
			// left out.
			ArrayList list = new ArrayList();
			Object [] o = (Object [])map.get(jndiName);
			Object [] oo = (Object [])o[0];
			for (int i=0;oo!=null && i<oo.length;i++) {
				String m = (String)oo[i];
				if (ignoreMethod.get(m) == null)
					list.add(m);
            }
			return (String[])list.toArray(new String[list.size()]);
    }


    /**
     * Same as the six-argument form with seek set.
     */
    public ArrayList getResources(String sess_id, long t0, long s0, long t1, long s1) throws Exception {
		return getResources(sess_id, t0, s0, t1, s1, true);
	}

    /**
     * Gets all resources, bean and/or jdbc/jms/jca calls used by a session.
     * @param sess_id session identification
     * @param t0 start time
     * @param s0 start sequence
     * @param t1 end time
     * @param s1 end sequence
     * @param seek skips the rows of a found end event
     */
    public ArrayList getResources(String sess_id, long t0, long s0, long t1, long s1, boolean seek) throws Exception {
		// Call details are always printed to standard error.
		System.err.println("LogSearch.getResources("+sess_id+")");
		System.err.println("\tt0= "+t0+" s0="+s0+" t1= "+t1+" s1="+s1);
		connect();
		// Reads session rows strictly inside both bounds for time and for sequence, e.g. t0=1000
		// s0=3 t1=2000 s1=9 keeps rows with time 1001..1999 and sequence 4..8.
		PreparedStatement ps = conn.prepareStatement("select * from "
							+table+" where SESS_ID=? and TIME > ? "
							+"and SEQUENCE > ? and TIME < ? and SEQUENCE < ? "
							+"order by TIME");
		ps.setString(1, sess_id);
		ps.setLong(2, t0);
		ps.setLong(3, s0);
		ps.setLong(4, t1);
		ps.setLong(5, s1);
		ResultSet rs = ps.executeQuery();
		ArrayList list = new ArrayList();
		while (rs.next()) {
			// Columns are read by position from select *, so 3 must be the event name, 7 the name
			// and 8 the method.
			String evt = rs.getString(3);
			String name = rs.getString(7);
			String meth = rs.getString(8);
			// ejbCreate() and ejbRemove() calls are left out; other calls are paired with their
			// end event.
			if ("call".equals(evt) && !"ejbCreate()".equals(meth) && !"ejbRemove()".equals(meth)) {
				LogEvent [] lv = getEvent(rs, "end", t1, s1, seek);
				// With showSys every call is kept; with showDE recognizer calls are kept;
				// otherwise management, internal and all dataEngine names are dropped.
				if (showSys)
					list.add(lv);
				else
				if (showDE && name.startsWith("dataEngine/Recognizer"))
					list.add(lv);
				else
				if (!name.startsWith("mgmt/") && !name.startsWith("eam_") && !name.startsWith("dataEngine/"))
					list.add(lv);
			}
			else
			if ("connection-granted".equals(evt)) {
				list.add(getEvent(rs, "connection-closed", t1, s1, seek));
			}
			else
			if ("connection-error".equals(evt)) {
				// Error and destination events get no end lookup, so their second element stays
				// null.
				list.add(getEvent(rs, null, t1, s1, seek));
			}
			else
			if ("jdbc-connection-granted".equals(evt)) {
				list.add(getEvent(rs, "jdbc-connection-closed", t1, s1, seek));
			}
			else
			if ("jms-connection-granted".equals(evt)) {
				list.add(getEvent(rs, "jms-connection-closed", t1, s1, seek));
			}
			else
			if ("destination-granted".equals(evt)) {
				list.add(getEvent(rs, null, t1, s1, seek));
			}
		}
		return list;
	}
	
	/**
	 * Returns {start event, end event or null}, each filled from the row and its detail rows, with
	 * "_type_" set from the event name.
	 */
	private LogEvent [] getEvent(ResultSet rs, String end, long t1, long s1, boolean seek) throws SQLException {
		LogEvent [] lv = new LogEvent[2];
		lv[0] = new LogEvent();
		JdbcLog.fillLogEvent(rs, lv[0]);
		// A failing detail query leaves the event with its main columns only.
		try {
			fillEvent(lv[0]);
		}catch (SQLException e) {
			// event details are optional
		}
		String type = null;
		String evt = rs.getString(3);
		boolean jms = false;
		// Call events are typed from their "class" detail, e.g. "stateless bean", or plain "bean"
		// without it.
		if ("call".equals(evt)) {
			if (lv[0].get("class")!=null)
				type = lv[0].get("class")+" bean";
			else
				type = "bean";	
		}
		else
		if (evt.startsWith("connection")) {
			type = "JCA";
		}
		else
		if (evt.startsWith("jdbc")) {
			type = "JDBC";
		}
		else
		if (evt.startsWith("jms")) {
			jms = true;
			type = "JMS";
		}
		else
		if (evt.startsWith("destination")) {
			type = "Destination";
		}
		if (type!=null)
			lv[0].put("_type_", type);
		// Searches later rows of the same session, by column 10, after the start's time and
		// sequence and before t1 and s1.
		if (end != null) {
			// get now the end
			PreparedStatement ps = conn.prepareStatement("select * from "
								+table+" "
								+"where sess_id=? and time > ? and sequence > ? "
								+"and time < ? and sequence < ?");
			ps.setString(1, rs.getString(10));
			ps.setLong(2, rs.getLong(1));
			ps.setLong(3, rs.getInt(2));
			ps.setLong(4, t1);
			ps.setLong(5, s1);
			ResultSet rs2 = ps.executeQuery();
			boolean found = false;
			int row = 0;
			while (rs2.next()) {
				row ++;
				evt = rs2.getString(3);
				// The first row with the awaited end event name becomes the end and ends the
				// search.
				if (end.equals(evt)) {
					lv[1] = new LogEvent();
					JdbcLog.fillLogEvent(rs2, lv[1]);
					try {
						fillEvent(lv[1]);
					}catch (SQLException e) {
						// event details are optional
					}
					found = true;
					break;
				}
				// destination is just between 
				if (jms && evt.equals("destination-granted")) {
					lv[1] = new LogEvent();
					JdbcLog.fillLogEvent(rs2, lv[1]);
					try {
						fillEvent(lv[1]);
					}catch (SQLException e) {
						// event details are optional
					}
					lv[0].put("destination", lv[1].get("type"));
					lv[1].clear();
					lv[1] = null;
				}
			}
			rs2.close();
			ps.close();
			// With seek, the outer cursor moves forward by the rows the inner search read, e.g. 3
			// when the end was the third row; this relies on the outer query returning the same
			// following rows.
			if (found && seek) {
				for (int i=0;i<row;i++) rs.next();
			}
		}
		return lv;
	}

	
	/**
	 * Merges detail rows from the table named after the log table plus "_EVENT", matched by time
	 * and sequence in evtseq order; columns 4, 5 and 6 hold head flag, key and value.
	 */
	private void fillEvent(LogEvent lv) throws SQLException {
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery("select * from "+table+"_EVENT where time='"
								+lv.getTime()+"' and sequence='"+lv.getSequence()+"' order by evtseq");
		while (rs.next()) {
			String head = rs.getString(4);
			String key = rs.getString(5);
			String value = rs.getString(6);
			Object prev;
			// A key's first value is stored as a String. A repeat with head "1" turns it into a
			// String[] of two; a repeat without it appends the value after a newline; a key
			// already holding an array gets the value added at its end.
			if ((prev = lv.get(key))==null) {
				lv.put(key, value);
			}else {
				if (prev instanceof String) {
					if ("1".equals(head)) {
						String [] tab = new String[2];
						tab[0] = (String)prev;
						tab[1] = value;
						lv.put(key, tab);
					}else {
						value = prev+"\n"+value;
						lv.put(key, value);
					}
				}else if (prev instanceof String[]) {	
					String [] tab = new String[((String[])prev).length+1];
					System.arraycopy(prev, 0, tab, 0, ((String[])prev).length);
					tab[tab.length-1] = value;
					lv.put(key, tab);
				}
			}
		}
		rs.close();
		stmt.close();
		// A single error string is cut into lines up to the first stack frame starting with "at
		// zenvizo", "at sun" or "at java", and stored as a String[]; an error already held as an
		// array is left as is.
		if (lv.get("error") != null && lv.get("error") instanceof String) {
			// keep the error lines before the stack trace
			ArrayList l = new ArrayList();
			StringParser sp = new StringParser((String)lv.get("error"), "\n");
			while (sp.hasMoreTokens()) {
				String s = sp.nextToken().trim();
				if (s.startsWith("at zenvizo") || s.startsWith("at sun") || s.startsWith("at java"))
					break;
				l.add(s);
			}
			String [] errorLines = (String [])l.toArray(new String[l.size()]);
			lv.put("error", errorLines);
		}
	}
	
	/**
	 * Builds an HTML fragment with event name, name, method, error, time and sequence; a null
	 * event gives "NULL".
	 */
	public String displayEvent(LogEvent lv) {
		if (lv == null)
			return "NULL";
		StringBuffer sb = new StringBuffer();
		sb.append("eventName=").append(lv.getEventName()).append("<br>\n");
		sb.append("name=").append(lv.getName()).append("<br>\n");
		String meth = (String)lv.get("method");
		if (meth != null) {
			// The method detail must contain '(', since the name is cut just before it.
			meth= meth.substring(0, meth.indexOf('('));
			sb.append("method=").append(meth).append("<br>\n");
		}
		Object error = lv.get("error");
		if (error!=null) {
			sb.append("error=");
			// A String error shows its first line only; an array shows at most its first two
			// lines.
			if (error instanceof String) {
				String s = (String)error;
				int idx;
				if ((idx=s.indexOf("\n"))>0) {
					s = s.substring(0, idx);
				}
				sb.append(s);
			}
			else if (error instanceof String[]) {
				for (int i=0;i<2 && i<((String[])error).length;i++) {
					sb.append(((String[])error)[i]).append("<br>\n");
				}
			}
			sb.append("<br>\n");
		}
		sb.append("time=").append(lv.getTime()).append("<br>\n");
		sb.append("sequence=").append(lv.getSequence()).append("<br>\n");
		return sb.toString();
	}
	
	// Standard couple Get/set methods

	public void setJdbcResource(JdbcResource s) { rsc = s; }
	public JdbcResource getJdbcResource() { return rsc; }
    public void setTable(String s) { table = s; }
    public String getTable() { return table; }
    public void setJmxName(String s) { jmxName = s; }
    public String getJmxName() { return jmxName; }
    public void setLogName(String s) { logName = s; }
    public String getLogName() { return logName; }
    public void setZenvizoUrl(String s) { jbpUrl = s; }
    public String getZenvizoUrl() { return jbpUrl; }
    public void setZenvizoUser(String s) { jbpUser = s; }
    public String getZenvizoUser() { return jbpUser; }
    public void setZenvizoPass(String s) { jbpPassword = s; }
    public String getZenvizoPass() { return jbpPassword; }
    /**
     * Redirects every display method, e.g. to a servlet response writer.
     */
    public void setOutput(PrintWriter pw) { out = pw; }
	
    /**
     * @param s begin date, parsable by 'yyyyMMddkkmmss' or 'yyyyMMdd' DateFormat
     */
	public void setBegin(String s) { 
		// parse with a ParsePosition returns null when the text does not match, so getTime throws
		// and the day-only pattern is tried; when both fail, begin is 0, meaning no start bound.
		try{
			Date d = sdf.parse(s, new ParsePosition(0));
			begin = d.getTime();
		}catch (Exception e) {
			try {
				Date d = sdfBis.parse(s, new ParsePosition(0));
				begin = d.getTime();
			}catch (Exception e2) {
				begin = 0;
			}
		}
	}
    public long getBegin() { return begin; }

    /**
     * @param s end date, parsable by 'yyyyMMddkkmmss' or 'yyyyMMdd' DateFormat
     */
	public void setEnd(String s) { 
		// Same two-pattern parsing as setBegin; when both fail, end is 0, meaning no end bound.
		try{
			Date d = sdf.parse(s, new ParsePosition(0));
			end = d.getTime();
		}catch (Exception e) {
			try {
				Date d = sdfBis.parse(s, new ParsePosition(0));
				end = d.getTime();
			}catch (Exception e2) {
				end = 0;
			}
		}
	}
    public long getEnd() { return end; }
	
	/**
	 * An empty filter counts as no filter.
	 */
	public void setFilter(String s) { 
		filter = s; 
		if (filter != null && filter.length() == 0)
			filter = null;
	}
    public void setShowAll(boolean b) { showAll = b; }
    public void setShowSys(boolean b) { showSys = b; }
    public void setShowDE(boolean b) { showDE = b; }
    public void setVerbose(boolean b) { verbose = b; }
    public boolean getVerbose() { return verbose; }
    public void setDebug(boolean b) { debug = b; }
    public void setHtml(boolean b) { html = b; }
    public void setShowParams(boolean b) { showParams = b; }
	public void setShowAllMethod(boolean b) { showAllMethod = b; }

	/**
	 * Forces the next list call to reload bean names from the server and drops any statistics.
	 */
	public void reinit() {
        map = new TreeMap();
		listDone = false;
	}

	public Map getMap( ) { return map; }
    public boolean isConnected() { return connected; }
	public boolean isZenvizoConnected() { return zenvizoConnected; }

	/**
	 * Closes the connection when the object is finalized; any exception from close is ignored.
	 */
	@Override
	public void finalize() {
	    try {
			if (conn != null) { 	
				conn.close();
			}
		}catch(Exception ignore) {}
	}
}
