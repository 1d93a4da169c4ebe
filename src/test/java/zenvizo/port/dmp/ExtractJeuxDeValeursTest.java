package zenvizo.port.dmp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import zenvizo.port.PortRun;

/** The value-set extraction: a CSV of value sets becomes one SVS XML file per value set. */
public class ExtractJeuxDeValeursTest {
	@Test
	public void csvToValueSetFiles() throws Exception {
		File csv = PortRun.write("jdv.csv", "# comment\n"
				+ "1.2.250.1.213.1.1.5.1;JB_legalRepresentative;FTH;Père;RoleCode;2.16.840.1.113883.5.111\n"
				+ "1.2.250.1.213.1.1.5.1;JB_legalRepresentative;RESPRN;Tuteur\n"
				+ "1.2.250.1.213.1.1.4.6;typeCode;11488-4;Note de consultation;LOINC;2.16.840.1.113883.6.1\n"
				+ "1.2.250.1.213.1.1.4.6;typeCode;11490-0;;LOINC;2.16.840.1.113883.6.1\n");
		File out = new File(PortRun.base(), "jdv");
		out.mkdirs();
		PortRun.run("zenvizo.port.dmp.ExtractJeuxDeValeurs", csv.getPath(), out.getPath());
		String legal = PortRun.read(new File(out, "JB_legalRepresentative.xml"));
		assertTrue(legal.contains("<ValueSet id=\"1.2.250.1.213.1.1.5.1\" displayName=\"JB_legalRepresentative\""));
		assertTrue(legal.contains("<Concept code=\"FTH\" displayName=\"Père\" codeSystem=\"2.16.840.1.113883.5.111\""));
		// the line short of fields is left out
		assertFalse(legal.contains("RESPRN"));
		assertTrue(PortRun.read(new File(out, "typeCode.xml")).contains("code=\"11488-4\""));
		// an empty display name stays empty, the fields after it keep their places
		assertTrue(PortRun.read(new File(out, "typeCode.xml")).contains("<Concept code=\"11490-0\" displayName=\"\" codeSystem=\"2.16.840.1.113883.6.1\""));
	}
}
