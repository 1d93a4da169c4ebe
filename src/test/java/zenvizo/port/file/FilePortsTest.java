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
import zenvizo.process.GenUtility;
import zenvizo.process.ProcessContext;
import zenvizo.server.Manager;

/** The file ports, as a process's invoke reaches them (ProcessContext.getProvider "java:..."), and XmlValidator's main. */
public class FilePortsTest {

	/** The server's services (its lock factory) that the ports look up, from a copy of base/conf. */
	@BeforeClass
	public static void server() throws Exception {
		if (System.getProperty("zenvizo.base") == null) {
			File base = Files.createTempDirectory("portsbase").toFile();
			new File(base, "conf").mkdirs();
			for (File f : new File("base/conf").listFiles())
				if (f.isFile())
					Files.copy(f.toPath(), new File(base, "conf/" + f.getName()).toPath());
			System.setProperty("zenvizo.base", base.getPath());
		}
		Manager.getInstance();
	}

	/** What the generated invoke of a java port does: the provider of the uri, then its configure. */
	static Object port(String cls) throws Exception {
		ProcessContext context = new ProcessContext();
		context.setClassLoader(FilePortsTest.class.getClassLoader());
		Object target = context.getProvider("p", "java:" + cls);
		GenUtility.configure(target, new String[] { "portName", "activityName" }, new String[] { "p", "invoke" });
		return target;
	}

	@Test
	public void fileUtil() throws Exception {
		File dir = Files.createTempDirectory("fileport").toFile();
		FileUtil file = (FileUtil) port("zenvizo.port.file.FileUtil");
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
		CompressUtil compress = (CompressUtil) port("zenvizo.port.file.CompressUtil");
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
