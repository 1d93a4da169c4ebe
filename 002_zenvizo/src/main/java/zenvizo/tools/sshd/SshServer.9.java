package zenvizo.tools.sshd;
import java.io.File;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimerTask;

import javax.mail.Transport;

import zenvizo.jms.JMimeMessage;
import zenvizo.jms.MailMessage;
import zenvizo.process.NotificationChecker;
import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.CustomerDomain;
import zenvizo.server.deploy.runtime.SshDomainProxy;
import zenvizo.tools.MD5Sum;
import zenvizo.tools.SshAuthentication;
import zenvizo.tools.SshUser;
import zenvizo.tools.Sshd;
import zenvizo.tools.TcpProxy;
import zenvizo.util.ClassVersion;
import zenvizo.util.DateUtil;
import zenvizo.util.StringUtility;
import org.apache.log4j.Logger;

@ClassVersion(
	date = { "07/10/2012", "14/12/2012", "25/07/2013", "31/10/2013", "04/12/2013", "13/12/2013", "19/06/2015", "16/06/2016", "23/12/2016", "23/05/2017", 
		     "09/04/2018", "11/09/2018", "17/10/2018", "14/12/2021" },
	reason = { "port forwarding", "PrivateFileSystem", "exec channel + enablePrivateKeyAuth",
		"TcpProxy as we can't bind forwarded port to anything but localhost (GatewayPorts yes)",
		"changed boolean functionnality names",
		"AdminCommand + enableJbSshTunneling + maxAuthRequest/authTimeout/idleTimeout",
		"userAdminClass",
		"bug fixed : PrivateNativeSshFile refuse acces to file outside homeDir (using ../..) + blacklistFilter + SshUser",
		"sftp+scp user only can connect even if not member of sys group",
		"shellEnabledForAdmin",
		"handle customerDomains",
		"sshAuthentication class",
		"black-listing can be now used with white-listing",
		"bug fixed : CSVParser.close was never called",
	}
)
public class SshServer extends Thread implements Sshd {
	public static long ONE_DAY = 24*60*60*1000;

	protected Logger log4j = Logger.getLogger("sshd");
		
	int port;
	String publicName, publicAddress;

	boolean jeeboxReconnectOnError;

	protected static final boolean external = "true".equals(System.getProperty("zenvizo.connector.standalone"));

	HashMap<String, ArrayList<TcpProxy>> proxies = new HashMap<String, ArrayList<TcpProxy>>();

	

	public String setServerCommand(String command, String parameter) {
		return null;
	}



	protected void switchToAsyncJeeboxClient() {
	}


	HashMap<String, SshUser> connectedUsers = new HashMap<String, SshUser>(); // key : identifier + ipaddr
	private long startTime = System.currentTimeMillis();

	public void notifyOperation(String ipaddr, String username, String operation, String parameters) {
		if (!"keep-alive".equals(operation))
			log4j.debug("notifyOperation("+ipaddr+", "+username+", "+operation+", "+parameters+")");
		// Standalone-connector mode and null operations stop here: no per-user state is tracked
		// when the connector runs outside the server.
		if (external || operation == null)
			return;
		try {
			// The caller may pass "host:port"; only the host part is kept so the key matches the
			// identifier+ipaddr keys of connectedUsers. A colon at index 0 is left as is.
			int sep = ipaddr.indexOf(':'); // remove port
			if (sep > 0)
				ipaddr = ipaddr.substring(0, sep);
			
			String identifier = normalizeUsername(username);
			SshUser u = connectedUsers.get(identifier+ipaddr);
			if (u == null) {
				log4j.debug("SshUser not found ["+identifier+ipaddr+"]");
				return;
			}
			// A keep-alive with "OK" refreshes the last-connected time; any other payload is
			// stored as the error only if none is recorded yet, so the first error is kept.
			if ("keep-alive".equals(operation)) {
				if ("OK".equals(parameters))
					u.setLastConnectedTime (System.currentTimeMillis());
				else if (u.getError() == null)
					u.setError(parameters);
			}
			else if ("mail".equals(operation)) {
				u.setNbMail (u.getNbMail()+1);
			}
			else if ("add-fwd".equals(operation)) {
				// Forward entries are added only once; an identical string already in the list is
				// not added again.
				boolean found = false;
				for (int i=0;i<u.getFwd().size(); i++)
					if (u.getFwd().get(i).equals(parameters)) {
						found = true;
						break;
					}
				if (!found)
					u.getFwd().add (parameters);
			}
			else if ("add-fwd-remote".equals(operation)) {
				boolean found = false;
				for (int i=0;i<u.getFwdRemote().size(); i++)
					if (u.getFwdRemote().get(i).equals(parameters)) {
						found = true;
						break;
					}
				if (!found)
					u.getFwdRemote().add (parameters);
			}
			else if ("del-fwd".equals(operation)) {
				// Removal matches on the prefix parameters+":", so "8080" removes "8080:host:80"
				// but not "80801:...". Only the first match is removed.
				for (int i=0;i<u.getFwd().size(); i++)
					if (u.getFwd().get(i).startsWith(parameters+":")) {
						u.getFwd().remove(i);
						break;
					}
			}
			else if ("del-fwd-remote".equals(operation)) {
				for (int i=0;i<u.getFwdRemote().size(); i++)
					if (u.getFwdRemote().get(i).startsWith(parameters+":")) {
						u.getFwdRemote().remove(i);
						break;
					}
			}
			// jeebox-client updater - check admin EXEC commands : "file-md5sum" + "end-exec-on-cnx"
			else if (operation.startsWith("EXEC:")) {
				// "EXEC:" is 5 characters and "file-md5sum:" is 12; the substrings drop those
				// prefixes. A result is recorded only when the reply starts with "OK ", and the
				// checksum after it is stored per file name.
				String cmd = operation.substring(5);
				if (cmd.startsWith("file-md5sum:")) {
					String filename = cmd.substring(12);
					if (parameters.startsWith("OK ")) {
						u.getOncnx().put(filename, parameters.substring(3));
					}
				}
			}
			else if ("end-exec-on-cnx".equals(operation)) {
				SshDomainProxy dp = Manager.getInstance().getDomainManager().getSshDomainProxyByName(null, u.getDomainProxy());
				// An update is attempted only when the domain proxy asks for auto-update on
				// connect and updates are not disabled.
				if (dp != null && dp.isAutoUpdateOnConnect() && ! dp.isDisableUpdate()) {
					boolean needUpdate = false;
					Iterator<String> it = u.getOncnx().keySet().iterator();
					while (it.hasNext()) {
						String filename = it.next();
						String md5 = u.getOncnx().get(filename);
						String mymd5 = null;
						// Files missing locally are skipped; a file only triggers an update when
						// it exists here and its checksum differs from the one the client
						// reported.
						File lib = new File(StringUtility.parseSystemProperty(filename));
						if (lib.exists()) {
							mymd5 = MD5Sum.getFileMD5Sum(lib);
							if (!mymd5.equals(md5)) {
								needUpdate = true;
								log4j.warn ("jeebox-client "+u.getDomainProxy()+" ("+ipaddr+") need to be updated");
							}
						}
					}
					if (needUpdate) {
						updateJeeboxClientLibraries(u.getDomainProxy());
					}
				}
				else if (dp == null)
					log4j.warn ("SshDomainProxy not found for jeebox-client "+u.getDomainProxy());
			}
		}
		catch (Exception e) {
			log4j.error("error notifyOperation("+ipaddr+", "+username+", "+operation+", "+parameters+")", e);
		}
	}


	private boolean isAjbxClient(String ipaddr) {
		if (external)
			return false;
		try {
			// Any failure in the lookup is swallowed and treated as "not an ajbx client".
			SshDomainProxy sdp = Manager.getInstance().getDomainManager().getSshDomainProxyByJeeboxClient(ipaddr, "*");
			if (sdp != null && sdp.isAjbxClient())
				return true;
		}
		catch (Exception ign) {
		}
		return false;
	}



	// Timer task that mails the configured address of each enabled, disconnected domain proxy that
	// has been offline longer than its notification delay.
	class DisconnectNotification extends TimerTask {
		@SuppressWarnings("deprecation")
		public void run() {
			try {
				CustomerDomain[] cd = Manager.getInstance().getDomainManager().getCustomerDomain();
				if (cd == null)
					return;
				long now = System.currentTimeMillis();
				for (int i=0; i<cd.length; i++) {
					SshDomainProxy[] dp = cd[i].getSshDomainProxy();
					if (dp == null)
						continue;
					for (int j=0; j<dp.length; j++) {
						if (!dp[j].isEnabled() || dp[j].isConnected())
							continue;
						if (StringUtility.isEmpty(dp[j].getEmail()))
							continue;
						
						// Delay defaults to one day; an unparsable notificationDelay keeps that
						// default.
						long nocnxWarn = ONE_DAY;
						if (!StringUtility.isEmpty(dp[j].getNotificationDelay())) {
							try {
								nocnxWarn = DateUtil.parsePeriod(dp[j].getNotificationDelay());
							} catch (Exception ign) {
							}
						}
						boolean noCnxNotification = false;
						String identifier = normalizeUsername(dp[j].getIdentifier());
						SshUser u = connectedUsers.get(identifier+dp[j].getHost());
						// A user never seen since server start is measured from the server start
						// time, so no mail goes out during the first delay period after startup.
						if (u == null) {
							if (startTime < now - nocnxWarn) {
								noCnxNotification = true;
							}
						}
						else if (u.getDisconnectionTime() != 0) {
							if (u.getDisconnectionTime() < now - nocnxWarn) {
								noCnxNotification = true;
							}
						}
						else if (u.getDisconnectionTime() > 0) {
							if (u.getDisconnectionTime() < now - nocnxWarn) {
								noCnxNotification = true;
							}
						}
						if (noCnxNotification) {
							// checkNotify limits mails per proxy name to one per
							// notificationInterval, which also defaults to one day.
							NotificationChecker nc = (NotificationChecker) Manager.getInstance().getTempTableManager();
							long notificationInterval = ONE_DAY;
							try {
								if (!StringUtility.isEmpty(dp[j].getNotificationInterval())) {
									notificationInterval = DateUtil.parsePeriod(dp[j].getNotificationInterval());
								}
							} catch (Exception ign) {
							}
							if (nc.checkNotify("jeebox-client-nocnx", dp[j].getName(), notificationInterval)) {
								sendMail(dp[j]);
							}
						}
					}
				}
			}
			catch (Exception e) {
				log4j.error ("error DisconnectNotification", e);
			}
		}
		private void sendMail(SshDomainProxy dp) {
			try {
				MailMessage mm = new MailMessage();
				mm.setDate(new Date());
				mm.setSubject("Jeebox Client - notification d'inactivité");
				mm.setToAddress(dp.getEmail());
				// The sender is set only when the first SMTP resource has a default sender;
				// otherwise the message is left without an explicit from-address.
				if (Manager.getInstance().getResources().getSmtp() != null
						&& Manager.getInstance().getResources().getSmtp().length > 0
						&& !StringUtility.isEmpty(Manager.getInstance().getResources().getSmtp()[0].getDefaultSender())) {
					mm.setFromAddress(Manager.getInstance().getResources().getSmtp()[0].getDefaultSender());
				}
				
				StringBuilder sb = new StringBuilder ("Bonjour,\n\n");
				String host;
				if (!StringUtility.isEmpty(publicName))
					host = publicName;
				else
					host = InetAddress.getLocalHost().getHostName();
				// When the host name resolves to "localhost", the zenvizo.hostname system property,
				// if set, gives a more useful name for the mail.
				if ("localhost".equals(host) && System.getProperty("zenvizo.hostname") != null) {
					host = System.getProperty("zenvizo.hostname");
				}
				String address;
				if (!StringUtility.isEmpty(publicAddress))
					address = publicAddress;
				else
					address = InetAddress.getLocalHost().getHostAddress();
				sb.append("Ceci est un message du serveur Zenvizo ").append(host).append(" / ").append(address);
				sb.append(" - port SSH ").append(port);
				SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				long now = System.currentTimeMillis();
				sb.append("\n(date de démarrage : ").append(sdf.format(new Date(startTime))).append(" (il y a ")
					.append(DateUtil.getPeriod(now-startTime, false, "j")).append(")\n\n");

				String identifier = normalizeUsername(dp.getIdentifier());
				SshUser u = connectedUsers.get(identifier+dp.getHost());
				
				sb.append("Le Jeebox-Client '").append (dp.getName()).append("' (").append (dp.getHost()+identifier).append(") ");
				if (!StringUtility.isEmpty(dp.getDescription()))
					sb.append("[ ").append(dp.getDescription()).append(" ] ");
				if (u == null) {
					sb.append("ne s'est jamais connecté depuis la date de démarrage du serveur.\n");
				}
				else {
					// Reached only for users found in connectedUsers, which the caller has already
					// filtered to a nonzero disconnection time.
					sb.append("n'est pas connecté - dernière connexion le ").append(sdf.format(new Date(u.getDisconnectionTime())));
					sb.append(" (il y a ").append(DateUtil.getPeriod(now-u.getDisconnectionTime(), false, "j")).append(").\n");
				}
				sb.append("\nVérifiez que le service Jeebox-Client (ainsi que la machine sur laquelle il est installé) soit bien démarré,\n");
				sb.append("ainsi que la connectivité sortante vers le service Internet (câbles, routeurs, firewall...)\n");
				sb.append("\n\nCordialement,\nLe serveur Zenvizo ").append(host);
				
				mm.setText(sb.toString());
				JMimeMessage m = new JMimeMessage(Manager.getInstance().getMailSession());
				MailMessage.formatMessage(mm, m);
				Transport.send(m);
				log4j.warn("sshd disconnect-notification : inactivity-timeout mail sent to '"+dp.getEmail()+"' for domain "+dp.getName());
			}
			catch (Exception e) {
				log4j.error ("error DisconnectNotification sending mail to "+dp.getEmail(), e);
			}
		}
	}

	public boolean switchToJeeboxHub(String assignedDomain) {
		return false;
	}


	public boolean isJeeboxReconnectOnError() { return jeeboxReconnectOnError; }
	public void setJeeboxReconnectOnError(boolean jeeboxReconnectOnError) { this.jeeboxReconnectOnError = jeeboxReconnectOnError; }

	public SshAuthentication[] getSshAuthentication() {
		return sshAuthentication;
	}
	private SshAuthentication[] sshAuthentication;


	public HashMap<String, ArrayList<TcpProxy>> getProxies() {
		return proxies;
	}	
}
