package zenvizo.server.deploy.runtime;

import java.io.Serializable;

/**
 * An SMTP server; properties is a list of "key=value" separated by ';'.
 */
public class Smtp implements Serializable
{
	private static final long serialVersionUID = 1L;

	String name;
	String jndiName;
	String host;
	int port;
	String user;
	String password;
	String domain;
	String authMechanism;
	String defaultSender;
	String properties;
	int security;
	int timeout;
	boolean ignoreInvalidCertificate;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getJndiName()
	{
		return jndiName;
	}

	public void setJndiName(String jndiName)
	{
		this.jndiName = jndiName;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getUser()
	{
		return user;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public String getAuthMechanism()
	{
		return authMechanism;
	}

	public void setAuthMechanism(String authMechanism)
	{
		this.authMechanism = authMechanism;
	}

	public String getDefaultSender()
	{
		return defaultSender;
	}

	public void setDefaultSender(String defaultSender)
	{
		this.defaultSender = defaultSender;
	}

	public String getProperties()
	{
		return properties;
	}

	public void setProperties(String properties)
	{
		this.properties = properties;
	}

	public int getSecurity()
	{
		return security;
	}

	public void setSecurity(int security)
	{
		this.security = security;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public boolean isIgnoreInvalidCertificate()
	{
		return ignoreInvalidCertificate;
	}

	public void setIgnoreInvalidCertificate(boolean ignoreInvalidCertificate)
	{
		this.ignoreInvalidCertificate = ignoreInvalidCertificate;
	}
}
