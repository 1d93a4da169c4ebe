/*
 * Deploys the stateless session beans of an Enterprise Application's EJB jars as Axis web
 * services, and adds one linked service per further application that shares those beans.
 * deploy(ZenvizoEa) calls deploy(EnterpriseApplication[]), which walks each runtime jar of the
 * first application. For each jar, generate adds port components to webservices.xml, writes and
 * compiles Java proxy sources for each application, and calls generateWsdd, which runs Java2WSDL
 * and WSDL2Java and rewrites the deploy.wsdd. The per-bean deploy then calls axisDeploy, which
 * builds a client jar, reloads the Axis context through the Tomcat manager and submits each wsdd
 * to the Axis AdminClient. linkIntf and linkWsdl carry link data from generation to axisDeploy;
 * generate must run first because it stores the Session that the per-bean deploy reads back from
 * each RtEjb.
 */
package zenvizo.tools;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import zenvizo.connector.DelegateCon;
import zenvizo.connector.cci.MessageRecordBuilder;
import zenvizo.connector.cci.XmlElement;
import zenvizo.connector.cci.XmlMappedRecord;
import zenvizo.connector.cci.XmlNode;
import zenvizo.convert.XMLExtractor;
import zenvizo.convert.XMLFormatter;
import zenvizo.server.deploy.Bean;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.EjbJar;
import zenvizo.server.deploy.Handler;
import zenvizo.server.deploy.PortComponent;
import zenvizo.server.deploy.Session;
import zenvizo.server.deploy.WebserviceDescription;
import zenvizo.server.deploy.Webservices;
import zenvizo.server.deploy.runtime.EnterpriseApplication;
import zenvizo.server.deploy.runtime.ZenvizoEa;
import zenvizo.server.deploy.runtime.RtEjb;
import zenvizo.server.deploy.runtime.RtEjbJar;
import zenvizo.util.ClassVersion;
import zenvizo.util.ClientJar;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.JarUtility;
import zenvizo.util.URLParser;

import org.apache.axis.client.AdminClient;
import org.apache.catalina.util.ServerInfo;

/**
 * Deployment of web services shared by several Enterprise Applications.
 */
@ClassVersion(date="18/03/2022", reason="ignore exception if tomcat manager is not deployed")
public class MultiWebsvcsSrv extends WebsvcsSrv {

   /**
    * Maps each link proxy class name (interface name plus "_", application name and "WebService")
    * to the absolute path of its generated .java file; generateEjbProxy fills it and axisDeploy
    * adds the matching compiled classes to the client jar.
    */
   HashMap<String,String> linkIntf=new HashMap<String,String>();
   /**
    * Maps the name of each further application (index 1 and up in the array) to the wsdd path of
    * its linked service; the per-bean deploy fills it, axisDeploy submits every entry and the
    * entries also become undeploy keys in deployedWS.
    */
   HashMap<String,String> linkWsdl=new HashMap<String,String>();

   /**
    * Method setDebug
    * @param val boolean
    */
   public void setDebug(boolean val) { debug=val; }
    
   /**
    * Method deploy
    * @param jbea ZenvizoEa
    * @exception Exception    
    */    
   public void deploy(ZenvizoEa jbea) throws Exception {
      // Only the first application's path is used to save zenvizo-ea.xml, and only when at least
      // one jar needed saving.
      EnterpriseApplication ea[]=jbea.getEnterpriseApplication();
      // Reset here so that axisDeploy builds each client jar and reloads the Axis context at most
      // once per top-level call.
      createdJars=new ArrayList<String>();
      boolean deployed=false;
      if (ea!=null) {
         if (debug) System.err.println("MultiWebsvcsSrv.deploy ZenvizoEa with "+ea.length+" EA");
         // deployed becomes true only when at least one jar had its descriptors rewritten, so
         // zenvizo-ea.xml is left alone when nothing changed.
         if (deploy(ea)) deployed=true;
      }
      if (deployed) {
         DeployDescriptor.saveInMetaInf(
            ea[0].getPath(),
            "zenvizo-ea.xml",
            jbea);
      }
   }


   /**
    * Method deploy
    * @param eas EnterpriseApplication[]
    * @return boolean
    * @exception Exception    
    */    
   public boolean deploy(EnterpriseApplication eas[]) throws Exception { 

      // Only the first application's jars are scanned and deployed; the other entries of eas only
      // add linked services that reach the same beans.
      EnterpriseApplication ea=eas[0];

      // deployedWS is inherited, so clearing it here drops the undeploy keys recorded by any
      // earlier call.
      deployedWS.clear();
      
      RtEjbJar rtJar[]=ea.getRtEjbJar(); 
      if (rtJar==null) return false;
      
      // New maps for each call, so links recorded for an earlier application set are neither
      // compiled into the client jar nor submitted again.
      linkIntf=new HashMap<String,String>();
      linkWsdl=new HashMap<String,String>();      

      boolean deployed=false;
      if (debug) System.err.println("MultiWebsvcsSrv.deploy EnterpriseApplication '"+
         ea.getApplicationName()+"'");
      for (int i=0; i<rtJar.length; i++) {
         boolean save=false;
         String path=rtJar[i].getName();
         if (debug) System.err.println("MultiWebsvcsSrv.deploy: JAR "+path);
         if (rtJar[i] instanceof RtEjbJar) {
            // Jars rejected by the inherited needsDeployment are skipped before the class loader
            // is changed.
            if (!needsDeployment(rtJar[i])) {
               if (debug) System.err.println("NO WEB-SVC DEPLOYMENT NEEDED "+path);
               continue;
            }               
            // generateEjbProxy loads the endpoint interface through the thread context class
            // loader, so that loader must be set up for this jar before generate runs; the finally
            // block below puts initialClassLoader back.
            updateClassLoader(rtJar[i]);
            EjbJar ejbJar=(EjbJar)rtJar[i].getJar(); 
            Webservices web=null;
            // When the runtime jar holds no parsed ejb-jar.xml, it is read from the jar's own
            // path.
            if (ejbJar==null) {
               ejbJar=(EjbJar)DeployDescriptor.load(null,path,"ejb-jar.xml");
            }
            // A missing or unreadable webservices.xml is not an error; an empty Webservices is
            // used and generate fills it.
            try {
               web=(Webservices)DeployDescriptor.load(null,path,"webservices.xml");
            } catch (Exception x) {
            }
            if (web==null) web=new Webservices();
            // save is set only when generate created a new WebserviceDescription; a jar whose
            // services were already described is deployed without rewriting its descriptors.
            if (generate(eas,rtJar[i],ejbJar,web)) save=true;
            try {          
               RtEjb rtEjb[]=rtJar[i].getRtEjb();
               // A continue here still passes through the finally block, so the class loader is
               // restored.
               if (rtEjb==null) continue;
               if (debug) System.err.println("MultiWebsvcsSrv.deploy: RTJAR "+
                  rtEjb.length+" ejbs ");
               for (int j=0; j<rtEjb.length; j++) {
                  rtEjb[j].setRtJar(rtJar[i]);
                  if (debug) System.err.println("MultiWebsvcsSrv.deploy: RTEJB "+rtEjb[j].getJndiName()+
                     " "+rtEjb[j].getServiceLocation());
                  Session ejb=(Session)rtEjb[j].getServerObject();                 
                  // Only beans with both a service location and an endpoint interface are
                  // deployed; the cast to Session relies on the server object that generate
                  // stored.
                  if ((rtEjb[j].getServiceLocation()!=null) && 
                      (ejb.getServiceEndpoint()!=null)) {
                     String url=rtEjb[j].getServiceLocation();
                     try {
                        // Only the text after the last slash of the parsed file part is kept, e.g.
                        // a file part /ctx/services/Calc gives Calc, which is then appended to the
                        // Axis URL; if parsing fails the whole location is kept and prefixed.
                        URLParser parsed=new URLParser(url);
                        url=parsed.getFile();
                        int slash=url.lastIndexOf("/");
                        url=url.substring(slash+1);
                     } catch (Exception xx) {}
                     url=getAxisUrl()+url;
                     deploy(eas,
                            url,
                            rtEjb[j], 
                            ejbJar,
                            web);
                  }
               }
               // The descriptors are written back into the jar's META-INF only after every bean of
               // the jar has been deployed, and this also sets the result reported to the caller.
               if (save) {
                  deployed=true;
                  DeployDescriptor.saveInMetaInf(
                     rtJar[i].getName(),"webservices.xml",web);
                  DeployDescriptor.saveInMetaInf(
                     rtJar[i].getName(),"ejb-jar.xml",ejbJar);
               }
            } finally {
		if (initialClassLoader != null) {
                    Thread.currentThread().setContextClassLoader(initialClassLoader);
                }
	    }

         }  
      }
      // Runs once after all jars are processed, whether or not anything was deployed.
      updateConf();
      return deployed;
   }
   
   
   /**
    * Method generate
    * @param eas EnterpriseApplication[]
    * @param rtJar RtEjbJar
    * @param ejbJar EjbJar
    * @param web Webservices
    * @return boolean
    * @exception Exception
    */
   public boolean generate(EnterpriseApplication eas[],
                           RtEjbJar rtJar, EjbJar ejbJar, Webservices web)
      throws Exception {
      // Becomes true only when a new PortComponent and WebserviceDescription are added to web,
      // which tells the caller to save the descriptors.
      boolean ret=false;
      String path=rtJar.getName();
      for (int i=0; i<rtJar.getRtEjb().length; i++) {
         // Collects the source files generated for this bean so that they are compiled together in
         // one call to compile.
         ArrayList compilation=new ArrayList();
         RtEjb rtEjb=rtJar.getRtEjb()[i];
         Bean ejb=ejbJar.getEjb(rtEjb.getEjbName());
         // Entity, message-driven and stateful beans, and stateless ones without a service
         // location, are only logged as skipped.
         if ((ejb instanceof Session) && (((Session)ejb).isStateless()) &&
             (rtEjb.getServiceLocation()!=null)) {
            Session ejb1=(Session)ejb;
            // The per-bean deploy later reads this Session back through getServerObject.
            rtEjb.setServerObject(ejb1);
            String url=rtEjb.getServiceLocation();
            try {
               URLParser parsed=new URLParser(url);
               url=parsed.getFile();
               int slash=url.lastIndexOf("/");
               url=url.substring(slash+1);
            } catch (Exception xx) {}
            url=getAxisUrl()+url;
            WebserviceDescription wd=null;
            PortComponent pc=null;
            String intf=ejb1.getServiceEndpoint();
            // A port component that already declares the same endpoint interface is reused; the
            // search stops at the first match across all descriptions.
            if (intf!=null) {
               // search if intf already exists
               WebserviceDescription allwd[]=web.getWebserviceDescription();
               if (allwd!=null) {
                  int j=0;
                  while (j<allwd.length) {
                     PortComponent allpc[]=allwd[j].getPortComponent();
                     if (allpc!=null) {
                        for (int k=0; k<allpc.length; k++) {
                           if (intf.equals(allpc[k].getServiceEndpointInterface())) {
                              pc=allpc[k];
                              wd=allwd[j];
                              break;
                           }
                        }
                     }
                     if (pc!=null) break;
                     j++;
                  }
               }
            }
            // With no match the endpoint falls back to the remote interface, then the local one,
            // and is written back to the bean so that the saved ejb-jar.xml carries it.
            if (pc==null) {
               // no previous WebserviceDescription, create one!
               if (intf==null) {
                  if (ejb1.getRemote()!=null) {
                     intf=ejb1.getRemote();
                  } else {
                     intf=ejb1.getLocal();
                  }
                  ejb1.setServiceEndpoint(intf);
               }
               pc=new PortComponent();
               pc.setServiceEndpointInterface(intf);
               // The port component and description take the simple class name, e.g. a.b.Calc
               // gives Calc; a name without a dot is used whole.
               String pcname=intf;
               int point=intf.lastIndexOf(".");
               if (point>0) pcname=intf.substring(point+1);
               pc.setPortComponentName(pcname);
               pc.setServiceImplBean(ejb1.getEjbClass());
               wd=new WebserviceDescription();
               wd.setWebserviceDescriptionName(pcname);
               PortComponent allpc[]={pc};
               wd.setPortComponent(allpc);
               web.addWebserviceDescription(wd);
               ret=true;
            }
            // Create handler and EJB proxy classes.
            Handler handlers[]=pc.getHandler();
            if (handlers!=null) {
               for (int j=0; j<handlers.length; j++) {
                  compilation.add(
                     generateHandlerProxy(ejb1,path,handlers[j],
                        rtEjb.getJndiName()));
               }
            }
            // One EJB proxy per application: index 0 uses the bean's own JNDI name and no link;
            // each further application "Billing" gives JNDI name ejb/billing and proxy class
            // a.b.Calc_BillingWebService for interface a.b.Calc.
            for (int ii=0; ii<eas.length; ii++) {
               String jndiName=rtEjb.getJndiName();
               String intfName=ejb1.getServiceEndpoint();
               if (ii>0) {
                  jndiName="ejb/"+
                     Character.toLowerCase(eas[ii].getApplicationName().charAt(0))+
                     eas[ii].getApplicationName().substring(1);
               }
               String ejbProxy=generateEjbProxy(
                  intfName,
                  ejb1.getHome(),
                  path,
                  jndiName,
                  (ii==0)?null:eas[ii].getApplicationName());
               compilation.add(ejbProxy);
            }
            // Compilation must finish before generateWsdd, since Java2WSDL there works from the
            // generated WebService classes.
            compile(compilation);
            // create wsdd scripts
            String sw=generateWsdd(ejb1,rtEjb,intf,path,url,pc,null);
            // init wsdlFile for servlet.
            int sep=sw.replace(File.separatorChar,'/').lastIndexOf("/");            
            int point=sw.lastIndexOf(".");
            String wsdlBase=sw.substring(sep+1,point);
            wd.setWsdlFile(wsdlBase+".wsdl");
            if (debug) System.err.println(
               "MultiWebsvcsSrv.generated wsdl = "+wd.getWsdlFile());
            // Each further application gets a wsdd whose location is the Axis URL plus "/" and the
            // application name; the port component comes from the description at the same index,
            // and each pass sets wd's wsdl file again, so after the loop it holds the last name
            // set.
            for (int ii=1; ii<eas.length; ii++) {
               // create wsdl for other Enterprise Applications.
               url=getAxisUrl();
               if (!url.endsWith("/")) url=url+"/";
               url=url+eas[ii].getApplicationName();   
               sw=generateWsdd(ejb1,rtEjb,intf,path,url,
                  web.getWebserviceDescription()[ii].getPortComponent()[0],
                  eas[ii].getApplicationName());
               // init wsdlFile ...
               sep=sw.replace(File.separatorChar,'/').lastIndexOf("/");            
               point=sw.lastIndexOf(".");
               wsdlBase=sw.substring(sep+1,point);
               wd.setWsdlFile(wsdlBase+".wsdl");
               if (debug) System.err.println(
            "MultiWebsvcsSrv.generated link wsdl = "+wd.getWsdlFile());             
            }
         } else {
            if (debug) System.err.println(
               "MultiWebsvcsSrv.generate skip ejb "+rtEjb.getEjbName());
         }
      }
      return ret;
   }  
   
 
   /**
    * Writes the source of a class extending zenvizo.server.WebsvcEjbProxy that creates the bean
    * through its home and forwards calls to it, and returns the absolute path of that .java file.
    */
   String generateEjbProxy(String intfName,
                           String home,
                           String path,
                           String jndi,
                           String link) throws Exception {
      String remote=null;
      if (link==null) {
         // A null link gives interfaceName + "WebService"; a link gives interfaceName + "_" + link
         // + "WebService", so each application's proxy has its own class name.
         remote=intfName+"WebService";
      } else {
         remote=intfName+"_"+link+"WebService"; 
      }  
      if (debug) System.err.println("MultiWebsvcsSrv.generateEjbProxy:"+
         " intfName="+intfName+
         "\n  home="+home+
         "\n  path="+path+
         "\n  jndiName="+jndi+
         "\n  link="+link);
      String packageName=getPackage(remote);
      String className=getClass(remote);
      StringBuffer sbdir=new StringBuffer(getAbsolutePath(path));
      sbdir.append('/').append(packageName.replace('.','/'));
      File dir=new File(sbdir.toString().replace('/',File.separatorChar));
      // The package directories are created under the jar's absolute path before the source file
      // is opened.
      dir.mkdirs();
      StringBuffer sb=new StringBuffer(getAbsolutePath(path));
      sb.append(remote.replace('.','/')).append(".java");
      File pf=new File(sb.toString().replace('/',File.separatorChar));
      if (debug) System.err.println("EjbProxy: "+pf);
      PrintWriter out=new PrintWriter(new FileWriter(pf));
      out.println("package "+packageName+";");
      out.println();
      out.println("import javax.rmi.PortableRemoteObject;");
      out.println("import java.rmi.RemoteException;");
      out.println();
      out.println("/*");
      out.println(" * Generated by zenvizo.tools.MultiWebsvcsSrv.generateEjbProxy with parameters :");
      out.println(" *   intfName = "+intfName);
      out.println(" *   home = "+home);
      out.println(" *   path = "+path);
      out.println(" *   jndi = "+jndi);
      out.println(" *   link = "+link);
      out.println(" */");
      out.println();      
      out.println("public class "+className+" extends zenvizo.server.WebsvcEjbProxy {");
      out.println(intfName+" bean;");
      out.println();
      // constructor
      out.println("\tpublic "+className+"() throws Exception {");
      out.println("\t\tsuper();");
      // The generated constructor sets the url and jndi fields, then looks up and narrows the home
      // and calls create(); any failure is printed and rethrown, so the proxy cannot be built
      // without a bean.
      out.println("\t\turl=\""+getJndiUrl()+"\";");
      // A leading "ejb/" is dropped from the name written into the source, e.g. ejb/billing
      // becomes billing.
      if (jndi.startsWith("ejb/")) jndi=jndi.substring(4);
      out.println("\t\tjndi=\""+jndi+"\";");
      out.println("\t\ttry {");
      out.println("\t\t\tObject obj=createHome();");
      out.println("\t\t\t"+home+" home=("+home+
                  ")");
      out.println("\t\t\t\tPortableRemoteObject.narrow(obj,"+home+".class);");
      out.println("\t\t\tbean=home.create();");
      out.println("\t\t} catch (Exception x) {");
      out.println("\t\t\tx.printStackTrace();");
      out.println("\t\t\tthrow x;");
      out.println("\t\t}");
      out.println("\t}");
      out.println();
      // The interface must be visible to the thread context class loader, which
      // deploy(EnterpriseApplication[]) prepares before calling generate.
      Class intf=Thread.currentThread().getContextClassLoader().loadClass(intfName);  
      ArrayList lst=new ArrayList();
      lst.add(intf);
      Class supIntf[]=intf.getInterfaces();
      // Only direct superinterfaces are scanned, as getInterfaces is not recursive; those whose
      // names start with java. or javax. get no forwarding methods.
      for (int i=0; i<supIntf.length; i++) {
         if (!(supIntf[i].getName().startsWith("java.") || 
               supIntf[i].getName().startsWith("javax."))) {
            lst.add(supIntf[i]);
         }
      }
      int sz=lst.size();
      for (int i=0; i<sz; i++) {
         generateMethods(out,(Class)lst.get(i));     
      }
      out.println("}");
      out.close();
      // remember the proxy source file of each link
      if (link!=null) {
         linkIntf.put(remote,pf.getAbsolutePath()); 
      }
      return pf.getAbsolutePath();
   }
   
  
   /**
    * Method generateWsdd
    * @param ejb Session
    * @param rtEjb RtEjb
    * @param intf String
    * @param path String
    * @param url String
    * @param pc PortComponent
    * @param linkUrn String
    * @return String
    * @exception Exception
    */    
   String generateWsdd(Session ejb,
                       RtEjb rtEjb,
                       String intf,
                       String path,
                       String url,
                       PortComponent pc,
                       String linkUrn) throws Exception {
      // Produces the WSDL and the deploy and undeploy wsdd files for one service in the jar's
      // META-INF/wsdl directory, points the service at the proxy class and returns the deploy wsdd
      // path.
      if (debug) System.err.println("MultiWebsvcsSrv.generateWsdd:"+
         " intf="+intf+
         "\n  path="+path+
         "\n  url="+url+
         "\n  pc="+pc.getPortComponentName()+
         "\n  linkUrn="+linkUrn);
      String name=pc.getPortComponentName();
      StringBuffer sb=new StringBuffer(getAbsolutePath(path));
      sb.append("META-INF/wsdl");
      String sw=sb.toString().replace('/',File.separatorChar);
      File wsdl=new File(sw);
      // mkdir creates only the last level, so META-INF must already exist under the jar path.
      wsdl.mkdir();
      sb=new StringBuffer(sw);
      String wsdlDir=sb.toString();
      sb.append(File.separatorChar).append(name).append(".wsdl");
      // generate WSDL
      sw=sb.toString();
      // The namespace is the interface's package, e.g. a.b.Calc gives urn:a.b; with link Billing
      // it becomes urn:billing and the class becomes a.b.Calc_BillingWebService, so each link has
      // its own namespace.
      int d=intf.lastIndexOf(".");
      String urn="urn:"+intf.substring(0,d);
      String inter=intf+"WebService";
      if (linkUrn!=null) {
         // need a different urn for each link
         urn="urn:"+
            Character.toLowerCase(linkUrn.charAt(0))+
            linkUrn.substring(1);
         inter=intf+"_"+linkUrn+"WebService";
      }
      String args[]={
         "-o",sw,
         "-n",urn,
         "-l",url,
         inter
      };
      if (debug) System.err.println("==> MultiWebsvcsSrv.generateWsdd: (1) Java2WSDL"+
         "\n    -o "+sw+
         "\n    -n "+urn+
         "\n    -l "+url+
         "\n    "+inter);
      // Java2WSDL writes <name>.wsdl for the generated WebService class, with the service location
      // set to url.
      AxisJava2WSDL j2w=new AxisJava2WSDL();
      j2w.run(args); 
      // generate stubs and wsdd to temp dir   
      String tmp=System.getProperty("java.io.tmpdir");
      sb=new StringBuffer(tmp);
      if (!tmp.endsWith(File.separator)) sb.append(File.separatorChar);
      sb.append(name);

      String args2[]={
         "-o",sb.toString(),
         "-s",sw
      };
      if (debug) System.err.println("==> MultiWebsvcsSrv.generateWsdd: (2) Java2WSDL"+
         "\n    -o "+sb.toString()+
         "\n    -s "+sw);
      AxisWSDL2Java a2j=new AxisWSDL2Java();
      a2j.run(args2);
      // deploy and undeploy set destination + copy in wsdlDir
      ArrayList dir=FileUtility.listFiles(sb.toString());
      int sz=dir.size();
      String deploy=null;
      String undeploy=null;
      for (int i=0; i<sz; i++) {
         String fn=(String)dir.get(i);
         // undeploy.wsdd also ends with deploy.wsdd, so the inner test tells them apart; they are
         // copied as un-<name>.wsdd and <name>.wsdd next to the WSDL.
         if (fn.endsWith("deploy.wsdd")) {
            if (fn.endsWith("undeploy.wsdd")) {
               undeploy=wsdlDir+File.separator+"un-"+name+".wsdd";
               FileUtility.CopyFile(fn,undeploy);
            } else {
               deploy=wsdlDir+File.separator+name+".wsdd";
               FileUtility.CopyFile(fn,deploy);
            }
            if (debug) System.err.println("MultiWebsvcsSrv.generateWsdd: fn="+fn);
         }
      }
      // overwrite the service className parameter with the proxy class
      byte dpl[]=FileContent.getContent(deploy);
      XMLExtractor extr=new XMLExtractor();
      XmlMappedRecord rec=
            DelegateCon.createXMLMappedRecord();
      extr.extract(dpl,rec,null);
      XmlElement e[]=(XmlElement[])rec.get("service");
      XmlMappedRecord xsrv=(XmlMappedRecord)e[0];
      e=(XmlElement[])xsrv.get("parameter");
      ArrayList lst=new ArrayList(); 
      for (int i=0; i<e.length; i++) {
         // The className parameter is set to the proxy class for this application; every
         // parameter, changed or not, is put back in its original order.
         if ("className".equals(e[i].getAttribute("name"))) {
            if (debug) System.err.println(
               "-> MultiWebsvcsSrv.generateWsdd: className avant="+
               e[i].getAttribute("value"));
            if (linkUrn==null) {
               e[i].setAttribute("value",
                  ejb.getServiceEndpoint()+"WebService");
            } else {
               e[i].setAttribute("value",
                  ejb.getServiceEndpoint()+"_"+linkUrn+"WebService");
            }
            if (debug) System.err.println( 
               "-> MultiWebsvcsSrv.generateWsdd: className apres="+
               e[i].getAttribute("value"));
         }
         lst.add(e[i]);
      }
      xsrv.put("parameter",lst.toArray(new XmlElement[0]));
      Handler hand[]=pc.getHandler();
      // Without user handlers, only zenvizo's MessageContextHandler is placed in the request flow.
      if (hand==null) {
         // Default generated handler.
         XmlMappedRecord reqFlow=
            ((MessageRecordBuilder)rec).newXmlMapped();
         reqFlow.setRecordName("requestFlow");
         xsrv.put("requestFlow",reqFlow);
         XmlNode mhn=reqFlow.add("handler",null);
         mhn.setAttribute("type","java:zenvizo.server.MessageContextHandler");
      } else {
         // Request and response flows with one handler per user JAX-RPC Handler.
         String where[]={"requestFlow","responseFlow"};
         for (int j=0; j<where.length; j++) {
            XmlMappedRecord flow=
               ((MessageRecordBuilder)rec).newXmlMapped();
            flow.setRecordName(where[j]);
            xsrv.put(where[j],flow);
            for (int i=0; i<hand.length; i++) {
               // get full name of new "WebService" class
               String sc=ejb.getServiceEndpoint();
               // The handler's WebService class lives in the endpoint's package under the
               // handler's simple name; substring(sep) keeps the dot, e.g. endpoint a.b.Calc and
               // handler x.y.Audit give a.b.AuditWebService.
               int sep=sc.lastIndexOf(".");
               String handlerClass=sc.substring(0,sep);
               sc=hand[i].getHandlerClass();
               sep=sc.lastIndexOf(".");
               handlerClass=handlerClass+sc.substring(sep)+"WebService";
               XmlMappedRecord han=
                  ((MessageRecordBuilder)rec).newXmlMapped();
               han.setRecordName("handler");
               XmlNode hn=flow.add("handler",han);
               hn.setAttribute("type","java:org.apache.axis.handlers.JAXRPCHandler");
               XmlNode pn=han.add("parameter",null);
               pn.setAttribute("name","className");
               pn.setAttribute("value",handlerClass);
               pn=han.add("parameter",null);
               pn.setAttribute("name","scope");
               pn.setAttribute("value","request");
            }
            // MessageContextHandler is appended only to the request flow, after the user handlers.
            if (j==0) {
               XmlNode mhn=flow.add("handler",null);
               mhn.setAttribute("type","java:zenvizo.server.MessageContextHandler");
            }
         }
      }
      // The edited record is written back over the copied deploy wsdd, and that path is returned.
      XMLFormatter format=new XMLFormatter();
      Properties prop=new Properties();
      prop.put("allow-java-encodings","true");
      String newDpl=(String)format.format(rec,prop,null);
      FileUtility.WriteFile(deploy,newDpl);         
      return deploy;
   }
  
   /**
    * Method deploy
    * @param eas EnterpriseApplication[]
    * @param url String
    * @param rtEjb RtEjb
    * @param ejbJar EjbJar
    * @param web Webservices
    * @exception Exception
    */
   public void deploy(EnterpriseApplication eas[],
                      String url, RtEjb rtEjb,
                      EjbJar ejbJar, Webservices web) throws Exception {
      // Finds the port component for the bean's endpoint interface and rebuilds the wsdd path that
      // generateWsdd wrote, <jar>/META-INF/wsdl/<name>.wsdd.
      Session ejb=(Session)rtEjb.getServerObject();
      String intf=ejb.getServiceEndpoint();
      WebserviceDescription allwd[]=web.getWebserviceDescription();
      if (allwd==null) return;
      PortComponent pc=null;
      for (int i=0; i<allwd.length; i++) {
         PortComponent allpc[]=allwd[i].getPortComponent();
         if (allpc!=null) {
            for (int j=0; j<allpc.length; j++) {
               if (intf.equals(allpc[j].getServiceEndpointInterface())) {
                  pc=allpc[j];
                  break;
               }
            }
            if (pc!=null) break;
         }
      }
      String name=pc.getPortComponentName();
      StringBuffer sb=new StringBuffer(getAbsolutePath(rtEjb.getRtJar().
         getName()));
      sb.append("META-INF/wsdl");
      String sw=sb.toString().replace('/',File.separatorChar);
      sb=new StringBuffer(sw);
      sb.append(File.separatorChar).append(name).append(".wsdd");
      sw=sb.toString();
      
      // A link wsdd path is recorded only for applications whose index has a matching
      // WebserviceDescription; its port component name gives the file name.
      for (int i=1; i<eas.length; i++) {
         if (allwd.length>i) {
            PortComponent allpc[]=allwd[i].getPortComponent();            
            name=allpc[0].getPortComponentName();
            sb=new StringBuffer(getAbsolutePath(rtEjb.getRtJar().
               getName()));
            sb.append("META-INF/wsdl");
            String sw1=sb.toString().replace('/',File.separatorChar);

            sb=new StringBuffer(sw1);
            sb.append(File.separatorChar).append(name).append(".wsdd");
            sw1=sb.toString();
            String url1=eas[i].getApplicationName();
            linkWsdl.put(url1,sw1);
         }
      }
      // Any deployment failure is printed and rethrown, so nothing is added to deployedWS for this
      // bean.
      try {
         axisDeploy(eas,sw,ejbJar,url);
      } catch (Exception x) {
         x.printStackTrace();
         throw x;
      }

      // Keep deployed WebService for future undeploy method.
      // Key = un-wsdl compact name / value = rtEjb object or link name.
      int sep=sw.replace(File.separatorChar,'/').lastIndexOf("/");
      // The key is the path relative to zenvizoBase with "un-" added before the file name, for
      // example "app/x.jar/META-INF/wsdl/un-Calc.wsdd". This requires the file to lie under
      // zenvizoBase.
      String un=sw.substring(DeployDescriptor.zenvizoBase.length()+1,sep+1)+
         "un-"+sw.substring(sep+1);
      deployedWS.put(un,rtEjb);
      Iterator<String> it=linkWsdl.keySet().iterator();
      while (it.hasNext()) {
         String key=it.next();
         String sw1=linkWsdl.get(key);
         sep=sw1.replace(File.separatorChar,'/').lastIndexOf("/");
         un=sw1.substring(DeployDescriptor.zenvizoBase.length()+1,sep+1)+
            "un-"+sw1.substring(sep+1);
         // Link entries store the application name, not an RtEjb, so deployedWS values are of two
         // kinds.
         deployedWS.put(un,key);
      }
   }
   
  /**
   * Method axisDeploy.
   * @param eas EnterpriseApplication[]
   * @param wsdd String
   * @param ejbJar EjbJar
   * @param url String
   * @exception Exception
   */

   void axisDeploy(EnterpriseApplication eas[], String wsdd, 
                   EjbJar ejbJar,
                   String url) throws Exception {
      if (debug) System.err.println("MultiWebsvcsSrv.axisDeploy: wsdd="+wsdd+
         "  url="+url);
      wsdd=wsdd.replace(File.separatorChar,'/');
      // The path must contain META-INF; substring(0, meta-1) also drops the slash before it.
      int meta=wsdd.indexOf("META-INF");
      // Takes the part of the path before "/META-INF". The last two segments joined with "-" name
      // the client jar, so ".../apps/x.jar" gives "zenvizo-apps-x.jar".
      String path=wsdd.substring(0,meta-1);
      int sep=path.lastIndexOf("/");
      // The second lastIndexOf finds the slash before the last two segments, which are then joined
      // with "-".
      sep=path.lastIndexOf("/",sep-1);
      String jar=path.substring(sep+1);
      jar=jar.replace('/','-');
      if (createdJars==null) createdJars=new ArrayList<String>();
      // The client jar is built and the Axis context reloaded only once per jar for each top-level
      // deploy(ZenvizoEa), because createdJars is reset there.
      if (!createdJars.contains("zenvizo-"+jar+".jar")) {
         if (debug) System.err.println("MultiWebsvcsSrv.axisDeploy: PATH:"+path+
            " jar:"+jar);
         // The client jar is written to WEB-INF/lib of the Axis web application.
         StringBuffer sb=new StringBuffer(getAxis());
         sb.append(File.separatorChar).append("WEB-INF");             
         sb.append(File.separatorChar).append("lib");
         if (debug) System.err.println(
            "MultiWebsvcsSrv.axisDeploy: CreateClientJar zenvizo-"+jar+".jar in "+
            sb.toString());
         try {

            ClientJar.createClientJar(ejbJar,
                                      "zenvizo-"+jar+".jar",
                                       sb.toString(),
                                       true,
                                       debug);

            File jarFile=new File(sb.toString(),"zenvizo-"+jar+".jar");            
            List<String> entries=new ArrayList<String>();
            List<File> files=new ArrayList<File>();

            // Add the compiled link proxy classes to the jar.
            Iterator<String> it=linkIntf.keySet().iterator();
            while (it.hasNext()) {
               String key=it.next();
               String entryName=key.replace('.','/')+".class";
               String fn=linkIntf.get(key);
               // The source path is turned into the class file path by swapping the extension,
               // e.g. .../Calc_BillingWebService.java becomes .../Calc_BillingWebService.class;
               // classes whose file is missing are left out of the jar.
               if (fn.endsWith(".java")) {
                  fn=fn.substring(0,fn.length()-4)+"class";
               }
               File classFile=new File(fn);
               if (classFile.exists()) {
                  if (debug) {
                     System.err.println("JarUtility.addToJar "+jarFile+
                     "\n  entryName="+entryName+
                     "\n  classFile="+classFile+
                     ")");
                  }
                  entries.add(entryName);
                  files.add(classFile);
               }
            }
            JarUtility.addToJar(jarFile,entries,files);            
         } catch (Exception x) {
            x.printStackTrace();
            throw x;
         } 
         // The name is recorded only after the jar was built, since a failure above rethrows
         // first; a later call then tries again.
         createdJars.add("zenvizo-"+jar+".jar"); 
         JakartaManager jm=new JakartaManager();
         jm.setUser(adminUser);
         jm.setPassword(adminPassword);
         // The first path segment of the Axis URL is the context to reload, e.g. a file part
         // /axis/services/ gives /axis; the manager path replaces the file part of the same URL.
         URLParser parsed=new URLParser(getAxisUrl());
         String axFile=parsed.getFile();
         StringTokenizer st=new StringTokenizer(axFile,"/");
         String axCtx=st.nextToken();
         String fn="manager/";
         String tomcatNumber=ServerInfo.getServerNumber();
         if ((tomcatNumber!=null) && (tomcatNumber.startsWith("8"))) {
            // Tomcat 8
            fn=fn+"text/";
         }
         parsed.setFile(fn);
         jm.setUrl(parsed.toString());
         jm.setCommand("reload");
         jm.setPath("/"+axCtx);
         if (debug) System.err.println(
            "MultiWebsvcsSrv.axisDeploy: JakartaManager <"+parsed+axCtx+">");
         // Only a RuntimeException whose message says the manager application is not found is
         // logged and ignored; any other failure of the reload stops the deployment.
         try {            
            String answer=jm.process();
            if (debug) System.err.println(
         "MultiWebsvcsSrv.axisDeploy: JakartaManager: returns <"+answer+">");
         } catch (RuntimeException e) {
            System.err.println("WebsvcsSrv.axisDeploy WARNING : "+
                                e.getMessage());
            if (!"'manager' Tomcat application not found".equals(e.getMessage())) {
               throw e;
            }
         } catch (Exception e) {
            throw e;
         }
      }
      // The pause is taken on every call, including calls where no reload was sent.
      Thread.currentThread().sleep(pause);
      try {
         if (debug) System.err.println("MultiWebsvcsSrv.axisDeploy: "+
            "axisAdminUrl="+axisAdminUrl+" - wsdd="+
            wsdd.replace('/',File.separatorChar));                       
         // The AdminClient deploys the main service from its wsdd; a failure is printed and
         // rethrown, so the linked services are not submitted.
         String args[]=new String[] {
            "-l",
            axisAdminUrl,
            wsdd.replace('/',File.separatorChar)
         };                        
         AdminClient adminClient = new AdminClient();
         String res = adminClient.process(args);
         if (debug) System.err.println("MultiWebsvcsSrv.axisDeploy: res="+res);
      } catch (Exception ee) {
         System.err.println("MultiWebsvcsSrv.axisDeploy: "+
            "Exception caugth from AdminClient.process(\"-l\",\""+
            axisAdminUrl+"\",\""+wsdd.replace('/',File.separatorChar)+"\") :");
         ee.printStackTrace();
         throw ee;
      }
      
      // Each call submits every entry linkWsdl holds at that point, including entries recorded for
      // earlier beans in the same deploy(EnterpriseApplication[]) run; the first failure is
      // rethrown and stops the rest.
      Iterator<String> it=linkWsdl.keySet().iterator();
      while (it.hasNext()) {
         String key=it.next();           
         try {
            wsdd=linkWsdl.get(key);
            if (debug) System.err.println("MultiWebsvcsSrv.axisDeploy link: "+
               "key="+key+
               " - wsdd="+wsdd.replace('/',File.separatorChar));
            String args[]=new String[] {
               "-l",
               axisAdminUrl,
               wsdd.replace('/',File.separatorChar)
            };                        
            AdminClient adminClient = new AdminClient();
            String res = adminClient.process(args);
            if (debug) System.err.println("MultiWebsvcsSrv.axisDeploy: res="+res);
         } catch (Exception ee) {
            System.err.println("MultiWebsvcsSrv.axisDeploy: "+
               "Exception caugth from AdminClient.process(\"-l\",\""+
               axisAdminUrl+"\",\""+wsdd.replace('/',File.separatorChar)+"\") :");
            ee.printStackTrace();
            throw ee;
         }
      }
   }
     
}
