package zenvizo.bsup.rest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zenvizo.rest.Server;

/** The REST servers started in this server, by process name. */
public class LifeCycleManager
{
	static final Map<String, Server> servers = new ConcurrentHashMap<String, Server>();

	/** Registers the REST server of a process (the Manager does it when it starts the server). */
	public static void register(String process, Server server)
	{
		servers.put(process, server);
	}

	/** The REST server of the process, or null. */
	public static Server getAllServers(String process)
	{
		return servers.get(process);
	}
}
