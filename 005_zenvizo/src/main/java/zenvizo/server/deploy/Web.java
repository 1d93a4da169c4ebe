package zenvizo.server.deploy;

import java.io.Serializable;

public class Web implements Serializable
{
	private static final long serialVersionUID = 1L;

	String webUri;
	String contextRoot;

	public String getWebUri()
	{
		return webUri;
	}

	public void setWebUri(String webUri)
	{
		this.webUri = webUri;
	}

	public String getContextRoot()
	{
		return contextRoot;
	}

	public void setContextRoot(String contextRoot)
	{
		this.contextRoot = contextRoot;
	}
}
