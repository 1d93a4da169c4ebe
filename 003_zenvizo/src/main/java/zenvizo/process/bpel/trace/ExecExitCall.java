/*
 * Builds the trace entry that closes a call block from its matching ExecEnterCall and writes it as
 * an exec-exit-call XML element. fill copies identity and bounds from the enter entry and computes
 * the duration. It classifies the outcome from the throwable and marks the enter block complete
 * unless the exit is skipped or asynchronous. toXml writes nothing for skipped or asynchronous
 * exits. For any status other than ok or terminated, it first hands the status and sequence range
 * to the session's completeBlocks.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.process.ExitException;
import zenvizo.process.ProcessTimeoutException;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date = "15/09/2021", reason = "Correction : xml-isation du nom dans print exec pour trace")

public class ExecExitCall extends ExecExitBlock {

	public ExecExitCall() {
	}
	
	/**
	 * enter must not be null, since it is read straight away without a check.
	 */
	public void fill(ExecEnterCall enter, Throwable err) {
		containerSequence = enter.getContainerSequence() ;
		id = enter.getId() ;
		sequence = enter.getSequence() ;
		name = enter.getName() ;
		maxSequence = enter.getMaxSequence() ;
		// Duration is this exit's timestamp minus the enter's timestamp, in milliseconds.
		duration = timestamp - enter.getTimestamp() ;
		// The exit is skipped when its enter was skipped as a whole or was already closed.
		if (enter.getSkipAll() == true) {
			skip = true ;
		}
		if (enter.isBlockComplete() == true) { // If already completed
			skip = true ;
		}
		status = "ok" ;
		if (err != null) {
			// An ExitException with message "terminate" is a user termination. Any other
			// ExitException marks the exit async, so nothing is written and the block stays open.
			if (err instanceof ExitException) {
				if ("terminate".equals(err.getMessage())) {
					status = "user-terminated" ;
				} else {
					async = true ;
				}
			} else {
				// Any non-exit failure keeps its text, and a ProcessTimeoutException is reported
				// as timedout rather than faulted.
				if (err instanceof ProcessTimeoutException) {
					status = "timedout" ;
				} else {
					status = "faulted" ;
				}
				error = TraceSession.errorToString(err) ;
			}
		} else {
			// A clean exit at sequence 0 is reported as terminated instead of ok.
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
		// For failing statuses the session is told the range sequence to maxSequence before this
		// element is printed.
		if ("ok".equals(status) == false && "terminated".equals(status) == false) {
			traceSession.completeBlocks(status, sequence, maxSequence) ;
		}
		output.println("<exec-exit-call name=\"" + StringUtility.escapeXml(true,name) + "\">") ;
		commonToXml(indent, output) ;
		output.println(" <status>" + status + "</status>") ;
		output.println(" <duration>" + duration + "</duration>") ; // in ms
		if (error != null) {
			output.println(" <error>\n" + error + " </error>") ;
		}
		output.println("</exec-exit-call>") ;
		output.flush() ;
	}

}
