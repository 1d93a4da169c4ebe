/*
 * Records entry into a call block along with its method and target names. fill either registers
 * this record in traceSession as the container for its sequence, or continues an existing one.
 * When this step is skipped and an unfinished container exists at that sequence, the record takes
 * over that container's timestamp and id. toXml prints an exec-enter-call element that includes
 * maxSequence.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date ="15/09/2021",reason = "Correction : xml-isation du nom dans print exec pour trace")
public class ExecEnterCall extends ExecEnterBlock {

    String methodName;
    String targetName;
    /**
     * Lower sequence bound of the call, kept alongside the inherited maxSequence.
     */
    int minSequence;

    public void fill(int parentSeq,int mySeq,int minSeq,
            int maxSeq,String callName,String met,String tn) {
        sequence=mySeq;
        containerSequence=parentSeq;
        minSequence=minSeq;
        maxSequence=maxSeq;
        name=callName;
        methodName=met;
        targetName=tn;

        if (contextSequence> mySeq) skip=true;
        // skipAll is set only when contextSequence is below minSequence and above maxSequence at
        // the same time.
        if (contextSequence<minSequence && contextSequence > maxSequence) skipAll=true;
// If skip is true an ExecEnterBlock obj is present in the traceSession for that seq (registered by the original exec)
        ExecEnterCall saved=null;
        // The cast expects an ExecEnterCall at this sequence; a container of any other type would
        // throw ClassCastException.
        if (skip) saved=(ExecEnterCall)traceSession.getContainer(sequence);
        // If there is no saved container, or the saved block is complete, this record is
        // registered under its sequence instead.
        if (saved!=null&&!saved.isBlockComplete()) {
            timestamp=saved.getTimestamp();
            id=saved.getId();
        }
        else {
            traceSession.addContainer(sequence,this);
        }
    }

    public void setMethodName(String val){methodName=val;}

    public void setTargetName(String val){targetName=val;}

    @Override
    public void toXml(String indent,PrintWriter output) throws Exception {
        // Skipped records print nothing, even when they took over a saved container's id.
        if (skip) return;
        output.println("<exec-enter-call name=\""+ StringUtility.escapeXml(true,name)+"\">");
        commonToXml(indent,output);
        output.println(" <max-sequence>"+maxSequence+"</max-sequence>");
        output.println(" <method-name>"+methodName+"</method-name>");
        output.println(" <target-name>"+targetName+"</target-name>");
        output.println("</exec-enter-call>");
        output.flush();
    }
}
