/*
 * Builds the trace entry that closes a flow block from its matching ExecEnterFlow and writes it as
 * an exec-exit-flow XML element. fill copies identity, bounds and duration from the enter entry
 * and marks it complete unless the exit is skipped. The status set here is always ok. toXml still
 * checks for other statuses and for an error, and asks the session to complete blocks when one is
 * present.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date = "15/09/2021", reason = "Correction : xml-isation du nom dans print exec pour trace")

public class ExecExitFlow extends ExecExitBlock {

	public ExecExitFlow() {
	}
	
	public void fill(ExecEnterFlow enter) {
		// A null enter leaves every field at its default and returns.
		if (enter == null) {
			return ;
		}
		containerSequence = enter.getContainerSequence() ;
		id = enter.getId() ;
		sequence = enter.getSequence() ;
		name = enter.getName() ;
		maxSequence = enter.getMaxSequence() ;
		// For example, an enter timestamp of 500 and an exit timestamp of 800 give 300 ms.
		duration = timestamp - enter.getTimestamp() ;
		// Skipping follows the enter's skipAll, or an enter that is already complete, so a block
		// is closed at most once.
		if (enter.getSkipAll() == true) {
			skip = true ;
		}
		if (enter.isBlockComplete() == true) { // If already completed
			skip = true ;
		}
		status = "ok" ;
		// Only skip is tested before closing the enter block; async is left as it was.
		if (skip == false) {
			// If the enter block was already completed after a restart
			// this end block is ignored and the block is not completed again
			enter.setBlockComplete(true) ;
		}
	}
	
	public void toXml(String indent, PrintWriter output) throws Exception {
		if (skip == true) {
			return ;
		}
		if (async == true) {
			return ;
		}
		// With a status other than ok or terminated, the session completes the range sequence to
		// maxSequence first.
		if ("ok".equals(status) == false && "terminated".equals(status) == false) {
			traceSession.completeBlocks(status, sequence, maxSequence) ;
		}
		output.println("<exec-exit-flow name=\"" + StringUtility.escapeXml(true,name) + "\">") ;
		commonToXml(indent, output) ;
		output.println(" <status>" + status + "</status>") ;
		output.println(" <duration>" + duration + "</duration>") ;
		if (error != null) {
			output.println(" <error>\n" + error + " </error>") ;
		}
		output.println("</exec-exit-flow>") ;
		output.flush() ;
	}

}
