package zenvizo.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import zenvizo.jms.gw.TxFile;

/**
 * SMB (CIFS) client on jcifs: a share (service) of a host, a directory in it, reached with a
 * domain, a user and a password. Lists, gets, puts, appends, renames, deletes files and makes
 * folders, names being relative to the directory.
 */
public class Smb {

	private String host;
	private String domain;
	private String service;
	private String directory;
	private String user;
	private String pass;
	private boolean debug;
	private transient NtlmPasswordAuthentication auth;

	/** Checks that the directory is there (made when missing). */
	public void connect() throws IOException {
		auth = new NtlmPasswordAuthentication(domain, user, pass);
		SmbFile dir = file("");
		if (!dir.exists()) dir.mkdirs();
		if (debug) System.err.println("Smb: connected to " + getUrl(false));
	}

	private SmbFile file(String name) throws IOException {
		if (auth == null) auth = new NtlmPasswordAuthentication(domain, user, pass);
		String n = name == null || ".".equals(name) ? "" : name.startsWith("/") ? name.substring(1) : name;
		return new SmbFile(getUrl(false) + n, auth);
	}

	/** The names in the directory, or, detailed, "name size date" lines ('/' after a folder). */
	public String[] dir(boolean detailed) throws IOException {
		SmbFile[] files = file("").listFiles();
		String[] r = new String[files.length];
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		for (int i = 0; i < files.length; i++) {
			String n = files[i].getName();
			r[i] = detailed ? n + " " + (files[i].isDirectory() ? "" : files[i].length() + " ") + sdf.format(new Date(files[i].lastModified())) : n;
		}
		return r;
	}

	/** The files of a folder (relative to the directory) with their size and date. */
	public TxFile[] detailedDir(String path) throws IOException {
		SmbFile dir = file(path == null || ".".equals(path) ? "" : path.endsWith("/") ? path : path + "/");
		SmbFile[] files = dir.listFiles();
		java.util.List<TxFile> r = new java.util.ArrayList<TxFile>();
		for (int i = 0; i < files.length; i++) {
			TxFile t = new TxFile();
			String n = files[i].getName();
			if (n.endsWith("/")) continue; // the files only, as the receivers take them
			t.setName(n);
			t.setPath(files[i].getPath());
			t.setSize(files[i].length());
			t.setRemoteDate(files[i].lastModified());
			t.setReadOnly(!files[i].canWrite());
			r.add(t);
		}
		return r.toArray(new TxFile[r.size()]);
	}

	public void get(String remoteName, File dest) throws IOException {
		copy(new SmbFileInputStream(file(remoteName)), new FileOutputStream(dest));
		if (debug) System.err.println("Smb: " + remoteName + " got in " + dest);
	}

	public void put(File f) throws IOException {
		put(f, f.getName());
	}

	public void put(File f, String remoteName) throws IOException {
		copy(new FileInputStream(f), new SmbFileOutputStream(file(remoteName)));
		if (debug) System.err.println("Smb: " + f + " put as " + remoteName);
	}

	public void append(File f, String remoteName) throws IOException {
		copy(new FileInputStream(f), new SmbFileOutputStream(file(remoteName), true));
	}

	public void delete(String remoteName) throws IOException {
		file(remoteName).delete();
	}

	public void rename(String from, String to) throws IOException {
		file(from).renameTo(file(to));
	}

	public void mkdir(String name) throws IOException {
		file(name.endsWith("/") ? name : name + "/").mkdirs();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[16384];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
		} finally {
			in.close();
			out.close();
		}
	}

	/** smb://[domain;user[:password]@]host/service/directory/ - the password shown only if asked. */
	public String getUrl(boolean withPassword) {
		StringBuilder sb = new StringBuilder("smb://");
		if (user != null && user.length() > 0) {
			if (domain != null && domain.length() > 0) sb.append(domain).append(';');
			sb.append(user);
			if (withPassword && pass != null) sb.append(':').append(pass);
			sb.append('@');
		}
		sb.append(host).append('/');
		if (service != null && service.length() > 0) sb.append(service.replaceAll("^/+|/+$", "")).append('/');
		if (directory != null && directory.replaceAll("^/+|/+$", "").length() > 0) sb.append(directory.replaceAll("^/+|/+$", "")).append('/');
		return sb.toString();
	}

	public String toString() {
		return getUrl(false);
	}

	public String getHost() { return host; }
	public void setHost(String host) { this.host = host; auth = null; }
	public String getDomain() { return domain; }
	public void setDomain(String domain) { this.domain = domain; auth = null; }
	public String getService() { return service; }
	public void setService(String service) { this.service = service; }
	public String getDirectory() { return directory; }
	public void setDirectory(String directory) { this.directory = directory; }
	public String getUser() { return user; }
	public void setUser(String user) { this.user = user; auth = null; }
	public String getPass() { return pass; }
	public void setPass(String pass) { this.pass = pass; auth = null; }
	public void setDebug(boolean debug) { this.debug = debug; }
}
