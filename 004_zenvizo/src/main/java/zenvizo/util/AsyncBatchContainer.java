/*
 * Groups the prepared statements of one JDBC connection, keyed by SQL text, each wrapped in a
 * StatementContainer that accumulates its batch. AsyncBatchDB creates one instance per connection
 * and drives it through getPreparedStatement, addBatch, executeBatch and close. The map is guarded
 * by this object's lock, but statements are prepared and batches executed outside that lock, on a
 * clone of the map, so other threads can keep adding while a flush runs. When the connection is
 * also a PooledConnection, the instance listens for close and error events, flushes pending
 * batches and asks the manager to discard it.
 */
package zenvizo.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedHashMap;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

class AsyncBatchContainer implements ConnectionEventListener
{
    /**
     * Set by every addBatch and cleared at the start of executeBatch; AsyncBatchDB reads it only
     * to time debug flushes.
     */
    boolean empty = true;
    
    AsyncBatchDB batchManager;
    
    Connection connection;

	/**
	 * Set only in debug mode, when the database product name contains H2, MYSQL or POSTGRES; a
	 * metadata failure leaves it false. It is passed to each TracedPreparedStatement.
	 */
	boolean knownsRequest;

    /**
     * Insertion order is kept, so executeBatch flushes statements in the order their SQL was first
     * registered.
     */
    LinkedHashMap<String, StatementContainer> statements = new LinkedHashMap<String, StatementContainer>();

    AsyncBatchContainer(AsyncBatchDB ab, Connection con)
    {
        batchManager = ab;
        connection = con;
        
        if (batchManager.getDebug())
		{
			try
			{
				DatabaseMetaData dbmd = connection.getMetaData();
				String prod = dbmd.getDatabaseProductName().toUpperCase();
				if (prod.indexOf("H2") >= 0 || prod.indexOf("MYSQL") >= 0 || prod.indexOf("POSTGRES") >= 0)
					knownsRequest = true;
			}
			catch(SQLException x){}
		}
        
        if (con instanceof PooledConnection)
            ((PooledConnection)con).addConnectionEventListener(this);
    }
    
    private PreparedStatement prepareStatement(Connection connection, String sql) throws SQLException
    {
        PreparedStatement ps = connection.prepareStatement(sql);
        if (batchManager.getDebug())
            ps = new TracedPreparedStatement(sql, ps, knownsRequest);
        return ps;
    }    

    PreparedStatement getPreparedStatement(String sql)
        throws SQLException
    {
    	StatementContainer sc = null;
        synchronized (this) {sc = statements.get(sql);}
        if (sc == null)
        {
      	    PreparedStatement ps = prepareStatement(connection, sql);
	        sc = 
                new StatementContainer(batchManager.getExecutePeriod(), ps, batchManager.getDebug());
            synchronized (this) { statements.put(sql, sc);}
            if (batchManager.getDebug())
                System.err.println("AsyncBatchContainer.getPreparedStatement newPS "+sc.getPreparedStatement());
        }
        else
        {
            if (batchManager.getDebug())
                System.err.println("AsyncBatchContainer.getPreparedStatement reusePS "+sc.getPreparedStatement());
        }
        return sc.getPreparedStatement();
    }

    /**
     * The StatementContainer itself serves as the lock object for callers sharing the statement.
     * The result is null when this SQL was never prepared here.
     */
    public synchronized Object getMutex(String sql)
    {
    	return statements.get(sql);
    }
    
    public boolean isEmpty(){   	return empty;  }
	
	@SuppressWarnings("resource")
	void addBatch(String sql)throws SQLException
	{
        StatementContainer sc = null;
        synchronized (this) {sc = statements.get(sql);}
        // The statement is prepared without the lock and the map is then checked again. If another
        // thread registered the same SQL in between, the fresh statement is closed and the stored
        // one is used, so each SQL keeps a single statement.
        if (sc == null)
        {
    		PreparedStatement ps = prepareStatement(connection, sql);
	        sc = new StatementContainer(batchManager.getExecutePeriod(), ps, batchManager.getDebug());
            StatementContainer prev = null;
            synchronized (this)
            {
                prev = statements.get(sql);
                if (prev == null)
                    statements.put(sql, sc);
            }
            if (prev != null)
            {
                try {ps.close();} catch(SQLException xx) {}
                sc = prev;
            }
        }
        else if (batchManager.getDebug())
        {
        }
        sc.addBatch();
        empty = false;
        
        // not synchronous and batchSize active
        if (!batchManager.getAsynchronous() && sc.getCurrentBatch() >= batchManager.getBatchSize())
            sc.executeBatch();
	}

	void executeBatch()throws SQLException
	{
    	// Cleared before the flush, so an add arriving during the flush marks the container
    	// non-empty again.
    	empty = true;
    	LinkedHashMap<String, StatementContainer> freezed = null;
        synchronized (this) {freezed = (LinkedHashMap<String, StatementContainer>)statements.clone();}
        for (StatementContainer sc : freezed.values())
            sc.executeBatch();
	}

    synchronized int size() {   return statements.size(); }
	
	/**
	 * Returns the statement after closing it, or null if the SQL was not registered.
	 */
	PreparedStatement removeStatement(String sql)
	{
    	StatementContainer sc = null; 
        synchronized (this) {sc = statements.remove(sql);}
        if (sc != null)
    	{
    		PreparedStatement ps = sc.getPreparedStatement();
    		if (ps != null)
                try {ps.close();} catch(SQLException xx) {}
            return ps;
    	}
    	return null;
	}
	
    /**
     * Averti une default connection ferme : remove from manager execute all batches
     */
    @Override
    public void connectionClosed(ConnectionEvent event)
    {
        if (batchManager.getDebug())
            System.err.println("AsyncBatchContainer.connectionClosed "+connection);
        ((PooledConnection)connection).removeConnectionEventListener(this);
        try
        {
            // Pending batches are flushed before removeContainer, because removal closes every
            // statement; SQL errors are only printed.
            executeBatch();
        }
        catch (SQLException x)
        {
            System.err.println("BatchContainer.executeBatch "+x);
        }
        batchManager.removeContainer(connection);
    }

    @Override
    public void connectionErrorOccurred(ConnectionEvent event)
    {
        if (batchManager.getDebug())
            System.err.println("AsyncBatchContainer.connectionErrorOccurred "+connection);
        ((PooledConnection)connection).removeConnectionEventListener(this);
        try
        {
            executeBatch();
        }
        catch (SQLException x)
        {
            System.err.println("BatchContainer.executeBatch "+x);
        }
        batchManager.removeContainer(connection);
    }

    /**
     * Closes the statements without flushing them first.
     */
    void close()
	{
        if (connection instanceof PooledConnection)
            ((PooledConnection)connection).removeConnectionEventListener(this);
        
    	LinkedHashMap<String, StatementContainer> freezed = null;
        synchronized (this) {freezed = (LinkedHashMap<String, StatementContainer>)statements.clone();}
        for (StatementContainer sc : freezed.values())
		{
            if (batchManager.getDebug())
                System.err.println("AsyncBatchContainer.close "+sc.getPreparedStatement());
            try {sc.getPreparedStatement().close();} catch(SQLException xx) {}
		}
    	statements.clear();
	}
	
	/**
	 * Compute the composite key for this connection and sql pair
	 * @param con
	 * @param sql
	 */
	public static int computeHashCode(Connection con, String sql)
	{
		// Multiplication binds tighter than XOR, so this is (1013*h1) ^ (1009*h2), with int
		// overflow wrapping. Example: both hash codes equal to 1 give 1013 ^ 1009 = 4.
		return 1013 * con.hashCode() ^ 1009 * sql.hashCode();
	}
    
}
