/*
 * Builds on an SSH client session to open local and remote port forwards, and records each forward
 * so it can be rebuilt. Every successful forward is stored in one of two maps keyed by port, local
 * ones as "host:port" with an optional ":type" suffix and remote ones as "host:port".
 * reconnected() reads these maps back to open the same forwards on a fresh session. connect() must
 * run before any add or remove call, because they all go through the session set up by the parent
 * connect. main wraps all of this in an interactive console that reads commands from standard
 * input.
 */
package zenvizo.tools;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date="24/10/2013", reason="addPortForwarding) + addPortRangeForwardingRemote")
public class SshTunnel extends SshClient {

	/**
	 * Local forwards keyed by the local port actually bound. The value is "rhost:rport" or
	 * "rhost:rport:type", which reconnected() splits on ':' to rebuild each forward.
	 */
	protected HashMap<Integer,String> portMappingL = new HashMap<Integer,String>();
	/**
	 * Remote forwards keyed by the server-side port. The value is "lhost:lport", the target that
	 * connections arriving on that port are relayed to.
	 */
	protected HashMap<Integer,String> portMappingR = new HashMap<Integer,String>();
	
	/**
	 * Main local forward port. It may start at 0, and connect() then replaces it with the port the
	 * session actually bound.
	 */
	int localPort;
	String remoteHost;
	protected int remotePort;
	
	/**
	 * Comma-separated list of ports and inclusive ranges, such as "8000-8002,9000", expanded by
	 * getPorts().
	 */
	String remotePortRange;
	String localPortRange;
	
	public SshTunnel() {
		super();
	}

	/**
	 * The private key and pass phrase are left unset here, so this constructor only gives password
	 * login.
	 */
	public SshTunnel(String host, int port, String user, String password, int localPort, String remoteHost,
			int remotePort) {
		super();
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		this.localPort = localPort;
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
	}
	
	public SshTunnel(SshTunnelConfig config) {
		super();
		this.host = config.getSshHost();
		this.port = config.getSshPort();
		this.user = config.getSshUser();
		this.password = config.getSshPassword();
		this.privateKey = config.getPrivateKey();
		this.passPhrase = config.getPassPhrase();
		this.localPort = config.getLocalPort();
		this.remoteHost = config.getRemoteHost();
		this.remotePort = config.getRemotePort();
		this.remotePortRange = config.getRemotePortRange();
		this.localPortRange = config.getLocalPortRange();
	}
	
	public void connect() throws Exception {
		connect(logger);
	}
	
	/**
	 * The main forward and the range forwards are opened only when remotePort is above zero and
	 * the parent connect succeeded. Otherwise only a launch message is logged, and any configured
	 * ranges are ignored.
	 */
	public void connect(Logger logger) throws Exception {
		super.connect(logger);
		if (remotePort > 0 && connected) {
			// setPortForwardingL returns the port it bound, so a requested 0 becomes the real port
			// and is stored back into localPort.
			localPort = session.setPortForwardingL(localPort, remoteHost, remotePort);
			portMappingL.put(localPort,remoteHost+":"+remotePort);
			handleRanges();
			String msg = "local port "+localPort+
					" is now forwarding connections to "+remoteHost+":"+remotePort+
					" thru ssh tunnel "+toString();
			if (logger != null) {
				logger.log(Logger.WARN, msg);
			} else if (debug) {
				System.err.println("==> SshTunnel: "+msg);
			}			
		} else {
			String msg = "ssh-tunnel "+toString()+" launched";
			if (logger != null) {
				logger.log(Logger.WARN, msg);
			} else if (debug) {
				System.err.println("==> SshTunnel: "+msg);
			}	
		}
	}

	@Override
	protected void reconnected() {
		super.reconnected();
		try {
			Iterator<Integer> localIt = portMappingL.keySet().iterator();
			while (localIt.hasNext()) {
				int lport = localIt.next();
				try {
					// For example, "db:5432:pg" gives t = [db, 5432, pg]. The third token becomes
					// the type, and the local port is reused as the key.
					String[] t = StringUtility.toArray(portMappingL.get(lport), ":", true);
					String type = null;
					if (t.length > 2) {
						type = t[2];
					}
					addPortForwarding(lport,t[0],Integer.parseInt(t[1]),type);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Iterator<Integer> remoteIt = portMappingR.keySet().iterator();
			while (remoteIt.hasNext()) {
				int rport = remoteIt.next();
				try {
					String[] t = StringUtility.toArray(portMappingR.get(rport), ":", true);
					// Remote forwards are replayed without a bind address, so a bind given in the
					// first call is not kept.
					addPortForwardingRemote(rport,t[0],Integer.parseInt(t[1]));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public int addPortForwarding(int port) throws Exception {
		return addPortForwarding(0, remoteHost, port,null);
	}

	public int addPortForwarding(String host, int port) throws Exception {
		return addPortForwarding(0, host, port,null);
	}
	
	public int addPortForwarding(String host, int port, String type) throws Exception {
		return addPortForwarding(0, host, port,type);
	}
	
	// 0 local port "pour autoallocated..."
	public int addPortForwarding(int localPort, String rhost, int rport,String type) throws Exception {
		// rhost absent => passer par le remote host
		if (rhost == null) {
			// The fallback to remoteHost also lets the console "add l" command leave out the host.
			rhost = remoteHost;
		}
		// renvoie le local allocated
		int lport = session.setPortForwardingL(localPort, rhost,rport);
		// The mapping value is built before logging. The map is only updated once the session has
		// accepted the forward, so a throwing setPortForwardingL records nothing.
		String x = rhost+":"+rport;
		if (!StringUtility.isEmpty(type)) {
			x+=":"+type;
		}
		String msg = "local port "+lport+(!StringUtility.isEmpty(type)?" ("+type+")":"")+" -> "+rhost+":"+rport+" thru ssh-tunnel "+toString();
		if (logger != null) {
			logger.log(Logger.INFO, msg);
		} else if (debug) {
			System.err.println("==> SshTunnel: "+msg);
		}				
		
		portMappingL.put(lport,x);
		return lport;
	}

	public void removePortForwarding(int lport) throws Exception {
		// en local port
		session.delPortForwardingL(lport);
		// remove() returns null for a port that was never recorded, so the message then shows
		// "(null)" while the session call still runs.
		String s = portMappingL.remove(lport);
		String msg = "local port fwd "+ lport+ " ("+s+") has been removed from ssh-tunnel "+toString();
		if (logger != null) {
			logger.log(Logger.INFO, msg);
		} else if (debug) {
			System.err.println("==> SshTunnel: "+msg);
		}				
	}
	
	public List<Integer> addPortRangeForwarding(String remotePortRange) throws Exception {
		return addPortRangeForwarding(null, remotePortRange);
	}
	
	/**
	 * Every remote port gets a local port chosen by the session, because 0 is passed. The returned
	 * list follows input order: "3000-3001,4000" gives three allocated local ports for 3000, 3001
	 * and 4000. No type is recorded for these entries.
	 */
	public List<Integer> addPortRangeForwarding(String rhost, String remotePortRange) throws Exception {
		if (rhost == null) {
			rhost = remoteHost;
		}
		ArrayList<Integer> input = getPorts(remotePortRange);
		ArrayList<Integer> output = new ArrayList<Integer>();
		for (int i = 0; i < input.size(); i++) {
			int lport = session.setPortForwardingL(0, rhost, input.get(i));
			String msg = "local port "+lport+" -> "+rhost+":"+input.get(i)+" thru ssh-tunnel "+toString();
			if (logger != null) {
				logger.log(Logger.INFO, msg);
			} else if (debug) {
				System.err.println("==> SshTunnel: "+msg);
			}			
			output.add(lport);
			portMappingL.put(lport,rhost+":"+input.get(i));
		}
		return output;
	}
	
	public int addPortForwardingRemote(int rport, int lport) throws Exception {
		// A null local host becomes "localhost" in the overload below.
		return addPortForwardingRemote(rport,null,lport);
	}

	// rport peut etre zero => port attribue par le serveur
	public int addPortForwardingRemote(int rport, String lhost, int lport) throws Exception {
		if (lhost == null) {
			lhost = "localhost";
		}
		return addPortForwardingRemote(null,rport,lhost,lport);
	}
	
	/**
	 * Returns the real server-side port. This matters when rport is 0 and the server picks one. On
	 * failure the error is logged and rethrown, and nothing is recorded in portMappingR.
	 */
	public int addPortForwardingRemote(String bindAddress, int rport, String lhost, int lport) throws Exception {
		try {
			if (lhost == null) {
				lhost = "localhost";
			}
			session.setPortForwardingR(bindAddress, rport, lhost, lport);
			
			// rport a zero : on relit le port attribue dans la liste des forwards distants
			if (rport == 0) {
				// recherche de la valeur attribuee
				String search = ":"+lhost+":"+lport;
				// The session lists remote forwards as strings ending in ":lhost:lport". For
				// example, "40123:localhost:8080" matches the search ":localhost:8080", and t[0]
				// gives 40123. If nothing matches, rport stays 0 and the forward is recorded under
				// key 0.
				String[] fwdR = session.getPortForwardingR();
				for (int i = 0; i < fwdR.length; i++) {
					if (fwdR[i].endsWith(search)) {
						String[] t = StringUtility.toArray(fwdR[i], ":", true);
						rport = Integer.parseInt(t[0]);
						break;
					}
				}
			}
			portMappingR.put(rport,lhost+":"+lport);
			StringBuilder sb = new StringBuilder("remote port ");
			sb.append(host).append(":").append(rport);
			if (!StringUtility.isEmpty(bindAddress)) {
				sb.append("(bind=").append(bindAddress).append(")");
			}
			sb.append(" -> ").append(lhost).append(":").append(lport).append(" thru ssh-tunnel ").append(toString());
			String msg = sb.toString();
			if (logger != null) {
				logger.log(Logger.INFO, msg);
			} else if (debug) {
				System.err.println("==> SshTunnel: "+msg);
			}			
			return rport;
		} catch (Exception e) {
			if (logger != null) {
				logger.log(Logger.ERROR, "addPortForwardingRemote on session '"+session+"' : "+e.toString());
			} else if (debug) {
				System.err.println("==> SshTunnel: error addPortForwardingRemote on session '"+session+"' : "+e.toString());
			}
			throw e;
		}
	}

	// [bind_address:]port:host:hostport
	public int addPortForwardingRemote(String config) throws Exception {
		// The session parses the spec and returns the port it bound, which becomes the map key.
		int rport = session.setPortForwardingR(config);
		String msg = "remote port "+host+":" + rport + " -> "+config+" thru ssh-tunnel "+toString();
		if (logger != null) {
			logger.log(Logger.INFO, msg);
		} else if (debug) {
			System.err.println("==> SshTunnel: "+msg);
		}			
		String x = config;
		// bindhost optionnel
		String[] t = StringUtility.toArray(config, ":", true);
		// Only the target host and port are kept. For example, "*:9000:localhost:22" (four tokens)
		// and "9000:localhost:22" (three tokens) both store "localhost:22". Any other token count
		// stores the whole config string.
		if (t.length == 4) {
			// avec bind host
			x = t[2]+":"+t[3];
		} else if (t.length == 3) {
			x = t[1]+":"+t[2];
		}			
		portMappingR.put(rport,x);
		return rport;
	}
	
	public void removePortForwardingRemote(int rport) throws Exception {
		session.delPortForwardingR(rport);
		portMappingR.remove(rport);
		String msg = "remote port fwd "+ rport + " has been removed from ssh-tunnel "+toString();
		if (logger != null) {
			logger.log(Logger.INFO, msg);
		} else if (debug) {
			System.err.println("==> SshTunnel: "+msg);
		}			
	}

	/**
	 * Local ports from localPortRange are paired with remote ports only when both lists expand to
	 * the same length. Otherwise every remote port gets an allocated local port. For example,
	 * remote "8000-8002" with local "9000" gives sizes 3 and 1, so all three local ports are
	 * allocated.
	 */
	protected void handleRanges () throws Exception {
		if (!StringUtility.isEmpty(remotePortRange)) {
			ArrayList<Integer> rPorts = getPorts(remotePortRange);
			ArrayList<Integer> lPorts = getPorts(localPortRange);
			for (int i = 0; i < rPorts.size(); i++) {
				int lport = 0;
				if (lPorts != null && lPorts.size() == rPorts.size()) {
					lport = lPorts.get(i);
				}
				lport = session.setPortForwardingL(lport, remoteHost, rPorts.get(i));
				portMappingL.put(lport,remoteHost+":"+rPorts.get(i));
			}
		}		
	}
	
	/**
	 * Returns null for a null range, and a list for anything else. Items are trimmed, and "a-b"
	 * expands inclusively, so "22, 8000-8002" gives [22, 8000, 8001, 8002]. A range with from
	 * greater than to adds nothing. An item that does not parse prints its stack trace and is
	 * skipped.
	 */
	protected ArrayList<Integer> getPorts(String range) {
		if (range == null) {
			return null;
		}
		String[] ports = StringUtility.toArray(range, ",");
		ArrayList<Integer> allPorts = new ArrayList<Integer>();
		for (int i = 0; i < ports.length; i++) {
			try {
				ports[i] = ports[i].trim();
				int minus = ports[i].indexOf('-');
				if (minus == -1) {
					allPorts.add(new Integer(ports[i]));
				} else {
					int from = Integer.parseInt(ports[i].substring(0,minus));
					int to = Integer.parseInt(ports[i].substring(minus+1));
					for (int j = from; j <= to; j++) {
						allPorts.add(j);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return allPorts;
	}
	
	/**
	 * Disconnect.
	 */
	public void disconnect() {
		// The stop message names only the main forward, and it is written only when a logger is
		// set and localPort is positive.
		super.disconnect();
		if (logger != null && localPort > 0) {
			String msg = "local port "+localPort+
					" has stopped to forward connections to "+remoteHost+":"+remotePort+
					" thru ssh tunnel "+toString();
			logger.log(Logger.WARN, msg);
		}
	}

	/**
	 * Arguments are read twice: getOpt handles the lowercase tunnel flags, and the loop below
	 * handles the uppercase -RP/-LP/-RH flags for a single remote forward. rport -1 means no
	 * remote forward, and 0 asks the server to pick the port.
	 */
	public static void main(String[] args) throws Exception {
		SshTunnel tunnel = new SshTunnel();
		if (args.length == 0) {
			tunnel.usage();
			return;
		}
		tunnel.getOpt(args);
		
		int lport = 0;
		int rport = -1;
		String rhost = null;
		for (int i = 0; i < args.length; i++) {
			if ("-RP".equals(args[i]) && i < args.length - 1) {
				i++;
				rport = Integer.parseInt(args[i]);
			} else if ("-LP".equals(args[i]) && i < args.length - 1) {
				i++;
				lport = Integer.parseInt(args[i]);	
			} else if ("-RH".equals(args[i]) && i < args.length - 1) {
				i++;
				rhost = args[i];
			} else if ("-?".equals(args[i])) {
				tunnel.usage();
				return;
			}
		}
		tunnel.connect();
		if (rport >= 0) {
			// rport is replaced by the port actually bound, so the later "closer" command removes
			// the right forward.
			rport = tunnel.addPortForwardingRemote(rport, rhost,lport);
		}
		int localPort = tunnel.getLocalPort();
		if (localPort > 0 && !tunnel.isDebug()) {
			System.err.println("==> SshTunnel: local port "+ localPort+
					" is now forwarding connections to "+
					tunnel.getRemoteHost()+":"+tunnel.getRemotePort()+
					" thru ssh tunnel "+tunnel.getUser()+"@"+tunnel.getHost()+":"+tunnel.getPort());
		}
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		String line = null;
		System.out.println("Please type 'q+Enter' or CTRL-D to exit...");
	    System.out.print("ssh> ");
		// Loops until "q" or end of input (CTRL-D). The branches are tested in order, so the first
		// matching prefix wins.
		while ((line = stdin.readLine()) != null) {
			line = line.trim();
			if("q".equals(line))
				break;
			if ("?".equals(line) || "help".equalsIgnoreCase(line)) {
				System.out.println("commands :");
				System.out.println("add r port:host:port");
				System.out.println("r [bind:]port:host:hostport");
				System.out.println("del r port");
				System.out.println("addl l port:host:port");
				System.out.println("del l port");
				System.out.println("info");
				System.out.println("keepalive");
				System.out.println("keep");
				System.out.println("check");
				System.out.println("shell");
				System.out.println("reconnect");
				System.out.println("sftp");
				System.out.println("");
			} else if ("closer".equals(line) && rport >= 0) {
				tunnel.removePortForwardingRemote(rport);
			} else if (line.startsWith("r") && !"reconnect".equals(line)) {
				try {
					int allocated = tunnel.addPortForwardingRemote(line.substring(1).trim());	
					System.out.println("remote allocated="+allocated);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (line.startsWith("add r")) {
				try {
					// "add r 9000:web:80" gives t = [9000, web, 80]. The two-token form "9000:80"
					// leaves the host null, which becomes localhost. The bind address is fixed to
					// "*".
					String[] t = StringUtility.toArray(line.substring(5).trim(), ":", true);
					int rp = Integer.parseInt(t[0]);
					String rh = null;
					int lp ;
					if (t.length == 2) {
						lp = Integer.parseInt(t[1]);
					} else {
						// t.length == 3
						rh = t[1];
						lp = Integer.parseInt(t[2]);
					}
					int allocated = tunnel.addPortForwardingRemote("*",rp, rh,lp);	
					System.out.println("remote allocated="+allocated);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (line.startsWith("del r")) {
				try {
					int rp = Integer.parseInt(line.substring(5).trim());
					tunnel.removePortForwardingRemote(rp);	
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (line.startsWith("add l")) {
				try {
					// Reads "lport:host:rport" or "lport:rport". A missing host is null, which
					// addPortForwarding replaces with remoteHost.
					String[] t = StringUtility.toArray(line.substring(5).trim(), ":", true);
					int lp = Integer.parseInt(t[0]);
					String rh = null;
					int rp;
					if (t.length == 2) {
						rp = Integer.parseInt(t[1]);
					} else {
						// t.length == 3
						rh = t[1];
						rp = Integer.parseInt(t[2]);
					}
					int allocated = tunnel.addPortForwarding(lp,rh,rp,null);	
					System.out.println("local allocated="+allocated);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (line.startsWith("del l")) {
				try {
					int lp = Integer.parseInt(line.substring(5).trim());
					tunnel.removePortForwarding(lp);	
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if ("info".equals(line)) {
				System.out.println("Session : connected="+tunnel.getSession().isConnected());
				// Prints the session's own forward lists, which can be compared with portMappingL
				// and portMappingR.
				String[] fwdL = tunnel.getSession().getPortForwardingL();
				if (fwdL != null) {
					System.out.println("fwdL : "+fwdL.length+" entries");
					for (int i = 0; i < fwdL.length; i++) {
						System.out.println("-> "+i+" : "+fwdL[i]);
					}
				} else {
					System.out.println("fwdL is null");
				}
				String[] fwdR = tunnel.getSession().getPortForwardingR();
				if (fwdR != null) {
					System.out.println("fwdR : "+fwdR.length+" entries");
					for (int i = 0; i < fwdR.length; i++) {
						System.out.println("-> "+i+" : "+fwdR[i]);
					}
				} else {
					System.out.println("fwdR is null");
				}
			} else if (line.startsWith("cmd ")) {
				try {
					ChannelExec exec = (ChannelExec) tunnel.session.openChannel("exec");
					System.out.println("channel opened");
					exec.setCommand(line.substring(4).trim());	
					// The input stream is taken before connect(), and the command output is then
					// read line by line until the remote side closes it.
					InputStream in = exec.getInputStream();
					exec.connect();
					System.out.println("channel connected");
					InputStreamReader isr = new InputStreamReader(in);
					BufferedReader br = new BufferedReader(isr);
					while((line = br.readLine()) != null) {
						System.out.println("<= [ "+line+" ]");
					}
					br.close();
					exec.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if ("ping".equals(line)) {
				try {
					line = tunnel.ping();
					System.out.println("ssh server is up and running - read : ["+line+"]");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if ("keepalive".equals(line)) {
				try {
					line = tunnel.keepalive();
					System.out.println("ssh server is up and running - read : ["+line+"]");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if ("check".equals(line)) {
				// A separate session with a 1000 ms connect timeout checks that the server can be
				// reached. The tunnel's own session is not used. The empty inner catch also
				// absorbs the case where getSession failed and sess is still null.
				Session sess = null;
				try {
					sess = tunnel.jsch.getSession(tunnel.user, tunnel.host, tunnel.port);
					sess.connect(1000);
					System.out.println("ping msg sent");
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						sess.disconnect();
					} catch (Exception e) {
					}
				}			
			} else if ("shell".equals(line)) {
				try {
					// Opens a shell channel with a 5000 ms timeout and closes it at once, only to
					// test that channels can still be opened. The channel is stored in the
					// inherited field.
					tunnel.channel = tunnel.session.openChannel("shell");
					tunnel.channel.connect(5000);
					System.out.println("channel opened");
					tunnel.channel.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if ("reconnect".equals(line)) {
				System.out.println("asking for reconnect");
				tunnel.reconnectNow();
			} else if ("sftp".equals(line)) {
				// Each "sftp" command builds a new Sftp object on this tunnel and closes its
				// channel when process returns.
				Sftp sftp = tunnel.getSftp();
				sftp.process(true);
				sftp.disconnectChannel();
			} else if (line.length() > 0) {
				System.out.println(line+" : unrecognized command");
			}
			System.out.print("ssh> ");
		}
		// Runs when the loop ends, on "q" or on end of input.
		tunnel.disconnect();
	}
	
	protected void usage() {
		super.usage();
		// Adds the tunnel-specific flags to the parent's usage text. getOpt reads these flags.
		System.err.println("        <-r remoteHost><-rp remotePort>[-l localPort][-rr (remote range) px-py,p2,p3][-lr (local range) px-py,p2,p3]");
	}
	
	// Getter & Setter
	
	public int getLocalPort() {
		return localPort;
	}

	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	public int getRemotePort() {
		return remotePort;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	public String getRemotePortRange() {
		return remotePortRange;
	}

	public void setRemotePortRange(String remotePortRange) {
		this.remotePortRange = remotePortRange;
	}

	public String getLocalPortRange() {
		return localPortRange;
	}

	public void setLocalPortRange(String localPortRange) {
		this.localPortRange = localPortRange;
	}

	/**
	 * Returns the map object itself, not a copy, so changes made by a caller also change what
	 * reconnected() replays.
	 */
	public Map<Integer, String> getPortMappingL() {
		return portMappingL;
	}
	
	public Map<Integer, String> getPortMappingR() {
		return portMappingR;
	}

	/**
	 * Copies only the SSH login settings and known hosts. The local port is set to -1, and the
	 * remote host, remote port and ranges are not copied.
	 */
	public SshTunnelConfig getConfig() {
		SshTunnelConfig c = new SshTunnelConfig();
		c.setSshHost(host);
		c.setSshPort(port);
		c.setSshUser(user);
		c.setSshPassword(password);
		c.setPrivateKey(privateKey);
		c.setPassPhrase(passPhrase);
		c.setKnownHosts(knownHosts);
		c.setLocalPort(-1);
		return c;
	}
	
	/**
	 * Appends ports only when they are positive and ranges only when they are non-empty, so an
	 * unset tunnel shows just the parent's text.
	 */
	public String toString(boolean full) {
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString(full));
	    if (localPort > 0) {
	    	sb.append(" localPort=").append(localPort);
	    }
	    if (remotePort > 0) {
	    	sb.append(" remotePort=").append(remotePort);
	    }
	    if (!StringUtility.isEmpty(localPortRange)) {
	    	sb.append(" localPortRange=").append(localPortRange);
	    }
	    if (!StringUtility.isEmpty(remotePortRange)) {
	    	sb.append(" remotePortRange=").append(remotePortRange);
	    }
		return sb.toString();
	}
	
	// syntaxe habituelle tunnel SSH
	public void getOpt(String[] args) throws Exception {
		// The parent parses its own flags first. Each flag here is read only when a value follows
		// it, and ++i skips over that value. A flag that is last in the list is ignored.
		super.getOpt(args);
		for (int i = 0; i < args.length; i++) {
			if ("-r".equals(args[i]) && i < args.length - 1) {
				setRemoteHost(args[++i]);
			} else if ("-l".equals(args[i]) && i < args.length - 1) {
				setLocalPort(Integer.parseInt(args[++i]));	
			} else if ("-rp".equals(args[i]) && i < args.length - 1) {
				setRemotePort(Integer.parseInt(args[++i]));
			} else if ("-rr".equals(args[i]) && i < args.length - 1) {
				setRemotePortRange(args[++i]);
			} else if ("-lr".equals(args[i]) && i < args.length - 1) {
				setLocalPortRange(args[++i]);
			}
		}
	}

	/**
	 * Gets the sftp.
	 *
	 * @return the sftp
	 * @throws JSchException the JSch exception
	 * @throws SftpException the sftp exception
	 */
	public Sftp getSftp() throws JSchException, SftpException {
		// Each call builds a new Sftp on this tunnel. main closes its channel after use.
		return new Sftp(this);
    }

}
