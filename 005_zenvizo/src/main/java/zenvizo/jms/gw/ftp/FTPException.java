package zenvizo.jms.gw.ftp;

/** An FTP, FTPS or SFTP failure; the cause is the library's exception when there is one. */
public class FTPException extends java.io.IOException
{
	private static final long serialVersionUID = 1L;

	int replyCode = -1;

	public FTPException(String message) {
		super(message);
	}

	public FTPException(String message, int replyCode) {
		super(message);
		this.replyCode = replyCode;
	}

	public FTPException(Throwable cause) {
		super(cause.getMessage() == null ? cause.toString() : cause.getMessage(), cause);
	}

	public FTPException(String message, Throwable cause) {
		super(message, cause);
	}

	/** the server's reply code, or -1 */
	public int getReplyCode() {
		return replyCode;
	}
}
