/*
 * Records a rethrow activity and prints it as an exec-re-throw element. fill stores its position
 * and the error text, or the status ignored when no error is given.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date="15/09/2021", reason="Correction : xml-isation du nom dans print exec pour trace")
public
class ExecReThrow extends Exec {
  String error;

  public void fill( int parentSeq, int mySeq, String actName, Throwable err )
  {
    if ( contextSequence > mySeq )
      skip = true;

    containerSequence = parentSeq;
    sequence = mySeq;
    name = actName;
    if ( err == null )
      status = "ignored";
    else
      error = TraceSession.errorToString( err );
  }

  public void toXml( String indent, PrintWriter output )
    throws Exception
  {
    if ( skip )
      return;

    // Duration is taken when the element is printed, so it spans from the timestamp to output
    // time.
    duration = System.currentTimeMillis() - timestamp;
    output.println("<exec-re-throw name=\""+StringUtility.escapeXml(true, name)+"\">");
    commonToXml( indent, output );
    output.println(" <duration>" + duration + "</duration>");
    // fill sets status only when it receives no error, so this element appears only for ignored
    // rethrows.
    if ( status != null )
      output.println(" <status>" + status + "</status>");

    if ( error != null )
      output.println(" <error>\n" + error + " </error>");

    output.println("</exec-re-throw>");

    output.flush();
  }
}
