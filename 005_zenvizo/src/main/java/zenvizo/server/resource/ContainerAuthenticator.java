package zenvizo.server.resource;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Mail authenticator of the server's mail sessions: answers the user and password of the SMTP
 * resource.
 */
public class ContainerAuthenticator extends Authenticator
{
	final String user;
	final String password;

	public ContainerAuthenticator(String user, String password)
	{
		this.user = user;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication()
	{
		return new PasswordAuthentication(user, password);
	}
}
