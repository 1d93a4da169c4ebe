package zenvizo.tools;

import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.User;
import zenvizo.server.security.ZenvizoSecurityAccess;
import zenvizo.util.IpAddress;
import zenvizo.util.StringUtility;

import org.apache.log4j.Logger;

/**
 * Instance qui permet de gérer l'authentification des connexions sur l'agent ssh. Il
 * est utilisé en se basant sur la gestion des utilisateurs définis par Zenvizo Security.
 * Si la propriété systeme "zenvizo.connector.standalone" vaut "true", toute
 * authentification est refusée.
 * 
 * Les tests de connexions sont assez restrictifs :
 * La connexion est d'abord acceptée sur le mot de passe de Zenvizo.
 * Si acceptée, on vérifie que l'adresse Ip est connue (paramètre ipaddr de l'utilisateurs Zenvizo).
 * 
 * Le répertoire par défaut est défini par le paramètre "directory" de l'utilisateur Zenvizo.
 */
public class ZenvizoAccess implements SshAuthentication 
{
	/**
	 * Read once when the class loads; changing the property later has no effect.
	 */
	static final boolean external = "true".equals(System.getProperty("zenvizo.connector.standalone"));
	Logger log4j;
	boolean allowAllIpAddress;
	
	public ZenvizoAccess() 
	{
	}

	public String getName() { return "ZenvizoAccess"; }
	public String getDescription() { return "Authentification basee sur Zenvizo"; }
	
	/**
	 * Teste si l'on peut accepter une adresse ip pour un utilisateur quelconque.
	 * 
	 * Cette méthode refuse toujours. On préfère
	 * utiliser le paramètres "ipaddr" sur l'utilisateur Zenvizo.
	 */
	public boolean acceptIpAddress(String ipaddress)
	{
		return false;
	}
	
	public boolean authenticate(String username, String password, String ipaddress) 
	{
		if (external) return false;
		
		ZenvizoSecurityAccess security = Manager.getInstance().getZenvizoSecurityAccess();
		
		boolean authenticated = false;
		// Cas où l'on aurait pas de security défini
		try { authenticated = security.login(username,password); }
		catch (Throwable t) { /* ignore */ }
		
		if (! authenticated) 
		{
			if (log4j !=null) log4j.warn("authentication failed for user '"+username+"' and password '"+StringUtility.hidePassword(password));
			return false; 
		}
		else
			if (allowAllIpAddress) return true;
		
		User user = security.getUser(username);
		if (user== null)
		{
			if (log4j !=null) log4j.warn( "can't get definition for user " + username);
			return false;
		}
		String ipaddr = user.getParameter("ipaddr");
		if (StringUtility.isEmpty(ipaddr))
		{
			if (log4j !=null) log4j.warn( "no ipaddr defined for user " + username);
			return false;
		}
		
		// ipaddr is a comma-separated list; the first entry accepted by IpAddress.AcceptIpAddr
		// allows the login. An empty value always refuses it.
		String[] iptab = StringUtility.toArray(ipaddr,",",true);
		for (int i=0;i<iptab.length;i++)
			if (IpAddress.AcceptIpAddr(ipaddress,iptab[i]))
			{
				if (log4j !=null) log4j.debug( "ip-address "+iptab[i]+" allowed for user " + username);
				return true;
			}
		
		if (log4j !=null) log4j.warn( "ip-address "+ipaddress+" not found for user " + username);
		
		return false;
	}

	public String getHomeDirectory(String username) 
	{
		if (external) return null;
		
		String homedir = null;
		try
		{
			ZenvizoSecurityAccess security = Manager.getInstance().getZenvizoSecurityAccess();
			User user = security.getUser(username);
			homedir = user.getParameter("directory");
		}
		catch (Exception e) { /* ignore */}
		
		if (log4j !=null && homedir == null) log4j.warn( "directory not defined for user "+username);
		
		return homedir;
	}
	
	public String getOption(String username, String option)
	{
		if (external) return null;
		
		String opt = null;
		try
		{
			ZenvizoSecurityAccess security = Manager.getInstance().getZenvizoSecurityAccess();
			User user = security.getUser(username);
			opt = user.getParameter(option);
		}
		catch (Exception e) { /* ignore */}
		
		return opt;
	}
	
	public void setLogger(Logger log) { log4j=log; }
	public void notifyReadFile(String ipaddress, String username, String path) {}
	public void notifyWriteFile(String ipaddress, String username, String path) {}
	public void notifyRemoveFile(String ipaddress, String username, String path) {}
	
	public boolean isManageable() { return false; }
	public SshUserBean getUser(String uid) { return null; }
	public String setUser(SshUserBean user) { return null; }
	public String removeUser(SshUserBean user) { return null; }
	public SshUserBean[] listUsers() { return null; }
	public SshUserBean getUser(String username, String ipaddress) { return null; }
	public void save() {}
	public void cleanup() {}
	public void setDebug(boolean debug) {}
	public boolean isAllowAllIpAddress() {	return allowAllIpAddress; }
	public void setAllowAllIpAddress(boolean allowAllIpAddress)  {this.allowAllIpAddress = allowAllIpAddress; }
}
