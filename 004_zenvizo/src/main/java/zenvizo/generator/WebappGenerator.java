/*
 * Builds a browsable JSP web application for the beans deployed in a directory, one page per bean
 * interface method plus an index, by reflecting on the beans' classes. `main` fills the fields
 * through the setters. `process()` packs them into a six-string array and starts a
 * `GeneratorThread` on a class loader that can also see the directory. `execute(args)` unpacks the
 * same array layout and reads the META-INF descriptors. It then calls `process(ejbName, jndiName,
 * desc)` once per runtime bean entry. That call writes the bean's pages, updates WEB-INF/web.xml
 * and jakarta.xml, copies classes and runs a `Generator`. `execute` must run before the per-bean
 * `process` because it sets `ejbJar`, `listBean` and `classpath`, and it writes index.jsp last
 * from the filled `listBean`.
 */
package zenvizo.generator;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import zenvizo.server.deploy.Bean;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.EjbJar;
import zenvizo.server.deploy.EjbRef;
import zenvizo.server.deploy.Entity;
import zenvizo.server.deploy.WebApp;
import zenvizo.server.deploy.runtime.JakartaContext;
import zenvizo.server.deploy.runtime.JakartaEjb;
import zenvizo.server.deploy.runtime.ZenvizoEjbJar;
import zenvizo.server.deploy.runtime.RtEjb;
import zenvizo.server.deploy.runtime.RtEjbJar;
import zenvizo.tools.Generator;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.JarUtility;

/**
Generate a Web application able to introspect bean deployed in zenvizo
*/
public class WebappGenerator extends BaseGenerator {

	/**
	 * Platform line separator appended after each emitted line of HTML and JSP source.
	 */
	static String nl=System.getProperty("line.separator");
	/**
	 * `SimpleDateFormat` pattern written into each generated page to parse and format Date values,
	 * and also shown to users as an input hint.
	 */
	String dateFormat="yyyy/MM/dd";
	/**
	 * Root of the deployed bean directory; its META-INF folder holds the descriptors read by
	 * `execute`, and `process()` adds it to the class loader.
	 */
	String directory=".";
	/**
	 * Output root for the generated JSPs, sql.css and the WEB-INF tree (web.xml, jakarta.xml,
	 * classes).
	 */
	String webDir;
	/**
	 * Path list built in `execute` from the context loader's URLs; handed to `Generator` with
	 * WEB-INF/classes appended.
	 */
	String classpath=".";
	private EjbJar ejbJar;
	private ZenvizoEjbJar zenvizoEjbJar;
	private ApplicationDescription applicationDescription;
	/**
	 * RMI port written into each jakarta.xml entry URL; 1099 unless changed by `setPort` or
	 * args[4].
	 */
	int port=1099;
	/**
	 * Web context name; when null, a new jakarta.xml takes its path from the ejb-jar display name
	 * instead.
	 */
	String context;
	/**
	 * Maps each processed ejb name to the simple class name of its page (without .jsp); a
	 * `TreeMap`, so index.jsp lists beans in name order.
	 */
	private TreeMap listBean;
	boolean debug;
	
	/**
	 * Clears the descriptor XML catalog before any descriptor is read; the per-bean `process`
	 * clears it again before reading web.xml.
	 */
	public WebappGenerator() {
		super();
		DeployDescriptor.setXCatalog(null);
	}
	
	/**
	 * These setters only take effect through `process()`, which copies the fields into the
	 * argument array; `execute` overwrites every field from that array.
	 */
	public void setDirectory(String dir) {
		directory=dir;
	}
	public void setWebDirectory(String dir) {
		webDir=dir;
	}
	public void setContext(String ctx) {
		context=ctx;
	}
	public void setPort(int value) {
		port=value;
	}
	public void setDateFormat(String format) {
		dateFormat=format;
	}
	public void setDebug(boolean enabled) {
		debug=enabled;
	}
	
	/**
	 * Casts the context class loader to `URLClassLoader` (a `ClassCastException` if it is another
	 * kind) and copies its URLs into an array one slot longer.
	 */
	public void process() throws Exception {
		URLClassLoader cl=(URLClassLoader)Thread.currentThread().getContextClassLoader();
		URL[] urls=cl.getURLs();
		URL[] tmp=new URL[urls.length+1];
		for (int i=0;i<urls.length;i++)
			tmp[i]=urls[i];
		// The bean directory goes in the extra last slot, so the new loader searches it after the
		// existing entries.
		tmp[tmp.length-1]=new File(directory).toURL();	
		URLClassLoader mycl=new URLClassLoader(tmp);
		// The index order here must match the one `execute` reads: 0 directory, 1 web dir, 2
		// context, 3 date format, 4 port, 5 debug flag; port and debug travel as text, e.g. 1099
		// becomes "1099".
		String[] toolArg=new String[6];
		toolArg[0]=directory;
		toolArg[1]=webDir;
		toolArg[2]=context;
		toolArg[3]=dateFormat;
		toolArg[4]=""+port;
		toolArg[5]=""+debug;
		GeneratorThread tool=new GeneratorThread(mycl,toolArg);
		tool.start();
		// Polls every 300 ms and returns only once the thread reports `isStarted()`, not when it
		// finishes; an interrupted sleep is printed and polling continues.
		do {
			try {
				GeneratorThread.sleep(300);
			} catch (Exception x) {
				x.printStackTrace();
			}
		} while (!tool.isStarted());
	}
	
	/**
	 * Indices 0 to 3 must exist, otherwise the array exception propagates. A port that fails to
	 * parse (e.g. "abc") or a missing index 4 keeps the current port. A missing index 5 keeps the
	 * current debug flag, since `Boolean.valueOf` itself never throws.
	 */
	public void execute(String[] args) throws Exception {
		directory=args[0];
		webDir=args[1];
		context=args[2];
		dateFormat=args[3];
		try {
			port=Integer.parseInt(args[4]);
		} catch (Exception e) {}		
		try {
			debug=Boolean.valueOf(args[5]).booleanValue();
		} catch (Exception e) {}

		// collect classpath
		StringBuffer clp=new StringBuffer();
		// Parent loader URLs come first when the parent is a `URLClassLoader`, then this loader's
		// URLs, each preceded by the separator. With parent [a.jar, b.jar] and loader [c] on Unix,
		// the result is "a.jar:b.jar:c". Without a URL parent, it is ":c".
		URLClassLoader cl=(URLClassLoader)Thread.currentThread().getContextClassLoader();
		if (cl.getParent() instanceof URLClassLoader) {
			URLClassLoader parent=(URLClassLoader)cl.getParent();
			URL[] urls=parent.getURLs();
			for (int i=0;i<urls.length;i++) {
				if (i>0) clp.append(File.pathSeparator);
				// Each URL is turned into a file path by `ServerGenerator.filePath` before
				// joining.
				clp.append(zenvizo.port.cxf.ServerGenerator.filePath(urls[i]));
			}
		}
		URL[] urls=cl.getURLs();
		for (int i=0;i<urls.length;i++) {
			clp.append(File.pathSeparator);
			clp.append(zenvizo.port.cxf.ServerGenerator.filePath(urls[i]));
		}
		classpath=clp.toString();
				
		// ejb-jar.xml and zenvizo-ejb-jar.xml are required; a read failure there ends `execute`
		// with the exception.
		File metaInf=new File(directory+File.separator+"META-INF");
		ejbJar=(EjbJar)FileUtility.ReadFromXml(new File(metaInf,"ejb-jar.xml"),new EjbJar());
		zenvizoEjbJar=(ZenvizoEjbJar)FileUtility.ReadFromXml(new File(metaInf,"zenvizo-ejb-jar.xml"),new ZenvizoEjbJar());
		// appdesc.xml is optional. Any read error or a null result leaves an empty
		// `ApplicationDescription`, so the `getBeanDescription` calls below can run without a null
		// check.
		try {
			applicationDescription=(ApplicationDescription)FileUtility.ReadFromXml(new File(metaInf,"appdesc.xml"),new ApplicationDescription());
		} catch (Exception e) {}
		if (applicationDescription==null)
			applicationDescription=new ApplicationDescription();
		// Walks every runtime jar entry and every bean inside it; the loop guards skip null
		// arrays. Each bean's `process` call also adds it to `listBean`.
		RtEjbJar[] rtEjbJar=zenvizoEjbJar.getRtEjbJar();
 		listBean=new TreeMap();
 		for (int i=0;rtEjbJar!=null && i<rtEjbJar.length;i++) {
			RtEjb[] rtEjb=rtEjbJar[i].getRtEjb();
			for (int j=0;rtEjb!=null && j<rtEjb.length;j++) {
				String ejbName=rtEjb[j].getEjbName();
				String jndiName=rtEjb[j].getJndiName();
				process(ejbName,jndiName,applicationDescription.getBeanDescription(ejbName));
			}
		}
		// save index.jsp
		File index=new File(webDir,"index.jsp");
		if (!index.exists()) {
			StringBuffer sb=new StringBuffer();
			sb.append("<html><head><title>").append("</title>").append(nl);
			sb.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"sql.css\"></head>").append(nl);
			sb.append("<body><center><br>").append(nl);
			sb.append("<table border width=40%>").append(nl);
			// The table header shows the ejb-jar description.
			sb.append("<tr height=40><th>").append(ejbJar.getDescription()).append("</th></tr>").append(nl);
			Iterator it=listBean.keySet().iterator();
			while (it.hasNext()) {
				String k=(String)it.next();
				String v=(String)listBean.get(k);
				// Each row links to "<simple class name>.jsp", the page the per-bean `process`
				// saved. It is labelled Entity for `Entity` descriptors and Session for anything
				// else.
				sb.append("<tr height=40><td align=center><b><a href=").append(v).append(".jsp>").append(k).append("</b> (");
				Bean bean=ejbJar.getEjb(k);
				if (bean instanceof Entity)
					sb.append("Entity");
				else
					sb.append("Session");
				sb.append(")</a></td></tr>").append(nl);
			}
			sb.append("</table>").append(nl);
			sb.append("</center></body></html>").append(nl);
			save(sb.toString(),"index.jsp",webDir);
			if (debug) System.err.println("File index.jsp created in "+webDir);
		}
	}
	
	/**
	 * Entity beans get one page per declared method of their home interface, other beans one per
	 * declared method of their remote interface. The page being built lists links to those
	 * per-method pages.
	 */
	public void process(String ejbName,String jndiName,BeanDescription beanDescription) {
		if (debug) System.err.println("process("+ejbName+","+jndiName+","+beanDescription+")");
		Bean bean=ejbJar.getEjb(ejbName);
		boolean entity=false;
		String className;
		if (bean instanceof Entity) {
			// create jsp for each method of home interface
			entity=true;
			className=bean.getHome();
		} else
			// create jsp for each method of remote interface
			className=bean.getRemote();
		StringBuffer sb=new StringBuffer();
		sb.append("<html><head><title>").append(className).append("</title>").append(nl);
		sb.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"sql.css\"></head>").append(nl);
		sb.append("<body><center><br>").append(nl);
		sb.append("<table border width=40%>").append(nl);
		sb.append("<tr height=40><th>").append(className).append("</th></tr>").append(nl);
		try {
			// `Class.forName` resolves against the loader that defined this class. After loading,
			// `className` is cut to its simple name, e.g. "a.b.FooHome" becomes "FooHome", which
			// names the saved page and the index link.
			Class rcl=Class.forName(className);
			if (className.lastIndexOf(".")>0) className=className.substring(className.lastIndexOf(".")+1);
			// The flag is set when any interface the class directly implements has a name ending
			// in "SqlQueryMap"; it is passed to the page generators.
			boolean isZenvizo=false;
			Class[] inter=rcl.getInterfaces();
			for (int i=0;inter!=null && i<inter.length;i++) {
				if (inter[i].getName().endsWith("SqlQueryMap")) {
					isZenvizo=true;
					break;
				}
			}
			Method[] dmet=rcl.getDeclaredMethods();
			Class remoteClass=null;
			Class beanClass=null;
			// For entities, the return type of the first declared `create` method is the remote
			// type used as the element type of Collection finders; with no `create` it stays null.
			if (entity) {
				for (int i=0;dmet!=null && i<dmet.length;i++) {
					if ("create".equals(dmet[i].getName())) { remoteClass=dmet[i].getReturnType();break; }
				}
			} else {
				// For other beans, the type of the declared field `_beanClassName_` is the value
				// class shown and edited on each page. If the field is missing, the outer catch
				// abandons this bean.
				beanClass=rcl.getDeclaredField("_beanClassName_").getType();
			}
			int pos;
			String objInstance;
			// Simple name with a lowercased first letter, e.g. "a.b.FooHome" becomes "fooHome". It
			// must equal the prefix the page generators use for "fooHome_method.jsp" files.
			if ((pos=rcl.getName().lastIndexOf("."))>0)
				objInstance=rcl.getName().substring(pos+1);
			else objInstance=rcl.getName();
			objInstance=Character.toLowerCase(objInstance.charAt(0))+objInstance.substring(1);
			// Every declared method gets a page for entities. Session pages skip `set` and
			// `delete`, which the generated Update and Delete handlers call themselves, and also
			// skip `getMetaData`. A skipped method also gets no link, because `continue` passes
			// over the append below.
			Method[] hmet=rcl.getDeclaredMethods();
			for (int i=0;hmet!=null && i<hmet.length;i++) {
				hmet[i].getReturnType();
				String metName=hmet[i].getName();
				hmet[i].getParameterTypes();
				if (entity)
					generateEntityJsp(ejbName,rcl,hmet[i],isZenvizo,remoteClass,className,beanDescription);
				else {
					if ("set".equals(metName)) continue;
					if ("delete".equals(metName)) continue;
					if ("getMetaData".equals(metName)) continue;
					generateSessionJsp(ejbName,rcl,hmet[i],isZenvizo,beanClass,className,beanDescription);
				}
				sb.append("<tr height=40><td align=center><a href=").append(objInstance).append("_").append(metName).append(".jsp>").append(metName).append("</a></td></tr>").append(nl);
			}
			sb.append("</table>").append(nl);
			sb.append("</center></body></html>").append(nl);
			// The bean joins `listBean` only after its page has been saved; an exception earlier
			// keeps it out of index.jsp.
			save(sb.toString(),className+".jsp",webDir);
			if (debug) System.err.println("File "+className+".jsp created in "+webDir);
			listBean.put(ejbName,className);
			DeployDescriptor.setXCatalog(null);
			WebApp wa;
			// A missing, unreadable or empty web.xml is replaced by a new `WebApp` named after the
			// bean.
			try {
				String d=webDir+File.separator+"WEB-INF";
				wa=(WebApp)FileUtility.ReadFromXml(new File(d,"web.xml"),new WebApp());
				if (wa==null) {
					wa=new WebApp();
					wa.setDisplayName(bean.getName()+" Zenvizo Web Application");
				}
			} catch (Exception e) {
				wa=new WebApp();
				wa.setDisplayName(bean.getName()+" Zenvizo Web Application");				
			}
			// Reuses the ejb-ref whose name is "ejb/"+bean name, so running again updates it
			// rather than adding a duplicate. Otherwise a slot is appended: with two refs and no
			// match, `idx` becomes 2 in a new array of length 3.
			int idx=0;
			EjbRef[] er;
			if ((er=wa.getEjbRef())!=null) {
				boolean found=false;
				for (int i=0;i<er.length;i++) {
					if (("ejb/"+bean.getName()).equals(er[i].getEjbRefName())) {
						idx=i;
						found=true;
						break;
					}
				}
				if (!found) {
					idx=er.length;
					EjbRef[] tmp=new EjbRef[er.length+1];	
					for (int i=0;i<er.length;i++)
						tmp[i]=er[i];
					tmp[idx]=new EjbRef();
					er=tmp;
				}
			} else {
				er=new EjbRef[1];
				er[idx]=new EjbRef();
			}
			// All fields of the chosen ref are overwritten on each run; the link is the JNDI name
			// from the runtime descriptor.
			er[idx].setEjbRefName("ejb/"+bean.getName());
			if (bean instanceof Entity)
				er[idx].setEjbRefType("Entity");
			else
				er[idx].setEjbRefType("Session");
			er[idx].setRemote(bean.getRemote());
			er[idx].setHome(bean.getHome());
			er[idx].setEjbLink(jndiName);
			wa.setEjbRef(er);
			save(FileUtility.ToStdXml(wa),"web.xml",webDir+"/WEB-INF");
			if (debug) System.err.println("File web.xml created in "+webDir+"/WEB-INF");
			byte[] buff;
			// jakarta.xml is optional; any read failure gives `buff` null, and a new context is
			// built with the web dir as doc base.
			try {
				buff=FileContent.getContent(webDir+File.separator+"WEB-INF"+File.separator+"jakarta.xml");
			} catch (Exception e) { buff=null; }
			JakartaContext jc;
			if (buff!=null) 
				jc=new JakartaContext(new String(buff));
			else {
				jc=new JakartaContext();
				jc.setDocBase(webDir);
				if (context!=null)
					jc.setPath("/"+context);
				else
					jc.setPath("/"+ejbJar.getDisplayName());
			}
			// Looks for an entry whose name starts with "ejb/" and whose remainder (after
			// `substring(4)` strips those four characters) equals the bean name. `idx` is set
			// again in both branches, so its web.xml value is not carried over.
			JakartaEjb[] jEjb=jc.getJakartaEjb();
			boolean found=false;
			for (int i=0;jEjb!=null && i<jEjb.length;i++) {
				if (jEjb[i].getName().startsWith("ejb/") &&
				    jEjb[i].getName().substring(4).equals(bean.getName())) {
					found=true;
					idx=i;
					break;
				}
			}
			// With no match a slot is appended at the end, e.g. three entries give `idx` 3 in a
			// four-slot array; a null array gives `idx` 0.
			if (!found) {
				int count=0;
				if (jEjb!=null) count=jEjb.length;
				idx=count;
				JakartaEjb[] tmp=new JakartaEjb[count+1];
				for (int i=0;jEjb!=null && i<jEjb.length;i++)
					tmp[i]=jEjb[i];
				tmp[idx]=new JakartaEjb();
				jEjb=tmp;
			}
			jEjb[idx].setName("ejb/"+ejbName);
			jEjb[idx].setEjbLink(jndiName);
			jEjb[idx].setHome(bean.getHome());
			jEjb[idx].setRemote(bean.getRemote());
			jEjb[idx].setType((bean instanceof Entity)?"Entity":"Session");
			jEjb[idx].setPrincipal("anonymous");
			jEjb[idx].setUrl("jbrmi://localhost:"+port);
			jc.setJakartaEjb(jEjb);
			save(jc.save(null),"jakarta.xml",webDir+File.separator+"WEB-INF");
			// The stylesheet each generated page links to is copied from a classpath resource only
			// when it is found.
			buff=FileContent.getResourceContent("zenvizo/generator","sql.css",null);
			if (buff!=null) save(buff,"sql.css",webDir);
			// copy necessary bean classes to tomcat directory
			copyClasses(bean.getHome(),webDir+"/WEB-INF/classes/");
			copyClasses(bean.getRemote(),webDir+"/WEB-INF/classes/");
			try {
				// Path is built from the `zenvizo.home` system property; if it is unset the path
				// starts with "null". Any failure here is printed and generation goes on.
				String jbsrv=System.getProperty("zenvizo.home")+File.separator+"lib"+File.separator+"zenvizo-server.jar";
				byte[] handleBytes=JarUtility.getContent(jbsrv,"zenvizo/server/ObjectHandle.class");
				save(handleBytes,"ObjectHandle.class",webDir+"/WEB-INF/classes/zenvizo/server/");
			} catch (Exception eee) {
				eee.printStackTrace();
			}
			// The stub generator sees the shared classpath plus the classes just copied, writes
			// into WEB-INF/classes and handles only this bean. Debug mode also makes it verbose
			// and keeps its intermediate output.
			Generator generator=new Generator("jrmp");
			generator.setClassPath(classpath+File.pathSeparator+webDir+File.separator+"WEB-INF"+File.separator+"classes"+File.separator);
			generator.setDestinationPath(webDir+"/WEB-INF/classes/");
			generator.setEjbJar(ejbJar);
			ArrayList list=new ArrayList();
			list.add(bean.getName());
			generator.setEjbList(list);
			if (debug) {
				generator.setVerbose(true);
				generator.setKeep(true);
			}
			generator.process();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the named class, then each interface, method return type, parameter type and declared
	 * exception type that shares its package; this goes one level deep. Primitive and array types
	 * report no package and are skipped. Any exception is printed and stops copying for this
	 * class.
	 */
	private void copyClasses(String className,String dir) {
		try {
			copyClass(className,dir);
			Class target=Class.forName(className);
			Class[] types=target.getInterfaces();
			for (int i=0;types!=null && i<types.length;i++) {
				if (types[i].getPackage()!=null && types[i].getPackage().equals(target.getPackage()))
					copyClass(types[i].getName(),dir);
			}
			Method[] met=target.getDeclaredMethods();
			for (int i=0;met!=null && i<met.length;i++) {
				Class returnType=met[i].getReturnType();
				if (returnType.getPackage()!=null && returnType.getPackage().equals(target.getPackage()))
					copyClass(returnType.getName(),dir);
				types=met[i].getParameterTypes();
				for (int j=0;types!=null && j<types.length;j++) {
					if (types[j].getPackage()!=null && types[j].getPackage().equals(target.getPackage()))
						copyClass(types[j].getName(),dir);
				}
				types=met[i].getExceptionTypes();
				for (int j=0;types!=null && j<types.length;j++) {
					if (types[j].getPackage()!=null && types[j].getPackage().equals(target.getPackage()))
						copyClass(types[j].getName(),dir);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	Generate jsp for a method of a class
	@param cl: class
	@param met: method
	*/
	void generateEntityJsp(String ejbName,Class cl,Method met,boolean isZenvizo,Class remoteClass,String index,BeanDescription beanDescription) {
		// Writes one JSP for a home method. A request without `__CALL__` shows an input form and
		// returns. A submit calls the method and stores the state in a session list: [home, method
		// name, result or iterator, current remote for Collection results]. For SqlQueryMap beans
		// it then shows the value object with Update, Delete and Next actions.
		String beanObj=null;
		Class beanClass=null;
		try {
		int pos;
		String objInstance;
		if ((pos=cl.getName().lastIndexOf("."))>0)
			objInstance=cl.getName().substring(pos+1);
		else objInstance=cl.getName();
		// Lowercased simple name of the home class; used as the page variable name and as the
		// prefix of the saved file name.
		objInstance=Character.toLowerCase(objInstance.charAt(0))+objInstance.substring(1);
		// generate java statement
		StringBuffer sb=new StringBuffer("<html><head><title>");
		sb.append(cl.getName()).append(".").append(met.getName()).append("</title>").append(nl);
		sb.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"sql.css\"></head>").append(nl);
		sb.append("<body><center><br>").append(nl);
		// The second import adds the home class's package with a wildcard, when it has one.
		sb.append("<%@ page language=\"java\" import=\"java.io.*,java.util.*,java.text.*,java.rmi.*\" %>").append(nl);
		sb.append("<%@ page import=\"javax.naming.*,javax.ejb.*");
		if (cl.getPackage()!=null)
			sb.append(",").append(cl.getPackage().getName()).append(".*");
		sb.append("\" %>").append(nl);
		appendHtmlEncoder(sb);
		// The session-scoped list `bean` keeps the home, the method name and results between posts
		// of the same page.
		sb.append("<jsp:useBean id=\"bean\" class=\"java.util.ArrayList\" scope=\"session\"/>").append(nl);
		sb.append("<%").append(nl);
		sb.append("	SimpleDateFormat sdf=new SimpleDateFormat(\"").append(dateFormat).append("\");").append(nl);
		sb.append("	try {").append(nl);
		// A missing or empty `__CALL__` means a fresh visit: the stored state is dropped and the
		// form is rendered.
		sb.append("	if (request.getParameter(\"__CALL__\")==null || request.getParameter(\"__CALL__\").length()==0) {").append(nl);
		sb.append("		bean.clear();").append(nl);
		sb.append("%>").append(nl);
		sb.append("	<form method=post>").append(nl);
		sb.append("	<input type=hidden name=__CALL__ value=1>").append(nl);
		sb.append("	<table border width=50%>").append(nl);
		sb.append("	<tr height=40><th colspan=2>Fill input data for <b>");
		sb.append(cl.getName()).append("</b> bean call (method <b>");
		sb.append(met.getName()).append("</b>)</th></tr>").append(nl);
		Class[] param=met.getParameterTypes();
		ParamDescription paramDesc;
		if (beanDescription!=null) paramDesc=beanDescription.getParam(met.getName());
		else paramDesc=null;
		// Primitive and java.* parameters get one text input named `_Param_n`. Its label comes
		// from the bean description, else a default for the first argument of `findBySelect` or
		// `findByPrimaryKey`, else "Param_n". A second int with no description gets label
		// "Param_2" and input "_Param_2". Other types expand into one input per property.
		for (int i=0;param!=null && i<param.length;i++) {
			if (param[i].isPrimitive() || (param[i].getPackage()!=null && param[i].getPackage().getName().startsWith("java."))) {
				String s="Param_"+(i+1);
				sb.append("	<tr height=40><td align=right><b>");
				if (paramDesc!=null && paramDesc.getParam()!=null && i<paramDesc.getParam().length)
					sb.append(paramDesc.getParam()[i]);
				else if ("findBySelect".equals(met.getName()) && i==0)
					sb.append("SQL request");				
				else if ("findByPrimaryKey".equals(met.getName()) && i==0)
					sb.append("Primary Key");				
				else
					sb.append(s);
				sb.append("</b>&nbsp;</td><td>&nbsp;<input name=\"");
				sb.append("_").append(s).append("\"");
				if ("findBySelect".equals(met.getName()))
					sb.append(" size=60");
				sb.append(">");
				if (param[i].equals(java.util.Date.class))
					sb.append("&nbsp;&nbsp;(").append(dateFormat).append(")");
				sb.append("</td></tr>").append(nl);
			} else {
				beanForm(sb,"	",param[i],null,paramDesc,false,false,false,false);
			}
		}
		sb.append("	<tr height=40><th colspan=2><input type=submit name=CALLMETHOD value=\"").append(met.getName()).append("\"></th></tr>").append(nl);
		sb.append("	</table>").append(nl);
		sb.append("	</form>").append(nl);
		sb.append("</center><br><hr>&nbsp;&nbsp;<a href=").append(index).append(".jsp>Index</a>").append(nl);
		sb.append("</body></html>").append(nl);
		sb.append("	<%").append(nl).append("	return;").append(nl);
		sb.append("	}").append(nl).append(nl);
		
		// Restart clears the state and forwards to this same page with an empty `__CALL__`, which
		// brings back the input form.
		sb.append("	if (request.getParameter(\"__START__\")!=null) {").append(nl);
		sb.append("		bean.clear();").append(nl);
		sb.append("		%><jsp:forward page=\"").append(objInstance).append("_").append(met.getName()).append(".jsp\">").append(nl);
		sb.append("		<jsp:param name=\"__CALL__\" value=\"\" />").append(nl);
		sb.append("		</jsp:forward>").append(nl);
		sb.append("		<%").append(nl);
		sb.append("	}").append(nl);
		sb.append("	String s=null;").append(nl);
		sb.append("	").append(cl.getName()).append(" ").append(objInstance).append("=null;").append(nl);
		
		sb.append("	boolean createNewInstance=false;").append(nl);
		// The stored home is reused only when slot 1 names this method. Otherwise it is looked up
		// under "java:comp/env/ejb/"+ejbName (the ejb-ref written to web.xml), and the list is
		// reset to [home, method name].
		sb.append("	if (bean.size()>1) {").append(nl);
		sb.append("		if (!\"").append(met.getName()).append("\".equals((String)bean.get(1)))").append(nl);
		sb.append("			createNewInstance=true;").append(nl);
		sb.append("		else").append(nl);
		sb.append("			").append(objInstance).append("=(").append(cl.getName()).append(")bean.get(0);").append(nl);
		sb.append("	}").append(nl);
		sb.append("	else").append(nl);
		sb.append("		createNewInstance=true;").append(nl);
		sb.append("	if (createNewInstance) {").append(nl);
		sb.append("		Context ctx=new InitialContext();").append(nl);
		sb.append("		").append(objInstance).append("=(").append(cl.getName()).append(")ctx.lookup(\"java:comp/env/ejb/").append(ejbName).append("\");").append(nl);
		sb.append("		bean.clear();").append(nl);
		sb.append("		bean.add(").append(objInstance).append(");").append(nl);
		sb.append("		bean.add(\"").append(met.getName()).append("\");").append(nl);
		sb.append("	}").append(nl).append(nl);
		
		// Variable name for the result: the return type's simple name with a lowercased first
		// letter, e.g. `java.util.Collection` becomes "collection".
		String retObj=met.getReturnType().getName();
		if ((pos=retObj.lastIndexOf("."))>0)
			retObj=retObj.substring(pos+1);
		retObj=Character.toLowerCase(retObj.charAt(0))+retObj.substring(1);
		sb.append("	").append(met.getReturnType().getName()).append(" ").append(retObj).append("=null;").append(nl);
		if (met.getReturnType().equals(java.util.Collection.class)) {
			sb.append("	").append(remoteClass.getName()).append(" ").append("_remote_").append("=null;").append(nl);
			sb.append("	Iterator iterator=null;").append(nl);
		}
		// For SqlQueryMap beans, the value class is the return type of `getContent(boolean)` on
		// the remote type: the Collection element type for Collection returns, else the method's
		// return type. If that method is absent, the page is not written.
		if (isZenvizo) {
			Class[] params=new Class[1];
			params[0]=boolean.class;
			if (met.getReturnType().equals(java.util.Collection.class))
				beanClass=remoteClass.getMethod("getContent",params).getReturnType();
			else
				beanClass=met.getReturnType().getMethod("getContent",params).getReturnType();
			beanObj=beanClass.getName();
			if ((pos=beanObj.lastIndexOf("."))>0)
				beanObj=beanObj.substring(pos+1);
			beanObj=Character.toLowerCase(beanObj.charAt(0))+beanObj.substring(1);
		}
		if (isZenvizo)
			sb.append("	").append(beanClass.getName()).append(" ").append(beanObj).append("=null;").append(nl);
		
		// The call branch runs when no Update, Delete or (for Collections) Next button was
		// pressed, which is the first submit of the input form.
		sb.append("	if (request.getParameter(\"__UPDATE__\")==null &&").append(nl);
		if (met.getReturnType().equals(java.util.Collection.class)) {
			sb.append("		request.getParameter(\"__NEXT__\")==null &&").append(nl);
		}
		sb.append("		request.getParameter(\"__DELETE__\")==null) {").append(nl);
		param=met.getParameterTypes();
		// Each simple parameter starts at its default and is then parsed from `_Param_n` inside a
		// try. A bad value keeps the default, e.g. "x" for an int leaves 0.
		for (int i=0;param!=null && i<param.length;i++) {
			if (param[i].isPrimitive() || (param[i].getPackage()!=null && param[i].getPackage().getName().startsWith("java."))) {
				sb.append("		").append(param[i].getName()).append(" _p").append(i+1).append("=").append(defaultValue(param[i])).append(";").append(nl);
				sb.append("		try {").append(nl);
				sb.append("			_p").append(i+1).append("=").append(convert(param[i],"_Param_"+(i+1))).append(";").append(nl);
				sb.append("		} catch (Exception e) { }").append(nl).append(nl);
			} else {
				String pobj=param[i].getName();
				if ((pos=pobj.lastIndexOf("."))>0)
					pobj=pobj.substring(pos+1);
				sb.append("		").append(param[i].getName()).append(" _p").append(i+1).append("=null;").append(nl);
				setBeanFromForm(sb,"		",param[i],"_p"+(i+1));
			}
		}
		sb.append(nl);
		sb.append("		").append(retObj).append("=").append(objInstance).append(".").append(met.getName()).append("(");
		for (int i=0;param!=null && i<param.length;i++) {
			sb.append("_p").append(i+1);
			if (i<param.length-1) sb.append(",");
		}
		sb.append(");").append(nl).append(nl);
		// Collection results store the iterator at slot 2 and the first element at slot 3. Other
		// results go to slot 2.
		if (met.getReturnType().equals(java.util.Collection.class)) {
			sb.append("		iterator=").append(retObj).append(".iterator();").append(nl);
			sb.append("		bean.add(iterator);").append(nl);
			sb.append("		_remote_=(").append(remoteClass.getName()).append(")iterator.next();").append(nl);
			sb.append("		bean.add(_remote_);").append(nl);
		} else
			sb.append("		bean.add(").append(retObj).append(");").append(nl);
		sb.append("	}").append(nl);
		sb.append("	else {").append(nl);
		// Later posts restore from the list; Next advances the stored iterator and replaces slot 3
		// with the new element.
		if (met.getReturnType().equals(java.util.Collection.class)) {
			sb.append("		iterator=(Iterator)bean.get(2);").append(nl);
			sb.append("		if (request.getParameter(\"__NEXT__\")==null)").append(nl);
			sb.append("			_remote_=(").append(remoteClass.getName()).append(")bean.get(3);").append(nl);
			sb.append("		else {").append(nl);
			sb.append("			_remote_=(").append(remoteClass.getName()).append(")iterator.next();").append(nl);
			sb.append("			bean.set(3,_remote_);").append(nl);
			sb.append("		}").append(nl);
		} else
			sb.append("		").append(retObj).append("=(").append(met.getReturnType().getName()).append(")bean.get(2);").append(nl);
		sb.append("	}").append(nl).append(nl);
		
		// The value object is read with `getContent(false)`. Update writes each writable property
		// from its form field, skipping `class` and `primaryKey`, then calls `setContent`. Delete
		// calls `remove()` and ends the page.
		if (isZenvizo) {
			if (met.getReturnType().equals(java.util.Collection.class))
				sb.append("	").append(beanObj).append("=_remote_.getContent(false);").append(nl);
			else
				sb.append("	").append(beanObj).append("=").append(retObj).append(".getContent(false);").append(nl);
			sb.append(nl);
			sb.append("	if (request.getParameter(\"__UPDATE__\")!=null) {").append(nl);
			BeanInfo bi=Introspector.getBeanInfo(beanClass);
			PropertyDescriptor[] pd=bi.getPropertyDescriptors();
			for (int i=0;pd!=null && i<pd.length;i++) {
				// A property without a setter is left out of the Update code.
				if (pd[i].getName()==null || "class".equals(pd[i].getName()) || "primaryKey".equals(pd[i].getName())) continue;
				Method meth=pd[i].getWriteMethod();
				if (meth==null) continue;
				sb.append("		try {").append(nl);
				sb.append("			").append(beanObj).append(".").append(meth.getName()).append("(");
				sb.append(convert(meth.getParameterTypes()[0],pd[i].getName()));
				sb.append(");").append(nl);
				sb.append("		} catch (Exception e) { }").append(nl);
			}
			sb.append(nl);
			if (met.getReturnType().equals(java.util.Collection.class))
				sb.append("		_remote_.setContent(").append(beanObj).append(");").append(nl);
			else
				sb.append("		").append(retObj).append(".setContent(").append(beanObj).append(");").append(nl);
			sb.append("%>").append(nl);
			sb.append("		<h2>Entry has been updated</h2><br><br>").append(nl);
			sb.append("<%").append(nl);
			sb.append("	}").append(nl);
			sb.append("	else if (request.getParameter(\"__DELETE__\")!=null) {").append(nl);
			if (met.getReturnType().equals(java.util.Collection.class))
				sb.append("		_remote_.remove();").append(nl);
			else
				sb.append("		").append(retObj).append(".remove();").append(nl);
			sb.append("%>").append(nl);
			sb.append("		<h2>Entry has been removed</h2><br><br>").append(nl);
			sb.append("		</center><hr><br>&nbsp;&nbsp;<a href='javascript:history.go(-1)'>Back</a>").append(nl);
			sb.append("<%").append(nl);
			sb.append("		return;").append(nl);
			sb.append("	}").append(nl).append(nl);
			
			sb.append("	// Display Bean content").append(nl);
			sb.append("%>").append(nl);
			sb.append(nl);
			sb.append("<form method=post>").append(nl);
			sb.append("<input type=hidden name=__CALL__ value=1>").append(nl);
			sb.append("<table border width=80%>").append(nl);
			sb.append("<tr height=40><th colspan=2>Display ").append(beanClass.getName()).append("</th></tr>").append(nl);
			// The Next button is offered only for Collection results, where the page has an
			// iterator to test.
			boolean hasNextButton=met.getReturnType().equals(java.util.Collection.class);
			beanForm(sb,"",beanClass,beanObj,paramDesc,hasNextButton,true,true,true);
			sb.append("</table>").append(nl);
			sb.append("</form>").append(nl).append(nl);
			sb.append("		<br></center><hr><br>&nbsp;&nbsp;<a href='").append(index).append(".jsp'>Index</a>").append(nl);
			sb.append("<%").append(nl);
		}
		// Emits the catch clauses that close the try opened at the top of the page scriptlet.
		addExceptions(sb,met.getExceptionTypes());
		sb.append("%>").append(nl);
		sb.append("</body></html>");
		// The file name matches the link the per-bean index builds: `objInstance` + "_" + method
		// name + ".jsp".
		save(sb.toString(),objInstance+"_"+met.getName()+".jsp",webDir);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	Generate jsp for a method of a class
	@param cl: class
	@param met: method
	*/
	void generateSessionJsp(String ejbName,Class cl,Method met,boolean isZenvizo,Class beanClass,String index,BeanDescription beanDescription) {
		// Writes one JSP for a session remote method, looking up the home and calling `create()`
		// with no arguments. Finder methods keep the created instance in a session list [instance,
		// method name, result or iterator, current value] for paging, update and delete. All other
		// methods call `remove()` on the instance after each operation.
		String beanObj=null;
		try {
		int pos;
		String objInstance;
		if ((pos=cl.getName().lastIndexOf("."))>0)
			objInstance=cl.getName().substring(pos+1);
		else objInstance=cl.getName();
		
		// Lowercased simple name of the value class, used as the page variable holding the shown
		// object.
		beanObj=beanClass.getName();
		if ((pos=beanObj.lastIndexOf("."))>0)
			beanObj=beanObj.substring(pos+1);
		beanObj=Character.toLowerCase(beanObj.charAt(0))+beanObj.substring(1);
		objInstance=Character.toLowerCase(objInstance.charAt(0))+objInstance.substring(1);
		// Finder means a name starting with "find" other than `findByPrimaryKey`: `findAll` is a
		// finder, while `findByPrimaryKey` and `get` are not.
		boolean isFind=met.getName().startsWith("find");
		if ("findByPrimaryKey".equals(met.getName())) isFind=false;
		// generate java statement of method
		StringBuffer sb=new StringBuffer("<html><head><title>");
		sb.append(cl.getName()).append(".").append(met.getName()).append("</title>").append(nl);
		sb.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"sql.css\"></head>").append(nl);
		sb.append("<body><center><br>").append(nl);
		sb.append("<%@ page language=\"java\" import=\"java.io.*,java.util.*,java.text.*,java.rmi.*\" %>").append(nl);
		sb.append("<%@ page import=\"javax.naming.*,javax.ejb.*");
		if (cl.getPackage()!=null)
			sb.append(",").append(cl.getPackage().getName()).append(".*");
		sb.append("\" %>").append(nl);
		appendHtmlEncoder(sb);
		// Only finder pages declare and clear the session-scoped list.
		if (isFind)
			sb.append("<jsp:useBean id=\"bean\" class=\"java.util.ArrayList\" scope=\"session\"/>").append(nl).append(nl);
		sb.append("<%").append(nl);
		sb.append("	SimpleDateFormat sdf=new SimpleDateFormat(\"").append(dateFormat).append("\");").append(nl);
		sb.append("	try {").append(nl);
		sb.append("	if (request.getParameter(\"__CALL__\")==null || request.getParameter(\"__CALL__\").length()==0) {").append(nl);
		if (isFind)
			sb.append("		bean.clear();").append(nl);
		sb.append("%>").append(nl);
		sb.append("	<form method=post>").append(nl);
		sb.append("	<input type=hidden name=__CALL__ value=1>").append(nl);
		sb.append("	<table border width=50%>").append(nl);
		sb.append("	<tr height=40><th colspan=2>Fill input data for '");
		sb.append(cl.getName()).append("' bean call (method ");
		sb.append(met.getName()).append(")</th></tr>").append(nl);
		Class[] param=met.getParameterTypes();
		ParamDescription paramDesc;
		if (beanDescription!=null) paramDesc=beanDescription.getParam(met.getName());
		else paramDesc=null;
		for (int i=0;param!=null && i<param.length;i++) {
			if (param[i].isPrimitive() || (param[i].getPackage()!=null && param[i].getPackage().getName().startsWith("java."))) {
				String s="Param_"+(i+1);
				sb.append("	<tr height=40><td align=center><b>");
				if (paramDesc!=null && paramDesc.getParam()!=null && i<paramDesc.getParam().length)
					sb.append(paramDesc.getParam()[i]);
				else if ("findBySelect".equals(met.getName()) && i==0)
					sb.append("SQL request");				
				else if ("findByPrimaryKey".equals(met.getName()) && i==0)
					sb.append("Primary Key");				
				else
					sb.append(s);
				sb.append("</b></td><td><input name=\"");
				sb.append("_").append(s);
				sb.append("\"");
				if ("findBySelect".equals(met.getName()))
					sb.append(" size=60");
				sb.append("></td></tr>").append(nl);
			} else {
				// Non-simple parameters expand into one unfilled input per property of their type.
				beanForm(sb,"	",param[i],(param[i].equals(beanClass))?beanObj:"Param_"+(i+1),paramDesc,false,false,false,false);
			}
		}
		sb.append("	<tr height=40><td colspan=2>Input date format is <code>").append(dateFormat).append("</code></td></tr>").append(nl);
		sb.append("	<tr height=40><th colspan=2><input type=submit name=CALLMETHOD value=\"").append(met.getName()).append("\"></th></tr>").append(nl);
		sb.append("	</table>").append(nl);
		sb.append("	</form>").append(nl);
		sb.append("</center><br><hr>&nbsp;&nbsp;<a href=").append(index).append(".jsp>Index</a>").append(nl);
		sb.append("	<%").append(nl).append("	return;").append(nl);
		sb.append("	}").append(nl).append(nl);

		sb.append("	String s=null;").append(nl);
		sb.append("	boolean createNewInstance=false;").append(nl);
		sb.append("	").append(cl.getName()).append(" ").append(objInstance).append("=null;").append(nl);
		sb.append("	").append(beanClass.getName()).append(" ").append(beanObj).append("=null;").append(nl);
		// Finder pages reuse the stored instance when slot 1 names this method. Restart removes
		// that instance, clears the list and forwards back to the empty form.
		if (isFind) {
			sb.append("	if (bean.size()>1) {").append(nl);
			sb.append("		if (!\"").append(met.getName()).append("\".equals((String)bean.get(1)))").append(nl);
			sb.append("			createNewInstance=true;").append(nl);
			sb.append("		else").append(nl);
			sb.append("			").append(objInstance).append("=(").append(cl.getName()).append(")bean.get(0);").append(nl);
			sb.append("	}").append(nl);
		
			sb.append("	else").append(nl);
			sb.append("		createNewInstance=true;").append(nl);
	
			sb.append("	if (request.getParameter(\"__START__\")!=null) {").append(nl);
			sb.append("		if (").append(objInstance).append("!=null)").append(nl);
			sb.append("			").append(objInstance).append(".remove();").append(nl);
			sb.append("		bean.clear();").append(nl);
			sb.append("%>").append(nl);
			sb.append("		<jsp:forward page=\"").append(objInstance).append("_").append(met.getName()).append(".jsp\">").append(nl);
			sb.append("		<jsp:param name=\"__CALL__\" value=\"\" />").append(nl);
			sb.append("		</jsp:forward>").append(nl);
			sb.append("<%").append(nl);
			sb.append("		return;").append(nl);
			sb.append("	}").append(nl);
			sb.append("	if (createNewInstance) {").append(nl);
		}
		// The extra tab only indents the lookup inside the finder's `createNewInstance` block.
		if (isFind)
			sb.append("	");
		sb.append("	Context ctx=new InitialContext();").append(nl);
		if (isFind)
			sb.append("	");
		// The home type name is the remote class name with "Home" appended. For non-finders this
		// lookup and `create()` run on every request.
		sb.append("	").append(cl.getName()).append("Home ").append(objInstance).append("Home=").append(nl);
		if (isFind)
			sb.append("	");
		sb.append("		(").append(cl.getName()).append("Home)ctx.lookup(\"java:comp/env/ejb/").append(ejbName).append("\");").append(nl);
		if (isFind)
			sb.append("	");
		sb.append("	").append(objInstance).append("=(").append(cl.getName()).append(")").append(objInstance).append("Home.create();").append(nl);
		if (isFind) {
			sb.append("		bean.clear();").append(nl);
			sb.append("		bean.add(").append(objInstance).append(");").append(nl);
			sb.append("		bean.add(\"").append(met.getName()).append("\");").append(nl);
			sb.append("	}").append(nl).append(nl);
		}
		String retObj=met.getReturnType().getName();
		if ((pos=retObj.lastIndexOf("."))>0)
			retObj=retObj.substring(pos+1);
		retObj=Character.toLowerCase(retObj.charAt(0))+retObj.substring(1);

		// Collections declare only an iterator; their variable is typed in the call line below.
		// When the return type's variable name equals the value-object name, the call assigns
		// straight into the already declared value variable, which the display form then reads.
		if (met.getReturnType().equals(java.util.Collection.class)) {
			sb.append("	Iterator iterator=null;").append(nl);
		} else if (!"void".equals(retObj) && !retObj.equals(beanObj))
			sb.append("	").append(met.getReturnType().getName()).append(" ").append(retObj).append("=null;").append(nl);
		sb.append("	if (request.getParameter(\"__UPDATE__\")==null &&").append(nl);
		if (met.getReturnType().equals(java.util.Collection.class)) {
			sb.append("		request.getParameter(\"__NEXT__\")==null &&").append(nl);
		}
		sb.append("		request.getParameter(\"__DELETE__\")==null) {").append(nl);
		param=met.getParameterTypes();
		for (int i=0;param!=null && i<param.length;i++) {
			if (param[i].isPrimitive() || (param[i].getPackage()!=null && param[i].getPackage().getName().startsWith("java."))) {
				sb.append("		").append(param[i].getName()).append(" _p").append(i+1).append("=").append(defaultValue(param[i])).append(";").append(nl);
				sb.append("		try {").append(nl);
				sb.append("			_p").append(i+1).append("=").append(convert(param[i],"_Param_"+(i+1))).append(";").append(nl);
				sb.append("		} catch (Exception e) { }").append(nl).append(nl);
			} else {
				// A parameter of the value class is filled directly into the value variable and
				// passed as it; other parameters use `_pN` locals.
				if (!param[i].equals(beanClass))
					sb.append("		").append(param[i].getName()).append(" _p").append(i+1).append("=null;").append(nl);
				setBeanFromForm(sb,"		",param[i],(param[i].equals(beanClass))?beanObj:"_p"+(i+1));
			}
		}
		sb.append(nl);
		sb.append("		");
		// The Collection result has no earlier declaration, so the call line declares it, e.g.
		// "Collection collection=fooRemote.findAll(...)".
		if (!"void".equals(retObj)) {
			if ("collection".equals(retObj)) sb.append("Collection ");
			sb.append(retObj).append("=");
		}
		sb.append(objInstance).append(".").append(met.getName()).append("(");
		for (int i=0;param!=null && i<param.length;i++) {
			if (param[i].equals(beanClass))
				sb.append(beanObj);
			else
				sb.append("_p").append(i+1);
			if (i<param.length-1) sb.append(",");
		}
		sb.append(");").append(nl);
		// Non-finder instances are removed as soon as the call returns.
		if (!isFind)
			sb.append("		").append(objInstance).append(".remove();").append(nl);
		sb.append(nl);
		sb.append("		%><h2>").append(met.getName()).append(" operation succeeded</h2><%").append(nl);
		// For Collection finders the list becomes [instance, name, iterator, first element cast to
		// the value class].
		if (met.getReturnType().equals(java.util.Collection.class)) {
			sb.append("		iterator=").append(retObj).append(".iterator();").append(nl);
			sb.append("		bean.add(iterator);").append(nl);
			sb.append("		").append(beanObj).append("=(").append(beanClass.getName()).append(")iterator.next();").append(nl);
			sb.append("		bean.add(").append(beanObj).append(");").append(nl);
		} else if (!"void".equals(retObj) && isFind)
			sb.append("		bean.add(").append(retObj).append(");").append(nl);
		sb.append("	}").append(nl);
		// Finder pages with a result restore it on later posts. Update rebuilds the value from the
		// form and calls `set`. Delete rebuilds a key and calls `delete(pk)`.
		if (!"void".equals(retObj) && isFind) {
			sb.append("	else {").append(nl);
			if (met.getReturnType().equals(java.util.Collection.class)) {
				sb.append("		iterator=(Iterator)bean.get(2);").append(nl);
				sb.append("		if (request.getParameter(\"__NEXT__\")==null)").append(nl);
				sb.append("			").append(beanObj).append("=(").append(beanClass.getName()).append(")bean.get(3);").append(nl);
				sb.append("		else {").append(nl);
				sb.append("			").append(beanObj).append("=(").append(beanClass.getName()).append(")iterator.next();").append(nl);
				sb.append("			bean.set(3,").append(beanObj).append(");").append(nl);
				sb.append("		}").append(nl);
			} else
				sb.append("		").append(retObj).append("=(").append(met.getReturnType().getName()).append(")bean.get(2);").append(nl);
			sb.append("		if (request.getParameter(\"__UPDATE__\")!=null) {").append(nl);
			setBeanFromForm(sb,"			",beanClass,beanObj);
			sb.append(nl);
			sb.append("			").append(objInstance).append(".set(").append(beanObj).append(");").append(nl);
			sb.append("		}").append(nl);
			sb.append("		else if (request.getParameter(\"__DELETE__\")!=null) {").append(nl);
			// The value class needs an accessible no-argument constructor; the fresh instance is
			// only used to ask for the key's field name.
			Object instance=beanClass.newInstance();
			Class[] noArgs=new Class[0];
			try {
				Method mt=beanClass.getDeclaredMethod("getPrimaryKey",noArgs);
				// When the key type is a java.* type, the name from `getPrimaryKeyName` is the
				// request parameter read, e.g. an Integer key named "id" gives `new
				// Integer(request.getParameter("id"))`. Other key types are filled from property
				// fields. A missing key method leaves the finder Delete branch empty.
				if (mt.getReturnType().getPackage()!=null && mt.getReturnType().getPackage().getName().startsWith("java.")) {
					mt=beanClass.getDeclaredMethod("getPrimaryKeyName",noArgs);
					Object ret=mt.invoke(instance,(Object[])null);
					mt=beanClass.getDeclaredMethod("getPrimaryKey",noArgs);
					sb.append("		").append(mt.getReturnType().getName()).append(" pk=").append(convert(mt.getReturnType(),ret.toString())).append(";").append(nl);
				} else {
					sb.append("		").append(mt.getReturnType().getName()).append(" pk=null;").append(nl);
					setBeanFromForm(sb,"		",mt.getReturnType(),"pk");
				}
				sb.append("			").append(objInstance).append(".delete(pk);").append(nl);
			} catch (NoSuchMethodException e) {}
			sb.append("		}").append(nl);
			sb.append("	}").append(nl).append(nl);
		}
		// Non-finder Update and Delete use the instance created at the top of the request and
		// remove it afterwards. Here a missing `getPrimaryKey` stops the whole page from being
		// written.
		if (!isFind) {
			sb.append("	else if (request.getParameter(\"__UPDATE__\")!=null) {").append(nl);
			setBeanFromForm(sb,"		",beanClass,beanObj);
			sb.append(nl);
			sb.append("		").append(objInstance).append(".set(").append(beanObj).append(");").append(nl);
			sb.append("		").append(objInstance).append(".remove();").append(nl);
			sb.append(nl);
			sb.append("		%><h2>Update operation succeeded</h2><%").append(nl);
			sb.append("	}").append(nl);
			sb.append("	else if (request.getParameter(\"__DELETE__\")!=null) {").append(nl);
			Object instance=beanClass.newInstance();
			Class[] noArgs=new Class[0];
			Method mt=beanClass.getDeclaredMethod("getPrimaryKey",noArgs);
			if (mt.getReturnType().getPackage()!=null && mt.getReturnType().getPackage().getName().startsWith("java.")) {
				mt=beanClass.getDeclaredMethod("getPrimaryKeyName",noArgs);
				Object ret=mt.invoke(instance,(Object[])null);
				mt=beanClass.getDeclaredMethod("getPrimaryKey",noArgs);
				sb.append("		").append(mt.getReturnType().getName()).append(" pk=").append(convert(mt.getReturnType(),ret.toString())).append(";").append(nl);
			} else {
				sb.append("		").append(mt.getReturnType().getName()).append(" pk=null;").append(nl);
				setBeanFromForm(sb,"		",mt.getReturnType(),"pk");
			}
			sb.append("		").append(objInstance).append(".delete(pk);").append(nl);
			sb.append("		").append(objInstance).append(".remove();").append(nl);
			sb.append(nl);
			sb.append("%>").append(nl);
			sb.append("		<h2>Delete operation succeeded</h2>").append(nl);
			sb.append("		<br></center><hr><br>&nbsp;&nbsp;<a href='").append(index).append(".jsp'>Index</a>").append(nl);
			sb.append("<%").append(nl);
			sb.append("		return;").append(nl);
			sb.append("	}").append(nl);
		}
		sb.append("%>").append(nl);
		
		sb.append("<form method=post>").append(nl);
		sb.append("<input type=hidden name=__CALL__ value=1>").append(nl);
		sb.append("<table border width=80%>").append(nl);
		sb.append("<tr height=40><th colspan=2>Display ").append(beanClass.getName()).append("</th></tr>").append(nl);
		// The value form is editable with Update and Delete buttons; Next and Restart appear only
		// on finder pages.
		beanForm(sb,"",beanClass,beanObj,paramDesc,isFind,true,true,isFind);
		sb.append("</table>").append(nl);
		sb.append("</form>").append(nl).append(nl);
		sb.append("		<br></center><hr><br>&nbsp;&nbsp;<a href='").append(index).append(".jsp'>Index</a>").append(nl);
		sb.append("<%").append(nl);
		addExceptions(sb,met.getExceptionTypes());
		sb.append("%>").append(nl);
		sb.append("</center></body></html>");
		save(sb.toString(),objInstance+"_"+met.getName()+".jsp",webDir);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Emits code that assigns a new `beanClass` instance to `beanObj`, then calls each property
	 * setter with the request parameter of the same name. `class`, `primaryKey`, `primaryKeyName`
	 * and `updated` are skipped, the same list `beanForm` skips, so setters line up with rendered
	 * inputs. Each call sits in its own try, so a missing or bad field leaves that property unset.
	 * Example: int property "age" gives `setAge(Integer.parseInt(request.getParameter("age")))`.
	 */
	private void setBeanFromForm(StringBuffer sb,String tab,Class beanClass,String beanObj) throws Exception {
		BeanInfo bi=Introspector.getBeanInfo(beanClass);
		PropertyDescriptor[] pd=bi.getPropertyDescriptors();
		sb.append(tab).append(beanObj).append("=new ").append(beanClass.getName()).append("();").append(nl);
		for (int i=0;pd!=null && i<pd.length;i++) {
			if (pd[i].getName()==null || "class".equals(pd[i].getName()) || "primaryKey".equals(pd[i].getName()) || "primaryKeyName".equals(pd[i].getName()) || "updated".equals(pd[i].getName())) continue;
			Method meth=pd[i].getWriteMethod();
			sb.append(tab).append("try {").append(nl);
			sb.append(tab).append("	").append(beanObj).append(".").append(meth.getName()).append("(");
			sb.append(convert(meth.getParameterTypes()[0],pd[i].getName()));
			sb.append(");").append(nl);
			sb.append(tab).append("} catch (Exception e) { }").append(nl);
		}
	}
	
	/**
	 * Emits one table row with an input named after each property, skipping the same names as
	 * `setBeanFromForm`. In edit mode it first emits a scriptlet that reads the current value into
	 * `s`. A null value becomes "", a Date goes through `sdf`, and anything else uses
	 * `toString()`. The value is then written HTML-encoded.
	 */
	private void beanForm(StringBuffer sb,String tab,Class beanClass,Object beanObj,ParamDescription paramDesc,
		boolean hasNextButton,boolean edit,boolean buttons,boolean hasRestartButton) throws Exception {
		BeanInfo bi=Introspector.getBeanInfo(beanClass);
		PropertyDescriptor[] pd=bi.getPropertyDescriptors();
		for (int i=0;pd!=null && i<pd.length;i++) {
			if (pd[i].getName()==null || "class".equals(pd[i].getName()) || "primaryKey".equals(pd[i].getName()) || "primaryKeyName".equals(pd[i].getName()) || "updated".equals(pd[i].getName())) continue;
			Method meth=pd[i].getReadMethod();
			String s=pd[i].getName();
					
			sb.append(tab).append("<tr height=40>").append(nl);
			sb.append(tab).append("	<td align=right><b>").append(s).append("</b>&nbsp;</td>").append(nl);
			sb.append(tab).append("	<td>&nbsp;").append(nl);
			if (edit) {
				sb.append("<%").append(nl);
				sb.append(tab).append("		if (").append(beanObj).append(".")
					.append(pd[i].getReadMethod().getName())
				 	.append("()!=null)").append(nl);
				if (meth.getReturnType().equals(java.util.Date.class)) {
					sb.append(tab).append("			s=sdf.format(").append(beanObj).append(".")
						.append(pd[i].getReadMethod().getName())
						.append("());").append(nl);
				} else {
					sb.append(tab).append("			s=").append(beanObj).append(".")
						.append(pd[i].getReadMethod().getName())
					 	.append("().toString();").append(nl);
				}
				sb.append(tab).append("		else s=\"\";").append(nl);
				sb.append("%>").append(nl);
			}
			sb.append(tab).append("		<input name=\"").append(s).append("\"");
			if (edit)
				sb.append(" value=\"<%=htmlEncode(s)%>\"");
			sb.append(">").append(nl);
			if (meth.getReturnType().equals(java.util.Date.class))
				sb.append("&nbsp;&nbsp;(").append(dateFormat).append(")");
			sb.append(tab).append("	</td>").append(nl);
			sb.append(tab).append("</tr>").append(nl);
		}
		// The button names are the request flags the generated pages test. Next is shown only
		// while the stored iterator still has elements at request time.
		if (buttons) {
			sb.append("<tr height=40><td colspan=2><table width=100%><tr>").append(nl);
			sb.append("	<td align=left><input type=submit name=__UPDATE__ value=Update></td>").append(nl);
			if (hasNextButton) {
				sb.append("	<% if (iterator.hasNext()) { %>").append(nl);
				sb.append("		<td align=center><input type=submit name=__NEXT__ value=Next></td>").append(nl);
				sb.append("	<% } %>").append(nl);
			}
			if (hasRestartButton) {
				sb.append("	<td align=center><input type=submit name=__START__ value=Restart></td>").append(nl);
			}
			sb.append("	<td align=right><input type=submit name=__DELETE__ value=Delete></td>").append(nl);
			sb.append("</tr></table></td></tr>").append(nl);
		}
	}

	/**
	 * Emits a JSP declaration block defining `htmlEncode`, which replaces the five characters <,
	 * >, &, double quote and single quote with entities. A null argument becomes "null" through
	 * `String.valueOf`; "a<b" becomes "a&lt;b".
	 */
	private void appendHtmlEncoder(StringBuffer sb) {
		sb.append("<%!").append(nl);
		sb.append("	static String htmlEncode(Object o) {").append(nl);
		sb.append("		String v=String.valueOf(o);").append(nl);
		sb.append("		StringBuffer b=new StringBuffer(v.length());").append(nl);
		sb.append("		for (int i=0;i<v.length();i++) {").append(nl);
		sb.append("			char c=v.charAt(i);").append(nl);
		sb.append("			switch (c) {").append(nl);
		sb.append("			case '<': b.append(\"&lt;\"); break;").append(nl);
		sb.append("			case '>': b.append(\"&gt;\"); break;").append(nl);
		sb.append("			case '&': b.append(\"&amp;\"); break;").append(nl);
		sb.append("			case '\"': b.append(\"&quot;\"); break;").append(nl);
		sb.append("			case '\\'': b.append(\"&#39;\"); break;").append(nl);
		sb.append("			default: b.append(c);").append(nl);
		sb.append("			}").append(nl);
		sb.append("		}").append(nl);
		sb.append("		return b.toString();").append(nl);
		sb.append("	}").append(nl);
		sb.append("%>").append(nl);
	}

	/**
	 * Initial value for a generated local before parsing: "false" for boolean, "0" for other
	 * primitives, "null" for objects.
	 */
	private String defaultValue(Class type) {
		if (type.equals(boolean.class)) return "false";
		if (type.isPrimitive()) return "0";
		return "null";
	}

	/**
	 * Returns Java source for an expression that reads request parameter `param` as `type`. For
	 * int and "_Param_1" that is `Integer.parseInt(request.getParameter("_Param_1"))`. Strings and
	 * unlisted types get the raw parameter. Dates use `parse` with a `ParsePosition`, which yields
	 * null on bad input instead of throwing.
	 */
	private String convert(Class type,String param) {
		if (type.equals(boolean.class))
			return "Boolean.valueOf(request.getParameter(\""+param+"\")).booleanValue()";
		if (type.equals(char.class))
			return "request.getParameter(\""+param+"\").charAt(0)";
		if (type.equals(byte.class))
			return "Byte.parseByte(request.getParameter(\""+param+"\"))";
		if (type.equals(float.class))
			return "Float.parseFloat(request.getParameter(\""+param+"\"))";
		if (type.equals(double.class))
			return "Double.parseDouble(request.getParameter(\""+param+"\"))";
		if (type.equals(short.class))
			return "Short.parseShort(request.getParameter(\""+param+"\"))";
		if (type.equals(int.class))
			return "Integer.parseInt(request.getParameter(\""+param+"\"))";
		if (type.equals(long.class))
			return "Long.parseLong(request.getParameter(\""+param+"\"))";
		if (type.equals(java.lang.Boolean.class))
			return "new Boolean(request.getParameter(\""+param+"\"))";
		if (type.equals(java.lang.Character.class))
			return "new Character(request.getParameter(\""+param+"\").charAt(0))";
		if (type.equals(java.lang.Byte.class))
			return "new Byte(request.getParameter(\""+param+"\"))";
		if (type.equals(java.lang.Float.class))
			return "new Float(request.getParameter(\""+param+"\"))";
		if (type.equals(java.lang.Double.class))
			return "new Double(request.getParameter(\""+param+"\"))";
		if (type.equals(java.lang.Short.class))
			return "new Short(request.getParameter(\""+param+"\"))";
		if (type.equals(java.lang.Integer.class))
			return "new Integer(request.getParameter(\""+param+"\"))";
		if (type.equals(java.lang.Long.class))
			return "new Long(request.getParameter(\""+param+"\"))";
		if (type.equals(java.util.Date.class))
			return "sdf.parse(request.getParameter(\""+param+"\"),new ParsePosition(0))";
		return "request.getParameter(\""+param+"\")";
	}
		
	/**
	 * Emits one catch clause per declared exception in declaration order, then a final
	 * `EJBException` clause. Each clause shows a message and a Back link.
	 */
	private void addExceptions(StringBuffer sb,Class[] exceptions) throws Exception {
		for (int i=0;exceptions!=null && i<exceptions.length;i++) {
			// jsp statement
			sb.append("	} catch (").append(exceptions[i].getName()).append(" e) {").append(nl);
			if (exceptions[i].equals(java.rmi.RemoteException.class)) {
				// Unwraps nested `RemoteException` causes to the deepest one. For a
				// `RemoteException` caused by a `RemoteException` caused by an `SQLException`, the
				// `SQLException` message is shown. With no cause, the caught exception itself is
				// used.
				sb.append("		Throwable t=e.getCause();").append(nl);
				sb.append("		if (t!=null) {").append(nl);
				sb.append("			while (t instanceof java.rmi.RemoteException) {").append(nl);
				sb.append("				if (t.getCause()==null)").append(nl);
				sb.append("					break;").append(nl);				
				sb.append("				t=t.getCause();").append(nl);				
				sb.append("			}").append(nl);
				sb.append("		}").append(nl);
				sb.append("		else").append(nl);
				sb.append("			t=e;").append(nl);
				sb.append("%>").append(nl);
				sb.append("		<h2><%=htmlEncode(t.getMessage())%></h2>").append(nl);
				sb.append("		</center><hr><br>&nbsp;&nbsp;<a href='javascript:history.go(-1)'>Back</a>").append(nl);
				sb.append("<%").append(nl);				
			} else if (exceptions[i].equals(javax.ejb.FinderException.class)) {
				sb.append("%>").append(nl);
				sb.append("		<h2>Object not found.</h2>").append(nl);
				sb.append("		</center><hr><br>&nbsp;&nbsp;<a href='javascript:history.go(-1)'>Back</a>").append(nl);
				sb.append("<%").append(nl);				
			} else if (exceptions[i].equals(javax.ejb.CreateException.class)) {
				sb.append("%>").append(nl);
				sb.append("		<h2><%=htmlEncode(e.getMessage())%></h2>").append(nl);
				sb.append("		</center><hr><br>&nbsp;&nbsp;<a href='javascript:history.go(-1)'>Back</a>").append(nl);
				sb.append("<%").append(nl);				
			} else {
				sb.append("%>").append(nl);
				sb.append("		<h2><%=htmlEncode(e.toString())%></h2>").append(nl);
				sb.append("		</center><hr><br>&nbsp;&nbsp;<a href='javascript:history.go(-1)'>Back</a>").append(nl);
				sb.append("<%").append(nl);				
			}
		}
		sb.append("	} catch (javax.ejb.EJBException e) {").append(nl);
		sb.append("%>").append(nl);
		sb.append("		<h2><%=htmlEncode(e.getMessage())%></h2>").append(nl);
		sb.append("		</center><hr><br>&nbsp;&nbsp;<a href='javascript:history.go(-1)'>Back</a>").append(nl);
		sb.append("<%").append(nl);
		sb.append("	}").append(nl);
	}
	
	/**
	 * No arguments prints usage and exits. A flag given last without its value and any unknown
	 * argument are ignored. A non-numeric `-p` value throws `NumberFormatException` before
	 * `process()` runs.
	 */
	public static void main(String[] args) throws Exception {
		WebappGenerator gen=new WebappGenerator();
		if (args.length==0) {
			System.err.println("usage: WebappGenerator -d dir -o webDir [-p zenvizo rmi port][-f date format][-D]");
			return;
		}
		for (int i=0;i<args.length;i++) {
			if (args[i].equals("-d") && i<(args.length-1))
				gen.setDirectory(args[++i]);
			else if (args[i].equals("-o") && i<(args.length-1))
				gen.setWebDirectory(args[++i]);
			else if (args[i].equals("-c") && i<(args.length-1))
				gen.setContext(args[++i]);
			else if (args[i].equals("-f") && i<(args.length-1))
				gen.setDateFormat(args[++i]);
			else if (args[i].equals("-p") && i<(args.length-1))
				gen.setPort(Integer.parseInt(args[++i]));
			else if (args[i].equals("-D"))
				gen.setDebug(true);
		}
		gen.process();
	}
}
