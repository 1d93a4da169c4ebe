package zenvizo.install;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PrethTest {

    @Test
    public void describesTheServerForAnAddress() throws Exception {
        String d = Preth.preth("127.0.0.1", false);
        assertTrue(d, d.contains("Inet address: 127.0.0.1"));
        assertTrue(d, d.contains("Java: " + System.getProperty("java.version")));
    }
}
