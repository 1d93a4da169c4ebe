/*
 * Runs an SMTP accept loop. process binds a server socket and, while the listener is running,
 * accepts connections and checks each client address against the authorized list. Accepted sockets
 * go to a freshly configured SmtpInboundProcessor through scheduleWork, and refused clients get a
 * 554 reply. initialize must run first, because process reads the port, timeout and activationSpec
 * that it sets. When a customer domain and an SSH domain proxy are configured, the socket binds to
 * a port chosen by the OS, which is registered with a DomainProxyMapper and unregistered on stop.
 */
package zenvizo.port.smtp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import zenvizo.connector.in.ListenerBase;
import zenvizo.util.ClassVersion;
import zenvizo.util.DomainProxyMapper;
import zenvizo.util.StringUtility;

@ClassVersion(date="29/10/2013", reason="DomainProxyMapper")
public class SmtpListener extends ListenerBase
{
	SmtpActivationSpec activationSpec;
	ServerSocket serverSocket;
	int port;
	/**
	 * Used both for accept on the server socket and for reads on each client socket; initialize
	 * replaces it only with a configured value of at least 1000.
	 */
	int timeout = 20000; // connection timeout in ms
	boolean smtpDebug; // trace dialog in file
	/**
	 * Open only while smtpDebug is true; it is also handed to every processor and to the domain
	 * proxy mapper, so they all write into one trace file.
	 */
	PrintWriter debugWriter;
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

	private void printDebug(String msg)
	{
		printDebug(msg,null);
	}

	/**
	 * Writes nothing unless process enabled tracing; each line is prefixed with a millisecond
	 * timestamp and, when t is given, followed by its stack trace.
	 */
	private void printDebug(String msg,Throwable t)
	{
		if (!smtpDebug)
			return;
		debugWriter.println(sdf.format(new Date()) + " : " + msg);
		if (t != null)
			t.printStackTrace(debugWriter);
	}
  
    public void initialize() throws Exception
    {
        super.initialize();
    	activationSpec = (SmtpActivationSpec)getActivationSpec();
		port = Integer.parseInt(activationSpec.getPort());
		try
		{
			// A missing or non-numeric timeout keeps the 20000 ms default, and values below one
			// second fall back to it: "500" gives 20000, "30000" gives 30000.
			timeout = Integer.parseInt(activationSpec.getTimeout());
			if (timeout < 1000)
				timeout = 20000;
		}
		catch (Exception ignored)
		{
		}
	}
  
	public void process() throws Exception
	{
		// An empty identity defaults to this host's IP address as reported by
		// InetAddress.getLocalHost.
		if (StringUtility.isEmpty(activationSpec.getSmtpIdentity()))
			activationSpec.setSmtpIdentity(InetAddress.getLocalHost().getHostAddress());

		if ("true".equals(activationSpec.getTraceOn()))
		{  
   	    	smtpDebug = true;
   	        StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
	    	sb.append(File.separatorChar).append("logs").append(File.separatorChar);
	    	sb.append("SMTP-listener-").append(port).append(".log");
   	   		File file = new File(sb.toString());
   	   		if (file.exists())
   	   		{
   	   			// Keeps one previous trace: an old .bak is deleted and the current log is renamed
   	   			// over it, so SMTP-listener-25.log becomes SMTP-listener-25.bak by swapping its
   	   			// last three characters.
   	   			String bak = file.getAbsolutePath();
   	   			bak = bak.substring(0,bak.length()-3) + "bak";
   	   			File backup = new File(bak);
   	   			backup.delete();
   	   			file.renameTo(backup);
   	   		}
			// Autoflush is on so each println reaches the file at once and the trace is readable
			// while the listener runs. A log that could not be renamed is appended to.
			debugWriter = new PrintWriter(new FileOutputStream(file, file.exists()),true);
		}

    	String bindAddress = activationSpec.getBindAddress();
    	int localPort = port;
    	DomainProxyMapper dpm = null;
        // Port 0 asks the OS for a free port; the configured port then serves only as the public
        // port that the mapper links to the real local one.
        if (!StringUtility.isEmpty(activSpec.getCustomerDomain()) && !StringUtility.isEmpty(activSpec.getSshDomainProxy()))
        {
       		dpm = new DomainProxyMapper();
       		dpm.setCustomerDomain(activSpec.getCustomerDomain());
       		dpm.setSshDomainProxy(activSpec.getSshDomainProxy());
       		dpm.setDebug(debug);
       		dpm.setDebugWriter(debugWriter);
       		localPort = 0;
        }
    	if (!StringUtility.isEmpty(bindAddress))
    	{ 
    		serverSocket = new ServerSocket();
    		InetSocketAddress bind = new InetSocketAddress(bindAddress,localPort);
    		serverSocket.bind(bind);
    	}
    	else 
    		serverSocket = new ServerSocket(localPort);

		// renew port if automatic affectation
		localPort = serverSocket.getLocalPort();
		// The mapping needs the real port, which is why getLocalPort is read back before
		// registering.
		if (dpm != null)
			dpm.addRemotePort(localPort, port, bindAddress);

		try
		{
			// With this timeout, accept returns with SocketTimeoutException every timeout ms, so
			// isRunning is rechecked even when no client connects.
			serverSocket.setSoTimeout(timeout);
		}
		catch (Exception e)
		{
			printDebug("could not set SoTimeout",e);
		}
    	printDebug("Listener: server started on port " + localPort);
    	SmtpInboundProcessor processor = null;
		while (isRunning()) 
		{
			try 
			{
				Socket socket = serverSocket.accept();
				socket.setSoTimeout(timeout);
			    boolean accepted = acceptIpAddress(socket.getInetAddress().getHostAddress());
				if (accepted)
				{
					printDebug("Listener: accepted connection from " + socket.getInetAddress().getHostAddress());
					try 
					{
						// A new processor is built for each connection; if creating or configuring
						// it fails, the client socket is closed and the loop goes on to the next
						// accept.
						processor = new SmtpInboundProcessor();
						processor.setDebug(smtpDebug);
						processor.setDebugWriter(debugWriter);
						processor.configure(this);
					}
					catch (Throwable th)
					{
						processor = null;
						th.printStackTrace();
						logError(th);
						socket.close();
					}
					if (processor != null)
						try
						{
							// If scheduling fails, the socket is closed here and the exception is
							// rethrown to the generic catch below, which traces it without ending
							// the loop.
							scheduleWork(processor,socket);
						}
						catch (Exception e)
						{
							socket.close();
							throw e;
						}
				}
				else
				{
					printDebug("Listener: connection refused from " + socket.getInetAddress().getHostAddress());
					try
					{
						PrintWriter out = new PrintWriter(socket.getOutputStream(),true);
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						out.print("554 SMTP server not available from " + socket.getInetAddress().getHostAddress() + "\r\n");
						out.flush();
						socket.close();
					}
					catch (Exception ignored)
					{
					}
				}
			}
			catch (SocketTimeoutException e)
			{
			}
			catch (SocketException e)
			{
				// release nulls serverSocket after closing it, so the SocketException that this
				// close raises in a blocked accept is not traced.
				if (serverSocket != null)
					printDebug("Listener: socket error: " + e.getMessage());
			}
			catch (Exception e)
			{
				printDebug("Listener: error: accept connection failed : ",e);
			}
		}  
		try
		{
			if (serverSocket != null)
			{
				serverSocket.close();
				printDebug("Listener: server on port " + port + " stopped");
			}
		}
		catch (Exception ignored)
		{
		}
		if (dpm != null)
			dpm.removeRemotePort(port);
	}
  
	public void release()
	{
		super.release();
		try 
		{
			serverSocket.close();
			serverSocket = null;
			if (smtpDebug)
			{
				printDebug("Listener: release - server on port " + port + " stopped");
				try 
				{ 
					debugWriter.flush();
					debugWriter.close();
					smtpDebug = false;
				} 
				catch (Exception ignored) 
				{
				}
			}
			// The mapper built in process is local to it, so a new one is used here to unregister
			// the configured port; this runs whether or not a mapping was set up.
			DomainProxyMapper dpm = new DomainProxyMapper();
			dpm.setDebug(debug);
			dpm.setDebugWriter(debugWriter);
			dpm.removeRemotePort(port);
		}
		catch (Exception ignored)
		{
		}
	}

	private boolean acceptIpAddress(String ip)
	{
		// An empty authorized list accepts everyone. Otherwise each comma-separated rule is tried
		// in turn: first an exact string match, then, for rules containing *, a dot-by-dot
		// comparison in which * matches any one part.
		if (StringUtility.isEmpty(activationSpec.getIpAuthorized()))
			return true;
		String[] ipAuth = StringUtility.toArray(activationSpec.getIpAuthorized(),",");
		for (int i=0;i<ipAuth.length;i++)
		{
			if (ipAuth[i].equals(ip))
				return true;
			// wildcard rules
			int wildcardIndex = ipAuth[i].indexOf("*");
			if (wildcardIndex != -1)
			{
				boolean isMatch = true;
		        StringTokenizer clientIpTokenizer = new StringTokenizer(ip, ".");
		        StringTokenizer approvedAddressTokenizer = new StringTokenizer(ipAuth[i], ".");
		        while (clientIpTokenizer.hasMoreTokens())
		        {
		        	try 
		        	{
			        	String clientIpToken = clientIpTokenizer.nextToken().trim();
			            String approvedAddressToken = approvedAddressTokenizer.nextToken().trim();
			            if (!clientIpToken.equals(approvedAddressToken) && !approvedAddressToken.equals("*"))
			            {
			            	isMatch = false;
			            	break;
			            }
		        	}
		        	catch (NoSuchElementException ignore)
		        	{
		        		printDebug("Listener: found invalid ipAuthorized : '" + ipAuth[i] + "' - skipped.");
		        		isMatch = false;
		        		break;
		        	}
		        }
		        if (isMatch)
		        	return true;
			}
		}
		return false;
	}

}
