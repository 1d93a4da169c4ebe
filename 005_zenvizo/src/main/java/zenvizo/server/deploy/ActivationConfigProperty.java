package zenvizo.server.deploy;

import java.io.Serializable;

public class ActivationConfigProperty implements Serializable
{
	private static final long serialVersionUID = 1L;

	String activationConfigPropertyName;
	String activationConfigPropertyValue;

	public String getActivationConfigPropertyName()
	{
		return activationConfigPropertyName;
	}

	public void setActivationConfigPropertyName(String activationConfigPropertyName)
	{
		this.activationConfigPropertyName = activationConfigPropertyName;
	}

	public String getActivationConfigPropertyValue()
	{
		return activationConfigPropertyValue;
	}

	public void setActivationConfigPropertyValue(String activationConfigPropertyValue)
	{
		this.activationConfigPropertyValue = activationConfigPropertyValue;
	}

	/**
	 * The value of the property named name in props, or null.
	 */
	public static Object getValue(String name, ActivationConfigProperty[] props)
	{
		if (props == null || name == null) return null;
		for (int i = 0; i < props.length; i++)
			if (props[i] != null && name.equals(props[i].getActivationConfigPropertyName()))
				return props[i].getActivationConfigPropertyValue();
		return null;
	}
}
