package zenvizo.port.mss;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Test;

import zenvizo.port.PortRun;

/**
 * The MSS nomenclature files read from the class path (/mss/fichierTab, ';' lines after the
 * <codeSystem> header, each in its charset): R38 SCD01 and G08 8 are found; a code missing from
 * R38 gives null.
 */
public class TabFilesTest {
	static final String[] SETS = { "G07", "G08", "R11", "R37", "R38", "G15", "Profil_VIHF" };

	@Test
	public void nomenclatureLookups() throws Exception {
		File dir = new File(new File(TabFilesTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "mss/fichierTab");
		dir.mkdirs();
		try {
			for (String s : SETS)
				write(dir, s, "");
			write(dir, "R38", "1.2.250.1.71.4.2.5;SCD01;Centre hosp.;Centre hospitalier\n");
			write(dir, "G08", "1.2.250.1.71.1.2.7;8;Kine;Masseur-kinésithérapeute\n");
			String ok = PortRun.run("zenvizo.port.mss.TabFiles");
			assertTrue(ok, ok.contains("R38 Centre hospitalier"));
			assertTrue(ok, ok.contains("G08 1.2.250.1.71.1.2.7"));
			assertTrue(ok, ok.contains("G08 Masseur-kinésithérapeute"));

			write(dir, "R38", "1.2.250.1.71.4.2.5;SCD02;Clinique;Clinique\n");
			String ko = PortRun.run("zenvizo.port.mss.TabFiles");
			assertTrue(ko, ko.contains("R38 null"));
		} finally {
			for (String s : SETS)
				new File(dir, "RNR_" + s + ".tab").delete();
		}
	}

	static void write(File dir, String set, String lines) throws Exception {
		String cs = "R37".equals(set) ? "UTF-8" : "ISO-8859-1";
		Files.write(new File(dir, "RNR_" + set + ".tab").toPath(), ("Nomenclature " + set + "\n<codeSystem>;<code>;<court>;<long>\n" + lines).getBytes(Charset.forName(cs)));
	}
}
