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

    @Test
    public void readsOffsetsWeekDatesAndFractionsAsIso8601Means() {
        assertEquals(1797163506000L, ((Date) new ISOTime().convert("2026-12-13T14:05:06+02:00")).getTime());
        assertEquals(1796774400000L, ((Date) new ISOTime().convert("2026-W50-3")).getTime());
        assertEquals(1797170706500L, ((Date) new ISOTime().convert("2026-12-13T14:05:06.5Z")).getTime());
    }
}
