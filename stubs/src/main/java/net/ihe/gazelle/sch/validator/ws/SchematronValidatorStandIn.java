package net.ihe.gazelle.sch.validator.ws;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import zenvizo.port.gazelle.client.SOAPException_Exception;
import zenvizo.port.gazelle.client.SchematronValidator;

/**
 * Stand-in for the Gazelle schematron validation web service (ws.validator.sch.gazelle.ihe.net),
 * which can't be had: the same SOAP service (SchematronValidator), answering from the validators it
 * holds. A validator is a compiled schematron, an XSL style sheet producing an SVRL report, named
 * &lt;validator&gt;.xsl in the validators folder; validating runs it through
 * zenvizo.tools.SchematronValidator and answers a validationResult with PASSED or FAILED and the
 * failed assertions.
 * <p>
 * main: port validatorsFolder - publishes http://localhost:port/SchematronValidator (its WSDL at
 * ?wsdl) until the JVM stops.
 */
@WebService(serviceName = "SchematronValidatorService", portName = "SchematronValidatorPort",
		targetNamespace = "http://ws.validator.sch.gazelle.ihe.net/",
		endpointInterface = "zenvizo.port.gazelle.client.SchematronValidator")
public class SchematronValidatorStandIn implements SchematronValidator {

	final File validators;

	public SchematronValidatorStandIn(File validators) {
		this.validators = validators;
	}

	public String about() {
		return "Schematron validator (stand-in), validators: " + names(null);
	}

	public List<String> getListOfValidators(String filter) throws SOAPException_Exception {
		return names(filter);
	}

	public String validateBase64Document(String base64Document, String validator) throws SOAPException_Exception {
		byte[] doc;
		try {
			doc = Base64.getMimeDecoder().decode(base64Document);
		} catch (IllegalArgumentException x) {
			throw new SOAPException_Exception("document is not Base64: " + x.getMessage());
		}
		return validate(doc, validator);
	}

	public String validateDocument(String document, String validator) throws SOAPException_Exception {
		return validate(document == null ? new byte[0] : document.getBytes(StandardCharsets.UTF_8), validator);
	}

	List<String> names(String filter) {
		List<String> l = new ArrayList<String>();
		String[] files = validators.list();
		if (files != null) {
			Arrays.sort(files);
			for (String f : files)
				if (f.endsWith(".xsl") && (filter == null || filter.length() == 0 || f.contains(filter)))
					l.add(f.substring(0, f.length() - 4));
		}
		return l;
	}

	String validate(byte[] doc, String validator) throws SOAPException_Exception {
		File xsl = new File(validators, validator + ".xsl");
		if (validator == null || validator.length() == 0 || !xsl.isFile())
			throw new SOAPException_Exception("unknown validator '" + validator + "'");
		File src = null;
		try {
			src = File.createTempFile("sch_", ".xml");
			Files.write(src.toPath(), doc);
			zenvizo.tools.SchematronValidator sv = new zenvizo.tools.SchematronValidator();
			sv.setSourceFileName(src.getPath());
			sv.setStyleFileName(xsl.getPath());
			sv.doTransform();
			StringBuilder sb = new StringBuilder("<validationResult validator=\"").append(escape(validator))
					.append("\" result=\"").append(sv.getErrorsCount() == 0 ? "PASSED" : "FAILED")
					.append("\" errorCount=\"").append(sv.getErrorsCount()).append("\">");
			for (String e : sv.getErrors())
				sb.append("<error>").append(escape(e)).append("</error>");
			return sb.append("</validationResult>").toString();
		} catch (Exception x) {
			throw new SOAPException_Exception("validation failed: " + x.getMessage(), x);
		} finally {
			if (src != null)
				src.delete();
		}
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static Endpoint publish(int port, File validators) {
		return Endpoint.publish("http://localhost:" + port + "/SchematronValidator", new SchematronValidatorStandIn(validators));
	}

	public static void main(String[] args) throws Exception {
		publish(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("schematron validator stand-in on http://localhost:" + args[0] + "/SchematronValidator?wsdl");
		Thread.currentThread().join();
	}
}
