package zenvizo.server.deploy;

import java.io.Serializable;

public class EnvEntry implements Serializable
{
	private static final long serialVersionUID = 1L;

	String description;
	String envEntryName;
	String envEntryType;
	String envEntryValue;

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getEnvEntryName()
	{
		return envEntryName;
	}

	public void setEnvEntryName(String envEntryName)
	{
		this.envEntryName = envEntryName;
	}

	public String getEnvEntryType()
	{
		return envEntryType;
	}

	public void setEnvEntryType(String envEntryType)
	{
		this.envEntryType = envEntryType;
	}

	public String getEnvEntryValue()
	{
		return envEntryValue;
	}

	public void setEnvEntryValue(String envEntryValue)
	{
		this.envEntryValue = envEntryValue;
	}
}
