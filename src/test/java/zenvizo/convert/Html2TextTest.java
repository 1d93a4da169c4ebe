package zenvizo.convert;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Html2TextTest {

    @Test
    public void keepsTheTextAndTheListItems() throws Exception {
        Html2Text p = new Html2Text();
        p.parse("<html><body><h1>Title</h1><p>Hello &amp; <b>bye</b></p><ul><li>one</li></ul></body></html>");
        String t = p.getText();
        assertTrue(t, t.contains("Title"));
        assertTrue(t, t.contains("Hello & bye"));
        assertTrue(t, t.contains("* one"));
        assertTrue(t, !t.contains("<b>"));
    }
}
