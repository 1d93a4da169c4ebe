package zenvizo.port.vfs;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.auth.StaticUserAuthenticator;
import org.apache.commons.vfs2.impl.DefaultFileSystemConfigBuilder;

/**
 * A port to a folder reached through Apache Commons VFS (file:, ftp:, sftp:, http:, zip: … URLs),
 * tested by PortTester as "vfs-sync": connect resolves the folder of the url with the user and
 * password, simpleList counts (and with verbose prints) its entries.
 */
public class VfsClient {
	String url;
	String user;
	String password;
	String domain;
	boolean debug;
	boolean verbose;

	transient FileSystemManager manager;
	transient FileObject folder;

	public void setUrl(String val) { url = val; }
	public String getUrl() { return url; }
	public void setUser(String val) { user = val; }
	public String getUser() { return user; }
	public void setPassword(String val) { password = val; }
	public void setDomain(String val) { domain = val; }
	public void setDebug(boolean how) { debug = how; }
	public void setVerbose(boolean how) { verbose = how; }

	public void connect() throws FileSystemException {
		if (url == null)
			throw new IllegalArgumentException("vfs: no url");
		manager = VFS.getManager();
		FileSystemOptions opts = new FileSystemOptions();
		if (user != null)
			DefaultFileSystemConfigBuilder.getInstance().setUserAuthenticator(opts, new StaticUserAuthenticator(domain, user, password));
		folder = manager.resolveFile(url, opts);
		if (!folder.exists())
			throw new FileSystemException("vfs: " + url + " does not exist");
		if (debug)
			System.err.println("VfsClient: connected to " + folder.getName().getFriendlyURI());
	}

	/**
	 * @return the number of entries of the folder (1 when the url names a file), -1 on error
	 */
	public int simpleList() {
		try {
			if (folder.getType() != FileType.FOLDER) {
				if (verbose)
					System.err.println(folder.getName().getBaseName() + " " + folder.getContent().getSize());
				return 1;
			}
			FileObject[] children = folder.getChildren();
			if (verbose)
				for (int i = 0; i < children.length; i++)
					System.err.println(children[i].getName().getBaseName()
							+ (children[i].getType() == FileType.FOLDER ? "/" : " " + children[i].getContent().getSize()));
			return children.length;
		}
		catch (FileSystemException x) {
			if (debug)
				x.printStackTrace();
			return -1;
		}
	}

	public void disconnect() {
		if (folder != null) {
			try {
				folder.close();
			}
			catch (FileSystemException x) {
				if (debug)
					x.printStackTrace();
			}
			manager.closeFileSystem(folder.getFileSystem());
		}
		folder = null;
	}
}
