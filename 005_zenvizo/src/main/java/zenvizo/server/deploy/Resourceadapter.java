package zenvizo.server.deploy;

import java.io.Serializable;

public class Resourceadapter implements Serializable
{
	private static final long serialVersionUID = 1L;

	String resourceadapterClass;
	ConfigProperty[] configProperty;
	OutboundResourceadapter outboundResourceadapter;
	InboundResourceadapter inboundResourceadapter;

	public String getResourceadapterClass()
	{
		return resourceadapterClass;
	}

	public void setResourceadapterClass(String resourceadapterClass)
	{
		this.resourceadapterClass = resourceadapterClass;
	}

	public ConfigProperty[] getConfigProperty()
	{
		return configProperty;
	}

	public void setConfigProperty(ConfigProperty[] configProperty)
	{
		this.configProperty = configProperty;
	}

	public OutboundResourceadapter getOutboundResourceadapter()
	{
		return outboundResourceadapter;
	}

	public void setOutboundResourceadapter(OutboundResourceadapter outboundResourceadapter)
	{
		this.outboundResourceadapter = outboundResourceadapter;
	}

	public InboundResourceadapter getInboundResourceadapter()
	{
		return inboundResourceadapter;
	}

	public void setInboundResourceadapter(InboundResourceadapter inboundResourceadapter)
	{
		this.inboundResourceadapter = inboundResourceadapter;
	}
}
