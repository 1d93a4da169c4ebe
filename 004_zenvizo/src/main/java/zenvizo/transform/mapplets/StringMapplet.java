/*
 * String helpers where each public static method turns strings, string arrays or boxed numbers
 * into a new value. Public static String fields named after a method with a _ParamN suffix hold a
 * label for that method's Nth parameter, and _metaParamN fields hold a kind tag such as SEPARATOR,
 * ANY, BOOLEAN or MAP_BEHAVIOUR. Three instance methods keep per-instance state across calls (a
 * growing buffer, a growing array and a tokenizer), so one instance serves one accumulation. Many
 * static methods return null for a null input and catch their own exceptions, returning the input
 * unchanged. main is a command-line harness that picks a method with -c and passes -p1 to -p6 as
 * arguments.
 */
package zenvizo.transform.mapplets;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import zenvizo.convert.BinaryHex;
import zenvizo.process.GenUtility;
import zenvizo.server.DeployedResources;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.UrlResource;
import zenvizo.util.ClassVersion;
import zenvizo.util.Formatter;
import zenvizo.util.ProcessUtil;
import zenvizo.util.StringParser;
import zenvizo.util.StringUtility;
import zenvizo.util.URLParser;

@ClassVersion(date = { "26/03/2009", "31/03/2010", "22/02/2011", "23/01/2012", "12/04/2012", "31/03/2014", "23/04/2014", "24/10/2014", "11/04/2016", "12/04/2016", "24/01/2017", "01/02/2017", "23/11/2017", "04/12/2018", "14/01/2021", "07/02/2022" },
		reason = { "modifications on extract method : if String to extract is null then return null",
				"add 'replace' mapplet", "add 'trim' + 'reverse' mapplet", "added concat2, whith predefined separator",
				"add trimChar + trimRightChar + trimLeftChar + parLeft + padRight", "add toCapital",
				"add Ascii2Ctrl + Ctrl2Ascii", "toCamelCase + main()", "add 'replaceAll' mapplet",
				"add 'isEmpty' Mapplet", "getEnv, getProperty and getPropertyDef mapplets",
				"normalizeName : normalize a name following ASIP identité vigilance", "compteur + extendedCounter",
				"replaceString", "matches", "getGlobalResourceValue" })
public class StringMapplet {

	// The _Param1 and _Param2 values are the labels for iterativeConcat's str and separator
	// arguments; the same naming scheme is used for every method below.
	public static String iterativeConcat_Param1 = "str";
	public static String iterativeConcat_Param2 = "separator";
	// Created lazily on the first call and never cleared, so its text keeps growing for the life
	// of this instance.
	StringBuffer __iterativeConcat__ = null;

	// Appends str to the per-instance buffer and returns the whole buffer, with the separator
	// placed only between items. Example: calls ("a", ",") then ("b", ",") return "a" then "a,b".
	// A null str returns the current text unchanged, and a null separator joins items directly.
	public String iterativeConcat(String str, String separator) {
		if (__iterativeConcat__ == null)
			__iterativeConcat__ = new StringBuffer();

		if (str == null)
			return __iterativeConcat__.toString();

		if (__iterativeConcat__.length() > 0 && separator != null)
			__iterativeConcat__.append(separator);
		__iterativeConcat__.append(str);
		return __iterativeConcat__.toString();
	}

	public static String iterativeAddArray_Param1 = "str";
	// Starts as null and is replaced by a one-slot-longer copy on each non-null call.
	String[] __iterativeAddArray__ = null;

	// Each call copies the whole array into a new array one element longer, so n calls cost O(n²)
	// copying. The returned reference is the field itself. A null str returns the current array,
	// which is still null before the first non-null call.
	public String[] iterativeAddArray(String str) {
		if (str == null)
			return __iterativeAddArray__;

		if (__iterativeAddArray__ == null) {
			__iterativeAddArray__ = new String[1];
			__iterativeAddArray__[0] = str;
		} else {
			String[] tmp = new String[__iterativeAddArray__.length + 1];
			System.arraycopy(__iterativeAddArray__, 0, tmp, 0, __iterativeAddArray__.length);
			tmp[__iterativeAddArray__.length] = str;
			__iterativeAddArray__ = tmp;
		}
		return __iterativeAddArray__;
	}

	public static String iterativeExtract_Param1 = "str";
	public static String iterativeExtract_Param2 = "separator";
	// The tokenizer is built once from the first call's str and separator. Later calls ignore
	// their arguments and only advance it.
	StringParser __iterativeExtract__;

	// Returns the next token on each call, then null once the tokens run out. Token rules come
	// from StringParser.
	public String iterativeExtract(String str, String separator) {
		if (__iterativeExtract__ == null)
			__iterativeExtract__ = new StringParser(str, separator);

		if (__iterativeExtract__.hasMoreTokens())
			return (__iterativeExtract__.nextToken());
		return null;
	}

	public static String concat_Param1 = "str";
	public static String concat_Param2 = "separator";

	// Null elements become empty strings. The separator is added only once the output is
	// non-empty, so leading empty or null elements add no separators. Example: {"", "b", "c"} with
	// "," gives "b,c", but {"a", "", "c"} gives "a,,c". A null array returns null.
	public static String concat(String[] str, String separator) {
		if (str == null)
			return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < str.length; i++) {
			if (separator != null && sb.length() > 0)
				sb.append(separator);
			sb.append((str[i] == null) ? "" : str[i]);
		}
		return sb.toString();
	}

	public static String concat2_Param1 = "str";
	public static String concat2_Param2 = "separator";
	// Tags the separator parameter with the SEPARATOR kind. The body is the same as concat.
	public static String concat2_metaParam2 = "SEPARATOR";

	public static String concat2(String[] str, String separator) {
		if (str == null)
			return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < str.length; i++) {
			if (separator != null && sb.length() > 0)
				sb.append(separator);
			sb.append((str[i] == null) ? "" : str[i]);
		}
		return sb.toString();
	}

	public static String extract_Param1 = "str";
	public static String extract_Param2 = "separator";

	// Collects every token StringParser yields into an array. A null input returns null rather
	// than an empty array.
	public static String[] extract(String str, String separator) {
		if (str == null)
			return null;
		StringParser sp = new StringParser(str, separator);
		ArrayList l = new ArrayList();
		while (sp.hasMoreTokens())
			l.add(sp.nextToken());
		return ((String[]) l.toArray(new String[l.size()]));

	}

	public static String substring_Param1 = "str";
	public static String substring_Param2 = "start_index";
	public static String substring_Param3 = "end_index";

	// An end of -1 means "to the end of the string". Out-of-range indices or a null begin or end
	// throw inside the try, and the original string is then returned. Example: ("hello", 1, 3)
	// gives "el", ("hello", 1, -1) gives "ello", and ("hello", 2, 10) gives "hello".
	public static String substring(String str, Integer begin, Integer end) {
		try {
			if (str == null)
				return null;
			if (end.intValue() == -1)
				return str.substring(begin.intValue());
			return str.substring(begin.intValue(), end.intValue());
		} catch (Exception e) {

		}
		return str;
	}

	public static String leftString_Param1 = "str";
	public static String leftString_Param2 = "index";

	// Keeps the first index characters. An index beyond the length throws, so the whole string
	// comes back, e.g. ("abc", 5) gives "abc".
	public static String leftString(String str, Integer index) {
		try {
			return (str == null) ? null : str.substring(0, index.intValue());
		} catch (Exception e) {
		}
		return str;
	}

	public static String leftPart_Param1 = "str";
	public static String leftPart_Param2 = "character";

	// Text before the first occurrence of c. If c is absent, or c is null (the NPE is caught), the
	// whole string is returned. Example: "a.b.c" with '.' gives "a".
	public static String leftPart(String str, Character c) {
		try {
			if (str == null)
				return null;
			int index = str.indexOf(c.charValue());
			if (index == -1)
				return str;
			return str.substring(0, index);
		} catch (Exception e) {
		}
		return str;
	}

	public static String rightString_Param1 = "str";
	public static String rightString_Param2 = "index";

	// Text from index onward. A bad index returns the whole string.
	public static String rightString(String str, Integer index) {
		try {
			return (str == null) ? null : str.substring(index.intValue());
		} catch (Exception e) {
		}
		return str;
	}

	public static String rightPart_Param1 = "str";
	public static String rightPart_Param2 = "character";

	// Text after the last occurrence of c. Example: "a.b.c" with '.' gives "c", and "abc." gives
	// "". An absent c returns the whole string.
	public static String rightPart(String str, Character c) {
		try {
			if (str == null)
				return null;
			int index = str.lastIndexOf(c.charValue());
			if (index == -1)
				return str;
			return str.substring(index + 1);
		} catch (Exception e) {
		}
		return str;
	}

	public static String lengthString_Param1 = "str";

	// A null string counts as length 0.
	public static int length(String str) {
		return (str == null) ? 0 : str.length();
	}

	// Uses the JVM default locale for case mapping, like the upper-case variant below.
	public static String toLowerCase(String str) {
		return (str == null) ? null : str.toLowerCase();
	}

	public static String toUpperCase(String str) {
		return (str == null) ? null : str.toUpperCase();
	}

	public static String toCapital(String str) {
		return StringUtility.capitalize(str);
	}

	public static String Ascii2Ctrl(String str) {
		return StringUtility.Ascii2Ctrl(str);
	}

	public static String Ctrl2Ascii(String str) {
		return StringUtility.Ctrl2Ascii(str);
	}

	public static String format_Param1 = "format";
	public static String format_Param2 = "str";

	// str is passed as the only format argument. Example: format "%5s" with "ab" gives "   ab". An
	// invalid format or a missing argument throws, and str is then returned.
	public static String format(String format, String str) {
		try {
			if (str == null || format == null)
				return null;
			return String.format(format, str);
		} catch (Exception e) {
		}
		return str;
	}

	public static String formatInt_Param1 = "format";
	public static String formatInt_Param2 = "num";

	// Example: "%05d" with 42 gives "00042". A format that fails, e.g. one expecting two
	// arguments, falls back to the plain decimal text of num.
	public static String formatInt(String format, int num) {
		try {
			if (format == null)
				return null;
			return String.format(format, Integer.valueOf(num));
		} catch (Exception e) {

		}
		return "" + num;
	}

	public static String printf_Param1 = "format";
	public static String printf_Param2 = "value";

	// Formatter.printf takes the value first and the format second, the reverse of this method's
	// order.
	public static String printf(String format, String value) {
		try {
			if (value == null || format == null)
				return null;
			return Formatter.printf(value, format);
		} catch (Exception e) {
		}
		return value;
	}

	public static String changeSuffix_Param1 = "str";
	public static String changeSuffix_Param2 = "suffix";

	// Drops everything from the last dot, then adds suffix with exactly one leading dot. Example:
	// "a/b.txt" with "csv" or ".csv" gives "a/b.csv", and a null suffix gives "a/b". The dot is
	// searched across the whole string, not only the last path segment.
	public static String changeSuffix(String str, String suffix) {
		try {
			if (str == null)
				return null;
			int dot = str.lastIndexOf('.');
			if (dot != -1)
				str = str.substring(0, dot);
			if (suffix == null)
				return str;
			if (!suffix.startsWith("."))
				return str + "." + suffix;
			return str + suffix;
		} catch (Exception e) {
		}
		return str;
	}

	public static String replace_Param1 = "str";
	public static String replace_Param2 = "oldChar";
	public static String replace_Param3 = "newChar";

	// Replaces every occurrence of oldChar. A null character throws an NPE that is caught, so str
	// is returned unchanged.
	public static String replace(String str, Character oldChar, Character newChar) {
		try {
			if (str == null)
				return null;
			return str.replace(oldChar.charValue(), newChar.charValue());
		} catch (Exception e) {
		}
		return str;
	}

	public static String replaceString_Param1 = "str";
	public static String replaceString_Param2 = "oldString";
	public static String replaceString_Param3 = "newString";

	public static String replaceString(String str, String oldstr, String newstr) {
		try {
			if (str == null)
				return null;
			return StringUtility.replace(str, oldstr, newstr);
		} catch (Exception e) {
		}
		return str;
	}

	public static String replaceAll_Param1 = "str";
	public static String replaceAll_Param2 = "regex";
	public static String replaceAll_Param3 = "replacement";

	// regex follows java.util.regex rules, and '$' and '\' in replacement are group references and
	// escapes. An invalid pattern is caught and returns str.
	public static String replaceAll(String str, String regex, String replacement) {
		try {
			if (str == null)
				return null;
			return str.replaceAll(regex, replacement);
		} catch (Exception e) {
		}
		return str;
	}

	public static String trim_Param1 = "str";

	// String.trim removes leading and trailing characters with code up to the space character.
	public static String trim(String str) {
		if (str == null)
			return str;
		return str.trim();
	}

	public static String trimChar_Param1 = "str";
	public static String trimChar_Param2 = "character";

	public static String trimChar(String str, Character c) {
		return StringUtility.trim(str, c);
	}

	public static String trimLeftChar_Param1 = "str";
	public static String trimLeftChar_Param2 = "character";

	public static String trimLeftChar(String str, Character c) {
		// c is unboxed outside any try, so a null character throws an NPE to the caller. The same
		// holds for trimRightChar.
		return StringUtility.trimLeft(str, c.charValue());
	}

	public static String trimRightChar_Param1 = "str";
	public static String trimRightChar_Param2 = "character";

	public static String trimRightChar(String str, Character c) {
		return StringUtility.trimRight(str, c.charValue());
	}

	public static String padRightChar_Param1 = "str";
	public static String padRightChar_Param2 = "character";
	public static String padRightChar_Param3 = "length";

	// Appends c until the length is reached. A string already that long, or a length of 0 or less,
	// is returned as is. Example: ("7", '0', 3) gives "700". A null str starts from "".
	public static String padRight(String str, Character c, int length) {
		if (str == null)
			str = "";
		while (str.length() < length)
			str += c;
		return str;
	}

	public static String padLeftChar_Param1 = "str";
	public static String padLeftChar_Param2 = "character";
	public static String padLeftChar_Param3 = "length";

	// Prepends c until the length is reached. Example: ("7", '0', 3) gives "007".
	public static String padLeft(String str, Character c, int length) {
		if (str == null)
			str = "";
		while (str.length() < length)
			str = c + str;
		return str;
	}

	public static String reverse_Param1 = "str";

	// StringBuilder.reverse keeps surrogate pairs in their original order, so supplementary
	// characters stay intact.
	public static String reverse(String str) {
		if (str == null)
			return str;
		StringBuilder sb = new StringBuilder(str);
		return sb.reverse().toString();
	}

	// Static counter shared by all callers. It is incremented on every getUniqueId call without
	// synchronization.
	static long uniqueRoot = 1;

	// obj is not used. The value is the current millis plus a counter that rises by one per call,
	// so sequential calls get strictly increasing values while the clock does not go back. The
	// loop writes the long big-endian into 8 bytes: j=7 shifts by 56 to put the top byte first.
	// BinaryHex then turns those bytes into text.
	public static String getUniqueId(Object obj) {
		byte[] eid = new byte[8];
		int offset = 0;
		long time = System.currentTimeMillis() + (uniqueRoot++);

		for (int j = 7; j >= 0; j--)
			eid[offset++] = (byte) (time >>> (j << 3));

		return (String) BinaryHex.convert(eid);
	}

	public static String split_Param1 = "str";
	public static String split_Param2 = "separator";
	public static String split_Param3 = "index";

	// Splits with StringUtility.toArray and returns one element. An index outside the array
	// returns null, and a null str returns null.
	public static String split(String str, String separator, int index) {
		if (str == null)
			return str;
		String[] tab = StringUtility.toArray(str, separator);
		if (index < 0 || index >= tab.length)
			return null;
		return tab[index];
	}

	public static String parseProperty_Param1 = "str";

	// After the system-property expansion, every '/' is changed to the platform separator, e.g.
	// '\' on Windows.
	public static String parseProperty(String str) {
		return StringUtility.parseSystemProperty(str).replace('/', File.separatorChar);
	}

	public static String parseTextResource_Param1 = "str";

	public static String parseTextResource(String str) {
		return GenUtility.setPropertiesValues(str);
	}

	public static String getEnv_Param1 = "key";
	public static String getEnv_metaParam1 = "ANY";

	// Returns null when the variable is unset, and also when getenv throws, e.g. for a null key.
	public static String getEnv(String key) {
		try {
			return System.getenv(key);
		} catch (Exception e) {
		}
		return null;
	}

	public static String getProperty_Param1 = "key";
	public static String getProperty_metaParam1 = "ANY";

	// A null key (NPE) and an empty key (IllegalArgumentException) are caught and give null.
	public static String getProperty(String key) {
		try {
			return System.getProperty(key);
		} catch (Exception e) {
		}
		return null;
	}

	public static String getPropertyDef_Param1 = "key";
	public static String getPropertyDef_Param2 = "def";
	public static String getPropertyDef_metaParam1 = "ANY";

	// def is returned when the key is unset. If the lookup throws, e.g. for a null key, the result
	// is null, not def.
	public static String getPropertyDef(String key, String def) {
		try {
			return System.getProperty(key, def);
		} catch (Exception e) {
		}
		return null;
	}

	public static String getIndex_Param1 = "array";
	public static String getIndex_Param2 = "index";

	// Bounds-checked array access: a null array or an index out of range gives null instead of an
	// exception.
	public static String getIndex(String[] tab, int index) {
		if (tab == null)
			return null;
		if (index < 0 || index >= tab.length)
			return null;
		return tab[index];
	}

	public static String filename_Param1 = "filePath";

	// Expands system properties in the path first, then returns its last name segment, e.g.
	// "dir/file.txt" gives "file.txt".
	public static String filename(String filePath) {
		File f = new File(StringUtility.parseSystemProperty(filePath));
		return f.getName();
	}

	public static String string_Param1 = "string";

	public static Boolean isEmpty(String string) {
		return StringUtility.isEmpty(string);
	}

	public static String dirname_Param1 = "filePath";

	// File.getParent returns null for a path with no parent segment, such as "file.txt".
	public static String dirname(String filePath) throws Exception {
		File f = new File(StringUtility.parseSystemProperty(filePath));
		return f.getParent();
	}

	public static String parseToStringArray_Param1 = "data";
	public static String parseToStringArray_Param2 = "delimiter";

	public static String[] parseToStringArray(String data, String delimiter) throws Exception {
		return StringUtility.toArray(data, delimiter);
	}

	public static String toStringArray_Param1 = "data";

	// A null input gives a one-element array holding null, not an empty array. Array inputs must
	// be object arrays with no null element: an int[] fails the Object[] cast and a null element
	// fails toString, and both exceptions leave this method. Any other object is wrapped as its
	// toString text.
	public static String[] toStringArray(Object data) throws Exception {
		if(data==null) {
			String[] s= new String[1];
			s[0]=null;
			return s;
		}
		if (data.getClass().isArray()) {
			Object[] array = (Object[]) data;
			String[] s = new String[array.length];
			for(int i=0;i<s.length;i++)
				s[i]=array[i].toString();
			return s;
		}
		try {
			String[] s= new String[1];
			s[0]=data.toString();
			return s;			
		} catch(Exception e) {
			String[] s= new String[1];
			s[0]=null;
			return s;	
		}
	}

	// Returns a random version-4 UUID in the 36-character hyphenated form.
	public static String getUUID() throws Exception {
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}

	// Returns the same array reference, with no copy.
	public static String[] stringArrayToStringArray(String[] s) throws Exception {
		return s;
	}
	
	public static String decimalFormat_Param1="value";
	public static String decimalFormat_Param2="format";
	public static String decimalFormat_Param3="defaultBehaviour";
	public static String decimalFormat_metaParam3="MAP_BEHAVIOUR";
	
	// Every validation failure is thrown into the catch, so all errors go through
	// defaultBehaviour. A value containing '.' is parsed as a double, otherwise as a long, so
	// "1e5" fails. The pattern uses default-locale symbols, e.g. "42" with "000" gives "042".
	public static String decimalFormat(String value,String format,String defaultBehaviour) {
		try {
			if(value==null) throw new Exception("null value");
			if(value.length()==0) throw new Exception("emtpy value");
			if(format==null) throw new Exception("null format");
			if(format.length()==0) throw new Exception("empty format");
			if(value.indexOf('.')!=-1)
				return new java.text.DecimalFormat(format).format(Double.parseDouble(value));
			return new java.text.DecimalFormat(format).format(Long.parseLong(value));
		} catch(Exception e) {
			// Fallback rules: "error" rethrows as IllegalArgumentException, "null" returns null,
			// and "source" returns the input. Any other text, including null, is itself returned
			// as the result.
			if ("error".equalsIgnoreCase(defaultBehaviour))
				throw new IllegalArgumentException("decimalFormat error for value '"+value+"' : "+e.toString());
			else if ("null".equalsIgnoreCase(defaultBehaviour))
				return null;
			else if ("source".equalsIgnoreCase(defaultBehaviour))
				return value;
			else
				return defaultBehaviour;
		}
	}

	public static String decimalFormatLocalized_Param1="value";
	public static String decimalFormatLocalized_Param2="format";
	public static String decimalFormatLocalized_Param3="locale";	
	public static String decimalFormatLocalized_Param4="defaultBehaviour";
	public static String decimalFormatLocalized_metaParam4="MAP_BEHAVIOUR";
	
	// Like decimalFormat, but the grouping and decimal symbols come from the given locale. The
	// input value is still parsed with '.' as its decimal point, whatever the locale.
	public static String decimalFormatLocalized(String value, String format, String locale,
			String defaultBehaviour) {
		try {
			if (value == null)
				throw new Exception("null value");
			if (value.length() == 0)
				throw new Exception("emtpy value");
			if (format == null)
				throw new Exception("null format");
			if (format.length() == 0)
				throw new Exception("empty format");
			
			String lang = "";
			String country = "";
			String variant = "";
			Locale loc;

			if (locale == null || locale.length() == 0)
				loc = Locale.getDefault();
			else {

				// Locale text is read as lang_country_variant. Example: "fr_FR" gives language fr
				// and country FR, "de" gives only a language, and "en_US_POSIX" gives variant
				// POSIX after the second split below.
				int idx = locale.indexOf('_');
				if (idx >= 0) {
					lang = locale.substring(0, idx);
					country = locale.substring(idx + 1);
				} else
					lang = locale;
				idx = country.indexOf('_');
				if (idx >= 0) {
					variant = country.substring(idx + 1);
					country = country.substring(0, idx);
				}
				loc = new Locale(lang, country, variant);
			}

			// Symbols are taken from the parsed locale, so "1234.5" with "#,##0.00" and "fr_FR"
			// uses French grouping and decimal signs, while the default locale is used when the
			// locale text is empty.
			DecimalFormatSymbols symbols = new DecimalFormatSymbols(loc);
			DecimalFormat decimalFormat = new DecimalFormat(format, symbols);
			if (value.indexOf('.') != -1)
				return decimalFormat.format(Double.parseDouble(value));
			else
				return decimalFormat.format(Long.parseLong(value));
		} catch (Exception e) {
			if ("error".equalsIgnoreCase(defaultBehaviour))
				throw new IllegalArgumentException("decimalFormat error for value '" + value + "' : " + e.toString());
			else if ("null".equalsIgnoreCase(defaultBehaviour))
				return null;
			else if ("source".equalsIgnoreCase(defaultBehaviour))
				return value;
			else
				return defaultBehaviour;
		}
	}

	public static String intToRoman_Param1 = "value";
	public static String intToRoman(int value) {
		return StringUtility.Int2Roman(value);
	}

	public static String romanToInt_Param1="value";
	public static int romanToInt(String value) {
		return StringUtility.RomanToInt(value);
	}
	
	// Each space is dropped and the character after it is upper-cased, while the first character
	// is kept as it is. Example: "hello big world" gives "helloBigWorld". A trailing space is
	// skipped because no character follows it.
	public static String toCamelCase(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) != ' ')
				sb.append(s.charAt(i));
			else if (s.charAt(i) == ' ' && i < s.length() - 1) {
				// Skips the space so the next character is appended in upper case and not visited
				// again.
				i++;
				sb.append(Character.toUpperCase(s.charAt(i)));
			}
		}
		// Removes spaces that were appended as the "upper-cased" follower of another space.
		// Example: "a  b" first builds "a b", then this gives "ab" with b left in lower case.
		return sb.toString().replaceAll(" ", "");
	}

	public static String normalizeName_Param1 = "value";
	public static String normalizeName_Param2 = "touppercase";
	public static String normalizeName_Param3 = "trimspaces";
	public static String normalizeName_metaParam2 = "BOOLEAN";
	public static String normalizeName_metaParam3 = "BOOLEAN";

	// Steps in order: optional trim, hyphens and apostrophes to spaces, optional upper-casing, NFD
	// decomposition, and removal of the combining marks. Only spaces, digits, A-Z and (when not
	// upper-casing) a-z are kept. Boolean.parseBoolean treats only "true", in any case, as true.
	// Example: "  Jean-François O'Neil " with "true", "true" gives "JEAN FRANCOIS O NEIL".
	public static String normalizeName(String val, String upper, String trim) {
		if (val == null)
			return null;

		if (Boolean.parseBoolean(trim))
			val = val.trim();
		val = val.replaceAll("-", " ");
		val = val.replaceAll("'", " ");
		boolean uppercase = Boolean.parseBoolean(upper);
		if (uppercase)
			val = val.toUpperCase();

		// NFD splits accented letters into a base letter plus a combining mark, e.g. Ç becomes C
		// plus a cedilla, so the next line can strip the mark. Letters with no such decomposition,
		// like Æ, fall to the filter below.
		val = Normalizer.normalize(val, Normalizer.Form.NFD);
		val = val.replaceAll("\\p{InCombiningDiacriticalmarks}+", "");
		StringBuilder buff = new StringBuilder();
		for (int i = 0; i < val.length(); i++) {
			char c = val.charAt(i);
			if (c == ' ' || (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (!uppercase && c >= 'a' && c <= 'z'))
				buff.append(c);
		}
		return buff.toString();
	}
	
	// ------------------- compteur ------------------------------
	public static String compteur_Param1 = "prefix";
	public static String compteur_Param2 = "suffix";
	public static String compteur_Param3 = "numberOfDigit";
	
	// Builds a zero-padded pattern of numberOfDigit zeros and caps the counter at
	// 10^numberOfDigit. Example: 4 digits gives maxValue 10000 and pattern "0000", so a counter
	// value 7 becomes prefix+"0007"+suffix. 0 digits gives maxValue 1 and an empty pattern. Above
	// 9 digits the double-to-int cast clamps to Integer.MAX_VALUE.
	public static String compteur(String prefix, String suffix, int numberOfDigit) {
		int maxValue = (int) Math.pow(10, numberOfDigit);
		String format = "";
		while (format.length() < numberOfDigit)
			format += "0";
		return extendedCounter(prefix, suffix, format, "", 1, maxValue);
	}

	public static String extendedCompteur_Param1 = "prefix";
	public static String extendedCompteur_Param2 = "suffix";
	public static String extendedCompteur_Param3 = "format";
	public static String extendedCompteur_Param4 = "type";
	public static String extendedCompteur_Param5 = "step";
	public static String extendedCompteur_Param6 = "maxValue";
	
	// The counter value comes from ProcessUtil.GetCounter with the given type, step and maxValue.
	// Prefix and suffix are added only when non-empty, and a non-empty format goes through
	// DecimalFormat. Example: "INV-", pattern "000000", value 42 gives "INV-000042".
	public static String extendedCounter(String prefix, String suffix, String format, String type, int step,
			int maxValue) {
		int value = ProcessUtil.GetCounter(type, step, maxValue);

		StringBuilder sb = new StringBuilder();
		if (!StringUtility.isEmpty(prefix))
			sb.append(prefix);
		if (!StringUtility.isEmpty(format)) {
			DecimalFormat df = new DecimalFormat(format);
			sb.append(df.format(value));
		} else
			sb.append(value);
		if (!StringUtility.isEmpty(suffix))
			sb.append(suffix);
		return sb.toString();
	}

	public static String matches_Param1="string";
	public static String matches_Param2="regex";
	
	// String.matches needs the whole string to match the regex. A null string throws an NPE to the
	// caller.
	public static boolean matches(String string,String regex) throws Exception {
		return string.matches(regex);
	}
	
	public static String getTextPropertyValue_Param1="string";
	public static String getTextPropertyValue(String string) throws Exception {
		// Calls the two-argument overload with false, unlike parseTextResource, which uses the
		// one-argument form.
		return GenUtility.setPropertiesValues(string,false);
	}
	
	public static String getGlobalResourceValue_Param1="type";
	public static String getGlobalResourceValue_Param2="name";	
	public static String getGlobalResourceValue_Param3="key";
	
	// Looks up a deployed resource by type and name and reads one field from it, with keys
	// compared case-insensitively. url, user and password are read before the URL is parsed, so
	// they still work if parsing would fail. host, protocol, port and directory come from the
	// parsed URL, and any other key is looked up in the resource's config properties. Any
	// exception, including a resource that is not a UrlResource, gives null.
	public static String getGlobalResourceValue(String type,String name,String key) throws Exception{
		try {
			UrlResource resource= (UrlResource)DeployedResources.getResource(type, name);
			if(resource==null) return null;
			if("url".equalsIgnoreCase(key)) return resource.getUrl();
			if("user".equalsIgnoreCase(key)) return resource.getUser();
			if("password".equalsIgnoreCase(key)) return resource.getPassword();
			URLParser url=new URLParser(resource.getUrl());
			if("host".equalsIgnoreCase(key)) return url.getHost();
			if("protocol".equalsIgnoreCase(key)) return url.getProtocol();
			if("port".equalsIgnoreCase(key)) {
				int port=url.getPort();
				if(port<=0) {
					if("sftp".equalsIgnoreCase(url.getProtocol()))
						port=22;
					else if("ftp".equalsIgnoreCase(url.getProtocol()))
						port=21;
					else if("smtp".equalsIgnoreCase(url.getProtocol()))
						port=25;		
					else if("smb".equalsIgnoreCase(url.getProtocol()) || "cifs".equalsIgnoreCase(url.getProtocol()))
						port=445;
				}
				return ""+port;
			}
			if("directory".equalsIgnoreCase(key)) return url.getFile();
			// A non-null property value is returned as text. String and Integer values give the
			// same result as toString.
			Object res = ConfigProperty.getValue(key, resource.getConfigProperty());
			if(res==null) return null;
			if(res instanceof String)
				return (String)res;
			if(res instanceof Integer)
				return ""+res;
			return res.toString();
		} catch(Exception e) {
			return null;
		}
	}
	
	// Command-line harness: -c names the method and -p1 to -p6 supply its arguments as text. An
	// unknown command prints nothing.
	public static void main(String[] args) throws Exception {
		String cmd = null;
		String p1 = null;
		String p2 = null;
		String p3 = null;
		String p4 = null;
		String p5 = null;
		String p6 = null;

		for (int i = 0; i < args.length; i++) {
			// A flag is taken only when a value follows it. A repeated flag keeps its last value,
			// and unknown arguments are skipped.
			if ("-c".equals(args[i]) && i < args.length - 1)
				cmd = args[++i];
			else if ("-p1".equals(args[i]) && i < args.length - 1)
				p1 = args[++i];
			else if ("-p2".equals(args[i]) && i < args.length - 1)
				p2 = args[++i];
			else if ("-p3".equals(args[i]) && i < args.length - 1)
				p3 = args[++i];
			else if ("-p4".equals(args[i]) && i < args.length - 1)
				p4 = args[++i];
			else if ("-p5".equals(args[i]) && i < args.length - 1)
				p5 = args[++i];
			else if ("-p6".equals(args[i]) && i < args.length - 1)
				p6 = args[++i];
		}
		// Most branches parse numbers with Integer.parseInt without a catch, so a missing or
		// non-numeric -pN there ends main with NumberFormatException.
		if ("printf".equals(cmd))
			System.out.println("printf(" + p1 + "," + p2 + ")=" + printf(p1, p2));
		else if ("format".equals(cmd))
			System.out.println("format(" + p1 + "," + p2 + ")=[" + format(p1, p2) + "]");
		else if ("formatInt".equals(cmd))
			System.out.println("formatInt(" + p1 + "," + p2 + ")=[" + formatInt(p1, Integer.parseInt(p2)) + "]");
		else if ("substring".equals(cmd))
			System.out.println(
					"substring(" + p1 + "," + p2 + "," + p3 + ")=" + substring(p1, Integer.parseInt(p2), Integer.parseInt(p3)));
		else if ("leftString".equals(cmd))
			System.out.println("leftString(" + p1 + "," + p2 + ")=" + leftString(p1, Integer.parseInt(p2)));
		else if ("leftPart".equals(cmd))
			System.out.println("leftPart(" + p1 + "," + p2 + ")=" + leftPart(p1, p2.charAt(0)));
		else if ("rightString".equals(cmd))
			System.out.println("rightString(" + p1 + "," + p2 + ")=" + rightString(p1, Integer.parseInt(p2)));
		else if ("rightPart".equals(cmd))
			System.out.println("rightPart(" + p1 + "," + p2 + ")=" + rightPart(p1, p2.charAt(0)));
		else if ("length".equals(cmd))
			System.out.println("length(" + p1 + ")=" + length(p1));
		else if ("toLowerCase".equals(cmd))
			System.out.println("toLowerCase(" + p1 + ")=" + toLowerCase(p1));
		else if ("toUpperCase".equals(cmd))
			System.out.println("toUpperCase(" + p1 + ")=" + toUpperCase(p1));
		else if ("toCapital".equals(cmd))
			System.out.println("toCapital(" + p1 + ")=" + toCapital(p1));
		else if ("toCamelCase".equals(cmd))
			System.out.println("toCamelCase(" + p1 + ")=" + toCamelCase(p1));
		else if ("Ascii2Ctrl".equals(cmd))
			System.out.println("Ascii2Ctrl(" + p1 + ")=" + Ascii2Ctrl(p1));
		else if ("Ctrl2Ascii".equals(cmd))
			System.out.println("Ctrl2Ascii(" + p1 + ")=" + Ctrl2Ascii(p1));
		else if ("trim".equals(cmd))
			System.out.println("trim(" + p1 + ")=" + trim(p1));
		else if ("reverse".equals(cmd))
			System.out.println("reverse(" + p1 + ")=" + reverse(p1));
		else if ("intToRoman".equals(cmd))
			System.out.println("intToRoman(" + p1 + ")=" + intToRoman(Integer.parseInt(p1)));
		else if ("romanToInt".equals(cmd))
			System.out.println("romanToInt(" + p1 + ")=" + romanToInt(p1));
		else if ("getUUID".equals(cmd))
			System.out.println("getUUID()=" + getUUID());
		else if ("changeSuffix".equals(cmd))
			System.out.println("changeSuffix(" + p1 + "," + p2 + ")=" + changeSuffix(p1, p2));
		else if ("replace".equals(cmd))
			System.out.println("replace(" + p1 + "," + p2 + "," + p3 + ")=" + replace(p1, p2.charAt(0), p3.charAt(0)));
		else if ("trimChar".equals(cmd))
			System.out.println("trimChar(" + p1 + "," + p2 + ")=" + trimChar(p1, p2.charAt(0)));
		else if ("trimLeftChar".equals(cmd))
			System.out.println("trimLeftChar(" + p1 + "," + p2 + ")=" + trimLeftChar(p1, p2.charAt(0)));
		else if ("trimRightChar".equals(cmd))
			System.out.println("trimRightChar(" + p1 + "," + p2 + ")=" + trimRightChar(p1, p2.charAt(0)));
		else if ("padRight".equals(cmd))
			System.out.println("padRight(" + p1 + "," + p2 + "," + p3 + ")=" + padRight(p1, p2.charAt(0), Integer.parseInt(p3)));
		else if ("padLeft".equals(cmd))
			System.out.println("padLeft(" + p1 + "," + p2 + "," + p3 + ")=" + padLeft(p1, p2.charAt(0), Integer.parseInt(p3)));
		else if ("parseProperty".equals(cmd))
			System.out.println("parseProperty(" + p1 + ")=" + parseProperty(p1));
		else if ("filename".equals(cmd))
			System.out.println("filename(" + p1 + ")=" + filename(p1));
		else if ("dirname".equals(cmd))
			System.out.println("dirname(" + p1 + ")=" + dirname(p1));
		else if ("split".equals(cmd))
			System.out.println("split(" + p1 + "," + p2 + "," + p3 + ")=" + split(p1, p2, Integer.parseInt(p3)));
		else if ("getUniqueId".equals(cmd))
			System.out.println("getUniqueId(" + p1 + ")=" + getUniqueId(p1));
		else if ("decimalFormat".equals(cmd))
			System.out.println("decimalFormat(" + p1 + "," + p2 + "," + p3 + ")=" + decimalFormat(p1, p2, p3));
		else if ("decimalFormatLocalized".equals(cmd))
			System.out.println("decimalFormatLocalized(" + p1 + "," + p2 + "," + p3 + "," + p4 + ")="
					+ decimalFormatLocalized(p1, p2, p3, p4));
		else if ("extendedCompteur".equals(cmd)) {
			// For extendedCompteur, step and maxValue default to 0 when -p5 or -p6 is missing or
			// not numeric.
			int step = 0;
			try {
				step = Integer.parseInt(p5);
			} catch (Exception e) {
			}
			int maxValue = 0;
			try {
				maxValue = Integer.parseInt(p6);
			} catch (Exception e) {
			}
			System.out.println("extendedCounter(" + p1 + "," + p2 + "," + p3 + "," + p4 + "," + p5 + ")="
					+ extendedCounter(p1, p2, p3, p4, step, maxValue)) ;
		} else if ("compteur".equals(cmd)) {
			// A missing or non-numeric -p3 gives 0 digits, i.e. maxValue 1 and no padding pattern.
			int nbrOfDigit = 0;
			try {
				nbrOfDigit = Integer.parseInt(p3);
			} catch (Exception e) {
			}
			System.out.println("compteur(" + p1 + "," + p2 + "," + p3 + ")=" + compteur(p1, p2, nbrOfDigit));
		}
	}
}
