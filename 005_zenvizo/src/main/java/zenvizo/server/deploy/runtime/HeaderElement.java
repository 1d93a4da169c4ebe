package zenvizo.server.deploy.runtime;

import java.io.Serializable;

public class HeaderElement implements Serializable
{
	private static final long serialVersionUID = 1L;

	String name;
	String prefix;
	String value;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
}
