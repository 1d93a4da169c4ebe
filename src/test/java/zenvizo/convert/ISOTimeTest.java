package zenvizo.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;

public class ISOTimeTest {

    @Test
    public void parsesAnIsoDateTimeAndGivesNullForGarbage() {
        Date d = (Date) new ISOTime().convert("2024-03-15T10:20:30Z");
        assertEquals(1710498030000L, d.getTime());
        assertNull(new ISOTime().convert("not-a-date"));
    }
}
