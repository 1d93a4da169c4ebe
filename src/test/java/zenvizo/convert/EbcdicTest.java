package zenvizo.convert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EbcdicTest {

    @Test
    public void convertsBothWaysAndRefusesAnUnknownMap() throws Exception {
        byte[] ebcdic = "HELLO 123".getBytes("Cp037");
        Ebcdic e = new Ebcdic("EbcdicIsoFR");
        assertEquals("HELLO 123", e.Ebcdic2Ascii(ebcdic));
        assertArrayEquals(ebcdic, e.Ascii2Ebcdic("HELLO 123"));
        try {
            new Ebcdic("Nope");
            throw new AssertionError("unknown map accepted");
        } catch (IllegalArgumentException x) {
            assertEquals("Nope: not supported", x.getMessage());
        }
    }
}
