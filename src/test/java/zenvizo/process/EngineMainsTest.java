package zenvizo.process;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import zenvizo.port.PortRun;
import zenvizo.process.bpel.trace.ExecEnd;
import zenvizo.process.bpel.trace.ExecStart;
import zenvizo.process.bpel.trace.TraceSession;
import zenvizo.record.DelegateRec;
import zenvizo.record.cci.DomIndexedRecord;

/** The process engine's mains, each from ToolLauncher on input made here. */
public class EngineMainsTest {
	/** Storage creates the BPM tables on the database of its SqlLess options. */
	@Test
	public void storageCreatesTheBpmTables() throws Exception {
		String url = "jdbc:h2:" + new File(PortRun.base(), "bpm").getAbsolutePath();
		String out = PortRun.run("zenvizo.process.Storage", "-u", "sa", "-C", url);
		try (Connection c = DriverManager.getConnection(url, "sa", "");
				ResultSet rs = c.getMetaData().getTables(null, null, "ZENVIZO_BPM_PROCESS", null)) {
			assertTrue(out, rs.next());
		}
	}

	/** TraceReader reads the records of a process trace of ${zenvizo.base}/logs. */
	@Test
	public void traceReaderReadsATrace() throws Exception {
		new File(PortRun.base(), "logs").mkdirs();
		PortRun.write("logs/p.xml", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\" ?>\n<exec-process name=\"p\">\n"
				+ "<exec-start>\n <process>p</process>\n <version>1</version>\n <session-id>s1</session-id>\n <trigger>timer</trigger>\n</exec-start>\n"
				+ "<exec-end>\n <id>1</id>\n <name>End</name>\n <context-sequence>2</context-sequence>\n <status>ok</status>\n <duration>3</duration>\n</exec-end>\n");
		String out = PortRun.run("zenvizo.process.bpel.trace.TraceReader", "p.xml");
		assertTrue(out, out.contains("<ExecStart>") && out.contains("<sessionId>s1</sessionId>") && out.contains("<ExecEnd>"));
		out = PortRun.run("zenvizo.process.bpel.trace.TraceReader", "nosuch.xml");
		assertTrue(out, out.contains("FileNotFoundException") && out.contains("logs" + File.separator + "nosuch.xml"));
	}

	/** A session's trace reopened after its process ended, as by a replay, starts again. */
	@Test
	public void traceOfAnEndedProcessStartsAgain() throws Exception {
		PortRun.server();
		Dispatcher d = new Dispatcher() {
			public int getTrace() { return 3; }
			public String getSessionId() { return "s1"; }
			public String getProcessName() { return "ended"; }
		};
		ProcessEngine e = new ProcessEngine("ended");
		e.setStackElement(new StackElement(0, null));
		String trace = null;
		for (int i = 0; i < 2; i++) {
			TraceSession t = new TraceSession(d);
			t.setProcessEngine(e);
			((ExecStart) t.createExecRecord(ExecStart.class)).fill(i == 0 ? 0 : ExecStart.REPLAY, null, null);
			t.getCurrentExecRecord().toXml();
			((ExecEnd) t.createExecRecord(ExecEnd.class)).fill(null);
			t.getCurrentExecRecord().toXml();
			t.close();
			trace = PortRun.read(t.getTraceFile());
		}
		assertTrue(trace, trace.indexOf("<exec-start>") == trace.lastIndexOf("<exec-start>") && trace.contains("<trigger>replay</trigger>"));
	}

	/** A traced message that holds a DOCTYPE: its record and the records after it are read whole. */
	@Test
	public void traceReaderReadsAMessageWithADoctype() throws Exception {
		new File(PortRun.base(), "logs").mkdirs();
		PortRun.write("logs/d.xml", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\" ?>\n<exec-process name=\"p\">\n"
				+ "<exec-receive name=\"get\">\n <id>2</id>\n <status>ok</status>\n"
				+ " <jb-message><jb-content><!DOCTYPE patient><patient><id>42</id></patient></jb-content></jb-message>\n</exec-receive>\n"
				+ "<exec-end>\n <id>1</id>\n <name>End</name>\n <status>ok</status>\n</exec-end>\n");
		String out = PortRun.run("zenvizo.process.bpel.trace.TraceReader", "d.xml");
		assertTrue(out, out.contains("<id>42</id>") && out.contains("<ExecEnd>"));
	}

	/**
	 * bpel.RestServer: a process with a DaoPort port is REST capable, and the base URLs are those of
	 * the apps' external*.xml (server.xml without externals has no manager server).
	 */
	@Test
	public void restServerListsTheRestProcesses() throws Exception {
		new File(PortRun.base(), "apps/dao/META-INF").mkdirs();
		PortRun.write("apps/dao/META-INF/process.xml", "<process><name>dao</name><definitions><port><name>db</name><type>java</type>"
				+ "<uri>java:zenvizo.port.dao.DaoPort</uri></port></definitions><scope><name>main</name><sequence-number>0</sequence-number></scope></process>");
		PortRun.write("apps/dao/external-rest.xml", "<external-config><name>dao</name><config-property><config-property-name>url</config-property-name>"
				+ "<config-property-value>http://127.0.0.1:22080/rest/dao</config-property-value></config-property></external-config>");
		PortRun.write("conf/server.xml", "<zenvizo-server><name>t</name></zenvizo-server>");
		try {
			String out = PortRun.run("zenvizo.process.bpel.RestServer", "dao");
			assertTrue(out, out.contains("isRestCapable dao true") && out.contains("http://127.0.0.1:22080/ : dao"));
		} finally { // with a server.xml the base's tools that start the server would start it whole
			new File(PortRun.base(), "conf/server.xml").delete();
		}
	}

	/** bpel.LinkedProcess writes the linked-process form of the example application's process. */
	@Test
	public void linkedProcessCopiesAProcess() throws Exception {
		String out = PortRun.run("zenvizo.process.bpel.LinkedProcess", new File("base/apps/FileCopy/META-INF/process.xml").getAbsolutePath(), "linked.xml");
		String xml = PortRun.read(new File(PortRun.base(), "linked.xml"));
		assertTrue(out + xml, xml.startsWith("<linked-process>") && xml.contains("<uri>java:zenvizo.port.file.FileUtil</uri>"));
	}

	/** The linked process keeps a BI reporter's own fields. */
	@Test
	public void linkedProcessKeepsABiReporter() throws Exception {
		PortRun.write("bi.xml", "<process><name>bi</name><definitions><bi-reporter><!--JavaClass zenvizo.process.bpel.BiReporter-->"
				+ "<name>sales</name><transformer>tx.Sum</transformer></bi-reporter></definitions></process>");
		String out = PortRun.run("zenvizo.process.bpel.LinkedProcess", "bi.xml", "bilinked.xml");
		String xml = PortRun.read(new File(PortRun.base(), "bilinked.xml"));
		assertTrue(out + xml, xml.contains("<transformer>tx.Sum</transformer>"));
	}

	/** eics.ExternalFlow shows an ARL file as lines: its 128-character header, then its '@' fields. */
	@Test
	public void externalFlowBeautifiesAnArl() throws Exception {
		StringBuilder arl = new StringBuilder("ARL 000123");
		while (arl.length() < 128) arl.append(' ');
		PortRun.write("arl.txt", arl + "field one @ field two@field three");
		String out = PortRun.run("zenvizo.process.eics.ExternalFlow", "arl.txt");
		assertTrue(out, out.contains("ARL 000123\r\nfield one\r\nfield two\r\nfield three\r\n"));
	}

	/** eics.Http posts the parameters of its url as a multipart form; a 404 answer is reported. */
	@Test
	public void httpPostsTheUrlParameters() throws Exception {
		final ByteArrayOutputStream seen = new ByteArrayOutputStream();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			try (InputStream in = x.getRequestBody()) {
				byte[] b = new byte[4096];
				for (int n; (n = in.read(b)) > 0;) seen.write(b, 0, n);
			}
			x.sendResponseHeaders(x.getRequestURI().getPath().equals("/up") ? 200 : 404, 2);
			x.getResponseBody().write("ok".getBytes());
			x.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			String out = PortRun.run("zenvizo.process.eics.Http", url + "/up?patient=42");
			assertTrue(out + seen, seen.toString().contains("name=\"patient\"") && seen.toString().contains("42") && !out.contains("Exception"));
			out = PortRun.run("zenvizo.process.eics.Http", url + "/nosuch");
			assertTrue(out, out.contains("FileNotFoundException: " + url + "/nosuch"));
		} finally {
			server.stop(0);
		}
	}

	/** eics.Http set to GET sends a GET with the parameters of its url. */
	@Test
	public void httpGetsTheUrl() throws Exception {
		final StringBuilder seen = new StringBuilder();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			seen.append(x.getRequestMethod()).append(' ').append(x.getRequestURI());
			x.sendResponseHeaders(200, 2);
			x.getResponseBody().write("ok".getBytes());
			x.close();
		});
		server.start();
		try {
			String out = PortRun.run("zenvizo.process.eics.Http", "-m", "GET", "-url", "http://127.0.0.1:" + server.getAddress().getPort() + "/up?patient=42");
			assertTrue(out + seen, seen.toString().equals("GET /up?patient=42"));
		} finally {
			server.stop(0);
		}
	}

	/** RuntimeValuesCache loads the runtime values of the repository named by a jdbc-resource file. */
	@Test
	public void runtimeValuesCacheLoadsTheValues() throws Exception {
		String url = "jdbc:h2:" + new File(PortRun.base(), "rtv").getAbsolutePath();
		try (Connection c = DriverManager.getConnection(url, "sa", "")) {
			c.createStatement().execute("create table ZENVIZO_BPM_RTVALUE (DOMAIN_NAME VARCHAR(64), PROC_NAME VARCHAR(64), RT_CATEGORY INTEGER, "
					+ "RT_KEY VARCHAR(255), RT_VALUE VARCHAR(512))");
			c.createStatement().execute("insert into ZENVIZO_BPM_RTVALUE values('', 'Minimal', 8, 'Start:batchSize', '50')");
		}
		PortRun.write("rtv.xml", "<jdbc-resource><name>h2</name><driver>org.h2.Driver</driver><jdbc-source><jndi-name>jdbc/repository</jndi-name>"
				+ "<config-property><config-property-name>url</config-property-name><config-property-value>" + url + "</config-property-value></config-property>"
				+ "<config-property><config-property-name>user</config-property-name><config-property-value>sa</config-property-value></config-property>"
				+ "</jdbc-source></jdbc-resource>");
		String out = PortRun.run("zenvizo.process.RuntimeValuesCache", "rtv.xml");
		assertTrue(out, out.contains("batchSize 50"));
	}

	/** FormGenerator writes the JSF forms of a user activity from the record of testForm.xml. */
	@Test
	public void formGeneratorWritesTheActivityForms() throws Exception {
		PortRun.write("testForm.xml", "<patient><id>42</id><name>Dupont</name></patient>");
		String out = PortRun.run("zenvizo.process.FormGenerator");
		File form = new File(PortRun.base(), "bpm/apps/work2/bpm-work/reception-validation/execute.jsp.gen");
		assertTrue(out, PortRun.read(form).contains("<h:outputText value=\"name\" />") && PortRun.read(form).contains("workData[1]"));
	}

	/**
	 * PersistMessageGenerator (its main writes under a fixed /home/jdev path: called here as the main
	 * does, on a folder of the test) writes and compiles the persistent message class of a record.
	 */
	@Test
	public void persistMessageGeneratorCompilesTheMessageClass() throws Exception {
		DomIndexedRecord rec = DelegateRec.createIndexedRecord();
		rec.parse("<patient><id>42</id><name>Dupont</name></patient>");
		File dir = new File(PortRun.base(), "pm");
		new PersistMessageGenerator().generate(PersistMessage.TYPE_READ_WRITE, null, "proc1", dir.getPath(), rec);
		assertTrue(new File(dir, "classes/bpm/persistence/Patient.class").exists());
	}

	/** A field of maxOccurs "unbounded" (any number of occurrences) is generated like the others. */
	@Test
	public void persistMessageGeneratorTakesAnUnboundedField() throws Exception {
		DomIndexedRecord rec = DelegateRec.createIndexedRecord();
		rec.parse("<visit><id>42</id><act maxOccurs=\"unbounded\">x</act></visit>");
		File dir = new File(PortRun.base(), "pmu");
		new PersistMessageGenerator().generate(PersistMessage.TYPE_READ_WRITE, null, "proc1", dir.getPath(), rec);
		assertTrue(new File(dir, "classes/bpm/persistence/Visit.class").exists());
	}

	/** bi.SchemaManager runs the schema.sql of its folder on the database of a jdbc-resource file, once. */
	@Test
	public void schemaManagerCreatesTheSchema() throws Exception {
		String url = "jdbc:h2:" + new File(PortRun.base(), "bi").getAbsolutePath();
		new File(PortRun.base(), "bi").mkdirs();
		PortRun.write("bi/schema.sql", "drop table PATIENT;\ncreate table PATIENT (ID int primary key, NAME varchar(64));\n");
		PortRun.write("bi.xml", "<jdbc-resource><name>h2</name><driver>org.h2.Driver</driver><jdbc-source><jndi-name>jdbc/bi</jndi-name>"
				+ "<config-property><config-property-name>url</config-property-name><config-property-value>" + url + "</config-property-value></config-property>"
				+ "<config-property><config-property-name>user</config-property-name><config-property-value>sa</config-property-value></config-property>"
				+ "</jdbc-source></jdbc-resource>");
		String out = PortRun.run("zenvizo.process.bi.SchemaManager", "bi", "bi.xml");
		try (Connection c = DriverManager.getConnection(url, "sa", "");
				ResultSet rs = c.getMetaData().getTables(null, null, "PATIENT", null)) {
			assertTrue(out, rs.next());
		}
		out = PortRun.run("zenvizo.process.bi.SchemaManager", "nosuch", "bi.xml");
		assertTrue(out, out.contains("NoSuchFileException: nosuch/schema.sql"));
	}

	/** An unchanged schema.sql whose table name is followed at once by its parenthesis is run once only. */
	@Test
	public void schemaManagerKeepsAnUnchangedSchemaWithTheParenthesisAfterTheName() throws Exception {
		File dir = new File(PortRun.base(), "bi2");
		dir.mkdirs();
		PortRun.write("bi2/schema.sql", "create table VISIT(ID int primary key);\n");
		try (Connection c = DriverManager.getConnection("jdbc:h2:" + new File(dir, "db").getAbsolutePath(), "sa", "")) {
			zenvizo.process.bi.SchemaManager sm = new zenvizo.process.bi.SchemaManager(dir.getPath());
			sm.setConnection(c);
			assertTrue(sm.updateSchema("create table VISIT(ID int primary key);\n"));
			assertFalse(sm.updateSchema("create table VISIT(ID int primary key);\n"));
		}
	}
}
