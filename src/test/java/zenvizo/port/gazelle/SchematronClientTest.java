package zenvizo.port.gazelle;

import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.xml.ws.Endpoint;

import net.ihe.gazelle.sch.validator.ws.SchematronValidatorStandIn;

import org.junit.Test;

import zenvizo.port.PortRun;

/** The schematron validation client against the validator stand-in: a passing, a failing, an unknown validator. */
public class SchematronClientTest {
	@Test
	public void validatesThroughTheService() throws Exception {
		File dir = new File(PortRun.base(), "validators");
		dir.mkdirs();
		PortRun.write("validators/cda-title.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
				+ " xmlns:svrl=\"http://purl.oclc.org/dsdl/svrl\" xmlns:cda=\"urn:hl7-org:v3\"><xsl:template match=\"/\"><svrl:schematron-output>"
				+ "<xsl:for-each select=\"//cda:ClinicalDocument[not(cda:title)]\"><svrl:failed-assert location=\"/ClinicalDocument\">"
				+ "<svrl:text>A CDA document has a title</svrl:text></svrl:failed-assert></xsl:for-each></svrl:schematron-output></xsl:template></xsl:stylesheet>");
		File ok = PortRun.write("ok.xml", "<ClinicalDocument xmlns=\"urn:hl7-org:v3\"><title>CR</title></ClinicalDocument>");
		File bad = PortRun.write("bad.xml", "<ClinicalDocument xmlns=\"urn:hl7-org:v3\"><code/></ClinicalDocument>");
		java.net.ServerSocket free = new java.net.ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		Endpoint ep = SchematronValidatorStandIn.publish(port, dir);
		try {
			String url = "http://localhost:" + port + "/SchematronValidator?wsdl";
			String main = "zenvizo.port.gazelle.client.SchematronValidator_SchematronValidatorPort_Client";
			String jar = "cxf-tools-wsdlto-frontend-jaxws";
			String out = PortRun.runWithout(jar, main, "-url", url, "-c", "b64", "-f", ok.getPath(), "-v", "cda-title");
			assertTrue(out, out.contains("result=\"PASSED\""));
			out = PortRun.runWithout(jar, main, "-url", url, "-c", "b64", "-f", bad.getPath(), "-v", "cda-title");
			assertTrue(out, out.contains("result=\"FAILED\" errorCount=\"1\"><error>A CDA document has a title [/ClinicalDocument]"));
			out = PortRun.runWithout(jar, main, "-url", url, "-c", "b64", "-f", ok.getPath(), "-v", "nosuch");
			assertTrue(out, out.contains("SOAPException_Exception: unknown validator 'nosuch'"));
			out = PortRun.runWithout(jar, main, "-url", url, "-c", "file", "-f", bad.getPath(), "-v", "cda-title");
			assertTrue(out, out.contains("validateDocument.result=") && out.contains("result=\"FAILED\" errorCount=\"1\""));
		} finally {
			ep.stop();
		}
	}
}
