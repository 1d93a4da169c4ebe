package zenvizo.jms;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.ObjectMessage;

import zenvizo.util.Serialization;

/**
 * The JeeFS object message: its body file holds the object as zenvizo.util.Serialization writes
 * it (a MailMessage as its RFC 822 text, unless jms.disable-eml-mail-message), and reads it back.
 */
public class FSObjectMessage extends FSMessage implements ObjectMessage
{
	byte [] body;

	public FSObjectMessage() {
	}

	/** the body as stored: serialized object, or mail text */
	public byte [] getBodyBytes() {
		return body;
	}

	public void setObject(Serializable o) throws JMSException {
		checkWrite();
		try {
			body = Serialization.getByteBuffer(o);
		}
		catch (Exception e) {
			throw StreamMessageBase.toJMS(e);
		}
	}

	/** the object, read with the context class loader (a mail body gives a MailMessage) */
	public Serializable getObject() throws JMSException {
		try {
			return (Serializable) Serialization.getBufferedObject(body, Thread.currentThread().getContextClassLoader());
		}
		catch (Exception e) {
			throw StreamMessageBase.toJMS(e);
		}
	}

	@Override
	public void clearBody() throws JMSException {
		body = null;
		super.clearBody();
	}

	@Override
	public <T> T getBody(Class<T> c) throws JMSException {
		Object o = getObject();
		if (o == null || c.isInstance(o))
			return c.cast(o);
		throw new MessageFormatException("no body of type " + c.getName());
	}

	@Override
	public boolean isBodyAssignableTo(Class c) throws JMSException {
		Object o = getObject();
		return o == null || c.isInstance(o);
	}

	@Override
	protected void writeBody(File file) throws IOException {
		Files.write(file.toPath(), body == null ? new byte[0] : body);
	}

	@Override
	protected void readBody(File file) throws IOException {
		body = Files.readAllBytes(file.toPath());
		if (body.length == 0)
			body = null;
	}
}
