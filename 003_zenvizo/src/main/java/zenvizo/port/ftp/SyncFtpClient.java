/*
 * Exposes FTP, FTPS and SFTP file transfer as a process port. It uploads, appends, downloads,
 * lists, renames and deletes remote files, and it also manages local temporary directories and
 * files. Settings are gathered once into an FtpParam, either from a deployed URL resource or from
 * the bean fields. Every remote operation calls the private connect(), which builds the matching
 * protocol client from that FtpParam and returns at once while a connection is already open. Most
 * public operations run inside the same loop, which counts attempts, drops the connection, waits
 * and tries again, and keeps the directory reached by chdir across reconnects. With the asyncmode
 * option, uploads are written to a local spool directory with an XML control file, for a
 * background sender thread that the class starts when none is running.
 */
package zenvizo.port.ftp;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InitialContext;

import zenvizo.jms.FtpWriteCompleteImpl;
import zenvizo.jms.filter.MessageProcessed;
import zenvizo.jms.gw.AbstractClient;
import zenvizo.jms.gw.FtpClientIntf;
import zenvizo.jms.gw.GatewayWriteComplete;
import zenvizo.jms.gw.TxFile;
import zenvizo.jms.gw.TxFileComparator;
import zenvizo.jms.gw.ftp.FTPClient;
import zenvizo.jms.gw.ftp.FTPConnectMode;
import zenvizo.jms.gw.ftp.FTPException;
import zenvizo.jms.gw.ftp.FTPSWrapper;
import zenvizo.jms.gw.ftp.FTPTransferType;
import zenvizo.jms.gw.ftp.SFTPClient;
import zenvizo.port.AbstractPort;
import zenvizo.process.ProcessRuntime;
import zenvizo.server.DeployedResources;
import zenvizo.server.Manager;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.DomainTcpForwarding;
import zenvizo.server.deploy.runtime.ExternalConfig;
import zenvizo.server.deploy.runtime.UrlResource;
import zenvizo.tools.JBSshLogger;
import zenvizo.tools.Sftp;
import zenvizo.tools.SshTunnel;
import zenvizo.util.BeanProperties;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileComparator;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.JB2File;
import zenvizo.util.MethodInvisible;
import zenvizo.util.MethodParameterNames;
import zenvizo.util.MethodReturnName;
import zenvizo.util.StringParser;
import zenvizo.util.StringUtility;
import zenvizo.util.URLParser;
import zenvizo.util.ZipUtility;

import org.apache.log4j.Logger;

/**
 * Settings come in two ways: as bean properties on the fields below, or from a named "ftp" URL
 * resource. init() copies one of these two sources into params the first time it runs, and every
 * transfer method reads only params after that. Changing a field after the first call therefore
 * has no effect on connections.
 */
@ClassVersion(date = { "28/04/2011", "25/05/2011", "03/08/2011", "13/10/2011", "07/02/2012", "27/07/2012", "22/10/2012", "15/02/2013", "08/03/2013", "29/10/2013", "03/02/2014", "09/10/2014", "06/11/2014", "10/02/2015", "30/03/2015", "25/01/2017", "03/03/2017", "03/07/2017", "19/09/2017", "08/06/2018", "05/09/2018", "06/11/2018", "07/12/2018", "05/03/2019", "28/03/2019", "09/04/2020", "16/07/2020", "23/07/2020", "07/02/2022" },
	reason = { "AbstractPort + retry on failure", "listStable + getStable", "UrlResource + sortList",
	"host parameter in connect method handles host:port notation",
	"charset", "get : tmp file as TX_xxx_filename", "connect(url, options)", "add maxNumberOfElements in list(...) methods + get(file,localDir)", "multiple filters (OR) can be setup using the '|' separator",
	"prepare to V4.7", "getContent()", "sftp",
	"flushDebug()", "append()", "add java-connection-granted", "ftps TLS options",
	"putGzipFile + putZipFile", "check if password is not null before decrypt + setPrivateKey(getKeystoreFile()) for SFTPClient",
	"get() don't rename file with TX_ prefix if localdir is not empty", "bug fixed : noNull() + always user FtpParam.params values, never those of SyncFtpClient directly",
	"bug fixed : handle of error in get", "autoCreateDir", "existsIgnoreCase", "rewrite all list() methods + add createLocalDirectory",
	"option 'logger'", "add setFtpType() + setFtpConnectMode()", "bug fixed : if postCommend starts with class=, skip the 6 1st chars",
	"buf fixed in listStable() using ctrl files",
	"ftpa=true option" })
public class SyncFtpClient extends AbstractPort implements Serializable
{
	private static final long			serialVersionUID	= -692664511122281022L;

	// Name of a deployed "ftp" URL resource. When it resolves, readParams takes the protocol,
	// host, port, path, credentials and config properties from the resource instead of from the
	// fields.
	String								urlResource;
	String								host;
	// Kept as a string because it is copied into FtpParam as text. The values "0" and "-1" are
	// replaced in readParams by 22 for SFTP and by 21 for every other security value.
	String								port				= "21";
	// Copied into params by readParams and passed unchanged to the protocol client's init() as its
	// timeout.
	int									timeout				= 10000;
	String								user;
	String								password;
	String								proxyHost;
	int									proxyPort;
	String								proxyType;
	String								proxyUser;
	String								proxyPassword;

	// Compared case-insensitively in connect(): SFTP selects the SFTP client; SSL, TLS and ftpa
	// select the FTPS wrapper; any other value selects plain FTP.
	String								security			= "FTP";				// FTP, SFTP, SSL, TLS
	String								directory;
	// Joined to the resource URL's path in readParams; it has no effect when no URL resource is
	// found.
	String								remoteDirectory;
	// In connect(), "active" (and, after login, also "ACT") selects active mode. Every other
	// value, including this default, selects passive mode.
	String								connectMode			= "pasv";				// active, passive
	// In connect(), only "ascii" (compared case-insensitively) selects ASCII transfers; any other
	// value selects binary.
	String								transfertMode		= "binary";				// binary or ascii
	boolean								implicitSecurityMode;

	String								charset;
	// Effective settings built by readParams on the first init(), or injected through setFtpParam.
	// The connection code and most operations read host, port, security, credentials and options
	// from here, not from the fields.
	FtpParam							params;
	// When true, get() and getStable() delete the remote file once it has been copied locally and
	// the data connection has been closed.
	boolean								deleteAfterRead;
	String								keystoreFile;
	String								keystorePass;

	// Number of extra attempts after a failed one; 0 turns retrying off. Each retry loop makes up
	// to nbRetryOnFailure + 1 attempts.
	int									nbRetryOnFailure;
	// Pause between attempts. The code waits in steps of 5000 ms, so the real pause is rounded up
	// to the next multiple of 5000; 0 turns retrying off just as nbRetryOnFailure = 0 does.
	long								retryTimeout;
	boolean								verbose;

	String								truststoreFile;
	String								truststorePass;
	String								trustmanager;
	boolean								forceProtP;
	boolean								reuseTlsSession;
	int									sslSessionCacheSize;
	// Semicolon-separated key=value list. readParams reads asyncmode, postcommand, onack and
	// autoCreateDir from it, and getOption looks up other keys such as logger and ftpa when
	// connecting.
	String								options;

	// The live protocol client. connect() sets it, and disconnect() sets it back to null. Any code
	// that uses it directly must run after connect().
	FtpClientIntf						ftpClient;
	SshTunnel							sshTunnel;
	// Lets connect() return at once while a session is open. Only disconnect() clears it, so a
	// dropped session is noticed only through a failed command and the reconnect that follows.
	boolean								connected;
	// Directory reached by chdir, entered again when a retry reconnects.
	String								workDir;
	private String						realUrl;
	// Set from the asyncmode option. When true, put and append only write spool files, and
	// connect() returns without opening any session.
	boolean								asyncMode;
	String								postCommand;
	String								onAck;
	File								ctrlFile;

	@Override
	protected void init() {
		super.init();
		// Builds params only once. A params object injected through setFtpParam or built by
		// setProperties is never replaced by the field values.
		if (params == null) readParams();
	}

	// Fills a new FtpParam from the URL resource when one is deployed under urlResource, and
	// otherwise from the bean fields. In both cases it then applies the inline options asyncmode,
	// postcommand, onack and autoCreateDir, which override the values read before.
	private void readParams() {
		params = new FtpParam();
		UrlResource resource = (UrlResource) DeployedResources.getResource("ftp", urlResource);
		if (resource != null) {
			try {
				URLParser url = new URLParser(resource.getUrl());
				// The URL scheme sets the security value: sftp becomes SFTP, ftps becomes SSL, and
				// any other scheme is copied unchanged. A non-empty "security" config property
				// read further down replaces it.
				if ("sftp".equals(url.getProtocol())) {
					params.setSecurity("SFTP");
				}
				else if ("ftps".equals(url.getProtocol())) {
					params.setSecurity("SSL");
				}
				else {
					params.setSecurity(url.getProtocol());
				}
				params.setHost(url.getHost());
				// An explicit URL port wins. Otherwise the default is 22 for an sftp scheme and 21
				// for any other scheme.
				if (url.getPort() > 0) {
					params.setPort("" + url.getPort());
				}
				else if ("sftp".equals(url.getProtocol())) {
					params.setPort("22");
				}
				else {
					params.setPort("21");
				}
				String path = null;
				String dir = url.getFile();
				// Combines the URL path with remoteDirectory. For example, path "in" and
				// remoteDirectory "sub" give "in/sub", and path "in/" gives the same result. A
				// remoteDirectory starting with "/" replaces the URL path and loses its leading
				// slash, so "/abs" gives "abs". With no remoteDirectory, the URL path is used as
				// it is.
				if (!StringUtility.isEmpty(remoteDirectory)) {
					if (remoteDirectory.startsWith("/") || StringUtility.isEmpty(dir)) {
						if (remoteDirectory.startsWith("/")) remoteDirectory = remoteDirectory.substring(1);
						path = remoteDirectory;
					}
					else {
						if (!dir.endsWith("/")) dir = dir + "/";
						path = dir + remoteDirectory;
					}
				}
				else {
					path = dir;
				}
				params.setDirectory(path);
				params.setUser(resource.getUser());
				params.setPassword(resource.getPassword());
				// Each config property is read in its own try block. A missing property, a null
				// cast to a primitive setter, or a value of the wrong type is ignored, and the
				// FtpParam default stays in place.
				try {
					params.setTimeout((Integer) ConfigProperty.getValue("timeout", resource.getConfigProperty()));
				}
				catch (Exception e) {}
				try {
					params.setConnectMode(noNull((String) ConfigProperty.getValue("connectMode", resource.getConfigProperty())));
				}
				catch (Exception e) {}
				try {
					params.setTransfertMode(noNull((String) ConfigProperty.getValue("transfertMode", resource.getConfigProperty())));
				}
				catch (Exception e) {}
				try {
					if (!StringUtility.isEmpty((String) ConfigProperty.getValue("security", resource.getConfigProperty()))) {
						params.setSecurity(noNull((String) ConfigProperty.getValue("security", resource.getConfigProperty())));
					}
				}
				catch (Exception e) {}
				try {
					params.setCharset(noNull((String) ConfigProperty.getValue("charset", resource.getConfigProperty())));
				}
				catch (Exception e) {}
				try {
					params.setImplicitSecurityMode((Boolean) ConfigProperty.getValue("implicit", resource.getConfigProperty()));
				}
				catch (Exception e) {}
				try {
					params.setProxyHost(noNull((String) ConfigProperty.getValue("proxyHost", resource.getConfigProperty())));
				}
				catch (Exception e) {}
				try {
					params.setProxyPort((Integer) ConfigProperty.getValue("proxyPort", resource.getConfigProperty()));
				}
				catch (Exception e) {}
				try {
					params.setProxyType(noNull((String) ConfigProperty.getValue("proxyType", resource.getConfigProperty())));
				}
				catch (Exception e) {}
				try {
					params.setProxyUser(noNull((String) ConfigProperty.getValue("proxyUser", resource.getConfigProperty())));
				}
				catch (Exception e) {}
				try {
					params.setProxyPassword(noNull((String) ConfigProperty.getValue("proxyPassword", resource.getConfigProperty())));
				}
				catch (Exception e) {}
				try {
					params.setImplicitSecurityMode((Boolean) ConfigProperty.getValue("implicit", resource.getConfigProperty()));
				}
				catch (Exception e) {}
				try {
					params.setTrustmanager(noNull((String) ConfigProperty.getValue("trustManager", resource.getConfigProperty())));
				}
				catch (Exception e) {}
				try {
					params.setForceProtP((Boolean) ConfigProperty.getValue("forceProtP", resource.getConfigProperty()));
				}
				catch (Exception e) {}
				try {
					params.setReuseTlsSession((Boolean) ConfigProperty.getValue("reuseTlsSession", resource.getConfigProperty()));
				}
				catch (Exception e) {}
				try {
					params.setSslSessionCacheSize((Integer) ConfigProperty.getValue("sslSessionCacheSize", resource.getConfigProperty()));
				}
				catch (Exception e) {}

				try {
					params.setKeystoreFile(noNull((String) ConfigProperty.getValue("keystoreFile", resource.getConfigProperty())));
				}
				catch (Exception e) {}
				try {
					params.setKeystorePass(noNull((String) ConfigProperty.getValue("keystorePass", resource.getConfigProperty())));
				}
				catch (Exception e) {}
				try {
					params.setTruststoreFile(noNull((String) ConfigProperty.getValue("truststoreFile", resource.getConfigProperty())));
				}
				catch (Exception e) {}
				try {
					params.setTruststorePass(noNull((String) ConfigProperty.getValue("truststorePass", resource.getConfigProperty())));
				}
				catch (Exception e) {}

				try {
					params.setOptions(noNull((String) ConfigProperty.getValue("options", resource.getConfigProperty())));
				}
				catch (Exception e) {}
				try {
					params.setPostCommand(noNull((String) ConfigProperty.getValue("postcommand", resource.getConfigProperty())));
				}
				catch (Exception e) {}
				try {
					params.setOnAck(noNull((String) ConfigProperty.getValue("onack", resource.getConfigProperty())));
				}
				catch (Exception e) {}

				// A keystore file of "-" means: use no keystore, and accept any server certificate
				// through the "all" trust manager.
				if ("-".equals(params.getKeystoreFile())) {
					params.setTrustmanager("all");
					params.setKeystoreFile(null);
				}
				// Reached only when the resource URL parses. A malformed URL is logged and leaves
				// params with only its defaults.
				printDebug("parameters read from UrlResource " + resource.getJndiName());
			}
			catch (MalformedURLException e) {
				printDebug("ERROR in UrlResource [" + resource.getUrl() + "]", e);
			}
		}
		else {
			// Same "-" convention as for the resource, applied to the fields before they are
			// copied.
			if ("-".equals(keystoreFile)) {
				trustmanager = "all";
				keystoreFile = null;
			}
			params.setHost(noNull(host));
			params.setPort(port);
			// "0" and "-1" mean "no port given". The default port then follows the security field
			// (22 for SFTP, 21 otherwise).
			if ("0".equals(port) || "-1".equals(port)) {
				if ("SFTP".equalsIgnoreCase(security))
					params.setPort("22");
				else
					params.setPort("21");
			}
			params.setProxyHost(noNull(proxyHost));
			params.setProxyPort(proxyPort);
			params.setProxyType(noNull(proxyType));
			params.setProxyUser(noNull(proxyUser));
			params.setProxyPassword(noNull(proxyPassword));
			params.setTimeout(timeout);
			params.setSecurity(noNull(security));
			params.setImplicitSecurityMode(implicitSecurityMode);
			params.setTrustmanager(noNull(trustmanager));
			params.setKeystoreFile(noNull(keystoreFile));
			params.setKeystorePass(noNull(keystorePass));
			params.setTruststoreFile(noNull(truststoreFile));
			params.setTruststorePass(noNull(truststorePass));
			params.setForceProtP(forceProtP);
			params.setReuseTlsSession(reuseTlsSession);
			params.setSslSessionCacheSize(sslSessionCacheSize);
			params.setUser(noNull(user));
			params.setPassword(noNull(password));
			params.setDirectory(noNull(directory));
			params.setConnectMode(noNull(connectMode));
			params.setTransfertMode(noNull(transfertMode));
			params.setCharset(noNull(charset));
			params.setOptions(noNull(options));
			params.setCustomerDomain(customerDomain);
			params.setSshDomainProxy(sshDomainProxy);
			params.setPostCommand(postCommand);
			params.setOnAck(onAck);
		}
		// For example, "asyncmode=true;autoCreateDir=true" turns on spooling and creation of
		// remote directories. Entries without "=" are skipped, and values are compared
		// case-sensitively against "true".
		if (!StringUtility.isEmpty(params.getOptions())) {
			String[] t = StringUtility.toArray(params.getOptions(), ";", true);
			for (int i = 0; i < t.length; i++) {
				int eq = t[i].indexOf('=');
				if (eq != -1) {
					String key = t[i].substring(0, eq);
					String value = t[i].substring(eq + 1);
					if ("asyncmode".equalsIgnoreCase(key)) {
						asyncMode = "true".equals(value);
					}
					else if ("postcommand".equalsIgnoreCase(key)) {
						params.setPostCommand(value);
					}
					else if ("onack".equalsIgnoreCase(key)) {
						params.setOnAck(value);
					}
					else if ("onack".equalsIgnoreCase(key)) {
						params.setOnAck(value);
					}
					else if ("autoCreateDir".equalsIgnoreCase(key)) {
						params.setAutocreateDir("true".equals(value));
					}
				}
			}
		}
	}

	@MethodReturnName("directory")
	public File createTempDir() throws Exception {
		init();
		try {
			File baseDir = new File(getTempBase());
			baseDir.mkdirs();
			File dir = new File(baseDir, "tmp_" + System.currentTimeMillis());
			dir.mkdir();
			printDebug("temp dir '" + dir.getAbsolutePath() + "' created");
			return dir;
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			flushDebug();
		}
	}

	@MethodParameterNames("path")
	@MethodReturnName("directory")
	public File createLocalDirectory(String path) throws Exception {
		init();
		try {
			File dir = new File(StringUtility.parseSystemProperty(path));
			if (dir.exists()) {
				if (!dir.isDirectory()) throw new IOException("file " + dir.getAbsolutePath() + " already exists");
			}
			else {
				dir.mkdirs();
			}
			printDebug("local dir '" + dir.getAbsolutePath() + "' created");
			return dir;
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			flushDebug();
		}
	}

	@MethodParameterNames("directory")
	public void removeTempDir(Object directory) throws Exception {
		init();
		try {
			File dir = getInternalFile(directory);
			File baseDir = new File(getTempBase());
			if (!baseDir.getAbsolutePath().equals(dir.getParentFile().getAbsolutePath()) || !dir.getName().startsWith("tmp_")) {
				printDebug("ERROR: can't remove temp dir " + dir.getAbsolutePath() + ": not a process temp directory");
				printDebug("-> baseTempDir=[" + baseDir.getAbsolutePath() + "]");
				printDebug("-> dir parent =[" + dir.getParentFile().getAbsolutePath() + "]");
				printDebug("-> dir name   =[" + dir.getName() + "]");
				throw new IllegalArgumentException(dir.getAbsolutePath() + ": not a process temp directory");
			}
			FileUtility.RemoveDirectory(dir);
			printDebug("temp dir '" + dir.getAbsolutePath() + "' removed");
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			flushDebug();
		}
	}

	// Builds <base system property>/bpm. Inside a process it appends the process name and id,
	// looked up from the process runtime through JNDI. For example, base /srv with process
	// "orders" and id 7 gives /srv/bpm/orders/7. main() turns inProcess off, so JNDI is not needed
	// there.
	private String getTempBase() throws Exception {
		StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
		sb.append(File.separatorChar).append("bpm");
		if (inProcess) {
			InitialContext ctx = new InitialContext();
			ProcessRuntime runtime = (ProcessRuntime) ctx.lookup("java:comp/env/services/processRuntime");
			sb.append(File.separatorChar).append(runtime.getProcessName());
			sb.append(File.separatorChar).append(runtime.getProcessId());
		}
		return sb.toString();
	}

	/**
	 * Set proxy parameters
	 * @param host can be a host:port value
	 * @param port port number (if > 0, overrides the port number given in host)
	 * @throws Exception
	 */
	@MethodParameterNames("host port")
	public void setProxy(String host, int port) throws Exception {
		init();
		if (!StringUtility.isEmpty(host)) {
			// Uses the last colon, so "proxy:3128" sets host "proxy" and port 3128. A suffix that
			// is not a number still cuts the host at the colon but leaves the port as it was. A
			// positive port argument, checked afterwards, overrides either value.
			int sc = host.lastIndexOf(':');
			if (sc != -1) {
				int p = 0;
				try {
					p = Integer.parseInt(host.substring(sc + 1));
				}
				catch (Exception e) {}
				params.setProxyHost(host.substring(0, sc));
				if (p > 0) params.setProxyPort(p);
			}
			else {
				params.setProxyHost(host);
			}
		}
		if (port > 0) params.setProxyPort(port);
	}

	/**
	 * Connect to a FTP server (Similar to connect(String, int, String, String, String, String, String, String) method)
	 * @param url URL of connection
	 * @param options filezilla=true => default filezilla mode (implicit=true ; trust-manager=all ; force-protp=true ; reuse-tls-session=true ; tx-mode=bin ; cnx-mode=pasv ; security=TLS)<br/>
	 *            tx-mode=bin or tx-mode=ascii ; cnx-mode=ACT or cnx-mode=PASV ; implicit=true/false ; trust-manager=value ;
	 *            force-protp=true/false ; reuse-tls-session=true/false ; ssl-session-cache-size=integer ; sdp=ssh domain proxy
	 * @throws Exception
	 */
	@MethodParameterNames("url options")
	public void connect(String url, String options) throws Exception {
		init();
		try {
			printDebug("SyncFtpClient.connect(" + url + "," + options + ")");
			URLParser parser = new URLParser(url);
			String security = "FTP";
			if ("sftp".equalsIgnoreCase(parser.getProtocol())) {
				security = "SFTP";
				// An sftp URL without a port gets 22, but only while params still holds the FTP
				// default of 21. A port set earlier in any other way is kept.
				if (parser.getPort() <= 0 && "21".equals(params.getPort())) parser.setPort(22);
			}
			else if ("ssl".equalsIgnoreCase(parser.getProtocol())) {
				security = "SSL";
			}
			else if ("tls".equalsIgnoreCase(parser.getProtocol()) || "ftps".equalsIgnoreCase(parser.getProtocol())) {
				security = "TLS";
			}
			if (!StringUtility.isEmpty(parser.getQuery())) {
				String ret = parseOptions(parser.getQuery());
				if (ret != null) security = ret;
			}
			if (!StringUtility.isEmpty(options)) {
				String ret = parseOptions(options);
				if (ret != null) security = ret;
				// The options string is stored in params, replacing any options set earlier, so
				// getOption later sees only the keys given here.
				params.setOptions(options);
			}
			connect(parser.getHost(), parser.getPort(), security, parser.getUser(), parser.getPassword(), parser.getFile(), null, null);
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			flushDebug();
		}
	}

	// Applies each key=value pair of a semicolon list directly to params. It returns "TLS" only
	// when the preset key is set to exactly "true", and null otherwise. A size that does not parse
	// as an integer is ignored, and entries without "=" are skipped.
	private String parseOptions(String options) {
		String ret = null;
		StringParser sp = new StringParser(options, ";");
		while (sp.hasMoreTokens()) {
			String p = sp.nextToken();
			int eq = p.indexOf('=');
			if (eq == -1) continue;
			String key = p.substring(0, eq);
			String value = p.substring(eq + 1);
			// One preset switches on implicit TLS, the "all" trust manager, PROT P, TLS session
			// reuse, binary transfers and passive mode, all at once. Pairs that follow it in the
			// same string can still override single settings.
			if ("filezilla".equalsIgnoreCase(key) && "true".equals(value)) {
				ret = "TLS";
				params.setImplicitSecurityMode(true);
				params.setTrustmanager("all");
				params.setForceProtP(true);
				params.setReuseTlsSession(true);
				params.setTransfertMode("bin");
				params.setConnectMode("pasv");
			}
			else if ("tx-mode".equalsIgnoreCase(key)) {
				params.setTransfertMode(value);
			}
			else if ("cnx-mode".equalsIgnoreCase(key)) {
				params.setConnectMode(value);
			}
			else if ("implicit".equalsIgnoreCase(key)) {
				try {
					params.setImplicitSecurityMode(Boolean.parseBoolean(value));
				}
				catch (Exception e) {}
			}
			else if ("trust-manager".equalsIgnoreCase(key)) {
				try {
					params.setTrustmanager(value);
				}
				catch (Exception e) {}
			}
			else if ("force-protp".equalsIgnoreCase(key)) {
				try {
					params.setForceProtP(Boolean.parseBoolean(value));
				}
				catch (Exception e) {}
			}
			else if ("reuse-tls-session".equalsIgnoreCase(key)) {
				try {
					params.setReuseTlsSession(Boolean.parseBoolean(value));
				}
				catch (Exception e) {}
			}
			else if ("ssl-session-cache-size".equalsIgnoreCase(key)) {
				try {
					params.setSslSessionCacheSize(Integer.parseInt(value));
				}
				catch (Exception e) {}
			}
			else if ("sdp".equalsIgnoreCase(key)) {
				try {
					params.setSshDomainProxy(value);
				}
				catch (Exception e) {}
			}
		}
		return ret;
	}

	@MethodParameterNames("host port security user password directory connectMode transfertMode")
	public void connect(String host,
						int port,
						String security,
						String user,
						String password,
						String directory,
						String connectMode,
						String transfertMode) throws Exception {
		init();
		try {
			disconnect();
			printDebug("SyncFtpClient.connect(" + host + "," + port + "," + security + "," + user + "," + "****" + "," + directory + "," + connectMode + "," + transfertMode + ")");
			printDebug("SyncFtpClient.params=" + params.toString());
			if (!StringUtility.isEmpty(host)) {
				// The host may carry a port, so "ftp.example.org:2121" sets port 2121. A positive
				// port argument is applied next and takes precedence.
				int sc = host.lastIndexOf(':');
				if (sc != -1) {
					int p = 0;
					try {
						p = Integer.parseInt(host.substring(sc + 1));
					}
					catch (Exception e) {}
					params.setHost(host.substring(0, sc));
					if (p > 0) params.setPort("" + p);
				}
				else {
					params.setHost(host);
				}
			}
			if (port > 0) params.setPort("" + port);
			if (!StringUtility.isEmpty(security)) {
				params.setSecurity(security);
			}
			else {
				this.security = "FTP";
			}
			if (!StringUtility.isEmpty(user)) params.setUser(user);
			if (!StringUtility.isEmpty(password)) params.setPassword(password);
			if (!StringUtility.isEmpty(directory)) params.setDirectory(directory);
			if (!StringUtility.isEmpty(connectMode)) params.setConnectMode(connectMode);
			if (!StringUtility.isEmpty(transfertMode)) params.setTransfertMode(transfertMode);
			printDebug("set new connection to " + toString());
			// Each attempt calls connect(). nbRetryOnFailure = 2 allows up to 3 tries. If
			// nbRetryOnFailure or retryTimeout is 0, the first failure is rethrown. The pause
			// sleeps in steps of 5000 ms until retryTimeout is used up: 12000 ms waits 15000 ms
			// (remaining time 7000, 2000, then -3000), and any value up to 5000 still waits one
			// full step. A server shutdown or an interrupt between steps rethrows the original
			// error.
			int retry = nbRetryOnFailure + 1;
			while (retry > 0) {
				try {
					connect();
					break;
				}
				catch (Exception e) {
					retry--;
					if (nbRetryOnFailure == 0 || retryTimeout == 0 || retry == 0) {
						printDebug("connect failed - reason : " + e.toString(), e);
						throw e;
					}
					printDebug("connect failed - reason : " + e.toString(), e);
					printDebug("will retry " + retry + " time with a delay of " + retryTimeout + " ms.");
					synchronized (this) {
						try {
							long to = retryTimeout;
							do {
								this.wait(5000);
								to -= 5000;
								if (Manager.getInstance().isShuttingDown()) {
									printDebug("ERROR in retry-timeout (Zenvizo is shutting down)");
									throw e;
								}
							}
							while (to > 0);
						}
						catch (InterruptedException ie) {
							printDebug("ERROR in retry-timeout", ie);
							throw e;
						}
					}
				}
			}
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			flushDebug();
		}
	}

	// Built once from params and then cached. connect() refreshes the cache, so settings changed
	// after the first call show up here only after a new session has been opened.
	public String getUrl() {
		if (realUrl == null) {
			init();
			realUrl = params.getSecurity() + "://" + params.getUser() + "@" + params.getHost() + ":" + params.getPort();
			if (!StringUtility.isEmpty(params.getDirectory())) realUrl += "/" + params.getDirectory();
		}
		return realUrl;
	}

	@MethodParameterNames("filepath remoteName")
	public void putFile(String filepath, String remoteName) throws Exception {
		try {
			File file = getInternalFile(filepath);
			if (StringUtility.isEmpty(remoteName)) remoteName = file.getName();
			put(file, remoteName);
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			flushDebug();
		}
	}

	@MethodParameterNames("filepath remoteName")
	public void putGzipFile(String filepath, String remoteName) throws Exception {
		File tmp = null;
		try {
			File file = getInternalFile(filepath);
			if (StringUtility.isEmpty(remoteName)) remoteName = file.getName();
			tmp = File.createTempFile("gzipftp_", ".gz");
			ZipUtility.Gzip(file, tmp);
			put(tmp, remoteName + ".gz");
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			flushDebug();
			if (tmp != null) tmp.delete();
		}
	}

	@MethodParameterNames("filepath remoteName")
	public void putZipFile(String filepath, String remoteName) throws Exception {
		File tmp = null;
		try {
			File file = getInternalFile(filepath);
			if (StringUtility.isEmpty(remoteName)) remoteName = file.getName();
			tmp = File.createTempFile("zipftp_", ".zip");
			ZipUtility.Zip(file, tmp);
			put(tmp, remoteName + ".zip");
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			flushDebug();
			if (tmp != null) tmp.delete();
		}
	}

	@MethodParameterNames("filepath remoteName")
	public void appendFile(String filepath, String remoteName) throws Exception {
		try {
			File file = getInternalFile(filepath);
			append(file, remoteName);
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			flushDebug();
		}
	}

	@MethodParameterNames("message remoteName")
	public void put(Object message, String remoteName) throws Exception {
		put(message, remoteName, null, false);
	}

	@MethodParameterNames("message remoteName charset")
	public void put(Object message, String remoteName, String charset) throws Exception {
		put(message, remoteName, charset, false);
	}

	@MethodParameterNames("message remoteName")
	public void append(Object message, String remoteName) throws Exception {
		put(message, remoteName, null, true);
	}

	@MethodParameterNames("message remoteName charset")
	public void append(Object message, String remoteName, String charset) throws Exception {
		put(message, remoteName, charset, true);
	}

	// Shared body of put and append. It uploads the message's stream, runs the optional
	// post-command and on-ack steps, and retries the whole sequence on failure. When asyncMode is
	// on, it only writes spool files.
	private void put(Object message, String remoteName, String charset, boolean append) throws Exception {
		init();
		try {
			if (asyncMode) {
				putAsyncMode(message, remoteName, charset, append);
				return;
			}
			printDebug("SyncFtpClient.put(" + (message == null ? "null" : message.getClass().getName()) + "," + remoteName + "," + append + ")");
			int retry = nbRetryOnFailure + 1;
			while (retry > 0) {
				try {
					connect();
					// With autoCreateDir, a name such as "out/sub/a.txt" makes the code check for
					// "out/sub/" and create it with a single mkdir call. Names with no slash, or
					// with only a leading slash, skip this step.
					if (params.isAutocreateDir() && remoteName.indexOf('/') > 0) {
						int pos = remoteName.lastIndexOf('/');
						if (pos > 0) {
							String dir = remoteName.substring(0, pos + 1);
							if (!exists(dir)) mkdir(dir);
						}
					}
					if (append)
						ftpClient.append(getInputStream(message, charset), remoteName);
					else
						ftpClient.put(getInputStream(message, charset), remoteName);
					printDebug("file '" + remoteName + "' sent");
					// The post-command is a class name, optionally prefixed with "class=". It is
					// instantiated after each successful upload and is run only when it implements
					// GatewayWriteComplete.
					if (!StringUtility.isEmpty(params.getPostCommand())) {
						String pc = params.getPostCommand();
						if (pc.startsWith("class=")) pc = pc.substring(6);
						try {
							Object object = BeanProperties.GetInitializedObject(pc);
							if (object instanceof GatewayWriteComplete) {
								if (object instanceof FtpWriteCompleteImpl) {
									((FtpWriteCompleteImpl) object).setDebug(debug);
									((FtpWriteCompleteImpl) object).setDebugWriter(debugWriter);
								}
								((GatewayWriteComplete) object).writeCompleted(ftpClient, remoteName);
								printDebug("postCommand class " + object.getClass().getName() + " executed for file " + remoteName);
							}
							else {
								printDebug("postCommand (" + pc + ") is not an instance of GatewayWriteComplete - ignored");
							}
						}
						catch (Throwable t) {
							printDebug("Error launching postCommand class '" + pc + "'", t);
							// For a plain put, the uploaded file is removed from the server before
							// the error is thrown, so no file is left whose post-command has not
							// run. Appended data is left in place. The FTPException thrown here is
							// caught by the retry catch below, so the whole upload may be
							// attempted again.
							if (!append) {
								// after postcommand error, remove file from server and throw an error
								try {
									ftpClient.delete(remoteName);
									printDebug("file " + remoteName + " removed from server");
								}
								catch (Exception e2) {
									printDebug("error trying to remove file " + remoteName + " from server", e2);
								}
							}
							throw new FTPException("Error executing post-command '" + pc + "'", t);
						}
					}
					// The on-ack step handles the local source after a successful upload.
					// "class=..." calls a MessageProcessed hook; "discard" deletes the file;
					// "keep" leaves it; any other value names a directory, and the file (plus the
					// control file, if any) is copied there and then deleted. Errors here are only
					// logged and never fail the upload.
					if (!StringUtility.isEmpty(params.getOnAck())) {
						JB2File file = getInputFile(message);
						if (params.getOnAck().startsWith("class=")) {
							try {
								Object object = BeanProperties.GetInitializedObject(params.getOnAck().substring(6));
								if (object instanceof MessageProcessed) {
									((MessageProcessed) object).messageProcessed(file);
									printDebug("onack class " + object.getClass().getName() + " executed for file " + file);
									if (params.getCtrlFile() != null) {
										((MessageProcessed) object).messageProcessed(params.getCtrlFile());
										printDebug("onack class " + object.getClass().getName() + " executed for ctrl file " + params.getCtrlFile());
									}
								}
								else {
									printDebug("onack (" + params.getOnAck() + ") is not an instance of MessageProcessed - ignored");
								}
							}
							catch (Throwable t) {
								printDebug("Error launching onack '" + params.getOnAck() + "'", t);
							}
						}
						else if ("discard".equals(params.getOnAck())) {
							file.delete();
							printDebug("onack discard executed for file " + file);
						}
						else if ("keep".equals(params.getOnAck())) {
// nothing !
						}
						else {
							File dir = new File(StringUtility.parseSystemProperty(params.getOnAck()));
							if (!dir.exists()) dir.mkdirs();
							try {
								FileUtility.CopyFile(file, dir);
								file.delete();
								printDebug("onack copy to '" + dir + "' executed for file " + file);
								if (params.getCtrlFile() != null) {
									FileUtility.CopyFile(params.getCtrlFile(), dir);
									params.getCtrlFile().delete();
									printDebug("onack (" + params.getOnAck() + ") executed for ctrl file " + params.getCtrlFile());
								}
							}
							catch (Exception e) {
								printDebug("Error launching onack '" + params.getOnAck() + "'", e);
							}
						}
						// Temporary inputs are deleted even with "keep", unless an earlier branch
						// already removed or moved them.
						if (file.isTempFile() && file.exists()) file.delete();
					}
					break;
				}
				catch (Exception e) {
					retry--;
					if (nbRetryOnFailure == 0 || retryTimeout == 0 || retry == 0) {
						if (e instanceof FTPException)
							printDebug("ERROR: put '" + remoteName + "' failed : " + e.getMessage());
						else
							printDebug("ERROR: put '" + remoteName + "' failed", e);
						throw e;
					}
					String msg = e.getMessage();
					// For an FTPException, the logged reason is taken from its cause, which holds
					// the underlying error.
					if (e instanceof FTPException) msg = e.getCause().getMessage();
					printDebug("put failed - reason : " + msg);
					// Closes the broken session before waiting, so the next connect() builds a new
					// client and then changes back to the saved work directory.
					reconnectOnRetry();
					printDebug("will retry " + retry + " time with a delay of " + retryTimeout + " ms.");
					synchronized (this) {
						try {
							long to = retryTimeout;
							do {
								this.wait(5000);
								to -= 5000;
								if (Manager.getInstance().isShuttingDown()) {
									printDebug("ERROR in retry-timeout (Zenvizo is shutting down)");
									throw e;
								}
							}
							while (to > 0);
						}
						catch (InterruptedException ie) {
							printDebug("ERROR in retry-timeout", ie);
							throw e;
						}
					}
				}
			}
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			flushDebug();
		}
	}

	// Writes the payload to <base>/var/spool/<full port name>/<remoteName>, overwriting any
	// earlier file of that name. It then writes a ctrl_*.xml file holding params as XML, with the
	// data name, the append flag and the charset. The control file is created only after the data
	// stream has been closed. Because these params setters change the shared params, later calls
	// see the values set here.
	private void putAsyncMode(Object message, String remoteName, String charset, boolean append) throws Exception {
		String fullPortName = getFullPortName();
		printDebug("SyncFtpClient.putAsyncMode(" + (message == null ? "null" : message.getClass().getName()) + "," + remoteName + ")");
// data file
		File dir = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}var${/}spool${/}" + fullPortName));
		if (!dir.exists()) dir.mkdirs();

		// Makes sure a sender thread covers this spool directory before any file is written into
		// it.
		checkFtpAsyncSender(dir);

		File data = new File(dir, remoteName);
		FileOutputStream fos = new FileOutputStream(data);
		byte[] buf = new byte[4096];
		InputStream is = getInputStream(message);
		int len;
		while ((len = is.read(buf)) > 0)
			fos.write(buf, 0, len);
		fos.flush();
		fos.close();
		is.close();

// ctrl file
		File ctrl = File.createTempFile("ctrl_", ".xml", dir);
		params.setDataName(data.getName());
		params.setAppendMode(append);
		if (!StringUtility.isEmpty(charset)) params.setCharset(charset);
		fos = new FileOutputStream(ctrl);
		fos.write(params.toXml().getBytes());
		fos.flush();
		fos.close();

		printDebug("SyncFtpClient.putAsyncMode: ctrl file " + ctrl.getName() + " created for data file " + data.getName());
	}

	// Cache of spool directory paths, shared by all instances. A true entry skips the thread scan.
	// A false entry, stored when no matching sender was found even if one was then started, leads
	// to a new scan on the next call.
	private static HashMap<String, Boolean>	checkFtpAsyncSender	= new HashMap<String, Boolean>();

	// Scans the manager's external threads for a FtpAsyncSender. One with no directory serves
	// every spool directory; one with a directory matches only the same absolute path. If none
	// matches, it registers and starts a new one. That new sender is bound to this directory when
	// some existing sender had a directory of its own, and is a general sender otherwise. Errors
	// are printed and do not stop the upload.
	private void checkFtpAsyncSender(File dir) {
		Boolean b = checkFtpAsyncSender.get(dir.getAbsolutePath());
		if (b != null && b) return;
		boolean found = false;
		boolean withDirectory = false;
		try {
			ArrayList<Thread> list = Manager.getInstance().getExternalSystemThread();
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i) instanceof FtpAsyncSender) {
					String directory = ((FtpAsyncSender) list.get(i)).getDirectory();
					if (StringUtility.isEmpty(directory)) {
						found = true;
					}
					else {
						withDirectory = true;
						File d = new File(StringUtility.parseSystemProperty(directory));
						if (d.getAbsolutePath().equals(dir.getAbsolutePath())) {
							found = true;
						}
					}
					if (found) break;
				}
			}
			if (!found) {
				ExternalConfig ec = new ExternalConfig();
				ec.setName("FtpAsyncSender");
				ec.setAfterStart(true);
				ec.setAutoEnable(true);
				ec.setImplementation("zenvizo.port.ftp.FtpAsyncSender");
				if (withDirectory) {
					ConfigProperty cp = new ConfigProperty();
					cp.setConfigPropertyName("directory");
					cp.setConfigPropertyType("java.lang.String");
					cp.setConfigPropertyValue(dir.getAbsolutePath());
					ec.setConfigProperty(new ConfigProperty[] { cp });
				}
				Manager.getInstance().addExternal(ec);
				Manager.getInstance().startExternal(ec.getName());
				System.err.println("==> Missing " + (withDirectory ? "" : "general ") + "FtpAsyncSender started " + (withDirectory ? "for directory " + dir.getAbsolutePath() : ""));
			}
		}
		catch (Exception e) {
			System.err.println("Error checking FtpAsyncSender for dir " + dir.getAbsolutePath());
			e.printStackTrace();
		}
		finally {
			checkFtpAsyncSender.put(dir.getAbsolutePath(), found);
		}
	}

	// Replaces the settings as a whole. Since init() builds params only while it is null, an
	// FtpParam injected before the first call keeps readParams from running at all.
	public void setFtpParam(FtpParam p) {
		this.params = p;
	}

	@MethodParameterNames("remoteName charset")
	@MethodReturnName("fileContent")
	public String getContent(String remoteName, String charset) throws Exception {
		try {
			File f = get(remoteName, null);
			String str;
			if (charset == null)
				str = FileContent.getContentAsString(f);
			else
				str = FileContent.getContentAsString(f, charset);
			f.delete();
			return str;
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			flushDebug();
		}
	}

	@MethodParameterNames("remoteName")
	@MethodReturnName("fileContent")
	public String getContent(String remoteName) throws Exception {
		return getContent(remoteName, null);
	}

	@MethodParameterNames("remoteName")
	@MethodReturnName("fileContent")
	public byte[] getBinaryContent(String remoteName) throws Exception {
		try {
			File f = get(remoteName, null);
			byte[] buff = FileContent.getContent(f);
			f.delete();
			return buff;
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			flushDebug();
		}
	}

	@MethodParameterNames("remoteName")
	@MethodReturnName("fileName")
	public File get(String remoteName) throws Exception {
		return get(remoteName, null);
	}

	@MethodParameterNames("remoteName localDirectory")
	@MethodReturnName("fileName")
	public File get(String remoteName, String localDirectory) throws Exception {
		return get(remoteName, localDirectory, null);
	}

	@MethodParameterNames("remoteName localDirectory localName")
	@MethodReturnName("fileName")
	public File get(String remoteName, String localDirectory, String localName) throws Exception {
		init();
		try {
			// The "logger" option names a Logger that receives one summary line per successful
			// download with the byte count and getUrl().
			Logger logger = createLogger(getOption("logger"));
			printDebug("SyncFtpClient.get(" + remoteName + "," + localDirectory + "," + localName + ")");
			File ldir = null;
			if (localDirectory != null) {
				ldir = new File(StringUtility.parseSystemProperty(localDirectory));
				// An unusable localDirectory (mkdirs fails, or the path is a regular file)
				// silently falls back to a temporary file instead of raising an error.
				if (!ldir.exists()) {
					if (!ldir.mkdirs()) ldir = null;
				}
				else if (!ldir.isDirectory()) {
					ldir = null;
				}
			}
			int retry = nbRetryOnFailure + 1;
			while (retry > 0) {
				boolean dataCnxOpen = false;
				OutputStream os = null;
				InputStream inputStream = null;
				BufferedInputStream in = null;
				try {
					connect();
					// Local name: localName if given, otherwise the last path segment of
					// remoteName with trailing slashes removed. For example, "in/day/report.csv/"
					// gives "report.csv", and an empty result becomes "data". A slash at index 0
					// is kept, so "/a.txt" is passed whole to CleanFileName.
					String fn = localName;
					if (StringUtility.isEmpty(fn)) fn = remoteName;
					while (fn.endsWith("/")) {
						fn = fn.substring(0, fn.length() - 1);
					}
					int slash = fn.lastIndexOf('/');
					if (slash > 0) fn = fn.substring(slash + 1);
					if (fn.length() == 0) fn = "data";
					fn = StringUtility.CleanFileName(fn);
					File tmp;
					// A file in ldir keeps the clean name and overwrites any earlier file with
					// that name. The temporary file looks like TX_<random>_report.csv.
					if (ldir != null) {
						tmp = new File(ldir, fn);
					}
					else {
						tmp = File.createTempFile("TX_", "_" + fn);
					}
					ftpClient.initGet(remoteName);
					// Set once the data channel is open, so the catch block knows it must call
					// closeData before a retry.
					dataCnxOpen = true;
					inputStream = ftpClient.getDataInputStream();
					in = new BufferedInputStream(new DataInputStream(inputStream));
					os = new FileOutputStream(tmp);
					int buffSize = 8192;
					int size = 0;
					byte[] buff = new byte[buffSize];
					int count;
					while ((count = in.read(buff, 0, buffSize)) >= 0) {
						os.write(buff, 0, count);
						size += count;
					}
					os.flush();
					os.close();
					os = null;
					inputStream.close();
					inputStream = null;
					try {
						in.close();
						in = null;
					}
					catch (Exception e1) {}
					// closeData runs only after the local stream and the remote streams are
					// closed. The optional delete after reading comes last, so a remote file is
					// removed only after a complete local copy exists.
					ftpClient.closeData();
					if (logger != null) logger.info("GET " + remoteName + " (" + size + " bytes) from " + getUrl());
					dataCnxOpen = false;
					if (deleteAfterRead) {
						ftpClient.delete(remoteName);
					}
					printDebug("file '" + remoteName + "' stored in file '" + tmp.getAbsolutePath() + "'");
					return tmp;
				}
				catch (Exception e) {
					// Releases the data channel and all three streams before a retry. Each close
					// is tried on its own, so a failure in one does not leave the others open.
					if (dataCnxOpen) {
						try {
							ftpClient.closeData();
						}
						catch (Exception e2) {}
					}
					if (inputStream != null) {
						try {
							inputStream.close();
						}
						catch (Exception e1) {}
						inputStream = null;
					}
					if (in != null) {
						try {
							in.close();
						}
						catch (Exception e1) {}
						in = null;
					}
					if (os != null) {
						try {
							os.close();
						}
						catch (Exception e1) {}
						os = null;
					}
					retry--;
					if (nbRetryOnFailure == 0 || retryTimeout == 0 || retry == 0) {
						if (e instanceof FTPException)
							printDebug("ERROR: get '" + remoteName + "' failed : " + e.getMessage());
						else
							printDebug("ERROR: get '" + remoteName + "' failed", e);
						throw e;
					}
					printDebug("get failed - reason : " + e.toString());
					reconnectOnRetry();
					printDebug("will retry " + retry + " time with a delay of " + retryTimeout + " ms.");
					synchronized (this) {
						try {
							long to = retryTimeout;
							do {
								this.wait(5000);
								to -= 5000;
								if (Manager.getInstance().isShuttingDown()) {
									printDebug("ERROR in retry-timeout (Zenvizo is shutting down)");
									throw e;
								}
							}
							while (to > 0);
						}
						catch (InterruptedException ie) {
							printDebug("ERROR in retry-timeout", ie);
							throw e;
						}
					}
				}
			}
			// Reached only when no attempt runs, that is when nbRetryOnFailure is below zero.
			// Every attempt otherwise returns a file or throws.
			return null;
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			flushDebug();
		}
	}

	@MethodParameterNames("file")
	@MethodReturnName("deleted")
	public boolean deleteLocalFile(Object file) {
		try {
			if (file instanceof File) {
				File f = (File) file;
				if (f != null && f.exists() && f.isFile()) {
					return f.delete();
				}
				else {
					return false;
				}
			}
			else if (file instanceof String) {
				File f = new File(StringUtility.parseSystemProperty((String) file));
				if (f != null && f.exists() && f.isFile()) {
					return f.delete();
				}
				else {
					return false;
				}
			}
			else {
				return false;
			}
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			flushDebug();
		}
	}

	@MethodParameterNames("path")
	@MethodReturnName("created")
	public boolean createLocalEmptyFile(String path) {
		try {
			File f = new File(StringUtility.parseSystemProperty(path));
			File dir = f.getParentFile();
			if (dir != null && !dir.exists()) dir.mkdirs();
			return f.createNewFile();
		}
		catch (IOException e) {
			return false;
		}
	}

	@MethodParameterNames("remoteName delay")
	@MethodReturnName("fileName")
	public File getStable(String remoteName, int delay) throws Exception {
		if (delay <= 0) return get(remoteName);
		init();
		try {
			printDebug("SyncFtpClient.get(" + remoteName + ")");
			int retry = nbRetryOnFailure + 1;
			while (retry > 0) {
				try {
					connect();
					Date d = ftpClient.modtime(remoteName);
					// A server that gives no modification time for the entry makes this call
					// return null without downloading anything.
					if (d == null) {
						printDebug("date of entry " + remoteName + " is null - ignored entry");
						return null;
					}
					long d0 = d.getTime();
					long l0 = ftpClient.size(remoteName);
					synchronized (this) {
						try {
							// For example, delay 3 means three 1-second waits, with a shutdown
							// check after each one.
							for (int i = 0; i < delay; i++) {
								this.wait(1000);
								if (Manager.getInstance().isShuttingDown()) {
									printDebug("ERROR in stable-timeout (Zenvizo is shutting down)");
									throw new RuntimeException("stable-timeout interupted (Zenvizo is shutting down)");
								}
							}
						}
						catch (InterruptedException ie) {
							printDebug("ERROR in stable-timeout", ie);
							throw new RuntimeException("stable-timeout interupted", ie);
						}
					}
					long d1 = ftpClient.modtime(remoteName).getTime();
					long l1 = ftpClient.size(remoteName);
					// Both the time and the size must match. Otherwise the RuntimeException below
					// takes the normal retry path, so the file is polled again after each retry
					// pause until it is stable or the attempts run out.
					if (d0 == d1 && l0 == l1) {
						// Always downloads into a TX_ temporary file named after the last path
						// segment; there is no local directory option here.
						File tmp = File.createTempFile("TX_", "_" + StringUtility.CleanFileName(remoteName.substring(remoteName.lastIndexOf('/') + 1)));
						ftpClient.initGet(remoteName);
						InputStream inputStream = ftpClient.getDataInputStream();
						BufferedInputStream in = new BufferedInputStream(new DataInputStream(inputStream));
						OutputStream os = new FileOutputStream(tmp);
						int buffSize = 8192;
						byte[] buff = new byte[buffSize];
						int count;
						while ((count = in.read(buff, 0, buffSize)) >= 0) {
							os.write(buff, 0, count);
						}
						inputStream.close();
						try {
							in.close();
						}
						catch (Exception e1) {}
						ftpClient.closeData();
						os.close();
						if (deleteAfterRead) {
							ftpClient.delete(remoteName);
						}
						printDebug("file '" + remoteName + "' stored in file '" + tmp.getAbsolutePath() + "'");
						return tmp;
					}
					else {
						throw new RuntimeException("file " + remoteName + " is not stable (t-t0=" + (d1 - d0) + " / size 0=" + l0 + " / size 1=" + l1 + ")");
					}
				}
				catch (Exception e) {
					retry--;
					if (nbRetryOnFailure == 0 || retryTimeout == 0 || retry == 0) {
						if (e instanceof FTPException)
							printDebug("ERROR: get '" + remoteName + "' failed : " + e.getMessage());
						else
							printDebug("ERROR: get '" + remoteName + "' failed", e);
						throw e;
					}
					printDebug("get failed - reason : " + e.toString());
					reconnectOnRetry();
					printDebug("will retry " + retry + " time with a delay of " + retryTimeout + " ms.");
					synchronized (this) {
						try {
							long to = retryTimeout;
							do {
								this.wait(5000);
								to -= 5000;
								if (Manager.getInstance().isShuttingDown()) {
									printDebug("ERROR in retry-timeout (Zenvizo is shutting down)");
									throw e;
								}
							}
							while (to > 0);
						}
						catch (InterruptedException ie) {
							printDebug("ERROR in retry-timeout", ie);
							throw e;
						}
					}
				}
			}
			return null;
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			flushDebug();
		}
	}

	@MethodReturnName("currentDirectory")
	public String pwd() throws Exception {
		try {
			try {
				connect();
				String pwd = ftpClient.sendCommand("pwd");
				int sp = pwd.lastIndexOf(' ');
				if (sp > 0) pwd = pwd.substring(sp + 1).trim();
				return pwd;
			}
			catch (Exception e) {
				throw e;
			}
		}
		finally {
			flushDebug();
		}
	}

	@MethodParameterNames("remoteDir")
	public void chdir(String remoteDir) throws Exception {
		try {
			int retry = nbRetryOnFailure + 1;
			while (retry > 0) {
				try {
					connect();
					ftpClient.chdir(remoteDir);
					workDir = ftpClient.pwd();
					printDebug("change dir to '" + remoteDir + "'");
					break;
				}
				catch (Exception e) {
					retry--;
					if (nbRetryOnFailure == 0 || retryTimeout == 0 || retry == 0) {
						printDebug("chdir failed - reason : " + e.toString());
						throw e;
					}
					printDebug("chdir failed - reason : " + e.toString());
					reconnectOnRetry();
					printDebug("will retry " + retry + " time with a delay of " + retryTimeout + " ms.");
					synchronized (this) {
						try {
							long to = retryTimeout;
							do {
								this.wait(5000);
								to -= 5000;
								if (Manager.getInstance().isShuttingDown()) {
									printDebug("ERROR in retry-timeout (Zenvizo is shutting down)");
									throw e;
								}
							}
							while (to > 0);
						}
						catch (InterruptedException ie) {
							printDebug("ERROR in retry-timeout", ie);
							throw e;
						}
					}
				}
			}
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			flushDebug();
		}
	}

	@MethodParameterNames("remoteDir")
	public void mkdir(String remoteDir) throws Exception {
		try {
			int retry = nbRetryOnFailure + 1;
			while (retry > 0) {
				try {
					connect();
					ftpClient.mkdir(remoteDir);
					printDebug("dir '" + remoteDir + "' created");
					break;
				}
				catch (Exception e) {
					retry--;
					if (nbRetryOnFailure == 0 || retryTimeout == 0 || retry == 0) {
						printDebug("mkdir failed - reason : " + e.toString());
						throw e;
					}
					printDebug("mkdir failed - reason : " + e.toString());
					reconnectOnRetry();
					printDebug("will retry " + retry + " time with a delay of " + retryTimeout + " ms.");
					synchronized (this) {
						try {
							long to = retryTimeout;
							do {
								this.wait(5000);
								to -= 5000;
								if (Manager.getInstance().isShuttingDown()) {
									printDebug("ERROR in retry-timeout (Zenvizo is shutting down)");
									throw e;
								}
							}
							while (to > 0);
						}
						catch (InterruptedException ie) {
							printDebug("ERROR in retry-timeout", ie);
							throw e;
						}
					}
				}
			}
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			flushDebug();
		}
	}

	@MethodParameterNames("remoteName")
	public void delete(String remoteName) throws Exception {
		try {
			int retry = nbRetryOnFailure + 1;
			while (retry > 0) {
				try {
					connect();
					ftpClient.delete(remoteName);
					printDebug("file '" + remoteName + "' deleted");
					break;
				}
				catch (Exception e) {
					retry--;
					if (nbRetryOnFailure == 0 || retryTimeout == 0 || retry == 0) {
						printDebug("delete failed - reason : " + e.toString());
						throw e;
					}
					printDebug("delete failed - reason : " + e.toString());
					reconnectOnRetry();
					printDebug("will retry " + retry + " time with a delay of " + retryTimeout + " ms.");
					synchronized (this) {
						try {
							long to = retryTimeout;
							do {
								this.wait(5000);
								to -= 5000;
								if (Manager.getInstance().isShuttingDown()) {
									printDebug("ERROR in retry-timeout (Zenvizo is shutting down)");
									throw e;
								}
							}
							while (to > 0);
						}
						catch (InterruptedException ie) {
							printDebug("ERROR in retry-timeout", ie);
							throw e;
						}
					}
				}
			}
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			flushDebug();
		}
	}

	@MethodParameterNames("oldName newName")
	public void rename(String oldName, String newName) throws Exception {
		try {
			int retry = nbRetryOnFailure + 1;
			while (retry > 0) {
				try {
					connect();
					ftpClient.rename(oldName, newName);
					printDebug("file '" + oldName + "' renamed to '" + newName + "'");
					break;
				}
				catch (Exception e) {
					retry--;
					if (nbRetryOnFailure == 0 || retryTimeout == 0 || retry == 0) {
						printDebug("rename failed - reason : " + e.toString());
						throw e;
					}
					printDebug("rename failed - reason : " + e.toString());
					reconnectOnRetry();
					printDebug("will retry " + retry + " time with a delay of " + retryTimeout + " ms.");
					synchronized (this) {
						try {
							long to = retryTimeout;
							do {
								this.wait(5000);
								to -= 5000;
								if (Manager.getInstance().isShuttingDown()) {
									printDebug("ERROR in retry-timeout (Zenvizo is shutting down)");
									throw e;
								}
							}
							while (to > 0);
						}
						catch (InterruptedException ie) {
							printDebug("ERROR in retry-timeout", ie);
							throw e;
						}
					}
				}
			}
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			flushDebug();
		}
	}

	@MethodReturnName("list")
	public String[] list() throws Exception {
		return list(null);
	}

	@MethodReturnName("list")
	@MethodParameterNames("filter")
	public String[] list(String filter) throws Exception {
		return list(filter, null);
	}

	@MethodReturnName("list")
	@MethodParameterNames("filter sortOrder")
	public String[] list(String filter, String sortOrder) throws Exception {
		return list(filter, sortOrder, 0);
	}

	@MethodReturnName("list")
	@MethodParameterNames("filter sortOrder maxNumberOfElements")
	public String[] list(String filter, String sortOrder, int maxNumberOfElements) throws Exception {
		init();
		try {
			printDebug("list(" + filter + "," + sortOrder + "," + maxNumberOfElements + ")");
			Pattern[] patterns = null;
			if (!StringUtility.isEmpty(filter)) {
				String[] filters = StringUtility.toArray(filter, "|", true);
				ArrayList<Pattern> list = new ArrayList<Pattern>();
				for (int i = 0; i < filters.length; i++) {
					Pattern pattern = getPattern(filters[i]);
					if (pattern != null) {
						list.add(pattern);
					}
				}
				if (list.size() > 0) {
					patterns = list.toArray(new Pattern[list.size()]);
				}
			}
			int retry = nbRetryOnFailure + 1;
			while (retry > 0) {
				try {
					connect();
					// Date or size order needs metadata, so one detailed listing is fetched and
					// sorted before filtering. Other orders use the plain name list, filtered
					// first and then sorted by name.
					if (!StringUtility.isEmpty(sortOrder) && ("date".equalsIgnoreCase(sortOrder) || "size".equalsIgnoreCase(sortOrder))) {
						TxFile[] txFile = ftpClient.detailedDir();
						txFile = sortList(txFile, sortOrder);
						printDebug("dir contains " + txFile.length + " files...");
						if (patterns == null) {
							ArrayList<String> l = new ArrayList<String>();
							for (int i = 0; i < txFile.length; i++) {
								l.add(txFile[i].getName());
							}
							String[] files = l.toArray(new String[l.size()]);
							// Keeps the first N entries in sorted order. For example, 10 files
							// with a maximum of 3 return the first 3. A value of 0 or less keeps
							// everything.
							if (maxNumberOfElements > 0 && files.length > maxNumberOfElements) {
								printDebug("list returns only the " + maxNumberOfElements + " elements / " + files.length);
								String[] tmp = new String[maxNumberOfElements];
								System.arraycopy(files, 0, tmp, 0, tmp.length);
								files = tmp;
							}
							return files;
						}
						else {
							ArrayList<String> l = new ArrayList<String>();
							for (int i = 0; i < txFile.length; i++) {
								for (int j = 0; j < patterns.length; j++) {
									Matcher pm = patterns[j].matcher(txFile[i].getName());
									boolean b = pm.find();
									printDebug("file '" + txFile[i].getName() + "' " + (b ? "matches" : "does not match") + " filter");
									if (b) {
										l.add(txFile[i].getName());
										break;
									}
								}
							}
							printDebug("dir contains " + l.size() + " filtered files...");
							String[] files = l.toArray(new String[l.size()]);
							if (maxNumberOfElements > 0 && files.length > maxNumberOfElements) {
								printDebug("list returns only the " + maxNumberOfElements + " elements / " + files.length);
								String[] tmp = new String[maxNumberOfElements];
								System.arraycopy(files, 0, tmp, 0, tmp.length);
								files = tmp;
							}
							return files;
						}
					}
					else {
						String[] list = ftpClient.dir();
						printDebug("dir contains " + list.length + " files...");
						if (patterns == null) {
							String[] files = sortList(list, sortOrder);
							if (maxNumberOfElements > 0 && files.length > maxNumberOfElements) {
								printDebug("list returns only the " + maxNumberOfElements + " elements / " + files.length);
								String[] tmp = new String[maxNumberOfElements];
								System.arraycopy(files, 0, tmp, 0, tmp.length);
								files = tmp;
							}
							return files;
						}
						else {
							ArrayList<String> l = new ArrayList<String>();
							for (int i = 0; i < list.length; i++) {
								for (int j = 0; j < patterns.length; j++) {
									Matcher pm = patterns[j].matcher(list[i]);
									boolean b = pm.find();
									printDebug("file '" + list[i] + "' " + (b ? "matches" : "does not match") + " filter");
									if (b) {
										l.add(list[i]);
										break;
									}
								}
							}
							printDebug("dir contains " + l.size() + " filtered files...");
							String[] tab = l.toArray(new String[l.size()]);
							String[] files = sortList(tab, sortOrder);
							if (maxNumberOfElements > 0 && files.length > maxNumberOfElements) {
								printDebug("list returns only the " + maxNumberOfElements + " elements / " + files.length);
								String[] tmp = new String[maxNumberOfElements];
								System.arraycopy(files, 0, tmp, 0, tmp.length);
								files = tmp;
							}
							return files;
						}
					}
				}
				catch (Exception e) {
					retry--;
					if (nbRetryOnFailure == 0 || retryTimeout == 0 || retry == 0) {
						printDebug("list failed - reason : " + e.toString(), e);
						throw e;
					}
					printDebug("list failed - reason : " + e.toString());
					reconnectOnRetry();
					printDebug("will retry " + retry + " time with a delay of " + retryTimeout + " ms.");
					synchronized (this) {
						try {
							long to = retryTimeout;
							do {
								this.wait(5000);
								to -= 5000;
								if (Manager.getInstance().isShuttingDown()) {
									printDebug("ERROR in retry-timeout (Zenvizo is shutting down)");
									throw e;
								}
							}
							while (to > 0);
						}
						catch (InterruptedException ie) {
							printDebug("ERROR in retry-timeout", ie);
							throw e;
						}
					}
				}
			}
			return null;
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			flushDebug();
		}
	}

	// Sorts names in place, ascending by name, unless the order is date or size. For date or size,
	// it first asks the server for each file's modification time and size one by one; an entry
	// whose lookup fails keeps its default value.
	private String[] sortList(String[] list, String sortOrder) {
		if (list != null && list.length != 0) {
			if ("date".equalsIgnoreCase(sortOrder) || "size".equalsIgnoreCase(sortOrder)) {
				TxFile[] tx = new TxFile[list.length];
				for (int i = 0; i < list.length; i++) {
					tx[i] = new TxFile(list[i]);
					try {
						tx[i].setRemoteDate(ftpClient.modtime(list[i]).getTime());
					}
					catch (Exception e) {}
					try {
						tx[i].setSize(ftpClient.size(list[i]));
					}
					catch (Exception e) {}
				}
				if ("date".equalsIgnoreCase(sortOrder)) {
					TxFileComparator comparator = new TxFileComparator("date", false);
					Arrays.sort(tx, comparator);
					printDebug("dir sorted by date");
				}
				else if ("size".equalsIgnoreCase(sortOrder)) {
					TxFileComparator comparator = new TxFileComparator("size", false);
					Arrays.sort(tx, comparator);
					printDebug("dir sorted by size");
				}
				String[] ordered = new String[tx.length];
				for (int i = 0; i < tx.length; i++) {
					ordered[i] = tx[i].getName();
				}
				list = ordered;
			}
			else {
				FileComparator fc = new FileComparator(FileComparator.NAME_ASC);
				Arrays.sort(list, fc);
				printDebug("dir sorted by name");
			}
			for (int i = 0; i < list.length; i++) {
				printDebug("-> " + (i + 1) + " : " + list[i]);
			}
		}
		return list;
	}

	// Sorts entries from a detailed listing, which already carry dates and sizes, so no further
	// server calls are made. An empty or null array is returned as it is.
	private TxFile[] sortList(TxFile[] list, String sortOrder) {
		if (list == null || list.length == 0) return list;
		if ("date".equalsIgnoreCase(sortOrder)) {
			TxFileComparator comparator = new TxFileComparator("date", false);
			Arrays.sort(list, comparator);
			printDebug("dir sorted by date");
		}
		else if ("size".equalsIgnoreCase(sortOrder)) {
			TxFileComparator comparator = new TxFileComparator("size", false);
			Arrays.sort(list, comparator);
			printDebug("dir sorted by size");
		}
		else {
			TxFileComparator comparator = new TxFileComparator("name", false);
			Arrays.sort(list, comparator);
			printDebug("dir sorted by name");
		}
		for (int i = 0; i < list.length; i++) {
			printDebug("-> " + (i + 1) + " : " + list[i].getName());
		}
		return list;
	}

	@MethodReturnName("list")
	@MethodParameterNames("delay")
	public String[] listStable(int delay) throws Exception {
		return listStable(null, delay, null);
	}

	@MethodReturnName("list")
	@MethodParameterNames("filter delay")
	public String[] listStable(String filter, int delay) throws Exception {
		return listStable(filter, delay, null);
	}

	@MethodReturnName("list")
	@MethodParameterNames("filter delay sortOrder")
	public String[] listStable(String filter, int delay, String sortOrder) throws Exception {
		return listStable(filter, delay, sortOrder, 0);
	}

	@MethodReturnName("list")
	@MethodParameterNames("filter delay sortOrder maxNumberOfElements")
	public String[] listStable(String filter, int delay, String sortOrder, int maxNumberOfElements) throws Exception {
		init();
		// A delay of 0 or less falls back to the plain list, which uses list's default of no
		// maximum count.
		if (delay <= 0) return list(filter, sortOrder);
		try {
			printDebug("listStable-delay(" + filter + "," + delay + "," + sortOrder + "," + maxNumberOfElements + ")");
			int retry = nbRetryOnFailure + 1;
			while (retry > 0) {
				try {
					connect();
					HashMap<String, TxFile> map = new HashMap<String, TxFile>();
					TxFile[] txFile = detailedDir(filter);
					for (int i = 0; i < txFile.length; i++) {
						map.put(txFile[i].getName(), txFile[i]);
					}
					printDebug("got " + map.size() + " elements to process");
					printDebug("waiting for " + delay + " seconds...");
					synchronized (this) {
						try {
							for (int i = 0; i < delay; i++) {
								this.wait(1000);
								if (Manager.getInstance().isShuttingDown()) {
									printDebug("ERROR in stable-timeout (Zenvizo is shutting down)");
									throw new RuntimeException("stable-timeout interupted (Zenvizo is shutting down)");
								}
							}
						}
						catch (InterruptedException ie) {
							printDebug("ERROR in stable-timeout", ie);
							throw new RuntimeException("stable-timeout interupted", ie);
						}
					}
					TxFile[] txFile2 = detailedDir(filter);
					ArrayList<TxFile> l = new ArrayList<TxFile>();
					for (int i = 0; i < txFile2.length; i++) {
						TxFile x = map.get(txFile2[i].getName());
						if (x != null) {
							// Names present only in the first snapshot, such as files deleted
							// during the wait, drop out because the loop goes over the second
							// snapshot only.
							if (x.getSize() == txFile2[i].getSize() && x.getRemoteDate() == txFile2[i].getRemoteDate()) {
								l.add(x);
							}
							else {
								printDebug("size/date of entry " + txFile2[i].getName() + " changed - ignored");
							}
						}
					}
					TxFile[] tmp = l.toArray(new TxFile[l.size()]);
					if ("date".equalsIgnoreCase(sortOrder)) {
						TxFileComparator comparator = new TxFileComparator("date", false);
						Arrays.sort(tmp, comparator);
						printDebug("dir sorted by date");
					}
					else if ("size".equalsIgnoreCase(sortOrder)) {
						TxFileComparator comparator = new TxFileComparator("size", false);
						Arrays.sort(tmp, comparator);
						printDebug("dir sorted by size");
					}
					else {
						TxFileComparator comparator = new TxFileComparator("name", false);
						Arrays.sort(tmp, comparator);
						printDebug("dir sorted by name");
					}
					String[] ordered = new String[tmp.length];
					for (int i = 0; i < tmp.length; i++) {
						ordered[i] = tmp[i].getName();
					}
					printDebug("dir contains " + l.size() + (StringUtility.isEmpty(filter) ? "" : " filtered") + " stable files...");
					if (maxNumberOfElements > 0 && ordered.length > maxNumberOfElements) {
						printDebug("listStable returns only the " + maxNumberOfElements + " elements / " + ordered.length);
						String[] tmp1 = new String[maxNumberOfElements];
						System.arraycopy(ordered, 0, tmp1, 0, tmp1.length);
						ordered = tmp1;
					}
					return ordered;
				}
				catch (Exception e) {
					retry--;
					if (nbRetryOnFailure == 0 || retryTimeout == 0 || retry == 0) {
						printDebug("listStable failed - reason : " + e.toString(), e);
						throw e;
					}
					printDebug("listStable failed - reason : " + e.toString());
					reconnectOnRetry();
					printDebug("will retry " + retry + " time with a delay of " + retryTimeout + " ms.");
					synchronized (this) {
						try {
							long to = retryTimeout;
							do {
								this.wait(5000);
								to -= 5000;
								if (Manager.getInstance().isShuttingDown()) {
									printDebug("ERROR in retry-timeout (Zenvizo is shutting down)");
									throw e;
								}
							}
							while (to > 0);
						}
						catch (InterruptedException ie) {
							printDebug("ERROR in retry-timeout", ie);
							throw e;
						}
					}
				}
			}
			return null;
		}
		catch (Exception e) {
			printDebug("list failed", e);
			throw e;
		}
		finally {
			flushDebug();
		}
	}

	@MethodReturnName("list")
	@MethodParameterNames("filter ctrlFile")
	public String[] listStable(String filter, String ctrlFile) throws Exception {
		return listStable(filter, ctrlFile, null);
	}

	@MethodReturnName("list")
	@MethodParameterNames("filter ctrlFile sortOrder")
	public String[] listStable(String filter, String ctrlFile, String sortOrder) throws Exception {
		return listStable(filter, ctrlFile, sortOrder, 0);
	}

	@MethodReturnName("list")
	@MethodParameterNames("filter ctrlFile sortOrder maxNumberOfElements")
	public String[] listStable(String filter, String ctrlFile, String sortOrder, int maxNumberOfElements) throws Exception {
		init();
		if (StringUtility.isEmpty(ctrlFile)) return list(filter, sortOrder);
		try {
			printDebug("listStable-ctrl(" + filter + "," + ctrlFile + "," + sortOrder + "," + maxNumberOfElements + ")");
			int retry = nbRetryOnFailure + 1;
			while (retry > 0) {
				try {
					connect();
					// For date or size order, one detailed listing serves both for filtering and
					// for finding control files. Other orders use list(null), which runs its own
					// connect and retry loop.
					if (!StringUtility.isEmpty(sortOrder) && ("date".equalsIgnoreCase(sortOrder) || "size".equalsIgnoreCase(sortOrder))) {
						TxFile[] all = detailedDir(null);
						TxFile[] list = filter(filter, all);
						printDebug("dir contains " + list.length + " elements");
						ArrayList<TxFile> l = new ArrayList<TxFile>();
						for (int i = 0; i < list.length; i++) {
							boolean found = false;
							String controlFile = list[i].getName();
							int dot = controlFile.lastIndexOf('.');
							if (dot != -1) controlFile = controlFile.substring(0, dot);
							controlFile += ctrlFile;
							for (int j = 0; j < all.length; j++) {
								if (controlFile.equals(all[j].getName())) {
									found = true;
									break;
								}
							}
							// A control file that matches the filter is listed itself, because its
							// own base name plus the suffix can give its own name (for example
							// "x.ok" with ".ok").
							if (found) l.add(list[i]);
						}
						list = l.toArray(new TxFile[l.size()]);
						list = sortList(list, sortOrder);
						printDebug("dir contains " + l.size() + (StringUtility.isEmpty(filter) ? "" : " filtered") + " stable ctrl files...");
						String[] files = new String[list.length];
						for (int i = 0; i < list.length; i++)
							files[i] = list[i].getName();
						if (maxNumberOfElements > 0 && files.length > maxNumberOfElements) {
							printDebug("listStable returns only the " + maxNumberOfElements + " elements / " + files.length);
							String[] tmp = new String[maxNumberOfElements];
							System.arraycopy(files, 0, tmp, 0, tmp.length);
							files = tmp;
						}
						return files;
					}
					else {
						String[] all = list(null);
						String[] list = filter(filter, all);
						printDebug("dir contains " + list.length + " elements");
						ArrayList<String> l = new ArrayList<String>();
						for (int i = 0; i < list.length; i++) {
							boolean found = false;
							String controlFile = list[i];
							int dot = controlFile.lastIndexOf('.');
							if (dot != -1) controlFile = controlFile.substring(0, dot);
							controlFile += ctrlFile;
							for (int j = 0; j < all.length; j++) {
								if (controlFile.equals(all[j])) {
									found = true;
									break;
								}
							}
							if (found) l.add(list[i]);
						}
						list = l.toArray(new String[l.size()]);
						printDebug("dir contains " + l.size() + (StringUtility.isEmpty(filter) ? "" : " filtered") + " stable ctrl files...");
						String[] files = sortList(list, sortOrder);
						if (maxNumberOfElements > 0 && files.length > maxNumberOfElements) {
							printDebug("listStable returns only the " + maxNumberOfElements + " elements / " + files.length);
							String[] tmp = new String[maxNumberOfElements];
							System.arraycopy(files, 0, tmp, 0, tmp.length);
							files = tmp;
						}
						return files;
					}
				}
				catch (Exception e) {
					retry--;
					if (nbRetryOnFailure == 0 || retryTimeout == 0 || retry == 0) {
						printDebug("listStable failed - reason : " + e.toString(), e);
						throw e;
					}
					printDebug("listStable failed - reason : " + e.toString());
					reconnectOnRetry();
					printDebug("will retry " + retry + " time with a delay of " + retryTimeout + " ms.");
					synchronized (this) {
						try {
							long to = retryTimeout;
							do {
								this.wait(5000);
								to -= 5000;
								if (Manager.getInstance().isShuttingDown()) {
									printDebug("ERROR in retry-timeout (Zenvizo is shutting down)");
									throw e;
								}
							}
							while (to > 0);
						}
						catch (InterruptedException ie) {
							printDebug("ERROR in retry-timeout", ie);
							throw e;
						}
					}
				}
			}
			return null;
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			flushDebug();
		}
	}

	// Takes a detailed listing and filters it with the same "|"-separated patterns as list(). The
	// caller must already be connected, because this calls ftpClient directly without connect().
	private TxFile[] detailedDir(String filter) throws Exception {
		Pattern[] patterns = null;
		if (!StringUtility.isEmpty(filter)) {
			String[] filters = StringUtility.toArray(filter, "|", true);
			ArrayList<Pattern> list = new ArrayList<Pattern>();
			for (int i = 0; i < filters.length; i++) {
				Pattern pattern = getPattern(filters[i]);
				if (pattern != null) {
					list.add(pattern);
				}
			}
			if (list.size() > 0) {
				patterns = list.toArray(new Pattern[list.size()]);
			}
		}
		TxFile[] list = ftpClient.detailedDir();
		ArrayList<TxFile> l = new ArrayList<TxFile>();
		for (int i = 0; i < list.length; i++) {
			boolean found = false;
			if (patterns != null) {
				for (int j = 0; j < patterns.length; j++) {
					Matcher pm = patterns[j].matcher(list[i].getName());
					boolean b = pm.find();
					printDebug("file '" + list[i].getName() + "' " + (b ? "matches" : "does not match") + " filter");
					if (b) {
						found = true;
						break;
					}
				}
			}
			else {
				found = true;
			}
			if (found) l.add(list[i]);
		}
		return l.toArray(new TxFile[l.size()]);
	}

	// Filters entries by name with the "|"-separated patterns. With no usable pattern, the same
	// array is returned unchanged instead of a copy.
	private TxFile[] filter(String filter, TxFile[] list) throws Exception {
		Pattern[] patterns = null;
		if (!StringUtility.isEmpty(filter)) {
			String[] filters = StringUtility.toArray(filter, "|", true);
			ArrayList<Pattern> l = new ArrayList<Pattern>();
			for (int i = 0; i < filters.length; i++) {
				Pattern pattern = getPattern(filters[i]);
				if (pattern != null) {
					l.add(pattern);
				}
			}
			if (l.size() > 0) {
				patterns = l.toArray(new Pattern[l.size()]);
			}
		}
		if (patterns == null) return list;
		ArrayList<TxFile> l = new ArrayList<TxFile>();
		for (int i = 0; i < list.length; i++) {
			boolean found = false;
			if (patterns != null) {
				for (int j = 0; j < patterns.length; j++) {
					Matcher pm = patterns[j].matcher(list[i].getName());
					boolean b = pm.find();
					printDebug("file '" + list[i].getName() + "' " + (b ? "matches" : "does not match") + " filter");
					if (b) {
						found = true;
						break;
					}
				}
			}
			else {
				found = true;
			}
			if (found) l.add(list[i]);
		}
		return l.toArray(new TxFile[l.size()]);
	}

	// String version of the same filter. It returns the input array itself when the filter gives
	// no pattern.
	private String[] filter(String filter, String[] list) throws Exception {
		Pattern[] patterns = null;
		if (!StringUtility.isEmpty(filter)) {
			String[] filters = StringUtility.toArray(filter, "|", true);
			ArrayList<Pattern> l = new ArrayList<Pattern>();
			for (int i = 0; i < filters.length; i++) {
				Pattern pattern = getPattern(filters[i]);
				if (pattern != null) {
					l.add(pattern);
				}
			}
			if (l.size() > 0) {
				patterns = l.toArray(new Pattern[l.size()]);
			}
		}
		if (patterns == null) return list;
		ArrayList<String> l = new ArrayList<String>();
		for (int i = 0; i < list.length; i++) {
			boolean found = false;
			if (patterns != null) {
				for (int j = 0; j < patterns.length; j++) {
					Matcher pm = patterns[j].matcher(list[i]);
					boolean b = pm.find();
					printDebug("file '" + list[i] + "' " + (b ? "matches" : "does not match") + " filter");
					if (b) {
						found = true;
						break;
					}
				}
			}
			else {
				found = true;
			}
			if (found) l.add(list[i]);
		}
		return l.toArray(new String[l.size()]);
	}

	@MethodParameterNames("remoteName")
	@MethodReturnName("date")
	public Date lastModified(String remoteName) throws Exception {
		try {
			int retry = nbRetryOnFailure + 1;
			while (retry > 0) {
				try {
					connect();
					Date d = ftpClient.modtime(remoteName);
					printDebug("file '" + remoteName + "' : " + d);
					return d;
				}
				catch (Exception e) {
					retry--;
					if (nbRetryOnFailure == 0 || retryTimeout == 0 || retry == 0) {
						printDebug("lastModified failed - reason : " + e.toString());
						throw e;
					}
					printDebug("lastModified failed - reason : " + e.toString());
					reconnectOnRetry();
					printDebug("will retry " + retry + " time with a delay of " + retryTimeout + " ms.");
					synchronized (this) {
						try {
							long to = retryTimeout;
							do {
								this.wait(5000);
								to -= 5000;
								if (Manager.getInstance().isShuttingDown()) {
									printDebug("ERROR in retry-timeout (Zenvizo is shutting down)");
									throw e;
								}
							}
							while (to > 0);
						}
						catch (InterruptedException ie) {
							printDebug("ERROR in retry-timeout", ie);
							throw e;
						}
					}
				}
			}
			return null;
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			flushDebug();
		}
	}

	@MethodParameterNames("remoteName")
	@MethodReturnName("size")
	public long size(String remoteName) throws Exception {
		try {
			int retry = nbRetryOnFailure + 1;
			while (retry > 0) {
				try {
					connect();
					long l = ftpClient.size(remoteName);
					printDebug("file '" + remoteName + "' : " + l + " bytes");
					return l;
				}
				catch (Exception e) {
					retry--;
					if (nbRetryOnFailure == 0 || retryTimeout == 0 || retry == 0) {
						printDebug("size failed - reason : " + e.toString());
						throw e;
					}
					printDebug("size failed - reason : " + e.toString());
					reconnectOnRetry();
					printDebug("will retry " + retry + " time with a delay of " + retryTimeout + " ms.");
					synchronized (this) {
						try {
							long to = retryTimeout;
							do {
								this.wait(5000);
								to -= 5000;
								if (Manager.getInstance().isShuttingDown()) {
									printDebug("ERROR in retry-timeout (Zenvizo is shutting down)");
									throw e;
								}
							}
							while (to > 0);
						}
						catch (InterruptedException ie) {
							printDebug("ERROR in retry-timeout", ie);
							throw e;
						}
					}
				}
			}
			return 0;
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			flushDebug();
		}
	}

	@MethodParameterNames("cmd")
	@MethodReturnName("result")
	public String sendCommand(String cmd) throws Exception {
		try {
			int retry = nbRetryOnFailure + 1;
			while (retry > 0) {
				try {
					connect();
					String ret = ftpClient.sendCommand(cmd);
					printDebug("sendCommand '" + cmd + "' returned '" + ret + "'");
					return ret;
				}
				catch (Exception e) {
					retry--;
					if (nbRetryOnFailure == 0 || retryTimeout == 0 || retry == 0) {
						printDebug("sendCommand failed - reason : " + e.toString());
						throw e;
					}
					printDebug("sendCommand failed - reason : " + e.toString());
					reconnectOnRetry();
					printDebug("will retry " + retry + " time with a delay of " + retryTimeout + " ms.");
					synchronized (this) {
						try {
							long to = retryTimeout;
							do {
								this.wait(5000);
								to -= 5000;
								if (Manager.getInstance().isShuttingDown()) {
									printDebug("ERROR in retry-timeout (Zenvizo is shutting down)");
									throw e;
								}
							}
							while (to > 0);
						}
						catch (InterruptedException ie) {
							printDebug("ERROR in retry-timeout", ie);
							throw e;
						}
					}
				}
			}
			return null;
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			flushDebug();
		}
	}

	@MethodParameterNames("remoteName")
	public boolean exists(String remoteName) throws Exception {
		try {
			int retry = nbRetryOnFailure + 1;
			while (retry > 0) {
				try {
					connect();
					boolean b = ftpClient.exists(remoteName);
					printDebug("file '" + remoteName + "' " + (b ? "exists" : "does not exists"));
					return b;
				}
				catch (Exception e) {
					retry--;
					if (nbRetryOnFailure == 0 || retryTimeout == 0 || retry == 0) {
						printDebug("exists failed - reason : " + e.toString());
						throw e;
					}
					printDebug("exists failed - reason : " + e.toString());
					reconnectOnRetry();
					printDebug("will retry " + retry + " time with a delay of " + retryTimeout + " ms.");
					synchronized (this) {
						try {
							long to = retryTimeout;
							do {
								this.wait(5000);
								to -= 5000;
								if (Manager.getInstance().isShuttingDown()) {
									printDebug("ERROR in retry-timeout (Zenvizo is shutting down)");
									throw e;
								}
							}
							while (to > 0);
						}
						catch (InterruptedException ie) {
							printDebug("ERROR in retry-timeout", ie);
							throw e;
						}
					}
				}
			}
			return false;
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			flushDebug();
		}
	}

	@MethodParameterNames("remoteName")
	@MethodReturnName("filename")
	public String existsIgnoreCase(String remoteName) throws Exception {
		init();
		try {
			connect();
			String[] list = list();
			for (int i = 0; i < list.length; i++) {
				if (list[i].equalsIgnoreCase(remoteName)) {
					printDebug("file '" + list[i] + "' exists (ignore-case)" + (list[i].equals(remoteName) ? "" : " for " + remoteName));
					return list[i];
				}
			}
			printDebug("file '" + remoteName + "' does not exists (ignore-case)");
			return null;
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			flushDebug();
		}
	}

	@MethodReturnName("count")
	public int numberOfEntries() throws Exception {
		try {
			int retry = nbRetryOnFailure + 1;
			while (retry > 0) {
				try {
					connect();
					int nb = ftpClient.numberOfEntries();
					printDebug(nb + " file(s) found in current dir");
					return nb;
				}
				catch (Exception e) {
					retry--;
					if (nbRetryOnFailure == 0 || retryTimeout == 0 || retry == 0) {
						printDebug("numberOfEntries failed - reason : " + e.toString());
						throw e;
					}
					printDebug("numberOfEntries failed - reason : " + e.toString());
					reconnectOnRetry();
					printDebug("will retry " + retry + " time with a delay of " + retryTimeout + " ms.");
					synchronized (this) {
						try {
							long to = retryTimeout;
							do {
								this.wait(5000);
								to -= 5000;
								if (Manager.getInstance().isShuttingDown()) {
									printDebug("ERROR in retry-timeout (Zenvizo is shutting down)");
									throw e;
								}
							}
							while (to > 0);
						}
						catch (InterruptedException ie) {
							printDebug("ERROR in retry-timeout", ie);
							throw e;
						}
					}
				}
			}
			return 0;
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			flushDebug();
		}
	}

	@MethodParameterNames("remoteName")
	public void createEmptyFile(String remoteName) throws Exception {
		try {
			int retry = nbRetryOnFailure + 1;
			while (retry > 0) {
				try {
					connect();
					ftpClient.createEmptyFile(remoteName);
					printDebug("empty file '" + remoteName + "' created");
					return;
				}
				catch (Exception e) {
					retry--;
					if (nbRetryOnFailure == 0 || retryTimeout == 0 || retry == 0) {
						printDebug("createEmptyFile failed - reason : " + e.toString());
						throw e;
					}
					printDebug("createEmptyFile failed - reason : " + e.toString());
					reconnectOnRetry();
					printDebug("will retry " + retry + " time with a delay of " + retryTimeout + " ms.");
					synchronized (this) {
						try {
							long to = retryTimeout;
							do {
								this.wait(5000);
								to -= 5000;
								if (Manager.getInstance().isShuttingDown()) {
									printDebug("ERROR in retry-timeout (Zenvizo is shutting down)");
									throw e;
								}
							}
							while (to > 0);
						}
						catch (InterruptedException ie) {
							printDebug("ERROR in retry-timeout", ie);
							throw e;
						}
					}
				}
			}
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			flushDebug();
		}
	}

	@MethodParameterNames("fileName suffix")
	public boolean hasControlFile(String fileName, String suffix) throws Exception {
		try {
			int retry = nbRetryOnFailure + 1;
			while (retry > 0) {
				try {
					connect();
					boolean b = ftpClient.hasControlFile(fileName, suffix);
					printDebug("control file '" + fileName + "' with suffix '" + suffix + "' " + (b ? "exists" : "does not exists"));
					return b;
				}
				catch (Exception e) {
					retry--;
					if (nbRetryOnFailure == 0 || retryTimeout == 0 || retry == 0) {
						printDebug("hasControlFile failed - reason : " + e.toString());
						throw e;
					}
					printDebug("hasControlFile failed - reason : " + e.toString());
					reconnectOnRetry();
					printDebug("will retry " + retry + " time with a delay of " + retryTimeout + " ms.");
					synchronized (this) {
						try {
							long to = retryTimeout;
							do {
								this.wait(5000);
								to -= 5000;
								if (Manager.getInstance().isShuttingDown()) {
									printDebug("ERROR in retry-timeout (Zenvizo is shutting down)");
									throw e;
								}
							}
							while (to > 0);
						}
						catch (InterruptedException ie) {
							printDebug("ERROR in retry-timeout", ie);
							throw e;
						}
					}
				}
			}
			return false;
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			flushDebug();
		}
	}

	@MethodParameterNames("type")
	public void setFtpType(String type) throws FTPException {
		if (ftpClient != null) {
			if ("ascii".equalsIgnoreCase(type)) {
				ftpClient.setType(FTPTransferType.ASCII);
			}
			else {
				ftpClient.setType(FTPTransferType.BINARY);
			}
		}
	}

	@MethodParameterNames("mode")
	public void setFtpConnectMode(String mode) throws FTPException {
		if (ftpClient != null) {
			if ("active".equalsIgnoreCase(mode)) {
				ftpClient.setConnectMode(FTPConnectMode.ACTIVE);
			}
			else {
				ftpClient.setConnectMode(FTPConnectMode.PASV);
			}
		}
	}

	// Opens a session when none is open. It resolves the real host and port through the domain
	// proxy mapping, builds the client that matches params' security, logs in, applies modes, and
	// changes into the configured directory and then into workDir. connected is set only at the
	// very end, so any failure leaves the next call to start over.
	private void connect() throws FTPException {
		if (connected) return;
		init();
		if (asyncMode) {
			printDebug("SyncFtpClient.connect disabled in asyncMode");
			return;
		}
		printDebug("SyncFtpClient.connect(" + params.getSecurity() + "://" + params.getUser() + "@" + params.getHost() + ":" + params.getPort() + ")");

		String realHost = params.getHost();
		int realPort = Integer.parseInt(params.getPort());

		Sftp sftp = null;
		try {
			// A non-null result holds the host, port, SSH tunnel and forwarding object to use in
			// place of the configured endpoint. Any error there, including errors from creating
			// the tunnel, is wrapped in an FTPException with the cause's message.
			Object[] cnx = getDomainProxyMappingConnection(params.getHost(), realPort, params.getSecurity());
			if (cnx != null) {
				realHost = (String) cnx[0];
				realPort = (Integer) cnx[1];
				sshTunnel = (SshTunnel) cnx[2];
				// For SFTP to one specific host name, the mapping provides a ready SFTP tunnel
				// client. The block below then connects through it and returns, so the normal
				// client selection is skipped.
				if ("sftp".equalsIgnoreCase(params.getSecurity()) && "jeebox-client".equalsIgnoreCase(params.getHost())) {
					sftp = ((DomainTcpForwarding) cnx[3]).getSshDomainProxy().createSftpTunnel(processName + "_" + processPortName, debug, debugWriter);
				}
				if (sftp != null) {
					sftp.setLogTransfert(true);
					if (sftp.getLogger() instanceof JBSshLogger) {
						((JBSshLogger) sftp.getLogger()).setDisabled(!debug);
					}
				}
			}
		}
		catch (Throwable e) {
			Throwable e1 = e;
			if (e1.getCause() != null) e1 = e1.getCause();
			throw new FTPException("domain-proxy-mapping error (" + params.getSecurity() + "://" + params.getHost() + ":" + params.getPort() + ") : " + e1.getMessage(), e1);
		}
		if (sftp != null) {
			try {
				if (!StringUtility.isEmpty(params.getDirectory())) sftp.setDirectory(params.getDirectory());
				sftp.setUser(params.getUser());
				String pass = params.getPassword();
				// Tries to decrypt the password. If the decrypted text starts with the
				// two-character marker, the rest is used; otherwise, or when decryption fails, the
				// password is sent as stored.
				try { // if password is Zenvizo-crypted, decrypt it
					String s = Cipher.decrypt("WL", pass);
					if (s.startsWith("WL")) {
						pass = s.substring(2);
					}
				}
				catch (Exception e) {}
				sftp.setPassword(pass);
				printDebug("trying to connect to sftp://" + sftp.getUser() + "@" + sftp.getHost() + ":" + sftp.getPort());
				sftp.connect();
				if (workDir != null) sftp.chdir(workDir);
				connected = true;
				ftpClient = sftp;
				printDebug(params.getSecurity() + " connected.");
				return;
			}
			catch (Exception e) {
				throw new FTPException(e);
			}
		}

		String proto = "ftp";
		// SFTP uses the key file from keystoreFile unless it is "-", and keystorePass as the
		// passphrase.
		if ("SFTP".equalsIgnoreCase(params.getSecurity())) {
			ftpClient = new SFTPClient();
			((SFTPClient) ftpClient).setLogger(createLogger(getOption("logger")));
			ftpClient.init(debug, debugWriter);
			((SFTPClient) ftpClient).setLogger(this);
			if (!"-".equals(params.getKeystoreFile())) ((SFTPClient) ftpClient).setPrivatekey(params.getKeystoreFile());
			((SFTPClient) ftpClient).setPassphrase(params.getKeystorePass());
			proto = "sftp";
		}
		else if ("SSL".equalsIgnoreCase(params.getSecurity()) || "ftpa".equalsIgnoreCase(params.getSecurity()) || "TLS".equalsIgnoreCase(params.getSecurity())) {
			ftpClient = new FTPSWrapper();
			((FTPSWrapper) ftpClient).setLogger(createLogger(getOption("logger")));
			ftpClient.init(debug, debugWriter);
			if ("ftpa".equalsIgnoreCase(params.getSecurity())) {
				((FTPSWrapper) ftpClient).setProtocol("ftp");
				proto = "ftp";
			}
			else {
				proto = "ftps";
				((FTPSWrapper) ftpClient).setProtocol(params.getSecurity());
				((FTPSWrapper) ftpClient).setKeystoreFile(params.getKeystoreFile());
				((FTPSWrapper) ftpClient).setKeystorePass(params.getKeystorePass());
				((FTPSWrapper) ftpClient).setImplicitSecurityMode(params.isImplicitSecurityMode());
				((FTPSWrapper) ftpClient).setTruststoreFile(params.getTruststoreFile());
				((FTPSWrapper) ftpClient).setTruststorePass(params.getTruststorePass());
				((FTPSWrapper) ftpClient).setImplicitSecurityMode(params.isImplicitSecurityMode());
				((FTPSWrapper) ftpClient).setParameter("trustManager", params.getTrustmanager());
				((FTPSWrapper) ftpClient).setParameter("forceProtP", "" + params.isForceProtP());
				((FTPSWrapper) ftpClient).setParameter("reuseTlsSession", "" + params.isReuseTlsSession());
				((FTPSWrapper) ftpClient).setParameter("sslSessionCacheSize", "" + params.getSslSessionCacheSize());
			}
			if ("active".equalsIgnoreCase(params.getConnectMode())) {
				ftpClient.setConnectMode(FTPConnectMode.ACTIVE);
			}
			else {
				ftpClient.setConnectMode(FTPConnectMode.PASV);
			}
			if ("ascii".equalsIgnoreCase(params.getTransfertMode())) {
				ftpClient.setType(FTPTransferType.ASCII);
			}
			else {
				ftpClient.setType(FTPTransferType.BINARY);
			}
		}
		else {
			// For plain FTP, the ftpa=true option selects the wrapper client in FTP mode;
			// otherwise the built-in FTPClient is used.
			if ("true".equals(getOption("ftpa"))) {
				printDebug("Client will use Apache FTP client");
				ftpClient = new FTPSWrapper();
				((FTPSWrapper) ftpClient).setProtocol("FTP");
				if ("ACT".equalsIgnoreCase(params.getConnectMode()) || "active".equalsIgnoreCase(params.getConnectMode()))
					ftpClient.setConnectMode(FTPConnectMode.ACTIVE);
				else
					ftpClient.setConnectMode(FTPConnectMode.PASV);
				if ("ascii".equalsIgnoreCase(params.getTransfertMode()))
					ftpClient.setType(FTPTransferType.ASCII);
				else
					ftpClient.setType(FTPTransferType.BINARY);
			}
			else {
				ftpClient = new FTPClient();
				ftpClient.init(debug, debugWriter);
				((FTPClient) ftpClient).setLogger(createLogger(getOption("logger")));
			}
		}
		if (debugInProcessTrace) {
			if (ftpClient instanceof AbstractClient) ((AbstractClient) ftpClient).setLaconicDebug(true);
			if (ftpClient instanceof FTPClient) ((FTPClient) ftpClient).setLaconicLog(true);
		}
		// These settings are applied to every client type, whatever branch chose it, before init
		// opens the connection to the real host and port.
		ftpClient.setParameter("options", params.getOptions());
		ftpClient.setParameter("charset", params.getCharset());
		ftpClient.setParameter("proxyHost", params.getProxyHost());
		ftpClient.setParameter("proxyPort", "" + params.getProxyPort());
		ftpClient.setParameter("proxyType", params.getProxyType());
		ftpClient.setParameter("proxyUser", params.getProxyUser());
		ftpClient.setParameter("proxyPassword", params.getProxyPassword());
		ftpClient.setSshTunnel(sshTunnel);
		ftpClient.setDomainProxyMapper(this);
		realUrl = params.getSecurity() + "://" + params.getUser() + "@" + params.getHost() + ":" + params.getPort();
		if (!StringUtility.isEmpty(params.getDirectory())) realUrl += "/" + params.getDirectory();
		printDebug("connecting on " + params.toString(realHost, realPort) + " - retry=" + nbRetryOnFailure);
		ftpClient.init(realHost, realPort, debugWriter, params.getTimeout(), debug);
		String url = proto + "://" + params.getUser() + "@" + realHost + ":" + realPort;
		ftpClient.setVerbose(verbose);
		// The decrypted password replaces the stored one in params. Later reconnects therefore
		// start from the plain value. Only UnsupportedOperationException from the decryption is
		// ignored here.
		try { // if password is Zenvizo-crypted, decrypt it
			if (params.getPassword() != null) {
				String p = Cipher.decrypt("WL", params.getPassword());
				if (p.startsWith("WL")) {
					params.setPassword(p.substring(2));
				}
			}
		}
		catch (UnsupportedOperationException e) {}
		ftpClient.login(params.getUser(), params.getPassword());
		// For all clients except SFTP, the connection mode and transfer type are applied again
		// after login. Both "active" and "ACT" select active mode here.
		if (!"SFTP".equals(params.getSecurity())) {
			if ("active".equalsIgnoreCase(params.getConnectMode()) || "ACT".equalsIgnoreCase(params.getConnectMode()))
				ftpClient.setConnectMode(FTPConnectMode.ACTIVE);
			else
				ftpClient.setConnectMode(FTPConnectMode.PASV);
			if ("ascii".equalsIgnoreCase(params.getTransfertMode()))
				ftpClient.setType(FTPTransferType.ASCII);
			else
				ftpClient.setType(FTPTransferType.BINARY);
		}
		// A directory that cannot be entered is created and then entered when autoCreateDir is on;
		// otherwise the chdir error ends the connect.
		if (!StringUtility.isEmpty(params.getDirectory())) {
			try {
				ftpClient.chdir(params.getDirectory());
			}
			catch (FTPException e) {
				if (params.isAutocreateDir()) {
					ftpClient.mkdir(params.getDirectory());
					ftpClient.chdir(params.getDirectory());
				}
				else {
					throw e;
				}
			}
		}
		// Returns to the directory saved by chdir(), relative to the configured directory after
		// the chdir above. On a first connect workDir is null.
		if (workDir != null) ftpClient.chdir(workDir);
		connected = true;
		log(proto, url, "java-connection-granted");
		printDebug(params.getSecurity() + " connected.");
	}

	// Looks up a key in params' semicolon-separated options, ignoring case, and returns the text
	// after the first "=". For example, "logger=ftp;ftpa=true" gives "true" for "FTPA". The first
	// matching entry wins, and null means no options or no match.
	private String getOption(String key) {
		printDebug("getOption(" + key + ")");
		if (params.getOptions() == null) return null;
		String[] options = StringUtility.toArray(params.getOptions(), ";", true);
		for (int i = 0; i < options.length; i++) {
			int eq = options[i].indexOf('=');
			if (eq != -1) {
				String k = options[i].substring(0, eq);
				if (k.equalsIgnoreCase(key)) return options[i].substring(eq + 1);
			}
		}
		return null;
	}

	/** Drops a failed connection before a retry; the next connect() returns to the chdir directory. */
	private void reconnectOnRetry() {
		String dir = workDir;
		// disconnect() sets workDir to null, so the value is copied before the call and written
		// back after it.
		disconnect();
		workDir = dir;
	}

	// Ends the session, ignoring errors from quit, and clears the client, the connected flag and
	// workDir. params and the cached URL stay, so a later operation reconnects with the same
	// settings.
	public void disconnect() {
		workDir = null;
		init();
		printDebug("disconnect");
		if (ftpClient != null) {
			printDebug("Disconnecting from " + security + " Server");
			try {
				ftpClient.quit();
			}
			catch (Exception e) {}
			ftpClient = null;
		}
		connected = false;
	}

	@Override
	@MethodInvisible("true")
	public void finalize() {
		disconnect();
	}

	@Override
	@MethodInvisible("true")
	public String toString() {
		if (params != null) return params.toString();
		StringBuilder sb = new StringBuilder();
		if ("SFTP".equals(security))
			sb.append("sftp");
		else if ("SSL".equals(security) || "TLS".equals(security)) {
			sb.append("ftps");
		}
		else {
			sb.append("ftp");
		}
		sb.append("://").append(user).append("@").append(host).append(":").append(port);
		if (!StringUtility.isEmpty(directory)) sb.append("/").append(directory);
		sb.append(" - timeout=").append(timeout);
		sb.append(" cnx-mode=").append(connectMode);
		sb.append(" charset=").append(charset);
		sb.append(" tx-mode=").append(transfertMode);
		sb.append(" implicit=").append(implicitSecurityMode);
		sb.append(" trust-manager=").append(trustmanager);
		sb.append(" force-ProtP=").append(forceProtP);
		sb.append(" reuse-tls-session=").append(reuseTlsSession);
		sb.append(" ").append(super.toString());
		return sb.toString();
	}

	// Returns the live client, or null when no session is open.
	public FtpClientIntf getFtpClient() {
		return ftpClient;
	}

	// The field getters and setters below affect connections only when used before the first
	// init(), because readParams copies the fields into params just once.
	@MethodInvisible("true")
	public String getHost() {
		return host;
	}

	@MethodInvisible("true")
	public void setHost(String host) {
		this.host = host;
	}

	@MethodInvisible("true")
	public String getPort() {
		return port;
	}

	@MethodInvisible("true")
	public void setPort(String port) {
		this.port = port;
	}

	@MethodInvisible("true")
	public int getTimeout() {
		return timeout;
	}

	@MethodInvisible("true")
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@MethodInvisible("true")
	public String getUser() {
		return user;
	}

	@MethodInvisible("true")
	public void setUser(String user) {
		this.user = user;
	}

	@MethodInvisible("true")
	public String getPassword() {
		return password;
	}

	@MethodInvisible("true")
	public void setPassword(String password) {
		this.password = password;
	}

	@MethodInvisible("true")
	public String getTransfertMode() {
		return transfertMode;
	}

	@MethodInvisible("true")
	public void setTransfertMode(String transfertMode) {
		this.transfertMode = transfertMode;
	}

	@MethodInvisible("true")
	public String getConnectMode() {
		return connectMode;
	}

	@MethodInvisible("true")
	public void setConnectMode(String connectMode) {
		this.connectMode = connectMode;
	}

	@MethodInvisible("true")
	public boolean isDeleteAfterRead() {
		return deleteAfterRead;
	}

	@MethodInvisible("true")
	public void setDeleteAfterRead(boolean deleteAfterRead) {
		this.deleteAfterRead = deleteAfterRead;
	}

	@MethodInvisible("true")
	public String getSecurity() {
		return security;
	}

	@MethodInvisible("true")
	public void setSecurity(String security) {
		this.security = security;
	}

	@MethodInvisible("true")
	public String getKeystoreFile() {
		return keystoreFile;
	}

	@MethodInvisible("true")
	public void setKeystoreFile(String keystoreFile) {
		this.keystoreFile = keystoreFile;
	}

	@MethodInvisible("true")
	public String getKeystorePass() {
		return keystorePass;
	}

	@MethodInvisible("true")
	public void setKeystorePass(String keystorePass) {
		this.keystorePass = keystorePass;
	}

	@MethodInvisible("true")
	public String getDirectory() {
		return directory;
	}

	@MethodInvisible("true")
	public void setDirectory(String directory) {
		this.directory = directory;
	}

	@MethodInvisible("true")
	public String getRemoteDirectory() {
		return remoteDirectory;
	}

	@MethodInvisible("true")
	public void setRemoteDirectory(String remoteDirectory) {
		this.remoteDirectory = remoteDirectory;
	}

	@MethodInvisible("true")
	public int getNbRetryOnFailure() {
		return nbRetryOnFailure;
	}

	@MethodInvisible("true")
	public void setNbRetryOnFailure(int nbRetryOnFailure) {
		this.nbRetryOnFailure = nbRetryOnFailure;
	}

	@MethodInvisible("true")
	public long getRetryTimeout() {
		return retryTimeout;
	}

	@MethodInvisible("true")
	public void setRetryTimeout(long retryTimeout) {
		this.retryTimeout = retryTimeout;
	}

	// Identifies this port type as "FTP" to the port framework.
	@Override
	protected String getPortSignature() {
		return "FTP";
	}

	@Override
	protected void setProperties(String filename) {
		try {
			if (params == null) readParams();
			BeanProperties.setProperties(filename, params);
		}
		catch (Exception e) {}
	}

	@MethodInvisible("true")
	public boolean isVerbose() {
		return verbose;
	}

	@MethodInvisible("true")
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	@MethodInvisible("true")
	public String getUrlResource() {
		return urlResource;
	}

	@MethodInvisible("true")
	public void setUrlResource(String urlResource) {
		this.urlResource = urlResource;
	}

	@MethodInvisible("true")
	public String getCharset() {
		return charset;
	}

	@MethodInvisible("true")
	public void setCharset(String charset) {
		this.charset = charset;
	}

	@MethodInvisible("true")
	public boolean isImplicitSecurityMode() {
		return implicitSecurityMode;
	}

	@MethodInvisible("true")
	public void setImplicitSecurityMode(boolean implicitSecurityMode) {
		this.implicitSecurityMode = implicitSecurityMode;
	}

	@MethodInvisible("true")
	public String getProxyHost() {
		return proxyHost;
	}

	@MethodInvisible("true")
	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	@MethodInvisible("true")
	public int getProxyPort() {
		return proxyPort;
	}

	@MethodInvisible("true")
	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	@MethodInvisible("true")
	public String getProxyType() {
		return proxyType;
	}

	@MethodInvisible("true")
	public void setProxyType(String proxyType) {
		this.proxyType = proxyType;
	}

	@MethodInvisible("true")
	public String getProxyUser() {
		return proxyUser;
	}

	@MethodInvisible("true")
	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	@MethodInvisible("true")
	public String getProxyPassword() {
		return proxyPassword;
	}

	@MethodInvisible("true")
	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	@MethodInvisible("true")
	public String getTruststoreFile() {
		return truststoreFile;
	}

	@MethodInvisible("true")
	public void setTruststoreFile(String truststoreFile) {
		this.truststoreFile = truststoreFile;
	}

	@MethodInvisible("true")
	public String getTruststorePass() {
		return truststorePass;
	}

	@MethodInvisible("true")
	public void setTruststorePass(String truststorePass) {
		this.truststorePass = truststorePass;
	}

	@MethodInvisible("true")
	public String getTrustmanager() {
		return trustmanager;
	}

	@MethodInvisible("true")
	public void setTrustmanager(String trustmanager) {
		this.trustmanager = trustmanager;
	}

	@MethodInvisible("true")
	public boolean isForceProtP() {
		return forceProtP;
	}

	@MethodInvisible("true")
	public void setForceProtP(boolean forceProtP) {
		this.forceProtP = forceProtP;
	}

	@MethodInvisible("true")
	public boolean isReuseTlsSession() {
		return reuseTlsSession;
	}

	@MethodInvisible("true")
	public void setReuseTlsSession(boolean reuseTlsSession) {
		this.reuseTlsSession = reuseTlsSession;
	}

	@MethodInvisible("true")
	public int getSslSessionCacheSize() {
		return sslSessionCacheSize;
	}

	@MethodInvisible("true")
	public void setSslSessionCacheSize(int sslSessionCacheSize) {
		this.sslSessionCacheSize = sslSessionCacheSize;
	}

	@MethodInvisible("true")
	public String getOptions() {
		return options;
	}

	@MethodInvisible("true")
	public void setOptions(String options) {
		this.options = options;
	}

	@MethodInvisible("true")
	public void setAsyncMode(boolean asyncMode) {
		this.asyncMode = asyncMode;
	}

	@MethodInvisible("true")
	public boolean isAsyncMode() {
		return asyncMode;
	}

	@MethodInvisible("true")
	public String getPostCommand() {
		return postCommand;
	}

	// Writes into params when it already exists, so a post-command set after init() still takes
	// effect; before that, the field is set and later copied by readParams.
	public void setPostCommand(String postCommand) {
		if (params == null)
			this.postCommand = postCommand;
		else
			params.setPostCommand(postCommand);
	}

	@MethodInvisible("true")
	public String getOnAck() {
		return onAck;
	}

	// Same routing as setPostCommand: into params once it exists, otherwise into the field that
	// readParams copies.
	public void setOnAck(String onAck) {
		if (params == null)
			this.onAck = onAck;
		else
			params.setOnAck(onAck);
	}

	// Interactive command-line shell. The anonymous subclass returns no domain proxy mapping, so
	// connections go straight to the configured host. A single argument is a property file;
	// otherwise -prop, -f (filter) and -ctrl (control suffix) are read as pairs.
	public static void main(String[] args) throws Exception {
		SyncFtpClient ftp = new SyncFtpClient() {
			@Override
			public Object[] getDomainProxyMappingConnection(String host,
															int port,
															String type) {
				return null;
			}
		};
		String filter = null;
		String ctrl = null;
		ftp.setInProcess(false);
		if (args.length == 1) {
			BeanProperties.setProperties(args[0], ftp);
		}
		else {
			for (int i = 0; i < args.length; i++) {
				if ("-prop".equals(args[i]) && i < args.length - 1) {
					i++;
					BeanProperties.setProperties(args[i], ftp);
				}
				else if ("-f".equals(args[i]) && i < args.length - 1) {
					i++;
					filter = args[i];
				}
				else if ("-ctrl".equals(args[i]) && i < args.length - 1) {
					i++;
					ctrl = args[i];
				}
			}
		}
		System.out.print(ftp.getSecurity() + ">");
		String line;
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		// Commands: q or quit, filter <f>, ctrl <suffix>, url <url>, ls [filter], st (listStable
		// with the current filter and suffix), mkdir <dir>, exists <name>, and put <local>
		// [remote]. The prompt shows the security field.
		while ((line = stdin.readLine()) != null) {
			line = line.trim();
			if ("q".equals(line) || "quit".equals(line)) break;
			if (line.startsWith("filter ")) filter = line.substring(7).trim();
			if (line.startsWith("ctrl ")) ctrl = line.substring(5).trim();
			if (line.startsWith("url ")) ftp.connect(line.substring(4).trim(), null);
			// The text after "ls " is used as a filter pattern, not as a directory path.
			if (line.startsWith("ls")) {
				String dir = null;
				if (line.length() > 3) dir = line.substring(3);
				String[] list = ftp.list(dir);
				for (int i = 0; i < list.length; i++) {
					System.out.println(list[i]);
				}
			}
			if (line.startsWith("st")) {
				String[] list = ftp.listStable(filter, ctrl);
				for (int i = 0; i < list.length; i++) {
					System.out.println(list[i]);
				}
			}
			else if (line.startsWith("mkdir ")) {
				ftp.mkdir(line.substring(6));
			}
			else if (line.startsWith("exists ")) {
				System.out.println(ftp.exists(line.substring(7)));
			}
			else if (line.startsWith("put ")) {
				StringTokenizer st = new StringTokenizer(line.substring(4));
				String fn = st.nextToken();
				File f = new File(fn);
				String remoteName;
				if (st.hasMoreTokens())
					remoteName = st.nextToken();
				else
					remoteName = f.getName();
				// The local File is passed as the message, and the remote name defaults to the
				// local file's name.
				ftp.put(f, remoteName);
			}
			System.out.print(ftp.getSecurity() + ">");
		}
		ftp.disconnect();
	}
}
