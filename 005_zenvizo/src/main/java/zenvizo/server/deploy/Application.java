package zenvizo.server.deploy;

import java.io.Serializable;

/**
 * application.xml: the modules of an enterprise application.
 */
public class Application implements Serializable
{
	private static final long serialVersionUID = 1L;

	String description;
	String displayName;
	Module[] module;

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public Module[] getModule()
	{
		return module;
	}

	public void setModule(Module[] module)
	{
		this.module = module;
	}
}
