package zenvizo.jms.gw.ftp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import zenvizo.jms.gw.AbstractClient;
import zenvizo.jms.gw.FtpClientIntf;
import zenvizo.jms.gw.TxFile;

/**
 * The SFTP client of the gateways and ports, over JSch: init() names the server, login()
 * opens the session (password, or private key with its passphrase) and the sftp channel.
 * The "options" parameter holds JSch session settings "name=value:name=value"; the server's
 * host key is accepted unless options set StrictHostKeyChecking.
 */
public class SFTPClient extends AbstractClient implements FtpClientIntf
{
	String host;
	int port = 22;
	String user;
	int timeout;
	String privatekey;
	String passphrase;
	boolean verbose;
	Properties parameters = new Properties();
	Object domainProxyMapper;
	zenvizo.jms.gw.FtpClient gateway;
	zenvizo.tools.SshTunnel sshTunnel;
	/** receives the traces through its printDebug(String) method */
	Object traceTarget;
	Session session;
	ChannelSftp channel;
	String getName;

	public void setPrivatekey(String file) { privatekey = file; }
	public void setPassphrase(String p) { passphrase = p; }
	public void setVerbose(boolean verbose) { this.verbose = verbose; }

	public void setLogger(org.apache.log4j.Logger logger) {
		log4j = logger;
	}

	/** traces go to o's printDebug(String) method (for instance the port that uses this client) */
	public void setLogger(Object o) {
		if (o instanceof org.apache.log4j.Logger)
			log4j = (org.apache.log4j.Logger) o;
		else
			traceTarget = o;
	}

	@Override
	public void printDebug(String msg, Throwable t) {
		if (traceTarget != null && debug) {
			try {
				Method m = traceTarget.getClass().getMethod("printDebug", String.class);
				m.invoke(traceTarget, "SFTP: " + msg + (t == null ? "" : " : " + t));
				return;
			}
			catch (Exception e) {
			}
		}
		super.printDebug(msg, t);
	}

	public void init(boolean debug, PrintWriter debugWriter) {
		this.debug = debug;
		this.debugWriter = debugWriter;
		if (debug)
			JSch.setLogger(new SFTPLogger(debugWriter));
	}

	public void init(String host, int port, PrintWriter debugWriter, int timeout, boolean debug) throws FTPException {
		this.host = host;
		this.port = port;
		this.timeout = timeout;
		this.debug = debug;
		if (debugWriter != null)
			this.debugWriter = debugWriter;
	}

	public void login(String user, String pass) throws FTPException {
		this.user = user;
		try {
			JSch jsch = new JSch();
			if (privatekey != null && privatekey.length() > 0)
				jsch.addIdentity(privatekey, passphrase == null || passphrase.length() == 0 ? null : passphrase.getBytes());
			session = jsch.getSession(user, host, port);
			if (pass != null)
				session.setPassword(pass);
			session.setConfig("StrictHostKeyChecking", "no");
			session.setConfig("PreferredAuthentications", "publickey,password,keyboard-interactive");
			String options = parameters.getProperty("options");
			if (options != null)
				for (String o : options.split(":")) {
					int eq = o.indexOf('=');
					if (eq > 0)
						session.setConfig(o.substring(0, eq).trim(), o.substring(eq + 1).trim());
				}
			session.connect(timeout > 0 ? timeout * 1000 : 0);
			channel = (ChannelSftp) session.openChannel("sftp");
			channel.connect(timeout > 0 ? timeout * 1000 : 0);
			printDebug("connected to sftp://" + user + "@" + host + ":" + port);
		}
		catch (JSchException e) {
			throw new FTPException("cannot connect to sftp://" + user + "@" + host + ":" + port + " : " + e.getMessage(), e);
		}
	}

	ChannelSftp channel() throws FTPException {
		if (channel == null || !channel.isConnected())
			throw new FTPException("not connected");
		return channel;
	}

	public void setConnectMode(int mode) {
	}

	public void setType(int type) {
	}

	public void quit() {
		if (channel != null)
			channel.disconnect();
		if (session != null)
			session.disconnect();
		channel = null;
		session = null;
	}

	public boolean supportDetailedDir() {
		return true;
	}

	Vector<LsEntry> ls(String path) throws FTPException {
		try {
			@SuppressWarnings("unchecked")
			Vector<LsEntry> v = channel().ls(path == null ? "." : path);
			return v;
		}
		catch (SftpException e) {
			throw new FTPException(e);
		}
	}

	public TxFile [] detailedDir() throws FTPException {
		ArrayList<TxFile> l = new ArrayList<TxFile>();
		for (LsEntry e : ls(".")) {
			if (e.getAttrs().isDir() || ".".equals(e.getFilename()) || "..".equals(e.getFilename()))
				continue;
			SftpATTRS a = e.getAttrs();
			TxFile tx = new TxFile(e.getFilename());
			tx.setSize(a.getSize());
			tx.setRemoteDate(a.getMTime() * 1000L);
			tx.setDirectoty(a.isDir());
			l.add(tx);
		}
		return l.toArray(new TxFile[l.size()]);
	}

	public String [] dir() throws FTPException {
		return dir(null, false);
	}

	public String [] dir(String name, boolean full) throws FTPException {
		ArrayList<String> l = new ArrayList<String>();
		for (LsEntry e : ls(name)) {
			if (".".equals(e.getFilename()) || "..".equals(e.getFilename()))
				continue;
			l.add(full ? e.getLongname() : e.getFilename());
		}
		return l.toArray(new String[l.size()]);
	}

	public void initGet(String name) {
		getName = name;
	}

	public InputStream getDataInputStream() throws FTPException {
		try {
			return channel().get(getName);
		}
		catch (SftpException e) {
			throw new FTPException(e);
		}
	}

	public void closeData() {
	}

	/** downloads remoteName into localPath, appended to it if asked */
	public void get(String localPath, String remoteName, boolean append) throws FTPException {
		try {
			OutputStream os = new FileOutputStream(localPath, append);
			try {
				channel().get(remoteName, os);
			}
			finally {
				os.close();
			}
			printDebug("GET " + remoteName + " -> " + localPath);
		}
		catch (SftpException e) {
			throw new FTPException(e);
		}
		catch (IOException e) {
			throw new FTPException(e);
		}
	}

	/** SFTP has no SITE command */
	public String site(String command) {
		return null;
	}

	public void deleteAS400(String name) throws FTPException {
		delete(name);
	}

	void store(InputStream is, String remoteName, int mode) throws FTPException {
		try {
			channel().put(is, remoteName, mode);
			printDebug((mode == ChannelSftp.APPEND ? "APPEND " : "PUT ") + remoteName);
		}
		catch (SftpException e) {
			throw new FTPException(e);
		}
	}

	void store(String localPath, String remoteName, int mode) throws FTPException {
		try {
			channel().put(localPath, remoteName, mode);
			printDebug((mode == ChannelSftp.APPEND ? "APPEND " : "PUT ") + new File(localPath).getName() + " as " + remoteName);
		}
		catch (SftpException e) {
			throw new FTPException(e);
		}
	}

	public void put(String localPath, String remoteName) throws FTPException { store(localPath, remoteName, ChannelSftp.OVERWRITE); }
	public void append(String localPath, String remoteName) throws FTPException { store(localPath, remoteName, ChannelSftp.APPEND); }
	public void put(byte [] data, String remoteName) throws FTPException { store(new ByteArrayInputStream(data), remoteName, ChannelSftp.OVERWRITE); }
	public void append(byte [] data, String remoteName) throws FTPException { store(new ByteArrayInputStream(data), remoteName, ChannelSftp.APPEND); }
	public void put(InputStream data, String remoteName) throws FTPException { store(data, remoteName, ChannelSftp.OVERWRITE); }
	public void append(InputStream data, String remoteName) throws FTPException { store(data, remoteName, ChannelSftp.APPEND); }

	/** the sftp commands pwd, ls, cd, mkdir, rm, rename (other commands are refused) */
	public String sendCommand(String command) throws FTPException {
		String [] c = command.trim().split("\\s+");
		String op = c[0].toLowerCase();
		if ("pwd".equals(op))
			return pwd();
		if ("ls".equals(op) || "dir".equals(op)) {
			StringBuilder sb = new StringBuilder();
			for (String s : dir(c.length > 1 ? c[1] : null, true))
				sb.append(s).append('\n');
			return sb.toString();
		}
		if (c.length > 1 && "cd".equals(op)) {
			chdir(c[1]);
			return pwd();
		}
		if (c.length > 1 && "mkdir".equals(op)) {
			mkdir(c[1]);
			return "";
		}
		if (c.length > 1 && ("rm".equals(op) || "delete".equals(op))) {
			delete(c[1]);
			return "";
		}
		if (c.length > 2 && "rename".equals(op)) {
			rename(c[1], c[2]);
			return "";
		}
		throw new FTPException("unsupported sftp command: " + command);
	}

	public boolean isSizeSupported() { return true; }
	public boolean isMdtmSupported() { return true; }
	public Map getFtpSupportedCommands() { return null; }

	public void setParameter(String name, String value) {
		if (value == null)
			parameters.remove(name);
		else
			parameters.setProperty(name, value);
	}

	public void setSshTunnel(zenvizo.tools.SshTunnel ssh) {
		sshTunnel = ssh;
	}

	public void setGateway(zenvizo.jms.gw.FtpClient gateway) {
		this.gateway = gateway;
	}

	public void setDomainProxyMapper(Object mapper) {
		domainProxyMapper = mapper;
	}

	public String getUrl() {
		return "sftp://" + user + "@" + host + ":" + port;
	}

	SftpATTRS stat(String name) throws FTPException {
		try {
			return channel().stat(name);
		}
		catch (SftpException e) {
			if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE)
				return null;
			throw new FTPException(e);
		}
	}

	public Date modtime(String name) throws FTPException {
		SftpATTRS a = stat(name);
		if (a == null)
			throw new FTPException("no such file: " + name);
		return new Date(a.getMTime() * 1000L);
	}

	/** the size of name, -1 for a directory or a missing file */
	public long size(String name) throws FTPException {
		SftpATTRS a = stat(name);
		return a == null || a.isDir() ? -1 : a.getSize();
	}

	public boolean exists(String name) throws FTPException {
		return stat(name) != null;
	}

	public void rename(String oldName, String newName) throws FTPException {
		try {
			channel().rename(oldName, newName);
		}
		catch (SftpException e) {
			throw new FTPException(e);
		}
	}

	public int numberOfEntries() throws FTPException {
		return ls(".").size();
	}

	public void createEmptyFile(String remoteName) throws FTPException {
		put(new byte[0], remoteName);
	}

	public boolean hasControlFile(String fileName, String suffix) throws FTPException {
		String controlFile = fileName;
		int dot = controlFile.lastIndexOf('.');
		if (dot != -1)
			controlFile = controlFile.substring(0, dot);
		return exists(controlFile + suffix);
	}

	public void delete(String name) throws FTPException {
		try {
			channel().rm(name);
		}
		catch (SftpException e) {
			throw new FTPException(e);
		}
	}

	public void chdir(String dir) throws FTPException {
		try {
			channel().cd(dir);
		}
		catch (SftpException e) {
			throw new FTPException(e);
		}
	}

	public String pwd() throws FTPException {
		try {
			return channel().pwd();
		}
		catch (SftpException e) {
			throw new FTPException(e);
		}
	}

	public void mkdir(String dir) throws FTPException {
		try {
			channel().mkdir(dir);
		}
		catch (SftpException e) {
			throw new FTPException(e);
		}
	}

	public void rmdir(String dir) throws FTPException {
		try {
			channel().rmdir(dir);
		}
		catch (SftpException e) {
			throw new FTPException(e);
		}
	}
}
