package zenvizo.server.deploy.runtime;

import java.io.Serializable;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.XmlTransient;

/**
 * A data source: its JNDI name and the properties set on the driver or data source.
 */
public class JdbcSource implements Serializable
{
	private static final long serialVersionUID = 1L;

	String jndiName;
	String description;
	boolean hidden;
	boolean repository;
	boolean bpmRepository;
	ConfigProperty[] configProperty;
	transient JdbcResource resource;

	public String getJndiName()
	{
		return jndiName;
	}

	public void setJndiName(String jndiName)
	{
		this.jndiName = jndiName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public boolean isHidden()
	{
		return hidden;
	}

	public void setHidden(boolean hidden)
	{
		this.hidden = hidden;
	}

	public boolean isRepository()
	{
		return repository;
	}

	public void setRepository(boolean repository)
	{
		this.repository = repository;
	}

	public boolean isBpmRepository()
	{
		return bpmRepository;
	}

	public void setBpmRepository(boolean bpmRepository)
	{
		this.bpmRepository = bpmRepository;
	}

	public ConfigProperty[] getConfigProperty()
	{
		return configProperty;
	}

	public void setConfigProperty(ConfigProperty[] configProperty)
	{
		this.configProperty = configProperty;
	}

	@XmlTransient("not written to the descriptor")
	public JdbcResource getResource()
	{
		return resource;
	}

	public void setResource(JdbcResource resource)
	{
		this.resource = resource;
	}
}
