package zenvizo.transform.mapplets;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DateMappletTest {

    @Test
    public void convertsADateFromOneFormatToAnother() {
        assertEquals("15/03/2024", DateMapplet.convertDate("20240315", "yyyyMMdd", "dd/MM/yyyy"));
    }
}
