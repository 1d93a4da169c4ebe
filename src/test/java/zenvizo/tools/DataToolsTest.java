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

	/** A qualifier of the jar whose record holds only its structure, as the repository keeps it. */
	static void entry(java.util.jar.JarOutputStream jar, String key, String xml, String delimiter) throws Exception {
		zenvizo.record.DomMetaDataImpl md = new zenvizo.record.DomMetaDataImpl();
		md.setType(1);
		md.setRecordKey(key);
		md.setXmlStructure(xml);
		md.put("delimiter", zenvizo.record.DomMetaDataImpl.parseDelimiter(delimiter));
		zenvizo.record.DomIndexedRecordImpl r = (zenvizo.record.DomIndexedRecordImpl) zenvizo.record.DelegateRec.createIndexedRecord();
		r.putMetaData(md);
		zenvizo.connector.data.MessageQualifier mq = new zenvizo.connector.data.MessageQualifier();
		String name = xml.substring(1, xml.indexOf(' '));
		mq.setName(name);
		mq.setRecord(r);
		jar.putNextEntry(new java.util.jar.JarEntry(key + "/" + zenvizo.util.StringUtility.toHexString(name) + ".ser"));
		jar.write(zenvizo.util.Serialization.getByteBuffer(mq));
	}

	@Test
	public void mqUtilityParsesEachLineWithTheRecordItsIncludeNames() throws Exception {
		java.util.jar.JarOutputStream jar = new java.util.jar.JarOutputStream(new java.io.FileOutputStream(new File(Launch.dir(), "mbo.jar")));
		entry(jar, "JBP", "<RAW xmlns:xi=\"http://www.w3.org/2001/XInclude\"><included-external name=\"COMMON\">"
				+ "<xi:include href=\"jeedi/JBP/COMMON.xml\"/></included-external><Message/></RAW>", ";:,");
		entry(jar, "JBP", "<COMMON xmd-type=\"1\"><TRAMBO/><DATE/></COMMON>", ",");
		entry(jar, "MBO", "<PM1 xmd-type=\"1\"><Code/><Label/></PM1>", "|");
		jar.close();
		String out = Launch.run("zenvizo.tools.MQUtility", "mbo.jar", Launch.write("mbo.txt", "PM1,20240315;A01|Admission\n").getPath());
		has(out, "<Label>Admission</Label>");
		has(out, "ASSEMBLE=[A01|Admission]");
		has(Launch.run("zenvizo.tools.MQUtility", "mbo.jar", Launch.write("mbo2.txt", "PM9,20240315;A01\n").getPath()), "MBO/PM9 not found");
	}

	@Test
	public void pTestSwapsSenderAndReceiverOfAnOruOnTheShippedHprimDefinitions() throws Exception {
		String[] defs = {"HPRIM_22_SEG/H", "HPRIM_22_SEG/P", "HPRIM_22_SEG/OBR", "HPRIM_22_SEG/OBX", "HPRIM_22_SEG/L",
				"HPRIM_22_GRP/OBX01", "HPRIM_22_GRP/OBR01", "HPRIM_22_GRP/PAT01", "ExtractionPJ.HPRIM_22_MSG/ORU"};
		for (String d : defs)
			Launch.run("-Dzenvizo.connector.standalone=true", "zenvizo.tools.DataEngineAdmin", "-jdbc", "org.hsqldb.jdbcDriver", "-url",
					"jdbc:hsqldb:file:db/hsql/ZenvizoRepository;hsqldb.write_delay=false", "-u", "sa", "-p", "", "-key", d.substring(0, d.indexOf('/')),
					"-o", "putxml", "-f", new File("base/records/" + d.replace("ExtractionPJ.", "") + ".xml").getAbsolutePath());
		Launch.write("oru.hpr", "H|^~\\&|RES.HPR||LAB^Laboratoire||ORU|||CAB^Cabinet||P|H2.2^C|202403151030\nP|1|P123|||DUPONT^JEAN||19600201|M\n"
				+ "OBR|1|D24-001||GLY^Glycemie|||||||||||||||||||||F\nOBX|1|NM|GLY^Glycemie||5.1||||||F\nOBX|2|FIC|PDF^Compte rendu||cr.pdf^PDF||||||F\n"
				+ "OBR|2|D24-002||NFS^Numeration|||||||||||||||||||||F\nOBX|1|NM|HB^Hemoglobine||14||||||F\nL|1||1|7\n");
		String out = Launch.run("-Dzenvizo.connector.standalone=true", "zenvizo.tools.PTest", "oru.hpr").replace("\r", "");
		has(out, "H|^~\\&|RES.HPR||CAB^Cabinet||ORU|||LAB^Laboratoire|");
		has(out, "\nOBR|1|D24-001|||||||||||||||||||||||F|cr.pdf\nOBX|1|NM|GLY^Glycemie||5.1||||||F\nOBX|2|FIC|");
		has(out, "\nOBR|2|D24-002|||||||||||||||||||||||F\nOBX|1|NM|HB^Hemoglobine||14||||||F\n");
		has(Launch.run("-Dzenvizo.connector.standalone=true", "zenvizo.tools.PTest", Launch.write("oru.txt", "not a message").getPath()), "Unsupported format (supported HL7, HPRIM)");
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

	@Test
	public void dirStatsReportsEachFolder() throws Exception {
		Launch.write("ds/a/f1.txt", "x1");
		Launch.write("ds/a/f2.txt", "x2");
		Launch.write("ds/b/g.txt", "y");
		Launch.run("zenvizo.tools.DirStats", "-d", "ds", "-o", "ds.txt");
		String out = Launch.read(new File(Launch.dir(), "ds.txt"));
		has(out, "a : 2 fichiers - espace occupe : 4 B");
		has(out, "Nombre total de fichiers : 3");
		has(Launch.run("zenvizo.tools.DirStats", "-o", "ds2.txt"), "syntax: DirStats");
	}

	@Test
	public void logSearchCountsJdbcConnectionsAndLogReportCompilesADesign() throws Exception {
		String db = Launch.dir() + "/ls/log";
		has(Launch.run("zenvizo.tools.SqlLess", "-d", "h2nosrv", "-b", db, "-u", "sa", "-p", "-", "-c", "-sql", "create table ZENVIZO_LOG (TIME bigint, "
				+ "SEQUENCE bigint, EVENT_NAME varchar(80), EVENT_LEVEL varchar(20), EVENT_MODULE varchar(40), OBJECT_ID varchar(80), NAME varchar(80), "
				+ "METHOD varchar(200), THREAD varchar(80), SESS_ID varchar(80), SESS_HEAD varchar(1), ERROR varchar(1)); insert into ZENVIZO_LOG values "
				+ "(1000,1,'jdbc-connection-granted','info','jdbc','r1','jdbc/work','getConnection','t1','s1','1','0'), "
				+ "(1500,2,'jdbc-connection-closed','info','jdbc','r1','jdbc/work','close','t1','s1','0','0')"), "Connected");
		Launch.write("ls/jdbc.xml", "<jdbc-resource><name>h2</name><driver>org.h2.Driver</driver><jdbc-source><jndi-name>jdbc/log</jndi-name>"
				+ "<config-property><config-property-name>url</config-property-name><config-property-value>jdbc:h2:" + db + "</config-property-value>"
				+ "</config-property><config-property><config-property-name>user</config-property-name><config-property-value>sa</config-property-value>"
				+ "</config-property></jdbc-source></jdbc-resource>");
		has(Launch.run("zenvizo.tools.LogSearch", "-jdbc", "ls/jdbc.xml", "-T", "resource"), "Nbr: 1 Min:500 Max: 500");
		Launch.write("ls/r.jrxml", "<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\" name=\"r\"><queryString>"
				+ "<![CDATA[select NAME from ZENVIZO_LOG]]></queryString><field name=\"NAME\" class=\"java.lang.String\"/><detail><band height=\"20\">"
				+ "<textField><reportElement x=\"0\" y=\"0\" width=\"200\" height=\"20\"/><textFieldExpression class=\"java.lang.String\">"
				+ "<![CDATA[$F{NAME}]]></textFieldExpression></textField></band></detail></jasperReport>");
		Launch.run("zenvizo.tools.LogReport", "compile", "ls/r.jrxml");
		assertTrue(new File(Launch.dir(), "ls/r.jasper").isFile());
		has(Launch.run("zenvizo.tools.LogReport", "compile", "ls/nothere.jrxml"), "FileNotFoundException");
	}

	@Test
	public void impactAnalyzerListsTheResourcesOfTheBase() throws Exception {
		new File(Launch.dir(), "ia/apps").mkdirs();
		for (String f : new String[] { "resources.xml", "jeefs.xml" })
			java.nio.file.Files.copy(new File("base/conf", f).toPath(), Launch.write("ia/conf/" + f, "").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		String out = Launch.run("zenvizo.tools.ImpactAnalyzer", "-base", Launch.dir() + "/ia", "-all", "-xml");
		has(out, "<zenvizo-resources>");
		has(out, "<driver>org.h2.Driver</driver>");
		has(Launch.run("zenvizo.tools.ImpactAnalyzerBase", "-base", Launch.dir() + "/ia", "-all", "-xml"), "<driver>org.h2.Driver</driver>");
		String port = "<port><name>%s</name><type>java</type><sub-type>SQL</sub-type><uri>java:SqlWrapperPort</uri><config-property>"
				+ "<config-property-name>dataSourceJndi</config-property-name><config-property-value>jdbc/work</config-property-value></config-property></port>";
		Launch.write("ia/apps/Sales/META-INF/process.xml", "<process><name>Sales</name><definitions>" + String.format(port, "orders")
				+ String.format(port, "invoices") + "</definitions></process>");
		Launch.run("zenvizo.tools.ImpactAnalyzer", "-base", Launch.dir() + "/ia", "-all", "-pdf");
		has(new com.lowagie.text.pdf.parser.PdfTextExtractor(new com.lowagie.text.pdf.PdfReader(new File(Launch.dir(), "ImpactAnalyzer.pdf").getPath()))
				.getTextFromPage(1), "Sales (orders, invoices)");
		new File(Launch.dir(), "ia/conf/jeefs.xml").delete();
		has(Launch.run("zenvizo.tools.ImpactAnalyzer", "-base", Launch.dir() + "/ia", "-all", "-xml"), "NoSuchFileException");
	}

	@Test
	public void impactAnalyzerPdfListsTheXaResourcesPastAPortWithoutUri() throws Exception {
		String b = Launch.dir() + "/iax";
		java.nio.file.Files.copy(new File("base/conf/jeefs.xml").toPath(), Launch.write("iax/conf/jeefs.xml", "").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Launch.write("iax/conf/resources.xml", "<resources><jdbc-xa-resource><name>xa</name><driver>org.h2.jdbcx.JdbcDataSource</driver><jdbc-source>"
				+ "<jndi-name>jdbc/xa</jndi-name></jdbc-source></jdbc-xa-resource></resources>");
		Launch.write("iax/apps/Sales/META-INF/process.xml", "<process><name>Sales</name><definitions><port><name>ejb</name><type>java</type>"
				+ "<sub-type>EJBSQL</sub-type></port><port><name>orders</name><type>java</type><sub-type>SQL</sub-type><uri>java:SqlWrapperPort</uri>"
				+ "<config-property><config-property-name>dataSourceJndi</config-property-name><config-property-value>jdbc/xa</config-property-value>"
				+ "</config-property></port></definitions></process>");
		Launch.run("zenvizo.tools.ImpactAnalyzerBase", "-base", b, "-all", "-pdf");
		has(new com.lowagie.text.pdf.parser.PdfTextExtractor(new com.lowagie.text.pdf.PdfReader(new File(Launch.dir(), "ImpactAnalyzer.pdf").getPath())).getTextFromPage(1),
				"org.h2.jdbcx.JdbcDataSource\njdbc/xa\nSales (orders)");
	}
}
