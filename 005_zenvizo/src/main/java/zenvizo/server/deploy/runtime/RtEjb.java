package zenvizo.server.deploy.runtime;

import java.io.Serializable;
import zenvizo.server.deploy.EnvEntry;
import zenvizo.util.XmlTransient;

/**
 * The runtime settings of a bean in zenvizo-ejb-jar.xml.
 */
public class RtEjb implements Serializable
{
	private static final long serialVersionUID = 1L;

	String ejbName;
	String jndiName;
	String moduleId;
	int maxInstances;
	int persistence;
	int waitTimeout;
	String[] protocol;
	String serviceLocation;
	String serviceProxyClass;
	String serviceType;
	EnvEntry[] envEntry;
	RtEjbRef[] rtEjbRef;
	RtResourceRef[] rtResourceRef;
	RtResourceEnvRef[] rtResourceEnvRef;
	RtServiceRef[] rtServiceRef;
	transient RtEjbJar rtJar;
	transient Object serverObject;

	public String getEjbName()
	{
		return ejbName;
	}

	public void setEjbName(String ejbName)
	{
		this.ejbName = ejbName;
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

	public int getMaxInstances()
	{
		return maxInstances;
	}

	public void setMaxInstances(int maxInstances)
	{
		this.maxInstances = maxInstances;
	}

	public int getPersistence()
	{
		return persistence;
	}

	public void setPersistence(int persistence)
	{
		this.persistence = persistence;
	}

	public int getWaitTimeout()
	{
		return waitTimeout;
	}

	public void setWaitTimeout(int waitTimeout)
	{
		this.waitTimeout = waitTimeout;
	}

	public String[] getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String[] protocol)
	{
		this.protocol = protocol;
	}

	public String getServiceLocation()
	{
		return serviceLocation;
	}

	public void setServiceLocation(String serviceLocation)
	{
		this.serviceLocation = serviceLocation;
	}

	public String getServiceProxyClass()
	{
		return serviceProxyClass;
	}

	public void setServiceProxyClass(String serviceProxyClass)
	{
		this.serviceProxyClass = serviceProxyClass;
	}

	public String getServiceType()
	{
		return serviceType;
	}

	public void setServiceType(String serviceType)
	{
		this.serviceType = serviceType;
	}

	public EnvEntry[] getEnvEntry()
	{
		return envEntry;
	}

	public void setEnvEntry(EnvEntry[] envEntry)
	{
		this.envEntry = envEntry;
	}

	public RtEjbRef[] getRtEjbRef()
	{
		return rtEjbRef;
	}

	public void setRtEjbRef(RtEjbRef[] rtEjbRef)
	{
		this.rtEjbRef = rtEjbRef;
	}

	public RtResourceRef[] getRtResourceRef()
	{
		return rtResourceRef;
	}

	public void setRtResourceRef(RtResourceRef[] rtResourceRef)
	{
		this.rtResourceRef = rtResourceRef;
	}

	public RtResourceEnvRef[] getRtResourceEnvRef()
	{
		return rtResourceEnvRef;
	}

	public void setRtResourceEnvRef(RtResourceEnvRef[] rtResourceEnvRef)
	{
		this.rtResourceEnvRef = rtResourceEnvRef;
	}

	public RtServiceRef[] getRtServiceRef()
	{
		return rtServiceRef;
	}

	public void setRtServiceRef(RtServiceRef[] rtServiceRef)
	{
		this.rtServiceRef = rtServiceRef;
	}

	@XmlTransient("not written to the descriptor")
	public RtEjbJar getRtJar()
	{
		return rtJar;
	}

	public void setRtJar(RtEjbJar rtJar)
	{
		this.rtJar = rtJar;
	}

	@XmlTransient("not written to the descriptor")
	public Object getServerObject()
	{
		return serverObject;
	}

	public void setServerObject(Object serverObject)
	{
		this.serverObject = serverObject;
	}
}
