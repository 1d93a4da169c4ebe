package zenvizo.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.Test;

import zenvizo.port.PortRun;

/**
 * The example application base/apps/FileCopy (generated from its META-INF/process.xml): the server
 * started as README says deploys it, and a .txt file put in data/in comes out of data/out as its
 * Base64 text; a file the port's filter (*.txt) does not take stays in data/in.
 */
public class ExampleApplicationTest {
	/** A copy of base/conf and the application in a temporary folder, the RMI registry on port. */
	static File copy(int port) throws Exception {
		File base = Files.createTempDirectory("filecopy").toFile();
		for (String dir : new String[] {"base/conf", "base/apps/FileCopy"})
			try (Stream<Path> s = Files.walk(new File(dir).toPath())) {
				for (Path p : (Iterable<Path>) s::iterator) {
					Path to = new File(base, p.toString().substring(5)).toPath();
					if (Files.isDirectory(p)) to.toFile().mkdirs();
					else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		File xml = new File(base, "conf/server.xml");
		Files.write(xml.toPath(), new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8).replace("21099", "" + port).getBytes(StandardCharsets.UTF_8));
		return base;
	}

	@Test(timeout = 120000)
	public void fileInComesOutTransformed() throws Exception {
		File base = copy(PortRun.freePort());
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

	/**
	 * Replay reaches the process home that the server binds (protocol jrmp) in its RMI registry:
	 * the replay of an unknown session is refused by the deployed process.
	 */
	@Test(timeout = 120000)
	public void replayReachesTheDeployedProcess() throws Exception {
		int port = PortRun.freePort();
		File base = copy(port);
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dzenvizo.home=" + base, "-Dzenvizo.base=" + base, "zenvizo.server.BootStrap").redirectErrorStream(true).redirectOutput(new File(base, "out.txt")).start();
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(new java.net.URLClassLoader(new java.net.URL[] {new File(base, "apps/FileCopy/fileCopyBpEjb/").toURI().toURL()}, previous));
		try {
			Replay replay = new Replay("rmi://localhost:" + port);
			for (long end = System.currentTimeMillis() + 30000;; Thread.sleep(300))
				try {
					replay.getRemote("ejb/fileCopy");
					break;
				} catch (java.rmi.RemoteException | java.rmi.NotBoundException e) {
					if (System.currentTimeMillis() > end) throw e;
				}
			try {
				replay.replay("nosuch", 2, 9, null, 2);
				fail("replayed an unknown session");
			} catch (Exception e) {
				assertTrue(e.toString(), e.getMessage().contains("Session not found for id nosuch process FileCopy"));
			}
		} finally {
			Thread.currentThread().setContextClassLoader(previous);
			p.destroy();
		}
	}
}
