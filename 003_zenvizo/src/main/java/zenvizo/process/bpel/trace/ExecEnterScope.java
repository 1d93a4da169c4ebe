/*
 * Records a trace entry for entering a named scope and writes it as an exec-enter-scope XML
 * element. fill stores the sequence numbers and name. It formats the timed activity's limit when
 * the engine has one for this sequence. It compares the context sequence with this step to set
 * skip and skipAll. Finally it either registers this object as the session's container for its
 * sequence or copies the timestamp and id of a still-open entry already stored there.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.process.GenUtility;
import zenvizo.process.TimedActivity;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date = "15/09/2021", reason = "Correction : xml-isation du nom dans print exec pour trace")

public class ExecEnterScope extends ExecEnterBlock {
	
	/**
	 * Formatted limit of the timed activity. It stays null when no activity is registered for this
	 * sequence or its limit is zero or negative, and then no until-limit element is written.
	 */
	String untilLimit ;
	
	public ExecEnterScope() {
	}
	
	public void fill(int parentSeq, int mySeq, int maxSeq, String scopeName) {
		sequence = mySeq ;
		containerSequence = parentSeq ;
		maxSequence = maxSeq ;
		name = scopeName ;
		TimedActivity tp = engine.getProcessContext().getTimedActivity(mySeq) ;
		if (tp != null) {
			if (tp.getLimit() > 0) {
				long until = tp.getLimit() ;
				untilLimit = GenUtility.formatTime(until) ;
			}
		}
		// A context sequence above this step sets skip, which makes toXml write nothing; for
		// example, context 7 with mySeq 5 skips.
		if (contextSequence > mySeq) {
			skip = true ;
		}
		// skipAll needs a context beyond the whole block: with maxSequence 10, only a context of
		// 12 or more sets it.
		if (contextSequence > maxSequence + 1) {
			skipAll = true ;
		}
		ExecEnterScope saved = null ;
		if (skip) {
			saved = (ExecEnterScope) traceSession.getContainer(sequence) ;
		}
		// Only a skipped entry looks up a stored container. If that entry is still open, this one
		// takes its timestamp and id, so the matching exit keeps the first entry's identity and
		// start time.
		if (saved == null || saved.isBlockComplete() == true) {
			traceSession.addContainer(sequence, this) ;
		} else { // If skip == true
			timestamp = saved.getTimestamp() ;
			id = saved.getId() ;
		}
	}

	public void setUntilLimit(String val) {
		untilLimit = val ;
	}
	
	public void toXml(String indent, PrintWriter output) throws Exception {
		if (skip == true) {
			return ;
		}
		output.println("<exec-enter-scope name=\"" + StringUtility.escapeXml(true,name) + "\">") ;
		commonToXml(indent, output) ;
		output.println(" <max-sequence>" + maxSequence + "</max-sequence>") ;
		if (untilLimit != null) {
			output.println(" <until-limit>" + untilLimit + "</until-limit>") ;
		}
		output.println("</exec-enter-scope>") ;
		output.flush() ;
	}
	
}
