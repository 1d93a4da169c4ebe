/*
 * Authenticates logins against users in principals.xml. A user must exist and the password must
 * match, and unless allowAllIpAddress is set, the client address must match one of the
 * comma-separated entries in the user's ipaddr parameter. getPrincipals chooses the source: when
 * the system property zenvizo.connector.standalone is "true", it reads the file from disk on each
 * call; otherwise it uses the Manager instance's copy. Home directory and options are read from
 * the user's parameters. The user-management methods return null or do nothing, and isManageable
 * returns false.
 */
package zenvizo.tools;

import java.io.File;

import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.User;
import zenvizo.util.IpAddress;
import zenvizo.util.StringUtility;

import org.apache.log4j.Logger;

/**
 * authentification basee sur un 'principals.xml'.
 */
public class PrincipalsAccess implements SshAuthentication {

	/**
	 * Read once when the class loads; later changes to the property have no effect.
	 */
	static final boolean external = "true".equals(System
			.getProperty("zenvizo.connector.standalone"));

	/**
	 * May be null until setLogger is called; every log call checks for this.
	 */
	Logger log4j;

	/**
	 * Defaults to false. When true, a correct password is enough and ipaddr is never consulted.
	 */
	boolean allowAllIpAddress;

	@Override
	public String getName() {

		return "PrincipalsAccess";
	}

	@Override
	public String getDescription() {

		return "Authentification basee sur principals.xml";
	}

	@Override
	public boolean acceptIpAddress(String ipaddress) {
		// Returns false for every address; address checks are done only inside authenticate.
		return false;
	}

	@Override
	public boolean authenticate(String username, String password,
			String ipaddress) {

		// A null result from getPrincipals, such as a missing or empty file in standalone mode,
		// refuses the login.
		Principals principals = getPrincipals();
		User user = principals == null ? null : principals.getUser(username);

		if (user == null) {

			if (log4j != null) {
				log4j.warn("user " + username + " not found in principals.xml");
			}
			return false;
		}

		// password
		if (!user.passwordMatch(password)) {

			if (log4j != null) {
				log4j.warn("password does not match user " + username
						+ "'s in principals.xml");
			}
			return false;
		}

		// si flag ---> acces libre
		if (allowAllIpAddress) {
			return true;
		}

		// ipaddress
		String ipaddr = user.getParameter("ipaddr");
		// An absent or empty ipaddr refuses the login even when the password is correct.
		if (StringUtility.isEmpty(ipaddr)) {

			if (log4j != null) {
				log4j.warn("no ipaddr defined for user " + username
						+ " in principals.xml");
			}
			return false;
		}

		String[] iptab = StringUtility.toArray(ipaddr, ",", true);

		// The first entry accepted by IpAddress.AcceptIpAddr grants access; if none matches, the
		// login is refused.
		for (int i = 0; i < iptab.length; i++) {
			if (IpAddress.AcceptIpAddr(ipaddress, iptab[i])) {

				if (log4j != null) {
					log4j.debug("ip-address " + iptab[i] + " allowed for user "
							+ username);
				}
				return true;
			}
		}

		if (log4j != null) {
			log4j.warn("ip-address " + ipaddress + " not found for user "
					+ username + " in principals.xml");
		}
		return false;
	}

	@Override
	public String getHomeDirectory(String username) {

		String homedir = null;
		try {
			// Any exception, such as null principals or an unknown user, is swallowed and leaves
			// homedir null, which is then logged as undefined.
			homedir = getPrincipals().getUser(username).getParameter(
					"directory");
		} catch (Exception e) {
		}

		if (log4j != null && homedir == null) {
			log4j.warn("directory not defined for user " + username
					+ " in principals.xml");
		}

		return homedir;
	}

	@Override
	public String getOption(String username, String option) {

		String opt = null;
		try {
			// Failures are swallowed silently, so an unknown user and an unset option both yield
			// null.
			opt = getPrincipals().getUser(username).getParameter(option);
		} catch (Exception e) {
		}
		return opt;
	}

	/**
	 * In standalone mode the file under zenvizo.base/conf is reloaded on every call, so edits apply
	 * without restart; otherwise the server's loaded copy is used.
	 */
	private Principals getPrincipals() {

		if (external) {

			Principals principals = null;

			try {

				File pr = new File(System.getProperty("zenvizo.base")
						+ File.separator + "conf" + File.separator
						+ "principals.xml");

				// A missing or empty file leaves principals null. Any Throwable during loading is
				// printed to stderr and also yields null, which authenticate treats as a refused
				// login.
				if (pr.exists() && pr.length() > 0) {
					principals = new Principals();
					principals.load(pr.getAbsolutePath());
					principals.setPath(pr.getAbsolutePath());
				}

			} catch (Throwable e) {
				
				System.err.println("Error reading principals.xml :");
				e.printStackTrace();
				
				principals = null;
			}

			return principals;

		} else {

			return Manager.getInstance().getPrincipals();
		}
	}

	@Override
	public void setLogger(Logger log) {

		log4j = log;
	}

	/**
	 * Notification hooks for file access; these implementations do nothing.
	 */
	@Override
	public void notifyReadFile(String ipaddress, String username, String path) {
	}

	@Override
	public void notifyWriteFile(String ipaddress, String username, String path) {
	}

	@Override
	public void notifyRemoveFile(String ipaddress, String username, String path) {
	}

	@Override
	public boolean isManageable() {
		return false;
	}

	/**
	 * User lookup and management are not supported here and return null.
	 */
	@Override
	public SshUserBean getUser(String uid) {
		return null;
	}

	@Override
	public String setUser(SshUserBean user) {
		return null;
	}

	@Override
	public String removeUser(SshUserBean user) {
		return null;
	}

	@Override
	public SshUserBean[] listUsers() {
		return null;
	}

	@Override
	public SshUserBean getUser(String username, String ipaddress) {
		return null;
	}

	@Override
	public void save() {
	}

	@Override
	public void cleanup() {
	}

	@Override
	public void setDebug(boolean debug) {
	}
	
	
	public boolean isAllowAllIpAddress() {
		return allowAllIpAddress;
	}

	public void setAllowAllIpAddress(boolean allowAllIpAddress) {
		this.allowAllIpAddress = allowAllIpAddress;
	}
}
