package zenvizo.tools.sshd;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.SshDomainProxy;
import zenvizo.server.deploy.runtime.User;
import zenvizo.server.security.ZenvizoSecurityAccess;
import zenvizo.tools.JBSshTunnel;
import zenvizo.tools.SshAuthentication;
import zenvizo.tools.SshLogger;
import zenvizo.tools.Sshd;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileUtility;
import zenvizo.util.StringUtility;
import org.apache.log4j.Logger;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.mina.util.Base64;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.util.OsUtils;
import org.apache.sshd.server.Command;
import org.apache.sshd.server.shell.InvertedShellWrapper;
import org.apache.sshd.server.shell.ProcessShellFactory;

@ClassVersion(date = { "07/10/2012", "14/12/2012", "25/07/2013", "31/10/2013", "04/12/2013",
		"13/12/2013", "19/06/2015", "16/06/2016", "23/12/2016", "23/05/2017", "09/04/2018", "11/09/2018", "17/10/2018",
		"14/12/2021" }, reason = { "port forwarding", "PrivateFileSystem",
				"exec channel + enablePrivateKeyAuth",
				"TcpProxy as we can't bind forwarded port to anything but localhost (GatewayPorts yes)",
				"changed boolean functionnality names", "AdminCommand + enableJbSshTunneling + maxAuthRequest/authTimeout/idleTimeout",
				"userAdminClass",
				"bug fixed : PrivateNativeSshFile refuse acces to file outside homeDir (using ../..) + blacklistFilter + SshUser",
				"sftp+scp user only can connect even if not member of sys group", "shellEnabledForAdmin",
				"handle customerDomains","sshAuthentication class","black-listing can be now used with white-listing","bug fixed : CSVParser.close was never called" })
public class SshServer extends Thread implements Sshd {

	protected Logger log4j = Logger.getLogger("sshd");

	// server port
	int port;
	// bind address
	String bindAddress;

	// debug info
	boolean debug;

	// public name & address
	String publicName;
	String publicAddress;
	boolean shellEnabledForAdmin;
	
	String authorizedKeysFile;

	// ------------------------------------
	// USER : shell
	// ------------------------------------
	String shell;

	// ------------------------------------
	// JEEBOX SERVER : ssh tunnel build for server access
	// ------------------------------------
	// tunnel hostname & port
	String jeeboxHost;
	int jeeboxPort;
	// tunnel identifier
	String jeeboxIdentifier;
	// tunnel user & password
	String jeeboxUser;
	String jeeboxPassword;
	String jeeboxPrivateKey;
	String jeeboxPassphrase;
	// debug level
	int jeeboxDebugLevel = 1;

	protected String[] defaultUnixShell = new String[] { "/bin/bash", "-i", "-l", "-r" };
	protected String[] defaultAdminUnixShell =  new String[] { "/bin/bash", "-i", "-l" };
	
	protected String[] defaultDosShell = new String[] { "cmd.exe" };

	protected org.apache.sshd.SshServer sshd;
	protected NioSocketAcceptor acceptor;

	String[] whiteListCommand;
	String[] blackListCommand;

	protected SshServiceManager manager;

	// ==================================================
	// tunnel for zenvizo-server access
	// ==================================================
	// tunnel object
	JBSshTunnel jbSshTunnel;

	// ==================================================
	// serverOption
	// ==================================================
	Properties serverOption = new Properties();

	// ==================================================
	// user-ip-address-list
	// ==================================================
	private SshBlacklistFilter blacklistFilter;

	private SshWhitelistFilter whitelistFilter;

	int maxRetryBeforeBacklistIp=3;
	boolean useBlackList;
	private SshAuthentication[] sshAuthentication;
	HashMap<String, String> publicKeyCache = new HashMap<String, String>();
	
	// check if a clientIp is allowed for a user !
	private boolean isClientIpInSshDomainProxy(String username, String ipAddress) {
		// In standalone mode no Manager is reachable, so every client address is accepted for
		// every user.
		if (external)
			return true; // forced external sshd as we can not access to Manager info
		SshDomainProxy sdp = Manager.getInstance().getDomainManager().getSshDomainProxyByJeeboxClient(ipAddress, username);
		if (sdp == null)
			return false;
		if (!sdp.isEnabled())
			return false;
		return true;
	}

	private boolean isClientInPrincipals(String username, String ipAddress) {
		if (external)
			return true; // forced external sshd as we can not access to Manager info
		ZenvizoSecurityAccess security = Manager.getInstance().getZenvizoSecurityAccess();
		User user = security.getUser(username);
		if (user == null) {
			// use sshAuthentication with not password !
			if (sshAuthentication!=null){
				for (int i=0;i<sshAuthentication.length;i++) {
					if (sshAuthentication[i].authenticate(username, null, ipAddress))
						return true;
				}
			}
			return false;
		}
		
		if (user.getParameters()!=null){
			for (int i=0;i<user.getParameters().length;i++) {
				// Only the exact parameter text "disabled=true" blocks the user; any other
				// parameter leaves the user allowed.
				if ("disabled=true".equals(user.getParameters()[i]))
					return false;
			}
		}
		// no disabled directive
		return true;
	}

	private void addIpAddress2ban(InetAddress address) {
		if (!useBlackList)
			return;
		
		// block returns the failure count for this address; it is logged against the configured
		// limit.
		int n = blacklistFilter.block(address);
		log4j.warn("jb-sshd : add ip address " + address + " to ban list (" + n + "/" + maxRetryBeforeBacklistIp + ")");
	}

	@Override
	public void banIpAddress(String ipAddr) {
		if (!useBlackList)
			return;
		
		try {
			InetAddress address = InetAddress.getByName(ipAddr);
			blacklistFilter.blockNow(address);
			log4j.warn("jb-sshd : ip address " + ipAddr + " banned");
		} catch (Exception e) {
			log4j.warn("error while banning ip address " + ipAddr, e);
		}
	}

	@Override
	public void unbanIpAddress(String ipAddr) {
		if (!useBlackList)
			return;
		
		try {
			InetAddress address = InetAddress.getByName(ipAddr);
			blacklistFilter.unblock(address);
			log4j.warn("jb-sshd : ip address " + ipAddr + " unbanned");
		} catch (Exception e) {
			log4j.warn("error while unbanning ip address " + ipAddr, e);
		}
	}

	public String[] getBannedIpAddresses() {
		ArrayList<String> list = new ArrayList<String>();
		// Banned addresses are returned as the filter's key strings, whereas authorized addresses
		// are formatted by ip2String.
		Iterator<String> it = blacklistFilter.getBannedIpAddresses().keySet().iterator();
		while (it.hasNext())
			list.add(it.next());
		return (String[]) list.toArray(new String[list.size()]);
	}
	public String[] getAuthIpAddresses() {
		ArrayList<String> list = new ArrayList<String>();
		Iterator<InetAddress> it = whitelistFilter.getAuthIpAddresses().keySet().iterator();
		while (it.hasNext())
			list.add(ip2String(it.next()));
		return (String[]) list.toArray(new String[list.size()]);
	}
	@Override
	public String getBannedIpAddress() {
		return getBannedIpAddress(0, 0);
	}

	public String getBannedIpAddress(int maxColLength, int tabLength) {
		// With blacklisting off, the result is an empty string and the filter is never touched.
		if (!useBlackList)
			return "";
		
		return blacklistFilter.getBannedIpAddress(maxColLength, tabLength);
	}
	
	@Override
	public boolean isBannedIpAddress(String ipAddr) {
		if (!useBlackList)
			return false;
		
		return blacklistFilter.isBannedIpAddress(ipAddr);
	}

	@Override
	public void addPublicKey(String type, String key, String user) throws IOException {
		String authorizedKeys = authorizedKeysFile;
		if (authorizedKeys == null) {
			log4j.warn("no authorized_keys property found");
			throw new RuntimeException("no authorized_keys property found");
		}
		File f = new File(StringUtility.parseSystemProperty(authorizedKeys));
		if (!f.exists()) {
			log4j.warn("auth-keys file '"+f.getAbsolutePath()+"' not found");
			throw new RuntimeException("auth-keys file '"+f.getAbsolutePath()+"' not found");
		}
		
		BufferedReader br=null;
		try {
			br = new BufferedReader(new FileReader(f));
			String line;
			while ((line=br.readLine())!=null) {
				// Each non-blank line must hold at least three tokens (type, key, comment), or
				// nextToken throws NoSuchElementException.
				if (line.trim().length()==0)
					continue;
				StringTokenizer st = new StringTokenizer(line);
				String header = st.nextToken();
				String pubkey = st.nextToken();
				String userAtHost = st.nextToken();
				
				// Only the base64 key is compared, so the same key under another type or comment
				// still counts as a duplicate.
				if (pubkey.equals(key))
					throw new RuntimeException(header + " key already exists with '" + userAtHost + "' as comment");
				
			}
		} finally {
			// If the FileReader constructor failed, br is null; the NullPointerException from
			// close is swallowed here so the original exception propagates.
			try {br.close();}catch(Exception e){}
		}
		// The new entry is appended only after the whole file has been scanned with no duplicate
		// found.
		PrintWriter pw = new PrintWriter(new FileOutputStream(f, true));
		pw.println(type + " " + key + " " + user);
		pw.flush();
		pw.close();
		
		log4j.info(type + " entry '" + user + "' added in auth-keys file '" + f.getName()+"'");
	}
	
	@Override
	public void removePublicKey(String[] key) throws IOException {
		String authorizedKeys = authorizedKeysFile;
		if (authorizedKeys == null) {
			log4j.warn("no authorized_keys property found");
			throw new RuntimeException("no authorized_keys property found");
		}
		File f = new File(StringUtility.parseSystemProperty(authorizedKeys));
		if (!f.exists()) {
			log4j.warn("auth-keys file '"+f.getAbsolutePath()+"' not found");
			throw new RuntimeException("auth-keys file '"+f.getAbsolutePath()+"' not found");
		}
		
		File tmp=null;
		BufferedReader br=null;
		PrintWriter pw=null;
		try {
			tmp = File.createTempFile("authkey_", ".tmp");
			pw = new PrintWriter(new FileOutputStream(tmp));
			br = new BufferedReader(new FileReader(f));
			String line;
			while ((line=br.readLine())!=null) {
				// Blank lines are copied through unchanged, so removing a key keeps the file's
				// layout.
				if (line.trim().length()==0) {
					pw.println(line);
					continue;
				}
				StringTokenizer st = new StringTokenizer(line);
				String header = st.nextToken();
				String pubkey = st.nextToken();
				String userAtHost = st.nextToken();
				
				boolean found=false;
				for (int i=0;i<key.length;i++) {
					if (pubkey.equals(key[i])){
						// remove it
						String readKey = new String(Base64.decodeBase64(pubkey.getBytes()));
						publicKeyCache.remove(readKey);
						log4j.info(header + " entry '" + userAtHost + "' removed from auth-keys file '" + f.getName()+"'");
						found=true;
						break;
					}
				}
				
				if (!found)
					pw.println(line);
			}
			// The writer and reader are closed and set to null before the copy, so the temp file
			// is complete and the finally block does not close them twice.
			pw.flush();
			pw.close();
			pw=null;
			br.close();
			br=null;
			// The file is rewritten in place by copying, not renamed, so it keeps its own path;
			// the temp file is always deleted afterwards.
			FileUtility.CopyFile(tmp, f);
		} finally {
			try {if (pw!=null)pw.close();}catch(Exception e){}
			try {if (br!=null)br.close();}catch(Exception e){}
			if (tmp!=null)
				tmp.delete();
		}
	}
	
	protected void startExternals() {
	}

	private void startJeeboxSshTunnel(final boolean tryRedirect) {

		log4j.info("startJeeboxSshTunnel " + jeeboxHost + ":" + jeeboxPort);

		// On commence par l'ouverture du ssh tunnel
		jbSshTunnel = new JBSshTunnel() {

			@Override
			protected void reconnected() {
				super.reconnected();

				if (tryRedirect) {
					// try to re-connect
					try {
						// The redirect check runs again on every reconnect. An "OK host:port"
						// reply moves the tunnel to that host, and the new tunnel passes false so
						// it cannot redirect again and loop.
						String ret = execute("redirect");
						if (ret.startsWith("OK ")) {
							String[] t = StringUtility.toArray(ret.substring(3), ":");
							SshServer.this.jeeboxHost = t[0];
							SshServer.this.jeeboxPort = Integer.parseInt(t[1]);
							disconnect(); // stop retry for jeeboxHost
							SshServer.this.startJeeboxSshTunnel(false); // using redirect info
							return;
						}
					} catch (Exception e) {
						SshServer.this.log4j.error(
								"error re-connecting to ssh-tunnel " + SshServer.this.jeeboxHost + ":" + SshServer.this.jeeboxPort, e);
						// may be some pb...
						// on continue avec le serveur principal
					}
				}

				try {
					// => notify

					int remotePort = addPortForwardingRemote(0, getLocalPort());
					String ret = execute("notify-ssh-local-port:" + remotePort + ":" + getLocalPort());
					if ("OK".equals(ret)) {
						SshServer.this.log4j
								.info("SSHD-SSHT ForwardingRemote " + remotePort + " -> " + getLocalPort() + " + notify completed");
						// notify ip addresses
						execute("notify-ssh-local-ip:" + SshServer.this.jbSshTunnel.getNetworkAddresses());
						// reset retry as we are connected
						resetRetryAttempts();
						return;
					}

					if ("SWITCH-ASYNC".equals(ret)) {
						SshServer.this.log4j.warn("must switch to async-jeebox-client");
						SshServer.this.jbSshTunnel.disconnect();
						SshServer.this.switchToAsyncJeeboxClient();
						return;
					}
					if (ret != null && ret.startsWith("SWITCH-JEEBOX-HUB ")) {
						// change server
						SshServer.this.log4j.warn("must switch to jeebox-hub");
						SshServer.this.jbSshTunnel.disconnect();

						// The outcome of switchToJeeboxHub does not matter here, since both paths
						// return.
						if (SshServer.this.switchToJeeboxHub(ret.substring("SWITCH-JEEBOX-HUB ".length())))
							return; // ok

						return;
					}

					// unable to open port-forwarding remote
					SshServer.this.log4j.warn("notify-ssh-local-port refused : [" + ret + "]");

					// retry
					retryConnect();

				} catch (Exception e) {
					SshServer.this.log4j
							.error("error executing notify-ssh-local-port:" + this.remotePort + ":" + getLocalPort(), e);
				}
			}
		};

		jbSshTunnel.setSshServer(this);

		jbSshTunnel.setDebug(true);

		// socket factory
		jbSshTunnel.setDisableSocketFactory("true".equals(serverOption.getProperty("disable-socket-factory")));

		jbSshTunnel.setAutoReconnect(true);
		jbSshTunnel.setSmartReconnectPolicy(true);
		// 20 attempts at 30s each give 600s, that is 10 minutes, of smart reconnects.
		jbSshTunnel.setSmartReconnectAttempts(20); // every 30s * 20 times = 600s => 10mn

		jbSshTunnel.setReconnectTimeout(30); // retry every 30s
		jbSshTunnel.setKeepaliveTimeout(120); // send keepalive message
		// send log-info to std-out
		SshLogger logger = new SshLogger(jbSshTunnel, true);
		logger.setLevel(jeeboxDebugLevel);
		logger.setDisplayDate(false);
		logger.setDisplayId(false);
		jbSshTunnel.setLogger(logger);

		// host + port
		jbSshTunnel.setHost(jeeboxHost);
		jbSshTunnel.setPort(jeeboxPort);

		// user + password
		if (StringUtility.isEmpty(jeeboxUser)) {
			// The identifier is appended after the default user is applied, for example
			// "sshd-tun-admin:" followed by the identifier.
			jeeboxUser = "sshd-tun-admin";
		}
		if (!StringUtility.isEmpty(jeeboxIdentifier)) {
			jeeboxUser = jeeboxUser + ":" + jeeboxIdentifier;
		}
		jbSshTunnel.setUser(jeeboxUser);
		jbSshTunnel.setPassword(jeeboxPassword);

		// dynamic port + local port=SshServer JAS-Port
		jbSshTunnel.setRemotePort(-1);
		jbSshTunnel.setLocalPort(port);

		try {
			// connect Using P.K.I
			if (!StringUtility.isEmpty(jeeboxPrivateKey)) {
				jbSshTunnel.setPrivateKey(jeeboxPrivateKey);
				jbSshTunnel.setPrivateKeyIdentity(jeeboxPassphrase);
			}

			jbSshTunnel.connect();
			log4j.info("jbSshTunnel is now connected...");

			if (jbSshTunnel.isConnected()) {

				if (tryRedirect) {
					// try to re-connect
					try {
						String ret = jbSshTunnel.execute("redirect");
						// A reply with no "host:port" after "OK " makes the t[1] access throw; the
						// catch below then carries on with the first server.
						if (ret.startsWith("OK ")) {
							String[] t = StringUtility.toArray(ret.substring(3), ":");
							jeeboxHost = t[0];
							jeeboxPort = Integer.parseInt(t[1]);
							jbSshTunnel.disconnect(); // stop retry for jeeboxHost
							startJeeboxSshTunnel(false); // using redirect info
							return;
						}
					} catch (Exception e) {
						log4j.error("error re-connecting to ssh-tunnel " + jeeboxHost + ":" + jeeboxPort, e);
						// may be some pb...
						// on continue avec le serveur principal
					}
				}

				int remotePort = jbSshTunnel.addPortForwardingRemote(0, port);
				String ret = jbSshTunnel.execute("notify-ssh-local-port:" + remotePort + ":" + port);
				if ("OK".equals(ret)) {
					log4j.info("SSHD-SSHT ForwardingRemote " + remotePort + " -> " + jbSshTunnel.getLocalPort() + " + notify completed");
					// notify ip addresses
					jbSshTunnel.execute("notify-ssh-local-ip:" + jbSshTunnel.getNetworkAddresses());
					// reset retry as we are connected
					jbSshTunnel.resetRetryAttempts();

					return;
				}

				if ("SWITCH-ASYNC".equals(ret)) {
					log4j.warn("must switch to async-jeebox-client");
					jbSshTunnel.disconnect();
					switchToAsyncJeeboxClient();
					return;
				}

				if (ret != null && ret.startsWith("SWITCH-JEEBOX-HUB ")) {
					// change server
					log4j.warn("must switch to jeebox-hub");
					jbSshTunnel.disconnect();

					if (switchToJeeboxHub(ret.substring("SWITCH-JEEBOX-HUB ".length())))
						return; // ok

					return;
				}

				// unable to open port-forwarding remote
				log4j.warn("notify-ssh-local-port refused : [" + ret + "]");

				// retry
				jbSshTunnel.retryConnect();
			}

		} catch (Throwable e) {
			// impossible de se connecter...
			log4j.error("error starting ssh-tunnel " + jeeboxHost + ":" + jeeboxPort, e);
			// The marker line on stderr is printed only when connect succeeded and a later step
			// threw; a failure to connect only logs the error.
			if (jbSshTunnel.isConnected()) {
				log4j.fatal("ssh-tunnel broken - restarting Jeebox Client...");
				System.err.println("***JeEboXcLiEnT_MuSt_Be_ReStArTeD***"); // must restart !!!

			}

			return;
		}
	}

	private void restartJeeboxSshTunnel() {

		// Stop tunnel
		try {
			// Reconnect and keepalive are stopped first so the old tunnel cannot reconnect
			// alongside the new one.
			jbSshTunnel.stopReconnect();
			jbSshTunnel.stopKeepalive();

		} catch (Exception e) {
		}

		// Stop ip proxy
		stopProxies();

		// Start ssh tunnel
		startJeeboxSshTunnel(false);
	}
	
	// SSHD / FTP
	@Override
	public void sftpSubsystem(boolean enable){
		// An empty list, not null, is set when disabled, which removes every subsystem including
		// sftp.
		List<NamedFactory<Command>> namedFactoryList = new ArrayList<NamedFactory<Command>>();
		if (enable)
			namedFactoryList.add(new MySftpFactory());
		sshd.setSubsystemFactories(namedFactoryList);
		log4j.info("sftp subsystem " + (enable?"started":"stopped"));
	}

	// SSHD / COM
	@Override
	public void shellSubsystem(boolean enable){
		if (enable) {
			String[] cmdShell = null;
			if (!StringUtility.isEmpty(shell)) {
				cmdShell = StringUtility.toArray(shell, ",");
				for (int i = 0; i < cmdShell.length; i++)
					cmdShell[i] = StringUtility.parseSystemProperty(cmdShell[i]);
			} else {
				// default
				if (OsUtils.isUNIX())
					cmdShell = shellEnabledForAdmin?defaultAdminUnixShell:defaultUnixShell;
				else
					cmdShell = defaultDosShell;
			}
	
			EnumSet enumSet = null;
			if (OsUtils.isUNIX())
				enumSet = EnumSet.of(ProcessShellFactory.TtyOptions.ONlCr);
			else
				enumSet = EnumSet.of(ProcessShellFactory.TtyOptions.Echo, ProcessShellFactory.TtyOptions.ICrNl
						, ProcessShellFactory.TtyOptions.ONlCr);
	
			sshd.setShellFactory(new ProcessShellFactory(cmdShell, enumSet) {
				@Override
				public Command create() {
					return new InvertedShellWrapper(new ProcessShell(this) {
						@Override
						public void start(Map<String, String> env) throws IOException {
							// The admin check runs when the shell starts, using the USER value
							// from the session environment; a non-admin session fails with a
							// RuntimeException.
							if (shellEnabledForAdmin){
								if (!isAdmin(env.get("USER"),getPrincipals()))
									throw new RuntimeException("shell allowed for admin only");
							}
							
							super.start(env);
						}
					});
				}
			});	
		} else 
			sshd.setShellFactory(null);
	}

	private int getFreePort() throws Exception {
		// Port 0 makes the system pick a free port. The socket is closed before the caller binds
		// it, so another process may take the port in the meantime.
		ServerSocket s = new ServerSocket(0);
		try {
			return s.getLocalPort();
		} finally {
			// free now
			s.close();
		}
	}
		
	private boolean isAllowedExecCommand(String cmd) {
		// remove extension
		if (cmd.endsWith(".exe") || cmd.endsWith(".com"))
			cmd = cmd.substring(0, cmd.length() - 4);

		// A whitelist, when set, overrides the blacklist completely: only listed commands pass and
		// the blacklist is never read.
		if (whiteListCommand != null) {
			for (int i = 0; i < whiteListCommand.length; i++) {
				if (cmd.equalsIgnoreCase(whiteListCommand[i]))
					return true;
			}
			return false;
		}
		if (blackListCommand != null) {
			for (int i = 0; i < blackListCommand.length; i++) {
				if (cmd.equalsIgnoreCase(blackListCommand[i]))
					return false;
			}
		}
		return true;
	}

	boolean auth(String user, String pass, String ipAddress) {
		// Inner Auth
		if (external && jbSshTunnel!=null && jbSshTunnel.isConnected() && ("127.0.0.1".equals(ipAddress) || "0:0:0:0:0:0:0:1".equals(ipAddress)) && "jeebopserver".equals(user)) {
			return true;
		}
		
		// external users
		Principals principals = getPrincipals();
		
		if (!external){
			// use internal
			ZenvizoSecurityAccess security = Manager.getInstance().getZenvizoSecurityAccess();
			boolean b=false;
			try {
				b = security.login(user, pass);
			} catch (Throwable e){
			}
			
			if (!b) {
				// Each extra authenticator gets a turn only after the built-in login fails, and
				// the first one that accepts wins.
				if (sshAuthentication!=null){
					for (int i=0;i<sshAuthentication.length;i++) {
						if (sshAuthentication[i].authenticate(user, pass, ipAddress))
							return true;
					}
				}
				return false;
			}
			
			// user can connect in sftp only if he is sftpFilter
			if (isSftpOnly(user))
				return true;

			// A login that succeeds against the security access still needs admin rights, unless
			// the user is sftp-only.
			return isAdmin(user,principals);
		}
		
		if (principals == null) {
			if (debug)
				log4j.info("\tSshServer: no principals");
			return false;
		}
		try {
			User u = principals.getUser(user);
			if (u == null) {
				if (debug)
					log4j.info("\tSshServer: user not found");
				return false;
			}
			String pwd = u.getPassword();
			if (pwd == null) {
				try {
					pwd = u.decrypt(u.getEncryptedPassword());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// A null pass throws here and the catch below turns it into a refusal; a null stored
			// password never matches any given pass.
			if (!pass.equals(pwd)) {
				if (debug)
					log4j.info("\tSshServer: wrong password");
				return false;
			}
			
			// user can connect in sftp only if he is sftpFilter
			if (isSftpOnly(user))
				return true;
			
			return isAdmin(user,principals);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void stopServer() {
		stopProxies();
		
		// The ban list is saved before shutdown so bans survive a restart; every later stop step
		// swallows its own error so the rest still runs.
		if (useBlackList)
			blacklistFilter.save();

		try {
			sshd.stop();
		} catch (Exception e) {
		}
		try {
			if (acceptor != null)
				acceptor.dispose();
		} catch (Exception e) {
		}
		try {
			if (manager != null)
				manager.stopServer();
		} catch (Exception e) {
		}
		log4j.warn("SSH server stopped");

	}

	@Override
	public String getBindAddress() {
		return bindAddress;
	}

	@Override
	public void setBindAddress(String bindAddress) {
		this.bindAddress = bindAddress;
	}

	// public name & address
	public String getPublicName() {
		return publicName;
	}
	public void setPublicName(String publicName) {
		this.publicName=publicName;
	}
	
	public String getPublicAddress() {
		return publicAddress;
	}
	public void setPublicAddress(String publicAddress) {
		this.publicAddress=publicAddress;
	}

	@Override
	public int getPort() {
		return port;
	}

	// This is read once when the class loads; changing the property later has no effect.
	protected static final boolean external = "true".equals(System.getProperty("zenvizo.connector.standalone"));
}
