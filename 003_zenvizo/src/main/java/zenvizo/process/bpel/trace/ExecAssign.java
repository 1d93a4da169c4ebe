/*
 * Records one assign step for the trace and writes it as an exec-assign XML element. fill stores
 * the sequence data and the source and target descriptors. setInput, setOut and endFill then turn
 * the runtime input, output and result into XML fragments through traceSession.dataToXml, held in
 * from, to and result. toXml prints those fragments in that order, followed by status and
 * duration. The String setters overwrite the stored fragments directly.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;
import java.util.HashMap;

import zenvizo.process.bpel.Value;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date ={"31/03/2010","20/04/2010","15/09/2021"},reason = {"A part tag added for the xpath if set.","For the part tag there was no test taht in != null -> NullPointer","Correction : xml-isation du nom dans print exec pour trace"})
public class ExecAssign extends Exec {

    // Source and target descriptors; when one is null, the matching fragment becomes a literal
    // null element instead of converted data.
    Value in;
    Value out;
    String from;
    String to;
    boolean iterate;
    String result;

/*
************************************ FILLS **************************************************
*/

    public void fill(int parentSeq,int mySeq,String actName,boolean it,Value i,Value o) {
        // When the inherited contextSequence is past this step (e.g. contextSequence 7, mySeq 5),
        // skip is set and toXml prints nothing.
        if (contextSequence>mySeq) skip=true;
        containerSequence=parentSeq;
        sequence=mySeq;
        name=actName;
        iterate=it;
        in=i;
        out=o;
        // A constant source gets its from fragment at fill time, with an empty "constant" entry; a
        // later setInput call replaces it.
        if (in!=null&&in.getConstant()!=null) {
            HashMap extra=new HashMap();
            extra.put("constant","");
            from=traceSession.dataToXml(in.getConstant(),"jb-from",extra," ");
        }
        if (in==null) from=" <jb-from>null</jb-from>"+traceSession.nl;
    }

    public void setFrom(String val) {from=val;}

    public String getFrom() {return from;}

    public void setInput(Object input) {
        if (in!=null) {
            HashMap extra=new HashMap();
            // At most one of message, variable or constant goes into the extras, in that priority;
            // type is always added, even when null, and part is added only when set.
            if (in.getMessage()!=null) extra.put("message",traceSession.toCdata(in.getMessage()));
            else if (in.getVariable()!=null) extra.put("variable",in.getVariable());
            else if (in.getConstant()!=null) extra.put("constant",traceSession.toCdata(in.getConstant()));
            extra.put("type",in.getMessageType());
            if (in.getPart()!=null) extra.put("part",in.getPart());
            // from is replaced as a whole, so this call overwrites any fragment built in fill.
            from=traceSession.dataToXml(input,"jb-from",extra," ");
        }
        else from=" <jb-from>null</jb-from>"+traceSession.nl;
    }

    public void setTo(String val) {to=val;}

    public String getTo() {return to;}

    public void setOut(Object o) {
        if (out!=null) {
            HashMap extra=new HashMap();
            if (out.getMessage()!=null) extra.put("message",traceSession.toCdata(out.getMessage()));
            else if (out.getVariable()!=null) extra.put("variable",out.getVariable());
            else if (out.getConstant()!=null) extra.put("constant",traceSession.toCdata(out.getConstant()));
            extra.put("type",out.getMessageType());
            if (out.getPart()!=null) extra.put("part",out.getPart());
            // Built the same way as the from fragment, but under the jb-to tag and from the out
            // descriptor.
            to=traceSession.dataToXml(o,"jb-to",extra," ");
        }
        else to=" <jb-to>null</jb-to>"+traceSession.nl;
    }

    public void setResult(String val) {result=val;}

    public String getResult() {return result;}

    public void endFill(Object res) {
        // The choice depends on out, not on res, so a null target writes the null element even
        // when res has a value.
        if (out!=null) result=traceSession.dataToXml(res,"jb-result"," ");
        else result=" <jb-result>null</jb-result>"+traceSession.nl;
        // Measured from the inherited timestamp, so endFill gives the step's elapsed time up to
        // the moment the result is known.
        duration=System.currentTimeMillis()-timestamp;
    }

/*
************************************* TO XML ***********************************************
*/

    @Override
    public void toXml(String indent,PrintWriter output) throws Exception {
        if (skip) return;
        output.println("<exec-assign name=\""+ StringUtility.escapeXml(true,name)+"\">");
        commonToXml(indent,output);
        // The part element appears only when in has a part that is not the literal string "null".
        if (in!=null && in.getPart()!= null && !"null".equals(in.getPart())) {
            output.println(" <part>"+in.getPart()+"</part>");
        }
        output.println(" <iterate>"+iterate+"</iterate>");
        // Fragments use print rather than println because the null forms already end with
        // traceSession.nl.
        if (from!=null) output.print(from);
        if (to!=null) output.print(to);
        if (result!=null) output.print(result);
        // An assign is always reported with status ok.
        output.println(" <status>ok</status>");
        output.println(" <duration>"+duration+"</duration>");
        output.println("</exec-assign>");
        output.flush();
    }
}
