package zenvizo.server.deploy;

import java.io.Serializable;

/**
 * webservices.xml: the web service descriptions of a module.
 */
public class Webservices implements Serializable
{
	private static final long serialVersionUID = 1L;

	String description;
	String displayName;
	WebserviceDescription[] webserviceDescription;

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

	public WebserviceDescription[] getWebserviceDescription()
	{
		return webserviceDescription;
	}

	public void setWebserviceDescription(WebserviceDescription[] webserviceDescription)
	{
		this.webserviceDescription = webserviceDescription;
	}

	public void addWebserviceDescription(WebserviceDescription wd)
	{
		int n = webserviceDescription == null ? 0 : webserviceDescription.length;
		WebserviceDescription[] a = new WebserviceDescription[n + 1];
		if (n > 0) System.arraycopy(webserviceDescription, 0, a, 0, n);
		a[n] = wd;
		webserviceDescription = a;
	}
}
