package zenvizo.jms.server;

import java.io.Serializable;

import javax.jms.Connection;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

/**
 * The connection factory of JeeFS (bound in JNDI by the server): its connections go to the
 * broker of this JVM (FSBroker.getInstance()).
 */
public class FSConnectionFactory implements QueueConnectionFactory, TopicConnectionFactory, Serializable
{
	private static final long serialVersionUID = 1L;

	FSBroker broker() throws JMSException {
		FSBroker b = FSBroker.getInstance();
		if (b == null)
			throw new JMSException("the JeeFS broker is not started");
		return b;
	}

	public Connection createConnection() throws JMSException {
		return broker().connect();
	}

	public Connection createConnection(String user, String password) throws JMSException {
		return broker().connect();
	}

	public QueueConnection createQueueConnection() throws JMSException {
		return broker().connect();
	}

	public QueueConnection createQueueConnection(String user, String password) throws JMSException {
		return broker().connect();
	}

	public TopicConnection createTopicConnection() throws JMSException {
		return broker().connect();
	}

	public TopicConnection createTopicConnection(String user, String password) throws JMSException {
		return broker().connect();
	}

	JMSContext noContext() {
		throw new JMSRuntimeException("JeeFS has no JMSContext: use connections");
	}

	public JMSContext createContext() { return noContext(); }
	public JMSContext createContext(int mode) { return noContext(); }
	public JMSContext createContext(String user, String password) { return noContext(); }
	public JMSContext createContext(String user, String password, int mode) { return noContext(); }
}
