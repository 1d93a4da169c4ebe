/*
 * Loads rows from a delimited text file, or from the first sheet of an Excel .xls workbook, into
 * one database table with one insert per data row. main turns the command-line options into fields
 * of an instance, opens a connection through SqlLess unless -dummy is given, then calls importCsv
 * or importXls. Both methods treat the first row as the header, which sets the number of ?
 * placeholders in a single prepared insert. Neither throws when a row's insert fails: each returns
 * the per-row errors joined with CRLF. With no connection set, rows are still parsed and printed
 * in debug mode, but no insert is prepared or executed.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;

import zenvizo.server.Manager;
import zenvizo.util.StringUtility;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * <p>Title: import data from an excel or a csv file into a table of a data base</p>
 **/
public class DataSheet2Db {
    /**
     * Target table. main stops while it is null, and it is used verbatim in the generated CREATE
     * and INSERT text.
     */
    String tablename = null;
    /**
     * Field delimiter passed to StringUtility.toArray for the CSV header and for each data line.
     */
    String separator = ",";
    /**
     * Left null by -dummy, in which case both imports skip preparing the insert and executing
     * rows.
     */
    Connection conn;
    boolean processHeader;
    boolean debug;
    /**
     * Only importCsv reads this flag: it issues a CREATE TABLE built from the header before
     * inserting.
     */
    boolean createTable;
    /**
     * Only importCsv reads this flag, trimming each field after its quotes are removed; importXls
     * always trims cells.
     */
    boolean trim;
    
    /**
     * An option that takes a value is matched only when a value follows it, and unknown arguments
     * are ignored here. The whole argument array is also handed to SqlLess.getOpts.
     */
    public static void main(String[] args) throws Exception {
        DataSheet2Db util = new DataSheet2Db();
        String csv = null;
        String xls = null;
        boolean doConnect = true;
        for (int i = 0; i < args.length; i++) {
            if ("-csv".equals(args[i]) && (i < (args.length - 1))) {
                i++;
                csv = args[i];
            }
            else if ("-xls".equals(args[i]) && (i < (args.length - 1))) {
                i++;
                xls = args[i];
            }
            else if ("-table".equals(args[i]) && (i < (args.length - 1))) {
                i++;
                util.setTablename(args[i]);
            }
            else if ("-separator".equals(args[i]) && (i < (args.length - 1))) {
                i++;
                String sep = args[i];
                // A literal TAB argument is rewritten to <TAB> before StringUtility.Ascii2Ctrl;
                // any other value reaches Ascii2Ctrl unchanged.
                if ("TAB".equals(sep)) {
                    sep = "<TAB>";
                }
                util.setSeparator(StringUtility.Ascii2Ctrl(sep));
            }
            else if ("-dummy".equals(args[i])) {
                // With -dummy, conn stays null, so a file can be parsed and checked with -dbg
                // without inserting.
                doConnect = false;
            }
            else if ("-dbg".equals(args[i])) {
                util.debug = true;
            }
            else if ("-create".equals(args[i])) {
                util.createTable = true;
            }
            else if ("-trim".equals(args[i])) {
                util.trim = true;
            }
        }

        if (util.tablename == null) {
            System.err.println("table name is not defined...");
            return;
        }

        if (doConnect) {
            // get sql data base connector
            SqlLess sql = new SqlLess();
            sql.getOpts(args);
            sql.connect();
            util.setConnection(sql.getConnection());
        }

        String err = null;
        // If both -csv and -xls are given, only the CSV file is imported. With neither, err stays
        // null and nothing is imported.
        if (csv != null) {
            err = util.importCsv(new File(csv));
        }
        else if (xls != null) {
            err = util.importXls(new File(xls));
        }

        if (!StringUtility.isEmpty(err)) {
            System.err.println(err);
        }

        if (util.getConnection() != null) {
            util.getConnection().close();
        }
    }

    /**
     * Lets code running inside the server obtain a connection for the given jdbc string from the
     * Manager singleton instead of calling setConnection. It is refused when the system property
     * zenvizo.connector.standalone is "true".
     */
    public void setJdbcSource(String jdbc) throws Exception {
        if ("true".equals(System.getProperty("zenvizo.connector.standalone"))) {
            throw new IllegalArgumentException("can't use this outside Zenvizo server");
        }
        conn = Manager.getInstance().getConnection(jdbc);
    }

    /**
     * A missing or empty header returns "" without touching the database. Each later line is split
     * on separator, stripped of quotes, trimmed if requested and bound by position, then inserted
     * on its own. A line with fewer fields than the header leaves the trailing parameters unbound
     * after clearParameters, so executeUpdate decides the outcome.
     */
    public String importCsv(File file) throws Exception {
        if (!file.exists() || !file.isFile()) {
            throw new IllegalArgumentException(file.getAbsolutePath() + ": can't read file");
        }
        StringBuilder error = new StringBuilder();
        // Without an explicit charset, InputStreamReader decodes with the platform default.
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
        String line; // current line
        String header = br.readLine();
        if (header == null) {
            if (debug) {
                System.err.println("header null...");
            }
            return "";
        }
        String[] cols = StringUtility.toArray(header, separator);
        if ((cols == null) || (cols.length == 0)) {
            if (debug) {
                System.err.println("header vide...");
            }
            return "";
        }
        if (debug) {
            System.err.println("HEADER:");
            for (int ii = 0; ii < cols.length; ii++) {
                System.err.println("cols["+ii+"]=["+cols[ii]+"]");
            }
        }

        if (createTable) {
            // header columns are described as name~type~size
            StringBuilder sb = new StringBuilder("create table " + tablename + " (");
            for (int i = 0; i < cols.length; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                String col = cols[i];
                // At most one leading and one trailing double quote are removed; quotes inside the
                // text are kept as they are.
                if (col.startsWith("\"")) {
                    col = col.substring(1);
                }
                if (col.endsWith("\"")) {
                    col = col.substring(0,col.length()-1);
                }
                String[] tab = StringUtility.toArray(col,"~");
                if (debug) {
                    System.err.println("col=["+col+"]");
                    for (int ii = 0; ii < tab.length; ii++) {
                        System.err.println("tab["+ii+"]=["+tab[ii]+"]");
                    }
                }
                sb.append(tab[0]).append(" ");
                if ("I".equals(tab[1])) {
                    sb.append(" number");
                }
                else {
                    sb.append(" varchar");
                }
                sb.append("(").append(tab[2]).append(")");
            }
            sb.append(")");
            if (debug) {
                System.err.println("SQL=["+sb.toString()+"]");
            }
            // The CREATE runs before the insert is prepared, so the table exists when the
            // statement is compiled.
            Statement stmt = conn.createStatement();
            stmt.execute(sb.toString());
            stmt.close();
        }

        // No column names are listed, so values must match the table's column order. Example:
        // three header fields give "insert into T values(?,?,?)".
        StringBuilder sb = new StringBuilder("insert into " + tablename + " values(");
        for (int i = 0; i < cols.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        sb.append(")");
        if (debug) {
            System.err.println("SQL=["+sb.toString()+"]");
        }

        PreparedStatement ps = null;
        if (conn != null) {
            ps = conn.prepareStatement(sb.toString());
        }
        int nbline = 0;
        // The header width is kept here because cols is reused for every data line.
        int nbcols = cols.length;
        while ((line = br.readLine()) != null) {
            nbline++;
            cols = StringUtility.toArray(line, separator);
            if (ps != null) {
                // Clears the values bound for the previous line so that a shorter line cannot
                // reuse them.
                ps.clearParameters();
                // A line wider than the header is reported and skipped before any binding; this
                // check runs only when a statement exists.
                if (cols.length > nbcols) {
                    error.append("Error line " + nbline + " : too many fields").append("\r\n");
                    continue;
                }
            }
            for (int i = 0; i < cols.length; i++) {
                if (cols[i].startsWith("\"")) {
                    cols[i] = cols[i].substring(1);
                }
                if (cols[i].endsWith("\"")) {
                    cols[i] = cols[i].substring(0,cols[i].length()-1);
                }
                if (trim) {
                	cols[i] = cols[i].trim();
                }
                if (debug) {
                    System.err.println("-> " + (i + 1) + " : [" + cols[i] + "]");
                }
                if (ps != null) {
                	// Only the exact lowercase text null, after quote stripping and optional
                	// trimming, becomes SQL NULL; an empty field is bound as "".
                	if ("null".equals(cols[i])) {
                		ps.setNull(i+1,Types.NULL);
                	}
                	else {
                		ps.setString(i + 1, cols[i]);
                	}
                }
            }
            if (ps != null) {
                try {
                    // Each row is executed separately, so commits follow the connection's
                    // auto-commit setting.
                    ps.executeUpdate();
                }
                catch (SQLException e) {
                    error.append("Error line " + nbline+" : " + e.getMessage()).append("\r\n");
                }
            }
            if (debug) {
                System.err.println("---------------------------------");
            }
        }
        if (ps != null) {
            ps.close();
        }
        return error.toString();
    }

    /**
     * Reads only the first sheet, through Apache POI HSSF. The first row from the iterator is the
     * header, and its physical cell count fixes both the placeholder count and how many cells are
     * read from every later row. Header cells are read as rich strings, so they must be text
     * cells.
     */
    public String importXls(File file) throws Exception {
        if (!file.exists() || !file.isFile()) {
            throw new IllegalArgumentException(file.getAbsolutePath() + ": can't read file");
        }
        StringBuilder error = new StringBuilder();
        HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(file));
        HSSFSheet sheet = workbook.getSheetAt(0);
        // The same iterator serves both loops: the first consumes only the header row, and the
        // second continues from the next row.
        Iterator rows = sheet.rowIterator();
        int nbCell = 0;
        int numRow = 0;
        String[] headers = null;
        HSSFRow row;
        while (rows.hasNext()) {
            row = (HSSFRow) rows.next();
            numRow++;
            // get header
            nbCell = row.getPhysicalNumberOfCells();
            if (debug) {
                System.err.println("nb of cell=" + nbCell);
            }
            headers = new String[nbCell];
            for (int i = 0; i < headers.length; i++) {
                headers[i] = row.getCell(i).getRichStringCellValue().getString();
                if (debug) {
                    System.err.println("header " + (i + 1) + " : [" + headers[i] + "]");
                }
            }
            // Stops after the header; the data rows are handled by the loop further down.
            break;
        }
        if (headers == null) {
            if (debug) {
                System.err.println("header null...");
            }
            return "";
        }
        StringBuilder sb = new StringBuilder("insert into " + tablename + " values(");
        for (int i = 0; i < headers.length; i++) {
            headers[i] = headers[i].trim().replace(' ', '_');
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        sb.append(")");
        if (debug) {
            System.err.println("SQL=["+sb.toString()+"]");
        }
        PreparedStatement ps = null;
        if (conn != null) {
            ps = conn.prepareStatement(sb.toString());
        }
        while (rows.hasNext()) {
            row = (HSSFRow) rows.next();
            numRow++;
            // Cells beyond the header width are ignored.
            String cols[] = new String[nbCell];
            for (int i = 0; i < nbCell; i++) {
                // Every cell is read as its text (a missing cell as "") and trimmed, then bound as a
                // string at the same position.
                cols[i] = (row.getCell(i) == null) ? "" : row.getCell(i).toString().trim();
                if (ps != null) {
                    ps.setString(1 + i, cols[i]);
                }
            }
            if (ps != null) {
                try {
                    ps.executeUpdate();
                }
                catch (SQLException e) {
                    // The row is skipped and the loop continues; the message is also printed with
                    // the row's values when debug is on.
                    error.append("Error line " + numRow+" : " + e.getMessage()).append("\r\n");
                    if (debug) {
                        System.err.println("==> ERREUR ligne " + numRow + " : " + e.getMessage());
                        for (int i = 0; i < cols.length; i++) {
                            System.err.println("\t-> " + (i + 1) + " : [" + cols[i] + "]");
                        }
                        System.err.println("---------------------------------");
                    }
                }
            }
        } // while rows.hasNext
        if (ps != null) {
            ps.close();
        }
        // The result holds one CRLF-terminated message per rejected row, or is empty.
        return error.toString();
    }

    public String getTablename() {
        return tablename;
    }

    public void setTablename(String tablename) {
        this.tablename = tablename;
    }

    public Connection getConnection() {
        return conn;
    }

    public void setConnection(Connection conn) {
        this.conn = conn;
    }

    public String getSeparator() {
        return separator;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    public boolean isProcessHeader() {
        return processHeader;
    }

    public void setProcessHeader(boolean processHeader) {
        this.processHeader = processHeader;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
