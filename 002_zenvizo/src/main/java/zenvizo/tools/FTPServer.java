/*
 * Runs an embedded FTP server on the Apache FtpServer library, configured through bean setters,
 * through command-line options in main, or through a properties file loaded at the start of run.
 * run builds an ordered chain of ftplets, picks a user manager (a users properties file, a class
 * given by name, or the principals store read by the inner ZenvizoUserManager), creates the plain
 * and SSL listeners, starts the server and then, when a service port is set, a small text admin
 * service. The parts share state held by the outer object: lastLoginTimeMap is written by
 * DirPermissionFtplet and read by the LoginChecker timer tasks that mail inactivity warnings,
 * clients holds per-address state for CnxQuotaFtplet, and disabledUsers is filled by admin
 * commands and checked at authentication. run must come before suspendServer, resumeServer,
 * getServerStatus and stopServer, which all use the server object it creates.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;

import zenvizo.jms.JMimeMessage;
import zenvizo.jms.MailMessage;
import zenvizo.server.Manager;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.Group;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.User;
import zenvizo.util.BeanProperties;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.DateUtil;
import zenvizo.util.DirUtility;
import zenvizo.util.ZenvizoSecurityProvider;
import zenvizo.util.StringUtility;

import org.apache.ftpserver.ConnectionConfig;
import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletContext;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.message.MessageResource;
import org.apache.ftpserver.message.MessageResourceFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.AnonymousAuthentication;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.UserManagerFactory;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.AbstractUserManager;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.log4j.Logger;

@ClassVersion(date={"27/07/2012", "13/12/2012", "09/01/2013", "29/01/2013", "19/03/2013", "23/08/2013", "05/09/2013", "22/11/2013", "29/11/2013", "18/12/2013", "10/03/2014", "20/11/2014", "02/01/2015", "12/06/2015", "13/04/2016", "09/05/2016", "13/11/2018"},
		  reason={"active + passivePorts + activeLocalPort", "passiveAddress + passiveExternalAddress + bug fixed active", "logTransfert", "ConnectionConfig parameters + enableCnxControl", "MailLogFtplet", "DirPermissionFtplet", "add 'doExit' for standalone wrapper use", "bindAddress + bindSslAddress", "welcomeMessage", "users parameter allows dynamic users definitions", "checkLoginPeriod", "specialCheckLogin", "getServerStatus getServerSupportedCommand getServerLogList", "configFile", "hostName", "bug fixed in login checker when user never connect","userManagerClass"})
public class FTPServer extends Thread
{
	// cmd line parameters
	private String configFile;		// properties file
	private int port;				// regular port (default=0)
	private String bindAddress;		// bind address on port (default = ALL)
	private int sslPort;			// secure port (default=0)
	private String bindSslAddress;  // bind address on SSL port (default = ALL)
	private int servicePort;		// service port (0 = no server)
	private String serviceBindAddress;// bind address on service port (default = ALL)
	
	// overriding server.properties parameters
	private boolean active = true;
	// Passed unchanged to the data connection factory of both listeners when not empty, so the
	// plain and the SSL port share one passive range; getMessage and getServerStatus also print
	// it.
	private String passivePorts;
	// Applied to the data connections of both listeners only when not empty; otherwise the library
	// default is kept.
	private String passiveAddress;
	// Besides the data connection setting, this address replaces the local host address in the
	// header of inactivity mails when it is set.
	private String passiveExternalAddress;
	// Used only in the header of inactivity mails; when empty, the local host name is looked up
	// instead.
	private String hostName;
	// Applied only when above zero, for both listeners; zero or a negative value keeps the library
	// default.
	private int activeLocalPort;
	// Applied both to the SSL listener and to its data connection configuration, so the two always
	// agree.
	private boolean implicitSecurityMode = true;
	private String sslProtocol = "TLS";
	private String clientAuthentication = "none";
	
	// parameters for properties file
	private String usersFile;
	private String userManagerClass;
	private String keystoreFile;
	private String keystorePassword;
	private String keyAlias;
	// The ${...} placeholders are expanded by StringUtility.parseSystemProperty each time the path
	// is used: for the server home directory, for users without a directory parameter, and as the
	// parent of each heavy-load test user's folder.
	private String defaultHomeDirectory = "${zenvizo.home}${/}FTPD";
	// In seconds. It sets the listener and data connection idle timeouts and the default for users
	// without idleSec; times 1000 it is the read timeout of admin connections, and times 10 it is
	// the retry window of CnxQuotaFtplet (60 gives 600 s).
	private int defaultIdleSec = 60;
	// Used when a user's loginInterval parameter is missing or is not an integer.
	private int defaultLoginInterval = 0;
	// Default number of concurrent logins for principals users; the per-address limit is twice
	// this value, so 2 gives limits of 2 and 4.
	private int defaultConcurrentLogin = 2;
	// Used only when a user has no forbidden parameter at all; a parameter that is present, even
	// empty, replaces this default.
	private String defaultForbiddenCommands;
	// Recipient of session mails for users without a logEmailAddress property; when both are
	// empty, no session mail is sent.
	private String defaultLogEmailAddress;
	// Sender of the default inactivity mail, used only when mailFrom is empty and no server SMTP
	// default sender is available.
	private String defaultLogEmailFromAddress;
	// Commands recorded into session history for users without a logcmd parameter; the recorded
	// history is what MailLogFtplet mails on disconnect.
	private String defaultLogEmailCommands;
	// When true, run adds LogTxFtplet, which writes STOR, DELE and RETR to the ftpd logger.
	private boolean logTransfert;
	private String welcomeMessage;
	// Comma list of name:password[:directory[:parameter...]] entries, used only to create
	// conf/principals.xml when no principals exist and neither usersFile nor userManagerClass is
	// set.
	private String users;
	// main reads this before run loads configFile, so on the command line only a -prop file can
	// turn interactive mode on.
	private boolean interactive;
	// Period string parsed by DateUtil.parsePeriod into milliseconds; it is both the first delay
	// and the repeat interval of the LoginChecker timer. Empty disables the checker.
	private String checkLoginPeriod;
	// Second checker period; it only runs when specialCheckLoginUsers is also set.
	private String specialCheckLoginPeriod;
	// Comma list of user names; the second LoginChecker checks only these names.
	private String specialCheckLoginUsers;
	// Path, with ${...} expansion, of a mail template for the second checker; its _MESSAGE_ and
	// _FOOTER_ markers are replaced with the user list and the host details.
	private String specialLoginMailContent;
	
	// parameters for Connection Config
	boolean anonymousLoginEnabled;
	int maxAnonymousLogins = 0;
	int loginFailureDelay = 1000;	// in ms (1s)
	int maxLogins = 10;
	int maxLoginFailures = 3;
	// Passed as is to ConnectionConfigFactory; zero leaves the thread count to the library.
	int maxThreads;
	
	// parameters for admin connection
	String adminLogin;
	String adminPassword;
	// When true and the standalone system property is "true", stopServer() ends the JVM at once
	// instead of stopping the parts one by one.
	boolean doExit;

	// parameters for CnxQuotaFtplet and DebugFtplet
	boolean enableCnxDebug;
	// When true, run adds CnxQuotaFtplet, which throttles addresses that connect without logging
	// in.
	boolean enableCnxControl;
	boolean cnxControlDebug;

	// parameters for DirPermissionFtplet
	boolean permissionsDebug;
	
    int maxHeavyLoadTestUsers; // <heavyLoadTestUsername>_1 ... <heavyLoadTestUsername>_maxHeavyLoadTestUsers
    String heavyLoadTestUsername; // <heavyLoadTestUsername>_1 ... <heavyLoadTestUsername>_maxHeavyLoadTestUsers
    	
	// parameters for MailLogFtplet
	String smtpHost;
	int smtpPort;
	String smtpUser;
	String smtpPassword;
	String mailFrom;
	// Recipient of the default inactivity mail; template mails of the second checker take their
	// recipients from the template instead.
	String rcptTo;
	String mailSubject;
	String smtpSecurity; // ssl, tls
	
	// server flags for status
	private boolean regularPortStarted;
	private boolean sslPortStarted;
	
	// tools
	private File homeDirectory;
	private FtpServer server;
	private FTPServiceManager manager;
	// Keys are user names added by the admin "disable" command and removed by "enable";
	// authenticate rejects any key even with a correct password. The value is never read, and the
	// map lives only in memory.
	private HashMap<String, String> disabledUsers = new HashMap<String, String>();
	// Static, so shared by every instance in the JVM. Holds epoch milliseconds written by
	// DirPermissionFtplet on PASS and on disconnect; read by getUserByName, LoginChecker,
	// getLastLoginInfo and the interactive show command.
	private static HashMap<String, Long> lastLoginTimeMap = new HashMap<String, Long>();
	// Written by CnxQuotaFtplet on connect, login and QUIT; the admin cli command prints the whole
	// map.
	HashMap<String, Properties> clients = new HashMap<String, Properties>(); // key=ip val=Properties(cnx-time,logged-in,user)

	// LOG4j
	private static Logger log4j = Logger.getLogger(FTPServer.class.getName());
	private static Logger logftp = Logger.getLogger("ftpd");

	// init tools
	Timer loginCheckerTimer;
	Timer specialLoginCheckerTimer;
	// Set only when run chooses the principals branch; with any other user manager it stays null
	// and LoginChecker finds no users to check.
	ZenvizoUserManager zenvizoUserManager;
	
	// other vars
	private boolean external = "true".equals(System.getProperty("zenvizo.connector.standalone"));
	// Second precision; formats the cnx-time values of CnxQuotaFtplet, which are parsed back with
	// the same pattern, and the login time in session mails.
	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
	// Instance creation time; users who have not logged in since are measured against it by
	// LoginChecker.
	private long startTime = System.currentTimeMillis();
	
	// Each option that takes a value is honoured only when a value follows it, so a trailing -p
	// alone is ignored; a non-numeric port value ends main with NumberFormatException. Unknown
	// arguments are skipped without a message.
	public static void main(String[] args) throws Exception
	{
		FTPServer server = new FTPServer();
		// Starting through main means standalone use, so principals and mail settings come from
		// local files and fields rather than from Manager.
		server.external = true;
        boolean stop = false;
        boolean debug = false;
		for (int i=0;i<args.length;i++)
		{
			if (("-p".equals(args[i]) || "-port".equals(args[i])) && i<args.length-1)
			{
				i++;
				server.setPort(Integer.parseInt(args[i]));
			}
			else if ("-sslp".equals(args[i]) && i<args.length-1)
			{
				i++;
				server.setSslPort(Integer.parseInt(args[i]));
			}
			else if ("-sp".equals(args[i]) && i<args.length-1)
			{
				i++;
				server.setServicePort(Integer.parseInt(args[i]));
			}
			else if ("-u".equals(args[i]) && i<args.length-1)
			{
				i++;
				server.usersFile = args[i];
			}
			else if ("-d".equals(args[i]) && i<args.length-1)
			{
				i++;
				server.setDefaultHomeDirectory(args[i]);
			}
			else if ("-w".equals(args[i]) && i<args.length-1)
			{
				i++;
				server.setWelcomeMessage(args[i]);
			}
			else if ("-idle".equals(args[i]) && i<args.length-1)
			{
				i++;
				server.setDefaultIdleSec(Integer.parseInt(args[i]));
			}
			else if ("-ks".equals(args[i]) && i<args.length-1)
			{
				i++;
				server.setKeystoreFile(args[i]);
			}
			else if ("-kp".equals(args[i]) && i<args.length-1)
			{
				i++;
				server.setKeystorePassword(args[i]);
			}
			else if ("-ka".equals(args[i]) && i<args.length-1)
			{
				i++;
				server.setKeyAlias(args[i]);
			}
			else if ("-pd".equals(args[i]))
			{
				server.setPermissionsDebug(true);
			}
			else if ("-prop".equals(args[i]) && i<args.length-1)
			{
				i++;
				// Sets any bean property named in the file, which is the way to reach fields
				// without their own option, such as interactive, adminLogin or serviceBindAddress.
				BeanProperties.setProperties(args[i], server, false);
			}
			else if ("-stop".equals(args[i]))
			{
				stop = true;
			}
			else if ("-debug".equals(args[i]))
			{
				debug = true;
			}
			else if ("-clp".equals(args[i]) && i<args.length-1)
			{
				i++;
				server.setCheckLoginPeriod(args[i]);
			}
			else if ("-?".equals(args[i]))
			{
				// Prints the usage and returns before any server is built, even if other options
				// came first.
				usage();
				return;
			}
		}
		// -stop does not start a server: it asks a running instance to shut down through its
		// service port, so -sp and the admin credentials (usually from -prop) must be given too.
		if (stop)
		{
		    server.stopServer(debug);
		}
		else if (server.isInteractive())
		{
            // start runs run() on a new thread so this thread can read console commands; the
            // non-interactive branch below calls run() directly instead.
            server.start();
    		String prompt = "FTPD>";
    		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    		// The prompt is printed once before the first read and again right after each line is
    		// read, so it appears before that command's output.
    		System.out.print(prompt);
            String line;
            // End of input (readLine returning null) also leaves the loop and stops the server,
            // just like q.
            while ((line=in.readLine())!=null)
            {
            	line = line.trim();
                System.out.print(prompt);
        		if ("q".equalsIgnoreCase(line))
        		{
        			break;
        		}
        		else if ("pause".equalsIgnoreCase(line))
        		{
        			server.suspendServer();
        			System.out.println("server suspended");
        		}
        		else if ("resume".equalsIgnoreCase(line))
        		{
        			server.resumeServer();
        			System.out.println("server resumed");
        		}
        		else if ("show".equalsIgnoreCase(line))
        		{
        			// Lists only users whose session logged in or disconnected since the JVM
        			// started, because lastLoginTimeMap is filled only by those events.
        			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        			Iterator<String> it = lastLoginTimeMap.keySet().iterator();
        			while (it.hasNext())
        			{
        				String user = it.next();
        				System.out.println("User '"+user+"' last login = "+sdf.format(new Date(lastLoginTimeMap.get(user))));
        			}
        		}
        		else if (line.length()>0)
        		{
        			System.out.println(line+" : unknown command");
        		}
            }
            System.out.println("stopping FTP server...");
            // This may end the JVM at once when doExit is set and the standalone property is
            // "true".
            server.stopServer();
        }
        else
        {
            server.run();
        }
	}
	
	private static void usage()
	{
		System.err.println("usage: <-p port>[-sslp ssl_port][-sp service_port][-prop configFile]");
		System.err.println("       [-d homedir][-u userFile][-w welcome_msg][-idle idle_timeout]");
		System.err.println("       [-ks keystore_file][-kp keystore_pwd][-ka keystore_alias]");
	}
	
    // Client side of the FTPManager dialogue: it reads the greeting with its login prompt, sends
    // adminLogin, reads the password prompt, sends the password, reads the reply, then sends
    // shutdown. Returns at once when servicePort is 0, and any connection or read failure is
    // swallowed, printed only in debug mode.
    private void stopServer(boolean debug) throws Exception
    {
        // No admin server
        if (servicePort==0) return;
        try
        {
        	Socket socket = new Socket("127.0.0.1", servicePort);
        	InputStream in = socket.getInputStream();
        	PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        	// Set before the first read, so each read below waits at most 500 ms; a timeout throws
        	// into the final catch and the rest of the dialogue is skipped.
        	socket.setSoTimeout(500);
        	byte[] buff = new byte[1024];
        	
        	// Replies are read only to stay in step with the server and to print them in debug
        	// mode; their content is never checked.
        	int ret = in.read(buff);
			if (ret>0 && debug) System.err.println("rcv: ["+new String(buff, 0, ret)+"]");
        	
            // login
        	out.println(adminLogin);
            out.flush();
			if (debug) System.err.println("snd: ["+adminLogin+"]");
			ret = in.read(buff);
			if (ret>0 && debug) System.err.println("rcv: ["+new String(buff, 0, ret)+"]");

            out.println(adminPassword);
            out.flush();
			// The password is masked in debug output.
			if (debug) System.err.println("snd: [********]");
			ret = in.read(buff);
			if (ret>0 && debug) System.err.println("rcv: ["+new String(buff, 0, ret)+"]");
			
			// shutdown server
            out.println("shutdown");
            out.flush();
			if (debug) System.err.println("snd: [shutdown]");
			ret = in.read(buff);
			if (ret>0 && debug) System.err.println("rcv: ["+new String(buff, 0, ret)+"]");
			
            socket.close();
			if (debug) System.err.println("socket closed - wainting for 1s.");
            
            // wait for server kill
            try {Thread.currentThread().sleep(1000);} catch (Exception e) {}
        }
        catch (Exception e)
        {
            // probably down... 
			if (debug) e.printStackTrace();
        }
    }

    // Builds and starts the server in a fixed order: config file, ftplets, login-check timers,
    // user manager, connection settings, listeners, home directory, welcome message, server start,
    // then the service port. Most steps catch and print their own exceptions, so a failing timer,
    // SSL port or user list leaves the other steps to run; a failure in creating or starting the
    // server leaves the outer catch and skips the service port.
    public void run()
    {
    	// load config file
    	if (!StringUtility.isEmpty(configFile)) try
    	{
    		// Loaded first so every setting it carries is in place before any field is read below;
    		// the path may contain ${...} placeholders.
    		BeanProperties.setProperties(StringUtility.parseSystemProperty(configFile), this, false);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
        try
        {
            FtpServerFactory serverFactory = new FtpServerFactory();

            // 1: create List of plug'ins
            LinkedHashMap<String, Ftplet> ftplets = new LinkedHashMap<String, Ftplet>();

            ftplets.put("dirperm", new DirPermissionFtplet(permissionsDebug));
            ftplets.put("quota", new QuotaFtplet());
            ftplets.put("mail", new MailLogFtplet());
            if (enableCnxControl)
            	ftplets.put("cnx-verif", new CnxQuotaFtplet(cnxControlDebug));
            
            if (logTransfert)
            	ftplets.put("txlog", new LogTxFtplet());

            if (enableCnxDebug)
                ftplets.put("debug", new DebugFtplet());
            
            serverFactory.setFtplets(ftplets);
            
            // login checkers initialize
            if (!StringUtility.isEmpty(checkLoginPeriod)) try
            {
	            // parsePeriod yields milliseconds, as the log line shows; the task first runs one
	            // period after start and then once every period.
	            long t = DateUtil.parsePeriod(checkLoginPeriod);
	            loginCheckerTimer = new Timer();
	            // new Timer() starts a non-daemon thread, which keeps running until stopServer()
	            // cancels it.
	            loginCheckerTimer.schedule(new LoginChecker(), t, t);
	    		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            	log4j.info("FTP.LoginChecker will be call every "+checkLoginPeriod+" ("+t+" ms) - next call="+sdf.format(new Date(System.currentTimeMillis()+t)));
            }
            catch (Exception e)
            {
            	e.printStackTrace();
            }
            if (!StringUtility.isEmpty(specialCheckLoginPeriod) && !StringUtility.isEmpty(specialCheckLoginUsers)) try
            {
	            long t = DateUtil.parsePeriod(specialCheckLoginPeriod);
	            specialLoginCheckerTimer = new Timer();
	            // Passing the user list makes this task check only those names and use the
	            // template mail when specialLoginMailContent is set.
	            specialLoginCheckerTimer.schedule(new LoginChecker(specialCheckLoginUsers), t, t);
	    		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            	log4j.info("FTP.SpecialLoginChecker will be call every "+specialCheckLoginPeriod+" ("+t+" ms) for users "+specialCheckLoginUsers+" - next call="+sdf.format(new Date(System.currentTimeMillis()+t)));
            }
            catch (Exception e)
            {
            	e.printStackTrace();
            }
            
            // defines a UserManager instance, from:
            // 1- the usersFile properties file
            // 2- the userManagerClass parameter
            // 3- the principals (./conf/principals.xml when standalone)
            if ( !StringUtility.isEmpty(usersFile) )
            {
            	// A users file wins over the other two sources; the Apache properties user manager
            	// then handles logins on its own, and zenvizoUserManager stays null.
            	PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
            	userManagerFactory.setFile( new File(StringUtility.parseSystemProperty(usersFile)) );
            	serverFactory.setUserManager(userManagerFactory.createUserManager());
            }
            else if (!StringUtility.isEmpty(userManagerClass))
        	{
            	try
            	{
            		// The class is instantiated by BeanProperties and must extend
            		// AbstractUserManager; any failure, including a wrong type, is printed and no
            		// user manager is set in this branch.
            		final AbstractUserManager userManager = (AbstractUserManager)BeanProperties.GetInitializedObject(userManagerClass);
                	// The factory only hands back the instance already built above.
                	UserManagerFactory userManagerFactory = new UserManagerFactory()
                	{
                		public UserManager createUserManager()
                		{
                			return userManager;
                		}
                	};
                	serverFactory.setUserManager(userManagerFactory.createUserManager());
            	}
            	catch (Throwable t)
            	{
            		t.printStackTrace();
            	}
        	}
            else
            {
            	// no principals: create ./conf/principals.xml from the users parameter
            	if (!StringUtility.isEmpty(users) && getPrincipals()==null) try
            	{
            		File pr = new File(System.getProperty("zenvizo.base")+File.separator+"conf"+File.separator+"principals.xml");
            		pr.getParentFile().mkdirs();
            		Principals p = new Principals();
            		p.setPath(pr.getAbsolutePath());
            		// Example: "u1:p1:${zenvizo.home}/u1:read-only=true,u2:p2" gives u1 the
            		// parameters directory=<expanded path> and read-only=true, while u2 gets none
            		// and so uses defaultHomeDirectory. An entry without a password has no u[1],
            		// which throws into the catch below, and nothing is saved.
            		String[] t = StringUtility.toArray(users, ",", true);
            		for (int i=0;i<t.length;i++)
            		{
            			String[] u = StringUtility.toArray(t[i], ":", true);
            			User usr = new User();
            			usr.setName(u[0]);
            			usr.setPassword(u[1]);
            			if (u.length>2)
            			{
            				ArrayList<String> l = new ArrayList<String>();
            				// Only the third field becomes the directory parameter and only it is
            				// expanded; later fields are copied as written and must already have
            				// the key=value form.
            				l.add("directory="+StringUtility.parseSystemProperty(u[2]));
            				for (int ii=3;ii<u.length;ii++)
            				{
                				l.add(u[ii]);
            				}
            				usr.setParameters(l.toArray(new String[l.size()]));
            			}
            			p.add(usr);
            		}
            		// Saved once after all entries are added, so a failing entry leaves no partial
            		// file.
            		p.save();
            	}
            	catch (Exception e)
            	{
            		e.printStackTrace();
            	}

            	// The admin name is the first member of the "system" group or null; the library's
            	// isAdmin compares logins with it, and FTPManager relies on that for logins other
            	// than adminLogin.
            	zenvizoUserManager = new ZenvizoUserManager(getAdminName());
            	UserManagerFactory userManagerFactory = new UserManagerFactory()
            	{
            		public UserManager createUserManager()
            		{
            			return zenvizoUserManager;
            		}
            	};
            	serverFactory.setUserManager(userManagerFactory.createUserManager());
            }

            // create ConnectionConfig pararameters
            ConnectionConfigFactory ccf = new ConnectionConfigFactory();
            ccf.setMaxThreads(maxThreads);
            ccf.setMaxLogins(maxLogins);
            ccf.setMaxLoginFailures(maxLoginFailures);
            // In milliseconds, as the field default of 1000 for one second shows.
            ccf.setLoginFailureDelay(loginFailureDelay);
            ccf.setAnonymousLoginEnabled(anonymousLoginEnabled);
            ccf.setMaxAnonymousLogins(maxAnonymousLogins);
        	ConnectionConfig connectionConfig = ccf.createConnectionConfig();
        	serverFactory.setConnectionConfig(connectionConfig);

            // A regular listener is built only for a positive port; zero disables plain FTP.
            if (port > 0)
            {
	            ListenerFactory factory = new ListenerFactory();
	            factory.setPort(port);
	            if (!StringUtility.isEmpty(bindAddress)) 
	            {
	            	factory.setServerAddress(bindAddress);
	            }
	            // In seconds, the same value as the data connection idle time set just below.
	            factory.setIdleTimeout(defaultIdleSec);
            	try
            	{
            		DataConnectionConfigurationFactory dcf = new DataConnectionConfigurationFactory();
            		dcf.setIdleTime(defaultIdleSec);
    	            dcf.setActiveEnabled(active);
    	            if (!StringUtility.isEmpty(passivePorts))
    	            {
    	            	dcf.setPassivePorts(passivePorts);
    	            }
    	            if (!StringUtility.isEmpty(passiveExternalAddress))
    	            {
    	            	dcf.setPassiveExternalAddress(passiveExternalAddress);
    	            }
    	            if (!StringUtility.isEmpty(passiveAddress))
    	            {
    	            	dcf.setPassiveAddress(passiveAddress);
    	            }
    	            if (activeLocalPort>0)
    	            {
    	            	dcf.setActiveLocalPort(activeLocalPort);
    	            }
            		// If building the data configuration fails, the error is printed and the
            		// listener keeps the library defaults.
            		factory.setDataConnectionConfiguration(dcf.createDataConnectionConfiguration());
            	}
            	catch (Exception e)
            	{
            		e.printStackTrace();
            	}
	            serverFactory.addListener("default", factory.createListener());
	            // Only marks the port as configured; the socket is bound later by server.start.
	            regularPortStarted = true;
            }
            // Built like the plain listener plus keystore and implicit mode; the whole block has
            // its own try, so a keystore problem logs an error and leaves sslPortStarted false
            // while the plain port still starts.
            if (sslPort > 0)
            {
            	try
            	{
	            	ListenerFactory sslfactory = new ListenerFactory();
	    	        sslfactory.setPort(sslPort);
		            if (!StringUtility.isEmpty(bindSslAddress)) 
		            {
		            	sslfactory.setServerAddress(bindSslAddress);
		            }
		            sslfactory.setIdleTimeout(defaultIdleSec);
            		try
                	{
                		DataConnectionConfigurationFactory dcf = new DataConnectionConfigurationFactory();
                		dcf.setIdleTime(defaultIdleSec);
        	            dcf.setActiveEnabled(active);
        	            if (!StringUtility.isEmpty(passivePorts))
        	            {
        	            	dcf.setPassivePorts(passivePorts);
        	            }
        	            if (!StringUtility.isEmpty(passiveExternalAddress))
        	            {
        	            	dcf.setPassiveExternalAddress(passiveExternalAddress);
        	            }
        	            if (!StringUtility.isEmpty(passiveAddress))
        	            {
        	            	dcf.setPassiveAddress(passiveAddress);
        	            }
        	            if (activeLocalPort>0)
        	            {
        	            	dcf.setActiveLocalPort(activeLocalPort);
        	            }
        	            dcf.setImplicitSsl(implicitSecurityMode);
                		sslfactory.setDataConnectionConfiguration(dcf.createDataConnectionConfiguration());
                	}
                	catch (Exception e)
                	{
                		e.printStackTrace();
                	}
		            SslConfigurationFactory ssl = new SslConfigurationFactory();
		            File ksf = new File(StringUtility.parseSystemProperty(keystoreFile));
		            // A relative name that does not exist from the working directory is looked up
		            // under ${zenvizo.base}/certificates using the unexpanded name, for example
		            // keystoreFile "ftp.jks" becomes <zenvizo.base>/certificates/ftp.jks.
		            if (!ksf.exists() && !ksf.isAbsolute())
		            {
		            	StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
		            	sb.append(File.separatorChar).append("certificates");
		            	sb.append(File.separatorChar).append(keystoreFile);
		            	ksf = new File(sb.toString());
		            }
		            ssl.setKeystoreFile(ksf);
		            ssl.setKeystorePassword(keystorePassword);
		            // Without an alias the key alias is left unset on the SSL configuration.
		            if (keyAlias!=null)
		            {
		            	ssl.setKeyAlias(keyAlias);
		            }
		            ssl.setSslProtocol(sslProtocol);
		            ssl.setClientAuthentication(clientAuthentication);
		            sslfactory.setSslConfiguration(ssl.createSslConfiguration());
		            sslfactory.setImplicitSsl(implicitSecurityMode);
		            // The SSL listener takes the name "default" when there is no plain listener,
		            // so the two names never collide.
		            serverFactory.addListener(port==0?"default":"ssl", sslfactory.createListener());
		            sslPortStarted = true;
            	}
            	catch (Exception e)
            	{
	    			log4j.error("can't start SSL port "+sslPort, e);
            		e.printStackTrace();
            	}
            }

            // home directory
            if (homeDirectory==null)
            {
            	// Expanded once here; the same default is expanded again for each user lookup.
            	homeDirectory = new File(StringUtility.parseSystemProperty(defaultHomeDirectory));
            }
            homeDirectory.mkdirs();

            try
            {
            	// Renames the running thread, which is the main thread when main calls run
            	// directly.
            	Thread.currentThread().setName("FTPServer");
            }
            catch (Exception e)
            {
            }

            // welcome message
            if (!StringUtility.isEmpty(welcomeMessage))
            {
            	// Wraps the library's default messages so only the 220 greeting changes; installed
            	// only when a welcome message exists at this point.
            	MyMessageResource mmr = new MyMessageResource(new MessageResourceFactory().createMessageResource());
            	serverFactory.setMessageResource(mmr);
            }
            
            // start the server
            server = serverFactory.createServer();
            // Listeners are bound here; any exception goes to the outer catch, and the service
            // port below is then not started.
            server.start();
	        System.err.println("/!\\ "+getMessage()+" /!\\");
	        log4j.info(getMessage());
            
            // start admin server
            if (servicePort > 0)
            {
            	// The admin service receives the user manager chosen above, so
            	// non-admin-credential logins on the service port are checked against the same
            	// source as FTP logins.
            	manager = new FTPServiceManager(serverFactory.getUserManager());
            	manager.setFTPServer(this);
            	manager.start();
            }
            
        }
        catch (Exception e1)
        {
        	e1.printStackTrace();
        	log4j.error(e1);
        }
    }

    // Delegates every lookup to the library's default resource except reply 220, which returns
    // welcomeMessage whatever the sub id and language. The field is read on each call, so a later
    // setWelcomeMessage changes the greeting of new sessions.
    class MyMessageResource implements MessageResource
    {
    	MessageResource rsc;
    	public MyMessageResource(MessageResource defaultRsc) 
    	{
    		this.rsc = defaultRsc;
    	}
		public String getMessage(int code, String subId, String language) 
		{
			if (code==FtpReply.REPLY_220_SERVICE_READY) return welcomeMessage;
			return rsc.getMessage(code, subId, language);
		}
		public List<String> getAvailableLanguages() 
		{
			return rsc.getAvailableLanguages();
		}
		@Override
		public Map<String, String> getMessages(String language) {
			return rsc.getMessages(language);
		}
    }
    
    // Steps run in order: optional JVM exit, server stop, admin service stop, login timer cancel;
    // each sits in its own try so one failure does not block the next, including a server that run
    // never created.
    public void stopServer()
    {
    	System.err.println("stopping FTP server...");
    	if (doExit && "true".equals(System.getProperty("zenvizo.connector.standalone")))
    	{
    		System.err.println("Exiting.");
    		// Exits before anything else is stopped; ending the JVM ends all threads.
    		System.exit(0);
    	}
    	try {server.stop();} catch (Exception e) {}
    	// This only clears the service's running flag; its accept loop notices it at the next
    	// 10-second timeout.
    	try {if (manager!=null) manager.stopServer();} catch (Exception e) {}
    	try {if (loginCheckerTimer!=null) loginCheckerTimer.cancel();} catch (Exception e) {}
    	System.err.println("FTP server stopped - exiting.");
    }

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getBindAddress()
	{
		return bindAddress;
	}

	public void setBindAddress(String bindAddress)
	{
		this.bindAddress = bindAddress;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public String getPassivePorts()
	{
		return passivePorts;
	}

	public void setPassivePorts(String passivePorts)
	{
		this.passivePorts = passivePorts;
	}

	public String getPassiveAddress()
	{
		return passiveAddress;
	}

	public void setPassiveAddress(String passiveAddress)
	{
		this.passiveAddress = passiveAddress;
	}

	public String getPassiveExternalAddress()
	{
		return passiveExternalAddress;
	}

	public void setPassiveExternalAddress(String passiveExternalAddress)
	{
		this.passiveExternalAddress = passiveExternalAddress;
	}

	public int getActiveLocalPort()
	{
		return activeLocalPort;
	}

	public void setActiveLocalPort(int activeLocalPort)
	{
		this.activeLocalPort = activeLocalPort;
	}

	public String getDefaultHomeDirectory()
	{
		return defaultHomeDirectory;
	}

	public void setDefaultHomeDirectory(String defaultHomeDirectory)
	{
		this.defaultHomeDirectory = defaultHomeDirectory;
	}

	public int getDefaultIdleSec()
	{
		return defaultIdleSec;
	}

	public void setDefaultIdleSec(int defaultIdleSec)
	{
		this.defaultIdleSec = defaultIdleSec;
	}

	public int getDefaultLoginInterval()
	{
		return defaultLoginInterval;
	}

	public void setDefaultLoginInterval(int defaultLoginInterval)
	{
		this.defaultLoginInterval = defaultLoginInterval;
	}

	public int getDefaultConcurrentLogin()
	{
		return defaultConcurrentLogin;
	}

	public void setDefaultConcurrentLogin(int defaultConcurrentLogin)
	{
		this.defaultConcurrentLogin = defaultConcurrentLogin;
	}

	public int getSslPort()
	{
		return sslPort;
	}

	public void setSslPort(int sslPort)
	{
		this.sslPort = sslPort;
	}

	public String getBindSslAddress()
	{
		return bindSslAddress;
	}

	public void setBindSslAddress(String bindSslAddress)
	{
		this.bindSslAddress = bindSslAddress;
	}

	public String getSslProtocol()
	{
		return sslProtocol;
	}

	public void setSslProtocol(String sslProtocol)
	{
		this.sslProtocol = sslProtocol;
	}

	public String getClientAuthentication()
	{
		return clientAuthentication;
	}

	public void setClientAuthentication(String clientAuthentication)
	{
		this.clientAuthentication = clientAuthentication;
	}

	public boolean isImplicitSecurityMode()
	{
		return implicitSecurityMode;
	}

	public void setImplicitSecurityMode(boolean implicitSecurityMode)
	{
		this.implicitSecurityMode = implicitSecurityMode;
	}

	public String getKeystoreFile()
	{
		return keystoreFile;
	}

	public void setKeystoreFile(String keystoreFile)
	{
		this.keystoreFile = keystoreFile;
	}

	public String getKeystorePassword()
	{
		return keystorePassword;
	}

	public void setKeystorePassword(String keystorePassword)
	{
		this.keystorePassword = keystorePassword;
	}

	public String getKeyAlias()
	{
		return keyAlias;
	}

	public void setKeyAlias(String keyAlias)
	{
		this.keyAlias = keyAlias;
	}

	public int getServicePort()
	{
		return servicePort;
	}

	public void setServicePort(int servicePort)
	{
		this.servicePort = servicePort;
	}

	public String getServiceBindAddress()
	{
		return serviceBindAddress;
	}

	public void setServiceBindAddress(String serviceBindAddress)
	{
		this.serviceBindAddress = serviceBindAddress;
	}

	public String getDefaultForbiddenCommands()
	{
		return defaultForbiddenCommands;
	}

	public void setDefaultForbiddenCommands(String defaultForbiddenCommands)
	{
		this.defaultForbiddenCommands = defaultForbiddenCommands;
	}

	public boolean isLogTransfert()
	{
		return logTransfert;
	}

	public void setLogTransfert(boolean logTransfert)
	{
		this.logTransfert = logTransfert;
	}

	public boolean isAnonymousLoginEnabled()
	{
		return anonymousLoginEnabled;
	}

	public void setAnonymousLoginEnabled(boolean anonymousLoginEnabled)
	{
		this.anonymousLoginEnabled = anonymousLoginEnabled;
	}

	public int getMaxAnonymousLogins()
	{
		return maxAnonymousLogins;
	}

	public void setMaxAnonymousLogins(int maxAnonymousLogins)
	{
		this.maxAnonymousLogins = maxAnonymousLogins;
	}

	public int getLoginFailureDelay()
	{
		return loginFailureDelay;
	}

	public void setLoginFailureDelay(int loginFailureDelay)
	{
		this.loginFailureDelay = loginFailureDelay;
	}

	public int getMaxLogins()
	{
		return maxLogins;
	}

	public void setMaxLogins(int maxLogins)
	{
		this.maxLogins = maxLogins;
	}

	public int getMaxLoginFailures()
	{
		return maxLoginFailures;
	}

	public void setMaxLoginFailures(int maxLoginFailures)
	{
		this.maxLoginFailures = maxLoginFailures;
	}

	public int getMaxThreads()
	{
		return maxThreads;
	}

	public void setMaxThreads(int maxThreads)
	{
		this.maxThreads = maxThreads;
	}

	public String getAdminLogin()
	{
		return adminLogin;
	}

	public void setAdminLogin(String adminLogin)
	{
		this.adminLogin = adminLogin;
	}

	public String getAdminPassword()
	{
		return adminPassword;
	}

	// Stores the value as given, then tries to decrypt it with Cipher and the fixed key. When the
	// result starts with that same two-letter marker, the marker is cut off and the rest becomes
	// the password; any exception or a result without the marker keeps the value as given, so
	// plain and encrypted forms are both accepted.
	public void setAdminPassword(String adminPassword)
	{
		this.adminPassword = adminPassword;
		try
		{
			String pass = Cipher.decrypt("WL", adminPassword);
			if (pass.startsWith("WL"))
			{
				this.adminPassword = pass.substring(2);
			}
		}
		catch (Exception e)
		{
		}
	}

	public boolean isEnableCnxDebug()
	{
		return enableCnxDebug;
	}

	public void setEnableCnxDebug(boolean enableCnxDebug)
	{
		this.enableCnxDebug = enableCnxDebug;
	}

	public boolean isEnableCnxControl()
	{
		return enableCnxControl;
	}

	public void setEnableCnxControl(boolean enableCnxControl)
	{
		this.enableCnxControl = enableCnxControl;
	}

	public boolean isCnxControlDebug()
	{
		return cnxControlDebug;
	}

	public void setCnxControlDebug(boolean cnxControlDebug)
	{
		this.cnxControlDebug = cnxControlDebug;
	}

	public String getDefaultLogEmailAddress()
	{
		return defaultLogEmailAddress;
	}

	public void setDefaultLogEmailAddress(String defaultLogEmailAddress)
	{
		this.defaultLogEmailAddress = defaultLogEmailAddress;
	}

	public String getDefaultLogEmailCommands()
	{
		return defaultLogEmailCommands;
	}

	public void setDefaultLogEmailCommands(String defaultLogEmailCommands)
	{
		this.defaultLogEmailCommands = defaultLogEmailCommands;
	}

	public int getMaxHeavyLoadTestUsers() 
	{
		return maxHeavyLoadTestUsers;
	}

	// Zero disables the heavy-load test users in every ZenvizoUserManager lookup.
	public void setMaxHeavyLoadTestUsers(int x) 
	{
		this.maxHeavyLoadTestUsers = x;
	}

	public String getHeavyLoadTestUsername() {
		return heavyLoadTestUsername;
	}

	public void setHeavyLoadTestUsername(String heavyLoadTestUsername) {
		this.heavyLoadTestUsername = heavyLoadTestUsername;
	}

	public String getSmtpHost()
	{
		return smtpHost;
	}

	public void setSmtpHost(String smtpHost)
	{
		this.smtpHost = smtpHost;
	}

	public int getSmtpPort()
	{
		return smtpPort;
	}

	public void setSmtpPort(int smtpPort)
	{
		this.smtpPort = smtpPort;
	}

	public String getSmtpUser()
	{
		return smtpUser;
	}

	public void setSmtpUser(String smtpUser)
	{
		this.smtpUser = smtpUser;
	}

	public String getSmtpPassword()
	{
		return smtpPassword;
	}

	public void setSmtpPassword(String smtpPassword)
	{
		this.smtpPassword = smtpPassword;
	}

	public String getMailFrom()
	{
		return mailFrom;
	}

	public void setMailFrom(String mailFrom)
	{
		this.mailFrom = mailFrom;
	}

	public String getRcptTo()
	{
		return rcptTo;
	}

	public void setRcptTo(String rcptTo)
	{
		this.rcptTo = rcptTo;
	}

	public String getMailSubject()
	{
		return mailSubject;
	}

	public void setMailSubject(String mailSubject)
	{
		this.mailSubject = mailSubject;
	}

	public String getSmtpSecurity()
	{
		return smtpSecurity;
	}

	public void setSmtpSecurity(String smtpSecurity)
	{
		this.smtpSecurity = smtpSecurity;
	}

	public boolean isPermissionsDebug()
	{
		return permissionsDebug;
	}

	public void setPermissionsDebug(boolean permissionsDebug)
	{
		this.permissionsDebug = permissionsDebug;
	}

	public boolean isDoExit()
	{
		return doExit;
	}

	public void setDoExit(boolean doExit)
	{
		this.doExit = doExit;
	}

	public String getWelcomeMessage()
	{
		return welcomeMessage;
	}

	public void setWelcomeMessage(String welcomeMessage)
	{
		this.welcomeMessage = welcomeMessage;
	}

	public String getUsers() {
		return users;
	}

	public void setUsers(String users) {
		this.users = users;
	}

	public boolean isInteractive()
	{
		return interactive;
	}

	public void setInteractive(boolean interactive)
	{
		this.interactive = interactive;
	}

	public String getCheckLoginPeriod()
	{
		return checkLoginPeriod;
	}

	public void setCheckLoginPeriod(String checkLoginPeriod)
	{
		this.checkLoginPeriod = checkLoginPeriod;
	}

	public String getSpecialCheckLoginUsers()
	{
		return specialCheckLoginUsers;
	}

	public void setSpecialCheckLoginUsers(String specialCheckLoginUsers)
	{
		this.specialCheckLoginUsers = specialCheckLoginUsers;
	}

	public String getSpecialCheckLoginPeriod()
	{
		return specialCheckLoginPeriod;
	}

	public void setSpecialCheckLoginPeriod(String specialCheckLoginPeriod)
	{
		this.specialCheckLoginPeriod = specialCheckLoginPeriod;
	}

	public String getSpecialLoginMailContent()
	{
		return specialLoginMailContent;
	}

	public void setSpecialLoginMailContent(String specialLoginMailContent)
	{
		this.specialLoginMailContent = specialLoginMailContent;
	}

	public String getUsersFile()
	{
		return usersFile;
	}

	public void setUsersFile(String usersFile)
	{
		this.usersFile = usersFile;
	}

	public String getUserManagerClass()
	{
		return userManagerClass;
	}

	public void setUserManagerClass(String userManagerClass)
	{
		this.userManagerClass = userManagerClass;
	}

	// Delegates to the library's suspend and logs to both the main and the ftpd logger; run must
	// have created the server first.
	public void suspendServer()
    {
    	server.suspend();
        System.err.println("/!\\ FTPServer suspended /!\\");
        log4j.warn("FTPServer suspended");
        logftp.warn("FTPServer suspended");
    }
    
    // Counterpart of suspendServer, with the same logging and the same need for a created server.
    public void resumeServer()
    {
    	server.resume();
        System.err.println("/!\\ FTPServer resumed /!\\");
        log4j.warn("FTPServer resumed");
        logftp.warn("FTPServer resumed");
    }
    
	// Adapts the principals store to the library's user manager. Users are rebuilt from principals
	// on every lookup, with no cache, so principal changes apply at the next login; heavy-load
	// test users are made up from their names alone. delete and save do nothing, so library calls
	// never change principals.
	class ZenvizoUserManager extends AbstractUserManager
	{
		public ZenvizoUserManager(String adminName)
		{
			// No password encryptor is given; authenticate below compares passwords itself.
			super(adminName, null);
		}
	
		public org.apache.ftpserver.ftplet.User getUserByName(String username) throws FtpException 
		{
			try
			{
				JBFtpUser user = null;
				
				User jbuser = getPrincipals().getUser(username);
	
				if (jbuser!=null)
				{
					user = new JBFtpUser();
					// Each "key=value" parameter with a non-empty key is copied, value expanded,
					// into the user's properties; entries without '=' or starting with it are
					// ignored, and a later duplicate key overwrites an earlier one, whereas
					// getUserProperty returns the first.
					if (jbuser.getParameters()!=null)
					{
						for (int i=0;i<jbuser.getParameters().length;i++)
						{
							int eq = jbuser.getParameters()[i].indexOf('=');
							if (eq>0)
							{
								String key = jbuser.getParameters()[i].substring(0, eq);
								String value = StringUtility.parseSystemProperty(jbuser.getParameters()[i].substring(eq+1));
								user.getProperties().put(key, value);
							}
						}
					}
					// Users not seen since the JVM started have no entry and keep the JBFtpUser
					// default.
					if (lastLoginTimeMap.get(jbuser.getName())!=null)
					{
						user.setLastLoginTime(lastLoginTimeMap.get(jbuser.getName()));
					}
					
					user.setName(jbuser.getName());
					
					// get user password
					if (!StringUtility.isEmpty(jbuser.getEncryptedPassword()))
					{
						user.setPassword(jbuser.decrypt(jbuser.getEncryptedPassword()));
					}
					else
					{
						user.setPassword(jbuser.getPassword());
					}
					
					boolean enabled = true;
					// Only the exact value "true" disables the account; any other value leaves it
					// enabled.
					if ("true".equals(getUserProperty(jbuser, "disabled")))
					{
						enabled = false;
					}
					
					user.setEnabled(enabled);
					// A missing parameter makes parseInt throw, which keeps the default, and the
					// same holds for a non-numeric one.
					int loginInterval = defaultLoginInterval;
					try
					{
						loginInterval = Integer.parseInt(getUserProperty(jbuser, "loginInterval"));
					}
					catch (Exception e) {}
					user.setLoginInterval(loginInterval);
					String homeDir = getUserProperty(jbuser, "directory");
					if (StringUtility.isEmpty(homeDir))
					{
						homeDir = StringUtility.parseSystemProperty(defaultHomeDirectory);
					}
					user.setHomeDirectory(homeDir);
					
					// The raw permissions string goes to JBFtpUser; DirPermissionFtplet reads it
					// through getDirPermission, and null there means no check.
					String dirPermission = getUserProperty(jbuser, "permissions");
					user.setDirPermission(dirPermission);
					
					try
					{
						// Seconds; a missing or non-numeric idleSec falls back to defaultIdleSec
						// in the catch.
						user.setMaxIdleTime(Integer.parseInt(getUserProperty(jbuser, "idleSec")));
					}
					catch (Exception e)
					{
						user.setMaxIdleTime(defaultIdleSec);
					}
					
					String p = getUserProperty(jbuser, "forbidden");
					if (p==null)
						user.setForbiddenCommand(defaultForbiddenCommands);
					else
						user.setForbiddenCommand(p);
					
					p = getUserProperty(jbuser, "logcmd");
					if (p==null)
					{
						user.setLoggedCommand(defaultLogEmailCommands);
					}
					else
					{
						user.setLoggedCommand(p);
					}
	
					// authorities
					List<Authority> authorities = new ArrayList<Authority>();
					// Write permission is given unless read-only is exactly "true".
					if (!"true".equals(getUserProperty(jbuser, "read-only")))
					{
						authorities.add(new WritePermission());
					}
					int nbConcurrentLogin = defaultConcurrentLogin;
					try
					{
						nbConcurrentLogin = Integer.parseInt(getUserProperty(jbuser, "concurrentLogin"));
					}
					catch (Exception e) {}
					// The library's ConcurrentLoginPermission takes the maximum logins and the
					// maximum logins per address; concurrentLogin=3 gives 3 and 6.
					authorities.add(new ConcurrentLoginPermission(nbConcurrentLogin, nbConcurrentLogin*2));
					authorities.add(new TransferRatePermission(0, 0)); // no limit
					user.setAuthorities(authorities);
				}
				else if (maxHeavyLoadTestUsers>0 && !StringUtility.isEmpty(heavyLoadTestUsername))
				{
					// heavy load test users: <heavyLoadTestUsername>_1 ... <heavyLoadTestUsername>_maxHeavyLoadTestUsers
					if (username.indexOf('_')>0)
					{
						int us = username.indexOf('_');
						if (heavyLoadTestUsername.equals(username.substring(0, us))) try
						{
							int nb = Integer.parseInt(username.substring(us+1));
							if (nb>0 && nb<=maxHeavyLoadTestUsers)
							{
	    						user = new JBFtpUser();
	    						user.setName(username);
	    						user.setPassword(username);
	    						user.setEnabled(true);
	    						String homeDir = StringUtility.parseSystemProperty(defaultHomeDirectory)+File.separator+username;
	    						File d = new File(homeDir);
	    						if (!d.exists())
	    						{
	    							d.mkdirs();
	    						}
	    						user.setHomeDirectory(homeDir);
	
	    						// authorities
	    						List<Authority> authorities = new ArrayList<Authority>();
	    						authorities.add(new WritePermission());
	    						user.setAuthorities(authorities);
							}
						}
						catch (Exception e) {}
					}
				}
				
				// Null for unknown names; any exception is logged at debug level and also gives
				// null.
				return user;
			}
			catch (Exception e)
			{
				log4j.debug("Error in ZenvizoUserManager.getUserByName("+username+")", e);
			}
			return null;
		}
	
		/**
		 * Principal names, without anonymous unless enabled, followed by the generated test names;
		 * a maximum of 3 with base "load" adds load_1, load_2 and load_3. Any failure gives null.
		 */
		public String[] getAllUserNames() throws FtpException 
		{
			try
			{
				User[] users = getPrincipals().getUser();
				ArrayList<String> list = new ArrayList<String>();
				for (int i=0;i<users.length;i++)
				{
					if (!"anonymous".equals(users[i].getName()) || anonymousLoginEnabled)
					{
						list.add(users[i].getName());
					}
				}
				// heavy load test users
				if (maxHeavyLoadTestUsers>0 && !StringUtility.isEmpty(heavyLoadTestUsername))
				{
					for (int i=0;i<maxHeavyLoadTestUsers;i++)
					{
						list.add(heavyLoadTestUsername+"_"+(i+1));
					}
				}
				return list.toArray(new String[list.size()]);
			}
			catch (Exception e)
			{
				log4j.debug("Error in ZenvizoUserManager.getAllUserNames()", e);
			}
			return null;
		}
		
		/**
		 * Maps each user with a nocnx-warn parameter to that period in milliseconds; a period that
		 * fails to parse drops only that user. The TreeMap sorts by name, so warning mails list
		 * users alphabetically; null on failure reading principals, which the caller's catch
		 * absorbs.
		 */
		public TreeMap<String, Long> getNoCnxWarnUserNames() 
		{
			try
			{
				User[] users = getPrincipals().getUser();
				TreeMap<String, Long> map = new TreeMap<String, Long>();
				for (int i=0;i<users.length;i++) try
				{
					if (getUserProperty(users[i], "nocnx-warn")!=null)
					{
						map.put(users[i].getName(), DateUtil.parsePeriod(getUserProperty(users[i], "nocnx-warn")));
					}
				}
				catch (Exception e) 
				{
				}
				return map;
			}
			catch (Exception e)
			{
				log4j.debug("Error in ZenvizoUserManager.getNoCnxWarnUserNames()", e);
			}
			return null;
		}
		
		/**
		 * anonymous is answered from the flag alone, declared or not. For other names the
		 * principals are checked first; a test name counts as existing when the part after its
		 * first underscore parses to a number from 1 to the maximum.
		 */
		public boolean doesExist(String username) throws FtpException 
		{
			if ("anonymous".equals(username) && !anonymousLoginEnabled) return false;
			if ("anonymous".equals(username) && anonymousLoginEnabled) return true;
			User user;
			try
			{
				user = getPrincipals().getUser(username);
				if (user==null && maxHeavyLoadTestUsers>0 && !StringUtility.isEmpty(heavyLoadTestUsername) && username.indexOf('_')>0)
				{
					// check if heavy load test users: <name>_1 ... <name>_maxHeavyLoadTestUsers
					try
					{
						int us = username.indexOf('_');
						int nb = Integer.parseInt(username.substring(us+1));
						if (nb>0 && nb<=maxHeavyLoadTestUsers)
						{
							return true;
						}
					}
					catch (Exception e) {}
				}
			}
			catch (Exception e)
			{
				log4j.debug("Error in ZenvizoUserManager.doesExist("+username+")", e);
				return false;
			}
			return user!=null;
		}
	
		/**
		 * A null password counts as empty, then the user is built by getUserByName and its
		 * password compared as a plain string. A match still fails when the name is in
		 * disabledUsers or the account is disabled; anonymous logins need the flag and a declared
		 * user named anonymous.
		 */
		public org.apache.ftpserver.ftplet.User authenticate(Authentication authentication) throws AuthenticationFailedException
		{
			try
			{
				if (authentication instanceof UsernamePasswordAuthentication)
				{
					UsernamePasswordAuthentication upauth = (UsernamePasswordAuthentication) authentication;
					String user = upauth.getUsername();
					String password = upauth.getPassword();
					
					if (user == null)
					{
						throw new AuthenticationFailedException("Authentication failed (no user name specified)");
					}
					if (password==null)
					{
						password = "";
					}
					JBFtpUser ftpuser = (JBFtpUser) getUserByName(user);
					
					if (ftpuser==null)
					{
						throw new AuthenticationFailedException("Authentication failed (user does not exists)");
					}
					
					if (ftpuser.getPassword()==null)
					{
						throw new AuthenticationFailedException("Authentication failed (user without password not permitted)");
					}
					if (ftpuser.getPassword().equals(password))
					{
						// check valid
						if (disabledUsers.get(user)==null && ftpuser.getEnabled())
						{
							return ftpuser;
						}
						else
						{
							throw new AuthenticationFailedException("Account disabled");
						}
					}
					throw new AuthenticationFailedException("Authentication failed");
				}
				else if (authentication instanceof AnonymousAuthentication)
				{
					if (!anonymousLoginEnabled)
					{
						throw new AuthenticationFailedException("Anonymous authentication not allowed");
					}
					
					JBFtpUser ftpuser = (JBFtpUser)getUserByName("anonymous");
					if (ftpuser==null)
					{
						throw new AuthenticationFailedException("Authentication failed (anonymous user not declared)");
					}
					return ftpuser;
				}
				else
				{
					// Not caught below, so this exception leaves the method unwrapped.
					throw new IllegalArgumentException("Authentication not supported by this user manager");
				}
			}
			catch (AuthenticationFailedException e)
			{
				throw e;
			}
			catch (FtpException e) 
			{
				// Any other FtpException from the lookup ends as a null user instead of a failure.
				return null;
			}
		}
	
		/**
		 * dynamic user callBack  - not implemented
		 */
		public void delete(String username) throws FtpException 
		{
		}
	
		/**
		 * dynamic user callBack  - not implemented
		 */
		public void save(org.apache.ftpserver.ftplet.User user) throws FtpException 
		{
		}
	}

	// In standalone mode conf/principals.xml is read afresh on every call, giving null when the
	// file is missing or unreadable; otherwise Manager's principals are returned.
	private Principals getPrincipals()
	{
		if (external)
		{
			Principals principals = null;
			try
			{
				File pr = new File(System.getProperty("zenvizo.base")+File.separator+"conf"+File.separator+"principals.xml");
				if (pr.exists())
				{
		    		principals = new Principals();
					principals.load(pr.getAbsolutePath());
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				principals = null;
			}
			return principals;
		}
		else
		{
			return Manager.getInstance().getPrincipals();
		}
	}
	
	// Standalone mode builds a session from a copy of the system properties plus the SMTP fields;
	// otherwise Manager's session is used.
	private Session getMailSession()
	{
		if (external)
		{
    		Properties prop = StringUtility.cloneProperties(System.getProperties());
    		prop.put("mail.transport.protocol", "smtp");
    		prop.put("mail.smtp.host", smtpHost);
    		// With sendpartial JavaMail still delivers to the accepted recipients when some
    		// addresses are rejected.
    		prop.put("mail.smtp.sendpartial", "true");
    		if (smtpPort>0)
    			prop.put("mail.smtp.port", ""+smtpPort);
    		if (mailFrom!=null)
    			prop.put("mail.smtp.from", mailFrom);
    		// Authentication is switched on only when an SMTP user is set; the password is added
    		// only if present.
    		if (smtpUser!=null)
    		{
    			prop.put("mail.smtp.user", smtpUser);
    			prop.put("mail.smtp.auth", "true");
    			if (smtpPassword!=null)
    			{
    				prop.put("mail.smtp.password", smtpPassword);
    			}
    		}
    		
        	// "ssl" connects through an SSL socket factory with no plain fallback and registers
        	// the security provider on each call; "tls" upgrades a plain connection with STARTTLS;
        	// any other value leaves the connection plain.
        	if ("ssl".equals(smtpSecurity))
        	{
        		Security.addProvider( new ZenvizoSecurityProvider().getSecurityProvider());
        		prop.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        		prop.put("mail.smtp.socketFactory.fallback", "false");
        		prop.put("mail.smtp.auth", "true"); // Pour activer l'authentification
        		prop.put("mail.smtp.ssl.enable", "true");//active le ssl
        		prop.put("mail.smtp.socketFactory.port", smtpPort);
        	}
        	else if ("tls".equals(smtpSecurity))
        	{
        		prop.put("mail.smtp.starttls.enable","true");
        	}

        	Session session;
    		// Without a user, getInstance builds a fresh session each call; with one,
    		// getDefaultInstance returns the JVM-wide default, which JavaMail creates on the first
    		// call and reuses afterwards.
    		if (smtpUser==null)
    		{
    			session =   Session.getInstance(prop);
    		}
    		else
    		{
    			session = Session.getDefaultInstance(prop, new Authenticator()
    			{
			        protected PasswordAuthentication getPasswordAuthentication()
		            {
		                return new PasswordAuthentication(smtpUser, smtpPassword);
		            }
    			});
    		}
	        return session;
		}
		else
		{
			return Manager.getInstance().getMailSession();
		}
	}
	
	// Returns the first member of the principals group "system", or null when there are no
	// principals, no such group or no members.
	private String getAdminName()
	{
		Principals p = getPrincipals();
		if (p==null) return null;
		Group sys = p.getGroup("system");
		if (sys==null || sys.getMember()==null || sys.getMember().length==0)
		{
			return null;
		}
		return sys.getMember()[0];
	}

	// The first parameter starting with the name plus "=" wins, and its value is expanded; the "="
	// in the match keeps "idle" from matching "idleSec=". Null when absent.
	private String getUserProperty(User jbuser, String propertyName)
	{
		String s = null;
		for (int i=0;jbuser.getParameters()!=null && i<jbuser.getParameters().length;i++)
		{
			if (jbuser.getParameters()[i].startsWith(propertyName+"="))
			{
				s = StringUtility.parseSystemProperty(jbuser.getParameters()[i].substring(propertyName.length()+1));
				break;
			}
		}
		return s;
	}

	// Only prints the property; it changes nothing.
	public void setConfigProperty(ConfigProperty cf)
	{
		System.err.println("==> FTPServer: property ignored: name="+ cf.getConfigPropertyName() + " type="+ cf.getConfigPropertyType()+ " value="+cf.getConfigPropertyValue());
	}

	// With port 2121, SSL port 9990, passive ports "30000-30010" and home /srv/ftp it gives
	// "FTPServer using regular port 2121 and SSL port 9990 passive-ports=30000-30010 - default
	// home directory /srv/ftp -  started".
	public String getMessage()
	{
		StringBuilder sb = new StringBuilder("FTPServer");
		try
		{
	        if (port>0 && regularPortStarted) 
	        {
	        	sb.append(" using regular port ").append(port);
	        	if (!StringUtility.isEmpty(bindAddress))
	        	{
	        		sb.append(" (bound on ").append(bindAddress).append(")");
	        	}
	        }
	        if (sslPort>0 && sslPortStarted) 
	        {
	        	// The joining word follows the configured port value, not whether the plain
	        	// listener was added.
	        	if (port>0)
		        	sb.append(" and");
	        	else
	        		sb.append(" using");
	        	sb.append(" SSL port ").append(sslPort);
	        	if (!StringUtility.isEmpty(bindSslAddress))
	        	{
	        		sb.append(" (bound on ").append(bindSslAddress).append(")");
	        	}
	        }
	        if (!StringUtility.isEmpty(passivePorts))
	        {
	        	sb.append(" passive-ports=").append(passivePorts);
	        }
	        if (homeDirectory!=null) sb.append(" - default home directory ").append(homeDirectory.getAbsolutePath()+" - "); 
		}
		catch (Exception e) {}
        sb.append(" started");
        return sb.toString();
	}
	
	/**
	 * Ftplet: rejects the commands forbidden for the user
	 */
	private class QuotaFtplet implements Ftplet
	{
	    FtpletContext ftpletContext;
	
	    public void init(FtpletContext ftpletContext) throws FtpException
	    {
	        this.ftpletContext = ftpletContext;
	    }
	
	    public void destroy()
	    {
	    }
	
	    public FtpletResult afterCommand(FtpSession session,FtpRequest request, FtpReply reply) throws FtpException, IOException
	    {
	        return FtpletResult.DEFAULT;
	    }
	
	    public FtpletResult onConnect(FtpSession session) throws FtpException, IOException
	    {
	        return FtpletResult.DEFAULT;
	    }
	
	    public FtpletResult onDisconnect(FtpSession session) throws FtpException, IOException
	    {
	        return FtpletResult.DEFAULT;
	    }
	
	    /**
	     * Compares the command, ignoring case, with the user's forbidden list; a match writes a
	     * 550 reply and returns SKIP so the library does not run the command. Only sessions
	     * holding a JBFtpUser are checked, so users from another user manager are never restricted
	     * here.
	     */
	    public FtpletResult beforeCommand(FtpSession session,FtpRequest request) throws FtpException, IOException
		{
			try
			{
	    		if (session.getUser() instanceof JBFtpUser)
	    		{
				    JBFtpUser ftpuser = (JBFtpUser)session.getUser();
				    if (ftpuser!=null && ftpuser.getForbiddenCommand()!=null)
				    {
				    	for (int i=0;i<ftpuser.getForbiddenCommand().length;i++)
				    	{
				    		if (ftpuser.getForbiddenCommand()[i].equalsIgnoreCase(request.getCommand()))
				    		{
				    			session.write(new DefaultFtpReply(FtpReply.REPLY_550_REQUESTED_ACTION_NOT_TAKEN, request.getCommand()+" : command not allowed for this user"));
			                    return FtpletResult.SKIP;
				    		}
				    	}
				    }
	    		}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	        return FtpletResult.DEFAULT;
		}
	}
	
	/**
	 * Ftplet: log transfered files
	 */
	private class LogTxFtplet implements Ftplet
	{
	
	    public void init(FtpletContext ftpletContext) throws FtpException
	    {
	    }
	
	    public void destroy() {}
	
	    /**
	     * Logs after the command whatever its reply, with the argument as sent and the session's
	     * working directory.
	     */
	    public FtpletResult afterCommand(FtpSession session,FtpRequest request, FtpReply reply) throws FtpException, IOException
	    {
        	if ("STOR".equalsIgnoreCase(request.getCommand()) || "DELE".equalsIgnoreCase(request.getCommand()) || "RETR".equalsIgnoreCase(request.getCommand()))
        	{
        		try
        		{
        			logftp.info(request.getCommand()+" file "+request.getArgument()+" in dir "+session.getFileSystemView().getWorkingDirectory().getAbsolutePath());
        		}
        		catch (Exception e) {}
        	}
	        return FtpletResult.DEFAULT;
	    }
	
	    public FtpletResult onConnect(FtpSession session) throws FtpException, IOException
	    {
	        return FtpletResult.DEFAULT;
	    }
	
	    public FtpletResult onDisconnect(FtpSession session) throws FtpException, IOException
	    {
	        return FtpletResult.DEFAULT;
	    }
	
	    public FtpletResult beforeCommand(FtpSession session,FtpRequest request) throws FtpException, IOException
	    {
	        return FtpletResult.DEFAULT;
	    }
	}

	/**
	 * Ftplet: check permissions per dir user, records last login times
	 */
	private class DirPermissionFtplet implements Ftplet
	{
		boolean debug;
		
		DirPermissionFtplet(boolean debug)
		{
			this.debug = debug;
		}
		
	    public void init(FtpletContext ftpletContext) throws FtpException
	    {
	    }

	    public void destroy() {}

	    /**
	     * The login time is recorded after PASS whenever the session holds a JBFtpUser.
	     */
	    public FtpletResult afterCommand(FtpSession session,FtpRequest request, FtpReply reply) throws FtpException, IOException
	    {
        	if (session.getUser() instanceof JBFtpUser) try
        	{
        		if ("PASS".equalsIgnoreCase(request.getCommand()))
        		{
				    JBFtpUser ftpuser = (JBFtpUser)session.getUser();
				    logftp.debug("DirPermissionFtplet.afterCommand: user="+ftpuser);
			        if (ftpuser!=null)
			        	lastLoginTimeMap.put(ftpuser.getName(), System.currentTimeMillis());
        		}
        	}
        	catch (Exception e)
        	{
        		logftp.error("DirPermissionFtplet.afterCommand for user : "+session.getUser(), e);
        	}
	        return FtpletResult.DEFAULT;
	    }

	    public FtpletResult onConnect(FtpSession session) throws FtpException, IOException
	    {
	        return FtpletResult.DEFAULT;
	    }

	    /**
	     * Disconnect overwrites the same entry, so the map holds the time of the latest login or
	     * disconnect.
	     */
	    public FtpletResult onDisconnect(FtpSession session) throws FtpException, IOException
	    {
        	try
        	{
        		if (session.getUser() instanceof JBFtpUser)
        		{
				    JBFtpUser ftpuser = (JBFtpUser)session.getUser();
				    logftp.debug("DirPermissionFtplet.onDisconnect: user="+ftpuser);
			        if (ftpuser!=null)
			        	lastLoginTimeMap.put(ftpuser.getName(), System.currentTimeMillis());
        		}
        	}
        	catch (Exception e)
        	{
        		logftp.error("DirPermissionFtplet.onDisconnect for user : "+session.getUser(), e);
        	}
	        return FtpletResult.DEFAULT;
	    }

	    /**
	     * Checks STOR, DELE and RETR against the permission of the target's directory. With
	     * working directory "/" and argument "in/a.txt" the path "/in/a.txt" gives directory "in";
	     * argument "a.txt" gives "/a.txt", whose slash is at index 0, so the directory becomes "/"
	     * and then the empty string.
	     */
	    public FtpletResult beforeCommand(FtpSession session,FtpRequest request) throws FtpException, IOException
	    {
        	if ("STOR".equalsIgnoreCase(request.getCommand()) || "DELE".equalsIgnoreCase(request.getCommand()) || "RETR".equalsIgnoreCase(request.getCommand()))
        	{
        		try
        		{
	        		if (session.getUser() instanceof JBFtpUser)
	        		{
	                	String directory = session.getFileSystemView().getWorkingDirectory().getAbsolutePath();
	                	if (request.hasArgument())
	                	{
	                		String path = session.getFileSystemView().getFile(request.getArgument()).getAbsolutePath();
	                		int sl = path.lastIndexOf('/');
	                		directory = sl>0 ? path.substring(0, sl) : "/";
	                	}
					    // The leading slash is removed, so keys passed to getDirPermission are
					    // relative, like "in", and the root is the empty string.
					    if (directory.startsWith("/"))
					    {
					    	directory = directory.substring(1);
					    }
					    
					    // allowed ?
					    JBFtpUser ftpuser = (JBFtpUser)session.getUser();
					    String perm = ftpuser.getDirPermission(directory);
					    
					    if (debug) log4j.info("DirPermissionFtplet.beforeCommand: directory=["+directory+"] perm=["+perm+"] command="+request.getCommand());
					    if (perm==null)
					    {
					    	// default = no check
					    	return FtpletResult.DEFAULT;
					    }
					    // STOR needs "w", DELE needs "x" and RETR needs "r" in the permission
					    // string; a missing letter writes a 550 reply, logs to both loggers and
					    // skips the command.
					    if (("STOR".equalsIgnoreCase(request.getCommand()) && perm.indexOf("w")==-1) ||
					    	("DELE".equalsIgnoreCase(request.getCommand()) && perm.indexOf("x")==-1) ||
					    	("RETR".equalsIgnoreCase(request.getCommand()) && perm.indexOf("r")==-1))
					    {
					    	session.write(new DefaultFtpReply(FtpReply.REPLY_550_REQUESTED_ACTION_NOT_TAKEN, request.getCommand()+" : command not allowed in directory '"+directory+"' of ftp user '"+ftpuser.getName()+"'"));
					    	log4j.warn(request.getCommand()+" : command not allowed in directory '"+directory+"' of user '"+ftpuser.getName()+"'");
				            logftp.warn(request.getCommand()+" : command not allowed in directory '"+directory+"' of user '"+ftpuser.getName()+"'");
				            return FtpletResult.SKIP;
					    }
	        		}
        		}
        		catch (Exception e)
        		{
        			// On any error the command proceeds, with no check applied.
        			if (debug) log4j.info("DirPermissionFtplet.beforeCommand: error", e);
        		}
	        }
        	
	        return FtpletResult.DEFAULT;
	    }
	}
	
	/**
	 * Ftplet: records logged commands and sends them by mail
	 */
	private class MailLogFtplet implements Ftplet
	{
	    public void init(FtpletContext ftpletContext) throws FtpException
	    {
	    }
	
	    public void destroy() {}
	
	    /**
	     * A matching command is appended as command, argument and working directory joined by form
	     * feeds; SendMail splits entries on the same character.
	     */
	    public FtpletResult afterCommand(FtpSession session,FtpRequest request, FtpReply reply) throws FtpException, IOException
	    {
	    	try
	    	{
	    		if (session.getUser() instanceof JBFtpUser)
	    		{
				    JBFtpUser user = (JBFtpUser)session.getUser();
				    if (user!=null && user.getLoggedCommand()!=null)
				    {
				    	for (int i=0;i<user.getLoggedCommand().length;i++)
				    	{
				    		if (request.getCommand().equalsIgnoreCase(user.getLoggedCommand()[i]))
				    		{
				    			user.getHistory().add(request.getCommand()+"\f"+request.getArgument()+"\f"+session.getFileSystemView().getWorkingDirectory().getAbsolutePath());
				    			break;
				    		}
				    	}
				    }
	    		}
	    	}
	    	catch (Exception e)
	    	{
	    		log4j.error("error MailLogFtplet.afterCommand", e);
	    	}
	        return FtpletResult.DEFAULT;
	    }
	
	    public FtpletResult onConnect(FtpSession session) throws FtpException, IOException
	    {
	        return FtpletResult.DEFAULT;
	    }
	
	    public FtpletResult onDisconnect(FtpSession session) throws FtpException, IOException
	    {
	    	try
	    	{
	    		if (session.getUser() instanceof JBFtpUser)
	    		{
				    JBFtpUser user = (JBFtpUser)session.getUser();
				    if (user!=null && user.getHistory().size()>0)
				    {
				    	// Mail is sent on its own thread so SMTP does not hold up the disconnect;
				    	// the history is not cleared here.
				    	SendMail sm = new SendMail(session);
				    	sm.start();
				    }
	    		}
	    	}
	    	catch (Exception e)
	    	{
	    		log4j.error("error MailLogFtplet.onDisconnect", e);
	    	}
	        return FtpletResult.DEFAULT;
	    }
	
	    public FtpletResult beforeCommand(FtpSession session,FtpRequest request) throws FtpException, IOException
	    {
	    	return FtpletResult.DEFAULT;
	    }
	}
	
	/**
	 * send mail after session disconnect
	 */
	class SendMail extends Thread
	{
		FtpSession session;
		SendMail(FtpSession session)
		{
			this.session = session;
		}
		
		/**
		 * The recipient is the user's logEmailAddress property or the default, and nothing is sent
		 * when both are empty. The sender is mailFrom, else the server's SMTP default sender when
		 * not standalone, else the user name at the local host.
		 */
		public void run()
		{
			try
			{
    			if (!(session.getUser() instanceof JBFtpUser)) return;
			    JBFtpUser user = (JBFtpUser)session.getUser();
			    
			    String rcpt = defaultLogEmailAddress;
			    String s = user.getProperties().getProperty("logEmailAddress");
			    if (s!=null)
			    {
			    	rcpt = s;
			    }
			    if (!StringUtility.isEmpty(rcpt))
			    {
			    	MailMessage mm = new MailMessage();
					mm.setDate(new Date());
					if (!StringUtility.isEmpty(mailSubject))
					{
						mm.setSubject(mailSubject);
					}
					else
					{
						mm.setSubject("FTPServer notification");
					}
					if (!StringUtility.isEmpty(mailFrom))
					{
						mm.setFromAddress(mailFrom);
					}
					else if (!external && Manager.getInstance().getResources().getSmtp()!=null && !StringUtility.isEmpty(Manager.getInstance().getResources().getSmtp()[0].getDefaultSender()))
					{
						mm.setFromAddress(Manager.getInstance().getResources().getSmtp()[0].getDefaultSender());
					}
					else
					{
						String domain = InetAddress.getLocalHost().getHostName();
						if (domain.indexOf('.')==-1)
						{
							domain = domain+".local";
						}
						mm.setFromAddress(user.getName()+"@"+domain);
					}
					mm.setToAddress(rcpt);
					StringBuilder sb = new StringBuilder("Details :\n\n");
					sb.append("FTP user : ").append(user.getName()).append("\n");
					sb.append("Client address : ");
					sb.append(session.getClientAddress().getHostName()).append(" / ");
					sb.append(session.getClientAddress().getAddress().getHostAddress()).append("\n");
					sb.append("Login time : ").append(sdf.format(session.getLoginTime())).append("\n");
					sb.append("Commands : \n\n");
					for (int i=0;i<user.getHistory().size();i++)
					{
						String[] cmd = StringUtility.toArray(user.getHistory().get(i), "\f");
						sb.append(i+1).append(" : ").append(cmd[0]).append(" ").append(cmd[1]);
						sb.append(" in dir ").append(cmd[2]);
						if ("stor".equalsIgnoreCase(cmd[0]))
						{
							try
							{
								// Home directory and recorded directory are joined as strings:
								// home "/srv/ftp", directory "/in" and argument "a.txt" give
								// /srv/ftp/in/a.txt, whose size is reported if it exists.
								String fn = user.getHomeDirectory()+cmd[2];
								File dir = new File(fn);
								File f = new File(dir, cmd[1].trim());
								if (f.exists())
								{
									sb.append(" (size=").append(f.length()).append(" path=").append(f.getAbsolutePath()).append(")");
								}
								else
								{
									sb.append(" (file not found :-/)");
								}
							}
							catch (Exception e)
							{
								log4j.error("error MailLogFtplet.SendMail : can't get file info", e);
							}
						}
						sb.append("\n");
					}
					sb.append("\n\n");
					sb.append("FTP Host : ").append(InetAddress.getLocalHost().getHostName());
					sb.append(" / ").append(InetAddress.getLocalHost().getHostAddress());
					// The port is the one the session connected to, plain or SSL.
					sb.append(" port : ").append(session.getServerAddress().getPort()).append("\n");
					mm.setText(sb.toString());
			        JMimeMessage msg = new JMimeMessage(getMailSession());
					MailMessage.formatMessage(mm, msg);
					Transport.send(msg);
					log4j.info("MailLogFtplet.SendMail : mail sent to "+rcpt);
			    }
			}
			catch (Exception e)
			{
				log4j.error("error MailLogFtplet.SendMail", e);
			}
		}
	}
	
	/**
	 * Ftplet: cnx limiter
	 */
	private class CnxQuotaFtplet implements Ftplet
	{
		boolean debug;
	    CnxQuotaFtplet(boolean debug)
	    {
	    	this.debug = debug;
	    }
	    public void init(FtpletContext ftpletContext) throws FtpException
	    {
	    }
	
	    public void destroy() {}
	
	    /**
	     * After a successful PASS the address entry is marked logged in and given the user; after
	     * QUIT from a logged-in session the entry is removed. A missing entry throws inside the
	     * try and is ignored.
	     */
	    public FtpletResult afterCommand(FtpSession session,FtpRequest request, FtpReply reply) throws FtpException, IOException
	    {
	    	if ("PASS".equalsIgnoreCase(request.getCommand()) && session.isLoggedIn())
	    	{
	    		try
	    		{
	    			clients.get(session.getClientAddress().getAddress().getHostAddress()).put("logged-in", "1");
	    			clients.get(session.getClientAddress().getAddress().getHostAddress()).put("user", session.getUser());
	        		if (debug) log4j.info("put "+clients.get(session.getClientAddress().getAddress().getHostAddress())+" for "+getInfo(session));
	    		}
	    		catch (Exception e) {}
	    	}
	    	else if ("QUIT".equalsIgnoreCase(request.getCommand()) && session.isLoggedIn())
	    	{
	    		try
	    		{
	    			clients.remove(session.getClientAddress().getAddress().getHostAddress());
	        		if (debug) log4j.info("removed for "+getInfo(session));
	    		}
	    		catch (Exception e) {}
	    	}
	        return FtpletResult.DEFAULT;
	    }
	
	    /**
	     * Per client address: a new address is stored with its connect time; one that had logged
	     * in gets a new time and is marked not logged in; one that connected without logging in is
	     * refused until 10 x defaultIdleSec seconds have passed. With 60 s and a previous connect
	     * 120 s ago, the client is disconnected and told to wait 480 s.
	     */
	    public FtpletResult onConnect(FtpSession session) throws FtpException, IOException
	    {
	    	try
	    	{
	    		long now = System.currentTimeMillis();
	    		Properties p = clients.get(session.getClientAddress().getAddress().getHostAddress());
	    		if (debug) log4j.info("get "+p+" for "+getInfo(session));
	    		if (p==null)
	    		{
	    			p = new Properties();
	    			clients.put(session.getClientAddress().getAddress().getHostAddress(), p);
	    			p.put("cnx-time", sdf.format(new Date(now)));
	        		if (debug) log4j.info("put "+p+" for "+getInfo(session));
	    		}
				else if ("1".equals(p.getProperty("logged-in")))
				{
					p.put("cnx-time", sdf.format(new Date(now)));
					p.put("logged-in", "0");
	        		if (debug) log4j.info("put "+p+" for "+getInfo(session));
				}
				else
				{
					// cnx-time keeps only whole seconds, so the wait can be off by up to one
					// second.
					long lastCnx = sdf.parse(p.getProperty("cnx-time")).getTime();
					long nbsec = (now - lastCnx)/1000;
					if (nbsec<10*defaultIdleSec) // still 10 x idle.sec
					{
						long x = 10*defaultIdleSec-nbsec;
			    		log4j.info("connection from "+getInfo(session)+" not available before "+x+" seconds");
						return FtpletResult.DISCONNECT;
					}
				}
	    	}
	    	catch (Exception e) 
	    	{
	    		// Errors, such as a time that no longer parses, let the connection through.
	    		if (debug) log4j.info("error CnxQuotaFtplet.onConnect", e);
	    	}
	        return FtpletResult.DEFAULT;
	    }
	
	    public FtpletResult onDisconnect(FtpSession session) throws FtpException, IOException
	    {
	        return FtpletResult.DEFAULT;
	    }
	
	    public FtpletResult beforeCommand(FtpSession session,FtpRequest request) throws FtpException, IOException
	    {
	        return FtpletResult.DEFAULT;
	    }
	    
	    /**
	     * Client address and the server port it reached, as used in the debug log lines.
	     */
	    private String getInfo(FtpSession session)
	    {
	    	return session.getClientAddress().getAddress().getHostAddress()+":"+session.getServerAddress().getPort();
	    }
	}
	
	private class DebugFtplet implements Ftplet
	{
	
	    public void init(FtpletContext ftpletContext) throws FtpException
	    {
	    	System.err.println("DebugFtplet.init");
	    }
	
	    public void destroy() 
	    {
	    	System.err.println("DebugFtplet.destroy");
	    }
	
	    public FtpletResult afterCommand(FtpSession session,FtpRequest request, FtpReply reply) throws FtpException, IOException
	    {
	    	System.err.println("DebugFtplet.afterCommand "+request.getRequestLine()+" from "+getInfo(session));
	        return FtpletResult.DEFAULT;
	    }
	
	    public FtpletResult onConnect(FtpSession session) throws FtpException, IOException
	    {
	    	System.err.println("DebugFtplet.onConnect from "+getInfo(session));
	        return FtpletResult.DEFAULT;
	    }
	
	    public FtpletResult onDisconnect(FtpSession session) throws FtpException, IOException
	    {
	    	System.err.println("DebugFtplet.onDisconnect from "+getInfo(session));
	        return FtpletResult.DEFAULT;
	    }
	
	    public FtpletResult beforeCommand(FtpSession session,FtpRequest request) throws FtpException, IOException
	    {
	    	System.err.println("DebugFtplet.beforeCommand "+request.getRequestLine()+" from "+getInfo(session));
	        return FtpletResult.DEFAULT;
	    }
	    
	    /**
	     * Adds the session id and login state to the address for each printed event.
	     */
	    private String getInfo(FtpSession session)
	    {
	    	return session.getSessionId()+" = "+session.getClientAddress().getAddress().getHostAddress()+":"+session.getServerAddress().getPort()+" logged-in="+session.isLoggedIn();
	    }
	}
	
	/**
	 * service port 
	 */
	private class FTPServiceManager extends Thread
	{
		UserManager userManager;
		boolean running = true;
		ServerSocket serverSocket;
		FTPServer parent;
		
		FTPServiceManager(UserManager userManager)
		{
			this.userManager = userManager;
		}
		
		void setFTPServer(FTPServer parent)
		{
			this.parent = parent;
		}
		
		/**
		 * Binds to all addresses when serviceBindAddress is empty or "*". The 10-second accept
		 * timeout lets the loop see the running flag; each accepted connection gets its own
		 * FTPManager thread and a read timeout of defaultIdleSec seconds.
		 */
		public void run()
		{
	        System.err.println("FTPServiceManager waiting connection on port "+servicePort+(!StringUtility.isEmpty(serviceBindAddress)?" bind on "+serviceBindAddress:""));

	        // wait for admin request
	        try
	        {
	        	if (StringUtility.isEmpty(serviceBindAddress) || "*".equals(serviceBindAddress))
	        	{
	        		serverSocket = new ServerSocket(servicePort);
	        	}
	        	else
	        	{
	        		InetSocketAddress bind = new InetSocketAddress(serviceBindAddress, servicePort);
		            serverSocket = new ServerSocket();
		            serverSocket.bind(bind);
	        	}
		        serverSocket.setSoTimeout(10000);
		        while (running)
		        {
		        	try
		        	{
		        		Socket socket = serverSocket.accept();
		        		socket.setSoTimeout(defaultIdleSec*1000);
				        System.err.println("FTPServiceManager server accepts new connection from "+socket.getInetAddress().getHostAddress());
				        FTPManager mgr = new FTPManager(socket, userManager, parent);
				        mgr.start();
		        	}
		        	catch (SocketTimeoutException e) 
		        	{
		        		// nothing
					}
		        	catch (InterruptedIOException e) 
		        	{
		        		// nothing
					}
		        	catch (Exception e)
		        	{
		        		if (running) e.printStackTrace();
		        	}
		        }
	        }
	        catch (Exception e)
	        {
	    		if (running) e.printStackTrace();
	        }
	        System.err.println("FTPServiceManager stopped.");
	        try {serverSocket.close();} catch (Exception e) {}
		}
		
		/**
		 * Only clears the flag; the socket closes after the loop ends.
		 */
		public void stopServer()
		{
			running = false;
		}
	}
	
	private class FTPManager extends Thread
	{
		UserManager userManager;
		Socket socket;
		OutputStream out;
		byte[] nl = "\r\n".getBytes();
		boolean stopping;
		boolean allowstopping;
		FTPServer parent;
		
		FTPManager(Socket socket, UserManager userManager, FTPServer parent)
		{
			this.socket = socket;
			this.userManager = userManager;
			this.parent = parent;
		}
		
		/**
		 * Speaks a line-based dialogue: a 220 greeting, then up to three login and password
		 * attempts, then commands until quit or shutdown. The admin credentials also allow
		 * shutdown; other users must pass the user manager and be its admin, and may use every
		 * other command.
		 */
		public void run()
		{
			try
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				out = socket.getOutputStream();
				write("220 JBFTP-AUTH\r\nlogin:", false);
				int i=0;
				boolean auth = false;
				// A null line also counts as an attempt, so a closed input ends the login loop
				// after three rounds.
				while (i<3)
				{
					if (i>0)
					{
						write("login:", false);
					}
					String username = in.readLine();
					if (username==null) 
					{
						i++;
						continue;
					}
					username = username.trim();
					write("password:", false);
					String password = in.readLine();
					if (password==null) 
					{
						i++;
						continue;
					}
					password = password.trim();
					if (StringUtility.equals(username, adminLogin) && StringUtility.equals(password, adminPassword))
					{
						auth = true;
						allowstopping = true;
						break;
					}
					else try
					{
						UsernamePasswordAuthentication upa = new UsernamePasswordAuthentication(username, password);
						// Either a failed authentication or a non-admin user answers "Login
						// incorrect" and uses up one attempt.
						if (userManager.authenticate(upa)==null || !userManager.isAdmin(username))
						{
							write("Login incorrect");
							i++;
							continue;
						}
		            	auth = true;
		            	break;
					}
					catch (Exception e)
					{
						write("Login incorrect");
						i++;
						continue;
					}
				}
	            if (!auth)
	            {
	            	write("Permission denied.");
	            	return;
	            }
	            
	            // command
	            while (true)
	            {
	            	write("Command ? ");
	            	String cmd = in.readLine();
	            	System.err.println("received command ["+cmd+"]");
	            	if ("quit".equalsIgnoreCase(cmd))
	            	{
	            		write("bye !");
	            		break;
	            	}
	            	else if ("suspend".equalsIgnoreCase(cmd))
	            	{
	            		suspendServer();
	            		write("OK");
	            	}
	            	else if ("resume".equalsIgnoreCase(cmd))
	            	{
	            		resumeServer();
	            		write("OK");
	            	}
	            	else if ("shutdown".equalsIgnoreCase(cmd) && external)
	            	{
	            		if (allowstopping)
	            		{
	            			stopping = true;
	            			// Calls the outer server's stopServer(); the stopping flag keeps the
	            			// socket errors that follow from being printed.
	            			stopServer();
		            		break;
	            		}
	            		else
	            		{
	            			write("command not allowed :-/");
	            		}
	            	}
	            	else if ("cli".equalsIgnoreCase(cmd))
	            	{
	            		write(clients.toString());
	            	}
	            	else  if ("save".equalsIgnoreCase(cmd)) try
	            	{
	        			// Saves the current bean properties to a new timestamped file under
	        			// ${zenvizo.home}; the removed keys come from the status getters, which
	        			// are read-only reports rather than settings.
	        			Properties p = BeanProperties.getProperties(parent, true);
	        			p.remove("serverTxLogList");
	        			p.remove("serverLogList");
	        			p.remove("serverStatus");
	        			p.remove("serverParameters");
	        			System.err.println("ftp-properties : "+p);
	        			File out = new File(StringUtility.parseSystemProperty("${zenvizo.home}"), "ftp-server-"+System.currentTimeMillis()+".properties");
	        			FileOutputStream fos = new FileOutputStream(out);
	        			p.store(fos, "FTPServer");
	    				fos.flush();
	    				fos.close();
	    				write("OK "+out.getAbsolutePath());
	            	}
	            	catch (Exception e)
	            	{
	            		write("KO: "+e.toString());
	            	}
	            	else if (cmd.startsWith("disable "))
	            	{
	            		// The name is the text after "disable ", so "disable u1" stores "u1"; it
	            		// lasts until "enable u1" or a restart.
	            		disabledUsers.put(cmd.substring(8), "disabled");
	            		write("OK");
	            	}
	            	else if (cmd.startsWith("enable "))
	            	{
	            		disabledUsers.remove(cmd.substring(7));
	            		write("OK");
	            	}
	            	else
	            	{
	            		write("ERR : '"+cmd+"' : command not understood");
	            	}
	            }
			}
			catch (Exception e)
			{
	    		if (!stopping) e.printStackTrace();
			}
			finally
			{
				try {socket.close();} catch (Exception e) {}
			}
			System.err.println("FTPManager connection closed.");
		}
		
		private void write(String msg) throws IOException
		{
			write(msg, true);
		}
		
		/**
		 * Text is encoded with the platform charset; newLine adds CRLF, and every call flushes.
		 */
		private void write(String msg, boolean newLine) throws IOException
		{
			out.write(msg.getBytes());
			if (newLine) out.write(nl);
			out.flush();
		}		
	}
	
	private class LoginChecker extends TimerTask
	{
		String specialUsers;
		LoginChecker() {}
		LoginChecker(String users)
		{
			specialUsers = users;
		}

		/**
		 * Collects principals users with a nocnx-warn period who have not logged in within it,
		 * optionally limited to specialUsers, and mails them if any. With a 1-day period, a user
		 * last seen 25 hours ago is listed with that time; one never seen is listed with 0 once
		 * the server has run longer than the period.
		 */
		public void run()
		{
			long now = System.currentTimeMillis();
			TreeMap<String, Long> map = new TreeMap<String, Long>();
			
            String[] surveyUsers = null;
            boolean skip;
	        
	        if (!StringUtility.isEmpty(specialUsers))
	        {
	        	surveyUsers = StringUtility.toArray(specialUsers, ",", true);
	        }
			if (zenvizoUserManager!=null)
			{
				try
				{
					TreeMap<String, Long> usersMap = zenvizoUserManager.getNoCnxWarnUserNames();
					Iterator<String> it = usersMap.keySet().iterator();
					while (it.hasNext())
					{
						skip = false;
						String username = it.next();
						if (surveyUsers!=null)
						{
							skip = true;
							for (int i=0;i<surveyUsers.length;i++)
							{
								if (surveyUsers[i].equals(username))
								{
									skip = false;
									break;
								}
							}
						}
						if (skip) 
						{
							continue;
						}
						
						// The period in milliseconds from getNoCnxWarnUserNames.
						long nocnxWarn = usersMap.get(username);
						
						Long lastLogin = lastLoginTimeMap.get(username);
						
						if (lastLogin==null)
						{
							// For users not seen since start, the server start time stands in for
							// the last login, and 0 records that case for the mail text.
							if (startTime < now-nocnxWarn)
							{
								map.put(username, 0l);
							}
						}
						else if (lastLogin < now-nocnxWarn)
						{
							map.put(username, lastLogin);
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			if (map.size()>0)
			{
				sendMail(map);
			}

			try
			{
        		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				// Logs the next run using this task's own period, the second one when a user list
				// was given.
				log4j.info("LoginChecker next check : "+sdf.format(new Date(System.currentTimeMillis()+DateUtil.parsePeriod(specialUsers==null?checkLoginPeriod:specialCheckLoginPeriod))));
			}
			catch (Exception e) {}
		}
		
		/**
		 * Builds a header line with host, address and ports, then either a default mail with
		 * subject, sender and rcptTo, or, for the second checker with a template, a mail built
		 * from the template file whose _MESSAGE_ and _FOOTER_ markers are replaced. Failures are
		 * logged with the user map.
		 */
		private void sendMail(TreeMap<String, Long> map)
		{
    		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    		long now = System.currentTimeMillis();
    		String logMsg = "";
			try
			{
				StringBuilder sb;
				
				// hostName and passiveExternalAddress replace the looked-up local name and address
				// when set.
				String host = hostName;
				if (StringUtility.isEmpty(host)) host = InetAddress.getLocalHost().getHostName();
				String address = passiveExternalAddress;
				if (StringUtility.isEmpty(passiveExternalAddress)) address = InetAddress.getLocalHost().getHostAddress();
				sb = new StringBuilder();
				sb.append("FTP Host: ").append(host).append(" / ").append(address);
				if (port>0)
				{
					sb.append(" - port : ").append(port);
				}
				if (sslPort>0)
				{
					sb.append(" - ssl-port : ").append(sslPort);
				}
				String url = sb.toString();
				
				MailMessage mm = new MailMessage();
	        	if (StringUtility.isEmpty(specialUsers) || StringUtility.isEmpty(specialLoginMailContent))
	        	{
					mm.setDate(new Date());
					if (!StringUtility.isEmpty(mailSubject))
					{
						mm.setSubject(mailSubject);
					}
					else
					{
						mm.setSubject("FTP user inactivity timeout");
					}
					if (!StringUtility.isEmpty(mailFrom))
					{
						mm.setFromAddress(mailFrom);
					}
					else if (!external && Manager.getInstance().getResources().getSmtp()!=null && !StringUtility.isEmpty(Manager.getInstance().getResources().getSmtp()[0].getDefaultSender()))
					{
						mm.setFromAddress(Manager.getInstance().getResources().getSmtp()[0].getDefaultSender());
					}
					else
					{
						mm.setFromAddress(defaultLogEmailFromAddress);
					}
					mm.setToAddress(rcptTo);
					sb = new StringBuilder(url);
					sb.append("\nStarted at ").append(sdf.format(new Date(startTime))).append(" (").append(DateUtil.getPeriod(now-startTime, true)).append(" ago)\n\n");
					Iterator<String> it = map.keySet().iterator();
					while (it.hasNext())
					{
						String username = it.next();
						long lastLogin = map.get(username);
						String date = "last login : "+sdf.format(new Date(lastLogin));
						// A stored 0 means the user has not been seen since the server started, so
						// the date and duration are replaced.
						if (lastLogin==0)
						{
							date = "no connected since FTP server started";
						}
						String duration = " ("+DateUtil.getPeriod(now-lastLogin, true)+" ago)";
						if (lastLogin==0)
						{
							duration = "";
						}
						sb.append("User '").append(username).append("' ").append(date).append(duration).append("\n");
					}
					mm.setText(sb.toString());
					logMsg = " to "+rcptTo;
	        	}
	        	else
	        	{
	        		// In this branch subject, sender and recipients are not set here; they come
	        		// from the MailMessage built from the file.
	        		mm = new MailMessage(new File(StringUtility.parseSystemProperty(specialLoginMailContent)));
					mm.setDate(new Date());
					sb = new StringBuilder();
					Iterator<String> it = map.keySet().iterator();
					while (it.hasNext())
					{
						String username = it.next();
						long lastLogin = map.get(username);
						String date = "last login : "+sdf.format(new Date(lastLogin));
						if (lastLogin==0)
						{
							date = "no connected since FTP server started";
						}
						String duration = " ("+DateUtil.getPeriod(now-lastLogin, true)+" ago)";
						if (lastLogin==0)
						{
							duration = "";
						}
						sb.append("User '").append(username).append("' ").append(date).append(duration).append("\n");
					}
					// replaceAll treats "$" and "\" in the replacement text as group references
					// and escapes, so they must not appear in user names or host details.
					mm.setText(mm.getText().replaceAll("_MESSAGE_", sb.toString()));
					sb = new StringBuilder(url);
					sb.append("\nStarted at ").append(sdf.format(new Date(startTime))).append(" (").append(DateUtil.getPeriod(now-startTime, true)).append(" ago)\n\n");
					mm.setText(mm.getText().replaceAll("_FOOTER_", sb.toString()));
	        	}
	        	
				JMimeMessage msg = new JMimeMessage(getMailSession());
				MailMessage.formatMessage(mm, msg);
				Transport.send(msg);
				log4j.warn("LoginChecker.SendMail : inactivity-timeout mail sent"+logMsg+" for "+map.size()+" users");
			}
			catch (Exception e)
			{
				log4j.error("error LoginChecker.SendMail map="+map, e);
			}
		}
	}

	/**
	 * Server status: probes the FTP ports and reports the main settings
	 */
    public String getServerStatus()
	{
		StringBuilder sb = new StringBuilder();
		
        // check regular ftp port
		Socket socket = null;
		// Connects to its own port on localhost and reads the first line, the greeting, within 2
		// seconds; errors are reported in the text, not thrown.
		if (port>0) 
		{
            try
            {
                socket = new Socket("localhost", port);
                socket.setSoTimeout(2000);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                String s = in.readLine();
                if (s!=null) s = s.trim();
                in.close();
                sb.append("FTP server (port "+port+") response : ["+s+"]\n");
            }
            catch (Exception e)
            {
                sb.append("Error connecting to FTP server (port "+port+") : ["+e.toString()+"]\n");
            }
            finally
            {
            	try {if (socket!=null) socket.close();} catch (Exception e) {}
            }
		}

        // check ssl ftp port
		socket = null;
		if (sslPort>0)
		{
            try
            {
                socket = new Socket("localhost", sslPort);
                socket.setSoTimeout(2000);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                String s = in.readLine();
                if (s!=null) s = s.trim();
                in.close();
                sb.append("FTP server (ssl port "+sslPort+") response : ["+s+"]\n");
            }
            catch (Exception e)
            {
                sb.append("Error connecting to FTP server (sslPort "+sslPort+") : ["+e.toString()+"]\n");
            }
            finally
            {
            	try {if (socket!=null) socket.close();} catch (Exception e) {}
            }
		}
		
		// Needs the server created by run.
		sb.append("FTP server status : "+(server.isSuspended()?"paused":"running")+"\n");
		sb.append("Active mode enabled : "+active+"\n");
        if (!StringUtility.isEmpty(passivePorts))
        {
        	sb.append("Passives ports : "+passivePorts+"\n");
        }
        sb.append("Default home directory : "+defaultHomeDirectory+"\n");
        
        return sb.toString();
	}

	/**
	 * Supported commands
	 */
    public String getServerSupportedCommand()
	{
		StringBuilder sb;
		// Names of this class's public report and control methods.
		sb = new StringBuilder("suspendServer,resumeServer,getServerParameters");
    	sb.append(",getLastLoginInfo");
		sb.append(",getServerLogList,getServerTxLogList");
		return sb.toString();
	}
	
	/**
	 * Log files list
	 */
	public String getServerLogList()
	{
		// Delegates to DirUtility for the main logger; the transfer-log variant below does the
		// same for the ftpd logger.
		return DirUtility.getLog4jFileList(log4j, 4);
	}

	/**
	 * Tx Log files list
	 */
	public String getServerTxLogList()
	{
		return DirUtility.getLog4jFileList(logftp, 4);
	}

	/**
	 * Server parameters
	 */
    public String getServerParameters()
	{
		StringBuilder sb = new StringBuilder("Server parameters :\n\n");
    	try
		{
	    	// Lists every bean property of this object, one "name = value" line each.
	    	Map<String, String> tm = BeanProperties.getBeanProperties(this);
	    	Iterator<String> it = tm.keySet().iterator();
	    	while (it.hasNext())
	    	{
	    		String k = it.next();
	    		sb.append(k).append(" = ").append(tm.get(k)).append("\n");
	    	}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	    return sb.toString();
	}
    
	/**
	 * Last logins
	 */
    public String getLastLoginInfo()
	{
		StringBuilder sb = new StringBuilder("Last logins :\n\n");
    	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		Iterator<String> it = lastLoginTimeMap.keySet().iterator();
		while (it.hasNext())
		{
			String user = it.next();
			String time = "";
			long t = lastLoginTimeMap.get(user);
			// Entries are written only with real timestamps, so this branch shows only when a zero
			// is stored.
			if (t>0)
			{
				time = sdf.format(new Date(t));
			}
			else
			{
				time = "never connected since server started";
			}
			sb.append("User '").append(user).append("' last login : ").append(time).append("\n");
		}
	    return sb.toString();
	}

	public String getConfigFile()
	{
		return configFile;
	}

	public void setConfigFile(String configFile)
	{
		this.configFile = configFile;
	}

	public String getHostName()
	{
		return hostName;
	}

	public void setHostName(String hostName)
	{
		this.hostName = hostName;
	}
	
}
