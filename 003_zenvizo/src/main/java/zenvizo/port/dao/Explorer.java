/*
 * Reads a database's structure through JDBC metadata and builds a Schema whose top-level Table
 * objects are the tables that import no keys. Each table carries its columns, primary-key flags
 * and, through TableLink objects, the tables that reference it. initialize must run first, because
 * it stores the connection and fills the metadata handle and vendor name that getTables and
 * describeTable read. getTables filters the listed tables; describeTable then recurses down
 * exported keys, using a per-call list of visited paths to stop cycles and a lasting cache of
 * finished tables. The static main and helpers walk catalogs and schemas and print the resulting
 * hierarchy to standard error.
 */
package zenvizo.port.dao;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJBException;
import javax.ejb.SessionContext;
import javax.sql.DataSource;

import zenvizo.process.bi.DBConnector;
import zenvizo.util.ClassVersion;

/**
 * 
 * Explorer is using JDBC connection to explore database 
 * and describes tables including primary and foreign keys and
 * their dependencies
 * 
 */
@ClassVersion(date="12/04/2011",reason="Correction: dealing with oracle driver's setIncludeSynonyms method IllegalAccessException in initialize connection. Added setDebug() for traces. Skipping tables with weird names (ex oracle BIN$nD0y/TvKfBbgQBasZGRTEw==$0)")
public class Explorer{
  /**
   * Connection stored by initialize; describeTable runs its column query on it and finalize closes
   * it.
   */
  Connection connection;
  protected SessionContext sessionContext=null;
  String dbName = "java:comp/env/jdbc/database";
  /**
   * Metadata handle taken from the connection in initialize; getTables and describeTable both call
   * it, so neither works before initialize.
   */
  DatabaseMetaData dbMeta;
  String catalog;
  String schema;
  String vendor;
  /**
   * Paths (catalog.schema.name, with null parts left out) of the tables describeTable has started
   * during the current getTables call; it is reset at the start of each getTables call so that a
   * table still being described is recognized when a key cycle leads back to it.
   */
  List   didit;
  boolean isMSAccess;
  boolean isPostgreSQL;
  /**
   * Table types passed to DatabaseMetaData.getTables; null lets the driver return every type.
   */
  String[] tableType;	
  public static DataSource existingDataSource;
  public static Driver existingDriver;
  public static Properties driverProperties;
  public static String driverUrl;
	public int count = 0;

  
  boolean debug;
  public void setDebug(boolean how){
  	this.debug=how;
  }
  public boolean getDebug(){
  	return this.debug;
  }
  public void setCatalog(String cat){catalog=cat;};
  public String getCatalog(){return catalog;};
  public void setSchema(String sch){schema=sch;};
  public String getSchema(){return schema;};
  
  
  /**
   * Wraps a single type in a one-element array, so setTableType("TABLE") equals setTableType(new
   * String[]{"TABLE"}).
   */
  public void setTableType(String tt){String[] t= new String[1];t[0]=tt; setTableType(t);}
  public void setTableType(String[] tt){tableType=tt;};
  public String[] getTableType(){return tableType;}
  
 /**
  * Finished tables keyed by cat+"."+sch+"."+name, where a null part prints as "null"; unlike didit
  * it is never cleared, so it lasts across getTables calls and reconnects on the same Explorer.
  */
 Map describedTables = new java.util.HashMap();
  
  /**
   * When false, describeTable learns columns from a one-row select instead of
   * DatabaseMetaData.getColumns, which also yields Java class, display size, precision and scale.
   */
  boolean useDbMeta4Columns=false;
  /**
   * Builds the Schema in two passes: it first collects root tables from the metadata listing, then
   * describes each one after the listing's ResultSet is closed. A failure on one table is printed
   * and that table left out, so the walk continues with the others.
   */
  public Schema getTables() throws SQLException{
  	long t1=0L;
  	this.didit = new ArrayList();
  	if(debug)t1=System.currentTimeMillis();
    Schema all=new Schema ();
    List tbls=all.getTables();
  	if(debug)System.err.println("Explorer getTables schema.getTables:"+(System.currentTimeMillis()-t1)+" ms");
  	if(debug){
  		System.err.print("getTables catalog:<"+catalog+"> schema:<"+schema+"> tableType:");
			if(tableType!=null){
				for(int i=0;i<tableType.length;i++){
					System.err.print(" <"+tableType[i]+">");
				}
			} else {
				System.err.print(" null");
			}
  		System.err.println("");
  	}
  	
		String[] skip=null;
  	// Requires initialize to have set vendor; for ORACLE, each entry of Reverse.oracleExclude
  	// minus its last two characters becomes a name prefix to skip.
  	if (vendor.equalsIgnoreCase("ORACLE")){
  		skip=new String[Reverse.oracleExclude.length];
  		for(int i=0;i<Reverse.oracleExclude.length;i++){
  			skip[i]=new String(Reverse.oracleExclude[i].substring(0,Reverse.oracleExclude[i].length()-2));
  		}
  	}
		if(debug)t1=System.currentTimeMillis();
    // A null table-name pattern lists every table in the configured catalog and schema; column 3
    // is TABLE_NAME, and columns 1 and 2 are its catalog and schema.
    ResultSet rs=dbMeta.getTables(catalog,schema,null,tableType);
		ArrayList tmpList = new ArrayList();
    while(rs.next()){
      String name = rs.getString(3);
    	
			if(skip!=null){//Oracle case in which "BIN$"'s caused trouble
				boolean doit=true;
    		for(int i=0;i<skip.length;i++){
    			// The prefix test is case-sensitive, and the first matching prefix drops the
    			// table.
    			if(name.startsWith(skip[i])){
    				doit=false;
    				break;
    			}
    		}
    		if(!doit){
      		continue;
    		}
    		if(debug) { 
 	    		System.err.println();
 	    		System.err.println();
 	    		System.err.println("==================================================================");
 	    		System.err.println("\ttable "+name);			
    		}
			}
      try{
      	if(debug)t1=System.currentTimeMillis();
      	// Any row from getImportedKeys means the table holds a foreign key, so it is not kept as a
      	// root; if the lookup throws, the table is also left out.
      	ResultSet imprs=dbMeta.getImportedKeys(rs.getString(1),rs.getString(2),name);
      	// tables importing keys are reached through the tables they depend on
      	if(imprs.next()){
      	  imprs.close();   			
      		continue;
      	}
      	imprs.close();
      	if(debug)System.err.println("Explorer getTables dbMeta.getImportedKeys:"+(System.currentTimeMillis()-t1)+" ms");
      } catch (Exception x){
      	System.err.println("getImportedKeys "+x);
      	continue;
      }

		    // Keeps the catalog and schema as reported for the row, which may differ from the
		    // configured filter values (for example when the filter is null).
		    String[] str= new String[3];
		    str[0]=rs.getString(1);
		    str[1]=rs.getString(2);
		    str[2]=name;      	
			tmpList.add(str);
      
    }//while
    rs.close();
    
    for(int i=0;i<tmpList.size();i++){
    	String[] str=(String[])tmpList.get(i);
    	try{
    		if(debug)t1=System.currentTimeMillis();
      	Table table=describeTable (str[0],str[1],str[2]);
     		if(debug)System.err.println("Explorer getTables describeTable:"+(System.currentTimeMillis()-t1)+" ms");
        tbls.add(table);
    	}catch (Exception x){System.err.println("describeTable "+x);}
    }
    
    if(debug)t1=System.currentTimeMillis();
    all.commit();
		if(debug)System.err.println("Explorer getTables schema commit:"+(System.currentTimeMillis()-t1)+" ms");
    if(debug){
      int sz=tbls.size();
      System.err.println("Tables : "+tbls+" size : "+sz);
      for(int i=0;i<sz;i++){
        Table t=(Table)tbls.get(i);
        System.err.println(t.getHierarchyString());
      }
    }
    
    return all;
  }

  /**
   * Describes one table with its columns, primary key flags and, recursively, the tables that
   * reference it through exported keys. Results are cached by catalog, schema and table name.
   */
  public Table describeTable (String cat,String sch, String name) throws SQLException{
  	// check already described
  	Table haveIt = (Table)describedTables.get(cat+"."+sch+"."+name);
  	// A finished table is returned from the cache before the cycle check, so a table reached again
  	// through a second link or a later getTables call is shared, not rebuilt.
  	if(haveIt!=null){
  		if(debug)System.err.println("\tAlready described "+name);
  		return haveIt;
  	}
  	List links;
  	List columns;
  	List schemas=null;
  	List catalogs=null;
  	List tblnames=null;
  	// Builds the didit path with null parts skipped: cat null, sch "HR", name "EMP" gives
  	// "HR.EMP", while the cache key for the same table is "null.HR.EMP".
  	StringBuilder sb = new StringBuilder();
  	if(cat!=null){
  		sb.append(cat).append('.');
  	}
  	if(sch!=null){
  		sb.append(sch).append('.');
  	}
  	sb.append(name);
    // A path already in didit but not in the cache belongs to a table still being described higher
    // in the recursion (or one whose description threw), so null breaks the cycle and callers must
    // accept null. didit is null when describeTable runs before any getTables call, and then this
    // stop does not apply.
    if(didit!=null && didit.contains(sb.toString())){
      return null;//so that we don't describe the same table twice
    };
    if(debug)System.err.println("\tdescribeTable "+cat+" sch "+sch+" name "+name);
    // Recorded before recursing into referencing tables, so a key cycle A -> B -> A returns null
    // at the second A.
    if(didit!=null)didit.add(sb.toString());
    Table table=new Table();
    table.setName(name);
    // Exact-name lookup of the table itself; the first row supplies catalog, schema and TABLE_TYPE
    // (column 4), and the code assumes such a row exists.
    ResultSet rs=dbMeta.getTables(cat,sch,name,null);
    rs.next();
    table.setCatalog( rs.getString(1));
    table.setSchema( rs.getString(2));
    table.setType( rs.getString(4));
    rs.close();
    columns=table.getColumns();
    if(useDbMeta4Columns){
    	// Columns 4 and 6 of getColumns are COLUMN_NAME and TYPE_NAME; this path sets no Java
    	// type, size, precision or scale.
    	rs=dbMeta.getColumns(cat,sch,name,null);
    	while(rs.next()){
    		Column col=new Column();
    		col.setName(rs.getString(4));
    		col.setType(rs.getString(6));
    		columns.add(col);
    	}
    	rs.close();
    }else{
    	String select="select * from ";
    	// The query is qualified with the cat and sch arguments, so tables reached through links
    	// in another schema are queried where they live.
    	if(cat!=null)select+=cat+".";
    	if(sch!=null)select+=sch+".";
    	select+=name;
    	if(debug)System.err.println("\t\tExplorer select:<"+select+">");
    	PreparedStatement ps=connection.prepareStatement(select, java.sql.ResultSet.TYPE_FORWARD_ONLY,java.sql.ResultSet.CONCUR_READ_ONLY);
    	// At most one row is fetched and only the ResultSetMetaData is read, so an empty table
    	// still yields its columns.
    	ps.setMaxRows(1);
    	rs=ps.executeQuery ();
    	ResultSetMetaData metaData=rs.getMetaData();
    	int cols = metaData.getColumnCount();
    	for(int i=0;i<cols;i++){
    		Column col=new Column();
    		col.setName(metaData.getColumnName(i+1));
    		col.setType(metaData.getColumnTypeName(i+1));
    		col.setJavaType(metaData.getColumnClassName(i+1));
    		col.setDisplaySize(metaData.getColumnDisplaySize(i+1));
    		col.setPrecision(metaData.getPrecision(i+1));
    		col.setScale(metaData.getScale(i+1));
    		columns.add(col);
    	}
    	ps.close();
    	rs.close();
    }
    // Column 4 of getPrimaryKeys is COLUMN_NAME; it is matched to the collected columns with
    // case-sensitive equals, and a key column with no matching name is ignored.
    rs=dbMeta.getPrimaryKeys(cat,sch,name);
    int sz=columns.size();
    while(rs.next()){
    	String pk=rs.getString(4);
    	for(int i=0;i<sz;i++){
    		Column col=(Column)columns.get(i);
    		if (pk.equals(col.getName())){
      		col.setPrimaryKey(true);
      		break;	    		
    		}
    	}
    }
    if(debug)System.err.println("\t\tColumns : "+columns);
    rs.close();
    // Each exported-key row is one column pair of a foreign key in another table that references
    // this one, so a two-column key gives two links to the same table; the second recursion finds
    // that table in the cache.
    rs=dbMeta.getExportedKeys(cat,sch,name);
    links=new ArrayList();
    schemas=new ArrayList();
    catalogs=new ArrayList();
    tblnames=new ArrayList();
    while(rs.next()){
      TableLink link=new TableLink();
      // Column 8 is FKCOLUMN_NAME in the referencing table; column 4 is PKCOLUMN_NAME in this
      // table.
      link.setForeignKey(rs.getString(8));
      link.setPrimaryKey(rs.getString(4));
      links.add(link);
      // Column 5 (FKTABLE_CAT) goes into schemas and column 6 (FKTABLE_SCHEM) into catalogs; the
      // recursive call passes them as its cat and sch arguments in that order, so the referencing
      // table is looked up with its own catalog and schema. Column 7 is FKTABLE_NAME.
      schemas.add(rs.getString(5));
      catalogs.add(rs.getString(6));
      tblnames.add(rs.getString(7));
			sb.setLength(0);
    	if(rs.getString(5)!=null){
    		sb.append(rs.getString(5)).append('.');
    	}
    	if(rs.getString(6)!=null){
    		sb.append(rs.getString(6)).append('.');
    	}
    	sb.append(rs.getString(7));
    }
    rs.close();
    
    sz=links.size();
    if(debug){
      if(sz==0){
        System.err.println("\tNo links for "+name);
      }else{
        System.err.println("\tLinks found for "+name+" : "+sz);
      }
    }
    // Recursion starts only after the exported-key ResultSet is closed, and links are attached
    // only for non-null results, so a link that would close a cycle is dropped instead of pointing
    // back up.
    for(int i=0;i<sz;i++){
      TableLink link=(TableLink)links.get(i);
      Table foreign=describeTable((String)schemas.get(i),(String)catalogs.get(i),(String)tblnames.get(i));
      if(foreign!=null){//null returned from cycle prevention stop
        link.setForeignTable(foreign);
        if(debug)System.err.println("\tadding link on "+name+" -> "+foreign+" link "+link);
        table.getLinkedTables().add(link);
      }
    }
    // Cached only after all referencing tables are done, which is why an in-progress table is
    // caught through didit rather than here.
    describedTables.put(cat+"."+sch+"."+name,table);
    return table;
  }
  
  /**
   * Each row becomes a map whose only key is "name"; any failure, including a null metadata handle
   * before initialize, is rethrown as EJBException.
   */
  public ArrayList getTableTypes(){
    ArrayList tbls=new ArrayList ();
    try {
      ResultSet rs=dbMeta.getTableTypes ();
      while(rs.next()){
        java.util.HashMap table=new java.util.HashMap ();
        table.put("name",rs.getString(1));
        tbls.add(table);
      }
      rs.close ();
      return tbls;
    } catch(Exception ex){
      throw new EJBException ("Unable to connect to database",ex);
    }
  }
  
  /**
   * Lists every schema the driver reports, not only those in the configured catalog, in the same
   * one-key map form as getTableTypes.
   */
  public ArrayList getSchemas(){
    ArrayList tbls=new ArrayList();
    try {
      ResultSet rs=dbMeta.getSchemas();
      while(rs.next()){
        HashMap map=new HashMap();
        map.put("name",rs.getString(1));
        tbls.add(map);
      }
      rs.close();
      return tbls;
    } catch(Exception ex){
      throw new EJBException("Unable to connect to database",ex);
    }
  }
  
  
  /**
   * Same form as getSchemas; an empty list means the driver reports no catalogs, which the
   * exploring helpers treat as a null catalog.
   */
  public ArrayList getCatalogs(){
    ArrayList tbls=new ArrayList();
    try {
      ResultSet rs=dbMeta.getCatalogs();
      while(rs.next()){
        HashMap map=new HashMap();
        map.put("name",rs.getString(1));
        tbls.add(map);
      }
      rs.close();
      return tbls;
    } catch(Exception ex){
      throw new EJBException("Unable to connect to database",ex);
    }
    
  }
  
  
  public java.sql.Connection getConnection(){
    return connection;
  }
  /**
   * Must run before any metadata method; calling it again, as reconnect does, replaces the
   * connection, metadata handle and vendor but keeps the describedTables cache.
   */
  public void initialize(Connection connect) throws Exception{
    	connection=connect;
    	// Oracle issue: walk up the class hierarchy until setIncludeSynonyms is accessible
    	try{
      	Class[] args={boolean.class};
      	Object[] pars={new Boolean(true)};
      	boolean done=false;
     		Class here = connection.getClass();
    		// The walk stops at the first class whose name does not start with "oracle.", so
    		// nothing is invoked for other drivers.
    		while(here.getName().startsWith ("oracle.")&& !done){
    			try{
    				// getMethod also finds inherited public methods; if the lookup or invoke
    				// throws (for example IllegalAccessException when the declaring class is not
    				// public), the error is swallowed and the superclass is tried.
    				Method syn = here.getMethod("setIncludeSynonyms",args);
    				if(syn!=null){
    					syn.invoke(connection,pars);   			
    					done=true;
    				}
    			}catch(Throwable e){
      		} 			
    			if(!done)here=here.getSuperclass();
    		}
    	}catch(Throwable th){
    		System.err.println("setIncludeSynonyms() : "+th);
    		th.printStackTrace();
    	}
      // vendor comes from getDatabaseProductName, so the ORACLE check in getTables depends on the
      // driver's spelling, compared ignoring case.
      dbMeta=connection.getMetaData();
      vendor=dbMeta.getDatabaseProductName ();
      isMSAccess="ACCESS".equals(vendor);
      isPostgreSQL="PostgreSQL".equals(vendor);
  }
  /**
   * Also called directly by reconnect; close errors are ignored, so it can run on a connection
   * that is already closed.
   */
  @Override
  public void finalize(){
    try {
			connection.close();
		} catch (Exception e) {}
      }
  
  public String getVendor(){
    return vendor;
  }

	/**
	 * Prints the table indented by tab tabs, then each linked referencing table one level deeper;
	 * null tables and links are skipped.
	 */
	private static void showTable(Table table,int tab){
	  if(table==null)return;    
	  for(int i=0;i<tab;i++){
			System.err.print("\t");
	  }
	  System.err.println("TABLE:<"+table+">");
	  List links=table.getLinkedTables ();
	  if(links!=null){
		  for(int i=0;i<links.size ();i++){
		    TableLink lnk = (TableLink)links.get(i);
		    if(lnk!=null) showTable(lnk.foreignTable,tab+1);
		  }
	  }
	};
	/**
	 * Closes the current connection and opens a new one from the same file; failures are only
	 * printed, leaving the explorer as it was after finalize.
	 */
	private static void reconnect(Explorer explorer,String filename){
		try{
      explorer.finalize ();
      Connection con = DBConnector.getConnection(filename,null);
		  explorer.initialize (con);
		}catch(Exception e){
		  e.printStackTrace ();
		}
	};
	

	/**
	 * Mode 0 explores the fixed catalog "msdb" and schema "sys" with every table type; any other
	 * value walks all catalogs and schemas with type "TABLE".
	 */
	private static void exploreDb(String filename,int what){
		try{
      Explorer explorer = new Explorer();
      Connection con = DBConnector.getConnection(filename,null);
		  explorer.initialize (con);
    	if(what==0){
    		explorer.setCatalog ("msdb");
    		explorer.setSchema ("sys");
    		Schema sch = explorer.getTables ();
    		List lst3 = sch.getTables();
    		if(lst3!=null && lst3.size ()>0){
    			for(int k=0;k<lst3.size ();k++)showTable((Table)lst3.get (k),3);
    		} else {
    			System.err.println ("table list:<"+lst3+">");
    		}
    	} else {	    
    		String[] tt= {"TABLE"};
				explorer.setTableType (tt);
				List lst = explorer.getCatalogs ();
				if(lst!=null && lst.size ()>0){
					for(int i=0;i<lst.size ();i++){
	  				// A fresh connection is opened before each catalog is processed.
	  				reconnect(explorer,filename);
	  				Map map=(Map)lst.get(i);
						String str = (String)map.get("name");
						System.err.println ("\tCATALOG:<"+str+">");
						explorer.setCatalog (str);
						List lst2 = explorer.getSchemas ();
						if(lst2!=null && lst2.size ()>0){
							for(int j=0;j<lst2.size ();j++){
							  map=(Map)lst2.get(j);
								str = (String)map.get("name");
								explorer.setSchema(str);
								System.err.println ("\t\tSCHEMA:<"+str+">");  			
								Schema sch = explorer.getTables (); 	
		  					List lst3 = sch.getTables();
		  					if(lst3!=null && lst3.size ()>0){
		  						for(int k=0;k<lst3.size ();k++)showTable((Table)lst3.get (k),3); 
		  					} 
					  	} 
						} else{
							// No schemas reported: tables are listed for the catalog with a null
							// schema, which applies no schema filter.
							explorer.setSchema (null);
							Schema sch = explorer.getTables (); 	
			  			List lst3 = sch.getTables();
			  			if(lst3!=null && lst3.size ()>0){
			  				for(int k=0;k<lst3.size ();k++)showTable((Table)lst3.get (k),3); 
			  			} 					  	
						}
	  			}//for catalogs 
				} else{
					// No catalogs reported: a null catalog applies no catalog filter, and each
					// schema gets its own fresh connection.
					explorer.setCatalog(null); 
			  	List lst2 = explorer.getSchemas(); 
			  	if(lst2!=null && lst2.size ()>0){
			  		for(int j=0;j<lst2.size ();j++){
			  			reconnect(explorer,filename);
			  			Map map=(Map)lst2.get (j);
			  			String str = (String)map.get("name");
			  			System.err.println ("\t\tSCHEMA:<"+str+">"); 		  			
			  			explorer.setSchema (str); 
			  			Schema sch = explorer.getTables (); 	
			  			List lst3 = sch.getTables();
			  			if(lst3!=null && lst3.size ()>0){
			  				for(int k=0;k<lst3.size ();k++)showTable((Table)lst3.get (k),3);	
			  			}
			  		} 
			  	} else{ 
			  		// Neither catalogs nor schemas reported: one listing runs with both filters
			  		// null.
			  		explorer.setSchema(null); 
			  		Schema sch = explorer.getTables (); 	
			  		List lst3 = sch.getTables();
			  		if(lst3!=null && lst3.size ()>0){
			  			for(int k=0;k<lst3.size ();k++)showTable((Table)lst3.get (k),3); 
			  		} 						  	
			  	}
				}//if null catalogs
    	}
	} catch(Throwable e){
	  e.printStackTrace ();
	}
	}

/**
 * Same catalog and schema walk as the non-zero branch of exploreDb, but it prints each list entry
 * and setter value, prints a numbered message when a level is empty, and never reconnects.
 */
private static void exploreDbVerbose(String filename){
	try{
		Explorer explorer = new Explorer();
	  Connection con = DBConnector.getConnection(filename,null);
    explorer.initialize (con);
    String[] tt= {"TABLE"};
    explorer.setTableType (tt);
    List lst = explorer.getCatalogs ();
    if(lst!=null && lst.size ()>0){
    	System.err.println ("");
    	System.err.println ("");
    	System.err.println ("explorer.getCatalogs:lst.size:<"+lst.size ()+">");
			for(int i=0;i<lst.size ();i++){
				System.err.println ("\tCATALOG lst.get("+i+"):<"+lst.get (i)+">");
				Map map=(Map)lst.get(i);
				String str = (String)map.get("name");
				System.err.println ("\tsetCatalog:<"+str+">");
				explorer.setCatalog (str);
				List lst2 = explorer.getSchemas ();
				if(lst2!=null && lst2.size ()>0){
	    			for(int j=0;j<lst2.size ();j++){
	    				System.err.println ("\t\tSCHEMA lst2.get("+j+"):<"+lst2.get (j)+">");
	    				map=(Map)lst2.get(j);
	    				str = (String)map.get("name");
	    				System.err.println ("\t\tsetSchema:<"+str+">");
							explorer.setSchema (str);
							Schema sch = explorer.getTables (); 
							System.err.println ("\t\texplorer.getTables:<"+sch+"> (Schema)");					  	
							List lst3 = sch.getTables ();
							if(lst3!=null && lst3.size ()>0){
		    				for(int k=0;k<lst3.size ();k++)showTable((Table)lst3.get (k),3); 
		  				} else {
		  					System.err.println ("\t\t\tPAS DE TABLES 1");
		  				}
					  } 
					} else{
						System.err.println ("\t\tPAS DE SCHEMAS");
						System.err.println ("\t\tsetSchema:<null> (catalog:"+explorer.getCatalog()+")");
						explorer.setSchema (null);
						Schema sch = explorer.getTables (); 	
						System.err.println ("\t\texplorer.getTables:<"+sch+"> (Schema)");					  	
		  			List lst3 = sch.getTables ();
		  			if(lst3!=null && lst3.size ()>0){
		  					for(int k=0;k<lst3.size ();k++)showTable((Table)lst3.get (k),3); 
		  			}	else {
		  				System.err.println ("\t\t\tPAS DE TABLES 2");
		  			}  					  	
					}
    	}
    } else{
	System.err.println ("\tPAS DE CATALOGS");
	System.err.println ("\t\tsetCatalog:<null> (schema:"+explorer.getSchema ()+")");
		explorer.setCatalog (null); 
		List lst2 = explorer.getSchemas ();
	    	if(lst2!=null && lst2.size ()>0){
	    		for(int j=0;j<lst2.size ();j++){
	    			System.err.println ("\t\tSCHEMA lst2.get("+j+"):<"+lst2.get (j)+">");
	    			Map map=(Map)lst2.get(j);
	    			String str = (String)map.get("name");
	    			System.err.println ("\t\tsetSchema:<"+str+">");
							explorer.setSchema (str);
						Schema sch = explorer.getTables (); 	
						System.err.println ("\t\texplorer.getTables:<"+sch+"> (Schema)");					  	
			  			List lst3 = sch.getTables ();
			  			if(lst3!=null && lst3.size ()>0){
			  				for(int k=0;k<lst3.size ();k++)showTable((Table)lst3.get (k),3); 
			  			} else {
			  		System.err.println ("\t\t\tPAS DE TABLES 3");
			  			}
			  	} 
			} else{ 
		  		System.err.println ("\t\tPAS DE SCHEMAS");
		  		System.err.println ("\t\tsetSchema:<null> (catalog:"+explorer.getCatalog()+")");
		  		explorer.setSchema(null); 
		  		Schema sch = explorer.getTables (); 	
					System.err.println ("\t\texplorer.getTables:<"+sch+"> (Schema)");					  	
			  		List lst3 = sch.getTables ();
			  		if(lst3!=null && lst3.size ()>0){
									for(int k=0;k<lst3.size ();k++)showTable((Table)lst3.get (k),3); 
			  		} else {
			  			System.err.println ("\t\t\tPAS DE TABLES 4");
			  		} 						  	
				}
    } 
	}	catch(Throwable e){
		e.printStackTrace ();
	}
	}

/**
 * args[0] is the file passed to DBConnector; args[1], when present and numeric, chooses the
 * exploreDb mode, which defaults to 1 when the argument is missing or not a number.
 */
public static void main(String[] args) throws Exception{
	if(args.length==0) throw new IllegalArgumentException( "Syntax : gen jdbc-resource file [jdbc-source-name]" );
	int what=1;
	try{
		what=Integer.parseInt(args[1]);
	}catch(Exception x){
	}
	exploreDb (args[0],what);
};

}
