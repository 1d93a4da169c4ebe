package zenvizo.server.deploy;

import java.io.Serializable;

public class OutboundResourceadapter implements Serializable
{
	private static final long serialVersionUID = 1L;

	ConnectionDefinition[] connectionDefinition;
	String transactionSupport;
	AuthenticationMechanism[] authenticationMechanism;
	boolean reauthenticationSupport;

	public ConnectionDefinition[] getConnectionDefinition()
	{
		return connectionDefinition;
	}

	public void setConnectionDefinition(ConnectionDefinition[] connectionDefinition)
	{
		this.connectionDefinition = connectionDefinition;
	}

	public String getTransactionSupport()
	{
		return transactionSupport;
	}

	public void setTransactionSupport(String transactionSupport)
	{
		this.transactionSupport = transactionSupport;
	}

	public AuthenticationMechanism[] getAuthenticationMechanism()
	{
		return authenticationMechanism;
	}

	public void setAuthenticationMechanism(AuthenticationMechanism[] authenticationMechanism)
	{
		this.authenticationMechanism = authenticationMechanism;
	}

	public boolean isReauthenticationSupport()
	{
		return reauthenticationSupport;
	}

	public void setReauthenticationSupport(boolean reauthenticationSupport)
	{
		this.reauthenticationSupport = reauthenticationSupport;
	}
}
