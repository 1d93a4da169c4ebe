package zenvizo.server.deploy;

import java.io.Serializable;

public class ResourceRef implements Serializable
{
	private static final long serialVersionUID = 1L;

	String description;
	String resRefName;
	String resType;
	String resAuth;

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getResRefName()
	{
		return resRefName;
	}

	public void setResRefName(String resRefName)
	{
		this.resRefName = resRefName;
	}

	public String getResType()
	{
		return resType;
	}

	public void setResType(String resType)
	{
		this.resType = resType;
	}

	public String getResAuth()
	{
		return resAuth;
	}

	public void setResAuth(String resAuth)
	{
		this.resAuth = resAuth;
	}
}
