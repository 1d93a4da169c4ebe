/*
 * Reads a stored procedure's parameter list from database metadata, then writes and compiles Java
 * sources for a caller class and, when needed, parameter and result beans. ejbCreate parses the
 * qualified procedure name and calls ejbActivate at once. ejbActivate opens a connection, settles
 * catalog and schema, and fills four parallel lists: names, directions, Java types and SQL types.
 * It also builds the JDBC call string and chooses the bean class names. generate then writes each
 * source under workdir/name/package, records its relative path in sources and compiles them all,
 * so ejbCreate must run before any generate, copy or cleanup call.
 */
package zenvizo.sql;

import java.io.File;
import java.io.FileOutputStream;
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

import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.tools.Javac5;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileUtility;

@ClassVersion(date =  {"16/06/2009","24/01/2012","09/04/2015","27/04/2017","29/05/2017"},
              reason= {"Added synonym support for Oracle stored procedures",
              	       "switch catalog and schema when necessary",
              	       "correction : insert catalog before schema when building call procedure statement",
              	       "correction : when extracting the name, schema, catalog, ... use the quote length instead of 1 in substring + escapeChar2 in generatePort",
              	       "For java.util.Date type a java.sql.Date was used, which for MSSqlServer doesn't keep the time, only the date"
              	      })
public class LocalProcGenerator extends StandaloneContext implements Generator, Serializable {

	// Copied into the generated description by generateEjbDescription; ejbActivate looks up
	// dbName, not this value.
	String dataSourceJndi="jdbc/database";
	int protocol=1;
	// Passed as the protocol list to the description written by generateEjbDescription.
	String[] protocols=null;
	protected SessionContext sessionContext=null;
	
	String dbName="java:comp/env/jdbc/database";
	// Opened in ejbActivate and closed in ejbPassivate; transient, so a deserialized instance has
	// no connection until activated again.
	transient Connection con;
	transient ResultSetMetaData metaData;
	// Root of the generated tree; if still null at activation it comes from the JNDI entry
	// workdir, or else from java.io.tmpdir.
	transient String workdir;
	transient String destdir;
	transient boolean doCleanup;
	
	// Procedure name with quotes stripped but case kept, used for the metadata lookups; name is
	// the lower-cased copy that setEjbOptions may replace.
	String origName;
	// When not null, this replaces origProcedure as the procedure named in the call statement.
	String synonym;
	String name;
	String packageName;
	// Qualified name exactly as given to ejbCreate(String,boolean), quotes included; it is what
	// the call statement names when there is no synonym.
	String origProcedure;
	String origTable;
	String markClassName;
	String schema;
	String catalog;
	// Null with no input parameter, the single input's Java type with one, else the generated Name
	// plus Param class; the result fields follow the same rule with output parameters.
	String paramBeanClass;
	String paramFullBeanClass;
	String resultBeanClass;
	String resultFullBeanClass;
	JdbcResource jdbcResource;
	// In/out parameters count toward both inParams and outParams.
	int srcType;
	int inParams;
	int outParams;
	// JDBC escape syntax, for example "{?= call proc(?,?)}" for a function with two arguments.
	String sqlCall;
	String vendor;
	// Identifier quote; a double quote is kept as backslash plus quote so it survives being
	// embedded in a Java string literal.
	String quote;
	boolean hasReturn=false;
	boolean caseDependent=false;
	// Emitted into the generated initialize only when greater than zero.
	int queryTimeout;
	
	boolean debugRuntime;

	
	// Parallel lists: index i in each describes JDBC parameter position i+1. Directions hold 1, 2
	// or 3 as bit flags.
	ArrayList params;
	ArrayList directions; // 1 - in 2 - out 3 - in/out
	ArrayList javaTypes;
	ArrayList sqlTypes;
	// Paths relative to workdir/name/, appended once per generated file and compiled in that order
	// by compile.
	ArrayList sources=new ArrayList();
	
	// Set by main; ejbActivate uses the data source first, then the driver with driverUrl and
	// driverProperties, and only then a JNDI lookup.
	public static DataSource existingDataSource;
	public static Driver existingDriver;
	public static Properties driverProperties;
	public static String driverUrl ;


	// Types accepted by setParameterJavaType through checkClass.
	static final String [] allClasses={"java.lang.Byte",
									    "java.lang.Character",
										"java.lang.Short",
										"java.lang.Integer",
									    "java.lang.Long",
										"java.lang.Float",
									    "java.lang.Double",
										"java.lang.String",
										"java.util.Date",
										"java.lang.Boolean"};
	 
	// Maps a Java type name to the name of a ResultSet getter; java.util.Date has no entry.
	static HashMap resultGetters=new HashMap();
    static {
    	resultGetters.put("java.lang.Byte","getByte");
    	resultGetters.put("java.lang.Character","getShort");
    	resultGetters.put("java.lang.Short","getShort");
    	resultGetters.put("java.lang.Integer","getInt");
    	resultGetters.put("java.lang.Long","getLong");
    	resultGetters.put("java.lang.Float","getFloat");
    	resultGetters.put("java.lang.Double","getDouble");
    	resultGetters.put("java.lang.String","getString");
    	resultGetters.put("java.lang.Boolean","getBoolean");
    };

	// Same names as allClasses without String and java.util.Date.
	static final String [] primTypes={"java.lang.Byte",
									    "java.lang.Character",
										"java.lang.Short",
										"java.lang.Integer",
									    "java.lang.Long",
										"java.lang.Float",
									    "java.lang.Double",
										"java.lang.Boolean"};


	public LocalProcGenerator() {
	
	}

	// Builds the quoted qualified name, lets ejbCreate(String,boolean) parse it and connect, then
	// copies the remaining options. With quote " the stored quote is backslash plus quote, so
	// schema S and table P give \"S\".\"P\", and two characters are stripped from each end of each
	// part later.
	public void ejbCreate(EjbDescr ejbDescr) {
		debugRuntime=ejbDescr.getDebug();
		quote=ejbDescr.getQuote();
		// With no quote the empty string is used, so startsWith matches and substring(0, length)
		// leaves names unchanged.
		if(quote==null)
			quote="";
		else if(quote.equals("\""))
			quote="\\\"";
		StringBuffer sb=new StringBuffer();
		if(ejbDescr.getCatalog()!=null && ejbDescr.getCatalog().length()>0)
			sb.append(quote).append(ejbDescr.getCatalog()).append(quote).append('.');
		if(ejbDescr.getSchema()!=null && ejbDescr.getSchema().length()>0)
			sb.append(quote).append(ejbDescr.getSchema()).append(quote).append('.');
		sb.append(quote).append(ejbDescr.getTable()).append(quote);
		origTable=ejbDescr.getTable();
		synonym=ejbDescr.getSynonym();
		// Activation happens inside this call, so the bean class names are derived here from the
		// procedure name; the name and package set afterwards by setEjbOptions only affect later
		// outputs such as the port class name and directories.
		ejbCreate(sb.toString(),ejbDescr.getCaseDep());
		jdbcResource=ejbDescr.getJdbcResource();
		srcType=ejbDescr.getSourceType();
		String jndi=ejbDescr.getDataSource();
		if(jndi!=null)
			setDataSource(jndi);
		String[] proto=ejbDescr.getProtocol();
		if(proto!=null)
			setProtocol(proto);
		String name=ejbDescr.getName();
		if(name!=null) {
			String pkg=ejbDescr.getPackageName();
			setEjbOptions(name,pkg);
		}
		setTimeout(ejbDescr.getTimeout());
	}

	// Splits the qualified name on dots. One part is the name; two are schema and name; three are
	// catalog, schema and name. With four or more only the last part is kept and catalog and
	// schema stay as they were. For example "cat.sch.proc" gives catalog cat, schema sch and name
	// proc.
	public void ejbCreate(String sql,boolean caseDep) {
		System.err.println("ProcGenerator.ejbCreate("+sql+")");
        origProcedure=sql;
	    caseDependent=caseDep;
		StringTokenizer st=new StringTokenizer(sql,".");
	    ArrayList tokens=new ArrayList();
		while(st.hasMoreTokens())
			tokens.add(st.nextToken());
		// Each part that starts with the quote loses ql characters at both ends; the end quote is
		// assumed to be present.
		int ql=quote.length();
		switch(tokens.size()) {
		    case 1:
			    name=(String)tokens.get(0);
			    if(name.startsWith(quote))
			    	name=name.substring(ql, name.length()-ql);
			    break;
		    case 2:
			    schema=(String)tokens.get(0);
			    if(schema.startsWith(quote))
					schema=schema.substring(ql, schema.length()-ql);
			    name=(String)tokens.get(1);
			    if(name.startsWith(quote))
			        name=name.substring(ql, name.length()-ql);
			    break;
		    case 3:
		        catalog=(String)tokens.get(0);
			    if(catalog.startsWith(quote))
		    	    catalog=catalog.substring(ql, catalog.length()-ql);
		    	schema=(String)tokens.get(1);
			    if(schema.startsWith(quote))
		    	    schema=schema.substring(ql, schema.length()-ql);
		    	name=(String)tokens.get(2);
			    if(name.startsWith(quote))
		    	    name=name.substring(ql, name.length()-ql);
		    	break;
		    default:
		    	name=(String)tokens.get(tokens.size()-1);
		    	if(name.startsWith(quote))
	        	    name=name.substring(ql, name.length()-ql);
		 	}
		// origName keeps the database case for metadata calls; name and packageName become lower
		// case, so "GetOrder" yields the package getorder.
		origName=new String(name);
	    name=name.toLowerCase();
	    packageName=name;
		// The four lists are created fresh here and filled by ejbActivate, which runs immediately
		// after.
		params=new ArrayList();
		directions=new ArrayList();
		javaTypes=new ArrayList();
		sqlTypes=new ArrayList();
	    ejbActivate();
	}

	public void setTimeout(int to) {
		queryTimeout=to;
	}

	// The name is kept as given and the package is lower-cased. For example n "MyProc" with pn
	// null gives the package "myproc".
	public void setEjbOptions(String n,String pn) {
		name=new String(n);
		if(pn!=null) 
			packageName=pn.toLowerCase();
		else
			packageName=name.toLowerCase();
		
	}

	public void setDataSource(String jndi) {
		dataSourceJndi=jndi;
	}

	public void setProtocol(int prot) {
		protocol=prot;
	}

	public void setProtocol(String[] prot) {
		protocols=prot;
	}

	// A path that does not exist or is not a directory is ignored and the previous value kept; it
	// must be set before activation to override the default.
	public void setWorkingDirectory(java.io.File dir) {
		try {
			if(dir.exists() && dir.isDirectory())
				workdir=dir.getAbsolutePath();
		} catch(Exception ign) { }
	}

	public String getWorkingDirectory() {
		return workdir;
	}

	// Same rule as the working directory; while this stays null, copyFilesToDest does nothing.
	public void setDestinationDirectory(java.io.File dir) {
		try {
			if(dir.exists() && dir.isDirectory())
				destdir=dir.getAbsolutePath();
		} catch(Exception ign) { }
	}

	public String getDestinationDirectory() {
		return destdir;
	}

	public void setCleanup(boolean b) {
		doCleanup=b;
	}

	public boolean getCleanup() {
		return doCleanup;
	}

	// Connects, locates the procedure and reads its columns into the four lists, then derives
	// sqlCall and the bean class names from counts and directions. Any exception other than
	// EJBException is wrapped in an EJBException with the message "Unable to connect to database",
	// even when the procedure was simply not found.
	public void ejbActivate() {
		System.err.println("ProcGenerator.ejbActivate()");
		try {
		    InitialContext initialContext = new InitialContext();
		    if(workdir==null) {
			    try {
				    workdir=(String)initialContext.lookup("java:/comp/env/workdir");
				} catch(Exception x) {
					workdir=System.getProperty("java.io.tmpdir");
				}
		    }
			if(existingDataSource!=null) {
				con=existingDataSource.getConnection();
			}
			else if(existingDriver!=null) {
		          con=existingDriver.connect(driverUrl, driverProperties);
			}
			else {
			    DataSource ds=(DataSource)(initialContext.lookup(dbName));
			    con=ds.getConnection();
			}
			DatabaseMetaData dbMeta=con.getMetaData();
		    vendor=dbMeta.getDatabaseProductName();
		    System.err.println("origProcedure:<"+origProcedure+">");
		    System.err.println(" catalog:<"+catalog+">");
		    System.err.println("  schema:<"+schema+">");
		    System.err.println("origName:<"+origName+">");
		    System.err.println("  vendor:<"+vendor+">");
			// If the procedure is missing under catalog and schema, the lookup is retried with the
			// two exchanged. On success the fields are swapped, so column lookup and the generated
			// description use the working order; otherwise IllegalArgumentException ends
			// activation.
			ResultSet rs=dbMeta.getProcedures(catalog,schema,origName);
			if(!rs.next()) {
				rs.close();
				System.err.println("Error! "+origProcedure+" not found in Catalog "+catalog+" Schema "+schema+" Proc "+origName);
				rs=dbMeta.getProcedures(schema,catalog,origName);
				if(rs.next()) {
					String swap = catalog;
					catalog=schema;
					schema=swap;
				}
				else
					throw new IllegalArgumentException(origProcedure+" not found in Catalog "+schema+" Schema "+catalog+" Proc "+origName);
			}			
			rs.close();
		    // Per JDBC, the columns read below are 4 name, 5 parameter kind, 6 SQL type code, 7
		    // type name, 8 precision, 9 length and 10 scale.
		    rs=dbMeta.getProcedureColumns(catalog,schema,origName,null);
		    boolean noDir=false;
		    // params names, directions, javatypes and dbtypes
		    System.err.println("Result Set :");
		    // One counter is shared by all duplicates, so a second "a" becomes "a0" and a later
		    // duplicate "b" becomes "b1".
		    int suffix=0;
		    while(rs.next()) {
		        // A null name stays null unless the row is a return value; check() rejects null
		        // names before any generation.
		        String val=rs.getString(4);
		        if(val!=null) {
				    // replace characters that are not valid in Java identifiers, like OTHERS# in PL/SQL
				    val=val.toLowerCase();
				    StringBuilder sb=new StringBuilder();
				    // Invalid characters are replaced, not removed: "others#" becomes "others_",
				    // and a leading digit in "1x" gives "_x".
				    for(int i=0;i<val.length();i++) {
				        char c=val.charAt(i);
				        if(i==0 && !Character.isJavaIdentifierStart(c))
				        	sb.append('_');
				        else if(i>0 && !Character.isJavaIdentifierPart(c))
				        	sb.append('_');
				        else
				            sb.append(c);
				    }
				    // Compares with the already cleaned names, so a clash created by the
				    // replacement also gets a suffix.
				    if(params.contains(sb.toString()))
				    	sb.append(suffix++);
				    val=sb.toString();
		        }
		        System.err.println("\t<"+val+">");
			    // JDBC column types are mapped to a bitmask: 1 is in, 2 is out, 3 is in/out. Later
			    // code tests them with & 1 and & 2. The JDBC return-value kind (procedureColumnReturn)
			    // becomes an out parameter named retCode.
			    switch(rs.getShort(5)) {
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
				case DatabaseMetaData.procedureColumnReturn:
				    directions.add(new Integer(2));
				    outParams++;
				    hasReturn=true;
				    val="retCode";
				    break;
				default:	    
				    System.err.println("Unsupported direction:"+rs.getShort(5));
				    noDir=true;
				}
		        // Every row adds a name, SQL type and Java type, but an unsupported kind adds no
		        // direction. The lists would then be out of step, which is why directions is
		        // dropped below and must be rebuilt through setDirection.
		        params.add(val);
		        String parType=rs.getString(7);
		        sqlTypes.add(parType);
                int scale=rs.getShort(10);
                int prec=rs.getShort(8);
                rs.getInt(9);
		        // The Java type is chosen from vendor, JDBC type code, type name, precision and
		        // scale.
		        String javaType=TypeMap.getJavaType(vendor,rs.getShort(6),parType,prec,scale);
		        System.err.println("\t getJavaType parType:["+parType+"] sqlType:["+rs.getShort(6)+ "] javaType:["+javaType+"]");
		        javaTypes.add(javaType);
		    }
		    System.err.println("inParams:"+inParams+" params.size:<"+params.size()+">");
		    if(noDir)
		        directions=null;
		    rs.close();
		} catch(javax.ejb.EJBException ex) {
			ex.printStackTrace();
			throw ex;
		} catch(Exception ex) {
			ex.printStackTrace();
			throw new javax.ejb.EJBException("Unable to connect to database",ex);
		}
		// The return value, if present, takes the leading ?= and is left out of the argument
		// count. Three columns with a return give "{?= call proc(?,?)}"; no columns and no return
		// give "{call proc()}".
		StringBuffer call=new StringBuffer("{");
		if(hasReturn)
			call.append("?= ");
		if(synonym!=null)
			call.append("call ").append(synonym).append("(");
		else
			call.append("call ").append(origProcedure).append("(");
		int sz=params.size();
		int size=sz;
		if(hasReturn)
			size--;
		for(int i=0;i<size;i++) {
		    call.append('?');
		    if(i!=size-1)
		        call.append(',');
		}
		call.append(")}");
		sqlCall=call.toString();
		// if there are only 0/1 input parameter use the type directly and not a class
		if(inParams>1) {
			StringBuffer sb=new StringBuffer(toJavaClass(name));
			sb.append("Param");
			paramBeanClass=sb.toString();
		}
		else if(inParams==1 && directions!=null) {
			for(int i=0;i<sz;i++) {
			    if((((Integer)directions.get(i)).intValue() & 1)==1) {
				    paramBeanClass=(String)javaTypes.get(i);
				    break;
				}
			}
		}
		// Only a generated result bean gets a package-qualified full name; a single output's full
		// name is its Java type.
		if(outParams>1) {
			StringBuffer sb=new StringBuffer(toJavaClass(name));
			sb.append("Result");
			resultBeanClass=sb.toString();
			sb=new StringBuffer(packageName);
			sb.append('.').append(resultBeanClass);
			resultFullBeanClass=sb.toString();
		}
		else if(outParams==1 && directions!=null) {
			for(int i=0;i<sz;i++) {
			    if((((Integer)directions.get(i)).intValue() & 2)==2) {
				    resultBeanClass=(String)javaTypes.get(i);
				    resultFullBeanClass=resultBeanClass;
				    break;
				}
			}
		}
		System.err.println("OUT:"+outParams+" IN:"+inParams+" "+params+" in:"+paramBeanClass+" out:"+resultBeanClass);
	}

	// Arrays are built in parameter order, matching JDBC positions minus one.
	public String[] getParameters() {
		return (String[])params.toArray(new String[0]);
	}

	public String[] getColumnSqlTypes() {
		return (String[])sqlTypes.toArray(new String[0]);
	}

	public String [] getColumnJavaTypes() {
		return (String[])javaTypes.toArray(new String[0]);
	}

	// Returns null after an unsupported parameter kind, until setDirection recreates the list.
	public int[] getDirections() {
		if(directions==null)
			return null;
		int sz=directions.size();
		int [] dirs=new int[sz];
		for(int i=0;i<sz;i++)
			dirs[i]=((Integer)directions.get(i)).intValue();
		return dirs;
	}

	// Only types in allClasses are accepted, and idx must be an existing parameter index.
	public void setParameterJavaType(int idx,String type) {
		checkClass(type);
		javaTypes.set(idx,type);
	}

	// On first use after directions was dropped, a list of nulls sized to params is created, so
	// every slot must then be set or check() fails. Only values 1 to 3 are accepted. inParams,
	// outParams and the bean class names computed during activation are not recomputed.
	public void setDirection(int idx,int dir) {
		int sz=params.size();
		if(directions==null) {
			directions=new ArrayList();
				for(int i=0;i<sz;i++)
					directions.add(null);
		}
		if(dir>=1 && dir<=3)
			directions.set(idx,new Integer(dir));
		else
			throw new IllegalArgumentException(Integer.toString(dir));
	}

	// Every parameter index must have a non-null name, Java type, SQL type and direction before
	// any file is written.
	void check() {
		int sz=params.size();
		for(int i=0;i<sz;i++) {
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

	// Writes the parameter bean only when there is more than one input. With workdir /tmp, name
	// getorder and package a.b, the file is /tmp/getorder/a/b/GetorderParam.java and sources gets
	// a/b/GetorderParam.java.
	public void generateParamBean() throws java.io.IOException {
		check();
		if(inParams<=1)
			return;
		StringBuffer sb=new StringBuffer(workdir);
		sb.append(File.separatorChar);
		sb.append(name);
		StringTokenizer st=new StringTokenizer(packageName,".");
		while(st.hasMoreTokens()) {
			sb.append(File.separatorChar).append(st.nextToken());
		}
		java.io.File dir=new java.io.File(sb.toString());
		dir.mkdirs();
		sb.append(File.separatorChar);
		sb.append(paramBeanClass).append(".java");
		String path=sb.toString();
		// Cuts off workdir, a separator, name and a separator, leaving the path relative to the
		// compile root.
		sources.add(path.substring(workdir.length()+1+name.length()+1));
		System.err.println(path);
		java.io.PrintWriter out=new java.io.PrintWriter(new java.io.FileWriter(path));
		out.println("package "+packageName+";");
		out.println();
		out.println("import zenvizo.util.MethodParameterNames;");
		out.println("import zenvizo.util.MethodReturnName;");
		out.println("import zenvizo.util.MethodInvisible;");
		out.println();
		// The bean has one field plus an annotated setter and getter per input. Its toString joins
		// values with ':' and writes $null$ for null, and equals and hashCode are derived from
		// that string.
		out.println("public class "+paramBeanClass+" implements java.io.Serializable {");
		int sz=params.size();
		for(int i=0;i<sz;i++)
			if((((Integer)directions.get(i)).intValue() & 1)==1)
				out.println(javaTypes.get(i)+" "+params.get(i)+";");
		out.println();
		for(int i=0;i<sz;i++)
			if((((Integer)directions.get(i)).intValue() & 1)!=0) {
				out.println("\t@MethodParameterNames(\""+params.get(i)+"\")");
				out.println("\tpublic void set"+toJavaClass((String)(params.get(i)))+"("+javaTypes.get(i)+" val) {");
				out.println("\t\t"+params.get(i)+"=val;");
				out.println("\t}");
				out.println("\t@MethodReturnName(\""+params.get(i)+"\")");
				out.println("\tpublic "+javaTypes.get(i)+" get"+toJavaClass((String)(params.get(i)))+"() { return "+params.get(i)+"; }");
				out.println();
			}
		out.println("\t@MethodInvisible(\"true\")");
		out.println("\tpublic String toString() {");
		out.println("\t\tStringBuffer sb=new StringBuffer();");
		int j=0;
		for(int i=0;i<sz;i++)
			if((((Integer)directions.get(i)).intValue() & 1)!=0) {
				if(j>0)
					out.println("\t\tsb.append(':');");
				j++;
				out.println("\t\tif ("+params.get(i)+"==null)");
				out.println("\t\t\tsb.append(\"$null$\");");
				out.println("\t\telse");
				out.println("\t\t\tsb.append("+params.get(i).toString()+");");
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
	
	// Mirror of generateParamBean for output parameters, selected by the out bit and written only
	// when there is more than one output.
	public void generateResultBean() throws java.io.IOException {
		check();
		if(outParams<=1)
			return;
		StringBuffer sb=new StringBuffer(workdir);
		sb.append(File.separatorChar);
		sb.append(name);
		StringTokenizer st=new StringTokenizer(packageName,".");
		while(st.hasMoreTokens()) {
			sb.append(File.separatorChar).append(st.nextToken());
		}
		java.io.File dir=new java.io.File(sb.toString());
		dir.mkdirs();
		sb.append(File.separatorChar);
		sb.append(resultBeanClass).append(".java");
		String path=sb.toString();
		sources.add(path.substring(workdir.length()+1+name.length()+1));
		System.err.println(path);
		java.io.PrintWriter out=new java.io.PrintWriter(new java.io.FileWriter(path));
		out.println("package "+packageName+";");
		out.println();
		out.println("import zenvizo.util.MethodParameterNames;");
		out.println("import zenvizo.util.MethodReturnName;");
		out.println("import zenvizo.util.MethodInvisible;");
		out.println();
		out.println("public class "+resultBeanClass+" implements java.io.Serializable {");
		int sz=params.size();
		for(int i=0;i<sz;i++)
			if((((Integer)directions.get(i)).intValue() & 2)==2)
				out.println(javaTypes.get(i)+" "+params.get(i)+";");
		out.println();
		for(int i=0;i<sz;i++)
			if((((Integer)directions.get(i)).intValue() & 2)!=0) {
				out.println("\t@MethodParameterNames(\""+params.get(i)+"\")");
				out.println("\tpublic void set"+toJavaClass((String)(params.get(i)))+"("+javaTypes.get(i)+" val) {");
				out.println("\t\t"+params.get(i)+"=val;");
				out.println("\t}");
				out.println("\t@MethodReturnName(\""+params.get(i)+"\")");
				out.println("\tpublic "+javaTypes.get(i)+" get"+toJavaClass((String)(params.get(i)))+"() { return "+params.get(i)+"; }");
				out.println();
			}
		out.println("\t@MethodInvisible(\"true\")");
		out.println("\tpublic String toString() {");
		out.println("\t\tStringBuffer sb=new StringBuffer();");
		int j=0;
		for(int i=0;i<sz;i++)
			if((((Integer)directions.get(i)).intValue() & 2)!=0) {
				if(j>0)
					out.println("\t\tsb.append(':');");
				j++;
				out.println("\t\tif ("+params.get(i)+"==null)");
				out.println("\t\t\tsb.append(\"$null$\");");
				out.println("\t\telse");
				out.println("\t\t\tsb.append("+params.get(i).toString()+");");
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

	// Always writes the caller class Name plus ProcSqlWrapperPort. It extends SqlWrapperBase, and
	// its execute binds inputs, registers outputs, runs the call and returns the output value or
	// bean.
	public void generatePort() throws java.io.IOException {
		check();
		StringBuffer sb=new StringBuffer(workdir);
		sb.append(File.separatorChar);
		sb.append(name);
		StringTokenizer st=new StringTokenizer(packageName,".");
		while(st.hasMoreTokens()) {
			sb.append(File.separatorChar).append(st.nextToken());
		}
		java.io.File dir=new java.io.File(sb.toString());
		dir.mkdirs();
		sb.append(File.separatorChar);		
		String className=getSqlWrapperClassName();
		sb.append(className).append(".java");
		String path=sb.toString();
		sources.add(path.substring(workdir.length()+1+name.length()+1)); // relative to workdir/name/
		System.err.println(path);
		java.io.PrintWriter out=new java.io.PrintWriter(new java.io.FileWriter(path));
		out.println("package "+packageName+";");
		out.println();
		out.println("import java.util.*;");
		out.println("import java.sql.*;");
		out.println("import javax.sql.*;");
		out.println();
		out.println("import zenvizo.util.MethodInvisible;");
		out.println("import zenvizo.sql.*;");
		out.println();
		out.println("public class "+className+" extends SqlWrapperBase {");
		out.println("private transient boolean xa;");
		// The call text becomes a Java string literal, so quote characters in it, including
		// backslash-quote pairs from ejbCreate(EjbDescr), go through escapeChar2 first.
		out.println("static final String sqlCall=\""+zenvizo.util.StringUtility.escapeChar2(sqlCall,'"','\\')+"\";");
		out.println();
		out.println("	@zenvizo.util.MethodInvisible(\"true\")");
		out.println("	public boolean initialize() {");
		out.println("		if(super.initialize()==false)");
		out.println("			return false;");
		// Debug, timeout and case flags are fixed into the generated source when it is generated,
		// not read at run time.
		if(debugRuntime)
			out.println("			debug=true;");
		out.println("		try {");
		out.println("			if(debug)");
		out.println("				smartQuery.setDebug(true);");
		if(queryTimeout>0)
            out.println("			smartQuery.setQueryTimeout("+queryTimeout+");");
		if(caseDependent)
  		    out.println("			smartQuery.setCaseDependent(true);");
		out.println("			return true;");
		int sz=params.size();
		out.println("		} catch (Exception ex) {");
		out.println("			printException(ex);");
		out.println("			IllegalArgumentException iax=new IllegalArgumentException(ex.toString());");
		out.println("			iax.initCause(ex);");
		out.println("			throw iax;");
		out.println("		}");
		out.println("	}");
		out.println();
		// For example one Integer input and one String output give "public java.lang.String
		// execute(java.lang.Integer param)"; without outputs the return type is void.
		out.print("	public ");
		if(resultBeanClass==null)
			out.print("void");
		else
		    out.print(resultBeanClass);
		out.print(" execute(");
		if(paramBeanClass!=null)
			out.print(paramBeanClass+" param");
		out.println(") throws IllegalArgumentException {");
		out.println("	CallableStatement ps=null;");
		out.println("	try {");
		out.println("		ps=smartQuery.getCallableStatement(sqlCall);");
		// Index i binds JDBC position i+1, so a return value at index 0 lines up with the leading
		// ?= placeholder.
		for(int i=0;i<sz;i++) {
			if((((Integer)directions.get(i)).intValue() & 1)==1) {
			    // With one input the argument itself is the value. A java.util.Date is passed as a
			    // new Date built from getTime, and null is passed as null.
			    if(inParams==1) {
				    if("java.util.Date".equals(javaTypes.get(i))) {
			            out.println("		if(param!=null)");
	  		            out.println("			smartQuery.setObject(ps,"+(i+1)+",new java.util.Date(param.getTime()),\""+javaTypes.get(i)+"\");");
			            out.println("		else");
	  		            out.println("			smartQuery.setObject(ps,"+(i+1)+",null,\""+javaTypes.get(i)+"\");");
				    } else
				        out.println("		smartQuery.setObject(ps,"+(i+1)+",param,\""+javaTypes.get(i)+"\");");
			    }
				else {
                    // With a bean, each Date is read once into a local named d plus the index,
                    // then copied the same way as above.
                    if("java.util.Date".equals(javaTypes.get(i))) {
	   	                out.println("		java.util.Date d"+i+"=param.get"+toJavaClass((String)(params.get(i)))+"();");
			            out.println("		if(d"+i+"!=null)");
	  		            out.println("			smartQuery.setObject(ps,"+(i+1)+",new java.util.Date(d"+i+".getTime()),\""+javaTypes.get(i)+"\");");
			            out.println("		else");
	  		            out.println("			smartQuery.setObject(ps,"+(i+1)+",null,\""+javaTypes.get(i)+"\");");
	                } else 	
		                out.println("		smartQuery.setObject(ps,"+(i+1)+",param.get"+toJavaClass((String)(params.get(i)))+"(),\""+javaTypes.get(i)+"\");");
				}
			}
			// Out and in/out parameters are registered with their Java type name; an in/out
			// parameter is both bound and registered.
			if((((Integer)directions.get(i)).intValue() & 2)==2) {
	 		    out.println("		smartQuery.registerOutParameter(ps,"+(i+1)+",\""+javaTypes.get(i)+"\");");
			}
		}			
  		out.println("		ps.execute();");
  		// Output values are read after execute: several are cast and stored into a new result
  		// bean, a single one is cast and returned directly.
  		if(outParams>1) {
		  out.println("		"+resultBeanClass+" res=new "+resultBeanClass+"();");
		  for(int i=0;i<sz;i++) {
		  	if((((Integer)directions.get(i)).intValue() & 2)==2) {
		  		out.println("		res.set"+toJavaClass((String)(params.get(i)))+"((" + javaTypes.get(i) +
		  		") smartQuery.getObject(ps,\"" + javaTypes.get(i) + "\"," + (i + 1) + "));");
			}
		  }
		  out.println("		return res;");
		}
		else if(outParams==1) {
		  for(int i=0;i<sz;i++) {
		  	if((((Integer)directions.get(i)).intValue() & 2)==2) {
		  		out.println("		"+resultBeanClass+" res = ("+ javaTypes.get(i) +") smartQuery.getObject(ps,\"" + javaTypes.get(i) + "\"," + (i + 1) + ");");
			}
		  }
		  out.println("		return res;");
		}
		else
		  out.println("		return;");
		// SQL failures surface as IllegalArgumentException with the cause attached; finally hands
		// the statement back to smartQuery under the sqlCall key.
		out.println("		} catch (SQLException x) {");
		out.println("			printException(x);");
		out.println("			IllegalArgumentException iax=new IllegalArgumentException(x.toString());");
		out.println("			iax.initCause(x);");
		out.println("			throw iax;");
		out.println("		} finally {");
		out.println("			smartQuery.callableStatementAvailable(sqlCall,ps);");
		out.println("		}");
		out.println("	}");
		out.println("}");
		out.close();
	}

	public String getGeneratedJarFileName() {
		return null;
	}
		
	// Writes generate.xml beside the generated sources, recording catalog and schema as they stand
	// after activation, possibly swapped. generate does not call this.
	public void generateEjbDescription() throws Exception {
		StringBuffer sb=new StringBuffer(workdir);
		sb.append(File.separatorChar);
		sb.append(name);
		sb.append(File.separatorChar);
		sb.append(packageName.replace('.',File.separatorChar));
		File dir=new java.io.File(sb.toString()); // usually already made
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

	// Compiles every recorded source with a classpath of the loader's URLs, java.class.path and
	// the workdir/name root, so the port finds the beans written beside it. Returns a map from
	// source path to null on success or to the compiler messages. The first message containing
	// "error:" throws; warnings alone return normally. HashMap order decides which file's error is
	// seen first.
	public HashMap compile() throws java.io.IOException {
		Javac5 comp=new Javac5();
		StringBuffer sb=new StringBuffer(workdir);
		sb.append(File.separatorChar).append(name).append(File.separatorChar);
		ClassLoader cl=getClass().getClassLoader();
		URL[] urls=cl instanceof URLClassLoader ? ((URLClassLoader) cl).getURLs() : new URL[0];
		StringBuffer cp=new StringBuffer();
		for(int i=0;i<urls.length;i++) {
            cp.append(File.pathSeparator);
            // A "file:" URL becomes its path, escapes decoded; one that is no valid URI only loses
            // the 5-character "file:" prefix, so only file URLs yield usable classpath entries.
            try { cp.append(new File(urls[i].toURI()).getPath()); }
            catch(Exception x) { cp.append(urls[i].toString().substring(5)); } // file:
        }
		// since Java 9 the application class loader is no URLClassLoader: its path is java.class.path
		cp.append(File.pathSeparator).append(System.getProperty("java.class.path"));
		cp.append(File.pathSeparator).append(sb.toString());
		comp.setClassPath(cp.toString());
		HashMap errorMess=new HashMap();
		Iterator it=sources.iterator();
		while(it.hasNext()) {
		    String source=(String)(it.next());
		    System.err.println("javac:"+source);
		    if(comp.compile(sb.toString()+source))
		    	errorMess.put(source,null);
		    else
		        errorMess.put(source,comp.getErrors());
		}
		Iterator errIt=errorMess.keySet().iterator();
		while(errIt.hasNext()) {
			String source=(String)errIt.next();
			String [] errs=(String [])(errorMess.get(source));
		    if(errs!=null) {
		        System.err.println(source);
		        for(int i=0;i<errs.length;i++) {
		        	System.err.println("\t"+errs[i]);
		        	if(errs[i].indexOf("error:")!=-1)
		        	    throw new IllegalArgumentException(errs[i]);
			    }
			}
		}
		return errorMess;
	}

	// Beans are written before the port, and compile runs last over all of them.
	public HashMap generate() throws Exception {
		generateParamBean();
		generateResultBean();
		generatePort();
        return compile();
	}
	
	// Copies workdir/name into destdir/name, and removes the source tree afterwards when cleanup
	// is on; removal failures are ignored.
	public void copyFilesToDest() throws Exception {
		if(destdir==null)
			return;
		StringBuffer sb=new StringBuffer(workdir);
		sb.append(File.separatorChar).append(name);
		File srcDir=new File(sb.toString());
		sb=new StringBuffer(destdir);
		sb.append(File.separatorChar).append(name);
		File destDir=new File(sb.toString());
		FileUtility.CopyDirContent(srcDir,destDir,true,true);
		if(getCleanup()) {
			try {
	            FileUtility.RemoveDirectory(srcDir,false,true);
			} catch(Exception ign) { }
		}
	}

	// Removes workdir/name regardless of the cleanup flag; any failure is ignored.
	public void doCleanup() {
		try {
		    StringBuffer sb=new StringBuffer(workdir);
		    sb.append(File.separatorChar).append(name);
		    String dir=sb.toString();
            FileUtility.RemoveDirectory(new File(dir),false,true);
		} catch(Exception ign) { }
	}

	// Upper-cases only the first character, for example "order_id" gives "Order_id"; an empty
	// string throws StringIndexOutOfBoundsException.
	String toJavaClass(String cl) {
		StringBuffer sb=new StringBuffer();
		sb.append(Character.toUpperCase(cl.charAt(0)));
		sb.append(cl.substring(1));
		return sb.toString();
	}

	void checkClass(String cl) {
		boolean ok=false;
		for(int i=0;i<allClasses.length;i++)
			if(allClasses[i].equals(cl)) {
				ok=true;
				break;
			}
		if(!ok)
			throw new IllegalArgumentException(cl);
	}

	// For example name "getorder" gives "GetorderProcSqlWrapperPort".
	String getSqlWrapperClassName() {
        StringBuffer csb=new StringBuffer();
        csb.append(toJavaClass(name));
        csb.append("ProcSqlWrapperPort");
        return csb.toString();
	}

	// Package-qualified port class, for example "getorder.GetorderProcSqlWrapperPort".
	public String getPortClass() {
        StringBuilder csb=new StringBuilder(packageName);
        csb.append('.').append(getSqlWrapperClassName());
        return csb.toString();
	}

	// Closes the connection opened in ejbActivate; failures are printed, not thrown.
	public void ejbPassivate() {
	   	System.err.println("EjbGenerator.ejbPassivate()");
	   	try {
		    con.close();
	  	} catch(Exception x) {
		    x.printStackTrace();
	   	}
	}

	public void ejbRemove() {
	   	System.err.println("EjbGenerator.ejbRemove()");
		ejbPassivate();
	}

	public void setSessionContext(javax.ejb.SessionContext sessionContext) {
		this.sessionContext = sessionContext;
		System.err.println("EjbGenerator.setSessionContext()");
    }

    // Takes a description file and an optional source name, reads it as an EjbDescr and prepares
    // either a data source or a driver before generating. For a driver the URL is removed from the
    // properties under "driver-url", so only the remaining entries reach connect. Any other
    // description type throws with its class name.
    public static void main(String [] xargs) throws Exception {
	 	LocalProcGenerator generator=new LocalProcGenerator();
	 	String whichSource=null;
	 

		if(xargs.length==0) 
            throw new IllegalArgumentException("Syntax : gen file");
        
		if(xargs.length>1)
			whichSource=xargs[1];
		byte[] xml=zenvizo.util.FileContent.getContent(xargs[0]);
		XMLJava conv=new XMLJava();
		conv.setFormat("package.1=zenvizo.sql");
		Object descr = conv.convert(xml);
	
		if(descr instanceof EjbDescr) {
			EjbDescr ent=(EjbDescr)descr;
		        Properties dp=new Properties();
			driverProperties=dp;
			Object prepared=prepareEnv(ent.getJdbcResource(),whichSource,dp);
            		if(prepared instanceof DataSource)
		        		existingDataSource = (DataSource)prepared;
           		else {
	                	existingDriver = (Driver)prepared;
	                	driverUrl = (String)dp.remove("driver-url");
	            	}
			generator.ejbCreate(ent);
			generator.generate();
			generator.ejbRemove();
			return;
		}
		throw new IllegalArgumentException(descr.getClass().getName());
     }

}
