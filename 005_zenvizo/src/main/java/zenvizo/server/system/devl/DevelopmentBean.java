package zenvizo.server.system.devl;

import zenvizo.server.Manager;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.runtime.CustomerDomain;
import zenvizo.server.deploy.runtime.DomainManager;
import zenvizo.server.deploy.runtime.SshDomainProxy;

/**
 * The bean of the development service (mgmt/devl), served by the server's AcpServer: shows the
 * customer domains of the domain manager ("domain-manager") and adds an SSH domain proxy given as
 * XML, in the customer domain it names ("add-domain-proxy").
 */
public class DevelopmentBean
{
	public String getInfo(String what)
	{
		if (!"domain-manager".equals(what)) throw new IllegalArgumentException(what + ": unknown information");
		StringBuilder sb = new StringBuilder();
		for (CustomerDomain cd : Manager.getInstance().getDomainManager().getCustomerDomain())
		{
			sb.append(DeployDescriptor.toXml(cd));
		}
		return sb.toString();
	}

	public String setParameter(String what, String data)
	{
		if (!"add-domain-proxy".equals(what)) throw new IllegalArgumentException(what + ": unknown parameter");
		SshDomainProxy p = (SshDomainProxy) DeployDescriptor.fromXml(data, new SshDomainProxy());
		DomainManager dm = Manager.getInstance().getDomainManager();
		dm.addSshDomainProxy(p.getDomain(), p);
		return "OK";
	}
}
