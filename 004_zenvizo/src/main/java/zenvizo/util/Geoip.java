/*
 * Looks up country and city data for an IP address in GeoIP2 database files through the MaxMind
 * DatabaseReader. A shared instance is created when the class loads and configured from fixed file
 * names under zenvizo.home. The two-argument constructor instead opens the paths it is given. Each
 * lookup returns a Properties with keys such as country-code and city. The String overloads return
 * null when the address cannot be resolved, while the InetAddress overloads return an empty or
 * partly filled Properties when the lookup fails.
 */
package zenvizo.util;

import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.model.CityResponse;
import com.maxmind.geoip2.model.CountryResponse;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

public class Geoip
{
	/**
	 * Static initializers run in textual order, so this field is set before the block below calls
	 * configure on it.
	 */
	static Geoip instance = new Geoip();
	static
	{
		// Runs once at class load with the files under ${zenvizo.home}/geoip; errors are silently
		// ignored.
		instance.configure();
	}
	
	/**
	 * Null until the matching init method succeeds; a lookup on a null reader throws
	 * NullPointerException inside its try and yields empty Properties.
	 */
	DatabaseReader country;
	DatabaseReader city;
	/**
	 * When set, lookup failures are printed to standard error; otherwise they are dropped.
	 */
	boolean debug;

	public Geoip()
	{
	}

	public Geoip(String countryPath, String cityPath)
	{
		if (!StringUtility.isEmpty(countryPath))
		{
			try
			{
				File f = new File(StringUtility.parseSystemProperty(countryPath));
				// A missing file is skipped quietly; only errors while opening an existing file
				// are printed.
				if (f.exists())
				{
					initCountry(f);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		if (!StringUtility.isEmpty(cityPath))
		{
			try
			{
				File f = new File(StringUtility.parseSystemProperty(cityPath));
				if (f.exists())
				{
					initCity(f);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public static Geoip getInstance()
	{
		return instance;
	}

	private void configure()
	{
		try
		{
			File f = new File(StringUtility.parseSystemProperty("${zenvizo.home}${/}geoip${/}GeoLite2-Country.mmdb"));
			if (f.exists())
			{
				initCountry(f);
			}
		}
		catch (Exception e)
		{
		}

		try
		{
			File f = new File(StringUtility.parseSystemProperty("${zenvizo.home}${/}geoip${/}GeoLite2-City.mmdb"));
			if (f.exists())
			{
				initCity(f);
			}
		}
		catch (Exception e)
		{
		}
	}

	public boolean isInitialized()
	{
		// True once at least one database has opened; with neither open, getInfo can only return
		// empty Properties.
		return country != null || city != null;
	}

	public boolean isDebug()
	{
		return debug;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public void initCity(File database) throws IOException
	{
		city = new DatabaseReader.Builder(database).build();
	}

	public void initCountry(File database) throws IOException
	{
		country = new DatabaseReader.Builder(database).build();
	}

	public Properties getCountryInfo(String ipAddress)
	{
		try
		{
			return getCountryInfo(InetAddress.getByName(ipAddress));
		}
		catch (Exception e)
		{
			if (debug) System.err.println("error Geoip.getCountryInfo(" + ipAddress + ") : " + e.toString());
		}
		return null;
	}

	public Properties getCountryInfo(InetAddress ipAddress)
	{
		Properties p = new Properties();
		try
		{
			CountryResponse response = country.country(ipAddress);
			// Properties is a Hashtable and rejects null values, so a missing code or name throws
			// here, and the catch returns whatever keys were already put.
			p.put("country-code", response.getCountry().getIsoCode());
			p.put("country-name", response.getCountry().getName());
		}
		catch (Exception e)
		{
			if (debug) System.err.println("error Geoip.getCountryInfo(" + ipAddress + ") : " + e.toString());
		}
		return p;
	}

	public Properties getCityInfo(String ipAddress)
	{
		try
		{
			return getCityInfo(InetAddress.getByName(ipAddress));
		}
		catch (Exception e)
		{
			if (debug) System.err.println("error Geoip.getCityInfo(" + ipAddress + ") : " + e.toString());
		}
		return null;
	}

	public Properties getCityInfo(InetAddress ipAddress)
	{
		Properties p = new Properties();
		try
		{
			CityResponse response = city.city(ipAddress);
			p.put("country-code", response.getCountry().getIsoCode());
			p.put("country-name", response.getCountry().getName());
			p.put("city", response.getCity().getName());
			p.put("postal-code", response.getPostal().getCode());
			// Stored as latitude:longitude, e.g. 48.85:2.35.
			p.put("location", response.getLocation().getLatitude() + ":" + response.getLocation().getLongitude());
		}
		catch (Exception e)
		{
			if (debug) System.err.println("error Geoip.getCityInfo(" + ipAddress + ") : " + e.toString());
		}
		return p;
	}

	public Properties getInfo(String ipAddress)
	{
		try
		{
			return getInfo(InetAddress.getByName(ipAddress));
		}
		catch (Exception e)
		{
			if (debug) System.err.println("error Geoip.getInfo(" + ipAddress + ") : " + e.toString());
		}
		return null;
	}

	public Properties getInfo(InetAddress ipAddress)
	{
		Properties p = new Properties();
		try
		{
			if (city != null)
			{
				// The city response already carries both country keys, so the country database is
				// used only when no city database is open.
				return getCityInfo(ipAddress);
			}
			else if (country != null)
			{
				return getCountryInfo(ipAddress);
			}
		}
		catch (Exception e)
		{
			if (debug) System.err.println("error Geoip.getInfo(" + ipAddress + ") : " + e.toString());
		}
		return p;
	}

	public static void main(String argv[]) throws Exception
	{
		Geoip geoip = getInstance();
		System.out.println(geoip.getInfo(argv[0]));
	}
}
