package zenvizo.im.transform;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import zenvizo.util.DateUtil;
import zenvizo.util.StringUtility;

/**
 * Base of the identity manager's transformers (messages and card data to zenvizo.im.pojo
 * objects), with the date reading they share.
 */
public abstract class JimTransformer {

	/**
	 * Reads a date into d (its time is set): yyMMdd as a Vitale card gives it (in the century that
	 * does not put it after this year), ddMMyyyy or yyyyMMdd (separators - / . allowed), or an HL7
	 * time yyyyMMddHHmm[ss]. A lunar date (day or month 0, or past the month's end) becomes the
	 * nearest real one. A null or empty text leaves d unchanged; any other text that is not a date
	 * throws IllegalArgumentException.
	 */
	public static void parseDate(String text, Date d) {
		if (text == null || text.trim().length() == 0)
			return;
		String s = text.trim().replaceAll("[-/. ]", "");
		if (!StringUtility.isDigit(s))
			throw new IllegalArgumentException("not a date: '" + text + "'");
		String time = "";
		if (s.length() == 12 || s.length() == 14) {
			time = s.substring(8);
			s = s.substring(0, 8);
		}
		else if (s.length() == 6) {
			int thisYear = Calendar.getInstance().get(Calendar.YEAR);
			int year = thisYear / 100 * 100 + Integer.parseInt(s.substring(0, 2));
			if (year > thisYear)
				year -= 100;
			s = year + s.substring(2);
		}
		s = DateUtil.lunaire2Standard(s);
		Calendar cal = new GregorianCalendar(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(4, 6)) - 1,
			Integer.parseInt(s.substring(6)));
		if (time.length() > 0) {
			cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
			cal.set(Calendar.MINUTE, Integer.parseInt(time.substring(2, 4)));
			if (time.length() == 6)
				cal.set(Calendar.SECOND, Integer.parseInt(time.substring(4)));
		}
		d.setTime(cal.getTimeInMillis());
	}
}
