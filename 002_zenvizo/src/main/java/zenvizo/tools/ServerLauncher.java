package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import zenvizo.util.BeanProperties;
import zenvizo.util.StringUtility;

public class ServerLauncher
	{
	/**
	 * Maps each server name (a config key without a dot) to its created but unstarted Thread;
	 * properties maps the same name to the settings taken from "name.property" keys.
	 */
	HashMap<String, Thread> servers = new HashMap<String, Thread>();
	HashMap<String, Properties>	properties = new HashMap<String, Properties>();
	
	String config;
	boolean debug;
	boolean verbose;
	/**
	 * Seconds to wait between two server starts, multiplied by 1000 when sleeping; zero or
	 * negative means no wait.
	 */
	int pause;
	/**
	 * Nothing in this class clears serve, so the wait loop at the end of run keeps the launching
	 * thread alive.
	 */
	boolean serve = true;
	
	int servicePort;
	String adminLogin;
	String adminPassword;
	
	/**
	* Server can be started from command line :
	* <li> -f configFileName
	* <li> -p pause (in seconds to wait between each service start)
	* <li> -v verbose mode (all property definitions are shown)
	* <li> -d debug mode
	*/
	public static void main(String arg[]) throws Exception
		{
		ServerLauncher launcher = new ServerLauncher();
		boolean stop = false;
		for (int i = 0; i < arg.length; i++)
			{
			// -f and -p take the following argument through ++i; when either flag is the last
			// argument, the bounds check skips it. Unrecognised arguments are ignored.
			if ("-f".equals(arg[i]) && i < arg.length - 1)
				{
				launcher.setConfig(arg[++i]);
				}
			else if ("-p".equals(arg[i]) && i < arg.length - 1)
				{
				// A non-numeric pause throws NumberFormatException out of main.
				launcher.setPause(Integer.parseInt(arg[++i]));
				}
			else if ("-d".equals(arg[i]))
				{
				launcher.setDebug(true);
				} 
			else if ("-v".equals(arg[i]))
				{
				launcher.setVerbose(true);
				launcher.setDebug(true);
				} 
			else if ("-stop".equals(arg[i]))
				{
				stop = true;
				}
			}
		if (stop)
			{
			// In stop mode the config file is applied to the launcher's own properties; only a
			// servicePort above zero leads to the socket shutdown, otherwise stopServers runs.
			BeanProperties.setProperties(launcher.getConfig(), launcher, launcher.debug);
			if (launcher.servicePort > 0) launcher.shutdownServer();
			else launcher.stopServers();
			}
		else
			{
			launcher.run();
			}
		}
	
	public void shutdownServer()
		{
		// Zero means no admin port is configured, so there is nothing to contact.
		if (servicePort == 0) return;
		try
			{
			int ret;
			Socket socket = new Socket("127.0.0.1", servicePort);
			InputStream in = socket.getInputStream();
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			
			// Each read waits at most 500 ms; on timeout the exception is caught below and the
			// sequence ends, reported only in debug mode.
			socket.setSoTimeout(500);
			
			byte buff[] = new byte[1024];

			// Each read drains whatever prompt text has arrived (greeting and "login: ", then
			// "password: ", then "Command ? ") before the matching answer is sent.
			ret = in.read(buff);
			if (ret > 0 && debug) System.err.println("rcv: ["+new String(buff, 0, ret)+"]");
			out.println(adminLogin);
			
			ret = in.read(buff);
			if (ret > 0 && debug) System.err.println("rcv: ["+new String(buff, 0, ret)+"]");
			out.println(adminPassword);
			
			ret = in.read(buff);
			if (ret > 0 && debug) System.err.println("rcv: ["+new String(buff, 0, ret)+"]");
			// No reply is awaited, because this command makes the receiving Manager call
			// System.exit.
			out.println("shutdown");
			
			out.flush();
			socket.close();
			}
		catch(Exception ex)
			{
			if (debug) ex.printStackTrace();
			}
		}
	
	private void stopServers()
		{
		// Only a JVM started with zenvizo.connector.standalone=true exits here; otherwise the call
		// does nothing.
		if ("true".equals(System.getProperty("zenvizo.connector.standalone")))
			{
			System.err.println("Stopping ServerLauncher...");
			System.exit(0);
			}
		}
	
	
	public String getConfig()
		{
		return config;
		}

	public void setConfig(String config)
		{
		this.config = config;
		}

	public boolean isDebug()
		{
		return debug;
		}

	public void setDebug(boolean debug)
		{
		this.debug = debug;
		}

	public boolean isVerbose()
		{
		return verbose;
		}

	public void setVerbose(boolean verbose)
		{
		this.verbose = verbose;
		}

	public int getPause()
		{
		return pause;
		}

	public void setPause(int pause)
		{
		this.pause = pause;
		}

	public int getServicePort()
		{
		return servicePort;
		}

	public void setServicePort(int servicePort)
		{
		this.servicePort = servicePort;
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

	public void setAdminPassword(String adminPassword)
		{
		this.adminPassword = adminPassword;
		}

	// Lecture de la configuration
	/////////////////////////////////
	public void run()
		{
		try	{
			File f;
			FileInputStream fis;
			Properties cfg;
			Properties prop;
			Enumeration en;
			int sep;
			String parName;
			String parValue;
			String value;
			String key;
			String name;
			Thread t;
			int serverNb = 0;
			
			///////////////////////////////////
			// load config file
			///////////////////////////////////
			cfg = new Properties();
			// If the file cannot be read, the error is printed and cfg stays empty, so no server
			// starts but the wait loop still runs.
			f = new File(StringUtility.parseSystemProperty(config));
			try {
				fis = new FileInputStream(f);
				cfg.load(fis);
				}
			catch(Exception ex)
				{
				System.err.println("error while loading config file "+f.getAbsolutePath());
				ex.printStackTrace();
				}
			
			///////////////////////////////////
			// Service
			///////////////////////////////////
			if (cfg.getProperty("servicePort") != null)
				{
				try	{
					// The admin keys are removed so that the later loops ignore them; servicePort
					// has no dot and would otherwise be treated as a server name. A parse failure
					// prints the trace and skips the listener, but server launching continues.
					servicePort = Integer.parseInt((String) cfg.remove("servicePort"));
					adminLogin = (String) cfg.remove("adminLogin");
					adminPassword = (String) cfg.remove("adminPassword");
					
					// The admin listener starts in its own thread before any configured server.
					ServerManager sm = new ServerManager();
					sm.start();
					}
				catch(Exception ex)
					{
					ex.printStackTrace();
					}
				}
			
			///////////////////////////////////
			// on recupere les properties associees aux serveur
			///////////////////////////////////
			for(en = cfg.propertyNames();en.hasMoreElements();)
				{
				name = (String) en.nextElement();
				value = cfg.getProperty(name);

				//////////////////////////////////////////////////////////
				// MailServer.property = value
				//////////////////////////////////////////////////////////
				sep = name.indexOf('.');
				if (sep == -1) continue;
				
				key = name.substring(0, sep);
				parName = name.substring(sep + 1);
				parValue = value;

				prop = properties.get(key);
				if (prop == null)
					{
					prop = new Properties();
					properties.put(key, prop);
					}
				
				prop.put(parName, parValue);
				}
			
			// Second pass: each dotless key names a server whose value is a class created through
			// its no-argument constructor; a class that is not a Thread fails the cast and is
			// reported. "disable-X=true" skips X, and the disable- keys themselves are never
			// created.
			for(en = cfg.propertyNames();en.hasMoreElements();)
				{
				name = (String) en.nextElement();
				value = cfg.getProperty(name);

				//////////////////////////////////////////////////////////
				// MailServer = zenvizo.tools.MailServer
				//////////////////////////////////////////////////////////

				if (name.indexOf('.') != -1) continue;
				if (name.startsWith("disable-")) continue;
				if ("true".equals(cfg.getProperty("disable-"+name)))
					{
					if (debug) System.err.println("Server '"+name+"' disabled - skipped");
					continue;
					}
					
				try
					{
					t = (Thread) Class.forName(value).newInstance();
					t.setName(name);
					servers.put(name, t);
					if (debug) System.err.println("Server '"+name+"' ready to be configured");
					}
				catch(Exception ex)
					{
					System.err.println("can't instanciate server '"+name+"' using class '"+value+"' : "+ex.toString());
					}
				}
			
			
			// HashMap order decides the start order, so servers do not start in file order.
			Iterator<String> it = servers.keySet().iterator();
			while(it.hasNext())
				{
				// Waits happen only between starts: with three servers and pause 5, there are two
				// waits of 5000 ms.
				if (pause > 0 && serverNb > 0)
					{
					if (debug)
						{
						System.err.println("wait for "+pause+" seconds...");
						}
					try {
						Thread.currentThread().sleep(pause*1000);
						} catch(Exception ex) {}
					}

				serverNb++;
				
				key = it.next();
				t = servers.get(key);

				prop = properties.get(key);
				// A server with no dotted keys starts unconfigured; a configuration error is
				// printed, but that server is still started.
				if (prop != null)
					{
					if (debug) System.err.println("Configuring server '"+key+"' ------------------------");
					try
						{
						BeanProperties.setProperties(prop, t, verbose);
						if (debug) System.err.println("Server '"+key+"' configured.");
						}
					catch(Exception ex)
						{
						System.err.println("error while configuring server '"+key+"' : ");
						ex.printStackTrace();
						}
					}
				
				t.start();
				if (debug) System.err.println("Server '"+key+"' launched");
				}
			System.err.println("All servers started ;-)");
			}
		catch(Exception ex)
			{
			ex.printStackTrace();
			return;
			}
		
		// Waits in two-minute slices forever; the process ends only through a System.exit call
		// elsewhere.
		while(serve)
			{
			synchronized (this)
				{
				try {
					wait(120000); 
					}
				catch(InterruptedException ex) {}
				catch(Exception ex) {}
				}
			}
		}
	
	/**
	 * Accept loop for admin connections, running one Manager thread per client.
	 */
	private class ServerManager extends Thread
		{
		boolean running = true;
		ServerSocket serverSocket;
		
		ServerManager()
			{
			}
		
		public void run()
			{
			Socket socket;
			try {
				serverSocket = new ServerSocket();
				InetSocketAddress bind = new InetSocketAddress("127.0.0.1", servicePort);
				serverSocket.bind(bind);
				// The ten-second accept timeout lets the loop re-check running; stopServer closes
				// the socket, which breaks accept, and the cleared flag suppresses that trace.
				serverSocket.setSoTimeout(10*1000);
				while(running)
					{
					try {
						socket = serverSocket.accept();
						System.err.println("MailManager server accepts new connection from "+socket.getInetAddress().getHostAddress());
						// A client silent for more than two seconds ends its session through the
						// SocketTimeoutException handler in Manager.
						socket.setSoTimeout(2000);
						Manager mm = new Manager(socket);
						mm.start();
						}
					catch(SocketTimeoutException ex) {  }
					catch(InterruptedIOException ex) {}
					catch(Exception ex)
						{
						if (running) ex.printStackTrace();
						}
					}
				}
			catch(Exception ex)
				{
				ex.printStackTrace();
				}
			}

		public void stopServer()
			{
			running = false;
			try
				{
				serverSocket.close();
				}
			catch(Exception ex) {}
			}
		}

	private class Manager extends Thread
		{
		Socket socket;
		BufferedReader in;
		OutputStream out;
		byte nl[] = "\r\n".getBytes();
		Manager(Socket socket)
			{
			this.socket = socket;
			}
		
		public void run()
			{
			String username;
			String password;
			String cmd;
			boolean auth;

			boolean running = true;
			try
				{
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				out = socket.getOutputStream();
				write("220 JBSRV-AUTH");
				auth = false;
				// Up to three login attempts. A null line, meaning the input has closed, uses up
				// an attempt without any reply; after three failures the client gets "Permission
				// denied." and is disconnected.
				for(int i=0;i<3;i++)
					{
					write("login: ", false);
					username = in.readLine();
					if (username == null) continue;
					username = username.trim();
					write("password: ", false);
					password = in.readLine();
					if (password == null) continue;
					password = password.trim();
					try {
						// Both values must match; an exception from the comparison counts as a
						// failed attempt.
						if (!StringUtility.equals(username, adminLogin) || !StringUtility.equals(password, adminPassword))
							{
							write("Login incorrect");
							continue;
							}
						auth = true;
						break;
						}
					catch(Exception ex)
						{
						write("Login incorrect");
						}
					}
				
				if (!auth) 
					{
					write("Permission denied.");
					return;
					}
				// After login, lines are read until quit. shutdown ends the whole JVM, and any
				// other text is answered with "unknown command".
				while(running)
					{
					write("Command ? ", false);
					cmd = in.readLine().trim();
					if ("quit".equals(cmd))
						{
						write("bye");
						break;
						}
					else if ("shutdown".equals(cmd))
						{
						System.err.println("MailServer received 'shutdown' command - exiting.");
						System.exit(0);
						}
					write(cmd+": unknown command");
					}
				}
			catch(SocketTimeoutException ste)
				{
				}
			catch(Exception ex)
				{
				if (running) ex.printStackTrace();
				}
			finally
				{
				// Runs on every exit path, including the early return after a failed login.
				try {
					socket.close();
					} catch(Exception ex) {}
				}
			}
		
		private void write(String msg) throws IOException
			{
			write(msg, true);
			}

		/**
		 * Full lines end with CRLF, while prompts omit it so that the answer follows on the same
		 * line; getBytes uses the platform default charset.
		 */
		private void write(String msg, boolean newline) throws IOException
			{
			out.write(msg.getBytes());
			if (newline) out.write(nl);
			out.flush();
			}
		}
	}
