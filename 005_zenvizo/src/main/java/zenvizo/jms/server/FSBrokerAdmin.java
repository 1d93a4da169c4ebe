package zenvizo.jms.server;

import java.util.Map;
import java.util.TreeMap;

import javax.jms.Queue;
import javax.jms.Topic;

import zenvizo.jms.server.conf.QueueDefinition;

/** The administration of the broker: destinations and the number of messages waiting in them. */
public class FSBrokerAdmin
{
	final FSBroker broker;

	FSBrokerAdmin(FSBroker broker) {
		this.broker = broker;
	}

	/** the number of messages waiting in each queue (configured or used), by queue name */
	public Map<String, Integer> getEntriesNumber() {
		TreeMap<String, Integer> m = new TreeMap<String, Integer>();
		QueueDefinition [] q = broker.getConfig().getQueueDefinition();
		for (int i = 0; q != null && i < q.length; i++)
			broker.getQueueStore(q[i].getName());
		synchronized (broker) {
			for (FSStore s : broker.stores.values())
				if (s.getDestination() instanceof FSQueue)
					m.put(s.getDestination().getName(), s.size());
		}
		return m;
	}

	public Queue createQueue(String name) {
		broker.getStore(new FSQueue(name));
		return broker.createQueue(name);
	}

	public Topic createTopic(String name) {
		return broker.createTopic(name);
	}
}
