/*
 * Rewrites connection targets (host and port pairs, URLs, JDBC URLs, mail accounts, mail URLNames
 * and SMTP properties) so they point at the local end of an SSH TCP forwarding for a customer
 * domain and a named SSH domain proxy. Callers set customerDomain and sshDomainProxy first. The
 * mapping methods then ask either ClientDomainManager, when the zenvizo.connector.standalone
 * system property is "true", or the server Manager's domain manager for a DomainTcpForwarding,
 * keep it in domainTcpForwarding, tag it with a type and substitute its proxy host and port. When
 * no forwarding is found, most methods return null, while the SMTP method returns its input
 * unchanged. Socket and lookup failures reach the caller as RuntimeException, and debug traces go
 * to debugWriter only while debug is on.
 */
package zenvizo.util;

import java.io.PrintWriter;

import javax.mail.URLName;

import zenvizo.server.Container;
import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.CustomerDomain;
import zenvizo.server.deploy.runtime.DomainNotification;
import zenvizo.server.deploy.runtime.DomainTcpForwarding;
import zenvizo.server.deploy.runtime.SshDomainProxy;
import zenvizo.tools.ClientDomainManager;

@ClassVersion(date="10/10/2018",reason="parse error returns null in getDomainProxyMappingJdbcUrl")
public class DomainProxyMapper {
	/**
	 * Defaults to an auto-flushing writer on System.err; printDebug writes here only when debug is
	 * true, and setting it to null silences all debug output.
	 */
	protected PrintWriter debugWriter=new JBPrintWriter(System.err,true);
	protected boolean debug;
	protected String customerDomain;
	protected String sshDomainProxy;
	/**
	 * Set by each mapping lookup that completes, including to null when nothing matched, so
	 * getDomainTcpForwarding reports the outcome of the most recent call.
	 */
	protected DomainTcpForwarding domainTcpForwarding;
	/**
	 * Only getDomainProxyMappingConnection passes this flag on to the domain manager.
	 */
	protected boolean disableSDPLog;

	/**
	 * In standalone connector mode, debug is switched on and a fresh System.err writer is
	 * installed, so mapping traces print without a call to setDebug.
	 */
	public DomainProxyMapper() {
		if("true".equals(System.getProperty("zenvizo.connector.standalone"))) {
			debug=true;
			debugWriter=new JBPrintWriter(System.err,true);
		}
	}

	@MethodInvisible("true")
	@MethodInvisibleInUI("true")
	public void setDebugWriter(PrintWriter pw) {
		debugWriter=pw;
	}

	@MethodInvisible("true")
	@MethodInvisibleInUI("true")
	public PrintWriter getDebugWriter() {
		return debugWriter;
	}

	@MethodInvisible("true")
	public boolean isDebug() {
		return debug;
	}

	@MethodInvisible("true")
	public void setDebug(boolean debug) {
		this.debug=debug;
	}

	@MethodInvisible("true")
	@MethodInvisibleInUI("true")
	public void setCustomerDomain(String customerDomain) {
		this.customerDomain=customerDomain;
	}

	@MethodInvisible("true")
	@MethodInvisibleInUI("true")
	public String getCustomerDomain() {
		return customerDomain;
	}

	public void setSshDomainProxy(String sshDomainProxy) {
		this.sshDomainProxy=sshDomainProxy;
	}

	@MethodInvisible("true")
	@MethodInvisibleInUI("true")
	public String getSshDomainProxy() {
		return sshDomainProxy;
	}

	@MethodInvisible("true")
	@MethodInvisibleInUI("true")
	public boolean isDisableSDPLog() {
		return disableSDPLog;
	}

	@MethodInvisible("true")
	@MethodInvisibleInUI("true")
	public void setDisableSDPLog(boolean disableSDPLog) {
		this.disableSDPLog=disableSDPLog;
	}

	@MethodInvisible("true")
	@MethodInvisibleInUI("true")
	public DomainTcpForwarding getDomainTcpForwarding() {
		return domainTcpForwarding;
	}

	@MethodInvisible("true")
	@MethodInvisibleInUI("true")
	public String getSshDomainProxySignature() {
		// Standalone mode returns null without consulting the server domain manager.
		if("true".equals(System.getProperty("zenvizo.connector.standalone"))) {
			return null;
		}
		// Any failure, including a proxy name that resolves to nothing so that toString cannot be
		// called, is swallowed and gives null.
		try {
			SshDomainProxy dp=Manager.getInstance().getDomainManager().getSshDomainProxyByName(sshDomainProxy);
			return dp.toString();
		} catch(Exception e) {
		}
		return null;
	}

	@MethodInvisible("true")
	@MethodInvisibleInUI("true")
	public Object[] getDomainProxyMappingConnection(String host,int port) {
		// Passing a null type leaves the found forwarding's existing type untouched.
		return getDomainProxyMappingConnection(host,port,null);
	}

	@MethodInvisible("true")
	@MethodInvisibleInUI("true")
	public Object[] getDomainProxyMappingConnection(String host,int port,String type) {
		printDebug("DPM: searching for DomainTcpForwarding in cd:sdp "+customerDomain+":"+sshDomainProxy+" : type="+type+" -> "+host+":"+port);
		try {
			DomainTcpForwarding fwd;
			// The standalone branch queries ClientDomainManager without customerDomain; the server
			// branch also passes customerDomain, debugWriter and disableSDPLog.
			if("true".equals(System.getProperty("zenvizo.connector.standalone"))) {	// front end go through service
				fwd=ClientDomainManager.getDomainProxyMapping(sshDomainProxy,host,port,type);
			} else {
				fwd=Manager.getInstance().getDomainManager().getDomainTcpForwarding(customerDomain,sshDomainProxy,host,port,type,debugWriter,disableSDPLog);
			}
			// Assigned before the null check, so a lookup that finds nothing clears the previously
			// held forwarding.
			domainTcpForwarding=fwd;
			if(fwd==null) {
				printDebug("DPM: no ssh proxy found for "+host+":"+port+" in cd:sdp "+customerDomain+":"+sshDomainProxy);
				return null;
			}
			// This sftp host check only adds a debug line; the mapping returned is built the same
			// way as for any other host.
			if("sftp".equalsIgnoreCase(type)&&"jeebox-client".equalsIgnoreCase(host)) {
				printDebug("SDM: special mapping "+type+"://"+host+":"+port+" to "+type+"://"+fwd.getProxyHost()+":"+fwd.getProxyPort());
			}
			domainTcpForwarding=fwd;
			if(type!=null) {
				fwd.setType(type);
			}
			Object[] ret=new Object[5];
			ret[0]=fwd.getProxyHost();
			ret[1]=new Integer(fwd.getProxyPort());
			ret[2]=fwd.getSshDomainProxy().getSshTunnel();
			ret[3]=fwd;
			ret[4]=this;	// that's me hook
			printDebug("DPM: got ssh socket cnx "+fwd.toString()+" thru ssh-tunnel "+ret[2]);
			return ret;
		} catch(java.net.SocketException e) {
			throw new RuntimeException("connection error retrieving ssh socket for "+host+":"+port+" from cd:sdp "+customerDomain+":"+sshDomainProxy,e);
		} catch(Exception e) {
			printDebug("DPM: error retrieving ssh socket for "+host+":"+port+" from cd:sdp "+customerDomain+":"+sshDomainProxy,e);
			throw new RuntimeException("error retrieving ssh socket for "+host+":"+port,e);
		}
	}

	@MethodInvisible("true")
	@MethodInvisibleInUI("true")
	public Object[] getDomainProxyMappingConnectionRemote(int remotePort,String type) {
		try {
			DomainTcpForwarding d;
			if("true".equals(System.getProperty("zenvizo.connector.standalone"))) {	// front end go through service
				d=ClientDomainManager.getDomainProxyMappingRemote(sshDomainProxy,remotePort);
			} else {
				d=Manager.getInstance().getDomainManager().getDomainTcpForwardingRemote(customerDomain,sshDomainProxy,remotePort);
			}
			domainTcpForwarding=d;
			if(d==null) {
				printDebug("DPM: no ssh proxy found for "+remotePort+" in cd:sdp "+customerDomain+":"+sshDomainProxy);
				return null;
			}
			domainTcpForwarding=d;
			if(type!=null) {
				d.setType(type);
			}
			Object[] ret=new Object[5];
			ret[0]=d.getProxyHost();
			ret[1]=new Integer(d.getRemotePort());
			ret[2]=d.getSshDomainProxy().getSshTunnel();
			ret[3]=d;
			ret[4]=this;	// that's me hook
			printDebug("DPM: got ssh socket (remote) cnx "+d.toString()+" thru ssh-tunnel "+ret[2]);
			return ret;
		} catch(java.net.SocketException e) {
			throw new RuntimeException("connection error retrieving ssh socket for remote port "+remotePort+" in cd:sdp "+customerDomain+":"+sshDomainProxy,e);
		} catch(Exception e) {
			printDebug("DPM: error retrieving ssh socket for remote port "+remotePort+" in cd:sdp "+customerDomain+":"+sshDomainProxy,e);
			throw new RuntimeException("error retrieving ssh socket for remote port "+remotePort,e);
		}
	}

	@MethodInvisible("true")
	@MethodInvisibleInUI("true")
	public String getDomainProxyMappingURL(String url) {
		try {
			URLParser parser=new URLParser(url);
			if(parser.getPort()==-1) {
				if("smb".equals(parser.getProtocol())||"cifs".equals(parser.getProtocol())) {
					parser.setPort(445);
				} else if("http".equals(parser.getProtocol())) {
					parser.setPort(80);
				} else if("https".equals(parser.getProtocol())) {
					parser.setPort(443);
				} else if("ftp".equals(parser.getProtocol())) {
					parser.setPort(21);
				} else if("sftp".equals(parser.getProtocol())) {
					parser.setPort(22);
				}
			}
			DomainTcpForwarding d;
			if("true".equals(System.getProperty("zenvizo.connector.standalone"))) {	// front end go through service
				d=ClientDomainManager.getDomainProxyMapping(sshDomainProxy,parser.getHost(),parser.getPort(),parser.getProtocol());
			} else {
				d=Manager.getInstance().getDomainManager().getDomainTcpForwarding(customerDomain,sshDomainProxy,parser.getHost(),parser.getPort(),parser.getProtocol(),debugWriter);
			}
			domainTcpForwarding=d;
			if(d==null) {
				printDebug("DPM: no ssh proxy found for "+url);
				return null;
			}
			// The URL scheme becomes the forwarding type; then only host and port are swapped, and
			// the rest of the result comes from the parser's toString.
			d.setType(parser.getProtocol());
			parser.setHost(d.getProxyHost());
			parser.setPort(d.getProxyPort());
			return parser.toString();
		} catch(java.net.MalformedURLException e) {
			printDebug("DPM: error parsing mapping URL ["+url+"]",e);
			return null;
		} catch(java.net.SocketException e) {
			throw new RuntimeException("connection error retrieving ssh URL for url "+url,e);
		} catch(Exception e) {
			printDebug("DPM: error retrieving ssh URL for url "+url+" in cd:sdp "+customerDomain+":"+sshDomainProxy,e);
			throw new RuntimeException("error retrieving ssh URL for url "+url,e);
		}
	}

	@MethodInvisible("true")
	@MethodInvisibleInUI("true")
	public String getDomainProxyMappingJdbcUrl(String url) {
		try {
			JdbcURLParser parser=new JdbcURLParser(url);
			// Returns null before any lookup, the same value as for a URL with no forwarding.
			if("file".equals(parser.getSubtype())||"mem".equals(parser.getSubtype())) {	// no mapping for local db
				return null;
			}
			DomainTcpForwarding d;
			if("true".equals(System.getProperty("zenvizo.connector.standalone"))) {	// front end go through service
				// Unlike the other standalone lookups, this one also passes customerDomain. The
				// type is always "jdbc", whatever the driver.
				d=ClientDomainManager.getDomainProxyMapping(customerDomain,sshDomainProxy,parser.getHost(),parser.getPort(),"jdbc");
			} else {
				d=Manager.getInstance().getDomainManager().getDomainTcpForwarding(customerDomain,sshDomainProxy,parser.getHost(),parser.getPort(),"jdbc",debugWriter);
			}
			domainTcpForwarding=d;
			if(d==null) {
				printDebug("DPM: no ssh proxy found for JDBC URL "+url+" in cd:sdp "+customerDomain+":"+sshDomainProxy);
				return null;
			}
			d.setType("jdbc");
			parser.setHost(d.getProxyHost());
			parser.setPort(d.getProxyPort());
			return parser.toString();
		} catch(java.net.MalformedURLException e) {
			printDebug("DPM: error parsing JDBC URL ["+url+"]",e);
			return null;
		} catch(java.net.SocketException e) {
			throw new RuntimeException("connection error retrieving ssh JDBC URL for "+url,e);
		} catch(Exception e) {
			printDebug("DPM: error retrieving ssh JDBC URL for "+url+" in cd:sdp "+customerDomain+":"+sshDomainProxy,e);
			throw new RuntimeException("error retrieving ssh JDBC URL for "+url,e);
		}
	}

	@MethodInvisible("true")
	@MethodInvisibleInUI("true")
	public MailAccount getDomainProxyMappingMailAccount(MailAccount ma) {
		// An explicit positive port wins; otherwise pop3 gets 110 and imap gets 143. Any other
		// protocol without a port is looked up with port 0.
		int port=0;
		try {
			if(ma.getPort()>0) {
				port=ma.getPort();
			} else if("pop3".equalsIgnoreCase(ma.getProto())) {
				port=110;
			} else if("imap".equalsIgnoreCase(ma.getProto())) {
				port=143;
			}
			DomainTcpForwarding d;
			if("true".equals(System.getProperty("zenvizo.connector.standalone"))) {	// front end go through service
				d=ClientDomainManager.getDomainProxyMapping(sshDomainProxy,ma.getHost(),port,ma.getProto());
			} else {
				d=Manager.getInstance().getDomainManager().getDomainTcpForwarding(customerDomain,sshDomainProxy,ma.getHost(),port,ma.getProto(),debugWriter);
			}
			domainTcpForwarding=d;
			if(d==null) {
				printDebug("DPM: no ssh proxy found for MailAccount "+ma.getHost()+":"+port+" in cd:sdp "+customerDomain+":"+sshDomainProxy);
				return null;
			}
			// The account passed in is changed in place and returned, so the caller's own instance
			// now points at the forwarded host and port.
			d.setType(ma.getProto());
			printDebug("DPM: got ssh MailAccount for "+ma.getHost()+":"+port+" -> "+d.getProxyHost()+":"+d.getProxyPort()+" in cd:sdp "+customerDomain+":"+sshDomainProxy);
			ma.setHost(d.getProxyHost());
			ma.setPort(d.getProxyPort());
			return ma;
		} catch(java.net.SocketException e) {
			throw new RuntimeException("connection error retrieving ssh MailAccount for "+ma.getHost()+":"+port,e);
		} catch(Exception e) {
			printDebug("DPM: error retrieving ssh MailAccount for "+ma.getHost()+":"+port+" in cd:sdp "+customerDomain+":"+sshDomainProxy,e);
			throw new RuntimeException("error retrieving ssh MailAccount for "+ma.getHost()+":"+port,e);
		}
	}

	@MethodInvisible("true")
	@MethodInvisibleInUI("true")
	public URLName getDomainProxyMappingURLName(String protocol,String host,int port,String mbox,String user,String password) {
		try {
			DomainTcpForwarding d;
			if("true".equals(System.getProperty("zenvizo.connector.standalone"))) {	// front end go through service
				// The lookup always uses the type "mail", but the forwarding is then tagged with
				// the given protocol.
				d=ClientDomainManager.getDomainProxyMapping(sshDomainProxy,host,port,"mail");
			} else {
				d=Manager.getInstance().getDomainManager().getDomainTcpForwarding(customerDomain,sshDomainProxy,host,port,"mail",debugWriter);
			}
			domainTcpForwarding=d;
			if(d==null) {
				printDebug("DPM: no ssh proxy found for URLName "+host+":"+port+" in cd:sdp "+customerDomain+":"+sshDomainProxy);
				return null;
			}
			d.setType(protocol);
			// Mailbox, user and password are copied unchanged; only host and port come from the
			// forwarding.
			URLName un=new URLName(protocol,d.getProxyHost(),d.getProxyPort(),mbox,user,password);
			printDebug("DPM: got ssh URLName for "+host+":"+port+" -> "+un);
			return un;
		} catch(java.net.SocketException e) {
			throw new RuntimeException("connection error retrieving ssh URLName for "+host+":"+port,e);
		} catch(Exception e) {
			printDebug("DPM: error retrieving ssh URLName for "+host+":"+port+" in cd:sdp "+customerDomain+":"+sshDomainProxy,e);
			throw new RuntimeException("error retrieving ssh URLName for "+host+":"+port,e);
		}
	}

	@MethodInvisible("true")
	@MethodInvisibleInUI("true")
	public java.util.Properties getDomainProxyMappingSmtpParameters(java.util.Properties p) {
		// Standalone mode returns null before the properties are read.
		if("true".equals(System.getProperty("zenvizo.connector.standalone"))) {	// front end go through service
			return null;
		}
		String host=null;
		// Falls back to 25 when mail.smtp.port is absent. A non-numeric value throws
		// NumberFormatException, which ends in the generic catch and is rethrown as
		// RuntimeException.
		int port=25;
		try {
			host=p.getProperty("mail.smtp.host");
			if(p.getProperty("mail.smtp.port")!=null) {
				port=Integer.parseInt(p.getProperty("mail.smtp.port"));
			}
			DomainTcpForwarding d;
			if("true".equals(System.getProperty("zenvizo.connector.standalone"))) {	// front end go through service
				d=ClientDomainManager.getDomainProxyMapping(sshDomainProxy,host,port,"smtp");
			} else {
				d=Manager.getInstance().getDomainManager().getDomainTcpForwarding(customerDomain,sshDomainProxy,host,port,"smtp",debugWriter);
			}
			domainTcpForwarding=d;
			if(d==null) {
				printDebug("DPM: no ssh proxy found for smtp "+host+":"+port+" in cd:sdp "+customerDomain+":"+sshDomainProxy);
				// With no forwarding, the properties come back untouched rather than null.
				return p;
			}
			d.setType("smtp");
			printDebug("got ssh smtp for "+host+":"+port+" -> "+d.getProxyHost()+":"+d.getProxyPort());
			// Updates the caller's Properties in place. The port is stored as a String because
			// Properties.getProperty returns only String values.
			p.put("mail.smtp.host",d.getProxyHost());
			p.put("mail.smtp.port",""+d.getProxyPort());
			return p;
		} catch(java.net.SocketException e) {
			throw new RuntimeException("connection error retrieving ssh SMTP for "+host+":"+port,e);
		} catch(Exception e) {
			printDebug("DPM: error retrieving ssh SMTP for "+host+":"+port+" in cd:sdp "+customerDomain+":"+sshDomainProxy,e);
			throw new RuntimeException("error retrieving ssh SMTP for "+host+":"+port,e);
		}
	}

	@MethodInvisible("true")
	public DomainNotification[] getDomainNotification() {
		if("true".equals(System.getProperty("zenvizo.connector.standalone"))) {
			return null;
		}
		try {
			// An unknown domain and any failure both give null; failures are printed straight to
			// System.err, whatever the debug flag.
			CustomerDomain cd=Manager.getInstance().getDomainManager().getCustomerDomain(customerDomain);
			if(cd==null)
				return null;
			return cd.getDomainNotification();
		} catch(Exception e) {
			System.err.println("error retrieving DomainNotification for customerDomain="+customerDomain+" : "+e.toString());
			return null;
		}
	}

	@MethodInvisible("true")
	@MethodInvisibleInUI("true")
	public DomainNotification getDomainNotification(String name) {
		if("true".equals(System.getProperty("zenvizo.connector.standalone"))) {
			return null;
		}
		// Matches names case-insensitively, and the first match wins; name must be non-null, since
		// equalsIgnoreCase is called on it.
		DomainNotification[] dns=getDomainNotification();
		if(dns==null)
			return null;
		for(DomainNotification dn : dns) {
			if(name.equalsIgnoreCase(dn.getName())) {
				return dn;
			}
		}
		return null;
	}

	@MethodInvisible("true")
	@MethodInvisibleInUI("true")
	public void addRemotePort(int locaPort,int remotePort,String bindAddress) {
		if("true".equals(System.getProperty("zenvizo.connector.standalone"))) {	// front end go through service
			return;
		}
		try {
			if(Manager.getInstance().getDomainManager().addDomainTcpForwardingRemote(customerDomain,sshDomainProxy,locaPort,remotePort,bindAddress)) {
				printDebug("DPM: remote port "+locaPort+" -> "+remotePort+":"+bindAddress+" added in ssh tunnel");
			}
		} catch(java.net.SocketException e) {
			throw new RuntimeException("connection error adding remote port "+locaPort+" -> "+remotePort+":"+bindAddress+" in ssh tunel",e);
		}
	}

	@MethodInvisible("true")
	@MethodInvisibleInUI("true")
	public void removeRemotePort(int port) {
		if("true".equals(System.getProperty("zenvizo.connector.standalone"))) {	// front end go through service
			return;
		}
		// Unlike addRemotePort, no exception is caught here; failures propagate as thrown.
		if(Manager.getInstance().getDomainManager().removeDomainTcpForwardingRemote(customerDomain,sshDomainProxy,port)) {
			printDebug("DPM: remote port "+port+" removed from ssh tunnel");
		}
	}

	@MethodInvisible("true")
	@MethodInvisibleInUI("true")
	protected void printDebug(String msg) {
		printDebug(msg,null);
	}

	@MethodInvisible("true")
	@MethodInvisibleInUI("true")
	protected void printDebug(String msg,Throwable t) {
		// Both the message and the stack trace need debug on and a non-null writer; a null
		// Throwable prints the message alone.
		if(debug&&(debugWriter!=null)) {
			debugWriter.println(msg);
		}
		if((t!=null)&&debug&&(debugWriter!=null)) {
			t.printStackTrace(debugWriter);
		}
	}

	@MethodInvisible("true")
	@MethodInvisibleInUI("true")
	public static void printMessage(String msg) {
		printMessage(msg,null);
	}

	@MethodInvisible("true")
	@MethodInvisibleInUI("true")
	public static void printMessage(String msg,Throwable t) {
		try {
			// Static, so it ignores any instance debug flag. In standalone mode, or when the
			// current thread has no domain, it prints to System.err; otherwise it logs at INFO to
			// a log4j logger named after the thread's domain. Any exception raised while logging
			// is swallowed.
			if("true".equals(System.getProperty("zenvizo.connector.standalone"))||StringUtility.isEmpty(Container.getThreadDomain())) {
				if(msg!=null) {
					System.err.println(msg);
				}
				if(t!=null) {
					t.printStackTrace();
				}
			} else if(msg!=null&&t==null) {
				org.apache.log4j.Logger.getLogger(Container.getThreadDomain()).info(msg);
			} else if(msg!=null&&t!=null) {
				org.apache.log4j.Logger.getLogger(Container.getThreadDomain()).info(msg,t);
			} else if(msg==null&&t!=null) {
				org.apache.log4j.Logger.getLogger(Container.getThreadDomain()).info(t);
			}
		} catch(Exception e) {
		}
	}

	@Override
	@MethodInvisible("true")
	@MethodInvisibleInUI("true")
	public String toString() {
		return  "customerDomain="+customerDomain+" sshDomainProxy="+sshDomainProxy;
	}
}
