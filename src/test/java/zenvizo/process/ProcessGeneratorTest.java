package zenvizo.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import zenvizo.port.PortRun;
import zenvizo.process.bpel.Activity;

/**
 * ProcessGenerator, from ToolLauncher: loads an application's META-INF/process.xml (a JMS receive,
 * a trace, an empty), generates the process bean, engine, home and deployer, compiles them and
 * writes the descriptors offline (application.xml through the shipped application_1_3.dtd).
 */
public class ProcessGeneratorTest {
	static final String[] PROCESS = {
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
			"<process><name>hello</name>",
			"  <definitions>",
			"    <port><name>in</name><type>jms</type><uri>jms:FSQueueConnectionFactory#jms/IN</uri>",
			"      <receive>true</receive><initial>true</initial>",
			"      <operation><name>receive</name><output>Text</output></operation></port>",
			"    <message><name>Text</name><uri>java:java.lang.String</uri></message>",
			"    <variable><name>msg</name><message-type>message</message-type><type>Text</type></variable>",
			"  </definitions>",
			"  <scope><name>main</name><sequence-number>0</sequence-number>",
			"    <sequence><name>steps</name><sequence-number>1</sequence-number>",
			"      <receive><!--JavaClass zenvizo.process.bpel.Receive--><name>get</name><sequence-number>2</sequence-number>",
			"        <port-name>in</port-name><operation-name>receive</operation-name><create-instance>true</create-instance></receive>",
			"      <trace><!--JavaClass zenvizo.process.bpel.Trace--><name>traceOn</name><sequence-number>3</sequence-number>",
			"        <trace-on>true</trace-on></trace>",
			"      <empty><!--JavaClass zenvizo.process.bpel.Empty--><name>nothing</name><sequence-number>4</sequence-number></empty>",
			"    </sequence>",
			"  </scope>",
			"</process>" };

	@Test
	public void generatesAndCompilesTheProcess() throws Exception {
		new File(PortRun.base(), "apps/hello/META-INF").mkdirs();
		PortRun.write("apps/hello/META-INF/process.xml", String.join("\n", PROCESS));
		String out = PortRun.run("zenvizo.process.ProcessGenerator", "apps/hello", "apps");
		assertFalse(out, out.contains("compilation failed"));
		File pkg = new File(PortRun.base(), "apps/hello/helloBpEjb/hello");
		for (String c : new String[] {"Hello", "HelloEngine", "HelloHome", "HelloEjb", "Deployer"})
			assertTrue(c + "\n" + out, new File(pkg, c + ".class").exists());
		assertTrue(out, PortRun.read(new File(PortRun.base(), "apps/hello/META-INF/application.xml")).contains("<ejb>helloBpEjb.jar</ejb>"));
		assertTrue(out, new File(PortRun.base(), "apps/hello/META-INF/zenvizo-ea.xml").exists());
	}

	/** An ejb session operation whose output is an object array: the bean and its remote interface compile. */
	@Test
	public void compilesAnEjbOperationReturningAnObjectArray() throws Exception {
		new File(PortRun.base(), "apps/arr/META-INF").mkdirs();
		PortRun.write("apps/arr/META-INF/process.xml", String.join("\n", "<process><name>arr</name><definitions>",
				"<port><name>in</name><type>ejb</type><uri>ejb:ejb/arr</uri><receive>true</receive><initial>true</initial>",
				"<operation><name>names</name><signature>names(java.lang.String)</signature><input>Ask</input><output>Names</output></operation></port>",
				"<message><name>Ask</name><uri>args:names(java.lang.String)</uri></message>",
				"<message><name>Names</name><uri>java:[Ljava.lang.String;</uri></message></definitions>",
				"<scope><name>main</name><sequence-number>0</sequence-number><sequence><name>steps</name><sequence-number>1</sequence-number>",
				"<receive><!--JavaClass zenvizo.process.bpel.Receive--><name>get</name><sequence-number>2</sequence-number><port-name>in</port-name>",
				"<operation-name>names</operation-name><create-instance>true</create-instance></receive></sequence></scope></process>"));
		String out = PortRun.run("zenvizo.process.ProcessGenerator", "apps/arr", "apps");
		File pkg = new File(PortRun.base(), "apps/arr/arrBpEjb/arr");
		assertTrue(out, new File(pkg, "Arr.class").exists() && new File(pkg, "ArrEjb.class").exists());
	}

	/** A wait (persistent, as by default) in a branch of a flow: the engine compiles. */
	@Test
	public void generatesAWaitInsideAFlow() throws Exception {
		new File(PortRun.base(), "apps/waits/META-INF").mkdirs();
		PortRun.write("apps/waits/META-INF/process.xml", String.join("\n", PROCESS).replace("<name>hello</name>", "<name>waits</name>")
				.replace("<empty><!--JavaClass zenvizo.process.bpel.Empty--><name>nothing</name><sequence-number>4</sequence-number></empty>",
						"<flow><!--JavaClass zenvizo.process.bpel.Flow--><name>both</name><sequence-number>4</sequence-number>"
						+ "<sequence><name>branch</name><sequence-number>5</sequence-number><wait><!--JavaClass zenvizo.process.bpel.Wait-->"
						+ "<name>pause</name><sequence-number>6</sequence-number><timeout><for-condition>1000</for-condition></timeout></wait>"
						+ "</sequence></flow>"));
		String out = PortRun.run("zenvizo.process.ProcessGenerator", "apps/waits", "apps");
		assertTrue(out, new File(PortRun.base(), "apps/waits/waitsBpEjb/waits/WaitsEngine.class").exists());
	}

	/** An in-memory pick with a message branch and an alarm: the engine compiles. */
	@Test
	public void generatesAnInMemoryPick() throws Exception {
		new File(PortRun.base(), "apps/picks/META-INF").mkdirs();
		PortRun.write("apps/picks/META-INF/process.xml", String.join("\n", PROCESS).replace("<name>hello</name>", "<name>picks</name><in-memory>true</in-memory>")
				.replace("<empty><!--JavaClass zenvizo.process.bpel.Empty--><name>nothing</name><sequence-number>4</sequence-number></empty>",
						"<pick><!--JavaClass zenvizo.process.bpel.Pick--><name>next</name><sequence-number>4</sequence-number>"
						+ "<on-message><name>more</name><sequence-number>5</sequence-number><port-name>in</port-name><operation-name>receive</operation-name></on-message>"
						+ "<on-alarm><name>late</name><sequence-number>6</sequence-number><timeout><for-condition>1000</for-condition></timeout></on-alarm></pick>"));
		String out = PortRun.run("zenvizo.process.ProcessGenerator", "apps/picks", "apps");
		assertTrue(out, new File(PortRun.base(), "apps/picks/picksBpEjb/picks/PicksEngine.class").exists());
	}

	/** An activity named from another whose bundle has no default-locale entry takes that activity's name, not its own old one. */
	@Test
	public void activityTakesTheNameOfTheOneItIsNamedFrom() {
		Activity from = new Activity(), to = new Activity();
		from.setName("copied");
		from.setName("xx_YY", "localised");
		to.setName("old");
		to.setNameFrom(from);
		assertEquals(from.getName(), to.getName());
	}
}
