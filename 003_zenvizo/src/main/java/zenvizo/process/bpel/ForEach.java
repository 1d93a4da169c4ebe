package zenvizo.process.bpel;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import zenvizo.process.GenUtility;
import zenvizo.util.ClassVersion;

/**
 * Represents a 'forEach' directive (&lt;forEach&gt;).
 */
@ClassVersion( 
		date={"25/03/2008","15/10/2010"}, 
		reason={"An extra double quote was added at the end of the condition when the trace was enabled which generated a compilation error.",
				"Set the keep flag to false for the collection and counter variables."}
)
public class ForEach extends Activity {

	/**
	 * The value for <code>valueType</code> that indicates the variable collection is taken from a series of messages. 
	 */
	public static final int MESSAGE_COLLECTION=1;
	/**
	 * The value for <code>valueType</code> that indicates the variable collection is taken from a variable. 
	 */
	public static final int VARIABLE_COLLECTION=2;
	/**
	 * The value for <code>valueType</code> that indicates the variable collection is defined as a range. 
	 */
	public static final int RANGE=4;

	String counterName;
	String counterValue;
	int valueType;
	String completionCondition;

	Scope scope;
	Sequence sequence;

	/**
	 * Stores the variable name of the iteration counter.
	 * @param val The variable name.
	 */
	public void setCounterName(String val) {
		counterName=val;
	}

	/**
	 * Returns the variable name of the iteration counter.
	 * @return The variable name.
	 */
	public String getCounterName() {
		return counterName;
	}

	/**
	 * Stores the variable name of the collection container (message/variable).
	 * @param val The variable name.
	 */
	public void setCounterValue(String val) {
		counterValue=val;
	}

	/**
	 * Returns the variable name of the collection container (message/variable).
	 * @return The variable name.
	 */
	public String getCounterValue() {
		return counterValue;
	}

	/**
	 * Stores the completion condition of the directive.
	 * @param val The completion condition as an expression.
	 */
	public void setCompletionCondition(String val) {
		completionCondition=val;
	}

	/**
	 * Returns the completion condition of the directive.
	 * @return The completion condition.
	 */
	public String getCompletionCondition() {
		return completionCondition;
	}

	/**
	 * Defines if the collection is a message, a variable or a range.
	 * @param val One of the values predefined by <code>MESSAGE_COLLECTION</code>,
	 * <code>VARIABLE_COLLECTION</code> or <code>RANGE</code>.
	 */
	public void setValueType(int val) {
		valueType=val;
	}

	/**
	 * Indicates the type of the collection.
	 * @return One of the values predefined by <code>MESSAGE_COLLECTION</code>,
	 * <code>VARIABLE_COLLECTION</code> or <code>RANGE</code>.
	 */
	public int getValueType() {
		return valueType;
	}

	/**
	 * Stores the scope block.
	 * @param val The block.
	 */
	public void setScope(Scope val) {
		scope=val;
	}

	/**
	 * Returns the scope block.
	 * @return The block.
	 */
	public Scope getScope() {
		return scope;
	}

	/**
	 * Stores the sequence block.
	 * @param val The block.
	 */
	public void setSequence(Sequence val) {
		sequence=val;
	}

	/**
	 * Returns the sequence block.
	 * @return The block.
	 */
	public Sequence getSequence() {
		return sequence;
	}

	public int getMinSequence() {
		return getSequenceNumber();
	}

	public int getMaxSequence() {
		if (sequence!=null)
			return sequence.getMaxSequence();
		else if (scope!=null)
			return scope.getMaxSequence();
		else
			return -1;
	}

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
		out.println("\t// ForEach "+getName());
		out.println("\tvoid execForEach"+sn+"() throws Exception {");
		out.println("\t\tint realSeq=getSequence();");
		out.println("\t\tif(stderrTrace>0)");
		out.println("\t\t\ttraceActivity(\"Execute "+getClass().getName()+" seq "+sn+", real seq \"+realSeq);");

		// The next sequence defaults to one past this block's last inner activity, and is replaced
		// by the following sibling's number when there is one. The parent is always cast to
		// Sequence, so a ForEach placed under any other parent fails here with a
		// ClassCastException.
		int nextSeq=getMaxSequence()+1;
		Activity next=((Sequence)parent).getNextActivity();
		if (next!=null)
			nextSeq=next.getSequenceNumber();

		// The generated method returns at once unless the current sequence falls inside this
		// block's range, from its own number through the last inner one.
		out.println("\t\tif(realSeq<"+getMinSequence()+" || realSeq>"+getMaxSequence()+")");
		out.println("\t\t\treturn;");

		out.println("\t\tboolean commentedOut=isCommentedOut(\""+getName()+"\", "+getCommentOut()+");");
		out.println("\t\tif(commentedOut) {");
		out.println("\t\t\tremoveExecutedActivity(realSeq);");
		out.println("\t\t\tforceSequence("+nextSeq+");");
		out.println("\t\t\treturn;");
		out.println("\t\t}");

		// A replay that started before this block ends here (as in Wait): the loop starts afresh.
		out.println("\t\tupdateReplay("+sn+");");
		String collectionName=null;
		// The collection is built and its iterator reset only on a fresh run. During replay the
		// saved iterator position is kept, so the loop resumes where it stopped.
		out.println("\t\tif(stackElement.getReplay()==false) {");
		// Create a temporary message out of range
		if (getValueType()==RANGE) {
			// A range has no message or variable behind it, so its values are stored in a
			// temporary variable named after this block's sequence number. For example, block 12
			// uses "range_12".
			collectionName="range_"+getSequenceNumber();
			out.println("\t\t\t"+rangeToArray(counterValue, collectionName)+";");
			out.println("\t\t\tNormalizedMessage nm_"+collectionName+"=context.getVariable(\""+collectionName+"\");");
			out.println("\t\t\tif(nm_"+collectionName+"==null) {");
			out.println("\t\t\t\tnm_"+collectionName+"= new NormalizedMessage();");
			out.println("\t\t\t\tnm_"+collectionName+".setName(\""+collectionName+"\");");
			// The temporary range variable is not kept.
			out.println("\t\t\t\tnm_"+collectionName+".setKeep(false);");
			out.println("\t\t\t\tcontext.addVariable(nm_"+collectionName+");");
			out.println("\t\t\t}");
			out.println("\t\t\tnm_"+collectionName+".setContent("+collectionName+");");
		}
		else
			collectionName=getCounterValue();
		out.println("\t\t\tcontext.removeIterator(\""+collectionName+"\");");
		out.println("\t\t}");

		// Inicialize collection container
		out.print("\t\tNormalizedMessage collection=context.");
		// Any value type other than the three constants emits no call, which leaves the generated
		// statement "context." unfinished and the output does not compile.
		switch(getValueType()) {
			case MESSAGE_COLLECTION:
				out.println("getMessage(\""+collectionName+"\");");
				break;
			case VARIABLE_COLLECTION:
			case RANGE:
				out.println("getVariable(\""+collectionName+"\");");
				break;
		}

		int parentSeq=getParentActivitySequence();
		out.println("\t\tExecEnterForEach execEnter=null;");
		out.println("\t\tif(traceSession!=null) {");
		out.println("\t\t\texecEnter=(ExecEnterForEach) traceSession.createExecRecord(ExecEnterForEach.class);");
		out.println("\t\t\texecEnter.fill("+parentSeq+", "+sn+", "+getMaxSequence()+", \""+getName()+"\", "+GenUtility.escapeExpression2String(completionCondition)+", \""+collectionName+"\");");
		out.println("\t\t\texecEnter.toXml();");
		out.println("\t\t}");
		out.println("\t\tObject next=null;");
		// On replay the loop is entered without fetching a new element, so the iteration that was
		// interrupted is repeated with the counter it already holds.
		out.println("\t\twhile(stackElement.getReplay() || (next=context.getNext(\""+collectionName+"\",collection))!=null) {");
		out.println("\t\tif(execEnter!=null) {");
		out.println("\t\t\tExecLoop exec=(ExecLoop) traceSession.createExecRecord(ExecLoop.class);");
		out.println("\t\t\texec.fill(execEnter,next);");
		out.println("\t\t\texec.toXml();");
		out.println("\t\t}");
		// The stack is cut back to this block before each pass, so frames left by the previous
		// iteration do not remain.
		out.println("\t\t\ttruncateStack("+sn+");");
		out.println("\t\t\tNormalizedMessage counter=context.getVariable(\""+counterName+"\");");
		out.println("\t\t\tif(counter==null) {");
		out.println("\t\t\t\tcounter=new NormalizedMessage();");
		out.println("\t\t\t\tcounter.setName(\""+counterName+"\");");
		out.println("\t\t\t\tcontext.addVariable(counter);");
		out.println("\t\t\t\tcounter.setKeep(false);");
		out.println("\t\t\t}");
		out.println("\t\t\tif(next!=null)");
		out.println("\t\t\t\tcounter.setContent(next);");
		// The body is entered only when the sequence still points at this block. On replay it
		// already points inside the body and is left there.
		out.println("\t\t\tif(getSequence()=="+sn+")");
		out.println("\t\t\t\tincrementSequence();");
		if (scope!=null)
			out.println("\t\t\texecScope"+scope.getSequenceNumber()+"();");
		else
			out.println("\t\t\texecSequence"+sequence.getSequenceNumber()+"();");
		// After each pass the sequence is reset to this block and replay is ended, so the next
		// pass starts a fresh iteration.
		out.println("\t\t\tforceSequence("+sn+");");
		out.println("\t\t\tupdateReplay(-1);");

		// A null or blank condition emits no break, and the loop then runs until the collection is
		// exhausted.
		if (completionCondition!=null && completionCondition.trim().length()>0) {
			out.println("\t\t\tif("+completionCondition+")");
			out.println("\t\t\t\tbreak;");
		}
		out.println("\t\t}");
		out.println("\t\ttruncateStack("+sn+");");
		out.println("\t\tforceLocalSequence("+sn+", "+nextSeq+");");
		out.println("\t\tif(traceSession!=null) {");
		out.println("\t\t\tExecExitForEach exec=(ExecExitForEach) traceSession.createExecRecord(ExecExitForEach.class);");
		out.println("\t\t\texec.setContextSequence("+sn+");");
		// The entry record is also built at exit when it was not created at entry, so the exit
		// record always has one to refer to.
		out.println("\t\t\tif(execEnter==null) {");
		out.println("\t\t\t\texecEnter=(ExecEnterForEach) traceSession.createExecRecord(ExecEnterForEach.class);");
		out.println("\t\t\t\texecEnter.fill("+parentSeq+", "+sn+", "+getMaxSequence()+", \""+getName()+"\", "+GenUtility.escapeExpression2String(completionCondition)+", \""+collectionName+"\");");
		out.println("\t\t\t}");
		out.println("\t\t\texec.fill(execEnter);");
		out.println("\t\t\texec.toXml();");
		out.println("\t\t}");
		out.println("\t\tif(stderrTrace>0)");
		out.println("\t\t\ttraceActivity(\"End "+getClass().getName()+" seq "+sn+", next seq "+nextSeq+"\");");
		out.println("\t}");

		// The inner block is generated as its own method after this one. Either scope or sequence
		// must be set, otherwise this throws a NullPointerException.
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

	// Turns a range written as "[a..b]", "[a,next..b]" or "[v1, v2, ...]" into Java source
	// declaring an Integer array under the given name. For example, "[1,3..7]" gives 1, 3, 5, 7
	// and "[5..1]" gives 5, 4, 3, 2, 1. Malformed input throws IllegalArgumentException.
	public static String rangeToArray(String range, String name) {
		range=range.trim();
		if (range.length()==0)
			throw new IllegalArgumentException("Empty range");

		if (!range.startsWith("[") || !range.endsWith("]"))
			throw new IllegalArgumentException(range);

		range=range.substring(1, range.length()-1);

		boolean integer=true;
		StringBuilder sb=null;
		int rsep=range.indexOf("..");

		List values=new ArrayList();
		if (rsep==0)
			throw new IllegalArgumentException(range);
		else if (rsep>0) {
			String start=range.substring(0, rsep).trim();
			String end=range.substring(rsep+2).trim();

			int valEnd=0;
			try {
				valEnd=Integer.parseInt(end);
			}
			catch(Exception xx) {
				IllegalArgumentException iax=new IllegalArgumentException(end);
				iax.initCause(xx);
				throw iax;
			}
			int valStart=0;
			int vsep=start.indexOf(",");
			boolean hasStep=false;
			int valNext=0;
			// In "a,next..b", the second value sets the step as next minus a. It must lie in the
			// direction of b, otherwise the loop would never progress.
			if (vsep>0) {
				hasStep=true;
				try {
					valNext=Integer.parseInt(start.substring(vsep+1).trim());
				}
				catch(Exception xx) {
					IllegalArgumentException iax=new IllegalArgumentException(start);
					iax.initCause(xx);
					throw iax;
				}
				start=start.substring(0, vsep).trim();
			}
			try {
				valStart=Integer.parseInt(start);
			}
			catch(Exception xx) {
				IllegalArgumentException iax=new IllegalArgumentException(start);
				iax.initCause(xx);
				throw iax;
			}
			if (valStart<=valEnd) {
				if (hasStep && valNext<=valStart)
					throw new IllegalArgumentException(valNext+"<="+valStart);

				int step=1;
				if (hasStep)
					step=valNext-valStart;

				// The end value is inclusive. The loop stops when the value goes past it, so it
				// need not fall on a step.
				for(int i=valStart; i<=valEnd; i+=step)
					values.add(new Integer(i));
			}
			else {
				if (hasStep && valNext>=valStart)
					throw new IllegalArgumentException(valNext+">="+valStart);

				int step=1;
				if (hasStep)
					step=valStart-valNext;

				for(int i=valStart; i>=valEnd; i-=step)
					values.add(new Integer(i));
			}
		}
		else {
			// Without "..", the values are split on commas, spaces and tabs. An empty list "[]"
			// produces an empty array.
			StringTokenizer st=new StringTokenizer(range, ", \t");
			while(st.hasMoreTokens()) {
				String token=st.nextToken();
				try {
					values.add(new Integer(token));
				}
				catch(Exception xx) {
					IllegalArgumentException iax=new IllegalArgumentException(token);
					iax.initCause(xx);
					throw iax;
				}
			}
		}
		// The flag is never cleared, so this branch always runs and sb is never null.
		if (integer) {
			sb=new StringBuilder("Integer [] ");
			sb.append(name).append(" = {");
			int sz=values.size();
			for(int i=0; i<sz; i++) {
				if (i>0)
					sb.append(",");
				sb.append("new Integer(").append(values.get(i)).append(")");
			}
			sb.append("}");
		}

		return sb.toString();
	}

}
