package zenvizo.util;

import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * String helpers used all over the product: emptiness tests, splitting and joining,
 * ${...} placeholder expansion, escapes, hexadecimal, passwords and throwables made readable.
 */
@ClassVersion(date = {"01/01/2024"}, reason = {"creation"})
public class StringUtility
{
	private static final SecureRandom RANDOM = new SecureRandom();

	private static final String LOWER = "abcdefghijkmnopqrstuvwxyz";
	private static final String UPPER = "ABCDEFGHJKLMNPQRSTUVWXYZ";
	private static final String DIGITS = "23456789";
	private static final String SPECIAL = "!#%*+-=?@_";

	/** Names of the control characters 0 to 31 and 127, as Ascii2Ctrl and Ctrl2Ascii write them between &lt; and &gt;. */
	private static final String[] CTRL_NAMES = {"NUL", "SOH", "STX", "ETX", "EOT", "ENQ", "ACK", "BEL", "BS", "TAB", "LF", "VT", "FF", "CR", "SO", "SI",
		"DLE", "DC1", "DC2", "DC3", "DC4", "NAK", "SYN", "ETB", "CAN", "EM", "SUB", "ESC", "FS", "GS", "RS", "US"};

	// ------------------------------------------------------------------ emptiness and comparison

	/** True when the string is null, empty or only blanks. */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** True when the object is null or its text is empty or only blanks. */
	public static boolean isEmpty(Object o) {
		return o == null || isEmpty(o.toString());
	}

	/** Null-safe equality: two nulls are equal. */
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** Null-safe equality of two objects. */
	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/** The string, or "" for null. */
	public static String notNull(String s) {
		return s == null ? "" : s;
	}

	/** True when the string is not empty and holds only the digits 0 to 9. */
	public static boolean isDigit(String s) {
		if (s == null || s.length() == 0) return false;
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) < '0' || s.charAt(i) > '9') return false;
		return true;
	}

	/** True when the string is not empty and holds only hexadecimal digits. */
	public static boolean isHexa(String s) {
		if (s == null || s.length() == 0) return false;
		for (int i = 0; i < s.length(); i++)
			if (Character.digit(s.charAt(i), 16) < 0) return false;
		return true;
	}

	// ------------------------------------------------------------------ splitting and joining

	/** Splits on any of the separator's characters and drops empty pieces (StringTokenizer's way); null gives an empty array. */
	public static String[] toArray(String s, String separator) {
		return toArray(s, separator, false);
	}

	/**
	 * Splits on the separator string. With keepEmpty the separator is taken as a whole and every
	 * piece is kept, empty ones too, so that field positions stay; without it, each character of
	 * the separator separates and empty pieces are dropped. Null gives an empty array.
	 */
	public static String[] toArray(String s, String separator, boolean keepEmpty) {
		List<String> list = toArrayList(s, separator, keepEmpty);
		return list.toArray(new String[list.size()]);
	}

	/** Like toArray, as a list. */
	public static ArrayList<String> toArrayList(String s, String separator, boolean keepEmpty) {
		ArrayList<String> list = new ArrayList<String>();
		if (s == null) return list;
		if (separator == null || separator.length() == 0) {
			list.add(s);
			return list;
		}
		if (keepEmpty) {
			int from = 0, pos;
			while ((pos = s.indexOf(separator, from)) >= 0) {
				list.add(s.substring(from, pos));
				from = pos + separator.length();
			}
			list.add(s.substring(from));
		} else {
			java.util.StringTokenizer st = new java.util.StringTokenizer(s, separator);
			while (st.hasMoreTokens()) list.add(st.nextToken());
		}
		return list;
	}

	/** Joins the lines with "\n"; null gives null. ToArray(String) is its inverse. */
	public static String ToString(String[] lines) {
		return ToString(lines, "\n");
	}

	/** Joins the elements' text with the separator; null gives null. */
	public static String ToString(Object[] tab, String separator) {
		if (tab == null) return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < tab.length; i++) {
			if (i > 0) sb.append(separator);
			sb.append(tab[i]);
		}
		return sb.toString();
	}

	/** Joins the elements' text with the separator; null gives null. */
	public static String ToString(Collection<?> c, String separator) {
		if (c == null) return null;
		return ToString(c.toArray(), separator);
	}

	/** Joins "key=value" entries of a map with the separator; null gives null. */
	public static String ToString(Map<?, ?> map, String separator) {
		if (map == null) return null;
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<?, ?> e : map.entrySet()) {
			if (sb.length() > 0) sb.append(separator);
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}

	/** Cuts a text into its lines ("\n", "\r\n" or "\r"); null gives null. */
	public static String[] ToArray(String text) {
		if (text == null) return null;
		return text.split("\r\n|\r|\n", -1);
	}

	/** A copy of the array (null stays null). */
	public static String[] cloneStringArray(String[] tab) {
		return tab == null ? null : tab.clone();
	}

	// ------------------------------------------------------------------ replacing and trimming

	/** Replaces every occurrence of oldStr by newStr (no regular expression); null gives null. */
	public static String replace(String s, String oldStr, String newStr) {
		if (s == null || oldStr == null || oldStr.length() == 0) return s;
		StringBuilder sb = new StringBuilder();
		int from = 0, pos;
		while ((pos = s.indexOf(oldStr, from)) >= 0) {
			sb.append(s, from, pos).append(newStr == null ? "" : newStr);
			from = pos + oldStr.length();
		}
		return sb.append(s.substring(from)).toString();
	}

	/** Removes the blanks at the end. */
	public static String trimRight(String s) {
		return trimRight(s, ' ');
	}

	/** Removes the given character at the end. */
	public static String trimRight(String s, char c) {
		if (s == null) return null;
		int end = s.length();
		while (end > 0 && (s.charAt(end - 1) == c || (c == ' ' && Character.isWhitespace(s.charAt(end - 1))))) end--;
		return s.substring(0, end);
	}

	/** Removes the blanks at the start. */
	public static String trimLeft(String s) {
		return trimLeft(s, ' ');
	}

	/** Removes the given character at the start. */
	public static String trimLeft(String s, char c) {
		if (s == null) return null;
		int start = 0;
		while (start < s.length() && (s.charAt(start) == c || (c == ' ' && Character.isWhitespace(s.charAt(start))))) start++;
		return s.substring(start);
	}

	/** Removes the given character at both ends; a null character trims blanks. */
	public static String trim(String s, Character c) {
		char ch = c == null ? ' ' : c.charValue();
		return trimLeft(trimRight(s, ch), ch);
	}

	/** The first max characters of the string. */
	public static String truncate(String s, int max) {
		if (s == null || s.length() <= max) return s;
		return s.substring(0, max);
	}

	/** First letter of each word in upper case, the others in lower case ("jean-PIERRE" gives "Jean-Pierre"). */
	public static String capitalize(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		boolean start = true;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isLetter(c)) {
				sb.append(start ? Character.toUpperCase(c) : Character.toLowerCase(c));
				start = false;
			} else {
				sb.append(c);
				start = c != '\'';
			}
		}
		return sb.toString();
	}

	/** A random string of letters and digits. */
	public static String randomString(int length) {
		String chars = LOWER + UPPER + DIGITS;
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
		return sb.toString();
	}

	/**
	 * A random password of the given length holding at least the given numbers of digits, upper
	 * case letters and special characters; the rest are lower case letters. Look-alike
	 * characters (0, O, 1, l, I) are left out.
	 */
	public static String generatePassword(int length, int digits, int upper, int special) {
		List<Character> chars = new ArrayList<Character>();
		for (int i = 0; i < digits; i++) chars.add(DIGITS.charAt(RANDOM.nextInt(DIGITS.length())));
		for (int i = 0; i < upper; i++) chars.add(UPPER.charAt(RANDOM.nextInt(UPPER.length())));
		for (int i = 0; i < special; i++) chars.add(SPECIAL.charAt(RANDOM.nextInt(SPECIAL.length())));
		while (chars.size() < length) chars.add(LOWER.charAt(RANDOM.nextInt(LOWER.length())));
		java.util.Collections.shuffle(chars, RANDOM);
		StringBuilder sb = new StringBuilder();
		for (Character c : chars) sb.append(c.charValue());
		return sb.toString();
	}

	// ------------------------------------------------------------------ placeholders

	/**
	 * Expands the ${...} placeholders: ${/} is the file separator, ${nl} the line separator,
	 * ${env.NAME} an environment variable, any other ${key} the system property key. A
	 * placeholder with no value is left as it is. Null gives null.
	 */
	public static String parseSystemProperty(String s) {
		return parseProperty(s, System.getProperties());
	}

	/**
	 * Expands the ${...} placeholders as parseSystemProperty does, taking the keys from the given properties;
	 * a $[key] of the given properties (the hub's general settings) is replaced too.
	 */
	public static String parseProperty(String s, Properties p) {
		if (s != null && p != null && s.indexOf("$[") >= 0)
			for (String key : p.stringPropertyNames()) s = s.replace("$[" + key + "]", p.getProperty(key));
		if (s == null || s.indexOf("${") < 0) return s;
		StringBuilder sb = new StringBuilder();
		int from = 0, pos;
		while ((pos = s.indexOf("${", from)) >= 0) {
			int end = s.indexOf('}', pos + 2);
			if (end < 0) break;
			String key = s.substring(pos + 2, end);
			String value;
			if ("/".equals(key)) value = File.separator;
			else if ("nl".equals(key)) value = System.getProperty("line.separator");
			else if (key.startsWith("env.")) value = System.getenv(key.substring(4));
			else value = p == null ? null : p.getProperty(key);
			sb.append(s, from, pos).append(value == null ? s.substring(pos, end + 1) : value);
			from = end + 1;
		}
		return sb.append(s.substring(from)).toString();
	}

	// ------------------------------------------------------------------ escapes

	/** Escapes the five XML special characters; in an attribute (attribute true) the quotes too, elsewhere only &amp;, &lt; and &gt;. */
	public static String escapeXml(boolean attribute, String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append(attribute ? "&quot;" : "\""); break;
			case '\'': sb.append(attribute ? "&apos;" : "'"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Turns the XML entities (named and numeric) back into characters. */
	public static String unescapeXml(String s) {
		if (s == null || s.indexOf('&') < 0) return s;
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int end = c == '&' ? s.indexOf(';', i) : -1;
			if (end > i + 1 && end - i <= 10) {
				String ent = s.substring(i + 1, end);
				String rep = null;
				if ("amp".equals(ent)) rep = "&";
				else if ("lt".equals(ent)) rep = "<";
				else if ("gt".equals(ent)) rep = ">";
				else if ("quot".equals(ent)) rep = "\"";
				else if ("apos".equals(ent)) rep = "'";
				else if (ent.startsWith("#x") || ent.startsWith("#X")) {
					try { rep = new String(Character.toChars(Integer.parseInt(ent.substring(2), 16))); } catch (RuntimeException e) { rep = null; }
				} else if (ent.startsWith("#")) {
					try { rep = new String(Character.toChars(Integer.parseInt(ent.substring(1)))); } catch (RuntimeException e) { rep = null; }
				}
				if (rep != null) {
					sb.append(rep);
					i = end + 1;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	/** Puts the escape character before each occurrence of c. */
	public static String escapeChar(String s, char c, char escape) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char x = s.charAt(i);
			if (x == c) sb.append(escape);
			sb.append(x);
		}
		return sb.toString();
	}

	/**
	 * Puts the escape character before each occurrence of c and of the escape character itself,
	 * and writes the line breaks as \n and \r, so that the text can stand in a Java string literal.
	 */
	public static String escapeChar2(String s, char c, char escape) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char x = s.charAt(i);
			if (x == '\n') sb.append(escape).append('n');
			else if (x == '\r') sb.append(escape).append('r');
			else {
				if (x == c || x == escape) sb.append(escape);
				sb.append(x);
			}
		}
		return sb.toString();
	}

	/**
	 * Reads the backslash escapes of a configuration value into the characters they stand for:
	 * \n, \r, \t, \f, \b, \0, \\, \xHH and \\uHHHH. Other backslashes stay.
	 */
	public static String escape(String s) {
		if (s == null || s.indexOf('\\') < 0) return s;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '\\' || i == s.length() - 1) {
				sb.append(c);
				continue;
			}
			char n = s.charAt(++i);
			switch (n) {
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'f': sb.append('\f'); break;
			case 'b': sb.append('\b'); break;
			case '0': sb.append('\0'); break;
			case '\\': sb.append('\\'); break;
			case 'x':
				if (i + 2 < s.length() && isHexa(s.substring(i + 1, i + 3))) {
					sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
					i += 2;
				} else sb.append('\\').append(n);
				break;
			case 'u':
				if (i + 4 < s.length() && isHexa(s.substring(i + 1, i + 5))) {
					sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
					i += 4;
				} else sb.append('\\').append(n);
				break;
			default: sb.append('\\').append(n);
			}
		}
		return sb.toString();
	}

	/** Replaces the names &lt;TAB&gt;, &lt;CR&gt;, &lt;LF&gt;, ... by the control characters they name. */
	public static String Ascii2Ctrl(String s) {
		if (s == null || s.indexOf('<') < 0) return s;
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int end = c == '<' ? s.indexOf('>', i) : -1;
			if (end > i) {
				String name = s.substring(i + 1, end).toUpperCase();
				int code = -1;
				for (int k = 0; k < CTRL_NAMES.length; k++) if (CTRL_NAMES[k].equals(name)) code = k;
				if ("DEL".equals(name)) code = 127;
				if (code >= 0) {
					sb.append((char) code);
					i = end + 1;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	/** Replaces the control characters by their names between &lt; and &gt; (Ascii2Ctrl's inverse). */
	public static String Ctrl2Ascii(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 32) sb.append('<').append(CTRL_NAMES[c]).append('>');
			else if (c == 127) sb.append("<DEL>");
			else sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * A header or footer written in text into its bytes: "0x" followed by hexadecimal digits
	 * gives those bytes (0x0d0a is CR LF), ${nl} and the backslash escapes and &lt;NAME&gt; control
	 * names are read as such.
	 */
	public static String ToBinary(String s) {
		if (s == null) return null;
		String t = s.trim();
		if ((t.startsWith("0x") || t.startsWith("0X")) && t.length() > 2 && t.length() % 2 == 0 && isHexa(t.substring(2)))
			return fromHexa(t.substring(2));
		return Ascii2Ctrl(escape(parseSystemProperty(s)));
	}

	/** Characters from their hexadecimal codes, two digits a character. */
	private static String fromHexa(String hexa) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < hexa.length(); i += 2) sb.append((char) Integer.parseInt(hexa.substring(i, i + 2), 16));
		return sb.toString();
	}

	/** Plain text into HTML: the special characters escaped and the line breaks turned into &lt;br&gt;. */
	public static String ToHtml(String s) {
		if (s == null) return null;
		return "<html>" + replace(replace(escapeXml(false, s), "\r\n", "\n"), "\n", "<br>") + "</html>";
	}

	/** The accents and other marks removed, and whatever is still not ASCII replaced by '_'. */
	public static String toAscii(String s) {
		if (s == null) return null;
		String n = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
		StringBuilder sb = new StringBuilder(n.length());
		for (int i = 0; i < n.length(); i++) {
			char c = n.charAt(i);
			if (c == '\u00df') sb.append("ss");
			else if (c == '\u0153') sb.append("oe");
			else if (c == '\u0152') sb.append("OE");
			else if (c == '\u00e6') sb.append("ae");
			else if (c == '\u00c6') sb.append("AE");
			else sb.append(c < 128 ? c : '_');
		}
		return sb.toString();
	}

	/** A file name with the characters that no file system takes (/ \ : * ? " &lt; &gt; | and controls) replaced by '_'. */
	public static String CleanFileName(String name) {
		if (name == null) return null;
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			sb.append(c < 32 || "/\\:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
		}
		return sb.toString();
	}

	/** A readable form of a text holding control characters: each one is shown by its name between &lt; and &gt;. */
	public static String humanReadable(String s) {
		return humanReadable(s, false, false);
	}

	/** As humanReadable(String); with keepLineBreaks, CR and LF stay as they are. */
	public static String humanReadable(String s, boolean keepLineBreaks) {
		return humanReadable(s, keepLineBreaks, false);
	}

	/**
	 * As humanReadable(String); with keepLineBreaks, CR and LF stay as they are; with nonAscii,
	 * the characters past 126 are also written, as &lt;0xNN&gt;.
	 */
	public static String humanReadable(String s, boolean keepLineBreaks, boolean nonAscii) {
		if (s == null) return "null";
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (keepLineBreaks && (c == '\r' || c == '\n')) sb.append(c);
			else if (c < 32) sb.append('<').append(CTRL_NAMES[c]).append('>');
			else if (c == 127) sb.append("<DEL>");
			else if (nonAscii && c > 126) sb.append("<0x").append(Integer.toHexString(c)).append('>');
			else sb.append(c);
		}
		return sb.toString();
	}

	/** A size in bytes in the binary units (1024): "12.3 KiB". */
	public static String humanReadableByteCount(long bytes) {
		return humanReadableByteCount(bytes, false);
	}

	/** A size in bytes, in SI units (1000, "kB") when si is set, else in binary units (1024, "KiB"). */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit) return bytes + " B";
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		if (exp > 6) exp = 6;
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/** A password for the logs: "********", or null for null. */
	public static String hidePassword(String password) {
		return hidePassword(password, false);
	}

	/** A password for the logs: with showLength as many '*' as it has characters, else "********"; null stays null. */
	public static String hidePassword(String password, boolean showLength) {
		if (password == null) return null;
		if (!showLength) return "********";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < password.length(); i++) sb.append('*');
		return sb.toString();
	}

	// ------------------------------------------------------------------ hexadecimal

	/** The bytes in hexadecimal, two lower case digits a byte. */
	public static String toHexa(byte[] b) {
		if (b == null) return null;
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			sb.append(Character.forDigit((b[i] >> 4) & 0xf, 16)).append(Character.forDigit(b[i] & 0xf, 16));
		}
		return sb.toString();
	}

	/** A string's UTF-8 bytes in hexadecimal (fromHexString's inverse). */
	public static String toHexString(String s) {
		if (s == null) return null;
		try {
			return toHexa(s.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The string whose UTF-8 bytes are written in hexadecimal (toHexString's inverse). */
	public static String fromHexString(String hexa) {
		if (hexa == null) return null;
		byte[] b = new byte[hexa.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hexa.substring(2 * i, 2 * i + 2), 16);
		try {
			return new String(b, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------------ patterns

	/** A pattern from a file-name filter with the wildcards * and ?, matching the whole name. */
	public static Pattern getPattern(String filter) {
		return getPattern(filter, false);
	}

	/** A pattern from a filter with the wildcards * and ?, matching the whole name, ignoring case when asked. Null gives null. */
	public static Pattern getPattern(String filter, boolean ignoreCase) {
		if (filter == null) return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < filter.length(); i++) {
			char c = filter.charAt(i);
			if (c == '*') sb.append(".*");
			else if (c == '?') sb.append('.');
			else sb.append(Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(sb.toString(), ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
	}

	/** A pattern from a Unix shell file-name filter: * and ?, and the sets [abc] and [!abc], case sensitive. */
	public static Pattern getUnixNamePattern(String filter) {
		if (filter == null) return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < filter.length(); i++) {
			char c = filter.charAt(i);
			int end;
			if (c == '*') sb.append(".*");
			else if (c == '?') sb.append('.');
			else if (c == '[' && (end = filter.indexOf(']', i + 2)) > 0) {
				String set = filter.substring(i + 1, end);
				sb.append('[');
				if (set.startsWith("!")) {
					sb.append('^');
					set = set.substring(1);
				}
				sb.append(set.replace("\\", "\\\\").replace("[", "\\[")).append(']');
				i = end;
			} else sb.append(Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(sb.toString());
	}

	// ------------------------------------------------------------------ properties and maps

	/** The properties one a line, "key=value", sorted by key; password values hidden. */
	public static String printProperties(Properties p) {
		if (p == null) return "null";
		TreeMap<String, Object> sorted = new TreeMap<String, Object>();
		for (Enumeration<?> en = p.propertyNames(); en.hasMoreElements();) {
			String k = String.valueOf(en.nextElement());
			sorted.put(k, p.getProperty(k));
		}
		return printMap(sorted, true, "\n") + "\n";
	}

	/** The map's entries, "key=value" separated by ", ". */
	public static String printMap(Map<?, ?> map) {
		return printMap(map, false);
	}

	/** The map's entries, "key=value" separated by ", ", with hidePasswords the values of keys naming a password or credentials hidden. */
	public static String printMap(Map<?, ?> map, boolean hidePasswords) {
		return printMap(map, hidePasswords, ", ");
	}

	private static String printMap(Map<?, ?> map, boolean hidePasswords, String separator) {
		if (map == null) return "null";
		StringBuilder sb = new StringBuilder();
		for (Iterator<? extends Map.Entry<?, ?>> it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry<?, ?> e = it.next();
			if (sb.length() > 0) sb.append(separator);
			String k = String.valueOf(e.getKey());
			String lk = k.toLowerCase();
			boolean secret = hidePasswords && (lk.contains("pass") || lk.contains("credentials") || lk.contains("secret"));
			sb.append(k).append('=').append(secret && e.getValue() != null ? hidePassword(String.valueOf(e.getValue())) : e.getValue());
		}
		return sb.toString();
	}

	/** A copy of the properties, defaults included, that can be changed without touching the source. */
	public static Properties cloneProperties(Properties p) {
		Properties c = new Properties();
		if (p == null) return c;
		for (Enumeration<?> en = p.propertyNames(); en.hasMoreElements();) {
			Object k = en.nextElement();
			Object v = p.get(k);
			if (v == null) v = p.getProperty(String.valueOf(k));
			if (v != null) c.put(k, v);
		}
		return c;
	}

	/** A copy of the "mail.*" entries of the properties, the ones that a JavaMail session reads. */
	public static Properties cloneMailProperties(Properties p) {
		Properties c = new Properties();
		if (p == null) return c;
		for (Enumeration<?> en = p.propertyNames(); en.hasMoreElements();) {
			String k = String.valueOf(en.nextElement());
			if (k.startsWith("mail.")) c.put(k, p.getProperty(k));
		}
		return c;
	}

	// ------------------------------------------------------------------ classes

	/** A class name as Java source writes it: "[I" gives "int []", "[Ljava.lang.String;" "java.lang.String []". */
	public static String ClassToString(String name) {
		if (name == null || !name.startsWith("[")) return name;
		int dims = 0;
		while (dims < name.length() && name.charAt(dims) == '[') dims++;
		String base;
		char t = name.charAt(dims);
		switch (t) {
		case 'Z': base = "boolean"; break;
		case 'B': base = "byte"; break;
		case 'C': base = "char"; break;
		case 'S': base = "short"; break;
		case 'I': base = "int"; break;
		case 'J': base = "long"; break;
		case 'F': base = "float"; break;
		case 'D': base = "double"; break;
		case 'L': base = name.substring(dims + 1, name.endsWith(";") ? name.length() - 1 : name.length()); break;
		default: base = name.substring(dims);
		}
		StringBuilder sb = new StringBuilder(base).append(' ');
		for (int i = 0; i < dims; i++) sb.append("[]");
		return sb.toString();
	}

	/** A class as Java source writes it, arrays as "type []". */
	public static String ClassToString(Class<?> cls) {
		return cls == null ? null : ClassToString(cls.getName());
	}

	// ------------------------------------------------------------------ roman numbers

	private static final int[] ROMAN_VALUES = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
	private static final String[] ROMAN_DIGITS = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};

	/** A number from 1 to 3999 in roman digits. */
	public static String Int2Roman(int value) {
		if (value < 1 || value > 3999) throw new IllegalArgumentException("not in 1..3999: " + value);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ROMAN_VALUES.length; i++) {
			while (value >= ROMAN_VALUES[i]) {
				sb.append(ROMAN_DIGITS[i]);
				value -= ROMAN_VALUES[i];
			}
		}
		return sb.toString();
	}

	/** The value of a number in roman digits; a character that is not one throws IllegalArgumentException. */
	public static int RomanToInt(String value) {
		if (isEmpty(value)) throw new IllegalArgumentException("empty roman number");
		String s = value.trim().toUpperCase();
		int total = 0, prev = 0;
		for (int i = s.length() - 1; i >= 0; i--) {
			int v = "IVXLCDM".indexOf(s.charAt(i));
			if (v < 0) throw new IllegalArgumentException("not a roman number: " + value);
			v = new int[] {1, 5, 10, 50, 100, 500, 1000}[v];
			total += v < prev ? -v : v;
			prev = Math.max(prev, v);
		}
		return total;
	}

	// ------------------------------------------------------------------ throwables

	private static boolean isReflectionFrame(StackTraceElement e) {
		String c = e.getClassName();
		return c.startsWith("sun.reflect.") || c.startsWith("java.lang.reflect.") || c.startsWith("jdk.internal.reflect.");
	}

	/** Removes the reflection frames from the stack of the throwable and of its causes. */
	public static void CleanThrowable(Throwable t) {
		for (Throwable x = t; x != null; x = x.getCause() == x ? null : x.getCause()) {
			List<StackTraceElement> keep = new ArrayList<StackTraceElement>();
			for (StackTraceElement e : x.getStackTrace()) if (!isReflectionFrame(e)) keep.add(e);
			x.setStackTrace(keep.toArray(new StackTraceElement[keep.size()]));
		}
	}

	/** Keeps only the frames of the product (zenvizo.*) in the stack of the throwable and of its causes; returns it. */
	public static Throwable ZenvizoOnlyThrowable(Throwable t) {
		for (Throwable x = t; x != null; x = x.getCause() == x ? null : x.getCause()) {
			List<StackTraceElement> keep = new ArrayList<StackTraceElement>();
			for (StackTraceElement e : x.getStackTrace()) if (e.getClassName().startsWith("zenvizo.")) keep.add(e);
			if (!keep.isEmpty()) x.setStackTrace(keep.toArray(new StackTraceElement[keep.size()]));
		}
		return t;
	}

	/** Cuts the stack of the throwable and of its causes after the last frame of the product (zenvizo.*), dropping the host's frames below it; returns it. */
	public static Throwable ZenvizoThrowable(Throwable t) {
		for (Throwable x = t; x != null; x = x.getCause() == x ? null : x.getCause()) {
			StackTraceElement[] st = x.getStackTrace();
			int last = -1;
			for (int i = 0; i < st.length; i++) if (st[i].getClassName().startsWith("zenvizo.")) last = i;
			if (last >= 0 && last < st.length - 1) {
				StackTraceElement[] cut = new StackTraceElement[last + 1];
				System.arraycopy(st, 0, cut, 0, last + 1);
				x.setStackTrace(cut);
			}
		}
		return t;
	}

	/** The root cause of the throwable, its reflection frames removed. */
	public static Throwable SimpleThrowable(Throwable t) {
		if (t == null) return null;
		Throwable x = t;
		while (x.getCause() != null && x.getCause() != x) x = x.getCause();
		CleanThrowable(x);
		return x;
	}

	/** Prints the throwable's stack on the writer (System.err when it is null). */
	public static void printStackTrace(Throwable t, PrintWriter out) {
		if (t == null) return;
		if (out == null) t.printStackTrace(System.err);
		else {
			t.printStackTrace(out);
			out.flush();
		}
	}

	/** Prints the throwable's stack on the stream (System.err when it is null). */
	public static void printStackTrace(Throwable t, PrintStream out) {
		if (t == null) return;
		t.printStackTrace(out == null ? System.err : out);
	}

	/** The throwable's stack as a string. */
	public static String StackTrace2String(Throwable t) {
		if (t == null) return null;
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** The label, then the thread's name and state, then its current stack, a frame a line. */
	public static String StackTrace2String(String label, Thread th) {
		StringBuilder sb = new StringBuilder();
		String nl = System.getProperty("line.separator");
		if (label != null) sb.append(label).append(nl);
		if (th == null) return sb.toString();
		sb.append('"').append(th.getName()).append("\" ").append(th.getState()).append(nl);
		for (StackTraceElement e : th.getStackTrace()) sb.append("\tat ").append(e).append(nl);
		return sb.toString();
	}
}
