package zenvizo.server.deploy.runtime;

import java.io.Serializable;

public class MailConfig implements Serializable
{
	private static final long serialVersionUID = 1L;

	String mailHost;
	String mailFrom;

	public String getMailHost()
	{
		return mailHost;
	}

	public void setMailHost(String mailHost)
	{
		this.mailHost = mailHost;
	}

	public String getMailFrom()
	{
		return mailFrom;
	}

	public void setMailFrom(String mailFrom)
	{
		this.mailFrom = mailFrom;
	}
}
