/*
 * Runs an embedded Apache SSHD server on its own thread and connects it to the host application's
 * users, domain proxies and logging. run() is the single setup path: it applies bean properties,
 * builds the library server with its IP-filtering acceptor, installs authenticators, command,
 * shell, SFTP and file-system factories, starts the listener, and then starts optional TCP
 * proxies, a service listener and a notification timer. Password and public-key checks draw on the
 * application principals, optional pluggable SshAuthentication objects and an authorized-keys
 * file. Per-client state is shared between the authenticators, session listeners and status
 * reports through connectedUsers, knownKeys, publicKeyCache and the two IP filters. When
 * jeeboxClient is set, the server also opens an outgoing tunnel to a hub, forwards a remote port
 * back to its own port and reacts to the hub's replies; the static external flag switches every
 * lookup from the in-process Manager to local files.
 */
package zenvizo.tools.sshd;


import com.Ostermiller.util.CSVParser;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.security.InvalidKeyException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import javax.mail.Transport;
import org.apache.log4j.Appender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.mina.util.Base64;
import org.apache.sshd.common.Cipher;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.Session;
import org.apache.sshd.common.SessionListener;
import org.apache.sshd.common.SshException;
import org.apache.sshd.common.cipher.AES128CBC;
import org.apache.sshd.common.cipher.AES192CBC;
import org.apache.sshd.common.cipher.AES256CBC;
import org.apache.sshd.common.cipher.BlowfishCBC;
import org.apache.sshd.common.cipher.TripleDESCBC;
import org.apache.sshd.common.compression.CompressionNone;
import org.apache.sshd.common.mac.HMACMD596;
import org.apache.sshd.common.mac.HMACMD5;
import org.apache.sshd.common.mac.HMACSHA196;
import org.apache.sshd.common.mac.HMACSHA1;
import org.apache.sshd.common.random.BouncyCastleRandom;
import org.apache.sshd.common.random.JceRandom;
import org.apache.sshd.common.random.SingletonRandomFactory;
import org.apache.sshd.common.session.AbstractSession;
import org.apache.sshd.common.signature.SignatureDSA;
import org.apache.sshd.common.signature.SignatureRSA;
import org.apache.sshd.common.util.OsUtils;
import org.apache.sshd.common.util.SecurityUtils;
import org.apache.sshd.server.Command;
import org.apache.sshd.server.CommandFactory;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.ForwardingAcceptorFactory;
import org.apache.sshd.server.ForwardingFilter;
import org.apache.sshd.server.PasswordAuthenticator;
import org.apache.sshd.server.PublickeyAuthenticator;
import org.apache.sshd.server.channel.ChannelDirectTcpip;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.ScpCommandFactory;
import org.apache.sshd.server.filesystem.NativeFileSystemFactory;
import org.apache.sshd.server.filesystem.NativeSshFile;
import org.apache.sshd.server.kex.DHG14;
import org.apache.sshd.server.kex.DHG1;
import org.apache.sshd.server.keyprovider.PEMGeneratorHostKeyProvider;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.DefaultForwardingAcceptorFactory;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.server.session.SessionFactory;
import org.apache.sshd.server.shell.InvertedShellWrapper;
import org.apache.sshd.server.shell.ProcessShellFactory;
import zenvizo.jms.JMimeMessage;
import zenvizo.jms.MailMessage;
import zenvizo.mssante.SshAdmin;
import zenvizo.net.NioSocketImplFactory;
import zenvizo.port.exec.SystemExecute;
import zenvizo.process.NotificationChecker;
import zenvizo.server.Manager;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.CustomerDomain;
import zenvizo.server.deploy.runtime.Group;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.SshDomainProxy;
import zenvizo.server.deploy.runtime.User;
import zenvizo.server.security.ZenvizoSecurityAccess;
import zenvizo.tools.JBSshTunnel;
import zenvizo.tools.MD5Sum;
import zenvizo.tools.SimpleExecutor;
import zenvizo.tools.SshAdminCommand;
import zenvizo.tools.SshAuthentication;
import zenvizo.tools.SshLogger;
import zenvizo.tools.SshUser;
import zenvizo.tools.Sshd;
import zenvizo.tools.TcpProxy;
import zenvizo.util.BeanProperties;
import zenvizo.util.ClassVersion;
import zenvizo.util.DateUtil;
import zenvizo.util.DirUtility;
import zenvizo.util.FileUtility;
import zenvizo.util.StringFormatter;
import zenvizo.util.StringParser;
import zenvizo.util.StringUtility;
@ClassVersion(date = { "07/10/2012", "14/12/2012", "25/07/2013", "31/10/2013", "04/12/2013", "13/12/2013", "19/06/2015", "16/06/2016", "23/12/2016", "23/05/2017","09/04/2018","11/09/2018","17/10/2018","14/12/2021" }, reason = { "port forwarding", "PrivateFileSystem", "exec channel + enablePrivateKeyAuth", "TcpProxy as we can't bind forwarded port to anything but localhost (GatewayPorts yes)", "changed boolean functionnality names", "AdminCommand + enableJbSshTunneling + maxAuthRequest/authTimeout/idleTimeout", "userAdminClass", "bug fixed : PrivateNativeSshFile refuse acces to file outside homeDir (using ../..) + blacklistFilter + SshUser", "sftp+scp user only can connect even if not member of sys group", "shellEnabledForAdmin", "handle customerDomains", "sshAuthentication class", "black-listing can be now used with white-listing", "bug fixed : CSVParser.close was never called" })
public class SshServer extends Thread implements Sshd {	    
	  // Read once at class load. PrivateNativeSshFile.checkSecurity uses it to turn canonical
	  // Windows paths into forward-slash form before the home-prefix test; ExecCommand computes
	  // its own local copy instead.
	  static boolean windows = System.getProperty("os.name").toLowerCase().contains("windows");

	// 1000 * 60 * 60 = 3,600,000 ms; this is the period of the hourly DisconnectNotification timer
	// started by run().
	public static long ONE_HOUR = 1000 * 60 * 60;
	// 24 * 60 * 60 * 1000 = 86,400,000 ms; DisconnectNotification uses it as the default delay and
	// the default interval between notification mails when a domain proxy gives none.
	public static long ONE_DAY = 24*60*60*1000;

	/**
	 * Session attribute key for the password
	 */
	public static final Session.AttributeKey<String> PASSWORD_KEY = new Session.AttributeKey<String>();

	/**
	 * Session attribute key for the public key authentication
	 */
	public static final Session.AttributeKey<String> PKAUTH_KEY = new Session.AttributeKey<String>();

	/**
	 * A Log4j instance for logging purpose.
	 */
	protected Logger log4j = Logger.getLogger("sshd");

	// Created in run() only when loggerName is set; SFTP transfer lines go here, and logAction
	// falls back to log4j while this stays null.
	protected Logger txlog;// for transaction
    // loggerName names both the logger and the appender run() searches for; loggerDir is the
    // directory of the daily file created when that appender is missing.
    String loggerName;
    String loggerDir;

	static final byte[] lf = "\r\n".getBytes();
    String serverName;

	/**
	 * Server port number
	 */
	protected int port;

	/**
	 * Server bind IP address
	 */
	protected String bindAddress;

	/**
	 * Activates debugging if true.
	 */
	boolean debug;

	/**
	 * Activates debugging of the authentication phase if true.
	 */
	boolean debugAuth;

	/**
	 * Should disconnect event be logged or not.
	 */
	boolean logDisconnect;

	/**
	 * Activates debugging of IP Filtering when true
	 */
	boolean debugIpFiltering;

	/**
	 * if true, rotate SSHD log at server startup
	 */
	boolean rotateLogOnStart;

	/**
	 * Public name of the server
	 */
	String publicName;

	/**
	 * SSH Server public IP address (Gateway)
	 */
	String publicAddress;

	/**
	 * Activates shell channel if true or not.
	 */
	boolean shellEnabled;

	/**
	 * Actives SFTP subsystem if true, not if false.
	 */
	boolean sftpEnabled;

	/**
	 * Activates SCP subsystem if true, not if false.
	 */
	boolean scpEnabled;

	/**
	 * Activates exec command channel if true, not if false.
	 */
	boolean execEnabled;

	/**
	 * Activates port forwarding if true, not if false.
	 */
	protected boolean forwardingEnabled;

	/**
	 * Activates the ZenviZo admin command.
	 */
	protected boolean zenvizoAdminEnabled; // to enable Zenvizo administration for jb-manager
    // When set, run() installs the shell factory even with shellEnabled off, the default Unix
    // shell becomes defaultAdminUnixShell, and every shell start is refused unless the USER
    // environment value belongs to an admin.
    boolean shellEnabledForAdmin;

	/**
	 * Activates user/password authentication if true, not if false.
	 */
	protected boolean enablePasswordAuth;

	/**
	 * Activates public key authentication if true, not if false.
	 */
	protected boolean enablePublicKeyAuth;

	/**
	 * Client host allowed to connect.
	 */
	String authorizedClientHost;

	/**
	 * Path to the authorized keys file.
	 */
	String authorizedKeysFile;

	/**
	 * SSHD private key storage file location
	 */
	String hostKeyPath;

	/**
	 * Activates the public key authentication using the embedded public key.
	 */
	boolean enableEmbeddedPublicKey;

    // Copied per session into the factory property "max-auth-requests" as a string, e.g. 3 becomes
    // "3"; a value of 0 or less leaves the library default in place.
    int maxAuthRequest = 3;

	/**
	 * Timeout of the authentication phase.
	 */
	int authTimeout = 10;

	/**
	 * Timeout after which an idle connection is closed.
	 */
	int idleTimeout = 600;

	// ------------------------------------
	// USER : shell
	// ------------------------------------
	String shell;

	/**
	 * If set to true, uses a simple executor for the shell
	 */
	boolean useSimpleExecutor;

	/**
	 * TCP proxy definitions
	 */
	String tcpProxies; // to activate jb-TcpProxy to forward some ports without SshSession and tunneling

    // A value above 0 makes run() start SshServiceManager on this port; stopServer(boolean) also
    // connects here, and it returns at once when the port is 0.
    protected int servicePort;

	/**
	 * Bind address of the service listener.
	 */
	String serviceBindAddress;

	/**
	 * Default home directory of the users.
	 */
	protected String defaultHomeDirectory = "${zenvizo.home}${/}SSHD";

	/**
	 * Enables this instance of this server to connect to a JeeBox Network Node if true.
	 */
	protected boolean jeeboxClient;

	/**
	 * Tells if this server should try to reopen the connection to the JeeBox Server following a connection error
	 */
	protected boolean jeeboxReconnectOnError;

	// ------------------------------------
	// JEEBOX SERVER : ssh tunnel build for server access
	// ------------------------------------
	// tunnel hostname & port
	String jeeboxHost;

	/**
	 * The JeeBox Server port to connect to.
	 */
	int jeeboxPort;

	/**
	 * This ZenviZo SSHD display name on the JeeBox Server.
	 */
	String jeeboxDisplayName;

	/**
	 * Unique Server Name on the JeeBox hub.
	 */
	String jeeboxIdentifier;

	/**
	 * JeeBox user name
	 */
	String jeeboxUser;

	/**
	 * JeeBox user password
	 */
	String jeeboxPassword;

	/**
	 * Private key file used to connect to the JeeBox server.
	 */
	String jeeboxPrivateKey;

	/**
	 * Passphrase for the private key.
	 */
	String jeeboxPassphrase;

	/**
	 * Debug level of the JeeBox client
	 */
	int jeeboxDebugLevel = 1;

	/**
	 * JeeBox hub user
	 */
	String jeeboxHubUser;

	/**
	 * Proxy used to reach the JeeBox server (host, port, type, user, password), published as the
	 * jeebox.proxy.* system properties by the client.
	 */
	String jeeboxProxyHost;
	int jeeboxProxyPort;
	String jeeboxProxyType;
	String jeeboxProxyUser;
	String jeeboxProxyPassword;

	/**
	 * SSHD server options
	 */
	String options;

	/**
	 * <p>
	 * The config file used to initialize this SSHD server instance
	 * </p>
	 */
	String configFile;

	// Used by shellSubsystem on Unix when no shell property is set; the admin variant is the same
	// command without the -r option and is chosen when shellEnabledForAdmin is on.
	protected String[] defaultUnixShell = new String[] { "/bin/bash", "-i", "-l", "-r" };
	protected String[] defaultAdminUnixShell =  new String[] { "/bin/bash", "-i", "-l" };
	
	// Chosen by shellSubsystem on any system that OsUtils does not report as Unix.
	protected String[] defaultDosShell = new String[] { "cmd.exe" };// will (re)load attributes from this file...

    // Created by initServer() inside run(); it stays null before that, so getMessage,
    // sftpSubsystem, shellSubsystem and stopServer all need run() to have reached initServer
    // first.
    protected org.apache.sshd.SshServer sshd;

	/**
	 * The TCP Socket Acceptor of the server.
	 */
	protected NioSocketAcceptor acceptor;

	/**
	 * Home directory.
	 */
	File homeDirectory;

	/***
	 * Only these commands are authorized for use.
	 */
	String[] whiteListCommand;

	/**
	 * The commands listed in this list should never be authorized for use.
	 */
	String[] blackListCommand;

	/**
	 * The service manager of the SSH Server.
	 */
	protected SshServiceManager manager;

	// Fixed at class load from the system property. When true nothing asks Manager: principals
	// come from conf/principals.xml, the domain-proxy and principal checks accept everyone, and
	// most hub-management methods return "ERR" or null.
	protected static final boolean external=("true".equals(System.getProperty("zenvizo.connector.standalone"))) ? true : false;

	/**
	 * TCP proxies, by name.
	 */
	HashMap<String, ArrayList<TcpProxy>> proxies = new HashMap<String, ArrayList<TcpProxy>>();

	/**
	 * Number of admin session
	 */
	static int nbJbAdminSess;

	/**
	 * Client hosts allowed to connect.
	 */
	String[] authorizedClientHosts;

	// ==================================================
	// tunnel for zenvizo-server access
	// ==================================================
	// tunnel object
	JBSshTunnel jbSshTunnel;

	// SSHD connected user(s) informations
	// - key is the normalized username (see normalizeUsername) followed by the ip address
	HashMap<String,SshUser> connectedUsers=new HashMap<String,SshUser>();

	// known keys by ip:userName, handed over to the SshUser when that user connects
	private HashMap<String,String> knownKeys=new HashMap<String,String>();

	/**
	 * Threads started for this server.
	 */
	public transient HashMap<String, Thread> threads = new HashMap<String, Thread>();

	/**
	 * If set to true might be used to stop the server.
	 */
	protected boolean stop = false;

	// ==================================================
	// serverOption
	// ==================================================
	Properties serverOption = new Properties();

	/**
	 * The User Admin Class.
	 */
	String userAdminClass;
    // Both filters are created only inside createAcceptor, and only when useBlackList or
    // useWhiteList is on; otherwise they stay null, and methods such as addIpAddress2ban and
    // getBannedIpAddress test the flag before use.
    private SshServer.SshBlacklistFilter blacklistFilter;
    private SshServer.SshWhitelistFilter whitelistFilter;

	/**
	 * Number of authentication retries before an IP address is black-listed.
	 */
	int maxRetryBeforeBacklistIp = 3;

	/**
	 * Activates or not the black listing of ip addresses.
	 */
	boolean useBlackList;

	/**
	 * Activates or not the white listing of ip addresses.
	 */
	boolean useWhiteList;

	/**
	 * If true, entries are recorded in the black list
	 */
	boolean recordInBlackList;

	/**
	 * Date formatter of the SSH users
	 */
	static SimpleDateFormat sshUsersdf = new SimpleDateFormat("dd/MM/yyyy-HH:mm:ss");

	/**
	 * Server start/re-start time.
	 */
	private long startTime = System.currentTimeMillis();

	/**
	 * True while the server is paused
	 */
	boolean serverPaused;

	/**
	 * Use of a session key.
	 */
	boolean useSessionKey;

	/**
	 * Disables the server side public key cache.
	 */
	boolean disablePkCache;

	/**
	 * Class used to authenticate users.
	 */
	String authClass;

    // Filled by run() from authClass and left null when no class could be initialised. It backs up
    // login, principal and home-directory lookups, can accept non-white-listed addresses, and
    // receives SFTP read, write and remove notifications.
    private zenvizo.tools.SshAuthentication[] sshAuthentication;

	/**
	 * Cache of public keys
	 */
	HashMap<String, String> publicKeyCache = new HashMap<String, String>();

	// startTime is set when the object is constructed, not when run() begins;
	// DisconnectNotification compares against it to decide whether a never-seen client has been
	// missing long enough.
	@Override
	public long getStartTime () {
		return this.startTime;
	}

	/**
	 * Initialize the sshd server instance {@link #sshd}.
	 */
	private void initServer () {
		// The anonymous subclass overrides createAcceptor so the IP filters sit at the head of the
		// MINA filter chain, ahead of all SSH protocol handling, and can close a connection before
		// any key exchange.
		sshd = new org.apache.sshd.SshServer() {
			protected IoAcceptor createAcceptor () {
				IoAcceptor ioAcceptor = new NioSocketAcceptor(getNioWorkers());
				// setup socket filtering of ipaddresses
				if (useBlackList) {
					blacklistFilter = new SshBlacklistFilter();
					blacklistFilter.setDebug(debugIpFiltering);
					// Reloads the failure counts that stopServer saved in bl-sshd-cache.txt, so
					// bans survive a restart.
					blacklistFilter.load();
					ioAcceptor.getFilterChain().addFirst("black-listed-ip-addresses", blacklistFilter);
				}

				if (useWhiteList) {
					whitelistFilter = new SshWhitelistFilter();
					whitelistFilter.setDebug(debugIpFiltering);
					// load() draws on authorizedClientHosts, so that array must be filled first;
					// run() fills it before it calls sshd.start().
					whitelistFilter.load();
					// With both lists on, the black-list filter stays first, so a banned address
					// is closed even when it is also white-listed.
					if (useBlackList) {
						ioAcceptor.getFilterChain().addAfter("black-listed-ip-addresses", "white-listed-ip-addresses", whitelistFilter);
					} else {
						ioAcceptor.getFilterChain().addFirst("white-listed-ip-addresses", whitelistFilter);
					}
				}
				return ioAcceptor;
			}
		};

		// Key Exchange Protocol...
		if (SecurityUtils.isBouncyCastleRegistered()) {
			// The BouncyCastle test runs inside initServer, which run() calls before its own
			// registration step near the host-key setup, so this branch reflects whatever was
			// registered when initServer ran. With BouncyCastle, group-14 key exchange is offered
			// ahead of group 1.
			this.sshd.setKeyExchangeFactories(Arrays.asList((NamedFactory)new DHG14.Factory(), (NamedFactory)new DHG1.Factory()));
			this.sshd.setRandomFactory(new SingletonRandomFactory(new BouncyCastleRandom.Factory()));
		} else {
			this.sshd.setKeyExchangeFactories(Arrays.asList((NamedFactory)new DHG1.Factory()));
			this.sshd.setRandomFactory(new SingletonRandomFactory(new JceRandom.Factory()));
		}

		// Cyphering Scheme...
		List<NamedFactory<Cipher>> avail = new LinkedList<NamedFactory<Cipher>>();
		avail.add(new AES128CBC.Factory());
		avail.add(new TripleDESCBC.Factory());
		avail.add(new BlowfishCBC.Factory());
		avail.add(new AES192CBC.Factory());
		avail.add(new AES256CBC.Factory());
		// Keep only the ciphers that can be initialized on this JVM
		for (Iterator<NamedFactory<Cipher>> i = avail.iterator(); i.hasNext(); ) {
			final NamedFactory<Cipher> f = i.next();
			try {
				final Cipher c = f.create();
				final byte[] key = new byte[c.getBlockSize()];
				final byte[] iv = new byte[c.getIVSize()];
				c.init(Cipher.Mode.Encrypt, key, iv);
			} catch (InvalidKeyException e) {
				i.remove();
			} catch (Exception e) {
				i.remove();
			}
		}
		// Only the survivors are registered, in the insertion order above, which is the order the
		// server advertises.
		this.sshd.setCipherFactories(avail);

		// Compression Scheme...
		this.sshd.setCompressionFactories(Arrays.asList((NamedFactory)new CompressionNone.Factory()));

		// MAC Scheme...
		this.sshd.setMacFactories(Arrays.asList((NamedFactory)new HMACMD5.Factory(), (NamedFactory)new HMACSHA1.Factory(), (NamedFactory)new HMACMD596.Factory(), (NamedFactory)new HMACSHA196.Factory()));

		// Supported channels
		this.sshd.setChannelFactories(Arrays.asList((NamedFactory)new ChannelSession.Factory(), (NamedFactory)new ChannelDirectTcpip.Factory()));

		// Signature Scheme...
		this.sshd.setSignatureFactories(Arrays.asList((NamedFactory)new SignatureDSA.Factory(), (NamedFactory)new SignatureRSA.Factory()));

		// Sets the file system access method (correspond to the sftp native user view of the remote file system)
		this.sshd.setFileSystemFactory(new NativeFileSystemFactory());

		// This override only delegates, so it behaves like the default factory; the one instance
		// serves both the TCP/IP and the X11 forwarding acceptors, while the forwarding filter
		// installed in run() refuses X11 for every session.
		ForwardingAcceptorFactory faf = new DefaultForwardingAcceptorFactory() {
			@Override
			public NioSocketAcceptor createNioSocketAcceptor (ServerSession s) {
				return super.createNioSocketAcceptor(s);
			}
		};
		this.sshd.setTcpipForwardNioSocketAcceptorFactory(faf);
		this.sshd.setX11ForwardNioSocketAcceptorFactory(faf);
	}

     // Builds each command by reflection: userAdminClass must have a constructor taking the
     // command string and this server. Any failure, from an unknown class to a throwing
     // constructor, prints the stack trace and yields a null command.
     class ZenvizoUserAdminFactory implements CommandFactory
    {
    	public Command createCommand(final String command)
    	{
			try {
				Class[] ct = new Class[2];
				ct[0] = String.class;
				ct[1] = SshServer.class;
				Constructor constructor = Class.forName(userAdminClass).getDeclaredConstructor(ct);
				Object[] p = new Object[2];
				p[0] = command;
				p[1] = SshServer.this;
				return (Command) constructor.newInstance(p);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
    		return null;
    	}
    }

    // The special class is chosen only when userAdminClass is exactly "zenvizo.mssante.SshAdmin"
    // and the command starts with "mss-"; every other command, including "mss-" ones under a
    // different userAdminClass, becomes an SshAdminCommand.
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

    // Tries ExecCommand first; only an IllegalArgumentException raised while creating it passes
    // the command to the delegate, normally the admin factory. With no delegate that exception
    // propagates to the caller.
    class MyExecFactory implements CommandFactory
    {
    	private CommandFactory delegate;

    	/**
    	 * Leaves delegate null, so a failed ExecCommand creation rethrows instead of falling back.
    	 */
    	MyExecFactory() {
    		super();
    	}
    	MyExecFactory(CommandFactory delegate) {
    		this.delegate = delegate;
    	}

    	public Command createCommand(final String command)
    	{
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

	// Registered as a JVM shutdown hook only in tunnel mode; at exit it tells the hub to stop the
	// domain proxy and drops the tunnel through stopSshTunnel.
	class SshdShutdownHook extends Thread
	{
    	SshServer sshServer;

    	SshdShutdownHook(SshServer sshServer) {
    		this.sshServer = sshServer;
    	}

		@Override
		public void run()
		{
			// The name makes the log lines written during shutdown identifiable.
			Thread.currentThread().setName("Shutdown");
			sshServer.stopSshTunnel();
		}
    }

    // Setup happens in a fixed order: configFile properties, the library server, authentication
    // plugins, the transaction logger, socket options, the session factory, host key, subsystems,
    // authenticators and forwarding filter, then sshd.start(), TCP proxies, the service listener,
    // the notification timer and the outgoing tunnel. A configFile error returns before anything
    // is built, and a start failure is rethrown as RuntimeException so no later step runs.
    public void run()
    {
    	if (!StringUtility.isEmpty(configFile)) {
	    	try {
				// configFile may contain ${...} placeholders. Properties must be applied before
				// initServer, because createAcceptor reads useBlackList, useWhiteList and
				// debugIpFiltering.
				BeanProperties.setProperties(StringUtility.parseSystemProperty(configFile), this, false);
			}
	    	catch (Exception e1) {
				e1.printStackTrace();
				return;
			}
    	}
    	initServer();

    	if (jeeboxClient) {
    		// Tunnel mode forces forwarding on; the forwarding filter installed further down reads
    		// this flag for every request.
    		forwardingEnabled = true;
    	}

    	if (!StringUtility.isEmpty(serverName)) {
    		try {
    			// A failure to rename the thread only loses the friendlier name in logs, so it is
    			// ignored.
    			Thread.currentThread().setName(serverName);    			
			} 
    		catch (Exception x) { }
    	}
    	// Rotation only happens when the "sshd" appender is a RollingFileAppender; daily or other
    	// appenders are left untouched.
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
    			// The array is assigned only when at least one plugin initialised, so every
    			// consumer can treat null as no plugins at all.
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
    				// Closed in finally so the parser is released whether parsing succeeded or
    				// not.
    				if (csvp != null) csvp.close();
    			}
    			catch (Exception x1) {;}
    		}
    	}

    	// If the named logger already has an appender of the same name (e.g. from log4j
    	// configuration), it is reused; otherwise a daily rolling file appender at INFO level is
    	// built here.
    	if (!StringUtility.isEmpty(loggerName)) {
    		// tx logger
    		txlog = Logger.getLogger(loggerName);
    		if (txlog.getAppender(loggerName)==null) {
    			// no appender -> create Daily logger
    			if (StringUtility.isEmpty(loggerDir))
    			{
    				// The default ends with a separator because the file name is appended
    				// directly: loggerName "sftp-tx" gives
    				// "${zenvizo.base}${/}logs${/}sshd${/}sftp-tx.log" before expansion.
    				loggerDir = "${zenvizo.base}${/}logs${/}sshd${/}";    				
    			}
    			String logFilename = StringUtility.parseSystemProperty(loggerDir+loggerName+".log");
    			File f = new File(logFilename);
    			// Parent directories must exist before activateOptions opens the file.
    			f.getParentFile().mkdirs();
				DailyRollingFileAppender fa = new DailyRollingFileAppender();
				fa.setName(loggerName);
				fa.setFile(logFilename);
				fa.setLayout(new PatternLayout("%d %-5p %m%n"));
				fa.setThreshold(Level.INFO);
				fa.setAppend(true);
				// log4j appenders open their file only in activateOptions, after all setters have
				// run.
				fa.activateOptions();

				txlog.addAppender(fa);
				txlog.setLevel(Level.INFO);
    			System.err.println("SshServer: logger '"+loggerName+"' did not found appender '"+loggerName+"' - creating with INFO level and file "+fa.getFile());
    		}
    		else {
    			Appender a = txlog.getAppender(loggerName);
				// The reused appender is cast to FileAppender only to report its file name.
				String msg = " file: " + ((FileAppender)a).getFile();
    			System.err.println("SshServer: logger '"+loggerName+"' ("+txlog.getLevel()+") found appender '"+a.getName()+"' "+a.getClass().getName() + msg);
    		}
    	}

    	// With this option, NioSocketImplFactory becomes the socket factory for every
    	// java.net.Socket in the JVM. Socket.setSocketImplFactory can be set only once per JVM; a
    	// second attempt throws a SocketException, an IOException, which lands in the catch below.
    	if ("true".equals(serverOption.getProperty("zenvizo.nio.client.socket"))) {
    		// use java.nio based sockets for all Socket instances
    		System.setProperty("zenvizo.nio.client.socket","true");
    		System.err.println("Initializing nio SocketImpl for interruptible blocking socket IO...");
    		try {
        		if ("true".equals(serverOption.getProperty("zenvizo.nio.socket.debug"))) {
        			System.setProperty("zenvizo.nio.socket.debug","true");
        		}
    			NioSocketImplFactory sif = new NioSocketImplFactory();
    			Socket.setSocketImplFactory(sif);
    		}
    		catch(IOException x) {
    			System.err.println("Can't initialize nio SocketImpl");
    			x.printStackTrace();
    		}
    	}
    	if (!StringUtility.isEmpty(authorizedClientHost)) {
    		// The comma list becomes an array used twice: by the per-session host check below and
    		// by SshWhitelistFilter.load().
    		authorizedClientHosts = StringUtility.toArray(authorizedClientHost, ",", true);
    	}

    	// Port 0 asks getFreePort for an ephemeral port, so port holds the real number later used
    	// by getMessage, getServerStatus and the tunnel's local port.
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
    	// Each MINA connection is wrapped in a ServerSession subclass with its own exception
    	// handling, gets a close listener, is checked against authorizedClientHosts, and receives
    	// the timeout properties.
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
		    			// Only this exact message from the library counts as an
		    			// authentication-limit failure and feeds the black list; every other
		    			// exception goes through the logging branch below.
		    			if (t.getMessage() != null && "Too may authentication failures".equals(t.getMessage())) {
		    				// Too may authentication failures
		    				InetAddress address = ((InetSocketAddress)this.getIoSession().getRemoteAddress()).getAddress();
		    				if (logDisconnect)
		    					log4j.warn("jb-sshd : " + t.getMessage() + " from " + ip2String(address));
		    				// Each such failure adds one to the address's count; once the count
		    				// reaches maxRetryBeforeBacklistIp the black-list filter closes every
		    				// later event from that address.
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
		    			
		    			// An SshException with a positive disconnect code sends an SSH disconnect
		    			// with that code and returns without the close below; anything else, or a
		    			// failed disconnect, falls through to an immediate close.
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
		    			// Reconnection to the hub happens only in tunnel mode and only when
		    			// jeeboxReconnectOnError is set.
		    			if (jeeboxClient && jeeboxReconnectOnError) {
		    				// automatically reconnect to Zenvizo Server if there is an error here
		    				log4j.warn("reconnecting to Zenvizo Server...");
		    				restartJeeboxSshTunnel();
		    			}
		    		}
		    	};
		    	// On close the user is marked disconnected in connectedUsers. In external mode the
		    	// TCP proxies registered under the client IP are stopped; otherwise sessions of
		    	// the two technical account prefixes run "stop-ssh-domain-proxy" bound to the
		    	// closing session.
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
						
		    			if (external) {
			    			if (!StringUtility.isEmpty(ipAddr)) {
			    				// remove rather than get, so these proxies leave the map and
			    				// stopProxies does not stop them a second time.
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
					// A rejected session is closed at both the SSH and the MINA level, but the
					// object is still returned to the library.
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
				// These properties go into the shared factory manager, so each new session
				// rewrites values that apply server-wide; seconds become milliseconds, e.g.
				// authTimeout 10 gives "10000" and idleTimeout 600 gives "600000".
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

		// Outside tunnel mode the provider is loaded by reflection, so a missing BouncyCastle
		// library only logs an error; on success SecurityUtils is told to use it.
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
    	// With BouncyCastle the host key is kept as PEM in ssh-server-key.pem under the
    	// certificates directory; otherwise a serialised ssh-server-key.ser is kept, under conf in
    	// tunnel mode and under certificates otherwise. The generator providers create the key
    	// when the file does not yet exist.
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
			// hostKeyPath may hold ${...} placeholders; they are expanded only here, and the field
			// keeps the unexpanded text.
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

    	if (sftpEnabled) {
    		// sftpSubsystem replaces the whole subsystem list, so SFTP is the only subsystem this
    		// server offers.
    		sftpSubsystem(true);
    	}

    	if (shellEnabled || shellEnabledForAdmin) {
    		shellSubsystem(true);
    	}

    	// zenvizoAdminEnabled takes precedence: userAdminClass is used as a factory only when the
    	// full admin command set is off.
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

    	// Resulting chains: scp and exec give Scp, then MyExec, then admin; scp only gives Scp,
    	// then admin; exec only gives MyExec, then admin; neither gives the admin factory alone;
    	// with no admin factory either, no command factory is set.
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

		// Flow: a user who already passed public-key auth in this session is accepted at once;
		// otherwise auth() checks the credentials, success clears the address's black-list count,
		// and final acceptance also needs enablePasswordAuth or the user's "password-enabled=true"
		// parameter.
		sshd.setPasswordAuthenticator(new PasswordAuthenticator() 
		{
		    public boolean authenticate(String username, String password, ServerSession session) {
				if (debugAuth || debug)
				{
					log4j.debug("PWD.authenticate: username='"+username + "' password='"+StringUtility.hidePassword(password) + "' from=" + session.getIoSession().getRemoteAddress() + " enablePasswordAuth="+enablePasswordAuth);
				}
		    	// PKAUTH_KEY is set only when useSessionKey is on, so without it this shortcut
		    	// never matches.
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
					log4j.error("error in auth : username="+username+" / password="+StringUtility.hidePassword(password), t);
				}
				if (auth)
				{
					log4j.info("user '"+username + "' password auth ok from " + clientIpAddress);
					// unblock removes the address's entry, so earlier failures from it stop
					// counting toward a ban.
					if (blacklistFilter != null) {
						blacklistFilter.unblock(address);
					}
				}
				else
				{
					log4j.info("user '"+username + "' password auth failed from " + clientIpAddress);
				}

				// Correct credentials for a user without password permission are rejected here and
				// logged as "not enabled"; a failed password also reaches this warning.
				if (auth && (enablePasswordAuth || isPasswordAuthEnabled(username))) {
					if (auth && useSessionKey) {
						// Marks the session so the public-key authenticator accepts the same user
						// without a key check later in the session.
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

		// Flow: reject unless public-key auth is enabled, shortcut same-session password users and
		// the tunnel's own loopback login, match the offered key against the cache, the
		// authorized-keys file or the embedded key, then require a domain proxy or a valid
		// principal for the user and IP.
		sshd.setPublickeyAuthenticator(new PublickeyAuthenticator() {

			public boolean authenticate(String username, PublicKey key, ServerSession session) {
				if (debugAuth || debug)
				{
					log4j.debug("PKAUTH.authenticate: username="+username + " key="+(key == null ? "null" : key.getClass().getName()) + " enablePublicKeyAuth="+enablePublicKeyAuth);
				}
				if ( username.equals(session.getAttribute(PASSWORD_KEY))) {
					// user already authentified by Password
					log4j.info("user " + username + " already authentified by Password");
					return true;
				}
		    	// With public-key auth off every key is refused; only the same-session password
		    	// shortcut above still succeeds.
		    	if ( !enablePublicKeyAuth ) return false;
				
				InetAddress address = ((InetSocketAddress)session.getIoSession().getRemoteAddress()).getAddress();
				String clientIpAddress = ip2String(address);
				
				log4j.debug("PK.authenticate: user="+username + " - jbSshTunnel="+jbSshTunnel+" - connected="+(jbSshTunnel != null ? jbSshTunnel.isConnected() : false) + " - ip="+clientIpAddress);
				// In external mode with the tunnel connected, a loopback connection (IPv4 or IPv6)
				// under the user name "jeebopserver" is accepted without any key comparison.
				if (external && jbSshTunnel != null && jbSshTunnel.isConnected() && ("127.0.0.1".equals(clientIpAddress) || "0:0:0:0:0:0:0:1".equals(clientIpAddress)) && "jeebopserver".equals(username)) {
					// local connection of the zenvizo server through the connected ssh tunnel
					return true;
				}
				
				boolean auth=false;
				String type="";
				String knownKey=null;
				// The offered key is re-encoded into SSH wire format and compared as a string with
				// base64-decoded authorized_keys entries; the cache maps that encoded key to the
				// entry's comment, so a cache hit does not depend on the user name.
				if ( key instanceof RSAPublicKey) {
					type="rsa-key";
					try {
						String rcvKey=new String(encode((RSAPublicKey)key));
						if (!disablePkCache)
							knownKey=publicKeyCache.get(rcvKey);
						if (knownKey !=null) {
							log4j.debug("found entry '"+knownKey+"' in authorized_keys cache");
							auth=true;
						}

						// On a cache miss the full lookup runs: per-user keys file, global file,
						// then the embedded key.
						if (!auth) {
							knownKey=getPublicKey("ssh-rsa", username, rcvKey);
							if (knownKey != null) {
								log4j.debug("user '"+username + "' ssh-rsa pub key auth ok");
							}
							else {
								log4j.debug("user '"+username + "' ssh-rsa pub key auth failed");
							}
						}
						// auth is recomputed from knownKey, so a cache hit, which leaves knownKey
						// set, keeps it true.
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
				
				// A matching key is not enough: the user and IP must also match an enabled domain
				// proxy or a principal who is not disabled; in external mode both checks return
				// true.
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
    		
            // SSH wire format: "ssh-rsa", the public exponent and the modulus, each with a 4-byte
            // big-endian length. BigInteger.toByteArray keeps a leading sign byte, as the SSH
            // mpint form requires. Any failure is logged at debug level and returns null.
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
    		
            // Same wire layout for DSA: "ssh-dss", then p, q, g and y, each prefixed by
            // DataOutputStream.writeInt, which is also 4-byte big-endian.
            private byte[] encode( DSAPublicKey key )
            {
            	try {
            	    DSAParams dsaParams = key.getParams();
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
            	    dos.writeInt(key.getY().toByteArray().length);
            	    dos.write(key.getY().toByteArray());
            	    return buf.toByteArray();
	        	}
            	catch (Exception e) {
            		log4j.debug("encode dsa-key", e);
            		return null;
            	}
            }

            // Writes the length as four big-endian bytes with shifts 24, 16, 8 and 0, then the
            // bytes themselves; the 7-byte "ssh-rsa" is preceded by 00 00 00 07.
            private void write(byte[] str, OutputStream os) throws IOException
    		{
    	        for (int shift = 24; shift >= 0; shift -= 8) {
    	            os.write((str.length >>> shift) & 0xFF);
    	        }
    	        os.write(str);
    		}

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
                			// 16 is the length of "authorized_keys=", so
                			// "authorized_keys=/etc/keys" yields "/etc/keys".
                			authorizedKeys = u.getParameters()[i].substring(16).trim();
            			}
            		}
            		// A disabled user loses the per-user file and falls back to the global one
            		// here; the disabled flag itself is enforced later by isClientInPrincipals.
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
            			if (line.trim().length()==0) continue;
            			// Each line must read "type base64 comment"; a line with fewer tokens
            			// makes nextToken throw, which ends the search, and the authenticator's
            			// catch then leaves auth false.
            			StringTokenizer st=new StringTokenizer(line);
            			String header=st.nextToken();
            			// openssh_pubkey_rsa = "ssh-rsa"
            			// openssh_pubkey_dsa = "ssh-dss"
            			if (!type.equals(header))
            				continue;
            			String pubkey=st.nextToken();
            			userAtHost=st.nextToken();
            			// Both sides go through the same byte-to-String conversion, so equal key
            			// bytes give equal strings.
            			String readKey=new String(Base64.decodeBase64(pubkey.getBytes()));
            			if (rcvKey.equals(readKey))
            			{
            				// entry found
            				log4j.debug("found "+type+" entry '"+userAtHost+"' in auth-keys file '"+f.getName()+"'");
            				// The cache maps encoded key to comment; removePublicKey evicts
            				// entries when lines are removed from the file.
            				if (!disablePkCache) publicKeyCache.put(readKey, userAtHost);
            				return userAtHost;
            			}
            		}
            	}
            	finally
            	{
            		try{ br.close(); } catch (Exception x) { }
            	}
				log4j.info("no "+type+" entry found in auth-keys file '"+f.getName()+"'");
				return getEmbeddedPublicKey(type, user, rcvKey);
            }

            // Used only when enableEmbeddedPublicKey is set; it reads one line in authorized_keys
            // format from the classpath resource zenvizo/tools/jb-sshtun-key.pub and returns its
            // comment when the key matches. A missing resource or a type mismatch returns null.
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

		// Each method reads forwardingEnabled at request time, so enableForwarding and
		// disableForwarding affect new requests without a restart; agent forwarding follows the
		// same flag, and X11 is always refused.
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

		// The hook runs stopSshTunnel at JVM exit, so the hub is told to stop the domain proxy
		// before the tunnel drops.
		if (jeeboxClient) {
			SshdShutdownHook shutdownHook = new SshdShutdownHook(this);
			Runtime.getRuntime().addShutdownHook(shutdownHook);
			System.err.println("setting up SshdShutdownHook");
		}

		// Without an explicit homeDirectory, defaultHomeDirectory is expanded; the directory is
		// then created and published as the sshd.home system property.
		if (homeDirectory == null) {
			homeDirectory = new File(StringUtility.parseSystemProperty(defaultHomeDirectory));
		}

		// create homeDirectory
		homeDirectory.mkdirs();
		System.setProperty("sshd.home", homeDirectory.getAbsolutePath());
    	try {
    		// A start failure, such as a port already in use, is rethrown as RuntimeException,
    		// which ends run() before proxies, the service listener or the tunnel start.
    		sshd.start();
		}
    	catch (Exception e1) {
			e1.printStackTrace();
			throw new RuntimeException(e1);
		}

    	// Format "local:remote" pairs separated by commas, each forwarding to localhost: "8080:80"
    	// listens on 8080 and relays to localhost:80. A malformed pair is skipped, and all started
    	// proxies are stored under the key "default" for stopProxies.
    	if (!StringUtility.isEmpty(tcpProxies)) {
	    	try {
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

    	// The service listener is a separate plain-text admin channel; see SshServiceManager and
    	// SshManager.
    	if (servicePort > 0 ) {
	    	manager = new SshServiceManager();
	    	manager.start();
    	}

    	// External runners have no Manager domain data, so the timer is scheduled only in internal
    	// mode.
    	if (!external) {
    		// DisconnectNotification only for a non-external runner
	    	try
	    	{
	    		// new Timer() starts a non-daemon thread, which keeps the JVM alive even after
	    		// run() returns.
	    		Timer timer=new Timer();
	    		Calendar cal=Calendar.getInstance();
	    		cal.set(Calendar.HOUR_OF_DAY, 8);
	    		cal.set(Calendar.MINUTE, 0);
	    		cal.set(Calendar.SECOND, 0);
	    		cal.set(Calendar.MILLISECOND, 0);

	    		// First run is today at 08:00, then every hour. With a first time in the past,
	    		// Timer runs missed fixed-rate slots at once, so a start at 10:30 gives three
	    		// quick runs before the hourly rhythm.
	    		timer.scheduleAtFixedRate(new DisconnectNotification(), cal.getTime(), ONE_HOUR);
	    		log4j.info("DisconnectNotification will be scheduled at "+cal.getTime());
	    	}
	    	catch (Exception e)
	    	{
	    		log4j.error("error launching DisconnectNotification",e);
	    	}
    	}

		displayStartMessage();
    	
		// The summary from getMessage goes to both log4j and stderr, so it is visible even when
		// logging is redirected.
		log4j.warn("/!\\ " + getMessage() + " /!\\");
		System.err.println("/!\\ " + getMessage() + " /!\\");

		// startExternals is an empty hook here; the tunnel is started with tryRedirect true, so
		// the hub may send this client elsewhere once.
		if (jeeboxClient) {
			startExternals();
			startJeeboxSshTunnel(true);
		}
    }
	
	// check if a clientIp is allowed for a user !
	private boolean isClientIpInSshDomainProxy(String username, String ipAddress) {
		if (external)
			return true; // forced external sshd as we can not access to Manager info
		SshDomainProxy sdp = Manager.getInstance().getDomainManager().getSshDomainProxyByJeeboxClient(ipAddress, username);
		if (sdp == null)
			return false;
		if (!sdp.isEnabled())
			return false;
		return true;
	}

	// An unknown user passes only if a plugin accepts the name with a null password for this IP; a
	// known user passes unless one of their parameters is exactly "disabled=true".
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
				if ("disabled=true".equals(user.getParameters()[i]))
					return false;
			}
		}
		// no disabled directive
		return true;
	}

	// With maxRetryBeforeBacklistIp 3 the third failure logs "(3/3)", and from then on the
	// black-list filter closes every event from that address.
	private void addIpAddress2ban(InetAddress address) {
		if (!useBlackList)
			return;
		
		int n = blacklistFilter.block(address);
		log4j.warn("jb-sshd : add ip address " + address + " to ban list (" + n + "/" + maxRetryBeforeBacklistIp + ")");
	}

	// InetAddress.getByName may do a DNS lookup for a host name; blockNow raises the count to at
	// least the ban threshold, so the address is refused at once.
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

	// Removing the entry clears the ban and all recorded failures for that address.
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

	// Lists every key in the map, including addresses whose failure count is still below the ban
	// threshold; blacklistFilter must exist, i.e. useBlackList must have been on at start.
	public String[] getBannedIpAddresses() {
		ArrayList<String> list = new ArrayList<String>();
		Iterator<String> it = blacklistFilter.getBannedIpAddresses().keySet().iterator();
		while (it.hasNext())
			list.add(it.next());
		return list.toArray(new String[list.size()]);
	}
	// Keys are InetAddress objects, converted with ip2String; whitelistFilter must exist, i.e.
	// useWhiteList must have been on at start.
	public String[] getAuthIpAddresses() {
		ArrayList<String> list = new ArrayList<String>();
		Iterator<InetAddress> it = whitelistFilter.getAuthIpAddresses().keySet().iterator();
		while (it.hasNext())
			list.add(ip2String(it.next()));
		return list.toArray(new String[list.size()]);
	}
	@Override
	public String getBannedIpAddress() {
		return getBannedIpAddress(0, 0);
	}

	// Empty string when the black list is off; otherwise the wrapped layout described at
	// SshBlacklistFilter.getBannedIpAddress.
	public String getBannedIpAddress(int maxColLength, int tabLength) {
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

	// Works only on the global authorizedKeysFile. An existing line with the same base64 key,
	// whatever its type, aborts with RuntimeException; otherwise a line "type key user" is
	// appended.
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
				if (line.trim().length()==0)
					continue;
				StringTokenizer st = new StringTokenizer(line);
				String header = st.nextToken();
				// Each non-blank line must carry three tokens, or nextToken throws and the method
				// fails before appending.
				String pubkey = st.nextToken();
				String userAtHost = st.nextToken();
				
				if (pubkey.equals(key))
					throw new RuntimeException(header + " key already exists with '" + userAtHost + "' as comment");
				
			}
		} finally {
			try {br.close();}catch(Exception e){}
		}
		// The second FileOutputStream argument opens the file in append mode, leaving existing
		// lines in place.
		PrintWriter pw = new PrintWriter(new FileOutputStream(f, true));
		pw.println(type + " " + key + " " + user);
		pw.flush();
		pw.close();
		
		log4j.info(type + " entry '" + user + "' added in auth-keys file '" + f.getName()+"'");
	}
	
	// Copies every line to a temporary file except those whose base64 key appears in key, evicts
	// their decoded form from publicKeyCache, then copies the temporary file over the original.
	// Blank lines are kept, and every matching line is removed.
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
			pw.flush();
			// Both streams are closed and set to null before the copy, so all data is written and
			// the finally block does not close them twice.
			pw.close();
			pw=null;
			br.close();
			br=null;
			FileUtility.CopyFile(tmp, f);
		} finally {
			try {if (pw!=null)pw.close();}catch(Exception e){}
			try {if (br!=null)br.close();}catch(Exception e){}
			if (tmp!=null)
				tmp.delete();
		}
	}
	
	// Empty hook called in tunnel mode just before the tunnel starts.
	protected void startExternals() {
	}

	// Builds a tunnel with auto-reconnect (every 30 s, up to 20 attempts), logs in, and may follow
	// one "redirect" to another hub. It then opens a remote forward to this server's port and
	// announces it. The hub answers "OK" for success, "SWITCH-ASYNC", "SWITCH-JEEBOX-HUB
	// <domain>", or anything else, which triggers a retry. reconnected() repeats the same
	// handshake after each automatic reconnect.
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
						// A reply like "OK hub2:2222" sets jeeboxHost to "hub2" and jeeboxPort to
						// 2222; the old tunnel is dropped and a new one is built with tryRedirect
						// false, so redirection happens at most once per chain.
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

						// switchToJeeboxHub returns false in this class; both branches return, so
						// the result only matters to subclasses that override it.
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

		// The tunnel is given this server so it can call back into it.
		jbSshTunnel.setSshServer(this);

		jbSshTunnel.setDebug(true);

		// socket factory
		jbSshTunnel.setDisableSocketFactory("true".equals(serverOption.getProperty("disable-socket-factory")));

		jbSshTunnel.setAutoReconnect(true);
		jbSshTunnel.setSmartReconnectPolicy(true);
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
			// Default login is "sshd-tun-admin"; with an identifier it becomes
			// "sshd-tun-admin:<identifier>", the form normalizeUsername and isAdmin recognise.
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
			// When the error comes after the tunnel connected, a fixed marker line is printed on
			// stderr, presumably for a supervising process; in every case the method returns.
			if (jbSshTunnel.isConnected()) {
				log4j.fatal("ssh-tunnel broken - restarting Jeebox Client...");
				System.err.println("***JeEboXcLiEnT_MuSt_Be_ReStArTeD***"); // must restart !!!

			}

			return;
		}
	}

	// Called from a session's exceptionCaught when jeeboxReconnectOnError is on: it stops the old
	// tunnel's reconnect and keepalive, stops every TCP proxy, then builds a fresh tunnel without
	// redirect.
	private void restartJeeboxSshTunnel() {

		// Stop tunnel
		try {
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
		// The list replaces every subsystem, so disabling installs an empty list; only new
		// subsystem requests are affected. sftpEnabled itself is not changed here.
		List<NamedFactory<Command>> namedFactoryList = new ArrayList<NamedFactory<Command>>();
		if (enable)
			namedFactoryList.add(new MySftpFactory());
		sshd.setSubsystemFactories(namedFactoryList);
		log4j.info("sftp subsystem " + (enable?"started":"stopped"));
	}

	// SSHD / COM
	@Override
	public void shellSubsystem(boolean enable){
		// shell is a comma list, each part expanded for ${...}, e.g. "/bin/sh,-l". Without it the
		// OS default is used. TTY options: ONlCr alone on Unix; Echo, ICrNl and ONlCr elsewhere.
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
					return new InvertedShellWrapper(new ProcessShell() {
						@Override
						public void start(Map<String, String> env) throws IOException {
							if (shellEnabledForAdmin){
								// USER comes from the environment map passed to the shell; a
								// non-admin gets a RuntimeException from start, so the shell never
								// launches.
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

	// Binds port 0 so the system picks a free port, reads it, then closes the socket so the SSH
	// server can bind it.
	private int getFreePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		try {
			return s.getLocalPort();
		} finally {
			// free now
			s.close();
		}
	}
		
	// A trailing ".exe" or ".com" is dropped first, so "notepad.exe" is checked as "notepad",
	// matching the setters' normalisation. A white list, when set, decides alone and the black
	// list is ignored; comparison ignores case; with neither list every command is allowed.
	private boolean isAllowedExecCommand(String cmd) {
		// remove extension
		if (cmd.endsWith(".exe") || cmd.endsWith(".com"))
			cmd = cmd.substring(0, cmd.length() - 4);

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

	// Order: the tunnel's own loopback login; in internal mode the application login, then
	// plugins; in external mode the principals file with a plain or decrypted password. A password
	// match through principals still needs the user to be SFTP-only or an admin, whereas plugin
	// success returns true directly.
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
				// Any exception from login counts as a failed login, so the plugins get their
				// turn.
				b = security.login(user, pass);
			} catch (Throwable e){
			}
			
			if (!b) {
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
			// The stored password is compared in plain form; when only an encrypted one exists it
			// is decrypted first, and a decryption failure leaves pwd null so the comparison
			// fails.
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

	// Steps run in order: stop TCP proxies, save black-list counts, stop the SSH server, dispose
	// the acceptor, stop the service listener; each step ignores its own exceptions so later steps
	// still run.
	@Override
	public void stopServer() {
		stopProxies();
		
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

	  public void setPort(int port) {
		this.port = port;
	}
	  public boolean isEnablePasswordAuth() {
		return enablePasswordAuth;
	}
	public void setEnablePasswordAuth(boolean enablePasswordAuth) {
		this.enablePasswordAuth = enablePasswordAuth;
	}
	public boolean isEnablePublicKeyAuth() {
		return enablePublicKeyAuth;
	}
	public void setEnablePublicKeyAuth(boolean enablePKAuth) {
		this.enablePublicKeyAuth = enablePKAuth;
	}  
	
	public boolean isEnableEmbeddedPublicKey() {
		return enableEmbeddedPublicKey;
	}
	public void setEnableEmbeddedPublicKey(boolean enableEmbeddedPublicKey) {
		this.enableEmbeddedPublicKey = enableEmbeddedPublicKey;
	}
	public String getAuthorizedKeysFile() {
		return authorizedKeysFile;
	}
	public void setAuthorizedKeysFile(String authorizedKeysFile) {
		this.authorizedKeysFile = authorizedKeysFile;
	}
	public String getDefaultHomeDirectory() {
		return defaultHomeDirectory;
	}
	public void setDefaultHomeDirectory(String defaultHomeDirectory) {
		this.defaultHomeDirectory = defaultHomeDirectory;
	}
	public String getShell() {
		return shell;
	}
	public void setShell(String shell) {
		this.shell = shell;
	}
	public String getHostKeyPath() {
		return hostKeyPath;
	}
	public void setHostKeyPath(String hostKeyPath) {
		this.hostKeyPath = hostKeyPath;
	}
	// Returns the comma-joined list in its stored form, i.e. with any .exe or .com suffix already
	// removed.
	public String getWhiteListCommand() {
		if(whiteListCommand==null) return null;
		return StringUtility.ToString(whiteListCommand, ",");
	}
	// "ls,ipconfig.exe" is stored as ["ls", "ipconfig"]; an empty or null value clears the list,
	// which allows every command again unless a black list is set.
	public void setWhiteListCommand(String list) {
		if(!StringUtility.isEmpty(list)) {
			whiteListCommand=StringUtility.toArray(list, ",", true);
			for ( int i=0;i<whiteListCommand.length;i++) {
				if(whiteListCommand[i].endsWith(".exe") || whiteListCommand[i].endsWith(".com")) // remove extension (.exe/.com)
					whiteListCommand[i]=whiteListCommand[i].substring(0, whiteListCommand[i].length()-4);
			}
		}
		else 
			whiteListCommand=null;
	}
	public String getBlackListCommand() {
		if(blackListCommand==null) return null;
		return StringUtility.ToString(blackListCommand, ",");
	}
	// Same parsing as setWhiteListCommand; the black list is consulted only while no white list is
	// set.
	public void setBlackListCommand(String list) {
		if(!StringUtility.isEmpty(list)) {
			blackListCommand=StringUtility.toArray(list, ",", true);
			for ( int i=0;i<blackListCommand.length;i++) {
				if(blackListCommand[i].endsWith(".exe") || blackListCommand[i].endsWith(".com")) // remove extension (.exe/.com)
					blackListCommand[i]=blackListCommand[i].substring(0, blackListCommand[i].length()-4);
			}
		}
		else
			blackListCommand=null;
	}
	public String getUserAdminClass() {
		return userAdminClass;
	}
	public void setUserAdminClass(String userAdminClass) {
		this.userAdminClass = userAdminClass;
	}
	
	public boolean isDebug() {
		return debug;
	}
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	  
	public boolean isDebugAuth() {
		return debugAuth;
	}
	public void setDebugAuth(boolean debugAuth) {
		this.debugAuth = debugAuth;
	}
	public boolean isLogDisconnect() {
		return logDisconnect;
	}
	public void setLogDisconnect(boolean logDisconnect) {
		this.logDisconnect = logDisconnect;
	}
	public boolean isRotateLogOnStart() {
		return rotateLogOnStart;
	}
	public void setRotateLogOnStart(boolean rotateLogOnStart) {
		this.rotateLogOnStart = rotateLogOnStart;
	}
	public boolean isUseWhiteList() {
		return useWhiteList;
	}
	public void setUseWhiteList(boolean useWhiteList) {
		this.useWhiteList = useWhiteList;
	}
	public boolean isUseBlackList() {
		return useBlackList;
	}
	public void setUseBlackList(boolean useBlackList) {
		this.useBlackList = useBlackList;
	}
	public int getMaxRetryBeforeBacklistIp() {
		return maxRetryBeforeBacklistIp;
	}
	public void setMaxRetryBeforeBacklistIp(int maxRetryBeforeBacklistIp) {
		this.maxRetryBeforeBacklistIp = maxRetryBeforeBacklistIp;
	}
	public boolean isRecordInBlackList() {
		return recordInBlackList;
	}
	public void setRecordInBlackList(boolean recordInBlackList) {
		this.recordInBlackList = recordInBlackList;
	}
	public int getServicePort() {
		return servicePort;
	}
	public void setServicePort(int servicePort) {
		this.servicePort = servicePort;
	}
	  
	public boolean isServerPaused() {
		return serverPaused;
	}
	public void setServerPaused(boolean serverPaused) {
		this.serverPaused = serverPaused;
	}

	public boolean isUseSessionKey() {
		return useSessionKey;
	}
	public void setUseSessionKey(boolean useSessionKey) {
		this.useSessionKey = useSessionKey;
	}
	
	public boolean isDisablePkCache() {
		return disablePkCache;
	}
	public void setDisablePkCache(boolean disablePkCache) {
		this.disablePkCache = disablePkCache;
	}
	
	public boolean isDebugIpFiltering() {
		return debugIpFiltering;
	}
	public void setDebugIpFiltering(boolean debugIpFiltering) {
		this.debugIpFiltering = debugIpFiltering;
	}
    // Needs sshd, i.e. run() past initServer. shellEnabled shows as "shell" and hides
    // "admin-shell"; the tunnel target and active IP filters are appended.
    public String getMessage()
    {
      StringBuilder sb=new StringBuilder("SshServer "+sshd.getVersion()+" started on port ");
      try
      {
	      sb.append(port).append(" ");
	      
	      if(bindAddress!=null) sb.append("(bind on ").append(bindAddress).append(") ");
	      
	      sb.append("- subsystems : [ ");
	      
	      if(forwardingEnabled) sb.append("fwd ");
	     
	      if(zenvizoAdminEnabled) sb.append("admin ");
	      
	      if(shellEnabled) sb.append("shell ");
	      else if(shellEnabledForAdmin) sb.append("admin-shell ");
	      
	      if(sftpEnabled) sb.append("sftp ");
	      if(scpEnabled) sb.append("scp ");
	      if(execEnabled) sb.append("exec ");
	      sb.append("] ");
	      
	      if(jeeboxClient) sb.append("tunneling ssh://").append(jeeboxHost).append(":").append(jeeboxPort).append(" ");
	      	      
	      if(useBlackList) sb.append("- black-list ip filtering on ");
	      if(useWhiteList) sb.append("- white-list ip filtering on ");
	      
	      if(homeDirectory!=null) sb.append("- default home-dir ").append(homeDirectory.getAbsolutePath());
      }
      catch ( Exception e ) { e.printStackTrace(); }
      
      return sb.toString();
    }
    
    public void displayStartMessage()
    {
      log4j.info(" ____      _         _");
      log4j.info("/ ___| ___| |__   __| |      ___  ___ _ ____   _____ _ __");
      log4j.info("\\___ \\/ __| '_ \\ / _` |_____/ __|/ _ \\ '__\\ \\ / / _ \\ '__|");
      log4j.info(" ___) \\__ \\ | | | (_| |_____\\__ \\  __/ |   \\ V /  __/ |");
      log4j.info("|____/|___/_| |_|\\__,_|     |___/\\___|_|    \\_/ \\___|_|");
      log4j.info("");
    }

	// In external mode principals.xml is read from disk on every call, and a missing, empty or
	// unreadable file gives null; callers that call this repeatedly re-read the file each time.
	public Principals getPrincipals() 
	{
	    if(external) 
	    {
	    	 Principals principals=null;
	    	 try{
		         File pr=new File(System.getProperty("zenvizo.base")+File.separator+"conf"+File.separator+"principals.xml");
		         if(pr.exists() && pr.length()>0) {
		        	 principals=new Principals();
		        	 principals.load(pr.getAbsolutePath());
		        	 principals.setPath(pr.getAbsolutePath());
		         }
	    	 }
	    	 catch(Throwable e) { System.err.println("Error reading principals.xml :"); e.printStackTrace(); principals=null; }
	         return principals;
		}
		else return Manager.getInstance().getPrincipals();
	}
    
	// True for members of the groups "system", "domain-supervisor" or "system-group", and for
	// names starting with either technical account prefix; the prefix rule applies even when
	// principals is null.
	private boolean isAdmin(String user, Principals principals)
	{
		 if(principals!=null)
		 {
			 Group sys=principals.getGroup("system");
			 if(sys!=null && sys.getMember()!=null)
			 {
			    for(int i = 0; i < sys.getMember().length; i++)
			    	if(user.equals(sys.getMember()[i])) return true; 
			 }
			 sys=principals.getGroup("domain-supervisor");
			 if(sys!=null && sys.getMember()!=null)
			 {
			    for(int i = 0; i < sys.getMember().length; i++)
			    	if(user.equals(sys.getMember()[i])) return true; 
			 }
			 sys=principals.getGroup("system-group");
			 if(sys!=null && sys.getMember()!=null)
			 {
			    for(int i = 0; i < sys.getMember().length; i++)
			    	if(user.equals(sys.getMember()[i])) return true; 
			 }
		 }
	     if(user.startsWith("sshd-tun-admin")) return true;
	     if(user.startsWith("async-jbx-cli")) return true;
	     return false;
	}
	
	// Any exception, such as null principals or an unknown user, makes this false.
	private boolean isPasswordAuthEnabled(String user)
	{
		try{
			return "true".equals(getUserProperty(getPrincipals().getUser(user),"password-enabled"));
		}
		catch(Exception pe) { return false; }
	}
	
	// When SFTP or SCP is on and shell, admin shell, exec and forwarding are all off, every
	// authenticated user counts as SFTP-only; otherwise only users with "sftp-enabled=true" do.
	private boolean isSftpOnly(String user)
	{
		boolean sftpByConfig=(sftpEnabled || scpEnabled) && !shellEnabled && !shellEnabledForAdmin && !execEnabled && !forwardingEnabled;
		if(sftpByConfig) return true;
		try{
			return "true".equals(getUserProperty(getPrincipals().getUser(user),"sftp-enabled"));
		}
		catch(Exception e) { return false; }
	}
	
	// Scans "name=value" parameters; the value is expanded for ${...} and the last match wins. Any
	// "disabled=true" makes the result null, e.g. ["directory=/data/u1", "disabled=true"] gives
	// null.
	private String getUserProperty(User jbuser, String propertyName)
	{	   
	     String s=null;
	     boolean disabled=false;
	     for(int i=0;jbuser.getParameters()!=null && i<jbuser.getParameters().length;i++)
	     {
	    	 if("disabled=true".equals(jbuser.getParameters()[i]))
	    	 {
	    		disabled=true;
	    		continue;
	    	 }
	    	 if(jbuser.getParameters()[i].startsWith(propertyName+"=")) 
	    	 {
	    		 s=StringUtility.parseSystemProperty(jbuser.getParameters()[i].substring(propertyName.length()+1));
	    		 continue;
	    	 }
	     }
    	 return disabled?null:s;
	}
	
	// Runs one exec request on its own thread, writes the collected output with CRLF line ends
	// once the process has finished, and always reports exitValue to the callback.
	class ExecCommand implements Command, Runnable
	{
		String command;
		InputStream in;
		OutputStream out;
		OutputStream err;
		ExitCallback callback;
		int exitValue;
		
		ExecCommand(String command) { this.command=command; }
		
		public void setInputStream(InputStream in) { this.in=in; }

		public void setOutputStream(OutputStream out) { this.out=out; }

		public void setErrorStream(OutputStream err) { this.err=err; }

		public void setExitCallback(ExitCallback callback) { this.callback=callback; }
	
		public void start(Environment env) throws IOException 
		{
		    // A separate thread lets start return at once, as the library expects from a command.
		    new Thread(this, "SshExec:"+command).start(); 
		}
	
		public void run() 
		{
			if(!execEnabled) throw new IllegalArgumentException("exec disabled");

			log4j.info("SshExec thread '"+command+"' running...");

			try{
			  // Double quotes group tokens; only the first token, the command name, is checked
			  // against the lists, while the whole string is what the shell runs.
			  StringParser sp=new StringParser(command); sp.setQuote("\"");
			  String cmd=sp.nextToken();
			  
			  if(!isAllowedExecCommand(cmd)) // check filter
			  {
				  try
				  { 
					  log4j.warn("SshExec : '"+cmd+"' command not allowed"); 
					  out.write(("'"+cmd+"' : command not allowed\r\n").getBytes());
					  out.flush();
				  } 
				  catch ( Exception e ) {}
				  
				  // The refusal goes through the catch below, which writes the message again, and
				  // through finally, which reports exitValue.
				  throw new IllegalArgumentException("'"+cmd+"' : command not allowed");
			  }
			  
			  // tests if Windows
			  boolean windows=System.getProperty("os.name").toLowerCase().indexOf("windows")!=-1;
			  
			  // SimpleExecutor runs "sh -c <command>" or "cmd.exe /c <command>", the latter
			  // decoding output as CP850, then writes each collected output line followed by CRLF.
			  if(useSimpleExecutor)
			  {
				  SimpleExecutor se=new SimpleExecutor();
				  se.setDebug(debug);
				  se.setOutputInArray(true);
			      ArrayList<String> l=new ArrayList<String>();
			      if(windows) 
			      { 
			    	  se.setOutputCharset("CP850");
			    	  l.add("cmd.exe"); 
			    	  l.add("/c"); 
			      }
			      else { l.add("sh"); l.add("-c"); }
			      l.add(command);
			      String[] args=l.toArray(new String[l.size()]);
			      exitValue=se.execute(args,null);
			      if(debug) log4j.info("exitValue="+exitValue);
			      
			      byte[] nl="\r\n".getBytes();
			      
			      for(int i=0;i<se.getOutputArray().length;i++) 
			      {
			    	  out.write(se.getOutputArray()[i].getBytes());
			    	  out.write(nl);
			      }
			      out.flush();
			  }
			  else
			  {
				  // The remaining tokens are only logged; the command actually run is the full
				  // string passed to the shell below.
				  ArrayList<String> l=new ArrayList<String>();
				  while(sp.hasMoreTokens()) 
				  { 
					  String s=sp.nextToken().trim(); if(s.length()>0) l.add(s); 
				  }
			      String[] args=l.toArray(new String[l.size()]);
			      for(int i=0;i<args.length;i++) log4j.info("args["+i+"]=["+args[i]+"]");
			      
			      SystemExecute exec=new SystemExecute()
			      {
					@Override
					protected void init()
					{
						debugWriter=new PrintWriter(System.err,true);	
					}
					public void printDebug(String msg) { printDebug(msg,null); }
					public void printDebug(String msg,Throwable t)
					{
						if(!debug) return;
				        debugWriter.println(msg);
				        if(t!=null) 
				        { 
				        	t.printStackTrace(debugWriter);
				        	log4j.error("ExecCommand: "+msg,t);
				        }
				        else log4j.info("ExecCommand: "+msg);
					}			
			      };
			      exec.setDebug(debug);
			      exec.setJobTimeout(30000);
			      exec.setKeepTempFileAfterExec(true);
			      ArrayList<String> execArgs=new ArrayList<String>();
			      if(windows) 
			      {
			    	  exec.setFullExecPath("cmd.exe"); 
			    	  exec.setOutputCharset("CP850"); // dos console code page
			    	  execArgs.add("/c");
			      }
			      else { exec.setFullExecPath("sh"); execArgs.add("-c"); }
			      execArgs.add(command);
			      args=execArgs.toArray(new String[execArgs.size()]);
				  // ret[0] holds the exit code, ret[1] the output file, and ret[2] an optional
				  // second file; the executor keeps its temporary files, so this code reads and
				  // deletes them itself.
				  Object[] ret=exec.execute(args);
				  exitValue=(Integer)ret[0];
				  File f=(File)ret[1];
				  
				  InputStreamReader isr;
				  // CP850 is set only on Windows; elsewhere the platform default charset decodes
				  // the output.
				  if(!StringUtility.isEmpty(exec.getOutputCharset()))
					  isr = new InputStreamReader(new FileInputStream(f), exec.getOutputCharset());
				  else
					  isr = new InputStreamReader(new FileInputStream(f));
				  BufferedReader br = new BufferedReader(isr);
				  String line; 

				  byte[] nl="\r\n".getBytes();  
				  while ((line = br.readLine()) != null)
				  {
				     out.write(line.getBytes());
				     out.write(nl);
				  }
				  br.close();
				  out.flush();
				  
				  f.delete();
				  if(ret[2]!=null) ((File)ret[2]).delete();
			  }
			}
			catch (Exception e)
			{
				log4j.error("SshExec error"+e);
				e.printStackTrace();
				try
				{
					String exitMessage=e.getMessage();
					// OutputStream.write(int) sends only the low 8 bits, so exitValue goes out as
					// a single byte ahead of the message.
					out.write(exitValue);
					out.write(exitMessage.getBytes());
					out.write("\r\n".getBytes());
					out.flush();
				}
				catch ( Exception e1 ) {}
			}
			finally
			{
				// In finally, so the channel learns the exit value whether the command succeeded
				// or failed.
				if(callback!=null) callback.onExit(exitValue);
			}
		}
	
		public void destroy() {}
	}

  // Serves the "sftp" subsystem and logs file operations; actions maps SFTP packet type codes to
  // short labels, and its get returns the code itself for unlisted types, e.g. 99 gives "99".
  class MySftpFactory implements org.apache.sshd.common.NamedFactory<org.apache.sshd.server.Command>
  {
    HashMap<Integer,String> actions=new HashMap<Integer,String>()
    {
      @Override
      public String get(Object key)
      {
        String s=super.get(key);
        if(s==null) s=""+key;
        return(s);
      }
      
    };
    
    

    public MySftpFactory()
    {
      actions.put(4,"CLOSE");
      actions.put(5,"GET");
      actions.put(6,"PUT");
      actions.put(13,"DEL");
      actions.put(14,"MKD");
      actions.put(15,"RMD");
      actions.put(18,"REN");
      actions.put(8,"FSTAT");
    }

    @Override
    public org.apache.sshd.server.Command create()
    {
      // One subsystem object per channel, so txcache only holds handles of that channel.
      return(new org.apache.sshd.server.sftp.SftpSubsystem()
      {
        HashMap<String,String> txcache=new HashMap<String,String>();
        @Override
        public void setFileSystemView(org.apache.sshd.server.FileSystemView view)
        {
          super.setFileSystemView(view);
        }

        // READ and WRITE record only the first operation per handle under "user@ip:hashCode";
        // CLOSE emits that record, so a download of 100 chunks logs one GET at close. Other
        // operations are logged at once.
        protected void logAction(int type, org.apache.sshd.server.session.ServerSession session, org.apache.sshd.server.sftp.SftpSubsystem.FileHandle target)
        {
          String username="";
          String ip="";
          try 
          {
            username=session.getUsername();
            ip=ip2String(((java.net.InetSocketAddress)session.getIoSession().getRemoteAddress()).getAddress());
          }
          catch(Exception e){}
          String key=username+"@"+ip+":"+target.hashCode();
          if((type==SSH_FXP_READ) || (type==SSH_FXP_WRITE))
          {
            if(txcache.get(key)==null) // only put first action
            {
              txcache.put(key,type+":"+target.getFile().toString()); // logged when the handle is closed
            }
          }
          else if(type==SSH_FXP_CLOSE)
          {
            if(txcache.get(key)!=null)
            {
              String value=txcache.remove(key);
              int sep=value.indexOf(':');
              // The cached value "5:/path" splits at the first ':' into type 5 and "/path".
              type=Integer.parseInt(value.substring(0,sep));
              value=value.substring(sep+1);
              logAction(type,session,value);
            }
          }
          else 
          {
            logAction(type,session,target.getFile().toString());
          }
        }
        
        // PrivateNativeSshFile.toString yields "user@/abs/path", so "user1@/home/x/a.txt" gives
        // username "user1" and path "/home/x/a.txt". Actions of the exact user "sshd-tun-admin"
        // are not logged, and plugins are told about reads, writes and removals.
        protected void logAction(int type, org.apache.sshd.server.session.ServerSession session, String path)
        {
          String username="";
          String ip="";
          int at=path.indexOf('@');
          if(at>0)
          {
            username=path.substring(0,at);
            path=path.substring(at+1);
          }
          try
          {
            ip=ip2String(((java.net.InetSocketAddress)session.getIoSession().getRemoteAddress()).getAddress());
          }
          catch(Exception e)
          {
          }
          if(!"sshd-tun-admin".equals(username))
          {
            if(txlog!=null) txlog.info(actions.get(type)+" "+username+"@"+ip+"  "+path);
            else log4j.info("logAction: type="+actions.get(type)+" ip="+ip+" username="+username+" path="+path);
            if(sshAuthentication!=null)
            {
              for(int i=0;i<sshAuthentication.length;i++)
              {
                if(type==SSH_FXP_READ)
                {
                  sshAuthentication[i].notifyReadFile(ip,username,path);
                }
                else if(type==SSH_FXP_WRITE)
                {
                  sshAuthentication[i].notifyWriteFile(ip,username,path);
                }
                else if(type==SSH_FXP_REMOVE)
                {
                  sshAuthentication[i].notifyRemoveFile(ip,username,path);
                }
              }
            }
          }
        }
      });
    }
    
    public String getName()
    {
      return "sftp";
    }
  }

  // Home directory search order: the user's "directory" parameter in principals, then a plugin's
  // getHomeDirectory, then the connected-user entry for this name and IP, then an enabled domain
  // proxy for this IP and user, and finally defaultHomeDirectory.
  class PrivateFileSystemFactory implements org.apache.sshd.server.FileSystemFactory
  {
    public org.apache.sshd.server.FileSystemView createFileSystemView(org.apache.sshd.common.Session session) throws java.io.IOException
    {
      String username = session.getUsername();
      String ipAddr=ip2String(((java.net.InetSocketAddress)((org.apache.sshd.server.session.ServerSession)session).getIoSession().getRemoteAddress()).getAddress());
      log4j.debug("searching for home-directory for username="+username+" and ip="+ipAddr);
      log4j.debug("in connectedUsers="+connectedUsers);
      String homeDir = StringUtility.parseSystemProperty(defaultHomeDirectory);
      boolean found=false;
      if(getPrincipals()!=null)
      {
        User jbuser=getPrincipals().getUser(username);
        if (jbuser!=null && !StringUtility.isEmpty(getUserProperty(jbuser, "directory")))
        {
          homeDir = getUserProperty(jbuser, "directory");
          found=true;
          log4j.debug("home-directory for zenvizo user '"+username+"' found in principals : "+homeDir);
        }
      }
      if((!found)&&(sshAuthentication!=null))
      {
        for(int i=0;i<sshAuthentication.length;i++)
        {
          if(sshAuthentication[i].getHomeDirectory(username)!=null)
          {
            homeDir=sshAuthentication[i].getHomeDirectory(username);
            found=true;
            break;
          }
        }
      }
      if(!found)
      {
        try
        {
          String identifier=normalizeUsername(username);
          log4j.debug("searching for home-directory for jeebox-client username="+username+" : ip="+ipAddr+" and identifier="+identifier);
          SshUser u=connectedUsers.get(identifier+ipAddr);
          if((u!=null)&&!StringUtility.isEmpty(u.getHomeDirectory()))
          {
            homeDir=StringUtility.parseSystemProperty(u.getHomeDirectory());
            found=true;
            File dir=new File(homeDir);
            if(!dir.exists()) dir.mkdirs();
            log4j.debug("\tfound : now home-directory for "+identifier+ipAddr+" is "+dir.getAbsolutePath());
          }
        }
        catch(Exception e)
        {
          log4j.error("searching sdp home dir for username="+username,e);
        }
      }
      if(!found)
      {
        try
        {
          log4j.debug("searching for home-directory in sdp for username="+username+" and ip="+ipAddr);
          SshDomainProxy sdp=Manager.getInstance().getDomainManager().getSshDomainProxyByJeeboxClient(ipAddr,username);
          if((sdp!=null)&&sdp.isEnabled()&&!StringUtility.isEmpty(sdp.getHomeDirectory()))
          {
            homeDir=StringUtility.parseSystemProperty(sdp.getHomeDirectory());
            found=true;
            File dir=new File(homeDir);
            if(!dir.exists()) dir.mkdirs();
            log4j.debug("\tfound in sdp "+sdp.getName()+" : now home-directory for "+username+"@"+ipAddr+" is "+dir.getAbsolutePath());
          }
        }
        catch(Exception e)
        {
          log4j.error("searching sdp home dir for username="+username,e);
        }
      }
      // Forward slashes are required by the prefix tests in PrivateFileSystemView and
      // checkSecurity.
      homeDir=homeDir.replace('\\','/');
      log4j.debug("home-directory for user "+username+" is "+homeDir);
      return new PrivateFileSystemView(homeDir, username,ipAddr);
    }
  }

  // Confines every path of one session to its home directory; the home string is made absolute
  // once here.
  class PrivateFileSystemView implements org.apache.sshd.server.FileSystemView
  {
    private String homeDirStr;

    private String userName;

    private String ipAddr;

    public PrivateFileSystemView(String homeDirStr, String userName, String ipAddr)
    {
      this.homeDirStr=new File(homeDirStr).getAbsolutePath();
      log4j.debug("homeDirStr="+homeDirStr);
      this.ipAddr=ipAddr;
      this.userName=userName;
    }

    /**
     * Get file object.
     */
    public org.apache.sshd.server.SshFile getFile(org.apache.sshd.server.SshFile baseDir, String file)
    {
      return getFile(baseDir.getAbsolutePath(), file);
    }

    /**
     * Get file object.
     */
    public org.apache.sshd.server.SshFile getFile(java.lang.String file)
    {
      return(getFile(homeDirStr, file));
    }

    /**
     * Relative and foreign absolute paths are re-rooted under home: with home "/srv/sshd/u1",
     * "docs/a.txt" becomes "/srv/sshd/u1/docs/a.txt" and "/etc/passwd" becomes
     * "/srv/sshd/u1/etc/passwd", while a path already starting with home is kept. checkSecurity
     * then blanks any file that escapes.
     */
    protected org.apache.sshd.server.SshFile getFile(String dir, String file)
    { // resolves the file inside the home directory and checks it may be accessed
      String home=removePrefix(NativeSshFile.normalizeSeparateChar(homeDirStr));
      String userFileName=removePrefix(NativeSshFile.normalizeSeparateChar(file));
      File sshFile=null;
      if(userFileName.startsWith(home)) sshFile=new File(userFileName);
      else sshFile=new File(home,userFileName);
      userFileName=removePrefix(NativeSshFile.normalizeSeparateChar(sshFile.getAbsolutePath()));
      PrivateNativeSshFile pnsf=new PrivateNativeSshFile(userFileName, sshFile, userName);
      pnsf.checkSecurity(home,ipAddr);
      return(pnsf);
    }
    
    /**
     * Drops a drive-style prefix: "C:/Users/x" gives "/Users/x"; "/srv/x" (slash at index 0) and
     * "abc" (no slash) stay as they are.
     */
    private String removePrefix(String s)
    {
      int index=s.indexOf('/');
      if(index<1) return s;
      return s.substring(index);
    }
  }

  
  // A denied file keeps its name but has myfile set to null; the overrides below then report it as
  // unreadable, unwritable, absent and neither file nor directory. toString feeds the SFTP action
  // log.
  class PrivateNativeSshFile extends org.apache.sshd.server.filesystem.NativeSshFile
  {
    File  myfile;
    String  myUserName;

    /**
     * Constructor.
     */
    PrivateNativeSshFile(String fileName, File file, String userName)
    {
      super(fileName,file,userName);
      myfile=file;
      myUserName = userName;
    }

    @Override
    public String toString()
    {
      return(myUserName+"@"+myfile.getAbsolutePath());
    }

    /**
     * getCanonicalPath resolves ".." and links, so with home "/srv/sshd/u1" the path
     * "/srv/sshd/u1/../u2/x" becomes "/srv/sshd/u2/x" and is refused. Names starting with '.',
     * other than "." and "..", are refused as hidden, and an I/O error also refuses.
     */
    public void checkSecurity(String home,String ipAddr) 
    {
      try
      {
        String canonical=myfile.getCanonicalPath();
        if(windows) canonical=removePrefix(canonical.replace('\\','/'));
        if (!canonical.startsWith(home))
        {
          log4j.warn("user '"+myUserName+"' is trying to access unauthorized file '" + canonical + "' outside his home dir '"+home+"' from "+ipAddr);
          myfile = null;
        }
        if(myfile!=null && ((!".".equals(myfile.getName()))&(!"..".equals(myfile.getName()))))
        {
          if(myfile.getName().startsWith("."))
          {
            log4j.warn("user '"+myUserName+"' is trying to access hidden file '"+canonical+"' from "+ipAddr);
            myfile = null;
          
          }
        }
      }
      catch(IOException e)
      {
        log4j.warn("user " + myUserName + " is trying to access unauthorized file " + myfile+"( "+e.getMessage()+") from "+ipAddr);
        myfile = null;
      }
    }
    
    /**
     * Same drive-prefix removal as in PrivateFileSystemView, applied to Windows canonical paths.
     */
    private String removePrefix(String s)
    {
      int index=s.indexOf('/');
      if(index<1) return s;
      return s.substring(index);
    }

    /**
     * Can the file be read?
     */
    @Override
    public boolean isReadable()
    {
      if (myfile == null) return(false);
      return(super.isReadable());
    }

    /**
     * Can the file be written?
     */
    @Override
    public boolean isWritable()
    {
      if(myfile==null) return(false);
      return(super.isWritable());
    }

    @Override
    public boolean isRemovable()
    {
      if(myfile==null) return(false);
      return(super.isRemovable());
    }

    @Override
    public boolean isDirectory()
    {
      if(myfile==null) return(false);
      return(super.isDirectory());
    }

    @Override
    public boolean isFile()
    {
      if(myfile==null) return(false);
      return(super.isFile());
    }

    @Override
    public boolean doesExist()
    {
      if(myfile==null) return(false);
      return(super.doesExist());
    }

  }
  
  // Keeps a failure count per address string in ip2String form; an address is banned once its
  // count reaches maxRetryBeforeBacklistIp, and every MINA event from it then closes the session
  // instead of reaching the SSH layer.
  class SshBlacklistFilter extends org.apache.mina.core.filterchain.IoFilterAdapter
  {
    private HashMap<String,Integer> bannedIpAddress=new HashMap<String,Integer>();
    boolean debug;

    
    public boolean isDebug()
    {
      return(debug);
    }

    
    public void setDebug(boolean debug)
    {
      this.debug=debug;
    }

    Map<String,Integer> getBannedIpAddresses()
    {
      return(bannedIpAddress);
    }

    /**
     * Returns the new count, 1 for an address never seen before.
     */
    public int block(InetAddress address)
    {
      String ip=ip2String(address);
      Integer nb=bannedIpAddress.get(ip);
      if(nb==null) nb=1;
      else nb++;
      bannedIpAddress.put(ip,nb);
      return(nb);
    }
    
    public void unblock(InetAddress address)
    {
      bannedIpAddress.remove(ip2String(address));
    }
    
    /**
     * Raises the count to at least the threshold: with threshold 3 a new address goes 1 and then
     * 3, while a count of 5 becomes 6.
     */
    public void blockNow(InetAddress address)
    {
      String ip=ip2String(address);
      Integer nb=bannedIpAddress.get(ip);
      if(nb==null) nb=1;
      else nb++;
      if(nb.intValue()<maxRetryBeforeBacklistIp) nb=maxRetryBeforeBacklistIp;
      bannedIpAddress.put(ip,nb);
    }

    /**
     * The argument must already be in ip2String form, since the map is keyed by that exact string.
     */
    public boolean isBannedIpAddress(String ipAddr)
    {
      Integer nb=bannedIpAddress.get(ipAddr);
      return((nb!=null)&&(nb.intValue()>=maxRetryBeforeBacklistIp));
    }

    /**
     * A blocked session is closed and the event is not passed on, so the SSH session code never
     * sees it.
     */
    public void sessionCreated(org.apache.mina.core.filterchain.IoFilter.NextFilter nextFilter,org.apache.mina.core.session.IoSession session)
    {
      if(!isBlocked(session))
      {
        if(debug) log4j.debug("SSH-BL.create : ip "+ip2String(((java.net.InetSocketAddress)session.getRemoteAddress()).getAddress())+" OK");
        nextFilter.sessionCreated(session);
      }
      else
      {
        if(debug) log4j.debug("SSH-BL.create : ip "+ip2String(((java.net.InetSocketAddress)session.getRemoteAddress()).getAddress())+" BLOCKED");
        blockSession(session,false);
      }
    }

    public void sessionOpened(org.apache.mina.core.filterchain.IoFilter.NextFilter nextFilter,org.apache.mina.core.session.IoSession session) throws Exception
    {
      if(!isBlocked(session))
      {
        if(debug) log4j.debug("SSH-BL.open : ip "+ip2String(((java.net.InetSocketAddress)session.getRemoteAddress()).getAddress())+" OK");
        nextFilter.sessionOpened(session);
      }
      else
      {
        if(debug) log4j.debug("SSH-BL.open : ip "+ip2String(((java.net.InetSocketAddress)session.getRemoteAddress()).getAddress())+" BLOCKED");
        blockSession(session,false);
      }
    }
    
    /**
     * Only this event passes log=true, so a banned connection is reported once, when it closes.
     */
    public void sessionClosed(org.apache.mina.core.filterchain.IoFilter.NextFilter nextFilter,org.apache.mina.core.session.IoSession session) throws Exception
    {
      if(!isBlocked(session)) nextFilter.sessionClosed(session);
      else blockSession(session,true);
    }
    
    public void sessionIdle(org.apache.mina.core.filterchain.IoFilter.NextFilter nextFilter,org.apache.mina.core.session.IoSession session,org.apache.mina.core.session.IdleStatus status) throws Exception
    {
      if(!isBlocked(session)) nextFilter.sessionIdle(session,status);
      else blockSession(session,false);
    }
    
    public void messageReceived(org.apache.mina.core.filterchain.IoFilter.NextFilter nextFilter,org.apache.mina.core.session.IoSession session,Object message)
    {
      if(!isBlocked(session)) nextFilter.messageReceived(session,message);
      else blockSession(session,false);
    }
    
    public void messageSent(org.apache.mina.core.filterchain.IoFilter.NextFilter nextFilter,org.apache.mina.core.session.IoSession session,org.apache.mina.core.write.WriteRequest writeRequest) throws Exception
    {
      if(!isBlocked(session)) nextFilter.messageSent(session,writeRequest);
      else blockSession(session,false);
    }
    
    private void blockSession(org.apache.mina.core.session.IoSession session, boolean log)
    {
      if(log)
      {
        String ip="";
        try
        {
          ip=ip2String(((java.net.InetSocketAddress)session.getRemoteAddress()).getAddress());
        }
        catch(Exception e){}
        log4j.warn("remote address "+ip+" black-listed - closing.");
      }
      session.close(true);
    }
    
    /**
     * Addresses that are not InetSocketAddress are never blocked here, unlike in the white-list
     * filter.
     */
    private boolean isBlocked(org.apache.mina.core.session.IoSession session)
    {
      java.net.SocketAddress remoteAddress=session.getRemoteAddress();
      if(remoteAddress instanceof InetSocketAddress)
      {
        String ip=ip2String(((InetSocketAddress)remoteAddress).getAddress());
        Integer nb=bannedIpAddress.get(ip);
        if(debug)
        {
          log4j.debug("SSH-BL.isBlocked : ip="+ip+" nb="+nb+" max="+maxRetryBeforeBacklistIp);
        }
        if((nb!=null)&&(nb>=maxRetryBeforeBacklistIp))
        {
          return(true);
        }
      }
      return(false);
    }
    
    public String getBannedIpAddress()
    {
      return getBannedIpAddress(0,0);
    }
    
    public String getBannedIpAddress(int maxColLength, int tabLength)
    {
      StringBuilder sb=new StringBuilder();
      StringBuilder line=new StringBuilder();
      for(Iterator<String> it=bannedIpAddress.keySet().iterator();it.hasNext();)
      {
        String ip=it.next();
        Integer nb=bannedIpAddress.get(ip);
        if((nb.intValue()>=maxRetryBeforeBacklistIp) && !"0:0:0:0:0:0:0:1".equals(ip))
        {
          if(line.length()>0) line.append(", ");
          line.append(ip);
          if(maxColLength>0 && line.length()>=maxColLength)
          {
            line.append(",");
            for(int i=0;i<tabLength;i++) sb.append(' ');
            sb.append(line.toString()).append("\n");
            line=new StringBuilder();
          }
        }
      }
      if(line.length()>0)
      {
        if(sb.length()>0) for(int i=0;i<tabLength;i++) sb.append(' ');
        sb.append(line.toString());
      }
      String s=sb.toString().trim();
      if(s.endsWith(",")) s=s.substring(0,s.length()-1);
      return(s);
    }

    /**
     * Reads "address<TAB>count" lines from conf/bl-sshd-cache.txt, skipping '#' comments, blank
     * lines and lines with fewer than two fields; a bad line is logged and skipped. Existing
     * entries are kept, and counts below the threshold are loaded too.
     */
    public void load()
    {
      BufferedReader br=null;
      try
      {
        File f=new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}bl-sshd-cache.txt"));
        if(f.exists())
        {
          br=new BufferedReader(new FileReader(f));
          int count=0;
          String l=null;
          while((l=br.readLine())!=null)
          {
            count++;
            l=l.trim();
            if(l.startsWith("#") || l.length()==0) continue;
            try
            {
              // each line: <ip address> TAB <failure count>
              String[] t=StringUtility.toArray(l,"\t",true);
              if(t.length<2) continue;
              try
              {
                // Passing the text through InetAddress and ip2String gives the same key form that
                // block and isBlocked use.
                String address=ip2String(InetAddress.getByName(t[0]));
                int nb=Integer.parseInt(t[1]);
                bannedIpAddress.put(address,nb);
              }
              catch(Exception e)
              {
                log4j.warn("BL.load: error reading line "+count+" ["+l+"] : "+e.toString());
              }
            }
            catch(Exception e)
            {
              log4j.info("sshd-bl: error reading sshd black-list cache line "+count+" ["+l+"] : "+e.toString());
              continue;
            }
          }
          br.close();
          br=null;
        }
      }
      catch(Exception e)
      {
        log4j.error("loading sshd black-list cache",e);
      }
      finally
      {
        try
        {
          if(br!=null) br.close();
        }
        catch(Exception e){}
      }
    }

    /**
     * Overwrites the cache file with a header and every entry, below-threshold counts included;
     * stopServer calls it when the black list is on.
     */
    public void save()
    {
      PrintWriter out=null;
      try
      {
        File f=new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}bl-sshd-cache.txt"));
        out=new PrintWriter(f);
        out.println("#");
        out.println("# "+"SshServer black-listed ip addresses cache");
        out.println("# This file is autogenerated by zenvizo.tools.SshServer class");
        out.println("#");
        for(Iterator<String> it=bannedIpAddress.keySet().iterator();it.hasNext();)
        {
          String ipaddr=it.next();
          Integer nb=bannedIpAddress.get(ipaddr);
          out.println(ipaddr+"\t"+nb);
        }
        out.flush();
        out.close();
        out=null;
      }
      catch(Exception e)
      {
        log4j.error("saving sshd black-list cache",e);
      }
      finally
      {
        try
        {
          if(out!=null) out.close();
        }
        catch(Exception e){}
      }
    }
    
  }

	// Admits only listed addresses; the Integer value is just the insertion index, and only
	// presence in the map matters.
	class SshWhitelistFilter extends IoFilterAdapter {
		private HashMap<InetAddress, Integer> authIpAddress = new HashMap<InetAddress, Integer>();
	
		boolean debug;
		
		
		public boolean isDebug() {
			return debug;
		}

		public void setDebug(boolean debug) {
			this.debug = debug;
		}

		Map<InetAddress, Integer> getAuthIpAddresses() {
			return authIpAddress;
		}
		
		
		public void sessionCreated(NextFilter nextFilter, IoSession session) {
			if (!isBlocked(session)) {
				if ( debug ) log4j.debug("SSH-WL.create : ip "+ip2String(((InetSocketAddress)session.getRemoteAddress()).getAddress())+" OK" );
				nextFilter.sessionCreated(session);
			} else {
				if ( debug ) log4j.debug("SSH-WL.create : ip "+ip2String(((InetSocketAddress)session.getRemoteAddress()).getAddress())+" BLOCKED" );
				blockSession(session,false);
			}
		}
		
		public void sessionOpened(NextFilter nextFilter, IoSession session) throws Exception {
			if (!isBlocked(session)) {
				if ( debug ) log4j.debug("SSH-WL.open : ip "+ip2String(((InetSocketAddress)session.getRemoteAddress()).getAddress())+" OK" );
				nextFilter.sessionOpened(session);
			} else {
				if ( debug ) log4j.debug("SSH-WL.open : ip "+ip2String(((InetSocketAddress)session.getRemoteAddress()).getAddress())+" BLOCKED" );
				blockSession(session,false);
			}
		}


		public void sessionClosed(NextFilter nextFilter, IoSession session) throws Exception {
			if (!isBlocked(session)) {
				nextFilter.sessionClosed(session);
			} else {
				blockSession(session,true);
			}
		}


		public void sessionIdle(NextFilter nextFilter, IoSession session, IdleStatus status) throws Exception {
			if (!isBlocked(session)) {
				nextFilter.sessionIdle(session,status);
			} else {
				blockSession(session,false);
			}
		}


		public void messageReceived(NextFilter nextFilter, IoSession session, Object message) {
			if (!isBlocked(session)) {
				nextFilter.messageReceived(session,message);
			} else {
				blockSession(session,false);
			}
		}


		public void messageSent(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception {
			if (!isBlocked(session)) {
				nextFilter.messageSent(session,writeRequest);
			} else {
				blockSession(session,false);
			}
		}

		
		/**
		 * With useBlackList and recordInBlackList, every refused event also counts as a failure,
		 * so a persistent non-listed client is soon banned by the black-list filter, which sits
		 * ahead of this one.
		 */
		private void blockSession(IoSession session,boolean log) {
    		InetAddress address = null;
    		try {
    			address = ((InetSocketAddress)session.getRemoteAddress()).getAddress();
    		} catch (Exception e) {}
    		if ( log ) log4j.warn("remote address "+ip2String(address)+" is not white-listed - closing.");
			session.close(true);
			if ( useBlackList && recordInBlackList && address!=null ) {
				addIpAddress2ban(address);
			}
			
		}
		
		
		/**
		 * While the server is paused every address passes. An unlisted address still passes when
		 * any plugin's acceptIpAddress accepts it, and a non-Inet address is always refused.
		 */
		private boolean isBlocked(IoSession session) {
            if ( serverPaused ) return false;
            SocketAddress remoteAddress = session.getRemoteAddress();
			if ( remoteAddress instanceof InetSocketAddress ) {
				InetAddress address= ((InetSocketAddress)remoteAddress).getAddress();
				Integer ret = authIpAddress.get(address);
				// not white-listed : ask the authentication plugins whether they accept the address
				if ( ret==null && sshAuthentication!=null && sshAuthentication!=null ) {
					for ( int i=0;i<sshAuthentication.length;i++ ) {
						if ( sshAuthentication[i].acceptIpAddress(ip2String(address)) ) return false;
					}
				}
				
				return (ret==null);
			} 
			return true;
		}
		
	
		public String getAcceptedIpAddress() {
			return getAcceptedIpAddress(0,0);
		}
	
		/**
		 * Same layout as the black-list listing, but every entry is listed, except the IPv6
		 * loopback.
		 */
		public String getAcceptedIpAddress(int maxColLength,int tabLength) {
			StringBuilder sb = new StringBuilder();
			StringBuilder line = new StringBuilder();
			Iterator<InetAddress> it = authIpAddress.keySet().iterator();
			while ( it.hasNext() ) {
				String ip = ip2String(it.next());
				// the IPv6 loopback address is not listed
				if ( "0:0:0:0:0:0:0:1".equals(ip) ) continue;
				if ( line.length()>0 ) line.append(", ");
				line.append(ip);
				if ( maxColLength>0 && line.length()>=maxColLength ) {
					line.append(",");
					for ( int i=0;i<tabLength;i++ ) sb.append(" ");
					sb.append(line.toString()).append("\n");
					line = new StringBuilder();
				}
			}
			if ( line.length()>0 ) {
				if ( sb.length()>0 ) {
					for ( int i=0;i<tabLength;i++ ) sb.append(" ");
				}
				sb.append(line.toString());
			}
			String s = sb.toString().trim();
			if ( s.endsWith(",") ) s = s.substring(0,s.length()-1);
			return s;
		}

		/**
		 * Rebuilds the list from scratch: both loopback addresses, authorizedClientHosts, enabled
		 * domain-proxy hosts and each non-disabled user's "ipaddr=" list (the last two only in
		 * internal mode). Names resolve through DNS at load time, so later DNS changes need
		 * reloadWhiteList; unresolvable entries are logged and skipped.
		 */
		public void load() {

			authIpAddress.clear();
			
			try {
				int idx = 0;
				InetAddress address = InetAddress.getByName("127.0.0.1");
				authIpAddress.put(address,idx++);
				// IPv6 loopback
				address = InetAddress.getByName("0:0:0:0:0:0:0:1");
				authIpAddress.put(address,idx++);
				
				// add authorizedClientHost
				if ( authorizedClientHosts!=null ) {
					for ( int i=0;i<authorizedClientHosts.length;i++ ) {
						try {
							address = InetAddress.getByName(authorizedClientHosts[i]);
							authIpAddress.put(address,idx++);
							log4j.info("sshd-wl : "+authorizedClientHosts[i]+" from authorized-client-host added in white-list");
						} catch ( Exception e ) {
							log4j.info("sshd-wl : authorizedClientHosts "+authorizedClientHosts[i]+" ignored ("+e.toString()+")");
						} 
					}
				}
				
				// load DomainProxy host names
				if ( ! external ) {
					CustomerDomain[] customerDomains = Manager.getInstance().getDomainManager().getCustomerDomain();
					if ( customerDomains!=null ) {
						for ( CustomerDomain cd : customerDomains ) {
							if ( cd.getSshDomainProxy()!=null ) {
								for ( SshDomainProxy dp : cd.getSshDomainProxy() ) {
									if ( dp.isEnabled() ) {
										try {
											address = InetAddress.getByName(dp.getHost());
											authIpAddress.put(address,idx++);
											log4j.info("sshd-wl : "+dp.getHost()+" from '"+cd.getName()+"."+dp.getName()+"' added in white-list");
										} catch ( Exception e ) {
											log4j.info("sshd-wl : dp "+cd.getName()+"."+dp.getName()+" ignored ("+e.toString()+")");
										} 
									} 
								}
							} else {
								log4j.info("sshd-wl : CustomerDomain "+cd.getName()+" has no SshDomainProxy defined");
							}
						}
					} else {
						log4j.info("sshd-wl : no CustomerDomain defined");
					}
					
					
					// load ipaddr from User 
					Principals p = getPrincipals();
					if ( p.getUser()!=null ) for ( int i=0;i<p.getUser().length;i++ ) {
						if ( p.getUser()[i].getParameters()!=null ) {
							// has disabled parameter ??
							boolean disabled = false;
							for ( int j=0;j<p.getUser()[i].getParameters().length;j++ ) {
								if ( "disabled=true".equals( p.getUser()[i].getParameters()[j] ) ) {
									disabled = true;
									break;
								}
							}
							if ( disabled ) continue;
							
							for ( int j=0;j<p.getUser()[i].getParameters().length;j++ ) {
								if ( p.getUser()[i].getParameters()[j].startsWith("ipaddr=") ) {
									String ipaddr = p.getUser()[i].getParameters()[j].substring(7);
									String ips[] = StringUtility.toArray(ipaddr, ",", true);
									for ( int ii=0;ii<ips.length;ii++ ) {
										try {
											address = InetAddress.getByName(ips[ii]);
											authIpAddress.put(address,idx++);
											log4j.info("sshd-wl : "+ips[ii]+" of zenvizo-user '"+p.getUser()[i].getName()+"' added in white-list");
										} catch ( Exception e ) {
											log4j.info("sshd-wl : zenvizo-user "+p.getUser()[i].getName()+" ignored ("+e.toString()+")");
										}
									}
								}
							}

						}
					}

				}
	        } catch ( Exception e ) {
	            log4j.error("loading sshd white-list cache",e);
			}
		}
		
	}




	// Properties delivered this way are printed to stderr and otherwise ignored.
	public void setConfigProperty(ConfigProperty cf) {
		System.err.println("==> SshServer property ignored: name="+cf.getConfigPropertyName()+" type="+cf.getConfigPropertyType()+" value="+cf.getConfigPropertyValue());
	}

	
	// Accepts plain TCP connections on servicePort and hands each to an SshManager thread. The 10
	// s accept timeout lets the loop re-check running, and each accepted socket gets a 30 s read
	// timeout.
	private class SshServiceManager extends Thread {
		
		boolean running = true;
		ServerSocket serverSocket;
		
		SshServiceManager() {
		}
		
		public void run() {
			try {

				if ( !StringUtility.isEmpty( serviceBindAddress ) ) {
			        serverSocket = new ServerSocket();
					InetSocketAddress bind = new InetSocketAddress( serviceBindAddress, servicePort);
			        serverSocket.bind(bind);
				} else {
					serverSocket = new ServerSocket(servicePort);        	
				}
		        serverSocket.setSoTimeout(10000);
		        
				System.err.println("/!\\ SshServiceManager waiting connection on port "+servicePort+ (StringUtility.isEmpty(serviceBindAddress)?"":":"+serviceBindAddress)+" /!\\");
		        while(running ) {
		        	try {
		        		
		                Socket socket= serverSocket.accept();
		                socket.setSoTimeout(30000);
		                System.err.println("SshServiceManager server accepts new connection from "+socket.getInetAddress().getHostAddress());

		                SshServer.SshManager mgr = new SshServer.SshManager(socket);
		                mgr.start();
		                
		        	} catch(SocketTimeoutException e) {
		       
		        	} catch(InterruptedIOException e) {
		        		
		            } catch (Exception e) { 
	             	    // Errors are printed only while running, so the exception caused by
	             	    // closing the socket during shutdown stays silent.
	             	    if ( running ) e.printStackTrace();
		            }
		        }
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		/**
		 * Closing the socket makes a waiting accept fail at once instead of waiting for the
		 * timeout.
		 */
		public void stopServer() {
			running = false;
			try {
				serverSocket.close();
			} catch (Exception e ) {}
		}
		
	}
	
	

	// Text protocol: banner "220 JBSSH-AUTH", then "login:" and "password:" prompts with three
	// attempts, each needing auth() plus admin membership. After login, "quit" ends the session
	// and "shutdown" stops this server, but only in external mode.
	private class SshManager extends Thread {
        Socket socket;
        OutputStream out;
        byte[] nl = "\r\n".getBytes();
		SshManager(Socket socket) {
			this.socket = socket;
		}
		
		public void run() {
			try {
		        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		        out = socket.getOutputStream();
		        
		        write("220 JBSSH-AUTH\r\nlogin:",false);
		        boolean auth = false;
		        for ( int i=0;i<3;i++ ) {
		        	if ( i>0 ) write("login:",false);
		        	String username= in.readLine();
		        	// A null line (end of stream) uses up one of the three attempts.
		        	if ( username==null ) continue;
		        	username= username.trim();
		        	write("password:",false);
		        	
		        	
		        	String password = in.readLine();
		        	if ( password==null ) continue;
		        	password = password.trim();
		        	// The IP argument is null, so the loopback shortcut inside auth() never
		        	// applies on this channel.
		        	if ( auth(username,password,null) && isAdmin(username,getPrincipals()) ) {
		        		auth = true;
		        		break;
		        	}
		        	write("Login incorrect");
		        }
		        
		        if ( ! auth ) {
		        	write("Permission denied.");
		        	return;
		        }
		        
		        while (true) {
		        	write("Command ? ",false);
		        	String s = in.readLine();
		        	if ( "quit".equalsIgnoreCase(s) ) {
		        		write("bye !");
		        		break;
		        	} else if ( "shutdown".equalsIgnoreCase(s) && external ) {
		        		// Resolves to the outer SshServer.stopServer(), which stops proxies, the
		        		// SSH server and this service listener.
		        		stopServer();
		        		break;
		        	}
		        	write("ERR : '"+s+"' : command not understood");
		        }
			} catch ( Exception e ) {
				e.printStackTrace();
			} finally {
				try { socket.close(); } catch ( Exception e ) {}
			}
			System.err.println("SshManager connection closed...");
		}

		private void write(String msg) throws IOException {
			write(msg,true);
		}
		private void write(String msg,boolean newLine) throws IOException {
			out.write(msg.getBytes());
			if ( newLine ) out.write(nl);
			out.flush();
		}

	}


	// No arguments prints usage. With -stop, an external runner simply exits this process, while
	// an internal one asks a running instance to shut down through the service port; otherwise
	// run() executes on the main thread.
	public static void main(String[] args) throws Exception {
		if ( args.length==0 ) {
			usage();
			return;
		}
		
		SshServer server = new SshServer();
		if ( ! server.getOpt(args) ) return;
		
		if ( server.stop && external ) {
			System.exit(0);
		} else if ( server.stop && ! external ) {
			server.stopServer(true);
		} else {
			server.run();
		}
	}
	
	
	// Options apply in order, so values from an earlier "-prop" file are overridden by later
	// options and vice versa. "-d" and "-debug" both enable debug, unknown options are ignored,
	// and an option that needs a value is ignored when it comes last.
	protected boolean getOpt(String[] args) {
		if ( args.length==0 ) return true;
		
		for ( int i=0;i<args.length;i++ ) {
			if ( "-prop".equals(args[i]) && i<args.length-1 ) {
				BeanProperties.setProperties( args[++i],this,false);
			} else if ( "-p".equals(args[i]) && i<args.length-1 ) {
				setPort( Integer.parseInt(args[++i]) );
			} else if ( "-bind".equals(args[i]) && i<args.length-1 ) {
				setBindAddress( args[++i] );
			} else if ( "-k".equals(args[i]) && i<args.length-1 ) {
				setHostKeyPath( args[++i] );
			} else if ( "-home".equals(args[i]) && i<args.length-1 ) {
				setDefaultHomeDirectory( args[++i] );
			} else if ( "-s".equals(args[i]) && i<args.length-1 ) {
				setShell( args[++i] );
			} else if ( "-d".equals(args[i]) ) {
				setDebug( true );
				
			} else if ( "-pk".equals(args[i]) ) {
				setEnablePublicKeyAuth( true );
			} else if ( "-nopk".equals(args[i]) ) {
				setEnablePublicKeyAuth( false );
				
				
			} else if ( "-pw".equals(args[i]) ) {
				setEnablePasswordAuth( true );
			} else if ( "-nopw".equals(args[i]) ) {
				setEnablePasswordAuth( false );
			
			} else if ( "-sftp".equals(args[i]) ) {
				setSftpEnabled( true );
			} else if ( "-shell".equals(args[i]) ) {
				setShellEnabled( true );
			} else if ( "-scp".equals(args[i]) ) {
				setScpEnabled( true );
			} else if ( "-exec".equals(args[i]) ) {
				setExecEnabled( true );
			} else if ( "-fwd".equals(args[i]) ) {
				setForwardingEnabled( true );
				
			} else if ( "-debug".equals(args[i]) ) {
				debug = true;
				
			} else if ( "-stop".equals(args[i]) ) {
				stop = true;
			} else if ( "-?".equals(args[i]) ) {
				usage();
				return false;
			} 

		}
		
		return true;
	}
	

	
	protected static void usage() {
		System.err.println("usage : [-prop properties_file][-p port][-bind bind_address][-k hostKeyPath][-d (debug)]");
		System.err.println("        [-echo echo_port][-s shell][-home home_dir]");
		System.err.println("        channels : [-shell][-sftp][-scp][-exec][-fwd]");
	}
	

    // Client side of the SshManager protocol: logs in as the first member of the "system" group,
    // decrypting the stored password when no plain one exists, then sends "shutdown" with 500 ms
    // read timeouts between steps. The listening instance honours "shutdown" only when it runs in
    // external mode.
    protected void stopServer(boolean debug) throws Exception {
    	if ( servicePort==0 ) return;

		Principals principals = getPrincipals();
		User u = principals.getUser( principals.getGroup("system").getMember()[0] );
		String adminLogin = u.getName();
		String adminPassword = u.getPassword();
		if ( adminPassword==null) try { adminPassword= u.decrypt(u.getEncryptedPassword()); } catch ( Exception e ) { e.printStackTrace();}


		try {
	        Socket socket = new Socket("127.0.0.1",servicePort);
	        
	        InputStream in = socket.getInputStream();
	        PrintWriter out = new PrintWriter(socket.getOutputStream(),true);
	        
	        socket.setSoTimeout(500);
			byte buff[] = new byte[1024];
			int ret=0;
	        ret = in.read(buff);
	        if ( ret>0 && debug) System.err.println("rcv: ["+new String(buff,0,ret)+"]");
	        
	        
	        out.println(adminLogin);
	        out.flush();
	        if ( debug ) System.err.println("snd: ["+adminLogin+"]");

	        ret = in.read(buff);
	        if ( ret>0 && debug) System.err.println("rcv: ["+new String(buff,0,ret)+"]");
	        
	        out.println(adminPassword);
	        out.flush();
	        if ( debug ) System.err.println("snd: [********]");
	        
	        ret = in.read(buff);
	        if ( ret>0 && debug) System.err.println("rcv: ["+new String(buff,0,ret)+"]");
	        
	        
	        out.println("shutdown");
	        out.flush();
	        if ( debug ) System.err.println("snd: [shutdown]");

	        socket.close();
		} catch ( Exception e ) {
			if ( debug ) e.printStackTrace();
		}
		
        
    }


	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public boolean isUseSimpleExecutor() {
		return useSimpleExecutor;
	}

	public void setUseSimpleExecutor(boolean useSimpleExecutor) {
		this.useSimpleExecutor = useSimpleExecutor;
	}

	public String getTcpProxies() {
		return tcpProxies;
	}

	public void setTcpProxies(String tcpProxies) {
		this.tcpProxies = tcpProxies;
	}

	public String getAuthorizedClientHost() {
		return authorizedClientHost;
	}

	public void setAuthorizedClientHost(String authorizedClientHost) {
		this.authorizedClientHost = authorizedClientHost;
	}

	public String getServiceBindAddress() {
		return serviceBindAddress;
	}

	public void setServiceBindAddress(String serviceBindAddress) {
		this.serviceBindAddress = serviceBindAddress;
	}
	

	public boolean isShellEnabled() {
		return shellEnabled;
	}

	public void setShellEnabled(boolean shellEnabled) {
		this.shellEnabled = shellEnabled;
	}

	
	public boolean isShellEnabledForAdmin() {
		return shellEnabledForAdmin;
	}

	public void setShellEnabledForAdmin(boolean shellEnabledForAdmin) {
		this.shellEnabledForAdmin = shellEnabledForAdmin;
	}

	public boolean isSftpEnabled() {
		return sftpEnabled;
	}

	public void setSftpEnabled(boolean sftpEnabled) {
		this.sftpEnabled = sftpEnabled;
	}


	public boolean isScpEnabled() {
		return scpEnabled;
	}

	public void setScpEnabled(boolean scpEnabled) {
		this.scpEnabled = scpEnabled;
	}

	
	public boolean isExecEnabled() {
		return execEnabled;
	}

	public void setExecEnabled(boolean execEnabled) {
		this.execEnabled = execEnabled;
	}

    public boolean isForwardingEnabled() {
        return forwardingEnabled;
    }

    /**
     * used to disable/enable port forwarding
     *
     * @param enabled
     */
    public void setForwardingEnabled(boolean enabled) {
        forwardingEnabled = enabled;
    }

    public boolean isZenvizoAdminEnabled() {
        return zenvizoAdminEnabled;
    }

    public void setZenvizoAdminEnabled(boolean enabled) {
        zenvizoAdminEnabled = enabled;
    }

    public String getLoggerName() {
        return loggerName;
    }

    public void setLoggerName(String v) {
        loggerName = v;
    }

    public String getLoggerDir() {
        return loggerDir;
    }

    public void setLoggerDir(String v) {
        loggerDir = v;
    }

    public String getJeeboxHost() {
        return jeeboxHost;
    }

    public void setJeeboxHost(String s) {
        jeeboxHost = s;
    }

    public int getJeeboxPort() {
        return jeeboxPort;
    }

    public void setJeeboxPort(int i) {
        jeeboxPort = i;
    }

    public String getJeeboxIdentifier() {
        return jeeboxIdentifier;
    }

    public void setJeeboxIdentifier(String s) {
        jeeboxIdentifier = s;
    }

    public String getJeeboxDisplayName() {
        return jeeboxDisplayName;
    }

    public void setJeeboxDisplayName(String s) {
        jeeboxDisplayName = s;
    }

    public boolean isJeeboxClient() {
        return jeeboxClient;
    }

    public void setJeeboxClient(boolean b) {
        jeeboxClient = b;
    }

    public String getJeeboxPrivateKey() {
        return jeeboxPrivateKey;
    }

    public void setJeeboxPrivateKey(String s) {
        jeeboxPrivateKey = s;
    }

    public String getJeeboxPassphrase() {
        return jeeboxPassphrase;
    }

    public void setJeeboxPassphrase(String s) {
        jeeboxPassphrase = s;
    }

    public String getJeeboxProxyHost() {
        return jeeboxProxyHost;
    }

    public void setJeeboxProxyHost(String s) {
        jeeboxProxyHost = s;
    }

    public int getJeeboxProxyPort() {
        return jeeboxProxyPort;
    }

    public void setJeeboxProxyPort(int i) {
        jeeboxProxyPort = i;
    }

    public String getJeeboxProxyType() {
        return jeeboxProxyType;
    }

    public void setJeeboxProxyType(String s) {
        jeeboxProxyType = s;
    }

    public String getJeeboxProxyUser() {
        return jeeboxProxyUser;
    }

    public void setJeeboxProxyUser(String s) {
        jeeboxProxyUser = s;
    }

    public String getJeeboxProxyPassword() {
        return jeeboxProxyPassword;
    }

    public void setJeeboxProxyPassword(String s) {
        jeeboxProxyPassword = s;
    }

    public String getJeeboxUser() {
        return jeeboxUser;
    }

    public void setJeeboxUser(String s) {
        jeeboxUser = s;
    }

    public String getJeeboxHubUser() {
        return jeeboxHubUser;
    }

    public void setJeeboxHubUser(String s) {
        jeeboxHubUser = s;
    }

    public String getJeeboxPassword() {
        return jeeboxPassword;
    }

    public void setJeeboxPassword(String s) {
        jeeboxPassword = s;
    }

    public String getConfigFile() {
        return configFile;
    }

    public void setConfigFile(String s) {
        configFile = s;
    }

    public HashMap<String, Thread> getThreads() {
        return threads;
    }

    public void setThreads(HashMap<String, Thread> h) {
        threads = h;
    }

    public int getJeeboxDebugLevel() {
        return jeeboxDebugLevel;
    }

    public void setJeeboxDebugLevel(int i) {
        jeeboxDebugLevel = i;
    }

    /**
     * Authentication request limit
     */
    public int getMaxAuthRequest() {
        return maxAuthRequest;
    }

    public void setMaxAuthRequest(int i) {
        maxAuthRequest = i;
    }

    public int getAuthTimeout() {
        return authTimeout;
    }

    public void setAuthTimeout(int i) {
        authTimeout = i;
    }

    public int getIdleTimeout() {
        return idleTimeout;
    }

    public void setIdleTimeout(int i) {
        idleTimeout = i;
    }

    public String getAuthClass() {
        return authClass;
    }

    public void setAuthClass(String s) {
        authClass = s;
    }

    public String getOptions() {
        return options;
    }

    // "k1=v1;k2=v2" adds each pair to serverOption, e.g.
    // "zenvizo.nio.client.socket=true;disable-socket-factory=true". Entries without '=' or
    // starting with '=' are skipped, and earlier entries are not cleared.
    public void setOptions(String options) {
        this.options = options;

        if(options != null) {
            try {
                String opt[] = StringUtility.toArray(options,";",true);

                for(int i = 0; i<opt.length; i++) {
                    int eq = opt[i].indexOf('=');

                    if(eq > 0) {
                        serverOption.put(opt[i].substring(0,eq),opt[i].substring(eq+1));
                    }
                }
            }
            catch(Exception e) {}
        }
    }

    public Properties getServerOptions() {
        return serverOption;
    }

    // Connects to this server's own port and reports the first line it sends, the SSH banner; on
    // any connection error only the exception text is returned. The report then lists enabled
    // services, IP lists and, in internal mode, defined and connected clients.
    public String getServerStatus() {
        StringBuilder sb = new StringBuilder();
        Socket socket = null;

        try {
            socket = new Socket("localhost", port);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            String s = in.readLine();

            if(s != null) {
                s = s.trim();
            }

            in.close();

            sb.append("SSH server (port ").append(port);

            // A bindAddress of "*" is treated like no binding and is not shown.
            if(!StringUtility.isEmpty(bindAddress) && !"*".equals(bindAddress)) {
                sb.append(" (bound on ").append(bindAddress);
            }

            sb.append(") response : [" + s + "]\n");
        }
        catch(Exception e) {
            sb.append("Error connecting to SSH server (port ").append(port).append(") : [" + e.toString() + "]\n");
            return(e.toString());
        }
        finally {
            try {
                if(socket != null) {
                    socket.close();
                }
            }
            catch(Exception innerEx) {}
        }

        sb.append("Enabled services :");

        if(shellEnabled) {
            sb.append(" shell");
        }

        if(sftpEnabled) {
            sb.append(" sftp");
        }

        if(scpEnabled) {
            sb.append(" scp");
        }

        if(execEnabled) {
            sb.append(" exec");
        }

        if(forwardingEnabled) {
            sb.append(" tcp-fwd");
        }

        if(zenvizoAdminEnabled) {
            sb.append(" jbadm");
        }

        if(shellEnabledForAdmin) {
            sb.append(" adm-shell");
        }

        sb.append("\n");

        if(useWhiteList) {
            sb.append("\nAccepted IP addresses : ").append(whitelistFilter.getAcceptedIpAddress(80,24)).append("\n");
        }

        if(useBlackList) {
            String s = getBannedIpAddress(80,22);

            if(!StringUtility.isEmpty(s)) {
                sb.append("\nBanned IP addresses : (").append(blacklistFilter.getBannedIpAddresses().size()).append(")\n")
                        .append(s).append("\n");
            }
        }

        sb.append("\nJeebox Clients :");

        if(external) {
            sb.append(getConnectedUsers()).append("\n");
        }
        else {
            sb.append("\n");

            CustomerDomain domain = Manager.getInstance().getDomainManager().getCustomerDomain("default");

            if(domain != null && domain.getSshDomainProxy() != null) {
                sb.append("  Clients définis :\n");

                // The first pass measures the widest "  NN. name" label so the second pass, sorted
                // by lowercase "group:name", pads every label to the same column.
                int maxlength = 0;

                TreeMap<String, SshDomainProxy> map = new TreeMap<String, SshDomainProxy>();

                for(int i = 0; i<domain.getSshDomainProxy().length; i++) {
                    String num = "" + (i+1);

                    if(num.length() < 2) {
                        num = " " + num;
                    }

                    String s = "  " + num + ". " + domain.getSshDomainProxy()[i].getName();

                    if(s.length() > maxlength) {
                        maxlength = s.length();
                    }

                    String n = domain.getSshDomainProxy()[i].getName();

                    if(!StringUtility.isEmpty(domain.getSshDomainProxy()[i].getGroup())) {
                        n = domain.getSshDomainProxy()[i].getGroup() + ":" + n;
                    }

                    map.put(n.toLowerCase(),domain.getSshDomainProxy()[i]);
                }

                String format = "%-" + maxlength + "s";
                SshUser u;
                // now − 600,000 ms; a client with a recorded connection after that moment counts
                // as connected even when its proxy says otherwise.
                long tenMinutesAgo = System.currentTimeMillis() - (10 * 60 * 1000);

                int idx = 1;

                for(String name : map.keySet()) {
                    SshDomainProxy sdp = map.get(name);
                    String num = "" + idx;

                    if(num.length() < 2) {
                        num = " " + num;
                    }

                    String s = "  " + num + ". " + sdp.getName();

                    String x = StringFormatter.printf(s,format);
                    sb.append(x);

                    boolean connected = sdp.isConnected();

                    if(!connected) {
                        try {
                            // Keyed by host alone, this lookup only finds entries whose user part
                            // is empty, i.e. those of the plain technical accounts.
                            u = connectedUsers.get(sdp.getHost());

                            if(u != null && u.getLastConnectedTime() > 0 && u.getLastConnectedTime() > tenMinutesAgo) {
                                connected = true;
                            }
                        }
                        catch(Exception e) {}
                    }

                    String grp = "";

                    if(!StringUtility.isEmpty(sdp.getGroup())) {
                        grp = " (" + sdp.getGroup() + ")";
                    }

                    sb.append(" ").append(sdp.isEnabled() ? "on " : "off").append(" ").append(" ").append(connected ? "cnx" : "dis").append(" ").append(sdp.getHost()).append(grp).append(
                            "\n");

                    idx++;
                }
            }

            int idx = 1;
            String ip;

            sb.append("\n  Clients connectés :\n");

            // Each key is the normalised user plus IP; every entry is listed with its local and
            // remote forwards and its domain-proxy details.
            for(Iterator<String> it = connectedUsers.keySet().iterator(); it.hasNext(); ) {
                ip = it.next();

                SshUser u = connectedUsers.get(ip);

                if(u == null) {
                    continue;
                }

                sb.append("  ").append(idx++).append(". ").append(ip).append(" : ").append(
                        u.toString()).append("\n");

                for(int i = 0; i<u.getFwd().size(); i++) {
                    sb.append("     L-fwd: ").append(u.getFwd().get(i)).append("\n");
                }

                for(int i = 0; i<u.getFwdRemote().size(); i++) {
                    sb.append("     R-fwd: ").append(u.getFwdRemote().get(i)).append("\n");
                }

                SshDomainProxy dp, sdp;

                dp = Manager.getInstance().getDomainManager().getSshDomainProxyByName(null,u.getName());
                sdp = Manager.getInstance().getDomainManager().getSshDomainProxyByJeeboxClient(ip,u.getName());

                if(dp != null) {
                    if(dp.getSshTunnel() != null) {
                        sb.append("    ssh-tun: ").append(
                                dp.getSshTunnel().toString()).append("\n");
                    }

                    for(int i = 0; i<dp.getDomainTcpForwarding().length; i++) {
                        sb.append("    ").append(dp.getDomainTcpForwarding()[i].toString()).append("\n");
                    }

                    if(sdp != null && !StringUtility.isEmpty(sdp.getGroup())) {
                        sb.append("     groupe ").append(sdp.getGroup()).append("\n");
                    }
                }
                else if(sdp != null) {
                    if(!StringUtility.isEmpty(sdp.getGroup())) {
                        sb.append("     groupe ").append(sdp.getGroup()).append("\n");
                    }
                }
                else {
                    sb.append("\n");
                }
            }
        }

        return(sb.toString());
    }

    // Lists the method names an admin client may call; the toggles name the opposite of the
    // current state, e.g. "disableSftp" while SFTP is on.
    public String getServerSupportedCommand() {
        StringBuilder sb = new StringBuilder("getServerLogList,getServerParameters");
        sb.append(",getConnectedUsers,notifyDisconnectedUsers,reloadUsers");

        if(useBlackList) {
            sb.append(",getBannedIpAddress");
        }

        if(useWhiteList) {
            sb.append(",reloadWhiteList");
        }

        sb.append(",").append((log4j.getLevel() == Level.DEBUG ? "disableLog4jDebug" : "enableLog4jDebug"));
        sb.append(",").append((isSftpEnabled() ? "disableSftp" : "enableSftp"));
        sb.append(",").append((isForwardingEnabled() ? "disableForwarding" : "enableForwarding"));

        return(sb.toString());
    }

    public String getServerLogList() {
        return(DirUtility.getLog4jFileList(log4j,4));
    }

    // Dumps every bean property of this server as "name = value" lines, in map order.
    public String getServerParameters() {
        StringBuilder sb = new StringBuilder("Server parameters :\n\n");
        Map<String, String> tm;
        String k;

        try {
            tm = BeanProperties.getBeanProperties(this);

            for(Iterator it = tm.keySet().iterator(); it.hasNext(); ) {
                k = (String) it.next();
                sb.append(k).append(" = ").append(tm.get(k)).append("\n");
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return(sb.toString());
    }

    public void reloadWhiteList() {
        whitelistFilter.load();
    }

    // Internal mode only: reloads the application principals, then rebuilds the white list, which
    // depends on users' "ipaddr=" parameters.
    public void reloadUsers() {
        if(!SshServer.external) {
            Manager.getInstance().reloadPrincipals();
            reloadWhiteList();
        }
    }

    public Level getLog4jLevel() {
        return(log4j.getLevel());
    }

    public void disableLog4jDebug() {
        try {
            log4j.setLevel(Level.INFO);
            log4j.info("SshServer: log4j level set to INFO");
            System.err.println("SshServer: log4j level set to INFO");
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void enableLog4jDebug() {
        try {
            log4j.setLevel(Level.DEBUG);
            log4j.info("SshServer: log4j level set to DEBUG");
            System.err.println("SshServer: log4j level set to DEBUG");
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    // The subsystem list changes before the flag; existing SFTP channels keep running and only new
    // requests are refused.
    public void disableSftp() {
        if(isSftpEnabled()) {
            sftpSubsystem(false);
            setSftpEnabled(false);
            log4j.info("sftp subsystem is now disabled");
        }
        else {
            log4j.info("sftp subsystem is already disabled");
        }
    }

    public void enableSftp() {
        if(!isSftpEnabled()) {
            sftpSubsystem(true);
            setSftpEnabled(true);
            log4j.info("sftp subsystem is now enabled");
        }
        else {
            log4j.info("sftp subsystem is already enabled");
        }
    }

    // Only the flag changes; the forwarding filter reads it for each new request, and existing
    // forwards stay open.
    public void disableForwarding() {
        if(isForwardingEnabled()) {
            setForwardingEnabled(false);
            log4j.info("forwarding subsystem is now disabled");
        }
        else {
            log4j.info("forwarding subsystem is already disabled");
        }
    }

    public void enableForwarding() {
        if(!isForwardingEnabled()) {
            setForwardingEnabled(true);
            log4j.info("forwarding subsystem is now enabled");
        }
        else {
            log4j.info("forwarding subsystem is already enabled");
        }
    }

    // Runs one notification pass synchronously on the caller's thread instead of waiting for the
    // timer.
    public void notifyDisconnectedUsers() {
        new DisconnectNotification().run();
    }

    public File getHomeDirectory() {
        return homeDirectory;
    }


    // The name may be "domain<TAB>client", e.g. "dom1\tc1" gives domain "dom1" and client "c1"; a
    // bare name passes a null domain to the domain manager, and a leading tab keeps the whole
    // string as the name.
    public String restartJeeboxClient(String jeeboxName) {
        if(external) {
            return("ERR");
        }

        String customerDomain = null;
        int dot = jeeboxName.indexOf('\t');

        if(dot > 0) {
            customerDomain = jeeboxName.substring(0,dot);
            jeeboxName = jeeboxName.substring(dot+1);
        }

        SshDomainProxy dp = Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);

        if(dp == null) {
            return("ERR : jeebox client " + jeeboxName + " not found");
        }

        return(Manager.getInstance().getDomainManager().restartJeeboxClient(dp));
    }


    // Same name parsing as restartJeeboxClient; the shutdown itself is left to the domain manager.
    public String shutdownJeeboxClient(String jeeboxName) {
        if(external) {
            return("ERR");
        }

        String customerDomain = null;
        int dot = jeeboxName.indexOf('\t');

        if(dot > 0) {
            customerDomain = jeeboxName.substring(0,dot);
            jeeboxName = jeeboxName.substring(dot+1);
        }

        SshDomainProxy dp = Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);

        if(dp == null) {
            return("ERR : jeebox client " + jeeboxName + " not found");
        }

        return(Manager.getInstance().getDomainManager().shutdownJeeboxClient(dp));
    }

    // Besides a missing client, a client marked disableUpdate is refused before any update starts.
    public String updateJeeboxClientLibraries(String jeeboxName) {
        if(external) {
            return("ERR");
        }

        String customerDomain = null;
        int dot = jeeboxName.indexOf('\t');

        if(dot > 0) {
            customerDomain = jeeboxName.substring(0,dot);
            jeeboxName = jeeboxName.substring(dot+1);
        }

        SshDomainProxy dp = Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);

        if(dp == null) {
            return("ERR : jeebox client " + jeeboxName + " not found");
        }

        if(dp.isDisableUpdate()) {
             return("ERR : jeebox client " + jeeboxName + " disabled update");
        }

        return(Manager.getInstance().getDomainManager().updateJeeboxClientLibraries(dp));
    }


    // Returns null in external mode or when no client matches; otherwise the domain manager
    // supplies the named log file.
    public String getJeeboxClientLog(String jeeboxName, String filename) {
        if(external) {
            return(null);
        }

        String customerDomain = null;
        int dot = jeeboxName.indexOf('\t');

        if(dot > 0) {
            customerDomain = jeeboxName.substring(0,dot);
            jeeboxName = jeeboxName.substring(dot+1);
        }

        SshDomainProxy dp = Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);

        if(dp != null) {
            return(Manager.getInstance().getDomainManager().getJeeboxClientLog(dp,filename));
        }

        return null;
    }


    // Same lookup pattern; the path is resolved by the domain manager on the client side.
    public String getJeeboxClientFile(String jeeboxName, String path) {
        if(external) {
            return(null);
        }

        String customerDomain = null;
        int dot = jeeboxName.indexOf('\t');

        if(dot > 0) {
            customerDomain = jeeboxName.substring(0,dot);
            jeeboxName = jeeboxName.substring(dot+1);
        }

        SshDomainProxy dp = Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);

        if(dp != null) {
            return(Manager.getInstance().getDomainManager().getJeeboxClientFile(dp,path));
        }

        return null;
    }


    // path and remotePath are handed unchanged to the domain manager for the upload; null means
    // external mode or an unknown client.
    public String putJeeboxClientFile(String jeeboxName, String path, String remotePath) {
        if(external) {
            return(null);
        }

        String customerDomain = null;
        int dot = jeeboxName.indexOf('\t');

        if(dot > 0) {
            customerDomain = jeeboxName.substring(0,dot);
            jeeboxName = jeeboxName.substring(dot+1);
        }

        SshDomainProxy dp = Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);

        if(dp != null) {
            return(Manager.getInstance().getDomainManager().putJeeboxClientFile(dp,path,remotePath));
        }

        return null;
    }


    // Null means external mode or an unknown client, not an empty list.
    public String getJeeboxClientLogList(String jeeboxName) {
        if(external) {
            return(null);
        }

        String customerDomain = null;
        int dot = jeeboxName.indexOf('\t');

        if(dot > 0) {
            customerDomain = jeeboxName.substring(0,dot);
            jeeboxName = jeeboxName.substring(dot+1);
        }

        SshDomainProxy dp = Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);

        if(dp != null) {
            return Manager.getInstance().getDomainManager().getJeeboxClientLogList(dp);
        }

        return null;
    }


    // Same name parsing; the info text comes from the domain manager.
    public String getJeeboxClientInfo(String jeeboxName) {
        if(external) {
            return(null);
        }

        String customerDomain = null;
        int dot = jeeboxName.indexOf('\t');

        if(dot > 0) {
            customerDomain = jeeboxName.substring(0,dot);
            jeeboxName = jeeboxName.substring(dot+1);
        }

        SshDomainProxy dp = Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);

        if(dp != null) {
            return Manager.getInstance().getDomainManager().getJeeboxClientInfo(dp);
        }

        return null;
    }

	// ======================= JEEBOX CLIENT SETTINGS =============================

	@Override
	public Properties getJeeboxClientProperties(String jeeboxName)
	{
		// Returns the client definition as properties via BeanProperties, or null in external mode
		// or when no client matches.
		if(external)
			return null; // not supported

		String customerDomain=null;
		int dot=jeeboxName.indexOf('\t');
		if(dot>0)
		{
			customerDomain=jeeboxName.substring(0,dot);
			jeeboxName=jeeboxName.substring(dot+1);
		}

		SshDomainProxy sdp=Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);
		if(sdp==null)
			return null;

		return BeanProperties.getProperties(sdp,false);
	}

	@Override
	public String executeJeeboxClientCommand(String jeeboxName,String cmd)
	{
		if(external)
			return "ERR";

		String customerDomain=null;
		int dot=jeeboxName.indexOf('\t');
		if(dot>0)
		{
			customerDomain=jeeboxName.substring(0,dot);
			jeeboxName=jeeboxName.substring(dot+1);
		}

		SshDomainProxy dp=Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);
		if(dp==null)
			return "ERR : jeebox client "+jeeboxName+" not found";

		// "edit" returns the stored definition and "jbxupd:<xml>" replaces it (7 is the prefix
		// length); any other command is sent to the client itself.
		if("edit".equals(cmd))
			return Manager.getInstance().getDomainManager().getSshDomainProxyDefinition(customerDomain,jeeboxName);
		else if(cmd.startsWith("jbxupd:"))
		{
			String xml=cmd.substring(7);
			return Manager.getInstance().getDomainManager().setSshDomainProxyDefinition(customerDomain,jeeboxName,xml);
		}

		return Manager.getInstance().getDomainManager().executeJeeboxClientCommand(dp,cmd);
	}

	@Override
	public String getJeeboxClientThreads(String jeeboxName)
	{
		if(external)
			return "ERR";

		String customerDomain=null;
		int dot=jeeboxName.indexOf('\t');
		if(dot>0)
		{
			customerDomain=jeeboxName.substring(0,dot);
			jeeboxName=jeeboxName.substring(dot+1);
		}

		// Sends the command "list-threads" to the client.
		SshDomainProxy dp=Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);
		if(dp==null)
			return "ERR : jeebox client "+jeeboxName+" not found";

		return Manager.getInstance().getDomainManager().executeJeeboxClientCommand(dp,"list-threads");
	}

	@Override
	public String getJeeboxClientNumberOfMailToSend(String jeeboxName)
	{
		// "MTA" is the default thread name used by the one-argument form.
		return getJeeboxClientNumberOfMailToSend(jeeboxName,"MTA");
	}

	@Override
	public String getJeeboxClientNumberOfMailToSend(String jeeboxName,String threadName)
	{
		if(external)
			return "ERR";

		String customerDomain=null;
		int dot=jeeboxName.indexOf('\t');
		if(dot>0)
		{
			customerDomain=jeeboxName.substring(0,dot);
			jeeboxName=jeeboxName.substring(dot+1);
		}

		SshDomainProxy dp=Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);
		if(dp==null)
			return "ERR : jeebox client "+jeeboxName+" not found";

		// Sends "gnomts:" plus the thread name to the client.
		return Manager.getInstance().getDomainManager().executeJeeboxClientCommand(dp,"gnomts:"+threadName);
	}

	@Override
	public String getJeeboxClientMailToSend(String jeeboxName,String threadName)
	{
		if(external)
			return "ERR";

		String customerDomain=null;
		int dot=jeeboxName.indexOf('\t');
		if(dot>0)
		{
			customerDomain=jeeboxName.substring(0,dot);
			jeeboxName=jeeboxName.substring(dot+1);
		}

		SshDomainProxy dp=Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);
		if(dp==null)
			return "ERR : jeebox client "+jeeboxName+" not found";

		// Sends "gpm:" plus the thread name to the client.
		return Manager.getInstance().getDomainManager().executeJeeboxClientCommand(dp,"gpm:"+threadName);
	}

	@Override
	public String resetJeeboxClientAllScheduledDeliveryTime(String jeeboxName)
	{
		// Uses the default thread "MTA".
		return resetJeeboxClientAllScheduledDeliveryTime(jeeboxName,"MTA");
	}

	@Override
	public String resetJeeboxClientAllScheduledDeliveryTime(String jeeboxName,String threadName)
	{
		if(external)
			return "ERR";

		String customerDomain=null;
		int dot=jeeboxName.indexOf('\t');
		if(dot>0)
		{
			customerDomain=jeeboxName.substring(0,dot);
			jeeboxName=jeeboxName.substring(dot+1);
		}

		SshDomainProxy dp=Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);
		if(dp==null)
			return "ERR : jeebox client "+jeeboxName+" not found";

		// Sends "rasdt:" plus the thread name to the client.
		return Manager.getInstance().getDomainManager().executeJeeboxClientCommand(dp,"rasdt:"+threadName);
	}

	@Override
	public String createJeeboxClientMtaCtrlFiles(String jeeboxName,String threadName)
	{
		if(external)
			return "ERR";

		String customerDomain=null;
		int dot=jeeboxName.indexOf('\t');
		if(dot>0)
		{
			customerDomain=jeeboxName.substring(0,dot);
			jeeboxName=jeeboxName.substring(dot+1);
		}

		SshDomainProxy dp=Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);
		if(dp==null)
			return "ERR : jeebox client "+jeeboxName+" not found";

		// Sends "mkctrl:" plus the thread name to the client.
		return Manager.getInstance().getDomainManager().executeJeeboxClientCommand(dp,"mkctrl:"+threadName);
	}

	@Override
	public String getJeeboxClientThreadsSC(String jeeboxName,String threadName)
	{
		if(external)
			return "ERR";

		String customerDomain=null;
		int dot=jeeboxName.indexOf('\t');
		if(dot>0)
		{
			customerDomain=jeeboxName.substring(0,dot);
			jeeboxName=jeeboxName.substring(dot+1);
		}

		SshDomainProxy dp=Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);
		if(dp==null)
			return "ERR : jeebox client "+jeeboxName+" not found";

		// Sends "getssc:" plus the thread name to the client.
		return Manager.getInstance().getDomainManager().executeJeeboxClientCommand(dp,"getssc:"+threadName);
	}

	@Override
	public String executeJeeboxClientThreadsSC(String jeeboxName,String threadName,String cmd)
	{
		if(external)
			return "ERR";

		String customerDomain=null;
		int dot=jeeboxName.indexOf('\t');
		if(dot>0)
		{
			customerDomain=jeeboxName.substring(0,dot);
			jeeboxName=jeeboxName.substring(dot+1);
		}

		SshDomainProxy dp=Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);
		if(dp==null)
			return "ERR : jeebox client "+jeeboxName+" not found";

		// Sends "execssc:<thread>:<cmd>"; cmd is passed through unchanged.
		return Manager.getInstance().getDomainManager().executeJeeboxClientCommand(dp,"execssc:"+threadName+":"+cmd);
	}

	@Override
	public String[] getJeeboxClients()
	{
		// Names use the tab form the other methods parse: domain "dom1", client "c1" and group "g"
		// give "dom1\tc1:g", while clients of the "default" domain carry no prefix.
		if(external)
			return new String[0];

		ArrayList<String> l=new ArrayList<String>();
		CustomerDomain[] cd=Manager.getInstance().getDomainManager().getCustomerDomain();
		if(cd!=null)
		{
			for(int i=0;i<cd.length;i++)
			{
				String cdn=cd[i].getName();
				if("default".equals(cdn))
					cdn="";
				else
					cdn+="\t";
				SshDomainProxy[] dp=cd[i].getSshDomainProxy();
				if(dp!=null)
				{
					for(int j=0;j<dp.length;j++)
					{
						if(StringUtility.isEmpty(dp[j].getGroup()))
							l.add(cdn+dp[j].getName());
						else
							l.add(cdn+dp[j].getName()+":"+dp[j].getGroup());
					}
				}
			}
		}
		return l.toArray(new String[l.size()]);
	}

	@Override
	public String restartSshDomainProxyTunnel(String jeeboxName)
	{
		if(external)
			return "ERR";

		String customerDomain=null;
		int dot=jeeboxName.indexOf('\t');
		if(dot>0)
		{
			customerDomain=jeeboxName.substring(0,dot);
			jeeboxName=jeeboxName.substring(dot+1);
		}

		SshDomainProxy dp=Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);
		if(dp==null)
			return "ERR : jeebox client "+jeeboxName+" not found";

		// The domain manager restarts that client's SSH tunnel and returns its status text.
		return Manager.getInstance().getDomainManager().restartSshTunnel(dp);
	}

	@Override
	public String[] listJeeboxClientResponse(String jeeboxName)
	{
		if(external)
			return null;

		String customerDomain=null;
		int dot=jeeboxName.indexOf('\t');
		if(dot>0)
		{
			customerDomain=jeeboxName.substring(0,dot);
			jeeboxName=jeeboxName.substring(dot+1);
		}

		SshDomainProxy dp=Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);
		if(dp==null)
			return null;

		// Null means external mode or an unknown client.
		return Manager.getInstance().getDomainManager().listJeeboxClientResponse(dp);
	}

	@Override
	public String getJeeboxClientResponse(String jeeboxName,String name)
	{
		if(external)
			return "ERR";

		String customerDomain=null;
		int dot=jeeboxName.indexOf('\t');
		if(dot>0)
		{
			customerDomain=jeeboxName.substring(0,dot);
			jeeboxName=jeeboxName.substring(dot+1);
		}

		SshDomainProxy dp=Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);
		if(dp==null)
			return "ERR : jeebox client "+jeeboxName+" not found";

		// Same lookup; name selects which response the domain manager returns.
		return Manager.getInstance().getDomainManager().getJeeboxClientResponse(dp,name);
	}

	@Override
	public Object getJeeboxClient(String jeeboxName)
	{
		if(external)
			return "ERR";

		String customerDomain=null;
		int dot=jeeboxName.indexOf('\t');
		if(dot>0)
		{
			customerDomain=jeeboxName.substring(0,dot);
			jeeboxName=jeeboxName.substring(dot+1);
		}

		// In external mode the string "ERR" is returned instead of a domain proxy, so callers must
		// check the type.
		return Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);
	}

	@Override
	public void setJeeboxClient(String customerDomain,Object object)
	{
		// An existing client of that name is replaced, otherwise the client is added. The white
		// list is reloaded because the host may have changed, and a replaced client that is
		// connected is restarted to pick up the new definition.
		if(external)
			return;

		SshDomainProxy sdp=(SshDomainProxy)object;
		SshDomainProxy osdp=Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,sdp.getName());

		SshDomainProxy newsdp=null;
		if(osdp!=null)
			newsdp=Manager.getInstance().getDomainManager().setSshDomainProxy(customerDomain,sdp);
		else
			Manager.getInstance().getDomainManager().addSshDomainProxy(customerDomain,sdp);

		// refresh the white list
		reloadWhiteList();

		if(newsdp!=null)
		{
			if(newsdp.isConnected())
				Manager.getInstance().getDomainManager().restartJeeboxClient(newsdp);
		}
	}

	@Override
	public void removeJeeboxClient(String jeeboxName)
	{
		// The white list is reloaded even when no client matched, which is harmless and keeps it
		// current.
		if(external)
			return;

		String customerDomain=null;
		int dot=jeeboxName.indexOf('\t');
		if(dot>0)
		{
			customerDomain=jeeboxName.substring(0,dot);
			jeeboxName=jeeboxName.substring(dot+1);
		}

		SshDomainProxy sdp=Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);
		if(sdp!=null)
			Manager.getInstance().getDomainManager().removeSshDomainProxy(customerDomain,sdp);
		
		// refresh the white list
		reloadWhiteList();
	}

	@Override
	public String cloneJeeboxClient(String orig,String dest,Properties p)
	{
		// Clones a client under a new name and overrides host, email and description from p when
		// non-empty. A home directory under the standard SSHD root is renamed, e.g.
		// "${zenvizo.home}${/}SSHD${/}c1" becomes "...${/}c2"; any other home stays shared with
		// the original.
		if(external)
			return null; // not supported

		try
		{
			String customerDomain=null;
			int dot=orig.indexOf('\t');
			if(dot>0)
			{
				customerDomain=orig.substring(0,dot);
				orig=orig.substring(dot+1);
			}

			SshDomainProxy osdp=Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,orig);
			if(osdp==null)
				return "ERR "+orig+" : Jeebox Client inconnu";

			SshDomainProxy sdp=(SshDomainProxy)osdp.clone();
			sdp.setName(dest);
			if(!StringUtility.isEmpty(p.getProperty("host")))
				sdp.setHost(p.getProperty("host"));
			if(!StringUtility.isEmpty(p.getProperty("email")))
				sdp.setEmail(p.getProperty("email"));
			if(!StringUtility.isEmpty(p.getProperty("description")))
				sdp.setDescription(p.getProperty("description"));

			if(sdp.getHomeDirectory()!=null && sdp.getHomeDirectory().startsWith("${zenvizo.home}${/}SSHD${/}"))
				sdp.setHomeDirectory("${zenvizo.home}${/}SSHD${/}"+dest);
			Manager.getInstance().getDomainManager().addSshDomainProxy(customerDomain,sdp);
			return "OK";
		}
		catch(Exception e)
		{
			return "ERR "+e.toString();
		}
	}


	// ======================= SSH TUNNEL ======================

	@Override
	public JBSshTunnel getJbSshTunnel()
	{
		return jbSshTunnel;
	}

	// Tells the hub to stop the domain proxy, then disconnects; called by the shutdown hook.
	private void stopSshTunnel()
	{
		log4j.info("stopSshTunnel "+jeeboxHost+":"+jeeboxPort);
		try
		{
			jbSshTunnel.execute("stop-ssh-domain-proxy");
			jbSshTunnel.disconnect();
		}
		catch(Exception e)
		{
			log4j.error("error stopping ssh-tunnel "+jeeboxHost+":"+jeeboxPort,e);
		}
	}

	// Stops every proxy in every list, including per-IP lists, but leaves the map entries in
	// place; the first exception ends the loop silently.
	private void stopProxies()
	{
		try
		{
			Iterator<String> it=proxies.keySet().iterator();
			while(it.hasNext())
			{
				String key=it.next();
				for(int i=0;i<proxies.get(key).size();i++)
				{
					log4j.warn("stopping proxy "+key);
					proxies.get(key).get(i).stopServer();
				}
			}
		}
		catch(Exception e)
		{
		}
	}

	// Uses InetAddress.toString, which is "host/literal" or "/literal" when no host name is known.
	String ip2String(InetAddress address)
	{
		return ip2String(address.toString());
	}

	String ip2String(String ipAddr)
	{
		// /ipAddr:port or /ipv6:port
		if(ipAddr.startsWith("/"))
			ipAddr=ipAddr.substring(1);

		int sep=ipAddr.indexOf(':');
		if(sep>0)
		{
			if(sep==ipAddr.length())
				ipAddr=ipAddr.substring(0,sep); // ipv6:
			else
			{
				if(ipAddr.indexOf(':',sep+1)==-1)
					ipAddr=ipAddr.substring(0,sep); // ipv4:port
				//else : ipv6:port -> don't cut !
			}
		}

		return ipAddr;
	}

	// =============================== connected user management facilities

	@Override
	public HashMap<String,SshUser> getConnectedUsers()
	{
		return connectedUsers;
	}

	// Builds the user part of connectedUsers keys: "" for null and for the plain technical
	// accounts, otherwise "name@". A technical prefix is removed and the rest decrypted; a result
	// starting with "JBX" supplies the name, and on failure the original name is kept, so "user1"
	// gives "user1@".
	private String normalizeUsername(String username)
	{
		// the plain technical accounts (sshd-tun-admin, async-jbx-cli) are not tracked by username
		if(username!=null && !"sshd-tun-admin".equals(username) && !"async-jbx-cli".equals(username))
		{
			try
			{
				String u=username;
				
				if(u.startsWith("sshd-tun-admin:"))
					u=u.substring("sshd-tun-admin".length()+1);
				else if(u.startsWith("async-jbx-cli:"))
					u=u.substring("async-jbx-cli".length()+1);
				
				String n=zenvizo.util.Cipher.decrypt("JBX", u);
				if(n.startsWith("JBX"))
					username=n.substring(3);
			}
			catch(Exception e)
			{
			}
			return username+"@";
		}
		
		return "";
	}

	// Only domain-proxy sources are tracked. The first connection creates an SshUser with the
	// proxy's home directory and takes over the key stored by public-key auth under "ip:username"
	// (raw name, not normalised); later connections only call connect(). Entries are never
	// removed, only marked.
	@Override
	public void userConnect(String ipaddr,String username,Object source)
	{
		if(!(source instanceof SshDomainProxy))
			return;
		
		SshDomainProxy sdp=(SshDomainProxy)source;

		// connected user can be an sshd-tun-admin or direct connexion to sshd via CustomerProxyDomain -> normalizeUsername required
		String identifier=normalizeUsername(username);

		SshUser u=connectedUsers.get(identifier+ipaddr);
		if(u==null)
		{
			u=new SshUser(username,sdp.getName());
			u.setHomeDirectory(sdp.getHomeDirectory());

			String kk=knownKeys.remove(ipaddr+":"+username);
			if(kk!=null)
				u.setKnownKey(kk);

			// stored under the normalized username and the ip address
			connectedUsers.put(identifier+ipaddr,u);
		}
		else
			u.connect();
	}

	// Marks the entry disconnected when one exists for this name and IP; unknown pairs are
	// ignored.
	@Override
	public void userDisconnect(String ipaddr,String username)
	{
		// connected user can be an sshd-tun-admin or direct connexion to sshd via CustomerProxyDomain -> normalizeUsername required
		String identifier=normalizeUsername(username);
		
		SshUser u=connectedUsers.get(identifier+ipaddr);
		if(u!=null)
			u.disconnect();
	}

	

	// Always returns null here.
	public String setServerCommand(String command, String parameter) {
		return null;
	}



	// Empty hook; the tunnel code calls it after a "SWITCH-ASYNC" reply.
	protected void switchToAsyncJeeboxClient() {
	}

	// Internal mode only. ipaddr loses anything after its first ':', then the user is found as in
	// userConnect. keep-alive "OK" stamps the time and other values keep the first error; mail
	// counts; add-fwd entries are not duplicated; del-fwd "8080" removes the first entry starting
	// "8080:"; file checksums are recorded and compared at end-exec-on-cnx.
	public void notifyOperation(String ipaddr, String username, String operation, String parameters) {
		if (!"keep-alive".equals(operation))
			log4j.debug("notifyOperation("+ipaddr+", "+username+", "+operation+", "+parameters+")");
		if (external || operation == null)
			return;
		try {
			int sep = ipaddr.indexOf(':'); // remove port
			if (sep > 0)
				ipaddr = ipaddr.substring(0, sep);
			
			String identifier = normalizeUsername(username);
			SshUser u = connectedUsers.get(identifier+ipaddr);
			if (u == null) {
				log4j.debug("SshUser not found ["+identifier+ipaddr+"]");
				return;
			}
			if ("keep-alive".equals(operation)) {
				if ("OK".equals(parameters))
					u.setLastConnectedTime (System.currentTimeMillis());
				else if (u.getError() == null)
					u.setError(parameters);
			}
			else if ("mail".equals(operation)) {
				u.setNbMail (u.getNbMail()+1);
			}
			else if ("add-fwd".equals(operation)) {
				boolean found = false;
				for (int i=0;i<u.getFwd().size(); i++)
					if (u.getFwd().get(i).equals(parameters)) {
						found = true;
						break;
					}
				if (!found)
					u.getFwd().add (parameters);
			}
			else if ("add-fwd-remote".equals(operation)) {
				boolean found = false;
				for (int i=0;i<u.getFwdRemote().size(); i++)
					if (u.getFwdRemote().get(i).equals(parameters)) {
						found = true;
						break;
					}
				if (!found)
					u.getFwdRemote().add (parameters);
			}
			else if ("del-fwd".equals(operation)) {
				for (int i=0;i<u.getFwd().size(); i++)
					if (u.getFwd().get(i).startsWith(parameters+":")) {
						u.getFwd().remove(i);
						break;
					}
			}
			else if ("del-fwd-remote".equals(operation)) {
				for (int i=0;i<u.getFwdRemote().size(); i++)
					if (u.getFwdRemote().get(i).startsWith(parameters+":")) {
						u.getFwdRemote().remove(i);
						break;
					}
			}
			// jeebox-client updater - check admin EXEC commands : "file-md5sum" + "end-exec-on-cnx"
			else if (operation.startsWith("EXEC:")) {
				String cmd = operation.substring(5);
				if (cmd.startsWith("file-md5sum:")) {
					String filename = cmd.substring(12);
					// A reply "OK <md5>" stores the checksum under the file name; any other reply
					// records nothing.
					if (parameters.startsWith("OK ")) {
						u.getOncnx().put(filename, parameters.substring(3));
					}
				}
			}
			else if ("end-exec-on-cnx".equals(operation)) {
				SshDomainProxy dp = Manager.getInstance().getDomainManager().getSshDomainProxyByName(null, u.getDomainProxy());
				if (dp != null && dp.isAutoUpdateOnConnect() && ! dp.isDisableUpdate()) {
					boolean needUpdate = false;
					Iterator<String> it = u.getOncnx().keySet().iterator();
					while (it.hasNext()) {
						String filename = it.next();
						String md5 = u.getOncnx().get(filename);
						String mymd5 = null;
						// The file name is expanded locally; a file missing on this side is not
						// compared and cannot trigger an update.
						File lib = new File(StringUtility.parseSystemProperty(filename));
						if (lib.exists()) {
							mymd5 = MD5Sum.getFileMD5Sum(lib);
							if (!mymd5.equals(md5)) {
								needUpdate = true;
								log4j.warn ("jeebox-client "+u.getDomainProxy()+" ("+ipaddr+") need to be updated");
							}
						}
					}
					// One mismatching file is enough to run updateJeeboxClientLibraries for the
					// whole client.
					if (needUpdate) {
						updateJeeboxClientLibraries(u.getDomainProxy());
					}
				}
				else if (dp == null)
					log4j.warn ("SshDomainProxy not found for jeebox-client "+u.getDomainProxy());
			}
		}
		catch (Exception e) {
			log4j.error("error notifyOperation("+ipaddr+", "+username+", "+operation+", "+parameters+")", e);
		}
	}


	private boolean isAjbxClient(String ipaddr) {
		if (external)
			return false;
		try {
			SshDomainProxy sdp = Manager.getInstance().getDomainManager().getSshDomainProxyByJeeboxClient(ipaddr, "*");
			if (sdp != null && sdp.isAjbxClient())
				return true;
		}
		catch (Exception ign) {
		}
		return false;
	}



	// For each enabled, disconnected client with an email address, the warning delay defaults to
	// ONE_DAY or comes from its notificationDelay. A client never seen since startup qualifies
	// once the server has run longer than that delay; a seen one once it has been disconnected
	// longer. checkNotify then limits mails per client name to one per interval.
	class DisconnectNotification extends TimerTask {
		@SuppressWarnings("deprecation")
		public void run() {
			try {
				CustomerDomain[] cd = Manager.getInstance().getDomainManager().getCustomerDomain();
				if (cd == null)
					return;
				long now = System.currentTimeMillis();
				for (int i=0; i<cd.length; i++) {
					SshDomainProxy[] dp = cd[i].getSshDomainProxy();
					if (dp == null)
						continue;
					for (int j=0; j<dp.length; j++) {
						if (!dp[j].isEnabled() || dp[j].isConnected())
							continue;
						if (StringUtility.isEmpty(dp[j].getEmail()))
							continue;
						
						long nocnxWarn = ONE_DAY;
						if (!StringUtility.isEmpty(dp[j].getNotificationDelay())) {
							try {
								nocnxWarn = DateUtil.parsePeriod(dp[j].getNotificationDelay());
							} catch (Exception ign) {
							}
						}
						boolean noCnxNotification = false;
						String identifier = normalizeUsername(dp[j].getIdentifier());
						SshUser u = connectedUsers.get(identifier+dp[j].getHost());
						if (u == null) {
							// E.g. with the default one-day delay, a client never seen since
							// startup is reported only after the server has run more than 24
							// hours.
							if (startTime < now - nocnxWarn) {
								noCnxNotification = true;
							}
						}
						else if (u.getDisconnectionTime() != 0) {
							// E.g. a client disconnected 30 hours ago exceeds the default 24-hour
							// delay and qualifies.
							if (u.getDisconnectionTime() < now - nocnxWarn) {
								noCnxNotification = true;
							}
						}
						else if (u.getDisconnectionTime() > 0) {
							if (u.getDisconnectionTime() < now - nocnxWarn) {
								noCnxNotification = true;
							}
						}
						if (noCnxNotification) {
							NotificationChecker nc = (NotificationChecker) Manager.getInstance().getTempTableManager();
							long notificationInterval = ONE_DAY;
							try {
								if (!StringUtility.isEmpty(dp[j].getNotificationInterval())) {
									notificationInterval = DateUtil.parsePeriod(dp[j].getNotificationInterval());
								}
							} catch (Exception ign) {
							}
							// The key "jeebox-client-nocnx" with the client name lets the checker
							// space mails by notificationInterval, one day by default.
							if (nc.checkNotify("jeebox-client-nocnx", dp[j].getName(), notificationInterval)) {
								sendMail(dp[j]);
							}
						}
					}
				}
			}
			catch (Exception e) {
				log4j.error ("error DisconnectNotification", e);
			}
		}
		/**
		 * The sender is the first SMTP resource's default sender when present. The host name comes
		 * from publicName, else the local host name, with "localhost" replaced by the
		 * zenvizo.hostname property when set; the address comes from publicAddress, else the local
		 * address. Any failure is only logged.
		 */
		private void sendMail(SshDomainProxy dp) {
			try {
				MailMessage mm = new MailMessage();
				mm.setDate(new Date());
				mm.setSubject("Jeebox Client - notification d'inactivité");
				mm.setToAddress(dp.getEmail());
				if (Manager.getInstance().getResources().getSmtp() != null
						&& Manager.getInstance().getResources().getSmtp().length > 0
						&& !StringUtility.isEmpty(Manager.getInstance().getResources().getSmtp()[0].getDefaultSender())) {
					mm.setFromAddress(Manager.getInstance().getResources().getSmtp()[0].getDefaultSender());
				}
				
				StringBuilder sb = new StringBuilder ("Bonjour,\n\n");
				String host;
				if (!StringUtility.isEmpty(publicName))
					host = publicName;
				else
					host = InetAddress.getLocalHost().getHostName();
				// When the host name resolves to "localhost", the zenvizo.hostname system property,
				// if set, gives a more useful name for the mail.
				if ("localhost".equals(host) && System.getProperty("zenvizo.hostname") != null) {
					host = System.getProperty("zenvizo.hostname");
				}
				String address;
				if (!StringUtility.isEmpty(publicAddress))
					address = publicAddress;
				else
					address = InetAddress.getLocalHost().getHostAddress();
				sb.append("Ceci est un message du serveur Zenvizo ").append(host).append(" / ").append(address);
				sb.append(" - port SSH ").append(port);
				SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				long now = System.currentTimeMillis();
				// Uptime is now − startTime, rendered by DateUtil.getPeriod with "j" as its last
				// argument.
				sb.append("\n(date de démarrage : ").append(sdf.format(new Date(startTime))).append(" (il y a ")
					.append(DateUtil.getPeriod(now-startTime, false, "j")).append(")\n\n");

				String identifier = normalizeUsername(dp.getIdentifier());
				SshUser u = connectedUsers.get(identifier+dp.getHost());
				
				sb.append("Le Jeebox-Client '").append (dp.getName()).append("' (").append (dp.getHost()+identifier).append(") ");
				if (!StringUtility.isEmpty(dp.getDescription()))
					sb.append("[ ").append(dp.getDescription()).append(" ] ");
				// A null entry means the client has not connected since this server started;
				// otherwise its last disconnection time and how long ago it was are shown.
				if (u == null) {
					sb.append("ne s'est jamais connecté depuis la date de démarrage du serveur.\n");
				}
				else {
					sb.append("n'est pas connecté - dernière connexion le ").append(sdf.format(new Date(u.getDisconnectionTime())));
					sb.append(" (il y a ").append(DateUtil.getPeriod(now-u.getDisconnectionTime(), false, "j")).append(").\n");
				}
				sb.append("\nVérifiez que le service Jeebox-Client (ainsi que la machine sur laquelle il est installé) soit bien démarré,\n");
				sb.append("ainsi que la connectivité sortante vers le service Internet (câbles, routeurs, firewall...)\n");
				sb.append("\n\nCordialement,\nLe serveur Zenvizo ").append(host);
				
				mm.setText(sb.toString());
				JMimeMessage m = new JMimeMessage(Manager.getInstance().getMailSession());
				MailMessage.formatMessage(mm, m);
				Transport.send(m);
				log4j.warn("sshd disconnect-notification : inactivity-timeout mail sent to '"+dp.getEmail()+"' for domain "+dp.getName());
			}
			catch (Exception e) {
				log4j.error ("error DisconnectNotification sending mail to "+dp.getEmail(), e);
			}
		}
	}

	// Always false here; the tunnel code returns whichever value this gives.
	public boolean switchToJeeboxHub(String assignedDomain) {
		return false;
	}


	public boolean isJeeboxReconnectOnError() { return jeeboxReconnectOnError; }
	public void setJeeboxReconnectOnError(boolean jeeboxReconnectOnError) { this.jeeboxReconnectOnError = jeeboxReconnectOnError; }

	public SshAuthentication[] getSshAuthentication() {
		return sshAuthentication;
	}


	// Returns the live map, so callers see and change the same lists that stopProxies and the
	// session listener use.
	public HashMap<String, ArrayList<TcpProxy>> getProxies() {
		return proxies;
	}
}
