/*
 * Builds the trace entry that closes a pick block from its matching ExecEnterPick and writes it as
 * an exec-exit-pick XML element. fill copies identity, bounds and duration from the enter entry,
 * classifies the throwable into a status or an async exit, and closes the enter block unless it is
 * skipped or async. toXml writes nothing for skipped or async exits. Unlike the call and scope
 * exits, it calls the session's completeBlocks for every status other than ok, including
 * terminated.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.process.ExitException;
import zenvizo.process.ProcessTimeoutException;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date = "15/09/2021", reason = "Correction : xml-isation du nom dans print exec pour trace")

public class ExecExitPick extends ExecExitBlock {

	public ExecExitPick() {
	}
	
	public void fill(ExecEnterPick enter, Throwable err) {
		// A null enter returns immediately with every field at its default.
		if (enter == null) {
			return ;
		}
		containerSequence = enter.getContainerSequence() ;
		id = enter.getId() ;
		sequence = enter.getSequence() ;
		name = enter.getName() ;
		maxSequence = enter.getMaxSequence() ;
		// For example, 500 at entry and 800 at exit give 300 ms.
		duration = timestamp - enter.getTimestamp() ;
		// Skipped when the enter was skipped as a whole or already closed, so the block is closed
		// only once.
		if (enter.getSkipAll() == true) {
			skip = true ;
		}
		if (enter.isBlockComplete() == true) { // If already completed
			skip = true ;
		}
		status = "ok" ;
		if (err != null) {
			// An ExitException with message "terminate" gives user-terminated. Any other
			// ExitException makes the exit async, so it is not written and the enter stays open.
			if (err instanceof ExitException) {
				if ("terminate".equals(err.getMessage())) {
					status = "user-terminated" ;
				} else {
					async = true ;
				}
			} else {
				// Any other failure keeps its text; a ProcessTimeoutException becomes timedout and
				// anything else becomes faulted.
				if (err instanceof ProcessTimeoutException) {
					status = "timedout" ;
				} else {
					status = "faulted" ;
				}
				error = TraceSession.errorToString(err) ;
			}
		} else {
			// A clean exit at sequence 0 becomes terminated.
			if (sequence == 0) {
				status = "terminated" ;
			}
		}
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
		if (async == true) {
			return ;
		}
		// Here terminated also triggers completeBlocks over the range sequence to maxSequence.
		if ("ok".equals(status) == false) {
			traceSession.completeBlocks(status, sequence, maxSequence) ;
		}
		output.println("<exec-exit-pick name=\"" + StringUtility.escapeXml(true,name) + "\">") ;
		commonToXml(indent, output) ;
		output.println(" <status>" + status + "</status>") ;
		output.println(" <duration>" + duration + "</duration>") ;
		if (error != null) {
			output.println(" <error>\n" + error + " </error>") ;
		}
		output.println("</exec-exit-pick>") ;
		output.flush() ;
	}

}
