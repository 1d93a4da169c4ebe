package zenvizo.server.deploy.runtime;

import zenvizo.server.deploy.ActivationConfigProperty;

/**
 * The runtime settings of a message-driven bean: the adapter or JMS destination it listens to.
 */
public class RtMessageDriven extends RtEjb
{
	private static final long serialVersionUID = 1L;

	String connectionFactory;
	String destination;
	String resourceAdapter;
	ResourcePrincipal resourcePrincipal;
	ActivationConfigProperty[] activationConfigProperty;

	public String getConnectionFactory()
	{
		return connectionFactory;
	}

	public void setConnectionFactory(String connectionFactory)
	{
		this.connectionFactory = connectionFactory;
	}

	public String getDestination()
	{
		return destination;
	}

	public void setDestination(String destination)
	{
		this.destination = destination;
	}

	public String getResourceAdapter()
	{
		return resourceAdapter;
	}

	public void setResourceAdapter(String resourceAdapter)
	{
		this.resourceAdapter = resourceAdapter;
	}

	public ResourcePrincipal getResourcePrincipal()
	{
		return resourcePrincipal;
	}

	public void setResourcePrincipal(ResourcePrincipal resourcePrincipal)
	{
		this.resourcePrincipal = resourcePrincipal;
	}

	public ActivationConfigProperty[] getActivationConfigProperty()
	{
		return activationConfigProperty;
	}

	public void setActivationConfigProperty(ActivationConfigProperty[] activationConfigProperty)
	{
		this.activationConfigProperty = activationConfigProperty;
	}
}
