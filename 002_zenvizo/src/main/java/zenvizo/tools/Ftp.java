/*
 * Runs a remote file-transfer session over plain FTP, FTPS or SFTP, chosen by the protocol field.
 * The same object serves as a bean, a command-line tool, a script runner and a Quartz job.
 * Settings reach the package fields from setters, setUrl, a properties file, getOpts, a gateway
 * definition or the job data map. connect then builds one of the three clients, and operations
 * dispatch to whichever is non-null, checking FTP, FTPS, SFTP in that order. Most operations
 * connect on demand, return to homeDir before entering remoteDir, and rethrow FTPException as
 * IOException.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zenvizo.jms.gw.FtpEndpointDefinition;
import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.gw.GatewayWriteComplete;
import zenvizo.jms.gw.QueueEndpointDefinition;
import zenvizo.jms.gw.TxFile;
import zenvizo.jms.gw.ftp.FTPClient;
import zenvizo.jms.gw.ftp.FTPConnectMode;
import zenvizo.jms.gw.ftp.FTPException;
import zenvizo.jms.gw.ftp.FTPSWrapper;
import zenvizo.jms.gw.ftp.FTPTransferType;
import zenvizo.jms.gw.ftp.SFTPClient;
import zenvizo.jms.server.conf.JmsServer;
import zenvizo.jms.server.conf.QueueDefinition;
import zenvizo.util.Base64Coder;
import zenvizo.util.BeanProperties;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.StringParser;
import zenvizo.util.StringUtility;
import zenvizo.util.URLParser;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

@ClassVersion(date = { "04/10/2012", "28/06/2013", "01/10/2014", "31/12/2014", "10/02/2015", "30/04/2015", "22/04/2020", "30/10/2020", "04/01/2021" }, reason = {"supports ftp + ftps + sftp", "add proxy", "setUrl",
		"remove gui -> TxTool", "append()", "exists()", "site", "mysplit + -target", "job interface" })
public class Ftp implements Comparator, Job {
	// Protocol clients. connect assigns the one matching protocol and disconnect clears all three,
	// so a null check on each is how operations pick their transport.
	private FTPClient ftpClient;
	private FTPSWrapper ftpsClient;
	private SFTPClient sftpClient;
	// Remote directory reported right after login. put, append, mput, rput, get, size and exists
	// change back here before entering remoteDir, so a relative remoteDir resolves from the login
	// directory rather than from wherever the session currently is.
	private String homeDir;
	String protocol = "ftp";
	String host;
	// Default control port for plain FTP. connect swaps a port of 0 for 21, or 22 under SFTP, and
	// getUrl hides the port when it equals that protocol's default.
	int port = 21;
	String user;
	String password;
	// Target remote directory. A plain-FTP connect without cmd and most branches of process change
	// into it and then set it to null, so later orders in the same session stay where they are
	// instead of re-entering it.
	String remoteDir;
	// Directory remembered by a plain-FTP connect that entered remoteDir. A later connect with no
	// remoteDir and no cmd changes back into it; only disconnect(true) forgets it.
	String connectDir;
	String filter;
	String localDir;
	// connect treats only active or ACT as active mode (anything else passive) and only ascii as
	// ASCII transfer (anything else binary).
	String mode = "pasv";
	String type = "bin";
	String cmd;
	String file;
	String site;
	boolean debug;
	boolean as400;
	String charset;
	boolean verbose;
	boolean human;
	boolean exit;
	// Files sent, downloaded or deleted by multiplePut, recursiveGet and recursiveDelete. It grows
	// across calls on the same instance, and process prints it as the total after rput, mput, rget
	// and rdel.
	int nb;
	boolean connected;
	boolean commandLine;
	// Local paths collected by -list. When non-empty, the put, append and get orders in process
	// handle every entry by its own name and ignore the file field.
	ArrayList liste = new ArrayList();
	String postCommand;
	// Gateway values filled by gateway(): the remote directory substituted for '$gw' in a script
	// cd, the local queue directory substituted for '$gw' in put, mput and rput, and the discard
	// flag that makes processPostCommand delete each uploaded local file. disconnect resets all
	// three.
	String gwRemoteDir;
	String gwLocalDir;
	boolean gwDiscard;
	// Used only by get. useRestart resumes a shorter local copy, changeOnly skips the download
	// when local and remote sizes match, and either one makes get fetch both sizes first.
	boolean useRestart;
	boolean changeOnly;
	// Handed to each client's init, so replacing it through setDebugWriter affects only the next
	// connect.
	private PrintWriter debugWriter = new PrintWriter(System.err, true);
	// Passed unchanged to each client's init and shown in getUrl and verbose output.
	int timeout = 30000;
	// FTPS settings, applied in connect only when protocol is exactly 'ftps'. -fz in getOpts sets
	// them to implicit TLS with forced PROT P and session reuse.
	boolean implicit = true;
	String securityProtocol = "TLS";
	boolean forceProtP;
	boolean reuseTlsSession;
	int sslSessionCacheSize;
	// Trust-manager name passed as a parameter to the FTPS wrapper. connect sets it to 'all' when
	// it is empty and a keystore or truststore is given as '-'.
	String trustManager;
	// For FTPS these configure the TLS key and trust stores. For SFTP, keystoreFile is the private
	// key and keystorePass its passphrase. The value '-' means none.
	String keystoreFile;
	String keystorePass;
	String truststoreFile;
	String truststorePass;
	String alias;
	// Timestamp format used only in the verbose FTPS connect message.
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	// Proxy settings forwarded as parameters to the FTP or FTPS client when proxyHost is
	// non-empty; the SFTP branch of connect does not pass them on.
	String proxyHost;
	int proxyPort;
	String proxyType;
	String proxyUser;
	String proxyPassword;
	// Option string passed to every client as its 'options' parameter.
	String options;
	// Remote name for the command-line put, set by -target; null keeps the local file name.
	String remoteFile;
	// Forwarded only to the plain FTP client.
	boolean laconicLog;
	// When true, connect creates remoteDir if changing into it fails; otherwise that failure
	// aborts connect.
	boolean createDirectory;

	public void setProtocol(String s) {
		protocol = s;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getSecurityProtocol() {
		return securityProtocol;
	}

	public void setSecurityProtocol(String securityProtocol) {
		this.securityProtocol = securityProtocol;
	}

	public void setHost(String s) {
		host = s;
	}

	public String getHost() {
		return host;
	}

	public void setPort(int p) {
		port = p;
	}

	public int getPort() {
		return port;
	}

	public void setTimeout(int t) {
		timeout = t;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setUser(String s) {
		user = s;
	}

	public String getUser() {
		return user;
	}

	public void setPassword(String s) {
		password = s;
	}

	public String getPassword() {
		return password;
	}

	public void setMode(String s) {
		mode = s;
	}

	public String getMode() {
		return mode;
	}

	public void setType(String s) {
		type = s;
	}

	public String getType() {
		return type;
	}

	public void setRemoteDir(String remoteDir) {
		this.remoteDir = remoteDir;
	}

	public String getRemoteDir() {
		return remoteDir;
	}

	public void setAs400(boolean b) {
		as400 = b;
	}

	public boolean isAs400() {
		return as400;
	}

	public void setDebug(boolean b) {
		debug = b;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setVerbose(boolean b) {
		verbose = b;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public void setHuman(boolean b) {
		human = b;
	}

	public boolean isHuman() {
		return human;
	}

	public void setPostCommand(String s) {
		postCommand = s;
	}

	public String getPostCommand() {
		return postCommand;
	}

	public void setCharset(String s) {
		charset = s;
	}

	public String getCharset() {
		return charset;
	}

	public void setUseRestart(boolean useRestart) {
		this.useRestart = useRestart;
	}

	public boolean isUseRestart() {
		return useRestart;
	}

	public void setChangeOnly(boolean changeOnly) {
		this.changeOnly = changeOnly;
	}

	public boolean isChangeOnly() {
		return changeOnly;
	}

	public void setDebugWriter(PrintWriter pw) {
		debugWriter = pw;
	}

	public void setImplicit(boolean implicit) {
		this.implicit = implicit;
	}

	public boolean isImplicit() {
		return implicit;
	}

	public void setKeystoreFile(String keystoreFile) {
		this.keystoreFile = keystoreFile;
	}

	public String getKeystoreFile() {
		return keystoreFile;
	}

	public void setKeystorePass(String keystorePass) {
		this.keystorePass = keystorePass;
	}

	public String getKeystorePass() {
		return keystorePass;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyType() {
		return proxyType;
	}

	public void setProxyType(String proxyType) {
		this.proxyType = proxyType;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	public String getRemoteFile() {
		return remoteFile;
	}

	public void setRemoteFile(String remoteFile) {
		this.remoteFile = remoteFile;
	}

	public boolean isLaconicLog() {
		return laconicLog;
	}

	public void setLaconicLog(boolean laconicLog) {
		this.laconicLog = laconicLog;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public boolean isForceProtP() {
		return forceProtP;
	}

	public void setForceProtP(boolean forceProtP) {
		this.forceProtP = forceProtP;
	}

	public boolean isReuseTlsSession() {
		return reuseTlsSession;
	}

	public void setReuseTlsSession(boolean reuseTlsSession) {
		this.reuseTlsSession = reuseTlsSession;
	}

	public int getSslSessionCacheSize() {
		return sslSessionCacheSize;
	}

	public void setSslSessionCacheSize(int sslSessionCacheSize) {
		this.sslSessionCacheSize = sslSessionCacheSize;
	}

	public String getTrustManager() {
		return trustManager;
	}

	public void setTrustManager(String trustManager) {
		this.trustManager = trustManager;
	}

	public String getTruststoreFile() {
		return truststoreFile;
	}

	public void setTruststoreFile(String truststoreFile) {
		this.truststoreFile = truststoreFile;
	}

	public String getTruststorePass() {
		return truststorePass;
	}

	public void setTruststorePass(String truststorePass) {
		this.truststorePass = truststorePass;
	}

	public boolean isCreateDirectory() {
		return createDirectory;
	}

	public void setCreateDirectory(boolean createDirectory) {
		this.createDirectory = createDirectory;
	}

	public String getSite() {
		return site;
	}

	public void setSite(String site) {
		this.site = site;
	}

	// Full form, with the password masked and the query parameters added.
	public String getUrl() {
		return getUrl(true);
	}

	public String getUrl(boolean full) {
		StringBuilder sb = new StringBuilder();
		sb.append(protocol).append("://");
		if (!StringUtility.isEmpty(user)) {
			sb.append(user);
			// The password appears only in the full form, and only through hidePassword.
			if (full && !StringUtility.isEmpty(password))
				sb.append(":").append(StringUtility.hidePassword(password));
			sb.append("@");
		}
		sb.append(host);
		boolean displayPort = true;
		if (!"sftp".equals(protocol) && port == 21)
			displayPort = false;
		else if ("sftp".equals(protocol) && port == 22)
			displayPort = false;
		if (displayPort)
			sb.append(":").append(port);
		if (!StringUtility.isEmpty(remoteDir)) {
			sb.append("/").append(remoteDir);
		}
		// The non-SFTP query carries mode, type and timeout. The SFTP query carries timeout and
		// the key file, with its passphrase masked.
		if (full) {
			if (!"sftp".equals(protocol)) {
				sb.append("?");
				sb.append("mode=").append(mode);
				sb.append(";type=").append(type);
				sb.append(";timeout=").append(timeout);
			} else {
				sb.append("?timeout=").append(timeout);
				if (!StringUtility.isEmpty(keystoreFile))
					sb.append(";keystoreFile=").append(keystoreFile);
				if (!StringUtility.isEmpty(keystorePass))
					sb.append(";keystorePass=").append(StringUtility.hidePassword(keystorePass));
			}
		}
		return sb.toString();
	}

	// Overwrites settings from a URL. Parts missing from it (port -1, empty path, user or
	// password) keep their current values, while protocol and host are always replaced.
	public void setUrl(String url) throws Exception {
		URLParser p = new URLParser(url);
		setProtocol(p.getProtocol());
		setHost(p.getHost());
		if (p.getPort() != -1)
			setPort(p.getPort());
		if (!StringUtility.isEmpty(p.getFile()))
			setRemoteDir(p.getFile());
		if (!StringUtility.isEmpty(p.getUser()))
			setUser(p.getUser());
		// The password may be encrypted. If decryption with the fixed key succeeds and the result
		// starts with that same two-letter prefix, the prefix is stripped and the rest is used.
		// Otherwise, including when decryption throws, the text is kept as given.
		if (!StringUtility.isEmpty(p.getPassword())) {
			String pass = p.getPassword();
			try {
				String s = Cipher.decrypt("WL", pass);
				if (s.startsWith("WL"))
					pass = s.substring(2);
			} catch (Exception x) {
			}
			setPassword(pass);
		}
		if (!StringUtility.isEmpty(p.getQuery())) {
			// The query is split on ';' into key=value pairs with case-insensitive keys. Pairs
			// without '=', pairs with '=' first, and unknown keys are ignored. A non-numeric
			// timeout or proxyPort throws NumberFormatException out of setUrl. Example:
			// mode=active;timeout=5000 sets mode to active and timeout to 5000. debug and implicit
			// become true only for exactly 'true'.
			String[] t = StringUtility.toArray(p.getQuery(), ";", true);
			for (int i = 0; i < t.length; i++) {
				int eq = t[i].indexOf('=');
				if (eq > 0) {
					String key = t[i].substring(0, eq);
					String value = t[i].substring(eq + 1);
					if ("type".equalsIgnoreCase(key))
						setType(value);
					else if ("mode".equalsIgnoreCase(key))
						setMode(value);
					else if ("debug".equalsIgnoreCase(key))
						setDebug("true".equals(value));
					else if ("timeout".equalsIgnoreCase(key))
						setTimeout(Integer.parseInt(value));
					else if ("implicit".equalsIgnoreCase(key))
						setImplicit("true".equals(value));
					else if ("securityProtocol".equalsIgnoreCase(key))
						setSecurityProtocol(value);
					else if ("keystoreFile".equalsIgnoreCase(key))
						setKeystoreFile(value);
					else if ("keystorePass".equalsIgnoreCase(key))
						setKeystorePass(value);
					else if ("alias".equalsIgnoreCase(key))
						setAlias(value);
					else if ("proxyHost".equalsIgnoreCase(key))
						setProxyHost(value);
					else if ("proxyPort".equalsIgnoreCase(key))
						setProxyPort(Integer.parseInt(value));
					else if ("proxyType".equalsIgnoreCase(key))
						setProxyType(value);
					else if ("proxyUser".equalsIgnoreCase(key))
						setProxyUser(value);
					else if ("proxyPassword".equalsIgnoreCase(key)) {
						// The proxy password gets the same optional decryption as the URL
						// password.
						String pass = value;
						try {
							String s = Cipher.decrypt("WL", pass);
							if (s.startsWith("WL"))
								pass = s.substring(2);
						} catch (Exception x) {
						}
						setProxyPassword(pass);
					} else if ("filter".equalsIgnoreCase(key))
						setFilter(value);
				}
			}
		}
	}

	// Uploads into remoteDir under the local file name.
	public void put(File f) throws IOException {
		put(f, remoteDir);
	}

	public void put(File f, String remoteDirectory) throws IOException {
		put(f, remoteDirectory, null);
	}

	// Connects if needed, then moves only when the current directory string differs from
	// remoteDirectory. It goes back to homeDir first so a relative path resolves from the login
	// directory. A null remoteDirectory uploads into the current directory. The remote name
	// defaults to the local name. processPostCommand runs after the transfer, and its own errors
	// are printed, not thrown.
	public void put(File f, String remoteDirectory, String remoteName) throws IOException {
		try {
			if (!connected)
				connect();
			String here = pwd();
			if (verbose)
				System.out.println("dir is <" + here + ">");
			if (remoteDirectory != null && !here.equals(remoteDirectory)) {
				chdir(homeDir);
				chdir(remoteDirectory);
				if (verbose)
					System.out.println("now dir is <" + pwd() + ">");
			}
			String name = remoteName;
			if (StringUtility.isEmpty(name))
				name = f.getName();
			if (ftpClient != null)
				ftpClient.put(f.getAbsolutePath(), name);
			else if (ftpsClient != null)
				ftpsClient.put(f.getAbsolutePath(), name);
			else if (sftpClient != null)
				sftpClient.put(f.getAbsolutePath(), name);
			processPostCommand(f);
		} catch (FTPException e) {
			if (debug)
				e.printStackTrace();
			// FTP failures reach callers as IOException with the original exception kept as cause.
			throw new IOException(e.getMessage(), e);
		}
	}

	public void append(File f) throws IOException {
		append(f, remoteDir);
	}

	public void append(File f, String remoteDirectory) throws IOException {
		append(f, remoteDirectory, null);
	}

	// Same flow as put, but each client's append adds to the remote file instead of replacing it.
	// Post-commands still run afterwards.
	public void append(File f, String remoteDirectory, String remoteName) throws IOException {
		try {
			if (!connected)
				connect();
			String here = pwd();
			if (verbose)
				System.out.println("dir is <" + here + ">");
			if (remoteDirectory != null && !here.equals(remoteDirectory)) {
				chdir(homeDir);
				chdir(remoteDirectory);
				if (verbose)
					System.out.println("now dir is <" + pwd() + ">");
			}
			String name = remoteName;
			if (StringUtility.isEmpty(name))
				name = f.getName();
			if (ftpClient != null)
				ftpClient.append(f.getAbsolutePath(), name);
			else if (ftpsClient != null)
				ftpsClient.append(f.getAbsolutePath(), name);
			else if (sftpClient != null)
				sftpClient.append(f.getAbsolutePath(), name);
			processPostCommand(f);
		} catch (FTPException e) {
			if (debug)
				e.printStackTrace();
			throw new IOException(e.getMessage(), e);
		}
	}

	// Sends every regular file directly inside dir (not its subdirectories) into remoteDir, sorted
	// by name, counting each in nb.
	public void mput(File dir) throws IOException {
		try {
			if (!connected)
				connect();
			String here = pwd();
			if (verbose)
				System.out.println("dir is <" + here + ">");
			if (remoteDir != null && !here.equals(remoteDir)) {
				chdir(homeDir);
				chdir(remoteDir);
				if (verbose)
					System.out.println("now dir is <" + pwd() + ">");
			}
			multiplePut(dir, false);
		} catch (FTPException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	// Like mput, but descends into local subdirectories and creates remote ones as needed.
	public void rput(File dir) throws IOException {
		try {
			if (!connected)
				connect();
			String here = pwd();
			if (remoteDir != null && !here.equals(remoteDir)) {
				chdir(homeDir);
				chdir(remoteDir);
			}
			multiplePut(dir, true);

		} catch (FTPException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	// Downloads file from remoteDir. dest may be a directory, in which case the file keeps its
	// remote name inside it, or a target file path.
	public void get(String file, File dest) throws IOException {
		try {
			if (!connected)
				connect();
			String here = pwd();
			if (!StringUtility.isEmpty(remoteDir) && !here.equals(remoteDir)) {
				chdir(homeDir);
				chdir(remoteDir);
			}
			File f = dest.isDirectory() ? new File(dest, file) : dest;
			boolean append = false;
			long localSize = 0, remoteSize = 0;
			// Sizes are fetched only when a restart or change check needs them; f.length() is 0
			// for a missing local file.
			if (useRestart || changeOnly) {
				localSize = f.length();
				remoteSize = size(file);
				if (debug) {
					if (ftpClient != null)
						ftpClient.printDebug("localSize=" + localSize + " - remoteSize=" + remoteSize);
					else
						System.err.println("localSize=" + localSize + " - remoteSize=" + remoteSize);
				}
			}
			// changeOnly compares sizes only. A local copy of the same length is kept even if its
			// contents differ, and get returns before any transfer.
			if (changeOnly && localSize == remoteSize) {
				if (debug) {
					if (ftpClient != null) {
						ftpClient.printDebug("changeOnly and no change - nothing to do");
						return;
					} else
						System.err.println("changeOnly and no change - nothing to do");
				}
				return;
			}
			// Resumes only when a partial local copy exists and is shorter than the remote file.
			// Example: local 400 bytes, remote 1000: restart(400) is sent and append is set, so
			// the client writes the remaining 600 bytes at the end. A failing restart is printed
			// and the file is fetched with append off. SFTP gets no restart call but still gets
			// append set.
			if (useRestart && f.exists()) {
				if (localSize > 0 && localSize < remoteSize) {
					try {
						if (ftpClient != null)
							ftpClient.restart(f.length());
						else if (ftpsClient != null)
							ftpsClient.restart(f.length());
						append = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (debug) {
				if (ftpClient != null)
					ftpClient.printDebug("GET " + file + " append mode=" + append);
				else
					System.err.println("GET " + file + " append mode=" + append);
			}
			if (ftpClient != null)
				ftpClient.get(f.getAbsolutePath(), file, append);
			else if (ftpsClient != null)
				ftpsClient.get(f.getAbsolutePath(), file, append);
			else if (sftpClient != null)
				sftpClient.get(f.getAbsolutePath(), file, append);
		} catch (FTPException e) {
			if (verbose)
				e.printStackTrace();
			throw new IOException(e.getMessage(), e);
		}
	}

	// Downloads into a temporary file and returns its bytes. Because get receives a file path
	// here, the download lands exactly in that file, which finally deletes even when the transfer
	// fails.
	public byte[] getContent(String file) throws IOException {
		File tmp = null;
		try {
			tmp = File.createTempFile("tx_", ".tmp");
			get(file, tmp);
			return FileContent.getContent(tmp);
		} finally {
			if (tmp != null)
				tmp.delete();
		}
	}

	public String getContentAsString(String file) throws IOException {
		return getContentAsString(file, null);
	}

	// A null or empty charset decodes with the platform default.
	public String getContentAsString(String file, String charset) throws IOException {
		byte[] buff = getContent(file);
		if (StringUtility.isEmpty(charset))
			return new String(buff);
		return new String(buff, charset);
	}

	// Returns the remote size after moving into remoteDir, or 0 when no client exists.
	// recursiveGet and recursiveList treat -1 from here as a directory.
	public long size(String file) throws IOException {
		try {
			if (!connected)
				connect();
			String here = pwd();
			if (remoteDir != null && !here.equals(remoteDir)) {
				chdir(homeDir);
				chdir(remoteDir);
			}
			if (ftpClient != null)
				return ftpClient.size(file);
			else if (ftpsClient != null)
				return ftpsClient.size(file);
			else if (sftpClient != null)
				return sftpClient.size(file);
		} catch (FTPException e) {
			throw new IOException(e.getMessage(), e);
		}
		return 0l;
	}

	// Returns false when no client exists.
	public boolean exists(String file) throws IOException {
		try {
			if (!connected)
				connect();
			String here = pwd();
			if (remoteDir != null && !here.equals(remoteDir)) {
				chdir(homeDir);
				chdir(remoteDir);
			}
			if (ftpClient != null)
				return ftpClient.exists(file);
			else if (ftpsClient != null)
				return ftpsClient.exists(file);
			else if (sftpClient != null)
				return sftpClient.exists(file);
		} catch (FTPException e) {
			throw new IOException(e.getMessage(), e);
		}
		return false;
	}

	// Needs an open connection, since it neither connects nor changes directory. Returns the
	// modification time as a 14-digit yyyyMMddHHmmss string, or null when the client gives no
	// date.
	public String time(String name) throws IOException {
		Date d = null;
		try {
			if (ftpClient != null)
				d = ftpClient.modtime(name);
			else if (ftpsClient != null)
				d = ftpsClient.modtime(name);
			else if (sftpClient != null)
				d = sftpClient.modtime(name);
		} catch (FTPException e) {
			throw new IOException(e.getMessage(), e);
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		if (d != null)
			return sdf.format(d);
		return null;
	}

	public void mget(String dir, File destDir) throws IOException {
		mget(dir, destDir, false, null);
	}

	public void mget(String dir, File destDir, boolean recursive) throws IOException {
		mget(dir, destDir, recursive, null);
	}

	// Creates the local destination, then copies remote dir beneath it as destDir/dir. recursive
	// descends into subdirectories, and filter limits which files (not directories) are fetched.
	public void mget(String dir, File destDir, boolean recursive, String filter) throws IOException {
		try {
			if (!connected)
				connect();
			if (!destDir.exists())
				destDir.mkdirs();
			String local = destDir.getAbsolutePath();
			recursiveGet(local, dir, recursive, filter);
		} catch (FTPException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public void rget(String dir, File destDir) throws IOException {
		rget(dir, destDir, null);
	}

	public void rget(String dir, File destDir, String filter) throws IOException {
		try {
			if (!connected)
				connect();
			if (!destDir.exists())
				destDir.mkdirs();
			String local = destDir.getAbsolutePath();
			recursiveGet(local, dir, true, filter);
		} catch (FTPException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	// as400 switches to the AS400 delete only for plain FTP.
	public void delete(String name) throws IOException {
		try {
			if (!connected)
				connect();
			if (ftpClient != null) {
				if (!as400)
					ftpClient.delete(name);
				else
					ftpClient.deleteAS400(name);
			} else if (ftpsClient != null) {
				ftpsClient.delete(name);
			} else if (sftpClient != null) {
				sftpClient.delete(name);
			}
		} catch (FTPException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public void mdel(String dir) throws IOException {
		mdel(dir, false);
	}

	// Deletes the files in dir and then dir itself unless it is '.', descending into
	// subdirectories only when recursive. The working directory is restored afterwards.
	public void mdel(String dir, boolean recursive) throws IOException {
		try {
			if (!connected)
				connect();
			recursiveDelete(dir, recursive);
		} catch (FTPException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public void rdel(String dir) throws IOException {
		try {
			if (!connected)
				connect();
			recursiveDelete(dir, true);
		} catch (FTPException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	// Alias of cd.
	public void chdir(String dir) throws IOException {
		cd(dir);
	}

	// Changes the remote working directory. A failure such as a missing directory surfaces as
	// IOException, which process and multiplePut catch in order to create the directory.
	public void cd(String dir) throws IOException {
		try {
			if (!connected)
				connect();
			if (ftpClient != null)
				ftpClient.chdir(dir);
			else if (ftpsClient != null)
				ftpsClient.chdir(dir);
			else if (sftpClient != null)
				sftpClient.chdir(dir);
		} catch (FTPException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public void rename(String from, String to) throws IOException {
		try {
			if (!connected)
				connect();
			if (ftpClient != null)
				ftpClient.rename(from, to);
			else if (ftpsClient != null)
				ftpsClient.rename(from, to);
			else if (sftpClient != null)
				sftpClient.rename(from, to);
		} catch (FTPException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public void rmdir(String dir) throws IOException {
		try {
			if (!connected)
				connect();
			if (ftpClient != null)
				ftpClient.rmdir(dir);
			else if (ftpsClient != null)
				ftpsClient.rmdir(dir);
			else if (sftpClient != null)
				sftpClient.rmdir(dir);
		} catch (FTPException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public void mkdir(String dir) throws IOException {
		try {
			if (!connected)
				connect();
			if (ftpClient != null)
				ftpClient.mkdir(dir);
			else if (ftpsClient != null)
				ftpsClient.mkdir(dir);
			else if (sftpClient != null)
				sftpClient.mkdir(dir);
		} catch (FTPException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	// Returns null when no client exists; full is passed straight to the client's dir call.
	public String[] list(String dir, boolean full) throws IOException {
		try {
			if (!connected)
				connect();
			String[] list = null;
			if (ftpClient != null)
				list = ftpClient.dir(dir, full);
			else if (ftpsClient != null)
				list = ftpsClient.dir(dir, full);
			else if (sftpClient != null)
				list = sftpClient.dir(dir, full);
			
			return list;
		} catch (FTPException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	// Changes into dir before listing, and the session stays there afterwards.
	public TxFile[] detailedDir(String dir) throws IOException {
		try {
			if (!connected)
				connect();
			TxFile[] list = null;
			if (ftpClient != null) {
				ftpClient.chdir(dir);
				list = ftpClient.detailedDir();
			} else if (ftpsClient != null) {
				ftpsClient.chdir(dir);
				list = ftpsClient.detailedDir();
			} else if (sftpClient != null) {
				sftpClient.chdir(dir);
				list = sftpClient.detailedDir();
			}
			return list;
		} catch (FTPException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
	
	// Counts entries of the current directory other than '.' and '..'. Returns 0 for a null
	// listing and -1 when anything fails, including the connect.
	public int simpleList() {
		try {
			String[] files = list(null, false);
			if (files == null)
				return 0;
			int n = 0;
			for (int i = 0; i < files.length; i++) {
				if (!".".equals(files[i]) && !"..".equals(files[i]))
					n++;
			}
			return n;
		} catch (Exception e) {
		}
		return -1;
	}

	// Runs a command file one line at a time. Blank lines and '#' comments are skipped, the first
	// whitespace-separated token selects the action, and the rest are its arguments; pc keeps the
	// whole rest of the line. A missing argument throws NoSuchElementException and ends the
	// script. mkdir errors are only reported, so a script can create directories that may already
	// exist. 'exit' stops early, and unknown commands are reported and skipped.
	public void script(String file) throws Exception {
		BufferedReader in = new BufferedReader(new FileReader(file));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#"))
				continue;
			StringTokenizer st = new StringTokenizer(line);
			String cmd = st.nextToken();
			if ("host".equals(cmd))
				setHost(st.nextToken());
			else if ("port".equals(cmd))
				setPort(Integer.parseInt(st.nextToken()));
			else if ("user".equals(cmd))
				setUser(st.nextToken());
			else if ("pass".equals(cmd))
				setPassword(st.nextToken());
			else if ("mode".equals(cmd))
				setMode(st.nextToken());
			else if ("type".equals(cmd))
				setType(st.nextToken());
			else if ("pc".equals(cmd))
				setPostCommand(line.substring(cmd.length() + 1).trim());
			else if ("as400".equals(cmd))
				setAs400(true);
			else if ("debug".equals(cmd)) {
				setDebug(true);
				verbose = true;
			} else if ("verbose".equals(cmd))
				verbose = true;
			else if ("connect".equals(cmd))
				connect();
			else if ("gateway".equals(cmd))
				gateway(st.nextToken());
			else if ("disconnect".equals(cmd))
				disconnect();
			else if ("cd".equals(cmd)) {
				// '$gw' stands for the remote directory loaded by an earlier gateway command.
				String s = st.nextToken();
				if ("$gw".equals(s))
					s = gwRemoteDir;
				cd(s);
			} else if ("put".equals(cmd)) {
				// '$gw/name' becomes name inside the gateway's local queue directory; for example,
				// with gwLocalDir /q, '$gw/a.xml' uploads /q/a.xml.
				String s = st.nextToken();
				if (s.startsWith("$gw/"))
					s = gwLocalDir + File.separator + s.substring(4);
				put(new File(s));
			} else if ("mput".equals(cmd)) {
				String s = st.nextToken();
				if ("$gw".equals(s))
					s = gwLocalDir;
				mput(new File(s));
			} else if ("rput".equals(cmd)) {
				String s = st.nextToken();
				if ("$gw".equals(s))
					s = gwLocalDir;
				rput(new File(s));
			} else if ("get".equals(cmd))
				get(st.nextToken(), new File(st.nextToken()));
			else if ("mget".equals(cmd))
				mget(st.nextToken(), new File(st.nextToken()));
			else if ("rget".equals(cmd))
				rget(st.nextToken(), new File(st.nextToken()));
			else if ("delete".equals(cmd))
				delete(st.nextToken());
			else if ("mdel".equals(cmd))
				mdel(st.nextToken());
			else if ("rdel".equals(cmd))
				rdel(st.nextToken());
			else if ("rmdir".equals(cmd))
				rmdir(st.nextToken());
			else if ("mkdir".equals(cmd)) {
				try {
					mkdir(st.nextToken());
				} catch (IOException ioe) {
					if (verbose || debug)
						System.err.println(line + ": " + ioe.getMessage());
				}
			} else if ("rename".equals(cmd))
				rename(st.nextToken(), st.nextToken());
			else if ("exit".equals(cmd))
				break;
			else
				System.err.println(line + ": unsupported command");
		}
	}

	// Loads the XML configuration from zenvizo.base/conf/jeefs.xml and uses the named gateway only
	// if it writes to an FTP endpoint and reads from a queue; otherwise it returns, giving the
	// reason only in verbose mode. Connection fields come from the FTP endpoint. The local
	// directory comes from the queue path with system properties expanded, and gwDiscard from its
	// acknowledge policy. Errors are printed, not thrown, so a script continues with whatever was
	// set.
	void gateway(String name) {
		try {
			StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
			sb.append(File.separator).append("conf");
			sb.append(File.separator).append("jeefs.xml");
			String xml = new String(FileContent.getContent(sb.toString()));
			JmsServer jeefs = (JmsServer) FileUtility.FromXml(xml, new JmsServer());
			GatewayDefinition gd = jeefs.getGatewayDefinition(name);
			if (!(gd.getWriteTo() instanceof FtpEndpointDefinition)) {
				if (verbose)
					System.err.println(name + " (1) : " + gd);
				return;
			}
			if (!(gd.getReadFrom() instanceof QueueEndpointDefinition)) {
				if (verbose)
					System.err.println(name + " (2) : " + gd);
				return;
			}
			FtpEndpointDefinition wt = (FtpEndpointDefinition) gd.getWriteTo();
			host = wt.getHost();
			port = wt.getPort();
			user = wt.getUser();
			password = wt.getPassword();
			mode = wt.getMode();
			type = wt.getConnectMode();
			as400 = wt.getAs400Mode();
			postCommand = wt.getPostCommand();
			gwRemoteDir = wt.getRemoteDirectory();
			QueueEndpointDefinition rf = (QueueEndpointDefinition) gd.getReadFrom();
			QueueDefinition qd = jeefs.getQueueDefinition(rf.getQueueName());
			gwLocalDir = StringUtility.parseSystemProperty(qd.getPath());
			if ("discard".equals(qd.getOnAcknowledge()))
				gwDiscard = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Prints the script command set and sets exit so main stops after option parsing.
	void scriptSyntax() {
		System.out.println("Script commands :");
		System.out.println("\thost <host>");
		System.out.println("\tport <port>");
		System.out.println("\tuser <user>");
		System.out.println("\tpass <password>");
		System.out.println("\tmode <ascii | bin>");
		System.out.println("\ttype <pasv | active>");
		System.out.println("\tpc <postCommand>");
		System.out.println("\tas400");
		System.out.println("\tdebug");
		System.out.println("\tverbose");
		System.out.println("\tconnect");
		System.out.println("\tdisconnect");
		System.out.println("\texit");
		System.out.println("FTP commands :");
		System.out.println("\tcd <dir>");
		System.out.println("\tput <localFile>");
		System.out.println("\tmput <localDir>");
		System.out.println("\trput <localDir>");
		System.out.println("\tget < file> <localDir>");
		System.out.println("\tmget <dir> <localDir>");
		System.out.println("\trget <dir> <localDir>");
		System.out.println("\tdelete < file>");
		System.out.println("\tmdel <dir>");
		System.out.println("\trdel <dir>");
		System.out.println("\trmdir <dir>");
		System.out.println("\tmkdir <dir>");
		System.out.println("\trename <old> <new>");
		System.out.println("PostProcess commands :");
		System.out.println("\trename <from> <to>");
		System.out.println("\tdelete < file>");
		System.out.println("\tldelete");
		System.out.println("\tempty < file>");
		System.out.println("\tnoempty < file> <content>");
		System.out.println("\tclass <className> <par1=value> <par2=value>");
		exit = true;
	}

	// Parses arguments left to right, so a later option overrides an earlier one and overrides the
	// properties file main loaded first. An option needing a value takes the next argument only if
	// one remains; otherwise it is ignored, as are unknown arguments. -prop applies its properties
	// at its position in the list.
	private void getOpts(String args[]) {
		for (int i = 0; i < args.length; i++) {
			if ("-h".equals(args[i]) || "-host".equals(args[i])) {
				if (i < args.length - 1)
					this.host = args[++i];
			} else if ("-proxy".equals(args[i])) {
				if (i < args.length - 1) {
					// -proxy host:port splits at the first colon; for example, gw:3128 gives host
					// gw and port 3128. Without a colon the port keeps its current value.
					this.proxyHost = args[++i];
					int sc = this.proxyHost.indexOf(':');
					if (sc > 0) {
						this.proxyPort = Integer.parseInt(this.proxyHost.substring(sc + 1));
						this.proxyHost = this.proxyHost.substring(0, sc);
					}
				}
			} else if ("-pu".equals(args[i])) {
				if (i < args.length - 1)
					this.proxyUser = args[++i];
			} else if ("-pp".equals(args[i])) {
				if (i < args.length - 1)
					this.proxyPassword = args[++i];
			} else if ("-pt".equals(args[i])) {
				if (i < args.length - 1)
					this.proxyType = args[++i];
			} else if ("-protocol".equals(args[i])) {
				if (i < args.length - 1)
					this.protocol = args[++i];
			} else if ("-u".equals(args[i]) || "-user".equals(args[i])) {
				if (i < args.length - 1)
					this.user = args[++i];
			} else if ("-p".equals(args[i]) || "-pass".equals(args[i])) {
				if (i < args.length - 1)
					this.password = args[++i];
			} else if ("-P".equals(args[i]) || "-port".equals(args[i])) {
				if (i < args.length - 1)
					this.port = Integer.parseInt(args[++i]);
			} else if ("-to".equals(args[i]) || "-timeout".equals(args[i])) {
				if (i < args.length - 1)
					this.setTimeout(Integer.parseInt(args[++i]));
			} else if ("-c".equals(args[i]) || "-cmd".equals(args[i])) {
				if (i < args.length - 1)
					this.cmd = args[++i];
			} else if ("-m".equals(args[i]) || "-mode".equals(args[i])) {
				if (i < args.length - 1)
					this.mode = args[++i];
			} else if ("-t".equals(args[i]) || "-type".equals(args[i])) {
				if (i < args.length - 1)
					this.type = args[++i];
			} else if ("-s".equals(args[i]) || "-security".equals(args[i])) {
				// The security protocol is upper-cased, so '-s tls' matches the later TLS checks.
				if (i < args.length - 1)
					this.securityProtocol = args[++i].toUpperCase();
			} else if ("-i".equals(args[i]) || "-implicit".equals(args[i])) {
				if (i < args.length - 1)
					this.implicit = Boolean.parseBoolean(args[++i]);
			} else if ("-fpp".equals(args[i]) || "-forceProtP".equalsIgnoreCase(args[i])) {
				if (i < args.length - 1)
					this.forceProtP = Boolean.parseBoolean(args[++i]);
			} else if ("-rts".equals(args[i]) || "-reuseTlsSession".equalsIgnoreCase(args[i])) {
				if (i < args.length - 1)
					this.reuseTlsSession = Boolean.parseBoolean(args[++i]);
			} else if ("-tm".equals(args[i])) {
				if (i < args.length - 1)
					this.trustManager = args[++i];
			} else if ("-fz".equals(args[i]) || "-filezilla".equals(args[i])) {
				// -fz presets implicit FTPS on port 990 with TLS, forced PROT P and session reuse.
				// It keeps a trust manager given earlier and otherwise uses 'all'.
				this.protocol = "ftps";
				this.securityProtocol = "TLS";
				this.port = 990;
				this.implicit = true;
				this.forceProtP = true;
				this.reuseTlsSession = true;
				if (StringUtility.isEmpty(this.trustManager))
					this.trustManager = "all";
			} else if ("-ks".equals(args[i]) || "-keystore".equals(args[i])) {
				if (i < args.length - 1) {
					this.keystoreFile = args[++i];
					// 'NONE' is stored as '-', which connect reads as no keystore.
					if ("NONE".equals(this.keystoreFile))
						this.keystoreFile = "-";
				}
			} else if ("-kp".equals(args[i]) || "-keystorepass".equals(args[i])) {
				if (i < args.length - 1)
					this.keystorePass = args[++i];
			} else if ("-ts".equals(args[i]) || "-truststore".equals(args[i])) {
				if (i < args.length - 1)
					this.truststoreFile = args[++i];
			} else if ("-tp".equals(args[i]) || "-truststorepass".equals(args[i])) {
				if (i < args.length - 1)
					this.truststorePass = args[++i];
			} else if ("-alias".equals(args[i])) {
				if (i < args.length - 1)
					this.alias = args[++i];
			} else if ("-d".equals(args[i]) || "-rdir".equals(args[i])) {
				if (i < args.length - 1)
					this.remoteDir = args[++i];
			} else if ("-l".equals(args[i]) || "-ldir".equals(args[i])) {
				if (i < args.length - 1)
					this.localDir = args[++i];
			} else if ("-f".equals(args[i]) || "-file".equals(args[i])) {
				if (i < args.length - 1)
					this.file = args[++i];
			} else if ("-pc".equals(args[i]) || "-postcommand".equals(args[i])) {
				if (i < args.length - 1)
					this.postCommand = args[++i];
			} else if ("-cs".equals(args[i]) || "-charset".equals(args[i])) {
				if (i < args.length - 1)
					this.charset = args[++i];
			} else if ("-list".equals(args[i])) {
				if (i < args.length - 1) {
					// Skips '-list' itself, then copies every remaining argument. The loop leaves
					// i at args.length, which ends the outer loop as well, so -list must come
					// last.
					i++;
					for (int j = 0; i < args.length; i++, j++)
						liste.add(args[i]);
				}
			} else if ("-filter".equals(args[i])) {
				if (i < args.length - 1) {
					this.filter = args[++i];
				}
			} else if ("-target".equals(args[i])) {
				if (i < args.length - 1) {
					this.remoteFile = args[++i];
				}
			} else if ("-v".equals(args[i])) {
				verbose = true;
			} else if ("-H".equals(args[i])) {
				human = true;
			} else if ("-r".equals(args[i])) {
				useRestart = true;
			} else if ("-co".equals(args[i])) {
				changeOnly = true;
			} else if ("-debug".equals(args[i])) {
				verbose = true;
				debug = true;
			} else if ("-as400".equals(args[i])) {
				as400 = true;
			} else if ("-?".equals(args[i]) || "-help".equals(args[i])) {
				syntax();
			} else if ("-X".equals(args[i])) {
				scriptSyntax();
			} else if ("-prop".equals(args[i])) {
				// Hands the next argument to BeanProperties to set matching properties on this
				// object.
				if (i < args.length - 1)
					BeanProperties.setProperties(args[++i], this, true);
			}
		}
	}

	// Prints command-line usage and sets exit so main stops after option parsing.
	private void syntax() {
		System.out.println("Syntax: Ftp <-h host> [-port port] <-u user> <-p pass> [-fz (filezilla TLS)]");
		System.out.println("        [-protocol ftp|ftps|sftp] [-s TLS|SSL] [-tm (trust-manager) <all|valid>]");
		System.out.println("        [-i (implicit) <true|false>] [-fpp (forceProtP) <true|false>] [-rts (reuseTlsSession) <true|false>]");
		System.out.println("        [-to timeout] [-m <active|pasv>] [-t <bin|ascii>]");
		System.out.println("        [-l localDir] [-d remoteDir] [-target remoteFile] [-as400] [-pc postCommand] [-cs charset] [-c cmd]");
		System.out.println("        [-proxy host[:port]] [-pu proxy_user] [-pp proxy_pass] [-py proxy_type]");
		System.out.println("Commands (-c) :");
		System.out.println("\tmput  : multiple put");
		System.out.println("\trput  : recursive put (creates directories)");
		System.out.println("\trdel  : recursive del (removes directories)");
		System.out.println("\tput   : sends one file <-f file>");
		System.out.println("\tget   : gets one file <-f file>");
		System.out.println("\tmget  : multiple get");
		System.out.println("\trget  : recursive get (creates directories)");
		System.out.println("\tdel   : deletes one file <-f file>");
		System.out.println("\tlist  : lists remote files");
		System.out.println("\trlist : recursively lists remote files");
		System.out.println("\texec  : executes script <-f file> (-X for syntax)");
		System.out.println("\tftp command (pwd cd ls mkdir rmdir)");
		exit = true;
	}

	// Loads ~/.zenvizo/ftp.properties, if present, before the arguments so options override it.
	// With -c, a few commands run directly through the bean methods, and anything else is split on
	// ';' into orders for process, stopping at quit, exit or bye. Without -c it runs an
	// interactive prompt, connecting up front only when host, user and password are all known.
	// disconnect runs at the end of both paths.
	public static void main(String[] args) throws Exception {
		System.setProperty("zenvizo.connector.standalone", "true");
		System.err.println("/!\\ WARNING : system property 'zenvizo.connector.standalone' has been set to 'true' by Ftp.main() /!\\");
		Ftp client = new Ftp();
		try {
			File f = new File(StringUtility.parseSystemProperty("${zenvizo.home}${/}.zenvizo${/}ftp.properties"));
			if (f.exists())
				BeanProperties.setProperties(f, client, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		client.getOpts(args);
		if (client.exit)
			return;
		if (client.cmd != null) {
			// exec runs the script named by -f; put sends -f into remoteDir under the -target name
			// or its own.
			if ("exec".equals(client.cmd) && !StringUtility.isEmpty(client.file)) {
				client.script(client.file);
			} else if ("put".equals(client.cmd) && !StringUtility.isEmpty(client.file)) {
				client.put(new File(client.file), client.remoteDir, client.remoteFile);
			} else if ("append".equals(client.cmd) && !StringUtility.isEmpty(client.file)) {
				client.append(new File(client.file));
			} else if ("get".equals(client.cmd) && !StringUtility.isEmpty(client.file)) {
				String dir = client.localDir;
				if (dir == null)
					dir = ".";
				client.get(client.file, new File(dir));
			} else if ("mput".equals(client.cmd)) {
				// mput takes its directory from -f, then -l, then '.'.
				String dir = client.file;
				if (dir == null)
					dir = client.localDir;
				if (dir == null)
					dir = ".";
				client.mput(new File(dir));
			} else if ("mget".equals(client.cmd)) {
				String dir = client.localDir;
				if (dir == null)
					dir = ".";
				client.mget(client.file, new File(dir));
			} else {
				// 'myput' is an alias for the process 'put' order, which uses mysplit and the
				// -list entries.
				if ("myput".equals(client.cmd))
					client.cmd = "put";
				// Example: -c 'cd in;put a.txt;ls' runs three orders in sequence.
				StringTokenizer st = new StringTokenizer(client.cmd, ";");
				while (st.hasMoreTokens()) {
					String s1 = st.nextToken().trim();
					System.err.println(s1);
					if (s1.equalsIgnoreCase("quit") || s1.equalsIgnoreCase("exit") || s1.equalsIgnoreCase("bye"))
						break;
					client.process(s1);
				}
			}
		} else {
			// Connects only with full credentials; otherwise the user can set them with 'host',
			// 'user' and 'pass' and then type 'open'.
			if (client.host != null && client.user != null && client.password != null) {
				client.connect();
				System.out.println(client.protocol + ("ftps".equals(client.protocol) ? " (" + client.securityProtocol + ")" : "") + " user " + client.user + " logged on " + client.host + ":"
						+ client.port);
			}
			client.commandLine = true;
			BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
			String line = null;
			// The prompt shows the protocol and the current remote directory, e.g. #FTP:/home>.
			// Before connecting, pwd yields an empty string.
			System.out.print(client.getPrompt());
			while ((line = stdin.readLine()) != null) {
				if (line.equalsIgnoreCase("quit") || line.equalsIgnoreCase("exit") || line.equalsIgnoreCase("bye") || line.equalsIgnoreCase("q"))
					break;
				else if (line.equalsIgnoreCase("help") || line.equalsIgnoreCase("?"))
					help();
				else
					client.process(line);
				System.out.print(client.getPrompt());
			}
		}
		client.disconnect();
	}

	// Prints the interactive command summary.
	private static void help() {
		System.out.println("commands :");
		System.out.println("  rput <dir> : recursively puts files (creates remote dirs)");
		System.out.println("  mput <dir> : multiple put");
		System.out.println("  put < file> : sends file onto FTP server");
		System.out.println("  append < file> : sends file onto FTP server in append mode");
		System.out.println("  rget <dir> : recursively gets files (creates local dirs)");
		System.out.println("  get < file>");
		System.out.println("  rdel <dir> : recursively deletes files and directories");
		System.out.println("  del < file> : deletes file");
		System.out.println("  list commands : nls - list - ls - ll - dir - rlist");
		System.out.println("  other commands : pwd - cd <dir> - size < file> - date < file> - mkdir <dir> - rmdir <dir>");
	}

	// Splits 'local remote' at the first space after the local name, stripping one quote pair from
	// the remote part. A quoted local name may hold spaces: 'my file.txt' 'x y.txt' gives {my
	// file.txt, x y.txt}, and a.txt b.txt gives {a.txt, b.txt}. A string with no space after its
	// first character comes back whole with a null remote name.
	private static String[] mysplit(String file) {
		String remoteName = null;
		if (file.indexOf(' ') > 0) {
			if (file.startsWith("'")) {
				int sep = file.indexOf("'", 1);
				if (sep > 0) {
					remoteName = file.substring(sep + 1).trim();
					if (remoteName.startsWith("'"))
						remoteName = remoteName.substring(1);
					if (remoteName.endsWith("'"))
						remoteName = remoteName.substring(0, remoteName.length() - 1);
					file = file.substring(1, sep);
				}
			} else {
				int sep = file.indexOf(' ');
				remoteName = file.substring(sep + 1).trim();
				if (remoteName.startsWith("'"))
					remoteName = remoteName.substring(1);
				if (remoteName.endsWith("'"))
					remoteName = remoteName.substring(0, remoteName.length() - 1);
				file = file.substring(0, sep);
			}
		}
		String[] r = { file, remoteName };
		return r;
	}

	// Executes one order: either a bare keyword driven by the fields (file, liste, localDir,
	// remoteDir), or a keyword plus an argument. Most branches connect if needed. Only
	// FTPException is caught and printed, so an IOException such as a failed chdir propagates to
	// the caller.
	public void process(String order) throws Exception {
		try {
			long t = System.currentTimeMillis();
			// Bare 'rput' uses localDir; 'rput <dir>' is accepted only interactively and replaces
			// localDir.
			if ("rput".equals(order) || (order.startsWith("rput ") && commandLine)) {
				if (commandLine && order.startsWith("rput "))
					localDir = order.substring(5);
				if (!connected)
					connect();
				// Enters remoteDir, creating it on failure, then clears it so later orders in this
				// run do not change directory again.
				if (remoteDir != null) {
					try {
						chdir(remoteDir);
						if (verbose || human)
							System.out.println("Change dir to '" + pwd() + "'");
					} catch (IOException e) {
						mkdir(remoteDir);
						if (verbose || human)
							System.out.println("Directory '" + remoteDir + "' created.");
						chdir(remoteDir);
						if (verbose || human)
							System.out.println("Change dir to '" + pwd() + "'");
					}
					remoteDir = null;
				}
				// Without a local directory, the JVM working directory is sent.
				if (localDir == null)
					localDir = System.getProperty("user.dir");
				File dir = new File(localDir);
				multiplePut(dir, true);
				System.out.println(nb + " files transfered in " + (System.currentTimeMillis() - t) + " ms.");
			} else if ("mput".equals(order) || (order.startsWith("mput ") && commandLine)) {
				if (commandLine && order.startsWith("mput "))
					localDir = order.substring(5);
				if (!connected)
					connect();
				if (remoteDir != null) {
					try {
						chdir(remoteDir);
						if (verbose || human)
							System.out.println("Change dir to '" + pwd() + "'");
					} catch (IOException e) {
						mkdir(remoteDir);
						if (verbose || human)
							System.out.println("Directory '" + remoteDir + "' created.");
						chdir(remoteDir);
						if (verbose || human)
							System.out.println("Change dir to '" + pwd() + "'");
					}
					remoteDir = null;
				}
				if (localDir == null)
					localDir = System.getProperty("user.dir");
				File dir = new File(localDir);
				multiplePut(dir, false);
				System.out.println(nb + " files transfered in " + (System.currentTimeMillis() - t) + " ms.");
			} else if (("put".equals(order) && (file != null || liste.size() != 0)) || order.startsWith("put ")) {
				if (order.startsWith("put "))
					file = order.substring(4).trim();
				if (!connected)
					connect();
				if (remoteDir != null) {
					try {
						chdir(remoteDir);
						if (verbose || human)
							System.out.println("Change dir to '" + pwd() + "'");
					} catch (IOException e) {
						mkdir(remoteDir);
						if (verbose || human)
							System.out.println("Directory '" + remoteDir + "' created.");
						chdir(remoteDir);
						if (verbose || human)
							System.out.println("Change dir to '" + pwd() + "'");
					}
					remoteDir = null;
				}
				// -list entries take precedence over file and are stored under their own names.
				if (liste.size() != 0) {
					for (int i = 0; i < liste.size(); i++) {
						File f = new File((String) liste.get(i));
						long t0 = System.currentTimeMillis();
						if (ftpClient != null)
							ftpClient.put(f.getAbsolutePath(), f.getName());
						else if (ftpsClient != null)
							ftpsClient.put(f.getAbsolutePath(), f.getName());
						else if (sftpClient != null)
							sftpClient.put(f.getAbsolutePath(), f.getName());
						System.out.println("File '" + f.getName() + "' uploaded in " + (System.currentTimeMillis() - t0) + " ms.");
					}
				} else {
					String[] tab = mysplit(file);
					file = tab[0];
					String remoteName = tab[1];
					File f = new File(file);
					// An empty remote name falls back to the local file's name; for example, 'put
					// data/a.txt' uploads as a.txt.
					if (StringUtility.isEmpty(remoteName))
						remoteName = f.getName();
					long t0 = System.currentTimeMillis();
					if (ftpClient != null)
						ftpClient.put(f.getAbsolutePath(), remoteName);
					else if (ftpsClient != null)
						ftpsClient.put(f.getAbsolutePath(), remoteName);
					else if (sftpClient != null)
						sftpClient.put(f.getAbsolutePath(), remoteName);
					System.out.println("File '" + f.getName() + "' uploaded on server '" + remoteName + "' in " + (System.currentTimeMillis() - t0) + " ms.");
				}
			} else if (("append".equals(order) && (file != null || liste.size() != 0)) || order.startsWith("append ")) {
				// The argument is taken untrimmed, and the remote name is always the local file
				// name; mysplit is not applied.
				if (order.startsWith("append "))
					file = order.substring(7);
				if (!connected)
					connect();
				if (remoteDir != null) {
					try {
						chdir(remoteDir);
						if (verbose || human)
							System.out.println("Change dir to '" + pwd() + "'");
					} catch (IOException e) {
						mkdir(remoteDir);
						if (verbose || human)
							System.out.println("Directory '" + remoteDir + "' created.");
						chdir(remoteDir);
						if (verbose || human)
							System.out.println("Change dir to '" + pwd() + "'");
					}
					remoteDir = null;
				}
				if (liste.size() != 0) {
					for (int i = 0; i < liste.size(); i++) {
						File f = new File((String) liste.get(i));
						long t0 = System.currentTimeMillis();
						if (ftpClient != null)
							ftpClient.append(f.getAbsolutePath(), f.getName());
						else if (ftpsClient != null)
							ftpsClient.append(f.getAbsolutePath(), f.getName());
						else if (sftpClient != null)
							sftpClient.append(f.getAbsolutePath(), f.getName());
						System.out.println("File '" + f.getName() + "' uploaded in " + (System.currentTimeMillis() - t0) + " ms.");
					}
				} else {
					File f = new File(file);
					long t0 = System.currentTimeMillis();
					if (ftpClient != null)
						ftpClient.append(f.getAbsolutePath(), f.getName());
					else if (ftpsClient != null)
						ftpsClient.append(f.getAbsolutePath(), f.getName());
					else if (sftpClient != null)
						sftpClient.append(f.getAbsolutePath(), f.getName());
					System.out.println("File '" + f.getName() + "' uploaded in " + (System.currentTimeMillis() - t0) + " ms.");
				}
			} else if (("rget".equals(order) && remoteDir != null) || (order.startsWith("rget ") && commandLine)) {
				// Bare 'rget' needs remoteDir. localDir defaults to the remote directory name, and
				// recursiveGet nests the remote dir beneath it. Example: 'rget data' with no
				// localDir writes into data/data relative to the working directory.
				if (commandLine && order.startsWith("rget "))
					remoteDir = order.substring(5);
				if (!connected)
					connect();
				if (localDir == null)
					localDir = remoteDir;
				recursiveGet(localDir, remoteDir, true, filter);
				remoteDir = null;
				System.out.println(nb + " files downloaded in " + (System.currentTimeMillis() - t) + " ms.");
			} else if (("get".equals(order) && (file != null || liste.size() != 0)) || order.startsWith("get ")) {
				if (order.startsWith("get "))
					file = order.substring(4).trim();
				if (!connected)
					connect();
				// Unlike put, get enters remoteDir without creating it.
				if (remoteDir != null) {
					chdir(remoteDir);
					if (verbose || human)
						System.out.println("Change dir to '" + pwd() + "'");
					remoteDir = null;
				}
				if (liste.size() != 0) {
					for (int i = 0; i < liste.size(); i++) {
						File f = new File((String) liste.get(i));
						long t0 = System.currentTimeMillis();
						if (ftpClient != null)
							ftpClient.get(f.getAbsolutePath(), f.getName());
						else if (ftpsClient != null)
							ftpsClient.get(f.getAbsolutePath(), f.getName());
						else if (sftpClient != null)
							sftpClient.get(f.getAbsolutePath(), f.getName(), false);
						System.out.println("File '" + f.getName() + "' downloaded in " + (System.currentTimeMillis() - t0) + " ms.");
					}
				} else {
					// The local path is the order's path resolved against the JVM working
					// directory, and the same string is the remote name; for example, 'get
					// in/a.txt' fetches in/a.txt into ./in/a.txt.
					File f = new File(file);
					long t0 = System.currentTimeMillis();
					if (ftpClient != null)
						ftpClient.get(f.getAbsolutePath(), file);
					else if (ftpsClient != null)
						ftpsClient.get(f.getAbsolutePath(), file);
					else if (sftpClient != null)
						sftpClient.get(f.getAbsolutePath(), file, false);
					System.out.println("File '" + f.getName() + "' downloaded in " + (System.currentTimeMillis() - t0) + " ms.");
				}
			} else if ("list".equals(order) || "ll".equals(order)) {
				if (!connected)
					connect();
				if (remoteDir != null) {
					chdir(remoteDir);
					if (verbose || human)
						System.out.println("Change dir to '" + pwd() + "'");
					remoteDir = null;
				}
				String[] list = null;
				if (ftpClient != null)
					list = ftpClient.dir(null, false);
				else if (ftpsClient != null)
					list = ftpsClient.dir(null, false);
				else if (sftpClient != null)
					list = sftpClient.dir(null, false);
				// Column width derives from the longest name: nbcol = 80 / max and length = 80 /
				// nbcol. Example: a longest name of 12 gives nbcol 6 and length 13, so names are
				// padded to 13 characters before an 8-wide size.
				if (list != null && list.length > 0) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
					SimpleDateFormat sdf2 = new SimpleDateFormat("E dd MMM yyyy HH:mm:ss");
					int max = 0;
					for (int i = 0; i < list.length; i++) {
						if (list[i].length() > max)
							max = list[i].length();
					}
					int nbcol = 80 / max;
					int length = 80 / nbcol;
					for (int i = 0; i < list.length; i++) {
						if (list[i].equals(".") || list[i].equals(".."))
							continue;
						// Size -1 marks a directory, shown as <dir> without a date. Files get
						// their 14-digit time reformatted, keeping the raw text if parsing fails.
						long size = size(list[i]);
						String taille = "" + size;
						if (size == -1)
							taille = "<dir>";
						while (taille.length() < 8)
							taille = " " + taille;
						String time = "";
						if (size != -1) {
							time = time(list[i]);
							try {
								Date d = sdf.parse(time);
								time = sdf2.format(d);
							} catch (Exception e) {
							}
						}
						System.out.print(list[i]);
						for (int k = list[i].length(); k < length; k++)
							System.out.print(" ");
						System.out.println(taille + " " + time);
					}
				}
			} else if ("nls".equals(order)) {
				if (!connected)
					connect();
				if (remoteDir != null) {
					chdir(remoteDir);
					if (verbose || human)
						System.out.println("Change dir to '" + pwd() + "'");
					remoteDir = null;
				}
				String[] list = null;
				if (ftpClient != null)
					list = ftpClient.dir(null, false);
				else if (ftpsClient != null)
					list = ftpsClient.dir(null, false);
				else if (sftpClient != null)
					list = sftpClient.dir(null, false);
				// The printed count includes any '.' and '..' entries the server lists.
				System.out.println(list.length + " files on server in dir '" + pwd() + "'");
			} else if ("ls".equals(order) || "dir".equals(order)) {
				if (!connected)
					connect();
				if (remoteDir != null) {
					chdir(remoteDir);
					if (verbose || human)
						System.out.println("Change dir to '" + pwd() + "'");
					remoteDir = null;
				}
				// 'ls' asks the client for the short listing and 'dir' for the full one.
				String[] list = null;
				if (ftpClient != null)
					list = ftpClient.dir(null, !"ls".equals(order));
				else if (ftpsClient != null)
					list = ftpsClient.dir(null, !"ls".equals(order));
				else if (sftpClient != null)
					list = sftpClient.dir(null, !"ls".equals(order));
				if (list != null && list.length > 0) {
					for (int i = 0, j = 0; i < list.length; i++, j++) {
						System.out.println(list[i]);
					}
				}
				System.out.println(list.length + " files on server");
			} else if ("tx".equals(order)) {
				// detailedDir changes into the directory, or into '.' when remoteDir is null.
				// Names are padded to the longest so the date and size columns line up.
				String dir = ".";
				if (remoteDir != null)
					dir = remoteDir;
				TxFile[] list = detailedDir(dir);
				if (list != null && list.length > 0) {
					int max = 0;
					for (int i = 0, j = 0; i < list.length; i++, j++) {
						if (list[i].getName().length() > max)
							max = list[i].getName().length();
					}
					for (int i = 0, j = 0; i < list.length; i++, j++) {
						String n = list[i].getName();
						while (n.length() < max)
							n = n + " ";
						System.out.println(n + " - " + list[i].getHumanRemoteDate() + " - " + list[i].getHumanSize());
					}
				}
			} else if ("rlist".equals(order) && remoteDir != null) {
				if (!connected)
					connect();
				// Runs only when remoteDir is set; prints the tree below it with sizes.
				recursiveList(remoteDir);
			} else if (("del".equals(order) && file != null) || (order.startsWith("del ") && commandLine)) {
				if (commandLine && order.startsWith("del "))
					file = order.substring(4);
				if (!connected)
					connect();
				if (remoteDir != null) {
					chdir(remoteDir);
					if (verbose || human)
						System.out.println("Change dir to '" + pwd() + "'");
					remoteDir = null;
				}
				delete(file);
				System.out.println(file + " deleted");
			} else if (("rdel".equals(order) && remoteDir != null) || (order.startsWith("rdel ") && commandLine)) {
				if (commandLine && order.startsWith("rdel "))
					remoteDir = order.substring(5);
				if (!connected)
					connect();
				// recursiveDelete removes the directory itself as well as its contents.
				recursiveDelete(remoteDir, true);
				remoteDir = null;
				System.out.println(nb + " file deleted in " + (System.currentTimeMillis() - t) + " ms.");
			} else if ("pwd".equals(order)) {
				if (!connected)
					connect();
				System.out.println("Remote directory is " + pwd());
			} else if (order.startsWith("cd ")) {
				if (!connected)
					connect();
				chdir(order.substring(3));
			} else if (order.startsWith("rename ")) {
				if (!connected)
					connect();
				// The first two tokens after the keyword give the source and the target.
				StringParser sp = new StringParser(order.substring(7));
				String from = sp.nextToken();
				String to = sp.nextToken();
				rename(from, to);
			} else if (order.startsWith("size ")) {
				if (!connected)
					connect();
				// For size, date, mdtm, exists and mkdir, the argument after the keyword is used
				// untrimmed.
				System.out.println("size=" + size(order.substring(5)));
			} else if (order.startsWith("date ") || order.startsWith("mdtm ")) {
				if (!connected)
					connect();
				System.out.println("date=" + time(order.substring(5)));
			} else if (order.startsWith("exists ")) {
				if (!connected)
					connect();
				String fname = order.substring(7);
				System.out.println("exists " + fname + " = " + exists(fname));
			} else if (order.startsWith("mkdir ")) {
				if (!connected)
					connect();
				mkdir(order.substring(6));
				System.out.println("Remote directory " + order.substring(6) + " created");
			} else if (("rmdir".equals(order) && file != null) || (order.startsWith("rmdir ") && commandLine)) {
				if (commandLine && order.startsWith("rmdir "))
					file = order.substring(6);
				if (!connected)
					connect();
				if (remoteDir != null) {
					chdir(remoteDir);
					if (verbose || human)
						System.out.println("Change dir to '" + pwd() + "'");
					remoteDir = null;
				}
				rmdir(file);
				System.out.println("Remote directory " + file + " removed");
			} else if ("syst".equals(order)) {
				// SYST is queried only over plain FTP; the URL line is printed for every protocol.
				if (ftpClient != null)
					System.out.println("Remote system is '" + ftpClient.system() + "'");
				System.out.println("URL : " + toUrl());
			} else if (order.startsWith("user ")) {
				// user, pass and host only update fields; they take effect at the next connect or
				// 'open'.
				user = order.substring(5);
			} else if (order.startsWith("pass ")) {
				password = order.substring(5);
			} else if (order.startsWith("host ")) {
				host = order.substring(5);
			} else if ("open".equals(order)) {
				// open always builds a fresh client, even when already connected.
				connect();
			} else if ("-help".equals(order) || "-?".equals(order)) {
				syntax();
			} else {
				System.out.println(order + ": command not supported");
			}
		} catch (FTPException ftpEx) {
			System.err.println("FTP error: " + ftpEx.getMessage());
			if (debug)
				ftpEx.printStackTrace();
		}
	}

	// Builds the client for protocol, applies its settings, logs in and marks the session
	// connected; any other protocol value leaves no client and connected false. After login it
	// records homeDir, may enter remoteDir (creating it only with createDirectory), and sends the
	// site command if one is set. FTPException becomes an IOException carrying only its message.
	public void connect() throws IOException {
		if (verbose)
			System.err.println("FTP connect : " + toString());
		if ("ftp".equalsIgnoreCase(protocol)) {
			try {
				if (port == 0)
					port = 21;
				String plus = "";
				ftpClient = new FTPClient();
				ftpClient.setHuman(human);
				ftpClient.setLaconicLog(laconicLog);
				// Options, proxy and charset parameters are set before init receives the host and
				// port.
				ftpClient.setParameter("options", options);
				if (!StringUtility.isEmpty(proxyHost)) {
					ftpClient.setParameter("proxyHost", proxyHost);
					ftpClient.setParameter("proxyPort", "" + proxyPort);
					ftpClient.setParameter("proxyType", proxyType);
					ftpClient.setParameter("proxyUser", proxyUser);
					ftpClient.setParameter("proxyPassword", proxyPassword);
					StringBuilder sb = new StringBuilder(" thru ");
					sb.append(proxyType).append(" proxy ");
					if (!StringUtility.isEmpty(proxyUser))
						sb.append(proxyUser).append(":").append(StringUtility.hidePassword(proxyPassword)).append("@");
					sb.append(proxyHost).append(":").append(proxyPort);
					plus = sb.toString();
				}
				ftpClient.setParameter("charset", charset);
				ftpClient.init(host, port, debugWriter, timeout, debug);
				if (verbose) {
					System.out.println("Connected on " + user + "@" + host + ":" + port + plus);
					ftpClient.setVerbose(verbose);
				}
				ftpClient.login(user, password);
				if ("ACTIVE".equalsIgnoreCase(mode) || "ACT".equalsIgnoreCase(mode))
					ftpClient.setConnectMode(FTPConnectMode.ACTIVE);
				else
					ftpClient.setConnectMode(FTPConnectMode.PASV);
				if ("ascii".equalsIgnoreCase(type))
					ftpClient.setType(FTPTransferType.ASCII);
				else
					ftpClient.setType(FTPTransferType.BINARY);
				connected = true;
				homeDir = pwd();
				// Only plain FTP without a cmd enters remoteDir here, remembers it as connectDir
				// and clears remoteDir; with a cmd, process handles the directory instead. A
				// reconnect without remoteDir returns to connectDir.
				if (cmd == null && remoteDir != null && remoteDir.length() > 0) {
					try {
						chdir(remoteDir);
					} catch (IOException e) {
						if (!createDirectory)
							throw e;
						mkdir(remoteDir);
						chdir(remoteDir);
					}
					connectDir = remoteDir;
					if (verbose) {
						System.out.println("Change dir to '" + pwd() + "'");
					}
					remoteDir = null;
				} else {
					if (cmd == null && connectDir != null) {
						chdir(connectDir);
						if (verbose) {
							System.out.println("Change dir to '" + pwd() + "'");
						}
					}
				}
				// Response debugging and the SITE command come last, after the directory change.
				ftpClient.debugResponses(debug);
				if (!StringUtility.isEmpty(site))
					ftpClient.site(site);
			} catch (FTPException e) {
				if (verbose || debug) {
					e.printStackTrace();
					System.err.println("---------------------------------------------");
				}
				throw new IOException(e.getMessage());
			}
		} else if ("ftps".equalsIgnoreCase(protocol) || "ftpa".equalsIgnoreCase(protocol)) {
			try {
				if (port == 0)
					port = 21;
				ftpsClient = new FTPSWrapper();
				// 'ftpa' uses the same wrapper but skips every TLS setting and passes 'ftp' as its
				// protocol.
				if ("ftps".equals(protocol)) {
					// A keystore or truststore of '-' means none: the file is dropped, and the
					// trust manager defaults to 'all' if it is not set.
					if ("-".equals(keystoreFile)) {
						if (StringUtility.isEmpty(trustManager))
							trustManager = "all";
						keystoreFile = null;
					}
					if (keystoreFile != null)
						ftpsClient.setKeystoreFile(keystoreFile);
					if (keystorePass != null)
						ftpsClient.setKeystorePass(keystorePass);
					if ("-".equals(truststoreFile)) {
						if (StringUtility.isEmpty(trustManager))
							trustManager = "all";
						truststoreFile = null;
					}
					if (truststoreFile != null)
						ftpsClient.setTruststoreFile(truststoreFile);
					if (truststorePass != null)
						ftpsClient.setTruststorePass(truststorePass);
					ftpsClient.setParameter("trustManager", trustManager);
					ftpsClient.setImplicitSecurityMode(implicit);
					ftpsClient.setParameter("forceProtP", "" + forceProtP);
					ftpsClient.setParameter("reuseTlsSession", "" + reuseTlsSession);
					ftpsClient.setParameter("sslSessionCacheSize", "" + sslSessionCacheSize);
				}
				ftpsClient.setParameter("options", options);
				String plus = "";
				if (!StringUtility.isEmpty(proxyHost)) {
					ftpsClient.setParameter("proxyHost", proxyHost);
					ftpsClient.setParameter("proxyPort", "" + proxyPort);
					ftpsClient.setParameter("proxyType", proxyType);
					ftpsClient.setParameter("proxyUser", proxyUser);
					ftpsClient.setParameter("proxyPassword", proxyPassword);
					plus = " thru " + proxyType + " proxy " + proxyHost + ":" + proxyPort;
				}
				String secproto = securityProtocol;
				if ("ftpa".equals(protocol))
					secproto = "ftp";
				ftpsClient.setProtocol(secproto);
				// Mode and type are applied before init and again after login. The pre-init mode
				// check recognises only 'active'; the post-login one also accepts 'ACT'.
				if ("active".equalsIgnoreCase(mode))
					ftpsClient.setConnectMode(FTPConnectMode.ACTIVE);
				else
					ftpsClient.setConnectMode(FTPConnectMode.PASV);
				if ("ascii".equalsIgnoreCase(type))
					ftpsClient.setType(FTPTransferType.ASCII);
				else
					ftpsClient.setType(FTPTransferType.BINARY);
				ftpsClient.init(host, port, debugWriter, timeout, debug);
				if (verbose)
					System.out.println(sdf.format(new Date()) + " : init done on " + host + ":" + port + " implicit=" + implicit + " to=" + timeout + plus);
				ftpsClient.login(user, password);
				if (verbose)
					System.out.println("logged.");
				if ("active".equalsIgnoreCase(mode) || "ACT".equalsIgnoreCase(mode))
					ftpsClient.setConnectMode(FTPConnectMode.ACTIVE);
				else
					ftpsClient.setConnectMode(FTPConnectMode.PASV);
				if ("ascii".equalsIgnoreCase(type))
					ftpsClient.setType(FTPTransferType.ASCII);
				else
					ftpsClient.setType(FTPTransferType.BINARY);
				connected = true;
				homeDir = pwd();
				// Unlike plain FTP, the FTPS and SFTP branches enter remoteDir whether or not cmd
				// is set, and neither clears remoteDir nor uses connectDir.
				if (remoteDir != null && remoteDir.length() > 0) {
					try {
						chdir(remoteDir);
					} catch (IOException e) {
						if (!createDirectory)
							throw e;
						mkdir(remoteDir);
						chdir(remoteDir);
					}
				}
				if (!StringUtility.isEmpty(site))
					ftpsClient.site(site);
			} catch (FTPException e) {
				if (verbose || debug) {
					e.printStackTrace();
					System.err.println("---------------------------------------------");
				}
				throw new IOException(e.getMessage());
			}
		} else if ("sftp".equalsIgnoreCase(protocol)) {
			try {
				// Port 0 becomes 22 for SFTP.
				if (port == 0)
					port = 22;
				sftpClient = new SFTPClient();
				sftpClient.setParameter("options", options);
				// keystoreFile names the private key unless it is '-'; keystorePass is always
				// passed as its passphrase, possibly null. init receives verbose where the other
				// clients receive debug.
				if (!"-".equals(getKeystoreFile()))
					sftpClient.setPrivatekey(getKeystoreFile());
				sftpClient.setPassphrase(getKeystorePass());
				sftpClient.init(host, port, debugWriter, timeout, verbose);
				if (verbose)
					System.out.println("init done on " + host + ":" + port);
				sftpClient.login(user, password);
				if (verbose)
					System.out.println("logged.");
				connected = true;
				homeDir = pwd();
				if (remoteDir != null && remoteDir.length() > 0) {
					try {
						chdir(remoteDir);
					} catch (IOException e) {
						if (!createDirectory)
							throw e;
						mkdir(remoteDir);
						chdir(remoteDir);
					}
				}
				if (!StringUtility.isEmpty(site))
					sftpClient.site(site);
			} catch (FTPException e) {
				if (verbose || debug) {
					e.printStackTrace();
					System.err.println("---------------------------------------------");
				}
				throw new IOException(e.getMessage());
			}
		}
	}

	public void disconnect() throws Exception {
		disconnect(false);
	}

	// Sends quit only when connected, but always drops the clients and gateway state; full also
	// forgets connectDir. remoteDir, nb and the other settings survive, so the same object can
	// connect again.
	public void disconnect(boolean full) throws Exception {
		if (connected) {
			if (ftpClient != null)
				ftpClient.quit();
			else if (ftpsClient != null)
				ftpsClient.quit();
			else if (sftpClient != null)
				sftpClient.quit();
			connected = false;
		}
		if (full)
			connectDir = null;
		ftpClient = null;
		ftpsClient = null;
		sftpClient = null;
		gwDiscard = false;
		gwRemoteDir = null;
		gwLocalDir = null;
	}

	// Uploads each regular file of dir into the current remote directory in case-insensitive name
	// order, running post-commands and counting each. When recursive, each subdirectory is entered
	// (created if chdir fails), walked, and left with '..', so the remote tree mirrors the local
	// one. A null listing, for a missing or unreadable dir, sends nothing.
	private void multiplePut(File dir, boolean recursive) throws IOException, FTPException {
		File[] list = dir.listFiles();
		if (list != null)
			Arrays.sort(list, this);
		for (int i = 0; list != null && i < list.length; i++) {
			if (list[i].getName().equals(".") || list[i].getName().equals(".."))
				continue;
			if (list[i].isFile()) {
				File f = new File(dir, list[i].getName());
				if (ftpClient != null)
					ftpClient.put(f.getAbsolutePath(), list[i].getName());
				else if (ftpsClient != null)
					ftpsClient.put(f.getAbsolutePath(), list[i].getName());
				else if (sftpClient != null)
					sftpClient.put(f.getAbsolutePath(), list[i].getName());
				processPostCommand(f);
				nb++;
				if (verbose)
					System.out.println("File '" + f.getName() + "' sent.");
			} else if (list[i].isDirectory() && recursive) {
				try {
					chdir(list[i].getName());
					if (verbose)
						System.out.println("Change dir to '" + pwd() + "'");
				} catch (IOException e) {
					mkdir(list[i].getName());
					if (verbose)
						System.out.println("Directory '" + list[i].getName() + "' created.");
					chdir(list[i].getName());
					if (verbose)
						System.out.println("Change dir to '" + pwd() + "'");
				}
				multiplePut(list[i], recursive);
				chdir("..");
				if (verbose)
					System.out.println("Back to dir '" + pwd() + "'");
			}
		}
	}

	// Runs the comma-separated post-commands for a file just uploaded. Tokens are not trimmed, so
	// a space after a comma turns the next command into a SITE command. '%f' becomes the file
	// name, or, for empty and noempty, the name without its last extension. Exceptions are printed
	// and swallowed, skipping the remaining commands without failing the upload. gwDiscard deletes
	// the local file afterwards only if every command succeeded.
	void processPostCommand(File f) {
		try {
			if (postCommand != null && postCommand.length() != 0) {
				StringTokenizer pc = new StringTokenizer(postCommand, ",");
				while (pc.hasMoreTokens()) {
					String cmd = pc.nextToken();
					// Example: 'rename %f done/%f' after sending a.csv renames a.csv to
					// done/a.csv.
					if (cmd.startsWith("rename ")) {
						StringTokenizer st = new StringTokenizer(cmd.substring(7));
						String from = st.nextToken();
						from = from.replace("%f", f.getName());
						String to = st.nextToken();
						to = to.replace("%f", f.getName());
						rename(from, to);
					} else if (cmd.startsWith("delete ")) {
						StringTokenizer st = new StringTokenizer(cmd.substring(7));
						while (st.hasMoreTokens()) {
							String todel = st.nextToken();
							todel = todel.replace("%f", f.getName());
							delete(todel);
						}
					} else if (cmd.equals("ldelete")) {
						f.delete();
					} else if (cmd.startsWith("empty ")) {
						// Example: after data.csv, 'empty %f.ok' uploads a zero-byte data.ok.
						StringTokenizer st = new StringTokenizer(cmd.substring(6));
						String fichierVide = f.getName();
						int dot = fichierVide.lastIndexOf('.');
						if (dot != -1)
							fichierVide = fichierVide.substring(0, dot);
						String emptyFile = st.nextToken();
						emptyFile = emptyFile.replace("%f", fichierVide);
						byte[] vide = new byte[0];
						if (ftpClient != null)
							ftpClient.put(vide, emptyFile);
						else if (ftpsClient != null)
							ftpsClient.put(vide, emptyFile);
						else if (sftpClient != null)
							sftpClient.put(vide, emptyFile);
					} else if (cmd.startsWith("noempty ")) {
						StringTokenizer st = new StringTokenizer(cmd.substring(8));
						String fichierPasVide = f.getName();
						int dot = fichierPasVide.lastIndexOf('.');
						if (dot != -1)
							fichierPasVide = fichierPasVide.substring(0, dot);
						// content is a single token, sent as bytes in the platform charset.
						String noEmptyFile = st.nextToken();
						noEmptyFile = noEmptyFile.replace("%f", fichierPasVide);
						String content = st.nextToken();
						byte[] pasvide = content.getBytes();
						if (ftpClient != null)
							ftpClient.put(pasvide, noEmptyFile);
						else if (ftpsClient != null)
							ftpsClient.put(pasvide, noEmptyFile);
						else if (sftpClient != null)
							sftpClient.put(pasvide, noEmptyFile);
					} else if (cmd.startsWith("class ")) {
						// Loads the class by name, which must implement GatewayWriteComplete. Its
						// properties are set from name=value tokens, with values passed through
						// StringUtility.escape, and it then receives the active client and the
						// file name.
						StringTokenizer st = new StringTokenizer(cmd.substring(6));
						String className = st.nextToken();
						GatewayWriteComplete wc = (GatewayWriteComplete) Class.forName(className).newInstance();
						Properties prop = new Properties();
						while (st.hasMoreTokens()) {
							String x = st.nextToken();
							int pos;
							if ((pos = x.indexOf('=')) != -1) {
								String name = x.substring(0, pos).trim();
								String value = StringUtility.escape(x.substring(pos + 1)).trim();
								prop.put(name, value);
							}
						}
						BeanProperties.setProperties(prop, wc, false);
						if (ftpClient != null)
							wc.writeCompleted(ftpClient, f.getName());
						else if (ftpsClient != null)
							wc.writeCompleted(ftpsClient, f.getName());
						if (sftpClient != null)
							wc.writeCompleted(sftpClient, f.getName());
					} else {
						// Anything else is sent as a SITE command after substituting %f.
						cmd = cmd.replace("%f", f.getName());
						if (ftpClient != null)
							ftpClient.site(cmd);
						else if (ftpsClient != null)
							ftpsClient.site(cmd);
						else if (sftpClient != null)
							sftpClient.site(cmd);
					}
				}
			}
			if (gwDiscard)
				f.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Deletes the contents of dir, descending into subdirectories when recursive, then removes dir
	// unless it is '.', and finally returns to the starting directory. Entries with size 0 or more
	// are files; -1 marks a directory. Sizes come from the client directly, so unlike size() this
	// does not move back to remoteDir during the walk.
	private void recursiveDelete(String dir, boolean recursive) throws FTPException, IOException {
		String orig = pwd();
		chdir(dir);
		String here = pwd();
		if (verbose)
			System.out.println("Change dir to '" + here + "'");
		String[] list = null;
		if (ftpClient != null)
			list = ftpClient.dir(null, false);
		else if (ftpsClient != null)
			list = ftpsClient.dir(null, false);
		else if (sftpClient != null)
			list = sftpClient.dir(null, false);
		for (int i = 0; list != null && i < list.length; i++) {
			if (list[i].equals(".") || list[i].equals(".."))
				continue;
			long size = ftpClient != null ? ftpClient.size(list[i]) : ftpsClient != null ? ftpsClient.size(list[i]) : sftpClient.size(list[i]);
			if (verbose)
				System.out.println("File '" + list[i] + "' : size=" + size);
			if (size >= 0) {
				delete(list[i]);
				nb++;
				if (verbose)
					System.out.println("File '" + list[i] + "' deleted.");
			} else if (size == -1 && recursive) {
				recursiveDelete(list[i], recursive);
				chdir(here);
				if (verbose) {
					String s = pwd();
					System.out.println("Back to dir '" + s + "'");
				}
			}
		}
		if (!".".equals(dir))
			rmdir(here);
		chdir(orig);
	}

	// Copies remote dir into local/dir, creating local directories as it goes, and walks
	// subdirectories when recursive. Example: local /tmp/out, dir in, remote in/sub/a.txt: d is
	// /tmp/out/in, the recursion uses it as the base for sub, and a.txt lands in
	// /tmp/out/in/sub/a.txt. The filter applies only to files; directories are always entered.
	private void recursiveGet(String local, String dir, boolean recursive, String filter) throws FTPException, IOException {
		chdir(dir);
		File baseDir = new File(local);
		File d = new File(baseDir, dir);
		d.mkdirs();
		String here = pwd();
		if (verbose)
			System.out.println("Change dir to '" + here + "'");
		String[] list = null;
		if (ftpClient != null)
			list = ftpClient.dir(null, false);
		else if (ftpsClient != null)
			list = ftpsClient.dir(null, false);
		else if (sftpClient != null)
			list = sftpClient.dir(null, false);
		Pattern pattern = null;
		if (!StringUtility.isEmpty(filter)) {
			pattern = StringUtility.getPattern(filter);
		}
		for (int i = 0; list != null && i < list.length; i++) {
			if (list[i].equals(".") || list[i].equals(".."))
				continue;
			// Listing names that would resolve outside d, such as ../x or an absolute path, are
			// skipped before any transfer.
			if (!isInside(d, new File(d, list[i]))) {
				if (verbose)
					System.out.println("File '" + list[i] + "' skipped: outside of '" + d.getAbsolutePath() + "'");
				continue;
			}
			long size = size(list[i]);
			if (verbose)
				System.out.println("File '" + list[i] + "' : size=" + size);
			if (size >= 0) {
				if (pattern != null) {
					// find() accepts a match anywhere in the name.
					Matcher pm = pattern.matcher(list[i]);
					boolean b = pm.find();
					if (verbose)
						System.out.println("file '" + list[i] + "' " + (b ? "matches" : "does not match") + " filter");
					if (!b)
						continue;
				}
				File f = new File(d, list[i]);
				if (ftpClient != null)
					ftpClient.get(f.getAbsolutePath(), list[i]);
				else if (ftpsClient != null)
					ftpsClient.get(f.getAbsolutePath(), list[i]);
				else if (sftpClient != null)
					sftpClient.get(f.getAbsolutePath(), list[i], false);
				nb++;
				if (verbose)
					System.out.println("File '" + list[i] + "' downloaded.");
			} else if (size == -1 && recursive) {
				recursiveGet(d.getAbsolutePath(), list[i], recursive, filter);
				// After the recursive call the session is in the subdirectory, so '..' returns to
				// this level.
				chdir("..");
				if (verbose) {
					String s = pwd();
					System.out.println("Back to dir '" + s + "'");
				}
			}
		}
	}

	// Compares canonical paths. The trailing separator keeps a sibling such as /out/in2 from
	// counting as inside /out/in. Example: for dir /out/in, child ../x resolves to /out/x and
	// returns false.
	private static boolean isInside(File dir, File child) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		return child.getCanonicalPath().startsWith(base);
	}

	// Prints every entry under dir with its size or <dir>, recursing into directories and
	// returning with '..'.
	private void recursiveList(String dir) throws Exception {
		chdir(dir);
		String here = pwd();
		System.out.println("Change dir to '" + here + "'");
		String[] list = null;
		if (ftpClient != null)
			list = ftpClient.dir(null, false);
		else if (ftpsClient != null)
			list = ftpsClient.dir(null, false);
		else if (sftpClient != null)
			list = sftpClient.dir(null, false);
		for (int i = 0; list != null && i < list.length; i++) {
			if (list[i].equals(".") || list[i].equals(".."))
				continue;
			long size = size(list[i]);
			System.out.print(list[i] + "\t\t");
			System.out.println(size == -1 ? "<dir>" : size + " bytes");
			if (size == -1) {
				recursiveList(list[i]);
				chdir("..");
			}
		}
	}

	// Orders Files by name ignoring case, and anything else by its toString; for example, b.txt
	// sorts after A.txt.
	public int compare(Object o1, Object o2) {
		if (o1 instanceof File && o2 instanceof File) {
			return ((File) o1).getName().compareToIgnoreCase(((File) o2).getName());
		} else
			return o1.toString().compareToIgnoreCase(o2.toString());
	}

	private String getPrompt() throws FTPException {
		return new StringBuilder("#").append(protocol.toUpperCase()).append(":").append(pwd()).append(">").toString();
	}

	// Returns an empty string when no client exists or the client returns null, so comparisons
	// with remoteDir never meet null.
	public String pwd() throws FTPException {
		String here = "";
		if (ftpClient != null)
			here = ftpClient.pwd();
		else if (ftpsClient != null)
			here = ftpsClient.pwd();
		else if (sftpClient != null)
			here = sftpClient.pwd();
		if (here == null)
			here = "";
		return here;
	}

	public String toUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(securityProtocol.toLowerCase()).append("://");
		if (!StringUtility.isEmpty(user) && !StringUtility.isEmpty(password))
			sb.append("{base64}").append(Base64Coder.encode(user + ":" + password)).append("@");
		else if (!StringUtility.isEmpty(user))
			sb.append(user).append("@");
		sb.append(host).append(":").append(port).append("/");
		sb.append("cnx-mode=").append(mode);
		sb.append(";tx-mode=").append(type);
		if ("tls".equalsIgnoreCase(securityProtocol) || "ssl".equalsIgnoreCase(securityProtocol)) {
			sb.append(";implicit=").append(implicit);
			sb.append(";force-protp=").append(forceProtP);
			sb.append(";reuse-tls-session=").append(reuseTlsSession);
			if (!StringUtility.isEmpty(trustManager))
				sb.append(";trust-manager=").append(trustManager);
		}
		return sb.toString();
	}

	// Lists the bean properties one per line under a header, in no fixed order. The key test is
	// case-insensitive, so any key containing 'pass', such as keystorePass or proxyPassword, is
	// masked too.
	public String toString() {
		Properties p = BeanProperties.getProperties(this, true);
		StringBuilder sb = new StringBuilder("# Ftp properties");
		sb.append(System.getProperty("line.separator"));
		Enumeration en = p.propertyNames();
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			String value = p.getProperty(key);
			// passwords are masked so they never reach the logs
			if (value != null && key.toLowerCase().indexOf("pass") >= 0)
				value = StringUtility.hidePassword(value);
			sb.append(key).append("=").append(value).append(System.getProperty("line.separator"));
		}
		sb.append(System.getProperty("line.separator"));
		return sb.toString();
	}

	public boolean isConnected() {
		return connected;
	}

	public String getOptions() {
		return options;
	}

	public void setOptions(String options) {
		this.options = options;
	}

	// Copies each key present in the merged job data map into the matching setting, leaving absent
	// ones at their current values. It then forces human off and runs connect, process(cmd) and
	// disconnect. Because cmd is normally set, a plain-FTP connect leaves remoteDir for process to
	// enter. Any failure is wrapped in JobExecutionException, with the stack printed in debug
	// mode.
	public void execute(JobExecutionContext context) throws JobExecutionException {
		try {
			JobDataMap jdm = context.getMergedJobDataMap();
			if (jdm.get("protocol") != null)
				this.setProtocol(jdm.getString("protocol"));
			if (jdm.get("host") != null)
				this.setHost(jdm.getString("host"));
			if (jdm.get("port") != null)
				this.setPort(jdm.getInt("port"));
			if (jdm.get("user") != null)
				this.setUser(jdm.getString("user"));
			if (jdm.get("password") != null)
				this.setPassword(jdm.getString("password"));
			if (jdm.get("remoteDir") != null)
				this.setRemoteDir(jdm.getString("remoteDir"));
			if (jdm.get("mode") != null)
				this.setMode(jdm.getString("mode"));
			if (jdm.get("type") != null)
				this.setType(jdm.getString("type"));
			if (jdm.get("filter") != null)
				this.setFilter(jdm.getString("filter"));
			if (jdm.get("cmd") != null)
				this.setCmd(jdm.getString("cmd"));
			if (jdm.get("file") != null)
				this.setFile(jdm.getString("file"));
			if (jdm.get("site") != null)
				this.setSite(jdm.getString("site"));
			if (jdm.get("debug") != null)
				this.setDebug(jdm.getBoolean("debug"));
			if (jdm.get("as400") != null)
				this.setAs400(jdm.getBoolean("as400"));
			if (jdm.get("charset") != null)
				this.setCharset(jdm.getString("charset"));
			if (jdm.get("verbose") != null)
				this.setVerbose(jdm.getBoolean("verbose"));
			if (jdm.get("postCommand") != null)
				this.setPostCommand(jdm.getString("postCommand"));
			if (jdm.get("timeout") != null)
				this.setTimeout(jdm.getInt("timeout"));
			if (jdm.get("implicit") != null)
				this.setImplicit(jdm.getBoolean("implicit"));
			if (jdm.get("securityProtocol") != null)
				this.setSecurityProtocol(jdm.getString("securityProtocol"));
			if (jdm.get("forceProtP") != null)
				this.setForceProtP(jdm.getBoolean("forceProtP"));
			if (jdm.get("reuseTlsSession") != null)
				this.setReuseTlsSession(jdm.getBoolean("reuseTlsSession"));
			if (jdm.get("sslSessionCacheSize") != null)
				this.setSslSessionCacheSize(jdm.getInt("sslSessionCacheSize"));
			if (jdm.get("trustManager") != null)
				this.setTrustManager(jdm.getString("trustManager"));
			if (jdm.get("keystoreFile") != null)
				this.setKeystoreFile(jdm.getString("keystoreFile"));
			if (jdm.get("keystorePass") != null)
				this.setKeystorePass(jdm.getString("keystorePass"));
			if (jdm.get("truststoreFile") != null)
				this.setTruststoreFile(jdm.getString("truststoreFile"));
			if (jdm.get("truststorePass") != null)
				this.setTruststorePass(jdm.getString("truststorePass"));
			if (jdm.get("alias") != null)
				this.setAlias(jdm.getString("alias"));
			if (jdm.get("options") != null)
				this.setOptions(jdm.getString("options"));
			if (jdm.get("remoteFile") != null)
				this.setRemoteFile(jdm.getString("remoteFile"));
			if (jdm.get("createDirectory") != null)
				this.setCreateDirectory(jdm.getBoolean("createDirectory"));
			if (jdm.get("proxyHost") != null)
				this.setProxyHost(jdm.getString("proxyHost"));
			if (jdm.get("proxyPort") != null)
				this.setProxyPort(jdm.getInt("proxyPort"));
			if (jdm.get("proxyType") != null)
				this.setProxyType(jdm.getString("proxyType"));
			if (jdm.get("proxyUser") != null)
				this.setProxyUser(jdm.getString("proxyUser"));
			if (jdm.get("proxyPassword") != null)
				this.setProxyPassword(jdm.getString("proxyPassword"));
			this.setHuman(false);
			this.connect();
			this.process(this.getCmd());
			this.disconnect();

		} catch (Exception e) {
			if (this.isDebug())
				e.printStackTrace();
			throw new JobExecutionException(e);
		}
	}

}
