/*
 * Records leaving a while block: fill takes identity and timing from the enter record, and toXml
 * prints an exec-exit-while element with status and duration only, with no completeBlocks call and
 * no error element.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date="15/09/2021", reason="Correction : xml-isation du nom dans print exec pour trace")
public
class ExecExitWhile extends ExecExitBlock {
  public void fill( ExecEnterWhile enter )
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

    // Only an exit that is neither skipped nor async closes the enter record, so a repeated exit
    // is skipped.
    if ( !skip && !async )
      enter.setBlockComplete( true );
  }

  public void toXml( String indent, PrintWriter output )
    throws Exception
  {
    if ( skip || async )
      return;

    output.println("<exec-exit-while name=\""+StringUtility.escapeXml(true, name)+"\">");
    commonToXml( indent, output );
    output.println(" <status>" + status + "</status>");
    output.println(" <duration>" + duration + "</duration>");
    output.println("</exec-exit-while>");

    output.flush();
  }
}
