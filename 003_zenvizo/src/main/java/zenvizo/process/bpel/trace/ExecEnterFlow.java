package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date ="15/09/2021",reason = "Correction : xml-isation du nom dans print exec pour trace")
public class ExecEnterFlow extends ExecEnterBlock {

    int[] startBranchSequence;

/*
************************************ FILLS **************************************************
*/

    public void fill(int parentSeq,int mySeq,int maxSeq,String actName,
            int[] sb) {

        sequence=mySeq;
        containerSequence=parentSeq;
        maxSequence=maxSeq;
        name=actName;
        if (contextSequence>mySeq) skip=true;

// maxSequence+1 because the skipAll shall apply only to the next sequence (which is the sequence
// just after this flow)
        if (contextSequence>maxSequence+1) skipAll=true;
        startBranchSequence=sb;
// If skip is true an ExecEnterBlock obj is present in the traceSession for that seq (registered by the original exec)
        ExecEnterFlow saved=null;
        // Reusing the open container's timestamp and id keeps the durations and ids of the
        // replayed flow continuous.
        if (skip) saved=(ExecEnterFlow)traceSession.getContainer(sequence);
        if (saved!=null&&!saved.isBlockComplete()) {
            timestamp=saved.getTimestamp();
            id=saved.getId();
        }
        else traceSession.addContainer(sequence,this);

    }

    public void setStartBranchSequence(int[] val){startBranchSequence=val;}

    public int[] getStartBranchSequence() {return startBranchSequence;}

    @Override
    public void toXml(String indent,PrintWriter output) throws Exception {
        if (skip) return;
        output.println("<exec-enter-flow name=\""+ StringUtility.escapeXml(true,name)+"\">");
        commonToXml(indent,output);
        output.println(" <max-sequence>"+maxSequence+"</max-sequence>");
        if (startBranchSequence!=null) {
            for (int i=0;i<startBranchSequence.length;i++) {
                output.println(" <start-branch-sequence>"+startBranchSequence[i]+
                    "</start-branch-sequence>");
            }
        }
        output.println("</exec-enter-flow>");
        output.flush();
    }
}
