/*
 * Deploys the stateless session beans of an enterprise application as Axis web services and
 * records each deployment so it can be skipped or undone later. For each EJB jar that has Axis
 * service locations and has changed since it was last recorded, it sets a class loader over the
 * jar and then generates Java proxy sources for the beans and their handlers. It compiles them
 * against that loader's URLs and runs the Axis Java2WSDL and WSDL2Java tools to produce a WSDL
 * file and the deploy and undeploy WSDD files. It then rewrites the deploy WSDD, puts a client jar
 * into the Axis web application, reloads Axis through the Tomcat manager and submits the WSDD
 * through AdminClient. Deployed services are collected in deployedWS and written by updateConf to
 * conf/websvcs.undeploy as tab-separated lines of key, time, EJB name and location, which
 * needsDeployment, undeployMissing and undeployAll read back. The Axis URLs, JNDI URL and admin
 * user are instance state and must be set before deploy is called.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;

import zenvizo.connector.DelegateCon;
import zenvizo.connector.cci.MessageRecordBuilder;
import zenvizo.connector.cci.XmlElement;
import zenvizo.connector.cci.XmlMappedRecord;
import zenvizo.connector.cci.XmlNode;
import zenvizo.convert.XMLExtractor;
import zenvizo.convert.XMLFormatter;
import zenvizo.im.manager.IdentityEJB;
import zenvizo.server.deploy.Bean;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.EjbJar;
import zenvizo.server.deploy.Handler;
import zenvizo.server.deploy.Jar;
import zenvizo.server.deploy.PortComponent;
import zenvizo.server.deploy.Session;
import zenvizo.server.deploy.WebserviceDescription;
import zenvizo.server.deploy.Webservices;
import zenvizo.server.deploy.runtime.EnterpriseApplication;
import zenvizo.server.deploy.runtime.ZenvizoEa;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.server.deploy.runtime.RtEjb;
import zenvizo.server.deploy.runtime.RtEjbJar;
import zenvizo.server.deploy.runtime.RtServiceRef;
import zenvizo.server.deploy.runtime.ServiceResource;
import zenvizo.util.ClassVersion;
import zenvizo.util.ClientJar;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.JarUtility;
import zenvizo.util.URLParser;

import org.apache.axis.client.AdminClient;
import org.apache.catalina.util.ServerInfo;

/**
 * Generate proxies and use Axis tools in order to deploy web services.
 */
@ClassVersion(date={"15/09/2009", "08/01/2010", "12/09/2013", "23/10/2013", "24/01/2017", "18/03/2022"}, reason={"Support for jim several web services", 
		"updateConf() for each line in websvcs.undeploy I added the whole content of the file which increased exponentially", "add setTimers & getTimers in processMethod[]",
		"Skips deployment for non Axis web services based on rtEjb.getServiceType()",
		"tomcat manager url changed for Tomcat 8", "axisDeploy() : ignore exception if tomcat manager is not deployed"})
public class WebsvcsSrv {
	/**
	 * Set debug to true to print messages on the standard error output.
	 * 
	 * @param val if true prints debug messages.
	 */
	public void setDebug(boolean val) {
		// The field starts as true, so traces go to standard error until this is called with
		// false.
		debug = val;
	}
	
	/**
	 * The directory where Axis is installed.
	 * If not set, the default is System.getProperty("zenvizo.base")+"/axis".
	 * 
	 * @param ax the Axis installation directory.
	 */
	public void setAxis(String ax) {
		if (debug) System.err.println("WebsvcsSrv.setAxis("+ax+")");
		StringBuffer sb=new StringBuffer();
		// A null directory falls back to "<zenvizo.home>/3rd/axis". An absolute directory is used
		// unchanged before the suffix is added.
		if (ax!=null) {
			File af=new File(ax);
			if (!af.isAbsolute()) {
				// A relative Axis directory is resolved under "<zenvizo.home>/3rd/". "3rd" is added
				// only if the path does not already start with it, and "/webapps/axis" is always
				// appended.
				sb.append(System.getProperty("zenvizo.home"));
				sb.append('/');
				if (!ax.startsWith("3rd")) sb.append("3rd/");
			}
			sb.append(ax);
		}
		else sb.append(System.getProperty("zenvizo.home")).append("/3rd/axis");
		// For example "axis-x" gives "<zenvizo.home>/3rd/axis-x/webapps/axis", and "3rd/axis"
		// gives "<zenvizo.home>/3rd/axis/webapps/axis", because the "3rd/" prefix is not doubled.
		sb.append("/webapps/axis");
		// The path is built with '/' and converted to the platform separator, so later code that
		// appends File.separatorChar yields a consistent path.
		axis=sb.toString().replace('/', File.separatorChar);
	}
	/**
	 * The directory where Axis is installed.
	 * 
	 * @return the Axis installation directory.
	 */
	public String getAxis() {
		// The value is cached, so once setAxis or a first call here has filled it, the system
		// properties are no longer read.
		if (axis!=null) {
			if (debug) System.err.println("WebsvcsSrv.getAxis() 1 ="+axis);
			return axis;
		}
		// When setAxis() was never called, the default lies under zenvizo.base and not under
		// zenvizo.home, and it has no "/webapps/axis" suffix.
		StringBuffer sb=new StringBuffer(System.getProperty("zenvizo.base"));
		sb.append("/axis");
		axis=sb.toString().replace('/', File.separatorChar);
		if (debug) System.err.println("WebsvcsSrv.getAxis() 2 ="+axis);
		return axis;
	}
	
	/** 
	 * The URL of the Axis administration service.
	 * 
	 * @param ax the URL to the Axis administration service.
	 */
	public void setAxisAdminUrl(String ax) {
		// There is no default. The value goes straight to AdminClient as the "-l" argument in
		// axisDeploy and undeploy, so it must be set before either runs.
		axisAdminUrl=ax;
	}
	/** 
	 * The URL of the Axis administration service.
	 * 
	 * @return the URL to the Axis administration service.
	 */
	public String getAxisAdminUrl() {
		return axisAdminUrl;
	}
	
	/**
	 * The URL of Axis web services.
	 * If not set, then the default is http://localhost:8080/axis/services/.
	 * 
	 * @param ax the URL to Axis web services.
	 */
	public void setAxisUrl(String ax) {
		if (debug) System.err.println("WebsvcsSrv.setAxisUrl("+ax+")");
		// The value must end with '/', because deploy and generate append the service name
		// directly to it.
		axisUrl=ax;
	}
	/**
	 * The URL of Axis web services.
	 * 
	 * @return the URL to Axis web services.
	 */
	public String getAxisUrl() {
		// The default is stored, so later calls return the same object even if the defaulting rule
		// is never rerun.
		if (axisUrl==null) axisUrl="http://localhost:8080/axis/services/";
		return axisUrl;
	}
	
	/** 
	 * The Zenvizo URL.
	 * 
	 * @param ax the Zenvizo URL.
	 */
	public void setJndiUrl(String ax) {
		// This URL is written as a string literal into every generated handler and EJB proxy, so
		// it must be set before generate runs.
		jndiUrl=ax;
	}
	/** 
	 * The Zenvizo URL.
	 * 
	 * @return the Zenvizo URL.
	 */
	public String getJndiUrl() {
		return jndiUrl;
	}

	/**
	 * The Tomcat/Axis Admin user.
	 * 
	 * @param usr the admin user.
	 * @param pass the admin password.
	 */
	public void setServerAdmin(String usr, String pass) {
		if (debug) System.err.println("WebsvcsSrv.setServerAdmin user="+usr+" pass=****");
		// These credentials are used only for the Tomcat manager reload in axisDeploy.
		adminUser=usr;
		adminPassword=pass;
	}

	/**
	 * The suffix of the generated web service proxy class names.
	 */
	public static final String PROXY_SUFFIX="WebService";

	/**
	 * Deploy all web services in the EJB jars of this enteprise application.
	 * 
	 * @param path, the pathname of the '.ear' or exploded directory of the enterprise application to deploy.
	 * @throws Exception if something failed during the WS deployment.
	 */
	public void deploy(String path) throws Exception {
		// The descriptor may load as a single EnterpriseApplication or as a ZenvizoEa holding
		// several. A single application is wrapped in a new ZenvizoEa, so both forms reach the
		// same deploy method.
		Object o=DeployDescriptor.load(null, path, "zenvizo-ea.xml");
		EnterpriseApplication[] ea=null;
		ZenvizoEa jbea=null;
		if (o instanceof EnterpriseApplication) {
			ea=new EnterpriseApplication[1];
			ea[0]=(EnterpriseApplication) o;
			jbea=new ZenvizoEa();
			jbea.setEnterpriseApplication(ea);
		}
		else if (o instanceof ZenvizoEa) {
			jbea=(ZenvizoEa) o;
			ea=((ZenvizoEa) o).getEnterpriseApplication();
		}
		deploy(jbea);
	}
	
	/**
	 * Deploy all web services in this Zenvizo enterprise application.
	 * 
	 * @param jbea, the Zenvizo enterprise application to deploy.
	 * @throws Exception if something failed during the WS deployment.
	 */
	public void deploy(ZenvizoEa jbea) throws Exception {
		EnterpriseApplication[] ea=jbea.getEnterpriseApplication();
		// A fresh list means every client jar is rebuilt, and Axis reloaded, once in this run,
		// even if an earlier run on this instance already built it.
		createdJars=new ArrayList();
		boolean deployed=false;
		if (ea!=null) {
			if (debug) System.err.println("WebsvcsSrv.deploy ZenvizoEa "+ea.length);
			for(int i=0; i<ea.length; i++) {
				if (deploy(ea[i])) deployed=true;
			}
		}
		// The descriptor is saved only when at least one application changed its descriptors. It
		// is always written under the first application's path.
		if (deployed) DeployDescriptor.saveInMetaInf(ea[0].getPath(), "zenvizo-ea.xml", jbea);
	}
	
	/**
	 * Deploy all web services in the EJB jars of this enteprise application.
	 * 
	 * @param ea the enterprise application to deploy.
	 * @throws Exception if something failed during the WS deployment.
	 */
	public boolean deploy(EnterpriseApplication ea) throws Exception {
		// Clearing the map here means updateConf at the end of this method records only the
		// services of this application.
		deployedWS.clear();
		RtEjbJar[] rtJar=ea.getRtEjbJar();
		if (rtJar==null) return false;
		boolean deployed=false;
		if (debug) System.err.println("WebsvcsSrv.deploy : EnterpriseApplication '"+ea.getApplicationName()+"' contains "+rtJar.length+" jars ");
		for(int i=0; i<rtJar.length; i++) {
			boolean save=false;
			String path=rtJar[i].getName();			
			if (debug) System.err.println("WebsvcsSrv.deploy: JAR "+path);
			if (rtJar[i] instanceof RtEjbJar) {
				// Jars without an Axis service location, or unchanged since the time recorded in
				// websvcs.undeploy, are skipped before the class loader is changed.
				if (!needsDeployment(rtJar[i])) {
					if (debug) System.err.println("  NO WEB-SVC DEPLOYMENT NEEDED for "+path);
					continue;
				}

				// This must run before generate, because generateEjbProxy loads the endpoint
				// interface through the context class loader and compile builds its classpath from
				// that loader's URLs.
				updateClassLoader(rtJar[i]);
				EjbJar ejbJar=(EjbJar) rtJar[i].getJar();
				Webservices web=null;
				// When the runtime jar carries no parsed descriptor, ejb-jar.xml is read from the
				// jar's path.
				if (ejbJar==null) ejbJar=(EjbJar) DeployDescriptor.load(null,path,"ejb-jar.xml");
				try {
					web=(Webservices) DeployDescriptor.load(null,path,"webservices.xml"); 
				}
				catch (Exception x) { /* not obligatory - web=null */ }
				// Starting from an empty descriptor lets generate add a description for each
				// stateless bean that has a service location.
				if (web==null) web=new Webservices();
				// generate returns true when it added a description or an endpoint interface,
				// which marks both descriptors for saving below.
				if (generate(rtJar[i], ejbJar, web)) save=true;
				try {
					RtEjb[] rtEjb=rtJar[i].getRtEjb();
					// A continue inside the try block still runs the finally block, so the context
					// class loader is restored for this jar too.
					if (rtEjb==null) continue;
					if (debug) System.err.println("WebsvcsSrv.deploy: RTJAR "+rtEjb.length+" ejbs ");
					for(int j=0; j<rtEjb.length; j++) {
						// deploy(String, RtEjb, ...) uses this back reference to locate the jar
						// directory that holds the WSDD.
						rtEjb[j].setRtJar(rtJar[i]);
						if (debug) System.err.println("WebsvcsSrv.deploy: RTEJB "+rtEjb[j].getJndiName()+" "+rtEjb[j].getServiceLocation());
						Session ejb=(Session) rtEjb[j].getServerObject();
						// Beans without a service location are skipped. For the others, generate
						// has already stored the Session descriptor as the server object.
						if (rtEjb[j].getServiceLocation()==null || ejb.getServiceEndpoint()==null) continue;
						String url=rtEjb[j].getServiceLocation();
						try {
							URLParser parsed=new URLParser(url);
							url=parsed.getFile();
							int slash=url.lastIndexOf("/");
							url=url.substring(slash+1);
						} catch (Exception x) {	}
						url=getAxisUrl()+url;
						deploy(url, rtEjb[j], ejbJar, web);
					}
					// The descriptors are written back only when generate changed them, and only
					// then does this method report the application as deployed.
					if (save) {
						deployed=true;
						DeployDescriptor.saveInMetaInf(rtJar[i].getName(),"webservices.xml",web);
						DeployDescriptor.saveInMetaInf(rtJar[i].getName(),"ejb-jar.xml",ejbJar);
					}
					// Entries recorded for this jar whose bean has disappeared or lost its service
					// location are undeployed here. This reads websvcs.undeploy before updateConf
					// rewrites it at the end of this method.
					undeployMissing(rtJar[i]);
				}
				finally {
					// The context loader saved by the first updateClassLoader call is restored
					// after each jar, whether the jar deployed normally or threw.
					if (initialClassLoader!=null) Thread.currentThread().setContextClassLoader(initialClassLoader);
				}
			}
		}
		// updateConf runs once, after every jar, so all services of this application get their
		// deployment time in a single rewrite.
		updateConf();
		return deployed;
	}
	
	/**
	 * Deploy only EJBs described in this jar.
	 * 
	 * @param rtJar the jar holding the EJB.
	 * @param ejbJar the EJB descriptors.
	 * @param web the descriptor of web services of this EJB.
	 * @throws Exception if something failed during the WS deployment.
	 * @return true if the ejb-jar.xml or the webservices.xml has been modified.
	 */
	public boolean generate(RtEjbJar rtJar, EjbJar ejbJar, Webservices web) throws Exception {
		// For each runtime bean it finds or creates the port component matching the endpoint
		// interface. It then generates and compiles the handler and EJB proxies, produces the WSDL
		// and WSDD files, and records the WSDL name.
		boolean ret=false;
		String path=rtJar.getName();
		for(int i=0; i<rtJar.getRtEjb().length; i++) {
			ArrayList compilation = new ArrayList();
			RtEjb rtEjb=rtJar.getRtEjb()[i];
			Bean ejb=ejbJar.getEjb(rtEjb.getEjbName());
			// Only stateless session beans that have a service location are exposed. All other
			// beans are left without a server object.
			if (!(ejb instanceof Session) || !((Session) ejb).isStateless() || rtEjb.getServiceLocation()==null) {
				if (debug) System.err.println("WebsvcsSrv.generate skip ejb "+rtEjb.getEjbName());
				continue;
			}
			Session ejb1 = (Session) ejb;
			// The deploy loop later reads this Session back through getServerObject.
			rtEjb.setServerObject(ejb1);
			String url=rtEjb.getServiceLocation();
			try {
				URLParser parsed=new URLParser(url);
				url=parsed.getFile();
				int slash=url.lastIndexOf("/");
				url=url.substring(slash+1);
			} catch (Exception x) {	}
			url=getAxisUrl()+url;
			
			WebserviceDescription wd=null;
			PortComponent pc=null;
			
			String intf=ejb1.getServiceEndpoint();
			if (intf!=null) {
				WebserviceDescription[] allwd=web.getWebserviceDescription();
				if (allwd!=null) {
					// The labelled break stops at the first port component, across all
					// descriptions, whose endpoint interface equals the bean's.
					find:
					for(int j=0; j<allwd.length; j++) {
						PortComponent[] allpc=allwd[j].getPortComponent();
						if (allpc==null) continue;
						for(int k=0; k<allpc.length; k++) {
							if (intf.equals(allpc[k].getServiceEndpointInterface())) {
								pc=allpc[k];
								wd=allwd[j];
								break find;
							}
						}
					}
				}
			}
			if (pc==null) {
				// When no endpoint interface is declared, the remote interface is preferred over
				// the local one and is written into the bean descriptor. This is why the returned
				// true also causes ejb-jar.xml to be saved.
				if (intf==null) {
					if (ejb1.getRemote()!=null) {
						intf=ejb1.getRemote();
					}
					else intf=ejb1.getLocal();
					ejb1.setServiceEndpoint(intf);
				}
				pc=new PortComponent();
				pc.setServiceEndpointInterface(intf);
				// The port component and the description are named after the simple interface
				// name, for example "a.b.Calc" becomes "Calc". That name also names the WSDL and
				// WSDD files.
				String pcname=intf;
				int point=intf.lastIndexOf(".");
				if (point>0) pcname=intf.substring(point+1);
				pc.setPortComponentName(pcname);
				pc.setServiceImplBean(ejb1.getEjbClass());
				wd=new WebserviceDescription();
				wd.setWebserviceDescriptionName(pcname);
				PortComponent[] allpc=new PortComponent[1];
				allpc[0]=pc;
				wd.setPortComponent(allpc);
				web.addWebserviceDescription(wd);
				ret=true;
			}
			// Handler proxies go into the compile list before the EJB proxy, so compile handles
			// them first.
			Handler[] handlers=pc.getHandler();
			if (handlers!=null) {
				for(int j=0; j<handlers.length; j++) {
					compilation.add(generateHandlerProxy(ejb1, path, handlers[j], rtEjb.getJndiName()));
				}
			}
			String ejbProxy=generateEjbProxy(ejb1.getServiceEndpoint(), ejb1.getHome(), path, rtEjb.getJndiName());
			compilation.add(ejbProxy);
			// Compiling must come before generateWsdd, because Java2WSDL there introspects the
			// compiled proxy class named by the endpoint interface plus PROXY_SUFFIX.
			compile(compilation);
			String sw=generateWsdd(ejb1, rtEjb, intf, path, url, pc);
			// The WSDL name is taken from the deploy WSDD path. For example
			// ".../META-INF/wsdl/Calc.wsdd" gives "Calc", then "Calc.wsdl", the file Java2WSDL
			// wrote next to it.
			int sep=sw.replace(File.separatorChar, '/').lastIndexOf("/");
			int point=sw.lastIndexOf(".");
			String wsdlBase=sw.substring(sep+1,point);
			wd.setWsdlFile(wsdlBase+".wsdl");
			if (debug) System.err.println("WebsvcsSrv.generate wsdl "+wd.getWsdlFile());
		}
		return ret;
	}

	/**
	 * Deploy one EJB for one url.
	 * 
	 * @param url the URL of the EJB wrapper service.
	 * @param rtEjb a Bean's runtime wrapper.
	 * @param ejbJar the EJB descriptors.
	 * @param web the descriptor of web services of the EJB.
	 * @throws Exception if something failed during the WS deployment.
	 */
	public void deploy(String url, RtEjb rtEjb, EjbJar ejbJar, Webservices web) throws Exception {
		// It finds the port component for the bean's endpoint interface and builds the WSDD path
		// from the port name. It then deploys the WSDD through axisDeploy and records the undeploy
		// key in deployedWS.
		Session ejb=(Session) rtEjb.getServerObject();
		String intf=ejb.getServiceEndpoint();
		WebserviceDescription[] allwd=web.getWebserviceDescription();
		if (allwd==null) return;
		PortComponent pc=null;
		for(int i=0; i<allwd.length; i++) {
			PortComponent[] allpc=allwd[i].getPortComponent();
			if (allpc==null) continue;
			for(int j=0; j<allpc.length; j++) {
				if (intf.equals(allpc[j].getServiceEndpointInterface())) {
					pc=allpc[j]; 
					break;
				}
			}
			if (pc!=null) break;
		}
		String name=pc.getPortComponentName();
		// The path "<absolute jar dir>/META-INF/wsdl/<port name>.wsdd" is the same location
		// generateWsdd copied the deploy file to.
		StringBuffer sb=new StringBuffer(getAbsolutePath(rtEjb.getRtJar().getName()));
		sb.append("META-INF/wsdl");
		String sw=sb.toString().replace('/', File.separatorChar);
		sb=new StringBuffer(sw);
		sb.append(File.separatorChar)
			.append(name).append(".wsdd");
		sw=sb.toString();
		try {
			axisDeploy(sw, ejbJar, url);
		}
		catch (Exception x) {
			// The trace is printed and the exception rethrown, so the remaining beans and jars of
			// this run are not deployed.
			x.printStackTrace();
			throw x;
		}
		int sep=sw.replace(File.separatorChar, '/').lastIndexOf("/");
		// The key is the path of the undeploy descriptor relative to the Zenvizo base, with "un-"
		// put before the file name. For example ".../apps/x/ejb/META-INF/wsdl/Foo.wsdd" gives
		// "apps/x/ejb/META-INF/wsdl/un-Foo.wsdd", which matches the name generateWsdd() copies the
		// undeploy file to.
		String un=sw.substring(DeployDescriptor.zenvizoBase.length()+1,sep+1)+"un-"+sw.substring(sep+1);
		// The value is the runtime bean. updateConf also accepts a plain String value as the
		// service location.
		deployedWS.put(un, rtEjb);
	}
	
	/**
	 * Called after all web services are deployed, it commits updates to
	 * the file zenvizo_base/conf/websvcs.undeploy.
	 * 
	 * @throws Exception is the update fails.
	 */
	public void updateConf() throws Exception {
		// With nothing deployed, the file is neither read nor rewritten.
		if (deployedWS.size()==0) return;
		if (debug) System.err.println("WebsvcsSrv.updateConf");
		BufferedReader inp=null;
		ArrayList lines=new ArrayList();
		boolean hasIt=false;
		StringBuilder sb=new StringBuilder(DeployDescriptor.zenvizoBase);
		sb.append("/conf/websvcs.undeploy");
		File undep=new File(sb.toString().replace('/', File.separatorChar));
		boolean didit=false;
		// Each key triggers a full read of the file. Only the first successful read copies the
		// file's lines into the list. Later reads only replace a matching line in place, by its
		// index, so file lines are never duplicated.
		for(Iterator it=deployedWS.keySet().iterator(); it.hasNext(); ) {
			String un=(String) it.next();
			hasIt=false;
			// The "~" placeholders keep four tab-separated fields when the value is neither an
			// RtEjb nor a String, because the readers of this file take the third token as the EJB
			// name.
			String ejbName="~";
			String serviceLocation="~";
			Object obj=deployedWS.get(un);
			if (obj instanceof RtEjb) {
				ejbName=((RtEjb)obj).getEjbName();
				serviceLocation=((RtEjb)obj).getServiceLocation();
			}
			else if (obj instanceof String) {
				serviceLocation=(String) obj;
			}
			try {
				inp=new BufferedReader(new FileReader(undep));
				String line=null;
				int idx=0;
				while((line=inp.readLine())!=null) {
					if (!hasIt) {
						StringTokenizer st=new StringTokenizer(line, "\t");
						String ft=st.nextToken();
						// Only the first line whose key matches is refreshed with the current
						// time. Later duplicates are kept as they are.
						if (ft.equals(un)) {
							line=ft+"\t"+Long.toString(System.currentTimeMillis())+"\t"+ejbName+"\t"+serviceLocation;
							hasIt=true;
							// Lines appended for earlier keys sit after the file's lines in the
							// list, so a file index still points at the right element.
							if (didit) lines.set(idx, line);
						}
					}
					if (!didit) lines.add(line);
					idx++;
				}
				didit=true;
			}
			catch(FileNotFoundException e) { }
			finally {
				if (inp!=null) inp.close();
			}
			// For example a new key gives
			// "apps/x/ejb/META-INF/wsdl/un-Calc.wsdd<TAB>time<TAB>CalcEJB<TAB>location".
			if (!hasIt) lines.add(un+"\t"+Long.toString(System.currentTimeMillis())+"\t"+ejbName+"\t"+serviceLocation);
		}
		BufferedWriter out=null;
		try {
			// The file is rewritten in full from the collected lines.
			out=new BufferedWriter(new FileWriter(undep));
			for(Iterator it1=lines.iterator(); it1.hasNext(); ) {
				String line=(String) it1.next();
				out.write(line);
				out.newLine();
				if (debug) System.err.println("WebsvcsSrv.updateConf undep "+line);
			}
		}
		finally {
			if (out!=null) out.close();
		}
	}

	// It writes "<jar>/META-INF/wsdl/<port>.wsdl" with Java2WSDL and generates WSDD files with
	// WSDL2Java into "<tmpdir>/<port>". It copies those files next to the WSDL as "<port>.wsdd"
	// and "un-<port>.wsdd", then rewrites the deploy WSDD and returns its path.
	String generateWsdd(Session ejb, RtEjb rtEjb, String intf, String path, String url, PortComponent pc) throws Exception {
		String name=pc.getPortComponentName();
		StringBuffer sb=new StringBuffer(getAbsolutePath(path));
		sb.append("META-INF/wsdl");
		String sw=sb.toString().replace('/', File.separatorChar);
		File wsdl=new File(sw);
		// mkdir creates only the last directory, so this relies on META-INF already existing in
		// the jar directory.
		wsdl.mkdir();
		sb=new StringBuffer(sw);
		String wsdlDir=sb.toString();
		sb.append(File.separatorChar)
			.append(name).append(".wsdl");
		sw=sb.toString();
		int dot=intf.lastIndexOf(".");
		String pkg=intf.substring(0,dot);
		// The namespace comes from the interface package, for example "a.b.Calc" gives "urn:a.b".
		String urn="urn:"+pkg;
		String[] args= {
				"-o",
				sw,
				"-n",
				urn,
				"-l",
				url,
				intf+PROXY_SUFFIX
			};
		if (debug) { 
			System.err.print("WebsvcsSrv.generateWsdd: Java2WSDL");
			for(String a : args) {
				System.err.print(" ");
				System.err.print(a);
			}
			System.err.println();
		}
		AxisJava2WSDL j2w=new AxisJava2WSDL();
		j2w.run(args);
		
		String domain=rtEjb.getRtJar().getEnterpriseApplication().getCustomerDomain();
		// An empty domain and "default" are both treated as no customer domain.
		if (domain!=null && domain.length()==0) domain=null;
		if ("default".equals(domain)) domain=null;
		
		String tmp=System.getProperty("java.io.tmpdir");
		sb=new StringBuffer(System.getProperty("java.io.tmpdir"));
		if (!tmp.endsWith(File.separator)) sb.append(File.separatorChar);
		sb.append(name);
		String[] args2=null;
		// With a customer domain, two more arguments "-p <package>" make WSDL2Java place its
		// classes in the interface package instead of one derived from the namespace.
		if (domain==null) {
			args2=new String[4];
		}
		else {
			args2=new String[6];
		}
		args2[0]="-o";
		args2[1]=sb.toString();
		args2[2]="-s";
		args2[3]=sw;
		if (domain!=null) {
			args2[4]="-p";
			args2[5]=pkg;
		}
		if (debug) { 
			System.err.print("WebsvcsSrv.generateWsdd");
			for(String a : args2) {
				System.err.print(" ");
				System.err.print(a);
			}
			System.err.println();
		}
		AxisWSDL2Java a2j=new AxisWSDL2Java();
		a2j.run(args2);
		
		ArrayList dir=FileUtility.listFiles(sb.toString());
		int sz=dir.size();
		String deploy=null;
		String undeploy=null;
		for(int i=0; i<sz; i++) {
			String fn=(String) dir.get(i);
			// Every name ending in "undeploy.wsdd" also ends in "deploy.wsdd", so the inner test
			// tells the two apart. If several files match, the last one listed wins.
			if (fn.endsWith("deploy.wsdd")) {
				if (fn.endsWith("undeploy.wsdd")) {
					undeploy=wsdlDir+File.separator+"un-"+name+".wsdd";
					FileUtility.CopyFile(fn, undeploy);
				}
				else {
					deploy=wsdlDir+File.separator+name+".wsdd";
					FileUtility.CopyFile(fn, deploy);
				}
				if (debug) System.err.println("WebsvcsSrv.generateWsdd: fn="+fn);				
			}
		}

		byte[] dpl=FileContent.getContent(deploy);
		XMLExtractor extr=new XMLExtractor();
		XmlMappedRecord rec=DelegateCon.createXMLMappedRecord();
		extr.extract(dpl,rec,null);
		// Only the first service element of the deploy WSDD is edited.
		XmlElement[] e=(XmlElement[]) rec.get("service");
		XmlMappedRecord xsrv=(XmlMappedRecord) e[0];
		e=(XmlElement[]) xsrv.get("parameter");
		ArrayList lst=new ArrayList();
		for(int i=0; i<e.length; i++) {
			// The className parameter is pointed at the generated proxy, so Axis calls the proxy
			// and not the WSDL2Java output. The parameters are collected into a new array and
			// stored back.
			if ("className".equals(e[i].getAttribute("name"))) {
				e[i].setAttribute("value", ejb.getServiceEndpoint()+PROXY_SUFFIX);
			}
			lst.add(e[i]);
		}
		xsrv.put("parameter", lst.toArray(new XmlElement[0]));

		// With a customer domain, each type mapping whose type starts with "java:urn:" loses the
		// "urn:" part. For example "java:urn:a.b.Foo" becomes "java:a.b.Foo".
		if (domain!=null) {
			e=(XmlElement[]) xsrv.get("typeMapping");
			for(int i=0; i<e.length; i++) {
				String jt=e[i].getAttribute("type");
				System.err.println("TYPE "+e[i].getAttribute("type"));
				if (jt!=null && jt.startsWith("java:urn:")) {
					jt="java:"+jt.substring("java:urn:".length());
					e[i].setAttribute("type", jt);
				}
			}
		}
		
		Handler[] hand=pc.getHandler();
		// Without handlers, the request flow holds only MessageContextHandler.
		if (hand==null) {
			XmlMappedRecord reqFlow=((MessageRecordBuilder) rec).newXmlMapped();
			reqFlow.setRecordName("requestFlow");
			xsrv.put("requestFlow", reqFlow);
			XmlNode mhn=reqFlow.add("handler", null);
			mhn.setAttribute("type", "java:zenvizo.server.MessageContextHandler");
		}
		else {
			// With handlers, the request and response flows each get one JAXRPCHandler per
			// handler, in declaration order. MessageContextHandler is appended only to the request
			// flow (j==0), after the handlers.
			String[] where=new String[2];
			where[0]="requestFlow";
			where[1]="responseFlow";
			for (int j=0; j<where.length; j++) {
				XmlMappedRecord flow=((MessageRecordBuilder) rec).newXmlMapped();
				flow.setRecordName(where[j]);
				xsrv.put(where[j], flow);
				for(int i=0; i<hand.length; i++) {
					// The proxy name joins the endpoint package, the simple handler name and the
					// suffix. For example endpoint "a.b.Calc" and handler "x.y.Log" give
					// "a.b.LogWebService".
					String sc=ejb.getServiceEndpoint();
					int sep=sc.lastIndexOf(".");
					String handlerClass=sc.substring(0,sep);
					sc=hand[i].getHandlerClass();
					sep=sc.lastIndexOf(".");
					handlerClass+=sc.substring(sep)+PROXY_SUFFIX;
					XmlMappedRecord han=((MessageRecordBuilder) rec).newXmlMapped();
					han.setRecordName("handler");
					XmlNode hn=flow.add("handler", han);
					hn.setAttribute("type", "java:org.apache.axis.handlers.JAXRPCHandler");
					XmlNode pn=han.add("parameter", null);
					pn.setAttribute("name", "className");
					pn.setAttribute("value", handlerClass);
					pn=han.add("parameter", null);
					pn.setAttribute("name", "scope");
					// The "scope" parameter set to "request" is passed to the Axis JAXRPCHandler
					// as written.
					pn.setAttribute("value", "request");
				}
				if (j==0) {
					XmlNode mhn=flow.add("handler", null);
					mhn.setAttribute("type", "java:zenvizo.server.MessageContextHandler");
				}
			}
		}
		XMLFormatter format=new XMLFormatter();
		Properties prop=new Properties();
		// This property is handed to XMLFormatter when it serialises the record, which then
		// overwrites the deploy WSDD in place.
		prop.put("allow-java-encodings", "true");
		String newDpl=(String) format.format(rec, prop, null);
		FileUtility.WriteFile(deploy, newDpl);

		return deploy;
	}
	
	// Milliseconds slept before every AdminClient call in axisDeploy, 6000 ms or six seconds,
	// including calls where no reload happened.
	static final int pause=6000;
	
	// Names of client jars built in the current deploy(ZenvizoEa) run. It is checked by axisDeploy
	// and reset at the start of that run.
	ArrayList createdJars;
	// Maps an undeploy key relative to the Zenvizo base to an RtEjb or a location String. It is
	// filled by deploy(String, RtEjb, ...), written out by updateConf and cleared for each
	// application.
	HashMap deployedWS=new HashMap();
		
	void axisDeploy(String wsdd, EjbJar ejbJar, String url) throws Exception {
		wsdd=wsdd.replace(File.separatorChar,'/');
		int meta=wsdd.indexOf("META-INF");
		// The wsdd path looks like ".../<app>/<jar>/META-INF/wsdl/x.wsdd". Stepping back two
		// slashes from META-INF keeps "<app>/<jar>". For "/b/apps/foo/ejb/META-INF/..." the client
		// jar name becomes "zenvizo-foo-ejb.jar".
		String path=wsdd.substring(0,meta-1);
		int sep=path.lastIndexOf("/");
		sep=path.lastIndexOf("/",sep-1);
		String jar=path.substring(sep+1);
		// Slashes and spaces become dashes, for example "foo/ejb" becomes "foo-ejb", so the name
		// forms a single jar file name.
		jar=jar.replace('/','-');
		jar=jar.replace(' ','-');

		if (createdJars==null) createdJars=new ArrayList();		
		// Each client jar is built and Axis is reloaded only once per deploy(ZenvizoEa) run,
		// because createdJars is reset there.
		if (!createdJars.contains("zenvizo-"+jar+".jar")) {
			if (debug) System.err.println("WebsvcsSrv.axisDeploy: PATH:"+path+" jar:"+jar);
			StringBuffer sb=new StringBuffer(getAxis());
			sb.append(File.separatorChar).append("WEB-INF");
			sb.append(File.separatorChar).append("lib");
	
			if (debug) System.err.println("WebsvcsSrv.axisDeploy: CreateClientJar "+jar+" : "+sb.toString());
			try {
				// The client jar goes into the Axis WEB-INF/lib directory, where the Axis web
				// application picks it up on its next reload.
				ClientJar.createClientJar(ejbJar, "zenvizo-"+jar+".jar", sb.toString(),true,debug);
			}
			catch (Exception x) {
				x.printStackTrace();
				throw x;
			}
			createdJars.add("zenvizo-"+jar+".jar");
			
			try {
				JakartaManager jm=new JakartaManager();
				jm.setUser(adminUser);
				jm.setPassword(adminPassword);
				URLParser parsed=new URLParser(getAxisUrl());
				String axFile=parsed.getFile();
				StringTokenizer st=new StringTokenizer(axFile, "/");
				String axCtx=st.nextToken();
				String file="manager/";
				String tomcatNumber=ServerInfo.getServerNumber();
				if (tomcatNumber!=null && tomcatNumber.startsWith("8")) file+="text/";
				parsed.setFile(file);
				jm.setUrl(parsed.toString());
				jm.setCommand("reload");
				jm.setPath("/"+axCtx);
				if (debug) System.err.println("WebsvcsSrv.axisDeploy: JakartaManager <"+parsed+axCtx+">");
				String answer=jm.process();
				if (debug) System.err.println("WebsvcsSrv.axisDeploy: JakartaManager: returns <"+answer+">");
			} 
			catch (RuntimeException e) {
				System.err.println("WebsvcsSrv.axisDeploy WARNING : "+e.getMessage());
				// Only a missing manager application is tolerated, with a warning. Any other
				// runtime failure of the reload stops the deployment.
				if (!"'manager' Tomcat application not found".equals(e.getMessage())) throw e;
			}
		}
	
		if (debug) System.err.println("WebsvcsSrv.axisDeploy: axisAdminUrl="+axisAdminUrl+" - "+wsdd.replace('/',File.separatorChar));
		// sleep is static, so this pauses the calling thread for pause milliseconds.
		Thread.currentThread().sleep(pause);
		try {
			String[] args={
				"-l",
				axisAdminUrl,
				wsdd.replace('/',File.separatorChar)
			};
			AdminClient adminClient=new AdminClient();

			// AdminClient sends the WSDD file to the admin service URL, and the file's content
			// makes this a deployment.
			String res=adminClient.process(args);
			if (debug) System.err.println("WebsvcsSrv.axisDeploy: res="+res);
		}
		catch (Exception ee) {
			System.err.println("WebsvcsSrv.axisDeploy: Exception caugth from AdminClient.process(\"-l\",\""+axisAdminUrl+"\",\""+wsdd.replace('/',File.separatorChar)+"\") :");
			ee.printStackTrace();
			throw ee;
		}
	}

	// true if the jar has Axis services that were never deployed or changed since the last deployment
	boolean needsDeployment(RtEjbJar rtJar) {
		String path=rtJar.getName();
		RtEjb[] rtEjb=rtJar.getRtEjb();
		boolean needs=false;
		// A blank or missing service type counts as Axis, like "axis". Beans without a service
		// location never count.
		for(int i=0; rtEjb!=null && i<rtEjb.length; i++) {
			if (rtEjb[i].getServiceLocation()==null) continue;
			if (rtEjb[i].getServiceType()==null || rtEjb[i].getServiceType().trim().length()==0 ||
			   "axis".equals(rtEjb[i].getServiceType())) {
				needs=true;
				break;
			}
		}
		if (!needs) {
			if (debug) System.err.println("WebsvcsSrv.needsDeployment("+path+") : no Axis service locator, returns false");
			return false;
		}
		StringBuffer sb=new StringBuffer(path);
		sb.append('/');
		// Keys in websvcs.undeploy are relative to the Zenvizo base. This prefix match therefore
		// succeeds only when the jar name has that same relative form, such as "apps/x/ejb/".
		String jarDir=sb.toString().replace('/', File.separatorChar);

		sb=new StringBuffer(DeployDescriptor.zenvizoBase);
		sb.append("/conf/websvcs.undeploy");
		File undep=new File(sb.toString().replace('/', File.separatorChar));
		BufferedReader inp=null;
		long depTime=0;
		try {
			inp=new BufferedReader(new FileReader(undep));
			String line=null;
			while((line=inp.readLine())!=null) {
				StringTokenizer st=new StringTokenizer(line);
				String ft=st.nextToken();
				if (ft.replace('/',File.separatorChar).startsWith(jarDir)) {
					depTime=Long.parseLong(st.nextToken());
					break;
				}
			}
		}
		catch (Exception x) { }
		finally {
			try {
				if (inp!=null) inp.close();
			} catch (Exception x) { }
		}
		if (depTime==0) {
			if (debug) System.err.println("WebsvcsSrv.needsDeployment("+path+") : DEPLOYED:"+depTime+" returns true");
			return true;
		}
		boolean b=false;
		// The jim jar is compared with the build time of its manager classes and not with its
		// directory, so a new zenvizo-jim.jar or recompiled classes trigger redeployment.
		if ("apps/jim/ejb".equals(path.replace(File.separatorChar,'/'))) {
			if (depTime<getJimTimestamp()) b=true;
			if (debug) System.err.println("WebsvcsSrv.needsDeployment("+path+") is JIM returns "+b);
		}
		else {
			// The recorded time of the first matching line is compared with the jar directory's
			// modification time from DeployDescriptor.
			b=depTime<DeployDescriptor.lastModified(jarDir);
			if (debug) System.err.println("WebsvcsSrv.needsDeployment("+path+") : DEPLOYED:"+depTime+" MODIFIED:"+DeployDescriptor.lastModified(jarDir)+" (jarDir="+jarDir+") returns "+b);
		}
		return b;
	}
	
	// latest modification time of the zenvizo/im/manager classes, from the jim jar or the class directory
	long getJimTimestamp() {
		// With zenvizo-jim.jar present in lib, the newest entry under zenvizo/im/manager/ gives
		// the time. Otherwise the class directory holding IdentityEJB is scanned.
		StringBuilder sb=new StringBuilder(DeployDescriptor.zenvizoHome);
		sb.append(File.separatorChar).append("lib");
		sb.append(File.separatorChar).append("zenvizo-jim.jar");
		File jf=new File(sb.toString());
		long time=0;
		if (!jf.exists()) {
			String path=DeployDescriptor.getClassPath(IdentityEJB.class);
			int sep=path.indexOf(':');
			// Everything up to the first ':' is dropped, so "file:/x/classes" becomes
			// "/x/classes".
			if (sep>0) path=path.substring(sep+1);
			sb=new StringBuilder(path);
			if (!path.endsWith(File.separator)) sb.append(File.separatorChar);
			sb.append("zenvizo").append(File.separatorChar);
			sb.append("im").append(File.separatorChar).append("manager");
			path=sb.toString();
			if (debug) System.err.println("WebsvcsSrv.getJimTimestamp() classes "+path);
			File dir=new File(path);
			// A missing directory yields the current time, which is later than any recorded
			// deployment and so forces a redeployment.
			if (!dir.exists() || !dir.isDirectory()) return new Date().getTime();
			String[] cont=dir.list();
			// Only the files directly in the manager directory are examined. An empty directory
			// returns 0, and needsDeployment then reports no change.
			for(int i=0; i<cont.length; i++) {
				sb=new StringBuilder(path);
				sb.append(File.separatorChar).append(cont[i]);
				File file=new File(sb.toString());
				if (file.lastModified()>time) time=file.lastModified();
			}
			return time;
		}
		try {
			if (debug) System.err.println("WebsvcsSrv.getJimTimestamp() jar "+jf);
			List list=JarUtility.ListJarEntry(jf);
			for(int i=0; i<list.size(); i++) {
				JarEntry entry=(JarEntry) list.get(i);
				if (!entry.getName().startsWith("zenvizo/im/manager/")) continue;
				if (entry.getTime()>time) time=entry.getTime();
			}
		}
		catch (Exception x) {
			System.err.println("WebsvcsSrv.getJimTimestamp() "+sb+" "+x);
		}
		// When the jar has no matching entries, or listing it failed, the current time is
		// returned, which forces a redeployment.
		if (time==0) time=new Date().getTime();
		return time;
	}
	
	/**
	 * Called to undeploy all vanished services of this enteprise application.
	 * 
	 * @param ea the enterprise application.
	 */
	public void undeployMissing(EnterpriseApplication ea) {
		RtEjbJar[] rtJar=ea.getRtEjbJar();
		if (rtJar==null) return;
		// Each jar is checked separately against the same websvcs.undeploy file.
		for(int i=0; i<rtJar.length; i++) undeployMissing(rtJar[i]);
	}
	
	/**
	 * Called to undeploy all vanished services of this RtEjbJar.
	 * 
	 * @param rtJar the EJB jar wrapper.
	 */
	public void undeployMissing(RtEjbJar rtJar) {
		// For each recorded line under this jar, the third token is the EJB name. The service is
		// undeployed when the jar no longer has that bean or the bean has no service location. The
		// relative key is resolved against the base by undeploy(String).
		StringBuffer sb=new StringBuffer(rtJar.getName());
		sb.append('/');
		String jarDir=sb.toString().replace('/', File.separatorChar);;

		sb=new StringBuffer(DeployDescriptor.zenvizoBase);
		sb.append("/conf/websvcs.undeploy");
		File undep=new File(sb.toString().replace('/', File.separatorChar));
		if (!undep.exists()) return;
		BufferedReader inp=null;
		try {
			inp=new BufferedReader(new FileReader(undep));
			String line=null;
			while((line=inp.readLine())!=null) {
				StringTokenizer st=new StringTokenizer(line);
				String ft=st.nextToken();
				if (ft.replace('/',File.separatorChar).startsWith(jarDir)) {
					st.nextToken();
					String ejb=st.nextToken();
					RtEjb rtEjb=(RtEjb) rtJar.getRtServerObject(ejb);
					boolean doUndep=false;
					if (rtEjb==null) {
						doUndep=true;
					}
					else if (rtEjb.getServiceLocation()==null) {
						doUndep=true;
					}
					if (doUndep) undeploy(ft);
				}
			}
		}
		catch (Exception x) {
			// Failures are swallowed here and traced only in debug mode, so deploy continues with
			// the next jar.
			if (debug) x.printStackTrace();
		}
		finally {
			try {
				if (inp!=null) inp.close();
			} catch (Exception x) { }
		}
	}
	
	/**
	 * Called before a complete enterprise application redeployment
	 * 
	 * @param ea the enterprise application.
	 */
	public void undeployAll(EnterpriseApplication ea) {
		if (debug) System.err.println("WebsvcsSrv.undeployAll("+ea+")");
		RtEjbJar[] rtJar=ea.getRtEjbJar();
		if (rtJar==null) {
			if (debug) System.err.println("WebsvcsSrv.undeployAll: rtJar is null");
			return;
		}
		for(int i=0; i<rtJar.length; i++) {
			undeployAll(rtJar[i]);
		}
	}
	
	/**
	 * Called before a complete enterprise application all ejb jar redeployment.
	 * 
	 * @param rtJar the EJB jar to undeploy.
	 */
	public void undeployAll(RtEjbJar rtJar) {
		// Every recorded service under this jar is undeployed, whatever the jar's current beans
		// are. A missing websvcs.undeploy file raises an exception that is caught below and
		// printed.
		StringBuffer sb=new StringBuffer(rtJar.getName());
		sb.append('/');
		String jarDir=sb.toString().replace('/', File.separatorChar);;
		if (debug) System.err.println("WebsvcsSrv.undeployAll: jarDir="+jarDir);

		sb=new StringBuffer(DeployDescriptor.zenvizoBase);
		sb.append("/conf/websvcs.undeploy");
		File undep=new File(sb.toString().replace('/', File.separatorChar));

		BufferedReader inp=null;
		try {
			inp=new BufferedReader(new FileReader(undep));
			String line=null;
			while((line=inp.readLine())!=null) {
				StringTokenizer st=new StringTokenizer(line);
				String ft=st.nextToken();
				if (debug) System.err.println("WebsvcsSrv.undeployAll: ft="+ft+" -> "+ft.replace('/',File.separatorChar).startsWith(jarDir));
				if (ft.replace('/',File.separatorChar).startsWith(jarDir)) {
					// The key is relative to the Zenvizo base, so the base is prefixed before
					// undeploying.
					undeploy(DeployDescriptor.zenvizoBase+File.separatorChar+ft);
				}
			}
		}
		catch (Exception x) {
			x.printStackTrace();
		}
		finally {
			try {
				if (inp!=null) inp.close();
			} catch (Exception x) { }
		}
	}
	
	/**
	 * Called to convert a relative or absolute path to an absolute path.
	 * 
	 * @param path the path to convert.
	 * @return the absolute path.
	 * @throws Exception if a file URL cannot be parsed.
	 */
	String getAbsolutePath(String path) throws Exception {
		// A "file:" URL is reduced to its path first. For example "apps/x/ejb" becomes
		// "<base>/apps/x/ejb/".
		if (path.startsWith("file:")) {
			URLParser up=new URLParser(path);
			path=up.getFile();
		}
		File fjar=new File(path);
		StringBuffer sb=new StringBuffer();
		if (!fjar.isAbsolute()) sb.append(DeployDescriptor.zenvizoBase).append('/');
		sb.append(path);
		// The result always ends with '/' and uses '/' separators. A relative path is anchored at
		// the Zenvizo base.
		if (!path.endsWith("/") && !path.endsWith(File.separator)) sb.append('/');
		return sb.toString().replace(File.separatorChar,'/');
	}
	
	ClassLoader initialClassLoader;
	
	// The loader in place before the first call is remembered once, so deploy always restores that
	// original loader. The jar's own loader is used when present. Otherwise a URLClassLoader over
	// the jar directory and its service resources is built, with this class's loader as parent.
	// compile later casts the context loader to URLClassLoader.
	void updateClassLoader(RtEjbJar rtJar) throws Exception {
		if (initialClassLoader==null) initialClassLoader=Thread.currentThread().getContextClassLoader();
		ClassLoader classLoader=null;
		Jar jar=(Jar) rtJar.getJar();
		if (jar!=null && jar.getClassLoader()!=null) {
			classLoader=jar.getClassLoader();
		}
		else {
			ArrayList cp=new ArrayList();
			String ap=getAbsolutePath(rtJar.getName());
			// The path ends with '/', which URLClassLoader needs to treat the URL as a directory
			// rather than a jar.
			cp.add(new URL("file", null, ap));
			// add the web service resources referenced by the jar to the classpath.
			RtServiceRef[] rr=rtJar.getRtServiceRef();
			if (rr!=null) {
				String zenvizoBase=DeployDescriptor.zenvizoBase;
				StringBuffer sb=new StringBuffer(zenvizoBase);
				sb.append('/').append("conf/resources.xml");
				File rf=new File(sb.toString().replace('/', File.separatorChar));
				// Each referenced service resource is looked up in conf/resources.xml. References
				// without a resource or resource name are skipped.
				Resources res=(Resources) FileUtility.ReadFromXml(rf, null);
				for(int i=0; i<rr.length; i++) {
					String jndi=rr[i].getJndiName();
					ServiceResource srvRes = res.getServiceResource(jndi);
					if (srvRes==null || srvRes.getName()==null) continue;
					StringBuffer wsb=new StringBuffer(zenvizoBase);
					wsb.append('/').append("websvcs-res/");
					wsb.append(srvRes.getName());
					File wf=new File(wsb.toString().replace('/', File.separatorChar));
					// An existing directory gets a trailing '/', and an existing file is used as
					// is. A missing name gets ".jar" appended, for example "calc" gives
					// "<base>/websvcs-res/calc.jar".
					if (wf.exists()) {
						if (wf.isDirectory()) {
							wsb.append('/');
						}
					}
					else wsb.append(".jar");
					cp.add(new URL("file", null, wsb.toString().replace(File.separatorChar,'/')));
				}
			}
			ClassLoader cl=this.getClass().getClassLoader();
			URL[] urls=(URL[]) cp.toArray(new URL[0]);
			classLoader=new URLClassLoader(urls, cl);
		}
		Thread.currentThread().setContextClassLoader(classLoader);
	}
	
	/**
	 * Called to undeploy one wsdd of an application.
	 * 
	 * @param name the application directory under apps.
	 * @param portType the port component name.
	 * @throws Exception if something failed during the ws undeployment.
	 */
	public void undeploy(String name, String portType) throws Exception {
		// For example name "x/ejb" and port "Calc" give
		// "<base>/apps/x/ejb/META-INF/wsdl/un-Calc.wsdd", the undeploy file generateWsdd wrote.
		StringBuffer sb=new StringBuffer(DeployDescriptor.zenvizoBase);
		sb.append('/').append("apps/");
		sb.append(name).append("/META-INF/wsdl/un-");
		sb.append(portType).append(".wsdd");
		if (debug) System.err.println("WebsvcsSrv.undeploy("+name+","+portType+") => "+sb.toString());
		undeploy(sb.toString());
	}
	
	/**
	 * Called to undeploy one web service described by the pathname to the wsdd file which services it.
	 * 
	 * @param wsdd the pathname to the wsdd file to undeploy.
	 * @throws Exception if something failed during the ws undeployment.
	 */
	public void undeploy(String wsdd) throws Exception {
		File f=new File(wsdd);
		// A name that is not an existing file is taken as relative to the Zenvizo base, as written
		// by deploy(String,RtEjb,...) which stores keys without the base prefix; names already
		// starting with the base are left alone.
		if (!f.exists() && !wsdd.startsWith(DeployDescriptor.zenvizoBase)) wsdd=DeployDescriptor.zenvizoBase+"/"+wsdd;
		f=new File(wsdd);
		// A missing WSDD ends the call quietly, with only a debug message, so undeploying an
		// already removed service does nothing.
		if (!f.exists()) {
			if (debug) System.err.println("WebsvcsSrv.undeploy wsdd file "+f.getAbsolutePath()+" not found - aborted.");
			return;
		}
		
		// This is the same AdminClient call as in axisDeploy. The undeploy WSDD content makes the
		// admin service remove the service.
		String[] args={
				"-l",
				axisAdminUrl, 
				wsdd
			};
		try {
			AdminClient adminClient=new AdminClient();

			String res=adminClient.process(args);
			if (debug) System.err.println("WebsvcsSrv.undeploy: AdminClient.process(\"-l\",\""+axisAdminUrl+"\",\""+wsdd+"\") => ["+res+"]");
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/*************************************************************************************************************************************
	 * Proxy generation
	 * Create the proxy wrapper which is compiled in the package named by the EJB remote interface.
	 * Generate WS deployment descriptor glue through Axis tools.
	 ************************************************************************************************************************************/
	 
	String generateHandlerProxy(Session ejb, String path, Handler handler, String jndi) throws Exception {
		// It writes a JaxrpcHandler subclass whose constructor sets the handler class, the JNDI
		// URL and the JNDI name, then creates the bean through its home and casts it to WebsvcEjb.
		// Failures there are wrapped in JAXRPCException. The source goes to "<jar dir>/<package
		// path>/<class>.java", and its absolute path is returned for compile.
		String proxy=getHandlerProxyClass(ejb, handler);
		String packageName=getPackage(proxy);
		String className=getClass(proxy);
		StringBuffer sb=new StringBuffer(getAbsolutePath(path));
		sb.append(proxy.replace('.','/'))
			.append(".java");
		File pf=new File(sb.toString().replace('/',File.separatorChar));
		if (debug) System.err.println("Handler:"+pf);
		PrintWriter out=new PrintWriter(new FileWriter(pf));
		out.println("package "+packageName+";");
		out.println();
		out.println("import javax.rmi.PortableRemoteObject;");
		out.println("import zenvizo.server.WebsvcEjb;");
		out.println();
		out.println("public class "+className+" extends zenvizo.server.JaxrpcHandler {");
		out.println("\tpublic "+className+"() {");
		out.println("\t\tsuper();");
		out.println("\t\thandlerClass=\""+handler.getHandlerClass()+"\";");
		out.println("\t\turl=\""+getJndiUrl()+"\";");
		// An "ejb/" prefix is removed from the JNDI name, for example "ejb/Calc" becomes "Calc".
		if (jndi.startsWith("ejb/")) jndi=jndi.substring(4);
		out.println("\t\tjndi=\""+jndi+"\";");
		out.println("\t\ttry {");
		out.println("\t\t\tObject obj=createHome();");
		out.println("\t\t\t"+ejb.getHome()+" home=("+ejb.getHome()+")");
		out.println("\t\t\t\tPortableRemoteObject.narrow(obj,"+ejb.getHome()+".class);");
		out.println("\t\t\tbean=(WebsvcEjb) home.create();");
		out.println("\t\t} catch (Exception x) {");
		out.println("\t\t\tx.printStackTrace();");
		out.println("\t\t\tthrow new javax.xml.rpc.JAXRPCException(x);");
		out.println("\t\t}");
		out.println("\t}");
		out.println("}");
		out.close();
		return pf.getAbsolutePath();
	}
	
	String generateEjbProxy(String intfName, String home, String path, String jndi) throws Exception {
		// For example "a.b.Calc" gives class "CalcWebService" in package "a.b", written to "<jar
		// dir>/a/b/CalcWebService.java", with the package directories created first.
		String remote=intfName+PROXY_SUFFIX;
		String packageName=getPackage(remote);
		String className=getClass(remote);
		StringBuffer sbdir=new StringBuffer(getAbsolutePath(path));
		sbdir.append('/').append(packageName.replace('.','/'));
		File dir=new File(sbdir.toString().replace('/', File.separatorChar));
		dir.mkdirs();
		
		StringBuffer sb=new StringBuffer(getAbsolutePath(path));
		sb.append(remote.replace('.','/'))
			.append(".java");
		File pf=new File(sb.toString().replace('/',File.separatorChar));
		if (debug) System.err.println("EjbProxy:"+pf);
		PrintWriter out=new PrintWriter(new FileWriter(pf));
		out.println("package "+packageName+";");
		out.println();
		out.println("import javax.rmi.PortableRemoteObject;");
		out.println("import java.rmi.RemoteException;");
		out.println();
		out.println("public class "+className+" extends zenvizo.server.WebsvcEjbProxy {");
		out.println(intfName+" bean;");
		out.println();
		out.println("\tpublic "+className+"() throws Exception {");
		out.println("\t\tsuper();");
		out.println("\t\turl=\""+getJndiUrl()+"\";");
		if (jndi.startsWith("ejb/")) jndi=jndi.substring(4);
		out.println("\t\tjndi=\""+jndi+"\";");
		out.println("\t\ttry {");
		out.println("\t\t\tObject obj=createHome();");
		out.println("\t\t\t"+home+" home=("+home+")");
		out.println("\t\t\t\tPortableRemoteObject.narrow(obj,"+home+".class);");
		out.println("\t\t\tbean=home.create();");
		out.println("\t\t} catch (Exception x) {");
		out.println("\t\t\tx.printStackTrace();");
		out.println("\t\t\tthrow x;");
		out.println("\t\t}");
		out.println("\t}");
		out.println();
		// The interface is loaded through the context loader that updateClassLoader set, so it
		// comes from the jar being deployed.
		Class intf=Thread.currentThread().getContextClassLoader().loadClass(intfName);
		ArrayList lst=new ArrayList();
		lst.add(intf);
		// Only the direct superinterfaces outside java.* and javax.* are wrapped. Their own
		// superinterfaces are not added.
		Class[] supIntf=intf.getInterfaces();
		for(int i=0; i<supIntf.length; i++) {
			if (supIntf[i].getName().startsWith("java.") || supIntf[i].getName().startsWith("javax.")) continue;
			lst.add(supIntf[i]);
		}
		int sz=lst.size();
		for(int i=0; i<sz; i++) generateMethods(out, (Class) lst.get(i));
		out.println("}");
		out.close();
		return pf.getAbsolutePath();
	}

	// These names are left out of the proxy only when a class declares all of them, as counted in
	// generateMethods.
	String[] processMethod= {
		"deploy",
		"undeploy",
		"hasTimers",
		"isStartable",
		"setSuspend",
		"replay",
		"changeState",
		"setTimers",
		"getTimers",
		};
	
	// Every declared method gets a wrapper with parameters p0..pn. The wrapper calls
	// setMessageContext(bean), delegates to bean, calls updateMessageContext(bean), returns the
	// result and rethrows any exception after printing it. getDeclaredMethods has no fixed order,
	// so the order of the generated methods is not fixed either.
	public void generateMethods(PrintWriter out, Class cls) throws Exception {
		Method[] met=cls.getDeclaredMethods();
		int p=0;
		for(int i=0; i<met.length; i++) {
			for(int ii=0; ii<processMethod.length; ii++) {
				if (processMethod[ii].equals(met[i].getName())) {
					p++;
					break;
				}
			}
		}
		// p counts matching methods, not distinct names, so overloads count too. Nine matches mark
		// the class as a process interface, and every method with one of these names is then
		// omitted.
		boolean isProcess=p==processMethod.length;
		for(int i=0; i<met.length; i++) {
			boolean found=false;
			if (isProcess) {
				for(int ii=0; ii<processMethod.length; ii++) {
					if (processMethod[ii].equals(met[i].getName())) {
						found=true;
						break;
					}
				}
			}
			if (found) continue;
			out.print("\tpublic "+getType(met[i].getReturnType().getName())+" "+met[i].getName()+"(");
			Class[] pars=met[i].getParameterTypes();
			for(int j=0; j<pars.length; j++) {
				if (j>0) out.print(", ");
				out.print(getType(pars[j].getName())+" p"+j);
			}
			out.println(") throws Exception {");
			out.println("\t\ttry {");
			out.println("\t\t\tsetMessageContext(bean);");
			out.print("\t\t\t");
			if (!met[i].getReturnType().equals(void.class)) out.print(getType(met[i].getReturnType().getName())+" ret = ");
			out.print("bean."+met[i].getName()+"(");
			for(int j=0; j<pars.length; j++) {
				if (j>0) out.print(", ");
				out.print("p"+j);
			}
			out.println(");");
			out.println("\t\t\tupdateMessageContext(bean);");
			if (!met[i].getReturnType().equals(void.class)) out.println("\t\t\treturn ret;");
			out.println("\t\t} catch (Exception x) {");
			out.println("\t\t\tx.printStackTrace();");
			out.println("\t\t\tthrow x;");
			out.println("\t\t}");
			out.println("\t}");
			out.println();
		}
	}
		
	// The two arrays are index-aligned, each JVM type code matching the keyword at the same
	// position.
	static final String[] primitiveJava={"Z", "B", "S", "I", "J", "C", "F", "D"};
	static final String[] primitive={"boolean", "byte", "short", "int", "long", "char", "float", "double"};
	
	// It turns Class.getName output into source syntax. "[I" becomes "int[]", and
	// "[[Ljava.lang.String;" loses two '[' (arr=2), then 'L' and ';', giving
	// "java.lang.String[][]". Non-array names such as "int" are returned unchanged.
	String getType(String s) {
		int arr=0;
		int pos=0;
		while((pos=s.indexOf('['))>=0) {
			s=s.substring(pos+1);
			arr++;
		}
		if (arr==0) return s;
		if (s.startsWith("L")) {
			s=s.substring(1);
			if (s.endsWith(";")) s=s.substring(0,s.length()-1);
		}
		else {
			for(int i=0; i<primitiveJava.length; i++) {
				if (s.equals(primitiveJava[i])) {
					s=primitive[i];
					break;
				}
			}
		}
		StringBuffer sb=new StringBuffer(s);
		for(int i=0; i<arr; i++) sb.append("[]");
		return sb.toString();
	}
	
	String getHandlerProxyClass(Session ejb, Handler handler) {
		// The package comes from the remote interface and the simple name from the handler class.
		// For example "a.b.Calc" with "x.y.Log" gives "a.b.LogWebService".
		String rem=ejb.getRemote();
		int dot=rem.lastIndexOf(".");
		StringBuffer sb=new StringBuffer();
		if (dot!=-1) sb.append(rem.substring(0,dot+1));
		String hc=handler.getHandlerClass();		
		dot=hc.lastIndexOf(".");
		if (dot!=-1) sb.append(hc.substring(dot+1));
		else sb.append(hc);
		sb.append(PROXY_SUFFIX);
		return sb.toString();
	}

	String getPackage(String cl) {
		int dot=cl.lastIndexOf(".");
		// A name without a dot is returned whole, so then the package and the class name are the
		// same string.
		if (dot!=-1) return cl.substring(0,dot);
		return cl;
	}

	String getClass(String cl) {
		int dot=cl.lastIndexOf(".");
		if (dot!=-1) return cl.substring(dot+1);
		return cl;
	}
	
	void compile(List src) throws Exception {
		Javac5 comp=new Javac5();
		// The context loader must be a URLClassLoader, as set by updateClassLoader, otherwise this
		// cast fails.
		URLClassLoader cl=(URLClassLoader) Thread.currentThread().getContextClassLoader();
		StringBuffer cp=new StringBuffer();
		// The classpath collects the URLs of the context loader and of each URLClassLoader
		// ancestor, stopping at the first parent of another kind. Each entry is URL-decoded,
		// stripped of "file:" and preceded by the path separator.
		while(true) {
			URL[] urls=cl.getURLs();
			for(int i=0; i<urls.length; i++) {
				cp.append(File.pathSeparator);
				String urlStr=URLDecoder.decode(urls[i].toString());
				if (urlStr.startsWith("file:")) urlStr=urlStr.substring(5);
				cp.append(urlStr);
			}
			if (cl.getParent()!=null && (cl.getParent() instanceof URLClassLoader)) {
				cl=(URLClassLoader) cl.getParent();
			}
			else break;
		}
		comp.setClassPath(cp.toString());
		for(Iterator it=src.iterator(); it.hasNext(); ) {
			String javaSource=(String) it.next();
			if (debug) System.err.println("Compile:"+javaSource);
			// Sources are compiled one at a time in list order. The first failure stops the rest
			// and throws with all reported errors joined by line separators.
			if (comp.compile(javaSource)==false) {
				StringBuffer sb=new StringBuffer();
				String[] errs=comp.getErrors();
				for(int i=0; i<errs.length; i++) {
					sb.append(errs[i]);
					sb.append(System.getProperty("line.separator"));
				}
				System.err.println("Compile errors : "+sb.toString());
				throw new IllegalArgumentException(sb.toString());
			}
		}
	}
	
	// The debug flag defaults to true, so traces go to standard error unless setDebug(false) is
	// called.
	boolean debug=true;
	String axis;
	String axisUrl;
	String axisAdminUrl;
	String jndiUrl;
	// These credentials are used for the manager reload unless setServerAdmin replaces them.
	String adminUser="admin";
	String adminPassword="admin";

	// The command-line entry configures local endpoints and deploys the ".ear" file or exploded
	// directory given as the first argument.
	public static void main(String args[]) throws Exception {
		WebsvcsSrv gen=new WebsvcsSrv();
		gen.setJndiUrl("jbrmi://localhost:11099");
		gen.setAxisAdminUrl("http://localhost:18080/axis/services/AdminService");
		gen.setAxisUrl("http://localhost:18080/axis/services/");
		gen.setAxis("/home/user/NEXT/3rd/axis-1_3");
		gen.setDebug(true);
		gen.deploy(args[0]);
	}
}
