package zenvizo.jms.gw.ftp;

/** The FTP transfer types, as FtpClientIntf.setType() takes them. */
public class FTPTransferType
{
	public static final int ASCII = 1;
	public static final int BINARY = 2;
}
