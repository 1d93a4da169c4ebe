/*
 * Builds the J2EE deployment descriptors and runtime descriptors for one business process and for
 * the linked processes that share its code. generate() drives the steps: generateEjbJar calls
 * configureEjb, which calls populateRes to collect resource, env, ejb and service references and
 * then builds message-driven and session bean models with their runtime counterparts into instance
 * fields. The later writer methods (inbound and outbound connectors, application, runtime
 * descriptors, web.xml) only read those fields, so they depend on generateEjbJar having run first.
 * Linked processes are kept in parallel lists: slot 0 is the main process and slot i belongs to
 * linked.get(i-1). Every model is serialized with JavaXML and written under appPath, ejbMetaPath
 * or appMetaPath.
 */
package zenvizo.process;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;

import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.process.bpel.Activity;
import zenvizo.process.bpel.BiReporter;
import zenvizo.process.bpel.ConfigParameter;
import zenvizo.process.bpel.Invoke;
import zenvizo.process.bpel.LinkedProcess;
import zenvizo.process.bpel.Message;
import zenvizo.process.bpel.OnMessage;
import zenvizo.process.bpel.Operation;
import zenvizo.process.bpel.Pick;
import zenvizo.process.bpel.Port;
import zenvizo.process.bpel.ProcessBase;
import zenvizo.process.bpel.Receive;
import zenvizo.process.bpel.ReporterDefinition;
import zenvizo.server.deploy.ActivationConfig;
import zenvizo.server.deploy.ActivationConfigProperty;
import zenvizo.server.deploy.Activationspec;
import zenvizo.server.deploy.Application;
import zenvizo.server.deploy.AssemblyDescriptor;
import zenvizo.server.deploy.AuthenticationMechanism;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.ConnectionDefinition;
import zenvizo.server.deploy.Connector;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.EjbJar;
import zenvizo.server.deploy.EjbMethod;
import zenvizo.server.deploy.EjbRef;
import zenvizo.server.deploy.EnterpriseBeans;
import zenvizo.server.deploy.EnvEntry;
import zenvizo.server.deploy.Handler;
import zenvizo.server.deploy.InboundResourceadapter;
import zenvizo.server.deploy.InitParam;
import zenvizo.server.deploy.MessageDriven;
import zenvizo.server.deploy.Messageadapter;
import zenvizo.server.deploy.Messagelistener;
import zenvizo.server.deploy.MethodPermission;
import zenvizo.server.deploy.Module;
import zenvizo.server.deploy.OutboundResourceadapter;
import zenvizo.server.deploy.PortComponent;
import zenvizo.server.deploy.PortComponentRef;
import zenvizo.server.deploy.ResourceEnvRef;
import zenvizo.server.deploy.ResourceRef;
import zenvizo.server.deploy.Resourceadapter;
import zenvizo.server.deploy.ServiceRef;
import zenvizo.server.deploy.ServletConf;
import zenvizo.server.deploy.ServletMapping;
import zenvizo.server.deploy.Session;
import zenvizo.server.deploy.WebApp;
import zenvizo.server.deploy.WebserviceDescription;
import zenvizo.server.deploy.Webservices;
import zenvizo.server.deploy.runtime.BusinessProcess;
import zenvizo.server.deploy.runtime.EnterpriseApplication;
import zenvizo.server.deploy.runtime.HibernateResource;
import zenvizo.server.deploy.runtime.ZenvizoEa;
import zenvizo.server.deploy.runtime.ZenvizoEjbJar;
import zenvizo.server.deploy.runtime.ZenvizoRa;
import zenvizo.server.deploy.runtime.MailConfig;
import zenvizo.server.deploy.runtime.OutboundConfigProperty;
import zenvizo.server.deploy.runtime.ResourcePrincipal;
import zenvizo.server.deploy.runtime.RtConnector;
import zenvizo.server.deploy.runtime.RtEjb;
import zenvizo.server.deploy.runtime.RtEjbJar;
import zenvizo.server.deploy.runtime.RtEjbRef;
import zenvizo.server.deploy.runtime.RtMessageDriven;
import zenvizo.server.deploy.runtime.RtResourceEnvRef;
import zenvizo.server.deploy.runtime.RtResourceRef;
import zenvizo.server.deploy.runtime.RtServiceRef;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;
import zenvizo.util.URLParser;

/**
 * The configure and populate methods only append to the instance lists or set a field once, and
 * the write methods read those lists afterwards. A second generate() call on the same instance
 * would therefore find mdbList and the runtime lists already filled and add to them.
 */
@ClassVersion(date= {"30/05/2008", "15/02/2010", "20/04/2010", "11/06/2010", "22/06/2010",
"15/12/2011", "01/01/2013", "06/06/2013", "20/07/2013", "14/10/2013", "06/11/2913", "22/05/2014", "10/11/2014", "20/01/2015",
"17/11/2015","31/08/2016", "17/11/2016", "16/03/2018", "22/03/2018", "12/11/2018", "15/11/2018","09/12/2019"},
reason={"Added support for JMS ports : MQSeries, ActiveMQ, Jeefs",
"If the same Jms port was used for the initial reception and a inMemory recive, the Jms resource was not generated in the deployment descriptors, fixed",
"Added DaoPort", 
"The jndi name of the inbound resource adapter didn't contain the process name so several processes using an inbound with the same name got mixed.",
"Added support for Inbound plugins","For websrv outbound port, if the url ConfigProperty is not an url, it's the global jndi name of service-resource from resources.xml", "Addapted for linked processes",
"Added workingCronExpression and workingCalendar", "Setting 'hibernateKey' for linked processes", "zenvizo-ra the OutboundConfigProperty was not set on rtcon[0]",
"added persistence in outbound zenvizo-ra",
"workingCronExpression + workingCalendar is now in EnterpriseApplication",
"in configureMdb() the config of the ejb was commented, so the acknowledge mode "+
"was the default one (auto) end not client acknowledge, so in case of an error the incomming file was aknowledged.",
"Added processName and portName in the ActivationConfigProperty of MDB",
"The jndi in zenvizo-out for outbound TcpIp was not modified from / to _",
"Added clientID for MDB","checkDoable() for ejb, if the port is an input one, the checks are skipped",
"Added generateWebApp for MDB to generate the webapps/WEB-INF/web.xml for the http proxy of tcp inbound connectors.",
"Uncommented the add of env-entry in the mdb as myMessage and MyReply are the same for all the linked processes. The process environment " +
"parameters are per process, so the value is not set, but no problem as they are supersed by the values of rtMdb for each linked process.",
"Added ejb persistence.", "Added ejb waitTimeout.", "If waitConnection ands waitTimeout <=0 forced to 5000ms."})
public class MultiDeploymentGenerator extends GeneratorBase {
  // Schema header passed to JavaXML.setFormat when ejb-jar.xml is written; the "xsd=" prefix marks
  // it as the schema form, next to the "dtd=" form below.
  static final String ejbJarSchema21=
	"xsd=xmlns=\"http://java.sun.com/xml/ns/j2ee\" "+
    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "+
    "xsi:schemaLocation=\"http://java.sun.com/xml/ns/j2ee http://java.sun.com/xml/ns/j2ee/ejb-jar_2_1.xsd\" "+
    "version=\"2.1\"";
  // DTD header for ejb-jar 2.1; generateEjbJar sets it together with ejbJarSchema21 on the same
  // converter.
  static final String ejbJarDtd21=
	"dtd=PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.1//EN\" "+
	"\"http://java.sun.com/dtd/ejb-jar_2_1.dtd\"";
  // DTD header for application.xml, used only by generateApplication.
  static final String appDtd13=
	"dtd=PUBLIC \"-//Sun Microsystems, Inc.//DTD J2EE Application 1.3//EN\" "+
	"\"http://java.sun.com/dtd/application_1_3.dtd\"";
  // Bit flags tested with MDB_TYPE, EJB_TYPE, FORM_TYPE, TIMER_TYPE and JMS_TYPE masks;
  // configureSession alone compares the whole value with FORM_TYPE using ==.
  int processType;
  // mdbList holds one MessageDriven per distinct port name, because configureMdb returns early
  // when a bean with that display name already exists. rtMdbList holds the main process's runtime
  // beans in the same order.
  List mdbList=new ArrayList();
  List rtMdbList=new ArrayList();
  // Created only by configureMdb, for an inbound port with httpProxy set to "true" and a
  // portNumber property; while it stays null, no web.xml is written.
  WebApp webApp;
  // At most one session bean exists; configureSession returns at once when this is already set.
  Session sessEjb;
  // Set only when the session bean is configured from a websrv port; it drives the writing of
  // webservices.xml.
  Webservices wsEjb;
  RtEjb rtSessEjb;
  // Created empty by populateRes. generateApplication appends its entries after the process's own
  // runtime jar.
  List rtEjbList;
  List rtEjbJarList;
  // Set at the end of populateRes so that the reference lists are built only once.
  boolean resOk;
  // ejb-jar reference lists built by populateRes; every bean receives the same arrays made from
  // them.
  List resRef;
  List resEnvRef;
  List ejbRef;
  // Runtime reference lists for the main process. The linked* lists further down hold one such
  // list per linked process.
  List rtResRef;
  List rtResEnvRef;
  List rtEjbRef;
  List rtSrvRef;
  List srvRef;
  // Filled by configureOutbound and configureRtOutbound and read by index together in
  // generateOutbound.
  List raList;
  List zenvizoRaList;
  // Class-path entries for MANIFEST.MF, de-duplicated by exact string match.
  List manifJar;
  List<LinkedProcess> linked;
  // Each linked* list has one element per linked process, in linked order: element i-1 belongs to
  // linked.get(i-1), matching loop index i in the methods that fill it.
  List linkedRtMdbList;
  List linkedRtEjbList;
  List linkedRtEjbJarList;
  List linkedRtResRef;
  List linkedRtResEnvRef;
  List linkedRtEjbRef;
  List linkedRtSrvRef;
  List linkedRtSessEjb;
  List linkedWsEjb;
  MultiDeploymentGenerator(zenvizo.process.bpel.Process p,String path,String url) {
	super(p,path,url);
  }
  // Every file in metaPath whose name starts with "linkedProcess." is loaded as a LinkedProcess,
  // in the order File.list returns them. The result is null, not an empty list, when nothing
  // matches. metaPath has to be a readable directory, because File.list returns null otherwise and
  // the loop reads list.length.
  static public List<LinkedProcess> loadLinked(String metaPath) throws Exception {
	File meta=new File(metaPath);
	String list[]=meta.list();
	List<LinkedProcess> list1=null;
	for(int i=0; i<list.length; ++i) {
	  if(list[i].startsWith("linkedProcess.")) {
	    LinkedProcess lp=new LinkedProcess(
	    	new File(metaPath,list[i]).getAbsolutePath());
	    if(list1==null)
	      list1=new ArrayList<LinkedProcess>();
	    list1.add(lp);
	  }
	}
	return(list1);
  }
  // Walks the main process and then each linked process, checking every outbound ejb port. An
  // EJBSQL subtype is rejected. The URI has to name a JNDI reference: after the first colon is
  // stripped, another colon must remain. For example "ejb:jndi:app/Orders" passes, while
  // "ejb:Orders" throws MissingResourceException. list must not be null, since its size is read
  // directly.
  static public void checkDoable(zenvizo.process.bpel.Process proc,List<LinkedProcess> list) throws Exception {
	int loops=1;
	loops+=list.size();
	Port port[]=null;
	ProcessBase procBase=proc;
 	for(int i=0; i<loops; ++i) {
      port=procBase.getDefinitions().getPort();
      for(int j=0; j<port.length; ++j) {
        // Receive ports are skipped; only ports the process calls out through are checked.
        if("ejb".equals(port[j].getType()) && (!port[j].isReceive())) {
          if("EJBSQL".equals(port[j].getSubType()))
            throw new UnsupportedOperationException(
              "EjbSql port "+port[j].getName()+" not supported in linked "+
              "processes, convert it to SqlWrapper");
          // EJB port must reference an external ejb : it can be local for the same container,
          // but it cannot be logical name
          String jndi=port[j].getUri();
          // Drops the scheme up to and including the first colon; the check below then needs a
          // second colon in the remainder.
          jndi=jndi.substring(jndi.indexOf(":")+1);
          if(jndi.indexOf(":")==-1)
            throw new MissingResourceException("Internal Ejb reference, not supported, "+
              "provide the JNDI name",
              procBase.getName(),port[j].getName());
        }
      }
      // procBase is advanced at the end of iteration i, so iteration i+1 checks linked.get(i); the
      // last iteration has nothing left to advance to.
      if(i<list.size())
        procBase=list.get(i);
	}
  }
  void setLinkedList(List<LinkedProcess> list) {
	this.linked=list;
  }
  void setType(int t) {
	this.processType=t;
  }
  // configureEjb, reached through generateEjbJar, fills the lists used by the later steps:
  // mdbList, rtMdbList, raList, zenvizoRaList, manifJar, webApp and the linked runtime lists. It
  // must therefore run first. Bit 4 of processType marks an asynchronous inbound process.
  void generate() throws Exception {
	// Writes ejb-jar.xml and MANIFEST.MF, and through configureEjb it fills every list the
	// following steps read.
	generateEjbJar();
	if((processType&MDB_TYPE)==MDB_TYPE) {
	  generateInbound();
	  generateRtInbound();
	}
	// Runs for every process type; it returns at once when no TcpIp outbound connector was
	// configured.
	generateOutbound();
	generateApplication();
    // This rewrites zenvizo-ra.xml files that already exist under appPath for ".rar" ports. It runs
    // last so that it sees every file written before it.
    reGenerateJca();
  }
  // Writes ejb-jar.xml under ejbMetaPath, then MANIFEST.MF beside it. The bean models are built by
  // configureEjb partway through, after the jar's description and display name are set and before
  // the enterprise-beans section is read.
  void generateEjbJar() throws Exception {
	// generate ejb-jar.xml
	StringBuffer sb=new StringBuffer(ejbMetaPath);
	(new File(ejbMetaPath)).mkdirs();
	sb.append(File.separator).append("ejb-jar.xml");
    PrintWriter out=new PrintWriter(new FileWriter(sb.toString()));
	{
      EjbJar jar=new EjbJar();
      // With no process description, a default of "Process ejb-jar for {process name}" is used.
      if(process.getDescription()==null) {
        StringBuffer descr=
          new StringBuffer("Process ejb-jar for ");
        descr.append(process.getName());
        jar.setDescription(descr.toString());
      } else
        jar.setDescription(process.getDescription());
      jar.setDisplayName(GenUtility.toJavaName(process.getName())+"BpEjb");
      EnterpriseBeans beans=new EnterpriseBeans();
      jar.setEnterpriseBeans(beans);
      // This call fills mdbList, sessEjb and manifJar, which the lines below and the manifest
      // section depend on.
      configureEjb();
      if(mdbList.size()>0)
        beans.setMessageDriven((MessageDriven[])
          mdbList.toArray(new MessageDriven[0]));
      if(sessEjb!=null) {
        Session ses[]=new Session[1];
        ses[0]=sessEjb;
        beans.setSession(ses);
      }
      AssemblyDescriptor assembly=new AssemblyDescriptor();
      jar.setAssemblyDescriptor(assembly);
      // One method entry is made per bean, and all of them go under a single unchecked permission
      // with method "*". The session bean, when present, takes slot 0 and the MDBs follow in
      // mdbList order through idx. For example, a session bean and two MDBs give mpsz 3 and
      // entries [session, mdb0, mdb1].
      int mpsz=mdbList.size();
      if(sessEjb!=null)
        ++mpsz;
      MethodPermission mp[]=new MethodPermission[1];
      mp[0]=new MethodPermission();
      mp[0].setUnchecked(""); // all methods
      EjbMethod ejbmt[]=new EjbMethod[mpsz];
      int idx=0;
      for(int i=0; i<mpsz; ++i) {
        ejbmt[i]=new EjbMethod();
        ejbmt[i].setMethodName("*");
	    if(i==0 && sessEjb!=null) {
	      ejbmt[i].setEjbName(sessEjb.getEjbName());
        } else {
		  ejbmt[i].setEjbName(((MessageDriven)mdbList.get(idx)).getEjbName());
		  ++idx;
		}
      }
      mp[0].setMethod(ejbmt);
      assembly.setMethodPermission(mp);
      JavaXML jconv=new JavaXML("ejb-jar");
      jconv.setFormat("class-comments=false");
      jconv.setFormat("allow-java-encodings=false");
	  jconv.setFormat("map.ejb-method=method");
      // Both the DTD header and the schema header are set on the same converter.
      jconv.setFormat(ejbJarDtd21);
      jconv.setFormat(ejbJarSchema21);
      String sxml=(String)jconv.convert(jar);
	  out.println(sxml);
      out.close();
	}
	// generate MANIFEST.MF
	sb=new StringBuffer(ejbMetaPath);
	sb.append(File.separator).append("MANIFEST.MF");
	out=new PrintWriter(new FileWriter(sb.toString()));
	out.println("Manifest-Version: 1.0");
	// The class path starts with classes/, then lists every .jar or .zip in appPath/lib, then the
	// manifJar entries. For example, lib containing a.jar and notes.txt with manifJar ["util/"]
	// gives "Class-Path: classes/ lib/a.jar util/".
	sb=new StringBuffer("Class-Path:");
	sb.append(" classes/");
	File libDir=new File(appPath+File.separator+"lib");
	if(libDir.exists()) {
      String jars[]=libDir.list();
	  // jars is checked for null because File.list can return null even when the directory exists.
	  for(int i=0; jars!=null && i<jars.length; ++i)
		if(jars[i].endsWith(".jar") || jars[i].endsWith(".zip"))
	      sb.append(" lib/").append(jars[i]);
	}
	if(manifJar!=null) {
	  int sz=manifJar.size();
	  for(int i=0; i<sz; ++i)
		sb.append(" ").append((String)manifJar.get(i));
	}
	out.println(sb.toString());
	out.close();
  }
  // For each port of type "mdb", writes an inbound connector ra.xml to appPath/{name}/META-INF.
  // The name is the port URI without its first four characters, cut to the last "/" segment:
  // "mdb:in/Orders" becomes "Orders". generateRtInbound later writes zenvizo-ra.xml into this same
  // directory without creating it.
  void generateInbound() throws Exception {
	Port pt[]=process.getDefinitions().getPort();
	Port mdb=null;
	for(int i=0; i<pt.length; ++i)
	  if("mdb".equals(pt[i].getType())) {
		mdb=pt[i];
		StringBuffer sb=new StringBuffer(appPath);
		String uri=mdb.getUri();
		// substring(4) drops a four-character scheme such as "mdb:"; the URI has to be at least
		// that long.
		uri=uri.substring(4);
		int sep=uri.lastIndexOf("/");
		if(sep!=-1)
		  uri=uri.substring(sep+1);
		sb.append(File.separatorChar).append(uri);
		sb.append(File.separatorChar).append("META-INF");
		String metaPath=sb.toString();
		(new File(metaPath)).mkdirs();
		Connector con=new Connector();
		if(mdb.getDescription()!=null)
		  con.setDescription(mdb.getDescription());
		else
		  con.setDescription("Inbound connector for "+mdb.getName());
		ConfigProperty cp[]=mdb.getConfigProperty();
		String activationspecClass=(String)ConfigProperty.getValue(
		  "activationspecClass",cp);
		// The socket connector is the default. A non-blank activationspecClass other than
		// SocketActivationSpec switches the adapter to GenericResourceAdapter with that class as
		// its activation spec.
		boolean socket=true;
		if(activationspecClass!=null
			&& activationspecClass.trim().length()>0
			&& !"zenvizo.connector.in.SocketActivationSpec".equals(
				activationspecClass))
		  socket=false;
		con.setDisplayName(uri);
		if(socket)
		  con.setEisType("Zenvizo Socket Connector");
		else if(activationspecClass.indexOf("ActivationSpec")!=-1)
		  con.setEisType("Zenvizo "+
	  	    activationspecClass.substring(0,
	  	      activationspecClass.indexOf("ActivationSpec"))+" Connector");
		else
		  con.setEisType("Zenvizo Inbound Plugin");
		con.setResourceadapterVersion("1.5");
		Resourceadapter ra=new Resourceadapter();
		con.setResourceadapter(ra);
		if(socket)
		  ra.setResourceadapterClass(
		    "zenvizo.connector.in.SocketResourceAdapter");
		else
		  ra.setResourceadapterClass("zenvizo.connector.in.GenericResourceAdapter");
		InboundResourceadapter in=new InboundResourceadapter();
		ra.setInboundResourceadapter(in);
	    Messageadapter ma=new Messageadapter();
	    in.setMessageadapter(ma);
		Messagelistener ml[]=new Messagelistener[1];
		ml[0]=new Messagelistener();
		ma.setMessagelistener(ml);
		// Each inbound adapter declares exactly one message listener, of type RequestReply,
		// whichever activation spec class is chosen.
		ml[0].setMessagelistenerType("zenvizo.connector.cci.RequestReply");
		Activationspec as=new Activationspec();
		ml[0].setActivationspec(as);
		if(socket)
		  as.setActivationspecClass(
		    "zenvizo.connector.in.SocketActivationSpec");
		else
		  as.setActivationspecClass(activationspecClass);
		// The outbound section always names the socket connection classes, the generic inbound
		// adapter included.
		OutboundResourceadapter ob=new OutboundResourceadapter();
		ra.setOutboundResourceadapter(ob);
		ConnectionDefinition cd[]=new ConnectionDefinition[1];
		cd[0]=new ConnectionDefinition();
		cd[0].setManagedconnectionfactoryClass(
		  "zenvizo.connector.SocketManagedConnectionFactory");
		cd[0].setConnectionfactoryInterface(
		  "javax.resource.cci.ConnectionFactory");
		cd[0].setConnectionfactoryImplClass(
		  "zenvizo.connector.SocketConnectionFactory");
		cd[0].setConnectionInterface("javax.resource.cci.Connection");
		cd[0].setConnectionImplClass("zenvizo.connector.SocketConnection");
		ob.setConnectionDefinition(cd);
		// write connector
		sb.append(File.separator).append("ra.xml");
        PrintWriter out=new PrintWriter(new FileWriter(sb.toString()));
        JavaXML jconv=new JavaXML("connector");
        jconv.setFormat("class-comments=false");
       	jconv.setFormat("allow-java-encodings=false");
       	jconv.setFormat("generate-all=false");
        jconv.setFormat("xsd="+
          "xmlns=\"http://www.w3.org/2001/XMLSchema\" "+
          "targetNamespace=\"http://java.sun.com/xml/ns/j2ee\" "+
          "xmlns:j2ee=\"http://java.sun.com/xml/ns/j2ee\" "+
          "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "+
          "version=\"1.5\"");
        String sxml=(String)jconv.convert(con);
		out.println(sxml);
        out.close();
	  }
  }
  // Writes zenvizo-ra.xml for each mdb port, with one RtConnector per process: the main one at
  // slot 0 and each linked process after it. The JNDI name "eis/{process}/{uri without scheme}" is
  // the same value configureRtMdb sets as the MDB's resource adapter. For example, process P with
  // "mdb:in/Orders" gives "eis/P/in/Orders".
  void generateRtInbound() throws Exception {
	// zenvizo-ra.xml
	Port pt[]=process.getDefinitions().getPort();
	int loops=1;
	if(linked!=null)
	  loops+=linked.size();
	Port mdb=null;
	ProcessBase pb=null;
	JavaXML jconv=null;
	for(int i=0; i<pt.length; ++i)
	  if("mdb".equals(pt[i].getType())) {
        mdb=pt[i];
        StringBuffer sb=new StringBuffer(appPath);
        String uri=mdb.getUri();
        uri=uri.substring(4);
        int sep=uri.lastIndexOf("/");
        if(sep!=-1)
          uri=uri.substring(sep+1);
        sb.append(File.separatorChar).append(uri);
        sb.append(File.separatorChar).append("META-INF");
        // The META-INF directory is not created here; it exists because generateInbound runs just
        // before this in generate().
        String metaPath=sb.toString();
        ZenvizoRa jra=new ZenvizoRa();
		RtConnector rtarray[]=new RtConnector[loops];
		jra.setRtConnector(rtarray);
		for(int j=0; j<loops; ++j) {
		  if(j==0)
		    pb=process;
		  else {
		    pb=linked.get(j-1);
		    // Each linked process has to define a port with the same name, or getUri below fails;
		    // mdb is reset from pt[i] on the next outer iteration.
		    mdb=pb.getDefinitions().getPort(mdb.getName());
		  }
		  RtConnector rt=new RtConnector();
          rtarray[j]=rt;
          rt.setDirection(1);
          rt.setJndiName("eis/"+pb.getName()+"/"+mdb.getUri().substring(4));
          // Every runtime connector, linked ones included, carries the directory name taken from
          // the main process's URI.
          rt.setName(uri);
		  // Inbound connectors carry no outbound config properties.
		  rt.setOutboundConfigProperty(null);
		}
        // write zenvizo-ra
        sb=new StringBuffer(metaPath);
        sb.append(File.separator).append("zenvizo-ra.xml");
        PrintWriter out=new PrintWriter(new FileWriter(sb.toString()));
        jconv=new JavaXML("zenvizo-ra");
        jconv.setFormat("class-comments=false");
       	jconv.setFormat("allow-java-encodings=false");
       	jconv.setFormat("generate-all=false");
        String sxml=(String)jconv.convert(jra);
		out.println(sxml);
        out.close();
      }
  }
  void generateOutbound() throws Exception {
    // A null raList means populateRes found no TcpIp connector port with config properties.
    if(raList==null)
      return;
    int sz=raList.size();
    for(int i=0; i<sz; ++i) {
      Connector con=(Connector)raList.get(i);
      ZenvizoRa jra=(ZenvizoRa)zenvizoRaList.get(i);
      StringBuffer sb=new StringBuffer(appPath);
      // raList and zenvizoRaList are read by the same index. The directory is named after the first
      // runtime connector's name, which is the port name.
      sb.append(File.separatorChar).append(jra.getRtConnector()[0].getName());
      sb.append(File.separatorChar).append("META-INF");
      String metaPath=sb.toString();
      (new File(metaPath)).mkdirs();
      // write ra.xml
      sb.append(File.separator).append("ra.xml");
      PrintWriter out=new PrintWriter(new FileWriter(sb.toString()));
      JavaXML jconv=new JavaXML("connector");
      jconv.setFormat("class-comments=false");
      jconv.setFormat("allow-java-encodings=false");
      jconv.setFormat("xsd="+
        "xmlns=\"http://www.w3.org/2001/XMLSchema\" "+
        "targetNamespace=\"http://java.sun.com/xml/ns/j2ee\" "+
        "xmlns:j2ee=\"http://java.sun.com/xml/ns/j2ee\" "+
        "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "+
        "version=\"1.5\"");
      String sxml=(String)jconv.convert(con);
      out.println(sxml);
      out.close();
      // write zenvizo-ra.xml
      sb=new StringBuffer(metaPath);
      sb.append(File.separator).append("zenvizo-ra.xml");
      out=new PrintWriter(new FileWriter(sb.toString()));
      jconv=new JavaXML("zenvizo-ra");
      jconv.setFormat("class-comments=false");
      jconv.setFormat("allow-java-encodings=false");
      sxml=(String)jconv.convert(jra);
      out.println(sxml);
      out.close();
	}
  }
  // Writes application.xml, then the runtime zenvizo-ea.xml and zenvizo-ejb-jar.xml, and also
  // webservices.xml, process.xml and web.xml when present. The module list starts with the
  // process's own ejb jar. After it comes a connector module for each jca or mdb port, each TcpIp
  // java port and each java port whose path ends in ".rar", plus an ejb module for each ejb port
  // that refers to a local bean.
  void generateApplication() throws Exception {
	Application app=new Application();
	if(process.getDescription()==null) { // generate a description
	  StringBuffer descr=
		new StringBuffer("Process J2ee application for ");
	  descr.append(process.getName());
	  // The customer domain is appended to the generated description only when it is not empty.
	  if(!StringUtility.isEmpty(process.getCustomerDomain()))
	    descr.append(" in domain ").append(process.getCustomerDomain());
	  app.setDescription(descr.toString());
	} else
	  app.setDescription(process.getDescription());
	app.setDisplayName(process.getName());
    List mods=new ArrayList();
	Module md=new Module();
	md.setEjb(ejbName+".jar");
	mods.add(md);
	Port port[]=process.getDefinitions().getPort();
	for(int i=0; i<port.length; ++i) {
      if("jca".equals(port[i].getType()) ||
        "mdb".equals(port[i].getType())) {
	    md=new Module();
	    // The module name is the URI without its four-character scheme, cut at the last "/" or,
	    // failing that, the platform separator: "jca:lib/Foo" gives "Foo.rar".
	    String uri=port[i].getUri();
	    uri=uri.substring(4);
	    int sep=uri.lastIndexOf("/");
	    if(sep==-1)
	      sep=uri.lastIndexOf(File.separator);
	    if(sep!=-1)
	      uri=uri.substring(sep+1);
	    md.setConnector(uri+".rar");
	    mods.add(md);
      } else if("java".equals(port[i].getType())) {
        // zenvizo.process.TcpIpConnector ==> {port name}.rar
		if(port[i].getUri().endsWith(":zenvizo.process.TcpIpConnector")) {
		  md=new Module();
		  md.setConnector(port[i].getName()+".rar");
		  mods.add(md);
		} else
		if(port[i].getPath()!=null &&
			port[i].getPath().endsWith(".rar")) {
		  md=new Module();
		  md.setConnector(port[i].getPath());
		  mods.add(md);
		}
      } else if("ejb".equals(port[i].getType())) {
		// A URI with a second colon after the first names an external JNDI bean and adds no
		// module. For example, "ejb:jndi:Orders" is skipped, while "ejb:Orders" goes on to use the
		// port path.
		String uri=port[i].getUri();
		int sep=uri.indexOf(":");
		if(sep>0) {
		  uri=uri.substring(sep+1);
		  sep=uri.indexOf(":");
		  if(sep!=-1)
		    continue;
		}
		// The module name is the last segment of the port path after "/" or "\": "ejbs/orders.jar"
		// gives "orders.jar".
		sep=port[i].getPath().lastIndexOf("/");
		String mn=null;
		if(sep==-1)
		  sep=port[i].getPath().lastIndexOf("\\");
		if(sep!=-1)
		  mn=port[i].getPath().substring(sep+1);
		else
		  mn=port[i].getPath();
		// The duplicate check compares the bare segment before ".jar" is appended, and only
		// against ejb modules already listed.
		int sz=mods.size();
		boolean found=false;
		for(int j=0; j<sz; ++j)
		  if(mn.equals(((Module)mods.get(j)).getEjb())) {
			found=true;
			break;
		  }
		if(!found) {
	      md=new Module();
	      if(!mn.endsWith(".jar"))
	        mn+=".jar";
	      md.setEjb(mn);
	      mods.add(md);
		}
	  }
	}
	app.setModule((Module[])mods.toArray(new Module[0]));
    StringBuffer sb=new StringBuffer(appMetaPath);
    (new File(appMetaPath)).mkdirs();
    sb.append(File.separator).append("application.xml");
    PrintWriter out=new PrintWriter(new FileWriter(sb.toString()));
	JavaXML jconv=new JavaXML("application");
    jconv.setFormat("class-comments=false");
    jconv.setFormat("allow-java-encodings=false");
	jconv.setFormat(appDtd13);
    String sxml=(String)jconv.convert(app);
	out.println(sxml);
	out.close();
	{
	  ZenvizoEa zenvizoEa=new ZenvizoEa();
	  zenvizoEa.setVersion(process.getVersion());
	  BusinessProcess bp=new BusinessProcess();
	  bp.setName(process.getName());
	  // Each process-type bit maps to its own flag, so a process can carry several at once.
	  if((processType&FORM_TYPE)==FORM_TYPE)
		bp.setUserInteraction(true);
	  if((processType&TIMER_TYPE)==TIMER_TYPE)
		bp.setTimerTriggered(true);
	  if((processType&EJB_TYPE)==EJB_TYPE)
		bp.setSynchronous(true);
	  if((processType&JMS_TYPE)==JMS_TYPE)
		bp.setAsynchronousJms(true);
	  if((processType&MDB_TYPE)==MDB_TYPE)
		bp.setAsynchronousInbound(true);
	  // A timer process is always startable; a form process is startable only if it has an initial
	  // port of type "work".
	  if((processType&TIMER_TYPE)==TIMER_TYPE)
		bp.setStartable(true);
	  else if((processType&FORM_TYPE)==FORM_TYPE) {
		for(int i=0; i<port.length; ++i) {
		  if(port[i].isInitial() &&
			  "work".equals(port[i].getType())) {
			bp.setStartable(true);
			break;
		  }
		}
	  }
	  ReporterDefinition rd[]=
        process.getDefinitions().getReporterDefinition();
      // One BiReporter is enough to set the bi flag; the loop stops at the first one.
      if(rd!=null)
        for(int i=0; i<rd.length; ++i)
          if(rd[i] instanceof BiReporter) {
            bp.setBi(true);
            break;
          }
	  if(process.getScope().hasAlert())
		bp.setAlert(true);
	  zenvizoEa.setBusinessProcess(bp);
	  // One EnterpriseApplication is built per process, main first, then linked processes in
	  // order.
	  int loops=1;
	  if(linked!=null)
	    loops+=linked.size();
      String hibernateKey=null;
	  ProcessBase procBase=process;
	  EnterpriseApplication apps[]=new EnterpriseApplication[loops];
	  zenvizoEa.setEnterpriseApplication(apps);
	  // A linked process uses its own runtime MDB list when linkedRtMdbList exists and falls back
	  // to the main list otherwise.
	  List curRtMdbList=rtMdbList;
	  for(int i=0; i<loops; ++i) {
		if(i>0) {
		  procBase=linked.get(i-1);
		  if(linkedRtMdbList!=null)
            curRtMdbList=(List)linkedRtMdbList.get(i-1);
          else
            curRtMdbList=rtMdbList;
		}
		EnterpriseApplication ea=new EnterpriseApplication();
		apps[i]=ea;
		if(procBase.getDescription()==null) { // generate a description
          StringBuffer descr=
            new StringBuffer("Process J2ee application for ");
          descr.append(procBase.getName());
          // The domain always comes from the main process, even for a linked process's
          // description.
          if(!StringUtility.isEmpty(process.getCustomerDomain()))
            descr.append(" in domain ").append(process.getCustomerDomain());
          ea.setDescription(descr.toString());
        } else
          ea.setDescription(procBase.getDescription());
		ea.setAutoEnable(procBase.getAutoEnable());
		ea.setBusinessProcess(true);
		ea.setWorkingCronExpression(procBase.getWorkingCronExpression());
		ea.setWorkingCalendar(procBase.getWorkingCalendar());
		ea.setCustomerDomain(process.getCustomerDomain());
        // BI reporters whose createSchema is false are named in excludeBiSchema; the others are
        // left out of that list.
        if(rd!=null) { // exclude bi schemas
          List excl=new ArrayList();
          for(int j=0; j<rd.length; ++j)
            if(rd[j] instanceof BiReporter) {
              BiReporter bir=(BiReporter)rd[j];
              if(!bir.getCreateSchema())
                excl.add(bir.getName());
            }
          if(excl.size()>0)
            ea.setExcludeBiSchema((String[])excl.toArray(new String[0]));
        }
	    // mods is reused here to hold this process's RtEjbJar entries, so it is cleared for each
	    // one.
	    mods.clear();
	    ea.setApplicationName(procBase.getName());
        // The main process name becomes the hibernate key of every linked process: main "Orders"
        // with linked "OrdersEU" gives OrdersEU the hibernateKey "Orders".
        if(i==0)	// initial process
          hibernateKey=procBase.getName();
        else		// add hibernateKey
          ea.setHibernateKey(hibernateKey);
	    RtEjbJar rtJar=new RtEjbJar();
	    rtJar.setModuleId(DeployDescriptor.createTargetModuleId());
	    // The process's own jar is added first, and zenvizo-ejb-jar.xml depends on it being at
	    // index 0.
	    mods.add(rtJar);
	    // The runtime jar name joins domain and application name with a space: domain "acme",
	    // appName "Orders" and ejbName "OrdersEjb" give "file:apps/acme Orders/OrdersEjb".
	    if(!StringUtility.isEmpty(process.getCustomerDomain()))
	      rtJar.setName("file:apps/"+process.getCustomerDomain()+" "+
	        appName+"/"+ejbName);
	    else
	      rtJar.setName("file:apps/"+appName+"/"+ejbName);
	    // configureMdb adds one runtime bean to rtMdbList and one to each linked list per
	    // configured port, so sz also matches the linked lists.
	    int sz=rtMdbList.size();
	    rtJar.setRtMessageDriven((RtMessageDriven[])curRtMdbList.
          toArray(new RtMessageDriven[sz]));
	    // Slot 0 uses rtSessEjb; a linked process uses its entry from linkedRtSessEjb, built by
	    // configureSession.
	    if(rtSessEjb!=null) {
	      RtEjb re1[]=new RtEjb[1];
          if(i==0)
	        re1[0]=rtSessEjb;
	      else
	        re1[0]=(RtEjb)linkedRtSessEjb.get(i-1);
	      rtJar.setRtEjb(re1);
	    }
	    if(rtEjbJarList!=null) {
		  if(i==0)
	        mods.addAll(rtEjbJarList);
	      else
	        mods.addAll((List)linkedRtEjbJarList.get(i-1));
		}
	    ea.setRtEjbJar((RtEjbJar[])mods.toArray(new RtEjbJar[0]));
        // Persistence and wait timeout are given in seconds on the main process and stored in
        // milliseconds on every bean: persistence 30 becomes 30000.
        for(RtEjbJar rj : ea.getRtEjbJar()) {
		  if(rj.getRtEjb() != null) {
            for(RtEjb re1 : rj.getRtEjb()) {
              re1.setPersistence(process.getPersistence()*1000);
			  // A wait timeout of zero or less is replaced with 5 on the process itself, so every
			  // bean, linked ones included, gets 5000 ms.
			  if(process.getWaitTimeout()<=0)
				process.setWaitTimeout(5);
              re1.setWaitTimeout(process.getWaitTimeout()*1000);
            }
		  }
		  if(rj.getRtMessageDriven() != null) {
		    for(RtMessageDriven rm : rj.getRtMessageDriven()) {
		      rm.setPersistence(process.getPersistence()*1000);
			  if(process.getWaitTimeout()<=0)
				process.setWaitTimeout(5);
		      rm.setWaitTimeout(process.getWaitTimeout()*1000);
		    }
		  }
		}
	  }
      sb=new StringBuffer(appMetaPath);
      sb.append(File.separator).append("zenvizo-ea.xml");
      out=new PrintWriter(new FileWriter(sb.toString()));
      jconv=new JavaXML("zenvizo-ea");
      jconv.setFormat("class-comments=false");
      jconv.setFormat("allow-java-encodings=false");
      sxml=(String)jconv.convert(zenvizoEa);
      out.println(sxml);
      out.flush();
      out.close();
	  // generate zenvizo-ejb-jar
      ZenvizoEjbJar je=new ZenvizoEjbJar();
	  // zenvizo-ejb-jar.xml takes one runtime jar per process, in the same order as the enterprise
	  // applications.
	  RtEjbJar rtj[]=new RtEjbJar[zenvizoEa.getEnterpriseApplication().length];
	  for(int i=0; i<rtj.length; ++i)
	    rtj[i]=zenvizoEa.getEnterpriseApplication()[i].getRtEjbJar()[0];
	  je.setRtEjbJar(rtj);
      sb=new StringBuffer(ejbMetaPath);
      sb.append(File.separator).append("zenvizo-ejb-jar.xml");
      out=new PrintWriter(new FileWriter(sb.toString()));
      jconv=new JavaXML("zenvizo-ejb-jar");
      jconv.setFormat("class-comments=false");
      jconv.setFormat("allow-java-encodings=false");
      sxml=(String)jconv.convert(je);
      out.println(sxml);
      out.close();
	  // generate webservices.xml
      if(wsEjb!=null) {
		sb=new StringBuffer(ejbMetaPath);
		sb.append(File.separator).append("webservices.xml");
		out=new PrintWriter(new FileWriter(sb.toString()));
		jconv=new JavaXML("webservices");
		jconv.setFormat("class-comments=false");
		jconv.setFormat("allow-java-encodings=false");
		sxml=(String)jconv.convert(wsEjb);
		out.println(sxml);
		out.close();
      }
	  // generate also process.xml
	  sb=new StringBuffer(appMetaPath);
	  sb.append(File.separator).append("process.xml");
	  out=new PrintWriter(new FileWriter(sb.toString()));
	  // toXml serializes the process model itself, next to application.xml.
	  out.println(toXml(process));
	  out.close();
	  // generate web.xml
	  if(webApp!=null) {
	    sb=new StringBuffer(appPath);
		sb.append(File.separator).append("webapps");
        sb.append(File.separator).append("WEB-INF");
        (new File(sb.toString())).mkdirs();
		sb.append(File.separator).append("web.xml");
	    out=new PrintWriter(new FileWriter(sb.toString()));
        // This converter gets no root name, unlike the other descriptors.
        jconv=new JavaXML();
        jconv.setFormat("class-comments=false");
        jconv.setFormat("allow-java-encodings=false");
        sxml=(String)jconv.convert(webApp);
	    out.println(sxml);
	    out.close();
	  }
    }
  }
  // populateRes runs first so the reference lists exist before any bean copies them. Without the
  // EJB bit, a session bean is created with no port for form and timer processes. sessEjb is then
  // already set, so later configureSession calls for ejb or websrv ports return without effect.
  void configureEjb() throws Exception {
    populateRes();
    Activity input[]=process.getReceive();
    if((processType&EJB_TYPE)==0)
	  configureSession(null);
	for(int i=0; i<input.length; ++i) {
	  // A Receive on a jms or mdb port becomes an MDB only when it creates an instance or when
	  // neither it nor the process is in memory; in-memory receives are handled as references by
	  // populateRes instead.
	  if(input[i] instanceof Receive) {
        Receive rcv=(Receive)input[i];
        Port port=process.getDefinitions().getPort(rcv.getPortName());
        if("jms".equals(port.getType()) ||
        	"mdb".equals(port.getType())) { // they should map to mdb
          if(rcv.getCreateInstance()
        	|| (!rcv.getInMemory() && !process.getInMemory()))
            configureMdb(rcv.getPortName(),
        	  (port.getOperation().length==1),rcv.getOperationName());
        } else if("ejb".equals(port.getType())
           || "websrv".equals(port.getType()))
          configureSession(rcv.getPortName());
      } else { //Pick method
		// Every onMessage of a Pick is configured with no in-memory check; configureMdb ignores a
		// port that already has a bean.
		Pick pick=(Pick)input[i];
		OnMessage om[]=pick.getOnMessage();
		for(int j=0; j<om.length; ++j) {
		  String pn=om[j].getPortName();
		  Port port=process.getDefinitions().getPort(pn);
          if("jms".equals(port.getType()) ||
        	"mdb".equals(port.getType()))
            configureMdb(om[j].getPortName(),
        	  (port.getOperation().length==1),om[j].getOperationName());
          else if("ejb".equals(port.getType())
              || "websrv".equals(port.getType()))
            configureSession(om[j].getPortName());
		}
	  }
	}
  }
  // Builds one MessageDriven bean per port for ejb-jar.xml, then one RtMessageDriven per process
  // through configureRtMdb. A port name already in mdbList returns before anything is added, so
  // neither the bean nor its runtime entries are duplicated.
  void configureMdb(String pn,boolean envRecName,String opName) throws Exception {
    Port port=process.getDefinitions().getPort(pn);
    int concur=-1;
    Operation ops[]=port.getOperation();
    int opIndex=0;
    // opIndex stays 0 when no operation has the given name.
    for(int i=0; ops!=null && i<ops.length; ++i)
      if(opName.equals(ops[i].getName())) {
        opIndex=i;
        break;
      }
    if(process.getStrictOrder() && port.isInitial())
      concur=1;
    else if(process.getMaxInstances()>0)
      concur=process.getMaxInstances();
    Iterator it=mdbList.iterator();
    while(it.hasNext()) {
      MessageDriven b=(MessageDriven)it.next();
      if(b.getDisplayName().equals(port.getName()))
        return;
    }
    // configure ejb
    boolean jms=(!"mdb".equals(port.getType()));
	boolean generateWebApp=false;
    MessageDriven mdb=new MessageDriven();
    ConfigProperty cp[]=port.getConfigProperty();
    mdb.setDisplayName(port.getName());
    mdb.setEjbName("ejb/"+GenUtility.toJavaName(port.getName()));
    mdb.setEjbClass(getPackageName()+"."+GenUtility.toJavaClass(process.getName()));
    String uri=port.getUri();
    if(port.getDescription()==null) { // generate a simple description
      StringBuffer sb=new StringBuffer("Process ");
      if(jms)
        sb.append("JMS ");
      else
        sb.append(" inbound connector ");
      sb.append("Message Driven Bean for ");
      if(jms) {
        // A JMS URI has the form "jms:{factory}#{destination}": "jms:jms/CF#jms/Q" gives factory
        // "jms/CF" and destination "jms/Q". A URI without "#" makes substring fail.
        int sep=uri.indexOf("#");
        sb.append("factory ").append(uri.substring(4,sep));
        sb.append(" and destination ").append(uri.substring(sep+1));
      } else
        sb.append(uri.substring(4));
      mdb.setDescription(sb.toString());
    } else
      mdb.setDescription(port.getDescription());
    if(jms) {
      mdb.setMessagingType("javax.jms.MessageListener");
      String sel=(String)ConfigProperty.getValue("messageSelector",cp);
      if(sel!=null && sel.length()>0)
        mdb.setMessageSelector(sel);
    } else {
      // An inbound connector MDB listens on RequestReply unless the port sets messagingType.
      String mlt=(String)ConfigProperty.getValue("messagingType",cp);
      if(mlt==null)
        mlt="zenvizo.connector.cci.RequestReply";
      mdb.setMessagingType(mlt);
      mlt=(String)ConfigProperty.getValue("messageSelector",cp);
      if(mlt!=null && mlt.length()>0)
        mdb.setMessageSelector(mlt);
    }
    // config properties
    ArrayList acpList=new ArrayList();
    if(cp!=null) {
	  boolean domainSet=false;
      for(int i=0; i<cp.length; ++i) {
        if(cp[i].getConfigPropertyValue()!=null) {
          String cpn=cp[i].getConfigPropertyName();
          if(jms) {
            if(!"acknowledgeMode".equals(cpn)
                && !"destinationType".equals(cpn) && !"messageSelector".equals(cpn)
        	    && !"subscriptionDurability".equals(cpn)
				&& ! "clientID".equals(cpn))
              continue;
          } else {
            if("activationspecClass".equals(cpn)
				|| "useOriginalParameters".equals(cpn))
              continue;
			else if("httpProxy".equals(cpn)) {
              if("true".equals(cp[i].getConfigPropertyValue()))
		        generateWebApp=true;
			  continue;
			}
          }
		  if("customerDomain".equals(cpn))
		    domainSet=true;
          ActivationConfigProperty acp=new ActivationConfigProperty();
          acp.setActivationConfigPropertyName(cpn);
          String cpv=cp[i].getConfigPropertyValue().toString();
          acp.setActivationConfigPropertyValue(cpv);
          acpList.add(acp);
        }
      }
	  // The process's customer domain is added only when the port did not set customerDomain
	  // itself.
	  if(!domainSet && !StringUtility.isEmpty(process.getCustomerDomain())) {
        ActivationConfigProperty acp=new ActivationConfigProperty();
        acp.setActivationConfigPropertyName("customerDomain");
		acp.setActivationConfigPropertyValue(process.getCustomerDomain());
        acpList.add(acp);
	  }
      // processName and portName are appended only when the port has config properties at all.
      ActivationConfigProperty acp=new ActivationConfigProperty();
      acp.setActivationConfigPropertyName("processName");
      acp.setActivationConfigPropertyValue(process.getName());
      acpList.add(acp);
      acp=new ActivationConfigProperty();
      acp.setActivationConfigPropertyName("portName");
      acp.setActivationConfigPropertyValue(port.getName());
      acpList.add(acp);
    }
    // For JMS the acknowledge mode is always Client-acknowledge: an existing value is overwritten
    // in place, otherwise one is added. With no properties at all, a Queue destination type is
    // added too.
    if(jms) {
	  if(cp!=null) {
		// JMS config properties exists:
	    // check if acknowledgeMode was set, if not add Client-acknowledge
		int sz=acpList.size();
		boolean exists=false;
		for(int i=0; i<sz; ++i) {
		  ActivationConfigProperty acp=
			(ActivationConfigProperty)acpList.get(i);
		  String an=acp.getActivationConfigPropertyName();
		  if("acknowledgeMode".equals(an)) {
		    acp.setActivationConfigPropertyValue("Client-acknowledge");
			exists=true;
			break;
		  }
		}
		if(!exists) {
		  ActivationConfigProperty acp=new ActivationConfigProperty();
		  acp.setActivationConfigPropertyName("acknowledgeMode");
		  acp.setActivationConfigPropertyValue("Client-acknowledge");
		  acpList.add(acp);
		}
	  } else {
		// no JMS config properties
		ActivationConfigProperty acp=new ActivationConfigProperty();
		acp.setActivationConfigPropertyName("acknowledgeMode");
		acp.setActivationConfigPropertyValue("Client-acknowledge");
	    acpList.add(acp);
		// always add destinationType of Queue
	    acp=new ActivationConfigProperty();
	    acp.setActivationConfigPropertyName("destinationType");
	    acp.setActivationConfigPropertyValue("javax.jms.Queue");
	    acpList.add(acp);
	  }
    }
    if(acpList.size()>0) {
      ActivationConfig ac=new ActivationConfig();
      ac.setActivationConfigProperty(
        (ActivationConfigProperty[])acpList.toArray(new ActivationConfigProperty[0]));
      mdb.setActivationConfig(ac);
    }
    // A transacted process gets bean-managed transactions; otherwise the type is left unset.
    if(process.getTransacted())
      mdb.setTransactionType("Bean");
    // Each MDB receives arrays built from the same shared reference lists.
    if(resRef!=null)
      mdb.setResourceRef((ResourceRef[])resRef.toArray(
        new ResourceRef[0]));
    if(resEnvRef!=null)
      mdb.setResourceEnvRef((ResourceEnvRef[])resEnvRef.toArray(
        new ResourceEnvRef[0]));
    if(ejbRef!=null)
      mdb.setEjbRef((EjbRef[])ejbRef.toArray(
        new EjbRef[0]));
    if(srvRef!=null)
      mdb.setServiceRef((ServiceRef[])srvRef.toArray(
        new ServiceRef[0]));
    /* add env-entry + {config param} */
    ArrayList environment=new ArrayList();
	EnvEntry ee=null;
    // myMessage holds the operation's best output message URI after its first colon. The message
    // name is used instead when that part is empty or the URI starts with "java:". For example,
    // "xml:orders/Order" gives "orders/Order".
    if(envRecName) {
      ee=new EnvEntry();
      ee.setEnvEntryName("myMessage");
      ee.setEnvEntryType("java.lang.String");
      String mn=null;
      mn=port.getOperation()[opIndex].getBestOutput();
      Message msg=process.getDefinitions().getMessage(mn);
      int sep=msg.getUri().indexOf(":");
      String muri=msg.getUri().substring(sep+1);
      if(muri.length()==0 || msg.getUri().startsWith("java:"))
        muri=mn;
      ee.setEnvEntryValue(muri);
      environment.add(ee);
    }
    // myReply is added only for inbound connector MDBs whose operation has a best input message.
    if(!jms && envRecName) {
      if(port.getOperation()[opIndex].getBestInput()!=null) {
        ee=new EnvEntry();
        ee.setEnvEntryName("myReply");
        ee.setEnvEntryType("java.lang.String");
        String mn=port.getOperation()[opIndex].getBestInput();
        ee.setEnvEntryValue(mn);
        environment.add(ee);
      }
    }
    // Config parameters are declared here without values; configureRtMdb gives each process its
    // own values.
    if(process.getConfigParameter()!=null) {
      ConfigParameter cpar[]=process.getConfigParameter();
      for(int i=0; i<cpar.length; ++i) {
        ee=new EnvEntry();
        ee.setEnvEntryName(cpar[i].getName());
        ee.setEnvEntryType("java.lang.String");
        environment.add(ee);
      }
    }
    if(environment.size()>0)
      mdb.setEnvEntry((EnvEntry[])environment.toArray(new EnvEntry[0]));
    mdbList.add(mdb);
    // generate web.xml into webapps
    if(generateWebApp && ConfigProperty.getValue("portNumber",
    		cp)!=null) {
	  // create the webApp when the http proxy is enabled
	  webApp=new WebApp();
	  String domain="";
      if(!StringUtility.isEmpty(process.getCustomerDomain()))
        domain=process.getCustomerDomain()+"/";
      webApp.setDisplayName(domain+ process.getName());
    }
    // setup runtime objects
    int loops=1;
    if(linked!=null) {
      loops+=linked.size();
      if(linkedRtMdbList==null)
        linkedRtMdbList=new ArrayList();
    }
    Port curPort=port;
    for(int i=0; i<loops; ++i) {
	  RtMessageDriven curRtMdb=new RtMessageDriven();
	  curRtMdb.setModuleId(DeployDescriptor.createTargetModuleId());
      if(i>0) {
        List transRtMdb=null;
        // A size below i means the linked process has no list yet. With two linked processes, the
        // first call finds sizes 0 and 1 and adds both lists, and later calls reuse them.
        if(linkedRtMdbList.size()<i) {
          transRtMdb=new ArrayList();
          linkedRtMdbList.add(transRtMdb);
        } else
          transRtMdb=(List)linkedRtMdbList.get(i-1);
	    transRtMdb.add(curRtMdb);
        ProcessBase procBase=linked.get(i-1);
        curPort=procBase.getDefinitions().getPort(port.getName());
        // The main port's operations are copied onto the linked port, so configureRtMdb finds the
        // same operation index and messages.
        curPort.setOperation(port.getOperation());
        // Each process gets its own servlet for the port in the shared web app.
        if(webApp!=null)
          generateWebApp(process.getCustomerDomain(),
			procBase.getName(),curPort);
      } else {
		rtMdbList.add(curRtMdb);
        if(webApp!=null)
          generateWebApp(process.getCustomerDomain(),
			process.getName(),curPort);
      }
      configureRtMdb(curPort,i,envRecName,opName,curRtMdb);
    }
  }
  // Builds the runtime MDB for one process: linkIdx 0 uses the main process and its runtime
  // reference lists, and a larger index uses the linked process and its lists at linkIdx-1. The
  // bean's ejb name comes from the port and its JNDI name from the process, so the linked beans
  // share an ejb name but differ in JNDI name.
  void configureRtMdb(Port port,int linkIdx,boolean envRecName,
	String opName,RtMessageDriven rtMdb) throws Exception {
	ProcessBase procBase=process;
	List rtResRef=this.rtResRef;
	List rtResEnvRef=this.rtResEnvRef;
	List rtEjbRef=this.rtEjbRef;
	List rtSrvRef=this.rtSrvRef;
	if(linkIdx>0) {
	  procBase=linked.get(linkIdx-1);
      rtResRef=(List)linkedRtResRef.get(linkIdx-1);
      rtResEnvRef=(List)linkedRtResEnvRef.get(linkIdx-1);
      rtEjbRef=(List)linkedRtEjbRef.get(linkIdx-1);
      rtSrvRef=(List)linkedRtSrvRef.get(linkIdx-1);
	}
    int concur=-1;
    Operation ops[]=port.getOperation();
    int opIndex=0;
    for(int i=0; ops!=null && i<ops.length; ++i)
      if(opName.equals(ops[i].getName())) {
        opIndex=i;
        break;
      }
    // Max instances is 1 for the initial port of a strict-order process, otherwise the process
    // maximum when it is above 0, otherwise -1. For example, a maximum of 4 without strict order
    // gives 4.
    if(process.getStrictOrder() && port.isInitial())
      concur=1;
    else if(process.getMaxInstances()>0)
      concur=process.getMaxInstances();
    boolean jms=(!"mdb".equals(port.getType()));
    ConfigProperty cp[]=port.getConfigProperty();
    rtMdb.setEjbName("ejb/"+GenUtility.toJavaName(port.getName()));
    rtMdb.setJndiName("ejb/"+GenUtility.toJavaName(procBase.getName()));
    rtMdb.setMaxInstances(concur);
    String uri=port.getUri();
    // config properties
    ArrayList acpList=new ArrayList();
    if(cp!=null) {
      for(int i=0; i<cp.length; ++i) {
        if(cp[i].getConfigPropertyValue()!=null) {
          String cpn=cp[i].getConfigPropertyName();
          // JMS keeps the same five properties as configureMdb. Inbound ports drop
          // activationspecClass, httpProxy and useOriginalParameters and keep the rest.
          if(jms) {
            if(!("acknowledgeMode".equals(cpn)
                || "destinationType".equals(cpn)
                || "messageSelector".equals(cpn)
        	    || "subscriptionDurability".equals(cpn)
				|| "clientID".equals(cpn)))
              continue;
          } else if("activationspecClass".equals(cpn)
          		|| "httpProxy".equals(cpn)
				|| "useOriginalParameters".equals(cpn))
            continue;
          ActivationConfigProperty acp=new ActivationConfigProperty();
          acp.setActivationConfigPropertyName(cpn);
          String cpv=cp[i].getConfigPropertyValue().toString();
          acp.setActivationConfigPropertyValue(cpv);
          acpList.add(acp);
        }
      }
    }
    if(jms) {
	  if(cp!=null) {
		// JMS config properties exists:
	    // check if acknowledgeMode was set, if not add Client-acknowledge
		int sz=acpList.size();
		boolean exists=false;
		for(int i=0; i<sz; ++i) {
		  ActivationConfigProperty acp=
			(ActivationConfigProperty)acpList.get(i);
		  String an=acp.getActivationConfigPropertyName();
		  if("acknowledgeMode".equals(an)) {
		    acp.setActivationConfigPropertyValue("Client-acknowledge");
			exists=true;
			break;
		  }
		}
		if(!exists) {
		  ActivationConfigProperty acp=new ActivationConfigProperty();
		  acp.setActivationConfigPropertyName("acknowledgeMode");
		  acp.setActivationConfigPropertyValue("Client-acknowledge");
		  acpList.add(acp);
		}
	  } else {
		// no JMS config properties
		ActivationConfigProperty acp=new ActivationConfigProperty();
		acp.setActivationConfigPropertyName("acknowledgeMode");
		acp.setActivationConfigPropertyValue("Client-acknowledge");
	    acpList.add(acp);
	    // always add destinationType of Queue
	    acp=new ActivationConfigProperty();
	    acp.setActivationConfigPropertyName("destinationType");
	    acp.setActivationConfigPropertyValue("javax.jms.Queue");
	    acpList.add(acp);
	  }
	  // Factory and destination come from this process's port URI, so a linked process can point
	  // to other JMS objects.
	  int sep=uri.indexOf("#");
      rtMdb.setConnectionFactory(uri.substring(4,sep));
      rtMdb.setDestination(uri.substring(sep+1));
      // The runtime principal is set only when a user is given; the password goes through
      // Cipher.crypt and the result is stored in both password fields.
      String usr=(String)ConfigProperty.getValue("user",cp);
      if(usr!=null) {
        ResourcePrincipal rp=new ResourcePrincipal();
        rp.setUser(usr);
        String pwd=(String)ConfigProperty.getValue("password",cp);
        if(pwd!=null)
          pwd=Cipher.crypt("WL",pwd);
        rp.setPassword(pwd);
        rp.setEncryptedPassword(pwd);
        rtMdb.setResourcePrincipal(rp);
      }
    }
    else {
	  // inbound resource adapter jndi: eis/{process}/{adapter}
	  String con=procBase.getName()+"/"+uri.substring(4);
	  if(!con.startsWith("eis/"))
	    con="eis/"+con;
      rtMdb.setResourceAdapter(con);
    }
    if(acpList.size()>0) {
      ActivationConfig ac=new ActivationConfig();
      ac.setActivationConfigProperty(
        (ActivationConfigProperty[])acpList.toArray(new ActivationConfigProperty[0]));
      rtMdb.setActivationConfigProperty(ac.getActivationConfigProperty());
    }
    // The guards test the ejb-jar lists, while the arrays come from this process's runtime lists,
    // which populateRtRes has created by now.
    if(resRef!=null)
      rtMdb.setRtResourceRef((RtResourceRef[])rtResRef.toArray(
        new RtResourceRef[0]));
    if(resEnvRef!=null)
      rtMdb.setRtResourceEnvRef((RtResourceEnvRef[])rtResEnvRef.toArray(
        new RtResourceEnvRef[0]));
    if(ejbRef!=null)
      rtMdb.setRtEjbRef((RtEjbRef[])rtEjbRef.toArray(
        new RtEjbRef[0]));
    if(srvRef!=null)
      rtMdb.setRtServiceRef((RtServiceRef[])rtSrvRef.toArray(
        new RtServiceRef[0]));
    /* add env-entry + {config param} */
    ArrayList environment=new ArrayList();
	EnvEntry ee=null;
    if(envRecName) {
      ee=new EnvEntry();
      ee.setEnvEntryName("myMessage");
      ee.setEnvEntryType("java.lang.String");
      String mn=null;
      mn=port.getOperation()[opIndex].getBestOutput();
      // The message is looked up in the main process's definitions, whichever process this bean is
      // for.
      Message msg=process.getDefinitions().getMessage(mn);
      int sep=msg.getUri().indexOf(":");
      String muri=msg.getUri().substring(sep+1);
      if(muri.length()==0 || msg.getUri().startsWith("java:"))
        muri=mn;
      ee.setEnvEntryValue(muri);
      environment.add(ee);
    }
    if(!jms && envRecName) {
      if(port.getOperation()[opIndex].getBestInput()!=null) {
        ee=new EnvEntry();
        ee.setEnvEntryName("myReply");
        ee.setEnvEntryType("java.lang.String");
        String mn=port.getOperation()[opIndex].getBestInput();
        ee.setEnvEntryValue(mn);
        environment.add(ee);
      }
    }
    // Here each process supplies its own parameter values, unlike the value-less declarations in
    // ejb-jar.xml.
    if(procBase.getConfigParameter()!=null) {
      ConfigParameter cpar[]=procBase.getConfigParameter();
      for(int i=0; i<cpar.length; ++i) {
        ee=new EnvEntry();
        ee.setEnvEntryName(cpar[i].getName());
        ee.setEnvEntryType("java.lang.String");
        ee.setEnvEntryValue(cpar[i].getValue());
        environment.add(ee);
      }
    }
    if(environment.size()>0)
      rtMdb.setEnvEntry((EnvEntry[])environment.toArray(new EnvEntry[0]));
  }
  // Builds the single stateless session bean and its runtime entries; later calls return at once.
  // With a null pn, a placeholder port is used, named after the process type.
  void configureSession(String pn) throws Exception {
    if(sessEjb!=null)
      return;
    Port port=null;
    int concur=-1;
    if(process.getMaxInstances()>0)
      concur=process.getMaxInstances();
    if(pn!=null) {
      port=process.getDefinitions().getPort(pn);
      // A websrv port turns the session bean into a web service endpoint.
      if("websrv".equals(port.getType())) {
        wsEjb=new Webservices();
        if(linked!=null)
          linkedWsEjb=new ArrayList();
      }
      // Strict order limits concurrency to 1 only when this port receives the first message,
      // either directly or as one of the first Pick's onMessage ports.
      if(process.getStrictOrder()) {
        Activity first=process.getFirstReceive();
        if(first!=null) {
          if(first instanceof Receive) {
            Receive rcv=(Receive)first;
            if(rcv.getPortName().equals(port.getName()))
              concur=1;
          } else {
            OnMessage om[]=((Pick)first).getOnMessage();
            for(int i=0; om!=null && i<om.length; ++i)
              if(om[i].getPortName().equals(port.getName())) {
                concur=1;
                break;
              }
          }
        }
      }
    } else {
      port=new Port();
      // The exact comparison means any combination of flags, FORM_TYPE included, gets the timer
      // name.
      if(processType==FORM_TYPE)
        port.setName("Work Flow type ejb");
      else
        port.setName("Timer type ejb");
    }
	sessEjb=new Session();
    String procName=getJavaName();
    sessEjb.setDisplayName(port.getName());
    sessEjb.setEjbName("ejb/"+procName);
    sessEjb.setEjbClass(getPackageName()+"."+
      GenUtility.toJavaClass(process.getName()));
    sessEjb.setHome(getPackageName()+"."+
      GenUtility.toJavaClass(process.getName())+"Home");
    sessEjb.setRemote(getPackageName()+"."+
      GenUtility.toJavaClass(process.getName())+"Ejb");
    // One web service description is made per process: the main one is named by getJavaName() and
    // a linked one by its plain process name, each with "{name}.wsdl".
    if(wsEjb!=null) {
      sessEjb.setServiceEndpoint(sessEjb.getRemote());
      int loops=1;
      if(linked!=null)
        loops+=linked.size();
      wsEjb.setDescription("Process WebService for "+procName);
      wsEjb.setDisplayName(sessEjb.getEjbName());
      WebserviceDescription wsd[]=new WebserviceDescription[loops];
      wsEjb.setWebserviceDescription(wsd);
      String curPn=procName;
      for(int i=0; i<loops; ++i) {
        if(i>0) {
          ProcessBase procBase=linked.get(i-1);
          curPn=procBase.getName();
        }
        wsd[i]=new WebserviceDescription();
        wsd[i].setWebserviceDescriptionName(curPn);
        wsd[i].setWsdlFile(curPn+".wsdl");
        PortComponent pc[]=new PortComponent[1];
        wsd[i].setPortComponent(pc);
        pc[0]=new PortComponent();
        pc[0].setServiceEndpointInterface(sessEjb.getServiceEndpoint());
        pc[0].setPortComponentName(curPn);
        pc[0].setServiceImplBean(sessEjb.getEjbClass());
        zenvizo.process.bpel.Operation op[]=port.getOperation();
        boolean attachment=false;
        // Any operation with an input or output attachment adds the attachment handler; only the
        // main port's operations are checked.
        for(int j=0; j<op.length; ++j)
          if(op[j].getInputAttachment()!=null
            || op[j].getOutputAttachment()!=null) {
            attachment=true;
            break;
          }
        if(attachment) {
          Handler hand[]=new Handler[1];
          hand[0]=new Handler();
          hand[0].setHandlerName("AttachmentHandler");
          hand[0].setHandlerClass("zenvizo.process.AttachHandler");
          pc[0].setHandler(hand);
        }
      }
    }
    sessEjb.setSessionType("Stateless");
    if(port.getDescription()==null) // generate a simple description
      sessEjb.setDescription("Process Session Ejb "+sessEjb.getEjbName());
    else
      sessEjb.setDescription(port.getDescription());
    // Session beans always use container-managed transactions, whatever the process's transacted
    // setting.
    sessEjb.setTransactionType("Container");
    if(resRef!=null)
      sessEjb.setResourceRef((ResourceRef[])resRef.toArray(
        new ResourceRef[0]));
    if(resEnvRef!=null)
      sessEjb.setResourceEnvRef((ResourceEnvRef[])resEnvRef.toArray(
        new ResourceEnvRef[0]));
    if(ejbRef!=null)
      sessEjb.setEjbRef((EjbRef[])ejbRef.toArray(
        new EjbRef[0]));
    if(srvRef!=null)
      sessEjb.setServiceRef((ServiceRef[])srvRef.toArray(
        new ServiceRef[0]));
    /* add env-entry + {config param} */
    if(process.getConfigParameter()!=null) {
      ConfigParameter cpar[]=process.getConfigParameter();
      EnvEntry ee[]=new EnvEntry[cpar.length];
      for(int i=0; i<ee.length; ++i) {
        ee[i]=new EnvEntry();
        ee[i].setEnvEntryName(cpar[i].getName());
        ee[i].setEnvEntryType("java.lang.String");
        ee[i].setEnvEntryValue(cpar[i].getValue());
      }
      sessEjb.setEnvEntry(ee);
    }
    // setup runtime objects
	int loops=1;
	if(linked!=null) {
	  loops+=linked.size();
	  if(linkedRtSessEjb==null)
	    linkedRtSessEjb=new ArrayList();
	}
    rtSessEjb=new RtEjb();
    rtSessEjb.setModuleId(DeployDescriptor.createTargetModuleId());
    Port curPort=port;
    for(int i=0; i<loops; ++i) {
      RtEjb rtEjb=new RtEjb();
      rtEjb.setModuleId(DeployDescriptor.createTargetModuleId());
	  if(i>0) {
		linkedRtSessEjb.add(rtEjb);
        ProcessBase procBase=linked.get(i-1);
        curPort=procBase.getDefinitions().getPort(port.getName());
        if(curPort==null) // port not in the linked process, use the initial one
          curPort=port;
	  } else
	    rtSessEjb=rtEjb;
      configureRtSession(curPort,i,rtEjb);
	}
  }
  // Fills one runtime session bean for the process at linkIdx, with the same index rule as
  // configureRtMdb. Concurrency follows configureSession's strict-order rule, but on the given
  // port. Each process gets JNDI name "ejb/{process java name}", and a websrv port also gets the
  // process name as its service location.
  void configureRtSession(Port port,int linkIdx,RtEjb rtEjb) throws Exception {
	ProcessBase procBase=process;
	List rtResRef=this.rtResRef;
	List rtResEnvRef=this.rtResEnvRef;
	List rtEjbRef=this.rtEjbRef;
	List rtSrvRef=this.rtSrvRef;
	if(linkIdx>0) {
	  procBase=linked.get(linkIdx-1);
      rtResRef=(List)linkedRtResRef.get(linkIdx-1);
      rtResEnvRef=(List)linkedRtResEnvRef.get(linkIdx-1);
      rtEjbRef=(List)linkedRtEjbRef.get(linkIdx-1);
      rtSrvRef=(List)linkedRtSrvRef.get(linkIdx-1);
	}
    int concur=-1;
    if(process.getMaxInstances()>0)
      concur=process.getMaxInstances();
    if(process.getStrictOrder()) {
      Activity first=process.getFirstReceive();
      if(first!=null) {
        if(first instanceof Receive) {
          Receive rcv=(Receive)first;
          if(rcv.getPortName().equals(port.getName()))
            concur=1;
        } else {
          OnMessage om[]=((Pick)first).getOnMessage();
          for(int i=0; om!=null && i<om.length; ++i)
            if(om[i].getPortName().equals(port.getName())) {
              concur=1;
              break;
            }
        }
      }
    }
    // Every runtime session bean gets both jrmp and acp protocols.
    String proto[]={"jrmp","acp"};
    rtEjb.setProtocol(proto);
    rtEjb.setEjbName(sessEjb.getEjbName());
	rtEjb.setJndiName("ejb/"+GenUtility.toJavaName(procBase.getName()));
    rtEjb.setMaxInstances(concur);
    if("websrv".equals(port.getType()))
	  rtEjb.setServiceLocation(procBase.getName());
    if(resRef!=null)
      rtEjb.setRtResourceRef((RtResourceRef[])rtResRef.
        toArray(new RtResourceRef[0]));
    if(resEnvRef!=null)
      rtEjb.setRtResourceEnvRef((RtResourceEnvRef[])rtResEnvRef.
        toArray(new RtResourceEnvRef[0]));
    if(ejbRef!=null)
      rtEjb.setRtEjbRef((RtEjbRef[])rtEjbRef.
        toArray(new RtEjbRef[0]));
    if(srvRef!=null)
      rtEjb.setRtServiceRef((RtServiceRef[])rtSrvRef.
        toArray(new RtServiceRef[0]));
    // Config parameters come from the process the bean is for, so each linked process has its own
    // values.
    if(procBase.getConfigParameter()!=null) {
      ConfigParameter cpar[]=procBase.getConfigParameter();
      EnvEntry ee[]=new EnvEntry[cpar.length];
      for(int j=0; j<ee.length; ++j) {
        ee[j]=new EnvEntry();
        ee[j].setEnvEntryName(cpar[j].getName());
        ee[j].setEnvEntryType("java.lang.String");
        ee[j].setEnvEntryValue(cpar[j].getValue());
      }
      rtEjb.setEnvEntry(ee);
    }
  }
  // Builds the ra.xml model for a TcpIp outbound port and skips ports with no config properties.
  // The connector uses the socket factory classes with BasicPassword authentication and no
  // reauthentication.
  void configureOutbound(Port port) throws Exception {
    if(port.getConfigProperty()==null)
        return;
    if(raList==null) {
        raList=new ArrayList();
        zenvizoRaList=new ArrayList();
    }
    Connector con=new Connector();
    if(port.getDescription()!=null)
        con.setDescription(port.getDescription());
    else
        con.setDescription(port.getName());
    con.setDisplayName(port.getName());
    con.setEisType("Zenvizo Socket Connector");
    con.setResourceadapterVersion("1.5");
    Resourceadapter ra=new Resourceadapter();
    con.setResourceadapter(ra);
    OutboundResourceadapter out=new OutboundResourceadapter();
    ra.setOutboundResourceadapter(out);
    ConnectionDefinition def[]=new ConnectionDefinition[1];
    def[0]=new ConnectionDefinition();
    out.setConnectionDefinition(def);
    def[0].setManagedconnectionfactoryClass(
      "zenvizo.connector.SocketManagedConnectionFactory");
    def[0].setConnectionfactoryInterface("zenvizo.connector.SocketConnectionFactory");
    def[0].setConnectionfactoryImplClass("zenvizo.connector.SocketConnectionFactory");
    def[0].setConnectionImplClass("zenvizo.connector.SocketConnection");
    AuthenticationMechanism am[]=new AuthenticationMechanism[1];
    am[0]=new AuthenticationMechanism();
    out.setAuthenticationMechanism(am);
    am[0].setAuthenticationMechanismType("BasicPassword");
    am[0].setCredentialInterface("javax.resource.spi.security.PasswordCredential");
    out.setReauthenticationSupport(false);
    raList.add(con);
  }
  // Builds zenvizo-ra for a TcpIp outbound port, with one RtConnector per process. Every connector
  // is named after the main port, which generateOutbound uses as the directory, and gets JNDI name
  // "eis/{process}_{port}". Each linked process has to define a port with the same name.
  void configureRtOutbound(Port port) throws Exception {
    if(port.getConfigProperty()==null)
        return;
    ZenvizoRa jra=new ZenvizoRa();
    int loops=1;
    if(linked!=null)
        loops+=linked.size();
    RtConnector rtcon[]=new RtConnector[loops];
    jra.setRtConnector(rtcon);
    Port curPort=port;
    ProcessBase procBase=process;
    ConfigProperty cp[]=port.getConfigProperty();
    for(int i=0; i<loops; ++i) {
        if(i>0) {
            procBase=linked.get(i-1);
            curPort=procBase.getDefinitions().getPort(port.getName());
            cp=curPort.getConfigProperty();
        }
        rtcon[i]=new RtConnector();
        rtcon[i].setAsyncTransition(false);
        // Auto-enable comes from the main process for every connector.
        rtcon[i].setAutoEnable(process.getAutoEnable());
        rtcon[i].setName(port.getName());
        rtcon[i].setJndiName("eis/"+procBase.getName()+"_"+curPort.getName());
        rtcon[i].setDirection(1);
        // The outbound properties are found by introspecting SocketManagedConnectionFactory's
        // writable bean properties, so that class has to be on the class path. A property with a
        // value on the port is copied, typed Integer or String by its bean type.
        Class mcf=Class.forName("zenvizo.connector.SocketManagedConnectionFactory");
        BeanInfo bi=Introspector.getBeanInfo(mcf);
        PropertyDescriptor pd[]=bi.getPropertyDescriptors();
        ArrayList<ConfigProperty> cplist=new ArrayList<ConfigProperty>();
        for(int j=0; j<pd.length; ++j) {
            Method met=pd[j].getWriteMethod();
            if(met!=null) {
                String name=pd[j].getName();
                String val=(String)ConfigProperty.getValue(name, cp);
				// waitConnection and readSpacing are added below as Integer
				if(!name.equals("waitConnection")
					&& !name.equals("readSpacing"))
                if(val!=null) {
                    ConfigProperty racp=new ConfigProperty();
                    racp.setConfigPropertyName(name);
                    racp.setConfigPropertyValue(val);
                    if(pd[j].getPropertyType().equals(Integer.class))
                        racp.setConfigPropertyType("java.lang.Integer");
                    else
                        racp.setConfigPropertyType("java.lang.String");
                    cplist.add(racp);
                }
            }
        }
        OutboundConfigProperty ocp=new OutboundConfigProperty();
        // A missing waitConnection gets 5000. A value of 0 gives the connector 5000, a number such
        // as "2000" gives 2000, and a non-numeric value is replaced by 5000 in both places.
        ConfigProperty racp=ConfigProperty.get("waitConnection",cp);
        if(racp==null) {
            racp=new ConfigProperty();
            rtcon[i].setWaitConnection(5000);
            racp.setConfigPropertyName("waitConnection");
            racp.setConfigPropertyValue(5000);
        } else {
            racp=(ConfigProperty)racp.clone();
			try {
              int wc=Integer.parseInt((String)racp.getConfigPropertyValue());
			  if(wc==0)
				wc=5000;
              rtcon[i].setWaitConnection(wc);
			} catch(NumberFormatException e) {
              racp.setConfigPropertyValue(5000);
              rtcon[i].setWaitConnection(5000);
			}
        }
        racp.setConfigPropertyType("java.lang.Integer");
        cplist.add(racp);
        racp=ConfigProperty.get("readSpacing",cp);
        if(racp!=null) {
            racp=(ConfigProperty)racp.clone();
            racp.setConfigPropertyType("java.lang.Integer");
            cplist.add(racp);
        }
		// A non-numeric persistence value is not caught here, so Integer.parseInt throws
		// NumberFormatException and generation stops.
		racp=ConfigProperty.get("persistence",cp);
		if(racp!=null){
			rtcon[i].setPersistence(
				Integer.parseInt((String)racp.getConfigPropertyValue()));
		}
		// add repositoryURL=INTERNAL
		if(ConfigProperty.getValue("repositoryURL",cp)==null) {
		  racp=new ConfigProperty();
		  racp.setConfigPropertyName("repositoryURL");
		  racp.setConfigPropertyType("java.lang.String");
		  racp.setConfigPropertyValue("INTERNAL");
          cplist.add(racp);
		}
        ocp.setConfigProperty(cplist.toArray(new ConfigProperty[cplist.size()]));
        rtcon[i].setOutboundConfigProperty(ocp);
    }
    zenvizoRaList.add(jra);
  }
  // Builds the ejb-jar reference lists once. DaoPort and SqlWrapper ports give DataSource refs.
  // Ports used by an invoke or by an in-memory non-creating receive give JMS, ejb, connector or
  // service refs, plus manifest entries. Fixed refs are then added, and populateRtRes runs for
  // each process. JMS, ejb and service refs are de-duplicated by name, and the data source refs
  // are not.
  void populateRes() throws Exception {
    if(resOk)
      return;
    Activity in[]=process.getReceive();
    Invoke invoke[]=process.getInvoke();
    zenvizo.process.bpel.Port port[]=process.getDefinitions().getPort();
    for(int i=0; i<port.length; ++i) {
      String pn=port[i].getName();
	  // DaoPort
	  if(port[i].getUri().equals("java:zenvizo.port.dao.DaoPort")) {
        if(resRef==null)
          resRef=new ArrayList();
		ConfigProperty cp[]=port[i].getConfigProperty();
		String val=(String)ConfigProperty.getValue("dataSource",cp);
        ResourceRef res=new ResourceRef();
        res.setResType("javax.sql.DataSource");
        // Resource name
        res.setResRefName(val);
        res.setResAuth("Container");  // always
        resRef.add(res);
	  } else
	  // SqlWrapperPort
      if("java".equals(port[i].getType())
        && port[i].getUri().endsWith("SqlWrapperPort")) {
        if(resRef==null)
          resRef=new ArrayList();
        ConfigProperty cp[]=port[i].getConfigProperty();
        String val=(String)ConfigProperty.getValue("dataSource",cp);
        ResourceRef res=new ResourceRef();
        res.setResType("javax.sql.DataSource");
        // Resource name
        res.setResRefName(val);
        res.setResAuth("Container");  // always
        resRef.add(res);
      }
      // needIt is true when the port is the target of an invoke, or of a receive that does not
      // create an instance and is in memory.
      boolean needIt=false;
      for(int j=0; j<in.length; ++j) {
        if(in[j] instanceof Receive) {
          Receive rcv=(Receive)in[j];
          if(pn.equals(rcv.getPortName())) {
            if(!rcv.getCreateInstance()
        		&& (rcv.getInMemory() || process.getInMemory())) {
              needIt=true;
            }
          }
        }
      }
      for(int j=0; j<invoke.length; ++j) {
        if(pn.equals(invoke[j].getPortName())) {
          needIt=true;
          break;
        }
      }
      if(needIt) {
        ConfigProperty cp[]=port[i].getConfigProperty();
        if("jms".equals(port[i].getType())) { // jms
          ResourceRef res=new ResourceRef();
          String type=null;
          if(cp!=null)
            type=(String)ConfigProperty.getValue("destinationType",cp);
          // A Topic destination type selects a topic factory and topic env ref; anything else,
          // null included, gives queue types.
          if("javax.jms.Topic".equals(type))
            res.setResType("javax.jms.TopicConnectionFactory");
          else
            res.setResType("javax.jms.QueueConnectionFactory");
          // Resource name
          String uri=port[i].getUri();
          int sep=uri.indexOf("#");
          res.setResRefName(uri.substring(4,sep));
          res.setResAuth("Container");  // always
          if(resRef==null)
            resRef=new ArrayList();
          boolean doit=true;
          String jndi=res.getResRefName();
          for(int k=0; k<resRef.size(); ++k) {
            String rn=((ResourceRef)resRef.get(k)).getResRefName();
            if(jndi.equals(rn)) {
              doit=false;
              break;
            }
          }
          if(doit)
            resRef.add(res);
          ResourceEnvRef resEnv=new ResourceEnvRef();
          if("javax.jms.Topic".equals(type))
            resEnv.setResourceEnvRefType("javax.jms.Topic");
          else
            resEnv.setResourceEnvRefType("javax.jms.Queue");
          // Resource name
          resEnv.setResourceEnvRefName(uri.substring(sep+1));
          if(resEnvRef==null)
            resEnvRef=new ArrayList();
          doit=true;
          jndi=resEnv.getResourceEnvRefName();
          for(int k=0; k<resEnvRef.size(); ++k) {
            String rn=((ResourceEnvRef)resEnvRef.get(k)).
              getResourceEnvRefName();
            if(jndi.equals(rn)) {
              doit=false;
              break;
            }
          }
          if(doit)
            resEnvRef.add(resEnv);
        } else if("ejb".equals(port[i].getType())) {
          EjbRef er=new EjbRef();
          // Only ejbType "entity" gives an Entity ref; every other value, or none, gives Session.
          String tval=(String)ConfigProperty.getValue("ejbType",cp);
          if("entity".equals(tval))
            er.setEjbRefType("Entity");
          else
            er.setEjbRefType("Session"); // Stateless or inbound
          tval=(String)ConfigProperty.getValue("home",cp);
          er.setHome(tval);
          tval=(String)ConfigProperty.getValue("remote",cp);
          er.setRemote(tval);
          tval=(String)ConfigProperty.getValue("ejbName",cp);
          er.setEjbRefName(tval);
          if(ejbRef==null)
            ejbRef=new ArrayList();
          boolean doit=true;
          String ref=er.getEjbRefName();
          for(int k=0; k<ejbRef.size(); ++k) {
            String rn=((EjbRef)ejbRef.get(k)).getEjbRefName();
            if(ref.equals(rn)) {
              doit=false;
              break;
            }
          }
          if(doit)
            ejbRef.add(er);
        } else if("java".equals(port[i].getType())) {
          // add to manif
          String jn=port[i].getPath();
          if(jn!=null) {
            // The manifest entry is the path's last segment. A .rar is cut at its first dot, and
            // anything that is not a .jar or .zip gets a trailing "/": "connectors/tcp.rar"
            // becomes "tcp/".
            int sep=jn.lastIndexOf("/");
            if(sep==-1)
              sep=jn.lastIndexOf(File.separator);
            if(sep!=-1)
              jn=jn.substring(sep+1);
            if(jn.endsWith(".rar"))
              jn=jn.substring(0,jn.indexOf("."));
            if(!jn.endsWith(".jar") && !jn.endsWith(".zip")
            		&& !jn.endsWith("/"))
              jn+="/";  // used directory without /
            if(manifJar==null)
              manifJar=new ArrayList();
            boolean exists=false;
            int sz=manifJar.size();
            for(int k=0; k<sz; ++k)
              if(jn.equals(manifJar.get(k))) {
                exists=true;
                break;
              }
            if(!exists)
              manifJar.add(jn);
          }
          // zenvizo.process.TcpIpConnector
          if(port[i].getUri().endsWith(":zenvizo.process.TcpIpConnector")) {
            // TcpIp ports get both the connector model and a resource ref "eis/{port}"; other .rar
            // ports get only the resource ref.
            configureOutbound(port[i]);
            ResourceRef res=new ResourceRef();
            res.setResRefName("eis/"+port[i].getName());
            res.setResType("javax.resource.cci.ConnectionFactory");
            res.setResAuth("Container");
            if(resRef==null)
              resRef=new ArrayList();
            resRef.add(res);
          } else
          // rar connector: add a resource reference
          if(port[i].getPath()!=null && port[i].getPath().
            endsWith(".rar")) {
            ResourceRef res=new ResourceRef();
            res.setResRefName("eis/"+port[i].getName());
            res.setResType("javax.resource.cci.ConnectionFactory");
            res.setResAuth("Container");
            if(resRef==null)
                resRef=new ArrayList();
            resRef.add(res);
          }
        } else if("websrv".equals(port[i].getType())) {
          String jn=port[i].getPath();
          if(jn!=null) {
            int sep=jn.lastIndexOf("/");
            if(sep==-1)
              sep=jn.lastIndexOf(File.separator);
            if(sep!=-1)
              jn=jn.substring(sep+1);
            if(!jn.endsWith(".jar") && !jn.endsWith(".zip")
            		&& !jn.endsWith("/"))
              jn+="/";  // used directory without /
            if(manifJar==null)
              manifJar=new ArrayList();
            boolean exists=false;
            int sz=manifJar.size();
            for(int k=0; k<sz; ++k)
              if(jn.equals(manifJar.get(k))) {
                exists=true;
                break;
              }
            if(!exists)
              manifJar.add(jn);
          }
		  ServiceRef ref=new ServiceRef();
		  String val=(String)ConfigProperty.getValue("service",cp);
		  // service interface
	      ref.setServiceInterface(val);
          // logical name
          String jndi=port[i].getUri().substring(3);
          int start=jndi.indexOf("/");
          if(start>0)
            jndi=jndi.substring(start+1);
          int sep=jndi.indexOf("#");
          if(sep!=-1)
            jndi=jndi.substring(0,sep);
		  ref.setServiceRefName(jndi);
          // port section
		  PortComponentRef pref[]=new PortComponentRef[1];
		  ref.setPortComponentRef(pref);
		  val=(String)ConfigProperty.getValue("port",cp);
		  pref[0]=new PortComponentRef();
		  pref[0].setServiceEndpointInterface(val);
          if(srvRef==null)
            srvRef=new ArrayList();
          boolean doit=true;
          for(int k=0; k<srvRef.size(); ++k) {
            String rn=((ServiceRef)srvRef.get(k)).getServiceRefName();
            if(jndi.equals(rn)) {
              doit=false;
              break;
            }
          }
          if(doit) {
	 		// logical name -> global web service name
	 		StringBuilder rsb=new StringBuilder();
	 		if(process.getCustomerDomain()!=null)
		      rsb.append(process.getCustomerDomain()).append('/');
	 		rsb.append(process.getName()).append('_')
				.append(jndi);
	 		String resourcesJndi=rsb.toString();
          	val=(String)ConfigProperty.getValue("url",cp);
          	if(val!=null && val.trim().length()>0
          			&& !val.startsWith("${")) {
              	try {
			      new zenvizo.util.URLParser(val);
			    }
              	catch(java.net.MalformedURLException mx) {
			      resourcesJndi=val;
				}
		  	}
            srvRef.add(ref);
          }
        }
      }
    }
	// add also the jdbc/repository
	ResourceRef res=new ResourceRef();
    res.setResType("javax.sql.DataSource");
    res.setResRefName("jdbc/repository");
    res.setResAuth("Container");  // always
    if(resRef==null)
      resRef=new ArrayList();
    resRef.add(res);
	// add jdbc/bpm
	if(!StringUtility.isEmpty(process.getCustomerDomain())) {
	  ResourceRef bpmres=new ResourceRef();
      bpmres.setResType("javax.sql.DataSource");
      bpmres.setResRefName("jdbc/bpm");
      bpmres.setResAuth("Container");  // always
	  resRef.add(bpmres);
	}
	// add jdbc/bi if needed
    ReporterDefinition rd[]=process.getDefinitions().getReporterDefinition();
    if(rd!=null) {
      for(int i=0; i<rd.length; ++i)
        if(rd[i] instanceof BiReporter) {
          res=new ResourceRef();
          res.setResType("javax.sql.DataSource");
          res.setResRefName("jdbc/bi");
          res.setResAuth("Container");  // always
          resRef.add(res);
          break;
        }
    }
    // add process resource jdbc/{resourceName} if datasources
    ConfigProperty resConProp[]=process.getResource();
    if(resConProp!=null) {
      for(int i=0; i<resConProp.length; ++i) {
        String cpval=
            resConProp[i].getConfigPropertyType();
        if(!"javax.sql.DataSource".equals(cpval))
          continue;
        res=new ResourceRef();
        res.setResType("javax.sql.DataSource");
        cpval=resConProp[i].getConfigPropertyName();
        res.setResRefName(cpval);
        res.setResAuth("Container");  // always
        resRef.add(res);
      }
    }
	// add mail
    if(process.getSmtpHost()!=null) {
      res=new ResourceRef();
      res.setResType("javax.mail.Session");
      res.setResRefName("mail/sender");
      res.setResAuth("Container");  // always
      resRef.add(res);
    }
	// add mejb
	EjbRef er=new EjbRef();
    er.setEjbRefName("ejb/mgmt/MEJB");
    er.setEjbRefType("Session");
    er.setHome("javax.management.j2ee.ManagementHome");
    er.setRemote("javax.management.j2ee.Management");
    if(ejbRef==null)
      ejbRef=new ArrayList();
    ejbRef.add(er);
    // checks for linked processes
    int loops=1;
    if(linked!=null) {
      loops+=linked.size();
      if(linkedRtEjbJarList==null)
		linkedRtEjbJarList=new ArrayList();
      if(linkedRtResRef==null)
		linkedRtResRef=new ArrayList();
      if(linkedRtResEnvRef==null)
		linkedRtResEnvRef=new ArrayList();
      if(linkedRtEjbRef==null)
		linkedRtEjbRef=new ArrayList();
      if(linkedRtSrvRef==null)
		linkedRtSrvRef=new ArrayList();
    }
	ProcessBase curProc=process;
    if(rtEjbJarList==null)
	  rtEjbJarList=new ArrayList();
    if(rtResRef==null)
	  rtResRef=new ArrayList();
    if(rtResEnvRef==null)
	  rtResEnvRef=new ArrayList();
    if(rtEjbRef==null)
	  rtEjbRef=new ArrayList();
    if(rtSrvRef==null)
	  rtSrvRef=new ArrayList();
	List curRtEjbJarList=rtEjbJarList;
	List curRtResRef=rtResRef;
	List curRtResEnvRef=rtResEnvRef;
	List curRtEjbRef=rtEjbRef;
	List curRtSrvRef=rtSrvRef;
	for(int i=0; i<loops; ++i) {
      if(i>0) {
  	    List transRtEjbJarList=null;
        if(linkedRtEjbJarList.size()<i) {
          transRtEjbJarList=new ArrayList();
          linkedRtEjbJarList.add(transRtEjbJarList);
        } else
          transRtEjbJarList=(List)linkedRtEjbJarList.get(i-1);
	    curRtEjbJarList=transRtEjbJarList;

  	    List transRtResRef=null;
        if(linkedRtResRef.size()<i) {
          transRtResRef=new ArrayList();
          linkedRtResRef.add(transRtResRef);
        } else
          transRtResRef=(List)linkedRtResRef.get(i-1);
	    curRtResRef=transRtResRef;

  	    List transRtResEnvRef=null;
        if(linkedRtResEnvRef.size()<i) {
          transRtResEnvRef=new ArrayList();
          linkedRtResEnvRef.add(transRtResEnvRef);
        } else
          transRtResEnvRef=(List)linkedRtResEnvRef.get(i-1);
	    curRtResEnvRef=transRtResEnvRef;

  	    List transRtEjbRef=null;
        if(linkedRtEjbRef.size()<i) {
          transRtEjbRef=new ArrayList();
          linkedRtEjbRef.add(transRtEjbRef);
        } else
          transRtEjbRef=(List)linkedRtEjbRef.get(i-1);
		curRtEjbRef=transRtEjbRef;

  	    List transRtSrvRef=null;
        if(linkedRtSrvRef.size()<i) {
          transRtSrvRef=new ArrayList();
          linkedRtSrvRef.add(transRtSrvRef);
        } else
          transRtSrvRef=(List)linkedRtSrvRef.get(i-1);
	    curRtSrvRef=transRtSrvRef;

		ProcessBase procBase=linked.get(i-1);
		curProc=procBase;
	  }
	  populateRtRes(curProc,curRtResRef,curRtEjbRef,curRtResEnvRef,
        curRtEjbJarList,curRtSrvRef);
	}
	// Set only after every process is populated, so an exception leaves resOk false.
	resOk=true;
  }
  // Fills the runtime reference lists for one process from that process's ports. Receive and
  // invoke usage is still taken from the main process. Names come from the main process so they
  // match the ejb-jar refs, while JNDI names can differ per process.
  void populateRtRes(ProcessBase procBase,List curRtResRef,
		List curRtEjbRef,List curRtResEnvRef,List curRtEjbJarList,
        List curRtSrvRef) throws Exception {
    Activity in[]=process.getReceive();
    Invoke invoke[]=process.getInvoke();
    Port port[]=procBase.getDefinitions().getPort();
    for(int i=0; i<port.length; ++i) {
      String pn=port[i].getName();
	  // DaoPort
	  if(port[i].getUri().equals("java:zenvizo.port.dao.DaoPort")) {
		ConfigProperty cp[]=port[i].getConfigProperty();
		String val=(String)ConfigProperty.getValue("dataSource",cp);
		RtResourceRef rtRes=new RtResourceRef();
        rtRes.setResRefName(val);
		// dataSourceJndi overrides the JNDI name and falls back to the reference name. The
		// hibernate key is "{process}/{port}" and the config path is "classes/{package}".
		String jndi=(String)ConfigProperty.getValue("dataSourceJndi",cp);
		if(jndi==null)
		  jndi=val;
        rtRes.setJndiName(jndi);
        curRtResRef.add(rtRes);
		// hibernateResource
		HibernateResource hres=new HibernateResource();
		rtRes.setHibernateResource(hres);
		hres.setKey(procBase.getName()+"/"+port[i].getName());
		val=(String)ConfigProperty.getValue("package",cp);
		hres.setConfigPath("classes/"+val);
	  } else
	  // SqlWrapperPort
      if("java".equals(port[i].getType())
        && port[i].getUri().endsWith("SqlWrapperPort")) {
        ConfigProperty cp[]=port[i].getConfigProperty();
        String val=(String)ConfigProperty.getValue("dataSource",cp);
        RtResourceRef rtRes=new RtResourceRef();
        rtRes.setResRefName(val);
        String jndi=(String)ConfigProperty.getValue("dataSourceJndi",cp);
        if(jndi==null)
          jndi=val;
        rtRes.setJndiName(jndi);
        curRtResRef.add(rtRes);
      }
      boolean needIt=false;
      for(int j=0; j<in.length; ++j) {
        if(in[j] instanceof Receive) {
          Receive rcv=(Receive)in[j];
          if(pn.equals(rcv.getPortName())) {
            if(!rcv.getCreateInstance()
        		&& (rcv.getInMemory() || process.getInMemory())) {
              needIt=true;
            }
          }
        }
      }
      for(int j=0; j<invoke.length; ++j) {
        if(pn.equals(invoke[j].getPortName())) {
          needIt=true;
          break;
        }
      }
      if(needIt) {
        ConfigProperty cp[]=port[i].getConfigProperty();
        if("jms".equals(port[i].getType())) { // jms
          String type=null;
          if(cp!=null)
            type=(String)ConfigProperty.getValue("destinationType",cp);
          // find JNDI from orig process
          String uri=port[i].getUri();
          int sep=uri.indexOf("#");
          String jndi=uri.substring(4,sep);
          // The reference name comes from the main process's port with the same name, so it
          // matches the ejb-jar resource ref.
          Port orig=process.getDefinitions().getPort(port[i].getName());
          uri=orig.getUri();
          sep=uri.indexOf("#");
		  String ref=uri.substring(4,sep);
          boolean doit=true;
          for(int k=0; k<curRtResRef.size(); ++k) {
            String rn=((RtResourceRef)curRtResRef.get(k)).getResRefName();
            if(ref.equals(rn)) {
              doit=false;
              break;
            }
          }
          if(doit) {
			RtResourceRef rtRes=new RtResourceRef();
			// Resource name
			rtRes.setResRefName(ref);
			rtRes.setJndiName(ref);
			String usr=(String)ConfigProperty.getValue("user",cp);
			if(usr!=null) {
			  ResourcePrincipal rp=new ResourcePrincipal();
			  rp.setUser(usr);
			  String pwd=(String)ConfigProperty.getValue("password",cp);
			  if(pwd!=null)
			    pwd=Cipher.crypt("WL",pwd);
			  rp.setPassword(pwd);
			  rp.setEncryptedPassword(pwd);
			  rtRes.setResourcePrincipal(rp);
			}
			curRtResRef.add(rtRes);
		  }
          ResourceEnvRef resEnv=new ResourceEnvRef();
          if("javax.jms.Topic".equals(type))
            resEnv.setResourceEnvRefType("javax.jms.Topic");
          else
            resEnv.setResourceEnvRefType("javax.jms.Queue");
		  // Resource name
          doit=true;
          // The env ref is named after the main port's destination and bound to this process's
          // destination: main "jms:CF#Q1" with linked "jms:CF#Q2" gives name Q1 and JNDI name Q2.
          uri=port[i].getUri();
		  sep=uri.indexOf("#");
		  jndi=uri.substring(sep+1);
		  uri=orig.getUri();
		  sep=uri.indexOf("#");
          ref=uri.substring(sep+1);
          for(int k=0; k<curRtResEnvRef.size(); ++k) {
            String rn=((RtResourceEnvRef)curRtResEnvRef.get(k)).
              getResourceEnvRefName();
            if(ref.equals(rn)) {
              doit=false;
              break;
            }
          }
          if(doit) {
			RtResourceEnvRef rtResEnv=new RtResourceEnvRef();
			rtResEnv.setResourceEnvRefName(ref);
			rtResEnv.setJndiName(jndi);
			curRtResEnvRef.add(rtResEnv);
		  }
        } else if("ejb".equals(port[i].getType())) {
          // map the ejb reference name to the jndi name of the port uri
          String ref=(String)ConfigProperty.getValue("ejbName",cp);
          // The JNDI name is the URI after its first colon, with a "jblocal:" prefix also removed:
          // "ejb:jblocal:ejb/Orders" gives "ejb/Orders".
          String jndi=port[i].getUri();
		  jndi=jndi.substring(jndi.indexOf(":")+1);
		  if(jndi.startsWith("jblocal:"))
		    jndi=jndi.substring(jndi.indexOf(":")+1);
		  RtEjbRef rer=new RtEjbRef();
		  rer.setEjbRefName(ref);
		  rer.setJndiName(jndi);
		  boolean doit=true;
		  for(int k=0; k<curRtEjbRef.size(); ++k) {
			// Duplicates are detected by reference name, as in the ejb-jar, so every declared
			// ejb-ref gets one runtime reference.
			String rn=((RtEjbRef)curRtEjbRef.get(k)).getEjbRefName();
			if(ref.equals(rn)) {
			  doit=false;
			  break;
			}
		  }
		  if(doit)
			curRtEjbRef.add(rer);
        } else if("java".equals(port[i].getType())) {
          // zenvizo.process.TcpIpConnector
          if(port[i].getUri().endsWith(":zenvizo.process.TcpIpConnector")) {
			// This adds one zenvizoRaList entry each time populateRtRes runs for a process.
			configureRtOutbound(port[i]);
			RtResourceRef rtRes=new RtResourceRef();
			// This must match the JNDI name set in configureRtOutbound and generateZenvizoRa,
			// "eis/{process}_{port}", while the reference name stays "eis/{port}".
			String jndi="eis/"+procBase.getName()+"_"+port[i].getName();
			String res="eis/"+port[i].getName();
			rtRes.setResRefName(res);
            rtRes.setJndiName(jndi);
			curRtResRef.add(rtRes);
          } else if(port[i].getPath()!=null && port[i].getPath().
            endsWith(".rar")) {
			RtResourceRef rtRes=new RtResourceRef();
			// Other .rar ports use the same "eis/{process}_{port}" naming that generateZenvizoRa
			// writes.
			String jndi="eis/"+procBase.getName()+"_"+port[i].getName();
			String res="eis/"+port[i].getName();
			rtRes.setResRefName(res);
            rtRes.setJndiName(jndi);
			curRtResRef.add(rtRes);
          }
        } else if("websrv".equals(port[i].getType())) {
		  // The ref name is derived as in populateRes. The JNDI name is "{main process}_{uri
		  // without scheme and #}", so process P with "ws:srv/Orders#op" gives ref name "Orders"
		  // and JNDI name "P_srv/Orders". A url that URLParser rejects becomes the JNDI name
		  // instead.
		  String jndi=port[i].getUri().substring(3);
		  String srvRefName=jndi;
          int sep=srvRefName.indexOf("/");
          if(sep>0)
            srvRefName=srvRefName.substring(sep+1);
          sep=srvRefName.indexOf("#");
          if(sep!=-1)
            srvRefName=srvRefName.substring(0,sep);
          // remove the #
          sep=jndi.indexOf("#");
          if(sep!=-1)
            jndi=jndi.substring(0,sep);
		  // logical name -> global web service name
		  String resourcesJndi=process.getName()+"_"+jndi;
		  // a url value that is not a valid url is the jndi name itself
          String val=(String)ConfigProperty.getValue("url",cp);
          if(val!=null && val.trim().length()>0
          		&& !val.startsWith("${")) {
              try {
			    URLParser parser=new URLParser(val);
			  }
              catch(java.net.MalformedURLException mx) {
			    resourcesJndi=val;
				}
		  }
		  RtServiceRef rtRef=new RtServiceRef();
		  rtRef.setServiceRefName(srvRefName);
		  rtRef.setJndiName(resourcesJndi);
		  curRtSrvRef.add(rtRef);
		}
      }
	}
	// add also the jdbc/repository
	RtResourceRef rtRes=new RtResourceRef();
    rtRes.setResRefName("jdbc/repository");
    rtRes.setJndiName("jdbc/repository");
    curRtResRef.add(rtRes);
	// add jdbc/bi
    ReporterDefinition rd[]=process.getDefinitions().getReporterDefinition();
    if(rd!=null) {
      for(int i=0; i<rd.length; ++i)
        if(rd[i] instanceof BiReporter) {
          rtRes=new RtResourceRef();
          rtRes.setResRefName("jdbc/bi");
			// A process-specific BI JNDI name overrides the default jdbc/bi.
			if(procBase.getBiJdbcJndi()!=null)
				rtRes.setJndiName(procBase.getBiJdbcJndi());
			else
				rtRes.setJndiName("jdbc/bi");
          curRtResRef.add(rtRes);
          break;
        }
    }
    // add process resource jdbc/{resourceName}
    ConfigProperty resConProp[]=procBase.getResource();
    // Every process resource is mapped, whatever its type, from its name to its value as JNDI
    // name.
    if(resConProp!=null) {
      for(int i=0; i<resConProp.length; ++i) {
        String cpval=
            resConProp[i].getConfigPropertyType();
        rtRes=new RtResourceRef();
        cpval=resConProp[i].getConfigPropertyName();
		rtRes.setResRefName(cpval);
        cpval=(String)resConProp[i].getConfigPropertyValue();
		rtRes.setJndiName(cpval);
        curRtResRef.add(rtRes);
      }
    }
	// add mail
    if(process.getSmtpHost()!=null) {
      rtRes=new RtResourceRef();
      rtRes.setResRefName("mail/sender");
	  MailConfig mc=new MailConfig();
	  mc.setMailHost(process.getSmtpHost());
	  rtRes.setMailConfig(mc);
	  if(process.getSmtpUser()!=null) {
	    ResourcePrincipal rp=new ResourcePrincipal();
	    rp.setUser(process.getSmtpUser());
	    rp.setPassword(process.getSmtpPassword());
	    rtRes.setResourcePrincipal(rp);
	  }
      curRtResRef.add(rtRes);
    }
	// add mejb
	RtEjbRef rer=new RtEjbRef();
    rer.setEjbRefName("ejb/mgmt/MEJB");
    rer.setJndiName("mgmt/MEJB");
    curRtEjbRef.add(rer);
  }
  // Rewrites the zenvizo-ra.xml of every java port whose path ends in ".rar", leaving the other
  // port types alone.
  private void reGenerateJca() throws Exception {
	ProcessBase procBase=process;
	Port port[]=procBase.getDefinitions().getPort();
	for(int i=0; i<port.length; ++i) {
      if("java".equals(port[i].getType())) {
        if(port[i].getPath()!=null && port[i].getPath().
    			endsWith(".rar")) {
		  // it must be an outbound jca
		  generateZenvizoRa(port[i]);
		}
	  }
	}
  }
  // Reads the zenvizo-ra.xml already in appPath/{path up to its first dot}/META-INF, so "tcp.rar"
  // is read from appPath/tcp/META-INF. It then rebuilds the connector array with one entry per
  // process and writes it back, so the file has to exist beforehand.
  private void generateZenvizoRa(Port port) throws Exception {
	XMLJava conv=new XMLJava();
    StringBuffer sb=new StringBuffer(appPath);
    int dot=port.getPath().indexOf(".");
    sb.append(File.separatorChar).append(
      port.getPath().substring(0,dot));
    sb.append(File.separatorChar).append("META-INF");
    sb.append(File.separatorChar).append("zenvizo-ra.xml");
	String path=sb.toString();
    ZenvizoRa jra=new ZenvizoRa();
    conv.convert(FileContent.getContentAsString(path),
      jra);
	// internal zenvizo-ra.xml is like
	// new RtConnector[0].RtConnector[LinkedProcess]
	// the offset 0 should be the initial process,
	// if not find it
	int loops=1;
	if(linked!=null)
	  loops+=linked.size();
	// The first entry not marked as a link becomes the template; element 0 is used when all are
	// links.
	RtConnector rtCon=jra.getRtConnector()[0];
	for(int i=0; i<jra.getRtConnector().length; ++i) {
	  if(!jra.getRtConnector()[i].getIsLink()) {
		rtCon=jra.getRtConnector()[i];
		break;
	  }
	}
	RtConnector newRt[]=new RtConnector[loops];
	jra.setRtConnector(newRt);
	RtConnector curRtCon=rtCon;
	Port curPort=port;
	ProcessBase procBase=process;
	for(int i=0; i<loops; ++i) {
      if(i>0) {
        procBase=linked.get(i-1);
        curPort=procBase.getDefinitions().getPort(port.getName());
        // A linked connector is a clone of the template, named "{process}_{port}" and flagged as a
        // link.
        curRtCon=(RtConnector)rtCon.clone();
        curRtCon.setName(procBase.getName()+"_"+port.getName());
        curRtCon.setIsLink(true);
      }
      newRt[i]=curRtCon;
      // The JNDI name matches the one populateRtRes binds for this port.
      curRtCon.setJndiName("eis/"+procBase.getName()+"_"+
        port.getName());
      // add missing config parameters, update existing ones
      ConfigProperty cp[]=curPort.getConfigProperty();
	  if(cp!=null) {
        for(int j=0; j<cp.length; ++j) {
          ConfigProperty oldCp[]=curRtCon.
            getOutboundConfigProperty().getConfigProperty();
          ConfigProperty old=ConfigProperty.get(
             cp[j].getConfigPropertyName(),oldCp);
          if(old==null) {
            int sz=0;
            if(oldCp!=null)
              sz=oldCp.length;
            ++sz;
            ConfigProperty newCp[]=new ConfigProperty[sz];
            if(oldCp!=null)
              System.arraycopy(oldCp,0,newCp,0,oldCp.length);
            newCp[sz-1]=cp[j];
            curRtCon.getOutboundConfigProperty().
              setConfigProperty(newCp);
          } else
            old.setConfigPropertyValue(cp[j].getConfigPropertyValue());
        }
      }
	}
    // write back zenvizo-ra.xml
    PrintWriter out=new PrintWriter(new FileWriter(path));
    JavaXML jconv=new JavaXML("zenvizo-ra");
    jconv.setFormat("class-comments=false");
   	jconv.setFormat("allow-java-encodings=false");
	jconv.setFormat("generate-all=false");
    String sxml=(String)jconv.convert(jra);
	out.println(sxml);
    out.close();
  }
  /**
   * Generate web.xml for Servlet proxy of inbound TcpServer.
   **/
  private void generateWebApp(String domain,String procName,
  		Port port) {
	if(webApp==null)	// it should already be set
	  return;
    ConfigProperty cp[]=port.getConfigProperty();
	String initialDomain=domain;
    if(domain==null)
	  domain="";
	else
	  domain=domain+"/";
    ServletConf sc=new ServletConf();
    webApp.addServlet(sc);
    sc.setServletName(domain+procName+"/"+port.getName());
    sc.setServletClass("zenvizo.connector.in.HttpProxyServlet");
    ArrayList ipList=new ArrayList();
	InitParam ip=null;
	String val=(String)ConfigProperty.getValue("debug",cp);
	// debug is passed only when its value ends in ":true", and then always as "true".
	if(val!=null && val.length()>0 && val.endsWith(":true")) {
	  ip=new InitParam();
      ip.setParamName("debug");
      ip.setParamValue("true");
	  ipList.add(ip);
	}
	// portNumber is always added, with a null value when missing; configureMdb creates webApp only
	// when it is present.
	val=(String)ConfigProperty.getValue("portNumber",cp);
	ip=new InitParam();
    ip.setParamName("portNumber");
    ip.setParamValue(val);	// required
	ipList.add(ip);
	ip=new InitParam();
	ip.setParamName("process");
	// The process parameter always holds the main process name, prefixed by the domain and a
	// space, even when the servlet belongs to a linked process.
	if(initialDomain!=null)
	  ip.setParamValue(initialDomain+" "+process.getName());
	else
	  ip.setParamValue(process.getName());
	ipList.add(ip);
	// The header and footer properties are renamed for the servlet: removeHeader to
	// externalHeader, addHeader to inboundHeader, removeFooter to externalFooter and addFooter to
	// inboundFooter.
	val=(String)ConfigProperty.getValue("removeHeader",cp);
	if(val!=null && val.length()>0) {
	  ip=new InitParam();
      ip.setParamName("externalHeader");
      ip.setParamValue(val);
	  ipList.add(ip);
	}
	val=(String)ConfigProperty.getValue("addHeader",cp);
	if(val!=null && val.length()>0) {
	  ip=new InitParam();
      ip.setParamName("inboundHeader");
      ip.setParamValue(val);
	  ipList.add(ip);
	}
	val=(String)ConfigProperty.getValue("removeFooter",cp);
	if(val!=null && val.length()>0) {
	  ip=new InitParam();
      ip.setParamName("externalFooter");
      ip.setParamValue(val);
	  ipList.add(ip);
	}
	val=(String)ConfigProperty.getValue("addFooter",cp);
	if(val!=null && val.length()>0) {
	  ip=new InitParam();
      ip.setParamName("inboundFooter");
      ip.setParamValue(val);
	  ipList.add(ip);
	}
	val=(String)ConfigProperty.getValue("defaultReadTo",cp);
	if(val!=null && val.length()>0) {
	  ip=new InitParam();
      ip.setParamName("defaultReadTo");
      ip.setParamValue(val);
	  ipList.add(ip);
	}
	val=(String)ConfigProperty.getValue("processHeader",cp);
	if(val!=null && val.length()>0) {
	  ip=new InitParam();
      ip.setParamName("processHeader");
      ip.setParamValue(val);
	  ipList.add(ip);
	}
    sc.setInitParam((InitParam[])ipList.toArray(
      new InitParam[ipList.size()]));
    sc.setInitParam((InitParam[])ipList.toArray(
      new InitParam[ipList.size()]));
	// add Servlet mapping
	ServletMapping sm=new ServletMapping();
    sm.setServletName(domain+procName+"/"+port.getName());
    sm.setUrlPattern("/"+domain+procName+"/"+port.getName());
    webApp.addServletMapping(sm);
  }
}
