package zenvizo.port.cxf;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import zenvizo.port.PortRun;

/** WSDL2JavaMain: CXF's wsdl2java on a WSDL, from ToolLauncher. */
public class WSDL2JavaMainTest {
	static final String[] WSDL = {
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
			"<definitions name=\"Hello\" targetNamespace=\"urn:zenvizo:test:hello\"",
			"  xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\"",
			"  xmlns:tns=\"urn:zenvizo:test:hello\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">",
			"  <types>",
			"    <xsd:schema targetNamespace=\"urn:zenvizo:test:hello\" elementFormDefault=\"qualified\">",
			"      <xsd:element name=\"sayHello\"><xsd:complexType><xsd:sequence><xsd:element name=\"name\" type=\"xsd:string\"/></xsd:sequence></xsd:complexType></xsd:element>",
			"      <xsd:element name=\"sayHelloResponse\"><xsd:complexType><xsd:sequence><xsd:element name=\"greeting\" type=\"xsd:string\"/></xsd:sequence></xsd:complexType></xsd:element>",
			"    </xsd:schema>",
			"  </types>",
			"  <message name=\"sayHelloRequest\"><part name=\"parameters\" element=\"tns:sayHello\"/></message>",
			"  <message name=\"sayHelloResponse\"><part name=\"parameters\" element=\"tns:sayHelloResponse\"/></message>",
			"  <portType name=\"HelloPortType\">",
			"    <operation name=\"sayHello\"><input message=\"tns:sayHelloRequest\"/><output message=\"tns:sayHelloResponse\"/></operation>",
			"  </portType>",
			"  <binding name=\"HelloBinding\" type=\"tns:HelloPortType\">",
			"    <soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>",
			"    <operation name=\"sayHello\"><soap:operation soapAction=\"urn:sayHello\"/><input><soap:body use=\"literal\"/></input><output><soap:body use=\"literal\"/></output></operation>",
			"  </binding>",
			"  <service name=\"HelloService\"><port name=\"HelloPort\" binding=\"tns:HelloBinding\"><soap:address location=\"http://localhost:8089/hello\"/></port></service>",
			"</definitions>" };

	@Test
	public void generatesTheServiceAndItsPortType() throws Exception {
		File wsdl = PortRun.write("hello.wsdl", String.join("\n", WSDL));
		File gen = new File(PortRun.base(), "gen");
		PortRun.run("zenvizo.port.cxf.WSDL2JavaMain", "-d", gen.getPath(), "-p", "test.hello", wsdl.getPath());
		String port = PortRun.read(new File(gen, "test/hello/HelloPortType.java"));
		assertTrue(port, port.contains("sayHello("));
		assertTrue(new File(gen, "test/hello/HelloService.java").exists());
		// a WSDL that is not there is reported, nothing is generated
		String out = PortRun.run("zenvizo.port.cxf.WSDL2JavaMain", "-d", gen.getPath() + "2", "-p", "test.hello", "missing.wsdl");
		assertTrue(out, out.contains("missing.wsdl"));
		assertTrue(!new File(gen.getPath() + "2/test").exists());
	}
}
