package zenvizo.sql;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import zenvizo.util.ClassVersion;
import zenvizo.util.MethodInvisible;

@ClassVersion(
	date  =	{ "07/02/2014" } ,
	reason = { "initialize(), if called several times (a loop in a process) opened each time a new connection. Now it returns a boolean." }
)
public class SqlWrapperBase {
	protected Connection con;
	protected SmartQuery smartQuery;
	protected String dataSource;
	protected String portName;
	final String portType = "zenvizo.sql.SqlWrapperPort";
	protected String activityName;
	protected String sequenceNumber;
	private boolean autocommit;
	protected boolean debug;
	protected boolean hideError;

	/**
	 * Open a JDBC connection and create the {@link SmartQuery} object.
	 * <ul>
	 * 	<li>retrieve a DataSource object with a {@link javax.naming.InitialContext} and the {@link #dataSource datasource} property
	 * 	<li>open a JDBC connection.
	 * 	<li>set the auto commit to false
	 * 	<li>create the {@link SmartQuery} object
	 * </ul> 
	 * <p>If a connection is already present for the object (and is still opened) the method does nothing.</p>
	 * @throws RuntimeException : 
	 * <ul>
	 * <li>if the named datasource can't be found inside the {@link javax.naming.InitialContext}
	 * <li>try to open the connection and an exception is raise
	 * <li>unable to set auto-commit inside jdbc connector
	 * </ul>
	 * @return true if a connection was opened (or reopened) - false otherwise
	 */
	protected boolean initialize() {
		try {
			// A connection that is already open is reused, so repeated calls in a loop open no new
			// connection; if isClosed() fails the check is skipped and a new connection is opened.
			if (con != null && ! con.isClosed()) {
				return false; 
			}
		} catch (SQLException x) { }
		try {
			InitialContext ic = new InitialContext();
			DataSource ds = (DataSource) ic.lookup(dataSource);
			con = ds.getConnection();
			// The original auto-commit value is kept so close() can restore it before returning
			// the connection.
			autocommit = con.getAutoCommit();
			// Auto-commit is off for the whole life of the connection, so nothing is written until
			// commit() is called.
			con.setAutoCommit(false);
			smartQuery = new SmartQuery(con);
			return true;
		} catch (Throwable ex) {
			printException(ex);
			// Runtime exceptions and errors are rethrown as they are; checked exceptions such as a
			// failed lookup or SQLException are wrapped below.
			if (ex instanceof RuntimeException) {
				throw (RuntimeException) ex;
			} else if (ex instanceof Error) {
				throw (Error) ex;
			}
			// The checked cause is kept through initCause, so printException and stack traces
			// still reach the original error.
			IllegalArgumentException iax = new IllegalArgumentException(ex.toString());
			iax.initCause(ex);
			throw iax;
		}
	}
	
	/**
	 * Set the dataSource property.
	 * <p> called during configuration (or deploy of EJB)</p>
	 * <p>Open the connection</p>
	 * @param value
	 */
	@MethodInvisible("true")
	public void setDataSource (String value) {
		dataSource = value;
		// Setting the datasource opens the connection at once, so dataSource must be set before
		// any SQL call.
		initialize(); // "one-shot" we open the connection
	} ;
	@MethodInvisible("true")
	public String getDataSource () {
		return dataSource;
	} ;

	/**
	 * The name of the port
	 * @param value
	 */
	@MethodInvisible("true")
	public void setPortName (String value) {
		portName = value;
	} ;
	@MethodInvisible("true")
	public String getPortName () {
		return portName;
	} ;

	/**
	 * The name of the activity
	 * @param value
	 */
	@MethodInvisible("true")
	public void setActivityName (String value) {
		activityName = value;
	} ;
	@MethodInvisible("true")
	public String getActivityName () {
		return activityName;
	} ;

	/**
	 * The index the port for this activity.
	 * @param value
	 */
	@MethodInvisible("true")
	public void setSequenceNumber (String value) {
		sequenceNumber = value;
	} ;
	@MethodInvisible("true")
	public String getSequenceNumber () {
		return sequenceNumber;
	} ;

	/**
	 * The type of the port.
	 * @param value
	 */
	@MethodInvisible("true")
	public void setPortType (String value) {
	} ;
	@MethodInvisible("true")
	public String getPortType () {
		return portType;
	} ;

	/**
	 * If true each SQL function call a trace debug information.
	 * @param value
	 */
	@MethodInvisible("true")
	public void setDebug (String value) {
		// Any value other than "true" leaves debug unchanged; it is never switched off here.
		if ("true".equals(value)) {
			debug = true;
			// A SmartQuery created later by initialize() does not get this flag from here.
			if (smartQuery != null) {
				smartQuery.setDebug(true);
			}
		}
	} ;
	@MethodInvisible("true")
	public String getDebug () {
		if (debug) {
			return "true";
		} else {
			return "false";
		}
	} ;

	/** 
	 * Do nothing
	 */
	@MethodInvisible("true")
	public void beginTransaction () throws Exception {
		if (debug) {
			System.err.println("SqlWrapper beginTransaction ");
		}
	}
	
	/**
	 * Execute a SQL COMMIT
	 */
	@MethodInvisible("true")
	public void commit () throws Exception {
		if (debug) {
			System.err.println("SqlWrapper commit ");
		}
		con.commit();
	}
	
	/**
	 * Execute a SQL ROLLBACK
	 */
	@MethodInvisible("true")
	public void rollback () throws Exception {
		if (debug) {
			System.err.println("SqlWrapper rollback ");
		}
		con.rollback();
	}
	
	/**
	 * Close the JDBC connection and destroy the SmartQuery.
	 */
	@MethodInvisible("true")
	public void close () throws Exception {
		if (debug) {
			System.err.println("SqlWrapper close ");
		}
		// Auto-commit is restored before close, so a pooled connection goes back in the state it
		// was found in.
		try {
			con.setAutoCommit(autocommit);
		} finally {
			smartQuery.destroy();
			con.close();
		}
	}

	/**
	 * Print the exception and recursively print all the errors linked to it.
	 * @param x
	 */
	protected void printException(Throwable x) {
		x.printStackTrace();
		Throwable linked = null;
		// For SQLException the chained next exception is followed first, and the cause only when
		// there is none.
		if (x instanceof SQLException) {
			linked = ((SQLException) x).getNextException();
		}
		if (linked == null) {
			linked = x.getCause();
		}
		if (linked == null) {
			return;
		}
		System.err.println("Linked Exception:");
		printException(linked);
	}

}
