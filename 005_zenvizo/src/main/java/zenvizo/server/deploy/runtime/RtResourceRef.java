package zenvizo.server.deploy.runtime;

import java.io.Serializable;

public class RtResourceRef implements Serializable
{
	private static final long serialVersionUID = 1L;

	String resRefName;
	String jndiName;
	ResourcePrincipal resourcePrincipal;
	MailConfig mailConfig;
	HibernateResource hibernateResource;

	public String getResRefName()
	{
		return resRefName;
	}

	public void setResRefName(String resRefName)
	{
		this.resRefName = resRefName;
	}

	public String getJndiName()
	{
		return jndiName;
	}

	public void setJndiName(String jndiName)
	{
		this.jndiName = jndiName;
	}

	public ResourcePrincipal getResourcePrincipal()
	{
		return resourcePrincipal;
	}

	public void setResourcePrincipal(ResourcePrincipal resourcePrincipal)
	{
		this.resourcePrincipal = resourcePrincipal;
	}

	public MailConfig getMailConfig()
	{
		return mailConfig;
	}

	public void setMailConfig(MailConfig mailConfig)
	{
		this.mailConfig = mailConfig;
	}

	public HibernateResource getHibernateResource()
	{
		return hibernateResource;
	}

	public void setHibernateResource(HibernateResource hibernateResource)
	{
		this.hibernateResource = hibernateResource;
	}
}
