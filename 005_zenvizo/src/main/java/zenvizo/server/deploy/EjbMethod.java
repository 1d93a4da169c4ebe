package zenvizo.server.deploy;

import java.io.Serializable;

public class EjbMethod implements Serializable
{
	private static final long serialVersionUID = 1L;

	String ejbName;
	String methodIntf;
	String methodName;

	public String getEjbName()
	{
		return ejbName;
	}

	public void setEjbName(String ejbName)
	{
		this.ejbName = ejbName;
	}

	public String getMethodIntf()
	{
		return methodIntf;
	}

	public void setMethodIntf(String methodIntf)
	{
		this.methodIntf = methodIntf;
	}

	public String getMethodName()
	{
		return methodName;
	}

	public void setMethodName(String methodName)
	{
		this.methodName = methodName;
	}
}
