package zenvizo.server.deploy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.security.CodeSource;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import zenvizo.server.deploy.runtime.EnterpriseApplication;
import zenvizo.server.deploy.runtime.ZenvizoEa;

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
	 * The descriptor META-INF/name of the module at path (a folder or a jar, "file:" prefixed or
	 * not, relative to zenvizo.base), read into target or, when target is null, into the bean
	 * named after its root element; null when the module has no such descriptor. The applications
	 * of a zenvizo-ea.xml keep path as theirs.
	 */
	public static Object load(Object target, String path, String name) throws IOException
	{
		byte[] b = readMetaInf(path, name);
		Object o = b == null ? null : fromXml(new String(b, "UTF-8"), target);
		EnterpriseApplication[] ea = o instanceof ZenvizoEa ? ((ZenvizoEa) o).getEnterpriseApplication() : null;
		for (int i = 0; ea != null && i < ea.length; i++) ea[i].setPath(path);
		return o;
	}

	static File resolve(String path)
	{
		if (path.startsWith("file:")) path = path.substring(5);
		File f = new File(path);
		if (!f.isAbsolute()) f = new File(zenvizoBase, path);
		return f;
	}

	static byte[] readMetaInf(String path, String name) throws IOException
	{
		File f = resolve(path);
		if (f.isDirectory())
		{
			File d = new File(new File(f, "META-INF"), name);
			return d.exists() ? Files.readAllBytes(d.toPath()) : null;
		}
		if (!f.exists()) return null;
		ZipFile z = new ZipFile(f);
		try
		{
			ZipEntry e = z.getEntry("META-INF/" + name);
			if (e == null) return null;
			InputStream in = z.getInputStream(e);
			try
			{
				java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
				return out.toByteArray();
			}
			finally
			{
				in.close();
			}
		}
		finally
		{
			z.close();
		}
	}

	/**
	 * Writes obj as META-INF/name of the module folder at path.
	 */
	public static void saveInMetaInf(String path, String name, Object obj) throws IOException
	{
		File d = new File(resolve(path), "META-INF");
		d.mkdirs();
		save(new File(d, name), obj);
	}

	/**
	 * Writes obj as XML in file.
	 */
	public static void save(File file, Object obj) throws IOException
	{
		Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try
		{
			w.write(toXml(obj));
		}
		finally
		{
			w.close();
		}
	}

	/**
	 * The bean read from xml: into target, or into the bean of zenvizo.server.deploy(.runtime)
	 * named after the root element when target is null. The converter (zenvizo.convert.XMLJava) is
	 * loaded by name, as ZenvizoThread does, so that the beans do not depend on it to compile.
	 */
	public static Object fromXml(String xml, Object target)
	{
		Object conv = converter("zenvizo.convert.XMLJava");
		invoke(conv, "setFormat", new Class<?>[] { String.class }, "package.1=zenvizo.server.deploy");
		invoke(conv, "setFormat", new Class<?>[] { String.class }, "package.2=zenvizo.server.deploy.runtime");
		invoke(conv, "setFormat", new Class<?>[] { String.class }, "ignore-comments=false");
		return invoke(conv, "convert", new Class<?>[] { Object.class, Object.class }, xml, target);
	}

	/**
	 * obj written as XML (zenvizo.convert.JavaXML, loaded by name), elements named after the
	 * properties ("a-b" for aB), without class comments, as DeploymentGenerator writes the
	 * descriptors.
	 */
	public static String toXml(Object obj)
	{
		Object conv = converter("zenvizo.convert.JavaXML");
		invoke(conv, "setFormat", new Class<?>[] { String.class }, "allow-java-encodings=false");
		invoke(conv, "setFormat", new Class<?>[] { String.class }, "class-comments=false");
		return (String) invoke(conv, "convert", new Class<?>[] { Object.class, Object.class }, obj, null);
	}

	static Object converter(String className)
	{
		try
		{
			return Class.forName(className, true, DeployDescriptor.class.getClassLoader()).newInstance();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(className + " : " + e, e);
		}
	}

	static Object invoke(Object target, String method, Class<?>[] types, Object... args)
	{
		try
		{
			Method m = target.getClass().getMethod(method, types);
			return m.invoke(target, args);
		}
		catch (InvocationTargetException e)
		{
			Throwable t = e.getCause();
			if (t instanceof RuntimeException) throw (RuntimeException) t;
			throw new IllegalStateException(method + " : " + t, t);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(method + " : " + e, e);
		}
	}

	/**
	 * A new identifier for a deployed module, unique in this server.
	 */
	public static synchronized String createTargetModuleId()
	{
		return Long.toString(System.currentTimeMillis(), 36) + "-" + (++moduleCount);
	}
}
