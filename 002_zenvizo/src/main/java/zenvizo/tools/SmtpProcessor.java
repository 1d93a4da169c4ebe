/*
 * Callback contract for handling one received mail file and reporting its error.
 */
package zenvizo.tools;

import java.io.File;

public interface SmtpProcessor {

    public void process(File file, String mailFrom, String rcptTo, String ip, String domain);

    public String getProcessError();

}
