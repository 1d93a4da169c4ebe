/*
 * Models a conditional block that holds a scope or a sequence and writes Java source for a method
 * named execIf plus its sequence number. setParent links the inner block back to this activity,
 * and generate relies on that parent chain to find the next sibling. The sequence range from
 * getMinSequence to getMaxSequence decides at run time whether the generated method acts at all.
 * After its own method, generate writes the inner block's method.
 */
package zenvizo.process.bpel;

import java.io.PrintWriter;

import zenvizo.process.GenUtility;

/**
 * Represents a conditional block (<code>&lt;if&gt;</code>).
 */
public class If extends Activity {

	String condition;
	Scope scope;
	Sequence sequence;

	/**
	 * Stores the condition as string expression. 
	 * @param val The conditional expression.
	 */
	public void setCondition(String val) {
		condition=val;
	}

	/**
	 * Returns the condition string expression.
	 * @return The conditional expression.
	 */
	public String getCondition() {
		return condition;
	}

	/**
	 * Stores the <code>Scope</code> inner block. It must be mutually
	 * exclusive with <code>setSequence</code>.
	 * @param val The inner block.
	 * @see Scope
	 */
	public void setScope(Scope val) {
		scope=val;
	}

	/**
	 * Returns the <code>Scope</code> inner block.
	 * @return The inner block.
	 */
	public Scope getScope() {
		return scope;
	}

	/**
	 * Stores the <code>Sequence</code> inner block. It must be mutually
	 * exclusive with <code>setScope</code>.
	 * @param val The inner block.
	 * @see Sequence
	 */
	public void setSequence(Sequence val) {
		sequence=val;
	}

	/**
	 * Returns the <code>Sequence</code> inner block.
	 * @return The inner block.
	 */
	public Sequence getSequence() {
		return sequence;
	}

	public int getMinSequence() {
		return getSequenceNumber();
	}

	/**
	 * The inner block's last sequence number is taken from the sequence when both are set,
	 * otherwise from the scope; it is -1 when neither is set.
	 */
	public int getMaxSequence() {
		if (sequence!=null)
			return sequence.getMaxSequence();
		else if (scope!=null)
			return scope.getMaxSequence();
		else
			return -1;
	}

	/**
	 * Only one inner block is re-parented: the sequence if present, else the scope.
	 */
	public void setParent(NamedDescription p) {
		super.setParent(p);
		if (sequence!=null)
			sequence.setParent(this);
		else if (scope!=null)
			scope.setParent(this);
	}

	public void generate(PrintWriter out, Process process) throws Exception {
		int sn=getSequenceNumber();

		out.println();
		out.println("\t// If "+getName());
		out.println("\tvoid execIf"+sn+"() throws Exception {");
		out.println("\t\tint realSeq=getSequence();");
		out.println("\t\tif(stderrTrace>0)");
		out.println("\t\t\ttraceActivity(\"Execute "+getClass().getName()+" seq "+sn+", real seq \"+realSeq+\" replay \"+stackElement.getReplay());");

		// nextSeq starts one past the block's last number, e.g. a block spanning 5..9 gives 10,
		// but a following sibling's own number replaces it; the cast means the parent must be a
		// Sequence.
		int nextSeq=getMaxSequence()+1;
		Activity next=((Sequence)parent).getNextActivity();
		if (next!=null)
			nextSeq=next.getSequenceNumber();

		// The generated method does nothing unless the runtime sequence lies inside this block's
		// range.
		out.println("\t\tif(realSeq<"+getMinSequence()+" || realSeq>"+getMaxSequence()+")");
		out.println("\t\t\treturn;");

		out.println("\t\tboolean commentedOut=isCommentedOut(\""+getName()+"\", "+getCommentOut()+");");
		out.println("\t\tif(commentedOut) {");
		out.println("\t\t\tremoveExecutedActivity(realSeq);");
		out.println("\t\t\tforceSequence("+nextSeq+");");
		out.println("\t\t\treturn;");
		out.println("\t\t}");

		int parentSeq=getParentActivitySequence();
		out.println("\t\tExecEnterIf execEnter=null;");
		out.println("\t\tif(traceSession!=null) {");
		out.println("\t\t\texecEnter=(ExecEnterIf) traceSession.createExecRecord(ExecEnterIf.class);");
		// The condition is written twice, once escaped as a string for the trace record and once
		// as code evaluated there, so it must be a valid Java boolean expression in the generated
		// class.
		out.println("\t\t\texecEnter.fill("+parentSeq+", "+sn+", "+getMaxSequence()+", \""+getName()+"\", "+GenUtility.escapeExpression2String(condition)+",(boolean) ("+condition+"));");
		out.println("\t\t\texecEnter.toXml();");
		out.println("\t\t}");
		// During a replay the branch is entered without testing the condition while the runtime
		// sequence is still inside the block, so a resumed run goes back into the body it was
		// executing.
		out.println("\t\tif((stackElement.getReplay() && getSequence()<="+getMaxSequence()+") || "+getCondition()+") {");
		out.println("\t\t\tincrementSequence();");
		if (scope!=null)
			out.println("\t\t\texecScope"+scope.getSequenceNumber()+"();");
		else
			out.println("\t\t\texecSequence"+sequence.getSequenceNumber()+"();");
		out.println("\t\t}");

		// Whether or not the body ran, the stack is cut back to this block and the sequence is
		// moved on to nextSeq.
		out.println("\t\ttruncateStack("+sn+");");
		out.println("\t\tforceLocalSequence("+sn+", "+nextSeq+");");
		out.println("\t\tif(traceSession!=null) {");
		out.println("\t\t\tExecExitIf exec=(ExecExitIf) traceSession.createExecRecord(ExecExitIf.class);");
		out.println("\t\t\texec.setContextSequence("+sn+");");
		// The exit record is filled from an enter record, so one is built here when tracing was
		// off on entry.
		out.println("\t\t\tif(execEnter==null) {");
		out.println("\t\t\t\texecEnter=(ExecEnterIf) traceSession.createExecRecord(ExecEnterIf.class);");
		out.println("\t\t\t\texecEnter.fill("+parentSeq+", "+sn+", "+getMaxSequence()+", \""+getName()+"\", "+GenUtility.escapeExpression2String(condition)+",(boolean) ("+condition+"));");
		out.println("\t\t\t}");
		out.println("\t\t\texec.fill(execEnter);");
		out.println("\t\t\texec.toXml();");
		out.println("\t\t}");
		out.println("\t\tif(stderrTrace>0)");
		out.println("\t\t\ttraceActivity(\"End "+getClass().getName()+" seq "+sn+", next seq "+nextSeq+"\");");
		out.println("\t}");

		// One of scope or sequence must be set, because the else branch uses sequence directly.
		if (scope!=null) {
			if (process.getTrace()>0)
				System.err.println("Generating "+scope.getSequenceNumber()+"\t"+scope.getClass().getName().substring(scope.getClass().getName().lastIndexOf(".")+1)+"\t: "+scope.getName());
			scope.generate(out, process);
		}
		else {
			if (process.getTrace()>0)
				System.err.println("Generating "+sequence.getSequenceNumber()+"\t"+sequence.getClass().getName().substring(sequence.getClass().getName().lastIndexOf(".")+1)+"\t: "+sequence.getName());
			sequence.generate(out, process);
		}
	}

}
