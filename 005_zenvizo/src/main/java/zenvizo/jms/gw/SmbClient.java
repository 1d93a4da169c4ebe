package zenvizo.jms.gw;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

/**
 * The SMB (v1, jcifs) side of a gateway: url "smb://host/share/dir/", user "DOMAIN;user".
 * With READ the files matching the filters are listed, fetched and deleted; with WRITE files
 * are put into the folder.
 */
public class SmbClient extends AbstractClient
{
	public static final int READ = 1;
	public static final int WRITE = 2;

	final GatewayDefinition gw;
	final int mode;
	final SmbEndpointDefinition endpoint;
	NtlmPasswordAuthentication auth;
	SmbFile dir;

	public SmbClient(GatewayDefinition gw, int mode) {
		this.gw = gw;
		this.mode = mode;
		this.endpoint = (SmbEndpointDefinition) (mode == READ ? gw.getReadFrom() : gw.getWriteTo());
	}

	static String [] domainUser(String user) {
		if (user == null)
			return new String [] { null, null };
		int sep = user.indexOf(';');
		if (sep == -1)
			sep = user.indexOf('\\');
		return sep == -1 ? new String [] { null, user } : new String [] { user.substring(0, sep), user.substring(sep + 1) };
	}

	public boolean connect() throws Exception {
		String [] du = domainUser(endpoint.getUser());
		auth = new NtlmPasswordAuthentication(du[0], du[1], endpoint.getPassword());
		String url = endpoint.getUrl();
		if (!url.endsWith("/"))
			url += "/";
		dir = new SmbFile(url, auth);
		if (!dir.exists())
			throw new java.io.IOException(endpoint.getUrl() + " not found");
		printDebug("gateway " + gw.getName() + " connected to " + endpoint.getUrl());
		return true;
	}

	public void disconnect() {
		dir = null;
	}

	boolean accepted(String name) {
		String [] f = endpoint.getFilter();
		if (f == null || f.length == 0)
			return true;
		for (String p : f)
			if (Pattern.matches(p, name))
				return true;
		return false;
	}

	public TxFile [] list() throws Exception {
		List<TxFile> l = new ArrayList<TxFile>();
		for (SmbFile f : dir.listFiles()) {
			if (f.isDirectory() || !accepted(f.getName()))
				continue;
			TxFile t = new TxFile(f.getName());
			t.setSize(f.length());
			t.setRemoteDate(f.lastModified());
			t.setPath(f.getPath());
			l.add(t);
		}
		TxFile [] r = l.toArray(new TxFile[l.size()]);
		Arrays.sort(r, new TxFileComparator("name", false));
		return r;
	}

	public int simpleList() throws Exception {
		return list().length;
	}

	public File get(TxFile t, File localDir) throws Exception {
		File local = new File(localDir, t.getName());
		InputStream is = new SmbFileInputStream(new SmbFile(dir, t.getName()));
		try {
			Files.copy(is, local.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		finally {
			is.close();
		}
		return local;
	}

	public void delete(TxFile t) throws Exception {
		new SmbFile(dir, t.getName()).delete();
	}

	public void put(File f, String remoteName) throws Exception {
		OutputStream os = new SmbFileOutputStream(new SmbFile(dir, remoteName));
		try {
			Files.copy(f.toPath(), os);
		}
		finally {
			os.close();
		}
		printDebug("PUT " + remoteName);
	}
}
