package zenvizo.tools.sshd;

import com.Ostermiller.util.CSVParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Timer;
import zenvizo.mssante.SshAdmin;
import zenvizo.net.NioSocketImplFactory;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.User;
import zenvizo.tools.JBSshTunnel;
import zenvizo.tools.SshAdminCommand;
import zenvizo.tools.SshAuthentication;
import zenvizo.tools.Sshd;
import zenvizo.tools.TcpProxy;
import zenvizo.util.BeanProperties;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

import org.apache.log4j.Appender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.util.Base64;
import org.apache.sshd.common.Session;
import org.apache.sshd.common.SessionListener;
import org.apache.sshd.common.SshException;
import org.apache.sshd.common.session.AbstractSession;
import org.apache.sshd.common.util.SecurityUtils;
import org.apache.sshd.server.Command;
import org.apache.sshd.server.CommandFactory;
import org.apache.sshd.server.ForwardingFilter;
import org.apache.sshd.server.PasswordAuthenticator;
import org.apache.sshd.server.PublickeyAuthenticator;
import org.apache.sshd.server.command.ScpCommandFactory;
import org.apache.sshd.server.keyprovider.PEMGeneratorHostKeyProvider;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.server.session.SessionFactory;

@ClassVersion(date = { "07/10/2012", "14/12/2012", "25/07/2013", "31/10/2013", "04/12/2013", "13/12/2013", "19/06/2015", "16/06/2016", "23/12/2016", "23/05/2017", "09/04/2018", "11/09/2018", "17/10/2018", "14/12/2021" }, reason = { "port forwarding", "PrivateFileSystem", "exec channel + enablePrivateKeyAuth", "TcpProxy as we can't bind forwarded port to anything but localhost (GatewayPorts yes)", "changed boolean functionnality names", "AdminCommand + enableJbSshTunneling + maxAuthRequest/authTimeout/idleTimeout", "userAdminClass", "bug fixed : PrivateNativeSshFile refuse acces to file outside homeDir (using ../..) + blacklistFilter + SshUser", "sftp+scp user only can connect even if not member of sys group", "shellEnabledForAdmin", "handle customerDomains", "sshAuthentication class", "black-listing can be now used with white-listing", "bug fixed : CSVParser.close was never called" })
public class SshServer extends Thread implements Sshd {

	public static long ONE_HOUR = 1000 * 60 * 60;
	public static final Session.AttributeKey<String> PASSWORD_KEY = new Session.AttributeKey<>();
	public static final Session.AttributeKey<String> PKAUTH_KEY = new Session.AttributeKey<>();

	protected Logger log4j = Logger.getLogger("sshd");
	protected Logger txlog;// for transaction
    String loggerName;
    String loggerDir;
    String serverName; // used for Thread name
    int port;
    String bindAddress;

    boolean debug;// to add debug info in log
    boolean debugAuth;// to add username and 'from' in log
    boolean logDisconnect; // to add user disconnected in log
    boolean rotateLogOnStart; // to roll over the log file on start

    boolean shellEnabled; // to enable shell for interactive user
    boolean sftpEnabled; // to enable sftp support for interactive users
    boolean scpEnabled; // to enable scp support for non-interactive users
    boolean execEnabled; // to enable exec support
    boolean forwardingEnabled; // to enable port forwarding

    boolean zenvizoAdminEnabled; // to enable Zenvizo administration for jb-manager
    boolean shellEnabledForAdmin; // if true, jb-client can run a interactive shell

    boolean enablePasswordAuth;
    boolean enablePublicKeyAuth;
    String authorizedClientHost;
    String authorizedKeysFile;

    String hostKeyPath; // to specify location of server private key

    boolean enableEmbeddedPublicKey; // to enable the use of public key file embedded

    int maxAuthRequest = 3;
    int authTimeout = 10; /* in seconds */
    int idleTimeout = 600; /* in seconds */

    String tcpProxies; // to activate jb-TcpProxy to forward some ports without SshSession and tunneling

    protected int servicePort; // to start the SshServiceManager thread
    protected String defaultHomeDirectory = "${zenvizo.home}${/}SSHD";

    boolean jeeboxClient;
    boolean jeeboxReconnectOnError; // to enable the 'keep-alive' mode on tcp-client

    String configFile;// will (re)load attributes from this file...

    protected org.apache.sshd.SshServer sshd;
    File homeDirectory;

	protected SshServiceManager manager;
    protected static final boolean external = "true".equals(System.getProperty("zenvizo.connector.standalone"));

    HashMap<String, ArrayList <TcpProxy>> proxies = new HashMap<>();
    String[] authorizedClientHosts;

    JBSshTunnel jbSshTunnel;

    private HashMap <String, String> knownKeys = new HashMap<String, String>();
	Properties serverOption = new Properties();

    String userAdminClass;
    private SshBlacklistFilter blacklistFilter;
    boolean useBlackList;
    boolean useWhiteList;
    boolean useSessionKey;
    boolean disablePkCache;

    private zenvizo.tools.SshAuthentication[] sshAuthentication;

    HashMap <String, String> publicKeyCache = new HashMap<String, String>();

     class ZenvizoUserAdminFactory implements CommandFactory
    {
    	public Command createCommand(final String command)
    	{
			try {
				// The class named by userAdminClass needs a (String, SshServer) constructor. If it
				// has none, the error is printed and null is returned.
				Class[] ct = new Class[2];
				ct[0] = String.class;
				ct[1] = SshServer.class;
				Constructor constructor = Class.forName(userAdminClass).getDeclaredConstructor(ct);
				Object[] p = new Object[2];
				p[0] = command;
				p[1] = SshServer.this;
				Command x = (Command) constructor.newInstance(p);
				return x;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
    		return null;
    	}
    }

    class ZenvizoAdminFactory implements CommandFactory
    {
		public Command createCommand(final String command)
    	{
    		// if mss-admin, create SshAdmin instead of SshAdminCommand
    		if ("zenvizo.mssante.SshAdmin".equals(userAdminClass) && command.startsWith("mss-")) {
        		return new SshAdmin(command, SshServer.this);
    		}
    		else {
    			return new SshAdminCommand(command, SshServer.this);
    		}
    	}
    }

    class MyExecFactory implements CommandFactory
    {
    	private CommandFactory delegate;

    	MyExecFactory() {
    		super();
    	}
    	MyExecFactory(CommandFactory delegate) {
    		this.delegate = delegate;
    	}

    	public Command createCommand(final String command)
    	{
    		// ExecCommand signals an unsupported command with IllegalArgumentException. Without a
    		// delegate, that exception propagates to the caller.
    		try {
    			return new ExecCommand(command);
    		} catch (IllegalArgumentException e) {
    			if (delegate != null) {
    				return delegate.createCommand(command);
    			}
    			throw e;
    		}
        }
    }

    // registered as shutdown hook for jeebox clients to stop the ssh tunnel
    class SshdShutdownHook extends Thread
    {
    	SshServer sshServer;

    	SshdShutdownHook(SshServer sshServer) {
    		this.sshServer = sshServer;
    	}
    	public void run() {
    		Thread.currentThread().setName("Shutdown");
    		sshServer.stopSshTunnel();
    	}
    }

    public void run()
    {
    	if (!StringUtility.isEmpty(configFile)) {
	    	try {
				// Settings in configFile override fields set earlier; a failure here stops the
				// thread before anything is started.
				BeanProperties.setProperties(StringUtility.parseSystemProperty(configFile), this, false);
			}
	    	catch (Exception e1) {
				e1.printStackTrace();
				return;
			}
    	}
    	initServer();

    	// A jeebox client needs forwarding for its tunnel, so forwarding is forced on no matter
    	// what the config says.
    	if (jeeboxClient) {
    		forwardingEnabled = true;
    	}

    	if (!StringUtility.isEmpty(serverName)) {
    		try {
    			Thread.currentThread().setName(serverName);    			
			} 
    		catch (Exception x) { }
    	}
    	if (rotateLogOnStart) {
    		Appender a = log4j.getAppender("sshd");
    		if (a instanceof RollingFileAppender) {
    			((RollingFileAppender)a).rollOver();
    			log4j.info("RollingFileAppender rollOver...");
    		}
    	}
    	log4j.info(" ____      _       ____                           ");
		log4j.info("/ ___| ___| |__   / ___|  ___ _ ____   _____ _ __ ");
		log4j.info("\\___ \\/ __| '_ \\  \\___ \\ / _ \\ '__\\ \\ / / _ \\ '__|");
		log4j.info(" ___) \\__ \\ | | |  ___) |  __/ |   \\ V /  __/ |   ");
		log4j.info("|____/|___/_| |_| |____/ \\___|_|    \\_/ \\___|_|   ");     
    	log4j.info("==> starting ShhServer ======================================");

    	// authClass: ';'-separated list of SshAuthentication classes to initialize
    	if (!StringUtility.isEmpty(getAuthClass())) {
    		CSVParser csvp=null;
    		try {
    			// Classes are separated by ';'. A class that fails to load is logged and skipped.
    			// sshAuthentication stays unset when none load.
    			csvp = new CSVParser(new StringReader(getAuthClass()), ';');
    			String[][] values = csvp.getAllValues();
    			ArrayList <zenvizo.tools.SshAuthentication> list = new ArrayList<zenvizo.tools.SshAuthentication>();
    			for (int i=0; i<values.length; i++) {
    				for (int j=0; j<values[i].length; j++) {
    					try {
    						SshAuthentication sa = (SshAuthentication) BeanProperties.GetInitializedObject(values[i][j]);
    						sa.setLogger(log4j);
    				        log4j.info("SshAuthentication '"+sa.getClass().getName() + "' ("+(sa.isManageable() ? "manageable" : "not manageable") + ") initialized.");
							list.add(sa);
    					}
    					catch (Exception e1) {
    				        log4j.warn("error initializing authClass '" + values[i][j] + "'", e1);
    					}
    				}
    			}
    			if (list.size() > 0) {
    				sshAuthentication = list.toArray(new zenvizo.tools.SshAuthentication[list.size()]);
    				log4j.info(sshAuthentication.length+" authClass available");    				
    			}
    		}
    		catch (Exception e) {
		        log4j.warn("general error while initializing authClass '" + getAuthClass() + "' for ssh-server", e);
			}
    		finally {
    			try {
    				if (csvp != null) csvp.close();
    			}
    			catch (Exception x1) {;}
    		}
    	}

    	if (!StringUtility.isEmpty(loggerName)) {
    		// tx logger
    		txlog = Logger.getLogger(loggerName);
    		// A DailyRollingFileAppender is created only if the logger has no appender under its
    		// own name.
    		if (txlog.getAppender(loggerName)==null) {
    			// no appender -> create Daily logger
    			if (StringUtility.isEmpty(loggerDir))
    			{
    				loggerDir = "${zenvizo.base}${/}logs${/}sshd${/}";    				
    			}
    			String logFilename = StringUtility.parseSystemProperty(loggerDir+loggerName+".log");
    			File f = new File(logFilename);
    			f.getParentFile().mkdirs();
				DailyRollingFileAppender fa = new DailyRollingFileAppender();
				fa.setName(loggerName);
				fa.setFile(logFilename);
				fa.setLayout(new PatternLayout("%d %-5p %m%n"));
				fa.setThreshold(Level.INFO);
				fa.setAppend(true);
				fa.activateOptions();

				txlog.addAppender(fa);
				txlog.setLevel(Level.INFO);
    			System.err.println("SshServer: logger '"+loggerName+"' did not found appender '"+loggerName+"' - creating with INFO level and file "+fa.getFile());
    		}
    		else {
    			Appender a = txlog.getAppender(loggerName);
				// This assumes the named appender is a FileAppender; any other type causes a
				// ClassCastException.
				String msg = " file: " + ((FileAppender)a).getFile();
    			System.err.println("SshServer: logger '"+loggerName+"' ("+txlog.getLevel()+") found appender '"+a.getName()+"' "+a.getClass().getName() + msg);
    		}
    	}

    	if ("true".equals(serverOption.getProperty("zenvizo.nio.client.socket"))) {
    		// use java.nio based sockets for all Socket instances
    		System.setProperty("zenvizo.nio.client.socket","true");
    		System.err.println("Initializing nio SocketImpl for interruptible blocking socket IO...");
    		try {
        		if ("true".equals(serverOption.getProperty("zenvizo.nio.socket.debug"))) {
        			System.setProperty("zenvizo.nio.socket.debug","true");
        		}
    			NioSocketImplFactory sif = new NioSocketImplFactory();
    			// Socket.setSocketImplFactory can only be set once per JVM; a second call throws.
    			Socket.setSocketImplFactory(sif);
    		}
    		catch(IOException x) {
    			System.err.println("Can't initialize nio SocketImpl");
    			x.printStackTrace();
    		}
    	}
    	if (!StringUtility.isEmpty(authorizedClientHost)) {
    		authorizedClientHosts = StringUtility.toArray(authorizedClientHost, ",", true);
    	}

    	// Port 0 means a free port is picked before binding; if that fails, port stays 0.
    	if (port == 0 ){
    		try {
				port = getFreePort();
			}
    		catch (Exception e1) {
				e1.printStackTrace();
			}
    	}

    	sshd.setHost(bindAddress);
    	sshd.setPort(port);
    	sshd.setSessionFactory(new SessionFactory() {
		 	/**
		     * Creates a new instance of {@link ServerSession} from an {@link IoSession} coming from the MINA framework.
		     *
		     * @param ioSession       The MINA {@link IoSession}
		     * @return A newly created object of type {@link ServerSession} (or a sub-type)
		     * @throws Exception If failed to instantiate the session
		     */
		    protected AbstractSession doCreateSession(IoSession ioSession) throws Exception {
		    	ServerSession ss = new ServerSession(sshd, ioSession) {
		    		public void exceptionCaught(Throwable t)
		    		{
		    			// Matching is done on the exact message text, including its spelling. Only
		    			// this failure reports the remote address, and only this failure feeds the
		    			// blacklist.
		    			if (t.getMessage() != null && "Too may authentication failures".equals(t.getMessage())) {
		    				// Too may authentication failures
		    				InetAddress address = ((InetSocketAddress)this.getIoSession().getRemoteAddress()).getAddress();
		    				if (logDisconnect)
		    					log4j.warn("jb-sshd : " + t.getMessage() + " from " + ip2String(address));
		    				if (useBlackList) {
		    					addIpAddress2ban(address);
		    				}
		    			}
		    			else {
				    		if (logDisconnect) {
				    			if (t instanceof SshException) {
				    				log4j.warn("jb-sshd caught SshException : " + t.getMessage());
				    			}
				    			else if (t instanceof IOException) {
				    				if (t.getMessage() != null)
				    					log4j.warn("jb-sshd caught IOException : " + t.getMessage());
				    				else
				    					log4j.warn("jb-sshd caught IOException : " + t.toString());
				    			}
				    			else {
				    				log4j.warn("jb-sshd : Exception caught", t);
				    			}
				    		}
		    			}
		    			
		    			// An SshException that carries a positive disconnect code gets a protocol
		    			// disconnect and returns early. Every other case closes the session
		    			// immediately.
		    			int code = 0;
		    			try {
		    				if (t instanceof SshException) {
		    					code = ((SshException) t).getDisconnectCode();
		    					if (logDisconnect) log4j.warn("SshException code=" + code);
		    		    		if (code > 0) {
		    		    			if (logDisconnect) log4j.warn("disconnecting...");
		    		    			disconnect(code, t.getMessage());
		    		    			if (logDisconnect) log4j.warn("disconnected.");
		    		    			return;
		    		    		}
		    				}
		    			}
		    			catch (Throwable t2) {
		    				if (logDisconnect) log4j.warn("jb-sshd : Exception caught while disconnecting", t2);
		    			}
		    			
		    			if (logDisconnect) log4j.warn("jb-sshd : closing connection");
		    			close(true);
		    			// In keep-alive client mode, any error that reaches this point triggers a
		    			// tunnel reconnect.
		    			if (jeeboxClient && jeeboxReconnectOnError) {
		    				// automatically reconnect to Zenvizo Server if there is an error here
		    				log4j.warn("reconnecting to Zenvizo Server...");
		    				restartJeeboxSshTunnel();
		    			}
		    		}
		    	};
		    	SessionListener listener = new SessionListener() {
					@Override
					public void sessionClosed(Session session) 
					{
			    		String ipAddr = null;
		    			if (session instanceof ServerSession) {
		    				InetAddress address = ((InetSocketAddress)((ServerSession)session).getIoSession().getRemoteAddress()).getAddress();
		    				ipAddr = ip2String(address);
		    			}
						userDisconnect(ipAddr, session.getUsername());
						
		    			// Standalone mode keys its per-client TCP proxies by client IP. Closing a
		    			// session stops every proxy registered for that IP, even when other
		    			// sessions from the same IP are still open.
		    			if (external) {
			    			if (!StringUtility.isEmpty(ipAddr)) {
			    				ArrayList <TcpProxy> list = proxies.remove(ipAddr);
			    				if (list != null) {
			    					for (int i=0; i < list.size(); i++) {
			    						log4j.warn("stopping tcp-proxy " + list.get(i).toString());
			    						list.get(i).stopServer();
			    					}
			    				}
			    			}
		    			}
		    			else if (session.getUsername() != null && session.getUsername().startsWith("sshd-tun-admin")) {
		    				try {
		    					SshAdminCommand adm = new SshAdminCommand("stop-ssh-domain-proxy", SshServer.this);
		    					adm.setSession((ServerSession)session);
								adm.run();
							} catch (Exception e) {
								e.printStackTrace();
							}
		    			}
		    			else if (session.getUsername() != null && session.getUsername().startsWith("async-jbx-cli")) {
		    				try {
		    					SshAdminCommand adm = new SshAdminCommand("stop-ssh-domain-proxy", SshServer.this);
		    					adm.setSession((ServerSession)session);
								adm.run();
							} catch (Exception e) {
								e.printStackTrace();
							}
		    			}
					}
					@Override
					public void sessionCreated(Session session)
					{
						try {
							log4j.info("jb-sshd session created - user="+session.getUsername()+" fact-mgr="+session.getFactoryManager());
						} catch (Exception e) {
							log4j.error("sessionCreated listener : session="+session,e);
						}
					}
				};
				ss.addListener(listener);
				boolean found=false;
				// With white-listing active, this host check is skipped entirely and found stays
				// true.
				if (authorizedClientHosts != null && !useWhiteList) {
					String remoteAddr=ioSession.getRemoteAddress().toString();
					int sep = remoteAddr.indexOf(':');
					if (sep>0)
						remoteAddr=remoteAddr.substring(0,sep);
					if (remoteAddr.startsWith("/"))
						remoteAddr=remoteAddr.substring(1);
					for (int i=0; i<authorizedClientHosts.length;i++) {
						if (authorizedClientHosts[i].equalsIgnoreCase(remoteAddr)) {
							found=true;
							break;
						}
					}
					if (!found) {
						// client host not authorized -> close the connection
						ss.close(true);
						ioSession.close(true);
					}
				}
				else
				{
					found=true;
				}
				// These go into the shared factory properties, so every session overwrites the
				// same values. Config times are in seconds, converted here to milliseconds;
				// authTimeout 10 becomes "10000". A value of 0 or less leaves the existing setting
				// in place.
				if (maxAuthRequest > 0) {
					ss.getFactoryManager().getProperties().put("max-auth-requests", ""+maxAuthRequest);
				}
				if (authTimeout > 0) {
					ss.getFactoryManager().getProperties().put("auth-timeout", ""+authTimeout*1000);
				}
				if (idleTimeout > 0) {
					ss.getFactoryManager().getProperties().put("idle-timeout", ""+idleTimeout*1000);
				}

				if (debugAuth)
				{
					String ip=ip2String(ioSession.getRemoteAddress().toString());
					String info=" from IP " + ip;
					if (debug)
					{
						info+=" - properties=" + ss.getFactoryManager().getProperties();
					}
					log4j.info("jb-sshd : ssh session " + (found?"created":"not created") + info);
				}
		    	return ss;
		    }    	
    	});

		if (!jeeboxClient) {
			try {
				Class clazz = Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
				Provider provider = (Provider)clazz.newInstance();
				Security.addProvider(provider);
				log4j.info("BouncyCastleProvider registred");
				SecurityUtils.setRegisterBouncyCastle(true);
			}
			catch (Throwable t) {
				log4j.error("unable to register BouncyCastleProvider", t);
			}    		
		}
    	// Host key format depends on BouncyCastle: with it, PEM in certificates/; without it, a
    	// serialized key in conf/ for clients or certificates/ otherwise.
    	if (SecurityUtils.isBouncyCastleRegistered()) {
	    	if (StringUtility.isEmpty(hostKeyPath)) {
	    		// if no keyPath specified, use Zenvizo certificate dir
	    		StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
	    		sb.append(File.separatorChar).append("certificates");
	    		File dir = new File(sb.toString());
	    		dir.mkdirs();
	    		File f = new File(dir, "ssh-server-key.pem");
	    		hostKeyPath = f.getAbsolutePath();
	    	}
			sshd.setKeyPairProvider(new PEMGeneratorHostKeyProvider(StringUtility.parseSystemProperty(hostKeyPath)));
    	}
    	else {
	    	if (StringUtility.isEmpty(hostKeyPath)) {
	    		// if no keyPath specified, use Zenvizo conf dir for a client, certificate dir otherwise
	    		StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
	    		if (jeeboxClient)
	    			sb.append(File.separatorChar).append("conf");
	    		else
	    			sb.append(File.separatorChar).append("certificates");
	    		File dir = new File(sb.toString());
	    		dir.mkdirs();
	    		File f = new File(dir, "ssh-server-key.ser");
	    		hostKeyPath = f.getAbsolutePath();
	    	}
			sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(StringUtility.parseSystemProperty(hostKeyPath)));
    	}

    	// sftp and shell are set up before the command factory, which is chained below.
    	if (sftpEnabled) {
    		sftpSubsystem(true);
    	}

    	if (shellEnabled || shellEnabledForAdmin) {
    		shellSubsystem(true);
    	}

    	CommandFactory adminFac = null; 
    	if (zenvizoAdminEnabled) {
    		adminFac = new ZenvizoAdminFactory();
    	}
    	else {
    		// restricted admin commands through a user-defined class
    		if (!StringUtility.isEmpty(userAdminClass)) {
    			adminFac = new ZenvizoUserAdminFactory();
    		}
    	}

    	// Chain order is scp, then exec, then admin. MyExecFactory falls back to the admin factory
    	// only when ExecCommand rejects the command with IllegalArgumentException.
    	if (scpEnabled) {
    		if (execEnabled) {
    			sshd.setCommandFactory(new ScpCommandFactory(new MyExecFactory(adminFac)));
    		}
    		else {
				sshd.setCommandFactory(new ScpCommandFactory(adminFac));
    		}
    	}
    	else if (execEnabled) {
    		sshd.setCommandFactory(new MyExecFactory(adminFac));
    	}
    	else if (adminFac != null) {
    		sshd.setCommandFactory(adminFac);
    	}

		// restrict user file access to his home directory
    	sshd.setFileSystemFactory(new PrivateFileSystemFactory());

		sshd.setPasswordAuthenticator(new PasswordAuthenticator() 
		{
		    public boolean authenticate(String username, String password, ServerSession session) {
				if (debugAuth || debug)
				{
					log4j.debug("PWD.authenticate: username='"+username + "' password='"+StringUtility.hidePassword(password) + "' from=" + session.getIoSession().getRemoteAddress() + " enablePasswordAuth="+enablePasswordAuth);
				}
		    	// If public-key auth already succeeded for this username on the same session
		    	// (PKAUTH_KEY), the password is not checked at all. The attribute is only set when
		    	// useSessionKey is true.
		    	if ( username.equals(session.getAttribute(PKAUTH_KEY))) {
		    		// user already authentified by Publickey
					log4j.info("user " + username + " already authentified by Publickey");
		    		return true;
		    	}
				InetAddress address = ((InetSocketAddress)session.getIoSession().getRemoteAddress()).getAddress();
				String clientIpAddress = ip2String(address);
				boolean auth=false;
				try
				{
					auth=auth(username, password, clientIpAddress);
				}
				catch (Throwable t)
				{
					// The password is never written as given; only the form returned by
					// StringUtility.hidePassword is logged.
					log4j.error("error in auth : username="+username+" / password="+StringUtility.hidePassword(password), t);
				}
				if (auth)
				{
					log4j.info("user '"+username + "' password auth ok from " + clientIpAddress);
					if (blacklistFilter != null) {
						blacklistFilter.unblock(address);
					}
				}
				else
				{
					log4j.info("user '"+username + "' password auth failed from " + clientIpAddress);
				}

				// A correct password is still refused unless password auth is enabled globally or
				// for this user, so auth() success alone never admits a user here.
				if (auth && (enablePasswordAuth || isPasswordAuthEnabled(username))) {
					// The session attribute lets a following public-key request for the same
					// username succeed without a second key check; it is set only when
					// useSessionKey is on.
					if (auth && useSessionKey) {
						session.setAttribute(PASSWORD_KEY, username );
					}
				}
				else {
					log4j.warn("password auth not enabled for user '"+username + "' from " + clientIpAddress);
					auth=false;
				}
				return auth;
		    }
		});

		sshd.setPublickeyAuthenticator(new PublickeyAuthenticator() {

			public boolean authenticate(String username, PublicKey key, ServerSession session) {
				if (debugAuth || debug)
				{
					log4j.debug("PKAUTH.authenticate: username="+username + " key="+(key == null ? "null" : key.getClass().getName()) + " enablePublicKeyAuth="+enablePublicKeyAuth);
				}
				// Mirror of the password shortcut: a username already accepted by password on this
				// session (PASSWORD_KEY) passes without key verification.
				if ( username.equals(session.getAttribute(PASSWORD_KEY))) {
					// user already authentified by Password
					log4j.info("user " + username + " already authentified by Password");
					return true;
				}
		    	// This check comes after the PASSWORD_KEY shortcut, so a password-authenticated
		    	// user still passes even when public-key auth is disabled.
		    	if ( !enablePublicKeyAuth ) return false;
				
				InetAddress address = ((InetSocketAddress)session.getIoSession().getRemoteAddress()).getAddress();
				String clientIpAddress = ip2String(address);
				
				log4j.debug("PK.authenticate: user="+username + " - jbSshTunnel="+jbSshTunnel+" - connected="+(jbSshTunnel != null ? jbSshTunnel.isConnected() : false) + " - ip="+clientIpAddress);
				// Only in standalone mode with a connected tunnel, and only for user
				// "jeebopserver" from an IPv4 or IPv6 loopback address, is the key accepted
				// without any lookup.
				if (external && jbSshTunnel != null && jbSshTunnel.isConnected() && ("127.0.0.1".equals(clientIpAddress) || "0:0:0:0:0:0:0:1".equals(clientIpAddress)) && "jeebopserver".equals(username)) {
					// local connection of the zenvizo server through the connected ssh tunnel
					return true;
				}
				
				boolean auth=false;
				String type="";
				String knownKey=null;
				// Only RSA and DSA keys are handled; any other key type leaves auth false and type
				// empty.
				if ( key instanceof RSAPublicKey) {
					type="rsa-key";
					try {
						// The received key is rebuilt in the SSH wire layout, so it can be
						// compared byte for byte with the base64-decoded body of an
						// authorized_keys entry.
						String rcvKey=new String(encode((RSAPublicKey)key));
						// The cache maps an encoded key to its comment and does not hold the
						// username, so a cached key passes for any username that reaches this
						// point.
						if (!disablePkCache)
							knownKey=publicKeyCache.get(rcvKey);
						if (knownKey !=null) {
							log4j.debug("found entry '"+knownKey+"' in authorized_keys cache");
							auth=true;
						}

						if (!auth) {
							knownKey=getPublicKey("ssh-rsa", username, rcvKey);
							if (knownKey != null) {
								log4j.debug("user '"+username + "' ssh-rsa pub key auth ok");
							}
							else {
								log4j.debug("user '"+username + "' ssh-rsa pub key auth failed");
							}
						}
						// If encode() returned null, new String(null) throws and the catch below
						// leaves auth false.
						auth=(knownKey != null);
					} catch (Exception e) {
						log4j.error("reading rsa-key",e);
					}
		        }
				else if ( key instanceof DSAPublicKey ) {
					type="dsa-key";
		        	try {
		    			String rcvKey=new String(encode((DSAPublicKey)key));
						if (!disablePkCache)
							knownKey=publicKeyCache.get(rcvKey);
						if (knownKey !=null) {
							log4j.debug("found entry '"+knownKey+"' in authorized_keys cache");
							auth=true;
						}
						if (!auth) {
			    			knownKey=getPublicKey("ssh-dss", username, rcvKey);
			    			if (knownKey != null) {
			    				log4j.debug("user '"+username + "' ssh-dss pub key auth ok");
			    			}
			    			else {
			    				log4j.debug("user '"+username + "' ssh-dss pub key auth failed");
			    			}
						}
		    			auth=(knownKey != null);
		    		} catch (Exception e) {
		    			log4j.error("reading dsa-key",e);
		    		}
		        }

				String cause="";
				
				// A matching key is only half of the check: the client IP must also be covered by
				// a ssh-domain-proxy entry or by the user principals.
				if (auth) {
					boolean authorized = false;
					if (isClientIpInSshDomainProxy(username, clientIpAddress)) {
						authorized=true;
						cause=" (found a ssh-domain-proxy for this IP)";
					}
					else if (isClientInPrincipals(username, clientIpAddress)) {
						cause = " (found a valid user)";
						authorized = true;
					}
					if (!authorized) {
						// no entry found for IP account
						auth=false;
						cause=" (not found neither in SDP nor in users)";
					}
				}
				if (auth) {
					if (debugAuth) {
						log4j.info("user '"+username + "' "+type+" auth ok (known-key '"+knownKey+"') from " + clientIpAddress + cause);
					}
					if (blacklistFilter != null) {
						blacklistFilter.unblock(address);
					}

					// Keyed by "ip:username", so the same user from two addresses keeps two
					// entries; a later login from the same address and user replaces the earlier
					// value.
					knownKeys.put(clientIpAddress+":"+username, knownKey);
				}
				else {
					log4j.info("user '"+username + "' "+type+" auth failed from " + clientIpAddress + cause);
				}

				if (auth && useSessionKey) {
					// to know if user is already authentified
					session.setAttribute(PKAUTH_KEY, username );
				}
				log4j.debug("PKAUTH.authenticate: username="+username +" returns "+auth);
    			return auth;
    		}
    		
            // Builds the SSH public-key blob: each field is a 4-byte big-endian length followed by
            // its bytes. The fields are the name "ssh-rsa", then the exponent e, then the modulus
            // n, in that order. BigInteger.toByteArray keeps a leading zero byte when the top bit
            // is set, as the SSH mpint format requires. Returns null on error.
            private byte[] encode( RSAPublicKey key )	{
           	   try {
           		   ByteArrayOutputStream buf = new ByteArrayOutputStream();
           		   byte[] name = "ssh-rsa".getBytes("US-ASCII");
           		   write(name, buf);
           		   write(key.getPublicExponent().toByteArray(), buf);
           		   write(key.getModulus().toByteArray(), buf);
           		   return buf.toByteArray();
           	   }
           	   catch (Exception e) {
           		   log4j.debug("encode rsa-key", e);
           		   return null;
           	   }
            }
    		
            // Same length-prefixed layout for DSA: "ssh-dss", then p, q, g and y.
            // DataOutputStream.writeInt writes the same 4-byte big-endian prefix as write(). For
            // example, "ssh-dss" is written as 00 00 00 07 followed by its 7 bytes.
            private byte[] encode( DSAPublicKey key )
            {
            	try {
            	    DSAPublicKey dsaPublicKey = (DSAPublicKey) key;
            	    DSAParams dsaParams = dsaPublicKey.getParams();
            	    ByteArrayOutputStream buf = new ByteArrayOutputStream();
            	    DataOutputStream dos = new DataOutputStream( buf );

            	    dos.writeInt("ssh-dss".getBytes().length);
            	    dos.write("ssh-dss".getBytes());
            	    dos.writeInt(dsaParams.getP().toByteArray().length);
            	    dos.write(dsaParams.getP().toByteArray());
            	    dos.writeInt(dsaParams.getQ().toByteArray().length);
            	    dos.write(dsaParams.getQ().toByteArray());
            	    dos.writeInt(dsaParams.getG().toByteArray().length);
            	    dos.write(dsaParams.getG().toByteArray());
            	    dos.writeInt(dsaPublicKey.getY().toByteArray().length);
            	    dos.write(dsaPublicKey.getY().toByteArray());
            	    return buf.toByteArray();
	        	}
            	catch (Exception e) {
            		log4j.debug("encode dsa-key", e);
            		return null;
            	}
            }

            // Writes a 4-byte big-endian length before the bytes; a 257-byte array gets the prefix
            // 00 00 01 01.
            private void write(byte[] str, OutputStream os) throws IOException
    		{
    	        for (int shift = 24; shift >= 0; shift -= 8) {
    	            os.write((str.length >>> shift) & 0xFF);
    	        }
    	        os.write(str);
    		}

            // Lookup order is the user's own "authorized_keys=" parameter, then
            // authorizedKeysFile, then the embedded key. The result is the comment field
            // (user@host) of the matching line, or null.
            private String getPublicKey(String type, String user, String rcvKey) throws Exception
            {
            	// a user parameter 'authorized_keys=<file>' overrides authorizedKeysFile
            	User u = null;
            	Principals principals = getPrincipals();
            	if (principals != null) {
                	u = principals.getUser(user);            		
            	}
            	String authorizedKeys = null;
            	if (u != null && u.getParameters() != null) {
            		boolean disabled = false; 
            		for (int i=0; i < u.getParameters().length; i++) {
            			if ("disabled=true".equals(u.getParameters()[i])) {
            				disabled = true;
            			}
            			else if (u.getParameters()[i].startsWith("authorized_keys=")) {
                			// 16 is the length of "authorized_keys=", so only the path after it is
                			// kept.
                			authorizedKeys = u.getParameters()[i].substring(16).trim();
            			}
            		}
            		// A user with "disabled=true" ignores their own authorized_keys parameter and
            		// falls back to the server-wide file.
            		if (disabled)
            			authorizedKeys = null;
            	}
            	
            	if (authorizedKeys == null) {
            		// fall back to authorizedKeysFile
            		authorizedKeys = authorizedKeysFile;
            	}
            	
            	if (authorizedKeys == null)
            	{
            		log4j.warn("no authorized_keys property found");
            		return getEmbeddedPublicKey(type, user, rcvKey);
            	}

            	File f = new File(StringUtility.parseSystemProperty(authorizedKeys));
            	if (!f.exists())
            	{
            		log4j.warn("auth-keys file '"+f.getAbsolutePath()+"' not found");
            		return getEmbeddedPublicKey(type, user, rcvKey);
            	}
            	BufferedReader br=null;
            	try
            	{
            		br=new BufferedReader(new FileReader(f));
            		String line=null;
            		String userAtHost=null;
            		while((line=br.readLine())!= null) {            			
            			// A line with a matching type but fewer than three tokens makes nextToken
            			// throw NoSuchElementException. That error ends the scan and is caught by
            			// the caller as a key error.
            			if (line.trim().length()==0) continue;
            			StringTokenizer st=new StringTokenizer(line);
            			String header=st.nextToken();
            			// openssh_pubkey_rsa = "ssh-rsa"
            			// openssh_pubkey_dsa = "ssh-dss"
            			if (!type.equals(header))
            				continue;
            			String pubkey=st.nextToken();
            			userAtHost=st.nextToken();
            			String readKey=new String(Base64.decodeBase64(pubkey.getBytes()));
            			if (rcvKey.equals(readKey))
            			{
            				// entry found
            				log4j.debug("found "+type+" entry '"+userAtHost+"' in auth-keys file '"+f.getName()+"'");
            				if (!disablePkCache) publicKeyCache.put(readKey, userAtHost);
            				return userAtHost;
            			}
            		}
            	}
            	finally
            	{
            		// If the FileReader could not be opened, br is null; the exception that
            		// follows is swallowed here.
            		try{ br.close(); } catch (Exception x) { }
            	}
				log4j.info("no "+type+" entry found in auth-keys file '"+f.getName()+"'");
				return getEmbeddedPublicKey(type, user, rcvKey);
            }

            private String getEmbeddedPublicKey(String type, String user, String rcvKey)
            {
            	// if no valid key found in authorized-keys -> check the embedded public key
            	if (!enableEmbeddedPublicKey) {
    				log4j.info("embedded public key disabled");
            		return null;            		
            	}
            	
            	InputStream is=null;
            	try
            	{
            		byte[] buff = null;
            		is = getClass().getClassLoader().getResourceAsStream("zenvizo/tools/jb-sshtun-key.pub");
            		if (is == null) return null;
					BufferedInputStream bis = new BufferedInputStream(is);
					// available() is used as the full size of the resource, and a single read()
					// may fill fewer bytes than that.
					buff = new byte[is.available()];
					bis.read(buff);
            		String line= new String(buff);
            		String userAtHost=null;
        			StringTokenizer st=new StringTokenizer(line);
        			String header=st.nextToken();
        			// openssh_pubkey_rsa = "ssh-rsa"
        			// openssh_pubkey_dsa = "ssh-dss"
        			if (!type.equals(header))
        				return null;
        			String pubkey=st.nextToken();
        			userAtHost= st.nextToken();
        			String readKey=new String(Base64.decodeBase64(pubkey.getBytes()));
        			if (rcvKey.equals(readKey))
        			{
        				// entry found
        				log4j.warn("found "+type+" entry '"+userAtHost+"' in embedded public key");
        				// This result is cached even when disablePkCache is true. The cache is
        				// only read when the flag is false, though.
        				publicKeyCache.put(readKey, userAtHost);
        				return userAtHost;
        			}
            	}
            	catch (Exception e)
            	{
            		e.printStackTrace();
            	}
            	finally
            	{
            		try {
						if (is != null) is.close();
					} catch (Exception e) {
					}
            	}
				return null;
            }
		});

		sshd.setForwardingFilter(new ForwardingFilter() {
		    public boolean canForwardAgent(ServerSession session) {
		    	return forwardingEnabled;
		    }

		    public boolean canForwardX11(ServerSession session) {
		        return false;
		    }

		    public boolean canListen(InetSocketAddress address, ServerSession session) {
			    return forwardingEnabled;
		    }

		    public boolean canConnect(InetSocketAddress address, ServerSession session) {
		    	return forwardingEnabled;
		    }
		});

		if (jeeboxClient) {
			SshdShutdownHook shutdownHook = new SshdShutdownHook(this);
			Runtime.getRuntime().addShutdownHook(shutdownHook);
			System.err.println("setting up SshdShutdownHook");
		}

		if (homeDirectory == null) {
			homeDirectory = new File(StringUtility.parseSystemProperty(defaultHomeDirectory));
		}

		// create homeDirectory
		homeDirectory.mkdirs();
		// sshd.home is set before start so that later code reading the property sees the final
		// home path.
		System.setProperty("sshd.home", homeDirectory.getAbsolutePath());
    	try {
    		sshd.start();
		}
    	catch (Exception e1) {
			e1.printStackTrace();
			throw new RuntimeException(e1);
		}

    	if (!StringUtility.isEmpty(tcpProxies)) {
	    	try {
				// Each entry has the form "localPort:remotePort", for example "8080:80". Every
				// proxy targets localhost. A bad entry is skipped and the others still start.
				String[] t = StringUtility.toArray(tcpProxies, ",", true);
				ArrayList <TcpProxy> p = new ArrayList<TcpProxy>();
				for (int ii=0; ii<t.length; ii++) {
		    		try {
		    			String[] x = StringUtility.toArray(t[ii], ":", true);
		    			int lport = Integer.parseInt(x[0]);
		    			int rport = Integer.parseInt(x[1]);
		    			TcpProxy proxy = new TcpProxy();
		    			proxy.setLocalPort(lport);
		    			proxy.setRemotePort(rport);
		    			proxy.setRemoteHost("localhost");
		    			p.add(proxy);
		    			proxy.start();
		    		}
		    		catch (Exception e1) {
		    			e1.printStackTrace();
		    		}				
				}
    			proxies.put("default", p);
			}
	    	catch (Exception e1) {
				e1.printStackTrace();
			}
    	}

    	if (servicePort > 0 ) {
	    	manager = new SshServiceManager();
	    	manager.start();
    	}

    	if (!external) {
    		// DisconnectNotification only for a non-external runner
	    	try
	    	{
	    		Timer timer=new Timer();
	    		Calendar cal=Calendar.getInstance();
	    		// The first run is at 08:00 today, repeating every hour. If 08:00 has already
	    		// passed, Timer runs the missed hourly executions at once to catch up.
	    		cal.set(Calendar.HOUR_OF_DAY, 8);
	    		cal.set(Calendar.MINUTE, 0);
	    		cal.set(Calendar.SECOND, 0);
	    		cal.set(Calendar.MILLISECOND, 0);

	    		timer.scheduleAtFixedRate(new DisconnectNotification(), cal.getTime(), ONE_HOUR);
	    		log4j.info("DisconnectNotification will be scheduled at "+cal.getTime());
	    	}
	    	catch (Exception e)
	    	{
	    		log4j.error("error launching DisconnectNotification",e);
	    	}
    	}

		displayStartMessage();
    	
		log4j.warn("/!\\ " + getMessage() + " /!\\");
		System.err.println("/!\\ " + getMessage() + " /!\\");

		// The tunnel starts last, only after the server is listening.
		if (jeeboxClient) {
			startExternals();
			startJeeboxSshTunnel(true);
		}
    }

}
