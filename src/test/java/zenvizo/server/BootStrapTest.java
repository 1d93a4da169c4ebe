package zenvizo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.Test;

import zenvizo.server.system.deploy.DeployerTest;

/**
 * The server starts through BootStrap on the example base with an application in apps/, prints
 * its logo, stays up, and the application's bean answers.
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
