package zenvizo.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLContext;

import org.apache.log4j.Logger;

import zenvizo.mssante.MssanteEmailAccepter;
import zenvizo.util.StringUtility;

/**
 * SMTP server: listens on port (SSL with ssl=true; STARTTLS offered with a keystore) and serves
 * each connection with an SmtpConnection (up to maxConnections at once). A mail received is
 * processed here: in MTA mode (mta=true) it is queued for the mtaServer through an SmtpClient agent;
 * otherwise it is stored in directory as smtp_*.zip (the .eml and its envelope), under a folder
 * per recipient unless leaveAtRoot.
 * <p>
 * Users are checked, in this order, against the JDBC statements (jdbcUrl, jdbcUserSql …), the LDAP
 * directory (ldapUrl, ldapUserDn, ldapMailVerifyFilter), the users "name:password,…" or the auth
 * plugin of the serverOptions. serverOptions and smtpOptions are "key=value;…" lists.
 */
public class SmtpServer extends Thread implements SmtpProcessor {

	protected int port = 25;
	protected String bindAddress;
	protected String directory;
	protected String serverName = "SMTP";
	protected String serverIdentity;
	protected int timeout = 300;
	protected long maxSize = 50L * 1024 * 1024;
	protected int maxRcptTo = 100;
	protected int maxConnections = 10;
	protected boolean mustAuth;
	protected boolean ssl;
	protected String users;
	protected String mtaClientIpAddress;
	protected String forbiddenUsers;
	protected String smtpHeader;
	protected String additionalHeaders;
	protected String serverOptions;
	protected String smtpOptions;
	protected String keystore;
	protected String keystorePassword;
	protected boolean startTlsDisabled;
	protected boolean strictMode;
	protected boolean enableIdn;
	protected boolean autoUncryptMails;
	protected boolean serverPaused;
	protected boolean mta;
	protected String mtaServer;
	protected String mtaOptions;
	protected boolean leaveAtRoot;
	protected boolean disableZenvizoUser;
	protected boolean useLog4j = true;
	protected boolean mtaForwardAuth;
	protected boolean disableDateInLog;
	protected boolean debug;
	protected boolean verbose;
	protected boolean verboseMta;
	protected boolean isJdbcDriven;
	protected String jdbcUrl;
	protected String jdbcUser;
	protected String jdbcPassword;
	protected String jdbcUserSql;
	protected String jdbcEmailSql;
	protected String jdbcIpSql;
	protected String ldapUrl;
	protected String ldapBaseDn;
	protected String ldapUserDn;
	protected String ldapMailVerifyFilter;
	protected String emailAliases;
	protected long quota;

	private transient ServerSocket serverSocket;
	private transient SmtpConnection[] connections;
	private transient SmtpClient mtaAgent;
	private transient SmtpClient secondaryMtaAgent;
	private transient MssanteEmailAccepter mssEmailChecker;
	private transient KeyManager[] keyManagers;
	private transient X509Certificate certificate;
	private transient String processError;
	private final Logger log4j = Logger.getLogger("smtp-server");
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static void main(String[] args) throws Exception {
		SmtpServer srv = new SmtpServer();
		for (int i = 0; i < args.length; i++) {
			if ("-p".equals(args[i]) && i < args.length - 1) srv.setPort(Integer.parseInt(args[++i]));
			else if ("-d".equals(args[i]) && i < args.length - 1) srv.setDirectory(args[++i]);
			else if ("-prop".equals(args[i]) && i < args.length - 1)
				zenvizo.util.BeanProperties.setProperties(StringUtility.parseSystemProperty(args[++i]), srv, false);
			else if ("-debug".equals(args[i])) srv.setDebug(true);
		}
		srv.run();
	}

	/** Called first in run(): a subclass presets its flags there. */
	protected void initialize() {
	}

	public void run() {
		initialize();
		try {
			if (!StringUtility.isEmpty(keystore)) loadKeystore();
			if (mta && !StringUtility.isEmpty(mtaServer)) startMtaAgent();
			ServerSocket ss;
			if (ssl) {
				SSLContext ctx = SSLContext.getInstance("TLS");
				ctx.init(keyManagers, null, null);
				SSLServerSocketFactory f = ctx.getServerSocketFactory();
				ss = f.createServerSocket();
			} else ss = new ServerSocket();
			ss.setReuseAddress(true);
			ss.bind(StringUtility.isEmpty(bindAddress) ? new InetSocketAddress(port) : new InetSocketAddress(bindAddress, port));
			serverSocket = ss;
			if (port == 0) port = ss.getLocalPort();
			File dir = getDirectoryFile();
			if (dir != null && !dir.exists()) dir.mkdirs();
			log(0, serverName + " server listening on port " + port + (dir != null ? " - mails stored in " + dir : ""), null);
			connections = new SmtpConnection[Math.max(1, maxConnections)];
			for (int i = 0; i < connections.length; i++) {
				SmtpConnection c = new SmtpConnection(ss, i);
				c.setParent(this);
				c.setProcessor(this);
				c.setDirectory(dir);
				c.setDebug(debug);
				c.setVerbose(verbose);
				c.setDebugWriter(new PrintWriter(System.err, true));
				c.setMaxSize(maxSize);
				c.setMaxRcptTo(maxRcptTo);
				c.setMustAuth(mustAuth);
				c.setDisableZenvizoUser(disableZenvizoUser);
				c.setUseLog4j(useLog4j);
				c.setUsersTab(null);
				if (!StringUtility.isEmpty(serverIdentity)) c.setMyIdentity(serverIdentity);
				if (keyManagers != null) c.setKeyManager(keyManagers);
				connections[i] = c;
				c.start();
			}
			for (SmtpConnection c : connections) c.join();
		} catch (Exception e) {
			log(1, "SMTP server on port " + port + " stopped", e);
		}
	}

	public void stopServer() {
		if (connections != null) for (SmtpConnection c : connections) c.shutdown();
		try {
			if (serverSocket != null) serverSocket.close();
		} catch (IOException e) {
		}
		if (mtaAgent != null) mtaAgent.stopServer();
	}

	private void loadKeystore() throws Exception {
		String file = StringUtility.parseSystemProperty(keystore);
		KeyStore ks = KeyStore.getInstance(file.toLowerCase().endsWith(".jks") ? "JKS" : "PKCS12");
		char[] pass = keystorePassword == null ? new char[0] : keystorePassword.toCharArray();
		InputStream is = new FileInputStream(file);
		try { ks.load(is, pass); } finally { is.close(); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		keyManagers = kmf.getKeyManagers();
		for (Enumeration<String> en = ks.aliases(); en.hasMoreElements();) {
			String a = en.nextElement();
			if (ks.isKeyEntry(a)) certificate = (X509Certificate) ks.getCertificate(a);
		}
	}

	private void startMtaAgent() {
		mtaAgent = new SmtpClient(serverName + "-MTA");
		mtaAgent.setMtaAgentMode(true);
		// smtp://host:port[/keystore=file;keypass=password]
		int slash = mtaServer.indexOf('/', mtaServer.indexOf("//") + 2);
		mtaAgent.setUrl(slash > 0 ? mtaServer.substring(0, slash) : mtaServer);
		if (slash > 0) {
			HashMap<String, String> o = options(mtaServer.substring(slash + 1));
			if (o.get("keystore") != null) mtaAgent.setKeystore(StringUtility.parseSystemProperty(o.get("keystore")));
			if (o.get("keypass") != null) mtaAgent.setKeystorePassword(o.get("keypass"));
		}
		mtaAgent.setSslSocketFactory("-");
		mtaAgent.setSilentScan(!verboseMta);
		mtaAgent.setDebug(verboseMta);
		File dir = new File(getDirectoryFile() == null ? new File(System.getProperty("java.io.tmpdir")) : getDirectoryFile(), "send_dir");
		dir.mkdirs();
		mtaAgent.setDirectory(dir);
		mtaAgent.setDaemon(true);
		mtaAgent.start();
	}

	// ---------------------------------------------------------------- processing

	public void process(File file, String mailFrom, String rcptTo, String ip, String domain) {
		process(file, mailFrom, rcptTo, ip, domain, false);
	}

	public String process(File file, String mailFrom, String rcptTo, String ip, String domain, String clientIdentity, String username,
			String password, boolean useSecondaryMtaAgent) {
		process(file, mailFrom, rcptTo, ip, domain, useSecondaryMtaAgent);
		return file.getName();
	}

	/** Queues the mail for the MTA, or stores it as smtp_*.zip with its envelope. */
	public void process(File file, String mailFrom, String rcptTo, String ip, String domain, boolean useSecondaryMtaAgent) {
		processError = null;
		try {
			SmtpClient agent = useSecondaryMtaAgent && secondaryMtaAgent != null ? secondaryMtaAgent : mtaAgent;
			if (mta && agent != null) {
				agent.queueMail(file, mailFrom, rcptTo);
				synchronized (agent) { agent.notifyAll(); }
				log(3, file.getName() + " queued for " + mtaServer, null);
			} else {
				List<File> dirs = new ArrayList<File>();
				File base = getDirectoryFile();
				if (leaveAtRoot || base == null) dirs.add(base == null ? file.getParentFile() : base);
				else for (String r : rcptTo.split("[,;]")) {
					File d = new File(base, r.trim().replaceAll("[^\\w@.+-]", "_"));
					d.mkdirs();
					dirs.add(d);
				}
				Properties env = new Properties();
				env.put("mail-from", mailFrom == null ? "" : mailFrom);
				env.put("rcpt-to", rcptTo == null ? "" : rcptTo);
				env.put("client-ip", ip == null ? "" : ip);
				env.put("client-domain", domain == null ? "" : domain);
				env.put("date", sdf.format(new Date()));
				for (File d : dirs) {
					File tmp = File.createTempFile("smtp_", ".tmp", d);
					ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(tmp));
					try {
						zos.putNextEntry(new ZipEntry(file.getName()));
						InputStream is = new FileInputStream(file);
						try {
							byte[] buf = new byte[8192];
							int n;
							while ((n = is.read(buf)) > 0) zos.write(buf, 0, n);
						} finally {
							is.close();
						}
						zos.closeEntry();
						zos.putNextEntry(new ZipEntry("envelope.properties"));
						env.store(zos, null);
						zos.closeEntry();
					} finally {
						zos.close();
					}
					File zip = new File(d, tmp.getName().replaceAll("\\.tmp$", ".zip"));
					tmp.renameTo(zip);
					log(3, "mail from " + mailFrom + " to " + rcptTo + " stored in " + zip, null);
				}
			}
			file.delete();
		} catch (Exception e) {
			processError = e.toString();
			log(1, "error processing " + file, e);
		}
	}

	public String getProcessError() {
		return processError;
	}

	// ---------------------------------------------------------------- checks

	public boolean isServerPaused() { return serverPaused; }

	/** With mtaClientIpAddress ("*", or addresses and a.b.c.d/n subnets separated by ','), only those clients. */
	public boolean acceptInetAddress(InetAddress addr) {
		if (StringUtility.isEmpty(mtaClientIpAddress) || "*".equals(mtaClientIpAddress.trim())) return true;
		String ip = addr.getHostAddress();
		for (String a : mtaClientIpAddress.split(",")) {
			a = a.trim();
			if (a.equals(ip)) return true;
			if (a.indexOf('/') > 0) try {
				if (new org.apache.commons.net.util.SubnetUtils(a).getInfo().isInRange(ip)) return true;
			} catch (IllegalArgumentException e) {
			}
		}
		return false;
	}

	/** users "name:password,…" or the auth-plugin of the server options (an AuthenticationPlugin). */
	public boolean authenticate(String user, String pass) {
		if (!StringUtility.isEmpty(users)) for (String u : users.split(",")) {
			int sep = u.indexOf(':');
			if (sep > 0 && u.substring(0, sep).trim().equals(user) && u.substring(sep + 1).equals(pass)) return true;
		}
		String plugin = getServerOption("auth-plugin");
		if (!StringUtility.isEmpty(plugin)) try {
			Object p = zenvizo.util.BeanProperties.GetInitializedObject(plugin.replace(';', ',').replace('\'', '"'));
			return (Boolean) p.getClass().getMethod("authenticate", String.class, String.class, boolean.class).invoke(p, user, pass, true);
		} catch (Exception e) {
			log(1, "auth-plugin " + plugin, e);
		}
		return false;
	}

	/** The password of a users entry, for the challenge authentications. */
	public String getZenvizoUserPassword(String user) {
		if (!StringUtility.isEmpty(users)) for (String u : users.split(",")) {
			int sep = u.indexOf(':');
			if (sep > 0 && u.substring(0, sep).trim().equals(user)) return u.substring(sep + 1);
		}
		return null;
	}

	/** Recipients with no opinion here (SmtpConnection.ADDR_DONO), unless the MSS checker is on. */
	public int acceptRcpt(String rcpt) {
		if (mssEmailChecker != null && "true".equals(getServerOption("mss-only"))) return mssEmailChecker.acceptRcpt(rcpt);
		return SmtpConnection.ADDR_DONO;
	}

	/** emailAliases "alias=address,…". */
	public String getEmailAlias(String email) {
		if (StringUtility.isEmpty(emailAliases) || email == null) return null;
		for (String a : emailAliases.split(",")) {
			int eq = a.indexOf('=');
			if (eq > 0 && a.substring(0, eq).trim().equalsIgnoreCase(email.trim())) return a.substring(eq + 1).trim();
		}
		return null;
	}

	/** Whether the recipient's folder holds more than quota bytes (no quota when 0). */
	public boolean userQuotaExceeded(String rcpt) {
		if (quota <= 0 || getDirectoryFile() == null) return false;
		File d = new File(getDirectoryFile(), rcpt.replaceAll("[^\\w@.+-]", "_"));
		long size = 0;
		File[] files = d.listFiles();
		if (files != null) for (File f : files) size += f.length();
		return size > quota;
	}

	// JDBC: the statements take their values as parameters and answer a row when allowed

	private boolean jdbcRow(String sql, String... values) {
		if (StringUtility.isEmpty(sql)) return false;
		try {
			Connection c = DriverManager.getConnection(StringUtility.parseSystemProperty(jdbcUrl), jdbcUser, jdbcPassword);
			try {
				PreparedStatement ps = c.prepareStatement(sql);
				for (int i = 0; i < values.length && i < ps.getParameterMetaData().getParameterCount(); i++) ps.setString(i + 1, values[i]);
				ResultSet rs = ps.executeQuery();
				boolean b = rs.next();
				rs.close();
				ps.close();
				return b;
			} finally {
				c.close();
			}
		} catch (Exception e) {
			log(1, "JDBC check " + sql, e);
			return false;
		}
	}

	public boolean isJdbcUserAuthorized(String user, String pass) { return jdbcRow(jdbcUserSql, user, pass); }
	public boolean isJdbcEmailExists(String email) { return jdbcRow(jdbcEmailSql, email); }
	public boolean isJdbcIpAuthorized(String ip, String from, String rcpt) { return StringUtility.isEmpty(jdbcIpSql) || jdbcRow(jdbcIpSql, ip, from, rcpt); }

	// LDAP

	public boolean isCheckUserInLdap() { return !StringUtility.isEmpty(ldapUrl); }

	private Hashtable<String, String> ldapEnv() {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, ldapUrl);
		return env;
	}

	/** Binds as ldapUserDn (its %u is the user name). */
	public boolean ldapAuthenticate(String user, String pass) {
		if (StringUtility.isEmpty(pass)) return false;
		Hashtable<String, String> env = ldapEnv();
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, (ldapUserDn == null ? "uid=%u," + ldapBaseDn : ldapUserDn).replace("%u", user));
		env.put(Context.SECURITY_CREDENTIALS, pass);
		try {
			new InitialDirContext(env).close();
			return true;
		} catch (Exception e) {
			log(2, "LDAP authentication of " + user + " refused : " + e.getMessage(), null);
			return false;
		}
	}

	/** The entries matching ldapMailVerifyFilter (its %s is the name or address). */
	public List<Properties> getLdapAttributesFromUsernameOrEmailAddress(String addr) {
		List<Properties> l = new ArrayList<Properties>();
		if (!isCheckUserInLdap()) return l;
		try {
			InitialDirContext ctx = new InitialDirContext(ldapEnv());
			try {
				SearchControls sc = new SearchControls();
				sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
				String filter = (StringUtility.isEmpty(ldapMailVerifyFilter) ? "(|(uid=%s)(mail=%s))" : ldapMailVerifyFilter).replace("%s", "{0}");
				NamingEnumeration<SearchResult> en = ctx.search(ldapBaseDn == null ? "" : ldapBaseDn, filter, new Object[] { addr }, sc);
				while (en.hasMore()) {
					Attributes at = en.next().getAttributes();
					Properties p = new Properties();
					for (NamingEnumeration<? extends Attribute> ae = at.getAll(); ae.hasMore();) {
						Attribute a = ae.next();
						p.put(a.getID(), String.valueOf(a.get()));
					}
					l.add(p);
				}
			} finally {
				ctx.close();
			}
		} catch (Exception e) {
			log(1, "LDAP search " + addr, e);
		}
		return l;
	}

	public Properties getLdapAttributesFromEmailAddress(String addr) {
		List<Properties> l = getLdapAttributesFromUsernameOrEmailAddress(addr);
		return l.isEmpty() ? null : l.get(0);
	}

	// ---------------------------------------------------------------- logs

	public void log(int level, String msg) {
		log(level, msg, null);
	}

	public void log(int level, String msg, Throwable t) {
		if (level > 1 && !debug) return;
		if (useLog4j) {
			if (level <= 1) log4j.error(msg, t);
			else log4j.info(msg, t);
		}
		if (!useLog4j || debug) {
			String d;
			synchronized (sdf) { d = sdf.format(new Date()); }
			System.err.println((disableDateInLog ? "" : d + " ") + "[" + Thread.currentThread().getName() + "] " + msg);
			if (t != null && debug) t.printStackTrace();
		}
	}

	public String getCertificateInfo(boolean full) {
		if (certificate == null) return "none";
		return full ? certificate.toString() : certificate.getSubjectX500Principal().getName() + " (valid until " + certificate.getNotAfter() + ")";
	}

	/** Encrypted mails are kept as they are: no key to decrypt them is configured here. */
	public void uncryptMail(File file, String cryptedMailHeader, boolean replace) throws Exception {
		log(2, "crypted mail " + file.getName() + " (" + cryptedMailHeader + ") kept as received", null);
	}

	// ---------------------------------------------------------------- options

	private static HashMap<String, String> options(String s) {
		HashMap<String, String> m = new HashMap<String, String>();
		if (s == null) return m;
		int depth = 0, start = 0;
		for (int i = 0; i <= s.length(); i++) {
			char c = i < s.length() ? s.charAt(i) : ';';
			if (c == '(') depth++;
			else if (c == ')') depth--;
			else if (c == ';' && depth == 0) {
				String t = s.substring(start, Math.min(i, s.length())).trim();
				int eq = t.indexOf('=');
				if (eq > 0) m.put(t.substring(0, eq).trim(), t.substring(eq + 1).trim());
				start = i + 1;
			}
		}
		return m;
	}

	public String getServerOption(String key) { return options(serverOptions).get(key); }
	public String getSmtpOption(String key) { return options(smtpOptions).get(key); }

	public File getDirectoryFile() {
		return StringUtility.isEmpty(directory) ? null : new File(StringUtility.parseSystemProperty(directory));
	}

	public SmtpClient getMtaAgent() { return mtaAgent; }
	public SmtpClient getSecondaryMtaAgent() { return secondaryMtaAgent != null ? secondaryMtaAgent : mtaAgent; }
	public MssanteEmailAccepter getMssEmailChecker() { return mssEmailChecker; }
	public void setMssEmailChecker(MssanteEmailAccepter c) { mssEmailChecker = c; }

	public int getPort() { return port; }
	public void setPort(int port) { this.port = port; }
	public String getBindAddress() { return bindAddress; }
	public void setBindAddress(String s) { bindAddress = s; }
	public String getDirectory() { return directory; }
	public void setDirectory(String directory) { this.directory = directory; }
	public String getServerName() { return serverName; }
	public void setServerName(String s) { serverName = s; }
	public String getServerIdentity() { return serverIdentity; }
	public void setServerIdentity(String s) { serverIdentity = s; }
	public int getTimeout() { return timeout; }
	public void setTimeout(int t) { timeout = t; }
	public long getMaxSize() { return maxSize; }
	public void setMaxSize(long s) { maxSize = s; }
	public int getMaxRcptTo() { return maxRcptTo; }
	public void setMaxRcptTo(int n) { maxRcptTo = n; }
	public int getMaxConnections() { return maxConnections; }
	public void setMaxConnections(int n) { maxConnections = n; }
	public boolean isMustAuth() { return mustAuth; }
	public void setMustAuth(boolean b) { mustAuth = b; }
	public boolean isSsl() { return ssl; }
	public void setSsl(boolean b) { ssl = b; }
	public void setUsers(String s) { users = s; }
	public String getMtaClientIpAddress() { return mtaClientIpAddress; }
	public void setMtaClientIpAddress(String s) { mtaClientIpAddress = s; }
	public String getForbiddenUsers() { return forbiddenUsers; }
	public void setForbiddenUsers(String s) { forbiddenUsers = s; }
	public String getSmtpHeader() { return smtpHeader; }
	public void setSmtpHeader(String s) { smtpHeader = s; }
	public String getAdditionalHeaders() { return additionalHeaders; }
	public void setAdditionalHeaders(String s) { additionalHeaders = s; }
	public String getServerOptions() { return serverOptions; }
	public void setServerOptions(String s) { serverOptions = s; }
	public String getSmtpOptions() { return smtpOptions; }
	public void setSmtpOptions(String s) { smtpOptions = s; }
	public void setKeystore(String s) { keystore = s; }
	public void setKeystorePassword(String s) { keystorePassword = s; }
	public boolean isStartTlsDisabled() { return startTlsDisabled; }
	public void setStartTlsDisabled(boolean b) { startTlsDisabled = b; }
	public boolean isStrictMode() { return strictMode; }
	public void setStrictMode(boolean b) { strictMode = b; }
	public boolean isEnableIdn() { return enableIdn; }
	public void setEnableIdn(boolean b) { enableIdn = b; }
	public boolean isAutoUncryptMails() { return autoUncryptMails; }
	public void setAutoUncryptMails(boolean b) { autoUncryptMails = b; }
	public void setServerPaused(boolean b) { serverPaused = b; }
	public boolean isMta() { return mta; }
	public void setMta(boolean b) { mta = b; }
	public String getMtaServer() { return mtaServer; }
	public void setMtaServer(String s) { mtaServer = s; }
	public void setMtaOptions(String s) { mtaOptions = s; }
	public boolean isLeaveAtRoot() { return leaveAtRoot; }
	public void setLeaveAtRoot(boolean b) { leaveAtRoot = b; }
	public void setDisableZenvizoUser(boolean b) { disableZenvizoUser = b; }
	public void setUseLog4j(boolean b) { useLog4j = b; }
	public boolean isMtaForwardAuth() { return mtaForwardAuth; }
	public void setMtaForwardAuth(boolean b) { mtaForwardAuth = b; }
	public void setDisableDateInLog(boolean b) { disableDateInLog = b; }
	public boolean isDebug() { return debug; }
	public void setDebug(boolean b) { debug = b; }
	public boolean isVerbose() { return verbose; }
	public void setVerbose(boolean b) { verbose = b; }
	public void setVerboseMta(boolean b) { verboseMta = b; }
	public void setJdbcUrl(String s) { jdbcUrl = s; isJdbcDriven = !StringUtility.isEmpty(s); }
	public void setJdbcUser(String s) { jdbcUser = s; }
	public void setJdbcPassword(String s) { jdbcPassword = s; }
	public void setJdbcUserSql(String s) { jdbcUserSql = s; }
	public void setJdbcEmailSql(String s) { jdbcEmailSql = s; }
	public void setJdbcIpSql(String s) { jdbcIpSql = s; }
	public void setLdapUrl(String s) { ldapUrl = s; }
	public void setLdapBaseDn(String s) { ldapBaseDn = s; }
	public void setLdapUserDn(String s) { ldapUserDn = s; }
	public String getLdapMailVerifyFilter() { return ldapMailVerifyFilter; }
	public void setLdapMailVerifyFilter(String s) { ldapMailVerifyFilter = s; }
	public void setEmailAliases(String s) { emailAliases = s; }
	public void setQuota(long q) { quota = q; }
}
