package zenvizo.server.deploy.runtime;

import java.io.Serializable;

/**
 * META-INF/zenvizo-ea.xml of an application.
 */
public class ZenvizoEa implements Serializable
{
	private static final long serialVersionUID = 1L;

	int version;
	BusinessProcess businessProcess;
	EnterpriseApplication[] enterpriseApplication;

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

	public BusinessProcess getBusinessProcess()
	{
		return businessProcess;
	}

	public void setBusinessProcess(BusinessProcess businessProcess)
	{
		this.businessProcess = businessProcess;
	}

	public EnterpriseApplication[] getEnterpriseApplication()
	{
		return enterpriseApplication;
	}

	public void setEnterpriseApplication(EnterpriseApplication[] enterpriseApplication)
	{
		this.enterpriseApplication = enterpriseApplication;
	}
}
