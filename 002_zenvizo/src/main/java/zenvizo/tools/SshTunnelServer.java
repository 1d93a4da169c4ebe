/*
 * Keeps a set of outbound SSH tunnels, described by an XML config file, connected and forwarding
 * ports, from a background thread. reloadServer parses the file into a SshTunnelServerConfig and
 * disconnects and drops tunnels whose names left the config. It then creates missing SshTunnel
 * objects keyed by name, connects enabled ones, disconnects disabled ones and adds each configured
 * TCP forwarding. run calls reloadServer once, then every ten seconds manageSessions reconnects
 * enabled tunnels whose session is absent or dropped, until stopServer clears serve and
 * disconnects every tunnel. The disableMgmt flag is raised during reload and management passes so
 * the loop skips manageSessions meanwhile.
 */
package zenvizo.tools;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Logger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import zenvizo.convert.XMLJava;
import zenvizo.server.deploy.runtime.User;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;

public class SshTunnelServer extends Thread {

   
    /**
     * Current parsed config; reloadServer replaces it only after comparing its tunnel names with
     * the newly parsed one.
     */
    SshTunnelServerConfig config;
    /**
     * Tunnels keyed by SshTunnelConfig name, added and removed only by reloadServer;
     * manageSessions walks this map, so a tunnel is reconnected only once a reload has put it
     * here.
     */
    transient HashMap<String, SshTunnel> tunnels = new HashMap<String, SshTunnel>();
    /**
     * Loop condition of run; once stopServer clears it, the loop exits after the current sleep, up
     * to ten seconds later.
     */
    transient boolean serve = true;
    String configFile;
    /**
     * Raised while reloadServer or manageSessions runs so the periodic pass skips management until
     * it is lowered again.
     */
    transient boolean disableMgmt;   

    public String getConfigFile() {
		return configFile;
	}

	public void setConfigFile(String configFile) {
		this.configFile= configFile;
	}
	
	public SshTunnelServerConfig getConfig() {
		return config;
	}

	public void setConfig(SshTunnelServerConfig config) {
		this.config = config;
	}
	
    /**
     * Reloads first so tunnels exist before the first management pass; exceptions from the sleep
     * or the pass are printed and the loop keeps going.
     */
    public void run() {
        reloadServer();
        System.err.println("/!\\ "+getMessage()+" /!\\");

        while (serve) {
            try {
                currentThread().sleep(10000);
                // serve is checked again because stopServer may have run during the sleep, and a
                // pass then would reconnect tunnels it just disconnected.
                if(serve && !disableMgmt) manageSessions();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        System.err.println("SshTunnelServer stopped");
    }

    /**
     * For each known tunnel, looks up its config by name and reconnects only when it is enabled
     * and its session is null or not connected; forwardings are not re-added here. Failures are
     * caught per key, so one bad tunnel does not stop the others.
     */
    private void manageSessions() {
        disableMgmt = true;
        SshTunnelConfig cfg;
        SshTunnel tunnel;
        Iterator<String> it =tunnels.keySet().iterator(); 
        while(it.hasNext() ){
            String key = it.next();
            try {
                cfg = getConfig(key);
                tunnel = tunnels.get(key);
                if(cfg.isEnabled()){
                    if((tunnel.getSession()==null)||!tunnel.getSession().isConnected()){
                        // A fresh SshLogger tags the library's log lines with this tunnel's name.
                        tunnel.connect(new SshLogger(key));   
                    }
                }
            } catch (JSchException e) {
                System.err.println("error while reloading SshTunnel '" + key + "' : " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        disableMgmt = false;
    }

    public String getMessage() {
        return "SshTunnelServer started using config '" + configFile + "'";
    }

    /**
     * serve is cleared before disconnecting; a failing disconnect is printed and the remaining
     * tunnels are still disconnected.
     */
    public void stopServer() {
        try {
            serve = false;
            for (SshTunnel tunnel : tunnels.values()) {
                try {
                    tunnel.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isReloadable() {
        return true;
    }

    /**
     * With an empty configFile the file step is skipped but the current config is still applied to
     * the tunnels; a read or parse failure is printed and the old config stays.
     */
    public void reloadServer() {
        disableMgmt = true;
        if(!StringUtility.isEmpty(configFile)){
            try {
	            File file=new File(StringUtility.parseSystemProperty(configFile));
	            String xml = FileContent.getContentAsString(file);
	            XMLJava x2j = new XMLJava();
	            SshTunnelServerConfig tmp =((SshTunnelServerConfig) x2j.convert( xml, (new SshTunnelServerConfig())));
				// A name present in the old config but absent from the new one has its tunnel
				// removed and disconnected; e.g. old {a,b} and new {b,c} drops a, keeps b's
				// existing tunnel, and c is created below.
				if(config != null && config.getSshTunnelConfig() != null){
				    for(int i=0;i<config.getSshTunnelConfig().length;i++){
				        boolean found=false;
				        for(int j=0;tmp.getSshTunnelConfig() != null && j<tmp.getSshTunnelConfig().length;j++){
				            if(tmp.getSshTunnelConfig()[j].getName().equals(config.getSshTunnelConfig()[i].getName())){
				                found=true;
				                break;
				            }
				        }
				        if(!found){
				            SshTunnel tunnel=tunnels.remove(config.getSshTunnelConfig()[i].getName());
				            tunnel.disconnect();
		                    System.err.println("ssh-tunnel '"+config.getSshTunnelConfig()[i].getName()+"' removed from SshTunnelServer");
				        }
				    }
				}
				// Set only after removal, so the loop below and later passes work on the new list.
				setConfig(tmp);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }        
            
        // No tunnels configured: management is re-enabled before returning.
        if(config == null || config.getSshTunnelConfig() == null) {
            disableMgmt = false;
            return;
        }
        for(int i=0;i<config.getSshTunnelConfig().length;i++){
            SshTunnel tunnel = tunnels.get(config.getSshTunnelConfig()[i].getName());
            // A name already in the map keeps its existing SshTunnel object; only new names get
            // one built from their config.
            if(tunnel == null) {
                tunnel = new SshTunnel(config.getSshTunnelConfig()[i]);
                tunnels.put(config.getSshTunnelConfig()[i].getName(),tunnel);
            }
            try {
                // Enabled and not connected leads to connect, disabled and connected to
                // disconnect, any other combination leaves the tunnel as it is.
                if(config.getSshTunnelConfig()[i].isEnabled() && (tunnel.getSession() == null || !tunnel.getSession().isConnected())){
                    tunnel.connect(new SshLogger(config.getSshTunnelConfig()[i].getName()));
                } else if(!config.getSshTunnelConfig()[i].isEnabled() && tunnel.getSession() != null && tunnel.getSession().isConnected()){
                    tunnel.disconnect();
                }

                // Forwardings are added on each reload for every connected tunnel; each failure is
                // printed and the remaining forwardings are still tried.
                if(tunnel.isConnected() && config.getSshTunnelConfig()[i].getSshTcpForwarding() != null) {
                    for(int j=0;j<config.getSshTunnelConfig()[i].getSshTcpForwarding().length;j++){
                        SshTcpForwarding fwd = config.getSshTunnelConfig()[i].getSshTcpForwarding()[j];
                        try {
                            tunnel.addPortForwarding(
                                fwd.getLocalPort(), 
                                fwd.getRemoteHost(), 
                                fwd.getRemotePort(),""
                            );
                        } catch (Exception e) {
                            System.err.println("can't add port forwarding "+fwd.toString()+" : "+e.toString());
                        }
                    }
                }

            } catch (JSchException e) {
                System.err.println("error while loading SshTunnel '"+config.getSshTunnelConfig()[i].getName()+"' : "+e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        disableMgmt = false;
    }

    /**
     * Scans the user's parameters for the first "name=value" entry and returns its value passed
     * through parseSystemProperty, or null when none matches or there are no parameters; e.g.
     * "home=/x" with propertyName "home" gives substring(5), "/x".
     */
    private String getUserProperty(User jbuser, String propertyName){
        String s=null;
        for(int i=0;(jbuser.getParameters()!=null)&&(i<jbuser.getParameters().length);i++){
            if(jbuser.getParameters()[i].startsWith(propertyName+"=")){
                s=StringUtility.parseSystemProperty(jbuser.getParameters()[i].substring(propertyName.length()+1));
                break;
            }
        }
        return s;
    }

    /**
     * Linear search of the current config by name, returning null when no entry matches.
     */
    private SshTunnelConfig getConfig(String name){
        for(int i=0;i<config.getSshTunnelConfig().length;i++){
            if(StringUtility.equals(name, config.getSshTunnelConfig()[i].getName())) return config.getSshTunnelConfig()[i];
        }
        return null;
    }


    /**
     * JSch Logger that prints messages above INFO prefixed with the tunnel name; isEnabled
     * returning true lets JSch pass every level here.
     */
    class SshLogger implements Logger {
        Hashtable<Integer, String> levelName = new Hashtable<Integer, String>();
        String name;
        SshLogger(String name){
            this();
            this.name = name;
        }
        SshLogger(){
            levelName.put(new Integer(DEBUG), "DEBUG:");
            levelName.put(new Integer(INFO), "INFO:");
            levelName.put(new Integer(WARN), "WARN:");
            levelName.put(new Integer(ERROR), "ERROR:");
            levelName.put(new Integer(FATAL), "FATAL:");
        }
        public boolean isEnabled(int level) {
            return true;
        }	  
        public void log(final int level, final String message) {
        	// JSch levels above INFO are WARN, ERROR and FATAL, so debug and info messages are not
        	// printed.
        	if(level>INFO) {
        		System.err.println("SshTun "+name+" : "+levelName.get(new Integer(level))+" [ "+message+" ]");
        	}
            if(level == INFO 
                && message.startsWith("Disconnecting from localhost port")
            ){
            	getConfig(name);
            }
        }
    }

	/**
	 * Calls run directly rather than start, so the calling thread blocks in the loop; the optional
	 * first argument is the config file path.
	 */
	public static void main(String[] args) throws Exception{
        SshTunnelServer server = new SshTunnelServer();
        new SshTunnelServerConfig();
		if (args.length > 0) {
			server.setConfigFile(args[0]);
		}
        server.run();
	}

}
