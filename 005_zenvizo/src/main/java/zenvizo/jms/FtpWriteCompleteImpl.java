package zenvizo.jms;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import zenvizo.jms.gw.FtpClientIntf;
import zenvizo.jms.gw.GatewayWriteComplete;
import zenvizo.util.StringUtility;

/**
 * After a file was written on an FTP/SFTP server: with backupDirectory, the remote file is read
 * back into that directory (a backup of what the server received); with suffix, an empty
 * control file (the remote name, its extension replaced by suffix) tells the reader that the
 * file is complete.
 */
public class FtpWriteCompleteImpl implements GatewayWriteComplete
{
	boolean debug;
	PrintWriter debugWriter;
	String backupDirectory;
	String suffix;

	public void setDebug(boolean debug) { this.debug = debug; }
	public void setDebugWriter(PrintWriter w) { debugWriter = w; }
	public String getBackupDirectory() { return backupDirectory; }
	public void setBackupDirectory(String dir) { backupDirectory = dir; }
	public String getSuffix() { return suffix; }
	public void setSuffix(String suffix) { this.suffix = suffix; }

	void trace(String msg) {
		if (!debug)
			return;
		if (debugWriter != null) {
			debugWriter.println("FtpWriteCompleteImpl: " + msg);
			debugWriter.flush();
		}
		else
			System.err.println("FtpWriteCompleteImpl: " + msg);
	}

	public void writeCompleted(FtpClientIntf client, String remoteName) throws Exception {
		if (backupDirectory != null && backupDirectory.length() > 0) {
			File dir = new File(StringUtility.parseSystemProperty(backupDirectory));
			dir.mkdirs();
			File backup = new File(dir, new File(remoteName).getName());
			client.initGet(remoteName);
			InputStream is = client.getDataInputStream();
			try {
				Files.copy(is, backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			finally {
				is.close();
			}
			client.closeData();
			trace(remoteName + " backed up in " + backup);
		}
		if (suffix != null && suffix.length() > 0) {
			String ctrl = remoteName;
			int dot = ctrl.lastIndexOf('.');
			if (dot != -1)
				ctrl = ctrl.substring(0, dot);
			client.createEmptyFile(ctrl + suffix);
			trace("control file " + ctrl + suffix + " created");
		}
	}
}
