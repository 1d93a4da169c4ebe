/*
 * Decides whether a user may act for an establishment code. check accepts fixed test codes at
 * once. Unless the standalone system property is "true", it also accepts any member of the
 * "system" group. Otherwise it looks the user up in a static map from user name to establishment
 * codes, filled from conf/dmp-etab-mapping.txt. A miss triggers load and one retry. load reparses
 * the file only when its modification time differs from the recorded one, so file edits apply
 * without a restart.
 */
package zenvizo.port.dmp.dmputil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;

import zenvizo.server.Manager;
import zenvizo.server.security.ZenvizoSecurityAccess;
import zenvizo.util.MethodInvisible;
import zenvizo.util.MethodParameterNames;
import zenvizo.util.MethodReturnName;
import zenvizo.util.StringUtility;


public class CheckEtab {
	static HashMap<String, String[]> map = new HashMap<String, String[]>();
	static long mapLastModifiedTime = 0;

	@MethodParameterNames(value = "username etab")
	@MethodReturnName(value = "autorized")
	static public boolean check(String username, String etab) {
		if ("TF1".equals(etab) || "TF3".equals(etab) || "TF4".equals(etab)
				|| "TF5".equals(etab))
			return true;
		if ("TestFormation1".equals(etab) || "TestFormation3".equals(etab) 
				|| "TestFormation4".equals(etab) || "TestFormation5".equals(etab))
			return true;
		// Any exception while fetching groups is swallowed, and the check falls through to the
		// mapping file.
		if (!"true".equals(System.getProperty("zenvizo.connector.standalone"))) {
			try {
				ZenvizoSecurityAccess jsa = Manager.getInstance().getZenvizoSecurityAccess();
				String groups[] = jsa.getGroups(username);
				if (groups != null) {
					for (int j = 0; j < groups.length; j++) {
						if ("system".equalsIgnoreCase(groups[j])) {
							return true;
						}
					}
				}				
			} catch (Exception e) {
			}
		}
		
		// Example: a user added to the file after the last load fails this first lookup; the
		// file's new timestamp makes load rebuild the map, and the second lookup succeeds.
		boolean b = realCheck(username, etab);
		if (!b) {
			load();
			b = realCheck(username, etab);
		}
		return b;
	}

	/**
	 * Shares the class lock with load, so a lookup cannot run while the map is being cleared and
	 * refilled.
	 */
	static synchronized private boolean realCheck(String username, String etab) {
		String list[] = map.get(username);
		if (list == null)
			return false;
		for (int i = 0; i < list.length; i++) {
			if (list[i].equals(etab))
				return true;
		}
		return false;
	}

	static synchronized private void load() {

		BufferedReader br = null;
		try {
			File f1 = new File(StringUtility
					.parseSystemProperty("${zenvizo.base}${/}conf${/}dmp-etab-mapping.txt"));
			// A missing file returns early and leaves the map from any earlier load in place.
			if (!f1.exists()) {
				System.err.println("==> dmp-etab-mapping file " + f1
						+ " not found");
				return;
			}

			// Zero means never loaded; otherwise only a changed timestamp clears and rebuilds the
			// map.
			if (mapLastModifiedTime == 0
					|| f1.lastModified() != mapLastModifiedTime) {
				map.clear();
				br = new BufferedReader(new FileReader(f1));
				String l = br.readLine();
				while (l != null) {
					l = l.trim();
					// Lines starting with # and blank lines are skipped. A line "user1 E1 E2" maps
					// user1 to {"E1","E2"}. A line with fewer than two tokens is ignored, and a
					// later line for the same user replaces the earlier entry.
					if (!l.startsWith("#") && l.length() != 0) {
						String tab[] = StringUtility.toArray(l, " ", true);
						if (tab.length >= 2) {
							String username = tab[0];
							l = l.substring(username.length() + 1).trim();
							tab = StringUtility.toArray(l, " ", true);
							map.put(username, tab);
						}
					}
					l = br.readLine();
				}
				// Set only after the whole file has been read; an exception mid-read leaves it
				// unchanged, so the next miss reparses the file.
				mapLastModifiedTime = f1.lastModified();
				System.err.println("==> dmp-etab-mapping file " + f1
						+ " reloaded : " + mapLastModifiedTime + " : "
						+ map.size() + " entries");
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (Exception e3) {
			}
		}
	}

	/**
	 * Expects a user and an establishment as the first two arguments and prints the result of
	 * check.
	 */
	@MethodInvisible(value = "true")
	public static void main(String args[]) throws Exception {
		System.out.println("CheckEtab (" + args[0] + "," + args[1] + "="
				+ check(args[0], args[1]));
	}

}
