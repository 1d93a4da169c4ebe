package zenvizo.util;

/**
 * Durations written in text and back: "90s", "10m", "4h", "1d", "2w", "500ms", or several
 * together ("1d12h", "1h 30m"); a bare number is milliseconds. "j" (jour) is taken for "d".
 */
@ClassVersion(date = {"01/01/2024"}, reason = {"creation"})
public class DateUtil
{
	public static final long SECOND = 1000L;
	public static final long MINUTE = 60 * SECOND;
	public static final long HOUR = 60 * MINUTE;
	public static final long DAY = 24 * HOUR;
	public static final long WEEK = 7 * DAY;

	private static long unit(String u, String text) {
		if (u.length() == 0 || "ms".equals(u)) return 1;
		if ("s".equals(u) || "sec".equals(u)) return SECOND;
		if ("m".equals(u) || "mn".equals(u) || "min".equals(u)) return MINUTE;
		if ("h".equals(u)) return HOUR;
		if ("d".equals(u) || "j".equals(u)) return DAY;
		if ("w".equals(u)) return WEEK;
		throw new IllegalArgumentException("unknown unit '" + u + "' in duration '" + text + "'");
	}

	/**
	 * A birth date as a health card may hold it, "lunar" (a day or month that no calendar has,
	 * such as 00 or 31/02, for people whose exact date is not known), made a real date in
	 * yyyyMMdd form: a month under 1 or over 12 becomes 1 or 12, a day under 1 becomes 1 and a day
	 * past the month's end its last day. It reads yyyyMMdd, ddMMyyyy, and both with separators
	 * (yyyy-MM-dd, dd/MM/yyyy); anything else throws IllegalArgumentException.
	 */
	public static String lunaire2Standard(String date) {
		if (date == null) throw new IllegalArgumentException("no date");
		String d = date.trim().replaceAll("[-/. ]", "");
		if (d.length() != 8 || !StringUtility.isDigit(d)) throw new IllegalArgumentException("not a date: '" + date + "'");
		int last4 = Integer.parseInt(d.substring(4));
		boolean yearFirst = last4 < 1800 || last4 > 2200;
		int year = Integer.parseInt(yearFirst ? d.substring(0, 4) : d.substring(4));
		int month = Integer.parseInt(d.substring(yearFirst ? 4 : 2, yearFirst ? 6 : 4));
		int day = Integer.parseInt(yearFirst ? d.substring(6) : d.substring(0, 2));
		month = Math.max(1, Math.min(12, month));
		java.util.Calendar cal = new java.util.GregorianCalendar(year, month - 1, 1);
		day = Math.max(1, Math.min(cal.getActualMaximum(java.util.Calendar.DAY_OF_MONTH), day));
		return String.format("%04d%02d%02d", year, month, day);
	}

	/** The duration in milliseconds; a text that is not a duration throws IllegalArgumentException. */
	public static long parsePeriod(String text) {
		if (text == null || text.trim().length() == 0) throw new IllegalArgumentException("empty duration");
		String s = text.trim().toLowerCase();
		long total = 0;
		int i = 0;
		while (i < s.length()) {
			while (i < s.length() && s.charAt(i) == ' ') i++;
			int start = i;
			while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
			if (start == i) throw new IllegalArgumentException("not a duration: '" + text + "'");
			long n = Long.parseLong(s.substring(start, i));
			int ustart = i;
			while (i < s.length() && Character.isLetter(s.charAt(i))) i++;
			total += n * unit(s.substring(ustart, i), text);
			while (i < s.length() && s.charAt(i) == ' ') i++;
		}
		return total;
	}

	/** The duration in milliseconds, or 0 for an empty text or one that is not a duration. */
	public static long getDuration(String text) {
		if (text == null || text.trim().length() == 0) return 0;
		try {
			return parsePeriod(text);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	/** A duration in milliseconds written for a reader, in full (see getPeriod(long, boolean, String)). */
	public static String getDuration(long ms) {
		return getPeriod(ms, false);
	}

	/** A duration for a reader, days written "d" (see getPeriod(long, boolean, String)). */
	public static String getPeriod(long ms, boolean rounded) {
		return getPeriod(ms, rounded, "d");
	}

	/**
	 * A duration for a reader: "2d 3h 4m 5s 120ms", days written with dayUnit. Rounded, only the
	 * two largest units that are not zero are kept ("2d 3h", "4m 5s"), without milliseconds
	 * unless the duration is under a second.
	 */
	public static String getPeriod(long ms, boolean rounded, String dayUnit) {
		long v = Math.abs(ms);
		long[] parts = {v / DAY, v % DAY / HOUR, v % HOUR / MINUTE, v % MINUTE / SECOND, v % SECOND};
		String[] units = {dayUnit == null ? "d" : dayUnit, "h", "m", "s", "ms"};
		StringBuilder sb = new StringBuilder(ms < 0 ? "-" : "");
		int written = 0;
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] == 0) {
				if (written > 0 && rounded) break;
				continue;
			}
			if (rounded && i == 4 && v >= SECOND) break;
			if (written > 0) sb.append(' ');
			sb.append(parts[i]).append(units[i]);
			written++;
			if (rounded && written == 2) break;
		}
		if (written == 0) sb.append("0ms");
		return sb.toString();
	}
}
