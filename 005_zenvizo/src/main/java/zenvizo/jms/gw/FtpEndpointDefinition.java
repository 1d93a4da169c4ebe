package zenvizo.jms.gw;

import java.net.URI;

/**
 * A gateway side on an FTP, FTPS (url ftps://) or SFTP (url sftp://) server: host, port, user,
 * password and remote directory come from the fields or else from the url
 * "ftp://user@host:port/dir". mode is the transfer type (binary or ascii), connectMode active
 * or passive; filter holds regular expressions on the names of the files to read; postCommand
 * runs after each write ("class=NAME prop=value" of a GatewayWriteComplete, or an FTP command
 * with %f for the file name).
 */
public class FtpEndpointDefinition extends EndpointDefinition
{
	private static final long serialVersionUID = 1L;

	String host;
	int port;
	String remoteDirectory;
	String mode = "binary";
	String connectMode = "passive";
	boolean as400Mode;
	String postCommand;
	String [] filter;

	URI uri() {
		try {
			return super.getUrl() == null ? null : new URI(super.getUrl());
		}
		catch (Exception e) {
			return null;
		}
	}

	/** ftp, ftps or sftp */
	public String getProtocol() {
		URI u = uri();
		return u == null || u.getScheme() == null ? "ftp" : u.getScheme().toLowerCase();
	}

	public String getHost() {
		if (host != null)
			return host;
		URI u = uri();
		return u == null ? null : u.getHost();
	}
	public void setHost(String host) { this.host = host; }

	public int getPort() {
		if (port > 0)
			return port;
		URI u = uri();
		if (u != null && u.getPort() > 0)
			return u.getPort();
		return "sftp".equals(getProtocol()) ? 22 : 21;
	}
	public void setPort(int port) { this.port = port; }

	@Override
	public String getUser() {
		if (super.getUser() != null)
			return super.getUser();
		URI u = uri();
		String ui = u == null ? null : u.getUserInfo();
		return ui == null ? null : ui.indexOf(':') == -1 ? ui : ui.substring(0, ui.indexOf(':'));
	}

	@Override
	public String getPassword() {
		if (super.getPassword() != null)
			return super.getPassword();
		URI u = uri();
		String ui = u == null ? null : u.getUserInfo();
		return ui == null || ui.indexOf(':') == -1 ? null : ui.substring(ui.indexOf(':') + 1);
	}

	public String getRemoteDirectory() {
		if (remoteDirectory != null)
			return remoteDirectory;
		URI u = uri();
		String p = u == null ? null : u.getPath();
		return p == null || p.length() <= 1 ? null : p.substring(1);
	}
	public void setRemoteDirectory(String dir) { remoteDirectory = dir; }

	@Override
	public String getUrl() {
		if (super.getUrl() != null)
			return super.getUrl();
		String d = getRemoteDirectory();
		return getProtocol() + "://" + (getUser() == null ? "" : getUser() + "@") + getHost() + ":" + getPort() + (d == null ? "" : "/" + d);
	}

	public String getMode() { return mode; }
	public void setMode(String mode) { this.mode = mode; }
	public String getConnectMode() { return connectMode; }
	public void setConnectMode(String connectMode) { this.connectMode = connectMode; }
	public boolean getAs400Mode() { return as400Mode; }
	public void setAs400Mode(boolean b) { as400Mode = b; }
	public String getPostCommand() { return postCommand; }
	public void setPostCommand(String postCommand) { this.postCommand = postCommand; }
	public String [] getFilter() { return filter; }
	public void setFilter(String [] filter) { this.filter = filter; }
}
