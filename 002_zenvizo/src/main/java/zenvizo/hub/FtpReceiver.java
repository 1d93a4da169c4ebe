/*
 * Fetches files from an FTP server for the base receiver, passing every remote action to one Ftp
 * client. configure and setProperties apply the same properties to this object and to that client,
 * so one configuration file sets both. connect, dir, get, delete and disconnect map directly to
 * client calls on the current remote folder.
 */
package zenvizo.hub;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import zenvizo.jms.gw.TxFile;
import zenvizo.tools.Ftp;
import zenvizo.util.BeanProperties;
import zenvizo.util.StringUtility;

public class FtpReceiver extends AbstractReceiver {

	Ftp ftp = new Ftp();

	public static void main(String[] args) throws Exception {
		FtpReceiver test = new FtpReceiver();
		test.setPropFile(args[0]);
		test.run();
	}

	public void configure() {
		if(!StringUtility.isEmpty(propFile)) {
			BeanProperties.setProperties(StringUtility.parseSystemProperty(propFile), this, false);
			BeanProperties.setProperties(StringUtility.parseSystemProperty(propFile), ftp, false);
			printDebug("FtpReceiver: config OK");
		}
	}
	
	public void setProperties(Properties p) {
		super.setProperties(p);
		BeanProperties.setProperties(p, ftp, false);
	}
	
	@Override
	public void connect() throws IOException {
		ftp.connect();
	}

	@Override
	public void disconnect() {
		// Failures while disconnecting are dropped without any message.
		try {
			ftp.disconnect();
		} catch (Exception e) {}
	}

	@Override
	public TxFile[] dir() throws IOException {
		// "." lists the remote folder the client is in after connect.
		return ftp.detailedDir(".");
	}
	
	@Override
	public File get(String remoteName,File directory) throws IOException {
		// The local target name comes from computeDestinationFile, not directly from the remote
		// name.
		File dest = computeDestinationFile(directory,remoteName);
		ftp.get(remoteName,dest);
		return dest;
	}

	@Override
	public boolean delete(String remoteName) throws IOException {
		// Failures come out only as an IOException; a normal return always reports true.
		ftp.delete(remoteName);
		return true;
	}

	@Override
	public String getSenderName() {
		return "FtpReceiver";
	}
	
	@Override
	public String getSource() {
		return ftp.getUrl(false);
	}

	@Override
	public String getFullSource() {
		return ftp.getUrl(true);
	}

	@Override
	public String checkConnection() {
		return "?";
	}

	
}
