package zenvizo.tools;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.JProgressBar;

/**
 * SMTP client: sends a mail file (RFC 822, .eml) to an SMTP server with EHLO, STARTTLS or SSL
 * (security 1 = try TLS, 2 = TLS, 3 = SSL, 0 = none), AUTH PLAIN or LOGIN, client certificate and
 * trust store, and keeps the dialogue (last command, last response, traces). The envelope is the
 * from/rcptTo set, or else the From and To/Cc/Bcc headers of the mail.
 * <p>
 * As a thread (MTA agent mode) it delivers the mails queued in its directory (queueMail: a .eml
 * file and its SmtpControlFile .ctl), retrying every five minutes up to the maximum delivery
 * delay, then warning the postmaster; notifyAll() on it wakes it up before the next scan.
 */
public class SmtpClient extends Thread {

	public static final int SECURITY_NONE = 0;
	public static final int SECURITY_TRY_TLS = 1;
	public static final int SECURITY_TLS = 2;
	public static final int SECURITY_SSL = 3;
	private static final long RETRY_DELAY = 5 * 60 * 1000L;

	private String smtpHost;
	private int smtpPort = 25;
	private String smtpUser;
	private String smtpPassword;
	private int smtpTimeout = 60000;
	private String domain;
	private String senderHost;
	private String smtpFrom;
	private String from;
	private String rcptTo;
	private int security;
	private String preferedAuthMethod;
	private String sslSocketFactory;
	private String keystore;
	private String keystoreAlias;
	private String keystorePassword;
	private String keystoreType;
	private String keystoreProvider;
	private String truststore;
	private String truststorePassword;
	private String truststoreType;
	private String truststoreProvider;
	private String tlsProtocol;
	private String enabledCipherSuites;
	private String ocspUrl;
	private boolean checkCertDate;
	private boolean needClientAuth;
	private boolean wantClientAuth;
	private boolean clientMode;
	private boolean fake;
	private boolean debug;
	private boolean verbose;
	private boolean internalTrace;
	private boolean ignoreQuitResponseError;
	private transient PrintWriter debugWriter;
	private Properties options = new Properties();

	private String lastCommand;
	private String lastResponse;
	private String dataCommandResponse;
	private Throwable error;
	private StringBuilder traces = new StringBuilder();

	// directory sending and MTA agent mode
	private File directory;
	private String filter;
	private boolean deleteAfterSent;
	private int nbMailToSend;
	private int nbMailSent;
	private List<String> sentError;
	private boolean mtaAgentMode;
	private boolean mtaForwardAuth;
	private boolean silentScan;
	private boolean sendMailerDaemonOnError;
	private String postmaster;
	private String postmasterFrom;
	private String postmasterMtaServer;
	private long maxDeliveryDelay = 24 * 3600 * 1000L;
	private int jamWarningPoint;
	private long jamWarningPointAlertInterval = 3600 * 1000L;
	private long jamWarningPointScanPeriod = 60 * 1000L;
	private long lastJamWarning;
	private volatile boolean stopped;
	private HashMap<String, String[]> keystoreMap;

	private transient Socket socket;
	private transient BufferedReader in;
	private transient OutputStream out;

	public SmtpClient() {
		super("SmtpClient");
	}

	public SmtpClient(String name) {
		super(name);
	}

	// ---------------------------------------------------------------- sending

	/**
	 * Sends the mail file (or, when it is null or in fake mode, goes through the dialogue up to the
	 * recipients and resets). False when it failed: getError() tells why.
	 */
	public boolean sendRemote(File eml) {
		error = null;
		dataCommandResponse = null;
		try {
			byte[] content = eml == null ? null : Files.readAllBytes(eml.toPath());
			String envFrom = from;
			List<String> rcpts = new ArrayList<String>();
			if (rcptTo != null) for (String r : rcptTo.split("[,;]")) if (r.trim().length() > 0) rcpts.add(r.trim());
			if (content != null && (envFrom == null || rcpts.isEmpty())) {
				MimeMessage mm = new MimeMessage(Session.getInstance(new Properties()), new java.io.ByteArrayInputStream(content));
				if (envFrom == null && mm.getFrom() != null && mm.getFrom().length > 0) envFrom = ((InternetAddress) mm.getFrom()[0]).getAddress();
				if (rcpts.isEmpty() && mm.getAllRecipients() != null)
					for (javax.mail.Address a : mm.getAllRecipients()) rcpts.add(((InternetAddress) a).getAddress());
			}
			if (envFrom == null) envFrom = smtpFrom != null ? smtpFrom : "";
			if (rcpts.isEmpty()) throw new IOException("no recipient");
			openSession();
			try {
				command("MAIL FROM:<" + envFrom + ">", 250);
				int accepted = 0;
				for (String r : rcpts) {
					if (send("RCPT TO:<" + r + ">") / 100 == 2) accepted++;
				}
				if (accepted == 0) throw new IOException("no recipient accepted : " + lastResponse);
				if (content == null || fake) command("RSET", 250);
				else {
					command("DATA", 354);
					writeData(content);
					dataCommandResponse = lastResponse;
				}
			} finally {
				closeSession();
			}
			return true;
		} catch (Exception e) {
			error = e;
			trace("error : " + e);
			closeQuietly();
			return false;
		}
	}

	/** Connects, greets, secures and authenticates, then quits: true when all went well. */
	public boolean testConnection(PrintWriter pw) {
		error = null;
		try {
			openSession();
			closeSession();
			return true;
		} catch (Exception e) {
			error = e;
			trace("error : " + e);
			closeQuietly();
			return false;
		} finally {
			if (pw != null) pw.print(getTraces());
		}
	}

	private void openSession() throws Exception {
		socket = new Socket();
		socket.connect(new InetSocketAddress(smtpHost, smtpPort), smtpTimeout);
		socket.setSoTimeout(smtpTimeout);
		if (security == SECURITY_SSL) socket = verifyHost((SSLSocket) getSSLSocketFactory().createSocket(socket, smtpHost, smtpPort, true));
		setStreams();
		trace("connected to " + smtpHost + ":" + smtpPort);
		expect(220);
		String ehlo = "EHLO " + (senderHost != null ? senderHost : InetAddress.getLocalHost().getHostName());
		List<String> ext = ehlo(ehlo);
		if (security == SECURITY_TLS || security == SECURITY_TRY_TLS && contains(ext, "STARTTLS")) {
			command("STARTTLS", 220);
			SSLSocket s = verifyHost((SSLSocket) getSSLSocketFactory().createSocket(socket, smtpHost, smtpPort, true));
			s.startHandshake();
			socket = s;
			setStreams();
			ext = ehlo(ehlo);
		}
		if (smtpUser != null && smtpUser.length() > 0) authenticate(ext);
	}

	private void closeSession() throws IOException {
		try {
			command("QUIT", 221);
		} catch (IOException e) {
			if (!ignoreQuitResponseError) throw e;
		} finally {
			closeQuietly();
		}
	}

	private void closeQuietly() {
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
		}
		socket = null;
	}

	private SSLSocket verifyHost(SSLSocket s) {
		if (!"-".equals(sslSocketFactory)) {
			SSLParameters p = s.getSSLParameters();
			p.setEndpointIdentificationAlgorithm("HTTPS");
			s.setSSLParameters(p);
		}
		return s;
	}

	private void setStreams() throws IOException {
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
		out = socket.getOutputStream();
	}

	private List<String> ehlo(String ehlo) throws IOException {
		send(ehlo);
		if (lastResponse.startsWith("5")) {
			command("HELO " + ehlo.substring(5), 250);
			return new ArrayList<String>();
		}
		if (!lastResponse.startsWith("250")) throw new IOException(ehlo + " : " + lastResponse);
		List<String> ext = new ArrayList<String>();
		for (String l : lastResponse.split("\n")) if (l.length() > 4) ext.add(l.substring(4).trim().toUpperCase());
		return ext;
	}

	private static boolean contains(List<String> ext, String word) {
		for (String e : ext) if (e.equals(word) || e.startsWith(word + " ")) return true;
		return false;
	}

	private void authenticate(List<String> ext) throws IOException {
		String mechanisms = "";
		for (String e : ext) if (e.startsWith("AUTH")) mechanisms += " " + e.substring(4).replace('=', ' ') + " ";
		String pass = smtpPassword == null ? "" : smtpPassword;
		boolean login = "LOGIN".equals(preferedAuthMethod) || !"PLAIN".equals(preferedAuthMethod) && !mechanisms.contains(" PLAIN ") && mechanisms.contains(" LOGIN ");
		if (login) {
			command("AUTH LOGIN", 334);
			command(b64(smtpUser), 334);
			command(b64(pass), 235, "AUTH LOGIN ****");
		} else {
			command("AUTH PLAIN " + b64("\0" + smtpUser + "\0" + pass), 235, "AUTH PLAIN ****");
		}
	}

	private static String b64(String s) throws IOException {
		return Base64.getEncoder().encodeToString(s.getBytes("UTF-8"));
	}

	private void writeData(byte[] content) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(content.length + 1024);
		BufferedReader br = new BufferedReader(new InputStreamReader(new java.io.ByteArrayInputStream(content), "ISO-8859-1"));
		String line;
		while ((line = br.readLine()) != null) {
			if (line.startsWith(".")) bos.write('.');
			bos.write(line.getBytes("ISO-8859-1"));
			bos.write("\r\n".getBytes());
		}
		bos.write(".\r\n".getBytes());
		out.write(bos.toByteArray());
		out.flush();
		trace("> [" + content.length + " bytes of mail data]");
		lastCommand = ".";
		expect(250);
	}

	private void command(String cmd, int code) throws IOException {
		command(cmd, code, cmd);
	}

	private void command(String cmd, int code, String shown) throws IOException {
		int c = send(cmd, shown);
		if (c != code) throw new IOException(shown + " : " + lastResponse);
	}

	private int send(String cmd) throws IOException {
		return send(cmd, cmd);
	}

	private int send(String cmd, String shown) throws IOException {
		lastCommand = shown;
		trace("> " + shown);
		out.write((cmd + "\r\n").getBytes("ISO-8859-1"));
		out.flush();
		return readResponse();
	}

	private void expect(int code) throws IOException {
		if (readResponse() != code) throw new IOException(lastCommand + " : " + lastResponse);
	}

	/** Reads a (multi-line) answer into lastResponse and returns its code. */
	private int readResponse() throws IOException {
		StringBuilder sb = new StringBuilder();
		String l;
		do {
			l = in.readLine();
			if (l == null) throw new IOException("connection closed by " + smtpHost);
			trace("< " + l);
			if (sb.length() > 0) sb.append('\n');
			sb.append(l);
		} while (l.length() > 3 && l.charAt(3) == '-');
		lastResponse = sb.toString();
		try {
			return Integer.parseInt(l.substring(0, 3));
		} catch (Exception e) {
			throw new IOException("bad SMTP answer : " + l);
		}
	}

	private void trace(String s) {
		if (internalTrace || verbose || debug) traces.append(s).append('\n');
		if (debug) {
			if (debugWriter != null) {
				debugWriter.println(s);
				debugWriter.flush();
			} else System.err.println(s);
		}
	}

	private SSLSocketFactory getSSLSocketFactory() throws Exception {
		KeyManager[] km = null;
		if (keystore != null && keystore.length() > 0) {
			KeyStore ks = keystoreProvider != null ? KeyStore.getInstance(type(keystoreType, keystore), keystoreProvider)
					: KeyStore.getInstance(type(keystoreType, keystore));
			char[] pass = keystorePassword == null ? new char[0] : keystorePassword.toCharArray();
			InputStream is = new FileInputStream(keystore);
			try { ks.load(is, pass); } finally { is.close(); }
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pass);
			km = kmf.getKeyManagers();
		}
		TrustManager[] tm = null;
		if ("-".equals(sslSocketFactory)) {
			tm = new TrustManager[] { new X509TrustManager() {
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
				public void checkClientTrusted(X509Certificate[] c, String a) {}
				public void checkServerTrusted(X509Certificate[] c, String a) throws java.security.cert.CertificateException {
					if (checkCertDate) for (X509Certificate x : c) x.checkValidity();
				}
			} };
		} else if (truststore != null && truststore.length() > 0) {
			KeyStore ts = truststoreProvider != null ? KeyStore.getInstance(type(truststoreType, truststore), truststoreProvider)
					: KeyStore.getInstance(type(truststoreType, truststore));
			InputStream is = new FileInputStream(truststore);
			try { ts.load(is, truststorePassword == null ? null : truststorePassword.toCharArray()); } finally { is.close(); }
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ts);
			tm = tmf.getTrustManagers();
		}
		SSLContext ctx = SSLContext.getInstance(tlsProtocol != null ? tlsProtocol : "TLS");
		ctx.init(km, tm, null);
		final SSLSocketFactory f = ctx.getSocketFactory();
		if (enabledCipherSuites == null) return f;
		final String[] suites = enabledCipherSuites.trim().split("\\s*[,;]\\s*");
		return new SSLSocketFactory() {
			private Socket limit(Socket s) { ((SSLSocket) s).setEnabledCipherSuites(suites); return s; }
			public String[] getDefaultCipherSuites() { return suites; }
			public String[] getSupportedCipherSuites() { return f.getSupportedCipherSuites(); }
			public Socket createSocket(Socket s, String h, int p, boolean a) throws IOException { return limit(f.createSocket(s, h, p, a)); }
			public Socket createSocket(String h, int p) throws IOException { return limit(f.createSocket(h, p)); }
			public Socket createSocket(String h, int p, InetAddress la, int lp) throws IOException { return limit(f.createSocket(h, p, la, lp)); }
			public Socket createSocket(InetAddress h, int p) throws IOException { return limit(f.createSocket(h, p)); }
			public Socket createSocket(InetAddress h, int p, InetAddress la, int lp) throws IOException { return limit(f.createSocket(h, p, la, lp)); }
		};
	}

	private static String type(String type, String file) {
		if (type != null && type.length() > 0) return type;
		return file.toLowerCase().endsWith(".jks") ? "JKS" : "PKCS12";
	}

	/** A javax.mail session on this client's server, user and security. */
	public Session getMailSession() {
		Properties p = new Properties();
		p.put("mail.smtp.host", smtpHost == null ? "localhost" : smtpHost);
		p.put("mail.smtp.port", "" + smtpPort);
		p.put("mail.smtp.connectiontimeout", "" + smtpTimeout);
		p.put("mail.smtp.timeout", "" + smtpTimeout);
		if (security == SECURITY_SSL) p.put("mail.smtp.ssl.enable", "true");
		else if (security == SECURITY_TLS) p.put("mail.smtp.starttls.required", "true");
		if (security == SECURITY_TLS || security == SECURITY_TRY_TLS) p.put("mail.smtp.starttls.enable", "true");
		Authenticator auth = null;
		if (smtpUser != null && smtpUser.length() > 0) {
			p.put("mail.smtp.auth", "true");
			p.put("mail.smtp.user", smtpUser);
			final String u = smtpUser, pw = smtpPassword == null ? "" : smtpPassword;
			auth = new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() { return new PasswordAuthentication(u, pw); }
			};
		}
		return Session.getInstance(p, auth);
	}

	/** The recipients of a list (separated by ',' or ';') by their domain. */
	public static HashMap<String, ArrayList<String>> getDomains(String addresses) {
		HashMap<String, ArrayList<String>> m = new LinkedHashMap<String, ArrayList<String>>();
		if (addresses == null) return m;
		for (String a : addresses.split("[,;]")) {
			a = a.trim();
			Matcher mt = Pattern.compile("<([^>]*)>").matcher(a);
			if (mt.find()) a = mt.group(1).trim();
			if (a.length() == 0) continue;
			String dom = a.indexOf('@') >= 0 ? a.substring(a.indexOf('@') + 1).toLowerCase() : "";
			ArrayList<String> l = m.get(dom);
			if (l == null) m.put(dom, l = new ArrayList<String>());
			l.add(a);
		}
		return m;
	}

	// ---------------------------------------------------------------- directory and MTA agent

	/** Sends every mail file of the directory (filtered), showing the progress; true when all went. */
	public boolean sendEmlDirectoryContent(JProgressBar progressBar) {
		final String regex = filter == null || filter.length() == 0 ? null : filter.replace(".", "\\.").replace("*", ".*").replace("?", ".");
		File[] files = regex != null ? directory.listFiles((d, n) -> n.matches(regex)) : directory.listFiles();
		nbMailSent = 0;
		sentError = new ArrayList<String>();
		nbMailToSend = 0;
		List<File> mails = new ArrayList<File>();
		for (File f : files == null ? new File[0] : files) if (f.isFile() && !f.getName().endsWith(".ctl")) mails.add(f);
		nbMailToSend = mails.size();
		if (progressBar != null) {
			progressBar.setMinimum(0);
			progressBar.setMaximum(Math.max(1, nbMailToSend));
		}
		for (File f : mails) {
			if (sendRemote(f)) {
				nbMailSent++;
				if (deleteAfterSent) f.delete();
			} else sentError.add(f.getName() + " : " + error);
			if (progressBar != null) progressBar.setValue(nbMailSent + sentError.size());
		}
		return nbMailSent == nbMailToSend;
	}

	/** Queues a copy of the mail file in the directory for the MTA agent. */
	public synchronized void queueMail(File eml, String from, String recipient) throws IOException {
		if (!directory.exists()) directory.mkdirs();
		File dest = File.createTempFile("mail_", ".eml", directory);
		Files.copy(eml.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		new SmtpControlFile(from, recipient, new File(directory, dest.getName().replaceAll("\\.eml$", ".ctl")), this);
	}

	public void stopServer() {
		stopped = true;
	}

	/** MTA agent: scans the directory until stopped, waiting a minute (or a notifyAll) between scans. */
	public void run() {
		stopped = false;
		while (!stopped) {
			try {
				scanQueue();
			} catch (Exception e) {
				System.err.println(getName() + ": error scanning " + directory + " : " + e);
			}
			synchronized (this) {
				try {
					if (!stopped) wait(jamWarningPointScanPeriod < 60000 ? jamWarningPointScanPeriod : 60000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	private void scanQueue() throws Exception {
		File[] ctls = directory.listFiles((d, n) -> n.endsWith(".ctl"));
		if (ctls == null) return;
		if (!silentScan) System.err.println(getName() + ": " + ctls.length + " mail(s) queued in " + directory);
		long now = System.currentTimeMillis();
		if (jamWarningPoint > 0 && ctls.length >= jamWarningPoint && now - lastJamWarning > jamWarningPointAlertInterval) {
			lastJamWarning = now;
			System.err.println(getName() + ": WARNING " + ctls.length + " mails waiting in " + directory);
		}
		for (File ctlFile : ctls) {
			if (stopped) return;
			SmtpControlFile ctl = new SmtpControlFile(ctlFile, this);
			if (ctl.getScheduledDelivery() > now) continue;
			File eml = new File(directory, ctlFile.getName().replaceAll("\\.ctl$", ".eml"));
			from = ctl.from;
			rcptTo = ctl.recipient;
			boolean sent = eml.exists() && sendRemote(eml);
			from = null;
			rcptTo = null;
			long firstTry = eml.lastModified();
			if (sent || !eml.exists()) {
				eml.delete();
				ctlFile.delete();
			} else if (now - firstTry > maxDeliveryDelay) {
				System.err.println(getName() + ": mail " + eml.getName() + " to " + ctl.recipient + " given up : " + error);
				if (sendMailerDaemonOnError && postmaster != null) notifyPostmaster(eml, ctl, error);
				eml.delete();
				ctlFile.delete();
			} else {
				ctl.deliveryAttempts++;
				ctl.scheduledDelivery = now + RETRY_DELAY;
				ctl.save();
			}
		}
	}

	private void notifyPostmaster(File eml, SmtpControlFile ctl, Throwable err) {
		try {
			String text = "From: " + (postmasterFrom != null ? postmasterFrom : "MAILER-DAEMON") + "\r\nTo: " + postmaster
					+ "\r\nSubject: Undelivered mail " + eml.getName() + "\r\n\r\nThe mail from " + ctl.from + " to " + ctl.recipient
					+ " could not be delivered after " + ctl.deliveryAttempts + " attempt(s) : " + err + "\r\n";
			File tmp = File.createTempFile("daemon_", ".eml");
			Files.write(tmp.toPath(), text.getBytes("ISO-8859-1"));
			from = postmasterFrom != null ? postmasterFrom : "";
			rcptTo = postmaster;
			sendRemote(tmp);
			tmp.delete();
		} catch (IOException e) {
			System.err.println(getName() + ": can't notify the postmaster : " + e);
		} finally {
			from = null;
			rcptTo = null;
		}
	}

	private static long duration(String s) {
		Matcher m = Pattern.compile("(\\d+)\\s*([smhd]?)").matcher(s.trim().toLowerCase());
		if (!m.matches()) throw new IllegalArgumentException("bad duration : " + s);
		long n = Long.parseLong(m.group(1));
		switch (m.group(2)) {
		case "d": return n * 86400000L;
		case "h": return n * 3600000L;
		case "m": return n * 60000L;
		default: return n * 1000L;
		}
	}

	/** The domain the agent sends from: the one of its user, or its domain setting. */
	public String getFromDomain() {
		if (smtpUser != null && smtpUser.indexOf('@') > 0) return smtpUser.substring(smtpUser.indexOf('@') + 1);
		return domain;
	}

	/**
	 * The key store of a sender domain, from the mapping file named by the system property
	 * jeebox.keystore.mapping: lines "domain;keystore file;password;certificate header value".
	 * Null when the domain is not mapped. The file is read once, again when reload is asked.
	 */
	public String[] getKeystoreMap(String fromDomain, boolean reload) {
		String file = System.getProperty("jeebox.keystore.mapping");
		if (file == null || fromDomain == null) return null;
		synchronized (this) {
			if (keystoreMap == null || reload) {
				keystoreMap = new HashMap<String, String[]>();
				try {
					for (String l : Files.readAllLines(new File(file).toPath())) {
						String[] t = l.trim().split(";", 4);
						if (t.length == 4 && !l.trim().startsWith("#")) keystoreMap.put(t[0].trim().toLowerCase(), new String[] { t[1].trim(), t[2], t[3].trim() });
					}
				} catch (IOException e) {
					trace("keystore mapping " + file + " : " + e);
				}
			}
			return keystoreMap.get(fromDomain.toLowerCase());
		}
	}

	public String toString() {
		return "SmtpClient[" + (smtpUser != null ? smtpUser + "@" : "") + smtpHost + ":" + smtpPort + " security=" + security
				+ (keystore != null ? " keystore=" + keystore : "") + (truststore != null ? " truststore=" + truststore : "")
				+ (tlsProtocol != null ? " tls=" + tlsProtocol : "") + "]";
	}

	// ---------------------------------------------------------------- settings

	/** Reads smtp[s]://user:password@host:port (smtps: SSL). */
	public void setUrl(String url) {
		if (url == null || url.length() == 0) return;
		URI u = URI.create(url);
		if ("smtps".equalsIgnoreCase(u.getScheme()) || "ssl".equalsIgnoreCase(u.getScheme())) security = SECURITY_SSL;
		else if ("tls".equalsIgnoreCase(u.getScheme())) security = SECURITY_TLS;
		smtpHost = u.getHost();
		if (u.getPort() > 0) smtpPort = u.getPort();
		if (u.getUserInfo() != null) {
			int sep = u.getUserInfo().indexOf(':');
			smtpUser = sep < 0 ? u.getUserInfo() : u.getUserInfo().substring(0, sep);
			if (sep >= 0) smtpPassword = u.getUserInfo().substring(sep + 1);
		}
	}

	/** ssl, tls, try_tls or none. */
	public void setSecurityMode(String mode) {
		if ("ssl".equalsIgnoreCase(mode)) security = SECURITY_SSL;
		else if ("tls".equalsIgnoreCase(mode)) security = SECURITY_TLS;
		else if ("try_tls".equalsIgnoreCase(mode)) security = SECURITY_TRY_TLS;
		else security = SECURITY_NONE;
	}

	public String getSecurityMode() {
		switch (security) {
		case SECURITY_SSL: return "ssl";
		case SECURITY_TLS: return "tls";
		case SECURITY_TRY_TLS: return "try_tls";
		default: return null;
		}
	}

	/** Options "key=value;key=value" (mssante=true …). */
	public void setOptions(String s) {
		options.clear();
		if (s == null) return;
		for (String part : s.split(";")) {
			int eq = part.indexOf('=');
			if (eq > 0) options.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
		}
	}

	public void setInternalTrace() { internalTrace = true; }
	public String getTraces() { return traces.toString(); }
	public String getLastCommand() { return lastCommand; }
	public String getLastResponse() { return lastResponse; }
	public String getDataCommandResponse() { return dataCommandResponse; }
	public Throwable getError() { return error; }
	public int getNbMailToSend() { return nbMailToSend; }
	public int getNbMailSent() { return nbMailSent; }
	public List<String> getSentError() { return sentError; }

	public String getSmtpHost() { return smtpHost; }
	public void setSmtpHost(String s) { smtpHost = s; }
	public int getSmtpPort() { return smtpPort; }
	public void setSmtpPort(int p) { smtpPort = p; }
	public String getSmtpUser() { return smtpUser; }
	public void setSmtpUser(String s) { smtpUser = s; }
	public String getSmtpPassword() { return smtpPassword; }
	public void setSmtpPassword(String s) { smtpPassword = s; }
	public int getSmtpTimeout() { return smtpTimeout; }
	public void setSmtpTimeout(int t) { smtpTimeout = t; }
	public String getDomain() { return domain; }
	public void setDomain(String s) { domain = s; }
	public String getSenderHost() { return senderHost; }
	public void setSenderHost(String s) { senderHost = s; }
	public String getSmtpFrom() { return smtpFrom; }
	public void setFrom(String s) { from = s; }
	public void setRcptTo(String s) { rcptTo = s; }
	public int getSecurity() { return security; }
	public void setSecurity(int s) { security = s; }
	public String getPreferedAuthMethod() { return preferedAuthMethod; }
	public void setPreferedAuthMethod(String s) { preferedAuthMethod = s; }
	public String getSslSocketFactory() { return sslSocketFactory; }
	public void setSslSocketFactory(String s) { sslSocketFactory = s; }
	public String getKeystore() { return keystore; }
	public void setKeystore(String s) { keystore = s; }
	public String getKeystoreAlias() { return keystoreAlias; }
	public String getKeystorePassword() { return keystorePassword; }
	public void setKeystorePassword(String s) { keystorePassword = s; }
	public String getKeystoreType() { return keystoreType; }
	public String getKeystoreProvider() { return keystoreProvider; }
	public String getTruststore() { return truststore; }
	public void setTruststore(String s) { truststore = s; }
	public String getTruststorePassword() { return truststorePassword; }
	public void setTruststorePassword(String s) { truststorePassword = s; }
	public String getTruststoreType() { return truststoreType; }
	public String getTruststoreProvider() { return truststoreProvider; }
	public void setTlsProtocol(String s) { tlsProtocol = s; }
	public void setEnabledCipherSuites(String s) { enabledCipherSuites = s; }
	public String getOcspUrl() { return ocspUrl; }
	public void setOcspUrl(String s) { ocspUrl = s; }
	public void setCheckCertDate(boolean b) { checkCertDate = b; }
	public boolean isNeedClientAuth() { return needClientAuth; }
	public void setNeedClientAuth(boolean b) { needClientAuth = b; }
	public boolean isWantClientAuth() { return wantClientAuth; }
	public boolean isClientMode() { return clientMode; }
	public void setClientMode(boolean b) { clientMode = b; }
	public void setFake(boolean b) { fake = b; }
	public void setDebug(boolean b) { debug = b; }
	public void setVerbose(boolean b) { verbose = b; }
	public void setDebugWriter(PrintWriter pw) { debugWriter = pw; }
	public void setIgnoreQuitResponseError(boolean b) { ignoreQuitResponseError = b; }
	public void setDirectory(File dir) { directory = dir; }
	/** Names of the mail files to send, with * and ? wild cards (*.eml). */
	public void setFilter(String f) { filter = f; }
	public void setDeleteAfterSent(boolean b) { deleteAfterSent = b; }
	public void setMtaAgentMode(boolean b) { mtaAgentMode = b; }
	public boolean isMtaForwardAuth() { return mtaForwardAuth; }
	public void setSilentScan(boolean b) { silentScan = b; }
	public void setSendMailerDaemonOnError(boolean b) { sendMailerDaemonOnError = b; }
	public void setPostmaster(String s) { postmaster = s; }
	public void setPostmasterFrom(String s) { postmasterFrom = s; }
	public void setPostmasterMtaServer(String s) { postmasterMtaServer = s; }
	public void setMaxDeliveryDelay(String s) { maxDeliveryDelay = duration(s); }
	public void setJamWarningPoint(int n) { jamWarningPoint = n; }
	public void setJamWarningPointAlertInterval(String s) { jamWarningPointAlertInterval = duration(s); }
	public void setJamWarningPointScanPeriod(String s) { jamWarningPointScanPeriod = duration(s); }
}
