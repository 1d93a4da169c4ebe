/*
 * Wraps the smbj library to work with files on one SMB disk share. Connection settings are kept as
 * bean properties. open() authenticates by NTLM or by Kerberos through JAAS and GSS-API, then
 * connects to the host, opens a session and attaches the share. The file methods then read, write,
 * append, list, copy, move and delete paths on that share. Many of them turn '/' into '\' and
 * prefix the configured directory, while others take share-relative paths; each file call first
 * checks the connection and fails without it. close() releases the handles in reverse order, and
 * main offers a command-line and interactive test client.
 */
package zenvizo.tools;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mserref.NtStatus;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.msfscc.fileinformation.FileStandardInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.protocol.commons.EnumWithValue;
import com.hierynomus.security.jce.JceSecurityProvider;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.auth.GSSAuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.Directory;
import com.hierynomus.smbj.share.DiskShare;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.security.PrivilegedExceptionAction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import zenvizo.convert.JavaXML;
import zenvizo.jms.gw.TxFile;
import zenvizo.util.BeanProperties;
import zenvizo.util.ClassVersion;
import zenvizo.util.JsonUtil;
import zenvizo.util.StringUtility;
import zenvizo.util.URLParser;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

@ClassVersion(
		date={"16/02/2021","29/04/2021","05/05/2021"},
		reason={
				"options separator changed to ;",
				"getCanonicalPath",
				"bug fixed : get (directory was duplicated) + append (creates file if not exists)"})
public class Smbj
{
	// The OIDs are given to GSSManager to choose the GSS mechanism in authenticate(). The Kerberos
	// 5 one is preferred when both are offered.
	private final String SPNEGO_OID = "1.3.6.1.5.5.2";
	private final String KERBEROS5_OID = "1.2.840.113554.1.2.2";

	// Compared case-insensitively in authenticate(): "NTLM" and "SPNEGO" are handled, and any
	// other value yields a null authentication context.
	private String authType = "NTLM";
	private String shareName;
	private String host;
	private int port = 445;
	private String domain;
	private String directory;
	private String kdc;
	private String realm;
	private String username;
	private String password;
	// This value is in seconds. Zero or a negative value keeps the SmbConfig default
	// timeouts.
	private int timeout;
	// Holds the raw "key=value;key=value" string last passed to setOptions. The parsed values live
	// in the dedicated fields.
	private String options;
	// When false, dir() drops entries whose FILE_ATTRIBUTE_HIDDEN bit is set.
	private boolean listHiddenFiles;

	// These four handles are set in order by open() and cleared by close(). isConnected() looks
	// only at the connection, so the other handles are used on the assumption that open()
	// succeeded.
	private SMBClient client;
	private Connection connection;
	private Session session;
	private DiskShare diskShare;
	// Optional; every use is guarded by a null check, so leaving it unset only suppresses those
	// debug lines.
	protected Logger log4j;
	// Gates printDebug; when false, no debug text is written anywhere.
	boolean debug;
	// Autoflushing writer on standard error, used by printDebug unless replaced through
	// setDebugWriter.
	PrintWriter debugWriter = new PrintWriter(System.err, true);
	// When true, authenticate() prints the Kerberos subject, principal, mechanisms and credential
	// to standard error even if debug is off.
	boolean verbose;

	// Builds a client from the options, opens it, and runs either the one operation given by -o or
	// "operation", or an interactive prompt until end of input or a quit word.
	public static void main(String[] args) throws Exception
	{
    	String operation = null;
    	String filter = null;
    	String file = null;

		if (args.length == 0) {
			usage();
			return;
		}

		System.err.println("TEST SMBJ ---------------------------");

		// The subclass sends debug text straight to System.err instead of debugWriter, still only
		// when debug is on.
		Smbj client = new Smbj() {
			protected void printDebug(String msg, Throwable t) {
				if (!isDebug())
					return;
				System.err.println(msg);
				if (t != null)
					t.printStackTrace();
			}
		};

		// Each value-taking flag consumes the next argument only if one exists, so a trailing flag
		// without a value is silently ignored. Later flags override earlier ones, including values
		// loaded by -prop.
		for (int i = 0; i < args.length; i++) {

			if ("-o".equals(args[i]) && i < args.length - 1)
				operation = args[++i];

			else if ("-prop".equals(args[i]) && i < args.length - 1) {
				// The properties are mapped onto the bean setters by BeanProperties. The "user"
				// and "service" keys act as fallbacks only when username or share are still empty
				// after that mapping.
				Properties p = new Properties();
				p.load(new FileReader(args[++i]));
				BeanProperties.setProperties(p, client, false);
				if (StringUtility.isEmpty(client.getUsername()) && p.getProperty("user") != null)
					client.setUsername(p.getProperty("user"));
				if (StringUtility.isEmpty(client.getShare()) && p.getProperty("service") != null)
					client.setShare(p.getProperty("service"));
				if (p.getProperty("operation") != null)
					operation = p.getProperty("operation");

			} else if ("-h".equals(args[i]) && i < args.length - 1)
				client.setHost(args[++i]);

			else if ("-port".equals(args[i]) && i < args.length - 1)
				client.setPort(Integer.parseInt(args[++i]));

			else if ("-s".equals(args[i]) && i < args.length - 1)
				client.setShare(args[++i]);

			else if ("-domain".equals(args[i]) && i < args.length - 1)
				client.setDomain(args[++i]);

			else if ("-u".equals(args[i]) && i < args.length - 1)
				client.setUsername(args[++i]);

			else if ("-p".equals(args[i]) && i < args.length - 1)
				client.setPassword(args[++i]);

			else if (("-d".equals(args[i]) || "-dir".equals(args[i])) && i < args.length - 1)
				client.setDirectory(args[++i]);

			else if ("-auth".equals(args[i]) && i < args.length - 1)
				client.setAuthType(args[++i]);

			else if ("-kdc".equals(args[i]) && i < args.length - 1)
				client.setKdc(args[++i]);

			else if ("-realm".equals(args[i]) && i < args.length - 1)
				client.setRealm(args[++i]);

			else if ("-filter".equals(args[i]) && i < args.length - 1)
				filter = args[++i];

			else if ("-f".equals(args[i]) && i < args.length - 1)
				file = args[++i];

			else if ("-v".equals(args[i]))
				client.setVerbose(true);

			else if ("-?".equals(args[i])) {
				usage();
				return;
			}
		}

		// The host is the only setting checked here; the other missing values surface as errors
		// from open().
		if (StringUtility.isEmpty(client.getHost())) {
			usage();
			return;
		}

		System.err.println();			
		System.err.println("SMBJ URL : " + client.getCanonicalPath(null, true));
		System.err.println();			

		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");

		// Requis pour garder les environnement par defaut dans le cas ou on specifie le kdc et le realm
		String kdc = System.getProperty("java.security.krb5.kdc");
		String realm = System.getProperty("java.security.krb5.realm");

		// The try/finally puts the Kerberos system properties back, because authenticate() may
		// overwrite them for SPNEGO logins.
		try {
			client.open();

			if ("list".equalsIgnoreCase(operation) || "ls".equalsIgnoreCase(operation)) {
				TxFile[] l = client.dir(filter);
				System.err.println();			
				System.err.println();
				for (int i = 0; i < l.length; i++)
					System.err.println((i+1) + " : " + l[i].getName() + " - " + l[i].getSize() + " - " + sdf.format(new Date(l[i].getRemoteDate())) + " - " + l[i].getPath());
				System.err.println();			
				System.err.println();
			}

			else if ("mkdir".equalsIgnoreCase(operation)) {
				client.createFolder(file);
			}

			else if ("delete".equalsIgnoreCase(operation)) {
				client.deleteFile(file);
			}

			else if ("exists".equalsIgnoreCase(operation)) {
				System.err.println("exists="+client.exists(file));
			}

			else if ("put".equalsIgnoreCase(operation)) {
				// A null remote name makes put reuse the local file's name. The upload goes under
				// the configured directory and replaces any existing file.
				client.put(new File(file), null);
			}

			else if ("get".equalsIgnoreCase(operation)) {
				// The same -f value names both the local target file and the remote source, which
				// is read under the configured directory.
				client.get(new File(file), file);
			}

			else {
				// Commands are matched by prefix, so the text after "rm ", "mkdir ", "get " or
				// "put " is taken verbatim as the path, spaces included.
				BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
				String cmd = null;
				System.err.print("Smbj> ");
				while ((cmd = stdin.readLine()) != null) {
					if (cmd.equalsIgnoreCase("quit") || cmd.equalsIgnoreCase("exit") || cmd.equalsIgnoreCase("bye") || cmd.equalsIgnoreCase("q"))
						break;
					if (cmd.equalsIgnoreCase("help") || cmd.equalsIgnoreCase("?")) {
						help();
						continue;
					}
					else if (cmd.startsWith("rm ")) {
						client.deleteFile(cmd.substring(3));
					}
					else if (cmd.startsWith("mkdir ")) {
						client.createFolder(cmd.substring(6));
					}
					else if (cmd.equals("list") || cmd.equals("dir") || cmd.equals("ls")) {
						// The listing includes folders, which are shown in angle brackets with
						// size -1.
						TxFile[] l = client.dir(null, null, true);
						System.err.println(l.length + " entries :");
						for (int i = 0; i < l.length; i++)
							if (l[i].isDirectoty())
								System.err.println('<'+l[i].getName()+"> : " + l[i].getSize() + " / " + sdf.format(new Date(l[i].getRemoteDate())) + " / " + l[i].getPath());
							else
								System.err.println(l[i].getName()+ " : " + l[i].getSize() + " / " + sdf.format(new Date(l[i].getRemoteDate())) + " / " + l[i].getPath());
					}
					else if (cmd.startsWith("get ")) {
						File f = client.get(new File(cmd.substring(4)), cmd.substring(4));
						System.err.println(f);
					}
					else if (cmd.startsWith("put ")) {
						client.put(new File(cmd.substring(4)), cmd.substring(4));
					}
					else if (cmd.startsWith("cp ")) {
						// The source and destination are the first two space-separated tokens. A
						// command with fewer tokens throws NoSuchElementException and ends the
						// program.
						StringTokenizer st = new StringTokenizer(cmd.substring(3));
						String src = st.nextToken();
						String dest = st.nextToken();
						client.copyFile(src, dest, true);
					}
					System.err.print("Smbj> ");
				}
			}
	
			// close() runs only when no exception escapes; the finally block below restores only
			// the Kerberos properties.
			client.close();
		
		} finally {
			// A null saved value means the property was absent before, so it is removed rather
			// than set.
			try {
				// Settings back env
				if (kdc == null)
					System.getProperties().remove("java.security.krb5.kdc");
				else
					System.setProperty("java.security.krb5.kdc", kdc);
				if (realm == null)
					System.getProperties().remove("java.security.krb5.realm");
				else
					System.setProperty("java.security.krb5.realm", realm);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			System.err.println("FINALLY   KDC="+System.getProperty("java.security.krb5.kdc"));
			System.err.println("FINALLY REALM="+System.getProperty("java.security.krb5.realm"));
		}
	}

	// Angle brackets mark values the client needs; square brackets mark optional ones.
	private static void usage()
	{
		System.err.println("usage: [-prop properties_file]");
		System.err.println("       <-h host> [-port port] <-s share> <-domain domain> <-u username> <-p password> [-d directory]");
		System.err.println("       [-auth NTLM | SPNEGO] [-realm realm] [-kdc kdc]");
		System.err.println("       [-f file] [-filter filter]");
	}

	private static void help()
	{
		System.err.println("command : list / dir / ls | get < file> <src> | put < file> <dest> | cp <src> <dest> | mkdir <folder> | rm < file>");
	}

	public Smbj()
	{
	}

	// Takes host and port from the URL, with a non-positive port keeping 445. The parser's file
	// part is split at its first '/': for example "docs/in/2" gives share "docs" and directory
	// "in\2", while a part without '/' is used whole as the share.
	public Smbj(String url, String domain, String username, String password) throws MalformedURLException
	{
		URLParser p = new URLParser(url);
		this.setHost(p.getHost());
		if (p.getPort() > 0)
			this.setPort(p.getPort());
		this.domain = domain;
		if (p.getFile() != null) {
			int sep = p.getFile().indexOf('/');
			if (sep != -1) {
				this.setShare(p.getFile().substring(0, sep));
				this.setDirectory(p.getFile().substring(sep+1));
			} else {
				this.setShare(p.getFile());
			}
		}
		setUsername(username);
		setPassword(password);
	}

    public String getOptions()
    {
        return options;
    }
    
    // Splits on ';' and applies only the keys realm, kdc, authType and listHiddenFiles. For
    // example "realm=R1;kdc=k1;listHiddenFiles=TRUE" sets those three fields. Entries without '=',
    // entries starting with '=', and unknown keys are ignored, and fields not named keep their
    // values.
    public void setOptions(String options)
    {
        this.options = options;

        if (!StringUtility.isEmpty(options)) {
        	String[] t = StringUtility.toArray(options, ";", true);
        	for (int i = 0; i < t.length; i++) {
        		int eq = t[i].indexOf('=');
        		if (eq > 0) {
        			String key = t[i].substring(0, eq);
        			String value = t[i].substring(eq+1);
        			if ("realm".equals(key))
        				setRealm(value);
        			else if ("kdc".equals(key))
        				setKdc(value);
        			else if ("authType".equals(key))
        				setAuthType(value);
        			else if ("listHiddenFiles".equals(key))
        				setListHiddenFiles("true".equalsIgnoreCase(value));
        		}
        	}
        }
    }
    
	// The steps run in a fixed order: build the credentials, connect the client, authenticate a
	// session, then attach the share. Each step depends on the one before, and a failure leaves
	// the earlier handles set until close() is called.
	public void open() throws IOException
	{
		try {
			// Authentication runs before any network traffic, so a Kerberos login failure stops
			// here without opening a connection.
			AuthenticationContext auth = authenticate();
	
			// smbj's JCE security provider is backed by a new Bouncy Castle provider instance,
			// which supplies the crypto the SMB protocol needs.
			SmbConfig.Builder config = SmbConfig.builder().withSecurityProvider(new JceSecurityProvider(new BouncyCastleProvider()));
			// A positive timeout sets both the request timeout and the socket read timeout to the
			// same number of seconds. For example, 30 gives 30 s for each.
			if (timeout > 0)
				config.withTimeout(timeout, TimeUnit.SECONDS).withSoTimeout(timeout, TimeUnit.SECONDS);
			client = new SMBClient(config.build());
	
			connection = client.connect(host, port);
			if (connection.isConnected() && log4j != null)
				log4j.debug("successfully created connection to [" + connection.getRemoteHostname() + "]");
	
			// With a null context from an unknown authType, the outcome depends on smbj. Otherwise
			// a null session is turned into an IOException naming the user and host.
			session = connection.authenticate(auth);
			if (session == null)
				throw new IOException("Cannot create session for user [" + username + "] on host [" + host + "]");
	
			// The cast assumes the share is a disk share; a printer or pipe share would raise a
			// ClassCastException here.
			diskShare = (DiskShare) session.connectShare(shareName);
			if (diskShare == null)
				throw new IOException("Cannot connect to the share [" + shareName + "]");
	
			printDebug("connected on " + getPhysicalDestinationName());
	
		} catch (IOException ioe) {
			// Failures are logged with the full canonical path (password passed through
			// hidePassword) and then rethrown unchanged.
			printDebug("error open " + getCanonicalPath(null, true) + " : " + ioe.getMessage());
			throw ioe;
		}
		catch (RuntimeException rte) {
			printDebug("error open " + getCanonicalPath(null, true) + " : " + rte.getMessage());
			throw rte;
		}
	}

	// False before open(), after close(), or once smbj reports the connection dropped.
	@JsonIgnore
	public boolean isConnected()
	{
		if (connection == null)
			return false;
		return connection.isConnected();
	}

	// Each handle is closed in its own try so one failure does not stop the rest. The fields are
	// nulled so that isConnected() turns false and a second close() does nothing.
	public void close()
	{
		if (diskShare != null) {
			try {
				diskShare.close();
			} catch (Exception e) {
			}
			diskShare = null;
		}
		
		if (session != null) {
			try {
				session.close();
			} catch (Exception e) {
			}
			session = null;
		}
	
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {
			}
			connection = null;
		}
	
		if (client != null) {
			try {
				client.close();
			} catch (Exception e) {
			}
			client = null;
		}
	}

	// For NTLM, returns a plain username/password/domain context. For SPNEGO, performs a JAAS
	// Kerberos login, picks a GSS mechanism and wraps the subject and its credential. Any other
	// authType returns null.
	private AuthenticationContext authenticate()
	throws IOException
	{
		printDebug("authenticate: authType=" + authType + " - kdc=" + getKdc() + " realm=" + getRealm());
		
        // The password is turned into a char array here, so it must be set before open() when NTLM
        // is used.
        if (StringUtils.equalsIgnoreCase(authType, "NTLM")) {
        	return new AuthenticationContext(getUsername(), password.toCharArray(), getDomain());
        } else if (StringUtils.equalsIgnoreCase(authType, "SPNEGO")) {

        	printDebug("AUTHENTICATE SPNEGO: kdc=" + getKdc() + " realm=" + getRealm());
        	
    		// These JVM-wide properties are set only when both kdc and realm are given. Otherwise
    		// Kerberos falls back to its usual configuration, and they stay changed after this
    		// method returns.
    		if (!StringUtils.isEmpty(getKdc()) && !StringUtils.isEmpty(getRealm())) {
    			System.setProperty("java.security.krb5.kdc", getKdc());
    			System.setProperty("java.security.krb5.realm", getRealm());
    		}
    		
    		// The single "principal" option is passed to the Krb5 login module as the name to log
    		// in.
    		HashMap<String, String> loginParams = new HashMap<>();
    		loginParams.put("principal", getUsername());
    		
    		try {
    			// The login context name is the username, but KerberosLoginConfiguration returns
    			// the same entry for any name. The handler answers the module's name and password
    			// prompts.
    			LoginContext lc = new LoginContext(getUsername(), null, new UsernameAndPasswordCallbackHandler(getUsername(), getPassword()), new KerberosLoginConfiguration(loginParams));
    			lc.login();
    	
    			Subject subject = lc.getSubject();
    			if (isVerbose())
    				System.err.println("Subject=" + subject);
    			else
    				printDebug("Subject=" + subject);

    			// Takes the first Kerberos principal of the logged-in subject. A subject with none
    			// would make next() throw, which is caught below and wrapped.
    			KerberosPrincipal krbPrincipal = subject.getPrincipals(KerberosPrincipal.class).iterator().next();
				if (isVerbose()) {
	                System.err.println("KerberosPrincipal: ");
	                System.err.println("NAME=[\u00a0" + krbPrincipal.getName() + " ]");
	                System.err.println("NAME TYPE=" + krbPrincipal.getNameType());
	                System.err.println("REALM=[\u00a0" + krbPrincipal.getRealm() + " ]");
				} else {
	    			printDebug("KerberosPrincipal: ");
	    			printDebug("NAME=[\u00a0" + krbPrincipal.getName() + " ]");
	    			printDebug("NAME TYPE=" + krbPrincipal.getNameType());
	    			printDebug("REALM=[\u00a0" + krbPrincipal.getRealm() + " ]");
				}

    			Oid spnego = new Oid(SPNEGO_OID);
    			Oid kerberos5 = new Oid(KERBEROS5_OID);
    			
    			final GSSManager manager = GSSManager.getInstance();
    			final GSSName name = manager.createName(krbPrincipal.toString(), GSSName.NT_USER_NAME);
    			if (isVerbose())
    				System.err.println("GSSName=" + name);
    			else
    				printDebug("GSSName=" + name);

    			// These are the mechanisms GSS can use for a user-name type.
    			Set<Oid> mechs = new HashSet<Oid>(Arrays.asList(manager.getMechsForName(name.getStringNameType())));
    			if (isVerbose())
    				System.err.println("mechs=" + mechs);
    			else
    				printDebug("mechs=" + mechs);
    			
    			Oid mech;
    			// Kerberos 5 is preferred over SPNEGO. If neither is listed, the
    			// IllegalArgumentException is wrapped into an IOException by the catch below.
    			if (mechs.contains(kerberos5)) {
    				mech = kerberos5;
    			} else if (mechs.contains(spnego)) {
    				mech = spnego;
    			} else {
    				throw new IllegalArgumentException("No mechanism found");
    			}
    			
    			final Oid mech_f = mech;
    			// Running inside Subject.doAs lets createCredential find the Kerberos tickets
    			// obtained by lc.login(). INITIATE_ONLY limits the credential to the client side.
    			final GSSCredential creds = Subject.doAs(subject, new PrivilegedExceptionAction<GSSCredential>() {
    			    @Override
    				public GSSCredential run() throws GSSException {
    			        return manager.createCredential(name, GSSCredential.DEFAULT_LIFETIME, mech_f, GSSCredential.INITIATE_ONLY);
    			    }
    			});
    			
				if (isVerbose())
					System.err.println("GSSCredential=" + creds);
				else
					printDebug("GSSCredential=" + creds);

    			// The context carries the principal name and realm separately, plus the subject
    			// and credential used during session setup.
    			GSSAuthenticationContext auth = new GSSAuthenticationContext(krbPrincipal.getName(), krbPrincipal.getRealm(), subject, creds);

				if (isVerbose())
					System.err.println("GSSAuthenticationContext=" + auth);
				else
					printDebug("GSSAuthenticationContext=" + auth);

    			return auth;

    		} catch (Exception e) {
    			printDebug("smbj authenticate error :" , e);
			
    			// A missing-realm error is turned into a message that asks for kdc and realm or a
    			// krb5.conf.
    			if (e.getMessage() != null && e.getMessage().contains("Cannot locate default realm"))
    				throw new IOException("Please fill the kdc and realm field or provide krb5.conf file including realm", e);
    			
            	throw new IOException("smbj authenticate error", e);
    		}
		}
		else
        	return null;
    }

	// Returns the name unchanged. folderExists and the two-argument form pass through it, so the
	// name is not prefixed with the directory.
	public String toFile(String filename) throws IOException
	{
		return filename;
	}
					
	// Joins with '/', for example ("in", "a.txt") gives "in/a.txt".
	public String toFile(String folder, String filename) throws IOException
	{
		return toFile(folder + "/" + filename);
	}

	// Defaults the remote name to the local file name, for example "report.csv". The file is then
	// written under the configured directory, replacing any file of that name.
	public void put(File file, String remoteName) throws IOException
	{
		if (StringUtility.isEmpty(remoteName))
			remoteName = file.getName();
		
		FileInputStream fis = new FileInputStream(file);
		put(fis, remoteName);
		fis.close();
	}
		
	// Copies in 8 KB chunks until read returns 0 or -1, then closes the remote stream, which also
	// closes the SMB file handle.
	public void put(InputStream is, String remoteName) throws IOException
	{
		OutputStream out = createFile(remoteName);
		byte buff[] = new byte[8*1024];
		int len;
		while ((len = is.read(buff)) > 0)
			out.write(buff, 0, len);
		out.flush();
		out.close();
	}
	
	// Same name defaulting as put(File), but the data is added after the current end of the remote
	// file instead of replacing it.
	public void append(File file, String remoteName) throws IOException
	{
		if (StringUtility.isEmpty(remoteName))
			remoteName = file.getName();
		
		FileInputStream fis = new FileInputStream(file);
		append(fis, remoteName);
		fis.close();
	}

	// Passes appendLine=true, so CRLF separates the new data from existing content.
	public void appendLine(InputStream is, String remoteName) throws IOException
	{
		append(is, remoteName, true);
	}

	public void append(InputStream is, String remoteName) throws IOException
	{
		append(is, remoteName, false);
	}

	// The existence check adds the directory prefix, as getFile below does. When the
	// file exists, writing starts at its current size; otherwise an empty file is created and
	// writing starts at 0. With appendLine, CRLF is written first only if the file already
	// existed. For example, an existing 100-byte file gets CRLF at offsets 100–101 and the data
	// from 102.
	public void append(InputStream is, String remoteName, boolean appendLine) throws IOException
	{
		boolean exists = exists(remoteName, true);
		
		printDebug("append '" + remoteName + "' : exists=" + exists);

		long offset = 0;
		if (exists) {
			offset = getFileSize(remoteName);

		} else {
			createEmptyFile(remoteName);
			printDebug("append '" + remoteName + "' : emtpy file created");
		}
		
		// FILE_OPEN_IF opens the file, or creates it if it is missing. Writes use explicit
		// offsets, so the position comes from the size read above and not from the handle.
		com.hierynomus.smbj.share.File file = getFile(remoteName, AccessMask.FILE_APPEND_DATA, SMB2CreateDisposition.FILE_OPEN_IF);

		byte buff[] = new byte[8*1024];
		int len;

		if (appendLine && exists) {
			// newLine
			file.write("\r\n".getBytes(), offset, 0, 2);
			offset += 2;
		}

		// Each chunk is written at the running offset. For example, two reads of 8192 and 100
		// bytes into an existing 100-byte file land at 100 and 8292.
		while ((len = is.read(buff)) > 0) {
			file.write(buff, offset, 0, len);
			offset += len;
		}
		
		file.flush();
		file.close();
	}

	// Downloads a remote file, under the configured directory, into a local file. The remote name
	// defaults to the local file's name, and a null file gives a new temp file "tmp_*.data", which
	// is returned.
	@JsonIgnore
	public File get(File file, String remoteName) throws IOException
	{
		if (StringUtility.isEmpty(remoteName) && file != null)
			remoteName = file.getName();
				
		InputStream is = readFile(remoteName);
		
		if (file == null)
			file = File.createTempFile("tmp_", ".data");
		FileOutputStream fos = new FileOutputStream(file);

		byte[] buff = new byte[8*1024];
		int len;
		// The copy stops when read returns 0 or -1, then closes the remote stream before the local
		// one.
		while ((len = is.read(buff)) > 0)
			fos.write(buff, 0, len);

		is.close();
		fos.flush();
		fos.close();

		return file;
	}

	public boolean exists(String filename) throws IOException
	{
		return exists(filename, true);
	}

	// Separators are normalised to '\'. With addDirectory and a directory set, "a/b.txt" becomes
	// dir\a\b.txt. isFolder then chooses between the folder and file existence checks.
	public boolean exists(String filename, boolean addDirectory) throws IOException
	{
		if (!isConnected())
			throw new IOException("not connected");

		filename = filename.replace('/', '\\');
		if (addDirectory && !StringUtility.isEmpty(getDirectory())) {
			filename = getDirectory() + '\\' + filename;
		}
		
		printDebug("exists: filename = '" + filename + "'");

		// isFolder returns false for a missing path, so a missing name falls through to
		// fileExists, which also reports false.
		return isFolder(filename) ? diskShare.folderExists(filename) : diskShare.fileExists(filename);
	}

	public void createEmptyFile(String f) throws IOException
	{
		OutputStream os = createFile(f);
		os.close();
	}

	// FILE_OVERWRITE_IF creates the file, or truncates an existing one. FILE_NON_DIRECTORY_FILE
	// makes the open fail if the name is a folder, and FILE_WRITE_THROUGH asks the server to write
	// before it replies.
	public OutputStream createFile(String filename) throws IOException
	{
		if (!isConnected())
			throw new IOException("not connected");

		filename = filename.replace('/', '\\');		
		if (!StringUtility.isEmpty(getDirectory())) {
			filename = getDirectory() + '\\' + filename;
		}
		
		try {
			Set<AccessMask> accessMask = new HashSet<>(EnumSet.of(AccessMask.FILE_ADD_FILE));
			Set<SMB2CreateOptions> createOptions = new HashSet<>(EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE, SMB2CreateOptions.FILE_WRITE_THROUGH));
			final com.hierynomus.smbj.share.File file = diskShare.openFile(filename, accessMask, null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OVERWRITE_IF, createOptions);
			OutputStream out = file.getOutputStream();
	
			// close() closes the wrapped stream at most once but always closes the SMB file
			// handle. Callers therefore must close the returned stream to release the handle.
			FilterOutputStream fos = new FilterOutputStream(out) {
				boolean isOpen = true;
				@Override
				public void close() throws IOException
				{
					if (isOpen) {
						super.close();
						isOpen = false;
					}
					file.close();
				}
			};

			return fos;
		
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	// Opens with append-only access and FILE_OPEN_IF, creating the file if needed. The name gets
	// the directory prefix through getFile.
	public OutputStream appendFile(String f) throws IOException
	{
		if (!isConnected())
			throw new IOException("not connected");

		try {
			// Failures inside getFile, including its "not connected" RuntimeException and smbj
			// errors, are wrapped into IOException by the catch below.
			final com.hierynomus.smbj.share.File file = getFile(f, AccessMask.FILE_APPEND_DATA, SMB2CreateDisposition.FILE_OPEN_IF);
			OutputStream out = file.getOutputStream();
	
			FilterOutputStream fos = new FilterOutputStream(out) {
				boolean isOpen = true;
				@Override
				public void close() throws IOException
				{
					if (isOpen) {
						super.close();
						isOpen = false;
					}
					file.close();
				}
			};

			return fos;
		
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	// FILE_OPEN fails when the file is missing. The returned stream must be closed to release the
	// remote handle, as with createFile.
	public InputStream readFile(String filename) throws IOException
	{
		if (!isConnected())
			throw new IOException("not connected");

		try {
			final com.hierynomus.smbj.share.File file = getFile(filename, AccessMask.GENERIC_READ, SMB2CreateDisposition.FILE_OPEN);
			InputStream is = file.getInputStream();
	
			FilterInputStream fis = new FilterInputStream(is) {
				boolean isOpen = true;
				@Override
				public void close() throws IOException
				{
					if (isOpen) {
						super.close();
						isOpen = false;
					}
					file.close();
				}
			};

			return fis;
		
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	// The name is resolved under the configured directory, like createFile, before being removed
	// from the share.
	public void deleteFile(String filename) throws IOException
	{

		filename = filename.replace('/', '\\');
		if (!StringUtility.isEmpty(getDirectory())) {
			filename = getDirectory() + '\\' + filename;
		}

		if (!isConnected())
			throw new IOException("not connected");

		diskShare.rm(filename);
	}

	// The source is opened under the configured directory, while newName and its existence check
	// are share-relative. Without force, an existing target raises an IOException; with force, it
	// is replaced. The target name is returned.
	public String renameFile(String filename, String newName, boolean force) throws IOException
	{
		printDebug("renameFile filename=" + filename + " newName=" + newName);
		if (newName != null)
			newName = newName.replace('/', '\\');

		if (!isConnected())
			throw new IOException("not connected");

		try {
			try (final com.hierynomus.smbj.share.File file = getFile(filename, AccessMask.GENERIC_ALL, SMB2CreateDisposition.FILE_OPEN)) {
				if (exists(newName, false) && !force)
					throw new IOException("Cannot rename file. Destination file already exists.");
				file.rename(newName, force);
			}

			return newName;

		} catch (IOException e) {
			throw e;

		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	// Checks that the destination folder, taken share-relative, exists and is a folder, or creates
	// it when allowed. Returns folder + "\" + f. For example ("in\a.txt", "done") gives
	// "done\in\a.txt", because f is appended whole.
	@JsonIgnore
	protected String getDestinationFile(String f, String destinationFolder, boolean createFolder, String action) throws IOException
	{
		if (!isConnected())
			throw new IOException("not connected");

		try {
			// on verifie que la destination est un repertoire
			if (exists(destinationFolder, false)) {
				if (!isFolder(destinationFolder))
					throw new IOException("Cannot "+action+" file. Destination [" + destinationFolder + "] is not a folder.");
			} else if (createFolder) {
				createFolder(destinationFolder);
			} else
				throw new IOException("Cannot "+action+" file. Destination folder [" + destinationFolder + "] does not exist.");

			return destinationFolder + "\\" + f;
			
		} catch (IOException e) {
			throw e;

		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	// The source is opened under the configured directory and renamed, replacing any existing
	// target, to the path built by getDestinationFile. That destination is share-relative and is
	// the returned value.
	public String moveFile(String filename, String destinationFolder, boolean createFolder) throws IOException
	{
		filename = filename.replace('/', '\\');
		destinationFolder = destinationFolder.replace('/', '\\');
		
		printDebug("moveFile filename=" + filename + " destinationFolder=" + destinationFolder);

		if (!isConnected())
			throw new IOException("not connected");

		try {
			try (final com.hierynomus.smbj.share.File file = getFile(filename, AccessMask.GENERIC_ALL, SMB2CreateDisposition.FILE_OPEN)) {
				String destination = getDestinationFile(filename, destinationFolder, createFolder, "move");
				file.rename(destination, true);
				return destination;
			}

		} catch (IOException e) {
			throw e;

		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	// Uses a server-side copy. The source is taken under the configured directory; the destination
	// is share-relative and read as a folder when it ends in '\' or when it is an existing folder.
	// Returns the destination file name as smbj reports it.
	public String copyFile(String source, String destination, boolean createFolder) throws IOException
	{
		if (!isConnected())
			throw new IOException("not connected");

		source = source.replace('/', '\\');
		destination = destination.replace('/', '\\');
		
		boolean isFolder = false;
		boolean exists = false;
		String filename = source;
		int sep = filename.lastIndexOf('\\');
		
		// For example, source "in\b.txt" and destination "out\" gives "out\b.txt". The folder
		// "out" is created first if it is missing and createFolder is true, and exists records
		// whether "out\b.txt" is already there.
		if (destination.endsWith("\\")) {
			isFolder = true;
			if (!diskShare.folderExists(destination) && createFolder)
				diskShare.mkdir(destination);
			if (sep > 0)
				filename = filename.substring(sep+1);
			destination = destination.substring(0, destination.length() - 1);
			exists = diskShare.fileExists(destination + "\\" + filename);
		
		} else {
			// With destination "arch", an existing folder "arch" leads to target "arch\b.txt".
			// Otherwise "arch" is itself the target file.
			if (sep > 0 && !source.endsWith("\\"))
				filename = filename.substring(sep+1);
			
			exists = exists(destination, false);
			if (exists)
				isFolder = isFolder(destination);
			if (isFolder)
				exists = exists(destination + '\\' + filename, false);
		}

		
		try {
			try (final com.hierynomus.smbj.share.File file = getFile(source, AccessMask.GENERIC_ALL, SMB2CreateDisposition.FILE_OPEN)) {
				final com.hierynomus.smbj.share.File destinationFile;
				// FILE_OVERWRITE requires an existing file and FILE_CREATE requires a missing one,
				// so the exists flag from above must match the server or the open fails.
				if (isFolder)
					destinationFile = getFile(destination + '\\' + filename, AccessMask.GENERIC_ALL, exists ? SMB2CreateDisposition.FILE_OVERWRITE : SMB2CreateDisposition.FILE_CREATE, false);
				else
					destinationFile = getFile(destination, AccessMask.GENERIC_ALL, exists ? SMB2CreateDisposition.FILE_OVERWRITE : SMB2CreateDisposition.FILE_CREATE, false);
				try {
					file.remoteCopyTo(destinationFile);
					return destinationFile.getFileName();
				} finally {
					destinationFile.close();
				}
			}

		} catch (IOException e) {
			throw e;

		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	// Asks the server for standard information on the path, taken as given with no directory
	// prefix. A missing path or one pending deletion counts as not a folder; other SMB errors
	// become IOException.
	public boolean isFolder(String filename) throws IOException
	{
		if (!isConnected())
			throw new IOException("not connected");
	
		try {
			return diskShare.getFileInformation(filename).getStandardInformation().isDirectory();

		} catch (SMBApiException e) {
			if (NtStatus.valueOf(e.getStatusCode()).equals(NtStatus.STATUS_OBJECT_NAME_NOT_FOUND))
				return false;
			else if (NtStatus.valueOf(e.getStatusCode()).equals(NtStatus.STATUS_DELETE_PENDING))
				return false;
			else
				throw new IOException(e);
		}
	}
	
	// Passes the name unchanged through toFile, so the check is share-relative.
	public boolean folderExists(String folder) throws IOException
	{
		return isFolder(toFile(folder));
	}

	// The path is share-relative. An existing folder is reported as an IOException rather than
	// being ignored.
	public void createFolder(String folder) throws IOException
	{
		if (!isConnected())
			throw new IOException("not connected");

		try {
			if (folderExists(folder))
				throw new IOException("Create directory for [" + folder + "] has failed. Directory already exists.");
			diskShare.mkdir(folder);

		} catch (IOException e) {
			throw e;

		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	// Passes recursive=true to rmdir, so the folder's contents are removed with it. A missing
	// folder is an IOException.
	public void removeFolder(String folder) throws IOException
	{
		if (!isConnected())
			throw new IOException("not connected");

		try {
			if (!folderExists(folder))
				throw new IOException("Remove directory for [" + folder + "] has failed. Directory does not exist.");

			diskShare.rmdir(folder, true);

		} catch (IOException e) {
			throw e;

		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	// Shorthand that always adds the configured directory.
	@JsonIgnore
	private com.hierynomus.smbj.share.File getFile(String filename, AccessMask accessMask, SMB2CreateDisposition createDisposition)
	{
		return getFile(filename, accessMask, createDisposition, true);
	}

	// Opens a file handle with one access right. Every share access flag is set so other openers
	// are not locked out, along with write-through. With no connection it throws a
	// RuntimeException, which callers in try blocks wrap into IOException.
	@JsonIgnore
	private com.hierynomus.smbj.share.File getFile(String filename, AccessMask accessMask, SMB2CreateDisposition createDisposition, boolean addDirectory)
	{
		if (!isConnected())
			throw new RuntimeException("not connected");

		filename = filename.replace('/', '\\');

		printDebug("getFile: (1) filename=" + filename + " addDirectory=" + addDirectory + " directory=" + getDirectory());
		
		if (addDirectory && !StringUtility.isEmpty(getDirectory())) {
			filename = getDirectory() + "\\" + filename;
		}

		printDebug("getFile: (2) filename=" + filename);
		 
		Set<SMB2ShareAccess> shareAccess = new HashSet<>();
		shareAccess.addAll(SMB2ShareAccess.ALL);
		
		Set<SMB2CreateOptions> createOptions = new HashSet<>();
		createOptions.add(SMB2CreateOptions.FILE_WRITE_THROUGH);

		Set<AccessMask> accessMaskSet = new HashSet<>();
		accessMaskSet.add(accessMask);

		printDebug("getFile: openFile '" + filename + "'");

		return diskShare.openFile(filename, accessMaskSet, null, shareAccess, createDisposition, createOptions);
	}

	@JsonIgnore
	private Directory getFolder(String filename, AccessMask accessMask, SMB2CreateDisposition createDisposition)
	{
		return getFolder(filename, accessMask, createDisposition, true);
	}

	// Like getFile but opens a directory handle, with no create options.
	@JsonIgnore
	private Directory getFolder(String filename, AccessMask accessMask, SMB2CreateDisposition createDisposition, boolean addDirectory)
	{
		if (!isConnected())
			throw new RuntimeException("not connected");

		filename = filename.replace('/', '\\');
		
		if (addDirectory && !StringUtility.isEmpty(getDirectory())) {
			filename = getDirectory() + "\\" + filename;
		}

		Set<SMB2ShareAccess> shareAccess = new HashSet<>();
		shareAccess.addAll(SMB2ShareAccess.ALL);
		
		Set<AccessMask> accessMaskSet = new HashSet<>();
		accessMaskSet.add(accessMask);

		printDebug("getFolder: openDirectory '" + filename + "'");

		return diskShare.openDirectory(filename, accessMaskSet, null, shareAccess, createDisposition, null);
	}

	// isFolder sees the name without the directory prefix, while the handle below is opened with
	// it. The result is the end-of-file value from standard information.
	@JsonIgnore
	public long getFileSize(final String f) throws IOException
	{
		if (isFolder(f)) {
			try (final Directory dir = getFolder(f, AccessMask.FILE_READ_ATTRIBUTES, SMB2CreateDisposition.FILE_OPEN)) {
				return dir.getFileInformation().getStandardInformation().getEndOfFile();
			}
		
		} else {
			try (final com.hierynomus.smbj.share.File file = getFile(f, AccessMask.FILE_READ_ATTRIBUTES, SMB2CreateDisposition.FILE_OPEN)) {
				return file.getFileInformation().getStandardInformation().getEndOfFile();
			}
		}
	}
	
	// Returns the last write time, chosen between folder and file handle the same way as
	// getFileSize.
	@JsonIgnore
	public Date getModificationTime(final String f) throws IOException
	{
		if (isFolder(f)) {
			try (final Directory dir = getFolder(f, AccessMask.FILE_READ_ATTRIBUTES, SMB2CreateDisposition.FILE_OPEN)) {
				return dir.getFileInformation().getBasicInformation().getLastWriteTime().toDate();
			}
		
		} else {
			try (final com.hierynomus.smbj.share.File file = getFile(f, AccessMask.FILE_READ_ATTRIBUTES, SMB2CreateDisposition.FILE_OPEN)) {
				return file.getFileInformation().getBasicInformation().getLastWriteTime().toDate();
			}
		}
	}
	
	// These listFiles forms exclude subfolders. The dir forms include them.
	public TxFile[] listFiles(FilenameFilter list) throws IOException
	{
		return dir(null, list, false);
	}

	public TxFile[] listFiles() throws IOException
	{
		return dir(null, null, false);
	}

	public TxFile[] listFiles(String filter) throws IOException
	{
		return dir(filter, null, false);
	}

	// Formats each entry, folders included, through TxFile.toListingLine.
	public String[] dir() throws IOException
	{
		ArrayList<String> l = new ArrayList<String>();
		TxFile[] tx = dir(null, null, true);
		for (int i = 0; tx != null && i < tx.length; i++)
			l.add(tx[i].toListingLine());
		return l.toArray(new String[l.size()]);
	}

	public TxFile[] dir(String filter) throws IOException
	{
		return dir(filter, null, true);
	}

	// Lists the configured directory, optionally with a server-side wildcard filter. It skips "."
	// and "..", pending deletions, hidden entries unless listHiddenFiles is set, and folders when
	// includeDirectories is false. It then applies the FilenameFilter with a null dir argument.
	private TxFile[] dir(String filter, FilenameFilter filenameFilter, boolean includeDirectories) throws IOException
	{
		if (!isConnected())
			throw new IOException("not connected");

		try {
			List<TxFile> tx = new ArrayList<TxFile>();
			
			List<FileIdBothDirectoryInformation> list = diskShare.list(getDirectory(), filter);
			// The prefix builds each entry's share-relative path. For example, directory "in" and
			// entry "a.txt" give "in\a.txt", and a null directory gives just "a.txt".
			String prefix = getDirectory() != null ? getDirectory() + '\\' : "";
			
			for (int i = 0; i < list.size(); i++) {

				if (StringUtils.equals(".", list.get(i).getFileName()) || StringUtils.equals("..", list.get(i).getFileName()))
					continue;
				
				boolean isHidden = EnumWithValue.EnumUtils.isSet(list.get(i).getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_HIDDEN);
				boolean isReadOnly = EnumWithValue.EnumUtils.isSet(list.get(i).getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_READONLY);

				try {
					FileStandardInformation fai = diskShare.getFileInformation(prefix + list.get(i).getFileName()).getStandardInformation();
					// A second query per entry finds delete-pending state and the folder flag. An
					// entry deleted in between throws STATUS_DELETE_PENDING, which is caught below
					// and skipped.
					boolean accessible = !fai.isDeletePending();
					
					boolean ok = false;
					if (accessible) {
						if (isListHiddenFiles())
							ok = true;
						else if (!isHidden)
							ok = true;
						
						if (!includeDirectories && fai.isDirectory())
							ok = false;
					}

					if (ok && (filenameFilter == null || filenameFilter.accept(null, list.get(i).getFileName()))) {
						TxFile x = new TxFile(list.get(i).getFileName());
						x.setReadOnly(isReadOnly);
						// Folders get size -1 so callers can tell them from empty files; files
						// take the size from the listing.
						if (fai.isDirectory()) {
							x.setDirectoty(true);
							x.setSize(-1);
						} else {
							x.setSize(list.get(i).getEndOfFile());
						}
						x.setRemoteDate(list.get(i).getLastWriteTime().toDate().getTime());
						x.setPath(prefix + list.get(i).getFileName());
						tx.add(x);
					}
				} catch (SMBApiException e) {
					// Only delete-pending entries are skipped; any other SMB error aborts the
					// whole listing as an IOException.
					if (NtStatus.valueOf(e.getStatusCode()).equals(NtStatus.STATUS_DELETE_PENDING)) {
				        if (log4j != null)
				        	log4j.debug("delete pending for file [" + list.get(i).getFileName() + "]");
					} else
						throw e;
				}
			}

			return tx.toArray(new TxFile[tx.size()]);
		
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
	
	// A human-readable target for log messages; the directory appears only when set.
	@JsonIgnore
	public String getPhysicalDestinationName()
	{
		return
			"host [" + getHost() + "] share [" + getShare() + "]" +
			(!StringUtility.isEmpty(getDirectory()) ? " directory [" + getDirectory() + "]" : "");
	}
	
	@JsonIgnore
	public String getURL()
	{
		return
			"smb://" + getHost() + ":" + getPort() +
			"/" + getShare() + (!StringUtility.isEmpty(getDirectory()) ? "/" + getDirectory().replace('\\', '/') : "");
	}

	@JsonIgnore
	public String getCanonicalPath(String filename, boolean full)
	{
		StringBuilder sb = new StringBuilder().append("smbj://");
		if (!StringUtility.isEmpty(getUsername())) {
			if (!StringUtility.isEmpty(getDomain()))
				sb.append(getDomain()).append("\\");
			sb.append(getUsername());
			if (!StringUtility.isEmpty(getPassword()))
				sb.append(":").append(StringUtility.hidePassword(getPassword()));
			sb.append("@");
		}
		
		sb.append(getHost());
		if (getPort() > 0)
			sb.append(":").append(getPort());
		
		sb.append("/").append(getShare());
		if (!StringUtility.isEmpty(getDirectory()))
			sb.append("/").append(getDirectory().replace('\\', '/'));
		
		if (filename != null)
			sb.append("/").append(filename);
		
		if (full) {
			if (getTimeout() > 0) {
				String sep = ";";
				sb.append(sep).append("timeout=").append(getTimeout());
			}
			
			if (!StringUtility.isEmpty(getAuthType())) {
				String sep = ";";
				sb.append(sep).append("authType=").append(getAuthType());
			}
	
			if (!StringUtility.isEmpty(getKdc())) {
				String sep = ";";
				sb.append(sep).append("kdc=").append(getKdc());
			}
			
			if (!StringUtility.isEmpty(getRealm())) {
				String sep = ";";
				sb.append(sep).append("realm=").append(getRealm());
			}
		}

		return sb.toString();
	}

	public String getShare() {
		return shareName;
	}
	
	public void setShare(String share) {
		this.shareName = share;
	}
	
	public String getUsername() {
		return username;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getHost() {
		return host;
	}
	
	public void setHost(String host) {
		this.host = host;
	}
	
	public int getPort() {
		return port;
	}
	
	public void setPort(int port) {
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

	public String getDomain() {
		return domain;
	}
	
	public void setDomain(String domain) {
		this.domain = domain;
	}
	
	public String getDirectory() {
		return directory;
	}
	
	// Normalises to '\' and strips trailing separators. For example "in/sub//" becomes "in\sub".
	// Null is kept as null.
	public void setDirectory(String directory)
	{
		if (directory != null) {
			directory = directory.replace('/', '\\');
			while (directory.endsWith("\\"))
				directory = directory.substring(0, directory.length()-1);
		}
		
		this.directory = directory;
	}

	// Same as getDirectory but never null: an unset directory gives "".
	public String getPath() {
		return directory != null ? directory : "";
	}

	public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public String getKdc() {
		return kdc;
	}

	public void setKdc(String kdc) {
		this.kdc = kdc;
	}

	public String getRealm() {
		return realm;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

    public boolean isListHiddenFiles()
    {
        return listHiddenFiles;
    }

    public void setListHiddenFiles(boolean listHiddenFiles)
    {
        this.listHiddenFiles = listHiddenFiles;
    }

	public Logger getLog4j() {
		return log4j;
	}
	
	public void setLog4j(Logger log4j)
	{
		this.log4j = log4j;
	}

	public boolean isDebug() {
		return this.debug;
	}
	
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean isVerbose() {
		return this.verbose;
	}
	
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	@JsonIgnore
	public PrintWriter getDebugWriter() {
		return this.debugWriter;
	}
	
	@JsonIgnore
	public void setDebugWriter(PrintWriter debugWriter) {
		this.debugWriter = debugWriter;
	}

	protected void printDebug(String msg) {
		printDebug(msg, null);
	}
	
	// Does nothing unless debug is on; the stack trace goes to the same writer as the message.
	protected void printDebug(String msg, Throwable t) {
		if (!isDebug())
			return;
		debugWriter.println(msg);
		if (t != null)
			t.printStackTrace(debugWriter);
	}

	
	// Serialises this bean to indented XML without a header through JavaXML; the setFormat calls
	// must come before convert.
	public String toString()
	{
		JavaXML j2x = new JavaXML();
		j2x.setFormat("class-comments=false");
		j2x.setFormat("allow-java-encodings=false");
		j2x.setFormat("indent=2");
		j2x.setFormat("xml-header=false");
		j2x.setFormat("date-time=iso");
		
		return (String) j2x.convert(this);
	}
	
	// Builds indented JSON of this bean through JsonUtil; the getters marked @JsonIgnore are the
	// ones Jackson skips.
	public String toJson()
	{
		return JsonUtil.assemble(this, true);
	}

    // Answers JAAS prompts: NameCallback gets the user and PasswordCallback the password. Any
    // other callback type throws UnsupportedCallbackException, which fails the login.
    class UsernameAndPasswordCallbackHandler implements CallbackHandler
    {
    	private final String user;
    	private final String password;
    	
        public UsernameAndPasswordCallbackHandler(String user, String password)
        {
        	this.user = user;
        	this.password = password;
        }
 
        @Override
        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
        {
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    NameCallback nc = (NameCallback) callback;
                    nc.setName(user);

                } else if (callback instanceof PasswordCallback) {
                    PasswordCallback pc = (PasswordCallback) callback;
                    pc.setPassword(password.toCharArray());

                } else {
                    throw new UnsupportedCallbackException(callback, "Unknown Callback");
                }
            }
        }
    };

    // Supplies a single REQUIRED Krb5LoginModule entry for every login name. The entry uses the
    // first module class the context class loader can load and passes the given options to it.
    class KerberosLoginConfiguration extends Configuration
    {
        private final Logger logger = Logger.getLogger(KerberosLoginConfiguration.class);
        
        /**
         * The constructor copies the options, so later changes to the caller's map do not reach
         * the login module.
         */
        private Map<String, String> params = new HashMap<>();
        
        private String ibmJavaKrb5LoginModuleClass = "com.ibm.security.auth.module.Krb5LoginModule";
        private String oracleJavaKrb5LoginModuleClass = "com.sun.security.auth.module.Krb5LoginModule";
        
        public KerberosLoginConfiguration(Map<String, String> params)
        {
            this.params.putAll(params);
        }
        
        /**
         * Tries the com.sun module class first and falls back to the com.ibm one. The loadClass
         * calls only test which one is present.
         */
        @Override
        public AppConfigurationEntry[] getAppConfigurationEntry(String name)
        {
            AppConfigurationEntry configEntry = null;
            try {
                Thread.currentThread().getContextClassLoader().loadClass(oracleJavaKrb5LoginModuleClass);
                configEntry = new AppConfigurationEntry(oracleJavaKrb5LoginModuleClass,
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                        params);
                
                printDebug("KerberosLoginConfiguration.getAppConfigurationEntry(" + name + ") uses " + oracleJavaKrb5LoginModuleClass + " class using params " + params);
                
                return new AppConfigurationEntry[] { configEntry };
            
            } catch (ClassNotFoundException e) {
                
                try {
                    Thread.currentThread().getContextClassLoader().loadClass(ibmJavaKrb5LoginModuleClass);
                    configEntry = new AppConfigurationEntry(ibmJavaKrb5LoginModuleClass,
                            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                            params);
                    
                    printDebug("KerberosLoginConfiguration.getAppConfigurationEntry(" + name + ") uses " + ibmJavaKrb5LoginModuleClass + " class using params " + params);
                    
                    return new AppConfigurationEntry[] { configEntry };
                
                } catch (ClassNotFoundException e2) {
    
                    String errorMessage = "Neither (" + oracleJavaKrb5LoginModuleClass + ") nor (" + ibmJavaKrb5LoginModuleClass + ") class is found";
                    logger.error(errorMessage, e2);
                    // With neither module class present, the error is logged and null is returned,
                    // so the login has no configuration entry to use.
                    return null;
                }
            }
        }
    }

 }
