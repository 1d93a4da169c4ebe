package zenvizo.jms.gw.ftp;

import java.io.PrintWriter;

import com.jcraft.jsch.Logger;

/** Writes the JSch traces into a debug writer (nothing when it is null). */
public class SFTPLogger implements Logger
{
	PrintWriter out;
	int level = Logger.INFO;

	public SFTPLogger(PrintWriter out) {
		this.out = out;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isEnabled(int l) {
		return out != null && l >= level;
	}

	public void log(int l, String message) {
		if (out == null)
			return;
		String [] names = { "DEBUG", "INFO", "WARN", "ERROR", "FATAL" };
		out.println("SFTP " + (l >= 0 && l < names.length ? names[l] : "" + l) + ": " + message);
		out.flush();
	}
}
