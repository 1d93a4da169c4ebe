/*
 * Records an empty activity and writes it as an exec-empty element, which holds only the common
 * fields and a duration.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(
    date="15/09/2021",
    reason = "Correction : xml-isation du nom dans print exec pour trace")
public class ExecEmpty extends Exec {

/*
************************************ FILLS **************************************************
*/

    public void fill(int parentSeq,int mySeq,String actName) {

        // When contextSequence is ahead of this step's sequence, the step is marked skipped and
        // produces no output.
        if (contextSequence>mySeq) {
            skip=true;
        }
        containerSequence=parentSeq;
        sequence=mySeq;
        name=actName;
    }

    @Override
    public void toXml(String indent,PrintWriter output) throws Exception {
        if (skip) return;
        // Duration is taken when toXml runs, measured from the inherited timestamp.
        duration=System.currentTimeMillis()-timestamp;
        output.println("<exec-empty name=\""+ StringUtility.escapeXml(true,name)+"\">");
        commonToXml(indent,output);
        output.println(" <duration>"+duration+"</duration>");
        output.println("</exec-empty>");
        output.flush();
    }
}
