/*
 * Turns one database table, or one select statement, into Java source code, then compiles that
 * code and copies it to a destination directory. The generated code is a record bean, a
 * primary-key bean when the key has several columns, a SqlWrapperPort class and XML descriptions.
 * The ejbCreate methods open a connection and read column and key metadata into parallel lists
 * indexed by column position. addFindMethod and setColumnJavaType then refine those lists. prepare
 * and prepareSess turn them once into method descriptions, guarded by the prepared flags. generate
 * writes every source, compiles the files listed in sources and copies the result. The connection
 * comes from the static data source or driver, or from JNDI.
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
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.generator.ApplicationDescription;
import zenvizo.generator.BeanDescription;
import zenvizo.generator.ParamDescription;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.tools.Javac5;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.StringUtility;

/**
 * The generator state is split in two. Serializable fields describe what to generate, while the
 * connection, metadata and directories are transient and are rebuilt by createConnection and
 * ejbActivate.
 */
@ClassVersion(
date={"30/09/2010","08/03/2011","27/04/2010",
"07/02/2014","20/06/2014","25/06/2014","01/07/2014",
"10/02/2015","21/03/2015","24/03/2015","17/04/2015",
"19/01/2016","13/11/2017","16/11/2017","09/10/2018"}, reason={"hide stackTrace on insertOrSet / setOrInsert",
"Added the debug on SmartQuery",
"The type of a simple primary key is managed if imposed for the findByPrimaryKey() and delete() methods and for the field of the generated bean.",
"initialize returns if super.initilize() return false -> already initialized",
"The SqlServer timestamp (ROWVERSION) type was not taken into account",
"Added quote for table names and escaped the quotes in the generated Java source. Special processing for Oracle H2 and HSQL",
"Adapted for PostGresSql unQuote()",
"Added setPropertyName in the generated initialize() as if the table name is present, the bean property contains it, the dot is changed in _. Otherwise a Warning:SmartQuery:write error was generated",
"ejbCreate, the table name was quoted even if it was a select, so the request was considered a table name (MySql...)",
"Changed to use the ResultSetMetaData and ParameterMetaData from PreparedStatement instead of the ResultSet, for select queries. This allows to not use Zql anymore and to process complex queries containing parameters as ?.",
"The ResultSetMetaData and ParameterMetaData from PreparedStatement are not always available : must execute request first to fill meta data (SQLServer and Oracle)",
"For select queries, sometimes the table name was empty. In this case if the table name we leave the original name and packageName.",
"executeIfNeeded : don't execute for oracle with driver version >= 12",
"executeIfNeeded : don't execute for sqlserver with driver version >= 6",
"uncommented [B.equals(cn) as for some blob types we got Unknown colum type exception. Don't know why the bloc was commented out in the first place."})
public class LocalGenerator extends StandaloneContext implements Generator,Serializable
{
// These constants are the distinct bit values 1, 2 and 4, so several can be combined in one int
// with | and tested with &.
public static final int JRMP=1; // 0001
public static final int IIOP=2; // 0010
public static final int ACP=4;  // 0100

// This default JNDI name is only written back into generate.xml. Connections are opened through
// dbName or through the static data source or driver.
String dataSourceJndi="jdbc/database";
String [] protocols=null;
String dbName="java:comp/env/jdbc/database";

String newLine=System.getProperty("line.separator");
// Holds the table name or select text exactly as passed to ejbCreate(String,boolean), before
// normalization. Metadata lookups use it to recover the exact letter case, and generate.xml stores
// it for selects.
String originalTable;

// con is reused by createConnection while it is open. metaData is the column metadata of the last
// statement that was read.
transient Connection con;
transient ResultSetMetaData metaData;
transient String workdir;
transient String destdir;
transient boolean doCleanup;

// This is the query whose metadata defines the bean columns. It is emitted verbatim as
// referenceSql: "select * from <table>" for a table, or the user's select.
String select;

private String name;
private String tableName;
// Holds the table name with no catalog, schema or quotes, used for getPrimaryKeys. It stays null
// for a select, so selects get no primary key from metadata.
String originalTableName;
transient String markClassName;

/** for multiples constructor */
ArrayList tables;
boolean multiples;

private String packageName;

// primKeyName and primKeyClass run in parallel, in key column order. The two bean-class fields are
// set only when the key has more than one column, and a null primKeyBeanClass means a
// single-column key.
String [] primKeyName;
String [] primKeyClass;
String primKeyBeanClass;
String primKeyBeanFullClass;

JdbcResource jdbcResource;

// insert, set, delete and the insert variants are emitted only while this flag is true and a key
// exists. It turns false for selects and views.
boolean insertPermitted=true;
boolean caseDependent=false;
String quote="";
// This flag is true when the quote is a double quote. Such a quote must be written as \" inside
// the string literals of the generated source.
boolean escape;

String descrSchema;
String descrCata;
int srcType;
int fetchSize;
int maxRows;
int queryTimeout;
// A value of -1 means no limit is set, so the generated initialize() emits no setMaxAvailSessions
// call.
int maxAvailSessions=-1;

// These lists run in parallel: entry i of each list describes result column i+1. dbColNames holds
// raw database names, colNames holds the normalized Java property names, and the rest hold the
// Java type, SQL type text, display size and label.
ArrayList dbColNames;
ArrayList colNames;
ArrayList javaTypes;
ArrayList sqlTypes;
ArrayList dispSize;
ArrayList colLabel;
ArrayList methods;
ArrayList userMethods;
// Each entry is a source path relative to workdir/name, for example "orders/OrdersBean.java".
// compile() builds every entry.
ArrayList sources=new ArrayList();  // generated java-sources

// Every column type override is recorded here so that generateEjbDescription can save it as a
// ColumnType entry.
ArrayList userColumnTypes=new ArrayList();

// These flags let prepare and prepareSess build the method lists only once. Any setter that
// changes names, types or key resets both flags.
boolean prepared;
boolean preparedSess;
// These statics are shared by all instances. main sets them before ejbCreate because
// createConnection and getConnection read them.
public static DataSource existingDataSource;
public static Driver     existingDriver;
public static Properties driverProperties;
public static String     driverUrl;


// Lists the types accepted by checkClass for column overrides. isOne uses the same list to decide
// that a finder returns a single value, not a collection.
final static String[] allClasses=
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

// Maps a wrapper type name, or byte[], to the name of a ResultSet getter. java.util.Date has no
// entry.
static HashMap resultGetters=new HashMap();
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


// The wrapper types recognised by isPrimitive, which excludes String, Date and byte[].
final static String[] primTypes=
{
"java.lang.Byte",
"java.lang.Character",
"java.lang.Short",
"java.lang.Integer",
"java.lang.Long",
"java.lang.Float",
"java.lang.Double",
"java.lang.Boolean",
};

// paramDescriptions gathers one entry per emitted session method for writeJspDescriptor.
// description gathers the constant lines for generateDescription.
ArrayList paramDescriptions=new ArrayList();
ArrayList description=new ArrayList();
// Defaults to true, but ejbCreate(EjbDescr) replaces it from the debug system property or the
// descriptor before anything else is logged.
boolean debug=true;
boolean debugRuntime;

/**
 * Create an entity bean from a description object.
 */
@Override
public void ejbCreate(EjbDescr ejbDescr) 
{
	debug="true".equals(System.getProperty("debug")) || ejbDescr.getDebugGenerate();
	if(debug)
	{
		System.err.println("LocalGenerator.ejbDescr.getName:<"+ejbDescr.getName()+">");
		System.err.println("LocalGenerator.ejbDescr.getPackageName:<"+ejbDescr.getPackageName()+">");
		System.err.println("LocalGenerator.ejbDescr.getSchema:<"+ejbDescr.getSchema()+">");
		System.err.println("LocalGenerator.ejbDescr.getCatalog:<"+ejbDescr.getCatalog()+">");
		System.err.println("LocalGenerator.ejbDescr.getTable:<"+ejbDescr.getTable()+">");
		System.err.println("LocalGenerator.ejbDescr.getTableType:<"+ejbDescr.getTableType()+">");
	}

	// A null quote becomes an empty string, so the many quote concatenations below add nothing
	// when no quoting is configured.
	quote=ejbDescr.getQuote();
	if(quote==null)
		quote="";
	if("\"".equals(quote))
		escape=true;
	debugRuntime=ejbDescr.getDebug();
	descrSchema=ejbDescr.getSchema();
	srcType=ejbDescr.getSourceType();
	descrCata=ejbDescr.getCatalog();
	String tn=ejbDescr.getTable();
	// Only a plain table name is qualified. A select passes through unchanged and its tables are
	// found later from metadata.
	if(tn.toLowerCase().startsWith("select ")==false)
	{
		// With no dot the name is qualified with catalog and schema. For example, schema "app",
		// table "orders" and quote " give "app"."orders", while originalTableName stays orders.
		if(tn.indexOf(".")==-1)
		{
			originalTableName=tn;
			StringBuffer tsb=new StringBuffer();
			if(descrCata!=null)
				tsb.append(quote).append(descrCata).append(quote).append('.');
			if(descrSchema!=null)
				tsb.append(quote).append(descrSchema).append(quote).append('.');
			tsb.append(quote).append(tn).append(quote);
			tn=tsb.toString();
			// Every backslash is doubled before the name goes on to normalization and use in the
			// query and the generated code.
			tn=tn.replace("\\","\\\\");
		}
		else
		{
			// A dotted name keeps everything after the first dot as originalTableName, without its
			// enclosing quotes. For example, "app"."orders" gives orders.
			originalTableName=tn.substring(tn.indexOf(".")+1);
			if(quote.length()>0 && originalTableName.startsWith(quote))
				originalTableName=originalTableName.substring(1,originalTableName.length()-1);
		}
	}
	// This call builds the select and runs ejbActivate, which fills dbColNames and javaTypes. The
	// key, type override and finder steps below search those lists, so they must run after it.
	ejbCreate(tn,ejbDescr.getCaseDep());

	String name=ejbDescr.getName();
	String pkg=ejbDescr.getPackageName();
	// setEjbOptions lowercases the package and renames the composite key bean. It is called only
	// when a name or a package is present.
	if(name!=null || pkg!=null)
		setEjbOptions(name,pkg);

	// An explicit key replaces the one found in metadata. It throws IllegalArgumentException if a
	// name is not a result column.
	if(ejbDescr.getPrimaryKey()!=null)
		setPrimaryKey(ejbDescr.getPrimaryKey());

	// Overrides are applied after the key is set. primKeyClass keeps the metadata type, but
	// getPrimKeyType reads javaTypes again and so sees the imposed type.
	if(ejbDescr.getColumnType()!=null)
	{
		ColumnType []ct=ejbDescr.getColumnType();
		for(int i=0;i<ct.length;i++)
			setColumnJavaType(ct[i].getColumn(),ct[i].getType());
	}

	FindMethod [] fm=ejbDescr.getFindMethod();
	if(fm!=null)
	{
		for(int i=0;i<fm.length;i++)
		{
		String [] cn=null;
		String [] an=null;
		ParamDescr [] pd=fm[i].getParamDescr();
		if(debug) System.err.println("LocalGenerator.FindMethod "+fm[i].getName()+" select ["+fm[i].getSelect()+"] pars "+pd);
		// Parameters come in two forms: ParamDescr pairs that give both a column and a parameter
		// name, or a plain list of column names, in which case an stays null.
		if(pd!=null)
		{
			if(debug)
			{
				for(int j=0;pd!=null && j<pd.length;j++)
					System.err.println("\tpd["+j+"].getColumnName():<"+pd[j].getColumnName()+"> pd["+j+"].getParamName():<"+pd[j].getParamName()+">");
			}
			cn=new String[pd.length];
			for(int j=0;j<pd.length;j++)
				cn[j]=pd[j].getColumnName();
			an=new String[pd.length];
			for(int j=0;j<pd.length;j++)
				an[j]=pd[j].getParamName();
		}
		else
		{
			cn=fm[i].getParam();
			if(debug)
			{
				System.err.println("fm.getParam "+fm[i].getParam());
				if(cn==null)
				{
					for(int j=0;cn!=null && j<cn.length;j++)
						System.err.println("\tparam["+j+"]:<"+cn[j]+">");
				}
			}
		}
		String retType=fm[i].getReturns();
		String retName=fm[i].getReturnName();
		// addFindMethod resolves each parameter column to a Java type, which needs the metadata
		// loaded above.
		addFindMethod(fm[i].getName(),fm[i].getSelect(),cn,an,retType,retName,ejbDescr);
		}
	}

	// The JDBC resource and the JNDI name are only kept so that generateEjbDescription can write
	// them back.
	jdbcResource=ejbDescr.getJdbcResource();
	String jndi=ejbDescr.getDataSource();
	if(jndi!=null)
		setDataSource(jndi);
	// Values of zero or less are ignored when the generated initialize() is written.
	setFetchOptions(ejbDescr.getFetchSize(),ejbDescr.getMaxRows(),ejbDescr.getTimeout());

	maxAvailSessions=ejbDescr.getMaxAvailSessions();
	if(maxAvailSessions!=-1)
		setMaxAvailSessions(maxAvailSessions);
}

/**
 * Create an entity bean on a table or a select
 */
@Override
public void ejbCreate(String table,boolean caseDep) 
{
	// The raw argument is kept before normalization, to recover its exact case and text later.
	originalTable=table;
	if(debug) System.err.println("LocalGenerator.ejbCreate("+table+")");
	table=SmartQuery.normalizeQuery(table,false,caseDep);

	caseDependent=caseDep;
 	// A table yields "select * from <table>", and the table text serves both as the bean name and
 	// as tableName.
 	if(table.toLowerCase().startsWith("select ")==false)
	{
		StringBuffer sb=new StringBuffer("select * from ");
		sb.append(table);
		select=sb.toString();
		setName(table);
		setTableName(name);
	}
	else
	{
 		// A select can never be inserted into. Its tables are collected from the column metadata,
 		// which needs tables to be allocated first.
 		insertPermitted=false;
		select=new String(table);
		tables=new ArrayList();
		parseSelectPreparedStatement(table);
		int size=tables.size();
		if(debug) System.err.println("\t tables.size:"+size+" name:["+name+"] tableName:["+tableName+"]");
		// Quote characters are stripped from each table name, so "Orders" becomes Orders.
		String ignoreChars="'\"";
		for(int i=0;i<size;i++)
		{
			String tn=(String) tables.get(i);
			StringBuilder sb=new StringBuilder();
			int tsz=tn.length();
			for(int j=0;j<tsz;j++)
			{
				char c=tn.charAt(j);
				if(ignoreChars.indexOf(c)==-1)
					sb.append(c);
			}
			tables.set(i,sb.toString());
		}
		// With exactly one table, its name becomes the bean name unless it splits into several
		// tokens. A name such as "a b" or "f(x)" keeps the earlier name, and tableName copies
		// whatever name then holds.
		if(size==1)
		{
			String nn=(String) tables.get(0);
			nn=nn.trim();
			StringTokenizer st=new StringTokenizer(nn," \t(=\\,");
			if(st.countTokens()>1)
			{
				// several tokens: not a plain table name
				nn=null;
			}
			if(nn!=null)
				setName(nn);
			setTableName(name);
		}
		else if(size==0 && name==null)
			setName("myEntity");
		else
		{
			multiples=true;
			insertPermitted=false;
		}
		if(debug) System.err.println("\t name:["+name+"] tableName:["+tableName+"] multiples:"+multiples);
	}

	// The name is lowercased, and the package defaults to it. For example, table ORDERS gives name
	// orders and package orders.
	if(name!=null)
		setName(name.toLowerCase());
	if(packageName==null)
		setPackageName(name);

	// Fresh lists are created for each call, so that ejbActivate fills them in step from column 1.
	javaTypes=new ArrayList();
	sqlTypes=new ArrayList();
	dbColNames=new ArrayList();
	colNames=new ArrayList();
	dispSize=new ArrayList();
	colLabel=new ArrayList();
	methods=new ArrayList();
	userMethods=new ArrayList();

	if(debug)
	{
		System.err.println("LocalGenerator.ejbCreate() end");
		System.err.println("\tname="+name);
		System.err.println("\ttableName="+tableName);
		System.err.println("\tpackageName="+packageName);
		System.err.println("\tinsertPermitted="+insertPermitted);
		System.err.println("\tmultiples="+multiples);
		System.err.println("\tcaseDependent="+caseDep);
		if(multiples)
		{
			System.err.println("\ttables:");
			int tsz=tables.size();
			for(int i=0;i<tsz;i++)
				System.err.println("\t\t"+tables.get(i));
		}
		System.err.println("\tselect="+select);
	}
	ejbActivate();
}

// Opens a new connection from the static data source, or else from the static driver. It returns
// null when neither is set or when connecting throws, and prints the stack trace in that case.
public static Connection getConnection()
{
	try
	{
		if(existingDataSource!=null)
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

public void setPrimaryKey(String [] pk) 
{
	// Each requested key name is normalized and matched against colNames, and the Java type at the
	// same index becomes its key class. A name that matches no column aborts with
	// IllegalArgumentException.
	primKeyName=new String[pk.length];
	primKeyClass=new String[pk.length];
	String [] names=getColumnNames();
	for (int pks=0;pks<pk.length;pks++)
	{
		primKeyName[pks]=SmartQuery.normalizeColName(pk[pks]);
		boolean found=false;
		for (int i=0;i<names.length;i++)
		{
			if(names[i].equals(primKeyName[pks]))
			{
				primKeyClass[pks]=(String) javaTypes.get(i);
				found=true;
				break;
			}
		}
		if(!(found))
			throw(new IllegalArgumentException(pk[pks]+" : not a column name"));
	}
	// Only a composite key gets a key bean. For example, name orders in package orders gives
	// OrdersPrimKeyBean and orders.OrdersPrimKeyBean.
	if(primKeyName.length>1)
	{
		StringBuffer sb=new StringBuffer(toJavaClass(name));
		sb.append("PrimKeyBean");
		primKeyBeanClass=sb.toString();
		sb=new StringBuffer(packageName);
		sb.append('.').append(primKeyBeanClass);	
		primKeyBeanFullClass=sb.toString();
	}

}

public void setInsertPermitted(boolean how) 
{
	insertPermitted=how;
}

public boolean getInsertPermitted() 
{
	return(insertPermitted);
}

// fetch, rows and to become smartQuery.setMaxFetchSize, setMaxRows and setQueryTimeout calls in
// the generated initialize(), each only when greater than zero.
public void setFetchOptions(int fetch,int rows,int to) 
{
	fetchSize=fetch;
	maxRows=rows;
	queryTimeout=to;
}

public void setMaxAvailSessions(int mr) 
{
	maxAvailSessions=mr;
}

public int getMaxAvailSessions() 
{
	return(maxAvailSessions);
}

public void setEjbOptions(String n,String pn) 
{
	boolean changed=false;
	// A blank or null name is ignored. A blank package falls back to the lowercased current name,
	// so name must already be set in that case.
	if(n!=null && n.trim().length()>0)
	{
		setName(new String(n));
		changed=true;
	}
	if(pn!=null && pn.trim().length()>0)
	{
		changed=true;
		setPackageName(pn.toLowerCase());
	}
	else
		setPackageName(name.toLowerCase());

	// The composite key bean name comes from name and packageName, so it is rebuilt whenever
	// either of them changes.
	if(changed)
	{
		if (primKeyName!=null && primKeyName.length>1)
		{
			StringBuffer sb=new StringBuffer(toJavaClass(name));
			sb.append("PrimKeyBean");
			primKeyBeanClass=sb.toString();
			sb=new StringBuffer(packageName);
			sb.append('.').append(primKeyBeanClass);	
			primKeyBeanFullClass=sb.toString();
		}
	}
	// The cached method descriptions embed class and parameter names, so they must be rebuilt.
	prepared=false;
	preparedSess=false;
}

public void setDataSource(String jndi) 
{
	dataSourceJndi=jndi;
}

@Override
public void setWorkingDirectory(File dir) 
{
	try
	{
		// Only an existing directory is accepted, and anything else leaves workdir as it was.
		// createConnection also overwrites workdir whenever it opens a new connection.
		if(dir.exists() && dir.isDirectory())
		workdir=dir.getAbsolutePath();
	}
	catch(Exception e)
	{
	}
}

public String getWorkingDirectory() 
{
	return(workdir);
}

@Override
public void setDestinationDirectory(File dir) 
{
	try
	{
		// Only an existing directory is accepted. createConnection also resets destdir to workdir
		// when it opens a new connection.
		if(dir.exists() && dir.isDirectory())
		destdir=dir.getAbsolutePath();
	}
	catch(Exception e)
	{
	}
}

public String getDestinationDirectory() 
{
	return(destdir);
}

@Override
public void setCleanup(boolean b)
{
	doCleanup=b;
}

public boolean getCleanup()
{
	return(doCleanup);
}

@Override
public String getGeneratedJarFileName() 
{
	// Builds destdir/<name>Ejb.jar. For example, /out and orders give /out/ordersEjb.jar. The
	// result is null while the directory or name is unset.
	if(destdir==null)
		return(null);
	if (name==null)
		return(null);
	try
	{
		StringBuffer sb=new StringBuffer(destdir);
		sb.append(File.separatorChar).append(name);
		sb.append("Ejb.jar");
		return(sb.toString());
	}
	catch(Exception e)
	{
	}
	return(null);
}

public void ejbActivate() 
{
	ResultSet rs=null;
	PreparedStatement ps=null;
	try
	{
		// createConnection returns the open connection if there is one, otherwise it opens a new
		// one and also resets workdir and destdir.
		createConnection();
		String product=con.getMetaData().getDatabaseProductName().toUpperCase();
		if(debug) System.err.println("LocalGenerator.ejbActivate() "+product+" multi "+multiples+" URL "+con.getMetaData().getURL());
		// For a table, the table type is checked through getTables. Column 4 of that result is
		// TABLE_TYPE, and a VIEW turns inserts off.
		if(insertPermitted)
		{

		// Metadata lookups can depend on letter case, so the caller's original spelling is used
		// when it differs from tableName only in case.
		String tbl=tableName;
		if(tableName.equalsIgnoreCase(originalTable))
			tbl=originalTable;

		// With a catalog or schema given, only the part after the dot is passed as the table
		// pattern, because the qualifier travels in the other arguments.
		if(tableName.indexOf(".")==-1)
			rs=con.getMetaData().getTables(descrCata,descrSchema,tbl,null);
		else
		{
			if(descrCata==null && descrSchema==null)
				rs=con.getMetaData().getTables(null,null,tbl,null);
			else
				rs=con.getMetaData().getTables(descrCata,descrSchema,tbl.substring(tbl.indexOf(".")+1),null);
		}
		if(rs.next() && "VIEW".equals(rs.getString(4)))
			insertPermitted=false;
		rs.close();
		}

		// Some drivers fill statement metadata only after execution. executeIfNeeded runs the
		// query for those drivers, and otherwise the prepared statement's own metadata is used.
		ps=con.prepareStatement(select,ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY); 
		rs=executeIfNeeded(ps);
		if(rs!=null)
			metaData=rs.getMetaData();
		else
			metaData=ps.getMetaData();

		int cols=metaData.getColumnCount();

		for(int i=0;i<cols;i++)
		{
			// For a single table, the raw column name is kept and the normalized form becomes the
			// property name. A blank name becomes _col_<n>, for example _col_3 for the third
			// column.
			if(multiples==false)
			{
				String cn=metaData.getColumnName(i+1);
				if(cn==null || cn.trim().length()==0)
					cn="_col_"+(i+1);
				dbColNames.add(cn);
				colNames.add(SmartQuery.normalizeColName(cn));
				if(debug) System.err.println("\tCol "+i+" "+cn);
			}
			else
			{
				// For several tables, names are prefixed with their table. For example, orders and
				// ID give "orders.ID" in dbColNames and "orders_" plus the normalized ID in
				// colNames.
				String ctn=metaData.getTableName(i+1);
				String cn=metaData.getColumnName(i+1);
				if(cn==null || cn.trim().length()==0)
					cn="_col_"+(i+1);
				StringBuffer sb=new StringBuffer();
				if(ctn!=null && ctn.length()>0)
					sb.append(ctn).append('.');
				sb.append(cn);
				dbColNames.add(sb.toString());
				if(debug) System.err.println("\tCol "+i+" "+sb);
				sb.setLength(0);
				if(ctn!=null && ctn.length()>0)
					sb.append(ctn.toLowerCase()).append('_');
				sb.append(SmartQuery.normalizeColName(cn));
				colNames.add(sb.toString());
			}
			// The display size falls back to 0 when the driver throws, so dispSize stays aligned
			// with the other lists.
			try
			{
				if(debug) System.err.println("\t\tsize "+metaData.getColumnDisplaySize(i+1));
				dispSize.add(new Integer (metaData.getColumnDisplaySize(i+1)));
			}
			catch(Throwable th)
			{
				dispSize.add(new Integer (0));
			}
			if(debug)
			{
				System.err.println("\t\tlabel "+metaData.getColumnLabel(i+1));
				System.err.println("\t\tname "+metaData.getColumnName(i+1));
			}
			colLabel.add(metaData.getColumnLabel(i+1));
			// The class name falls back to java.lang.String when getColumnClassName throws
			// SQLException. Scale and precision fall back to 0 in the same way.
			String cn="java.lang.String";
			try
			{
				if(debug) System.err.println("\t\tclass "+metaData.getColumnClassName(i+1));
				cn=metaData.getColumnClassName(i+1);
			}
			catch(SQLException e){}
			int scale=0;
			try
			{
				if(debug) System.err.println("\t\tscale "+metaData.getScale(i+1));
				scale=metaData.getScale(i+1);
			}
			catch(Throwable e){}
			int prec=0;
			try
			{
				if(debug) System.err.println("\t\tprecision "+metaData.getPrecision(i+1));
				prec=metaData.getPrecision(i+1);
			}
			catch(Throwable e){}
			String className=TypeMap.getJavaClassName(cn,prec,scale);
			if(debug) System.err.println("\tColumn "+metaData.getColumnName(i+1).toLowerCase()+"\t"+cn+" table ["+metaData.getTableName(i+1)+"] class-name "+className+"\t"+metaData.getColumnTypeName(i+1)+" scale:"+scale+" prec:"+prec);

		// The == test is true only when TypeMap returned the very same String object, meaning the
		// driver class was kept as it is. The SQL type then gets the precision when it is
		// positive, for example VARCHAR(40).
		if(cn==className)
		{
			javaTypes.add(className);
			StringBuffer sb=new StringBuffer(metaData.getColumnTypeName(i+1));
			if(prec>0)
			{
				sb.append('(').append(Integer.toString(prec));
				sb.append(')');
			}
			sqlTypes.add(sb.toString());				
		}
		else
		{
			// A BigDecimal mapped to another type keeps precision and scale in its SQL text. For
			// example, precision 10 and scale 2 give NUMERIC(10,2), and scale 0 gives NUMERIC(10).
			if("java.math.BigDecimal".equals(cn))
			{
				StringBuffer sb=new StringBuffer(metaData.getColumnTypeName(i+1));
				sb.append('(').append(Integer.toString(prec));
				if(scale>0)
					sb.append(',').append(Integer.toString(scale));
				sb.append(')');
				sqlTypes.add(sb.toString());
			}
			else if("java.sql.Timestamp".equals(cn) || "java.sql.Time".equals(cn) || "java.sql.Date".equals(cn)) 
				sqlTypes.add(metaData.getColumnTypeName(i+1));
			else if("[B".equals(cn))
			{
				StringBuffer sb=new StringBuffer(metaData.getColumnTypeName(i+1));
				sb.append('(').append(Integer.toString(prec));
				if(scale>0)
					sb.append(',').append(Integer.toString(scale));
				sb.append(')');
				sqlTypes.add(sb.toString());
			}
			else
			{
				// Any other class is accepted only for an SQL type named timestamp. On a Microsoft
				// product it becomes byte[], elsewhere java.sql.Timestamp. Any other type aborts
				// the whole activation.
				String sqlTypeName=metaData.getColumnTypeName(i+1);
				if ("timestamp".equalsIgnoreCase(sqlTypeName))
				{
					sqlTypes.add(sqlTypeName);
					if(product.indexOf("MICROSOFT")>=0) // MSSQL
						className="byte[]";
					else
						className="java.sql.Timestamp";
				}
				else
					throw(new IllegalArgumentException("Unknown column type "+metaData.getColumnName(i+1)
					+" sqlType "+sqlTypeName+" className "+className));
			}
			javaTypes.add(className);
		}
		}

		// Catalog and schema come from the first column. An empty string counts as absent, and the
		// descriptor's values are used instead.
		String catalog=metaData.getCatalogName(1);
		String schema=metaData.getSchemaName(1);
		if(catalog!=null && catalog.length()==0)
			catalog=null;
		if(catalog==null)
			catalog=descrCata;
		if(schema!=null && schema.length()==0)
			schema=null;
		if(schema==null)
			schema=descrSchema;

		if(debug)
			System.err.println("\tSchema "+schema+" catalog "+catalog+" tableName "+tableName+" originalTable "+originalTable+" originalTableName "+originalTableName);

		if(tableName!=null)
		{
			String tbl=tableName;
			if(tableName.equalsIgnoreCase(originalTable))
				tbl=originalTable; 

			// pkset stays null when originalTableName is null, so a select skips key detection.
			ResultSet pkset=null;
			if(originalTableName!=null)
			{
				try
				{
					if(tbl.indexOf(".")==-1)
						pkset=con.getMetaData().getPrimaryKeys(catalog,schema,originalTableName);
					else
					{
						if(catalog==null && schema==null)
							pkset=con.getMetaData().getPrimaryKeys(null,null,originalTableName);
						else
							pkset=con.getMetaData().getPrimaryKeys(catalog,schema,originalTableName);
					}
				}
				catch(Exception pex)
				{
					pex.printStackTrace();
				}
			}

			if(debug) System.err.println("\tpkset "+pkset);
			boolean hasPk=false;
			if(pkset!=null)
			{
				// An empty first answer triggers a retry with the lowercased table name, for
				// catalogs that store names in lower case.
				if(pkset.next()==false) 
				{
					// retry with the table name in lower case
					if(debug) System.err.println("\tNo primary key on table "+tbl);
					pkset.close();
					pkset=null;
					try
					{
						if(tbl.indexOf(".")==-1)
							pkset=con.getMetaData().getPrimaryKeys(catalog,schema,originalTableName.toLowerCase());
						else
						{
							if(catalog==null && schema==null)
								pkset=con.getMetaData().getPrimaryKeys(null,null,originalTableName.toLowerCase());
							else
								pkset=con.getMetaData().getPrimaryKeys(catalog,schema,originalTableName.toLowerCase());
						}
					}
					catch(Exception pex)
					{
						pex.printStackTrace();
					}
				}
				else
					hasPk=true;
			}
			// When hasPk is set, next() has already placed the cursor on the first row, so the
			// do-while reads it before advancing. Column 4 is COLUMN_NAME.
			if(pkset!=null &&(hasPk || pkset.next()))
			{
				ArrayList pk=new ArrayList();
				do
				{
					pk.add(pkset.getString(4));
					if(debug) System.err.println("\tPrimary key "+pkset.getString(4));
				}
				while(pkset.next());
				// If a reported key column is not in the result columns, all four key fields are
				// cleared and generation goes on without key-based methods.
				try
				{
					setPrimaryKey((String[]) pk.toArray(new String[0]));
				}
				catch(Exception x)
				{
					primKeyName=null;
 					primKeyClass=null;
					primKeyBeanClass=null; 
					primKeyBeanFullClass=null;
					x.printStackTrace();
				}
			}
			else
			{
				if(debug) System.err.println("LocalGenerator No primary key");
			}
			if(pkset!=null)
				pkset.close();
		}
	}
	catch(Exception ex)
	{
		ex.printStackTrace();
		// Any failure is rethrown as IllegalArgumentException, with the original exception
		// attached as its cause.
		IllegalArgumentException iax=new IllegalArgumentException(ex.toString());
		iax.initCause(ex);
		throw iax;
	}
	finally
	{
		// ps can still be null if the failure came before prepareStatement. The resulting
		// exception is swallowed, like any close error.
		try
		{
			if(rs!=null)
				rs.close();
		}
		catch(Exception e) 
		{
		}
		try
		{
			ps.close();
		}
		catch(Exception e)
		{
		}
	}
	if(debug)
	{
		System.err.println("DB-COL-NAMES:"+dbColNames);
		System.err.println("COL-NAMES:"+colNames);
	}
}

// These getters return new arrays built from the lists, so callers can index them in step with
// colNames.
public String [] getColumnNames()
{
	return((String [])colNames.toArray(new String[0]));
}

public String [] getDbColumnNames()
{
	return((String [])dbColNames.toArray(new String[0]));
}

// Maps a normalized property name back to the raw database column at the same index. It returns
// null when nothing matches.
public String getDbColumnName(String name)
{
	// colnames are normalized but dbColNames not
	int sz=colNames.size();
	for(int i=0;i<sz;i++)
	{
		String dbn=(String) colNames.get(i);
		if(name.equals(dbn))
			return((String) dbColNames.get(i));
	}
	return(null);
}

@Override
public String [] getColumnSqlTypes()
{
	return((String [])sqlTypes.toArray(new String[0]));
}

@Override
public String [] getColumnJavaTypes()
{
	return((String [])javaTypes.toArray(new String[0]));
}

public void addFindMethod(String mn,String sql,String cname [],String aname [],String retType,String retName,EjbDescr ejbDescr) 
{
	if(debug) System.err.println("LocalGenerator.addFindMethod name "+mn+" select ["+sql+"] retType "+retType+" retName "+retName);
	ArrayList tp=new ArrayList();
	String [] np=null;
	String [] orig=null;
	// Each column is unquoted in place in the caller's array and matched exactly against the raw
	// database names. Its Java type is taken from the same index.
	if (cname!=null)
	{
		String [] names=getDbColumnNames();
		for(int i=0;i<cname.length;i++)
		{
			cname[i]=unQuote(cname[i]);
			if(debug) System.err.println("\tcol "+i+" "+cname[i]);
			boolean ok=false;
			for(int j=0;j<names.length;j++)
			{
				if(names[j].equals(cname[i]))
				{
					ok=true;
					tp.add(javaTypes.get(j));
					if(debug) System.err.println("\t\tfound type "+javaTypes.get(j));
					break;
				}
			}
			// A parameter that is not a result column is resolved another way. "param_N" reads the
			// statement's parameter metadata, and any other name looks the column up in the table
			// or tables. A null type or an exception aborts with IllegalArgumentException.
			if(!ok)
			{
				if(debug)
				{
				System.err.println("\t\ttype not found in");
				for(int k=0;k<names.length;k++)
					System.err.println("\t\t\t"+names[k]);
				}
				String type=null;
				Exception ex=null;
				try
				{
					if(cname[i].startsWith("param_"))
						type=getJavaType(cname[i],sql,ejbDescr);
					else
						type=getJavaType(cname[i],ejbDescr);
				}
				catch(Exception e)
				{
					ex=e;
				}
				if(type==null)
				{
					IllegalArgumentException iae=new IllegalArgumentException(cname[i]+" : unable to get java type for this parameter");
					if(ex!=null)
						iae.initCause(ex);
					throw(iae);
				}
				tp.add(type);
			}
		}
		// np holds the normalized name without its table qualifier, used for parameter names. orig
		// keeps the unquoted text so that generate.xml can reproduce the call.
		np=new String[cname.length];
		orig=new String[cname.length];
		for(int i=0;i<cname.length;i++)
		{	
			np[i]=getParName(cname[i]);
			orig[i]=cname[i];
		}
	}
	String tps[]=(String [])tp.toArray(new String[0]);
	String [] an=null;
	if(aname!=null)
	{
		an=new String[aname.length];
		System.arraycopy(aname,0,an,0,aname.length);
	}							
	// Without a declared return type, a finder returns a Collection, which the generated code
	// fills through execFindMany.
	String rc="java.util.Collection";
	if(retType!=null)
		rc=retType;
	EjbMethodDescription md=new EjbMethodDescription(mn,sql,tps,np,an,rc,retName);
	md.setOriginalParam(orig);
	userMethods.add(md);
}

public EjbMethodDescription [] getUserMethods() 
{
	return((EjbMethodDescription[]) userMethods.toArray(new EjbMethodDescription[0]));
}

public EjbMethodDescription [] getDefaultMethods() 
{
	return((EjbMethodDescription[]) methods.toArray(new EjbMethodDescription[0]));
}

// Removes only the first user method whose id matches, and reports whether one was found.
public boolean removeUserMethod(String id) 
{
	for(Iterator it=userMethods.iterator();it.hasNext();)
	{
		EjbMethodDescription md=(EjbMethodDescription) it.next();
		if(md.id.equals(id))
		{
			it.remove();
			return(true);
		}
	}
	return(false);
}

public void setColumnJavaType(String cn,String type)
{
	if(debug) System.err.println("LocalGenerator.setColumnJavaType "+cn+" type "+type);
	// The type is checked before the column search, so an unsupported type fails even for a valid
	// column.
	checkClass(type); 
	int sz=dbColNames.size();
	for(int idx=0;idx<sz;idx++)
	{
		if(debug) System.err.println("\tDbColName "+dbColNames.get(idx));
		// Column names are compared without regard to case, against the raw database names. A name
		// that matches nothing throws IllegalArgumentException.
		if(cn.toLowerCase().equals(((String) dbColNames.get(idx)).toLowerCase()))
		{
			setColumnJavaType(idx,type);
			return;
		}
	}
	throw(new IllegalArgumentException(cn+" : not a column name"));
}

public void setColumnJavaType(int idx,String type)
{
	checkClass(type); 
	// Replaces the type in place, keeping the lists aligned. The override is also appended to
	// userColumnTypes for generate.xml, once for every call.
	javaTypes.set(idx,type);

	ColumnType ct=new ColumnType();
	ct.setColumn((String) dbColNames.get(idx));
	ct.setType(type);
	userColumnTypes.add(ct);
	prepared=false;
	preparedSess=false;
}

void prepare()
{
	// Builds the default method list only once. Later calls return at once until a setter clears
	// prepared.
	if(prepared)
		return;
	prepared=true;

	methods.clear();
	String mn=null;
	String sql=null;
	String []ac=null;
	String []an=null;
	String rc=null;
	StringBuffer sb=null;
	if(primKeyName!=null)
	{
		mn="findByPrimaryKey";
		// Selects the key columns by key. For example, key id, table orders and quote " give:
		// select "id" from orders where "id" = ?
		sb=new StringBuffer("select ");
		for(int i=0;i<primKeyName.length;i++)
		{
			sb.append(quote);
			sb.append(getDbColumnName(primKeyName[i]));
			sb.append(quote);
			if(i!=primKeyName.length-1)
				sb.append(',');
		}
		sb.append(" from ");
		sb.append(tableName).append(" where ");
		for(int i=0;i<primKeyName.length;i++)
		{
			sb.append(quote);
			sb.append(getDbColumnName(primKeyName[i])).append(quote);
			sb.append(" = ? ");
			if(i!=primKeyName.length-1)
				sb.append(" and ");
		}
		sql=sb.toString();
		// A single key takes and returns its own type, from getPrimKeyType. A composite key takes
		// every key column and returns the key bean class.
		if(primKeyBeanClass==null)
		{
			ac=new String[1];
			an=new String[1];
			ac[0]=getPrimKeyType();
			an[0]=primKeyName[0];
			rc=getPrimKeyType();
		}
		else
		{
			ac=primKeyClass;
			an=primKeyName;
			rc=primKeyBeanFullClass;
		}
		methods.add(new EjbMethodDescription(mn,sql,ac,an,rc,null));
	}
	// findBySelect has no fixed SQL; the caller supplies the whole statement as its only argument.
	mn="findBySelect";
	sql=null;
	ac=new String[1];
	an=new String[1];
	ac[0]="java.lang.String";
	an[0]="sql";
	rc="java.util.Collection";
	methods.add(new EjbMethodDescription(mn,sql,ac,an,rc,null));

	// create inserts every column by position. For example, three columns give "insert into orders
	// values (?,?,?)", with the argument types and names in column order.
	if(insertPermitted && primKeyName!=null)
	{
		String [] names=getColumnNames();
		String [] types=getColumnJavaTypes();

		mn="create";
		if(primKeyBeanClass==null)
			rc=primKeyClass[0];
		else
			rc=primKeyBeanFullClass;
		sb=new StringBuffer("insert into ");
		sb.append(tableName).append(" values (");
		for(int i=0;i<names.length;i++)
		{
			if(i>0)
				sb.append(',');
			sb.append('?');
		}
		sb.append(')');
		sql=sb.toString();
		methods.add(new EjbMethodDescription(mn,sql,types,names,rc,null));

		mn="setContent";
		sql=null;
		ac=new String[1];
		an=new String[1];
		ac[0]=getBeanClassName();
		// The parameter name replaces each dot of the package with an underscore and adds Bean.
		// For example, package a.b gives a_bBean.
		an[0]=packageName.replace('.','_')+"Bean";
		rc="void";
		methods.add(new EjbMethodDescription(mn,sql,ac,an,rc,null));
	}

	mn="getContent";
	sql=null;
	ac=null;
	an=null;
	rc=getBeanClassName();
	methods.add(new EjbMethodDescription(mn,sql,ac,an,rc,null));
}

void generatePrimKeyBean() throws IOException
{
	if(primKeyName==null)
		return;

	// Writes to workdir/name/<package dirs>/<key bean>.java. The recorded source path drops the
	// workdir/name prefix and its separator.
	StringBuffer sb=new StringBuffer(workdir);
	sb.append(File.separatorChar);
	sb.append(name).append(File.separatorChar);
	StringTokenizer st=new StringTokenizer(packageName,".");
	while(st.hasMoreTokens())
		sb.append(st.nextToken()).append(File.separatorChar);
	File dir=new File(sb.toString());
	dir.mkdirs();

	sb.append(primKeyBeanClass).append(".java");
	String path=sb.toString();
	sources.add(path.substring((workdir+File.separator+name).length()+1));
	if(debug) System.err.println("PrimKeyBean "+path);
	PrintWriter out=new PrintWriter(new FileWriter(path));
	out.println("package "+packageName+";");
	out.println();
	out.println("import zenvizo.util.MethodParameterNames;");
	out.println("import zenvizo.util.MethodReturnName;");
	out.println("import zenvizo.util.JavaElementTypeMeta;");
	out.println("public class "+primKeyBeanClass+" implements java.io.Serializable {");
	for(int i=0;i<primKeyName.length;i++)
	{
		// Each field uses the current column type, which may be imposed, and falls back to the key
		// class recorded by setPrimaryKey.
		String it=getImposedType(primKeyName[i]);
		if(it==null)
			it=primKeyClass[i];
		out.println(it+" "+primKeyName[i]+";");
	}
	out.println("transient "+getBeanClassName()+" recordBean;");
	out.println();
	for(int i=0;i<primKeyName.length;i++)
	{
		String it=getImposedType(primKeyName[i]);
		if(it==null)
			it=primKeyClass[i];
		out.println("\t@MethodParameterNames(\""+primKeyName[i]+"\")");
		out.println("\tpublic void set"+toJavaClass(primKeyName[i])+"("+it+" val) {");
		out.println("\t\t"+primKeyName[i]+"=val;");
		// A key bean returned by the record bean's getPrimaryKey is linked to that record, so
		// setting a key field also updates the record field.
		out.println("\t\tif(recordBean!=null)");
		out.println("\t\t\trecordBean."+primKeyName[i]+"=val;");
		out.println("\t}");
		out.println("\t@MethodReturnName(\""+primKeyName[i]+"\")");
		out.println("\tpublic "+it+" get"+toJavaClass(primKeyName[i])+"() { return "+primKeyName[i]+"; }");
		out.println();
	}
	// The generated toString joins the values with ':' and writes $null$ for a missing value. For
	// example, 5 and "A" give 5:A. equals and hashCode both rely on this text.
	out.println("\tpublic String toString() {");
	out.println("\t\tStringBuffer sb=new StringBuffer();");
	for(int i=0;i<primKeyName.length;i++)
	{
		if(i>0)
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

public void generateBean() throws IOException
{
	// The default method list is built first. A composite key also needs its key bean, which the
	// record bean's getPrimaryKey refers to.
	prepare();
	if(primKeyBeanClass!=null)
		generatePrimKeyBean();

	StringBuffer sb=new StringBuffer(workdir);
	sb.append(File.separatorChar);
	sb.append(name);
	StringTokenizer st=new StringTokenizer(packageName,".");
	while(st.hasMoreTokens())
		sb.append(File.separatorChar).append(st.nextToken());
	File dir=new File(sb.toString());
	dir.mkdirs();

	sb.append(File.separatorChar);
	String className=getBeanClassName();
	sb.append(className).append(".java");
	String path=sb.toString();
	sources.add(path.substring((workdir+File.separator+name).length()+1));
	if(debug) System.err.println("Bean :"+path);
	PrintWriter out=new PrintWriter(new FileWriter(path));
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

	// Declares one field per column, named by the normalized property name and typed by the
	// current Java type.
	String [] names=getColumnNames();
	String [] types=getColumnJavaTypes();
	for(int i=0;i<names.length;i++)
		out.println(types[i]+" "+names[i]+";");

	// _jbint_updated holds the property names set through setters. getUpdated uses it, and through
	// it the generated set and insertSignificant write only those columns.
	out.println("ArrayList _jbint_updated;");

	out.println("static HashMap idxByName;");
	out.println("static {");
	out.println("\tidxByName=new HashMap();");
	for(int i=0;i<names.length;i++)
		 out.println("\tidxByName.put(\""+names[i]+"\",new Integer("+i+"));");
	out.println("};");
	out.println();

	out.println("static String [] colNames={");
	for(int i=0;i<names.length;i++)
		{
		if(i>0)
			out.print(",");
		out.print('"');
		out.print(names[i]);
		out.print('"');
		}
	out.println("};");
	out.println();

	out.println("static int [] dispSize={");
	for(int i=0;i<names.length;i++)
		{
		if(i>0)
			out.print(",");
			out.print(dispSize.get(i));
		}
	out.println("};");
	out.println();

	out.println("static String [] colTables={"); // left null if not appropriate
	for(int i=0;i<names.length;i++)
	{
		if(i>0)
			out.print(",");
		// For a single table, each entry is the escaped table name. For several tables, the part
		// before the last dot of the raw name is used, and null when there is none.
		if(multiples==false)
		{
			out.print('"');
			if(tableName!=null)
				out.print(StringUtility.escapeChar(tableName, '"', '\\'));
			else if(tables.size()==1)
				out.print(tables.get(0));
			out.print('"');
		}
		else
		{
			String dbcn=(String) dbColNames.get(i);
			int idx=dbcn.lastIndexOf(".");
			if(idx>0)
			{
				out.print('"');
				out.print(dbcn.substring(0,idx));
				out.print('"');
			}
			else
			{
				out.print("null");
			}
		}
	}
	out.println("};");
	out.println();

	out.println("static String [] colLabels={"); // left null if not appropriate
	for(int i=0;i<names.length;i++)
	{
		if(i>0)
			out.print(",");
		// A label that the driver reported as null is written as the literal null, not as a
		// string.
		if(colLabel.get(i)!=null)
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

	for(int i=0;i<names.length;i++)
	{
		out.println("\t@MethodParameterNames(\""+names[i]+"\")");
		out.println("\tpublic void set"+toJavaClass(names[i])+"("+types[i]+" val) {");
		out.println("\t\t"+names[i]+"=val;");
		// Every setter records its property as updated, so partial updates see only fields that
		// were set.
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

	// Returns a column's value only if its setter was called, and null otherwise. An index out of
	// range throws with the text "idx/last", for example 7/4 for five columns.
	out.println("\tpublic Object getUpdated(int idx) {");
	out.println("\t\tswitch(idx) {");
	for(int i=0;i<names.length;i++)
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

	out.println("\tpublic boolean isUpdated() { return _jbint_updated.size()>0; }");
	out.println();

	out.println("\tprivate void update(String field) {");
	out.println("\t\tif(_jbint_updated==null)");
	out.println("\t\t\t_jbint_updated=new ArrayList();");
	out.println("\t\tif(_jbint_updated.contains(field)==false)");
	out.println("\t\t\t_jbint_updated.add(field);");
	out.println("\t}");
	out.println();

	if(primKeyName!=null)
	{

	// A single key returns the field itself. A composite key builds a fresh key bean that is
	// linked back to this record.
	if(primKeyBeanClass==null)
	{
		out.println("\t@MethodReturnName(\""+primKeyName[0]+"\")");
		String pkType=getPrimKeyType();
		out.println("\tpublic "+pkType+" getPrimaryKey() { return "+primKeyName[0]+"; }");
	}
	else
	{
		out.println("\t@MethodReturnName(\""+primKeyBeanClass+"\")");
		out.println("\tpublic "+primKeyBeanClass+" getPrimaryKey() {");
		out.println("\t\t"+primKeyBeanClass+" pk = new "+primKeyBeanClass+"();");
		out.println("\t\tpk.setRecordBean(this);");
		for(int i=0;i<primKeyName.length;i++)
			out.println("\t\tpk.set"+toJavaClass(primKeyName[i])+"("+primKeyName[i]+");");
		out.println("\t\treturn pk;");
		out.println("\t}");
		out.println();
	}

	out.println("\t@MethodParameterNames(\""+packageName+"PrimaryKey\")");
	out.print("\tpublic void setPrimaryKey(");
	if(primKeyBeanClass==null)
	{
		String pkType=getPrimKeyType();
		out.println(pkType+" pk) { "+primKeyName[0]+"=pk; }");
	}
	else
	{
		out.println(primKeyBeanClass+" pk) {");
		for(int i=0;i<primKeyName.length;i++)
			out.println("\t\t"+primKeyName[i]+" = "+"pk.get"+toJavaClass(primKeyName[i])+"();");
		out.println("\t}");
	}
	out.println();

	out.println("\t@MethodInvisible(\"true\")");
	out.print("\tpublic String getPrimaryKeyName() { ");
	// A composite key has no single column name, so the generated method returns null.
	if(primKeyBeanClass!=null)
	{
		out.println("return null; }");
	}
	else
	{
		out.println("return \""+primKeyName[0]+"\"; }");
	}
	out.println();

	} // primKeyName

	out.println("\t@MethodInvisible(\"true\")");
	// reset forgets which fields were set but keeps their values. clear, below, also sets every
	// field to null.
	out.println("\tpublic void reset() {");
	out.println("\t\tif(_jbint_updated!=null)");
	out.println("\t\t\t_jbint_updated.clear();");
	out.println("\t}");
	out.println();

	out.println("\t@MethodInvisible(\"true\")");
	out.println("\tpublic void clear() {");
	out.println("\t\tif(_jbint_updated!=null)");
	out.println("\t\t\t_jbint_updated.clear();");
	for(int i=0;i<names.length;i++)
	{
		out.println("\t\t"+names[i]+"=null;");
	}
	out.println("\t}");
	out.println();

	out.println("\t@MethodInvisible(\"true\")");
	// The copy clones the list of updated names and copies each field reference.
	out.println("\tpublic Object clone() {");
	out.println("\t\t"+className+" copy=new "+className+"();");
	out.println("\t\tcopy._jbint_updated=(ArrayList) _jbint_updated.clone();");
	for(int i=0;i<names.length;i++)
	{
		out.println("\t\tcopy."+names[i]+"="+names[i]+";");
	}
	out.println("\t\treturn copy;");
	out.println("\t}");
	out.println();

	out.println("\t@MethodInvisible(\"true\")");
	out.println("\tpublic String toString() {");
	out.println("\t\tStringBuffer sb=new StringBuffer(\""+className+"=\");");
	for(int i=0;i<names.length;i++)
	{
		out.println("\t\tsb.append(\" "+names[i]+"=\").append("+names[i]+");");
	}
	out.println("\t\tsb.append(\" Updated : \"+_jbint_updated);");
	out.println("\t\treturn sb.toString();");
	out.println("\t}");
	out.println("}");
	out.close();
}


void prepareSess()
{
	// The default list must exist before it is adapted for the wrapper class. Because prepare
	// returns early, the edits below change it in place only once.
	prepare();

	if(preparedSess)
		return;
	preparedSess=true;

	Iterator it=methods.iterator();
	while(it.hasNext())
	{
		EjbMethodDescription md=(EjbMethodDescription) it.next();
		// The wrapper has no create or getContent. Its findByPrimaryKey selects every column and
		// returns the record bean, for example select * from orders where "id"=? and "line"=?, and
		// setContent becomes set.
		if(md.name.equals("create") || md.name.equals("getContent"))
		{
			it.remove();
		}
		else if(md.name.equals("findByPrimaryKey"))
		{
			StringBuffer sb=new StringBuffer("select * from ");
			sb.append(tableName).append(" where ");
			for(int i=0;i<primKeyName.length;i++)
			{
				sb.append(quote);
				sb.append(getDbColumnName(primKeyName[i])).append(quote);
				sb.append("=?");
				if(i<primKeyName.length-1)
					sb.append(" and ");
			}
			md.sql=sb.toString();
			md.retClass=getBeanClassName();
		}
		else if(md.name.equals("setContent"))
			md.name="set";
	}

	String mn=null;
	String sql=null;
	String []ac=null;
	String []an=null;
	String rc=null;
	// The write operations are added only for an insertable table with a key. getMetaData is
	// always added.
	if(insertPermitted && primKeyName!=null)
	{
		mn="insert";
		sql=null;
		ac=new String[1];
		an=new String[1];
		ac[0]=getBeanClassName();
		an[0]=packageName.replace('.','_')+"Bean";
		rc="void";
		String [] names=getColumnNames();
		StringBuffer sb=new StringBuffer("insert into ");
		sb.append(tableName).append(" values (");
		for(int i=0;i<names.length;i++)
		{
			if(i>0)
				sb.append(',');
			sb.append('?');
		}
		sb.append(')');
		sql=sb.toString();
		methods.add(new EjbMethodDescription(mn,sql,ac,an,rc,null));

		mn="setOrInsert";
		sql=null;
		ac=new String[1];
		an=new String[1];
		ac[0]=getBeanClassName();
		an[0]=packageName.replace('.','_')+"Bean";
		rc="void";
		methods.add(new EjbMethodDescription(mn,null,ac,an,rc,null));

		mn="insertOrSet";
		sql=null;
		ac=new String[1];
		an=new String[1];
		ac[0]=getBeanClassName();
		an[0]=packageName.replace('.','_')+"Bean";
		rc="void";
		methods.add(new EjbMethodDescription(mn,null,ac,an,rc,null));

		mn="delete";
		sql=null;		
		if(primKeyBeanClass==null)
		{
			ac=new String[1];
			an=new String[1];
			ac[0]=primKeyClass[0];
			an[0]=primKeyName[0];
		}
		else
		{
			ac=primKeyClass;
			an=primKeyName;
		}
		rc="void";
		methods.add(new EjbMethodDescription(mn,sql,ac,an,rc,null));
	}
	mn="getMetaData";
	sql=null;
	ac=null;
	an=null;
	rc="java.sql.ResultSetMetaData";
	methods.add(new EjbMethodDescription(mn,sql,ac,an,rc,null));
}

public void generateSess() throws IOException 
{
	generateSess(true);
}

public void generateSess(boolean ejb) throws IOException 
{
	prepareSess();

	// The list is reset so that appdesc.xml describes only the methods emitted by this call.
	paramDescriptions=new ArrayList();

	StringBuffer sb=new StringBuffer(workdir);
	sb.append(File.separatorChar);
	sb.append(name);
	StringTokenizer st=new StringTokenizer(packageName,".");
	while(st.hasMoreTokens())
		sb.append(File.separatorChar).append(st.nextToken());
	File dir=new File(sb.toString());
	dir.mkdirs();

	sb.append(File.separatorChar);
	String className=toJavaClass(name);
	className=className+"Sess";
	sb.append(className).append(".java");
	String path=sb.toString();
	sources.add(path.substring((workdir+File.separator+name).length()+1));
	if(debug) System.err.println("LocalGenerator.SessRemote "+path);
	PrintWriter out=new PrintWriter(new FileWriter(path));
	out.println("package "+packageName+";");
	out.println();
	out.println("import java.util.*;");
	out.println("import javax.ejb.*;");
	out.println();
	out.println("import zenvizo.util.MethodParameterNames;");
	out.println("import zenvizo.util.MethodReturnName;");
	out.println("import zenvizo.util.MethodInvisible;");
	out.println("import zenvizo.util.JavaElementTypeMeta;");
	out.println();
	// The interface is named after the bean with Sess added, for example OrdersSess.
	out.println("public interface "+className+" {");
	// Interface fields are implicitly static final, so this declares a null constant of the bean
	// type.
	out.println(getBeanClassName()+" _beanClassName_=null;");
	out.println();

	int msz=methods.size();
	EjbMethodDescription md=null;
	for(int i=0;i<msz;i++)
	{
		if(i>0)
			out.println();
		md=(EjbMethodDescription) methods.get(i);
		// When ejb is false, methods that return a Collection and getMetaData are left out of the
		// interface.
		if(ejb==false && md.retClass.equals("java.util.Collection"))
			continue;
		else if(ejb==false && md.name.equals("getMetaData"))
			;
		else
		{
		generateSessMethod(out,md,true);
		}
	}

	msz=userMethods.size();
	for(int i=0;i<msz;i++)
	{
		if(i>0)
			out.println();
		md=(EjbMethodDescription) userMethods.get(i);
		if(ejb==false && md.retClass.equals("java.util.Collection"))
			continue;
		generateSessMethod(out,md,true);
	}

	out.println("}");
	out.close();

	// The parameter descriptions collected by generateSessMethod go into
	// workdir/name/META-INF/appdesc.xml under the name <name>sess.
	writeJspDescriptor(name+"sess",workdir+File.separator+name+File.separator+"META-INF"+File.separator+"appdesc.xml");
}

public void generateSessEjb() throws IOException 
{
	prepareSess();
	StringBuffer sb=new StringBuffer(workdir);
	sb.append(File.separatorChar);
	sb.append(name);
	StringTokenizer st=new StringTokenizer(packageName,".");
	while(st.hasMoreTokens())
		sb.append(File.separatorChar).append(st.nextToken());
	File dir=new File(sb.toString());
	dir.mkdirs();
	sb.append(File.separatorChar);
	// The class is named after the bean with SqlWrapperPort added, for example
	// OrdersSqlWrapperPort. It extends SqlWrapperBase, which supplies smartQuery, debug, hideError
	// and printException.
	String className=getSqlWrapperClassName();
	sb.append(className).append(".java");
	String path=sb.toString();
	sources.add(path.substring((workdir+File.separator+name).length()+1));
	if(debug) System.err.println("LocalGenerator.SessEjb <"+path+">");
	PrintWriter out=new PrintWriter(new FileWriter(path));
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
	out.println("public class "+className+" extends SqlWrapperBase {");

	// The select is embedded as a Java string literal, so its double quotes are escaped with a
	// backslash.
	out.println("static final String referenceSql=\""+StringUtility.escapeChar(select, '"', '\\')+"\";");

	if(insertPermitted && primKeyName!=null)
	{
		// With escape set, each quote is preceded by a backslash so that it survives inside the
		// literal. For example, the output reads delete from orders where \"id\"=?
		out.print("static final String removeSql=\"delete from "+StringUtility.escapeChar(tableName, '"', '\\')+" where ");
		for(int i=0;i<primKeyName.length;i++)
		{
			if(escape)
				out.print("\\");
			out.print(quote);
			out.print(getDbColumnName(primKeyName[i]));
			if(escape) 
				out.print("\\");
			out.print(quote+"=?");
			if(i<primKeyName.length-1)
				out.print(" and ");
		}
		out.println("\";");
	}

	// Each method with SQL gets a constant named <method>Sql, such as findByPrimaryKeySql. The
	// bodies below refer to these constants, so method names must be distinct.
	for(Iterator it=methods.iterator();it.hasNext();)
	{
		EjbMethodDescription md=(EjbMethodDescription) it.next();
		if(md.sql!=null)
			out.println("static final String "+md.name+"Sql=\""+StringUtility.escapeChar(md.sql, '"', '\\')+"\";");
	}

	for(Iterator it=userMethods.iterator();it.hasNext();)
	{
		EjbMethodDescription md=(EjbMethodDescription) it.next();
		if(md.sql!=null)
			out.println("static final String "+md.name+"Sql=\""+StringUtility.escapeChar(md.sql, '"', '\\')+"\";");
	}
	out.println();

	String [] names=getColumnNames();
	String [] types=getColumnJavaTypes();
	out.println("\t@MethodInvisible(\"true\")");
	out.println("\tpublic boolean initialize() {");

		// If the base class reports that it is already initialized, the generated initialize()
		// returns false and configures nothing a second time.
		out.println("\t\tif(super.initialize()==false)"); 
		out.println("\t\t\treturn false;");

	out.println("\t\ttry {");

	if(debugRuntime)
		out.println("\t\t\tdebug=true;");
	out.println("\t\t\tif(debug)");
	out.println("\t\t\t\tsmartQuery.setDebug(true);");

	if(fetchSize>0)
		out.println("\t\t\tsmartQuery.setMaxFetchSize("+fetchSize+");");
	if(maxRows>0)
		out.println("\t\t\tsmartQuery.setMaxRows("+maxRows+");");
	if(queryTimeout>0)
		out.println("\t\t\tsmartQuery.setQueryTimeout("+queryTimeout+");");

	if(caseDependent)
		out.println("\t\t\tsmartQuery.setCaseDependent(true);");
	if(maxAvailSessions!=-1)
		out.println("\t\t\tsmartQuery.setMaxAvailSessions("+maxAvailSessions+");");
	out.println("\t\t\tsmartQuery.setFindResultClass("+getBeanClassName()+".class);");

	if(debug) System.err.println("Generate ejbCreate types "+javaTypes);
	// For every column, the generated code registers its Java result class under the raw name and
	// maps the property name to the raw name.
	for(int i=0;i<dbColNames.size();i++)
	{
		if(debug) System.err.println("Generate ejbCreate "+dbColNames.get(i)+" type "+javaTypes.get(i));
		out.println("\t\t\tsmartQuery.setColumnResultClass(\""+dbColNames.get(i)+"\",\""+javaTypes.get(i)+"\");");
		out.println("\t\t\tsmartQuery.setPropertyName(\""+colNames.get(i)+"\",\""+dbColNames.get(i)+"\");");
	}
	if(userMethods!=null)
	{
		Iterator userIt=userMethods.iterator();
		while(userIt.hasNext())
		{
			EjbMethodDescription md=(EjbMethodDescription) userIt.next();
			// User finders register their result by SQL text. A named return registers a
			// single-column result class, and a non-Collection return registers a find result
			// class.
			if(md.retClass!=null)
			{
				if(md.retName!=null)
				{
				if(debug) System.err.println("Generate ejbCreate usr "+md.sql+" name "+md.retName+" type "+md.retClass);
				out.println("\t\t\tsmartQuery.setColumnResultClass(\""+StringUtility.escapeChar(md.sql, '"', '\\')+"\",\""+md.retName+"\",\""+md.retClass+"\");");
				}
				else if(md.retClass.equals("java.util.Collection") == false)
				{
				if(debug) System.err.println("Generate ejbCreate usr "+md.sql+" type "+md.retClass);
				out.println("\t\t\tsmartQuery.setFindResultClass(\""+StringUtility.escapeChar(md.sql, '"', '\\')+"\","+md.retClass+".class);");
				}
			}
		}
	}


	out.println("\t\t} catch (Exception ex) {");
		out.println("\t\t\tprintException(ex);");
	out.println("\t\t\tIllegalArgumentException iax=new IllegalArgumentException(ex.toString());");
	out.println("\t\t\tiax.initCause(ex);");
	out.println("\t\t\tthrow iax;");
	out.println("\t\t}");

	out.println("\t\treturn true;");
	out.println("\t}");
	out.println();

	for(Iterator it=methods.iterator();it.hasNext();)
	{
		EjbMethodDescription md=(EjbMethodDescription) it.next();
		// Only the first insert entry is emitted. Arguments follow column order, to match the
		// positional insert SQL. A Date becomes a Timestamp, and a successful insert resets the
		// bean's set-field flags.
		if(md.name.equals("insert"))
		{
			generateSessMethod(out,md,false);
			out.println("\t\tObject [] args=new Object["+names.length+"];");
			out.println("\t\tString [] jtypes=new String["+names.length+"];");
			for(int i=0;i<names.length;i++)
			{
				out.println("\t\targs["+i+"]="+packageName.replace('.','_')+"Bean.get"+toJavaClass(names[i])+"();");
				if(types[i].equals("java.util.Date"))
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
			out.println("\t\t\tif (!hideError)");
			out.println("\t\t\t\tprintException(x);");
			out.println("\t\t\tthrow new IllegalArgumentException(x.toString());");
			out.println("\t\t}");
			out.println("\t}");
			out.println();
			generateInsertSignificant(out);
			break;
		}
	}

	if(insertPermitted && primKeyName!=null)
	{
		// setOrInsert tries an update first and inserts when set throws IllegalArgumentException.
		// hideError stops the failed update being printed, and finally turns it off again.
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

		// insertOrSet does the reverse, inserting first and falling back to set when the insert
		// throws.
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

		out.println("\tpublic void set("+getBeanClassName()+" upd) throws IllegalArgumentException {");
		out.println("\t\tboolean valid=false;");
		out.println("\t\tArrayList args=new ArrayList();");
		out.println("\t\tArrayList jtypes=new ArrayList();");
		// The generated set builds its update from the set fields only. valid records whether one
		// was added, which decides the comma and the "nothing to update" error. For example:
		// update orders set \"qty\"=? where \"id\"=?
		out.println("\t\tStringBuffer sb=new StringBuffer(\"update "+StringUtility.escapeChar(tableName, '"', '\\')+" set \");");
		out.println("\t\tObject val=null;");
		for(int i=0;i<names.length;i++)
		{
		out.println("\t\tval=upd.getUpdated("+i+");");
		out.println("\t\tif(val!=null) {");
		if(i>0)
		{
		out.println("\t\t\tif(valid)");
		out.println("\t\t\t\tsb.append(\", \");");
		}
		out.print("\t\t\tsb.append(\"");
		if(escape)
			out.print("\\");
		out.print(quote+getDbColumnName(names[i]));
		if(escape)
			out.print("\\");
		out.println(quote+"=?\");");
		if(types[i].equals("java.util.Date"))
			out.println("\t\t\tval=new java.sql.Timestamp(((java.util.Date) val).getTime());");
		out.println("\t\t\targs.add(val);");
		out.println("\t\t\tjtypes.add(\""+types[i]+"\");");
		out.println("\t\t\tvalid=true;");
		out.println("\t\t}");
		}
		out.println("\t\tif(valid==false)");
		out.println("\t\t\tthrow new IllegalArgumentException(\"updateContent: nothing to update\");");
		out.print("\t\tsb.append(\" where ");
		for(int i=0;i<primKeyName.length;i++)
		{
			if(escape)
				out.print("\\");
			out.print(quote);
			out.print(getDbColumnName(primKeyName[i]));
			if(escape)
				out.print("\\");
			out.print(quote+"=?");
			if(i<primKeyName.length-1)
				out.print(" and ");
		}
		out.println("\");");
		// Key values are appended after the set values, in key order, to match the where clause.
		// Their JDBC type uses getPrimKeyType, so an imposed type applies.
		for(int i=0;i<primKeyName.length;i++)
		{
			out.println("\t\tval=upd.get"+toJavaClass(primKeyName[i])+"();");
			if(primKeyClass[i].equals("java.util.Date"))
			out.println("\t\t\tval=new java.sql.Timestamp(((java.util.Date) val).getTime());");
			out.println("\t\targs.add(val);");
			out.println("\t\tjtypes.add(\""+getPrimKeyType(i)+"\");");
			// imposed type
		}
		out.println("\t\tInteger upds=null;");
		out.println("\t\ttry {");
		out.println("\t\t\tupds=(Integer)");
		out.println("\t\t\t\tsmartQuery.execSqlStatement(sb.toString(),args.toArray(),(String []) jtypes.toArray(new String[0]));");
		out.println("\t\t} catch (SQLException x) {");
		out.println("\t\t\tif (!hideError)");
		out.println("\t\t\t\tprintException(x);");
		out.println("\t\t\t\tIllegalArgumentException ix=new IllegalArgumentException();");
		out.println("\t\t\tix.initCause(x);");
		out.println("\t\t\tthrow ix;");
		out.println("\t\t}");
		// set succeeds only when exactly one row changed. Zero rows throw, which is the case that
		// sends setOrInsert to insert.
		out.println("\t\tif(upds.intValue()!=1)");
		out.println("\t\t\tthrow new IllegalArgumentException(\"updateContent: failed\");");
		out.println("\t}");
		out.println();

		out.print("\tpublic void delete(");
		if(primKeyBeanClass==null)
			out.print(getPrimKeyType());
		else
			out.print(primKeyBeanFullClass);
		out.println(" pk) throws IllegalArgumentException {");
		out.println("\t\tObject [] args=new Object["+primKeyName.length+"];");
		out.println("\t\tString [] jtypes=new String["+primKeyName.length+"];");
		// A single key passes pk as it is. A composite key reads each column through the key
		// bean's getters, and a Date that is not null becomes a Timestamp.
		if(primKeyBeanClass==null)
		{
			out.println("\t\targs[0]=pk;");
			out.println("\t\tjtypes[0]=\""+getPrimKeyType()+"\";");
		}
		else
		{
			for(int i=0;i<primKeyName.length;i++)
			{
				out.println("\t\targs["+i+"]=pk.get"+toJavaClass(primKeyName[i])+"();");
				if("java.util.Date".equals(primKeyClass[i]))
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
		out.println("\t\t\tIllegalArgumentException ix=new IllegalArgumentException();");
		out.println("\t\t\tix.initCause(x);");
		out.println("\t\t\tthrow ix;");
		out.println("\t\t}");
		// delete accepts any positive count of removed rows and fails only when nothing was
		// removed.
		out.println("\t\tif(upds.intValue()<=0)");
		out.println("\t\t\tthrow new IllegalArgumentException(\"delete: failed\");");
		out.println("\t}");
	}

	// Every user method is emitted here with the same body template as the default finders.
	// findBySelect has no fixed SQL and is written separately below.
	ArrayList finder=new ArrayList();
	for(Iterator it=methods.iterator();it.hasNext();)
	{
		EjbMethodDescription md=(EjbMethodDescription) it.next();
		if(md.name.startsWith("find"))
		{
			if(md.name.equals("findBySelect")==false)
				finder.add(md);
		}
	}
	for(Iterator it=userMethods.iterator();it.hasNext();)
	{
		EjbMethodDescription md=(EjbMethodDescription) it.next();
		finder.add(md);
	}

	for(Iterator it=finder.iterator();it.hasNext();)
	{
	EjbMethodDescription md=(EjbMethodDescription) it.next();
	HashMap used=new HashMap();
	generateSessMethod(out,md,false);
	if(md.argNames==null)
	{
		out.println("\t\tObject [] args=null;");
		out.println("\t\tString [] jtypes=null;");
	}
	else
	{
		out.println("\t\tObject [] args=new Object["+md.argNames.length+"];");
		out.println("\t\tString [] jtypes=new String["+md.argNames.length+"];");
		if(md.name.equals("findByPrimaryKey"))
		{
			if(primKeyBeanClass!=null)
			{
				for(int i=0;i<primKeyName.length;i++)
				{
					String varName=primKeyName[i];
					if(primKeyClass[i].equals("java.util.Date"))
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
				String pkType=getPrimKeyType();
				out.println("\t\tjtypes[0]=\""+pkType+"\";");
			}
		}
		else
		{
			for(int i=0;i<md.argNames.length;i++)
			{
				String varName=null;
				if(md.realArgs==null)
				{
					// A repeated parameter name gets its index added, for example id twice gives
					// id and id1. generateSessMethod names the signature the same way, so the two
					// must change together.
					if(used.get(md.argNames[i])!=null)
						varName=md.argNames[i]+Integer.toString(i);
					else
					{
						varName=md.argNames[i];
						used.put(varName,varName);
					}
				}
				else
					varName=md.realArgs[i];
				if(md.argClasses[i].equals("java.util.Date"))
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
	boolean noResult=false;
	if("void".equals(md.retClass))
		noResult=true;
	else
		out.println("\t\t"+md.retClass+" result=null;");
	out.println("\t\ttry {");
	boolean many=true;
	// findByPrimaryKey and any return type listed in allClasses use execFindOne. Other results use
	// execFindMany, and void results use execSqlStatement.
	if(md.name.equals("findByPrimaryKey") || isOne(md.retClass))
	{
		out.println("\t\t\tObject res = smartQuery.execFindOne("+md.name+"Sql,args,jtypes);");
		many=false;
	}
	else
	{
		if(noResult)
			out.println("\t\t\tsmartQuery.execSqlStatement("+md.name+"Sql,args,jtypes);");
		else
		{
			out.println("\t\t\tObject res = smartQuery.execFindMany("+md.name+"Sql,args,jtypes);");
		}
	}
	if(!noResult)
	{
	out.println("\t\t\tresult=("+md.retClass+") res;");
	if(md.name.startsWith("find"))
	{
	// SQLWarning extends SQLException, so its catch must come first. It is emitted only for find
	// methods that return something.
	out.println("\t\t} catch (SQLWarning x) {");
	out.println("\t\t\tprintException(x);");
	out.println("\t\t\tthrow x;");
	}
	}
	out.println("\t\t} catch (SQLException x) {");
	out.println("\t\t\tprintException(x);");
	out.println("\t\t\tthrow x;");
	out.println("\t\t}");
	if(!noResult)
	{
	// A collection result that is empty comes back as null. A single result comes back as it is,
	// or as null.
	if(many)
		out.println("\t\tif(result!=null && result.isEmpty()==false) {");
	else
		out.println("\t\tif(result!=null) {");
	out.println("\t\t\treturn result;");
	out.println("\t\t}");
	out.println("\t\treturn null;");
	}
	out.println("\t}");
	out.println();
	}

	for(Iterator it=methods.iterator();it.hasNext();)
	{
		EjbMethodDescription md=(EjbMethodDescription) it.next();
		if(!md.name.equals("findBySelect"))
			continue;
		out.println("\t@JavaElementTypeMeta(\""+packageName+"."+getBeanClassName()+"\")");
		out.println("\tpublic java.util.Collection findBySelect(String sql) throws Exception {");
		out.println("\t\tCollection col = null;");
		out.println("\t\ttry {");
		out.println("\t\t\tcol = (Collection) smartQuery.execFindMany(sql,null,null);");
		out.println("\t\t} catch (Exception ex) {");
		out.println("\t\t\tthrow ex;");
		out.println("\t\t}");
		// Unlike the other finders, findBySelect throws ObjectNotFoundException when no row
		// matches.
		out.println("\t\tif(col.isEmpty()==false)");
		out.println("\t\t\treturn col;");
		out.println("\t\tthrow new ObjectNotFoundException (\"No rows found for \"+sql);");
		out.println("\t}");
		out.println();
		break;
	}

	out.println("\t@MethodInvisible(\"true\")");
	out.println("\tpublic ResultSetMetaData getMetaData() {");
	out.println("\t\treturn "+getBeanClassName()+".getMetaData();");
	out.println("\t}");
	out.println();
	out.println("}");
	out.close();
}

public void generateSessMethod(PrintWriter out,EjbMethodDescription md,boolean intf)
{
	HashMap used=new HashMap();
	// Key methods take one parameter named pk, either the key bean or the single key type. In the
	// single case, argClasses is also set to that type.
	if(md.name.equals("findByPrimaryKey") || md.name.equals("delete"))
	{
		out.println("\t@MethodParameterNames(\""+packageName+"PrimaryKey\")");
		if(!md.name.equals("delete"))
			out.println("\t@MethodReturnName(\""+md.retClass+"Result\")");
		out.print("\tpublic "+md.retClass+" "+md.name+"(");
		if(primKeyBeanClass!=null)
			out.print(primKeyBeanClass+" pk");
		else
		{
			String pkType=getPrimKeyType();
			out.print(pkType+" pk");
			md.argClasses=new String[1];
			md.argClasses[0]=pkType;
		}
	}
	else
	{
		if(md.argClasses!=null && md.argClasses.length>0)
		{
			HashMap usedNames=new HashMap();
			out.print("\t@MethodParameterNames(\"");
			for(int i=0;i<md.argClasses.length;i++)
			{
				// Parameter names come from realArgs, then argNames, then p0, p1 and so on. A
				// repeated name gets its index added only when realArgs is null, and is omitted
				// otherwise.
				String pn=null;
				if(md.realArgs!=null)
					pn=md.realArgs[i];
				else if(md.argNames!=null)
					pn=md.argNames[i];
				else
					pn="p"+Integer.toString(i);
				if(usedNames.get(pn)!=null)
				{
					if(md.realArgs==null)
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
		if(md.retClass.equals("void")==false && !(md.name.equals("getMetaData")))
			out.println("\t@MethodReturnName(\""+md.name+"Result\")");
		if(md.name.equals("getMetaData"))
			out.println("\t@MethodInvisible(\"true\")");
		if("java.util.Collection".equals(md.retClass))
			out.println("\t@JavaElementTypeMeta(\""+packageName+"."+getBeanClassName()+"\")");
		out.print("\tpublic "+md.retClass+" "+md.name+"(");
		for(int i=0;md.argClasses!=null && i<md.argClasses.length;i++)
		{
			String pn=null;
			if(md.realArgs!=null)
				pn=md.realArgs[i];
			else if(md.argNames!=null)
				pn=md.argNames[i];
			else
				pn="p"+Integer.toString(i);
			if(used.get(pn)!=null)
			{
				if(md.realArgs==null)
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

	// Find and get methods declare Exception. set, insert, delete, setOrInsert and insertOrSet
	// declare IllegalArgumentException, and anything else declares Exception.
	boolean thr=true;
	if(md.name.startsWith("find"))
		out.print(") throws Exception");
	else if(md.name.startsWith("get"))
		out.print(") throws Exception");
	else if(md.name.equals("set"))
		out.print(") throws IllegalArgumentException");
	else if(md.name.equals("insert"))
		out.print(") throws IllegalArgumentException");
	else if(md.name.equals("delete"))
		out.print(") throws IllegalArgumentException");
	else if(md.name.equals("setOrInsert"))
		out.print(") throws IllegalArgumentException");
	else if(md.name.equals("insertOrSet"))
		out.print(") throws IllegalArgumentException");
	else 
	{
	out.print(") throws Exception");
	thr=false;
	}
	// In an interface the signature also declares RemoteException and ends with ';'. In a class it
	// opens a body, which the caller then writes and closes.
	if(intf)
		if(md.name.startsWith("get")==false &&  thr)
			out.println(", java.rmi.RemoteException;");
		else
			out.println(", java.rmi.RemoteException;");
	else
		out.println(" {");

	// Each emitted method is recorded here for writeJspDescriptor.
	ParamDescription pd=new ParamDescription();
	pd.setMethod(md.name);
	pd.setParam(md.argNames);
	pd.setReturnedName(md.retName);
	paramDescriptions.add(pd);
}


public void generateEjbDescription() throws Exception
{
	prepare();
	StringBuffer sb=new StringBuffer(workdir);
	sb.append(File.separatorChar);
	sb.append(name);
	sb.append(File.separatorChar);
	// generate.xml goes into the package directory, workdir/name/<package dirs>, where it is
	// copied and cleaned up with the sources.
	sb.append(packageName.replace('.',File.separatorChar));

	File dir=new File(sb.toString());
	dir.mkdirs();

	sb.append(File.separatorChar).append("generate.xml");
	if(debug) System.err.println("EjbDescription "+sb.toString());
	FileOutputStream out=new FileOutputStream(sb.toString());
	EjbDescr descr=new EjbDescr();
	descr.setName(name);
	descr.setSourceType(srcType);
	descr.setSchema(descrSchema);
	descr.setCatalog(descrCata);
	descr.setPackageName(packageName);
	// A table is stored as its bare name, with catalog and schema saved separately, so
	// ejbCreate(EjbDescr) can qualify it again. A select is stored as its original text.
	if(originalTable.toLowerCase().startsWith("select")==false)
		descr.setTable(originalTableName);
	else
		descr.setTable(originalTable);
	descr.setCaseDep(caseDependent);
	descr.setDataSource(dataSourceJndi);
	descr.setProtocol(protocols);	
	descr.setPrimaryKey(primKeyName);
	descr.setJdbcResource(jdbcResource);
	descr.setQuote(quote);

	if(userMethods.size()>0)
	{
		FindMethod [] fmet=new FindMethod[userMethods.size()];
		int i=0;
		for(Iterator it=userMethods.iterator();it.hasNext();)
		{
			EjbMethodDescription md=(EjbMethodDescription) it.next();
			fmet[i]=new FindMethod();
			fmet[i].setName(md.name);
			fmet[i].setSelect(md.sql);
			fmet[i].setReturns(md.retClass);
			// A user method without real parameter names saves its plain column list. Otherwise
			// each column is saved paired with its parameter name.
			if(md.realArgs==null)
				fmet[i].setParam(md.origParam);
			else
			{
				ParamDescr [] pd=new ParamDescr[md.realArgs.length];
				for(int j=0;j<pd.length;j++)
				{
					pd[j]=new ParamDescr();
					pd[j].setColumnName(md.origParam[j]);
					pd[j].setParamName(md.realArgs[j]);
				}
				fmet[i].setParamDescr(pd);
			}
			i++;
		}
		descr.setFindMethod(fmet);
	}
	descr.setFetchSize(fetchSize);
	descr.setMaxRows(maxRows);
	descr.setTimeout(queryTimeout);
	descr.setMaxAvailSessions(maxAvailSessions);

	if(userColumnTypes.size()>0)
	{
		descr.setColumnType((ColumnType []) userColumnTypes.toArray(new ColumnType[0]));
	}

	// The EjbDescr is written as XML with the root element ejb-descr, the same type that main
	// reads back with XMLJava.
	JavaXML jconv=new JavaXML("ejb-descr");
	jconv.setFormat("class-comments=false");
	jconv.setFormat("allow-java-encodings=false");
	String sxml=(String) jconv.convert(descr);
	out.write(sxml.getBytes());
	out.close();
}

@Override
public HashMap generate() throws Exception
{
	// The bean is written first, because the wrapper refers to it. All sources are then compiled
	// together, and copying runs last. The connection is closed only when every step before it
	// returned normally.
	generateBean();
	generateSessEjb();
	generateEjbDescription();
	generateDescription();
	HashMap errors=compile();
	copyFilesToDest();
	try
	{
		con.close();
	}
	catch(Exception x)
	{
		x.printStackTrace();
	}
	return(errors);
}

public HashMap compile() throws IOException
{
	Javac5 comp=new Javac5();
	StringBuffer sb=new StringBuffer(workdir);
	sb.append(File.separatorChar).append(name).append(File.separatorChar);

	ClassLoader cl=this.getClass().getClassLoader();
	// The classpath joins the loader's URLs, java.class.path and workdir/name. With workdir/name
	// on it, the generated classes can see one another.
	URL[] urls=cl instanceof URLClassLoader ? ((URLClassLoader) cl).getURLs() : new URL[0];
	StringBuffer cp=new StringBuffer();
	for(int i=0;i<urls.length;i++)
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
	HashMap errorMess=new HashMap();
	for(Iterator it=sources.iterator();it.hasNext();)
	{
		String source=(String) it.next();
		if(debug) System.err.println("LocalGenerator.javac:"+source);
		// The map holds null for a source that compiled, and the compiler's messages otherwise.
		if(comp.compile(sb.toString()+source))
			errorMess.put(source,null);
		else
			errorMess.put(source,comp.getErrors());
	}

	for(Iterator errIt=errorMess.keySet().iterator(); errIt.hasNext();)
	{
	String source=(String) errIt.next();
	String [] errs=(String []) errorMess.get(source);
	if(errs!=null)
	{
		System.err.println(source);
		for(int i=0;i<errs.length;i++)
		{
			System.err.println("\t"+errs[i]);
			// Any message containing "error:" aborts with IllegalArgumentException. Other messages
			// are only printed.
			if(errs[i].indexOf("error:")!=-1)
				throw(new IllegalArgumentException(errs[i]));
		}
	}
	}
	return(errorMess);
}


public void copyFilesToDest() throws Exception
{
	// Nothing is copied while destdir is null. Otherwise workdir/name is copied into destdir/name,
	// and removed afterwards when cleanup is on.
	if(destdir==null)
		return;
	StringBuffer sb=new StringBuffer(workdir);
	sb.append(File.separatorChar).append(name);
	File srcDir=new File(sb.toString());
	sb=new StringBuffer(destdir);
	sb.append(File.separatorChar).append(name);
	File destDir=new File(sb.toString());
	FileUtility.CopyDirContent(srcDir,destDir,true,true);
	if(getCleanup())
	{
		try
		{
			FileUtility.RemoveDirectory(srcDir,false,true);
		}
		catch(Exception e)
		{
		}
	}
}

// Removes the whole workdir/name tree and ignores any failure.
public void doCleanup()
{
	try
	{
		StringBuffer sb=new StringBuffer(workdir);
		sb.append(File.separatorChar).append(name);
		String dir=sb.toString();
		FileUtility.RemoveDirectory(new File(dir),false,true);
	}
	catch(Exception e)
	{
	}
}


void generateMethod(PrintWriter out,EjbMethodDescription md,boolean intf)
{
	boolean beanFind=false;
	// A composite-key find takes a single pk argument of the key bean class instead of one
	// argument per column.
	if(md.name.equals("findByPrimaryKey") && primKeyBeanClass!=null)
		beanFind=true;
	{
		if("java.util.Collection".equals(md.retClass))
			out.println("\t@JavaElementTypeMeta(\""+packageName+"."+getBeanClassName()+"\")");
		// In an implementation, create and find methods get an ejb prefix, so findByPrimaryKey
		// becomes ejbFindByPrimaryKey. In an interface, create and findByPrimaryKey return the
		// class named after the bean.
		if (((intf || isBusiness(md))==false))
		{
			if(isBusiness(md)==false)
				out.print("\tpublic "+md.retClass+" ejb"+toJavaClass(md.name)+"(");
		}
		else
		{
			if(md.name.equals("create") || md.name.equals("findByPrimaryKey"))
				out.print("\tpublic "+toJavaClass(name));
			else
				out.print("\tpublic "+md.retClass);
			out.print(" "+md.name+"(");
		}
	}

	HashMap used=new HashMap();

	if(beanFind)
		out.print(primKeyBeanClass+" pk");
	else if(md.argClasses!=null)
	{
		for(int i=0;i<md.argClasses.length;i++)
		{
			String pn=null;
			if(md.realArgs!=null)
				pn=md.realArgs[i];
			else if(md.argNames!=null)
				pn=md.argNames[i];
			else
				pn="p"+Integer.toString(i);
			if(used.get(pn)!=null)
			{
				if(md.realArgs==null)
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

	// find declares Exception, set declares IllegalArgumentException and create declares
	// CreateException. get and every other method declare nothing.
	boolean thr=false;
	if(md.name.startsWith("find"))
		out.print(") throws Exception");
	else if(md.name.startsWith("get"))
	{
		thr=true;
		out.print(")");
	}
	else if(md.name.startsWith("set"))
		out.print(") throws IllegalArgumentException");
	else if(md.name.equals("create"))
		out.print(") throws CreateException");
	else 
	{
		thr=true;
		out.print(")");
	}
	if (intf)
		if (md.name.startsWith("get")==false &&  thr==false)
			out.println(";");
		else
			out.println(";");
	else
		out.println(" {");

	ParamDescription pd=new ParamDescription();
	pd.setMethod(md.name);
	pd.setParam(md.argNames);
	pd.setReturnedName(md.retName);
	paramDescriptions.add(pd);
}


// Treats every method except create and the find methods as a business method.
boolean isBusiness(EjbMethodDescription md) 
{
	if(md.name.equals("create"))
		return(false);
	if(md.name.startsWith("find"))
		return(false);
	return(true);
}

// Class names are built from the capitalized bean name. For example, orders gives OrdersBean,
// OrdersSqlWrapperPort and OrdersHomeDescription.
String getBeanClassName() 
{
	StringBuffer csb=new StringBuffer();
	csb.append(toJavaClass(name));
	csb.append("Bean");
	return(csb.toString());
}

String getSqlWrapperClassName() 
{
	StringBuilder csb=new StringBuilder();
	csb.append(toJavaClass(name));
	csb.append("SqlWrapperPort");
	return(csb.toString());
}

public String getPortClass() 
{
	StringBuilder csb=new StringBuilder(packageName);
	csb.append('.').append(getSqlWrapperClassName());
	return(csb.toString());
}

// Capitalizes only the first character, so order_line becomes Order_line. The input must not be
// empty.
String toJavaClass(String cl) 
{
	StringBuffer sb=new StringBuffer();
	sb.append(Character.toUpperCase(cl.charAt(0)));
	sb.append(cl.substring(1));
	return(sb.toString());
}

// Only exact names from allClasses pass. java.lang.String is accepted, while String or
// java.math.BigDecimal throws IllegalArgumentException.
void checkClass(String cl) 
{
	boolean ok=false;
	for(int i=0;i<allClasses.length;i++)
	{
		if(allClasses[i].equals(cl))
			{
			ok=true;
			break;
			}
	}
	if(ok==false)
		throw(new IllegalArgumentException(cl+" : type not supported"));
}

boolean isPrimitive(String type) 
{
	for(int i=0;i<primTypes.length;i++)
	{
		if(primTypes[i].equals(type))
			return(true);
	}
	return(false);
}

// Any type in allClasses counts as a single value, so a finder returning it uses execFindOne.
boolean isOne(String type)
{
	for(int i=0;i<allClasses.length;i++)
	{
		if(allClasses[i].equals(type))
			return(true);
	}
	return(false);
}

private String getJavaType(String par,EjbDescr ejbDescr) throws Exception
{
	StringBuffer sb=null;
	if(debug) System.err.println(" GetJavaType (by name) tableName "+tableName+" multi "+multiples+" par "+par);
	// For a single table, every column of that table is read and any qualifier is dropped from
	// par.
	if(tableName!=null)
	{
		sb=new StringBuffer("select * from ");
		sb.append(tableName);
		int dot=par.indexOf(".");
		if(dot!=-1)
			par=par.substring(dot+1); // do not normalize par
	}
	else if(multiples)
	{
	int dot=par.indexOf(".");
	if(debug) System.err.println(" GetJavaType dot "+dot);
	if(dot==-1)
		return(null);
	String tbl=par.substring(0,dot);
	boolean found=false;
	for(int i=0;i<tables.size() && !found;i++)
	{
		if(debug) System.err.println("\tsearch table "+tbl.toLowerCase()+" in  table "+((String) tables.get(i)).toLowerCase());
		String tn=(String)tables.get(i);
		dot=tn.indexOf(".");
		if(dot!=-1)
			tn=tn.substring(dot+1); // do not normalize tn
		if(debug) System.err.println("\t\tcompare "+tbl.toLowerCase()+" to "+tn.toLowerCase());
		found=tbl.toLowerCase().equals((tn.toLowerCase()));
		if(found)
			break;
	}
	if(debug && !found) System.err.println("\tKO search table returns null");
	if(!found)
		return(null);
	dot=par.indexOf(".");
	par=par.substring(dot+1);
	sb=new StringBuffer("select * from ");
	sb.append(tbl);
	}
	if (sb==null)
		return(null);

	String request=sb.toString();
	if(debug) System.err.println("\tSelect command ["+request+"] par "+par);
	PreparedStatement ps=null;
	ResultSet rs=null;
	try
	{
			ps=con.prepareStatement(request,ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY); 
			ResultSetMetaData metaData=ps.getMetaData();
			int cols=metaData.getColumnCount();
			String param;
			// Names are compared in upper case unless the descriptor is case dependent. The first
			// column that matches returns its mapped Java type, and null is returned when none
			// matches.
			if(ejbDescr.getCaseDep())
				param=par;
			else
				param=par.toUpperCase();
			for(int i=0;i<cols;i++)
			{
				String colName;
				if(ejbDescr.getCaseDep())
					colName=metaData.getColumnName(i+1);
				else
					colName=metaData.getColumnName(i+1).toUpperCase();
				if(debug) System.err.println("\tcol "+colName+" par "+param);
				if(param.equals(colName)) // do not normalize colName
				{
					String className=metaData.getColumnClassName(i+1);
					int scale=metaData.getScale(i+1);
					int prec=metaData.getPrecision(i+1);
					if(debug) System.err.println("\tType class "+className+" scale "+scale+" prec "+prec);
					return(TypeMap.getJavaClassName(className,prec,scale));
				}
			}
			return(null);
	}
	catch(SQLException x)
	{
		x.printStackTrace();
		throw(x);
	}
	finally
	{
		try
		{
			rs.close();
		}
		catch(Exception e){}
		try
		{
			ps.close();
		}
		catch(Exception e){}
	}
}


private String getJavaType(String par, String request,EjbDescr ejbDescr) throws Exception
{
	if(debug) System.err.println(" GetJavaType (by index)  multi "+multiples+" par "+par+" sql "+request);
	PreparedStatement ps=null;

	try
	{
			// The number after param_ is the 1-based parameter index. For example, param_2 reads
			// the type of the second ?. A suffix that is not a number throws
			// NumberFormatException.
			int idx=Integer.parseInt(par.substring("param_".length()));
			ps=con.prepareStatement(request,ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY); 
			ParameterMetaData metaData=ps.getParameterMetaData();

			String className=metaData.getParameterClassName(idx);
			int scale=metaData.getScale(idx);
			int prec=metaData.getPrecision(idx);
			if(debug) System.err.println("\t"+par+" idx "+idx+" Type class "+className+" scale "+scale+" prec "+prec);


			if(debug) 
			{
				System.err.println("metaData parameters ("+metaData.getParameterCount()+") :");
				for(int i=1;i<metaData.getParameterCount()+1;++i)
				{
					System.err.println("\t"+i+"  className:"+metaData.getParameterClassName(i)+" type:"+metaData.getParameterType(i)+" typeName:"+metaData.getParameterTypeName(i)+" precision:"+metaData.getPrecision(i)+" scale:"+metaData.getScale(i));
				}
			}

			return(TypeMap.getJavaClassName(className,prec,scale));

	}
	catch(Exception x)
	{
		x.printStackTrace();
		throw(x);
	}
	finally
	{
		try
		{
			ps.close();
		}
		catch(Exception e){}
	}
}

// Drops everything up to the first dot, then normalizes. For example, orders.qty gives the
// normalized qty.
String getParName(String par)
{
	int dot=par.indexOf(".");
	if(dot!=-1)
		par=par.substring(dot+1);	
	return(SmartQuery.normalizeColName(par));
}

// Returns the current Java type of a normalized column, including any override, or null when no
// column has that name.
String getImposedType(String name) 
{
	String[] names=getColumnNames();
	String[] types=getColumnJavaTypes();
	int i=0;
	for(;i<names.length;i++)
	{
		if(name.equals(names[i]))
			return(types[i]);
	}
	return(null);
}

public static void main(String [] args) throws Exception
{
	LocalGenerator generator=new LocalGenerator();
	if(args.length==0)
		throw(new IllegalArgumentException("Syntax : gen file"));

	String whichSource=null;
	// The optional second argument is passed to prepareEnv to choose the source.
	if(args.length>1)
		whichSource=args[1];

	byte [] xml=FileContent.getContent(args[0]);
	XMLJava conv=new XMLJava();
	// The package mapping lets the XML root resolve to classes in zenvizo.sql, and anything other
	// than an EjbDescr is rejected.
	conv.setFormat("package.1=zenvizo.sql");
	Object descr=conv.convert(xml);
	if(descr instanceof EjbDescr)
	{
		EjbDescr ent=(EjbDescr) descr;
		driverProperties=new Properties();
		// prepareEnv returns either a DataSource or a Driver. For a driver, the URL is taken out
		// of the properties so that it is not sent to connect as a connection property.
		Object o =prepareEnv(ent.getJdbcResource(),whichSource,driverProperties);
		if (o instanceof DataSource)
			existingDataSource=(DataSource) o;
		else
		{
			existingDriver=(Driver) o;
			driverUrl=(String) driverProperties.remove("driver-url");
		}
		generator.ejbCreate(ent);
		generator.generate();
	}
	else
		throw(new IllegalArgumentException(descr.getClass().getName()));
}

private void writeJspDescriptor(String ejbName,String fileName) throws IOException
{
	BeanDescription bd=new BeanDescription();
	bd.setEjbName(ejbName);
	bd.setParamDescription((ParamDescription [])paramDescriptions.toArray(new ParamDescription[paramDescriptions.size()])); 

	ApplicationDescription appDesc=null;
	try
	{
		// A missing or unreadable file starts an empty description. The entry with the same bean
		// name is replaced, and otherwise the new one is appended, so other beans' entries
		// survive.
		appDesc=(ApplicationDescription) FileUtility.ReadFromXml(new File(fileName),new ApplicationDescription());	
	}
	catch(Exception e)
	{
	}	
	if(appDesc==null)
		appDesc=new ApplicationDescription();
	BeanDescription [] bdt=appDesc.getBeanDescription();
	int idx=-1;
	for(int i=0;bdt!=null&&i<bdt.length;i++)
	{
		if(ejbName.equals(bdt[i].getEjbName()))
		{
			idx=i;
			break;
		}
	}
	if(idx!=-1)
		bdt[idx]=bd;
	else
 	{
		int len=1;
		if(bdt!=null)
			len+=bdt.length;
		BeanDescription [] tmp=new BeanDescription[len];
		for(int i=0;bdt!=null&&i<bdt.length;i++)
			tmp[i]=bdt[i];
		tmp[len-1]=bd;
		appDesc.setBeanDescription(tmp);
 	}

	JavaXML j2x=new JavaXML();
	j2x.setFormat("class-comments=false");
	j2x.setFormat("allow-java-encodings=false");
	j2x.setFormat("indent=2");
	String xml=(String) j2x.convert(appDesc,null);
	File fp=new File(fileName);
	File dir=fp.getParentFile();
	dir.mkdirs();
	FileUtility.WriteFile(fileName,xml);
}

private void addDescription(String className,EjbMethodDescription md) 
{
	if(md.argClasses==null)
		return;
	HashMap used=new HashMap();
	StringBuffer sb=new StringBuffer("static String[] ");
	// Builds one constant line. For example, package a.b, class X, method find and parameters id,
	// id give: static String[] a_b_X_find={"id", "id1"};
	sb.append(packageName.replace('.','_')).append("_").append(className).append("_").append(md.name).append("={");
	for(int i=0;i<md.argClasses.length;i++)
	{
		String pn=null;
		if(md.realArgs!=null)
			pn=md.realArgs[i];
		else if(md.argNames!=null)
			pn=md.argNames[i];
		else
			pn="p"+Integer.toString(i);
		if(used.get(pn)!=null)
		{
		if(md.realArgs==null)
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
	if(debug) System.err.println("==> "+sb.toString());
}

String getDescriptionClassName() 
{
	StringBuffer csb=new StringBuffer();
	csb.append(toJavaClass(name));
	csb.append("HomeDescription");
	return(csb.toString());
}

String getPrimKeyType() 
{
	return(getPrimKeyType(0));
}

String getPrimKeyType(int which) 
{
	String [] names=getColumnNames();
	String [] types=getColumnJavaTypes();
	// Starts from the type recorded by setPrimaryKey and prefers the column's current type, so a
	// later setColumnJavaType changes the key type too.
	String pkType=primKeyClass[which];
	for(int i=0;i<names.length;i++)
	{
		if(names[i].equals(primKeyName[which]))
		{
			pkType=types[i];
			break;
		}
	}
	return(pkType);
}

void generateDescription() throws IOException
{	
	// Nothing is written unless addDescription has produced lines. The result is an interface
	// holding those constants.
	if(description.size()==0)
		return;
	StringBuffer sb=new StringBuffer(workdir);
	sb.append(File.separatorChar);
	sb.append(name);
	StringTokenizer st=new StringTokenizer(packageName,".");
	while(st.hasMoreTokens())
		sb.append(File.separatorChar).append(st.nextToken());
	File dir=new File(sb.toString());
	dir.mkdirs();
	sb.append(File.separatorChar);
	String className=getDescriptionClassName();
	sb.append(className).append(".java");
	String path=sb.toString();
	sources.add(path.substring((workdir+File.separator+name).length()+1));
	PrintWriter out=new PrintWriter(new FileWriter(path));
	out.println("package "+packageName+";");
	out.println();
	out.println("public interface "+className+" {");
	for(int i=0;i<description.size();i++)
	{
		out.println(description.get(i));
	}
	out.println("}");
	out.close();
}

// Only a name that starts with the quote is changed, and then every occurrence of the first quote
// character is removed. For example, "Order Id" gives Order Id.
private String unQuote(String what)
{
	if(quote==null || quote.length()==0)
		return(what);
	if(what.startsWith(quote)==false)
		return(what);
	char cq=quote.charAt(0);
	StringBuilder sb=new StringBuilder();
	int len=what.length();
	for(int i=0;i<len;i++)
	{
		if(what.charAt(i)!=cq)
			sb.append(what.charAt(i));
	}
	return(sb.toString());
}

private void parseSelectPreparedStatement(String select)
{
	PreparedStatement ps=null;
	ResultSet rs=null;

	try
	{
		// Opens the connection and keeps the statement metadata in metaData. The distinct
		// non-empty table names of the columns go into tables, which the caller must have created.
		createConnection();
		if(debug) System.err.println("LocalGenerator.parseSelectPreparedStatement "+select);
		ps=con.prepareStatement(select,ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY); 
		rs=executeIfNeeded(ps);
		if(rs==null)
			metaData=ps.getMetaData();
		else
			metaData=rs.getMetaData();
		int cols=metaData.getColumnCount();
		for(int i=0;i<cols;i++)
		{
			String tbl=metaData.getTableName(i+1);
			if(tbl==null)
				tbl="";
			if(debug) System.err.println("\t\t\tCol "+metaData.getColumnName(i+1)+" Table ["+tbl+"]");
			if( tbl.length()>0 && ! tables.contains(tbl))
			{
				tables.add(tbl);
				if(debug) System.err.println("\t\t\t\tAdd table ["+tbl+"]");
			}
		}
	}
	catch(Exception ex)
	{
		ex.printStackTrace();
		IllegalArgumentException iax=new IllegalArgumentException("Exception in parseSelectPreparedStatement : "+ex.toString());
		iax.initCause(ex);
		throw iax;
	}
	finally
	{
		try{
				if(rs!=null)rs.close();
			} catch(Exception e) 
			{
			}
		try
		{
			ps.close();
		}
		catch(Exception e)
		{
		}
	}
}

private void parseSelect(String select)
{
	// Splits on blanks and commas, and collects tokens after "from" until "where" or a token
	// starting with "(". For example, select a from t1, t2 where x gives t1 and t2.
	StringTokenizer st=new StringTokenizer(select," \t\n\r,");
	if(debug) System.err.println("LocalGenerator.parseSelect "+select);
	while(st.hasMoreTokens())
	{
	String tok=st.nextToken();
	if(tok.compareToIgnoreCase("from")==0)
	{
		if(debug) System.err.println("\tfrom");
		select.substring(select.indexOf(tok)+4);
		while(st.hasMoreTokens())
		{
			tok=st.nextToken();
			if(debug) System.err.println("\t\t"+tok);
			if(tok.compareToIgnoreCase("where")==0)
				break;
			if(tok.startsWith("("))
				break;
			if(tables.contains(tok)==false)
			{
 				tables.add(tok);
				if(debug) System.err.println("\t\t\tadd table ["+tok+"]");
			}
		}
	}
	}
}

private Connection createConnection() throws NamingException,SQLException 
{
	// Reuses a connection that is still open. A new connection also resets workdir, from the JNDI
	// name or else java.io.tmpdir, and sets destdir to the same path.
	if(con!=null && con.isClosed()==false)
		return(con);

	InitialContext ic=new InitialContext();
	try
	{
	workdir=(String) ic.lookup("java:/comp/env/workdir");
	}
	catch(Exception x)
	{
	workdir=System.getProperty("java.io.tmpdir");
	}
	destdir=workdir;
	// Sources are tried in order: the static data source, then the static driver, then a JNDI
	// lookup of dbName. VendorAdapter adjusts each one before connecting.
	if(existingDataSource!=null)
	{
		String cname=existingDataSource.getClass().getName();
		if(debug) System.err.println("LocalGenerator.createConnection "+cname);
		VendorAdapter.adaptDataSource(existingDataSource,null);


		con=existingDataSource.getConnection();
	}
	else if(existingDriver!=null)
	{
		String cname=existingDriver.getClass().getName();
		VendorAdapter.adaptDataSource(existingDriver,driverProperties);
		if(debug)
		{
			System.err.println("LocalGenerator.createConnection "+cname);
			System.err.println("\tdriverUrl="+driverUrl);
			System.err.println("\tdriverProperties:");
			if (driverProperties !=null) 
			{
				Iterator iter=driverProperties.entrySet().iterator();
				while(iter.hasNext())
				{
					Map.Entry entry=(Map.Entry) iter.next();
					Object value=entry.getValue();
					// never log passwords
					if(String.valueOf(entry.getKey()).toLowerCase().indexOf("password")!=-1)
						value="****";
					System.err.println("\t\t<"+entry.getKey()+">=<"+value+">");
				}
			}
			else
				System.err.println("\t\tnull");
		}

		con=existingDriver.connect(driverUrl,driverProperties);
	}
	else
	{
		DataSource ds=(DataSource) ic.lookup(dbName);
		String cname=ds.getClass().getName();
		if(debug) System.err.println("LocalGenerator.createConnection jndi "+dbName+" "+cname);
		VendorAdapter.adaptDataSource(ds,null);
		con=ds.getConnection();
	}
	return(con);
}

	private ResultSet executeIfNeeded(PreparedStatement ps) throws SQLException
	{
		return(executeIfNeeded(ps,con,debug));
	}

	public static ResultSet executeIfNeeded(PreparedStatement ps,Connection con,boolean debug) throws SQLException 
	{
		String cname=con.getClass().getName();
		int v=-1;
		try
		{
			v=con.getMetaData().getDriverMajorVersion();
		}
		catch(Exception e){}

		if(debug) System.err.println("LocalGenerator.executeIfNeeded "+cname+" (Driver major version:"+v+")");
		// Drivers are chosen by class package and major version. A version that cannot be read
		// stays -1, which counts as older. For example, an Oracle driver at version 11 executes,
		// while version 12 does not.
		if(	(cname.indexOf(".microsoft.sqlserver.jdbc.") > 0 && v < 6 )|| 
			(cname.indexOf(".jtds.jdbc.") > 0 )|| 
			(cname.indexOf("oracle.jdbc.") >= 0 && v < 12) || 
			(cname.indexOf("com.ibm.as400.access.") >= 0 )
		)
		{ //sqlserver needs prepared statements to be executed before meta data is accessible
			ParameterMetaData metaData=ps.getParameterMetaData();
			int count=metaData.getParameterCount();
			if(debug) System.err.println("\tset parameters "+count);
			// Every parameter is bound to null, typed when the driver reports a type, so that the
			// query can run just to fill the metadata.
			for(int i=0;i<count;i++)
			{
				try
				{
					int type=metaData.getParameterType(i+1);
					ps.setNull(i+1,type);
					if(debug) System.err.println("\t\tsetNull "+(i+1)+" type "+type);
				}
				catch(SQLException e)
				{
					// parameter type not available: bind an untyped null
					ps.setObject(i+1,null);
					if(debug) 
					{
						System.err.println("\t\t"+e.getMessage());
						System.err.println("\t\tsetObject null "+(i+1));
					}
				}
			}
			// The caller owns the returned ResultSet and must close it. null means the statement's
			// own metadata can be used.
			return(ps.executeQuery());
		}
		return(null);
	}


public void setPackageName(String val) 
{
	packageName=val;
}

public void setName(String val) 
{
	name=val;
}

public void setTableName(String val) 
{
	tableName=val;
}

public void setDebug(boolean how) 
{
	debug=how;
}

public void ejbPassivate() {
 }
public void ejbRemove()
{
	// Does nothing without a connection. If close fails, the error is ignored and con keeps its
	// reference.
	if(con==null)
		return;
	try
	{
		con.close();
		con=null;
	}
	catch(Exception e)
	{
	}
}

public void setSessionContext(SessionContext ctx)  {
 }

@Override
public void finalize()
{
	ejbRemove();
}

// The generated insertSignificant lists only the columns that were set, then one ? per column. For
// example: insert into orders (\"id\", \"qty\") values (?, ?). It throws when no field was set and
// resets the bean after a successful insert.
private void generateInsertSignificant(PrintWriter out)
{
	String [] names=getColumnNames();
	String [] types=getColumnJavaTypes();
		out.println("\t@MethodParameterNames(\""+getBeanClassName()+"\")");
		out.println("\tpublic void insertSignificant("+getBeanClassName()+" upd) throws IllegalArgumentException {");
		out.println("\t\tint valid=0;");
		out.println("\t\tArrayList args=new ArrayList();");
		out.println("\t\tArrayList jtypes=new ArrayList();");
		out.println("\t\tStringBuffer sb=new StringBuffer(\"insert into "+StringUtility.escapeChar(tableName, '"', '\\')+" (\");");
		out.println("\t\tObject val=null;");
		for(int i=0;i<names.length;i++)
		{
		out.println("\t\tval=upd.getUpdated("+i+");");
		out.println("\t\tif(val!=null) {");
		if(i>0)
		{
		out.println("\t\t\tif(valid>0)");
		out.println("\t\t\t\tsb.append(\", \");");
		}
		out.print("\t\t\tsb.append(\"");
		if(escape)
			out.print("\\");
		out.print(quote+getDbColumnName(names[i]));
		if(escape)
			out.print("\\");
		out.println(quote+"\");");
		out.println("\t\t\tvalid++;");
		if(types[i].equals("java.util.Date"))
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
