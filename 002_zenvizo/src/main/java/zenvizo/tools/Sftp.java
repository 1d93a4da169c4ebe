/*
 * Wraps a JSch SFTP channel on top of the inherited SSH session and exposes it through an
 * FTP-style client interface, a command-line entry point and an interactive shell. Most remote
 * operations first call connect() when not connected, and otherwise connectChannel(), so a closed
 * channel is reopened before use. The channel's current remote directory is shared state: every
 * relative name resolves against it, and every logged "pwd()/name" reads it. With logTransfert, a
 * transfer is reported by executing a "log:sftp:..." command over SSH, and failures of that report
 * are swallowed; with logLocal, it goes to the "sftp" log4j logger. The put/append overloads
 * taking a path string, byte array or stream, and getDataInputStream, use the channel as it is, so
 * they need a prior connect().
 */
package zenvizo.tools;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zenvizo.jms.gw.FtpClient;
import zenvizo.jms.gw.FtpClientIntf;
import zenvizo.jms.gw.TxFile;
import zenvizo.jms.gw.ftp.FTPException;
import zenvizo.jms.gw.ftp.SFTPLogger;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

import org.apache.log4j.Logger;

/**
 * SFTP client.
 * 
 * This class is a wrapper of the ChannelSftp class and extends the SshClient class.
 * 
 * usage:
 * 		command line
 * 		java    [SshClient options][-?][-v][-r use_restart][-co change_only][-dir directory]
 * 				[-f filename]
 * 				-c <get|put|size>
 *          -?          help
 *          -v          verbose (progressMonitor)
 *          -r			resume an incomplete download
 *          -co			download only if the sizes differ
 *          -dir		default directory
 *          -c 			command
 *          -f			filename
 *          
 *      API
 *      	new Sftp() or new Sftp(SshClient)
 *      	connect()
 *      	xxx
 *      	disconnect()
 * 
 * @see ChannelSftp
 * @see SshClient
 */
@ClassVersion(date={"09/10/2014","10/02/2015","15/12/2016","23/05/2017","12/10/2017","21/02/2019","22/07/2019"},
	reason={"add a lot of methods",
		"append()",
		"logTransfert (envoi une command 'log:' au serveur ssh jeebox-client)",
		"bug fixed : size returns now -1 for a dir and 0 for non existant file",
		"logLocal",
		"connectChannel()",
		"bug fixed : connectChannel() was not always called"})
public class Sftp extends SshClient implements FtpClientIntf {
	
	// Remote directory that connectChannel() enters on every newly opened channel; it is also
	// appended by toString() and getUrl(). When it is null or empty, the channel stays in the
	// server's starting directory.
	String directory = null;

	// When true, get() continues a shorter local file by reading the remote file from the local
	// length and appending to the local file.
	boolean useRestart = false;
	
	// When true, get() skips the download if the local and remote sizes are equal.
	boolean changeOnly = false;
	
	// When true, transfers attach a MyProgressMonitor that prints percentages to standard output.
	boolean verbose = false;
	
	// Name recorded by initGet() and opened later by getDataInputStream().
	private String remoteFileName = null;
	
	private FtpClient parent = null;
	
	// Receives one info line per operation when logLocal is true.
	private Logger log4j = Logger.getLogger("sftp");
	
	// When true, each operation is also reported by executing a "log:sftp:..." command over the
	// SSH session; any exception from that report is ignored.
	boolean logTransfert = false;
	
	// When true, each operation is written to the log4j "sftp" logger; a pwd() failure while
	// building that line is not caught locally.
	boolean logLocal = false;
	
	// Leaves every setting at its default; main fills them through getOpt() and the flag loop
	// before connect().
	public Sftp() {
	}
	
	/**
	 * constructor with an existing connected Ssh client
	 * @param client
	 * 	connected Ssh client
	 * @throws JSchException
	 * @throws SftpException
	 */
	public Sftp(SshClient client) throws JSchException, SftpException {
		// The two-argument constructor shares the session and copies the settings; the domain
		// fields it does not copy are taken here.
		this(client, true);
		
		this.customerDomain = client.customerDomain;
		this.sshDomainProxy = client.sshDomainProxy;
		
		if (this.connected) {
			// The channel is opened on the shared session, so this object gets its own SFTP
			// channel while the SSH connection itself stays shared with the client.
			channel = (ChannelSftp) session.openChannel("sftp");
			channel.connect(timeout);
			
			if (!StringUtility.isEmpty(directory)) {
				((ChannelSftp) channel).cd(directory);
			}		
		}
	}

	/**
	 * constructor with an existing Ssh client
	 * @param client
	 * 	Ssh client
	 * @param clone
	 * 	if true share the client connection
	 */
	public Sftp(SshClient client, boolean clone) {
		// With clone, the session, JSch instance, connected flag, helper threads and error are
		// shared, so both objects act on one SSH connection. Without clone, this object starts
		// unconnected and must connect on its own.
		if (clone) {
			this.session = client.session;
			this.jsch = client.jsch;
			this.connected = client.connected;
			this.reconnectThread = client.reconnectThread;
			this.keepaliveThread = client.keepaliveThread;
			this.error = client.error;
		}
		
		// Connection, credential and reconnect settings are copied in both cases.
		this.logger = client.logger;
		this.host = client.host;
		this.port = client.port;
		this.timeout = client.timeout;
		this.keepaliveTimeout = client.keepaliveTimeout;
		this.user = client.user;
		this.password = client.password;
		this.privateKey = client.privateKey;
		this.passPhrase = client.passPhrase;
		this.knownHosts = client.knownHosts;
		this.autoReconnect = client.autoReconnect;
		this.reconnectTimeout = client.reconnectTimeout;
		this.smartReconnectPolicy = client.smartReconnectPolicy;
		this.smartReconnectTimeout = client.smartReconnectTimeout;
		this.smartReconnectAttempts = client.smartReconnectAttempts;
		this.nbSmartReconnectTry = client.nbSmartReconnectTry;
		this.jschDebug = client.jschDebug;
		this.debug = client.debug;
		this.traced = client.traced;
	}		
	
	// Closes only the SFTP channel and leaves the SSH session open. A null or already closed
	// channel is left alone, and any exception from the close is swallowed. Messages go to the
	// JSch logger when one is set, and otherwise to stderr only in debug mode.
	public void disconnectChannel() {
		try {
			if (channel != null && channel.isConnected()) {
				if(logger != null) {
					logger.log(com.jcraft.jsch.Logger.DEBUG, "sftp channel disconnecting...");
				} else if(debug) {
					System.err.println("sftp channel disconnecting...");
				}
				channel.disconnect();
				if(logger != null) {
					logger.log(com.jcraft.jsch.Logger.DEBUG, "sftp channel disconnected.");
				} else if(debug) {
					System.err.println("sftp channel disconnected.");
				}				
			} 				
		}
		catch (Exception e) {
		}			
	}
	
	/**
	 * @return the directory
	 */
	public String getDirectory() {
		return directory;
	}

	/**
	 * @param directory the directory to set
	 */
	public void setDirectory(String directory) {
		this.directory = directory;
	}

	/**
	 * @return the useRestart
	 */
	public boolean isUseRestart() {
		return useRestart;
	}

	/**
	 * @param useRestart the useRestart to set
	 */
	public void setUseRestart(boolean useRestart) {
		this.useRestart = useRestart;
	}

	/**
	 * @return the changeOnly
	 */
	public boolean isChangeOnly() {
		return changeOnly;
	}

	/**
	 * @param changeOnly the changeOnly to set
	 */
	public void setChangeOnly(boolean changeOnly) {
		this.changeOnly = changeOnly;
	}

	/**
	 * @return the verbose
	 */
	public boolean isVerbose() {
		return verbose;
	}

	/**
	 * @param verbose the verbose to set
	 */
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public boolean isLogTransfert() {
		return logTransfert;
	}

	public void setLogTransfert(boolean logTransfert) {
		this.logTransfert = logTransfert;
	}
	
	public boolean isLogLocal() {
		return logLocal;
	}

	public void setLogLocal(boolean logLocal) {
		this.logLocal = logLocal;
	}
	
	@Override
	public String toString() {
		// Adds "/" and the directory to the parent's text, so directory "in" adds "/in".
		StringBuilder sb = new StringBuilder(super.toString());
		if (!StringUtility.isEmpty(directory)) sb.append("/").append(directory);
		return sb.toString();		
	}

	@Override
	public void connect() throws Exception {
		// Returns at once when already connected. Otherwise it opens the session, then the
		// channel, and sets connected only after connectChannel() returns.
		if (connected) return;
		super.connect();
		connectChannel();
		connected = true;
	}
	
	@Override
	public void connect(com.jcraft.jsch.Logger logger) throws Exception {
		// Same sequence as connect(), with the given JSch logger passed to the session setup.
		if (connected) return;
		super.connect(logger);
		connectChannel();
		connected = true;
	}
	
	// Opens a channel only when none exists or the previous one is closed; an open channel is
	// reused as is. On a new channel, the configured directory becomes the remote working directory.
	public void connectChannel() throws Exception {
		if(channel == null || !channel.isConnected()) {
			channel = (ChannelSftp) session.openChannel("sftp");
			channel.connect(timeout);
			if (!StringUtility.isEmpty(directory)) {
				((ChannelSftp) channel).cd(directory);
			}			
		}
	}
	
	// The channel field is not cleared here; a later connectChannel() opens a new channel when the
	// remaining one is closed.
	@Override
	public void disconnect() {
		// Clearing the flag makes the next operation run the full connect() sequence instead of
		// only connectChannel().
		super.disconnect();
		connected = false;
	}

	/**
	 * @see ChannelSftp#get(String, SftpProgressMonitor, long)
	 */
	public void get(String file, File dest) throws Exception {
    	// Ensures a live channel: a full connect when not connected, otherwise a reopen only if
    	// the channel was closed.
    	if (!connected) {
    		connect();
    	}
    	else {
    		connectChannel();
    	}
    	// A directory destination receives a file of the same name; for example, get("a.txt", new
    	// File("/tmp")) writes /tmp/a.txt. Any other destination is used as the output path
    	// itself.
    	File f = dest.isDirectory() ? new File(dest, file) : dest;
    	boolean append = false;
    	long offset = 0;
    	long localSize = 0;
    	long remoteSize = 0;
    	
    	// Sizes are fetched only when one of the two modes needs them. f.length() is 0 for a
    	// missing local file, and size() gives -1 for a remote directory or a "No such file"
    	// answer.
    	if (useRestart || changeOnly) {
    		localSize = f.length();
    		remoteSize = size(file);
    		if(debug) logger.log(com.jcraft.jsch.Logger.DEBUG, "localSize="+localSize+" - remoteSize="+remoteSize);    		
    	}
    	// With local 1000 and remote 1000 bytes, nothing is downloaded. A missing local file (0)
    	// next to an empty remote file (0) also counts as unchanged.
    	if (changeOnly && localSize == remoteSize) {
    		if(debug) logger.log(com.jcraft.jsch.Logger.DEBUG, "changeOnly and no change - nothing to do");
    		return;
    	}
    	
		if (useRestart) {
			// Resumes only when the local file is shorter than the remote one. Local 400 against
			// remote 1000 gives offset 400, and append mode writes the remaining 600 bytes after
			// the existing ones. An equal or larger local file is downloaded again from 0 and
			// overwritten.
			if (f.exists() && localSize>0 && localSize < remoteSize) {
				try {

					offset = localSize;
					append = true;
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}	    	
		}
		if(debug) logger.log(com.jcraft.jsch.Logger.DEBUG, "GET "+file+" append mode="+append+" offset="+offset);
    	SftpProgressMonitor mon = null;
		if (verbose) {
			mon = new MyProgressMonitor();
		}
		// The offset makes the remote read start at that byte, matching the local append position.
		InputStream in = ((ChannelSftp)channel).get(file,mon,offset);
    	BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(f, append));
    	
    	// Copies in 4 KB chunks until read returns -1. total counts only the bytes of this call,
    	// so after a resume it is the transferred part, not the full file size.
    	int chunksize = 1024*4;
    	byte[] chunk = new byte[chunksize];
    	int count;
    	int total = 0;
    	try {
	    	while((count=in.read(chunk, 0, chunksize))>=0){
	    		out.write(chunk, 0, count);
	    		total+=count;
	    	}
	    	if(debug) logger.log(com.jcraft.jsch.Logger.DEBUG, "<-- "+total+" bytes read from data connection");
			// The remote report uses the channel's current directory at the time of the log, and
			// any exception while sending it is discarded.
			if (logTransfert) {
				try {
		    		execute("log:sftp:GET '" +pwd()+"/"+ file + "' (" + total + " bytes)", false);
				} catch (Exception e) {}
			}
			if (logLocal) log4j.info("GET '" +pwd()+"/"+ file + "' (" + total + " bytes)");
    	}
		catch(IOException ex){
			// if no append mode it is better to delete
			// the incomplete file
			if (!append) f.delete();
			// A fresh download is deleted on an I/O error so no truncated file remains, while a
			// resumed file is kept for a later resume. The exception is then rethrown to the
			// caller.
			throw ex;
		}
    	finally {
	    	in.close();
	    	out.close();
    	}
    }

	/**
	 * @see ChannelSftp#get(String, SftpProgressMonitor, long)
	 */
	public byte[] getContent(String file) throws Exception {
    	if (!connected) {
    		connect();
    	}
    	else {
    		connectChannel();
    	}
    	if(debug) logger.log(com.jcraft.jsch.Logger.DEBUG, "GETCONTENT "+file);    		
    	SftpProgressMonitor mon = null;
		if (verbose) {
			mon = new MyProgressMonitor();
		}
		InputStream in = ((ChannelSftp)channel).get(file,mon,0l);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	BufferedOutputStream out = new BufferedOutputStream(baos);
    	
    	int chunksize = 1024*4;
    	byte[] chunk = new byte[chunksize];
    	int count;
    	int total = 0;
    	try {
	    	while((count=in.read(chunk, 0, chunksize))>=0){
	    		out.write(chunk, 0, count);
	    		total+=count;
	    	}
	    	// Moves the buffered tail into baos here, because errors from the close in finally are
	    	// swallowed.
	    	out.flush();
	    	if(debug) logger.log(com.jcraft.jsch.Logger.DEBUG, "<-- "+total+" bytes read from data connection");
			if (logTransfert) {
				try {
		    		execute("log:sftp:GET '" +pwd()+"/"+ file + "' (" + total + " bytes)", false);
				} catch (Exception e) {}
			}
			if (logLocal) log4j.info("GET '" +pwd()+"/"+ file + "' (" + total + " bytes)");
    	}
    	finally {
	    	// Close errors are ignored so they cannot replace the result or an earlier exception.
	    	try { in.close(); } catch (Exception ee) {}
	    	try { out.close(); } catch (Exception ee) {}
    	}
    	return baos.toByteArray();
    }
	
	public Date modtime(String file) throws FTPException {
		try {
	    	if (!connected) {
	    		connect();
	    	}
	    	else {
	    		connectChannel();
	    	}
			SftpATTRS attrs = ((ChannelSftp)channel).stat(file);
			// SFTP modification times are in seconds; the long literal makes the product a long,
			// so mtime 60 becomes 60000 ms without int overflow.
			return new Date(attrs.getMTime()*1000l);
		}
		catch (Exception e) {
			throw new FTPException(e);
		}		
	}
	
	// Returns the size in bytes, or -1 for a directory. It also returns -1 when a SftpException
	// message equals "No such file" (case ignored), and wraps any other failure in FTPException.
	// detailedDir() relies on -1 to skip entries.
	public long size(String file) throws FTPException {
		try {
	    	if (!connected) {
	    		connect();
	    	}
	    	else {
	    		connectChannel();
	    	}
			SftpATTRS attrs = ((ChannelSftp)channel).stat(file);
			if (attrs.isDir()) return -1;
			return attrs.getSize();
		}
		catch (Exception e) {
			if(e instanceof SftpException) {
				if("No such file".equalsIgnoreCase(e.getMessage())) {
					return -1;					
				}
			}
			throw new FTPException(e);
		}		
	}

	public boolean exists(String file) throws FTPException {
		try {
	    	if (!connected) {
	    		connect();
	    	}
	    	else {
	    		connectChannel();
	    	}
	    	// Any stat failure, whatever its cause, counts as absent; only a connect failure
	    	// throws. Directories count as existing.
	    	try {
	    		((ChannelSftp)channel).stat(file);
	    		return true;
	    	} catch (Exception e) {}
	    	return false;
		}
		catch (Exception e) {
			throw new FTPException(e);
		}		
	}
	
	/**
	 * @see ChannelSftp#rename(String, String)
	 */
	public void rename(String oldname, String newname) throws FTPException {
		// Both names resolve against the channel's current directory, and both logged names are
		// prefixed with pwd().
		try {
	    	if (!connected) {
	    		connect();
	    	}
	    	else {
	    		connectChannel();
	    	}
			((ChannelSftp)channel).rename(oldname, newname);
			if (logTransfert) {
				try {
		    		execute("log:sftp:RENAME '" +pwd()+"/"+ oldname + "' to '" +pwd()+"/"+ newname + "'", false);
				} catch (Exception e) {}
			}
			if (logLocal) log4j.info("RENAME '" +pwd()+"/"+ oldname + "' to '" +pwd()+"/"+ newname + "'");
		}
		catch (Exception e) {
			throw new FTPException(e);
		}
	}
	
	@SuppressWarnings("unchecked")
	public int numberOfEntries() throws FTPException {
		try {
	    	if (!connected) {
	    		connect();
	    	}
	    	else {
	    		connectChannel();
	    	}
	    	// Counts every entry returned for ".", including any "." and ".." entries, unlike
	    	// simpleList().
	    	Vector v = ((ChannelSftp)channel).ls(".");
	    	return v.size();
		}
		catch (Exception e) {
			throw new FTPException(e);
		}		
	}
	
	/**
	 * Creates an empty remote file by uploading an empty temporary file.
	 */
	public void createEmptyFile(String remoteName) throws FTPException {
		try {
			// Uploads a zero-length temporary file with overwrite, so an existing remote file of
			// that name ends up empty.
			File tmp = File.createTempFile("vide", ".tmp");
			put(tmp, remoteName);
			tmp.delete();
		}
		catch (Exception e) {
			throw new FTPException(e);
		}
	}
	
	@SuppressWarnings("unchecked")
	public boolean hasControlFile(String fileName, String suffix) throws FTPException {
		try {
			// Replaces the last extension, dot included, with the suffix: "data.csv" with ".ok"
			// gives "data.ok", and "data" gives "data.ok". The match is exact and case-sensitive,
			// and it covers the current remote directory only.
			String controlFile = fileName;
			int dot = controlFile.lastIndexOf('.');
			if (dot!=-1) controlFile = controlFile.substring(0, dot);
			controlFile += suffix;
	    	if (!connected) {
	    		connect();
	    	}
	    	else {
	    		connectChannel();
	    	}
	    	Vector v = ((ChannelSftp)channel).ls(".");
	    	for (int i=0;i<v.size();i++) {
	    		LsEntry entry = (LsEntry) v.get(i);
	    		if (entry.getFilename().equals(controlFile)) return true;
	    	}
	    	return false;
		}
		catch (Exception e) {
			throw new FTPException(e);
		}		
	}	
	
	@SuppressWarnings("unchecked")
	public String[] dir() throws FTPException {
		try {
	    	if (!connected) {
	    		connect();
	    	}
	    	else {
	    		connectChannel();
	    	}
	    	// Returns bare names in server order, including any "." and "..".
	    	Vector v = ((ChannelSftp)channel).ls(".");
	    	String[] l = new String[v.size()];
	    	for (int i=0; i<v.size(); i++) {
	    		LsEntry entry = (LsEntry)v.get(i);
	    		l[i] = entry.getFilename();
	    	}
	    	return l;
		}
		catch (Exception e) {
			throw new FTPException(e);
		}		
	}	
	
	public String[] dirNewer(long time) throws FTPException {
		// time is in milliseconds since the epoch and is compared against remote mtime; null means
		// no name filter.
		return dirFilter(null, time, "newer");
	}
	
	public String[] dirOlder(long time) throws FTPException {
		return dirFilter(null, time, "older");
	}
	
	@SuppressWarnings("unchecked")
	public String[] dirFilter(String filter, long time, String how) throws FTPException {
		// Same as the four-argument form with no control-file check.
		return dirFilter(filter, time, how, null);
	}

	@SuppressWarnings("unchecked")
	public String[] dirFilter(String filter, long time, String how, String ctrlSuffix) throws FTPException {
		// Entries pass three filters in order: name pattern, modification time, then control file.
		// Each later filter runs only for entries that survived the earlier ones.
		try {
	    	if (!connected) {
	    		connect();
	    	}
	    	else {
	    		connectChannel();
	    	}
	    	Pattern pattern = null;
	    	// The pattern syntax is whatever StringUtility.getPattern accepts, and find() accepts
	    	// a match anywhere in the name.
	    	if (!StringUtility.isEmpty(filter)) pattern = StringUtility.getPattern(filter);
	    	Vector v = ((ChannelSftp)channel).ls(".");
	    	ArrayList<String> l = new ArrayList<String>();
	    	for (int i=0; i<v.size(); i++) {
	    		LsEntry entry = (LsEntry) v.get(i);
	    		boolean b = true;
	    		if (pattern != null) {
	    			Matcher pm = pattern.matcher(entry.getFilename());
	    			b = pm.find();
	    		}
	    		// Each entry reaching this point costs an extra stat round trip. A how value other
	    		// than "newer" or "older" lets every entry pass.
	    		if (b && !StringUtility.isEmpty(how)) {
	    			SftpATTRS attrs = ((ChannelSftp)channel).stat(entry.getFilename());
	    			if ("newer".equalsIgnoreCase(how)) {
	    				// Seconds are scaled to milliseconds. "newer" includes an equal time and
	    				// "older" is strictly earlier, so the two lists never share an entry for
	    				// the same time.
	    				b = attrs.getMTime()*1000L>=time;
	    			}
	    			else
	    			if ("older".equalsIgnoreCase(how)) {
	    				b = attrs.getMTime()*1000L<time;
	    			}    			
	    		}
	    		if (b) {
	    			// The dot is kept: "data.csv" with suffix "ok" gives "data.ok". A name with no
	    			// dot, or a dot at index 0, gets the suffix appended to the whole name, so
	    			// ".profile" gives ".profileok". A control file passes this test by its own
	    			// name, so it is listed unless the pattern excludes it.
	    			if (!StringUtility.isEmpty(ctrlSuffix)) {
	    				String ctrl = entry.getFilename();
	    				int dot = ctrl.lastIndexOf('.');
	    				if (dot>0) ctrl = ctrl.substring(0, dot+1);
	    				ctrl += ctrlSuffix;
	    				if (!exists(ctrl)) b=false;
	    			}
	    			if (b) {
	    				l.add(entry.getFilename());
	    			}
	    		}
	    	}
	    	return l.toArray(new String[l.size()]);
		}
		catch (Exception e) {
			throw new FTPException(e);
		}		
	}	
	
	/**
	 * @see ChannelSftp#put(String, String, SftpProgressMonitor, int)
	 */
	public void put(File f) throws Exception {
		// Uploads into the current remote directory under the local file's name.
		put(f, ".");
	}

	public int simpleList() {
		try {
			// Counts entries other than "." and "..". Returning -1 on any failure keeps errors
			// apart from an empty directory, which gives 0.
			String[] files = dir();

			if(debug && logger != null) logger.log(com.jcraft.jsch.Logger.INFO, "dir returns "+(files==null ? "null" : files.length+" element(s)"));
			if (files == null) return 0;

			int n = 0;
			for (int i=0; i<files.length; i++) {
				if (".".equals(files[i]) || "..".equals(files[i])) continue;
				n++;
				if(debug && logger != null) logger.log(com.jcraft.jsch.Logger.INFO, "  "+n+" : "+files[i]);
			}
			if(debug && logger != null) logger.log(com.jcraft.jsch.Logger.INFO, n+" file" + (n>1 ? "s" : "")+" in directory");
			return n;
		} catch (Exception e) {
			return -1;
		}
	}	

	/**
	 * @see ChannelSftp#put(String, String, SftpProgressMonitor, int)
	 */
	public void put(File f, String remoteName) throws Exception {
    	// OVERWRITE replaces an existing remote file of the same name.
    	if (!connected) {
    		connect();
    	}
    	else {
    		connectChannel();
    	}		
		SftpProgressMonitor mon = null;
		if (verbose) {
			mon = new MyProgressMonitor();
		}
		((ChannelSftp)channel).put(f.getAbsolutePath(), remoteName, mon, ChannelSftp.OVERWRITE);
		if (logTransfert) {
			try {
	    		// When remoteName is ".", the file lands under its local name, so the log uses
	    		// f.getName(). The size is read from the local file after the upload.
	    		execute("log:sftp:PUT '" +pwd()+"/"+ (".".equals(remoteName) ? f.getName() : remoteName) + "' (" + f.length() + " bytes)", false);
			} catch (Exception e) {}
		}
		if (logLocal) log4j.info("PUT '" +pwd()+"/"+ (".".equals(remoteName) ? f.getName() : remoteName) + "' (" + f.length() + " bytes)");
	}
	
	/**
	 * @see ChannelSftp#put(String, String, SftpProgressMonitor, int)
	 */
	public void append(File f, String remoteName) throws Exception {
    	if (!connected) {
    		connect();
    	}
    	else {
    		connectChannel();
    	}		
		SftpProgressMonitor mon = null;
		if (verbose) {
			mon = new MyProgressMonitor();
		}
		((ChannelSftp)channel).put(f.getAbsolutePath(), remoteName, mon, ChannelSftp.APPEND);
		if (logTransfert) {
			try {
	    		execute("log:sftp:APPEND '" +pwd()+"/"+ (".".equals(remoteName) ? f.getName() : remoteName) + "' (" + f.length() + " bytes)", false);
			} catch (Exception e) {}
		}
		if (logLocal) log4j.info("APPEND '" +pwd()+"/"+ (".".equals(remoteName) ? f.getName() : remoteName) + "' (" + f.length() + " bytes)");
	}
	
	/**
	 * @see ChannelSftp#rm(String)
	 */
	public void delete(String remoteName) throws FTPException {
		try {
	    	if (!connected) {
	    		connect();
	    	}
	    	else {
	    		connectChannel();
	    	}	
			((ChannelSftp)channel).rm(remoteName);
			if (logTransfert) {
				try {
		    		execute("log:sftp:DELETE '" +pwd()+"/"+ remoteName + "'", false);
				} catch (Exception e) {}
			}
			if (logLocal) log4j.info("DELETE '" +pwd()+"/"+ remoteName + "'");
		}		
		catch (Exception e) {
			throw new FTPException(e);
		}
	}
	
	/**
	 * @see ChannelSftp#cd(String)
	 */
	public void chdir(String remoteDir) throws FTPException {
		try {
	    	if (!connected) {
	    		connect();
	    	}
	    	else {
	    		connectChannel();
	    	}	
			((ChannelSftp)channel).cd(remoteDir);
		}
		catch (Exception e) {
			throw new FTPException(e);
		}
	}
	
	/**
	 * @see ChannelSftp#pwd()
	 */
	public String pwd() throws FTPException {
		try {
	    	if (!connected) {
	    		connect();
	    	}
	    	// connectChannel() runs even after a fresh connect(); it returns at once when the
	    	// channel is open. The logging in other methods calls this, so it can also reopen a
	    	// channel.
	    	connectChannel();
	    	return ((ChannelSftp)channel).pwd();
		}
		catch (Exception e) {
			throw new FTPException(e);
		}
	}
	
	/**
	 * @see ChannelSftp#mkdir(String)
	 */
	public void mkdir(String remoteDir) throws FTPException {
		try {
	    	if (!connected) {
	    		connect();
	    	}
	    	// Creates a single level; the interactive "mkdirs" command builds nested paths one
	    	// level at a time.
	    	connectChannel();
			((ChannelSftp)channel).mkdir(remoteDir);
		}
		catch (Exception e) {
			throw new FTPException(e);
		}
	}
	
    // Prints transfer progress on standard output. It always returns true from count(), so it
    // never cancels a transfer.
    class MyProgressMonitor implements SftpProgressMonitor {
    	long count = 0;
    	long max = 0;
    	private long percent = -1;
    	String file;
    	long size;
    	String unit = "Ko";
      	public void init(int op, String src, String dest, long max) {
			File f = new File(src);
			file = f.getName();
      		this.max = max;
      		// The size is shown in Ko, or in Mo above 2048 Ko, using integer division: 5,000,000
      		// bytes gives 4882 Ko and then 4 Mo.
      		size = max/1024l;
      		if (size>2048) {
      			size = size/1024l;
      			unit = "Mo";
      		}
      		count = 0;
      		percent = -1;
      	}
      	public boolean count(long count) {
      		this.count+=count;
      		// percent is the running total against max. Bytes that do not raise it print a line
      		// break; a rise rewrites the line through "\r". With max 1000, counts of 5 and 5 print
      		// 0 % then 1 %.
      		if(percent>=this.count*100/max) {
        		System.out.println();
      			return true;
      		}
      		percent=this.count*100/max;
      		System.out.print("\r "+percent+" % of "+size+" "+unit);
      		return true;
      	}
      	public void end() {
      		System.out.println("\nFile '"+file+"' transfert completed");
      	}
    }	

	public static void main(String[] args) throws Exception {
		Sftp sftp = new Sftp();
		
		if (args.length == 0) {
			sftp.usage();
			return;
		}
		
		// getOpt() reads the inherited connection options first; this loop then reads the Sftp
		// flags. A flag that needs a value takes the next argument only when one follows.
		sftp.getOpt(args);
		String filename = null;
		String cmd = null;
		for (int i=0; i<args.length; i++) {
			if("-r".equals(args[i])) {
				sftp.setUseRestart(true);
			}
			else
			if("-co".equals(args[i])) {
				sftp.setChangeOnly(true);
			}
			else
			if("-v".equals(args[i])) {
				sftp.setVerbose(true);
			}
			else
			if("-dir".equals(args[i]) && i<args.length-1) {
				sftp.setDirectory(args[++i]);
			}
			else
			if ("-f".equals(args[i]) && i<args.length-1) {
				filename = args[++i];
			}
			else
			if ("-c".equals(args[i]) && i<args.length-1) {
				cmd = args[++i];
			}
			else
			if ("-?".equals(args[i])) {
				// Prints usage and exits before any connection is opened.
				sftp.usage();
				return;
			}			
		}
		sftp.connect();
		// The same filename serves as remote name and local destination for get. With no -c, or an
		// unknown one, the interactive loop runs.
		if ("get".equals(cmd)) {
			File dest = new File(filename);
			sftp.get(filename, dest);
		}
		else
		if ("put".equals(cmd)) {
			File file = new File(filename);
			sftp.put(file);
		}
		else
		if ("size".equals(cmd)) {
			System.err.println("SIZE="+sftp.size(filename));
		}
		else {
			sftp.process();
		}
		sftp.disconnect();
	}	

    @Override
    protected void usage() {
    	super.usage();
    	// Adds the Sftp flags after the inherited usage text.
    	System.err.println("       [-v (verbose)][-r use_restart][-co change_only][-dir directory][-f filename][-c <get|put|size>]");
    }
    
    public void process() throws Exception {
    	// Runs the shell as owner of the connection: quit, exit and end of input close it.
    	process(false);
    }
    
    // Interactive shell: each stdin line is split on whitespace and dispatched on its first word.
    // The loop ends at end of input or on quit, q or exit. With cnx true, the connection belongs
    // to the caller, so quit and exit leave the channel open and the session is not disconnected
    // at the end. Most commands print a SftpException and keep looping.
    public void process(boolean cnx) throws Exception {
		String str;
		PrintWriter out = new PrintWriter(System.out, true);

		// Only remembers the last compression level for display.
		int level = 0;

		System.out.print("sftp> ");
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		while ((str = stdin.readLine()) != null) {
			str = str.trim();
			if (str.length() == 0)
				continue;
			StringTokenizer st = new StringTokenizer(str);
			ArrayList<String> cmds = new ArrayList<String>();
			while (st.hasMoreTokens()) {
				cmds.add(st.nextToken());
			}
			String cmd = cmds.get(0);
			if (cmd.equals("quit") || cmd.equals("q")) {
				if (!cnx) ((ChannelSftp) channel).quit();
				break;
			} else if (cmd.equals("exit")) {
				if (!cnx) ((ChannelSftp) channel).exit();
				break;
			} else if (cmd.equals("rekey")) {
				session.rekey();
			} else if (cmd.equals("compression")) {
				if (cmds.size() < 2) {
					out.println("compression level: " + level);
					System.out.print("sftp> ");
					continue;
				}
				// Level 0 disables compression in both directions, and any other integer enables
				// zlib. The rekey applies the settings. A non-numeric level keeps the old
				// settings, but the rekey still runs.
				try {
					level = Integer.parseInt(cmds.get(1));
					if (level == 0) {
						session.setConfig("compression.s2c", "none");
						session.setConfig("compression.c2s", "none");
					} else {
						session.setConfig("compression.s2c", "zlib@openssh.com,zlib,none");
						session.setConfig("compression.c2s", "zlib@openssh.com,zlib,none");
					}
				} catch (Exception e) {
				}
				session.rekey();
			} else if (cmd.equals("cd") || cmd.equals("lcd")) {
				if (cmds.size() < 2) {
					out.println("usage: cd <dir>");
					System.out.print("sftp> ");
					continue;
				}
				String path = cmds.get(1);
				try {
					// lcd changes the channel's local directory, which relative local paths of get
					// and put use.
					if (cmd.equals("cd"))
						((ChannelSftp) channel).cd(path);
					else
						((ChannelSftp) channel).lcd(path);
				} catch (SftpException e) {
					out.println(e.toString());
				}
			} else if (cmd.equals("rm") || cmd.equals("rmdir") || cmd.equals("mkdir")) {
				if (cmds.size() < 2) {
					if ("rm".equals(cmd))
						out.println("usage: " + cmd + " < file>");
					else
						out.println("usage: " + cmd + " <dir>");
				    System.out.print("sftp> ");
					continue;
				}
				String path = cmds.get(1);
				try {
					if (cmd.equals("rm"))
						((ChannelSftp) channel).rm(path);
					else if (cmd.equals("rmdir"))
						((ChannelSftp) channel).rmdir(path);
					else
						((ChannelSftp) channel).mkdir(path);
				} catch (SftpException e) {
					out.println(e.toString());
				}
			} else if (cmd.equals("mkdirs")) {
			    if (cmds.size() < 2) {
			    	out.println("usage: mkdirs <dir>");
			    	System.out.print("sftp> ");
			    	continue;
			    }
			    // Walks the path one segment at a time and skips empty segments, so "a//b/c"
			    // checks "a", "a/b" and "a/b/c". A leading "/" is dropped, making "/x/y" relative.
			    String[] tokens = cmds.get(1).split("/");
			    StringBuilder sb = new StringBuilder();
			    for (int i=0; i<tokens.length; i++) {
			    	if (StringUtility.isEmpty(tokens[i])) continue;
			    	if (sb.length()>0) sb.append("/");
			    	sb.append(tokens[i]);
			    	boolean create = true;
			    	try {
			    		try {
			    			// A failed stat counts as missing. An existing non-directory keeps
			    			// create true, so its mkdir fails and the loop stops with a message.
			    			SftpATTRS attrs = ((ChannelSftp) channel).stat(sb.toString());
			    			if (attrs!=null && attrs.isDir()) create = false;
			    		}
			    		catch (SftpException e) {}
			    		if (create) ((ChannelSftp) channel).mkdir(sb.toString());
			    	}
					catch (SftpException e) {
						out.println("error creating dir "+sb.toString()+" : "+e.toString());
						break;
					}			    	
			    }
			} else if (cmd.equals("chgrp") || cmd.equals("chown") || cmd.equals("chmod")) {
				if (cmds.size() != 3) {
					out.println("usage: chxxx <arg1> <arg2>");
					System.out.print("sftp> ");
					continue;
				}
				String path = cmds.get(2);
				int idOrMode = 0;
				boolean process = true;
				if (cmd.equals("chmod")) {
					// parse the octal permission digits
					byte[] modeDigits = cmds.get(1).getBytes();
					// Builds the mode from octal digits, three bits per digit: "755" gives 7<<6 |
					// 5<<3 | 5 = 493. Any character outside 0-7 sets idOrMode to -1 and the command is
					// skipped without a message.
					for (int j = 0; j < modeDigits.length; j++) {
						int k = modeDigits[j];
						if (k < '0' || k > '7') {
							idOrMode = -1;
							break;
						}
						idOrMode <<= 3;
						idOrMode |= (k - '0');
					}
					if (idOrMode == -1) {
						process = false;
					}
				} else {
					// chgrp and chown take a decimal numeric id. A non-numeric id skips the
					// command without a message.
					try {
						idOrMode = Integer.parseInt(cmds.get(1));
					} catch (Exception e) {
						process = false;
					}
				}
				if (process) {
					try {
						if (cmd.equals("chgrp")) {
							((ChannelSftp) channel).chgrp(idOrMode, path);
						} else if (cmd.equals("chown")) {
							((ChannelSftp) channel).chown(idOrMode, path);
						} else if (cmd.equals("chmod")) {
							((ChannelSftp) channel).chmod(idOrMode, path);
						}
					} catch (SftpException e) {
						out.println(e.toString());
					}
				}
			} else if (cmd.equals("pwd") || cmd.equals("lpwd")) {
				// pwd reports the remote working directory and lpwd the channel's local one.
				str = (cmd.equals("pwd") ? "Remote" : "Local");
				str += " working directory: ";
				if (cmd.equals("pwd"))
					str += ((ChannelSftp) channel).pwd();
				else
					str += ((ChannelSftp) channel).lpwd();
				out.println(str);
			} else if (cmd.equals("exists")) {
				if (cmds.size() < 2) {
					out.println("usage:  exists < file>");
				} else {
					String path = cmds.get(1);
					try {
						// A missing path prints the exception text, not "not exists".
						SftpATTRS attrs = ((ChannelSftp) channel).stat(path);
						if (attrs != null) {
							out.println("exists "+(attrs.isDir() ? "(dir)" : "(file)"));
						} else {
							out.println("not exists");
						}
					} catch (SftpException e) {
						out.println(e.toString());
					}
				}
			} else if (cmd.equals("ls") || cmd.equals("dir")) {
				String path = ".";
				// Exactly one argument selects the path; more arguments fall back to ".". Each
				// line is the server's long listing form.
				if (cmds.size() == 2)
					path = cmds.get(1);
				try {
					Vector listing = ((ChannelSftp) channel).ls(path);
					if (listing != null) {
						for (int idx = 0; idx < listing.size(); idx++) {
							Object obj = listing.elementAt(idx);
							if (obj instanceof com.jcraft.jsch.ChannelSftp.LsEntry) {
								out.println(((com.jcraft.jsch.ChannelSftp.LsEntry) obj).getLongname());
							}
						}
					}
				} catch (SftpException e) {
					out.println(e.toString());
				}
			} else if (cmd.equals("lls") || cmd.equals("ldir")) {
				String path = ".";
				if (cmds.size() == 2)
					path = cmds.get(1);
				try {
					// Resolves against the JVM's working directory, not the channel's lcd
					// directory.
					java.io.File file = new java.io.File(path);
					if (!file.exists()) {
						out.println(path + ": No such file or directory");
					} else if (file.isDirectory()) {
						String[] list = file.list();
						for (int idx = 0; idx < list.length; idx++) {
							out.println(list[idx]);
						}
					} else {
						out.println(path);
					}
				} catch (Exception e) {
					out.println(e);
				}
			} else if (cmd.equals("get") || cmd.equals("get-resume") || cmd.equals("get-append") || cmd.equals("put") || cmd.equals("put-resume") || cmd.equals("put-append")) {
				if ((cmds.size() != 2) && (cmds.size() != 3)) {
					out.println("usage: cmd < file> [name]");
					System.out.print("sftp> ");
					continue;
				}
				String p1 = cmds.get(1);
				// The target defaults to "." for both directions. Mode 0 is ChannelSftp.OVERWRITE,
				// RESUME continues a partial transfer, and APPEND adds to the end.
				String p2 = ".";
				if (cmds.size() == 3)
					p2 = cmds.get(2);
				try {
					if (cmd.startsWith("get")) {
						int mode = 0;
						if (cmd.equals("get-resume")) {
							mode = ChannelSftp.RESUME;
						} else if (cmd.equals("get-append")) {
							mode = ChannelSftp.APPEND;
						}
						((ChannelSftp) channel).get(p1, p2, (SftpProgressMonitor) null, mode);
					} else {
						int mode = 0;
						if (cmd.equals("put-resume")) {
							mode = ChannelSftp.RESUME;
						} else if (cmd.equals("put-append")) {
							mode = ChannelSftp.APPEND;
						}
						((ChannelSftp) channel).put(p1, p2, (SftpProgressMonitor) null, mode);
					}
				} catch (SftpException e) {
					out.println(e.toString());
				}
			} else if (cmd.equals("ln") || cmd.equals("symlink") || cmd.equals("rename")) {
				if (cmds.size() != 3) {
					out.println("usage: cmd < file> < file>");
					System.out.print("sftp> ");
					continue;
				}
				String p1 = cmds.get(1);
				String p2 = cmds.get(2);
				try {
					// ln and symlink both create p2 as a symbolic link to p1.
					if (cmd.equals("rename"))
						((ChannelSftp) channel).rename(p1, p2);
					else
						((ChannelSftp) channel).symlink(p1, p2);
				} catch (SftpException e) {
					out.println(e.toString());
				}
			} else if (cmd.equals("stat") || cmd.equals("lstat")) {
				if (cmds.size() != 2) {
					out.println("usage: cmd < file>");
					System.out.print("sftp> ");
					continue;
				}
				String p1 = cmds.get(1);
				SftpATTRS attrs = null;
				try {
					// stat follows a symbolic link, while lstat describes the link itself.
					if (cmd.equals("stat"))
						attrs = ((ChannelSftp) channel).stat(p1);
					else
						attrs = ((ChannelSftp) channel).lstat(p1);
				} catch (SftpException e) {
					out.println(e.toString());
				}
				if (attrs != null) {
					if(attrs.isDir()) out.println("<DIR> "+attrs);
					else out.println(attrs);
				}
			} else if (cmd.equals("readlink")) {
				if (cmds.size() != 2) {
					out.println("usage: readlink < file>");
					System.out.print("sftp> ");
					continue;
				}
				String p1 = cmds.get(1);
				String filename = null;
				try {
					filename = ((ChannelSftp) channel).readlink(p1);
					out.println(filename);
				} catch (SftpException e) {
					out.println(e.toString());
				}
			} else if (cmd.equals("realpath")) {
				if (cmds.size() != 2) {
					out.println("usage: realpath < file>");
					System.out.print("sftp> ");
					continue;
				}
				String p1 = cmds.get(1);
				String filename = null;
				try {
					filename = ((ChannelSftp) channel).realpath(p1);
					out.println(filename);
				} catch (SftpException e) {
					out.println(e.toString());
				}
			} else if (cmd.equals("size")) {
				if (cmds.size() != 2 && cmds.size()!=3) {
					out.println("usage: size < file>");
					System.out.print("sftp> ");
					continue;
				}
				String p1 = cmds.get(1);
				// Calls this.size(), which can reconnect. It prints -1 for directories or missing
				// files, and any other failure leaves the loop as an FTPException.
				out.println(size(p1));
			} else if (cmd.equals("version")) {
				out.println("SFTP protocol version " +((ChannelSftp) channel).version());
			} else {
				out.println("unimplemented command: " + cmd);
			}
			System.out.print("sftp> ");
		}
		// In owner mode the SSH session is closed when the loop ends.
		if (!cnx) session.disconnect();		
	}

	public void init(String host, int port, PrintWriter debugWriter, int timeout, boolean debug) throws FTPException {
		// host and port are ignored; only the timeout, debug flag and a logger writing to
		// debugWriter are set. JSch.setLogger is static, so in debug mode it applies to every JSch
		// session in the JVM.
		this.timeout = timeout;
		this.debug = debug;
		this.logger = new SFTPLogger(debugWriter);
		if(debug) JSch.setLogger(logger);
	}

	public void init(boolean debug, PrintWriter debugWriter) {
		// Same as the other init without changing the timeout.
		this.debug = debug;
		this.logger = new SFTPLogger(debugWriter);
		if(debug) JSch.setLogger(logger);
	}

	// Login, connect mode and transfer type are no-ops here, and their arguments are ignored.
	public void login(String user, String pass) throws FTPException {
	}

	public void setConnectMode(int mode) {
	}

	public void setType(int mode) {
	}
	
	public void quit() {
		try {
			// Any exception from disconnect() is swallowed.
			disconnect();
		} catch (Exception e) {}
	}
	
	public boolean supportDetailedDir() {
		return true;
	}

	@SuppressWarnings("unchecked")
	public TxFile[] detailedDir() throws FTPException {
		try {
	    	if (!connected) {
	    		connect();
	    	}
	    	else {
	    		connectChannel();
	    	}
	    	// Skips "." and "..", then calls size() and modtime() per entry, costing two stat
	    	// round trips. Entries with size -1, which means directories or files that vanished,
	    	// are left out. The remote date is in milliseconds.
	    	Vector v = ((ChannelSftp)channel).ls(".");
	    	ArrayList<TxFile> list = new ArrayList<TxFile>();
	    	for (int i=0; i<v.size(); i++) {
	    		LsEntry entry = (LsEntry)v.get(i);
	    		if (".".equals(entry.getFilename()) || "..".equals(entry.getFilename())) continue;
	    		long sz = size(entry.getFilename());
	    		if (sz != -1) {
	    			Date date = modtime(entry.getFilename());
	    			TxFile tx = new TxFile();
	    			tx.setName(entry.getFilename());
	    			tx.setSize(sz);
	    			tx.setRemoteDate(date.getTime());
	    			list.add(tx);	    			
	    		}
	    	}
	    	return list.toArray(new TxFile[list.size()]);
		}
		catch (Exception e) {
			throw new FTPException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public String[] dir(String name, boolean b) throws FTPException {
		try {
	    	if (!connected) {
	    		connect();
	    	}
	    	else {
	    		connectChannel();
	    	}
	    	// Lists the given path instead of "."; b is ignored.
	    	Vector v = ((ChannelSftp)channel).ls(name);
	    	String[] l = new String[v.size()];
	    	for (int i=0; i<v.size(); i++) {
	    		LsEntry entry = (LsEntry)v.get(i);
	    		l[i] = entry.getFilename();
	    	}
	    	return l;
		}
		catch (Exception e) {
			throw new FTPException(e);
		}	
	}

	public void initGet(String name) throws FTPException {
		// Only records the name; the remote read starts in getDataInputStream().
		this.remoteFileName = name;
	}

	public void closeData() throws FTPException {
	}

	public String site(String s) throws FTPException {
		return null;
	}

	public void deleteAS400(String name) throws FTPException {
	}

	public InputStream getDataInputStream() throws FTPException {
		// The caller owns the returned stream and must close it. The log line is written when the
		// stream opens, before any byte is read, so it carries no size.
		return getInputStream(remoteFileName);
	}

	private InputStream getInputStream(String remote) throws FTPException {
		try {
			InputStream is = ((ChannelSftp)channel).get(remote, null, 0);
			if (logTransfert) {
				try {
		    		execute("log:sftp:GET '" +pwd()+"/"+ remote + "'", false);
				} catch (Exception e) {}
			}
			if (logLocal) log4j.info("GET '" +pwd()+"/"+ remote + "'");
			return is;
		} catch (SftpException e) {
			throw new FTPException(e);
		}
	}

	public void put(String absolutePath, String name) throws FTPException {
		try {
			((ChannelSftp)channel).put(absolutePath, name, ChannelSftp.OVERWRITE);
			if (logTransfert) {
				try {
		    		execute("log:sftp:PUT '" +pwd()+"/"+ name + "'", false);
				} catch (Exception e) {}
			}
			if (logLocal) log4j.info("PUT '" +pwd()+"/"+ name + "'");
		} catch (SftpException e) {
			throw new FTPException(e);
		}
	}

	public void append(String absolutePath, String name) throws FTPException {
		try {
			((ChannelSftp)channel).put(absolutePath, name, ChannelSftp.APPEND);
			if (logTransfert) {
				try {
		    		execute("log:sftp:APPEND '" +pwd()+"/"+ name + "'", false);
				} catch (Exception e) {}
			}
			if (logLocal) log4j.info("APPEND '" +pwd()+"/"+ name + "'");
		} catch (SftpException e) {
			throw new FTPException(e);
		}
	}

	// The log reports data.length as the uploaded size.
	public void put(byte[] data, String remoteName) throws FTPException {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			((ChannelSftp)channel).put(bais, remoteName, ChannelSftp.OVERWRITE);
			if (logTransfert) {
				try {
		    		execute("log:sftp:PUT '" +pwd()+"/"+ remoteName + "' (" + data.length + " bytes)", false);
				} catch (Exception e) {}
			}
			if (logLocal) log4j.info("PUT '" +pwd()+"/"+ remoteName + "' (" + data.length + " bytes)");
		} catch (SftpException e) {
			throw new FTPException(e);
		}
	}

	public void append(byte[] data, String remoteName) throws FTPException {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			((ChannelSftp)channel).put(bais, remoteName, ChannelSftp.APPEND);
			if (logTransfert) {
				try {
		    		execute("log:sftp:APPEND '" +pwd()+"/"+ remoteName + "' (" + data.length + " bytes)", false);
				} catch (Exception e) {}
			}
			if (logLocal) log4j.info("APPEND '" +pwd()+"/"+ remoteName + "' (" + data.length + " bytes)");
		} catch (SftpException e) {
			throw new FTPException(e);
		}
	}

	public String sendCommand(String cmd) throws FTPException {
		try {
			// Runs the command over the SSH session through execute(), echoing output in debug
			// mode. Newlines become "|" so the report fits on one line.
			String ret = execute(cmd, debug);
			if (logTransfert) {
				try {
		    		execute("log:sftp:CMD '" + cmd.replace('\n', '|') + "' returns '" + ret.replace('\n', '|') + "'", false);
				} catch (Exception e) {}
			}
			if (logLocal) log4j.info("CMD '" + cmd.replace('\n', '|') + "' returns '" + ret.replace('\n', '|') + "'");
			return ret;
		}
		catch (Exception e) {
			throw new FTPException(e);
		}
	}
	
	public void put(InputStream data, String remoteName) throws FTPException {
		try {
			((ChannelSftp)channel).put(data, remoteName, ChannelSftp.OVERWRITE);
			if (logTransfert) {
				try {
		    		execute("log:sftp:PUT '" +pwd()+"/"+ remoteName + "'", false);
				} catch (Exception e) {}
			}
			if (logLocal) log4j.info("PUT '" +pwd()+"/"+ remoteName + "'");
		} catch (SftpException e) {
			throw new FTPException(e);
		}
	}
	
	public void append(InputStream data, String remoteName) throws FTPException {
		try {
			((ChannelSftp)channel).put(data, remoteName, ChannelSftp.APPEND);
			if (logTransfert) {
				try {
		    		execute("log:sftp:APPEND '" +pwd()+"/"+ remoteName + "'", false);
				} catch (Exception e) {}
			}
			if (logLocal) log4j.info("APPEND '" +pwd()+"/"+ remoteName + "'");
		} catch (SftpException e) {
			throw new FTPException(e);
		}
	}	
	
	// Both are backed by stat, through size() and modtime().
	public boolean isSizeSupported() {
		return true;
	}
	
	public boolean isMdtmSupported () {
		return true;
	}
	
	public Map getFtpSupportedCommands() {
		// No supported-command map exists for SFTP.
		return null;
	}
	
	public void setGateway(FtpClient gateway) {
		this.parent = gateway;
	}
	
	public void setParameter(String name, String value) {
	}


	public void setSshTunnel(SshTunnel ssh) {
	}

	public void setDomainProxyMapper(Object domainProxyMapper) {
	}
	
	public String getUrl() {
		StringBuilder sb = new StringBuilder("sftp://");
		sb.append(user).append("@").append(host).append(":").append(port);
		if (!StringUtility.isEmpty(directory)) {
			if (!directory.startsWith("/")) sb.append("/");
			sb.append(directory);
		}
		return sb.toString();
	}

}
