package zenvizo.jms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.nio.file.Files;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.ObjectMessage;

/**
 * The JeeFS object message: its body file holds the serialized object; a MailMessage that asks
 * for it (isSaveInEml) is kept as its RFC 822 text, and read back from it.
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
		if (o == null) {
			body = null;
			return;
		}
		try {
			if (o instanceof MailMessage && ((MailMessage) o).isSaveInEml()) {
				body = ((MailMessage) o).toRfc822AsByteArray();
				return;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(o);
			oos.close();
			body = baos.toByteArray();
		}
		catch (Exception e) {
			throw StreamMessageBase.toJMS(e);
		}
	}

	public Serializable getObject() throws JMSException {
		if (body == null)
			return null;
		try {
			final ClassLoader cl = Thread.currentThread().getContextClassLoader();
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(body)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (cl != null) {
						try {
							return Class.forName(desc.getName(), false, cl);
						}
						catch (ClassNotFoundException e) {
						}
					}
					return super.resolveClass(desc);
				}
			};
			try {
				return (Serializable) in.readObject();
			}
			finally {
				in.close();
			}
		}
		catch (Exception e) {
			if (MailMessage.IsMail(body)) {
				try {
					InputStream is = new ByteArrayInputStream(body);
					return new MailMessage(is, true, false);
				}
				catch (Exception x) {
					throw StreamMessageBase.toJMS(x);
				}
			}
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
