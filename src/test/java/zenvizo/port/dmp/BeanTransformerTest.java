package zenvizo.port.dmp;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import zenvizo.port.PortRun;

/** A DMP request (XML) becomes the DMP bean: patient names, telecoms by usage, the "SE" relationship; a bad birth date is refused. */
public class BeanTransformerTest {
	@Test
	public void requestToDmpBean() throws Exception {
		String req = "<requeteDmp><patient><ins>277076322082910</ins><nomFamille>MARTIN</nomFamille><nomUsage>DURAND</nomUsage>"
				+ "<prenom>Jeanne</prenom><sexe>F</sexe><dateNaissance>19770807</dateNaissance>"
				+ "<telephone><numero>0140506070</numero><usage>HP</usage></telephone><email>j.martin@example.org</email></patient></requeteDmp>";
		File xml = PortRun.write("req.xml", req);
		String out = PortRun.run("zenvizo.port.dmp.BeanTransformer", xml.getPath()).replaceAll("\\s+", "");
		assertTrue(out, out.contains("<subjectId>277076322082910</subjectId>"));
		assertTrue(out, out.contains("<family>MARTIN</family><given>Jeanne</given><maiden>DURAND</maiden>"));
		assertTrue(out, out.contains("<equipment>P</equipment><use>H</use><value>0140506070</value>"));
		assertTrue(out, out.contains("<equipment>E</equipment><use>N</use><value>j.martin@example.org</value>"));
		assertTrue(out, out.contains("<personalRelationship><code>SE</code>"));
		xml = PortRun.write("bad.xml", req.replace("19770807", "le 7"));
		out = PortRun.run("zenvizo.port.dmp.BeanTransformer", xml.getPath());
		assertTrue(out, out.contains("erreur date naissance 'le 7'"));
	}
}
