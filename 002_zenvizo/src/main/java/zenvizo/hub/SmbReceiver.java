/*
 * Receives files from an SMB share by delegating each transfer to one Smb helper, created in the
 * constructor and configured from the same properties as the receiver. dir lists the share's
 * current directory, get downloads into the local file chosen by computeDestinationFile, and
 * delete removes the remote file. connect opens the share and disconnect does nothing.
 */
package zenvizo.hub;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import zenvizo.jms.gw.TxFile;
import zenvizo.tools.Smb;
import zenvizo.util.BeanProperties;
import zenvizo.util.StringUtility;

/**
 * this class allow a file to be received through SMB protocol
 */
public class SmbReceiver extends AbstractReceiver {
	
	Smb smb;
	
	public SmbReceiver() {
		super();
		smb = new Smb();
	}
	
	public static void main(String args[]) throws Exception {
		SmbReceiver test = new SmbReceiver();
		test.setPropFile(args[0]);
		test.run();
	}
	
	public void configure() {
		// Nothing is loaded when propFile is empty; otherwise the path is expanded and the same
		// file fills both this bean and smb.
		if (!StringUtility.isEmpty(propFile)) {
			BeanProperties.setProperties(StringUtility.parseSystemProperty(propFile), this, false);
			BeanProperties.setProperties(StringUtility.parseSystemProperty(propFile), smb, false);
			printDebug("SmbReceiver: config OK");
		}
	}
	
	public void setProperties(java.util.Properties p) {
		super.setProperties(p);
		BeanProperties.setProperties(p, smb, false);
	}
	
	public void connect() throws IOException {
		smb.connect();
	}
	
	public void disconnect() {
	}
	
	public TxFile[] dir() throws IOException {
		return smb.detailedDir(".");
	}
	
	public File get(String remoteName, File directory) throws IOException {
		File dest = computeDestinationFile(directory, remoteName);
		smb.get(remoteName, dest);
		return dest;
	}
	
	/**
	 * Returns true whenever smb.delete returns, so a failure can only surface as an exception.
	 */
	public boolean delete(String remoteName) throws IOException {
		smb.delete(remoteName);
		return true;
	}
	
	public String getSenderName() {
		return "SmbReceiver";
	}
	
	public String getSource() {
		return smb.getUrl(false);
	}

	public String getFullSource() {
		return smb.getUrl(true);
	}
	
	public String checkConnection() {		
		return "?";
	}
}
