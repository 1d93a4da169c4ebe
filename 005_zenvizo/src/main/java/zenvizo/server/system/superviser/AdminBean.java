package zenvizo.server.system.superviser;

import java.util.Arrays;

import zenvizo.port.admin.ZenvizoAdmin;
import zenvizo.server.Manager;

/**
 * The bean of the supervisor's administration service (mgmt/Superviser), served by the server's
 * AcpServer: acts on this server through a ZenvizoAdmin with no host, on applications
 * ("application") and gateways ("gw"); a thread dump is transferred in chunks.
 */
public class AdminBean
{
	static final int CHUNK = 64 * 1024;

	final ZenvizoAdmin local = new ZenvizoAdmin();
	String user;
	String ipAddress;
	byte[] transfer;
	int position;

	public void setDebug(boolean debug)
	{
		local.setDebug(debug);
	}

	public void setLogin(String user, String ipAddress)
	{
		this.user = user;
		this.ipAddress = ipAddress;
	}

	public boolean isAdmin(String user)
	{
		return Arrays.asList(Manager.getInstance().getZenvizoSecurityAccess().getGroups(user)).contains("system");
	}

	public void start(String target, String name) throws Exception
	{
		if ("gw".equals(target)) local.startGateway(name);
		else if ("application".equals(target)) local.enableProcess(name);
		else throw new IllegalArgumentException(target + ": unknown target");
	}

	public void stop(String target, String name) throws Exception
	{
		if ("gw".equals(target)) local.stopGateway(name);
		else if ("application".equals(target)) local.disableProcess(name);
		else throw new IllegalArgumentException(target + ": unknown target");
	}

	/** command "start" or "stop" on target and name, as start and stop. */
	public void execute(String command, String target, String name) throws Exception
	{
		if ("start".equals(command)) start(target, name);
		else if ("stop".equals(command)) stop(target, name);
		else throw new IllegalArgumentException(command + ": unknown command");
	}

	public String getServerInfo(String what, String name) throws Exception
	{
		if ("is-gw-enabled".equals(what)) return String.valueOf(local.isGatewayEnabled(name));
		if ("is-process-enabled".equals(what)) return String.valueOf(local.isProcessEnabled(name));
		if ("start-timer".equals(what))
		{
			// startProcess looks the process home up over RMI: its classes are the application's
			Thread t = Thread.currentThread();
			ClassLoader previous = t.getContextClassLoader();
			String jndi = Manager.getInstance().getSuperviserLog().getJndiName(name);
			if (jndi != null) t.setContextClassLoader(new javax.naming.InitialContext().lookup(jndi).getClass().getClassLoader());
			try { local.startProcess(name); } finally { t.setContextClassLoader(previous); }
		}
		else if ("kill-process".equals(what)) local.abortProcess(name);
		else if ("real-kill-process".equals(what)) local.killProcess(name);
		else throw new IllegalArgumentException(what + ": unknown information");
		return "OK";
	}

	/** "get-roles:<user>" answers the roles of user, separated by commas. */
	public String setServerCommand(String command)
	{
		if (command.startsWith("get-roles:")) return String.join(",", Manager.getInstance().getZenvizoSecurityAccess().getRoles(command.substring(10)));
		throw new IllegalArgumentException(command + ": unknown command");
	}

	/**
	 * Prepares the data of command ("getThreadDump" of the threads data names) and gives its size.
	 */
	public int startTransfert(String command, int mode, String data) throws Exception
	{
		if (!"getThreadDump".equals(command)) throw new IllegalArgumentException(command + ": unknown transfer");
		transfer = local.getThreadDump(data).getBytes();
		position = 0;
		return transfer.length;
	}

	/** The size of the next chunk, 0 at the end. */
	public int available()
	{
		return Math.min(transfer.length - position, CHUNK);
	}

	public byte[] read()
	{
		byte[] b = Arrays.copyOfRange(transfer, position, position + available());
		position += b.length;
		return b;
	}

	public void commitTransfert()
	{
		transfer = null;
	}
}
