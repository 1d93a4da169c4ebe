package zenvizo.port.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import zenvizo.port.PortRun;
import zenvizo.process.NormalizedMessage;
import zenvizo.process.ProcessContext;
import zenvizo.process.ProcessRuntime;
import zenvizo.record.DelegateRec;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.server.InitialServerContext;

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

	/**
	 * The runtime of a running process, as the server gives it to its ports: the Deployer puts a
	 * ProcessRuntime in the bean's environment (services/processRuntime), the Dispatcher hands it the
	 * process's context, whose "Environment" message holds the processId.
	 */
	static ProcessContext runningProcess() throws Exception {
		ProcessContext pc = new ProcessContext();
		pc.setName("Orders");
		NormalizedMessage env = new NormalizedMessage("Environment");
		DomMappedRecord rec = DelegateRec.createMappedRecord();
		rec.setRecordName("Environment");
		rec.put("processId", "p-42");
		env.setContent(rec);
		pc.addMessage(env);
		NormalizedMessage order = new NormalizedMessage("Order");
		order.setContent("order 7 shipped");
		pc.addMessage(order);
		Constructor<ProcessRuntime> c = ProcessRuntime.class.getDeclaredConstructor();
		c.setAccessible(true);
		ProcessRuntime runtime = c.newInstance();
		Method set = ProcessRuntime.class.getDeclaredMethod("setProcessContext", ProcessContext.class);
		set.setAccessible(true);
		set.invoke(runtime, pc);
		InitialServerContext.setComponentEnvironment(Collections.<String, Object> singletonMap("services/processRuntime", runtime));
		return pc;
	}

	@After
	public void processEnds() {
		InitialServerContext.setComponentEnvironment(null);
	}

	@Test
	public void logger() throws Exception {
		runningProcess();
		File log = new File(Files.createTempDirectory("loggerport").toFile(), "orders.log");
		Logger logger = (Logger) PortRun.provider("zenvizo.port.file.Logger", "logPath=" + log, "message=Order", "format=%s | ",
				"header=ORDERS");
		logger.write();
		assertEquals("ORDERS\r\np-42 | order 7 shipped\r\n", PortRun.read(log));
		logger.setMessage("Invoice");
		try {
			logger.write();
			fail("no message Invoice");
		} catch (NullPointerException expected) {
		}
	}

	@Test
	public void processDumpUtility() throws Exception {
		runningProcess().addVariable(new NormalizedMessage("total"));
		File dump = new File(Files.createTempDirectory("dumpport").toFile(), "dump.xml");
		ProcessDumpUtility port = (ProcessDumpUtility) PortRun.provider("zenvizo.port.file.ProcessDumpUtility");
		port.dumpProcessData(dump.getPath(), 1, false);
		String xml = PortRun.read(dump);
		assertTrue(xml, xml.startsWith("<processDump name=\"Orders\" id=\"p-42\"") && xml.contains("order 7 shipped")
				&& !xml.contains("<variables>"));
	}

	/** A second run dumping to the file an earlier run closed starts it again, so the file stays one XML document. */
	@Test
	public void processDumpUtilityNextRun() throws Exception {
		runningProcess();
		File dump = new File(Files.createTempDirectory("dumpport").toFile(), "runs.xml");
		for (int run = 0; run < 2; run++) {
			ProcessDumpUtility port = (ProcessDumpUtility) PortRun.provider("zenvizo.port.file.ProcessDumpUtility", "fileName=" + dump);
			port.dumpMessages("Order");
			port.close();
		}
		String xml = PortRun.read(dump);
		assertTrue(xml, xml.startsWith("<processData name=\"Orders\" id=\"p-42\"") && xml.indexOf("<processData") == xml.lastIndexOf("<processData")
				&& xml.indexOf("order 7 shipped") == xml.lastIndexOf("order 7 shipped") && xml.trim().endsWith("</processData>"));
	}

	@Test
	public void xmlValidator() throws Exception {
		PortRun.write("order.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='order'>"
				+ "<xs:complexType><xs:sequence><xs:element name='qty' type='xs:positiveInteger'/></xs:sequence>"
				+ "</xs:complexType></xs:element></xs:schema>");
		PortRun.write("ok.xml", "<order><qty>3</qty></order>");
		PortRun.write("bad.xml", "<order><qty>-2</qty></order>");
		assertTrue(PortRun.runStandalone("zenvizo.port.file.XmlValidator", "order.xsd", "ok.xml").contains("ok.xml is valid"));
		String out = PortRun.runStandalone("zenvizo.port.file.XmlValidator", "order.xsd", "bad.xml");
		assertTrue(out, out.contains("bad.xml is not valid") && out.contains("'-2' of element 'qty' is not valid"));
	}
}
