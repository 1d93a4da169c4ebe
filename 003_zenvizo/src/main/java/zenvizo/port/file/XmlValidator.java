package zenvizo.port.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import zenvizo.port.AbstractPort;
import zenvizo.record.DomMetaDataImpl;
import zenvizo.record.DomRecordImpl;
import zenvizo.util.FileContent;
import zenvizo.util.MethodInvisible;
import zenvizo.util.MethodParameterNames;
import zenvizo.util.MethodReturnName;
import zenvizo.util.StringUtility;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XmlValidator extends AbstractPort implements Serializable {
	private static final long serialVersionUID = 3911696544179682599L;

	/**
	 * Holds the messages of the latest validation by type ("warning" or "error"); validateXml
	 * replaces it, so results do not build up across calls.
	 */
	Map<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();

	String xsdFile;

	boolean debug;

	boolean useXml;

	String rootName;

	boolean printLineNumber;

	boolean valueOnly;

	@MethodInvisible(value = "true")
	/**
	 * Return the XSD file used to validate data
	 */
	public String getXsdFile() {
		return this.xsdFile;
	}

	/**
	 * Set the XSD file to be used in validation
	 * @param val name of the file
	 */
	@MethodInvisible(value = "true")
	public void setXsdFile(String val) {
		this.xsdFile = val;
	}

	@MethodInvisible(value = "true")
	/**
	 * Return if a DomRecordImpl message is validated without conversion to XML
	 */
	public boolean isUseXml() {
		return this.useXml;
	}

	/**
	 * Set how is transmitted the XML to be validated. If the instance is a
	 * 
	 * <pre>
	 * DomRecord
	 * </pre>
	 * 
	 * and useXml is false, the object is converted toXml().
	 * @param val true to validate the message without conversion
	 */
	@MethodInvisible(value = "true")
	public void setUseXml(boolean val) {
		this.useXml = val;
	}

	/**
	 * Return if the line number is returned with the error
	 * @return true if the line number is added to the messages
	 */
	@MethodInvisible(value = "true")
	public boolean isPrintLineNumber() {
		return printLineNumber;
	}

	/**
	 * Set if the line number is returned with the error message
	 * @param printLineNumber true to add the line number to the messages
	 */
	@MethodInvisible(value = "true")
	public void setPrintLineNumber(boolean printLineNumber) {
		this.printLineNumber = printLineNumber;
	}

	@Override
	@MethodInvisible(value = "true")
	/**
	 * Return the debug flag.
	 */
	public boolean isDebug() {
		return this.debug;
	}

	/**
	 * Set debug. If true, print out the xml string
	 * @param val debug flag
	 */
	@Override
	@MethodInvisible(value = "true")
	public void setDebug(boolean val) {
		this.debug = val;
	}

	@MethodInvisible(value = "true")
	/**
	 * Return the record root's element name used when converting to XML
	 */
	public String getRootName() {
		return this.rootName;
	}

	/**
	 * Set the record root's element name used when converting to XML. It applies
	 * only if the port is not in XML mode and the posted instance is a
	 * <code>DomRecord</code>.
	 * @param val root element name
	 */
	@MethodInvisible(value = "true")
	public void setRootName(String val) {
		this.rootName = val;
	}

	/**
	 * Return if only value is returned in case of error
	 * @return true if only the "The value" errors are kept
	 */
	@MethodInvisible(value = "true")
	public boolean isValueOnly() {
		return valueOnly;
	}

	/**
	 * Set if only the value is returned in the error message.
	 * Set to true, only the "The value" data is returned.
	 * @param valueOnly
	 */
	@MethodInvisible(value = "true")
	public void setValueOnly(boolean valueOnly) {
		this.valueOnly = valueOnly;
	}

	/**
	 * Validate the object using the configured schema file
	 * @param message
	 *            try
	 *            <ul>
	 *            <li>java.lang.String</li>
	 *            <li>java.io.InputStream</li>
	 *            <li>zenvizo.record.DomRecordImpl (called <code>toXml()</code> for
	 *            conversion)</li>
	 *            </ul> see {@link #setUseXml(boolean) useXml} property.
	 * @return if not null, return the string in case of invalid XML
	 */
	@MethodParameterNames(value = "message")
	@MethodReturnName(value = "errors")
	public String validate(Object message) throws Exception {
		return validate(xsdFile, message);
	}

	/**
	 * Validate the object using the given schema file
	 * @param message
	 *            try
	 *            <ul>
	 *            <li>java.lang.String</li>
	 *            <li>java.io.InputStream</li>
	 *            <li>zenvizo.record.DomRecordImpl (called <code>toXml()</code> for
	 *            conversion)</li>
	 *            </ul> see {@link #setUseXml(boolean) useXml} property.
	 * @return if not null, return the string in case of invalid XML
	 */
	@MethodParameterNames(value = "xsd message")
	@MethodReturnName(value = "errors")
	public String validate(String xsdFile, Object message) throws Exception {
		if (xsdFile == null)
			throw new IllegalArgumentException("xsd file is not defined");
		InputStream xml = null;
		// DomRecordImpl messages are converted to XML unless useXml is set; every other type goes
		// straight to getInputStream.
		if (useXml || !(message instanceof DomRecordImpl)) {
			if (debug && useXml && (message instanceof DomRecordImpl)) {
				String str = (String) ((DomRecordImpl) message).assemble();
				System.err.println("XML-VAL: xsd_file=" + xsdFile + " - record=" + str);
			}
			xml = getInputStream(message);
		} else {
			// Works on a clone, so the XML output properties set below do not change the caller's
			// record metadata.
			DomRecordImpl rec = (DomRecordImpl) ((DomRecordImpl) message).clone();
			if (rec.getMetaData() == null)
				rec.setMetaData(new DomMetaDataImpl());
			if (!StringUtility.isEmpty(rootName))
				rec.setRecordName(rootName);
			rec.getMetaData().putProperty("xmlns", "false");
			rec.getMetaData().putProperty("header", "false");
			rec.getMetaData().putProperty("noattribute", "true");
			rec.getMetaData().putProperty("indent", "true");
			rec.getMetaData().putProperty("tab", "2");
			String xmls = (String) rec.toXml();
			// The test is for "<xml", so a "<?xml" declaration does not count and the ISO-8859-1
			// declaration is always prepended.
			if (!xmls.startsWith("<xml")) {
				xmls = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + xmls;
			}
			if (debug) {
				System.err.println("XML-VAL: xsd_file=" + xsdFile + " - record="+xmls);
			}
			xml = getInputStream(xmls);
		}
		boolean ret = validateXml(xsdFile, xml);
		if (debug) {
			System.err.println("XMl-VAL: record is " + (ret ? "valid" : "not valid"));
			if (!ret) {
				System.err.println("XML-VAL: error(s) = " + getErrorString());
			}
		}
		// Null means valid; only errors are returned, and warnings never cause a non-null result.
		if (!ret) {
			return getErrorString();
		}
		return null;
	}

	@Override
	protected String getPortSignature() {
		return "xml-validator";
	}

	@Override
	protected void setProperties(String file) {
	}

	/**
	 * Validate the XML file using the XSD file
	 * @param xsdFile
	 *            XSD file path name or class path resource
	 * @param xmlFile
	 *            XML file path name
	 * @return true if valid, false otherwise
	 * @throws Exception
	 *             General exception
	 */
	@MethodInvisible(value = "true")
	public boolean validateXml(String xsdFile, String xmlFile) throws Exception {
		return validateXml(xsdFile, new FileInputStream(xmlFile));
	}

	/**
	 * Validate the XML string using the XSD file
	 * @param xsdFile
	 *            XSD file path name or class path resource
	 * @param xmlIS
	 *            XML InputStream
	 * @return true if valid, false otherwise
	 * @throws Exception
	 *             General exception
	 */
	@MethodInvisible(value = "true")
	public boolean validateXml(String xsdFile, InputStream xmlIS) throws Exception {
		// Map of warnings and errors
		map = new HashMap<String, ArrayList<String>>();

		SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");

		// Creates a local file with parsed system properties
		File schemaLocation = new File(StringUtility.parseSystemProperty(xsdFile));
		String xsdContent;
		// A path that does not exist on disk falls back to a context class loader resource under
		// the original, unexpanded name.
		if (!schemaLocation.exists()) {
			InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(xsdFile);
			if (is == null) {
				throw new IllegalArgumentException("xsd file '" + xsdFile + "' not found");
			}
			// Parses system properties
			xsdContent = StringUtility.parseSystemProperty(new String(FileContent.getContent(is)));
		} else {
			// Parses system properties
			xsdContent = StringUtility.parseSystemProperty(new String(FileContent.getContent(schemaLocation)));
		}
		// System properties inside the schema text are expanded before compiling. The schema is
		// read from a string with no system id, so relative includes have no base location.
		Schema schema = factory.newSchema(new StreamSource(new StringReader(xsdContent)));
		Validator validator = schema.newValidator();
		// Refuse external DTDs in the validated document when the parser supports it
		try {
			// Processors that do not support this property throw, and validation goes on without
			// the restriction.
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		} catch (SAXException e) {
		}

		// Report the validation errors and warnings in this object
		validator.setErrorHandler(new ErrorHandler() {
			@Override
			public void warning(SAXParseException ex) throws SAXException {
				logError("warning", ex);
			}

			@Override
			public void error(SAXParseException ex) throws SAXException {
				logError("error", ex);
			}

			@Override
			public void fatalError(SAXParseException ex) throws SAXException {
				// Fatal errors are stored as "error", so isValid reports them as invalid just like
				// ordinary errors.
				logError("error", ex);
			}

			private void logError(String type, SAXParseException ex) {
				String msg = ex.getMessage();
				// Strips the "cvc-...:" code prefix so that only the readable text is kept and the
				// valueOnly test can see "The value".
				if (msg.startsWith("cvc-")) {
					int c = msg.indexOf(':');
					if (c > 0) {
						msg = msg.substring(c + 1).trim();
					}
				}
				// With valueOnly, messages of other kinds are dropped entirely, even errors, so a
				// document with only such errors counts as valid.
				if (valueOnly && !msg.startsWith("The value")) {
					return;
				} else if (valueOnly && "fr".equals(Locale.getDefault().getLanguage())) {
					msg = msg.replaceAll("The value", "La valeur");
					msg = msg.replaceAll("of element", "de l'element");
					msg = msg.replaceAll("is not valid", "n'est pas valide");
				}

				ArrayList<String> l = map.get(type);
				if (l == null) {
					l = new ArrayList<String>();
					map.put(type, l);
				}
				if (printLineNumber)
					l.add((ex.getPublicId() != null ? ex.getPublicId() + " " : "") + "[" + ex.getLineNumber()
							+ ":" + ex.getColumnNumber() + "] : " + msg);
				else
					l.add(msg);
			}
		});

		Source source = new StreamSource(xmlIS);
		validator.validate(source);
		// Validity depends only on the error list, which the handler fills during validate().
		return isValid();
	}

	@MethodInvisible(value = "true")
	public boolean isValid() {
		if (map.get("error") != null && map.get("error").size() > 0)
			return false;
		return true;
	}

	@MethodInvisible(value = "true")
	public String[] getWarnings() {
		return getErrors("warning");
	}

	@MethodInvisible(value = "true")
	public String[] getErrors() {
		return getErrors("error");
	}

	private String[] getErrors(String what) {
		// Returns null, not an empty array, when nothing of that type was recorded.
		if ((map.get(what) == null) || (map.get(what).size() == 0))
			return null;
		return map.get(what).toArray(new String[map.get(what).size()]);
	}

	private String getErrorString() {
		StringBuilder sb = new StringBuilder();
		// Only called after a failed validation, which means at least one error exists and err is
		// not null.
		String[] err = getErrors();
		for (int i = 0; i < err.length; i++) {
			if (i > 0)
				sb.append("\r\n");
			sb.append(err[i]);
		}
		return sb.toString();
	}

	@MethodInvisible(value = "true")
	public static void main(String[] args) throws Exception {
		String xsd = args[0];
		String xml = args[1];
		XmlValidator validator = new XmlValidator();
		// Value-only mode hides errors that are not about values, so the printed result can be
		// "valid" even for a document with such errors.
		validator.setValueOnly(true);

		boolean valid = validator.validateXml(xsd, xml);
		System.out.println(xml + " is " + (valid ? "valid" : "not valid"));
		if (!valid) {
			System.out.println("ERRORS :");
			for (int i = 0; i < validator.getErrors().length; i++) {
				System.out.println("  " + (i + 1) + ". " + validator.getErrors()[i]);
			}
		} else if (validator.getWarnings() != null) {
			System.out.println("WARNINGS :");
			for (int i = 0; i < validator.getWarnings().length; i++) {
				System.out.println("  " + (i + 1) + ". " + validator.getWarnings()[i]);
			}
		}
	}
}
