package zenvizo.server.deploy.runtime;

import java.io.Serializable;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.ServiceRef;

/**
 * A web service the processes call: its location, credentials and SOAP headers.
 */
public class ServiceResource implements Serializable
{
	private static final long serialVersionUID = 1L;

	String name;
	String jndiName;
	String url;
	String wsdlUrl;
	String user;
	String password;
	int timeout;
	String serviceLocatorClass;
	String localName;
	String nameSpace;
	HeaderElement[] headerElements;
	ConfigProperty[] configProperty;
	ServiceRef serviceRef;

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

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getWsdlUrl()
	{
		return wsdlUrl;
	}

	public void setWsdlUrl(String wsdlUrl)
	{
		this.wsdlUrl = wsdlUrl;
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

	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public String getServiceLocatorClass()
	{
		return serviceLocatorClass;
	}

	public void setServiceLocatorClass(String serviceLocatorClass)
	{
		this.serviceLocatorClass = serviceLocatorClass;
	}

	public String getLocalName()
	{
		return localName;
	}

	public void setLocalName(String localName)
	{
		this.localName = localName;
	}

	public String getNameSpace()
	{
		return nameSpace;
	}

	public void setNameSpace(String nameSpace)
	{
		this.nameSpace = nameSpace;
	}

	public HeaderElement[] getHeaderElements()
	{
		return headerElements;
	}

	public void setHeaderElements(HeaderElement[] headerElements)
	{
		this.headerElements = headerElements;
	}

	public ConfigProperty[] getConfigProperty()
	{
		return configProperty;
	}

	public void setConfigProperty(ConfigProperty[] configProperty)
	{
		this.configProperty = configProperty;
	}

	public ServiceRef getServiceRef()
	{
		return serviceRef;
	}

	public void setServiceRef(ServiceRef serviceRef)
	{
		this.serviceRef = serviceRef;
	}
}
