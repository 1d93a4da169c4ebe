package zenvizo.server.deploy.runtime;

import java.io.Serializable;
import zenvizo.util.XmlTransient;

/**
 * An EJB module of an application: its path and its beans' runtime settings.
 */
public class RtEjbJar implements Serializable
{
	private static final long serialVersionUID = 1L;

	String name;
	String ejbType;
	String moduleId;
	RtEjb[] rtEjb;
	RtMessageDriven[] rtMessageDriven;
	RtServiceRef[] rtServiceRef;
	transient Object jar;
	transient EnterpriseApplication enterpriseApplication;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getEjbType()
	{
		return ejbType;
	}

	public void setEjbType(String ejbType)
	{
		this.ejbType = ejbType;
	}

	public String getModuleId()
	{
		return moduleId;
	}

	public void setModuleId(String moduleId)
	{
		this.moduleId = moduleId;
	}

	public RtEjb[] getRtEjb()
	{
		return rtEjb;
	}

	public void setRtEjb(RtEjb[] rtEjb)
	{
		this.rtEjb = rtEjb;
		for (int i = 0; rtEjb != null && i < rtEjb.length; i++) if (rtEjb[i] != null) rtEjb[i].setRtJar(this);
	}

	public RtMessageDriven[] getRtMessageDriven()
	{
		return rtMessageDriven;
	}

	public void setRtMessageDriven(RtMessageDriven[] rtMessageDriven)
	{
		this.rtMessageDriven = rtMessageDriven;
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
	public Object getJar()
	{
		return jar;
	}

	public void setJar(Object jar)
	{
		this.jar = jar;
	}

	@XmlTransient("not written to the descriptor")
	public EnterpriseApplication getEnterpriseApplication()
	{
		return enterpriseApplication;
	}

	public void setEnterpriseApplication(EnterpriseApplication enterpriseApplication)
	{
		this.enterpriseApplication = enterpriseApplication;
	}

	/**
	 * The runtime settings (RtEjb or RtMessageDriven) of the bean named ejbName, or null.
	 */
	public Object getRtServerObject(String ejbName)
	{
		RtEjb[][] all = { rtEjb, rtMessageDriven };
		for (int k = 0; k < all.length; k++)
			for (int i = 0; all[k] != null && i < all[k].length; i++)
				if (ejbName != null && ejbName.equals(all[k][i].getEjbName())) return all[k][i];
		return null;
	}
}
