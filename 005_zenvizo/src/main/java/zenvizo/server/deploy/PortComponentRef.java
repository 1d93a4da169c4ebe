package zenvizo.server.deploy;

import java.io.Serializable;

public class PortComponentRef implements Serializable
{
	private static final long serialVersionUID = 1L;

	String serviceEndpointInterface;
	String portComponentLink;

	public String getServiceEndpointInterface()
	{
		return serviceEndpointInterface;
	}

	public void setServiceEndpointInterface(String serviceEndpointInterface)
	{
		this.serviceEndpointInterface = serviceEndpointInterface;
	}

	public String getPortComponentLink()
	{
		return portComponentLink;
	}

	public void setPortComponentLink(String portComponentLink)
	{
		this.portComponentLink = portComponentLink;
	}
}
