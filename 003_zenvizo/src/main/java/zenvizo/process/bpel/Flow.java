/*
 * Models a flow of parallel branches, each a `Scope` or `Sequence`, and writes Java code for it.
 * `generate` emits `execFlow<seq>`, which acts only while the current sequence lies between this
 * flow's number and `getMaxSequence`. On first entry it registers every branch as to-do. It then
 * runs each branch whose sequence range holds the current position, marking it completed or
 * pending, and exits with an "async" `ExitException` until all are done. Afterwards it writes each
 * branch's own method. `setParent` and `sort` pass down to every branch.
 */
package zenvizo.process.bpel;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.TreeMap;

import zenvizo.util.ClassVersion;

@ClassVersion(date="05/12/2012", reason="correction : sort : call to scope.sort instead of scope.getSequence.sort")

public class Flow extends Activity {
	Scope [] scope;
	Sequence [] sequence;

	public transient int minSequence;
	public transient int maxSequence;


	public void setScope(Scope [] val)
		{ scope=val; }

	public Scope [] getScope()
		{ return scope; }


	public void setSequence(Sequence [] val)
		{ sequence=val; }

	public Sequence [] getSequence()
		{ return sequence; }



	public void sort() {
		if(scope!=null) {
			for(int i=0; i<scope.length; i++) {
				scope[i].sort();
			}
		}

		if(sequence!=null) {
			for(int i=0; i<sequence.length; i++) {
				if(sequence[i]!=null)
					sequence[i].sort();
			}
		}
	}

	public int getMinSequence() {
		return getSequenceNumber();
	}

	/**
	 * Returns the highest end sequence over all branches, or 0 with none. Example: branches ending
	 * at 12 and 18 give 18, so the flow covers its own number through 18.
	 */
	public int getMaxSequence() {
		int max=0, m;

		if(scope!=null) {
			for(int i=0; i<scope.length; i++) {
				m=scope[i].getMaxSequence();
				if(m>max)
					max=m;
			}
		}

		if(sequence!=null) {
			for(int i=0; i<sequence.length; i++) {
				m=sequence[i].getMaxSequence();
				if(m>max)
					max=m;
			}
		}

		return max;
	}


	public void generate(PrintWriter out, Process process) throws Exception {
		int sn=getSequenceNumber();
		// Keyed by start sequence, the map orders emitted branch code ascending regardless of
		// branch type; a sequence sharing a scope's number replaces it.
		TreeMap map=new TreeMap();

		Scope [] scope=getScope();
		for(int i=0; scope!=null && i<scope.length; i++)
			map.put(new Integer(scope[i].getSequenceNumber()), scope[i]);

		Sequence [] seq=getSequence();
		for(int i=0; seq!=null && i<seq.length; i++)
			map.put(new Integer(seq[i].getSequenceNumber()), seq[i]);

		out.println();
		out.println("	// "+getName());
		out.println("	void execFlow"+sn+"() throws Exception {");

		// Defaults to just past the flow's range but takes the parent's next activity when there
		// is one; the parent must be a `Sequence`.
		int nextSeq=getMaxSequence()+1;

		Activity next=((Sequence) parent).getNextActivity();
		if(next!=null)
			nextSeq=next.getSequenceNumber();

		out.println("		int realSeq=getSequence();");
		out.println("		if(stderrTrace>0)");
		out.println("			traceActivity(\"Execute "+this.getClass().getName()+" seq "+sn+", real seq \"+realSeq);");
		out.println("		if(realSeq<"+getMinSequence()+" || realSeq>"+getMaxSequence()+")");
		out.println("			return;");
		out.println("		boolean commentedOut=isCommentedOut(\""+getName()+"\", "+getCommentOut()+");");
		out.println("		if(commentedOut) {");
		out.println("			removeExecutedActivity(realSeq);");
		// A commented-out flow jumps directly past all of its branches.
		out.println("			forceSequence("+nextSeq+");");
		out.println("			return;");
		out.println("		}");

		int parentSeq=getParentActivitySequence();

		out.println("		ExecEnterFlow execEnter=null;");
		out.println("		if(traceSession!=null) {");
		out.println("			execEnter=(ExecEnterFlow) traceSession.createExecRecord(ExecEnterFlow.class);");

		// Emits the branch numbers, scopes first then sequences, with commas only between them,
		// e.g. {5, 9, 14}.
		out.print("			int [] sbSeq={");
		boolean coma=false;
		for(int i=0; scope!=null && i<scope.length; i++) {
			if(coma==false)
				coma=true;
			else
				out.print(", ");
			out.print(scope[i].getSequenceNumber());
		}
		for(int i=0; sequence!=null && i<sequence.length; i++) {
			if(coma==false)
				coma=true;
			else
				out.print(", ");
			out.print(sequence[i].getSequenceNumber());
		}
		out.println("};");

		out.println("			execEnter.fill("+parentSeq+", "+sn+", "+getMaxSequence()+", \""+getName()+"\", sbSeq);");
		out.println("			execEnter.toXml();");
		out.println("		}");

		// Only on first entry, when the sequence equals the flow's own number, is the flow
		// registered and every branch marked `FLOW_TODO` by its start sequence; re-entries check
		// for scope timeout instead.
		out.println("		if(getSequence()=="+sn+") {");
		out.println("			incrementSequence();");
		out.println("			addFlow("+sn+","+(getMaxSequence()+1)+");");

		for(Iterator it=map.values().iterator(); it.hasNext();) {
			Activity act=(Activity) it.next();
			int min=0;

			if(act instanceof Scope)
				min=((Scope) act).getMinSequence();
			else
				min=((Sequence) act).getMinSequence();
			out.println("			setFlowState("+sn+","+min+",FLOW_TODO);");
		}
		out.println("		}");

		out.println("		else");
		out.println("			checkScopeTimeout("+getMinSequence()+","+getMaxSequence()+");");

		out.println("		int currentSeq=getSequence();");

		for(Iterator it=map.values().iterator(); it.hasNext();) {
			Activity act=(Activity) it.next();
			int min=0;
			int max=0;
			String met=null;

			if(act instanceof Scope) {
				min=((Scope) act).getMinSequence();
				max=((Scope) act).getMaxSequence();
				met="execScope";
			}
			else {
				min=((Sequence) act).getMinSequence();
				max=((Sequence) act).getMaxSequence();
				met="execSequence";
			}
			// `currentSeq` is refreshed after jumping to the next to-do branch, so later branches
			// in the map can run in the same call. A "terminate" exit propagates, while other
			// exits leave the branch pending.
			out.println("		if(currentSeq>="+min+" && currentSeq<="+max+") {");
			out.println("			try {");
			out.println("				"+met+min+"();");
			out.println("				setFlowState("+sn+","+min+",FLOW_COMPLETED);");
			out.println("			} catch (ExitException x) {");
			out.println("				if(\"terminate\".equals(x.getMessage()))");
			out.println("					throw x;");
			out.println("				setFlowState("+sn+","+min+",FLOW_PENDING);");
			out.println("			}");
			out.println("			jumpToSequence(getFlowBranchTodo("+sn+"));");
			out.println("			currentSeq=getSequence();");
			out.println("		}");
		}

		// While any branch is unfinished, the flow leaves with an "async" exit and is resumed
		// later at a sequence inside its range.
		out.println("		if(isFlowCompleted("+sn+")==false)");
		out.println("			throw new ExitException(\"async\");");

		out.println("		if(traceSession!=null) {");
		out.println("			ExecExitFlow exec=(ExecExitFlow) traceSession.createExecRecord(ExecExitFlow.class);");
		out.println("			exec.setContextSequence("+sn+");");
		out.println("			exec.fill(execEnter);");
		out.println("			exec.toXml();");
		out.println("		}");

		out.println("		forceSequence("+nextSeq+");");
		out.println("	}");

		// Branch methods follow the flow's method, in array order rather than map order.
		for(int i=0; scope!=null && i<scope.length; i++) {
			scope[i].generate(out, process);
		}
		for(int i=0; seq!=null && i<seq.length; i++) {
			seq[i].generate(out, process);
		}
	}

	/**
	 * Both the sequences and the scopes get this flow as parent.
	 */
	public void setParent(NamedDescription p) {
		super.setParent(p);

		if(sequence!=null) {
			for(int i=0; i<sequence.length; i++)
				sequence[i].setParent(this);
		}
		if(scope!=null) {
			for(int i=0; i<scope.length; i++)
				scope[i].setParent(this);
		}
	}
}
