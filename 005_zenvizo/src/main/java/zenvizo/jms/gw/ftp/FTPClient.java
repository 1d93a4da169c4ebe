package zenvizo.jms.gw.ftp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;

import zenvizo.jms.gw.AbstractClient;
import zenvizo.jms.gw.FtpClientIntf;
import zenvizo.jms.gw.TxFile;

/**
 * The FTP client of the gateways and ports, over Apache commons-net.
 */
public class FTPClient extends AbstractClient implements FtpClientIntf
{
	protected org.apache.commons.net.ftp.FTPClient ftp;
	protected String host;
	protected int port = 21;
	protected String user;
	protected int connectMode = FTPConnectMode.PASV;
	protected int type = FTPTransferType.BINARY;
	protected boolean verbose;
	protected boolean human;
	protected boolean laconicLog;
	protected boolean debugResponses;
	protected long restartOffset;
	protected Properties parameters = new Properties();
	protected Object domainProxyMapper;
	protected zenvizo.jms.gw.FtpClient gateway;
	protected zenvizo.tools.SshTunnel sshTunnel;
	protected Map<String, String> features;

	public FTPClient() {
	}

	/** the commons-net client used for the connection */
	protected org.apache.commons.net.ftp.FTPClient createClient() throws FTPException {
		return new org.apache.commons.net.ftp.FTPClient();
	}

	public void init(boolean debug, PrintWriter debugWriter) {
		this.debug = debug;
		this.debugWriter = debugWriter;
	}

	public void init(String host, int port, PrintWriter debugWriter, int timeout, boolean debug) throws FTPException {
		this.host = host;
		this.port = port;
		this.debug = debug;
		if (debugWriter != null)
			this.debugWriter = debugWriter;
		ftp = createClient();
		if (parameters.getProperty("charset") != null && parameters.getProperty("charset").length() > 0)
			ftp.setControlEncoding(parameters.getProperty("charset"));
		String proxyHost = parameters.getProperty("proxyHost");
		if (proxyHost != null && proxyHost.length() > 0 && !"null".equals(proxyHost)) {
			int proxyPort = Integer.parseInt(parameters.getProperty("proxyPort", "1080"));
			Proxy.Type pt = "http".equalsIgnoreCase(parameters.getProperty("proxyType")) ? Proxy.Type.HTTP : Proxy.Type.SOCKS;
			ftp.setProxy(new Proxy(pt, new InetSocketAddress(proxyHost, proxyPort)));
		}
		if (timeout > 0) {
			ftp.setConnectTimeout(timeout * 1000);
			ftp.setDefaultTimeout(timeout * 1000);
			ftp.setDataTimeout(timeout * 1000);
		}
		if ((debug && !laconicLog) || debugResponses) {
			PrintWriter pw = this.debugWriter != null ? this.debugWriter : new PrintWriter(System.err, true);
			ftp.addProtocolCommandListener(new PrintCommandListener(pw, true));
		}
		try {
			printDebug("connecting to " + host + ":" + port);
			ftp.connect(host, port);
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
				String reply = ftp.getReplyString();
				ftp.disconnect();
				throw new FTPException("connection refused by " + host + ":" + port + " : " + reply, ftp.getReplyCode());
			}
			if (timeout > 0)
				ftp.setSoTimeout(timeout * 1000);
		}
		catch (IOException e) {
			throw new FTPException("cannot connect to " + host + ":" + port + " : " + e.getMessage(), e);
		}
	}

	protected org.apache.commons.net.ftp.FTPClient client() throws FTPException {
		if (ftp == null || !ftp.isConnected())
			throw new FTPException("not connected");
		return ftp;
	}

	/** throws an FTPException carrying the last reply unless ok */
	protected void check(boolean ok, String what) throws FTPException {
		if (!ok)
			throw new FTPException(what + " failed : " + ftp.getReplyString().trim(), ftp.getReplyCode());
	}

	public void login(String user, String pass) throws FTPException {
		this.user = user;
		try {
			check(client().login(user, pass), "login of " + user);
			applyModes();
			printDebug("logged in as " + user);
		}
		catch (IOException e) {
			throw new FTPException(e);
		}
	}

	protected void applyModes() throws IOException {
		if (ftp == null || !ftp.isConnected())
			return;
		if (connectMode == FTPConnectMode.ACTIVE)
			ftp.enterLocalActiveMode();
		else
			ftp.enterLocalPassiveMode();
		ftp.setFileType(type == FTPTransferType.ASCII ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE);
	}

	public void setConnectMode(int mode) {
		connectMode = mode;
		try {
			applyModes();
		}
		catch (IOException e) {
			printDebug("setConnectMode", e);
		}
	}

	public void setType(int type) {
		this.type = type;
		try {
			applyModes();
		}
		catch (IOException e) {
			printDebug("setType", e);
		}
	}

	public void setVerbose(boolean verbose) { this.verbose = verbose; }
	public void setHuman(boolean human) { this.human = human; }
	public void setLaconicLog(boolean b) { laconicLog = b; }
	public void debugResponses(boolean b) { debugResponses = b; }

	public void setLogger(Logger logger) {
		log4j = logger;
	}

	public void quit() {
		if (ftp == null)
			return;
		try {
			if (ftp.isConnected()) {
				ftp.logout();
				ftp.disconnect();
			}
		}
		catch (IOException e) {
			printDebug("quit", e);
		}
	}

	public boolean supportDetailedDir() {
		return true;
	}

	public TxFile [] detailedDir() throws FTPException {
		try {
			FTPFile [] files = client().listFiles();
			ArrayList<TxFile> l = new ArrayList<TxFile>();
			for (FTPFile f : files) {
				if (f == null || f.isDirectory() || ".".equals(f.getName()) || "..".equals(f.getName()))
					continue;
				TxFile tx = new TxFile(f.getName());
				tx.setSize(f.getSize());
				tx.setDirectoty(f.isDirectory());
				if (f.getTimestamp() != null)
					tx.setRemoteDate(f.getTimestamp().getTimeInMillis());
				l.add(tx);
			}
			return l.toArray(new TxFile[l.size()]);
		}
		catch (IOException e) {
			throw new FTPException(e);
		}
	}

	public String [] dir() throws FTPException {
		return dir(null, false);
	}

	public String [] dir(String name, boolean full) throws FTPException {
		try {
			if (!full) {
				String [] names = name == null ? client().listNames() : client().listNames(name);
				return names == null ? new String[0] : names;
			}
			FTPFile [] files = name == null ? client().listFiles() : client().listFiles(name);
			String [] lines = new String[files.length];
			for (int i = 0; i < files.length; i++)
				lines[i] = files[i].getRawListing();
			return lines;
		}
		catch (IOException e) {
			throw new FTPException(e);
		}
	}

	String getName;

	public void initGet(String name) throws FTPException {
		getName = name;
	}

	public InputStream getDataInputStream() throws FTPException {
		try {
			InputStream is = client().retrieveFileStream(getName);
			if (is == null)
				check(false, "RETR " + getName);
			return is;
		}
		catch (IOException e) {
			throw new FTPException(e);
		}
	}

	public void closeData() throws FTPException {
		try {
			check(client().completePendingCommand(), "transfer of " + getName);
		}
		catch (IOException e) {
			throw new FTPException(e);
		}
	}

	/** downloads remoteName into localPath */
	public void get(String localPath, String remoteName) throws FTPException {
		get(localPath, remoteName, false);
	}

	/** downloads remoteName into localPath, appended to it if asked (or resumed after restart()) */
	public void get(String localPath, String remoteName, boolean append) throws FTPException {
		try {
			OutputStream os = new FileOutputStream(localPath, append || restartOffset > 0);
			try {
				if (restartOffset > 0)
					client().setRestartOffset(restartOffset);
				check(client().retrieveFile(remoteName, os), "GET " + remoteName);
				printDebug("GET " + remoteName + " -> " + localPath);
			}
			finally {
				restartOffset = 0;
				os.close();
			}
		}
		catch (IOException e) {
			throw new FTPException(e);
		}
	}

	/** the next get() resumes at offset */
	public void restart(long offset) {
		restartOffset = offset;
	}

	public String system() throws FTPException {
		try {
			return client().getSystemType();
		}
		catch (IOException e) {
			throw new FTPException(e);
		}
	}

	public String site(String command) throws FTPException {
		try {
			client().sendSiteCommand(command);
			return ftp.getReplyString();
		}
		catch (IOException e) {
			throw new FTPException(e);
		}
	}

	public void deleteAS400(String name) throws FTPException {
		delete(name);
	}

	public void put(String localPath, String remoteName) throws FTPException {
		store(new File(localPath), remoteName, false);
	}

	public void append(String localPath, String remoteName) throws FTPException {
		store(new File(localPath), remoteName, true);
	}

	void store(File f, String remoteName, boolean append) throws FTPException {
		try {
			InputStream is = new FileInputStream(f);
			try {
				store(is, remoteName, append);
			}
			finally {
				is.close();
			}
		}
		catch (IOException e) {
			throw new FTPException(e);
		}
	}

	void store(InputStream is, String remoteName, boolean append) throws FTPException {
		try {
			boolean ok = append ? client().appendFile(remoteName, is) : client().storeFile(remoteName, is);
			check(ok, (append ? "APPE " : "STOR ") + remoteName);
			printDebug((append ? "APPEND " : "PUT ") + remoteName);
		}
		catch (IOException e) {
			throw new FTPException(e);
		}
	}

	public void put(byte [] data, String remoteName) throws FTPException {
		store(new ByteArrayInputStream(data), remoteName, false);
	}

	public void append(byte [] data, String remoteName) throws FTPException {
		store(new ByteArrayInputStream(data), remoteName, true);
	}

	public void put(InputStream data, String remoteName) throws FTPException {
		store(data, remoteName, false);
	}

	public void append(InputStream data, String remoteName) throws FTPException {
		store(data, remoteName, true);
	}

	/** sends a raw command and returns the server's reply */
	public String sendCommand(String command) throws FTPException {
		try {
			client().sendCommand(command);
			return ftp.getReplyString().trim();
		}
		catch (IOException e) {
			throw new FTPException(e);
		}
	}

	Map<String, String> features() {
		if (features == null) {
			features = new HashMap<String, String>();
			try {
				if (client().features()) {
					for (String line : ftp.getReplyStrings()) {
						line = line.trim();
						if (line.length() == 0 || Character.isDigit(line.charAt(0)))
							continue;
						int sp = line.indexOf(' ');
						features.put((sp == -1 ? line : line.substring(0, sp)).toUpperCase(), sp == -1 ? "" : line.substring(sp + 1));
					}
				}
			}
			catch (Exception e) {
				printDebug("FEAT", e);
			}
		}
		return features;
	}

	public boolean isSizeSupported() {
		return features().containsKey("SIZE");
	}

	public boolean isMdtmSupported() {
		return features().containsKey("MDTM");
	}

	public Map getFtpSupportedCommands() {
		return features();
	}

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
		return "ftp://" + user + "@" + host + ":" + port;
	}

	public Date modtime(String name) throws FTPException {
		try {
			String s = client().getModificationTime(name);
			if (s == null)
				check(false, "MDTM " + name);
			s = s.trim();
			if (s.startsWith("213 "))
				s = s.substring(4).trim();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			return sdf.parse(s.length() > 14 ? s.substring(0, 14) : s);
		}
		catch (IOException e) {
			throw new FTPException(e);
		}
		catch (ParseException e) {
			throw new FTPException(e);
		}
	}

	/** the size of name, or -1 if the server does not give it */
	public long size(String name) throws FTPException {
		try {
			String s = client().getSize(name);
			if (s == null)
				return -1;
			return Long.parseLong(s.trim());
		}
		catch (IOException e) {
			throw new FTPException(e);
		}
		catch (NumberFormatException e) {
			return -1;
		}
	}

	public boolean exists(String name) throws FTPException {
		try {
			String [] names = client().listNames(name);
			if (names != null && names.length > 0)
				return true;
			return client().getSize(name) != null;
		}
		catch (IOException e) {
			throw new FTPException(e);
		}
	}

	public void rename(String oldName, String newName) throws FTPException {
		try {
			check(client().rename(oldName, newName), "rename " + oldName + " to " + newName);
		}
		catch (IOException e) {
			throw new FTPException(e);
		}
	}

	public int numberOfEntries() throws FTPException {
		return dir().length;
	}

	public void createEmptyFile(String remoteName) throws FTPException {
		put(new byte[0], remoteName);
	}

	public boolean hasControlFile(String fileName, String suffix) throws FTPException {
		String controlFile = fileName;
		int dot = controlFile.lastIndexOf('.');
		if (dot != -1)
			controlFile = controlFile.substring(0, dot);
		controlFile += suffix;
		String [] names = dir();
		for (String n : names)
			if (n.equals(controlFile) || n.endsWith("/" + controlFile))
				return true;
		return false;
	}

	public void delete(String name) throws FTPException {
		try {
			check(client().deleteFile(name), "delete " + name);
		}
		catch (IOException e) {
			throw new FTPException(e);
		}
	}

	public void chdir(String dir) throws FTPException {
		try {
			check(client().changeWorkingDirectory(dir), "cd " + dir);
		}
		catch (IOException e) {
			throw new FTPException(e);
		}
	}

	public String pwd() throws FTPException {
		try {
			return client().printWorkingDirectory();
		}
		catch (IOException e) {
			throw new FTPException(e);
		}
	}

	public void mkdir(String dir) throws FTPException {
		try {
			check(client().makeDirectory(dir), "mkdir " + dir);
		}
		catch (IOException e) {
			throw new FTPException(e);
		}
	}

	public void rmdir(String dir) throws FTPException {
		try {
			check(client().removeDirectory(dir), "rmdir " + dir);
		}
		catch (IOException e) {
			throw new FTPException(e);
		}
	}
}
