package zenvizo.server.deploy.runtime;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zenvizo.server.deploy.DeployDescriptor;

/**
 * The customer domains of the server, each kept in ${zenvizo.base}/conf/domains/name.xml, with
 * their SSH domain proxies (the remote clients reached through an SSH tunnel) and the TCP
 * forwardings opened through those tunnels.
 * <p>
 * The commands sent to a remote client (restart, files, logs ...) go through the command channel
 * of its tunnel, set on the proxy by the SSH server the client connects to; a client that is not
 * connected is answered "ERR not connected".
 */
public class DomainManager
{
	protected final Map<String, CustomerDomain> domains = new LinkedHashMap<String, CustomerDomain>();
	protected final List<DomainTcpForwarding> forwardings = new ArrayList<DomainTcpForwarding>();
	protected File directory;

	public DomainManager()
	{
		directory = new File(new File(System.getProperty("zenvizo.base", "."), "conf"), "domains");
	}

	public File getDirectory()
	{
		return directory;
	}

	public void setDirectory(File directory)
	{
		this.directory = directory;
	}

	/**
	 * Reads the customer domains of the domains folder.
	 */
	public synchronized void load()
	{
		domains.clear();
		File[] f = directory.listFiles();
		if (f == null) return;
		java.util.Arrays.sort(f);
		for (int i = 0; i < f.length; i++)
		{
			if (!f[i].getName().endsWith(".xml")) continue;
			try
			{
				CustomerDomain cd = (CustomerDomain) DeployDescriptor.fromXml(new String(Files.readAllBytes(f[i].toPath()), "UTF-8"), new CustomerDomain());
				if (cd.getName() == null) cd.setName(f[i].getName().substring(0, f[i].getName().length() - 4));
				SshDomainProxy[] p = cd.getSshDomainProxy();
				for (int j = 0; p != null && j < p.length; j++) p[j].setDomain(cd.getName());
				domains.put(cd.getName(), cd);
			}
			catch (Exception e)
			{
				System.err.println("DomainManager: " + f[i] + " : " + e);
			}
		}
	}

	public synchronized CustomerDomain[] getCustomerDomain()
	{
		return domains.values().toArray(new CustomerDomain[domains.size()]);
	}

	/**
	 * The domain named name; null, empty and "default" name the default domain.
	 */
	public synchronized CustomerDomain getCustomerDomain(String name)
	{
		return domains.get(name == null || name.length() == 0 ? "default" : name);
	}

	public synchronized void addCustomerDomain(CustomerDomain cd)
	{
		if (domains.containsKey(cd.getName())) throw new IllegalArgumentException("customer-domain '" + cd.getName() + "' already exists");
		domains.put(cd.getName(), cd);
		saveCustomerDomain(cd);
	}

	public synchronized CustomerDomain removeCustomerDomain(String name)
	{
		CustomerDomain cd = domains.remove(name);
		if (cd != null) new File(directory, name + ".xml").delete();
		return cd;
	}

	/**
	 * Writes the domain to its file.
	 */
	public synchronized void saveCustomerDomain(CustomerDomain cd)
	{
		directory.mkdirs();
		try
		{
			DeployDescriptor.save(new File(directory, cd.getName() + ".xml"), cd);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		domains.put(cd.getName(), cd);
	}

	/**
	 * The proxy named name in the domain, or in any domain when domain is null.
	 */
	public synchronized SshDomainProxy getSshDomainProxyByName(String domain, String name)
	{
		if (domain != null)
		{
			CustomerDomain cd = getCustomerDomain(domain);
			return cd == null ? null : cd.getSshDomainProxyByName(name);
		}
		for (CustomerDomain cd : domains.values())
		{
			SshDomainProxy p = cd.getSshDomainProxyByName(name);
			if (p != null) return p;
		}
		return null;
	}

	/**
	 * The proxy named "domain\tname" or name in any domain.
	 */
	public SshDomainProxy getSshDomainProxyByName(String name)
	{
		int tab = name.indexOf('\t');
		return tab == -1 ? getSshDomainProxyByName(null, name) : getSshDomainProxyByName(name.substring(0, tab), name.substring(tab + 1));
	}

	/**
	 * The enabled proxy a client connecting from ipAddress as user is: its host is ipAddress and
	 * its name or identifier is user ("*" for any user).
	 */
	public synchronized SshDomainProxy getSshDomainProxyByJeeboxClient(String ipAddress, String user)
	{
		for (CustomerDomain cd : domains.values())
		{
			SshDomainProxy[] p = cd.getSshDomainProxy();
			for (int i = 0; p != null && i < p.length; i++)
			{
				if (!p[i].isEnabled()) continue;
				boolean host = p[i].getHost() == null || p[i].getHost().equals(ipAddress) || contains(p[i].getIpAddresses(), ipAddress);
				boolean who = "*".equals(user) || user != null && (user.equals(p[i].getName()) || user.equals(p[i].getIdentifier()));
				if (host && who) return p[i];
			}
		}
		return null;
	}

	static boolean contains(String[] a, String s)
	{
		for (int i = 0; a != null && i < a.length; i++)
			if (a[i].equals(s)) return true;
		return false;
	}

	public synchronized void addSshDomainProxy(String domain, SshDomainProxy p)
	{
		CustomerDomain cd = getCustomerDomain(domain);
		if (cd == null) throw new IllegalArgumentException("customer-domain '" + domain + "' not found");
		p.setDomain(cd.getName());
		cd.addSshDomainProxy(p);
		saveCustomerDomain(cd);
	}

	public synchronized void removeSshDomainProxy(String domain, SshDomainProxy p)
	{
		CustomerDomain cd = getCustomerDomain(domain);
		if (cd == null) throw new IllegalArgumentException("customer-domain '" + domain + "' not found");
		cd.removeSshDomainProxy(p);
		saveCustomerDomain(cd);
	}

	/**
	 * Replaces the configuration of the proxy of the same name (its connection is kept) and
	 * returns the proxy.
	 */
	public synchronized SshDomainProxy setSshDomainProxy(String domain, SshDomainProxy p)
	{
		SshDomainProxy cur = getSshDomainProxyByName(domain, p.getName());
		if (cur == null)
		{
			addSshDomainProxy(domain, p);
			return p;
		}
		CustomerDomain cd = getCustomerDomain(domain);
		if (domain == null)
			for (CustomerDomain c : domains.values())
				if (c.getSshDomainProxyByName(p.getName()) == cur)
				{
					cd = c;
					break;
				}
		cur.copy(p);
		cur.setDomain(cd.getName());
		saveCustomerDomain(cd);
		return cur;
	}

	/**
	 * The proxy's configuration as XML, or null.
	 */
	public String getSshDomainProxyDefinition(String domain, String name)
	{
		SshDomainProxy p = getSshDomainProxyByName(domain, name);
		return p == null ? null : DeployDescriptor.toXml(p);
	}

	/**
	 * Sets the proxy's configuration from XML; gives "OK" or the error.
	 */
	public String setSshDomainProxyDefinition(String domain, String name, String xml)
	{
		try
		{
			SshDomainProxy p = (SshDomainProxy) DeployDescriptor.fromXml(xml, new SshDomainProxy());
			p.setName(name);
			setSshDomainProxy(domain, p);
			return "OK";
		}
		catch (Exception e)
		{
			return "ERR " + e;
		}
	}

	/**
	 * A forwarding of a local port to host:port through the tunnel of the proxy, opened by the
	 * proxy's tunnel, or an existing one; null when the proxy is unknown or not connected.
	 */
	public DomainTcpForwarding getDomainTcpForwarding(String domain, String proxy, String host, int port, String type, PrintWriter debugWriter)
	{
		return getDomainTcpForwarding(domain, proxy, host, port, type, debugWriter, false);
	}

	public synchronized DomainTcpForwarding getDomainTcpForwarding(String domain, String proxy, String host, int port, String type, PrintWriter debugWriter, boolean disableLog)
	{
		for (DomainTcpForwarding f : forwardings)
			if (f.getSshDomainProxy() != null && proxy.equals(f.getSshDomainProxy().getName()) && host.equals(f.getTargetHost()) && port == f.getTargetPort() && f.getRemotePort() == 0)
				return f;
		SshDomainProxy p = getSshDomainProxyByName(domain, proxy);
		if (p == null || !p.isConnected())
		{
			if (debugWriter != null && !disableLog) debugWriter.println("DomainManager: ssh-domain-proxy " + proxy + " not connected, no forwarding to " + host + ":" + port);
			return null;
		}
		DomainTcpForwarding[] open = p.getDomainTcpForwarding();
		for (int i = 0; open != null && i < open.length; i++)
			if (host.equals(open[i].getTargetHost()) && port == open[i].getTargetPort())
			{
				open[i].setType(type);
				forwardings.add(open[i]);
				return open[i];
			}
		return null;
	}

	/**
	 * The remote forwarding of remotePort of the proxy, or null.
	 */
	public synchronized DomainTcpForwarding getDomainTcpForwardingRemote(String domain, String proxy, int remotePort)
	{
		for (DomainTcpForwarding f : forwardings)
			if (f.getSshDomainProxy() != null && proxy.equals(f.getSshDomainProxy().getName()) && f.getRemotePort() == remotePort) return f;
		return null;
	}

	/**
	 * Records that remotePort of the proxy's host is forwarded to localPort of this server.
	 */
	public synchronized boolean addDomainTcpForwardingRemote(String domain, String proxy, int localPort, int remotePort, String bindAddress) throws java.net.SocketException
	{
		SshDomainProxy p = getSshDomainProxyByName(domain, proxy);
		if (p == null || getDomainTcpForwardingRemote(domain, proxy, remotePort) != null) return false;
		DomainTcpForwarding f = new DomainTcpForwarding();
		f.setSshDomainProxy(p);
		f.setType("remote");
		f.setLocalPort(localPort);
		f.setRemotePort(remotePort);
		f.setRemoteBindAddress(bindAddress);
		f.setRemoteHost("localhost");
		forwardings.add(f);
		return true;
	}

	public synchronized boolean removeDomainTcpForwardingRemote(String domain, String proxy, int remotePort)
	{
		DomainTcpForwarding f = getDomainTcpForwardingRemote(domain, proxy, remotePort);
		return f != null && forwardings.remove(f);
	}

	/**
	 * Sends cmd to the remote client of the proxy through its command channel; "ERR not
	 * connected" when the client is not connected.
	 */
	public String executeJeeboxClientCommand(SshDomainProxy p, String cmd)
	{
		if (p == null) return "ERR unknown ssh-domain-proxy";
		if (!p.isConnected() || p.getSshTunnel() == null) return "ERR " + p.getName() + " not connected";
		Object channel = p.getSshTunnel();
		if (channel instanceof java.util.function.Function) return String.valueOf(((java.util.function.Function<String, Object>) channel).apply(cmd));
		return "ERR " + p.getName() + " has no command channel";
	}

	public String getJeeboxClientInfo(SshDomainProxy p)
	{
		return executeJeeboxClientCommand(p, "info");
	}

	public String restartJeeboxClient(SshDomainProxy p)
	{
		return executeJeeboxClientCommand(p, "restart");
	}

	public String shutdownJeeboxClient(SshDomainProxy p)
	{
		return executeJeeboxClientCommand(p, "shutdown");
	}

	public String updateJeeboxClientLibraries(SshDomainProxy p)
	{
		return executeJeeboxClientCommand(p, "update-libraries");
	}

	public String restartSshTunnel(SshDomainProxy p)
	{
		return executeJeeboxClientCommand(p, "restart-tunnel");
	}

	public String getJeeboxClientLogList(SshDomainProxy p)
	{
		return executeJeeboxClientCommand(p, "list-logs");
	}

	public String getJeeboxClientLog(SshDomainProxy p, String file)
	{
		return executeJeeboxClientCommand(p, "get-log:" + file);
	}

	public String getJeeboxClientFile(SshDomainProxy p, String path)
	{
		return executeJeeboxClientCommand(p, "get-file:" + path);
	}

	public String putJeeboxClientFile(SshDomainProxy p, String path, String remotePath)
	{
		return executeJeeboxClientCommand(p, "put-file:" + path + ":" + remotePath);
	}

	public String getJeeboxClientResponse(SshDomainProxy p, String name)
	{
		return executeJeeboxClientCommand(p, "get-response:" + name);
	}

	public String[] listJeeboxClientResponse(SshDomainProxy p)
	{
		String r = executeJeeboxClientCommand(p, "list-responses");
		return r.startsWith("ERR") ? new String[0] : r.split("\n");
	}
}
