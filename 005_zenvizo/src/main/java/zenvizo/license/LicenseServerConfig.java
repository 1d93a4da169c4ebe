package zenvizo.license;

/**
 * The licence file (conf/license.xml): the customer, the host the licences were made for and the
 * licences.
 */
public class LicenseServerConfig
{
	String customerId, hostAddress;
	long lastModified;
	License[] licenses = new License[0];

	public String getCustomerId() { return customerId; }
	public void setCustomerId(String customerId) { this.customerId = customerId; }
	public String getHostAddress() { return hostAddress; }
	public void setHostAddress(String hostAddress) { this.hostAddress = hostAddress; }
	public long getLastModified() { return lastModified; }
	public void setLastModified(long lastModified) { this.lastModified = lastModified; }
	public License[] getLicenses() { return licenses; }
	public void setLicenses(License[] licenses) { this.licenses = licenses == null ? new License[0] : licenses; }

	/** The licence of the given name, or null. */
	public License get(String name)
	{
		for (License l : licenses)
		{
			if (l != null && name != null && name.equals(l.getName()))
			{
				return l;
			}
		}
		return null;
	}

	public void add(License license)
	{
		License[] l = new License[licenses.length + 1];
		System.arraycopy(licenses, 0, l, 0, licenses.length);
		l[licenses.length] = license;
		licenses = l;
	}
}
