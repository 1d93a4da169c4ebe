package zenvizo.server.deploy.runtime;

import java.io.Serializable;
import zenvizo.server.deploy.ConfigProperty;

/**
 * The RMI registry of the server (portNumber, url ...).
 */
public class RmiObjectRegistry implements Serializable
{
	private static final long serialVersionUID = 1L;

	ConfigProperty[] configProperty;

	public ConfigProperty[] getConfigProperty()
	{
		return configProperty;
	}

	public void setConfigProperty(ConfigProperty[] configProperty)
	{
		this.configProperty = configProperty;
	}
}
