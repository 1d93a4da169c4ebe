/*
 * Generates an execEmpty method for an empty activity. The generated method acts only when the
 * real sequence equals this activity's number. If the activity is commented out, it removes the
 * executed-activity entry and advances the sequence. Otherwise it writes an ExecEmpty trace record
 * when tracing is on and then advances the sequence. In either case the activity does no work
 * beyond moving the sequence on.
 */
package zenvizo.process.bpel;

import java.io.PrintWriter;

import zenvizo.process.GenUtility;
import zenvizo.util.ClassVersion;

@ClassVersion(date="19/12/2011",reason="Generating empty method from the Empty class")
public class Empty extends Activity
{
	public void generate(PrintWriter out,Process process) throws Exception
	{
		int sn=getSequenceNumber();
		out.println("\t\t\t// Empty "+GenUtility.escapeStringConstant(getName()));
		out.println("\tvoid execEmpty"+sn+"() throws Exception {");
		out.println("\t\tint realSeq=getSequence();");
		out.println("\t\t\tif(stderrTrace>0)");
		out.println("\t\t\t\ttraceActivity(\"Execute "+getClass().getName()+" seq "+sn+", real seq \"+realSeq);");
		// Unlike a call, this activity has no range of numbers to accept, so any other real
		// sequence makes the generated method do nothing.
		out.println("\t\t\tif(realSeq=="+sn+") {");
		out.println("\t\tboolean commentedOut=isCommentedOut(\""+GenUtility.escapeStringConstant(getName())+"\", "+getCommentOut()+");");
		out.println("\t\tif(commentedOut) {");
		out.println("\t\t\tremoveExecutedActivity(realSeq);");
		out.println("\t\t\tincrementSequence();");
		out.println("\t\t\treturn;");
		out.println("\t\t}");
		out.println("\t\t\t\tif(traceSession!=null) {");
		out.println("\t\t\t\t\tExecEmpty execEmpty=(ExecEmpty) traceSession.createExecRecord(ExecEmpty.class);");
		out.println("\t\t\t\t\texecEmpty.fill("+getSequenceNumber()+", "+sn+", \""+GenUtility.escapeStringConstant(getName())+"\");");
		out.println("\t\t\t\t\texecEmpty.toXml();");
		out.println("\t\t\t\t}");
		// The sequence advances whether or not tracing is on, which keeps the next activity's test
		// on the real sequence lined up.
		out.println("\t\t\t\tincrementSequence();");
		out.println("\t\t\t}");
		out.println("\t\t}");
	}
}
