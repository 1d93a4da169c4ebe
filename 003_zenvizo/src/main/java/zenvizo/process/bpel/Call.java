/*
 * Generates the Java source of one exec method for a call activity, which runs another block of
 * the process looked up by targetId. The target, a Scope or a Sequence, gives the range of
 * sequence numbers the generated method accepts and the name of the method it invokes. At run time
 * the generated code writes an enter trace record, moves the sequence into the target and runs it.
 * It then resets the local sequence to the activity after the call, writes an exit trace record
 * and rethrows any error.
 */
package zenvizo.process.bpel;

import java.io.PrintWriter;

import zenvizo.process.GenUtility;

public class Call extends Activity
{
	String targetId;
	public transient int minSequence;
	public transient int maxSequence;
	public String getTargetId() { return targetId; }
	public void setTargetId(String targetId) { this.targetId=targetId; }
	/**
	 * The range starts at the target's own sequence number, or is -1 when targetId matches no
	 * target.
	 */
	public int getMinSequence() { 
		Activity target=getProcess().getCallTarget(targetId);
		if(target==null)
			return -1;
		return target.getSequenceNumber();
	}
	/**
	 * The range ends at the target's own maximum, and any target that is not a Scope is cast to
	 * Sequence.
	 */
	public int getMaxSequence() {  
		Activity target=getProcess().getCallTarget(targetId);
		if(target instanceof Scope)
			return ((Scope) target).getMaxSequence();
		return ((Sequence) target).getMaxSequence();
	}
	public void generate(PrintWriter out,Process process) throws Exception
	{
		int sn=getSequenceNumber();
		Activity target=process.getCallTarget(targetId);
		if(target==null)
			throw new Exception(targetId +" : targetId not found for 'call' activity "+sn);
		out.println();
		out.println("\t// "+GenUtility.escapeStringConstant(getName()));
		out.println("\tvoid execCall"+sn+"() throws Exception {");
		out.println("\t\tint realSeq=getSequence();");
		out.println("\t\tif(stderrTrace>0)");
		out.println("\t\t\ttraceActivity(\"Execute "+getClass().getName()+" seq "+sn+", real seq \"+realSeq);"); 
		// The sequence to resume at after the call is the next sibling in the parent Sequence, or
		// else one past the target's range. For example, a target spanning 10 to 15 with no
		// sibling gives 16.
		int nextSeq=getMaxSequence()+1;
		Activity next=((Sequence) parent).getNextActivity();
		if(next!=null)
			nextSeq=next.getSequenceNumber();
		// The generated method goes on when the real sequence is the call's own or lies inside the
		// target range, so a replay inside the target re-enters it. With sn 4 and a range of 10 to
		// 15, a real sequence of 12 runs and 20 returns.
		out.println("\t\tif(realSeq!="+sn+" && (realSeq<"+getMinSequence()+" || realSeq>"+getMaxSequence()+"))");
		out.println("\t\t\treturn;");
		out.println("\t\tboolean commentedOut=isCommentedOut(\""+GenUtility.escapeStringConstant(getName())+"\", "+getCommentOut()+");");
		out.println("\t\tif(commentedOut) {");
		out.println("\t\t\tremoveExecutedActivity(realSeq);");
		out.println("\t\t\tincrementSequence();");
		out.println("\t\t\treturn;");
		out.println("\t\t}");
		out.println("\t\tif(stackElement.getReplay() && getSequence()=="+sn+") {");
		out.println("\t\t\tupdateStack(null);");
		out.println("\t\t}");
		int parentSeq=getParentActivitySequence();
		String methodName="exec";
		if(target instanceof Scope)
			methodName+="Scope";
		else
			methodName+="Sequence";
		methodName+=target.getSequenceNumber()+"()";
		out.println("\t\tExecEnterCall execEnter=null;");
		out.println("\t\tif(traceSession!=null) {");
		out.println("\t\t\texecEnter=(ExecEnterCall) traceSession.createExecRecord(ExecEnterCall.class);");
		out.println("\t\t\texecEnter.fill("+parentSeq+", "+sn+","+getMinSequence()+", "+getMaxSequence()+", \""+GenUtility.escapeStringConstant(getName())+"\", \""+methodName+"\", \""+GenUtility.escapeStringConstant(target.getName())+"\");");
		out.println("\t\t\texecEnter.toXml();");
		out.println("\t\t}");
		out.println("\t\tException callError=null;");
		out.println("\t\tif(stackElement.getReplay()==false)");
		// Only a fresh run jumps to the target's first number; during a replay the current
		// position is kept.
		out.println("\t\t\tforceSequence("+target.getSequenceNumber()+");");
		out.println("\t\ttry {");
		out.println("\t\t\t"+methodName+";");
		// The error is held, not thrown, so the stack truncation, sequence reset and exit record
		// below still happen first.
		out.println("\t\t} catch (Exception th) {");
		out.println("\t\t\tcallError=th;");
		out.println("\t\t}");
		out.println("\t\ttruncateStack("+sn+");");
		out.println("\t\tforceLocalSequence("+sn+", "+nextSeq+");");
		out.println("\t\tif(traceSession!=null) {");
		out.println("\t\t\tExecExitCall exec=(ExecExitCall) traceSession.createExecRecord(ExecExitCall.class);");
		out.println("\t\t\texec.setContextSequence("+sn+");");
		// If tracing was off at entry, an enter record is built here so the exit record always has
		// one to pair with.
		out.println("\t\t\tif(execEnter==null) {");
		out.println("\t\t\t\texecEnter=(ExecEnterCall) traceSession.createExecRecord(ExecEnterCall.class);");
		out.println("\t\t\t\texecEnter.fill("+parentSeq+", "+sn+","+getMinSequence()+", "+getMaxSequence()+", \""+GenUtility.escapeStringConstant(getName())+"\", \""+methodName+"\", \""+GenUtility.escapeStringConstant(target.getName())+"\");");
		out.println("\t\t\t}");
		out.println("\t\t\texec.fill(execEnter, callError);");
		out.println("\t\t\texec.toXml();");
		out.println("\t\t}");
		out.println("\t\tif(callError!=null)");
		out.println("\t\t\tthrow callError;");
		out.println("\t}");
	}
}
