/*
 * Stand-in for the licence server, a service of the product's maker that can't be had: it grants
 * no licence, verifies no key and makes none. Every request is refused.
 */
package zenvizo.license.server;

import zenvizo.license.License;
import zenvizo.license.LicenseException;

public class LicenseServer
{
	private static final LicenseServer local = new LicenseServer();

	/** The licence server of this JVM. */
	public static LicenseServer getLocal()
	{
		return local;
	}

	/** Making a licence is the licence server's: refused. */
	public static License compute(String hostAddress, String category, String name, int max, String date) throws LicenseException
	{
		throw new LicenseException("no licence server: licence " + category + "/" + name + " can't be made");
	}

	/** Whether the licence's key is valid for the host: no key is accepted. */
	public static boolean verify(String hostAddress, License license)
	{
		return false;
	}

	public String request(String category, String type, long wait) throws LicenseException
	{
		throw new LicenseException("licence " + category + "/" + type + " refused: no licence server");
	}

	public void free(String id) throws LicenseException
	{
		throw new LicenseException("licence " + id + " unknown: no licence server");
	}
}
