package zenvizo.jms.server;

import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.CompletionListener;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.IllegalStateException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueSender;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

import zenvizo.jms.FSBytesMessage;
import zenvizo.jms.FSMessage;
import zenvizo.jms.FSObjectMessage;
import zenvizo.jms.FSTextMessage;

/** Sends messages into the folder of a queue, or into the subscription folders of a topic. */
public class FSMessageProducer implements QueueSender, TopicPublisher
{
	final FSSession session;
	final FSDestination destination;
	boolean disableMessageID;
	boolean disableMessageTimestamp;
	int deliveryMode = DeliveryMode.PERSISTENT;
	int priority = Message.DEFAULT_PRIORITY;
	long timeToLive;
	long deliveryDelay;
	boolean closed;

	FSMessageProducer(FSSession session, FSDestination destination) {
		this.session = session;
		this.destination = destination;
	}

	public void setDisableMessageID(boolean b) { disableMessageID = b; }
	public boolean getDisableMessageID() { return disableMessageID; }
	public void setDisableMessageTimestamp(boolean b) { disableMessageTimestamp = b; }
	public boolean getDisableMessageTimestamp() { return disableMessageTimestamp; }
	public void setDeliveryMode(int m) { deliveryMode = m; }
	public int getDeliveryMode() { return deliveryMode; }
	public void setPriority(int p) { priority = p; }
	public int getPriority() { return priority; }
	public void setTimeToLive(long t) { timeToLive = t; }
	public long getTimeToLive() { return timeToLive; }
	public void setDeliveryDelay(long d) { deliveryDelay = d; }
	public long getDeliveryDelay() { return deliveryDelay; }
	public Destination getDestination() { return destination; }
	public Queue getQueue() { return destination instanceof Queue ? (Queue) destination : null; }
	public Topic getTopic() { return destination instanceof Topic ? (Topic) destination : null; }

	public void close() {
		closed = true;
	}

	public void send(Message m) throws JMSException { send(destination, m, deliveryMode, priority, timeToLive); }
	public void send(Message m, int mode, int prio, long ttl) throws JMSException { send(destination, m, mode, prio, ttl); }
	public void send(Destination d, Message m) throws JMSException { send(d, m, deliveryMode, priority, timeToLive); }
	public void send(Queue q, Message m) throws JMSException { send((Destination) q, m, deliveryMode, priority, timeToLive); }
	public void send(Queue q, Message m, int mode, int prio, long ttl) throws JMSException { send((Destination) q, m, mode, prio, ttl); }
	public void publish(Message m) throws JMSException { send(destination, m, deliveryMode, priority, timeToLive); }
	public void publish(Message m, int mode, int prio, long ttl) throws JMSException { send(destination, m, mode, prio, ttl); }
	public void publish(Topic t, Message m) throws JMSException { send(t, m, deliveryMode, priority, timeToLive); }
	public void publish(Topic t, Message m, int mode, int prio, long ttl) throws JMSException { send(t, m, mode, prio, ttl); }

	public void send(Message m, CompletionListener l) throws JMSException { send(destination, m, deliveryMode, priority, timeToLive, l); }
	public void send(Message m, int mode, int prio, long ttl, CompletionListener l) throws JMSException { send(destination, m, mode, prio, ttl, l); }
	public void send(Destination d, Message m, CompletionListener l) throws JMSException { send(d, m, deliveryMode, priority, timeToLive, l); }

	public void send(Destination d, Message m, int mode, int prio, long ttl, CompletionListener l) throws JMSException {
		try {
			send(d, m, mode, prio, ttl);
		}
		catch (JMSException e) {
			l.onException(m, e);
			return;
		}
		l.onCompletion(m);
	}

	public void send(Destination d, Message m, int mode, int prio, long ttl) throws JMSException {
		if (closed)
			throw new IllegalStateException("producer closed");
		session.checkOpen();
		FSDestination dest = session.check(d);
		if (dest == null)
			throw new InvalidDestinationException("no destination");
		FSMessage fm = toFS(m);
		long now = System.currentTimeMillis();
		fm.setJMSTimestamp(disableMessageTimestamp ? 0 : now);
		fm.setJMSDeliveryMode(mode);
		fm.setJMSPriority(prio);
		fm.setJMSExpiration(ttl > 0 ? now + ttl : 0);
		fm.setJMSDeliveryTime(now + deliveryDelay);
		if (dest instanceof FSTopic) {
			for (FSStore s : session.broker().getSubscriptions((FSTopic) dest)) {
				String name = s.put(fm, session.transacted);
				if (session.transacted)
					session.sent(s, name);
			}
			fm.setJMSDestination(dest);
		}
		else {
			FSStore s = session.broker().getStore(dest);
			String name = s.put(fm, session.transacted);
			if (session.transacted)
				session.sent(s, name);
		}
		if (fm != m) {
			m.setJMSMessageID(fm.getJMSMessageID());
			m.setJMSTimestamp(fm.getJMSTimestamp());
			m.setJMSDestination(dest);
			m.setJMSExpiration(fm.getJMSExpiration());
		}
	}

	/** the JeeFS copy of a message of another provider */
	static FSMessage toFS(Message m) throws JMSException {
		if (m instanceof FSMessage)
			return (FSMessage) m;
		FSMessage fm;
		if (m instanceof TextMessage)
			fm = new FSTextMessage(((TextMessage) m).getText());
		else if (m instanceof ObjectMessage) {
			fm = new FSObjectMessage();
			((FSObjectMessage) fm).setObject(((ObjectMessage) m).getObject());
		}
		else if (m instanceof BytesMessage) {
			BytesMessage bm = (BytesMessage) m;
			bm.reset();
			byte [] b = new byte[(int) bm.getBodyLength()];
			bm.readBytes(b);
			fm = new FSBytesMessage();
			((FSBytesMessage) fm).writeBytes(b);
		}
		else
			throw new JMSException("cannot send a " + m.getClass().getName());
		fm.setJMSCorrelationID(m.getJMSCorrelationID());
		fm.setJMSReplyTo(m.getJMSReplyTo());
		fm.setJMSType(m.getJMSType());
		for (Enumeration<?> en = m.getPropertyNames(); en.hasMoreElements(); ) {
			String n = (String) en.nextElement();
			fm.setObjectProperty(n, m.getObjectProperty(n));
		}
		return fm;
	}
}
