/*
 * Keeps the delivery state of one queued mail in a small text file. The file holds the sender, the
 * recipient, the scheduled time as yyyyMMddHHmmss, the attempt count and, optionally, an SMTP user
 * and password. The two creating constructors schedule delivery for now and write the file at once
 * through save, and the File constructor reads the same lines back in the same order. Credential
 * lines are handled only when the parent SmtpClient reports isMtaForwardAuth, so the writing and
 * reading sides must agree on that setting for the line layout to match.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date = { "25/02/2020", "11/08/2021" }, reason = { "bug fixed reading scheduledDelivery",
        "sdf is now public final" })
public class SmtpControlFile {
    // A read-back time more than ONE_DAY ahead is pulled in to now plus FIVE_MINUTES.
    private static final long ONE_DAY = 24 * 60 * 60 * 1000L;

    private static final long FIVE_MINUTES = 5 * 60 * 1000L;

    String from;

    String recipient;

    long scheduledDelivery;

    int deliveryAttempts;

    String smtpUser;

    String smtpPassword;

    File file;

    // Formatter for the third line of the file. SimpleDateFormat is not thread-safe, so one
    // object's formatter must not be used by two threads at once.
    public final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

    SmtpClient parent;

    public SmtpControlFile(String from, String recipient, File f, SmtpClient parent) throws IOException {
        this.file = f;
        this.from = from;
        this.recipient = recipient;
        this.parent = parent;
        this.scheduledDelivery = System.currentTimeMillis();
        save();
    }

    public SmtpControlFile(String from, String recipient, String user, String password, File f, SmtpClient parent)
            throws IOException {
        this.file = f;
        this.from = from;
        this.recipient = recipient;
        this.parent = parent;
        this.scheduledDelivery = System.currentTimeMillis();
        // Credentials are kept only when the user is non-empty; otherwise both stay null and save
        // writes no credential lines.
        if (!StringUtility.isEmpty(user)) {
            this.smtpUser = user;
            this.smtpPassword = password;
        }
        save();
    }

    // Missing or malformed lines are tolerated. A null or bad date leaves scheduledDelivery at 0,
    // a bad count leaves deliveryAttempts at 0, and missing credential lines give null. If the
    // file cannot be opened, reader stays null and the close attempt in finally fails silently, so
    // the open error propagates.
    public SmtpControlFile(File f, SmtpClient parent) throws Exception {
        this.file = f;
        this.parent = parent;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(f));
            this.from = reader.readLine();
            this.recipient = reader.readLine();
            try {
                scheduledDelivery = sdf.parse(reader.readLine()).getTime();
                long now = System.currentTimeMillis();
                // Example: if now is 10:00 and the stored time is two days later, the result is
                // 10:05. Times within a day, or in the past, are kept.
                if (scheduledDelivery > now + ONE_DAY)
                    scheduledDelivery = now + FIVE_MINUTES;
            } catch (Exception exc) {
            }
            try {
                deliveryAttempts = Integer.parseInt(reader.readLine());
            } catch (Exception exc) {
            }
            if (parent != null && parent.isMtaForwardAuth()) {
                try {
                    this.smtpUser = reader.readLine();
                    this.smtpPassword = reader.readLine();
                } catch (Exception exc) {
                }
            }
        } finally {
            try {
                reader.close();
            } catch (Exception exc) {
            }
        }
    }

    public void setParent(SmtpClient parent) {
        this.parent = parent;
    }

    void save() throws IOException {
        PrintWriter writer = null;
        try {
            // PrintWriter(File) creates or truncates the file, so each save rewrites the whole
            // record.
            writer = new PrintWriter(file);
            writer.println(from);
            writer.println(recipient);
            writer.println(sdf.format(new Date(scheduledDelivery)));
            writer.println(deliveryAttempts);
            // The reading constructor checks only isMtaForwardAuth, so for a record saved with an
            // empty user it finds no lines there and sets both fields to null.
            if (parent != null && parent.isMtaForwardAuth() && !StringUtility.isEmpty(smtpUser)) {
                writer.println(smtpUser);
                writer.println(smtpPassword);
            }
            writer.flush();
        } finally {
            try {
                // If opening the writer failed, writer is null; that NullPointerException is
                // swallowed so the original IOException propagates.
                writer.close();
            } catch (Exception exc) {
            }
        }
    }

    File getFile() {
        return this.file;
    }

    String getScheduledDeliveryTime() {
        return sdf.format(new Date(this.scheduledDelivery));
    }

    public long getScheduledDelivery() {
        return scheduledDelivery;
    }

    public int getDeliveryAttempts() {
        return deliveryAttempts;
    }

    @Override
    public String toString() {
        return this.file == null ? "?" : this.file.getName();
    }

}
