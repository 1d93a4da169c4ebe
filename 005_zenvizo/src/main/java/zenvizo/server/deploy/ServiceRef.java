package zenvizo.server.deploy;

import java.io.Serializable;

public class ServiceRef implements Serializable
{
	private static final long serialVersionUID = 1L;

	String serviceRefName;
	String serviceInterface;
	String wsdlFile;
	String jaxrpcMappingFile;
	PortComponentRef[] portComponentRef;
	Handler[] handler;

	public String getServiceRefName()
	{
		return serviceRefName;
	}

	public void setServiceRefName(String serviceRefName)
	{
		this.serviceRefName = serviceRefName;
	}

	public String getServiceInterface()
	{
		return serviceInterface;
	}

	public void setServiceInterface(String serviceInterface)
	{
		this.serviceInterface = serviceInterface;
	}

	public String getWsdlFile()
	{
		return wsdlFile;
	}

	public void setWsdlFile(String wsdlFile)
	{
		this.wsdlFile = wsdlFile;
	}

	public String getJaxrpcMappingFile()
	{
		return jaxrpcMappingFile;
	}

	public void setJaxrpcMappingFile(String jaxrpcMappingFile)
	{
		this.jaxrpcMappingFile = jaxrpcMappingFile;
	}

	public PortComponentRef[] getPortComponentRef()
	{
		return portComponentRef;
	}

	public void setPortComponentRef(PortComponentRef[] portComponentRef)
	{
		this.portComponentRef = portComponentRef;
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
