package zenvizo.server.deploy;

import java.io.Serializable;

public class MethodPermission implements Serializable
{
	private static final long serialVersionUID = 1L;

	String[] roleName;
	String unchecked;
	EjbMethod[] method;

	public String[] getRoleName()
	{
		return roleName;
	}

	public void setRoleName(String[] roleName)
	{
		this.roleName = roleName;
	}

	public String getUnchecked()
	{
		return unchecked;
	}

	public void setUnchecked(String unchecked)
	{
		this.unchecked = unchecked;
	}

	public EjbMethod[] getMethod()
	{
		return method;
	}

	public void setMethod(EjbMethod[] method)
	{
		this.method = method;
	}
}
