package net.odysseyservices.automatedui;

/** Stand-in (see ServiceSoap12Stub): the job number (or -1) and the service's messages. */
public class BroadcastReturn implements java.io.Serializable {
	private int outcome;
	private String[] messages;

	public BroadcastReturn(int outcome, String... messages) {
		this.outcome = outcome;
		this.messages = messages;
	}

	public int getOutcome() { return outcome; }
	public String[] getMessages() { return messages; }
}
