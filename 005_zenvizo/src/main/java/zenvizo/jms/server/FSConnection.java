package zenvizo.jms.server;

import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/** A connection to the JeeFS broker of this JVM. */
public class FSConnection implements QueueConnection, TopicConnection
{
	final FSBroker broker;
	final List<FSSession> sessions = new CopyOnWriteArrayList<FSSession>();
	String clientID;
	ExceptionListener exceptionListener;
	volatile boolean started;
	volatile boolean closed;

	FSConnection(FSBroker broker) {
		this.broker = broker;
	}

	void checkOpen() throws JMSException {
		if (closed)
			throw new IllegalStateException("connection closed");
	}

	public Session createSession(boolean transacted, int ackMode) throws JMSException {
		checkOpen();
		FSSession s = new FSSession(this, transacted, ackMode);
		sessions.add(s);
		return s;
	}

	public Session createSession(int mode) throws JMSException {
		return createSession(mode == Session.SESSION_TRANSACTED, mode);
	}

	public Session createSession() throws JMSException {
		return createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	public QueueSession createQueueSession(boolean transacted, int ackMode) throws JMSException {
		return (QueueSession) createSession(transacted, ackMode);
	}

	public TopicSession createTopicSession(boolean transacted, int ackMode) throws JMSException {
		return (TopicSession) createSession(transacted, ackMode);
	}

	public String getClientID() { return clientID; }

	public void setClientID(String id) throws JMSException {
		if (clientID != null)
			throw new IllegalStateException("client id already set");
		clientID = id;
	}

	public ConnectionMetaData getMetaData() {
		return new ConnectionMetaData() {
			public String getJMSVersion() { return "2.0"; }
			public int getJMSMajorVersion() { return 2; }
			public int getJMSMinorVersion() { return 0; }
			public String getJMSProviderName() { return "JeeFS"; }
			public String getProviderVersion() { return "1.0"; }
			public int getProviderMajorVersion() { return 1; }
			public int getProviderMinorVersion() { return 0; }
			public Enumeration getJMSXPropertyNames() { return java.util.Collections.emptyEnumeration(); }
		};
	}

	public ExceptionListener getExceptionListener() { return exceptionListener; }
	public void setExceptionListener(ExceptionListener l) { exceptionListener = l; }

	public void start() throws JMSException {
		checkOpen();
		started = true;
		for (FSSession s : sessions)
			s.startDelivery();
	}

	public void stop() throws JMSException {
		checkOpen();
		started = false;
	}

	public void close() throws JMSException {
		if (closed)
			return;
		started = false;
		for (FSSession s : sessions)
			s.close();
		closed = true;
		broker.connections.remove(this);
	}

	ConnectionConsumer unsupported() throws JMSException {
		throw new JMSException("JeeFS has no connection consumers");
	}

	public ConnectionConsumer createConnectionConsumer(Destination d, String sel, ServerSessionPool p, int max) throws JMSException { return unsupported(); }
	public ConnectionConsumer createConnectionConsumer(Queue q, String sel, ServerSessionPool p, int max) throws JMSException { return unsupported(); }
	public ConnectionConsumer createConnectionConsumer(Topic t, String sel, ServerSessionPool p, int max) throws JMSException { return unsupported(); }
	public ConnectionConsumer createSharedConnectionConsumer(Topic t, String n, String sel, ServerSessionPool p, int max) throws JMSException { return unsupported(); }
	public ConnectionConsumer createDurableConnectionConsumer(Topic t, String n, String sel, ServerSessionPool p, int max) throws JMSException { return unsupported(); }
	public ConnectionConsumer createSharedDurableConnectionConsumer(Topic t, String n, String sel, ServerSessionPool p, int max) throws JMSException { return unsupported(); }
}
