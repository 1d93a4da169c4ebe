package zenvizo.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.runtime.FailOverConfig;
import zenvizo.server.deploy.runtime.FailoverServer;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.util.FileContent;

/**
 * The failover side of a server whose server.xml names a fail-over-config file: the servers of
 * the group each listen on their port (the entry of the file named like this server) and answer
 * "running" or "standby". This thread probes the other servers every few seconds; while none of
 * them answers "running", it lets ZenvizoThread start the server (setRunning(true) and notify).
 */
public class FailoverAccept extends Thread
{
	static final long probePeriod = 5000;

	volatile Object zenvizoThread;
	volatile Object manager;
	FailOverConfig config;
	FailoverServer self;

	public FailoverAccept()
	{
		super("FailoverAccept");
		setDaemon(true);
	}

	public void setZenvizoThread(Object zenvizoThread)
	{
		this.zenvizoThread = zenvizoThread;
	}

	public void setManager(Object manager)
	{
		this.manager = manager;
	}

	public void displayStartupLogo()
	{
		System.out.println("=================================================================");
		System.out.println("  Zenvizo integration server in failover group: standby until active");
		System.out.println("=================================================================");
	}

	void readConfig() throws Exception
	{
		String base = System.getProperty("zenvizo.base");
		ZenvizoServer srv = (ZenvizoServer) DeployDescriptor.fromXml(
				FileContent.getContentAsString(new File(new File(base, "conf"), "server.xml").getAbsolutePath()), new ZenvizoServer());
		File f = new File(srv.getFailOverConfig());
		if (!f.isAbsolute())
		{
			f = new File(base, srv.getFailOverConfig());
		}
		config = (FailOverConfig) DeployDescriptor.fromXml(FileContent.getContentAsString(f.getAbsolutePath()), new FailOverConfig());
		FailoverServer[] servers = config.getServer();
		for (int i = 0; servers != null && i < servers.length; i++)
		{
			if (servers[i].getName() != null && servers[i].getName().equals(srv.getName()))
			{
				self = servers[i];
			}
		}
		if (self == null)
		{
			throw new IllegalStateException("server " + srv.getName() + " is not in the failover group " + f);
		}
	}

	boolean isRunning() throws Exception
	{
		Object zt = zenvizoThread;
		return zt != null && Boolean.TRUE.equals(zt.getClass().getMethod("getRunning").invoke(zt));
	}

	/** True if another server of the group answers "running". */
	boolean otherRunning()
	{
		for (FailoverServer s : config.getServer())
		{
			if (s == self)
			{
				continue;
			}
			try (Socket sock = new Socket())
			{
				sock.connect(new InetSocketAddress(s.getHost(), s.getPort()), 2000);
				sock.setSoTimeout(2000);
				String state = new BufferedReader(new InputStreamReader(sock.getInputStream(), "UTF-8")).readLine();
				if ("running".equals(state))
				{
					return true;
				}
			}
			catch (Exception x)
			{
				// not reached: that server is down
			}
		}
		return false;
	}

	void activate() throws Exception
	{
		Object zt = zenvizoThread;
		zt.getClass().getMethod("setRunning", boolean.class).invoke(zt, Boolean.TRUE);
		synchronized (zt)
		{
			zt.notifyAll();
		}
	}

	@Override
	public void run()
	{
		try
		{
			readConfig();
			final ServerSocket ss = new ServerSocket(self.getPort());
			Thread answer = new Thread("FailoverAccept-" + self.getPort())
			{
				@Override
				public void run()
				{
					while (!ss.isClosed())
					{
						try (Socket s = ss.accept())
						{
							PrintWriter pw = new PrintWriter(s.getOutputStream(), true);
							pw.println(isRunning() ? "running" : "standby");
						}
						catch (Exception x)
						{
							System.err.println("FailoverAccept: " + x);
						}
					}
				}
			};
			answer.setDaemon(true);
			answer.start();
			while (true)
			{
				if (zenvizoThread != null && !isRunning() && !otherRunning())
				{
					System.err.println("FailoverAccept: no other server of the group running, " + self.getName() + " becomes active");
					activate();
				}
				Thread.sleep(probePeriod);
			}
		}
		catch (InterruptedException x)
		{
			// stopped
		}
		catch (Exception x)
		{
			System.err.println("FailoverAccept: failover not available: " + x);
			x.printStackTrace();
		}
	}
}
