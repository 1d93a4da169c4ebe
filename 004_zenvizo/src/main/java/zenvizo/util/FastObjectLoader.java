/*
 * Turns XML files into Java objects through a shared XMLJava converter and caches each result as a
 * serialized .fld file next to its source, so later loads can skip XML conversion. The load method
 * works from the file system and trusts a .fld only when its timestamp is not older than the XML.
 * The systemLoad method looks files up as class path resources, first through the system class
 * loader and then through a given loader. After deserializing, both call a public no-argument
 * crossReference method if the object's class has one, and both stamp LoadedObject results with
 * load and modification times. Setting the DISABLE_FLD system property to "true" turns off all
 * .fld reading and writing.
 */
package zenvizo.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.server.deploy.DeployDescriptor;

/**
 * <p/>
 * <p>
 * Le FastObjectLoader permet d'acceder rapidement les objets java définis dans
 * un fichier xml. La conversion d'un fichier XML en object java prend plus de
 * temps que de charger une version sérialisée de cet objet Le FastObjectLoader
 * transforme la première fois le fichier .xml en .fld. Lors d'une
 * prochaine fois il demarre le .fld si le .xml n'est pas plus récent que le .fld. Si
 * le .xml est plus récent, le .fld n'est pas utilisé. le .fld est recréé
 * <p/>
 * Vous pouvez charger les fld depuis un classpath ( load by SystemClassLoader then
 * your classloader )
 * <p/>
 * Un objet peut avoir une méthode void crossReference() qui sera appelée
 * après la lecture du .fld
 *
 * 
 */
@ClassVersion(date = { "21/02/2012", "18/10/2013"}, reason = {"Added Buffered for all input / output streams.", "DISABLE_FLD system property"})
@SuppressWarnings("all")
public class FastObjectLoader {

	// Shared by all loads; conversions lock on it, so XML parsing is done one file at a time
	// across threads.
	public static XMLJava converter = new XMLJava();
	final static String SER_SUFIX = ".fld";
	private static boolean disableFld;

	static {
		// Configured once when the class loads, before any conversion can use it.
		converter.setFormat("map.method=ejb-method");
		converter.setFormat("package.1=zenvizo.server.deploy");
		converter.setFormat("package.2=zenvizo.server.deploy.runtime");
		converter.setFormat("package.3=zenvizo.printer");
		converter.setFormat("package.4=zenvizo.license");
		converter.setFormat("package.5=zenvizo.jms.server");
		converter.setFormat("package.6=zenvizo.jms.server.conf");
		converter.setFormat("package.7=zenvizo.jms.gw");
		converter.setFormat("package.8=zenvizo.scheduler");
		converter.setFormat("ignore-comments=false");
		// Read only once, so changing the system property later has no effect.
		disableFld = "true".equals(System.getProperty("DISABLE_FLD"));
	}

	// Each argument may hold several paths separated by newlines; every path is loaded and the
	// results are discarded.
	static public void main(String args[]) throws Exception {
		DeployDescriptor.setXCatalog(null);
		for (int i = 0; i < args.length; i++) {
			StringTokenizer st = new StringTokenizer(args[i], "\n");
			while (st.hasMoreTokens()) {
				String file = st.nextToken();
				load(file);
			}
		}
	}

	// Deletes the cached copy so the next load reconverts the XML, for example conf/app.xml maps
	// to <absolute dir>/app.fld. A missing or unreadable XML file raises FileNotFoundException,
	// and a name without a dot raises IllegalArgumentException.
	static public void reset(String xmlFile) throws Exception {
		File xml = new File(xmlFile.replace('/', File.separatorChar));
		xml.lastModified();

		if (!xml.exists() || !xml.canRead()) {
			throw new FileNotFoundException(xmlFile);
		}

		String dir = xml.getAbsoluteFile().getParent();
		String serFile = xml.getName();
		int dot = serFile.lastIndexOf(".");
		if (dot == -1)
			throw new IllegalArgumentException(xmlFile);
		serFile = serFile.substring(0, dot);
		StringBuffer sb = new StringBuffer(dir);
		sb.append(File.separatorChar).append(serFile).append(SER_SUFIX);
		File ser = new File(sb.toString().replace('/', File.separatorChar));
		ser.delete();
	}

	static public Object load(String xmlFile) throws Exception {
		Method mt = null;
		boolean debug = false;
		File xml = new File(xmlFile.replace('/', File.separatorChar));
		// Captured here and later stored on a LoadedObject as the source's modification time.
		long lastModified = xml.lastModified();
		if (!xml.exists() || !xml.canRead()) {
			throw new FileNotFoundException(xmlFile);
		}
		Object obj = null;
		if(debug)
			System.err.println("FastObjectLoader.load " + xml.getAbsolutePath() + " disableFld " + disableFld);

		// Let's get the .fld extension
		File ser = null;
		// The .fld path replaces only the last extension, so a.b.xml becomes a.b.fld in the same
		// absolute directory.
		if(!disableFld) {
			String dir = xml.getAbsoluteFile().getParent();
			String serFile = xml.getName();
			int dot = serFile.lastIndexOf(".");
			if (dot == -1)
				throw new IllegalArgumentException(xmlFile);
			serFile = serFile.substring(0, dot);
			StringBuffer sb = new StringBuffer(dir);
			sb.append(File.separatorChar).append(serFile).append(SER_SUFIX);
			ser = new File(sb.toString().replace('/', File.separatorChar));
			if(debug)
				System.err.println("FastObjectLoader.load ser exists " + ser.exists() + " canRead " + ser.canRead() +
					" lastMod ser " + ser.lastModified() + " lastMod xml " + xml.lastModified()+ " can use fld " + (ser.lastModified() >= xml.lastModified()));
			// Use the .fld only if it is not older than the .xml
			if (ser.exists() && ser.canRead() && ser.lastModified() >= xml.lastModified()) {
				// The .fld is used only when it exists, is readable and is at least as new as the
				// XML; equal timestamps count as fresh.
				ObjectInputStream in = null;
				try {
					in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(ser)));
					obj = in.readObject();
					in.close();
					if(debug)
						System.err.println("Fast-Object-Loader loaded serialized:" + ser);
					if (obj != null) {
						if(debug)
							System.err.println("Fast-Object-Loader content \n" + (new JavaXML()).convert(obj));
						try {
							// Lookup uses getMethod, so only a public crossReference counts; a
							// class without one is accepted silently.
							mt = obj.getClass().getMethod("crossReference", new Class[] {});
							mt.invoke(obj, new Object[] {});
						} catch (NoSuchMethodException ok) {
						}
					} else
						ser.delete();
				} catch (Throwable x) {
					// Any failure in reading or in crossReference deletes the .fld. If
					// crossReference threw, obj already holds the deserialized object, so the XML
					// is not reconverted on this call.
					ser.delete();
					x.printStackTrace();
					try {in.close();}catch(Throwable xx){}
				}
			}
		}
		if (obj == null) {
			if(debug)
				System.err.println("FastObjectLoader load xml " + xml);
			byte[] xmlBytes = FileContent.getContent(xml);
			// Converting reads the whole file into memory first.
			synchronized (converter) {
				obj = converter.convert(xmlBytes);
			}
			ObjectOutputStream out = null;
			if(!disableFld) {
				try {
					// Writes the fresh conversion so the next load can use it; on an IOException
					// the partial file is deleted so it cannot be read later.
					out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(ser)));
					out.writeObject(obj);
					if(debug) {
						System.err.println("FastObjectLoader save " + ser.getAbsolutePath());
						System.err.println("FastObjectLoader save " + new String(xmlBytes) + "\n" + (new JavaXML()).convert(obj));
					}
				} catch (IOException x) {
					ser.delete();
					x.printStackTrace();
				} finally  {
					// The catch also absorbs the case where the stream was never opened and out is
					// still null.
					try {out.close();} catch(Exception nop) {}
				}
			}
		}
		if (obj instanceof LoadedObject) {
			LoadedObject lo = (LoadedObject) obj;
			lo.setLoadTime(System.currentTimeMillis());
			lo.setLastModified(lastModified);
		}
		return obj;
	}

	// Resource names always use '/', and no timestamp check is made, so any .fld found on the
	// class path is used as it is.
	static public Object systemLoad(String xmlFile, ClassLoader cl) throws Exception {
		Method mt = null;
		int dot = xmlFile.lastIndexOf(".");
		if (dot == -1)
			throw new IllegalArgumentException(xmlFile);

		Object obj = null;
		if(!disableFld) {
			// Let's try to load the .fld extension
			String serFile = xmlFile.substring(0, dot);
			serFile = serFile + SER_SUFIX;
			serFile = serFile.replace(File.separatorChar, '/');
			// The system class loader is tried first; the given loader, if any, is asked only when
			// that finds nothing.
			InputStream is = ClassLoader.getSystemResourceAsStream(serFile);
			if (is == null && cl != null) {
				is = cl.getResourceAsStream(serFile);
			}
			if (is != null) {
				ObjectInputStream in = null;
				try {
					in = new ObjectInputStream(is);
					obj = in.readObject();
					in.close();

					if (obj != null) {
						try {
							mt = obj.getClass().getMethod("crossReference", new Class[] {});
							mt.invoke(obj, new Object[] {});
						} catch (NoSuchMethodException ok) {
						}
					}
				} catch (IOException x) {
					// Only an IOException is absorbed here and leads to XML conversion; a
					// ClassNotFoundException from readObject reaches the caller.
					try {in.close();}catch(Exception nop) {}
				}
			}
		}
		if (obj == null) {
			String url = null;
			// The URL is recorded from whichever loader found the resource, so the .fld can be
			// written beside it.
			xmlFile = xmlFile.replace(File.separatorChar, '/');
			InputStream is = ClassLoader.getSystemResourceAsStream(xmlFile);
			if (is != null)
				url = ClassLoader.getSystemResource(xmlFile).toString();
			if (is == null && cl != null) {
				is = cl.getResourceAsStream(xmlFile);
				if (is != null)
					url = cl.getResource(xmlFile).toString();
			}
			if (is == null)
				throw new FileNotFoundException(xmlFile);
			byte[] xmlBytes = FileContent.getContent(is);
			synchronized (converter) {
				obj = converter.convert(xmlBytes);
			}
			if (!disableFld) {
				// Resources inside a jar cannot be written, so they get no .fld; for other URLs
				// the file part returned by URLParser gets the .fld extension, and any failure
				// here is ignored so the object is still returned.
				if(url != null && !url.startsWith("jar:")) {
					try {
						URLParser parsed = new URLParser(url);
						String serFile = parsed.getFile();
						dot = serFile.lastIndexOf(".");
						serFile = serFile.substring(0, dot) + SER_SUFIX;
						serFile = serFile.replace('/', File.separatorChar);
						File ser = new File(serFile);
						ObjectOutputStream out = null;
						try {
							out = new ObjectOutputStream(new FileOutputStream(ser));
							out.writeObject(obj);
						} catch (IOException x) {
							ser.delete();
						} finally  {
							try {out.close();} catch(Exception nop) {}
						}
					} catch (Exception x) {
					}
				}
			}
		}
		// No file timestamp is available for a resource, so both times are set to the current
		// time.
		if (obj instanceof LoadedObject) {
			LoadedObject lo = (LoadedObject) obj;
			lo.setLoadTime(System.currentTimeMillis());
			lo.setLastModified(System.currentTimeMillis());
		}
		return obj;
	}
}
