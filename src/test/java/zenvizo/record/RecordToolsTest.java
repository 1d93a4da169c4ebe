package zenvizo.record;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

/** The record readers, normalizers, codecs and record tools from their start (ToolLauncher), on files made here. */
public class RecordToolsTest
{
	static File dir;

	static synchronized File file(String name, String content) throws Exception
	{
		if (dir == null)
		{
			dir = Files.createTempDirectory("recordtools").toFile();
			new File(dir, "conf").mkdirs();
		}
		File f = new File(dir, name);
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f;
	}

	static String run(String... args) throws Exception
	{
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path") + File.pathSeparator + new File(dir, "mapper"), "-Dzenvizo.home=" + dir, "-Dzenvizo.base=" + dir,
				"-Dzenvizo.connector.standalone=true", "zenvizo.util.ToolLauncher"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		p.getOutputStream().close();
		byte[] out = org.apache.commons.io.IOUtils.toByteArray(p.getInputStream());
		p.waitFor(60, TimeUnit.SECONDS);
		return new String(out, "ISO-8859-1");
	}

	@Test
	public void xmlFormatterEscapesTheTextItWrites() throws Exception
	{
		file("order.xml", "<order id=\"42\"><customer>Dupont &amp; fils</customer><city>Orl\u00e9ans</city></order>");
		String out = run("zenvizo.convert.XMLFormatter", "order.xml");
		assertTrue(out, out.contains("<customer>Dupont &amp; fils</customer>") && out.contains("<city>Orl&#233;ans</city>"));
	}

	@Test
	public void xmlRecordClonedAfterFormattingIsFormattedAlike() throws Exception
	{
		zenvizo.connector.XMLIndexedRecord xir = zenvizo.connector.DelegateCon.createXMLIndexedRecord();
		xir.getMetaData().setValidator("");
		new zenvizo.convert.XMLExtractor().extract("<order><customer>Dupont &amp; fils</customer></order>".getBytes("UTF-8"), xir, null);
		String first = (String) new zenvizo.convert.XMLFormatter().format(xir, null, null);
		String again = (String) new zenvizo.convert.XMLFormatter().format((zenvizo.connector.XMLIndexedRecord) xir.clone(), null, null);
		assertTrue(again, first.contains("<customer>Dupont &amp; fils</customer>") && again.equals(first));
	}

	@Test
	public void fileSeparatorMessageReaderSplitsOnFS() throws Exception
	{
		file("fs.txt", "MSH|1\rPID|A\u001cMSH|2\rPID|B\u001c");
		String out = run("zenvizo.record.FileSeparatorMessageReader", "fs.txt");
		assertTrue(out, out.contains("msg[1] = [MSH|1\rPID|A]") && out.contains("msg[2] = [MSH|2\rPID|B]"));
		out = run("zenvizo.record.FileSeparatorMessageReader", "missing.txt");
		assertTrue(out, out.contains("FileNotFoundException"));
	}

	@Test
	public void fileSeparatorMessageReaderReadsOnAfterAnEmptyMessage() throws Exception
	{
		file("fs2.txt", "MSH|1\u001c\u001cMSH|2\u001c");
		String out = run("zenvizo.record.FileSeparatorMessageReader", "fs2.txt");
		assertTrue(out, out.contains("msg[2] = [MSH|2]"));
	}

	@Test
	public void lineMessageReadersStopOrSkipAtAnEmptyLine() throws Exception
	{
		file("lines.txt", "one\n\n\"two\nlines\"\nthree\n");
		String out = run("zenvizo.record.LineMessageReader", "lines.txt");
		assertTrue(out, out.contains("\none\n") && !out.contains("three"));
		out = run("zenvizo.record.LineMessageReaderIgnoreEmptyLines", "lines.txt");
		assertTrue(out, out.contains("\n\"two\nlines\"\n") && out.contains("\nthree\n"));
	}

	@Test
	public void singleXmlMessageReaderGivesOneMessagePerChild() throws Exception
	{
		file("orders.xml", "<?xml version=\"1.0\"?>\n<list>\n<order><id>1</id></order>\n<order><id>2</id></order>\n</list>\n");
		String out = run("zenvizo.record.SingleXmlMessageReader", "orders.xml");
		assertTrue(out, out.contains("<order><id>1</id></order></list>") && out.contains("<list><order><id>2</id></order></list>"));
		file("lot.xml", "<lot>\n<patient ipp=\"P1\"><nom>A</nom></patient>\n<patient ipp=\"P2\"><nom>B</nom></patient>\n</lot>\n");
		out = run("zenvizo.record.SingleXmlMessageReader", "lot.xml");
		assertTrue(out, out.contains("<patient ipp=\"P1\"><nom>A</nom></patient></lot>") && out.contains("<lot><patient ipp=\"P2\"><nom>B</nom></patient></lot>"));
	}

	@Test
	public void singleXmlMessageReaderEndsAtARootEndRightAfterTheLastChild() throws Exception
	{
		file("compact.xml", "<?xml version=\"1.0\"?>\r\n<list><order><id>1</id></order><order><id>2</id></order></list>");
		String out = run("zenvizo.record.SingleXmlMessageReader", "compact.xml");
		assertTrue(out, out.contains("<list><order><id>2</id></order></list>") && !out.contains("Exception"));
	}

	@Test
	public void hprimPatReaderEndsWithTheInputWhenNoLLineFollows() throws Exception
	{
		HprimPatReader reader = new HprimPatReader();
		reader.setStreamReader(new java.io.StringReader("H|x\nA|1\nP|1\nB|1\n\nC|1\nP|2\nB|2\n"));
		List<String> got = new ArrayList<String>();
		for (String m; (m = reader.readMessage()) != null && got.size() < 5;)
			got.add(m.replace(System.getProperty("line.separator"), "\n"));
		assertTrue(got.toString(), got.equals(Arrays.asList("H|x\nA|1\n", "H|x\nP|1\nB|1\nC|1\n", "H|x\nP|2\nB|2\n")));
	}

	@Test
	public void hprimMedMessageReaderEndsMessagesAtFin() throws Exception
	{
		file("hpm.txt", "H|entete\nP|DUPONT\n****FIN****\nH|second\n****FIN****\n****FINFICHIER****\n");
		String out = run("zenvizo.record.HprimMedMessageReader", "hpm.txt");
		assertTrue(out, out.contains("P|DUPONT\n****FIN****\n=====") && out.contains("****FIN****\n****FINFICHIER****\n====="));
	}

	@Test
	public void xlsMessageReaderReadsTheRowsOfASheet() throws Exception
	{
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFRow row = wb.createSheet("s").createRow(0);
		row.createCell(0).setCellValue("FR");
		row.createCell(1).setCellValue("France");
		file("map.xls", "");
		FileOutputStream fos = new FileOutputStream(new File(dir, "map.xls"));
		wb.write(fos);
		fos.close();
		String out = run("zenvizo.record.XLSMessageReader", "-f", "map.xls", "-sep", ";");
		assertTrue(out, out.contains("\"FR\";\"France\""));
	}

	@Test
	public void xlsMessageReaderKeepsTheCellsPastAnEmptyOne() throws Exception
	{
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFRow row = wb.createSheet("s").createRow(0);
		row.createCell(0).setCellValue("FR");
		row.createCell(2).setCellValue("Paris");
		file("gap.xls", "");
		FileOutputStream fos = new FileOutputStream(new File(dir, "gap.xls"));
		wb.write(fos);
		fos.close();
		String out = run("zenvizo.record.XLSMessageReader", "-f", "gap.xls", "-sep", ";");
		assertTrue(out, out.contains("\"FR\";;\"Paris\""));
	}

	@Test
	public void healthAndNamespaceNormalizers() throws Exception
	{
		file("hl7.txt", "MSH|^~\\&|LAB\rPID|1||123\r\n\tOBX|1\r");
		String out = run("zenvizo.record.HealthNormalizer", "hl7.txt");
		assertTrue(out, out.contains("MSH|^~\\&|LAB\r\nPID|1||123\r\nOBX|1\r\n"));
		file("ns.xml", "<ns0:order xmlns:ns0=\"urn:x\"><ns0:id>1</ns0:id></ns0:order>");
		out = run("zenvizo.record.NamespaceNormalizer", "ns.xml");
		assertTrue(out, out.contains("<order xmlns:ns0=\"urn:x\"><id>1</id></order>"));
	}

	@Test
	public void hprimCodecsParseAReport() throws Exception
	{
		String report = "P0001\nDUPONT\nJEAN\n12 RUE DES LILAS\nBAT B\n75011 PARIS\n01/02/1960\n1600275011001 45\nD2024-001\n15/03/2024\n"
				+ "CORR000001 DR MARTIN\nPRES000002 DR DURAND\nGlycemie normale\n****LAB****\nTEX|Bilan sanguin\n"
				+ "RES|Glycemie|GLY|N|5.1|mmol/L|4.1|6.1|N|F\n****FIN****\n";
		file("report.hpm", report);
		String out = run("zenvizo.record.HprimMedCodecAlt", "report.hpm");
		assertTrue(out, out.contains("<Ville>PARIS</Ville>") && out.contains("<Resultat1>5.1</Resultat1>"));
		file("header.hpm", "EN-TETE LABO\n" + report);
		out = run("zenvizo.record.HprimMedHeaderCodec", "header.hpm", "false");
		assertTrue(out, out.contains("<EnTete>EN-TETE LABO</EnTete>") && out.contains("<NomPatient>DUPONT</NomPatient>"));
	}

	@Test
	public void hprimMedHeaderCodecKeepsAnEmptyResultColumnInPlace() throws Exception
	{
		file("empty.hpm", "EN-TETE LABO\nP0001\nDUPONT\nJEAN\n12 RUE DES LILAS\nBAT B\n75011 PARIS\n01/02/1960\n1600275011001 45\nD2024-001\n15/03/2024\n"
				+ "CORR000001 DR MARTIN\nPRES000002 DR DURAND\nGlycemie normale\n****LAB****\nRES|Glycemie|GLY||5.1|mmol/L\n****FIN****\n");
		String out = run("zenvizo.record.HprimMedHeaderCodec", "empty.hpm", "false");
		assertTrue(out, out.contains("<Resultat1>5.1</Resultat1>"));
	}

	@Test
	public void xmlUtilityFindsTheNamespace() throws Exception
	{
		String out = run("zenvizo.record.XmlUtility", "all", "<ns0:order xmlns:ns0=\"urn:x\"><ns0:id>1</ns0:id></ns0:order>");
		assertTrue(out, out.contains("Namespace [urn:x]") && out.contains("NamespacePrefix [ns0]"));
	}

	public static class Basket
	{
		Basket[] items = new Basket[0];
		public Basket[] getItems() { return items; }
		public void setItems(Basket[] items) { this.items = items; }
	}

	@Test
	public void xmlUtilityReadsAnEmptyBeanArrayAsNothingAndLeavesItEmpty() throws Exception
	{
		Basket b = new Basket();
		Object[] res = XmlUtility.evaluateXPath("items", b);
		assertTrue(java.util.Arrays.toString(res), res == null && b.getItems().length == 0);
	}

	@Test
	public void domRecordsParseAndSelect() throws Exception
	{
		file("list.xml", "<list><order><id>1</id></order><order><id>2</id></order></list>");
		String out = run("zenvizo.record.DomMappedRecordImpl", "list.xml", "order/id");
		assertTrue(out, out.contains("XPATH order/id") && out.contains(">1</id>"));
		out = run("zenvizo.record.DomRecordImpl", "list.xml");
		assertTrue(out, out.contains("<list><order><id>1</id>"));
	}

	@Test
	public void updaterRegressesAndUpdatesARecord() throws Exception
	{
		String out = run("zenvizo.record.Updater", "xml");
		assertTrue(out, out.contains("REGRESSED [<data>value]") && out.contains("<MY-NAME>\n <data>value</data>\n</MY-NAME>"));
	}

	@Test
	public void dataEngineImplLoadsOnARepositoryDatabase() throws Exception
	{
		file("repository.xml", "<jdbc-resource><name>h2</name><driver>org.h2.Driver</driver><jdbc-source><jndi-name>jdbc/repository</jndi-name>"
				+ "<config-property><config-property-name>url</config-property-name><config-property-type>java.lang.String</config-property-type>"
				+ "<config-property-value>jdbc:h2:${zenvizo.base}/data/repository</config-property-value></config-property>"
				+ "<config-property><config-property-name>user</config-property-name><config-property-type>java.lang.String</config-property-type>"
				+ "<config-property-value>sa</config-property-value></config-property></jdbc-source></jdbc-resource>");
		String out = run("zenvizo.record.DataEngineImpl", "repository.xml", "stop");
		assertTrue(out, out.contains("/data/repository user=SA") && out.contains("LOADED-TIME"));
		out = run("zenvizo.record.DataEngineImpl", "repository.xml");
		assertTrue(out, out.contains("MissingResourceException: CSV/csv not found"));
	}

	static boolean hl7;

	/** hl7db.xml: the repository data/hl7 with the shipped HL7 ADT-A01 and ADT-A28, put as README says. */
	static synchronized void hl7Repository() throws Exception
	{
		if (hl7) return;
		file("hl7db.xml", "<jdbc-resource><name>h2</name><driver>org.h2.Driver</driver><jdbc-source><jndi-name>jdbc/repository</jndi-name>"
				+ "<config-property><config-property-name>url</config-property-name><config-property-type>java.lang.String</config-property-type>"
				+ "<config-property-value>jdbc:h2:${zenvizo.base}/data/hl7</config-property-value></config-property>"
				+ "<config-property><config-property-name>user</config-property-name><config-property-type>java.lang.String</config-property-type>"
				+ "<config-property-value>sa</config-property-value></config-property></jdbc-source></jdbc-resource>");
		for (String adt : new String[] {"ADT-A01", "ADT-A28"})
			admin("-key", "HL7_MSG", "-o", "putxml", "-f", new File("base/records/HL7_MSG/" + adt + ".xml").getAbsolutePath());
		hl7 = true;
	}

	static String admin(String... args) throws Exception
	{
		List<String> cmd = new ArrayList<String>(Arrays.asList("zenvizo.tools.DataEngineAdmin", "-jdbc", "org.h2.Driver", "-url",
				"jdbc:h2:" + dir + "/data/hl7", "-u", "sa", "-p", ""));
		cmd.addAll(Arrays.asList(args));
		return run(cmd.toArray(new String[0]));
	}

	@Test
	public void healthMessageAdapterSkipsTheSegmentsTheShippedDefinitionLacks() throws Exception
	{
		hl7Repository();
		file("a28.hl7", "MSH|^~\\&|ADT|HOSP|BI|ZV|20240315103000||ADT^A28|MSG0002|P|2.5\rEVN|A28|20240315103000\r"
				+ "PID|1||P123^^^HOSP^PI||DUPONT^JEAN||19600201|M\rZFD|local\rPV1|1|O\r");
		String out = run("zenvizo.record.HealthMessageAdapter", "hl7db.xml", "a28.hl7");
		assertTrue(out, out.contains("HealthMessageAdapter.normalize: HL7_MSG/ADT-A28\n\tHealthMessageAdapter.normalize: skipped ZFD\n"));
		file("a28.txt", "not a message");
		assertTrue(out, run("zenvizo.record.HealthMessageAdapter", "hl7db.xml", "a28.txt").contains("Unsupported format (supported HL7, HPRIM)"));
	}

	/** Hl7v2v3PostProc's main: the A28 through the shipped transformer HL7_2_3/A28, generated and put as README says. */
	@Test
	public void hl7v2v3PostProcPrintsTheV3RegistrationOfAnA28() throws Exception
	{
		hl7Repository();
		file("v3.hl7", "MSH|^~\\&|ADT|HOSP^1.2.250.1.71^ISO|REG|ZV|20240315103000||ADT^A28|MSG0101|P|2.5\rEVN|A28|20240315102500\r"
				+ "PID|1||P123^^^HOSP&1.2.250.1.71.1&ISO^PI||DUPONT^JEAN||19600201|M|||12 rue des Lilas^^Paris^^75011^FRA^H\r");
		String transformer = new File("base/transformers/HL7_2_3/A28.xml").getAbsolutePath();
		admin("-key", "HL7_2_3", "-n", "a28", "-o", "putt", "-f", transformer);
		String out = run("zenvizo.transform.Hl7v2v3PostProc", "hl7db.xml", "v3.hl7");
		assertTrue(out, out.contains("no transformer found for key=HL7_2_3 and name=A28"));
		run("zenvizo.transform.TransformerGenerator", transformer);
		admin("-key", "HL7_2_3", "-n", "A28", "-o", "putt", "-f", transformer);
		out = run("zenvizo.transform.Hl7v2v3PostProc", "hl7db.xml", "v3.hl7");
		assertTrue(out, out.contains("<id root=\"1.2.250.1.71.1\" extension=\"P123\"/>\n            <addr use=\"H\">")
				&& out.contains("<family>DUPONT</family>") && out.contains("<assigningOrganization>\n              <id extension=\"HOSP\" root=\"1.2.250.1.71\"/>"));
	}

	/** PatientTransformer's main: the patient of an A01 and its stay. */
	@Test
	public void patientTransformerPrintsThePatientAndItsStay() throws Exception
	{
		hl7Repository();
		file("a01.hl7", "MSH|^~\\&|ADT|HOSP|BI|ZV|20240315103000||ADT^A01|MSG0001|P|2.5\rEVN|A01|20240315103000\r"
				+ "PID|1||P123^^^HOSP^PI||DUPONT^JEAN||19600201|M||||||||||V42\rPV1|1|I|CARDIO^101^1^HOSP"
				+ "|||||||||||||||||||||||||||||||||||||||||20240315103000|20240320091500\r");
		String out = run("zenvizo.process.bi.PatientTransformer", "hl7db.xml", "a01.hl7");
		assertTrue(out, out.contains(" <birthDate>1960-02-01T00:00:00</birthDate>\n <birthDay>1</birthDay>\n <birthMonth>2</birthMonth>")
				&& out.contains("<duration>5</duration>") && out.contains("<startTime>2024-03-15T10:30:00</startTime>") && out.contains("<stayId>V42</stayId>"));
	}

	@Test
	public void dataQueueEntryAssembledThenParsedBack() throws Exception
	{
		file("x", "");
		String out = run("zenvizo.record.DQAssembler");
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("DQ entry saved in file (\\S+)").matcher(out);
		assertTrue(out, m.find());
		String back = run("zenvizo.record.DQParser", m.group(1));
		new File(m.group(1)).delete();
		assertTrue(back, back.contains("<poids field-xmd-type=\"Float\">83.2</poids>")
				&& back.contains("field-xmd-type=\"java.math.BigDecimal\">1234567890123</ss>"));
	}

	static byte[] dataQueueEntry(boolean array, String... values) throws Exception
	{
		DomIndexedRecordImpl r = new DomIndexedRecordImpl();
		for (String v : values)
		{
			zenvizo.record.cci.DomData de = r.addData("n");
			de.setAttribute(DQAssembler.TYPE_ATTRIBUTE, "Integer");
			if (array) de.setAttribute(DQAssembler.ARRAY_ATTRIBUTE, "true");
			de.setAttribute(array ? DQAssembler.ARRAY_LENGTH_ATTRIBUTE : DQAssembler.LENGTH_ATTRIBUTE, array ? "2" : "3");
			de.setValue(v);
		}
		return (byte[]) new DQAssembler().assemble(r, null, null);
	}

	@Test
	public void dataQueueEntryTakesANumberShorterThanItsLength() throws Exception
	{
		org.junit.Assert.assertArrayEquals(new byte[] {0, 0, 0, 47}, dataQueueEntry(false, "47"));
	}

	@Test
	public void dataQueueEntryKeepsTheArrayThatEndsTheRecord() throws Exception
	{
		org.junit.Assert.assertArrayEquals(new byte[] {0, 0, 0, 7, 0, 0, 0, 9}, dataQueueEntry(true, "7", "9"));
	}

	@Test
	public void dataQueueParserAddsTheMissingElementsOfTheLastArray() throws Exception
	{
		DomIndexedRecordImpl r = new DomIndexedRecordImpl();
		zenvizo.record.cci.DomData de = r.addData("n");
		de.setAttribute(DQAssembler.TYPE_ATTRIBUTE, "Integer");
		de.setAttribute(DQAssembler.ARRAY_ATTRIBUTE, "true");
		de.setAttribute(DQAssembler.ARRAY_LENGTH_ATTRIBUTE, "2");
		new DQParser().parse(new byte[] {0, 0, 0, 7, 0, 0, 0, 9}, r, null);
		assertTrue(r.toString(), "7".equals(r.getValue(0)) && "9".equals(r.getValue(1)));
	}

	@Test
	public void dynamicPatternParserSplitsBytes() throws Exception
	{
		DomIndexedRecordImpl r = new DomIndexedRecordImpl();
		r.createMetaData();
		for (String name : new String[] {"a", "b"})
		{
			zenvizo.record.cci.DomData de = r.addData(name);
			de.setAttribute("xmd-position", "-1");
			de.setAttribute("xmd-length", "2");
		}
		new DynamicPatternParser().parse("ABCD".getBytes("US-ASCII"), r, new java.util.Properties());
		assertTrue(r.toString(), "AB".equals(r.getValue(0)) && "CD".equals(r.getValue(1)));
	}

	@Test
	public void dynamicPatternParserReadsBytesAfterAPositionedEntry() throws Exception
	{
		DomIndexedRecordImpl r = new DomIndexedRecordImpl();
		r.createMetaData();
		for (String[] e : new String[][] {{"a", "0"}, {"b", "-1"}})
		{
			zenvizo.record.cci.DomData de = r.addData(e[0]);
			de.setAttribute("xmd-position", e[1]);
			de.setAttribute("xmd-length", "2");
		}
		new DynamicPatternParser().parse("ABCDEF".getBytes("US-ASCII"), r, new java.util.Properties());
		assertTrue(r.toString(), "AB".equals(r.getValue(0)) && "CD".equals(r.getValue(1)));
	}

	@Test
	public void domTranslationUnresolvesASegmentOfTheRepository() throws Exception
	{
		file("segment.xml", "");
		java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:h2:" + dir + "/data/msgq", "sa", "");
		c.createStatement().execute("create table ZENVIZO_MSGQ (MKEY varchar(64), NAME varchar(64), OBJ blob)");
		zenvizo.record.cci.DomIndexedRecord r = DelegateRec.createIndexedRecord();
		r.createMetaData();
		r.parse("<PID><SetId>1</SetId><PatientName><FamilyName>DUPONT</FamilyName></PatientName><Address xmd-recordKey=\"HL7_XAD\"><City>PARIS</City></Address></PID>");
		zenvizo.connector.data.MessageQualifier mq = new zenvizo.connector.data.MessageQualifier();
		mq.setRecord(r);
		java.sql.PreparedStatement ps = c.prepareStatement("insert into ZENVIZO_MSGQ values('HL7_SEG', 'PID', ?)");
		ps.setBytes(1, zenvizo.util.Serialization.getByteBuffer(mq));
		ps.execute();
		c.close();
		file("msgq.xml", "<jdbc-resource><name>h2</name><driver>org.h2.Driver</driver><jdbc-source><jndi-name>jdbc/msgq</jndi-name>"
				+ "<config-property><config-property-name>url</config-property-name><config-property-type>java.lang.String</config-property-type>"
				+ "<config-property-value>jdbc:h2:${zenvizo.base}/data/msgq</config-property-value></config-property>"
				+ "<config-property><config-property-name>user</config-property-name><config-property-type>java.lang.String</config-property-type>"
				+ "<config-property-value>sa</config-property-value></config-property></jdbc-source></jdbc-resource>");
		String out = run("zenvizo.record.DomTranslation", "msgq.xml", "PID");
		assertTrue(out, out.contains("<SetId>1</SetId>\n<included-external>\n<xi:include href=") && out.contains("href=\"jeedi/HL7_XAD/Address\""));
		out = run("zenvizo.record.DomTranslation", "msgq.xml", "OBX");
		assertTrue(out, out.contains("No data is available"));
	}

	@Test
	public void xmlAssemblerWritesTextAsCdata() throws Exception
	{
		file("customer.xml", "<order id=\"42\"><customer>Dupont &amp; fils</customer></order>");
		String out = run("zenvizo.record.XmlAssembler", "customer.xml");
		assertTrue(out, out.contains("<customer><![CDATA[Dupont & fils]]></customer>"));
	}

	@Test
	public void xmlAssemblerKeepsTheTextOfMixedContent() throws Exception
	{
		file("note.xml", "<note>Hello <b>world</b></note>");
		String out = run("zenvizo.record.XmlAssembler", "note.xml");
		assertTrue(out, out.contains("<note>Hello <b>world</b></note>"));
	}

	@Test
	public void domRepositoriesStoreTheQualifiersPutTogether() throws Exception
	{
		zenvizo.record.cci.DomIndexedRecord r = DelegateRec.createIndexedRecord();
		r.createMetaData();
		r.parse("<RAW><Message>x</Message></RAW>");
		zenvizo.connector.data.MessageQualifier mq = new zenvizo.connector.data.MessageQualifier();
		mq.setName("RAW");
		mq.setRecord(r);
		DomDbManagerRepository db = new DomDbManagerRepository(java.sql.DriverManager.getConnection("jdbc:h2:mem:putall", "sa", ""));
		db.put(new String[] {"JBP"}, new String[] {"RAW"}, new zenvizo.connector.data.MessageQualifier[] {mq});
		assertTrue(db.get("JBP", "RAW") != null);
		DomFsManagerRepository fs = new DomFsManagerRepository(Files.createTempDirectory("fsrepo").toString());
		fs.put(new String[] {"JBP"}, new String[] {"RAW"}, new zenvizo.connector.data.MessageQualifier[] {mq}, true);
		assertTrue(fs.get("JBP", "RAW") != null);
	}
}
