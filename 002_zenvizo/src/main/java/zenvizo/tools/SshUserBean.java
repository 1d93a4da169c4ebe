package zenvizo.tools;

import java.util.Date;
import java.util.Properties;

/**
 * An SFTP/SSH user as the authentication back ends (SshAuthentication) list and store it: name,
 * password, allowed address (an IP or a subnet a.b.c.d/n), home folder, uid, state, free
 * properties (clientId, options, description) and the last login and exchange counts.
 */
public class SshUserBean {

	private String uid;
	private String username;
	private String password;
	private boolean passwordEnabled = true;
	private String ipaddress;
	private String homeDirectory;
	private boolean enabled = true;
	private Properties properties = new Properties();
	private long lastLoginTime;
	private int numberOfRcv;
	private int numberOfSnd;

	public String getUid() { return uid; }
	public void setUid(String uid) { this.uid = uid; }
	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public boolean isPasswordEnabled() { return passwordEnabled; }
	public void setPasswordEnabled(boolean b) { this.passwordEnabled = b; }
	public String getIpaddress() { return ipaddress; }
	public void setIpaddress(String ipaddress) { this.ipaddress = ipaddress; }
	public String getHomeDirectory() { return homeDirectory; }
	public void setHomeDirectory(String homeDirectory) { this.homeDirectory = homeDirectory; }
	public boolean isEnabled() { return enabled; }
	public void setEnabled(boolean enabled) { this.enabled = enabled; }
	public Properties getProperties() { return properties; }
	public void setDescription(String description) { properties.put("description", description); }
	public long getLastLoginTime() { return lastLoginTime; }
	public void setLastLoginTime(long t) { this.lastLoginTime = t; }
	public int getNumberOfRcv() { return numberOfRcv; }
	public void setNumberOfRcv(int n) { this.numberOfRcv = n; }
	public int getNumberOfSnd() { return numberOfSnd; }
	public void setNumberOfSnd(int n) { this.numberOfSnd = n; }

	public String toString() {
		return username + " ip=" + ipaddress + " home=" + homeDirectory + " enabled=" + enabled
				+ (properties.isEmpty() ? "" : " " + properties)
				+ (lastLoginTime > 0 ? " lastLogin=" + new Date(lastLoginTime) : "")
				+ (numberOfRcv + numberOfSnd > 0 ? " rcv=" + numberOfRcv + " snd=" + numberOfSnd : "");
	}
}
