/*
 * Records entry into a repeat-until block with its condition, and writes it as
 * exec-enter-repeat-until. fill works out skip and skipAll from contextSequence. A skipped step
 * with an unfinished saved container at the same sequence continues that container's timestamp, id
 * and counter; otherwise the record registers itself in traceSession.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date ="15/09/2021",reason = "Correction : xml-isation du nom dans print exec pour trace")
public class ExecEnterRepeatUntil extends ExecEnterBlock {

    String condition;

/*
************************************ FILLS **************************************************
*/

    public void fill(int parentSeq,int mySeq,int maxSeq,String actName,String cond) {

        sequence=mySeq;
        containerSequence=parentSeq;
        maxSequence=maxSeq;
        name=actName;
        if (contextSequence>mySeq) skip=true;
        // skipAll only beyond the step right after the block, e.g. maxSeq 15 needs contextSequence
        // 17 or more.
        if (contextSequence>maxSequence+1) skipAll=true;
        // A literal "null" condition leaves condition unset.
        if (!"null".equals(cond)) condition=cond;
// If skip is true an ExecEnterBlock obj is present in the traceSession for that seq (registered by the original exec)
        ExecEnterBlock saved=null;
        if (skip) saved=(ExecEnterBlock)traceSession.getContainer(sequence);
        if (saved!=null&&!saved.isBlockComplete()) {
            timestamp=saved.getTimestamp();
            id=saved.getId();
            // Copying the counter keeps the saved record's counter value in the continued record.
            counter=saved.getCounter();
        }
        else traceSession.addContainer(sequence,this);

    }

    public void setCondition(String val){condition=val;}

    public String getCondition() {return condition;}

    @Override
    public void toXml(String indent,PrintWriter output) throws Exception {
        if (skip) return;
        output.println("<exec-enter-repeat-until name=\""+StringUtility.escapeXml(true,name)+"\">");
        commonToXml(indent,output);
        output.println(" <max-sequence>"+maxSequence+"</max-sequence>");
        // Unlike for-each and if, the condition element is written even when no condition was
        // recorded.
        output.println(" <condition>"+traceSession.toCdata(condition)+"</condition>");
        output.println("</exec-enter-repeat-until>");
        output.flush();
    }
}
