package zenvizo.port.dmp;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import zenvizo.port.PortRun;

/**
 * The value sets read from the class path (/dmp/jeuxDeValeurs): the legal representative code
 * RESPRN is found with its code system; without it the main refuses the code.
 */
public class ValuesSetTest {
	@Test
	public void legalRepresentativeCode() throws Exception {
		File dir = new File(new File(ValuesSetTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "dmp/jeuxDeValeurs");
		dir.mkdirs();
		Field f = ValuesSet.class.getDeclaredField("setNames");
		f.setAccessible(true);
		String[] names = (String[]) f.get(null);
		try {
			for (String n : names)
				write(new File(dir, n), n.startsWith("JB_legalRepresentative")
						? "<Concept code=\"RESPRN\" displayName=\"Responsable légal\" codeSystem=\"2.16.840.1.113883.5.111\"/>" : "");
			String ok = PortRun.run("zenvizo.port.dmp.ValuesSet");
			assertTrue(ok, ok.contains("Code RESPRN dispName Responsable légal codeSys 2.16.840.1.113883.5.111"));

			write(new File(dir, "JB_legalRepresentative.xml"), "<Concept code=\"FTH\" displayName=\"Père\"/>");
			String ko = PortRun.run("zenvizo.port.dmp.ValuesSet");
			assertTrue(ko, ko.contains("IllegalArgumentException: Bad relationship role code RESPRN"));
		} finally {
			for (String n : names)
				new File(dir, n).delete();
		}
	}

	static void write(File f, String concepts) throws Exception {
		Files.write(f.toPath(), ("<RetrieveValueSetResponse><ValueSet><ConceptList>" + concepts
				+ "</ConceptList></ValueSet></RetrieveValueSetResponse>").getBytes(StandardCharsets.UTF_8));
	}
}
