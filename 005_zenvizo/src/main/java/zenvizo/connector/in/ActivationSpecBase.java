package zenvizo.connector.in;

import java.io.Serializable;

import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.InvalidPropertyException;
import javax.resource.spi.ResourceAdapter;

/**
 * What the activation specs of the inbound adapters share: the listener class the adapter starts
 * for the endpoint, the listener type of the endpoint, and the process, port and customer domain
 * (with its SSH domain proxy) the endpoint belongs to. The activation config properties of the
 * message-driven bean are set through the setters of the spec.
 */
public class ActivationSpecBase implements ActivationSpec, Serializable
{
	private static final long serialVersionUID = 1L;

	protected transient ResourceAdapter ra;
	protected String messagelistenerType = "zenvizo.connector.cci.RequestReply";
	protected String listenerClass;
	protected String processName;
	protected String portName;
	protected String customerDomain;
	protected String sshDomainProxy;
	protected String backupDir;
	protected String debug;

	public ResourceAdapter getResourceAdapter()
	{
		return ra;
	}

	public void setResourceAdapter(ResourceAdapter ra) throws ResourceException
	{
		this.ra = ra;
	}

	public String getMessagelistenerType()
	{
		return messagelistenerType;
	}

	public void setMessagelistenerType(String type)
	{
		messagelistenerType = type;
	}

	public String getListenerClass()
	{
		return listenerClass;
	}

	public void setListenerClass(String listenerClass)
	{
		this.listenerClass = listenerClass;
	}

	public String getProcessName()
	{
		return processName;
	}

	public void setProcessName(String processName)
	{
		this.processName = processName;
	}

	public String getPortName()
	{
		return portName;
	}

	public void setPortName(String portName)
	{
		this.portName = portName;
	}

	public String getCustomerDomain()
	{
		return customerDomain;
	}

	public void setCustomerDomain(String customerDomain)
	{
		this.customerDomain = customerDomain;
	}

	public String getSshDomainProxy()
	{
		return sshDomainProxy;
	}

	public void setSshDomainProxy(String sshDomainProxy)
	{
		this.sshDomainProxy = sshDomainProxy;
	}

	public String getBackupDir()
	{
		return backupDir;
	}

	public void setBackupDir(String backupDir)
	{
		this.backupDir = backupDir;
	}

	public String getDebug()
	{
		return debug;
	}

	public void setDebug(String debug)
	{
		this.debug = debug;
	}

	/**
	 * The spec needs an adapter, a listener class and a known listener type.
	 */
	public void validate() throws InvalidPropertyException
	{
		if (ra == null) throw new InvalidPropertyException("no resource adapter");
		if (listenerClass == null) throw new InvalidPropertyException("no listener class");
		if (!"zenvizo.connector.cci.RequestReply".equals(messagelistenerType)) throw new InvalidPropertyException(String.valueOf(messagelistenerType));
	}
}
