/*
 * Browses and queries a database through one JDBC connection held by a session bean. The
 * connection is opened in ejbActivate, which ejbCreate also calls, from one of three sources: the
 * static DataSource, the static Driver, or a JNDI lookup. The DatabaseMetaData, vendor flags,
 * quote string and default catalog and schema are then cached in fields. The browsing methods read
 * the cached metadata, filtered by the catalog, schema and tableType fields, and return lists of
 * HashMaps keyed by short strings such as "name", "type" and "rem". The execute methods run caller
 * SQL as prepared statements. Activation must happen before any other call, and ejbPassivate or
 * ejbRemove closes the connection.
 */
package zenvizo.sql;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import zenvizo.convert.XMLJava;
import zenvizo.server.deploy.runtime.DomainTcpForwarding;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.tools.ClientDomainManager;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;
import zenvizo.util.Utility;

@ClassVersion(date={"16/06/2009","27/06/2014","22/09/2014","25/03/2015"},reason={"Added synonym support for Oracle stored procedures","modifications for quote management in catalogs, schemas and tables names","version 4.7", "ejbActivate(), set the generateSimpleParameterMetadata for mysql"})
public class DBExplorer extends StandaloneContext implements SessionBean {
	Connection connection;
	// Set only through the setter; ejbPassivate passes it to
	// ClientDomainManager.closeDomainProxyMapping when it is non-null.
	DomainTcpForwarding domainTcpForwarding;
	protected javax.ejb.SessionContext sessionContext = null;
	// JNDI name looked up in ejbActivate, used only when neither static source
	// (existingDataSource, existingDriver) is set.
	String dbName ="java:comp/env/jdbc/database";
	
	// Connection used by every query method; assigned in ejbActivate and closed in ejbPassivate.
	transient Connection   con;
	// Metadata cached from con at activation; every browsing method reads it, so they fail before
	// activation.
	transient DatabaseMetaData dbMeta;
	// Filters for the metadata calls, where null means no filter under JDBC rules; describeTable
	// and selectAll also use them as name prefixes. They are only changed by the setters.
	String catalog,schema;
	String vendor;
	// Identifier quote from the driver, trimmed. It is empty when the driver returns null or the
	// product name matches the two names tested in ejbActivate. It wraps each name part in the
	// generated select statements.
	String quote;
	private String defaultSchema;
	private String defaultCatalog;
	// True when the database supports mixed-case identifiers; quoted or unquoted support is chosen
	// by the quote length.
	boolean caseDep;
	// Set from exact product names; when any of the first three is true, describeTable and
	// selectAll drop the catalog and schema prefixes.
	boolean isMSAccess;
	boolean isPostgreSQL;
	boolean isSybase;
	boolean isOracle;
	// Passed as the types argument to DatabaseMetaData.getTables; null asks for every type.
	String[] tableType;
	
	// Static, so shared by every instance; main sets these before ejbCreate, and ejbActivate
	// checks existingDataSource first, then existingDriver with driverUrl and driverProperties.
	public static DataSource existingDataSource;
	public static Driver     existingDriver;
	public static java.util.Properties driverProperties;
	public static String     driverUrl;
	
	// Reset to zero on each activation.
	public int count = 0;
	/**
	 * Method ejbCreate.
	 */
	public void ejbCreate() {        
		// Opens the connection straight away, so a newly created bean is ready for queries.
		ejbActivate();
	}
	/**
	 * Method getDefaultCatalog.
	 * @return String
	 */
	public String getDefaultCatalog() {
		// Captured from con.getCatalog() at activation; stays null if that call throws.
		return defaultCatalog;
	}
	/**
	 * Method getDefaultSchema.
	 * @return String
	 */
	public String getDefaultSchema() {
		// Captured from con.getSchema() at activation; when that is null and isOracle is set, the
		// metadata user name is used instead.
		return defaultSchema;
	}
	
	public void setCatalog(String cat) {
		// Stored without checks; read at call time by getTables(), describeTable, selectAll,
		// getProcedures and describeProcedure, so it may be changed after activation.
		catalog = cat;
	}
	
	public String getCatalog() {
		return catalog;
	}
	
	public void setSchema(String sch) {
		schema = sch;
	}
	
	public String getSchema() {
		return schema;
	}
	/**
	 * Method getQuote.
	 * @return String
	 */
	public String  getQuote()               { return quote;     }
	
	/**
	 * Method getCaseDep.
	 * @return boolean
	 */
	public boolean getCaseDep()            { return caseDep;   }
	/**
	 * Method setTableType.
	 * @param tt String
	 */
	public void    setTableType(String tt) { 
		// Wraps one type into a one-element array; a null argument gives an array holding null
		// rather than a null array.
		String[] t = new String[1];
		t[0] = tt;
		setTableType(t);
	}
	/**
	 * Method setTableType.
	 * @param tt String[]
	 */
	public void    setTableType(String[] tt) { 
		tableType = tt;
	}
	/**
	 * Method getTableType.
	 * @return String[]
	 */
	public String[] getTableType() {
		return tableType;
	}
	/**
	 * Method getTables.
	 * @return ArrayList
	 */
	public ArrayList getTables() {
		// Result columns 1 to 5 are TABLE_CAT, TABLE_SCHEM, TABLE_NAME, TABLE_TYPE and REMARKS
		// under JDBC; "name" is put even when null, the others only when present.
		ArrayList   tbls = new ArrayList();
		try {
			ResultSet rs = dbMeta.getTables(catalog,schema,null,tableType);
			while(rs.next()) {
				HashMap    table = new HashMap();
				String     val   = rs.getString(3);
				table.put("name",val);
				val   = rs.getString(4);
				if (val != null) table.put("type",val);
				val   = rs.getString(5);
				if (val != null && val.trim().length()>0) table.put("rem",val);
				val   = rs.getString(1);
				// Catalog and schema go into the entry only when the matching filter field is
				// null, so they appear only when the filter left them open.
				if (val != null && catalog == null && val.trim().length()>0) table.put("catalog", val);
				val   = rs.getString(2);
				if (val != null && schema == null && val.trim().length()>0) table.put("schema", val);
				tbls.add(table);
			}
			rs.close();
		} catch (Exception ex) {
			// Any failure, including a null dbMeta before activation, is reported as an
			// EJBException with this message.
			throw new EJBException("Unable to connect to database", ex);
		}
		return tbls;
	}

	// Same map shape as getTables(), but the parameters shadow the fields, so the catalog and
	// schema keys depend on the arguments given here.
	public ArrayList getTables(String catalog,String schema,String[] tableType) {
		ArrayList   tbls = new ArrayList();
		try {
			ResultSet rs = dbMeta.getTables(catalog,schema,null,tableType);
			while(rs.next()) {
				HashMap    table = new HashMap();
				String     val   = rs.getString(3);
				table.put("name",val);
				val   = rs.getString(4);
				if (val != null) table.put("type",val);
				val   = rs.getString(5);
				if (val != null && val.trim().length()>0) table.put("rem",val);
				val   = rs.getString(1);
				if (val != null && catalog == null && val.trim().length()>0) table.put("catalog", val);
				val   = rs.getString(2);
				if (val != null && schema == null && val.trim().length()>0) table.put("schema", val);
				tbls.add(table);
			}
			rs.close();
		} catch (Exception ex) {
			throw new EJBException("Unable to connect to database", ex);
		}
		return tbls;
	}

	public ArrayList getDefaultTables() {
    // Returns null, not an empty list, when StringUtility.isEmpty holds for both defaults.
    if (StringUtility.isEmpty(defaultCatalog) && StringUtility.isEmpty(defaultSchema)) {
    	return null;
    }
		ArrayList   tbls = new ArrayList();
		try {
			ResultSet rs = dbMeta.getTables(defaultCatalog,defaultSchema,null,tableType);
      // Names already emitted; catalogs and schemas share this map, so a schema named like an
      // earlier catalog, for instance both "APP", gets no entry of its own.
      HashMap<String,Boolean> catas = new HashMap<String,Boolean>();
			while(rs.next()) {
				String cat = rs.getString(1);
        if (cat!=null && cat.trim().length()>0 && catas.get(cat)==null) {
          catas.put(cat,true);
          HashMap<String,String> values = new HashMap<String, String>();
          values.put("text", cat);
          values.put("short", "Catalog");
          values.put("summary","Catalog ["+cat+"]");
          tbls.add(values);
        }
				String sch = rs.getString(2);
        if (sch!=null && sch.trim().length()>0 && catas.get(sch)==null) {
          catas.put(sch,true);
          HashMap<String,String> values = new HashMap<String, String>();
          values.put("text", sch);
          values.put("short", "Schema");
          values.put("summary","Schema ["+sch+"]");
          tbls.add(values);
        }
				String typ = rs.getString(4);
        // Any type other than "table", ignoring case, is labelled View in this entry.
        String what = "table".equalsIgnoreCase(typ) ? "Table":"View";
				String tbl = rs.getString(3);
        HashMap<String,String> values = new HashMap<String, String>();
        values.put("text", tbl);
        values.put("short", what);
        values.put("summary",what+" ["+tbl+"]");
        tbls.add(values);
        // Only tables and views go on to the column scan; other types keep just the entry added
        // above.
        if (!("table".equalsIgnoreCase(typ) || "view".equalsIgnoreCase(typ))) {
        	continue;
        }
				PreparedStatement ps = null;
				ResultSet rs2 = null;
        try {
        	StringBuffer sb = new StringBuffer("select * from ");
        	// Builds the qualified name. The catalog prefix is added unless the table name already
        	// starts with "cat.", and the schema prefix unless it starts with "sch." or
        	// "cat.sch.". With cat c, sch s, tbl t and quote " this gives select * from
        	// "c"."s"."t".
        	if (cat != null && !tbl.startsWith(cat+".")) {
        		sb.append(quote).append(cat).append(quote).append('.');
        	}
        	if (sch != null) {
        		boolean addScheme = false;
        		if (cat == null ) {
        			if (!tbl.startsWith(sch+".")) {
        				addScheme = true;
        			}
        		} else if (!tbl.startsWith(cat+"."+sch+".")) {
        			addScheme = true;
        		}
        		if (addScheme) {
        			sb.append(quote).append(sch).append(quote).append('.');
        		}
        	}
        	sb.append(quote).append(tbl).append(quote);
          // Columns are read from the statement metadata after LocalGenerator.executeIfNeeded; rs2
          // holds whatever that call returns and is closed in the finally block.
          ps = con.prepareStatement(sb.toString(),ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
          rs2 = LocalGenerator.executeIfNeeded(ps, con, false);
          ResultSetMetaData meta = ps.getMetaData();
        	int n = meta.getColumnCount();
          what = "table".equalsIgnoreCase(typ) ? "table":"view";
          // Each named column adds two entries with the same summary, one with text "tbl.name" and
          // one with the bare name; a label that differs from the name adds two more in the same
          // pattern.
          for (int i=1;i<=n;i++) {
          	String name = meta.getColumnName(i);
          	if (!StringUtility.isEmpty(name)) {
          		values = new HashMap<String, String>();
              values.put("text", tbl+"."+name);
              values.put("short", "Column");
              values.put("summary","Column ["+name+"] of the "+what+" ["+tbl+"]");
              tbls.add(values);
          		values = new HashMap<String, String>();
              values.put("text", name);
              values.put("short", "Column");
              values.put("summary","Column ["+name+"] of the "+what+" ["+tbl+"]");
              tbls.add(values);
          	}
          	String lab = meta.getColumnLabel(i);
          	if (!StringUtility.isEmpty(lab) && !lab.equals(name)) {
          		values = new HashMap<String, String>();
              values.put("text", tbl+"."+lab);
              values.put("short", "Column label");
              values.put("summary","Column label ["+lab+"] of the "+what+" ["+tbl+"]");
              tbls.add(values);
          		values = new HashMap<String, String>();
              values.put("text", lab);
              values.put("short", "Column label");
              values.put("summary","Column label ["+lab+"] of the "+what+" ["+tbl+"]");
              tbls.add(values);
          	}
          }
        } catch(Exception ex) {
        } finally {
          try {
          	rs2.close();
          } catch (Exception ex) {
          }
        	try {
        		ps.close();
        	} catch (Exception ex) {
        	}
        }
			}
			rs.close();
		} catch (Exception ex) {
			// Only failures of the outer metadata scan reach the caller, as an EJBException.
			throw new EJBException("Unable to connect to database", ex);
		}
		return tbls;
	}
	/**
	 * Method describeTable.
	 * @param name String
	 * @return ArrayList
	 */
	public ArrayList describeTable(String name) {
		// For the three vendor flags the catalog and schema are dropped, so the name is used as
		// given.
		String _cata = isMSAccess || isPostgreSQL || isSybase ? null:catalog;
		String _sche = isMSAccess || isPostgreSQL || isSybase ? null:schema;
		StringBuffer sb = new StringBuffer("select * from ");
		// Empty strings count as absent here. With catalog sales, schema dbo and name orders the
		// query is select * from "sales"."dbo"."orders". If the name is already
		// "sales.dbo.orders", no prefix is added and the whole name is quoted as one identifier.
		if (_cata!=null && !"".equals(_cata) && !name.startsWith(_cata+".")) {
			sb.append(quote).append(_cata).append(quote).append('.');
		}
		if (_sche!=null && !"".equals(_sche)) {
			boolean addScheme = false;
			if (_cata != null && !"".equals(_cata) ) {
				if (!name.startsWith(_cata + "." + _sche + ".")) {
					addScheme = true;
				}
			} else if (!name.startsWith(_sche + ".")) {
				addScheme = true;
			}
			if (addScheme) {
				sb.append(quote).append(_sche).append(quote).append('.');
			}
		}
		sb.append(quote).append(name).append(quote);
		// The generated query is written to error output on every call.
		Utility.PrintErrln();
		Utility.PrintErrln("DBExplorer.describeTable");
		Utility.PrintErrln("requete:["+sb.toString()+"]");
		ArrayList table = new ArrayList();
		PreparedStatement ps = null;
		try {
			ps     = con.prepareStatement(sb.toString(),ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
			// Only column metadata is needed, so at most one row is fetched.
			ps.setMaxRows(1);
			ResultSet         rs     = ps.executeQuery();
			ResultSetMetaData metaData = rs.getMetaData();
			// Maps a column name to "unique" or "non-unique", from COLUMN_NAME (9) and NON_UNIQUE
			// (4) of getIndexInfo; a later index row for the same column overwrites an earlier
			// one.
			HashMap           idx  = new HashMap();
			try {
				// When isOracle is set, the catalog, schema and table name passed to getIndexInfo
				// are wrapped in the quote; for other vendors they are passed bare.
				String tmpQuote = "";
				if (isOracle) tmpQuote = quote;
				String tmpCata = _cata;
				if (tmpCata!=null) {
					tmpCata = tmpQuote + _cata + tmpQuote;
				}
				String tmpSche = _sche;
				if (tmpSche!=null) {
					tmpSche = tmpQuote+_sche + tmpQuote;
				}
				rs = dbMeta.getIndexInfo(tmpCata,tmpSche,tmpQuote+name+tmpQuote,false,false);
				while(rs.next()) {
					String col  = rs.getString(9);
					String type = "unique";
					if (rs.getBoolean(4)) type = "non-unique";
					idx.put(col,type);
				}
			} catch (Exception ex ) {
			} finally {
				// Closes the index result set, or the query's result set if getIndexInfo threw
				// before rs was reassigned; any index failure above only leaves idx incomplete.
				rs.close();
			}
			int cols = metaData.getColumnCount();
			// One row map per column; JDBC column indexes are 1-based, hence i+1.
			for (int i = 0; i < cols; i++) {
				HashMap row  = new HashMap();
				String  val  = metaData.getColumnName(i+1);
				row.put("name",val);
				if (idx.get(val)!=null) {
					row.put("index",idx.get(val));
				}
				val  = metaData.getColumnTypeName(i+1);
				row.put("type",val);
				String cn    = metaData.getColumnClassName(i+1);
				int scale    = metaData.getScale(i+1);
				int prec     = metaData.getPrecision(i+1);
				// Java type comes from TypeMap using the driver's class name together with
				// precision and scale.
				String className = TypeMap.getJavaClassName(cn, prec, scale);
				row.put("javaType",className);
				// Scale and precision are stored only when positive, so a zero leaves the key
				// absent.
				if (scale>0) row.put("scale",Integer.toString(scale));
				if (prec> 0) row.put("precision",Integer.toString(prec));
				// Table, schema and catalog are each read in their own try, so a driver that
				// rejects one call still yields the others.
				try {
					val = metaData.getTableName(i+1);
					if (val != null && val.trim().length()>0) row.put("table",val);
				} catch (Exception ex) {
				}
				try {
					val = metaData.getSchemaName(i+1);
					if (val!=null && val.trim().length() > 0) row.put("schema", val);
				} catch (Exception ex) {
				}
				try {
					val = metaData.getCatalogName(i + 1);
					if (val!=null && val.trim().length() > 0) row.put("catalog", val);
				} catch (Exception ex) {
				}
				table.add(row);
			}
			try {
				// PRIMARY_KEY column 4 is COLUMN_NAME; the first row with an equal name is
				// flagged. Names here are passed unquoted, and any failure leaves the flags unset.
				rs = dbMeta.getPrimaryKeys(_cata, _sche, name);
				while(rs.next()) {
					String colName = rs.getString(4);
					for(int i=0;i<cols;i++) {
						Map row = (Map)table.get(i);
						if (colName.equals(row.get("name"))) {
							row.put("primary-key","true");
							break;
						}
					}
				}
				rs.close();
			} catch (Exception ex) {
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// The message carries the generated query.
			throw new EJBException("Unable to connect to database :"+sb.toString(), ex);
		} finally {
			try {
				if (ps != null) ps.close();
			} catch (Exception ex) {
			}
		}
		return table;
	}
	public ResultSet selectAll(String name) {
		// A maxRow of 0 means no row limit under JDBC.
		return selectAll(name, 0);
	}
	public ResultSet selectAll(String name, int maxRow) {
		// Same vendor rule as describeTable, but the prefixes and the name are appended without
		// quotes and without checking whether the name already holds them.
		String _cata = isMSAccess || isPostgreSQL || isSybase ? null:catalog;
		String _sche = isMSAccess || isPostgreSQL || isSybase ? null:schema;
		StringBuffer sb = new StringBuffer("select * from ");
		if (_cata!=null) {
			sb.append(_cata).append('.');
		}
		if (_sche!=null) {
			sb.append(_sche).append('.');
		}
		sb.append(name);
		ResultSet rs = null;
		try {
			PreparedStatement ps     = con.prepareStatement(sb.toString(),ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
			// A negative maxRow skips setMaxRows and leaves the driver default in place.
			if (maxRow >= 0) {
				ps.setMaxRows(maxRow);
			}
			rs = ps.executeQuery();
		} catch(Exception ex) {
			throw new EJBException("Unable to connect to database", ex);
		}
		// The result set is returned open and its statement is not closed here, so the caller owns
		// both.
		return rs;
	}
	public ResultSet executeSql(String sqlCmd) {
		// Delegates with maxRow 0, which means no limit.
		return executeSql(sqlCmd, 0);
	}
	/**
	 * Method executeSql
	 * @param sqlCmd String
	 * @param maxRow int
	 * @return ResultSet
	 */
	public ResultSet executeSql(String sqlCmd, int maxRow) {
		return executeSql(sqlCmd, null, maxRow);
	}
	public ResultSet executeSql(String sqlCmd,ArrayList preparedParams, int maxRow) {
		// A null command returns null without touching the connection.
		if (sqlCmd==null) return null;
		ResultSet rs = null;
		try {
			PreparedStatement ps = con.prepareStatement(sqlCmd.toString());
			if (maxRow >= 0) {
				ps.setMaxRows(maxRow);
			}
			if (preparedParams!=null) {
				// Parameters are bound in list order to 1-based placeholders; a list [5, "x"] sets
				// ?1 to 5 and ?2 to "x".
				for(int i=0;i<preparedParams.size();i++) {
					ps.setObject(i+1,preparedParams.get(i));
				}
			}
			// The result set and its statement stay open for the caller.
			rs = ps.executeQuery();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new EJBException("Unable to connect to database", ex);
		}
		return rs;
	}
	/**
	 * Method executeSqlUpdate
	 * @param sqlCmd String
	 * @param preparedParams ArrayList
	 * @return int
	 */
	public int executeSqlUpdate(String sqlCmd,ArrayList preparedParams) {
		int r = 0;
		// A null command returns a count of 0.
		if (sqlCmd==null) return r;
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement(sqlCmd.toString());
			if (preparedParams!=null) {
				for(int i=0;i<preparedParams.size();i++) {
					ps.setObject(i+1,preparedParams.get(i));
				}
			}
			// Update count of the statement; the statement is closed in finally on both success
			// and failure.
			r = ps.executeUpdate();
		} catch (Exception ex) {
			throw new EJBException("Unable to connect to database", ex);
		} finally {
			try {
				if (ps != null) ps.close();
			} catch (Exception ex) {
			}
		}
		return r;
	}
	/**
	 * Method executeSqlSimple
	 * @param sqlCmd String
	 * @param preparedParams ArrayList
	 * @return boolean
	 */
	public boolean executeSqlSimple(String sqlCmd,ArrayList preparedParams) {
		boolean b = false;
		// A null command returns false.
		if (sqlCmd==null) return b;
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement(sqlCmd.toString());
			if (preparedParams!=null) {
				for(int i=0;i<preparedParams.size();i++) {
					ps.setObject(i+1,preparedParams.get(i));
				}
			}
			// True when the first result is a ResultSet; that result set is discarded when the
			// statement closes.
			b = ps.execute();
		} catch (Exception ex) {
			throw new EJBException("Unable to connect to database", ex);
		} finally {
			try {
				if (ps != null) ps.close();
			} catch (Exception ex) {
			}
		}
		return b;
	}
	/**
	 * Method getTableTypes.
	 * @return ArrayList
	 */
	public ArrayList getTableTypes() {
		ArrayList tbls = new ArrayList();
		try {
			// One map per table type, holding the type under "name".
			ResultSet rs = dbMeta.getTableTypes();
			while(rs.next()) {
				HashMap    table = new HashMap();
				table.put("name",rs.getString(1));
				tbls.add(table);
			}
			rs.close();
		} catch (Exception ex) {
			throw new EJBException("Unable to connect to database", ex);
		}
		return tbls;
	}
	/**
	 * Method getProcedures
	 * @return ArrayList
	 */
	public ArrayList getProcedures() {
		// A constant false, so the trace output below never runs.
		boolean dbg = false;
		ArrayList procs = new ArrayList();
		try {
			if (dbg) {
				System.out.println();
				System.out.println();
				System.out.println("DBExplorer:getProcedures");					
			}
			if (dbg) {
				System.out.println();
				System.out.println("======= getProcedures ======================================");
				System.out.println("catalog:<"+catalog+"> schema:<"+schema+">");
			}
			// Uses PROCEDURE_CAT (1), PROCEDURE_SCHEM (2), PROCEDURE_NAME (3), REMARKS (7) and
			// PROCEDURE_TYPE (8). "resultat" keeps the raw type code, while "result" is "yes",
			// "unknown" or absent when the procedure returns nothing.
			ResultSet rs = dbMeta.getProcedures(catalog,schema,null);
			while(rs.next()) {
				if (dbg) {
					try {
						System.out.println();
						System.out.println("	PROCEDURE_CAT 1    :["+rs.getString(1)+"]");
						System.out.println("	PROCEDURE_SCHEM 2  :["+rs.getString(2)+"]");
						System.out.println("	PROCEDURE_NAME 3   :["+rs.getString(3)+"]");
						System.out.println("	NUM_INPUT_PARAMS 4 :["+rs.getInt(4)+"]");
						System.out.println("	NUM_OUTPUT_PARAMS 5:["+rs.getInt(5)+"]");
						System.out.println("	NUM_RESULT_SETS   6:["+rs.getInt(6)+"]");
						System.out.println("	REMARKS 7          :["+rs.getString(7)+"]");
						System.out.println("	PROCEDURE_TYPE 8   :["+rs.getShort(8)+"]");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				HashMap procedure = new HashMap();
				String         val  = rs.getString(3);
				procedure.put("name",val);
				procedure.put("resultat",""+rs.getShort(8));
				switch(rs.getShort(8)) {
				case DatabaseMetaData.procedureReturnsResult: {
					procedure.put("result","yes"); 
					break;
				}
				case DatabaseMetaData.procedureNoResult: {
					
					break;
				}
				case DatabaseMetaData.procedureResultUnknown: {
					procedure.put("result","unknown"); 
					break;
				}
				}
				val  = rs.getString(7);
				if (val != null && val.trim().length()>0) procedure.put("rem",val);
				val  = rs.getString(1);
				if (val != null && val.trim().length()>0) procedure.put("catalog", val);
				val  = rs.getString(2);
				if (val != null && val.trim().length()>0) procedure.put("schema", val);
				// contains uses HashMap equality, so a row whose map equals an earlier one is
				// dropped.
				if (!procs.contains(procedure)) {
					procs.add(procedure);
				}
			}
			rs.close();
			// Second pass over USER_SYNONYMS. On a database where this query fails, the exception
			// is swallowed and only the first-pass list is returned.
			try {
				PreparedStatement ps = con.prepareStatement("select * from USER_SYNONYMS",ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
				rs = ps.executeQuery();
				while(rs.next()) {
					HashMap procedure = new HashMap();
					String name = rs.getString(3);
					// Procedures in the schema from column 2 are scanned for one whose name or
					// catalog equals the value in column 3.
					ResultSet rs2 = dbMeta.getProcedures(catalog,rs.getString(2),null);
					while(rs2.next()) {
						if (name.equals(rs2.getString(3)) || name.equals(rs2.getString(1))) {
							procedure.put("name",rs2.getString(3));
							procedure.put("schema",rs.getString(2));
							// The synonym is user name plus "." plus column 1. When the match was
							// on the catalog, the procedure name is appended too: user U, column 1
							// S, catalog PKG and name P give "U.S.P".
							StringBuilder synb = new StringBuilder();
							synb.append(dbMeta.getUserName()).append('.');
							synb.append(rs.getString(1));
							if (name.equals(rs2.getString(1))) {
								synb.append('.').append(rs2.getString(3));
							}
							procedure.put("synonym", synb.toString());
							if (rs2.getString(1) != null) {
								procedure.put("catalog", rs2.getString(1));
							}
							if (!procs.contains(procedure)) {
								procs.add(procedure);
							}
							// Only the first matching procedure is taken for each synonym row.
							break;
						}
					}
					rs2.close();
				}
				rs.close();
				ps.close();
			} catch (Exception ex) {
			}
		} catch (Exception ex) {
			throw new EJBException("Unable to connect to database", ex);
		}
		return procs;
	}
	/**
	 * Method describeProcedure
	 * @param name String
	 * @return ArrayList
	 */
	public ArrayList describeProcedure(String name) {
		ArrayList proc = new ArrayList();
		try {
			// Reads all parameters of procedures matching name under the current catalog and
			// schema filters.
			ResultSet rs = dbMeta.getProcedureColumns(catalog,schema,name,null);
			while(rs.next()) {
				HashMap     cols = new HashMap();
				String      val;
				val = rs.getString(4);
				cols.put("name",val);
				val   = rs.getString(1);
				if (val != null && val.trim().length()>0) cols.put("catalog", val);
				val   = rs.getString(2);
				if (val != null && val.trim().length()>0) cols.put("schema", val);
				// COLUMN_TYPE (5) sets "dir"; an unlisted code leaves "dir" absent, and a return
				// value without a name is named "return".
				switch(rs.getShort(5)) {
				case DatabaseMetaData.procedureColumnUnknown: cols.put("dir","?");      break;
				case DatabaseMetaData.procedureColumnIn:      cols.put("dir","in");     break;
				case DatabaseMetaData.procedureColumnInOut:   cols.put("dir","inout");  break;
				case DatabaseMetaData.procedureColumnResult:  cols.put("dir","result"); break;
				case DatabaseMetaData.procedureColumnOut:     cols.put("dir","out");    break;
				case DatabaseMetaData.procedureColumnReturn:  
					cols.put("dir","return"); 
					if (cols.get("name")==null) {
						cols.put("name","return");
					}
					break;
				}
				String parType = rs.getString(7);
				cols.put("type",parType);
				// PRECISION (8), LENGTH (9) and SCALE (10); SQL NULL reads as 0, so the key is
				// left out.
				int scale    = rs.getShort(10);
				int prec     = rs.getShort(8);
				int len      = rs.getInt(9);
				if (scale>0) cols.put("scale",Integer.toString(scale));
				if (prec> 0) cols.put("precision",Integer.toString(prec));
				if (len> 0)  cols.put("length",Integer.toString(len));
				// Java type from TypeMap using the vendor, the JDBC type code from DATA_TYPE (6),
				// the type name, precision and scale.
				cols.put("javaType",TypeMap.getJavaType(vendor,rs.getShort(6),parType,prec,scale));
				val   = rs.getString(13);
				// REMARKS (13) is kept only when the schema filter is null.
				if (val != null && schema==null && val.trim().length()>0) cols.put("rem",val);
				proc.add(cols);
			}
			rs.close();
		} catch (Exception ex) {
			throw new EJBException("Unable to connect to database", ex);
		}
		return proc;
	}
	/**
	 * Method getSchemas.
	 * @return ArrayList
	 */
	public ArrayList getSchemas() {
		ArrayList tbls = new ArrayList();
		try {
			// One map per schema, holding TABLE_SCHEM under "name".
			ResultSet rs = dbMeta.getSchemas();
			while(rs.next()) {
				HashMap    map = new HashMap();
				map.put("name",rs.getString(1));
				tbls.add(map);
			}
			rs.close();
		} catch (Exception ex) {
			throw new EJBException("Unable to connect to database", ex);
		}
		return tbls;
	}
	/**
	 * Method getCatalogs.
	 * @return ArrayList
	 */
	public ArrayList getCatalogs() {
		ArrayList tbls = new ArrayList();
		try {
			// One map per catalog, holding TABLE_CAT under "name".
			ResultSet rs = dbMeta.getCatalogs();
			while(rs.next()) {
				HashMap    map = new HashMap();
				map.put("name",rs.getString(1));
				tbls.add(map);
			}
			rs.close();
		} catch (Exception ex) {
			throw new EJBException("Unable to connect to database", ex);
		}
		return tbls;
	}
	/**
	 * Method getConnection.
	 * @return Connection
	 */
	public Connection getConnection() {
		// Returns the live connection; closing it breaks every other method until ejbActivate runs
		// again.
		return con;
	}
	/**
	 * Method ejbActivate.
	 */
	public void ejbActivate() {
		
		try {
			// Source order: static DataSource first, then static Driver, then JNDI lookup of
			// dbName.
			count = 0;
			InitialContext ic = new InitialContext();
			if (existingDataSource != null) {
				Class cls = existingDataSource.getClass();
				cls.getName();
				// VendorAdapter.adaptDataSource runs on the source before the connection is opened
				// from it.
				VendorAdapter.adaptDataSource(existingDataSource,null);
				con = existingDataSource.getConnection();
			} else if (existingDriver != null) {
				boolean jndiLookup = "true".equals(System.getProperty("RMI_JDBC_MAPPING")) &&
				System.getProperty("RMI_JDBC_HOST") != null &&
				System.getProperty("RMI_JDBC_PORT") != null;
				if (jndiLookup) {
					String rmiUrl = "jdbc:rmi://"+System.getProperty("RMI_JDBC_HOST")
					+ ":"+System.getProperty("RMI_JDBC_PORT")+"/"+driverUrl;
					Driver rmiJdbc = (Driver)Class.forName("org.objectweb.rmijdbc.Driver").newInstance();
					con = rmiJdbc.connect(rmiUrl,driverProperties);
				} else {
					Class cls = existingDriver.getClass();
					cls.getName();
					VendorAdapter.adaptDataSource(existingDriver,driverProperties);
					con = existingDriver.connect(driverUrl,driverProperties);
				}
			} else {
				Class cls;
				// The fallback needs a DataSource bound under dbName; a failed lookup or cast
				// reaches the outer catch and becomes an EJBException.
				DataSource ds  = (DataSource)ic.lookup(dbName);
				cls = ds.getClass();
				cls.getName();
				VendorAdapter.adaptDataSource(ds,null);
				con = ds.getConnection();
			}
			// Walks up the connection's class chain while the class name starts with "oracle." and
			// calls setIncludeSynonyms(true) on the first class exposing it. getMethod also finds
			// inherited public methods, and every failure is ignored.
			try {
				Class  [] args = { boolean.class };
				Object [] pars = { new Boolean(true) };
				boolean   done = false;
				Class  here = con.getClass();
				while(here.getName().startsWith("oracle.") && !done) {
					try {
						Method syn = here.getMethod("setIncludeSynonyms",args);
						if (syn != null) {
							syn.invoke(con, pars);
							done = true;
						}
					} catch (Throwable ex) {
					}
					if (!done) {
						here = here.getSuperclass();
					}
				}
			} catch (Throwable ex) {
			}
			dbMeta     = con.getMetaData();
			vendor     = dbMeta.getDatabaseProductName();
			// The quote is normalised to a trimmed non-null string, so later code can append it
			// without null checks.
			quote      = dbMeta.getIdentifierQuoteString();
			if (quote==null) {
				quote = "";
			} else {
				quote = quote.trim();
			}
			// For these two product names, matched ignoring case, identifiers go unquoted.
			if (vendor.toUpperCase().indexOf("H2") >= 0 ||
					vendor.toUpperCase().indexOf("HSQL") >= 0 ) {
				quote = "";
			}
			// A single-character quote such as " uses supportsMixedCaseQuotedIdentifiers; an empty
			// or longer quote uses supportsMixedCaseIdentifiers.
			if (quote.length()==1) {
				caseDep    = dbMeta.supportsMixedCaseQuotedIdentifiers();
			} else {
				caseDep    = dbMeta.supportsMixedCaseIdentifiers();
			}
			// The first three flags need exact product names; isOracle matches a substring,
			// ignoring case.
			isMSAccess = "ACCESS".equals(vendor) || "DBASE".equals(vendor);
			isPostgreSQL = "PostgreSQL".equals(vendor);
			isSybase   = "Adaptive Server Enterprise".equals(vendor);
			isOracle   = vendor.toUpperCase().indexOf("ORACLE") >=0 ;
			// Each default is read in its own try catching Throwable, so a driver that does not
			// implement getCatalog or getSchema leaves the default null instead of failing
			// activation.
			try {
				defaultCatalog = con.getCatalog();
			} catch (Throwable ex) {
			}
			try {
				defaultSchema = con.getSchema();
			} catch (Throwable ex) {
			}
			try {
				if (defaultSchema==null && isOracle) {
					defaultSchema = dbMeta.getUserName();
				}
			} catch (Throwable ex) {
			}
			// Diagnostic dump when the debugApp property equals "true", ignoring case; each probe
			// has its own try, so one failing call does not stop the rest.
			if ("true".equalsIgnoreCase(System.getProperty("debugApp"))) {
				Utility.PrintErrln();
				Utility.PrintErrln("-------------------------------------------------------------------");
				Utility.PrintErrln("Database & Connection Info");
				Utility.PrintErrln("-------------------------------------------------------------------");
				try {
					Utility.PrintErrln("   DatabaseProductName:["+dbMeta.getDatabaseProductName()+"]");
				} catch (Throwable ex) {
					Utility.PrintException(ex);
				}
				try {
					Utility.PrintErrln("DatabaseProductVersion:["+dbMeta.getDatabaseProductVersion()+"]");
				} catch (Throwable ex) {
					Utility.PrintException(ex);
				}
				try {
					Utility.PrintErrln("  DatabaseMajorVersion:["+dbMeta.getDatabaseMajorVersion()+"]");
				} catch (Throwable ex) {
					Utility.PrintException(ex);
				}
				try {
					Utility.PrintErrln("  DatabaseMinorVersion:["+dbMeta.getDatabaseMinorVersion()+"]");
				} catch (Throwable ex) {
					Utility.PrintException(ex);
				}
				try {
					Utility.PrintErrln();                             
					Utility.PrintErrln("            DriverName:["+dbMeta.getDriverName()+"]");
				} catch (Throwable ex) {
					Utility.PrintException(ex);
				}
				try {
					Utility.PrintErrln("         DriverVersion:["+dbMeta.getDriverVersion()+"]");
				} catch (Throwable ex) {
					Utility.PrintException(ex);
				}
				try {
					Utility.PrintErrln("    DriverMajorVersion:["+dbMeta.getDriverMajorVersion()+"]");
				} catch (Throwable ex) {
					Utility.PrintException(ex);
				}
				try {
					Utility.PrintErrln("    DriverMinorVersion:["+dbMeta.getDriverMinorVersion()+"]");
				} catch (Throwable ex) {
					Utility.PrintException(ex);
				}
				try {
					Utility.PrintErrln();                             
					Utility.PrintErrln("      JDBCMajorVersion:["+dbMeta.getJDBCMajorVersion()+"]");
				} catch (Throwable ex) {
					Utility.PrintException(ex);
				}
				try {
					Utility.PrintErrln("      JDBCMinorVersion:["+dbMeta.getJDBCMinorVersion()+"]");
				} catch (Throwable ex) {
					Utility.PrintException(ex);
				}
				try {
					Utility.PrintErrln();                             
					Utility.PrintErrln("      CatalogSeparator:["+dbMeta.getCatalogSeparator()+"]");
				} catch (Throwable ex) {
					Utility.PrintException(ex);
				}
				try {                             
					Utility.PrintErrln("   ExtraNameCharacters:["+dbMeta.getExtraNameCharacters()+"]");
				} catch (Throwable ex) {
					Utility.PrintException(ex);
				}
				try {                             
					Utility.PrintErrln(" IdentifierQuoteString:["+dbMeta.getIdentifierQuoteString()+"] quote:["+quote+"]");
				} catch (Throwable ex) {
					Utility.PrintException(ex);
				}
				try {                             
					Utility.PrintErrln();                             
					Utility.PrintErrln("      supportsMixedCaseIdentifiers:["+dbMeta.supportsMixedCaseIdentifiers()+"]");
					Utility.PrintErrln("supportsMixedCaseQuotedIdentifiers:["+dbMeta.supportsMixedCaseQuotedIdentifiers()+"]");
					Utility.PrintErrln("        storesMixedCaseIdentifiers:["+dbMeta.storesMixedCaseIdentifiers()+"]");
					Utility.PrintErrln("  storesMixedCaseQuotedIdentifiers:["+dbMeta.storesMixedCaseQuotedIdentifiers()+"]");
					Utility.PrintErrln("        storesLowerCaseIdentifiers:["+dbMeta.storesLowerCaseIdentifiers()+"]");
					Utility.PrintErrln("        storesUpperCaseIdentifiers:["+dbMeta.storesUpperCaseIdentifiers()+"]");
					Utility.PrintErrln("  storesLowerCaseQuotedIdentifiers:["+dbMeta.storesLowerCaseQuotedIdentifiers()+"]");
					Utility.PrintErrln("  storesUpperCaseQuotedIdentifiers:["+dbMeta.storesUpperCaseQuotedIdentifiers()+"]");
				} catch (Throwable ex) {
					Utility.PrintException(ex);
				}
				Utility.PrintErrln();                             
				Utility.PrintErrln("                          caseDep:["+caseDep+"]");
				try {
					Utility.PrintErrln();                             
					Utility.PrintErrln("                   URL:["+dbMeta.getURL()+"]");
				} catch (Throwable ex ) {
					Utility.PrintException(ex);
				}
				try {
					Utility.PrintErrln();                             
					Utility.PrintErrln("              UserName:["+dbMeta.getUserName()+"]");
				} catch (Throwable ex) {
					Utility.PrintException(ex);
				}
				try {
					Utility.PrintErrln();
					Utility.PrintErrln("           CatalogTerm:["+dbMeta.getCatalogTerm()+"]");
				} catch (Throwable ex) {
					Utility.PrintException(ex);
				}
				try {
					Utility.PrintErrln();
					Utility.PrintErrln("            SchemaTerm:["+dbMeta.getSchemaTerm()+"]");
				} catch (Throwable ex) {
					Utility.PrintException(ex);
				}
				Utility.PrintErrln("-------------------------------------------------------------------");
				Utility.PrintErrln("       Default Catalog:["+defaultCatalog+"]");
				Utility.PrintErrln("        Default Schema:["+defaultSchema+"]");
				Utility.PrintErrln("-------------------------------------------------------------------");
				Utility.PrintErrln("");
			}
		} catch(EJBException ex) { 
			ex.printStackTrace();
			throw ex;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new EJBException("Unable to connect to database", ex);
		}
	}
	/**
	 * Method ejbPassivate.
	 */
	public void ejbPassivate() {
		// Close errors are ignored, and con and dbMeta keep their old values, so ejbActivate must
		// run before the bean is used again.
		try {
			con.close();
		} catch (Exception ex) {
		}
		if (domainTcpForwarding != null) {
			try {
				ClientDomainManager.closeDomainProxyMapping(domainTcpForwarding);
			} catch (Exception ex) {
			}
		}
	}
	/**
	 * Method ejbRemove.
	 */
	public void ejbRemove() {
		// Removal does the same cleanup as passivation.
		ejbPassivate();
	}
	/**
	 * Method setSessionContext.
	 * @param sessionContext SessionContext
	 */
	public void setSessionContext(SessionContext sessionContext) {
		// Only stored; nothing in the bean reads it.
		this.sessionContext = sessionContext;
	}
	/**
	 * Method getVendor.
	 * @return String
	 */
	public String getVendor() {
		return vendor;
	}
	
	public static void main(String[] args) throws Exception {
		DBExplorer explorer = new DBExplorer();
		// Expects a config file path and an optional source name that is passed on to prepareEnv.
		if (args.length==0) {
			throw new IllegalArgumentException("Syntax : gen jdbc-resource file [jdbc-source-name]");
		}
		String whichSource = null;
		if (args.length>1) whichSource = args[1];
		byte[] xml = FileContent.getContent(args[0]);
		XMLJava conv = new XMLJava();
		conv.setFormat("package.1=zenvizo.sql");
		// The XML is converted with the zenvizo.sql package mapping into an ExplorerConf or a
		// JdbcResource.
		Object descr = conv.convert(xml);
		if (descr instanceof ExplorerConf) {
			ExplorerConf conf = (ExplorerConf)descr;
			driverProperties = new java.util.Properties();
			// prepareEnv returns either a DataSource or a Driver and fills driverProperties. For a
			// Driver, the "driver-url" entry is taken out to become driverUrl, so it is not passed
			// on as a connection property.
			Object o = prepareEnv(conf.getJdbcResource(), whichSource, driverProperties);
			if (o instanceof DataSource) {
				existingDataSource = (DataSource)o;
			} else {
				existingDriver = (Driver)o;
				driverUrl  = (String)driverProperties.remove("driver-url");
			}
			explorer.ejbCreate();
			// The filters are applied after ejbCreate, which works because they are only read at
			// query time.
			if (conf.getTableType() != null) {
				explorer.setTableType(conf.getTableType());
			}
			explorer.setSchema(conf.getSchema());
			explorer.setCatalog(conf.getCatalog());
		} else if (descr instanceof JdbcResource) {
			JdbcResource jr = (JdbcResource)descr;
			driverProperties = new java.util.Properties();
			Object o = prepareEnv(jr, whichSource,driverProperties);
			if (o instanceof DataSource) {
				existingDataSource = (DataSource)o;
			} else {
				existingDriver = (Driver)o;
				driverUrl  = (String)driverProperties.remove("driver-url");
			}
			explorer.ejbCreate();
		} else {
			// Any other type is rejected with its class name as the message; a null result fails
			// here on getClass.
			throw new IllegalArgumentException(descr.getClass().getName());
		}
		// Prints only entries typed "TABLE". The whole map is printed once for each distinct
		// schema, then every entry's keys and values follow on one tab-separated line.
		HashMap printedSchemas = new HashMap();
		Collection tbls = explorer.getTables();
		Iterator it = tbls.iterator();
		while(it.hasNext()) {
			HashMap    map = (HashMap)it.next();
			if (map != null) {
				if ("TABLE".equals(map.get("type"))) {
					Object o = map.get("schema");
					if (o != null) {
						if (printedSchemas.get(o) == null) {
							printedSchemas.put(o,"DONE");
							System.err.println("\nTABLE:"+map);
						}
					}
					Iterator iter = map.entrySet().iterator();
					while(iter.hasNext()) {
						Map.Entry entry = (Map.Entry)iter.next();
						Object key = entry.getKey();
						Object val = entry.getValue();
						System.err.print("\t<"+key+">=<"+val+">");
					}
					System.err.println("");
				}
			}
		}
		// Closes the connection and any proxy mapping.
		explorer.ejbRemove();
	}
	
	public DomainTcpForwarding getDomainTcpForwarding() {
		return domainTcpForwarding;
	}
	public void setDomainTcpForwarding(DomainTcpForwarding domainTcpForwarding) {
		// A mapping set here is closed by ejbPassivate and ejbRemove.
		this.domainTcpForwarding = domainTcpForwarding;
	}
}
