/*
 * Traces one activity that invokes a method and writes it as an exec-execute XML element. fill
 * runs first and sets identity and the method name, marking the step skipped when the context
 * sequence is past it. endFill runs after the call and records the result as XML, any error text,
 * the status and the elapsed time since the entry's timestamp.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date = "15/09/2021", reason = "Correction : xml-isation du nom dans print exec pour trace")

public class ExecExecute extends Exec {
	
	String methodName ;
	/**
	 * Holds XML already produced by the trace session, so toXml prints it without escaping.
	 */
	String result ; // xml-isation
	String error ;
	
	public ExecExecute() {
	}

	public void fill(int parentSeq, int mySeq, String actName, String met) {
		// For example, context 7 with mySeq 5 sets skip, and toXml writes nothing.
		if (contextSequence > mySeq) {
			skip = true ;
		}
		containerSequence = parentSeq ;
		sequence = mySeq ;
		name = actName ;
		methodName = met ;
	}
	
	public void setResult(String val) {
		result = val ;
	}

	public String getResult() {
		return result ;
	}

	public void endFill(Object res, Throwable err) {
		// Status is "ok" unless an error is given; a result and an error can both be recorded.
		status = "ok" ;
		if (res != null) {
			// The session renders the result under a jb-result element, indented by one space.
			result = traceSession.dataToXml(res, "jb-result", " ") ;
		}
		if (err != null) {
			status = "error" ;
			error = TraceSession.errorToString(err) ;
		}
		// Elapsed milliseconds from this object's timestamp to now; for example, a timestamp of
		// 1000 and a current time of 1250 give 250.
		duration = System.currentTimeMillis() - timestamp ;
	}
	
	public void toXml(String indent, PrintWriter output) throws Exception {
		if (skip == true) {
			return ;
		}
		output.println("<exec-execute name=\"" + StringUtility.escapeXml(true,name) + "\">") ;
		commonToXml(indent, output) ;
		output.println(" <method-name>" + methodName + "</method-name>") ;
		if (result != null) {
			output.print(result) ;
		}
		if (error != null) {
			output.println(" <error>") ;
			output.print(error) ;
			output.println(" </error>") ;
		}
		output.println(" <status>" + status + "</status>") ;
		output.println(" <duration>" + duration + "</duration>") ; // in ms
		output.println("</exec-execute>") ;
		output.flush() ;
	}
	
}
