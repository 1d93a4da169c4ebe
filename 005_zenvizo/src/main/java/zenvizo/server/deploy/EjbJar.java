package zenvizo.server.deploy;


/**
 * ejb-jar.xml: the enterprise beans of a module and their assembly.
 */
public class EjbJar extends Jar
{
	private static final long serialVersionUID = 1L;

	String description;
	String displayName;
	EnterpriseBeans enterpriseBeans;
	AssemblyDescriptor assemblyDescriptor;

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

	public EnterpriseBeans getEnterpriseBeans()
	{
		return enterpriseBeans;
	}

	public void setEnterpriseBeans(EnterpriseBeans enterpriseBeans)
	{
		this.enterpriseBeans = enterpriseBeans;
	}

	public AssemblyDescriptor getAssemblyDescriptor()
	{
		return assemblyDescriptor;
	}

	public void setAssemblyDescriptor(AssemblyDescriptor assemblyDescriptor)
	{
		this.assemblyDescriptor = assemblyDescriptor;
	}

	/**
	 * The session, entity or message-driven bean named ejbName, or null.
	 */
	public Bean getEjb(String ejbName)
	{
		if (enterpriseBeans == null || ejbName == null) return null;
		Bean[][] all = { enterpriseBeans.getSession(), enterpriseBeans.getEntity(), enterpriseBeans.getMessageDriven() };
		for (int i = 0; i < all.length; i++)
		{
			if (all[i] == null) continue;
			for (int j = 0; j < all[i].length; j++)
				if (all[i][j] != null && ejbName.equals(all[i][j].getEjbName())) return all[i][j];
		}
		return null;
	}
}
