/*
 * Drives a remote deployment service from the command line or from other code: options are parsed
 * into fields, a session is opened over RMI, ACP (optionally through an SSH tunnel) or HTTP(S),
 * and process() then dispatches on numeric target and operation codes. Configuration objects
 * travel as XML text split into string arrays, converted with FileUtility and StringUtility on
 * both sides. Archive transfers follow one sequence on the remote Deployment: startCommand,
 * chunked read or write, then endCommand with "commit", "commitProcess" or "rollback". The static
 * manageTrigger methods derive scheduler cleanup triggers from queue or message-driven settings
 * and need no connection. The request fields are shared mutable state, so they must be set before
 * process() runs.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.rmi.PortableRemoteObject;

import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.jms.server.conf.JmsServer;
import zenvizo.jms.server.conf.QueueDefinition;
import zenvizo.license.LicenseServerConfig;
import zenvizo.scheduler.CronTriggerEntry;
import zenvizo.scheduler.QuartzServerConfig;
import zenvizo.scheduler.TriggerEntry;
import zenvizo.scheduler.TriggerGroupEntry;
import zenvizo.server.deploy.ActivationConfigProperty;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.runtime.CustomerDomain;
import zenvizo.server.deploy.runtime.DeployedModules;
import zenvizo.server.deploy.runtime.DeployedObject;
import zenvizo.server.deploy.runtime.EnterpriseApplication;
import zenvizo.server.deploy.runtime.FailOverConfig;
import zenvizo.server.deploy.runtime.Group;
import zenvizo.server.deploy.runtime.ZenvizoEa;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.server.deploy.runtime.RmiObjectRegistry;
import zenvizo.server.deploy.runtime.RtMessageDriven;
import zenvizo.server.deploy.runtime.User;
import zenvizo.server.system.deploy.Deployment;
import zenvizo.server.system.deploy.DeploymentHome;
import zenvizo.server.system.deploy.DeploymentOperation;
import zenvizo.transaction.TxContext;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.JarUtility;
import zenvizo.util.StringUtility;
import zenvizo.util.URLParser;
import zenvizo.widget.WidgetSet;

/**
 * One instance holds one remote session plus the request parameters that process() reads;
 * processAll and processTransaction overwrite those parameters between successive process() calls,
 * so the values left afterwards are those of the last step. The operationName and targetName
 * arrays used throughout are not declared here, so they come from the implemented
 * DeploymentOperation interface.
 */
@ClassVersion(date={"17/02/2010","16/11/2011","26/06/2012",
		    "08/10/2012","12/08/2014","16/06/2017","13/07/2017", "21/12/2017", "07/08/2018", "18/12/2018", "20/03/2019" },
reason={"ip-addr","text-properties","version 46 (reload external + cep config)", "ssh tunneling", "manageTrigger",
		    "bug fixed : manageTrigger for zenvizo.jms.AttachmentMailProcessed", "bug fixed : replace 'older' config property by 'olderThan' when creating a ZipJob in manageTrigger", "checking URL before add /mgmt/Deploy in connect()", "bug fixed managetrigger for processes in customer domain",
				"manageTrigger for RtMessageDriven (backup tcp input)", "bug fixed : manageTrigger handles triggerZipPath even if zip is not defined" })
public class DeployTool implements DeploymentOperation {

	
	// Remote session; null until connect or connectAcp succeeds, and reset to null by disconnect,
	// which is what isConnected tests.
	Deployment deployment;
	String user;
	String password;
	String customerDomain;
	// Index into operationName, matched by getOpt; -1 means no operation was matched, which getOpt
	// and process both reject.
	int operation=-1;
	// Index into targetName; -1 means unset, and process throws "target not supported" for it.
	int target=-1;
	// Rebuilt by process for the archive targets; setDeployedObject also stamps it with the
	// effective customer domain.
	DeployedObject deployedObject;
	// From -path; when non-null it replaces whatever path process derived for the deployed object.
	String path;
	String fileName;
	String archive;
	String name;
	String parameter;
	String url;
	XMLJava xml2java = new XMLJava();
	JavaXML java2xml = new JavaXML();
	// Each -T option appends an Object[5] snapshot {operation, target, fileName, archive, path};
	// main replays the list through processTransaction when it is non-null.
	ArrayList transaction;
	// Set only by "-t all"; main then calls processAll instead of process.
	boolean all;
	// Set by -F; skips the interactive error prompt for applications and controls last-modified
	// checks for text-properties and CEP objects.
	boolean forceDeploy;
	boolean debug;
	
	// When set and the URL protocol is acp, connect routes the connection through this tunnel and
	// rewrites url to the tunnel's local port.
	SshTunnel sshTunnel;

	
	// Output options for the Java-to-XML converter are applied in every constructor so all
	// instances serialize the same way.
	public DeployTool() {		
		java2xml.setFormat("allow-java-encodings=false");
		java2xml.setFormat("class-comments=false");
		java2xml.setFormat("indent=2");
    }
    
	// Connects immediately, before any setter can run, so user and password are still null here;
	// connect therefore takes credentials from principals.xml when the zenvizo.base system
	// property is set.
	public DeployTool(String url) throws Exception {
		DeployDescriptor.setXCatalog(null);
		this.url=url;
		connect();
		java2xml.setFormat("allow-java-encodings=false");
		java2xml.setFormat("class-comments=false");
		java2xml.setFormat("indent=2");
    }

	// Only parses the arguments and does not connect; a parse failure is reported through
	// printHelp and rethrown so main stops before connecting.
	public DeployTool(String [] args) throws Exception {		
		java2xml.setFormat("allow-java-encodings=false");
		java2xml.setFormat("class-comments=false");
		java2xml.setFormat("indent=2");
		try {
			getOpt(args);
		}
		catch (Exception ex) {
			printHelp(ex.getMessage());
			throw ex;
		}
    } 	
    
	public void setUrl(String newUrl) {
		url=newUrl;
	}
	
	public void setUser(String newUser) {
		user=newUser;
	}
    
	public void setPassword(String newPassword) {
		password=newPassword;
	}
    
	public void setCustomerDomain(String newCustomerDomain) {
		customerDomain=newCustomerDomain;
	}
	
	private String getRealCustomerDomain() {
		return customerDomain;
	}
    
	// Maps an empty value or the literal "default" to null, so the server sees no customer domain
	// in those cases; every session and deployed-object call goes through this, while
	// getRealCustomerDomain keeps the raw value.
	private String getCustomerDomain() {
		if (!StringUtility.isEmpty(customerDomain) && !"default".equals(customerDomain)) return customerDomain;
		return null;
	}
    
   	public void setTarget(int newTarget) {
		target=newTarget; 
    }
   	
   	public void setName(String newName) {
   		name=newName; 
   	}
    
   	public void setOperation(int newOperation) {
		operation=newOperation; 
    }
   	
	public void setFileName(String newFileName) {
		fileName=newFileName; 
    }    
	
	// dobj must be non-null; its customer domain is overwritten with the effective one from
	// getCustomerDomain.
	public void setDeployedObject(DeployedObject dobj) {		
		deployedObject=dobj;
		deployedObject.setCustomerDomain(getCustomerDomain());
	}
	  
	public void setArchive(String newArchive) {
		archive=newArchive; 
    }      
	
	public void setForceDeploy(boolean newForceDeploy) {
		forceDeploy=newForceDeploy; 
    }
	
	public SshTunnel getSshTunnel() {
		return sshTunnel;
	}

	public void setSshTunnel(SshTunnel sshTunnel) {
		this.sshTunnel = sshTunnel;
	}

	private void printHelp(String msg) {
		System.err.println("Help:"+msg);
	}
	
	
   // Targets at index 7 and 8 are printed with a required <name> marker and index 1 with an
   // optional [name], matching the name handling in process.
   public static void printUsage() {
        System.err.println("Usage : DeployTool OPTIONS");
        System.err.println("\twhere OPTIONS are:");
        System.err.println("\t[-U(rl) url] : Zenvizo server URL (ie rmi://localhost:1099)");
        System.err.println("\t[-u(ser) userName] : Administration user name");
        System.err.println("\t[-p(assword) password] : Administration user password");
        System.err.println("\t[-c customer_domain] : Customer domain");
        System.err.print("\t-o(peration) oper : ");
        for (int i=0;i<operationName.length;i++) {
        	if (i != 0) System.err.print(" | ");
        	System.err.print(operationName[i]);
        }
    	System.err.println();
        System.err.print("\t-t(arget) target : ");
        for (int i=0;i<targetName.length;i++) {
        	if (i > 0) System.err.print(",");
        	System.err.print(targetName[i]);
        	if (i == 7 || i == 8) System.err.print("<name>");
        	else if (i == 1) System.err.print("[name]");
        }
    	System.err.println();
    	System.err.println("\twhere target are :");
        System.err.println("\t\tS=Zenvizo Server | P=Principals [name] | M=Modules | R=Resources | NJR=Non-JeeFS resources | GR=GlobalResources");
        System.err.println("\t\tL=Licenses | JMS=JeeFS server | SCH=Scheduler | FO=FailOver");
        System.err.println("\t\tA=Application | RA=ResourceAdapter | W=WebService");
        System.err.println("\t\tLIB=Library | CLASS=Classes");
        System.err.println("\t\tSLIB=Shared Library | SCLASS=Shared Classes | TP=text-properties | EC=ExternalConfig | CEP=CEPConfig | CD=CustomerDomain");
        System.err.println("\t[-n name] : name of the Application / ResourceAdapter / WebService / Library to be read / undeploy");
        System.err.println("\t[-a(rchive) fileName] : ear | rar | jar file to be deployed / read");
        System.err.println("\t[-f fileName] : input / output file");
        System.err.println("\t[-x parameter]");
        System.err.println();
   }
   
   public void connect() throws Exception {		
	   if (debug) System.err.println("DeployTool.connect("+user+" , "+StringUtility.hidePassword(password)+") ===============================");
        
      try {
    	String zenvizoBase = System.getProperty("zenvizo.base");
        if (url == null && zenvizoBase != null) { // Look for url in ConfigurationFile	        	 	    	
        	StringBuffer sb = new StringBuffer(zenvizoBase);
	        sb.append(File.separatorChar).append("conf");
	        sb.append(File.separatorChar).append("server.xml");
	        ZenvizoServer server = new ZenvizoServer(sb.toString());
	        // Only the port is taken from the configuration; the host is always localhost.
	        sb = new StringBuffer("rmi://localhost:");
	        RmiObjectRegistry registry = server.getRmiObjectRegistry();
	        String portNumber = "1099";
	        ConfigProperty []cp = registry.getConfigProperty();
	        for (int j=0;j<cp.length;j++) {
	        	String cpn = cp[j].getConfigPropertyName();
	        	if ("portNumber".equals(cpn)) {
	        		portNumber = (String) cp[j].getConfigPropertyValue();
	        		break;
	        	}
	        	else if ("url".equals(cpn)) {
	        		URLParser url=new URLParser((String) cp[j].getConfigPropertyValue());
	        		portNumber = Integer.toString(url.getPort());
	        		break;
	        	}
	        }
	        sb.append(portNumber);
	        url = sb.toString();
        }

        if (url == null) {
        	// Last resort when there is neither a URL nor a zenvizo.base.
        	url="rmi://localhost:1099";
        	System.err.println("URL is null - using default '"+url+"'");
        }
		  		        
        // If either credential is missing, both are replaced by the first member of the "system"
        // group; the stored password is decrypted when an encrypted one exists, otherwise the
        // plain one is used.
        if ((user == null || password == null) && zenvizoBase != null) {
        	try {
        		StringBuffer sb = new StringBuffer(zenvizoBase);
        		sb.append(File.separatorChar).append("conf");
		        sb.append(File.separatorChar).append("principals.xml");
		        String principalsPath = sb.toString();
		        File principalsFile = new File(principalsPath);
		        if (principalsFile.exists()) { // Look for Admin in Principals
		            Principals principals = (Principals)FileUtility.ReadFromXml(principalsFile);
		            Group system = principals.getGroup("system");
		            if (system != null && system.getMember() != null && system.getMember().length > 0) {
		                String [] admin = system.getMember();
		                User usr = principals.getUser(admin[0]); 
		        		user = usr.getName();
		        		password = usr.getEncryptedPassword();
		        		if (password != null) password = usr.decrypt(password);
		        		else password = usr.getPassword();
		        	} 
		        }  
        	}
        	catch (Exception ex) {
        		ex.printStackTrace();
        	}
	    }

		// Only rmi, acp, http and https are handled; any other protocol leaves deployment null
		// without an error.
		URLParser parsed=new URLParser(url);
		if ("rmi".equals(parsed.getProtocol())) {
			// The service path is appended only once, so calling connect again on an already
			// completed URL does not double it.
			if (!url.endsWith("/mgmt/Deploy")) url+="/mgmt/Deploy";
			TxContext ctx=new TxContext();
			String realUser = user;
			String cd = getCustomerDomain();
			// A non-default customer domain qualifies the login, e.g. user admin with domain d1
			// logs in as admin@d1.
			if (cd != null) realUser = user + "@" + cd;
	    	ctx.setUser(realUser);
	    	ctx.setPassword(password);
			String ipaddr = null;
			try {
			// A short-lived socket to the server reveals which local interface routes there, and
			// that address is reported as the client IP; on failure the local host address is
			// used, and if that fails too the IP is left unset.
			try {
				Socket socket = new Socket(parsed.getHost(),parsed.getPort());
				ipaddr = socket.getLocalAddress().getHostAddress();
				socket.close();
			}
			catch (Exception ee) {
			}
			if (ipaddr == null) ipaddr = InetAddress.getLocalHost().getHostAddress();
			ctx.setIpAddress(ipaddr);
			}
			catch(Exception ignore) {
	    	}
			// Looks up the remote home in the RMI registry, narrows it and creates a session,
			// whose customer domain is then set to the effective value.
			Object home = Naming.lookup(url);
			DeploymentHome deploymentHome = (DeploymentHome)PortableRemoteObject.narrow(home, DeploymentHome.class);
			deployment = deploymentHome.create();
			deployment.setCustomerDomain(getCustomerDomain());
		}
		else if ("acp".equals(parsed.getProtocol())) {
			if (sshTunnel != null) { // connect while tunneling ssh
			try {
				URLParser parser = new URLParser(url);
				sshTunnel.setRemoteHost(parser.getHost());
				sshTunnel.setRemotePort(parser.getPort());
				if (debug) System.err.println("DeployTool: connecting thru sshTunnel = "+sshTunnel.toString(true));
				sshTunnel.connect();
				int localPort = sshTunnel.getLocalPort();
				url = "acp://localhost:"+localPort;
			}
			catch (Exception ex) {
				// Tunnel failures are reported with the target URL and rethrown so the caller sees
				// the connection failure.
				System.err.println("DeployTool: error while trying to connect to Zenvizo server "+url+" using "+sshTunnel+" : "+ex.getMessage());
				throw ex;
			}
			}			
			if (!url.endsWith("/mgmt/Deploy")) url+="/mgmt/Deploy";
			connectAcp(url);
		}
		else if ("http".equals(parsed.getProtocol()) || "https".equals(parsed.getProtocol())) {
			url = url + "/acp/servlet/AcpConverter/local#mgmt/Deploy";
			connectAcp(url);
		}
	}
	catch (Exception e) {
		throw e;
	} 
   }
   
   // Ends the remote session and closes the tunnel, ignoring errors from both. When no session
   // exists, only the tunnel is closed.
   public void disconnect() {
      if (deployment == null) {
    	  if (debug) System.err.println("deployment is null...");
         if (sshTunnel != null) {
            try {
               sshTunnel.disconnect();
            } catch (Exception e) {
            }
         }

         return;
      }

      try {
         deployment.remove();
      } catch (Exception e) {
      }

      deployment = null;
      if (sshTunnel != null) {
         try {
            sshTunnel.disconnect();
         } catch (Exception e) {
         }
      }
   }

   // The server answers with a string; Boolean.parseBoolean gives true only for "true" in any
   // case, so any other reply, including null, reads as false.
   public boolean isAdmin() throws Exception {
      return Boolean.parseBoolean(deployment.isAdmin());
   }

   // Uses the raw customer domain, so "default" is sent as is; a null reply gives null instead of
   // a converted object.
   public CustomerDomain getCustomerDomainConfig() throws Exception {
      String xml = deployment.getInfo("customer-domain", this.getRealCustomerDomain());
      return xml == null ? null : (CustomerDomain)(new XMLJava()).convert(xml, new CustomerDomain());
   }
   
   public boolean isConnected() {
	   return (deployment != null);
   }
   
   public String beginTransaction() throws Exception {
	   return deployment.beginTransaction();
   }
   
   public Map endTransaction(String id,String cmd) throws Exception {
	   return deployment.endTransaction(id,cmd);
   }
   
   // Returns null when the server sends no array; otherwise the string array is joined back into
   // XML and read into a ZenvizoServer.
   public ZenvizoServer getZenvizoServer() throws Exception {
	   String [] t = deployment.getZenvizoServerAsString();
	   if (t == null) return null;
	   String xml=StringUtility.ToString(t);
	   return (ZenvizoServer)FileUtility.FromXml(xml,new ZenvizoServer());
   }
   
   // The XML is split by StringUtility.ToArray for transport, and the long returned by the server
   // is passed back unchanged.
   public long setZenvizoServer(ZenvizoServer j) throws Exception {
      String xml = FileUtility.ToXml(j);
      return deployment.setZenvizoServerAsString(StringUtility.ToArray(xml));
   }
   
   // The getters from here on share one pattern: fetch the string array, join it with
   // StringUtility.ToString, and read it into a fresh object of the expected type.
   public Principals getPrincipals() throws Exception {
	   String [] t = deployment.getPrincipalsAsString();
	   String xml=StringUtility.ToString(t);
	   return (Principals)FileUtility.FromXml(xml,new Principals());
   }
   
   public long setPrincipals(Principals p) throws Exception {
      String xml = FileUtility.ToXml(p);
      return deployment.setPrincipalsAsString(StringUtility.ToArray(xml));
   }   
  
   // The named variants act on one named principals set; the setter returns a String, which
   // process prints.
   public Principals getPrincipals(String name) throws Exception {
	   String [] t = deployment.getPrincipalsAsString(name);
	   String xml=StringUtility.ToString(t);
	   return (Principals)FileUtility.FromXml(xml,new Principals());
   }
   
   public String setPrincipals(String name,Principals p) throws Exception {
      String xml = FileUtility.ToXml(p);
      return deployment.setPrincipalsAsString(name,StringUtility.ToArray(xml));
   }   
   
   public DeployedModules getDeployedModules() throws Exception {
	   String [] t = deployment.getDeployedModulesAsString();
	   String xml=StringUtility.ToString(t);
	   return (DeployedModules)FileUtility.FromXml(xml,new DeployedModules());
   }
   
  public Resources getResources() throws Exception {
	   String [] t = deployment.getResourcesAsString();
	   String xml=StringUtility.ToString(t);
	   return (Resources)FileUtility.FromXml(xml,new Resources());
   }
   
  public long setResources(Resources p) throws Exception {
      String xml = FileUtility.ToXml(p);
      return deployment.setResourcesAsString(StringUtility.ToArray(xml));
  }
  
  public long setNonJeefsResources(Resources p) throws Exception {
      String xml = FileUtility.ToXml(p);
      return deployment.setNonJeefsResourcesAsString(StringUtility.ToArray(xml));
  }
  
  public long setGlobalResources(Resources p) throws Exception {
      String xml = FileUtility.ToXml(p);
      return deployment.setGlobalResourcesAsString(StringUtility.ToArray(xml));
  }
  
  public long removeGlobalResources(Resources p) throws Exception {
      String xml = FileUtility.ToXml(p);
      return deployment.removeGlobalResourcesAsString(StringUtility.ToArray(xml));
  }
  
  public WidgetSet getSystemWidgets() throws Exception {
	   String [] t = deployment.getSystemWidgetsAsString();
	   String xml=StringUtility.ToString(t);
	   return (WidgetSet)FileUtility.FromXml(xml,new WidgetSet());
  }
  
  public long setSystemWidgets(WidgetSet ws) throws Exception {
      String xml = FileUtility.ToXml(ws);
      return deployment.setSystemWidgetsAsString(StringUtility.ToArray(xml));
  }
   
  public WidgetSet getTemplateWidgets() throws Exception {
	   String [] t = deployment.getTemplateWidgetsAsString();
	   String xml=StringUtility.ToString(t);
	   return (WidgetSet)FileUtility.FromXml(xml,new WidgetSet());
  }
 
  public long setTemplateWidgets(WidgetSet ws) throws Exception {
      String xml = FileUtility.ToXml(ws);
      return deployment.setTemplateWidgetsAsString(StringUtility.ToArray(xml));
  }
  
  // Like getZenvizoServer, returns null when the server sends no array.
  public LicenseServerConfig getLicenseConfig() throws Exception {
	   String [] t = deployment.getLicenseConfigAsString();
	   if (t == null) return null;
	   String xml=StringUtility.ToString(t);
	   return (LicenseServerConfig)FileUtility.FromXml(xml,new LicenseServerConfig());
   }
   
  public long setLicenseConfig(LicenseServerConfig p) throws Exception {
      String xml = FileUtility.ToXml(p);
      return deployment.setLicenseConfigAsString(StringUtility.ToArray(xml));
  }
  
  public JmsServer getJmsServer() throws Exception {
	   String [] t = deployment.getJmsServerConfigAsString();
	   String xml=StringUtility.ToString(t);
	   return (JmsServer)FileUtility.FromXml(xml,new JmsServer());
  }
  
  public long setJmsServer(JmsServer p) throws Exception {
      String xml = FileUtility.ToXml(p);
      return deployment.setJmsServerConfigAsString(StringUtility.ToArray(xml));
  }
  
  public QuartzServerConfig getQuartzServerConfig() throws Exception {
	   String [] t = deployment.getQuartzServerConfigAsString();
	   String xml=StringUtility.ToString(t);
	   return (QuartzServerConfig)FileUtility.FromXml(xml,new QuartzServerConfig());
  }
  
  public long setQuartzServerConfig(QuartzServerConfig p) throws Exception {
      String xml = FileUtility.ToXml(p);
      return deployment.setQuartzServerConfigAsString(StringUtility.ToArray(xml));
  }
  
  public FailOverConfig getFailOverConfig() throws Exception {
	   String [] t = deployment.getFailOverConfigAsString();
	   String xml=StringUtility.ToString(t);
	   return (FailOverConfig)FileUtility.FromXml(xml,new FailOverConfig());
  }
  
  public long setFailOverConfig(FailOverConfig p) throws Exception {
      String xml = FileUtility.ToXml(p);
      return deployment.setFailOverConfigAsString(StringUtility.ToArray(xml));
  }
  
  // includeModel is passed straight to the server; process prints each returned string on its own
  // line.
  public String[] listCepConfigAsString(boolean includeModel) throws Exception {
	  return deployment.listCepConfigAsString(includeModel);
  }
	   
  public String getCepObjectAsString(String what,String name) throws Exception {
      return StringUtility.ToString(deployment.getCepObjectAsString(what,name));
  }
  
  // The XML is split into an array for transport; checkLastModified is forwarded unchanged.
  public void setCepObjectAsString(String what,String name,boolean checkLastModified,String xml) throws Exception {
	  deployment.setCepObjectAsString(what,name,checkLastModified,StringUtility.ToArray(xml));
  }
  
  public void deleteCepObject(String what,String name) throws Exception {
	  deployment.deleteCepObject(what,name);
  }
  
  public void reloadCEP() throws Exception {
	  deployment.reloadCEP();
  }
   
  public String setParameter(String id,String p) throws Exception {
      return deployment.setParameter(id,p);
  }
  
  // obj is cast to String, so a non-String argument throws ClassCastException; process passes null
  // as the object.
  public Object command(Object obj,String command) throws Exception {
      if (debug) System.err.println("DeployTool.command("+obj+","+command+") ===============================");
      return deployment.command((String)obj,command);
  }
  
  // Downloads with operationName[0]: after startCommand it writes chunks to arName while
  // available() reports bytes, then commits. The output file is created or overwritten.
  public void getDeployedObject(DeployedObject dobj,String arName) throws Exception {
      dobj.setCustomerDomain(getCustomerDomain());
      deployment.startCommand(dobj,operationName[0]);
      byte [] buf = new byte[32768];        
      FileOutputStream fos = new FileOutputStream(arName);
      int n;
       while ((n=deployment.available()) > 0) {
         buf = deployment.read();
         fos.write(buf, 0, n);
         fos.flush();
       }
       fos.close();
       deployment.endCommand("commit");
   }
  
  // Uploads with operationName[1] but leaves the command open; the caller must end it with
  // commitApplication, commitProcess or rollbackApplication.
  public String[] putDeployedObject(DeployedObject dobj,String arName) throws Exception {
      dobj.setCustomerDomain(getCustomerDomain());
      return sendDeployedObject(dobj, arName,1);
   }
  
  // Same as putDeployedObject but with operationName[2]; the command also stays open for the
  // caller to commit or roll back.
  public String[] updateDeployedObject(DeployedObject dobj,String arName) throws Exception {
      dobj.setCustomerDomain(getCustomerDomain());
      return sendDeployedObject(dobj, arName,2);
  }
  
  // Streams the file in chunks of up to 32768 bytes. Only for type "application" does it return
  // the server's check result, which process treats as a list of errors when non-null; other types
  // give null.
  private String[] sendDeployedObject(DeployedObject dobj,String arName,int op) throws Exception {
	     dobj.setCustomerDomain(getCustomerDomain());
	     deployment.startCommand(dobj,operationName[op]);
		 byte [] buf = new byte[32768];
		 int n;
		 FileInputStream fis = new FileInputStream(arName);
	     while ((n=fis.read(buf,0,32768)) > 0) deployment.write(buf, 0, n);
		 fis.close();
		 if (dobj.getType().equals("application")) return deployment.checkApplication();
		 return null;
   }
  
  public void commitApplication() throws Exception {
      deployment.endCommand("commit");
  }
  
  public void commitProcess() throws Exception {
      deployment.endCommand("commitProcess");
  }
  
  public void rollbackApplication() throws Exception {
      deployment.endCommand("rollback");
  }
  
  // Removal is started with operationName[3] and committed at once, with no data transfer.
  public void deleteDeployedObject(DeployedObject dobj) throws Exception {
      dobj.setCustomerDomain(getCustomerDomain());
      deployment.startCommand(dobj,operationName[3]);
      deployment.endCommand("commit");
   }
  
  public String[] listLibrary() throws Exception {
      return listLib("library");
  }
  
  public String[] listSharedLibrary() throws Exception {
      return listLib("slibrary");
   }

  public String[] listClasses() throws Exception {
      return listLib("classes");
  }
  
  public String[] listSharedClasses() throws Exception {
      return listLib("sclasses");
  }
  
  // Lists with operationName[4] for an object whose type and name are both the given type. The
  // listing is downloaded into a temporary file, committed, then read back line by line and
  // deleted; an empty download gives an empty array.
  private String[] listLib(String type) throws Exception {
      DeployedObject deployedObject = new DeployedObject();
      deployedObject.setCustomerDomain(getCustomerDomain());
      deployedObject.setType(type);
      deployedObject.setName(type);
      deployment.startCommand(deployedObject,operationName[4]);
      byte [] buf = new byte[32768];        
      File arName = File.createTempFile(type+"_list", ".tmp");
      FileOutputStream fos = new FileOutputStream(arName);
      int n;
       while ((n=deployment.available()) > 0) {
         buf = deployment.read();
         fos.write(buf, 0, n);
         fos.flush();
       }
       fos.close();
       deployment.endCommand("commit");
       LineNumberReader lnr = new LineNumberReader(new FileReader(arName));
       ArrayList lines = new ArrayList();
       String s;
       while ((s=lnr.readLine()) != null) {
    	   lines.add(s);
       }
       lnr.close();
       arName.delete();
       return (String [])lines.toArray(new String[lines.size()]);
  }
  
  // Starts operationName[5] for a webservice object whose path carries the WSDL URL.
  public void generateWSClient(String name,String wsdlUrl) throws Exception {
      DeployedObject deployedObject = new DeployedObject();
      deployedObject.setCustomerDomain(getCustomerDomain());
      deployedObject.setType("webservice");
      deployedObject.setName(name);
      deployedObject.setPath(wsdlUrl);
      deployment.startCommand(deployedObject,operationName[5]);
  }

  
  public void reloadExternal(String impl) throws Exception {
	  deployment.reloadExternal(impl);
  }

  // Convenience overload for processes outside a customer domain.
  public static boolean manageTrigger(String what,String processName,QuartzServerConfig cfg,JmsServer jeefs,boolean checkOnly, boolean debug,Map<TriggerEntry,String> trgMap) throws Exception {
	  return manageTrigger(what, processName, null, cfg, jeefs, checkOnly, debug,trgMap);
  }
  
  // Brings the scheduler triggers of one process in line with its queue definitions. For each
  // queue whose name starts with the process name, up to three cron ZipJob triggers are kept: the
  // base one, one suffixed TTL and one suffixed WC. Codes passed to changeTrigger are 1 to add, 2
  // to modify and 3 to remove. With checkOnly the configuration is not changed, but the return
  // value still reports whether anything would change, and trgMap, when given, records add or
  // modify entries. jeefs and processName must be non-null.
  public static boolean manageTrigger(String what,String processName,String customerDomain,QuartzServerConfig cfg,JmsServer jeefs,boolean checkOnly, boolean debug,Map<TriggerEntry,String> trgMap) throws Exception {
	  if (debug) System.err.println("==> DeployTool.manageTrigger("+what+","+processName+","+customerDomain+")");
		
      QueueDefinition [] destination = jeefs.getQueueDefinition();
      // Example: "orders_2" becomes "orders", and with customer domain d1 then "d1/orders"; a name
      // whose only '_' is at index 0 is kept whole.
      int us = processName.lastIndexOf('_'); // strip the suffix after the last '_'
      if (us > 0) processName = processName.substring(0, us);
      if (!StringUtility.isEmpty(customerDomain)) processName = customerDomain + "/" +processName;
      boolean doupd = false;
	  // Removes every trigger of the group, then the group itself; when the group has no triggers,
	  // nothing is removed and false is returned.
	  if ("remove".equals(what)) {
		  TriggerEntry [] te = cfg.getTrigger(processName);
		  if (te != null) {
			  for (int i=0;i<te.length;i++) {
				  if (! checkOnly) cfg.changeTrigger(te[i].getName(),3,te[i]);
				  if (debug) System.err.println("    => trigger "+te[i].getName()+"."+processName+" removed");
				  doupd = true;
			  }
			  TriggerGroupEntry tge = cfg.getTriggerGroup(processName);
			  if (tge != null) if (!checkOnly) cfg.changeTriggerGroup(tge.getName(),3,tge);
		  }
	  }
	  else {
		  // With no queue definitions, no group is created and nothing changes.
		  if (destination != null) {
			  TriggerGroupEntry tge = cfg.getTriggerGroup(processName);
			  if (tge == null) {
				  tge = new TriggerGroupEntry();
				  tge.setName(processName);
				  tge.setDescription("Triggers of process "+processName);
				  if (!checkOnly) cfg.changeTriggerGroup(tge.getName(),1,tge);
				  if (debug) System.err.println("TriggerGroup '"+tge.getName()+"' created");
			  }
			  for (int i=0;i<destination.length;i++) {
				  // This is a prefix match, so process "orders" also matches a queue named
				  // "ordersX"; only names starting with "orders_" have that prefix stripped, e.g.
				  // "orders_in" gives trigger name "in" and "ordersX" stays whole.
				  if (destination [i].getName().startsWith(processName)) {
					  String triggerName = destination [i].getName();
					  if (triggerName.startsWith(processName+"_")) triggerName=triggerName.substring(processName.length()+1);
					  TriggerEntry te = cfg.getTrigger(triggerName,processName);
					  TriggerEntry tettl = cfg.getTrigger(triggerName+"TTL",processName);
					  TriggerEntry tewc = cfg.getTrigger(triggerName+"WC",processName);
					  boolean foundOnAck = true;
					  boolean foundOnTtl = true;
					  boolean foundOnWC = true;
					  // Each trigger kind first needs a non-empty action; without one, an existing
					  // trigger of that kind is removed (recorded in trgMap only when not
					  // checkOnly) and the kind is marked not found.
					  if (StringUtility.isEmpty(destination[i].getTriggerAction())) {
						  if (te != null) {
							  if (! checkOnly) {
								  cfg.changeTrigger(te.getName(),3,te);
								  if (trgMap != null) trgMap.put(te,"remove");
							  }
							  doupd = true;
					    	  if (debug) System.err.println("    => "+destination[i].getName()+" : no trigger action defined - trigger removed");
						  }
					      else if (debug) System.err.println("    => "+destination[i].getName()+" : no trigger action defined - trigger creation aborted");
						  foundOnAck = false;
					  }
					  if (StringUtility.isEmpty(destination[i].getTriggerActionTTL())) {
						  if (tettl != null) {
							  if (! checkOnly) {
								  cfg.changeTrigger(tettl.getName(),3,tettl);
								  if (trgMap != null) trgMap.put(tettl,"remove");
							  }
							  doupd = true;
					    	  if (debug) System.err.println("    => "+destination[i].getName()+" : no ttl-trigger action defined - trigger removed");
						  }
					      else if (debug) System.err.println("    => "+destination[i].getName()+" : no ttl-trigger action defined - trigger creation aborted");
						  foundOnTtl = false;
					  }
					  // The write-complete kind needs both a write-complete block and a non-empty
					  // triggerAction property inside it.
					  if (destination[i].getWriteComplete() == null || StringUtility.isEmpty(ConfigProperty.getStringValue("triggerAction",destination[i].getWriteComplete().getConfigProperty()))) {
						  if (tewc != null) {
							  if (! checkOnly) {
								  cfg.changeTrigger(tewc.getName(),3,tewc);
								  if (trgMap != null) trgMap.put(tewc,"remove");
							  }
							  doupd = true;
					    	  if (debug) System.err.println("    => "+destination[i].getName()+" : no write-complete-trigger action defined - trigger entry removed");
						  }
					      else if (debug) System.err.println("    => "+destination[i].getName()+" : no write-complete-trigger action defined - trigger entry creation aborted");
						  foundOnWC = false;
					  }
					  if (debug) System.err.println("    => foundOnAck="+foundOnAck+" foundOnTtl="+foundOnTtl+" foundOnWC="+foundOnWC);
					  if (foundOnAck || foundOnTtl || foundOnWC) {
						  if (foundOnAck) {
							  String directory = null;
							  String descr = "";
							  boolean skip=false;
							  // The on-acknowledge value gives the directory: a plain path is used
							  // directly; a "class=" value is split on ';' and the parts after the
							  // first are searched for "backup=" (or "outputdir=" for the
							  // AttachmentMailProcessed class), the last match winning. For
							  // example "class=a.B;backup=/data/bk" gives "/data/bk". Null or
							  // "discard" gives no directory.
							  if (destination[i].getOnAcknowledge() != null && !"discard".equals(destination[i].getOnAcknowledge())) {
								  if (!destination[i].getOnAcknowledge().startsWith("class=")) {
									  directory = destination[i].getOnAcknowledge();
									  descr = " (on-acknowledge backup path)";
								  }
								  else {
									  String backupdir = "backup=";
									  if (destination[i].getOnAcknowledge().startsWith("class=zenvizo.jms.AttachmentMailProcessed")) backupdir = "outputdir=";
									  String [] tab = StringUtility.toArray(destination[i].getOnAcknowledge(),";");
									  for (int ii=1;ii<tab.length;ii++) {
										  if (tab[ii].startsWith(backupdir)) {
											  directory = tab[ii].substring(backupdir.length());
											  descr = " (on-acknowledge backup class path)";
										  }
									  }
								  }
							  }
							  // Without a directory no cleanup trigger can exist, so an existing
							  // one is removed and creation is skipped.
							  if (StringUtility.isEmpty(directory)) {
								  if (te != null) {
									  if (! checkOnly) {
										  cfg.changeTrigger(te.getName(),3,te);
										  if (trgMap != null) trgMap.put(te,"remove");
									  }
									  doupd = true;
							    	  if (debug) System.err.println("    => "+destination[i].getName()+" : no directory defined - on-ack-trigger entry removed");
								  }
							      else if (debug) System.err.println("    => "+destination[i].getName()+" : no directory defined - on-ack-trigger entry creation aborted");
								  skip=true;
							  }
							  if (!skip) {
								  // A missing trigger is created as a cron trigger; an existing
								  // cron trigger gets the new cron expression, and an existing
								  // trigger of another type keeps its schedule but still gets the
								  // new data map.
								  int op = (te == null ? 1:2);
								  if (te == null) {
									  te = new CronTriggerEntry(triggerName,processName,"ZipJob","DEFAULT",destination[i].getTriggerCronExpr());
									  te.setDescription("JeeFS cleanup for "+destination[i].getName()+" port"+descr);
								  }
								  else if (te instanceof CronTriggerEntry) ((CronTriggerEntry)te).setCronExpression(destination[i].getTriggerCronExpr());
								  ArrayList<ConfigProperty> cp = new ArrayList<ConfigProperty>();
								  // The action only has to contain "delete". olderThan is in
								  // milliseconds: 1000l makes the product long, so 7 days gives
								  // 604800000 without int overflow.
								  if (destination[i].getTriggerAction().indexOf("delete") != -1) cp.add(createConfigProperty("delete",new Boolean(true)));
								  cp.add(createConfigProperty("olderThan",new Long(1000l*86400*destination[i].getTriggerNumberOfDays())));
								  if (!StringUtility.isEmpty(destination[i].getTriggerFileFilter())) cp.add(createConfigProperty("fileFilter",destination[i].getTriggerFileFilter()));
								  cp.add(createConfigProperty("directory",directory));
								  if (!StringUtility.isEmpty(destination[i].getTriggerZipPath())) {
									  // The zip path, after system-property expansion, is split
									  // into zipDir and zipFile, and each %p in the file name is
									  // replaced by the process name, e.g. "/arch/%p.zip" for
									  // process "orders" gives zipDir "/arch" and zipFile
									  // "orders.zip". numberOfZipKept is added only for a positive
									  // count.
									  File f=new File(StringUtility.parseSystemProperty(destination[i].getTriggerZipPath()));
									  if (f.getParent() != null) cp.add(createConfigProperty("zipDir",f.getParent()));
									  String name=f.getName();
									  int x;
									  // replace %p by process name
									  while ((x=name.indexOf("%p")) != -1) name = name.substring(0, x)+processName+name.substring(x+2);
									  cp.add(createConfigProperty("zipFile",name));
									  if (destination[i].getTriggerNumberOfBackups() > 0) cp.add(createConfigProperty("numberOfZipKept",new Integer(destination[i].getTriggerNumberOfBackups())));
								  }
								  // The data map is replaced as a whole, so properties no longer
								  // configured disappear from an existing trigger.
								  te.setDataMap(cp.toArray(new ConfigProperty[cp.size()]));
								  if (!checkOnly) cfg.changeTrigger(te.getName(),op,te);
								  // Unlike the removal branches, this records the change in trgMap
								  // even when checkOnly is set.
								  if (trgMap != null) trgMap.put(te,(op == 1 ? "add" : "modify"));
						    	  if (debug) System.err.println("    => on-ack-trigger entry "+te.getName()+"."+te.getGroup()+" "+(op == 1 ? "added":"modified"));
						    	  doupd = true;
							  }
						  }
						  if (foundOnTtl) {
							  String directory = null;
							  String descr = "";
							  boolean skip=false;
							  // A TTL directory exists only for output-only queues: from
							  // on-expiration by the same path or class rules as on-acknowledge,
							  // or, when on-expiration is null or "discard", the queue's own path.
							  // For other queues an existing TTL trigger is removed.
							  if (destination[i].getOutputOnly()) {
								  if (destination[i].getOnExpiration() != null && !"discard".equals(destination[i].getOnExpiration())) {
									  if (!destination[i].getOnExpiration().startsWith("class=")) {
										  directory = destination[i].getOnExpiration();
										  descr = " (on-expiration backup path)";
									  }
									  else {
										  String backupdir = "backup=";
										  if (destination[i].getOnExpiration().startsWith("class=zenvizo.jms.AttachmentMailProcessed")) backupdir = "outputdir=";
										  String [] tab = StringUtility.toArray(destination[i].getOnExpiration(),";");
										  for (int ii=1;ii<tab.length;ii++) {
											  if (tab[ii].startsWith(backupdir)) {
												  directory = tab[ii].substring(backupdir.length());
												  descr = " (on-expiration backup class path)";
											  }
										  }
									  }
								  }
								  else {
									  directory = destination[i].getPath();
									  descr = " (output-only path)";
								  }
							  }
							  if (StringUtility.isEmpty(directory)) {
								  if (tettl != null) {
									  if (! checkOnly) {
										  cfg.changeTrigger(tettl.getName(),3,tettl);
										  if (trgMap != null) trgMap.put(tettl,"remove");
									  }
									  doupd = true;
							    	  if (debug) System.err.println("    => "+destination[i].getName()+" : no directory defined - ttl-trigger entry removed");
								  }
							      else if (debug) System.err.println("    => "+destination[i].getName()+" : no directory defined - ttl-trigger entry creation aborted");
								  skip=true;
							  }
							  if (!skip) {
								  int op = (tettl == null ? 1:2);
								  if (tettl == null) {
									  // The TTL trigger uses its own cron expression, day count,
									  // filter, zip path and backup count from the queue's TTL
									  // settings.
									  tettl = new CronTriggerEntry(triggerName+"TTL",processName,"ZipJob","DEFAULT",destination[i].getTriggerCronExprTTL());
									  tettl.setDescription("JeeFS cleanup for "+destination[i].getName()+" TTL port"+descr);
								  }
								  else if (tettl instanceof CronTriggerEntry) ((CronTriggerEntry)tettl).setCronExpression(destination[i].getTriggerCronExprTTL());
								  ArrayList<ConfigProperty> cp = new ArrayList<ConfigProperty>();
								  if (destination[i].getTriggerActionTTL().indexOf("delete") != -1) cp.add(createConfigProperty("delete",new Boolean(true)));
								  cp.add(createConfigProperty("olderThan",new Long(1000l*86400*destination[i].getTriggerNumberOfDaysTTL())));
								  if (!StringUtility.isEmpty(destination[i].getTriggerFileFilterTTL())) cp.add(createConfigProperty("fileFilter",destination[i].getTriggerFileFilterTTL()));
								  cp.add(createConfigProperty("directory",directory));
								  if (!StringUtility.isEmpty(destination[i].getTriggerZipPathTTL())) {
									  File f=new File(StringUtility.parseSystemProperty(destination[i].getTriggerZipPathTTL()));
									  if (f.getParent() != null) cp.add(createConfigProperty("zipDir",f.getParent()));
									  String name=f.getName();
									  int x;
									  // replace %p by process name
									  while ((x=name.indexOf("%p")) != -1) name = name.substring(0, x)+processName+name.substring(x+2);
									  cp.add(createConfigProperty("zipFile",name));
									  if (destination[i].getTriggerNumberOfBackupsTTL() > 0) cp.add(createConfigProperty("numberOfZipKept",new Integer(destination[i].getTriggerNumberOfBackupsTTL())));
								  }
								  tettl.setDataMap(cp.toArray(new ConfigProperty[cp.size()]));
								  if (!checkOnly) cfg.changeTrigger(tettl.getName(),op,tettl);
								  if (trgMap != null) trgMap.put(tettl,(op == 1 ? "add" : "modify"));
						    	  if (debug) System.err.println("    => ttl-trigger entry "+tettl.getName()+"."+tettl.getGroup()+" "+(op == 1 ? "added":"modified"));
								  doupd = true;
							  }
						  }
						  if (foundOnWC) {
							  // For write-complete, the directory comes only from the
							  // backupDirectory property; without it the WC trigger is removed or
							  // not created.
							  String directory = ConfigProperty.getStringValue("backupDirectory",destination[i].getWriteComplete().getConfigProperty()); // required
							  String descr = " (on-write-complete)";
							  boolean skip=false;
							  if (StringUtility.isEmpty(directory)) {
								  if (tewc != null) {
									  if (! checkOnly) {
										  cfg.changeTrigger(tewc.getName(),3,tewc);
										  if (trgMap != null) trgMap.put(tewc,"remove");
									  }
									  doupd = true;
							    	  if (debug) System.err.println("    => "+destination[i].getName()+" : no write-complete directory defined - write-complete-trigger entry removed");
								  }
							      else if (debug) System.err.println("    => "+destination[i].getName()+" : no directory defined - write-complete-trigger entry creation aborted");
								  skip=true;
							  }
							  if (!skip) {
								  String triggerCronExpr = ConfigProperty.getStringValue("triggerCronExpr",destination[i].getWriteComplete().getConfigProperty());
								  // Without a configured expression the trigger fires daily at
								  // 23:00:00 (Quartz order is seconds, minutes, hours).
								  if (StringUtility.isEmpty(triggerCronExpr)) triggerCronExpr = "0 0 23 * * ? ";
								  int op = (tewc == null ? 1:2);
								  if (tewc == null) {
									  tewc = new CronTriggerEntry(triggerName+"WC",processName,"ZipJob","DEFAULT",triggerCronExpr);
									  tewc.setDescription("JeeFS cleanup for "+destination[i].getName()+" write-complete port"+descr);
								  }
								  else if (tewc instanceof CronTriggerEntry) ((CronTriggerEntry)tewc).setCronExpression(triggerCronExpr);
								  ArrayList<ConfigProperty> cp = new ArrayList<ConfigProperty>();
								  // Read, Parse & Assign write-complete properties
								  String triggerAction = ConfigProperty.getStringValue("triggerAction",destination[i].getWriteComplete().getConfigProperty());
								  // Missing or unparsable values keep the defaults of 1 day and 0
								  // backups, since Integer.parseInt throws on null or bad text and
								  // the exception is ignored.
								  int triggerNumberOfDays = 1;
								  try { triggerNumberOfDays = Integer.parseInt(ConfigProperty.getStringValue("triggerNumberOfDays",destination[i].getWriteComplete().getConfigProperty())); } catch (Exception ignore) {}
								  int triggerNumberOfBackups = 0;
								  try { triggerNumberOfBackups = Integer.parseInt(ConfigProperty.getStringValue("triggerNumberOfBackups",destination[i].getWriteComplete().getConfigProperty())); } catch (Exception ignore) {}
								  String triggerZipPath = ConfigProperty.getStringValue("triggerZipPath",destination[i].getWriteComplete().getConfigProperty());
								  String triggerFileFilter = ConfigProperty.getStringValue("triggerFileFilter",destination[i].getWriteComplete().getConfigProperty());
								  // triggerAction is non-empty here, since foundOnWC stays true
								  // only when that property was found.
								  if (triggerAction.indexOf("delete") != -1) cp.add(createConfigProperty("delete",new Boolean(true)));
								  cp.add(createConfigProperty("olderThan",new Long(1000l*86400*triggerNumberOfDays)));
								  if (!StringUtility.isEmpty(triggerFileFilter)) cp.add(createConfigProperty("fileFilter",triggerFileFilter));
								  cp.add(createConfigProperty("directory",directory));
								  if (!StringUtility.isEmpty(triggerZipPath)) {
									  File f=new File(StringUtility.parseSystemProperty(triggerZipPath));
									  if (f.getParent() != null) cp.add(createConfigProperty("zipDir",f.getParent()));
									  String name=f.getName();
									  int x;
									  // replace %p by process name
									  while ((x=name.indexOf("%p")) != -1) name = name.substring(0, x)+processName+name.substring(x+2);
									  cp.add(createConfigProperty("zipFile",name));
									  if (triggerNumberOfBackups > 0) cp.add(createConfigProperty("numberOfZipKept",new Integer(triggerNumberOfBackups)));
								  }
								  tewc.setDataMap(cp.toArray(new ConfigProperty[cp.size()]));
								  if (!checkOnly) cfg.changeTrigger(tewc.getName(),op,tewc);
								  if (trgMap != null) trgMap.put(tewc,(op == 1 ? "add" : "modify"));
						    	  if (debug) System.err.println("    => write-complete-trigger entry "+tewc.getName()+"."+tewc.getGroup()+" "+(op == 1 ? "added":"modified"));
						    	  doupd = true;
							  }
						  }
					  } // foundOnAck || foundOnTtl || foundOnWC
				  } // destination[i].getName().startsWith(processName)
			  } // for loop
		  } // destination != null
	  } // what != remove
	  return doupd;
  }
  
  // Variant for a message-driven component: a single trigger named after its JNDI name plus "MD"
  // in the process group, configured from activation config properties. Both triggerAction and
  // backupDir are required, otherwise an existing trigger is removed. Unlike the queue variant, a
  // zip file is configured only when the action contains "zip".
  public static boolean manageTrigger(String what,String processName,String customerDomain,QuartzServerConfig cfg,RtMessageDriven messageDriven,boolean checkOnly, boolean debug,Map<TriggerEntry,String> trgMap) throws Exception {
	  if (debug) System.err.println("==> DeployTool.manageTrigger("+what+","+processName+","+customerDomain+")");
		
      int us = processName.lastIndexOf('_'); // strip the suffix after the last '_'
      if (us > 0) processName = processName.substring(0, us);
      if (!StringUtility.isEmpty(customerDomain)) processName = customerDomain + "/" +processName;
      boolean doupd = false;
	  if ("remove".equals(what)) {
		  TriggerEntry [] te = cfg.getTrigger(processName);
		  if (te != null) {
			  for (int i=0;i<te.length;i++) {
				  if (! checkOnly) cfg.changeTrigger(te[i].getName(),3,te[i]);
				  if (debug) System.err.println("    => trigger entry "+te[i].getName()+"."+processName+" removed");
				  doupd = true;
			  }
			  TriggerGroupEntry tge = cfg.getTriggerGroup(processName);
			  if (tge != null) if (!checkOnly) cfg.changeTriggerGroup(tge.getName(),3,tge);
		  }
	  }
	  else {
		  if (messageDriven != null) {
			  TriggerGroupEntry tge = cfg.getTriggerGroup(processName);
			  if (tge == null) {
				  tge = new TriggerGroupEntry();
				  tge.setName(processName);
				  tge.setDescription("Triggers of process "+processName);
				  if (!checkOnly) cfg.changeTriggerGroup(tge.getName(),1,tge);
			  }
			  // Example: JNDI name "tcpIn" gives trigger "tcpInMD" in the group of the normalized
			  // process name.
			  String triggerName = messageDriven.getJndiName()+"MD";
			  TriggerEntry te = cfg.getTrigger(triggerName,processName);
		      // activation conf props value
		      ActivationConfigProperty [] acp = messageDriven.getActivationConfigProperty();
		      String backupDir = null;
		      String triggerAction = null;
		      String triggerCronExpr = null;
		      String triggerZipPath = null;
		      String triggerFileFilter = null;
		      int triggerNumberOfDays = 1;
		      int triggerNumberOfBackups = 0;
		      // Without activation properties all values stay null, so the removal branch below is
		      // taken and the default cron expression is never needed.
		      if (acp != null) {
		    	  backupDir=(String)ActivationConfigProperty.getValue("backupDir",acp);
			      triggerAction=(String)ActivationConfigProperty.getValue("triggerAction",acp);
			      triggerCronExpr=(String)ActivationConfigProperty.getValue("triggerCronExpr",acp);
				  if (StringUtility.isEmpty(triggerCronExpr)) triggerCronExpr = "0 0 23 * * ? ";
			      triggerZipPath=(String)ActivationConfigProperty.getValue("triggerZipPath",acp);
			      triggerFileFilter=(String)ActivationConfigProperty.getValue("triggerFileFilter",acp);
			      try { triggerNumberOfDays = Integer.parseInt((String)ActivationConfigProperty.getValue("triggerNumberOfDays",acp)); } catch (Exception ignore) {}
			      try { triggerNumberOfBackups = Integer.parseInt((String)ActivationConfigProperty.getValue("triggerNumberOfBackups",acp)); } catch (Exception ignore) {}
		      }
			  // manage trigger entry (as for JeeFS ports, none without a backup directory)
			  if (StringUtility.isEmpty(triggerAction) || StringUtility.isEmpty(backupDir)) {
				  if (te != null) {
					  if (! checkOnly) {
						  cfg.changeTrigger(te.getName(),3,te);
						  if (trgMap != null) trgMap.put(te,"remove");
					  }
					  doupd = true;
			    	  if (debug) System.err.println("    => "+messageDriven.getJndiName()+" : no trigger action or backup directory defined - rtmd-trigger entry removed");
				  }
			      else if (debug) System.err.println("    => "+messageDriven.getJndiName()+" : no trigger action or backup directory defined - rtmd-trigger entry creation aborted");
			  }
			  else {
				  int op = (te == null ? 1:2);
				  if (te == null) {
					  te = new CronTriggerEntry(triggerName,processName,"ZipJob","DEFAULT",triggerCronExpr);
					  te.setDescription("Rt-Message-Driven cleanup for "+messageDriven.getJndiName()+" backup input-port");
				  }
				  else if (te instanceof CronTriggerEntry) ((CronTriggerEntry)te).setCronExpression(triggerCronExpr);
				  ArrayList<ConfigProperty> cp = new ArrayList<ConfigProperty>();
				  if (triggerAction.indexOf("delete") != -1) cp.add(createConfigProperty("delete",new Boolean(true)));
				  cp.add(createConfigProperty("olderThan",new Long(1000l*86400*triggerNumberOfDays)));
				  if (!StringUtility.isEmpty(triggerFileFilter)) cp.add(createConfigProperty("fileFilter",triggerFileFilter));
				  cp.add(createConfigProperty("directory",backupDir));
			      if (triggerAction.indexOf("zip") != -1 && !StringUtility.isEmpty(triggerZipPath)) {
			    	  File f=new File(StringUtility.parseSystemProperty(triggerZipPath));
					  if (f.getParent() != null) cp.add(createConfigProperty("zipDir",f.getParent()));
					  String name=f.getName();
					  int x;
					  // replace %p by process name
					  while ((x=name.indexOf("%p")) != -1) name = name.substring(0, x)+processName+name.substring(x+2);
					  cp.add(createConfigProperty("zipFile",name));
					  if (triggerNumberOfBackups > 0) cp.add(createConfigProperty("numberOfZipKept",new Integer(triggerNumberOfBackups)));
			      }
				  te.setDataMap(cp.toArray(new ConfigProperty[cp.size()]));
				  if (!checkOnly) cfg.changeTrigger(te.getName(),op,te);
				  if (trgMap != null) trgMap.put(te,(op == 1 ? "add" : "modify"));
		    	  if (debug) System.err.println("    => input-backup-trigger entry "+te.getName()+"."+te.getGroup()+" "+(op == 1 ? "added":"modified"));
		    	  doupd = true;
			  }
		  }
	  }
	  	  
	  return doupd;
  }
  
  // The recorded type is the runtime class name of the value, e.g. java.lang.Long for olderThan,
  // so value must be non-null.
  private static ConfigProperty createConfigProperty(String name,Object value) {
  	ConfigProperty cp = new ConfigProperty();
  	cp.setConfigPropertyName(name);
  	cp.setConfigPropertyType(value.getClass().getName());
  	cp.setConfigPropertyValue(value);
  	return cp;		  
  }
  
  // Executes one request from the fields, connecting first if needed. Special targets (21, 22, 24)
  // and named CEP requests return early; for archive targets a DeployedObject is built with
  // derived type, name, path and archive defaults; then a switch on target performs the get, put,
  // update, remove or list operation.
  public void process() throws Exception {
      
	    if (deployment == null) connect();

		if (debug) {
			System.err.println("DeployTool.process()");
			System.err.println("-> target="+target);
			System.err.println("-> operation="+operation);
			System.err.println("-> name=["+name+"]");
			System.err.println("-> path=["+path+"]");
			System.err.println("-> customer-domain=["+getRealCustomerDomain()+"]");
			System.err.println("-> archive=["+archive+"]");
		}
		// execute 'command'
      	if (target == 21) {
      		Object obj=command(null,name);
      		System.err.println("return : "+obj);
      		return;
      	}
      	if (target == 22) {
      		CustomerDomain obj=getCustomerDomainConfig();
      		System.err.println("return : "+obj.toXml());
      		return;
      	}
      	if (target == 24) {
      		System.err.println("return : "+setParameter(name,parameter));
      		return;
      	}
		// For CEP, operation 4 lists configurations and the get, remove and put forms below expect
		// -n as "kind:object", split at the first ':', e.g. "a:b:c" gives kind "a" and object
		// "b:c"; a ':' at index 0 does not match.
		if (target == 20 && operation == 4) {
			String [] list = listCepConfigAsString(true);
			for (int i=0;i<list.length;i++) System.out.println(list[i]);
			return;
		}
		if (target == 20 && operation == 0 && name != null && name.indexOf(':') > 0) {
			int sep=name.indexOf(':');
			String what = name.substring(0,sep);
			String oname = name.substring(sep+1);
			String xml=getCepObjectAsString(what,oname);
			System.out.println(xml);
			return;
		}
		if (target == 20 && operation == 3 && name != null && name.indexOf(':') > 0) {
			int sep=name.indexOf(':');
			String what = name.substring(0,sep);
			String oname = name.substring(sep+1);
			deleteCepObject(what,oname);
			return;
		}
		// The put form also needs -f; forceDeploy is passed as the checkLastModified argument.
		if (target == 20 && operation == 1 && name != null && name.indexOf(':') > 0 && fileName != null) {
			int sep=name.indexOf(':');
			String what = name.substring(0,sep);
			String oname = name.substring(sep+1);
			String xml = FileContent.getContentAsString(fileName);
			setCepObjectAsString(what, oname, forceDeploy, xml);
			return;
		}
	    if (target == 7 || target == 15 || target == 8 || target == 9 || target == 10 || target == 11 || target == 12 || target == 18 || target == 20 || target == 13) {
	    	deployedObject = new DeployedObject();
	    	deployedObject.setCustomerDomain(getCustomerDomain());
		    if (archive != null) {
	    		File arc=new File(archive);
	    		String s = arc.getName();
			    int pos;
			    // The archive's file name without its last extension becomes the default name,
			    // e.g. "/tmp/app.v2.ear" gives "app.v2"; a name whose only dot is at index 0 is
			    // kept whole.
			    if ((pos = s.lastIndexOf(".")) > 0) s = s.substring(0, pos);
			    deployedObject.setName(s);
		    	if (target == 7 || target == 15) {
	    			try {
	    				// An application archive can supply its real name and path from
	    				// META-INF/zenvizo-ea.xml. The path is the first EJB jar's name up to its
	    				// last '/'. Failures are printed and the file-based name is kept.
	    				byte [] content = JarUtility.getContent(arc,"META-INF/zenvizo-ea.xml");
	    				String xml = new String(content);
	        			ZenvizoEa jea = (ZenvizoEa)new XMLJava().convert(xml,new ZenvizoEa());
	        			EnterpriseApplication ea = jea.getEnterpriseApplication()[0];
	            		deployedObject.setName(ea.getApplicationName());
	            		String n = ea.getRtEjbJar()[0].getName();
	            		int slash = n.lastIndexOf('/');
	            		if (slash != -1) n = n.substring(0, slash);
	            		deployedObject.setPath(n);	        			
				    }
	    			catch (Exception ignore) {
	    			    ignore.printStackTrace();
	    			}
		    	} // 7 or 15
		    	else if (target == 8) {
	    			deployedObject.setPath("connectors/"+s);
		    	} // 8
		    	else if (target == 9) {
	    			deployedObject.setPath("websvcs-res/"+s);
		    	} // 9
		    	else if (target == 10) {
	    			deployedObject.setPath(s);
		    	} // 10
		    	else if (target == 11) {
	    			deployedObject.setPath(s);
		    	} // 11
		    	else if (target == 12) {
	    			deployedObject.setPath(s);
		    	} // 12
		    	else if (target == 13) {
	    			deployedObject.setPath(s);
		    	} // 13
		    } 
	    	
	    	// CEP defaults to the name "cep-config"; an explicit -n always overrides the
	    	// archive-derived name, and a name is required except for operation 4.
	    	if (target == 20 && deployedObject.getName() == null) deployedObject.setName("cep-config");
			if (name != null) deployedObject.setName(name);
			if (deployedObject.getName() == null && operation != 4) throw new IllegalArgumentException("No name defined for DeployedObject");
			
			if (target == 7 || target == 15) {
	    		deployedObject.setType("application");
		        // Default application path is "apps/<name>", or "apps/<domain> <name>" with a
		        // space when a non-default customer domain is set.
		        if (deployedObject.getPath() == null) {
		        	deployedObject.setPath("apps/"+deployedObject.getName());
		        	String cd = getCustomerDomain();
		        	if (cd != null) deployedObject.setPath("apps/"+cd+" "+deployedObject.getName());
		        }
		        // Without -a, the archive name comes from the path: "file:" and then "apps/"
		        // prefixes are removed and ".ear" appended, e.g. "apps/shop" gives "shop.ear".
		        if (archive == null) {
		        	String p = path;
	    		    if (p == null) p = deployedObject.getPath();
		        	if (p.startsWith("file:")) p = p.substring("file:".length());
		        	if (p.startsWith("apps/")) p = p.substring("apps/".length());
	        		archive = p + ".ear";
		        }
			}
			else if (target == 8) {
	    		// The resource adapter path is always reset to connectors/<name>, replacing any
	    		// path derived from the archive; the default archive is <name>.rar.
	    		deployedObject.setType("resourceAdapter");
		        deployedObject.setPath("connectors/"+deployedObject.getName());
	    		if (archive == null) archive = deployedObject.getName() + ".rar";
			} // 8
			else if (target == 9) {
	    		deployedObject.setType("webservice");
		        deployedObject.setPath("websvcs-res/"+deployedObject.getName());
	    		if (archive == null) archive = deployedObject.getName() + ".jar";
			} // 9
			else if (target == 10) {
	    		// Library-style targets use the name as path, and the default archive is the name
	    		// with ".jar" appended only if missing, e.g. "util" gives "util.jar".
	    		deployedObject.setType("library");
		        if (deployedObject.getName() != null) deployedObject.setPath(deployedObject.getName());
		        if (archive == null) {
		        	archive = deployedObject.getName();
		        	if (archive != null && !archive.endsWith(".jar")) archive+=".jar";
		        }
			} // 10
			else if (target == 12) {
	    		deployedObject.setType("slibrary");
		        if (deployedObject.getName() != null) deployedObject.setPath(deployedObject.getName());
		        if (archive == null) {
		        	archive = deployedObject.getName();
		        	if (archive != null && !archive.endsWith(".jar")) archive+=".jar";
		        }
			} // 12
			else if (target == 11) {
	    		deployedObject.setType("classes");
		        if (deployedObject.getName() != null) deployedObject.setPath(deployedObject.getName());
		        if (archive == null) {
		        	archive = deployedObject.getName();
		        	if (archive != null && !archive.endsWith(".jar")) archive+=".jar";
		        }
			} // 11
			else if (target == 13) {
	    		deployedObject.setType("sclasses");
		        if (deployedObject.getName() != null) deployedObject.setPath(deployedObject.getName());
		        if (archive == null) {
		        	archive = deployedObject.getName();
		        	if (archive != null && !archive.endsWith(".jar")) archive+=".jar";
		        }
			} // 13
			else if (target == 18) {
				// text-properties defaults work like libraries but with a ".zip" extension.
				deployedObject.setType("text-properties");
				if (deployedObject.getName() != null) deployedObject.setPath(deployedObject.getName());
		        if (archive == null) {
		        	archive = deployedObject.getName();
		        	if (archive != null && !archive.endsWith(".zip")) archive+=".zip";
		        }
			} // 18
			else if (target == 19) {
				deployedObject.setType("external-config");
			} // 19
			else if (target == 20) {
				deployedObject.setType("cep-config");
			} // 20
	    }
	    // -path is applied last, so it overrides every derived path.
	    if (path != null) deployedObject.setPath(path);
	    if (debug) System.err.println("deployedObject = '"+deployedObject+"'");
		
		if (operation == -1) throw new IllegalArgumentException("operation not supported");
		
		switch (target) {
		 case -1: throw new IllegalArgumentException("target not supported");
		 case 0:
			if (operation == 1) { // put
				// Put reads the object from -f, so fileName must be set; get writes to -f when
				// given, otherwise prints the XML to standard output. The configuration targets
				// below follow the same pattern.
				ZenvizoServer conf = (ZenvizoServer)FileUtility.ReadFromXml(new File(fileName));
				setZenvizoServer(conf);
			}
			else if (operation == 0) { // get
				ZenvizoServer conf = getZenvizoServer();
				String xml = FileUtility.ToXml(conf);
				if (fileName != null) FileUtility.WriteFile(new File(fileName), xml);
				else System.out.println(xml);
			}
			else throw new UnsupportedOperationException();
			break;
		 case 1: 
			if (operation == 1) { // put
				Principals conf = (Principals)FileUtility.ReadFromXml(new File(fileName));
				// Without -n the whole principals configuration is replaced and the returned long
				// is printed; with -n only that named set is replaced and the returned string is
				// printed.
				if (name == null) { 
					long t = setPrincipals(conf);
					System.out.println(t);
				}
				else {
					String md5=setPrincipals(name,conf);
					System.out.println(md5);
				}
			}
			else if (operation == 0) { // get
				Principals principal;
				if (name == null) principal = getPrincipals();
				else principal = getPrincipals(name);
				String xml = FileUtility.ToXml(principal);
				if (fileName != null) FileUtility.WriteFile(new File(fileName), xml);
				else System.out.println(xml);
			}
			else throw new UnsupportedOperationException();
			break; 
		 case 2: // read only
			if (operation == 0) {
				DeployedModules conf = getDeployedModules();
				String xml = FileUtility.ToXml(conf);
				if (fileName != null) FileUtility.WriteFile(new File(fileName), xml);
				else System.out.println(xml);
			}
			else throw new UnsupportedOperationException();
			break;
		 case 3:
			if (operation == 1) { // put
				Resources conf = (Resources)FileUtility.ReadFromXml(new File(fileName));
				setResources(conf);
			}
			else if (operation == 0) { // get
				Resources conf = getResources();
				String xml = FileUtility.ToXml(conf);
				if (fileName != null) FileUtility.WriteFile(new File(fileName), xml);
				else System.out.println(xml);
			}
			else throw new UnsupportedOperationException();
			break;
		 case 4:
				if (operation == 1) { // put
					// License and scheduler files are read into a supplied empty object of the
					// expected type.
					LicenseServerConfig conf = (LicenseServerConfig)FileUtility.ReadFromXml(new File(fileName),new LicenseServerConfig());
					setLicenseConfig(conf);
				}
				else if (operation == 0) { // get
					LicenseServerConfig conf = getLicenseConfig();
					String xml = FileUtility.ToXml(conf);
					if (fileName != null) FileUtility.WriteFile(new File(fileName), xml);
					else System.out.println(xml);
				}
				else throw new UnsupportedOperationException();
				break;
		 case 5: 
				if (operation == 1) { // put
					JmsServer conf = (JmsServer)FileUtility.ReadFromXml(new File(fileName));
					setJmsServer(conf);
				}
				else if (operation == 0) { // get
					JmsServer conf = getJmsServer();
					String xml = FileUtility.ToXml(conf);
					if (fileName != null) FileUtility.WriteFile(new File(fileName), xml);
					else System.out.println(xml);
				}
				else throw new UnsupportedOperationException();
				break;
		 case 6: 
				if (operation == 1) { // put
					QuartzServerConfig conf = (QuartzServerConfig)FileUtility.ReadFromXml(new File(fileName),new QuartzServerConfig());
					setQuartzServerConfig(conf);
				}
				else if (operation == 0) { // get
					QuartzServerConfig conf = getQuartzServerConfig();
					String xml = FileUtility.ToXml(conf);
					if (fileName != null) FileUtility.WriteFile(new File(fileName), xml);
					else System.out.println(xml);
				}
				else throw new UnsupportedOperationException();
				break;
		 case 7: 
		 case 15:
	  		// For applications (7) and processes (15), get downloads the archive, remove deletes
	  		// it, and other operation codes do nothing.
	  		switch (operation) {
				case 0:getDeployedObject(deployedObject,archive); 
						break;
				case 1: 
				case 2:
						String [] errors;
						if (operation == 1) errors = putDeployedObject(deployedObject,archive);
						else errors = updateDeployedObject(deployedObject,archive);
						// When the server reports errors and -F is not set, the user is asked to
						// confirm: only "y" or "Y" commits; any other answer, including end of
						// input, rolls back.
						if (errors != null && !forceDeploy) {
							System.out.println("Deployment errors :");
							for (int i=0;i<errors.length;i++) System.out.println("\t"+errors[i]);
							System.out.print("Do you want to proceed anyway (y/N) ? ");
							BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
							String line = stdin.readLine();
							if ("y".equalsIgnoreCase(line)) {
								// Processes are committed with "commitProcess" and applications
								// with "commit".
								if (target == 15) commitProcess(); else commitApplication();
							}
							else rollbackApplication();
						}
						else {
							if (target == 15) commitProcess(); else commitApplication();
						}
						break;
				case 3: deleteDeployedObject(deployedObject); 
						break;
				default:
			}
			break;
		 case 8: 
		 case 9:
		 case 10:
		 case 11 : 
		 case 12 :
		 case 13 :
		 case 20 : // cep config
			 // Operation 4 on library or classes targets becomes a plain listing via listLib;
			 // every other combination goes through the generic start, transfer and commit
			 // sequence with operationName[operation].
			 if ((target != 10 && target != 11 && target != 12 && target != 13) || operation != 4) {
	        	deployment.startCommand(deployedObject,operationName[operation]);
	        	byte [] buf = new byte[32768];        
		        switch (operation) {
				  case 0: // get
					  // CEP get without -a writes to CepConfig.zip in the current directory.
					  if (target == 20 && archive == null) archive = "CepConfig.zip";
					  FileOutputStream fos = new FileOutputStream(archive);
					  int n;
					  while ((n=deployment.available()) > 0) {
				         buf = deployment.read();
				         fos.write(buf, 0, n);
				         fos.flush();
				      }
				      fos.close();  
				      break;
		          case 1: 
				  case 2: // put || update
						  // Put and update upload the archive in chunks; other operations start
						  // and commit the command without transferring data.
						  FileInputStream fis = new FileInputStream(archive);
					      while ((n=fis.read(buf,0,32768)) > 0) deployment.write(buf, 0, n);
					      fis.close();
			    }
		        deployment.endCommand("commit"); 
			 }
			 else {
				 String [] list = null;
				 if (target == 10) list=listLibrary();
				 else if (target == 11) list=listClasses();
				 else if (target == 12) list=listSharedLibrary();
				 else if (target == 13) list=listSharedClasses();
				 for (int i=0;list != null && i<list.length;i++) System.out.println(list[i]);
			 }
			 break;
		 case 14: 
				if (operation == 1) { // put
					FailOverConfig conf = (FailOverConfig)FileUtility.ReadFromXml(new File(fileName));
					setFailOverConfig(conf);
				}
				else if (operation == 0) { // get
					FailOverConfig conf = getFailOverConfig();
					String xml = FileUtility.ToXml(conf);
					if (fileName != null) FileUtility.WriteFile(new File(fileName), xml);
					else System.out.println(xml);
				}
				else throw new UnsupportedOperationException();
				break;
		 // Put sends the file through setNonJeefsResources, while get reads the same resources as
		 // target 3.
		 case 16: // Non-Jeefs resources
				if (operation == 1) { // put
					Resources conf = (Resources)FileUtility.ReadFromXml(new File(fileName));
					setNonJeefsResources(conf);
				}
				else if (operation == 0) { // get
					Resources conf = getResources();
					String xml = FileUtility.ToXml(conf);
					if (fileName != null) FileUtility.WriteFile(new File(fileName), xml);
					else System.out.println(xml);
				}
				else throw new UnsupportedOperationException();
				break;
		 case 17: // global resources
				if (operation == 1) { // put
					Resources conf = (Resources)FileUtility.ReadFromXml(new File(fileName));
					setGlobalResources(conf);
				}
				else if (operation == 0) { // get
					Resources conf = getResources();
					String xml = FileUtility.ToXml(conf);
					if (fileName != null) FileUtility.WriteFile(new File(fileName), xml);
					else System.out.println(xml);
				}
				else if (operation == 3) { // remove
					Resources conf = (Resources)FileUtility.ReadFromXml(new File(fileName));
					removeGlobalResources(conf);					
				}
				else throw new UnsupportedOperationException();
				break;
		   case 18 : // text-properties
			   // text-properties always uses its own object named "text-properties.zip", not the
			   // deployedObject built above; with -F the last-modified time is sent as -1,
			   // otherwise the archive file's own timestamp.
			   DeployedObject dep = new DeployedObject();
			   dep.setCustomerDomain(getCustomerDomain());
			   dep.setType("text-properties");
			   dep.setName("text-properties.zip");
			   if (operation == 1) { // put
				   File ar = new File(archive);
				   if (forceDeploy) dep.setLastModified(-1l);
				   else dep.setLastModified(ar.lastModified());
				   putDeployedObject(dep,archive);
				   commitApplication();
			   }
			   else if (operation == 0) { // get
				   getDeployedObject(dep,archive);
			   }
			   else throw new UnsupportedOperationException();
			   break;
		   case 19 :
			   // Reloads the external configuration named by -n.
			   reloadExternal(name);
			   break;
		   default:
			   throw new UnsupportedOperationException();
		   }
   }

  // Options are read left to right; each value option consumes the next argument, and one given as
  // the last argument is ignored, as are unknown arguments. -o and -t match names exactly and
  // case-sensitively, first match winning; because the fields are not reset, an unknown name after
  // a valid one keeps the earlier value without an error.
  private void getOpt(String [] args) {
    
    for (int i=0;i<args.length;i++) {
      if ("-U".equals(args[i]) || "-url".equals(args[i])) {
        if (i < (args.length - 1)) {
          url = args[++i];
        }
      }
      else if ("-u".equals(args[i]) || "-user".equals(args[i])) {
        if (i < (args.length - 1)) {
          user = args[++i];
        }
      }
      else if ("-p".equals(args[i]) || "-password".equals(args[i])) {
        if (i < (args.length - 1)) {
          password = args[++i];
        }
      }
    else if ("-c".equals(args[i]) || "-customerDomain".equals(args[i])) {
        if (i < (args.length - 1)) {
        	customerDomain = args[++i];
        }
    }
    else if ("-o".equals(args[i])) {
        if (i < (args.length - 1)) {
          String s = args[++i];
          for (int j=0;j<operationName.length;j++) {
            if (s.equals(operationName[j])) {
              operation = j;
              break;
            }
          }
          if (operation == -1) throw new IllegalArgumentException(s+": unsupported operation");
        }
      }
    else if ("-t".equals(args[i])) {
        if (i < (args.length - 1)) {
          String s = args[++i];
          // "all" is matched ignoring case and leaves target unset; main then runs processAll.
          if ("all".equalsIgnoreCase(s)) {
        	  all = true;
          }
          else {
        	  for (int j=0;j<targetName.length;j++) {
                  if (s.equals(targetName[j])) {
                    target = j;
                    break;
                  }
        	  }
              if (target == -1) throw new IllegalArgumentException(s+": unsupported target");
          }
        }
      }
    else if ("-f".equals(args[i])) {
        if (i < (args.length - 1)) {
          fileName = args[++i];        
        }
      }
    else if ("-a".equals(args[i])) {
        if (i < (args.length - 1)) {
          archive = args[++i];        
        }
      }
    else if ("-n".equals(args[i])) {
        if (i < (args.length - 1)) {
          name = args[++i];        
        }
      }
    else if ("-x".equals(args[i])) {
        if (i < (args.length - 1)) {
          parameter = args[++i];        
        }
      }
    else if ("-path".equals(args[i])) {
        if (i < (args.length - 1)) {
          path = args[++i];        
        }
      }
    else if ("-T".equals(args[i])) {
      // -T snapshots the current values, so it must follow the options it captures; e.g. "-o X -t
      // Y -f a.xml -T -f b.xml -T" queues two entries differing only in fileName. name and
      // customerDomain are not captured.
      if (transaction == null) transaction = new ArrayList();
      Object [] o = new Object[5];
      o[0]=new Integer(operation);
      o[1]=new Integer(target);
      o[2]=fileName;
      o[3]=archive;
      o[4]=path;
      transaction.add(o);
    }
    else if ("-F".equals(args[i])) {
      forceDeploy = true;
    }
    else if ("-d".equals(args[i]) || "-debug".equals(args[i])) {
      debug = true;
    }
    }
  }
  
	// Opens the ACP session with the same user@domain and client-IP handling as RMI, but the probe
	// socket uses a 10-second connect timeout and its failures propagate. The stub class is loaded
	// by name, built with the URL through its String constructor, and its create() method yields
	// the session.
	void connectAcp(String url) throws Exception {
		TxContext ctx=new TxContext();
		String realUser = user;
		String cd = getCustomerDomain();
		if (cd != null) realUser = user + "@" + cd;
    	ctx.setUser(realUser);
    	ctx.setPassword(password);
		URLParser parsed=new URLParser(url);
		String ipaddr = null;
		InetAddress addr = InetAddress.getByName(parsed.getHost());
		InetSocketAddress iaddr = new InetSocketAddress(addr,parsed.getPort());
		Socket socket = new Socket();
		socket.connect(iaddr, 10000);
		ipaddr = socket.getLocalAddress().getHostAddress();
		socket.close();
		if (ipaddr == null) ipaddr = InetAddress.getLocalHost().getHostAddress();
		ctx.setIpAddress(ipaddr);
		
		// Loaded reflectively, so the stub must be on the runtime class path or Class.forName
		// throws ClassNotFoundException.
		Class homeClass = Class.forName("zenvizo.server.system.deploy.DeploymentHomeAcpStub");		
		
		Class [] ct = { String.class };
		Constructor constructor = homeClass.getDeclaredConstructor(ct);
		Object [] param = new Object[] { url };
		Object	home = constructor.newInstance(param);
		
		Method mt = homeClass.getDeclaredMethod("create",(Class[])null);
		
		System.err.println("trying to connect to URL ["+url+"] as user '"+TxContext.getUser()+"'");
		deployment = (Deployment)mt.invoke(home,(Object[])null);
		
		deployment.setCustomerDomain(getCustomerDomain());
	}

  
  // Wraps all queued -T entries in one server transaction: each snapshot is copied back into the
  // fields and processed in order, then the transaction is committed and the returned map printed
  // as key = value lines. An exception from any process() propagates before endTransaction is
  // reached.
  void processTransaction() throws Exception {
    
    String id = beginTransaction();
    for (int i=0;i<transaction.size();i++) {
      Object [] o = (Object [])transaction.get(i);
      operation=((Integer)o[0]).intValue();
      target=((Integer)o[1]).intValue();
      fileName=(String)o[2];
      archive=(String)o[3];
      path=(String)o[4];
      process();
    }
    Map map = endTransaction(id,"commit");
    Iterator it = map.keySet().iterator();
    while (it.hasNext()) {
        String key = (String)it.next();
        System.out.println(key+" = "+map.get(key));
    }
  }

  
  // Get writes each configuration to a fixed file name in the current directory, then reads back
  // the modules.xml just written and downloads every application (except the one at
  // zenvizo/server/system) as <name>.ear and every resource adapter as <name>.rar. Put uploads the
  // same files in one transaction, skipping read-only modules.xml, then sends each module as an
  // update.
  void processAll() throws Exception {
    
    if (debug) System.err.println("DeployTool.processAll()");
      
    if (operation == 0) { // get
    	fileName="server.xml";
    	target=0;
    	process();
    	fileName="principals.xml";
    	target=1;
    	process();
    	fileName="modules.xml";
    	target=2;
    	process();
    	fileName="resources.xml";
    	target=3;
    	process();
    	fileName="license.xml";
    	target=4;
    	process();
    	fileName="scheduler.xml";
    	target=6;
    	process();
    	fileName="jeefs.xml";
    	target=5;
    	process();
    	fileName="fail-over.xml";
    	target=14;
    	process();
		DeployedModules dm = (DeployedModules)FileUtility.ReadFromXml(new File("modules.xml"));
		for (int i=0; i<dm.getDeployedObject().length;i++) {
			DeployedObject dob = dm.getDeployedObject()[i];
			if ("application".equals(dob.getType()) && !"zenvizo/server/system".equals(dob.getPath())) {
	    		target=7;
				name=dob.getName();
	            archive=dob.getName()+".ear";
	            process();
			}
			else if ("resourceAdapter".equals(dob.getType())) {
	    		target=8;
				name=dob.getName();
	            archive=dob.getName()+".rar";
	            process();
			}
		}    	
    }
    else if (operation == 1) { // put
      String id = beginTransaction();
    	fileName="server.xml";
    	target=0;
    	process();
    	fileName="principals.xml";
    	target=1;
    	process();
    	fileName="resources.xml";
    	target=3;
    	process();
    	fileName="license.xml";
    	target=4;
    	process();
    	fileName="scheduler.xml";
    	target=6;
    	process();	
    	fileName="jeefs.xml";
    	target=5;
    	process();	
    	fileName="fail-over.xml";
    	target=14;
    	process();	
		DeployedModules dm = (DeployedModules)FileUtility.ReadFromXml(new File("modules.xml"));
		for (int i=0; i<dm.getDeployedObject().length;i++) {
			DeployedObject dob = dm.getDeployedObject()[i];
			try {
				if ("application".equals(dob.getType()) && !"zenvizo/server/system".equals(dob.getPath())) {
		    		target=7;
					name=dob.getName();
		            archive=dob.getName()+".ear";
		            operation=2;
		            process();
				}
				else if ("resourceAdapter".equals(dob.getType())) {
		    		target=8;
					name=dob.getName();
		            archive=dob.getName()+".rar";
		            operation=2;
		            process();
				}
			}
			catch (IllegalArgumentException ex) {
				operation=1;
				process();                
			}
		}    	
        Map map = endTransaction(id,"commit");
        Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
            String key = (String)it.next();
            System.out.println(key+" = "+map.get(key));
        }
    }
  }


	// Prints usage for no arguments or -?/--help. Construction errors propagate before the try
	// block, so nothing is connected yet; otherwise a single process, a transaction replay or
	// processAll runs, and disconnect is always attempted afterwards.
	public static void main(String [] args) throws Exception {
	    
		if (args.length == 0) {
	        printUsage();
	        return;
		}
	    
		for (int i=0;i<args.length;i++) {
			if ("-?".equals(args[i]) || "--help".equals(args[i])) {
	          printUsage();
	          return;
	        }
	    }
	    
		DeployTool dt = new DeployTool(args);
		try {
			dt.connect();
			if (dt.all) dt.processAll();
			else {
				if (dt.transaction == null) dt.process();
				else dt.processTransaction();
			}
		}
		catch (IllegalArgumentException e) {
			// An IllegalArgumentException with the message "no args" prints usage; any other is
			// printed as a one-line message.
			if (e.getMessage().equals("no args")) printUsage();
			else System.err.println(e.toString());
		}
	    catch(IllegalStateException ex) {
	    	ex.printStackTrace();
			System.err.println("Please re-synchronize: "+ex.getMessage());
		}
	    catch(Exception e) {
	    	e.printStackTrace();
		}
		finally {
        	try {
        		dt.disconnect();
        	}
        	catch (Exception e) {}
		}
		
	}
	
	public boolean isDebug() {
		return debug;
	}

	// Enables the stderr tracing in connect, process, command and processAll; the static
	// manageTrigger methods take their own debug flag.
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	  
}
