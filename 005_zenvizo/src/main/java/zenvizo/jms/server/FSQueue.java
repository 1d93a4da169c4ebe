package zenvizo.jms.server;

import javax.jms.Queue;

/** A JeeFS queue: each message goes to one consumer. */
public class FSQueue extends FSDestination implements Queue
{
	private static final long serialVersionUID = 1L;

	public FSQueue(String name) {
		super(name);
	}

	public String getQueueName() {
		return name;
	}

	@Override
	public String toURI() {
		return "queue:" + name;
	}
}
