package zenvizo.server.deploy.runtime;

import java.io.Serializable;

public class ResourcePrincipal implements Serializable
{
	private static final long serialVersionUID = 1L;

	String user;
	String password;
	String encryptedPassword;

	public String getUser()
	{
		return user;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getEncryptedPassword()
	{
		return encryptedPassword;
	}

	public void setEncryptedPassword(String encryptedPassword)
	{
		this.encryptedPassword = encryptedPassword;
	}
}
