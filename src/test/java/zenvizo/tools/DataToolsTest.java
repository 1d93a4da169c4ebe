package zenvizo.tools;

import static org.junit.Assert.assertTrue;
import static zenvizo.tools.SqlToolsTest.has;

import java.io.File;

import org.junit.Test;

/** The data and log tools through ToolLauncher, on files made here, once with a mistake. */
public class DataToolsTest {

	@Test
	public void csv2Xsd() throws Exception {
		Launch.write("cmd.csv", "\"Order-date\",nom patient,Ville\n1,2,3\n");
		has(Launch.run("zenvizo.tools.Csv2Xsd", "-f", "cmd.csv", "-r", "cmd", "-gs"), "XSD cmd.xsd created");
		has(Launch.read(new File(Launch.dir(), "cmd.xsd")), "<xs:element name=\"NomPatient\" type=\"xs:string\"");
		has(Launch.read(new File(Launch.dir(), "cmd.sql")), "create table CMD (ORDERDATE varchar(1024), NOMPATIENT");
		has(Launch.run("zenvizo.tools.Csv2Xsd", "-f", "nothere.csv"), "nothere.csv: can't read file");
	}

	@Test
	public void mqGeneratorCreatesAndShowsAFixedLengthRecord() throws Exception {
		Launch.write("mq/doc.xml", "<Doc><Norme><Type><Information Nom=\"Code\" Taille=\"3\"/><Information Nom=\"Nom patient\" Taille=\"10\"/>"
				+ "</Type></Norme></Doc>");
		has(Launch.run("zenvizo.tools.MQGenerator", "-c", "create", "-n", "PAT", "-g", "GRP", "-f", "mq/doc.xml", "-d"), "PAT [2 fields]");
		assertTrue(new File(Launch.dir(), "GRP.jar").isFile());
		has(Launch.run("zenvizo.tools.MQGenerator", "-c", "create", "-n", "PAT", "-g", "GRP", "-f", "mq/nothere.xml"), "NoSuchFileException");
	}

	@Test
	public void readLogCountsConnections() throws Exception {
		String ev = "<connection-granted level=\"info\">\n<name>pool1</name>\n<time>2026:12:12 10:00:00:000</time>\n</connection-granted>\n"
				+ "<connection-error level=\"error\">\n<name>pool2</name>\n<time>2026:12:12 10:07:00:000</time>\n</connection-error>\n";
		String out = Launch.run("zenvizo.tools.ReadLog", Launch.write("ev.log", ev).getPath());
		has(out, "Connection pool1 was used 1 time");
		has(out, "Connection pool2 had 1 error");
		has(Launch.run("zenvizo.tools.ReadLog", Launch.write("bad.log", ev.replace("2026:12:12 10:00", "yesterday")).getPath()),
				"Unparseable date");
	}

	@Test
	public void xpathFindsTheElement() throws Exception {
		Launch.write("xp/p.xml", "<patient><nom>Dupont</nom><adresse><ville>Paris</ville></adresse></patient>");
		Launch.write("xp/jdbc.xml", "<jdbc-resource><name>h2</name><driver>org.h2.Driver</driver><jdbc-source><jndi-name>jdbc/repository</jndi-name>"
				+ "<config-property><config-property-name>url</config-property-name><config-property-type>java.lang.String</config-property-type>"
				+ "<config-property-value>jdbc:h2:" + Launch.dir() + "/xp/repo</config-property-value></config-property>"
				+ "<config-property><config-property-name>user</config-property-name><config-property-type>java.lang.String</config-property-type>"
				+ "<config-property-value>sa</config-property-value></config-property></jdbc-source></jdbc-resource>");
		String s = "-Dzenvizo.connector.standalone=true";
		has(Launch.run(s, "zenvizo.tools.Xpath", "-d", "xp/jdbc.xml", "-f", "xp/p.xml", "-e", "ville"), "[adresse/ville]");
		has(Launch.run(s, "zenvizo.tools.Xpath", "-d", "xp/jdbc.xml", "-f", "xp/p.xml", "-e", "rue"), "[]");
	}
}
