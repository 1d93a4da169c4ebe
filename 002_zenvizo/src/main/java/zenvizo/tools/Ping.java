/*
 * Checks whether a server instance is running, either by polling this JVM's JMX servers until an
 * embedded Tomcat Server reaches STARTED, or by reaching the management EJB over rmi, acp, http(s)
 * or a JNDI client protocol and querying its J2EEServer MBean. Settings come from getopts or the
 * setters. isAlive then fills what is still missing from conf/server.xml and conf/principals.xml
 * under zenvizo.base, so that base must be set before the call. isAlive leaves the found server's
 * domain, name, version, directory and any cluster status text in fields that the getters read
 * afterwards. main chains getopts and a verbose isAlive.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLConnection;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.j2ee.Management;
import javax.management.j2ee.ManagementHome;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import zenvizo.convert.XMLJava;
import zenvizo.license.client.LicenseClientImpl;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.FailOverConfig;
import zenvizo.server.deploy.runtime.FailoverServer;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.RmiObjectRegistry;
import zenvizo.server.deploy.runtime.User;
import zenvizo.transaction.TxContext;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.URLParser;

import org.apache.catalina.LifecycleState;
import org.apache.catalina.Server;

/**
 * Check if a particular Zenvizo instance is up and running.
 */
@ClassVersion(
	date   = {
		"24/02/2010",
		"03/12/2010",
		"14/03/2018"
	},
	reason = {
		"ip-addr",
		"setZenvizoBase()",
		"Using JMX (Mbeans) for waiting for the Tomcat server to be up and ready"
	}
)
public class Ping
{
	// States of the getopts parser: each names the field that the next command-line argument
	// fills, and ARG_OPTION means a new option flag is expected.
	static final int ARG_OPTION = 0, ARG_USR = 1, ARG_PWD = 2, ARG_URL = 3,
	                 ARG_TO     = 4, ARG_TO2 = 5, ARG_NAME = 6, ARG_DOMAIN = 7,
	                 ARG_LIC    = 8;

	// Root directory under which conf/server.xml, conf/principals.xml and a relative failover
	// config path are resolved; setZenvizo rejects a null value.
	String                zenvizoBase;
	// Parsed server.xml; loaded on first use by setZenvizo unless supplied earlier through
	// setZenvizoServer.
	ZenvizoServer          zenvizoServer;

	// A null here means isAlive will take the value from system properties, server.xml or
	// principals.xml.
	String user = null,
	       password = null,
	       url = null,
	       host,
	       name,
	       domain;
	// Port used only by setHost and setPort to build an rmi URL; 0 means not yet set.
	int    prt;

	/*
	 * Property checkJakarta is set when the -j or -J option is enabled
	 * on the command line.
	 * Otherwise we continue on checking Zenvizo Server.
	 */
	boolean      checkJakarta              = false;
	boolean      checkJakartaWithNewLine   = false;
	// Seconds the embedded-server poll in isAlive may run; 60 allows about 60 polls one second
	// apart.
	int          jakartaTimeout            = 60;
	boolean      waitForKey                = false;
	boolean      checkLicense           = false;
	// Identity of the server that answered, written by isAlive and returned by the getters; they
	// stay empty until a check gets that far.
	String       srvDomain                = "",
			srvName                  = "",
			srvDir                   = "",
			srvVersion               = "";
	// Text of the cluster /status page as read by checkCluster, one line separator per line.
	String       clusterInfo              = "";
	String       nl                       = System.getProperty("line.separator");

	/**
	 * Default constructor guesses zenvizo.base looking in system properties.
	 */
	public Ping()
	throws Exception
	{
		// May be null; isAlive then fails in setZenvizo unless setZenvizoBase is called first.
		zenvizoBase = System.getProperty("zenvizo.base");
	}
	
	public void setArgs(String[] args)
	{
		// Same parsing as the command line, so unknown flags raise IllegalArgumentException here
		// too.
		getopts(args);
	}
	
	public String getZenvizoBase()
	{
		return zenvizoBase;
	}
	
	public void setZenvizoBase(String zenvizoBase)
	{
		this.zenvizoBase = zenvizoBase;
	}

	// Loads conf/server.xml under zenvizo.base only once; a server set through setZenvizoServer is
	// kept as is.
	void setZenvizo()
	throws IOException
	{
		// Checked even when a server was injected, because later steps still build paths from
		// zenvizoBase.
		if (zenvizoBase == null)
			throw new IllegalArgumentException("zenvizo.base not set!");
		if (zenvizoServer == null)
		{
			StringBuffer sb = new StringBuffer(zenvizoBase);
			sb.append(File.separatorChar).append("conf");
			sb.append(File.separatorChar).append("server.xml");
			zenvizoServer =
					new ZenvizoServer(sb.toString());
		}
	}

	public boolean isAlive(boolean verbose)
	throws Exception
	{
		setZenvizo();

		// Explicit values come first; the name then falls back to the zenvizo.name system property,
		// and only after that to server.xml.
		if (domain == null)
			domain = zenvizoServer.getDomainName();
		// Example: with no -n and -Dzenvizo.name=node1, name becomes node1 and server.xml is not
		// consulted for it.
		if ((name == null) && ((name = System.getProperty("zenvizo.name")) == null))
			name = zenvizoServer.getName();

		// Default RMI registry port; it stays 1099 whenever a url was given or server.xml has
		// neither property, and the license branch below reuses it.
		String portNumber = "1099";

		if ( (url==null) && ! checkJakarta )
		{
			StringBuffer sb = new StringBuffer("rmi://localhost:");
			RmiObjectRegistry or = zenvizoServer.getRmiObjectRegistry();
			ConfigProperty[] cp = or.getConfigProperty();
			for (int j=0; j<cp.length; j++)
			{
				String  cpn = cp[j].getConfigPropertyName();
				if ("portNumber".equals(cpn))
				{
					portNumber = (String) cp[j].getConfigPropertyValue();
					break;
				}
				else if ("url".equals(cpn))
				{
					URLParser up = new URLParser((String) cp[j].getConfigPropertyValue());
					portNumber = Integer.toString(up.getPort());
					break;
				}
			}
			sb.append(portNumber);
			url = sb.toString();
		}

		// Embedded-server mode: the result depends only on the Tomcat Server found through
		// MBeanServerFactory in this JVM. The url and port are worked out for the messages only.
		if (checkJakarta)
		{
			ObjectName objName;
			Server     embedSrv = null;
			List<MBeanServer> mbsList;
			int        port=8080;
			if (url == null)
			{

				port = zenvizoServer.getTomcatConfig().getHttpPort();
				url = "http://localhost:"+port;
			}
			else
			{
				URLParser up = new URLParser(url);
				port = up.getPort();
				// A url without an explicit port is reported as port 80.
				if (port == -1)
					port = 80;
			}

			if (verbose)
			{
				System.err.println("Waiting " + jakartaTimeout + " seconds for server " + url + " port " + port);
			}
			
			long t = System.currentTimeMillis();
			boolean ready = false;
			objName = new ObjectName("Embedded",
			                         "type",
			                         "Server");

			// Each pass rescans the MBean servers until one exposes the Server's managedResource
			// attribute, then keeps that instance and only re-reads its state. Lookup errors count
			// as not found yet. The loop ends on STARTED or once jakartaTimeout seconds have
			// passed since t.
			do {
				mbsList = MBeanServerFactory.findMBeanServer(null);
				if (embedSrv == null)
				{
					for (MBeanServer  mbs : mbsList)
					{
						try
						{
							embedSrv = 
								(Server) mbs.getAttribute(objName,
								                          "managedResource");
						}
						catch (Exception e) {}
						if (embedSrv != null)
						{
							break;
						}
					}
				}
				// Checking here as well as in the loop condition lets a started server skip the
				// one-second sleep.
				if ((embedSrv != null) &&
				    (LifecycleState.STARTED.equals(embedSrv.getState())))
				{
					ready = true;
					break;
				}
				try
				{
					Thread.sleep(1000);
				}
				catch (Exception e) {}
			} while (((embedSrv == null) ||
			         (! LifecycleState.STARTED.equals(embedSrv.getState()))) &&
			         System.currentTimeMillis() - t < jakartaTimeout * 1000);

			if (verbose && ready)
			{
				System.err.println();
				System.err.println("HTTP Server is up and running");
			}
			else if (! ready)
			{
				System.err.println();
				System.err.println("HTTP Server is down at "+url);
			}
			return ready;
		}
		else if (checkLicense)
		{
			// This branch runs the license client's main against the local registry port and then
			// returns false.
			final boolean  running = false;
			final String[] args    = new String[2];
			args[0] = "-url";
			args[1] = "rmi://localhost:"+portNumber;
			LicenseClientImpl.main(args);
			return running;
		}

		if (verbose)
			System.out.println("Checking server "+url+
			                   " domain="+domain+
			                   " name="+name+
			                   " user="+user);

		// Missing credentials are taken from the first member of the system group in
		// principals.xml. An encrypted password is decrypted, otherwise the plain one is used. Any
		// failure only prints a stack trace, and the check goes on with whatever values are set.
		if ((user == null) || (password == null))
		{
			try
			{
				StringBuffer sb2 = new StringBuffer(zenvizoBase);
				sb2.append(File.separatorChar).append("conf");
				sb2.append(File.separatorChar).append("principals.xml");
				String pri = sb2.toString();
				Principals principals = (Principals) FileUtility.ReadFromXml(new File(pri));
				String[]  admin    = principals.getGroup("system").getMember();
				User usr   = principals.getUser(admin[0]);
				user       = usr.getName();
				password   = usr.getEncryptedPassword();
				if (password != null)
					password = Cipher.decrypt("WL", password);
				else
					password = usr.getPassword();
			}
			catch (Exception ee)
			{
				ee.printStackTrace();
			}
		}

		// Cluster status is only looked up when server.xml names a failover config; it does not
		// change the result.
		if (zenvizoServer.getFailOverConfig() != null)
		{
			checkCluster(verbose);
		}

		TxContext ctx = new TxContext();
		ctx.setUser(user);
		ctx.setPassword(password);
		try
		{
			// Opening a socket to the target reveals which local interface reaches it, and that
			// address goes into the TxContext. If the connection fails, the local host address is
			// used. Errors here never stop the check.
			URLParser    parsed = new URLParser(url);
			String       ipaddr = null;
			try
			{
				final Socket socket = new Socket(parsed.getHost(), parsed.getPort());
				ipaddr = socket.getLocalAddress().getHostAddress();
				socket.close();
			}
			catch (Exception e) {}
			if (ipaddr == null)
				ipaddr = InetAddress.getLocalHost().getHostAddress();
			ctx.setIpAddress(ipaddr);
		}
		catch (Exception e) { /* Inhibit exception */ }

		Management management = null;
		URLParser    parsed = new URLParser(url);
		/*
		 * Now calls the Zenvizo MEJB to check existence of server.
		 */
		if ("rmi".equals(parsed.getProtocol()))
		{
			Object home = null;
			/*
			 * Handles lookup here to avoid printing of exception when
			 * the requested Zenvizo server is not running.
			 */
			try
			{
				// A missing or unreachable registry leaves home null, so a down server gives false
				// instead of an exception.
				home = Naming.lookup(url+"/mgmt/MEJB");
			}
			catch (final Throwable e) {}

			if (home == null)
			{
				if (verbose)
					System.out.println("Zenvizo EJB server "+domain+":"+name+" is down.");
				return false;
			}
			final ManagementHome managementHome =
					(ManagementHome) PortableRemoteObject.narrow(home, ManagementHome.class);
			management = managementHome.create();
		}
		else if ("acp".equals(parsed.getProtocol()))
		{
			/*
			 * Prepares TxContext on server
			 */
			try
			{
				// Failures of the reflective stub, including a refused connection, all end up as a
				// down server.
				management = connectAcp(url+"/mgmt/MEJB");
			}
			catch (Throwable e) {}
			if (management == null)
			{
				if (verbose)
					System.out.println("Zenvizo EJB server "+domain+":"+name+" is down.");
				return false;
			}
		}
		else if ("http".equals(parsed.getProtocol()) ||
		         "https".equals(parsed.getProtocol()))
		{
			try
			{
				/*
				 * Prepares TxContext on the AcpConverter servlet
				 */
				management = connectAcp(url+"/acp/servlet/AcpConverter/local#mgmt/MEJB");
			}
			catch (Throwable e) {}
			if (management == null)
			{
				if (verbose)
					System.out.println("Zenvizo EJB server "+domain+":"+name+" is down.");
				return false;
			}
		}
		/*
		 * Zenvizo client protocols go through JNDI.
		 */
		else if ("jbrmi".equals(parsed.getProtocol()) ||
		         "jbacp".equals(parsed.getProtocol()))
		{
			// Unlike the other protocols, errors from the JNDI lookup and create are not caught
			// here and propagate to the caller.
			Hashtable env = new Hashtable();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "zenvizo.client.ClientInitialContextFactory");
			env.put(Context.PROVIDER_URL, url);
			env.put(Context.SECURITY_PRINCIPAL, user);
			env.put(Context.SECURITY_CREDENTIALS, password);
			InitialContext initialContext = new InitialContext(env);
			final ManagementHome managementHome = (ManagementHome) initialContext.lookup("mgmt/MEJB");
			management = managementHome.create();
		}
		if ("rmi".equals(parsed.getProtocol()) ||
		    "jbrmi".equals(parsed.getProtocol()))
		{
			// Example: domain zenvizo and name server1 give
			// zenvizo:j2eeType=J2EEServer,name=server1.
			final ObjectName root =
					new ObjectName(domain+":j2eeType=J2EEServer,name="+name);
			Set  names = management.queryNames(root, null);
			ObjectName n;
			Iterator   it = names.iterator();
			String     aname,
			           attNames[];
			AttributeList lst;
			Attribute  attribute;
			Object     val;
			// No J2EEServer MBean under our domain and name means the registry belongs to a
			// different Zenvizo. Its identity is collected only for the warning, and the result is
			// still false.
			if (! it.hasNext())
			{
				/*
				 * Not my Zenvizo.
				 * Tries to find another Zenvizo, just for information
				 */
				final ObjectName root2 =
				  new ObjectName("*:j2eeType=J2EEServer,*");
				// Any J2EEServer in any domain is listed. If several answer, the fields keep the
				// last one's values.
				names = management.queryNames(root2, null);
				it    = names.iterator();
				while (it.hasNext())
				{
					n = (ObjectName) it.next();
					attNames = new String[] { "name",
					                          "serverVersion",
					                          "zenvizoBase"
					                        };
					// The name attribute holds an ObjectName: its domain becomes srvDomain and its
					// name key becomes srvName.
					lst = management.getAttributes(n, attNames);
					for (int  i=0; (lst!=null)&&i<lst.size(); ++i)
					{
						attribute = (Attribute) lst.get(i);
						aname = attribute.getName();
						val = attribute.getValue();
						if ("name".equals(aname))
						{
							srvDomain =
							((ObjectName) val).getDomain();
							srvName = ((ObjectName) val).getKeyProperty("name");
						}
						else if ("serverVersion".equals(aname))
						{
							srvVersion = (String) val;
						}
						else if ("zenvizoBase".equals(aname))
						{
							srvDir = (String) val;
						}
					}
				}
				if (verbose)
				{
					System.out.println("Zenvizo EJB server "+domain+":"+name+" is down.");
					System.out.println();
					System.out.println("WARNING: another Zenvizo server ("+srvDomain+":"+srvName+
					                   " v. "+srvVersion+") is running");
					System.out.println("         in directory "+srvDir);
					System.out.println();
				}
				// The management session is released before this early return, as it is on the
				// normal path below.
				management.remove();
				return false;
			}
			// The expected server exists; its reported identity replaces the fields so the getters
			// return what the server says about itself.
			while (it.hasNext())
			{
				n = (ObjectName) it.next();
				attNames = new String[] { "name",
				                          "serverVersion",
				                          "zenvizoBase"
				                        };
				lst = management.getAttributes(n, attNames);
				for (int  i=0; (lst!=null)&&i<lst.size(); ++i)
				{
					attribute = (Attribute) lst.get(i);
					aname = attribute.getName();
					val = attribute.getValue();
					if ("name".equals(aname))
					{
						srvDomain =
						((ObjectName) val).getDomain();
						srvName = ((ObjectName) val).getKeyProperty("name");
					}
					else if ("serverVersion".equals(aname))
					{
						srvVersion = (String) val;
					}
					else if ("zenvizoBase".equals(aname))
					{
						srvDir = (String) val;
					}
				}
			}
		}
		else if ("acp".equals(parsed.getProtocol()) ||
		         "http".equals(parsed.getProtocol()) ||
		         "https".equals(parsed.getProtocol()))
		{
			// These protocols do not query the J2EEServer MBean: only the default domain is read,
			// and the requested name is assumed, so version and directory keep their previous
			// values.
			srvDomain = management.getDefaultDomain();
			srvName   =  name;
		}

		if (management != null)
		{
			management.remove();
		}
		
		if (verbose)
		{
			// Each part is printed only when known, e.g. Zenvizo EJB server zenvizo:server1
			// version 5 is alive in /opt/zv.
			System.out.print("Zenvizo EJB server");
			if ((srvDomain!=null) && (srvDomain.length()>0))
				System.out.print(" "+srvDomain+":"+srvName);
			if ((srvVersion!=null) && (srvVersion.length() > 0))
				System.out.print(" version " + srvVersion);
			System.out.print(" is alive");
			if ((srvDir!=null) && (srvDir.length()>0))
				System.out.print(" in " + srvDir);
			System.out.println();
		}
		return true;
	}

	
	void getopts(String[] args)
	{
		// next records what the coming argument means. A flag that takes a value sets it, and the
		// value resets it to ARG_OPTION. Example: -u admin -j 30 sets user to admin,
		// jakartaTimeout to 30 and turns on checkJakarta.
		int next = ARG_OPTION;
		for (int i=0; i<args.length; i++)
		{
			switch (next)
			{
				case ARG_OPTION:
					// Only the second character is inspected, so -user acts as -u. The continue
					// statements go straight to the next argument.
					if (args[i].charAt(0) == '-')
					{
						switch (args[i].charAt(1))
						{
							case 'u': next = ARG_USR; continue;
							case 'p': next = ARG_PWD; continue;
							case 'U': next = ARG_URL; continue;
							case 'n': next = ARG_NAME; continue;
							case 'd': next = ARG_DOMAIN; continue;
							case 'j': next = ARG_TO; continue;
							case 'J': next = ARG_TO2; continue;
							case 'w': waitForKey = true; continue;
							case 'l': checkLicense=true; continue;
							default:  throw new IllegalArgumentException(args[i]);
						}
					}
					else
						throw new IllegalArgumentException(args[i]);
				case ARG_USR:
					user = args[i];
					next = ARG_OPTION;
					break;
				case ARG_PWD:
					password = args[i];
					next = ARG_OPTION;
					break;
				case ARG_URL:
					url = args[i];
					next = ARG_OPTION;
					break;
				case ARG_TO2:
				case ARG_TO:
					// A non-numeric value throws NumberFormatException, which main catches as an
					// IllegalArgumentException and answers with the usage text.
					jakartaTimeout = Integer.parseInt(args[i]);
					checkJakarta = true;
					next = ARG_OPTION;
					break;
				case ARG_NAME:
					name = args[i];
					next = ARG_OPTION;
					break;
				case ARG_DOMAIN:
					domain = args[i];
					next = ARG_OPTION;
					break;
			}
		}
	}
	
	// Reads the failover config relative to zenvizo.base unless its path is absolute. It returns
	// quietly when the file is missing, auto-enable is off, or this server is not listed.
	// Otherwise it fetches the local /status page and keeps its text in clusterInfo.
	void checkCluster(boolean verbose)
	{
		// zenvizo.name overrides the server.xml name when matching the entry in the failover
		// config.
		String  serverName = System.getProperty("zenvizo.name");
		try
		{
			File fp = new File(zenvizoServer.getFailOverConfig());
			if (! fp.isAbsolute())
			{
				final StringBuffer sb = new StringBuffer(zenvizoBase);
				sb.append(File.separator).append(zenvizoServer.getFailOverConfig());
				fp = new File(sb.toString());
			}
			// A configured but absent file is not an error; the cluster section is skipped.
			if (! fp.exists())
				return;

			if (verbose)
			{
				System.out.println("Checking Zenvizo cluster...");
			}

			byte[]  xml = FileContent.getContent(fp);
			FailOverConfig config = (FailOverConfig) new XMLJava().convert(xml, new FailOverConfig());
			if (! config.getAutoEnable())
				return;

			FailoverServer server = null;
			if (serverName == null)
				serverName = zenvizoServer.getName();
			// The first entry with a matching name wins; without one there is no status to fetch.
			for (int i=0; i<config.getServer().length; i++)
			{
				// The server is matched by the zenvizo.name system property, or by the name in
				// server.xml when that property is unset.
				if (serverName.equals(config.getServer()[i].getName()))
				{
					server = config.getServer()[i];
					break;
				}
			}
			if (server == null)
				return;
			final java.net.URL url =
					new java.net.URL("http://localhost:"+server.getPort()+"/status");
			// The /status request authenticates with the same user and password as the ping,
			// installed as the JVM-wide default Authenticator.
			Authenticator.setDefault(new HttpAuthenticator(user, password));
			final URLConnection conn = url.openConnection();
			final InputStream is = conn.getInputStream();
			final BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String  line;
			System.out.println("Zenvizo cluster "+serverName+" status:");
			StringBuffer sb = new StringBuffer();
			// Each line is printed indented by a tab and stored with the platform line separator
			// for getClusterInfo.
			while ((line = br.readLine()) != null)
			{
				System.out.println("\t"+line);
				sb.append(line).append(nl);
			}
			clusterInfo = sb.toString();
			is.close();
		}
		catch (ConnectException e)
		{
			System.out.println("Zenvizo cluster "+serverName+" is down.");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void setUser(String s)
	{
		user = s;
	}

	public String getUser()
	{
		return user;
	}

	public void setPassword(String s)
	{
		password = s;
	}

	public String getPassword()
	{
		return password;
	}

	public void setUrl(String s)
	{
		url = s;
	}

	public String getUrl()
	{
		return url;
	}

	public void setName(String s)
	{
		name = s;
	}

	public String getName()
	{
		return name;
	}

	public void setDomain(String s)
	{
		domain = s;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setHost(String s)
	{
		if ( (s != null) && (s.length() > 0) )
		{
			this.host = s;
			if (prt == 0) prt = 1099;
			this.url = "rmi://"+host+":" + prt;
		}
	}

	public void setPort(int p)
	{
		this.prt = p;
		if ( (this.host == null) || (this.host.length() == 0) )
			this.host = "localhost";
		this.url = "rmi://"+host+":" + prt;
	}

	public void setZenvizoServer(ZenvizoServer jb)
	{
		// Supplying a server here stops setZenvizo from loading server.xml, but zenvizoBase must
		// still be set.
		this.zenvizoServer = jb;
	}

	public String getServerDomain()
	{
		return srvDomain;
	}

	public String getServerName()
	{
		return srvName;
	}

	public String getRepository()
	{
		return srvDir;
	}

	public String getVersion()
	{
		return srvVersion;
	}

	public String getClusterInfo()
	{
		return clusterInfo;
	}

	Management connectAcp(String url)
	throws Exception
	{
		/*
		 * Prepares TxContext on server
		 */
		TxContext ctx = new TxContext();
		ctx.setUser(user);
		ctx.setPassword(password);
		try
		{
			URLParser parsed = new URLParser(url);
			String    ipaddr = null;
			try
			{
				final Socket socket = new Socket(parsed.getHost(), parsed.getPort());
				ipaddr = socket.getLocalAddress().getHostAddress();
				socket.close();
			}
			catch (Exception e) {}
			if (ipaddr == null)
				ipaddr = InetAddress.getLocalHost().getHostAddress();
			ctx.setIpAddress(ipaddr);
		}
		catch (Exception e) {}

		// The ACP home stub is loaded by name and built with its String url constructor, then its
		// create method returns the Management. Reflection errors propagate to the callers, which
		// catch them as a down server.
		final Class home =
				Class.forName("zenvizo.server.system.management."+
				              "ZenvizoManagementHomeAcpStub");
		final Class[] ct = new Class[1];
		ct[0] = String.class;
		final java.lang.reflect.Constructor co = home.getDeclaredConstructor(ct);
		final Object[] param = new Object[1];
		param[0] = url;
		final Object inst = co.newInstance(param);
		if (inst == null)
			return null;
		final java.lang.reflect.Method meth =
			home.getDeclaredMethod("create", (Class[])null);
		return (Management) meth.invoke(inst, (Object[])null);
	}

	public static void main(String[] args) throws Exception
	{
		try
		{
			Ping ping = new Ping();
			ping.getopts(args);
			// A missing zenvizo.base also surfaces as an IllegalArgumentException and so prints
			// the usage text.
			ping.isAlive(true);
		}
		catch (IllegalArgumentException e)
		{
			System.err.println(e.toString());
			System.err.println("usage: Ping "+
			                   "[-U url]"+
			                   "[-u user]"+
			                   "[-p password]"+
			                   "[-n name]"+
			                   "[-d domain]"+
			                   "[-l (license)]"+
			                   "[-j sec (jakarta)]");
			System.err.println("Supported protocols for url are : rmi,acp,http,https");
		}
		catch (NotBoundException e)
		{
			System.out.println("Zenvizo server is not bound in this registry.");
		}
		catch (RemoteException e)
		{
			System.out.println(e.getMessage());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		return user + "@" + url + "/" + name;
	}

}


/* ################# formatter configuration section #################

ident=3
space=true
format=copy
format.if=compact
format.switch=same
format.try=same
space.method.declaration.parameters.around=false
space.method.invocation.arguments.around=false
space.binary.operator.around=true
space.binary.assign.around=true
space.conditional.around=true
space.colon.around=false
insert.line.visibility=none
insert.line.interface=none
wrap.assignement=plain
wrap.multi.declarations=plain

*/
