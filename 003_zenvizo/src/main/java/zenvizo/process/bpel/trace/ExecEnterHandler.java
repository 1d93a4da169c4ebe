/*
 * Records entry into a fault, compensation or alarm handler, and writes it as an
 * exec-enter-handler element. fill sets the sequences, works out skip and skipAll, continues an
 * unfinished saved container or registers itself, and derives type and error from err. Before
 * printing, toXml passes the type and sequences to traceSession.completeBlocks.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date ="15/09/2021",reason = "Correction : xml-isation du nom dans print exec pour trace")
public class ExecEnterHandler extends ExecEnterBlock {

    String error;
    String type;


/**
* Fill for FaultHandler
*/
    public void fill(int parentSeq,int mySeq,int maxSeq,String ifName,Object err) {

        // Same pattern as the other block records, e.g. maxSeq 20 sets skipAll only once
        // contextSequence reaches 22.
        sequence=mySeq;
        containerSequence=parentSeq;
        maxSequence=maxSeq;
        name=ifName;
        if (contextSequence>mySeq) skip=true;
        if (contextSequence>maxSequence+1) skipAll=true;
        ExecEnterBlock saved=null;
        if (skip) saved=(ExecEnterBlock)traceSession.getContainer(sequence);
        if (saved!=null&&!saved.isBlockComplete()) {
            timestamp=saved.getTimestamp();
            id=saved.getId();
        }
        else traceSession.addContainer(sequence,this);

//type=="fault" if err is a Throwable
//type=="compensation" if err is not null but not a Throwable
//type=="alarm" if err is null
        if (err!=null) {
            if (err instanceof Throwable) {
                // Only a Throwable gets error text, turned into a string by the static
                // TraceSession.errorToString.
                error=TraceSession.errorToString((Throwable)err);
                type="fault";
            }
            else type="compensation";
        }
        else type="alarm";
    }

    /**
     * Setting an error also forces type to "fault", so whichever of setError or setType runs last
     * decides the type.
     */
    public void setError(String val) {
        type="fault";
        error=val;
    }

    public String getError() {return error;}

    public void setType(String val) {type=val;}

    public String getType() {return type;}

    @Override
    public void toXml(String indent,PrintWriter output) throws Exception {
        if (skip) return;
    // ==> complete blocks
        traceSession.completeBlocks(type,containerSequence,sequence);
        // traceSession.completeBlocks has already run with this handler's type and sequences
        // before the tag is written; skipped records do neither.
        output.println("<exec-enter-handler name=\""+StringUtility.escapeXml(true,name)+"\">");
        // type is printed before the common fields, unlike the other exec elements.
        output.println(" <type>"+type+"</type>");
        commonToXml(indent,output);
        output.println(" <max-sequence>"+maxSequence+"</max-sequence>");
        // The error text starts on its own line inside the element.
        if (error!=null) output.println(" <error>\n"+error+" </error>");
        output.println("</exec-enter-handler>");
        output.flush();
        }
}
