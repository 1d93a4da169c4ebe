package zenvizo.port.cxf;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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

	/** openapi.ProcessGenerator: the process of the spec's operations (sample-api.yaml in the working folder). */
	@Test
	public void openapiProcessGeneratorGeneratesTheProcess() throws Exception {
		PortRun.write("sample-api.yaml", String.join("\n", PETS));
		String out = PortRun.run("zenvizo.port.openapi.ProcessGenerator", "openapi");
		File app = new File(PortRun.base(), "openapi/pread");
		assertTrue(out, new File(app, "preadBpEjb/pread/WebSrv.class").exists() && new File(app, "META-INF/process.xml").exists());
	}
}
