/*
 * Command-line client that calls the Schematron validation web service through a
 * SchematronValidatorService proxy. main parses -f file, -c command, -url WSDL location, -v
 * validator and -d debug, then builds the service from the given URL or else from the default
 * WSDL_LOCATION. The command picks the operation: b64 sends the Base64-encoded file, file sends
 * the file as text, about asks for service information, and list requests validator names. Results
 * and SOAPException_Exception errors go to standard output, and any other exception ends the run
 * with a one-line message, or with a stack trace under -d.
 */
package zenvizo.port.gazelle.client;

import java.net.URL;
import java.util.List;

import javax.xml.namespace.QName;

import zenvizo.util.Base64Coder;
import zenvizo.util.FileContent;

public final class SchematronValidator_SchematronValidatorPort_Client {

	private SchematronValidator_SchematronValidatorPort_Client() {
	}

	private static final QName SERVICE_NAME = new QName(
			"http://ws.validator.sch.gazelle.ihe.net/",
			"SchematronValidatorService");

	public static void main(String args[]) throws java.lang.Exception {
		boolean debug=false;
		try {
			// Read the options from the command line
			String cmd = "about";
			String file = null;
			String url = null;
			String validator = null;
			// A value-taking option is read only when another argument follows it, and ++i skips
			// that value; unknown arguments are ignored and a repeated option keeps its last
			// value. Example: -c b64 -f a.xml sets cmd to b64 and file to a.xml.
			for (int i=0;i<args.length;i++) {
				if ("-f".equals(args[i]) && i<(args.length-1)) {
					file = args[++i]; 
				} else if ("-c".equals(args[i]) && i<(args.length-1)) {
					cmd = args[++i]; 
				} else if ("-url".equals(args[i]) && i<(args.length-1)) {
					url = args[++i]; 
				} else if ("-v".equals(args[i]) && i<(args.length-1)) {
					validator = args[++i]; 
				} else if ("-d".equals(args[i])) {
					debug = true;
				}
			}
		
			URL wsdlURL = SchematronValidatorService.WSDL_LOCATION;
			if (url != null){
				wsdlURL = new URL(url);
			}
			SchematronValidatorService ss = new SchematronValidatorService(
					wsdlURL, SERVICE_NAME);
			SchematronValidator port = ss.getSchematronValidatorPort();

			// b64 and file both need -f and do nothing without it; cmd holds a single value, so at
			// most one of these checks matches per run.
			if (file!=null && "b64".equals(cmd)) { 
				System.out.println("Invoking validateBase64Document...");
				// The raw file bytes are Base64-encoded and the encoded characters turned into a
				// String; a missing -v is sent as an empty string.
				java.lang.String _validateBase64Document_base64Document = new String(Base64Coder.encode(FileContent.getContent(file)));
				java.lang.String _validateBase64Document_validator = "";
				if (validator != null) {
					_validateBase64Document_validator = validator;
				}   
				try {
					java.lang.String _validateBase64Document__return = port
							.validateBase64Document(
									_validateBase64Document_base64Document,
									_validateBase64Document_validator);
					System.out.println("validateBase64Document.result="
							+ _validateBase64Document__return);
				} catch (SOAPException_Exception e) {
					
					System.out.println("Expected exception: SOAPException has occurred.");
					System.out.println(e.toString());
				}
			}
			if (file!=null && "file".equals(cmd)) { 
				System.out.println("Invoking validateDocument...");
				// The file command sends the file content as text; a missing -v is sent as an empty
				// string.
				java.lang.String _validateDocument_arg0 = new String(FileContent.getContent(file));
				java.lang.String _validateDocument_arg1 = "";
				if (validator != null) {
					_validateDocument_arg1 = validator;
				}
				
				
				
				try {
					java.lang.String _validateDocument__return = port
							.validateDocument(_validateDocument_arg0,
									_validateDocument_arg1);
					System.out.println("validateDocument.result="
							+ _validateDocument__return);
				} catch (SOAPException_Exception e) {
					System.out
							.println("Expected exception: SOAPException has occurred.");
					System.out.println(e.toString());
				}
			}
			if ("about".equals(cmd)) {
				System.out.println("Invoking about...");
				java.lang.String _about__return = port.about();
				System.out.println("about.result=" + _about__return);
			}
			if ("list".equals(cmd)) {
				System.out.println("Invoking getListOfValidators using validator=[" + validator + "]");
				// Unlike the document commands, list passes the validator as given, so without -v
				// it sends null.
				java.lang.String _getListOfValidators_arg0 = validator;
				try {
					List<java.lang.String> _getListOfValidators__return = port
							.getListOfValidators(_getListOfValidators_arg0);
					System.out.println("getListOfValidators.result="
							+ _getListOfValidators__return);
				} catch (SOAPException_Exception e) {
					System.out
							.println("Expected exception: SOAPException has occurred.");
					System.out.println(e.toString());
				}
			}

		} catch (Exception e) {
			if (debug) {
				e.printStackTrace();
			} else {
				System.err.println("ERROR : " + e.toString());
			}			
		}
	}

}
