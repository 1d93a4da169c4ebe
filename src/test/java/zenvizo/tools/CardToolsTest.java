package zenvizo.tools;

import static zenvizo.tools.SqlToolsTest.has;

import java.io.File;

import org.junit.Test;

/** The health-card tools through ToolLauncher: a card image made here, the reader a stand-in script (a device). */
public class CardToolsTest {
	static final String CARD = "<vitale><listeBenef><element><ident><nomUsuel>DUPONT</nomUsuel><prenomUsuel>JEAN</prenomUsuel>"
			+ "<naissance><dateEnCarte>800101</dateEnCarte></naissance><nir>1800175123456 12</nir></ident><amo><qualBenef>0</qualBenef></amo></element>"
			+ "<element><ident><nomUsuel>DUPONT</nomUsuel><prenomUsuel>LEA</prenomUsuel><naissance><dateEnCarte>100505</dateEnCarte></naissance>"
			+ "</ident><amo><qualBenef>6</qualBenef></amo></element></listeBenef></vitale>";

	@Test
	public void checkInscComputesTheInscOfEachBeneficiary() throws Exception {
		Launch.write("vit/carte1.xml", CARD);
		String out = Launch.run("zenvizo.tools.CheckInsc", "-vitale", "vit");
		has(out, "[ CARTE1 Bénéficiaire 1 ] : 40054809692180186848 30");
		has(out, "[ CARTE1 Bénéficiaire 2 ] : IMPOSSIBLE (pas de nirCertifie pour ayant-droit)");
		has(Launch.run("zenvizo.tools.CheckInsc", "-p", "JEAN"), "INS-C: bad birth date 'null'");
	}

	@Test
	public void scReaderClientReadsTheCardThroughTheReaderExec() throws Exception {
		File reader = Launch.write("reader.sh", "#!/bin/sh\n[ \"$1\" = -vitale ] && printf '<?xml version=\"1.0\"?>%s' '" + CARD + "'\n");
		reader.setExecutable(true);
		has(Launch.run("zenvizo.tools.SCReaderClient", "-exec", reader.getPath(), "-insc"), "<insc>4005480969218018684830</insc>");
		has(Launch.run("zenvizo.tools.SCReaderClient", "-exec", reader.getPath() + ".none", "-insc"), "reader exec not found");
	}
}
