package zenvizo.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

public class ISOTimeTest {

    @Test
    public void parsesAnIsoDateTimeAndGivesNullForGarbage() {
        Date d = (Date) new ISOTime().convert("2024-03-15T10:20:30Z");
        assertEquals(1710498030000L, d.getTime());
        assertNull(new ISOTime().convert("not-a-date"));
    }

    @Test
    public void readsOffsetsWeekDatesAndFractionsAsIso8601Means() {
        assertEquals(1797163506000L, ((Date) new ISOTime().convert("2026-12-13T14:05:06+02:00")).getTime());
        assertEquals(1796774400000L, ((Date) new ISOTime().convert("2026-W50-3")).getTime());
        assertEquals(1797170706500L, ((Date) new ISOTime().convert("2026-12-13T14:05:06.5Z")).getTime());
    }

    @Test
    public void readsAndWritesZTimesAsUtcInSummer() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        try {
            assertEquals(1782907200000L, ((Date) new ISOTime().convert("2026-07-01T12:00:00Z")).getTime());
            ISOTime utc = new ISOTime();
            utc.setFormat("format=CALENDAR_DATE_AND_TIME_UTC");
            utc.setExtended(true);
            assertEquals("2026-07-01T12:00:00Z", utc.convert(new Date(1782907200000L)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void readsAndWritesIsoWeeksWhateverTheLocale() {
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault(Locale.Category.FORMAT);
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        Locale.setDefault(Locale.Category.FORMAT, Locale.US);
        try {
            assertEquals(1803855600000L, ((Date) new ISOTime().convert("2027-W09-1")).getTime());
            ISOTime week = new ISOTime();
            week.setFormat("format=CALENDAR_WEEK");
            week.setExtended(true);
            assertEquals("2027-W09-1", week.convert(new Date(1803859200000L)));
        } finally {
            TimeZone.setDefault(zone);
            Locale.setDefault(Locale.Category.FORMAT, locale);
        }
    }

    @Test
    public void writesWeekDatesAsTheyAreRead() {
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault(Locale.Category.FORMAT);
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        Locale.setDefault(Locale.Category.FORMAT, Locale.FRANCE);
        try {
            ISOTime week = new ISOTime();
            week.setFormat("format=CALENDAR_WEEK");
            assertEquals("2026W503", week.convert(new Date(1796774400000L)));
            assertEquals("2025W011", week.convert(new Date(1735516800000L)));
            assertEquals(1735513200000L, ((Date) new ISOTime().convert("2025W011")).getTime());
        } finally {
            TimeZone.setDefault(zone);
            Locale.setDefault(Locale.Category.FORMAT, locale);
        }
    }
    @Test
    public void writesBackThePlainDateReadBehindUtc() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            ISOTime iso = new ISOTime();
            iso.setFormat("format=CALENDAR_DATE");
            assertEquals("20261213", iso.convert(new ISOTime().convert("2026-12-13")));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void writesMillisecondsOnThreeDigits() {
        ISOTime utc = new ISOTime();
        utc.setFormat("format=CALENDAR_DATE_AND_TIME_UTC");
        utc.setExtended(true);
        assertEquals("2026-12-13T12:05:06.005Z", utc.convert(new Date(1797163506005L)));
    }

    @Test
    public void writesTheOrdinalDateAndTime() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            ISOTime ord = new ISOTime();
            ord.setFormat("format=ORDINAL_DATE_AND_TIME");
            ord.setExtended(true);
            assertEquals("2026-347T14:05:06", ord.convert(new Date(1797170706000L)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
