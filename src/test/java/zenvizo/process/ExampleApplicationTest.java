package zenvizo.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;

import zenvizo.convert.LocalEntityResolver;
import zenvizo.port.PortRun;
import zenvizo.port.dao.Reverse;

/**
 * The example application base/apps/FileCopy (generated from its META-INF/process.xml): the server
 * started as README says deploys it, and a .txt file put in data/in comes out of data/out as its
 * Base64 text; a file the port's filter (*.txt) does not take stays in data/in.
 */
public class ExampleApplicationTest {
	/** A copy of base/conf (and of the dirs of base/) in a temporary folder, the RMI registry on port. */
	static File copy(int port, String... dirs) throws Exception {
		File base = Files.createTempDirectory("filecopy").toFile();
		for (String dir : dirs)
			try (Stream<Path> s = Files.walk(new File(dir).toPath())) {
				for (Path p : (Iterable<Path>) s::iterator) {
					Path to = new File(base, p.toString().substring(5)).toPath();
					if (Files.isDirectory(p)) to.toFile().mkdirs();
					else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		File xml = new File(base, "conf/server.xml");
		Files.write(xml.toPath(), new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8).replace("21099", "" + port).replace(">4000<", ">0<").getBytes(StandardCharsets.UTF_8));
		return base;
	}

	/** java (the test's class path) on base, with main and args, its output in base/out.txt. */
	static Process java(File base, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dzenvizo.home=" + base, "-Dzenvizo.base=" + base));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).directory(base).redirectErrorStream(true).redirectOutput(new File(base, "out.txt")).start();
	}

	@Test(timeout = 120000)
	public void fileInComesOutTransformed() throws Exception {
		File base = copy(PortRun.freePort(), "base/conf", "base/apps/FileCopy");
		File log = new File(base, "out.txt");
		Process p = java(base, "zenvizo.server.BootStrap");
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
			for (int i = 0; i < 50 && new File(in, "m1.txt").exists(); i++) Thread.sleep(100); // the copy is made before the source is deleted
			assertFalse(new File(in, "m1.txt").exists());
			assertTrue("not *.txt: left in data/in", new File(in, "note.doc").exists());
		} finally {
			p.destroy();
		}
	}

	/**
	 * Replay reaches the process home that the server binds (protocol jrmp) in its RMI registry:
	 * the replay of an unknown session is refused by the deployed process; a session of the timer
	 * replays from before its for-each (step 2, no stop); the generated Deployer's main undeploys and
	 * deploys the process through the same home.
	 */
	@Test(timeout = 120000)
	public void replayReachesTheDeployedProcess() throws Exception {
		int port = PortRun.freePort();
		File base = copy(port, "base/conf", "base/apps/FileCopy");
		Path res = new File(base, "conf/resources.xml").toPath();
		Files.write(res, new String(Files.readAllBytes(res), StandardCharsets.UTF_8).replace("data/work<", "data/work;AUTO_SERVER=TRUE<").getBytes(StandardCharsets.UTF_8));
		Process p = java(base, "zenvizo.server.BootStrap");
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(new java.net.URLClassLoader(new java.net.URL[] {new File(base, "apps/FileCopy/fileCopyBpEjb/").toURI().toURL()}, previous));
		try {
			Replay replay = new Replay("rmi://localhost:" + port);
			for (long end = System.currentTimeMillis() + 30000;; Thread.sleep(300))
				try {
					replay.getRemote("fileCopy");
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
			String id = null;
			try (Connection c = DriverManager.getConnection("jdbc:h2:" + base + "/data/work;AUTO_SERVER=TRUE", "sa", "")) {
				while (id == null) {
					Thread.sleep(500);
					try (java.sql.ResultSet rs = c.createStatement().executeQuery("select SESSID from ZENVIZO_BPM_PROCESS where STATE_ID=2")) {
						if (rs.next()) id = rs.getString(1);
					} catch (java.sql.SQLException e) { /* tables not made yet */ }
				}
			}
			assertTrue(replay.replay(id, 2, Integer.MAX_VALUE, null, 2));
			java.lang.reflect.Method deployer = Thread.currentThread().getContextClassLoader().loadClass("fileCopy.Deployer").getMethod("main", String[].class);
			deployer.invoke(null, (Object) new String[] {"-url", "rmi://localhost:" + port, "-undeploy"});
			deployer.invoke(null, (Object) new String[] {"-url", "rmi://localhost:" + port});
		} finally {
			Thread.currentThread().setContextClassLoader(previous);
			p.destroy();
		}
	}

	/**
	 * A process generated from a short process.xml (no activity ids) receives the files of drop/
	 * (gateway DROP to queue IN, parsed by the InputProcessor into its String message), makes a
	 * record of each in an execute and asks the port CheckDuplicate whether it was seen: the second
	 * "hello" is a duplicate; an input the execute can't parse faults that session only.
	 */
	@Test(timeout = 180000)
	public void droppedFilesAreCheckedForDuplicates() throws Exception {
		File base = copy(PortRun.freePort(), "base/conf");
		Process p = deploy(base, "Check", CHECK);
		try {
			drop(base, "hello", 1);
			drop(base, "a & b", 1);
			drop(base, "hello", 2);
			assertEquals("hello duplicate false;hello duplicate true;", outputs(base));
		} finally {
			p.destroy();
		}
	}

	/**
	 * A transacted process of queue IN hands the HQL of each dropped file to DaoPort.queryNewOrUpdated
	 * (the Hibernate classes made by Reverse in the application's classes/shop, its hibernate-resource) and
	 * writes the names that its FilteringCloningIterator gives: a row once, then again once updated;
	 * a class not mapped faults that session only.
	 */
	@Test(timeout = 180000)
	public void daoProcessGetsTheNewOrUpdatedRows() throws Exception {
		File base = copy(PortRun.freePort(), "base/conf");
		String url = "jdbc:h2:" + new File(base, "shop") + ";AUTO_SERVER=TRUE";
		try (Connection c = DriverManager.getConnection(url, "sa", "")) {
			c.createStatement().execute("create table CUSTOMER(ID int primary key, NAME varchar(40))");
			c.createStatement().execute("insert into CUSTOMER values(1, 'Dupont')");
		}
		if (System.getProperty("zenvizo.home") == null)
			System.setProperty("zenvizo.home", "target");
		new LocalEntityResolver();
		LocalEntityResolver.setDtd("org/hibernate/"); // the hbm.xml DTD, in hibernate-core's jar
		try {
			Reverse reverse = new Reverse();
			reverse.setDriver("org.h2.Driver");
			reverse.setConnectionUrl(url);
			reverse.setUserName("sa");
			reverse.setPassword("");
			reverse.setPackageName("shop");
			reverse.setDestination(new File(base, "apps/Dao/classes").getPath());
			reverse.generate();
		} finally {
			LocalEntityResolver.setDtd(System.getProperty("xml.dtd.directory"));
		}
		Path res = new File(base, "conf/resources.xml").toPath();
		Files.write(res, new String(Files.readAllBytes(res), StandardCharsets.UTF_8).replace("</resources>", "<jdbc-resource><name>shop</name>"
				+ "<driver>org.h2.Driver</driver><jdbc-source><jndi-name>jdbc/shop</jndi-name><config-property><config-property-name>url"
				+ "</config-property-name><config-property-value>" + url + "</config-property-value></config-property><config-property>"
				+ "<config-property-name>user</config-property-name><config-property-value>sa</config-property-value></config-property>"
				+ "</jdbc-source></jdbc-resource></resources>").getBytes(StandardCharsets.UTF_8));
		Process p = deploy(base, "Dao", DAO);
		try {
			drop(base, "from Customer", 1);
			drop(base, "from Customer", 2);
			try (Connection c = DriverManager.getConnection(url, "sa", "")) {
				c.createStatement().execute("update CUSTOMER set NAME='Durand'");
			}
			drop(base, "from Nothing", 2);
			drop(base, "from Customer", 3);
			assertEquals("Dupont;;;Durand;;", outputs(base));
		} finally {
			p.destroy();
		}
	}

	/** The server on base, with the application name generated from its process.xml. */
	static Process deploy(File base, String name, String[] process) throws Exception {
		new File(base, "apps/" + name + "/META-INF").mkdirs();
		Files.write(new File(base, "apps/" + name + "/META-INF/process.xml").toPath(), String.join("\n", process).getBytes(StandardCharsets.UTF_8));
		java(base, "zenvizo.util.ToolLauncher", "zenvizo.process.ProcessGenerator", "apps/" + name, "apps").waitFor();
		return java(base, "zenvizo.server.BootStrap");
	}

	/** Drops a file of text for gateway DROP; waits until it is taken and data/out holds outs files. */
	static void drop(File base, String text, int outs) throws Exception {
		File drop = new File(base, "drop/" + System.nanoTime() + ".txt"), out = new File(base, "data/out");
		drop.getParentFile().mkdirs();
		Files.write(drop.toPath(), text.getBytes(StandardCharsets.UTF_8));
		while (drop.exists() || out.list() == null || out.list().length < outs) Thread.sleep(200);
		Thread.sleep(500);
	}

	/** The texts of the files of data/out, in the order they were written (their System.nanoTime names), each followed by ';'. */
	static String outputs(File base) throws Exception {
		File out = new File(base, "data/out");
		String[] seen = out.list();
		Arrays.sort(seen, Comparator.comparingLong(f -> Long.parseLong(f.substring(0, f.indexOf('.'))))); // nanoTime names: by number, as a name may gain a digit
		String text = "";
		for (String f : seen)
			text += new String(Files.readAllBytes(new File(out, f).toPath()), StandardCharsets.UTF_8) + ";";
		return text;
	}

	static final String[] CHECK = {
			"<process><name>Check</name><definitions>",
			"  <port><name>in</name><type>jms</type><uri>jms:FSQueueConnectionFactory#jms/IN</uri><receive>true</receive><initial>true</initial>",
			"    <operation><name>receive</name><output>Text</output></operation></port>",
			"  <port><name>dup</name><type>java</type><uri>java:zenvizo.transform.CheckDuplicate</uri><operation><name>transform</name>",
			"    <signature>transform(java.lang.Object,java.lang.Object)</signature><input>DupArgs</input><output>Dup</output></operation></port>",
			"  <message><name>Text</name><uri>java:java.lang.String</uri></message>",
			"  <message><name>DupArgs</name><uri>args:transform(java.lang.Object,java.lang.Object)</uri></message>",
			"  <message><name>Dup</name><uri>java:java.lang.Boolean</uri></message>",
			"</definitions><scope><name>main</name><sequence-number>0</sequence-number><sequence><name>steps</name><sequence-number>1</sequence-number>",
			"  <receive><!--JavaClass zenvizo.process.bpel.Receive--><name>get</name><sequence-number>2</sequence-number>",
			"    <port-name>in</port-name><operation-name>receive</operation-name><create-instance>true</create-instance></receive>",
			"  <execute><!--JavaClass zenvizo.process.bpel.Execute--><name>toRecord</name><sequence-number>3</sequence-number><java-code>",
			"    zenvizo.record.cci.DomMappedRecord r = zenvizo.record.DelegateRec.createMappedRecord();",
			"    r.createMetaData();",
			"    r.parse(\"&lt;text&gt;\" + getMessage(\"Text\").getContent() + \"&lt;/text&gt;\");",
			"    try { createMessage(\"DupArgs\").setContent(new Object[] { new Object[] { r }, null }); } catch (Exception e) { throw new RuntimeException(e); }",
			"    return null;</java-code></execute>",
			"  <invoke><!--JavaClass zenvizo.process.bpel.Invoke--><name>check</name><sequence-number>4</sequence-number>",
			"    <port-name>dup</port-name><operation-name>transform</operation-name></invoke>",
			"  <execute><!--JavaClass zenvizo.process.bpel.Execute--><name>report</name><sequence-number>5</sequence-number><java-code>",
			"    java.io.File out = new java.io.File(System.getProperty(\"zenvizo.base\"), \"data/out/\" + System.nanoTime() + \".txt\");",
			"    out.getParentFile().mkdirs();",
			"    try { java.nio.file.Files.write(out.toPath(), (getMessage(\"Text\").getContent() + \" duplicate \" + getMessage(\"Dup\").getContent()).getBytes()); }",
			"    catch (Exception e) { throw new RuntimeException(e); }",
			"    return null;</java-code></execute>",
			"</sequence></scope></process>" };

	static final String[] DAO = {
			"<process><name>Dao</name><transacted>true</transacted><definitions>",
			"  <port><name>in</name><type>jms</type><uri>jms:FSQueueConnectionFactory#jms/IN</uri><receive>true</receive><initial>true</initial>",
			"    <operation><name>receive</name><output>Hql</output></operation></port>",
			"  <port><name>dao</name><type>java</type><uri>java:zenvizo.port.dao.DaoPort</uri>",
			"    <config-property><config-property-name>dataSource</config-property-name><config-property-value>jdbc/shop</config-property-value></config-property>",
			"    <config-property><config-property-name>package</config-property-name><config-property-value>shop</config-property-value></config-property>",
			"    <operation><name>queryNewOrUpdated</name><signature>queryNewOrUpdated(java.lang.String)</signature><input>QueryArgs</input><output>Found</output></operation></port>",
			"  <message><name>Hql</name><uri>java:java.lang.String</uri></message>",
			"  <message><name>QueryArgs</name><uri>args:queryNewOrUpdated(java.lang.String)</uri></message>",
			"  <message><name>Found</name><uri>java:java.util.Iterator</uri></message>",
			"</definitions><scope><name>main</name><sequence-number>0</sequence-number><sequence><name>steps</name><sequence-number>1</sequence-number>",
			"  <receive><!--JavaClass zenvizo.process.bpel.Receive--><name>get</name><sequence-number>2</sequence-number>",
			"    <port-name>in</port-name><operation-name>receive</operation-name><create-instance>true</create-instance></receive>",
			"  <assign><!--JavaClass zenvizo.process.bpel.Assign--><name>hql</name><sequence-number>3</sequence-number>",
			"    <from><message>Hql</message></from><to><message>QueryArgs</message><part>0</part></to></assign>",
			"  <invoke><!--JavaClass zenvizo.process.bpel.Invoke--><name>query</name><sequence-number>4</sequence-number>",
			"    <port-name>dao</port-name><operation-name>queryNewOrUpdated</operation-name></invoke>",
			"  <execute><!--JavaClass zenvizo.process.bpel.Execute--><name>report</name><sequence-number>5</sequence-number><java-code>",
			"    StringBuilder names = new StringBuilder();",
			"    java.util.Iterator it = (java.util.Iterator) getMessage(\"Found\").getContent();",
			"    java.io.File out = new java.io.File(System.getProperty(\"zenvizo.base\"), \"data/out/\" + System.nanoTime() + \".txt\");",
			"    out.getParentFile().mkdirs();",
			"    try {",
			"      while (it != null &amp;&amp; it.hasNext()) { Object o = it.next(); names.append(o.getClass().getMethod(\"getName\").invoke(o)).append(';'); }",
			"      java.nio.file.Files.write(out.toPath(), names.toString().getBytes());",
			"    } catch (Exception e) { throw new RuntimeException(e); }",
			"    return null;</java-code></execute>",
			"</sequence></scope></process>" };
}
