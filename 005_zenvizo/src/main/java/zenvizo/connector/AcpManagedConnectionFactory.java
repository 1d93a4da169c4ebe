package zenvizo.connector;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.naming.Reference;
import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

import zenvizo.connector.manager.ConnectionPool;

/**
 * The ACP adapter: a connection calls the services of a server at connectionURL
 * ("acp://host:port/service") as userName.
 */
public class AcpManagedConnectionFactory implements ManagedConnectionFactory, Serializable
{
	private static final long serialVersionUID = 1L;

	String connectionURL;
	String userName;
	String password;
	String debug;
	final Map<String, Object> specificProperties = new HashMap<String, Object>();
	transient PrintWriter logWriter;

	public String getConnectionURL()
	{
		return connectionURL;
	}

	public void setConnectionURL(String connectionURL)
	{
		this.connectionURL = connectionURL;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getDebug()
	{
		return debug;
	}

	/**
	 * "file:name" traces the exchanges in name.
	 */
	public void setDebug(String debug)
	{
		this.debug = debug;
	}

	/**
	 * A property sent with each call (persistence ...).
	 */
	public void putSpecificProperty(String name, Object value)
	{
		specificProperties.put(name, value);
	}

	public Map<String, Object> getSpecificProperties()
	{
		return specificProperties;
	}

	public Object createConnectionFactory(final ConnectionManager cm) throws ResourceException
	{
		final AcpManagedConnectionFactory mcf = this;
		return new ConnectionFactory()
		{
			private static final long serialVersionUID = 1L;
			Reference reference;

			public javax.resource.cci.Connection getConnection() throws ResourceException
			{
				return (javax.resource.cci.Connection) cm.allocateConnection(mcf, null);
			}

			public javax.resource.cci.Connection getConnection(ConnectionSpec spec) throws ResourceException
			{
				return getConnection();
			}

			public RecordFactory getRecordFactory()
			{
				return new AcpRecordFactory();
			}

			public ResourceAdapterMetaData getMetaData() throws ResourceException
			{
				throw new NotSupportedException("metadata");
			}

			public void setReference(Reference r)
			{
				reference = r;
			}

			public Reference getReference()
			{
				return reference;
			}
		};
	}

	public Object createConnectionFactory() throws ResourceException
	{
		return createConnectionFactory(new ConnectionPool());
	}

	public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo cri) throws ResourceException
	{
		if (connectionURL == null) throw new ResourceException("no connectionURL");
		return new AcpConnection.Managed(this);
	}

	public ManagedConnection matchManagedConnections(Set set, Subject subject, ConnectionRequestInfo cri)
	{
		for (Iterator it = set.iterator(); it.hasNext();)
		{
			Object o = it.next();
			if (o instanceof AcpConnection.Managed && ((AcpConnection.Managed) o).mcf == this) return (ManagedConnection) o;
		}
		return null;
	}

	public PrintWriter getLogWriter()
	{
		return logWriter;
	}

	public void setLogWriter(PrintWriter out)
	{
		logWriter = out;
	}
}
