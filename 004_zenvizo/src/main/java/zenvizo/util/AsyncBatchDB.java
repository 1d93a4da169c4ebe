/*
 * Defers JDBC statement execution by collecting batches per connection and flushing them later.
 * Callers obtain a shared PreparedStatement with getPreparedStatement, set its parameters, then
 * call addBatch. Each connection's statements live in an AsyncBatchContainer kept in the batches
 * map, which is guarded by its own lock. In asynchronous mode, start() schedules run() on a daemon
 * Timer every executePeriod milliseconds to flush all containers. In synchronous mode no timer
 * runs, and a statement is flushed by its container once its batch reaches batchSize. stop()
 * flushes what remains, closes the single connection, then closes and drops every container.
 */
package zenvizo.util;

import java.io.File;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.sql.DataSource;

import zenvizo.convert.XMLJava;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.sql.StandaloneContext;

/**
 * Send to BD a batch of request other a period, one statement per batch
 * @see StatementContainer
 */
@ClassVersion(date={"16/10/2019", "15/10/2020", "17/11/2021", "19/11/2021"},
reason={"First version", 
        "display error (excption.toString) only if debug",
        "Added the batch size to the lagging message.",
        "The synchronization for batches map manipulation was made on batches, but for two occurences"
            + " where it was on this -> ConcurrentModificationException"})
public class AsyncBatchDB extends TimerTask
{
    // Single connection used by the overloads that take no Connection; they throw
    // IllegalStateException while it is null.
    Connection connection;

	PreparedStatement statement;

    HashMap<Connection, AsyncBatchContainer> batches = 
        new HashMap<Connection, AsyncBatchContainer>();

    // Timer period in milliseconds, also passed to every StatementContainer.
    long executePeriod = 1000;

    Timer timer;
    
    String name;
    
    // Flush threshold that containers apply only in synchronous mode.
    int batchSize = 5;

	boolean asynchronous = true;

	// Set by stop so that executeBatch runs its final flush even in synchronous mode.
	boolean stopping = false;
	
	boolean debug;
	
    // Names the timer thread TEST; the other constructors leave name null, which gives an unnamed
    // timer.
    public AsyncBatchDB()
	{
	    name = "TEST";
	}

    public AsyncBatchDB(Connection con)
    {
    	connection = con;
    }

    public AsyncBatchDB(String ds)throws Exception
    {
        createConnection(ds);
    }

    public void createConnection(String ds)throws Exception
    {
        
        JdbcResource jdbcRes = null;
        new StandaloneContext();
        XMLJava conv = new XMLJava();
        Properties prop = new Properties();

		try
		{
            // ds is first read as the path of an XML file describing a JdbcResource.
            String xml = FileContent.getContentAsString(ds);
            jdbcRes = (JdbcResource) conv.convert(xml, new JdbcResource());
            // On this route prepareEnv then receives a null name instead of the path.
            ds = null;
		}
		catch(Exception x)
		{
            // When reached through the String constructor, debug is still false, so nothing is
            // printed.
            if (debug)
                System.err.println("AsyncBatchDB.createConnection("+ds+") error : "+x);
            {
                // Fallback: ds is taken as a source name and resolved in the resources.xml under
                // the zenvizo.base system property.
                String resPath = System.getProperty("zenvizo.base")+File.separator+"conf"+File.separator+"resources.xml";
                String xml = FileContent.getContentAsString(resPath);
                Resources res = (Resources) conv.convert(xml, new Resources());
                res.crossReference();
               JdbcSource js = res.getAnyJdbcSource(ds);
               jdbcRes = js.getResource();
            }
		}
		
		// prepareEnv yields either a DataSource or a Driver and fills prop for the Driver case.
		Object drv = StandaloneContext.prepareEnv(jdbcRes, ds, prop);
		if (drv instanceof DataSource)
		    connection = ((DataSource) drv).getConnection();
		else
        {
            Driver driver = (Driver)drv;
            // The URL is removed so that only the remaining entries are passed as connection
            // properties.
            String driverUrl = (String) prop.remove("driver-url");
            connection = driver.connect(driverUrl, prop);
        }
    }

    // Creates the connection's container on first use. The same SQL on the same connection returns
    // the same statement, so callers sharing it lock on getMutex.
    public synchronized PreparedStatement getPreparedStatement(Connection con, String sql)
		throws SQLException
	{
        AsyncBatchContainer abc = null;
        synchronized (batches) {abc = batches.get(con);}
        if (abc == null)
        {
            abc = new AsyncBatchContainer(this, con);
            synchronized (batches) {batches.put(con, abc);}
        }
        return abc.getPreparedStatement(sql);
    }

    public PreparedStatement getPreparedStatement(String sql) throws SQLException
    {
        if (connection == null) throw new IllegalStateException("No unique sql connection!");    
        return getPreparedStatement(connection, sql);
    }
	
	// Throws IllegalStateException unless getPreparedStatement or addBatch has already registered
	// this SQL on this connection.
	public synchronized Object getMutex(Connection con, String sql)
	{
        AsyncBatchContainer abc = null;
        synchronized (batches) {abc = batches.get(con);}
        if (abc == null) throw new IllegalStateException("Statement not initialized for "+connection+" and "+sql);
        Object mutex = abc.getMutex(sql);
        if (mutex == null) throw new IllegalStateException("Statement not initialized for "+connection+" and "+sql);
        return mutex;
	}

    public synchronized Object getMutex(String sql)
    {
        if (connection == null) throw new IllegalStateException("No unique sql connection!");
        return getMutex(connection, sql);
    }
	
	public Connection getUniqueConnection(){  return connection;   }
	
	public void setAsynchronous(boolean v){ asynchronous = v;};

	public boolean getAsynchronous(){ return asynchronous;}

	public void setDebug(boolean v){ debug = v;};

	public boolean getDebug(){ return debug;}

	public void setName(String v){ name = v;};

	public String getName(){ return name;};

	public void setExecutePeriod(long v){ executePeriod = v;};

	public long getExecutePeriod(){ return executePeriod;};

	public void setBatchSize(int v){ batchSize = v;};

	public int getBatchSize(){ return batchSize;};

	public void addBatch(Connection con, String sql) throws SQLException
	{
        AsyncBatchContainer abc = null;
        // Lookup and creation happen under one lock, so concurrent first calls for a connection
        // share one container.
        synchronized (batches)
        {
            abc = batches.get(con);
            if (abc == null)
            {
                abc = new AsyncBatchContainer(this, con);
                batches.put(con, abc);
            }
        }
	    abc.addBatch(sql);
	}

    public void addBatch(String sql) throws SQLException
    {
        if (connection == null) throw new IllegalStateException("No unique sql connection!");    
        addBatch(connection, sql);
    }
	
	/**
	* executes the batches, if any
	*/
	private void executeBatch() throws SQLException
	{
    	// In synchronous mode the periodic flush is skipped because containers flush by size; stop
    	// sets stopping so the final flush still runs.
    	if (!asynchronous && !stopping)   return;
    	long start = 0;
    	HashMap<Connection, AsyncBatchContainer> freezed = null;
        synchronized (batches) {freezed = (HashMap<Connection, AsyncBatchContainer>)batches.clone();}
        for (AsyncBatchContainer abc : freezed.values())
        {
            // Timing starts at the first non-empty container, so nothing is printed when no
            // container has pending work.
            if (debug && start == 0 && !abc.isEmpty())
            {
                System.err.println("ExeBatch ALL starts");
                start = System.currentTimeMillis();            
            }
            abc.executeBatch();
        }
        
        if (start > 0)
            System.err.println("ExeBatch ALL finshed in "+(System.currentTimeMillis() - start)+" ms");
	}
	
	public void start()
	{
	    if (!asynchronous) return;
		// The daemon flag keeps the timer from holding the JVM open. The first run is immediate,
		// then one every executePeriod ms. A TimerTask can be scheduled only once, so a second
		// start on the same instance throws IllegalStateException.
		timer = name == null ? new Timer(true) : new Timer(name, true);
		timer.scheduleAtFixedRate(this, 0, executePeriod);
	}
	
	public void stop()
	{
	    if (debug)
	        System.err.println("AsyncBatchDB.stop");
		// Set before flushing so executeBatch does not return early in synchronous mode.
		stopping = true;

		if (timer != null) 
		{
			timer.cancel(); 
			timer = null;
		}
		
		try
		{
		    // The flush comes before the connection and statements are closed, since closing them
		    // would discard unsent batches.
		    executeBatch();
		}
		catch (SQLException x)
		{
	        if (debug)
	            System.err.println("AsyncBatchDB.stop error : "+x);
		}
		
		if (connection != null)
		{
			try
			{
				if (statement != null)
                	statement.close();
				statement = null;
			}
            catch (SQLException x)
		    {
                if (debug)
                    System.err.println("AsyncBatchDB.stop error : "+x);
		    }
			try
			{
				connection.close();
				connection = null;
			}
            catch (SQLException x)
		    {
                if (debug)
                    System.err.println("AsyncBatchDB.stop error : "+x);
		    }
		}
		
    	// Containers are closed outside the lock, on a clone, and the map is then emptied.
    	HashMap<Connection, AsyncBatchContainer> freezed = null;

        synchronized (batches) {freezed = (HashMap<Connection, AsyncBatchContainer>)batches.clone();}
        for (AsyncBatchContainer abc : freezed.values())
            abc.close();

        synchronized (batches) { batches.clear();}
	}
	
	/**
	 * le thread demon scrute l'execution des requetes
	 */
	@Override
	public void run()
	{
	    // Catching SQLException here keeps the timer alive for the next period; the error is
	    // printed only in debug mode.
	    try
	    {
	        executeBatch();
	    }
	    catch (SQLException x)
	    {
            if (debug)
                System.err.println("AsyncBatchDB.run error : "+x);
	    }
	}

	
	/**
	 * Retire et ferme le conteneur de la connection
	 * @param con
	 */
	public void removeContainer(Connection con)
	{
        // Called by a container when its pooled connection closes or fails; the container is
        // removed under the lock and closed outside it.
        AsyncBatchContainer abc = null;
        synchronized (batches) {abc = batches.remove(con);}

        if (abc != null)
            abc.close();
	}
	
	public void removeStatement(Connection con, String sql)
	{
	    synchronized (batches)
	    {
	        AsyncBatchContainer abc = batches.get(con);
	        if (abc != null)
	        {
	            PreparedStatement ps = abc.removeStatement(sql);
	            if (debug)
	                System.err.println("AsyncBatchDB.removeStatement "+ps);
                // Once a connection's container holds no statement, the container itself is
                // dropped.
                if (abc.size() == 0)
                    batches.remove(con);
	        }
	    }
	}

	public static void main(String[] args) throws Exception
	{
	    // Connects through the descriptor named by the first argument and creates TEST_ASYNC if it
	    // is missing. It then runs in synchronous mode and queues 16 inserts of random 16- and
	    // 24-character strings, one every 250 ms. Each add is checked against the default batch
	    // size of 5, and stop flushes what remains.
	    AsyncBatchDB task = new AsyncBatchDB();
        task.setDebug(true);
	    if (args.length > 0)
	        task.createConnection(args[0]);
        DatabaseMetaData dbmd = task.connection.getMetaData();
        ResultSet rs = dbmd.getTables(null, null, "TEST_ASYNC", null);
        if (!rs.next())
        {
            Statement stm = task.connection.createStatement();
            String ct = "create table TEST_ASYNC (FIRST VARCHAR(16), SECOND VARCHAR(32))";
            stm.execute(ct);
            System.err.println(ct);
            stm.close();
        }
        else
        {
            System.err.println("table TEST_ASYNC exists.");
        }
        rs.close();
        task.setAsynchronous(false);
	    task.start();
	    System.err.println("Task started");
	    String CHAR_LOWER = "abcdefghijklmnopqrstuvwxyz";
        String CHAR_UPPER = CHAR_LOWER.toUpperCase();
        String NUMBER = "0123456789";
        String DATA_FOR_RANDOM_STRING = CHAR_LOWER +  CHAR_UPPER  + NUMBER;
        SecureRandom random = new SecureRandom();
	    String sql = "insert into TEST_ASYNC (FIRST, SECOND) values (?, ?)";
	    StringBuilder sb = new StringBuilder();
	    for (int i = 0; i < 16; i++)
	    {
	        // The same statement comes back on each pass; its parameters are set before addBatch
	        // is called.
	        PreparedStatement ps = task.getPreparedStatement(task.connection, sql);
	        
	        int length = 16; 
	        for (int j = 0; j < length; j++)
            { 
                //Obtain a number between [0 - 61]. 
                int rndCharAt = random.nextInt(DATA_FOR_RANDOM_STRING.length());
                char rndChar = DATA_FOR_RANDOM_STRING.charAt(rndCharAt);
                sb.append(rndChar);
            }   
	        String first = sb.toString();
	        sb.setLength(0);
	        length = 24; 
	        for (int j = 0; j < length; j++)
            { 
                //Obtain a number between [0 - 61]. 
                int rndCharAt = random.nextInt(DATA_FOR_RANDOM_STRING.length());
                char rndChar = DATA_FOR_RANDOM_STRING.charAt(rndCharAt);
                sb.append(rndChar);
            }   
	        String second = sb.toString();
            sb.setLength(0);
	        ps.setString(1, first);
            ps.setString(2, second);
	        System.err.println(first+"\t"+second);
	        task.addBatch(task.connection, sql);
	        try {Thread.currentThread(); Thread.sleep(250L); } catch(Exception not) {}
	    }
	    task.stop();
	    if (!task.getAsynchronous())
	        task.removeStatement(task.connection, sql);
	}
}
