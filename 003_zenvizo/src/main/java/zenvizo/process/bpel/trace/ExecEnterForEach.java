/*
 * Records entry into a for-each block with its condition and counter name, and writes it as
 * exec-enter-for-each. fill works out skip and skipAll from contextSequence. A skipped step with
 * an unfinished saved container at the same sequence continues that container's timestamp, id and
 * counter; otherwise the record registers itself in traceSession.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date ="15/09/2021",reason = "Correction : xml-isation du nom dans print exec pour trace")
public class ExecEnterForEach extends ExecEnterBlock {

    String condition;
    String counterName;

/*
************************************ FILLS **************************************************
*/

    public void fill(int parentSeq,int mySeq,int maxSeq,String actName,
            String cond,String countVal) {

        sequence=mySeq;
        containerSequence=parentSeq;
        maxSequence=maxSeq;
        name=actName;
        counterName=countVal;
        // skip applies from contextSequence greater than mySeq; skipAll applies only past the step
        // right after the block, e.g. maxSeq 12 with contextSequence 14 sets skipAll, while 13
        // does not.
        if (contextSequence>mySeq) skip=true;
        if (contextSequence>maxSequence+1) skipAll=true;

        // A literal "null" condition leaves condition unset, so no condition element is printed.
        if (!"null".equals(cond)) condition=cond;
// If skip is true an ExecEnterBlock obj is present in the traceSession for that seq (registered by the original exec)
        ExecEnterBlock saved=null;
        // Casting to ExecEnterBlock accepts a saved container of any block subtype.
        if (skip) saved=(ExecEnterBlock)traceSession.getContainer(sequence);
        if (saved!=null&&!saved.isBlockComplete()) {
            timestamp=saved.getTimestamp();
            id=saved.getId();
            // The saved counter is copied too, so the continued record keeps its counter value.
            counter=saved.getCounter();
        }
        else traceSession.addContainer(sequence,this);

    }

    public void setCondition(String val){condition=val;}

    public String getCondition() {return condition;}

    public void setCounterName(String val){counterName=val;}

    public String getCounterName() {return counterName;}

    @Override
    public void toXml(String indent,PrintWriter output) throws Exception {
        if (skip) return;
        output.println("<exec-enter-for-each name=\""+StringUtility.escapeXml(true,name)+"\">");
        commonToXml(indent,output);
        output.println(" <max-sequence>"+maxSequence+"</max-sequence>");
        if (condition!= null) output.println(" <condition>"+traceSession.toCdata(condition)+"</condition>");
        // The counter name is always printed, while the condition appears only when one was
        // recorded.
        output.println(" <counter-name>"+traceSession.toCdata(counterName)+"</counter-name>");
        output.println("</exec-enter-for-each>");
        output.flush();
    }
}
