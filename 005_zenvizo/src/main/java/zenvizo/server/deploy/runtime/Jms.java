package zenvizo.server.deploy.runtime;

import java.io.Serializable;
import zenvizo.server.deploy.ConfigProperty;

/**
 * A JMS provider with its connection factories and destinations.
 */
public class Jms implements Serializable
{
	private static final long serialVersionUID = 1L;

	String name;
	String providerClass;
	ConfigProperty[] configProperty;
	JmsConnectionFactory[] jmsConnectionFactory;
	JmsDestination[] jmsDestination;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getProviderClass()
	{
		return providerClass;
	}

	public void setProviderClass(String providerClass)
	{
		this.providerClass = providerClass;
	}

	public ConfigProperty[] getConfigProperty()
	{
		return configProperty;
	}

	public void setConfigProperty(ConfigProperty[] configProperty)
	{
		this.configProperty = configProperty;
	}

	public JmsConnectionFactory[] getJmsConnectionFactory()
	{
		return jmsConnectionFactory;
	}

	public void setJmsConnectionFactory(JmsConnectionFactory[] jmsConnectionFactory)
	{
		this.jmsConnectionFactory = jmsConnectionFactory;
	}

	public JmsDestination[] getJmsDestination()
	{
		return jmsDestination;
	}

	/** The destination of that name, or null. */
	public JmsDestination getJmsDestination(String name)
	{
		for (int i = 0; jmsDestination != null && i < jmsDestination.length; i++)
			if (jmsDestination[i].getName() != null && jmsDestination[i].getName().equals(name)) return jmsDestination[i];
		return null;
	}

	public void setJmsDestination(JmsDestination[] jmsDestination)
	{
		this.jmsDestination = jmsDestination;
	}
}
