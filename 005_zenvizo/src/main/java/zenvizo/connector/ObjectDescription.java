package zenvizo.connector;

import java.io.Serializable;

/**
 * A property of an object record: its name, type and accessors.
 */
public class ObjectDescription implements Serializable
{
	private static final long serialVersionUID = 1L;

	String name;
	String javaType;
	String getterName;
	String setterName;
	boolean byReference;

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

	public String getGetterName()
	{
		return getterName;
	}

	public void setGetterName(String getterName)
	{
		this.getterName = getterName;
	}

	public String getSetterName()
	{
		return setterName;
	}

	public void setSetterName(String setterName)
	{
		this.setterName = setterName;
	}

	public boolean getByReference()
	{
		return byReference;
	}

	public void setByReference(boolean byReference)
	{
		this.byReference = byReference;
	}
}
