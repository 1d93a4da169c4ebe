/*
 * Generates Java source for an execWhile method keyed by this activity's sequence number, followed
 * by the method of its body (scope or sequence). The generated method acts only when the engine's
 * current sequence falls between this loop's number and the body's highest number. It repeats the
 * body while replaying or while the condition holds, then stores the sequence of the following
 * activity. Trace records are emitted on entry, on each iteration and on exit, but only when a
 * trace session exists.
 */
package zenvizo.process.bpel;

import java.io.PrintWriter;

import zenvizo.process.GenUtility;

/**
   Activite while: genere la boucle et son corps (scope ou sequence).
 */
public class While extends Activity {
    /**
     * Java expression copied verbatim into the generated while test; it also goes through
     * GenUtility.escapeExpression2String for the trace records.
     */
    String  condition;

    Scope scope;
    Sequence sequence;


    public void setCondition(String val) {
	condition = val;
    }
    public String getCondition() {
	return condition;
    }

    public void setScope(Scope val) {
	scope = val;
    }
    public Scope getScope() {
	return scope;
    }
    public void setSequence(Sequence val) {
	sequence = val;
    }
    public Sequence getSequence() {
	return sequence;
    }

    public int getMinSequence() {
        return getSequenceNumber();
    }

    /**
     * The body's highest number closes the range of sequences the generated method accepts, so a
     * run resumed on an activity inside the body enters this loop again. Uses the sequence when
     * set, otherwise the scope.
     */
    public int getMaxSequence() {
	if (sequence != null)
	    return sequence.getMaxSequence();
	else {
            return scope.getMaxSequence();
        }
    }

    /**
     * Reparents the body to this loop so the body's parent chain passes through the While.
     */
    @Override
    public void setParent(NamedDescription p) {
        super.setParent(p);

	if(sequence!=null)
	    sequence.setParent(this);
	else if(scope!=null)
	    scope.setParent(this);
    }

    public void generate(PrintWriter out, Process process) throws Exception {
	int sn = getSequenceNumber();

	out.println();
	out.println("\t// While "+getName());
	out.println("\tvoid execWhile"+sn+"() throws Exception {");

	out.println("\t\tint realSeq=getSequence();");
	out.println("\t\tif(stderrTrace>0)");
	out.println("\t\t\ttraceActivity(\"Execute "+this.getClass().getName()+" seq "+sn+", real seq \"+realSeq);");

	// Default is one past the body, replaced by the sibling that follows in the parent, which must
	// be a Sequence. Example: loop 5, body ending at 9, no sibling gives 10.
	int nextSeq= getMaxSequence()+1;
	Activity next = ((Sequence) parent).getNextActivity();
	if(next!=null)
	    nextSeq = next.getSequenceNumber();

	// Any sequence outside the loop and its body means another activity is running.
	out.println("\t\tif(realSeq<"+getMinSequence()+" || realSeq>"+getMaxSequence()+")");
	out.println("\t\t\treturn;");

	// Commented validation
	out.println("\t\tboolean commentedOut=isCommentedOut(\"" + getName() + "\", " + getCommentOut() + ");");
	out.println("\t\tif(commentedOut) {");
        out.println("\t\t\tremoveExecutedActivity(realSeq);");
	// A commented-out loop skips its whole body by jumping to the next activity.
	out.println("\t\t\tforceSequence("+nextSeq+");");
	out.println("\t\t\treturn;");
	out.println("\t\t}");

	int parentSeq = getParentActivitySequence();
	out.println("\t\tExecEnterWhile execEnter=null;");
	out.println("\t\tif(traceSession!=null) {");
	out.println("\t\t\texecEnter=(ExecEnterWhile) traceSession.createExecRecord(ExecEnterWhile.class);");
	out.println("\t\t\texecEnter.fill("+parentSeq+", "+sn+", "+getMaxSequence()+", \""+getName()+"\", "+GenUtility.escapeExpression2String(condition)+");");
	out.println("\t\t\texecEnter.toXml();");
	out.println("\t\t}");

	// During replay the body is entered whatever the condition, so recorded steps are run again.
	out.println("\t\twhile(stackElement.getReplay() || "+getCondition()+") {");
	out.println("\t\tif(execEnter!=null) {");
	out.println("\t\t\tExecLoop exec=(ExecLoop) traceSession.createExecRecord(ExecLoop.class);");
	out.println("\t\t\texec.fill(execEnter);");
	out.println("\t\t\texec.toXml();");
	out.println("\t\t}");

	// When the sequence still equals the loop's own number, it is moved past it so the body starts
	// on its first inner activity.
	out.println("\t\t\ttruncateStack("+sn+");");
	out.println("\t\t\tif(getSequence()=="+sn+")");
	out.println("\t\t\t\tincrementSequence();");
	if(scope!=null)
	    out.println("\t\t\texecScope"+scope.getSequenceNumber()+"();");
	else
	    out.println("\t\t\texecSequence"+sequence.getSequenceNumber()+"();");
	// Resets the sequence to the loop before the next test, so each iteration runs the body from
	// its start.
	out.println("\t\t\tforceSequence("+sn+");");
	out.println("\t\t\tupdateReplay(-1);" );
	out.println("\t\t}");

	out.println("\t\ttruncateStack("+sn+");");
	// Assigner le sequenceur suivant au sequenceur stocke
	out.println("\t\tforceLocalSequence("+sn+", "+nextSeq+");");
	out.println("\t\tif(traceSession!=null) {");
	out.println("\t\t\tExecExitWhile exec=(ExecExitWhile) traceSession.createExecRecord(ExecExitWhile.class);");
	out.println("\t\t\texec.setContextSequence("+sn+");");
	// Builds an entry record here when none was made on entry, so the exit record always has one
	// to copy.
	out.println("\t\t\tif(execEnter==null) {");
	out.println("\t\t\t\texecEnter=(ExecEnterWhile) traceSession.createExecRecord(ExecEnterWhile.class);");
	out.println("\t\t\t\texecEnter.fill("+parentSeq+", "+sn+", "+getMaxSequence()+", \""+getName()+"\", "+GenUtility.escapeExpression2String(condition)+");");
	out.println("\t\t\t}");
	out.println("\t\t\texec.fill(execEnter);");
	out.println("\t\t\texec.toXml();");
	out.println("\t\t}");

	out.println("\t\tif(stderrTrace>0)");
	out.println("\t\t\ttraceActivity(\"End "+this.getClass().getName()+" seq "+sn+", next seq "+nextSeq+"\");");

	out.println("\t}");

	// The body's method is written after the loop's method.
	if(scope!=null) {
	    if(process.getTrace()>0)
	        System.err.println("Generating "+scope.getSequenceNumber()+"\t"+scope.getClass().getName().substring(scope.getClass().getName().lastIndexOf(".")+1)+"\t: "+scope.getName());
	    scope.generate(out,process);
	}
	else {
	    if(process.getTrace()>0)
	        System.err.println("Generating "+sequence.getSequenceNumber()+"\t"+sequence.getClass().getName().substring(sequence.getClass().getName().lastIndexOf(".")+1)+"\t: "+sequence.getName());
	    sequence.generate(out,process);
	}
    }
}
