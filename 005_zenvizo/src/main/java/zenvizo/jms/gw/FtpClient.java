package zenvizo.jms.gw;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import zenvizo.jms.gw.ftp.FTPClient;
import zenvizo.jms.gw.ftp.FTPConnectMode;
import zenvizo.jms.gw.ftp.FTPException;
import zenvizo.jms.gw.ftp.FTPSWrapper;
import zenvizo.jms.gw.ftp.FTPTransferType;
import zenvizo.jms.gw.ftp.SFTPClient;
import zenvizo.util.BeanProperties;

/**
 * The FTP side of a gateway: with READ, the files of the readFrom server (those whose name
 * matches one of the filters) are listed, fetched and deleted; with WRITE, files are put on the
 * writeTo server, followed by its postCommand. The protocol (ftp, ftps, sftp) is the scheme of
 * the endpoint's url.
 */
public class FtpClient extends AbstractClient
{
	public static final int READ = 1;
	public static final int WRITE = 2;

	final GatewayDefinition gw;
	final int mode;
	final FtpEndpointDefinition endpoint;
	FtpClientIntf client;
	int timeout = 60;

	public FtpClient(GatewayDefinition gw, int mode) {
		this.gw = gw;
		this.mode = mode;
		this.endpoint = (FtpEndpointDefinition) (mode == READ ? gw.getReadFrom() : gw.getWriteTo());
	}

	public FtpEndpointDefinition getEndpoint() {
		return endpoint;
	}

	public FtpClientIntf getClient() {
		return client;
	}

	public boolean connect() throws FTPException {
		String proto = endpoint.getProtocol();
		if ("sftp".equals(proto))
			client = new SFTPClient();
		else if ("ftps".equals(proto)) {
			FTPSWrapper w = new FTPSWrapper();
			w.setProtocol("TLS");
			client = w;
		}
		else
			client = new FTPClient();
		client.init(debug, debugWriter);
		client.setGateway(this);
		client.init(endpoint.getHost(), endpoint.getPort(), debugWriter, timeout, debug);
		client.login(endpoint.getUser(), endpoint.getPassword());
		client.setConnectMode("active".equalsIgnoreCase(endpoint.getConnectMode()) ? FTPConnectMode.ACTIVE : FTPConnectMode.PASV);
		client.setType("ascii".equalsIgnoreCase(endpoint.getMode()) ? FTPTransferType.ASCII : FTPTransferType.BINARY);
		String dir = endpoint.getRemoteDirectory();
		if (dir != null && dir.length() > 0)
			client.chdir(dir);
		printDebug("gateway " + gw.getName() + " connected to " + endpoint.getUrl());
		return true;
	}

	public void disconnect() {
		if (client != null)
			client.quit();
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

	/** the files to read, in name order */
	public TxFile [] list() throws FTPException {
		List<TxFile> l = new ArrayList<TxFile>();
		for (TxFile t : client.detailedDir())
			if (!t.isDirectoty() && accepted(t.getName()))
				l.add(t);
		TxFile [] r = l.toArray(new TxFile[l.size()]);
		Arrays.sort(r, new TxFileComparator("name", false));
		return r;
	}

	/** the number of files to read */
	public int simpleList() throws FTPException {
		return list().length;
	}

	/** fetches the remote file into dir */
	public File get(TxFile f, File dir) throws Exception {
		File local = new File(dir, f.getName());
		client.initGet(f.getName());
		java.io.InputStream is = client.getDataInputStream();
		try {
			java.nio.file.Files.copy(is, local.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		finally {
			is.close();
		}
		client.closeData();
		printDebug("GET " + f.getName() + " (" + local.length() + " bytes)");
		return local;
	}

	public void delete(TxFile f) throws FTPException {
		client.delete(f.getName());
	}

	/** puts the file as remoteName, then runs the postCommand */
	public void put(File f, String remoteName) throws Exception {
		client.put(f.getAbsolutePath(), remoteName);
		printDebug("PUT " + remoteName + " (" + f.length() + " bytes)");
		String pc = endpoint.getPostCommand();
		if (pc == null || pc.length() == 0)
			return;
		if (pc.startsWith("class=")) {
			Object o = BeanProperties.GetInitializedObject(pc.substring(6));
			if (o instanceof GatewayWriteComplete)
				((GatewayWriteComplete) o).writeCompleted(client, remoteName);
		}
		else
			client.site(pc.replace("%f", remoteName));
	}
}
