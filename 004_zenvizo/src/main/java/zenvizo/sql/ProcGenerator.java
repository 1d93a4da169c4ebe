/*
 * Turns one database stored procedure into a deployable stateless session EJB that calls it.
 * ejbCreate splits the qualified procedure name into schema, catalog and name, resets the
 * parameter lists and calls ejbActivate. ejbActivate connects, reads the procedure's columns into
 * four parallel lists (names, directions, Java types, SQL types), builds the JDBC call string and
 * picks the argument and result classes. Callers may then adjust types and directions; generate()
 * writes the bean, interface and descriptor files under workdir/name, compiles every path gathered
 * in sources and jars the tree into destdir. The static DataSource or Driver fields, set by main,
 * take precedence over the JNDI lookup.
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
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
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
import zenvizo.server.deploy.AssemblyDescriptor;
import zenvizo.server.deploy.ContainerTransaction;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.EjbJar;
import zenvizo.server.deploy.EjbMethod;
import zenvizo.server.deploy.EnterpriseBeans;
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

@ClassVersion(date={"16/06/2009","24/01/2012"},reason={"Added synonym support for Oracle stored procedures","switch catalog and schema when necessary"})
public class ProcGenerator extends StandaloneContext implements Generator, Serializable  
{
	// JNDI name of the real data source; generateSpecDeploymentDescriptor maps the beans'
	// jdbc/database reference to it and generateEjbDescription records it.
	String dataSourceJndi="jdbc/database";
	// Protocol bit mask, read only when protocols is null: 1 adds jrmp, 2 iiop, 4 ACP, so 3 yields
	// jrmp and iiop.
	int protocol=1; // jrmp
	// Explicit protocol names; when set they are used as they are and the bit mask is ignored.
	String[] protocols=null;
	protected SessionContext sessionContext=null;
	
	/**Name of the registered DataSource that we will use to grab a Connection */
	String dbName = "java:comp/env/jdbc/database";
	/**JDBC connection */
	transient Connection con;

	/**MetaData of the SQL query */
	transient ResultSetMetaData metaData;
	
	// Root for generated files; each build goes into workdir/name. ejbActivate overwrites it from
	// JNDI or java.io.tmpdir, so setWorkingDirectory only takes effect when called after
	// ejbCreate.
	transient String workdir;
	// Folder for the finished jar; ejbActivate resets it to workdir, so it too must be set after
	// ejbCreate.
	transient String destdir;
	transient boolean doCleanup;
	
	// Procedure name in its database case, used for the metadata lookups; name is its lowercased
	// form (or the name from setEjbOptions) and drives class names, directories and the EJB name.
	String origName;
	String synonym;
	String name;
	String packageName;
	String origProcedure;
	String origTable;
	// Simple name of the marker interface; only set by generateHomeMark, which generateRemoteHome
	// calls before writing the home interface that extends it.
	String markClassName;
	// Schema and catalog from the qualified name; ejbActivate may swap them when the procedure is
	// only found with the two exchanged.
	String schema;
	String catalog;
	
	// Argument type of the generated execute method: the generated Param bean for two or more in
	// parameters, the single parameter's Java type for one, null for none (no argument).
	String paramBeanClass;
	String paramFullBeanClass;

	// Return type of execute, chosen the same way from the out parameters; resultFullBeanClass
	// adds the package for a generated Result bean.
	String resultBeanClass;
	String resultFullBeanClass;

	// Carried unchanged from the EjbDescr into generate.xml.
	JdbcResource jdbcResource;
	int srcType;
	
	// Counts from ejbActivate; an in/out column adds to both, a return value only to outParams.
	// They decide which beans are generated and how execute binds and returns values.
	int inParams;
	int outParams;
	// JDBC call escape built by ejbActivate and emitted as a constant in the bean class.
	String sqlCall;
	// Database product name, passed to TypeMap when mapping column types.
	String vendor;
	boolean hasReturn	=	false;
	// When true the generated bean's ejbCreate calls smartQuery.setCaseDependent(true).
	boolean caseDependent=	false;
	// Emitted as smartQuery.setQueryTimeout only when greater than zero.
	int queryTimeout;
	
	// Parallel lists indexed by procedure column order; index i corresponds to call placeholder
	// i+1 in the generated bean. check() requires a non-null entry in each list for every
	// parameter.
	ArrayList params;
	ArrayList directions;
	ArrayList javaTypes;
	ArrayList sqlTypes;
	
	// Paths of generated sources relative to workdir/name, added by each generate method and
	// compiled in that order by compile().
	ArrayList sources	=	new ArrayList();

	
	// Set by main before ejbCreate; ejbActivate prefers existingDataSource, then existingDriver
	// with driverUrl and driverProperties, and only then the JNDI name in dbName.
	public static DataSource existingDataSource;
	public static Driver existingDriver;
	public static Properties driverProperties;
	public static String driverUrl;

	/** Java types (class) accepted for parameters. */
	static final String[] allClasses=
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
			"java.lang.Boolean"
	};
	/** Java Type (class) - method name correspondence. */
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
		
	}

	/** Primitive Java Types (class) - no String */
	static final String[] primTypes=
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


	/**
	 * Set the properties for the build
	 *
	 * @param ejbDescr description of the procedure and the generated EJB
	 */
	@Override
	public void ejbCreate(EjbDescr ejbDescr)
	{
		// Joins the parts as schema.catalog.table, leaving out empty ones; with only a schema
		// given this yields two tokens, which the String overload reads as catalog.name and
		// ejbActivate later swaps back if needed.
		StringBuffer sb=new StringBuffer();
		if(ejbDescr.getSchema()!=null && ejbDescr.getSchema().length()>0)
			sb.append(ejbDescr.getSchema()).append('.');
		if(ejbDescr.getCatalog()!=null && ejbDescr.getCatalog().length()>0)
			sb.append(ejbDescr.getCatalog()).append('.');
		sb.append(ejbDescr.getTable());
		// Keeps the unqualified name and the optional synonym; the synonym replaces the qualified
		// name in the call string, so it must be stored before ejbCreate(String) triggers
		// ejbActivate.
		origTable=ejbDescr.getTable();
		synonym=ejbDescr.getSynonym();
		// This connects and reads the metadata; the settings below are applied afterwards, so the
		// bean class names chosen during activation come from the procedure name, not from a name
		// set through setEjbOptions.
		ejbCreate(sb.toString(),ejbDescr.getCaseDep());
		  jdbcResource=ejbDescr.getJdbcResource();
			srcType=ejbDescr.getSourceType();
			String jndi=ejbDescr.getDataSource();
			if (jndi!=null) 
				setDataSource(jndi);
			String[] proto=ejbDescr.getProtocol();
			if (proto!=null) 
				setProtocol(proto);
			// Only a non-null name renames the EJB; the package then follows the given package or
			// the new name.
			String name=ejbDescr.getName();
			if (name!=null) {
				String pkg = ejbDescr.getPackageName();
				setEjbOptions(name, pkg);
			}
			setTimeout(ejbDescr.getTimeout());
	}

	
	/**
	 * Set the properties for the build
	 *
	 */
	@Override
	public void ejbCreate(String sql,boolean caseDep)
	{
		System.err.println("ProcGenerator.ejbCreate("+sql+")");
		// origProcedure keeps the full text, qualifiers included, for the call string and the
		// descriptions.
		origProcedure=sql;
		caseDependent=caseDep;
		// Splits on dots: one token is a bare name, two are catalog.name, three
		// schema.catalog.name; with more, only the last token is kept. Example: "HR.GET_EMP" gives
		// catalog HR and name GET_EMP.
		StringTokenizer st=new StringTokenizer(sql,".");
		ArrayList tokens=new ArrayList();
		while(st.hasMoreTokens())
			tokens.add(st.nextToken());
		switch(tokens.size())
		{
		case 1:
			name=(String)tokens.get(0);
			break;
		case 2:
			catalog=(String)tokens.get(0);
			name=(String)tokens.get(1);
			break;
		case 3:
			schema=(String)tokens.get(0);
			catalog=(String)tokens.get(1);
			name=(String)tokens.get(2);
			break;
		default:
			name=(String) tokens.get(tokens.size()-1);
			break;
		}
		// For that example origName stays GET_EMP for the lookups while name and packageName
		// become get_emp.
		origName=new String(name);
		name=name.toLowerCase();//not natural
		packageName=name;
		// Fresh lists so a repeated ejbCreate does not append to the previous procedure's columns.
		params=new ArrayList();
		directions=new ArrayList();
		javaTypes=new ArrayList();
		sqlTypes=new ArrayList();
		// Needs the fields set above; ejbActivate reads catalog, schema and origName and fills the
		// lists.
		ejbActivate();  
	}
	
	
	public void setTimeout(int to)
	{
		queryTimeout = to;
	}

	/**
	 * Set the properties for the build
	 *
	 * @param n The new EJB name
	 * @param pn The new package name
	 */
	public void setEjbOptions(String n, String pn)
	{
		// Unlike the package, the name keeps its case; a null package falls back to the lowercased
		// name.
		name = new String(n);
		if (pn != null)
			packageName = pn.toLowerCase();
		else
			packageName = name.toLowerCase();
	}


	/**
	 * Set the Datasource
	 *
	 * @param jndi The new DataSource value
	 */
	public void setDataSource(String jndi)
	{
		dataSourceJndi = jndi;
	}


	/**
	 * Set the protocol
	 *
	 * @param prot The new protocol value
	 */
	public void setProtocol(int prot)
	{
		protocol = prot;
	}


	public void setProtocol(String[] prot)
	{
		protocols = prot;
	}


	/**
	 * Working directory for auto-generated Java files and Jar files
	 *
	 * @param dir The new WorkingDirectory value
	 */
	@Override
	public void setWorkingDirectory(File dir)
	{
		try
		{
			// A missing or non-directory path is ignored without notice and the previous value
			// kept.
			if (dir.exists() && dir.isDirectory())
			{
				workdir = dir.getAbsolutePath();
			}
		}
		catch (Exception e)
		{
		}
	}


	public String getWorkingDirectory()
	{
		return workdir;
	}


	@Override
	public void setDestinationDirectory(File dir)
	{
		try
		{
			if (dir.exists() && dir.isDirectory())
			{
				destdir = dir.getAbsolutePath();
			}
		}
		catch (Exception e)
		{
		}
	}


	public String getDestinationDirectory()
	{
		return destdir;
	}


	@Override
	public void setCleanup(boolean b)
	{
		doCleanup = b;
	}


	public boolean getCleanup()
	{
		return doCleanup;
	}


	@Override
	public String getGeneratedJarFileName()
	{
		// Same path that generateEjbJar writes, destdir/<name>Ejb.jar; null until both destdir and
		// name are known.
		if (destdir == null || name == null)
			return null;
		try
		{
			StringBuffer sb = new StringBuffer(destdir);
			sb.append(File.separatorChar).append(name);
			sb.append("Ejb.jar");
			return sb.toString();
		}
		catch (Exception e)
		{
		}
		return null;
	}
	
	
	/**
	 * Connect to the database and prepare meta data of the procedure. 
	 */
	public void ejbActivate()
	{
		System.err.println("ProcGenerator.ejbActivate()");
		try
		{
			// The JNDI context is created even when a static DataSource or Driver is used, since
			// it also supplies workdir.
			InitialContext ic = new InitialContext();
			try
			{
				// A failed lookup falls back to the system temp directory.
				workdir = (String) ic.lookup("java:/comp/env/workdir");
			}
			catch (Exception x)
			{
				workdir = System.getProperty("java.io.tmpdir");
			}
			destdir = workdir; // as EjbGenerator: the jar goes beside the sources unless setDestinationDirectory says otherwise
			if (existingDataSource != null)
				con = existingDataSource.getConnection();
			else if (existingDriver != null)
					con = existingDriver.connect(driverUrl, driverProperties);
			else
			{
				DataSource ds = (DataSource) ic.lookup(dbName);
				con = ds.getConnection();
			}
			DatabaseMetaData dbMeta = con.getMetaData();
			vendor = dbMeta.getDatabaseProductName();
			// Looks the procedure up as given; on no match it retries with catalog and schema
			// exchanged and, if found, keeps the exchange for every later use. If neither matches
			// it throws IllegalArgumentException, which the generic catch below wraps in an
			// EJBException.
			ResultSet rs = dbMeta.getProcedures(catalog, schema, origName);
			if(rs.next())
				;
			else {
				rs.close();
				System.err.println("Error! "+origProcedure+" not found in Catalog "+catalog+" Schema "+schema+" Proc "+origName);
				rs=dbMeta.getProcedures(schema, catalog, origName);
				if(rs.next())
				{
					String str=catalog;
					catalog=schema;
					schema=str;
				} else
				throw new IllegalArgumentException(origProcedure+" not found in Catalog "+schema+" Schema "+catalog+" Proc "+origName);
			}
			System.err.println("ejbActivate:rs.getString(3):<"+rs.getString(3)+">");
			rs.close();
			// Reads every column of the procedure in driver order; per JDBC, column 4 is the name,
			// 5 the kind, 6 the java.sql.Types code, 7 the type name, 8 precision and 10 scale.
			rs = dbMeta.getProcedureColumns(catalog, schema, origName, null);
			boolean noDir=false;
			System.err.println("Result Set :");
			int k=0;
			while (rs.next()) {
				// Turns the column name into a lowercase Java identifier by replacing each illegal
				// character with '_': "@P_ID" becomes "_p_id", "P ID" becomes "p_id". A null name
				// stays null and check() later rejects it.
				String val=rs.getString(4);
				if(val!=null) {
					val=val.toLowerCase();
					StringBuilder sb=new StringBuilder();
	
					for(int i=0; i<val.length(); i++) {
						char c=val.charAt(i);
						if(i==0 && Character.isJavaIdentifierStart(c)==false) {
							sb.append('_');
						}
						else if(i>0 && Character.isJavaIdentifierPart(c)==false) {
							sb.append('_');
						}
						else
							sb.append(c);
					}
					// A clash with an earlier name gets a running suffix shared by all clashes: a
					// second p_id becomes p_id0, a third p_id1.
					if(params.contains(sb.toString()))
					{
						sb.append(k++);
					}
					val=sb.toString();
				}
				System.err.println("\t<"+val+">");
				// directions are stored as bit flags: 1 = in, 2 = out, 3 = in/out
				switch(rs.getShort(5))
				{
				// Elsewhere these flags are masked with procedureColumnIn, whose JDBC value is 1,
				// and with 2, so an in/out column counts both as input and output.
				case DatabaseMetaData.procedureColumnIn:
					directions.add(new Integer(1));
					inParams++;
					break;
				case DatabaseMetaData.procedureColumnInOut:
					directions.add(new Integer(3));
					inParams++;
					outParams++;
					break;
				case DatabaseMetaData.procedureColumnOut:
					directions.add(new Integer(2));
					outParams++;
					break;
				// A function's return value is treated as an out parameter named retCode;
				// hasReturn also adds the "?=" prefix to the call.
				case DatabaseMetaData.procedureColumnReturn:
					directions.add(new Integer(2));
					outParams++;
					hasReturn=true;
					val="retCode";
					break;
				// Any other kind (unknown or result column) still adds the column, but the whole
				// direction list is dropped after the loop, so the caller must supply every
				// direction through setDirection.
				default:
					System.err.println("Unsupported direction:"+rs.getShort(5));
					noDir=true;
					break;
				}
				params.add(val);
				String parType=rs.getString(7);
				sqlTypes.add(parType);
				int scale=rs.getShort(10);
				int prec=rs.getShort(8);
				rs.getInt(9);
				// TypeMap turns vendor, type code, type name, precision and scale into the Java
				// class name used in the generated code.
				javaTypes.add(TypeMap.getJavaType(vendor,rs.getShort(6),parType,prec,scale));
			}
			System.err.println("inParams:"+inParams+" params.size:<"+params.size()+">");
			if(noDir)
				directions=null;
			rs.close();
		}
		catch (EJBException ex)
		{
			ex.printStackTrace();
			throw ex;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new EJBException("Unable to connect to database", ex);
		}
		// Builds the JDBC escape: one '?' per column, less the return value, which takes the
		// leading "?=". Example: a function with two arguments gives "{?= call HR.GET_EMP(?,?)}";
		// a procedure with none gives "{call X()}".
		StringBuffer call=new StringBuffer("{");
		if(hasReturn)
			call.append("?= ");
		if(synonym!=null)
			call.append("call ").append(synonym).append('(');
		else
			call.append("call ").append(origProcedure).append('(');
		int sz=params.size();
		int size=sz;
		if(hasReturn)
			size--;
		for(int i=0;i<size;i++)
		{
			call.append('?');
			if(i!=size-1)
				call.append(',');
		}
		call.append(")}");
		sqlCall=call.toString();
		// Two or more in parameters are wrapped in a generated <Name>Param bean, e.g.
		// Get_empParam; exactly one is passed as its own Java type, found as the first column
		// whose in bit is set.
		if(inParams>1 )
		{
			StringBuffer sb=new StringBuffer(toJavaClass(name));
			sb.append("Param");
			paramBeanClass=sb.toString();
		}
		else if(inParams==1 && directions!=null)
		{
			// Skipped when unsupported directions cleared the list (directions is null).
			for(int i=0; i<sz; i++)
			{
				if((((Integer)directions.get(i)).intValue()&DatabaseMetaData.procedureColumnIn)==DatabaseMetaData.procedureColumnIn)
				{
					paramBeanClass=(String) javaTypes.get(i);
					break;
				}
			}
		}
		// Same choice for results: several outputs get a <Name>Result bean, also recorded with its
		// package; one output is returned as its own type.
		if(outParams>1)
		{
			StringBuffer sb=new StringBuffer(toJavaClass(name));
			sb.append("Result");
			resultBeanClass=sb.toString();
			sb = new StringBuffer(packageName);
			sb.append('.').append(resultBeanClass);
			resultFullBeanClass=sb.toString();
		}
		else if(outParams==1 && directions!=null)
		{
			for(int i=0; i<sz; i++)
			{
				if((((Integer)directions.get(i)).intValue()&2)==2)
				{
					resultBeanClass=(String) javaTypes.get(i);
					resultFullBeanClass=resultBeanClass;
					break;
				}
			}
		}
		System.err.println("OUT:"+outParams+" IN:"+inParams+" "+params+" in:"+paramBeanClass+" out:"+resultBeanClass);
	}


	// Sanitized names in column order, with retCode for a return value.
	public String[] getParameters()
	{
		return(String[]) params.toArray(new String[0]);
	}
	
	
	@Override
	public String[] getColumnSqlTypes()
	{
		return(String[]) sqlTypes.toArray(new String[0]);
	}
	
	
	@Override
	public String[] getColumnJavaTypes()
	{
		return(String[]) javaTypes.toArray(new String[0]);
	}


	// Copies the flags into an int array; null while directions are unknown.
	public int[] getDirections()
	{
		if(directions==null)
			return null;
		int sz=directions.size();
		int[] dirs=new int[sz];
		for(int i=0; i<sz; i++)
			dirs[i]=((Integer) directions.get(i)).intValue();
		return dirs;
	}

	
	// Only the classes in allClasses are accepted; anything else throws IllegalArgumentException
	// before the list changes. The execute argument or result type picked in ejbActivate is not
	// rebuilt.
	public void setParameterJavaType(int idx,String type)
	{
		checkClass(type);
		javaTypes.set(idx,type);
	}
	
	
	// Recreates the list with null placeholders when ejbActivate dropped it, so directions can be
	// set one index at a time; check() fails until each index has one. Only 1 (in), 2 (out) and 3
	// (in/out) pass, and inParams and outParams stay as counted.
	public void setDirection(int idx,int dir)
	{
		int sz=params.size();
		if(directions==null)
		{
			directions=new ArrayList();
			for(int i=0; i<sz; i++)
				directions.add(null);
		}
		if(dir<1 || dir>3)
			throw new IllegalArgumentException(Integer.toString(dir));
		directions.set(idx,new Integer(dir));
	}
	
	
	// Validates the four parallel lists before any source is written; the message names the list
	// and index, e.g. "dir 2".
	void check()
	{
		for(int i=0, sz=params.size(); i<sz; i++)
		{
			if(params.get(i)==null)
				throw new IllegalArgumentException("param "+Integer.toString(i));
			if(javaTypes.get(i)==null)
				throw new IllegalArgumentException("javaType "+Integer.toString(i));
			if(sqlTypes.get(i)==null)
				throw new IllegalArgumentException("sqlType "+Integer.toString(i));
			if(directions.get(i)==null)
				throw new IllegalArgumentException("dir "+Integer.toString(i));
		}
	}



	// Writes <Name>Param.java under workdir/name/<package path>; returns early for one or no in
	// parameter, where execute takes the value itself.
	public void generateParamBean() throws IOException
	{
		check();
		if(inParams<=1)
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
		sb.append(paramBeanClass).append(".java");
		String path=sb.toString();
		// Records the path relative to workdir/name: for workdir /tmp, name get_emp and package
		// get_emp, /tmp/get_emp/get_emp/Get_empParam.java becomes get_emp/Get_empParam.java.
		sources.add(path.substring(workdir.length()+1+name.length()+1));
		System.err.println(path);
		PrintWriter out=new PrintWriter(new FileWriter(path));
		out.println("package "+packageName+";");
		out.println();
		out.println("import zenvizo.util.MethodParameterNames;");
		out.println("import zenvizo.util.MethodReturnName;");
		out.println("import zenvizo.util.MethodInvisible;");
		out.println();
		out.println("public class "+paramBeanClass+" implements java.io.Serializable {");
		int sz=params.size();
		// One package-private field per in column, named after the sanitized column and typed with
		// its class from javaTypes.
		for(int i=0; i<sz; i++)
		{
			if((((Integer)directions.get(i)).intValue()&DatabaseMetaData.
					procedureColumnIn)==DatabaseMetaData.procedureColumnIn)
				out.println(javaTypes.get(i)+" "+params.get(i)+";");
		}
		out.println();
		// Setters and getters carry the parameter name in annotations; the accessor name
		// capitalizes the field, so p_id gives setP_id and getP_id.
		for(int i=0; i<sz; i++)
		{
			if((((Integer)directions.get(i)).intValue()&DatabaseMetaData.procedureColumnIn)!=0)
			{
				out.println("\t@MethodParameterNames(\""+params.get(i)+"\")");
				out.println("\tpublic void set"+toJavaClass((String)params.get(i))+"("+javaTypes.get(i)+" val) {");
				out.println("\t\t"+params.get(i)+"=val;");
				out.println("\t}");
				out.println("\t@MethodReturnName(\""+params.get(i)+"\")");
				out.println("\tpublic "+javaTypes.get(i)+" get"+toJavaClass((String)params.get(i))+"() { return "+params.get(i)+"; }");
				out.println();
			}
	}
		out.println("\t@MethodInvisible(\"true\")");
		out.println("\tpublic String toString() {");
		out.println("\t\tStringBuffer sb=new StringBuffer();");
		// The generated toString joins the in values with ':' and writes $null$ for a null one;
		// hashCode is that string's hash and equals compares hash codes, so two beans match when
		// their rendered values hash alike.
		for(int i=0,j=0; i<sz; i++)
		{
			if((((Integer) directions.get(i)).intValue()&DatabaseMetaData.procedureColumnIn)!=0)
			{
				if(j>0)
					out.println("\t\tsb.append(':');");
				out.println("\t\tif ("+params.get(i)+"==null)");
				out.println("\t\t\tsb.append(\"$null$\");");
				out.println("\t\telse");
				out.println("\t\t\tsb.append("+params.get(i).toString()+");");
				j++;
			}
		}
		out.println("\t\treturn sb.toString();");
		out.println("\t}");
		out.println();
		out.println("\t@MethodInvisible(\"true\")");
		out.println("\tpublic boolean equals(Object o) {");
		out.println("\t\tif (o==null)");
		out.println("\t\t\treturn false;");
		out.println("\t\treturn hashCode()==o.hashCode();");
		out.println("\t}");
		out.println();
		out.println("\t@MethodInvisible(\"true\")");
		out.println("\tpublic int hashCode() { return toString().hashCode(); }");
		out.println("}");
		out.close();
	}

	
	// Mirror of generateParamBean for columns with the out bit (2), producing <Name>Result.java;
	// skipped for one or no output.
	public void generateResultBean() throws IOException
	{
		check();
		if(outParams<=1)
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
		sb.append(resultBeanClass).append(".java");
		String path=sb.toString();
		sources.add(path.substring(workdir.length()+1+name.length()+1));
		System.err.println(path);
		PrintWriter out=new PrintWriter(new FileWriter(path));
		out.println("package "+packageName+";");
		out.println();
		out.println("import zenvizo.util.MethodParameterNames;");
		out.println("import zenvizo.util.MethodReturnName;");
		out.println("import zenvizo.util.MethodInvisible;");
		out.println();
		out.println("public class "+resultBeanClass+" implements java.io.Serializable {");
		int sz=params.size();
		for(int i=0; i<sz; i++)
		{
			if((((Integer)directions.get(i)).intValue()&2)==2)
				out.println(javaTypes.get(i)+" "+params.get(i)+";");
		}
		out.println();
		for(int i=0; i<sz; i++)
		{
			if((((Integer)directions.get(i)).intValue()&2)!=0)
			{
				out.println("\t@MethodParameterNames(\""+params.get(i)+"\")");
				out.println("\tpublic void set"+toJavaClass((String)params.get(i))+"("+javaTypes.get(i)+" val) {");
				out.println("\t\t"+params.get(i)+"=val;");
				out.println("\t}");
				out.println("\t@MethodReturnName(\""+params.get(i)+"\")");
				out.println("\tpublic "+javaTypes.get(i)+" get"+toJavaClass((String)params.get(i))+"() { return "+params.get(i)+"; }");
				out.println();
			}
		}
		out.println("\t@MethodInvisible(\"true\")");
		out.println("\tpublic String toString() {");
		out.println("\t\tStringBuffer sb=new StringBuffer();");
		for(int i=0,j=0; i<sz; i++)
		{
			if((((Integer) directions.get(i)).intValue()&2)!=0)
			{
				if(j>0)
					out.println("\t\tsb.append(':');");
				out.println("\t\tif ("+params.get(i)+"==null)");
				out.println("\t\t\tsb.append(\"$null$\");");
				out.println("\t\telse");
				out.println("\t\t\tsb.append("+params.get(i).toString()+");");
				j++;
			}
		}
		out.println("\t\treturn sb.toString();");
		out.println("\t}");
		out.println();
		out.println("\t@MethodInvisible(\"true\")");
		out.println("\tpublic boolean equals(Object o) {");
		out.println("\t\tif (o==null)");
		out.println("\t\t\treturn false;");
		out.println("\t\treturn hashCode()==o.hashCode();");
		out.println("\t}");
		out.println();
		out.println("\t@MethodInvisible(\"true\")");
		out.println("\tpublic int hashCode() { return toString().hashCode(); }");
		out.println("}");
		out.close();
	}

	
	// Writes <Name>Home.java; generateHomeMark must run first because it sets markClassName, which
	// the home interface extends.
	public void generateRemoteHome() throws IOException
	{
		check();
		generateHomeMark();
		StringBuffer sb=new StringBuffer(workdir);
		sb.append(File.separatorChar);
		sb.append(name);
		StringTokenizer st=new StringTokenizer(packageName,".");
		while(st.hasMoreTokens())
			sb.append(File.separatorChar).append(st.nextToken());
		File dir=new File(sb.toString());
		dir.mkdirs();
		sb.append(File.separatorChar);
		String className=getRemoteHomeClassName();
		sb.append(className).append(".java");
		String path=sb.toString();
		sources.add(path.substring(workdir.length()+1+name.length()+1));
		System.err.println(path);
		PrintWriter out=new PrintWriter(new FileWriter(path));
		out.println("package "+packageName+";");
		out.println();
		out.println("import java.util.*;");
		out.println("import javax.ejb.*;");
		out.println("import java.rmi.*;");
		out.println();
		out.println("public interface "+className+" extends "+markClassName+", EJBHome, java.rmi.Remote {");
		out.println();
		// create() returns the remote interface that generateRemote writes.
		out.println("\tpublic "+toJavaClass(name)+" create() throws CreateException, RemoteException;");
		out.println("}");
		out.println();
		out.close();
	}
	
	

	// Writes an empty marker interface <Name>SqlCallMap in the same package and records its name
	// for the home interface.
	void generateHomeMark() throws IOException
	{
		StringBuffer sb=new StringBuffer(workdir);
		sb.append(File.separatorChar);
		sb.append(name);
		StringTokenizer st=new StringTokenizer(packageName,".");
		while(st.hasMoreTokens())
			sb.append(File.separatorChar).append(st.nextToken());
		File dir=new File(sb.toString());
		dir.mkdirs();

		sb.append(File.separatorChar);
		StringBuffer intf=new StringBuffer(toJavaClass(name));
		intf.append("SqlCallMap");
		markClassName=intf.toString();
		sb.append(markClassName).append(".java");
		String path=sb.toString();
		sources.add(path.substring(workdir.length()+1+name.length()+1));
		System.err.println(path);
		PrintWriter out=new PrintWriter(new FileWriter(path));
		out.println("package "+packageName+";");
		out.println();
		out.println("public interface "+markClassName+" { }");
		out.close();
	}


	// Writes the remote interface <Name> with one execute method whose types come from
	// paramBeanClass and resultBeanClass; a null one means no argument or a void result.
	public void generateRemote() throws IOException
	{
		check();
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
		sb.append(className).append(".java");
		String path=sb.toString();
		sources.add(path.substring(workdir.length()+1+name.length()+1));
		System.err.println(path);
		PrintWriter out=new PrintWriter(new FileWriter(path));
		out.println("package "+packageName+";");
		out.println();
		out.println("import zenvizo.util.MethodParameterNames;");
		out.println("import zenvizo.util.MethodReturnName;");
		out.println();
		out.println("import javax.ejb.*;");
		out.println("import java.rmi.*;");
		out.println("public interface "+className+" extends EJBObject , java.rmi.Remote {");
		out.println();
		out.println( "\t@MethodParameterNames(\"request\")");
		if(resultBeanClass!=null)
		   out.println("\t@MethodReturnName(\"result\")");
		out.print("\tpublic ");
		if(resultBeanClass==null)
			out.print("void");
        else
        	out.print(resultBeanClass);
		out.print(" execute(");
		if(paramBeanClass!=null)
			out.print(paramBeanClass+" param");
		out.println(") throws IllegalArgumentException, RemoteException;");
		out.println("}");
		out.close();
	}


	// Writes <Name>Ejb.java, the bean class that binds the arguments, runs sqlCall through
	// SmartQuery and maps the outputs; it also manages autocommit around container transactions.
	public void generateEjb() throws IOException
	{
		check();
		StringBuffer sb=new StringBuffer(workdir);
		sb.append(File.separatorChar);
		sb.append(name);
		StringTokenizer st=new StringTokenizer(packageName,".");
		while(st.hasMoreTokens())
			sb.append(File.separatorChar).append(st.nextToken());
		File dir=new File(sb.toString());
		dir.mkdirs();
		sb.append(File.separatorChar);
		String className=getEjbClassName();
		sb.append(className).append(".java");
		String path=sb.toString();
		sources.add(path.substring(workdir.length()+1+name.length()+1));
		System.err.println(path);
		PrintWriter out=new PrintWriter(new FileWriter(path));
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
		out.println();
		out.println("public class "+className+" implements SessionBean,SessionSynchronization {");
		out.println("private transient SessionContext context;");
		out.println("private transient Connection con;");
		// The bean always looks up its own jdbc/database reference; the descriptors map that name
		// to dataSourceJndi.
		out.println("private String dbName = \"java:comp/env/jdbc/database\";");
		out.println("private transient SmartQuery smartQuery;");
		out.println("private transient boolean xa;");
		out.println("private transient boolean autocommit;");
		out.println("private transient boolean autocommitProcessed;");
		out.println("static final String sqlCall="+'"'+sqlCall+'"'+";");
		out.println();
		out.println("\tpublic void ejbCreate() throws CreateException {");
		out.println("\t\ttry {");
		out.println("\t\t\tInitialContext ic = new InitialContext();");
		out.println("\t\t\tDataSource ds = (DataSource) ic.lookup(dbName);");
		out.println("\t\t\tif(ds instanceof XADataSource)");
		out.println("\t\t\t\txa=true;");
		out.println("\t\t\tcon =  ds.getConnection();");
		out.println("\t\t\tsmartQuery=new SmartQuery(con);");
		if(queryTimeout > 0)
		     out.println("\t\t\tsmartQuery.setQueryTimeout("+ queryTimeout + ");");
		if(caseDependent)
			out.println("\t\t\tsmartQuery.setCaseDependent(true);");
		int sz = params.size();
		out.println("\t\t} catch (Exception ex) {");
		out.println("\t\t\tex.printStackTrace();");
		out.println("\t\t\tthrow new CreateException(\"Unable to connect to database\");");
		out.println("\t\t}");
		out.println("\t}");
		out.println();
		out.print("\tpublic ");
		if(resultBeanClass==null)
			out.print("void");
        else
        	out.print(resultBeanClass);
		out.print(" execute(");
		if(paramBeanClass!=null)
			out.print(paramBeanClass+" param");
		out.println(") throws IllegalArgumentException {");
		out.println("\tCallableStatement ps=null;");
		out.println("\ttry {");
		out.println("\t\tps=smartQuery.getCallableStatement(sqlCall);");
		// Parameter i is bound at index i+1, so the indexes follow the metadata column order, the
		// return value included.
		for(int i = 0; i<sz; i++)
		{
			if((((Integer)directions.get(i)).intValue()&DatabaseMetaData.
					procedureColumnIn)==DatabaseMetaData.procedureColumnIn)
			{
				// With one in parameter, param is the value itself; otherwise each value comes
				// from the bean's getter. A java.util.Date is converted to java.sql.Date through
				// getTime, and null is passed as null.
				if(inParams==1)
				{
					if("java.util.Date".equals(javaTypes.get(i)))
					{
						out.println("\t\tif(param!=null)");
						out.println("\t\t\tsmartQuery.setObject(ps,"+(i+1)+",new java.sql.Date(param.getTime()),"+'"'+javaTypes.get(i)+'"'+");");
						out.println("\t\telse");
						out.println("\t\t\tsmartQuery.setObject(ps,"+(i+1)+",null,"+'"'+javaTypes.get(i)+'"'+");");
					}	
					else
						out.println("\t\tsmartQuery.setObject(ps,"+(i+1)+",param,"+'"'+javaTypes.get(i)+'"'+");");					
				}
				else
				{
					if("java.util.Date".equals(javaTypes.get(i)))
					{
						out.println("\t\tjava.util.Date d"+i+"=param.get"+toJavaClass((String)params.get(i))+"();");
						out.println("\t\tif(d"+i+"!=null)");
						out.println("\t\t\tsmartQuery.setObject(ps,"+(i+1)+",new java.sql.Date(d"+i+".getTime()),"+'"'+javaTypes.get(i)+'"'+");");
						out.println("\t\telse");
						out.println("\t\t\tsmartQuery.setObject(ps,"+(i+1)+",null,"+'"'+javaTypes.get(i)+'"'+");");
					}	
					else
						out.println("\t\tsmartQuery.setObject(ps,"+(i+1)+",param.get"+toJavaClass((String)params.get(i))+"(),"+'"'+javaTypes.get(i)+'"'+");");					
				}
			}
	        // Every column with the out bit, in/out ones too, is registered before execution.
	        if ((((Integer)directions.get(i)).intValue()&2) == 2)
	        {
	        	out.println("\t\tsmartQuery.registerOutParameter(ps,"+(i+1)+","+'"'+javaTypes.get(i)+'"'+");");
	        }
		}
		out.println("\t\tps.execute();");
		// Several outputs are copied into a new Result bean; a single one is cast to its type and
		// returned; with none the method just returns.
		if(outParams>1) {
			out.println("\t\t"+resultBeanClass+" res=new "+resultBeanClass+"();");
			for(int i = 0; i<sz; i++)
				{
				if ((((Integer)directions.get(i)).intValue()&2)==2)
					out.println("\t\tres.set"+toJavaClass((String)params.get(i))+"(("+
							javaTypes.get(i)+") smartQuery.getObject(ps,"+'"'+javaTypes.get(i)+'"'+","+(i+1)+"));");
			}
			out.println("\t\treturn res;");
		} else if(outParams==1) {
			for(int i = 0; i<sz; i++)
			{
				if ((((Integer)directions.get(i)).intValue()&2)== 2)
					out.println("\t\t"+resultBeanClass+" res = ("+
							javaTypes.get(i)+") smartQuery.getObject(ps,"+'"'+javaTypes.get(i)+'"'+","+(i+1)+");");
			}
			out.println("\t\treturn res;");			
		} else
		out.println("\t\treturn;");
		out.println("\t} catch (SQLException x) {");
		out.println("\t\tx.printStackTrace();");
		out.println("\t\tthrow new IllegalArgumentException(x.toString());");
		// The statement goes back to SmartQuery under its sqlCall key in every case, failure
		// included.
		out.println("\t} finally {");
		out.println("\t\tsmartQuery.callableStatementAvailable(sqlCall,ps);");
		out.println("\t}");
		out.println("}");
		out.println();
		out.println("\tpublic void setSessionContext(SessionContext context) {");
		out.println("\t\tthis.context = context;");
		out.println("\t}");
		out.println();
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
		// Activation reconnects by rerunning ejbCreate; passivation closes through ejbRemove and
		// only prints its failure.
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
		out.println("\t\t\tx.printStackTrace();");
		out.println("\t\t}");
		out.println("\t}");
		out.println();
		// On the first transaction the bean turns autocommit off and remembers the old state;
		// afterCompletion then commits or rolls back itself unless the data source is XA or
		// autocommit is on, and ejbRemove restores autocommit before closing.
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
		out.println("}");
		
		out.close();
	}


	// Builds the standard ejb-jar.xml in workdir/name/META-INF as an object tree and serializes it
	// with JavaXML under the EJB 2.0 DTD: one stateless session bean with container transactions
	// and a jdbc/database DataSource reference.
	public void generateEjbDeploymentDescriptor() throws IOException
	{
		check();
		DeployDescriptor.setXCatalog(DeployDescriptor.class);
		StringBuffer sb=new StringBuffer(workdir);
		sb.append(File.separatorChar);
		sb.append(name);

		sb.append(File.separatorChar).append("META-INF");
		File dir=new File(sb.toString());
		dir.mkdirs();

		sb.append(File.separatorChar).append("ejb-jar.xml");
		System.err.println(sb.toString());

		FileOutputStream out=new FileOutputStream(sb.toString());
		EjbJar jar=new EjbJar();
		StringBuffer descr=new StringBuffer("Generated session bean for ");
		descr.append(origProcedure);
		jar.setDescription(descr.toString());
		jar.setDisplayName(toJavaClass(name));
		EnterpriseBeans beans=new EnterpriseBeans();
		jar.setEnterpriseBeans(beans);
		ResourceRef[] resRef = new ResourceRef[1];
		resRef[0] = new ResourceRef();
		resRef[0].setResRefName("jdbc/database");
		resRef[0].setResType("javax.sql.DataSource");
		resRef[0].setResAuth("Container");
		Session[] session=new Session[1];
		beans.setSession(session);
		session[0]=new Session();
		descr=new StringBuffer("Generated session bean for ");
		descr.append(origProcedure);
		session[0].setDescription(descr.toString());
		session[0].setDisplayName(name);
		session[0].setEjbName(name);
		session[0].setHome(packageName+"."+getRemoteHomeClassName());
		session[0].setRemote(packageName+"."+toJavaClass(name));
		session[0].setEjbClass(packageName+"."+getEjbClassName());
		session[0].setSessionType("Stateless");
		session[0].setTransactionType("Container");
		session[0].setResourceRef(resRef);
		AssemblyDescriptor assembly=new AssemblyDescriptor();
		jar.setAssemblyDescriptor(assembly);
		// Declares the roles view and allperm; every method ("*") is given to allperm and also
		// marked unchecked.
		SecurityRole[] sr=new SecurityRole[2];
		sr[0]=new SecurityRole();
		sr[0].setRoleName("view");
		sr[1]=new SecurityRole();
		sr[1].setRoleName("allperm");
		assembly.setSecurityRole(sr);
		MethodPermission[] mp=new MethodPermission[1];
		mp[0]=new MethodPermission();
		String[] rna={"allperm"};
		mp[0].setRoleName(rna);
		mp[0].setUnchecked("");
		EjbMethod[] ejbmt=new EjbMethod[1];
		ejbmt[0]=new EjbMethod();
		ejbmt[0].setEjbName(name);
		ejbmt[0].setMethodName("*");
		mp[0].setMethod(ejbmt);
		assembly.setMethodPermission(mp);
		ContainerTransaction[] ct=new ContainerTransaction[1];
		ct[0]=new ContainerTransaction();
		ejbmt=new EjbMethod[1];
		ejbmt[0]=new EjbMethod();
		ejbmt[0].setEjbName(name);
		ejbmt[0].setMethodName("*");
		ct[0].setMethod(ejbmt);
		// All methods run with the Supports attribute, joining a caller's transaction when there
		// is one.
		ct[0].setTransAttribute("Supports");
		assembly.setContainerTransaction(ct);
		JavaXML jconv=new JavaXML("ejb-jar");
		jconv.setFormat("class-comments=false");
		jconv.setFormat("allow-java-encodings=false");
		jconv.setFormat("map.ejb-method=method");
		jconv.setFormat(
			"dtd=PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN\" \"http://java.sun.com/dtd/ejb-jar_2_0.dtd\"");
		String sxml=(String)jconv.convert(jar);
		out.write(sxml.getBytes());
		out.close();
	}

	
	// Writes zenvizo-ejb-jar.xml, the server-specific part: the jar name
	// file:apps/<name>/<name>Ejb, the mapping of jdbc/database to dataSourceJndi, the bean's JNDI
	// name and its protocols.
	public void generateSpecDeploymentDescriptor() throws Exception
	{
		check();
		StringBuffer sb=new StringBuffer(workdir);
		sb.append(File.separatorChar);
		sb.append(name);

		sb.append(File.separatorChar).append("META-INF");
		File dir=new File(sb.toString());
		dir.mkdirs();

		sb.append(File.separatorChar).append("zenvizo-ejb-jar.xml");
		System.err.println(sb.toString());

		FileOutputStream out=new FileOutputStream(sb.toString());
		ZenvizoEjbJar dd=new ZenvizoEjbJar();
		RtEjbJar[] rtjar=new RtEjbJar[1];
		dd.setRtEjbJar(rtjar);
		rtjar[0]=new RtEjbJar();
		sb = new StringBuffer("file:apps/");
		sb.append(name).append('/').append(name).append("Ejb");
		rtjar[0].setName(sb.toString());
		RtResourceRef[] rr=new RtResourceRef[1];
		rr[0]=new RtResourceRef();
		rr[0].setJndiName(dataSourceJndi);
		rr[0].setResRefName("jdbc/database");
		RtEjb[] rtejb=new RtEjb[1];
		rtjar[0].setRtEjb(rtejb);
		ArrayList proto=new ArrayList();
		// Derives the protocol names from the bit mask when no list was given and stores them in
		// protocols, so generateEjbDescription, which runs later in generate(), records the
		// derived list.
		if(protocols==null) {
			if ((protocol&1)==1)
				proto.add("jrmp");
			if ((protocol&2)==2)
				proto.add("iiop");
			if ((protocol&4)==4)
				proto.add("ACP");
			protocols=(String[])proto.toArray(new String[0]);
		}
		rtejb[0]=new RtEjb();
		rtejb[0].setJndiName(name);
		rtejb[0].setEjbName(name);
		rtejb[0].setRtResourceRef(rr);
		rtejb[0].setProtocol(protocols);
		JavaXML jconv=new JavaXML("zenvizo-ejb-jar");
		jconv.setFormat("class-comments=false");
		jconv.setFormat("allow-java-encodings=false");
		String sxml=(String)jconv.convert(dd);
		out.write(sxml.getBytes());
		out.close();
	}
	
	
	/** Writes the generation description (generate.xml) into META-INF. */
	public void generateEjbDescription() throws Exception
	{
		// Saves the settings of this build as an EjbDescr in generate.xml; it writes the
		// unqualified name in the table field, with catalog and schema as ejbActivate left them.
		StringBuffer sb=new StringBuffer(workdir);
		sb.append(File.separatorChar);
		sb.append(name);

		sb.append(File.separatorChar).append("META-INF");
		File dir=new File(sb.toString());
		dir.mkdirs();

		sb.append(File.separatorChar).append("generate.xml");
		System.err.println(sb.toString());

		FileOutputStream out=new FileOutputStream(sb.toString());
        EjbDescr descr=new EjbDescr();
        descr.setJdbcResource(jdbcResource);
        descr.setSourceType(srcType);
        descr.setName(name);
        descr.setPackageName(packageName);
        descr.setTable(origTable);
        descr.setCaseDep(caseDependent);
        descr.setDataSource(dataSourceJndi);
        descr.setProtocol(protocols);
        descr.setTimeout(queryTimeout);
        descr.setCatalog(catalog);
        descr.setSchema(schema);
        JavaXML jconv=new JavaXML("ejb-descr");
		jconv.setFormat("class-comments=false");
		jconv.setFormat("allow-java-encodings=false");
		String sxml=(String)jconv.convert(descr);
		out.write(sxml.getBytes());
		out.close();
	}
	
	
	// Compiles each recorded source one file at a time with Javac5. The map holds null for a clean
	// file or its message lines; the first line containing "error:" is thrown as
	// IllegalArgumentException, other lines are only printed. HashMap order decides which failing
	// file is reported first.
	public HashMap compile() throws IOException
	{
		Javac5 comp=new Javac5();
		StringBuffer sb=new StringBuffer(workdir);
		sb.append(File.separatorChar).append(name).append(File.separatorChar);
		ClassLoader cl=getClass().getClassLoader();
		// Takes the class loader's own URLs when it is a URLClassLoader, otherwise none.
		URL[] urls=cl instanceof URLClassLoader ? ((URLClassLoader) cl).getURLs() : new URL[0];
		StringBuffer cp=new StringBuffer();

		// strip the "file:" prefix of each class loader URL
		for(int i=0; i<urls.length; i++)
		{
			cp.append(File.pathSeparator);
			// A "file:" URL becomes its path, escapes decoded; one that is no valid URI only loses
			// its first five characters. The classpath starts with a separator, and the generated
			// source root is added last.
			try { cp.append(new File(urls[i].toURI()).getPath()); }
			catch(Exception x) { cp.append(urls[i].toString().substring(5)); }
		}
		// since Java 9 the application class loader is no URLClassLoader: its path is java.class.path
		cp.append(File.pathSeparator).append(System.getProperty("java.class.path"));
		// The generated source root is on the classpath so that each file, compiled alone, can
		// find the other generated types, such as the Param bean used by the remote interface.
		cp.append(File.pathSeparator).append(sb.toString());
		comp.setClassPath(cp.toString());
		HashMap errorMess=new HashMap();
		Iterator it=sources.iterator();

		while(it.hasNext())
		{
			String source=(String)it.next();
			System.err.println("javac:"+source);
			if(comp.compile(sb.toString()+source))
			{
				errorMess.put(source,null);
				continue;
			}
			errorMess.put(source,comp.getErrors());
		}
		it=errorMess.keySet().iterator();

		while(it.hasNext())
		{
			String source=(String)it.next();
			String[] errs=(String[])errorMess.get(source);
			if(errs==null)
				continue;
			System.err.println(source);
			for(int i=0; i<errs.length; i++)
			{
				System.err.println("\t"+errs[i]);
				if(errs[i].indexOf("error:")!=-1 )
					throw new IllegalArgumentException(errs[i]);
			}
		}
		return errorMess;
	}


	// Replaces destdir/<name>Ejb.jar with a jar of everything under workdir/name, sources and
	// META-INF descriptors included; it must follow compile() for the classes to be packed.
	public void generateEjbJar() throws Exception
	{
        StringBuffer sb=new StringBuffer(workdir);
		sb.append(File.separatorChar).append(name);
		String dir=sb.toString();
		sb=new StringBuffer(destdir);
        sb.append(File.separatorChar).append(name);
        sb.append("Ejb.jar");
        File jar = new File(sb.toString());
        // delete() fails quietly when no jar exists yet.
        jar.delete();
    	ArrayList files=FileUtility.listFiles(dir);
		String ret=JarUtility.CreateJar(sb.toString(),files,dir);
		System.err.println("PC:ejb-jar:"+ret);
	}


	// Runs the build in its required order: sources first, since each adds to sources, then
	// descriptors, compile and the jar. Returns compile()'s per-file message map; a compile error
	// stops the chain before the jar is written.
	@Override
	public HashMap generate() throws Exception
	{
		generateParamBean();
		generateResultBean();
		generateRemoteHome();
		generateRemote();
		generateEjb();
		generateEjbDeploymentDescriptor();
		generateSpecDeploymentDescriptor();
		generateEjbDescription();
		HashMap errors=compile();
		generateEjbJar();
		return errors;
	}


	// Home interface name, e.g. get_emp gives Get_empHome.
	String getRemoteHomeClassName()
	{
		StringBuffer csb=new StringBuffer();
		csb.append(toJavaClass(name));
		csb.append("Home");
		return csb.toString();
	}


	// Bean class name, e.g. get_emp gives Get_empEjb.
	String getEjbClassName()
	{
		StringBuffer csb=new StringBuffer();
		csb.append(toJavaClass(name));
		csb.append("Ejb");
		return csb.toString();
	}

	
	// Uppercases only the first character: "get_emp" gives "Get_emp"; an empty string makes
	// charAt(0) throw.
	String toJavaClass(String cl)
	{
		StringBuffer sb=new StringBuffer();
		sb.append(Character.toUpperCase(cl.charAt(0)));
		sb.append(cl.substring(1));
		return sb.toString();
	}

	
	// Throws IllegalArgumentException naming the class unless it is one of allClasses.
	void checkClass(String cl)
	{
		boolean ok=false;
		for(int i=0; i<allClasses.length; i++)
			if(allClasses[i].equals(cl))
			{
 				ok=true;
				break;
			}
		if(!ok)
			throw new IllegalArgumentException(cl);
	}

	
	// Closes the connection opened by ejbActivate; failures are printed, not thrown. ejbRemove
	// simply delegates here.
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

	
	
	// Command-line entry: args[0] is an XML file converted to objects from package zenvizo.sql,
	// args[1] an optional source name handed to prepareEnv. The statics must be set before
	// ejbCreate because ejbActivate reads them while connecting.
	public static void main(String[] args) throws Exception
	{
		ProcGenerator generator = new ProcGenerator();
		String whichSource= null;
		if(args.length==0)
			throw new IllegalArgumentException("Syntax : gen file");
		if(args.length>1)
			whichSource= args[1];
		
		byte[] xml=FileContent.getContent(args[0]);
		XMLJava conv=new XMLJava();
		conv.setFormat("package.1=zenvizo.sql");
		Object descr=conv.convert(xml);
		
		
		if(descr instanceof EjbDescr)
		{
			EjbDescr ent = (EjbDescr)descr;
			// Fresh properties that prepareEnv fills; its result is used either as a DataSource or
			// as a Driver.
			driverProperties=new Properties();
			Object o = prepareEnv(ent.getJdbcResource(), whichSource,driverProperties);
			if(o instanceof DataSource)
				existingDataSource=(DataSource)o;
			else
			{
				existingDriver=(Driver)o;
				// The driver URL travels inside the properties under driver-url; removing it
				// leaves only the connection properties for Driver.connect.
				driverUrl = (String) driverProperties.remove("driver-url");
			}
			generator.ejbCreate(ent);
			generator.generate();
			generator.ejbRemove();
			return ;
		}
		// Any other root object is rejected with its class name.
		throw new IllegalArgumentException(descr.getClass().getName());
	}

	
}
