package zenvizo.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import javax.mail.Address;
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
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;

import com.sun.mail.smtp.SMTPTransport;

import zenvizo.jms.JMimeMessage;
import zenvizo.jms.MailMessage;
import zenvizo.jms.gw.ApicryptClient;
import zenvizo.util.BeanProperties;
import zenvizo.util.DkimUtility;
import zenvizo.util.MailAccount;
import zenvizo.util.MailUtility;
import zenvizo.util.StringUtility;

/**
 * The mail utilities without a window (the Mail tool adds its GUI): a message (from, to, cc, bcc,
 * subject, text or textFile, two attachments, S/MIME signed or encrypted, Apicrypt, DKIM) built and
 * sent through an SMTP server (smtpHost, smtpPort, smtpUser, smtpPassword; smtpSSL, smtpTLS or
 * smtpTryTLS) by SmtpClient (sendSmtp), javax.mail (sendMail) or to an MSSante server (sendMss);
 * a POP or IMAP mailbox listed (checkMailbox) or read into files (readMail). The settings are those
 * of the properties file configFile (saveConfig writes them), then of the command line (runMain).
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
	// the settings that saveConfig writes: the window's, SMTP's, POP's and IMAP's, S/MIME's, Apicrypt's, DKIM's, LDAP's
	protected String startPanel, pdfViewer, textViewer, singleEmlFile, emlDir, addressList, output;
	protected String smtpFrom, smtpRcpt, smtpIdentity, domain, workstation, authMechanisms, options, sslSocketFactory;
	protected String host, imapHost, user, passwd, imapAuthMechanisms, imapOptions, url, mbox = "INBOX";
	protected String keystore, keystorePassword, keystoreType = "PKCS12", keystoreProvider, keystoreAlias, keystoreAliasPassword, certificateFile;
	protected String truststore, truststorePassword, truststoreType, truststoreProvider;
	protected String messageId, header, reportState, fromHeader, textFile, attachment2, mssConfigFile;
	protected String apicryptDir, apicryptKey, apicryptDomain, dkimDomain, dkimSelector, dkimPrivateKey;
	protected String ldapHost, ldapBaseDn, ldapUser, ldapPassword, ldapDn, ldapFilter, ldapAttributes, ldapCmd, ldapReferrals, ldapDerefAliases;
	protected int x, y, width = 900, height = 700, port = 110, imapPort = 143, firstMailToRead = 1, lastMailToRead, lastNumberOfMailToRead = 10;
	protected int minimumMailIndex, maximumMailIndex, nbrMailToSend = 1, deliveryInterval, ldapPort = 389, ldapTimeout = 10000, ldapSizelimit = 100, ldapScope = 2;
	protected boolean dontExit, hideToolbar, popOnStart, hideTracesWhenOk, ssl, startTls, imapSsl, imapStartTls, secureAuth, useClientCertificate;
	protected boolean userClientCertificate, useJBPopClient, ignorePopError, useAuthLoginFull, useComboBox, dkim, fake, verbose, veryVerbose, sendRset;
	protected boolean concurrentSend, signMail, cryptMail, cryptApicrypt, spamwarsHeader, smtpDsn, smtpAddDnt, htmlContent, ldapSsl;
	// the state of a run (not saved)
	protected transient String configFile = "${user.home}${/}.mail.properties", proto = "pop3", lastMessageId;
	protected transient boolean emlFile, cancelAction;
	protected transient int item, indexMailToSend;
	protected transient File currentDir, userDir, guidir, guifile;
	protected transient JFrame frame;
	protected transient JPanel centerPanel;
	protected transient PrintStream stdout = System.out, psTrace;
	protected transient PrintWriter pwTrace;
	protected transient Properties prop;
	protected transient ByteArrayOutputStream baosTrace;
	/** the mails listed by checkMailbox: number, date (dd/MM/yyyy HH:mm), subject, from, to */
	protected transient ArrayList<String[]> mailList = new ArrayList<String[]>();

	/**
	 * The settings of -f file (configFile by default), then of each "-name value" (a setting, e.g.
	 * -smtpPort 2525 -to a@b.c); -c send (SmtpClient), javamail, mss, check, list or read (the last
	 * lastNumberOfMailToRead mails into the folder output, -imap true for IMAP) runs that job,
	 * without -c the window opens (gui).
	 */
	public void runMain(String[] args) throws Exception {
		Properties p = new Properties();
		String cmd = null;
		for (int i = 0; i < args.length; i += 2) {
			if (!args[i].startsWith("-") || i + 1 == args.length) {
				stdout.println("usage: [-f settings.properties] [-c send|javamail|mss|check|list|read] [-<setting> <value> ...]");
				return;
			}
			if ("-f".equals(args[i])) configFile = args[i + 1];
			else if ("-c".equals(args[i])) cmd = args[i + 1];
			else if ("-imap".equals(args[i])) proto = "true".equals(args[i + 1]) ? "imap" : "pop3";
			else p.put(args[i].substring(1), args[i + 1]);
		}
		BeanProperties.setProperties(configFile, this, debug);
		BeanProperties.setProperties(p, this, debug);
		if (cmd == null) {
			gui();
			return;
		}
		try {
			if ("send".equals(cmd)) stdout.println("OK " + sendSmtp());
			else if ("javamail".equals(cmd)) stdout.println("OK " + sendMail());
			else if ("mss".equals(cmd)) stdout.println("OK " + sendMss());
			else if ("check".equals(cmd) || "list".equals(cmd)) {
				int n = checkMailbox(makeAccount("imap".equals(proto)), timeout, debug, "list".equals(cmd), firstMailToRead, lastMailToRead, 0, -1, null);
				for (String[] m : mailList) stdout.println(StringUtility.ToString(m, " | "));
				stdout.println("OK " + n + " mail(s)");
			}
			else if ("read".equals(cmd)) {
				guidir = new File(output == null ? "." : output);
				item = -lastNumberOfMailToRead;
				baosTrace = new ByteArrayOutputStream();
				pwTrace = new PrintWriter(baosTrace, true);
				readMail();
				stdout.println("OK mails written in " + guidir.getAbsolutePath());
			}
			else stdout.println("unknown command " + cmd);
		} catch (Exception e) {
			stdout.println("ERR " + e);
		}
		if (debug || verbose) stdout.println(getTrace());
	}

	/** A console has no window: it tells how to run a job. */
	public void gui() {
		stdout.println("MailConsole: no window, give a command (-c send|javamail|mss|check|list|read)");
	}

	/** Writes the settings (every field but the run's state) into the properties file. */
	public void saveConfig(String file) {
		Properties p = new Properties();
		try {
			for (Field f : MailConsole.class.getDeclaredFields()) {
				Object v = f.get(this);
				if ((f.getModifiers() & (Modifier.TRANSIENT | Modifier.STATIC)) == 0 && v != null) p.put(f.getName(), v.toString());
			}
			try (OutputStream os = new FileOutputStream(StringUtility.parseSystemProperty(file))) {
				p.store(os, "Mail settings");
			}
			configFile = file;
			stdout.println("settings saved in " + StringUtility.parseSystemProperty(file));
		} catch (Exception e) {
			stdout.println("can't save the settings in " + file + " : " + e);
		}
	}

	public void saveConfig() {
		saveConfig(configFile);
	}

	/** The addresses of addressList (one empty one when it is empty), offered for from, to, cc and bcc. */
	public String[] getList(String what) {
		return StringUtility.isEmpty(addressList) ? new String[] { "" } : addressList.split(",");
	}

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
		if ("-".equals(sslSocketFactory)) p.put("mail.smtp.ssl.trust", "*");
		else if (!StringUtility.isEmpty(sslSocketFactory)) p.put("mail.smtp.ssl.socketFactory.class", sslSocketFactory);
		if (!"-".equals(sslSocketFactory)) p.put("mail.smtp.ssl.checkserveridentity", "true");
		if (!StringUtility.isEmpty(authMechanisms)) p.put("mail.smtp.auth.mechanisms", authMechanisms);
		if (!StringUtility.isEmpty(domain)) p.put("mail.smtp.auth.ntlm.domain", domain);
		if (!StringUtility.isEmpty(smtpIdentity)) p.put("mail.smtp.localhost", smtpIdentity);
		if (!StringUtility.isEmpty(smtpFrom)) p.put("mail.smtp.from", smtpFrom);
		if (smtpDsn) p.put("mail.smtp.dsn.notify", "SUCCESS,FAILURE,DELAY");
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
		c.setDomain(domain);
		c.setSenderHost(StringUtility.isEmpty(smtpIdentity) ? null : smtpIdentity);
		c.setPreferedAuthMethod(authMechanisms);
		c.setSslSocketFactory(sslSocketFactory);
		c.setOptions(options);
		if (userClientCertificate) {
			c.setKeystore(keystore);
			c.setKeystorePassword(keystorePassword);
		}
		c.setTruststore(truststore);
		c.setTruststorePassword(truststorePassword);
		return c;
	}

	/** The traces of the last dialogue with a mail server (baosTrace). */
	public String getTrace() {
		return baosTrace == null ? "" : baosTrace.toString();
	}

	/** The account of the POP (host, port, ssl, startTls) or IMAP (imapHost, imapPort ...) settings, user and passwd. */
	public MailAccount makeAccount(boolean imap) {
		MailAccount ma = new MailAccount();
		ma.setProto(imap ? "imap" : "pop3");
		ma.setHost(imap ? imapHost : host);
		ma.setPort(imap ? imapPort : port);
		ma.setSsl(imap ? imapSsl : ssl);
		ma.setStartTls(imap ? imapStartTls : startTls);
		ma.setUser(user);
		ma.setEmail(user);
		ma.setPassword(passwd);
		ma.setSecuredAuth(secureAuth);
		ma.setUseJBPopClient(useJBPopClient);
		ma.setIgnoreError(ignorePopError);
		ma.setTimeout(timeout);
		if (imap && !StringUtility.isEmpty(mbox)) ma.setMbox(mbox);
		return ma;
	}

	/** The connected store of ma (pop3 or imap, ssl, starttls), the protocol's dialogue in ps when trace. */
	Store connect(MailAccount ma, int timeout, boolean trace, PrintStream ps) throws Exception {
		String proto = ma.getProto() + (ma.isSsl() ? "s" : "");
		Properties p = new Properties();
		p.putAll(System.getProperties());
		p.put("mail." + proto + ".connectiontimeout", "" + timeout);
		p.put("mail." + proto + ".timeout", "" + timeout);
		if (ma.isStartTls()) p.put("mail." + proto + ".starttls.enable", "true");
		Session session = Session.getInstance(p);
		session.setDebugOut(ps);
		session.setDebug(trace);
		Store store = session.getStore(new URLName(proto, ma.getHost(), ma.getPort(), null, ma.getUser(), ma.getPassword()));
		store.connect();
		return store;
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
		Store store = connect(ma, timeout, trace, ps);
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

	/**
	 * Reads the last -item mails (item &lt; 0), or the mails from number item on, of the POP or IMAP
	 * mailbox (proto) into the files mail_&lt;n&gt;.eml of guidir, telling each in pwTrace.
	 */
	public void readMail() throws Exception {
		if (baosTrace == null) baosTrace = new ByteArrayOutputStream();
		if (pwTrace == null) pwTrace = new PrintWriter(baosTrace, true);
		Store store = connect(makeAccount("imap".equalsIgnoreCase(proto)), timeout, debug, new PrintStream(baosTrace, true));
		try {
			Folder folder = store.getFolder("imap".equalsIgnoreCase(proto) && !StringUtility.isEmpty(mbox) ? mbox : "INBOX");
			folder.open(Folder.READ_ONLY);
			int count = folder.getMessageCount();
			guidir.mkdirs();
			for (int i = item < 0 ? Math.max(1, count + item + 1) : Math.max(1, item); i <= count; i++) {
				File f = new File(guidir, "mail_" + i + ".eml");
				try (OutputStream os = new FileOutputStream(f)) {
					folder.getMessage(i).writeTo(os);
				}
				pwTrace.println("mail " + i + " written in " + f.getAbsolutePath());
			}
			folder.close(false);
			pwTrace.println(count + " mail(s) in the mailbox");
		}
		finally {
			store.close();
		}
	}

	/**
	 * The message of the settings: from (or the From header fromHeader), to, cc, bcc, replyTo,
	 * subject, text (the content of textFile when set; html with htmlContent), messageId, one more
	 * header "Name: value", attachment and attachment2, Disposition-Notification-To with
	 * smtpAddDnt, encrypted by Apicrypt (apicryptDir, apicryptKey) for the recipient with cryptApicrypt.
	 */
	public MailMessage makeMail() throws Exception {
		MailMessage mm = new MailMessage();
		mm.setFromAddress(StringUtility.isEmpty(fromHeader) ? from : fromHeader);
		mm.setToAddress(to);
		mm.setCcAddress(cc);
		mm.setBccAddress(bcc);
		mm.setReplyToAddress(StringUtility.isEmpty(replyTo) ? null : replyTo);
		mm.setSubject(subject);
		String t = StringUtility.isEmpty(textFile) ? text : new String(Files.readAllBytes(new File(textFile).toPath()), StandardCharsets.UTF_8);
		if (htmlContent) mm.setHtmlText(t);
		else mm.setText(t);
		if (!StringUtility.isEmpty(messageId)) mm.setMessageId(messageId);
		if (header != null && header.indexOf(':') > 0) mm.setHeader(header.substring(0, header.indexOf(':')).trim(), header.substring(header.indexOf(':') + 1).trim());
		if (smtpAddDnt) mm.setHeader("Disposition-Notification-To", from);
		for (String a : new String[] { attachment, attachment2 }) if (!StringUtility.isEmpty(a)) mm.addAttachment(new File(a));
		if (cryptApicrypt) {
			ApicryptClient client = new ApicryptClient(null);
			client.setApicryptDir(apicryptDir);
			mm = client.cryptMail(mm, apicryptKey, MailUtility.getEmailUser(to));
		}
		return mm;
	}

	/**
	 * msg signed (signMail: the key keystoreAlias, or the first one, of keystore) and/or encrypted
	 * (cryptMail: for the PEM certificate certificateFile) in S/MIME; msg itself when neither.
	 */
	public JMimeMessage signCrypt(JMimeMessage msg) throws Exception {
		if (!signMail && !cryptMail) return msg;
		if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
		JMimeMessage out = msg;
		if (signMail) {
			KeyStore ks = Certificats.loadKeystore(keystoreType, keystoreProvider, keystore, keystorePassword == null ? "" : keystorePassword);
			String alias = keystoreAlias;
			for (Enumeration<String> en = ks.aliases(); StringUtility.isEmpty(alias) && en.hasMoreElements(); ) {
				String a = en.nextElement();
				if (ks.isKeyEntry(a)) alias = a;
			}
			String pw = StringUtility.isEmpty(keystoreAliasPassword) ? keystorePassword : keystoreAliasPassword;
			SMIMESignedGenerator gen = new SMIMESignedGenerator();
			gen.addSigner((PrivateKey) ks.getKey(alias, pw == null ? new char[0] : pw.toCharArray()), (X509Certificate) ks.getCertificate(alias), SMIMESignedGenerator.DIGEST_SHA256);
			gen.addCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(ks.getCertificateChain(alias))), "BC"));
			out = wrap(msg, gen.generate(msg, "BC"), null);
		}
		if (cryptMail) {
			SMIMEEnvelopedGenerator gen = new SMIMEEnvelopedGenerator();
			gen.addKeyTransRecipient(Certificats.loadPEMCertificate(certificateFile));
			MimeBodyPart bp = gen.generate(out, SMIMEEnvelopedGenerator.DES_EDE3_CBC, "BC");
			out = wrap(msg, bp.getContent(), bp.getContentType());
		}
		return out;
	}

	/** A message with the headers of msg (but Content-*) and that content. */
	static JMimeMessage wrap(JMimeMessage msg, Object content, String type) throws Exception {
		JMimeMessage m = new JMimeMessage(Session.getInstance(System.getProperties()));
		for (Enumeration<?> h = msg.getAllHeaderLines(); h.hasMoreElements(); ) {
			String line = (String) h.nextElement();
			if (!line.toLowerCase().startsWith("content-")) m.addHeaderLine(line);
		}
		if (type == null) m.setContent((MimeMultipart) content);
		else m.setContent(content, type);
		m.setMessageIdentifier(msg.getMessageID());
		m.saveChanges();
		return m;
	}

	/**
	 * The message of the settings, signed or encrypted, in a file: output, else a temporary one (or,
	 * with emlFile, the mail file output itself); with dkim, its DKIM-signed copy.
	 */
	File writeMail() throws Exception {
		File f = emlFile ? new File(output) : StringUtility.isEmpty(output) ? File.createTempFile("mail_", ".eml") : new File(output);
		if (emlFile) lastMessageId = MailUtility.GetMailMessageId(f);
		else {
			JMimeMessage msg = signCrypt((JMimeMessage) makeMail().getMimeMessage());
			msg.writeTo(f);
			lastMessageId = msg.getMessageID();
			if (StringUtility.isEmpty(output)) f.deleteOnExit();
		}
		if (!dkim) return f;
		File signed = File.createTempFile("dkim_", ".eml");
		signed.deleteOnExit();
		DkimUtility.signDkim(f, signed, dkimDomain, dkimSelector, dkimPrivateKey);
		return signed;
	}

	/** Sends the message through the SMTP server with SmtpClient (the envelope: smtpFrom, smtpRcpt or the headers); the server's answer to DATA. */
	public String sendSmtp() throws Exception {
		return send(createSmtpClient(smtpHost, smtpPort));
	}

	String send(SmtpClient c) throws Exception {
		File f = writeMail();
		if (!StringUtility.isEmpty(smtpFrom)) c.setFrom(smtpFrom);
		else if (!emlFile && !StringUtility.isEmpty(from)) c.setFrom(from);
		if (!StringUtility.isEmpty(smtpRcpt)) c.setRcptTo(smtpRcpt);
		c.setFake(fake);
		c.setVerbose(veryVerbose);
		c.setInternalTrace();
		boolean ok = c.sendRemote(f);
		baosTrace = new ByteArrayOutputStream();
		psTrace = new PrintStream(baosTrace, true);
		psTrace.print(c.getTraces());
		if (!ok) throw new Exception("mail not sent through " + c.getSmtpHost() + ":" + c.getSmtpPort() + " : " + c.getError(), c.getError());
		if (debug) stdout.println("mail '" + subject + "' sent through " + c.getSmtpHost() + ":" + c.getSmtpPort());
		return c.getDataCommandResponse();
	}

	/** Sends the message with javax.mail (its dialogue in the trace); the server's answer to DATA. */
	public String sendMail() throws Exception {
		buildSmtpProperties();
		Authenticator auth = null;
		if (smtpUser != null && smtpUser.length() > 0) {
			final String u = smtpUser, pw = smtpPassword == null ? "" : smtpPassword;
			auth = new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() { return new PasswordAuthentication(u, pw); }
			};
		}
		Session session = Session.getInstance(prop, auth);
		baosTrace = new ByteArrayOutputStream();
		psTrace = new PrintStream(baosTrace, true);
		session.setDebugOut(psTrace);
		session.setDebug(true);
		JMimeMessage msg = signCrypt((JMimeMessage) makeMail().getMimeMessage(session));
		lastMessageId = msg.getMessageID();
		Address[] rcpt = StringUtility.isEmpty(smtpRcpt) ? msg.getAllRecipients() : InternetAddress.parse(smtpRcpt);
		SMTPTransport t = (SMTPTransport) session.getTransport("smtp");
		try {
			t.connect();
			t.sendMessage(msg, rcpt);
			return t.getLastServerResponse();
		} finally {
			t.close();
		}
	}

	/**
	 * Sends the message to the MSSante SMTP server smtpHost:smtpPort as the SMTP port's MSSante mode
	 * does (TLS 1.2 with its cipher suites, the client certificate, the certificates' dates
	 * checked), with keystore, keypass, truststore, trustpass, security (tls by default) and
	 * options of the port's properties file mssConfigFile; the server's answer to DATA.
	 */
	public String sendMss() throws Exception {
		Properties p = new Properties();
		if (!StringUtility.isEmpty(mssConfigFile)) try (java.io.InputStream is = new java.io.FileInputStream(StringUtility.parseSystemProperty(mssConfigFile))) {
			p.load(is);
		}
		SmtpClient c = createSmtpClient(smtpHost, smtpPort);
		c.setSecurityMode(p.getProperty("security", "tls"));
		c.setKeystore(p.getProperty("keystore", keystore));
		c.setKeystorePassword(p.getProperty("keypass", keystorePassword));
		c.setTruststore(p.getProperty("truststore", truststore));
		c.setTruststorePassword(p.getProperty("trustpass", truststorePassword));
		c.setOptions(p.getProperty("options", "mssante=true"));
		c.setTlsProtocol("TLSv1.2");
		c.setEnabledCipherSuites("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256");
		c.setCheckCertDate(true);
		c.setNeedClientAuth(true);
		return send(c);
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
	// the other settings, as saveConfig writes them, for the properties files (BeanProperties)
	public void setStartPanel(String v) { startPanel = v; }
	public void setPdfViewer(String v) { pdfViewer = v; }
	public void setTextViewer(String v) { textViewer = v; }
	public void setSingleEmlFile(String v) { singleEmlFile = v; }
	public void setEmlDir(String v) { emlDir = v; }
	public void setSmtpFrom(String v) { smtpFrom = v; }
	public void setSmtpRcpt(String v) { smtpRcpt = v; }
	public void setKeystore(String v) { keystore = v; }
	public void setKeystorePassword(String v) { keystorePassword = v; }
	public void setKeystoreType(String v) { keystoreType = v; }
	public void setKeystoreProvider(String v) { keystoreProvider = v; }
	public void setKeystoreAlias(String v) { keystoreAlias = v; }
	public void setKeystoreAliasPassword(String v) { keystoreAliasPassword = v; }
	public void setCertificateFile(String v) { certificateFile = v; }
	public void setTruststore(String v) { truststore = v; }
	public void setTruststorePassword(String v) { truststorePassword = v; }
	public void setTruststoreType(String v) { truststoreType = v; }
	public void setTruststoreProvider(String v) { truststoreProvider = v; }
	public void setUrl(String v) { url = v; }
	public void setImapHost(String v) { imapHost = v; }
	public void setHost(String v) { host = v; }
	public void setUser(String v) { user = v; }
	public void setPasswd(String v) { passwd = v; }
	public void setImapAuthMechanisms(String v) { imapAuthMechanisms = v; }
	public void setSslSocketFactory(String v) { sslSocketFactory = v; }
	public void setMbox(String v) { mbox = v; }
	public void setImapOptions(String v) { imapOptions = v; }
	public void setDomain(String v) { domain = v; }
	public void setSmtpIdentity(String v) { smtpIdentity = v; }
	public void setAuthMechanisms(String v) { authMechanisms = v; }
	public void setOptions(String v) { options = v; }
	public void setDkimDomain(String v) { dkimDomain = v; }
	public void setDkimSelector(String v) { dkimSelector = v; }
	public void setDkimPrivateKey(String v) { dkimPrivateKey = v; }
	public void setWorkstation(String v) { workstation = v; }
	public void setMessageId(String v) { messageId = v; }
	public void setHeader(String v) { header = v; }
	public void setReportState(String v) { reportState = v; }
	public void setFromHeader(String v) { fromHeader = v; }
	public void setTextFile(String v) { textFile = v; }
	public void setAttachment2(String v) { attachment2 = v; }
	public void setMssConfigFile(String v) { mssConfigFile = v; }
	public void setApicryptDir(String v) { apicryptDir = v; }
	public void setApicryptKey(String v) { apicryptKey = v; }
	public void setApicryptDomain(String v) { apicryptDomain = v; }
	public void setLdapHost(String v) { ldapHost = v; }
	public void setLdapBaseDn(String v) { ldapBaseDn = v; }
	public void setLdapUser(String v) { ldapUser = v; }
	public void setLdapPassword(String v) { ldapPassword = v; }
	public void setLdapDn(String v) { ldapDn = v; }
	public void setLdapFilter(String v) { ldapFilter = v; }
	public void setLdapAttributes(String v) { ldapAttributes = v; }
	public void setLdapCmd(String v) { ldapCmd = v; }
	public void setLdapReferrals(String v) { ldapReferrals = v; }
	public void setLdapDerefAliases(String v) { ldapDerefAliases = v; }
	public void setAddressList(String v) { addressList = v; }
	public void setOutput(String v) { output = v; }
	public void setX(int v) { x = v; }
	public void setY(int v) { y = v; }
	public void setWidth(int v) { width = v; }
	public void setHeight(int v) { height = v; }
	public void setPort(int v) { port = v; }
	public void setImapPort(int v) { imapPort = v; }
	public void setFirstMailToRead(int v) { firstMailToRead = v; }
	public void setLastMailToRead(int v) { lastMailToRead = v; }
	public void setLastNumberOfMailToRead(int v) { lastNumberOfMailToRead = v; }
	public void setMinimumMailIndex(int v) { minimumMailIndex = v; }
	public void setMaximumMailIndex(int v) { maximumMailIndex = v; }
	public void setNbrMailToSend(int v) { nbrMailToSend = v; }
	public void setDeliveryInterval(int v) { deliveryInterval = v; }
	public void setLdapPort(int v) { ldapPort = v; }
	public void setLdapTimeout(int v) { ldapTimeout = v; }
	public void setLdapSizelimit(int v) { ldapSizelimit = v; }
	public void setLdapScope(int v) { ldapScope = v; }
	public void setDontExit(boolean v) { dontExit = v; }
	public void setHideToolbar(boolean v) { hideToolbar = v; }
	public void setPopOnStart(boolean v) { popOnStart = v; }
	public void setHideTracesWhenOk(boolean v) { hideTracesWhenOk = v; }
	public void setSsl(boolean v) { ssl = v; }
	public void setStartTls(boolean v) { startTls = v; }
	public void setImapSsl(boolean v) { imapSsl = v; }
	public void setImapStartTls(boolean v) { imapStartTls = v; }
	public void setSecureAuth(boolean v) { secureAuth = v; }
	public void setUseClientCertificate(boolean v) { useClientCertificate = v; }
	public void setUserClientCertificate(boolean v) { userClientCertificate = v; }
	public void setUseJBPopClient(boolean v) { useJBPopClient = v; }
	public void setIgnorePopError(boolean v) { ignorePopError = v; }
	public void setUseAuthLoginFull(boolean v) { useAuthLoginFull = v; }
	public void setUseComboBox(boolean v) { useComboBox = v; }
	public void setDkim(boolean v) { dkim = v; }
	public void setFake(boolean v) { fake = v; }
	public void setVerbose(boolean v) { verbose = v; }
	public void setVeryVerbose(boolean v) { veryVerbose = v; }
	public void setSendRset(boolean v) { sendRset = v; }
	public void setConcurrentSend(boolean v) { concurrentSend = v; }
	public void setSignMail(boolean v) { signMail = v; }
	public void setCryptMail(boolean v) { cryptMail = v; }
	public void setCryptApicrypt(boolean v) { cryptApicrypt = v; }
	public void setSpamwarsHeader(boolean v) { spamwarsHeader = v; }
	public void setSmtpDsn(boolean v) { smtpDsn = v; }
	public void setSmtpAddDnt(boolean v) { smtpAddDnt = v; }
	public void setHtmlContent(boolean v) { htmlContent = v; }
	public void setLdapSsl(boolean v) { ldapSsl = v; }
}
