package zenvizo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static zenvizo.util.TextToolsTest.has;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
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
	public void fileUtilityAndZipUtility() throws Exception {
		File txt = ToolRun.write("zsrc/u.txt", "l1\nl2\n");
		ToolRun.run("zenvizo.util.FileUtility", "-o", "todos", "-f", txt.getPath());
		assertEquals("l1\r\nl2\r\n", read(txt));
		File zip = new File(ToolRun.base(), "uz.zip"), dir = new File(ToolRun.base(), "uzout");
		ToolRun.run("zenvizo.util.ZipUtility", "-c", "-d", "zsrc", "-f", zip.getPath());
		ToolRun.run("zenvizo.util.ZipUtility", "-x", "-f", zip.getPath(), "-d", dir.getPath());
		assertEquals("l1\r\nl2\r\n", read(new File(dir, "zsrc/u.txt")));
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
		File src = ToolRun.write("src.properties", "a=new\n"), dst = ToolRun.write("dst.properties", "# keep\na=old\nc=3\n");
		ToolRun.run("zenvizo.util.UpdateProperties", src.getPath(), dst.getPath());
		assertTrue(read(dst).startsWith("# keep\na=new\nc=\n"));
	}

	@Test
	public void aesEncryption() throws Exception {
		String enc = ToolRun.run("zenvizo.util.AesEncryption", "-e", "-K", KEY, "-iv", IV, "-data", "hello aes").trim();
		assertEquals("ENCRYPTED=6DQBsVQHed9cDhi19gtpgQ==", enc); // as openssl enc -aes-128-cbc gives it
		has(ToolRun.run("zenvizo.util.AesEncryption", "-d", "-K", KEY, "-iv", IV, "-data", enc.substring(10)), "UNCRYPTED=hello aes");
	}

	/** A jar of ${zenvizo.home}/lib holding zenvizo/util/Cipher.class (version 1 by its @ClassVersion). */
	static File libJar() throws Exception {
		File jar = new File(ToolRun.base(), "lib/zu.jar");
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
		has(ToolRun.run("zenvizo.util.JarVersionBean", "zu.jar"), "name=zu.jar\nversion=1\n");
	}

	@Test
	public void classVersionBean() throws Exception {
		libJar();
		has(ToolRun.run("zenvizo.util.ClassVersionBean", "-j", "zu.jar"), "zenvizo.util.Cipher : version = 1 - History :");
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
	public void jbUpdate() throws Exception {
		File zip = new File(ToolRun.base(), "upd.zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			z.putNextEntry(new ZipEntry("lib/new.txt"));
			z.write("v2".getBytes());
		}
		has(ToolRun.run("zenvizo.util.JBUpdate", zip.getPath()), "updated using zip entry lib/new.txt");
		assertEquals("v2", read(new File(ToolRun.base(), "lib/new.txt")));
	}
}
