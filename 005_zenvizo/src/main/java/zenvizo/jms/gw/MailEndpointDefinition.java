package zenvizo.jms.gw;

/**
 * A gateway side that is a mail account: read with proto pop3 or imap (pop3s, imaps) on
 * host:port (-1 for the protocol's port), written through smtpHost to the address to.
 * mdnOnly keeps only the delivery notifications.
 */
public class MailEndpointDefinition extends EndpointDefinition
{
	private static final long serialVersionUID = 1L;

	String proto = "pop3";
	String host;
	int port = -1;
	String smtpHost;
	int smtpPort = -1;
	String to;
	String from;
	String folder = "INBOX";
	boolean mdnOnly;

	public String getProto() { return proto; }
	public void setProto(String proto) { this.proto = proto; }
	public String getHost() { return host; }
	public void setHost(String host) { this.host = host; }
	public int getPort() { return port; }
	public void setPort(int port) { this.port = port; }
	public String getSmtpHost() { return smtpHost; }
	public void setSmtpHost(String smtpHost) { this.smtpHost = smtpHost; }
	public int getSmtpPort() { return smtpPort; }
	public void setSmtpPort(int smtpPort) { this.smtpPort = smtpPort; }
	public String getTo() { return to; }
	public void setTo(String to) { this.to = to; }
	public String getFrom() { return from; }
	public void setFrom(String from) { this.from = from; }
	public String getFolder() { return folder; }
	public void setFolder(String folder) { this.folder = folder; }
	public boolean isMdnOnly() { return mdnOnly; }
	public void setMdnOnly(boolean b) { mdnOnly = b; }

	@Override
	public String getUrl() {
		if (super.getUrl() != null)
			return super.getUrl();
		return proto + "://" + (getUser() == null ? "" : getUser() + "@") + host + (port > 0 ? ":" + port : "");
	}
}
