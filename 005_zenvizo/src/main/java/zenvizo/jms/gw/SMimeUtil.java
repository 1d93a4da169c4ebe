package zenvizo.jms.gw;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;

import javax.mail.Session;

import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMEEnveloped;

import zenvizo.jms.JMimeMessage;
import zenvizo.jms.MailMessage;

/**
 * S/MIME for the mail gateways, with BouncyCastle: decrypts an enveloped mail with a key of a
 * key store, and fills a MailMessage from a mime message.
 */
public class SMimeUtil
{
	boolean debug;

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/** fills mm from the mime message; saveAttachments writes the attachments into files */
	/** the recipient's address written in the first record of a B2 file (see B2NoemieUtil) */
	public static String getRcptEmailAddressFromB2Content(char[] data, boolean debug) {
		return B2NoemieUtil.getRcptEmailAddressFromB2Content(data, debug);
	}

	public void setMailMessage(MailMessage mm, JMimeMessage mime, boolean saveAttachments) throws Exception {
		mm.parse(mime, saveAttachments);
		if (debug)
			System.err.println("SMimeUtil: " + mm.toString(true, "  ", false));
	}

	/**
	 * the clear mail of an S/MIME enveloped mail, decrypted with the private key alias of ks
	 * (with alias null, the first key whose certificate is a recipient of the mail)
	 */
	public JMimeMessage decryptMail(JMimeMessage encrypted, KeyStore ks, String alias, String password) throws Exception {
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
		SMIMEEnveloped env = new SMIMEEnveloped(encrypted);
		RecipientInformationStore recipients = env.getRecipientInfos();
		for (Enumeration<String> en = ks.aliases(); en.hasMoreElements(); ) {
			String a = en.nextElement();
			if ((alias != null && !alias.equals(a)) || !ks.isKeyEntry(a))
				continue;
			X509Certificate cert = (X509Certificate) ks.getCertificate(a);
			RecipientId rid = new RecipientId();
			rid.setSerialNumber(cert.getSerialNumber());
			rid.setIssuer(cert.getIssuerX500Principal().getEncoded());
			RecipientInformation ri = recipients.get(rid);
			if (ri == null)
				continue;
			PrivateKey key = (PrivateKey) ks.getKey(a, password == null ? null : password.toCharArray());
			byte [] clear = ri.getContent(key, "BC");
			if (debug)
				System.err.println("SMimeUtil: mail decrypted with the key " + a);
			JMimeMessage msg = new JMimeMessage(Session.getInstance(System.getProperties()), new ByteArrayInputStream(clear));
			// the clear part keeps the headers of the envelope
			for (Enumeration<?> h = encrypted.getAllHeaderLines(); h.hasMoreElements(); ) {
				String line = (String) h.nextElement();
				String name = line.substring(0, Math.max(0, line.indexOf(':'))).trim();
				if (name.length() > 0 && !name.toLowerCase().startsWith("content-") && msg.getHeader(name) == null)
					msg.addHeaderLine(line);
			}
			msg.setMessageIdentifier(encrypted.getMessageID());
			return msg;
		}
		Collection<?> c = recipients.getRecipients();
		throw new Exception("no key of the key store for the " + c.size() + " recipient(s) of the mail");
	}
}
