package zenvizo.tools;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Runs a compiled schematron (an XSL style sheet producing an SVRL report) on a source file. The
 * report is kept (getReport); each failed-assert and successful-report of it is an error, its
 * text with the location (getErrors).
 */
public class SchematronValidator {

	private static final String SVRL = "http://purl.oclc.org/dsdl/svrl";
	private String sourceFileName;
	private String styleFileName;
	private String report;
	private String[] errors = new String[0];

	/** Validates the source with the style; an unreadable file or style is an IllegalStateException. */
	public void doTransform() {
		try {
			transform();
		} catch (Exception e) {
			throw new IllegalStateException("schematron validation of " + sourceFileName + " with " + styleFileName + ": " + e, e);
		}
	}

	private void transform() throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer(new StreamSource(new File(styleFileName)));
		StringWriter sw = new StringWriter();
		t.transform(new StreamSource(new File(sourceFileName)), new StreamResult(sw));
		report = sw.toString();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		org.w3c.dom.Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(report)));
		List<String> l = new ArrayList<String>();
		for (String name : new String[] { "failed-assert", "successful-report" }) {
			NodeList nl = doc.getElementsByTagNameNS(SVRL, name);
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				l.add(e.getTextContent().trim().replaceAll("\\s+", " ") + " [" + e.getAttribute("location") + "]");
			}
		}
		errors = l.toArray(new String[l.size()]);
	}

	public void setSourceFileName(String s) { this.sourceFileName = s; }
	public void setStyleFileName(String s) { this.styleFileName = s; }
	public int getErrorsCount() { return errors.length; }
	public String getReport() { return report; }
	public String[] getErrors() { return errors; }
}
