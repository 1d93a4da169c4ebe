/*
 * Wraps a JSch SSH session whose settings come from setters, a semicolon option string or
 * command-line arguments, then opens it to run remote commands or an interactive shell. connect
 * builds a fresh session through prepareSession, which resolves credentials, identity, proxy and
 * SSH config, and then connects with the configured timeout. With autoReconnect set, a failed
 * connect starts a ReconnectThread that keeps rebuilding the shared session field, and a
 * KeepaliveThread sends keepalive messages on whichever session is current. processMessage starts
 * reconnection after a live session drops, and reconnected clears the thread field so a later drop
 * can start another. main parses arguments twice: getOpt for connection settings, then its own
 * loop for -exec, -shell and shell options.
 */
package zenvizo.tools;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.ProxySOCKS4;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SocketFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import zenvizo.util.BeanProperties;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.DynamicConfigProperties;
import zenvizo.util.StringUtility;

@ClassVersion(date = {"29/10/2013", "02/05/2018", "24/03/2021"}, 
			  reason = {"autoReconnect", "proxyHost", "add PreferredAuthentications=publickey,password in session.setConfig"})
public class SshClient extends Thread
{
	// Read once when the class loads, so setting the system property later has no effect; it only
	// decides whether execute logs each command and its reply at INFO.
	public static final boolean external = "true".equals(System.getProperty("zenvizo.connector.standalone"));	
		
	// Replaced on every prepareSession call, so connect and each reconnect attempt install a new
	// Session; the keepalive and reconnect threads read this field each time rather than holding
	// their own reference.
	protected Session session = null;
	// Set only by the private shell execute; command execution opens its own local exec channel
	// and never touches this field.
	protected Channel channel = null;
	// One JSch instance is reused across reconnects, so the identity added during connect and the
	// known-hosts file stay in effect for reconnect sessions built with addIdentity false.
	protected JSch jsch = new JSch();
	
	protected Logger logger;
	
	// True only after a successful connect or reconnect; processMessage needs it true to treat a
	// closed session as a lost connection rather than one never opened.
	protected boolean connected;
	protected ReconnectThread reconnectThread;
	protected KeepaliveThread keepaliveThread;
	
	// Last connection failure, stored as the cause when a JSchException wraps one; a successful
	// reconnect sets it back to null.
	protected Throwable error;
	
	protected String host;
	protected int port = 22;
	// Milliseconds, passed to session.connect and used by ping for both connect and read timeouts,
	// where zero or less falls back to 5000.
	protected int timeout;
	// Seconds between keepalive messages; zero or less means connect starts no KeepaliveThread at
	// all.
	protected int keepaliveTimeout = 120;
	
	protected String user;
	protected String password;
	
	protected String privateKey;
	protected String passPhrase;
	
	protected String knownHosts;

	protected boolean autoReconnect;
	// Seconds; each ReconnectThread copies it when built, so changing it later does not affect a
	// thread already running.
	protected int reconnectTimeout = 30;
	protected boolean smartReconnectPolicy;
	
	protected String proxyType;
	protected String proxyHost;
	protected int proxyPort;
	protected String proxyUser;
	protected String proxyPassword;
	
	// Smart policy: the first smartReconnectAttempts consecutive failures wait
	// smartReconnectTimeout seconds each; nbSmartReconnectTry counts those failures across
	// reconnect threads and is reset only by a successful reconnect.
	protected int smartReconnectTimeout = 5;
	protected int smartReconnectAttempts = 11;	
	protected int nbSmartReconnectTry;	
	
	protected boolean jschDebug;
	protected boolean debug;
	protected boolean traced;
	
	// Colon-separated name=value pairs handed to session.setConfig; when non-empty they replace
	// the default PreferredAuthentications setting.
	protected String sshOptions;
	
	public transient String customerDomain;
	public transient String sshDomainProxy;
	
	public String getHost() 
	{
		return host;
	}
	
	public void setHost(String host) 
	{
		this.host = host;
	}
	
	public int getPort() 
	{
		return port;
	}
	
	public void setPort(int port) 
	{
		this.port = port;
	}
	
	public int getTimeout() 
	{
		return timeout;
	}
	
	public void setTimeout(int timeout) 
	{
		this.timeout = timeout;
	}
	
	public String getUser() 
	{
		return user;
	}
	
	public void setUser(String user) 
	{
		this.user = user;
	}
	
	public String getPassword() 
	{
		return password;
	}
	
	public void setPassword(String password) 
	{
		this.password = password;
	}
	
	public String getPrivateKey() 
	{
		return privateKey;
	}
	
	public void setPrivateKey(String privateKey) 
	{
		this.privateKey = privateKey;
	}
	
	public String getPassPhrase() 
	{
		return passPhrase;
	}
	
	public void setPassPhrase(String passPhrase) 
	{
		this.passPhrase = passPhrase;
	}
	
	public String getKnownHosts() 
	{
		return knownHosts;
	}
	
	public void setKnownHosts(String knownHosts) 
	{
		this.knownHosts = knownHosts;
	}
	
	public String getProxyType() 
	{
		return proxyType;
	}
	
	public void setProxyType(String proxyType) 
	{
		this.proxyType = proxyType;
	}
	
	public String getProxyHost()
	{
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) 
	{
		this.proxyHost = proxyHost;
	}
		
	public int getProxyPort() 
	{
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) 
	{
		this.proxyPort = proxyPort;
	}

	public String getProxyUser() 
	{
		return proxyUser;
	}

	public void setProxyUser(String proxyUser) 
	{
		this.proxyUser = proxyUser;
	}

	public String getProxyPassword() 
	{
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) 
	{
		this.proxyPassword = proxyPassword;
	}
	
	public boolean isAutoReconnect()
	{
		return autoReconnect;
	}
	
	public void setAutoReconnect(boolean autoReconnect)
	{
		this.autoReconnect = autoReconnect;
	}
	
	public boolean isSmartReconnectPolicy() 
	{
		return smartReconnectPolicy;
	}
	
	public void setSmartReconnectPolicy(boolean b) 
	{
		this.smartReconnectPolicy = b;
	}
	
	public int getSmartReconnectAttempts() 
	{
		return smartReconnectAttempts;
	}
	
	public void setSmartReconnectAttempts(int smartReconnectAttempts) 
	{
		this.smartReconnectAttempts = smartReconnectAttempts;
	}
	
	public int getSmartReconnectTimeout() 
	{
		return smartReconnectTimeout;
	}
	
	public void setSmartReconnectTimeout(int smartReconnectTimeout) 
	{
		this.smartReconnectTimeout = smartReconnectTimeout;
	}
	
	public boolean isDebug()
	{
		return debug;
	}
	
	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}
	
	public boolean isJschDebug()
	{
		return jschDebug;
	}
	
	public void setJschDebug(boolean jschDebug)
	{
		this.jschDebug = jschDebug;
	}

	public String getSshOptions()
	{
		return sshOptions;
	}
	
	public void setSshOptions(String sshOptions)
	{
		this.sshOptions = sshOptions;
	}
		
	public boolean isTraced() 
	{
		return traced;
	}
	
	// Turning tracing on also turns debug on; turning it off leaves debug as it was.
	public void setTraced(boolean traced) 
	{
		this.traced = traced;
		if (traced)
			this.debug = true;
	}
	
	public Logger getLogger()
	{
		return logger;
	}
	
	public void setLogger(Logger logger)
	{
		this.logger = logger;
	}
			
	public int getReconnectTimeout()
	{
		return reconnectTimeout;
	}
	
	public void setReconnectTimeout(int reconnectTimeout)
	{
		this.reconnectTimeout = reconnectTimeout;
	}
	
	public int getKeepaliveTimeout()
	{
		return keepaliveTimeout;
	}
	
	public void setKeepaliveTimeout(int keepaliveTimeout)
	{
		this.keepaliveTimeout = keepaliveTimeout;
	}
	
	public String getCustomerDomain()
	{
		return customerDomain;
	}
	
	public void setCustomerDomain(String customerDomain) 
	{
		this.customerDomain = customerDomain;
	}
	
	public String getSshDomainProxy()
	{
		return sshDomainProxy;
	}
	
	public void setSshDomainProxy(String sshDomainProxy) 
	{
		this.sshDomainProxy = sshDomainProxy;
	}
	
	// Example: "logLevel=info;auto-reconnect=true;timeout=8000" sets the SshLogger level to INFO,
	// enables autoReconnect and sets a timeout of 8000. Entries without '=' and unknown names are
	// skipped, and a number that fails to parse leaves the current value. logLevel takes effect
	// only if logger is already an SshLogger, so before the first connect it is usually ignored.
	public void setOptions(String options)
	{
		String[] opt = StringUtility.toArray(options, ";", true);
		for (int i = 0; i < opt.length; i++)
		{
			int eq = opt[i].indexOf('=');
			if (eq != -1)
			{
				// The split is at the first '=', so "ssh-opt=StrictHostKeyChecking=no" keeps
				// "StrictHostKeyChecking=no" as the value; several SSH options go in one ssh-opt
				// entry separated by ':', since ';' already separates entries here.
				String name = opt[i].substring(0, eq);
				String value = opt[i].substring(eq+1);
				if ("logLevel".equalsIgnoreCase(name) && logger instanceof SshLogger)
				{
					if ("warn".equalsIgnoreCase(value))
						((SshLogger)logger).setLevel(Logger.WARN);
					else if ("info".equalsIgnoreCase(value))
						((SshLogger)logger).setLevel(Logger.INFO);
					else if ("error".equalsIgnoreCase(value))
						((SshLogger)logger).setLevel(Logger.ERROR);					
					else if ("fatal".equalsIgnoreCase(value))
						((SshLogger)logger).setLevel(Logger.FATAL);					
					else if ("debug".equalsIgnoreCase(value))
						((SshLogger)logger).setLevel(Logger.DEBUG);					
					else if ("debugHi".equalsIgnoreCase(value))
						((SshLogger)logger).setLevel(SshLogger.DEBUG_HI);
				}
				else if ("auto-reconnect".equalsIgnoreCase(name))
				{
					if ("true".equalsIgnoreCase(value))
						setAutoReconnect(true);
					else if ("false".equalsIgnoreCase(value))
						setAutoReconnect(false);
				}
				else if ("timeout".equalsIgnoreCase(name))
				{
					try	{ setTimeout(Integer.parseInt(value)); }
					catch (Exception e){}
				}
				else if ("ka-to".equalsIgnoreCase(name))
				{
					try	{ setKeepaliveTimeout(Integer.parseInt(value)); }
					catch (Exception e){}
				}
				else if ("reconnect-to".equalsIgnoreCase(name))
				{
					try	{ setReconnectTimeout(Integer.parseInt(value)); }
					catch (Exception e){}
				}
				else if ("ssh-opt".equalsIgnoreCase(name))
				{
					setSshOptions(value);
				}
			}
		}
	}
	
	public Throwable getError()
	{
		return error;
	}
	
	// Wakes a ReconnectThread waiting between attempts so it retries at once; it cannot cut short
	// the waitFirst delay, which uses Thread.sleep rather than wait.
	public void reconnectNow()
	{
		try
		{
			// Copied to a local so a concurrent reconnected call that clears the field cannot
			// cause a null dereference between the check and the notify.
			ReconnectThread thread = reconnectThread;
			if (thread != null)
			{
				synchronized (thread)
				{
					thread.notifyAll();
				}
			}
		}
		catch (Exception e){}
	}
	
	public void connect() throws Exception
	{
		connect(logger);
	}
	
	// The argument replaces the logger field, and a new SshLogger is created only when both the
	// argument and the field are null. Any reconnect and keepalive threads from an earlier call
	// are stopped before a new session is built. On failure with autoReconnect set, the exception
	// is swallowed and a ReconnectThread takes over, so callers must check isConnected or
	// getError.
	public void connect(Logger logger) throws Exception
	{
		if (logger == null && this.logger == null)
			logger = createLogger();
		this.logger = logger;		
		// JSch.setLogger is static, so this logger receives output from every JSch instance in the
		// JVM, not only this client's.
		JSch.setLogger(logger);
		
		// Debug or trace sets INFO and jschDebug alone sets DEBUG; tracing is raised to DEBUG_HI
		// only after the session has connected.
		if (traced || debug)
		{
			if (logger instanceof SshLogger)
				((SshLogger)logger).setLevel(Logger.INFO);
		}
		else if (jschDebug)
		{
			if (logger instanceof SshLogger)
				((SshLogger)logger).setLevel(Logger.DEBUG);
		}
		
		if (!StringUtility.isEmpty(knownHosts))
		{
			// A missing file is created empty so setKnownHosts has a file to load and later write
			// accepted host keys into.
			File f = new File(StringUtility.parseSystemProperty(knownHosts));
			if (!f.exists())
				f.createNewFile();
			jsch.setKnownHosts(f.getAbsolutePath());
		}

		HostKeyRepository hkr = jsch.getHostKeyRepository();
		if (debug)
		{
			if (logger != null)
				logger.log(Logger.DEBUG, "Host keys in "+hkr.getKnownHostsRepositoryID());
			else if (debug)
				System.err.println("Host keys in "+hkr.getKnownHostsRepositoryID());
			
			HostKey[] hks = hkr.getHostKey();
			if (hks != null)
			{
				for (int i = 0; i < hks.length; i++)
				{
					HostKey hk = hks[i];
					if (logger != null)
						logger.log(Logger.DEBUG, "-> host="+hk.getHost()+" type="+hk.getType()+" fp="+hk.getFingerPrint(jsch));
					else if (debug)
						System.err.println("-> host="+hk.getHost()+" type="+hk.getType()+" fp="+hk.getFingerPrint(jsch));
				}
			}
		}
		
		// Old threads only have their flags cleared: the keepalive thread ends after its current
		// sleep and the reconnect thread after its current attempt, while the new session is being
		// built.
		stopReconnect();
		reconnectThread = null;
		stopKeepalive();
		
		try
		{
			// true adds the private key to the shared JSch; reconnect attempts pass false because
			// the identity is already there.
			prepareSession(true);
			
			session.connect(timeout);
	
			if (debug)
			{
				if (logger != null)
					logger.log(Logger.INFO, "connected to server "+session.getServerVersion());
				else if (debug)
					System.err.println("connected to server "+session.getServerVersion());
				
				HostKey hk = session.getHostKey();
	
				if (logger != null)
					logger.log(Logger.INFO, "HostKey: host="+hk.getHost()+" type="+hk.getType()+" fp="+hk.getFingerPrint(jsch));
				else if (debug)
					System.err.println("HostKey: host="+hk.getHost()+" type="+hk.getType()+" fp="+hk.getFingerPrint(jsch));
			}
			
			if (traced && logger instanceof SshLogger)
				((SshLogger)logger).setLevel(SshLogger.DEBUG_HI);
			
			connected = true;
		}
		catch (Exception e)
		{
			error = e;
			if (e instanceof JSchException && e.getCause() != null)
				error = e.getCause();
			// Without autoReconnect the original exception, not the unwrapped cause, is rethrown
			// to the caller.
			if (autoReconnect)
			{
				logger.log(Logger.WARN,"connection failed ("+e.toString()+") for server "
					+toString()+" - launching ReconnectThread...");
				connected = false;
				reconnectThread = new ReconnectThread(this);
				reconnectThread.start();
			}
			else
				throw e;
		}
		finally
		{
			// Runs after success and after a swallowed failure alike, so a keepalive thread also
			// starts while reconnection is still pending; it skips sending until the session
			// reports connected.
			if (autoReconnect && keepaliveTimeout > 0)
			{
				logger.log(Logger.INFO, "autoReconnect - launching PingThread for server "+toString()+" - keepaliveTimeout="+keepaliveTimeout);
				(keepaliveThread = new KeepaliveThread(this)).setName("KEEPALIVE-THREAD-"+hashCode());
				keepaliveThread.start();
			}
		}
	}
	
	// Subclass hook receiving "OK" or "ERR ..." from keepalive and the elapsed time in
	// milliseconds.
	protected void notifyKeepalive(String response, long time)
	{
	}
	
	// Subclasses override this to give sessions their own socket factory; the null here is passed
	// straight to session.setSocketFactory.
	protected SocketFactory getSocketFactory()
	{
		return null;
	}
	
	protected Logger createLogger()
	{
		return new SshLogger(this);
	}
	
	// The key is added to the shared JSch, so each call adds it again; an empty privateKey adds
	// nothing.
	protected void setPrivateKeyIdentity(String passph) throws JSchException
	{
		if (!StringUtility.isEmpty(privateKey))
			jsch.addIdentity(StringUtility.parseSystemProperty(privateKey), passph);
	}
	
	protected void setUserInfo(String pass, String passph)
	{
		// The last argument tells SshUserInfo whether the JSch host key repository has a
		// known-hosts ID.
		session.setUserInfo(new SshUserInfo(debug, logger, pass, passph, jsch.getHostKeyRepository().getKnownHostsRepositoryID() != null));	
	}
	
	// Builds a new session for user@host:port and configures it fully without connecting; connect
	// and ReconnectThread both call it before session.connect.
	private void prepareSession(boolean addIdentity) throws JSchException
	{
		session = jsch.getSession(user, host, port);
	
		// stored credentials may be encrypted; a decrypted value carries the "WL" marker
		String pass = password;
		// If decryption throws, or its result lacks the marker, the stored value is used
		// unchanged; the same rule applies to the pass phrase below.
		try 
		{
			String p = Cipher.decrypt("WL", pass);
			if (p.startsWith("WL"))
				pass = p.substring(2);
		}
		catch (Exception e){}
		
		String passph = passPhrase;
		try 
		{
			String p = Cipher.decrypt("WL", passph);
			if (p.startsWith("WL"))
				passph = p.substring(2);
		}
		catch (Exception e){}

		if (addIdentity)
			setPrivateKeyIdentity(passph);
		setUserInfo(pass, passph);
		
		session.setSocketFactory(getSocketFactory());

		// A proxy is set only when proxyHost is non-empty and proxyType is http, socks4 or socks5
		// in any case; any other type connects directly. Proxy credentials are sent only when
		// proxyUser is non-empty.
		if (!StringUtility.isEmpty(proxyHost))
		{
			if ("http".equalsIgnoreCase(proxyType))
			{
				ProxyHTTP p = new ProxyHTTP(proxyHost, proxyPort);
				if (!StringUtility.isEmpty(proxyUser))
					p.setUserPasswd(proxyUser, proxyPassword);
				session.setProxy(p);
			}
			else if ("socks4".equalsIgnoreCase(proxyType))
			{
				ProxySOCKS4 p = new ProxySOCKS4(proxyHost, proxyPort);
				if (!StringUtility.isEmpty(proxyUser))
					p.setUserPasswd(proxyUser, proxyPassword);
				session.setProxy(p);
			}
			else if ("socks5".equalsIgnoreCase(proxyType))
			{
				ProxySOCKS5 p = new ProxySOCKS5(proxyHost, proxyPort);
				if (!StringUtility.isEmpty(proxyUser))
					p.setUserPasswd(proxyUser, proxyPassword);
				session.setProxy(p);
			}
		}

		// Example: "StrictHostKeyChecking=no:PreferredAuthentications=password" produces two
		// setConfig calls; pairs without '=' are skipped.
		if (!StringUtility.isEmpty(getSshOptions()))
		{
			String[] opt = StringUtility.toArray(getSshOptions(), ":", true);
			for (int i = 0; i < opt.length; i++)
			{
				int eq = opt[i].indexOf('=');
				if (eq != -1)
				{
					String name = opt[i].substring(0, eq);
					String value = opt[i].substring(eq+1);
					session.setConfig(name, value);
				}
			}
		}
		else if (!"true".equals(DynamicConfigProperties.getProperty("sshclient.disable-pref-auth")))
			session.setConfig("PreferredAuthentications", "publickey,password");
	}
	
	// Catches every exception itself and returns "OK" or "ERR " plus the exception text, which
	// KeepaliveThread passes on to notifyKeepalive.
	public String keepalive() throws Exception
	{
		try
		{
			session.sendKeepAliveMsg();
			return "OK";
		}
		catch (Exception e)
		{
			return "ERR "+e.toString();
		}
	}
	
	// Opens its own TCP socket to host:port, ignoring any proxy settings, and returns the first
	// line the server sends, which for an SSH server is its version banner; it returns null if the
	// stream ends first. Any failure disconnects the SSH session before the exception is rethrown.
	public String ping() throws Exception
	{
		Socket socket = new Socket();
		try
		{
			InetAddress addr = InetAddress.getByName(host);
			InetSocketAddress iaddr = new InetSocketAddress(addr, port);

			socket.connect(iaddr, timeout > 0 ? timeout : 5000);
			socket.setSoTimeout(timeout > 0 ? timeout : 5000);
			BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			return br.readLine();
		}
		catch (Exception e)
		{
			try 
			{ 
				session.disconnect(); 
			}
			catch (Exception e2)
			{
			}
			throw e;
		}
		finally
		{
			try { socket.close(); } catch (Exception e4){}
		}
	}
	
	public boolean isConnected()
	{
		return connected;
	}
	
	// Stops both helper threads first so neither starts a new session during teardown; a logger
	// level of -1 is first replaced by DEBUG.
	public void disconnect()
	{
		connected = false;
		
		if (logger != null && logger instanceof SshLogger && ((SshLogger)logger).getLevel() == -1)
			((SshLogger)logger).setLevel(Logger.DEBUG);
		
		stopReconnect();
		stopKeepalive();
		
		try
		{
			// A 100 ms read timeout keeps the session teardown from blocking long; failures here,
			// including a null session, are ignored.
			session.setTimeout(100);
		}
		catch (Exception e){}
		
		try
		{
			// The channel is closed before its session; each step catches its own exception so a
			// channel failure does not prevent the session from closing.
			if (channel != null && channel.isConnected())
			{
				if (logger != null)
					logger.log(Logger.DEBUG, "channel disconnecting...");
				else if (debug)
					System.err.println("channel disconnecting...");
				channel.disconnect();
				if (logger != null)
					logger.log(Logger.DEBUG, "channel disconnected.");
				else if (debug)
					System.err.println("channel disconnected.");
			}			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			if (session != null && session.isConnected())
			{
				if (logger != null)
					logger.log(Logger.DEBUG, "session disconnecting...");
				else if (debug)
					System.err.println("session disconnecting...");
				session.disconnect();
				if (logger != null)
					logger.log(Logger.DEBUG, "session disconnected.");
				else if (debug)
					System.err.println("session disconnected.");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	public void stopReconnect()
	{
		if (reconnectThread != null)
			reconnectThread.stopReconnect();
	}
	
	public void stopKeepalive()
	{
		if (keepaliveThread != null)
			keepaliveThread.stopRunning();
	}
	
	public Session getSession()
	{
		return session;
	}
	
	public Channel getChannel()
	{
		return channel;
	}
	
	// Reconnection starts only if the session had connected, autoReconnect is on, the session is
	// now closed and no reconnect thread exists. connected is cleared first, and the field guard
	// stops repeated messages from starting a second thread until reconnected clears it.
	public void processMessage(String msg)
	{
		if (connected && autoReconnect && !session.isConnected() && reconnectThread == null)
		{
			connected = false;
			reconnectThread = new ReconnectThread(this);

			if (logger != null)
				logger.log(Logger.WARN,"session disconnected on server "+toString()
					+" ("+msg+") - launching ReconnectThread...");
			
			reconnectThread.start();
		}
	}
	
	public String execute(String command) throws Exception
	{
		return execute(command, true);		
	}
	
	// Connects first when needed, then reads the exec channel's input stream until end of stream.
	// Lines are joined with CRLF and no trailing separator, so output "a\nb\n" returns "a\r\nb";
	// the exit status is not checked.
	public String execute(String command, boolean trace) throws Exception
	{
		if (!isConnected())
			connect();
		
		ChannelExec exec = (ChannelExec)session.openChannel("exec");
		exec.setCommand(command);
		// The stream is taken before exec.connect so no output sent right after the command starts
		// is lost.
		InputStream in = exec.getInputStream();
		exec.connect();	
		
		InputStreamReader isr = new InputStreamReader(in);
		BufferedReader br = new BufferedReader(isr);
		String line;	
		StringBuilder sb = new StringBuilder();
		while ((line = br.readLine()) != null)
		{
			if (logger != null && trace)			
				logger.log(Logger.DEBUG, "<-- [ "+line+" ]");
			else if (debug && trace)
				System.err.println("<-- [ "+line+" ]");
			if (sb.length() > 0)
				sb.append("\r\n");
			sb.append(line);
		}
		br.close();
		
		exec.disconnect();
		
		// The full command and its reply are logged at INFO only in standalone mode, set by the
		// zenvizo.connector.standalone system property.
		if (logger != null && external)
			logger.log(Logger.INFO, "execute [ "+StringUtility.humanReadable(command, false, true)+" ] returns [ "+sb.toString()+" ]");
		
		return sb.toString();
	}
	
	// Retries until a connect succeeds or stopReconnect is called. Smart policy and reconnect
	// timeout are captured at construction, while the attempt counter and session are shared with
	// the parent.
	class ReconnectThread extends Thread
	{
		boolean tryReconnect = true;
		SshClient parent;
		int nbAttempt = 0;
		boolean smartReconnect;
		boolean waitFirst;
		int reconnectTo;
		
		ReconnectThread(SshClient parent)
		{
			this.parent = parent;
			this.smartReconnect = smartReconnectPolicy;
			this.reconnectTo = reconnectTimeout;
		}
		
		@Override
		public void run()
		{
			while (tryReconnect)
			{
				try
				{
					// When set, waits reconnectTo seconds before the first attempt; this sleep is
					// not cut short by reconnectNow.
					if (waitFirst)
					{
						logger.log(Logger.INFO, "next reconnect attempt in "+reconnectTo+" seconds");
						try
						{
							Thread.currentThread();
							Thread.sleep(reconnectTo*1000);
						}
						catch (Throwable ign){ign.printStackTrace();}
						waitFirst = false;
					}
	
					// A logger level of -1 is lowered to DEBUG for the attempt and raised to
					// DEBUG_HI once it succeeds.
					boolean hidbg = false;
					if (logger != null && logger instanceof SshLogger && ((SshLogger)logger).getLevel() == -1)
					{
						hidbg = true;
						((SshLogger)logger).setLevel(Logger.DEBUG);
					}

					// false because the identity was already added to the shared JSch during
					// connect.
					prepareSession(false);
					session.connect(timeout);
					logger.log(Logger.WARN, "ssh session reconnected on "+user+"@"+host+":"+port);
					error = null;
					connected =  true;
					tryReconnect = false;
					nbSmartReconnectTry = 0;
					// Clears the parent's thread field so processMessage can start a new thread on
					// the next drop.
					parent.reconnected();
					
					if (hidbg)
						((SshLogger)logger).setLevel(SshLogger.DEBUG_HI);
				}
				catch (Throwable e)
				{
					nbSmartReconnectTry++;
					
					if (e instanceof JSchException && e.getCause() != null)
						e = e.getCause();
					
					error = e;
					
					// Example with smart policy on, 11 attempts, 5 s smart timeout and reconnectTo
					// 30: failures 1 to 11 wait 5 s each, and from the 12th each waits 30 s and
					// increments nbAttempt. With smart policy off every failure waits reconnectTo
					// and counts.
					int timeout = reconnectTo;
					if (nbSmartReconnectTry <= smartReconnectAttempts && smartReconnect)
						timeout = smartReconnectTimeout;
					else
						nbAttempt++;
					
					// nbAttempt 0 to 2 logs at INFO, 3 logs once more with a notice, and 4 or more
					// only at DEBUG; during the smart phase nbAttempt stays 0, so every smart
					// failure is logged at INFO.
					if (nbAttempt < 3)
						logger.log(Logger.INFO,"reconnect failed on server "
							+parent.toString()+" ("+e.getMessage()+") - next attempt in "+timeout+" seconds");
					else if (nbAttempt < 4)
						logger.log(Logger.INFO,"reconnect failed on server "
							+parent.toString()+" ("+e.getMessage()+") - next attempts will occured every "+timeout+" seconds (stopping info notification)");
					else
						logger.log(Logger.DEBUG,"reconnect failed on server "+parent.toString()+" ("+e.getMessage()+")");
					
					// wait rather than sleep so reconnectNow and stopReconnect can end the delay
					// through notifyAll; a timeout of 0 makes wait(0) block until notified.
					synchronized(this)
					{
						try 
						{ 
							this.wait(timeout*1000); 
						}
						catch (InterruptedException ex) 
						{
							logger.log(Logger.DEBUG,"reconnect required...");
						}
						catch (Throwable e2)
						{
						}
					}
				}
			}
		}
		
		/**
		 * An attempt already inside session.connect runs to completion first and, if it succeeds,
		 * still marks the parent connected.
		 */
		void stopReconnect() 
		{
			tryReconnect = false;
			try { synchronized (this) { notifyAll(); } } catch (Exception e){}
		}
		
		public void setSmartReconnect(boolean b)
		{
			this.smartReconnect = b;
		}
		
		public void setWaitFirst(boolean b)
		{
			this.waitFirst = b;
		}
		
		public void setReconnectTo(int reconnectTo)
		{
			this.reconnectTo = reconnectTo;
		}
	}
	
	// Every keepaliveTimeout seconds sends a keepalive when the parent's current session is
	// connected, reading getSession each pass so it follows sessions replaced by reconnects; all
	// errors are ignored.
	class KeepaliveThread extends Thread
	{
		boolean running = true;
		SshClient parent;
		
		KeepaliveThread(SshClient parent)
		{
			this.parent = parent;
		}
		
		@Override
		public void run()
		{
			while (running)
			{
				try
				{
					if (parent.getSession().isConnected())
					{
						long t0 = System.currentTimeMillis();
						String str = parent.keepalive();
						parent.notifyKeepalive(str, System.currentTimeMillis()-t0);
					}
				}
				catch (Throwable e)
				{
				}
				
				try 
				{ 
					// stopRunning only clears the flag, so the thread ends up to keepaliveTimeout
					// seconds after it is asked to stop.
					Thread.sleep(keepaliveTimeout*1000); 
				} 
				catch (Exception e){}
			}
		}
		
		void stopRunning() 
		{
			running = false;
		}
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder("ssh://");
		if (!StringUtility.isEmpty(user))
			sb.append(user).append("@");
		sb.append(host);
		sb.append(":").append(port);
		return sb.toString();
	}

	// Example: "srv:22 timeout=0 autoReconnect=false user=ops"; the reconnect and keepalive
	// timeouts appear only when autoReconnect is on, and credential fields are printed exactly as
	// stored.
	public String toString(boolean full)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(host).append(":").append(port);
		sb.append(" timeout=").append(timeout);
		sb.append(" autoReconnect=").append(autoReconnect);
		if (autoReconnect)
		{
			sb.append(" reconnectTimeout=").append(reconnectTimeout);
			sb.append(" keepaliveTimeout=").append(keepaliveTimeout);
		}
		if (!StringUtility.isEmpty(user))
			sb.append(" user=").append(user);
		if (!StringUtility.isEmpty(password))
			sb.append(" password=").append(password);
		if (!StringUtility.isEmpty(privateKey))
			sb.append(" privateKey=").append(privateKey);
		if (!StringUtility.isEmpty(passPhrase))
			sb.append(" passPhrase=").append(passPhrase);
		if (!StringUtility.isEmpty(knownHosts))
			sb.append(" knownHosts=").append(knownHosts);
		return sb.toString();
	}
	
	// Flags that take a value apply only when another argument follows, and unknown arguments are
	// skipped so main's own flags pass through. Later arguments override earlier ones, -prop
	// included, and a non-numeric port or timeout throws NumberFormatException.
	public void getOpt(String[] args) throws Exception
	{
		for (int i = 0; i < args.length; i++)
		{
			if ("-prop".equals(args[i]) && i < args.length-1)
			{
				i++;
				BeanProperties.setProperties(args[i], this, false);
			}
			else if ("-h".equals(args[i]) && i < args.length-1)
			{
				i++;
				setHost(args[i]);
			}
			else if (("-P".equals(args[i]) || "-port".equals(args[i])) && i < args.length-1)
			{
				i++;
				setPort(Integer.parseInt(args[i]));
			}
			else if (("-t".equals(args[i]) || "-timeout".equals(args[i])) && i < args.length-1)
			{
				i++;
				setTimeout(Integer.parseInt(args[i]));
			}
			else if (("-rt".equals(args[i]) || "-reconnectTimeout".equals(args[i])) && i < args.length-1)
			{
				i++;
				setReconnectTimeout(Integer.parseInt(args[i]));
			}
			else if (("-kat".equals(args[i]) || "-keepaliveTimeout".equals(args[i])) && i < args.length-1)
			{
				i++;
				setKeepaliveTimeout(Integer.parseInt(args[i]));
			}
			else if ("-u".equals(args[i]) && i < args.length-1)
			{
				i++;
				setUser(args[i]);
			}
			else if ("-p".equals(args[i]) && i < args.length-1)
			{
				i++;
				setPassword(args[i]);
			}
			else if ("-pk".equals(args[i]) && i < args.length-1)
			{
				i++;
				setPrivateKey(args[i]);
			}
			else if ("-pp".equals(args[i]) && i < args.length-1)
			{
				i++;
				setPassPhrase(args[i]);
			}
			else if ("-kh".equals(args[i]) && i < args.length-1)
			{
				i++;
				setKnownHosts(args[i]);
			}
			else if ("-proxyhost".equalsIgnoreCase(args[i]) && i < args.length-1)
			{
				i++;
				setProxyHost(args[i]);
			}
			else if ("-proxyport".equalsIgnoreCase(args[i]) && i < args.length-1)
			{
				i++;
				setProxyPort(Integer.parseInt(args[i]));
			}
			else if ("-proxytype".equalsIgnoreCase(args[i]) && i < args.length-1)
			{
				i++;
				setProxyType(args[i]);
			}
			else if ("-proxyuser".equalsIgnoreCase(args[i]) && i < args.length-1)
			{
				i++;
				setProxyUser(args[i]);
			}
			else if ("-proxypass".equalsIgnoreCase(args[i]) && i < args.length-1)
			{
				i++;
				setProxyPassword(args[i]);
			}
			else if ("-a".equals(args[i]) || "-autoreconnect".equals(args[i]))
			{
				setAutoReconnect(true);
			}
			else if ("-d".equals(args[i]) || "-debug".equals(args[i]))
			{
				setDebug(true);
			}
			else if ("-jschd".equals(args[i]))
			{
				setJschDebug(true);
			}
			else if (("-T".equals(args[i]) || "-traced".equals(args[i])))
			{
				setTraced(true);
			}
			else if ("-sshopt".equals(args[i]) && i < args.length-1)
			{
				i++;
				setSshOptions(args[i]);
			}
		}
	}
	
	// Example: "-h srv -u ops -exec uptime" connects, prints the command output and disconnects;
	// with no arguments only the usage text is printed.
	public static void main(String[] args) throws Exception
	{
		SshClient client = new SshClient();
		if (args.length == 0)
		{
			client.usage();
			return;
		}
		
		client.getOpt(args);
		
		boolean shell = false;
		String exec = null;

		int shellTimeout = 5000;
		String lang = null;
		String ptyType = null;
		// Second pass over the same arguments, which getOpt ignores; if both -exec and -shell are
		// given, -exec wins.
		for (int i = 0; i < args.length; i++)
		{
			if ("-shell".equals(args[i]))
				shell = true;
			else if ("-exec".equals(args[i]) && i < args.length-1)
			{
				i++;
				exec = args[i];
			}
			else if ("-sto".equals(args[i]) && i < args.length-1)
			{
				i++;
				shellTimeout = Integer.parseInt(args[i]);
			}
			else if ("-lang".equals(args[i]) && i < args.length-1)
			{
				i++;
				lang = args[i];
			}
			else if ("-pty".equals(args[i]) && i < args.length-1)
			{
				i++;
				ptyType = args[i];
			}
		}
		
		client.connect();
		System.err.println("client is connnected on "+client.getSession().getServerVersion());

		if (!StringUtility.isEmpty(exec))
		{
			String resp = client.execute(exec);
			System.out.println("respoanse=[ "+resp+" ]");
		}
		else if (shell)
		{
			client.execute(shellTimeout, lang, ptyType);
		}

		client.disconnect();
		System.err.println("client is disconnnected");
	}
	
	// LANG and the pty type are set before connect because they are sent when the channel opens.
	// Local stdin and stdout are bound to the remote shell, and the method polls once per second
	// until the channel closes.
	private void execute(int shellTimeout, String lang, String ptyType) throws Exception
	{
		channel = this.session.openChannel("shell");
		if (!StringUtility.isEmpty(lang))
			((ChannelShell)channel).setEnv("LANG", lang);
		if (!StringUtility.isEmpty(ptyType))
			((ChannelShell)channel).setPtyType(ptyType);
		channel.setInputStream(System.in);
		channel.setOutputStream(System.out);
		channel.connect(shellTimeout);
		System.err.println("channel shell connected");
		while (channel.isConnected())
		{
			Thread.sleep(1000);
		}
	}
	
	
	protected void usage()
	{
		System.err.println("usage: <-h host>[-port port][-t timeout][-u user][-p password][-pk private_key][-pp pass_phrase][-kh known_host]");
		System.err.println("       [-a (auto-reconnect)][-rt reconnect_timeout][-ct check_timeout][-debug][-traced][-jschd (ssh lib debug)]");
	}

	// Called by ReconnectThread after a successful reconnect; clearing the field lets
	// processMessage start a new thread on the next drop.
	protected void reconnected()
	{
		this.reconnectThread = null;
	}
}
