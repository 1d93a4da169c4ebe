package zenvizo.server.deploy;


public class Entity extends Bean
{
	private static final long serialVersionUID = 1L;

	String persistenceType;
	String primKeyClass;
	boolean reentrant;

	public String getPersistenceType()
	{
		return persistenceType;
	}

	public void setPersistenceType(String persistenceType)
	{
		this.persistenceType = persistenceType;
	}

	public String getPrimKeyClass()
	{
		return primKeyClass;
	}

	public void setPrimKeyClass(String primKeyClass)
	{
		this.primKeyClass = primKeyClass;
	}

	public boolean isReentrant()
	{
		return reentrant;
	}

	public void setReentrant(boolean reentrant)
	{
		this.reentrant = reentrant;
	}
}
