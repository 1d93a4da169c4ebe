package zenvizo.server.deploy;


/**
 * ra.xml: a resource adapter module.
 */
public class Connector extends Jar
{
	private static final long serialVersionUID = 1L;

	String description;
	String displayName;
	String vendorName;
	String eisType;
	String resourceadapterVersion;
	Resourceadapter resourceadapter;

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

	public String getVendorName()
	{
		return vendorName;
	}

	public void setVendorName(String vendorName)
	{
		this.vendorName = vendorName;
	}

	public String getEisType()
	{
		return eisType;
	}

	public void setEisType(String eisType)
	{
		this.eisType = eisType;
	}

	public String getResourceadapterVersion()
	{
		return resourceadapterVersion;
	}

	public void setResourceadapterVersion(String resourceadapterVersion)
	{
		this.resourceadapterVersion = resourceadapterVersion;
	}

	public Resourceadapter getResourceadapter()
	{
		return resourceadapter;
	}

	public void setResourceadapter(Resourceadapter resourceadapter)
	{
		this.resourceadapter = resourceadapter;
	}
}
