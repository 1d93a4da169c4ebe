/*
 * Presents the rows of an executed prepared statement as a read-only Collection, each row turned
 * into an object by SmartQuery.getFindObject. The constructor moves the result set onto its first
 * row to learn whether it is empty, so every read begins with the current row before calling next.
 * iterator reads one chunk of fetchSize rows; if more remain, it passes that chunk and this
 * collection to a LazyIterator. toArray, size and contains instead read every remaining row into
 * content. Once a pass has moved past the rows, consumed is set, and the next full read executes
 * the query again with the saved parameters.
 */
package zenvizo.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

/**
 * The <code>LazyCollection</code> implements a Collection object which either<br>
 * reads small chunks of a ResultSet into an ArrayList on demand or reads<br>
 * the complete ResultSet till the last row. <br>
 * Depending on which operation is called first on this Collection.
 */

@ClassVersion(date="29/08/2011", reason="FetchSize disabled trac e commented out as it was to verbose.")
public class LazyCollection implements Collection
{
    String query;
    PreparedStatement statement;
    /**
     * Replaced by a fresh container whenever the query is executed again.
     */
    ResultSetContainer result;

    SmartQuery smartQuery;
    Object[] parameters;
    /**
     * Null until a full read or a complete first chunk fills it; once set, every read answers from
     * it.
     */
    ArrayList content;
    /**
     * True when the current result set can no longer be read from its start, so the next read must
     * run the query again.
     */
    boolean consumed;
    boolean empty;
    boolean emptySet;
    /**
     * Cached by size(); zero means the count is not known yet.
     */
    int size;
    int fetchSize;


    LazyCollection(String qn, Object[] pars, PreparedStatement ps, ResultSetContainer rs, SmartQuery sq)
    throws SQLException
    {
        size = 0;
        query = new String(qn);
        statement = ps;
        parameters = pars;
        result = rs;
        smartQuery = sq;

        // The empty flag is decided here once and is not recomputed when the query is later
        // executed again.
        empty = !result.getResultSet().next();

        // Reading the fetch size can be disabled for drivers listed (comma separated)
        // in the system property DISABLE_FETCH_SIZE_FOR_DRIVER; failures are ignored
        boolean doFetchSize = true;
        try
        {
            String dffd = System.getProperty("DISABLE_FETCH_SIZE_FOR_DRIVER");
            if (dffd != null)
            {
                String[] drivers = StringUtility.toArray(dffd, ",");
                String driverName = ps.getConnection().getMetaData().getDriverName();
                for (int i = 0; i < drivers.length; i++)
                {
                    if (driverName.toLowerCase().indexOf(drivers[i].toLowerCase()) != -1)
                    {
                        doFetchSize = false;
                        break;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        if (doFetchSize)
        {
            try
            {
                fetchSize = statement.getFetchSize();
            }
            catch(SQLException se){;}
        }

        // A driver reporting zero, a skipped lookup or a failed read all leave the chunk size at
        // 10.
        if(fetchSize <=0 )
            fetchSize = 10;

        // With no rows the result set is closed at once, which hands the statement back to
        // SmartQuery.
        if (empty)
            result.close();
    }

    String getQuery()
    {
        return query;
    }

    PreparedStatement getStatement()
    {
        return statement;
    }

    ResultSetContainer getResultSet()
    {
        return result;
    }

    SmartQuery getSmartQuery()
    {
        return smartQuery;
    }

    /**
     * Hands the statement back to SmartQuery only if the field still holds it; full reads clear
     * the field after their close has already returned it.
     */
    @Override
    protected void finalize()
    {
        if (statement != null)
            smartQuery.statementAvailable(query, statement);
    }

    @Override
    public int size()
    {
        // A cached nonzero size is returned directly; otherwise every row is read once and
        // counted.
        if (size != 0)
            return size;

        if (empty)
            return 0;

        if (content == null)
            toArray();

        size = content.size();
        return size;
    }

    @Override
    public boolean isEmpty()
    {
        // Answers from the first-row check in the constructor without reading any rows.
        return empty;
    }

    @Override
    public boolean contains(Object o)
    {
        if(content == null)   //XXX if this double iterating over RS is impossible to avoid
            toArray();        //we might want to restrict it to resultsets with an appropriate FetchSize
        return content.contains(o);
    }

    @Override
    public boolean containsAll(Collection c)
    {
        if(content == null)   //XXX if this double iterating over RS is impossible to avoid
            toArray();        //we might want to restrict it to resultsets with an appropriate FetchSize
        return content.containsAll(c);
    }

    @Override
    public Iterator iterator()
    {
        if (content != null)
            return content.iterator();

        if (empty)
        {
            content = new ArrayList();
            return content.iterator();
        }

        ArrayList first = new ArrayList();

        try
        {
            // An earlier pass has moved past the rows, so the query runs again with the saved
            // parameters and the new cursor is placed on its first row.
            if (consumed)
            {
                statement = smartQuery.getStatement(query, false);
                if (parameters != null)
                    for (int i = 0; i < parameters.length; i++)
                        statement.setObject(i + 1, parameters[i]);
                result = new ResultSetContainer(statement.executeQuery(), query, smartQuery);
                result.getResultSet().next();
                consumed = false;
            }

            // With fetchSize 10 and 25 rows, the loop adds rows 1 to 9 and stops with the cursor
            // on row 10, which the add after the loop takes, so the chunk holds 10 rows. With 5
            // rows the loop ends when hasNext is false, and all 5 become content.
            int i = 1;
            boolean hasNext = false;

            do
            {
                first.add(smartQuery.getFindObject(query, result.getResultSet()));
                hasNext = result.getResultSet().next();
                i++;
            }
            while (hasNext && i < fetchSize);

            if (!hasNext)
            {
                content = new ArrayList();
                content.addAll(first);
                statement = null;
                consumed = true;
                result.close();
                return content.iterator();
            }

            first.add(smartQuery.getFindObject(query, result.getResultSet()));
        }
        catch(SQLException x)
        {
            x.printStackTrace();
            consumed = true;
            result.close();
            RuntimeException ix = new IllegalStateException(x.toString());
            ix.initCause(x);
            throw ix;
        }

        // The result set stays open past its start, so any later full read must run the query
        // again.
        consumed = true;
        return new LazyIterator(first, this);
    }


    /**
     * Reads every remaining row into content; an SQL error leaves content unset and is rethrown
     * as an IllegalStateException.
     */
    @Override
    public Object[] toArray()
    {
        if (content == null)
        {
            content = new ArrayList();
            if (!empty)
                try
                {
                    if (consumed)
                    {
                        statement = smartQuery.getStatement(query, false);
                        if (parameters != null)
                            for (int i = 0; i < parameters.length; i++)
                                statement.setObject(i + 1, parameters[i]);

                        result = new ResultSetContainer(statement.executeQuery(), query, smartQuery);
                        result.getResultSet().next();
                    }

                    // The do-while starts with the row the cursor already stands on, placed there
                    // by the constructor or by the re-execution above.
                    do
                        content.add(smartQuery.getFindObject(query, result.getResultSet()));
                    while (result.getResultSet().next());
                    result.close();
                }
                catch(SQLException e)
                {
                    content = null;
                    consumed = true;
                    statement = null;
                    result.close();
                    RuntimeException ix = new IllegalStateException(e.toString());
                    ix.initCause(e);
                    throw ix;
                }
            // Cleared after the close has returned the statement, so finalize does not return it
            // again.
            statement = null;
        }

        return content.toArray();
    }

    @Override
    public Object[] toArray(Object[] a)
    {
        if (content == null)
            toArray();

        return content.toArray(a);
    }

    @Override
    public boolean add(Object o)
    {
        // The collection mirrors query rows and cannot be changed; every mutator throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object o)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(Collection c)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(Collection c)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(Collection c)
    {
        throw new UnsupportedOperationException();
    }
    @Override
    public void clear()
    {
       throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals(Object o)
    {
        return o.hashCode() == query.hashCode();
    }
    @Override
    public int hashCode()
    {
        // The hash is that of the query text alone; equals compares the other object's hash code
        // with it.
        return query.hashCode();
    }

    public int getFetchSize()
    {
        return fetchSize;
    }
}
