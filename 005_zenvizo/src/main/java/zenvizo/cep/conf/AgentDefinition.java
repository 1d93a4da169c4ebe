package zenvizo.cep.conf;

import java.io.Serializable;

import zenvizo.server.deploy.ConfigProperty;

/**
 * An agent of the CEP system (conf/cep/agent/*.xml): its name, the class providing it
 * (zenvizo.cep.agent.MailAgent, TcpAgent, SqlAgent, PollRemoteDirAgent ...) and its properties.
 */
public class AgentDefinition implements Serializable
{
	private static final long serialVersionUID = 1L;

	String name, agentProviderName;
	ConfigProperty[] configProperty;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getAgentProviderName() { return agentProviderName; }
	public void setAgentProviderName(String agentProviderName) { this.agentProviderName = agentProviderName; }
	public ConfigProperty[] getConfigProperty() { return configProperty; }
	public void setConfigProperty(ConfigProperty[] configProperty) { this.configProperty = configProperty; }
}
