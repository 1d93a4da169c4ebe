package zenvizo.tools.sshd;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.CustomerDomain;
import zenvizo.server.deploy.runtime.SshDomainProxy;
import zenvizo.tools.JBSshTunnel;
import zenvizo.tools.SshUser;
import zenvizo.tools.Sshd;
import zenvizo.tools.TcpProxy;
import zenvizo.util.BeanProperties;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;
import org.apache.log4j.Logger;

@ClassVersion(date={"07/10/2012","14/12/2012",
"25/07/2013","31/10/2013","04/12/2013","13/12/2013","19/06/2015","16/06/2016",
"23/12/2016","23/05/2017","09/04/2018","11/09/2018","17/10/2018","14/12/2021"},
reason={"port forwarding","PrivateFileSystem","exec channel + enablePrivateKeyAuth",
"TcpProxy as we can't bind forwarded port to anything but localhost (GatewayPorts yes)",
"changed boolean functionnality names","AdminCommand + enableJbSshTunneling + maxAuthRequest/authTimeout/idleTimeout","userAdminClass",
"bug fixed : PrivateNativeSshFile refuse acces to file outside homeDir (using ../..) + blacklistFilter + SshUser",
"sftp+scp user only can connect even if not member of sys group","shellEnabledForAdmin",
"handle customerDomains","sshAuthentication class","black-listing can be now used with white-listing","bug fixed : CSVParser.close was never called"})
public class SshServer extends Thread implements Sshd
{
	protected Logger log4j = Logger.getLogger("sshd");

	String jeeboxHost;
	int jeeboxPort;

	// Read once at class load; changing the system property later has no effect.
	protected static final boolean external=("true".equals(System.getProperty("zenvizo.connector.standalone"))) ? true : false;

	HashMap<String,ArrayList<TcpProxy>> proxies = new HashMap<String,ArrayList<TcpProxy>>();

	JBSshTunnel jbSshTunnel;

	// SSHD connected user(s) informations
	// - key is the normalized username (see normalizeUsername) followed by the ip address
	HashMap<String,SshUser> connectedUsers=new HashMap<String,SshUser>();

	// known keys by ip:userName, handed over to the SshUser when that user connects
	private HashMap<String,String> knownKeys=new HashMap<String,String>();

	// ======================= JEEBOX CLIENT SETTINGS =============================

	@Override
	public Properties getJeeboxClientProperties(String jeeboxName)
	{
		// In standalone connector mode there is no local Manager, so every client method returns a
		// fixed null, "ERR" or empty result.
		if(external)
			return null; // not supported

		String customerDomain=null;
		// A tab separates "customerDomain\tjeeboxName", as built by getJeeboxClients. With no tab,
		// or one at index 0, the whole string is the name and the customer domain stays null. The
		// same split recurs in every client method below.
		int dot=jeeboxName.indexOf('\t');
		if(dot>0)
		{
			customerDomain=jeeboxName.substring(0,dot);
			jeeboxName=jeeboxName.substring(dot+1);
		}

		SshDomainProxy sdp=Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);
		if(sdp==null)
			return null;

		return BeanProperties.getProperties(sdp,false);
	}

	@Override
	public String executeJeeboxClientCommand(String jeeboxName,String cmd)
	{
		if(external)
			return "ERR";

		String customerDomain=null;
		int dot=jeeboxName.indexOf('\t');
		if(dot>0)
		{
			customerDomain=jeeboxName.substring(0,dot);
			jeeboxName=jeeboxName.substring(dot+1);
		}

		SshDomainProxy dp=Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);
		if(dp==null)
			return "ERR : jeebox client "+jeeboxName+" not found";

		// "edit" and "jbxupd:" are handled by the domain manager's definition calls; every other
		// cmd goes to the client itself.
		if("edit".equals(cmd))
			return Manager.getInstance().getDomainManager().getSshDomainProxyDefinition(customerDomain,jeeboxName);
		else if(cmd.startsWith("jbxupd:"))
		{
			// 7 is the length of "jbxupd:"; the rest of cmd is the new XML definition.
			String xml=cmd.substring(7);
			return Manager.getInstance().getDomainManager().setSshDomainProxyDefinition(customerDomain,jeeboxName,xml);
		}

		return Manager.getInstance().getDomainManager().executeJeeboxClientCommand(dp,cmd);
	}

	@Override
	public String getJeeboxClientThreads(String jeeboxName)
	{
		if(external)
			return "ERR";

		String customerDomain=null;
		int dot=jeeboxName.indexOf('\t');
		if(dot>0)
		{
			customerDomain=jeeboxName.substring(0,dot);
			jeeboxName=jeeboxName.substring(dot+1);
		}

		SshDomainProxy dp=Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);
		if(dp==null)
			return "ERR : jeebox client "+jeeboxName+" not found";

		return Manager.getInstance().getDomainManager().executeJeeboxClientCommand(dp,"list-threads");
	}

	@Override
	public String getJeeboxClientNumberOfMailToSend(String jeeboxName)
	{
		return getJeeboxClientNumberOfMailToSend(jeeboxName,"MTA");
	}

	@Override
	public String getJeeboxClientNumberOfMailToSend(String jeeboxName,String threadName)
	{
		if(external)
			return "ERR";

		String customerDomain=null;
		int dot=jeeboxName.indexOf('\t');
		if(dot>0)
		{
			customerDomain=jeeboxName.substring(0,dot);
			jeeboxName=jeeboxName.substring(dot+1);
		}

		SshDomainProxy dp=Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);
		if(dp==null)
			return "ERR : jeebox client "+jeeboxName+" not found";

		return Manager.getInstance().getDomainManager().executeJeeboxClientCommand(dp,"gnomts:"+threadName);
	}

	@Override
	public String getJeeboxClientMailToSend(String jeeboxName,String threadName)
	{
		if(external)
			return "ERR";

		String customerDomain=null;
		int dot=jeeboxName.indexOf('\t');
		if(dot>0)
		{
			customerDomain=jeeboxName.substring(0,dot);
			jeeboxName=jeeboxName.substring(dot+1);
		}

		SshDomainProxy dp=Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);
		if(dp==null)
			return "ERR : jeebox client "+jeeboxName+" not found";

		return Manager.getInstance().getDomainManager().executeJeeboxClientCommand(dp,"gpm:"+threadName);
	}

	@Override
	public String resetJeeboxClientAllScheduledDeliveryTime(String jeeboxName)
	{
		return resetJeeboxClientAllScheduledDeliveryTime(jeeboxName,"MTA");
	}

	@Override
	public String resetJeeboxClientAllScheduledDeliveryTime(String jeeboxName,String threadName)
	{
		if(external)
			return "ERR";

		String customerDomain=null;
		int dot=jeeboxName.indexOf('\t');
		if(dot>0)
		{
			customerDomain=jeeboxName.substring(0,dot);
			jeeboxName=jeeboxName.substring(dot+1);
		}

		SshDomainProxy dp=Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);
		if(dp==null)
			return "ERR : jeebox client "+jeeboxName+" not found";

		return Manager.getInstance().getDomainManager().executeJeeboxClientCommand(dp,"rasdt:"+threadName);
	}

	@Override
	public String createJeeboxClientMtaCtrlFiles(String jeeboxName,String threadName)
	{
		if(external)
			return "ERR";

		String customerDomain=null;
		int dot=jeeboxName.indexOf('\t');
		if(dot>0)
		{
			customerDomain=jeeboxName.substring(0,dot);
			jeeboxName=jeeboxName.substring(dot+1);
		}

		SshDomainProxy dp=Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);
		if(dp==null)
			return "ERR : jeebox client "+jeeboxName+" not found";

		return Manager.getInstance().getDomainManager().executeJeeboxClientCommand(dp,"mkctrl:"+threadName);
	}

	@Override
	public String getJeeboxClientThreadsSC(String jeeboxName,String threadName)
	{
		if(external)
			return "ERR";

		String customerDomain=null;
		int dot=jeeboxName.indexOf('\t');
		if(dot>0)
		{
			customerDomain=jeeboxName.substring(0,dot);
			jeeboxName=jeeboxName.substring(dot+1);
		}

		SshDomainProxy dp=Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);
		if(dp==null)
			return "ERR : jeebox client "+jeeboxName+" not found";

		return Manager.getInstance().getDomainManager().executeJeeboxClientCommand(dp,"getssc:"+threadName);
	}

	@Override
	public String executeJeeboxClientThreadsSC(String jeeboxName,String threadName,String cmd)
	{
		if(external)
			return "ERR";

		String customerDomain=null;
		int dot=jeeboxName.indexOf('\t');
		if(dot>0)
		{
			customerDomain=jeeboxName.substring(0,dot);
			jeeboxName=jeeboxName.substring(dot+1);
		}

		SshDomainProxy dp=Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);
		if(dp==null)
			return "ERR : jeebox client "+jeeboxName+" not found";

		return Manager.getInstance().getDomainManager().executeJeeboxClientCommand(dp,"execssc:"+threadName+":"+cmd);
	}

	@Override
	public String[] getJeeboxClients()
	{
		if(external)
			return new String[0];

		ArrayList<String> l=new ArrayList<String>();
		CustomerDomain[] cd=Manager.getInstance().getDomainManager().getCustomerDomain();
		if(cd!=null)
		{
			for(int i=0;i<cd.length;i++)
			{
				String cdn=cd[i].getName();
				// The "default" domain gets no prefix and no tab, so its names come back bare and
				// later resolve with a null customer domain.
				if("default".equals(cdn))
					cdn="";
				else
					cdn+="\t";
				SshDomainProxy[] dp=cd[i].getSshDomainProxy();
				if(dp!=null)
				{
					for(int j=0;j<dp.length;j++)
					{
						// A non-empty group is appended as ":group"; such names are for display,
						// and the lookups here do not strip the suffix.
						if(StringUtility.isEmpty(dp[j].getGroup()))
							l.add(cdn+dp[j].getName());
						else
							l.add(cdn+dp[j].getName()+":"+dp[j].getGroup());
					}
				}
			}
		}
		return l.toArray(new String[l.size()]);
	}

	@Override
	public String restartSshDomainProxyTunnel(String jeeboxName)
	{
		if(external)
			return "ERR";

		String customerDomain=null;
		int dot=jeeboxName.indexOf('\t');
		if(dot>0)
		{
			customerDomain=jeeboxName.substring(0,dot);
			jeeboxName=jeeboxName.substring(dot+1);
		}

		SshDomainProxy dp=Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);
		if(dp==null)
			return "ERR : jeebox client "+jeeboxName+" not found";

		return Manager.getInstance().getDomainManager().restartSshTunnel(dp);
	}

	@Override
	public String[] listJeeboxClientResponse(String jeeboxName)
	{
		if(external)
			return null;

		String customerDomain=null;
		int dot=jeeboxName.indexOf('\t');
		if(dot>0)
		{
			customerDomain=jeeboxName.substring(0,dot);
			jeeboxName=jeeboxName.substring(dot+1);
		}

		SshDomainProxy dp=Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);
		if(dp==null)
			return null;

		return Manager.getInstance().getDomainManager().listJeeboxClientResponse(dp);
	}

	@Override
	public String getJeeboxClientResponse(String jeeboxName,String name)
	{
		if(external)
			return "ERR";

		String customerDomain=null;
		int dot=jeeboxName.indexOf('\t');
		if(dot>0)
		{
			customerDomain=jeeboxName.substring(0,dot);
			jeeboxName=jeeboxName.substring(dot+1);
		}

		SshDomainProxy dp=Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);
		if(dp==null)
			return "ERR : jeebox client "+jeeboxName+" not found";

		return Manager.getInstance().getDomainManager().getJeeboxClientResponse(dp,name);
	}

	@Override
	public Object getJeeboxClient(String jeeboxName)
	{
		if(external)
			return "ERR";

		String customerDomain=null;
		int dot=jeeboxName.indexOf('\t');
		if(dot>0)
		{
			customerDomain=jeeboxName.substring(0,dot);
			jeeboxName=jeeboxName.substring(dot+1);
		}

		return Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);
	}

	@Override
	public void setJeeboxClient(String customerDomain,Object object)
	{
		if(external)
			return;

		SshDomainProxy sdp=(SshDomainProxy)object;
		SshDomainProxy osdp=Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,sdp.getName());

		SshDomainProxy newsdp=null;
		// Only replacing an existing entry returns the new proxy; a newly added one is never
		// restarted here.
		if(osdp!=null)
			newsdp=Manager.getInstance().getDomainManager().setSshDomainProxy(customerDomain,sdp);
		else
			Manager.getInstance().getDomainManager().addSshDomainProxy(customerDomain,sdp);

		// refresh the white list
		reloadWhiteList();

		if(newsdp!=null)
		{
			// Only a client that is already connected is restarted, so it picks up its new
			// settings.
			if(newsdp.isConnected())
				Manager.getInstance().getDomainManager().restartJeeboxClient(newsdp);
		}
	}

	@Override
	public void removeJeeboxClient(String jeeboxName)
	{
		if(external)
			return;

		String customerDomain=null;
		int dot=jeeboxName.indexOf('\t');
		if(dot>0)
		{
			customerDomain=jeeboxName.substring(0,dot);
			jeeboxName=jeeboxName.substring(dot+1);
		}

		SshDomainProxy sdp=Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);
		// An unknown name removes nothing, but the white list is still reloaded.
		if(sdp!=null)
			Manager.getInstance().getDomainManager().removeSshDomainProxy(customerDomain,sdp);
		
		// refresh the white list
		reloadWhiteList();
	}

	@Override
	public String cloneJeeboxClient(String orig,String dest,Properties p)
	{
		if(external)
			return null; // not supported

		try
		{
			String customerDomain=null;
			int dot=orig.indexOf('\t');
			if(dot>0)
			{
				customerDomain=orig.substring(0,dot);
				orig=orig.substring(dot+1);
			}

			SshDomainProxy osdp=Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,orig);
			if(osdp==null)
				return "ERR "+orig+" : Jeebox Client inconnu";

			// Cloned so the source entry is left untouched; only non-empty host, email and
			// description override the copied values.
			SshDomainProxy sdp=(SshDomainProxy)osdp.clone();
			sdp.setName(dest);
			if(!StringUtility.isEmpty(p.getProperty("host")))
				sdp.setHost(p.getProperty("host"));
			if(!StringUtility.isEmpty(p.getProperty("email")))
				sdp.setEmail(p.getProperty("email"));
			if(!StringUtility.isEmpty(p.getProperty("description")))
				sdp.setDescription(p.getProperty("description"));

			// A home directory under the default SSHD root is moved to a folder named after the
			// clone; any other path is shared with the source.
			if(sdp.getHomeDirectory()!=null && sdp.getHomeDirectory().startsWith("${zenvizo.home}${/}SSHD${/}"))
				sdp.setHomeDirectory("${zenvizo.home}${/}SSHD${/}"+dest);
			Manager.getInstance().getDomainManager().addSshDomainProxy(customerDomain,sdp);
			return "OK";
		}
		catch(Exception e)
		{
			return "ERR "+e.toString();
		}
	}


	// ======================= SSH TUNNEL ======================

	@Override
	public JBSshTunnel getJbSshTunnel()
	{
		return jbSshTunnel;
	}

	private void stopSshTunnel()
	{
		log4j.info("stopSshTunnel "+jeeboxHost+":"+jeeboxPort);
		try
		{
			// The remote end is told to stop before disconnect, since the command must still go
			// over the open tunnel; any failure is only logged.
			jbSshTunnel.execute("stop-ssh-domain-proxy");
			jbSshTunnel.disconnect();
		}
		catch(Exception e)
		{
			log4j.error("error stopping ssh-tunnel "+jeeboxHost+":"+jeeboxPort,e);
		}
	}

	private void stopProxies()
	{
		try
		{
			// Each key may hold several proxies, and all of them are stopped.
			Iterator<String> it=proxies.keySet().iterator();
			while(it.hasNext())
			{
				String key=it.next();
				for(int i=0;i<proxies.get(key).size();i++)
				{
					log4j.warn("stopping proxy "+key);
					proxies.get(key).get(i).stopServer();
				}
			}
		}
		catch(Exception e)
		{
		}
	}

	String ip2String(InetAddress address)
	{
		return ip2String(address.toString());
	}

	String ip2String(String ipAddr)
	{
		// /ipAddr:port or /ipv6:port
		if(ipAddr.startsWith("/"))
			ipAddr=ipAddr.substring(1);

		// sep>0 leaves a string starting with ':' unchanged.
		int sep=ipAddr.indexOf(':');
		if(sep>0)
		{
			// Meant for a trailing ':' with nothing after it, but indexOf never returns length(),
			// so this branch is never taken and such input is cut by the single-colon branch
			// below.
			if(sep==ipAddr.length())
				ipAddr=ipAddr.substring(0,sep); // ipv6:
			else
			{
				if(ipAddr.indexOf(':',sep+1)==-1)
					ipAddr=ipAddr.substring(0,sep); // ipv4:port
				//else : ipv6:port -> don't cut !
			}
		}

		return ipAddr;
	}

	class SshdShutdownHook extends Thread
	{
		SshServer sshServer;
		
		SshdShutdownHook(SshServer sshServer)
		{
			this.sshServer=sshServer;
		}

		@Override
		public void run()
		{
			// Runs at JVM shutdown and only closes the tunnel; proxies are not stopped here.
			Thread.currentThread().setName("Shutdown");
			sshServer.stopSshTunnel();
		}
	}

	// =============================== connected user management facilities

	@Override
	public HashMap<String,SshUser> getConnectedUsers()
	{
		// Returns the live map, not a copy; callers see and can alter the tracked state.
		return connectedUsers;
	}

	private String normalizeUsername(String username)
	{
		// the plain technical accounts (sshd-tun-admin, async-jbx-cli) are not tracked by username
		if(username!=null && !"sshd-tun-admin".equals(username) && !"async-jbx-cli".equals(username))
		{
			try
			{
				String u=username;
				
				// The technical prefix and its ':' are stripped before decrypting; the map key
				// uses the decrypted name, not the prefixed one.
				if(u.startsWith("sshd-tun-admin:"))
					u=u.substring("sshd-tun-admin".length()+1);
				else if(u.startsWith("async-jbx-cli:"))
					u=u.substring("async-jbx-cli".length()+1);
				
				// A name that does not decrypt throws and is swallowed, keeping the raw name;
				// decrypted text without the "JBX" prefix is also ignored. Either way a key is
				// still produced.
				String n=zenvizo.util.Cipher.decrypt("JBX", u);
				if(n.startsWith("JBX"))
					username=n.substring(3);
			}
			catch(Exception e)
			{
			}
			return username+"@";
		}
		
		// Null and the bare technical accounts share an empty prefix, so all such sessions from
		// one ip map to a single SshUser keyed by the ip alone.
		return "";
	}

	@Override
	public void userConnect(String ipaddr,String username,Object source)
	{
		// Only connections coming through an SshDomainProxy are tracked; anything else is ignored.
		if(!(source instanceof SshDomainProxy))
			return;
		
		SshDomainProxy sdp=(SshDomainProxy)source;

		// connected user can be an sshd-tun-admin or direct connexion to sshd via CustomerProxyDomain -> normalizeUsername required
		String identifier=normalizeUsername(username);

		// Key must be built exactly as in userDisconnect, or disconnects will not find the entry.
		SshUser u=connectedUsers.get(identifier+ipaddr);
		if(u==null)
		{
			u=new SshUser(username,sdp.getName());
			u.setHomeDirectory(sdp.getHomeDirectory());

			// Looked up with the raw username, not the normalized one; remove() hands the key over
			// once, to the first new SshUser for that ip and name.
			String kk=knownKeys.remove(ipaddr+":"+username);
			if(kk!=null)
				u.setKnownKey(kk);

			// stored under the normalized username and the ip address
			connectedUsers.put(identifier+ipaddr,u);
		}
		else
			u.connect();
	}

	@Override
	public void userDisconnect(String ipaddr,String username)
	{
		// connected user can be an sshd-tun-admin or direct connexion to sshd via CustomerProxyDomain -> normalizeUsername required
		String identifier=normalizeUsername(username);
		
		// An unknown user is ignored; entries are never removed here, only marked disconnected.
		SshUser u=connectedUsers.get(identifier+ipaddr);
		if(u!=null)
			u.disconnect();
	}
}
