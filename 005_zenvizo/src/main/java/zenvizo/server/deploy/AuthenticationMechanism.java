package zenvizo.server.deploy;

import java.io.Serializable;

public class AuthenticationMechanism implements Serializable
{
	private static final long serialVersionUID = 1L;

	String authenticationMechanismType;
	String credentialInterface;

	public String getAuthenticationMechanismType()
	{
		return authenticationMechanismType;
	}

	public void setAuthenticationMechanismType(String authenticationMechanismType)
	{
		this.authenticationMechanismType = authenticationMechanismType;
	}

	public String getCredentialInterface()
	{
		return credentialInterface;
	}

	public void setCredentialInterface(String credentialInterface)
	{
		this.credentialInterface = credentialInterface;
	}
}
