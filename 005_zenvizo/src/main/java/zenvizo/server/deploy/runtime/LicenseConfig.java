package zenvizo.server.deploy.runtime;

import java.io.Serializable;

public class LicenseConfig implements Serializable
{
	private static final long serialVersionUID = 1L;

	boolean forceLocal;
	String jndiName;
	String licenseServer;

	public boolean getForceLocal()
	{
		return forceLocal;
	}

	public void setForceLocal(boolean forceLocal)
	{
		this.forceLocal = forceLocal;
	}

	public String getJndiName()
	{
		return jndiName;
	}

	public void setJndiName(String jndiName)
	{
		this.jndiName = jndiName;
	}

	public String getLicenseServer()
	{
		return licenseServer;
	}

	public void setLicenseServer(String licenseServer)
	{
		this.licenseServer = licenseServer;
	}
}
