/*
 * Builds the trace record written when a sequence block exits. It copies identity fields from the
 * matching enter record and derives a status from how the block ended. fill must run before toXml.
 * fill also marks the enter record complete, so a later exit for the same enter is skipped instead
 * of being printed twice.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.process.ExitException;
import zenvizo.process.ProcessTimeoutException;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date="15/09/2021", reason="Correction : xml-isation du nom dans print exec pour trace")
public
class ExecExitSequence extends ExecExitBlock {
  public void fill( ExecEnterSequence enter, Throwable err )
  {
    if ( enter == null )
      return;

    containerSequence = enter.getContainerSequence();
    id = enter.getId();
    sequence = enter.getSequence();
    name = enter.getName();
    maxSequence = enter.getMaxSequence();

    // Elapsed time is this record's own timestamp minus the enter record's; e.g. 1500 minus 1200
    // gives 300.
    duration = timestamp - enter.getTimestamp();

    if ( enter.getSkipAll() )
      skip = true;

    if ( enter.isBlockComplete() )
      skip = true;

    status = "ok";

    // An ExitException other than a user termination marks the block as async
    //
    if ( err != null ) {
      if ( err instanceof ExitException ) {
        // Only the exact message terminate counts as a user termination; any other ExitException
        // sets async, which suppresses output in toXml and leaves the enter record open.
        if ( "terminate".equals( err.getMessage() ) )
          status = "user-terminated";
        else
          async = true;
      }
      else {
        if ( err instanceof ProcessTimeoutException )
          status = "timedout";
        else
          status = "faulted";
        error = TraceSession.errorToString( err );
      }
    }
    else if ( sequence == 0 )
      status = "terminated";

    if ( !skip && !async )
      enter.setBlockComplete( true );
  }

  public void toXml( String indent, PrintWriter output )
    throws Exception
  {
    if ( skip || async )
      return;

    // Any status other than ok, terminated included, is passed with sequence and maxSequence to
    // the session's completeBlocks before this element is printed.
    if ( !"ok".equals( status ) )
      traceSession.completeBlocks( status, sequence, maxSequence );

    output.println("<exec-exit-sequence name=\""+StringUtility.escapeXml(true, name)+"\">");
    commonToXml( indent, output );
    output.println(" <status>" + status + "</status>");
    output.println(" <duration>" + duration + "</duration>");

    if ( error != null )
      output.println(" <error>\n" + error + " </error>");

    output.println("</exec-exit-sequence>");

    output.flush();
  }
}
