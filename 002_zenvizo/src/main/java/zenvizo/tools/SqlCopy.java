/*
 * Copies rows table by table from a source JDBC connection to a destination, either from the
 * command line or through the setters and copy(). The source is either a connection opened by
 * SqlLess from the s: arguments, or an in-memory HSQLDB database rebuilt by replaying a SQL script
 * backup that may be gzipped. The destination always comes from SqlLess with the d: arguments. For
 * each table the code can delete the destination rows first, then selects all source rows and
 * inserts them one by one through a positional insert. Destination tables therefore need the same
 * column count and order. The static identifier filters only the mbo table and is shared by all
 * instances.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;
import zenvizo.util.ZipUtility;

@ClassVersion(date = { "17/09/2013", "17/12/2013" }, reason = { "stop using File.deleteOnExit()", "copy()" })
public class SqlCopy {

    Connection srcConn;

    Connection destConn;

    // This field is static, so -id in main or setIdentifier affects every SqlCopy in the JVM. When
    // it is set, mbo rows are limited to those whose MESMBO starts with it.
    static String identifier;

    boolean debug;

    String tables;

    boolean clearOldValues;

    // Maximum number of rows inserted per table; zero or a negative value means no limit.
    int maxrow;

    // Options that take a value are honoured only when a value follows them, and unknown arguments
    // are ignored. The s: and d: arguments lose their prefix and are passed to SqlLess. With
    // -backup, the s: arguments are not used.
    public static final void main(String[] args) throws Exception {
        if (args.length == 0) {
            usage();
            return;
        }
        ArrayList<String> lsrc = new ArrayList<String>();
        ArrayList<String> ldest = new ArrayList<String>();
        String backup = null;
        SqlCopy copy = new SqlCopy();
        for (int i = 0; i < args.length; i++) {
            if ("-backup".equals(args[i]) && i < args.length - 1)
                backup = args[++i];
            else if ("-tables".equals(args[i]) && i < args.length - 1) {
                copy.setTables(args[++i]);
            } else if ("-maxrow".equals(args[i]) && i < args.length - 1) {
                copy.setMaxrow(Integer.parseInt(args[++i]));
            } else if ("-id".equals(args[i]) && i < args.length - 1) {
                identifier = args[++i];
            } else if ("-clear".equals(args[i])) {
                copy.setClearOldValues(true);
            } else if ("-d".equals(args[i])) {
                copy.setDebug(true);
            } else if (args[i].startsWith("s:")) {
                lsrc.add(args[i].substring(2));
            } else if (args[i].startsWith("d:")) {
                ldest.add(args[i].substring(2));
            } else if ("-?".equals(args[i])) {
                usage();
                return;
            }
        }
        String[] srcArgs = lsrc.toArray(new String[lsrc.size()]);
        String[] destArgs = ldest.toArray(new String[ldest.size()]);
        if (backup != null) {
            copy.setSrcConn(copy.getConnectionFromBackup(backup));
        } else {
            SqlLess sqlSrc = new SqlLess();
            sqlSrc.getOpts(srcArgs);
            sqlSrc.connect();
            copy.setSrcConn(sqlSrc.getConnection());
        }
        SqlLess sqlDest = new SqlLess();
        sqlDest.getOpts(destArgs);
        sqlDest.connect();
        copy.setDestConn(sqlDest.getConnection());
        copy.copy();
        copy.getSrcConn().close();
        copy.getDestConn().close();
    }

    private static void usage() {
        System.err
                .println("usage: SqlCopy <s:src_param><d:dest_param>[-tables t1[,t2]][-clear (clear old values)][-maxrow value][-d (debug)]");
    }

    public void copy() throws SQLException {
        copy(tables, clearOldValues, maxrow);
    }

    // An empty tables list copies every object whose metadata type is TABLE, read from getTables
    // columns 3 (name) and 4 (type), so views and SYSTEM TABLE entries are skipped.
    public void copy(String tables, boolean clearOldValues, int maxrow) throws SQLException {
        Statement srcStmt = srcConn.createStatement();
        String[] table = null;
        if (!StringUtility.isEmpty(tables))
            table = StringUtility.toArray(tables, ",");
        else {
            ArrayList<String> t = new ArrayList<String>();
            DatabaseMetaData dbmd = srcConn.getMetaData();
            ResultSet rs = dbmd.getTables(null, null, null, null);
            while (rs.next()) {
                String tname = rs.getString(3);
                String ttype = rs.getString(4);
                if ("table".equalsIgnoreCase(ttype))
                    t.add(tname);
            }
            rs.close();
            table = t.toArray(new String[t.size()]);
        }
        // If no table array was produced, nothing is copied and the destination is not committed.
        if (table == null) {
            if (debug)
                System.out.println("no table defined - exiting");
            return;
        }
        for (int i = 0; i < table.length; i++) {
            // With clearing on, each table's destination rows are deleted just before that table
            // is copied, not for all tables up front.
            if (clearOldValues) {
                Statement destStmt = this.destConn.createStatement();
                int ret = destStmt.executeUpdate("delete from " + table[i]);
                System.out.println("<- delete from " + table[i] + " (" + ret + " records removed)");
            }
            System.out.println("-> select * from " + table[i]);
            ResultSet rs;
            // The mbo filter is a LIKE prefix: identifier AB matches MESMBO values starting with
            // AB. Any % or _ in identifier keeps its LIKE wildcard meaning.
            if ("mbo".equals(table[i]) && identifier != null) {
                PreparedStatement select = srcConn.prepareStatement("select * from " + table[i] + " where MESMBO like ?");
                select.setString(1, identifier + "%");
                rs = select.executeQuery();
            } else
                rs = srcStmt.executeQuery("select * from " + table[i]);
            ResultSetMetaData rsm = rs.getMetaData();
            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append(table[i]).append(" values (");
            // The insert has one placeholder per source column; three columns give insert into T
            // values (?,?,?).
            for (int j = 0; j < rsm.getColumnCount(); j++) {
                if (j > 0)
                    sb.append(",");
                sb.append("?");
            }
            sb.append(")");
            if (debug)
                System.err.println("<- " + sb.toString());
            PreparedStatement ps = this.destConn.prepareStatement(sb.toString());
            int line = 0;
            // maxrow is checked after rs.next(), so with maxrow 2 the third row is fetched but not
            // inserted.
            while (rs.next() && (maxrow <= 0 || line < maxrow)) {
                line++;
                for (int j = 1; j <= rsm.getColumnCount(); j++) {
                    String type = rsm.getColumnTypeName(j);
                    int length = rsm.getColumnDisplaySize(j);
                    // Values are bound by source type name. NUMERIC is bound as a long, and
                    // getLong gives 0 for SQL NULL. LONGVARBINARY is bound as raw bytes, and every
                    // other type as a string.
                    if ("NUMERIC".equals(type))
                        ps.setLong(j, rs.getLong(j));
                    else if ("LONGVARBINARY".equals(type)) {
                        ps.setBytes(j, rs.getBytes(j));
                    } else {
                        String s = rs.getString(j);
                        // Text longer than the column display size is cut; for example abcdef with
                        // size 4 becomes abcd.
                        if (s != null && s.length() > length)
                            s = s.substring(0, length);
                        ps.setString(j, s);
                    }
                }
                // A failing row is reported and skipped, and the count in line still includes it.
                try {
                    ps.executeUpdate();
                } catch (SQLException e) {
                    System.err.println("error line " + line + " in " + table[i] + " : " + e.getMessage());
                }
            }
            if (debug)
                System.err.println("<- insert " + line + " records into " + table[i]);
        }
        // A single commit at the end, when auto-commit is off, commits all tables together.
        if (!this.destConn.getAutoCommit())
            this.destConn.commit();
    }

    // Overload that takes a backup file name instead of a live connection.
    public void setSrcConn(String backup) throws Exception {
        setSrcConn(getConnectionFromBackup(backup));
    }

    // Replays the script one line per statement into the in-memory HSQLDB database named memory.
    // The database name is fixed, so later calls in the same JVM reach the same database.
    public Connection getConnectionFromBackup(String fileName) throws Exception {
        Class.forName("org.hsqldb.jdbcDriver").newInstance();
        Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:memory");
        Statement stmt = conn.createStatement();
        File file = new File(fileName);
        if (!file.exists())
            throw new IllegalArgumentException(fileName + " : file not found");
        boolean gzippedFile = false;
        if (file.getName().endsWith(".gz")) {
            gzippedFile = true;
            // A .gz backup is unpacked to a temporary file, and that file is deleted after the
            // replay.
            File out = File.createTempFile("backup", "sql");
            ZipUtility.Gunzip(file, out);
            file = out;
        }
        BufferedReader reader = new BufferedReader(new FileReader(file));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            // CACHED is removed so tables are created in memory: CREATE CACHED TABLE T becomes
            // CREATE TABLE T. The 8 is the length of " CACHED ".
            int pos = line.indexOf(" CACHED ");
            if (pos != -1)
                line = line.substring(0, pos) + " " + line.substring(pos + 8);
            try {
                stmt.execute(line);
            } catch (SQLException e) {
                // Errors on CREATE SCHEMA, CREATE USER and GRANT DBA lines are ignored silently.
                // Any other failing line is printed and the replay continues.
                if ((!line.startsWith("CREATE SCHEMA")) && (!line.startsWith("CREATE USER"))
                        && (!line.startsWith("GRANT DBA"))) {
                    System.err.println("SQL error in [" + line + "] : " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        reader.close();
        stmt.close();
        if (gzippedFile)
            file.delete();
        return conn;
    }

    public Connection getSrcConn() {
        return srcConn;
    }

    public void setSrcConn(Connection srcConn) {
        this.srcConn = srcConn;
    }

    public Connection getDestConn() {
        return destConn;
    }

    public void setDestConn(Connection destConn) {
        this.destConn = destConn;
    }

    public static String getIdentifier() {
        return identifier;
    }

    public static void setIdentifier(String identifier) {
        SqlCopy.identifier = identifier;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public String getTables() {
        return tables;
    }

    public void setTables(String tables) {
        this.tables = tables;
    }

    public boolean isClearOldValues() {
        return clearOldValues;
    }

    public void setClearOldValues(boolean clearOldValues) {
        this.clearOldValues = clearOldValues;
    }

    public int getMaxrow() {
        return maxrow;
    }

    public void setMaxrow(int maxrow) {
        this.maxrow = maxrow;
    }

}
