package zenvizo.jms.server.conf;

import java.io.Serializable;

import zenvizo.jms.gw.GatewayDefinition;

/** The JeeFS configuration, conf/jeefs.xml: its queues and its gateways. */
public class JmsServer implements Serializable
{
	private static final long serialVersionUID = 1L;

	QueueDefinition [] queueDefinition;
	GatewayDefinition [] gatewayDefinition;

	public QueueDefinition [] getQueueDefinition() { return queueDefinition; }
	public void setQueueDefinition(QueueDefinition [] q) { queueDefinition = q; }
	public GatewayDefinition [] getGatewayDefinition() { return gatewayDefinition; }
	public void setGatewayDefinition(GatewayDefinition [] g) { gatewayDefinition = g; }

	/** the queue named name, or null */
	public QueueDefinition getQueueDefinition(String name) {
		for (int i = 0; queueDefinition != null && i < queueDefinition.length; i++)
			if (queueDefinition[i].getName().equals(name))
				return queueDefinition[i];
		return null;
	}

	/** the gateway named name, or null */
	public GatewayDefinition getGatewayDefinition(String name) {
		for (int i = 0; gatewayDefinition != null && i < gatewayDefinition.length; i++)
			if (gatewayDefinition[i].getName().equals(name))
				return gatewayDefinition[i];
		return null;
	}
}
