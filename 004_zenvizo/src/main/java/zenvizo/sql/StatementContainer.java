package zenvizo.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

class StatementContainer {
	String query;
	PreparedStatement statement;
	long timestamp;
	/** optionnal used for debug */
	String connection;

	/**
	 * Create a new PreparedStatement container.
	 * @param queryText the text of the query
	 * @param stmt the PreparedStatement
	 */
	StatementContainer (String queryText, Statement stmt){
		// The timestamp is taken at creation, so the timeout counts from preparation and not from
		// last use.
		query = new String(queryText);
		timestamp = System.currentTimeMillis();
		statement = (PreparedStatement) stmt;
		try {
			// The connection text is only for debug; a failure to read it leaves it null.
			connection = statement.getConnection().toString();
		} catch (Exception x) {}
	}

	/**
	 * Close the statement once the timeout has elapsed.
	 * Return TRUE if the statement is closed and the container must be destroyed.
	 * @param timeout the life time of some PreparedStatement.
	 */
	boolean cleanup (long timeout) {
		if (statement == null) {
			return true;
		}
		// Example: with timeout 60000, a statement made 60001 ms ago is closed and the container
		// must be dropped.
		if (System.currentTimeMillis() - timestamp > timeout) {
			try {
				statement.close();
			} catch (SQLException x) {
			}
			statement = null;
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @return the PreparedStatement
	 */
	PreparedStatement getStatement () {
		return statement;
	}

	/**
	 * Do some clean-up before destroying this container.
	 */
	void destroy() {
		if (statement == null) {
			return;
		}
		try {
			statement.close();
		} catch (SQLException x) {}
		statement = null;
	}

	@Override
	public String toString() {
		return query + "-" + super.toString();
	}
}
