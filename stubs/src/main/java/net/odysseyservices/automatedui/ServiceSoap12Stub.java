package net.odysseyservices.automatedui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import javax.xml.rpc.holders.IntHolder;
import javax.xml.rpc.holders.StringHolder;

import net.odysseyservices.automatedui.holders.ArrayOfDeliveryItemHolder;

/**
 * Stand-in for the Odyssey gateway's SMS/fax web service client (net.odysseyservices.automatedui,
 * generated from the service's WSDL, not served by Maven Central); the service itself can't be had,
 * so nothing is sent on: it takes what is sent. A broadcast of a user with a password is kept as
 * job-N.properties (type, tracking id, date, recipients, documents; a text document's content too) in
 * the folder odyssey under the system property sms.standin.dir (default java.io.tmpdir/sms-standin),
 * N being the next job number; without user or password the broadcast is refused (outcome -1). The
 * status, detail and report operations read those jobs back: each recipient is an item "Accepted"
 * (received, not delivered). Dates are those of the service, GMT, "dd/MM/yyyy HH:mm:ss".
 */
public class ServiceSoap12Stub implements ServiceSoap {
	private final URL url;
	private String username, password;

	public ServiceSoap12Stub(URL url) {
		this.url = url;
	}

	public void setUsername(String username) { this.username = username; }
	public void setPassword(String password) { this.password = password; }

	private static SimpleDateFormat serviceDate() {
		SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f;
	}

	private File dir() {
		File d = new File(System.getProperty("sms.standin.dir", new File(System.getProperty("java.io.tmpdir"), "sms-standin").getPath()), "odyssey");
		d.mkdirs();
		return d;
	}

	private void check() throws RemoteException {
		if (username == null || username.length() == 0 || password == null || password.length() == 0)
			throw new RemoteException("Authentication failed");
	}

	public synchronized BroadcastReturn startBroadcast(Broadcast b) throws RemoteException {
		if (username == null || username.length() == 0 || password == null || password.length() == 0)
			return new BroadcastReturn(-1, "Authentication failed");
		if (b.getAdhocs() == null || b.getAdhocs().length == 0)
			return new BroadcastReturn(-1, "No recipient");
		int job = jobs().size() + 1;
		Properties p = new Properties();
		p.setProperty("user", username);
		p.setProperty("url", String.valueOf(url));
		p.setProperty("type", b.getJobType() == null ? "FAX" : b.getJobType());
		p.setProperty("tid", b.getTrackingID() == null ? "JOB" + job : b.getTrackingID());
		p.setProperty("date", serviceDate().format(b.getScheduledStartTime() == null ? new Date() : b.getScheduledStartTime().getTime()));
		p.setProperty("recipients", "" + b.getAdhocs().length);
		for (int i = 0; i < b.getAdhocs().length; i++) {
			p.setProperty("recipient." + i + ".name", String.valueOf(b.getAdhocs()[i].getName()));
			p.setProperty("recipient." + i + ".address", String.valueOf(b.getAdhocs()[i].getAddress()));
		}
		FileReference[] docs = b.getDocuments() == null ? new FileReference[0] : b.getDocuments();
		for (int i = 0; i < docs.length; i++) {
			p.setProperty("document." + i, String.valueOf(docs[i].getName()));
			if (docs[i].getContents() != null && "text/plain".equals(docs[i].getMimeType()))
				p.setProperty("document." + i + ".text", new String(docs[i].getContents(), StandardCharsets.UTF_8));
		}
		File tmp = new File(dir(), "job-" + job + ".tmp");
		try (FileOutputStream out = new FileOutputStream(tmp)) {
			p.store(out, "broadcast taken by the Odyssey stand-in");
		} catch (IOException e) {
			throw new RemoteException("job " + job + " not stored", e);
		}
		tmp.renameTo(new File(dir(), "job-" + job + ".properties")); // whole or not at all
		return new BroadcastReturn(job, "Job " + job + " accepted (" + b.getAdhocs().length + " recipient(s))");
	}

	/** the stored jobs, by job number */
	private List<Properties> jobs() throws RemoteException {
		List<Properties> l = new ArrayList<Properties>();
		for (int n = 1; new File(dir(), "job-" + n + ".properties").exists(); n++)
			l.add(job(n));
		return l;
	}

	private Properties job(int n) throws RemoteException {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(new File(dir(), "job-" + n + ".properties"))) {
			p.load(in);
		} catch (IOException e) {
			return null;
		}
		return username != null && username.equals(p.getProperty("user")) ? p : null;
	}

	private static DeliveryItem[] items(int job, Properties p) {
		String[] dt = p.getProperty("date").split(" ");
		DeliveryItem[] r = new DeliveryItem[Integer.parseInt(p.getProperty("recipients"))];
		for (int i = 0; i < r.length; i++) {
			String address = p.getProperty("recipient." + i + ".address");
			boolean mail = address.indexOf('@') > 0;
			r[i] = new DeliveryItem(job, i + 1, p.getProperty("recipient." + i + ".name"), mail ? "" : address, mail ? address : "", "Accepted", dt[0], dt[1]);
		}
		return r;
	}

	public int getCustomerNumber() throws RemoteException {
		check();
		return username.hashCode() & 0x7fffffff; // the stand-in has no accounts: a number of the user's name
	}

	private String[] folder(String name) throws RemoteException {
		check();
		String[] l = new File(dir(), name).list();
		return l == null ? new String[0] : l;
	}

	public String[] getDocuments() throws RemoteException {
		return folder("documents");
	}

	public String[] getLists() throws RemoteException {
		return folder("lists");
	}

	public void getJobDetail3(String job, String item, boolean failedOnly, boolean withDocuments, ArrayOfDeliveryItemHolder items, StringHolder trackingID,
			IntHolder count) throws RemoteException {
		check();
		Properties p = job(Integer.parseInt(job.replaceFirst("^JOB0*", "")));
		items.value = p == null || failedOnly ? new DeliveryItem[0] : items(Integer.parseInt(job.replaceFirst("^JOB0*", "")), p);
		trackingID.value = p == null ? null : p.getProperty("tid");
		count.value = items.value.length;
	}

	public JobStats[] statusEx2() throws RemoteException {
		check();
		List<JobStats> l = new ArrayList<JobStats>();
		List<Properties> jobs = jobs();
		for (int n = 1; n <= jobs.size(); n++)
			if (jobs.get(n - 1) != null) {
				Properties p = jobs.get(n - 1);
				int total = Integer.parseInt(p.getProperty("recipients"));
				l.add(new JobStats(n, p.getProperty("date"), "Accepted", p.getProperty("type"), total, 0, 0, total));
			}
		return l.toArray(new JobStats[l.size()]);
	}

	public DeliveryItem2[] getItemDetailByDates2(String start, String end, String trackingID, boolean failedOnly) throws RemoteException {
		check();
		List<DeliveryItem2> l = new ArrayList<DeliveryItem2>();
		try {
			DateFormat df = DateFormat.getDateTimeInstance(); // as the client writes them, in the service's time zone
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date from = df.parse(start), to = df.parse(end);
			List<Properties> jobs = jobs();
			for (int n = 1; n <= jobs.size() && !failedOnly; n++) {
				Properties p = jobs.get(n - 1);
				Date d = p == null ? null : serviceDate().parse(p.getProperty("date"));
				if (d != null && !d.before(from) && !d.after(to) && (trackingID == null || trackingID.equals(p.getProperty("tid"))))
					for (DeliveryItem i : items(n, p))
						l.add(new DeliveryItem2(i, p.getProperty("tid"), p.getProperty("date")));
			}
		} catch (java.text.ParseException e) {
			throw new RemoteException("bad date", e);
		}
		return l.toArray(new DeliveryItem2[l.size()]);
	}

	public FileReference getReport(String job) throws RemoteException {
		check();
		Properties p = job(Integer.parseInt(job.replaceFirst("^JOB0*", "")));
		if (p == null)
			return null;
		return file(job + ".txt", p.toString().replace(", ", "\n"));
	}

	public FileReference getTrackingJobDetailAsAFile(String job, String kind, String format) throws RemoteException {
		check();
		int n = Integer.parseInt(job.replaceFirst("^JOB0*", ""));
		Properties p = job(n);
		StringBuilder sb = new StringBuilder("Job\tItem\tRecipient\tFax\tEmail\tOutcome\tDate\n");
		for (DeliveryItem i : p == null ? new DeliveryItem[0] : items(n, p))
			sb.append(n).append('\t').append(i.getItem()).append('\t').append(i.getRecipient()).append('\t').append(i.getFax()).append('\t').append(i.getEmail())
					.append('\t').append(i.getOutcome()).append('\t').append(i.getFinishDate()).append(' ').append(i.getFinishTime()).append('\n');
		return file(kind + "_" + job + ".txt", sb.toString());
	}

	private static FileReference file(String name, String text) {
		FileReference f = new FileReference();
		f.setName(name);
		f.setMimeType("text/plain");
		f.setContents(text.getBytes(StandardCharsets.UTF_8));
		return f;
	}
}
