package zenvizo.process.bpel;

/**
 * The branch of a pick run when its timeout expires.
 */
public class OnAlarm extends Activity {
	Timeout[] timeout;

	public void setTimeout(Timeout[] val) { timeout=val; }
	public Timeout[] getTimeout() { return timeout; }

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
