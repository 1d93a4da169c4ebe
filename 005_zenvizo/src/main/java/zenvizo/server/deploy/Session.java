package zenvizo.server.deploy;

import zenvizo.util.XmlTransient;

public class Session extends Bean
{
	private static final long serialVersionUID = 1L;

	String sessionType;
	String transactionType;
	String serviceEndpoint;

	public String getSessionType()
	{
		return sessionType;
	}

	public void setSessionType(String sessionType)
	{
		this.sessionType = sessionType;
	}

	public String getTransactionType()
	{
		return transactionType;
	}

	public void setTransactionType(String transactionType)
	{
		this.transactionType = transactionType;
	}

	public String getServiceEndpoint()
	{
		return serviceEndpoint;
	}

	public void setServiceEndpoint(String serviceEndpoint)
	{
		this.serviceEndpoint = serviceEndpoint;
	}

	@XmlTransient("derived from session-type")
	public boolean isStateless()
	{
		return "Stateless".equalsIgnoreCase(sessionType);
	}
}
