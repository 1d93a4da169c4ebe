package net.odysseyservices.automatedui;

/** Stand-in (see ServiceSoap12Stub): a DeliveryItem with the columns of the detail by dates. */
public class DeliveryItem2 extends DeliveryItem {
	private final String tid, dateTime;

	DeliveryItem2(DeliveryItem i, String tid, String dateTime) {
		super(i.job, i.item, i.recipient, i.fax, i.email, i.outcome, i.date, i.time);
		this.tid = tid;
		this.dateTime = dateTime;
	}

	public String getDisposition() { return outcome; }
	public String getFirstDateTime() { return dateTime; }
	public String getFinishDateTime() { return dateTime; }
	public int getBaudRate() { return 0; }
	public String getFaxResCode() { return ""; }
	public String getAnswerBack() { return ""; }
	public String getOutcomes() { return outcome; }
	public String getUD1() { return ""; }
	public String getUD2() { return ""; }
	public String getUD3() { return ""; }
	public String getUD4() { return ""; }
	public String getUD5() { return ""; }
	public String getTID() { return tid; }
}
