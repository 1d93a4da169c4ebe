package zenvizo.util;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.prefs.Preferences;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import zenvizo.process.BlobContainer;
import zenvizo.process.BlobMessage;
import zenvizo.process.ProcessMessage;
import zenvizo.process.ProcessRuntime;
import zenvizo.record.cci.DomMappedRecord;

/**
 * Misc process utilities
 *
 */
@ClassVersion(date = {"23/11/2017", "19/12/2017", "11/06/202"},
        reason = {"GetCounter", "getBlobAbsolutePath", "bug fixed : GetCounter > changed to >="})
public class ProcessUtil {

    /**
     * Return the configuration parameter value.
     * 'param' is the parameter name in the 'Environment' variable record
     * in the '&lt;configParameter&gt;' tag.
     *
     * @param param the parameter name
     * @return the parameter value
     */
    public static String getConfigParameter(String param) {
        // Parameters are looked up under the "configParameter/" prefix of the Environment record,
        // so "x" becomes "configParameter/x".
        return getEnvironmentParameter("configParameter/" + param);
    }

    /**
     * Return environment value of parameter param
     *
     * @param param the parameter full path
     * @return the parameter value
     */
    public static String getEnvironmentParameter(String param) {
        // Any failure returns null: a missing Environment message, a wrong record type or a lookup
        // error cannot be told apart from a missing value.
        try {
            DomMappedRecord environment = (DomMappedRecord) ProcessUtil.getMessage("Environment");
            return (String) environment.getFirstValue(param);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Return catalog message
     *
     * @param name the message name
     * @return the message content
     */
    public static Object getMessage(String name) {
        // The process runtime is looked up through JNDI on every call. Lookup errors and unknown
        // messages both return null.
        try {
            InitialContext context = new InitialContext();
            ProcessRuntime pr = (ProcessRuntime) context.lookup("java:comp/env/services/processRuntime");
            ProcessMessage pm = pr.getMessage(name);
            if (pm == null) {
                return null;
            }
            return pm.getContent();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * get absolute path of file in blob message
     *
     * @param name the blob catalog message name
     * @return absolute path
     */
    public static String getBlobAbsolutePath(String name) {
        // Unlike the other accessors, every failure here is wrapped in a RuntimeException,
        // including the ones thrown inside the try.
        try {
            InitialContext context = new InitialContext();
            ProcessRuntime pr = (ProcessRuntime) context.lookup("java:comp/env/services/processRuntime");
            ProcessMessage pm = pr.getMessage(name);
            if (pm == null) {
                throw new RuntimeException(name + " : no such message");
            }
            Object content = pm.getContent();
            if (content == null) {
                throw new RuntimeException(name + " : message is null");
            }
            if (content instanceof BlobContainer) {
                BlobContainer bc = (BlobContainer) content;
                // The blob is loaded from storage first, so its file should exist on disk before
                // the check below.
                bc.fromStorage();
                File f = new File(bc.getAbsoluteFile());
                if (!f.exists()) {
                    throw new RuntimeException(name + " : message blob file " + bc.getAbsoluteFile() + " not found");
                }
                return f.getAbsolutePath();
            } else if (content instanceof BlobMessage) {
                BlobMessage bc = (BlobMessage) content;
                String path = bc.extractToFile();
                File f = new File(path);
                if (!f.exists()) {
                    throw new RuntimeException(name + " : message blob file " + path + " not found");
                }
                return f.getAbsolutePath();
            } else {
                throw new RuntimeException(name + " : message is not a blob (" + content.getClass().getName() + ")");
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Return variable value
     *
     * @param name the variable name
     * @return the variable content
     */
    public static Object getVariable(String name) {
        try {
            InitialContext context = new InitialContext();
            ProcessRuntime pr = (ProcessRuntime) context.lookup("java:comp/env/services/processRuntime");
            ProcessMessage pm = pr.getVariable(name);
            if (pm == null) {
                return null;
            }
            return pm.getContent();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Set variable value (if it is defined on process catalog)
     *
     * @param name  the variable name
     * @param value the variable value
     */
    public static void setVariable(String name, Object value) {
        // Setting an undefined variable, or any lookup failure, is silently ignored; the caller
        // cannot tell whether the value was stored.
        try {
            InitialContext context = new InitialContext();
            ProcessRuntime pr = (ProcessRuntime) context.lookup("java:comp/env/services/processRuntime");
            ProcessMessage pm = pr.getVariable(name);
            if (pm == null) { // undefined
                return;
            }
            pm.setContent(value);
        } catch (Exception ex) {
            // nothing
        }
    }

    /**
     * Return database connection using jndi pool
     *
     * @param jndi the jndi bound name
     * @return a database connection from pool
     * @throws Exception if any exception
     */
    public static Connection getDatabaseConnection(String jndi) throws Exception {
        InitialContext context = new InitialContext();
        DataSource dataSource = (DataSource) context.lookup("java:comp/env/" + jndi);
        return dataSource.getConnection();
    }

    // Set once the counter table has been checked, so later calls skip the metadata query. It is
    // static and is only accessed from the synchronized GetCounter.
    private static boolean checkCounterTable;

    /**
     * Return process counter.
     * A counter value is stored in a database table with process name and a counter type.
     * Process creator may use a different type for independant counter (one multi-instance
     * activity may use the same type but a different (sub) one)
     *
     * @param type     the counter type (a free value)
     * @param step     the increment step
     * @param maxValue the maximum value for the counter (then it restarts at 1)
     * @return the actual counter value
     */
    public static synchronized int GetCounter(String type, int step, int maxValue) {
        if (type == null) {
            type = "";
        }
        // A step of zero or less is treated as 1, so the counter always moves forward.
        if (step <= 0) {
            step = 1;
        }

        int value = 0;
        // In standalone mode the counter is kept in user Preferences under zenvizo/counter, keyed
        // by type only, not by process name.
        if ("true".equals(System.getProperty("zenvizo.connector.standalone"))) {
            try {
                java.util.prefs.Preferences preferences = Preferences.userRoot().node("zenvizo");
                if (preferences != null) {
                    preferences = preferences.node("counter");
                }

                if (preferences != null) {
                    value = preferences.getInt(type, 0);
                }

                value += step;
                // Wrap happens when the value reaches maxValue. With maxValue 5 and step 1 the
                // sequence is 1,2,3,4,1, so maxValue itself is never returned. A maxValue of zero
                // or less means no limit.
                if (maxValue > 0 && value >= maxValue) {
                    value = 1;
                }
                preferences.putInt(type, value);
                preferences.flush(); // to make sure it is saved immediately
                Preferences.userRoot().node("zenvizo").flush();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return value;
        }

        Connection conn = null;
        try {
            conn = getDatabaseConnection("jdbc/repository");
            checkCounterTable(conn);

            InitialContext context = new InitialContext();
            ProcessRuntime pr = (ProcessRuntime) context.lookup("java:comp/env/services/processRuntime");

            PreparedStatement ps;
            // The read and the later write are separate statements; the method lock keeps
            // concurrent callers from getting the same value.
            ps = conn.prepareStatement("select COUNTER_VALUE from ZENVIZO_COUNTER where PROC_NAME=? and TYPE=?");
            ps.setString(1, pr.getProcessName());
            ps.setString(2, type);
            ResultSet rs = ps.executeQuery();
            boolean found = rs.next();
            if (found) {
                value = rs.getInt(1);
            }
            rs.close();
            ps.close();

            value += step;
            if (maxValue > 0 && value >= maxValue) {
                value = 1;
            }
            if (found) {
                // The update or insert choice depends on the read. The column order is the same in
                // both statements, so one set of parameter bindings works for either.
                ps = conn.prepareStatement("update ZENVIZO_COUNTER set COUNTER_VALUE=? where PROC_NAME=? and TYPE=?");
            } else {
                ps = conn.prepareStatement("insert into ZENVIZO_COUNTER (COUNTER_VALUE,PROC_NAME,TYPE) values(?,?,?)");
            }
            ps.setInt(1, value);
            ps.setString(2, pr.getProcessName());
            ps.setString(3, type);
            ps.executeUpdate();
            ps.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex1) {/* nop */}
        }
        return value;
    }

    private static void checkCounterTable(Connection conn) throws SQLException {
        if (checkCounterTable) {
            return;
        }

        DatabaseMetaData dbmd = conn.getMetaData();
        String driver = dbmd.getDriverName().toLowerCase();
        // HSQL and H2 drivers get a "cached" table, a keyword those engines accept in create
        // table.
        boolean h2 = driver.indexOf("hsql") >= 0 || driver.indexOf("h2") >= 0;

        // The table is searched in upper case and then lower case, because databases store
        // unquoted names in different cases in their metadata.
        ResultSet rs = dbmd.getTables(null, null, "ZENVIZO_COUNTER", null);
        if (!rs.next()) {
            rs.close();
            rs = dbmd.getTables(null, null, "ZENVIZO_COUNTER".toLowerCase(), null);
            if (!rs.next()) {
                Statement stmt = conn.createStatement();
                StringBuilder sb = new StringBuilder("create ");
                if (h2) {
                    sb.append(" cached ");
                }
                sb.append(" table ZENVIZO_COUNTER");
                sb.append(" (PROC_NAME varchar(256), TYPE varchar(256), COUNTER_VALUE integer)");
                stmt.executeUpdate(sb.toString());
                stmt.close();
            }
        }
        rs.close();
        checkCounterTable = true;
    }


}
