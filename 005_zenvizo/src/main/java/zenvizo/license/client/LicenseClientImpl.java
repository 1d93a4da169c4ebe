package zenvizo.license.client;

import javax.naming.InitialContext;

import zenvizo.license.LicenseException;
import zenvizo.license.server.LicenseServer;

/**
 * Client of the licence server: takes a licence of a category and type for the time of a use
 * ({@link #request(long)}) and gives it back ({@link #free(String)}). The server is found at a
 * JNDI name / URL, or is the server of this JVM.
 */
public class LicenseClientImpl
{
	String category, type, jndiName;
	long timeout;
	boolean debug;
	LicenseServer server;

	public LicenseClientImpl(String category, String type, String jndiName, boolean debug)
	{
		this.category = category;
		this.type = type;
		this.jndiName = jndiName;
		this.debug = debug;
	}

	public LicenseClientImpl(String category, String type, int timeout, boolean debug)
	{
		this.category = category;
		this.type = type;
		this.timeout = timeout;
		this.debug = debug;
	}

	public String getJndiName()
	{
		return jndiName;
	}

	public void setNewType(String type)
	{
		this.type = type;
	}

	/** Finds the licence server. */
	public void connect() throws LicenseException
	{
		if (jndiName == null || jndiName.length() == 0)
		{
			server = LicenseServer.getLocal();
			return;
		}
		try
		{
			Object obj = new InitialContext().lookup(jndiName);
			if (!(obj instanceof LicenseServer))
			{
				throw new LicenseException("no licence server at " + jndiName);
			}
			server = (LicenseServer) obj;
		}
		catch (LicenseException x)
		{
			throw x;
		}
		catch (Exception x)
		{
			throw new LicenseException("licence server " + jndiName + " not reached: " + x);
		}
	}

	/** Takes a licence, waiting at most the given time; returns its id. */
	public String request(long wait) throws LicenseException
	{
		if (server == null)
		{
			connect();
		}
		if (debug)
		{
			System.err.println("LicenseClientImpl.request(" + category + "," + type + ")");
		}
		return server.request(category, type, wait);
	}

	/** Gives back a licence taken by {@link #request(long)}. */
	public void free(String id) throws LicenseException
	{
		if (server == null)
		{
			throw new LicenseException("not connected");
		}
		server.free(id);
	}

	/**
	 * Checks the licence server: {@code -url <url> [-c category] [-t type]}.
	 */
	public static void main(String[] args)
	{
		String url = null, cat = "", typ = "SRV.BPM";
		for (int i = 0; i + 1 < args.length; i += 2)
		{
			if ("-url".equals(args[i])) url = args[i + 1];
			else if ("-c".equals(args[i])) cat = args[i + 1];
			else if ("-t".equals(args[i])) typ = args[i + 1];
		}
		LicenseClientImpl client = new LicenseClientImpl(cat, typ, url, false);
		try
		{
			client.connect();
			String id = client.request(1000);
			client.free(id);
			System.out.println("licence " + cat + "/" + typ + " granted");
		}
		catch (LicenseException x)
		{
			System.out.println("licence " + cat + "/" + typ + " refused: " + x.getMessage());
		}
	}
}
