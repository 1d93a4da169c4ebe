/*
 * Prints a state change as an exec-state-changed element, using the escaped status as the name
 * attribute and the raw status as the body. It has no skip check and does not flush the writer.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date="15/09/2021", reason="Correction : xml-isation du status dans print exec pour trace")
public
class ExecStateChange extends Exec {
  public void toXml( String indent, PrintWriter output )
    throws Exception
  {
    output.println("<exec-state-changed name=\""+StringUtility.escapeXml(true, status)+"\">");
    commonToXml( indent, output );
    output.println(" <status>"+status+"</status>");
    output.println("</exec-state-changed>");
  }
}
