/*
 * Ties a result set to its query text and SmartQuery so that closing it returns the statement for
 * reuse. close and finalize run the same three steps, each in its own try so that one failure does
 * not stop the next. Both end by setting closed, so later calls do nothing.
 */
package zenvizo.sql;

import java.sql.ResultSet;
import java.sql.Statement;

import zenvizo.util.ClassVersion;

/**
 * Container for ResultSet and their matching Query strings.
 */
@ClassVersion(date="23/12/2013", reason="In close() statementAvailable was called with result.getStatement() but result was already closed -> SQLException. This left the prepared statement opened until the StatementContainer was phased out (5min)")
public class ResultSetContainer
{
    ResultSet result;
    SmartQuery smartq;
    String query;
    boolean closed;
    String cursor;

    ResultSetContainer(ResultSet res, String q, SmartQuery sq)
    {
        result = res;
        query = q;
        smartq = sq;
    }

    public ResultSet getResultSet()
    {
        return result;
    }

    void close()
    {
        if (closed)
        {
            return;
        }
        // the statement must be fetched before the result set is closed
        Statement stmt = null;
        try {
            stmt = result.getStatement();
        } catch (Throwable th) {
            th.printStackTrace();
        }
        // The result set is closed even when fetching its statement failed.
        try {
            result.close();
        } catch (Throwable th) {
            th.printStackTrace();
        }
        try
        {
            // If getStatement failed, stmt is still null when it is handed over here.
            smartq.statementAvailable(query, stmt);
        } catch (Throwable th) {
            System.err.println("CLOSE RESULT-SET NORMAL ERROR " + th);
            th.printStackTrace();
        }
        closed = true;
    }

    public void finalize()
    {
        if (closed)
        {
            return;
        }
        Statement stmt = null;
        try
        {
            stmt = result.getStatement();
        } catch (Throwable th) {
            th.printStackTrace();
        }
        try
        {
            result.close();
        } catch (Throwable th) {
            th.printStackTrace();
        }
        try
        {
            // Unlike in close, failures here are dropped without any output.
            smartq.statementAvailable(query, stmt);
        } catch (Throwable e) {
            // ignored
        }
        closed = true;
    }
}
