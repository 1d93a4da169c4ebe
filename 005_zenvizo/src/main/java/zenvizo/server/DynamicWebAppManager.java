package zenvizo.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import zenvizo.server.deploy.ServletConf;
import zenvizo.server.deploy.ServletMapping;
import zenvizo.server.deploy.WebApp;

/**
 * The servlets that the deployed applications add to the server's web container (their
 * WEB-INF/web.xml), by servlet path.
 */
public class DynamicWebAppManager
{
	static final Map<String, ServletConf> servlets = new TreeMap<String, ServletConf>();
	static final Map<String, String> owners = new TreeMap<String, String>();

	/**
	 * Registers the mapped servlets of an application's web.xml.
	 */
	public static synchronized void register(String application, WebApp webApp)
	{
		ServletMapping[] m = webApp.getServletMapping();
		ServletConf[] s = webApp.getServlet();
		for (int i = 0; m != null && i < m.length; i++)
			for (int j = 0; s != null && j < s.length; j++)
				if (s[j].getServletName() != null && s[j].getServletName().equals(m[i].getServletName()))
				{
					servlets.put(m[i].getUrlPattern(), s[j]);
					owners.put(m[i].getUrlPattern(), application);
				}
	}

	/**
	 * Removes the servlets of an application.
	 */
	public static synchronized void unregister(String application)
	{
		List<String> paths = new ArrayList<String>();
		for (Map.Entry<String, String> e : owners.entrySet())
			if (e.getValue().equals(application)) paths.add(e.getKey());
		for (String p : paths)
		{
			owners.remove(p);
			servlets.remove(p);
		}
	}

	public static synchronized ServletConf getServlet(String servletPath)
	{
		return servlets.get(servletPath);
	}

	/**
	 * The servlet paths registered, sorted.
	 */
	public static synchronized String[] getServletPath()
	{
		return servlets.keySet().toArray(new String[servlets.size()]);
	}
}
