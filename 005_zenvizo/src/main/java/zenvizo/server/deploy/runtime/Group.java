package zenvizo.server.deploy.runtime;

import java.io.Serializable;

public class Group implements Serializable
{
	private static final long serialVersionUID = 1L;

	String name;
	String description;
	String[] member;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String[] getMember()
	{
		return member;
	}

	public void setMember(String[] member)
	{
		this.member = member;
	}

	public boolean hasMember(String name)
	{
		if (member == null || name == null) return false;
		for (int i = 0; i < member.length; i++)
			if (name.equals(member[i])) return true;
		return false;
	}

	public void addMember(String name)
	{
		if (hasMember(name)) return;
		int n = member == null ? 0 : member.length;
		String[] a = new String[n + 1];
		if (n > 0) System.arraycopy(member, 0, a, 0, n);
		a[n] = name;
		member = a;
	}

	public void removeMember(String name)
	{
		if (!hasMember(name)) return;
		String[] a = new String[member.length - 1];
		int j = 0;
		for (int i = 0; i < member.length; i++)
			if (!name.equals(member[i])) a[j++] = member[i];
		member = a;
	}
}
