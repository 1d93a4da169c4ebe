package zenvizo.server.deploy.runtime;

import java.io.Serializable;

/** A port plug-in declared in resources.xml (port-plugin): its identifier and the name shown for it. */
public class PortPlugin implements Serializable
{
	private static final long serialVersionUID = 1L;

	String identifier;
	String displayName;

	public String getIdentifier()
	{
		return identifier;
	}

	public void setIdentifier(String identifier)
	{
		this.identifier = identifier;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}
}
