package net.odysseyservices.automatedui;

/** Stand-in (see ServiceSoap12Stub): the delivery of a job to one recipient. */
public class DeliveryItem implements java.io.Serializable {
	protected final int job, item;
	protected final String recipient, fax, email, outcome, date, time;

	DeliveryItem(int job, int item, String recipient, String fax, String email, String outcome, String date, String time) {
		this.job = job;
		this.item = item;
		this.recipient = recipient;
		this.fax = fax;
		this.email = email;
		this.outcome = outcome;
		this.date = date;
		this.time = time;
	}

	public int getJob() { return job; }
	public int getItem() { return item; }
	public String getOutcome() { return outcome; }
	public String getFax() { return fax; }
	public String getEmail() { return email; }
	public String getRecipient() { return recipient; }
	public String getFinishDate() { return date; }
	public String getFinishTime() { return time; }
	/** the stand-in places no call: no call time, attempts, pages, analysis or bytes sent */
	public int getCalltime() { return 0; }
	public int getAttempts() { return 0; }
	public int getPages() { return 0; }
	public String getCallAnalysis() { return ""; }
	public int getFaxBytes() { return 0; }
	public int getEmailBytes() { return 0; }
}
