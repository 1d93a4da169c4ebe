package zenvizo.server.deploy;

import java.io.Serializable;
import zenvizo.util.XmlTransient;

/**
 * What session, entity and message-driven beans share in ejb-jar.xml.
 */
public abstract class Bean implements Serializable
{
	private static final long serialVersionUID = 1L;

	String description;
	String displayName;
	String ejbName;
	String home;
	String remote;
	String localHome;
	String local;
	String ejbClass;
	EnvEntry[] envEntry;
	EjbRef[] ejbRef;
	ResourceRef[] resourceRef;
	ResourceEnvRef[] resourceEnvRef;
	ServiceRef[] serviceRef;

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public String getEjbName()
	{
		return ejbName;
	}

	public void setEjbName(String ejbName)
	{
		this.ejbName = ejbName;
	}

	public String getHome()
	{
		return home;
	}

	public void setHome(String home)
	{
		this.home = home;
	}

	public String getRemote()
	{
		return remote;
	}

	public void setRemote(String remote)
	{
		this.remote = remote;
	}

	public String getLocalHome()
	{
		return localHome;
	}

	public void setLocalHome(String localHome)
	{
		this.localHome = localHome;
	}

	public String getLocal()
	{
		return local;
	}

	public void setLocal(String local)
	{
		this.local = local;
	}

	public String getEjbClass()
	{
		return ejbClass;
	}

	public void setEjbClass(String ejbClass)
	{
		this.ejbClass = ejbClass;
	}

	public EnvEntry[] getEnvEntry()
	{
		return envEntry;
	}

	public void setEnvEntry(EnvEntry[] envEntry)
	{
		this.envEntry = envEntry;
	}

	public EjbRef[] getEjbRef()
	{
		return ejbRef;
	}

	public void setEjbRef(EjbRef[] ejbRef)
	{
		this.ejbRef = ejbRef;
	}

	public ResourceRef[] getResourceRef()
	{
		return resourceRef;
	}

	public void setResourceRef(ResourceRef[] resourceRef)
	{
		this.resourceRef = resourceRef;
	}

	public ResourceEnvRef[] getResourceEnvRef()
	{
		return resourceEnvRef;
	}

	public void setResourceEnvRef(ResourceEnvRef[] resourceEnvRef)
	{
		this.resourceEnvRef = resourceEnvRef;
	}

	public ServiceRef[] getServiceRef()
	{
		return serviceRef;
	}

	public void setServiceRef(ServiceRef[] serviceRef)
	{
		this.serviceRef = serviceRef;
	}

	/**
	 * The bean's name, that is its ejb-name.
	 */
	@XmlTransient("same as ejb-name")
	public String getName()
	{
		return ejbName;
	}
}
