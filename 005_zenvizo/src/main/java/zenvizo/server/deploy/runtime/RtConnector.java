package zenvizo.server.deploy.runtime;

import java.io.Serializable;
import zenvizo.server.deploy.ConfigProperty;

/**
 * The runtime settings of a resource adapter in zenvizo-ra.xml.
 */
public class RtConnector implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	String name;
	String jndiName;
	String moduleId;
	int direction;
	int persistence;
	int waitConnection;
	boolean asyncTransition;
	boolean autoEnable;
	boolean isLink;
	ConfigProperty[] configProperty;
	OutboundConfigProperty outboundConfigProperty;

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

	public String getModuleId()
	{
		return moduleId;
	}

	public void setModuleId(String moduleId)
	{
		this.moduleId = moduleId;
	}

	public int getDirection()
	{
		return direction;
	}

	public void setDirection(int direction)
	{
		this.direction = direction;
	}

	public int getPersistence()
	{
		return persistence;
	}

	public void setPersistence(int persistence)
	{
		this.persistence = persistence;
	}

	public int getWaitConnection()
	{
		return waitConnection;
	}

	public void setWaitConnection(int waitConnection)
	{
		this.waitConnection = waitConnection;
	}

	public boolean isAsyncTransition()
	{
		return asyncTransition;
	}

	public void setAsyncTransition(boolean asyncTransition)
	{
		this.asyncTransition = asyncTransition;
	}

	public boolean isAutoEnable()
	{
		return autoEnable;
	}

	public void setAutoEnable(boolean autoEnable)
	{
		this.autoEnable = autoEnable;
	}

	public boolean getIsLink()
	{
		return isLink;
	}

	public void setIsLink(boolean isLink)
	{
		this.isLink = isLink;
	}

	public ConfigProperty[] getConfigProperty()
	{
		return configProperty;
	}

	public void setConfigProperty(ConfigProperty[] configProperty)
	{
		this.configProperty = configProperty;
	}

	public OutboundConfigProperty getOutboundConfigProperty()
	{
		return outboundConfigProperty;
	}

	public void setOutboundConfigProperty(OutboundConfigProperty outboundConfigProperty)
	{
		this.outboundConfigProperty = outboundConfigProperty;
	}

	/**
	 * A copy with its own property arrays, for a linked process.
	 */
	@Override
	public Object clone()
	{
		try
		{
			RtConnector c = (RtConnector) super.clone();
			c.configProperty = ConfigProperty.arrayClone(configProperty);
			if (outboundConfigProperty != null)
			{
				c.outboundConfigProperty = new OutboundConfigProperty();
				c.outboundConfigProperty.setConfigProperty(ConfigProperty.arrayClone(outboundConfigProperty.getConfigProperty()));
			}
			return c;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
