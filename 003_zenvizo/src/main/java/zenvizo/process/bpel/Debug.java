/*
 * Generates an execDebug method for a debug activity. It traces the process name, process id,
 * activity name and debug string, then advances the sequence. The condition is written only into a
 * comment of the generated code and is never tested there.
 */
package zenvizo.process.bpel;

import java.io.PrintWriter;

import zenvizo.process.GenUtility;
import zenvizo.util.ClassVersion;

@ClassVersion(date={"21/11/2011","21/06/2013"},reason={"New class","System.err.println implementation"})
public class Debug extends Activity
{
	String condition;
	String debugString;
	public void setCondition(String val) { condition=val; }
	public String getCondition() { return condition; }
	public void setDebugString(String val) { debugString=val; }
	public String getDebugString() { return debugString; }
	public void generate(PrintWriter out,Process process) throws Exception {
		int sn=getSequenceNumber();
		out.println();
		out.println("\tvoid execDebug"+sn+"() {");
		out.println("\t\t// Debug Activity "+GenUtility.escapeStringConstant(getName()));
		out.println("\t\t// TODO : generate Debug activity block");
		out.println("\t\t//      log string : "+GenUtility.escapeStringConstant(getDebugString()));
		out.println("\t\ttraceActivity(\"==> Process \"+context.getName()+\" (id \"+context.getProcessId()+\") message from debug activity '"+GenUtility.escapeStringConstant(getName())+"' : ["+GenUtility.escapeStringConstant(getDebugString())+"]\");");
		out.println("\t\t// sequence number : "+sn);
		out.println("\t\t//       condition : "+GenUtility.escapeStringConstant(getCondition()));
		// The generated method always advances the sequence, with no check of the real sequence
		// and no commented-out test.
		out.println("\t\tincrementSequence();");
		out.println("\t}");
		out.println();
	}
}
