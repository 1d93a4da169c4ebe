/*
 * Records a terminate activity: fill stores its position and marks it skipped when its sequence is
 * below the context sequence, and toXml prints an exec-terminate element.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date="15/09/2021", reason="Correction : xml-isation du nom dans print exec pour trace")
public
class ExecTerminate extends Exec {
  public void fill( int parentSeq, int mySeq, String actName )
  {
    if ( contextSequence > mySeq )
      skip = true;

    containerSequence = parentSeq;
    sequence = mySeq;
    name = actName;
  }

  public void toXml( String indent, PrintWriter output )
    throws Exception
  {
    if ( skip )
      return;

    // Duration is computed at print time, from the timestamp to the call of toXml.
    duration = System.currentTimeMillis() - timestamp;
    output.println("<exec-terminate name=\""+StringUtility.escapeXml(true, name)+"\">");
    commonToXml( indent, output );
    output.println(" <duration>" + duration + "</duration>");
    output.println("</exec-terminate>");

    output.flush();
  }
}
