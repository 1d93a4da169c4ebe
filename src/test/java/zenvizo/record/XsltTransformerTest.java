package zenvizo.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import zenvizo.record.cci.DomMappedRecord;
import zenvizo.transform.TransformerDefinition;

public class XsltTransformerTest {

    private static final String XSL = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
        + "<xsl:template match=\"/order\"><invoice ref=\"{@id}\"><xsl:for-each select=\"line\">"
        + "<item><xsl:value-of select=\".\"/></item></xsl:for-each></invoice></xsl:template></xsl:stylesheet>";

    @Test
    public void transformsARecordWithItsStylesheet() throws Exception {
        DomMappedRecord src = DelegateRec.createMappedRecord();
        src.createMetaData();
        src.parse("<order id=\"42\"><line>pen</line><line>book</line></order>");
        TransformerDefinition def = new TransformerDefinition();
        def.setConfiguration(XSL);
        XsltTransformer t = new XsltTransformer();
        t.configure(def);
        DomRecordImpl out = (DomRecordImpl) t.transform(src, null);
        String xml = (String) out.toXml();
        assertTrue(xml, xml.contains("<invoice ref=\"42\">") && xml.contains("<item>book</item>"));
        def.setConfiguration("<xsl:stylesheet");
        try {
            new XsltTransformer().configure(def);
            throw new AssertionError("broken stylesheet accepted");
        } catch (IllegalArgumentException x) {
            assertEquals("Bad stylesheet!", x.getMessage());
        }
    }
}
