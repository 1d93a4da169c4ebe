package zenvizo.port.dmp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import zenvizo.port.PortRun;

/** The LOINC biology value set: a '$'-separated list becomes one SVS file, names XML-escaped, comments and blank lines skipped. */
public class ExtractJeuxDeValeursBioTest {
	@Test
	public void loincListToValueSet() throws Exception {
		File csv = PortRun.write("bio.csv", "# LOINC\n2345-7$Glucose Sérum$extra\n\n718-7$Hémoglobine <sang> & dérivés\n2160-0$Créatinine \"sérum\"\n");
		File out = new File(PortRun.base(), "bio");
		out.mkdirs();
		PortRun.run("zenvizo.port.dmp.ExtractJeuxDeValeursBio", csv.getPath(), out.getPath());
		String xml = PortRun.read(new File(out, "CI-SIS_jdv_loincBiologie.xml"));
		assertTrue(xml, xml.contains("<Concept code=\"2345-7\" displayName=\"Glucose Sérum\" codeSystem=\"2.16.840.1.113883.6.1\">"));
		assertTrue(xml, xml.contains("displayName=\"Hémoglobine &lt;sang&gt; &amp; dérivés\""));
		assertTrue(xml, xml.contains("displayName=\"Créatinine &quot;sérum&quot;\""));
		assertFalse(xml, xml.contains("LOINC\""));
		assertTrue(xml, xml.trim().endsWith("</RetrieveValueSetResponse>"));
	}
}
