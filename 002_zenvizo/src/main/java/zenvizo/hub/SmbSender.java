/*
 * Sends files to an SMB share through one Smb helper that shares the sender's configuration, from
 * both setProperties and the property file read in configure. connect opens the share, put uploads
 * each file, and disconnect does nothing.
 */
package zenvizo.hub;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import zenvizo.tools.Smb;
import zenvizo.util.BeanProperties;
import zenvizo.util.StringUtility;

/**
 * simple smb sender
 */
public class SmbSender extends AbstractSender {
	
	Smb smb;
	
	public SmbSender() {
		super();
		smb = new Smb();
	}
	
	public static void main(String args[]) throws Exception {
		SmbSender test = new SmbSender();
		test.setPropFile(args[0]);
		test.run();
	}
	
	public void setProperties(Properties p) {
		super.setProperties(p);
		BeanProperties.setProperties(p, smb, false);
	}
	
	public void configure() {
		if (!StringUtility.isEmpty(propFile)) {
			BeanProperties.setProperties(StringUtility.parseSystemProperty(propFile), this, false);
			BeanProperties.setProperties(StringUtility.parseSystemProperty(propFile), smb, false);
			printDebug("SmbSender: config OK");
		}
	}
	
	public void connect() throws IOException {
		smb.connect();
	}
	
	public void disconnect() {
	}
	
	public void put(File f) throws IOException {
		smb.put(f);		
	}
	
	/**
	 * The root argument is unused: the link file itself is uploaded like any other, and true is
	 * returned once put returns.
	 */
	public boolean putLink(File link, File root) throws IOException {
		put(link);
		return true;
	}
	
	public String getSenderName() {
		return "SmbSender";
	}

	public String getDestination() {		
		return smb.getUrl(false);
	}
	
	public String getFullDestination() {
		return smb.getUrl(true);
	}
	
	/**
	 * No probe is made; the answer is always a question mark.
	 */
	public String checkConnection() {		
		return "?";
	}
}
