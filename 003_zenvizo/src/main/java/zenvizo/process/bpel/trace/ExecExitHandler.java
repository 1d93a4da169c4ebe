/*
 * Builds the trace entry that closes a handler block from its matching ExecEnterHandler and writes
 * it as an exec-exit-handler XML element. fill copies identity, bounds and duration from the enter
 * entry, always reports ok, and marks the enter complete unless the exit is skipped or async.
 * toXml writes the common fields, the status and the duration.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date = "15/09/2021", reason = "Correction : xml-isation du nom dans print exec pour trace")

public class ExecExitHandler extends ExecExitBlock {

	public ExecExitHandler() {
	}
	
	public void fill(ExecEnterHandler enter) {
		// A null enter returns at once, leaving every field at its default.
		if (enter == null) {
			return ;
		}
		containerSequence = enter.getContainerSequence() ;
		id = enter.getId() ;
		sequence = enter.getSequence() ;
		name = enter.getName() ;
		maxSequence = enter.getMaxSequence() ;
		// Milliseconds between the two entries; for example, 500 and 800 give 300.
		duration = timestamp - enter.getTimestamp() ;
		// Skipping follows the enter's skipAll flag or an enter already completed, so a handler
		// block is closed only once.
		if (enter.getSkipAll() == true) {
			skip = true ;
		}
		if (enter.isBlockComplete() == true) { // If already completed
			skip = true ;
		}
		status = "ok" ;
		if (skip == false && async == false) {
			// If the enter block was already completed after a restart
			// this end block is ignored and the block is not completed again
			enter.setBlockComplete(true) ;
		}
	}
	
	public void toXml(String indent, PrintWriter output) throws Exception {
		if (skip == true) {
			return ;
		}
		// Async exits are also suppressed, though fill does not set async.
		if (async == true) {
			return ;
		}
		output.println("<exec-exit-handler name=\"" + StringUtility.escapeXml(true,name) + "\">") ;
		commonToXml(indent, output) ;
		output.println(" <status>" + status + "</status>") ;
		output.println(" <duration>" + duration + "</duration>") ;
		output.println("</exec-exit-handler>") ;
		output.flush() ;
	}

}
