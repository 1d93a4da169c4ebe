package zenvizo.jms.server;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.IllegalStateException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import zenvizo.jms.FSBytesMessage;
import zenvizo.jms.FSMessage;
import zenvizo.jms.FSObjectMessage;
import zenvizo.jms.FSStreamMessage;
import zenvizo.jms.FSTextMessage;

/**
 * A JeeFS session: sends go into the destination folders, receives claim messages there; the
 * acknowledgement (auto, client or transaction) deletes the claimed messages, a recover or a
 * rollback releases them. Listeners are called by one delivery thread per session.
 */
public class FSSession implements QueueSession, TopicSession, FSMessage.Acknowledger
{
	static final long POLL = 250;

	final FSConnection connection;
	final boolean transacted;
	final int ackMode;
	volatile boolean closed;
	final List<FSMessageConsumer> consumers = new CopyOnWriteArrayList<FSMessageConsumer>();
	final List<FSMessageProducer> producers = new CopyOnWriteArrayList<FSMessageProducer>();
	/** claimed messages not acknowledged yet: store and name */
	final List<Object []> unacked = new ArrayList<Object []>();
	/** messages sent in the current transaction */
	final List<Object []> pending = new ArrayList<Object []>();
	MessageListener sessionListener;
	Thread deliveryThread;

	FSSession(FSConnection connection, boolean transacted, int ackMode) {
		this.connection = connection;
		this.transacted = transacted;
		this.ackMode = transacted ? Session.SESSION_TRANSACTED : ackMode;
	}

	static JMSException toJMS(Exception e) {
		JMSException x = new JMSException(e.toString());
		x.setLinkedException(e);
		x.initCause(e);
		return x;
	}

	void checkOpen() throws JMSException {
		if (closed)
			throw new IllegalStateException("session closed");
	}

	FSBroker broker() {
		return connection.broker;
	}

	// ------------------------------------------------------------------ messages

	public BytesMessage createBytesMessage() throws JMSException { checkOpen(); return new FSBytesMessage(); }
	public StreamMessage createStreamMessage() throws JMSException { checkOpen(); return new FSStreamMessage(); }
	public TextMessage createTextMessage() throws JMSException { checkOpen(); return new FSTextMessage(); }
	public TextMessage createTextMessage(String text) throws JMSException { checkOpen(); return new FSTextMessage(text); }
	public ObjectMessage createObjectMessage() throws JMSException { checkOpen(); return new FSObjectMessage(); }

	public ObjectMessage createObjectMessage(Serializable o) throws JMSException {
		FSObjectMessage m = new FSObjectMessage();
		m.setObject(o);
		return m;
	}

	/** a message with headers and properties only */
	public Message createMessage() throws JMSException {
		checkOpen();
		return new FSTextMessage();
	}

	public MapMessage createMapMessage() throws JMSException {
		throw new JMSException("JeeFS has no map messages");
	}

	// ------------------------------------------------------------------ transactions and acknowledgement

	public boolean getTransacted() { return transacted; }
	public int getAcknowledgeMode() { return ackMode; }

	/** a message was received: acknowledged at once in the auto modes */
	void delivered(FSStore store, FSMessage m) {
		m.setAcknowledger(this);
		synchronized (unacked) {
			unacked.add(new Object [] { store, m.getStoreName() });
		}
	}

	void autoAcknowledge() {
		if (autoMode())
			acknowledgeAll();
	}

	void acknowledgeAll() {
		synchronized (unacked) {
			for (Object [] o : unacked)
				((FSStore) o[0]).acknowledge((String) o[1]);
			unacked.clear();
		}
	}

	void releaseAll() {
		synchronized (unacked) {
			for (Object [] o : unacked)
				((FSStore) o[0]).release((String) o[1]);
			unacked.clear();
		}
	}

	/** Message.acknowledge(): every message received by this session so far */
	public void acknowledge() throws JMSException {
		checkOpen();
		if (ackMode == Session.CLIENT_ACKNOWLEDGE)
			acknowledgeAll();
	}

	void sent(FSStore store, String name) {
		synchronized (pending) {
			pending.add(new Object [] { store, name });
		}
	}

	public void commit() throws JMSException {
		checkOpen();
		if (!transacted)
			throw new IllegalStateException("session not transacted");
		synchronized (pending) {
			for (Object [] o : pending)
				((FSStore) o[0]).commit((String) o[1]);
			pending.clear();
		}
		acknowledgeAll();
	}

	public void rollback() throws JMSException {
		checkOpen();
		if (!transacted)
			throw new IllegalStateException("session not transacted");
		synchronized (pending) {
			for (Object [] o : pending)
				((FSStore) o[0]).rollback((String) o[1]);
			pending.clear();
		}
		releaseAll();
	}

	public void recover() throws JMSException {
		checkOpen();
		if (transacted)
			throw new IllegalStateException("session transacted");
		releaseAll();
	}

	public void close() throws JMSException {
		if (closed)
			return;
		closed = true;
		for (FSMessageConsumer c : consumers)
			c.close();
		for (FSMessageProducer p : producers)
			p.close();
		synchronized (pending) {
			for (Object [] o : pending)
				((FSStore) o[0]).rollback((String) o[1]);
			pending.clear();
		}
		if (autoMode())
			acknowledgeAll();
		else
			releaseAll();
		synchronized (this) {
			notifyAll();
		}
		if (deliveryThread != null && deliveryThread != Thread.currentThread()) {
			try {
				deliveryThread.join(2000);
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		connection.sessions.remove(this);
	}

	// ------------------------------------------------------------------ delivery

	boolean autoMode() {
		return ackMode == Session.AUTO_ACKNOWLEDGE || ackMode == Session.DUPS_OK_ACKNOWLEDGE;
	}

	/**
	 * claims a message for the consumer, waiting at most timeout ms (0: forever, -1: no wait).
	 * In the auto modes the message returned by the previous receive is acknowledged now, so
	 * that its body file stays readable until then.
	 */
	FSMessage receive(FSMessageConsumer c, long timeout) throws JMSException {
		if (autoMode())
			acknowledgeAll();
		long end = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
		while (true) {
			checkOpen();
			if (c.closed)
				return null;
			if (connection.started) {
				FSMessage m = c.store.claim(c.selector);
				if (m != null) {
					delivered(c.store, m);
					return m;
				}
			}
			long left = end - System.currentTimeMillis();
			if (timeout < 0 || left <= 0)
				return null;
			c.store.await(Math.min(left, POLL));
		}
	}

	/** starts the delivery thread once a listener is set and the connection started */
	synchronized void startDelivery() {
		if (deliveryThread != null || closed || !connection.started)
			return;
		boolean listeners = false;
		for (FSMessageConsumer c : consumers)
			listeners |= c.listener != null;
		if (!listeners)
			return;
		deliveryThread = new Thread("JeeFS-session-" + hashCode()) {
			@Override
			public void run() {
				deliver();
			}
		};
		deliveryThread.setDaemon(true);
		deliveryThread.start();
	}

	void deliver() {
		while (!closed && !connection.closed) {
			boolean any = false;
			if (connection.started) {
				for (FSMessageConsumer c : consumers) {
					MessageListener l = c.listener;
					if (l == null || c.closed)
						continue;
					FSMessage m = c.store.claim(c.selector);
					if (m == null)
						continue;
					any = true;
					delivered(c.store, m);
					try {
						l.onMessage(m);
						autoAcknowledge();
					}
					catch (RuntimeException e) {
						System.err.println("JeeFS: listener of " + c.store.getDestination() + " failed: " + e);
						if (autoMode())
							releaseAll();
					}
				}
			}
			if (!any) {
				synchronized (this) {
					try {
						wait(POLL);
					}
					catch (InterruptedException e) {
						return;
					}
				}
			}
		}
	}

	// ------------------------------------------------------------------ producers and consumers

	FSDestination check(Destination d) throws JMSException {
		if (d != null && !(d instanceof FSDestination))
			throw new InvalidDestinationException("not a JeeFS destination: " + d);
		return (FSDestination) d;
	}

	/** the parsed selector, null when there is none */
	static FSSelector selector(String selector) throws JMSException {
		if (selector == null || selector.trim().length() == 0)
			return null;
		return new FSSelector(selector);
	}

	public MessageProducer createProducer(Destination d) throws JMSException {
		checkOpen();
		FSMessageProducer p = new FSMessageProducer(this, check(d));
		producers.add(p);
		return p;
	}

	public MessageConsumer createConsumer(Destination d) throws JMSException {
		return createConsumer(d, null, false);
	}

	public MessageConsumer createConsumer(Destination d, String selector) throws JMSException {
		return createConsumer(d, selector, false);
	}

	public MessageConsumer createConsumer(Destination d, String selector, boolean noLocal) throws JMSException {
		checkOpen();
		FSSelector sel = selector(selector);
		FSDestination dest = check(d);
		if (dest == null)
			throw new InvalidDestinationException("null destination");
		FSMessageConsumer c;
		if (dest instanceof FSTopic)
			c = new FSMessageConsumer(this, dest, broker().subscribe((FSTopic) dest, null), true, noLocal, sel);
		else
			c = new FSMessageConsumer(this, dest, broker().getStore(dest), false, noLocal, sel);
		consumers.add(c);
		return c;
	}

	public MessageConsumer createSharedConsumer(Topic t, String name) throws JMSException {
		throw new JMSException("JeeFS has no shared subscriptions");
	}

	public MessageConsumer createSharedConsumer(Topic t, String name, String selector) throws JMSException {
		throw new JMSException("JeeFS has no shared subscriptions");
	}

	public Queue createQueue(String name) throws JMSException {
		return broker().createQueue(name);
	}

	public Topic createTopic(String name) throws JMSException {
		return broker().createTopic(name);
	}

	public TopicSubscriber createDurableSubscriber(Topic t, String name) throws JMSException {
		return createDurableSubscriber(t, name, null, false);
	}

	public TopicSubscriber createDurableSubscriber(Topic t, String name, String selector, boolean noLocal) throws JMSException {
		checkOpen();
		FSSelector sel = selector(selector);
		FSDestination dest = check(t);
		String sub = (connection.clientID == null ? "" : connection.clientID + "_") + name;
		FSMessageConsumer c = new FSMessageConsumer(this, dest, broker().subscribe((FSTopic) dest, sub), false, noLocal, sel);
		consumers.add(c);
		return c;
	}

	public MessageConsumer createDurableConsumer(Topic t, String name) throws JMSException {
		return createDurableSubscriber(t, name, null, false);
	}

	public MessageConsumer createDurableConsumer(Topic t, String name, String selector, boolean noLocal) throws JMSException {
		return createDurableSubscriber(t, name, selector, noLocal);
	}

	public MessageConsumer createSharedDurableConsumer(Topic t, String name) throws JMSException {
		throw new JMSException("JeeFS has no shared subscriptions");
	}

	public MessageConsumer createSharedDurableConsumer(Topic t, String name, String selector) throws JMSException {
		throw new JMSException("JeeFS has no shared subscriptions");
	}

	public QueueBrowser createBrowser(Queue q) throws JMSException {
		return createBrowser(q, null);
	}

	public QueueBrowser createBrowser(final Queue q, final String selector) throws JMSException {
		checkOpen();
		final FSSelector sel = selector(selector);
		final FSStore store = broker().getStore(check(q));
		return new QueueBrowser() {
			public Queue getQueue() { return q; }
			public String getMessageSelector() { return selector; }
			public void close() { }
			public Enumeration getEnumeration() throws JMSException {
				List<Message> l = new ArrayList<Message>();
				for (String name : store.list()) {
					try {
						FSMessage m = FSMessage.load(new java.io.File(store.getDirectory(), name + FSMessage.HEADER_SUFFIX));
						if (sel == null || sel.matches(m))
							l.add(m);
					}
					catch (Exception e) {
						// consumed meanwhile
					}
				}
				return java.util.Collections.enumeration(l);
			}
		};
	}

	public TemporaryQueue createTemporaryQueue() throws JMSException {
		throw new JMSException("JeeFS has no temporary queues");
	}

	public TemporaryTopic createTemporaryTopic() throws JMSException {
		throw new JMSException("JeeFS has no temporary topics");
	}

	public void unsubscribe(String name) throws JMSException {
		broker().unsubscribe((connection.clientID == null ? "" : connection.clientID + "_") + name);
	}

	public MessageListener getMessageListener() { return sessionListener; }
	public void setMessageListener(MessageListener l) { sessionListener = l; }

	/** delivers the messages of the consumers to the session listener (application server use) */
	public void run() {
		if (sessionListener == null)
			return;
		for (FSMessageConsumer c : consumers) {
			FSMessage m = c.store.claim(c.selector);
			if (m != null) {
				delivered(c.store, m);
				sessionListener.onMessage(m);
				autoAcknowledge();
			}
		}
	}

	// ------------------------------------------------------------------ queue and topic sessions

	public QueueReceiver createReceiver(Queue q) throws JMSException {
		return (QueueReceiver) createConsumer(q);
	}

	public QueueReceiver createReceiver(Queue q, String selector) throws JMSException {
		return (QueueReceiver) createConsumer(q, selector);
	}

	public QueueSender createSender(Queue q) throws JMSException {
		return (QueueSender) createProducer(q);
	}

	public TopicSubscriber createSubscriber(Topic t) throws JMSException {
		return (TopicSubscriber) createConsumer(t);
	}

	public TopicSubscriber createSubscriber(Topic t, String selector, boolean noLocal) throws JMSException {
		return (TopicSubscriber) createConsumer(t, selector, noLocal);
	}

	public TopicPublisher createPublisher(Topic t) throws JMSException {
		return (TopicPublisher) createProducer(t);
	}
}
