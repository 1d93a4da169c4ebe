package zenvizo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import zenvizo.server.system.deploy.DeployerTest;

/**
 * The server starts through BootStrap on the example base with an application in apps/, prints
 * its logo, stays up, the application's bean answers and a file dropped into the folder of the
 * JeeFS gateway DROP becomes a message of queue IN.
 */
public class BootStrapTest
{
	@Test(timeout = 120000)
	public void startsOnExampleBaseAndStaysUp() throws Exception
	{
		File base = ExampleBase.copy();
		int port;
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		DeployerTest.writeApplication(new File(base, "apps/acme echo"), "acme", port);
		Path jeefs = new File(base, "conf/jeefs.xml").toPath();
		Files.write(jeefs, new String(Files.readAllBytes(jeefs), "UTF-8").replace("<pollInterval>5<", "<pollInterval>1<").getBytes("UTF-8"));
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		ProcessBuilder pb = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				"-Dzenvizo.home=" + base, "-Dzenvizo.base=" + base, "zenvizo.server.BootStrap");
		pb.redirectErrorStream(true);
		Process p = pb.start();
		try
		{
			BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
			StringBuilder text = new StringBuilder();
			String line;
			boolean logo = false;
			while (!logo && (line = out.readLine()) != null)
			{
				text.append(line).append('\n');
				logo = line.contains("Zenvizo integration server zenvizo started");
			}
			assertTrue(text.toString() + (p.isAlive() ? "" : "exit " + p.exitValue()), logo);
			Thread.sleep(2000);
			assertTrue("server still running", p.isAlive());
			assertTrue(new File(base, "logs/zenvizo.log").length() > 0);
			assertTrue("queue IN of jeefs.xml", new File(base, "jeefs/IN").isDirectory());
			assertEquals("acme:ping", DeployerTest.exchange(port, "ping"));
			// a file dropped into the folder of gateway DROP becomes a message of queue IN
			File drop = new File(base, "drop/order.txt");
			drop.getParentFile().mkdirs();
			Files.write(drop.toPath(), "order 42".getBytes("UTF-8"));
			File[] msgs = null;
			for (int i = 0; i < 50 && (msgs == null || msgs.length == 0); i++, Thread.sleep(100))
				msgs = new File(base, "jeefs/IN").listFiles(f -> f.getName().endsWith(".jms"));
			assertTrue("message of the dropped file", msgs.length > 0);
		}
		finally
		{
			p.destroy();
		}
	}

	/** Started by the service wrapper's class (no native wrapper here), the server starts as well. */
	@Test(timeout = 60000)
	public void bootWrappedStartsTheServer() throws Exception
	{
		File base = ExampleBase.copy();
		Process p = ExampleBase.start(base, "zenvizo.server.BootWrapped");
		try
		{
			assertTrue("queue IN of jeefs.xml", new File(base, "jeefs/IN").isDirectory());
			assertTrue(p.isAlive());
		}
		finally
		{
			p.destroy();
		}
	}
}
