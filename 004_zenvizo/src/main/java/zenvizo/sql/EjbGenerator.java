/*
 * Generates, from a database table or a select query, the Java sources, XML descriptors and jar of
 * a bean-managed entity EJB and a stateful session EJB that read and write that data. ejbCreate
 * takes an EjbDescr or a table/query string, then ejbActivate opens a JDBC connection and fills
 * parallel per-column lists (database names, Java names, Java types, SQL types, display sizes,
 * labels) and the primary key fields from driver metadata. prepare and prepareSess turn that state
 * into EjbMethodDescription lists, which the generate* methods print as Java source under
 * workdir/name/package, recording each file in sources. generate() runs these writers in a fixed
 * order, because later ones read state the earlier ones set. It then compiles every recorded
 * source and packs workdir/name into destdir/nameEjb.jar.
 */
package zenvizo.sql;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.ejb.EJBException;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.generator.ApplicationDescription;
import zenvizo.generator.BeanDescription;
import zenvizo.generator.ParamDescription;
import zenvizo.server.deploy.AssemblyDescriptor;
import zenvizo.server.deploy.ContainerTransaction;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.EjbJar;
import zenvizo.server.deploy.EjbMethod;
import zenvizo.server.deploy.EnterpriseBeans;
import zenvizo.server.deploy.Entity;
import zenvizo.server.deploy.MethodPermission;
import zenvizo.server.deploy.ResourceRef;
import zenvizo.server.deploy.SecurityRole;
import zenvizo.server.deploy.Session;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.deploy.runtime.ZenvizoEjbJar;
import zenvizo.server.deploy.runtime.RtEjb;
import zenvizo.server.deploy.runtime.RtEjbJar;
import zenvizo.server.deploy.runtime.RtResourceRef;
import zenvizo.tools.Javac5;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.JarUtility;
import zenvizo.util.StringUtility;

/**
 * Holds both the generator logic and session-bean lifecycle methods (ejbCreate, ejbActivate,
 * ejbPassivate, ejbRemove, setSessionContext), so it can run inside a container or from main.
 * Being Serializable, it keeps its configuration fields across serialization, while the
 * connection, the metadata and the directory paths are transient and are not written out.
 */
@ClassVersion(date={"30/09/2010","08/03/2011","27/04/2010","01/09/2011","06/09/2011","20/06/2014"},
reason={
	"hide stackTrace on insertOrSet / setOrInsert",
	"Added the debug on SmartQuery",
	"The type of a simple primary key is managed if imposed"
	+" for the findByPrimaryKey() and delete() methods and for the field of the generated bean.",
	"getUpdated() and isUpdated() are now public",
	"Added insertSignificant() where only the filled in fields of the Bean are inserted.",
	"The SqlServer timestamp (ROWVERSION) type was not taken into account"
})
public class EjbGenerator extends StandaloneContext implements Generator, Serializable {

	// Bit flag for the generate mask: entity home, remote, bean class and descriptor entries are
	// produced only while this bit is set.
	public static final int	ENTITY	= 1;

	// Bit flag for the generate mask: the session home, remote, web-service interface and session
	// bean class are produced only while this bit is set.
	public static final int	SESSION	= 2;

	// Protocol bits, combined in protocol and turned into names ("jrmp", "iiop", "ACP") by
	// generateSpecDeploymentDescriptor when no explicit protocols list was given.
	public static final int	JRMP	= 1;

	public static final int	IIOP	= 2;

	public static final int	ACP		= 4;

	// Bit mask of what to produce; ENTITY+SESSION equals 3, meaning both beans. ejbCreate forces
	// SESSION alone for a query, ejbActivate does so for a view, and prepare does so when no
	// primary key is known.
	int generate = ENTITY + SESSION;

	// JNDI name written into the runtime descriptor's resource reference and into the saved
	// generate.xml; the generator's own connection is looked up through dbName instead.
	String dataSourceJndi = "jdbc/database";

	int protocol = JRMP;

	// Explicit protocol names; when null, generateSpecDeploymentDescriptor derives them from the
	// protocol bits and stores the result here, so generateEjbDescription later saves the derived
	// list.
	String[] protocols = null;

	protected SessionContext sessionContext = null;

	// JNDI name ejbActivate looks up for a DataSource when neither the static existingDataSource
	// nor existingDriver is set.
	String dbName = "java:comp/env/jdbc/database";

	String newLine = System.getProperty("line.separator");

	// Table or query text as received, before normalization; metadata lookups retry with this
	// spelling and generateEjbDescription saves it.
	String originalTable;

	// Open connection from ejbActivate, also used by getJavaType while find methods are added, and
	// closed by ejbPassivate.
	transient Connection con;

	transient ResultSetMetaData metaData;

	// Root under which each generator writes workdir/name/...; ejbActivate overwrites it, so
	// setWorkingDirectory only takes effect when called after ejbCreate.
	transient String workdir;

	// Directory that receives nameEjb.jar; ejbActivate sets it to workdir, so
	// setDestinationDirectory has to come after ejbCreate.
	transient String destdir;

	transient boolean doCleanup;

	// Query run once to read column metadata: "select * from table" for a plain table name,
	// otherwise the user's select unchanged.
	String select;

	// Base for class names, the working subdirectory and the EJB names; lower-cased at the end of
	// ejbCreate(String, boolean), and left null there when the query reads from several tables.
	String name;

	// Source table of a single-table source; it stays null for a multi-table or table-less query,
	// which skips the primary key lookup and changes the generated colTables values.
	String tableName;

	// Name of the marker interface written by generateHomeMark; while null, that interface has not
	// yet been written for this instance.
	transient String markClassName;

	// Table names found after "from" in a select, with quote characters removed; getJavaType and
	// the bean's colTables read them.
	ArrayList tables;

	// True when the select reads more than one table; column names then carry a table prefix to
	// stay unique.
	boolean multiples;

	String packageName;

	// Normalized primary key column names in key order; null means no key is known, which disables
	// inserts and the entity bean.
	String[] primKeyName;

	// Java type of each key column, at the same index as primKeyName, copied from javaTypes when
	// the key is set.
	String[] primKeyClass;

	// Simple name of the generated composite key class, set only when the key has more than one
	// column; null selects the single-column code paths throughout the generators.
	String primKeyBeanClass;

	String primKeyBeanFullClass;

	// JDBC resource from the descriptor, kept only to be written back by generateEjbDescription.
	JdbcResource jdbcResource;

	// Controls whether create, insert, set, delete and related methods are generated; cleared for
	// a query, a view, several tables or a missing primary key.
	boolean insertPermitted = true;

	// Passed to SmartQuery.normalizeQuery and, when true, emitted as setCaseDependent(true) in the
	// generated beans.
	boolean caseDependent = false;

	// Text placed around each column name in generated SQL; a double quote is stored as backslash
	// plus quote because the SQL is printed inside Java string literals.
	String quote = "";

	String descrSchema;

	String descrCata;

	// Source type from the descriptor, only carried through to generate.xml.
	int srcType;

	// Fetch size for the generated SmartQuery; emitted only when positive, as are maxRows and
	// queryTimeout below.
	int fetchSize;

	int maxRows;

	int queryTimeout;

	// Session limit for the generated SmartQuery; -1 means unset and suppresses the
	// setMaxAvailSessions call in generated code.
	int maxAvailSessions = -1;

	// Column names as the driver reports them (prefixed by "table." for several tables); index i
	// of this list and of colNames, javaTypes, sqlTypes, dispSize and colLabel all describe result
	// column i+1.
	ArrayList dbColNames;

	// Java field names of the columns after SmartQuery.normalizeColName, used for bean fields,
	// accessors and key matching.
	ArrayList colNames;

	// Java type per column; setColumnJavaType can replace an entry after metadata has been read.
	ArrayList javaTypes;

	ArrayList sqlTypes;

	ArrayList dispSize;

	ArrayList colLabel;

	// Default methods built by prepare and then changed in place by prepareSess.
	ArrayList methods;

	// Find and other methods added through addFindMethod, kept apart from the defaults so they
	// survive prepare's rebuild.
	ArrayList userMethods;

	// Paths of generated sources relative to workdir/name/, in the order written; compile compiles
	// exactly these.
	ArrayList sources = new ArrayList();

	// Column type overrides in the order applied, saved into generate.xml so a later run can
	// repeat them.
	ArrayList userColumnTypes = new ArrayList();

	// Set once prepare has built methods; setEjbOptions and setColumnJavaType clear it and
	// preparedSess so the lists are rebuilt with new names or types.
	boolean prepared;

	boolean preparedSess;

	// Static connection sources shared by every instance, set by main: a DataSource is preferred,
	// then a Driver with driverUrl and driverProperties, and only without both does ejbActivate
	// use JNDI.
	public static DataSource existingDataSource;

	public static Driver existingDriver;

	public static Properties driverProperties;

	public static String driverUrl;

	// Java types a column may be forced to by setColumnJavaType; isOne also uses this list to
	// decide that a method returns a single row.
	static final String[] allClasses = 
	{
		"java.lang.Byte",
		"java.lang.Character",
		"java.lang.Short",
		"java.lang.Integer",
		"java.lang.Long",
		"java.lang.Float",
		"java.lang.Double",
		"java.lang.String",
		"java.util.Date",
		"java.lang.Boolean",
		"byte[]"
	};

	// Maps a Java type to the ResultSet getter name printed into generated fillContent code;
	// java.util.Date is absent because fillContent reads it with getTimestamp.
	static HashMap resultGetters = new HashMap();
	static
	{
		resultGetters.put("java.lang.Byte","getByte");
		resultGetters.put("java.lang.Character","getShort");
		resultGetters.put("java.lang.Short","getShort");
		resultGetters.put("java.lang.Integer","getInt");
		resultGetters.put("java.lang.Long","getLong");
		resultGetters.put("java.lang.Float","getFloat");
		resultGetters.put("java.lang.Double","getDouble");
		resultGetters.put("java.lang.String","getString");
		resultGetters.put("java.lang.Boolean","getBoolean");
		resultGetters.put("byte[]","getBytes");
	}

	// Wrapper types tested by isPrimitive.
	static final String[] primTypes =
	{	
		"java.lang.Byte",
		"java.lang.Character",
		"java.lang.Short",
		"java.lang.Integer",
		"java.lang.Long",
		"java.lang.Float",
		"java.lang.Double",
		"java.lang.Boolean"
	};

	// ParamDescription entries collected by generateMethod and generateSessMethod;
	// generateRemoteHome and generateSessRemote reset the list before their methods and hand it to
	// writeJspDescriptor.
	ArrayList paramDescriptions = new ArrayList();

	// Lines built by addDescription while the entity home is written; generateDescription emits
	// them as one interface.
	ArrayList description = new ArrayList();

	boolean debug;

	boolean debugRuntime; // les fichiers generes sont avec debug

	public EjbGenerator()
	{
	}

	// Configures the generator from a descriptor in dependency order: the qualified table name and
	// generate mask first, then ejbCreate(String, boolean) which connects and reads column
	// metadata, then the options that need those columns (names, key, column types, find methods),
	// and finally data source, protocols, fetch options and quoting.
	public void ejbCreate(EjbDescr ejbDescr)
	{
		debug = "true".equals(System.getProperty("debug")) || ejbDescr.getDebugGenerate();
		if (debug)
		{
			System.err.println("EjbGenerator.ejbDescr.getName:<"+ejbDescr.getName()+">");
			System.err.println("EjbGenerator.ejbDescr.getPackageName:<"+ejbDescr.getPackageName()+">");
			System.err.println("EjbGenerator.ejbDescr.getSchema:<"+ejbDescr.getSchema()+">");
			System.err.println("EjbGenerator.ejbDescr.getCatalog:<"+ejbDescr.getCatalog()+">");
			System.err.println("EjbGenerator.ejbDescr.getTable:<"+ejbDescr.getTable()+">");
			System.err.println("EjbGenerator.ejbDescr.getTableType:<"+ejbDescr.getTableType()+">");
		}
		debugRuntime = ejbDescr.getDebug();
		descrSchema = ejbDescr.getSchema();
		srcType = ejbDescr.getSourceType();
		descrCata = ejbDescr.getCatalog();
		String tn = ejbDescr.getTable();
		// A bare table name is qualified with the descriptor's catalog and schema: catalog "c",
		// schema "s", table "t" gives "c.s.t"; a name that already holds a dot is used as given.
		if (tn.indexOf(".")==-1)
		{
			StringBuffer tsb = new StringBuffer();
			if (descrCata!=null)
				tsb.append(descrCata).append('.');
			if (descrSchema!=null)
				tsb.append(descrSchema).append('.');
			tsb.append(tn);
			tn = tsb.toString();
			// Each backslash in the qualified name becomes two.
			tn = tn.replace("\\", "\\\\");
		}
		// Set before ejbCreate(String, boolean) because that call and ejbActivate may force
		// SESSION for a query or a view, which must override the descriptor's value.
		setGenerate(ejbDescr.getGenerate());
		ejbCreate(tn, ejbDescr.getCaseDep());
		String name = ejbDescr.getName();
		String pkg = ejbDescr.getPackageName();
		// Names are applied only when one is given; with a package but no name, the current
		// table-derived name is kept and the package comes from pkg.
		if (name != null || pkg != null)
		{
			setEjbOptions(name,pkg);
		}
		// Replaces the key found in the table metadata; setPrimaryKey throws
		// IllegalArgumentException for a column the select does not return.
		if (ejbDescr.getPrimaryKey()!=null)
			setPrimaryKey(ejbDescr.getPrimaryKey());
		// Each override is checked against allClasses and recorded so generate.xml repeats it.
		if (ejbDescr.getColumnType()!=null)
		{
			ColumnType[] ct = ejbDescr.getColumnType();
			for (int i = 0; i < ct.length; i++)
			{
				setColumnJavaType(ct[i].getColumn(),ct[i].getType());
			}
		}
		FindMethod[] fm = ejbDescr.getFindMethod();
		if (fm != null)
		{
			for (int i = 0; i < fm.length; i++)
			{
				String[] cn = null;
				String[] an = null;
				ParamDescr[] pd = fm[i].getParamDescr();
				if (debug)
					System.err.println("EjbGenerator.FindMethod "+fm[i].getName()+" pars "+pd);
				// ParamDescr entries give column and parameter name pairs; without them the find
				// method only lists column names and the parameter names are derived from the
				// columns.
				if (pd!=null)
				{
					if (debug)
					{
						for (int j=0; pd!=null && j<pd.length; j++)
						{
							System.err.println("\tpd["+j+"].getColumnName():<"+
								pd[j].getColumnName()+">"+" pd["+j+"].getParamName():<"+
								pd[j].getParamName()+">");
						}
					}
					cn = new String[pd.length];
					for (int j = 0; j < pd.length; j++)
					{
						cn[j] = pd[j].getColumnName();
					}
					an = new String[pd.length];
					for (int j = 0; j < pd.length; j++)
					{
						an[j] = pd[j].getParamName();
					}
				}
				else
				{
					cn = fm[i].getParam();
					if (debug)
					{
						for (int j=0; cn!=null && j<cn.length; j++)
						{
							System.err.println("\tparam["+j+"]:<"+cn[j]+">");
						}
					}
				}
				String retType = fm[i].getReturns();
				String retName = fm[i].getReturnName();
				// Types for the parameters come from the read columns or, failing that, from
				// getJavaType, which needs the connection opened above.
				addFindMethod(fm[i].getName(),fm[i].getSelect(),cn,an,retType, retName,ejbDescr);
			}
		}
		jdbcResource = ejbDescr.getJdbcResource();
		String jndi = ejbDescr.getDataSource();
		if (jndi != null)
			setDataSource(jndi);
		String[] proto = ejbDescr.getProtocol();
		if (proto!=null)
			setProtocol(proto);
		setFetchOptions(ejbDescr.getFetchSize(),ejbDescr.getMaxRows(),ejbDescr.getTimeout());
		maxAvailSessions = ejbDescr.getMaxAvailSessions();
		if (maxAvailSessions!=-1)
			setMaxAvailSessions(maxAvailSessions);
		// A descriptor quote of one double quote is escaped to backslash-quote because it ends up
		// inside Java string literals of generated code; no quote gives an empty string so
		// concatenation adds nothing.
		quote = ejbDescr.getQuote();
		if (quote==null)
			quote = "";
		else if (quote.equals("\""))
			quote = "\\\"";
	}

	// Sets the source from a table name or a select. A table becomes "select * from table" and
	// names the bean. A select turns off inserts, keeps only the session bean and is scanned for
	// table names. The scan splits on spaces, tabs, newlines and commas, and after "from" collects
	// tokens until "where" or one starting with "(". For "select a.x, b.y from a, b where ..." it
	// collects a and b, sets multiples and leaves name and tableName unset. It ends with fresh
	// column lists and ejbActivate, which connects and reads metadata.
	public void ejbCreate(String table, boolean caseDep)
	{
		originalTable = table;
	System.err.println("EjbGenerator.ejbCreate("+table+")");
		table = SmartQuery.normalizeQuery(table,false,caseDep);
		caseDependent = caseDep;
		if (table.toLowerCase().startsWith("select ")==false)
		{
			StringBuffer sb = new StringBuffer("select * from ");
			sb.append(table);
			select = sb.toString();
			name = table;
			tableName = name;
		}
		else
		{
			// A query can mix columns and expressions, so only read access through the session
			// bean is generated.
			insertPermitted = false;
			generate = SESSION;
			select = new String(table);
			StringTokenizer st;
			tables = new ArrayList();
			st = new StringTokenizer(table," \t\n\r,");
			if (debug)
				System.err.println("EjbGenerator.parse select");
			while(st.hasMoreTokens())
			{
				String tok = st.nextToken();
				if (tok.compareToIgnoreCase("from")==0)
				{
					if (debug)
						System.err.println("\tfrom");
					table.substring(table.indexOf(tok)+4);
					while (st.hasMoreTokens())
					{
						tok = st.nextToken();
						if (debug)
							System.err.println("\t\t"+tok);
						if (tok.compareToIgnoreCase("where")==0 || tok.startsWith("("))
							break;
						if (tables.contains(tok)==false)
						{
							tables.add(tok);
							if (debug)
								System.err.println("\t\t\tTable " + tok);
						}
					}
				}
			}
			int size = tables.size();
			// Quote characters are stripped so a token such as 'orders' becomes orders before
			// being used as a name or in SQL.
			String ignoreChars = "'\"";
			for (int i=0; i<size; i++)
			{
				String tn = (String) tables.get(i);
				StringBuilder sb = new StringBuilder();
				int tsz = tn.length();
				for (int j=0; j<tsz; j++)
				{
					char c = tn.charAt(j);
					if (ignoreChars.indexOf(c)==-1)
						sb.append(c);
				}
				tables.set(i,sb.toString());
			}
			// One table names the bean after it, no table gives the fixed name "myEntity" with no
			// tableName, and several tables leave name null and make the source read-only.
			if (size==1)
			{
				name = (String) tables.get(0);
				tableName = name;
			}
			else if (size == 0)
			{
				name = "myEntity";
			}
			else
			{
				multiples = true;
				insertPermitted = false;
				generate = SESSION;
			}
		}
		// The lower-cased name also becomes the default package, so a table ORDERS yields package
		// orders until setEjbOptions says otherwise.
		if (name!=null)
			name = name.toLowerCase();
		packageName = name;
		// New lists on every call, so ejbActivate's appends start from empty.
		javaTypes = new ArrayList();
		sqlTypes = new ArrayList();
		dbColNames = new ArrayList();
		colNames = new ArrayList();
		dispSize = new ArrayList();
		colLabel = new ArrayList();
		methods = new ArrayList();
		userMethods = new ArrayList();
System.err.println("EjbGenerator.ejbCreate() end");
System.err.println("\tname="+name);
System.err.println("\ttableName="+tableName);
System.err.println("\tpackageName="+name);
System.err.println("\tinsertPermitted="+insertPermitted);
System.err.println("\tmultiples="+multiples);
System.err.println("\tcaseDependent="+caseDep);
if (multiples)
System.err.println("\ttables:");
if (multiples)
{
	int tsz = tables.size();
	for (int i=0; i<tsz; i++)
	{
System.err.println("\t\t"+tables.get(i));
	}
}
System.err.println("\tselect="+select);
		ejbActivate();
	}

	// Returns a new connection from the static DataSource, else from the static Driver, else null;
	// any exception is printed and null is returned.
	public static Connection getConnection()
	{
		try 
		{
			if (existingDataSource!=null)
				return existingDataSource.getConnection();
			if(existingDriver==null)
				return null;
			return existingDriver.connect(driverUrl,driverProperties);
		}
		catch(Exception x) 
		{
			x.printStackTrace();
			return null;
		}
	}

	// Sets the key columns and their types from the columns already read, so it needs ejbActivate
	// to have run. Each name is normalized and matched exactly against colNames, and an unknown
	// one throws IllegalArgumentException with the name as given. A key of two or more columns
	// also names the composite key class, e.g. name "orders" with package "orders" gives
	// OrdersPrimKeyBean and orders.OrdersPrimKeyBean. A single-column key leaves those two fields
	// as they were.
	public void setPrimaryKey(String [] pk)
	{
		primKeyName = new String[pk.length];
		primKeyClass = new String[pk.length];
		String[] names = getColumnNames();
		for (int pks=0; pks<pk.length; pks++)
		{
			primKeyName[pks] = SmartQuery.normalizeColName(pk[pks]);
			boolean found = false;
			for (int i = 0; i < names.length; i++)
			{
				if (names[i].equals(primKeyName[pks]))
				{
					primKeyClass[pks] = (String) javaTypes.get(i);
					found = true;
					break;
				}
			}
			if (!found)
				throw new IllegalArgumentException(pk[pks]);
		}
		if (primKeyName.length>1)
		{
			StringBuffer sb = new StringBuffer(toJavaClass(name));
			sb.append("PrimKeyBean");
			primKeyBeanClass = sb.toString();
			sb = new StringBuffer(packageName);
			sb.append('.').append(primKeyBeanClass);
			primKeyBeanFullClass = sb.toString();
		}
	}

	public void setGenerate(int what)
	{
		generate = what;
	}

	public int getGenerate()
	{
		return generate;
	}

	public void setInsertPermitted(boolean how)
	{
		insertPermitted = how;
	}

	public boolean getInsertPermitted()
	{
		return insertPermitted;
	}

	// Values above zero are printed as SmartQuery setters in both generated beans; zero or less
	// leaves the driver default.
	public void setFetchOptions(int fetch, int rows, int to)
	{
		fetchSize = fetch;
		maxRows = rows;
		queryTimeout = to;
	}

	public void setMaxAvailSessions(int mr)
	{
		maxAvailSessions = mr;
	}

	public int getMaxAvailSessions()
	{
		return maxAvailSessions;
	}
	
	// Overrides the bean name and/or package; the package is lower-cased and, when absent, taken
	// from the name in lower case. A composite key class name is recomputed from the new name, and
	// the prepared flags are cleared so the next generator rebuilds methods with the new class
	// names.
	public void setEjbOptions(String n, String pn)
	{
		boolean changed = false;
		if (n!=null)
		{
			name = new String(n);
			changed = true;
		}
		if (pn != null)
		{
			changed = true;
			packageName = pn.toLowerCase();
		}
		else
		{
			packageName = name.toLowerCase();
		}
		if (changed && primKeyName!=null && primKeyName.length>1)
		{
			StringBuffer sb = new StringBuffer(toJavaClass(name));
			sb.append("PrimKeyBean");
			primKeyBeanClass = sb.toString();
			sb = new StringBuffer(packageName);
			sb.append('.').append(primKeyBeanClass);
			primKeyBeanFullClass = sb.toString();
		}
		prepared = false;
		preparedSess = false;
	}

	public void setDataSource(String jndi)
	{
		this.dataSourceJndi = jndi;
	}

	public void setProtocol(int prot)
	{
		protocol = prot;
	}

	public void setProtocol(String[] prot)
	{
		this.protocols = prot;
	}

	// Accepts only an existing directory and stores its absolute path; anything else, including an
	// exception, leaves workdir unchanged.
	public void setWorkingDirectory(File dir)
	{
		try
		{
			if(dir.exists()==false || dir.isDirectory()==false)
				return;
			workdir = dir.getAbsolutePath();
		}
		catch(Exception e)
		{
		}
		return;
	}

	public String getWorkingDirectory()
	{
		return workdir;
	}

	// Same rule as setWorkingDirectory, for the directory that receives the jar.
	public void setDestinationDirectory(File dir)
	{
		try
		{
			if(dir.exists()==false || dir.isDirectory()==false)
				return;
			destdir = dir.getAbsolutePath();
		}
		catch(Exception e)
		{
		}
		return;
	}

	public String getDestinationDirectory()
	{
		return destdir;
	}

	public void setCleanup(boolean b)
	{
		doCleanup = b;
	}

	public boolean getCleanup()
	{
		return doCleanup;
	}

	// Predicts the jar path that generateEjbJar writes, e.g. destdir "/tmp" and name "orders" give
	// "/tmp/ordersEjb.jar"; null when either part is unset.
	public String getGeneratedJarFileName()
	{
		if ((destdir==null) || (name==null))
			return null;
		try
		{
			StringBuffer sb = new StringBuffer(destdir);
			sb.append(File.separatorChar).append(name);
			sb.append("Ejb.jar");
			return sb.toString();
		}
		catch(Exception e)
		{
			return null;
		}
	}

	// Opens the connection and reads everything the generators need from the database. workdir
	// comes from JNDI or the system temp directory, and destdir is set to it. A view is detected
	// through getTables and restricted to the session bean. The select runs for one row only to
	// obtain ResultSetMetaData, which fills the per-column lists. The primary key is then looked
	// up for a single-table source. An EJBException is rethrown as is; any other failure is
	// wrapped as "Unable to connect to database".
	public void ejbActivate()
	{
		System.err.println("EjbGenerator.ejbActivate() ");
		ResultSet rs = null;
		try 
		{
			InitialContext ic = new InitialContext();
			try
			{
				workdir = (String) ic.lookup("java:/comp/env/workdir");
			}
			catch(Exception x)
			{
				workdir = System.getProperty("java.io.tmpdir");
			}
			destdir = workdir;
			if (debug)
				System.err.println("EjbGenerator.ejbActivate driverUrl="+driverUrl);
			if (existingDataSource!=null)
				con = existingDataSource.getConnection();
			else if (existingDriver!=null)
				con = existingDriver.connect(driverUrl,driverProperties);
			else
			{
				DataSource ds = (DataSource) ic.lookup(dbName);
				con = ds.getConnection();
			}
			// Upper-cased product name, tested later to choose the Java type of a "timestamp"
			// column.
			String product = con.getMetaData().getDatabaseProductName().toUpperCase();
			if(insertPermitted)
			{
				String tbl = tableName;
				// When the normalized name differs from the given one only in case, the given
				// spelling is passed, as metadata lookups may match names case-sensitively.
				if (tableName.equalsIgnoreCase(originalTable))
					tbl = originalTable;
				// A bare name is looked up under the descriptor's catalog and schema; a dotted
				// name is passed whole when neither is set, otherwise only the text after its
				// first dot is passed.
				if (tableName.indexOf(".")==-1)
				{
					rs = con.getMetaData().getTables(descrCata,descrSchema,tbl,null);
				}
				else
				{
					if (descrCata==null && descrSchema==null)
						rs = con.getMetaData().getTables(null,null,tbl,null);
					else
						rs = con.getMetaData().getTables(descrCata,descrSchema,tbl.substring(tbl.indexOf(".")+1),null);
				}
				// Column 4 of a getTables row is TABLE_TYPE; a view cannot take the generated
				// inserts and updates, so only the session bean is kept.
				if(rs.next() && "VIEW".equals(rs.getString(4)))
				{
					insertPermitted = false;
					generate = SESSION;
				}
				rs.close();
			}
			PreparedStatement ps = con.prepareStatement (select, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			// Only the metadata is needed, so at most one row is fetched.
			ps.setMaxRows(1);
			rs = ps.executeQuery();
			metaData = rs.getMetaData();
			int cols = metaData.getColumnCount();
			for (int i=0;i<cols;i++)
			{
				// With one table the driver's column name is kept and normalized for Java; with
				// several, the table is prefixed: ID of ORDERS becomes "ORDERS.ID" for SQL and
				// "orders_" plus the normalized "ID" for Java.
				if (multiples==false)
				{
					dbColNames.add(metaData.getColumnName (i+1));
					colNames.add(SmartQuery.normalizeColName(metaData.getColumnName (i+1)));
					if (debug)
						System.err.println("\tCol "+i+" "+metaData.getColumnName (i+1));
				}
				else
				{
					String ctn =  metaData.getTableName (i+1);
					StringBuffer sb = new StringBuffer();
					if (ctn!=null && ctn.length()>0)
						sb.append(ctn).append('.');
					sb.append(metaData.getColumnName (i+1));
					dbColNames.add(sb.toString());
					if (debug)
						System.err.println("\tCol "+i+" "+sb);
					sb.setLength(0);
					if (ctn!=null && ctn.length()>0)
						sb.append(ctn.toLowerCase()).append('_');
					sb.append(SmartQuery.normalizeColName(metaData.getColumnName (i+1)));
					colNames.add(sb.toString());
				}
				try
				{
					if (debug)
						System.err.println("\t\tsize "+metaData.getColumnDisplaySize (i+1));
					// Drivers that fail on display size get 0, which still lands in the bean's
					// dispSize array.
					dispSize.add(new Integer(metaData.getColumnDisplaySize (i+1)));
				}
				catch(Throwable th)
				{
					dispSize.add(new Integer(0));
				}
				if (debug)
					System.err.println("\t\tlabel "+metaData.getColumnLabel (i+1));
				colLabel.add(metaData.getColumnLabel (i+1));
				// Falls back to java.lang.String when the driver throws SQLException for the class
				// name.
				String cn = "java.lang.String";
				try
				{
					if (debug)
						System.err.println("\t\tclass "+metaData.getColumnClassName (i+1));
					cn = metaData.getColumnClassName (i+1);
				}
				catch(SQLException sx)
				{
				}
				int scale = 0;
				try
				{
					if (debug)
						System.err.println("\t\tscale "+metaData.getScale (i+1));
					scale = metaData.getScale (i+1);
				}
				catch(Throwable x)
				{
				}
				int prec = 0;
				try
				{
					if (debug)
						System.err.println("\t\tpreci "+metaData.getPrecision(i+1));
					prec = metaData.getPrecision (i+1);
				}
				catch(Throwable x)
				{
				}
				// TypeMap turns the driver's class name, precision and scale into the Java type
				// used in generated code.
				String className = TypeMap.getJavaClassName(cn,prec,scale);
				if (debug)
					System.err.println("\tColumn "+metaData.getColumnName (i+1).toLowerCase()+
					"\t"+cn+" class-name "+className+"\t"+metaData.getColumnTypeName(i+1)+
					" scale:"+scale+" prec:"+prec+
					" tableName "+metaData.getTableName (i+1));
				// This compares references: it holds when TypeMap handed back the same String
				// object it received, and the SQL type then gets the precision, e.g. VARCHAR with
				// precision 30 gives "VARCHAR(30)".
				if (cn==className)
				{
					javaTypes.add(className);
					StringBuffer sb = new StringBuffer(metaData.getColumnTypeName(i+1));
					if (prec>0)
					{
						sb.append('(').append(Integer.toString(prec));
						sb.append(')');
					}
					sqlTypes.add(sb.toString());
				}
				else
				{
					// A decimal column keeps precision and scale, e.g. NUMERIC 10,2 gives
					// "NUMERIC(10,2)" and NUMERIC 10,0 gives "NUMERIC(10)".
					if ("java.math.BigDecimal".equals(cn))
					{
						StringBuffer sb = new StringBuffer(metaData.getColumnTypeName(i+1));
						sb.append('(').append(Integer.toString(prec));
						if (scale>0)
							sb.append(',').append(Integer.toString(scale));
						sb.append(')');
						sqlTypes.add(sb.toString());
					}
					else if (
						"java.sql.Timestamp".equals(cn) ||
						"java.sql.Time".equals(cn) ||
						"java.sql.Date".equals(cn))
					{
						sqlTypes.add(metaData.getColumnTypeName(i+1));
					}
					else
					{
						// Besides decimals and dates, only a column named "timestamp" by the
						// driver is accepted: it maps to byte[] when the product name matches the
						// tested text, otherwise to java.sql.Timestamp; anything else throws
						// EJBException, which the outer catch passes on unwrapped.
						String sqlTypeName = metaData.getColumnTypeName(i+1);
						if ("timestamp".equalsIgnoreCase(sqlTypeName))
						{
							sqlTypes.add(sqlTypeName);
							if (product.indexOf("MICROSOFT")>=0)
								className = "byte[]";
							else
								className = "java.sql.Timestamp";
						}
						else
						{
							throw new EJBException("Unknown column type "+metaData.getColumnName (i+1)+
								" sqlType "+sqlTypeName+
								" className "+className);
						}
					}
					javaTypes.add(className);
				}
			}
			// Catalog and schema of the first column, with an empty string treated as absent and
			// replaced by the descriptor's value, scope the primary key lookup.
			String catalog = metaData.getCatalogName(1);
			String schema = metaData.getSchemaName(1);
			if (catalog!=null)
			{
				if (catalog.length()==0)
					catalog = null;
			}
			if (catalog == null)
				catalog = descrCata;
			if (schema!=null)
			{
				if (schema.length()==0)
					schema = null;
			}
			if (schema == null)
				schema = descrSchema;
if (debug)
	System.err.println("\tSchema "+schema+" catalog "+catalog);
			// Keys are only looked up for a single-table source.
			if (tableName!=null)
			{
				String tbl = tableName;
				if (tableName.equalsIgnoreCase(originalTable))
					tbl = originalTable;
				ResultSet pkset = null;
				try
				{
					// A bare name uses the catalog and schema found above; a qualified one is
					// passed whole when both are null, otherwise cut to the text after its last
					// dot, so "c.s.t" is looked up as "t".
					if (tbl.indexOf(".")==-1)
						pkset =  con.getMetaData().getPrimaryKeys (catalog, schema, tbl);
					else if (catalog==null && schema==null)
						pkset =  con.getMetaData().getPrimaryKeys (null, null, tbl);
					else
						pkset =  con.getMetaData().getPrimaryKeys (catalog, schema, tbl.substring(tbl.lastIndexOf(".")+1));
				}
				catch(Exception pex)
				{
					pex.printStackTrace();
				}
if (debug)
	System.err.println("\tpkset "+pkset);
				boolean hasPk = false;
				if (pkset!=null)
				{
					// An empty result is retried with the lower-cased table name. hasPk records
					// that next() already moved onto the first key row, so the do/while below must
					// read it without advancing again.
					if (pkset.next()==false)
					{
if (debug)
	System.err.println("\tNo primary key on table "+tbl);
						pkset.close();
						pkset = null;
						try
						{
							if (tbl.indexOf(".")==-1)
								pkset =  con.getMetaData().getPrimaryKeys (catalog, schema, tbl.toLowerCase());
							else if (catalog==null && schema==null)
								pkset =  con.getMetaData().getPrimaryKeys (null, null, tbl.toLowerCase());
							else
								pkset =  con.getMetaData().getPrimaryKeys (catalog, schema, tbl.substring(tbl.lastIndexOf(".")+1).toLowerCase());
						}
						catch(Exception pex)
						{
							pex.printStackTrace();
						}
					}
					else
						hasPk = true;
				}
				// Column 4 of a getPrimaryKeys row is COLUMN_NAME; rows are collected in the order
				// the driver returns them.
				if (pkset!=null && (hasPk || pkset.next ()))
				{
					ArrayList pk = new ArrayList();
					do
					{
						pk.add(pkset.getString (4));
						if (debug)
							System.err.println("\tPrimary key "+pkset.getString (4));
					}
					while(pkset.next ());
					try
					{
						try
						{
							// A key column that the select does not return makes setPrimaryKey
							// throw; all key fields are then cleared, so prepare later treats the
							// source as keyless and turns inserts off.
							setPrimaryKey((String[]) pk.toArray(new String[0]));
						}
						catch(Exception x)
						{
							primKeyName = null;
							primKeyClass = null;
							primKeyBeanClass = null;
							primKeyBeanFullClass = null;
							x.printStackTrace();
						}
					}
					finally
					{
					}
				}
				else
if (debug)
	System.err.println("EjbGenerator No primary key");
				if (pkset!=null)
					pkset.close();
			}
		}
		catch (EJBException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			// Any other failure, including SQLException and naming errors, becomes an EJBException
			// whose cause is the original exception.
			ex.printStackTrace();
			EJBException ejbx = new EJBException("Unable to connect to database",ex);
			ejbx.initCause(ex);
			throw ejbx;
		}
		finally
		{
			try
			{
				rs.close ();
			}
			catch (Exception ignored) 
			{
			}
		}
if (debug)
{
	System.err.println("DB-COL-NAMES:"+dbColNames);
	System.err.println("COL-NAMES:"+colNames);
}
	}

	// Each getter returns a fresh array copied from the list, so callers can change it without
	// touching generator state.
	public String[] getColumnNames()
	{
		return (String []) colNames.toArray(new String[0]);
	}

	public String[] getDbColumnNames()
	{
		return (String []) dbColNames.toArray(new String[0]);
	}

	// Maps a normalized Java column name back to the database name for SQL text; null when no
	// column matches exactly.
	public String getDbColumnName(String name)
	{
		int sz = colNames.size();
		for (int i=0; i<sz; i++)
		{
			String dbn = (String) colNames.get(i);
			if (name.equals(dbn))
				return (String) dbColNames.get(i);
		}
		return null;
	}

	public String[] getColumnSqlTypes()
	{
		return (String []) sqlTypes.toArray(new String[0]);
	}

	public String[] getColumnJavaTypes()
	{
		return (String []) javaTypes.toArray(new String[0]);
	}


	// Registers a user method. Each column name is matched exactly against dbColNames to take its
	// Java type. An unmatched one is typed by getJavaType, which queries the database, and throws
	// IllegalArgumentException if that fails. Parameter names drop any table prefix, so
	// "orders.id" becomes the normalized "id". The original column names are kept for
	// generate.xml. Without a return type, the method returns java.util.Collection.
	public void addFindMethod(String mn, String sql, String[] cname, String[] aname, String retType, String retName, EjbDescr ejbDescr)
	{
		ArrayList tp = new ArrayList();
		String[] np = null;
		String[] orig = null;
		if (cname!=null)
		{
			String[] names = getDbColumnNames();
			for (int i=0; i<cname.length; i++)
			{
				boolean ok = false;
				for (int j=0; j<names.length; j++)
				{
					if (names[j].equals(cname[i]))
					{
						ok = true;
						tp.add(javaTypes.get(j));
						break;
					}
				}
				if (!ok)
				{
					String type = getJavaType(cname[i],ejbDescr);
					if (type==null)
						throw new IllegalArgumentException(cname[i]);
					tp.add(type);
				}
			}

			np = new String[cname.length];
			orig = new String[cname.length];
			for (int i=0; i<cname.length; i++)
			{
				np[i] = getParName(cname[i]);
				orig[i] = cname[i];
			}
		}
		String[] tps = (String[]) tp.toArray(new String[0]);
		String[] an = null;
		// The caller's parameter names are copied so later changes to the passed array do not
		// reach the stored method.
		if (aname!=null)
		{
			an = new String[aname.length];
			System.arraycopy(aname,0,an,0,aname.length);
		}
		String rc = "java.util.Collection";
		if (retType!=null)
			rc = retType;
		EjbMethodDescription md = new EjbMethodDescription(mn,sql,tps,np,an,rc,retName);
		md.setOriginalParam(orig);
		userMethods.add(md);
	}

	public EjbMethodDescription[] getUserMethods()
	{
		return (EjbMethodDescription[]) userMethods.toArray(new EjbMethodDescription[0]);
	}

	public EjbMethodDescription[] getDefaultMethods()
	{
		return (EjbMethodDescription[]) methods.toArray(new EjbMethodDescription[0]);
	}

	// Removes the first user method with the given id and reports whether one was found.
	public boolean removeUserMethod(String id)
	{
		Iterator it = userMethods.iterator();
		while(it.hasNext())
		{
			EjbMethodDescription md = (EjbMethodDescription) it.next();
			if (md.id.equals(id))
			{
				it.remove();
				return true;
			}
		}
		return false;
	}

	// Forces a column's Java type; the type must be one of allClasses. The column is matched
	// ignoring case against dbColNames, so with several tables it must carry the "table." prefix,
	// and an unknown column throws IllegalArgumentException.
	public void setColumnJavaType(String cn, String type)
	{
		if (debug)
			System.err.println("EjbGenerator.setColumnJavaType "+cn+" type "+type);
		checkClass(type);
		int sz = dbColNames.size();
		for (int idx=0; idx<sz; idx++)
		{
			if (debug)
				System.err.println("\tDbColName "+dbColNames.get(idx));
			if (cn.toLowerCase().equals(((String)dbColNames.get(idx)).toLowerCase()))
			{
				setColumnJavaType(idx,type);
				return;
			}
		}
		throw new IllegalArgumentException(cn);
	}

	// Replaces the type at the index, records the override for generate.xml (a repeated call is
	// recorded again) and clears both prepared flags so method signatures pick up the new type.
	public void setColumnJavaType(int idx, String type)
	{
		checkClass(type);
		javaTypes.set(idx,type);
		ColumnType ct = new ColumnType();
		ct.setColumn((String) dbColNames.get(idx));
		ct.setType(type);
		userColumnTypes.add(ct);
		prepared = false;
		preparedSess = false;
	}

	// Builds the default method list once until a prepared flag is cleared. With a key,
	// findByPrimaryKey selects the key columns by key, e.g. key id on orders gives "select id from
	// orders where id = ? ". findBySelect takes raw SQL. Without a key, inserts are turned off and
	// generate is reduced to SESSION. With inserts, it adds create and setContent. getContent
	// comes last.
	void prepare()
	{
		if (prepared)
			return;
		prepared = true;
		methods.clear();
		String mn = null;
		String sql = null;
		String[] ac = null;
		String[] an = null;
		String rc = null;
		StringBuffer sb = null;
		if (primKeyName!=null)
		{
			mn = "findByPrimaryKey";
			sb = new StringBuffer("select ");
			for (int i=0; i<primKeyName.length; i++)
			{
				sb.append(quote);
				sb.append(getDbColumnName(primKeyName[i]));
				sb.append(quote);
				if (i!=primKeyName.length-1)
					sb.append(',');
			}
			sb.append(" from ");
			sb.append(tableName).append(" where ");
			// Composite key (a, b) gives "select a,b from orders where a = ?  and b = ? "; the
			// quote text surrounds each column name.
			for (int i=0; i<primKeyName.length; i++)
			{
				sb.append(quote);
				sb.append(getDbColumnName(primKeyName[i])).append(quote).append(" = ? ");
				if (i!=primKeyName.length-1)
					sb.append(" and ");
			}
			sql = sb.toString();
			// A single-column key is passed and returned as its current Java type; a composite key
			// is passed column by column and returned as the generated key class.
			if (primKeyBeanClass==null)
			{
				ac = new String[1];
				an = new String[1];
				ac[0] = getPrimKeyType();
				an[0] = primKeyName[0];
				rc = getPrimKeyType();
			}
			else
			{
				ac = primKeyClass;
				an = primKeyName;
				rc = primKeyBeanFullClass;
			}
			methods.add(new EjbMethodDescription(mn,sql,ac,an,rc,null));
		}
		mn = "findBySelect";
		sql = null;
		ac = new String[1];
		an = new String[1];
		ac[0] = "java.lang.String";
		an[0] = "sql";
		rc = "java.util.Collection";
		methods.add(new EjbMethodDescription(mn,sql,ac,an,rc,null));
		// Entity beans need a key, so a keyless source keeps only the session bean even if inserts
		// were allowed.
		if (insertPermitted && primKeyName==null)
		{
			insertPermitted = false;
			generate = SESSION;
		}
		if (insertPermitted)
		{
			String[] names = getColumnNames();
			String[] types = getColumnJavaTypes();
			mn = "create";
			if (primKeyBeanClass==null)
				rc = primKeyClass[0];
			else
				rc = primKeyBeanFullClass;
			// One placeholder per column in select order, e.g. three columns give "insert into
			// orders values (?,?,?)"; values are bound in the same order.
			sb = new StringBuffer("insert into ");
			sb.append(tableName).append(" values (");
			for (int i=0; i<names.length; i++)
			{
				if (i>0)
					sb.append(',');
				sb.append('?');
			}
			sb.append(')');
			sql = sb.toString();
			methods.add(new EjbMethodDescription(mn,sql,types,names,rc,null));
			mn = "setContent";
			sql = null;
			ac = new String[1];
			an = new String[1];
			ac[0] = getBeanClassName();
			// Parameter name derived from the package, e.g. "my.orders" gives "my_ordersBean".
			an[0] = packageName.replace('.','_')+"Bean";
			rc = "void";
			methods.add(new EjbMethodDescription(mn,sql,ac,an,rc,null));
		}
		mn = "getContent";
		sql = null;
		ac = null;
		an = null;
		rc = getBeanClassName();
		methods.add(new EjbMethodDescription(mn,sql,ac,an,rc,null));
	}

	// Writes the composite key class next to the other sources. Each key column gets a field and a
	// setter that also writes into the linked record bean. toString joins the values with ':' and
	// "$null$" for null, so key (1, "x") prints "1:x". equals and hashCode are built on that
	// string, so keys with the same text compare equal. The path stored in sources drops
	// workdir/name/, e.g. "/tmp/orders/orders/OrdersPrimKeyBean.java" is stored as
	// "orders/OrdersPrimKeyBean.java".
	void generatePrimKeyBean()
	throws IOException
	{
		if (primKeyName==null)
			return;
		StringBuffer sb = new StringBuffer(workdir);
		sb.append(File.separatorChar);
		sb.append(name).append(File.separatorChar);
		StringTokenizer st = new StringTokenizer(packageName,".");
		while (st.hasMoreTokens())
		{
			sb.append(st.nextToken()).append(File.separatorChar);
		}
		File dir = new File(sb.toString());
		dir.mkdirs();
		sb.append(primKeyBeanClass).append(".java");
		String path = sb.toString();
		sources.add(path.substring(workdir.length()+1+name.length()+1));
if (debug)
	System.err.println("PrimKeyBean "+path);
		PrintWriter out = new PrintWriter(new FileWriter(path));

		out.println("package "+packageName+";");
		out.println();
		out.println("import zenvizo.util.MethodParameterNames;");
		out.println("import zenvizo.util.MethodReturnName;");
		out.println("import zenvizo.util.JavaElementTypeMeta;");
		out.println("public class "+primKeyBeanClass+" implements java.io.Serializable {");
		for (int i=0; i<primKeyName.length; i++)
		{
			// The column's current type wins, so a setColumnJavaType override made after the key
			// was set is reflected; primKeyClass is the fallback.
			String it = getImposedType(primKeyName[i]);
			if (it==null)
				it = primKeyClass[i];
			out.println(it+" "+primKeyName[i]+";");
		}
		out.println("transient "+getBeanClassName()+" recordBean;");
		out.println();
		for (int i=0; i<primKeyName.length; i++)
		{
			String it = getImposedType(primKeyName[i]);
			if (it==null)
				it = primKeyClass[i];
			out.println("\t@MethodParameterNames(\""+primKeyName[i]+"\")");
			out.println("\tpublic void set"+toJavaClass(primKeyName[i])+"("+it+" val) {");
			out.println("\t\t"+primKeyName[i]+"=val;");
			out.println("\t\tif(recordBean!=null)");
			out.println("\t\t\trecordBean."+primKeyName[i]+"=val;");
			out.println("\t}");
			out.println("\t@MethodReturnName(\""+primKeyName[i]+"\")");
			out.println("\tpublic "+it+" get"+toJavaClass(primKeyName[i])+"() { return "+primKeyName[i]+"; }");
			out.println();
		}
		out.println("\tpublic String toString() {");
		out.println("\t\tStringBuffer sb=new StringBuffer();");
		for (int i=0; i<primKeyName.length; i++)
		{
			if (i>0)
				out.println("\t\tsb.append(':');");
			out.println("\t\tif ("+primKeyName[i]+"==null)");
			out.println("\t\t\tsb.append(\"$null$\");");
			out.println("\t\telse");
			out.println("\t\t\tsb.append("+primKeyName[i].toString()+");");
		}
		out.println("\t\treturn sb.toString();");
		out.println("\t}");
		out.println();
		out.println("\tpublic boolean equals(Object o) {");
		out.println("\t\tif (o==null)");
		out.println("\t\t\treturn false;");
		out.println("\t\treturn (o instanceof "+primKeyBeanClass+") && toString().equals(o.toString());");
		out.println("\t}");
		out.println();
		out.println("\tpublic int hashCode() { return toString().hashCode(); }");
		out.println("\tvoid setRecordBean("+getBeanClassName()+" rb) {");
		out.println("\t\trecordBean=rb;");
		out.println("\t}");
		out.println("}");

		out.close();
	}

	// Writes the value bean holding one field per column. Each setter records the field name in
	// _jbint_updated. getUpdated(i) returns a value only if its setter was called since the last
	// reset, which is how the generated setContent, set and insertSignificant build statements
	// from changed fields only. Static arrays hold the names, sizes, tables and labels that
	// getMetaData wraps.
	public void generateBean()
	throws IOException
	{
		// prepare runs first so the key fields are final, and the key class is written first
		// because this bean refers to it.
		prepare();
		if (primKeyBeanClass!=null)
			generatePrimKeyBean();
		StringBuffer sb = new StringBuffer(workdir);
		sb.append(File.separatorChar);
		sb.append(name);
		StringTokenizer st = new StringTokenizer(packageName,".");
		while (st.hasMoreTokens())
		{
			sb.append(File.separatorChar).append(st.nextToken());
		}
		File dir = new File(sb.toString());
		dir.mkdirs();
		sb.append(File.separatorChar);
		String className = getBeanClassName();
		sb.append(className).append(".java");
		String path = sb.toString();
		sources.add(path.substring(workdir.length()+1+name.length()+1));
		PrintWriter out = new PrintWriter(new FileWriter(path));

		out.println("package "+packageName+";");
		out.println();
		out.println("import java.util.*;");
		out.println("import java.sql.ResultSetMetaData;");
		out.println();
		out.println("import zenvizo.util.MethodParameterNames;");
		out.println("import zenvizo.util.MethodReturnName;");
		out.println("import zenvizo.util.MethodInvisible;");
		out.println("import zenvizo.util.JavaElementTypeMeta;");
		out.println();
		out.println("public class "+className+" implements java.io.Serializable, Cloneable {");
		String[] names = getColumnNames();
		String[] types = getColumnJavaTypes();
		for (int i=0; i<names.length; i++)
		{
			out.println(types[i]+" "+names[i]+";");
		}
		out.println("ArrayList _jbint_updated;");
		out.println("static HashMap idxByName;");
		out.println("static {");
		out.println("\tidxByName=new HashMap();");
		for (int i=0; i<names.length; i++)
		{
			out.println("\tidxByName.put(\""+names[i]+"\",new Integer("+i+"));");
		}
		out.println("};");
		out.println();
		out.println("static String [] colNames={");
		for (int i=0; i<names.length; i++)
		{
			if (i>0)
				out.print(",");
			out.print('"');
			out.print(names[i]);
			out.print('"');
		}
		out.println("};");
		out.println();
		out.println("static int [] dispSize={");
		for (int i=0; i<names.length; i++)
		{
			if (i>0)
				out.print(",");
			out.print(dispSize.get(i));
		}
		out.println("};");
		out.println();
		// Per-column source table: the single table name (or the first parsed table), or for
		// several tables the part of the database name before its last dot, else null.
		out.println("static String [] colTables={");
		for (int i=0; i<names.length; i++)
		{
			if (i>0)
				out.print(",");
			if (multiples==false)
			{
				out.print('"');
				if (tableName!=null)
					out.print(tableName);
				else
					out.print(tables.get(0));
				out.print('"');
			}
			else
			{
				String dbcn = (String) dbColNames.get(i);
				int idx = dbcn.lastIndexOf(".");
				if (idx>0)
				{
					out.print('"');
					out.print(dbcn.substring(0,idx));
					out.print('"');
				}
				else
					out.print("null");
			}
		}
		out.println("};");
		out.println();
		out.println("static String [] colLabels={");
		for (int i=0; i<names.length; i++)
		{
			if (i>0)
				out.print(",");
			if (colLabel.get(i)!=null)
			{
				out.print('"');
				out.print(colLabel.get(i));
				out.print('"');
			}
			else
				out.print("null");
		}
		out.println("};");
		out.println();
		// Setting a field marks it updated even when the value is the same or null; only reset or
		// clear drop the marks.
		for (int i=0; i<names.length; i++)
		{
			out.println("\t@MethodParameterNames(\""+names[i]+"\")");
			out.println("\tpublic void set"+toJavaClass(names[i])+"("+types[i]+" val) {");
			out.println("\t\t"+names[i]+"=val;");
			out.println("\t\tupdate(\""+names[i]+"\");");
			out.println("\t}");
			out.println("\t@MethodReturnName(\""+names[i]+"\")");
			out.println("\tpublic "+types[i]+" get"+toJavaClass(names[i])+"() { return "+names[i]+"; }");
			out.println();
		}
		out.println("\t@MethodInvisible(\"true\")");
		out.println("\tpublic static ResultSetMetaData getMetaData() { return new zenvizo.sql.SerResultSetMetaData(colLabels,colNames,colTables,dispSize);}");
		out.println();
		out.println("\t@MethodInvisible(\"true\")");
		out.println("\tpublic int getIndex(String name) {");
		out.println("\t\tInteger idx=(Integer) idxByName.get(name);");
		out.println("\t\tif(idx!=null)");
		out.println("\t\t\treturn idx.intValue();");
		out.println("\t\treturn -1;");
		out.println("\t}");
		out.println();
		out.println("\t@MethodInvisible(\"true\")");
		// Out-of-range indices throw with "index/last index", e.g. 7 on a five-column bean gives
		// "7/4".
		out.println("\tpublic Object getUpdated(int idx) {");
		out.println("\t\tswitch(idx) {");
		for (int i=0; i<names.length; i++)
		{
			out.println("\t\tcase "+i+":");
			out.println("\t\t\tif(_jbint_updated.contains(\""+names[i]+"\")==false)");
			out.println("\t\t\t\treturn null;");
			out.println("\t\t\treturn "+names[i]+";");
		}
		out.println("\t\tdefault:");
		out.println("\t\t\tthrow new ArrayIndexOutOfBoundsException(Integer.toString(idx)+\"/"+(names.length-1)+"\");");
		out.println("\t\t}");
		out.println("\t}");
		out.println();
		out.println("\t@MethodInvisible(\"true\")");
		out.println("\tpublic boolean isUpdated() { return _jbint_updated.size()>0; }");
		out.println();
		out.println("\tprivate void update(String field) {");
		out.println("\t\tif(_jbint_updated==null)");
		out.println("\t\t\t_jbint_updated=new ArrayList();");
		out.println("\t\tif(_jbint_updated.contains(field)==false)");
		out.println("\t\t\t_jbint_updated.add(field);");
		out.println("\t}");
		out.println();
		// A single key returns its field; a composite key builds a key object linked to this bean,
		// so setters on that key also change the bean.
		if (primKeyName!=null)
		{
			if (primKeyBeanClass==null)
			{
				out.println("\t@MethodReturnName(\""+primKeyName[0]+"\")");
				String pkType = getPrimKeyType();
				out.println("\tpublic "+pkType+" getPrimaryKey() { return "+primKeyName[0]+"; }");
			}
			else
			{
				out.println("\t@MethodReturnName(\""+primKeyBeanClass+"\")");
				out.println("\tpublic "+primKeyBeanClass+" getPrimaryKey() {");
				out.println("\t\t"+primKeyBeanClass+" pk = new "+primKeyBeanClass+"();");
				out.println("\t\tpk.setRecordBean(this);");
				for (int i=0; i<primKeyName.length; i++)
				{
					out.println("\t\tpk.set"+toJavaClass(primKeyName[i])+"("+primKeyName[i]+");");
				}
				out.println("\t\treturn pk;");
				out.println("\t}");
				out.println();
			}
			out.println("\t@MethodParameterNames(\""+packageName+"PrimaryKey\")");
			out.print("\tpublic void setPrimaryKey(");
			if (primKeyBeanClass==null)
			{
				String pkType = getPrimKeyType();
				out.println(pkType+" pk) { "+primKeyName[0]+"=pk; }");
			}
			else
			{
				out.println(primKeyBeanClass+" pk) {");
				for (int i=0; i<primKeyName.length; i++)
				{
					out.println("\t\t"+primKeyName[i]+" = pk.get"+toJavaClass(primKeyName[i])+"();");
				}
				out.println("\t}");
			}
			out.println();
			out.println("\t@MethodInvisible(\"true\")");
			// Composite keys report no single key name, hence null.
			out.print("\tpublic String getPrimaryKeyName() { ");
			if (primKeyBeanClass!=null)
				out.println("return null; }");
			else
			{
				out.println("return \""+primKeyName[0]+"\"; }");
			}
			out.println();
		}
		// reset only forgets which fields changed; clear below also nulls every field.
		out.println("\t@MethodInvisible(\"true\")");
		out.println("\tpublic void reset() {");
		out.println("\t\tif(_jbint_updated!=null)");
		out.println("\t\t\t_jbint_updated.clear();");
		out.println("\t}");
		out.println();
		out.println("\t@MethodInvisible(\"true\")");
		out.println("\tpublic void clear() {");
		out.println("\t\tif(_jbint_updated!=null)");
		out.println("\t\t\t_jbint_updated.clear();");
		for (int i=0; i<names.length; i++)
		{
			out.println("\t\t"+names[i]+"=null;");
		}
		out.println("\t}");
		out.println();
		out.println("\t@MethodInvisible(\"true\")");
		out.println("\tpublic Object clone() {");
		out.println("\t\t"+className+" copy=new "+className+"();");
		out.println("\t\tcopy._jbint_updated=(ArrayList) _jbint_updated.clone();");
		for (int i=0; i<names.length; i++)
		{
			out.println("\t\tcopy."+names[i]+"="+names[i]+";");
		}
		out.println("\t\treturn copy;");
		out.println("\t}");
		out.println();
		out.println("\t@MethodInvisible(\"true\")");
		out.println("\tpublic String toString() {");
		out.println("\t\tStringBuffer sb=new StringBuffer(\""+className+"=\");");
		for (int i=0; i<names.length; i++)
		{
			out.println("\t\tsb.append(\" "+names[i]+"=\").append("+names[i]+");");
		}
		out.println("\t\tsb.append(\" Updated : \"+_jbint_updated);");
		out.println("\t\treturn sb.toString();");
		out.println("\t}");
		out.println("}");

		out.close();
	}

	// Writes the entity home interface when the ENTITY bit is set. It resets paramDescriptions and
	// ensures the marker interface exists. It declares create methods only when inserts are
	// allowed: the default one, then user methods named "create". It then declares default and
	// user finders. Each declared method also feeds addDescription. The collected parameter
	// descriptions are stored under the bean name in META-INF/appdesc.xml.
	public void generateRemoteHome()
	throws IOException
	{
		if ((generate & ENTITY)==0)
			return;
		prepare();
		paramDescriptions = new ArrayList();
		generateHomeMark();
		StringBuffer sb = new StringBuffer(workdir);
		sb.append(File.separatorChar);
		sb.append(name);
		StringTokenizer st = new StringTokenizer(packageName,".");
		while (st.hasMoreTokens())
		{
			sb.append(File.separatorChar).append(st.nextToken());
		}
		File dir = new File(sb.toString());
		dir.mkdirs();
		sb.append(File.separatorChar);
		String className = getRemoteHomeClassName();
		sb.append(className).append(".java");
		String path = sb.toString();
		sources.add(path.substring(workdir.length()+1+name.length()+1));
		PrintWriter out = new PrintWriter(new FileWriter(path));

		out.println("package "+packageName+";");
		out.println();
		out.println("import javax.ejb.*;");
		out.println("import java.rmi.*;");
		out.println();
		out.println("import zenvizo.util.MethodParameterNames;");
		out.println("import zenvizo.util.MethodReturnName;");
		out.println("import zenvizo.util.MethodInvisible;");
		out.println("import zenvizo.util.JavaElementTypeMeta;");
		out.println();
		out.println("public interface "+className+" extends "+markClassName+", EJBHome , java.rmi.Remote {");
		out.println();
		int msz = 0;
		int count = 0;
		EjbMethodDescription md = null;
		if (insertPermitted)
		{
			msz = methods.size();
			for (int i=0; i<msz; i++)
			{
				md = (EjbMethodDescription) methods.get(i);
				if ("create".equals(md.name))
				{
					generateMethod(out,md,true);
					addDescription(className,md);
					count++;
					break;
				}
			}
			msz = userMethods.size();
			for (int i=0; i<msz; i++)
			{
				md = (EjbMethodDescription) userMethods.get(i);
				if ("create".equals(md.name))
				{
					// User create methods do not raise count, so count only decides whether a
					// separating blank line is printed.
					if (count>0)
						out.println();
					generateMethod(out,md,true);
					addDescription(className,md);
				}
			}
		}
		msz = methods.size();
		for (int i=0; i<msz; i++)
		{
			md = (EjbMethodDescription) methods.get(i);
			if (md.name.startsWith("find"))
			{
				if (count>0)
					out.println();
				generateMethod(out,md,true);
				addDescription(className,md);
				count++;
			}
		}
		msz = userMethods.size();
		for (int i=0; i<msz; i++)
		{
			md = (EjbMethodDescription) userMethods.get(i);
			if (md.name.startsWith("find"))
			{
				if (count>0)
					out.println();
				generateMethod(out,md,true);
				addDescription(className,md);
				count++;
			}
		}

		out.println("}");
		out.close();
		writeJspDescriptor(name,workdir+File.separator+name+File.separator+"META-INF"+
			File.separator+"appdesc.xml");
	}

	// Writes the empty NameSqlQueryMap interface that entity and session interfaces extend, once
	// per instance; every interface generator reads markClassName, so this has to run before them,
	// which generateRemoteHome and generateSessRemoteHome ensure.
	void generateHomeMark()
	throws IOException
	{
		if (markClassName!=null)
			return;
		StringBuffer sb = new StringBuffer(workdir);
		sb.append(File.separatorChar);
		sb.append(name);
		StringTokenizer st = new StringTokenizer(packageName,".");
		while (st.hasMoreTokens())
		{
			sb.append(File.separatorChar).append(st.nextToken());
		}
		File dir = new File(sb.toString());
		dir.mkdirs();
		sb.append(File.separatorChar);
		StringBuffer intf = new StringBuffer(toJavaClass(name));
		intf.append("SqlQueryMap");
		markClassName = intf.toString();
		sb.append(markClassName).append(".java");
		String path = sb.toString();
		sources.add(path.substring(workdir.length()+1+name.length()+1));
		PrintWriter out = new PrintWriter(new FileWriter(path));

		out.println("package "+packageName+";");
		out.println();
		out.println("public interface "+markClassName+" { }");

		out.close();
	}

	// Writes the entity remote interface with every method that is neither create nor a finder,
	// e.g. setContent and getContent; it reads markClassName, so generateRemoteHome has to have
	// run first.
	public void generateRemote()
	throws IOException
	{
		if ((generate & ENTITY)==0)
			return;
		prepare();
		StringBuffer sb = new StringBuffer(workdir);
		sb.append(File.separatorChar);
		sb.append(name);
		StringTokenizer st = new StringTokenizer(packageName,".");
		while (st.hasMoreTokens())
		{
			sb.append(File.separatorChar).append(st.nextToken());
		}
		File dir = new File(sb.toString());
		dir.mkdirs();
		sb.append(File.separatorChar);
		String className = toJavaClass(name);
		sb.append(className).append(".java");
		String path = sb.toString();
		sources.add(path.substring(workdir.length()+1+name.length()+1));
		PrintWriter out = new PrintWriter(new FileWriter(path));

		out.println("package "+packageName+";");
		out.println();
		out.println("import javax.ejb.*;");
		out.println("import java.rmi.*;");
		out.println("public interface "+className+" extends EJBObject , java.rmi.Remote , "+markClassName+" {");
		out.println();
		int msz = methods.size();
		int count = 0;
		EjbMethodDescription md = null;
		for (int i=0; i<msz; i++)
		{
			md = (EjbMethodDescription) methods.get(i);
			if (isBusiness(md))
			{
				if (count>0)
					out.println();
				generateMethod(out,md,true);
				count++;
			}
		}
		msz = userMethods.size();
		for (int i=0; i<msz; i++)
		{
			md = (EjbMethodDescription) userMethods.get(i);
			if (isBusiness(md))
			{
				if (count>0)
					out.println();
				generateMethod(out,md,true);
			}
		}
		out.println("}");

		out.close();
	}

	// Writes the entity bean class: SQL constants, ejbCreate/ejbPostCreate, finder bodies,
	// ejbFindBySelect, getContent/setContent, ejbRemove, context and lifecycle methods and
	// fillContent. It reads primKeyName without a null check; under generate() the earlier prepare
	// call has already reduced the mask to SESSION for a keyless source, so this method returns
	// before reaching that code.
	public void generateEjb()
	throws IOException
	{
		if ((generate & ENTITY)==0)
			return;
		prepare();
		StringBuffer sb = new StringBuffer(workdir);
		sb.append(File.separatorChar);
		sb.append(name);
		StringTokenizer st = new StringTokenizer(packageName,".");
		while (st.hasMoreTokens())
		{
			sb.append(File.separatorChar).append(st.nextToken());
		}
		File dir = new File(sb.toString());
		dir.mkdirs();
		sb.append(File.separatorChar);
		String className = getEjbClassName();
		sb.append(className).append(".java");
		String path = sb.toString();
		sources.add(path.substring(workdir.length()+1+name.length()+1));
		PrintWriter out = new PrintWriter(new FileWriter(path));

		out.println("package "+packageName+";");
		out.println();
		out.println("import java.util.*;");
		out.println("import javax.ejb.*;");
		out.println("import java.sql.*;");
		out.println("import javax.sql.*;");
		out.println("import javax.naming.*;");
		out.println();
		out.println("import zenvizo.sql.*;");
		out.println("import zenvizo.util.MethodParameterNames;");
		out.println("import zenvizo.util.MethodReturnName;");
		out.println("import zenvizo.util.MethodInvisible;");
		out.println("import zenvizo.util.JavaElementTypeMeta;");
		out.println();
		out.println("public class "+className+" implements EntityBean {");
		out.println(getBeanClassName()+" "+name+"Content;");
		out.println("private EntityContext context;");
		out.println("private Connection con;");
		out.println("private String dbName = \"java:comp/env/jdbc/database\";");
		out.println("private SmartQuery smartQuery;");
		out.println();

		out.print("static final String fillSql=\"select * from "+tableName+" where ");
		for (int i=0; i<primKeyName.length; i++)
		{
			out.print(quote);
			out.print(getDbColumnName(primKeyName[i])+quote+"=?");
			if (i<primKeyName.length-1)
				out.print(" and ");
		}
		out.println("\";");


		out.print("static final String removeSql=\"delete from "+tableName+" where ");
		for (int i=0; i<primKeyName.length; i++)
		{
			out.print(quote);
			out.print(getDbColumnName(primKeyName[i])+quote+"=?");
			if (i<primKeyName.length-1)
				out.print(" and ");
		}
		out.println("\";");

		Iterator it = methods.iterator();
		while (it.hasNext())
		{
			EjbMethodDescription md = (EjbMethodDescription) it.next();
			// One constant per method with SQL, named after the method, e.g. findByPrimaryKeySql;
			// user SQL below passes through escapeChar so its double quotes stay inside the
			// literal.
			if (md.sql!=null)
			{
				out.println("static final String "+md.name+"Sql=\""+md.sql+"\";");
			}
		}
		Iterator it1 = userMethods.iterator();
		while (it1.hasNext())
		{
			EjbMethodDescription md = (EjbMethodDescription) it1.next();
			if (md.sql!=null)
			{
				out.println("static final String "+md.name+"Sql=\""+StringUtility.escapeChar(md.sql, '"', '\\')+"\";");
			}
		}
		out.println();
		String[] names = getColumnNames();
		String[] types = getColumnJavaTypes();
		// ejbCreate binds every column in select order, converting java.util.Date to Timestamp.
		// After the insert it copies the values into the cached content and calls reset, so
		// nothing counts as changed. It returns getPrimaryKey().
		Iterator it2 = methods.iterator();
		while(it2.hasNext())
		{
			EjbMethodDescription md = (EjbMethodDescription) it2.next();
			if (md.name.equals("create")==false)
				continue;
			generateMethod(out,md,false);
			out.println("\t\tif ("+name+"Content==null)");
			out.println("\t\t\t"+name+"Content=new "+getBeanClassName()+"();");
			out.println("\t\tObject [] args=new Object["+names.length+"];");
			out.println("\t\tString [] jtypes=new String["+names.length+"];");
			for (int i=0; i<names.length; i++)
			{
				out.println("\t\targs["+i+"]="+names[i]+";");
				if (types[i].equals("java.util.Date"))
				{
					out.println("\t\tif(args["+i+"]!=null)");
					out.println("\t\t\targs["+i+"]=new java.sql.Timestamp(((java.util.Date) args["+i+"]).getTime());");
				}
				out.println("\t\tjtypes["+i+"]=\""+types[i]+"\";");
			}
			out.println("\t\ttry {");
			out.println("\t\t\tsmartQuery.execSqlStatement(createSql,args,jtypes);");
			out.println("\t\t} catch (SQLException x) {");
			out.println("\t\t\tprintException(x);");
			out.println("\t\t\tthrow new CreateException(x.toString());");
			out.println("\t\t}");
			for (int i=0; i<names.length; i++)
			{
				out.println("\t\t"+name+"Content.set"+toJavaClass(names[i])+"("+names[i]+");");
			}
			out.println("\t\t"+name+"Content.reset();");
			out.println("\t\treturn "+name+"Content.getPrimaryKey();");
			out.println("\t}");
			out.println();
			// The container expects a matching ejbPostCreate with the same parameters; its body is
			// empty.
			md = new EjbMethodDescription(
				"ejbPostCreate",
				null,
				getColumnJavaTypes(),
				getColumnNames(),
				"void",
				null);
			generateMethod(out,md,false);
			out.println("\t}");
			out.println();
			break;
		}

		// Bodies are generated for default finders except findBySelect (written separately below)
		// and for every user method, whatever its name.
		ArrayList finder = new ArrayList();
		Iterator it3 = methods.iterator();
		while(it3.hasNext())
		{
			EjbMethodDescription md = (EjbMethodDescription) it3.next();
			if (md.name.startsWith("find") && md.name.equals("findBySelect")==false)
			{
				finder.add(md);
			}
		}

		Iterator it4 = userMethods.iterator();
		while(it4.hasNext())
		{
			EjbMethodDescription md = (EjbMethodDescription) it4.next();
			finder.add(md);
		}

		Iterator it5 = finder.iterator();
		while(it5.hasNext())
		{
			EjbMethodDescription md = (EjbMethodDescription) it5.next();
			// Repeated parameter names get their index appended, matching the signature printed by
			// generateMethod, e.g. (id, id) becomes id and id1.
			HashMap used = new HashMap();
			generateMethod(out,md,false);
			int i;
			if (md.argNames==null)
			{
				out.println("\t\tObject [] args=null;");
				out.println("\t\tString [] jtypes=null;");
			}
			else
			{
				out.println("\t\tObject [] args=new Object["+md.argNames.length+"];");
				out.println("\t\tString [] jtypes=new String["+md.argNames.length+"];");
				// A composite findByPrimaryKey takes one key object, so each argument is read
				// through its getter.
				if (md.name.equals("findByPrimaryKey") && primKeyBeanClass!=null)
				{
					for (i=0; i<primKeyName.length; i++)
					{
						String varName = primKeyName[i];
						if (primKeyClass[i].equals("java.util.Date"))
						{
							out.println("\t\tjava.util.Date d"+i+"=pk.get"+toJavaClass(varName)+"();");
							out.println("\t\tif(d"+i+"!=null)");
							out.println("\t\t\targs["+i+"]=new java.sql.Timestamp(d"+i+".getTime());");
						}
						else
							out.println("\t\targs["+i+"]=pk.get"+toJavaClass(varName)+"();");
						out.println("\t\tjtypes["+i+"]=\""+primKeyClass[i]+"\";");
					}
				}
				else
				{
					for (i=0; i<md.argNames.length; i++)
					{
						String varName = null;
						if (md.realArgs==null)
						{
							if (used.get(md.argNames[i])!=null)
								varName = md.argNames[i]+Integer.toString(i);
							else
							{
								varName = md.argNames[i];
								used.put(varName,varName);
							}
						}
						else
							varName = md.realArgs[i];
						if (md.argClasses[i].equals("java.util.Date"))
						{
							out.println("\t\tif("+varName+"!=null)");
							out.println("\t\t\targs["+i+"]=new java.sql.Timestamp("+varName+".getTime());");
						}
						else
							out.println("\t\targs["+i+"]="+varName+";");
						out.println("\t\tjtypes["+i+"]=\""+md.argClasses[i]+"\";");
					}
				}
			}
			boolean noResult = false;
			if ("void".equals(md.retClass))
				noResult = true;
			else
				out.println("\t\t"+md.retClass+" result=null;");
			out.println("\t\ttry {");
			boolean many = true;
			// findByPrimaryKey and any method returning one of allClasses expect one row via
			// execFindOne; a void method runs execSqlStatement; anything else collects rows via
			// execFindMany.
			if(md.name.equals("findByPrimaryKey") || isOne(md.retClass))
			{
				out.println("\t\t\tObject res = smartQuery.execFindOne("+md.name+"Sql,args,jtypes);");
				many = false;
			}
			else
			{
				if (noResult)
					out.println("\t\t\tsmartQuery.execSqlStatement("+md.name+"Sql,args,jtypes);");
				else
					out.println("\t\t\tObject res = smartQuery.execFindMany("+md.name+"Sql,args,jtypes);");
			}
			if (noResult==false)
			{
				out.println("\t\t\tresult=("+md.retClass+") res;");
				if (md.name.startsWith("find"))
				{
					out.println("\t\t} catch (SQLWarning x) {");
					out.println("\t\t\tprintException(x);");
					out.println("\t\t\tthrow new FinderException(x.toString());");
				}
			}
			out.println("\t\t} catch (SQLException x) {");
			out.println("\t\t\tprintException(x);");
			out.println("\t\t\tthrow new EJBException(\""+md.name+"\",x);");
			out.println("\t\t}");
			// A null or empty result makes finders throw ObjectNotFoundException and other methods
			// return null.
			if (noResult==false)
			{
				if (many==false)
					out.println("\t\tif(result!=null) {");
				else
					out.println("\t\tif(result!=null && result.isEmpty()==false) {");
				out.println("\t\t\treturn result;");
				out.println("\t\t}");
				if (md.name.startsWith("find"))
					out.println("\t\tthrow new ObjectNotFoundException ();");
				else
					out.println("\t\treturn null;");
			}
			out.println("\t}");
			out.println();
		}

		it = methods.iterator();
		while(it.hasNext())
		{
			EjbMethodDescription md = (EjbMethodDescription) it.next();
			if (md.name.equals("findBySelect")==false)
				continue;
			out.println("\tpublic Collection ejbFindBySelect(String sql) throws FinderException {");
			out.println("\t\tCollection col = null;");
			out.println("\t\ttry {");
			out.println("\t\t\tcol = (Collection) smartQuery.execFindMany(sql,null,null);");
			out.println("\t\t} catch (Exception ex) {");
			out.println("\t\t\tthrow new EJBException(\"ejbFindBySelect\",ex);");
			out.println("\t\t}");
			out.println("\t\tif(col.isEmpty()==false)");
			out.println("\t\t\treturn col;");
			out.println("\t\tthrow new ObjectNotFoundException (\"No rows found for \"+sql);");
			out.println("\t}");
			out.println();
			break;
		}

		// With meta true the content is first reloaded from the database; a clone is returned so
		// callers get a copy of the cached content.
		out.println("\tpublic "+getBeanClassName()+" getContent(boolean meta) {");
		out.println("\t\tif(meta) {");
		out.println("\t\t\tfillContent("+name+"Content.getPrimaryKey(),meta);");
		out.println("\t\t}");
		out.println("\t\t"+getBeanClassName()+" "+name+"=("+getBeanClassName()+") "+name+"Content.clone();");
		out.println("\t\treturn "+name+";");
		out.println("\t}");
		out.println();
		// Builds an UPDATE from the fields marked changed on the argument only, e.g. columns a and
		// c set gives "update orders set a=?, c=? where id=?". No changed field throws
		// IllegalArgumentException. The key values come from the cached content, and a row count
		// other than 1 also throws.
		out.println("\tpublic void setContent("+getBeanClassName()+" upd) throws IllegalArgumentException {");
		out.println("\t\tboolean valid=false;");
		out.println("\t\tArrayList args=new ArrayList();");
		out.println("\t\tArrayList jtypes=new ArrayList();");
		out.println("\t\tStringBuffer sb=new StringBuffer(\"update "+tableName+" set \");");
		out.println("\t\tObject val=null;");
		for (int i=0; i<names.length; i++)
		{
			out.println("\t\tval=upd.getUpdated("+i+");");
			out.println("\t\tif(val!=null) {");
			if (i>0)
			{
				out.println("\t\t\tif(valid)");
				out.println("\t\t\t\tsb.append(\", \");");
			}
			out.print("\t\t\tsb.append(\"");
			out.println(quote+getDbColumnName(names[i])+quote+"=?\");");
			out.println("\t\t\t"+name+"Content.set"+toJavaClass(names[i])+"(("+types[i]+") val);");
			if (types[i].equals("java.util.Date"))
				out.println("\t\t\tval=new java.sql.Timestamp(((java.util.Date) val).getTime());");
			out.println("\t\t\targs.add(val);");
			out.println("\t\t\tjtypes.add(\""+types[i]+"\");");
			out.println("\t\t\tvalid=true;");
			out.println("\t\t}");
		}
		out.println("\t\tif(valid==false)");
		out.println("\t\t\tthrow new IllegalArgumentException(\"updateContent: nothing to update\");");
		out.println("\t\t"+name+"Content.reset();");
		out.print("\t\tsb.append(\" where ");
		for (int i=0; i<primKeyName.length; i++)
		{
			out.print(quote);
			out.print(getDbColumnName(primKeyName[i])+quote+"=?");
			if (i<primKeyName.length-1)
				out.print(" and ");
		}
		out.println("\");");
		for (int i=0; i<primKeyName.length; i++)
		{
			out.println("\t\tval="+name+"Content.get"+toJavaClass(primKeyName[i])+"();");
			if ("java.util.Date".equals(primKeyClass[i]))
			{
				out.println("\t\tif(val!=null)");
				out.println("\t\t\tval=new java.sql.Timestamp(((java.util.Date) val).getTime());");
			}
			out.println("\t\targs.add(val);");
			out.println("\t\tjtypes.add(\""+getPrimKeyType(i)+"\");");
		}
		out.println("\t\tInteger upds=null;");
		out.println("\t\ttry {");
		out.println("\t\t\tupds=(Integer)");
		out.println("\t\t\t\tsmartQuery.execSqlStatement(sb.toString(),args.toArray(),(String []) jtypes.toArray(new String[0]));");
		out.println("\t\t} catch (SQLException x) {");
		out.println("\t\t\tprintException(x);");
		out.println("\t\t\tthrow new EJBException(\"updateContent\",x);");
		out.println("\t\t}");
		out.println("\t\tif(upds.intValue()!=1)");
		out.println("\t\t\tthrow new IllegalArgumentException(\"updateContent: failed\");");
		out.println("\t}");
		out.println();
		// Deletes by the cached key and throws IllegalArgumentException unless exactly one row
		// went away.
		out.println("\tpublic void ejbRemove() {");
		out.println("\t\tObject [] args=new Object["+primKeyName.length+"];");
		out.println("\t\tString [] jtypes=new String["+primKeyName.length+"];");
		for (int i=0; i<primKeyName.length; i++)
		{
			out.println("\t\targs["+i+"]="+name+"Content.get"+toJavaClass(primKeyName[i])+"();");
			if (primKeyClass[i].equals("java.util.Date"))
			{
				out.println("\t\tif(args["+i+"]!=null)");
				out.println("\t\t\targs["+i+"]=new java.sql.Timestamp(((java.util.Date) args["+i+"]).getTime());");
			}
			out.println("\t\tjtypes["+i+"]=\""+primKeyClass[i]+"\";");
		}
		out.println("\t\tInteger upds=null;");
		out.println("\t\ttry {");
		out.println("\t\t\tupds=(Integer) smartQuery.execSqlStatement(removeSql,args,jtypes);");
		out.println("\t\t} catch (SQLException x) {");
		out.println("\t\t\tprintException(x);");
		out.println("\t\t\tthrow new EJBException(\"ejbRemove\",x);");
		out.println("\t\t}");
		out.println("\t\tif(upds.intValue()!=1)");
		out.println("\t\t\tthrow new IllegalArgumentException(\"remove: failed\");");
		out.println("\t}");
		out.println();
		// Each entity instance opens its own connection and configures SmartQuery: options are
		// printed only when set, find results map to the key class or key column, and key columns
		// get their Java types.
		out.println("\tpublic void setEntityContext(EntityContext context) {");
		out.println("\t\tthis.context = context;");
		out.println("\t\ttry {");
		out.println("\t\t\tInitialContext ic = new InitialContext();");
		out.println("\t\t\tDataSource ds = (DataSource) ic.lookup(dbName);");
		out.println("\t\t\tcon =  ds.getConnection();");
		out.println("\t\t\tsmartQuery=new SmartQuery(con);");
		if (debugRuntime)
			out.println("\t\t\tsmartQuery.setDebug(true);");
		if (fetchSize>0)
			out.println("\t\t\tsmartQuery.setMaxFetchSize("+fetchSize+");"); 
		if (maxRows>0)
			out.println("\t\t\tsmartQuery.setMaxRows("+maxRows+");"); 
		if (queryTimeout>0)
			out.println("\t\t\tsmartQuery.setQueryTimeout("+queryTimeout+");"); 
		if (caseDependent)
			out.println("\t\t\tsmartQuery.setCaseDependent(true);");
		if (maxAvailSessions!=-1)
			out.println("\t\t\tsmartQuery.setMaxAvailSessions("+maxAvailSessions+");");
		if (primKeyBeanClass!=null)
		{
			out.println("\t\t\tsmartQuery.setFindResultClass("+primKeyBeanClass+".class);");
		}
		else
		{
			out.println("\t\t\tsmartQuery.setFindResultColumn(\""+getDbColumnName(primKeyName[0])+"\");");
		}
		for (int i=0; i<primKeyName.length; i++)
		{
			out.println("\t\t\tsmartQuery.setColumnResultClass(\""+
				getDbColumnName(primKeyName[i])+
				"\",\""+primKeyClass[i]+"\");");
		}
		if (userMethods!=null)
		{
			Iterator it6 = userMethods.iterator();
			while (it6.hasNext())
			{
				EjbMethodDescription md = (EjbMethodDescription) it6.next();
				// A user method with a return name maps that column of its SQL to the return type;
				// one without a name and with a non-collection return type maps the whole row to
				// that class.
				if (md.retClass!=null)
				{
					if (md.retName!=null)
						out.println("\t\t\tsmartQuery.setColumnResultClass(\""+StringUtility.escapeChar(md.sql, '"', '\\')+"\",\""+md.retName+"\",\""+md.retClass+"\");");
					else if (md.retClass.equals("java.util.Collection")==false)
						out.println("\t\t\tsmartQuery.setFindResultClass(\""+StringUtility.escapeChar(md.sql, '"', '\\')+"\","+md.retClass+".class);");
				}
			}
		}
		out.println("\t\t} catch (Exception ex) {");
		out.println("\t\t\tthrow new EJBException(\"Unable to connect to database\",ex);");
		out.println("\t\t}");
		out.println("\t}");
		out.println();
		out.println("\tpublic void unsetEntityContext() {");
		out.println("\t\tcontext=null;");
		out.println("\t\tsmartQuery.destroy();");
		out.println("\t\ttry {");
		out.println("\t\t\tcon.close();");
		out.println("\t\t} catch (SQLException ex) {");
		out.println("\t\t\tthrow new EJBException(\"unsetEntityContext\",ex);");
		out.println("\t\t}");
		out.println("\t}");
		out.println();
		// An activated instance receives its key from the context and starts with no field marked
		// changed.
		out.println("\tpublic void ejbActivate() {");
		out.println("\t\tif ("+name+"Content==null)");
		out.println("\t\t\t"+name+"Content=new "+getBeanClassName()+"();");
		out.println("\t\telse");
		out.println("\t\t\t"+name+"Content.clear();");
		out.print("\t\t"+name+"Content.setPrimaryKey((");
		if (primKeyBeanClass==null)
			out.print(primKeyClass[0]);
		else
			out.print(primKeyBeanClass);
		out.println(") context.getPrimaryKey());");
		out.println("\t\t"+name+"Content.reset();");
		out.println("\t}");
		out.println();
		out.println("\tpublic void ejbPassivate() {");
		out.println("\t\t"+name+"Content.clear();");
		out.println("\t}");
		out.println();
		out.println("\tpublic void ejbLoad() {");
		out.println("\t\tfillContent("+name+"Content.getPrimaryKey(),false);");
		out.println("\t}");
		out.println();
		// fillContent loads one row by key with "select *" and reads it by position i+1, relying
		// on that query returning the columns in the same order as the metadata read at generation
		// time.
		if (primKeyBeanClass==null)
		{
			out.println("\tprivate void fillContent("+primKeyClass[0]+" "+primKeyName[0]+", boolean meta) {");
			out.println("\t\tObject [] args=new Object[1];");
			out.println("\t\tString [] jtypes=new String[1];");
			out.println("\t\targs[0]="+primKeyName[0]+";");
			out.println("\t\tjtypes[0]=\""+primKeyClass[0]+"\";");
		}
		else
		{
			out.println("\tprivate void fillContent("+primKeyBeanClass+" pk, boolean meta) {");
			out.println("\t\tObject [] args=new Object["+primKeyName.length+"];");
			out.println("\t\tString [] jtypes=new String["+primKeyName.length+"];");
			for (int i=0; i<primKeyName.length; i++)
			{
				out.println("\t\targs["+i+"]=pk.get"+toJavaClass(primKeyName[i])+"();");
				if ("java.util.Date".equals(primKeyClass[i]))
				{
					out.println("\t\tif(args["+i+"]!=null)");
					out.println("\t\t\targs["+i+"]=new java.sql.Timestamp(((java.util.Date) args["+i+"]).getTime());");
				}
				out.println("\t\tjtypes["+i+"]=\""+primKeyClass[i]+"\";");
			}
		}
		out.println("\t\tResultSet result=null;");
		out.println("\t\ttry {");
		out.println("\t\t\tresult=(ResultSet)((ResultSetContainer)smartQuery.execSqlStatement(fillSql,args,jtypes)).getResultSet();");
		out.println("\t\t\tif(result==null)");
		out.println("\t\t\t\tthrow new EJBException(\"fillContent failed\");");
		out.println("\t\t\tresult.next();");
		out.println("\t\t\tObject val=null;");
		for (int i=0; i<names.length; i++)
		{
			if(debug)
				System.err.println("Property "+names[i]+" type "+types[i]);
			// Date columns are read as Timestamp. Strings and byte arrays are read as objects.
			// Other allClasses types are boxed from the primitive getter and checked with wasNull,
			// so SQL NULL becomes null instead of 0; Character needs a (char) cast.
			if (types[i].equals("java.util.Date"))
			{
				out.println("\t\t\t"+name+"Content.set"+toJavaClass(names[i])+
					"(result.getTimestamp("+(i+1)+"));");
			}
			else if (types[i].equals("java.lang.String"))
			{
				out.println("\t\t\tval=result."+resultGetters.get(types[i])+
					"("+(i+1)+");");
				out.println("\t\t\t"+name+"Content.set"+toJavaClass(names[i])+
					"(("+types[i]+") val);");
			}
			else if (types[i].equals("byte[]"))
			{
				out.println("\t\t\tval=result.getBytes("+(i+1)+");");
				out.println("\t\t\t"+name+"Content.set"+toJavaClass(names[i])+
					"(("+types[i]+") val);");
			}
			else if (isOne(types[i]))
			{
				String cast = "java.lang.Character".equals(types[i]) ? "(char) " : "";
				out.println("\t\t\tval=new "+types[i]+
					"("+cast+"result."+resultGetters.get(types[i])+
					"("+(i+1)+"));");
				out.println("\t\t\tif(result.wasNull()==false)");
				out.println("\t\t\t\t"+name+"Content.set"+toJavaClass(names[i])+
					"(("+types[i]+") val);");
				out.println("\t\t\telse");
				out.println("\t\t\t\t"+name+"Content.set"+toJavaClass(names[i])+
					"(null);");
			}
			else
			{
				out.println("\t\t\t"+name+"Content.set"+toJavaClass(names[i])+
					"(result."+resultGetters.get(types[i])+
					"("+(i+1)+"));");
			}
		}
		out.println("\t\t\t"+name+"Content.reset();");
		out.println("\t\t} catch (SQLException x) {");
		out.println("\t\t\tprintException(x);");
		out.println("\t\t\tthrow new EJBException(\"fillContent\",x);");
		out.println("\t\t}");
		out.println("\t}");
		out.println();
		// ejbStore has nothing to flush because setContent writes through immediately.
		out.println("\tpublic void ejbStore() {}");
		// printException walks the chain, preferring the SQLException next-exception, then the
		// cause, until neither exists.
		out.println("\tprivate void printException(Throwable x) {");
		out.println("\t\tx.printStackTrace();");
		out.println("\t\tThrowable linked=null;");
		out.println("\t\tif(x instanceof SQLException)");
		out.println("\t\t\tlinked=((SQLException) x).getNextException();");
		out.println("\t\tif(linked==null)");
		out.println("\t\t\tlinked=x.getCause();");
		out.println("\t\tif(linked==null)");
		out.println("\t\t\treturn;");
		out.println("\t\tSystem.err.println(\"Linked Exception:\");");
		out.println("\t\tprintException(linked);");
		out.println("\t}");
		out.println();
		out.println("}");

		out.close();
	}

	// Turns the default list into session methods once, in place. It calls prepare first, drops
	// create and getContent, and makes findByPrimaryKey select whole rows returned as the bean.
	// setContent is renamed set. Because prepare will not rebuild while prepared is true, entity
	// generators run after this would no longer see create, so generate() runs them first.
	void prepareSess()
	{
		prepare();
		if (preparedSess)
			return;
		preparedSess = true;
		Iterator it = methods.iterator();
		while(it.hasNext())
		{
			EjbMethodDescription md = (EjbMethodDescription) it.next();
			if (md.name.equals("create") || md.name.equals("getContent"))
			{
				it.remove();
				continue;
			}
			if (md.name.equals("findByPrimaryKey"))
			{
				StringBuffer sb = new StringBuffer("select * from ");
				sb.append(tableName).append(" where ");
				for (int i=0; i<primKeyName.length; i++)
				{
					sb.append(quote);
					sb.append(getDbColumnName(primKeyName[i])).append(quote);
					sb.append("=?");
					if (i<primKeyName.length-1)
						sb.append(" and ");
				}
				md.sql = sb.toString();
				md.retClass = getBeanClassName();
				continue;
			}
			if (md.name.equals("setContent"))
			{
				md.name = "set";
				continue;
			}
		}
		String mn = null;
		String sql = null;
		String[] ac = null;
		String[] an = null;
		String rc = null;
		// With inserts allowed, insert (all columns), setOrInsert, insertOrSet and delete are
		// added; getMetaData is added in every case.
		if (insertPermitted)
		{
			mn = "insert";
			sql = null;
			ac = new String[1];
			an = new String[1];
			ac[0] = getBeanClassName();
			an[0] = packageName.replace('.','_')+"Bean";
			rc = "void";

			String[] names = getColumnNames();
			StringBuffer sb = new StringBuffer("insert into ");
			sb.append(tableName).append(" values (");
			for (int i=0; i<names.length; i++)
			{
				if (i>0)
					sb.append(',');
				sb.append('?');
			}
			sb.append(')');
			sql = sb.toString();
			methods.add(new EjbMethodDescription(mn,sql,ac,an,rc,null));

			mn = "setOrInsert";
			sql = null;
			ac = new String[1];
			an = new String[1];
			ac[0] = getBeanClassName();
			an[0] = packageName.replace('.','_')+"Bean";
			rc = "void";
			methods.add(new EjbMethodDescription(mn,null,ac,an,rc,null));

			mn = "insertOrSet";
			sql = null;
			ac = new String[1];
			an = new String[1];
			ac[0] = getBeanClassName();
			an[0] = packageName.replace('.','_')+"Bean";
			rc = "void";
			methods.add(new EjbMethodDescription(mn,null,ac,an,rc,null));

			mn = "delete";
			sql = null;
			// delete takes the single key type, or all key columns for a composite key.
			if (primKeyBeanClass==null)
			{
				ac = new String[1];
				an = new String[1];
				ac[0] = primKeyClass[0];
				an[0] = primKeyName[0];
			}
			else
			{
				ac = primKeyClass;
				an = primKeyName;
			}
			rc = "void";
			methods.add(new EjbMethodDescription(mn,sql,ac,an,rc,null));
		}
		mn = "getMetaData";
		sql = null;
		ac = null;
		an = null;
		rc = "java.sql.ResultSetMetaData";
		methods.add(new EjbMethodDescription(mn,sql,ac,an,rc,null));
	}

	// Writes the session home, whose only method creates the NameSess remote interface; it ensures
	// the marker interface exists first.
	public void generateSessRemoteHome()
	throws IOException
	{
		if ((generate & SESSION)==0)
			return;
		prepareSess();
		generateHomeMark();
		StringBuffer sb = new StringBuffer(workdir);
		sb.append(File.separatorChar);
		sb.append(name);
		StringTokenizer st = new StringTokenizer(packageName,".");
		while (st.hasMoreTokens())
		{
			sb.append(File.separatorChar).append(st.nextToken());
		}
		File dir = new File(sb.toString());
		dir.mkdirs();
		sb.append(File.separatorChar);
		String className = getSessRemoteHomeClassName();
		sb.append(className).append(".java");
		String path = sb.toString();
		sources.add(path.substring(workdir.length()+1+name.length()+1));
if (debug)
	System.err.println("EjbGenerator.SessRemoteHome "+path);
		PrintWriter out = new PrintWriter(new FileWriter(path));

		out.println("package "+packageName+";");
		out.println();
		out.println("import java.util.*;");
		out.println("import javax.ejb.*;");
		out.println("import java.rmi.*;");
		out.println();
		out.println("import zenvizo.util.MethodParameterNames;");
		out.println("import zenvizo.util.MethodReturnName;");
		out.println("import zenvizo.util.MethodInvisible;");
		out.println("import zenvizo.util.JavaElementTypeMeta;");
		out.println();
		out.println("public interface "+className+" extends "+markClassName+", EJBHome , java.rmi.Remote {");
		out.println();

		out.println("\tpublic "+toJavaClass(name)+"Sess create() throws CreateException, RemoteException;");
		out.println("}");
		out.close();
	}

	public void generateSessWebsrv()
	throws IOException
	{
		generateSessRemote(false);
	}

	public void generateSessRemote()
	throws IOException
	{
		generateSessRemote(true);
	}

	// Writes the session remote interface NameSess (ejb true) or the NameWebsrv variant (ejb
	// false), which leaves out methods returning Collection and, among defaults, getMetaData.
	// insertSignificant is declared only when an insert method exists. The parameter descriptions
	// go under name+"sess" in META-INF/appdesc.xml.
	public void generateSessRemote(boolean ejb)
	throws IOException
	{
		if ((generate & SESSION)==0)
			return;
		prepareSess();
		paramDescriptions = new ArrayList();
		StringBuffer sb = new StringBuffer(workdir);
		sb.append(File.separatorChar);
		sb.append(name);
		StringTokenizer st = new StringTokenizer(packageName,".");
		while (st.hasMoreTokens())
		{
			sb.append(File.separatorChar).append(st.nextToken());
		}
		File dir = new File(sb.toString());
		dir.mkdirs();
		sb.append(File.separatorChar);
		String className = toJavaClass(name);
		if (ejb)
			className = className+"Sess";
		else
			className = className+"Websrv";
		sb.append(className).append(".java");
		String path = sb.toString();
		sources.add(path.substring(workdir.length()+1+name.length()+1));
if(debug)
	System.err.println("EjbGenerator.SessRemote "+path);
		PrintWriter out = new PrintWriter(new FileWriter(path));

		out.println("package "+packageName+";");
		out.println();
		out.println("import java.util.*;");
		out.println("import javax.ejb.*;");
		out.println("import java.rmi.*;");
		out.println();
		out.println("import zenvizo.util.MethodParameterNames;");
		out.println("import zenvizo.util.MethodReturnName;");
		out.println("import zenvizo.util.MethodInvisible;");
		out.println("import zenvizo.util.JavaElementTypeMeta;");
		out.println();
		out.println("public interface "+className+" extends EJBObject , java.rmi.Remote , "+markClassName+" {");
		// An interface field is implicitly static and final; this one only names the bean class
		// inside the interface.
		out.println(getBeanClassName()+" _beanClassName_=null;");
		out.println();

		int msz = methods.size();
		EjbMethodDescription md = null;
		boolean insert = false;
		for (int i=0; i<msz; i++)
		{
			if (i>0)
				out.println();
			md = (EjbMethodDescription) methods.get(i);
			if ("insert".equals(md.name))
				insert = true;
			if (ejb==false && md.retClass.equals("java.util.Collection"))
				continue;
			if (ejb==false && md.name.equals("getMetaData"))
				continue;
			generateSessMethod(out,md,true);
		}
		msz = userMethods.size();
		for (int i=0; i<msz; i++)
		{
			out.println();
			md = (EjbMethodDescription) userMethods.get(i);
			if (ejb==false && md.retClass.equals("java.util.Collection"))
				continue;
			generateSessMethod(out,md,true);
		}
		if (insert)
		{
			out.println();
			out.println("\t@MethodParameterNames(\""+getBeanClassName()+"\")");
			out.println("\tpublic void insertSignificant("+getBeanClassName()+" upd) throws IllegalArgumentException, RemoteException;");
		}	
		out.println("}");

		out.close();
		writeJspDescriptor(name+"sess",workdir+File.separator+name+File.separator+"META-INF"+
			File.separator+"appdesc.xml");
	}

	// Writes the stateful session bean. ejbCreate opens one connection per instance and remembers
	// whether the DataSource is XA. It maps each column to its Java type so found rows come back
	// as beans. The class also gets the insert family, set, delete, finders, findBySelect,
	// getMetaData and transaction callbacks that switch autocommit off inside container
	// transactions.
	public void generateSessEjb()
	throws IOException
	{
		if ((generate & SESSION)==0)
			return;
		System.err.println();
		System.err.println();
		System.err.println();
		prepareSess();
		StringBuffer sb = new StringBuffer(workdir);
System.err.println("    workdir:<"+workdir+">");
		sb.append(File.separatorChar);
		sb.append(name);
System.err.println("       name:<"+name+">");
System.err.println("packageName:<"+packageName+">");
		StringTokenizer st = new StringTokenizer(packageName,".");
		while (st.hasMoreTokens())
		{
			sb.append(File.separatorChar).append(st.nextToken());
		}
		File dir = new File(sb.toString());
System.err.println("        dir:<"+dir+">");
		dir.mkdirs();
		sb.append(File.separatorChar);
		String className = getSessEjbClassName();
		sb.append(className).append(".java");
		String path = sb.toString();
		sources.add(path.substring(workdir.length()+1+name.length()+1));
System.err.println("EjbGenerator.SessEjb <"+path+">");
System.err.println();
System.err.println();
System.err.println();
		PrintWriter out = new PrintWriter(new FileWriter(path));

		out.println("package "+packageName+";");
		out.println();
		out.println("import java.util.*;");
		out.println("import javax.ejb.*;");
		out.println("import java.rmi.*;");
		out.println("import java.sql.*;");
		out.println("import javax.sql.*;");
		out.println("import javax.naming.*;");
		out.println();
		out.println("import zenvizo.sql.*;");
		out.println("import zenvizo.util.MethodParameterNames;");
		out.println("import zenvizo.util.MethodReturnName;");
		out.println("import zenvizo.util.MethodInvisible;");
		out.println("import zenvizo.util.JavaElementTypeMeta;");
		out.println();
		out.println("public class "+className+" implements SessionBean,SessionSynchronization, "+markClassName+" {");
		out.println("private transient SessionContext context;");
		out.println("private transient Connection con;");
		out.println("private String dbName = \"java:comp/env/jdbc/database\";");
		out.println("private transient SmartQuery smartQuery;");
		out.println("private transient boolean xa;");
		out.println("private transient boolean autocommit;");
		out.println("private transient boolean autocommitProcessed;");
		out.println("private transient boolean hideError; // used to hide stackTrace in insertOrSet / setOrInsert");
		out.println();
		// The source query is emitted as a constant; only the default and user SQL constants below
		// are referred to by the generated methods shown here.
		out.println("static final String referenceSql=\""+select+"\";");
		// Delete SQL exists only with inserts allowed, as only then a key is guaranteed by
		// prepare.
		if (insertPermitted)
		{
			out.print("static final String removeSql=\"delete from "+tableName+" where ");
			for (int i=0; i<primKeyName.length; i++)
			{
				out.print(quote);
				out.print(getDbColumnName(primKeyName[i])+quote+"=?");
				if (i<primKeyName.length-1)
					out.print(" and ");
			}
			out.println("\";");
		}
		Iterator it = methods.iterator();
		while(it.hasNext())
		{
			EjbMethodDescription md = (EjbMethodDescription) it.next();
			if (md.sql!=null)
			{
				out.println("static final String "+md.name+"Sql=\""+md.sql+"\";");
			}
		}
		Iterator it1 = userMethods.iterator();
		while(it1.hasNext())
		{
			EjbMethodDescription md = (EjbMethodDescription) it1.next();
			if (md.sql!=null)
			{
				out.println("static final String "+md.name+"Sql=\""+StringUtility.escapeChar(md.sql, '"', '\\')+"\";");
			}
		}
		out.println();
		String[] names = getColumnNames();
		String[] types = getColumnJavaTypes();

		out.println("\tpublic void ejbCreate() throws CreateException {");
		out.println("\t\ttry {");
		out.println("\t\t\tInitialContext ic = new InitialContext();");
		out.println("\t\t\tDataSource ds = (DataSource) ic.lookup(dbName);");
		out.println("\t\t\tif(ds instanceof XADataSource)");
		out.println("\t\t\t\txa=true;");
		out.println("\t\t\tcon =  ds.getConnection();");
		out.println("\t\t\tsmartQuery=new SmartQuery(con);");
		if (debugRuntime)
			out.println("\t\t\tsmartQuery.setDebug(true);");
		if (fetchSize>0)
			out.println("\t\t\tsmartQuery.setMaxFetchSize("+fetchSize+");"); 
		if (maxRows>0)
			out.println("\t\t\tsmartQuery.setMaxRows("+maxRows+");"); 
		if (queryTimeout>0)
			out.println("\t\t\tsmartQuery.setQueryTimeout("+queryTimeout+");"); 
		if (caseDependent)
			out.println("\t\t\tsmartQuery.setCaseDependent(true);");
		if (maxAvailSessions!=-1)
			out.println("\t\t\tsmartQuery.setMaxAvailSessions("+maxAvailSessions+");");
		out.println("\t\t\tsmartQuery.setFindResultClass("+getBeanClassName()+".class);");

if (debug)
	System.err.println("Generate ejbCreate types "+javaTypes);
		for (int i=0; i<dbColNames.size(); i++)
		{
if (debug)
	System.err.println("Generate ejbCreate "+dbColNames.get(i)+" type "+javaTypes.get(i));
			out.println("\t\t\tsmartQuery.setColumnResultClass(\""+
				dbColNames.get(i)+
				"\",\""+javaTypes.get(i)+"\");");
		}
		if (userMethods!=null)
		{
			Iterator it2 = userMethods.iterator();
			while (it2.hasNext())
			{
				EjbMethodDescription md = (EjbMethodDescription) it2.next();
				if (md.retClass!=null)
				{
					if (md.retName!=null)
					{
if (debug)
	System.err.println("Generate ejbCreate usr "+md.sql+" name "+md.retName+" type "+md.retClass);
						out.println("\t\t\tsmartQuery.setColumnResultClass(\""+StringUtility.escapeChar(md.sql, '"', '\\')+"\",\""+md.retName+"\",\""+md.retClass+"\");");
					}
					else if (md.retClass.equals("java.util.Collection")==false)
					{
if (debug)
	System.err.println("Generate ejbCreate usr "+md.sql+" type "+md.retClass);
						out.println("\t\t\tsmartQuery.setFindResultClass(\""+StringUtility.escapeChar(md.sql, '"', '\\')+"\","+md.retClass+".class);");
					}
				}
			}
		}
		out.println("\t\t} catch (Exception ex) {");
		out.println("\t\t\tprintException(ex);");
		out.println("\t\t\tthrow new CreateException(\"Unable to connect to database\");");
		out.println("\t\t}");
		out.println("\t}");
		out.println();

		// insert binds every column from the bean's getters, clears its change marks after success
		// and turns SQL failures into IllegalArgumentException, the exception setOrInsert and
		// insertOrSet catch.
		it = methods.iterator();
		while(it.hasNext())
		{
			EjbMethodDescription md = (EjbMethodDescription) it.next();
			if (md.name.equals("insert")==false)
				continue;
			generateSessMethod(out,md,false);
			out.println("\t\tObject [] args=new Object["+names.length+"];");
			out.println("\t\tString [] jtypes=new String["+names.length+"];");
			for (int i=0; i<names.length; i++)
			{
				out.println("\t\targs["+i+"]="+packageName.replace('.','_')+"Bean.get"+toJavaClass(names[i])+"();");
				if (types[i].equals("java.util.Date"))
				{
					out.println("\t\tif(args["+i+"]!=null)");
					out.println("\t\t\targs["+i+"]=new java.sql.Timestamp(((java.util.Date) args["+i+"]).getTime());");
				}
				out.println("\t\tjtypes["+i+"]=\""+types[i]+"\";");
			}
			out.println("\t\ttry {");
			out.println("\t\t\tsmartQuery.execSqlStatement(insertSql,args,jtypes);");
			out.println("\t\t\t"+packageName.replace('.','_')+"Bean.reset();");
			out.println("\t\t} catch (SQLException x) {");
/*
setOrInsert / insertOrSet will print exception on stdout, even they don't throw new
So hideError has been added
*/
			out.println("\t\t\tif (!hideError)");
			out.println("\t\t\t\tprintException(x);");
			out.println("\t\t\tthrow new IllegalArgumentException(x.toString());");
			out.println("\t\t}");
			out.println("\t}");
			out.println();
			generateInsertSignificant(out);
			break;
		}
		if (insertPermitted)
		{
			// setOrInsert tries an UPDATE with SmartQuery errors hidden; an
			// IllegalArgumentException (nothing changed, or a row count other than 1) falls back
			// to insert. An SQLException inside set surfaces as EJBException and is not caught
			// here. The finally block turns error display back on either way.
			out.println("\tpublic void setOrInsert("+getBeanClassName()+" upd) throws IllegalArgumentException {");
			
			out.println("\t\ttry {");
			out.println("\t\t\thideError=true;");
			out.println("\t\t\tsmartQuery.setHideError(hideError);");
			out.println("\t\t\tset(upd);");
			out.println("\t\t\thideError=false;");
			out.println("\t\t\tsmartQuery.setHideError(hideError);");
			out.println("\t\t} catch (IllegalArgumentException iax) {");
			out.println("\t\t\thideError=false;");
			out.println("\t\t\tsmartQuery.setHideError(hideError);");
			out.println("\t\t\tinsert(upd);");
			out.println("\t\t} finally {");
			out.println("\t\t\thideError=false;");
			out.println("\t\t\tsmartQuery.setHideError(hideError);");
			out.println("\t\t}");
			out.println("\t}");
			out.println();

			// insertOrSet tries the insert first; a failing insert, such as a duplicate key,
			// raises IllegalArgumentException and the row is updated instead.
			out.println("\tpublic void insertOrSet("+getBeanClassName()+" upd) throws IllegalArgumentException {");
			out.println("\t\ttry {");
			out.println("\t\t\thideError=true;");
			out.println("\t\t\tsmartQuery.setHideError(hideError);");
			out.println("\t\t\tinsert(upd);");
			out.println("\t\t\thideError=false;");
			out.println("\t\t\tsmartQuery.setHideError(hideError);");
			out.println("\t\t} catch (IllegalArgumentException iax) {");
			out.println("\t\t\thideError=false;");
			out.println("\t\t\tsmartQuery.setHideError(hideError);");
			out.println("\t\t\tset(upd);");
			out.println("\t\t} finally {");
			out.println("\t\t\thideError=false;");
			out.println("\t\t\tsmartQuery.setHideError(hideError);");
			out.println("\t\t}");
			out.println("\t}");
			out.println();

			// set works like the entity's setContent, except that key values come from the
			// argument bean and no cached content is updated.
			out.println("\tpublic void set("+getBeanClassName()+" upd) throws IllegalArgumentException {");
			out.println("\t\tboolean valid=false;");
			out.println("\t\tArrayList args=new ArrayList();");
			out.println("\t\tArrayList jtypes=new ArrayList();");
			out.println("\t\tStringBuffer sb=new StringBuffer(\"update "+tableName+" set \");");
			out.println("\t\tObject val=null;");
			for (int i=0; i<names.length; i++)
			{
				out.println("\t\tval=upd.getUpdated("+i+");");
				out.println("\t\tif(val!=null) {");
				if (i>0)
				{
					out.println("\t\t\tif(valid)");
					out.println("\t\t\t\tsb.append(\", \");");
				}
				out.print("\t\t\tsb.append(\"");
				out.println(quote+getDbColumnName(names[i])+quote+"=?\");");
				if (types[i].equals("java.util.Date"))
					out.println("\t\t\tval=new java.sql.Timestamp(((java.util.Date) val).getTime());");
				out.println("\t\t\targs.add(val);");
				out.println("\t\t\tjtypes.add(\""+types[i]+"\");");
				out.println("\t\t\tvalid=true;");
				out.println("\t\t}");
			}
			out.println("\t\tif(valid==false)");
			out.println("\t\t\tthrow new IllegalArgumentException(\"updateContent: nothing to update\");");
			out.print("\t\tsb.append(\" where ");
			for (int i=0; i<primKeyName.length; i++)
			{
				out.print(quote);
				out.print(getDbColumnName(primKeyName[i])+quote+"=?");
				if (i<primKeyName.length-1)
					out.print(" and ");
			}
			out.println("\");");
			for (int i=0; i<primKeyName.length; i++)
			{
				out.println("\t\tval=upd.get"+toJavaClass(primKeyName[i])+"();");
				if (primKeyClass[i].equals("java.util.Date"))
				{
					out.println("\t\t\tval=new java.sql.Timestamp(((java.util.Date) val).getTime());");
				}
				out.println("\t\targs.add(val);");
				out.println("\t\tjtypes.add(\""+getPrimKeyType(i)+"\");");
			}
			out.println("\t\tInteger upds=null;");
			out.println("\t\ttry {");
			out.println("\t\t\tupds=(Integer)");
			out.println("\t\t\t\tsmartQuery.execSqlStatement(sb.toString(),args.toArray(),(String []) jtypes.toArray(new String[0]));");
			out.println("\t\t} catch (SQLException x) {");
			out.println("\t\t\tif (!hideError)");
			out.println("\t\t\t\tprintException(x);");
			out.println("\t\t\tthrow new EJBException(\"updateContent\",x);");
			out.println("\t\t}");
			out.println("\t\tif(upds.intValue()!=1)");
			out.println("\t\t\tthrow new IllegalArgumentException(\"updateContent: failed\");");
			out.println("\t}");
			out.println();

			// delete accepts any positive row count, unlike the entity's ejbRemove which requires
			// exactly one.
			out.print("\tpublic void delete(");
			if (primKeyBeanClass==null)
			{
				out.print(getPrimKeyType());
			}
			else
			{
				out.print(primKeyBeanFullClass);
			}
			out.println(" pk) throws IllegalArgumentException {");
			out.println("\t\tObject [] args=new Object["+primKeyName.length+"];");
			out.println("\t\tString [] jtypes=new String["+primKeyName.length+"];");
			if (primKeyBeanClass==null)
			{
				out.println("\t\targs[0]=pk;");
				out.println("\t\tjtypes[0]=\""+getPrimKeyType()+"\";");
			}
			else
			{
				for (int i=0; i<primKeyName.length; i++)
				{
					out.println("\t\targs["+i+"]=pk.get"+toJavaClass(primKeyName[i])+"();");
					if ("java.util.Date".equals(primKeyClass[i]))
					{
						out.println("\t\tif(args["+i+"]!=null)");
						out.println("\t\t\targs["+i+"]=new java.sql.Timestamp(((java.util.Date) args["+i+"]).getTime());");
					}
					out.println("\t\tjtypes["+i+"]=\""+primKeyClass[i]+"\";");
				}
			}
			out.println("\t\tInteger upds=null;");
			out.println("\t\ttry {");
			out.println("\t\t\tupds=(Integer) smartQuery.execSqlStatement(removeSql,args,jtypes);");
			out.println("\t\t} catch (SQLException x) {");
			out.println("\t\t\tprintException(x);");
			out.println("\t\t\tthrow new EJBException(\"delete\",x);");
			out.println("\t\t}");
			out.println("\t\tif(upds.intValue()<=0)");
			out.println("\t\t\tthrow new IllegalArgumentException(\"delete: failed\");");
			out.println("\t}");
		}

		// Finder bodies as in the entity bean, except that a single-key findByPrimaryKey binds its
		// one parameter, named pk, directly.
		ArrayList finder = new ArrayList();
		Iterator it3 = methods.iterator();
		while(it3.hasNext())
		{
			EjbMethodDescription md = (EjbMethodDescription) it3.next();
			if (md.name.startsWith("find") && md.name.equals("findBySelect")==false)
			{
				finder.add(md);
			}
		}

		Iterator it4 = userMethods.iterator();
		while(it4.hasNext())
		{
			EjbMethodDescription md = (EjbMethodDescription) it4.next();
			finder.add(md);
		}

		Iterator it5 = finder.iterator();
		while(it5.hasNext())
		{
			EjbMethodDescription md = (EjbMethodDescription) it5.next();
			HashMap used = new HashMap();
			generateSessMethod(out,md,false);
			int i;
			if (md.argNames==null)
			{
				out.println("\t\tObject [] args=null;");
				out.println("\t\tString [] jtypes=null;");
			}
			else
			{
				out.println("\t\tObject [] args=new Object["+md.argNames.length+"];");
				out.println("\t\tString [] jtypes=new String["+md.argNames.length+"];");
				// generateSessMethod declares findByPrimaryKey with one key parameter, so
				// arguments come from pk rather than from argNames.
				if (md.name.equals("findByPrimaryKey"))
				{
					if (primKeyBeanClass!=null)
					{
						for (i=0; i<primKeyName.length; i++)
						{
							String varName = primKeyName[i];
							if (primKeyClass[i].equals("java.util.Date"))
							{
								out.println("\t\tjava.util.Date d"+i+"=pk.get"+toJavaClass(varName)+"();");
								out.println("\t\tif(d"+i+"!=null)");
								out.println("\t\t\targs["+i+"]=new java.sql.Timestamp(d"+i+".getTime());");
							}
							else
								out.println("\t\targs["+i+"]=pk.get"+toJavaClass(varName)+"();");
							out.println("\t\tjtypes["+i+"]=\""+primKeyClass[i]+"\";");
						}
					}
					else
					{
						out.println("\t\targs[0]=pk;");
						String pkType = getPrimKeyType();
						out.println("\t\tjtypes[0]=\""+pkType+"\";");
					}
				}
				else
				{
					for (i=0; i<md.argNames.length; i++)
					{
						String varName = null;
						if (md.realArgs==null)
						{
							if (used.get(md.argNames[i])!=null)
								varName = md.argNames[i]+Integer.toString(i);
							else
							{
								varName = md.argNames[i];
								used.put(varName,varName);
							}
						}
						else
							varName = md.realArgs[i];
						if (md.argClasses[i].equals("java.util.Date"))
						{
							out.println("\t\tif("+varName+"!=null)");
							out.println("\t\t\targs["+i+"]=new java.sql.Timestamp("+varName+".getTime());");
						}
						else
							out.println("\t\targs["+i+"]="+varName+";");
						out.println("\t\tjtypes["+i+"]=\""+md.argClasses[i]+"\";");
					}
				}
			}
			boolean noResult = false;
			if ("void".equals(md.retClass))
				noResult = true;
			else
				out.println("\t\t"+md.retClass+" result=null;");
			out.println("\t\ttry {");
			boolean many = true;

			if(md.name.equals("findByPrimaryKey") || isOne(md.retClass))
			{
				out.println("\t\t\tObject res = smartQuery.execFindOne("+md.name+"Sql,args,jtypes);");
				many = false;
			}
			else
			{
				if (noResult)
					out.println("\t\t\tsmartQuery.execSqlStatement("+md.name+"Sql,args,jtypes);");
				else
					out.println("\t\t\tObject res = smartQuery.execFindMany("+md.name+"Sql,args,jtypes);");
			}
			if (noResult==false)
			{
				out.println("\t\t\tresult=("+md.retClass+") res;");
				if (md.name.startsWith("find"))
				{
					out.println("\t\t} catch (SQLWarning x) {");
					out.println("\t\t\tprintException(x);");
					out.println("\t\t\tthrow new FinderException(x.toString());");
				}
			}
			out.println("\t\t} catch (SQLException x) {");
			out.println("\t\t\tprintException(x);");
			out.println("\t\t\tthrow new EJBException(\""+md.name+"\",x);");
			out.println("\t\t}");
			if (noResult==false)
			{
				if (many==false)
					out.println("\t\tif(result!=null) {");
				else
					out.println("\t\tif(result!=null && result.isEmpty()==false) {");
				out.println("\t\t\treturn result;");
				out.println("\t\t}");
				if (md.name.startsWith("find"))
					out.println("\t\tthrow new ObjectNotFoundException ();");
				else
					out.println("\t\treturn null;");
			}
			out.println("\t}");
			out.println();
		}

		it = methods.iterator();
		while(it.hasNext())
		{
			EjbMethodDescription md = (EjbMethodDescription) it.next();
			if (md.name.equals("findBySelect")==false)
				continue;
			out.println("\t@JavaElementTypeMeta(\""+packageName+"."+getBeanClassName()+"\")");
			out.println("\tpublic java.util.Collection findBySelect(String sql) throws FinderException {");
			out.println("\t\tCollection col = null;");
			out.println("\t\ttry {");
			out.println("\t\t\tcol = (Collection) smartQuery.execFindMany(sql,null,null);");
			out.println("\t\t} catch (Exception ex) {");
			out.println("\t\t\tthrow new EJBException(\"ejbFindBySelect\",ex);");
			out.println("\t\t}");
			out.println("\t\tif(col.isEmpty()==false)");
			out.println("\t\t\treturn col;");
			out.println("\t\tthrow new ObjectNotFoundException (\"No rows found for \"+sql);");
			out.println("\t}");
			out.println();
			break;
		}

		// Session getMetaData delegates to the value bean's static metadata built from
		// generation-time columns, with no database call.
		out.println("\tpublic ResultSetMetaData getMetaData() {");
		out.println("\t\treturn "+getBeanClassName()+".getMetaData();");
		out.println("\t}");
		out.println();
		out.println("\tpublic void setSessionContext(SessionContext context) {");
		out.println("\t\tthis.context = context;");
		out.println("\t}");
		out.println();
		// Restores autocommit if afterBegin switched it off, then closes the connection.
		out.println("\tpublic void ejbRemove() {");
		out.println("\t\tcontext = null;");
		out.println("\t\tsmartQuery.destroy();");
		out.println("\t\ttry {");
		out.println("\t\t\tif(autocommit)");
		out.println("\t\t\t\tcon.setAutoCommit(true);");
		out.println("\t\t\tcon.close();");
		out.println("\t\t} catch (SQLException ex) {");
		out.println("\t\t\tthrow new EJBException(\"ejbRemove\",ex);");
		out.println("\t\t}");
		out.println("\t}");
		out.println();
		// The connection and SmartQuery are transient, so activation reopens them through
		// ejbCreate and passivation closes them through ejbRemove.
		out.println("\tpublic void ejbActivate() {");
		out.println("\t\ttry {");
		out.println("\t\t\tejbCreate();");
		out.println("\t\t} catch (Exception ex) {");
		out.println("\t\t\tthrow new EJBException(\"ejbActivate\",ex);");
		out.println("\t\t}");
		out.println("\t}");
		out.println();
		out.println("\tpublic void ejbPassivate() {");
		out.println("\t\ttry {");
		out.println("\t\t\tejbRemove();");
		out.println("\t\t} catch (Exception x) {");
		out.println("\t\t\tprintException(x);");
		out.println("\t\t}");
		out.println("\t}");
		out.println();
		// On the first transaction the connection's autocommit is saved and switched off once, so
		// the container's commit or rollback in afterCompletion applies.
		out.println("\tpublic void afterBegin() throws EJBException, java.rmi.RemoteException {");
		out.println("\t\tif(autocommitProcessed==false) {");
		out.println("\t\t\ttry {");
		out.println("\t\t\t\tautocommit=con.getAutoCommit();");
		out.println("\t\t\t\tif(autocommit)");
		out.println("\t\t\t\t\tcon.setAutoCommit(false);");
		out.println("\t\t\t\tautocommitProcessed=true;");
		out.println("\t\t\t} catch (Exception isx) {");
		out.println("\t\t\t\tthrow new EJBException(isx);");
		out.println("\t\t\t}");
		out.println("\t\t}");
		out.println("\t}");
		out.println();
		out.println("\tpublic void beforeCompletion() throws EJBException, java.rmi.RemoteException { }");
		out.println();
		// XA connections and autocommit connections are left to the container; otherwise the
		// outcome decides commit or rollback.
		out.println("\tpublic void afterCompletion(boolean committed)");
		out.println("\tthrows EJBException, java.rmi.RemoteException {");
		out.println("\t\ttry {");
		out.println("\t\t\tif(xa || con.getAutoCommit()==true)");
		out.println("\t\t\t\treturn;");
		out.println("\t\t\tif(committed==true)");
		out.println("\t\t\t\tcon.commit();");
		out.println("\t\t\telse");
		out.println("\t\t\t\tcon.rollback();");
		out.println("\t\t} catch (SQLException x) {");
		out.println("\t\t\tthrow new EJBException(\"afterCompletion\",x);");
		out.println("\t\t}");
		out.println("\t}");
		out.println();
		out.println("\tprivate void printException(Throwable x) {");
		out.println("\t\tx.printStackTrace();");
		out.println("\t\tThrowable linked=null;");
		out.println("\t\tif(x instanceof SQLException)");
		out.println("\t\t\tlinked=((SQLException) x).getNextException();");
		out.println("\t\tif(linked==null)");
		out.println("\t\t\tlinked=x.getCause();");
		out.println("\t\tif(linked==null)");
		out.println("\t\t\treturn;");
		out.println("\t\tSystem.err.println(\"Linked Exception:\");");
		out.println("\t\tprintException(linked);");
		out.println("\t}");
		out.println();
		out.println("}");

		out.close();
	}

	// Prints a session method signature with its annotations, ending in ";" for an interface or "
	// {" for a body. findByPrimaryKey and delete take one parameter named pk; for a single key it
	// also stores the key type in md.argClasses, which later code reads. Other methods list their
	// parameters, with repeated names suffixed by the index unless given names (realArgs) exist.
	// Every call adds a ParamDescription.
	public void generateSessMethod(PrintWriter out, EjbMethodDescription md, boolean intf)
	{
		HashMap used = new HashMap();
		if (md.name.equals("findByPrimaryKey") ||
			md.name.equals("delete"))
		{
			out.println("\t@MethodParameterNames(\""+packageName+"PrimaryKey\")");
			if (md.name.equals("delete")==false)
				out.println("\t@MethodReturnName(\""+md.retClass+"Result\")");
			out.print("\tpublic "+md.retClass+" "+md.name+"(");
			if (primKeyBeanClass!=null)
				out.print(primKeyBeanClass+" pk");
			else
			{	
				String pkType = getPrimKeyType();
				out.print(pkType+" pk");
				md.argClasses = new String[1];
				md.argClasses[0] = pkType;
			}
		}
		else
		{
			if (md.argClasses!=null && md.argClasses.length>0)
			{
				HashMap usedNames = new HashMap();
				out.print("\t@MethodParameterNames(\"");
				for (int i=0; i<md.argClasses.length; i++)
				{
					String pn = null;
					if (md.realArgs!=null)
						pn = md.realArgs[i];
					else if (md.argNames!=null)
						pn = md.argNames[i];
					else
						pn = "p"+Integer.toString(i);
					// With realArgs a repeated name is dropped from the annotation; otherwise (id,
					// id) is written as "id id1".
					if (usedNames.get(pn)!=null)
					{
						if (md.realArgs==null)
						{
							if(i>0)
								out.print(" ");
							out.print(pn+i);
						}
					}
					else
					{
						usedNames.put(pn,pn);
						if(i>0)
							out.print(" ");
						out.print(pn);
					}
				}
				out.println("\")");
			}
			if (md.retClass.equals("void")==false &&
				md.name.equals("getMetaData")==false)
				out.println("\t@MethodReturnName(\""+md.name+"Result\")");
			if (md.name.equals("getMetaData"))
				out.println("\t@MethodInvisible(\"true\")");
			if ("java.util.Collection".equals(md.retClass))
				out.println("\t@JavaElementTypeMeta(\""+packageName+"."+getBeanClassName()+"\")");
			out.print("\tpublic "+md.retClass+" "+md.name+"(");
			for (int i=0; md.argClasses!=null && i<md.argClasses.length; i++)
			{
				String pn = null;
				if (md.realArgs!=null)
					pn = md.realArgs[i];
				else if (md.argNames!=null)
					pn = md.argNames[i];
				else
					pn = "p"+Integer.toString(i);
				if (used.get(pn)!=null)
				{
					if (md.realArgs==null)
					{
						if(i>0)
							out.print(", ");
						out.print(md.argClasses[i]+" ");
						out.print(pn+i);
					}
				}
				else
				{
					used.put(pn,pn);
					if(i>0)
						out.print(", ");
					out.print(md.argClasses[i]+" ");
					out.print(pn);
				}
			}
		}
		// thr stays true when a throws clause was printed or the method is a getter, so
		// RemoteException is joined with a comma only after an existing throws clause.
		boolean thr = true;

		if(md.name.startsWith("find"))
			out.print(") throws FinderException");
		else if(md.name.startsWith("get"))
			out.print(")");
		else if(md.name.equals("set") || md.name.equals("insert") || md.name.equals("delete") 
			|| md.name.equals("setOrInsert") || md.name.equals("insertOrSet"))
			out.print(") throws IllegalArgumentException");
		else
		{
			out.print(")");
			thr = false;
		}
		if (intf)
		{
			if (!md.name.startsWith("get") && thr)
				out.println(", RemoteException;");
			else
				out.println(" throws RemoteException;");
		}
		else
			out.println(" {");

		ParamDescription pd = new ParamDescription();
		pd.setMethod(md.name);
		pd.setParam(md.argNames);
		pd.setReturnedName(md.retName);
		paramDescriptions.add(pd);
	}

	// Writes META-INF/ejb-jar.xml. A bean-managed entity and/or a stateful container-managed
	// session bean are declared, sharing the jdbc/database resource reference. Role allperm gets
	// every method ("*"); role view gets the non-modifying default methods, all user methods
	// except create, and touchZenvizoEjb. Every method runs with transaction attribute Supports.
	// howm is the number of beans declared, 1 or 2.
	public void generateEjbDeploymentDescriptor()
	throws IOException
	{
		int idx = 0;
		int howm = 2;
		if ((generate & ENTITY)==0 ||
			(generate & SESSION)==0)
			howm = 1;
		prepare();
		DeployDescriptor.setXCatalog(DeployDescriptor.class);
		StringBuffer sb = new StringBuffer(workdir);
		sb.append(File.separatorChar);
		sb.append(name);
		sb.append(File.separatorChar).append("META-INF");
		File dir = new File(sb.toString());
		dir.mkdirs();
		sb.append(File.separatorChar).append("ejb-jar.xml");
		FileOutputStream out = new FileOutputStream(sb.toString());
		EjbJar jar = new EjbJar();
		StringBuffer descr = new StringBuffer("Generated entity and session bean for ");
		if (tableName!=null)
			descr.append(tableName).append(" table.");
		else
			descr.append('"').append(select).append('"').append(" query.");
		jar.setDescription(descr.toString());
		jar.setDisplayName(name);
		EnterpriseBeans beans = new EnterpriseBeans();
		jar.setEnterpriseBeans(beans);
		ResourceRef[] resRef = new ResourceRef[1];
		resRef[0] = new ResourceRef();
		resRef[0].setResRefName("jdbc/database");
		resRef[0].setResType("javax.sql.DataSource");
		resRef[0].setResAuth("Container");
		if((generate & ENTITY)==ENTITY)
		{
			Entity[] entity = new Entity[1];
			beans.setEntity(entity);
			entity[0] = new Entity();
			descr = new StringBuffer("Generated entity bean for ");
			if (tableName!=null)
				descr.append(tableName).append(" table.");
			else
				descr.append('"').append(select).append('"').append(" query.");
			entity[0].setDescription(descr.toString());
			entity[0].setDisplayName(name);
			entity[0].setEjbName(name);
			entity[0].setHome(packageName+"."+getRemoteHomeClassName());
			entity[0].setRemote(packageName+"."+toJavaClass(name));
			entity[0].setEjbClass(packageName+"."+getEjbClassName());
			if (primKeyBeanClass==null)
				entity[0].setPrimKeyClass(primKeyClass[0]);
			else
				entity[0].setPrimKeyClass(primKeyBeanFullClass);
			entity[0].setPersistenceType("Bean");
			entity[0].setReentrant(false);
			entity[0].setResourceRef(resRef);
		}
		if((generate & SESSION)==SESSION)
		{
			Session[] session = new Session[1];
			beans.setSession(session);
			session[0] = new Session();
			descr = new StringBuffer("Generated session bean for ");
			if (tableName!=null)
				descr.append(tableName).append(" table.");
			else
				descr.append('"').append(select).append('"').append(" query.");
			session[0].setDescription(descr.toString());
			session[0].setDisplayName(name+"Sess");
			session[0].setEjbName(name+"Sess");
			session[0].setHome(packageName+"."+getSessRemoteHomeClassName());
			session[0].setRemote(packageName+"."+toJavaClass(name)+"Sess");
			session[0].setEjbClass(packageName+"."+getSessEjbClassName());
			session[0].setSessionType("Stateful");
			session[0].setTransactionType("Container");
			session[0].setResourceRef(resRef);
		}
		AssemblyDescriptor assembly = new AssemblyDescriptor();
		jar.setAssemblyDescriptor(assembly);
		SecurityRole[] sr = new SecurityRole[2];
		sr[0] = new SecurityRole();
		sr[0].setRoleName("view");
		sr[1] = new SecurityRole();
		sr[1].setRoleName("allperm");
		assembly.setSecurityRole(sr);
		MethodPermission[] mp = new MethodPermission[2];
		mp[0] = new MethodPermission();
		String[] rna = { "allperm" };
		mp[0].setRoleName(rna);
		mp[0].setUnchecked("");

		EjbMethod[] ejbmt = new EjbMethod[howm];
		if((generate & ENTITY)==ENTITY)
		{
			ejbmt[idx] = new EjbMethod();
			ejbmt[idx].setEjbName(name);
			ejbmt[idx].setMethodName("*");
			idx++;
		}
		if((generate & SESSION)==SESSION)
		{
			ejbmt[idx] = new EjbMethod();
			ejbmt[idx].setEjbName(name+"Sess");
			ejbmt[idx].setMethodName("*");
		}
		mp[0].setMethod(ejbmt);
		mp[1] = new MethodPermission();
		String[] rnv = { "view" };
		mp[1].setRoleName(rnv);
		mp[1].setUnchecked("");
		ArrayList lst = new ArrayList();

		EjbMethodDescription md = null;
		int msz = methods.size();
		for (int i=0; i<msz; i++)
		{		
			md = (EjbMethodDescription) methods.get(i);
			// Methods that change data are excluded from the view role.
			if ("create".equals(md.name) ||
				"setContent".equals(md.name) ||
				"remove".equals(md.name) ||
				"insert".equals(md.name) ||
				"delete".equals(md.name) ||
				"set".equals(md.name) ||
				"setOrInsert".equals(md.name) ||
				"insertOrSet".equals(md.name)
			)
				continue;
			EjbMethod mt = null;
			if((generate & ENTITY)==ENTITY)
			{
				mt = new EjbMethod();
				mt.setEjbName(name);
				// Entity beans have no getMetaData, so that permission is granted on getContent
				// instead.
				if (md.name.equals("getMetaData"))
					mt.setMethodName("getContent");
				else
					mt.setMethodName(md.name);
				lst.add(mt);
			}
			if((generate & SESSION)==SESSION)
			{
				mt = new EjbMethod();
				mt.setEjbName(name+"Sess");
				mt.setMethodName(md.name);
				lst.add(mt);
			}
		}
		msz = userMethods.size();
		for (int i=0; i<msz; i++)
		{
			md = (EjbMethodDescription) userMethods.get(i);
			if ("create".equals(md.name))
				continue;
			EjbMethod mt = null;
			if((generate & ENTITY)==ENTITY)
			{
				mt = new EjbMethod();
				mt.setEjbName(name);
				mt.setMethodName(md.name);
				lst.add(mt);
			}
			if((generate & SESSION)==SESSION)
			{
				mt = new EjbMethod();
				mt.setEjbName(name+"Sess");
				mt.setMethodName(md.name);
				lst.add(mt);
			}
		}
		if((generate & ENTITY)==ENTITY)
		{
			EjbMethod mt = new EjbMethod();
			mt.setEjbName(name);
			mt.setMethodName("touchZenvizoEjb");
			lst.add(mt);
		}
		if((generate & SESSION)==SESSION)
		{
			EjbMethod mt = new EjbMethod();
			mt.setEjbName(name+"Sess");
			mt.setMethodName("touchZenvizoEjb");
			lst.add(mt);
		}
		ejbmt = (EjbMethod[]) lst.toArray(new EjbMethod[0]);
		mp[1].setMethod(ejbmt);
		assembly.setMethodPermission(mp);

		ContainerTransaction[] ct = new ContainerTransaction[1];
		ct[0] = new ContainerTransaction();
		ejbmt = new EjbMethod[howm];
		idx = 0;
		if((generate & ENTITY)==ENTITY)
		{
			ejbmt[idx] = new EjbMethod();
			ejbmt[idx].setEjbName(name);
			ejbmt[idx].setMethodName("*");
			idx++;
		}
		if((generate & SESSION)==SESSION)
		{
			ejbmt[idx] = new EjbMethod();
			ejbmt[idx].setEjbName(name+"Sess");
			ejbmt[idx].setMethodName("*");
		}
		ct[0].setMethod(ejbmt);
		ct[0].setTransAttribute("Supports");
		assembly.setContainerTransaction(ct);
		JavaXML jconv = new JavaXML("ejb-jar");
		jconv.setFormat("class-comments=false");
		jconv.setFormat("allow-java-encodings=false");
		jconv.setFormat("map.ejb-method=method");
		// Declares the EJB 2.0 deployment descriptor DTD in the XML header.
		jconv.setFormat("dtd=PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN\" \"http://java.sun.com/dtd/ejb-jar_2_0.dtd\"");
		String sxml = (String) jconv.convert(jar);
		out.write(sxml.getBytes());
		out.close();
	}

	// Writes META-INF/zenvizo-ejb-jar.xml. It sets the jar name "file:apps/name/nameEjb", a
	// jdbc/database reference bound to dataSourceJndi, and per bean its JNDI name (the EJB name)
	// and protocols. Without an explicit list, protocol 3 (JRMP+IIOP) gives ["jrmp", "iiop"],
	// which is stored back into protocols.
	public void generateSpecDeploymentDescriptor() throws Exception
	{
		int idx = 0;
		int howm = 2;
		if ((generate & ENTITY)==0 ||
			(generate & SESSION)==0)
			howm = 1;
		prepare();
		StringBuffer sb = new StringBuffer(workdir);
		sb.append(File.separatorChar);
		sb.append(name);
		sb.append(File.separatorChar).append("META-INF");
		File dir = new File(sb.toString());
		dir.mkdirs();
		sb.append(File.separatorChar).append("zenvizo-ejb-jar.xml");
		FileOutputStream out = new FileOutputStream(sb.toString());
		ZenvizoEjbJar dd = new ZenvizoEjbJar();
		RtEjbJar[] rtjar = new RtEjbJar[1];
		dd.setRtEjbJar(rtjar);
		rtjar[0] = new RtEjbJar();
		sb = new StringBuffer("file:apps/");
		sb.append(name).append('/').append(name).append("Ejb");
		rtjar[0].setName(sb.toString());
		rtjar[0].setEjbType("jdbc");
		RtResourceRef[] rr = new RtResourceRef[1];
		rr[0] = new RtResourceRef();
		rr[0].setJndiName(dataSourceJndi);
		rr[0].setResRefName("jdbc/database");

		RtEjb[] rtejb = new RtEjb[howm];
		rtjar[0].setRtEjb(rtejb);
		ArrayList proto = new ArrayList();
		if (protocols==null)
		{
			if ((protocol&JRMP)==JRMP)
				proto.add("jrmp");
			if ((protocol&IIOP)==IIOP)
				proto.add("iiop");
			if ((protocol&ACP)==ACP)
				proto.add("ACP");
			protocols = (String[]) proto.toArray(new String[0]);
		}
		if((generate & ENTITY)==ENTITY)
		{
			rtejb[idx] = new RtEjb();
			rtejb[idx].setJndiName(name);
			rtejb[idx].setEjbName(name);
			rtejb[idx].setRtResourceRef(rr);
			rtejb[idx].setProtocol(protocols);
			idx++;
		}
		if((generate & SESSION)==SESSION)
		{
			rtejb[idx] = new RtEjb();
			rtejb[idx].setJndiName(name+"Sess");
			rtejb[idx].setEjbName(name+"Sess");
			rtejb[idx].setRtResourceRef(rr);
			rtejb[idx].setProtocol(protocols);
		}
		JavaXML jconv = new JavaXML("zenvizo-ejb-jar");
		jconv.setFormat("class-comments=false");
		jconv.setFormat("allow-java-encodings=false");
		String sxml = (String) jconv.convert(dd);
		out.write(sxml.getBytes());
		out.close();
	}

	// Writes META-INF/generate.xml, an EjbDescr with the settings this run used, in the form
	// ejbCreate(EjbDescr) and main read. A plain table is saved without qualifiers ("c.s.t"
	// becomes "t") since catalog and schema are saved separately.
	public void generateEjbDescription() throws Exception
	{
		prepare();
		StringBuffer sb = new StringBuffer(workdir);
		sb.append(File.separatorChar);
		sb.append(name);
		sb.append(File.separatorChar).append("META-INF");
		File dir = new File(sb.toString());
		dir.mkdirs();
		sb.append(File.separatorChar).append("generate.xml");
if (debug)
	System.err.println("EjbDescription "+sb.toString());
		FileOutputStream out = new FileOutputStream(sb.toString());
		EjbDescr descr = new EjbDescr();
		descr.setName(name);
		descr.setSourceType(srcType);
		descr.setSchema(descrSchema);
		descr.setCatalog(descrCata);
		descr.setPackageName(packageName);
		if(originalTable.toLowerCase().startsWith("select")==false)
		{
			String tbl = new String(originalTable);
			int idx = 0;
			while((idx=tbl.indexOf("."))>=0)
				tbl = tbl.substring(idx+1);
			descr.setTable(tbl);
		}
		else
			descr.setTable(originalTable);
		descr.setCaseDep(caseDependent);
		descr.setDataSource(dataSourceJndi);
		descr.setProtocol(protocols);
		descr.setPrimaryKey(primKeyName);
		descr.setJdbcResource(jdbcResource);
		if(userMethods.size()>0)
		{
			FindMethod[] fmet = new FindMethod[userMethods.size()];
			int i=0;
			Iterator it = userMethods.iterator();
			while(it.hasNext())
			{
				EjbMethodDescription md = (EjbMethodDescription) it.next();
				fmet[i] = new FindMethod();
				fmet[i].setName(md.name);
				fmet[i].setSelect(md.sql);
				fmet[i].setReturns(md.retClass);
				// Without given parameter names only the column list is saved; otherwise column
				// and parameter names are saved as pairs.
				if(md.realArgs==null)
					fmet[i].setParam(md.origParam);
				else
				{
					ParamDescr[] pd = new ParamDescr[md.realArgs.length];
					for (int j=0; j<pd.length; j++)
					{
						pd[j] = new ParamDescr();
						pd[j].setColumnName(md.origParam[j]);
						pd[j].setParamName(md.realArgs[j]);
					}
					fmet[i].setParamDescr(pd);
				}
				i++;
			}
			descr.setFindMethod(fmet);
		}
		descr.setGenerate(generate);
		descr.setFetchSize(fetchSize);
		descr.setMaxRows(maxRows);
		descr.setTimeout(queryTimeout);
		descr.setMaxAvailSessions(maxAvailSessions);
		if (userColumnTypes.size()>0)
		{
			descr.setColumnType((ColumnType []) userColumnTypes.toArray(new ColumnType[0]));
		}

		JavaXML jconv = new JavaXML("ejb-descr");
		jconv.setFormat("class-comments=false");
		jconv.setFormat("allow-java-encodings=false");
		String sxml = (String) jconv.convert(descr);
		out.write(sxml.getBytes());
		out.close();
	}

	// Runs the writers in the order they depend on. The bean comes first and its prepare fixes the
	// mask. Entity files precede session files because prepareSess rewrites the method list.
	// Descriptors follow, then the home description that generateRemoteHome filled. Compilation
	// and the jar come last. It returns compile's per-source message map.
	public HashMap generate()
	throws Exception
	{
		generateBean();
		generateRemoteHome();
		generateRemote();
		generateEjb();
		generateSessRemoteHome();
		generateSessRemote();
		generateSessWebsrv();
		generateSessEjb();
		generateEjbDeploymentDescriptor();
		generateSpecDeploymentDescriptor();
		generateEjbDescription();
		generateDescription();
		HashMap errors = compile();
		generateEjbJar();
		return errors;
	}

	// Compiles each recorded source separately with a class path of this loader's URLs,
	// java.class.path and workdir/name/. The map holds null for a clean source and the compiler
	// messages otherwise. After compiling, all messages are printed per source. The first message
	// containing "error:" stops that loop with IllegalArgumentException, so warnings alone do not
	// fail the run.
	public HashMap compile()
	throws IOException
	{
		Javac5 comp = new Javac5();
		StringBuffer sb = new StringBuffer(workdir);
		sb.append(File.separatorChar).append(name).append(File.separatorChar);
		ClassLoader cl=getClass().getClassLoader();
		URL[] urls=cl instanceof URLClassLoader ? ((URLClassLoader) cl).getURLs() : new URL[0];
		StringBuffer cp = new StringBuffer();
		for (int i=0; i<urls.length; i++)
		{
			cp.append(File.pathSeparator);
			// a "file:" URL becomes its path, escapes decoded ("file:/my%20lib/a.jar" gives "/my lib/a.jar")
			try { cp.append(new File(urls[i].toURI()).getPath()); }
			catch(Exception x) { cp.append(urls[i].toString().substring(5)); }
		}
		// since Java 9 the application class loader is no URLClassLoader: its path is java.class.path
		cp.append(File.pathSeparator).append(System.getProperty("java.class.path"));
		cp.append(File.pathSeparator).append(sb.toString());
		comp.setClassPath(cp.toString());
		HashMap errorMess = new HashMap();
		Iterator it = sources.iterator();
		while(it.hasNext())
		{
			String source = (String) it.next();
			if (debug)
				System.err.println("EjbGenerator.javac:"+source);
			// compile returns true on success, recorded as a null entry.
			if (comp.compile(sb.toString()+source))
				errorMess.put(source,null);
			else
			{
				errorMess.put(source,comp.getErrors());
			}
		}
		Iterator it1 = errorMess.keySet().iterator();
		while(it1.hasNext())
		{
			String source = (String) it1.next();
			String [] errs = (String []) errorMess.get(source);
			if(errs != null)
			{
				System.err.println(source);
				for (int i=0; i<errs.length; i++)
				{
					System.err.println("\t"+errs[i]);
					if(errs[i].indexOf("error:")!=-1)
						throw new IllegalArgumentException(errs[i]);
				}
			}
		}
		return errorMess;
	}

	// Replaces any existing destdir/nameEjb.jar with every file under workdir/name, generated
	// sources included, then deletes that directory when cleanup is on, ignoring failures.
	public void generateEjbJar()
	throws Exception
	{
		StringBuffer sb = new StringBuffer(workdir);
		sb.append(File.separatorChar).append(name);
		String dir = sb.toString();
		sb = new StringBuffer(destdir);
		sb.append(File.separatorChar).append(name);
		sb.append("Ejb.jar");
		File jar = new File(sb.toString());
		jar.delete();
		ArrayList files = FileUtility.listFiles(dir);
		String ret = JarUtility.CreateJar(sb.toString(),files,dir);
		if (debug)
			System.err.println("EjbGenerator.ejb-jar:"+ret);
		if(getCleanup())
		{
			try
			{
				FileUtility.RemoveDirectory(new File(dir),false,true);
			}
			catch (Exception e)
			{
			}
		}
	}

	// Deletes workdir/name and ignores any failure.
	public void doCleanup()
	{
		try
		{
			StringBuffer sb = new StringBuffer(workdir);
			sb.append(File.separatorChar).append(name);
			String dir = sb.toString();
			FileUtility.RemoveDirectory(new File(dir),false,true);
		}
		catch (Exception e)
		{
		}
	}

	// Prints an entity method signature for an interface (intf true) or the bean class. In an
	// interface, and for business methods in the bean, create and findByPrimaryKey return the
	// remote interface and others return their own type. Bean lifecycle methods get an "ejb"
	// prefix, e.g. findByName becomes ejbFindByName. A composite findByPrimaryKey takes pk, and
	// getContent in an interface takes boolean meta. Every call adds a ParamDescription.
	void generateMethod(PrintWriter out, EjbMethodDescription md, boolean intf)
	{
		boolean beanFind = false;
		
		if (md.name.equals("findByPrimaryKey") && primKeyBeanClass!=null)
			beanFind = true;
		if ("java.util.Collection".equals(md.retClass))
			out.println("\t@JavaElementTypeMeta(\""+packageName+"."+getBeanClassName()+"\")");
		if (intf || isBusiness(md))
		{
			if (md.name.equals("create") || md.name.equals("findByPrimaryKey"))
				out.print("\tpublic "+toJavaClass(name));
			else
				out.print("\tpublic "+md.retClass);
			out.print(" "+md.name+"(");
		}
		else
		{
			if (isBusiness(md)==false)
				out.print("\tpublic "+md.retClass+" ejb"+toJavaClass(md.name)+"(");
		}
		HashMap used = new HashMap();
		if (beanFind)
		{
			out.print(primKeyBeanClass+" pk");
		}
		else if (md.argClasses!=null)
		{
			for (int i=0; i<md.argClasses.length; i++)
			{
				String pn = null;
				if (md.realArgs!=null)
					pn = md.realArgs[i];
				else if (md.argNames!=null)
					pn = md.argNames[i];
				else
					pn = "p"+Integer.toString(i);
				if (used.get(pn)!=null)
				{
					if (md.realArgs==null)
					{
						if(i>0)
							out.print(", ");
						out.print(md.argClasses[i]+" ");
						out.print(pn+i);
					}
				}
				else
				{
					used.put(pn,pn);
					if(i>0)
						out.print(", ");
					out.print(md.argClasses[i]+" ");
					out.print(pn);
				}
			}
		}
		else if (md.name.equals("getContent") && intf)
			out.print("boolean meta");
		// Here thr true means no throws clause was printed, so RemoteException opens one; that is
		// the reverse of thr in generateSessMethod.
		boolean thr = false;
		if(md.name.startsWith("find"))
			out.print(") throws FinderException");
		else if(md.name.startsWith("get"))
		{
			thr = true;
			out.print(")");
		}
		else if(md.name.startsWith("set"))
			out.print(") throws IllegalArgumentException");
		else if(md.name.equals("create"))
			out.print(") throws CreateException");
		else
		{
			thr = true;
			out.print(")");
		}
		if (intf)
		{
			if (md.name.startsWith("get")==false && thr==false)
				out.println(", RemoteException;");
			else
				out.println(" throws RemoteException;");
		}
		else
			out.println(" {");

		ParamDescription pd = new ParamDescription();
		pd.setMethod(md.name);
		pd.setParam(md.argNames);
		pd.setReturnedName(md.retName);
		paramDescriptions.add(pd);
	}

	// create and finders belong to the home and bean lifecycle; every other method counts as a
	// business method of the remote interface.
	boolean isBusiness(EjbMethodDescription md)
	{
		if (md.name.equals("create"))
			return false;
		if (md.name.startsWith("find"))
			return false;
		return true;
	}

	String getBeanClassName()
	{
		StringBuffer csb = new StringBuffer();
		csb.append(toJavaClass(name)).append("Bean");
		return csb.toString();
	}

	String getRemoteHomeClassName()
	{
		StringBuffer csb = new StringBuffer();
		csb.append(toJavaClass(name)).append("Home");
		return csb.toString();
	}

	String getSessRemoteHomeClassName()
	{
		StringBuffer csb = new StringBuffer();
		csb.append(toJavaClass(name)).append("SessHome");
		return csb.toString();
	}

	String getEjbClassName()
	{
		StringBuffer csb = new StringBuffer();
		csb.append(toJavaClass(name)).append("Ejb");
		return csb.toString();
	}

	String getSessEjbClassName()
	{
		StringBuffer csb = new StringBuffer();
		csb.append(toJavaClass(name)).append("SessEjb");
		return csb.toString();
	}

	// Upper-cases the first character only, e.g. "orders" gives "Orders"; an empty name throws
	// StringIndexOutOfBoundsException.
	String toJavaClass(String cl)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Character.toUpperCase(cl.charAt(0)));
		sb.append(cl.substring(1));
		return sb.toString();
	}

	// Throws IllegalArgumentException unless the type is exactly one of allClasses.
	void checkClass(String cl)
	{
		boolean ok = false;
		for (int i=0; i<allClasses.length; i++)
		{
			if (allClasses[i].equals(cl))
			{
				ok = true;
				break;
			}
		}
		if (ok == false)
			throw new IllegalArgumentException(cl);
	}

	boolean isPrimitive(String type)
	{
		for (int i=0; i<primTypes.length; i++)
		{
			if (primTypes[i].equals(type))
				return true;
		}
		return false;
	}

	// Types in allClasses count as single values, so a method returning one expects one row.
	boolean isOne(String type)
	{
		for (int i=0; i<allClasses.length; i++)
		{
			if (allClasses[i].equals(type))
				return true;
		}
		return false;
	}

	// Finds the Java type of a parameter column that is not among the selected columns by querying
	// one table for one row. With a single table the "table." prefix is dropped. With several, the
	// prefix must match a parsed table, ignoring case and schema, so "customers.id" matches
	// "sales.customers". Columns are compared in upper case unless the descriptor is
	// case-dependent. It returns null when nothing matches or an SQLException occurs.
	String getJavaType(String par, EjbDescr ejbDescr)
	{
		StringBuffer sb = null;
		if (debug)
			System.err.println(" GetJavaType tableName "+tableName+" multi "+multiples+" par "+par);
		if (tableName != null)
		{
			sb = new StringBuffer("select * from ");
			sb.append(tableName);
			int dot = par.indexOf(".");
			if (dot!=-1)
				par = par.substring(dot+1);
		}
		else if (multiples)
		{
			int dot = par.indexOf(".");
			if (debug)
				System.err.println(" GetJavaType dot "+dot);
			if (dot == -1)
				return null;
			String tbl = par.substring(0,dot);
			boolean found = false;
			for (int i=0; i<tables.size() && !found; i++)
			{
				if (debug)
					System.err.println("\tsearch table "+tbl.toLowerCase()+" in  table "+
					((String)tables.get(i)).toLowerCase());
				String tn = (String) tables.get(i);
				dot = tn.indexOf(".");
				if (dot!=-1)
					tn = tn.substring(dot+1);
				if (debug)
					System.err.println("\t\tcompare "+tbl.toLowerCase()+" to "+
					tn.toLowerCase());
				found = tbl.toLowerCase().equals(tn.toLowerCase());
				if (found)
					break;
			}
			if (debug && !found)
				System.err.println("\tKO search table returns null");
			if (!found)
				return null;
			dot = par.indexOf(".");
			par = par.substring(dot+1);
			sb = new StringBuffer("select * from ");
			sb.append(tbl);
		}
		if (debug)
			System.err.println("\tSelect command "+sb+" par "+par);
		if (sb == null)
			return null;
		try
		{
			PreparedStatement ps = con.prepareStatement (sb.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			ps.setMaxRows(1);
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData metaData = rs.getMetaData();
			int cols = metaData.getColumnCount();
			String colName;
			String param;
			if (ejbDescr.getCaseDep())
				param = par;
			else
				param = par.toUpperCase();
			for (int i=0;i<cols;i++)
			{
				if (ejbDescr.getCaseDep())
					colName = metaData.getColumnName (i+1);
				else
					colName = metaData.getColumnName (i+1).toUpperCase();
				if (debug)
					System.err.println("\tcol "+colName+" par "+param+" tableName "+metaData.getTableName (i+1));
				if(param.equals(colName)==false)
					continue;
				String className = metaData.getColumnClassName(i+1);
				int scale = metaData.getScale (i+1);
				int prec = metaData.getPrecision (i+1);
if(debug)
				System.err.println("\tType class "+className+" scale "+scale+" prec "+prec);
				rs.close();
				return TypeMap.getJavaClassName(className,prec,scale);
			}
			rs.close();
		}
		catch (SQLException x)
		{
			x.printStackTrace();
		}
		return null;
	}

	// Drops a table prefix and normalizes, e.g. "orders.id" gives the normalized form of "id".
	String getParName(String par)
	{
		int dot = par.indexOf(".");
		if (dot!=-1)
			par = par.substring(dot+1);
		return SmartQuery.normalizeColName(par);
	}

	// Returns the current Java type of a named column, or null when no column has that name.
	String getImposedType(String name)
	{
		String[] names = getColumnNames();
		String[] types = getColumnJavaTypes();
		for (int i=0; i<names.length; i++)
		{
			if (name.equals(names[i]))
				return types[i];
		}
		return null;
	}

	// Closing fails silently into a printed stack trace if ejbActivate never opened a connection.
	public void ejbPassivate()
	{
		System.err.println("EjbGenerator.ejbPassivate()");
		try
		{
			con.close();
		}
		catch (Exception x)
		{
			x.printStackTrace();
		}
	}

	public void ejbRemove()
	{
		System.err.println("EjbGenerator.ejbRemove()");
		ejbPassivate();
	}

	public void setSessionContext(SessionContext sessionContext)
	{
		this.sessionContext = sessionContext;
		System.err.println("EjbGenerator.setSessionContext()");
	}

	// Generates from a descriptor file: args[0] is the XML path and the optional args[1] selects
	// the source passed to prepareEnv. prepareEnv returns a DataSource or a Driver; for a driver
	// the URL is removed from the properties under "driver-url" before they are used to connect.
	// The statics must be set before ejbCreate, since ejbActivate reads them.
	public static void main(String [] args)
	throws Exception
	{
		EjbGenerator generator = new EjbGenerator();
		String whichSource = null;
		if (args.length == 0)
			throw new IllegalArgumentException("Syntax : gen file");
		if (args.length>1)
			whichSource = args[1];
		byte [] xml = FileContent.getContent(args[0]);
		XMLJava conv = new XMLJava();
		conv.setFormat("package.1=zenvizo.sql");
		Object descr = conv.convert(xml);
		if (descr instanceof EjbDescr)
		{
			EjbDescr ent = (EjbDescr) descr;
			driverProperties = new Properties();
			Object o = prepareEnv(ent.getJdbcResource(),whichSource,driverProperties);
			if (o instanceof DataSource)
				existingDataSource = (DataSource) o;
			else
			{
				existingDriver = (Driver) o;
				driverUrl = (String) driverProperties.remove("driver-url");
			}
			generator.ejbCreate(ent);
			generator.generate();
			generator.ejbRemove();
		}
		else
			throw new IllegalArgumentException(descr.getClass().getName());
	}

	// Reads an existing application description, using a new one if the file is missing or
	// unreadable. It replaces the entry with the same EJB name or appends one, then writes the
	// file back. This lets the entity (name) and session (name+"sess") entries share one file.
	private void writeJspDescriptor(String ejbName, String fileName)
	throws IOException
	{
		BeanDescription bd = new BeanDescription();
		bd.setEjbName(ejbName);
		bd.setParamDescription((ParamDescription[]) paramDescriptions.toArray(new ParamDescription[paramDescriptions.size()]));
		ApplicationDescription appDesc = null;
		try
		{
			appDesc = (ApplicationDescription) FileUtility.ReadFromXml(new File(fileName),new ApplicationDescription());
		}
		catch(Exception e)
		{
		}
		if (appDesc==null)
			appDesc = new ApplicationDescription();
		BeanDescription[] bdt = appDesc.getBeanDescription();
		int idx = -1;
		for (int i=0; bdt!=null && i<bdt.length; i++)
		{
			if(ejbName.equals(bdt[i].getEjbName()))
			{
				idx = i;
				break;
			}
		}
		if (idx!=-1)
			bdt[idx] = bd;
		else
		{
			int len = 1;
			if (bdt!=null)
				len += bdt.length;
			BeanDescription[] tmp = new BeanDescription[len];
			for (int i=0; bdt!=null && i<bdt.length; i++)
			{
				tmp[i] = bdt[i];
			}
			tmp[len-1] = bd;
			appDesc.setBeanDescription(tmp);
		}
		JavaXML j2x = new JavaXML();
		j2x.setFormat("class-comments=false");
		j2x.setFormat("allow-java-encodings=false");
		j2x.setFormat("indent=2");
		String xml = (String) j2x.convert(appDesc,null);
		File fp = new File(fileName);
		File dir = fp.getParentFile();
		dir.mkdirs();
		FileUtility.WriteFile(fileName,xml);
	}

	// Builds one constant line per method with parameters, e.g. "static String[]
	// my_orders_OrdersHome_findByName={\"name\"};", with repeated names handled as in the
	// signatures.
	private void addDescription(String className, EjbMethodDescription md)
	{
		if (md.argClasses==null)
			return;
		HashMap used = new HashMap();
		StringBuffer sb = new StringBuffer("static String[] ");
		sb.append(packageName.replace('.','_')).append("_").append(className).append("_").append(md.name).append("={");
		for (int i=0; i<md.argClasses.length; i++)
		{
			String pn = null;
			if (md.realArgs!=null)
				pn = md.realArgs[i];
			else if (md.argNames!=null)
				pn = md.argNames[i];
			else
				pn = "p"+Integer.toString(i);
			if (used.get(pn)!=null)
			{
				if (md.realArgs==null)
				{
					if(i>0)
						sb.append(", ");
					sb.append("\"").append(pn+i).append("\"");
				}
			}
			else
			{
				used.put(pn,pn);
				if(i>0)
					sb.append(", ");
				sb.append("\"").append(pn).append("\"");
			}
		}
		sb.append("};");
		description.add(sb.toString());
System.err.println("==> "+sb.toString());
	}

	String getDescriptionClassName()
	{
		StringBuffer csb = new StringBuffer();
		csb.append(toJavaClass(name)).append("HomeDescription");
		return csb.toString();
	}

	String getPrimKeyType()
	{
		return getPrimKeyType(0);	
	}

	// The key column's current Java type, reflecting later setColumnJavaType overrides, with the
	// type stored at setPrimaryKey as fallback.
	String getPrimKeyType(int which)
	{
		String[] names = getColumnNames();
		String[] types = getColumnJavaTypes();
		String pkType = primKeyClass[which];
		for (int i=0; i<names.length; i++)
		{
			if (names[i].equals(primKeyName[which]))
			{
				pkType = types[i];
				break;
			}
		}
		return pkType;
	}

	// Writes the NameHomeDescription interface from the collected lines only when
	// generateRemoteHome produced some.
	void generateDescription()
	throws IOException
	{
		if (description.size()==0)
			return;
		StringBuffer sb = new StringBuffer(workdir);
		sb.append(File.separatorChar);
		sb.append(name);
		StringTokenizer st = new StringTokenizer(packageName,".");
		while (st.hasMoreTokens())
		{
			sb.append(File.separatorChar).append(st.nextToken());
		}
		File dir = new File(sb.toString());
		dir.mkdirs();
		sb.append(File.separatorChar);
		String className = getDescriptionClassName();
		sb.append(className).append(".java");
		String path = sb.toString();
		sources.add(path.substring(workdir.length()+1+name.length()+1));
		PrintWriter out = new PrintWriter(new FileWriter(path));

		out.println("package "+packageName+";");
		out.println();
		out.println("public interface "+className+" {");
		for (int i=0; i<description.size(); i++)
			out.println(description.get(i));
		out.println("}");
		out.close();
	}

	public void setDebug(boolean how)
	{
		debug = how;
	}

	// Prints insertSignificant, which inserts only fields marked changed, e.g. a and c set gives
	// "insert into orders (a, c) values (?, ?)". No changed field throws IllegalArgumentException,
	// and success clears the bean's change marks.
	private void generateInsertSignificant(PrintWriter out)
	{
		String[] names = getColumnNames();
		String[] types = getColumnJavaTypes();
		out.println("\t@MethodParameterNames(\""+getBeanClassName()+"\")");
		out.println("\tpublic void insertSignificant("+getBeanClassName()+" upd) throws IllegalArgumentException {");
		out.println("\t\tint valid=0;");
		out.println("\t\tArrayList args=new ArrayList();");
		out.println("\t\tArrayList jtypes=new ArrayList();");
		out.println("\t\tStringBuffer sb=new StringBuffer(\"insert into "+tableName+" (\");");
		out.println("\t\tObject val=null;");
		for (int i=0; i<names.length; i++)
		{
			out.println("\t\tval=upd.getUpdated("+i+");");
			out.println("\t\tif(val!=null) {");
			if (i>0)
			{
				out.println("\t\t\tif(valid>0)");
				out.println("\t\t\t\tsb.append(\", \");");
			}
			out.print("\t\t\tsb.append(\"");
			out.println(quote+getDbColumnName(names[i])+quote+"\");");
			out.println("\t\t\tvalid++;");
			if (types[i].equals("java.util.Date"))
				out.println("\t\t\tval=new java.sql.Timestamp(((java.util.Date) val).getTime());");
			out.println("\t\t\targs.add(val);");
			out.println("\t\t\tjtypes.add(\""+types[i]+"\");");
			out.println("\t\t}");
		}
		out.println("\t\tif(valid==0)");
		out.println("\t\t\tthrow new IllegalArgumentException(\"insert: nothing to insert\");");
		out.println("\t\tsb.append(\") values (\");");
		out.println("\t\tfor(int i=0;i<valid;i++) {");
		out.println("\t\t\tsb.append(\"?\");");
		out.println("\t\t\tif(i<valid-1)");
		out.println("\t\t\t\tsb.append(\", \");");
		out.println("\t\t}");
		out.println("\t\tsb.append(\")\");");
		out.println();
		out.println("\t\ttry {");
		out.println("\t\t\tsmartQuery.execSqlStatement(sb.toString(),args.toArray(),(String []) jtypes.toArray(new String[0]));");
		out.println("\t\t\tupd.reset();");
		out.println("\t\t} catch (SQLException x) {");
		out.println("\t\t\tif (!hideError)");
		out.println("\t\t\t\tprintException(x);");
		out.println("\t\t\tthrow new IllegalArgumentException(x.toString());");
		out.println("\t\t}");
		out.println("\t}");
		out.println();
	}
}
