package zenvizo.connector.cci;

import javax.resource.cci.InteractionSpec;

/**
 * The interaction spec of a synchronous exchange: the verb (send, send and receive, receive), the
 * function called, the screen qualifiers the answer must be recognized among (synchro constraint) and
 * how long to wait for the answer.
 */
public class SynchroInteractionSpec implements InteractionSpec
{
	private static final long serialVersionUID = 1L;

	String functionName;
	int interactionVerb = SYNC_SEND_RECEIVE;
	int executionTimeout;
	String synchroConstraint;

	public String getFunctionName()
	{
		return functionName;
	}

	public void setFunctionName(String functionName)
	{
		this.functionName = functionName;
	}

	public int getInteractionVerb()
	{
		return interactionVerb;
	}

	public void setInteractionVerb(int interactionVerb)
	{
		if (interactionVerb < SYNC_SEND || interactionVerb > SYNC_RECEIVE) throw new IllegalArgumentException("interaction verb " + interactionVerb);
		this.interactionVerb = interactionVerb;
	}

	public int getExecutionTimeout()
	{
		return executionTimeout;
	}

	public void setExecutionTimeout(int executionTimeout)
	{
		this.executionTimeout = executionTimeout;
	}

	public void setSynchroConstraint(String synchroConstraint)
	{
		this.synchroConstraint = synchroConstraint;
	}
}
