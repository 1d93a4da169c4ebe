package zenvizo.tools;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import zenvizo.adt.ADTContext;
import zenvizo.adt.ADTServer;
import zenvizo.adt.ADTServerModel;
import zenvizo.convert.XMLJava;
import zenvizo.server.deploy.runtime.DomainManager;
import zenvizo.server.deploy.runtime.DomainTcpForwarding;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;
import zenvizo.util.Utility;

/**
 * The domain manager of the programs that run beside the server (zenvizo.connector.standalone set
 * to "true"): the customer domains are read from ${zenvizo.base}/conf/domains, and a TCP forwarding
 * to a host behind an ssh-domain-proxy is asked of the server through the SSH tunnel of the
 * development tool's server (servers/adt-servers.xml of the working directory, as JnlpTools writes
 * it), one ProxyContainer per customer domain.
 */
public class ClientDomainManager extends DomainManager
{
	static final Map<String, ProxyContainer> containers = new HashMap<String, ProxyContainer>();

	public static DomainTcpForwarding getDomainProxyMapping(String sshDomainProxy, String host, int port, String type) throws IOException
	{
		return getDomainProxyMapping(null, sshDomainProxy, host, port, type);
	}

	/**
	 * A local port forwarded to host:port behind the proxy of the customer domain (the tool's
	 * server's domain when null); null when no tool server with an SSH host is configured.
	 */
	public static DomainTcpForwarding getDomainProxyMapping(String customerDomain, String sshDomainProxy, String host, int port, String type) throws IOException
	{
		ADTServer srv = getADTServer(customerDomain);
		if (srv == null) return null;
		String cd = customerDomain == null ? srv.getCustomerDomainName() : customerDomain;
		return getProxyContainer(cd, srv).getDomainTcpForwarding(cd, sshDomainProxy, host, port, type);
	}

	/**
	 * remotePort of the proxy's host forwarded to the server; null when no tool server with an SSH
	 * host is configured.
	 */
	public static DomainTcpForwarding getDomainProxyMappingRemote(String sshDomainProxy, int remotePort) throws IOException
	{
		ADTServer srv = getADTServer(null);
		if (srv == null) return null;
		return getProxyContainer(srv.getCustomerDomainName(), srv).getDomainTcpForwardingRemote(srv.getCustomerDomainName(), sshDomainProxy, remotePort);
	}

	/**
	 * Closes a forwarding that one of the getDomainProxyMapping* calls opened.
	 */
	public static void closeDomainProxyMapping(DomainTcpForwarding fwd)
	{
		synchronized (containers)
		{
			for (Map.Entry<String, ProxyContainer> e : containers.entrySet())
			{
				if (!e.getValue().forwarding.containsKey(fwd)) continue;
				if (fwd.getRemotePort() != 0) e.getValue().closeDomainTcpForwardingRemote(e.getKey(), fwd);
				else e.getValue().closeDomainTcpForwarding(e.getKey(), fwd);
				return;
			}
		}
	}

	static ProxyContainer getProxyContainer(String customerDomain, ADTServer srv)
	{
		synchronized (containers)
		{
			ProxyContainer pc = containers.get(customerDomain);
			if (pc == null)
			{
				ADTServerModel m = new ADTServerModel();
				m.setSshHost(srv.getSshHost());
				m.setSshPort(srv.getSshPort());
				m.setSshUser(srv.getUser());
				m.setSshPassword(srv.getEncPassword());
				pc = new ProxyContainer(m);
				containers.put(customerDomain, pc);
			}
			return pc;
		}
	}

	/**
	 * The tool's server with an SSH host: of the customer domain, or when null the one JnlpTools
	 * configured (the first when it configured none).
	 */
	static ADTServer getADTServer(String customerDomain) throws IOException
	{
		File f = new File(new File(Utility.GetWorkingDirectory(), "servers"), "adt-servers.xml");
		if (!f.exists()) return null;
		ADTContext ctx = (ADTContext) new XMLJava().convert(FileContent.getContentAsString(f), new ADTContext());
		String name = JnlpTools.getConfigName();
		for (ADTServer s : ctx.getADTServers())
		{
			if (StringUtility.isEmpty(s.getSshHost())) continue;
			if (customerDomain != null ? customerDomain.equals(s.getCustomerDomainName()) : name == null || name.equals(s.getName())) return s;
		}
		return null;
	}
}
