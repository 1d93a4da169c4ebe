/*
 * Gathers per-database constants, as implicit public static final interface fields: display names,
 * numeric type codes, and SQL type names for binary columns, date-time columns and integers. It
 * also keeps a pair of arrays of Oracle column words with their alternatives.
 */
package zenvizo.util;

/**
 * No methods, so classes use these values by implementing the interface or by qualified name.
 */
public interface DBSpecifics {
    // ============================================================
    //                Static
    // ============================================================
    ///// Callable names
    public final static String[] DB_NAME = { "GENERIC", //NOI18N
                                             "HSQL", //NOI18N
                                             "H2", //NOI18N
                                             "MYSQL", //NOI18N
                                             "ORACLE", //NOI18N
                                             "SYBASE", //NOI18N
                                             "POSTGRES" }; //NOI18N
    ///// Callable constants
    public final static int TYPE_HSQL = 1;
    /**
     * Each TYPE_ code equals the index of its name in DB_NAME, so DB_NAME[TYPE_H2] is "H2". Index
     * 0, "GENERIC", has no TYPE_ constant.
     */
    public final static int TYPE_H2 = 2;
    public final static int TYPE_MYSQL = 3;
    public final static int TYPE_ORACLE = 4;
    public final static int TYPE_SYBASE = 5;
    public final static int TYPE_POSTGRES = 6;
    public final static String hsqlBinary = "LONGVARBINARY";
    public final static String h2Binary = "BLOB";
    public final static String mysqlBinary = "LONGBLOB";
    public final static String oracleBinary = "BLOB";
    public final static String sybaseBinary = "IMAGE";
    public final static String postgresBinary = "BYTEA";
    public final static String hsqlDateTime = "TIMESTAMP";
    public final static String h2DateTime = "TIMESTAMP";
    public final static String mysqlDateTime = "DATETIME";
    public final static String oracleDateTime = "DATE";
    public final static String sybaseDateTime = "DATETIME";
    public final static String postgresDateTime = "TIMESTAMP";
    /**
     * Five entries, matched by position with oracleOk, so "COMMENT" at index 1 sits across from
     * "REM". Both arrays must keep the same length and order.
     */
    public final static String[] oracleReserved = { "BIGINT", "COMMENT", "SIZE", "SEQUENCE", "START" };
    public final static String[] oracleOk = { "NUMBER", "REM", "LENGTH", "SEQ_NUM", "INITIATE" };
    /**
     * Integer type names exist for four databases only, and MYSQL and SYBASE share "INT".
     */
    public final static String hsqlInt = "INTEGER";
    public final static String mysqlInt = "INT";
    public final static String oracleInt = "NUMBER";
    public final static String sybaseInt = "INT";
}
