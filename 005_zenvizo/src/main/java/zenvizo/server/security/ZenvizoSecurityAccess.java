package zenvizo.server.security;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import zenvizo.server.deploy.runtime.Group;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.RoleMap;
import zenvizo.server.deploy.runtime.User;

/**
 * The server's security, on the users, groups and roles of conf/principals.xml: login, and who
 * belongs to which group and role. A role is held by the users and groups its role map names; a
 * group without role map is a role of its own name.
 */
public class ZenvizoSecurityAccess
{
	volatile Principals principals;

	public ZenvizoSecurityAccess(Principals principals)
	{
		this.principals = principals;
	}

	/** Takes the principals read again from principals.xml. */
	public void setPrincipals(Principals principals)
	{
		this.principals = principals;
	}

	/** True if the user exists and the password is his (clear, or ciphered in principals.xml). */
	public boolean login(String name, String password)
	{
		User user = getUser(name);
		return user != null && user.passwordMatch(password);
	}

	public User getUser(String name)
	{
		return name == null ? null : principals.getUser(name);
	}

	/** The names of all users. */
	public String[] getUsers()
	{
		List<String> names = new ArrayList<String>();
		User[] users = principals.getUser();
		for (int i = 0; users != null && i < users.length; i++)
		{
			names.add(users[i].getName());
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * The names of the users holding the role.
	 * 
	 * @throws IllegalStateException if no role map nor group has that name
	 */
	public String[] getUsers(String role)
	{
		Set<String> names = new LinkedHashSet<String>();
		RoleMap map = principals.getRole(role);
		String[] groups;
		if (map != null)
		{
			add(names, map.getUser());
			groups = map.getGroup();
		}
		else if (principals.getGroup(role) != null)
		{
			groups = new String[] { role };
		}
		else
		{
			throw new IllegalStateException("unknown role " + role);
		}
		for (int i = 0; groups != null && i < groups.length; i++)
		{
			Group g = principals.getGroup(groups[i]);
			if (g != null)
			{
				add(names, g.getMember());
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/** The names of the groups the user is a member of. */
	public String[] getGroups(String user)
	{
		List<String> names = new ArrayList<String>();
		Group[] groups = principals.getGroup();
		for (int i = 0; groups != null && i < groups.length; i++)
		{
			if (groups[i].hasMember(user))
			{
				names.add(groups[i].getName());
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/** The roles the user holds, directly or through his groups. */
	public String[] getRoles(String user)
	{
		Set<String> roles = new LinkedHashSet<String>();
		String[] groups = getGroups(user);
		RoleMap[] maps = principals.getRole();
		for (int i = 0; maps != null && i < maps.length; i++)
		{
			if (contains(maps[i].getUser(), user))
			{
				roles.add(maps[i].getRoleName());
			}
			for (String g : groups)
			{
				if (contains(maps[i].getGroup(), g))
				{
					roles.add(maps[i].getRoleName());
				}
			}
		}
		for (String g : groups)
		{
			if (principals.getRole(g) == null)
			{
				roles.add(g);
			}
		}
		return roles.toArray(new String[roles.size()]);
	}

	private static void add(Set<String> set, String[] names)
	{
		for (int i = 0; names != null && i < names.length; i++)
		{
			set.add(names[i]);
		}
	}

	private static boolean contains(String[] names, String name)
	{
		for (int i = 0; names != null && i < names.length; i++)
		{
			if (names[i].equals(name))
			{
				return true;
			}
		}
		return false;
	}
}
