/*
 * Summarises the version annotations of a list of classes into one serializable bean. It holds one
 * ClassVersionBean per class name, a version equal to the total number of recorded dates, and a
 * lastModified equal to the latest of those dates. diff compares another bean's classes against
 * this one, class by class, and yields a PackageDiff only when something differs.
 */
package zenvizo.util;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@ClassVersion(date = "23/04/2021", reason = "createPackageVersionBean with trace parameter")
public class PackageVersionBean implements Serializable, VersionBean {

	static final String nl = System.getProperty("line.separator");

	/**
	 * champs pour conserver les données du bean
	 */
	String name;
	ClassVersionBean[] classVersion;
	int version;
	long lastModified;

	/**
	 * methode de creation d'un bean à partir d'une liste de noms de classes
	 */
	public static PackageVersionBean createPackageVersionBean(String name, List classes) {
		return createPackageVersionBean(name, classes, true);
	}

	public static PackageVersionBean createPackageVersionBean(String name, List classes, boolean trace) {
		if (classes == null || classes.isEmpty()) {
			// A null or empty list gives null rather than an empty bean.
			return null;
		}
		List list = new ArrayList();
		int ver = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		long time = 0;
		for (Iterator it = classes.iterator(); it.hasNext();) {
			String cn = (String)it.next();
			Thread.yield();
			ClassVersionBean cvb = ClassVersionBean.createClassVersionBean(cn, trace);
			if (cvb != null) {
				list.add(cvb);
				// The version counts dates, not classes: two classes with one and four dates give
				// 5.
				ver += cvb.getDate().length;
				try {
					for(int ii=0; ii<cvb.getDate().length; ii++ ) {
						// Dates are read as dd/MM/yyyy, and the first one that fails to parse ends
						// the scan for that class. All of its dates were already counted in ver,
						// and lastModified stays 0 when none parse.
						long t = sdf.parse(cvb.getDate()[ii]).getTime();
						if( t > time ) {
							time = t;
						}
					}
				}
				catch(Exception e) {
				}
			}
		}
		PackageVersionBean pvb = new PackageVersionBean();
		// Slashes become dots, so a resource path such as "zenvizo/util" is stored as
		// "zenvizo.util".
		pvb.setName(name.replace('/', '.'));
		pvb.setVersion(ver);
		pvb.setLastModified(time);
		pvb.setClassVersion((ClassVersionBean[])list.toArray(new ClassVersionBean[0]));
		return pvb;
	}

	/**
	 * methode d'acces aux champs
	 */
	public void setName(String val) {
		name = val;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setClassVersion(ClassVersionBean[] val) {
		classVersion = val;
	}

	public ClassVersionBean[] getClassVersion() {
		return classVersion;
	}

	/**
	 * Linear search that returns the first class whose name equals cn, or null.
	 */
	public ClassVersionBean getClassVersion(String cn) {
		if (classVersion == null) {
			return null;
		}
		for (int i = 0; i < classVersion.length; i++) {
			if (cn.equals(classVersion[i].getName())) {
				return classVersion[i];
			}
		}
		return null;
	}

	public void setVersion(int val) {
		version = val;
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

	/**
	 * méthode calculant la différence entre 2 beans
	 */
	public PackageDiff diff(PackageVersionBean wrap) {
		ClassVersionBean[] wcv = wrap.getClassVersion();
		if (wcv == null) {
			return null;
		}
		List difs = new ArrayList();
		// Only classes of wrap are visited, so a class present here but absent from wrap is not
		// reported. A class found only in wrap yields a ClassDiff that carries just its name.
		for (int i = 0; i < wcv.length; i++) {
			ClassVersionBean myCv = getClassVersion(wcv[i].getName());
			if (myCv == null) {
				ClassDiff cd = new ClassDiff();
				cd.setName(wcv[i].getName());
				difs.add(cd);
			} else {
				ClassDiff cd = myCv.diff(wcv[i]);
				if (cd != null) {
					difs.add(cd);
				}
			}
		}
		// No differences gives null, the same result as a wrap without classes.
		if (difs.size() == 0) {
			return null;
		}
		PackageDiff pd = new PackageDiff();
		pd.setClassDiff((ClassDiff[])difs.toArray(new ClassDiff[0]));
		return pd;
	}

}
