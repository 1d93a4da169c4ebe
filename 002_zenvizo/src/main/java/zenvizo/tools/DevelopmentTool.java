/*
 * Command-line and programmatic client for the server's development service, reached at path
 * mgmt/devl. connect resolves a server URL, fills in missing credentials from principals.xml and
 * obtains a Development object over acp (optionally through an SSH tunnel), http/https or rmi.
 * getInfo and setParameter forward to that object and need a successful connect first. disconnect
 * drops it and removes the tunnel forwarding. main parses options, runs at most one info or param
 * operation and disconnects.
 */
package zenvizo.tools;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.rmi.Naming;
import java.util.ArrayList;

import javax.rmi.PortableRemoteObject;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.User;
import zenvizo.server.system.devl.Development;
import zenvizo.server.system.devl.DevelopmentHome;
import zenvizo.transaction.TxContext;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.URLParser;

/**
 * <p>Title: development</p>
 **/

@ClassVersion(date="20/11/2013",reason="version 47")
public class DevelopmentTool {
    /**
     * Non-null only between a successful connect and disconnect; isConnected reports exactly this.
     */
    Development development;
    String user;
    String password;
    String operation;
    String target;
    String fileName;
    String name;
    String url;
    boolean debug;
    /**
     * When set, acp connections go through a local forwarded port; the rmi and http branches of
     * connect do not use it.
     */
    SshTunnel sshTunnel;

    public void setUrl(String u) {
        url = u;
    }

    public String getUrl() {
        return url;
    }

    public void setUser(String u) {
        user = u;
    }

    public void setPassword(String p) {
        password = p;
    }

    public void setOperation(String o) {
        operation = o;
    }

    public void setTarget(String t) {
        target = t;
    }

    public void setFileName(String f) {
        fileName = f;
    }

    public void setName(String f) {
        name = f;
    }

    public void setDebug(boolean b) {
        debug = b;
    }

    public SshTunnel getSshTunnel() {
        return sshTunnel;
    }

    public void setSshTunnel(SshTunnel sshTunnel) {
        this.sshTunnel = sshTunnel;
    }

    @Override
    public String toString() {
    	String x = "DevelopmentTool -> "+url;
    	if (sshTunnel != null) {
    		x += " (thru "+sshTunnel.toString()+")";
    	}
    	return x;
    }
    
    public void connect() throws Exception {
        String zenvizoBase = System.getProperty("zenvizo.base");
        if ((url == null) && (zenvizoBase != null)) {
            // try to get url from local server.xml
            StringBuffer sb = new StringBuffer(zenvizoBase);
            sb.append(File.separatorChar).append("conf");
            sb.append(File.separatorChar).append("server.xml");
            ZenvizoServer zenvizo = new ZenvizoServer(sb.toString());
            sb = new StringBuffer("acp://localhost:");
            String portNumber = "4000";
            ConfigProperty[] cp = zenvizo.getAcpServerConfig().getConfigProperty();
            for (int j = 0; j < cp.length; j++) {
                String cpn = cp[j].getConfigPropertyName();
                if ("portNumber".equals(cpn)) {
                    portNumber = (String)cp[j].getConfigPropertyValue();
                    break;
                }
                else if ("url".equals(cpn)) {
                    URLParser url = new URLParser((String)cp[j].getConfigPropertyValue());
                    portNumber = Integer.toString(url.getPort());
                    break;
                }
            }
            sb.append(portNumber);
            url = sb.toString();
        }
        // Reached only when no url was set and zenvizo.base is unset.
        if (url == null) {
        	url = "acp://localhost:4000";
        	System.err.println("URL is null - using default '"+url+"'");
        }
        // Missing credentials are taken from the first member of the "system" group in
        // principals.xml. Any failure, including an unset zenvizo.base, is only printed, and user
        // or password may stay null.
        if ((user == null) || (password == null)) {
            // try to get user/password from local principals.xml
            try {
	            StringBuffer sb = new StringBuffer(zenvizoBase);
	            sb.append(File.separatorChar).append("conf");
	            sb.append(File.separatorChar).append("principals.xml");
	            String path = sb.toString();
	            Principals principals = (Principals) FileUtility.ReadFromXml(new File(path));
	            String[] admin = principals.getGroup("system").getMember();
	            // The system group needs at least one member; otherwise the exception is caught
	            // and printed like any other failure here.
	            User usr = principals.getUser(admin[0]);
	            user = usr.getName();
	            password = usr.getEncryptedPassword();
	            // An encrypted password takes precedence and is decrypted through the user object;
	            // otherwise the plain password field is used.
	            if (password != null) {
	                password = usr.decrypt(password);
	            }
	            else {
	                password = usr.getPassword();
	            }
            }
            catch (Exception ee) {
            	ee.printStackTrace();
            }
        }
        if (debug) {
        	System.err.println("DevelopmentTool: url="+url);
        }
        URLParser parsed = new URLParser(url);
        if ("acp".equals(parsed.getProtocol())) {
        	String acpUrl = url;
        	if (sshTunnel != null) {
        		if (debug) {
        			System.err.println("DevelopmentTool: using "+sshTunnel.toString());
        		}
        		try {
                	URLParser parser = new URLParser(acpUrl);
                	int localPort;
                	// A tunnel that is not yet connected is aimed at the server's host and port,
                	// then connected, and its local port is used. An already connected tunnel is
                	// asked for an extra forwarding to that host and port instead.
                	if (!sshTunnel.isConnected()) {
                		if (debug) {
                			System.err.println("DevelopmentTool: connecting sshTunnel...");
                		}
                		sshTunnel.setRemoteHost(parser.getHost());
                		sshTunnel.setRemotePort(parser.getPort());
                		sshTunnel.connect();
                		localPort = sshTunnel.getLocalPort();
                		if (debug) {
                			System.err.println("DevelopmentTool: got localPort="+localPort);
                		}
                	}
                	else {
                		localPort = sshTunnel.addPortForwarding(parser.getHost(),parser.getPort());
                		if (debug) {
                			System.err.println("DevelopmentTool: got localPort="+localPort);
                		}
                	}
                	acpUrl = "acp://localhost:"+localPort;
                	if (debug) {
                		System.err.println("DevelopmentTool: now url="+acpUrl);
            		}
        		}
                catch (Exception e) {
                	e.printStackTrace();
                	// The exception is rethrown after printing, so a tunnel failure aborts connect
                	// and development stays null.
                	throw e;
                }        	
        	}
        	acpUrl += "/mgmt/devl";
        	if (debug) {
        		System.err.println("DevelopmentTool: acpUrl="+acpUrl);
        	}
            connectAcp(acpUrl);
        }
        else if ("rmi".equals(parsed.getProtocol())) {
            String rmiUrl = url + "/mgmt/devl"; // the RMI service name
            TxContext ctx = new TxContext();
            ctx.setUser(user);
            ctx.setPassword(password);
            try {
                String ipaddr = null;
                try {
                    // get local address of listen
                    Socket socket = new Socket(parsed.getHost(), parsed.getPort());
                    ipaddr = socket.getLocalAddress().getHostAddress();
                    socket.close();
                }
                catch (Exception e) {
                }
                if (ipaddr == null) {
                    ipaddr = InetAddress.getLocalHost().getHostAddress(); // local
                }
                ctx.setIpAddress(ipaddr);
            }
            catch (Exception e) {
            }
            if (debug) {
                System.err.println("DevelopmentTool: rmiUrl="+rmiUrl+" user="+user);
            }
            // The RMI home is looked up by name, narrowed to DevelopmentHome, and create yields
            // the Development object.
            Object home = Naming.lookup(rmiUrl);
            DevelopmentHome developmentHome = (DevelopmentHome)
                PortableRemoteObject.narrow(home, DevelopmentHome.class);
            development = developmentHome.create();
        }
        else if ("http".equals(parsed.getProtocol()) ||
                 "https".equals(parsed.getProtocol())) {
            // Over http/https, the ACP service is addressed through the servlet path, with the
            // service name after #.
            String acpUrl = url + "/acp/servlet/AcpConverter/local#mgmt/devl"; // the ACP service name
            connectAcp(acpUrl);
        }
    }

    /**
     * Returns at once when not connected. Otherwise it removes the tunnel forwarding keyed by the
     * port in url and ignores any error. The tunnel itself is not disconnected here.
     */
    public void disconnect() {
    	if (development == null) {
    		return;
    	}
    	development = null;
    	if (sshTunnel != null) {
        	try {
            	URLParser parser = new URLParser(url);
            	sshTunnel.removePortForwarding(parser.getPort());
        	}
        	catch (Exception e) {
        	}
    	}
    }

    public boolean isConnected() {
    	return development != null;
    }
    
    public String getInfo(String what) throws Exception {
        // development is null before a successful connect, so this call then throws
        // NullPointerException.
        return development.getInfo(what);
    }

    public String setParameter(String what, String data) throws Exception {
        return development.setParameter(what, data);
    }

    /**
     * The home stub class is loaded by name and built through its single-String constructor with
     * the full service URL. Its no-argument create method is then invoked reflectively to obtain
     * the Development object.
     */
    private void connectAcp(String url) throws Exception {
        if (debug) {
            System.err.println("DevelopmentTool: connectAcp url="+url+" user="+user);
        }
        TxContext ctx = new TxContext();
        ctx.setUser(user);
        ctx.setPassword(password);
        try {
            URLParser parsed = new URLParser(url);
            String ipaddr = null;
            try {
                // get local address of listen
                Socket socket = new Socket(parsed.getHost(), parsed.getPort());
                ipaddr = socket.getLocalAddress().getHostAddress();
                socket.close();
            }
            catch (Exception e) {
            }
            if (ipaddr == null) {
                ipaddr = InetAddress.getLocalHost().getHostAddress(); // local
            }
            ctx.setIpAddress(ipaddr);
        }
        catch (Exception e) {
        }
        Class homeClass = Class.forName("zenvizo.server.system.devl.DevelopmentHomeAcpStub");
        Class[] ct = {
                String.class};
        Constructor constructor = homeClass.getDeclaredConstructor(ct);
        Object[] param = {
            url};
        Object home = constructor.newInstance(param);
        Method mt = homeClass.getDeclaredMethod("create", (Class[]) null);
        development = (Development) mt.invoke(home, (Object[]) null);
    }

    /**
     * An option that takes a value is matched only when a value follows it; unknown options are
     * ignored. Any option starting with -ssh is passed to SshTunnel.getOpt without that prefix:
     * for example, -sshhost h becomes -host h.
     */
    public static void main(String args[]) throws Exception {
        if (args.length == 0) {
            printUsage();
            return;
        }
        DevelopmentTool dt = new DevelopmentTool();
        ArrayList<String> sshOpt = new ArrayList<String>();
        for (int i = 0; i < args.length; i++) {
            if ("-url".equals(args[i]) && (i < (args.length - 1))) {
                dt.url = args[++i];
            }
            else if (("-u".equals(args[i]) || "-user".equals(args[i])) && (i < (args.length - 1))) {
                dt.user = args[++i];
            }
            else if (("-p".equals(args[i]) || "-password".equals(args[i])) && (i < (args.length - 1))) {
                dt.password = args[++i];
            }
            else if ("-o".equals(args[i]) && (i < (args.length - 1))) {
                dt.operation = args[++i];
            }
            else if ("-t".equals(args[i]) && (i < (args.length - 1))) {
                dt.target = args[++i];
            }
            else if ("-n".equals(args[i]) && (i < (args.length - 1))) {
                dt.name = args[++i];
            }
            else if ("-f".equals(args[i]) && (i < (args.length - 1))) {
                dt.fileName = args[++i];
            }
            else if ("-d".equals(args[i])) {
                dt.debug = true;
            }
            else if ("-?".equals(args[i]) || "--help".equals(args[i])) {
                printUsage();
                return;
            }
            else if (args[i].startsWith("-ssh") && (i < (args.length - 1))) {
            	sshOpt.add("-"+args[i].substring(4));
            	sshOpt.add(args[++i]);
            }
        }

        // ssh tunneling
        if (sshOpt.size() > 0) {
        	System.err.println("ssh options : "+sshOpt);
        	SshTunnel ssh = new SshTunnel();
        	ssh.getOpt(sshOpt.toArray(new String[sshOpt.size()]));
        	dt.setSshTunnel(ssh);
        }
        
        dt.connect();
        // Operations are matched case-insensitively. Without -o, main only connects and then
        // disconnects.
        if ("info".equalsIgnoreCase(dt.operation)) {
            System.out.println("getInfo return="+dt.getInfo(dt.target));
        }
        else if ("param".equalsIgnoreCase(dt.operation)) {
            String data = null;
            // -f takes precedence over -n, and the file's whole content becomes the parameter
            // value.
            if (dt.fileName != null) {
                data = FileContent.getContentAsString(dt.fileName);
            }
            else {
                data = dt.name;
            }
            System.out.println("setParameter return="+dt.setParameter(dt.target, data));
        }
        else if (dt.operation != null) {
            System.err.println(dt.operation+" : operation not supported");
        }
    	dt.disconnect();
    }

    private static void printUsage() {
        System.err.println("Usage : DevelopmentTool OPTIONS");
        System.err.println("\twhere OPTIONS are:");
        System.err.println("\t[-url URL] : Zenvizo server URL (ie acp://localhost:4000)");
        System.err.println("\t[-u(ser) userName] : Administration user name");
        System.err.println("\t[-p(assword) password] : Administration user password");
        System.err.println();
        System.err.println("\t-o(peration) oper : info | param <-f filaneme | -n data>");
        System.err.println("\t-t(arget) target :");
        System.err.println("\t\tinfo  : domain-manager");
        System.err.println("\t\tparam : add-domain-proxy");
    }
}
