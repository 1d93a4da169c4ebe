package zenvizo.server.resource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Logger;

import javax.sql.DataSource;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.util.StringUtility;

/**
 * The data source the server binds for a jdbc-source of resources.xml: the resource's driver is
 * a java.sql.Driver (the source's properties url, where ${key} is a system property, user and
 * password) or a DataSource class (the
 * source's properties set on it). Connections are pooled: closing a {@link ConnectionWrap} gives
 * its physical connection back.
 */
public class JdbcDataSource implements DataSource
{
	final JdbcResource resource;
	final JdbcSource source;
	final Deque<Connection> idle = new ArrayDeque<Connection>();
	/** The connections handed out and not closed yet (nor dropped), with the time each was handed out. */
	final Map<Connection, Long> open = Collections.synchronizedMap(new WeakHashMap<Connection, Long>());
	PrintWriter logWriter;
	int loginTimeout;

	public JdbcDataSource(JdbcResource resource, JdbcSource source)
	{
		this.resource = resource;
		this.source = source;
	}

	public String getJndiName()
	{
		return source.getJndiName();
	}

	/** The driver (or DataSource) class of the resource. */
	public String getDriver()
	{
		return resource.getDriver();
	}

	/** The resource the source belongs to. */
	public JdbcResource getResource()
	{
		return resource;
	}

	/** When each connection in use was handed out. */
	public Long[] getOpenTimes()
	{
		synchronized (open)
		{
			return open.values().toArray(new Long[0]);
		}
	}

	/** The source is the server's repository database. */
	public boolean isRepository()
	{
		return source.isRepository();
	}

	/** The source is the process (BPM) repository database. */
	public boolean isBpmRepository()
	{
		return source.isBpmRepository();
	}

	public Connection getConnection() throws SQLException
	{
		Connection c = null;
		synchronized (idle)
		{
			while (c == null && !idle.isEmpty())
			{
				c = idle.pop();
				if (c.isClosed())
				{
					c = null;
				}
			}
		}
		if (c == null)
		{
			c = open(null, null);
		}
		ConnectionWrap w = new ConnectionWrap(this, c);
		open.put(w, System.currentTimeMillis());
		return w;
	}

	public Connection getConnection(String user, String password) throws SQLException
	{
		return open(user, password);
	}

	/** Opens a physical connection; user and password, when given, replace the source's. */
	Connection open(String user, String password) throws SQLException
	{
		ConfigProperty[] cp = source.getConfigProperty();
		Object jdbc;
		try
		{
			jdbc = Class.forName(resource.getDriver(), true, Thread.currentThread().getContextClassLoader()).newInstance();
		}
		catch (Exception x)
		{
			throw new SQLException("driver " + resource.getDriver() + " of " + source.getJndiName() + ": " + x, x);
		}
		if (jdbc instanceof DataSource)
		{
			ConfigProperty.configure(jdbc, cp);
			return user == null ? ((DataSource) jdbc).getConnection() : ((DataSource) jdbc).getConnection(user, password);
		}
		if (!(jdbc instanceof Driver))
		{
			throw new SQLException(resource.getDriver() + " is neither a Driver nor a DataSource");
		}
		String url = StringUtility.parseSystemProperty(ConfigProperty.getStringValue("url", cp));
		java.util.Properties p = new java.util.Properties();
		String u = user == null ? ConfigProperty.getStringValue("user", cp) : user;
		String pw = user == null ? ConfigProperty.getStringValue("password", cp) : password;
		if (u != null)
		{
			p.setProperty("user", u);
		}
		if (pw != null)
		{
			p.setProperty("password", pw);
		}
		Connection c = ((Driver) jdbc).connect(url, p);
		if (c == null)
		{
			throw new SQLException("driver " + resource.getDriver() + " does not accept url " + url);
		}
		return c;
	}

	/** Takes back a physical connection handed out by {@link #getConnection()}. */
	void release(Connection c) throws SQLException
	{
		if (c.isClosed())
		{
			return;
		}
		if (!c.getAutoCommit())
		{
			c.rollback();
			c.setAutoCommit(true);
		}
		synchronized (idle)
		{
			idle.push(c);
		}
	}

	/** Closes the idle connections (server stop). */
	public void close()
	{
		synchronized (idle)
		{
			for (Connection c : idle)
			{
				try
				{
					c.close();
				}
				catch (SQLException x)
				{
					System.err.println("JdbcDataSource " + source.getJndiName() + ": " + x);
				}
			}
			idle.clear();
		}
	}

	public PrintWriter getLogWriter() throws SQLException
	{
		return logWriter;
	}

	public void setLogWriter(PrintWriter out) throws SQLException
	{
		logWriter = out;
	}

	public void setLoginTimeout(int seconds) throws SQLException
	{
		loginTimeout = seconds;
		DriverManager.setLoginTimeout(seconds);
	}

	public int getLoginTimeout() throws SQLException
	{
		return loginTimeout;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		if (iface.isInstance(this))
		{
			return iface.cast(this);
		}
		throw new SQLException("not a wrapper of " + iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return iface.isInstance(this);
	}
}
