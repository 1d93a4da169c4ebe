/*
 * Emits the Java source of one generated method, named execTrace plus the activity's sequence
 * number, which switches the dispatcher's trace level when the process reaches this step. The
 * emitted method runs only when the runtime sequence equals that number. When the activity is
 * commented out, it drops the activity and advances the sequence. Otherwise it records an
 * ExecTrace entry if a trace session exists, then advances the sequence. The condition and trace
 * flag are read inside generate, so both must be set before it is called.
 */
package zenvizo.process.bpel;

import java.io.PrintWriter;

import zenvizo.process.GenUtility;
import zenvizo.util.ClassVersion;

@ClassVersion(date = "16/11/2011", reason = "New class")
public class Trace extends Activity {
    /**
     * Boolean expression pasted verbatim into the emitted if, so it must compile in the generated
     * class; null or blank means the level is set without a test.
     */
    String condition;
    /**
     * When true the emitted code passes level 3 to setTrace, otherwise 0.
     */
    boolean trace;

    public void setCondition(String val) {
        condition = val;
    }

    public String getCondition() {
        return condition;
    }

    public void setTraceOn(boolean val) {
        trace = val;
    }

    public boolean getTraceOn() {
        return trace;
    }

    public void generate(PrintWriter out, Process process)
            throws Exception {
        // The sequence number names the method and gates it, e.g. 7 yields execTrace7, which
        // returns at once unless getSequence() is 7.
        int sn = getSequenceNumber();
        out.println();
        out.println("			// Trace " + getName());
        out.println("	void execTrace" + sn + "() throws Exception {");
        out.println("		int realSeq=getSequence();");
        out.println("			if(stderrTrace>0)");
        out
                .println("				traceActivity(\"Execute "
                        + this.getClass().getName() + " seq " + sn
                        + ", real seq \"+realSeq);");
        out.println("			if(realSeq!=" + sn + ")");
        out.println("				return;");
        out.println("		boolean commentedOut=isCommentedOut(\"" + getName()
                + "\", " + getCommentOut() + ");");
        // A commented-out activity still advances the sequence so the next activity's method can
        // match.
        out.println("		if(commentedOut) {");
        out.println("			removeExecutedActivity(realSeq);");
        out.println("			incrementSequence();");
        out.println("			return;");
        out.println("		}");
        // The parent sequence is resolved now and written as a literal into each emitted fill
        // call.
        int parentSeq = getParentActivitySequence();
        out.println("					ExecTrace execTrace=null;");
        out.println("				if(traceSession!=null)");
        out
                .println("					execTrace=(ExecTrace) traceSession.createExecRecord(ExecTrace.class);");
        // Both levels stay 0 unless trace is on, so a false flag emits setTrace(0, 0) rather than
        // leaving the call out.
        int level = 0, errLevel = 0;
        if (trace) {
            level = 3;
            errLevel = 3;
        }
        // With a condition, setTrace is emitted only in the true branch; the false branch just
        // records the evaluation with false and leaves the dispatcher untouched.
        if (condition != null && condition.trim().length() > 0) {
            out.println("			if(" + condition + ") {");
            out
                    .println("				getDispatcher().setTrace("
                            + level + ", " + level + ");");
            out.println("				if(execTrace!=null) {");
            out.println("					execTrace.fill(" + parentSeq + ", "
                    + sn + ", \"" + getName() + "\", "
                    + GenUtility.escapeExpression2String(condition) + ", "
                    + "true, " + level + ", " + errLevel + ");");
            out.println("					execTrace.toXml();");
            out.println("				}");
            out.println("			}");
            out.println("			else {");
            out.println("				if(execTrace!=null) {");
            out.println("					execTrace.fill(" + parentSeq + ", "
                    + sn + ", \"" + getName() + "\", "
                    + GenUtility.escapeExpression2String(condition) + ", "
                    + "false, " + level + ", " + errLevel + ");");
            out.println("					execTrace.toXml();");
            out.println("				}");
            out.println("			}");
        } else {
            // Without a condition the level is set unconditionally and the record gets null for
            // the condition and true for the outcome.
            out
                    .println("			getDispatcher().setTrace(" + level + ", "
                            + level + ");");
            out.println("			if(execTrace!=null) {");
            out.println("				execTrace.fill(" + parentSeq + ", " + sn
                    + ", \"" + getName() + "\", null, true, " + level + ", "
                    + errLevel + ");");
            out.println("				execTrace.toXml();");
            out.println("			}");
        }
        // Emitted after both branches, so the sequence advances whether or not the condition held.
        out.println("			incrementSequence();");
        out.println("		}");
    }
}
