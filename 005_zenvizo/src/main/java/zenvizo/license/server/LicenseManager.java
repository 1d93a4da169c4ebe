package zenvizo.license.server;

import zenvizo.license.License;
import zenvizo.license.LicenseServerConfig;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.util.FileContent;

/**
 * Reads a licence file; only the licences whose key the licence server accepts are kept.
 */
public class LicenseManager
{
	final String path;

	public LicenseManager(String path)
	{
		this.path = path;
	}

	public LicenseServerConfig getLicenseServerConfig() throws Exception
	{
		LicenseServerConfig cfg = (LicenseServerConfig) DeployDescriptor.fromXml(FileContent.getContentAsString(path), new LicenseServerConfig());
		LicenseServerConfig checked = new LicenseServerConfig();
		checked.setCustomerId(cfg.getCustomerId());
		checked.setHostAddress(cfg.getHostAddress());
		checked.setLastModified(cfg.getLastModified());
		for (License l : cfg.getLicenses())
		{
			if (l != null && LicenseServer.verify(cfg.getHostAddress(), l))
			{
				checked.add(l);
			}
		}
		return checked;
	}
}
