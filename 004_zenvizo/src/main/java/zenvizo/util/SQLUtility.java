/*
 * Keeps string key-value pairs in database tables with MKEY and VALUE columns, creating a table on
 * first use. The Context overloads look up the data source at java:comp/env/jdbc/memory, open a
 * connection, call the matching Connection overload and close the connection. Each Connection
 * overload first runs checkTable and commits itself when auto-commit is off. Errors are printed or
 * turned into a null result, so null from get or remove means either no entry or a failure.
 */
package zenvizo.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class SQLUtility {

  public static void put(Context ctx, String table, String key, String value) {
    try {
      DataSource memory = (DataSource) ctx.lookup("java:comp/env/jdbc/memory");
      Connection mem = memory.getConnection();
      put(mem, table, key, value);
      mem.close();
    } catch (NamingException | SQLException e) {
      e.printStackTrace();
    }
  }

  public static void put(Connection mem, String table, String key, String value) {
    try {
      checkTable(mem, table);
      // The created table has no key constraint, so an existing row is removed before the insert
      // to keep one row per key.
      if (get(mem, table, key) != null) {
        remove(mem, table, key);
      }
      try (PreparedStatement ps = mem.prepareStatement("insert into " + checkName(table) + " values(?,?)")) {
        ps.setString(1, key);
        ps.setString(2, value);
        ps.executeUpdate();
      }

      if (!mem.getAutoCommit()) {
        mem.commit();
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  public static String get(Context ctx, String table, String key) {
    try {
      DataSource memory = (DataSource) ctx.lookup("java:comp/env/jdbc/memory");
      Connection mem = memory.getConnection();
      String ret = get(mem, table, key);
      mem.close();
      return ret;
    } catch (NamingException e) {
      return null;
    } catch (SQLException e) {
      return null;
    }
  }

  public static String get(Connection mem, String table, String key) {
    try {
      checkTable(mem, table);
      try (PreparedStatement ps = mem.prepareStatement("select VALUE from " + checkName(table) + " where MKEY=?")) {
        ps.setString(1, key);

        ResultSet rs = ps.executeQuery();
        String ret = null;
        // Only the first matching row is read; null means no row or a SQL error.
        if (rs.next()) {
          ret = rs.getString(1);
        }
        rs.close();
        return ret;
      }
    } catch (SQLException e) {
      return null;
    }
  }

  public static String remove(Context ctx, String table, String key) {
    try {
      DataSource memory = (DataSource) ctx.lookup("java:comp/env/jdbc/memory");
      Connection mem = memory.getConnection();
      String ret = remove(mem, table, key);
      mem.close();
      return ret;
    } catch (NamingException e) {
      return null;
    } catch (SQLException e) {
      return null;
    }
  }

  public static String remove(Connection mem, String table, String key) {
    try {
      checkTable(mem, table);
      try (PreparedStatement ps = mem.prepareStatement("select VALUE from " + checkName(table) + " where MKEY=?")) {
        ps.setString(1, key);

        ResultSet rs = ps.executeQuery();
        String ret = null;
        // The delete runs only when a value was found; it removes every row with this key, and the
        // old value is returned.
        if (rs.next()) {
          ret = rs.getString(1);
          rs.close();
          try (PreparedStatement del = mem.prepareStatement("delete from " + checkName(table) + " where MKEY=?")) {
            del.setString(1, key);
            del.executeUpdate();
          }
          if (!mem.getAutoCommit()) {
            mem.commit();
          }
        }
        return ret;
      }
    } catch (SQLException e) {
      return null;
    }
  }

  public static void checkTable(Connection mem, String table) throws SQLException {
    DatabaseMetaData dbmd = mem.getMetaData();
    // The table is looked up first by its exact name, then in lower case, and is created only if
    // both lookups find nothing; e.g. "Cache" matches an existing "cache" table.
    ResultSet rs = dbmd.getTables(null, null, table, null);
    if (!rs.next()) {
      rs.close();
      rs = dbmd.getTables(null, null, table.toLowerCase(), null);
      if (!rs.next()) {
        // we create the table
        Statement stmt = mem.createStatement();
        stmt.executeUpdate("create table " + checkName(table) + " (MKEY varchar(128), VALUE varchar(255))");
        stmt.close();
        if (!mem.getAutoCommit())
          mem.commit();
      }
    }
    rs.close();
  }

  // table names can't be bound as statement parameters, so only plain identifiers are let into the SQL text
  private static String checkName(String table) throws SQLException {
    // For example "kv_store" passes, while a name with spaces, quotes or a leading digit raises
    // SQLException.
    if (table == null || !table.matches("[A-Za-z_][A-Za-z0-9_]*")) {
      throw new SQLException("Invalid table name " + table);
    }
    return table;
  }

}
