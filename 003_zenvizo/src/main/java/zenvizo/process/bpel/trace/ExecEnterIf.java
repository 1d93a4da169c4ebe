/*
 * Records entry into an if block together with its condition and that condition's boolean result,
 * and writes it as exec-enter-if. fill sets the sequences and skip flags. A skipped step with an
 * unfinished saved ExecEnterIf at the same sequence continues that record's timestamp and id;
 * otherwise this record registers itself in traceSession. toXml prints the condition, its value
 * and, for a false value, an ignored status.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.convert.CharEntity;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date ="15/09/2021",reason = "Correction : xml-isation du nom dans print exec pour trace")
public class ExecEnterIf extends ExecEnterBlock {

    String condition;
    boolean conditionValue;

    public void fill(int parentSeq,int mySeq,int maxSeq,String ifName,String cond,boolean condVal) {

        sequence=mySeq;
        containerSequence=parentSeq;
        maxSequence=maxSeq;
        name=ifName;
        if (contextSequence>mySeq) {
            skip=true;
        }
        // skipAll only beyond the step right after the block, e.g. maxSeq 8 needs contextSequence
        // 10 or more.
        if (contextSequence>maxSequence+1) skipAll=true;
        // A literal "null" condition leaves condition unset, which also suppresses the
        // condition-value and status lines in toXml.
        if (!"null".equals(cond)) condition=cond;
        conditionValue=condVal;
        ExecEnterIf saved=null;
        // The saved container must be an ExecEnterIf here, or the cast throws ClassCastException.
        if (skip) saved=(ExecEnterIf)traceSession.getContainer(sequence);
        if (saved!=null&&!saved.isBlockComplete()) {
            timestamp=saved.getTimestamp();
            id=saved.getId();
        }
        else traceSession.addContainer(sequence,this);

    }

    public void setCondition(String val) {condition=val;}

    public String getCondition() {return condition;}

    public void setConditionValue(boolean val) {conditionValue=val;}

    public boolean getConditionValue() {return conditionValue;}


    @Override
    public void toXml(String indent,PrintWriter output) throws Exception {
        if (skip) return;
        // CharEntity converts the boolean result to text for the condition-value element.
        CharEntity conv=new CharEntity();
        output.println("<exec-enter-if name=\""+StringUtility.escapeXml(true,name)+"\">");
        commonToXml(indent,output);
        output.println(" <max-sequence>"+maxSequence+"</max-sequence>");
        // The value and any ignored status are printed only when a condition was recorded.
        if (condition!= null) {
            output.println(" <condition>"+traceSession.toCdata(condition)+"</condition>");
            output.println(" <condition-value>"+conv.convert(Boolean.valueOf(conditionValue))+"</condition-value>");
//because the whole block is ignored and won't be printed in this case, we print the
//status here ('ok' unless the condition is false in which case the status is 'ignored')
            if (!conditionValue) output.println(" <status>ignored</status>");
        }
        output.println("</exec-enter-if>");
        output.flush();

    }
}
