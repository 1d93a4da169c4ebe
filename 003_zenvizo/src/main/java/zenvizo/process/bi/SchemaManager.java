/*
 * Keeps a database schema in step with a schema.sql script kept in a directory. The constructor
 * loads that file as the old schema. updateSchema() compares a new script with it, drops the old
 * objects when the two differ, and then runs the new script's non-drop lines. When the scripts are
 * identical, it only reruns the script if the first created table is missing. setConnection() must
 * be called before updateSchema() or dropSchema(), because both use the connection.
 */
package zenvizo.process.bi;

import java.io.File;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;

@ClassVersion( date = {"26/07/2013","30/07/2013","07/11/2018","08/11/2018"},	
    reason={"If old schema and new one are identical I test to seee if the first table really exists. If not the schema creation is continued. (for linked processes)",
            "corrections in updateSchema",
            "In updateSchema() the loop was divided in 2, first checking if tables exists, then if not or schemas difer, executing schema.xml. Otherwise except drop and create other commans wewe executed, like alter table, wvich generated errors and consumed unnecessary time.",
            "updateSchema(String content) replaces the method without argument and the old schema is loaded from schema.xml as the back file doesn't exist any more. Added a debug flag."})
public class SchemaManager {
  // Built by the constructor with '/' turned into the platform separator and a separator added
  // when missing; on Unix, "a/b" becomes "a/b/schema.sql".
  String schemaPath;
  // Stays null when the constructor cannot read schema.sql; updateSchema() then drops using the
  // new script's own drop and alter lines.
  String oldSchema;
  Connection connection;
  boolean debug;
  public SchemaManager( String path) {     
      path = path.replace('/',File.separatorChar);
      StringBuilder sb = new StringBuilder( path);
      if( !path.endsWith( File.separator)) sb.append( File.separatorChar);
      sb.append( "schema.sql");
      schemaPath = sb.toString();     
      try {
        String content = FileContent.getContentAsString( schemaPath);
        setOldSchema( content);
      } catch( Exception x) {
        System.err.println( x);
      }
  }
  public void setConnection( Connection con) {
    connection = con;
  }
  public void setDebug( boolean how) {
    debug = how;
  }
  public void setOldSchema( String os){
     oldSchema = os;
  }
  /**
   * Compares the given schema with the old schema loaded from schema.sql.
   * If they are the same and the first created table exists, updateSchema() does nothing and returns false.
   * Otherwise the old schema is dropped and all lines of the given schema which don't start with "drop" are executed.
   */
  public boolean updateSchema(String schema) throws Exception {
    // True means the script will be run; it is cleared when the scripts match, so that the first
    // loop checks the first table instead.
    boolean doit = true;
    if( debug) System.err.println( "SchemaManager.updateSchema : schema.equals(oldSchema) is " + schema.equals(oldSchema) 
        + " schemaPath " + schemaPath);
    if( schema.equals( oldSchema)) {
        doit = false;
    } else {
      if( oldSchema != null)dropSchema( oldSchema);
      else dropSchema( schema);
    }
    LineNumberReader in = new LineNumberReader( new StringReader( schema));
    String sql = null;                    
    while ((sql=in.readLine()) != null) {
      sql = sql.trim();
      if( sql.endsWith(";")) sql = sql.substring( 0, sql.length()-1);
      if(!sql.startsWith("drop")) {
        // When the script must run anyway, the first loop has nothing to check and only skips
        // lines.
        if( doit) continue;
        if( sql.startsWith("create table")) {
          String tbl = sql.substring( "create table".length());
          tbl = tbl.trim();
          int space = tbl.indexOf( " ");
          int paren = tbl.indexOf( "(");
          // The name ends at whichever of space or '(' comes first, or at the end of the line when
          // neither is present.
          if( paren != -1 && (space == -1 || paren < space)) space = paren;
          if( space == -1) space = tbl.length();
          // Takes the table name up to the first space or parenthesis after "create table", or the
          // rest of the line. For "create table T (id int)" this gives "T".
          tbl = tbl.substring( 0, space).trim();
          if( debug) 
          System.err.println( "SchemaManager.updateSchem checkTableExists [" + tbl + "]");
          try {
            // The name is looked up as written, then in upper case, then in lower case, because
            // databases store unquoted names in different cases. Only a miss in all three sets
            // doit.
            DatabaseMetaData dbmd = connection.getMetaData();
            ResultSet rs = dbmd.getTables(null,null,tbl,null);
            if( !rs.next()) {
              rs.close();
              tbl = tbl.toUpperCase();
              rs = dbmd.getTables(null,null,tbl,null);
              if( !rs.next()) {
                rs.close();
                tbl = tbl.toLowerCase();
                rs = dbmd.getTables(null,null,tbl,null);
                if( !rs.next()) {
                  if( debug)
                  System.err.println( "\ttable [" + tbl + "] doesn't exist");
                  doit = true; // not exists -> execute schema creation
                }
              }
            }
            rs.close();
            // The table is missing: with doit now true, every remaining line is skipped and the
            // script runs in the second loop.
            if( doit) continue;
            if( debug)
            System.err.println( "\ttable [" + tbl + "] already exists");
          } catch( SQLException x) {
            System.err.println( x + " check table exist [" + tbl + "]");
          }
          // The first table exists, or the lookup failed, so nothing is run. Only the first create
          // table line is ever checked.
          in.close();
          return false;
        }
      }
    }
    // Reached when doit was true, when the first table was missing, or when a matching script has
    // no create table line; in each case the script runs.
    in.close();
    
    in = new LineNumberReader( new StringReader( schema));
    while ((sql=in.readLine()) != null) {
      sql = sql.trim();
      if( sql.endsWith(";")) sql = sql.substring( 0, sql.length()-1);
      if(sql.startsWith("drop")) continue;      
      PreparedStatement ps = null;
      try {
        ps = connection.prepareStatement( sql);
        ps.executeUpdate();
      } catch( SQLException x) {  
        if( ps != null) ps.close();
        if( debug)
        System.err.println( x + " [" + sql + "]");
        // A failing line containing " drop " is skipped. Any other failure is rethrown and ends
        // the update, and earlier statements are left uncommitted by this method.
        if( sql.startsWith("drop") || sql.indexOf(" drop ") != -1)
          ;
        else
          throw x;
      }
      if( ps != null) ps.close();
    }
    if( !connection.getAutoCommit()) connection.commit();
    in.close();
    
    return true;
  }

  public void dropSchema() throws Exception {
    byte[] content = FileContent.getContent( schemaPath);
    String schema = new String( content);
    dropSchema( schema);
  }
  /**
   * Executes the "drop" and "alter" lines of the given schema. Errors are printed and ignored.
   * @param schema
   * @throws Exception
   */
  public void dropSchema(String schema) throws Exception { 
    if( debug)
    System.err.println( "SchemaManager.dropSchema " + schema);
    LineNumberReader in = new LineNumberReader( new StringReader( schema));
    String sql = null;                    
    while ((sql=in.readLine()) != null) {
      // Lines are not trimmed here, so a drop or alter line with leading spaces is not run.
      if(   !sql.startsWith("drop") 
         && !sql.startsWith("alter") ) continue;
      if( sql.endsWith(";")) sql = sql.substring( 0, sql.length()-1);
      PreparedStatement ps = null;
      try {
        ps = connection.prepareStatement( sql);
        ps.executeUpdate();
      } catch( SQLException x) {
        // Errors are printed even without debug and never stop the loop, so objects that are
        // already gone do not break the drop.
        System.err.println( x + " [" + sql + "]");
      }
      if( ps != null) ps.close();
    }
    if( !connection.getAutoCommit()) connection.commit();
    in.close();
  }
  
  static public void main( String args[]) throws Exception {
     String which = null;
    if( args.length > 2) which = args[2];
    // The script passed in is schema.sql itself, so it matches the old schema, and the run only
    // recreates the schema when the first table is missing.
    Connection con = DBConnector.getConnection( args[1], which);
    SchemaManager sch = new SchemaManager( args[0]); // directory of schema.sql
    sch.setConnection( con);
    sch.updateSchema(FileContent.getContentAsString(sch.schemaPath));   
    con.close();
  }  
}
