package zenvizo.jms;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class MailMessageTest
{
	@Test
	public void writtenMailReadsBackWithAttachmentsAndAddresses() throws Exception {
		MailMessage mm = new MailMessage();
		mm.setFromAddress("Lab <lab@example.org>");
		mm.setToAddress("\"Dr, Who\" <who@example.org>; nurse@example.org");
		mm.setSubject("Résultats");
		mm.setText("voir pièce jointe");
		mm.addAttachment("result.txt", "42".getBytes());
		byte [] eml = mm.toRfc822AsByteArray();
		assertTrue(MailMessage.IsMail(eml));

		MailMessage back = new MailMessage(new ByteArrayInputStream(eml), true, false);
		assertEquals(2, back.getTo().length);
		assertEquals("\"Dr, Who\" <who@example.org>", back.getTo()[0]);
		assertEquals("Résultats", back.getSubject());
		assertEquals("voir pièce jointe", back.getText().trim());
		assertEquals(1, back.getAttachmentCount());
		assertEquals("result.txt", back.getAttachmentName(0));
		assertEquals("42", new String(Files.readAllBytes(back.getAttachmentFile(0).toPath())));
		File dir = back.getAttachmentDir();
		back.removeAttachments();
		assertFalse(dir.exists());
		mm.removeAttachments();
	}

	@Test
	public void serializedObjectIsNotMail() throws Exception {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		new java.io.ObjectOutputStream(b).writeObject("From: x");
		assertFalse(MailMessage.IsMail(b.toByteArray()));
		assertEquals("ISO-8859-1", MailMessage.getCharSet("text/plain; charset=\"ISO-8859-1\""));
	}

	@Test
	public void mailReadFromAFileIsWrittenWithItsMessageId() throws Exception {
		File f = File.createTempFile("mail", ".eml");
		f.deleteOnExit();
		Files.write(f.toPath(), "Message-ID: <42@example.org>\r\nSubject: test\r\n\r\nbody\r\n".getBytes());
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		new JMimeMessage(f).writeTo(out);
		assertTrue(out.toString(), out.toString().contains("Message-ID: <42@example.org>"));
	}

	@Test
	public void attachmentsKeptInMemoryAreWrittenBackAsRead() throws Exception {
		String inner = "Subject: inner\r\n\r\nhello";
		String eml = "Subject: outer\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b\"\r\n\r\n"
			+ "--b\r\nContent-Type: text/plain\r\n\r\nbody\r\n"
			+ "--b\r\nContent-Type: text/plain; charset=ISO-8859-1\r\nContent-Disposition: attachment; filename=a.txt\r\n\r\nline 1\r\n"
			+ "--b\r\nContent-Type: message/rfc822\r\n\r\n" + inner + "\r\n--b--\r\n";
		MailMessage mm = new MailMessage(new ByteArrayInputStream(eml.getBytes("ISO-8859-1")), false, false);
		assertEquals(2, mm.getAttachmentCount());
		MailMessage back = new MailMessage(new ByteArrayInputStream(mm.toRfc822AsByteArray()), false, false);
		assertEquals(2, back.getAttachmentCount());
		assertEquals("line 1", new String(back.getAttachment(0), "ISO-8859-1"));
		assertEquals(inner, new String(back.getAttachment(1), "ISO-8859-1"));
	}
}
