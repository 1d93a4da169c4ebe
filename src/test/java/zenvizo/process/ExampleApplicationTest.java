package zenvizo.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * The example application base/apps/FileCopy (generated from its META-INF/process.xml): the server
 * started as README says deploys it, and a .txt file put in data/in comes out of data/out as its
 * Base64 text; a file the port's filter (*.txt) does not take stays in data/in.
 */
public class ExampleApplicationTest {
	@Test(timeout = 120000)
	public void fileInComesOutTransformed() throws Exception {
		File base = Files.createTempDirectory("filecopy").toFile();
		for (String dir : new String[] {"base/conf", "base/apps/FileCopy"})
			try (Stream<Path> s = Files.walk(new File(dir).toPath())) {
				for (Path p : (Iterable<Path>) s::iterator) {
					Path to = new File(base, p.toString().substring(5)).toPath();
					if (Files.isDirectory(p)) to.toFile().mkdirs();
					else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		File xml = new File(base, "conf/server.xml"); // the administration's RMI registry on a free port
		try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
			Files.write(xml.toPath(), new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8).replace("21099", "" + free.getLocalPort()).replace(">4000<", ">0<").getBytes(StandardCharsets.UTF_8));
		}
		File log = new File(base, "out.txt");
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dzenvizo.home=" + base, "-Dzenvizo.base=" + base, "zenvizo.server.BootStrap");
		Process p = pb.redirectErrorStream(true).redirectOutput(log).start();
		try {
			File in = new File(base, "data/in"), out = new File(base, "data/out/m1.txt");
			long end = System.currentTimeMillis() + 30000;
			while (!in.isDirectory() && System.currentTimeMillis() < end && p.isAlive()) Thread.sleep(200);
			assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8), in.isDirectory());
			Files.write(new File(in, "note.doc").toPath(), "not a text".getBytes(StandardCharsets.UTF_8));
			Files.write(new File(in, "m1.txt").toPath(), "hello world\n".getBytes(StandardCharsets.UTF_8));
			while (!(out.exists() && out.length() > 0) && System.currentTimeMillis() < end && p.isAlive()) Thread.sleep(200);
			String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
			assertTrue(text, text.contains("apps        : [FileCopy]"));
			assertTrue(text, out.exists());
			Thread.sleep(300);
			assertEquals("aGVsbG8gd29ybGQK", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
			assertFalse(new File(in, "m1.txt").exists());
			assertTrue("not *.txt: left in data/in", new File(in, "note.doc").exists());
		} finally {
			p.destroy();
		}
	}
}
