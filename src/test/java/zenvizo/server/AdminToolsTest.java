package zenvizo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import zenvizo.server.system.deploy.DeployerTest;

/**
 * The administration tools reach the server started by BootStrap through the RMI registry of its
 * server.xml: mgmt/Deploy (DeployTool) and mgmt/MEJB (Ping, Admin, CommandAdmin, Shutdown, which
 * runs last); the application of apps/ is a J2EEApplication of mgmt/MEJB.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdminToolsTest
{
	static File base;
	static Process server;
	static int echoPort;

	@BeforeClass
	public static void start() throws Exception
	{
		base = ExampleBase.copy();
		echoPort = ExampleBase.freePort();
		DeployerTest.writeApplication(new File(base, "apps/acme echo"), "acme", echoPort);
		server = ExampleBase.start(base, "zenvizo.server.BootStrap");
	}

	@AfterClass
	public static void stop()
	{
		server.destroy();
	}

	@Test
	public void adminListsTheServerOfTheDomain() throws Exception
	{
		String url = "rmi://localhost:" + port() + "/mgmt/MEJB";
		assertTrue(ExampleBase.tool(base, "zenvizo.tools.Admin", "-l", url).contains("<servers>zenvizo:j2eeType=J2EEServer,name=zenvizo</servers>"));
	}

	/** The application of apps/ is stopped and started again as a J2EEApplication managed object. */
	@Test
	public void commandAdminStopsAndStartsAnApplication() throws Exception
	{
		String out = ExampleBase.tool(base, "zenvizo.tools.CommandAdmin", "-h", "localhost:" + port(), "-o", "stop", "-n", "j2eeType=J2EEApplication");
		try
		{
			DeployerTest.exchange(echoPort, "stopped?");
			fail(out);
		}
		catch (java.net.ConnectException expected)
		{
		}
		ExampleBase.tool(base, "zenvizo.tools.CommandAdmin", "-h", "localhost:" + port(), "-o", "start", "-n", "j2eeType=J2EEApplication");
		assertEquals("acme:again", DeployerTest.exchange(echoPort, "again"));
	}

	/** Without -key, the keys of a file-system qualifier repository are listed. */
	@Test
	public void dataEngineAdminListsTheKeysOfARepository() throws Exception
	{
		File repo = Files.createTempDirectory("repo").toFile();
		new File(repo, "ADT").mkdir();
		String out = ExampleBase.tool(base, "-Dzenvizo.connector.standalone=true", "zenvizo.tools.DataEngineAdmin", "-dir", repo.getPath(), "-o", "list");
		assertTrue(out, out.contains("Key ADT"));
	}

	/** A second copy of an application, sent as an archive, is deployed while the server runs. */
	@Test
	public void deployToolDeploysASecondCopyAtRunTime() throws Exception
	{
		int port = ExampleBase.freePort();
		File src = new File(Files.createTempDirectory("ear").toFile(), "echo2");
		DeployerTest.writeApplication(src, "default", port);
		File ear = new File(src.getParentFile(), "echo2.ear");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(ear)); Stream<Path> files = Files.walk(src.toPath()))
		{
			for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
			{
				z.putNextEntry(new ZipEntry(src.toPath().relativize(f).toString()));
				z.write(Files.readAllBytes(f));
			}
		}
		String out = ExampleBase.tool(base, "zenvizo.tools.DeployTool", "-t", "A", "-o", "put", "-a", ear.getPath());
		assertTrue(out, new File(base, "apps/echo2/META-INF/zenvizo-ea.xml").exists());
		assertEquals(out, "default:copy", DeployerTest.exchange(port, "copy"));
	}

	/** A customer domain that JeeboxAdmin adds is read again by the running server (through DeployTool). */
	@Test
	public void jeeboxAdminAddsADomainTheServerReloads() throws Exception
	{
		ExampleBase.tool(base, "-Dzenvizo.connector.standalone=true", "zenvizo.tools.JeeboxAdmin", "-o", "add", "-t", "domain", "-n", "acme", "-u", "boss", "-p", "secret");
		String out = ExampleBase.tool(base, "zenvizo.tools.DeployTool", "-t", "CD", "-c", "acme");
		assertTrue(out, out.contains("<name>acme</name>"));
	}

	@Test
	public void pingFindsTheServerAlive() throws Exception
	{
		assertTrue(ExampleBase.tool(base, "zenvizo.tools.Ping").contains("Zenvizo EJB server zenvizo:zenvizo version 1.0 is alive in " + base.getAbsolutePath()));
	}

	@Test
	public void shutdownStopsTheServer() throws Exception
	{
		ExampleBase.tool(base, "zenvizo.tools.Shutdown");
		assertTrue("server stopped", server.waitFor(10, TimeUnit.SECONDS));
		assertFalse(ExampleBase.tool(base, "zenvizo.tools.Ping").contains("is alive"));
	}

	static String port() throws Exception
	{
		String xml = new String(Files.readAllBytes(new File(base, "conf/server.xml").toPath()), "UTF-8");
		return xml.replaceAll("(?s).*<config-property-value>(\\d+)</config-property-value>.*", "$1");
	}
}
