package zenvizo.util;

import java.sql.PreparedStatement;
import java.util.Map;
import java.util.TreeMap;

/**
 * A PreparedStatement that writes each execution and batch addition on System.err with its SQL
 * and the parameters set, for the debug mode of the asynchronous batches. When the driver's own
 * statement text already shows the request with its values (knownsRequest: H2, MySQL,
 * PostgreSQL), that text is written instead. Everything else goes to the wrapped statement.
 */
public class TracedPreparedStatement implements PreparedStatement
{
	private final String sql;
	private final PreparedStatement ps;
	private final boolean knownsRequest;
	private final Map<Integer, Object> params = new TreeMap<Integer, Object>();

	public TracedPreparedStatement(String sql, PreparedStatement ps, boolean knownsRequest) {
		this.sql = sql;
		this.ps = ps;
		this.knownsRequest = knownsRequest;
	}

	private void param(int index, Object value) {
		params.put(index, value);
	}

	private void trace(String what, String otherSql) {
		StringBuilder sb = new StringBuilder("TracedPreparedStatement.").append(what).append(": ");
		if (otherSql != null) sb.append(otherSql);
		else if (knownsRequest) sb.append(ps);
		else {
			sb.append(sql);
			if (!params.isEmpty()) sb.append(" ").append(params);
		}
		System.err.println(sb);
	}

	public String toString() {
		return "Traced[" + ps + "]";
	}

	public void addBatch() throws java.sql.SQLException {
		trace("addBatch", null);
		ps.addBatch();
	}

	public void addBatch(java.lang.String p0) throws java.sql.SQLException {
		trace("addBatch", p0);
		ps.addBatch(p0);
	}

	public void cancel() throws java.sql.SQLException {
		ps.cancel();
	}

	public void clearBatch() throws java.sql.SQLException {
		ps.clearBatch();
	}

	public void clearParameters() throws java.sql.SQLException {
		params.clear();
		ps.clearParameters();
	}

	public void clearWarnings() throws java.sql.SQLException {
		ps.clearWarnings();
	}

	public void close() throws java.sql.SQLException {
		ps.close();
	}

	public void closeOnCompletion() throws java.sql.SQLException {
		ps.closeOnCompletion();
	}

	public boolean execute() throws java.sql.SQLException {
		trace("execute", null);
		return ps.execute();
	}

	public boolean execute(java.lang.String p0, int[] p1) throws java.sql.SQLException {
		trace("execute", p0);
		return ps.execute(p0, p1);
	}

	public boolean execute(java.lang.String p0, java.lang.String[] p1) throws java.sql.SQLException {
		trace("execute", p0);
		return ps.execute(p0, p1);
	}

	public boolean execute(java.lang.String p0, int p1) throws java.sql.SQLException {
		trace("execute", p0);
		return ps.execute(p0, p1);
	}

	public boolean execute(java.lang.String p0) throws java.sql.SQLException {
		trace("execute", p0);
		return ps.execute(p0);
	}

	public int[] executeBatch() throws java.sql.SQLException {
		trace("executeBatch", null);
		return ps.executeBatch();
	}

	public java.sql.ResultSet executeQuery() throws java.sql.SQLException {
		trace("executeQuery", null);
		return ps.executeQuery();
	}

	public java.sql.ResultSet executeQuery(java.lang.String p0) throws java.sql.SQLException {
		trace("executeQuery", p0);
		return ps.executeQuery(p0);
	}

	public int executeUpdate() throws java.sql.SQLException {
		trace("executeUpdate", null);
		return ps.executeUpdate();
	}

	public int executeUpdate(java.lang.String p0, int[] p1) throws java.sql.SQLException {
		trace("executeUpdate", p0);
		return ps.executeUpdate(p0, p1);
	}

	public int executeUpdate(java.lang.String p0, java.lang.String[] p1) throws java.sql.SQLException {
		trace("executeUpdate", p0);
		return ps.executeUpdate(p0, p1);
	}

	public int executeUpdate(java.lang.String p0, int p1) throws java.sql.SQLException {
		trace("executeUpdate", p0);
		return ps.executeUpdate(p0, p1);
	}

	public int executeUpdate(java.lang.String p0) throws java.sql.SQLException {
		trace("executeUpdate", p0);
		return ps.executeUpdate(p0);
	}

	public java.sql.Connection getConnection() throws java.sql.SQLException {
		return ps.getConnection();
	}

	public int getFetchDirection() throws java.sql.SQLException {
		return ps.getFetchDirection();
	}

	public int getFetchSize() throws java.sql.SQLException {
		return ps.getFetchSize();
	}

	public java.sql.ResultSet getGeneratedKeys() throws java.sql.SQLException {
		return ps.getGeneratedKeys();
	}

	public int getMaxFieldSize() throws java.sql.SQLException {
		return ps.getMaxFieldSize();
	}

	public int getMaxRows() throws java.sql.SQLException {
		return ps.getMaxRows();
	}

	public java.sql.ResultSetMetaData getMetaData() throws java.sql.SQLException {
		return ps.getMetaData();
	}

	public boolean getMoreResults() throws java.sql.SQLException {
		return ps.getMoreResults();
	}

	public boolean getMoreResults(int p0) throws java.sql.SQLException {
		return ps.getMoreResults(p0);
	}

	public java.sql.ParameterMetaData getParameterMetaData() throws java.sql.SQLException {
		return ps.getParameterMetaData();
	}

	public int getQueryTimeout() throws java.sql.SQLException {
		return ps.getQueryTimeout();
	}

	public java.sql.ResultSet getResultSet() throws java.sql.SQLException {
		return ps.getResultSet();
	}

	public int getResultSetConcurrency() throws java.sql.SQLException {
		return ps.getResultSetConcurrency();
	}

	public int getResultSetHoldability() throws java.sql.SQLException {
		return ps.getResultSetHoldability();
	}

	public int getResultSetType() throws java.sql.SQLException {
		return ps.getResultSetType();
	}

	public int getUpdateCount() throws java.sql.SQLException {
		return ps.getUpdateCount();
	}

	public java.sql.SQLWarning getWarnings() throws java.sql.SQLException {
		return ps.getWarnings();
	}

	public boolean isCloseOnCompletion() throws java.sql.SQLException {
		return ps.isCloseOnCompletion();
	}

	public boolean isClosed() throws java.sql.SQLException {
		return ps.isClosed();
	}

	public boolean isPoolable() throws java.sql.SQLException {
		return ps.isPoolable();
	}

	public boolean isWrapperFor(java.lang.Class<?> p0) throws java.sql.SQLException {
		return ps.isWrapperFor(p0);
	}

	public void setArray(int p0, java.sql.Array p1) throws java.sql.SQLException {
		param(p0, p1);
		ps.setArray(p0, p1);
	}

	public void setAsciiStream(int p0, java.io.InputStream p1, int p2) throws java.sql.SQLException {
		param(p0, p1);
		ps.setAsciiStream(p0, p1, p2);
	}

	public void setAsciiStream(int p0, java.io.InputStream p1, long p2) throws java.sql.SQLException {
		param(p0, p1);
		ps.setAsciiStream(p0, p1, p2);
	}

	public void setAsciiStream(int p0, java.io.InputStream p1) throws java.sql.SQLException {
		param(p0, p1);
		ps.setAsciiStream(p0, p1);
	}

	public void setBigDecimal(int p0, java.math.BigDecimal p1) throws java.sql.SQLException {
		param(p0, p1);
		ps.setBigDecimal(p0, p1);
	}

	public void setBinaryStream(int p0, java.io.InputStream p1, int p2) throws java.sql.SQLException {
		param(p0, p1);
		ps.setBinaryStream(p0, p1, p2);
	}

	public void setBinaryStream(int p0, java.io.InputStream p1, long p2) throws java.sql.SQLException {
		param(p0, p1);
		ps.setBinaryStream(p0, p1, p2);
	}

	public void setBinaryStream(int p0, java.io.InputStream p1) throws java.sql.SQLException {
		param(p0, p1);
		ps.setBinaryStream(p0, p1);
	}

	public void setBlob(int p0, java.io.InputStream p1, long p2) throws java.sql.SQLException {
		param(p0, p1);
		ps.setBlob(p0, p1, p2);
	}

	public void setBlob(int p0, java.io.InputStream p1) throws java.sql.SQLException {
		param(p0, p1);
		ps.setBlob(p0, p1);
	}

	public void setBlob(int p0, java.sql.Blob p1) throws java.sql.SQLException {
		param(p0, p1);
		ps.setBlob(p0, p1);
	}

	public void setBoolean(int p0, boolean p1) throws java.sql.SQLException {
		param(p0, p1);
		ps.setBoolean(p0, p1);
	}

	public void setByte(int p0, byte p1) throws java.sql.SQLException {
		param(p0, p1);
		ps.setByte(p0, p1);
	}

	public void setBytes(int p0, byte[] p1) throws java.sql.SQLException {
		param(p0, p1);
		ps.setBytes(p0, p1);
	}

	public void setCharacterStream(int p0, java.io.Reader p1, int p2) throws java.sql.SQLException {
		param(p0, p1);
		ps.setCharacterStream(p0, p1, p2);
	}

	public void setCharacterStream(int p0, java.io.Reader p1, long p2) throws java.sql.SQLException {
		param(p0, p1);
		ps.setCharacterStream(p0, p1, p2);
	}

	public void setCharacterStream(int p0, java.io.Reader p1) throws java.sql.SQLException {
		param(p0, p1);
		ps.setCharacterStream(p0, p1);
	}

	public void setClob(int p0, java.io.Reader p1, long p2) throws java.sql.SQLException {
		param(p0, p1);
		ps.setClob(p0, p1, p2);
	}

	public void setClob(int p0, java.io.Reader p1) throws java.sql.SQLException {
		param(p0, p1);
		ps.setClob(p0, p1);
	}

	public void setClob(int p0, java.sql.Clob p1) throws java.sql.SQLException {
		param(p0, p1);
		ps.setClob(p0, p1);
	}

	public void setCursorName(java.lang.String p0) throws java.sql.SQLException {
		ps.setCursorName(p0);
	}

	public void setDate(int p0, java.sql.Date p1, java.util.Calendar p2) throws java.sql.SQLException {
		param(p0, p1);
		ps.setDate(p0, p1, p2);
	}

	public void setDate(int p0, java.sql.Date p1) throws java.sql.SQLException {
		param(p0, p1);
		ps.setDate(p0, p1);
	}

	public void setDouble(int p0, double p1) throws java.sql.SQLException {
		param(p0, p1);
		ps.setDouble(p0, p1);
	}

	public void setEscapeProcessing(boolean p0) throws java.sql.SQLException {
		ps.setEscapeProcessing(p0);
	}

	public void setFetchDirection(int p0) throws java.sql.SQLException {
		ps.setFetchDirection(p0);
	}

	public void setFetchSize(int p0) throws java.sql.SQLException {
		ps.setFetchSize(p0);
	}

	public void setFloat(int p0, float p1) throws java.sql.SQLException {
		param(p0, p1);
		ps.setFloat(p0, p1);
	}

	public void setInt(int p0, int p1) throws java.sql.SQLException {
		param(p0, p1);
		ps.setInt(p0, p1);
	}

	public void setLong(int p0, long p1) throws java.sql.SQLException {
		param(p0, p1);
		ps.setLong(p0, p1);
	}

	public void setMaxFieldSize(int p0) throws java.sql.SQLException {
		ps.setMaxFieldSize(p0);
	}

	public void setMaxRows(int p0) throws java.sql.SQLException {
		ps.setMaxRows(p0);
	}

	public void setNCharacterStream(int p0, java.io.Reader p1, long p2) throws java.sql.SQLException {
		param(p0, p1);
		ps.setNCharacterStream(p0, p1, p2);
	}

	public void setNCharacterStream(int p0, java.io.Reader p1) throws java.sql.SQLException {
		param(p0, p1);
		ps.setNCharacterStream(p0, p1);
	}

	public void setNClob(int p0, java.io.Reader p1, long p2) throws java.sql.SQLException {
		param(p0, p1);
		ps.setNClob(p0, p1, p2);
	}

	public void setNClob(int p0, java.io.Reader p1) throws java.sql.SQLException {
		param(p0, p1);
		ps.setNClob(p0, p1);
	}

	public void setNClob(int p0, java.sql.NClob p1) throws java.sql.SQLException {
		param(p0, p1);
		ps.setNClob(p0, p1);
	}

	public void setNString(int p0, java.lang.String p1) throws java.sql.SQLException {
		param(p0, p1);
		ps.setNString(p0, p1);
	}

	public void setNull(int p0, int p1, java.lang.String p2) throws java.sql.SQLException {
		param(p0, null);
		ps.setNull(p0, p1, p2);
	}

	public void setNull(int p0, int p1) throws java.sql.SQLException {
		param(p0, null);
		ps.setNull(p0, p1);
	}

	public void setObject(int p0, java.lang.Object p1, int p2, int p3) throws java.sql.SQLException {
		param(p0, p1);
		ps.setObject(p0, p1, p2, p3);
	}

	public void setObject(int p0, java.lang.Object p1, int p2) throws java.sql.SQLException {
		param(p0, p1);
		ps.setObject(p0, p1, p2);
	}

	public void setObject(int p0, java.lang.Object p1) throws java.sql.SQLException {
		param(p0, p1);
		ps.setObject(p0, p1);
	}

	public void setPoolable(boolean p0) throws java.sql.SQLException {
		ps.setPoolable(p0);
	}

	public void setQueryTimeout(int p0) throws java.sql.SQLException {
		ps.setQueryTimeout(p0);
	}

	public void setRef(int p0, java.sql.Ref p1) throws java.sql.SQLException {
		param(p0, p1);
		ps.setRef(p0, p1);
	}

	public void setRowId(int p0, java.sql.RowId p1) throws java.sql.SQLException {
		param(p0, p1);
		ps.setRowId(p0, p1);
	}

	public void setSQLXML(int p0, java.sql.SQLXML p1) throws java.sql.SQLException {
		param(p0, p1);
		ps.setSQLXML(p0, p1);
	}

	public void setShort(int p0, short p1) throws java.sql.SQLException {
		param(p0, p1);
		ps.setShort(p0, p1);
	}

	public void setString(int p0, java.lang.String p1) throws java.sql.SQLException {
		param(p0, p1);
		ps.setString(p0, p1);
	}

	public void setTime(int p0, java.sql.Time p1, java.util.Calendar p2) throws java.sql.SQLException {
		param(p0, p1);
		ps.setTime(p0, p1, p2);
	}

	public void setTime(int p0, java.sql.Time p1) throws java.sql.SQLException {
		param(p0, p1);
		ps.setTime(p0, p1);
	}

	public void setTimestamp(int p0, java.sql.Timestamp p1, java.util.Calendar p2) throws java.sql.SQLException {
		param(p0, p1);
		ps.setTimestamp(p0, p1, p2);
	}

	public void setTimestamp(int p0, java.sql.Timestamp p1) throws java.sql.SQLException {
		param(p0, p1);
		ps.setTimestamp(p0, p1);
	}

	public void setURL(int p0, java.net.URL p1) throws java.sql.SQLException {
		param(p0, p1);
		ps.setURL(p0, p1);
	}

	public void setUnicodeStream(int p0, java.io.InputStream p1, int p2) throws java.sql.SQLException {
		param(p0, p1);
		ps.setUnicodeStream(p0, p1, p2);
	}

	public <T> T unwrap(java.lang.Class<T> p0) throws java.sql.SQLException {
		return ps.unwrap(p0);
	}

}
