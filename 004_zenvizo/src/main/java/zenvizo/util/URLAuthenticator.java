package zenvizo.util;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers the password requests of URL connections with the user and password taken from a
 * URL's user information.
 */
public class URLAuthenticator extends Authenticator
{
	private final String user;
	private final String password;

	public URLAuthenticator(String user, String password) {
		this.user = user;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, password == null ? new char[0] : password.toCharArray());
	}
}
