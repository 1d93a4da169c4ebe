package zenvizo.transform.mapplets;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DateMappletTest {

    @Test
    public void convertsADateFromOneFormatToAnother() {
        assertEquals("15/03/2024", DateMapplet.convertDate("20240315", "yyyyMMdd", "dd/MM/yyyy"));
    }

    @Test
    public void convertsADateWithOneLetterDayAndMonthWhole() {
        assertEquals("2024-03-15", DateMapplet.convertDate("15/3/2024", "d/M/yyyy", "yyyy-MM-dd"));
        assertEquals("2024-03-15", DateMapplet.convertDate("20240751230", "yyyyDDD", "yyyy-MM-dd"));
    }

    @Test
    public void convertsADateWrittenWithMonthOrDayNames() {
        assertEquals("2026-12-24", DateMapplet.convertDateLocale("24 December 2026", "dd MMMM yyyy", "yyyy-MM-dd", "en", "en"));
        assertEquals("2026-12-24", DateMapplet.convertDateLocale("24 d\u00e9c. 2026", "dd MMM yyyy", "yyyy-MM-dd", "fr", "fr"));
        assertEquals("2026-12-24", DateMapplet.convertDateLocale("Thursday 24/12/2026", "EEEE dd/MM/yyyy", "yyyy-MM-dd", "en", "en"));
    }
}
