package zenvizo.process.bpel;

public class Function extends NamedDescription {

	private static final long serialVersionUID = -3244712678475955028L;

	Scope scope;
	Sequence sequence;
	
	public transient String activityId;

	public void setScope(Scope val) {
		scope=val;
	}

	public Scope getScope() {
		return scope;
	}

	public void setSequence(Sequence val) {
		sequence=val;
	}

	public Sequence getSequence() {
		return sequence;
	}

	/**
	 * Re-parents only one inner block, and the sequence takes precedence when both are set.
	 */
	public void setParent(NamedDescription p) {
		super.setParent(p);
		if (sequence!=null)
			sequence.setParent(this);
		else if (scope!=null)
			scope.setParent(this);
	}
	
	/**
	 * Returns the activity id of the inner <i>scope</i> or <i>sequence</i> block.
	 * 
	 * @return The activity id, or <code>null</code> if there is no inner block.
	 * @see Scope#getActivityId()
	 */
	public String getActivityId() {
		if (scope!=null)
			return scope.getActivityId();
		if (sequence!=null)
			return sequence.getActivityId();
		return null;
	}
}
