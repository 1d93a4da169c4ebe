/*
 * Records a pick wait as an exec-enter-pick element written in two halves around the wait. fill
 * captures the message names, a formatted until-limit when the process context has a positive
 * limit for this sequence, and joins an open pick saved in traceSession. endFill sets status from
 * the outcome and marks the data as available. The first toXml call prints the opening half, and a
 * later call after endFill prints the closing half. complete instead closes the element with a
 * given status. The inherited closed flag stops the element from being closed twice.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.process.GenUtility;
import zenvizo.process.ProcessTimeoutException;
import zenvizo.process.TimedActivity;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date ="15/09/2021",reason = "Correction : xml-isation du nom dans print exec pour trace")
public class ExecEnterPick extends ExecEnterBlock implements ExecAsync {

    String[] messageName;
    String message;
    String rawMessage;
    String error;
    /**
     * Two-phase state: firstPartDone means the opening half is out, and allAvailable means endFill
     * has run.
     */
    boolean firstPartDone=false;
    boolean allAvailable=false;
    /**
     * Times parsed from text by setPassivated and setActivated through GenUtility.parseTime.
     */
    long passivated;
    long activated;
    String untilLimit;
/**
 * fill is called when starting the pick wait, endFill when the message is present.
 */
    public void fill(int parentSeq,int mySeq,int maxSeq,String actName,String[] msg) {

        if (contextSequence>mySeq) skip=true;
        containerSequence=parentSeq;
        sequence=mySeq;
        name=actName;
        messageName=msg;
        // A limit of zero or less yields no until-limit element.
        TimedActivity tp=engine.getProcessContext().getTimedActivity(mySeq);
        if (tp!=null && tp.getLimit()>0L) {
            long until=tp.getLimit();
            untilLimit=GenUtility.formatTime(until);
        }
        maxSequence=maxSeq;
        // skipAll only beyond the step after the pick, e.g. maxSeq 4 needs contextSequence 6 or
        // more.
        if (contextSequence>maxSeq+1) skipAll=true;
// A pick still open in the traceSession for that seq is continued
        ExecEnterPick saved=null;
        // Unlike the other blocks, the lookup runs whenever the step is not skipAll, and no
        // container is registered here; an open saved pick gives its timestamp and id, and
        // firstPartDone prevents reprinting the opening.
        if (!skipAll) saved=(ExecEnterPick)traceSession.getContainer(sequence);
        if (saved!=null&&!saved.getClosed()) {
            timestamp=saved.getTimestamp();
            id=saved.getId();
            firstPartDone=true;
        }

    }

    public void setMessageName(String[] val){messageName=val;}

    public String[] getMessageName() {return messageName;}

    public void setMessage(String val) {message=val;}

    public String getMessage() {return message;}

    public void setRawMessage(String val) {rawMessage=val;}

    public String getRawMessage() {return rawMessage;}

    public void setError(String val) {error=val;}

    public String getError() {return error;}

    public void setPassivated(String val) {passivated=GenUtility.parseTime(val);}
    public void setActivated(String val) {activated=GenUtility.parseTime(val);}

    public void endFill(Object msg,Object raw) {

        // Outcomes: null or a ProcessTimeoutException gives timedout; any other Throwable gives
        // faulted, with no message recorded and error left untouched; anything else gives
        // message-received with the message fragment and an optional raw fragment.
        if (msg!=null && !(msg instanceof ProcessTimeoutException)) {
            if (msg instanceof Throwable) {
                status="faulted";
            }
            else {
                message=traceSession.dataToXml(msg,"jb-message"," ");
                if (raw!=null) rawMessage=traceSession.dataToXml(raw,"jb-raw-message"," ");
                status="message-received";
            }
        }
        else status="timedout";
        duration=System.currentTimeMillis()-timestamp;
        // Lets the next toXml call write the closing half.
        allAvailable=true;
    }

/**
* The first call prints the opening part of the exec tag when the pick wait starts. Once
* endFill has run, the next call prints the closing part in the same exec tag.
*/
    @Override
    public void toXml(String indent,PrintWriter output) throws Exception {
        if (skip) return;

        // Typical order: fill, then toXml prints the opening, then endFill, then toXml prints the
        // closing; a toXml call between the two halves before endFill prints nothing.
        if (!firstPartDone) {
            output.println("<exec-enter-pick name=\""+ StringUtility.escapeXml(true,name)+"\">");
            commonToXml(indent,output);
            // messageName must be non-null here, or the loop throws NullPointerException.
            for (int i=0;i<messageName.length;i++) {
                output.print(" <message-name>");
                output.print(traceSession.toCdata(messageName[i]));
                output.println("</message-name>");
            }
            if (untilLimit!=null) {
                output.println(" <until-limit>"+untilLimit+"</until-limit>");
            }
            firstPartDone=true;
            output.flush();
        }
        else if (allAvailable) {
            // Reset so that, once closed, the record would start a fresh opening on a later call.
            firstPartDone=false;
            output.println(" <status>"+status+"</status>");
            if (message!=null) output.print(message);
            if (rawMessage!=null) output.print(rawMessage);
            if (error!=null) output.println(" <error>"+error+"</error>");
            output.println(" <duration>"+duration+"</duration>");
            output.println("</exec-enter-pick>");
            output.flush();
            // Marks the element closed so complete does nothing afterwards, and a later fill does
            // not continue this record.
            closed=true;
        }
    }

/**
 * Complete the exec enter pick for the status given.
 */
    @Override
    public void complete(String status,PrintWriter output) throws Exception {
        // Writes only the closing lines and assumes the opening half is already out; once closed,
        // the call is ignored.
        if (closed) return;
        duration=System.currentTimeMillis()-timestamp;
        output.println(" <status>"+status+"</status>");
        output.println(" <duration>"+duration+"</duration>");
        output.println("</exec-enter-pick>");
        output.flush();
        closed=true;
    }
}
