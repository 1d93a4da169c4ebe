/*
 * Records a trace entry for entering a while loop and writes it as an exec-enter-while XML
 * element. fill stores the sequence numbers, the name and the loop condition, and derives skip and
 * skipAll from the context sequence. When skipping finds an open stored entry for the same
 * sequence, the new entry copies that entry's timestamp, id and counter. Otherwise it registers
 * itself with the trace session as the container.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date = "15/09/2021", reason = "Correction : xml-isation du nom dans print exec pour trace")

public class ExecEnterWhile extends ExecEnterBlock {
	
	String condition ;
	
	public ExecEnterWhile() {
	}
	
	public void fill(int parentSeq, int mySeq, int maxSeq, String ifName, String cond) {
		sequence = mySeq ;
		containerSequence = parentSeq ;
		maxSequence = maxSeq ;
		name = ifName ;
		// For example, context 7 with mySeq 5 skips; with maxSequence 10, a context of 12 or more
		// also sets skipAll.
		if (contextSequence > mySeq) {
			skip = true ;
		}
		if (contextSequence > maxSequence + 1) {
			skipAll = true ;
		}
		// The literal text "null" is treated as no condition, so the field keeps its previous
		// value, which is null on a fresh object.
		if ("null".equals(cond) == false) {
			condition = cond ;
		}
		ExecEnterWhile saved = null ;
		if (skip) {
			saved = (ExecEnterWhile) traceSession.getContainer(sequence) ;
		}
		// Besides timestamp and id, the stored entry's counter is carried over, so the count
		// already reached is kept.
		if (saved == null || saved.isBlockComplete() == true) {
			traceSession.addContainer(sequence, this) ;
		} else { // skip == true
			timestamp = saved.getTimestamp() ;
			id = saved.getId() ;
			counter = saved.getCounter() ;
		}
	}

	public void setCondition(String val) {
		condition = val ;
	}

	public String getCondition() {
		return condition ;
	}
	
	public void toXml(String indent, PrintWriter output) throws Exception {
		if (skip == true) {
			return ;
		}
		output.println("<exec-enter-while name=\"" + StringUtility.escapeXml(true,name) + "\">") ;
		commonToXml(indent, output) ;
		output.println(" <max-sequence>" + maxSequence + "</max-sequence>") ;
		output.println(" <condition>" + TraceSession.toCdata(condition) +
				"</condition>") ;
		output.println("</exec-enter-while>") ;
		output.flush() ;
	}
	
}
