package net.odysseyservices.automatedui;

import java.util.Calendar;

/** Stand-in (see ServiceSoap12Stub): a job to broadcast (SMS, fax or mail) to its ad hoc recipients. */
public class Broadcast implements java.io.Serializable {
	private String jobType, trackingID, emailSubject;
	private Faxmode faxMode;
	private Calendar scheduledStartTime;
	private FileReference[] documents;
	private FileReference emailBody;
	private Recipient[] adhocs;

	public String getJobType() { return jobType; }
	public void setJobType(String jobType) { this.jobType = jobType; }
	public String getTrackingID() { return trackingID; }
	public void setTrackingID(String trackingID) { this.trackingID = trackingID; }
	public String getEmailSubject() { return emailSubject; }
	public void setEmailSubject(String emailSubject) { this.emailSubject = emailSubject; }
	public Faxmode getFaxMode() { return faxMode; }
	public void setFaxMode(Faxmode faxMode) { this.faxMode = faxMode; }
	public Calendar getScheduledStartTime() { return scheduledStartTime; }
	public void setScheduledStartTime(Calendar scheduledStartTime) { this.scheduledStartTime = scheduledStartTime; }
	public FileReference[] getDocuments() { return documents; }
	public void setDocuments(FileReference[] documents) { this.documents = documents; }
	public FileReference getEmailBody() { return emailBody; }
	public void setEmailBody(FileReference emailBody) { this.emailBody = emailBody; }
	public Recipient[] getAdhocs() { return adhocs; }
	public void setAdhocs(Recipient[] adhocs) { this.adhocs = adhocs; }
}
