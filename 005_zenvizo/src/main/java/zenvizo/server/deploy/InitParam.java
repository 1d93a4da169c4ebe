package zenvizo.server.deploy;

import java.io.Serializable;

public class InitParam implements Serializable
{
	private static final long serialVersionUID = 1L;

	String description;
	String paramName;
	String paramValue;

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getParamName()
	{
		return paramName;
	}

	public void setParamName(String paramName)
	{
		this.paramName = paramName;
	}

	public String getParamValue()
	{
		return paramValue;
	}

	public void setParamValue(String paramValue)
	{
		this.paramValue = paramValue;
	}
}
