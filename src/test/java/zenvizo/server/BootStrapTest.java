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
import zenvizo.tools.Launch;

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

	/** Gateways of jeefs.xml on the share of a Debian smbd (SMB3, through SmbjClient): files go both ways; with a wrong password they stay. */
	@Test(timeout = 120000)
	public void smbGatewaysOfJeefsXmlGoThroughSmbj() throws Exception
	{
		File base = ExampleBase.copy(), share = new File(Launch.dir(), "smbjgw/share"), out = new File(base, "server.out");
		int port = ExampleBase.freePort();
		Process smbd = Launch.smbd("smbjgw", port, "smbjpw");
		new File(share, "in").mkdirs();
		Launch.write("smbjgw/share/out/r1.txt", "remote one");
		Launch.write("smbjgw/share/out/r2.txt", "remote two");
		for (String f : new String[] { "smb-drop/l1.txt", "smb-drop/l2.txt", "smb-bad/x.txt" })
		{
			new File(base, f).getParentFile().mkdirs();
			Files.write(new File(base, f).toPath(), f.getBytes("UTF-8"));
		}
		String smb = "<!--JavaClass zenvizo.jms.gw.SmbEndpointDefinition--><url>smb://localhost:" + port + "/docs/%s</url><user>root</user><password>%s</password>";
		String dir = "<!--JavaClass zenvizo.jms.gw.EndpointDefinition--><url>file:${zenvizo.base}/%s</url>";
		String gw = "<gatewayDefinition><name>%s</name><pollInterval>1</pollInterval><readFrom>%s</readFrom><writeTo>%s</writeTo></gatewayDefinition>";
		Path jeefs = new File(base, "conf/jeefs.xml").toPath();
		Files.write(jeefs, new String(Files.readAllBytes(jeefs), "UTF-8").replace("</JmsServer>", String.format(gw, "SMBOUT", String.format(dir, "smb-drop"),
				String.format(smb, "in", "smbjpw")) + String.format(gw, "SMBIN", String.format(smb, "out", "smbjpw"), String.format(dir, "smb-got"))
				+ String.format(gw, "SMBBAD", String.format(dir, "smb-bad"), String.format(smb, "in", "wrong")) + "</JmsServer>").getBytes("UTF-8"));
		Process p = ExampleBase.java(base, "zenvizo.server.BootStrap").redirectOutput(out).start();
		try
		{
			File got = new File(base, "smb-got");
			for (int i = 0; i < 300 && !(new File(share, "in/l2.txt").exists() && got.list() != null && got.list().length == 2
					&& new File(share, "out").list().length + new File(base, "smb-drop").list().length == 0
					&& Launch.read(out).contains("gateway SMBBAD: com.hierynomus.mssmb2.SMBApiException: STATUS_LOGON_FAILURE")); i++)
				Thread.sleep(100);
			assertEquals("smb-drop/l1.txt", Launch.read(new File(share, "in/l1.txt")));
			assertEquals("smb-drop/l2.txt", Launch.read(new File(share, "in/l2.txt")));
			assertEquals("remote one", Launch.read(new File(got, "r1.txt")));
			assertEquals("remote two", Launch.read(new File(got, "r2.txt")));
			assertEquals(0, new File(share, "out").list().length + new File(base, "smb-drop").list().length);
			assertTrue(Launch.read(out), Launch.read(out).contains("STATUS_LOGON_FAILURE") && new File(base, "smb-bad/x.txt").exists());
		}
		finally
		{
			p.destroy();
			smbd.destroy();
		}
	}

	/** After an update with EXEC_ON_UPGRADE=true the JVM starts the restart script it wrote and exits, rather than booting the server. */
	@Test(timeout = 60000)
	public void updateWithExecOnUpgradeHandsOverToTheRestartScript() throws Exception
	{
		File base = ExampleBase.copy();
		new File(base, "bin").mkdirs();
		new File(base, "update").mkdirs();
		Files.write(new File(base, "update/patch.jar").toPath(), new byte[0]);
		Files.write(new File(base, "update/update.properties").toPath(), "class=java.lang.Object\njar=patch.jar\n".getBytes("UTF-8"));
		Process p = ExampleBase.java(base, "-DEXEC_ON_UPGRADE=true", "zenvizo.server.BootStrap").redirectOutput(new File(base, "server.out")).start();
		try
		{
			boolean ended = p.waitFor(30, java.util.concurrent.TimeUnit.SECONDS);
			assertTrue(Launch.read(new File(base, "server.out")), ended && p.exitValue() == 0);
			assertTrue(new File(base, "bin/doupgrade.sh").canExecute());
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
