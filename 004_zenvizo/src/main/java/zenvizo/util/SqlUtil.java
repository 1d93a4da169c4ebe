/*
 * Maps SQL type names to java.sql.Types codes and offers small JDBC helpers. They check whether a
 * table exists through database metadata, run a DDL statement or drop a table and commit when
 * auto-commit is off, and render a millisecond timestamp as text.
 */
package zenvizo.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SqlUtil {
	
	/**
	 * Public and mutable. Lookups are case-sensitive, so only the upper-case keys below match.
	 */
	public static Map<String,Integer> sqltypes = new HashMap<String,Integer> ();
	
	static {
		sqltypes.put ("BIT", Types.BIT);
 		sqltypes.put ("TINYINT", Types.TINYINT);
 		sqltypes.put ("BIGINT", Types.BIGINT);
 		sqltypes.put ("LONGVARBINARY", Types.LONGVARBINARY);
 		sqltypes.put ("VARBINARY", Types.VARBINARY);
 		sqltypes.put ("BINARY", Types.BINARY);
 		sqltypes.put ("LONGVARCHAR", Types.LONGVARCHAR);
 		sqltypes.put ("NULL", Types.NULL);
 		sqltypes.put ("CHAR", Types.CHAR);
 		sqltypes.put ("NUMERIC", Types.NUMERIC);
 		sqltypes.put ("DECIMAL", Types.DECIMAL);
 		sqltypes.put ("INTEGER", Types.INTEGER);
 		sqltypes.put ("SMALLINT", Types.SMALLINT);
 		sqltypes.put ("FLOAT", Types.FLOAT);
 		sqltypes.put ("REAL", Types.REAL);
 		sqltypes.put ("DOUBLE", Types.DOUBLE);
 		sqltypes.put ("VARCHAR", Types.VARCHAR);
 		sqltypes.put ("DATE", Types.DATE);
 		sqltypes.put ("TIME", Types.TIME);
 		sqltypes.put ("TIMESTAMP", Types.TIMESTAMP);
 		sqltypes.put ("OTHER", Types.OTHER);
	}

	public SqlUtil() {
	}

	public static int getSqlType (String type) {
		// Unknown names fall back to Types.OTHER: "VARCHAR" gives Types.VARCHAR, while "varchar"
		// or null gives Types.OTHER.
		if (sqltypes.get (type) == null)
			return Types.OTHER;

		return sqltypes.get (type).intValue ();
	}
	
	public static boolean tableExists (Connection conn, String name) throws SQLException {
		boolean found = false;
		DatabaseMetaData dbmd = conn.getMetaData ();
		// The name is passed as a table-name pattern with no catalog, schema or type filter, so a
		// match in any schema counts.
		ResultSet rs = dbmd.getTables (null, null, name, null);
		if (rs.next ())
			found = true;
		else {
			// retry with the lowercase name, some databases store table names in lowercase
			rs.close(); 
			rs = dbmd.getTables (null, null, name.toLowerCase (), null);
			if (rs.next ())
				found = true;
		}
		// Only the second result set is still open at this point; the first was closed before the
		// retry.
		rs.close();
		return found;		
	}
	
	public static void createTable (Connection conn, String request) throws SQLException {
		Statement stmt = conn.createStatement ();
		stmt.executeUpdate (request);
		stmt.close ();
		// Commits only in manual-commit mode; with auto-commit on, the statement is already
		// committed.
		if (!conn.getAutoCommit()) conn.commit();
	}
	
	public static void eraseTable (Connection conn, String table) throws SQLException {
		Statement stmt = conn.createStatement ();
		// The table name is inserted into the statement exactly as given.
		stmt.executeUpdate ("drop table " + table);
		if (!conn.getAutoCommit()) conn.commit();
	}

	public static String dateFormat(long t){
		Date date = new Date(t);
		// Uses Date.toString, so the text follows the JVM's default time zone.
		return date.toString();
	}

}
