/*
 * Finds the classes of a package and its subpackages by asking the class loader for every resource
 * matching the package path, turning each into a directory or jar file, and loading each .class
 * entry by name. getClasses collects those locations and merges the results of the recursive
 * findClasses through addAll, which drops duplicates while keeping first-seen order. The
 * two-argument getClasses then keeps only subtypes of a given class. main prints the names it
 * finds to standard error.
 */
package zenvizo.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import zenvizo.tools.CheckJnlpCache;

@ClassVersion(date = "21/05/2014", reason = "add CheckJnlpCache for using through jnlp")
public class PackageContent {

	/**
	 * Scans all classes accessible from the context class loader which belong
	 * to the given package and subpackages.
	 *
	 * @param packageName
	 *            The base package
	 * @return The classes
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	public static Class[] getClasses(String packageName) throws ClassNotFoundException, IOException {
		CheckJnlpCache jnlpCacheChecker = new CheckJnlpCache();
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		if (classLoader == null) classLoader = PackageContent.class.getClassLoader();
		String path = packageName.replace('.', '/');
		// getResources can return several URLs for one package, one per classpath directory or jar
		// that contains it.
		Enumeration<URL> resources = classLoader.getResources(path);
		List<File> dirs = new ArrayList<File>();
		while (resources.hasMoreElements()) {
			URL resource = resources.nextElement();
			String file = jnlpCacheChecker.checkURLClassPath(resource.getFile());
			// For a jar URL the file part looks like "file:/lib/app.jar!/zenvizo/util"; cutting at
			// '!' and removing "file:" leaves "/lib/app.jar".
			int excl = file.indexOf('!');
			if (excl != -1) file = file.substring(0, excl);
			if(file.startsWith("file:")) file = file.substring(5);
			dirs.add(new File(file));
		}
		ArrayList<Class> classes = new ArrayList<Class>();
		for (File directory : dirs) {
			addAll(findClasses(directory, packageName), classes);
		}
		return classes.toArray(new Class[classes.size()]);
	}

	/**
	 * Recursive method used to find all classes in a given directory and
	 * subdirs.
	 *
	 * @param directoryOrJar
	 *            The base directory
	 * @param packageName
	 *            The package name for classes found inside the base directory
	 * @return The classes
	 * @throws ClassNotFoundException
	 */
	private static List<Class> findClasses(File directoryOrJar, String packageName) throws ClassNotFoundException {
		List<Class> classes = new ArrayList<Class>();
		// A location that does not exist adds nothing.
		if(!directoryOrJar.exists()) return classes;
		if(directoryOrJar.isDirectory()) {
			String[] files = directoryOrJar.list();
			String path = directoryOrJar.getAbsolutePath();
			for (String fn : files) {
				StringBuilder sb = new StringBuilder(path);
				sb.append(File.separatorChar).append(fn);
				File file = new File(sb.toString());
				if (file.isDirectory()) {
					assert !file.getName().contains(".");
					// Each subdirectory extends the package name with its own name, so
					// sub/Foo.class under zenvizo.util is loaded as zenvizo.util.sub.Foo.
					addAll(findClasses(file, packageName + "." + file.getName()), classes);
				} else if (file.getName().endsWith(".class")) {
					// Dropping the 6 characters of ".class" turns "Foo.class" into
					// "<package>.Foo". Nested classes such as "Foo$Bar.class" load by the same
					// binary name.
					String cn = packageName + '.' + file.getName().substring(0, file.getName().length() - 6);
					try {
						// Class.forName with one argument uses PackageContent's own loader, not
						// the context loader, and runs the class's static initializers.
						Class clazz = Class.forName(cn);
						if(!classes.contains(clazz))
							classes.add(clazz);
					}
					catch(Error x) {
						// Errors such as NoClassDefFoundError are printed with the class name and
						// rethrown, so one class that fails in a directory stops the whole scan.
						System.err.println(x.toString() + ":" + cn);
						throw x;
					}
				}
			}
		} // iff directory
		else {
			try {
				// A jar is listed whole. The prefix test with a trailing dot keeps only entries of
				// this package or its subpackages, and for zenvizo.util it rejects
				// zenvizo.utility.
				ArrayList<String> l = JarUtility.ListJar(directoryOrJar);
				for( int i=0; i<l.size(); i++ ) {
					String fn = l.get(i);
					if( fn.endsWith(".class") ) {
						fn = fn.substring(0, fn.length()-6).replace('/', '.');
						if( fn.startsWith(packageName+".") ) {
							try {
								// Unlike the directory case, any failure to load a class from a
								// jar is ignored and that class is left out.
								Class<?> clazz = Class.forName(fn);
								if( ! classes.contains(clazz) )
									classes.add(clazz);
							}
							catch(Throwable e) {
							}
						}
					}
				}
			} catch (IOException e) {
				throw new ClassNotFoundException("can't list content of jar "+directoryOrJar, e);
			}
		} // iff jar
		return classes;
	}

	public static Class[] getClasses(String packageName, Class supClass) throws ClassNotFoundException, IOException {
		Class[] all = getClasses(packageName);
		// A null supClass returns the unfiltered array.
		if( all==null || supClass==null ) return all;
		List<Class> filtered = new ArrayList<Class>();
		for( Class clazz : all ) {
			// isAssignableFrom also accepts supClass itself and, when it is an interface, every
			// implementing class.
			if( supClass.isAssignableFrom(clazz) && !filtered.contains(clazz) )
				filtered.add(clazz);
		}
		return filtered.toArray(new Class[filtered.size()]);
	}

	private static void addAll(List<Class> src, List<Class> dst) {
		for (Class clazz : src) {
			if(!dst.contains(clazz))
				dst.add(clazz);
		}
	}

	public static void main(String[] args) throws Exception {
		Class supClass = null;
		if( args.length>1 ) supClass = Class.forName(args[1]);
		for( Class clazz : getClasses(args[0], supClass) )
			System.err.println(clazz.getName());
	}

}
