package zenvizo.jms.gw;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.security.jce.JceSecurityProvider;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The SMB 2/3 (smbj) side of a gateway: url "smb://host[:port]/share/dir", user "DOMAIN;user".
 * With READ the files matching the filters are listed, fetched and deleted; with WRITE files
 * are put into the folder.
 */
public class SmbjClient extends AbstractClient
{
	public static final int READ = 1;
	public static final int WRITE = 2;

	final GatewayDefinition gw;
	final int mode;
	final SmbEndpointDefinition endpoint;
	SMBClient client;
	Connection connection;
	DiskShare share;
	String path = "";

	public SmbjClient(GatewayDefinition gw, int mode) {
		this.gw = gw;
		this.mode = mode;
		this.endpoint = (SmbEndpointDefinition) (mode == READ ? gw.getReadFrom() : gw.getWriteTo());
	}

	public boolean connect() throws Exception {
		URI u = new URI(endpoint.getUrl());
		String [] p = u.getPath().replaceAll("^/+", "").split("/", 2);
		path = p.length > 1 ? p[1].replaceAll("/+$", "").replace('/', '\\') : "";
		String [] du = SmbClient.domainUser(endpoint.getUser());
		client = new SMBClient(SmbConfig.builder().withSecurityProvider(new JceSecurityProvider(new BouncyCastleProvider())).build());
		connection = u.getPort() > 0 ? client.connect(u.getHost(), u.getPort()) : client.connect(u.getHost());
		AuthenticationContext ac = du[1] == null ? AuthenticationContext.anonymous()
			: new AuthenticationContext(du[1], endpoint.getPassword() == null ? new char[0] : endpoint.getPassword().toCharArray(), du[0]);
		Session session = connection.authenticate(ac);
		share = (DiskShare) session.connectShare(p[0]);
		printDebug("gateway " + gw.getName() + " connected to " + endpoint.getUrl());
		return true;
	}

	public void disconnect() {
		try {
			if (connection != null)
				connection.close();
			if (client != null)
				client.close();
		}
		catch (Exception e) {
			printDebug("disconnect", e);
		}
		share = null;
		connection = null;
		client = null;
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

	String remote(String name) {
		return path.length() == 0 ? name : path + "\\" + name;
	}

	public TxFile [] list() throws Exception {
		List<TxFile> l = new ArrayList<TxFile>();
		for (FileIdBothDirectoryInformation f : share.list(path)) {
			boolean isDir = (f.getFileAttributes() & FileAttributes.FILE_ATTRIBUTE_DIRECTORY.getValue()) != 0;
			if (isDir || !accepted(f.getFileName()))
				continue;
			TxFile t = new TxFile(f.getFileName());
			t.setSize(f.getEndOfFile());
			t.setRemoteDate(f.getLastWriteTime().toEpochMillis());
			t.setPath(remote(f.getFileName()));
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
		com.hierynomus.smbj.share.File f = share.openFile(remote(t.getName()), EnumSet.of(AccessMask.GENERIC_READ), null,
			SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null);
		try {
			InputStream is = f.getInputStream();
			Files.copy(is, local.toPath(), StandardCopyOption.REPLACE_EXISTING);
			is.close();
		}
		finally {
			f.close();
		}
		return local;
	}

	public void delete(TxFile t) throws Exception {
		share.rm(remote(t.getName()));
	}

	public void put(File local, String remoteName) throws Exception {
		com.hierynomus.smbj.share.File f = share.openFile(remote(remoteName), EnumSet.of(AccessMask.GENERIC_WRITE), null,
			SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OVERWRITE_IF, null);
		try {
			OutputStream os = f.getOutputStream();
			Files.copy(local.toPath(), os);
			os.close();
		}
		finally {
			f.close();
		}
		printDebug("PUT " + remoteName);
	}
}
