package zenvizo.sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the rows of a LazyCollection: the first rows are already read, the
 * following ones are read from the open result set by chunks of the fetch size.
 * The result set is closed when its last row is read, or by close().
 */
class LazyIterator implements Iterator
{
    ArrayList chunk;
    int pos;
    LazyCollection collection;
    ResultSetContainer result;
    boolean exhausted;

    /**
     * @param first the rows read so far; the result set stands on the last of them
     */
    LazyIterator(ArrayList first, LazyCollection coll)
    {
        chunk = first;
        collection = coll;
        result = coll.getResultSet();
    }

    public boolean hasNext()
    {
        if (pos < chunk.size())
            return true;
        if (exhausted)
            return false;
        readChunk();
        return pos < chunk.size();
    }

    public Object next()
    {
        if (!hasNext())
            throw new NoSuchElementException();
        return chunk.get(pos++);
    }

    public void remove()
    {
        throw new UnsupportedOperationException();
    }

    /** Closes the result set before the end of the rows. */
    void close()
    {
        exhausted = true;
        result.close();
    }

    void readChunk()
    {
        chunk = new ArrayList();
        pos = 0;
        ResultSet rs = result.getResultSet();
        SmartQuery sq = collection.getSmartQuery();
        try
        {
            int fetch = collection.getFetchSize();
            while (chunk.size() < fetch && rs.next())
                chunk.add(sq.getFindObject(collection.getQuery(), rs));
            if (chunk.size() < fetch)
                close();
        }
        catch (SQLException x)
        {
            close();
            RuntimeException ix = new IllegalStateException(x.toString());
            ix.initCause(x);
            throw ix;
        }
    }
}
