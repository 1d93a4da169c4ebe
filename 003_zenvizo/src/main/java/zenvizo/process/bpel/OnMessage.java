package zenvizo.process.bpel;

/**
 * A branch of a pick started by a message on an operation of a port.
 */
public class OnMessage extends Activity {
	String portName;
	String operationName;
	boolean interactive;
	Correlation[] correlation;

	public void setPortName(String val) { portName=val; }
	public String getPortName() { return portName; }
	public void setOperationName(String val) { operationName=val; }
	public String getOperationName() { return operationName; }
	public void setInteractive(boolean val) { interactive=val; }
	public boolean getInteractive() { return interactive; }
	public void setCorrelation(Correlation[] val) { correlation=val; }
	public Correlation[] getCorrelation() { return correlation; }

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
