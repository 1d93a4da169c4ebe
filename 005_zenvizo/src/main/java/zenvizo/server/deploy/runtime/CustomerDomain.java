package zenvizo.server.deploy.runtime;

import java.io.Serializable;
import zenvizo.server.deploy.DeployDescriptor;

/**
 * A customer domain: its SSH domain proxies and notifications.
 */
public class CustomerDomain implements Serializable
{
	private static final long serialVersionUID = 1L;

	String name;
	String description;
	SshDomainProxy[] sshDomainProxy;
	DomainNotification[] domainNotification;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public SshDomainProxy[] getSshDomainProxy()
	{
		return sshDomainProxy;
	}

	public void setSshDomainProxy(SshDomainProxy[] sshDomainProxy)
	{
		this.sshDomainProxy = sshDomainProxy;
	}

	public DomainNotification[] getDomainNotification()
	{
		return domainNotification;
	}

	public void setDomainNotification(DomainNotification[] domainNotification)
	{
		this.domainNotification = domainNotification;
	}

	public SshDomainProxy getSshDomainProxyByName(String name)
	{
		for (int i = 0; sshDomainProxy != null && i < sshDomainProxy.length; i++)
			if (name != null && name.equals(sshDomainProxy[i].getName())) return sshDomainProxy[i];
		return null;
	}

	public void addSshDomainProxy(SshDomainProxy p)
	{
		int n = sshDomainProxy == null ? 0 : sshDomainProxy.length;
		SshDomainProxy[] a = new SshDomainProxy[n + 1];
		if (n > 0) System.arraycopy(sshDomainProxy, 0, a, 0, n);
		a[n] = p;
		sshDomainProxy = a;
	}

	public void removeSshDomainProxy(SshDomainProxy p)
	{
		if (sshDomainProxy == null) return;
		java.util.ArrayList<SshDomainProxy> l = new java.util.ArrayList<SshDomainProxy>();
		for (int i = 0; i < sshDomainProxy.length; i++)
			if (sshDomainProxy[i] != p && (p.getName() == null || !p.getName().equals(sshDomainProxy[i].getName())))
				l.add(sshDomainProxy[i]);
		sshDomainProxy = l.toArray(new SshDomainProxy[l.size()]);
	}

	public String toXml()
	{
		return DeployDescriptor.toXml(this);
	}

	/**
	 * The domain as XML without header (JeeboxAdmin's list); full also writes the values left at
	 * their default.
	 */
	public String toString(boolean full)
	{
		zenvizo.convert.JavaXML j2x = new zenvizo.convert.JavaXML();
		j2x.setFormat("allow-java-encodings=false");
		j2x.setFormat("class-comments=false");
		j2x.setFormat("xml-header=false");
		if (full)
			j2x.setFormat("generate-all=true");
		return (String) j2x.convert(this);
	}
}
