/*
 * Sends SMS and fax jobs through a SOAP 1.2 broadcast web service, and queries that service for
 * account data, job status, reports and delivery details. setup builds the stub from urlWS,
 * falling back to defaultUrl, and sets the credentials on it. Every other service call goes
 * through the service field that setup fills, and only the four-argument sendSms runs setup by
 * itself. Each send builds a Broadcast with a tracking label, an immediate start time,
 * FileReference documents and ad-hoc recipients, then returns the outcome of startBroadcast. The
 * reporting methods print tab-separated rows to standard output and convert date-times between the
 * default time zone and the service's Paris zone.
 */
package zenvizo.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.rpc.holders.IntHolder;
import javax.xml.rpc.holders.StringHolder;

import zenvizo.server.SmsSender;
import zenvizo.util.Cipher;
import zenvizo.util.StringUtility;

import net.odysseyservices.automatedui.Broadcast;
import net.odysseyservices.automatedui.BroadcastReturn;
import net.odysseyservices.automatedui.DeliveryItem;
import net.odysseyservices.automatedui.DeliveryItem2;
import net.odysseyservices.automatedui.Faxmode;
import net.odysseyservices.automatedui.FileReference;
import net.odysseyservices.automatedui.JobStats;
import net.odysseyservices.automatedui.Recipient;
import net.odysseyservices.automatedui.ServiceLocator;
import net.odysseyservices.automatedui.ServiceSoap;
import net.odysseyservices.automatedui.ServiceSoap12Stub;
import net.odysseyservices.automatedui.holders.ArrayOfDeliveryItemHolder;

/**
 * "Odyssey Gateway" SMS and FAX Web Service Client.
 */
public class  SmsOdyssey implements SmsSender {
    /**
     * System Time Zone.
     */
    private TimeZone ServiceSystemTZ;

    /** URL Web service */
    public static String defaultUrl="http://www.odyssey-services.fr/ows/service.asmx";
    /* ServiceSoap12. */
    public ServiceSoap service;

    {
        // All date handling aimed at the service uses this zone: start times are built from its
        // wall clock, and date-time strings sent to or read from the service are formatted or
        // parsed in it.
        ServiceSystemTZ=TimeZone.getTimeZone("Europe/Paris") ;
    }
    
    /** Userid. */
    String userid ;
    /** Password. */
    String password ;
    /** URL Web service. */
    String urlWS ;

    /**
     * Set only by the four-argument sendSms after its first setup call, so later sends reuse the
     * same stub; calling setup() directly leaves it false.
     */
    private boolean setupDone;

    /** Debug. */
    boolean debug ;
    /** Operation result code : >0 is job number. */
    int responseCode ;
    /** Operation result message. */
    String response ;
    /** Job number (>0). */
    int jobnumber ;
    
    /** Operation batch label. */
    String tid="Zenvizo" ;
    /** Operation recipient label. */
    String recipientName="Zenvizo" ;

    /**
     * Send SMS : via Odyssey plateform.
     */
    public void sendSms(String phone, String message) throws Exception {
        // Delegates with the configured batch and recipient labels, and keeps the outcome
        // (positive means a job number) for getJobnumber.
        this.jobnumber=sendSms(tid, message, recipientName, phone);
        if (debug) System.err.println("jobnumber="+jobnumber);
    }

    /**
     * Setup.
     */
    public void setup() throws Exception {
        // A null or empty URL falls back to defaultUrl, and the chosen value is stored back in
        // urlWS.
        if (StringUtility.isEmpty(urlWS)) {
            urlWS=defaultUrl;
        }        
        // new URL throws MalformedURLException for a bad value, so setup fails before any stub is
        // made.
        URL url = new URL(urlWS);
        // On va chercher un service
        ServiceLocator service_locator = new ServiceLocator();
        // The stub is cast to ServiceSoap12Stub below to set credentials; all later service calls
        // go through this field.
        service=service_locator.getServiceSoap12(url);
        
        // Identification
        ((ServiceSoap12Stub)service).setUsername(userid);
        String pass=password;
        // The stored password is first tried as encrypted text with Cipher.decrypt. If the result
        // starts with WL, those two characters are removed and the rest is used. If decryption
        // throws, or the prefix is absent, the stored value goes to the stub unchanged.
        if (!StringUtility.isEmpty(pass)) {
            try { // cas hors zenvizo?
                String x=Cipher.decrypt("WL", pass);
                if (x.startsWith("WL")) {
                    pass=x.substring(2);
                }
            } catch (Exception e) {} // nop 
        }
        ((ServiceSoap12Stub)service).setPassword(pass);
    }

    
    /**
     * Send SMS : via Odyssey plateform.
     * @param tid Batch label.
     * @param message The SMS to send.
     * @param recipientName The recipient.
     * @param mobileNumber The mobile phone number (01700000) to send the SMS to.
     */
    public int sendSms(String tid, String message, String recipientName, String mobileNumber) throws Exception {
        // Builds the stub on first use. If setup throws, setupDone stays false, so the next call
        // tries again.
        if (!setupDone) {
            setup() ;
            setupDone=true ;
        }

        // Preparation d'un job
        Broadcast b = new Broadcast();
        b.setJobType("SMS");
        b.setFaxMode(Faxmode.low);

        // Le tracking ID est un repere qui permet de retrouver facilement le job par la suite. S'il n'est pas renseigne, il est auto-genere.
        b.setTrackingID(tid);

        // Demarrage immediat (system time)
        Calendar c = Calendar.getInstance(ServiceSystemTZ);
        // Calendar.getInstance gives the current Paris wall-clock fields, and zeroing both offsets
        // makes the recomputed instant read those fields as GMT. Example: at 14:00 Paris time in
        // winter (13:00 UTC), the scheduled start becomes 14:00 GMT.
        c.set(Calendar.ZONE_OFFSET,0); // 0 = GMT
        c.set(Calendar.DST_OFFSET,0); // Ne pas prendre en compte l'heure d'ete/hiver. 
        b.setScheduledStartTime(c);

        // Document texte contenant le SMS
        FileReference[] fra=new FileReference[1];
        // The message travels as a single plain-text document. getBytes uses the platform default
        // charset, and a null message throws here.
        fra[0] = new FileReference();
        fra[0].setName("sms.txt");
        fra[0].setMimeType("text/plain");
        fra[0].setContents(message.getBytes());
        fra[0].setHosted(false);
        b.setDocuments(fra);

        // 1 destinataire
        Recipient[] ra=new Recipient[1];
        ra[0] = new Recipient();
        // The name is set only when it is non-empty, while the address is always the given mobile
        // number.
        if (!StringUtility.isEmpty(recipientName)) {
            ra[0].setName(recipientName);
        }
        ra[0].setAddress(mobileNumber);
        b.setAdhocs(ra);

        // **** Lancement ***************************
        if (debug) System.err.println("\nAbout to launch ...");
        // This is the network call. A SOAP fault propagates as an exception and leaves
        // responseCode and response as the previous send set them.
        BroadcastReturn br = service.startBroadcast(b);
        // Stored before the messages are read, so getResponseCode reflects this call even when the
        // service returns no messages.
        this.responseCode=br.getOutcome();
        if (debug) System.err.println("\tgetOutcome="+br.getOutcome()); // retourne le numero du job ou -1 si probleme

        String[] msg = br.getMessages();
        if (msg!=null) {
            // Messages are joined with " - " into response; when the array is null, the previous
            // response is kept.
            this.response=StringUtility.ToString(msg," - ");
        }
        if (debug && msg!=null) {
            System.err.println("\tgetMessages :");
            for (int i=0;i<msg.length;i++) {
                System.err.println("\t\tgetMessages["+i+"]=[ "+br.getMessages()[i]+" ]");
            }
        }
       // Returns the same value stored in responseCode, so callers can test > 0 for a job number,
       // as main does.
       return br.getOutcome();
    }

    /**
     * service is null until setup has run. Prints and returns the account number the service
     * reports.
     */
    public int HelloOdyssey() throws Exception {
        int ret = service.getCustomerNumber();
        System.out.println("Hello! Your account number is: " + ret);
        return ret;
        }

    /**
     * Prints each name in the service's document folder, one per line, followed by a blank line;
     * setup must have run first.
     */
    public void showDocuments() throws Exception {
        String[] docs = service.getDocuments();
        System.out.println("Document Folder Contents:\n");
        for (int i = 0; i < docs.length; i++) System.out.println(docs[i]);
        System.out.println();
    }

    /**
     * Works like showDocuments, but for the list folder.
     */
    public void showLists() throws Exception {
        String[] docs = service.getLists();
        System.out.println("List Folder Contents:\n");
        for (int i = 0; i < docs.length; i++) System.out.println(docs[i]);
        System.out.println();
    }

    /**
     * Sends a fixed test job to one fixed email recipient, with a generated HTML part and a
     * document already hosted on the service; first and last only go into the tracking label and
     * the email subject.
     */
    public int startBroadcast(String first, String last) throws Exception {
        // Preparation d'un job
        Broadcast b = new Broadcast();
        b.setFaxMode(Faxmode.low);

        // Le tracking ID est un repere qui permet de retrouver facilement le job par la suite. S'il n'est pas renseigne, il est auto-genere.
        b.setTrackingID(first + " Test Job");

        // Demarrage immediat (system time)
        Calendar c = Calendar.getInstance(ServiceSystemTZ);
        // Same offset zeroing as in sendSms, giving an immediate start in service time.
        c.set(Calendar.ZONE_OFFSET,0); // 0 = GMT
        c.set(Calendar.DST_OFFSET,0); // Ne pas prendre en compte l'heure d'ete/hiver. 
        b.setScheduledStartTime(c);

        // Document HTML test
        FileReference[] fra=new FileReference[2];
        FileReference fr = new FileReference();
        fr.setName("test.html");
        fr.setMimeType("text/html");
        byte[] html = "<HTML><BODY>Hello World</BODY></HTML>".getBytes();
        fr.setContents(html);
        fr.setName("test.html");
        fr.setMimeType("text/html");
        fr.setHosted(false);
        fr.setAttachToEmail(true);
        b.setEmailBody(fr);
        fr.setAttachToEmail(false);
        fra[0]=fr;

        // Document deja sur le service
        fr = new FileReference();
        fr.setName("Odyssey Test Document.doc");
        // Only the name is given, with hosted set, so no contents are sent for this document.
        fr.setHosted(true);
        fr.setAttachToEmail(true);
        fra[1]=fr;

        b.setDocuments(fra);

        // Le sujet de l'email apparait a tous les destinataires email
        b.setEmailSubject(first + " " + last + "'s First Odyssey Gateway Test");

        // 1 destinataires
        Recipient[] ra=new Recipient[1];
        Recipient r = new Recipient();
        r.setName("Destination1");
        r.setAddress("destination1@mail.example");
        ra[0]=r;
        b.setAdhocs(ra);

        // **** Lancement ***************************
        System.out.println("\nAbout to launch ...");
        BroadcastReturn br = service.startBroadcast(b);
        System.out.println(br.getOutcome());
        // Needs at least one message in the return, since only the first one is printed.
        System.out.println(br.getMessages()[0]);
        return br.getOutcome();
    }
    
    /**
     * Sends one file as a fax to one number. Unlike sendSms it does not run setup, so setup must
     * already have been called.
     */
    public int sendFax(String tid, String filePath, String recipientName, String faxNumber) throws Exception {
        // Preparation d'un job
        Broadcast b = new Broadcast();
        b.setFaxMode(Faxmode.low);

        // Le tracking ID est un repère qui permet de retrouver facilement le job par la suite. S'il n'est pas renseigne, il est auto-genere.
        b.setTrackingID(tid);

        // Demarrage immediat (system time)
        Calendar c = Calendar.getInstance(ServiceSystemTZ);
        c.set(Calendar.ZONE_OFFSET, 0); // 0 = GMT
        c.set(Calendar.DST_OFFSET, 0); // Ne pas prendre en compte l'heure d'ete/hiver.
        b.setScheduledStartTime(c);

        // Document
        FileReference[] fra = new FileReference[1];
        FileReference fr = new FileReference();
        // The file is read whole into memory, with its length cast to int for the buffer size; a
        // path that does not exist throws FileNotFoundException when the stream opens.
        File f = new File(filePath);
        fr.setName(f.getName());
        FileInputStream fis = new FileInputStream(filePath);
        DataInputStream dis = new DataInputStream(fis);
        byte[] content = new byte[(int) f.length()];
        dis.read(content, 0, (int) f.length());
        fr.setContents(content);
        fr.setHosted(false);
        fra[0] = fr;
        b.setDocuments(fra);

        // 1 destinataires
        Recipient[] ra = new Recipient[1];
        Recipient r = new Recipient();
        r.setName(recipientName);
        // The fax number goes in the same address field that holds the mobile number for SMS jobs.
        r.setAddress(faxNumber);
        ra[0] = r;
        b.setAdhocs(ra);

        // **** Lancement ***************************
        System.out.println("\nAbout to launch ...");
        BroadcastReturn br = service.startBroadcast(b);
        System.out.println(br.getOutcome());
        System.out.println(br.getMessages()[0]);
        return br.getOutcome();
    }

    /**
     * Prints a header, then one tab-separated row per item in the header's column order. Finish
     * date and time share one column, separated by a space, and the Offhook column shows
     * getCalltime.
     */
    public void printDeliveryItems(DeliveryItem[] m) throws Exception {
        String t = "\t";
        System.out.println("Job" + t + "Item" + t + "Outcome" + t + "Fax" +
                t + "Email" + t + "Recipient" + t + "Finish" + t + "Offhook" +
                t + "Attempts" + t + "Pages" + t + "CallAnalysis" + t +
                "FaxBytes" + t + "EmailBytes");
        for (int i = 0; i < m.length; i++) {
            DeliveryItem m1 = m[i];
            String out = (
                    m1.getJob() + t +
                    m1.getItem() + t +
                    m1.getOutcome() + t +
                    m1.getFax() + t +
                    m1.getEmail() + t +
                    m1.getRecipient() + t +
                    m1.getFinishDate() + " " + m1.getFinishTime() + t +
                    m1.getCalltime() + t +
                    m1.getAttempts() + t +
                    m1.getPages() + t +
                    m1.getCallAnalysis() + t +
                    m1.getFaxBytes() + t +
                    m1.getEmailBytes());
            System.out.println(out);
            }
    }

    /**
     * Fetches one job's details through holder out-parameters: a receives the items, tid the
     * tracking label and items the count. The summary line prints only when at least one item came
     * back, but printDeliveryItems prints its header either way.
     */
    public void getDetails(int job) throws Exception {
        IntHolder items = new IntHolder();
        StringHolder tid = new StringHolder();
        ArrayOfDeliveryItemHolder a = new ArrayOfDeliveryItemHolder();
        service.getJobDetail3(Integer.toString(job),
                                                              "",
                                                              false, false, a,
                                                              tid, items);
        if (a.value.length > 0)
            System.out.println("Job: " + job + " TrackingID: (" + tid.value +
                               ") has " + items.value + " items.");
        printDeliveryItems(a.value);
        }
    
    public void getActivity() throws Exception {
        // Prints one row per job returned by statusEx2, with its total, sent, failed and remaining
        // counts.
        JobStats[] stats = service.statusEx2();
        String t = "\t";
        System.out.println("Job" + t + "Date" + t + "Status" + t + "Type" + t +
                           "Total" + t + "Sent" + t +
                           "Failed" + t + "Remaining");
        for (int i = 0; i < stats.length; i++) {
            JobStats j = stats[i];
            System.out.println(j.getJob() + t +
                               j.getDate() + t +
                               j.getStatus() + t +
                               j.getJobType() + t +
                               j.getTotal() + t +
                               j.getSent() + t +
                               j.getFailed() + t +
                               j.getRemaining());
            }
    }
    
    public void ShowDetailsLast24Hours() throws Exception {
        Date end = new java.util.Date();
        Date start = new Date();
        // 1000*60*60*24 = 86,400,000 ms, well inside int range, so the int product is exact before
        // it is widened for the subtraction.
        long reachBackInMillis = 1000 * 60 * 60 * 24; // 24 hours.
        start.setTime(end.getTime() - reachBackInMillis);

        ShowDetailsAsTabSeparated(start, end);
        }

    /**
     * Show Details For Yesterday.
     */
    public void ShowDetailsForYesterday() throws Exception {
        // 24h but start at midnight yesterday
        DateFormat df = DateFormat.getDateInstance(); // Create instance with default Locale and Style.

        // Formatting today's date with a date-only format and parsing it back drops the time of
        // day, which gives the start of today in the default zone. The window then runs from 24
        // hours earlier up to that point. Example: at 15:30, end is 00:00 today and start is 00:00
        // yesterday, except across a daylight-saving change.
        String startToday = df.format(new Date());
        Date end = df.parse(startToday);

        Date start = new Date();
        long reachBackInMillis = 1000 * 60 * 60 * 24; // 24 hours.
        start.setTime(end.getTime() - reachBackInMillis);

        ShowDetailsAsTabSeparated(start, end);
        }

    /**
    * Show Details from Start to End time (displayed with a Tab separated format).
    * @param start Start time Date.
    * @param end End time Date.
    */
    public void ShowDetailsAsTabSeparated(Date start, Date end) throws Exception {
        // Expects a Glbol Time.
        DateFormat df = DateFormat.getDateTimeInstance(); // Create instance with default Style.
        // The dates are printed in the default zone, and those same strings are then converted to
        // service-zone strings for the query, so any precision finer than the default format shows
        // is dropped.
        df.setTimeZone(TimeZone.getDefault());
        String startStringLocalTime = df.format(start);
        String endStringLocalTime = df.format(end);
        System.out.println("start: " + startStringLocalTime);
        System.out.println("end: " + endStringLocalTime);

        String startStringSystem = ConvertLocalDateTimeToServiceDateTime(startStringLocalTime);
        String endStringSystem = ConvertLocalDateTimeToServiceDateTime(endStringLocalTime);

        String TrackingID = null;
        boolean filterFailed = false;

        DeliveryItem2[] di2array = service.getItemDetailByDates2(startStringSystem,
                                                                 endStringSystem,
                                                                 TrackingID,
                                                                 filterFailed);
        System.out.println(FormatTabRowHeading());
        for (int ii = 0; ii < di2array.length; ii++) {
            // FormatTabRow converts each row's date-times back to the local zone.
            System.out.println(FormatTabRow(di2array[ii]));
            }
        }

    /**
     * Column names match FormatTabRow's field order one for one, and both end with a trailing tab.
     */
    protected static String FormatTabRowHeading() {
        String tab = "\t";
        return (
                "Job" + tab + "Item" + tab + "Disposition" + tab + "Recipient" + tab +
                "Fax" + tab + "Email" + tab + "Pages" + tab + "Attempts" + tab +
                "FirstDateTime" + tab + "FinishDateTime" + tab + "FaxBytes" + tab +
                "EmailBytes" + tab + "BaudRate" + tab + "FaxResCode" + tab +
                "Answerback" + tab + "Calltime" + tab + "Outcome" + tab +
                "Outcomes" + tab + "CallAnalysis" + tab + "UD1" + tab + "UD2" +
                tab + "UD3" + tab + "UD4" + tab + "UD5" + tab + "TID" + tab);
        }

    /**
     * First and finish date-times go through ConvertServiceDateTimeToLocalDateTime; a value that
     * does not parse as dd/MM/yyyy HH:mm:ss throws ParseException and stops the whole listing.
     */
    protected String FormatTabRow(DeliveryItem2 di2) throws Exception {
        String tab = "\t";
        return ( di2.getJob() + tab + di2.getItem() + tab + di2.getDisposition() + tab +
                        di2.getRecipient() + tab + di2.getFax() + tab + di2.getEmail() + tab +
                        di2.getPages() + tab + di2.getAttempts() + tab +
                        ConvertServiceDateTimeToLocalDateTime( di2.getFirstDateTime()) + tab +
                        ConvertServiceDateTimeToLocalDateTime( di2.getFinishDateTime()) + tab +
                        di2.getFaxBytes() + tab + di2.getEmailBytes() + tab + di2.getBaudRate() +
                        tab + di2.getFaxResCode() + tab + di2.getAnswerBack() + tab + di2.getCalltime() +
                        tab + di2.getOutcome() + tab + di2.getOutcomes() + tab + di2.getCallAnalysis() + tab +
                        di2.getUD1() + tab + di2.getUD2() + tab + di2.getUD3() + tab + di2.getUD4() + tab +
                        di2.getUD5() + tab + di2.getTID() + tab);
    }

    /**
     * Parses the service string in the Paris zone and reformats that instant in the default zone
     * with the default date-time style. Example: with a UTC default zone, a winter service value
     * of 14:00:00 prints as 13:00.
     */
    protected String ConvertServiceDateTimeToLocalDateTime(String serviceDT) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        sdf.setTimeZone(ServiceSystemTZ); // By default, SimpleDateFormat will expects to receive a TimeZone of the system default.

        Date date = sdf.parse(serviceDT);

        // The Calendar only wraps the same Date; the zone change comes entirely from the
        // formatters.
        Calendar localCal = Calendar.getInstance(TimeZone.getDefault());
        localCal.setTime(date);

        DateFormat df = DateFormat.getDateTimeInstance(); // Create instance with default Style.
        df.setTimeZone(TimeZone.getDefault());
        return df.format(localCal.getTime());
        }

    /**
     * Converts in the opposite direction. Example: with a UTC default zone, a winter 10:00 becomes
     * 11:00 on the Paris clock.
     */
    protected String ConvertLocalDateTimeToServiceDateTime(String localDT) throws Exception {
        DateFormat df = DateFormat.getDateTimeInstance();
        df.setTimeZone(TimeZone.getDefault());

        Date date = df.parse(localDT);
        Calendar localCal = Calendar.getInstance();
        localCal.setTime(date);

        // The same formatter is reused and only its zone changes between parsing and formatting,
        // so the output shows the same instant on the Paris clock.
        df.setTimeZone(ServiceSystemTZ);
        return df.format(localCal.getTime());
    }

    /**
     * The report name is JOB000 followed by the number; for example, 42 gives JOB00042. A null
     * reply prints a notice and returns without writing anything.
     */
    protected void getReport(int jobNumber) throws Exception {

        // Get a report for a specific job.
        FileReference fr = service.getReport("JOB000" + jobNumber);
        if (fr == null) {
            System.out.println("Report for JOB000" + jobNumber + " is null...");
            return;
        }

        System.out.println("The Report File name is: " + fr.getName());

        // Only the last path element of the name returned by the service is kept, so the report
        // lands in the current working directory. An existing file of that name is truncated and
        // overwritten by the stream.
        File f = new File(new File(fr.getName()).getName());
        f.createNewFile();

        DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
        out.write(fr.getContents());
        out.flush();
        out.close();
        }
    
    /**
     * Requests the job's tracking detail as a tab-format file. It then either saves the file the
     * same way getReport does, or prints its bytes decoded with the platform charset.
     */
    protected void getTrackingDetail(String jobNumber, boolean reportFile) throws Exception {
        
        // Get the tracking detail for a specific job.
        FileReference fr = service.getTrackingJobDetailAsAFile( jobNumber, "Tracking", "tab");
        System.out.println("The Report File name is: " + fr.getName());
        if (reportFile) {
            File f = new File(new File(fr.getName()).getName());
            f.createNewFile();
            
            DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
            out.write(fr.getContents());
            out.flush();
            out.close();
        } else {
            System.out.println(new String(fr.getContents()));
        }
    }

    // **************************************************************************
    // *** Getters & Setters ****************************************************
    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getPassword() {
        return password;
    }

    /**
     * May hold plain text or a value that setup can decrypt.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public String getUrlWS() {
        return urlWS;
    }

    public void setUrlWS(String urlWS) {
        this.urlWS = urlWS;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Outcome of the last four-argument sendSms: positive is a job number, otherwise the send
     * failed; 0 before any send.
     */
    public int getResponseCode() {
        return responseCode;
    }

    public String getResponse() {
        return response;
    }

    /**
     * Set only by the two-argument sendSms.
     */
    public int getJobnumber() {
        return jobnumber;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getRecipientName() {
        return recipientName;
    }

    public void setRecipientName(String recipientName) {
        this.recipientName = recipientName;
    }

    // **** Test *****************************
    public static void main(String[] args) throws Exception {
        // Test harness. Options that take a value (-m, -fax, -f, -t, -j, -u, -p, -url) are read
        // only when another argument follows; otherwise, like any unknown argument, they are
        // ignored. A later occurrence overwrites an earlier one.
        String mobile = null;
        String fax = null;
        String filename = null;
        String text = "Bonjour - ceci est un SMS de test";
        String jobNumber = null;
        boolean quiet = false;
        SmsOdyssey test=new SmsOdyssey();
        test.setDebug(true);
        
        for (int i = 0; i < args.length; i++) {
                if ("-m".equals(args[i]) && (i < args.length -1)) {
                mobile=args[++i] ;
            } else if ("-fax".equals( args[i]) && i < args.length - 1) {
                fax = args[++i];
            } else if ("-f".equals( args[i])  && i < args.length - 1) {
                filename = args[++i];
            } else if ("-t".equals( args[i])  && i < args.length - 1) {
                text = args[++i];
            } else if ("-j".equals( args[i])  && i < args.length - 1) {
                jobNumber = args[++i];
            } else if ("-q".equals( args[i])) {
                quiet = true;
            } else if ("-u".equals(args[i]) && (i < args.length -1)) {
                test.setUserid(args[++i]) ;
            } else if ("-p".equals(args[i]) && (i < args.length -1)) {
                test.setPassword(args[++i]) ;
            } else if ("-url".equals(args[i]) && (i < args.length -1)) {
                test.setUrlWS(args[++i]) ;
            }
        }
        // Runs setup explicitly, because the listing methods and sendFax do not run it themselves.
        test.setup();
        // all test ...
        if (!quiet) {
            // Without -q, the account, folder and activity listings run first.
            System.out.println("\nHello --------------------");
            test.HelloOdyssey();
            System.out.println("\nshowDocuments --------------------");
            test.showDocuments();
            System.out.println("\nshowLists --------------------");
            test.showLists();
            System.out.println("\ngetActivity --------------------");
            test.getActivity();
        }
        if (!StringUtility.isEmpty(mobile)) {
                // Called with fixed labels, so the tid and recipientName fields do not apply here.
                int jobnumber=test.sendSms("Test envoi SMS par Java", text, "ZenvizoMSS", mobile);
            if (jobnumber>0) {
                // Attendre le résultat
                System.out.println("Taking a 10s. snooze ... ");
                // A fixed 10 s wait gives the job time to progress before its details and report
                // are fetched.
                Thread.sleep(10000);
                test.getDetails(jobnumber);
                test.getReport(jobnumber);
            }
        }

        if (!StringUtility.isEmpty(fax)) {
            // The path from -f is passed as given, so -fax needs -f as well.
            int jobnumber=test.sendFax("Test envoi de FAX par Java", filename, "ZenvizoMSS", fax);
            if (jobnumber>0) {
                // Attendre le résultat
                System.out.println("Taking a 10s. snooze ... ");
                Thread.sleep(10000);
                test.getDetails(jobnumber);
                test.getReport(jobnumber);
            }
        }

        if (!quiet) {
            System.out.println("\nShowDetailsLast24Hours --------------------");
            test.ShowDetailsLast24Hours();
            System.out.println("\nShowDetailsForYesterday --------------------");
            test.ShowDetailsForYesterday();
        }
        if (jobNumber!=null) {
            // The -j value is passed as text, and the detail is printed rather than saved.
            test.getTrackingDetail(jobNumber, false);
        }
    }
}
