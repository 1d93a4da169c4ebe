package zenvizo.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.naming.NamingException;

import tyrex.concurrency.LockSet;
import zenvizo.server.concurrency.LockFactory;
import zenvizo.util.ClassVersion;

/**
 * The server: created and started once by {@link #getInstance()} from the base folder
 * ({@code -Dzenvizo.base}, its {@code conf/server.xml}), it holds the server's services and hands
 * them out to the components that run inside it.
 */
@ClassVersion(date = "12/12/2026", reason = "server start from ${zenvizo.base}/conf and its services")
public class Manager
{
	private static Manager instance;

	final long startTime = System.currentTimeMillis();
	final String base;
	final String node;
	volatile boolean shuttingDown;
	PrintWriter logWriter;
	final LockFactory lockFactory = new LockFactory();
	final Map<String, LockSet> lockSets = new HashMap<String, LockSet>();
	final ZenvizoAccess access = new ZenvizoAccess();

	Manager()
	{
		base = System.getProperty("zenvizo.base");
		if (base == null)
		{
			throw new IllegalStateException("zenvizo.base is not set");
		}
		String host;
		try
		{
			host = InetAddress.getLocalHost().getHostName();
		}
		catch (Exception x)
		{
			host = "localhost";
		}
		node = host;
	}

	/**
	 * The one Manager of this JVM; the first call creates it and starts the server.
	 */
	public static synchronized Manager getInstance()
	{
		if (instance == null)
		{
			Manager mgr = new Manager();
			instance = mgr;
			try
			{
				mgr.start();
			}
			catch (RuntimeException x)
			{
				instance = null;
				throw x;
			}
			catch (Exception x)
			{
				instance = null;
				throw new IllegalStateException("server start failed: " + x, x);
			}
		}
		return instance;
	}

	/**
	 * Stops the running server and starts a new one on the same base folder.
	 */
	public static synchronized Manager restart()
	{
		if (instance != null)
		{
			instance.shutdown();
			instance = null;
		}
		return getInstance();
	}

	void start() throws Exception
	{
		File logDir = new File(base, "logs");
		logDir.mkdirs();
		logWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(logDir, "zenvizo.log"), true), "UTF-8"), true);

		startNaming();

		access.register("manager", this);
		BootStrap.zenvizoAccess = access;

		Runtime.getRuntime().addShutdownHook(new Thread("ZenvizoShutdown")
		{
			@Override
			public void run()
			{
				shutdown();
			}
		});
	}

	/**
	 * Installs the server's naming: an InitialContext of the JVM answers the server context.
	 */
	void startNaming() throws NamingException
	{
		if (System.getProperty("java.naming.factory.initial") == null)
		{
			System.setProperty("java.naming.factory.initial", InitialServerContextFactory.class.getName());
		}
		InitialServerContext.bindGlobal("services/lockFactory", lockFactory);
	}

	/**
	 * Stops the server's services; components polling {@link #isShuttingDown()} end their work.
	 */
	public synchronized void shutdown()
	{
		if (shuttingDown)
		{
			return;
		}
		shuttingDown = true;
		InitialServerContext.clearGlobal();
		if (logWriter != null)
		{
			logWriter.flush();
		}
	}

	public void displayStartupLogo()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		StringBuilder sb = new StringBuilder();
		String line = "=================================================================";
		sb.append(line).append('\n');
		sb.append("  Zenvizo integration server started").append('\n');
		sb.append("  node        : ").append(node).append('\n');
		sb.append("  base        : ").append(new File(base).getAbsolutePath()).append('\n');
		sb.append("  java        : ").append(System.getProperty("java.version")).append(" (")
				.append(System.getProperty("java.vm.name")).append(")\n");
		sb.append("  started at  : ").append(sdf.format(new Date(startTime))).append('\n');
		sb.append(line).append('\n');
		System.out.print(sb);
		System.out.flush();
		logWriter.print(sb);
		logWriter.flush();
	}

	public long getStartTime()
	{
		return startTime;
	}

	/** The host name of the machine the server runs on. */
	public String getNode()
	{
		return node;
	}

	public boolean isShuttingDown()
	{
		return shuttingDown;
	}

	/** The server's log file ({@code ${zenvizo.base}/logs/zenvizo.log}). */
	public PrintWriter getLogWriter()
	{
		return logWriter;
	}

	/** The lock of the given name, shared by all its callers. */
	public LockSet getLock(String name)
	{
		synchronized (lockSets)
		{
			LockSet lock = lockSets.get(name);
			if (lock == null)
			{
				lock = new LockSet();
				lockSets.put(name, lock);
			}
			return lock;
		}
	}
}
