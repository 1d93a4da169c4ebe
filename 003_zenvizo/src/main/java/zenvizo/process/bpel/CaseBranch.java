package zenvizo.process.bpel;

/**
 * A case of a switch: its condition and the body run when it holds.
 */
public class CaseBranch extends Activity {
	String condition;

	public void setCondition(String val) { condition=val; }
	public String getCondition() { return condition; }

	Scope scope;
	Sequence sequence;

	public void setScope(Scope val) { scope=val; }
	public Scope getScope() { return scope; }
	public void setSequence(Sequence val) { sequence=val; }
	public Sequence getSequence() { return sequence; }

	/**
	 * The branch starts at its own sequence number.
	 */
	public int getMinSequence() {
		return getSequenceNumber();
	}

	/**
	 * The highest sequence number of the body, or -1 when the branch has no body.
	 */
	public int getMaxSequence() {
		if(sequence!=null)
			return sequence.getMaxSequence();
		if(scope!=null)
			return scope.getMaxSequence();
		return -1;
	}

	/**
	 * The body is re-parented to this branch after its own parent is set.
	 */
	@Override
	public void setParent(NamedDescription p) {
		super.setParent(p);
		if(sequence!=null)
			sequence.setParent(this);
		else if(scope!=null)
			scope.setParent(this);
	}
}
