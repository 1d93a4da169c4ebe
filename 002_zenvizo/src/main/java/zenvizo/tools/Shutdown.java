/*
 * Command-line tool that asks a running server to stop through the javax.management.j2ee
 * Management bean, reached over RMI. The constructor reads conf/server.xml under the zenvizo.base
 * system property to find the RMI port and parses the options. When credentials are not given, it
 * takes them from the first member of the system group in conf/principals.xml. It then looks up
 * the management home, creates a Management bean and invokes stop on the server's J2EEServer
 * object name. main only constructs the class, so all the work happens in the constructor.
 */
package zenvizo.tools;

import java.io.EOFException;
import java.io.File;
import java.rmi.ConnectException;
import java.rmi.Naming;
import java.rmi.UnmarshalException;

import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;
import javax.management.j2ee.Management;
import javax.management.j2ee.ManagementHome;
import javax.rmi.PortableRemoteObject;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.RmiObjectRegistry;
import zenvizo.server.deploy.runtime.User;
import zenvizo.transaction.TxContext;
import zenvizo.util.Cipher;
import zenvizo.util.FileUtility;
import zenvizo.util.URLParser;

public class Shutdown {
  /**
   * States for getopts: ARG_OPTION expects a flag, and each other state expects the value for the
   * flag just read.
   */
  static final int ARG_OPTION = 0;
  static final int ARG_USR = 1;
  static final int ARG_PWD = 2;
  static final int ARG_URL = 3;
  static final int ARG_DOM = 4;
  static final int ARG_NAM = 5;
  String zenvizoBase;
  ZenvizoServer zenvizoServer;
  String url = null;
  String user = null;
  String password = null;
  String domain = null;
  String name = null;

  public Shutdown(String[] args) throws Exception {
    zenvizoBase = System.getProperty("zenvizo.base");
    if (zenvizoBase == null)
      throw new IllegalArgumentException("zenvizo.base not set!");

    StringBuffer sb = new StringBuffer(zenvizoBase);
    sb.append(File.separatorChar).append("conf");
    sb.append(File.separatorChar).append("server.xml");
    String path = sb.toString();

    zenvizoServer = new ZenvizoServer(path);
    sb = new StringBuffer("rmi://localhost:");
    RmiObjectRegistry registry = zenvizoServer.getRmiObjectRegistry();
    String portNumber = "1099"; // default value
    ConfigProperty[] cp = registry.getConfigProperty();
    // The first matching property wins. portNumber is used verbatim, while url has only its port
    // extracted; with neither, 1099 remains.
    for (int j=0; j<cp.length; j++) {
      String cpn = cp[j].getConfigPropertyName();
      if ("portNumber".equals(cpn)) {
        portNumber = (String)cp[j].getConfigPropertyValue();
        break;
      }
      if ("url".equals(cpn)) {
        URLParser url = new URLParser((String)cp[j].getConfigPropertyValue());
        portNumber = Integer.toString(url.getPort());
        break;
      }
    }
    sb.append(portNumber);
    url = sb.toString();
    getopts(args);
    url = url + "/mgmt/MEJB";
    System.out.println("Stopping Zenvizo server " + url);

    // Runs when either credential is missing and then overwrites both. On error the stack trace is
    // printed and the missing values stay null.
    if (user == null || password == null) {
      try {
        StringBuffer sb2 = new StringBuffer(zenvizoBase);
        sb2.append(File.separatorChar).append("conf");
        sb2.append(File.separatorChar).append("principals.xml");
        String path2 = sb2.toString();
        Principals principals = (Principals)FileUtility.ReadFromXml(new File(path2));
        String[] admin = principals.getGroup("system").getMember();
        User usr = principals.getUser(admin[0]);
        user = usr.getName();
        password = usr.getEncryptedPassword();
        // The encrypted password is preferred and decrypted; the plain one is used only when no
        // encrypted value exists.
        if (password != null)
          password = Cipher.decrypt("WL", password);
        else
          password = usr.getPassword();
      }
      catch (Exception ee) {
        ee.printStackTrace();
      }
    }

    try {
      TxContext ctx = new TxContext();
      ctx.setUser(user);
      ctx.setPassword(password);
      Object home = Naming.lookup(url);
      ManagementHome managementHome = (ManagementHome)PortableRemoteObject.narrow (home, ManagementHome.class);
      Management management = managementHome.create();
      // -d and -n override the domain and name from server.xml, producing a name such as
      // dom:j2eeType=J2EEServer,name=srv.
      if (domain != null)
        sb = new StringBuffer(domain);
      else
        sb = new StringBuffer(zenvizoServer.getDomainName());
      sb.append(":j2eeType=J2EEServer,name=");
      if (name != null)
        sb.append(name);
      else
        sb.append(zenvizoServer.getName());
      ObjectName on = new ObjectName(sb.toString());
      try {
        management.invoke(on, "stop", null, null);
      }
      catch (UnmarshalException ex)  {
        // A stopping server can drop the connection before replying. An unmarshal failure caused
        // by end of stream is therefore reported as success, and any other cause is rethrown.
        if (ex.detail instanceof EOFException)
          System.out.println("ok.");
        else
          throw ex;
      }
    }
    catch (InstanceNotFoundException ex) {
      // An unknown object name prints the message, and a refused connection means nothing answers
      // at the URL. Other exceptions propagate out of main.
      System.out.println(ex.getMessage());
    }
    catch (ConnectException ex) {
      System.out.println("Zenvizo server is not running.");
    }
  }

  /**
   * Alternates flag and value, checking only the second character, so "-user" acts like "-u". An
   * unknown flag or a value with no preceding flag throws IllegalArgumentException. A bare "-" or
   * an empty argument throws from charAt, and a trailing flag with no value is ignored.
   */
  void getopts(String[] args) {
    int next = ARG_OPTION;
    for (int i=0; i<args.length; i++) {
      switch (next) {
      case ARG_OPTION :
        if (args[i].charAt(0) == '-') {
          switch(args[i].charAt(1)) {
          case 'u' :
            next = ARG_USR;
            break;
          case 'p' :
            next = ARG_PWD;
            break;
          case 'U' :
            next = ARG_URL;
            break;
          case 'd' :
            next = ARG_DOM;
            break;
          case 'n' :
            next = ARG_NAM;
            break;
          default :
            throw new IllegalArgumentException(args[i]);
          }
        }
        else
          throw new IllegalArgumentException(args[i]);
        break;

      case ARG_USR :
        user = args[i];
        next = ARG_OPTION;
        break;
      case ARG_PWD :
        password = args[i];
        next = ARG_OPTION;
        break;
      case ARG_URL :
        url = args[i];
        next = ARG_OPTION;
        break;
      case ARG_DOM :
        domain = args[i];
        next = ARG_OPTION;
        break;
      case ARG_NAM :
        name = args[i];
        next = ARG_OPTION;
        break;
      }
    }
  }

  public static void main(String[] args) throws Exception {
    new Shutdown(args);
  }
}
