package zenvizo.jms;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

import zenvizo.jms.server.FSDestination;

/**
 * Headers and properties of the JeeFS messages, and their form on disk: a message NAME of a
 * destination folder is the header file NAME.jms (java properties) and the body file NAME.
 */
public abstract class FSMessage implements Message, Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String HEADER_SUFFIX = ".jms";

	/** what acknowledges a received message: its session */
	public interface Acknowledger
	{
		void acknowledge() throws JMSException;
	}

	String messageId;
	long timestamp;
	String correlationId;
	Destination replyTo;
	Destination destination;
	int deliveryMode = DeliveryMode.PERSISTENT;
	boolean redelivered;
	String type;
	long expiration;
	long deliveryTime;
	int priority = Message.DEFAULT_PRIORITY;
	LinkedHashMap<String, Object> properties = new LinkedHashMap<String, Object>();
	boolean propertiesReadOnly;
	boolean bodyReadOnly;
	transient Acknowledger acknowledger;
	/** the name of the message in the folder it was received from */
	transient String storeName;

	// ------------------------------------------------------------------ headers

	public String getJMSMessageID() { return messageId; }
	public void setJMSMessageID(String id) { messageId = id; }
	public long getJMSTimestamp() { return timestamp; }
	public void setJMSTimestamp(long t) { timestamp = t; }
	public byte [] getJMSCorrelationIDAsBytes() { return correlationId == null ? null : correlationId.getBytes(); }
	public void setJMSCorrelationIDAsBytes(byte [] id) { correlationId = id == null ? null : new String(id); }
	public void setJMSCorrelationID(String id) { correlationId = id; }
	public String getJMSCorrelationID() { return correlationId; }
	public Destination getJMSReplyTo() { return replyTo; }
	public void setJMSReplyTo(Destination d) { replyTo = d; }
	public Destination getJMSDestination() { return destination; }
	public void setJMSDestination(Destination d) { destination = d; }
	public int getJMSDeliveryMode() { return deliveryMode; }
	public void setJMSDeliveryMode(int m) { deliveryMode = m; }
	public boolean getJMSRedelivered() { return redelivered; }
	public void setJMSRedelivered(boolean b) { redelivered = b; }
	public String getJMSType() { return type; }
	public void setJMSType(String t) { type = t; }
	public long getJMSExpiration() { return expiration; }
	public void setJMSExpiration(long e) { expiration = e; }
	public long getJMSDeliveryTime() { return deliveryTime; }
	public void setJMSDeliveryTime(long t) { deliveryTime = t; }
	public int getJMSPriority() { return priority; }
	public void setJMSPriority(int p) { priority = p; }

	public void acknowledge() throws JMSException {
		if (acknowledger != null)
			acknowledger.acknowledge();
	}

	public void setAcknowledger(Acknowledger a) {
		acknowledger = a;
	}

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String name) {
		storeName = name;
	}

	// ------------------------------------------------------------------ properties

	public void clearProperties() {
		properties.clear();
		propertiesReadOnly = false;
	}

	public boolean propertyExists(String name) {
		return properties.containsKey(name);
	}

	public Enumeration getPropertyNames() {
		return Collections.enumeration(properties.keySet());
	}

	public Object getObjectProperty(String name) {
		return properties.get(name);
	}

	public String getStringProperty(String name) throws JMSException {
		Object o = properties.get(name);
		return o == null ? null : o.toString();
	}

	public boolean getBooleanProperty(String name) throws JMSException {
		Object o = properties.get(name);
		if (o instanceof Boolean)
			return (Boolean) o;
		if (o == null || o instanceof String)
			return Boolean.valueOf((String) o);
		throw new MessageFormatException(name + " is not a boolean");
	}

	public byte getByteProperty(String name) throws JMSException {
		Object o = properties.get(name);
		if (o instanceof Byte)
			return (Byte) o;
		if (o == null || o instanceof String)
			return Byte.parseByte((String) o);
		throw new MessageFormatException(name + " is not a byte");
	}

	public short getShortProperty(String name) throws JMSException {
		Object o = properties.get(name);
		if (o instanceof Byte || o instanceof Short)
			return ((Number) o).shortValue();
		if (o == null || o instanceof String)
			return Short.parseShort((String) o);
		throw new MessageFormatException(name + " is not a short");
	}

	public int getIntProperty(String name) throws JMSException {
		Object o = properties.get(name);
		if (o instanceof Byte || o instanceof Short || o instanceof Integer)
			return ((Number) o).intValue();
		if (o == null || o instanceof String)
			return Integer.parseInt((String) o);
		throw new MessageFormatException(name + " is not an int");
	}

	public long getLongProperty(String name) throws JMSException {
		Object o = properties.get(name);
		if (o instanceof Byte || o instanceof Short || o instanceof Integer || o instanceof Long)
			return ((Number) o).longValue();
		if (o == null || o instanceof String)
			return Long.parseLong((String) o);
		throw new MessageFormatException(name + " is not a long");
	}

	public float getFloatProperty(String name) throws JMSException {
		Object o = properties.get(name);
		if (o instanceof Float)
			return (Float) o;
		if (o == null || o instanceof String) {
			if (o == null)
				throw new NullPointerException(name);
			return Float.parseFloat((String) o);
		}
		throw new MessageFormatException(name + " is not a float");
	}

	public double getDoubleProperty(String name) throws JMSException {
		Object o = properties.get(name);
		if (o instanceof Float || o instanceof Double)
			return ((Number) o).doubleValue();
		if (o == null || o instanceof String) {
			if (o == null)
				throw new NullPointerException(name);
			return Double.parseDouble((String) o);
		}
		throw new MessageFormatException(name + " is not a double");
	}

	void setProperty(String name, Object value) throws JMSException {
		if (propertiesReadOnly)
			throw new MessageNotWriteableException("properties are read-only");
		if (name == null || name.length() == 0)
			throw new IllegalArgumentException("property name");
		properties.put(name, value);
	}

	public void setBooleanProperty(String name, boolean v) throws JMSException { setProperty(name, v); }
	public void setByteProperty(String name, byte v) throws JMSException { setProperty(name, v); }
	public void setShortProperty(String name, short v) throws JMSException { setProperty(name, v); }
	public void setIntProperty(String name, int v) throws JMSException { setProperty(name, v); }
	public void setLongProperty(String name, long v) throws JMSException { setProperty(name, v); }
	public void setFloatProperty(String name, float v) throws JMSException { setProperty(name, v); }
	public void setDoubleProperty(String name, double v) throws JMSException { setProperty(name, v); }
	public void setStringProperty(String name, String v) throws JMSException { setProperty(name, v); }

	public void setObjectProperty(String name, Object v) throws JMSException {
		if (v != null && !(v instanceof String || v instanceof Boolean || v instanceof Byte || v instanceof Short
			|| v instanceof Integer || v instanceof Long || v instanceof Float || v instanceof Double))
			throw new MessageFormatException("invalid property type " + v.getClass().getName());
		setProperty(name, v);
	}

	// ------------------------------------------------------------------ body

	public void clearBody() throws JMSException {
		bodyReadOnly = false;
	}

	public <T> T getBody(Class<T> c) throws JMSException {
		throw new MessageFormatException("no body of type " + c.getName());
	}

	public boolean isBodyAssignableTo(Class c) throws JMSException {
		return false;
	}

	/** once received, body and properties are read-only until cleared */
	public void setReadOnly() throws JMSException {
		propertiesReadOnly = true;
		bodyReadOnly = true;
	}

	void checkWrite() throws JMSException {
		if (bodyReadOnly)
			throw new MessageNotWriteableException("body is read-only");
	}

	/** writes the body into file (the message is being stored) */
	protected abstract void writeBody(File file) throws IOException, JMSException;

	/** the body is the content of file (the message is being loaded) */
	protected abstract void readBody(File file) throws IOException, JMSException;

	// ------------------------------------------------------------------ storage

	/**
	 * stores the message as dir/name (body) and dir/name.jms (headers); the header file comes
	 * last, under a temporary name renamed at the end, so that a reader never sees half a message.
	 */
	public void store(File dir, String name) throws IOException, JMSException {
		store(dir, name, HEADER_SUFFIX);
	}

	/** stores the message with its header file named name+headerSuffix */
	public void store(File dir, String name, String headerSuffix) throws IOException, JMSException {
		File body = new File(dir, name);
		writeBody(body);
		Properties p = new Properties();
		p.setProperty("class", getClass().getName());
		put(p, "JMSMessageID", messageId);
		p.setProperty("JMSTimestamp", Long.toString(timestamp));
		put(p, "JMSCorrelationID", correlationId);
		if (replyTo instanceof FSDestination)
			p.setProperty("JMSReplyTo", ((FSDestination) replyTo).toURI());
		if (destination instanceof FSDestination)
			p.setProperty("JMSDestination", ((FSDestination) destination).toURI());
		p.setProperty("JMSDeliveryMode", Integer.toString(deliveryMode));
		put(p, "JMSType", type);
		p.setProperty("JMSExpiration", Long.toString(expiration));
		p.setProperty("JMSDeliveryTime", Long.toString(deliveryTime));
		p.setProperty("JMSPriority", Integer.toString(priority));
		for (Map.Entry<String, Object> e : properties.entrySet()) {
			Object v = e.getValue();
			if (v != null)
				p.setProperty("p." + e.getKey(), typeCode(v) + ":" + v);
		}
		File tmp = new File(dir, name + headerSuffix + ".tmp");
		OutputStream os = new FileOutputStream(tmp);
		try {
			p.store(os, null);
		}
		finally {
			os.close();
		}
		File header = new File(dir, name + headerSuffix);
		if (!tmp.renameTo(header))
			throw new IOException("cannot rename " + tmp + " to " + header);
	}

	static void put(Properties p, String key, String value) {
		if (value != null)
			p.setProperty(key, value);
	}

	static char typeCode(Object v) {
		if (v instanceof Boolean) return 'Z';
		if (v instanceof Byte) return 'B';
		if (v instanceof Short) return 'S';
		if (v instanceof Integer) return 'I';
		if (v instanceof Long) return 'J';
		if (v instanceof Float) return 'F';
		if (v instanceof Double) return 'D';
		return 'T';
	}

	static Object fromCode(String s) {
		char c = s.charAt(0);
		String v = s.substring(2);
		switch (c) {
			case 'Z': return Boolean.valueOf(v);
			case 'B': return Byte.valueOf(v);
			case 'S': return Short.valueOf(v);
			case 'I': return Integer.valueOf(v);
			case 'J': return Long.valueOf(v);
			case 'F': return Float.valueOf(v);
			case 'D': return Double.valueOf(v);
			default: return v;
		}
	}

	/** the message stored under header (a NAME.jms file); its body is the file NAME beside it */
	public static FSMessage load(File header) throws IOException, JMSException {
		Properties p = new Properties();
		InputStream is = new FileInputStream(header);
		try {
			p.load(is);
		}
		finally {
			is.close();
		}
		FSMessage m;
		try {
			m = (FSMessage) Class.forName(p.getProperty("class", FSBytesMessage.class.getName())).newInstance();
		}
		catch (Exception e) {
			throw new IOException("bad message class in " + header + ": " + e);
		}
		m.messageId = p.getProperty("JMSMessageID");
		m.timestamp = Long.parseLong(p.getProperty("JMSTimestamp", "0"));
		m.correlationId = p.getProperty("JMSCorrelationID");
		m.replyTo = FSDestination.fromURI(p.getProperty("JMSReplyTo"));
		m.destination = FSDestination.fromURI(p.getProperty("JMSDestination"));
		m.deliveryMode = Integer.parseInt(p.getProperty("JMSDeliveryMode", "2"));
		m.type = p.getProperty("JMSType");
		m.expiration = Long.parseLong(p.getProperty("JMSExpiration", "0"));
		m.deliveryTime = Long.parseLong(p.getProperty("JMSDeliveryTime", "0"));
		m.priority = Integer.parseInt(p.getProperty("JMSPriority", "4"));
		for (String k : p.stringPropertyNames())
			if (k.startsWith("p."))
				m.properties.put(k.substring(2), fromCode(p.getProperty(k)));
		String n = header.getName();
		m.readBody(new File(header.getParentFile(), n.substring(0, n.indexOf(HEADER_SUFFIX))));
		m.setReadOnly();
		return m;
	}
}
