package zenvizo.server;

import java.sql.SQLException;

import org.h2.tools.Server;

import zenvizo.util.StringUtility;

/**
 * External system of server.xml running an H2 database server (TCP) for the server's JDBC
 * resources and tools: properties {@code port} (default 4002) and {@code baseDir} (default
 * ${zenvizo.base}/data).
 */
public class H2Launcher extends Thread
{
	int port = 4002;
	String baseDir = "${zenvizo.base}/data";
	Server server;

	public H2Launcher()
	{
		super("H2Launcher");
		setDaemon(true);
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public void setBaseDir(String baseDir)
	{
		this.baseDir = baseDir;
	}

	@Override
	public void run()
	{
		try
		{
			server = Server.createTcpServer("-tcpPort", Integer.toString(port), "-baseDir",
					StringUtility.parseSystemProperty(baseDir), "-ifNotExists").start();
			System.err.println("H2Launcher: " + server.getStatus());
			synchronized (this)
			{
				while (!isInterrupted())
				{
					wait();
				}
			}
		}
		catch (InterruptedException x)
		{
			// the server stops: so does the database server
		}
		catch (SQLException x)
		{
			System.err.println("H2Launcher: can't start H2 on port " + port + ": " + x);
		}
		finally
		{
			if (server != null)
			{
				server.stop();
			}
		}
	}
}
