package zenvizo.jms.gw;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import zenvizo.jms.JMimeMessage;
import zenvizo.jms.MailMessage;
import zenvizo.util.MailAccount;

/**
 * The mail side of a gateway, with javax.mail: with READ, the mails of the readFrom account
 * (pop3, imap, pop3s, imaps; only the delivery notifications with mdnOnly) are fetched as .eml
 * files and deleted; with WRITE, each file is sent through the smtpHost of writeTo to its "to"
 * address (the recipientEmailAddress of an HPRIM Net or B2/Noemie account), from its "from"
 * address (their emailAddress): a .eml file as the mail itself, any other file attached to a
 * mail whose subject is the file's name.
 */
public class MailClient extends AbstractClient
{
	public static final int READ = 1;
	public static final int WRITE = 2;

	final GatewayDefinition gw;
	final int mode;
	final MailEndpointDefinition endpoint;
	Session session;
	Store store;
	Folder folder;
	Transport transport;
	Message [] messages;

	public MailClient(GatewayDefinition gw, int mode) {
		this.gw = gw;
		this.mode = mode;
		this.endpoint = (MailEndpointDefinition) (mode == READ ? gw.getReadFrom() : gw.getWriteTo());
	}

	public MailEndpointDefinition getEndpoint() {
		return endpoint;
	}

	String to() {
		if (endpoint.getTo() != null)
			return endpoint.getTo();
		if (endpoint instanceof HprimNetEndpointDefinition)
			return ((HprimNetEndpointDefinition) endpoint).getRecipientEmailAddress();
		if (endpoint instanceof B2NoemieEndpointDefinition)
			return ((B2NoemieEndpointDefinition) endpoint).getRecipientEmailAddress();
		return null;
	}

	String from() {
		if (endpoint.getFrom() != null)
			return endpoint.getFrom();
		if (endpoint instanceof HprimNetEndpointDefinition)
			return ((HprimNetEndpointDefinition) endpoint).getEmailAddress();
		if (endpoint instanceof B2NoemieEndpointDefinition)
			return ((B2NoemieEndpointDefinition) endpoint).getEmailAddress();
		return endpoint.getUser();
	}

	/** the account read, as a MailAccount (pop3s/imaps: ssl) */
	public MailAccount getMailAccount() {
		MailAccount ma = new MailAccount();
		String proto = endpoint.getProto() == null ? "pop3" : endpoint.getProto();
		ma.setSsl(proto.endsWith("s"));
		ma.setProto(proto.endsWith("s") ? proto.substring(0, proto.length() - 1) : proto);
		ma.setHost(endpoint.getHost());
		ma.setPort(endpoint.getPort());
		ma.setUser(endpoint.getUser());
		ma.setPassword(endpoint.getPassword());
		ma.setMbox(endpoint.getFolder());
		ma.setEmail(from());
		ma.setEnable(true);
		return ma;
	}

	public boolean connect() throws Exception {
		Properties p = new Properties();
		p.putAll(System.getProperties());
		session = Session.getInstance(p);
		session.setDebug(debug);
		if (mode == READ) {
			store = session.getStore(endpoint.getProto());
			store.connect(endpoint.getHost(), endpoint.getPort(), endpoint.getUser(), endpoint.getPassword());
			folder = store.getFolder(endpoint.getFolder() == null ? "INBOX" : endpoint.getFolder());
			folder.open(Folder.READ_WRITE);
		}
		else {
			transport = session.getTransport("smtp");
			String host = endpoint.getSmtpHost() == null ? endpoint.getHost() : endpoint.getSmtpHost();
			if (endpoint.getUser() != null && endpoint.getPassword() != null) {
				p.put("mail.smtp.auth", "true");
				transport.connect(host, endpoint.getSmtpPort(), endpoint.getUser(), endpoint.getPassword());
			}
			else
				transport.connect(host, endpoint.getSmtpPort(), null, null);
		}
		printDebug("gateway " + gw.getName() + " connected to " + endpoint.getUrl());
		return true;
	}

	public void disconnect() {
		try {
			if (folder != null && folder.isOpen())
				folder.close(true);
			if (store != null)
				store.close();
			if (transport != null)
				transport.close();
		}
		catch (Exception e) {
			printDebug("disconnect", e);
		}
		folder = null;
		store = null;
		transport = null;
	}

	static boolean isNotification(Message m) throws Exception {
		return m.isMimeType("multipart/report");
	}

	/** the mails to read, named by their number in the folder */
	public TxFile [] list() throws Exception {
		messages = folder.getMessages();
		List<TxFile> l = new ArrayList<TxFile>();
		for (int i = 0; i < messages.length; i++) {
			if (endpoint.isMdnOnly() && !isNotification(messages[i]))
				continue;
			TxFile t = new TxFile("mail_" + messages[i].getMessageNumber() + ".eml");
			t.setSize(messages[i].getSize());
			t.setPath(Integer.toString(i));
			if (messages[i].getSentDate() != null)
				t.setRemoteDate(messages[i].getSentDate().getTime());
			l.add(t);
		}
		return l.toArray(new TxFile[l.size()]);
	}

	public int simpleList() throws Exception {
		return list().length;
	}

	Message message(TxFile t) {
		return messages[Integer.parseInt(t.getPath())];
	}

	/** writes the mail into dir as its .eml */
	public File get(TxFile t, File dir) throws Exception {
		File f = new File(dir, t.getName());
		OutputStream os = new FileOutputStream(f);
		try {
			message(t).writeTo(os);
		}
		finally {
			os.close();
		}
		return f;
	}

	/** removed from the account when the folder closes */
	public void delete(TxFile t) throws Exception {
		message(t).setFlag(Flags.Flag.DELETED, true);
	}

	/** sends the file */
	public void put(File f, String name) throws Exception {
		byte [] head = new byte[8192];
		InputStream in = new FileInputStream(f);
		int n;
		try {
			n = Math.max(0, in.read(head));
		}
		finally {
			in.close();
		}
		MimeMessage msg;
		if (MailMessage.IsMail(java.util.Arrays.copyOf(head, n))) {
			in = new BufferedInputStream(new FileInputStream(f));
			try {
				msg = new JMimeMessage(session, in);
			}
			finally {
				in.close();
			}
			if (from() != null && msg.getFrom() == null)
				msg.setFrom(new InternetAddress(from()));
		}
		else {
			MailMessage mm = new MailMessage();
			mm.setFromAddress(from());
			mm.setToAddress(to());
			mm.setSubject(name);
			mm.setText("");
			mm.addAttachment(name, f);
			msg = mm.getMimeMessage(session);
		}
		Address [] rcpt = to() != null ? InternetAddress.parse(to()) : msg.getAllRecipients();
		if (rcpt == null || rcpt.length == 0)
			throw new Exception("no recipient for " + name);
		msg.saveChanges();
		transport.sendMessage(msg, rcpt);
		printDebug("SENT " + name + " to " + java.util.Arrays.toString(rcpt));
	}
}
