package zenvizo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static zenvizo.util.TextToolsTest.has;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** The zenvizo.util tools that waited on other parts' classes (the record model, process, tools), run through ToolLauncher. */
public class WaitedToolsTest {
	static final String KEY = "7938676853397372616a4e54326b6e68", IV = "4748336a6f686934735a346775777373";

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void jsonDocumentAesGzipRoundTrip() throws Exception {
		File src = ToolRun.write("jsrc/doc.txt", "secret content\n");
		String out = ToolRun.run("zenvizo.util.JsonDocument", "-o", "write", "-f", src.getPath(), "-c", "gz", "-e", "aes", "-p", "aes-key=" + KEY, "-p", "aes-iv=" + IV);
		ToolRun.write("doc.json", out.substring(out.indexOf('{'), out.lastIndexOf('}') + 1));
		has(ToolRun.run("zenvizo.util.JsonDocument", "-o", "read", "-j", "doc.json", "-p", "aes-key=" + KEY, "-p", "aes-iv=" + IV), "doc.txt (15 bytes) extrait");
		assertEquals("secret content\n", read(new File(ToolRun.base(), "doc.txt")));
	}

	@Test
	public void jsonDocumentShowsAndListsAnAesEntryWithItsKeys() throws Exception {
		File src = ToolRun.write("jshow/shown.txt", "shown content\n");
		String out = ToolRun.run("zenvizo.util.JsonDocument", "-o", "write", "-f", src.getPath(), "-e", "aes", "-p", "aes-key=" + KEY, "-p", "aes-iv=" + IV);
		ToolRun.write("shown.json", out.substring(out.indexOf('{'), out.lastIndexOf('}') + 1));
		has(ToolRun.run("zenvizo.util.JsonDocument", "-o", "read", "-j", "shown.json", "-out", "-p", "aes-key=" + KEY, "-p", "aes-iv=" + IV),
				"shown.txt (14 bytes) extrait :\nshown content\n");
		has(ToolRun.run("zenvizo.util.JsonDocument", "-o", "xml", "-j", "shown.json", "-p", "aes-key=" + KEY, "-p", "aes-iv=" + IV), "<size>14</size>");
	}

	@Test
	public void jsonDocumentWithoutAesKeysStoresPlainDataUnlabelled() throws Exception {
		File src = ToolRun.write("jplain/plain.txt", "plain content\n");
		String out = ToolRun.run("zenvizo.util.JsonDocument", "-o", "write", "-f", src.getPath(), "-e", "aes");
		ToolRun.write("plain.json", out.substring(out.indexOf('{'), out.lastIndexOf('}') + 1));
		has(ToolRun.run("zenvizo.util.JsonDocument", "-o", "read", "-j", "plain.json", "-out", "-p", "aes-key=" + KEY, "-p", "aes-iv=" + IV),
				"plain.txt (14 bytes) extrait :\nplain content\n");
	}

	@Test
	public void fileUtilityAndZipUtility() throws Exception {
		File txt = ToolRun.write("zsrc/u.txt", "l1\nl2\n");
		ToolRun.run("zenvizo.util.FileUtility", "-o", "todos", "-f", txt.getPath());
		assertEquals("l1\r\nl2\r\n", read(txt));
		File zip = new File(ToolRun.base(), "uz.zip"), dir = new File(ToolRun.base(), "uzout");
		ToolRun.run("zenvizo.util.ZipUtility", "-c", "-d", "zsrc", "-f", zip.getPath());
		ToolRun.run("zenvizo.util.ZipUtility", "-x", "-f", zip.getPath(), "-d", dir.getPath());
		assertEquals("l1\r\nl2\r\n", read(new File(dir, "zsrc/u.txt")));
		has(ToolRun.run("zenvizo.util.ZipUtility", "-value", "pear apple fig"), "UNZIP=[pear apple fig]");
		ToolRun.run("zenvizo.util.ZipUtility", "-c", "-d", "zsrc"); // no -f: the archive beside the folder
		assertTrue(new File(ToolRun.base(), "zsrc.zip").isFile());
		File gz = new File(ToolRun.base(), "g.dat"); // a gzip file without ".gz" is kept
		try (java.util.zip.GZIPOutputStream g = new java.util.zip.GZIPOutputStream(new FileOutputStream(gz))) { g.write("gz data".getBytes()); }
		ToolRun.run("zenvizo.util.ZipUtility", "-x", "-format", "gzip", "-f", gz.getPath());
		assertEquals("gz data", read(new File(gz.getPath() + ".clear")));
	}

	@Test
	public void xmlFormaterAndLdifParser() throws Exception {
		File xml = ToolRun.write("fmt.xml", "<a><b id=\"1\">x</b><d>y</d></a>");
		has(ToolRun.run("zenvizo.util.XmlFormater", "-f", xml.getPath(), "-t", "2"), "<a>\n  <b id=\"1\">x</b>\n  <d>y</d>\n</a>");
		File ldif = ToolRun.write("p.ldif", "dn: cn=Bob,dc=example,dc=org\nobjectClass: person\ncn: Bob\n\ndn: cn=Ann,dc=example,dc=org\ncn: Ann\n");
		String recs = ToolRun.run("zenvizo.util.LdifParser", ldif.getPath());
		has(recs, "<person><dn>cn=Bob,dc=example,dc=org</dn><objectClass>person</objectClass><cn>Bob</cn></person>");
		assertTrue(recs.contains("<cn>Ann</cn>"));
	}

	@Test
	public void json2Xml() throws Exception {
		File j = ToolRun.write("j.json", "{\"a\":1,\"c\":{\"d\":\"e\"}}");
		has(ToolRun.run("zenvizo.util.Json2Xml", j.getPath()), "<data>\n  <a>1</a>\n  <c>\n    <d>e</d>\n  </c>\n</data>");
	}

	@Test
	public void xmlExtractor() throws Exception {
		File xml = ToolRun.write("ext.xml", "<a><b>x</b><b>y</b></a>");
		has(ToolRun.run("zenvizo.util.XmlExtractor", "/a/b", xml.getPath()), "resp[0]=x\nresp[1]=y");
	}

	@Test
	public void updateProperties() throws Exception {
		File src = ToolRun.write("src.properties", "a=new\nd=C:\\\\data\ne=C:\\\\tmp\n"), dst = ToolRun.write("dst.properties", "# keep\na=old\nc=3\nd=x\n");
		ToolRun.run("zenvizo.util.UpdateProperties", src.getPath(), dst.getPath());
		assertTrue(read(dst).startsWith("# keep\na=new\nc=\n"));
		java.util.Properties p = new java.util.Properties(); // backslashes read back as written (d: kept key, e: added key)
		try (java.io.FileInputStream in = new java.io.FileInputStream(dst)) { p.load(in); }
		assertEquals("C:\\data", p.getProperty("d"));
		assertEquals("C:\\tmp", p.getProperty("e"));
	}

	@Test
	public void aesEncryption() throws Exception {
		String enc = ToolRun.run("zenvizo.util.AesEncryption", "-e", "-K", KEY, "-iv", IV, "-data", "hello aes").trim();
		assertEquals("ENCRYPTED=6DQBsVQHed9cDhi19gtpgQ==", enc); // as openssl enc -aes-128-cbc gives it
		has(ToolRun.run("zenvizo.util.AesEncryption", "-d", "-K", KEY, "-iv", IV, "-data", enc.substring(10)), "UNCRYPTED=hello aes");
	}

	/** A jar of ${zenvizo.home}/lib holding zenvizo/util/Cipher.class (version 1 by its @ClassVersion). */
	static File libJar() throws Exception {
		File jar = new File(ToolRun.base(), "lib/zenvizo-util.jar");
		jar.getParentFile().mkdirs();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(jar))) {
			z.putNextEntry(new ZipEntry("zenvizo/util/Cipher.class"));
			z.write(Files.readAllBytes(new File(Cipher.class.getResource("Cipher.class").toURI()).toPath()));
		}
		return jar;
	}

	@Test
	public void jarUtility() throws Exception {
		has(ToolRun.run("zenvizo.util.JarUtility", libJar().getPath()), "zenvizo/util/Cipher.class");
	}

	@Test
	public void jarVersionBean() throws Exception {
		libJar();
		String out = ToolRun.run("zenvizo.util.JarVersionBean", "zenvizo-util.jar");
		has(out, "name=zenvizo-util.jar\nversion=1\n");
		assertTrue(out, out.trim().endsWith("2024")); // lastModified: the latest @ClassVersion date (dd/MM/yyyy)
	}

	@Test
	public void classVersionBean() throws Exception {
		libJar();
		has(ToolRun.run("zenvizo.util.ClassVersionBean", "-j", "zenvizo-util.jar"), "zenvizo.util.Cipher : version = 1 - History :");
	}

	@Test
	public void packageContentAndUtility() throws Exception {
		has(ToolRun.run("zenvizo.util.PackageContent", "zenvizo.acp.tunneling"), "zenvizo.acp.tunneling.AcpSession");
		has(ToolRun.run("zenvizo.util.Utility"), "java.vm.version = ");
	}

	@Test
	public void fastObjectLoader() throws Exception {
		File xml = ToolRun.write("fol/jeefs.xml", "<JmsServer><queueDefinition><name>IN</name></queueDefinition></JmsServer>");
		ToolRun.run("zenvizo.util.FastObjectLoader", xml.getPath());
		try (ObjectInputStream in = new ObjectInputStream(new java.io.FileInputStream(new File(xml.getParentFile(), "jeefs.fld")))) {
			assertEquals("IN", ((zenvizo.jms.server.conf.JmsServer) in.readObject()).getQueueDefinition()[0].getName());
		}
	}

	@Test
	public void fastObjectLoaderOnANameWithoutFolder() throws Exception {
		ToolRun.write("rel.xml", "<JmsServer><queueDefinition><name>REL</name></queueDefinition></JmsServer>");
		ToolRun.run("zenvizo.util.FastObjectLoader", "rel.xml"); // the tools run in the base folder
		assertTrue(new File(ToolRun.base(), "rel.fld").exists());
	}

	@Test
	public void fastObjectLoaderKeepsTwoNamesApart() throws Exception {
		File a = ToolRun.write("fol2/jeefs.xml", "<JmsServer><queueDefinition><name>A</name></queueDefinition></JmsServer>");
		File b = ToolRun.write("fol2/jeefs.old.xml", "<JmsServer><queueDefinition><name>B</name></queueDefinition></JmsServer>");
		ToolRun.run("zenvizo.util.FastObjectLoader", a.getPath() + "\n" + b.getPath());
		try (ObjectInputStream in = new ObjectInputStream(new java.io.FileInputStream(new File(b.getParentFile(), "jeefs.old.fld")))) {
			assertEquals("B", ((zenvizo.jms.server.conf.JmsServer) in.readObject()).getQueueDefinition()[0].getName());
		}
	}

	@Test
	public void jbUpdate() throws Exception {
		File zip = new File(ToolRun.base(), "upd.zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			z.putNextEntry(new ZipEntry("lib/new.txt"));
			z.write("v2".getBytes());
			z.putNextEntry(new ZipEntry("lib/../../" + ToolRun.base().getName() + "-outside.txt"));
			z.write("x".getBytes());
		}
		has(ToolRun.run("zenvizo.util.JBUpdate", zip.getPath()), "updated using zip entry lib/new.txt");
		assertEquals("v2", read(new File(ToolRun.base(), "lib/new.txt")));
		assertTrue(!new File(ToolRun.base().getParentFile(), ToolRun.base().getName() + "-outside.txt").exists()); // entries outside zenvizo.home are refused
	}

	@Test
	public void versionBrowser() throws Exception {
		libJar();
		ToolRun.run("zenvizo.util.VersionBrowser", "-f", ToolRun.base().getPath());
		has(read(new File(ToolRun.base(), "zenvizo-version.xml")), "<name>zenvizo-util.jar</name>");
		has(read(new File(ToolRun.base(), "zenvizo-version.xml")), "<name>zenvizo.util.Cipher</name>");
		has(read(new File(ToolRun.base(), "zenvizo-version.xml")), "<zenvizoVersion>"); // zenvizo/server/version.properties
	}

	@Test
	public void zenvizoVersionBeanDiff() throws Exception {
		String v = "<ZenvizoVersionBean><zenvizoVersion>5.0</zenvizoVersion><jarVersion><name>zenvizo-util.jar</name><packageVersion><name>zenvizo.util</name>"
				+ "<classVersion><name>zenvizo.util.Cipher</name><date>2024-01-01</date><reason>creation</reason>%s</classVersion></packageVersion></jarVersion></ZenvizoVersionBean>";
		File v1 = ToolRun.write("v1.xml", String.format(v, "")), v2 = ToolRun.write("v2.xml", String.format(v, "<date>2024-02-01</date><reason>fix</reason>"));
		has(ToolRun.run("zenvizo.util.ZenvizoVersionBean", v1.getPath(), v2.getPath()), "-> Class zenvizo.util.Cipher\n    -> 2024-02-01 : fix");
	}

	@Test
	public void processSearchUtility() throws Exception {
		File xml = ToolRun.write("psu/process.xml", "<process><name>hello</name><definitions>"
				+ "<port><name>in</name><type>jms</type><operation><name>receive</name><output>Text</output></operation></port>"
				+ "<message><name>Text</name><uri>java:java.lang.String</uri></message></definitions>"
				+ "<scope><name>main</name><sequence-number>0</sequence-number><sequence><name>steps</name><sequence-number>1</sequence-number>"
				+ "<receive><!--JavaClass zenvizo.process.bpel.Receive--><name>get</name><sequence-number>2</sequence-number>"
				+ "<port-name>in</port-name><operation-name>receive</operation-name></receive></sequence></scope></process>");
		has(ToolRun.run("zenvizo.util.ProcessSearchUtility", "-f", xml.getPath(), "-c", "activity", "-n", "Text"), "Port(s) in.receive\n    ACTIVITE     SEQ  NOM\n  * Receive        2  [ get ]");
	}

	@Test
	public void processSearchUtilityListsNestedBodiesAndSearchesFunctions() throws Exception {
		File xml = ToolRun.write("psu/nested.xml", "<process><name>hello</name><definitions>"
				+ "<port><name>in</name><type>jms</type><operation><name>receive</name><output>Text</output></operation></port>"
				+ "<port><name>fn</name><type>jms</type><operation><name>send</name><input>Out</input></operation></port>"
				+ "<message><name>Text</name><uri>java:java.lang.String</uri></message><message><name>Out</name><uri>java:java.lang.String</uri></message></definitions>"
				+ "<scope><name>main</name><sequence-number>0</sequence-number><sequence><name>steps</name><sequence-number>1</sequence-number>"
				+ "<switch><!--JavaClass zenvizo.process.bpel.Switch--><name>choose</name><sequence-number>2</sequence-number>" // no otherwise
				+ "<case-branch><name>text</name><sequence-number>3</sequence-number><condition>isMessageNotNull(\"Text\")</condition>"
				+ "<sequence><name>then</name><sequence-number>4</sequence-number><sequence><!--JavaClass zenvizo.process.bpel.Sequence--><name>inner</name><sequence-number>5</sequence-number>"
				+ "<receive><!--JavaClass zenvizo.process.bpel.Receive--><name>get</name><sequence-number>8</sequence-number><port-name>in</port-name><operation-name>receive</operation-name></receive>"
				+ "</sequence></sequence></case-branch></switch></sequence>"
				+ "<function><name>f</name><sequence><name>body</name><sequence-number>6</sequence-number>" // port fn is used in this function only
				+ "<invoke><!--JavaClass zenvizo.process.bpel.Invoke--><name>put</name><sequence-number>7</sequence-number><port-name>fn</port-name><operation-name>send</operation-name></invoke>"
				+ "</sequence></function></scope></process>");
		has(ToolRun.run("zenvizo.util.ProcessSearchUtility", "-f", xml.getPath(), "-c", "all", "-i"), "  * Sequence       4  [ then ]\n  * Sequence       5  [ inner ]\n  * Receive        8  [ get ]\nEllapsed time");
		has(ToolRun.run("zenvizo.util.ProcessSearchUtility", "-f", xml.getPath(), "-c", "port", "-n", "fn"), "PORT 'fn : 1 operations used / 1 total\n  1. send");
	}

	@Test
	public void processStats() throws Exception {
		String url = "jdbc:h2:" + new File(ToolRun.base(), "stats/bpm");
		try (Connection c = DriverManager.getConnection(url, "sa", "")) {
			c.createStatement().execute("create table ZENVIZO_BPM_PROCESS(PROC_NAME varchar(50), START_T bigint, END_T bigint, STATE varchar(20), STATE_ID int)");
			PreparedStatement ps = c.prepareStatement("insert into ZENVIZO_BPM_PROCESS values(?, ?, ?, 'x', ?)");
			for (Object[] r : new Object[][] {{"hello", 1000L, 3000L, 1}, {"copy", 2000L, 2500L, 2}}) {
				for (int i = 0; i < 4; i++) ps.setObject(i + 1, r[i]);
				ps.execute();
			}
		}
		File out = new File(ToolRun.base(), "stats/execs.txt");
		ToolRun.run("zenvizo.util.ProcessStats", "-o", "count", "-status", "1", "-data", "-output", out.getPath(), "db:-d", "db:h2", "db:-u", "db:sa", "db:-C", "db:" + url);
		assertEquals("hello;1000;3000\n", read(out));
	}

	@Test
	public void asyncBatchDB() throws Exception {
		String url = "jdbc:h2:" + new File(ToolRun.base(), "async/work");
		File res = ToolRun.write("async/res.xml", "<jdbc-resource><name>h2</name><driver>org.h2.Driver</driver><jdbc-source><jndi-name>jdbc/async</jndi-name>"
				+ "<config-property><config-property-name>url</config-property-name><config-property-value>" + url + "</config-property-value></config-property>"
				+ "<config-property><config-property-name>user</config-property-name><config-property-value>sa</config-property-value></config-property>"
				+ "</jdbc-source></jdbc-resource>");
		ToolRun.run("zenvizo.util.AsyncBatchDB", res.getPath());
		try (Connection c = DriverManager.getConnection(url, "sa", "")) {
			java.sql.ResultSet rs = c.createStatement().executeQuery("select count(*) from TEST_ASYNC");
			rs.next();
			assertEquals(16, rs.getInt(1)); // 16 rows added in batches of 5: stop flushes the last, partial one
		}
	}

	@Test
	public void copyUserFile() throws Exception {
		File home = new File(ToolRun.base(), "cuf/bob"), sys = new File(ToolRun.base(), "cuf/sys");
		ToolRun.write("cuf/bob/in/a.txt", "hello");
		sys.mkdirs();
		ToolRun.write("conf/principals.xml", "<principals><user><name>bob</name><password>pw</password><uid>5</uid><parameters>directory=" + home + "</parameters></user></principals>");
		has(ToolRun.run("-Dzenvizo.connector.standalone=true", "zenvizo.util.CopyUserFile", "-from", "in=" + sys, "-v"), "file a.txt moved");
		assertEquals("hello", read(new File(sys, "bob_a.txt")));
	}

	@Test
	public void copyUserFileTakesAControlledFileOnceOldEnough() throws Exception {
		File home = new File(ToolRun.base(), "cud/ann"), sys = new File(ToolRun.base(), "cud/sys");
		File a = ToolRun.write("cud/ann/in/a.txt", "late"), ok = ToolRun.write("cud/ann/in/a.ok", "");
		sys.mkdirs();
		ToolRun.write("conf/principals.xml", "<principals><user><name>ann</name><password>pw</password><uid>6</uid><parameters>directory=" + home + "</parameters></user></principals>");
		File prop = ToolRun.write("cud.properties", "delay=60000\nfromControlFile=.ok\nfromFilter=regex=txt$\n");
		String[] run = {"-Dzenvizo.connector.standalone=true", "zenvizo.util.CopyUserFile", "-prop", prop.getPath(), "-from", "in=" + sys};
		ToolRun.run(run); // younger than the delay: left for a later run
		long past = System.currentTimeMillis() - 120000;
		a.setLastModified(past);
		ok.setLastModified(past);
		ToolRun.run(run);
		assertEquals("late", read(new File(sys, "ann_a.txt")));
	}

	static final String MAIL = "From: Alice <alice@example.org>\r\nTo: bob@example.org\r\nSubject: report\r\nMIME-Version: 1.0\r\n"
			+ "Content-Type: multipart/mixed; boundary=\"XX\"\r\n\r\n--XX\r\nContent-Type: %s\r\n\r\n%s\r\n--XX\r\n%s\r\n--XX--\r\n";

	@Test
	public void mailUtility() throws Exception {
		File eml = ToolRun.write("mu/m.eml", String.format(MAIL, "text/plain", "see attached", "Content-Type: text/plain; name=\"r.txt\"\r\n"
				+ "Content-Disposition: attachment; filename=\"r.txt\"\r\nContent-Transfer-Encoding: base64\r\n\r\ncmVzdWx0cwo="));
		has(ToolRun.run("zenvizo.util.MailUtility", "-c", "extract", "-f", eml.getPath(), "-dir", new File(ToolRun.base(), "mu/out").getPath()), "-> PJ 1 : r.txt (8 bytes)");
		assertEquals("results\n", read(new File(ToolRun.base(), "mu/out/r.txt")));
	}

	@Test
	public void apicryptProxyMail() throws Exception {
		File eml = ToolRun.write("apm/proxy.eml", String.format(MAIL, "text/xml", "<StructureXMLApicrypt><IDENT>42</IDENT><from>dr.a@apicrypt.example</from>"
				+ "<to><email>dr.b@apicrypt.example</email><email>dr.c@apicrypt.example</email></to></StructureXMLApicrypt>",
				"Content-Type: message/rfc822\r\n\r\nFrom: dr.a@apicrypt.example\r\nTo: dr.b@apicrypt.example\r\nSubject: resultats\r\n\r\nbody text"));
		String out = ToolRun.run("zenvizo.util.ApicryptProxyMail", eml.getPath());
		has(out, "ident=42");
		has(out, "to=dr.b@apicrypt.example,dr.c@apicrypt.example");
		has(out, "Subject: resultats");
		has(out, "{\n  \"ident\": \"42\",\n  \"from\": \"dr.a@apicrypt.example\",\n  \"to\": \"dr.b@apicrypt.example,dr.c@apicrypt.example\"\n}");
	}
}
