/*
 * Reads a config file of localPort:bindAddress:remoteHost:remotePort lines, builds one TcpProxy
 * per valid line, starts each on its own thread, then idles until stopServer clears the running
 * flag. reload stops every current proxy, rereads the file and starts a new set, and
 * getServerStatus lists them. The path may contain system-property references, which
 * StringUtility.parseSystemProperty expands. main runs the server on the calling thread, using the
 * first argument as the path.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import zenvizo.util.StringUtility;

public class TcpProxyServer extends Thread {
  private String configFile;
  private ArrayList proxies=new ArrayList();
  private boolean running;

  public TcpProxyServer() {

  }
  public String getConfigFile() {
    return configFile;
  }
  public void setConfigFile(String configFile) {
    this.configFile = configFile;
  }
  /**
   * The loop re-checks running at least every ten seconds, so run returns within about that time
   * after stopServer.
   */
  public void run() {
    readConfig();
    for(int i=0;i<proxies.size();i++) {
      ((TcpProxy)proxies.get(i)).start();
      System.err.println("TcpProxyServer: "+((TcpProxy)proxies.get(i)).getMessage());
    }
    running=true;
    while(running) {
      try {
        synchronized(this) {
          wait(10000);
        }
      } catch (Exception e) {
        // ignore
      }
    }
  }

  public String getMessage() {
    return "TcpProxyServer started "+proxies.size()+" TcpProxy";
  }

   /**
    * Arrêt du serveur
    */
  public void stopServer() {
    running=false;
    for(int i=0;i<proxies.size();i++) {
      ((TcpProxy)proxies.get(i)).stopServer();
    }
  }

   /**
    * @return reload,getServerStatus
    */
  public String getServerSupportedCommand() {
    return "reload,getServerStatus";
  }

   /**
    * Relit la config et relance les serveurs Proxys.
    * Peut utiliser les propriétés système (ZENVIZO_HOME...)
    */
  public void reload() {
    for(int i=0;i<proxies.size();i++) {
      ((TcpProxy)proxies.get(i)).stopServer();
    }
    // New TcpProxy objects are built from the file because a Thread can be started only once.
    proxies.clear();
    readConfig();
    for(int i=0;i<proxies.size();i++) {
      ((TcpProxy)proxies.get(i)).start();
      System.err.println("TcpProxyServer: "+((TcpProxy)proxies.get(i)).getMessage());
    }
  }
  public String getServerStatus() {
    StringBuilder sb=new StringBuilder();
    for(int i=0;i<proxies.size();i++) {
      sb.append("TcpProxy[").append(i).append("] : ").append(((TcpProxy)proxies.get(i)).toString()).append("\n");
    }
    return sb.toString();
  }

  private void readConfig() {
    try {
      // A file that cannot be opened or read is reported with a stack trace, and the list keeps
      // whatever was added so far.
      BufferedReader br=new BufferedReader(new FileReader(StringUtility.parseSystemProperty(configFile)));
      String line;
      while((line=br.readLine())!=null) {
        line=line.trim();
        if(line.startsWith("#")) continue;
        if(line.length()==0) continue;
        try {
          String[] t=StringUtility.toArray(line,":",true);
          TcpProxy p=new TcpProxy();
          p.setLocalPort(Integer.parseInt(t[0]));
          // An empty bind field leaves the address unset, which binds all interfaces; for example,
          // "5433::db:5432" listens on every interface.
          if(!StringUtility.isEmpty(t[1])) p.setBindAddress(t[1]);
          p.setRemoteHost(t[2]);
          p.setRemotePort(Integer.parseInt(t[3]));
          proxies.add(p);
        } catch (Exception e) {
          System.err.println("error processing line ["+line+"] : "+e.toString());
        }
      }
      br.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void main(String[] args) throws Exception {
    TcpProxyServer srv=new TcpProxyServer();
    srv.setConfigFile(args[0]);
    srv.run();
  }
}
