package zenvizo.tools.sshd;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import zenvizo.server.Manager;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.CustomerDomain;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.SshDomainProxy;
import zenvizo.server.deploy.runtime.User;
import zenvizo.tools.SshAuthentication;
import zenvizo.tools.Sshd;
import zenvizo.util.BeanProperties;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;
import org.apache.log4j.Logger;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;

@ClassVersion( date = {"07/10/2012","14/12/2012","25/07/2013","31/10/2013","04/12/2013","13/12/2013","19/06/2015","16/06/2016","23/12/2016","23/05/2017","09/04/2018","11/09/2018","17/10/2018","14/12/2021"},
reason={"port forwarding","PrivateFileSystem","exec channel + enablePrivateKeyAuth","TcpProxy as we can't bind forwarded port to anything but localhost (GatewayPorts yes)","changed boolean functionnality names","AdminCommand + enableJbSshTunneling + maxAuthRequest/authTimeout/idleTimeout","userAdminClass","bug fixed : PrivateNativeSshFile refuse acces to file outside homeDir (using ../..) + blacklistFilter + SshUser","sftp+scp user only can connect even if not member of sys group","shellEnabledForAdmin","handle customerDomains", "sshAuthentication class", "black-listing can be now used with white-listing", "bug fixed : CSVParser.close was never called"} )
public class SshServer extends Thread implements Sshd {
	protected Logger log4j = Logger.getLogger("sshd"); 

	private SshAuthentication sshAuthentication[];

	String serverName;
	boolean debug;
	boolean shellEnabled;
	boolean sftpEnabled;
	boolean scpEnabled;
	boolean execEnabled;
	boolean shellEnabledForAdmin;
	String authorizedClientHost;
	boolean useSimpleExecutor;
	String tcpProxies;

	protected int servicePort;
	String serviceBindAddress;
	
	protected static final boolean external = "true".equals(System.getProperty("zenvizo.connector.standalone"));

	// for white-listing config
	String[] authorizedClientHosts;
	boolean stop = false;
	
	boolean useBlackList;
	boolean recordInBlackList;
	boolean serverPaused;

	class SshWhitelistFilter extends IoFilterAdapter {
		private HashMap<InetAddress, Integer> authIpAddress = new HashMap<InetAddress, Integer>();
	
		boolean debug;
		
		
		public boolean isDebug() {
			return debug;
		}

		public void setDebug(boolean debug) {
			this.debug = debug;
		}

		Map<InetAddress, Integer> getAuthIpAddresses() {
			return authIpAddress;
		}
		
		
		/**
		 * Every session event is checked again, so a session created before a reload can still be
		 * cut off on its next event.
		 */
		public void sessionCreated(NextFilter nextFilter, IoSession session) {
			if (!isBlocked(session)) {
				if ( debug ) log4j.debug("SSH-WL.create : ip "+ip2String(((InetSocketAddress)session.getRemoteAddress()).getAddress())+" OK" );
				nextFilter.sessionCreated(session);
			} else {
				if ( debug ) log4j.debug("SSH-WL.create : ip "+ip2String(((InetSocketAddress)session.getRemoteAddress()).getAddress())+" BLOCKED" );
				blockSession(session,false);
			}
		}
		
		public void sessionOpened(NextFilter nextFilter, IoSession session) throws Exception {
			if (!isBlocked(session)) {
				if ( debug ) log4j.debug("SSH-WL.open : ip "+ip2String(((InetSocketAddress)session.getRemoteAddress()).getAddress())+" OK" );
				nextFilter.sessionOpened(session);
			} else {
				if ( debug ) log4j.debug("SSH-WL.open : ip "+ip2String(((InetSocketAddress)session.getRemoteAddress()).getAddress())+" BLOCKED" );
				blockSession(session,false);
			}
		}


		public void sessionClosed(NextFilter nextFilter, IoSession session) throws Exception {
			if (!isBlocked(session)) {
				nextFilter.sessionClosed(session);
			} else {
				// Only the close event logs the rejection, so a blocked peer produces one warning
				// instead of one per event.
				blockSession(session,true);
			}
		}


		public void sessionIdle(NextFilter nextFilter, IoSession session, IdleStatus status) throws Exception {
			if (!isBlocked(session)) {
				nextFilter.sessionIdle(session,status);
			} else {
				blockSession(session,false);
			}
		}


		public void messageReceived(NextFilter nextFilter, IoSession session, Object message) {
			if (!isBlocked(session)) {
				nextFilter.messageReceived(session,message);
			} else {
				blockSession(session,false);
			}
		}


		public void messageSent(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception {
			if (!isBlocked(session)) {
				nextFilter.messageSent(session,writeRequest);
			} else {
				blockSession(session,false);
			}
		}

		
		private void blockSession(IoSession session,boolean log) {
    		InetAddress address = null;
    		try {
    			address = ((InetSocketAddress)session.getRemoteAddress()).getAddress();
    		} catch (Exception e) {}
    		if ( log ) log4j.warn("remote address "+ip2String(address)+" is not white-listed - closing.");
			// The session is closed before the address is recorded for banning, so a failure while
			// recording still leaves the connection closed.
			session.close(true);
			// An address is only recorded when both black-list flags are set and the remote
			// address could be read.
			if ( useBlackList && recordInBlackList && address!=null ) {
				addIpAddress2ban(address);
			}
			
		}
		
		
		private boolean isBlocked(IoSession session) {
            // While paused nothing is blocked, so every address passes the white-list regardless
            // of the map or the authentication plugins.
            if ( serverPaused ) return false;
            SocketAddress remoteAddress = session.getRemoteAddress();
			if ( remoteAddress instanceof InetSocketAddress ) {
				InetAddress address= ((InetSocketAddress)remoteAddress).getAddress();
				// The map value is only the insertion index; presence of the key is what
				// white-lists the address.
				Integer ret = authIpAddress.get(address);
				// not white-listed : ask the authentication plugins whether they accept the address
				if ( ret==null && sshAuthentication!=null && sshAuthentication!=null ) {
					for ( int i=0;i<sshAuthentication.length;i++ ) {
						// A single plugin accepting the address is enough to let the session
						// through even though it is not in the map.
						if ( sshAuthentication[i].acceptIpAddress(ip2String(address)) ) return false;
					}
				}
				
				return (ret==null);
			} 
			// A remote address that is not an InetSocketAddress is always blocked.
			return true;
		}
		
	
		public String getAcceptedIpAddress() {
			return getAcceptedIpAddress(0,0);
		}
	
		public String getAcceptedIpAddress(int maxColLength,int tabLength) {
			StringBuilder sb = new StringBuilder();
			StringBuilder line = new StringBuilder();
			Iterator<InetAddress> it = authIpAddress.keySet().iterator();
			while ( it.hasNext() ) {
				String ip = ip2String(it.next());
				// the IPv6 loopback address is not listed
				if ( "0:0:0:0:0:0:0:1".equals(ip) ) continue;
				if ( line.length()>0 ) line.append(", ");
				line.append(ip);
				// When a line reaches maxColLength it is ended with a comma and a newline; with
				// maxColLength 0 everything stays on one line.
				if ( maxColLength>0 && line.length()>=maxColLength ) {
					line.append(",");
					for ( int i=0;i<tabLength;i++ ) sb.append(" ");
					sb.append(line.toString()).append("\n");
					line = new StringBuilder();
				}
			}
			if ( line.length()>0 ) {
				if ( sb.length()>0 ) {
					// Later lines are indented by tabLength spaces; the leading indent of the
					// first line is removed by the trim.
					for ( int i=0;i<tabLength;i++ ) sb.append(" ");
				}
				sb.append(line.toString());
			}
			String s = sb.toString().trim();
			// The trailing comma left when the last line was wrapped exactly at the limit is
			// dropped.
			if ( s.endsWith(",") ) s = s.substring(0,s.length()-1);
			return s;
		}

		public void load() {

			// The map is cleared before it is refilled, so during a reload incoming events can see
			// a partial white-list.
			authIpAddress.clear();
			
			try {
				int idx = 0;
				// Both loopback addresses are always white-listed first, so local connections keep
				// working even if the rest of the load fails.
				InetAddress address = InetAddress.getByName("127.0.0.1");
				authIpAddress.put(address,idx++);
				// IPv6 loopback
				address = InetAddress.getByName("0:0:0:0:0:0:0:1");
				authIpAddress.put(address,idx++);
				
				// add authorizedClientHost
				if ( authorizedClientHosts!=null ) {
					for ( int i=0;i<authorizedClientHosts.length;i++ ) {
						try {
							// Each entry is resolved on its own, so one bad or unresolvable host
							// is logged and skipped without dropping the others.
							address = InetAddress.getByName(authorizedClientHosts[i]);
							authIpAddress.put(address,idx++);
							log4j.info("sshd-wl : "+authorizedClientHosts[i]+" from authorized-client-host added in white-list");
						} catch ( Exception e ) {
							log4j.info("sshd-wl : authorizedClientHosts "+authorizedClientHosts[i]+" ignored ("+e.toString()+")");
						} 
					}
				}
				
				// load DomainProxy host names
				if ( ! external ) {
					CustomerDomain[] customerDomains = Manager.getInstance().getDomainManager().getCustomerDomain();
					if ( customerDomains!=null ) {
						for ( CustomerDomain cd : customerDomains ) {
							if ( cd.getSshDomainProxy()!=null ) {
								for ( SshDomainProxy dp : cd.getSshDomainProxy() ) {
									if ( dp.isEnabled() ) {
										try {
											address = InetAddress.getByName(dp.getHost());
											authIpAddress.put(address,idx++);
											log4j.info("sshd-wl : "+dp.getHost()+" from '"+cd.getName()+"."+dp.getName()+"' added in white-list");
										} catch ( Exception e ) {
											log4j.info("sshd-wl : dp "+cd.getName()+"."+dp.getName()+" ignored ("+e.toString()+")");
										} 
									} 
								}
							} else {
								log4j.info("sshd-wl : CustomerDomain "+cd.getName()+" has no SshDomainProxy defined");
							}
						}
					} else {
						log4j.info("sshd-wl : no CustomerDomain defined");
					}
					
					
					// load ipaddr from User 
					Principals p = getPrincipals();
					if ( p.getUser()!=null ) for ( int i=0;i<p.getUser().length;i++ ) {
						if ( p.getUser()[i].getParameters()!=null ) {
							// has disabled parameter ??
							boolean disabled = false;
							// A user with the parameter "disabled=true" contributes no addresses,
							// even if it also lists ipaddr entries.
							for ( int j=0;j<p.getUser()[i].getParameters().length;j++ ) {
								if ( "disabled=true".equals( p.getUser()[i].getParameters()[j] ) ) {
									disabled = true;
									break;
								}
							}
							if ( disabled ) continue;
							
							for ( int j=0;j<p.getUser()[i].getParameters().length;j++ ) {
								if ( p.getUser()[i].getParameters()[j].startsWith("ipaddr=") ) {
									String ipaddr = p.getUser()[i].getParameters()[j].substring(7);
									String ips[] = StringUtility.toArray(ipaddr, ",", true);
									for ( int ii=0;ii<ips.length;ii++ ) {
										try {
											address = InetAddress.getByName(ips[ii]);
											authIpAddress.put(address,idx++);
											log4j.info("sshd-wl : "+ips[ii]+" of zenvizo-user '"+p.getUser()[i].getName()+"' added in white-list");
										} catch ( Exception e ) {
											log4j.info("sshd-wl : zenvizo-user "+p.getUser()[i].getName()+" ignored ("+e.toString()+")");
										}
									}
								}
							}

						}
					}

				}
	        } catch ( Exception e ) {
	            log4j.error("loading sshd white-list cache",e);
			}
		}
		
	}




	// Config properties are not applied; each one is only reported on standard error.
	public void setConfigProperty(ConfigProperty cf) {
		System.err.println("==> SshServer property ignored: name="+cf.getConfigPropertyName()+" type="+cf.getConfigPropertyType()+" value="+cf.getConfigPropertyValue());
	}

	
	private class SshServiceManager extends Thread {
		
		boolean running = true;
		ServerSocket serverSocket;
		
		SshServiceManager() {
		}
		
		public void run() {
			try {

				if ( !StringUtility.isEmpty( serviceBindAddress ) ) {
			        serverSocket = new ServerSocket();
					InetSocketAddress bind = new InetSocketAddress( serviceBindAddress, servicePort);
			        serverSocket.bind(bind);
				} else {
					serverSocket = new ServerSocket(servicePort);        	
				}
		        // The one-second-scale accept timeout lets the loop recheck running every ten
		        // seconds instead of blocking forever.
		        serverSocket.setSoTimeout(10000);
		        
				System.err.println("/!\\ SshServiceManager waiting connection on port "+servicePort+ (StringUtility.isEmpty(serviceBindAddress)?"":":"+serviceBindAddress)+" /!\\");
		        while(running ) {
		        	try {
		        		
		                Socket socket= serverSocket.accept();
		                // A client that stops sending for 30 seconds makes readLine throw, which
		                // ends that session and closes its socket.
		                socket.setSoTimeout(30000);
		                System.err.println("SshServiceManager server accepts new connection from "+socket.getInetAddress().getHostAddress());

		                SshServer.SshManager mgr = new SshServer.SshManager(socket);
		                mgr.start();
		                
		        	} catch(SocketTimeoutException e) {
		       
		        	} catch(InterruptedIOException e) {
		        		
		            } catch (Exception e) { 
	             	    // Errors raised after stopServer closed the socket are expected and not
	             	    // printed.
	             	    if ( running ) e.printStackTrace();
		            }
		        }
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		public void stopServer() {
			running = false;
			try {
				// Closing the socket unblocks a pending accept so the loop can see running set to
				// false.
				serverSocket.close();
			} catch (Exception e ) {}
		}
		
	}
	
	

	private class SshManager extends Thread {
        Socket socket;
        OutputStream out;
        /**
         * The line terminator is CRLF as the login client expects, independent of the platform
         * line separator.
         */
        byte[] nl = "\r\n".getBytes();
		SshManager(Socket socket) {
			this.socket = socket;
		}
		
		public void run() {
			try {
		        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		        out = socket.getOutputStream();
		        
		        write("220 JBSSH-AUTH\r\nlogin:",false);
		        boolean auth = false;
		        // At most three login attempts; a closed stream makes readLine return null and
		        // simply uses up the remaining attempts.
		        for ( int i=0;i<3;i++ ) {
		        	if ( i>0 ) write("login:",false);
		        	String username= in.readLine();
		        	if ( username==null ) continue;
		        	username= username.trim();
		        	write("password:",false);
		        	
		        	
		        	String password = in.readLine();
		        	if ( password==null ) continue;
		        	password = password.trim();
		        	// Valid credentials alone are not enough: the user must also be an admin.
		        	if ( auth(username,password,null) && isAdmin(username,getPrincipals()) ) {
		        		auth = true;
		        		break;
		        	}
		        	write("Login incorrect");
		        }
		        
		        if ( ! auth ) {
		        	write("Permission denied.");
		        	return;
		        }
		        
		        while (true) {
		        	write("Command ? ",false);
		        	String s = in.readLine();
		        	// A null line (client disconnected) matches no command and yields an error
		        	// reply on each loop pass until the write fails or the read times out.
		        	if ( "quit".equalsIgnoreCase(s) ) {
		        		write("bye !");
		        		break;
		        	} else if ( "shutdown".equalsIgnoreCase(s) && external ) {
		        		stopServer();
		        		break;
		        	}
		        	write("ERR : '"+s+"' : command not understood");
		        }
			} catch ( Exception e ) {
				e.printStackTrace();
			} finally {
				try { socket.close(); } catch ( Exception e ) {}
			}
			System.err.println("SshManager connection closed...");
		}

		private void write(String msg) throws IOException {
			write(msg,true);
		}
		private void write(String msg,boolean newLine) throws IOException {
			out.write(msg.getBytes());
			if ( newLine ) out.write(nl);
			out.flush();
		}

	}


	public static void main(String[] args) throws Exception {
		if ( args.length==0 ) {
			usage();
			return;
		}
		
		SshServer server = new SshServer();
		if ( ! server.getOpt(args) ) return;
		
		// In standalone mode "-stop" just exits this process; otherwise it connects to the running
		// service and sends the shutdown command.
		if ( server.stop && external ) {
			System.exit(0);
		} else if ( server.stop && ! external ) {
			server.stopServer(true);
		} else {
			server.run();
		}
	}
	
	
	protected boolean getOpt(String[] args) {
		if ( args.length==0 ) return true;
		
		for ( int i=0;i<args.length;i++ ) {
			// Options that take a value are only consumed when a following argument exists; a
			// trailing one is silently ignored.
			if ( "-prop".equals(args[i]) && i<args.length-1 ) {
				BeanProperties.setProperties( args[++i],this,false);
			} else if ( "-p".equals(args[i]) && i<args.length-1 ) {
				// A non-numeric port makes parseInt throw, which aborts startup.
				setPort( Integer.parseInt(args[++i]) );
			} else if ( "-bind".equals(args[i]) && i<args.length-1 ) {
				setBindAddress( args[++i] );
			} else if ( "-k".equals(args[i]) && i<args.length-1 ) {
				setHostKeyPath( args[++i] );
			} else if ( "-home".equals(args[i]) && i<args.length-1 ) {
				setDefaultHomeDirectory( args[++i] );
			} else if ( "-s".equals(args[i]) && i<args.length-1 ) {
				setShell( args[++i] );
			} else if ( "-d".equals(args[i]) ) {
				setDebug( true );
				
			} else if ( "-pk".equals(args[i]) ) {
				setEnablePublicKeyAuth( true );
			} else if ( "-nopk".equals(args[i]) ) {
				setEnablePublicKeyAuth( false );
				
				
			} else if ( "-pw".equals(args[i]) ) {
				setEnablePasswordAuth( true );
			} else if ( "-nopw".equals(args[i]) ) {
				setEnablePasswordAuth( false );
			
			} else if ( "-sftp".equals(args[i]) ) {
				setSftpEnabled( true );
			} else if ( "-shell".equals(args[i]) ) {
				setShellEnabled( true );
			} else if ( "-scp".equals(args[i]) ) {
				setScpEnabled( true );
			} else if ( "-exec".equals(args[i]) ) {
				setExecEnabled( true );
			} else if ( "-fwd".equals(args[i]) ) {
				setForwardingEnabled( true );
				
			} else if ( "-debug".equals(args[i]) ) {
				debug = true;
				
			} else if ( "-stop".equals(args[i]) ) {
				stop = true;
			} else if ( "-?".equals(args[i]) ) {
				// Returning false tells main to exit without starting or stopping anything.
				usage();
				return false;
			} 

		}
		
		return true;
	}
	

	
	protected static void usage() {
		System.err.println("usage : [-prop properties_file][-p port][-bind bind_address][-k hostKeyPath][-d (debug)]");
		System.err.println("        [-echo echo_port][-s shell][-home home_dir]");
		System.err.println("        channels : [-shell][-sftp][-scp][-exec][-fwd]");
	}
	

    // Logs in as the first member of the "system" group over the local admin service and sends
    // "shutdown"; with no service port configured it does nothing.
    protected void stopServer(boolean debug) throws Exception {
    	if ( servicePort==0 ) return;

		Principals principals = getPrincipals();
		User u = principals.getUser( principals.getGroup("system").getMember()[0] );
		String adminLogin = u.getName();
		String adminPassword = u.getPassword();
		// When no clear password is stored it is decrypted from the encrypted form; on failure the
		// null password is still sent and the login fails.
		if ( adminPassword==null) try { adminPassword= u.decrypt(u.getEncryptedPassword()); } catch ( Exception e ) { e.printStackTrace();}


		try {
	        Socket socket = new Socket("127.0.0.1",servicePort);
	        
	        InputStream in = socket.getInputStream();
	        PrintWriter out = new PrintWriter(socket.getOutputStream(),true);
	        
	        // The short read timeout keeps each prompt read from hanging; a timeout aborts the
	        // whole exchange through the catch.
	        socket.setSoTimeout(500);
			byte buff[] = new byte[1024];
			int ret=0;
	        // Each read just drains the prompt; the replies are not checked, so a failed login
	        // goes unnoticed apart from debug output.
	        ret = in.read(buff);
	        if ( ret>0 && debug) System.err.println("rcv: ["+new String(buff,0,ret)+"]");
	        
	        
	        out.println(adminLogin);
	        out.flush();
	        if ( debug ) System.err.println("snd: ["+adminLogin+"]");

	        ret = in.read(buff);
	        if ( ret>0 && debug) System.err.println("rcv: ["+new String(buff,0,ret)+"]");
	        
	        out.println(adminPassword);
	        out.flush();
	        if ( debug ) System.err.println("snd: [********]");
	        
	        ret = in.read(buff);
	        if ( ret>0 && debug) System.err.println("rcv: ["+new String(buff,0,ret)+"]");
	        
	        
	        out.println("shutdown");
	        out.flush();
	        if ( debug ) System.err.println("snd: [shutdown]");

	        socket.close();
		} catch ( Exception e ) {
			if ( debug ) e.printStackTrace();
		}
		
        
    }


	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public boolean isUseSimpleExecutor() {
		return useSimpleExecutor;
	}

	public void setUseSimpleExecutor(boolean useSimpleExecutor) {
		this.useSimpleExecutor = useSimpleExecutor;
	}

	public String getTcpProxies() {
		return tcpProxies;
	}

	public void setTcpProxies(String tcpProxies) {
		this.tcpProxies = tcpProxies;
	}

	public String getAuthorizedClientHost() {
		return authorizedClientHost;
	}

	public void setAuthorizedClientHost(String authorizedClientHost) {
		this.authorizedClientHost = authorizedClientHost;
	}

	public String getServiceBindAddress() {
		return serviceBindAddress;
	}

	public void setServiceBindAddress(String serviceBindAddress) {
		this.serviceBindAddress = serviceBindAddress;
	}
	

	public boolean isShellEnabled() {
		return shellEnabled;
	}

	public void setShellEnabled(boolean shellEnabled) {
		this.shellEnabled = shellEnabled;
	}

	
	public boolean isShellEnabledForAdmin() {
		return shellEnabledForAdmin;
	}

	public void setShellEnabledForAdmin(boolean shellEnabledForAdmin) {
		this.shellEnabledForAdmin = shellEnabledForAdmin;
	}

	public boolean isSftpEnabled() {
		return sftpEnabled;
	}

	public void setSftpEnabled(boolean sftpEnabled) {
		this.sftpEnabled = sftpEnabled;
	}


	public boolean isScpEnabled() {
		return scpEnabled;
	}

	public void setScpEnabled(boolean scpEnabled) {
		this.scpEnabled = scpEnabled;
	}

	
	public boolean isExecEnabled() {
		return execEnabled;
	}

	public void setExecEnabled(boolean execEnabled) {
		this.execEnabled = execEnabled;
	}

}
