/*
 * Converts between ISO 8601 text and java.util.Date. A String input is parsed into epoch
 * milliseconds and returned as a Date; any other input is treated as a Date and written as text.
 * The int field format is a bit set (CALENDAR_DATE 1, ORDINAL_DATE 2, CALENDAR_WEEK 4, AND_TIME
 * 16, NO_MILLIS 32), and extended chooses whether separators are written. Both are set by
 * setFormat or setExtended before convert and only steer formatting, because parse accepts basic
 * and extended input alike. Errors inside convert are caught and turned into a null result.
 */
package zenvizo.convert;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import zenvizo.data.NDList;

/**
* ISO 8601 defines a whole range of date time representations and allows
* optional separators to increase readability. These are some of the
* representations:
* <table border="1"><tr><td></td><td>Extended Format</td><td>Basic Format</td></tr>
* <tr><td>Cal. Date</td><td>2016-01-15</td><td>20160115</td></tr>
* <tr><td>Ordinal Date</td><td>2016-015</td><td>2016015</td></tr>
* <tr><td>Cal. Week</td><td>2016-W03-5</td><td>2016W035</td></tr>
* <tr><td>UTC Date/Time</td><td>2016-01-15T02:03:04Z</td><td>20160115T020304Z</td></tr>
* <tr><td>Local Date/Time</td><td>2016-01-15T02:03:04</td><td>20160115T020304</td></tr>
* <tr><td>Local Date/Time with Offset</td><td>2016-01-15T02:03:04+01:30</td><td>20160115T020304+0130</td></tr>
* </table>
*
*<p>A setFormat method is provided so this converter
* can be set up using a format expression.
*</p>
*
* There are two possible properties for the format expression.
* <ul>
* <li>extended=true|false</li>
* <li>format=CALENDAR_DATE|CALENDAR_DATE_AND_TIME|CALENDAR_DATE_AND_TIME_UTC|ORDINAL_DATE|ORDINAL_DATE_AND_TIME|CALENDAR_WEEK|CALENDAR_WEEK_AND_TIME|NO_MILLIS</li>
* </ul>
* @see zenvizo.convert
*/
public class ISOTime extends AbstractConverter implements Converter
{
	final static String[] inType =
		{
			"java.lang.String", "java.util.Date", "java.sql.Date", "java.sql.Time", "java.sql.TimeStamp"
		};
	final static String[] outType =
		{
			"java.lang.String", "java.util.Date", "java.sql.Date", "java.sql.Time", "java.sql.TimeStamp"
		};
	public ISOTime()
	{
	}
	@Override
	public void setFormat(String f)
	{
		try
		{
			// The expression is split into Properties. Any exception from this or the lookups
			// below is swallowed, so a bad expression leaves the current settings in place.
			Properties pFormat = NDList.ParseProperties(f);
			try
			{
				// A missing key makes getProperty return null, and the resulting exception is
				// caught. A value other than true or false also leaves extended unchanged.
				if(pFormat.getProperty("extended").equals("true"))
				{
					extended = true;
				}
				else if(pFormat.getProperty("extended").equals("false"))
				{
					extended = false;
				}
			}	catch(Throwable t)
			{
				//ignore
			}
			try
			{
				// Names are matched case-insensitively. An unknown or missing name leaves format
				// as it was.
				if(pFormat.getProperty("format").equalsIgnoreCase("CALENDAR_DATE"))
				{
					format = CALENDAR_DATE;
				}
				else if(pFormat.getProperty("format").equalsIgnoreCase("CALENDAR_DATE_AND_TIME"))
				{
					format = CALENDAR_DATE_AND_TIME;
				}
				else if(pFormat.getProperty("format").equalsIgnoreCase("CALENDAR_DATE_AND_TIME_UTC"))
				{
					format = CALENDAR_DATE_AND_TIME_UTC;
				}
				else if(pFormat.getProperty("format").equalsIgnoreCase("ORDINAL_DATE"))
				{
					format = ORDINAL_DATE;
				}
				else if(pFormat.getProperty("format").equalsIgnoreCase("ORDINAL_DATE_AND_TIME"))
				{
					format = ORDINAL_DATE_AND_TIME;
				}
				else if(pFormat.getProperty("format").equalsIgnoreCase("CALENDAR_WEEK"))
				{
					format = CALENDAR_WEEK;
				}
				else if(pFormat.getProperty("format").equalsIgnoreCase("CALENDAR_WEEK_AND_TIME"))
				{
					format = CALENDAR_WEEK_AND_TIME;
				}
				else if(pFormat.getProperty("format").equalsIgnoreCase("NO_MILLIS"))
				{
					// Unlike the other names, NO_MILLIS adds its bit to the format already set, so
					// the default 1 becomes 33.
					format += NO_MILLIS;
				}
			}	catch(Throwable t)
			{
				//ignore
			}
		}	catch(Throwable f1)
		{
			//ignore
		}
	}
	public Object convert(Object in,Object out)
	{
		try
		{
			// The MIME types are passed as null because the four-argument version does not read
			// them.
			return convert(in,null,out,null);
		}	catch(Throwable f1)
		{
			return null;
		}
	}
	public Object convert(Object in,String mimeIn,Object out,String mimeOut)
	{
		try
		{
			if(in instanceof String)
			{
				long time = parse((String)in);
				// parse returns 0 for blank input, and that becomes null. Input that denotes
				// exactly 1970-01-01T00:00:00Z also yields null.
				if(time == 0L)
				{
					return null;
				}
				return new Date(time);
			}
			// java.sql.Date, Time and Timestamp all extend Date and are formatted here. Any other
			// type throws ClassCastException, which is caught below.
			return format((Date)in);
		}	catch(Exception x)
		{
			x.printStackTrace();
			return null;
		}
	}
	private long parse(String in) throws ParseException
	{
		if(in == null || in.trim().length() == 0)
		{
			return 0;
		}
		in = in.trim();
		// zone stays null only when a 'Z' is present; the calendar is then pinned to GMT further
		// down.
		TimeZone zone = null;
		int sep = in.indexOf("Z");
		int offset = 0;
		String tzId = "GMT";
		// An offset is only searched for after the 'T', because '-' also separates the date parts.
		if(sep == -1 && in.indexOf('T') != -1)
		{
			int t = in.indexOf('T');
			sep = in.indexOf("+");
			// A '+' before the 'T' does not count, so the last '-' is tried instead.
			if(sep == -1 || sep < t)
			{
				sep = in.lastIndexOf("-");
			}
			if(sep != -1 && sep > t)
			{
				if(in.charAt(sep) == '-')
				{
					tzId += "-";
				}
				else
				{
					tzId += "+";
				}
				// For "+01:30", tz is "01:30", the offset is 1*3600000 + 30*60000 = 5400000 and
				// tzId is "GMT+0130". The basic form "+0130" gives the same result, and "+01"
				// gives hours only.
				int col = in.substring(sep+1).indexOf(":");
				String tz = in.substring(sep+1);
				if(col == -1)
				{
					offset = Integer.parseInt(tz.substring(0,2)) * 3600 * 1000;
					if(tz.length() > 2)
					{
						offset += Integer.parseInt(tz.substring(2)) * 60 * 1000;
					}
					tzId += tz;
				}
				else
				{
					offset = Integer.parseInt(tz.substring(0,2)) * 3600 * 1000;
					offset += Integer.parseInt(tz.substring(3)) * 60 * 1000;
					tzId += tz.substring(0,2);
					tzId += tz.substring(3);
				}
				if(in.charAt(sep) == '-')
				{
					offset = 0 - offset;
				}
				in = in.substring(0,sep);
				zone = TimeZone.getTimeZone(tzId);
			}	else
			{
				// A time with neither 'Z' nor an offset is read in the JVM's default zone.
				offset = TimeZone.getDefault().getRawOffset();
				zone = TimeZone.getDefault();
			}
		}
		else if(sep == -1)
		{
			// A date with no time and no 'Z' is also read as local.
			zone = TimeZone.getDefault();
		}
		Calendar cal = Calendar.getInstance();
		// clear() makes every field that is not set default to January 1, 00:00:00.000 instead of
		// the current time.
		cal.clear();
		if(zone != null)
		{
			cal.setTimeZone(zone);
		}	else
		{
			// With no zone set, ZONE_OFFSET and DST_OFFSET 0 make the fields count as GMT all year.
			cal.set(Calendar.ZONE_OFFSET,0);
			cal.set(Calendar.DST_OFFSET,0);
		}
		// Monday starts the week and week 1 holds four days or more, as in the ISO week date.
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		cal.setMinimalDaysInFirstWeek(4);
		// sep is 0 only when the text starts with 'T', and then only a time is read.
		sep = in.indexOf("T");
		if(sep == -1)
		{
			sep = in.length();
		}
		if(sep > 0) //date
		{
			// The year is always taken as the first four characters.
			int val = Integer.parseInt(in.substring(0,4));
			in = in.substring(4);
			cal.set(Calendar.YEAR,val);
			if(in.length() == 0)
			{
				return cal.getTimeInMillis();
			}
			if(in.charAt(0) == '-')
			{
				in = in.substring(1);
			}
			sep = in.indexOf("T");
			if(sep == -1)
			{
				sep = in.length();
			}
			// The length of what follows the year picks the form. More than 3 means month-day or
			// week-day, so "W03-5" becomes week 3, day 5. Exactly 3 means an ordinal day, as in
			// "015", or "Www". Fewer means a month alone, as in "01".
			if(sep > 3)
			{
				if(in.charAt(0) == 'W')
				{
					val = Integer.parseInt(in.substring(1,3));
					cal.set(Calendar.WEEK_OF_YEAR,val);
					in = in.substring(3);
					if(in.length() == 0)
					{
						return cal.getTimeInMillis();
					}
					if(in.charAt(0) == '-')
					{
						in = in.substring(1);
					}
					// The single ISO digit is mapped, so 5 becomes 5%7+1 = 6 (FRIDAY) and 7
					// becomes 1 (SUNDAY).
					val = Integer.parseInt(in.substring(0,1));
					// ISO numbers the days from 1 (Monday) to 7 (Sunday); Calendar has 1 for Sunday.
					cal.set(Calendar.DAY_OF_WEEK,val % 7 + 1);
					in = in.substring(1);
				}	else
				{
					val = Integer.parseInt(in.substring(0,2));
					cal.set(Calendar.MONTH,val-1);
					in = in.substring(2);
					if(in.length() == 0)
					{
						return cal.getTimeInMillis();
					}
					if(in.charAt(0) == '-')
					{
						in = in.substring(1);
					}
					val = Integer.parseInt(in.substring(0,2));
					cal.set(Calendar.DAY_OF_MONTH,val);
					in = in.substring(2);
				}
			}	else if(sep == 3)
			{
				if(in.charAt(0) == 'W')
				{
					// A 3-character week form such as "W03" has no day, so parsing stops here.
					val = Integer.parseInt(in.substring(1));
					cal.set(Calendar.WEEK_OF_YEAR,val);
					return cal.getTimeInMillis();
				}
				val = Integer.parseInt(in.substring(0,3));
				cal.set(Calendar.DAY_OF_YEAR,val);
				in = in.substring(3);
			}	else //sep < 3
			{
				val = Integer.parseInt(in);
				cal.set(Calendar.MONTH,val-1);
				in = in.substring(2);
			}
		}
		if(in.length() == 0)
		{
			return cal.getTimeInMillis();
		}
		if(in.charAt(0) == 'T')
		{
			in = in.substring(1);
		}
		// Hours, minutes and seconds are two digits each. Separators are optional, and the string
		// may end after any of these fields.
		int val = Integer.parseInt(in.substring(0,2));
		cal.set(Calendar.HOUR_OF_DAY,val);
		in = in.substring(2);
		if(in.length() == 0)
		{
			return cal.getTimeInMillis();
		}
		if(in.charAt(0) ==':')
		{
			in = in.substring(1);
		}
		val = Integer.parseInt(in.substring(0,2));
		cal.set(Calendar.MINUTE,val);
		in = in.substring(2);
		if(in.length() == 0)
		{
			return cal.getTimeInMillis();
		}
		if(in.charAt(0) ==':')
		{
			in = in.substring(1);
		}
		val = Integer.parseInt(in.substring(0,2));
		cal.set(Calendar.SECOND,val);
		in = in.substring(2);
		if(in.length() == 0)
		{
			return cal.getTimeInMillis();
		}
		if(in.charAt(0) =='.')
		{
			in = in.substring(1);
		}
		if(in.endsWith("Z"))
		{
			in = in.substring(0,in.length()-1);
		}
		if(in.length() > 0)
		{
			// The fraction is padded to three digits before it is read, so ".5" gives 500 ms and
			// ".123456" gives 123.
			val = Integer.parseInt((in + "00").substring(0,3));
			cal.set(Calendar.MILLISECOND,val);
		}
		// The fields are resolved in the zone chosen above, which turns local or offset times into
		// UTC milliseconds.
		return cal.getTimeInMillis();
	}
	private String format(Date d)
	{
		// Formatting uses the default zone unless the UTC bits are set.
		Calendar cal = Calendar.getInstance();
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		cal.setMinimalDaysInFirstWeek(4);
		boolean utc = false;
		// Bit test 19 (1+2+16) needs the calendar and ordinal bits together with AND_TIME.
		if((format & CALENDAR_DATE_AND_TIME_UTC)==CALENDAR_DATE_AND_TIME_UTC)
		{
			cal.setTimeZone(TimeZone.getTimeZone("UTC"));
			utc = true;
		}
		cal.setTime(d);
		// A Timestamp keeps its fraction in nanos, so its millisecond is taken from there:
		// 123456789 ns gives 123.
		if(d instanceof Timestamp)
		{
			cal.set(Calendar.MILLISECOND,(((Timestamp)d).getNanos()/1000000));
		}
		StringBuffer sb = new StringBuffer();
		int val = 0;
		// Date bits are tested in the order calendar, ordinal, week, so the UTC value 19 (bits 1
		// and 2) prints a calendar date. With no date bit set, only the time is written.
		if((format & CALENDAR_DATE) == CALENDAR_DATE) //yyyy_MM_dd
		{
			sb.append(cal.get(Calendar.YEAR));
			if(extended)
			{
				sb.append("-");
			}
			val = cal.get(Calendar.MONTH)+1;
			if(val < 10)
			{
				sb.append("0");
			}
			sb.append(val);
			if(extended)
			{
				sb.append("-");
			}
			val = cal.get(Calendar.DAY_OF_MONTH);
			if(val < 10)
			{
				sb.append("0");
			}
			sb.append(val);
		}	else if((format & ORDINAL_DATE) == ORDINAL_DATE) //yyyy_DDD
		{
			sb.append(cal.get(Calendar.YEAR));
			if(extended)
			{
				sb.append("-");
			}
			val = cal.get(Calendar.DAY_OF_YEAR);
			if(val < 10)
			{
				sb.append("00");
			}
			else if(val < 100)
			{
				sb.append("0");
			}
			sb.append(val);
		}	else if((format & CALENDAR_WEEK) == CALENDAR_WEEK) //yyyy_WII_d
		{
			// The week-based year is used so days near January 1 carry the year of their week:
			// 2016-01-01, a Friday, prints as 2015-W53-5.
			sb.append(cal.getWeekYear());
			if(extended)
			{
				sb.append("-");
			}
			sb.append("W");
			val = cal.get(Calendar.WEEK_OF_YEAR);
			if(val < 10)
			{
				sb.append("0");
			}
			sb.append(val);
			if(extended)
			{
				sb.append("-");
			}
			// This writes the ISO day number (Monday is 1, Sunday 7), which matches the parser above.
			sb.append((cal.get(Calendar.DAY_OF_WEEK)+5)%7+1);
		}
		if((format & AND_TIME)==AND_TIME)
		{
			// 'T' is left out only when format is exactly AND_TIME. With the NO_MILLIS bit added
			// (48), it is still written.
			if(format != AND_TIME)
			{
				sb.append("T");
			}
			val = cal.get(Calendar.HOUR_OF_DAY);
			if(val < 10)
			{
				sb.append("0");
			}
			sb.append(val);
			if(extended)
			{
				sb.append(":");
			}
			val = cal.get(Calendar.MINUTE);
			if(val < 10)
			{
				sb.append("0");
			}
			sb.append(val);
			if(extended)
			{
				sb.append(":");
			}
			val = cal.get(Calendar.SECOND);
			if(val < 10)
			{
				sb.append("0");
			}
			sb.append(val);
			// A fraction appears only when NO_MILLIS is clear and the millisecond is non-zero.
			if((format & NO_MILLIS) == 0 && cal.get(Calendar.MILLISECOND) != 0)
			{
				sb.append(".");
				// Milliseconds are written as three digits, so 5 ms becomes ".005".
				val = cal.get(Calendar.MILLISECOND);
				if(val < 10)
				{
					sb.append("00");
				}
				else if(val < 100)
				{
					sb.append("0");
				}
				sb.append(val);
			}
		}
		// Only UTC mode writes a zone designator. Every other mode writes local time with no
		// offset.
		if(utc)
		{
			sb.append('Z');
		}
		return sb.toString();
	}
	/**
	 * Use ISO extended format when set to true. Set to false
	 * for compressed formatting.
	 */
	public void setExtended(boolean b)
	{
		extended = b;
	}
	/**
	 * Set the format as a combination of the bits CALENDAR_DATE, ORDINAL_DATE,
	 * CALENDAR_WEEK, AND_TIME and NO_MILLIS.
	 */
	public void setFormat(int f)
	{
		format = f;
	}
	private boolean extended = false;
	/**
	 * The default of 1 has the same value as CALENDAR_DATE, so a date alone is written.
	 */
	private int format = DATE_ONLY;
	private static final int DATE_AND_TIME = 0;
	private static final int DATE_ONLY = 1;
	private static final int TIME_ONLY = 2;
	private static final int AUTO = 0;
	private static final int BASIC = 1;
	private static final int EXTENDED = 2;
	private static final int CALENDAR_DATE = 1;
	private static final int ORDINAL_DATE = 2;
	private static final int CALENDAR_WEEK = 4;
	/**
	 * The combined values are 17 = 1+16, 18 = 2+16 and 20 = 4+16. 19 = 1+2+16 adds the ordinal
	 * bit, and format() reads that as UTC mode.
	 */
	private static final int CALENDAR_DATE_AND_TIME = 17;
	private static final int CALENDAR_DATE_AND_TIME_UTC = 19;
	private static final int ORDINAL_DATE_AND_TIME = 18;
	private static final int CALENDAR_WEEK_AND_TIME = 20;
	private static final int AND_TIME = 16;
	private static final int NO_MILLIS = 32;
	public static void main(String[] args) throws Exception
	{
		String line = null;
		ISOTime iso = new ISOTime();
		// The kk pattern prints hours from 1 to 24, so midnight shows as 24.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd kk:mm:ss:SSS");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		System.out.print("date>");
		// Each line from standard input is converted and printed until input ends.
		while((line = in.readLine()) != null)
		{
			System.out.println(formatter.format(iso.convert(line)));
			System.out.print("\ndate>");
		}
	}
}
