package zenvizo.process;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import zenvizo.port.PortRun;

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
}
