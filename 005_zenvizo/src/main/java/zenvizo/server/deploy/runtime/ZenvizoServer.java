package zenvizo.server.deploy.runtime;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.DeployDescriptor;

/**
 * server.xml: the configuration of a server.
 */
public class ZenvizoServer implements Serializable
{
	private static final long serialVersionUID = 1L;

	String name;
	String domainName;
	String description;
	int traceLevel;
	String failOverConfig;
	String licenseCategory;
	LicenseConfig licenseConfig;
	RmiObjectRegistry rmiObjectRegistry;
	JrmpServerConfig jrmpServerConfig;
	AcpServerConfig acpServerConfig;
	TomcatConfig tomcatConfig;
	ExternalConfig[] externalConfig;
	ConfigProperty[] configProperty;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDomainName()
	{
		return domainName;
	}

	public void setDomainName(String domainName)
	{
		this.domainName = domainName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getTraceLevel()
	{
		return traceLevel;
	}

	public void setTraceLevel(int traceLevel)
	{
		this.traceLevel = traceLevel;
	}

	public String getFailOverConfig()
	{
		return failOverConfig;
	}

	public void setFailOverConfig(String failOverConfig)
	{
		this.failOverConfig = failOverConfig;
	}

	public String getLicenseCategory()
	{
		return licenseCategory;
	}

	public void setLicenseCategory(String licenseCategory)
	{
		this.licenseCategory = licenseCategory;
	}

	public LicenseConfig getLicenseConfig()
	{
		return licenseConfig;
	}

	public void setLicenseConfig(LicenseConfig licenseConfig)
	{
		this.licenseConfig = licenseConfig;
	}

	public RmiObjectRegistry getRmiObjectRegistry()
	{
		return rmiObjectRegistry;
	}

	public void setRmiObjectRegistry(RmiObjectRegistry rmiObjectRegistry)
	{
		this.rmiObjectRegistry = rmiObjectRegistry;
	}

	public JrmpServerConfig getJrmpServerConfig()
	{
		return jrmpServerConfig;
	}

	public void setJrmpServerConfig(JrmpServerConfig jrmpServerConfig)
	{
		this.jrmpServerConfig = jrmpServerConfig;
	}

	public AcpServerConfig getAcpServerConfig()
	{
		return acpServerConfig;
	}

	public void setAcpServerConfig(AcpServerConfig acpServerConfig)
	{
		this.acpServerConfig = acpServerConfig;
	}

	public TomcatConfig getTomcatConfig()
	{
		return tomcatConfig;
	}

	public void setTomcatConfig(TomcatConfig tomcatConfig)
	{
		this.tomcatConfig = tomcatConfig;
	}

	public ExternalConfig[] getExternalConfig()
	{
		return externalConfig;
	}

	public void setExternalConfig(ExternalConfig[] externalConfig)
	{
		this.externalConfig = externalConfig;
	}

	public ConfigProperty[] getConfigProperty()
	{
		return configProperty;
	}

	public void setConfigProperty(ConfigProperty[] configProperty)
	{
		this.configProperty = configProperty;
	}

	public ZenvizoServer()
	{
	}

	/**
	 * The configuration read from the server.xml at path.
	 */
	public ZenvizoServer(String path) throws IOException
	{
		configure(path);
	}

	public static ZenvizoServer create(String path) throws IOException
	{
		return new ZenvizoServer(path);
	}

	/**
	 * Reads the server.xml at path into this bean.
	 */
	public void configure(String path) throws IOException
	{
		DeployDescriptor.fromXml(new String(Files.readAllBytes(Paths.get(path)), "UTF-8"), this);
	}
}
