package zenvizo.connector;

import java.io.Serializable;

/**
 * The types of the values of an ACP record (the parameter types of the method called).
 */
public class AcpMetaData implements Serializable
{
	private static final long serialVersionUID = 1L;

	String[] types;

	public String[] getTypes()
	{
		return types;
	}

	public void setTypes(String[] types)
	{
		this.types = types;
	}
}
