package zenvizo.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.ftpserver.usermanager.impl.BaseUser;

/**
 * A user of the FTP server: the FtpServer base user with the principal's parameters
 * (properties), the permissions by folder ("folder=rwx,folder=r": r retrieve, w store, x delete;
 * the longest folder that begins the path counts), the forbidden commands and the commands logged
 * (lists separated by ','), the minimum interval between logins, the last login and the history
 * of the session's commands.
 */
public class JBFtpUser extends BaseUser {

	private final Properties properties = new Properties();
	private String dirPermission;
	private String[] forbiddenCommand;
	private String[] loggedCommand;
	private int loginInterval;
	private long lastLoginTime;
	private final List<String> history = new ArrayList<String>();

	public Properties getProperties() { return properties; }

	public void setDirPermission(String dirPermission) { this.dirPermission = dirPermission; }

	/** The permissions of a folder, or null when none is set for it. */
	public String getDirPermission(String directory) {
		if (dirPermission == null || directory == null) return null;
		String best = null, perm = null;
		for (String p : dirPermission.split(",")) {
			int eq = p.indexOf('=');
			if (eq < 0) continue;
			String dir = p.substring(0, eq).trim();
			if ((directory.equals(dir) || directory.startsWith(dir.endsWith("/") ? dir : dir + "/")) && (best == null || dir.length() > best.length())) {
				best = dir;
				perm = p.substring(eq + 1).trim();
			}
		}
		return perm;
	}

	private static String[] list(String s) {
		if (s == null || s.trim().length() == 0) return null;
		return s.trim().split("\\s*,\\s*");
	}

	public String[] getForbiddenCommand() { return forbiddenCommand; }
	public void setForbiddenCommand(String commands) { this.forbiddenCommand = list(commands); }
	public String[] getLoggedCommand() { return loggedCommand; }
	public void setLoggedCommand(String commands) { this.loggedCommand = list(commands); }
	public int getLoginInterval() { return loginInterval; }
	public void setLoginInterval(int loginInterval) { this.loginInterval = loginInterval; }
	public long getLastLoginTime() { return lastLoginTime; }
	public void setLastLoginTime(long lastLoginTime) { this.lastLoginTime = lastLoginTime; }
	public List<String> getHistory() { return history; }
}
