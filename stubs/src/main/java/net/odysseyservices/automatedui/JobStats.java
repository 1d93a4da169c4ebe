package net.odysseyservices.automatedui;

/** Stand-in (see ServiceSoap12Stub): the counts of one job. */
public class JobStats implements java.io.Serializable {
	private final int job, total, sent, failed, remaining;
	private final String date, status, jobType;

	JobStats(int job, String date, String status, String jobType, int total, int sent, int failed, int remaining) {
		this.job = job;
		this.date = date;
		this.status = status;
		this.jobType = jobType;
		this.total = total;
		this.sent = sent;
		this.failed = failed;
		this.remaining = remaining;
	}

	public int getJob() { return job; }
	public String getDate() { return date; }
	public String getStatus() { return status; }
	public String getJobType() { return jobType; }
	public int getTotal() { return total; }
	public int getSent() { return sent; }
	public int getFailed() { return failed; }
	public int getRemaining() { return remaining; }
}
