/*
 * Unpacks each processed zip file into a configured directory, then can remove the source archive
 * and one named entry from the output. Failures are printed and swallowed, so the caller carries
 * on.
 */
package zenvizo.hub;

import java.io.File;

import zenvizo.jms.filter.MessageProcessed;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;
import zenvizo.util.ZipUtility;

/**
 * class allowing to unzip a file after receiving it
 */
@ClassVersion(
		date="04/10/2021",
		reason="deleteEntry")
public class UnzipFile implements MessageProcessed {
	
	String directory;
	boolean keep;
	String deleteEntry;
	
	public UnzipFile() {		
	}
	
	public void messageProcessed(File file) {
		try {
			// The directory setting may hold system property references and is created when
			// missing.
			File dir = new File(StringUtility.parseSystemProperty(directory));
			if (!dir.exists()) dir.mkdirs();
			ZipUtility.Unzip(file, dir);
			// An unzip failure jumps to the catch, so the source file is deleted only after a
			// successful extraction.
			if (!keep) {
				file.delete();
			}
			if (!StringUtility.isEmpty(deleteEntry)) {
				// deleteEntry is resolved against the output directory, so it can name an
				// extracted file to drop.
				File f = new File(dir, deleteEntry);
				if (f.exists()) f.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getDirectory() {
		return directory;
	}
	
	public void setDirectory(String directory) {
		this.directory = directory;
	}
	
	public boolean isKeep() {
		return keep;
	}
	
	public void setKeep(boolean keep) {
		this.keep = keep;
	}
	
	public String getDeleteEntry() {
		return deleteEntry;
	}
	
	public void setDeleteEntry(String deleteEntry) {
		this.deleteEntry = deleteEntry;
	}
}
