/*
 * Generates a process skeleton from a WSDL by running Axis's WSDL2Java in a separate JVM with the
 * current classpath. generateServer then compiles every generated source, rewrites classes that
 * directly implement Serializable as plain beans and compiles them again. fillProcess then loads
 * the classes through a loader over ejbDir to find the port interface and service name. The
 * inherited fillProcess, saveProcessFile and generateProcess build and store the process, and
 * compilation must come first because fillProcess loads the compiled classes.
 */
package zenvizo.port.cxf;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

import zenvizo.convert.JavaXML;
import zenvizo.process.GenUtility;
import zenvizo.tools.Javac5;

/**
 * Process skeleton generation using a WSDL file and using Axis tools.
 */
public class WSDL2ProcessAxis extends WSDL2ProcessBase {
	
	/**
	 * Creates a WSDL2ProcessAxis.
	 */
	public WSDL2ProcessAxis() {
		super();
	}
		
	/**
	 * Generates a process using the WSDL definition.
	 * 
	 * @param  proc the process to fill or null to begin with default values
	 * @return the filled process
	 */
	@Override
	public zenvizo.process.bpel.Process generateServer (zenvizo.process.bpel.Process proc) throws Exception {
		
		// initialize() is called before inherited settings such as ejbDir and pkgName are read
		// below.
		initialize();
		portSubType = "SOAP_AXIS";
		if (proc == null) {
			proc = new zenvizo.process.bpel.Process();
			proc.setName(process);
		}
		
		// generate beans using org.apache.axis.wsdl.WSDL2Java class
		String javaHome = System.getProperty("java.home");
		// Locates the java launcher of the running JVM, trying java first and then java.exe.
		File bin = new File(javaHome, "bin");
		File exe = new File(bin, "java");
		if (!exe.exists()) exe = new File(bin, "java.exe");
		Runtime rt = Runtime.getRuntime();
		
		ArrayList<String> args = new ArrayList<String>();
		args.add(exe.getAbsolutePath());
		args.add("-classpath");
		// The child JVM gets this JVM's classpath, so the Axis classes must be on it.
		args.add(System.getProperty("java.class.path"));
		args.add("org.apache.axis.wsdl.WSDL2Java");
		args.add("--output");
		args.add(ejbDir);
		args.add("--package");
		args.add(pkgName);
		args.add("--server-side");
		if (debug) args.add("--verbose");
		args.add(wsdl);
		
		if (debug) System.err.println("WSDL2ProcessAxis WSDL2Java args " + args);

		String[] cmdarray = args.toArray(new String[args.size()]);
		// The child's standard output is copied to stderr line by line until it closes, and then
		// the exit status is checked; a non-zero status throws IllegalArgumentException.
		Process rtProcess = rt.exec (cmdarray);
		LineNumberReader trace = new LineNumberReader (new InputStreamReader(rtProcess.getInputStream()));
		String line = null;
		while ( (line=trace.readLine()) != null) {
			System.err.println (line);
		}
		trace.close();
		rtProcess.waitFor();
		if (rtProcess.exitValue() != 0) throw new IllegalArgumentException("org.apache.axis.wsdl.WSDL2Java exits with " + rtProcess.exitValue());

		compile();
		fillProcess(proc);
		saveProcessFile( proc );
		generateProcess( proc, directory );
		return proc;
 	}
	
	/**
	 * Scans classDir. Each Impl class may set the port interface and each XService.class sets
	 * service to X, so when several match, the last one listed that qualifies wins. If no port
	 * interface is found, only a message is printed and proc is left unchanged.
	 */
	private void fillProcess (zenvizo.process.bpel.Process proc) throws Exception {
		
		ClassLoader parent = Thread.currentThread().getContextClassLoader();
		if (parent == null)
			parent = ServerGenerator.toURLClassLoader(getClass().getClassLoader());
		URL[] urls = new URL[1];
		urls[0] = new File(ejbDir).toURI().toURL();
		URLClassLoader cl = new URLClassLoader(urls, parent);
		Class clazz = null;
		String service = null;
		File dir = new File (classDir);
		Class portIntf = null;
		// locate the port interface and the service name
		for ( String fn : dir.list() ) {
			if (fn.endsWith("Impl.class")) {
				clazz = cl.loadClass(pkgName+"."+fn.substring(0, fn.lastIndexOf(".")));
				Class[] intf = clazz.getInterfaces();
				if (intf == null) break;

				for (int i=0; i<intf.length; i++) {
					String intfName = intf[i].getName();
					// Example: for a.GreeterImpl, a.GreeterPortType is skipped because its stem
					// a.Greeter equals the implementation name without Impl, and the next
					// interface is taken.
					if (intfName.endsWith("PortType")) {
						// skip the PortType interface named after the implementation
						intfName = intfName.substring(0, intfName.length()-"PortType".length());
						String cn = clazz.getName();
						if (intfName.equals(cn.substring(0, cn.length()-"Impl".length()))) continue;
					}
					if (debug) System.err.println("WSDL2ProcessAxis found interface "+intf[i].getName());
					portIntf = intf[i];
					break; // loop
				}
			
			} else if (fn.endsWith("Service.class")) {
				// Example: GreeterService.class gives service Greeter.
				service = fn.substring(0, fn.length()-"Service.class".length());
			}
		}

		// generate process from detected objects
		if (portIntf != null)
			fillProcess(proc, portIntf, service, portSubType);
		else
			System.err.println("WSDL2ProcessAxis Endpoint interface not found in "+classDir);
	}
	
	// Compiles the generated sources, serializable classes are rewritten as simple beans and compiled again.
	private void compile () throws Exception {
		
		Javac5 comp = new Javac5();
		URLClassLoader cl = ServerGenerator.toURLClassLoader(getClass().getClassLoader());
		StringBuilder cp = new StringBuilder();
		// The classpath lists the parent loader's URLs when that loader is a URLClassLoader, then
		// this class loader's URLs, with file: URLs turned into paths by ServerGenerator.filePath.
		if (cl.getParent() instanceof URLClassLoader) {
			URLClassLoader parent = (URLClassLoader) cl.getParent();
			URL[] urls = parent.getURLs();
			for (int i = 0; i < urls.length; i++) {
				if (i > 0) cp.append (File.pathSeparator);
				if (urls[i].toString().startsWith("file:"))
					cp.append(ServerGenerator.filePath(urls[i]));
				else
					cp.append(urls[i].toString());
			}
		}
		URL[] urls = cl.getURLs();
		for (int i = 0; i < urls.length; i++) {
			cp.append(File.pathSeparator);
			if (urls[i].toString().startsWith("file:"))
				cp.append(ServerGenerator.filePath(urls[i]));
			else
				cp.append(urls[i].toString());
		}
		
		// ejbDir comes last, with forward slashes and a trailing slash.
		cp.append(File.pathSeparator).append (ejbDir.replace(File.separatorChar,'/'));
		cp.append("/");
		comp.setClassPath(cp.toString());
		
		// A fresh loader over ejbDir loads each class right after its first compilation so
		// generateBean can introspect it.
		ClassLoader parent = Thread.currentThread().getContextClassLoader();
		if (parent == null)
			parent = ServerGenerator.toURLClassLoader(getClass().getClassLoader());
		urls = new URL[1];
		urls[0] = new File(ejbDir).toURI().toURL();
		cl = new URLClassLoader(urls, parent);
		Class clazz = null;
		
		File dir = new File (classDir);
		// Each source is compiled, loaded and, when rewritten as a bean, compiled again from the
		// same file.
		for ( String fn : dir.list() ) {
			if (fn.endsWith(".java")) {
				clazz = null;
				StringBuilder sb = new StringBuilder (dir.getAbsolutePath());
				sb.append(File.separatorChar).append(fn);
				compile (comp, sb.toString());
				clazz = cl.loadClass(pkgName+"."+fn.substring(0, fn.lastIndexOf('.')));
				if (generateBean(sb.toString(), clazz)) {
					// succeeded in generating a simple bean - recompile
					compile (comp, sb.toString());
				}
			}
		}
	}
	
	// Compiles one source file, reporting the errors
	private void compile (Javac5 comp, String javaFile) throws Exception {
		// Prints the compiler errors, or a note when there are none, and throws
		// IllegalArgumentException, so generation stops at the first failing file.
		if (debug) System.err.println("\t\tWSDL2ProcessAxis compile "+javaFile);
		if (!comp.compile( javaFile )) {
			String[] err = comp.getErrors();
			if (err == null) System.err.println ("Unknown compilation error on "+javaFile);
			else for (int j=0; err != null && j<err.length; j++) System.err.println(err[j]);
			throw new IllegalArgumentException ("WSDL2ProcessAxis compilation failed on "+javaFile);
		}	
	}
	
	/**
	 * Only interfaces the class declares directly are checked, so Serializable inherited from a
	 * superclass does not count; any other class returns false with its file untouched.
	 */
	private boolean generateBean (String javaFile, Class bc) throws Exception {
		// only classes implementing Serializable are rewritten as beans
		boolean doit = false;
		Class[] intf = bc.getInterfaces();
		if (intf != null && intf.length > 0) {
			for (Class one : intf) {
				if (Serializable.class.equals(one)) {
					doit = true; break;
				}
			}
		}
		if (!doit) return false;
		
		if (debug) System.err.println ("WSDL2ProcessAxis generateBean "+bc.getName()+" java "+javaFile);
		// Unlike the CXF path, every property except class becomes a private field with a getter
		// and setter, including read-only ones, typed with the property type's Class.getName.
		BeanInfo bi = Introspector.getBeanInfo(bc);
		PropertyDescriptor[] pd = bi.getPropertyDescriptors();
		// FileWriter truncates the original source, which the bean replaces; fields are printed at
		// once, while accessors are buffered in sb and printed after them.
		PrintWriter out = new PrintWriter(new FileWriter(javaFile));
		out.println ("package " + pkgName + ";");
		out.println();
		String bcn = bc.getName(); 
		out.println ("public class " + bcn.substring(bcn.lastIndexOf('.')+1)+" implements java.io.Serializable {");
		String NL = System.getProperty("line.separator");
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<pd.length; i++) {
			String name = pd[i].getName();
			if ("class".equals(name)) continue;
			Class clazz = pd[i].getPropertyType();
			out.println ("private " + clazz.getName()+ " "+name+";");
			sb.append("\tpublic ").append(clazz.getName()).append(" get");
			sb.append(GenUtility.toJavaClass(name));
			sb.append("() { return ").append(name).append("; }").append(NL);	
			sb.append("\tpublic void set").append(GenUtility.toJavaClass(name));
			sb.append("(").append(clazz.getName()).append(" val) { ");
			sb.append(name).append(" = val; }").append(NL).append(NL);		
		}
		out.println();
		out.print (sb.toString());
		out.println ("}");
		out.close();
		return true;
	}
	
	/*
	 * Test purpose only.
	 */
	public static void main(String[] args) throws Exception {

		// Takes the same arguments as WSDL2Process.main and prints the resulting process converted
		// by JavaXML.
		WSDL2ProcessAxis gen = new WSDL2ProcessAxis();
		gen.setDebug(true);
		gen.setWsdl (args[0]);
		if (args.length > 1)
			gen.setProcess(args[1]);
		if (args.length > 2)
			gen.setDirectory(args[2]);
		else
			gen.setDirectory("gencxf/server");
		zenvizo.process.bpel.Process proc = gen.generateServer(null);
		System.err.println(new JavaXML().convert(proc));
	}
}
