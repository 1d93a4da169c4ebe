package zenvizo.server.deploy;

import java.io.File;
import java.net.URL;
import java.security.CodeSource;

/**
 * What the deployment descriptors share: the server's home and base folders, where a class was
 * loaded from, and the reading and writing of the descriptors of a module (META-INF/...).
 */
public class DeployDescriptor
{
	public static String zenvizoHome = System.getProperty("zenvizo.home", ".");
	public static String zenvizoBase = System.getProperty("zenvizo.base", zenvizoHome);

	static Class<?> xCatalog;
	static long moduleCount;

	/**
	 * The class whose location holds the DTDs of the descriptors (zenvizo/server/deploy/dtd), or
	 * null to resolve them as the parser does.
	 */
	public static void setXCatalog(Class<?> cl)
	{
		xCatalog = cl;
	}

	public static Class<?> getXCatalog()
	{
		return xCatalog;
	}

	/**
	 * Where cl was loaded from: "file:/dir/" for a folder, "jar:file:/x.jar!/" for a jar.
	 */
	public static String getClassPath(Class<?> cl)
	{
		String res = cl.getName().replace('.', '/') + ".class";
		ClassLoader l = cl.getClassLoader();
		URL u = l == null ? ClassLoader.getSystemResource(res) : l.getResource(res);
		if (u == null)
		{
			CodeSource cs = cl.getProtectionDomain().getCodeSource();
			if (cs == null || cs.getLocation() == null) return "";
			String loc = cs.getLocation().toString();
			return loc.endsWith(".jar") ? "jar:" + loc + "!/" : loc;
		}
		String s = u.toString();
		return s.substring(0, s.length() - res.length());
	}

	/**
	 * The latest modification time of the files under path (the file itself if not a folder).
	 */
	public static long lastModified(String path)
	{
		if (path.startsWith("file:")) path = path.substring(5);
		return lastModified(new File(path));
	}

	static long lastModified(File f)
	{
		long t = f.lastModified();
		File[] l = f.listFiles();
		for (int i = 0; l != null && i < l.length; i++) t = Math.max(t, lastModified(l[i]));
		return t;
	}

	/**
	 * A new identifier for a deployed module, unique in this server.
	 */
	public static synchronized String createTargetModuleId()
	{
		return Long.toString(System.currentTimeMillis(), 36) + "-" + (++moduleCount);
	}
}
