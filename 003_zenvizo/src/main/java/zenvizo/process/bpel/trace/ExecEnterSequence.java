/*
 * Records a trace entry for entering a named sequence and writes it as an exec-enter-sequence XML
 * element. fill stores the sequence numbers and name and derives skip and skipAll from the context
 * sequence. It then either registers itself as the session's container for its sequence, or, when
 * skipping and an open entry is stored, takes that entry's timestamp and id.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date = "15/09/2021", reason = "Correction : xml-isation du nom dans print exec pour trace")

public class ExecEnterSequence extends ExecEnterBlock {
	
	boolean skipAll ;
	
	public ExecEnterSequence() {
	}
	
	public void fill(int parentSeq, int mySeq, int maxSeq, String seqName) {
		sequence = mySeq ;
		containerSequence = parentSeq ;
		maxSequence = maxSeq ;
		name = seqName ;
		// For example, context 7 with mySeq 5 sets skip, so toXml prints nothing.
		if (contextSequence > mySeq) {
			skip = true ;
		}
		if (contextSequence > maxSequence + 1) {
			// The inherited flag is set here; with maxSequence 10, a context of 12 or more sets
			// it.
			super.skipAll = true ;
		}
		ExecEnterBlock saved = null ;
		if (skip) {
			saved = (ExecEnterBlock) traceSession.getContainer(sequence) ;
		}
		// A stored entry is only looked up while skipping. An open one lends its timestamp and id;
		// otherwise this object becomes the container for the sequence.
		if (saved == null || saved.isBlockComplete() == true) {
			traceSession.addContainer(sequence, this) ;
		} else { // If skip == true
			timestamp = saved.getTimestamp() ;
			id = saved.getId() ;
		}
	}

	public void toXml(String indent, PrintWriter output) throws Exception {
		if (skip == true) {
			return ;
		}
		output.println("<exec-enter-sequence name=\"" + StringUtility.escapeXml(true,name) + "\">") ;
		commonToXml(indent, output) ;
		output.println(" <max-sequence>" + maxSequence + "</max-sequence>") ;
		output.println("</exec-enter-sequence>") ;
		output.flush() ;
	}
	
}
