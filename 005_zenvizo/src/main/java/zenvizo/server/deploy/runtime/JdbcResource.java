package zenvizo.server.deploy.runtime;

import java.io.Serializable;

/**
 * A JDBC driver or data source class and the sources configured with it.
 */
public class JdbcResource implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	String name;
	String description;
	String driver;
	JdbcSource[] jdbcSource;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getDriver()
	{
		return driver;
	}

	public void setDriver(String driver)
	{
		this.driver = driver;
	}

	public JdbcSource[] getJdbcSource()
	{
		return jdbcSource;
	}

	public void setJdbcSource(JdbcSource[] jdbcSource)
	{
		this.jdbcSource = jdbcSource;
	}

	public JdbcSource getJdbcSource(String jndiName)
	{
		for (int i = 0; jdbcSource != null && i < jdbcSource.length; i++)
			if (jndiName != null && jndiName.equals(jdbcSource[i].getJndiName())) return jdbcSource[i];
		return null;
	}

	/**
	 * A copy with its own array of sources (the sources themselves are shared).
	 */
	@Override
	public Object clone()
	{
		try
		{
			JdbcResource r = (JdbcResource) super.clone();
			if (jdbcSource != null) r.jdbcSource = jdbcSource.clone();
			return r;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
