package zenvizo.transform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import zenvizo.jms.MailMessage;
import zenvizo.process.BlobContainer;
import zenvizo.util.PgpEncryption;
import zenvizo.record.DataEngineImpl;
import zenvizo.record.DelegateRec;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.Serialization;

/**
 * The transformers as a process gets them: a row of the repository table ZENVIZO_TRANSFORM,
 * built and configured by the data engine (DataEngineImpl.getTransformer), then called.
 */
public class TransformersTest
{
	static DataEngineImpl engine;
	static Connection db;
	static File dir;

	@BeforeClass
	public static void engine() throws Exception
	{
		System.setProperty("zenvizo.connector.standalone", "true");
		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL("jdbc:h2:mem:transformers;DB_CLOSE_DELAY=-1");
		db = ds.getConnection();
		db.createStatement().execute("create table ZENVIZO_TRANSFORM (MKEY varchar(64), NAME varchar(64), "
				+ "CLASS varchar(128), CONFIG varchar(1), ENABLE varchar(1), TDEF blob)");
		// the shipped HL7 ADT-A01 definition, put in the repository as DataEngineAdmin -o putxml puts it
		zenvizo.record.cci.DomIndexedRecord adt = DelegateRec.createIndexedRecord();
		adt.parse(new String(Files.readAllBytes(new File("base/records/HL7_MSG/ADT-A01.xml").toPath()), "UTF-8"));
		zenvizo.connector.data.MessageQualifier mq = new zenvizo.connector.data.MessageQualifier();
		mq.setName("ADT-A01");
		mq.setRecord(adt);
		new zenvizo.record.DomDbManagerRepository(db).put("HL7_MSG", "ADT-A01", mq);
		engine = new DataEngineImpl(ds, false);
		dir = Files.createTempDirectory("transformers").toFile();
	}

	@AfterClass
	public static void standaloneOff()
	{
		System.clearProperty("zenvizo.connector.standalone");
	}

	/** Registers the transformer class with its configuration (a String or name=value pairs) and gets it back from the engine. */
	static Transformer transformer(String cls, Object conf, String... props) throws Exception
	{
		if (props.length > 0)
		{
			ConfigProperty[] cp = new ConfigProperty[props.length];
			for (int i = 0; i < props.length; i++)
			{
				String[] nv = props[i].split("=", 2);
				cp[i] = new ConfigProperty(nv[0], "java.lang.String", nv[1]);
			}
			conf = cp;
		}
		TransformerDefinition td = new TransformerDefinition();
		td.setConfiguration(conf);
		String name = cls + System.nanoTime();
		PreparedStatement ps = db.prepareStatement("insert into ZENVIZO_TRANSFORM values(?,?,?,'1','1',?)");
		ps.setString(1, "T");
		ps.setString(2, name);
		ps.setString(3, cls.indexOf('.') < 0 ? "zenvizo.transform." + cls : cls);
		ps.setBytes(4, Serialization.getByteBuffer(td));
		ps.execute();
		return engine.getTransformer("T/" + name);
	}

	static DomMappedRecord xml(String text)
	{
		DomMappedRecord r = DelegateRec.createMappedRecord();
		r.createMetaData();
		r.parse(text);
		return r;
	}

	/** A destination of PatientTransformer: the properties it sets by name. */
	public static class Patient
	{
		String pid, zip, state, sendingFacility;
		Short birthYear;
		Visit stay;
		public void setPid(String s) { pid = s; }
		public void setZip(String s) { zip = s; }
		public void setState(String s) { state = s; }
		public void setSendingFacility(String s) { sendingFacility = s; }
		public void setBirthYear(Short s) { birthYear = s; }
		public Visit getStay() { return stay; }
		public void setStay(Visit v) { stay = v; }
	}

	public static class Visit
	{
		String stayId, department;
		public void setStayId(String s) { stayId = s; }
		public void setDepartment(String s) { department = s; }
	}

	@Test
	public void patientTransformerFillsThePatientOfAnAdtA01() throws Exception
	{
		String msg = "MSH|^~\\&|ADT|HOSP^1.2.3^ISO|BI|ZV|20240315103000||ADT^A01|MSG0001|P|2.5\rEVN|A01|20240315103000\r"
				+ "PID|1||P123^^^HOSP^PI||DUPONT^JEAN||19600201|M|||12 rue des Lilas^^Paris^^75011^FRA^H|||||||V42\r"
				+ "PV1|1|I|CARDIO^101^1^HOSP|||||||MED\r";
		Transformer t = transformer("zenvizo.process.bi.PatientTransformer", null);
		DomMappedRecord adt = (DomMappedRecord) engine.getMappedRecord("ADT-A01", "HL7_MSG");
		adt.parse(msg);
		Patient p = (Patient) t.transform(adt, new Patient());
		assertEquals("P123 1960 75011 75 HOSP V42 CARDIO", p.pid + " " + p.birthYear + " " + p.zip + " " + p.state + " "
				+ p.sendingFacility + " " + p.stay.stayId + " " + p.stay.department);
		// an identifier of another type than PI is no patient id
		adt.parse(msg.replace("HOSP^PI", "HOSP^NH"));
		assertEquals(null, ((Patient) t.transform(adt, new Patient())).pid);
	}

	@Test
	public void stringToByteArrayAndBack() throws Exception
	{
		byte[] b = (byte[]) transformer("StringToByteArray", "ISO-8859-1").transform(new Object[] {"été"}, null);
		assertEquals(3, b.length);
		assertEquals("été", transformer("ByteArrayToString", null, "charset=ISO-8859-1").transform(new Object[] {b}, null));
	}

	@Test
	public void addElement() throws Exception
	{
		DomMappedRecord r = xml("<order><line>pen</line></order>");
		transformer("AddElement", "ref").transform(new Object[] {"A-1"}, r);
		assertEquals("A-1", r.getFirstValue("ref"));
	}

	@Test
	public void removeRecordRemovesEachMatch() throws Exception
	{
		DomMappedRecord r = xml("<order><line>pen</line><line>book</line><note>x</note></order>");
		transformer("RemoveRecord", "line").transform(null, r);
		assertEquals("<order><note>x</note></order>", ((String) r.assemble()).replaceAll("<\\?xml[^>]*>", ""));
	}

	@Test
	public void removeElementRemovesTheFirstChild() throws Exception
	{
		DomMappedRecord r = xml("<order><note>x</note><line>pen</line></order>");
		transformer("RemoveElement", "").transform(null, r);
		assertEquals("<order><line>pen</line></order>", ((String) r.assemble()).replaceAll("<\\?xml[^>]*>", ""));
	}

	@Test
	public void trimTransformer() throws Exception
	{
		DomMappedRecord r = xml("<p><n>  Dupont  </n></p>");
		transformer("TrimTransformer", null).transform(new Object[] {r}, null);
		assertEquals("Dupont", r.getFirstValue("n"));
	}

	@Test
	public void asciiTransformer() throws Exception
	{
		DomMappedRecord r = xml("<p><n>\u00c9lodie</n></p>");
		transformer("AsciiTransformer", null).transform(r, null);
		assertEquals("Elodie", r.getFirstValue("n"));
	}

	@Test
	public void formatTransformer() throws Exception
	{
		DomMappedRecord r = xml("<p><c>na\u00efve</c></p>");
		transformer("FormatTransformer", null, "upperCase=true", "ascii=true").transform(new Object[] {r}, null);
		assertEquals("NAIVE", r.getFirstValue("c"));
	}

	@Test
	public void arrayBuilderGrowsTheOutputArray() throws Exception
	{
		Transformer t = transformer("ArrayBuilder", null);
		Object out = t.transform(new Object[] {"a"}, null);
		out = t.transform(new Object[] {"b"}, out);
		assertArrayEquals(new String[] {"a", "b"}, (String[]) out);
	}

	@Test
	public void toJsonAndFromJson() throws Exception
	{
		java.util.Map<String, Object> m = new java.util.TreeMap<String, Object>();
		m.put("id", 42);
		String json = (String) transformer("ToJson", null).transform(m, null);
		assertEquals("{\"id\":42}", json.replaceAll("\\s", ""));
		assertTrue(((String) transformer("ToJson", null, "indent=true").transform(m, null)).contains("\n")); // indent of its definition
		Object back = transformer("FromJson", null).transform(new Object[] {json.getBytes()}, new java.util.HashMap<String, Object>());
		assertEquals(42, ((java.util.Map<?, ?>) back).get("id"));
		assertEquals(null, transformer("FromJson", null).transform(new Object[] {"not json"}, new java.util.HashMap<String, Object>()));
	}

	@Test
	public void setMessageAttributesPutsAndRemovesMetaData() throws Exception
	{
		DomMappedRecord r = xml("<m/>");
		r.getMetaData().put("old", "1");
		transformer("SetMessageAttributes", "priority=5;old").transform(null, r);
		assertEquals("5", r.getMetaData().get("priority"));
		assertEquals(null, r.getMetaData().get("old"));
	}

	@Test
	public void xmlAssemblerTransformerWritesABeanAsXml() throws Exception
	{
		String xml = (String) transformer("XmlAssemblerTransformer", null).transform(new Object[] {new ConfigProperty("port", "java.lang.Integer", "25")}, null);
		assertTrue(xml, xml.contains("<config-property-name>port</config-property-name>"));
	}

	@Test
	public void assembleTransformerOfARecordAndOfAMail() throws Exception
	{
		assertTrue(((String) transformer("AssembleTransformer", null).transform(new Object[] {xml("<a><b>1</b></a>")}, null)).endsWith("<a><b>1</b></a>"));
		MailMessage mm = new MailMessage();
		mm.setText("body text");
		String eml = (String) transformer("AssembleTransformer", null).transform(mm, null);
		assertTrue(eml, eml.contains("body text") && eml.contains("MIME-Version"));
	}

	@Test
	public void recordToMailTextTransformer() throws Exception
	{
		MailMessage mm = (MailMessage) transformer("RecordToMailTextTransformer", null).transform(new Object[] {xml("<a><b>1</b></a>")}, null);
		assertTrue(mm.getText(), mm.getText().contains("<b>1</b>"));
		try
		{
			transformer("RecordToMailTextTransformer", null).transform("text", null);
			fail("a String taken for a record");
		}
		catch (IllegalArgumentException x)
		{
			assertEquals("java.lang.String: input is not a DomRecord", x.getMessage());
		}
	}

	@Test
	public void mailCopyTransformerAppliesItsTemplates() throws Exception
	{
		MailMessage in = new MailMessage();
		in.setFromAddress("alice@example.org");
		in.setSubject("Results");
		in.setText("body");
		MailMessage out = (MailMessage) transformer("MailCopyTransformer", null, "from=%u@relay.test", "subject=Fwd: %s",
				"rcpt=lab@relay.test", "text=>> %s").transform(new Object[] {in}, null);
		assertEquals("alice@relay.test", out.getFromAddress());
		assertEquals("Fwd: Results", out.getSubject());
		assertEquals("lab@relay.test", out.getToAddress());
		assertEquals(">> body", out.getText());
	}

	@Test
	public void binary2Base64Transformer() throws Exception
	{
		assertEquals("aGVsbG8=", ((String) transformer("Binary2Base64Transformer", null).transform(new Object[] {"hello".getBytes()}, "")).trim());
		assertEquals("aGVsbG8=", ((String) transformer("Binary2Base64Transformer", null).transform("hello".getBytes(), "")).trim()); // a bare byte[]
	}

	@Test
	public void base64ToBinaryOfATextAndOfARecordValue() throws Exception
	{
		assertArrayEquals("hello".getBytes(), (byte[]) transformer("Base64ToBinary", null).transform(new Object[] {"aGVsbG8="}, null));
		assertArrayEquals("hello".getBytes(), (byte[]) transformer("Base64ToBinary", "data").transform(new Object[] {xml("<doc><data>aGVsbG8=</data></doc>")}, null));
	}

	static File report() throws Exception
	{
		File f = new File(dir, "report.txt");
		Files.write(f.toPath(), "report".getBytes());
		return f;
	}

	@Test
	public void addMailAttachmentOfAFileAndARecord() throws Exception
	{
		MailMessage mm = new MailMessage();
		transformer("AddMailAttachment", null).transform(new Object[] {report(), xml("<lab><v>1</v></lab>")}, mm);
		assertEquals("[report.txt, lab]", java.util.Arrays.toString(mm.getAttachmentName()));
	}

	@Test
	public void addMailAttachmentCopyCopiesIntoTheMailsFolder() throws Exception
	{
		MailMessage mm = new MailMessage();
		transformer("AddMailAttachmentCopy", null).transform(new Object[] {report()}, mm);
		assertEquals("report", new String(mm.getAttachment(0)));
		assertEquals(mm.getAttachmentDir(), mm.getAttachmentFile(0).getParentFile());
	}

	@Test
	public void attachmentNameTransformer() throws Exception
	{
		MailMessage mm = new MailMessage();
		mm.addAttachment("lab.pdf", report());
		DomMappedRecord name = xml("<out/>");
		transformer("AttachmentNameTransformer", null).transform(new Object[] {mm, 0}, name);
		assertEquals("lab.pdf", name.getFirstValue("FileName"));
	}

	@Test
	public void addInlineMailAttachment() throws Exception
	{
		MailMessage mm = new MailMessage();
		DomMappedRecord attributes = xml("<attributes><fileName>inline.xml</fileName></attributes>");
		transformer("AddInlineMailAttachment", null).transform(new Object[] {xml("<x>1</x>"), attributes}, mm);
		assertEquals("inline.xml", mm.getAttachmentName(0));
	}

	@Test
	public void aesEncryptThenUncrypt() throws Exception
	{
		File enc = new File(dir, "aes.bin"), clear = new File(dir, "aes.txt");
		transformer("AesEncryptTransformer", "0123456789abcdef:fedcba9876543210").transform(new Object[] {"secret".getBytes(), "txt"}, enc);
		assertTrue(enc.length() == 16);
		transformer("AesUncryptTransformer", null, "key=0123456789abcdef", "iv=fedcba9876543210").transform(enc, clear);
		assertEquals("secret", new String(Files.readAllBytes(clear.toPath())));
	}

	@Test
	public void pgpCryptThenUncrypt() throws Exception
	{
		File sec = new File(dir, "sec.asc"), pub = new File(dir, "pub.asc"), enc = new File(dir, "msg.pgp");
		PgpEncryption.generateRSAKeyPair("lab@example.org", "pass", sec, pub, true);
		BlobContainer out = new BlobContainer("p", "1", enc.getAbsolutePath());
		transformer("PGPCryptTransformer", null, "publicKeyFile=" + pub, "armor=true").transform(new Object[] {xml("<r><v>42</v></r>")}, out);
		assertTrue(new String(Files.readAllBytes(enc.toPath())).startsWith("-----BEGIN PGP MESSAGE-----"));
		DomMappedRecord back = xml("<r/>");
		transformer("PGPUncryptTransformer", null, "secretKeyFile=" + sec, "passphrase=pass").transform(out, back);
		assertEquals("42", back.getFirstValue("v"));
		// byte[] input, as the byte[] branches take it
		transformer("PGPCryptTransformer", null, "publicKeyFile=" + pub).transform("<r><v>43</v></r>".getBytes(), out);
		transformer("PGPUncryptTransformer", null, "secretKeyFile=" + sec, "passphrase=pass").transform(Files.readAllBytes(enc.toPath()), back);
		assertEquals("43", back.getFirstValue("v"));
		try
		{
			transformer("PGPUncryptTransformer", null, "secretKeyFile=" + sec).transform(out, back);
			fail("no passphrase accepted");
		}
		catch (RuntimeException x)
		{
			assertEquals("passphrase is not defined", x.getMessage());
		}
	}

	static File pdf(String name) throws Exception
	{
		File pdf = new File(dir, name);
		new Txt2PdfTransformer().transform("Hello PDF\nsecond line", pdf);
		return pdf;
	}

	@Test
	public void txt2PdfTransformer() throws Exception
	{
		File pdf = new File(dir, "t.pdf");
		transformer("Txt2PdfTransformer", null, "title=Lab").transform(new Object[] {"Hello PDF"}, pdf);
		assertEquals("Lab", org.apache.pdfbox.pdmodel.PDDocument.load(pdf).getDocumentInformation().getTitle());
	}

	@Test
	public void txt2PdfTransformerKeepsAControlRecordToItsOwnCall() throws Exception
	{
		File once = new File(dir, "once.pdf"), pdf = new File(dir, "after.pdf");
		Transformer t = transformer("Txt2PdfTransformer", null, "title=Lab");
		t.transform(new Object[] {"Hello PDF", xml("<c><title>Once</title></c>")}, once);
		t.transform(new Object[] {"Hello PDF"}, pdf);
		assertEquals("Once", org.apache.pdfbox.pdmodel.PDDocument.load(once).getDocumentInformation().getTitle());
		assertEquals("Lab", org.apache.pdfbox.pdmodel.PDDocument.load(pdf).getDocumentInformation().getTitle());
	}

	@Test
	public void pdfRotator() throws Exception
	{
		File turned = new File(dir, "r.pdf");
		transformer("PDFRotator", null, "rotation=90").transform(pdf("p.pdf"), turned);
		assertEquals(90, org.apache.pdfbox.pdmodel.PDDocument.load(turned).getPage(0).getRotation());
	}

	@Test
	public void pdf2TxtTransformer() throws Exception
	{
		File txt = new File(dir, "p.txt");
		transformer("Pdf2TxtTransformer", null).transform(new Object[] {pdf("q.pdf")}, txt);
		assertTrue(new String(Files.readAllBytes(txt.toPath())).contains("Hello PDF"));
	}

	@Test
	public void imageToPdfTransformer() throws Exception
	{
		File img = new File(dir, "i.png"), ipdf = new File(dir, "i.pdf");
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", img);
		transformer("ImageToPdfTransformer", null).transform(img, ipdf);
		assertTrue(new String(Files.readAllBytes(ipdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
	}

	@Test
	public void apicryptThenApiuncrypt() throws Exception
	{
		File keys = new File(dir, "apicrypt");
		keys.mkdirs();
		Files.write(new File(keys, "alice.key").toPath(), "alice-key".getBytes());
		Files.write(new File(keys, "lab.key").toPath(), "lab-key".getBytes());
		MailMessage mm = new MailMessage();
		mm.setFromAddress("alice@example.org");
		mm.setToAddress("lab@example.org");
		mm.setText("glucose 5.2");
		MailMessage crypted = (MailMessage) transformer("ApicryptTransformer", null, "keypath=" + keys).transform(new Object[] {mm}, null);
		assertTrue(crypted.getText(), crypted.getText().startsWith("-----APICRYPT alice lab-----"));
		MailMessage clear = (MailMessage) transformer("ApiuncryptTransformer", null, "keypath=" + keys, "keyname=lab").transform(crypted, null);
		assertEquals("glucose 5.2", clear.getText());
		mm.setToAddress("nobody@example.org");
		try
		{
			transformer("ApicryptTransformer", null, "keypath=" + keys).transform(mm, null);
			fail("crypted for an unknown destination");
		}
		catch (RuntimeException x)
		{
			assertTrue(String.valueOf(x), String.valueOf(x).contains("no Apicrypt key for destination 'nobody'"));
		}
	}

	@Test
	public void oruReportToPdf() throws Exception
	{
		File oru = new File(dir, "oru.pdf");
		DomMappedRecord msg = xml("<ORU><MSH><DateTimeOfMessage><Time>20240315102000</Time></DateTimeOfMessage></MSH>"
				+ "<OBX><SetIdObx1>1</SetIdObx1><ObservationIdentifier><Identifier>GLU</Identifier><Text>Glucose</Text></ObservationIdentifier>"
				+ "<ObservationValue>5.2</ObservationValue><Units><Identifier>mmol/l</Identifier></Units></OBX></ORU>");
		transformer("Oru2Pdf", null).transform(new Object[] {msg, oru.getAbsolutePath()}, null);
		assertTrue(oru.length() > 500);
	}

	@Test
	public void patientBeanReadsOnWithoutAFamilyNameAndTakesTheMaidenNameAsFamilyName()
	{
		zenvizo.util.PatientBean pb = new zenvizo.util.PatientBean();
		pb.setFromHl7(xml("<ORU><PID><PatientName><GivenName>Anne</GivenName></PatientName></PID>"
				+ "<PV1><AssignedPatientLocation><PointOfCare>CARDIO</PointOfCare></AssignedPatientLocation></PV1></ORU>"));
		assertEquals("Anne", pb.getPrenom());
		assertEquals("CARDIO", pb.getUf());
		pb = new zenvizo.util.PatientBean();
		pb.setFromHprim(xml("<HPRIM><PAT01><P><NomDuPatient><NomDeFamille>MARTIN</NomDeFamille><Prenom>Anne</Prenom></NomDuPatient>"
				+ "<NomDeJeuneFille>DURAND</NomDeJeuneFille></P></PAT01></HPRIM>"), false, true);
		assertEquals("MARTIN", pb.getNomUsuel());
		assertEquals("DURAND", pb.getNomFamille());
	}

	@Test
	public void oruReportToPdfWithAUnitlessResult() throws Exception
	{
		File oru = new File(dir, "oru-inr.pdf");
		DomMappedRecord msg = xml("<ORU><MSH><DateTimeOfMessage><Time>20240315102000</Time></DateTimeOfMessage></MSH>"
				+ "<OBX><SetIdObx1>1</SetIdObx1><SetIdObx2>NM</SetIdObx2><ObservationIdentifier><Identifier>INR</Identifier><Text>INR</Text></ObservationIdentifier>"
				+ "<ObservationValue>1.1</ObservationValue></OBX></ORU>");
		transformer("Oru2Pdf", null).transform(new Object[] {msg, oru.getAbsolutePath()}, null);
		try (org.apache.pdfbox.pdmodel.PDDocument d = org.apache.pdfbox.pdmodel.PDDocument.load(oru))
		{
			assertTrue(new org.apache.pdfbox.text.PDFTextStripper().getText(d).contains("1.1"));
		}
	}

	@Test
	public void documentTransformerImageToPdfAndNoOfficeToConvertWith() throws Exception
	{
		File img = new File(dir, "scan.png"), pdf = new File(dir, "scan.pdf"), txt = new File(dir, "note.txt");
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", img);
		transformer("DocumentTransformer", null).transform(img, pdf);
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
		Files.write(txt.toPath(), "note".getBytes());
		java.net.ServerSocket free = new java.net.ServerSocket(0);
		free.close();
		try
		{
			transformer("DocumentTransformer", null, "host=127.0.0.1", "port=" + free.getLocalPort()).transform(txt, new File(dir, "note.pdf"));
			fail("converted with no office server");
		}
		catch (RuntimeException x)
		{
			assertTrue(String.valueOf(x.getCause()), String.valueOf(x.getCause()).contains("connection failed"));
		}
	}

	@Test
	public void documentTransformerFitsATallImageOnThePage() throws Exception
	{
		File img = new File(dir, "receipt.png"), pdf = new File(dir, "receipt.pdf");
		java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(40, 2000, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = bi.getGraphics();
		g.setColor(java.awt.Color.RED);
		g.fillRect(0, 1900, 40, 100); // the foot of the receipt
		javax.imageio.ImageIO.write(bi, "png", img);
		transformer("DocumentTransformer", null).transform(img, pdf);
		try (org.apache.pdfbox.pdmodel.PDDocument d = org.apache.pdfbox.pdmodel.PDDocument.load(pdf))
		{
			java.awt.image.BufferedImage page = new org.apache.pdfbox.rendering.PDFRenderer(d).renderImage(0);
			boolean foot = false;
			for (int y = 0; y < page.getHeight() && !foot; y++)
				for (int x = 0; x < page.getWidth() && !foot; x++)
					foot = page.getRGB(x, y) == 0xFFFF0000;
			assertTrue("the foot of the image is off the page", foot);
		}
	}

	/**
	 * DocumentTransformer (through tools.DocumentConverter, JODConverter) turns a text file into a PDF with the
	 * LibreOffice of the machine, started headless on a free port as JODConverter expects; skipped without soffice.
	 */
	@Test
	public void documentTransformerConvertsATextFileThroughOffice() throws Exception
	{
		org.junit.Assume.assumeTrue(new File("/usr/bin/soffice").canExecute());
		java.net.ServerSocket free = new java.net.ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		Process office = new ProcessBuilder("/usr/bin/soffice", "--headless", "--norestore", "-env:UserInstallation=" + new File(dir, "lo").toURI(),
				"--accept=socket,host=127.0.0.1,port=" + port + ";urp;").redirectErrorStream(true).redirectOutput(new File(dir, "soffice.log")).start();
		try
		{
			for (int i = 0; i < 600 && !connects(port); i++)
				Thread.sleep(100);
			File txt = new File(dir, "report.txt"), pdf = new File(dir, "report.pdf");
			Files.write(txt.toPath(), "Glycemie 5.2 mmol/l".getBytes());
			transformer("DocumentTransformer", null, "host=127.0.0.1", "port=" + port).transform(txt, pdf);
			try (org.apache.pdfbox.pdmodel.PDDocument d = org.apache.pdfbox.pdmodel.PDDocument.load(pdf))
			{
				assertTrue(new org.apache.pdfbox.text.PDFTextStripper().getText(d).contains("Glycemie 5.2 mmol/l"));
			}
		}
		finally
		{
			office.toHandle().descendants().forEach(ProcessHandle::destroy);
			office.destroy();
		}
	}

	static boolean connects(int port)
	{
		try (java.net.Socket s = new java.net.Socket("127.0.0.1", port))
		{
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/** The server started on a copy of the example base's conf/ (unless a test before started it): its naming holds jdbc/bpm, where process blobs are kept. */
	static void server() throws Exception
	{
		if (System.getProperty("zenvizo.base") == null)
		{
			File base = Files.createTempDirectory("zenvizo-base").toFile();
			new File(base, "conf").mkdirs();
			for (File f : new File("base/conf").listFiles())
				if (f.isFile())
					Files.copy(f.toPath(), new File(base, "conf/" + f.getName()).toPath());
			System.setProperty("zenvizo.base", base.getPath());
		}
		zenvizo.server.Manager.getInstance();
	}

	@Test
	public void hpmToPdfIntoAProcessBlob() throws Exception
	{
		server();
		File pdf = new File(dir, "hpm.pdf");
		DomMappedRecord r = xml("<HPRIM><NomPatient>DUPONT</NomPatient><PrenomPatient>Jean</PrenomPatient><CompteRendu>ok</CompteRendu></HPRIM>");
		transformer("HpmToPdf", null).transform(new Object[] {r}, new BlobContainer("p", "1", pdf.getAbsolutePath()));
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
	}

	@Test
	public void b2MailTransformerAddressesTheB2File() throws Exception
	{
		File b2 = new File(dir, "noemie.b2");
		Files.write(b2.toPath(), "000 B2 CPAM cpam.lab@example.org 20240315\r\n100 ROW\r\n".getBytes());
		MailMessage mm = (MailMessage) transformer("B2MailTransformer", null).transform(
				new Object[] {new BlobContainer("p", "1", b2.getAbsolutePath()), "B2 return"}, new MailMessage());
		assertEquals("cpam.lab@example.org", mm.getToAddress());
		assertEquals("noemie.b2", mm.getAttachmentName(0));
	}

	@Test
	public void hl7v2v3PostProcFillsTheV3Registration() throws Exception
	{
		DomMappedRecord adt = xml("<ADT><MSH><MessageControlId>MSG42</MessageControlId><DateTimeOfMessage><Time>20240315102000</Time></DateTimeOfMessage>"
				+ "<ProcessingId>P</ProcessingId></MSH><EVN><RecordedDateTime><Time>20240315101500</Time></RecordedDateTime></EVN>"
				+ "<PID><PatientIdentifierList><Id>123456</Id><AssigningAuthority><UniversalId>1.2.250.1</UniversalId></AssigningAuthority></PatientIdentifierList>"
				+ "<PatientAddress><City>Paris</City><RipOrPostalCode>75001</RipOrPostalCode></PatientAddress></PID></ADT>");
		// the output as the mapping before it leaves it: the author, the subject with its address, name and gender
		hl7OrgV3.PRPAIN101001UV01Document v3 = hl7OrgV3.PRPAIN101001UV01Document.Factory.parse("<PRPA_IN101001UV01 xmlns='urn:hl7-org:v3'>"
				+ "<controlActProcess><authorOrPerformer><assignedPerson><id root='1.2.250.9'/><assignedPerson><name/></assignedPerson>"
				+ "<representedOrganization><id root='1.2.250.10'/></representedOrganization></assignedPerson></authorOrPerformer><subject><registrationEvent><subject1><identifiedPerson><addr/><identifiedPerson><name/><administrativeGenderCode code='M'/></identifiedPerson></identifiedPerson>"
				+ "</subject1></registrationEvent></subject></controlActProcess></PRPA_IN101001UV01>");
		new Hl7v2v3PostProc().postProcess(new Object[] {adt}, v3);
		String xml = v3.xmlText();
		assertTrue(xml, xml.contains("extension=\"MSG42\"") && xml.contains("<effectiveTime value=\"20240315101500\"/>") && xml.contains("<addr use=\"H\"/>"));
	}

	@Test
	public void hl7v2v3PostProcWithoutASendingOrganization() throws Exception
	{
		DomMappedRecord adt = xml("<ADT><MSH><MessageControlId>MSG43</MessageControlId></MSH><EVN><RecordedDateTime><Time>20240315101500</Time></RecordedDateTime></EVN>"
				+ "<PID><PatientIdentifierList><Id>123456</Id></PatientIdentifierList></PID></ADT>");
		// an ADT whose MSH names no SendingFacility: the mapping leaves the author without an organization
		hl7OrgV3.PRPAIN101001UV01Document v3 = hl7OrgV3.PRPAIN101001UV01Document.Factory.parse("<PRPA_IN101001UV01 xmlns='urn:hl7-org:v3'>"
				+ "<controlActProcess><authorOrPerformer><assignedPerson><id root='1.2.250.9'/><assignedPerson><name/></assignedPerson></assignedPerson></authorOrPerformer>"
				+ "<subject><registrationEvent><subject1><identifiedPerson><identifiedPerson><name/><administrativeGenderCode code='M'/></identifiedPerson></identifiedPerson>"
				+ "</subject1></registrationEvent></subject></controlActProcess></PRPA_IN101001UV01>");
		new Hl7v2v3PostProc().postProcess(new Object[] {adt}, v3);
		String xml = v3.xmlText();
		assertTrue(xml, xml.contains("extension=\"MSG43\"") && !xml.contains("assigningOrganization"));
	}

	@Test
	public void hl7v2v3PostProcBuildsTheSubjectOfARegistrationItAdds() throws Exception
	{
		DomMappedRecord adt = xml("<ADT><MSH><MessageControlId>MSG44</MessageControlId></MSH><EVN><RecordedDateTime><Time>20240315101500</Time></RecordedDateTime></EVN>"
				+ "<PID><PatientIdentifierList><Id>123456</Id></PatientIdentifierList><PatientAddress><City>Paris</City></PatientAddress></PID></ADT>");
		// an output the mapping left without a subject: the registration event, its subject1 and the identified person are added
		hl7OrgV3.PRPAIN101001UV01Document v3 = hl7OrgV3.PRPAIN101001UV01Document.Factory.newInstance();
		new Hl7v2v3PostProc().postProcess(new Object[] {adt}, v3);
		String xml = v3.xmlText().replace("urn:", "");
		assertTrue(xml, xml.contains("<subject1><identifiedPerson><addr use=\"H\"><city>Paris</city></addr><identifiedPerson/></identifiedPerson></subject1>"));
	}

	/** Each type of message is kept for its own timeout: a check of another type, with a shorter timeout, forgets none of them. */
	@Test
	public void isDuplicateKeepsEachTypeForItsOwnTimeout() throws Exception
	{
		assertFalse(engine.isDuplicate("ORDER 1", "orders", 3600000L, true));
		for (long t = System.currentTimeMillis(); System.currentTimeMillis() < t + 2;)
			; // 2 ms pass, no sleep
		assertFalse(engine.isDuplicate("ACK 1", "acks", 1L, true));
		assertTrue(engine.isDuplicate("ORDER 1", "orders", 3600000L, true));
	}
}
