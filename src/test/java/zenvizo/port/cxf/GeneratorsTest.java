package zenvizo.port.cxf;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import zenvizo.port.PortRun;

/**
 * The web-service generators of port.cxf from ToolLauncher, on the Hello WSDL of WSDL2JavaMainTest,
 * with ${zenvizo.home}/classes/jaxb-bindings.xjb (shipped) as wsdl2java's bindings.
 */
public class GeneratorsTest {
	static File wsdl() throws Exception {
		File classes = new File(PortRun.base(), "classes");
		classes.mkdirs();
		Files.copy(new File("target/classes/jaxb-bindings.xjb").toPath(), new File(classes, "jaxb-bindings.xjb").toPath(), StandardCopyOption.REPLACE_EXISTING);
		return PortRun.write("hello.wsdl", String.join("\n", WSDL2JavaMainTest.WSDL));
	}

	/** A process compiles on ${zenvizo.home}'s class path (lib/, common/classes): links to this one. */
	static void home() throws Exception {
		File lib = new File(PortRun.base(), "lib"), common = new File(PortRun.base(), "common");
		if (lib.mkdirs())
			for (String e : System.getProperty("java.class.path").split(File.pathSeparator))
				if (e.endsWith(".jar") && !new File(lib, new File(e).getName()).exists()) Files.createSymbolicLink(new File(lib, new File(e).getName()).toPath(), new File(e).getAbsoluteFile().toPath());
		if (common.mkdirs()) Files.createSymbolicLink(new File(common, "classes").toPath(), new File("target/classes").getAbsoluteFile().toPath());
	}

	/** ClientGenerator: the service's classes and a client proxy of its port, compiled under apps/. */
	@Test
	public void clientGeneratorCompilesAClientProxy() throws Exception {
		String out = PortRun.run("zenvizo.port.cxf.ClientGenerator", wsdl().getName(), "test.hello", "gencxf");
		assertTrue(out, new File(PortRun.base(), "apps/gencxf/test/hello/HelloPortTypeClientProxy.class").exists());
	}

	/** ClientGenerator with its classes in a folder whose name holds a space: the proxy's JVM gets that folder's path. */
	@Test
	public void clientGeneratorRunsFromAFolderWithASpace() throws Exception {
		File classes = new File("target/classes").getAbsoluteFile(), link = new File(PortRun.base(), "my classes");
		if (!link.exists())
			Files.createSymbolicLink(link.toPath(), classes.toPath());
		File log = File.createTempFile("space", ".log", PortRun.base());
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path").replace(classes.getPath(), link.getPath()),
				"-Dzenvizo.home=" + PortRun.base(), "-Dzenvizo.base=" + PortRun.base(), "zenvizo.util.ToolLauncher", "zenvizo.port.cxf.ClientGenerator", wsdl().getName(), "test.hello", "spaced")
				.directory(PortRun.base()).redirectErrorStream(true).redirectOutput(log).start();
		if (!p.waitFor(120, TimeUnit.SECONDS))
			p.destroyForcibly().waitFor();
		assertTrue(PortRun.read(log), new File(PortRun.base(), "apps/spaced/test/hello/HelloPortTypeClientProxy.class").exists());
	}

	/**
	 * ClientGenerator on an rpc operation of an in-out part (a Holder) returning bytes: its result wrap and proxy, in the
	 * package's folder, cleared of an earlier generation's sources first.
	 */
	@Test
	public void clientGeneratorCompilesAProxyOfAHolderAndAResult() throws Exception {
		new File(PortRun.base(), "apps/genholder/test/holder").mkdirs();
		File old = PortRun.write("apps/genholder/test/holder/Old.java", "");
		File wsdl = PortRun.write("holder.wsdl", PortRun.read(wsdl()).replace("style=\"document\"", "style=\"rpc\"").replace("\"parameters\" element=\"tns:sayHello\"", "\"name\" type=\"xsd:string\"")
				.replace("\"parameters\" element=\"tns:sayHelloResponse\"/>", "\"name\" type=\"xsd:string\"/><part name=\"greeting\" type=\"xsd:base64Binary\"/>"));
		String out = PortRun.run("zenvizo.port.cxf.ClientGenerator", wsdl.getName(), "test.holder", "genholder");
		assertTrue(out, !old.exists() && new File(PortRun.base(), "apps/genholder/test/holder/HelloPortTypeClientProxy.class").exists());
	}

	/** ClientGenerator on an operation of two out elements, one a list: its result wrap holds the List. */
	@Test
	public void clientGeneratorCompilesAResultWrapOfAList() throws Exception {
		File wsdl = PortRun.write("list.wsdl", PortRun.read(wsdl()).replace("\"greeting\" type=\"xsd:string\"/>", "\"greeting\" type=\"xsd:string\" maxOccurs=\"unbounded\"/><xsd:element name=\"name\" type=\"xsd:string\"/>"));
		String out = PortRun.run("zenvizo.port.cxf.ClientGenerator", wsdl.getName(), "test.list", "genlist");
		assertTrue(out, new File(PortRun.base(), "apps/genlist/test/list/HelloPortTypeClientProxy.class").exists());
	}

	/** ClientGenerator filtering one port of a WSDL of two port types: the kept port's proxy, whichever interface comes last. */
	@Test
	public void clientGeneratorReturnsTheProxyOfTheFilteredPort() throws Exception {
		String w = PortRun.read(wsdl());
		String greet = w.substring(w.indexOf("  <portType"), w.indexOf("  <service")).replace("HelloPortType", "GreetPortType").replace("HelloBinding", "GreetBinding");
		File wsdl = PortRun.write("two.wsdl", w.replace("  <service", greet + "  <service")
				.replace("</service>", "<port name=\"GreetPort\" binding=\"tns:GreetBinding\"><soap:address location=\"http://localhost:8089/greet\"/></port></service>"));
		String home = System.setProperty("zenvizo.home", PortRun.base().getPath());
		try {
			for (String port : new String[] { "HelloPortType", "GreetPortType" }) {
				ClientGenerator gen = new ClientGenerator();
				gen.setWsdl(wsdl.getPath());
				gen.setPkgName("test.two");
				gen.setDirectory(new File(PortRun.base(), "gentwo" + port).getPath());
				gen.setPortFilter(new String[] { port });
				String proxy = gen.generate();
				assertTrue(port + " " + proxy, proxy != null && proxy.endsWith(port + "ClientProxy.java"));
			}
		} finally {
			if (home == null)
				System.clearProperty("zenvizo.home");
			else
				System.setProperty("zenvizo.home", home);
		}
	}

	/** ProxyGenerator: wsdl2java -client -compile into the working folder. */
	@Test
	public void proxyGeneratorCompilesTheClient() throws Exception {
		String out = PortRun.run("zenvizo.port.cxf.ProxyGenerator", "test.proxy", wsdl().getName(), PortRun.base().getPath());
		assertTrue(out, new File(PortRun.base(), "test/proxy/HelloPortType_HelloPort_Client.class").exists());
	}

	/**
	 * WSDL2ProcessAxis: Axis' WSDL2Java server side, then the process of the service's operations,
	 * generated and compiled with its descriptors.
	 */
	@Test
	public void wsdl2ProcessAxisGeneratesTheServiceProcess() throws Exception {
		home();
		String out = PortRun.run("zenvizo.port.cxf.WSDL2ProcessAxis", wsdl().getName(), "helloAxis", "axis");
		File app = new File(PortRun.base(), "apps/axis/helloAxis");
		assertTrue(out, new File(app, "helloAxisBpEjb/helloAxis/HelloAxisEngine.class").exists() && new File(app, "META-INF/zenvizo-ea.xml").exists());
	}

	/**
	 * WSDL2Process: wsdl2java, the process of the service's operations (a websrv port), generated,
	 * compiled and deployed with its CXF endpoint (interface and implementation).
	 */
	static String wsdl2Process;

	/** WSDL2Process hello.wsdl hello out, once: its output. */
	static synchronized String wsdl2Process() throws Exception {
		if (wsdl2Process == null) {
			home();
			wsdl2Process = PortRun.run("zenvizo.port.cxf.WSDL2Process", wsdl().getName(), "hello", "out");
		}
		return wsdl2Process;
	}

	/**
	 * WSDL2Process: wsdl2java, the process of the service's operations (a websrv port), generated,
	 * compiled and deployed with its CXF endpoint (interface and implementation).
	 */
	@Test
	public void wsdl2ProcessGeneratesTheProcessAndItsEndpoint() throws Exception {
		String out = wsdl2Process();
		File pkg = new File(PortRun.base(), "apps/out/hello/helloBpEjb/hello");
		assertTrue(out, new File(pkg, "HelloEngine.class").exists() && new File(pkg, "HelloCxfEndpointImpl.class").exists());
	}

	/** ServerGenerator: the CXF endpoint of the websrv port of a process.xml (WSDL2Process's), in gencxf/. */
	@Test
	public void serverGeneratorCompilesTheEndpoint() throws Exception {
		wsdl2Process();
		String out = PortRun.run("zenvizo.port.cxf.ServerGenerator", new File(PortRun.base(), "apps/out/hello/META-INF/process.xml").getPath());
		assertTrue(out, new File(PortRun.base(), "gencxf/hello/helloBpEjb/hello/HelloCxfEndpointImpl.class").exists());
	}

	/** ServerGenerator: a string property holding a backslash and quotes is written as a Java literal. */
	@Test
	public void serverGeneratorCompilesAStringPropertyWithQuotes() throws Exception {
		wsdl2Process();
		String xml = PortRun.read(new File(PortRun.base(), "apps/out/hello/META-INF/process.xml"));
		String role = "<config-property><!--JavaClass zenvizo.server.deploy.ConfigProperty--><config-property-name>httpUserRole</config-property-name><config-property-type>java.lang.String"
				+ "</config-property-type><config-property-value>web\\users &quot;a&quot;</config-property-value></config-property>";
		File proc = PortRun.write("role-process.xml", xml.replaceFirst("<config-property>", java.util.regex.Matcher.quoteReplacement(role + "<config-property>")));
		File impl = new File(PortRun.base(), "gencxf/hello/helloBpEjb/hello/HelloCxfEndpointImpl.class");
		impl.delete();
		String out = PortRun.run("zenvizo.port.cxf.ServerGenerator", proc.getPath());
		assertTrue(out, impl.exists());
	}

	/** ServerGenerator on an https location without algorithmSuite: the transport policy's suite is Basic256. */
	@Test
	public void serverGeneratorWritesTheDefaultAlgorithmSuiteOfAnHttpsPolicy() throws Exception {
		wsdl2Process();
		String xml = PortRun.read(new File(PortRun.base(), "apps/out/hello/META-INF/process.xml"));
		File proc = PortRun.write("https-process.xml", xml.replace("http://localhost:9999/hello", "https://localhost:9999/hello"));
		String out = PortRun.run("zenvizo.port.cxf.ServerGenerator", proc.getPath());
		String policy = PortRun.read(new File(PortRun.base(), "gencxf/hello/helloBpEjb/hello/WSPolicyHelloService.xml"));
		assertTrue(out + policy, policy.contains("<sp:Basic256/>") && !policy.contains("sp:null"));
	}

	/** A small OpenAPI 3 spec: one GET returning a Pet. */
	static final String[] PETS = { "openapi: 3.0.1", "info: {title: Pets, version: \"1.0\"}", "paths:", "  /pets/{id}:", "    get:",
			"      operationId: petsGet",
			"      parameters: [{name: id, in: path, required: true, schema: {type: integer, format: int64}}]",
			"      responses: {\"200\": {description: the pet, content: {application/json: {schema: {$ref: \"#/components/schemas/Pet\"}}}}}",
			"components:", "  schemas:", "    Pet: {type: object, properties: {id: {type: integer, format: int64}, name: {type: string}}}" };

	/** openapi.ClientGenerator: swagger-codegen-cli's java client of the spec and its OpenApiPort, compiled. */
	@Test
	public void openapiClientGeneratorCompilesThePort() throws Exception {
		File yaml = PortRun.write("pets.yaml", String.join("\n", PETS));
		String out = PortRun.run("zenvizo.port.openapi.ClientGenerator", "PetCli", "pets", "openapi", yaml.getPath());
		assertTrue(out, new File(PortRun.base(), "openapi/PetCli/classes/pets/OpenApiPort.class").exists());
	}

	/** openapi.ClientGenerator on an operation whose client method returns an array (byte[]). */
	@Test
	public void openapiClientGeneratorCompilesAnArrayReturn() throws Exception {
		List<String> spec = new ArrayList<String>(Arrays.asList(PETS));
		spec.addAll(8, Arrays.asList("  /pets/{id}/photo:", "    get:", "      operationId: photoGet",
				"      parameters: [{name: id, in: path, required: true, schema: {type: integer, format: int64}}]",
				"      responses: {\"200\": {description: the photo, content: {application/json: {schema: {type: string, format: byte}}}}}"));
		File yaml = PortRun.write("photos.yaml", String.join("\n", spec));
		String out = PortRun.run("zenvizo.port.openapi.ClientGenerator", "PhotoCli", "photos", "openapi", yaml.getPath());
		assertTrue(out, new File(PortRun.base(), "openapi/PhotoCli/classes/photos/OpenApiPort.class").exists());
	}

	/** openapi.ProcessGenerator: the process of the spec's operations (sample-api.yaml in the working folder). */
	@Test
	public void openapiProcessGeneratorGeneratesTheProcess() throws Exception {
		PortRun.write("sample-api.yaml", String.join("\n", PETS));
		String out = PortRun.run("zenvizo.port.openapi.ProcessGenerator", "openapi");
		File app = new File(PortRun.base(), "openapi/pread");
		assertTrue(out, new File(app, "preadBpEjb/pread/WebSrv.class").exists() && new File(app, "META-INF/process.xml").exists());
	}

	/** A WSDL of two operations (add, echo) of one port. */
	static final String[] CALC = { "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\"",
			" xmlns:tns=\"urn:test:calc\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:test:calc\"><types>",
			"<xs:schema targetNamespace=\"urn:test:calc\" elementFormDefault=\"qualified\">",
			"<xs:element name=\"add\"><xs:complexType><xs:sequence><xs:element name=\"a\" type=\"xs:int\"/><xs:element name=\"b\" type=\"xs:int\"/></xs:sequence></xs:complexType></xs:element>",
			"<xs:element name=\"addResponse\"><xs:complexType><xs:sequence><xs:element name=\"sum\" type=\"xs:int\"/></xs:sequence></xs:complexType></xs:element>",
			"<xs:element name=\"echo\"><xs:complexType><xs:sequence><xs:element name=\"text\" type=\"xs:string\"/></xs:sequence></xs:complexType></xs:element>",
			"<xs:element name=\"echoResponse\"><xs:complexType><xs:sequence><xs:element name=\"reply\" type=\"xs:string\"/></xs:sequence></xs:complexType></xs:element>",
			"</xs:schema></types>",
			"<message name=\"add\"><part name=\"parameters\" element=\"tns:add\"/></message><message name=\"addResponse\"><part name=\"parameters\" element=\"tns:addResponse\"/></message>",
			"<message name=\"echo\"><part name=\"parameters\" element=\"tns:echo\"/></message><message name=\"echoResponse\"><part name=\"parameters\" element=\"tns:echoResponse\"/></message>",
			"<portType name=\"Calc\"><operation name=\"add\"><input message=\"tns:add\"/><output message=\"tns:addResponse\"/></operation>",
			"<operation name=\"echo\"><input message=\"tns:echo\"/><output message=\"tns:echoResponse\"/></operation></portType>",
			"<binding name=\"CalcBinding\" type=\"tns:Calc\"><soap:binding transport=\"http://schemas.xmlsoap.org/soap/http\" style=\"document\"/>",
			"<operation name=\"add\"><soap:operation soapAction=\"\"/><input><soap:body use=\"literal\"/></input><output><soap:body use=\"literal\"/></output></operation>",
			"<operation name=\"echo\"><soap:operation soapAction=\"\"/><input><soap:body use=\"literal\"/></input><output><soap:body use=\"literal\"/></output></operation></binding>",
			"<service name=\"CalcService\"><port name=\"CalcPort\" binding=\"tns:CalcBinding\"><soap:address location=\"http://127.0.0.1:18080/calc\"/></port></service></definitions>" };

	/**
	 * JaxwsClientGenerator, run as README says: a java.home whose conf and lib are this JDK's and whose bin holds the wsimport
	 * stand-in, the class path in CLASSPATH. wsimport, then the compiled proxy of the port and its service resource; a binding
	 * of a port type that is not there is wsimport's error.
	 */
	@Test
	public void jaxwsClientGeneratorCompilesTheProxyAndWritesItsServiceResource() throws Exception {
		File home = new File(PortRun.base(), "jhome");
		if (new File(home, "bin").mkdirs()) {
			Files.createSymbolicLink(new File(home, "bin/wsimport").toPath(), new File("stubs/bin/wsimport").getAbsoluteFile().toPath());
			for (String d : new String[] { "conf", "lib" })
				Files.createSymbolicLink(new File(home, d).toPath(), new File(System.getProperty("java.home"), d).toPath());
		}
		File wsdl = PortRun.write("calc.wsdl", String.join("\n", CALC));
		String out = jaxws(home, "calc", wsdl);
		assertTrue(out, new File(PortRun.base(), "jaxws/calc/calc/CalcProxy.class").exists());
		String proxy = PortRun.read(new File(PortRun.base(), "jaxws/calc/calc/CalcProxy.java"));
		assertTrue(proxy, proxy.contains("public synchronized int add(int a, int b)") && proxy.contains("public synchronized java.lang.String echo(java.lang.String text)"));
		String resource = PortRun.read(new File(PortRun.base(), "jaxws/calc/service-resource.xml"));
		assertTrue(resource, resource.contains("<service-locator-class>calc.CalcProxy</service-locator-class>") && resource.contains("<url>http://127.0.0.1:18080/calc</url>"));

		File bad = PortRun.write("calcul.wsdl", String.join("\n", CALC).replace("type=\"tns:Calc\"", "type=\"tns:Calcul\""));
		out = jaxws(home, "calcul", bad);
		assertTrue(out, out.contains("wsdl:portType \"{urn:test:calc}Calcul\" not found") && out.contains("IllegalArgumentException: JaxwsClientGenerator wsimport :"));
	}

	static String jaxws(File home, String name, File wsdl) throws Exception {
		File log = File.createTempFile("jaxws", ".log", PortRun.base());
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.home=" + home, "-Dzenvizo.home=" + PortRun.base(),
				"-Dzenvizo.base=" + PortRun.base(), "zenvizo.util.ToolLauncher", "zenvizo.port.jaxws.JaxwsClientGenerator", name, "jaxws", wsdl.getPath());
		pb.environment().put("CLASSPATH", System.getProperty("java.class.path"));
		Process p = pb.directory(PortRun.base()).redirectErrorStream(true).redirectOutput(log).start();
		if (!p.waitFor(120, TimeUnit.SECONDS))
			p.destroyForcibly().waitFor();
		return PortRun.read(log);
	}
}
