package zenvizo.server.deploy.runtime;

import java.io.Serializable;

/**
 * A role and the groups and users that hold it.
 */
public class RoleMap implements Serializable
{
	private static final long serialVersionUID = 1L;

	String roleName;
	String[] group;
	String[] user;

	public String getRoleName()
	{
		return roleName;
	}

	public void setRoleName(String roleName)
	{
		this.roleName = roleName;
	}

	public String[] getGroup()
	{
		return group;
	}

	public void setGroup(String[] group)
	{
		this.group = group;
	}

	public String[] getUser()
	{
		return user;
	}

	public void setUser(String[] user)
	{
		this.user = user;
	}
}
