package zenvizo.jms.server;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/** Receives the messages of a queue folder, or of a topic subscription folder. */
public class FSMessageConsumer implements QueueReceiver, TopicSubscriber
{
	final FSSession session;
	final FSDestination destination;
	final FSStore store;
	/** a subscription that ends with the consumer */
	final boolean temporary;
	final boolean noLocal;
	final FSSelector selector;
	volatile MessageListener listener;
	volatile boolean closed;

	FSMessageConsumer(FSSession session, FSDestination destination, FSStore store, boolean temporary, boolean noLocal, FSSelector selector) {
		this.session = session;
		this.selector = selector;
		this.destination = destination;
		this.store = store;
		this.temporary = temporary;
		this.noLocal = noLocal;
	}

	public String getMessageSelector() { return selector == null ? null : selector.toString(); }
	public MessageListener getMessageListener() { return listener; }

	public void setMessageListener(MessageListener l) throws JMSException {
		session.checkOpen();
		listener = l;
		session.startDelivery();
	}

	public Message receive() throws JMSException {
		return session.receive(this, 0);
	}

	public Message receive(long timeout) throws JMSException {
		return session.receive(this, timeout <= 0 ? 0 : timeout);
	}

	public Message receiveNoWait() throws JMSException {
		return session.receive(this, -1);
	}

	public void close() throws JMSException {
		if (closed)
			return;
		closed = true;
		listener = null;
		store.signal();
		session.consumers.remove(this);
		if (temporary)
			session.broker().unsubscribe((FSTopic) destination, store);
	}

	public Queue getQueue() { return destination instanceof Queue ? (Queue) destination : null; }
	public Topic getTopic() { return destination instanceof Topic ? (Topic) destination : null; }
	public boolean getNoLocal() { return noLocal; }
}
