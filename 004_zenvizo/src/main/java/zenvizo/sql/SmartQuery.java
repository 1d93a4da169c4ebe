/*
 * Runs SQL through a cache of JDBC prepared and callable statements on one Connection, and turns
 * result rows and output parameters into single values, maps or JavaBeans. Each entry point first
 * normalizes the SQL text and uses that string as the key into the shared queries map of
 * QueryContainer lists. getStatement pops a pooled statement or prepares a new one, and
 * statementAvailable pushes it back, closing it once maxAvailSessions idle ones are held.
 * Per-query settings such as result class, result column, column classes and property names live
 * on the same QueryContainer, with instance-wide defaults used when none are set. Row conversion
 * goes through getFindObject and the getObject overloads, which share type codes that are
 * positions in javaTypes. The map's own monitor guards lookups and inserts in the pooling and
 * configuration methods, and an optional daemon Timer plus cleanup() drop idle statements.
 */
package zenvizo.sql;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import zenvizo.util.ClassVersion;
import zenvizo.util.DomainProxyMapper;
import zenvizo.util.StringUtility;

/**
<p/>
Main class to execute statement.
I used hashmap cache mechanism to reuse jdbc statement.
<p/>
<b>If you are looking for a dbCopyBean look at DomainProxyMapper</b>
<p/>
<b>Do not use this class directly, it is used from zenvizo when you access a db</b>
<p/>
*/

@ClassVersion(
        date = {"30/09/2010", "09/03/2011", "17/05/2011","29/08/2011","23/03/2012","19/05/2014","01/04/2015","21/09/2015","11/05/2016","08/02/2018","22/05/2020","27/10/2021"},
        reason = {
            "hide SQL error for insertOrSet / setOrInsert",
            "MSSQLServer returns an empty string as table name of the result set, so the meta result was bad, columns started with a . Added test. Added setDebug()",
            "In execSql getUpdateCount() was called twice which upsets sybase jdbc.",
            "use of DISABLE_FETCH_SIZE_FOR_DRIVER",
            "in cleanup() added the remove of the queryContainer if empty and expired",
            "Added debug traces for execSqlStatement return",
            "SQLServer findColumn does not work with table.column, sa I added findColumnFromMeta",
            "If debug is set the stackTrace is printed even if hideError is true",
            "Added debug traces in findColumnFromMeta and a test for empty tbl in table name comparison",
            "In findColumnFromMeta() search also by getColumnLabel() if an AS clause is specified.",
            "ps.setFetchSize() disabled, can be enabled with -DENABLE_FETCH_SIZE_FOR_DRIVER",
            "On Windows when a request is used repeatedly, the queries HashMap can lose entries (WTF). Il this case in getFindObject() a new QueryContainer is created with the right result class."
        }
)
public class SmartQuery {
    // Bit flags for execCall's dir array: IN is bit 1 and OUT is bit 2, so IN_OUT (3) both binds a
    // value and registers an output parameter.
    public static final int IN = 1;
    public static final int OUT = 2;
    public static final int IN_OUT = 3;

    static int loop = 0;

    Connection connection;
    // Maps a normalized query string to its QueryContainer, which is used as a List of pooled
    // StatementContainer objects and also holds per-query settings; setDebug(true) replaces it
    // with a TracedMap.
    HashMap queries;

    // Fetch size for newly prepared statements, applied only when the driver name is listed in the
    // ENABLE_FETCH_SIZE_FOR_DRIVER system property.
    int maxFetchSize = 10;
    int maxAvailSessions = 4; //available statement for each query
    // Milliseconds: idle age passed to the cleanup checks and also the delay before the first
    // supervision timer run.
    long time2live = 20000;
    // Milliseconds between supervision timer runs; startSupervision overrides it with a positive
    // period.
    long supPeriod = 5000;
    boolean caseDependent = false;
    Timer timer;
    // Set by startSupervision; the timer itself is only created later, inside statementAvailable,
    // the first time a statement is handed back while this is true.
    volatile boolean supervise;
    // Zero means no limit, here and in queryTimeout: getStatement calls setMaxRows and
    // setQueryTimeout only when the value is positive.
    int maxRows = 0;
    int queryTimeout = 0;

    // The array position is the type code used everywhere else: Byte 0, Short 1, Integer 2, Long
    // 3, Float 4, Double 5, Character 6, String 7, byte[] 8, short[] 9, int[] 10, long[] 11,
    // double[] 12, char[] 13, java.util.Date 14, matching the cases of getObject(Object, int,
    // int).
    static String[] javaTypes = {
            java.lang.Byte.class.getName(), java.lang.Short.class.getName(), java.lang.Integer.class.getName(),
            java.lang.Long.class.getName(), java.lang.Float.class.getName(), java.lang.Double.class.getName(),
            java.lang.Character.class.getName(), java.lang.String.class.getName(),
            "byte[]", "short[]", "int[]", "long[]",
            "double[]", "char[]",
            "java.util.Date"
    };

    // Reverse lookup from class name to its position in javaTypes; a name not found here means the
    // generic getObject path (code -1).
    static HashMap javaMapping = new HashMap();

    static {
        for (int i = 0; i < javaTypes.length; i++)
            javaMapping.put(javaTypes[i], new Integer(i));
    }

    // Printable ASCII characters that normalizeColName replaces with an underscore.
    static final char[] badChars = " !@#$%^&*()+|~-=\\`{}[]:;\"'<>?,./".toCharArray();

    // Indexed by (character - '~') for characters above '~' in normalizeColName; characters whose
    // offset falls past the end of the table become an underscore instead.
    static final char[] isoToAscii = "___________________________________c______ca___R_o_23_____1o_____AAAAAAACEEEEIIIIDNOOOOOXOUUUUY_Baaaaaaaceeeeiiiionooooo_ouuuuyby".toCharArray();

    // Instance-wide map from column name to a class name or an Integer type code; getColClass
    // consults it when the query has no column classes of its own.
    HashMap colClass = new HashMap();
    // Instance-wide map from property name to column name; when it is not empty, getMeta returns
    // it for every query instead of asking the query container.
    HashMap propertyNames = new HashMap();

    // Default result class, used when neither resClasses nor the query's container provides one.
    Class findResultClass;
    String findResultColumn;

    // Result class registered per normalized query; an entry here makes getFindObject skip the
    // metadata lookup for that query.
    HashMap<String, Class> resClasses = new HashMap<String, Class>();

    boolean debug = false;
    // When true, SQL errors and zero-update notices are not printed; errors are still printed if
    // debug is also true.
    boolean hideError;

    // Nothing is prepared here; statements are created lazily on this connection the first time
    // each query runs.
    public SmartQuery(Connection con) {
        connection = con;
        queries = new HashMap();
        resClasses = new HashMap<String, Class>();

    }

    /**
     * Give access to the DomainProxy current connection.
     * If you use this connection to run query or other statement you may have some problem with
     * structures used by SmartQuery.
     * Use them only if you need the connection, but with no statements to run on that connection.
     * <p/>
     *
     * @return the connection
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * If true print debug information.
     * Enabling it replaces the statement cache with a traced map.
     *
     */
    public void setDebug(boolean how) {
        // Replacing the map means containers cached before, with their pooled statements and
        // per-query settings, are no longer reachable through queries.
        debug = how;
        if (debug)
            queries = new TracedMap( true, "SmartQuery");
    }

    public void startSupervision(int period) {
        // Only a call made while supervision is off has an effect; a period of zero or less keeps
        // the current supPeriod of 5000 ms.
        if (!supervise) {
            supervise = true;
            if (period > 0)
                supPeriod = period;
        }
    }

    // Only read when a new statement is prepared, so statements already in the pool keep their
    // earlier fetch size.
    public void setMaxFetchSize(int mr) {
        maxFetchSize = mr;
    }

    public int getMaxFetchSize() {
        return maxFetchSize;
    }

    public void setMaxRows(int mr) {
        maxRows = mr;
    }

    public int getMaxRows() {
        return maxRows;
    }

    /*
    Set query timeout in seconds
     */
    public void setQueryTimeout(int to) {
        queryTimeout = to;
    }

    public int getQueryTimeout() {
        return queryTimeout;
    }

    // Checked each time a statement is handed back; lowering it does not close statements already
    // pooled, it only stops new ones being added.
    public void setMaxAvailSessions(int mr) {
        maxAvailSessions = mr;
    }

    public int getMaxAvailSessions() {
        return maxAvailSessions;
    }

    public boolean isHideError() {
        return hideError;
    }

    public void setHideError(boolean hideError) {
        this.hideError = hideError;
    }

    /**
     * Set the default class for a find query.
     * It will be used unless a class is found in metadata.
     * <p/>
     *
     * @param cn a class name (with package)
     */
    public void setFindResultClass(String cn) {

        // A null name clears the default; an unloadable name also clears it before the
        // IllegalArgumentException propagates, so a failed call never leaves the previous class in
        // place.
        if (cn == null)
            findResultClass = null;
        else {
            try {
                findResultClass = java.lang.Class.forName(cn);
            } catch (Exception x) {
                findResultClass = null;
                throw new IllegalArgumentException(x.toString());
            }
        }
    }

    /**
     * Set the default class for a find query.
     * It will be used unless a class is found in metadata.
     * <p/>
     *
     * @param cl a class object
     */
    public void setFindResultClass(Class cl) {
        findResultClass = cl;
    }

    /**
     * For a query, set the corresponding result class.
     * It will be used unless a specified class is found in metadata.
     * <p/>
     *
     * @param key  the query (normalized and without SmartQuery substitution chars 1-9)
     * @param cl the result class
     */
    public void setFindResultClass(String key, Class cl) {

		// Normalized as a plain statement, so the key matches what execQuery and execFindMany
		// produce for the same SQL text.
		String nq =normalizeQuery( key,false);

        // Kept outside the container as well, so getFindObject can restore the class onto a
        // container that has been recreated.
        resClasses.put(nq, cl);

		//a call to this method results immediately in the creation of the QueryContainer for this request
        synchronized (queries) {
            QueryContainer qc = (QueryContainer) queries.get(nq);
            if (qc == null) {
                qc = new QueryContainer(nq);
                qc.setDebug(debug);
                queries.put(nq, qc);
            }
			// Marks the container to skip metadata discovery, so results are built from the class
			// alone.
			qc.setNoMeta();
            qc.setResultClass(cl);
        }
    }

    /**
     * Set the default result column for a find query.
     * <p/>
     *
     * @param rc the column name
     */
    public void setFindResultColumn(String rc) {
        // Used as the result column of containers that getStatement or getMeta create afterwards;
        // containers that already exist keep their own setting.
        findResultColumn = rc;
    }

    /**
     * For a query, set the corresponding result column when more than one is returned.
     * <p/>
     *
     * @param key  the query (normalized and without SmartQuery substitution chars 1-9)
     * @param rc the column name
     */
    public void setFindResultColumn(String key, String rc) {

		// The container is created on demand, so the column is known before the query first runs.
		String nq =normalizeQuery( key,false);

        synchronized (queries) {
            QueryContainer qc = (QueryContainer) queries.get(nq);
            if (qc == null) {
                qc = new QueryContainer(nq);
                qc.setDebug(debug);
                queries.put(nq, qc);
            }
            qc.setFindResultColumn(rc);
        }
    }

    public void setColumnResultClass(String name, String cn) {
        // Either argument being null clears every global column class mapping rather than removing
        // one entry.
        if ( name == null || cn == null )
			colClass.clear();
		else
			colClass.put(name, cn );
	}

    public void setColumnResultClass(String key, String name, String cn) {
		// Per-query version: the container's map takes precedence in getColClass whenever it is
		// not empty.
		String nq =normalizeQuery( key,false);

        synchronized (queries) {
            QueryContainer qc = (QueryContainer) queries.get(nq);
            if (qc == null) {
                qc = new QueryContainer(nq);
                qc.setDebug(debug);
                queries.put(nq, qc);
            }
            qc.setColClass(name, cn);
        }
    }

    // Resolves a type code for a column name. Example: after setColumnResultClass("amount",
    // "java.lang.Long") it returns 3, so getObject reads the column with getLong; an Integer
    // stored directly is returned as is; an unknown name or class gives -1, the generic getObject
    // path.
    public int getColClass(String nq, String name) {
        Map cc = null;

        synchronized (queries) {
            QueryContainer qc = (QueryContainer) queries.get(nq);
            if (qc != null) {
                cc = qc.getColClass();
                // An empty per-query map counts as unset, so the global colClass map applies.
                if (cc.isEmpty())
					cc = null;
			}
        }
        //If not set return the general
        if (cc == null)
			cc = colClass;
		Object cn = cc.get(name);
        if (cn != null) {
            Integer ct = null;
            if (cn instanceof String)
                ct = (Integer) javaMapping.get(cn);
            else
                ct = (Integer) cn;
            if (ct != null)
                return ct;
        }
        return -1;
    }

    public void setPropertyName(String key, String name, String column) {
		// Normalized in call mode, so spaces inside parentheses are dropped from the key before
		// the lookup.
		String nq =normalizeQuery( key,true);

        synchronized (queries) {
            QueryContainer qc = (QueryContainer) queries.get(nq);
            if (qc == null) {
                qc = new QueryContainer(nq);
                qc.setDebug(debug);
                queries.put(nq, qc);
            }
            qc.put(name, column);
        }
    }

    /**
     * Set the column used for a property name.<br>
     * When property names are set they are used as metadata for every query.
     *
     * @param name the property name
     * @param column the column name
     */
     public void setPropertyName(String name, String column) {
		// Any entry here makes getMeta return this whole map for every query, overriding per-query
		// metadata.
		propertyNames.put(name, column );
	}

    /**
     * Force case dependence of table and column names.
     * <p/>
     * false by default
     *
     * @param how
     */
    public void setCaseDependent(boolean how) {
        caseDependent = how;
    }

    public boolean getCaseDependent() {
        return caseDependent;
    }

    // Runs a SELECT on a pooled statement and wraps the ResultSet. type must have at least as many
    // entries as pars, because type[i] is read for every parameter. On success the statement is
    // not handed back here; the ResultSetContainer receives the query key and this instance.
    public ResultSetContainer execQuery(String query, Object[] pars, String[] type) throws SQLException {

        ResultSet tmpRes;

        if (queries == null)
            queries = new HashMap();

		String nq =normalizeQuery( query, false);

        // false asks for a plain PreparedStatement rather than one from prepareCall.
        PreparedStatement ps = getStatement(nq, false);

        if (pars != null) {
            // JDBC parameters are 1-based, hence i + 1; a null value is bound with setNull using
            // the SQL type of type[i].
            for (int i = 0; i < pars.length; i++)
                setObject(ps, i + 1, pars[i], type[i]);
        }
        if (debug) {
			DomainProxyMapper.printMessage( "SmartQuery.execQuery " + nq);
            if (pars != null) {
                for (int i = 0; i < pars.length; i++)
					DomainProxyMapper.printMessage( "\t" + (i + 1) + "=" + pars[i]);
            }
        }

        ResultSetContainer lastResult = null;
        try {
            tmpRes = ps.executeQuery();
            // The ResultSetContainer gets this instance so it can reach the same query container
            // and conversion methods.
            lastResult = new ResultSetContainer(tmpRes, nq, this);
        } catch (SQLException x) {
			if (!hideError || debug) {
                x.printStackTrace();
				DomainProxyMapper.printMessage( "ExecuteQuery error :" + nq + " " + x);
                if (pars != null) {
                    DomainProxyMapper.printMessage( "\tpars : ");
                    for (int i = 0; i < pars.length; i++)
						DomainProxyMapper.printMessage( "\t\t" + (i + 1) + " " + pars[i]);
                }
            }
            // Best-effort close of any open result before the statement goes back to the pool;
            // failures here are swallowed so the original SQLException is the one rethrown.
            try {
                ps.getResultSet().close();
            } catch (Throwable expr) {
            }
            // The statement is handed back even on failure, so an error does not take it out of
            // circulation.
            statementAvailable(nq, ps);
            throw x;
        }

        return lastResult;
    }

    public Collection execFindMany(String query, Object[] pars, String[] type) throws SQLException {
        return execFindMany(query, pars, type, null);
    }

    // Same flow as execQuery, but a caller may pass a statement it already took from the pool
    // (execFindOne does), and then getStatement is not called again.
    public Collection execFindMany(String query, Object[] pars, String[] type, PreparedStatement ps) throws SQLException {

        ResultSet tmpRes;

        if (queries == null)
            queries = new HashMap();

		String nq =normalizeQuery( query, false);

        if (ps == null)
            ps = getStatement(nq, false);

        if (pars != null) {
            for (int i = 0; i < pars.length; i++)
                setObject(ps, i + 1, pars[i], type[i]);
        }

        if (debug) {
			DomainProxyMapper.printMessage( "SmartQuery.execFindMany " + nq);
            if (pars != null) {
                for (int i = 0; i < pars.length; i++)
					DomainProxyMapper.printMessage( "\t" + (i + 1) + "=" + pars[i]);
            }
        }

        ResultSetContainer lastResult = null;
        try {
            tmpRes = ps.executeQuery();
            lastResult = new ResultSetContainer(tmpRes, nq, this);
        } catch (SQLException x) {
			if (!hideError || debug) {
                x.printStackTrace();
				DomainProxyMapper.printMessage( "ExecuteQuery error :" + nq + " " + x);
                if (pars != null) {
                    DomainProxyMapper.printMessage( "\tpars : ");
                    for (int i = 0; i < pars.length; i++)
						DomainProxyMapper.printMessage( "\t\t" + (i + 1) + " " + pars[i]);
                }
            }
            try {
                ps.getResultSet().close();
            } catch (Throwable expr) {
            }
            statementAvailable(nq, ps);

            throw x;
        }

        // The LazyCollection receives the statement, parameters and first result, so rows are
        // converted while it is iterated rather than here.
        return new LazyCollection(nq, pars, ps, lastResult, this);
    }

    // Takes a statement under the normalized key and hands it to execFindMany so both work on the
    // same one. Zero rows returns null, one row returns that object, and more than one throws
    // SQLWarning, which is an SQLException.
    public Object execFindOne(String query, Object[] pars, String[] type) throws SQLException {

		String nq =normalizeQuery( query, false);

        PreparedStatement ps = getStatement(nq, false);

        // The raw query is passed on because execFindMany normalizes it again and gets the same
        // key.
        Collection col = execFindMany(query, pars, type, ps);
        Iterator it = col.iterator();
        if (!it.hasNext()) {
            statementAvailable(nq, ps);
            return null;
        }
        Object ret = it.next();
        if (it.hasNext()) {
            // Closing the lazy iterator releases the open result before the exception leaves.
            if ( it instanceof LazyIterator )
				((LazyIterator) it).close();
            throw new SQLWarning("The select must return just one primary key");
        }

        statementAvailable(nq, ps);

        return ret;

    }

    /**
    Execute the statement and return the return of the JDBC call.
    @return means to test:<ul><li> <tt>instance of Integer</tt> = no result found by PreaparedStatement.execute()
                         <li> <tt>instance of ResultSetContainer</tt> = a result was found by PreaparedStatement.execute()
 */


    public Object execSqlStatement(String sql, Object[] pars ) throws SQLException {
        // Every parameter is declared as java.lang.String; the type only matters for null values,
        // which are bound with setNull using that type, while non-null values are bound by their
        // runtime class.
        if (pars != null) {
			String[] types = new String[ pars.length];
			for (int i = 0; i < types.length; i++ )
				types[i] = java.lang.String.class.getName();
			return execSqlStatement(sql, pars, types );
        }
        return execSqlStatement(sql, null, null );
    }

    // Returns a ResultSetContainer when execute() reports a result set, otherwise the update count
    // as an Integer; only the update-count path hands the statement back to the pool here.
    public Object execSqlStatement(String sql, Object[] pars, String[] types) throws SQLException {

        if (queries == null)
            queries = new HashMap();

		String nq =normalizeQuery( sql, false);

        PreparedStatement ps = getStatement(nq, false);

        if (pars != null) {
            for (int i = 0; i < pars.length; i++)
                setObject(ps, i + 1, pars[i], types[i]);
        }
        if (debug) {
			DomainProxyMapper.printMessage( "SmartQuery.execSqlStatement " + nq);
            if (pars != null) {
                for (int i = 0; i < pars.length; i++)
					DomainProxyMapper.printMessage( "\t" + (i + 1) + "=" + pars[i]);
            }
        }

        boolean res = false;
        try {
            res = ps.execute();
        } catch (SQLException x) {
			if (!hideError || debug) {
                x.printStackTrace();
				DomainProxyMapper.printMessage( "Execute error :" + nq + " " + x);
                if (pars != null) {
                    DomainProxyMapper.printMessage( "\tpars : ");
                    for (int i = 0; i < pars.length; i++)
						DomainProxyMapper.printMessage( "\t\t" + (i + 1) + " " + pars[i]);
                }
            }
            try {
                ps.getResultSet().close();
            } catch (Throwable expr) {
            }
            statementAvailable(nq, ps);
            throw x;
        }
        if (res) {
            if (debug)
				DomainProxyMapper.printMessage( "SmartQuery.execSqlStatement [" + nq + "] returned true" );
            // The statement stays with the returned container, which receives the key and this
            // instance.
            return new ResultSetContainer(ps.getResultSet(), nq, this);
        }

        //getUpdateCount() is called only once: calling it twice upsets the sybase jdbc driver
        Integer ret =new Integer(ps.getUpdateCount());
        // A zero count is printed together with every parameter and its type name unless hideError
        // is set.
        if (ret == 0 && !hideError) {
			DomainProxyMapper.printMessage( "Statement [" + nq + "] updated 0 records for pars");
            for (int i = 0; pars != null && i < pars.length; i++)
				DomainProxyMapper.printMessage( "\t" + i + " " + pars[i] + "\t" + types[i]);
        }
        if (debug)
			DomainProxyMapper.printMessage( "SmartQuery.execSqlStatement [" + nq + "] updated " + ret + " records ");

        statementAvailable(nq, ps);

        return ret;
    }

    // Runs a stored procedure on a pooled CallableStatement; dir[i] and type[i] describe each
    // parameter. Example: pars {5, null}, dir {IN, OUT}, type {"java.lang.Integer",
    // "java.lang.Integer"} binds 5 at index 1 and registers index 2 as an output; with no result
    // class configured the return is a map {"2" -> value}.
    public Object execCall(String sql, Object[] pars, int[] dir, String[] type) throws SQLException {

        if (queries == null)
            queries = new HashMap();

		// Call-mode normalization drops spaces inside the parentheses, so "{call p( ?, ? )}" and
		// "{call p(?,?)}" share one pool entry.
		String nq =normalizeQuery( sql, true);
        CallableStatement ps = (CallableStatement) getStatement(nq, true);

        if (pars != null) {
            for (int i = 0; i < pars.length; i++) {
                // IN values go through the three-argument setObject, which leaves a null value
                // unbound rather than calling setNull.
                if ((dir[i] & IN) == IN)
                    setObject(ps, i + 1, pars[i]);
                if ((dir[i] & OUT) == OUT)
                    ps.registerOutParameter(i + 1, TypeMap.getSqlType(type[i]));
            }
        }

        if (debug) {
			DomainProxyMapper.printMessage( "SmartQuery.execCall " + nq);
            if (pars != null) {
                for (int i = 0; i < pars.length; i++)
					DomainProxyMapper.printMessage( "\t" + (i + 1) + "=" + pars[i]);
            }
        }

        boolean res = false;
        try {
            res = ps.execute();
        } catch (SQLException x) {
			if (!hideError || debug) {
                x.printStackTrace();
				DomainProxyMapper.printMessage( "Execute error :" + nq + " " + x);
                if (pars != null) {
                    DomainProxyMapper.printMessage( "\tpars : ");
                    for (int i = 0; i < pars.length; i++)
						DomainProxyMapper.printMessage( "\t\t" + (i + 1) + " " + pars[i]);
                }
            }
            try {
                ps.getResultSet().close();
            } catch (Throwable expr) {
            }
            statementAvailable(nq, ps);
            throw x;
        }

        // A bean or single value is built only when both a result class and a metadata map are
        // known for this call; otherwise the output parameters come back as a map.
        Class rc = getResultClass(nq);
        Map cols = (Map) getMeta(nq, null);

        if (rc != null && cols != null) {
            if (rc != null) {
                Object[] pa = new Object[1];
                Object bean = null;

                //It is a single field
                if (javaMapping.get(rc.getName()) != null) {
                    String colname = (String) cols.get("result");
                    bean = getObject(nq, ps, Integer.parseInt(colname), getResultClass(nq).getName() );
                } //It is a bean
                else {

                    PropertyDescriptor[] pd = null;

                    try {
                        // Bean properties come from the standard Introspector; a class without a
                        // public no-argument constructor fails here and is reported as
                        // SQLException.
                        BeanInfo bi = Introspector.getBeanInfo(rc);
                        pd = bi.getPropertyDescriptors();
                        bean = rc.newInstance();
                    } catch (Exception x) {
                        x.printStackTrace();
                        throw new SQLException(x.toString());
                    }

                    for (int i = 0; i < pd.length; i++) {
                        Method wr = pd[i].getWriteMethod();
                        if (wr == null)
                            continue;

                        String pname = pd[i].getName();

                        // The metadata map gives each property an output parameter index as text;
                        // a property with no entry is set to null.
                        String colname = (String) cols.get(pname);

                        if (colname == null)
                            pa[0] = null;
                        else
                            pa[0] = getObject(nq, ps, Integer.parseInt(colname), pd[i].getPropertyType().getName());

                        try {
                            wr.invoke(bean, pa);
                        } catch (Exception x) {
                            x.printStackTrace();
                            try {
                                ps.getResultSet().close();
                            } catch (Throwable expr) {
                            }
                            throw new SQLException(x.toString());
                        }

                    }
                }

                try {
                    ps.getResultSet().close();
                } catch (Throwable expr) {
                }
                statementAvailable(nq, ps);
                return bean;
            }
            return null;
        } else {
            // Keys are 1-based parameter indexes as strings; only parameters flagged OUT appear,
            // read with the generic type unless a column class is configured for that index.
            HashMap map = new HashMap();
            for (int i = 0; pars != null && i < pars.length; i++) {
                if ((dir[i] & OUT) == OUT)
                    map.put(Integer.toString(i + 1), getObject(nq, ps, i + 1 ,null ));
            }
            try {
                ps.getResultSet().close();
            } catch (Throwable expr) {
            }
            statementAvailable(nq, ps);
            return map;
        }

    }

    // A null value needs the declared type to choose the SQL type for setNull; non-null values
    // ignore type.
    public void setObject(PreparedStatement ps, int col, Object val, String type) throws SQLException {
        if (val != null)
            setObject(ps, col, val);
        else
            ps.setNull(col, TypeMap.getSqlType(type));
    }

    // Dispatches on the runtime class. Timestamp, Date and Time are java.util.Date subclasses, so
    // they must be tested before the java.util.Date branch, which converts to a Timestamp keeping
    // the milliseconds. A Character is sent as a one-character string, anything unlisted goes to
    // setObject, and null returns without binding.
    public void setObject(PreparedStatement ps, int col, Object val) throws SQLException {
        if (val == null)
            return;
        else {
            if (val instanceof String)
                ps.setString(col, (String) val);
            else if (val instanceof Integer)
                ps.setInt(col, ((Integer) val).intValue());
            else if (val instanceof Short)
                ps.setShort(col, ((Short) val).shortValue());
            else if (val instanceof Long)
                ps.setLong(col, ((Long) val).longValue());
            else if (val instanceof Byte)
                ps.setByte(col, ((Byte) val).byteValue());
            else if (val instanceof Float)
                ps.setFloat(col, ((Float) val).floatValue());
            else if (val instanceof Double)
                ps.setDouble(col, ((Double) val).doubleValue());
            else if (val instanceof Boolean)
                ps.setBoolean(col, ((Boolean) val).booleanValue());
            else if (val instanceof Timestamp) {
                ps.setTimestamp(col, (Timestamp) val);
            } else if (val instanceof Date) {
                ps.setDate(col, (Date) val);
            } else if (val instanceof Time) {
                ps.setTime(col, (Time) val);
            } else if (val instanceof java.util.Date)
                ps.setTimestamp(col, new Timestamp(((java.util.Date) val).getTime()));
            else if (val instanceof Character)
                ps.setString(col, val.toString());
            else if (val instanceof byte[])
                ps.setBytes(col, (byte[]) val);
            else
                ps.setObject(col, val);
        }
    }

    /**
     * Give back a CallableStatement to the cache.
     * The sql is normalized as a call.
     *
     * @param sql
     * @param ps
     */
    public void callableStatementAvailable(String sql, Statement ps) {
        if (queries == null)
            queries = new HashMap();
		// Normalized in call mode so the key matches the one getCallableStatement used when the
		// statement was taken.
		String qn =normalizeQuery( sql, true);
        statementAvailable(qn, ps);
    }

    /**
     * Give back a Statement to the cache
     *
     * @param qn
     * @param ps
     */
    void statementAvailable(String qn, Statement ps) {

		// Every hand-back first runs a full cleanup pass under the same lock, so expired
		// statements are dropped before the pool size is checked.
		synchronized (queries) {
            cleanup();
            QueryContainer statements = (QueryContainer) queries.get(qn);

            // Capacity rule: with maxAvailSessions 0, or with a container that already holds
            // maxAvailSessions idle statements, the statement is closed instead of pooled.
            // Example: with the default 4, a fifth statement for the same query that is taken
            // concurrently is closed when it comes back.
            if (statements == null) {
                if (maxAvailSessions == 0) {
                    try {
                        ps.close();
                    } catch (SQLException x) {
                        x.printStackTrace();
                    }
                    return;
                }
                statements = new QueryContainer(qn, null);
                statements.setDebug(debug);
                queries.put(qn, statements);
            } else if (statements.size() >= maxAvailSessions) {
                try {
                    ps.close();
                } catch (SQLException x) {
                    x.printStackTrace();
                }
                return;
            }

            // The timer is created only once, as a daemon so it does not keep the JVM alive; its
            // first run is after time2live ms and then every supPeriod ms.
            if (supervise) {
                if (timer == null) {
                    timer = new Timer(true);
                    timer.schedule(new Cleanup(this), time2live, supPeriod);
                }
            }
			//noinspection unchecked
            statements.add(new StatementContainer(qn, ps));
        }
    }

    public void registerOutParameter(CallableStatement ps, int col, String type) throws SQLException {
        ps.registerOutParameter(col, TypeMap.getSqlType(type));
    }

    // The statement must be handed back with callableStatementAvailable and the same SQL, so it
    // lands under the same call-mode key.
    public CallableStatement getCallableStatement(String sql) throws SQLException {
        if (queries == null)
            queries = new HashMap();
		String nq =normalizeQuery( sql, true);
        return (CallableStatement) getStatement(nq, true);
    }

    // Pops the first idle statement for the key or prepares a new one; the caller owns it until it
    // passes it to statementAvailable. Row and timeout limits are applied again on every take.
    PreparedStatement getStatement(String nq, boolean call) throws SQLException {

        PreparedStatement ps = null;
        QueryContainer statements = null;

        synchronized (queries) {
            statements = (QueryContainer) queries.get(nq);
            // A missing container is created here so later lookups for the result class and
            // metadata find it; for plain queries it gets the current default findResultColumn.
            if (statements == null || statements.isEmpty()) {
                if (!call && statements == null) {
                    QueryContainer qc;
                    qc = new QueryContainer(nq, findResultColumn);//if one item return it without name
                    qc.setDebug(debug);

                    queries.put(nq, qc);
                }
                else if ( statements == null ) {
					statements  = new QueryContainer(nq);
					statements.setDebug(debug);
					queries.put(nq, statements );
				}

			} else {
                // The pooled wrapper is removed from the list, so no other caller can take the
                // same statement at the same time.
                StatementContainer sc =(StatementContainer) statements.remove(0);
                ps = sc.getStatement();
            }

            if (ps == null) {
                if (call) {
                    ps = connection.prepareCall(nq);
                    // statements cannot be null on this path, because the call branch above
                    // creates the container when it is missing.
                    statements.setCall(true);
                } else
                    ps = connection.prepareStatement(nq, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

                boolean doFetchSize = false;
                try {
                    // Fetch size is opt-in per driver: the property is a comma-separated list
                    // matched case-insensitively as substrings of the driver name, e.g.
                    // "oracle,postgresql" matches a driver named "PostgreSQL JDBC Driver". Any
                    // failure here is printed and leaves the fetch size unset.
                    if (System.getProperty("ENABLE_FETCH_SIZE_FOR_DRIVER") != null) {
                        String[] drivers = StringUtility.toArray(System.getProperty("ENABLE_FETCH_SIZE_FOR_DRIVER"), ",");
                        String driverName = connection.getMetaData().getDriverName();
                        if (debug)
                            DomainProxyMapper.printMessage("\tSmartQuery.getStatement : used driver="+driverName);
                        for (int i = 0; i < drivers.length; i++) {
                            if (driverName.toLowerCase().indexOf(drivers[i].toLowerCase()) != -1) {
                                doFetchSize = true;
                                if (debug)
                                    DomainProxyMapper.printMessage("\tSmartQuery.getStatement  : FetchSize enabled for driver '" + driverName + "'");
                                break;
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (doFetchSize) {
                    try {
                        // A driver that rejects the value only causes a message on standard error;
                        // the statement is still used.
                        ps.setFetchSize(maxFetchSize);
                    } catch (SQLException xfs) {
                        System.err.println(xfs.toString() + "=" + maxFetchSize);
                    }
                }

            } else {
                // A reused statement keeps its old bindings until they are cleared, so values from
                // a previous execution cannot carry over into this one.
                ps.clearParameters();
            }


            // Only positive values are applied, so a reused statement keeps any limit it was given
            // when it was last taken.
            if (maxRows > 0)
                ps.setMaxRows(maxRows);

            if (queryTimeout > 0)
                ps.setQueryTimeout(queryTimeout);
        }
        return ps;
    }

    // Converts the current row for a query. The result class comes from the container, then
    // resClasses, then findResultClass. A single column with a known result class is read
    // directly; otherwise metadata decides whether the row becomes one value (String meta, a
    // column name), a map of property to value, or a bean.
    Object getFindObject(String qn, ResultSet result) throws SQLException {

        if (debug)
			DomainProxyMapper.printMessage( "SmartQuery.getFindObject in "+this+" query " + qn + " resultClass " + resClasses.get(qn));

        Object ret = null;


        Object meta = null;
		// This lookup is not synchronized; only the insert below holds the lock.
		QueryContainer qc = (QueryContainer)queries.get( qn );


			if (debug) {
				DomainProxyMapper.printMessage("\tFound " + qc);
				if ( qc != null )
					DomainProxyMapper.printMessage("\tresultClass " + qc.getResultClass());
            }

		// A missing container is recreated and its result class refilled, first from resClasses
		// and then from the instance default.
		if (qc == null || qc.getResultClass() == null) {
			if ( qc == null ) {
				synchronized (queries) {
					qc = new QueryContainer(qn);
					queries.put(qn, qc);
				}
			}
			qc.setResultClass( resClasses.get(qn ) );
			if ( qc.getResultClass() == null )
				qc.setResultClass(findResultClass);
			if (debug)
				DomainProxyMapper.printMessage("\tSmartQuery getMeta [" + meta + "]");
		}
		// With a class registered through setFindResultClass(key, cl), meta stays null and the row
		// is built from that class alone.
		if (resClasses.get(qn) == null) {
			//if there is a resClass defined no meta is searched
			meta = getMeta(qn, result);
		}
		if ( meta == null ) {
            if (debug)
				DomainProxyMapper.printMessage("\tresultClass " + qc.getResultClass() + " columnCount " + result.getMetaData().getColumnCount());
            // Single-column shortcut: with result class java.lang.Long and one column, column 1 is
            // read with getLong (code 3); a class outside javaTypes gives -1, and column 1 is read
            // with getObject.
            if ( qc != null && qc.getResultClass() != null && result.getMetaData().getColumnCount() == 1 ) {
                Integer ct = (Integer) javaMapping.get( qc.getResultClass().getName() );
                if (debug)
					DomainProxyMapper.printMessage("\tjava-map " + ct + " " + qc.getResultClass().getName());
                int type = -1;
                if (ct != null)
                    type = ct.intValue();
                ret = getObject(result, type, 1);
                if (debug)
					DomainProxyMapper.printMessage("SmartQuery.getFindObject in "+this+" returns " + ret );
                return ret;
            } else {
                // An empty-string meta sends the row through the by-name lookup below with an
                // empty column name.
                meta = "";
            }
		}
		else if ( debug )
			DomainProxyMapper.printMessage( "\tmeta class "+meta.getClass().getName());

        // A String meta is one column name, and that column's value is the whole result.
        if (meta instanceof String) {
            ret = getObject(qn, result, (String) meta);
            if (debug) {
                String msg = "\tobj " + ret;
                if (ret != null)
                    msg += "\tclass " + ret.getClass();
				DomainProxyMapper.printMessage( msg);
            }
        } else {
            Map cols = (Map) meta;

            Class frc = getResultClass(qn);

            //No bean was found so make a map
            if (frc == null) {
                // Without a result class the row becomes a HashMap from property name to column
                // value, one entry per key of the metadata map.
                HashMap map = new HashMap();
                //Iterator on property name
                Iterator it = cols.keySet().iterator();
                while (it.hasNext()) {
                    //get the property name
                    String name = (String) it.next();
                    //get the column name
                    String cn = (String) cols.get(name);
                    //put the column in the map
                    map.put(name, getObject(qn, result, cn));
                }
                ret = map;
            } else {
                PropertyDescriptor[] pd = null;
                Object bean = null;

                //try to make an instance of this class.
                try {
                    BeanInfo bi = Introspector.getBeanInfo(frc);
                    pd = bi.getPropertyDescriptors();
                    bean = frc.newInstance();
                } catch (Exception x) {
                    x.printStackTrace();
                    throw new SQLException(x.toString());
                }
                //Iterates for all the properties
                for (int i = 0; i < pd.length; i++) {
                    Method wr = pd[i].getWriteMethod();

                    if (wr == null) //no write pass
                        continue;
                    //get the property name
                    String pname = pd[i].getName();
                    // A primaryKey property is never filled from columns.
                    if (pname.equals("primaryKey")) //no primaryKey pass
                        continue;
                    //get the column name for that property
                    String colname = (String) cols.get(pname);
                    //create the array of arguments

                    Object[] pa = new Object[1];
                    //if no column found, setting the fields
                    //with null
                    if (colname == null) {
                        // A property with no mapped column is set to null; a setter with a
                        // primitive parameter rejects null in Method.invoke, which surfaces as the
                        // SQLException below.
                        System.err.println("Warning:SmartQuery:write null:'" + pname + "' not found in columns COLS:" + cols);
                        pa[0] = null;
                    } else {
                        pa[0] = getObject(qn, result, colname);
                    }
                    try {
                        wr.invoke(bean, pa);
                    } catch (Exception x) {
                        x.printStackTrace();
                        throw new SQLException(x.toString());
                    }
                }
                try {
                    // A public no-argument reset() on the bean is invoked after all setters; its
                    // absence or any failure is ignored.
                    Method rst = frc.getMethod("reset", (Class[]) null);
                    rst.invoke(bean, (Object[]) null);
                } catch (Throwable x ) {
                }
                ret = bean;
            }
        }


        if (debug)
			DomainProxyMapper.printMessage( "SmartQuery.getFindObject in "+this+" returns " + ret );

        return ret;
    }

    // Per-query class first, then the instance default; null means the caller builds a map instead
    // of a bean.
    Class getResultClass(String nq) {
        Class frc = null;
		synchronized (queries) {
			QueryContainer qc = (QueryContainer) queries.get(nq);
			if (qc != null )
				frc = qc.getResultClass();
        }
        if (frc == null)
            frc = findResultClass;
        return frc;
    }

    //Try the column by name; if not found search it in the result set metadata.
    Object getObject(String qn, ResultSet result, String name) throws SQLException {
        Object obj = null;

        // The type code comes from the configured column classes and is -1 when none applies.
        int type = getColClass(qn, name);
        int idx = 0;

        if (debug)
			DomainProxyMapper.printMessage( "\tSmartQuery.getObject for name [" + name+"] type "+type);

        try {
            // findColumn may reject qualified names such as "t.col"; the fallback searches the
            // metadata and rethrows the original exception only if that also finds nothing.
            idx = result.findColumn(name);
        } catch (SQLException x) {
            idx =findColumnFromMeta( name, result.getMetaData());
            if ( idx == 0  )
                throw x;
        }
        obj = getObject(result, type, idx);

        if (debug) {
            String msg = "\tSmartQuery.getObject return name [" + name + "] idx:" + idx + " type:" + type + " query " + qn;
            msg += " val:";
            // Byte arrays are logged as their length, each byte value and the bytes read as text.
            if (obj instanceof byte[]) {
                byte[] rb = (byte[]) obj;
                msg += "byte[]:len:" + rb.length;
                for (int i = 0; i < rb.length; i++)
                    msg += " " + rb[i];
                msg += " ["+new String( rb )+"]";
                DomainProxyMapper.printMessage( msg);
			} else {
                msg += obj != null ? obj.toString() : "null";
            }
            DomainProxyMapper.printMessage( msg);
        }
        return obj;
    }


    // Output parameters are keyed by their index as a string in the column class maps; when none
    // is configured, clname supplies the type, e.g. "java.lang.Integer" gives code 2.
    Object getObject(String qn, CallableStatement result, int idx,String clname) throws SQLException {

        Integer ct = null;
        int type = getColClass(qn, Integer.toString(idx));
        if ( type == -1 && clname != null )
            ct = (Integer)javaMapping.get( clname );

        if (ct != null)
            type = ct.intValue();

        return getObject(result, type, idx);
    }


    // Same lookup as javaMapping, with -1 for a class name that is not in javaTypes.
    int getJavaClassType(String cn) {
        Integer ct = (Integer) javaMapping.get(cn);
        if (ct != null)
            return ct.intValue();

        return -1;
    }

    // The type name must be one of javaTypes, since it is turned into a code before reading.
    public Object getObject(CallableStatement res, String type, int idx) throws SQLException {
        Integer ct = (Integer) javaMapping.get(type);
        return getObject(res, ct.intValue(), idx);
    }

    // Reads from either a ResultSet or a CallableStatement; anything that is not a ResultSet is
    // cast to CallableStatement. Codes follow the javaTypes positions, and the primitive cases
    // check wasNull so SQL NULL becomes Java null rather than 0.
    Object getObject(Object res, int type, int idx) throws SQLException {

        if (debug)
			DomainProxyMapper.printMessage( "\tSmartQuery.getObject idx " + idx + " type " + type+" result "+res);

        ResultSet result = null;
        CallableStatement cs = null;
        if (res instanceof ResultSet)
            result = (ResultSet) res;
        else
            cs = (CallableStatement) res;

        switch (type) {
            // -1 leaves the Java type to the driver's own object mapping.
            case -1:
                if (result != null)
                    return result.getObject(idx);
                else
                    return cs.getObject(idx);

            case 0: {
                if (result != null) {
                    byte bval = result.getByte(idx);
                    if (result.wasNull())
                        return null;
                    return new Byte(bval);
                } else {
                    byte bval = cs.getByte(idx);
                    if (cs.wasNull())
                        return null;
                    return new Byte(bval);
                }
            }

            case 1: { //SHORT
                if (result != null) {
                    short shval = result.getShort(idx);
                    if (result.wasNull())
                        return null;
                    return new Short(shval);
                } else {
                    short shval = cs.getShort(idx);
                    if (cs.wasNull())
                        return null;
                    return new Short(shval);
                }
            }

            case 2: { //INTEGER
                if (result != null) {
                    int ival = result.getInt(idx);
                    if (result.wasNull())
                        return null;
                    return new Integer(ival);
                } else {
                    int ival = cs.getInt(idx);
                    if (cs.wasNull())
                        return null;
                    return new Integer(ival);
                }
            }

            case 3: { //LONG
                if (result != null) {
                    long lval = result.getLong(idx);
                    if (result.wasNull())
                        return null;
                    return new Long(lval);
                } else {
                    long lval = cs.getLong(idx);
                    if (cs.wasNull())
                        return null;
                    return new Long(lval);
                }
            }

            case 4: { //FLOAT
                if (result != null) {
                    float fval = result.getFloat(idx);
                    if (result.wasNull())
                        return null;
                    return new Float(fval);
                } else {
                    float fval = cs.getFloat(idx);
                    if (cs.wasNull())
                        return null;
                    return new Float(fval);
                }
            }

            case 5: { //DOUBLE
                if (result != null) {
                    double dval = result.getDouble(idx);
                    if (result.wasNull())
                        return null;
                    return new Double(dval);
                } else {
                    double dval = cs.getDouble(idx);
                    if (cs.wasNull())
                        return null;
                    return new Double(dval);
                }
            }

            // Only the first character is kept; NULL or an empty string gives null.
            case 6: { //CHARACTER
                if (result != null) {
                    String sval = result.getString(idx);
                    if (result.wasNull() || sval.length() == 0)
                        return null;
                    return new Character(sval.charAt(0));
                } else {
                    String sval = cs.getString(idx);
                    if (!cs.wasNull() && sval.length() != 0)
                        return new Character(sval.charAt(0));
                    else
                        return null;
                }
            }

            case 7: { //String
                if (result != null)
                    return result.getString(idx);
                else
                    return cs.getString(idx);
            }

            case 8: { // BYTE ARRAY
                if (result != null)
                    return result.getBytes(idx);
                else
                    return cs.getBytes(idx);
            }

            // Array types rely on the driver's java.sql.Array support and return whatever Java
            // array it produces.
            case 9: // SHORT ARRAY
            case 10:// INTEGER ARRAY
            case 11: // LONG ARRAY
            case 12: { // DOUBLE ARRAY
                if (result != null)
                    return result.getArray(idx).getArray();
                else
                    return cs.getArray(idx).getArray();
            }

            // Copies the string into a new char array; NULL or an empty string gives null.
            case 13: { // CHAR ARRAY
                if (result != null) {
                    String scval = result.getString(idx);
                    if (result.wasNull())
                        return null;
                    if (scval.length() != 0) {
                        char[] cv = new char[scval.length()];
                        scval.getChars(0, cv.length, cv, 0);
                        return cv;
                    } else
                        return null;
                } else {
                    String scval = cs.getString(idx);
                    if (!cs.wasNull()) {
                        if (scval.length() != 0) {
                            char[] cv = new char[scval.length()];
                            scval.getChars(0, cv.length, cv, 0);
                            return cv;
                        } else
                            return null;
                    } else
                        return null;
                }
            }
            // Dates are read as Timestamp, which is a java.util.Date subclass.
            case 14: {//DATE
                Timestamp date = null;
                if (result != null)
                    date = result.getTimestamp(idx);
                else
                    date = cs.getTimestamp(idx);
                return date;
            }
        }
        // Any code other than -1 through 14 returns null.
        return null;
    }

    // Global property names win whenever any are set; otherwise the container, created if missing,
    // derives metadata from the result. The result is either a Map from property to column or a
    // String column name, as getFindObject and execCall expect.
    Object getMeta(String qn, ResultSet result) throws SQLException {

        //If property names have been set use them
        if (propertyNames.size() > 0)
            return propertyNames;

		synchronized (queries) {
            QueryContainer qc = (QueryContainer) queries.get(qn);
            if (qc == null) {
                qc = new QueryContainer(qn,findResultColumn);
                qc.setDebug(debug);
                queries.put(qn, qc);
            }
            // Called under the lock, so containers never derive metadata for the same query at the
            // same time.
            Object meta =qc.getMeta(result);
            // An empty map is replaced by the global propertyNames map.
            if (meta instanceof Map && ((Map) meta).isEmpty())
				meta = propertyNames;
			return meta;
        }

    }

    // Uses this instance's caseDependent flag.
    public String normalizeQuery(String query, boolean call) {
        return normalizeQuery(query, call, caseDependent);
    }

    // Builds the cache key: newlines and carriage returns become spaces, the text is trimmed, runs
    // of spaces and tabs outside single quotes collapse to one space, and characters outside
    // quotes are lowercased unless cd is true. Example: "SELECT  a\n FROM T WHERE x='Ab  C'"
    // becomes "select a from t where x='Ab  C'".
    public static String normalizeQuery(String query, boolean call, boolean cd) {
        boolean instr = false , incall = false , space = false;
        StringBuffer normal = new StringBuffer();
        query = query.replace('\n', ' ');
		query = query.replace('\r', ' ');
        query = query.trim();

        int len = query.length();

        for (int i = 0; i < len; i++) {

            char pcmd = query.charAt(i);

            // Each single quote toggles string mode, so in 'it''s' the doubled quote toggles off
            // and on again and the s is still treated as quoted text.
            if (pcmd == '\'') {
                if (instr) {
                    instr = false;
                }

                else
                    instr = true;
            }

            // In call mode the first unquoted '(' starts the parameter list and the next ')' ends
            // it, so with nested parentheses it ends at the first ')'.
            if (!instr && pcmd == '(' && call)
                incall = true;

            if (incall && pcmd == ')')
                incall = false;


            if (!instr) { //not in string apply trim
                //just one space; inside the parameters of a call spaces are dropped
                if (pcmd == ' ' || pcmd == '\t') {
					// Whitespace inside call parameters is dropped entirely, e.g. "{ call p( ?, ?
					// ) }" becomes "{ call p(?,?) }".
					if ( call && incall ) {
					}
					else if (!space) {
						space = true;
						normal.append(' ');
					}
				}

                else {
                    if (!cd)
                        normal.append(Character.toLowerCase(pcmd));
                    else
                        normal.append(pcmd);
                    // Any other character resets the flag, so the next run of whitespace
                    // contributes exactly one space.
                    space = false;
                }
            } else
                normal.append(pcmd);
        }

        return normal.toString();
    }

    // Returns a 1-based column index, or 0 when nothing matches. A name such as "t.id" splits into
    // table "t" and column "id"; a name without a dot after its first character matches in any
    // table.
    private int findColumnFromMeta(String name, ResultSetMetaData metaData) throws SQLException {
        int idx = 0;
        int dot = name.indexOf(".");
        String table =null, colName =name;
        if (dot > 0) {
            table = name.substring(0,dot);
            colName= name.substring(dot+1);
        }
        if (debug)
            DomainProxyMapper.printMessage("SmartQuery.findColumnFromMeta name:[" + name + "] table:["+table+"] colName:["+colName+"]");

        int cols = metaData.getColumnCount();
        //column name like _col_3 refers to the anonymous column 3
        if (table == null ||  table.length() == 0) {
            // With no table, "_col_3" means column 3 if it exists and has a null or empty name;
            // otherwise 0. A non-numeric suffix throws NumberFormatException.
            if (colName.startsWith("_col_")) {
                idx = Integer.parseInt(colName.substring("_col_".length()));
                if (idx <= cols && (metaData.getColumnName(idx) == null || metaData.getColumnName(idx).length() == 0))
                    return idx;
                else
                    return 0;
            }
        }
        //an empty table name in the metadata matches any table
        for (int i = 0; i < cols; i++) {
            String tbl = metaData.getTableName(i + 1);
            if (debug)
                DomainProxyMapper.printMessage("\tSmartQuery.findColumnFromMeta metaTbl:[" + tbl + "] metaName:[" + metaData.getColumnName(i + 1) + "] metaLabel:["+metaData.getColumnLabel(i + 1)+"]");
            // The table matches when none was given, when the metadata reports none, or when they
            // are equal; the column matches on its name or its label, so AS aliases are found. The
            // first match wins.
            if ((table ==null || tbl == null || tbl.length() <=0 || table.equals(tbl)) && ( colName.equals(metaData.getColumnName(i + 1)) || colName.equals(metaData.getColumnLabel(i + 1)) )) {
                idx = i + 1;
                break;
            }
        }
        return idx;
    }


    // Takes the lock itself and also runs at the start of every statementAvailable. Each
    // StatementContainer decides its own expiry through cleanup(time2live); a query entry is
    // removed only when it has no pooled statements and its container reports expiry, which also
    // discards its per-query settings.
    void cleanup() {

        synchronized (queries) {
            //Iterate on statement list
            Iterator vit = queries.keySet().iterator();
            while (vit.hasNext()) {
				String key = (String) vit.next();
                QueryContainer lst = (QueryContainer) queries.get(key);
                //Clean all statement
				Iterator sit = lst.iterator();
                while (sit.hasNext()) {
					StatementContainer sc = (StatementContainer) sit.next();
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // walking the list.
                    if (sc.cleanup(time2live))
						sit.remove();
                }
				if ( lst.isEmpty() && lst.isExpired(time2live))
					vit.remove();
			}
        }
    }

    // Destroys every pooled statement, empties the cache and stops the timer; statements currently
    // held by callers are not in the map and are left alone. queries stays a valid empty map, so
    // later calls can still prepare new statements.
    public void destroy() {

		synchronized (queries) {
            //Iterate on statement list
            Iterator vit = queries.values().iterator();
            while (vit.hasNext()) {
                List lst = (List)vit.next();
                //Clean all statement
				Iterator sit = lst.iterator();
                while (sit.hasNext()) {
                    StatementContainer sc = (StatementContainer) sit.next();
                    sc.destroy();
                }
                lst.clear();
            }
            queries.clear();
        }

        if (timer != null)
            timer.cancel();
    }

    @Override
    protected void finalize() {
        // Runs destroy when the garbage collector finalizes the instance, at a time the JVM does
        // not guarantee.
        destroy();
    }

    // Builds a SerResultSetMetaData snapshot with the given detail level; an SQLException while
    // building it gives null instead of propagating.
    public static ResultSetMetaData getResultSetMetaData(ResultSet result,int detail ) throws SQLException {
        try {
            return new SerResultSetMetaData(  result,detail );
        } catch ( SQLException e ) {
            return  null;
        }
    }

    // Lowercases the name, then replaces control characters and the ASCII characters in badChars
    // with '_', and maps characters above '~' through isoToAscii. Example: "Total Amount" becomes
    // "total_amount" and "a.b" becomes "a_b"; letters, digits and '_' pass through unchanged.
    public static String normalizeColName(String name) {

        StringBuffer sb = new StringBuffer(name.toLowerCase());

        int len = sb.length();


        for (int i = 0; i < len; i++) {
            char c = sb.charAt(i);
            //control characters
            if (c < ' ')
                sb.setCharAt(i, '_');
            else if (c <= '~') {
                for (int j = 0; j < badChars.length; j++) {
                    if (badChars[j] == c) {
                        sb.setCharAt(i, '_');
                        break;
                    }
                }
            } else {
                // The offset is counted from '~', and any character whose offset is not below the
                // table length becomes '_'.
                sb.setCharAt(i, c - '~' < isoToAscii.length ? isoToAscii[c - '~'] : '_');
            }
        }
        return sb.toString();
    }
}
