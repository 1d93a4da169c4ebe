package zenvizo.jms;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;

/**
 * Gives access to the body of the JeeFS messages without the JMS stream methods: the file of a
 * bytes or stream message, the text of a text message, the object of an object message; and
 * creates messages outside of a session.
 */
public class Delegate
{
	public static BytesMessage createBytesMessage() {
		return new FSBytesMessage();
	}

	/** moveContent=true: the content file set with setContent is moved into the destination when sent */
	public static BytesMessage createBytesMessage(boolean moveContent) {
		return new FSBytesMessage(moveContent);
	}

	public static StreamMessage createStreamMessage() {
		return new FSStreamMessage();
	}

	public static ObjectMessage createObjectMessage() {
		return new FSObjectMessage();
	}

	/** the body: a File for bytes and stream messages, a String for text, the object of an object message */
	public static Object getContent(Message msg) throws JMSException {
		if (msg instanceof StreamMessageBase)
			return ((StreamMessageBase) msg).getContent();
		if (msg instanceof FSTextMessage)
			return ((FSTextMessage) msg).getText();
		if (msg instanceof FSObjectMessage)
			return ((FSObjectMessage) msg).getObject();
		throw new JMSException("not a JeeFS message: " + (msg == null ? "null" : msg.getClass().getName()));
	}

	/** sets the body (see getContent) */
	public static void setContent(Message msg, Object content) throws JMSException {
		if (msg instanceof StreamMessageBase) {
			if (content instanceof File)
				((StreamMessageBase) msg).setContent((File) content);
			else if (content instanceof byte []) {
				((StreamMessageBase) msg).clearBody();
				((StreamMessageBase) msg).writeBytes((byte []) content);
			}
			else
				throw new JMSException("the content of a bytes message is a file");
		}
		else if (msg instanceof FSTextMessage)
			((FSTextMessage) msg).setText(content == null ? null : content.toString());
		else if (msg instanceof FSObjectMessage)
			((FSObjectMessage) msg).setObject((Serializable) content);
		else
			throw new JMSException("not a JeeFS message: " + (msg == null ? "null" : msg.getClass().getName()));
	}

	/** a new stream over the body, from its start */
	public static InputStream prepareRead(Message msg) throws JMSException {
		if (msg instanceof StreamMessageBase)
			return ((StreamMessageBase) msg).prepareRead();
		if (msg instanceof FSTextMessage) {
			String t = ((FSTextMessage) msg).getText();
			return new ByteArrayInputStream(t == null ? new byte[0] : t.getBytes(StandardCharsets.UTF_8));
		}
		if (msg instanceof FSObjectMessage) {
			byte [] b = ((FSObjectMessage) msg).getBodyBytes();
			return new ByteArrayInputStream(b == null ? new byte[0] : b);
		}
		throw new JMSException("not a JeeFS message: " + (msg == null ? "null" : msg.getClass().getName()));
	}
}
