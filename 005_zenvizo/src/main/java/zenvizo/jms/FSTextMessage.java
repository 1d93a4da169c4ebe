package zenvizo.jms;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.TextMessage;

/** The JeeFS text message: its body file holds the text in UTF-8. */
public class FSTextMessage extends FSMessage implements TextMessage
{
	String text;

	public FSTextMessage() {
	}

	public FSTextMessage(String text) {
		this.text = text;
	}

	public String getText() throws JMSException {
		return text;
	}

	public void setText(String text) throws JMSException {
		checkWrite();
		this.text = text;
	}

	@Override
	public void clearBody() throws JMSException {
		text = null;
		super.clearBody();
	}

	@Override
	public <T> T getBody(Class<T> c) throws JMSException {
		if (c.isAssignableFrom(String.class))
			return c.cast(text);
		throw new MessageFormatException("no body of type " + c.getName());
	}

	@Override
	public boolean isBodyAssignableTo(Class c) {
		return c.isAssignableFrom(String.class);
	}

	@Override
	protected void writeBody(File file) throws IOException {
		Files.write(file.toPath(), text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	protected void readBody(File file) throws IOException {
		text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
