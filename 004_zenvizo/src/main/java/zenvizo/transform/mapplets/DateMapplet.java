/*
 * Provides static date conversions between formatted strings, Date, Calendar, epoch-millisecond
 * timestamps and ISO text, plus calendar-day intervals. Most public methods come with public
 * static name fields: method_ParamN gives the name of the Nth parameter, and method_metaParamN
 * tags it as DATE_FORMAT or INTERVAL_TYPE. The string parsers share isTruncableFormat: when an
 * input is longer than its pattern and the pattern has only fixed-width fields, the input is cut
 * to the pattern's length before SimpleDateFormat parses it. Each call builds its own
 * SimpleDateFormat or Calendar, and failures mostly surface as IllegalArgumentException carrying
 * the inputs. main dispatches command-line flags to a subset of the methods.
 */
package zenvizo.transform.mapplets;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import zenvizo.convert.ISOTime;
import zenvizo.util.ClassVersion;
import zenvizo.util.DateUtil;
import zenvizo.util.StringUtility;

@ClassVersion(
  date   = {					   "10/109/2013",      "24/08/2018",     "01/09/2018",     "27/11/2020",     "27/01/2021" },
  reason = { "add timestampToString timestampToDate dateToTimestamp periodToDuration durationToPeriod timestampToISOTime ISOTimeToTimestamp", "dateToStringLocaleTimeZone", "isTruncableFormat", "mapplets d'intervalle de dates", "convertDateLocaleTimeZone" }
)
public class DateMapplet {
	    // Patterns with era (G), zone (X, z, Z), month name (MMM), day name (E) or AM/PM (a)
	    // letters, or a one-letter day or month (d, M) or a day of year under three letters (D, DD),
	    // can match input longer or shorter than the pattern text. Cutting the input to the pattern
	    // length could then drop needed characters, so those patterns are never truncated.
	    private static boolean	isTruncableFormat( String f ) {
		// si l'on utilise l'un de ces motifs et si la chaine contient plus de caracteres,
		// on ne peut pas l'interpreter apres l'avoir tronquee
	        return !f.contains("G") && !f.contains("X")  && !f.contains("z") && !f.contains("Z") && !f.contains("MMM") && !f.contains("E")
	            && !f.contains("a") && !f.matches("(?s).*(?<!D)D{1,2}(?!D).*") && !f.matches("(?s).*(?<!d)d(?!d).*") && !f.matches("(?s).*(?<!M)M(?!M).*");
	    }

	    // Names the first parameter of currentDate, and the metaParam1 field below tags that
	    // parameter as a date pattern; the same method_ParamN and method_metaParamN naming repeats
	    // for the methods that follow.
	    public static String	currentDate_Param1 = "output_format";
	    public static String	currentDate_metaParam1 = "DATE_FORMAT";
	    // Formats the instant of the call in the default locale and time zone. Any failure, such
	    // as an invalid pattern or a null format, is swallowed and leads to the empty string
	    // below, so a caller cannot tell an error from a pattern that formats to nothing.
	    public static String	currentDate( String format			) {
		try {
		    // date courante formattee
		    SimpleDateFormat	sdf = new SimpleDateFormat(format);					// FORMAT SORTIE
		    return sdf.format(new Date());
		}
		catch ( Exception e ) {
		}
		return "";
	    }

	    public static String	currentDateLocale_Param1 = "output_format";
	    public static String	currentDateLocale_Param2 = "locale";
	    public static String	currentDateLocale_metaParam1 = "DATE_FORMAT";
	    // Works like currentDate, but text fields such as month and day names follow the given
	    // locale tag. A null locale makes the Locale constructor throw, which also ends in the
	    // empty string.
	    public static String	currentDateLocale( String format	, String locale			) {
		try {
		    // date courante formattee
		    SimpleDateFormat	sdf = new SimpleDateFormat(format, new Locale(locale));						// FORMAT SORTIE
		    return sdf.format(new Date());
		}
		catch ( Exception e ) {
		}
		return "";
	    }

	    public static String	convertDate_Param1 = "date";
	    public static String	convertDate_Param2 = "input_format";
	    public static String	convertDate_Param3 = "output_format";
	    public static String	convertDate_metaParam2 = "DATE_FORMAT";
	    public static String	convertDate_metaParam3 = "DATE_FORMAT";
	    // Parses date with formatIn, then writes it with formatOut, both in the default locale and
	    // zone. Null input returns null and empty input returns "" before either pattern is used,
	    // so a bad pattern goes unreported for them. Example: with formatIn yyyyMMdd (8
	    // characters, truncable), a 14-character input with a trailing time keeps only its first 8
	    // characters, so the time part is dropped.
	    public static String	convertDate( String date	, String formatIn , String formatOut			) {
		if ( date == null )
		    return null;
		if ( date.length() == 0 )
		    return "";
		try {
		    // date correspondant a la chaine formattee en entree
		    SimpleDateFormat	fin = new SimpleDateFormat(formatIn);					// FORMAT ENTREE
		    SimpleDateFormat	fout = new SimpleDateFormat(formatOut);					// FORMAT SORTIE

			// tronquer la chaine si elle est trop longue
		    if ( date.length() > formatIn.length() && isTruncableFormat( formatIn ) )
			date = date.substring(0, formatIn.length());
		    // DateFormat.parse(String) accepts trailing text after a match, and the default
		    // lenient mode rolls out-of-range fields over; for example, month 13 becomes January
		    // of the next year.
		    Date d = fin.parse(date);
		    return fout.format(d);
		}
		catch ( Exception e ) {
		    // The message shows the date after any truncation, followed by the cause's class and
		    // message.
		    throw new IllegalArgumentException("DATE: '"+date+"' FIN: '"+formatIn+"' FOUT: '"+formatOut+"' : "+e.toString());
		}
	    }

	    public static String	convertDateLocale_Param1 = "date";
	    public static String	convertDateLocale_Param2 = "input_format";
	    public static String	convertDateLocale_Param3 = "output_format";
	    public static String	convertDateLocale_Param4 = "locale_in";
	    public static String	convertDateLocale_Param5 = "locale_out";
	    public static String convertDateLocale_metaParam2 = "DATE_FORMAT";
	    public static String	convertDateLocale_metaParam3 = "DATE_FORMAT";
	    // Same flow as convertDate, except that the input is parsed under localeIn and the output
	    // is written under localeOut, so month names can be read in one language and written in
	    // another.
	    public static String	convertDateLocale( String date	, String formatIn , String formatOut	, String localeIn	, String localeOut		) {
		if ( date == null )
		    return null;
		if ( date.length() == 0 )
		    return "";
		try {
		    // date correspondant a la chaine formattee en entree
		    SimpleDateFormat	fin = new SimpleDateFormat(formatIn, new Locale(localeIn));					// FORMAT ENTREE
		    SimpleDateFormat	fout = new SimpleDateFormat(formatOut, new Locale(localeOut));				// FORMAT SORTIE

			// tronquer la chaine si elle est trop longue
		    if ( date.length() > formatIn.length() && isTruncableFormat( formatIn ) )
			date = date.substring(0, formatIn.length());
		    Date d = fin.parse(date);
		    return fout.format(d);
		}
		catch ( Exception e ) {
		    throw new IllegalArgumentException("DATE: '"+date+"' FIN: '"+formatIn+"' FOUT: '"+formatOut+"' : "+e.toString());
		}
	    }

	    public static String	stringToDate_Param1 = "date";
	    public static String	stringToDate_Param2 = "format";
	    public static String	stringToDate_metaParam2 = "DATE_FORMAT";
	    // Returns null for both null and empty input, unlike convertDate, which returns "" for
	    // empty input. The Date is the instant that the parsed fields denote in the default time
	    // zone.
	    public static Date		stringToDate( String date, String format				) {
		if ( date == null )
		    return null;
		if ( date.length() == 0 )
		    return null;
		try {
		    // date correspondant a la chaine formattee en entree
		    SimpleDateFormat	fin = new SimpleDateFormat(format);					// FORMAT ENTREE
		    // tronquer la chaine si elle est trop longue
		    if ( date.length() > format.length() && isTruncableFormat( format ) )
			date = date.substring(0, format.length());
		    Date d = fin.parse(date);												// convertir la chaine formattee en entree
		    return d;
		}
		catch ( Exception e ) {
		    throw new IllegalArgumentException("DATE: '"+date+"' FIN: '"+format+"' : "+e.toString());
		}
	    }
	public static String	stringToDateLocale_Param1 = "date";
	    public static String	stringToDateLocale_Param2 = "format";
		public static String	stringToDateLocale_Param3 = "locale";
	    public static String	stringToDateLocale_metaParam2 = "DATE_FORMAT";
	    // Parses as stringToDate does, but text fields such as month names are matched against the
	    // given locale.
	    public static Date		stringToDateLocale( String date, String format			, String locale) {
		if ( date == null )
		    return null;
		if ( date.length() == 0 )
		    return null;
		try {
		    // date correspondant a la chaine formattee en entree
		    SimpleDateFormat	fin = new SimpleDateFormat(format, new Locale(locale));					// FORMAT ENTREE
		    // tronquer la chaine si elle est trop longue
		    if ( date.length() > format.length() && isTruncableFormat( format ) )
			date = date.substring(0, format.length());
		    Date d = fin.parse(date);												// convertir la chaine formattee en entree
		    return d;
		}
		catch ( Exception e ) {
		    throw new IllegalArgumentException("DATE: '"+date+"' FIN: '"+format+"' locale: '"+locale+"' : "+e.toString());
		}
	    }

	    public static String	dateToString_Param1 = "date";
	    public static String	dateToString_Param2 = "format";
	    public static String	dateToString_metaParam2 = "DATE_FORMAT";
	    // Formats in the default locale and time zone. A null date returns null, while a null or
	    // invalid pattern is rethrown as IllegalArgumentException.
	    public static String	dateToString( Date date, String format				) {
		if ( date == null )
		    return null;
		try {
		    SimpleDateFormat	fout = new SimpleDateFormat(format);				// FORMAT SORTIE
		    return fout.format(date);
		}
		catch ( Exception e ) {
		    throw new IllegalArgumentException("DATE: '"+date+"' FOUT: '"+format+"' : "+e.toString());
		}
	    }

	    public static String	dateToStringLocale_Param1 = "date";
	    public static String	dateToStringLocale_Param2 = "format";
	    public static String	dateToStringLocale_Param3 = "locale";
	    public static String	dateToStringLocale_metaParam2 = "DATE_FORMAT";
	    // Same as dateToString, but text fields follow the locale tag, and a null locale is
	    // rethrown as IllegalArgumentException.
	    public static String	dateToStringLocale( Date date, String format		, String locale) {
		if ( date == null )
		    return null;
		try {
		    SimpleDateFormat	fout = new SimpleDateFormat(format, new Locale(locale));				// FORMAT SORTIE
		    return fout.format(date);
		}
		catch ( Exception e ) {
		    throw new IllegalArgumentException("DATE: '"+date+"' FOUT: '"+format+"' locale: '"+locale+"' : "+e.toString());
		}
	    }

	    public static String    dateToStringLocaleTimeZone_Param1 = "date";
	    public static String    dateToStringLocaleTimeZone_Param2 = "format";
	    public static String    dateToStringLocaleTimeZone_Param3 = "locale";
	    public static String    dateToStringLocaleTimeZone_Param4 = "timezone";
	    public static String    dateToStringLocaleTimeZone_metaParam2 = "DATE_FORMAT";
	    // Formats under the locale and, when timezone is non-empty, in that zone; a null or empty
	    // timezone keeps the default zone. TimeZone.getTimeZone falls back to GMT for an id it
	    // does not recognize, so a misspelled zone yields GMT output instead of an error.
	    public static String    dateToStringLocaleTimeZone(Date date, String format, String locale, String timezone) {
	        if ( date == null )
                    return null;
                try {
                    SimpleDateFormat    fout = new SimpleDateFormat(format, new Locale(locale));                // FORMAT SORTIE
                    if ( !StringUtility.isEmpty(timezone) )
                        fout.setTimeZone(TimeZone.getTimeZone(timezone));
                    return fout.format(date);
                }
                catch ( Exception e ) {
                    throw new IllegalArgumentException("DATE: '"+date+"' FOUT: '"+format+"' locale: '"+locale+"' timezone: '"+timezone+"' : "+e.toString());
                }
            }

	    public static String	convertDateLocaleTimeZone_Param1 = "date";
	    public static String	convertDateLocaleTimeZone_Param2 = "formatIn";
	    public static String	convertDateLocaleTimeZone_Param3 = "formatOut";
	    public static String	convertDateLocaleTimeZone_Param4 = "locale";
	    public static String	convertDateLocaleTimeZone_Param5 = "timezone";
	    public static String	convertDateLocaleTimeZone_metaParam2 = "DATE_FORMAT";
	    public static String	convertDateLocaleTimeZone_metaParam3 = "DATE_FORMAT";
	    // Unlike the other parsers, this one neither treats empty input specially nor truncates.
	    // It parses with formatIn in the default locale and zone, so an empty string fails parsing
	    // and is rethrown as IllegalArgumentException; only the output uses the locale and
	    // optional timezone.
	    public static String	convertDateLocaleTimeZone( String date	, String formatIn	, String formatOut	, String locale		, String timezone		) {
		if ( date == null )
		    return null;
		try {
		    // date correspondant a la chaine formattee en entree
		    SimpleDateFormat    fin = new SimpleDateFormat(formatIn);					// FORMAT ENTREE
		    Date d = fin.parse(date);
		    // The zone is set only after parsing, so it changes only how the instant is written:
		    // an input read as 10:00 under a UTC+1 default zone prints as 09:00 with timezone UTC.
		    SimpleDateFormat    fout = new SimpleDateFormat(formatOut, new Locale(locale));				// FORMAT SORTIE
		    if ( !StringUtility.isEmpty(timezone) )
		        fout.setTimeZone(TimeZone.getTimeZone(timezone));

		    return fout.format(d);
		}
		catch ( Exception e ) {
		    throw new IllegalArgumentException("DATE: '"+date+"' FIN: '"+formatIn+"' FOUT: '"+formatOut+"' locale: '"+locale+"' timezone: '"+timezone+"' : "+e.toString());
		}
	    }

	    public static long		currentTimeMillis() {
		// conversion de System.currentTimeMillis
		return System.currentTimeMillis();
	    }

	    public static Date		getCurrentDate() {
		// conversion de Date::new
		return new Date();
	    }

	    public static String	calendarToDate_Param1 = "calendar";
	    // Returns the calendar's instant, which does not depend on the calendar's time zone.
	    public static Date		calendarToDate( Calendar cal				) {
		if ( cal == null )
		    return null;
		// conversion de Calendar.getTime
		return cal.getTime();
	    }

	    public static String	dateToCalendar_Param1 = "date";
	    // Calendar.getInstance uses the default zone and locale, so field values read from the
	    // result reflect that zone.
	    public static Calendar	dateToCalendar( Date date			) {
		if ( date == null )
		    return null;
		// conversion d'un objet Date en objet Calendar
		Calendar cal = Calendar.getInstance();																												// creer un nouveau calendar
		cal.setTime(date);																																		// l'initialiser a la date passee en parametre
		return cal;
	    }

	    public static String	addDate_Param1 = "date";
	    public static String	addDate_Param2 = "field";
	    public static String	addDate_Param3 = "amount";
	    // Maps the field name, ignoring case, to a Calendar constant and adds amount to it; a
	    // negative amount subtracts. Calendar.add carries overflow into larger fields and clamps
	    // the day: adding 1 MONTH to the 31st of January gives the last day of February.
	    public static Date		addDate( Date date, String what, int amount		) {
		// incrementer une date
		Calendar cal = Calendar.getInstance();																												// creer un nouveau calendar
		cal.setTime(date);																																		// l'initialiser a la date passee en parametre
		// The value -1 marks an unrecognized name. For such a name, the date comes back unchanged
		// as a new Date object.
		int field = -1;																																			// recherche du code de l'attribut a modifier
		if ( "DAY_OF_MONTH".equalsIgnoreCase(what) )
		    field = Calendar.DAY_OF_MONTH;
		else if ( "DAY_OF_WEEK".equalsIgnoreCase(what) )
		    field = Calendar.DAY_OF_WEEK;
		else if ( "DAY_OF_WEEK_IN_MONTH".equalsIgnoreCase(what) )
		    field = Calendar.DAY_OF_WEEK_IN_MONTH;
		else if ( "DAY_OF_YEAR".equalsIgnoreCase(what) )
		    field = Calendar.DAY_OF_YEAR;
		else if ( "HOUR".equalsIgnoreCase(what) )
		    field = Calendar.HOUR;
		else if ( "HOUR_OF_DAY".equalsIgnoreCase(what) )
		    field = Calendar.HOUR_OF_DAY;
		else if ( "MILLISECOND".equalsIgnoreCase(what) )
		    field = Calendar.MILLISECOND;
		else if ( "MINUTE".equalsIgnoreCase(what) )
		    field = Calendar.MINUTE;
		else if ( "MONTH".equalsIgnoreCase(what) )
		    field = Calendar.MONTH;
		else if ( "SECOND".equalsIgnoreCase(what) )
		    field = Calendar.SECOND;
		else if ( "WEEK_OF_MONTH".equalsIgnoreCase(what) )
		    field = Calendar.WEEK_OF_MONTH;
		else if ( "WEEK_OF_YEAR".equalsIgnoreCase(what) )
		    field = Calendar.WEEK_OF_YEAR;
		else if ( "YEAR".equalsIgnoreCase(what) )
		    field = Calendar.YEAR;
		// HOUR and HOUR_OF_DAY both shift by whole hours here, because Calendar.add treats them
		// alike.
		if ( field != -1 )
		    cal.add(field, amount);																																		// incrementer la valeur du champ avec la valeur passee en argument
		return cal.getTime();																																	// renvoyer la nouvelle date
	    }

	    public static String	stringToCalendar_Param1 = "date";
	    public static String	stringToCalendar_Param2 = "format";
	    public static String	stringToCalendar_metaParam2 = "DATE_FORMAT";
	    // Parses with the same null, empty and truncation rules as stringToDate, then wraps the
	    // Date through dateToCalendar.
	    public static Calendar	stringToCalendar( String date, String format				) {
		if ( date == null )
		    return null;
		if ( date.length() == 0 )
		    return null;
		try {
		    // date correspondant a la chaine formattee en entree
		    SimpleDateFormat	fin = new SimpleDateFormat(format);					// FORMAT ENTREE

		    // tronquer la chaine si elle est trop longue
		    if ( date.length() > format.length() && isTruncableFormat( format ) )
			date = date.substring(0, format.length());
			return dateToCalendar(fin.parse(date));
		}
		catch ( Exception e ) {
		    throw new IllegalArgumentException("DATE: '"+date+"' FIN: '"+format+"' : "+e.toString());
		}
	    }

	    public static String	dateToAxisCalendar_Param1 = "date";
	    // Moves the instant forward by the default zone's raw and daylight offsets, so the
	    // calendar's UTC instant carries the local wall-clock reading. Example: 10:00 local in a
	    // UTC+1 zone without daylight time is 09:00 UTC, and adding 3600000 ms makes the UTC
	    // instant 10:00. axisCalendarToDate subtracts the offsets to undo this.
	    public static Calendar	dateToAxisCalendar( Date date						) {
		// conversion d'un objet Date en objet Calendar et application de l'offset du timezone
		if ( date == null )
		    return null;
		Calendar cal = Calendar.getInstance();																												// creer un nouveau calendar
		cal.setTime(date);																																		// l'initialiser a la date passee en parametre
		// Both offsets are read for the original instant, before the calendar is moved.
		long    tz = cal.getTimeInMillis()+(cal.get(Calendar.ZONE_OFFSET)+cal.get(Calendar.DST_OFFSET));						// calcul force du timezone du calendar sur le systeme...
		cal.setTimeInMillis(tz);
		return cal;
	    }

	    public static String	stringToAxisCalendar_Param1 = "date";
	    public static String	stringToAxisCalendar_Param2 = "format";
	    public static String	stringToAxisCalendar_metaParam2 = "DATE_FORMAT";
	    // Uses the same null, empty and truncation handling as stringToCalendar, then applies the
	    // offset shift of dateToAxisCalendar to the parsed Date.
	    public static Calendar	stringToAxisCalendar( String date, String format			) {
		if ( date == null )
		    return null;
		if ( date.length() == 0 )
		    return null;
		try {
		    // date correspondant a la chaine formattee en entree
		    SimpleDateFormat	fin = new SimpleDateFormat(format);					// FORMAT ENTREE

		    // tronquer la chaine si elle est trop longue
		    if ( date.length() > format.length() && isTruncableFormat( format ) )
			date = date.substring(0, format.length());
			return dateToAxisCalendar(fin.parse(date));
		}
		catch ( Exception e ) {
		    throw new IllegalArgumentException("DATE: '"+date+"' FIN: '"+format+"' : "+e.toString());
		}
	    }

	    public static String	axisCalendarToDate_Param1 = "calendar";
	    public static Date		axisCalendarToDate( Calendar cal				) {
		// calcul du timezone du calendar sur le systeme...
		if ( cal == null )
		    return null;
		// Undoes dateToAxisCalendar using the offsets this calendar holds at its current instant:
		// a calendar at 10:00 UTC in a UTC+1 zone yields 09:00 UTC.
		long    axisTime = cal.getTimeInMillis()-cal.get(Calendar.ZONE_OFFSET)-cal.get(Calendar.DST_OFFSET);
		return new Date(axisTime);
	    }

	    public static String    timestampToString_Param1 = "timestamp";
	    public static String    timestampToString_Param2 = "format";
	    public static String	timestampToString_metaParam2 = "DATE_FORMAT";
	    // The timestamp counts milliseconds since the epoch, and the output uses the default
	    // locale and zone; a bad pattern is rethrown as IllegalArgumentException.
	    public static String    timestampToString(long timestamp, String format									) {
		try {
                    SimpleDateFormat        fout = new SimpleDateFormat(format);				// FORMAT SORTIE
                    return fout.format(new Date(timestamp));
                }
                catch ( Exception e ) {
                    throw new IllegalArgumentException("TImestamp: '"+timestamp+"' FOUT: '"+format+"' : "+e.toString());
                }
            }

	    public static String    timestampToDate_Param1 = "timestamp";
	    public static Date      timestampToDate(long timestamp                      ) {
		return new Date(timestamp);
	    }

	    public static String    dateToTimestamp_Param1 = "date";
	    // A null date maps to 0L, which is the same value as the epoch itself.
	    public static long      dateToTimestamp( Date date				) {
		if ( date == null )
		    return 0L;

		return date.getTime();
	    }

	    public static String    periodToDuration_Param1 = "period";
	    public static long      periodToDuration(String period				) {
		return DateUtil.parsePeriod(period);
	    }

	    public static String    durationToPeriod_Param1 = "duration";
	    public static String    durationToPeriod(long duration				) {
		return DateUtil.getPeriod(duration,true);
	    }

	    public static String    timestampToISOTime_Param1 = "time";
	    // Configures the converter with three option strings before converting, then casts the
	    // result to String.
	    public static String    timestampToISOTime(long time				) {
		ISOTime isoTime = new ISOTime();
		isoTime.setFormat("format=CALENDAR_DATE_AND_TIME_UTC");						// date homogene UTC
		isoTime.setFormat("format=NO_MILLIS");												// desactiver les millisecondes
		isoTime.setFormat("extended=true");												// activer le format extended
		return (String) isoTime.convert(new Date(time));
	    }

	    public static String    ISOTimeToTimestamp_Param1 = "isotime";
	    // Any exception from the conversion, including a failed cast of its result to Date, is
	    // rethrown as IllegalArgumentException carrying the input text.
	    public static long      ISOTimeToTimestamp( String ISOTime1				) {
		try {
		    ISOTime            conv = new ISOTime();
		    return ((Date)conv.convert(ISOTime1)).getTime();
		}
		catch ( Exception e ) {
		    throw new IllegalArgumentException("ISO time: '"+ISOTime1+"' : "+e.toString());
		}
	    }

	    public static String	getMaximumDayOfMonth_Param1 = "date";
	    // Returns the length of the date's month as text, using the default zone; for example,
	    // "29" for February of a leap year.
	    public static String	getMaximumDayOfMonth( Date date				) {
		Calendar	cal = Calendar.getInstance();
		cal.setTime(date);
		return ""+cal.getActualMaximum(Calendar.DAY_OF_MONTH);
	    }

	    public static String	intervalToNow_Param1 = "start_date";
	    public static String	intervalToNow_Param2 = "date_format";
	    public static String	intervalToNow_Param3 = "output_type";
	    public static String	intervalToNow_metaParam2 = "DATE_FORMAT";
	    public static String	intervalToNow_metaParam3 = "INTERVAL_TYPE";
	    // Passes null as the end, which interval replaces with the current time, so the end format
	    // is never consulted.
	    public static long intervalToNow( String date, String formatIn, String what ) {
		return interval( date, null, formatIn, null, what );
	    }

	    public static String	interval_Param1 = "start_date";
	    public static String	interval_Param2 = "end_date";
	    public static String	interval_Param3 = "start_date_format";
	    public static String	interval_Param4 = "end_date_format";
	    public static String	interval_Param5 = "output_type";
	    public static String	interval_metaParam3 = "DATE_FORMAT";
	    public static String	interval_metaParam4 = "DATE_FORMAT";
	    public static String	interval_metaParam5 = "INTERVAL_TYPE";
	    // Parses each bound with its own pattern and uses the current time for a null or empty
	    // bound. It then keeps only each bound's calendar day in the default zone and counts whole
	    // years, months or days between them with ChronoUnit. Example: from the 31st of January to
	    // the 1st of March in a leap year, MONTHS gives 1 and DAYS gives 30; the result is
	    // negative when end precedes begin.
	    public static long interval( String begin, String end, String formatBegin, String formatEnd, String what ) {
		try {
		    Date dateBegin;

		    // When begin is null or empty, formatBegin is not read, so it may be null.
		    if ( StringUtility.isEmpty(begin) )
			dateBegin = new Date();
		    else {
			// tronquer la chaine si elle est trop longue
			if ( begin.length() > formatBegin.length() && isTruncableFormat( formatBegin ) )
			    begin = begin.substring(0, formatBegin.length());
			dateBegin = new SimpleDateFormat(formatBegin).parse(begin);
		    }

		    Date dateEnd;

		    // When end is null or empty, formatEnd is not read, which lets intervalToNow pass null
		    // for it.
		    if ( StringUtility.isEmpty(end) )
			dateEnd = new Date();
		    else {
			// tronquer la chaine si elle est trop longue
			if ( end.length() > formatEnd.length() && isTruncableFormat( formatEnd ) )
			    end = end.substring(0, formatEnd.length());
			dateEnd = new SimpleDateFormat(formatEnd).parse(end);
		    }

		    Calendar	cal = Calendar.getInstance();

		    cal.setTime(dateBegin);

		    // Calendar months run from 0 to 11 while LocalDate expects 1 to 12, hence the +1.
		    // Dropping the time of day means that 23:59 on one day to 00:01 on the next counts as
		    // 1 DAY.
		    LocalDate	d0 = LocalDate.of(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH));

		    cal.setTime(dateEnd);

		    LocalDate	d1 = LocalDate.of(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH));

		    // The type name must match exactly, including case. A null type makes the string
		    // switch throw NullPointerException, which is rethrown below as
		    // IllegalArgumentException, as an unknown type is.
		    switch ( what ) {
			case "YEARS":
			    return ChronoUnit.YEARS.between(d0, d1);
			case "MONTHS":
			    return ChronoUnit.MONTHS.between(d0, d1);
			case "DAYS":
			    return ChronoUnit.DAYS.between(d0, d1);
		    }
		    throw new Exception(what+" : Unknown type");
		}
		catch ( Exception e ) {
		    throw new IllegalArgumentException("BEGIN: '"+begin+"' FORMATBEGIN: '"+formatBegin+"' END: '"+end+"' FORMATEND: '"+formatEnd+"' WHAT: '"+what+"' : "+e.toString());
		}
	    }
	    // Reads -o as the method name and -p1 to -p5 as its arguments, each flag taking the
	    // following argument. A flag in the last position is ignored, and a repeated flag keeps
	    // its last value. Command names match ignoring case, and an unknown or missing command
	    // prints nothing.
	    public static void main(String [] args) throws Exception {
		String cmd = null;
		String p1 = null;
		String p2 = null;
		String p3 = null;
		String p4 = null;
		String p5 = null;

		for ( int i = 0; i < args.length; i++ )
		    if ( "-o".equals(args[i]) && i < args.length-1 ) {
			// Consumes the value so that the loop does not examine it as a flag.
			i++;
		        cmd = args[i];
		    }
		    else if ( "-p1".equals(args[i]) && i < args.length-1 ) {
			i++;
		        p1 = args[i];
		    }
		    else if ( "-p2".equals(args[i]) && i < args.length-1 ) {
			i++;
		        p2 = args[i];
		    }
		    else if ( "-p3".equals(args[i]) && i < args.length-1 ) {
			i++;
		        p3 = args[i];
		    }
		    else if ( "-p4".equals(args[i]) && i < args.length-1 ) {
			i++;
		        p4 = args[i];
		    }
		    else if ( "-p5".equals(args[i]) && i < args.length-1 ) {
			i++;
		        p5 = args[i];
		    }

		if ( "currentDate".equalsIgnoreCase(cmd) ) {
		    System.out.println(DateMapplet.currentDate(p1));
		    return;
		}

		if ( "currentDateLocale".equalsIgnoreCase(cmd) ) {
		    System.out.println(DateMapplet.currentDateLocale(p1, p2));
		    return;
		}

		if ( "convertDate".equalsIgnoreCase(cmd) ) {
		    // Any parameter not given on the command line stays null; for date methods a null date
		    // returns null, and println prints it as "null".
		    System.out.println(DateMapplet.convertDate(p1, p2, p3));
		    return;
		}

		if ( "convertDateLocale".equalsIgnoreCase(cmd) ) {
		    System.out.println(DateMapplet.convertDateLocale(p1, p2, p3, p4, p5));
		    return;
		}

		if ( "stringToDate".equalsIgnoreCase(cmd) ) {
		    System.out.println(DateMapplet.stringToDate(p1, p2));
		    return;
		}

		if ( "stringToDateLocale".equalsIgnoreCase(cmd) ) {
		    System.out.println(DateMapplet.stringToDateLocale(p1, p2, p3));
		    return;
		}

		if ( "currentTimeMillis".equalsIgnoreCase(cmd) ) {
		    System.out.println(DateMapplet.currentTimeMillis());
		    return;
		}

		if ( "getCurrentDate".equalsIgnoreCase(cmd) ) {
		    // Prints the current instant through Date.toString, in the default zone.
		    System.out.println(DateMapplet.getCurrentDate());
		    return;
		}

		if ( "stringToCalendar".equalsIgnoreCase(cmd) ) {
		    // Calendar.toString prints the calendar's internal fields, not a formatted date.
		    System.out.println(DateMapplet.stringToCalendar(p1, p2));
		    return;
		}

		if ( "stringToAxisCalendar".equalsIgnoreCase(cmd) ) {
		    System.out.println(DateMapplet.stringToAxisCalendar(p1, p2));
		    return;
		}

		if ( "periodToDuration".equalsIgnoreCase(cmd) ) {
		    System.out.println(DateMapplet.periodToDuration(p1));
		    return;
		}

		if ( "ISOTimeToTimestamp".equalsIgnoreCase(cmd) ) {
		    System.out.println(DateMapplet.ISOTimeToTimestamp(p1));
		    return;
		}

		if ( "dateToStringLocaleTimeZone".equalsIgnoreCase(cmd) ) {
			// Formats the current time, with p1, p2 and p3 used as the format, the locale and the
			// time zone.
			Date date = new Date();
		    System.out.println(DateMapplet.dateToStringLocaleTimeZone(date,p1,p2,p3));
		    return;
		}

		if ( "convertDateLocaleTimeZone".equalsIgnoreCase(cmd) ) {
		    // Here p4 is the output locale and p5 the optional time zone; the input is parsed in
		    // the default locale.
		    System.out.println(DateMapplet.convertDateLocaleTimeZone(p1,p2,p3,p4,p5));
		    return;
		}
	    }
}
