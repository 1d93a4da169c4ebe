package zenvizo.connector.cci;

import java.io.Serializable;

/**
 * A field of a property record: a "name=value" line.
 */
public class PropertyField implements Serializable
{
	private static final long serialVersionUID = 1L;

	String name;
	String javaType = "java.lang.String";

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getJavaType()
	{
		return javaType;
	}

	public void setJavaType(String javaType)
	{
		this.javaType = javaType;
	}
}
