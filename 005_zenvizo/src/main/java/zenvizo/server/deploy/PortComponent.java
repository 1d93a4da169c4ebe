package zenvizo.server.deploy;

import java.io.Serializable;

public class PortComponent implements Serializable
{
	private static final long serialVersionUID = 1L;

	String portComponentName;
	String wsdlPort;
	String serviceEndpointInterface;
	String serviceImplBean;
	Handler[] handler;

	public String getPortComponentName()
	{
		return portComponentName;
	}

	public void setPortComponentName(String portComponentName)
	{
		this.portComponentName = portComponentName;
	}

	public String getWsdlPort()
	{
		return wsdlPort;
	}

	public void setWsdlPort(String wsdlPort)
	{
		this.wsdlPort = wsdlPort;
	}

	public String getServiceEndpointInterface()
	{
		return serviceEndpointInterface;
	}

	public void setServiceEndpointInterface(String serviceEndpointInterface)
	{
		this.serviceEndpointInterface = serviceEndpointInterface;
	}

	public String getServiceImplBean()
	{
		return serviceImplBean;
	}

	public void setServiceImplBean(String serviceImplBean)
	{
		this.serviceImplBean = serviceImplBean;
	}

	public Handler[] getHandler()
	{
		return handler;
	}

	public void setHandler(Handler[] handler)
	{
		this.handler = handler;
	}
}
