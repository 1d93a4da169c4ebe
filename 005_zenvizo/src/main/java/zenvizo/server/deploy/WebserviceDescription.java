package zenvizo.server.deploy;

import java.io.Serializable;

public class WebserviceDescription implements Serializable
{
	private static final long serialVersionUID = 1L;

	String webserviceDescriptionName;
	String wsdlFile;
	String jaxrpcMappingFile;
	PortComponent[] portComponent;

	public String getWebserviceDescriptionName()
	{
		return webserviceDescriptionName;
	}

	public void setWebserviceDescriptionName(String webserviceDescriptionName)
	{
		this.webserviceDescriptionName = webserviceDescriptionName;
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

	public PortComponent[] getPortComponent()
	{
		return portComponent;
	}

	public void setPortComponent(PortComponent[] portComponent)
	{
		this.portComponent = portComponent;
	}
}
