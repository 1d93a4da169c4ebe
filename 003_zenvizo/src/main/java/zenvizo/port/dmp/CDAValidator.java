/*
 * Validates a CDA file in two stages: an XML-schema check, then a schematron XSL transform. The
 * schema and stylesheet pair is chosen by whether the file contains a structuredBody or a
 * nonXMLBody element. Results go into instance fields, which are cleared at each validate call and
 * read afterwards through the getters; getCdaErrors merges them into one XML report. With
 * abortOnError (true by default), the first failing stage throws IllegalArgumentException; with it
 * false, both stages run and their errors are only recorded. dmpPort, when set, receives debug
 * traces.
 */
package zenvizo.port.dmp;

import hl7OrgV3.POCDMT000040ClinicalDocument1;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.Charset;
import java.util.List;

import zenvizo.tools.SchematronValidator;
import zenvizo.tools.XSDValidator;
import zenvizo.util.ClassVersion;

import org.xml.sax.SAXParseException;

@ClassVersion(date="04/04/2019",reason="Added isStructured() because to fix the way I chosew the xsd.")
public class CDAValidator {
	String xsdErrors;
	String schematronReport;
	String [] schematronErrors;
	List<Exception> xsdErrorList;
	boolean debug;
	boolean abortOnError = true;
	/**
	 * Platform line separator, used both in thrown messages and in the getCdaErrors report.
	 */
	static String NL = System.getProperty("line.separator");
	DmpPort dmpPort;

	public void validate(POCDMT000040ClinicalDocument1 cda, String cdaFile) {
		// Only the CDA's own code is taken from the object; the content actually validated is the
		// file at cdaFile.
		validate(cda.getCode().getCode(), cdaFile);
	}
	
	public void setDmpPort(DmpPort dmpPort) {
		this.dmpPort = dmpPort;
	}

	/**
	 * Resets xsdErrors, schematronReport, xsdErrorList and schematronErrors, so a reused
	 * instance does not keep the previous run's lists for getCdaErrors.
	 */
	public void validate(String loincCode, String cdaFile) {
		
		if(dmpPort!=null)
			dmpPort.logDebug("CDAValidator.validate: loincCode="+loincCode+" cdaFile="+cdaFile);
		
		xsdErrors = null;
		schematronReport = null;
		xsdErrorList = null;
		schematronErrors = null;
		String xsd = null;
		String xsl = null;
		// Structured files pair CDA_extended.xsd with CI-SIS_CRBiologie.xsl; all others pair
		// CDA.xsd with CI-SIS_StructurationCommuneCDAr2.xsl.
		if( isStructured(loincCode,cdaFile)) {
			if(dmpPort!=null)
				dmpPort.logDebug("CDAValidator: loincCode="+loincCode+" is structured");
			xsd = "CDA_extended.xsd";
			xsl = "CI-SIS_CRBiologie.xsl";
		} else {
			xsd = "CDA.xsd";
			xsl = "CI-SIS_StructurationCommuneCDAr2.xsl";
			if(dmpPort!=null)
				dmpPort.logDebug("CDAValidator: loincCode="+loincCode+" is not structured");
		}
		
		XSDValidator validator = new XSDValidator();
		validator.setXmlErrorsFormat(true);
		// Both resource paths hang off the zenvizo.home system property; if it is unset,
		// StringBuilder(null) throws NullPointerException.
		StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.home"));
		// Builds <zenvizo.home>/classes/dmp/xsd/infrastructure/cda/<xsd>, e.g. ending in
		// cda/CDA.xsd for an unstructured file.
		sb.append(File.separatorChar).append("classes");
		sb.append(File.separatorChar).append("dmp");
		sb.append(File.separatorChar).append("xsd");
		sb.append(File.separatorChar).append("infrastructure");
		sb.append(File.separatorChar).append("cda");
		sb.append(File.separatorChar).append(xsd);
		if(dmpPort!=null)
			dmpPort.logDebug("CDAValidator.validateXMLSchema using "+sb.toString());
		validator.setDebug(debug);
		try {
			validator.validateXMLSchema(sb.toString(),cdaFile);
		} catch (Exception x) {
			xsdErrors= validator.getXsdErrors();
			xsdErrorList = validator.getErrorList();
			if(xsdErrors==null) { //pas d'exception parse, mais une IOEXception par ex (URL XSD incorrecte)
				// This path is taken even when abortOnError is false, with the original exception
				// kept as the cause.
				IllegalArgumentException iax = new IllegalArgumentException(x.toString());
				iax.initCause(x);
				throw iax;
			}
			// When not aborting, execution continues to the schematron stage with xsdErrors and
			// xsdErrorList filled.
			if(abortOnError)
				throw new IllegalArgumentException(xsdErrors);
		}

		SchematronValidator sv = new SchematronValidator();
		sv.setSourceFileName(cdaFile);
		// The stylesheet path is <zenvizo.home>/classes/dmp/schematrons/<xsl>.
		sb = new StringBuilder(System.getProperty("zenvizo.home"));
		sb.append(File.separatorChar).append("classes");
		sb.append(File.separatorChar).append("dmp");
		sb.append(File.separatorChar).append("schematrons");
		sb.append(File.separatorChar).append(xsl);
		sv.setStyleFileName(sb.toString());
		sv.doTransform();
		// The schematron fields are filled only when the count is positive, so null afterwards
		// means no schematron error.
		if(sv.getErrorsCount()>0) {
			schematronReport = sv.getReport();
			schematronErrors = sv.getErrors();
			if(abortOnError) {
				StringBuilder esb = new StringBuilder("<schematron-validation-error>");
				esb.append(NL);
				for (String err : schematronErrors) 
					esb.append(err).append(NL);
				esb.append("</schematron-validation-error>");
				String msg = esb.toString();
				try {
					// Re-decodes the default-charset bytes as UTF-8; any exception leaves msg
					// unchanged.
					msg = new String(msg.getBytes(),"UTF-8");
				} catch (Exception e) {}
				throw new IllegalArgumentException(msg);
			}
		}
	}

	public void setDebug(boolean val) {
		this.debug = val;
	}

	public void setAbortOnError(boolean val) {
		this.abortOnError = val;
	}

	public String getXsdErrors() {
		return this.xsdErrors;
	}

	public String getSchematronReport() {
		return this.schematronReport;
	}

	public String[] getSchematronErrors() {
		return this.schematronErrors;
	}

	/**
	 * Returns null when neither error list is set; the xsdErrors string alone does not count. The
	 * header declares the platform default charset. XSD errors are numbered from 1, so two errors
	 * give errorCount="2" with errorNumber 1 and 2. SAXParseException entries get errorType
	 * "validation" plus line and column; any other exception gets "other".
	 */
	public String getCdaErrors() {
		if(xsdErrorList==null && schematronErrors==null)
			return null;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"");
		sb.append(Charset.defaultCharset().name()).append("\"?>");
		sb.append(NL);
		sb.append("<cda-validation>").append(NL);
		if(xsdErrorList!=null) {
			sb.append(" <xsd-validation result=\"ERROR\" errorCount=\"");
			sb.append(xsdErrorList.size()).append("\">");
			sb.append(NL);
			int count = 0;
			for (Exception x : xsdErrorList) {
				sb.append("  <xsd-validation-error errorNumber=\"");
				count++;
				sb.append(count).append("\" errorType=\"");
				if(x instanceof SAXParseException) {
					SAXParseException sx = (SAXParseException)x;
					sb.append("validation\" lineNumber=\"");
					sb.append(sx.getLineNumber());
					sb.append("\" columnNumber=\"").append(sx.getColumnNumber());
					sb.append("\">");
				} else {
					sb.append("other\">");
				}
				String msg = x.getMessage();
				try {
					msg = new String(msg.getBytes(),"UTF-8");
				} catch (Exception e) {}
				sb.append(msg);
				sb.append("</xsd-validation-error>");
				sb.append(NL);
			}
			sb.append(" </xsd-validation>");
			sb.append(NL);
		}
		if(schematronErrors!=null) {
			sb.append(" <schematron-validation result=\"ERROR\" errorCount=\"");
			sb.append(schematronErrors.length).append("\">");
			sb.append(NL);
			// Schematron errors are appended verbatim, one per line, after the same UTF-8
			// re-decoding.
			for (String se : schematronErrors) {
				try {
					se = new String(se.getBytes(),"UTF-8");
				} catch (Exception e) {}
				sb.append(se).append(NL);
			}
			sb.append(" </schematron-validation>").append(NL);
		}
		sb.append("</cda-validation>");
		return sb.toString();
	}

	/**
	 * Lit le fichier CDA : structur&eacute; si un &lt;structuredBody&gt; est trouv&eacute;,
	 * non structur&eacute; si un &lt;nonXMLBody&gt; est trouv&eacute; d'abord.
	 * En cas d'erreur de lecture, le code LOINC 11502-2 est consid&eacute;r&eacute; non structur&eacute;.
	 * 
	 * @param loincCode
	 * @param cdaFile
	 * @return true si le CDA est structur&eacute; ou ind&eacute;termin&eacute;
	 */
	boolean isStructured(String loincCode, String cdaFile) {
		// The scan works line by line on substrings and the first match wins. Because the search
		// includes the closing '>', a tag such as <structuredBody xmlns="..."> matches neither
		// string, so the scan runs to the end and returns true.
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(cdaFile));
			String line = null;
			while ((line=reader.readLine())!=null) {
				if(line.indexOf("<structuredBody>")!=-1)
					return true;
				if(line.indexOf("<nonXMLBody>")!=-1)
					return false;
			}
			return true; // comprends pas on laisse passer !
		} catch (Exception x) {
			if(dmpPort!=null)
				dmpPort.logDebug("CDAValidator.isStructured error for loincCode="+loincCode+" "+x);
			else
				System.err.println("CDAValidator.isStructured error "+x);
			// A null loincCode also falls to the true branch.
			if("11502-2".equals(loincCode))
				return false;
			else
				return true;//par defaut que on l'essaye ???
		}
		finally {
			// The reader is closed whether or not the scan succeeded, and a failure while closing
			// is ignored.
			try {
				if(reader!=null)
					reader.close();
			} catch (Exception e) {}
		}
	}


	/**
	 * args[0] is the LOINC code and args[1] the CDA file path; abortOnError is false, so both
	 * stages run and every getter has something to print.
	 */
	public static void main(String[] args) throws Exception {
		CDAValidator cv = new CDAValidator();
		cv.setDebug(true);
		cv.setAbortOnError(false);
		cv.validate(args[0],args[1]);
		System.err.println("XSD-VALIDATION\n"+cv.getXsdErrors());
		System.err.println("SCHEMATRON-VALIDATION\n");
		if(cv.getSchematronErrors()!=null)
			for (String se : cv.getSchematronErrors()) 
				System.err.println(se);
		System.err.println("CDA-VALIDATION\n");
		System.err.println(cv.getCdaErrors());
	}

}
