package zenvizo.server.deploy;

import java.io.Serializable;

public class SecurityRole implements Serializable
{
	private static final long serialVersionUID = 1L;

	String description;
	String roleName;

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getRoleName()
	{
		return roleName;
	}

	public void setRoleName(String roleName)
	{
		this.roleName = roleName;
	}
}
