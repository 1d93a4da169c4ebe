/*
 * A File that also carries a tempFile flag, set and read by callers. The constructor taking a File
 * rebuilds from that file's absolute path; the others pass straight through to File.
 */
package zenvizo.util;

import java.io.File;
import java.net.URI;

public class JB2File extends File {

	boolean tempFile;

	public JB2File(String pathname) {
		super(pathname);
	}

	public JB2File(String parent, String child) {
		super(parent, child);
	}

	public JB2File(File parent, String child) {
		super(parent, child);
	}

	public JB2File(URI uri) {
		super(uri);
	}

	public JB2File(File parent) {
		super(parent.getAbsolutePath());
	}

	public boolean isTempFile() {
		return tempFile;
	}

	public void setTempFile(boolean tempFile) {
		this.tempFile = tempFile;
	}
}
