/*
 * Declares the operations a TCP transfer port performs on a remote store: changing directory,
 * deleting, creating and renaming entries, raw commands, stream upload and download, listing, and
 * file metadata and existence checks.
 */
package zenvizo.process.port.tcp;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public interface TransfertOperations
{
	public void chdir(String fullName);

	public void delete(String fullName);

	public void mkdir(String fullName);

	public void rename(String source, String target);

	public String sendCommand(String cmd);

	public void put(String toFile, OutputStream os);

	public InputStream get(String fromFile);

	public String[] list();

	public Date lastModified(String file);

	public long size(String file);

	public boolean exists(String file);

	public int numberOfEntries();

	public void createEmptyFile(String targetFile);

	public boolean hasControlFile(String fileName, String controlFile);
}
