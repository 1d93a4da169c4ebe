package zenvizo.jms.gw.ftp;

/** The FTP data connection modes, as FtpClientIntf.setConnectMode() takes them. */
public class FTPConnectMode
{
	public static final int ACTIVE = 1;
	public static final int PASV = 2;
}
