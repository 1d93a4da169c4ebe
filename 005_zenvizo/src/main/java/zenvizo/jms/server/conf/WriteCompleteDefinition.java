package zenvizo.jms.server.conf;

import java.io.Serializable;

import zenvizo.server.deploy.ConfigProperty;

/**
 * What runs after a gateway has written a message of the queue to its destination: className,
 * a zenvizo.jms.gw.GatewayWriteComplete (given the FTP client and the remote name, for instance
 * zenvizo.jms.FtpWriteCompleteImpl) or a zenvizo.jms.filter.MessageProcessed (given the file),
 * configured by its configProperty (backupDirectory, and the trigger* of the backups' cleanup).
 */
public class WriteCompleteDefinition implements Serializable
{
	private static final long serialVersionUID = 1L;

	String className;
	ConfigProperty [] configProperty;

	public String getClassName() { return className; }
	public void setClassName(String className) { this.className = className; }
	public ConfigProperty [] getConfigProperty() { return configProperty; }
	public void setConfigProperty(ConfigProperty [] cp) { configProperty = cp; }
}
