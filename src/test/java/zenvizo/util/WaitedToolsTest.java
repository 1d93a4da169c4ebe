package zenvizo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static zenvizo.util.TextToolsTest.has;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** The zenvizo.util tools that waited on the record model (FileUtility, JsonDocument, ZipUtility, XmlFormater, LdifParser), run through ToolLauncher. */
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
}
