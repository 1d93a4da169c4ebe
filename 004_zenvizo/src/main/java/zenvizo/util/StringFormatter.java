package zenvizo.util;

/**
 * Column formatting for the text listings of the tools.
 */
public class StringFormatter
{
	/** The value formatted by a printf-like format of one conversion, such as "%-20s" or "%7d". */
	public static String printf(Object value, String format) {
		return String.format(format, value);
	}

	/** The long value formatted by a printf-like format such as "%7d". */
	public static String printf(long value, String format) {
		return String.format(format, value);
	}

	/**
	 * The text padded with the pad character to the width, on the right when leftAligned, else on
	 * the left; a longer text is cut to the width.
	 */
	public static String format(String text, int width, boolean leftAligned, char pad) {
		String s = text == null ? "" : text;
		if (s.length() >= width) return s.substring(0, Math.max(width, 0));
		StringBuilder sb = new StringBuilder(width);
		if (leftAligned) sb.append(s);
		for (int i = s.length(); i < width; i++) sb.append(pad);
		if (!leftAligned) sb.append(s);
		return sb.toString();
	}
}
