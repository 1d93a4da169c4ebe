package zenvizo.process;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import zenvizo.port.PortRun;

/** DocGenerator, from ToolLauncher: the PDF documentation of a deployed application's process. */
public class DocGeneratorTest {
	@Test
	public void writesTheDocumentationOfTheProcess() throws Exception {
		new File(PortRun.base(), "apps/hello/META-INF").mkdirs();
		PortRun.write("apps/hello/META-INF/process.xml", String.join("\n", ProcessGeneratorTest.PROCESS));
		PortRun.write("apps/hello/META-INF/resources.xml", "<resources><jms><name>JeeFS</name></jms></resources>");
		PortRun.write("apps/hello/META-INF/jeefs.xml", "<jeefs/>");
		PortRun.write("apps/hello/META-INF/zenvizo-ea.xml", "<zenvizo-ea/>");
		PortRun.write("conf/server.xml", "<zenvizo-server><name>z</name></zenvizo-server>");
		PortRun.write("conf/resources.xml", "<resources/>");
		try {
			String out = PortRun.run("zenvizo.process.DocGenerator", "-n", "hello", "-o", "doc");
			File pdf = new File(PortRun.base(), "doc/documentation.pdf");
			assertTrue(out, pdf.length() > 1000 && !out.contains("MissingResource"));
		} finally { // with a server.xml the base's tools that start the server would start it whole
			new File(PortRun.base(), "conf/server.xml").delete();
		}
	}

	@Test
	public void aNameWithoutProcessIsReportedNotDocumented() throws Exception {
		String out = PortRun.run("zenvizo.process.DocGenerator", "-n", "noprocess", "-o", "doc-none");
		assertTrue(out, out.contains("not a process") && !out.contains("Exception"));
	}
}
