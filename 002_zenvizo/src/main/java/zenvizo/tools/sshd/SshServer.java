package zenvizo.tools.sshd;
import java.io.File;
import java.security.InvalidKeyException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import zenvizo.tools.JBSshTunnel;
import zenvizo.tools.SshAuthentication;
import zenvizo.tools.SshUser;
import zenvizo.tools.Sshd;
import zenvizo.tools.TcpProxy;
import zenvizo.util.ClassVersion;
import org.apache.log4j.Logger;
import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.sshd.common.Cipher;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.Session;
import org.apache.sshd.common.cipher.AES128CBC;
import org.apache.sshd.common.cipher.AES192CBC;
import org.apache.sshd.common.cipher.AES256CBC;
import org.apache.sshd.common.cipher.BlowfishCBC;
import org.apache.sshd.common.cipher.TripleDESCBC;
import org.apache.sshd.common.compression.CompressionNone;
import org.apache.sshd.common.mac.HMACMD5;
import org.apache.sshd.common.mac.HMACMD596;
import org.apache.sshd.common.mac.HMACSHA1;
import org.apache.sshd.common.mac.HMACSHA196;
import org.apache.sshd.common.random.BouncyCastleRandom;
import org.apache.sshd.common.random.JceRandom;
import org.apache.sshd.common.random.SingletonRandomFactory;
import org.apache.sshd.common.signature.SignatureDSA;
import org.apache.sshd.common.signature.SignatureRSA;
import org.apache.sshd.common.util.SecurityUtils;
import org.apache.sshd.server.ForwardingAcceptorFactory;
import org.apache.sshd.server.channel.ChannelDirectTcpip;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.filesystem.NativeFileSystemFactory;
import org.apache.sshd.server.kex.DHG1;
import org.apache.sshd.server.kex.DHG14;
import org.apache.sshd.server.session.DefaultForwardingAcceptorFactory;
import org.apache.sshd.server.session.ServerSession;

@ClassVersion(date = { "07/10/2012", "14/12/2012", "25/07/2013", "31/10/2013", "04/12/2013", "13/12/2013", "19/06/2015", "16/06/2016", "23/12/2016", "23/05/2017","09/04/2018","11/09/2018","17/10/2018","14/12/2021" }, reason = { "port forwarding", "PrivateFileSystem", "exec channel + enablePrivateKeyAuth", "TcpProxy as we can't bind forwarded port to anything but localhost (GatewayPorts yes)", "changed boolean functionnality names", "AdminCommand + enableJbSshTunneling + maxAuthRequest/authTimeout/idleTimeout", "userAdminClass", "bug fixed : PrivateNativeSshFile refuse acces to file outside homeDir (using ../..) + blacklistFilter + SshUser", "sftp+scp user only can connect even if not member of sys group", "shellEnabledForAdmin", "handle customerDomains", "sshAuthentication class", "black-listing can be now used with white-listing", "bug fixed : CSVParser.close was never called" })
public class SshServer extends Thread implements Sshd {

	static boolean windows = System.getProperty("os.name").toLowerCase().contains("windows");

	/**
	 * Milliseconds in one hour / one day
	 */
	public static long ONE_HOUR = 3600000;
	public static long ONE_DAY = 86400000;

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

	protected Logger txlog;
	String loggerName;
	String loggerDir;

	static final byte[] lf = "\r\n".getBytes();

	String serverName;

	/**
	 * Server port number
	 */
	int port;

	/**
	 * Server bind IP address
	 */
	String bindAddress;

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
	boolean forwardingEnabled;

	/**
	 * Activates the ZenviZo admin command.
	 */
	boolean zenvizoAdminEnabled;

	/**
	 * Enables the shell for the admin user
	 */
	boolean shellEnabledForAdmin;

	/**
	 * Activates user/password authentication if true, not if false.
	 */
	boolean enablePasswordAuth;

	/**
	 * Activates public key authentication if true, not if false.
	 */
	boolean enablePublicKeyAuth;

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

	/**
	 * Defines How many times a remote client may try to authenticate before been rejected.
	 */
	int maxAuthRequest = 3;

	/**
	 * Timeout of the authentication phase.
	 */
	int authTimeout = 10;

	/**
	 * Timeout after which an idle connection is closed.
	 */
	int idleTimeout = 600;

	/**
	 * Shell command to run
	 */
	String shell;

	/**
	 * If set to true, uses a simple executor for the shell
	 */
	boolean useSimpleExecutor;

	/**
	 * TCP proxy definitions
	 */
	String tcpProxies;

	/**
	 * Port of the service listener.
	 */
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
	boolean jeeboxClient;

	/**
	 * Tells if this server should try to reopen the connection to the JeeBox Server following a connection error
	 */
	boolean jeeboxReconnectOnError;

	/**
	 * The JeeBox Server host name or IP Address.
	 */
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
	 * SSHD server options
	 */
	String options;

	/**
	 * <p>
	 * The config file used to initialize this SSHD server instance
	 * </p>
	 */
	String configFile;

	/**
	 * The default Shell executed for Unix systems
	 */
	protected String[] defaultUnixShell = { "/bin/bash", "-i", "-l", "-r" };

	/**
	 * The default Shell executed for Unix systems to connect the admin user
	 */
	protected String[] defaultAdminUnixShell = { "/bin/bash", "-i", "-l" };

	/**
	 * The default Shell executed for Windows systems
	 */
	protected String[] defaultDosShell = { "cmd.exe" };

	/**
	 * The embedded Apache SSHD server.
	 */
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

	/**
	 * Tells if the SSHD Server is standalone
	 */
	protected static final boolean external = "true".equals(System.getProperty("zenvizo.connector.standalone"));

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

	/**
	 * ZenviZo SSH tunnel
	 */
	JBSshTunnel jbSshTunnel;

	/**
	 * Connected users, by name
	 */
	HashMap<String, SshUser> connectedUsers = new HashMap<String, SshUser>();

	/**
	 * Known keys
	 */
	private HashMap<String, String> knownKeys = new HashMap<String, String>();

	/**
	 * Threads started for this server.
	 */
	public transient HashMap<String, Thread> threads = new HashMap<String, Thread>();

	/**
	 * If set to true might be used to stop the server.
	 */
	boolean stop = false;

	/**
	 * The server options.
	 */
	Properties serverOption = new Properties();

	/**
	 * The User Admin Class.
	 */
	String userAdminClass;

	/**
	 * IP filter rejecting black-listed addresses.
	 */
	private SshBlacklistFilter blacklistFilter;

	/**
	 * IP filter for white-listed addresses.
	 */
	private SshWhitelistFilter whitelistFilter;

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

	private SshAuthentication[] sshAuthentication;

	/**
	 * Cache of public keys
	 */
	HashMap<String, String> publicKeyCache = new HashMap<String, String>();

	@Override
	public long getStartTime () {
		return this.startTime;
	}

	/**
	 * Initialize the sshd server instance {@link #sshd}.
	 */
	private void initServer () {
		sshd = new org.apache.sshd.SshServer() {
			protected IoAcceptor createAcceptor () {
				IoAcceptor ioAcceptor = new NioSocketAcceptor(getNioWorkers());
				// setup socket filtering of ipaddresses
				if (useBlackList) {
					blacklistFilter = new SshBlacklistFilter();
					blacklistFilter.setDebug(debugIpFiltering);
					blacklistFilter.load();
					ioAcceptor.getFilterChain().addFirst("black-listed-ip-addresses", blacklistFilter);
				}

				if (useWhiteList) {
					whitelistFilter = new SshWhitelistFilter();
					whitelistFilter.setDebug(debugIpFiltering);
					whitelistFilter.load();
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
			this.sshd.setKeyExchangeFactories(Arrays.asList((NamedFactory)new DHG14.Factory(), (NamedFactory)new DHG1.Factory()));
			this.sshd.setRandomFactory(new SingletonRandomFactory((NamedFactory)new BouncyCastleRandom.Factory()));
		} else {
			this.sshd.setKeyExchangeFactories(Arrays.asList((NamedFactory)new DHG1.Factory()));
			this.sshd.setRandomFactory(new SingletonRandomFactory((NamedFactory)new JceRandom.Factory()));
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

		ForwardingAcceptorFactory faf = new DefaultForwardingAcceptorFactory() {
			@Override
			public NioSocketAcceptor createNioSocketAcceptor (ServerSession s) {
				NioSocketAcceptor nioSocketAcceptor = super.createNioSocketAcceptor(s);
				return nioSocketAcceptor;
			}
		};
		this.sshd.setTcpipForwardNioSocketAcceptorFactory(faf);
		this.sshd.setX11ForwardNioSocketAcceptorFactory(faf);
	}
}
