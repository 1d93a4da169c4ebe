/*
 * Turns a WSDL into a packaged web-services client. generate() downloads the WSDL into a work
 * directory named after the ServiceResource and runs AxisWSDL2Java on it. It compiles the sources
 * and records, as port references, the endpoint interfaces of the stub classes that extend the
 * Axis Stub. For each port, createAnnotated() writes an _Annotated interface, and generateHolder()
 * writes bean classes for methods with holder parameters; createMain() then writes a command line
 * client for the first port. Handler flows are added to deploy.wsdd, the Axis Admin tool turns it
 * into client-config.wsdd, and the directory, with service-resource.xml, is jarred and deleted;
 * the debug and compatibility fields are shared by these steps.
 */
package zenvizo.tools;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.rpc.holders.Holder;

import zenvizo.connector.DelegateCon;
import zenvizo.connector.cci.XmlIndexedRecord;
import zenvizo.connector.cci.XmlNode;
import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLExtractor;
import zenvizo.convert.XMLFormatter;
import zenvizo.convert.XMLJava;
import zenvizo.server.ClassLoaderFactory;
import zenvizo.server.deploy.Handler;
import zenvizo.server.deploy.InitParam;
import zenvizo.server.deploy.PortComponentRef;
import zenvizo.server.deploy.ServiceRef;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.ServiceResource;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileUtility;
import zenvizo.util.JarUtility;
import zenvizo.util.ReflectUtility;
import zenvizo.util.URLParser;
import zenvizo.util.URLUtility;

/**
 * Generates a web-services client JAR starting from a wsdl file.
 * <br>The wsdl is run through AxisWSDL2Java, the generated classes are compiled, an annotated interface
 * (and holder beans when needed) is written for each port, a command line Main class is generated,
 * handlers of the ServiceRef are added to deploy.wsdd, the client-config.wsdd is produced with the Axis Admin tool,
 * and everything is packed in a JAR together with a service-resource.xml describing the ServiceResource.
 */
@zenvizo.util.ClassVersion (date={"29/03/2010","09/06/2010","03/09/2010","30/11/2010","16/02/2012","27/08/2013","31/03/2015","26/05/2016"},
				reason={
						"The primitive return types in holders was fixed, better test to find the public interface line",
						"The fill method of the *Bean wrapers had bad indexes for the holder values assignement",
						"client-config.wsdd is find in ${user.dir} and if not found in ${zenvizo.home}/3rd/JavaServiceWrapper/bin",
						"generateHolder() for type object array ex : [LrecherceadrCli.CIntervenant; was not managed",
						"createAnnotated() the filter for method annotations throws java.rmi.RemoteException; so methods which throw other exceptions were skipped.",
						"correction : do not use 'new ZenvizoServer' to retreive the http port from the configuration, use XMLJava convert from config file instead",
						"When generating the interface, trim and replace were made but without setting the result to the same variable, so they weren't really made",
						"createAnnotated() last fix changed the MethodReturnName and also the return of functions which made the new generated proxy not compatible with ancient processes, "
						+ "messages not found, as message names are based on return types and MethodReturnName. Changes were therefore undone, but the use of ret and retOrig allows to fix back the "
						+ "MethodReturnName to avoid having : DossierPatient[]Result. This needs a fix on the ProcessBuilder side to detect how to generate the names of the messages, old fashion, or new fashion. "
						+ "Added ClassVeersion on generated interface with the generator version as reason. "
						+ "Added compatibility :  0 <12/2015 >0 after, which can also be set with the system property zenvizo.wsclient.compat"
				}
)
public class WebsvcsCliGen {
	
	// When true, the steps trace paths, tool arguments, parsed tokens and generated lines on
	// System.err; it is set through setDebug and read by every generation method.
	boolean debug;
	// Selects how createAnnotated names method results: 0 builds the MethodReturnName from the
	// original return text, brackets included, any other value from the return type with brackets
	// dropped. It is also written into the generated ClassVersion reason, and generate()
	// overwrites it at the start of each call.
	int compatibility;
	
	// Builds the client JAR for sr in path and fills sr as it goes: its name when missing, its
	// service locator class and its ServiceRef (WSDL file name, service interface, port
	// references). Callers can therefore serialize sr afterwards, as main() does. Any failure of
	// the Axis generation, of a compile step other than Main, or of the client-config lookup
	// propagates as an exception.
	public void generate(ServiceResource sr, String path, boolean generate) throws java.lang.Exception {
		
		// An explicit compatibility above zero wins; otherwise the zenvizo.wsclient.compat system
		// property is parsed, and an unparsable value leaves 0. Example: field 0 and property 1
		// give 1, while field 2 ignores the property.
		String cs=System.getProperty("zenvizo.wsclient.compat");
		int compat=compatibility>0?compatibility:0;
		if (cs!=null && compatibility<=0) try { compat=Integer.parseInt(cs); } catch (Exception st) { }
		setCompatibility(compat);
		
		ServiceRef sref=sr.getServiceRef();
		// A missing ServiceRef is created so that the setters further down have a target.
		if (sref==null) {
			sref=new ServiceRef ();
			sr.setServiceRef(sref);
		}
		
		// path is a base directory (eg : com/dotorg/service)
		if (path.endsWith(java.io.File.separator) || path.endsWith("/"))
			path=path.substring(0,path.length()-1);

		// initialPath keeps the caller's directory, trailing separator stripped, as the place
		// where the JAR is written; path itself becomes the work directory below.
		String initialPath=path;
		
		String wsdlFile=sr.getWsdlUrl();
		// Without a WSDL URL only the generic JAX-RPC service interface is recorded, and nothing
		// is generated or written.
		if (wsdlFile==null) {
			sref.setServiceInterface("javax.xml.rpc.Service");
			return;
		}
		
		// A file: URL base is reduced to its file part; either way path uses forward slashes from
		// here on.
		if (path.startsWith("file:")) {
			URLParser up=new URLParser (path.replace(java.io.File.separatorChar,'/'));
			path=up.getFile();
		}
		else {
			path=path.replace(java.io.File.separatorChar,'/');
		}

		if (debug) System.err.println("PATH "+path+" initial "+initialPath+" wsdl "+wsdlFile);
		
		java.io.File dir=null;
		
		String loc=null;
		java.net.URL pwsdl=null;
		try {
			pwsdl=new java.net.URL(wsdlFile);
			loc=pwsdl.getFile();
		}
		catch (java.net.MalformedURLException x) {
			loc=wsdlFile;
			StringBuffer sb=new StringBuffer ("file:");
			sb.append(wsdlFile.replace(java.io.File.separatorChar,'/'));
			pwsdl=new java.net.URL (sb.toString());
		}
		int slash=loc.lastIndexOf("/");
		if (slash!=-1)
			loc=loc.substring(slash+1);
		
		// The default name is the WSDL file name up to its last dot. A name without a dot is
		// used whole.
		if (sr.getName()==null) {
			int point=loc.lastIndexOf(".");
			String fn=point!=-1 ? loc.substring(0,point) : loc;
			sr.setName(fn);
		}
		
		// The ServiceRef names the local WSDL copy, saved beside the generated sources as
		// name.wsdl.
		sref.setWsdlFile(sr.getName()+".wsdl");
		
		// Create directory path relative to the name of sr
		StringBuffer sb=new StringBuffer (path);
		// The work directory is path/name, e.g. base out and name Adr give out/Adr; it is created
		// here and removed once the JAR is built.
		sb.append('/').append(sr.getName());
		path=sb.toString();
		if (debug) System.err.println("PATH:"+path);
		
		dir=new java.io.File(path.replace('/',java.io.File.separatorChar));
		dir.mkdirs();
		if (debug) System.err.println("Dir:"+dir);
		
		// The WSDL is saved into the work directory, and the returned location is made absolute
		// before AxisWSDL2Java reads it.
		wsdlFile=URLUtility.SaveContent(pwsdl,path,sr.getName()+".wsdl");

		java.io.File wsdf=new java.io.File (wsdlFile);
		if (!wsdf.isAbsolute())
			wsdlFile=wsdf.getAbsolutePath();
		if (debug) System.err.println("wsdlFile:"+wsdlFile+" exists "+new java.io.File (wsdlFile).exists());

                String [] args=null;
                
                try {
			// Sources go into a package formed by the lowercased name plus Cli, e.g. name Adr
			// gives package adrCli.
			args=new String [] {"-o",path.replace('/',java.io.File.separatorChar),"-s",wsdlFile,"-p",sr.getName().toLowerCase()+"Cli"};
			if (debug) { 
				System.err.println("AxisWSDL2Java args:");
				for (String arg : args)
					System.err.print(arg+" ");
				System.err.println();
			}
			AxisWSDL2Java a2j=new AxisWSDL2Java();
			a2j.run(args);
                }
                catch (Exception x) {
				// On failure the work directory is wiped, the WSDL saved again, and generation
				// retried without -p, so the package names come from the WSDL itself. A second
				// failure removes the directory and propagates the exception.
				x.printStackTrace();
                	FileUtility.RemoveDirectory(dir);
                	dir.mkdirs();
            		wsdlFile=URLUtility.SaveContent(pwsdl,path,sr.getName()+".wsdl");
            		if (!wsdf.isAbsolute())
            			wsdlFile=wsdf.getAbsolutePath();
                	args=new String [] {"-o",path.replace('/',java.io.File.separatorChar),"-s",wsdlFile};
                	try {
						AxisWSDL2Java a2j=new AxisWSDL2Java();
						if (debug) { 
							System.err.println("AxisWSDL2Java args:");
							for (String arg : args)
								System.err.print(arg+" ");
							System.err.println();
						}
						a2j.run(args);
                	}
	                catch (Exception xx) {
	                	xx.printStackTrace();
	                	FileUtility.RemoveDirectory(dir);
	                	throw xx;
	                }
                }
		
		// This listing drives compilation; the directory is listed again after compiling so that
		// the new .class files are seen.
		List files=FileUtility.GetFileListFromDir(dir,false);

		if (debug) System.err.println("Files "+files);

		String annotated=null;
		ArrayList ports=new ArrayList ();
		
		//
		// Step 1 : Compile all java classes
		//
		Javac5 comp=new Javac5 ();

		java.net.URLClassLoader cl=(java.net.URLClassLoader) getClass().getClassLoader();
		java.net.URL [] urls=cl.getURLs();
		
		StringBuffer cp=new StringBuffer ();
			// The compile classpath is this class loader's URLs plus the output directory, a
			// "file:" URL as its decoded path. It needs a URLClassLoader, otherwise the cast fails.
			for (int i=0; i<urls.length; i++) {
				cp.append(java.io.File.pathSeparator);
				String tmp=urls[i].toString();
				if (tmp.startsWith("file:")) {
					// The URI conversion decodes escapes such as %20; if it fails, only the
					// five-character file: prefix is cut off.
					try { tmp=new java.io.File(urls[i].toURI()).getPath(); }
					catch (Exception x) { tmp=tmp.substring(5); }
				}
				cp.append(tmp);
			}
			cp.append(java.io.File.pathSeparator).append(path);
			comp.setClassPath(cp.toString());

		String deploy=null;
		
		// startCl is the index just past path and its separator, so fn.substring(startCl) is the
		// path relative to the work directory, i.e. the class name in slash form.
		int startCl=(path.length()+1);
		for (java.util.Iterator it=files.iterator(); it.hasNext(); ) {
			java.io.File f=(java.io.File) it.next();
			String fn=f.getPath();
			if (debug) System.err.println("File:"+f.getPath());

			if (fn.endsWith(".java")) {

				// A compile error aborts generation with the compiler messages, except in a file
				// named Main.java, whose errors are only printed.
				if (!comp.compile(fn)) {
					sb=new StringBuffer ();
					String [] errs=comp.getErrors();
					for (int i=0; errs!=null && i<errs.length; i++) {
						sb.append(errs[i]);
						sb.append(System.getProperty("line.separator"));
					}
					if (!f.getName().equals("Main.java"))
						throw new IllegalArgumentException (sb.toString());
					else {
                        System.err.println(sb.toString());
                    }
				}

				// From the Axis locator source, the service interface is the name before Locator
				// and the locator class is the name before .java. Example:
				// adrCli/AdrServiceLocator.java gives adrCli.AdrService and
				// adrCli.AdrServiceLocator.
				if (fn.endsWith("Locator.java")) {
					fn=fn.replace(java.io.File.separatorChar,'/');
					int point=fn.lastIndexOf(".");
					int intf=fn.indexOf("Locator.java");
					sref.setServiceInterface(fn.substring(startCl,intf).replace('/','.'));
					sr.setServiceLocatorClass(fn.substring(startCl,point).replace('/','.'));
				}
				
			}
			else if (fn.endsWith(java.io.File.separator+"deploy.wsdd")) {
                // The deploy.wsdd emitted by AxisWSDL2Java is remembered for the handler insertion
                // and for the Admin tool.
                deploy=fn;
                deploy=deploy.replace('/',java.io.File.separatorChar);
			}
		}
		
		//
		// Step 2 : Search ports (stubs extending the Axis Stub)
		//

		urls=new java.net.URL[1];
		// A child loader over the work directory loads the freshly compiled classes, with this
		// class's loader as parent; the trailing slash makes URLClassLoader treat the URL as a
		// directory.
		urls[0]=new java.net.URL ("file:"+path.replace(java.io.File.separatorChar,'/')+"/");
		if (debug) System.err.println(urls[0]);
		ClassLoader loader = new java.net.URLClassLoader(urls, cl);
                                                                                                     
		files=FileUtility.GetFileListFromDir(dir,false);
		for (java.util.Iterator it=files.iterator(); it.hasNext(); ) {
			java.io.File f=(java.io.File) it.next();
			String fn=f.getPath();
			if (debug) System.err.println("File:"+f.getPath());
			PortComponentRef pr=null;
                
                	// Only top-level classes are inspected; file names containing $ belong to
                	// nested or anonymous classes.
                	if (fn.endsWith(".class") && fn.indexOf("$")==-1) {
				
				// Generate class name
				int pos=fn.lastIndexOf(".");
				// The class name is the file path relative to the work directory, without its
				// extension, with separators turned into dots.
				String cn=fn.substring(path.length()+1,pos);
				cn=cn.replace(java.io.File.separatorChar,'.');

				try {
					Class ac=loader.loadClass(cn);
					Class sup=ac.getSuperclass();
					// A port is a class whose direct superclass is the Axis Stub. Its first
					// interface whose name does not start with java, so java.* and javax.* are
					// both skipped, becomes the endpoint interface, and only that one is taken.
					if (sup!=null && sup.getName().equals("org.apache.axis.client.Stub")) {
						Class [] impl=ac.getInterfaces();
						for (int j=0; impl!=null && j<impl.length; j++) {
							if (impl[j].getName().startsWith("java"))
								continue;
							pr=new PortComponentRef ();
							pr.setServiceEndpointInterface(impl[j].getName());
							pos=cn.lastIndexOf(".");
							// The link is the simple class name minus its last four characters,
							// e.g. AdrSoapStub gives AdrSoap.
							pr.setPortComponentLink(cn.substring(pos+1,cn.length()-4));
							ports.add(pr);
							break;
						}
					}
				}
				catch (Exception cx) {
					// A class that fails to load is reported and skipped, so one bad class does
					// not stop the search for ports.
					System.err.println(cx);
				}

			}
		}

		if (debug) System.err.println("PORTS:"+ports);
            
		// Generate the annotated interface (and holder beans) for each port
		int sz=ports.size();
		for (int i=0; i<sz; i++) {
			PortComponentRef pr=(PortComponentRef) ports.get(i);
            
			// createAnnotated returns the holder bean sources first and the annotated interface
			// last, so each bean is compiled before the interface that names it; any compile error
			// here aborts.
			List toCompile=createAnnotated(pr.getServiceEndpointInterface(),dir.getPath());
			for (int j=0; j<toCompile.size(); j++) {
				annotated=(String) toCompile.get(j);
				if (!comp.compile(annotated)) {
					sb=new StringBuffer ();
					String [] errs=comp.getErrors();
					for (int k=0; k<errs.length; k++) {
						sb.append(errs[k]);
						sb.append(System.getProperty("line.separator"));
					}
					throw new IllegalArgumentException (sb.toString());
				}
			}
		}
		
		// If only one portcomponentref, this is not a compound web service, unselect link
		PortComponentRef [] pcr=(PortComponentRef []) ports.toArray(new PortComponentRef [0]);
		if (pcr!=null && pcr.length==1)
			pcr[0].setPortComponentLink(null);
		sref.setPortComponentRef(pcr);

		// Handlers declared on the ServiceRef are injected into deploy.wsdd. For each operation
		// child of a service element, and each matching handler, a requestFlow and a responseFlow
		// holding one JAXRPCHandler are appended to that service element.
		if (sref.getHandler()!=null){

            Handler [] hand=sref.getHandler();
			
			if (debug) System.err.println("DEPLOY:"+deploy);
			byte [] dpl=zenvizo.util.FileContent.getContent(deploy);
			XMLExtractor extr=new XMLExtractor ();
			XmlIndexedRecord rec=DelegateCon.createXMLIndexedRecord();
			extr.extract(dpl,rec,null);
        	if (debug) System.err.println("REC-NAME"+rec.getRecordName());
			Iterator nodeIt=rec.iterator();
			while (nodeIt.hasNext()) {
				XmlNode node1=(XmlNode) nodeIt.next();
				if (!"service".equals(node1.getName()))
					continue;
				XmlIndexedRecord rec2=(XmlIndexedRecord) node1.getValue();
				Iterator operIt=rec2.iterator();
				while (operIt.hasNext()) {
					XmlNode node2=(XmlNode) operIt.next();
					if (!"operation".equals(node2.getName()))
						continue;
					for (int i=0; i<hand.length; i++) {
						// A handler with a port name applies only to the service element whose
						// name attribute equals it; a handler without one applies to every
						// service.
						if (hand[i].getPortName()!=null && !hand[i].getPortName().equals(node1.getAttribute("name")))
							continue;
						String [] where={"requestFlow","responseFlow"};
						for (int j=0; j<where.length; j++) {
							XmlNode rfn=rec2.add();
							rfn.setName(where[j]);
							XmlIndexedRecord rfr=DelegateCon.createXMLIndexedRecord();
							rfn.setValue(rfr);
							XmlNode han=rfr.add();
							han.setName("handler");
							XmlIndexedRecord har=DelegateCon.createXMLIndexedRecord();
							han.setValue(har);
							// The Axis JAXRPCHandler wraps the JAX-RPC handler named by the
							// className parameter, and each InitParam becomes a further parameter
							// of it.
							han.setAttribute("type","java:org.apache.axis.handlers.JAXRPCHandler");
							XmlNode p=har.add();
							p.setName("parameter");
							p.setAttribute("name","scope");
							p.setAttribute("value","request");
							p=har.add();
							p.setName("parameter");
							p.setAttribute("name","className");
							p.setAttribute("value",hand[i].getHandlerClass());
							if (hand[i].getInitParam()!=null) {
								InitParam [] ip=hand[i].getInitParam();
								for (int k=0; k<ip.length; k++) {
									p=har.add();
									p.setName("parameter");
									p.setAttribute("name",ip[k].getParamName());
									p.setAttribute("value",ip[k].getParamValue());
								}
							}
						}
					}
				}
			}
			XMLFormatter format=new XMLFormatter ();
			java.util.Properties prop=new java.util.Properties ();
			prop.put("allow-java-encodings","true");
			// The edited record is formatted back to XML and written over deploy.wsdd before the
			// Admin tool reads it.
			String newDpl=(String) format.format(rec,prop,null);
			zenvizo.util.FileUtility.WriteFile(deploy,newDpl);
			
		}
		
		
		//
		// Step 3 : Generate the Main java class
		//
		try {
			// A failure while writing or compiling Main is printed but does not stop the JAR from
			// being built.
			String main=createMain(sr,dir.getPath());
			if (!comp.compile(main)) {
				sb=new StringBuffer ();
				String [] errs=comp.getErrors();
				for (int j=0; j<errs.length; j++) {
					sb.append(errs[j]);
					sb.append(System.getProperty("line.separator"));
				}
			}
			
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}

		// Create new jar
		
		urls=new java.net.URL[1];
		urls[0]=new java.net.URL ("file:"+path.replace(java.io.File.separatorChar,'/')+"/");
		java.net.URLClassLoader newcl=
			new java.net.URLClassLoader(urls, cl);
            
		// The Axis Admin tool runs with a loader that sees the generated classes and writes
		// client-config.wsdd into the working directory. The user.dir file is used first,
		// otherwise the copy under zenvizo.home.
		Thread.currentThread().setContextClassLoader(newcl);
		
		if (debug) System.err.println("Deploy "+deploy);

		String [] pars={"client",deploy};
		org.apache.axis.utils.Admin.main(pars);
		sb=new StringBuffer (System.getProperty("user.dir"));
		sb.append(java.io.File.separatorChar).append("client-config.wsdd");
		java.io.File clic=new java.io.File (sb.toString());		
		// When neither location holds the file, generation aborts, and the message names the last
		// path tried.
		if (!clic.exists()) {
			sb=new StringBuffer (System.getProperty("zenvizo.home"));
			sb.append(java.io.File.separatorChar).append("3rd");
			sb.append(java.io.File.separatorChar).append("JavaServiceWrapper");
			sb.append(java.io.File.separatorChar).append("bin");
			sb.append(java.io.File.separatorChar).append("client-config.wsdd");			
			clic=new java.io.File (sb.toString());
		}
		if (!clic.exists()) {
			throw new IllegalArgumentException ("Error while generating file "+sb.toString()+" ("+clic.getAbsolutePath()+") : wsdd not found");
		}
		if (debug) System.err.println(">>> client-config.wsdd found in "+clic.getAbsolutePath()+" - copied in "+path);
		// The client-config.wsdd found is copied into the work directory so it ends up in the JAR,
		// and then the original is deleted.
		FileUtility.CopyFile(clic.getPath(),path);
		try { 
			clic.delete();
		}
		catch (Exception ex) {
		}
                
		java.io.File meta=new java.io.File (path.replace('/',java.io.File.separatorChar)+java.io.File.separator+"META-INF");
		meta.mkdir();
		// Save ServiceResource in xml file
		JavaXML conv=new JavaXML ();
		// service-resource.xml is written in ISO-8859-1 without class comments; it records sr with
		// everything set by the steps above.
		conv.setFormat("allow-java-encodings=false");
		conv.setFormat("class-comments=false");
		conv.setFormat("encoding=ISO-8859-1");
		
		String content=(String) conv.convert(sr);
		String srfile=dir.getAbsolutePath()+java.io.File.separator+"service-resource.xml";
		FileUtility.WriteFile(srfile,content);
		
		// The JAR, name.jar in the caller's directory, is built from the listed files with the
		// work directory as base, e.g. out and Adr give out/Adr.jar; the work directory is then
		// removed.
		files=FileUtility.listFiles(path);
		String jn=sr.getName();
		if (!jn.endsWith(".jar"))
			jn+=".jar";
		if (!initialPath.endsWith(java.io.File.separator))
			initialPath=initialPath+java.io.File.separator;
		jn=initialPath+jn;
		if (debug) System.err.println("CreateJar("+jn+","+files+","+path+")");
		JarUtility.CreateJar(jn,files,path);
		FileUtility.RemoveDirectory(dir);
	}

	// Writes Main.java into the package of the first port's endpoint interface and returns its
	// path, so at least one port must be set. The generated program parses options, builds the
	// service URL, calls the method chosen by -m with arguments from -aN, and saves returned
	// attachments as files.
	String createMain(ServiceResource sr, String path) throws Exception {
		if (debug) {
			System.err.println("CREAT-MAIN "+sr+" "+path);
			System.err.println("WsdlUrl    :<"+sr.getWsdlUrl()+">");
		}
		String sepi      =sr.getServiceRef().getPortComponentRef()[0].getServiceEndpointInterface();
		if (debug) System.err.println("sepi    :<"+sepi+">");
		// wsdl is the last path segment of the WSDL URL; it is used unchanged both at the end of
		// the default service URL and in the locator getter name.
		zenvizo.util.URLParser up0=new zenvizo.util.URLParser (sr.getWsdlUrl());
		String wsdl=up0.getFile();
		int slash=wsdl.lastIndexOf('/');
		if (slash!=-1)
			wsdl=wsdl.substring(slash+1);
			
		if (path.startsWith("file:")) {
			zenvizo.util.URLParser up=new zenvizo.util.URLParser (path.replace(java.io.File.separatorChar,'/'));
			path=up.getFile();
		}
                
		path=path.replace('/',java.io.File.separatorChar);
                
	    // Split the endpoint interface name into its package (directory) and its simple name
		java.util.StringTokenizer st=new java.util.StringTokenizer (sepi,".");
		// parts is the index of the last token. Example: adrCli.sub.AdrPort gives pck adrCli.sub,
		// web AdrPort and Main.java under path/adrCli/sub/.
		int parts=st.countTokens()-1;
		String web=null;
		StringBuilder sbPck=new StringBuilder ();
		StringBuilder sb=new StringBuilder (path);
		if (!path.endsWith(java.io.File.separator))
			sb.append(java.io.File.separatorChar);
        int i=0;
		while (st.hasMoreTokens()) {
			String tok=st.nextToken();
			if (i==parts) {
				web=tok;
				break;
			}
			sb.append(tok).append(java.io.File.separatorChar);
			if (i>0)
				sbPck.append(".");
			sbPck.append(tok);
            i++;
		}
		
		String pck=sbPck.toString();
		String main=sb.toString()+"Main.java";
		new java.io.File (sb.toString()).mkdirs();
		if (debug) System.err.println("MAIN "+main+" pack "+pck+" web "+web+" path "+path);
		
		java.io.File baseDir=new java.io.File (path);
		// The endpoint interface is loaded through a new loader over the work directory, parented
		// on the current context loader, or on this class's loader when there is none.
		ClassLoader cl=Thread.currentThread().getContextClassLoader();
		if (cl==null)
			cl=getClass().getClassLoader();
		
		java.net.URL [] urls=new java.net.URL [1];
		urls[0]=baseDir.toURL();
		if (debug) System.err.println("URL "+urls[0]);
		cl=new java.net.URLClassLoader(urls,cl);
		
		Class remote=cl.loadClass(sepi);
		if (debug) System.err.println("Remote "+remote);
		
		Method [] meth=remote.getDeclaredMethods();
		
		java.io.PrintWriter out=new java.io.PrintWriter (new java.io.FileWriter (main));
		
		
		
		out.println("package "+pck+";");
		out.println();
		out.println("import java.net.URL;");
		out.println("import java.io.File;");
		out.println("import java.io.FileOutputStream;");
		out.println("import java.util.HashMap;");
		out.println("import java.util.StringTokenizer;");
		out.println();
		out.println("import org.apache.axis.client.Stub;");
		out.println("import org.apache.axis.attachments.AttachmentPart;");
		out.println();
		out.println("import javax.activation.DataSource;");
		out.println("import javax.activation.FileDataSource;");
		out.println("import javax.activation.DataHandler;");
		out.println();
		out.println();
		out.println("\t\t/*");
		out.println("\t\t * If you want tu use https, remember to set up your truststore (and keystore if needed)");
		out.println("\t\t * ie, you can set up system properties like this :");
		out.println("\t\t *");
		out.println("\t\t * 1) Server certificate must be in your truststore (if it uses self-sign certificates for exemple)");
		out.println("\t\t *");
		out.println("\t\t * -Djavax.net.ssl.trustStore=my_truststore_file");
		out.println("\t\t * -Djavax.net.ssl.trustStorePassword=my_truststore_password");
		out.println("\t\t *");
		out.println("\t\t *");
		out.println("\t\t * 2) In addition, if server requires authClient, you must provide your own certificate :");
		out.println("\t\t *");
		out.println("\t\t * -Djavax.net.ssl.keyStore=my_keystore_file");
		out.println("\t\t * -Djavax.net.ssl.keyStorePassword=my_keystore_password");
		out.println("\t\t *");
		out.println("\t\t */");
		out.println("public class Main {");
		out.println();
		out.println("\tpublic final static void main(String args[]) throws Exception {");
		out.println();
		out.println("\t\tString proto=\"http\";");
		out.println("\t\tString host=\"localhost\";");
		// The default port in Main is the HTTP port of the Tomcat configuration in
		// ${zenvizo.base}/conf/server.xml; any failure reading it keeps 8080.
		int httpPort=8080;
		try {
			XMLJava conv=new zenvizo.convert.XMLJava ();
	    	ZenvizoServer jbsrv=(ZenvizoServer) conv.convert(zenvizo.util.FileContent.getContent(zenvizo.util.StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}server.xml")),new zenvizo.server.deploy.runtime.ZenvizoServer ());
	    	httpPort=jbsrv.getTomcatConfig().getHttpPort();
		} catch (Throwable th) { }
		if (debug) System.err.println("httpPort="+httpPort);
		out.println("\t\tint port="+httpPort+";");
		out.println("\t\tint timeout=0;");
		out.println("\t\tString fileAttached=null;");
		out.println("\t\tString user=null;");
		out.println("\t\tString password=null;");
		out.println("\t\tString method=null;");
		out.println("\t\tString wsurl=null;");
		out.println("\t\tHashMap<Integer,String> param = new HashMap<Integer,String>();");
		out.println();
		out.println("\t\tif (args.length==0) {");
		out.println("\t\t\tusage();");
		out.println("\t\t\treturn;");
		out.println("\t\t}");
		out.println("\t\t// Read options from command line ======================================");
		out.println("\t\tfor (int i=0; i<args.length; i++) {");
		out.println("\t\t\tif (\"-h\".equals(args[i]) && i<args.length-1)");
		out.println("\t\t\t\thost=args[++i];");
		out.println("\t\t\telse if (\"-proto\".equals(args[i]) && i<args.length-1)");
		out.println("\t\t\t\tproto=args[++i];");
		out.println("\t\t\telse if (\"-port\".equals(args[i]) && i<args.length-1)");
		out.println("\t\t\t\tport=Integer.parseInt(args[++i]);");
		out.println("\t\t\telse if (\"-timeout\".equals(args[i]) && i<args.length-1)");
		out.println("\t\t\t\ttimeout=Integer.parseInt(args[++i]);");
		out.println("\t\t\telse if (\"-f\".equals(args[i]) && i<args.length-1)");
		out.println("\t\t\t\tfileAttached=args[++i];");
		out.println("\t\t\telse if (\"-u\".equals(args[i]) && i<args.length-1)");
		out.println("\t\t\t\tuser=args[++i];");
		out.println("\t\t\telse if (\"-p\".equals(args[i]) && i<args.length-1)");
		out.println("\t\t\t\tpassword=args[++i];");
		out.println("\t\t\telse if (\"-m\".equals(args[i]) && i<args.length-1)");
		out.println("\t\t\t\tmethod=args[++i];");
		out.println("\t\t\telse if (\"-url\".equals(args[i]) && i<args.length-1)");
		out.println("\t\t\t\twsurl=args[++i];");
		out.println("\t\t\telse if (args[i].startsWith(\"-a\") && i<args.length-1) {");
		// In the generated code, -aN stores its value under key N-1, so -a1 fills p0 and -a2 fills
		// p1.
		out.println("\t\t\t\tint n=Integer.parseInt(args[i].substring(2))-1;");
		out.println("\t\t\t\tparam.put(n,args[++i]);");
		out.println("\t\t\t}");
		out.println("\t\t\telse if (\"-?\".equals(args[i])) {");
		out.println("\t\t\t\tusage();");
		out.println("\t\t\t\treturn;");
		out.println("\t\t\t}");
		out.println("\t\t}");
		out.println();
		out.println("\t\t// Instanciate new ServiceLocator ======================================");
		out.println("\t\t"+web+"ServiceLocator srv = new "+web+"ServiceLocator();");
		out.println();
		out.println("\t\t// Build URL to target Axis protocol, host name and port");
		out.println("\t\tURL url;");
		out.println("\t\tif (wsurl==null)");
		out.println("\t\t\turl = new URL(proto+\"://\"+host+\":\"+port+\"/axis/services/"+wsdl+"\");");
		out.println("\t\telse");
		out.println("\t\t\turl = new URL(wsurl);");
		out.println();
		out.println("\t\t// Instanciate new WebService ======================================");
		out.println("\t\t"+web+" websvc = srv.get"+wsdl+"(url);");
		out.println();
		out.println("\t\t// Use Axis stub for authentication and Attachments");
		out.println("\t\tStub stub=(Stub) websvc;");
		out.println();
		out.println("\t\tif (timeout>0)");
		out.println("\t\t\tstub.setTimeout(timeout);");
		out.println();
		out.println("\t\t// Authentication (if needed)");
		out.println("\t\tif (user!=null) {");
		out.println("\t\t\tstub.setUsername(user);");
		out.println("\t\t\tstub.setPassword(password);");
		out.println("\t\t}");
		out.println();
		out.println("\t\t// Send a file as an attachment to EJB ======================================");
		out.println("\t\tif (fileAttached!=null) {");
		// In the generated code, # and , both separate attachment files; each existing regular
		// file is added to the stub as an attachment whose name header is the file name.
		out.println("\t\t\tfileAttached=fileAttached.replace('#',',');");
		out.println("\t\t\tStringTokenizer st=new StringTokenizer(fileAttached,\",\");");
		out.println("\t\t\twhile (st.hasMoreTokens()) {");
		out.println("\t\t\t\tString f=st.nextToken();");
		out.println("\t\t\t\tFile file=new File(f);");
		out.println("\t\t\t\tSystem.out.println(\"Reading attachment file \"+f+\" : \"+file.getAbsolutePath());");
		out.println("\t\t\t\tif (file.exists() && file.isFile()) {");
		out.println("\t\t\t\t\tFileDataSource fds=new FileDataSource(file);");
		out.println("\t\t\t\t\tDataHandler dh=new DataHandler(fds);");
		out.println("\t\t\t\t\tAttachmentPart ap=new AttachmentPart(dh);");
		out.println("\t\t\t\t\tap.setMimeHeader(\"name\",file.getName());");
		out.println("\t\t\t\t\tstub.addAttachment(ap);");
		out.println("\t\t\t\t\tSystem.out.println(\"File \"+file.getName()+\" sent as attachment\");");
		out.println("\t\t\t\t}");
		out.println("\t\t\t}");
		out.println("\t\t}");
		out.println();
		out.println("\t\t// Invoke one method declared in EJB : ======================================");
		int dot=0;
		// Methods with these names are left out of both the dispatch in main and the usage text.
		String [] processMethod={"deploy","undeploy","hasTimers","isStartable","setSuspend","replay","changeState","setTimers","getTimers"};
		for (int mi=0; mi<meth.length; mi++) {
			if (debug) System.err.println("meth["+mi+"]="+meth[mi].getName());
			boolean found=false;
			for (int j=0; j<processMethod.length; j++) {
				if (processMethod[j].equals(meth[mi].getName())) {
					found=true;
					break;
				}
			}
			if (found) {
				if (debug) System.err.println("\tmethod "+meth[mi].getName()+" skipped...");
				continue;
			}
			out.println("\t\tif (\""+meth[mi].getName()+"\".equals(method)) {");
			Class [] par=meth[mi].getParameterTypes();
			for (int j=0; j<par.length; j++) {
				// Each parameter pN is built from the string under key N: primitives through a
				// parse call, or charAt(0) for char; Object through a Character of the first
				// character; other types through a String constructor. Types in java.lang or in
				// the interface's package are written by their simple names.
				if (!par[j].isArray()) {
					String s=par[j].getName();
					if (s.startsWith("java.lang."))
						s=s.substring(10);
					dot=s.lastIndexOf('.');
					if (dot!=-1) {
						String beg=s.substring(0,dot);
						String end=s.substring(dot+1);
						if (beg.equals(pck))
							s=end;
					}
					out.print("\t\t\t"+s+" p"+j+" = ");
					if (par[j].isPrimitive()) {
						if ("char".equals(par[j].getName()))
						    out.println("param.get("+j+").charAt(0);");
						else
							out.println(getPrimitive(par[j].getName())+"(param.get("+j+"));");
					}
					else {
						if ("java.lang.Object".equals(par[j].getName())) {
						    out.println("new Character(param.get("+j+").charAt(0));");
						}
						else 
						    out.println("new "+s+"(param.get("+j+"));");
					}	
				}
				else {
					String s=par[j].getComponentType().getName();
					if (s.startsWith("java.lang."))
						s=s.substring(10);
					dot=s.lastIndexOf('.');
					if (dot!=-1) {
						String beg=s.substring(0,dot);
						String end=s.substring(dot+1);
						if (beg.equals(pck))
							s=end;
					}
					out.print("\t\t\t"+s+" [] p"+j+" = ("+s+" []) ");
					out.println("param.get("+j+");");
				}
			}
			out.println();
			// The result type keeps its array brackets after its component name is shortened, e.g.
			// adrCli.Item[] with pck adrCli becomes Item [].
			String r=null;
			if (!meth[mi].getReturnType().isArray())
				r=meth[mi].getReturnType().getName();
			else
				r=meth[mi].getReturnType().getComponentType().getName();
			if (r.startsWith("java.lang."))
				r=r.substring(10);
			dot=r.lastIndexOf('.');
			if (dot!=-1) {
				String beg=r.substring(0,dot);
				String end=r.substring(dot+1);
				if (beg.equals(pck))
					r=end;
			}
			if (meth[mi].getReturnType().isArray())
				r+=" []";
			// Void methods get no ret variable and no Return line in the output.
			if (!"void".equals(r))
				out.print("\t\t\t"+r+" ret = ");
			else
				out.print("\t\t\t");
			out.print("websvc."+meth[mi].getName()+"(");
			for (int j=0; j<par.length; j++) {
				if (j>0)
					out.print(", ");
				out.print("p"+j);
			}
			out.println(");");
			out.println();
			out.println("\t\t\tSystem.out.println(\"Method "+meth[mi].getName()+" executed\");");
			for (int j=0; j<par.length; j++) {
				out.println("\t\t\tSystem.out.println(\"\\tParam "+(j+1)+" = \"+param.get("+j+"));");
			}
			if (!"void".equals(r))
				out.println("\t\t\tSystem.out.println(\"Return = \"+ret);");
			out.println("\t\t}");
		}
		out.println();
		out.println("\t\t// Read attachments from EJB ======================================");
		out.println("\t\tObject [] attachments=stub.getAttachments();");
		out.println("\t\tif (attachments!=null) {");
		out.println("\t\t\t// Save each attachment in a File");
		out.println("\t\t\tfor (int i=0; i<attachments.length; i++) {");
		out.println("\t\t\t\tAttachmentPart ap=(AttachmentPart)attachments[i];");
		out.println("\t\t\t\tDataSource ds=ap.getDataHandler().getDataSource();");
		out.println("\t\t\t\tbyte [] buff=zenvizo.util.FileContent.getContent(ds.getInputStream());");
		out.println("\t\t\t\tString fileName=ap.getFirstMimeHeader(\"name\");");
		out.println("\t\t\t\tif (fileName!=null) {");
		out.println("\t\t\t\t\t// Keep only the base name : attachments are saved in the current directory");
		// In the generated code, backslashes become slashes before File.getName, so a Windows path
		// sent by the server also yields its base name. Empty, . and .. names fall back to the
		// attachment file name, then to output_attachment_file_N.txt with N counting from 1.
		out.println("\t\t\t\t\tfileName=new File(fileName.replace('\\\\','/')).getName();");
		out.println("\t\t\t\t\tif (fileName.length()==0 || \".\".equals(fileName) || \"..\".equals(fileName))");
		out.println("\t\t\t\t\t\tfileName=null;");
		out.println("\t\t\t\t}");
		out.println("\t\t\t\tif (fileName==null)");
		out.println("\t\t\t\t\tfileName=ap.getAttachmentFile();");
		out.println("\t\t\t\tif (fileName==null)");
		out.println("\t\t\t\t\tfileName=\"output_attachment_file_\"+(i+1)+\".txt\";");
		out.println("\t\t\t\tFileOutputStream fos=new FileOutputStream(fileName);");
		out.println("\t\t\t\tfos.write(buff);");
		out.println("\t\t\t\tfos.close();");
		out.println("\t\t\t\tSystem.out.println(\"Attachment file \"+fileName+\" (\"+ap.getContentType()+\") saved\");");	
		out.println("\t\t\t}");
		out.println("\t\t}");
		out.println("\t}");
		out.println();
		out.println("\tprivate static void usage() {");
		out.println("\t\tSystem.err.println(\"usage: Main -m method [-a1 arg1 [-a2 arg2]][-proto protocol][-h host][-port port][-url URL][-timeout timeout][-u user][-p password][-f file[,file]]\");");
		// The usage text lists each dispatched method with its return and parameter types,
		// shortening only java.lang names.
		for (int mi=0; mi<meth.length; mi++) {
			if (debug) System.err.println("meth["+mi+"] (2) ="+meth[mi].getName());
			boolean found=false;
			for (int j=0; j<processMethod.length; j++) {
				if (processMethod[j].equals(meth[mi].getName())) {
					found=true;
					break;
				}
			}
			if (found) {
				if (debug) System.err.println("\tmethod "+meth[mi].getName()+" skipped...");
				continue;
			}
			out.print("\t\tSystem.err.println(\"\\t-> ");
			String r=meth[mi].getReturnType().getName();
			if (r.startsWith("java.lang."))
				r=r.substring(10);
			if (!"void".equals(r))
				out.print(r+" ");
			out.print(meth[mi].getName()+" (");
			Class [] par=meth[mi].getParameterTypes();
			for (int j=0; j<par.length; j++) {
				String s=par[j].getName();
				if (s.startsWith("java.lang."))
					s=s.substring(10);
				if (j>0)
					out.print(", ");
				out.print(s);
			}
			out.println(")\");");
		}
		out.println("\t}");
		out.println("}");
		
		out.close(); 
		
		return main;

	}
	
	// Maps a primitive type name to the parse method that the generated Main applies to its string
	// argument, e.g. int gives Integer.parseInt; char is handled by the caller, and any other name
	// is returned unchanged.
	private String getPrimitive(String c) {
		if (debug) System.err.println("c="+c);
		if ("int".equals(c)) {
			return "Integer.parseInt";
		}
		if ("boolean".equals(c)) {
			return "Boolean.parseBoolean";
		}
		if ("short".equals(c)) {
			return "Short.parseShort";
		}
		if ("long".equals(c)) {
			return "Long.parseLong";
		}
		if ("float".equals(c)) {
			return "Float.parseFloat";
		}
		if ("double".equals(c)) {
			return "Double.parseDouble";
		}
		if ("byte".equals(c)) {
			return "Byte.parseByte";
		}
		return c;
	}
	
	// Reads the endpoint interface's generated source line by line and writes intf_Annotated.java
	// beside it, with MethodReturnName and MethodParameterNames annotations on each method.
	// Parameter names come from the source text and parameter classes from the compiled interface.
	// The class is loaded through a context loader that this method installs and sets back at the
	// end. Returns the holder bean sources followed by the annotated interface path.
	List createAnnotated(String intf,String path) throws Exception {
		if (debug) System.err.println("CREAT-ANNO intf:<"+intf+"> path:<"+path+">");

		ArrayList toCompile=new ArrayList ();

		if (path.startsWith("file:")) {
			zenvizo.util.URLParser up=new zenvizo.util.URLParser (path.replace(java.io.File.separatorChar,'/'));
			path=up.getFile();
		}

		// Path must finish with separator char
		if (!path.endsWith(java.io.File.separator))
			path=path+java.io.File.separatorChar;

		ClassLoader initialCl=Thread.currentThread().getContextClassLoader();
		ClassLoader cl=initialCl;
		if (cl==null)
			cl=getClass().getClassLoader();

		java.net.URL [] urls=new java.net.URL [1];

		// The three-argument URL constructor builds a file URL from path; the trailing separator
		// added above makes the loader read it as a directory.
		urls[0]=new java.net.URL ("file",null,path.replace(java.io.File.separatorChar,'/'));
		cl=new java.net.URLClassLoader(urls,cl);

		Thread.currentThread().setContextClassLoader(cl);
		Class dmc=cl.loadClass(intf);
		Method [] dmt=dmc.getDeclaredMethods();

		path=path.replace('/',java.io.File.separatorChar);
		StringBuilder sb=new StringBuilder (path);
		sb.append(intf.replace('.',java.io.File.separatorChar));
		String ano=sb.toString()+"_Annotated.java";
		if (debug) System.err.println("ANNO "+ano);

		java.io.PrintWriter out=new java.io.PrintWriter (new java.io.FileWriter (ano));
		String fn=sb.toString()+".java";
		java.io.LineNumberReader in=new java.io.LineNumberReader (new java.io.FileReader (fn));
		String line=null;
		int pkg=intf.lastIndexOf(".");
		out.println("package "+intf.substring(0,pkg)+";");
		out.println();
		out.println("import zenvizo.util.MethodParameterNames;");
		out.println("import zenvizo.util.MethodReturnName;");
		printGeneratorVersion (out);
		out.println();
		boolean hasHolders=false;
		boolean intfLinePrinted=false;
		while ((line=in.readLine())!=null) {
			if (debug) System.err.println("line [ "+line+" ]");
			// Only the first line containing both public and interface is replaced by the new
			// declaration. Other lines are emitted only when they mention
			// java.rmi.RemoteException; the rest of the source is dropped.
			if (!intfLinePrinted && line.indexOf("public")!=-1 && line.indexOf("interface")!=-1) {
				out.println("public interface "+intf.substring(pkg+1)+"_Annotated {");
				intfLinePrinted=true;
				continue;
			}
			// A method line is recognised by java.rmi.RemoteException, and the whole declaration,
			// starting with public, is expected on that one line.
			if (line.indexOf("java.rmi.RemoteException")!=-1) {
				hasHolders=false;
				line=line.trim();
				if (debug) System.err.println("\tprocessing [ "+line+" ]");
				String initialLine=line;
				// Parse return type , method name and parameters (name holders and input params)
				int par=line.indexOf("(");
				// start is the text between public and the parenthesis, and retEnd is its last
				// blank, so retOrig is everything before the method name, brackets included.
				// Example: public pkg.Item[] find(String name) gives retOrig pkg.Item[], ret
				// pkg.Item and met find.
				String start=line.substring("public".length(),par);
				
				start=start.trim();
				int retEnd=0;
				for (int i=start.length()-1; i>=0; i--) {
					char c=start.charAt(i);
					if (c==' ' || c=='\t') {
						retEnd=i;
						break;
					}
				}
				String retOrig=start.substring(0,retEnd);
				retOrig=retOrig.trim();
				start=start.replace ('[',' ');
				start=start.replace (']',' ');
				StringTokenizer st=new StringTokenizer (start);
				String ret=st.nextToken();
				String met=st.nextToken();
				if (debug) System.err.println("\tretOrig ["+retOrig+"] ret [ "+ret+" ] met ["+met+"]");
				// line becomes the parameter list between the parentheses, e.g. java.lang.String
				// name, javax.xml.rpc.holders.IntHolder count.
				line=line.substring(par+1);
				par=line.indexOf(")");
				line=line.substring(0,par);
				line=line.trim();
				
				int nhold=0;
				List holders=new ArrayList ();
				if (line.length()>0) {
					// Tokens alternate type and name, so ntok/2 is the parameter count used to
					// pick the right overload. Parameter classes assignable to the JAX-RPC Holder
					// are collected, and when there is any, the method's return type is put first
					// in the list.
					st=new StringTokenizer (line,"\t ,");
					int ntok=st.countTokens();
					
					for (int i=0; i<dmt.length; i++) {
						if (dmt[i].getName().equals(met)) {
							Class [] pt=dmt[i].getParameterTypes();
							if (pt.length==(ntok/2)) {
								if (debug) System.err.println("\tMet "+met+" dmt "+dmt[i].getName()+" npar "+pt.length+" "+ntok);
								Class hold=Holder.class;
								if (debug) System.err.println("Computing holders for "+line);
								for (int j=0; j<pt.length; j++) {
									if (debug) System.err.println("\t"+pt[j].getName()+" isHolder "+(hold.isAssignableFrom(pt[j])));
									if (hold.isAssignableFrom(pt[j])) {
										holders.add(pt[j]);
										nhold++;
									}
								}
								if (nhold>0)
									holders.add(0,dmt[i].getReturnType());
								break;
							}
						}
					}
					// A method with holders returns a bean named after it in the interface
					// package, e.g. find in adrCli gives adrCli.FindBean.
					if (nhold>0) {
						ret=intf.substring(0,pkg)+"."+Character.toUpperCase(met.charAt(0))+met.substring(1)+"Bean";
						hasHolders=true;
					}
					if (debug) System.err.println("Holders "+holders+" ret "+ret+" retOrig "+retOrig);
				}
				
				// With holders, retOrig becomes the bean too, so every mode then yields
				// FindBeanResult.
				if (hasHolders) retOrig=ret;
				// Modes differ only for arrays: with pkg.Item[], compatibility 0 gives
				// Item[]Result and any other value gives ItemResult. Primitive or unqualified
				// returns use the method name in both modes, e.g. findResult.
				if (compatibility==0) {
					if (!ret.equals("void")) {
						int dot=retOrig.lastIndexOf(".");
						if (!ReflectUtility.isPrimitive(ret) && dot!=-1)
							out.println("\t@MethodReturnName(\""+retOrig.substring(dot+1)+"Result\")");
						else
							out.println("\t@MethodReturnName(\""+met+"Result\")");
					}
				}
				else if (!ret.equals("void")) {
					int dot=ret.lastIndexOf(".");
						
					if (!ReflectUtility.isPrimitive(ret) && dot!=-1)
						out.println("\t@MethodReturnName(\""+ret.substring(dot+1)+"Result\")");
					else
						out.println("\t@MethodReturnName(\""+met+"Result\")");
					}
				
	
				
				// Only the odd tokens, the names, are printed, separated by blanks, and the last
				// nhold are replaced. Example: String a, IntHolder b with one holder gives
				// @MethodParameterNames("a ?").
				if (line.length()>0) {
					out.print("\t@MethodParameterNames(\"");
					st=new StringTokenizer (line,"\t ,");
					int ntok=st.countTokens();
					if (debug) System.err.println("LINE ["+line+"] nhold "+nhold);
					for (int i=0; i<ntok; i++) {
						String tok=st.nextToken();
						if (i%2!=0) {
							if ((i/2)>0)
								out.print(" ");
							// Holder parameters (the last ones) have no name
							if (i>=ntok-(nhold*2))
								tok="?";
							out.print(tok);
						}
					}
					out.println("\")");
				}
				
				// Every mode keeps the original return type (including arrays or the bean), the one
				// the stub returns; only the result name above depends on the compatibility.
				out.print("\tpublic "+retOrig+" "+met+"(");
				// The signature is rebuilt from the tokens as type and name pairs joined by
				// commas. The text after the closing parenthesis, the throws clause and semicolon,
				// is copied unchanged.
				if (line.length()>0) {
					st=new StringTokenizer (line,"\t ,");
					int ntok=st.countTokens();
					for (int i=0; i<ntok; i++) {
						if (i%2>0)
							out.print(" ");
						else if (i>0)
							out.print(", ");
						String tok=st.nextToken();
						out.print(tok);
					}
				}
				par=initialLine.indexOf(")");
				out.println(") "+initialLine.substring(par+1));
				out.println();
				if (nhold>0) {
					// The bean source is generated from the bare parameter list and queued so that
					// it is compiled before the interface.
					toCompile.add(generateHolder(ret,path,holders,line));
				}
			}
		}
		if (hasHolders)
			out.println("public final static boolean hasHolders=true;");
		out.println("}");
		out.close();

		if (debug) System.err.println("CREATED-ANNO "+ano+" initialCL "+initialCl);

		Thread.currentThread().setContextClassLoader(initialCl);

		if (debug) ClassLoaderFactory.printClassPath("INITIAL",initialCl);

		toCompile.add(ano);
		return toCompile;
	}
	
	
	// Writes the bean that carries a holder method's results. It has a retValue field for the
	// return value, unless void, plus one field per holder named after its parameter, each with a
	// setter and getter, and a fill(ret, args) method that copies the return value and each
	// holder's value out of the call arguments. holders must start with the return type followed
	// by the holder classes, as createAnnotated builds it; returns the source path.
	String generateHolder(String bean, String path, List holders, String pars) throws Exception {
		path=path.replace('/',java.io.File.separatorChar);
		StringBuilder sb=new StringBuilder (path);
		if (!path.endsWith(java.io.File.separator))
			sb.append(java.io.File.separatorChar);
		sb.append(bean.replace('.',java.io.File.separatorChar));
		String ano=sb.toString()+".java";
		if (debug) System.err.println("GENERATE HOLDER "+bean+" out "+ano+" pars "+pars+" holders "+holders);
		java.io.PrintWriter out=new java.io.PrintWriter (new java.io.FileWriter (ano));
		int pkg=bean.lastIndexOf(".");
		ArrayList names=new ArrayList ();
		names.add("retValue");
		StringTokenizer st=new StringTokenizer (pars,"\t ,");
		int ntok=st.countTokens();
		int nhold=holders.size()-1;
		List positions=new ArrayList ();
		// names gets the last nhold parameter names, matching holders by order; positions gets the
		// argument index of each parameter whose type ends in Holder. Example: String a, IntHolder
		// b gives names retValue, b and positions 1.
		for (int i=0; i<ntok; i++) {
			String tok=st.nextToken();
			if (i>=ntok-(nhold*2)) {
				if (i%2>0)
					names.add(tok);
			}
			if (i%2==0 && tok.endsWith("Holder")) {
				positions.add(Integer.valueOf(i/2));
			}
		}
		out.println("package "+bean.substring(0,pkg)+";");
		out.println();
		out.println("public class "+bean.substring(pkg+1)+" implements java.io.Serializable, zenvizo.tools.AxisMultipartBean {");
		// A holder's field type is the type of its value field, e.g. IntHolder gives int. Arrays
		// are written with [] after the component name, because Class.getName of an array is not
		// valid source.
		for (int i=0; i<holders.size(); i++) {
			Class fc=(Class) holders.get(i);
			if (i>0)
				fc=fc.getDeclaredField("value").getType();
			if (debug) System.err.println("\t"+fc);
			if ("void".equals(fc.getName()))
				continue;
			if (fc.isArray())
				out.println(fc.getComponentType().getName()+"[] "+names.get(i)+";");
			else
				out.println(fc.getName()+" "+names.get(i)+";");
		}
		for (int i=0; i<holders.size(); i++) {
			out.println();
			String name=(String) names.get(i);
			Class fc=(Class) holders.get(i);
			if (i>0)
				fc=fc.getDeclaredField("value").getType();
			if ("void".equals(fc.getName()))
				continue;
			String cn=null;
			if (fc.isArray())
				cn=fc.getComponentType().getName()+"[]";
			else
				cn=fc.getName();
			out.println("\tpublic void set"+Character.toUpperCase(name.charAt(0))+name.substring(1)+"("+cn+" val) { "+name+"=val; }");
			out.println("\tpublic "+cn+" get"+Character.toUpperCase(name.charAt(0))+name.substring(1)+"() { return "+name+"; }");
		}
		out.println();
		out.println("\tpublic void fill(Object ret, Object [] args) {");
        for (int i=0; i<holders.size(); i++) {
        	String name=(String) names.get(i);
			Class fc=(Class) holders.get(i);
			if (debug) System.err.println("\tfill "+i+" class "+fc.getName());
			String cn=null;
			if (fc.isArray())
				cn=fc.getComponentType().getName()+"[]";
			else
				cn=fc.getName();
			// Index 0 is the return value: objects are cast and primitives unboxed from their
			// wrapper, so ret must hold the wrapper of the declared type.
			if (i==0) {
				if (!"void".equals(fc.getName())) {
					if (!fc.isPrimitive())
						out.println("\t\tsetRetValue(("+cn+") ret);");
					else {
						if (int.class.equals(fc))
							out.println("\t\tsetRetValue(((Integer) ret).intValue());");
						else if (boolean.class.equals(fc))
							out.println("\t\tsetRetValue(((Boolean) ret).booleanValue());");
						else if (char.class.equals(fc))
							out.println("\t\tsetRetValue(((Character) ret).charValue());");
						else if (byte.class.equals(fc))
							out.println("\t\tsetRetValue(((Byte) ret).byteValue());");
						else if (short.class.equals(fc))
							out.println("\t\tsetRetValue(((Short) ret).shortValue());");
						else if (long.class.equals(fc))
							out.println("\t\tsetRetValue(((Long) ret).longValue());");
						else if (float.class.equals(fc))
							out.println("\t\tsetRetValue(((Float) ret).floatValue());");
						else if (double.class.equals(fc))
							out.println("\t\tsetRetValue(((Double) ret).doubleValue());");
					}
				}
			}
			else {
				// Every other entry reads the value field of the holder at its argument position,
				// e.g. ((javax.xml.rpc.holders.IntHolder) args[1]).value.
				out.println("\t\tset"+Character.toUpperCase(name.charAt(0))+name.substring(1)+"((("+cn+") args["+positions.get(i-1)+"]).value);");
				if (debug) System.err.println("\t\tset"+Character.toUpperCase(name.charAt(0))+name.substring(1)+"((("+cn+") args["+positions.get(i-1)+"]).value);");
			}
		}
		out.println("\t}");
		out.println("}");
		out.close();
		return ano;
	}
	
	public void setDebug(boolean b) {
		debug=b;
	}
	
	// Values above zero also take precedence over the system property in generate().
	public void setCompatibility(int which) {
		compatibility = which;
	}
	
	// Emits a ClassVersion annotation for the generated interface. Its date is today's, and its
	// reason joins this class's date at the last reason's index, the reason count and the
	// compatibility. When the annotation is absent at run time, the reason is 0 and the
	// compatibility. Example: eight reasons and compatibility 1 give the eighth date, then : 8
	// compatibility=1.
	private void printGeneratorVersion(PrintWriter out)
	{
		out.println("import zenvizo.util.ClassVersion;");
		out.println();
		out.println("@ClassVersion(");
		out.println("\tdate={");
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		String now = sdf.format(new Date());
		
		out.println("\t\t\""+now+"\"");
		out.println("\t},");
		out.println("\treason={");
		String version = "0 compatibility="+compatibility;
		
		ClassVersion cv = this.getClass().getAnnotation(ClassVersion.class);
		if(cv != null)
		{
			String reason[] = cv.reason();
			if(reason != null && reason.length>0)
			{
				version = cv.date()[reason.length-1] + " : " + Integer.toString(reason.length) + " compatibility="+compatibility;
			}
		}
		out.println("\t\t\""+ version + "\"");
		out.println("\t}");
		out.println(")");
		
	}
	
	
	// Command line entry. Its arguments are the WSDL URL, the output directory (default .) and the
	// name; without a name argument, a fixed default name is used. It enables debug, generates the
	// JAR and prints sr as XML.
	public static void main(String [] args) throws java.lang.Exception {

		ServiceResource sr=new ServiceResource ();
		if (args.length>0)
			sr.setWsdlUrl(args[0]);

		sr.setName("recherceadr");
		
		String path=".";
			
		if (args.length>1)
			path=args[1];
		if (args.length>2)
			sr.setName(args[2]);

		ServiceRef sref=new ServiceRef ();
		sr.setServiceRef(sref);

		WebsvcsCliGen gen=new WebsvcsCliGen ();
		gen.setDebug(true);
		gen.generate(sr,path,true);
		JavaXML conv=new JavaXML ();
		System.err.println(conv.convert(sr));

	}
}
