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
 * runs last); the application of apps/ is a J2EEApplication of mgmt/MEJB. ZenvizoAdmin and
 * DevelopmentTool reach mgmt/Superviser and mgmt/devl through the server's ACP server.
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
		copy(new File("base/apps/FileCopy").toPath(), new File(base, "apps/FileCopy").toPath());
		new File(base, "conf/domains").mkdirs();
		Files.write(new File(base, "conf/domains/clinic.xml").toPath(), "<customer-domain><name>clinic</name></customer-domain>".getBytes("UTF-8"));
		server = ExampleBase.start(base, "zenvizo.server.BootStrap");
	}

	@AfterClass
	public static void stop()
	{
		server.destroy();
	}

	/**
	 * ZenvizoAdmin disables the example application (a file of data/in stays) and enables it again
	 * (the file is moved) over ACP, and starts a session of it; a wrong password is refused.
	 */
	@Test
	public void acpZenvizoAdminDisablesAndEnablesTheExampleProcess() throws Exception
	{
		String[] admin = { "zenvizo.port.admin.ZenvizoAdmin", "-port", acpPort(), "-u", "admin", "-p", "admin-pass", "-c" };
		for (int i = 0; i < 50 && !new File(base, "data/in").isDirectory(); i++) Thread.sleep(100);
		String out = ExampleBase.tool(base, concat(admin, "disable-process", "-n", "FileCopy"));
		File in = new File(base, "data/in/acp.txt");
		Files.write(in.toPath(), "acp\n".getBytes("UTF-8"));
		Thread.sleep(3000);
		assertTrue(out, in.exists());
		out = ExampleBase.tool(base, concat(admin, "enable-process", "-n", "FileCopy"));
		for (int i = 0; i < 100 && in.exists(); i++) Thread.sleep(100);
		assertFalse(out, in.exists());
		out = ExampleBase.tool(base, concat(admin, "start-process", "-n", "FileCopy"));
		assertFalse(out, out.contains("Exception"));
		admin[6] = "wrong";
		out = ExampleBase.tool(base, concat(admin, "get-process", "-n", "FileCopy"));
		assertTrue(out, out.contains("ACP login refused for user admin"));
	}

	/** The ACP server reads a call of the classes AcpConnection sends; one carrying another class is not read. */
	@Test
	public void acpServerReadsOnlyTheClassesOfACall() throws Exception
	{
		try (java.net.Socket s = new java.net.Socket("localhost", Integer.parseInt(acpPort())))
		{
			java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(s.getOutputStream());
			out.flush();
			java.io.ObjectInputStream in = new java.io.ObjectInputStream(s.getInputStream());
			java.util.HashMap<String, Object> properties = new java.util.HashMap<String, Object>();
			properties.put("persistence", Integer.valueOf(0));
			zenvizo.connector.AcpIndexedRecord record = new zenvizo.connector.AcpIndexedRecord();
			record.add(Boolean.TRUE);
			record.setMetaData(new zenvizo.connector.AcpMetaData());
			record.getMetaData().setTypes(new String[] { "boolean" });
			out.writeObject(new Object[] { "admin", "admin-pass", "/mgmt/Superviser", "describe-record", Integer.valueOf(1), properties, record });
			out.flush();
			assertTrue(in.readObject() instanceof zenvizo.connector.AcpIndexedRecord);
			record.set(0, new java.util.Date(0));
			out.reset();
			out.writeObject(new Object[] { "admin", "admin-pass", "/mgmt/Superviser", "describe-record", Integer.valueOf(1), properties, record });
			out.flush();
			try
			{
				fail("read: " + in.readObject());
			}
			catch (java.io.IOException e)
			{
				// the server closed the connection
			}
		}
	}

	/** The supervisor page's calls of mgmt/Superviser: a role query, then execute stops and starts gateway DROP. */
	@Test
	public void acpSuperviserExecutesStopAndStartOfAGateway() throws Exception
	{
		zenvizo.transaction.TxContext ctx = new zenvizo.transaction.TxContext();
		ctx.setUser("admin");
		ctx.setPassword("admin-pass");
		zenvizo.server.system.superviser.Admin admin = new zenvizo.server.system.superviser.AdminHomeAcpStub("acp://127.0.0.1:" + acpPort() + "/mgmt/Superviser").create();
		assertEquals("system,operators", admin.setServerCommand("get-roles:admin"));
		admin.execute("stop", "gw", "DROP");
		assertEquals("false", admin.getServerInfo("is-gw-enabled", "DROP"));
		admin.execute("start", "gw", "DROP");
		assertEquals("true", admin.getServerInfo("is-gw-enabled", "DROP"));
		admin.remove();
	}

	@Test
	public void adminListsTheServerOfTheDomain() throws Exception
	{
		String url = "rmi://localhost:" + port() + "/mgmt/MEJB";
		assertTrue(ExampleBase.tool(base, "zenvizo.tools.Admin", "-l", url).contains("<servers>zenvizo:j2eeType=J2EEServer,name=zenvizo</servers>"));
	}

	/**
	 * CommandAdmin's queries list what the running server holds: the modules, beans (with their
	 * instance) and adapters of its applications, its data sources and queues, its scheduler.
	 */
	@Test
	public void commandAdminListsTheObjectsOfTheServer() throws Exception
	{
		String modules = query("deployed", "ejb-jar") + query("deployed", "ra");
		assertTrue(modules, modules.contains("j2eeType=EJBModule,name=fileCopyBpEjb") && modules.contains("j2eeType=ResourceAdapter,name=tcp.rar"));
		String beans = query("deployed", "ejb") + query("active", "ejb");
		assertTrue(beans, beans.matches("(?s).*j2eeType=MessageDrivenBean,name=ejb/Echo +RUNNING +1 .*") && beans.contains("/ejb/fileCopy - ready"));
		String resources = query("resource", "all") + query("cron", "server");
		assertTrue(resources, resources.contains("j2eeType=JDBCDataSource,name=jdbc/work") && resources.contains("j2eeType=JMSResource,name=IN")
				&& resources.matches("(?s).*j2eeType=QuartzScheduler,name=DefaultQuartzScheduler +RUNNING .*"));
	}

	static String query(String operation, String target) throws Exception
	{
		return ExampleBase.tool(base, "zenvizo.tools.CommandAdmin", "-h", "localhost:" + port(), "-o", operation, "-t", target);
	}

	/** The application of apps/ is stopped and started again as a J2EEApplication managed object. */
	@Test
	public void commandAdminStopsAndStartsAnApplication() throws Exception
	{
		String out = ExampleBase.tool(base, "zenvizo.tools.CommandAdmin", "-h", "localhost:" + port(), "-o", "stop", "-n", "j2eeType=J2EEApplication,name=apps/acme echo/acme echo");
		try
		{
			DeployerTest.exchange(echoPort, "stopped?");
			fail(out);
		}
		catch (java.net.ConnectException expected)
		{
		}
		ExampleBase.tool(base, "zenvizo.tools.CommandAdmin", "-h", "localhost:" + port(), "-o", "start", "-n", "j2eeType=J2EEApplication,name=apps/acme echo/acme echo");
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

	/**
	 * A second copy of the example application (in customer domain acme), sent as an archive, is
	 * deployed while the server runs; with the first one stopped, the copy moves a file of data/in
	 * to data/out as its Base64 text.
	 */
	@Test
	public void deployToolDeploysASecondCopyAtRunTime() throws Exception
	{
		Path src = new File("base/apps/FileCopy").toPath();
		File ear = File.createTempFile("FileCopy", ".ear");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(ear)); Stream<Path> files = Files.walk(src))
		{
			for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
			{
				String name = src.relativize(f).toString().replace(File.separatorChar, '/');
				byte[] b = Files.readAllBytes(f);
				if (name.equals("META-INF/zenvizo-ea.xml"))
				{
					b = new String(b, "ISO-8859-1").replace("</application-name>", "</application-name><customer-domain>acme</customer-domain>")
							.replace("file:apps/FileCopy/", "file:apps/acme FileCopy/").getBytes("ISO-8859-1");
				}
				z.putNextEntry(new ZipEntry(name));
				z.write(b);
			}
		}
		for (int i = 0; i < 50 && !new File(base, "data/in").isDirectory(); i++) Thread.sleep(100);
		assertTrue("the example application deployed at start has run (its folders)", new File(base, "data/in").isDirectory());
		String out = ExampleBase.tool(base, "zenvizo.tools.DeployTool", "-c", "acme", "-t", "A", "-o", "put", "-a", ear.getPath());
		assertTrue(out, new File(base, "apps/acme FileCopy/META-INF/zenvizo-ea.xml").exists());
		ExampleBase.tool(base, "zenvizo.tools.CommandAdmin", "-h", "localhost:" + port(), "-o", "stop", "-n", "j2eeType=J2EEApplication,name=apps/FileCopy/FileCopy");
		File in = new File(base, "data/in/m1.txt");
		in.getParentFile().mkdirs();
		Files.write(in.toPath(), "hello world\n".getBytes("UTF-8"));
		File result = new File(base, "data/out/m1.txt");
		for (int i = 0; i < 100 && !(result.exists() && result.length() > 0); i++) Thread.sleep(100);
		assertEquals(out, "aGVsbG8gd29ybGQK", new String(Files.readAllBytes(result.toPath()), "UTF-8"));
	}

	/** DevelopmentTool (on the ACP port and user of the base) adds an SSH domain proxy to a customer domain; an unknown domain is refused. */
	@Test
	public void developmentToolAddsADomainProxy() throws Exception
	{
		File xml = new File(base, "proxy.xml");
		Files.write(xml.toPath(), "<ssh-domain-proxy><name>lab</name><domain>clinic</domain></ssh-domain-proxy>".getBytes("UTF-8"));
		assertTrue(ExampleBase.tool(base, "zenvizo.tools.DevelopmentTool", "-o", "param", "-t", "add-domain-proxy", "-f", xml.getPath()).contains("setParameter return=OK"));
		String out = ExampleBase.tool(base, "zenvizo.tools.DevelopmentTool", "-o", "info", "-t", "domain-manager");
		assertTrue(out, out.contains("<name>lab</name>"));
		Files.write(xml.toPath(), "<ssh-domain-proxy><name>lab</name><domain>clinik</domain></ssh-domain-proxy>".getBytes("UTF-8"));
		out = ExampleBase.tool(base, "zenvizo.tools.DevelopmentTool", "-o", "param", "-t", "add-domain-proxy", "-f", xml.getPath());
		assertTrue(out, out.contains("customer-domain 'clinik' not found"));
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
		assertTrue(ExampleBase.tool(base, "zenvizo.tools.InteractivePing").contains("is alive")); // hub's tool: Ping, then waits for ENTER
	}

	@Test
	public void shutdownStopsTheServer() throws Exception
	{
		ExampleBase.tool(base, "zenvizo.tools.Shutdown");
		assertTrue("server stopped", server.waitFor(10, TimeUnit.SECONDS));
		assertFalse(ExampleBase.tool(base, "zenvizo.tools.Ping").contains("is alive"));
	}

	static void copy(Path from, Path to) throws Exception
	{
		try (Stream<Path> files = Files.walk(from))
		{
			for (Path f : (Iterable<Path>) files::iterator)
			{
				Files.copy(f, to.resolve(from.relativize(f).toString()));
			}
		}
	}

	static String[] concat(String[] a, String... b)
	{
		return Stream.concat(Stream.of(a), Stream.of(b)).toArray(String[]::new);
	}

	static String acpPort() throws Exception
	{
		String xml = new String(Files.readAllBytes(new File(base, "conf/server.xml").toPath()), "UTF-8");
		return xml.replaceAll("(?s).*?<acp-server-config>.*?<config-property-value>(\\d+)<.*", "$1");
	}

	static String port() throws Exception
	{
		String xml = new String(Files.readAllBytes(new File(base, "conf/server.xml").toPath()), "UTF-8");
		return xml.replaceAll("(?s).*<config-property-value>(\\d+)</config-property-value>.*", "$1");
	}
}
