package zenvizo.jms.gw;

/**
 * Called once a gateway or an FTP port has written a file on a remote server: the post-command
 * "class=NAME prop=value ..." of a writer.
 */
public interface GatewayWriteComplete
{
	void writeCompleted(FtpClientIntf client, String remoteName) throws Exception;
}
