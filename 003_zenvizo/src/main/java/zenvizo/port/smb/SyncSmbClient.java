/*
 * Moves files to, from and around an SMB share for an integration port, using one of two back ends
 * that wantUseSmbj() picks on every call. One is jcifs SmbFile objects built by getSmbFile; the
 * other is a Smbj connection cached in the smbj field by createSmbj and dropped by closeSmbj.
 * Connection settings live in params, which readParams() fills lazily from a deployed "smb" url
 * resource or from the bean fields, and which connect and connectUrl then patch. The url-based
 * methods open a one-shot connection from a full smb url instead. Each public operation logs the
 * canonical path, rewraps errors with the file name and ends with flushDebug().
 */
package zenvizo.port.smb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jcifs.Config;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import zenvizo.jms.gw.TxFile;
import zenvizo.jms.gw.TxFileComparator;
import zenvizo.port.AbstractPort;
import zenvizo.server.DeployedResources;
import zenvizo.server.Manager;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.UrlResource;
import zenvizo.tools.Smbj;
import zenvizo.util.BeanProperties;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.DynamicConfigProperties;
import zenvizo.util.FileComparator;
import zenvizo.util.FileContent;
import zenvizo.util.MethodInvisible;
import zenvizo.util.MethodParameterNames;
import zenvizo.util.MethodReturnName;
import zenvizo.util.StringUtility;
import zenvizo.util.URLParser;

@ClassVersion(date = {"28/04/2011", "25/05/2011", "03/08/2011", "06/04/2012", "27/07/2012", "15/02/2013", "08/03/2013", "29/10/2013", "03/02/2014", "02/09/2014", "27/10/2014", "06/11/2014", "30/03/2015", "02/04/2015", "09/06/2015", "07/12/2018", "09/04/2020", "28/04/2021", "04/05/2021"}, reason = {"use AbstractPort + add appendLine"
		, "listStable + getStable", "UrlResource + sortOrder", "get + getStable return String (pathName)", "get : tmp file as TX_xxx_filename", "add maxNumberOfElements in list(...) methods", "multiple filters (OR) can be setup using the '|' separator"
		, "prepare to V4.7", "getContent()", "getUrl(url) + getUrlContent(url)", "directory", "flushDebug() to 4.6 / 4.7", "add java-connection-granted"
		, "all exceptions contain filename / operation + existsUrl() + connectUrl() + putUrl()", "add : getFile", "existsIgnoreCase", "-DJCIFS_ENABLE_PLAINTEXT_PASSWORD", "Smbj"
		, "add 'verbose=true' option for traces"})
public class SyncSmbClient extends AbstractPort implements Serializable {
	private static final long serialVersionUID = 2248413619523327806L;

	// Name of a deployed "smb" url resource. When DeployedResources resolves it, readParams takes
	// host, share, credentials and config properties from the resource, and the bean fields below
	// are not copied.
	String urlResource;
	String host;
	String service;
	String directory;
	String domain;
	String user;
	String password;
	// Effective settings used by both back ends. It stays null until the first readParams(), which
	// most operations trigger on demand. Values set through the bean setters after params is built
	// are not seen by operations.
	SmbParam params;
	// When true, get, getFile, getStable and the jcifs branch of getUrl delete the remote file
	// once the local copy has been written.
	boolean deleteAfterRead;
	// Semicolon-separated key=value pairs read by getOptions(name). The "verbose" key switches on
	// extra traces in createSmbj, getUrl() and the jcifs paths.
	String options;
	// Last fallback in wantUseSmbj(), consulted only while params is still null; readParams copies
	// it into params.
	boolean useSmbj;
	// Passed to Smbj only; the jcifs branch always authenticates with NtlmPasswordAuthentication.
	String authType="NTLM";
	// Used by Smbj only, and only when greater than zero; the jcifs urls built by getUrl() carry
	// no port.
	int port=445;
	// Smbj timeout; zero or below leaves the Smbj default in place.
	int timeout;
	String kdc;
	String realm;
	// Cached Smbj connection shared by all relative-path operations. createSmbj returns it
	// unchanged while it exists, and closeSmbj clears it.
	private Smbj smbj;
	boolean verbose;
	// Makes the "createSmbj for ..." trace appear once per instance, not once per new connection.
	private boolean createSmbjDisplayed;
	// Makes wantUseSmbj() log its reason once per instance; later calls may take another branch
	// without any trace.
	private boolean wantUseSmbjDisplayed;

	/** Fills params from the deployed "smb" url resource if any, otherwise from this bean's fields. */
	protected void readParams() {
		// A fresh SmbParam is created on every call, so anything set earlier by connect or
		// connectUrl is discarded if this runs again.
		params=new SmbParam();
		UrlResource resource=(UrlResource)DeployedResources.getResource("smb", urlResource);
		if(resource!=null) {
			try {
				// Host comes from the resource url and the share from its file part; user and
				// password come from the resource itself.
				URLParser url=new URLParser(resource.getUrl());
				params.setHost(url.getHost());
				params.setService(url.getFile());
				params.setUser(resource.getUser());
				params.setPassword(resource.getPassword());

				// Each optional config property is read in its own try block. A missing value, or
				// one of the wrong type such as a "port" that is not an Integer, is skipped, and
				// only that setting keeps its SmbParam default.
				try {
					params.setDomain((String)ConfigProperty.getValue("domain", resource.getConfigProperty()));
				} catch(Exception e) {}

				try {
					params.setDirectory((String)ConfigProperty.getValue("directory", resource.getConfigProperty()));
				} catch(Exception e) {}

				try {
					params.setOptions((String)ConfigProperty.getValue("options", resource.getConfigProperty()));
				} catch(Exception e) {}
				try {
					params.setUseSmbj((Boolean)ConfigProperty.getValue("useSmbj", resource.getConfigProperty()));
				} catch(Exception e) {}
				try {
					params.setAuthType((String)ConfigProperty.getValue("authType", resource.getConfigProperty()));
				} catch(Exception e) {}
				try {
					params.setKdc((String)ConfigProperty.getValue("kdc", resource.getConfigProperty()));
				} catch(Exception e) {}
				try {
					params.setRealm((String)ConfigProperty.getValue("realm", resource.getConfigProperty()));
				} catch(Exception e) {}
				try {
					params.setPort((Integer)ConfigProperty.getValue("port", resource.getConfigProperty()));
				} catch(Exception e) {}
				try {
					params.setTimeout((Integer)ConfigProperty.getValue("timeout", resource.getConfigProperty()));
				} catch(Exception e) {}
			} catch(MalformedURLException e) {
				printDebug("ERROR in UrlResource ["+resource.getUrl()+"]", e);
			}
		} else {
			// No resource was found, so the bean fields are copied; verbose is copied only in this
			// branch.
			params.setHost(host);
			params.setService(service);
			params.setDirectory(directory);
			params.setDomain(domain);
			params.setUser(user);
			params.setPassword(password);

			params.setOptions(options);
			params.setUseSmbj(useSmbj);
			params.setAuthType(authType);
			params.setKdc(kdc);
			params.setRealm(realm);
			params.setPort(port);
			params.setTimeout(timeout);
			params.setVerbose(verbose);
		}
	}

	// Patches params with each non-empty argument and leaves the directory and every empty
	// argument at their current values. When Smbj is chosen, it then replaces the cached
	// connection so the new settings are used. Example: connect("srv", "", null, "bob", "")
	// changes host and user only.
	@Deprecated
	@MethodParameterNames("host service domain user password")
	public void connect(String host, String service, String domain, String user, String password) throws Exception {
		init();
		try {
			if(params==null) readParams();
			if(!StringUtility.isEmpty(host)) params.setHost(host);
			if(!StringUtility.isEmpty(service)) params.setService(service);
			if(!StringUtility.isEmpty(domain)) params.setDomain(domain);
			if(!StringUtility.isEmpty(user)) params.setUser(user);
			if(!StringUtility.isEmpty(password)) params.setPassword(password);
			printDebug("set new connection to "+toString());

			// The cached Smbj was built from the old settings and createSmbj would return it
			// unchanged, so it is closed first and rebuilt already opened.
			if(wantUseSmbj()) {
				closeSmbj();
				createSmbj(true);
			}
		} catch(Exception e) {
			throw e;
		} finally {
			flushDebug();
		}
	}

	// Same as the deprecated form, but also patches the directory when it is non-empty. jcifs
	// paths pick the change up on their next call, since getSmbFile builds a new SmbFile from
	// getUrl() each time.
	@MethodParameterNames("host service directory domain user password")
	public void connect(String host, String service, String directory, String domain, String user, String password) throws Exception {
		init();
		try {
			if(params==null) readParams();
			if(!StringUtility.isEmpty(host)) params.setHost(host);
			if(!StringUtility.isEmpty(service)) params.setService(service);
			if(!StringUtility.isEmpty(directory)) params.setDirectory(directory);
			if(!StringUtility.isEmpty(domain)) params.setDomain(domain);
			if(!StringUtility.isEmpty(user)) params.setUser(user);
			if(!StringUtility.isEmpty(password)) params.setPassword(password);
			printDebug("set new connection to "+toString());

			if(wantUseSmbj()) {
				closeSmbj();
				createSmbj(true);
			}
		} catch(Exception e) {
			throw e;
		} finally {
			flushDebug();
		}
	}

	// Only the Smbj connection is held between calls; the jcifs branch builds SmbFile objects per
	// call and keeps nothing here.
	public void disconnect() {
		closeSmbj();
	}

	// Releases the Smbj connection if the object is collected without disconnect() having been
	// called.
	@Override
	@MethodInvisible("true")
	public void finalize() {
		disconnect();
	}

	/** Returns the cached Smbj client, or builds one from params overridden by the dynamic configuration.
	 * @param open true to open the connection
	 */
	private Smbj createSmbj(boolean open) throws IOException {
		if(params==null) readParams();
		// Once cached, the instance is returned without rereading params or the dynamic
		// configuration; changed settings apply only after closeSmbj().
		if(smbj!=null) {
			if(open&&!smbj.isConnected()) {
				smbj.open();
			}
			return smbj;
		}
		if("true".equals(getOptions("verbose"))) printDebug("createSmbj() reads parameters from params=\n"+params);
		// Anonymous subclass that sends Smbj traces into this port's debug output, marked with a
		// "$ " prefix.
		Smbj s=new Smbj() {
			@Override
			protected void printDebug(String msg, Throwable t) {
				SyncSmbClient.this.printDebug("$ "+msg, t);
			}
		};

		// Every setting follows the same rule: start from params, then let getDynamicConfig
		// override it, so a dynamic configuration value wins over the deployed or bean value.
		s.setHost(params.getHost());
		if(getDynamicConfig("host")!=null) s.setHost(getDynamicConfig("host"));

		// Port and timeout are set only when positive, so the Smbj defaults stay otherwise. A
		// dynamic value that is not a number makes parseInt throw; that exception is ignored and
		// the params value stays.
		if(params.getPort()>0) s.setPort(params.getPort());
		try {
			if(getDynamicConfig("port")!=null) s.setPort(Integer.parseInt(getDynamicConfig("port")));
		} catch(Exception e) {}

		if(params.getTimeout()>0) s.setTimeout(params.getTimeout());
		try {
			if(getDynamicConfig("timeout")!=null) s.setTimeout(Integer.parseInt(getDynamicConfig("timeout")));
		} catch(Exception e) {}

		s.setUsername(params.getUser());
		if(getDynamicConfig("user")!=null) s.setUsername(getDynamicConfig("user"));

		s.setPassword(params.getPassword());
		if(getDynamicConfig("pass")!=null) s.setPassword(getDynamicConfig("pass"));
		// an encrypted password decrypts to "WL" followed by the clear password
		try {
			// A password that fails to decrypt, or whose result lacks the prefix, is kept exactly
			// as given.
			String pas=Cipher.decrypt("WL", s.getPassword());
			if(pas!=null&&pas.startsWith("WL")) s.setPassword(pas.substring("WL".length()));
		} catch(Exception e) {}

		s.setDomain(params.getDomain());
		if(getDynamicConfig("domain")!=null) s.setDomain(getDynamicConfig("domain"));

		s.setShare(params.getService());
		if(getDynamicConfig("service")!=null) s.setShare(getDynamicConfig("service"));

		s.setDirectory(params.getDirectory());
		if(getDynamicConfig("directory")!=null) s.setDirectory(getDynamicConfig("directory"));

		s.setOptions(params.getOptions());
		if(getDynamicConfig("options")!=null) s.setOptions(getDynamicConfig("options"));

		s.setAuthType(params.getAuthType());
		if(getDynamicConfig("authType")!=null) s.setAuthType(getDynamicConfig("authType"));

		s.setKdc(params.getKdc());
		if(getDynamicConfig("kdc")!=null) s.setKdc(getDynamicConfig("kdc"));

		s.setRealm(params.getRealm());
		if(getDynamicConfig("realm")!=null) s.setRealm(getDynamicConfig("realm"));

		// The debug flag, verbose flag and writer are shared, so Smbj writes into the same trace
		// as this port.
		s.setDebug(isDebug());
		s.setVerbose(params.isVerbose());
		s.setDebugWriter(getDebugWriter());

		// putUrl, getUrl(String) and existsUrl ask for an unopened instance so they can change
		// host and credentials before calling open().
		if(open) s.open();
		if(!createSmbjDisplayed) {
			printDebug("createSmbj for '"+processName+"_"+processPortName+"' on "+s.getCanonicalPath(null, true));
			createSmbjDisplayed=true;
		}
		if("true".equals(getOptions("verbose"))) printDebug("createSmbj() smbj=\n"+s.toJson());
		// The instance is cached even when unopened; a later createSmbj(true) opens it on demand.
		smbj=s;
		return smbj;
	}

	private void closeSmbj() {
		// Close failures are swallowed and the field is cleared in every case, so the next
		// createSmbj builds a new instance from current settings.
		try {
			if(smbj!=null) {
				printDebug("closeSmbj: smbj was "+(smbj.isConnected()?"connected":"not connected"));
				smbj.close();
			}
		} catch(Exception e) {}
		smbj=null;
	}

	/** Sets host, share and directory from an smb url. */
	@MethodParameterNames("url")
	public void connectUrl(String url) throws Exception {
		// Only host, share and directory are replaced; credentials, domain and port stay as
		// configured.
		init();
		try {
			URLParser parser=new URLParser(url);
			if(params==null) readParams();
			params.setHost(parser.getHost());
			if(!StringUtility.isEmpty(parser.getFile())) {
				// The file part is split on "/". The first segment becomes the share and the rest
				// are joined back into the directory. Example: segments share, in, daily give
				// service "share" and directory "in/daily". With a single segment the previous
				// directory is kept; with no file part, share and directory are both kept.
				String t[]=StringUtility.toArray(parser.getFile(), "/", true);
				params.setService(t[0]);
				if(t.length>1) {
					for(int i=1; i<t.length; i++) {
						params.setDirectory(i==1?t[i]:params.getDirectory()+"/"+t[i]);
					}
				}
			}
			printDebug("set new connection to "+toString());
			// As in connect, the cached Smbj is replaced so the new target takes effect.
			if(wantUseSmbj()) {
				closeSmbj();
				createSmbj(true);
			}
		} catch(Exception e) {
			throw e;
		} finally {
			flushDebug();
		}
	}

	// Resolves the local path with getInternalFile and hands the File to put(); any error is
	// rewrapped with both the local and remote names.
	@MethodParameterNames("filepath remoteName")
	public void putFile(String filepath, String remoteName) throws Exception {
		try {
			File file=getInternalFile(filepath);
			put(file, remoteName);
		} catch(Exception e) {
			printDebug("error while sending file '"+filepath+"' to '"+remoteName+"'", e);
			throw new Exception("error while sending file '"+filepath+"' to '"+remoteName+"' : "+e.getMessage(), e);
		} finally {
			flushDebug();
		}
	}

	// Same as putFile, but the target is a full smb url handled by putUrl().
	@MethodParameterNames("filepath url")
	public void putUrlFile(String filepath, String url) throws Exception {
		try {
			File file=getInternalFile(filepath);
			putUrl(file, url);
		} catch(Exception e) {
			printDebug("error while sending file '"+filepath+"' to '"+url+"'", e);
			throw new Exception("error while sending file '"+filepath+"' to '"+url+"' : "+e.getMessage(), e);
		} finally {
			flushDebug();
		}
	}

	// Writes the message to remoteName, relative to the configured directory, replacing its
	// content. getInputStream turns the message into a stream, which goes either to Smbj.put or
	// into a jcifs output stream in 8192-byte chunks. The input stream is closed in finally on
	// every path.
	@MethodParameterNames("message remoteName")
	public void put(Object message, String remoteName) throws Exception {
		init();
		InputStream in=null;
		try {
			printDebug("SyncSmbClient.put("+(message==null?"null":message.getClass().getName())+","+remoteName+")");
			in=getInputStream(message);
			if(wantUseSmbj()) {
				Smbj smbj=createSmbj(true);
				smbj.put(in, remoteName);
				printDebug("file '"+remoteName+"' sent");
				log("smb", smbj.getCanonicalPath(remoteName, true), "java-connection-granted");
			} else {
				SmbFile smb=getSmbFile(remoteName);
				SmbFileOutputStream out=new SmbFileOutputStream(smb);
				// The byte total is kept only for the trace. read() returns -1 at end of stream,
				// which ends the loop.
				byte buff[]=new byte[8192];
				int total=0;
				int n;
				while((n=in.read(buff))>0) {
					out.write(buff, 0, n);
					total+=n;
				}
				// The output is flushed and closed before logging, so the write is complete on the
				// share when the success trace appears.
				out.flush();
				out.close();
				printDebug("file '"+remoteName+"' sent ("+total+" bytes)");
				log("smb", smb.getCanonicalPath(), "java-connection-granted");
			}
		} catch(Exception e) {
			printDebug("error while sending message to '"+remoteName+"'", e);
			throw new Exception("error while sending message to '"+remoteName+"' : "+e.getMessage(), e);
		} finally {
			try {
				if(in!=null) in.close();
			} catch(Exception e) {}
			flushDebug();
		}
	}

	/** Sends a message to a full smb url; user, password and domain in the url override the configured ones. */
	@MethodParameterNames("message url")
	public void putUrl(Object message, String url) throws Exception {
		init();
		InputStream in=null;
		try {
			if(params==null) readParams();
			url=url.replace('\\', '/');
			if(!url.startsWith("smb:")&&!url.startsWith("cifs:")) url="smb:"+url;
			printDebug("SyncSmbClient.putUrl("+(message==null?"null":message.getClass().getName())+","+url+")");
			// Defaults come from the bean fields, not from params, and are replaced only by
			// non-empty parts of the url.
			String user=this.user;
			String pass=this.password;
			String domain=this.domain;
			String filename=null;
			String service=null;

			URLParser p=new URLParser(url);
			if(!StringUtility.isEmpty(p.getUser())) user=p.getUser();
			if(!StringUtility.isEmpty(p.getPassword())) {
				pass=p.getPassword();
				try {
					// Only UnsupportedOperationException is caught here; a password that decrypts
					// without the prefix is kept as written in the url.
					String pas=Cipher.decrypt("WL", pass);
					if(pas.startsWith("WL")) pass=pas.substring("WL".length());
				} catch(UnsupportedOperationException e) {}
			}
			if(!StringUtility.isEmpty(p.getDomain())) domain=p.getDomain();

			// The file part is cut at its last slash: everything before it is used as the Smbj
			// share and the rest as the file name. Example: a file part share/dir/f.txt gives
			// share share/dir and file f.txt. When there is no slash past position 0, service
			// stays null and the whole file part is the name.
			filename=p.getFile();
			int slash=filename.lastIndexOf('/');
			if(slash>0) {
				service=filename.substring(0, slash);
				filename=filename.substring(slash+1);
			}
			in=getInputStream(message);

			// The cached connection is dropped and an unopened one is built from params, so
			// options, auth type and timeout are kept; host, port, credentials and share then come
			// from the url. It is closed again in finally, so later relative calls rebuild the
			// configured connection instead of reusing this target.
			if(wantUseSmbj()) {
				Smbj smbj=null;
				try {
					closeSmbj();
					smbj=createSmbj(false);
					smbj.setHost(p.getHost());
					if(p.getPort()>0) smbj.setPort(p.getPort());
					if(!StringUtility.isEmpty(user)) smbj.setUsername(user);
					if(!StringUtility.isEmpty(pass)) smbj.setPassword(pass);
					if(!StringUtility.isEmpty(domain)) smbj.setDomain(domain);
					if(!StringUtility.isEmpty(service)) smbj.setShare(service);
					smbj.open();
					smbj.put(in, filename);
					printDebug("file '"+filename+"' sent");
					log("smb", smbj.getCanonicalPath(null, true), "java-connection-granted");
				} finally {
					try {
						closeSmbj();
					} catch(Exception e) {}
				}
			} else {
				SmbFile smb=null;
				if(!StringUtility.isEmpty(user)) {
					// With -DJCIFS_ENABLE_PLAINTEXT_PASSWORD=true, the jcifs setting
					// disablePlainTextPasswords is set to false before authenticating. Config is
					// global, so this affects every later jcifs connection in the process.
					if("true".equals(System.getProperty("JCIFS_ENABLE_PLAINTEXT_PASSWORD"))) Config.setProperty("jcifs.smb.client.disablePlainTextPasswords", "false");
					NtlmPasswordAuthentication ntlm=new NtlmPasswordAuthentication(domain, user, pass);
					smb=new SmbFile(url, ntlm);
				} else {
					// Without a user, the url is opened as is, and jcifs handles any credentials
					// inside it.
					smb=new SmbFile(url);
				}

				SmbFileOutputStream out=new SmbFileOutputStream(smb);
				byte buff[]=new byte[8192];
				int n;
				while((n=in.read(buff))>0) {
					out.write(buff, 0, n);
				}
				out.flush();
				out.close();
				printDebug("url '"+url+"' sent");
				log("smb", smb.getCanonicalPath(), "java-connection-granted");
			}
		} catch(Exception e) {
			printDebug("error while sending message to url '"+url+"'", e);
			throw new Exception("error while sending message to url '"+url+"' : "+e.getMessage(), e);
		} finally {
			try {
				if(in!=null) in.close();
			} catch(Exception e) {}
			flushDebug();
		}
	}

	@MethodParameterNames("message remoteName")
	public void append(Object message, String remoteName) throws Exception {
		init();
		InputStream in=null;
		try {
			printDebug("SyncSmbClient.append("+(message==null?"null":message.getClass().getName())+","+remoteName+")");
			in=getInputStream(message);
			if(wantUseSmbj()) {
				Smbj smbj=createSmbj(true);
				smbj.append(in, remoteName);
				printDebug("file '"+remoteName+"' appended");
				log("smb", smbj.getCanonicalPath(remoteName, true), "java-connection-granted");
			} else {
				SmbFile smb=getSmbFile(remoteName);
				SmbFileOutputStream out=new SmbFileOutputStream(smb, true);
				byte buff[]=new byte[8192];
				int n;
				while((n=in.read(buff))>0) {
					out.write(buff, 0, n);
				}
				out.flush();
				out.close();
				printDebug("file '"+remoteName+"' appended");
				log("smb", smb.getCanonicalPath(), "java-connection-granted");
			}
		} catch(Exception e) {
			printDebug("error while appending message to '"+remoteName+"'", e);
			throw new Exception("error while appending message to '"+remoteName+"' : "+e.getMessage(), e);
		} finally {
			try {
				if(in!=null) in.close();
			} catch(Exception e) {}
			flushDebug();
		}
	}

	/** Appends the message, preceded by a CRLF when the remote file is not empty. */
	@MethodParameterNames("message remoteName")
	public void appendLine(Object message, String remoteName) throws Exception {
		init();
		InputStream in=null;
		try {
			printDebug("SyncSmbClient.appendLine("+(message==null?"null":message.getClass().getName())+","+remoteName+")");
			in=getInputStream(message);
			if(wantUseSmbj()) {
				Smbj smbj=createSmbj(true);
				smbj.appendLine(in, remoteName);
				printDebug("file '"+remoteName+"' appended after new line");
				log("smb", smbj.getCanonicalPath(remoteName, true), "java-connection-granted");
			} else {
				SmbFile smb=getSmbFile(remoteName);
				boolean appendLine=false;
				// The length is read before the stream is opened, so the separator depends on the
				// content that existed before this call.
				if(smb.exists()&&smb.length()>0) appendLine=true;
				SmbFileOutputStream out=new SmbFileOutputStream(smb, true);
				// CR LF is written ahead of the message, never after it. Example: remote "a" and
				// message "b" give "a\r\nb"; a missing or empty remote file gives just "b".
				if(appendLine) out.write("\r\n".getBytes(), 0, 2);
				byte buff[]=new byte[8192];
				int n;
				while((n=in.read(buff))>0) {
					out.write(buff, 0, n);
				}
				out.flush();
				out.close();
				printDebug("file '"+remoteName+"' appended after new line");
				log("smb", smb.getCanonicalPath(), "java-connection-granted");
			}
		} catch(Exception e) {
			printDebug("error while appending-line message to '"+remoteName+"'", e);
			throw new Exception("error while appending-line message to '"+remoteName+"' : "+e.getMessage(), e);
		} finally {
			try {
				if(in!=null) in.close();
			} catch(Exception e) {}
			flushDebug();
		}
	}

	@MethodParameterNames("remoteName")
	@MethodReturnName("fileContent")
	public String getContent(String remoteName) throws Exception {
		// Downloads through get() into a temporary file, reads it back as a String and deletes the
		// local copy before returning. Because get() is used, deleteAfterRead also applies to the
		// remote file.
		try {
			File f=new File(get(remoteName));
			String str=FileContent.getContentAsString(f);
			f.delete();
			return str;
		} catch(Exception e) {
			printDebug("error while get content of '"+remoteName+"'", e);
			throw new Exception("error while get content of '"+remoteName+"' : "+e.getMessage(), e);
		} finally {
			flushDebug();
		}
	}

	@MethodParameterNames("remoteName")
	@MethodReturnName("fileContent")
	public byte[] getBinaryContent(String remoteName) throws Exception {
		// Same as getContent, but returns the raw bytes through FileContent.getContent.
		try {
			File f=new File(get(remoteName));
			byte buff[]=FileContent.getContent(f);
			f.delete();
			return buff;
		} catch(Exception e) {
			printDebug("error while get binary content of '"+remoteName+"'", e);
			throw new Exception("error while get binary content of '"+remoteName+"' : "+e.getMessage(), e);
		} finally {
			flushDebug();
		}
	}

	/** Downloads the remote file into a temporary file and returns its path. */
	@MethodParameterNames("remoteName")
	@MethodReturnName("fileName")
	public String get(String remoteName) throws Exception {
		init();
		try {
			printDebug("SyncSmbClient.get("+remoteName+")");
			// Separators are made local so getName() yields the last path segment, and
			// createTempFile adds a random part between prefix and suffix. Example: remoteName
			// in/data.csv gives a file such as TX_123_data.csv in the default temp directory.
			File x=new File(remoteName.replace('/', File.separatorChar));
			File tmp=File.createTempFile("TX_", "_"+x.getName());
			if(wantUseSmbj()) {
				Smbj smbj=createSmbj(true);
				smbj.get(tmp, remoteName);
				// The remote file is deleted only after the download succeeded; a failed get
				// leaves it in place.
				if(deleteAfterRead) smbj.deleteFile(remoteName);
				printDebug("file '"+remoteName+"' stored in file '"+tmp.getAbsolutePath()+"'");
				log("smb", smbj.getCanonicalPath(remoteName, true), "java-connection-granted");
			} else {
				SmbFile smb=getSmbFile(remoteName);
				if("true".equals(getOptions("verbose"))) printDebug("trying to get SmbFile '"+smb.getCanonicalPath()+"'");
				SmbFileInputStream in=new SmbFileInputStream(smb);
				OutputStream os=new FileOutputStream(tmp);
				int count;
				int buffSize=8192;
				// The copy loop reads up to buffSize bytes at a time and writes each chunk to the
				// temp file until read returns -1.
				byte buff[]=new byte[buffSize];
				while((count=in.read(buff, 0, buffSize))>=0) os.write(buff, 0, count);
				in.close();
				os.flush();
				os.close();
				if(deleteAfterRead) smb.delete();
				printDebug("file '"+remoteName+"' stored in file '"+tmp.getAbsolutePath()+"'");
				log("smb", smb.getCanonicalPath(), "java-connection-granted");
			}
			// The caller owns the returned temporary file; within this class only getContent and
			// getBinaryContent delete it.
			return tmp.getAbsolutePath();
		} catch(Exception e) {
			printDebug("error while get '"+remoteName+"'", e);
			throw new Exception("error while get '"+remoteName+"' : "+e.getMessage(), e);
		} finally {
			flushDebug();
		}
	}

	// Downloads into a new temporary file named as in get(), but returns the File itself.
	@MethodParameterNames("remoteName")
	@MethodReturnName("fileName")
	public File getFile(String remoteName) throws Exception {
		return getFile(remoteName, null, null);
	}

	@MethodParameterNames("remoteName localDirectory localName")
	@MethodReturnName("fileName")
	public File getFile(String remoteName, String localDirectory, String localName) throws Exception {
		// Chooses the local target, then downloads through the active back end. Without localName
		// the suffix is "_" plus the remote base name. Without localDirectory the target is a new
		// temp file TX_<random><suffix>; for example, localName out.csv gives TX_<random>out.csv.
		// With a directory the target is exactly that directory plus the name, with system
		// properties expanded, and FileOutputStream overwrites an existing file there.
		init();
		try {
			printDebug("SyncSmbClient.get("+remoteName+")");

			String fn;
			if(StringUtility.isEmpty(localName)) {
				File x=new File(remoteName.replace('/', File.separatorChar));
				fn="_"+x.getName();
			} else {
				fn=localName;
			}

			File tmp;
			if(StringUtility.isEmpty(localDirectory)) {
				tmp=File.createTempFile("TX_", fn);
			} else {
				tmp=new File(StringUtility.parseSystemProperty(localDirectory), fn);
			}

			if(wantUseSmbj()) {
				Smbj smbj=createSmbj(true);
				// Smbj.get returns the file it wrote, which replaces tmp so the returned File is
				// the one actually written.
				tmp=smbj.get(tmp, remoteName);
				if(deleteAfterRead) smbj.deleteFile(remoteName);
				printDebug("file '"+remoteName+"' stored in file '"+tmp.getAbsolutePath()+"'");
				log("smb", smbj.getCanonicalPath(remoteName, true), "java-connection-granted");
			} else {
				SmbFile smb=getSmbFile(remoteName);
				SmbFileInputStream in=new SmbFileInputStream(smb);
				OutputStream os=new FileOutputStream(tmp);
				int count;
				int buffSize=8192;
				byte buff[]=new byte[buffSize];
				while((count=in.read(buff, 0, buffSize))>=0) os.write(buff, 0, count);
				in.close();
				os.flush();
				os.close();
				if(deleteAfterRead) smb.delete();
				printDebug("file '"+remoteName+"' stored in file '"+tmp.getAbsolutePath()+"'");
				log("smb", smb.getCanonicalPath(), "java-connection-granted");
			}
			return tmp;
		} catch(Exception e) {
			printDebug("error while get '"+remoteName+"'", e);
			throw new Exception("error while get '"+remoteName+"' : "+e.getMessage(), e);
		} finally {
			flushDebug();
		}
	}

	/** Downloads a full smb url into a temporary file and returns its path. */
	@MethodParameterNames("url")
	@MethodReturnName("fileName")
	public String getUrl(String url) throws Exception {
		try {
			init();
			if(params==null) readParams();
			// Uses the same url normalisation, credential resolution and share/name split as
			// putUrl.
			url=url.replace('\\', '/');
			if(!url.startsWith("smb:")&&!url.startsWith("cifs:")) url="smb:"+url;
			printDebug("SyncSmbClient.getUrl("+url+")");
			String user=this.user;
			String pass=this.password;
			String domain=this.domain;
			String service=null;
			String filename=null;

			URLParser p=new URLParser(url);
			if(!StringUtility.isEmpty(p.getUser())) user=p.getUser();
			if(!StringUtility.isEmpty(p.getPassword())) {
				pass=p.getPassword();
				try {
					String pas=Cipher.decrypt("WL", pass);
					if(pas.startsWith("WL")) pass=pas.substring("WL".length());
				} catch(UnsupportedOperationException e) {}
			}
			if(!StringUtility.isEmpty(p.getDomain())) domain=p.getDomain();

			filename=p.getFile();
			int slash=filename.lastIndexOf('/');
			if(slash>0) {
				service=filename.substring(0, slash);
				filename=filename.substring(slash+1);
			}

			// The temp file is named after the part following the last slash, for example
			// TX_<random>_f.txt for .../f.txt.
			File x=new File(filename.replace('/', File.separatorChar));
			File tmp=File.createTempFile("TX_", "_"+x.getName());

			// One-shot Smbj connection aimed at the url and closed in finally; the configured
			// cached connection is discarded as well.
			if(wantUseSmbj()) {
				Smbj smbj=null;
				try {
					closeSmbj();
					smbj=createSmbj(false);
					smbj.setHost(p.getHost());
					if(p.getPort()>0) smbj.setPort(p.getPort());
					if(!StringUtility.isEmpty(user)) smbj.setUsername(user);
					if(!StringUtility.isEmpty(pass)) smbj.setPassword(pass);
					if(!StringUtility.isEmpty(domain)) smbj.setDomain(domain);
					if(!StringUtility.isEmpty(service)) smbj.setShare(service);
					smbj.open();
					tmp=smbj.get(tmp, filename);
					printDebug("file '"+filename+"' stored in file '"+tmp.getAbsolutePath()+"'");
					log("smb", smbj.getCanonicalPath(filename, true), "java-connection-granted");
				} finally {
					closeSmbj();
				}
			} else {
				SmbFile smb=null;
				if(!StringUtility.isEmpty(user)) {
					if("true".equals(System.getProperty("JCIFS_ENABLE_PLAINTEXT_PASSWORD"))) Config.setProperty("jcifs.smb.client.disablePlainTextPasswords", "false");
					NtlmPasswordAuthentication ntlm=new NtlmPasswordAuthentication(domain, user, pass);
					smb=new SmbFile(url, ntlm);
				} else {
					smb=new SmbFile(url);
				}
				// The jcifs download uses the same chunked copy as get() and honours
				// deleteAfterRead.
				SmbFileInputStream in=new SmbFileInputStream(smb);
				OutputStream os=new FileOutputStream(tmp);
				int count;
				int buffSize=8192;
				byte buff[]=new byte[buffSize];
				while((count=in.read(buff, 0, buffSize))>=0) os.write(buff, 0, count);
				in.close();
				os.flush();
				os.close();
				if(deleteAfterRead) smb.delete();
				printDebug("file '"+filename+"' stored in file '"+tmp.getAbsolutePath()+"'");
				log("smb", smb.getCanonicalPath(), "java-connection-granted");
			}
			return tmp.getAbsolutePath();
		} catch(Exception e) {
			printDebug("error while get URL '"+url+"'", e);
			throw new Exception("error while get URL '"+url+"' : "+e.getMessage(), e);
		} finally {
			flushDebug();
		}
	}

	@MethodParameterNames("url")
	public boolean existsUrl(String url) throws Exception {
		try {
			init();
			if(params==null) readParams();
			url=url.replace('\\', '/');
			if(!url.startsWith("smb:")&&!url.startsWith("cifs:")) url="smb:"+url;
			printDebug("SyncSmbClient.getUrl("+url+")");
			String user=this.user;
			String pass=this.password;
			String domain=this.domain;
			String service=null;
			String filename=null;

			URLParser p=new URLParser(url);
			if(!StringUtility.isEmpty(p.getUser())) user=p.getUser();
			if(!StringUtility.isEmpty(p.getPassword())) {
				pass=p.getPassword();
				try {
					String pas=Cipher.decrypt("WL", pass);
					if(pas.startsWith("WL")) pass=pas.substring("WL".length());
				} catch(UnsupportedOperationException e) {}
			}
			if(!StringUtility.isEmpty(p.getDomain())) domain=p.getDomain();

			filename=p.getFile();
			int slash=filename.lastIndexOf('/');
			if(slash>0) {
				service=filename.substring(0, slash);
				filename=filename.substring(slash+1);
			}

			boolean b=false;
			if(wantUseSmbj()) {
				Smbj smbj=null;
				try {
					closeSmbj();
					smbj=createSmbj(false);
					smbj.setHost(p.getHost());
					if(p.getPort()>0) smbj.setPort(p.getPort());
					if(!StringUtility.isEmpty(user)) smbj.setUsername(user);
					if(!StringUtility.isEmpty(pass)) smbj.setPassword(pass);
					if(!StringUtility.isEmpty(domain)) smbj.setDomain(domain);
					if(!StringUtility.isEmpty(service)) smbj.setShare(service);
					smbj.open();
					b=smbj.exists(filename);
					printDebug("url '"+url+"' "+(b?"exists":"does not exists"));
					log("smb", smbj.getCanonicalPath(filename, true), "java-connection-granted");
				} finally {
					closeSmbj();
				}
			} else {
				SmbFile smb=null;
				if(!StringUtility.isEmpty(user)) {
					if("true".equals(System.getProperty("JCIFS_ENABLE_PLAINTEXT_PASSWORD"))) Config.setProperty("jcifs.smb.client.disablePlainTextPasswords", "false");
					NtlmPasswordAuthentication ntlm=new NtlmPasswordAuthentication(domain, user, pass);
					smb=new SmbFile(url, ntlm);
				} else {
					smb=new SmbFile(url);
				}
				b=smb.exists();
				printDebug("url '"+url+"' "+(b?"exists":"does not exists"));
				log("smb", smb.getCanonicalPath(), "java-connection-granted");
			}
			return b;
		} catch(Exception e) {
			printDebug("error while checking URL '"+url+"'", e);
			throw new Exception("error while checking URL '"+url+"' : "+e.getMessage(), e);
		} finally {
			flushDebug();
		}
	}

	@MethodParameterNames("url")
	@MethodReturnName("fileContent")
	public String getUrlContent(String url) throws Exception {
		try {
			File f=new File(getUrl(url));
			String str=FileContent.getContentAsString(f);
			f.delete();
			return str;
		} catch(Exception e) {
			printDebug("error while get URL content of '"+url+"'", e);
			throw new Exception("error while get URL content of '"+url+"' : "+e.getMessage(), e);
		} finally {
			flushDebug();
		}
	}

	/** Downloads the remote file only if its size and date did not change during delay seconds. */
	@MethodParameterNames("remoteName")
	@MethodReturnName("fileName")
	public String getStable(String remoteName, int delay) throws Exception {
		// A delay of zero or below skips the stability check and behaves exactly like get().
		if(delay<=0) return get(remoteName);
		init();
		Smbj smbj=null;
		try {
			printDebug("SyncSmbClient.get("+remoteName+")");

			// First snapshot of size and modification time, taken from the same back end as the
			// second one so the values are comparable.
			long l0=0;
			long d0=0;
			if(wantUseSmbj()) {
				// The Smbj instance from the first snapshot is kept in a local, so the second
				// snapshot and the download use the same connection.
				smbj=createSmbj(true);
				l0=smbj.getFileSize(remoteName);
				d0=smbj.getModificationTime(remoteName).getTime();
			} else {
				SmbFile smb0=getSmbFile(remoteName);
				l0=smb0.length();
				d0=smb0.getDate();
			}

			// Waits delay seconds in one-second steps on this object's monitor and checks for
			// server shutdown after each step. Example: delay 5 gives five waits and five checks.
			// A shutdown or interrupt aborts with a RuntimeException, which the outer catch
			// rewraps.
			synchronized(this) {
				try {
					for(int i=0; i<delay; i++) {
						wait(1000);
						if(Manager.getInstance().isShuttingDown()) {
							printDebug("ERROR in stable-timeout (Zenvizo is shutting down)");
							throw new RuntimeException("stable-timeout interupted (Zenvizo is shutting down)");
						}
					}
				} catch(InterruptedException ie) {
					printDebug("ERROR in stable-timeout", ie);
					throw new RuntimeException("stable-timeout interupted", ie);
				}
			}

			long l=0;
			long d=0;
			File x=new File(remoteName.replace('/', File.separatorChar));
			File tmp=null;

			// Second snapshot. Any change in size or time, such as 1000 then 1500 bytes, throws
			// before the temp file is created, so an unstable file leaves nothing locally and is
			// not deleted remotely.
			if(wantUseSmbj()) {
				l=smbj.getFileSize(remoteName);
				d=smbj.getModificationTime(remoteName).getTime();
				if(d0!=d||l0!=l) throw new RuntimeException("file "+remoteName+" is not stable (t-t0="+(d-d0)+" / size 0="+l0+" / size 1="+l+")");
				tmp=File.createTempFile("TX_", "_"+x.getName());

				smbj.get(tmp, remoteName);
				if(deleteAfterRead) smbj.deleteFile(remoteName);
				printDebug("file '"+remoteName+"' stored in file '"+tmp.getAbsolutePath()+"'");
				log("smb", smbj.getCanonicalPath(remoteName, true), "java-connection-granted");
			} else {
				SmbFile smb=getSmbFile(remoteName);
				l=smb.length();
				d=smb.getDate();
				if(d0!=d||l0!=l) throw new RuntimeException("file "+remoteName+" is not stable (t-t0="+(d-d0)+" / size 0="+l0+" / size 1="+l+")");
				tmp=File.createTempFile("TX_", "_"+x.getName());

				SmbFileInputStream in=new SmbFileInputStream(smb);
				OutputStream os=new FileOutputStream(tmp);
				int count;
				int buffSize=8192;
				byte buff[]=new byte[buffSize];
				while((count=in.read(buff, 0, buffSize))>=0) os.write(buff, 0, count);
				in.close();
				os.flush();
				os.close();
				if(deleteAfterRead) smb.delete();
				printDebug("file '"+remoteName+"' stored in file '"+tmp.getAbsolutePath()+"'");
				log("smb", smb.getCanonicalPath(), "java-connection-granted");
			}
			return tmp.getAbsolutePath();
		} catch(Exception e) {
			printDebug("error while checking stability of '"+remoteName+"'", e);
			throw new Exception("error while checking stability of '"+remoteName+"' : "+e.getMessage(), e);
		} finally {
			flushDebug();
		}
	}

	@MethodParameterNames("remoteDir")
	public void mkdir(String remoteDir) throws Exception {
		try {
			if(wantUseSmbj()) {
				Smbj smbj=createSmbj(true);
				smbj.createFolder(remoteDir);
				log("smb", smbj.getCanonicalPath(remoteDir, true), "java-connection-granted");
			} else {
				SmbFile smb=getSmbFile(remoteDir);
				smb.mkdirs();
				log("smb", smb.getCanonicalPath(), "java-connection-granted");
			}
			printDebug("dir '"+remoteDir+"' created");
		} catch(Exception e) {
			printDebug("error while make dir '"+remoteDir+"'", e);
			throw new Exception("error while make dir '"+remoteDir+"' : "+e.getMessage(), e);
		} finally {
			flushDebug();
		}
	}

	@MethodParameterNames("remoteName")
	public void delete(String remoteName) throws Exception {
		try {
			if(wantUseSmbj()) {
				Smbj smbj=createSmbj(true);
				smbj.deleteFile(remoteName);
				log("smb", smbj.getCanonicalPath(remoteName, true), "java-connection-granted");
			} else {
				SmbFile smb=getSmbFile(remoteName);
				smb.delete();
				log("smb", smb.getCanonicalPath(), "java-connection-granted");
			}
			printDebug("file '"+remoteName+"' deleted");
		} catch(Exception e) {
			printDebug("error while delete '"+remoteName+"'", e);
			throw new Exception("error while delete '"+remoteName+"' : "+e.getMessage(), e);
		} finally {
			flushDebug();
		}
	}

	@MethodParameterNames("oldName newName")
	public void rename(String oldName, String newName) throws Exception {
		try {
			if(wantUseSmbj()) {
				Smbj smbj=createSmbj(true);
				smbj.renameFile(oldName, newName, true);
				log("smb", smbj.getCanonicalPath(oldName, true), "java-connection-granted");
			} else {
				SmbFile oldSmb=getSmbFile(oldName);
				SmbFile newSmb=getSmbFile(newName);
				oldSmb.renameTo(newSmb);
				log("smb", newSmb.getCanonicalPath(), "java-connection-granted");
			}
			printDebug("file '"+oldName+"' renamed to '"+newName+"'");
		} catch(Exception e) {
			printDebug("error while rename '"+oldName+"' to '"+newName+"'", e);
			throw new Exception("error while rename '"+oldName+"' to '"+newName+"' : "+e.getMessage(), e);
		} finally {
			flushDebug();
		}
	}

	@MethodParameterNames("remoteName copyName")
	public void copy(String remoteName, String copyName) throws Exception {
		try {
			if(wantUseSmbj()) {
				Smbj smbj=createSmbj(true);
				smbj.copyFile(remoteName, copyName, true);
				log("smb", smbj.getCanonicalPath(remoteName, true), "java-connection-granted");
			} else {
				SmbFile orig=getSmbFile(remoteName);
				SmbFile dest=getSmbFile(copyName);
				orig.copyTo(dest);
				log("smb", dest.getCanonicalPath(), "java-connection-granted");
			}
			printDebug("file '"+remoteName+"' copied to '"+copyName+"'");
		} catch(Exception e) {
			printDebug("error while copy '"+remoteName+"' to '"+copyName+"'", e);
			throw new Exception("error while copy '"+remoteName+"' to '"+copyName+"' : "+e.getMessage(), e);
		} finally {
			flushDebug();
		}
	}

	// These overloads default to a null filter, a null sort order (name order) and no element
	// limit.
	@MethodReturnName("list")
	public String[] list() throws Exception {
		return list(null);
	}

	@MethodParameterNames("filter")
	@MethodReturnName("list")
	public String[] list(String filter) throws Exception {
		return list(filter, null);
	}

	@MethodParameterNames("filter sortOrder")
	@MethodReturnName("list")
	public String[] list(String filter, String sortOrder) throws Exception {
		return list(filter, sortOrder, 0);
	}

	/** Lists the current directory; filter may hold several patterns separated by '|' (any one must match).
	 * @param sortOrder "date", "size" or by name otherwise
	 * @param maxNumberOfElements no limit when &lt;= 0
	 */
	@MethodParameterNames("filter sortOrder maxNumberOfElements")
	@MethodReturnName("list")
	public String[] list(String filter, String sortOrder, int maxNumberOfElements) throws Exception {
		init();
		String dir="";
		try {
			printDebug("list("+filter+","+sortOrder+","+maxNumberOfElements+")");
			Pattern patterns[]=null;
			// The filter is split on '|' and each part is compiled through getPattern; parts that
			// give no pattern are dropped. If none remain, patterns stays null and nothing is
			// filtered.
			String filters[]=StringUtility.toArray(filter, "|", true);
			String list[]=null;
			TxFile txlist[]=null;
			if(filters!=null) {
				ArrayList<Pattern> lst=new ArrayList<Pattern>();
				for(int i=0; i<filters.length; i++) {
					Pattern pattern=getPattern(filters[i]);
					if(pattern!=null) lst.add(pattern);
				}
				if(lst.size()>0) patterns=lst.toArray(new Pattern[lst.size()]);
			}
			if(wantUseSmbj()) {
				Smbj smbj=createSmbj(true);
				// Smbj returns TxFile entries with date and size already filled. jcifs returns
				// bare names, so a later date or size sort costs two remote calls per name.
				txlist=smbj.listFiles();
				log("smb", smbj.getCanonicalPath(null, true), "java-connection-granted");
			} else {
				SmbFile smb=getSmbFile(null);
				if("true".equals(getOptions("verbose"))) printDebug("trying to list files in directory '"+smb.getCanonicalPath()+"'");
				list=smb.list();
				if("true".equals(getOptions("verbose"))) printDebug("list returns "+(list==null?"no entry":(list.length+" entry(ies)")));
				try {
					// The directory path is kept only for the error message.
					dir="'"+smb.getCanonicalPath()+"'";
				} catch(Exception e) {}
				log("smb", smb.getCanonicalPath(), "java-connection-granted");
			}

			// Without patterns, the listing is only sorted and returned.
			if(patterns==null) {
				if(txlist!=null) {
					return sortList(txlist, sortOrder);
				} else {
					return sortList(list, sortOrder);
				}
			}

			if(txlist!=null) {
				ArrayList<TxFile> l=new ArrayList<TxFile>();
				for(int i=0; i<txlist.length; i++) {
					// Patterns are tried in order with find(), so a pattern matches anywhere in
					// the name unless it is anchored. The first hit adds the file and breaks, so a
					// name matching two filters appears once.
					for(int j=0; j<patterns.length; j++) {
						Matcher pm=patterns[j].matcher(txlist[i].getName());
						boolean b=pm.find();
						printDebug("file '"+txlist[i].getName()+"' "+(b?"matches":"does not match")+" filter");
						if(b) {
							l.add(txlist[i]);
							break;
						}
					}
				}
				txlist=l.toArray(new TxFile[l.size()]);
			} else {
				ArrayList<String> l=new ArrayList<String>();
				for(int i=0; i<list.length; i++) {
					for(int j=0; j<patterns.length; j++) {
						Matcher pm=patterns[j].matcher(list[i]);
						boolean b=pm.find();
						printDebug("file '"+list[i]+"' "+(b?"matches":"does not match")+" filter");
						if(b) {
							l.add(list[i]);
							break;
						}
					}
				}
				list=l.toArray(new String[l.size()]);
			}

			String files[]=new String[0];
			if(txlist!=null) {
				files=sortList(txlist, sortOrder);
			} else {
				files=sortList(list, sortOrder);
			}
			// After sorting, only the first maxNumberOfElements names are kept. Example: 10
			// matches sorted by date with a limit of 3 return the first 3 in that order.
			if(maxNumberOfElements>0) {
				// files can be null here because sortList returns null for an empty TxFile array.
				if(files!=null&&files.length>maxNumberOfElements) {
					printDebug("list returns only the "+maxNumberOfElements+" elements");
					String tmp[]=new String[maxNumberOfElements];
					System.arraycopy(files, 0, tmp, 0, tmp.length);
					files=tmp;
				}
			}
			return files;
		} catch(Exception e) {
			printDebug("error while list dir "+dir+" with filter '"+filter+"'", e);
			throw new Exception("error while list dir "+dir+" with filter '"+filter+"' : "+e.getMessage(), e);
		} finally {
			flushDebug();
		}
	}

	/** Sorts names by date or size (read from the remote side), or by name otherwise. */
	private String[] sortList(String list[], String sortOrder) {
		if(list==null||list.length==0) return list;
		// For date or size order, each name is wrapped in a TxFile and filled through lastModified
		// and size, two remote calls per file. A failure for one file leaves its default value and
		// does not stop the sort.
		if("date".equalsIgnoreCase(sortOrder)||"size".equalsIgnoreCase(sortOrder)) {
			TxFile tx[]=new TxFile[list.length];
			for(int i=0; i<list.length; i++) {
				tx[i]=new TxFile(list[i]);
				try {
					tx[i].setRemoteDate(lastModified(list[i]).getTime());
				} catch(Exception e) {}
				try {
					tx[i].setSize(size(list[i]));
				} catch(Exception e) {}
			}
			if("date".equalsIgnoreCase(sortOrder)) {
				TxFileComparator comparator=new TxFileComparator("date", false);
				Arrays.sort(tx, comparator);
				printDebug("dir sorted by date");
			} else if("size".equalsIgnoreCase(sortOrder)) {
				TxFileComparator comparator=new TxFileComparator("size", false);
				Arrays.sort(tx, comparator);
				printDebug("dir sorted by size");
			}
			// The names of the sorted TxFile entries replace the input array.
			String ordered[]=new String[tx.length];
			for(int i=0; i<tx.length; i++) ordered[i]=tx[i].getName();
			list=ordered;
		} else {
			// Any other sort order, null included, sorts the given array in place by ascending
			// name.
			FileComparator fc=new FileComparator(FileComparator.NAME_ASC);
			Arrays.sort(list, fc);
			printDebug("dir sorted by name");
		}

		for(int i=0; i<list.length; i++) printDebug("-> "+(i+1)+" : "+list[i]);
		return list;
	}

	/** Sorts the files by date, size or name and returns their names; null when tx is null or empty. */
	private String[] sortList(TxFile tx[], String sortOrder) {
		// Unlike the String version, an empty input gives null, which callers of list() must allow
		// for.
		if(tx==null||tx.length==0) return null;
		String list[]=null;
		if("date".equalsIgnoreCase(sortOrder)||"size".equalsIgnoreCase(sortOrder)) {
			if("date".equalsIgnoreCase(sortOrder)) {
				TxFileComparator comparator=new TxFileComparator("date", false);
				Arrays.sort(tx, comparator);
				printDebug("dir sorted by date");
			} else if("size".equalsIgnoreCase(sortOrder)) {
				TxFileComparator comparator=new TxFileComparator("size", false);
				Arrays.sort(tx, comparator);
				printDebug("dir sorted by size");
			}
		} else {
			// Any other order, null included, sorts by name; the array passed in is sorted in
			// place.
			TxFileComparator comparator=new TxFileComparator("name", false);
			Arrays.sort(tx, comparator);
			printDebug("dir sorted by name");
		}
		String ordered[]=new String[tx.length];
		for(int i=0; i<tx.length; i++) ordered[i]=tx[i].getName();
		list=ordered;
		for(int i=0; i<list.length; i++) printDebug("-> "+(i+1)+" : "+list[i]);
		return list;
	}

	@MethodParameterNames("delay")
	@MethodReturnName("list")
	public String[] listStable(int delay) throws Exception {
		// These overloads default to no filter, name order and no element limit.
		return listStable(null, delay);
	}

	@MethodParameterNames("filter delay")
	@MethodReturnName("list")
	public String[] listStable(String filter, int delay) throws Exception {
		return listStable(filter, delay, null);
	}

	@MethodParameterNames("filter delay sortOrder")
	@MethodReturnName("list")
	public String[] listStable(String filter, int delay, String sortOrder) throws Exception {
		return listStable(filter, delay, sortOrder, 0);
	}

	/** Lists only the files whose date and size did not change during delay seconds. */
	@MethodParameterNames("filter delay sortOrder maxNumberOfElements")
	@MethodReturnName("list")
	public String[] listStable(String filter, int delay, String sortOrder, int maxNumberOfElements) throws Exception {
		// A delay of zero or below returns list(filter) directly, ignoring sortOrder and
		// maxNumberOfElements.
		if(delay<=0) return list(filter);
		Smbj smbj=null;
		try {
			long t0=System.currentTimeMillis();
			printDebug("listStable("+filter+","+delay+","+sortOrder+","+maxNumberOfElements+")");
			HashMap<String, TxFile> map=new HashMap<String, TxFile>();

			// First snapshot: list(filter) gives the names that pass the filter, and their TxFile
			// entries from a full listFiles() call are stored in the map keyed by name. list()
			// returns null for an empty match, hence the null check.
			if(wantUseSmbj()) {
				smbj=createSmbj(true);
				TxFile txlist[]=smbj.listFiles();
				String names[]=list(filter);
				ArrayList<String> keep=new ArrayList<String>();
				if(names!=null) keep.addAll(Arrays.asList(names));
				for(int i=0; i<txlist.length; i++) if(keep.contains(txlist[i].getName())) map.put(txlist[i].getName(), txlist[i]);
				log("smb", smbj.getCanonicalPath(null, true), "java-connection-granted");
			} else {
				// In the jcifs branch, one lastModified call and one size call per filtered name
				// fill the map.
				String list[]=list(filter);
				for(int i=0; i<list.length; i++) {
					TxFile x=new TxFile();
					x.setName(list[i]);
					x.setRemoteDate(lastModified(list[i]).getTime());
					x.setSize(size(list[i]));
					map.put(list[i], x);
				}
			}

			printDebug("waiting for "+delay+" seconds...");
			// Same one-second wait loop with shutdown checks as getStable.
			synchronized(this) {
				try {
					for(int i=0; i<delay; i++) {
						wait(1000);
						if(Manager.getInstance().isShuttingDown()) {
							printDebug("ERROR in stable-timeout (Zenvizo is shutting down)");
							throw new RuntimeException("stable-timeout interupted (Zenvizo is shutting down)");
						}
					}
				} catch(InterruptedException ie) {
					printDebug("ERROR in stable-timeout", ie);
					throw new RuntimeException("stable-timeout interupted", ie);
				}
			}

			ArrayList<TxFile> l=new ArrayList<TxFile>();
			// Second snapshot: a file is kept only if it was in the first snapshot and its date
			// and size are both unchanged. Files that appeared during the wait are not in the map
			// and are dropped. Example: a.txt unchanged is kept; b.txt grown from 10 to 20 bytes
			// is dropped.
			if(wantUseSmbj()) {
				TxFile txlist[]=smbj.listFiles();
				for(int i=0; i<txlist.length; i++) {
					TxFile x=map.get(txlist[i].getName());
					if(x!=null&&(txlist[i].getRemoteDate()==x.getRemoteDate()&&txlist[i].getSize()==x.getSize())) l.add(x);
				}
			} else {
				String list[]=list(filter);
				for(int i=0; i<list.length; i++) {
					TxFile x=map.get(list[i]);
					if(x!=null) {
						long t=lastModified(list[i]).getTime();
						long s=size(list[i]);
						if(t==x.getRemoteDate()&&s==x.getSize()) l.add(x);
					}
				}
				printDebug("list before sorting contains "+l.size()+" elements");
			}
			// The kept first-snapshot TxFile entries are sorted by date, by size or, by default,
			// by name.
			TxFile tmp[]=l.toArray(new TxFile[l.size()]);
			if("date".equalsIgnoreCase(sortOrder)) {
				TxFileComparator comparator=new TxFileComparator("date", false);
				Arrays.sort(tmp, comparator);
				printDebug("dir sorted by date");
			} else if("size".equalsIgnoreCase(sortOrder)) {
				TxFileComparator comparator=new TxFileComparator("size", false);
				Arrays.sort(tmp, comparator);
				printDebug("dir sorted by size");
			} else {
				TxFileComparator comparator=new TxFileComparator("name", false);
				Arrays.sort(tmp, comparator);
				printDebug("dir sorted by name");
			}
			String ordered[]=new String[tmp.length];
			for(int i=0; i<tmp.length; i++) ordered[i]=tmp[i].getName();

			printDebug("dir contains "+tmp.length+" stable files...");
			// Same truncation rule as list(): the first maxNumberOfElements names after sorting.
			if(maxNumberOfElements>0) {
				if(ordered.length>maxNumberOfElements) {
					printDebug("listStable returns only the "+maxNumberOfElements+" elements");
					String tmp1[]=new String[maxNumberOfElements];
					System.arraycopy(ordered, 0, tmp1, 0, tmp1.length);
					ordered=tmp1;
				}
			}

			printDebug("listStable returns "+ordered.length+" elements in "+(System.currentTimeMillis()-t0)+" ms");
			return ordered;
		} catch(Exception e) {
			printDebug("listStable error", e);
			// Rethrown unwrapped, unlike most operations here.
			throw e;
		} finally {
			flushDebug();
		}
	}

	@MethodParameterNames("filter ctrlFile")
	@MethodReturnName("list")
	public String[] listStable(String filter, String ctrlFile) throws Exception {
		// These overloads default to name order and no element limit.
		return listStable(filter, ctrlFile, null);
	}

	@MethodParameterNames("filter ctrlFile sortOrder")
	@MethodReturnName("list")
	public String[] listStable(String filter, String ctrlFile, String sortOrder) throws Exception {
		return listStable(filter, ctrlFile, sortOrder, 0);
	}

	/** Lists only the files that have a control file with the ctrlFile suffix. */
	@MethodParameterNames("filter ctrlFile sortOrder maxNumberOfElements")
	@MethodReturnName("list")
	public String[] listStable(String filter, String ctrlFile, String sortOrder, int maxNumberOfElements) throws Exception {
		// Without a control suffix this is a plain list(filter, sortOrder).
		if(StringUtility.isEmpty(ctrlFile)) {
			return list(filter, sortOrder);
		} else {
			try {
				printDebug("listStable("+filter+","+ctrlFile+","+sortOrder+","+maxNumberOfElements+")");
				String list[]=list(filter);
				ArrayList<String> l=new ArrayList<String>();
				// Each candidate costs one exists() call for its control file; names are kept in
				// listing order and sorted afterwards by sortList.
				for(int i=0; list!=null&&i<list.length; i++) {
					if(hasControlFile(list[i], ctrlFile)) l.add(list[i]);
				}
				printDebug("dir contains "+l.size()+" stable ctrl files...");
				list=l.toArray(new String[l.size()]);
				String files[]=sortList(list, sortOrder);
				if(maxNumberOfElements>0) {
					if(files.length>maxNumberOfElements) {
						printDebug("listStable returns only the "+maxNumberOfElements+" elements");
						String tmp[]=new String[maxNumberOfElements];
						System.arraycopy(files, 0, tmp, 0, tmp.length);
						files=tmp;
					}
				}
				return files;
			} catch(Exception e) {
				printDebug("listStable error", e);
				throw e;
			} finally {
				flushDebug();
			}
		}
	}

	@MethodParameterNames("remoteName")
	@MethodReturnName("date")
	public Date lastModified(String remoteName) throws Exception {
		// Returns the remote modification time from the active back end; jcifs getDate()
		// milliseconds are wrapped in a Date.
		try {
			Date d=null;
			if(wantUseSmbj()) {
				Smbj smbj=createSmbj(true);
				d=smbj.getModificationTime(remoteName);
			} else {
				SmbFile smb=getSmbFile(remoteName);
				d=new Date(smb.getDate());
			}
			printDebug("file '"+remoteName+"' : "+d);
			return d;
		} catch(Exception e) {
			printDebug("error while retrieving date of '"+remoteName+"'", e);
			throw new Exception("error while retrieving date of '"+remoteName+"' : "+e.getMessage(), e);
		} finally {
			flushDebug();
		}
	}

	@MethodParameterNames("remoteName")
	@MethodReturnName("size")
	public long size(String remoteName) throws Exception {
		// Returns the size in bytes from the active back end.
		try {
			long l=0;
			if(wantUseSmbj()) {
				Smbj smbj=createSmbj(true);
				l=smbj.getFileSize(remoteName);
			} else {
				SmbFile smb=getSmbFile(remoteName);
				l=smb.length();
			}
			printDebug("file '"+remoteName+"' : "+l+" bytes");
			return l;
		} catch(Exception e) {
			printDebug("error while retrieving size of '"+remoteName+"'", e);
			throw new Exception("error while retrieving size of '"+remoteName+"' : "+e.getMessage(), e);
		} finally {
			flushDebug();
		}
	}

	@MethodParameterNames("cmd")
	@MethodReturnName("result")
	public String sendCommand(String cmd) throws Exception {
		// No command channel exists for this port type; the fixed text "not supported" is always
		// returned.
		return "not supported";
	}

	@MethodParameterNames("remoteName")
	public boolean exists(String remoteName) throws Exception {
		// Checks remoteName relative to the configured directory through the active back end.
		try {
			boolean b;
			if(wantUseSmbj()) {
				Smbj smbj=createSmbj(true);
				b=smbj.exists(remoteName);
				log("smb", smbj.getCanonicalPath(remoteName, true), "java-connection-granted");
			} else {
				SmbFile smb=getSmbFile(remoteName);
				if("true".equals(getOptions("verbose"))) printDebug("check if SmbFile '"+smb.getCanonicalPath()+"' exists");
				b=smb.exists();
				if("true".equals(getOptions("verbose"))) printDebug("SmbFile '"+smb.getCanonicalPath()+"' "+(b?"exists":"not found"));
				log("smb", smb.getCanonicalPath(), "java-connection-granted");
			}
			printDebug("file '"+remoteName+"' "+(b?"exists":"does not exists"));
			return b;
		} catch(Exception e) {
			printDebug("error while checking '"+remoteName+"'", e);
			throw new Exception("error while checking '"+remoteName+"' : "+e.getMessage(), e);
		} finally {
			flushDebug();
		}
	}

	/** Returns the remote name matching remoteName regardless of case, or null if none. */
	@MethodParameterNames("remoteName")
	@MethodReturnName("filename")
	public String existsIgnoreCase(String remoteName) throws Exception {
		init();
		try {
			// Lists the whole directory without a filter and returns the first name equal to
			// remoteName ignoring case, so the caller gets the remote spelling. Example: asking
			// for DATA.CSV when data.csv is present returns data.csv.
			String list[]=list();
			for(int i=0; list!=null&&i<list.length; i++) {
				if(list[i]!=null&&list[i].equalsIgnoreCase(remoteName)) {
					printDebug("file '"+list[i]+"' exists (ignore-case)"+(list[i].equals(remoteName)?"":(" for "+remoteName)));
					return list[i];
				}
			}
			printDebug("file '"+remoteName+"' does not exists (ignore-case)");
			return null;
		} catch(Exception e) {
			throw e;
		} finally {
			flushDebug();
		}
	}

	@MethodReturnName("count")
	public int numberOfEntries() throws Exception {
		// Counts every entry of the configured directory with no filter; a null listing counts as
		// 0.
		String dir="";
		try {
			int nb=0;
			if(wantUseSmbj()) {
				Smbj smbj=createSmbj(true);
				String t[]=smbj.dir();
				nb=t==null?0:t.length;
				log("smb", smbj.getCanonicalPath(null, true), "java-connection-granted");
			} else {
				SmbFile smb=getSmbFile(null);
				String t[]=smb.list();
				nb=t==null?0:t.length;
				log("smb", smb.getCanonicalPath(), "java-connection-granted");
				try {
					dir="'"+smb.getCanonicalPath()+"'";
				} catch(Exception e) {}
			}
			printDebug(nb+" file(s) found in current dir");
			return nb;
		} catch(Exception e) {
			printDebug("error while retrieving number of entries in '"+dir+"'", e);
			throw new Exception("error while retrieving number of entries in '"+dir+"' : "+e.getMessage(), e);
		} finally {
			flushDebug();
		}
	}

	@MethodParameterNames("remoteName")
	public void createEmptyFile(String remoteName) throws Exception {
		// Creates remoteName with zero bytes. The jcifs branch opens a stream without append and
		// writes an empty array, so an existing file there ends up empty.
		try {
			OutputStream out=null;
			if(wantUseSmbj()) {
				Smbj smbj=createSmbj(true);
				smbj.createEmptyFile(remoteName);
				log("smb", smbj.getCanonicalPath(remoteName, true), "java-connection-granted");
			} else {
				SmbFile smb=getSmbFile(remoteName);
				out=new SmbFileOutputStream(smb);
				byte buff[]=new byte[] {};
				out.write(buff);
				out.flush();
				out.close();
				log("smb", smb.getCanonicalPath(), "java-connection-granted");
			}
			printDebug("empty file '"+remoteName+"' created");
		} catch(Exception e) {
			printDebug("error while create empty file '"+remoteName+"'", e);
			throw new Exception("error while create empty file '"+remoteName+"' : "+e.getMessage(), e);
		} finally {
			flushDebug();
		}
	}

	/** Checks whether a file named like fileName, with its extension replaced by suffix, exists. */
	@MethodParameterNames("fileName suffix")
	public boolean hasControlFile(String fileName, String suffix) throws Exception {
		String fn=fileName;
		try {
			// The last extension is replaced by the suffix, which is added after a dot. Example:
			// data.csv with suffix ok gives data.ok, a.b.csv gives a.b.ok, and data without a dot
			// gives data.ok.
			int dot=fn.lastIndexOf('.');
			if(dot!=-1) fn=fn.substring(0, dot);
			fn=fn+"."+suffix;
			boolean b=exists(fn);
			printDebug("control file '"+fileName+"' with suffix '"+suffix+"' "+(b?"exists":"does not exists"));
			return b;
		} catch(Exception e) {
			printDebug("error while checking control file '"+fn+"'", e);
			throw new Exception("error while checking control file '"+fn+"' : "+e.getMessage(), e);
		} finally {
			flushDebug();
		}
	}

	/** Returns the jcifs file for name in the current directory, or the directory itself when name is null. */
	private SmbFile getSmbFile(String name) throws Exception {
		// init() and readParams run here because the jcifs branch of several operations reaches
		// params only through this method.
		init();
		if(params==null) readParams();
		SmbFile smbUrl;
		// Credentials are used only when both user and password are non-empty; otherwise the url
		// is opened with jcifs defaults.
		if(!StringUtility.isEmpty(params.getUser())&&!StringUtility.isEmpty(params.getPassword())) {
			try {
				// A password that decrypts with the prefix is written back into params, so later
				// calls see the clear value.
				String p=Cipher.decrypt("WL", params.getPassword());
				if(p.startsWith("WL")) params.setPassword(p.substring("WL".length()));
			} catch(UnsupportedOperationException e) {}

			if("true".equals(System.getProperty("JCIFS_ENABLE_PLAINTEXT_PASSWORD"))) Config.setProperty("jcifs.smb.client.disablePlainTextPasswords", "false");
			NtlmPasswordAuthentication ntlm=new NtlmPasswordAuthentication(params.getDomain(), params.getUser(), params.getPassword());
			// The directory url from getUrl() ends with '/', so the name is resolved inside that
			// directory.
			smbUrl=new SmbFile(getUrl(), ntlm);
		} else {
			smbUrl=new SmbFile(getUrl());
		}
		// A null name returns the directory itself, which list() and numberOfEntries() use.
		if(name==null) return smbUrl;
		SmbFile smbFile=new SmbFile(smbUrl, name);
		log("smb", smbFile.getCanonicalPath(), "java-connection-granted");
		return smbFile;
	}

	/** Builds the smb url of the current directory, always ending with '/'. */
	public String getUrl() {
		if(params==null) readParams();
		if("true".equals(getOptions("verbose"))) printDebug("getUrl() reads parameters from params=\n"+params);
		try {
			// When Smbj is chosen, the path comes from a Smbj instance that is built unopened and
			// cached if needed. Any error there falls back to the url built below.
			if(wantUseSmbj()) {
				return createSmbj(false).getCanonicalPath(null, true);
			}
		} catch(Exception e) {}
		StringBuilder sb=new StringBuilder("smb://");
		sb.append(params.getHost());
		if(!StringUtility.isEmpty(params.getService())) {
			sb.append("/").append(params.getService());
			if(!params.getService().endsWith("/")) sb.append("/");
		} else {
			sb.append("/");
		}
		if(!StringUtility.isEmpty(params.getDirectory())) {
			sb.append(params.getDirectory());
		}
		// The final slash makes relative names given to SmbFile resolve inside the directory
		// instead of replacing its last segment.
		if(!sb.toString().endsWith("/")) sb.append("/");

		String url=sb.toString();

		/** test if domain-proxy-mapping is defined for smb/cifs */
		String proxyUrl=getDomainProxyMappingURL(url);
		if(proxyUrl!=null) url=proxyUrl;

		if("true".equals(getOptions("verbose"))) printDebug("getUrl() returns '"+url+"'");
		return url;
	}

	@Override
	@MethodInvisible("true")
	public String toString() {
		// Built from getUrl(), domain and user only; the password is never added. Because getUrl()
		// is called, this can create the cached unopened Smbj.
		if(params==null) readParams();
		StringBuilder sb=new StringBuilder(getUrl());
		if(!StringUtility.isEmpty(params.getDomain())) sb.append(" domain=").append(params.getDomain());
		if(!StringUtility.isEmpty(params.getUser())) sb.append(" user=").append(params.getUser());
		sb.append(" ").append(super.toString());
		return sb.toString();
	}

	/** Smbj is used when enabled by system property, by dynamic configuration (globally or for this port), or by params/useSmbj.
	 */
	@MethodInvisible("true")
	public boolean wantUseSmbj() {
		// Checks run in a fixed order and the first match wins: the USE_SMBJ system property, the
		// global gw and port dynamic flags, the qualified lists, then params, then the useSmbj
		// field.
		if("true".equals(System.getProperty("USE_SMBJ"))) {
			if(!wantUseSmbjDisplayed) {
				printDebug("wantUseSmbj: -DUSE_SMBJ returns true");
				wantUseSmbjDisplayed=true;
			}
			return true;
		}

		if("true".equals(DynamicConfigProperties.getProperty("gw.smb.uses-smbj"))) {
			if(!wantUseSmbjDisplayed) {
				printDebug("wantUseSmbj: gw.smb.uses-smbj returns true");
				wantUseSmbjDisplayed=true;
			}
			return true;
		}
		if("true".equals(DynamicConfigProperties.getProperty("port.smb.uses-smbj"))) {
			if(!wantUseSmbjDisplayed) {
				printDebug("wantUseSmbj: port.smb.uses-smbj returns true");
				wantUseSmbjDisplayed=true;
			}
			return true;
		}

		// Each qualified value is compared, ignoring case, with "all" or with
		// processName_processPortName. Example: values p1_in and other enable Smbj only for port
		// in of process p1.
		String list[]=DynamicConfigProperties.getQualifiedProperty("gw.smb.uses-smbj");
		if(list!=null) {
			for(int i=0; i<list.length; i++) {
				if("all".equalsIgnoreCase(list[i])||list[i].equalsIgnoreCase(processName+"_"+processPortName)) {
					if(!wantUseSmbjDisplayed) {
						printDebug("wantUseSmbj: gw.smb.uses-smbj for '"+list[i]+"' returns true");
						wantUseSmbjDisplayed=true;
					}
					return true;
				}
			}
		}

		list=DynamicConfigProperties.getQualifiedProperty("port.smb.uses-smbj");
		if(list!=null) {
			for(int i=0; i<list.length; i++) {
				if("all".equalsIgnoreCase(list[i])||list[i].equalsIgnoreCase(processName+"_"+processPortName)) {
					if(!wantUseSmbjDisplayed) {
						printDebug("wantUseSmbj: port.smb.uses-smbj for '"+list[i]+"' returns true");
						wantUseSmbjDisplayed=true;
					}
					return true;
				}
			}
		}

		// Once params exists its flag wins over the field, so setUseSmbj after params is built has
		// no effect here.
		if(params!=null) {
			if(!wantUseSmbjDisplayed) {
				printDebug("wantUseSmbj: params.isUseSmbj() returns "+params.isUseSmbj());
				wantUseSmbjDisplayed=true;
			}
			return params.isUseSmbj();
		}
		if(!wantUseSmbjDisplayed) {
			printDebug("wantUseSmbj: useSmbj returns "+useSmbj);
			wantUseSmbjDisplayed=true;
		}
		return useSmbj;
	}

	/** Reads "port.smbj.&lt;param&gt;", then "port.smbj.&lt;process&gt;_&lt;port&gt;.&lt;param&gt;" from the dynamic configuration.
	 */
	private String getDynamicConfig(String param) {
		// The unqualified key is checked first, so port.smbj.host wins over
		// port.smbj.<process>_<port>.host when both are set.
		String value=DynamicConfigProperties.getProperty("port.smbj."+param);
		if(value!=null) return value;

		value=DynamicConfigProperties.getProperty("port.smbj."+processName+"_"+processPortName+"."+param);
		if(value!=null) return value;

		return null;
	}

	// These accessors change only the bean fields. readParams copies the fields into params, so a
	// value set after params is built is not used by operations.
	@MethodInvisible("true")
	public String getHost() {
		return host;
	}

	@MethodInvisible("true")
	public void setHost(String host) {
		this.host=host;
	}

	@MethodInvisible("true")
	public String getService() {
		return service;
	}

	@MethodInvisible("true")
	public void setService(String service) {
		this.service=service;
	}

	@MethodInvisible("true")
	public String getDomain() {
		return domain;
	}

	@MethodInvisible("true")
	public void setDomain(String domain) {
		this.domain=domain;
	}

	@MethodInvisible("true")
	public String getUser() {
		return user;
	}

	@MethodInvisible("true")
	public void setUser(String user) {
		this.user=user;
	}

	@MethodInvisible("true")
	public String getPassword() {
		return password;
	}

	@MethodInvisible("true")
	public void setPassword(String password) {
		this.password=password;
	}

	@MethodInvisible("true")
	public boolean isDeleteAfterRead() {
		return deleteAfterRead;
	}

	@MethodInvisible("true")
	public void setDeleteAfterRead(boolean deleteAfterRead) {
		this.deleteAfterRead=deleteAfterRead;
	}

	@Override
	protected String getPortSignature() {
		return "SMB";
	}

	@Override
	protected void setProperties(String filename) {
		// Builds params first if needed, then loads the properties file straight into params
		// rather than the bean fields; any failure is ignored.
		try {
			if(params==null) readParams();
			BeanProperties.setProperties(filename, params);
		} catch(Exception e) {}
	}

	@MethodInvisible("true")
	public String getUrlResource() {
		return urlResource;
	}

	@MethodInvisible("true")
	public void setUrlResource(String urlResource) {
		this.urlResource=urlResource;
	}

	@MethodInvisible("true")
	public String getDirectory() {
		return directory;
	}

	@MethodInvisible("true")
	public void setDirectory(String directory) {
		this.directory=directory;
	}

	@MethodInvisible("true")
	public String getOptions() {
		return options;
	}

	@MethodInvisible("true")
	public void setOptions(String options) {
		this.options=options;
	}

	@MethodInvisible("true")
	public boolean isUseSmbj() {
		return useSmbj;
	}

	@MethodInvisible("true")
	public void setUseSmbj(boolean useSmbj) {
		this.useSmbj=useSmbj;
	}

	@MethodInvisible("true")
	public String getAuthType() {
		return authType;
	}

	@MethodInvisible("true")
	public void setAuthType(String authType) {
		this.authType=authType;
	}

	@MethodInvisible("true")
	public int getPort() {
		return port;
	}

	@MethodInvisible("true")
	public void setPort(int port) {
		this.port=port;
	}

	@MethodInvisible("true")
	public int getTimeout() {
		return timeout;
	}

	@MethodInvisible("true")
	public void setTimeout(int timeout) {
		this.timeout=timeout;
	}

	@MethodInvisible("true")
	public String getKdc() {
		return kdc;
	}

	@MethodInvisible("true")
	public void setKdc(String kdc) {
		this.kdc=kdc;
	}

	@MethodInvisible("true")
	public String getRealm() {
		return realm;
	}

	@MethodInvisible("true")
	public void setRealm(String realm) {
		this.realm=realm;
	}

	@MethodInvisible("true")
	public boolean isVerbose() {
		return verbose;
	}

	@MethodInvisible("true")
	public void setVerbose(boolean verbose) {
		this.verbose=verbose;
	}

	/** Returns the value of option name (case-insensitive) from options written as "key=value;key=value", or null.
	 */
	public String getOptions(String name) {
		// Reads the options field, not params. Entries are split on ';', an entry with no '=' or
		// starting with '=' is skipped, and the value is everything after the first '='. Example:
		// verbose=true;x=a=b gives "true" for VERBOSE and "a=b" for x.
		if(!StringUtility.isEmpty(options)) {
			String t[]=StringUtility.toArray(options, ";", true);
			for(int i=0; i<t.length; i++) {
				int eq=t[i].indexOf('=');
				if(eq>0) {
					String key=t[i].substring(0, eq);
					if(key.equalsIgnoreCase(name)) return t[i].substring(eq+1);
				}
			}
		}
		return null;
	}

	/** Command-line test: connects with the given arguments and lists the directory. */
	public static void main(String[] args) throws Exception {
		// Test client whose readParams uses only the bean fields, whose init() does nothing and
		// whose traces go to standard error.
		SyncSmbClient client=new SyncSmbClient() {
			@Override
			protected void readParams() {
				params=new SmbParam();
				params.setHost(host);
				params.setService(service);
				params.setDirectory(directory);
				params.setDomain(domain);
				params.setUser(user);
				params.setPassword(password);
				params.setOptions(options);
				params.setUseSmbj(useSmbj);
				params.setAuthType(authType);
				params.setKdc(kdc);
				params.setRealm(realm);
				params.setPort(port);
				params.setTimeout(timeout);
				params.setVerbose(verbose);
			}

			@Override
			protected void init() {}

			@Override
			public void printDebug(String msg, Throwable t) {
				System.err.println(msg);
				if(t!=null) t.printStackTrace();
			}
		};

		// Options that take a value are recognised only when a next argument exists; -sbmj, -v and
		// -d are flags, and unknown arguments are ignored.
		for(int i=0; i<args.length; i++) {
			if("-prop".equals(args[i])&&i<args.length-1) {
				Properties p=new Properties();
				p.load(new FileReader(args[++i]));
				// Properties are applied to the client bean; username and share fill user and
				// service only when these are still empty.
				BeanProperties.setProperties(p, client, false);
				if(StringUtility.isEmpty(client.getUser())&&p.getProperty("username")!=null) client.setUser(p.getProperty("username"));
				if(StringUtility.isEmpty(client.getService())&&p.getProperty("share")!=null) client.setService(p.getProperty("share"));
			} else if("-h".equals(args[i])&&i<args.length-1) {
				client.setHost(args[++i]);
			} else if("-u".equals(args[i])&&i<args.length-1) {
				client.setUser(args[++i]);
			} else if("-p".equals(args[i])&&i<args.length-1) {
				client.setPassword(args[++i]);
			} else if("-s".equals(args[i])&&i<args.length-1) {
				client.setService(args[++i]);
			} else if("-domain".equalsIgnoreCase(args[i])&&i<args.length-1) {
				client.setDomain(args[++i]);
			} else if("-options".equalsIgnoreCase(args[i])&&i<args.length-1) {
				client.setOptions(args[++i]);
			} else if("-sbmj".equalsIgnoreCase(args[i])) {
				client.setUseSmbj(true);
			} else if("-authtype".equalsIgnoreCase(args[i])&&i<args.length-1) {
				client.setAuthType(args[++i]);
			} else if("-kdc".equalsIgnoreCase(args[i])&&i<args.length-1) {
				client.setKdc(args[++i]);
			} else if("-realm".equalsIgnoreCase(args[i])&&i<args.length-1) {
				client.setRealm(args[++i]);
			} else if("-port".equalsIgnoreCase(args[i])&&i<args.length-1) {
				client.setPort(Integer.parseInt(args[++i]));
			} else if("-timeout".equalsIgnoreCase(args[i])&&i<args.length-1) {
				client.setTimeout(Integer.parseInt(args[++i]));
			} else if("-v".equalsIgnoreCase(args[i])) {
				client.setVerbose(true);
			} else if("-d".equalsIgnoreCase(args[i])) {
				client.setDebug(true);
			}
		}

		// params is built once after every argument is applied, so all of them take effect;
		// getUrl() then shows the target before listing.
		client.readParams();
		String url=client.getUrl();
		System.err.println();
		System.err.println("trying to connect to URL "+url);
		System.err.println();
		System.err.println("debug="+client.isDebug()+" verbose="+client.isVerbose());
		System.err.println();

		// list() can return null for an empty directory, which lists nothing.
		String list[]=client.list();
		for(int i=0; list!=null&&i<list.length; i++) System.err.println("--> "+list[i]);

		// Closes the Smbj connection if one was opened; the jcifs path holds nothing to close.
		client.disconnect();
	}
}
