/*
 * Builds a version summary for a jar found under the lib directory of zenvizo.home, or under
 * cached-libs when running under JNLP. The jar is scanned for top-level classes, which are grouped
 * by package, and each package becomes a PackageVersionBean. The jar's version is the sum of its
 * package versions, and its lastModified is the newest package time. The product version read from
 * version.properties is set on each bean this builds. Two beans can then be compared with diff,
 * which looks up each package of the other bean by name in this one.
 */
package zenvizo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import zenvizo.process.GenUtility;
import zenvizo.tools.JnlpTools;

@ClassVersion(date = "23/04/2021", reason = "createJarVersionBean with trace parameter")
public class JarVersionBean implements Serializable, VersionBean {
	final static String nl = System.getProperty("line.separator");
	final static String home = System.getProperty("zenvizo.home");
	/**
	 * Read once by the static initializer. It stays null if the properties resource is missing or
	 * unreadable, because every Throwable there is swallowed.
	 */
	static String jbVersion = null;
	String name;
	String date; // formated lastModified date (for information)
	PackageVersionBean[] packageVersion;
	/**
	 * Sum of all package versions, not the version of a single package.
	 */
	int version;
	/**
	 * Newest lastModified among the packages. The jar file's own time goes into date instead.
	 */
	long lastModified;
	String zenvizoVersion;

	static {
		try {
			InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(
					"zenvizo/server/version.properties");
			Properties prop = new Properties();
			prop.load(in);
			jbVersion = prop.getProperty("version");
		}
		catch (Throwable e) {
		}
	}

	/**
	 * Takes only the jar's file name as the first argument; it is resolved against the lib
	 * directory by createJarVersionBean.
	 */
	public static void main(String[] args) throws Exception {
		JarVersionBean jvb = createJarVersionBean(args[0]);

		System.out.println("name=" + jvb.getName());
		System.out.println("version=" + jvb.getVersion());
		System.out.println("jbVersion=" + jvb.getZenvizoVersion());
		System.out.println("date=" + jvb.getDate());
		Date d = new Date(jvb.getLastModified());
		System.out.println("lastModified=" + d);
	}

	/**
	 * retrieve the version of a jar file (placed in lib directory of zenvizo.home)
	 */
	public static JarVersionBean createJarVersionBean(String name) {
		return createJarVersionBean(name, true);
	}

	/**
	 * The path is home/lib/name, or home/cached-libs/name under JNLP, and without zenvizo.home it
	 * is relative to the working directory. Example: home z and name a.jar outside JNLP give
	 * z/lib/a.jar. Returns null when the file is absent or scanning it throws.
	 */
	public static JarVersionBean createJarVersionBean(String name, boolean trace) {
		JarVersionBean jvb = new JarVersionBean();
		jvb.setName(name);
		StringBuilder sb = new StringBuilder();
		if (home != null) {
			sb.append(home).append(File.separatorChar);
		}
		if (JnlpTools.isJnlpEnvironment()) {
			sb.append("cached-libs");
		}
		else {
			sb.append("lib");
		}
		sb.append(File.separatorChar).append(name);
		File fd = new File(sb.toString());
		if (!fd.exists()) {
			return null;
		}
		jvb.setDate(fd.lastModified());
		jvb.setZenvizoVersion(jbVersion);
		List list = new ArrayList();
		// Starting at 0 means a jar with no packaged classes ends with version 0 and lastModified
		// 0.
		long time = 0;
		try {
			PackageVersionBean pvb;
			int ver = 0;

			// Keys come from a TreeMap, so packages are visited, and stored in the array, in
			// sorted slash-separated name order.
			Map packages = JarVersionBean.listPackages(fd);
			Iterator it = packages.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry ent = (Map.Entry) it.next();
				String pn = (String) ent.getKey();
				Thread.yield();
				pvb = PackageVersionBean.createPackageVersionBean(pn, (List) ent.getValue(), trace);
				// Names are stored with dots, which is the form getPackageVersion(String) and diff
				// match against.
				pvb.setName(pn.replace('/', '.'));
				if (pvb != null) {
					list.add(pvb);
					// Example: packages with versions 3 and 5 give the jar version 8.
					ver += pvb.getVersion();
				}
				// A failure reading one package's time is ignored, so it does not abort the whole
				// scan.
				try {
					if (pvb.getLastModified() > time) {
						time = pvb.getLastModified();
					}
				}
				catch (Exception e) {
				}
			}
			jvb.setVersion(ver);
			jvb.setLastModified(time);
			jvb.setPackageVersion((PackageVersionBean[]) list.toArray(new PackageVersionBean[0]));
		}
		catch (Exception x) {
			x.printStackTrace();
			return null;
		}
		return jvb;
	}

	public void setName(String val) {
		this.name = val;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setDate(long time) {
		this.date = GenUtility.formatTime(time);
	}

	public void setDate(String val) {
		this.date = val;
	}

	public String getDate() {
		return date;
	}

	public void setVersion(int val) {
		this.version = val;
	}

	@Override
	public int getVersion() {
		return version;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public void setZenvizoVersion(String val) {
		this.zenvizoVersion = val;
	}

	public String getZenvizoVersion() {
		return this.zenvizoVersion;
	}

	public void setPackageVersion(PackageVersionBean[] val) {
		this.packageVersion = val;
	}

	public PackageVersionBean[] getPackageVersion() {
		return packageVersion;
	}

	/**
	 * Linear search by dotted package name. Returns null when no packages were set or none
	 * matches.
	 */
	public PackageVersionBean getPackageVersion(String pn) {
		if (packageVersion == null) {
			return null;
		}
		for (int i = 0; i < packageVersion.length; i++) {
			if (pn.equals(packageVersion[i].getName())) {
				return packageVersion[i];
			}
		}
		return null;
	}

	/**
	 * list and sort packages of a jar file
	 */
	public static Map listPackages(String jarPath) throws IOException {
		File fd = new File(jarPath);
		return listPackages(fd);
	}

	/**
	 * list and sort packages of a jar file
	 */
	public static Map listPackages(File fd) throws IOException {
		// The TreeMap keeps package keys sorted by slash-separated path.
		Map packages = new TreeMap();
		FileInputStream in = new FileInputStream(fd);
		JarInputStream jin = new JarInputStream(in);
		JarEntry jentry = null;

		// Once the stream is exhausted, getNextJarEntry returns null. The getName call then throws
		// the NullPointerException swallowed below, and the while test ends the loop.
		do {
			jentry = jin.getNextJarEntry();
			try {
				// Only top-level classes count: names containing $ (nested, inner and anonymous
				// classes) are skipped.
				if (jentry.getName().endsWith(".class") && (jentry.getName().indexOf("$") == -1)) {
					int idx = jentry.getName().lastIndexOf("/");
					// Classes in the default package have no slash and are left out.
					if (idx != -1) {
						String pkg = jentry.getName().substring(0, idx);
						List classes = (List) packages.get(pkg);
						if (classes == null) {
							classes = new ArrayList();
							packages.put(pkg, classes);
						}
						// Example: entry a/b/C.class is filed under key a/b as a.b.C.
						idx = jentry.getName().lastIndexOf(".");
						String cls = jentry.getName().substring(0, idx);
						classes.add(cls.replace('/', '.'));
					}
				}
			}
			catch (NullPointerException e) {
			}
		} while (jentry != null);
		in.close();
		jin.close();
		return packages;
	}

	/**
	 * compare two jarVersionBeans and return a list of differences
	 */
	public JarDiff diff(JarVersionBean wrap) {
		// Only the other bean's packages are walked, so packages present here but absent in wrap
		// are not reported.
		PackageVersionBean[] wpv = wrap.getPackageVersion();
		if (wpv == null) {
			return null;
		}
		List difs = new ArrayList();
		for (int i = 0; i < wpv.length; i++) {
			PackageDiff pd;

			PackageVersionBean myPv = getPackageVersion(wpv[i].getName());
			// A package that exists only in wrap is reported as an empty PackageDiff carrying just
			// its name.
			if (myPv == null) {
				pd = new PackageDiff();
				pd.setName(wpv[i].getName());
				difs.add(pd);
			}
			else {
				// A null result from the package comparison means that package has no difference.
				pd = myPv.diff(wpv[i]);
				if (pd != null) {
					pd.setName(wpv[i].getName());
					difs.add(pd);
				}
			}
		}
		// Returns null rather than an empty JarDiff when nothing differs, just as when wrap has no
		// packages.
		if (difs.size() == 0) {
			return null;
		}
		JarDiff jd = new JarDiff();
		jd.setPackageDiff((PackageDiff[]) difs.toArray(new PackageDiff[0]));
		return jd;
	}
}
