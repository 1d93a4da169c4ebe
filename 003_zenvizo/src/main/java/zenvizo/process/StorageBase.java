/*
 * Detects which database sits behind the main and repository connections, stores the binary column
 * type and table type in static fields shared by every instance, and upgrades existing tables in
 * place by adding or renaming columns. Connections come either from JNDI lookups, which this
 * instance then owns and closes, or from a caller. checkTablesExist is the entry point: on first
 * use it calls getBinary to fill the statics, then reads the table's columns and issues ALTER
 * TABLE statements for what is missing. fixSql and the ALTER statements read those statics, so
 * getBinary must have run before they produce database-specific SQL.
 */
package zenvizo.process;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import zenvizo.util.ClassVersion;
import zenvizo.util.DBSpecifics;
import zenvizo.util.StringUtility;

/**
* StorageBase holds the database specific settings (binary type, table type)
* and the methods used to check and upgrade the tables of a database.
*
* @see Storage
*
 */
@ClassVersion(date={"24/03/2010","24/08/2010","18/11/2011","01/03/2012","24/07/2013","09/10/2013","17/12/2013",
"09/03/2015","06/02/2019","06/11/2019","05/12/2019","16/12/2019","19/03/2020"},
reason={		"Added EXEC_REPORT for ZENVIZO_BPM_PROCESS",
				"Changed oracleBinary from LONG RAW to BLOB as Oracle recommends.",
				"CDATE added in ZENVIZO_BPM_EXEC_STAT + ZENVIZO_BPM_CONTEXT",
				"Added INSTANCE_ID for ZENVIZO_BPM_PROCESS",
				"Added DOMAIN_NAME columns",
				"fixSql for Sybase, SQL server, replace TIMESTAMP type with DATETIME",
				"repositoryConnection was not closed on close()",
				"bug fixed getRepositoryConnection()",
				"bug fixed : checkDomainCol for sqlserver + oracle",
				"fixSql() added individualization for index creation",
				"bug fixed when table names are lower-cased by database (postgres)",
				"for sql the indexes are  not created clustered as just one par table is accepted and the primary key is already a custered index.",
				"getBinary(), if workflow repositoryBinary is not computed."
})
public class StorageBase implements DBSpecifics{
  // Created lazily by the first lookup and reused for both data sources.
  protected transient InitialContext ctx;
  protected transient Connection connection;
  // Static, so the values set by getBinary for one connection apply to every instance and to the
  // static fixSql; binary stays null until getBinary runs, which is how checkTablesExist knows to
  // call it.
  public static String binary;
  public static String repoBinary;
  // Used as an index into DB_NAME; 0 when the product name matches none of the known names.
  public static int dbType;
  public static int repoDbType;
  // Set to "cached" for product names containing HSQL or H2, empty otherwise.
  public static String tableType="";
  public static String repoTableType="";
  // True only when this instance looked the connection up itself; close() closes only such owned
  // connections.
  protected boolean myConnection=false;
  protected boolean myRepositoryConnection=false;
  // Starts from the system property ENABLE_STORAGE_DEBUG, which must equal "true" exactly;
  // setDebug overrides it per instance.
  protected boolean debug="true".equals(System.getProperty("ENABLE_STORAGE_DEBUG"));
  transient Connection repositoryConnection;
/**
* getConnection returns the default connection; it is looked up once from
* java:comp/env/jdbc/bpm and then kept in this instance for reuse.
* 
* @return a database connection.
* @see #setRepositoryConnection
*
*/
  public Connection getConnection()throws NamingException,SQLException{
    // A cached connection is returned as is, whether or not this instance opened it.
    if(connection!=null)return connection;
    if(ctx==null)ctx=new InitialContext();
    DataSource ds=(DataSource)ctx.lookup("java:comp/env/jdbc/bpm");
    connection=ds.getConnection();
    myConnection=true;
    return connection;
  }
/**
* getRepositoryConnection returns the repository connection.
*
* @return a database connection.
* @see #setRepositoryConnection
*
*/
  public Connection getRepositoryConnection()throws SQLException{
  	// A connection preset through setRepositoryConnection takes precedence over the lookup.
  	if(repositoryConnection!=null)return repositoryConnection;
  	try{
	    if(ctx==null)ctx=new InitialContext();
	    DataSource ds=(DataSource)ctx.lookup("java:comp/env/jdbc/repository");
      Connection repCnx=ds.getConnection();
      repositoryConnection=repCnx;
      myRepositoryConnection=true;
      return repCnx;
  	}
  	catch(NamingException e){
  		// The NamingException is wrapped with its cause so callers only have to handle
  		// SQLException.
  		SQLException sex=new SQLException(e.getMessage());
  		sex.initCause(e);
  		throw sex;
  	}
  }
/**
* setRepositoryConnection allows the user to pre-set the repository connection.
*
* @param conn a database connection.
* @see #getRepositoryConnection
*
*/
  public void setRepositoryConnection(Connection conn){
  	// Leaves myRepositoryConnection unchanged, so close() closes this connection only if that flag
  	// was already true.
  	repositoryConnection=conn;
  }
  
  public void setDebug(boolean val){
  	debug=val;
  }

  // Sets the static binary, dbType and tableType from the product name of dbmd, then the repo*
  // statics from the repository connection. The checks run in order, so a name containing both
  // "HSQL" and "H2" maps to TYPE_HSQL, and anything unmatched falls back to type 0 with BLOB.
  protected void getBinary(DatabaseMetaData dbmd)throws SQLException{
    // Upper-casing makes the substring tests case-insensitive; e.g. a product name "PostgreSQL"
    // becomes "POSTGRESQL" and matches "POSTGRES".
    String prod=dbmd.getDatabaseProductName().toUpperCase();
    if(debug)System.err.println("StorageBase.getBinary() product "+prod);
    if(prod.indexOf("HSQL")>=0){
      dbType=TYPE_HSQL;
      binary="LONGVARBINARY";
      tableType="cached";
    }
    else if(prod.indexOf("H2")>=0){
      dbType=TYPE_H2;
      binary="BLOB";
      tableType="cached";
    }
    else if(prod.indexOf("MYSQL")>=0){
      dbType=TYPE_MYSQL;
      binary="LONGBLOB";
      tableType="";
    }
    else if(prod.indexOf("ORACLE")>=0){
      dbType=TYPE_ORACLE;
      binary="BLOB";
      tableType="";
    }
    else if(prod.indexOf("SYBASE")>=0||
            prod.indexOf("ADAPTIVE")>=0||
            prod.indexOf("MICROSOFT")>=0){
      // Sybase, Adaptive Server and Microsoft products share TYPE_SYBASE, which fixSql uses to turn
      // TIMESTAMP into DATETIME.
      dbType=TYPE_SYBASE;
      binary="IMAGE";
      tableType="";
    }
    else if(prod.indexOf("POSTGRES")>=0){
      dbType=TYPE_POSTGRES;
      binary="BYTEA";
      tableType="";
    }
    else{
      dbType=0;
      binary="BLOB";
      tableType="";
    }
    // DB_NAME is indexed by the type code, so every TYPE_ constant and 0 must be a valid index.
    if(debug)System.err.println("StorageBase DbType "+DB_NAME[dbType]);
    
    // when called from BackEnd the repository database is not examined.
    Exception bmgrEx=new Exception();
    StackTraceElement stEl[]=bmgrEx.getStackTrace();
    String backEnd="zenvizo.server.system.bpm.backer.BackEnd";
    for(StackTraceElement se:stEl){
    	if(backEnd.equals(se.getClassName()))return;
    }
    
  	// Ensures repositoryConnection is set, looking it up when none was preset; the dbmd parameter
  	// is then reused for the repository's metadata.
  	getRepositoryConnection();
    dbmd=repositoryConnection.getMetaData();
    prod=dbmd.getDatabaseProductName().toUpperCase();
    if(debug)System.err.println("StorageBase.getBinary() repository product "+prod);
    // Same product mapping and order as above, applied to the repository statics.
    if(prod.indexOf("HSQL")>=0){
      repoDbType=TYPE_HSQL;
      repoBinary="LONGVARBINARY";
      repoTableType="cached";
    }
    else if(prod.indexOf("H2")>=0){
      repoDbType=TYPE_H2;
      repoBinary="BLOB";
      repoTableType="cached";
    }
    else if(prod.indexOf("MYSQL")>=0){
      repoDbType=TYPE_MYSQL;
      repoBinary="LONGBLOB";
      repoTableType="";
    }
    else if(prod.indexOf("ORACLE")>=0){
      repoDbType=TYPE_ORACLE;
      repoBinary="BLOB";
      repoTableType="";
    }
    else if(prod.indexOf("SYBASE")>=0||
            prod.indexOf("ADAPTIVE")>=0||
            prod.indexOf("MICROSOFT")>=0){
      repoDbType=TYPE_SYBASE;
      repoBinary="IMAGE";
      repoTableType="";
    }
    else if(prod.indexOf("POSTGRES")>=0){
      repoDbType=TYPE_POSTGRES;
      repoBinary="BYTEA";
      repoTableType="";
    }
    else{
      repoDbType=0;
      repoBinary="BLOB";
      repoTableType="";
    }
    if(debug)System.err.println("StorageBase repository DbType "+DB_NAME[repoDbType]);
  }

  // Gives the binary column type for any metadata without touching the static fields, using the
  // same product order as getBinary.
  public static String getBlobType(DatabaseMetaData dbmd)throws SQLException{
    String prod=dbmd.getDatabaseProductName().toUpperCase();
    if(prod.indexOf("HSQL")>=0){
      return  "LONGVARBINARY";
    }
    else if(prod.indexOf("H2")>=0){
      return  "BLOB";
    }
    else if(prod.indexOf("MYSQL")>=0){
      return  "LONGBLOB";
    }
    else if(prod.indexOf("ORACLE")>=0){
      return  "BLOB";
    }
    else if(prod.indexOf("SYBASE")>=0||
            prod.indexOf("ADAPTIVE")>=0||
            prod.indexOf("MICROSOFT")>=0){
      return  "IMAGE";
    }
    else if(prod.indexOf("POSTGRES")>=0){
      return  "BYTEA";
    }
    else{
      return  "BLOB";
    }
  }

  // Uses the instance connection field, so getConnection or a subclass must have set it first.
  protected boolean checkTablesExist(String table)
  throws SQLException{
    return checkTablesExist(table,connection);
  }

  // Returns false when the table is found neither under its given name nor in lower case;
  // otherwise it upgrades missing columns and returns true, even if some ALTER statements fail.
  protected boolean checkTablesExist(String table,Connection connection)
  throws SQLException{
    if(debug)System.err.println("StorageBase checkTablesExist "+table);
    DatabaseMetaData dbmd=connection.getMetaData();
    boolean toLowerCase=false;
    // Fills the static type fields the first time any instance gets here; later calls reuse them
    // even for another connection.
    if(binary==null)getBinary(dbmd);
    ResultSet rs=dbmd.getTables(null, null,table,null);
    if(!rs.next()){
      rs.close();
      // Retries in lower case for databases that store names that way; e.g. ZENVIZO_BPM_PROCESS is
      // not listed but zenvizo_bpm_process is, so toLowerCase becomes true.
      rs=dbmd.getTables(null, null,table.toLowerCase(),null);
      if(!rs.next()){
        rs.close();
        if(debug)System.err.println("StorageBase checkTablesExist "+table+" returns false");
        return false;
      }
      else toLowerCase=true;
    }
    else{
      // The DOMAIN_NAME check runs only when the table was found under its given name, not after
      // the lower-case retry.
      for(int i=0;i<Storage.tablesWithDomain.length;i++){
        if(table.equals(Storage.tablesWithDomain[i])){
          checkDomainCol(dbmd,table);
        }
      }
    }
    rs.close();
    // The column lookup uses the name as found, while the ALTER statements below use table as
    // passed in.
    String tbl=toLowerCase?table.toLowerCase():table;
    if(debug)System.err.println("StorageBase checkTablesExist found table "+table);
    rs=dbmd.getColumns(null, null,tbl,null);
    boolean procTable=false,contextTable=false,execStatTable=false;
    boolean hasExecutionReport=false,hasInstanceId=false;
    // Table kinds are matched ignoring case, but corrTable below needs the exact upper-case name.
    if("ZENVIZO_BPM_PROCESS".equalsIgnoreCase(table)){
      procTable=true;
    }
    else if("ZENVIZO_BPM_CONTEXT".equalsIgnoreCase(table)){
      contextTable=true;
    }
    else if("ZENVIZO_BPM_EXEC_STAT".equalsIgnoreCase(table)){
      execStatTable=true;
    }
    boolean corrTable="ZENVIZO_BPM_CORR".equals(table);
    boolean foundCorrContent=false;
    boolean foundUser=false;
    // Stays false when getColumns returns no rows; it guards the USER rename and the CORR_CONTENT
    // add below.
    boolean worked=false;
    boolean foundContext=false;
    boolean foundExecStat=false;
    boolean foundProcNameContext=false;
    boolean foundProcNameExecStat=false;
    if(debug)System.err.println("StorageBase checks table "+tbl);
    while(rs.next()){
      worked=true;
      String cn=rs.getString(4);
      if(debug)System.err.println("StorageBase found col "+cn);
      // Once USER is seen on any table other than ZENVIZO_BPM_CORR the scan stops, so columns
      // listed after it are not recorded and their flags stay false.
      if("USER".equalsIgnoreCase(cn)){
        foundUser=true;
        if(!corrTable)
          break;
      }
      else if(corrTable&&"CORR_CONTENT".equalsIgnoreCase(cn)){
        foundCorrContent=true;
        break;
      }
      else if(procTable&&"EXEC_REPORT".equalsIgnoreCase(cn)){
        hasExecutionReport=true;
      }
      else if(procTable&&"INSTANCE_ID".equalsIgnoreCase(cn)){
        hasInstanceId=true;
      }
      else if(contextTable&&"CDATE".equalsIgnoreCase(cn)){
        foundContext=true;
      }
      else if(execStatTable&&"CDATE".equalsIgnoreCase(cn)){
        foundExecStat=true;
      }
      else if(contextTable&&"PROC_NAME".equalsIgnoreCase(cn)){
        foundProcNameContext=true;
      }
      else if(execStatTable&&"PROC_NAME".equalsIgnoreCase(cn)){
        foundProcNameExecStat=true;
      }
    }
    rs.close();
    // Each ALTER has its own try, so a failure is only printed and the remaining upgrades still
    // run.
    if(foundUser&&worked){// rename USER column
      try{
        Statement stmt=connection.createStatement();
        stmt.executeUpdate("alter table "+table+" ALTER COLUMN USER RENAME TO USER_NAME");
        stmt.close();
      }
      catch(Exception ignore){
        System.err.println("error sql=alter table "+table+" ALTER COLUMN USER RENAME TO USER_NAME");
        ignore.printStackTrace();
      }
    }
    if(corrTable&&!foundCorrContent&&worked){
      try{
        Statement stmt=connection.createStatement();
        // The column gets the static binary type chosen by getBinary, e.g. LONGBLOB for a product
        // name containing MYSQL.
        stmt.executeUpdate("alter table "+table+" ADD CORR_CONTENT "+binary);
        stmt.close();
      }
      catch(Exception ignore){
        System.err.println("error sql=alter table "+table+" ADD CORR_CONTENT "+binary);
        ignore.printStackTrace();
      }
    }
    // The ZENVIZO_BPM_PROCESS additions do not depend on worked.
    if(procTable){
      if(!hasExecutionReport){
        try{
          Statement stmt=connection.createStatement();
          stmt.executeUpdate("alter table "+table+" ADD EXEC_REPORT "+binary);
          stmt.close();
        }
        catch(Exception ignore){
          System.err.println("error sql=alter table "+table+" ADD EXEC_REPORT "+binary);
          ignore.printStackTrace();
        }
      }
      if(!hasInstanceId){
        try{
          Statement stmt=connection.createStatement();
          stmt.executeUpdate("alter table "+table+" ADD INSTANCE_ID VARCHAR(24)");
          stmt.close();
        }
        catch(Exception ignore){
          System.err.println("error sql=alter table "+table+" ADD INSTANCE_ID VARCHAR(24)");
          ignore.printStackTrace();
        }
      }
    }
    // CDATE is added as BIGINT to both the context and exec-stat tables; PROC_NAME is likewise
    // added to both below as VARCHAR(64).
    if(contextTable&&!foundContext){
      try{
        Statement stmt=connection.createStatement();
        stmt.executeUpdate("alter table "+table+" ADD CDATE BIGINT");
        stmt.close();
      }
      catch(Exception ignore){
        System.err.println("error sql=alter table "+table+" ADD CDATE BIGINT");
        ignore.printStackTrace();
      }
    }
    if(execStatTable&&!foundExecStat){
      try{
        Statement stmt=connection.createStatement();
        stmt.executeUpdate("alter table "+table+" ADD CDATE BIGINT");
        stmt.close();
      }
      catch(Exception ignore){
        System.err.println("error sql=alter table "+table+" ADD CDATE BIGINT");
        ignore.printStackTrace();
      }
    }
    if(contextTable&&!foundProcNameContext){
      try{
        Statement stmt=connection.createStatement();
        stmt.executeUpdate("alter table "+table+" ADD PROC_NAME VARCHAR(64)");
        stmt.close();
      }
      catch(Exception ignore){
        System.err.println("error sql=alter table "+table+" ADD PROC_NAME VARCHAR(64)");
        ignore.printStackTrace();
      }
    }
    if(execStatTable&&!foundProcNameExecStat){
      try{
        Statement stmt=connection.createStatement();
        stmt.executeUpdate("alter table "+table+" ADD PROC_NAME VARCHAR(64)");
        stmt.close();
      }
      catch(Exception ignore){
        System.err.println("error sql=alter table "+table+" ADD PROC_NAME VARCHAR(64)");
        ignore.printStackTrace();
      }
    }
    return true;
  }


// Rewrites a DDL statement for the static dbType, so getBinary must have run. On TYPE_ORACLE each
// word in oracleReserved is replaced by the entry at the same index in oracleOk; on TYPE_SYBASE "C
// TIMESTAMP" becomes "C DATETIME". A statement starting with "index " gets "create " in front,
// e.g. "index IX on T(C)" becomes "create index IX on T(C)".
public static String fixSql(String sql){
  String reserved[]=null,ok[]=null;
  boolean index=sql.startsWith("index ");
  if(dbType==TYPE_ORACLE){
    reserved=oracleReserved;
    ok=oracleOk;
  }
  if(reserved!=null){
    for(int i=0;i<reserved.length;i++){
      // START is skipped when START_T appears after the first character, so a name containing it
      // is left unchanged.
      if("START".equals(reserved[i])&&sql.indexOf("START_T")>0)continue;
      // Repeats the replace until no occurrence is left.
      while(sql.indexOf(reserved[i])!=-1)
        sql=StringUtility.replace(sql,reserved[i],ok[i]);
    }
  }
  if(dbType==TYPE_SYBASE){
    while(sql.indexOf("TIMESTAMP")!=-1)
      sql=StringUtility.replace(sql,"TIMESTAMP","DATETIME");
  }

  
  if(index)sql="create "+sql;


  return sql;
}

// Adds a non-null DOMAIN_NAME column with an empty default and, when Storage.pkWithDomain has an
// entry for the table, rebuilds the primary key from that column list. Returns false if a column
// named exactly DOMAIN_NAME already exists, true after adding it.
public static boolean checkDomainCol(
  DatabaseMetaData dbmd,String table)
throws SQLException{
  ResultSet rs=null;
  Statement stmt=null;
  try{
    Connection connection=dbmd.getConnection();
    String prod=dbmd.getDatabaseProductName().toUpperCase();
    System.err.println("checkDomainCol: table="+table+" - DatabaseProductName=["+prod+"]");
    // This test looks for "SQL SERVER" in the product name, independently of the "MICROSOFT" test
    // that getBinary uses for TYPE_SYBASE.
    boolean sqlserver=prod.contains("SQL SERVER");
    boolean oracle=prod.contains("ORACLE");
    rs=dbmd.getColumns(null,null,table,null);
    while(rs.next()){
      String cn=rs.getString(4);
      if("DOMAIN_NAME".equals(cn)){
        return false;
      }
    }
    stmt=connection.createStatement();
    // The two statements differ only in the order of the DEFAULT and NOT NULL clauses.
    if(!oracle)
      stmt.executeUpdate("ALTER TABLE "+table+
        " ADD DOMAIN_NAME VARCHAR(64) NOT NULL DEFAULT ''");
    else
      stmt.executeUpdate("ALTER TABLE "+table+
        " ADD DOMAIN_NAME VARCHAR(64) DEFAULT '' NOT NULL");
    String pk=Storage.pkWithDomain.get(table);
    if(pk!=null){
      if(!sqlserver){
        stmt.executeUpdate("ALTER TABLE "+table+" DROP PRIMARY KEY");
        stmt.executeUpdate("ALTER TABLE "+table+" ADD PRIMARY KEY("+pk+")");
        
        
      }
      else{// sql server
        // The first constraint listed for the table is the one dropped and then re-created under
        // the same name as a primary key on the new columns.
        ResultSet rs0=stmt.executeQuery(
          "SELECT CONSTRAINT_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS" +
            " WHERE TABLE_NAME='"+table+"'");
        if(rs0.next()){
          String contraintName=rs0.getString(1);
          System.err.println("CONSTRAINT for table "+table+" = "+contraintName);
          stmt.executeUpdate("ALTER TABLE "+table+" DROP CONSTRAINT "+contraintName);
          System.err.println("CONSTRAINT "+contraintName+" dropped...");
          stmt.executeUpdate(
            "ALTER TABLE "+table+
            " ADD CONSTRAINT "+contraintName+" PRIMARY KEY("+pk+")");
          System.err.println("CONSTRAINT "+contraintName+" created with PK "+pk);
        }
        else{
          System.err.println("CONSTRAINT not found for table "+table);
        }
        rs0.close();
      }
    }
    return true;
  }
  finally{
    // Running in finally also covers the early return false; close errors are ignored.
    if(rs!=null){
      try{rs.close();}
      catch(Exception e){}
    }
    if(stmt!=null){
      try{stmt.close();}
      catch(Exception e){}
    }
  }
}

  // Each connection is closed only when this instance looked it up; if no exception is thrown the
  // field is then cleared even when not owned, so the next get call performs a new lookup.
  public void close(){
    try{if(connection!=null&&myConnection)connection.close();connection=null;}
    catch(Exception e){}
    try{if(repositoryConnection!=null&&myRepositoryConnection)repositoryConnection.close();repositoryConnection=null;}
    catch(Exception e){}
  }
  // Lets garbage collection release connections this instance looked up when close() was never
  // called.
  @Override
  public void finalize(){if(myConnection||myRepositoryConnection)close();}
}
