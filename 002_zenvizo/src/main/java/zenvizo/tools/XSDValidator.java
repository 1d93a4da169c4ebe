package zenvizo.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Validates an XML file against an XML schema. All the errors are collected (getErrorList) and
 * reported together (getXsdErrors), as text lines or, with xmlErrorsFormat, as
 * &lt;error line=".." column=".."&gt; elements; then validateXMLSchema throws. An XSD or XML
 * that can't be read throws with no report.
 */
public class XSDValidator {

	private boolean xmlErrorsFormat;
	private boolean debug;
	private String xsdErrors;
	private List<Exception> errorList;

	public void validateXMLSchema(String xsdFile, String xmlFile) throws Exception {
		xsdErrors = null;
		errorList = new ArrayList<Exception>();
		SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		Schema schema = factory.newSchema(new File(xsdFile));
		Validator validator = schema.newValidator();
		validator.setErrorHandler(new ErrorHandler() {
			public void warning(SAXParseException e) {}
			public void error(SAXParseException e) { errorList.add(e); }
			public void fatalError(SAXParseException e) throws SAXException { errorList.add(e); throw e; }
		});
		if (debug) System.err.println("XSDValidator: " + xmlFile + " against " + xsdFile);
		try {
			validator.validate(new StreamSource(new File(xmlFile)));
		} catch (SAXParseException e) {
			// already in the list
		}
		if (!errorList.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (Exception e : errorList) {
				SAXParseException x = (SAXParseException) e;
				if (xmlErrorsFormat) sb.append("<error line=\"").append(x.getLineNumber()).append("\" column=\"").append(x.getColumnNumber())
						.append("\">").append(escape(x.getMessage())).append("</error>\n");
				else sb.append("line ").append(x.getLineNumber()).append(", column ").append(x.getColumnNumber()).append(" : ")
						.append(x.getMessage()).append('\n');
			}
			xsdErrors = xmlErrorsFormat ? "<xsd-validation-error>\n" + sb + "</xsd-validation-error>" : sb.toString().trim();
			if (debug) System.err.println("XSDValidator: " + errorList.size() + " error(s)\n" + xsdErrors);
			throw new SAXException(errorList.size() + " XSD validation error(s) in " + xmlFile);
		}
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public void setXmlErrorsFormat(boolean b) { this.xmlErrorsFormat = b; }
	public void setDebug(boolean debug) { this.debug = debug; }
	public String getXsdErrors() { return xsdErrors; }
	public List<Exception> getErrorList() { return errorList; }
}
