package zenvizo.connector.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.resource.spi.ResourceAllocationException;

/**
 * A repository of message qualifiers in a database table (by default ZENVIZO_MQ): one row per
 * message, holding its key, its name, the serialized qualifier and the time it was written.
 */
public class DBManagerRepository extends AbstractManagerRepository
{
	protected Connection conn;
	protected String table = "ZENVIZO_MQ";
	boolean checked;

	public DBManagerRepository(Connection c)
	{
		conn = c;
	}

	public DBManagerRepository(Connection c, String rep)
	{
		conn = c;
		if (rep != null && rep.trim().length() > 0) table = rep.trim();
	}

	protected Object getPath()
	{
		return conn;
	}

	Connection connection(Object path)
	{
		return path instanceof Connection ? (Connection) path : conn;
	}

	/**
	 * Creates the table when it does not exist yet.
	 */
	synchronized void check(Connection c) throws SQLException
	{
		if (checked) return;
		try
		{
			Statement st = c.createStatement();
			try
			{
				st.executeQuery("SELECT MQ_KEY FROM " + table + " WHERE 1=0").close();
			}
			catch (SQLException missing)
			{
				st.executeUpdate("CREATE TABLE " + table + " (MQ_KEY VARCHAR(255) NOT NULL, MQ_NAME VARCHAR(255) NOT NULL, MQ_TIME BIGINT, MQ_DATA BLOB, PRIMARY KEY (MQ_KEY, MQ_NAME))");
				if (!c.getAutoCommit()) c.commit();
			}
			finally
			{
				st.close();
			}
		}
		finally
		{
			checked = true;
		}
	}

	List<String> list(String sql, String key) throws ResourceAllocationException
	{
		List<String> l = new ArrayList<String>();
		try
		{
			check(conn);
			PreparedStatement ps = conn.prepareStatement(sql);
			try
			{
				if (key != null) ps.setString(1, key);
				ResultSet rs = ps.executeQuery();
				while (rs.next()) l.add(rs.getString(1));
				rs.close();
			}
			finally
			{
				ps.close();
			}
		}
		catch (SQLException x)
		{
			throw allocation(table, x);
		}
		return l;
	}

	public String[] keys() throws ResourceAllocationException
	{
		List<String> l = list("SELECT DISTINCT MQ_KEY FROM " + table, null);
		return l.toArray(new String[l.size()]);
	}

	public String[] names(String key) throws ResourceAllocationException
	{
		List<String> l = list("SELECT MQ_NAME FROM " + table + " WHERE MQ_KEY=?", key);
		return l.toArray(new String[l.size()]);
	}

	public MessageQualifier readMQ(Object path, String key, String name) throws ResourceAllocationException
	{
		Connection c = connection(path);
		try
		{
			check(c);
			PreparedStatement ps = c.prepareStatement("SELECT MQ_DATA, MQ_TIME FROM " + table + " WHERE MQ_KEY=? AND MQ_NAME=?");
			try
			{
				ps.setString(1, key);
				ps.setString(2, name);
				ResultSet rs = ps.executeQuery();
				if (!rs.next()) throw new ResourceAllocationException(key + "/" + name + " not found");
				MessageQualifier mq = deserialize(rs.getBytes(1), key + "/" + name);
				mq.setLastModified(rs.getLong(2));
				rs.close();
				return mq;
			}
			finally
			{
				ps.close();
			}
		}
		catch (SQLException x)
		{
			throw allocation(key + "/" + name, x);
		}
	}

	public long writeMQ(Object path, String key, String name, MessageQualifier mq) throws ResourceAllocationException
	{
		Connection c = connection(path);
		long time = System.currentTimeMillis();
		byte[] b = serialize(mq);
		try
		{
			check(c);
			PreparedStatement ps = c.prepareStatement("UPDATE " + table + " SET MQ_DATA=?, MQ_TIME=? WHERE MQ_KEY=? AND MQ_NAME=?");
			int n;
			try
			{
				ps.setBytes(1, b);
				ps.setLong(2, time);
				ps.setString(3, key);
				ps.setString(4, name);
				n = ps.executeUpdate();
			}
			finally
			{
				ps.close();
			}
			if (n == 0)
			{
				ps = c.prepareStatement("INSERT INTO " + table + " (MQ_KEY, MQ_NAME, MQ_TIME, MQ_DATA) VALUES (?,?,?,?)");
				try
				{
					ps.setString(1, key);
					ps.setString(2, name);
					ps.setLong(3, time);
					ps.setBytes(4, b);
					ps.executeUpdate();
				}
				finally
				{
					ps.close();
				}
			}
			if (!c.getAutoCommit()) c.commit();
		}
		catch (SQLException x)
		{
			throw allocation(key + "/" + name, x);
		}
		return time;
	}

	public void removeMQ(String key, String name) throws ResourceAllocationException
	{
		synchronized (cache)
		{
			cache.remove(key + "/" + name);
		}
		try
		{
			PreparedStatement ps = conn.prepareStatement("DELETE FROM " + table + " WHERE MQ_KEY=? AND MQ_NAME=?");
			try
			{
				ps.setString(1, key);
				ps.setString(2, name);
				ps.executeUpdate();
			}
			finally
			{
				ps.close();
			}
			if (!conn.getAutoCommit()) conn.commit();
			synchronized (cache)
			{
				cache.remove(key + "/" + name);
			}
		}
		catch (SQLException x)
		{
			throw allocation(key + "/" + name, x);
		}
	}
}
