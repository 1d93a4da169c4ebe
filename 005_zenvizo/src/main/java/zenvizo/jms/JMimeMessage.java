package zenvizo.jms;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * A MimeMessage whose Message-ID can be chosen: saveChanges() keeps the identifier set by
 * setMessageIdentifier() instead of generating a new one.
 */
public class JMimeMessage extends MimeMessage
{
	String messageIdentifier;

	public JMimeMessage(Session session) {
		super(session);
	}

	public JMimeMessage(Session session, InputStream is) throws MessagingException {
		super(session, is);
	}

	public JMimeMessage(File file) throws MessagingException, IOException {
		super(Session.getInstance(System.getProperties()));
		InputStream is = new BufferedInputStream(new FileInputStream(file));
		try {
			parse(is);
			saved = true;
		}
		finally {
			is.close();
		}
	}

	public JMimeMessage(MimeMessage source) throws MessagingException {
		super(source);
	}

	public void setMessageIdentifier(String id) {
		messageIdentifier = id;
	}

	public String getMessageIdentifier() {
		return messageIdentifier;
	}

	/** writes the message (RFC 822) into the file */
	public void writeTo(File file) throws IOException, MessagingException {
		OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
		try {
			writeTo(os);
		}
		finally {
			os.close();
		}
	}

	@Override
	protected void updateMessageID() throws MessagingException {
		if (messageIdentifier != null && messageIdentifier.length() > 0)
			setHeader("Message-ID", messageIdentifier);
		else
			super.updateMessageID();
	}
}
