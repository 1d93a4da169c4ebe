/*
 * Generates a process skeleton and server from a WSDL with Apache CXF's WSDLToJava, and falls back
 * to the Axis generator when CXF rejects the WSDL. generateServer runs the tool into ejbDir.
 * fillProcess then loads the generated implementation through a class loader over ejbDir, takes
 * its port interface when the implementation carries @WebService, and hands it to the inherited
 * fillProcess. The interface's method signatures drive generateSource, which rewrites each
 * referenced bean as a plain serializable class, and compile then builds those beans. Every other
 * CXF file is collected in cleanList and deleted only after the process file, process code and
 * endpoint have been generated.
 */
package zenvizo.port.cxf;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

import javax.jws.WebService;

import zenvizo.process.GenUtility;
import zenvizo.tools.Javac5;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;

import org.apache.cxf.tools.common.ToolContext;
import org.apache.cxf.tools.common.ToolException;
import org.apache.cxf.tools.wsdlto.WSDLToJava;

/**
 * Process skeleton generation using a WSDL file.
 */
@ClassVersion
		(date = {"22/05/2018", "23/06/2020", "07/05/2021"},
				reason = {"Process skeleton generation using a WSDL file (initial version).",
						"CXF generated class for implementation and interface are deleted at the end of processing to allow the retrieval of annotations.",
						"The test for finding the port interface was wrong as it's name can be forced with the type= attribute in the wsdl binding tag."}
		)
public class WSDL2Process extends WSDL2ProcessBase {

	// Line separator written into every generated source.
	static String NL = System.getProperty("line.separator");
	// Absolute paths of CXF generated sources and classes whose files are deleted at the end of
	// generateServer; the paths are queued here while the classes are still needed for loading and
	// annotation reading.
	ArrayList<String> cleanList;
	// Port interface found by fillProcess; it stays null when no Impl class carrying @WebService
	// was found, and it then drives generateBeans.
	Class portInterface;
	
	public WSDL2Process() {
		cleanList = new ArrayList<String>();
		portInterface = null;
	}

	// Sets the inherited url field.
	public void setUrl(String val) {
		url = val;
	}

	/**
	 * Generates a server for a process using the WSDL description.
	 *
	 * @param proc the process to fill or null to begin with default values
	 * @return the filled process
	 */
	@Override
	public zenvizo.process.bpel.Process generateServer(zenvizo.process.bpel.Process proc) throws Exception {

		// initialize() is called before any inherited setting such as ejbDir or pkgName is read
		// below.
		initialize();
		portSubType = "SOAP_CXF";
		// JVM-wide JAXP setting that lets schema parsing fetch external schemas referenced by the
		// WSDL; it stays set after this method returns.
		System.setProperty("javax.xml.accessExternalSchema", "all");

		if (proc == null) {
			proc = new zenvizo.process.bpel.Process();
			proc.setName(process);
		}
		
		// generate code using org.apache.cxf.tools.wsdlto.WSDLToJava class
		ArrayList<String> args = new ArrayList<String>();
		// -impl, -server and -compile make WSDLToJava emit an implementation class, a server
		// starter and compiled classes, which fillProcess needs to load; -b applies the JAXB
		// bindings file.
		args.add("-verbose");
		args.add("-impl");
		args.add("-server");
		args.add("-compile");
		args.add("-b");
		String bindings = null;
		// The bindings file is looked for under the zenvizo.home property; if that property is
		// unset the path starts with the text "null".
		StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.home"));
		sb.append(File.separatorChar).append("classes");
		sb.append(File.separatorChar).append("jaxb-bindings.xjb");
		bindings = sb.toString();
		args.add(bindings);
		// Classes and sources both go under ejbDir in package pkgName, so the class loader built
		// in fillProcess can resolve pkgName-qualified names.
		args.add("-classdir");
		args.add(ejbDir);
		args.add("-p");
		args.add(pkgName);
		args.add("-d");
		args.add(ejbDir);
		args.add(wsdl);

		if (debug)
			System.err.println("WSDL2Process WSDLToJava args " + args);

		WSDLToJava w2j = new WSDLToJava(args.toArray(new String[args.size()]));
		try {
			w2j.run(new ToolContext());

		} catch (ToolException tx) {
			// Only a ToolException whose message ends with the CXF not-supported text triggers the
			// Axis fallback. That generator gets the debug, WSDL, process, directory and domain
			// settings and builds its own process, which is returned directly, so none of the CXF
			// steps below run. Any other ToolException is rethrown.
			if (tx.getMessage() != null && tx.getMessage().endsWith("are not supported with CXF")) {
				System.err.println(tx.getMessage() + ", trying with Axis...");
				portSubType = "SOAP_AXIS";
				WSDL2ProcessAxis gen = new WSDL2ProcessAxis();
				gen.setDebug(debug);
				gen.setWsdl(wsdl);
				gen.setProcess(process);
				gen.setDirectory(directory);
				gen.setCustomerDomain(domain);
				proc = gen.generateServer(null);
				return proc;
			}
			throw tx;
		}

		// Order matters: fillProcess must load the generated classes and fill proc before the
		// process file is saved and the process and endpoint are generated, and the CXF files are
		// deleted only after all of that.
		fillProcess(proc);

		saveProcessFile(proc);

		generateProcess(proc, directory);

		ServerGenerator sg = new ServerGenerator();
		sg.setDebug(debug);
		sg.setProcess(proc);
		sg.setDirectory(directory);
		sg.setWsdl(wsdl);
		sg.generateEndpoint();

		// now we can delete unused classes and sources
		for (String rem : cleanList) {
			File rf = new File(rem);
			if (rf.delete()) {
				if (debug)
					System.err.println("Deleted cxf generated " + rem);
			} else
				if (debug)
					System.err.println("Couldn't delete cxf generated " + rem);
		}

		return proc;
	}

	// Locates the endpoint interface in the CXF generated classes, fills the process and generates the beans
	private void fillProcess(zenvizo.process.bpel.Process proc) throws Exception {
		// Generated files are listed from classDir, while the loader below is rooted at ejbDir so
		// that pkgName-qualified names resolve.
		File dir = new File(classDir);
		// The context or defining loader is only used as parent of the loader below, so any loader
		// type is accepted.
		ClassLoader parent = Thread.currentThread().getContextClassLoader();
		if (parent == null)
			parent = ServerGenerator.toURLClassLoader(getClass().getClassLoader());
		URL[] urls = new URL[1];
		urls[0] = new File(ejbDir).toURI().toURL();
		URLClassLoader cl = new URLClassLoader(urls, parent);

		// ObjectFactory is removed at the end of processing
		cleanList.add(new File(classDir, "ObjectFactory.class").getAbsolutePath());

		boolean didit = false;
		Class clazz;
		String service = null;
		if (debug) {
			System.err.println("WSDL2Process:");
			System.err.println("classDir:" + classDir);
		}
		// dir.list() has no defined order, and the scan stops at the first Impl class listed,
		// whether or not a port interface is found in it.
		for (String fn : dir.list()) {
			if (debug && fn.endsWith(".class"))
				System.err.println("\t" + fn);
			// Files of the CXF server starter are only queued for deletion.
			if (fn.endsWith("_Server.class") || fn.endsWith("_Server.java")) {
				cleanList.add(new File(classDir, fn).getAbsolutePath());
				if (debug)
					System.err.println("Will remove " + fn);

			} else if (fn.endsWith("Impl.class")) {
				if (debug)
					System.err.println("\t\tfound : " + fn);
				// Example: GreeterImpl.class gives base GreeterImpl, which is loaded as
				// pkgName.GreeterImpl.
				String base = fn.substring(0, fn.lastIndexOf("."));
				clazz = cl.loadClass(pkgName + "." + base);
				Class[] intf = clazz.getInterfaces();
				if (intf == null) {
					if (debug)
						System.err.println("\tNo interfaces for " + fn);
					break;
				}
				// implementation and interfaces are deleted at the end of processing
				cleanList.add(new File(classDir, fn).getAbsolutePath());
				if (debug)
					System.err.println("Will delete " + fn);
				// Only the paths are queued here; the files stay on disk until generateServer has
				// finished generating.
				cleanList.add(new File(classDir, base + ".java").getAbsolutePath());
				if (debug)
					System.err.println("Will delete " + fn);

				// Locate the interface - the implementation must have the web service annotation
				for (int i = 0; i < intf.length; i++) {
					if (debug)
						System.err.println("\tCheck intf " + intf[i].getName() + " / " + clazz.getName());
					// remove interface
					base = intf[i].getName();
					// Strips the package, so a.b.Greeter becomes Greeter, the name of its files in
					// classDir.
					base = base.substring(base.lastIndexOf('.') + 1);
					cleanList.add(new File(classDir, base + ".class").getAbsolutePath());
					if (debug)
						System.err.println("Will remove intf " + base);
					cleanList.add(new File(classDir, base + ".java").getAbsolutePath());

					base = clazz.getName();
					base = base.substring(base.lastIndexOf('.') + 1);
					if (debug)
						System.err.println("Will remove impl " + base);
					cleanList.add(new File(classDir, base + ".class").getAbsolutePath());
					cleanList.add(new File(classDir, base + ".java").getAbsolutePath());

					WebService ws = (WebService) clazz.getAnnotation(WebService.class);
					if (debug)
						System.err.println("\tWebService annotation " + ws);
					if (ws == null)
						continue;

					portInterface = intf[i];
					// The service name handed to the inherited fillProcess comes from the
					// implementation's annotation.
					service = ws.serviceName();
					if (debug)
						System.err.println("OK intf " + portInterface.getName() + " service " + service);
					break;
				}
				// Without a port interface didit stays false, and the method returns after
				// logging, so no beans are generated.
				if (portInterface == null)
					break;

				fillProcess(proc, portInterface, service, "SOAP_CXF");
				didit = true;
				break;
			}
		}
		if (!didit) {
			System.err.println("WSDL2Process couldn't find endpoint interface in " + classDir);
			return;
		}

		// we can now process the beans
		ArrayList<String> beans = generateBeans(dir, portInterface, cl);

		// sources that are not generated beans are removed with their classes
		for (String fn : dir.list()) {
			// beans holds absolute paths built from the same directory, so the contains test
			// matches. Example: if Order.java was rewritten as a bean and Greeter_Service.java was
			// not, then Greeter_Service.java and Greeter_Service.class are queued; package-info
			// sources are kept.
			if (fn.endsWith(".java")) {
				String an = new File(dir, fn).getAbsolutePath();
				if (!beans.contains(an)) {
					int dot = an.lastIndexOf('.');
					String base = an.substring(0, dot);
					if (base.endsWith("package-info"))
						// kept
						continue;

					if (debug)
						System.err.println("Will remove non-bean " + base);
					cleanList.add(an);
					cleanList.add(base + ".class");
				}
			}
		}
	}

	// Collects bean sources from the return and parameter types of every method declared on the
	// port interface, then compiles them in the order they were generated; the returned absolute
	// source paths are what fillProcess keeps from deletion.
	private ArrayList<String> generateBeans(File dir, Class intf, URLClassLoader cl) throws Exception {

		ArrayList<String> beans = new ArrayList<String>();
		Method[] mts = intf.getDeclaredMethods();
		for (Method m : mts) {
			Class rt = m.getReturnType();
			generateSource(dir, rt, beans);

			Class[] pt = m.getParameterTypes();
			for (Class one : pt)
				generateSource(dir, one, beans);
		}
		if (debug)
			System.err.println("Generate beans " + beans);
		compile(beans);
		return beans;
	}

	// Generates the source of a web service interface declaring the methods of the given class.
	private void generateNewIntf(File dir, Class c, ArrayList<String> beans) throws Exception {
		String cn = c.getName();
		int dot = cn.lastIndexOf('.');
		String pkg = cn.substring(0, dot);
		cn = cn.substring(dot + 1);

		File jf = new File(dir, cn + ".java");
		beans.add(jf.getAbsolutePath());

		StringBuilder sb = new StringBuilder("package ");
		sb.append(pkg).append(";").append(NL).append(NL);
		sb.append("import javax.jws.WebService;").append(NL).append(NL);
		sb.append("@WebService").append(NL);
		sb.append("public interface ").append(cn).append(" {").append(NL);

		Method[] mts = c.getDeclaredMethods();
		for (Method m : mts) {
			Class rt = m.getReturnType();
			String ret = "void";
			if (!rt.equals(Void.class))
				ret = rt.getName();
			sb.append("\tpublic ").append(ret).append(" ");
			sb.append(m.getName()).append("(");

			Class[] pt = m.getParameterTypes();
			int i = 0;
			for (Class one : pt) {
				if (i > 0)
					sb.append(", ");
				sb.append(one.getName()).append(" p").append(i);
				i++;
			}
			sb.append(")");
			i = 0;
			for (Class e : m.getExceptionTypes()) {
				if (i > 0)
					sb.append(", ");
				else
					sb.append(" throws ");
				sb.append(e.getName());
				i++;
			}
			sb.append(";").append(NL);
		}
		sb.append("}");
		FileContent.setContent(jf, sb.toString(), null);
	}

	// Generate java source for bean
	private void generateSource(File dir, Class c, ArrayList<String> beans) throws Exception {
		// Void, java. and javax. classes and primitives get no bean, and arrays recurse to their
		// element type, so Order[] yields Order.
		if (c.equals(Void.class))
			return;
		if (c.getName().startsWith("java.") || c.getName().startsWith("javax."))
			return;
		if (c.isPrimitive())
			return;
		if (c.isArray()) {
			// the bean is generated for the element type
			generateSource(dir, c.getComponentType(), beans);
			return;
		}

		String cn = c.getName();
		int dot = cn.lastIndexOf('.');
		String pkg = cn.substring(0, dot);
		if (pkg.startsWith("["))
			pkg = pkg.substring(2);
		cn = cn.substring(dot + 1);

		// The source goes into dir under the simple class name, overwriting the CXF source of the
		// same class.
		File jf = new File(dir, cn + ".java");
		// beans doubles as a visited set; the path is added before the body is built, so beans
		// that refer to each other do not recurse forever.
		if (beans.contains(jf.getAbsolutePath()))
			return;

		beans.add(jf.getAbsolutePath());

		StringBuilder sb = new StringBuilder("package ");
		sb.append(pkg).append(';').append(NL);
		sb.append(NL);
		sb.append("public class ").append(cn);
		sb.append(" implements java.io.Serializable {").append(NL);

		// Introspector also reports the class property inherited from Object, which both loops
		// skip.
		BeanInfo bi = Introspector.getBeanInfo(c);
		PropertyDescriptor[] pd = bi.getPropertyDescriptors();
		for (int i = 0; i < pd.length; i++) {
			// only read/write properties are kept
			String name = pd[i].getName();
			// Only properties with both a getter and a setter become fields, and the second loop
			// applies the same filters so each accessor has its field.
			if ("class".equals(name)) continue;
			Method rd = pd[i].getReadMethod();
			if (rd == null) continue;
			Method wr = pd[i].getWriteMethod();
			if (wr == null) continue;
			Class clazz = pd[i].getPropertyType();
			boolean array = false;
			if (clazz.isArray()) {
				clazz = clazz.getComponentType();
				array = true;
			}
			Type t = rd.getGenericReturnType();
			String ptcn = null;
			// A generic getter uses the full type text, for example java.util.List<a.b.Item>; any
			// other getter uses the element class name plus [] for arrays.
			if (t instanceof ParameterizedType) {
				// generic return type
				ptcn = t.toString();
			} else {
				ptcn = clazz.getName();
				if (array) ptcn = ptcn + "[]";
			}
			sb.append("protected ").append(ptcn).append(" ");
			sb.append(name).append(";").append(NL);

			// Recursion happens only for property types in the same package as the bean; for
			// generic types the class type arguments are checked instead.
			if (t instanceof ParameterizedType) {
				for (Type a : ((ParameterizedType) t).getActualTypeArguments()) {
					if (!(a instanceof Class)) continue;
					String an = ((Class) a).getName();
					int ad = an.lastIndexOf('.');
					// Example: bean a.b.Order with a List<a.b.Item> property makes Item a bean,
					// while a List<String> or a.c.Cust property does not.
					if (ad != -1 && pkg.equals(an.substring(0, ad)))
						generateSource(dir, (Class) a, beans);
				}
				continue;
			}
			// A type name without a package, such as int or int[], stops here.
			dot = ptcn.lastIndexOf('.');
			if (dot == -1) continue;
			if (!pkg.equals(ptcn.substring(0, dot))) continue;

			// local bean defining this property
			generateSource(dir, clazz, beans);
		}
		sb.append(NL);

		for (int i = 0; i < pd.length; i++) {
			// only read/write properties are kept
			String name = pd[i].getName();
			if ("class".equals(name)) continue;
			Method rd = pd[i].getReadMethod();
			if (rd == null) continue;
			Method wr = pd[i].getWriteMethod();
			if (wr == null) continue;
			Class clazz = pd[i].getPropertyType();
			boolean array = false;
			if (clazz.isArray()) {
				clazz = clazz.getComponentType();
				array = true;
			}
			Type t = rd.getGenericReturnType();
			String ptcn = null;
			if (t instanceof ParameterizedType) {
				// generic return type
				ptcn = t.toString();
			} else {
				ptcn = clazz.getName();
				if (array) ptcn = ptcn + "[]";
			}
			// Accessors are named get or set followed by GenUtility.toJavaClass of the property
			// name, and they simply return or assign the protected field.
			sb.append("\tpublic ").append(ptcn).append(" get");
			sb.append(GenUtility.toJavaClass(name));
			sb.append("() { return ").append(name).append("; }");
			sb.append(NL);
			sb.append("\tpublic void set").append(GenUtility.toJavaClass(name));
			sb.append("(").append(ptcn).append(" val) { ");
			sb.append(name).append(" = val; }");
			sb.append(NL);
			sb.append(NL);
		}
		sb.append("}").append(NL);
		// FileContent.setContent writes the whole generated source to jf.
		FileContent.setContent(jf, sb.toString(), null);
	}

	// The classpath comes from ServerGenerator.getCompilerClassPath for ejbDir. Files are compiled
	// one at a time in list order; the first failure prints its errors and throws
	// IllegalArgumentException, and later files are not compiled.
	private void compile(ArrayList<String> toCompile) throws Exception {
		String cp = ServerGenerator.getCompilerClassPath(ejbDir + "/", null);
		Javac5 comp = new Javac5();
		comp.setClassPath(cp);
		int sz = toCompile.size();
		for (int i = 0; i < sz; i++) {
			if (debug)
				System.err.println("Compile " + toCompile.get(i));
			if (!comp.compile(toCompile.get(i))) {
				String[] err = comp.getErrors();
				if (err == null) System.err.println("Unknown compilation error on " + toCompile.get(i));
				for (int j = 0; err != null && j < err.length; j++) {
					System.err.println(err[j]);
				}
				System.err.println("ERROR " + toCompile.get(i));
				throw new IllegalArgumentException("compilation failed on " + toCompile.get(i));
			}
		}
	}

	/**
	 * Test purpose only.
	 */
	public static void main(String[] args) throws Exception {

		// Arguments: the WSDL path, an optional process name, and an optional output directory
		// that defaults to gencxf/server.
		WSDL2Process gen = new WSDL2Process();
		gen.setDebug(true);
		gen.setWsdl (args[0]);
		if (args.length > 1)
			gen.setProcess(args[1]);
		if (args.length > 2)
			gen.setDirectory(args[2]);
		else
			gen.setDirectory("gencxf/server");
		gen.setUrl("http://localhost:9999");
		gen.generateServer(null);

	}
}
