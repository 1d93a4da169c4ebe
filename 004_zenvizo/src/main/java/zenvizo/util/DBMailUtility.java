package zenvizo.util;

/**
 * Reads the active mail accounts from a database table, creating the table on first use.
 */
public class DBMailUtility extends zenvizo.jms.gw.AbstractMailAccount {
    // ============================================================
    //                      Static
    // ============================================================
    final static String tableName = "ZENVIZO_MAIL_ACCOUNTS"; //NOI18N
    /**
     * Column order matters for getSqlRequest, which reads results by position.
     */
    final static String tableDescr = "ZENVIZO_MAIL_ACCOUNTS (" + // NOI18N
                                     "UID VARCHAR(16) PRIMARY KEY," + // NOI18N
                                     "EMAIL VARCHAR(256)," + // NOI18N
                                     "USER_NAME VARCHAR(64)," + // NOI18N
                                     "PASSWD VARCHAR(64)," + // NOI18N
                                     "HOST VARCHAR(128)," + // NOI18N
                                     "PORT NUMERIC(5)," + // NOI18N
                                     "PROTO VARCHAR(4)," + // NOI18N
                                     "MBOX VARCHAR(20)," + // NOI18N
                                     "ACTIVE CHAR(1)," + // NOI18N
                                     "SECURE_CNX CHAR(3)," + // NOI18N
                                     "TRACE_MODE CHAR(1))"; // NOI18N

    // ============================================================
    //                      Instance
    // ============================================================
    protected java.sql.Connection conn = null;
    boolean debug;

    /**
     ** Establish connection with database
     **
     ** @throws SQLException  Raises in case of failure.
     **/
    public void connect()
            throws java.sql.SQLException {
        String jndiName = "jdbc/user"; // NOI18N

        // The JNDI name can be overridden by configuration; otherwise "jdbc/user" is used.
        if (zenvizo.util.DynamicConfigProperties.getProperty("jms.gw.db-mail-jndiName") != null) { // NOI18N
            jndiName = zenvizo.util.DynamicConfigProperties.getProperty("jms.gw.db-mail-jndiName"); // NOI18N
        }
        conn = zenvizo.server.Manager.getInstance().getConnection(jndiName);
    }

    /**
     ** Close connection.
     **
     ** @throws SQLException  Raises in case of failure.
     **/
    public void close()
            throws java.sql.SQLException {
        // Errors on close are swallowed and the connection is always dropped, so close can be
        // called twice.
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception e) {}
        conn = null;
    }

    /**
     ** Gets all mail accounts values.
     **
     ** @return Array of MailAccount definitions.
     **
     ** @throws Exception  Raises in case of failure.
     */
    public MailAccount[] getMailAccount()
            throws Exception {
        // Stays null when there are no active rows or an SQL error happens; callers must handle
        // null, not an empty array.
        MailAccount[] tab = null;

        try {
            connect();
            // Verify if the tables exist
            checkTables();

            java.sql.Statement stmt = conn.createStatement();
            java.sql.ResultSet rs = stmt.executeQuery(getSqlRequest());
            java.util.ArrayList<MailAccount> list = new java.util.ArrayList<MailAccount>();
            String s;
            int p;

            while (rs.next()) {
                MailAccount ma = new MailAccount();

                ma.setUid(rs.getString(1));
                ma.setUser(rs.getString(2));
                String pass = rs.getString(3);
                if (pass != null) {
                    try {
                        // Passwords carrying the "WL" marker after decrypting are stored
                        // encrypted; anything else is used unchanged, including when decryption is
                        // not supported.
                        String p2 = zenvizo.util.Cipher.decrypt("WL", pass); // NOI18N
                        if (p2.startsWith("WL")) { // NOI18N
                            pass = p2.substring(2);
                        }
                    } catch ( UnsupportedOperationException e ) {}
                }
                ma.setPassword(pass);
                ma.setHost(rs.getString(4));
                p = rs.getInt(5);
                // A null or zero port leaves the account default in place.
                if (p > 0) {
                    ma.setPort(p);
                }
                s = rs.getString(6);
                if (s != null) {
                    ma.setProto(s);
                }
                s = rs.getString(7);
                if (s != null) {
                    ma.setMbox(s);
                }
                s = rs.getString(8);
                if (s != null) {
                    ma.setEmail(s);
                }
                // The SECURE_CNX code picks SSL or TLS and secured auth; an unknown or null code
                // keeps the account defaults.
                s = rs.getString(9);
                if ("ssl".equalsIgnoreCase(s)) { // NOI18N
                    ma.setSsl(true);
                    ma.setSecuredAuth(false);
                } else if ("tls".equalsIgnoreCase(s)) { // NOI18N
                    ma.setTls(true);
                    ma.setSecuredAuth(false);
                } else if ("aut".equalsIgnoreCase(s)) { // NOI18N
                    ma.setSsl(false);
                    ma.setSecuredAuth(true);
                } else if ("sau".equalsIgnoreCase(s)) { // NOI18N
                    ma.setSsl(true);
                    ma.setSecuredAuth(true);
                } else if ("tau".equalsIgnoreCase(s)) { // NOI18N
                    ma.setTls(true);
                    ma.setSecuredAuth(true);
                }
                ma.setSslSocketFactory("-");
                ma.setLeaveMessagesOnServer(false);
                // Only "1" turns on tracing; any other value, null included, gives level 0.
                ma.setDebugLevel(("1".equals(rs.getString(10))) ? 1 : 0); // NOI18N
                ma.setEnable(true);
                list.add(ma);
            }
            rs.close();
            stmt.close();

            if (list.size() > 0) {
                tab = list.toArray(new MailAccount[list.size()]);
            }
        } catch (java.sql.SQLException e) {
            System.err.println("Error in DBMailUtility.getMailAccount:");
            e.printStackTrace();
        } finally {
            close();
        }
        return tab;
    }

    /**
     ** Build the specific SQL request, May be overriden by heritors.
     **
     ** @return The 'select' request
     **/
    protected String getSqlRequest() {
        // Columns are read by position in getMailAccount, so this order must match that method.
        return "select UID,USER_NAME,PASSWD,HOST,PORT,PROTO,MBOX,EMAIL,SECURE_CNX,TRACE_MODE from " + // NOI18N
               getTableName() + " where ACTIVE='1' order by UID"; // NOI18N
    }

    /**
     ** Get the name of the table, May be overriden by heritors.
     **
     ** @return The name of the table.
     **/
    protected String getTableName() {
        return tableName;
    }

    /**
     ** Get the SQL description of the table, May be overriden by heritors.
     **
     ** @return The description of the table.
     **/
    protected String getTableDescription() {
        return tableDescr;
    }

    /**
     ** Create the table if it does not exist yet.
     **
     ** @throws SQLException Raise in case of any problem.
     **/
    protected void checkTables()
            throws java.sql.SQLException {
        java.sql.DatabaseMetaData dbmd = conn.getMetaData();
        String driver = dbmd.getDriverName().toLowerCase();
        // The name is passed as it is, so a database that stores names in another case may not
        // find the table and will try to create it again.
        java.sql.ResultSet rs = dbmd.getTables(null, null, getTableName(), null);

        if (!rs.next()) {
            // La table n existe pas, on la cree

            StringBuilder sb = new StringBuilder("create "); // NOI18N
            // HSQL and H2 get "cached" so the table is kept on disk rather than in memory.
            if ((driver.indexOf("hsql") != -1) || (driver.indexOf(".h2.") != -1)) { // NOI18N
                sb.append(" cached "); // NOI18N
            }
            sb.append(" table ").append(getTableDescription()); // NOI18N

            java.sql.Statement stmt = conn.createStatement();
            stmt.executeUpdate(sb.toString());
            stmt.close();

            // With auto-commit off, the create must be committed or it could be lost when the
            // connection closes.
            if (conn.getAutoCommit() == false) {
                conn.commit();
            }
        }
        rs.close();
    }
}
