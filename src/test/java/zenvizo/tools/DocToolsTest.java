package zenvizo.tools;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.TextField;

/** The document, certificate and generator tools of zenvizo.tools through ToolLauncher, once with a mistake. */
public class DocToolsTest {
	static void has(String out, String expected) {
		assertTrue("expected [" + expected + "] in:\n" + out, out.contains(expected));
	}

	@Test
	public void certificats() throws Exception {
		File ks = new File(Launch.dir(), "cert.p12");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "srv", "-keyalg", "RSA",
				"-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-dname", "CN=localhost", "-validity", "10")
						.redirectErrorStream(true).start();
		p.waitFor();
		has(Launch.run("zenvizo.tools.Certificats", "-c", "ks", "-ks", ks.getPath(), "-kspwd", "secret", "-view"), "alias [srv]");
		has(Launch.run("zenvizo.tools.Certificats", "-c", "pem", "-pem", "nothere.pem"), "FileNotFoundException");
	}

	@Test
	public void beanFormAndBeanMaker() throws Exception {
		has(Launch.run("zenvizo.tools.BeanForm", "zenvizo.tools.SshTcpForwarding"),
				"my_sshtcpforwarding.setRemotePort(Integer.parseInt(request.getParameter(\"remotePort\")));");
		has(Launch.run("zenvizo.tools.BeanForm", "no.Such"), "ClassNotFoundException");
		File bean = Launch.write("person", "String name\nint age\n");
		String out = Launch.run("zenvizo.tools.BeanMaker", "-b", bean.getPath());
		has(out, "String name;");
		has(out, "int age;");
		has(Launch.run("zenvizo.tools.BeanMaker", "-x", "y"), "usage: BeanMaker");
	}

	@Test
	public void drawText() throws Exception {
		File img = new File(Launch.dir(), "hello.png.jpg");
		has(Launch.run("zenvizo.tools.DrawText", "-text", "Hello", "-width", "200", "-height", "50", "-name", new File(Launch.dir(), "hello.png").getPath()),
				"created");
		java.awt.image.BufferedImage bi = javax.imageio.ImageIO.read(img);
		int dark = 0;
		for (int x = 0; x < bi.getWidth(); x++) for (int y = 0; y < bi.getHeight(); y++) if ((bi.getRGB(x, y) & 0xff) < 100) dark++;
		assertTrue("the text is drawn on the image", dark > 0);
		has(Launch.run("zenvizo.tools.DrawText"), "usage: DrawText");
	}

	@Test
	public void pdfForm() throws Exception {
		File pdf = new File(Launch.dir(), "form.pdf");
		Document doc = new Document();
		PdfWriter w = PdfWriter.getInstance(doc, new FileOutputStream(pdf));
		doc.open();
		TextField tf = new TextField(w, new Rectangle(100, 700, 300, 720), "nom");
		tf.setText("Dupond");
		w.addAnnotation(tf.getTextField());
		doc.close();
		has(Launch.run("zenvizo.tools.PDFForm", pdf.getPath()), "FIELD=[nom] value=Dupond");
		has(Launch.run("zenvizo.tools.PDFForm", "nothere.pdf"), "nothere.pdf not found");
	}

	@Test
	public void rtf2Pdf() throws Exception {
		Launch.write("doc.rtf", "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Times New Roman;}}\\f0\\fs24 Bonjour RTF\\par}\n");
		Launch.run("zenvizo.tools.Rtf2Pdf", "doc.rtf");
		has(new com.lowagie.text.pdf.parser.PdfTextExtractor(new com.lowagie.text.pdf.PdfReader(new File(Launch.dir(), "doc.pdf").getPath()))
				.getTextFromPage(1), "Bonjour RTF");
		has(Launch.run("zenvizo.tools.Rtf2Pdf", "nothere.rtf"), "FileNotFoundException");
	}

	@Test
	public void fastCompConsolesCompileWithTheJdkCompiler() throws Exception {
		Launch.write("Hello.java", "public class Hello { }\n");
		Launch.write("Bad.java", "public class Bad { int x = ; }\n");
		for (String v : new String[] { "", "5", "6", "8" }) {
			new File(Launch.dir(), "Hello.class").delete();
			has(Launch.runIn("Hello\nBad\nq\n", "zenvizo.tools.FastComp" + v), "./Bad.java:1: error: illegal start of expression");
			assertTrue("FastComp" + v, new File(Launch.dir(), "Hello.class").isFile());
		}
	}

	@Test
	public void fastComp8CompilesTheFilesOfEachSubdirectoryOnStarR() throws Exception {
		Launch.write("fc8/Top.java", "public class Top { }\n");
		Launch.write("fc8/sub/Sub.java", "public class Sub { }\n");
		Launch.runIn("cd fc8\n*r\nq\n", "zenvizo.tools.FastComp8");
		assertTrue(new File(Launch.dir(), "fc8/sub/Sub.class").isFile());
	}

	/** Generator on the FileCopy bean of base/: ACP stubs compiled beside its interfaces, and a client jar (the other kinds: GeneratorKindsTest). */
	@Test
	public void generatorCompilesTheAcpStubsAndTheClientJar() throws Exception {
		File ejb = new File(Launch.dir(), "ejb");
		org.apache.commons.io.FileUtils.copyDirectory(new File("base/apps/FileCopy/fileCopyBpEjb"), ejb);
		String cp = System.getProperty("java.class.path") + File.pathSeparator + ejb;
		String out = Launch.output(Launch.builder(cp, Launch.dir(), "zenvizo.tools.Generator", "-type", "acp", "-d", "ejb", "-client", "client.jar",
				"ejb/META-INF/ejb-jar.xml").start(), "");
		assertTrue(out, new File(ejb, "fileCopy/FileCopyEjbAcpStub.class").isFile());
		assertTrue(new java.util.jar.JarFile(new File(Launch.dir(), "client.jar")).getEntry("zenvizo/client/AcpEJBMetaData.class") != null);
	}

	static zenvizo.server.deploy.ConfigProperty[] property(String name, String value) {
		zenvizo.server.deploy.ConfigProperty p = new zenvizo.server.deploy.ConfigProperty();
		p.setConfigPropertyName(name);
		p.setConfigPropertyValue(value);
		return new zenvizo.server.deploy.ConfigProperty[] { p };
	}

	static zenvizo.connector.ScreenField field(String name, boolean input) {
		zenvizo.connector.ScreenField f = new zenvizo.connector.ScreenField();
		f.setName(name);
		f.setTransmitable(input);
		f.setWritable(input);
		f.setReadable(!input);
		return f;
	}

	/**
	 * PortGenerator on a terminal connector rar (its runtime descriptors and the repository jar of one
	 * END_OP screen): the rar, rewritten in place, holds the compiled port with its input and output
	 * classes and an ra.xml with the display name.
	 */
	@Test
	public void portGeneratorWritesThePortOfATerminalConnector() throws Exception {
		zenvizo.server.deploy.Connector con = new zenvizo.server.deploy.Connector();
		con.setResourceadapter(new zenvizo.server.deploy.Resourceadapter());
		con.getResourceadapter().setConfigProperty(property("repository", "term"));
		zenvizo.server.deploy.DeployDescriptor.saveInMetaInf(Launch.dir() + "/rar", "ra.xml", con);
		zenvizo.server.deploy.runtime.RtConnector rc = new zenvizo.server.deploy.runtime.RtConnector();
		rc.setName("term");
		rc.setConfigProperty(property("repository", "term"));
		rc.setOutboundConfigProperty(new zenvizo.server.deploy.runtime.OutboundConfigProperty());
		rc.getOutboundConfigProperty().setConfigProperty(property("defaultReadTo", "5000"));
		zenvizo.server.deploy.runtime.ZenvizoRa zra = new zenvizo.server.deploy.runtime.ZenvizoRa();
		zra.setRtConnector(new zenvizo.server.deploy.runtime.RtConnector[] { rc });
		zenvizo.server.deploy.DeployDescriptor.saveInMetaInf(Launch.dir() + "/rar", "zenvizo-ra.xml", zra);
		zenvizo.connector.TerminalIndexedRecord screen = new zenvizo.connector.TerminalIndexedRecord();
		screen.getMetaData().add(field("customer", true));
		screen.add("");
		screen.getMetaData().add(field("balance", false));
		screen.add("");
		screen.getMetaData().add(field("status", false));
		screen.add("");
		zenvizo.connector.data.ScreenQualifier sq = new zenvizo.connector.data.ScreenQualifier();
		sq.setName("screen1");
		sq.setGridRecord(screen);
		sq.setOperationMark(zenvizo.connector.data.ScreenQualifier.END_OP);
		new File(Launch.dir(), "repo/term/execute").mkdirs();
		zenvizo.util.Serialization.writeObject(sq, Launch.dir() + "/repo/term/execute/screen1.ser");
		Launch.write("repo/term/dataManager.properties", "execute.1=screen1.ser\n");
		zenvizo.util.JarUtility.CreateJar(Launch.dir() + "/rar/term.jar", Launch.dir() + "/repo");
		zenvizo.util.JarUtility.CreateJar(Launch.dir() + "/Term.rar", Launch.dir() + "/rar");
		String out = Launch.run("zenvizo.generator.PortGenerator", "-c", "term", "Term.rar");
		java.util.zip.ZipFile rar = new java.util.zip.ZipFile(new File(Launch.dir(), "Term.rar"));
		assertTrue(out, rar.getEntry("term/TermPort.class") != null && rar.getEntry("term/RecordOutInput.class") != null);
		has(new String(org.apache.commons.io.IOUtils.toByteArray(rar.getInputStream(rar.getEntry("term/TermPort.java")))), "processScreen1(_inputData_.getCustomer());");
		has(new String(org.apache.commons.io.IOUtils.toByteArray(rar.getInputStream(rar.getEntry("META-INF/ra.xml")))), "<display-name>Term</display-name>");
		rar.close();
		has(Launch.run("zenvizo.generator.PortGenerator", "Term.rar"), "No Connection Factory defined");
	}

	@Test
	public void websvcsCliGenBuildsAClientJarFromAWsdl() throws Exception {
		Launch.write("ws/echo.wsdl", "<definitions name=\"Echo\" targetNamespace=\"urn:echo\" xmlns:tns=\"urn:echo\" xmlns=\"http://schemas.xmlsoap.org/wsdl/\""
				+ " xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
				+ "<types>"
				+ "<xsd:schema targetNamespace=\"urn:echo\" elementFormDefault=\"qualified\">"
				+ "<xsd:element name=\"echo\"><xsd:complexType><xsd:sequence><xsd:element name=\"text\" type=\"xsd:string\"/></xsd:sequence></xsd:complexType></xsd:element>"
				+ "<xsd:element name=\"echoResponse\"><xsd:complexType><xsd:sequence><xsd:element name=\"echoReturn\" type=\"xsd:string\" maxOccurs=\"unbounded\"/></xsd:sequence></xsd:complexType></xsd:element>"
				+ "</xsd:schema>"
				+ "</types>"
				+ "<message name=\"echoRequest\"><part name=\"parameters\" element=\"tns:echo\"/></message>"
				+ "<message name=\"echoResponse\"><part name=\"parameters\" element=\"tns:echoResponse\"/></message>"
				+ "<portType name=\"EchoPort\"><operation name=\"echo\"><input message=\"tns:echoRequest\"/><output message=\"tns:echoResponse\"/></operation></portType>"
				+ "<binding name=\"EchoBinding\" type=\"tns:EchoPort\">"
				+ "<soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>"
				+ "<operation name=\"echo\"><soap:operation soapAction=\"echo\"/><input><soap:body use=\"literal\"/></input><output><soap:body use=\"literal\"/></output></operation>"
				+ "</binding>"
				+ "<service name=\"EchoService\"><port name=\"EchoPort\" binding=\"tns:EchoBinding\"><soap:address location=\"http://localhost:28081/echo\"/></port></service>"
				+ "</definitions>");
		String out = Launch.runInstalled("zenvizo.tools.WebsvcsCliGen", "ws/echo.wsdl", "ws/out", "echo");
		assertTrue(out, new File(Launch.dir(), "ws/out/echo.jar").isFile());
		java.util.zip.ZipFile jar = new java.util.zip.ZipFile(new File(Launch.dir(), "ws/out/echo.jar"));
		assertTrue(jar.getEntry("echoCli/EchoPort_PortType_Annotated.class") != null && jar.getEntry("service-resource.xml") != null);
		jar.close();
		Launch.runInstalled("-Dzenvizo.wsclient.compat=1", "zenvizo.tools.WebsvcsCliGen", "ws/echo.wsdl", "ws/out1", "echo");
		jar = new java.util.zip.ZipFile(new File(Launch.dir(), "ws/out1/echo.jar")); // the annotated interface returns the stub's array in every compatibility
		has(new String(org.apache.commons.io.IOUtils.toByteArray(jar.getInputStream(jar.getEntry("echoCli/EchoPort_PortType_Annotated.java")))), "public java.lang.String[] echo(");
		jar.close();
		has(Launch.runInstalled("zenvizo.tools.WebsvcsCliGen", "ws/nothere.wsdl", "ws/out2", "echo"), "FileNotFoundException: ws/nothere.wsdl");
	}

	@Test
	public void jaxbXmlbeansGeneratesTheClassesAndASample() throws Exception {
		Launch.write("jaxb/patient.xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:patient\" elementFormDefault=\"qualified\">"
				+ "<xs:element name=\"patient\"><xs:complexType><xs:sequence><xs:element name=\"nom\" type=\"xs:string\"/>"
				+ "<xs:element name=\"adresse\"><xs:complexType><xs:sequence><xs:element name=\"ville\" type=\"xs:string\"/></xs:sequence>"
				+ "</xs:complexType></xs:element></xs:sequence></xs:complexType></xs:element></xs:schema>");
		new File(Launch.dir(), "jaxb/out").mkdirs();
		String javac = "-Djavac.home=" + System.getProperty("java.home") + "/bin";
		has(Launch.runInstalled(javac, "zenvizo.tools.JAXBXmlbeans", "jaxb/patient.xsd", "jaxb/out"), "main class patient.PatientDocument");
		String sample = Launch.read(new File(Launch.dir(), "jaxb/out/PatientDocument_sample.xml"));
		has(sample, "<patient xmlns=\"urn:patient\">");
		has(sample, "<ville>");
		has(sample, "<nom>string</nom>");
		assertTrue(new File(Launch.dir(), "jaxb/out/patient.jar").isFile());
		has(Launch.runInstalled(javac, "zenvizo.tools.JAXBXmlbeans", "jaxb/nothere.xsd", "jaxb/out"), "NoSuchFileException");
	}
}
