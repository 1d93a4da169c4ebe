/*
 * Records a trace entry for entering a switch and writes it as an exec-enter-switch XML element.
 * fill stores the sequence numbers, the name, the condition of the branch taken and the start
 * sequences of the branches. It always consults the session's container for its sequence. If an
 * open entry is stored there, this one becomes a skipped copy carrying the stored timestamp and
 * id; otherwise it registers itself. The condition, the branch starts and the executing label are
 * written after the common fields.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date = "15/09/2021", reason = "Correction : xml-isation du nom dans print exec pour trace")

public class ExecEnterSwitch extends ExecEnterBlock {
	
	/**
	 * Condition of the chosen branch; it stays null when the otherwise path runs, and then no
	 * condition element is written.
	 */
	String condition ;
	/**
	 * Either "branch" or "otherwise", chosen in fill from whether a condition was given.
	 */
	String executing ;
	int[] startBranchSequence ; // br1[, br2...brn] in case of branches
	
	public ExecEnterSwitch() {
	}
	
	public void fill(int parentSeq, int mySeq, int maxSeq, String ifName, String cond, int[] sb) {
		sequence = mySeq ;
		containerSequence = parentSeq ;
		maxSequence = maxSeq ;
		name = ifName ;
		// Unlike the other entries, fill never sets skip from the context sequence; only skipAll
		// is derived from it, for example a context of 12 or more with maxSequence 10.
		if (contextSequence > maxSequence + 1) {
			skipAll = true ;
		}
		// A null condition means no branch matched, so the otherwise path is recorded.
		if (cond != null) {
			condition = cond ;
			executing = "branch" ;
		} else {
			executing = "otherwise" ;
		}
		startBranchSequence = sb ;
		// The lookup runs even without skipping. An open stored entry turns this one into a
		// skipped duplicate that keeps the first timestamp and id.
		ExecEnterSwitch saved = (ExecEnterSwitch)
				traceSession.getContainer(sequence) ;
		if (saved == null || saved.isBlockComplete() == true) {
			traceSession.addContainer(sequence,this) ;
		} else {
			skip = true ;
			timestamp = saved.getTimestamp() ;
			id = saved.getId() ; // Recover of an old uncompleted exec-enter-switch
		}
	}
	
	public void setCondition(String val) {
		condition = val ;
	}

	public String getCondition() {
		return condition ;
	}
	
	public void setExecuting(String val) {
		executing = val ;
	}

	public String getExecuting() {
		return executing ;
	}
	
	public void setStartBranchSequence(int[] val) {
		startBranchSequence = val ;
	}

	public int[] getStartBranchSequence() {
		return startBranchSequence ;
	}
	
	public void toXml(String indent, PrintWriter output) throws Exception {
		if (skip == true) {
			return ;
		}
		output.println("<exec-enter-switch name=\"" + StringUtility.escapeXml(true,name) + "\">") ;
		commonToXml(indent, output) ;
		output.println(" <max-sequence>" + maxSequence + "</max-sequence>") ;
		if (condition != null) {
			output.println(" <condition>" + TraceSession.toCdata(condition) +
					"</condition>") ;
		}
		// One start-branch-sequence element is written per array entry in array order; for
		// example, {4, 9} gives two elements.
		if (startBranchSequence != null) {
			for (int i = 0 ; i < startBranchSequence.length ; i++) {
				output.println(" <start-branch-sequence>" + startBranchSequence[i] + "</start-branch-sequence>") ;
			}
		}
		output.println(" <executing>" + executing + "</executing>") ;
		output.println("</exec-enter-switch>") ;
		output.flush() ;
	}
	
}
