/*
 * Looks up Unix accounts and mail aliases and checks passwords against crypt hashes, caching each
 * source in a static map. getUser parses the passwd file into unixUsers; authenticate first
 * requires getUser to find the account, then compares the password with a hash held in
 * unixHashUsers or fetched through a sudo helper script; getAliases parses the aliases file into
 * unixAliases. A cache is reloaded when nothing has been loaded yet or when its file's
 * modification time differs from the one recorded after the last successful load. The maps are
 * static and unsynchronized, so all callers share them, and main is a command-line front end to
 * these methods.
 */
package zenvizo.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import zenvizo.tools.SimpleExecutor;

import org.apache.commons.codec.digest.Crypt;

@ClassVersion(date = "21/02/2019", reason = "bug fixed : authenticate(user,pass) cache severe bug !")
public class UnixUser {

	private static String aliasFile = "/etc/aliases";
	private static String passwdFile = "/etc/passwd";
	private static String shadowFile = "/etc/shadow";

	/**
	 * Maps each login name to the colon-separated fields of its passwd line, with the name itself
	 * as element 0.
	 */
	private static HashMap<String, String[]> unixUsers = new HashMap<String, String[]>();
	private static long passwordLastModified;

	/**
	 * Hashes that have already matched a password once, reused until the shadow file's timestamp
	 * changes.
	 */
	private static HashMap<String, String> unixHashUsers = new HashMap<String, String>();
	private static long shadowLastModified;

	/**
	 * Maps each alias name to its member list after readAliases has expanded it.
	 */
	private static HashMap<String, String[]> unixAliases = new HashMap<String, String[]>();
	private static long aliasesLastModified;

	/**
	 * Turned on by the system property ENABLE_UNIX_USER_DEBUG=true, or by the -d flag of main.
	 */
	private static boolean debug = "true".equals(System.getProperty("ENABLE_UNIX_USER_DEBUG"));

	/**
	 * Flags -u, -p, -a and -alias take the next argument, and -alias replaces the aliases file
	 * path; a flag that needs a value is ignored when it is the last argument. Only the first
	 * matching action runs: user plus password authenticates, user alone prints the passwd fields,
	 * password alone prints a new hash, alias prints its members ("-" only loads the map), and
	 * -sql prints one insert statement per alias member.
	 */
	public static void main(String[] args) throws Exception {
		String user = null;
		String pass = null;
		String alias = null;
		boolean debug = false;
		boolean sql = false;
		for (int i = 0; i < args.length; i++) {
			if ("-u".equals(args[i]) && i < args.length - 1) {
				i++;
				user = args[i];
			} else if ("-p".equals(args[i]) && i < args.length - 1) {
				i++;
				pass = args[i];
			} else if ("-a".equals(args[i]) && i < args.length - 1) {
				i++;
				alias = args[i];
			} else if ("-d".equals(args[i])) {
				debug = true;
			} else if ("-sql".equals(args[i])) {
				sql = true;
			} else if ("-alias".equals(args[i]) && i < args.length - 1) {
				i++;
				aliasFile = args[i];
			}
		}
		if (debug) {
			UnixUser.debug = true;
		}

		if (!StringUtility.isEmpty(user) && !StringUtility.isEmpty(pass)) {
			authenticate(user, pass);
			// authenticate throws on every failure, so reaching this line means the password
			// matched.
			System.out.println("AUTH OK");
		} else if (!StringUtility.isEmpty(user)) {
			System.out.println(StringUtility.ToString(getUser(user), " - "));
		} else if (!StringUtility.isEmpty(pass)) {
			System.out.println(generateHashPassword(pass));
		} else if (!StringUtility.isEmpty(alias) && !sql) {
			if ("-".equals(alias))
				alias = null;
			System.out.println("ALIASES=" + StringUtility.ToString(getAliases(alias), " - "));
			System.out.println(unixAliases);
		} else if (sql) {
			getAliases(null);
			Iterator<String> it = unixAliases.keySet().iterator();
			while (it.hasNext()) {
				String akey = it.next();
				String[] members = unixAliases.get(akey);
				for (int i = 0; i < members.length; i++) {
					System.out.println("insert into AS_SMTPALIAS values('" + akey + "','" + members[i] + "','aliases@mail.example');");
				}
			}
		}
	}

	/**
	 * The $6$ prefix selects SHA-512 crypt, and the trailing $ closes the random salt, so the
	 * returned string can later serve as its own salt in Crypt.crypt.
	 */
	public static String generateHashPassword(String pass) throws Exception {
		String salt = "$6$" + StringUtility.generatePassword(8, 1, 1, 0) + "$";
		return Crypt.crypt(pass, salt);
	}

	/**
	 * Returns normally on success and reports each failure as a RuntimeException: unknown user,
	 * helper script failure, disabled account (stored value "!" or "*"), or a password mismatch.
	 */
	public static void authenticate(String user, String pass) throws Exception {
		boolean found = getUser(user) != null;
		if (!found)
			throw new RuntimeException(user + " : user does not exists");

		String storedPwd = unixHashUsers.get(user);
		File shadow = new File(shadowFile);
		// the cached hash is only trusted while the shadow file is unchanged
		if (storedPwd == null || (shadowLastModified > 0 && shadowLastModified != shadow.lastModified())) {
			SimpleExecutor exec = new SimpleExecutor();
			exec.setDebug(debug);
			// The hash comes from the output of a helper script run under sudo with the user name;
			// a non-zero exit status is reported as an authentication error.
			int ret = exec.execute(new String[] { "sudo", "/usr/local/sbin/catshadow.sh", user });
			if (ret != 0)
				throw new RuntimeException(user + " : authentication error");
			storedPwd = exec.getOutput();
			if ("!".equals(storedPwd) || "*".equals(storedPwd))
				throw new RuntimeException(user + " : user account disabled");
			// Crypt.crypt takes the algorithm and salt from the stored hash, so a correct password
			// hashes to exactly the stored string.
			boolean match = storedPwd.equals(Crypt.crypt(pass, storedPwd));
			if (!match)
				throw new RuntimeException(user + " : authentication denied");
			// Only a hash that matched is cached, and shadowLastModified is shared by all users,
			// so a failed attempt leaves the cache as it was.
			unixHashUsers.put(user, storedPwd);
			shadowLastModified = shadow.lastModified();
		} else {
			if (!storedPwd.equals(Crypt.crypt(pass, storedPwd)))
				throw new RuntimeException(user + " : authentication denied");
		}
		if (debug)
			System.err.println("UnixUser.authenticate(" + user + "," + StringUtility.hidePassword(pass) + " OK");
	}

	/**
	 * Returns the passwd fields for user, or null when the name is absent. Lines are split on ':',
	 * so "bob:x:1000:1000::/home/bob:/bin/bash" is stored under "bob".
	 */
	public static String[] getUser(String user) throws Exception {
		File passwd = new File(passwdFile);
		if (passwordLastModified==0 || (passwordLastModified > 0 && passwordLastModified != passwd.lastModified())) {
			unixUsers.clear();
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader("/etc/passwd"));
				String l = br.readLine();
				while (l != null) {
					String[] tab = l.split(":");
					unixUsers.put(tab[0], tab);
					l = br.readLine();
				}
				// The timestamp is recorded only after the whole file is read, so a read error
				// leaves it unchanged and the next call reads the file again.
				passwordLastModified = passwd.lastModified();
			} finally {
				br.close();
			}
		}
		return unixUsers.get(user);
	}

	/**
	 * Returns the members of user, or null for an unknown alias or a null argument, which only
	 * loads the map. Read errors are swallowed and the timestamp is not updated, so the map may be
	 * partly filled until a later call reads the file again.
	 */
	public static String[] getAliases(String user) {
		File aliases = new File(aliasFile);
		if (aliasesLastModified==0 || (aliasesLastModified > 0 && aliasesLastModified != aliases.lastModified())) {
			BufferedReader br = null;
			try {
				unixAliases.clear();
				br = new BufferedReader(new FileReader(aliases));
				String content = null;
				String l = br.readLine();
				while (l != null) {
					// Lines starting with # and blank lines are skipped; content holds the entry
					// being built, and a new unindented line ends the previous entry.
					if (!l.startsWith("#") && l.trim().length() != 0) {
						if (content == null)
							content = l;
						else if (l.startsWith(" ") || l.startsWith("\t")) {
							// a line starting with a space or tab continues the previous entry
							content += l;
						} else {
							// The name is the text before the first ':' and the rest is split at
							// commas, so "staff: ann, bob" stores staff as [ann, bob].
							int sep = content.indexOf(':');
							String name = content.substring(0, sep).trim();
							String[] values = readAliases(StringUtility.toArray(content.substring(sep + 1), ",", true));
							unixAliases.put(name, values);
							content = l;
						}
					}
					l = br.readLine();
				}

				// The loop stores an entry only when the next one begins, so the last entry has to
				// be stored here.
				if (content != null) {
					int sep = content.indexOf(':');
					String name = content.substring(0, sep).trim();
					String[] values = readAliases(StringUtility.toArray(content.substring(sep + 1), ",", true));
					unixAliases.put(name, values);
				}
				aliasesLastModified = aliases.lastModified();
			} catch (Exception e) {
			} finally {
				try {
					br.close();
				} catch (Exception e) {
				}
			}
		}
		if (user == null)
			return null;
		else
			return unixAliases.get(user);
	}

	/**
	 * Trims each entry in place and drops entries starting with / or |. Entries starting with
	 * :include: are replaced by the comma-separated names on every line of the named file. A null
	 * array gives an empty result, and an include file that can't be read adds nothing.
	 */
	private static String[] readAliases(String[] values) {
		ArrayList<String> l = new ArrayList<String>();
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				values[i] = values[i].trim();
				if (values[i].startsWith("/") || values[i].startsWith("|")) {
					continue;
				} else if (values[i].startsWith(":include:")) {
					try {
						String content = FileContent.getContentAsString(values[i].substring(":include:".length()));
						BufferedReader br = new BufferedReader(new StringReader(content));
						String line = br.readLine();
						while (line != null) {
							String[] v = StringUtility.toArray(line, ",", true);
							for (int j = 0; j < v.length; j++)
								l.add(v[j].trim());
							line = br.readLine();
						}
						br.close();
					} catch (Exception e) {
					}
				} else {
					l.add(values[i]);
				}
			}
		}
		return l.toArray(new String[l.size()]);
	}
}
