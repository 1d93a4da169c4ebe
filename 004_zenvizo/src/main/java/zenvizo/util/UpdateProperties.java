/*
 * Rewrites a properties file so that its keys take their values from a Properties or Map input,
 * while its comments, blank lines and key order are kept. update walks the existing file,
 * replacing each key's value and removing that key from the input, so the caller's object is
 * modified. It then appends the keys left in the input under a header, skipping excluded ones.
 * Output goes to a temporary file, the old file is copied to a .bak sibling, and the temporary
 * file is copied over it.
 */
package zenvizo.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class UpdateProperties {

	public static void main(String[] args) throws Exception {
		String source = args[0];
		File dest = new File(args[1]);
		Properties p = new Properties();
		p.load(new FileInputStream(source));
		update(p, dest);
	}

	public static void update(Object input, File dest) throws Exception {
		update(input, dest, null);
	}

	/**
	 * A key in dest that the input lacks is kept with an empty value, not dropped; exclude filters
	 * only the appended leftover keys.
	 */
	public static void update(Object input, File dest, String[] exclude) throws Exception {
		if (input == null)
			throw new RuntimeException("input object is null");
		Properties p = null;
		Map<String, String> map = null;
		if (input instanceof Properties) {
			p = (Properties) input;
		} else if (input instanceof Map) {
			map = (Map<String, String>) input;
		} else {
			throw new RuntimeException("input object not supported : " + input.getClass().getName());
		}
		File tmp = File.createTempFile("cp_", ".tmp");
		PrintWriter pw = new PrintWriter(tmp);
		String line = null;

		if (dest.exists()) {
			BufferedReader br = new BufferedReader(new FileReader(dest));
			while ((line = br.readLine()) != null) {
				if (line.startsWith("#") || line.length() == 0) {
					pw.println(line);
					continue;
				}
				// A line whose '=' is missing or first, such as "key:value", is copied unchanged.
				// Only the key is trimmed, so " port = 80" with input port=8080 becomes
				// "port=8080".
				int pos = line.indexOf('=');
				if (pos > 0) {
					String key = line.substring(0, pos).trim();
					String value = null;
					if (p != null)
						value = p.getProperty(key);
					else
						value = map.get(key);
					if (value == null)
						value = "";
					// Keys already in the file are written back unescaped; only their new values
					// go through escape.
					line = key + "=" + escape(value, false);
					if (p != null)
						p.remove(key);
					else
						map.remove(key);
				}
				pw.println(line);
			}
			br.close();
		}
		if ((p != null && p.size() > 0) || (map != null && map.size() > 0)) {
			pw.println();
			pw.println("# PROPERTIES FROM PREVIOUS VERSION ===================================");
			if (p != null) {
				Enumeration en = p.keys();
				while (en.hasMoreElements()) {
					String key = (String) en.nextElement();

					boolean found = false;
					if (exclude != null) {
						for (int i = 0; i < exclude.length; i++) {
							if (key.equals(exclude[i])) {
								found = true;
								break;
							}
						}
					}
					if (found) {
						continue;
					}
					String value = p.getProperty(key);
					if (value == null)
						value = "";
					pw.println(escape(key, true) + "=" + escape(value, false));
				}
			} else {
				Iterator<String> it = map.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();

					boolean found = false;
					if (exclude != null) {
						for (int i = 0; i < exclude.length; i++) {
							if (key.equals(exclude[i])) {
								found = true;
								break;
							}
						}
					}
					if (found) {
						continue;
					}
					String value = map.get(key);
					if (value == null)
						value = "";
					pw.println(escape(key, true) + "=" + escape(value, false));
				}
			}
			pw.println();
		}
		pw.flush();
		pw.close();

		// The backup is taken only when dest already existed, just before it is overwritten.
		if (dest.exists()) {
			FileUtility.CopyFile(dest, new File(dest + ".bak"));
		}
		FileUtility.CopyFile(tmp, dest);
	}

	/**
	 * Produces text that Properties.load reads back as s. Backslashes and control characters
	 * become escape sequences, and in keys '=', ':', '#', '!' and every space get a backslash. In
	 * values only a leading space is escaped, because load would strip it, so " a b" becomes "\ a
	 * b".
	 */
	private static String escape(String s, boolean isKey) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			case '\f': sb.append("\\f"); break;
			case '=': case ':': case '#': case '!':
				if (isKey)
					sb.append('\\');
				sb.append(c);
				break;
			case ' ':
				if (isKey || i == 0)
					sb.append("\\ ");
				else
					sb.append(' ');
				break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
