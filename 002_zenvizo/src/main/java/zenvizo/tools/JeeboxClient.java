/*
 * Starts this SSH client process from command-line options, and main takes one of four paths. It
 * hands over to a hub process when the hub flag is set and its properties file exists, starts the
 * asynchronous client when -async was given, stops an instance, or runs this server. Before
 * starting the inherited server loop, run() deletes the files named in a cleanup list and copies
 * host, keystore, proxy and key settings into system properties. The static arguments array keeps
 * the original command line so a later switch to the asynchronous client can reuse it.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.Properties;

import zenvizo.hub.JeeboxHub;
import zenvizo.mssante.AsyncJeeboxClient;
import zenvizo.tools.sshd.SshServer;
import zenvizo.util.BeanProperties;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileUtility;
import zenvizo.util.StringUtility;

@ClassVersion(date = 
{
	"19/09/2014",
	"05/02/2021",
	"24/09/2021",
	"17/11/2021"
}, reason = 
{
	"new",
	"process files to be deleted",
	"jeeboxKeystore system properties",
	"jeebox-client to jeebox-hub migration"
})
public class JeeboxClient 
	extends SshServer
{
	// Comma-separated names of properties files, each describing one thread that startExternals
	// creates and starts.
	String externals;
	
	// Static because main reads it after getOpt sets it; true if -async appears anywhere in the
	// arguments.
	private static boolean async;
	// Copy of main's arguments, passed unchanged to the asynchronous client by
	// switchToAsyncJeeboxClient.
	private static String[] arguments;
    // run publishes the keystore file and password only when both are non-empty.
    String     jeeboxKeystoreFile;
    String     jeeboxKeystorePass;

    String     jeeboxKeystoreMappingFile;
	boolean jeeboxHub;
	// Path that follows -prop on the command line; switchToJeeboxHub rewrites this file.
	String        configFile;
	
	public JeeboxClient() 
	{
		super();

		// Assigned after super() so these defaults override what the parent constructor set:
		// loopback-only binding, both password and public-key authentication, forwarding, and
		// reconnection on error.
		port                      = 0;
		bindAddress               = "127.0.0.1";
		defaultHomeDirectory      = "${zenvizo.home}";
		enablePasswordAuth        = true;
		enablePublicKeyAuth       = true;
		forwardingEnabled         = true;
		zenvizoAdminEnabled        = true;
		jeeboxClient              = true;
		jeeboxReconnectOnError    = true;
	}
	
	public static void main(String[] args) 
		throws Exception
	{
		JeeboxClient server = new JeeboxClient();
		
		arguments = new String[args.length];
		System.arraycopy(args, 0, arguments, 0, args.length);

		try 
		{
			// create TMPDIR if needed
			File tmp = new File(System.getProperty("java.io.tmpdir"));
			// The temp directory must exist before File.createTempFile is used in run and
			// switchToJeeboxHub; any failure here is ignored.
			if (!tmp.exists()) tmp.mkdirs();
		}
		catch (Exception e) 
		{
		}
		
		// A false result from option parsing ends main without starting anything.
		if (!server.getOpt(args))
		{
			return;
		}
		
		// jeebox-hub migration
		if (server.isJeeboxHub())
		{
			try
			{
				File file = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}jeebox-hub.properties"));
				if (file.exists())
				{
					JeeboxHub jeeboxHub = new JeeboxHub();
					jeeboxHub.setPropertyFile(file.getAbsolutePath());
					jeeboxHub.run();
					// A running hub replaces this client entirely; if the file is missing or the
					// hub throws, main falls through to the client paths below.
					return;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		// Checked before the stop options, so -async together with a stop option still starts the
		// asynchronous client.
		if (async)
		{
			AsyncJeeboxClient.main(args);
		}
		else if (server.stop && (server.external == true))
		{
			System.exit(0);
		}
		else if (server.stop && (server.external == false))
		{
			server.stopServer(true);
		}
		else
		{
			server.run();
		}
	}
	
	@Override
	public void run()
	{
		try
		{
			// Each non-empty line not starting with '#' is a path, and existing files are deleted.
			// Only paths that failed to delete are written to a temp file that then overwrites the
			// list, so the next start retries just those. For example, a list of three paths (one
			// deleted, one missing, one locked) gives "1 processed / 1 failed" and is rewritten to
			// hold only the locked path.
			File file = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}files_to_delete.txt"));
			if (file.exists())
			{
				BufferedReader br = new BufferedReader(new FileReader(file));
				File tmp = File.createTempFile("todelete_", ".txt");
				PrintWriter out = new PrintWriter(tmp);
				int processed = 0;
				int failure = 0;
				String l = br.readLine(); 
				while (l != null)
				{
					if (!l.startsWith("#") && (l.length() != 0))
					{
						File f = new File(l);
						if (f.exists())
						{
							boolean b = f.delete();
							if (!b)
							{
								failure++;
								out.println(f.getAbsolutePath());
							}
							else
							{
								processed++;
							}
						}
					}
	
					l = br.readLine();
				}
				
				br.close();
				
				out.flush();
				out.close();
				
				File res = FileUtility.CopyFile(tmp, file);
				System.err.println("CLEANUP FILES TO DELETE : " + processed + " processed / " + failure + " failed / update processed-file " + (res == null ? "FAILED" : "OK"));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Host and port are published only when a host is set; the port is copied as is.
		if (!StringUtility.isEmpty(getJeeboxHost()))
		{
			System.setProperty("zenvizo.server.host", getJeeboxHost());
			System.setProperty("zenvizo.server.port", "" + getJeeboxPort());
		}

		if ((StringUtility.isEmpty(getJeeboxKeystoreFile()) == false) && (StringUtility.isEmpty(getJeeboxKeystorePass()) == false))
		{
			System.setProperty("jeebox.keystore.file"             , getJeeboxKeystoreFile());
			System.setProperty("jeebox.keystore.pass"             , getJeeboxKeystorePass());
		}
		
		if (StringUtility.isEmpty(getJeeboxKeystoreMappingFile()) == false)
		{
			System.setProperty("jeebox.keystore.mapping"          , getJeeboxKeystoreMappingFile());
		}

		if (StringUtility.isEmpty(getJeeboxProxyHost()) == false)
		{
			System.setProperty("jeebox.proxy.host",          getJeeboxProxyHost());
		}
		
		// A port of zero or below is not published.
		if (getJeeboxProxyPort() > 0)
		{
			System.setProperty("jeebox.proxy.port",          ""+getJeeboxProxyPort());
		}
		
		if (StringUtility.isEmpty(getJeeboxProxyType()) == false)
		{
			System.setProperty("jeebox.proxy.type", getJeeboxProxyType());
		}
		
		if (StringUtility.isEmpty(getJeeboxProxyUser()) == false)
		{
			System.setProperty("jeebox.proxy.user", getJeeboxProxyUser());
		}
		
		if (StringUtility.isEmpty(getJeeboxProxyPassword()) == false)
		{
			System.setProperty("jeebox.proxy.pass", getJeeboxProxyPassword());
		}
		
		// The private key is published only together with a non-empty passphrase.
		if (StringUtility.isEmpty(getJeeboxPrivateKey()) == false && StringUtility.isEmpty(getJeeboxPassphrase()) == false)
		{
			System.setProperty("jeebox.private.key",          getJeeboxPrivateKey());
			System.setProperty("jeebox.pass.phrase",          getJeeboxPassphrase());
		}
		
		// Called last so every property above is already set when the inherited server starts.
		super.run();
	}
	
	@Override
	protected void switchToAsyncJeeboxClient()
	{
		// This server is stopped first; the asynchronous client then runs on the calling thread
		// with the original command line.
		stopServer();
		try
		{
			zenvizo.mssante.AsyncJeeboxClient.main(arguments);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean switchToJeeboxHub(String username)
	{
		System.err.println("JEEBOX: switchToJeeboxHub '" + username + "'");
		// Copies the config file line by line, turning any line starting with "jeeboxHub=" into
		// "jeeboxHub=true" and appending that setting when no such line exists. The method returns
		// false in every case.
		setJeeboxHubUser(username);

		try 
		{
			System.err.println("configFile="+configFile);
			File file = new File(configFile);
			if (file.exists())
			{
				BufferedReader br = new BufferedReader(new FileReader(file));
				String l;
				File tmp = File.createTempFile("jbxcli_", ".properties");
				PrintWriter out = new PrintWriter(tmp);
				boolean wrote = false;
				l = br.readLine();
				while (l != null)
				{
					if (l.startsWith("jeeboxHub="))
					{
						wrote = true;
						l = "jeeboxHub=true";
					}
					out.println(l);
					l = br.readLine();
				}

				if (!wrote)
				{
					out.println();
					out.println("jeeboxHub=true");
					out.println();
				}
				br.close();
				out.flush();
				out.close();
				
				// overwrite existing file 
				if (!tmp.renameTo(file))
				{
					// File.renameTo is platform-dependent and can fail, for instance across
					// filesystems; copying is the fallback.
					File res = FileUtility.CopyFile(tmp, file);
					System.err.println("update " + configFile + " " + (res == null ? "FAILED" : "OK"));
				}
			}			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected boolean getOpt(String[] args)
	{
		// Only -async and -prop are handled here; all arguments, these included, still go to the
		// parent parser. A -prop with no following argument is ignored.
		for (int i=0;i<args.length;i++)
		{
			if ("-async".equals(args[i]))
			{
				async = true;
			}
			else if ("-prop".equals(args[i]))
			{
				if (i<args.length-1)
				{
					i++;
					configFile = args[i];
				}
			}
		}
		
		return super.getOpt(args);
	}
	
	@Override
	protected void startExternals()
	{
		// Each listed entry is handled independently: a missing file is logged and skipped, and
		// any exception is logged before moving to the next entry.
		System.err.println("startExternals="+externals);
		if (!StringUtility.isEmpty(externals))
		{
			String[] ext = StringUtility.toArray(externals, ",", true);
			for (int i=0;i<ext.length;i++)
			{
				try
				{
					// test if absolute
					File f = new File(ext[i]);
					// A relative name that does not exist in the working directory is looked up
					// under zenvizo.base/conf instead.
					if (!f.exists() && !f.isAbsolute())
					{
						// test in zenvizo.base/conf
						f = new File(System.getProperty("zenvizo.base") + File.separator + "conf", ext[i]);
					}
					
					if (f.exists())
					{
						// file exists
						Properties p = new Properties();
						p.load(new FileInputStream(f));
						// check aliases
						
						SshAdminCommand tmp = new SshAdminCommand();
						// Aliases are resolved on the loaded properties before the thread is
						// created from them.
						tmp.processAliases(p);

						// threadName and class are removed from p so BeanProperties does not apply
						// them as bean properties. class must name a Thread subclass with an
						// accessible no-argument constructor, otherwise the entry fails and is
						// logged.
						String threadName = null;
						try
						{
							threadName = (String)p.remove("threadName");
						}
						catch (Exception e)
						{
							
						}

						// load
						Thread thread = (Thread)Class.forName((String)p.remove("class")).newInstance();
						if (!StringUtility.isEmpty(threadName))
						{
							thread.setName(threadName);
						}
						// The remaining keys set matching properties on the new thread before it
						// starts.
						BeanProperties.setProperties(p, thread, false);
						// launch thread
						thread.start();
						log4j.info("thread " + thread.getClass().getName() + " launched");
					}
					else
					{
						// file does not exist
						log4j.warn("thread config file " + ext[i] + " not found - skipped");
					}
				}
				catch (Exception e)
				{
					log4j.error("can't launch thread " + ext[i], e);
				}
			}
		}
	}
	public String getExternals() 
	{
		return externals;
	}
	public void setExternals(String externals) 
	{
		this.externals = externals;
	}

	public String getJeeboxKeystoreFile() {
		return jeeboxKeystoreFile;
	}

	public void setJeeboxKeystoreFile(String jeeboxKeystoreFile) {
		this.jeeboxKeystoreFile = jeeboxKeystoreFile;
	}

	public String getJeeboxKeystorePass() {
		return jeeboxKeystorePass;
	}

	public void setJeeboxKeystorePass(String jeeboxKeystorePass) {
		this.jeeboxKeystorePass = jeeboxKeystorePass;
	}

	public String getJeeboxKeystoreMappingFile() {
		return jeeboxKeystoreMappingFile;
	}

	public void setJeeboxKeystoreMappingFile(String jeeboxKeystoreMappingFile) {
		this.jeeboxKeystoreMappingFile = jeeboxKeystoreMappingFile;
	}

	public boolean isJeeboxHub() {
		return jeeboxHub;
	}

	public void setJeeboxHub(boolean jeeboxHub) {
		this.jeeboxHub = jeeboxHub;
	}

	@Override
	public void displayStartMessage()
	{
		// The banner is printed before the public IP lookup, which can take up to the 10-second
		// timeout.
		System.err.println("     _           _                         _ _            _   ");
		System.err.println("    | | ___  ___| |__   _____  __      ___| (_) ___ _ __ | |_ ");
		System.err.println(" _  | |/ _ \\/ _ \\ '_ \\ / _ \\ \\/ /____ / __| | |/ _ \\ '_ \\| __|");
		System.err.println("| |_| |  __/  __/ |_) | (_) >  <_____| (__| | |  __/ | | | |_ ");
		System.err.println(" \\___/ \\___|\\___|_.__/ \\___/_/\\_\\     \\___|_|_|\\___|_| |_|\\__|");
		System.err.println("                                                              ");
		
		try
		{
			Http http = new Http()
			{
				// Overridden with an empty body so the HTTP helper prints no debug output during
				// the lookup.
				@Override
				protected void printDebug(String msg, Throwable t)
				{
				}
			};
			
			http.setUrl("https://saas.provider.example/myip.php");
			http.setQuiet(true);
			http.setIgnoreBadCertificate(false);
			http.setTimeout(10000);
			http.setOutputFile("+");
			http.get();
			// A null response is reported; a response that is blank after trimming prints nothing.
			if (http.getResponse() != null)
			{
				String publicIp = http.getResponse().trim();
				if (!StringUtility.isEmpty(publicIp))
				{
					System.err.println("Public IP address: " + publicIp);
				}
			}
			else
			{
				System.err.println("Error checking public IP address on saas.provider.example : no response");
			}
		}
		catch (Exception e)
		{
			System.err.println("Error checking public IP address on saas.provider.example : " + e.toString());
		}
	}
}
