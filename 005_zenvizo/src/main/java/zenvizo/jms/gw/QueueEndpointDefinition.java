package zenvizo.jms.gw;

/** A gateway side that is a JeeFS queue of the broker. */
public class QueueEndpointDefinition extends EndpointDefinition
{
	private static final long serialVersionUID = 1L;

	String queueName;

	public String getQueueName() { return queueName; }
	public void setQueueName(String name) { queueName = name; }

	@Override
	public String getUrl() {
		return super.getUrl() != null ? super.getUrl() : "queue:" + queueName;
	}
}
