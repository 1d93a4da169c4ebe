package zenvizo.convert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import zenvizo.data.NDList;
import zenvizo.server.deploy.EjbJar;
import zenvizo.server.deploy.Session;

public class XMLJavaTest {

    private static final String EJB_JAR = "<?xml version=\"1.0\"?><ejb-jar><enterprise-beans><session>"
        + "<ejb-name>OrderBean</ejb-name><session-type>Stateless</session-type>"
        + "<env-entry><env-entry-name>maxItems</env-entry-name><env-entry-value>12</env-entry-value></env-entry>"
        + "</session></enterprise-beans></ejb-jar>";

    @Test
    public void readsADescriptorIntoBeansAndWritesItBack() throws Exception {
        XMLJava conv = new XMLJava();
        conv.setFormat("package.1=zenvizo.server.deploy");
        EjbJar jar = (EjbJar) conv.convert(EJB_JAR.getBytes("UTF-8"));
        Session s = jar.getEnterpriseBeans().getSession()[0];
        assertEquals("OrderBean", s.getEjbName());
        assertEquals("12", s.getEnvEntry()[0].getEnvEntryValue());
        String xml = (String) new JavaXML().convert(jar);
        assertTrue(xml, xml.contains("<ejbName>OrderBean</ejbName>"));
        try {
            conv.convert(EJB_JAR.replace("</ejb-jar>", "</ejb-jar").getBytes("UTF-8"));
            throw new AssertionError("unclosed document accepted");
        } catch (IllegalArgumentException x) {
            assertTrue(x.getMessage(), x.getMessage().contains("SAXParseException"));
        }
    }

    @Test
    public void readsBase64ContentAsTheBytesItEncodes() {
        String xml = "<r><data content-type=\"base64\">/wA=</data></r>";
        byte[] bytes = {(byte) 0xff, 0};
        assertArrayEquals(bytes, (byte[]) ((NDList) new XMLJava().convert(xml, null)).getValue(0, "data"));
        assertArrayEquals(bytes, (byte[]) ((NDList) new XMLJavaInternal().convert(xml, null)).getValue(0, "data"));
    }

    @Test
    public void writesAPrimitiveArrayUnderItsComponentName() {
        String xml = (String) new JavaXML().convert(new int[] {1, 2});
        assertTrue(xml, xml.contains("<int>") && xml.contains("<int>2</int>"));
    }

    @Test
    public void writesACharacterBeyondTheBasicPlaneAsOneReference() {
        String xml = (String) new JavaXML().convert(new String[] {"ok \uD83D\uDE00"});
        assertTrue(xml, xml.contains("ok &#128512;<"));
    }
}
