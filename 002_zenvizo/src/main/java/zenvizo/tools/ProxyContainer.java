/*
 * Opens and closes port forwardings through a single SSH session built from an ADTServerModel's
 * connection settings. Each open call first sends a text command over the session asking the
 * remote side to prepare a connection. The remote side answers with "OK <port>" or "ERR
 * <message>". On success the call sets up the matching local or remote SSH forwarding and returns
 * a DomainTcpForwarding that also holds the shared tunnel. Forwardings stay in the map until their
 * close method or disconnect tears them down; the session is connected lazily on first use and
 * ends only in disconnect.
 */
package zenvizo.tools;

import com.jcraft.jsch.JSchException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import zenvizo.adt.ADTServerModel;
import zenvizo.server.deploy.runtime.DomainTcpForwarding;
import zenvizo.server.deploy.runtime.SshDomainProxy;
import zenvizo.util.Cipher;
import zenvizo.util.StringUtility;

public class ProxyContainer{
	
	/**
	 * The one tunnel shared by every forwarding this container opens; each returned SshDomainProxy
	 * also holds a reference to it.
	 */
	SshTunnel sshTunnel;
	/**
	 * Open forwardings, each mapped to itself so that disconnect can find all of them; entries are
	 * added after a successful open and removed as the last step of a close.
	 */
	HashMap<DomainTcpForwarding,DomainTcpForwarding> forwarding = new HashMap<DomainTcpForwarding,DomainTcpForwarding>();
		
	/**
	 * Only configures the tunnel; no connection is made until the first open call.
	 */
	ProxyContainer(ADTServerModel asModel){
		
		this.sshTunnel = new JBSshTunnel();
		
		sshTunnel.setDebug(asModel.getDebug());
		sshTunnel.setHost(asModel.getSshHost());
		sshTunnel.setPort(asModel.getSshPort());
		sshTunnel.setUser(asModel.getSshUser());
		
		// Password and passphrase are stored encrypted in the model and decrypted with Cipher only
		// when present; an empty value leaves that tunnel field unset.
		if( !StringUtility.isEmpty(asModel.getSshPassword()) )
			sshTunnel.setPassword(Cipher.decrypt("ADT",asModel.getSshPassword()));
		if( !StringUtility.isEmpty(asModel.getSshPassPhrase()) ) 
			sshTunnel.setPassPhrase(Cipher.decrypt("ADT",asModel.getSshPassPhrase()));
		
		sshTunnel.setPrivateKey(asModel.getSshPrivateKey());
		sshTunnel.setKnownHosts(asModel.getSshKnownHosts());
		
	}
			
	public DomainTcpForwarding getDomainTcpForwarding(String customerDomain, String sshDomainProxy, String host, int port, String type){
		
		String msg = "ProxyContainer.getDomainTcpForwarding: customerDomain="+customerDomain+" sshDomainProxy="+sshDomainProxy+" host="+host+" port="+port+" type="+type;

		System.err.println(msg);
		
		// With a null domain, proxy name or tunnel, nothing is sent and null is returned.
		if( customerDomain!=null && sshDomainProxy!=null && sshTunnel!=null){
			
			String command = "open-test-cnx:"+customerDomain+":"+sshDomainProxy+":"+host+":"+port+":"+type;
						
			try{
				
				if( !sshTunnel.isConnected() ) sshTunnel.connect();
				
				System.err.println("ssh-will-exec ["+command+"] - connected="+sshTunnel.isConnected());
				
				String resp;
				// Only a JSchException whose message is exactly "session is down" gets one
				// reconnect and one retry. Any other JSchException, or a second failure, reaches
				// the outer catch and is wrapped in a RuntimeException naming the command.
				try{
					resp = sshTunnel.execute(command);					
				}
				catch(JSchException e){
					if( !"session is down".equals(e.getMessage()) ) throw e;
					
					sshTunnel.disconnect();
					sshTunnel.connect();
					
					resp = sshTunnel.execute(command);
				}
								
				System.err.println("ssh-exec ["+command+"] = "+resp);
								
				// The reply decides the outcome: "ERR no route" throws a RuntimeException with
				// message "no route", while null or any other text without the "OK " prefix throws
				// with the whole command and reply.
				if( resp==null || !resp.startsWith("OK ") ){
					if( resp!=null && resp.startsWith("ERR ") ) throw new RuntimeException(resp.substring(4));
					throw new RuntimeException("ssh-exec error on command ["+command+"] : "+resp);
				}
				
				// The port follows the three-character prefix, so "OK 4321" gives 4321; text that
				// is not a number throws NumberFormatException, which the RuntimeException catch
				// passes on unchanged.
				int jbPort = Integer.parseInt(resp.substring(3));

				// The port returned by the tunnel is where local clients connect and becomes the
				// proxy port; the port from the reply becomes the target port, which the close
				// command later sends back.
				int localPort = sshTunnel.addPortForwarding("localhost",jbPort);
				
				DomainTcpForwarding dpm = new DomainTcpForwarding();
				dpm.setType(type);
				dpm.setProxyHost("localhost");
				dpm.setProxyPort(localPort);
				dpm.setTargetHost(host);
				dpm.setTargetPort(jbPort);
				dpm.setSshDomainProxy(new SshDomainProxy());
				dpm.getSshDomainProxy().setName(sshDomainProxy);
				dpm.getSshDomainProxy().setSshTunnel(sshTunnel);
				
				// The address list is optional: a failing or non-OK reply is only printed, and the
				// forwarding is still recorded and returned.
				try{
					String cmd = "info-ssh-dom:"+customerDomain+":"+sshDomainProxy;
					String descr = sshTunnel.execute(cmd);
					System.err.println("ssh-exec ["+cmd+"] = "+descr);
					
					if( descr!=null && descr.startsWith("OK ") ) dpm.getSshDomainProxy().setIpAddresses( StringUtility.toArray( descr.substring(3), ",", true) );
				}
				catch(Exception e){
					e.printStackTrace();
				}
				
				forwarding.put(dpm, dpm);
				
				return dpm;
			}
			catch(RuntimeException e){
				// Runtime failures, including the ERR replies above, pass through as they are;
				// checked ones are wrapped with the command text.
				throw e;
			}
			catch(Exception e){
				throw new RuntimeException("ssh-exec error on command ["+command+"]",e);
			}
		}
		return null;
		
	}
	
	/**
	 * Removes the local forwarding before telling the remote side to close the connection for the
	 * target port. Any exception is printed and swallowed; since map removal is the last step, a
	 * failed close leaves the entry in place for disconnect to try again.
	 */
	public void closeDomainTcpForwarding(String customerDomain, DomainTcpForwarding fwd){
		
		if( sshTunnel == null ) return;
		
		try{
			
			sshTunnel.removePortForwarding(fwd.getProxyPort());
			
			String command = "close-test-cnx:"+customerDomain+":"+fwd.getSshDomainProxy().getName()+":"+fwd.getTargetPort();
			String resp = sshTunnel.execute(command);
			System.err.println("ssh-exec ["+command+"] = "+resp);
			
			// Zeroed ports mark the forwarding as closed for callers that still hold it.
			fwd.setProxyPort(0);
			fwd.setTargetPort(0);
			
			forwarding.remove(fwd);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Same command, retry and reply handling as getDomainTcpForwarding, but it sets up a reverse
	 * forwarding through the tunnel on the given remote port.
	 */
	public DomainTcpForwarding getDomainTcpForwardingRemote(String customerDomain, String sshDomainProxy, int remotePort){
		
		String msg = "ProxyContainer.getDomainTcpForwardingRemote: customerDomain="+customerDomain+" sshDomainProxy="+sshDomainProxy+" remotePort="+remotePort;

		System.err.println(msg);
		
		if( customerDomain!=null && sshDomainProxy!=null && sshTunnel!=null){
			
			String command = "open-test-cnx-remote:"+customerDomain+":"+sshDomainProxy+":"+remotePort;
						
			try{
				
				if( !sshTunnel.isConnected() ) sshTunnel.connect();
				
				System.err.println("ssh-will-exec ["+command+"] - connected="+sshTunnel.isConnected());
				
				String resp;
				try{
					resp = sshTunnel.execute(command);					
				}
				catch(JSchException e){
					if( !"session is down".equals(e.getMessage()) ) throw e;
					
					sshTunnel.disconnect();
					sshTunnel.connect();
					
					resp = sshTunnel.execute(command);
				}
								
				System.err.println("ssh-exec ["+command+"] = "+resp);
								
				if( resp==null || !resp.startsWith("OK ") ){
					if( resp!=null && resp.startsWith("ERR ") ) throw new RuntimeException(resp.substring(4));
					throw new RuntimeException("ssh-exec error on command ["+command+"] : "+resp);
				}
				
				int jbPort = Integer.parseInt(resp.substring(3));

				int realPort = sshTunnel.addPortForwardingRemote("127.0.0.1", remotePort, "localhost", 0);
				
				DomainTcpForwarding dpm = new DomainTcpForwarding();
				dpm.setLocalPort(jbPort);
				dpm.setRemotePort(realPort);
				dpm.setRemoteBindAddress("127.0.0.1");
				dpm.setRemoteHost("localhost");
				dpm.setSshDomainProxy(new SshDomainProxy());
				dpm.getSshDomainProxy().setName(sshDomainProxy);
				dpm.getSshDomainProxy().setSshTunnel(sshTunnel);
				
				try{
					String cmd = "info-ssh-dom:"+customerDomain+":"+sshDomainProxy;
					String descr = sshTunnel.execute(cmd);
					System.err.println("ssh-exec ["+cmd+"] = "+descr);
					
					if( descr!=null && descr.startsWith("OK ") ) dpm.getSshDomainProxy().setIpAddresses( StringUtility.toArray( descr.substring(3), ",", true) );
				}
				catch(Exception e){
					e.printStackTrace();
				}
				
				forwarding.put(dpm, dpm);
				
				return dpm;
			}
			catch(RuntimeException e){
				throw e;
			}
			catch(Exception e){
				throw new RuntimeException("ssh-exec error on command ["+command+"]",e);
			}
		}
		return null;
		
	}
	
	/**
	 * Closes through the remote and local port fields that getDomainTcpForwardingRemote set, like
	 * closeDomainTcpForwarding.
	 */
	public void closeDomainTcpForwardingRemote(String customerDomain, DomainTcpForwarding fwd){
		
		if( sshTunnel == null ) return;
		
		try{
			
			// The remote port stored at open selects the forwarding to remove, and the local port
			// from the OK reply goes into the close command.
			sshTunnel.removePortForwardingRemote(fwd.getRemotePort());
			
			String command = "close-test-cnx-remote:"+customerDomain+":"+fwd.getSshDomainProxy().getName()+":"+fwd.getLocalPort();
			String resp = sshTunnel.execute(command);
			System.err.println("ssh-exec ["+command+"] = "+resp);
			
			fwd.setLocalPort(0);
			fwd.setRemotePort(0);
			
			forwarding.remove(fwd);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Closes every recorded forwarding, using the remote close when the remote port is non-zero
	 * and the local close otherwise, then ends the SSH session; all exceptions are ignored.
	 */
	public void disconnect(String customerDomain){
		
		try{
			// iterate over a copy: closing a forwarding removes it from the map
			Iterator<DomainTcpForwarding> it = new ArrayList<DomainTcpForwarding>(forwarding.keySet()).iterator();
			while(it.hasNext()){
				DomainTcpForwarding fwd = it.next();
				if( fwd.getRemotePort()!=0 ) closeDomainTcpForwardingRemote(customerDomain,fwd);
				else closeDomainTcpForwarding(customerDomain,fwd);
			}
			
			sshTunnel.disconnect();
		}
		catch(Exception e){}
	}
		
}
