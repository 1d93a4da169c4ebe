/*
 * Stand-in for de.agitos.dkim.SMTPDKIMMessage of "DKIM for JavaMail" (not served by Maven
 * Central): a mail read from a stream that gets its DKIM-Signature header when it is written,
 * handed on to the served fork of that library, net.markenwerk:utils-mail-dkim.
 */
package de.agitos.dkim;

import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import net.markenwerk.utils.mail.dkim.DkimMessage;

public class SMTPDKIMMessage extends DkimMessage
{
	public SMTPDKIMMessage(Session session, InputStream in, DKIMSigner signer) throws MessagingException
	{
		super(new MimeMessage(session, in), signer.getDelegate());
	}
}
