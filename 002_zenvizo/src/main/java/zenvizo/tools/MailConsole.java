package zenvizo.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.swing.JProgressBar;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import zenvizo.util.MailAccount;

/**
 * The mail utilities without a window (the Mail tool adds its GUI): a message (from, to, cc, bcc,
 * subject, text, an attachment) built and sent through an SMTP server (smtpHost, smtpPort,
 * smtpUser, smtpPassword; smtpSSL, smtpTLS or smtpTryTLS), its settings usually read from a
 * property file by the tools that notify by mail.
 */
public class MailConsole {

	protected String smtpHost = "localhost";
	protected int smtpPort = 25;
	protected String smtpUser;
	protected String smtpPassword;
	protected boolean smtpSSL;
	protected boolean smtpTLS;
	protected boolean smtpTryTLS;
	protected int timeout = 60000;
	protected String from;
	protected String to;
	protected String cc;
	protected String bcc;
	protected String replyTo;
	protected String subject;
	protected String text;
	protected String attachment;
	protected boolean debug;
	protected Properties prop;
	protected ByteArrayOutputStream baosTrace;
	/** the mails listed by checkMailbox: number, date (dd/MM/yyyy HH:mm), subject, from, to */
	protected ArrayList<String[]> mailList = new ArrayList<String[]>();

	/** Every recipient: to, cc and bcc joined by ','. */
	public String getAllRcpt() {
		StringBuilder sb = new StringBuilder();
		for (String s : new String[] { to, cc, bcc }) if (s != null && s.trim().length() > 0) sb.append(sb.length() > 0 ? "," : "").append(s.trim());
		return sb.toString();
	}

	/** The javax.mail properties of the SMTP settings (prop), over a copy of the system properties. */
	public void buildSmtpProperties() {
		Properties p = new Properties();
		p.putAll(System.getProperties());
		p.put("mail.smtp.host", smtpHost);
		p.put("mail.smtp.port", "" + smtpPort);
		p.put("mail.smtp.connectiontimeout", "" + timeout);
		p.put("mail.smtp.timeout", "" + timeout);
		if (smtpSSL) p.put("mail.smtp.ssl.enable", "true");
		if (smtpTLS || smtpTryTLS) p.put("mail.smtp.starttls.enable", "true");
		if (smtpTLS) p.put("mail.smtp.starttls.required", "true");
		if (smtpUser != null && smtpUser.length() > 0) p.put("mail.smtp.auth", "true");
		prop = p;
	}

	/** An SMTP client of host:port with these settings (user, password, timeout, security, debug). */
	public SmtpClient createSmtpClient(String host, int port) {
		SmtpClient c = new SmtpClient();
		c.setSmtpHost(host);
		c.setSmtpPort(port);
		c.setSmtpUser(smtpUser);
		c.setSmtpPassword(smtpPassword);
		c.setSmtpTimeout(timeout);
		c.setSecurity(smtpSSL ? SmtpClient.SECURITY_SSL : smtpTLS ? SmtpClient.SECURITY_TLS : smtpTryTLS ? SmtpClient.SECURITY_TRY_TLS : SmtpClient.SECURITY_NONE);
		c.setDebug(debug);
		return c;
	}

	/** The traces of the last dialogue with a mail server (baosTrace). */
	public String getTrace() {
		return baosTrace == null ? "" : baosTrace.toString();
	}

	/** The number of mails in the mailbox of ma (pop3 or imap, ssl), the protocol's dialogue in the trace (getTrace). */
	public int checkMailbox(MailAccount ma, int timeout, boolean trace) throws Exception {
		return checkMailbox(ma, timeout, trace, false, 0, 0, 0, -1, null);
	}

	/**
	 * As checkMailbox(ma, timeout, trace); with list, the mails min to max (0: the newest), or the
	 * last ones, go into mailList; a mailId &gt; 0 writes that mail into the trace.
	 */
	public int checkMailbox(MailAccount ma, int timeout, boolean trace, boolean list, int min, int max, int last, int mailId, JProgressBar progressBar) throws Exception {
		baosTrace = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(baosTrace, true);
		String proto = ma.getProto() + (ma.isSsl() ? "s" : "");
		Properties p = new Properties();
		p.putAll(System.getProperties());
		p.put("mail." + proto + ".connectiontimeout", "" + timeout);
		p.put("mail." + proto + ".timeout", "" + timeout);
		Session session = Session.getInstance(p);
		session.setDebug(trace);
		session.setDebugOut(ps);
		Store store = session.getStore(new URLName(proto, ma.getHost(), ma.getPort(), null, ma.getUser(), ma.getPassword()));
		store.connect();
		try {
			Folder folder = store.getFolder(ma.getMbox());
			folder.open(Folder.READ_ONLY);
			int count = folder.getMessageCount();
			mailList.clear();
			if (list) {
				int first = last > 0 ? count - last + 1 : Math.max(min, 1);
				int end = last > 0 || max <= 0 ? count : Math.min(max, count);
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
				for (int i = Math.max(first, 1); i <= end; i++) {
					if (progressBar != null) progressBar.setString("Mail " + i + " / " + end);
					Message m = folder.getMessage(i);
					mailList.add(new String[] { "" + i, m.getSentDate() == null ? "" : sdf.format(m.getSentDate()), m.getSubject(),
						InternetAddress.toString(m.getFrom()), InternetAddress.toString(m.getRecipients(Message.RecipientType.TO)) });
				}
			}
			if (mailId > 0 && mailId <= count) folder.getMessage(mailId).writeTo(ps);
			folder.close(false);
			ps.println(count + " mail(s) in " + ma.getMbox());
			return count;
		}
		finally {
			store.close();
		}
	}

	/** The message of the settings, in a session on the SMTP server. */
	public MimeMessage makeMail() throws Exception {
		buildSmtpProperties();
		Authenticator auth = null;
		if (smtpUser != null && smtpUser.length() > 0) {
			final String u = smtpUser, pw = smtpPassword == null ? "" : smtpPassword;
			auth = new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() { return new PasswordAuthentication(u, pw); }
			};
		}
		Session session = Session.getInstance(prop, auth);
		session.setDebug(debug);
		MimeMessage mm = new MimeMessage(session);
		if (from != null && from.length() > 0) mm.setFrom(new InternetAddress(from));
		if (to != null && to.length() > 0) mm.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		if (cc != null && cc.length() > 0) mm.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
		if (bcc != null && bcc.length() > 0) mm.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
		if (replyTo != null && replyTo.length() > 0) mm.setReplyTo(InternetAddress.parse(replyTo));
		mm.setSubject(subject, "UTF-8");
		mm.setSentDate(new Date());
		if (attachment == null || attachment.length() == 0) mm.setText(text == null ? "" : text, "UTF-8");
		else {
			MimeMultipart mp = new MimeMultipart();
			MimeBodyPart body = new MimeBodyPart();
			body.setText(text == null ? "" : text, "UTF-8");
			mp.addBodyPart(body);
			MimeBodyPart att = new MimeBodyPart();
			File f = new File(attachment);
			att.setDataHandler(new DataHandler(new FileDataSource(f)));
			att.setFileName(f.getName());
			mp.addBodyPart(att);
			mm.setContent(mp);
		}
		return mm;
	}

	/** Sends the message through the SMTP server. */
	public void sendSmtp() throws Exception {
		MimeMessage mm = makeMail();
		Transport.send(mm);
		if (debug) System.err.println("mail '" + subject + "' sent to " + getAllRcpt() + " through " + smtpHost + ":" + smtpPort);
	}

	public String getSmtpHost() { return smtpHost; }
	public void setSmtpHost(String s) { smtpHost = s; }
	public int getSmtpPort() { return smtpPort; }
	public void setSmtpPort(int p) { smtpPort = p; }
	public String getSmtpUser() { return smtpUser; }
	public void setSmtpUser(String s) { smtpUser = s; }
	public String getSmtpPassword() { return smtpPassword; }
	public void setSmtpPassword(String s) { smtpPassword = s; }
	public boolean isSmtpSSL() { return smtpSSL; }
	public void setSmtpSSL(boolean b) { smtpSSL = b; }
	public boolean isSmtpTLS() { return smtpTLS; }
	public void setSmtpTLS(boolean b) { smtpTLS = b; }
	public boolean isSmtpTryTLS() { return smtpTryTLS; }
	public void setSmtpTryTLS(boolean b) { smtpTryTLS = b; }
	public int getTimeout() { return timeout; }
	public void setTimeout(int t) { timeout = t; }
	public String getFrom() { return from; }
	public void setFrom(String s) { from = s; }
	public String getTo() { return to; }
	public void setTo(String s) { to = s; }
	public String getCc() { return cc; }
	public void setCc(String s) { cc = s; }
	public String getBcc() { return bcc; }
	public void setBcc(String s) { bcc = s; }
	public String getReplyTo() { return replyTo; }
	public void setReplyTo(String s) { replyTo = s; }
	public String getSubject() { return subject; }
	public void setSubject(String s) { subject = s; }
	public String getText() { return text; }
	public void setText(String s) { text = s; }
	public String getAttachment() { return attachment; }
	public void setAttachment(String s) { attachment = s; }
	public boolean isDebug() { return debug; }
	public void setDebug(boolean b) { debug = b; }
}
