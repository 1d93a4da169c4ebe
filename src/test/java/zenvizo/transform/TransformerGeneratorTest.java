package zenvizo.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.Test;

import zenvizo.convert.XMLJava;
import zenvizo.server.deploy.EnvEntry;

public class TransformerGeneratorTest {

    @Test
    public void generatesCompilesAndRunsABeanMapping() throws Exception {
        String xml = "<transformer-definition><key>demo</key><name>envcopy</name>"
            + "<source>in</source><source-type>bean@zenvizo.server.deploy.EnvEntry</source-type>"
            + "<destination>out</destination><destination-type>bean@zenvizo.server.deploy.EnvEntry</destination-type>"
            + "<mapping><name>m1</name><data-mapping>true</data-mapping><src-name>in</src-name><src-xpath>envEntryName</src-xpath>"
            + "<dst-name>out</dst-name><dst-xpath>envEntryValue</dst-xpath></mapping></transformer-definition>";
        TransformerDefinition tdef = new TransformerDefinition();
        XMLJava conv = new XMLJava();
        conv.setFormat("package.1=zenvizo.transform");
        conv.convert(xml.getBytes("UTF-8"), tdef);
        File dir = Files.createTempDirectory("mapper").toFile();
        assertNull(new TransformerGenerator().generate(tdef, dir.getPath(), null));
        URLClassLoader l = new URLClassLoader(new URL[] {dir.toURI().toURL()}, getClass().getClassLoader());
        Transformer t = (Transformer) l.loadClass("usermap.DemoEnvcopy").newInstance();
        EnvEntry in = new EnvEntry(), out = new EnvEntry();
        in.setEnvEntryName("maxItems");
        t.transform(in, out);
        assertEquals("maxItems", out.getEnvEntryValue());
    }

    @Test
    public void generatesACallOfAMethodWithoutParameters() throws Exception {
        String xml = "<transformer-definition><key>demo</key><name>stamp</name>"
            + "<source>in</source><source-type>bean@zenvizo.server.deploy.EnvEntry</source-type>"
            + "<destination>out</destination><destination-type>bean@zenvizo.server.deploy.EnvEntry</destination-type>"
            + "<mapping><name>m1</name><data-mapping>true</data-mapping><method>java.lang.System.lineSeparator()</method>"
            + "<dst-name>out</dst-name><dst-xpath>envEntryValue</dst-xpath></mapping></transformer-definition>";
        TransformerDefinition tdef = new TransformerDefinition();
        XMLJava conv = new XMLJava();
        conv.setFormat("package.1=zenvizo.transform");
        conv.convert(xml.getBytes("UTF-8"), tdef);
        File dir = Files.createTempDirectory("mapper").toFile();
        assertNull(new TransformerGenerator().generate(tdef, dir.getPath(), null));
        URLClassLoader l = new URLClassLoader(new URL[] {dir.toURI().toURL()}, getClass().getClassLoader());
        EnvEntry out = new EnvEntry();
        ((Transformer) l.loadClass("usermap.DemoStamp").newInstance()).transform(new EnvEntry(), out);
        assertEquals(System.lineSeparator(), out.getEnvEntryValue());
    }
}
