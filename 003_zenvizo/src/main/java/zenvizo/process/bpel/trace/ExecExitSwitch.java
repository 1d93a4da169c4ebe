/*
 * Builds the trace record for leaving a switch block from its enter record, then prints it as an
 * exec-exit-switch element. fill copies the identity fields, times the block and marks the enter
 * record complete unless the record is skipped.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date="15/09/2021", reason="Correction : xml-isation du nom dans print exec pour trace")
public
class ExecExitSwitch extends ExecExitBlock {
  public void fill( ExecEnterSwitch enter )
  {
    if ( enter == null )
      return;

    containerSequence = enter.getContainerSequence();
    id = enter.getId();
    sequence = enter.getSequence();
    name = enter.getName();
    maxSequence = enter.getMaxSequence();

    duration = timestamp - enter.getTimestamp();

    if ( enter.getSkipAll() )
      skip = true;

    if ( enter.isBlockComplete() )
      skip = true;

    status = "ok";

    // Marking the enter record complete means a second exit from the same enter sets skip and
    // prints nothing.
    if ( !skip )
      enter.setBlockComplete( true );
  }

  public void toXml( String indent, PrintWriter output )
    throws Exception
  {
    if ( skip || async )
      return;

    // Unlike the sequence exit, both ok and terminated bypass completeBlocks here.
    if ( !"ok".equals( status ) && !"terminated".equals( status ) )
      traceSession.completeBlocks( status, sequence, maxSequence );

    output.println("<exec-exit-switch name=\""+StringUtility.escapeXml(true, name)+"\">");
    commonToXml( indent, output );
    output.println(" <status>" + status + "</status>");
    output.println(" <duration>" + duration + "</duration>");

    if ( error != null )
      output.println(" <error>\n" + error + " </error>");

    output.println("</exec-exit-switch>");

    output.flush();
  }
}
