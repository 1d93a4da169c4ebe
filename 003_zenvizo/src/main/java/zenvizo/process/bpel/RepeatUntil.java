/*
 * Generates an execRepeatUntil<n> method for a repeat-until activity whose body is either a scope
 * or a sequence, then generates the body's own method after it. The generated method claims the
 * sequence range from its own number to the body's maximum, runs the body in a do/while loop, and
 * once the condition holds forces the sequence to the following activity. Enter, per-loop and exit
 * trace records are written when a trace session exists.
 */
package zenvizo.process.bpel;

import java.io.PrintWriter;

import zenvizo.process.GenUtility;

public class RepeatUntil extends Activity {

	String condition;
	Scope scope;
	Sequence sequence;

	public void setCondition(String val) { condition=val; }
	public String getCondition() { return condition; }
	public void setScope(Scope val) { scope=val; }
	public Scope getScope() { return scope; }
	public void setSequence(Sequence val) { sequence=val; }
	public Sequence getSequence() { return sequence; }

	public int getMinSequence() { return getSequenceNumber(); }

	/**
	 * The sequence body is checked before the scope; -1 is returned when neither is set.
	 */
	public int getMaxSequence() {
		if(sequence!=null)
			return sequence.getMaxSequence();
		else if(scope!=null)
			return scope.getMaxSequence();
		return -1;
	}

	/**
	 * Re-parents the body under this loop, with the same sequence-before-scope priority used by
	 * getMaxSequence.
	 */
	public void setParent(NamedDescription p) {
		super.setParent(p);
		if(sequence!=null)
			sequence.setParent(this);
		else if(scope!=null)
			scope.setParent(this);
	}
	public void generate(PrintWriter out,Process process)
		throws Exception {
		// Generation specific code
		int sn=getSequenceNumber();
		// method execRepeatUntil
		out.println();
		out.println("	// RepeatUntil "+getName());
		out.println("	void execRepeatUntil"+sn+"() throws Exception {");
		out.println("		int realSeq=getSequence();");
		out.println("		if(stderrTrace>0)");
		out.println("			traceActivity(\"Execute "+getClass().getName()+" seq "+sn+", real seq \"+realSeq);");
		// nextSeq is the parent's next activity number, else one past the body's maximum; e.g.
		// body max 14 with no next activity gives 15. The parent must be a Sequence for the cast.
		int nextSeq=getMaxSequence()+1;
		Activity next=((Sequence) parent).getNextActivity();
		if(next!=null)
			nextSeq=next.getSequenceNumber();
		// Unlike a single activity, the guard accepts any sequence within the loop's range, so the
		// method also runs when the sequence points inside the body.
		out.println("		if(realSeq<"+getMinSequence()+" || realSeq>"+getMaxSequence()+")");
		out.println("			return;");
		out.println("		boolean commentedOut=isCommentedOut(\""+getName()+"\", "+getCommentOut()+");");
		out.println("		if(commentedOut) {");
		out.println("			removeExecutedActivity(realSeq);");
		out.println("			forceSequence("+nextSeq+");");
		out.println("			return;");
		out.println("		}");
		// Start : state machine recording
		int parentSeq=getParentActivitySequence();
		out.println("		ExecEnterRepeatUntil execEnter=null;");
		out.println("		if(traceSession!=null) {");
		out.println("			execEnter=(ExecEnterRepeatUntil) traceSession.createExecRecord(ExecEnterRepeatUntil.class);");
		out.println("			execEnter.fill("+parentSeq+", "+sn+", "+getMaxSequence()+", "
			+"\""+getName()+"\", "+GenUtility.escapeExpression2String(condition)+");");
		out.println("			execEnter.toXml();");
		out.println("		}");
		// End : state machine recording
		out.println("		do {");
		// Start : state machine recording
		out.println("		if(execEnter!=null) {");
		out.println("			ExecLoop exec=(ExecLoop) traceSession.createExecRecord(ExecLoop.class);");
		out.println("			exec.fill(execEnter);");
		out.println("			exec.toXml();");
		out.println("		}");
		// End : state machine recording
		out.println("			truncateStack("+sn+");");
		out.println("			if(getSequence()=="+sn+")");
		out.println("				incrementSequence();");
		if(scope!=null)
			out.println("			execScope"+scope.getSequenceNumber()+"();");
		else
			out.println("			execSequence"+sequence.getSequenceNumber()+"();");
		// Resetting the sequence to sn and calling updateReplay(-1) happens before the condition
		// is tested on each pass.
		out.println("			forceSequence("+sn+");");
		out.println("			updateReplay(-1);");
		// The condition is inserted verbatim as Java, negated, and is evaluated after the body, so
		// the body always runs at least once and the loop ends once the condition holds.
		out.println("		} while(!("+getCondition()+"));");
		out.println("		truncateStack("+sn+");");
		// After the loop the stack is truncated and the sequence moves to nextSeq, skipping the
		// body's range.
		out.println("		forceLocalSequence("+sn+", "+nextSeq+");");
		// Start : state machine recording
		out.println("		if(traceSession!=null) {");
		out.println("			ExecExitRepeatUntil exec=(ExecExitRepeatUntil) traceSession.createExecRecord(ExecExitRepeatUntil.class);");
		out.println("			exec.setContextSequence("+sn+");");
		// When no enter record was made at entry, the exit record builds one so it can still be
		// filled.
		out.println("			if(execEnter==null) {");
		out.println("				execEnter=(ExecEnterRepeatUntil) traceSession.createExecRecord(ExecEnterRepeatUntil.class);");
		out.println("				execEnter.fill("+parentSeq+", "+sn+", "+getMaxSequence()+", "
			+"\""+getName()+"\", "+GenUtility.escapeExpression2String(condition)+");");
		out.println("			}");
		out.println("			exec.fill(execEnter);");
		out.println("			exec.toXml();");
		out.println("		}");
		// End : state machine recording
		out.println("		if(stderrTrace>0)");
		out.println("			traceActivity(\"End "+getClass().getName()+" seq "+sn+", next seq "+nextSeq+"\");");
		out.println("	}");

		// A trace level above zero prints the body's sequence number, short class name and name to
		// stderr before it is generated.
		if(scope!=null) {
			if(process.getTrace()>0)
				System.err.println("Generating "+scope.getSequenceNumber()+"	"+scope.getClass().getName().substring(scope.getClass().getName().lastIndexOf(".")+1)+"	: "+scope.getName());
			scope.generate(out,process);
		}
		else {
			if(process.getTrace()>0)
				System.err.println("Generating "+sequence.getSequenceNumber()+"	"+sequence.getClass().getName().substring(sequence.getClass().getName().lastIndexOf(".")+1)+"	: "+sequence.getName());
			sequence.generate(out,process);
		}
	}
}
