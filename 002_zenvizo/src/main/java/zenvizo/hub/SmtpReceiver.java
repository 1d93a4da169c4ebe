/*
 * Runs an embedded SMTP server that writes incoming mails as zip files into dirname, then hands
 * those files to the inherited receive logic as if they were remote entries. initialize starts the
 * server once, and dir lists its smtp_*.zip output. get only points at a file that is already
 * local, so connect and disconnect have nothing to open or close.
 */
package zenvizo.hub;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import zenvizo.jms.gw.TxFile;
import zenvizo.tools.SmtpServer;
import zenvizo.util.BeanProperties;
import zenvizo.util.StringUtility;

/**
 * this class allow mails received through SMTP to be
 * written to a directory using zip format.
 */
public class SmtpReceiver extends AbstractReceiver {
	
	SmtpServer smtp;
	
	public SmtpReceiver() {
		super();
		// The anonymous subclass presets these SmtpServer fields in its initialize override; the
		// meaning of each is defined in SmtpServer.
		smtp = new SmtpServer() {
			protected void initialize() {
				leaveAtRoot = true;
				disableZenvizoUser = true;
				useLog4j = false;
				mtaForwardAuth = true;
				disableDateInLog = true;
			}
		};
	}
	
	public static void main(String args[]) throws Exception {
		SmtpReceiver test = new SmtpReceiver();
		test.setPropFile(args[0]);
		test.run();
	}
	
	public void configure() {
		if (!StringUtility.isEmpty(propFile)) {
			BeanProperties.setProperties(StringUtility.parseSystemProperty(propFile), this, false);
			BeanProperties.setProperties(StringUtility.parseSystemProperty(propFile), smtp, false);
			printDebug("SmtpReceiver: config OK");
		}
		
	}
	
	public boolean initialize() {
				
		// The guard keeps the server from being started twice, and the server is configured and
		// started only after the superclass initialization succeeds; a false result leaves it
		// unstarted.
		if (initialized) return true;
		if (!super.initialize()) return false;
		smtp.setDirectory(dirname);
		smtp.setServerName("MTA");
		smtp.start();
		return true;
	} 
	
	public void setProperties(Properties p) {
		super.setProperties(p);
		BeanProperties.setProperties(p, smtp, false);
	}
	
	public TxFile[] dir() throws IOException {
		ArrayList<TxFile> list = new ArrayList<>();
		// Only names of the form smtp_*.zip are taken, so other files in the directory are never
		// offered. Each entry reports the local size and last-modified time as its remote values.
		String dir[] = directory.list(new FilenameFilter() { 
			public boolean accept(File dir, String name) { 
				return name.startsWith("smtp_") && name.endsWith(".zip"); 
			}
		});
		for (int i=0; i<dir.length; i++) {
			File f = new File(directory, dir[i]); 
			TxFile tx = new TxFile();
			tx.setName(f.getName());
			tx.setSize(f.length());
			tx.setRemoteDate(f.lastModified());
			list.add(tx);
		}
		return list.toArray(new TxFile[list.size()]);
	}
	
	public File get(String remoteName, File directory) throws IOException {
		// No transfer happens: the path is built under the given directory, which names the mail
		// only if the server wrote it there.
		return new File(directory, remoteName); 
	}
	
	public boolean delete(String remoteName) throws IOException {
		// Nothing is deleted, and returning false reports that to the caller.
		return false;				
	}
	
	public String getSource() {		
		// Both source strings report only the port, with localhost as the host.
		return "smtp://localhost:" + smtp.getPort();
	}
	
	public String getFullSource() {
		return "smtp://localhost:" + smtp.getPort();
	}
	
	public void connect() throws IOException {
		
	}
	
	public void disconnect() {
				
	}
	
	public String getSenderName() {
		return "SmtpReceiver";
	}
	
	public String checkConnection() {
		return "?";
	}
}
