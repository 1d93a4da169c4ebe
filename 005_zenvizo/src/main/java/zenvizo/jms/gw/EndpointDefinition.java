package zenvizo.jms.gw;

import java.io.Serializable;

/**
 * One side of a gateway (jeefs.xml). This base kind is a local folder: url "file:/dir"; the
 * subclasses are the queues, the FTP/FTPS/SFTP and SMB servers, the mail accounts.
 */
public class EndpointDefinition implements Serializable
{
	private static final long serialVersionUID = 1L;

	String url;
	String user;
	String password;

	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public String getUser() { return user; }
	public void setUser(String user) { this.user = user; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + getUrl() + ")";
	}
}
