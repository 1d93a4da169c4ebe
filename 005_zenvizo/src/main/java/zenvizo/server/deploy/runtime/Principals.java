package zenvizo.server.deploy.runtime;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.util.XmlTransient;

/**
 * principals.xml: users, groups and roles.
 */
public class Principals implements Serializable
{
	private static final long serialVersionUID = 1L;

	String path;
	User[] user;
	Group[] group;
	RoleMap[] role;

	@XmlTransient("not written to the descriptor")
	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public User[] getUser()
	{
		return user;
	}

	public void setUser(User[] user)
	{
		this.user = user;
	}

	public Group[] getGroup()
	{
		return group;
	}

	public void setGroup(Group[] group)
	{
		this.group = group;
	}

	public RoleMap[] getRole()
	{
		return role;
	}

	public void setRole(RoleMap[] role)
	{
		this.role = role;
	}

	public User getUser(String name)
	{
		if (user == null || name == null) return null;
		for (int i = 0; i < user.length; i++)
			if (user[i] != null && name.equals(user[i].getName())) return user[i];
		return null;
	}

	public Group getGroup(String name)
	{
		if (group == null || name == null) return null;
		for (int i = 0; i < group.length; i++)
			if (group[i] != null && name.equals(group[i].getName())) return group[i];
		return null;
	}

	public RoleMap getRole(String roleName)
	{
		if (role == null || roleName == null) return null;
		for (int i = 0; i < role.length; i++)
			if (role[i] != null && roleName.equals(role[i].getRoleName())) return role[i];
		return null;
	}

	/**
	 * Adds the user, replacing one of the same name.
	 */
	public void add(User u)
	{
		removeUser(u.getName());
		int n = user == null ? 0 : user.length;
		User[] a = new User[n + 1];
		if (n > 0) System.arraycopy(user, 0, a, 0, n);
		a[n] = u;
		user = a;
	}

	/**
	 * Adds the group, replacing one of the same name.
	 */
	public void add(Group g)
	{
		Group old = getGroup(g.getName());
		int n = group == null ? 0 : group.length;
		if (old != null)
		{
			for (int i = 0; i < n; i++) if (group[i] == old) group[i] = g;
			return;
		}
		Group[] a = new Group[n + 1];
		if (n > 0) System.arraycopy(group, 0, a, 0, n);
		a[n] = g;
		group = a;
	}

	public User removeUser(String name)
	{
		User u = getUser(name);
		if (u == null) return null;
		User[] a = new User[user.length - 1];
		int j = 0;
		for (int i = 0; i < user.length; i++) if (user[i] != u) a[j++] = user[i];
		user = a;
		return u;
	}

	/**
	 * Reads the principals.xml at path into this bean; save() writes it back there (a bean read
	 * otherwise is saved to ${zenvizo.base}/conf/principals.xml, as Resources does).
	 */
	public void load(String path) throws IOException
	{
		this.path = path;
		user = null;
		group = null;
		role = null;
		DeployDescriptor.fromXml(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"), this);
	}

	public void save() throws IOException
	{
		if (path == null) path = System.getProperty("zenvizo.base") + File.separator + "conf" + File.separator + "principals.xml";
		DeployDescriptor.save(new File(path), this);
	}
}
