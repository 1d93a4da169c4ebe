/*
 * Maps rows of the SFTP_ACCESS table to logins for three callers: an Apache FtpServer user
 * manager, an SSH authentication interface, and a servlet authorizer. Each operation opens its own
 * connection through connect(), which first runs checkTables to create or extend the table, and
 * closes it in a finally block. The OPTIONS column holds ";"-separated key=value entries read by
 * getInOptions; these give the password (FTP login, and SSH when passFromOption is set) and a
 * "dir" list of subfolders created under the home directory. Static maps cache IP verdicts,
 * resolved home paths, last SSH login times and read/write counters keyed by "ip:username".
 * setUser, removeUser and cleanup evict entries from these maps.
 */
package zenvizo.tools;

import java.io.File;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;

import zenvizo.server.Manager;
import zenvizo.util.Base64Coder;
import zenvizo.util.CertificateUtility;
import zenvizo.util.ClassVersion;
import zenvizo.util.ServletAuthorize;
import zenvizo.util.StringUtility;

import org.apache.commons.net.util.SubnetUtils;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.usermanager.AnonymousAuthentication;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.AbstractUserManager;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.log4j.Logger;

/**
 * Instances differ only in the setter-configured fields below, but the five caches are static.
 * Every instance, whatever its jndiName, therefore reads and evicts the same entries.
 */
@ClassVersion(
		date 	= {"17/04/2019","24/04/2019","25/06/2019","12/08/2019","25/09/2019","11/06/2021","03/12/2021"},
		reason 	= {"extends AbstractUserManager (FTP)","ajout de CLIENT_ID et OPTIONS","getUserByClientId()","passFromOption","description","interface ServletAuthorize","accept *.*.*.* ip addr"}
		)
public class SftpDbAccess extends AbstractUserManager implements SshAuthentication,ServletAuthorize {
	// The SQL in this class concatenates this field directly, while checkTables goes through
	// getTableName() and getTableDescription().
	static final String tableName = "SFTP_ACCESS";
	// Appended after "create [cached] table" by checkTables. Every lookup treats CLIENT_ENABLED =
	// '1' as enabled, and setUser writes '1' or '0'.
	static final String tableDescr= "SFTP_ACCESS (UID VARCHAR(16) PRIMARY KEY,CLIENT_NAME VARCHAR(64),CLIENT_IPADDR VARCHAR(64),CLIENT_ENABLED CHAR(1),HOME_DIRECTORY VARCHAR(256),CLIENT_ID VARCHAR(64),OPTIONS VARCHAR(256),DESCRIPTION VARCHAR(256))";
	// Maps an address to the time it was last accepted by acceptIpAddress; only the presence of
	// the key is tested.
	static HashMap<String,Long> ipcacheOk = new HashMap<String,Long>();
	// Addresses rejected by acceptIpAddress. An entry stays until setUser saves a row with that
	// exact address, or until cleanup runs.
	static HashMap<String,Long> ipcacheKo = new HashMap<String,Long>();
	// Maps a username to the absolute home path resolved by getHomeDirectory; later calls return
	// it without touching the database.
	static HashMap<String,String> usercache = new HashMap<String,String>();
	// Keyed by connecting address + ":" + username, with millis of the last successful SSH
	// authenticate. The notify methods count transfers only for keys present here.
	static HashMap<String,Long> lastLogincache = new HashMap<String,Long>();
	// Same keys as lastLogincache; the int[2] holds the notifyReadFile count at [0] and the
	// notifyWriteFile count at [1].
	static HashMap<String,int[]> txcache = new HashMap<String,int[]>();
	
	// Datasource name handed to SqlLess or Manager in connect().
	protected String jndiName 	= "jdbc/work";
	boolean debug;
	// Only acceptIpAddress consults this, and only for lookups; verdicts are still written to the
	// IP caches when it is false.
	boolean useCache  			= true;
	Logger log4j;
	// Used for both limits of ConcurrentLoginPermission (overall logins and logins per IP) on
	// every FTP user built by getUserByName.
	int concurrentLogin			= 8;
	// When set, SSH authenticate also requires an OPTIONS entry exactly equal to
	// "password=<supplied password>".
	boolean passFromOption;
	// Drops the IP condition from SSH authenticate: in the first query when passFromOption is also
	// set, and for every row in the fallback loop.
	boolean allowAllIpAddress;
	
	// Gives AbstractUserManager the admin name "admin" and no password encryptor; the FTP
	// authenticate below compares plain strings itself.
	public SftpDbAccess() {
		super("admin",null);
	}
	
	// FTP login. Only UsernamePasswordAuthentication is handled: anonymous gets
	// AuthenticationFailedException, and any other kind gets IllegalArgumentException. The user
	// comes from getUserByName, must be enabled, and must have a stored password equal to the
	// supplied one. The client address is only printed in debug; no IP check happens on this path.
	// getUserByName catches its own errors and returns null, so a database failure surfaces here
	// as "user does not exists".
	@Override
	public User authenticate(Authentication authentication) throws AuthenticationFailedException {
		try 
		{
			if (!(authentication instanceof UsernamePasswordAuthentication)) 
			{
				if (authentication instanceof AnonymousAuthentication) 
				{
					throw new AuthenticationFailedException("Anonymous authentication not allowed");
				} 
				else 
				{
					throw new IllegalArgumentException("Authentication not supported by this user manager");
				}
			}
			
			// username/password authentication
			UsernamePasswordAuthentication upauth = (UsernamePasswordAuthentication) authentication;
			String user     = upauth.getUsername();
			String password = upauth.getPassword();
			String ipaddr   = upauth.getUserMetadata().getInetAddress().getHostAddress();
			if (debug) System.err.println("SftpDbAccess.authenticate : user=["+user+"] password=["+StringUtility.hidePassword(password)+"] ipaddr="+ipaddr);
			
			if (user == null) throw new AuthenticationFailedException("Authentication failed (no user name specified)");
			// Normalising null lets the equals below work. It matches a stored empty value, e.g.
			// OPTIONS "password=".
			if (password == null) password = "";
			
			// The cast holds because getUserByName only builds JBFtpUser instances.
			JBFtpUser ftpuser = (JBFtpUser)getUserByName(user);
			if (debug) 
			{
				System.err.println("SftpDbAccess.authenticate : JBFtpUser="+ftpuser);
				if (ftpuser != null) System.err.println("SftpDbAccess.authenticate : JBFtpUser pass=["+StringUtility.hidePassword(ftpuser.getPassword())+"] home="+ftpuser.getHomeDirectory());
			}
			// A disabled row fails with the same message as a missing one.
			if (ftpuser == null || !ftpuser.getEnabled()) 
			{
				throw new AuthenticationFailedException("Authentication failed (user does not exists)");
			}
			
	        // Null when OPTIONS is empty or has no "password=" entry.
	        if (ftpuser.getPassword() == null) 
	        {
	            throw new AuthenticationFailedException("Authentication failed (user without password not permitted)");
	        }

	        if (!ftpuser.getPassword().equals(password)) 
	        {
	            throw new AuthenticationFailedException("Authentication failed");
	        }

	        if (debug) System.err.println("AUTH OK \\o/");
	        return ftpuser;
		}
		catch(AuthenticationFailedException e) {
			throw e;
		}
		catch(FtpException e) {
			return null;
		}
	}

	@Override
	public void delete(String username) throws FtpException {
	}

	@Override
	public boolean doesExist(String username) throws FtpException {
		BaseUser ftpuser = (BaseUser)getUserByName(username);
		return ftpuser != null;
	}

	@Override
	public String[] getAllUserNames() throws FtpException {
		ArrayList<String> list = new ArrayList<String>();
		Connection conn = null;
        try 
        {         
        	conn = connect();
            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery("select CLIENT_NAME from SFTP_ACCESS where CLIENT_ENABLED='1'");
            while (rs.next()) 
            {
            	String user = rs.getString(1);
            	list.add(user);
            }
            rs.close();
            stmt.close();
        } 
        catch (Exception e) 
        {
        	e.printStackTrace();
        }
		finally {try {if (conn != null) conn.close();} catch(Exception e) {} }        
        // No enabled rows, or a failure before any row was read, yields null rather than an empty
        // array.
        if (list.size() == 0) return null;
        return list.toArray(new String[list.size()]);
	}
	
	@Override
	public User getUserByName(String username) throws FtpException {
		JBFtpUser user = null;
		Connection conn = null;
        try 
        {
        	conn = connect();
        	checkTables(conn);
            PreparedStatement stmt = conn.prepareStatement("select UID,CLIENT_IPADDR,HOME_DIRECTORY,CLIENT_ENABLED,CLIENT_ID,OPTIONS,DESCRIPTION from SFTP_ACCESS where CLIENT_NAME=?");
            stmt.setString(1,username);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) 
            {
            	String uid 			= rs.getString(1);
            	String ipaddr 		= rs.getString(2);
            	String homeDir 		= rs.getString(3);
            	String enabled 		= rs.getString(4);
            	String clientId 	= rs.getString(5);
            	String options 		= rs.getString(6);
            	String description 	= rs.getString(7);
        		user = new JBFtpUser();
        		// FtpServer reads this as seconds of idle time before disconnect.
        		user.setMaxIdleTime(60);
	            user.setEnabled("1".equals(enabled));
	            user.setName(username);
	            // The FTP password is the "password" option, e.g. OPTIONS
	            // "password=s3cret;dir=in,out" gives "s3cret".
	            user.setPassword(getInOptions(options,"password"));
	            user.getProperties().put("ipaddress",ipaddr);
	            user.getProperties().put("uid",uid);
	            user.getProperties().put("clientId",clientId);
	            user.getProperties().put("options",options);
	            user.getProperties().put("description",description);
	            // The stored HOME_DIRECTORY goes through StringUtility.parseSystemProperty before
	            // use here, in getHomeDirectory and in setUser.
	            user.setHomeDirectory(StringUtility.parseSystemProperty(homeDir));
	            List<Authority> authorities = new ArrayList<Authority>();
	            authorities.add(new WritePermission());
	            authorities.add(new ConcurrentLoginPermission(concurrentLogin,concurrentLogin));
	            authorities.add(new TransferRatePermission(0,0));
	            user.setAuthorities(authorities);
	            
	            // Only enabled users get folders created. The home folder comes first, then one
	            // subfolder per comma-separated "dir" value, e.g. dir=in,out creates home/in and
	            // home/out.
	            if (user.getEnabled())
	            {
	            	File home = new File(user.getHomeDirectory());
	            	if (!home.exists()) home.mkdirs();
	            	String sub = getInOptions(user.getProperties().getProperty("options"),"dir");
	            	if (!StringUtility.isEmpty(sub))
	            	{
	            		String tab[] = StringUtility.toArray(sub,",",true);
	            		for (int i=0; i<tab.length; i++)
	            		{
	            			File d = new File(home,tab[i]);
	            			if (!d.exists()) d.mkdirs();
	            		}
	            	}
	            }
            }
            rs.close();
            stmt.close();
        } 
        catch (Exception e) 
        {
			if (debug) if (log4j != null) log4j.error("error reading user '"+username+"' from "+tableName+" table",e); else {System.err.println("error reading user '"+username+"' from "+tableName+" table"); e.printStackTrace();}
        }
		finally {try {if (conn != null) conn.close();} catch(Exception e) {} }
        
        return user;
	}

	@Override
	public void save(User username) throws FtpException {
	}

	@Override
	public String getName() {
		return "SftpDbAccess";
	}

	@Override
	public String getDescription() {
		return "Mécanisme basé sur la table "+tableName+" de la BDD work";
	}
	
	@Override
	public boolean acceptIpAddress(String ipaddress) 
	{
		if (useCache)
		{
			if (ipcacheOk.get(ipaddress) != null)
			{
				if (debug) {
					if (log4j != null) log4j.debug("SftpDbAccess.acceptIpAddress("+ipaddress+") found in cache - returns true"); 
					else System.err.println("SftpDbAccess.acceptIpAddress("+ipaddress+") found in cache - returns true");
				}
				// A hit only refreshes the stored time; it has no expiry effect here.
				ipcacheOk.put(ipaddress,System.currentTimeMillis());
				return true;
			}
			
			if (ipcacheKo.get(ipaddress) != null)
			{
				ipcacheKo.put(ipaddress,System.currentTimeMillis());
				return false;
			}
		}
		
		boolean ret = false;
		Connection conn = null;
		try	
		{
			conn = connect();
			PreparedStatement ps = conn.prepareStatement("select * from "+tableName+" where CLIENT_IPADDR=? and CLIENT_ENABLED='1'");
			ps.setString(1,ipaddress);
			ResultSet rs = ps.executeQuery();
			ret = rs.next();
			rs.close();
			ps.close();
			
			if (!ret)
			{
				// test de masque IP CIDR
				ps = conn.prepareStatement("select CLIENT_IPADDR from "+tableName+" where CLIENT_IPADDR like '%/%' and CLIENT_ENABLED='1'");
				rs = ps.executeQuery();
				while (rs.next())
				{
					String ip = rs.getString(1);
					// on teste les masques IP
					int sep = ip.indexOf('/');
					if (sep > 0)
					{
						try {
							String address  = ip.substring(0,sep);
							String netmask  = ip.substring(sep+1);
							SubnetUtils utils = new SubnetUtils(address,netmask);
							SubnetUtils.SubnetInfo info = utils.getInfo();
							if (info.isInRange(ipaddress))
							{
								ret = true;
								break;
							}
						}
						catch(Exception e) {}
					}
				}
				rs.close();
				ps.close();
				if (ret)
				{
					ipcacheOk.put(ipaddress,System.currentTimeMillis());
				}
				else
				{
					// "*.*.*.*" is compared as a literal string; such an enabled row accepts every
					// address.
					ps = conn.prepareStatement("select CLIENT_IPADDR from "+tableName+" where CLIENT_IPADDR='*.*.*.*' and CLIENT_ENABLED='1'");
					rs = ps.executeQuery();
					if (rs.next()) ret = true;
					rs.close();
					ps.close();
					if (ret)
					{
						ipcacheOk.put(ipaddress,System.currentTimeMillis());
					}
					else
					{
						// setUser evicts only its own exact address from this cache. An address
						// rejected before a matching mask or wildcard row existed stays rejected
						// until cleanup() runs.
						ipcacheKo.put(ipaddress,System.currentTimeMillis());
					}
				}
			}
			else
			{
				ipcacheOk.put(ipaddress,System.currentTimeMillis());
			}
		}
		catch(SQLException e)
		{
			if (log4j != null) log4j.warn("Error in SftpDbAccess.acceptIpAddress("+ipaddress+") : "+e.toString());
		}	
		finally {close(conn);}
		
		// Logs at info on success, or on every call in debug mode.
		if (ret || debug) 
		{
			if (log4j != null) log4j.info("SftpDbAccess.acceptIpAddress("+ipaddress+") returns "+ret);
			else if (debug) System.err.println("SftpDbAccess.acceptIpAddress("+ipaddress+") returns "+ret);
		}
		return ret;
	}
	
	@Override
	public boolean authenticate(String username, String password, String ipaddress) 
	{
		if (debug) 
		{
			if (log4j != null) log4j.debug("SftpDbAccess.authenticate("+username+","+StringUtility.hidePassword(password)+","+ipaddress+")");
			else System.err.println("SftpDbAccess.authenticate("+username+","+StringUtility.hidePassword(password)+","+ipaddress+")");
		}

		if (usercache.get(username) != null)
		{
			if (debug) {
				if (log4j != null) log4j.debug("SftpDbAccess.authenticate("+username+","+StringUtility.hidePassword(password)+","+ipaddress+") found in cache"); 
				else System.err.println("SftpDbAccess.authenticate("+username+","+StringUtility.hidePassword(password)+","+ipaddress+") found in cache");
			}
		}
		
		boolean ret = false;
		Connection conn = null;
		try	
		{
			conn = connect();
			String sql = "select OPTIONS from "+tableName+" where CLIENT_NAME=? and CLIENT_IPADDR=? and CLIENT_ENABLED='1'";
			if (passFromOption && allowAllIpAddress) sql = "select OPTIONS from "+tableName+" where CLIENT_NAME=? and CLIENT_ENABLED='1'";
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1,username);
			if (!passFromOption || !allowAllIpAddress) ps.setString(2,ipaddress);
			ResultSet rs = ps.executeQuery();
			ret = rs.next();
			String options = null;
			// OPTIONS is read only when a row matched; otherwise it stays null and the check below
			// keeps ret false.
			if (ret && passFromOption) options = rs.getString(1);
			rs.close();
			ps.close();
			if (passFromOption)
			{
				if (!StringUtility.isEmpty(options))
				{
					boolean found = false;
					// A whole entry must equal the search text, e.g. OPTIONS "dir=in;password=abc"
					// with password "abc" matches the second entry. Because entries are split on
					// ';', a password containing ';' cannot match.
					String search = "password="+password;
					String tab[] = StringUtility.toArray(options, ";", true);
					for (int i=0; i<tab.length; i++)
					{
						if (tab[i].equals(search))
						{
							found = true;
							break;
						}
					}
					if (!found) ret = false;
				}
				else
				{
					ret = false;
				}
			}
			
			// Reached when phase one found no exact-address row or its password check failed.
			if (!ret)
			{
				// test directe sans ip ou avec masque IP CIDR
				ps = conn.prepareStatement("select CLIENT_IPADDR,OPTIONS from "+tableName+" where CLIENT_NAME=? and CLIENT_ENABLED='1'");
				ps.setString(1,username);
				rs = ps.executeQuery();
				while (rs.next())
				{
					String ip = rs.getString(1);
					// OPTIONS is overwritten on each row, so the password check after the loop
					// uses the row the loop stopped on, or the last row read if none matched.
					options   = rs.getString(2);
					
					// With allowAllIpAddress, the first enabled row for the name is accepted
					// whatever its address.
					if (allowAllIpAddress)
					{
						ret = true;
						break;
					}
					
					// test des masques complets?
					if ("*.*.*.*".equals(ip))
					{
						ret = true;
						break;
					}
					// on teste les masques IP
					int sep = ip.indexOf('/');
					// Same address/mask rules as in acceptIpAddress: a dotted netmask after '/',
					// and unparsable rows are skipped.
					if (sep > 0)
					{
						try {
							String address  = ip.substring(0,sep);
							String netmask  = ip.substring(sep+1);
							SubnetUtils utils = new SubnetUtils(address,netmask);
							SubnetUtils.SubnetInfo info = utils.getInfo();
							if (info.isInRange(ipaddress))
							{
								ret = true;
								break;
							}
						}
						catch(Exception e) {}
					}
				}
				rs.close();
				ps.close();
				
				if (passFromOption)
				{
					if (!StringUtility.isEmpty(options))
					{
						boolean found = false;
						String search = "password="+password;
						String tab[] = StringUtility.toArray(options, ";", true);
						for (int i=0; i<tab.length; i++)
						{
							if (tab[i].equals(search))
							{
								found = true;
								break;
							}
						}
						if (!found) ret = false;
					}
					else
					{
						ret = false;
					}
				}
				
				if (ret) 
				{
					// The key uses the connecting address, so getUser and listUsers show this time
					// only for rows whose CLIENT_IPADDR equals that address exactly.
					lastLogincache.put(ipaddress+":"+username, System.currentTimeMillis());
					// Called for its side effect: it creates and caches the home directory. Its
					// result is ignored.
					getHomeDirectory(username);	// force la creation des repertoires
				}
			}
			else
			{
				lastLogincache.put(ipaddress+":"+username, System.currentTimeMillis());
				getHomeDirectory(username);	// force la creation des repertoires
			}
		}
		catch(SQLException e)
		{
			// On a database error, ret keeps whatever value it had reached before the failure.
			if (log4j != null) log4j.warn("Error in SftpDbAccess.authenticate("+username+") : "+e.toString());
			else System.err.println("Error in SftpDbAccess.authenticate("+username+") : "+e.toString());
		}	
		finally {close(conn);}
		
		if (ret || debug) 
		{
			if (log4j != null) log4j.info("SftpDbAccess.authenticate("+username+","+StringUtility.hidePassword(password)+","+ipaddress+") returns "+ret);
			else System.err.println("SftpDbAccess.authenticate("+username+","+StringUtility.hidePassword(password)+","+ipaddress+") returns "+ret);
		}
		return ret;
	}
		
	@Override
	public String getHomeDirectory(String username) 
	{
		// These two account names return null before any cache or database lookup.
		if ("sshd-tun-admin".equals(username) || "async-jbx-cli".equals(username)) return null;
		
		if (usercache.get(username) != null)
		{
			if (debug) {
				if (log4j != null) log4j.debug("SftpDbAccess.getHomeDirectory("+username+") found in cache - returns "+usercache.get(username)); 
				else System.err.println("SftpDbAccess.getHomeDirectory("+username+") found in cache - returns " +usercache.get(username));
			}
			return usercache.get(username);
		}

		String homedir = null;
		Connection conn = null;
		try	
		{
			conn = connect();
			PreparedStatement ps = conn.prepareStatement("select HOME_DIRECTORY from "+tableName+" where CLIENT_NAME=? and CLIENT_ENABLED='1'");
			ps.setString(1,username);
			ResultSet rs = ps.executeQuery();
			if (rs.next())
			{
				homedir = rs.getString(1);
			}
			if (homedir != null)
			{
				File f = new File(StringUtility.parseSystemProperty(homedir));
				if (!f.exists()) f.mkdirs();
				// Only a non-null column value is cached, so a missing or disabled user is looked
				// up again on each call.
				usercache.put(username, f.getAbsolutePath());
			}
			rs.close();
			ps.close();
		}
		catch(SQLException e)
		{
			if (log4j != null) log4j.warn("Error in SftpDbAccess.getHomeDirectory("+username+") : "+e.toString());
			else System.err.println("Error in SftpDbAccess.getHomeDirectory("+username+") : "+e.toString());
		}	
		finally {close(conn);}
		
		if (!StringUtility.isEmpty(homedir) || debug) 
		{
			if (log4j != null) log4j.info("SftpDbAccess.getHomeDirectory("+username+") returns "+homedir);
			else if (debug) System.err.println("SftpDbAccess.getHomeDirectory("+username+") returns "+homedir);
		}
		return homedir;
	}
	
	@Override
	public String getOption(String username, String option) 
	{
		String opt = null;
		Connection conn = null;
		try	
		{
			conn = connect();
			PreparedStatement ps = conn.prepareStatement("select OPTIONS from "+tableName+" where CLIENT_NAME=? and CLIENT_ENABLED='1'");
			ps.setString(1,username);
			String options = null;
			ResultSet rs = ps.executeQuery();
			if (rs.next())
			{
				options = rs.getString(1);
			}
			rs.close();	
			ps.close();
			
			opt = getInOptions(options,option);
		}
		catch(SQLException e)
		{
			if (log4j != null) log4j.warn("Error in SftpDbAccess.getOption("+username+","+option+") : "+e.toString());
			else System.err.println("Error in SftpDbAccess.getOption("+username+","+option+") : "+e.toString());
		}	
		finally {close(conn);}
		
		if (debug) 
		{
			if (log4j != null) log4j.info("SftpDbAccess.getOption("+username+","+option+") returns "+opt);
			else System.err.println("SftpDbAccess.getOption("+username+","+option+") returns "+opt);
		}
		return opt;
	}
	
	public String getInOptions(String options, String option) 
	{
		if (StringUtility.isEmpty(options)) return null;

		String tab[] = StringUtility.toArray(options, ";", true);
		for (int i=0; i<tab.length; i++)
		{
			int eq = tab[i].indexOf('=');
			if (eq > 0 && option.equals(tab[i].substring(0,eq)))
			{
				return tab[i].substring(eq+1);
			}
		}
		return null;
	}
	
	@Override
	public void notifyReadFile(String ipaddress, String username, String path) 
	{
		if (lastLogincache.get(ipaddress+":"+username) == null) return;
		if (txcache.get(ipaddress+":"+username) == null)
		{
			int t[] = new int[2];
			t[0] = 1;
			txcache.put(ipaddress+":"+username, t);
		}
		else
		{
			txcache.get(ipaddress+":"+username)[0] ++;
		}
	}

	@Override
	public void notifyWriteFile(String ipaddress, String username, String path) 
	{
		if (lastLogincache.get(ipaddress+":"+username) == null) return;
		if (txcache.get(ipaddress+":"+username) == null)
		{
			int t[] = new int[2];
			t[1] = 1;
			txcache.put(ipaddress+":"+username, t);
		}
		else
		{
			txcache.get(ipaddress+":"+username)[1] ++;
		}
	}
	
	@Override
	public void notifyRemoveFile(String ipaddress, String username, String path) 
	{
	}
	
	@Override
	public void setLogger(Logger log) 
	{
		this.log4j = log;
	}
	
	@Override
	public boolean isManageable()
	{
		return true;
	}
	
	@Override
	public String setUser(SshUserBean user)
	{
		String response = null;
		Connection conn = null;
		try	
		{
			conn = connect();
			PreparedStatement ps = conn.prepareStatement("select UID,CLIENT_IPADDR from "+tableName+" where UID=?");
			ps.setString(1,user.getUid());
			ResultSet rs = ps.executeQuery();
			String uid = null;
			String ip  = null;
			if (rs.next())
			{
				uid = rs.getString(1);
				ip  = rs.getString(2);
			}
			rs.close();
			ps.close();
			
			if (uid == null)
			{
				// The next UID is computed numerically in Java. A string MAX on the VARCHAR
				// column, as getMaxUid does, would rank "9" above "10". Non-numeric UIDs are
				// ignored, so rows "3", "7" and "abc" give "8", and an empty table gives "1".
				int index = 0;
				ps = conn.prepareStatement("select UID from "+tableName);
				rs = ps.executeQuery();
				while (rs.next())
				{
					uid = rs.getString(1);
					try	{
						int x = Integer.parseInt(uid);
						if (x > index) index = x;
					}
					catch(Exception e) {}
				}
				index ++;
				rs.close();
				ps.close();
				ps = conn.prepareStatement("insert into "+tableName+" (UID,CLIENT_NAME,CLIENT_IPADDR,HOME_DIRECTORY,CLIENT_ENABLED,CLIENT_ID,OPTIONS,DESCRIPTION) values (?,?,?,?,?,?,?,?)");
				int idx=1;
				ps.setString(idx++,""+index);
				ps.setString(idx++,user.getUsername());
				ps.setString(idx++,user.getIpaddress());
				ps.setString(idx++,user.getHomeDirectory());
				// Enabled is stored as "1"/"0" to match the CLIENT_ENABLED='1' filters in every
				// lookup.
				ps.setString(idx++,(user.isEnabled()?"1":"0"));
				ps.setString(idx++,user.getProperties().getProperty("clientId"));
				ps.setString(idx++,user.getProperties().getProperty("options"));
				ps.setString(idx++,user.getProperties().getProperty("description"));
				int ret = ps.executeUpdate();
				if (log4j != null) log4j.debug("SftpDbAccess.setUser("+user+") returns "+ret);
				ps.close();
				response = (ret == 1?"OK":"Erreur a la creation de l'utlilisateur");
				// A cached rejection of the new address would otherwise hide the new row from
				// acceptIpAddress.
				ipcacheKo.remove(user.getIpaddress());
			}
			else 
			{
				// When the address changes, the old one leaves the positive cache so
				// acceptIpAddress checks it against the database again.
				if (ip != null && !ip.equals(user.getIpaddress()))
				{
					ipcacheOk.remove(ip);
				}
				ipcacheKo.remove(user.getIpaddress());
				// Clears the cached home path so the next getHomeDirectory reads the updated row.
				usercache.remove(user.getUsername());
				
				ps = conn.prepareStatement("update "+tableName+" set CLIENT_NAME=?,CLIENT_IPADDR=?,HOME_DIRECTORY=?,CLIENT_ENABLED=?,CLIENT_ID=?,OPTIONS=?,DESCRIPTION=? where UID=?");
				int idx=1;
				ps.setString(idx++,user.getUsername());
				ps.setString(idx++,user.getIpaddress());
				ps.setString(idx++,user.getHomeDirectory());
				ps.setString(idx++,(user.isEnabled()?"1":"0"));
				ps.setString(idx++,user.getProperties().getProperty("clientId"));
				ps.setString(idx++,user.getProperties().getProperty("options"));
				ps.setString(idx++,user.getProperties().getProperty("description"));
				ps.setString(idx++,uid);
				int ret = ps.executeUpdate();
				if (log4j != null) log4j.debug("SftpDbAccess.setUser("+user+") returns "+ret);
				ps.close();
				response = (ret == 1?"OK":"Erreur lors de la modification de l'utlilisateur (non trouve)");
			}
			
			// Folder creation is best effort: failures are ignored and do not change the response.
			try	{
				if (!StringUtility.isEmpty(user.getHomeDirectory()))
				{
					File home = new File(StringUtility.parseSystemProperty(user.getHomeDirectory()));
					if (!home.exists()) home.mkdirs();
					String sub = getInOptions(user.getProperties().getProperty("options"),"dir");
	            	if (!StringUtility.isEmpty(sub))
	            	{
	            		String tab[] = StringUtility.toArray(sub,",",true);
	            		for (int i=0; i<tab.length; i++)
	            		{
	            			File d = new File(home,tab[i]);
	            			if (!d.exists()) d.mkdirs();
	            		}
	            	}
				}
			}
			catch(Exception e) {}
		}
		catch(SQLException e)
		{
			if (log4j != null) log4j.warn("Error in SftpDbAccess.setUser("+user+") : "+e.getMessage());
			return "Erreur lors de la modification de l'utlilisateur : "+e.getMessage();
		}	
		finally {close(conn);}
		return response;
	}
	
	@Override
	public String removeUser(SshUserBean user)
	{
		String response = null;
		Connection conn = null;
		try	
		{
			conn = connect();
			PreparedStatement ps = conn.prepareStatement("delete from "+tableName+" where UID=?");
			ps.setString(1,user.getUid());
			int ret = ps.executeUpdate();
			if (ret > 0) 
			{
				// suppression du cache de logins
				try	{
					lastLogincache.remove(user.getIpaddress()+":"+user.getUsername());
					txcache.remove(user.getIpaddress()+":"+user.getUsername());
					usercache.remove(user.getUsername());
				}
				catch(Exception e) {}
			}
			if (log4j != null) log4j.debug("SftpDbAccess.removeUser("+user+") returns "+ret);
			ps.close();
			response = (ret == 1?"OK":"Erreur lors de la suppression de l'utlilisateur (non trouve)");
			ipcacheOk.remove(user.getIpaddress());
			usercache.remove(user.getUsername());
		}
		catch(SQLException e)
		{
			if (log4j != null) log4j.warn("Error in SftpDbAccess.removeUser : "+e.getMessage());
			return "Erreur lors de la suppression de l'utlilisateur : "+e.getMessage();
		}
		finally {close(conn);}
		return response;
	}
	
	@Override
	public SshUserBean getUser(String uid)
	{
		SshUserBean u = null;
		Connection conn = null;
		try	
		{
			conn = connect();
			PreparedStatement ps = conn.prepareStatement("select CLIENT_NAME,CLIENT_IPADDR,HOME_DIRECTORY,UID,CLIENT_ENABLED,CLIENT_ID,OPTIONS,DESCRIPTION from "+tableName+" where UID=?");
			ps.setString(1,uid);
			ResultSet rs = ps.executeQuery();
			if (rs.next())
			{
				int idx=1;
				u = new SshUserBean();
				u.setUsername(rs.getString(idx++));
				u.setIpaddress(rs.getString(idx++));
				u.setHomeDirectory(rs.getString(idx++));
				u.setUid(rs.getString(idx++));
				String enabled = rs.getString(idx++);
				u.setEnabled("1".equals(enabled));
				String clientId = rs.getString(idx++);
				if (!StringUtility.isEmpty(clientId)) u.getProperties().put("clientId",clientId);
				String options = rs.getString(idx++);
				if (!StringUtility.isEmpty(options)) u.getProperties().put("options",options);
				String description = rs.getString(idx++);
				if (!StringUtility.isEmpty(description)) u.getProperties().put("description",description);

				// infos dernier login / echanges
				if (lastLogincache.get(u.getIpaddress()+":"+u.getUsername()) != null) u.setLastLoginTime(lastLogincache.get(u.getIpaddress()+":"+u.getUsername()));
				// infos dernier echanges
				if (txcache.get(u.getIpaddress()+":"+u.getUsername()) != null)
				{
					// Index 0 holds notifyReadFile counts and index 1 notifyWriteFile counts.
					u.setNumberOfRcv(txcache.get(u.getIpaddress()+":"+u.getUsername())[0]);
					u.setNumberOfSnd(txcache.get(u.getIpaddress()+":"+u.getUsername())[1]);
				}
			}
			rs.close();
			ps.close();
		}
		catch(SQLException e)
		{
			if (log4j != null) log4j.warn("Error in SftpDbAccess.getUser : "+e.toString());
		}
		finally {close(conn);}
		return u;
	}
	
	public SshUserBean getUserByClientId(String clientId)
	{
		SshUserBean u = null;
		Connection conn = null;
		try	
		{
			conn = connect();
			PreparedStatement ps = conn.prepareStatement("select CLIENT_NAME,CLIENT_IPADDR,HOME_DIRECTORY,UID,CLIENT_ENABLED,OPTIONS,DESCRIPTION from "+tableName+" where CLIENT_ID=?");
			ps.setString(1,clientId);
			ResultSet rs = ps.executeQuery();
			if (rs.next())
			{
				int idx=1;
				u = new SshUserBean();
				u.setUsername(rs.getString(idx++));
				u.setIpaddress(rs.getString(idx++));
				u.setHomeDirectory(rs.getString(idx++));
				u.setUid(rs.getString(idx++));
				String enabled = rs.getString(idx++);
				u.setEnabled("1".equals(enabled));
				String options = rs.getString(idx++);
				if (!StringUtility.isEmpty(options)) u.getProperties().put("options",options);
				String description = rs.getString(idx++);
				if (!StringUtility.isEmpty(description)) u.getProperties().put("description",description);
				u.getProperties().put("clientId",clientId);
			}
			rs.close();
			ps.close();
		}
		catch(SQLException e)
		{
			if (log4j != null) log4j.warn("Error in SftpDbAccess.getUserByClientId : "+e.toString());
		}
		finally {close(conn);}
		return u;
	}
	
	@Override
	public SshUserBean[] listUsers()
	{
		ArrayList<SshUserBean> list = new ArrayList<SshUserBean>();
		Connection conn = null;
		try	
		{
			conn = connect();
			PreparedStatement ps = conn.prepareStatement("select CLIENT_NAME,CLIENT_IPADDR,HOME_DIRECTORY,UID,CLIENT_ENABLED,CLIENT_ID,OPTIONS,DESCRIPTION from "+tableName+" order by CLIENT_NAME");
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				SshUserBean u = new SshUserBean();
				int idx=1;
				u.setUsername(rs.getString(idx++));
				u.setIpaddress(rs.getString(idx++));
				u.setHomeDirectory(rs.getString(idx++));
				u.setUid(rs.getString(idx++));
				String enabled = rs.getString(idx++);
				u.setEnabled("1".equals(enabled));
				String clientId = rs.getString(idx++);
				if (!StringUtility.isEmpty(clientId)) u.getProperties().put("clientId",clientId);
				String options = rs.getString(idx++);
				if (!StringUtility.isEmpty(options)) u.getProperties().put("options",options);
				String description = rs.getString(idx++);
				if (!StringUtility.isEmpty(description)) u.getProperties().put("description",description);
				// infos dernier login / echanges
				if (lastLogincache.get(u.getIpaddress()+":"+u.getUsername()) != null) u.setLastLoginTime(lastLogincache.get(u.getIpaddress()+":"+u.getUsername()));
				// infos dernier echanges
				if (txcache.get(u.getIpaddress()+":"+u.getUsername()) != null)
				{
					u.setNumberOfRcv(txcache.get(u.getIpaddress()+":"+u.getUsername())[0]);
					u.setNumberOfSnd(txcache.get(u.getIpaddress()+":"+u.getUsername())[1]);
				}
				list.add(u);
			}
			rs.close();
			ps.close();
		}
		catch(SQLException e)
		{
			if (log4j != null) log4j.warn("Error in SftpDbAccess.listUsers : "+e.toString());
		}
		finally {close(conn);}
		return list.toArray(new SshUserBean[list.size()]);
	}
	
	@Override
	public SshUserBean getUser(String username,String ipaddress)
	{
		SshUserBean sshUserBean = null;
		Connection conn = null;
		try	
		{
			conn = connect();
			PreparedStatement ps = conn.prepareStatement("select CLIENT_NAME,CLIENT_IPADDR,HOME_DIRECTORY,UID,CLIENT_ENABLED,CLIENT_ID,OPTIONS,DESCRIPTION from "+tableName+" where CLIENT_NAME=?");
			ps.setString(1,username);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				SshUserBean u = new SshUserBean();
				int idx=1;
				u.setUsername(rs.getString(idx++));
				u.setIpaddress(rs.getString(idx++));
				u.setHomeDirectory(rs.getString(idx++));
				u.setUid(rs.getString(idx++));
				String enabled = rs.getString(idx++);
				u.setEnabled("1".equals(enabled));
				String clientId = rs.getString(idx++);
				if (!StringUtility.isEmpty(clientId)) u.getProperties().put("clientId",clientId);
				String options = rs.getString(idx++);
				if (!StringUtility.isEmpty(options)) u.getProperties().put("options",options);
				String description = rs.getString(idx++);
				if (!StringUtility.isEmpty(description)) u.getProperties().put("description",description);
				
				// infos dernier login / echanges
				if (lastLogincache.get(u.getIpaddress()+":"+u.getUsername()) != null) u.setLastLoginTime(lastLogincache.get(u.getIpaddress()+":"+u.getUsername()));
				// infos dernier echanges
				if (txcache.get(u.getIpaddress()+":"+u.getUsername()) != null)
				{
					u.setNumberOfRcv(txcache.get(u.getIpaddress()+":"+u.getUsername())[0]);
					u.setNumberOfSnd(txcache.get(u.getIpaddress()+":"+u.getUsername())[1]);
				}
				
				// egalite IP
				if (ipaddress.equals(u.getIpaddress()))
				{
					sshUserBean = u;
					break;
				}
				
				// on teste les masques IP
				if (u.getIpaddress().indexOf('/') < 0) continue;
				int sep = u.getIpaddress().indexOf('/');
				if (sep <= 0) continue;
				try {
					String address  = u.getIpaddress().substring(0,sep);
					String netmask  = u.getIpaddress().substring(sep+1);
					SubnetUtils utils = new SubnetUtils(address,netmask);
					SubnetUtils.SubnetInfo info = utils.getInfo();
					if (info.isInRange(ipaddress))
					{
						sshUserBean = u;
						break;
					}
				}
				catch(Exception e) {}
			}
			rs.close();
			ps.close();
		}
		catch(SQLException e)
		{
			if (log4j != null) log4j.warn("Error in SftpDbAccess.getUser : "+e.toString());
		}
		finally {close(conn);}
		return sshUserBean;
	}
	
	public String getMaxUid()
	{
		String response = null;
		Connection conn = null;
		try	
		{
			conn = connect();
			PreparedStatement ps = conn.prepareStatement("select MAX(UID) from "+tableName);
			ResultSet rs = ps.executeQuery();
			if (rs.next())
			{
				response = rs.getString(1);
			}
			rs.close();
			ps.close();
		}
		catch(SQLException e)
		{
			if (log4j != null) log4j.warn("Error in SftpDbAccess.getMaxUid() : "+e.getMessage());
		}
		finally {close(conn);}
		return response;
	}
	
	@Override
	public void save()
	{
	}
	
	@Override
	public void cleanup()
	{
		ipcacheOk.clear();
		ipcacheKo.clear();
		usercache.clear();
	}
	
	protected Connection connect() throws SQLException
	{
		Connection conn = null;
		if ("true".equals(System.getProperty("zenvizo.connector.standalone")))
		{
			try	{
				SqlLess sql = new SqlLess();
				sql.setJdbcSource(jndiName);
				sql.loadDataSource();
				conn = sql.getConnection();
			}	
			catch (SQLException e) {
				throw e;
			}
			catch (Exception e) {
				throw new SQLException(e);
			}
		}
		else
		{
			conn = Manager.getInstance().getConnection(jndiName);
		}
		checkTables(conn);
		return conn;
	}

	protected void close(Connection conn)
	{
		try	{
			if (conn != null) conn.close();
		}
		catch (Exception ex) {}
	}
	
	protected void checkTables(Connection conn) throws SQLException 
	{
		DatabaseMetaData dbmd = conn.getMetaData();
		String driver = dbmd.getDriverName().toLowerCase();
		ResultSet rs = dbmd.getTables(null,null,getTableName(),null);
		boolean create = false;
		if (!rs.next())
		{
			StringBuilder sb = new StringBuilder("create ");
			// Driver names containing "hsql" or ".h2." get CREATE CACHED TABLE, a disk-backed
			// table in HSQLDB syntax; other drivers get a plain CREATE TABLE.
			if (driver.indexOf("hsql") != -1 || driver.indexOf(".h2.") != -1) sb.append(" cached ");
			sb.append(" table ").append(getTableDescription());
			Statement stmt = conn.createStatement();
			stmt.executeUpdate(sb.toString());
			stmt.close();
			create = true;
			if (!conn.getAutoCommit()) conn.commit();
		}
		rs.close();
		
		if (!create)
		{
			boolean foundOptions = false;
			boolean foundDescription = false;
			// verification du schema de la table
			rs = dbmd.getColumns(null,null,getTableName().toLowerCase(),null);
			while (rs.next()) 
			{
			  String colname = rs.getString(4);
			  if ("options".equalsIgnoreCase(colname)) foundOptions = true;
			  else if ("description".equalsIgnoreCase(colname)) foundDescription = true;
			}
			rs.close();
			if (!foundOptions)
			{
				try	{
					Statement stmt = conn.createStatement();
					// Both columns are added when OPTIONS is missing; a failure on the first skips
					// the second.
					stmt.executeUpdate("alter table "+getTableName()+" ADD CLIENT_ID VARCHAR(64)");
					stmt.executeUpdate("alter table "+getTableName()+" ADD OPTIONS VARCHAR(256)");
					stmt.close();
				}
				catch (Exception ex) {}
			}
			if (!foundDescription)
			{
				try	{
					Statement stmt = conn.createStatement();
					stmt.executeUpdate("alter table "+getTableName()+" ADD DESCRIPTION VARCHAR(256)");
					stmt.close();
				}
				catch (Exception ex) {}
			}
		}
	}

	protected String getTableName()
	{
		return tableName;
	}

	protected String getTableDescription()
	{
		return tableDescr;
	}

	public String getJndiName()
	{
		return jndiName;
	}

	public void setJndiName(String jndiName)
	{
		this.jndiName = jndiName;
	}

	public boolean isDebug()
	{
		return debug;
	}

	@Override
	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public boolean isUseCache()
	{
		return useCache;
	}

	public void setUseCache(boolean useCache)
	{
		this.useCache = useCache;
	}

	public boolean isPassFromOption()
	{
		return passFromOption;
	}

	public void setPassFromOption(boolean passFromOption)
	{
		this.passFromOption = passFromOption;
	}

	public boolean isAllowAllIpAddress()
	{
		return allowAllIpAddress;
	}

	public void setAllowAllIpAddress(boolean allowAllIpAddress)
	{
		this.allowAllIpAddress = allowAllIpAddress;
	}

	public String getClientId(String username) 
	{
		String clientId = null;
		Connection conn = null;
		try	
		{
			conn = connect();
			PreparedStatement ps = conn.prepareStatement("select CLIENT_ID from "+tableName+" where CLIENT_NAME=?");
			ps.setString(1,username);
			ResultSet rs = ps.executeQuery();
			if (rs.next())
			{
				clientId = rs.getString(1);
			}
			rs.close();
			ps.close();
		}
		catch(Exception e) {}
		finally{close(conn);}
		
		return clientId;
	}
	
	public String getOptions(String username) 
	{
		String options = null;
		Connection conn = null;
		try	
		{
			conn = connect();
			PreparedStatement ps = conn.prepareStatement("select OPTIONS from "+tableName+" where CLIENT_NAME=?");
			ps.setString(1,username);
			ResultSet rs = ps.executeQuery();
			if (rs.next())
			{
				options = rs.getString(1);
			}
			rs.close();
			ps.close();
		}
		catch(Exception e) {}
		finally{close(conn);}
		
		return options;
	}
	
	@Override
	public boolean authorize(ServletConfig servletConfig, HttpServletRequest request) 
	{
		try	{
			String ipaddress = request.getRemoteAddr();
			if ("true".equals(servletConfig.getInitParameter("debug"))) System.err.println("=> "+servletConfig.getServletName()+" ipaddress="+ipaddress);
			
			String username = null;
			if ("true".equals(servletConfig.getInitParameter("mandatoryCertificate")))
			{
				X509Certificate x509 = getClientCertificate(request,servletConfig.getServletName(),false);
				if (x509 == null)
				{
					if ("true".equals(servletConfig.getInitParameter("debug"))) System.err.println("=> "+servletConfig.getServletName()+" no client certificate received");
					return false;
				}
				username = CertificateUtility.getPrincipalField(x509.getSubjectDN().toString(),"CN");
			}
			else
			{
				String authorization = request.getHeader("authorization");
				// substring(6) drops the six characters of "Basic " before Base64 decoding of
				// "user:password"; only the user part is used afterwards.
				String s = Base64Coder.decode(authorization.substring(6));
				int sep = s.indexOf(':');
				if (sep > 0) 
				{
					username = s.substring(0,sep);
					s.substring(sep+1);
				}
				else 
				{
					// With no ':' in the decoded text, the container's authenticated user is used
					// instead.
					username = request.getRemoteUser();
				}
			}
			if ("true".equals(servletConfig.getInitParameter("debug"))) System.err.println("=> "+servletConfig.getServletName()+" username="+username);
			if (StringUtility.isEmpty(username)) return false;
		
			SshUserBean user = getUser(username,ipaddress);
			if ("true".equals(servletConfig.getInitParameter("debug"))) System.err.println("=> "+servletConfig.getServletName()+" SshUserBean="+user);
			return (user != null);
		}
		catch(Exception e) 
		{
			return false;
		}
	}
	
	@Override
	public String getCause(ServletConfig servletConfig, HttpServletRequest request) 
	{
		try	{
			String ipaddress = request.getHeader("x-forwarded-for");
			if (ipaddress == null) ipaddress = request.getRemoteAddr();
			
			String username = null;
			if ("true".equals(servletConfig.getInitParameter("mandatoryCertificate")))
			{
				X509Certificate x509 = getClientCertificate(request,servletConfig.getServletName(),false);
				if (x509 == null) return "no client certificate received";
				username = CertificateUtility.getPrincipalField(x509.getSubjectDN().toString(),"CN");
			}
			else
			{
				username = request.getRemoteUser();
			}
			if (StringUtility.isEmpty(username)) return "no username sent";
		
			SshUserBean user = getUser(username,ipaddress);
			if (user != null) return "OK";
			return "user '"+username+"' unknown";
		}
		catch(Exception e) 
		{
			return "error: "+e.getMessage();
		}
	}

	
	public void setLog4j(Logger log4j) {
		
	}
	
	private static X509Certificate getClientCertificate(HttpServletRequest request, String servletName, boolean debug)
	{
		X509Certificate x509 = null;
	    try
	    {
	        Object obj = request.getAttribute("javax.servlet.request.X509Certificate");
	        if (obj != null && obj instanceof X509Certificate[])
	        {
	            x509 = ((X509Certificate[])obj)[0];
	            if (debug)
	            {
	                System.err.println(CertificateUtility.viewCertificate(x509,false,false,'#',"    "));
	            }
	        }
	    }
	    catch(Exception e)
	    {
	        if (debug) e.printStackTrace();
	    }
		return x509;
	}
	
	
	/**
	 * commande de test du module: java zenvizo.tools.SftpDbAccess [-uid UID] [-u username] [-i IpAddress] [-p password] [-h homeDir] [-e enable] [-finess ClientId] [-o op]
	 */
	public static void main(String[] args) throws Exception
	{
		SftpDbAccess test = new SftpDbAccess();
		test.setLogger(Logger.getLogger("test"));
		Connection conn = test.connect();
		
		SshUserBean user = new SshUserBean();
		String op = null;
		for (int i=0; i<args.length; i++) 
		{
			// Each flag consumes the next argument, and the i < length-1 test drops a trailing
			// flag that has no value.
			if ("-o".equals(args[i]) && i<(args.length-1)) op = args[++i];
			else if ("-uid".equals(args[i]) && i<(args.length-1)) user.setUid(args[++i]);
			else if ("-u".equals(args[i]) && i<(args.length-1)) user.setUsername(args[++i]);
			else if ("-i".equals(args[i]) && i<(args.length-1)) user.setIpaddress(args[++i]);
			else if ("-p".equals(args[i]) && i<(args.length-1)) user.setPassword(args[++i]);
			else if ("-h".equals(args[i]) && i<(args.length-1)) user.setHomeDirectory(args[++i]);
			else if ("-d".equals(args[i]) && i<(args.length-1)) user.setDescription(args[++i]);
			else if ("-e".equals(args[i]) && i<(args.length-1)) user.setEnabled(("true".equals(args[++i])));
			else if ("-pe".equals(args[i]) && i<(args.length-1)) user.setPasswordEnabled(("true".equals(args[++i])));
			else if ("-finess".equals(args[i]) && i<(args.length-1)) user.getProperties().put("clientId",args[++i]);
			else if ("-options".equals(args[i]) && i<(args.length-1)) user.getProperties().put("options",args[++i]);
		}
		
		if ("set".equals(op)) test.setUser(user);
		else if ("remove".equals(op)) test.removeUser(user);
		else if ("list".equals(op)) 
		{
			SshUserBean users[] = test.listUsers();
			for (int i=0; users!=null && i<users.length; i++) System.out.println(users[i].getUid()+" : "+users[i]);
		}
		test.close(conn);
	}	

}
