package zenvizo.process.bpel;

import java.io.PrintWriter;

/**
 * The Throw class defines all the the fault specific informations
 * implementing the activity interface.<br>
 */
public class Throw extends Activity {

	Fault fault;

	public void setFault(Fault fault) {
		this.fault = fault;
	}

	public Fault getFault() {
		return fault;
	}

	/**
	 * Writes to the PrintWrite parameter a Java throw statement for the
	 * fault with the specified name. The statement is generated inside
	 * an execution method named "execThrow" followed by the sequence
	 * number. <br>
	 * 
	 * @param out
	 *            PrintWriter writer associated with the process file
	 */
	public void generate(PrintWriter out, Process process) throws Exception {
		// Generate the execution method header
		int sn=getSequenceNumber();
		out.println();
		out.println("\t// "+getName());
		out.println("\tvoid execThrow"+sn+"() throws FaultException {");
		out.println("\t\tint realSeq=getSequence();");
		out.println("\t\tif(stderrTrace>0)");
		out.println("\t\t\ttraceActivity(\"Execute "+getClass().getName()+" seq "+sn+", real seq \"+realSeq);");
		out.println("\t\tif(realSeq!="+sn+")");
		out.println("\t\t\treturn;");
		out.println("\t\tboolean commentedOut=isCommentedOut(\""+getName()+"\", "+getCommentOut()+");");
		out.println("\t\tif(commentedOut) {");
		out.println("\t\t\tremoveExecutedActivity(realSeq);");
		out.println("\t\t\tincrementSequence();");
		out.println("\t\t\treturn;");
		out.println("\t\t}");
		// A fault already held by the stack element is re-thrown as is, so replay reports the
		// original fault instead of building a new one.
		out.println("\t\tFaultException fx=null;");
		out.println("\t\tif(stackElement.getFault()!=null)");
		out.println("\t\t\tfx=stackElement.getFault();");
		out.println("\t\telse");
		Fault fault = getFault();		
		// The fault name is inserted unescaped and the message escaped into a Java string literal, and a
		// fault must be set, as it is read without a null check.
		out.println("\t\t\tfx=new FaultException(\""+fault.getName()+"\","+sn+", \""+escapeJava(fault.getMessage())+"\");");
		int parentSeq=getParentActivitySequence();
		out.println("\t\tExecThrow exec=null;");
		out.println("\t\tif(traceSession!=null) {");
		out.println("\t\t\texec=(ExecThrow) traceSession.createExecRecord(ExecThrow.class);");
		out.println("\t\t\texec.fill("+parentSeq+", "+sn+", \""+getName()+"\", fx);");
		out.println("\t\t\texec.toXml();");
		out.println("\t\t}");
		out.println("\t\tthrow fx;");
		out.println("\t}");
	}

	private static String escapeJava(String s) {
		String v = String.valueOf(s);
		StringBuilder sb = new StringBuilder(v.length());
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
