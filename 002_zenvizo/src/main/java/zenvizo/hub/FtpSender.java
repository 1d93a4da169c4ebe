/*
 * Uploads files that the base sender picks up to an FTP server through one Ftp client. configure
 * and setProperties give the same properties to this object and to that client, and connect, put
 * and disconnect pass directly to it. setFtp swaps the client, and later configure calls apply
 * their settings to the new one.
 */
package zenvizo.hub;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import zenvizo.tools.Ftp;
import zenvizo.util.BeanProperties;
import zenvizo.util.StringUtility;

public class FtpSender extends AbstractSender {

	Ftp ftp = new Ftp();
	
	public static void main(String[] args) throws Exception {
		FtpSender test = new FtpSender();
		test.setPropFile(args[0]);
		test.run();
	}

	public Ftp getFtp() {
		return ftp;
	}

	public void setFtp(Ftp ftp) {
		this.ftp = ftp;
	}

	public void setProperties(Properties p) {
		super.setProperties(p);
		BeanProperties.setProperties(p, ftp, false);
	}
	
	@Override
	public void configure() {
		if(!StringUtility.isEmpty(propFile)) {
			BeanProperties.setProperties(StringUtility.parseSystemProperty(propFile), this, false);
			BeanProperties.setProperties(StringUtility.parseSystemProperty(propFile), ftp, false);
			printDebug("FtpSender: config OK",true);
		}
	}
	
	@Override
	public void connect() throws IOException {
		ftp.connect();
	}

	@Override
	public void disconnect() {
		try {
			ftp.disconnect();
		} catch (Exception e) {
			// The failure is logged rather than thrown, so a failed disconnect after a batch does
			// not stop the polling loop.
			printDebug("FtpSender: can't disconnect to "+ftp.toString()+" : "+e.getMessage());
		}
	}

	@Override
	public void put(File f) throws IOException {
		ftp.put(f);
	}

	public boolean putLink(File link,File root) throws IOException {
		// Linked files are uploaded like any other file; returning true lets processFile delete
		// them locally afterwards.
		put(link);
		return true;
	}

	@Override
	public String getSenderName() {
		return "FtpSender";
	}

	@Override
	public String getDestination() {
		// getFullDestination passes true to the same call; both strings appear in the sender's log
		// lines.
		return ftp.getUrl(false);
	}

	@Override
	public String getFullDestination() {
		return ftp.getUrl(true);
	}

	@Override
	public String checkConnection() {
		return "?";
	}

}
