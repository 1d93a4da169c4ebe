package zenvizo.server.deploy.runtime;

import java.io.Serializable;
import zenvizo.util.XmlTransient;

/**
 * An application of zenvizo-ea.xml: its modules and how the server runs it.
 */
public class EnterpriseApplication implements Serializable
{
	private static final long serialVersionUID = 1L;

	String applicationName;
	String description;
	String customerDomain;
	boolean autoEnable;
	boolean businessProcess;
	String[] excludeBiSchema;
	String hibernateKey;
	String workingCalendar;
	String workingCronExpression;
	RtEjbJar[] rtEjbJar;
	transient String path;

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getCustomerDomain()
	{
		return customerDomain;
	}

	public void setCustomerDomain(String customerDomain)
	{
		this.customerDomain = customerDomain;
	}

	public boolean isAutoEnable()
	{
		return autoEnable;
	}

	public void setAutoEnable(boolean autoEnable)
	{
		this.autoEnable = autoEnable;
	}

	public boolean isBusinessProcess()
	{
		return businessProcess;
	}

	public void setBusinessProcess(boolean businessProcess)
	{
		this.businessProcess = businessProcess;
	}

	public String[] getExcludeBiSchema()
	{
		return excludeBiSchema;
	}

	public void setExcludeBiSchema(String[] excludeBiSchema)
	{
		this.excludeBiSchema = excludeBiSchema;
	}

	public String getHibernateKey()
	{
		return hibernateKey;
	}

	public void setHibernateKey(String hibernateKey)
	{
		this.hibernateKey = hibernateKey;
	}

	public String getWorkingCalendar()
	{
		return workingCalendar;
	}

	public void setWorkingCalendar(String workingCalendar)
	{
		this.workingCalendar = workingCalendar;
	}

	public String getWorkingCronExpression()
	{
		return workingCronExpression;
	}

	public void setWorkingCronExpression(String workingCronExpression)
	{
		this.workingCronExpression = workingCronExpression;
	}

	public RtEjbJar[] getRtEjbJar()
	{
		return rtEjbJar;
	}

	public void setRtEjbJar(RtEjbJar[] rtEjbJar)
	{
		this.rtEjbJar = rtEjbJar;
		for (int i = 0; rtEjbJar != null && i < rtEjbJar.length; i++) if (rtEjbJar[i] != null) rtEjbJar[i].setEnterpriseApplication(this);
	}

	@XmlTransient("not written to the descriptor")
	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}
}
