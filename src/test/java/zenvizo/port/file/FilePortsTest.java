package zenvizo.port.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import zenvizo.port.PortRun;

/** The file ports, as a process's invoke reaches them (ProcessContext.getProvider "java:..."), and XmlValidator's main. */
public class FilePortsTest {

	@BeforeClass
	public static void server() throws Exception {
		PortRun.server();
	}

	@Test
	public void fileUtil() throws Exception {
		File dir = Files.createTempDirectory("fileport").toFile();
		FileUtil file = (FileUtil) PortRun.provider("zenvizo.port.file.FileUtil");
		file.put("hello", new File(dir, "a.txt").getPath());
		file.copyFile(new File(dir, "a.txt").getPath(), new File(dir, "b.txt").getPath());
		assertArrayEquals(new String[] { new File(dir, "a.txt").getAbsolutePath(), new File(dir, "b.txt").getAbsolutePath() },
				file.list(dir.getPath(), "*.txt", "name+"));
		assertEquals("hello", file.getContent(new File(dir, "b.txt").getPath()));
		try {
			file.getContent(new File(dir, "none.txt").getPath());
			fail("no file");
		} catch (IOException expected) {
		}
	}

	@Test
	public void compressUtil() throws Exception {
		File dir = Files.createTempDirectory("zipport").toFile();
		Files.write(new File(dir, "one.txt").toPath(), "1".getBytes());
		Files.write(new File(dir, "two.txt").toPath(), "22".getBytes());
		File zip = new File(dir.getParentFile(), dir.getName() + ".zip");
		CompressUtil compress = (CompressUtil) PortRun.provider("zenvizo.port.file.CompressUtil");
		compress.zipDir(dir.getPath(), zip.getPath());
		assertEquals(2, compress.listZip(zip).length);
		assertEquals("22", new String(Files.readAllBytes(compress.unzipFile(zip, dir.getName() + "/two.txt").toPath())));
		try {
			compress.unzipFile(zip);
			fail("two entries");
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage().contains("more than 1 entry (2)"));
		}
	}

	@Test
	public void xmlValidator() throws Exception {
		PortRun.write("order.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='order'>"
				+ "<xs:complexType><xs:sequence><xs:element name='qty' type='xs:positiveInteger'/></xs:sequence>"
				+ "</xs:complexType></xs:element></xs:schema>");
		PortRun.write("ok.xml", "<order><qty>3</qty></order>");
		PortRun.write("bad.xml", "<order><qty>-2</qty></order>");
		assertTrue(PortRun.run("zenvizo.port.file.XmlValidator", "order.xsd", "ok.xml").contains("ok.xml is valid"));
		String out = PortRun.run("zenvizo.port.file.XmlValidator", "order.xsd", "bad.xml");
		assertTrue(out, out.contains("bad.xml is not valid") && out.contains("'-2' of element 'qty' is not valid"));
	}
}
