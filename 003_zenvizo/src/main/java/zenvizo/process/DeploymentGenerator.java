/*
 * Builds the deployment descriptors of one business process from its BPEL model and writes them as
 * XML files under the generator's paths. generate() first runs generateEjbJar, whose configureEjb
 * step walks the process receives and picks to build message-driven bean entries (configureMdb)
 * and at most one stateless session bean (configureSession). Both configure methods call
 * populateRes, which fills, only on its first run, the shared reference lists, the manifest
 * class-path entries, the imported runtime ejb jars and, through configureOutbound, the outbound
 * adapter lists. generateOutbound and generateApplication only read that state, so they must run
 * after generateEjbJar or their entries are missing. generateInbound needs no shared state and
 * works straight from the ports of type "mdb".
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

import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.process.bpel.Activity;
import zenvizo.process.bpel.BiReporter;
import zenvizo.process.bpel.ConfigParameter;
import zenvizo.process.bpel.Invoke;
import zenvizo.process.bpel.Message;
import zenvizo.process.bpel.OnMessage;
import zenvizo.process.bpel.Operation;
import zenvizo.process.bpel.Pick;
import zenvizo.process.bpel.Port;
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
import zenvizo.util.JarUtility;
import zenvizo.util.StringUtility;
import zenvizo.util.URLParser;

  /** This class produces the deployment descriptors.<br>
   *  For ejb-jar.xml, it must be generated when all EJB references have been
   *  produced. That's why we populate first.<br>
   */
@ClassVersion(date={"30/05/2008", 
               "15/02/2010", "20/04/2010", "11/06/2010", "22/06/2010", "15/12/2011", "06/06/2013", "14/10/2013",
               "06/11/2013", "22/05/2014", "20/01/2015", "31/08/2016", "16/03/2018", "12/11/2018", "15/11/2018",
               "21/01/2019", "06/12/2019", "09/12/2019"},
              reason={"Added support for JMS ports : MQSeries, ActiveMQ, Jeefs",
                      "If the same Jms port was used for the initial reception and a inMemory recive, the Jms resource"
                      + " was not generated in the deployment descriptors, fixed",
                      "Added DaoPort",
                      "The jndi name of the inbound resource adapter didn't contain the process name so several"
                       +" processes using an inbound with the same name got mixed.",
                      "Added support for Inbound plugins",
                      "For websrv outbound port, if the url ConfigProperty is not an url, it's the "
                       +"global jndi name of service-resource from resources.xml",
                      "Added workingCronExpression and workingCalendar",
                      "zenvizo-ra the OutboundConfigProperty was not set on rtcon[0]",
                      "added persistence in outbound zenvizo-ra",
                      "workingCronExpression + workingCalendar is now in EnterpriseApplication",
                      "Added processName and portName in the ActivationConfigProperty of MDB",
                      "Added clientID for MDB",
                      "Added generateWebApp for MDB to generate the webapps/WEB-INF/web.xml"
                       +" for the http proxy of tcp inbound connectors.",
                      "Added ejb persistence.",
                      "Added ejb waitTimeout.",
                      "dans generateApplication, ne pas ajouter le module pour le port EJB initial de reception (correspond au processus lui meme)",
                      "correction : gestion des exception NumberFormatException pour les proprietes waitConnection et persistence",
                      "If waitConnection ands waitTimeout <=0 forced to 5000ms."
                      })
public class DeploymentGenerator extends GeneratorBase
 {
  // Format directive for JavaXML: the text after "xsd=" is placed as the root attributes of
  // ejb-jar.xml, giving the 2.1 namespace, schema location and version. generateEjbJar passes it
  // after the DTD directive.
  static final String ejbJarSchema21="xsd=xmlns=\"http://java.sun.com/xml/ns/j2ee\" "
    +"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
    +"xsi:schemaLocation=\"http://java.sun.com/xml/ns/j2ee "
    +"http://java.sun.com/xml/ns/j2ee/ejb-jar_2_1.xsd\" version=\"2.1\"";
  
  // Format directive for JavaXML: the text after "dtd=" is the public and system identifier of the
  // ejb-jar 2.1 doctype. It is set on the same converter as ejbJarSchema21.
  static final String ejbJarDtd21="dtd=PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.1//EN\" "
          +"\"http://java.sun.com/dtd/ejb-jar_2_1.dtd\"";
  
  // Doctype directive used only for application.xml in generateApplication.
  static final String appDtd13="dtd=PUBLIC \"-//Sun Microsystems, Inc.//DTD J2EE Application 1.3//EN\" "
          +"\"http://java.sun.com/dtd/application_1_3.dtd\"";
          
  // Hands the process model, the target path and the url on to GeneratorBase, which supplies the
  // paths and names used below (ejbMetaPath, appPath, appMetaPath, ejbName, appName).
  DeploymentGenerator(zenvizo.process.bpel.Process p, String path, String url)
   {
    super(p, path, url);
   }
  
  // Bit set tested with the MDB_TYPE, FORM_TYPE, TIMER_TYPE, EJB_TYPE and JMS_TYPE masks from the
  // base class. Several bits may be set together. It stays 0 until setType is called, and 0 fails
  // every mask test.
  int processType;

  // Must be called before generate(), because configureEjb, generate and generateApplication all
  // branch on processType.
  void setType(int t)
   {
    processType=t;
   }
  
  // Runs the four writers in a fixed order. generateEjbJar fills the shared lists through
  // configureEjb and populateRes, and generateOutbound and generateApplication read them
  // afterwards.
  void generate() throws Exception
   {
    generateEjbJar();
    // Inbound adapter directories are written only when the MDB bit is set. Ports of type "mdb" in
    // a process without that bit get no ra.xml, although generateApplication still lists a module
    // for them.
    if ((processType&MDB_TYPE)==MDB_TYPE) generateInbound();
    // A no-op when configureOutbound never ran, because raList is then still null.
    generateOutbound();
    generateApplication();
   }
  
  // Standard and runtime message-driven entries, appended together by configureMdb, so index i of
  // one matches index i of the other.
  List mdbList=new ArrayList(), rtMdbList=new ArrayList();
  // Proxy web application built by configureMdb when an inbound port asks for an HTTP proxy. The
  // last such port wins. generateApplication writes web.xml only when it is set.
  WebApp webApp;
  // The single session bean of the process. configureSession returns at once once this is set, so
  // the first port that reaches it decides its name, web service and concurrency.
  Session sessEjb;
  // Set only when the session bean's port is of type "websrv". generateApplication then writes
  // webservices.xml from it.
  Webservices wsEjb;
  RtEjb rtSessEjb;
  // rtEjbJarList holds runtime descriptors read from referenced ejb jars in populateRes.
  // generateApplication adds them after the process's own jar in zenvizo-ea.xml.
  List rtEjbList, rtEjbJarList;
  // Set at the end of populateRes, so the reference lists are built once and then shared by every
  // bean configured afterwards.
  boolean resOk;
  // Standard deployment references. Each list stays null until populateRes adds a first entry, and
  // the bean setters are skipped while a list is null.
  List resRef, resEnvRef, ejbRef;
  List rtResRef, rtResEnvRef, rtEjbRef, rtSrvRef, srvRef;
  // Class-path entries from ports whose code lives outside the application. They are added to the
  // Class-Path line of MANIFEST.MF after "classes/" and the lib jars.
  List manifJar;
  
  // Writes META-INF/ejb-jar.xml and MANIFEST.MF for the process ejb. configureEjb runs first,
  // because both files read what it and populateRes collect.
  void generateEjbJar() throws Exception
   {
    StringBuffer sb=new StringBuffer(ejbMetaPath);
    PrintWriter out;
    
    // The directory tree must exist before FileWriter opens a file in it, and mkdirs does nothing
    // if it is already there.
    new File(ejbMetaPath).mkdirs();
    
    sb.append(File.separator).append("ejb-jar.xml");
    out=new PrintWriter(new FileWriter(sb.toString()));
    EjbJar jar=new EjbJar();
    
    // A null description gets a generated text, while an empty but non-null one is kept as it is.
    if (process.getDescription()==null)
     {
      StringBuffer descr=new StringBuffer("Process ejb-jar for ");
      descr.append(process.getName());
      jar.setDescription(descr.toString());
     }
    else jar.setDescription(process.getDescription());
    
    jar.setDisplayName(getJavaName()+"BpEjb");
    EnterpriseBeans beans=new EnterpriseBeans();
    jar.setEnterpriseBeans(beans);

    // After this call mdbList, sessEjb and manifJar hold everything the rest of this method
    // writes.
    configureEjb();
    
    int i;
    // The message-driven array is set only when there is at least one entry, so the element is
    // left out otherwise.
    if (mdbList.size()>0)
     {
      beans.setMessageDriven((MessageDriven[])mdbList.toArray(new MessageDriven[0]));
     }
    if (sessEjb!=null)
     {
      Session[] ses=new Session[1];
      ses[0]=sessEjb;
      beans.setSession(ses);
     }
    
    AssemblyDescriptor assembly=new AssemblyDescriptor();
    jar.setAssemblyDescriptor(assembly);
    
    // One method-permission entry per bean. With a session bean and two MDBs, mpsz is 3: slot 0 is
    // the session bean and slots 1 and 2 take mdbList entries 0 and 1 through idx.
    int mpsz=mdbList.size();
    if (sessEjb!=null) mpsz++;
    
    MethodPermission[] mp=new MethodPermission[1];
    mp[0]=new MethodPermission();
    // A single permission with the unchecked marker, listing every bean with method "*", so the
    // container performs no role check on any bean method.
    mp[0].setUnchecked("");
    EjbMethod[] ejbmt=new EjbMethod[mpsz];
    int idx=0;
    
    for (i=0; i<mpsz; i++)
     {
      ejbmt[i]=new EjbMethod();
      ejbmt[i].setMethodName("*");
          
      // The session bean takes slot 0 only when it exists. Without one, slot 0 takes mdbList entry
      // 0, because idx starts at 0.
      if ((i==0) && (sessEjb!=null))
       {
        ejbmt[i].setEjbName(sessEjb.getEjbName());
       }
      else
       {
        ejbmt[i].setEjbName(((MessageDriven)mdbList.get(idx++)).getEjbName());
       }
     }
      
    mp[0].setMethod(ejbmt);
    assembly.setMethodPermission(mp);
     
    JavaXML jconv=new JavaXML("ejb-jar");
    jconv.setFormat("class-comments=false");
    jconv.setFormat("allow-java-encodings=false");
    // Renames the EjbMethod type to the "method" element in the XML, and the DTD and schema
    // directives that follow give the root element its header.
    jconv.setFormat("map.ejb-method=method");
    jconv.setFormat(ejbJarDtd21);
    jconv.setFormat(ejbJarSchema21);
    String sxml=(String)jconv.convert(jar);
    out.println(sxml);
    out.close();
    
    // The manifest class path starts with "classes/", then every .jar or .zip in the application's
    // lib directory, then manifJar. A lib holding a.jar, notes.txt and c.zip gives "Class-Path:
    // classes/ lib/a.jar lib/c.zip" followed by the manifJar entries.
    sb=new StringBuffer(ejbMetaPath);
    sb.append(File.separator).append("MANIFEST.MF");
    out=new PrintWriter(new FileWriter(sb.toString()));
    out.println("Manifest-Version: 1.0");
    sb=new StringBuffer("Class-Path:");
    sb.append(" classes/");
    
    File libDir=new File(appPath+File.separator+"lib");
    if (libDir.exists())
     {
      String[] jars=libDir.list();
      // File.list returns null on an I/O error, which the loop treats like an empty directory. The
      // order of the names is whatever the file system returns.
      for (i=0; jars!=null && i<jars.length; i++)
       {
        if (jars[i].endsWith(".jar") || jars[i].endsWith(".zip"))
         sb.append(" lib/").append(jars[i]);
       }
     }
    
    // manifJar is filled by populateRes during configureEjb above, so it is complete by this
    // point.
    if (manifJar!=null)
     {
      int sz=manifJar.size();
      for (i=0; i<sz; i++)
       {
        sb.append(" ").append((String)manifJar.get(i));
       }
     }
    
    out.println(sb.toString());
    out.close();
   }

  // Writes ra.xml and zenvizo-ra.xml for every port of type "mdb". Each one goes into a directory
  // named after the last path segment of the port uri.
  void generateInbound() throws Exception
   {
    // Each port of type "mdb" gets its own adapter directory. mdb is reassigned each time, so only
    // the current port is used inside the loop body.
    Port pt[]=process.getDefinitions().getPort();
    Port mdb=null;
    int i;
    for (i=0; i<pt.length; i++)
     {
      if ("mdb".equals(pt[i].getType()))
       {
        mdb=pt[i];
        
        StringBuffer sb=new StringBuffer(appPath);
        PrintWriter out;
        String uri=mdb.getUri();
        
        // Drops the first four characters of the uri and keeps the last "/" segment as the
        // directory and display name. For example "xxx:conn/orders" gives "orders".
        uri=uri.substring(4);
        int sep=uri.lastIndexOf("/");
        if (sep!=-1) uri=uri.substring(sep+1);
        
        sb.append(File.separatorChar).append(uri);
        sb.append(File.separatorChar).append("META-INF");
        String metaPath=sb.toString();
        
        new File(metaPath).mkdirs();
        
        Connector con=new Connector();
        // A description that is null or only blanks is replaced by a generated one naming the
        // port.
        if (mdb.getDescription()!=null && mdb.getDescription().trim().length()>0)
         {
          con.setDescription(mdb.getDescription());
         }
        else con.setDescription("Inbound connector for "+mdb.getName());
        
        ConfigProperty[] cp=mdb.getConfigProperty();
        // The activation spec class decides the adapter kind. A missing, blank or socket-spec
        // class keeps the socket adapter, and any other class switches to the generic adapter.
        String activationspecClass=(String)ConfigProperty.getValue("activationspecClass",cp);
        boolean socket=true;
        if (activationspecClass!=null && activationspecClass.trim().length()>0
          && !"zenvizo.connector.in.SocketActivationSpec".equals(activationspecClass))
         {
          socket=false;
         }
        
        con.setDisplayName(uri);
        // For a non-socket spec whose class name contains "ActivationSpec", the EIS type embeds
        // the text before it: "a.b.FooActivationSpec" gives "Zenvizo a.b.Foo Connector". Other
        // names get the plugin label.
        if (socket) con.setEisType("Zenvizo Socket Connector");
        else if (activationspecClass.indexOf("ActivationSpec")!=-1) // it's a connector
         con.setEisType("Zenvizo "+activationspecClass.substring(0, activationspecClass.indexOf("ActivationSpec"))+" Connector");
        else con.setEisType("Zenvizo Inbound Plugin");
        
        con.setResourceadapterVersion("1.5");
        Resourceadapter ra=new Resourceadapter();
        con.setResourceadapter(ra);
        
        // The resource adapter class follows the same socket-or-generic choice as the activation
        // spec below, and the message listener type is fixed to RequestReply for both.
        if (socket) ra.setResourceadapterClass("zenvizo.connector.in.SocketResourceAdapter");
        else ra.setResourceadapterClass("zenvizo.connector.in.GenericResourceAdapter");
        
        InboundResourceadapter in=new InboundResourceadapter();
        ra.setInboundResourceadapter(in);
        
        Messageadapter ma=new Messageadapter();
        in.setMessageadapter(ma);
        Messagelistener ml[]=new Messagelistener[1];
        ml[0]=new Messagelistener();
        ma.setMessagelistener(ml);
        ml[0].setMessagelistenerType("zenvizo.connector.cci.RequestReply");
        Activationspec as=new Activationspec();
        ml[0].setActivationspec(as);
        
        if (socket) as.setActivationspecClass("zenvizo.connector.in.SocketActivationSpec");
        else as.setActivationspecClass(activationspecClass);
        
        // The outbound connection definition always names the socket factory classes, whatever
        // activation spec the inbound side uses.
        OutboundResourceadapter ob=new OutboundResourceadapter();
        ra.setOutboundResourceadapter(ob);
        ConnectionDefinition cd[]=new ConnectionDefinition[1];
        cd[0]=new ConnectionDefinition();
        cd[0].setManagedconnectionfactoryClass("zenvizo.connector.SocketManagedConnectionFactory");
        cd[0].setConnectionfactoryInterface("javax.resource.cci.ConnectionFactory");
        cd[0].setConnectionfactoryImplClass("zenvizo.connector.SocketConnectionFactory");
        cd[0].setConnectionInterface("javax.resource.cci.Connection");
        cd[0].setConnectionImplClass("zenvizo.connector.SocketConnection");
        ob.setConnectionDefinition(cd);
        
        // sb still holds the META-INF path at this point, so ra.xml lands beside the
        // zenvizo-ra.xml written below.
        sb.append(File.separator).append("ra.xml");
        out=new PrintWriter(new FileWriter(sb.toString()));
         
        JavaXML jconv=new JavaXML("connector");
        jconv.setFormat("class-comments=false");
        jconv.setFormat("allow-java-encodings=false");
        jconv.setFormat("generate-all=false");
        // Unlike ejb-jar.xml, the connector file gets a schema header only, with
        // "generate-all=false" set on the converter.
        jconv.setFormat("xsd=xmlns=\"http://www.w3.org/2001/XMLSchema\" "
              +"targetNamespace=\"http://java.sun.com/xml/ns/j2ee\" xmlns:j2ee=\"http://java.sun.com/xml/ns/j2ee\" "
              +"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" version=\"1.5\"");
        String sxml=(String)jconv.convert(con);
        out.println(sxml);
        out.close();
        
        ZenvizoRa jra=new ZenvizoRa();
        RtConnector rtarray[]=new RtConnector[1];
        RtConnector rt=new RtConnector();
        rtarray[0]=rt;
        jra.setRtConnector(rtarray);
        rt.setDirection(1);
        // The JNDI name is "eis/" + process name + "/" + the uri without its first four
        // characters, e.g. "eis/P/conn/orders". configureMdb builds the same string for the bean's
        // resource adapter, so the two must stay in step.
        rt.setJndiName("eis/"+process.getName()+"/"+mdb.getUri().substring(4));
        rt.setName(uri);
        // The inbound runtime descriptor carries no outbound properties.
        rt.setOutboundConfigProperty(null);
        
        sb=new StringBuffer(metaPath);
        sb.append(File.separator).append("zenvizo-ra.xml");
        out=new PrintWriter(new FileWriter(sb.toString()));
         
        jconv=new JavaXML("zenvizo-ra");
        jconv.setFormat("class-comments=false");
        jconv.setFormat("allow-java-encodings=false");
        jconv.setFormat("generate-all=false");
        sxml=(String)jconv.convert(jra);
        out.println(sxml);
        out.close();
       }
     }
   }
  
  List raList;
  List zenvizoRaList;
  
  // raList and zenvizoRaList are parallel lists filled together by configureOutbound. Index i in
  // one matches index i in the other. If no outbound socket port was found, both stay null and
  // nothing is written.
  void generateOutbound() throws Exception
   {
    if (raList==null) return;
    
    int sz=raList.size();
    int i;
    for (i=0; i<sz; i++)
     {
      Connector con=(Connector)raList.get(i);
      ZenvizoRa jra=(ZenvizoRa)zenvizoRaList.get(i);
      
      StringBuffer sb=new StringBuffer(appPath);
      PrintWriter out;
      // The directory is the runtime connector's name, which configureOutbound sets to the port
      // name, so each TcpIp outbound port gets appPath/<portName>/META-INF.
      sb.append(File.separatorChar).append(jra.getRtConnector()[0].getName());
      sb.append(File.separatorChar).append("META-INF");
      String metaPath=sb.toString();
      
      new File(metaPath).mkdirs();
      
      sb.append(File.separator).append("ra.xml");
      out=new PrintWriter(new FileWriter(sb.toString()));
       
      JavaXML jconv=new JavaXML("connector");
      jconv.setFormat("class-comments=false");
      jconv.setFormat("allow-java-encodings=false");
      // Same connector schema header as the inbound ra.xml, but "generate-all=false" is not set
      // here.
      jconv.setFormat("xsd=xmlns=\"http://www.w3.org/2001/XMLSchema\" "
              +"targetNamespace=\"http://java.sun.com/xml/ns/j2ee\" xmlns:j2ee=\"http://java.sun.com/xml/ns/j2ee\" "
              +"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" version=\"1.5\"");
      String sxml=(String)jconv.convert(con);
      out.println(sxml);
      out.close();
        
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
  
  // Writes application.xml, zenvizo-ea.xml, zenvizo-ejb-jar.xml, the optional webservices.xml, the
  // process.xml copy and the optional web.xml.
  void generateApplication() throws Exception
   {
    // Builds application.xml from the process module plus one module per connector or external ejb
    // jar, then the runtime descriptors that sit beside it.
    Application app=new Application();
    
    // A null description gets "Process J2ee application for <name>", with " in domain <domain>"
    // appended when a customer domain is set. The same text is built again for the runtime
    // application below.
    if (process.getDescription()==null)
     {
      StringBuffer descr=new StringBuffer("Process J2ee application for ");
      descr.append(process.getName());
      
      if (!StringUtility.isEmpty(process.getCustomerDomain()))
       {
        descr.append(" in domain ").append(process.getCustomerDomain());
       }
      
      app.setDescription(descr.toString());
     }
    else app.setDescription(process.getDescription());
    app.setDisplayName(process.getName());
    
    // The process's own ejb jar is always the first module, so later lookups by ejb name see it
    // too.
    List mods=new ArrayList();
    Module md=new Module();
    md.setEjb(ejbName+".jar");
    mods.add(md);
    
    Port[] port=process.getDefinitions().getPort();
    
    int i;
    for (i=0; i<port.length; i++)
     {
      // For connector-type ports the rar name comes from the uri after its first four characters,
      // cut at the last "/" or, failing that, at the platform separator. "xxx:conn/orders" gives
      // "orders.rar".
      if ("jca".equals(port[i].getType()) || "mdb".equals(port[i].getType()))
       {
        md=new Module();
        String uri=port[i].getUri();
        uri=uri.substring(4);
        int sep=uri.lastIndexOf("/");
        if (sep==-1) sep=uri.lastIndexOf(File.separator);
        if (sep!=-1)  uri=uri.substring(sep+1);
        md.setConnector(uri+".rar");
        mods.add(md);
       }
      else
      if ("java".equals(port[i].getType()))
       {
        // A TcpIp connector port gives a rar named after the port. This matches the directory
        // generateOutbound writes for it, which also uses the port name.
        if (port[i].getUri().endsWith(":zenvizo.process.TcpIpConnector"))
         {
          md=new Module();
          md.setConnector(port[i].getName()+".rar");
          mods.add(md);
         }
        else
        if (port[i].getPath()!=null && port[i].getPath().endsWith(".rar"))
         {
          md=new Module();
          md.setConnector(port[i].getPath());
          mods.add(md);
         }
       }
      else
      if ("ejb".equals(port[i].getType()))
       {
        // Receiving ejb ports are the process itself, so only ports that call an ejb can add a
        // module.
        if (!port[i].isReceive())
         {                        
          String uri=port[i].getUri();
          int sep=uri.indexOf(":");
          if (sep>0)
           {
            uri=uri.substring(sep+1);
            sep=uri.indexOf(":");
            if (sep!=-1) // to a local ejb, not one of the current process.
             continue;
           }
          // An ejb port with no path cannot name a jar, so it adds no module.
          if (port[i].getPath()==null) continue;
          // Takes the last segment of the path, trying "/" first and then "\". A path
          // "lib/orders.jar" gives "orders.jar".
          sep=port[i].getPath().lastIndexOf("/");
          String mn=null;
          if (sep==-1) sep=port[i].getPath().lastIndexOf("\\");

          if (sep!=-1) mn=port[i].getPath().substring(sep+1);
          else mn=port[i].getPath();
          // The name is compared with the existing ejb modules before ".jar" is appended.
          // "orders.jar" therefore matches a module of that name, while "orders" becomes a new
          // "orders.jar" module.
          int sz=mods.size();
          boolean found=false;
          int j;
          for (j=0; j<sz; j++)
           {
            if (mn.equals(((Module)mods.get(j)).getEjb()))
             {
              found=true;
              break;
             }
           }
          if (!found)
           {
            md=new Module();
            if (!mn.endsWith(".jar"))  mn+=".jar";
            md.setEjb(mn);
            mods.add(md);
           }
         }
       }
     }
    
    app.setModule((Module[])mods.toArray(new Module[0]));
    StringBuffer sb=new StringBuffer(appMetaPath);
    PrintWriter out;
    
    new File(appMetaPath).mkdirs();
    
    sb.append(File.separator).append("application.xml");
    out=new PrintWriter(new FileWriter(sb.toString()));
     
    JavaXML jconv=new JavaXML("application");
    jconv.setFormat("class-comments=false");
    jconv.setFormat("allow-java-encodings=false");
    jconv.setFormat(appDtd13);
    
    String sxml=(String)jconv.convert(app);
    out.println(sxml);
    out.close();

    // zenvizo-ea.xml describes the process for the runtime. The flags below copy the processType
    // bits one for one.
    ZenvizoEa zenvizoEa=new ZenvizoEa();
    zenvizoEa.setVersion(process.getVersion());
    BusinessProcess bp=new BusinessProcess();
    bp.setName(process.getName());
    if ((processType&FORM_TYPE)==FORM_TYPE)
     bp.setUserInteraction(true);
    
    if ((processType&TIMER_TYPE)==TIMER_TYPE)
     bp.setTimerTriggered(true);
    
    if ((processType&EJB_TYPE)==EJB_TYPE)
     bp.setSynchronous(true);
    
    if ((processType&JMS_TYPE)==JMS_TYPE)
     bp.setAsynchronousJms(true);
    
    if ((processType&MDB_TYPE)==MDB_TYPE)
     bp.setAsynchronousInbound(true);
    
    // A timer-triggered process can always be started. A form process can be started only when one
    // of its initial ports is of type "work", and the first such port ends the search.
    if ((processType&TIMER_TYPE)==TIMER_TYPE)
     {
      bp.setStartable(true);
     }
    else if ((processType&FORM_TYPE)==FORM_TYPE)
     {
      for (i=0; i<port.length; i++)
       {
        if (port[i].isInitial())
         {
          if ("work".equals(port[i].getType()))
           {
            bp.setStartable(true);
            break;
           }
         }
       }
     }
    
    // The BI flag is set if any reporter definition is a BiReporter. A null array leaves it unset.
    ReporterDefinition[] rd=process.getDefinitions().getReporterDefinition();
    if (rd!=null)
     {
      for (i=0; i<rd.length; i++)
       {
        if (rd[i] instanceof BiReporter)
         {
          bp.setBi(true);
          break;
         }
       }
     }
    if (process.getScope().hasAlert())
     {
      bp.setAlert(true);
     }
    
    zenvizoEa.setBusinessProcess(bp);
    
    EnterpriseApplication ea=new EnterpriseApplication();
    EnterpriseApplication[] apps=new EnterpriseApplication[1];
    apps[0]=ea;
    
    if (process.getDescription()==null)
     {
      StringBuffer descr=new StringBuffer("Process J2ee application for ");
      descr.append(process.getName());
      
      if (!StringUtility.isEmpty(process.getCustomerDomain()))
       {
        descr.append(" in domain ").append(process.getCustomerDomain());
       }
      
      apps[0].setDescription(descr.toString());
     }
    else apps[0].setDescription(process.getDescription());
    
    ea.setAutoEnable(process.getAutoEnable());
    ea.setBusinessProcess(true);
    ea.setWorkingCronExpression(process.getWorkingCronExpression());
    ea.setWorkingCalendar(process.getWorkingCalendar());
    ea.setCustomerDomain(process.getCustomerDomain());
    
    // Collects the names of BiReporters whose createSchema is false, so the runtime skips creating
    // those schemas. The exclusion list is set only when it has at least one name.
    if (rd!=null)
     {
      List excl=new ArrayList();
      for (i=0; i<rd.length; i++)
       {
        if (rd[i] instanceof BiReporter)
         {
          BiReporter bir=(BiReporter)rd[i];
          if (!bir.getCreateSchema()) excl.add(bir.getName());
         }
       }
      
      if (excl.size()>0)
       apps[0].setExcludeBiSchema((String[])excl.toArray(new String[0]));
     }
    
    zenvizoEa.setEnterpriseApplication(apps);
    
    // mods is reused as the list of runtime ejb jars. Its first entry is the process's own jar and
    // imported jars follow.
    mods.clear();
    ea.setApplicationName(process.getName());
    
    RtEjbJar rtJar=new RtEjbJar();
    mods.add(rtJar);
    // The runtime jar name is "file:apps/" + domain + " " + app name + "/" + ejb name, or without
    // the domain and space when none is set. With domain "d", app "A" and ejb "E" this gives
    // "file:apps/d A/E". populateRes renames imported jars the same way.
    if (!StringUtility.isEmpty(process.getCustomerDomain()))
     rtJar.setName("file:apps/"+process.getCustomerDomain()+" "+appName+"/"+ejbName);
    else
    rtJar.setName("file:apps/"+appName+"/"+ejbName);
    
    // Always set, even when empty, so the runtime jar gets an array of zero or more MDB entries.
    rtJar.setRtMessageDriven((RtMessageDriven[])rtMdbList.toArray(new RtMessageDriven[0]));
    
    if (rtSessEjb!=null)
     {
      RtEjb[] re=new RtEjb[1];
      re[0]=rtSessEjb;
      rtJar.setRtEjb(re);
     }
    
    // Imported jars were read in populateRes during generateEjbJar, so generateApplication must
    // run after it.
    if (rtEjbJarList!=null) mods.addAll(rtEjbJarList);
    
    ea.setRtEjbJar((RtEjbJar[])mods.toArray(new RtEjbJar[0]));
    
    // Applies the process's persistence and wait timeout to every bean of every runtime jar,
    // including imported ones. The process values are in seconds and the runtime ones in
    // milliseconds, so persistence 3 becomes 3000.
    for (RtEjbJar rj : ea.getRtEjbJar())
     {
      if (rj.getRtEjb()!=null)
       {
        for (RtEjb re : rj.getRtEjb())
         {
          re.setPersistence(process.getPersistence()*1000);
          // A wait timeout of zero or less is written back into the process as 5 and used as 5000
          // ms. Because process.xml is written further down, the copy reflects the changed value.
          // Nothing is changed when there are no beans.
          if (process.getWaitTimeout()<=0)
           process.setWaitTimeout(5); // default to 5 seconds.
          re.setWaitTimeout(process.getWaitTimeout()*1000);
         }
       }
      
      if (rj.getRtMessageDriven()!=null)
       {
        for (RtMessageDriven rm : rj.getRtMessageDriven())
         {
          rm.setPersistence(process.getPersistence()*1000);
          if (process.getWaitTimeout()<=0)
           process.setWaitTimeout(5); // default to 5 seconds.
          rm.setWaitTimeout(process.getWaitTimeout()*1000);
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
    out.close();
    
    // zenvizo-ejb-jar.xml holds only the process's own runtime jar. The imported jars appear only
    // in zenvizo-ea.xml.
    ZenvizoEjbJar je=new ZenvizoEjbJar();
    je.setRtEjbJar(new RtEjbJar[1]);
    je.getRtEjbJar()[0]=rtJar;

    sb=new StringBuffer(ejbMetaPath);
    sb.append(File.separator).append("zenvizo-ejb-jar.xml");
    out=new PrintWriter(new FileWriter(sb.toString()));
     
    jconv=new JavaXML("zenvizo-ejb-jar");
    jconv.setFormat("class-comments=false");
    jconv.setFormat("allow-java-encodings=false");
    sxml=(String)jconv.convert(je);
    out.println(sxml);
    out.close();
    
    if (wsEjb!=null)
     {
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
    
    // The process model is saved next to the application descriptors. main() reads the process
    // from this same META-INF/process.xml location.
    sb=new StringBuffer(appMetaPath);
    sb.append(File.separator).append("process.xml");
    out=new PrintWriter(new FileWriter(sb.toString()));
    out.println(toXml(process));
    out.close();
    
    // web.xml goes under appPath/webapps/WEB-INF, and only when configureMdb built a proxy web
    // application.
    if (webApp!=null)
     {
      sb=new StringBuffer(appPath);
      sb.append(File.separator).append("webapps");
      sb.append(File.separator).append("WEB-INF");
      
      new File(sb.toString()).mkdirs();
      
      sb.append(File.separator).append("web.xml");
      out=new PrintWriter(new FileWriter(sb.toString()));
       
      // Unlike the other converters, this one is built without a root element name.
      jconv=new JavaXML();
      jconv.setFormat("class-comments=false");
      jconv.setFormat("allow-java-encodings=false");
      sxml=(String)jconv.convert(webApp);
      out.println(sxml);
      out.close();
     }
   }
  
  // Decides which beans the process needs by walking its receive activities. Each Receive is one
  // activity, while a Pick adds one candidate per OnMessage branch.
  void configureEjb() throws Exception
   {
    Activity[] input=process.getReceive();
    int i;
    // Without the EJB bit a session bean is built first on a synthetic port. Since
    // configureSession keeps only its first result, any ejb or websrv receive met later in the
    // loop does not change it.
    if ((processType&EJB_TYPE)==0)
     {
      configureSession(null);
     }
    
    for (i=0; i<input.length; i++)
     {
      if (input[i] instanceof Receive)
       {
        Receive rcv=(Receive)input[i];
      
        Port port=process.getDefinitions().getPort(rcv.getPortName());
        // A jms or mdb port gets an MDB when the receive creates an instance, or when neither it
        // nor the process is in memory. Otherwise populateRes later treats the port as a resource
        // to look up.
        if ("jms".equals(port.getType()) || "mdb".equals(port.getType()))
         {
          if (rcv.getCreateInstance() || 
              (!rcv.getInMemory() && !process.getInMemory()))
            configureMdb(rcv.getPortName(), port.getOperation().length==1, rcv.getOperationName());
         }
        else if ("ejb".equals(port.getType()) || "websrv".equals(port.getType()))
         {
          configureSession(rcv.getPortName());
         }
       }
      else // Pick
       {
        // Any activity that is not a Receive is cast to Pick, so the receive list is expected to
        // hold only these two kinds. Every OnMessage branch is configured with no in-memory test.
        Pick pick=(Pick)input[i];
        OnMessage[] om=pick.getOnMessage();
        for (int j=0; j<om.length; j++)
         {
          String pn=om[j].getPortName();
          Port port=process.getDefinitions().getPort(pn);

          if ("jms".equals(port.getType()) || "mdb".equals(port.getType()))
           {
            configureMdb(om[j].getPortName(), port.getOperation().length==1, om[j].getOperationName());
           }
          else if ("ejb".equals(port.getType()) || "websrv".equals(port.getType()))
           {
            configureSession(om[j].getPortName());
           }
         }
       }
     }
   }
  
  // Builds one message-driven bean and its runtime twin for a port and appends them to mdbList and
  // rtMdbList. A second call for a port that already has a bean returns before building anything.
  void configureMdb(String pn, boolean envRecName, String opName) throws Exception
   {
    Port port=process.getDefinitions().getPort(pn);
    
    int concur=-1;
    
    Operation[] ops=port.getOperation();
    
    // opIndex stays 0 when no operation has the given name, so the first operation is then used
    // for the environment entries.
    int opIndex=0, i;
    for (i=0; ops!=null && i<ops.length; i++)
     {
      if (opName.equals(ops[i].getName()))
       {
        opIndex=i;
        break;
       }
     }
    // Concurrency is 1 for a strict-order process on its initial port, else the process's
    // maxInstances when positive, else -1.
    if (process.getStrictOrder() && port.isInitial())
     {
      concur=1;
     }
    
    else if (process.getMaxInstances()>0)
     concur=process.getMaxInstances();
    
    // Duplicates are found by display name, which is the port name, so a port reached from both a
    // Receive and a Pick gets a single bean.
    Iterator it=mdbList.iterator();
    while (it.hasNext())
     {
      MessageDriven b=(MessageDriven)it.next();
      if (b.getDisplayName().equals(port.getName())) return;
     }
    
    boolean jms="mdb".equals(port.getType())?false:true;
    boolean generateWebApp=false;
    
    MessageDriven mdb=new MessageDriven();
    RtMessageDriven rtMdb=new RtMessageDriven();
    ConfigProperty[] cp=port.getConfigProperty();
    mdb.setDisplayName(port.getName());
    // The bean is named "ejb/" plus the Java form of the port name, and the runtime entry uses
    // that same string as its JNDI name. The bean class is the process class, just as for the
    // session bean.
    mdb.setEjbName("ejb/"+GenUtility.toJavaName(port.getName()));
    rtMdb.setEjbName(mdb.getEjbName());
    rtMdb.setJndiName(mdb.getEjbName());
    rtMdb.setMaxInstances(concur);
    mdb.setEjbClass(getPackageName()+"."+GenUtility.toJavaClass(process.getName()));
    
    String uri=port.getUri();
    
    // The generated description for a JMS port splits the uri at "#": the factory comes from after
    // the first four characters and the destination from after "#". Such a uri must therefore
    // contain "#".
    if (port.getDescription()==null)
     {
      StringBuffer sb=new StringBuffer("Process ");
      if (jms) sb.append("JMS ");
      else sb.append(" inbound connector ");
      sb.append("Message Driven Bean for ");
      if (jms)
       {
        int sep=uri.indexOf("#");
        sb.append("factory ").append(uri.substring(4, sep));
        sb.append(" and destination ").append(uri.substring(sep+1));
       }
      else sb.append(uri.substring(4));
      mdb.setDescription(sb.toString());
     }
    else mdb.setDescription(port.getDescription());
    
    ArrayList acpList=new ArrayList();
    boolean domainSet=false;
    
    // Turns port properties that have a value into activation config properties. A port without
    // properties gets no processName, portName or customerDomain entries.
    if (cp!=null)
     {
      for (i=0; i<cp.length; i++)
       {
        if (cp[i].getConfigPropertyValue()!=null)
         {
          String cpn=cp[i].getConfigPropertyName();
          if (jms)
           {
            // For JMS only acknowledgeMode, destinationType, messageSelector,
            // subscriptionDurability and clientID pass through. Every other property is skipped.
            if (!"acknowledgeMode".equals(cpn) && 
                !"destinationType".equals(cpn) &&
                !"messageSelector".equals(cpn) && 
                !"subscriptionDurability".equals(cpn) &&
                !"clientID".equals(cpn)) continue;
           }
          else
           {
            // For inbound connectors everything passes except the spec class and httpProxy. An
            // httpProxy value of "true" asks for a proxy web application, which is built later
            // only when portNumber is also set.
            if ("activationspecClass".equals(cpn)) continue;
            else if ("httpProxy".equals(cpn))
             {
              if ("true".equals(cp[i].getConfigPropertyValue()))
                generateWebApp=true;
              continue;
             }
           }
          if ("customerDomain".equals(cpn)) domainSet=true;
          ActivationConfigProperty acp=new ActivationConfigProperty();
          acp.setActivationConfigPropertyName(cpn);
          String cpv=cp[i].getConfigPropertyValue().toString();
          acp.setActivationConfigPropertyValue(cpv);
          acpList.add(acp);
         }
       }
      
      // The process's customer domain is added only when the port did not set its own.
      if (!domainSet && !StringUtility.isEmpty(process.getCustomerDomain()))
       {
        ActivationConfigProperty acp=new ActivationConfigProperty();
        acp.setActivationConfigPropertyName("customerDomain");
        acp.setActivationConfigPropertyValue(process.getCustomerDomain());
        acpList.add(acp);
       }
      
      // processName and portName in the mdb activation config props.
      ActivationConfigProperty acp=new ActivationConfigProperty();
      acp.setActivationConfigPropertyName("processName");
      acp.setActivationConfigPropertyValue(process.getName());
      acpList.add(acp);
      acp=new ActivationConfigProperty();
      acp.setActivationConfigPropertyName("portName");
      acp.setActivationConfigPropertyValue(port.getName());
      acpList.add(acp);
     }
    
    // JMS beans always listen through javax.jms.MessageListener. An acknowledgeMode set on the
    // port is overwritten with Client-acknowledge, and one is added if missing.
    if (jms)
     {
      mdb.setMessagingType("javax.jms.MessageListener");
      if (cp!=null)
       {
        String sel=(String)ConfigProperty.getValue("messageSelector",cp);
        if (sel!=null && sel.length()>0)
         {
          mdb.setMessageSelector(sel);
         }
        
        // force to client acknowledge
        int sz=acpList.size();
        boolean exists=false;
        for (i=0; i<sz; i++)
         {
          ActivationConfigProperty acp=(ActivationConfigProperty)acpList.get(i);
          String an=acp.getActivationConfigPropertyName();
          if ("acknowledgeMode".equals(an))
           {
            acp.setActivationConfigPropertyValue("Client-acknowledge");
            exists=true;
            break;
           }
         }
        
        if (!exists)
         {
          ActivationConfigProperty acp=new ActivationConfigProperty();
          acp.setActivationConfigPropertyName("acknowledgeMode");
          acp.setActivationConfigPropertyValue("Client-acknowledge");
          acpList.add(acp);
         }
       }
      else
       {
        // With no port properties at all, the bean gets Client-acknowledge and a queue destination
        // type as its only activation properties.
        ActivationConfigProperty acp=new ActivationConfigProperty();
        acp.setActivationConfigPropertyName("acknowledgeMode");
        acp.setActivationConfigPropertyValue("Client-acknowledge");
        acpList.add(acp);

        acp=new ActivationConfigProperty();
        acp.setActivationConfigPropertyName("destinationType");
        acp.setActivationConfigPropertyValue("javax.jms.Queue");
        acpList.add(acp);
       }
      
      // The runtime factory and destination come from the same "#" split of the uri as the
      // description above.
      int sep=uri.indexOf("#");
      rtMdb.setConnectionFactory(uri.substring(4, sep));
      rtMdb.setDestination(uri.substring(sep+1));

      String usr=(String)ConfigProperty.getValue("user",cp);
      if (usr!=null)
       {
        ResourcePrincipal rp=new ResourcePrincipal();
        rp.setUser(usr);
        
        String pwd=(String)ConfigProperty.getValue("password",cp);
        // The password is replaced by the value Cipher.crypt returns, and that one value fills
        // both the password and the encrypted password fields.
        if (pwd!=null) pwd=Cipher.crypt("WL",pwd);
        rp.setPassword(pwd);
        rp.setEncryptedPassword(pwd);
        rtMdb.setResourcePrincipal(rp);
       }
     }
    else
     {
      // The messaging type defaults to RequestReply when the port names none. Without any port
      // properties no messaging type or selector is set.
      String mlt=null;

      if (cp!=null)
       {
        mlt=(String)ConfigProperty.getValue("messagingType",cp);
        if (mlt==null) mlt="zenvizo.connector.cci.RequestReply";
        mdb.setMessagingType(mlt);

        mlt=(String)ConfigProperty.getValue("messageSelector",cp);
        if (mlt!=null && mlt.length()>0)
         {
          mdb.setMessageSelector(mlt);
         }
       }
      // Builds the same "eis/<process>/<uri after 4 chars>" name that generateInbound gives the
      // inbound adapter. The "eis/" prefix is added only if the string does not already start with
      // it.
      String con=process.getName()+"/"+uri.substring(4);
      if (!con.startsWith("eis/")) con="eis/"+con;
      rtMdb.setResourceAdapter(con);
     }
    
    // Both descriptors share one property array. A bean with no activation properties gets no
    // activation config element.
    if (acpList.size()>0)
     {
      ActivationConfig ac=new ActivationConfig();
      ac.setActivationConfigProperty((ActivationConfigProperty[])acpList.toArray(new ActivationConfigProperty[0]));
      mdb.setActivationConfig(ac);
      rtMdb.setActivationConfigProperty(ac.getActivationConfigProperty());
     }

    // A transacted process makes the MDB manage its own transactions.
    if (process.getTransacted()) mdb.setTransactionType("Bean");
    
    // The first bean configured triggers the one-time resource scan, and every later bean reuses
    // the same lists, so all beans carry identical references.
    populateRes();
    if (resRef!=null) 
     {
      mdb.setResourceRef((ResourceRef[])resRef.toArray(new ResourceRef[0]));
      rtMdb.setRtResourceRef((RtResourceRef[])rtResRef.toArray(new RtResourceRef[0]));
     }
    
    if (resEnvRef!=null)
     {
      mdb.setResourceEnvRef((ResourceEnvRef[])resEnvRef.toArray(new ResourceEnvRef[0]));
      rtMdb.setRtResourceEnvRef((RtResourceEnvRef[])rtResEnvRef.toArray(new RtResourceEnvRef[0]));
     }
    if (ejbRef!=null)
     {
      mdb.setEjbRef((EjbRef[])ejbRef.toArray(new EjbRef[0]));
      rtMdb.setRtEjbRef((RtEjbRef[])rtEjbRef.toArray(new RtEjbRef[0]));
     }
    if (srvRef!=null)
     {
      mdb.setServiceRef((ServiceRef[])srvRef.toArray(new ServiceRef[0]));
      rtMdb.setRtServiceRef((RtServiceRef[])rtSrvRef.toArray(new RtServiceRef[0]));
     }

    ArrayList environment=new ArrayList();
    EnvEntry ee=null;
    
    // With a single operation, "myMessage" holds the message type of the operation's best output.
    // Its uri is cut after the first ":", e.g. "xsd:Order" gives "Order". An empty remainder or a
    // "java:" uri falls back to the message name.
    if (envRecName)
     {
      ee=new EnvEntry();
      ee.setEnvEntryName("myMessage");
      ee.setEnvEntryType("java.lang.String");

      String mn=null; 
      mn=port.getOperation()[opIndex].getBestOutput();
      
      Message msg=process.getDefinitions().getMessage(mn);
      int sep=msg.getUri().indexOf(":");
      String muri=msg.getUri().substring(sep+1);
      if (muri.length()==0 || msg.getUri().startsWith("java:")) muri=mn;
      ee.setEnvEntryValue(muri);
      environment.add(ee);
     }
    
    // Inbound connector ports with one operation also name the reply message, when the operation
    // has a best input.
    if (!jms && envRecName)
     {
      if (port.getOperation()[opIndex].getBestInput()!=null)
       {
        ee=new EnvEntry();
        ee.setEnvEntryName("myReply");
        ee.setEnvEntryType("java.lang.String");
        String mn=port.getOperation()[opIndex].getBestInput();
        ee.setEnvEntryValue(mn);
        environment.add(ee);
       }
     }
    
    // Each process config parameter becomes a String env entry, after the message entries.
    if (process.getConfigParameter()!=null)
     {
      ConfigParameter[] cpar=process.getConfigParameter();
      for (i=0; i<cpar.length; i++)
       {
        ee=new EnvEntry();
        ee.setEnvEntryName(cpar[i].getName());
        ee.setEnvEntryType("java.lang.String");
        ee.setEnvEntryValue(cpar[i].getValue());
        environment.add(ee);
       }
     }
    
    // The runtime and standard beans share the same env entry array.
    if (environment.size()>0)
     {
      rtMdb.setEnvEntry((EnvEntry[])environment.toArray(new EnvEntry[0]));
      mdb.setEnvEntry(rtMdb.getEnvEntry());
     }
    
    mdbList.add(mdb);
    rtMdbList.add(rtMdb);
    
    // Each qualifying port rebuilds webApp, so with several proxy ports only the last one's web
    // application is written.
    if (generateWebApp)
     {
      if (ConfigProperty.getValue("portNumber",cp)!=null)
       webApp=generateWebApp(port);
     }
   }
  
  // Builds the process's one stateless session bean from a port, or from a synthetic port when pn
  // is null. Later calls return at once.
  void configureSession(String pn) throws Exception
   {
    if (sessEjb!=null) return;
    
    Port port=null;
    int concur=-1;
    
    if (process.getMaxInstances()>0)
     concur=process.getMaxInstances();
    
    // The synthetic port has only a name, so it carries no properties, no description, no uri and
    // no web service. Its name depends on whether processType is exactly FORM_TYPE.
    if (pn==null)
     {
      port=new Port();
      if (processType==FORM_TYPE)
         port.setName("Work Flow type ejb");
      else
         port.setName("Timer type ejb");
     }
    else
     {
      port=process.getDefinitions().getPort(pn);
      // A websrv port switches on the web-service part below and the later write of
      // webservices.xml.
      if ("websrv".equals(port.getType()))
       {
        wsEjb=new Webservices();
       }
      // Under strict ordering, concurrency drops to 1 only when this port is the one of the first
      // receive, either directly or as one of the first pick's branches.
      if (process.getStrictOrder())
       {
        Activity first=process.getFirstReceive();
        if (first!=null)
         {
          if (!(first instanceof Receive))
           {
            OnMessage[] om=((Pick)first).getOnMessage();
            for (int i=0; om!=null && i<om.length; i++)
             {
              if (om[i].getPortName().equals(port.getName()))
               {
                concur=1;
                break;
               }
             }
           }
          else
           {
            Receive rcv=(Receive)first;
            if (rcv.getPortName().equals(port.getName()))
             concur=1;
           }
         }
       }
     }
    
    sessEjb=new Session();
    
    String procName=getJavaName();
    rtSessEjb=new RtEjb();
    // The runtime bean is published for both the jrmp and acp protocols.
    String[] proto={"jrmp", "acp"};
    rtSessEjb.setProtocol(proto);
    ConfigProperty[] cp=port.getConfigProperty();
    sessEjb.setDisplayName(port.getName());
    sessEjb.setEjbName("ejb/"+procName);
    rtSessEjb.setEjbName(sessEjb.getEjbName());

    // The runtime JNDI name puts the customer domain between "ejb/" and the process name: domain
    // "d" and name "P" give "ejb/d/P". Without a domain it equals the ejb name.
    if (!StringUtility.isEmpty(process.getCustomerDomain()))
     {
      rtSessEjb.setJndiName("ejb/"+process.getCustomerDomain()+"/"+procName);
     }
    else
     rtSessEjb.setJndiName(sessEjb.getEjbName());
    
    rtSessEjb.setMaxInstances(concur);
    // Bean, home and remote classes all derive from the process name in the generated package,
    // with the "Home" and "Ejb" suffixes. The remote interface also serves as the web service
    // endpoint.
    sessEjb.setEjbClass(getPackageName()+"."+GenUtility.toJavaClass(process.getName()));
    sessEjb.setHome(getPackageName()+"."+GenUtility.toJavaClass(process.getName())+"Home");
    sessEjb.setRemote(getPackageName()+"."+GenUtility.toJavaClass(process.getName())+"Ejb");
    
    if (wsEjb!=null)
     {
      boolean isCxf="SOAP_CXF".equals(port.getSubType());
      wsEjb.setDescription("Process WebService for "+procName);
      wsEjb.setDisplayName(sessEjb.getEjbName());
      sessEjb.setServiceEndpoint(sessEjb.getRemote());
      String uri=port.getUri();
      int sep=uri.indexOf("#");
      // The service location is the uri without its first three characters, cut before "#" when
      // present. "ab:svc/Order#x" gives "svc/Order".
      if (sep!=-1) uri=uri.substring(3, sep);
      else uri=uri.substring(3);
      // Unless the port subtype is "SOAP_CXF", the service is described in webservices.xml with
      // one port component named after the process and a WSDL file "<name>.wsdl". Otherwise only
      // runtime fields are set and webservices.xml holds just a description.
      if (!isCxf)
       {
        rtSessEjb.setServiceType("axis");
        rtSessEjb.setServiceLocation(uri);
        WebserviceDescription[] wsd=new WebserviceDescription[1];
        wsEjb.setWebserviceDescription(wsd);
        wsd[0]=new WebserviceDescription();
        wsd[0].setWebserviceDescriptionName(procName);
        wsd[0].setWsdlFile(procName+".wsdl");
        PortComponent[] pc=new PortComponent[1];
        wsd[0].setPortComponent(pc);
        pc[0]=new PortComponent();
        pc[0].setServiceEndpointInterface(sessEjb.getServiceEndpoint());
        pc[0].setPortComponentName(procName);
        pc[0].setServiceImplBean(sessEjb.getEjbClass());

        Operation[] op=port.getOperation();
        int i;
        boolean attachment=false;
        // One operation with an input or output attachment is enough to add the attachment handler
        // to the port component.
        for (i=0; i<op.length; i++)
         {
          if (op[i].getInputAttachment()!=null || op[i].getOutputAttachment()!=null)
           {
            attachment=true;
            break;
           }
         }
        if (attachment)
         {
          Handler[] hand=new Handler[1];
          hand[0]=new Handler();
          hand[0].setHandlerName("AttachmentHandler");
          hand[0].setHandlerClass("zenvizo.process.AttachHandler");
          pc[0].setHandler(hand);
         }
       }
      else
       {
        rtSessEjb.setServiceType("cxf");
        // The service location comes from the port's "location" property through getUsefulValue,
        // and the proxy class is the generated endpoint implementation in the process's package.
        String loc=(String)ConfigProperty.getUsefulValue("location",cp);
        rtSessEjb.setServiceLocation(loc);
        String cn=GenUtility.toJavaName(process.getName())+"."+GenUtility.toJavaClass(process.getName())+"CxfEndpointImpl";
        rtSessEjb.setServiceProxyClass(cn);
       }
     }
    
    sessEjb.setSessionType("Stateless");
    if (port.getDescription()==null)
     sessEjb.setDescription("Process Session Ejb "+sessEjb.getEjbName());
    else sessEjb.setDescription(port.getDescription());
    sessEjb.setTransactionType("Container");
    
    // The same one-time resource scan as for MDBs. Whichever bean is configured first triggers it.
    populateRes();
    if (resRef!=null) 
     {
      sessEjb.setResourceRef((ResourceRef[])resRef.toArray(new ResourceRef[0]));
      rtSessEjb.setRtResourceRef((RtResourceRef[])rtResRef.toArray(new RtResourceRef[0]));
     }
    if (resEnvRef!=null)
     {
      sessEjb.setResourceEnvRef((ResourceEnvRef[])resEnvRef.toArray(new ResourceEnvRef[0]));
      rtSessEjb.setRtResourceEnvRef((RtResourceEnvRef[])rtResEnvRef.toArray(new RtResourceEnvRef[0]));
     }
    
    if (ejbRef!=null)
     {
      sessEjb.setEjbRef((EjbRef[])ejbRef.toArray(new EjbRef[0]));
      rtSessEjb.setRtEjbRef((RtEjbRef[])rtEjbRef.toArray(new RtEjbRef[0]));
     }
    if (srvRef!=null)
     {
      sessEjb.setServiceRef((ServiceRef[])srvRef.toArray(new ServiceRef[0]));
      rtSessEjb.setRtServiceRef((RtServiceRef[])rtSrvRef.toArray(new RtServiceRef[0]));
     }
    
    // One array of config parameter entries is shared by the standard and runtime session beans.
    if (process.getConfigParameter()!=null)
     {
      ConfigParameter[] cpar=process.getConfigParameter();
      EnvEntry[] ee=new EnvEntry[cpar.length];
      int i;
      for (i=0; i<ee.length; i++)
       {
        ee[i]=new EnvEntry();
        ee[i].setEnvEntryName(cpar[i].getName());
        ee[i].setEnvEntryType("java.lang.String");
        ee[i].setEnvEntryValue(cpar[i].getValue());
       }
      sessEjb.setEnvEntry(ee);
      rtSessEjb.setEnvEntry(ee);
     }

   }
  
  // Builds an outbound socket adapter for a TcpIp connector port and adds it to raList and
  // zenvizoRaList at the same index. A port without properties gets nothing.
  void configureOutbound(Port port) throws Exception
   {
    // Adds one ra.xml/zenvizo-ra.xml pair to the parallel lists. Lists are created on first use,
    // so raList stays null while no port qualifies.
    if (port.getConfigProperty()==null) return;
    
    if (raList==null)
     {
      raList=new ArrayList();
      zenvizoRaList=new ArrayList();
     }
    
    Connector con=new Connector();
    if (port.getDescription()!=null) con.setDescription(port.getDescription());
    else con.setDescription(port.getName());
    con.setDisplayName(port.getName());
    con.setEisType("Zenvizo Socket Connector");
    con.setResourceadapterVersion("1.5");
    Resourceadapter ra=new Resourceadapter();
    con.setResourceadapter(ra);
    OutboundResourceadapter out=new OutboundResourceadapter();
    ra.setOutboundResourceadapter(out);
    ConnectionDefinition[] def=new ConnectionDefinition[1];
    def[0]=new ConnectionDefinition();
    out.setConnectionDefinition(def);
    
    def[0].setManagedconnectionfactoryClass("zenvizo.connector.SocketManagedConnectionFactory");
    def[0].setConnectionfactoryInterface("zenvizo.connector.SocketConnectionFactory");
    def[0].setConnectionfactoryImplClass("zenvizo.connector.SocketConnectionFactory");
    def[0].setConnectionImplClass("zenvizo.connector.SocketConnection");
    
    ConfigProperty[] cp=port.getConfigProperty();
    // Every writable bean property of the managed connection factory that the port sets becomes a
    // config property. A property of type Integer gives the Integer type, and any other gives
    // String.
    Class mcf=Class.forName("zenvizo.connector.SocketManagedConnectionFactory");
    BeanInfo bi=Introspector.getBeanInfo(mcf);
    PropertyDescriptor[] pd=bi.getPropertyDescriptors();
    int i;
    
    ArrayList cplist=new ArrayList();
    for (i=0; i<pd.length; i++)
     {
      // Only properties with a setter count. waitConnection and readSpacing are left out here
      // because they are added to the runtime list below with the Integer type.
      Method met=pd[i].getWriteMethod();
      if (met!=null)
       {
        String name=pd[i].getName();
        String val=(String)ConfigProperty.getValue(name,cp);
        if (name.equals("waitConnection") || name.equals("readSpacing")
          || val==null) continue;
        
        ConfigProperty racp=new ConfigProperty();
        racp.setConfigPropertyName(name);
        racp.setConfigPropertyValue(val);
        // A property type of primitive int is not Integer.class, so it is declared as String.
        if (pd[i].getPropertyType().equals(Integer.class))
          racp.setConfigPropertyType("java.lang.Integer");
        else
          racp.setConfigPropertyType("java.lang.String");
        cplist.add(racp);
       }
     }
      
    // ra.xml gets the list as it is now. The entries added later go only to zenvizo-ra.xml, because
    // toArray copied the list.
    def[0].setConfigProperty((ConfigProperty[])cplist.toArray(new ConfigProperty[0]));
    
    // The outbound adapter declares basic password authentication and no reauthentication support.
    AuthenticationMechanism[] am=new AuthenticationMechanism[1];
    am[0]=new AuthenticationMechanism();
    out.setAuthenticationMechanism(am);
    am[0].setAuthenticationMechanismType("BasicPassword");
    am[0].setCredentialInterface("javax.resource.spi.security.PasswordCredential");
    out.setReauthenticationSupport(false);
    
    raList.add(con);
    
    // now zenvizo-ra.xml
    ZenvizoRa jra=new ZenvizoRa();
    // The runtime connector is named after the port with JNDI name "eis/<port name>". populateRes
    // uses that same string for the process's resource reference to it.
    RtConnector[] rtcon=new RtConnector[1];
    rtcon[0]=new RtConnector();
    jra.setRtConnector(rtcon);
    rtcon[0].setAsyncTransition(false);
    rtcon[0].setAutoEnable(process.getAutoEnable());
    rtcon[0].setName(port.getName());
    rtcon[0].setJndiName("eis/"+port.getName());
    rtcon[0].setDirection(1);
    OutboundConfigProperty ocp=new OutboundConfigProperty();
    
    // waitConnection always ends up in the runtime list as an Integer. A missing value gives 5000,
    // "0" or "-1" give 5000, "abc" gives 5000 and has its value replaced, and "2500" is kept.
    ConfigProperty racp=ConfigProperty.get("waitConnection",cp);
    if (racp==null) 
     {
      racp=new ConfigProperty();
      rtcon[0].setWaitConnection(5000);
      racp.setConfigPropertyName("waitConnection");
      racp.setConfigPropertyValue(5000);
     }
    else 
     {
      // The entry from clone() is what gets edited and added, not the port's own ConfigProperty
      // object.
      racp=(ConfigProperty)racp.clone();
      try
       {
        int wc=Integer.parseInt((String)racp.getConfigPropertyValue());
      
        if (wc<=0) wc=5000; // default to 5s
        rtcon[0].setWaitConnection(wc);
       }
      catch (NumberFormatException e)
       {
        racp.setConfigPropertyValue(5000);
        rtcon[0].setWaitConnection(5000);
       }
     }
    racp.setConfigPropertyType("java.lang.Integer");
    cplist.add(racp);
    
    // readSpacing is copied as an Integer only when the port sets it, and its value is not
    // checked.
    racp=ConfigProperty.get("readSpacing",cp);
    if (racp!=null)
     {
      racp=(ConfigProperty)racp.clone();
      racp.setConfigPropertyType("java.lang.Integer");
      cplist.add(racp);
     }
    
    // A numeric persistence value is copied to the runtime connector, while a non-numeric one
    // makes it 0. The property entry itself is not added to cplist.
    racp=ConfigProperty.get("persistence",cp);
    if (racp!=null)
     {
      try
       {
        rtcon[0].setPersistence(Integer.parseInt((String)racp.getConfigPropertyValue()));
       }
     catch (NumberFormatException e)
      {
        racp.setConfigPropertyValue(0);
        rtcon[0].setPersistence(0);
      }
     }  
    // Without a repositoryURL on the port, the runtime list gets one set to "INTERNAL".
    if (ConfigProperty.getValue("repositoryURL",cp)==null)
     {
      racp=new ConfigProperty();
      racp.setConfigPropertyName("repositoryURL");
      racp.setConfigPropertyType("java.lang.String");
      racp.setConfigPropertyValue("INTERNAL"); // internal bpm repository
      cplist.add(racp);
     }
    // The runtime list holds the introspected properties plus the waitConnection, readSpacing and
    // repositoryURL entries, while ra.xml got only the first part.
    ocp.setConfigProperty((ConfigProperty[])cplist.toArray(new ConfigProperty[0]));
    rtcon[0].setOutboundConfigProperty(ocp);
    zenvizoRaList.add(jra);
   }
  
  // populate all resources reference
  void populateRes() throws Exception
   {
    // Runs its body once per generator. The first bean configured triggers it, and later callers
    // reuse the lists, manifJar, rtEjbJarList and outbound lists it filled.
    if (resOk) return;
    ConfigProperty[] cp;
    
    Activity[] in=process.getReceive();
    Invoke[] invoke=process.getInvoke();
    
    Port[] port=process.getDefinitions().getPort();
    int i;
    for (i=0; i<port.length; i++)
     {
      String pn=port[i].getName();
      
      // A DAO port adds a DataSource reference named by its dataSource property and a runtime
      // reference whose JNDI name is dataSourceJndi when set. The runtime reference also gets a
      // HibernateResource keyed "<process>/<port>", with its config under "classes/" plus the
      // package property.
      if (port[i].getUri().equals("java:zenvizo.port.dao.DaoPort"))
       {
        if (resRef==null) resRef=new ArrayList();
        if (rtResRef==null) rtResRef=new ArrayList();
        cp=port[i].getConfigProperty();

        String val=(String)ConfigProperty.getValue("dataSource",cp);
        ResourceRef res=new ResourceRef();
        res.setResType("javax.sql.DataSource");
        res.setResRefName(val);
        res.setResAuth("Container");
        resRef.add(res);
        RtResourceRef rtRes=new RtResourceRef();
        rtRes.setResRefName(res.getResRefName());
        // the jndi name may differ from the reference name
        String jndi=(String)ConfigProperty.getValue("dataSourceJndi",cp);
        if (jndi==null) jndi=val;
        rtRes.setJndiName(jndi);
        rtResRef.add(rtRes);
        
        // DaoPort is using Hibernate
        HibernateResource hres=new HibernateResource();
        rtRes.setHibernateResource(hres);
        hres.setKey(process.getName()+"/"+port[i].getName());
        val=(String)ConfigProperty.getValue("package",cp);
        hres.setConfigPath("classes/"+val);
       }
      else
      if ("java".equals(port[i].getType())
          && port[i].getUri().endsWith("SqlWrapperPort"))
       {
        // SQL wrapper ports add the same pair of DataSource references as a DAO port, without the
        // HibernateResource. Neither branch checks for duplicates.
        if (resRef==null) resRef=new ArrayList();
        if (rtResRef==null) rtResRef=new ArrayList();
        cp=port[i].getConfigProperty();

        String val=(String)ConfigProperty.getValue("dataSource",cp);
        ResourceRef res=new ResourceRef();
        res.setResType("javax.sql.DataSource");
        res.setResRefName(val);
        res.setResAuth("Container");
        resRef.add(res);
        RtResourceRef rtRes=new RtResourceRef();
        rtRes.setResRefName(res.getResRefName());
        // the jndi name may differ from the reference name
        String jndi=(String)ConfigProperty.getValue("dataSourceJndi",cp);
        if (jndi==null) jndi=val;
        rtRes.setJndiName(jndi);
        rtResRef.add(rtRes);
       }

      // A port needs a reference when a receive uses it without creating an instance while in
      // memory, which are the receives configureEjb gives no MDB, or when any invoke uses it.
      boolean needIt=false;
      int j;
      for (j=0; j<in.length; j++)
       {
        if (in[j] instanceof Receive)
         {
          Receive rcv=(Receive)in[j];
          if (pn.equals(rcv.getPortName()))
           {
            if (!rcv.getCreateInstance() && 
                (rcv.getInMemory() || process.getInMemory()))
              needIt=true;
           }
         }
       }
      
      for (j=0; j<invoke.length; j++)
       {
        if (pn.equals(invoke[j].getPortName()))
         {
          needIt=true;
          break;
         }
       }
      if (needIt)
       {
        cp=port[i].getConfigProperty();
        if ("jms".equals(port[i].getType()))
         {
          ResourceRef res=new ResourceRef();
          String type=null;
          // The destination type picks Topic or Queue types for both the factory and the
          // destination. Any value other than javax.jms.Topic, including none, means Queue.
          if (cp!=null) type=(String)ConfigProperty.getValue("destinationType",cp);
          if ("javax.jms.Topic".equals(type))
            res.setResType("javax.jms.TopicConnectionFactory");
          else res.setResType("javax.jms.QueueConnectionFactory");
          
          String uri=port[i].getUri();
          int sep=uri.indexOf("#");
          
          // The uri is split at "#": the text between the first four characters and "#" is the
          // factory name, and the text after "#" is the destination.
          res.setResRefName(uri.substring(4, sep));
          res.setResAuth("Container");
          if (resRef==null) resRef=new ArrayList();
          // Factories are deduplicated by reference name, so ports sharing a factory add it once.
          // The runtime reference, with its user and the Cipher.crypt result of the password,
          // comes from the first of those ports.
          boolean doit=true;
          String jndi=res.getResRefName();
          for (int k=0; k<resRef.size(); k++)
           {
            String rn=((ResourceRef)resRef.get(k)).getResRefName();
            if (jndi.equals(rn))
             {
              doit=false;
              break;
             }
           }

          if (doit)
           {
            resRef.add(res);
            RtResourceRef rtRes=new RtResourceRef();
            rtRes.setResRefName(res.getResRefName());
            rtRes.setJndiName(res.getResRefName());
            String usr=(String)ConfigProperty.getValue("user",cp);
            if (usr!=null)
             {
              ResourcePrincipal rp=new ResourcePrincipal();
              rp.setUser(usr);
              String pwd=(String)ConfigProperty.getValue("password",cp);
              if (pwd!=null) pwd=Cipher.crypt("WL",pwd);
              rp.setPassword(pwd);
              rp.setEncryptedPassword(pwd);
              rtRes.setResourcePrincipal(rp);
            }
            
            if (rtResRef==null) rtResRef=new ArrayList();
            rtResRef.add(rtRes);
           }
              
          // Destinations are deduplicated by name in the same way, and the runtime entry uses the
          // name as its JNDI name.
          ResourceEnvRef resEnv=new ResourceEnvRef();
          if ("javax.jms.Topic".equals(type))
            resEnv.setResourceEnvRefType("javax.jms.Topic");
          else resEnv.setResourceEnvRefType("javax.jms.Queue");
          resEnv.setResourceEnvRefName(uri.substring(sep+1));
          if (resEnvRef==null) resEnvRef=new ArrayList();
          doit=true;
          jndi=resEnv.getResourceEnvRefName();
          for (int k=0; k<resEnvRef.size(); k++)
           {
            String rn=((ResourceEnvRef)resEnvRef.get(k)).getResourceEnvRefName();
            if (jndi.equals(rn))
             {
              doit=false;
              break;
             }
           }
          
          if (doit)
           {
            resEnvRef.add(resEnv);
            RtResourceEnvRef rtResEnv=new RtResourceEnvRef();
            rtResEnv.setResourceEnvRefName(jndi);
            rtResEnv.setJndiName(jndi);
            if (rtResEnvRef==null) rtResEnvRef=new ArrayList();
            rtResEnvRef.add(rtResEnv);
           }
         }
        else if ("ejb".equals(port[i].getType()))
         {
          byte[] cont=null;
          RtEjb rtEjb=null;
          
          // An ejb port whose path exists has its zenvizo-ejb-jar.xml read from inside the jar, or
          // from META-INF under a directory. The path decides which.
          if (port[i].getPath()!=null && new File(port[i].getPath()).exists())
           {
            if (port[i].getPath().endsWith(".jar"))
             {
              cont=JarUtility.getContent(port[i].getPath(), "META-INF/zenvizo-ejb-jar.xml");
             }
            else
             {
              cont=FileContent.getContent(port[i].getPath()+File.separator+"META-INF/zenvizo-ejb-jar.xml");
             }
            if (cont!=null)
             {
              XMLJava conv=new XMLJava();
              conv.setFormat("package.1=zenvizo.server.deploy");
              conv.setFormat("package.2=zenvizo.server.deploy.runtime");
              ZenvizoEjbJar jar=(ZenvizoEjbJar)conv.convert(cont);
              RtEjbJar[] rt=jar.getRtEjbJar();
              // The first runtime ejb is taken when the jar has just one or no ejbName is given.
              // Otherwise the one with a matching name is used, and rtEjb stays null when none
              // matches.
              String val=(String)ConfigProperty.getValue("ejbName",cp);
              if (rt[0].getRtEjb().length==1 || val==null)
               {
                rtEjb=rt[0].getRtEjb()[0];
               }
              else
               {
                RtEjb[] rte=rt[0].getRtEjb();
                for (int k=0; k<rte.length; k++)
                 {
                  if (rte[k].getEjbName().equals(val))
                   {
                    rtEjb=rte[k];
                    break;
                   }
                 }
               }
              if (rtEjbJarList==null) rtEjbJarList=new ArrayList();
              String ejbDir=null;
              ejbDir=rt[0].getName();
              // The imported jar keeps its last path segment but is moved under this application,
              // e.g. "file:apps/d A/<dir>" with domain "d" and app "A". It is added only once per
              // resulting name.
              ejbDir=ejbDir.substring(ejbDir.lastIndexOf("/")+1);
              if (!StringUtility.isEmpty(process.getCustomerDomain()))
               {
                rt[0].setName("file:apps/"+process.getCustomerDomain()+" "+appName+"/"+ejbDir);
               }
              else
               rt[0].setName("file:apps/"+appName+"/"+ejbDir);
              
              boolean exists=false;
              int sz=rtEjbJarList.size();
              for (int k=0; k<sz; k++)
               {
                String got=((RtEjbJar)rtEjbJarList.get(k)).getName();
                if (rt[0].getName().equals(got))
                 {
                  exists=true;
                  break;
                 }
               }
              if (!exists)
                rtEjbJarList.add(rt[0]);
             }
            else
             {
              // A path with no descriptor goes onto the manifest class path instead. Its last
              // segment gets a trailing "/" unless it ends in .jar, .zip or "/", and no duplicate
              // check is made here.
              String jn=port[i].getPath().replace(File.separatorChar, '/');
              int sep=jn.lastIndexOf("/");
              if (sep!=-1) jn=jn.substring(sep+1);
              if (!jn.endsWith(".jar") && !jn.endsWith(".zip") && !jn.endsWith("/")) jn+="/";
              if (manifJar==null) manifJar=new ArrayList();
              manifJar.add(jn);
             }
           }
          
          // The ejb type is Entity only for the value "entity", and any other value gives Session.
          // Home and remote come from the port properties, and null is kept when they are absent.
          EjbRef er=new EjbRef();
          String val=(String)ConfigProperty.getValue("ejbType",cp);
          if ("entity".equals(val)) er.setEjbRefType("Entity");
          else er.setEjbRefType("Session");
          
          val=(String)ConfigProperty.getValue("home",cp);
          er.setHome(val);
          
          val=(String)ConfigProperty.getValue("remote",cp);
          er.setRemote(val);
          
          if (rtEjb!=null)
           {
            er.setEjbRefName(rtEjb.getEjbName());
           }
          else
           {
            // Without a runtime descriptor the reference name is the uri after its second ":", or
            // after the first when there is only one. "ejb:x:name" and "ejb:name" both give
            // "name".
            String jndi=port[i].getUri();
            jndi=jndi.substring(jndi.indexOf(":")+1);
            jndi=jndi.substring(jndi.indexOf(":")+1);
            er.setEjbRefName(jndi);
           }
          
          // References are deduplicated by name, runtime references separately by JNDI name.
          if (ejbRef==null) ejbRef=new ArrayList();
          boolean doit=true;
          String jndi=er.getEjbRefName();
          for (int k=0; k<ejbRef.size(); k++)
           {
            String rn=((EjbRef)ejbRef.get(k)).getEjbRefName();
            if (jndi.equals(rn))
             {
              doit=false;
              break;
             }
           }

          if (doit) ejbRef.add(er);
          
          RtEjbRef rer=new RtEjbRef();
          if (rtEjb!=null)
           {
            rer.setEjbRefName(rtEjb.getEjbName());
            rer.setJndiName(rtEjb.getJndiName());
           }
          else
           {
            rer.setEjbRefName(er.getEjbRefName());
            // The runtime JNDI name is the uri after its first ":", with a leading "jblocal:" also
            // removed. "ejb:jblocal:foo" and "ejb:foo" both give "foo".
            jndi=port[i].getUri();
            jndi=jndi.substring(jndi.indexOf(":")+1);
            if (jndi.startsWith("jblocal:")) jndi=jndi.substring(jndi.indexOf(":")+1);
            rer.setJndiName(jndi);
           }
          if (rtEjbRef==null) rtEjbRef=new ArrayList();
          doit=true;
          jndi=rer.getJndiName();
          for (int k=0; k<rtEjbRef.size(); k++)
           {
            String rn=((RtEjbRef)rtEjbRef.get(k)).getJndiName();
            if (jndi.equals(rn))
             {
              doit=false;
              break;
             }
           }
          if (doit) rtEjbRef.add(rer);
         }
        else if ("java".equals(port[i].getType()))
         {
          // A java port's jar or directory goes onto the manifest class path once. A ".rar" name
          // is cut at its first "." and treated as a directory, so "conn.rar" becomes "conn/".
          String jn=port[i].getPath();
          if (jn!=null)
           {
            int sep=jn.lastIndexOf("/");
            if (sep==-1) sep=jn.lastIndexOf(File.separator);
            if (sep!=-1) jn=jn.substring(sep+1);
            if (jn.endsWith(".rar")) jn=jn.substring(0, jn.indexOf("."));
            
            if (!jn.endsWith(".jar") && !jn.endsWith(".zip") && !jn.endsWith("/")) jn+="/";
            if (manifJar==null) manifJar=new ArrayList();
            boolean exists=false;
            int sz=manifJar.size();
            for (int k=0; k<sz; k++)
             {
              if (jn.equals(manifJar.get(k)))
               {
                exists=true;
                break;
               }
             }
            if (!exists) manifJar.add(jn);
           }
          
          // A TcpIp connector port queues its outbound adapter and gets a connection factory
          // reference "eis/<port name>", the JNDI name configureOutbound gives it.
          if (port[i].getUri().endsWith(":zenvizo.process.TcpIpConnector"))
           {
            configureOutbound(port[i]);
            ResourceRef res=new ResourceRef();
            res.setResRefName("eis/"+port[i].getName());
            res.setResType("javax.resource.cci.ConnectionFactory");
            res.setResAuth("Container");
            if (resRef==null) resRef=new ArrayList();
            resRef.add(res);
            RtResourceRef rtRes=new RtResourceRef();
            rtRes.setResRefName(res.getResRefName());
            rtRes.setJndiName(res.getResRefName());
            if (rtResRef==null) rtResRef=new ArrayList();
            rtResRef.add(rtRes);
           }
          else if (port[i].getUri().equals("java:zenvizo.process.eics.EICSConnector"))
           {
            // This connector port gets a fixed pair of session ejb references and matching runtime
            // references, each JNDI name equal to its reference name. They are added without the
            // duplicate check used for other ejb refs.
            EjbRef er=new EjbRef();
            er.setEjbRefName("librados/Persistance");
            er.setEjbRefType("Session");
            er.setHome("com.librados.eics.component.PersistanceHome");
            er.setRemote("com.librados.eics.component.Persistance");
            
            if (ejbRef==null) ejbRef=new ArrayList();
            ejbRef.add(er);
            
            er=new EjbRef();
            er.setEjbRefName("librados/IntegrationComponent");
            er.setEjbRefType("Session");
            er.setHome("com.librados.eics.component.IntegrationComponentHome");
            er.setRemote("com.librados.eics.component.IntegrationComponentRemote");
            ejbRef.add(er);
            
            RtEjbRef rer=new RtEjbRef();
            rer.setEjbRefName("librados/Persistance");
            rer.setJndiName("librados/Persistance");
            if (rtEjbRef==null) rtEjbRef=new ArrayList();
            rtEjbRef.add(rer);
            rer=new RtEjbRef();
            rer.setEjbRefName("librados/IntegrationComponent");
            rer.setJndiName("librados/IntegrationComponent");
            rtEjbRef.add(rer);
           }
          else if (port[i].getPath()!=null && port[i].getPath().endsWith(".rar"))
           {
            // Any other java port packaged as a .rar gets the same "eis/<port name>" connection
            // factory reference as a TcpIp port, but no outbound adapter.
            ResourceRef res=new ResourceRef();
            res.setResRefName("eis/"+port[i].getName());
            res.setResType("javax.resource.cci.ConnectionFactory");
            res.setResAuth("Container");
            if (resRef==null) resRef=new ArrayList();
            resRef.add(res);
            RtResourceRef rtRes=new RtResourceRef();
            rtRes.setResRefName(res.getResRefName());
            rtRes.setJndiName(res.getResRefName());
            if (rtResRef==null) rtResRef=new ArrayList();
            rtResRef.add(rtRes);
           }
         }
        else if ("websrv".equals(port[i].getType()))
         {
          // A websrv port's jar or directory is added to the manifest class path in the same way
          // as a java port's, without the .rar handling.
          String jn=port[i].getPath();
          if (jn!=null)
           {
            int sep=jn.lastIndexOf("/");
            if (sep==-1) sep=jn.lastIndexOf(File.separator);
            if (sep!=-1) jn=jn.substring(sep+1);
            if (!jn.endsWith(".jar") && !jn.endsWith(".zip") && !jn.endsWith("/")) jn+="/";
            if (manifJar==null) manifJar=new ArrayList();
            boolean exists=false;
            int sz=manifJar.size();
            for (int k=0; k<sz; k++)
             {
              if (jn.equals(manifJar.get(k)))
               {
                exists=true;
                break;
               }
             }
            if (!exists) manifJar.add(jn);
           }

          ServiceRef ref=new ServiceRef();
          String val=(String)ConfigProperty.getValue("service",cp);
          ref.setServiceInterface(val);
          // The service reference name is the uri without its first three characters, then after
          // the first "/" when that is not at position 0, then before "#". "ws:host/svc#p" gives
          // "svc".
          String jndi=port[i].getUri().substring(3);
          int sep=jndi.indexOf("/");
          if (sep>0) jndi=jndi.substring(sep+1);
          sep=jndi.indexOf("#");
          if (sep!=-1) jndi=jndi.substring(0, sep);
          ref.setServiceRefName(jndi);
          PortComponentRef[] pref=new PortComponentRef[1];
          ref.setPortComponentRef(pref);
          val=(String)ConfigProperty.getValue("port",cp);
          pref[0]=new PortComponentRef();
          pref[0].setServiceEndpointInterface(val);
          if (srvRef==null) srvRef=new ArrayList();
          boolean doit=true;
          for (int k=0; k<srvRef.size(); k++)
           {
            String rn=((ServiceRef)srvRef.get(k)).getServiceRefName();
            if (jndi.equals(rn))
             {
              doit=false;
              break;
             }
           }

          // Only the first port per service reference name adds the reference and its runtime
          // entry. The runtime JNDI name defaults to "<domain>/<process>_<name>", e.g. "d/P_svc".
          if (doit)
           {
            StringBuilder rsb=new StringBuilder();
            // This test is for null only, unlike the isEmpty checks elsewhere in this class.
            if (process.getCustomerDomain()!=null)
             rsb.append(process.getCustomerDomain()).append('/');
            rsb.append(process.getName()).append('_').append(jndi);
            String resourcesJndi=rsb.toString();
            val=(String)ConfigProperty.getValue("url",cp);
            
            // a url value that is not an url is the jndi name of the service resource
            if (val!=null && val.trim().length()>0 && !val.startsWith("${"))
             {
              try
               {
                // A url value that URLParser rejects is used as the runtime JNDI name. Values
                // starting with "${" are not parsed at all and keep the default name.
                new URLParser(val);
               }
              catch (MalformedURLException mx)
               {
                resourcesJndi=val;
               }
             }
            
            srvRef.add(ref);
            RtServiceRef rtRef=new RtServiceRef();
            rtRef.setServiceRefName(jndi);
            rtRef.setJndiName(resourcesJndi);
            if (rtSrvRef==null) rtSrvRef=new ArrayList();
            rtSrvRef.add(rtRef);
           }
         }
       }
     }
    
    // the repository data source
    ResourceRef res=new ResourceRef();
    // The repository DataSource is added on every scan. With a customer domain, jdbc/bpm is also
    // added and mapped at runtime to "jdbc/<domain>/bpm", e.g. "jdbc/d/bpm".
    res.setResType("javax.sql.DataSource");
    res.setResRefName("jdbc/repository");
    res.setResAuth("Container");
    if (resRef==null) resRef=new ArrayList();
    resRef.add(res);
    
    if (!StringUtility.isEmpty(process.getCustomerDomain()))
     {
      ResourceRef bpmres=new ResourceRef();
      bpmres.setResType("javax.sql.DataSource");
      bpmres.setResRefName("jdbc/bpm");
      bpmres.setResAuth("Container");
      resRef.add(bpmres);
     }

    RtResourceRef rtRes=new RtResourceRef();
    rtRes.setResRefName(res.getResRefName());
    rtRes.setJndiName(res.getResRefName());
    if (rtResRef==null) rtResRef=new ArrayList();
    rtResRef.add(rtRes);
    
    if (!StringUtility.isEmpty(process.getCustomerDomain()))
     {
      rtRes=new RtResourceRef();
      rtRes.setResRefName("jdbc/bpm");
      rtRes.setJndiName("jdbc/"+process.getCustomerDomain()+"/bpm");
      rtResRef.add(rtRes);
     }
    
    
    // One jdbc/bi reference at most, added for the first BiReporter. Its runtime JNDI name is the
    // process's BI JNDI name when set, else "jdbc/bi".
    ReporterDefinition[] rd=process.getDefinitions().getReporterDefinition();
    
    if (rd!=null)
     {
      for (i=0; i<rd.length; i++)
       {
        if (rd[i] instanceof BiReporter)
         {
          res=new ResourceRef();
          res.setResType("javax.sql.DataSource");
          res.setResRefName("jdbc/bi");
          res.setResAuth("Container");
          resRef.add(res);
          rtRes=new RtResourceRef();
          rtRes.setResRefName(res.getResRefName());
          if (process.getBiJdbcJndi()!=null)
           {
            rtRes.setJndiName(process.getBiJdbcJndi());
           }
          else rtRes.setJndiName(res.getResRefName());
          rtResRef.add(rtRes);
          break;
         }
       }
     }

    // other resources required by the port in the resource repository
    ConfigProperty[] resConProp=process.getResource();
    // Only process resources typed javax.sql.DataSource become references. The property name is
    // the reference name and the value its JNDI name.
    if (resConProp!=null)
     {
      for (i=0; i<resConProp.length; i++)
       {
        String cpval=resConProp[i].getConfigPropertyType();
        if ("javax.sql.DataSource".equals(cpval))
         {
          res=new ResourceRef();
          res.setResType("javax.sql.DataSource");
          cpval=resConProp[i].getConfigPropertyName();
          res.setResRefName(cpval);
          res.setResAuth("Container");
          resRef.add(res);
          rtRes=new RtResourceRef();
          rtRes.setResRefName(res.getResRefName());
          cpval=(String)resConProp[i].getConfigPropertyValue();
          rtRes.setJndiName(cpval);
          rtResRef.add(rtRes);
         }
       }
     }
    
    // mail session for the smtp host
    if (process.getSmtpHost()!=null)
     {
      // A configured SMTP host adds a mail session reference "mail/sender", with the host in its
      // runtime mail config. User and password are attached only when a user is set.
      res=new ResourceRef();
      res.setResType("javax.mail.Session");
      res.setResRefName("mail/sender");
      res.setResAuth("Container");
      resRef.add(res);
      rtRes=new RtResourceRef();
      rtRes.setResRefName(res.getResRefName());
      MailConfig mc=new MailConfig();
      mc.setMailHost(process.getSmtpHost());
      rtRes.setMailConfig(mc);
      
      if (process.getSmtpUser()!=null)
       {
        ResourcePrincipal rp=new ResourcePrincipal();
        rp.setUser(process.getSmtpUser());
        rp.setPassword(process.getSmtpPassword());
        rtRes.setResourcePrincipal(rp);
       }
      rtResRef.add(rtRes);
     }
    
    // The management ejb reference is added on every scan, with runtime JNDI name "mgmt/MEJB".
    EjbRef er=new EjbRef();
    er.setEjbRefName("ejb/mgmt/MEJB");
    er.setEjbRefType("Session");
    er.setHome("javax.management.j2ee.ManagementHome");
    er.setRemote("javax.management.j2ee.Management");
    if (ejbRef==null) ejbRef=new ArrayList();
    ejbRef.add(er);
    RtEjbRef rer=new RtEjbRef();
    rer.setEjbRefName("ejb/mgmt/MEJB");
    rer.setJndiName("mgmt/MEJB");
    if (rtEjbRef==null) rtEjbRef=new ArrayList();
    rtEjbRef.add(rer);
    
    // Set only after every list is filled, so an exception earlier leaves it false and the next
    // bean configured scans again.
    resOk=true;
   }
  
  // Builds the web.xml model for the HTTP proxy servlet of an inbound port, passing the port's
  // proxy settings as init parameters.
  private WebApp generateWebApp(Port port)
   {
    WebApp wa=new WebApp();
    ConfigProperty[] cp=port.getConfigProperty();
    // With customer domain "d", the domain prefix is "d/", so display and servlet names read
    // "d/<process>". Without a domain the prefix is empty.
    String domain="";
    String initialDomain=null;
    
    if (!StringUtility.isEmpty(process.getCustomerDomain()))
     {
      domain=process.getCustomerDomain()+"/";
      initialDomain=process.getCustomerDomain();
     }
    
    wa.setDisplayName(domain+process.getName());
    ServletConf[] sc=new ServletConf[1];
    wa.setServlet(sc);
    sc[0]=new ServletConf();
    // The servlet is first named "<prefix><process>/<port>", but the mapping below uses
    // servletName, which is "<prefix><process>" unless a context option renames both.
    sc[0].setServletName(domain+process.getName()+"/"+port.getName());
    sc[0].setServletClass("zenvizo.connector.in.HttpProxyServlet");
    ArrayList ipList=new ArrayList();
    InitParam ip=null;
    
    // force the debug if defined.
    String val=(String)ConfigProperty.getValue("debug",cp);
    // Debug is set only for a value ending in ":true". The value after the colon is not looked at
    // otherwise.
    if (val!=null && val.length()>0 && val.endsWith(":true"))
     {
      ip=new InitParam();
      ip.setParamName("debug");
      ip.setParamValue("true");
      ipList.add(ip);
     }
    
    // port number must be defined
    val=(String)ConfigProperty.getValue("portNumber",cp);
    ip=new InitParam();
    ip.setParamName("portNumber");
    ip.setParamValue(val);
    ipList.add(ip);
    
    // must always inject to which process to pass the request.
    ip=new InitParam();
    ip.setParamName("process");
    // The process parameter joins domain and name with a space, "d P", the same form used for the
    // runtime jar names.
    if (initialDomain!=null)
     {
      ip.setParamValue(initialDomain+" "+process.getName());
     }
    else ip.setParamValue(process.getName());
    ipList.add(ip);

    // dynamic header(s) to add/remove;
    val=(String)ConfigProperty.getValue("removeHeader",cp);
    // The port's header and footer properties are passed under other names: removeHeader as
    // externalHeader, addHeader as inboundHeader, removeFooter as externalFooter and addFooter as
    // inboundFooter. Empty values are left out.
    if (val!=null && val.length()>0)
     {
      ip=new InitParam();
      ip.setParamName("externalHeader");
      ip.setParamValue(val);
      ipList.add(ip);
     }
    val=(String)ConfigProperty.getValue("addHeader",cp);
    if (val!=null && val.length()>0)
     {
      ip=new InitParam();
      ip.setParamName("inboundHeader");
      ip.setParamValue(val);
      ipList.add(ip);
     }
    // dynamic footer(s) to add/remove;
    val=(String)ConfigProperty.getValue("removeFooter",cp);
    if (val!=null && val.length()>0)
     {
      ip=new InitParam();
      ip.setParamName("externalFooter");
      ip.setParamValue(val);
      ipList.add(ip);
     }
    val=(String)ConfigProperty.getValue("addFooter",cp);
    if (val!=null && val.length()>0)
     {
      ip=new InitParam();
      ip.setParamName("inboundFooter");
      ip.setParamValue(val);
      ipList.add(ip);
     }
    
    val=(String)ConfigProperty.getValue("defaultReadTo",cp);
    if (val!=null && val.length()>0)
     {
      ip=new InitParam();
      ip.setParamName("defaultReadTo");
      ip.setParamValue(val);
      ipList.add(ip);
     }
    
    val=(String)ConfigProperty.getValue("processHeader",cp);
    if (val!=null && val.length()>0)
     {
      ip=new InitParam();
      ip.setParamName("processHeader");
      ip.setParamValue(val);
      ipList.add(ip);
     }
    
    // the proxy name can be any name, not necessarily the process name.
    String servletName=domain+process.getName();
    val=(String)ConfigProperty.getValue("options",cp);
    if (val!=null && val.length()>0)
     {
      ip=new InitParam();
      ip.setParamName("options");
      ip.setParamValue(val);
      ipList.add(ip);
      
      // Options are split on ";" and the first "context=" entry sets the servlet and mapping name,
      // without a leading "/". "a=1;context=/proxy" with prefix "d/" gives name "d/proxy" and URL
      // pattern "/d/proxy".
      String[] opts=StringUtility.toArray(val, ";", true);
      for (int i=0; i<opts.length; i++)
       {
        if (opts[i].startsWith("context="))
         {
          String srv=opts[i].substring(8);
          if (srv.startsWith("/")) srv=srv.substring(1);
          servletName=domain+srv;
          sc[0].setServletName(servletName);
          break;
         }
       }
     }
    sc[0].setInitParam((InitParam[])ipList.toArray(new InitParam[ipList.size()]));
    
    // One mapping sends "/" + servletName to the servlet, e.g. "/P" when no domain or context is
    // set.
    ServletMapping[] sm=new ServletMapping[1];
    sm[0]=new ServletMapping();
    sm[0].setServletName(servletName);
    sm[0].setUrlPattern("/"+servletName);
    
    wa.setServletMapping(sm);
    
    return wa;
   }
  
  // Generates the descriptors of one deployed process from the command line. args[0] is the
  // process directory, and its META-INF/process.xml is loaded as the model.
  public static void main(String[] args) throws Exception
   {
    String processDir=args[0];
    int sep;
    // The parent directory of the process directory becomes the generator path. "/a/home/proc"
    // gives "/a/home". An argument with no separator makes substring fail.
    sep=processDir.lastIndexOf(File.separatorChar);
    String zenvizoHome=processDir.substring(0, sep);
    sep=zenvizoHome.lastIndexOf(File.separatorChar);
    String mainDir=zenvizoHome.substring(0, sep);
    StringBuilder sb=new StringBuilder(processDir);
    sb.append(File.separatorChar).append("META-INF");
    sb.append(File.separatorChar).append("process.xml");
    System.err.println("Process "+sb);
    String xml=FileContent.getContentAsString(sb.toString());
    zenvizo.process.bpel.Process process=new zenvizo.process.bpel.Process();
    process.load(xml);
    
    // The url is null and the type is fixed to TIMER_TYPE, so this run writes no inbound adapters
    // and always builds the synthetic session bean.
    DeploymentGenerator gen=new DeploymentGenerator(process, zenvizoHome, null);
    gen.setType(TIMER_TYPE);
    gen.generate();
   }
 }
