package zenvizo.impl.dmputil;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import zenvizo.port.PortRun;

/** A DMP value set (SVS) becomes CSV rows: one per concept of ValueSet/ConceptList. */
public class DmpValuesCsvTest {
	@Test
	public void valueSetToCsv() throws Exception {
		File xml = PortRun.write("jdv.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<RetrieveValueSetResponse xmlns=\"urn:ihe:iti:svs:2008\"><ValueSet id=\"1.2\"><ConceptList>"
				+ "<Concept code=\"10\" displayName=\"Médecin\" codeSystem=\"1.2.250.1.71.1.2.7\"/>"
				+ "<Concept code=\"SM26\" displayName=\"Qualifié en Médecine Générale\" codeSystem=\"1.2.250.1.71.4.2.5\"/>"
				+ "</ConceptList></ValueSet></RetrieveValueSetResponse>");
		String out = PortRun.run("zenvizo.impl.dmputil.DmpValuesCsv", xml.getPath());
		assertTrue(out, out.contains("\"Code interne\",\"Code DMP\",\"Description\",\"Code systeme\""));
		assertTrue(out, out.contains(",10,\"Médecin\",\"1.2.250.1.71.1.2.7\""));
		assertTrue(out, out.contains(",SM26,\"Qualifié en Médecine Générale\",\"1.2.250.1.71.4.2.5\""));
	}
}
