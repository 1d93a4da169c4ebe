package zenvizo.jms.gw;

import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Map;

import zenvizo.jms.gw.ftp.FTPException;

/**
 * What the gateways and the FTP ports call on a file-transfer client: FTPClient (FTP),
 * FTPSWrapper (FTPS), SFTPClient and zenvizo.tools.Sftp (SFTP).
 */
public interface FtpClientIntf
{
	/** connects to host:port */
	void init(String host, int port, PrintWriter debugWriter, int timeout, boolean debug) throws FTPException;

	/** sets the traces before the connection */
	void init(boolean debug, PrintWriter debugWriter);

	void login(String user, String pass) throws FTPException;

	/** FTPConnectMode.ACTIVE or PASV */
	void setConnectMode(int mode);

	/** FTPTransferType.ASCII or BINARY */
	void setType(int type);

	void setVerbose(boolean verbose);

	void quit();

	boolean supportDetailedDir();

	TxFile [] detailedDir() throws FTPException;

	String [] dir() throws FTPException;

	/** names in name (the current directory when null), or full listing lines */
	String [] dir(String name, boolean full) throws FTPException;

	/** opens the download of name: getDataInputStream() then closeData() */
	void initGet(String name) throws FTPException;

	InputStream getDataInputStream() throws FTPException;

	void closeData() throws FTPException;

	String site(String command) throws FTPException;

	void deleteAS400(String name) throws FTPException;

	void put(String localPath, String remoteName) throws FTPException;

	void append(String localPath, String remoteName) throws FTPException;

	void put(byte [] data, String remoteName) throws FTPException;

	void append(byte [] data, String remoteName) throws FTPException;

	void put(InputStream data, String remoteName) throws FTPException;

	void append(InputStream data, String remoteName) throws FTPException;

	String sendCommand(String command) throws FTPException;

	boolean isSizeSupported();

	boolean isMdtmSupported();

	Map getFtpSupportedCommands();

	/** the gateway client that uses this client */
	void setGateway(FtpClient gateway);

	/** options, charset, proxyHost, proxyPort, proxyType, proxyUser, proxyPassword ... */
	void setParameter(String name, String value);

	/** the SSH tunnel that the connection goes through (domain proxy mapping), kept open by the client */
	void setSshTunnel(zenvizo.tools.SshTunnel ssh);

	void setDomainProxyMapper(Object domainProxyMapper);

	String getUrl();

	Date modtime(String name) throws FTPException;

	long size(String name) throws FTPException;

	boolean exists(String name) throws FTPException;

	void rename(String oldName, String newName) throws FTPException;

	int numberOfEntries() throws FTPException;

	void createEmptyFile(String remoteName) throws FTPException;

	/** true if fileName with its extension replaced by suffix is in the current directory */
	boolean hasControlFile(String fileName, String suffix) throws FTPException;

	void delete(String name) throws FTPException;

	void chdir(String dir) throws FTPException;

	String pwd() throws FTPException;

	void mkdir(String dir) throws FTPException;
}
