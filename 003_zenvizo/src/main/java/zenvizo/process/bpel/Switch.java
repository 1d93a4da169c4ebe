/*
 * Generates Java source for a BPEL switch: one execSwitchN method that picks the first case branch
 * whose condition holds, or else the otherwise branch, followed by the methods of every branch
 * body. The switch owns the sequence-number range from its own number up to the highest number in
 * any branch. The generated method runs only when the process's current sequence falls in that
 * range, which lets a replay re-enter the branch taken before instead of testing the conditions
 * again. setParent needs the case branches to be set already, since it links each branch back to
 * this switch.
 */
package zenvizo.process.bpel;

import java.io.PrintWriter;

import zenvizo.process.GenUtility;

/**
 * The Switch class defines all the the switch specific informations
 * implementing the switch interface.<br>
 */
public class Switch extends Activity {
	CaseBranch caseBranch[];
	Otherwise otherwise;

	public transient int minSequence;
	public transient int maxSequence;

	public void setCaseBranch(CaseBranch caseBranch[]) {
		this.caseBranch = caseBranch;
	}

	public CaseBranch[] getCaseBranch() {
		return caseBranch;
	}

	public void setOtherwise(Otherwise otherwise) {
		this.otherwise = otherwise;
	}

	public Otherwise getOtherwise() {
		return otherwise;
	}

	/**
	 * The lower bound of the range is the switch's own number, as its branches are numbered after
	 * it.
	 */
	public int getMinSequence() {
		return getSequenceNumber();
	}

	/**
	 * @return the highest sequence number of the branches' sequences and scopes
	 */
	public int getMaxSequence() {
		// Requires caseBranch to be set, while otherwise is optional. max starts at 0, so a switch
		// whose branches hold no sequence or scope yields 0. Example: case bodies reaching 14 and
		// 17 and an otherwise scope reaching 20 give 20, so a switch numbered 10 covers 10 to 20.
		int max=0;
		for (int i=0; i<caseBranch.length; i++) {
			Sequence seq=caseBranch[i].getSequence();
			if (seq != null) {
				int m=seq.getMaxSequence();
				if(m>max)
					max=m;
			}
			Scope scope=caseBranch[i].getScope();
			if (scope != null) {
				int m=scope.getMaxSequence();
				if(m>max)
					max=m;
			}
		}
		if (otherwise != null) {
			Sequence seq=otherwise.getSequence();
			if (seq != null) {
				int m=seq.getMaxSequence();
				if(m>max)
					max=m;
			}
			Scope scope=otherwise.getScope();
			if (scope != null) {
				int m=scope.getMaxSequence();
				if(m>max)
					max=m;
			}
		}
		return max;
	}

	@Override
	public void setParent(NamedDescription parent) {
		// The switch's own parent is set first, then each branch gets this switch as its parent.
		super.setParent(parent);
		for (int i=0; i<caseBranch.length; i++) 
			caseBranch[i].setParent(this);
		if (otherwise != null) 
			otherwise.setParent(this);
	}

	/**
	 * Outputs to the method code the informations needed to
	 * evaluate the switch branch and to execute the activitys contained
	 * in the body of the branch itself. the introductive part of the
	 * method code is common for all the activity types. A comment
	 * describing the method is written to the parameter stream and then
	 * the switch body code is written.
	 * @param out
	 *            PrintWriter output stream for the process class
	 */
	public void generate(PrintWriter out, Process process) throws Exception {
		// Generate the execution method header
		int sn=getSequenceNumber();
		out.println();
		out.println("\t// "+getName());
		out.println("\tvoid execSwitch"+sn+"() throws Exception {");
		out.println("\t\tint realSeq=getSequence();");
		out.println("\t\tif(stderrTrace>0)");
		out.println("\t\t\ttraceActivity(\"Execute "+getClass().getName()+" seq "+sn+", real seq \"+realSeq);");
		// The sequence to resume at after the switch: the parent's next activity if there is one,
		// else one past the last branch number (21 in the example above). The parent must be a
		// Sequence, as it is cast.
		int nextSeq=getMaxSequence()+1;
		Activity next=((Sequence)parent).getNextActivity();
		if(next!=null)
			nextSeq=next.getSequenceNumber();
		// The generated method returns at once when the current sequence is outside this switch's
		// range, so calling it out of turn does nothing.
		out.println("\t\tif(realSeq<"+getMinSequence()+" || realSeq>"+getMaxSequence()+")");
		out.println("\t\t\treturn;");
		out.println("\t\tboolean commentedOut=isCommentedOut(\""+getName()+"\", "+getCommentOut()+");");
		// When commented out, the generated code skips the whole switch by jumping to nextSeq.
		out.println("\t\tif(commentedOut) {");
		out.println("\t\t\tremoveExecutedActivity(realSeq);");
		out.println("\t\t\tforceSequence("+nextSeq+");");
		out.println("\t\t\treturn;");
		out.println("\t\t}");
		// Update the replay stack
		out.println("\t\tif(stackElement.getReplay() && getSequence()=="+sn+") {");
		out.println("\t\t\tupdateStack(null);");
		out.println("\t\t}");
		
		CaseBranch cb[]=getCaseBranch();
		int parentSeq=getParentActivitySequence();
		out.println("\t\tExecEnterSwitch execEnter=null;");
		out.println("\t\tif(traceSession!=null)");
		out.println("\t\t\texecEnter=(ExecEnterSwitch) traceSession.createExecRecord(ExecEnterSwitch.class);");

		for (int i=0; i<cb.length; i++) {
			if (i==0)
				out.print("\t\t");
			else
				out.print("\t\telse ");
			// During replay a branch is taken when the current sequence lies within its own range,
			// without evaluating its condition. Otherwise the condition text is inserted as a raw
			// Java boolean expression, and the first true one wins because the chain is if / else
			// if.
			out
					.println("if((stackElement.getReplay() && getSequence() >= "
							+ cb[i].getMinSequence() + " && getSequence() <= "
							+ cb[i].getMaxSequence() + ") || "
							+ cb[i].getCondition() + ") {");
			out.println("\t\t\tif(stderrTrace>0)");
			out.println("\t\t\t\ttraceActivity(\"Switch branch "+i+" ("+GenUtility.escapeStringConstant(cb[i].getName())+") is executed\");");
			out.println("\t\t\tif(execEnter!=null) {");
			// The trace record lists, for each case branch, its scope number or else its sequence
			// number; the otherwise body is not listed.
			out.print("\t\t\t\tint [] branchSeq={");
			for(int j=0; j<cb.length; j++) {
				if(j>0)
					out.print(", ");
				if(cb[j].getScope()!=null)
					out.print(cb[j].getScope().getSequenceNumber());
				else if(cb[j].getSequence() != null)
					out.print(cb[j].getSequence().getSequenceNumber());
			}
			out.println("};");
			out.println("\t\t\t\texecEnter.fill("+parentSeq+", "+sn+", "+getMaxSequence()+", \""+GenUtility.escapeStringConstant(getName())+"\", "+GenUtility.escapeExpression2String(cb[i].getCondition())+",branchSeq);");
			out.println("\t\t\t\texecEnter.toXml();");
			out.println("\t\t\t}");
			if (cb[i].getSequence() != null) {
				Sequence seq=cb[i].getSequence();
				// Only a sequence body keeps the replayed position: forceSequence is skipped
				// during replay so execution resumes inside the branch, while a scope body is
				// always forced to its start.
				out
						.println("\t\t\tif(stackElement.getReplay()==false)");
				out.println("\t\t\tforceSequence("+seq.getSequenceNumber()+");");
				out.println("\t\t\texecSequence"+seq.getSequenceNumber()+"();");
				// After the body returns, the stack is cut back to this switch and the local
				// sequence is moved to nextSeq, so the parent continues after the switch.
				out.println("\t\t\ttruncateStack("+sn+");");
				out.println("\t\t\tforceLocalSequence("+sn+", "+nextSeq+");");
			} else if (cb[i].getScope() != null) {
				Scope scope=cb[i].getScope();
				out.println("\t\t\tforceSequence("+scope.getSequenceNumber()+");");
				out.println("\t\t\texecScope"+scope.getSequenceNumber()+"();");
				out.println("\t\t\ttruncateStack("+sn+");");
				out.println("\t\t\tforceLocalSequence("+sn+", "+nextSeq+");");
			}
			out.println("\t\t}");
		}
		Otherwise oth=getOtherwise();
		if (oth != null) {
			out.println("\t\telse {");
			out.println("\t\t\tif(stderrTrace>0)");
			out.println("\t\t\t\ttraceActivity(\"Switch otherwise is executed\");");
			out.println("\t\t\tif(execEnter!=null) {");
			out.print("\t\t\t\tint [] branchSeq={");
			for(int j=0; j<cb.length; j++) {
				if(j>0)
					out.print(", ");
				if(cb[j].getScope()!=null)
					out.print(cb[j].getScope().getSequenceNumber());
				else if(cb[j].getSequence() != null)
					out.print(cb[j].getSequence().getSequenceNumber());
			}
			out.println("};");
			// null takes the place of the condition, since the otherwise branch has none.
			out.println("\t\t\t\texecEnter.fill("+parentSeq+", "+sn+", "+getMaxSequence()+", \""+GenUtility.escapeStringConstant(getName())+"\", null, branchSeq);");
			out.println("\t\t\t\texecEnter.toXml();");
			out.println("\t\t\t}");
			if (oth.getSequence() != null) {
				Sequence seq=oth.getSequence();
				out.println("\t\t\tforceSequence("+seq.getSequenceNumber()+");");
				out.println("\t\t\texecSequence"+seq.getSequenceNumber()+"();");
				out.println("\t\t\ttruncateStack("+sn+");");
				out.println("\t\t\tforceLocalSequence("+sn+", "+nextSeq+");");
			} else if (oth.getScope() != null) {
				Scope scope=oth.getScope();
				out.println("\t\t\tforceSequence("+scope.getSequenceNumber()+");");
				out.println("\t\t\texecScope"+scope.getSequenceNumber()+"();");
				out.println("\t\t\ttruncateStack("+sn+");");
				out.println("\t\t\tforceLocalSequence("+sn+", "+nextSeq+");");
			}
			out.println("\t\t}");
		} else {
			out.println("\t\telse {");
			out.println("\t\t\tif(stderrTrace>0)");
			out.println("\t\t\t\ttraceActivity(\"Switch otherwise is executed\");");
			out.println("\t\t\tif(execEnter!=null) {");
			out.print("\t\t\t\tint [] branchSeq={");
			for(int j=0; j<cb.length; j++) {
				if(j>0)
					out.print(", ");
				if(cb[j].getScope()!=null)
					out.print(cb[j].getScope().getSequenceNumber());
				else if(cb[j].getSequence() != null)
					out.print(cb[j].getSequence().getSequenceNumber());
			}
			out.println("};");
			out.println("\t\t\t\texecEnter.fill("+parentSeq+", "+sn+", "+getMaxSequence()+", \""+GenUtility.escapeStringConstant(getName())+"\", null, branchSeq);");
			out.println("\t\t\t\texecEnter.toXml();");
			out.println("\t\t\t}");
			out.println("\t\t\tforceSequence("+nextSeq+");");
			out.println("\t\t}");
		}
		// The exit record is filled from the enter record, which stays null when no trace session
		// exists.
		out.println("\t\tif(traceSession!=null) {");
		out.println("\t\t\tExecExitSwitch exec=(ExecExitSwitch) traceSession.createExecRecord(ExecExitSwitch.class);");
		out.println("\t\t\texec.setContextSequence("+sn+");");
		out.println("\t\t\texec.fill(execEnter);");
		out.println("\t\t\texec.toXml();");
		out.println("\t\t}");
		out.println("\t}");
		// The branch bodies are generated after the switch method closes, so each execSequenceN or
		// execScopeN called above is emitted into the same class. The trace line shows the simple
		// class name, the text after the last dot.
		for (int i=0; i<cb.length; i++) {
			if(cb[i].getSequence() != null) {
				Sequence seq=cb[i].getSequence();
				if(process.getTrace()>0) {
					System.err.println("Generating "+seq.getSequenceNumber()+"\t"+seq.getClass().getName().substring(seq.getClass().getName().lastIndexOf(".")+1)+"\t: "+seq.getName());
				}
				seq.generate(out, process);
			}
			else if(cb[i].getScope() != null) {
				Scope scope=cb[i].getScope();
				if(process.getTrace()>0)	{
					System.err.println("Generating "+scope.getSequenceNumber()+"\t"+scope.getClass().getName().substring(scope.getClass().getName().lastIndexOf(".")+1)+"\t: "+scope.getName());
				}
				scope.generate(out, process);
			}
		}
		if(oth!=null) {
			if(oth.getSequence()!=null) {
				Sequence seq=oth.getSequence();
				if(process.getTrace()>0) {
					System.err.println("Generating "+seq.getSequenceNumber()+"\t"+seq.getClass().getName().substring(seq.getClass().getName().lastIndexOf(".")+1)+"\t: "+seq.getName());
				}
				seq.generate(out, process);
			}
			else if(oth.getScope() != null) {
				Scope scope=oth.getScope();
				if(process.getTrace()>0)	{
					System.err.println("Generating "+scope.getSequenceNumber()+"\t"+scope.getClass().getName().substring(scope.getClass().getName().lastIndexOf(".")+1)+"\t: "+scope.getName());
				}
				scope.generate(out, process);
			}
		}
	}
}
