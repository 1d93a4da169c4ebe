package zenvizo.jms.gw;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.internet.MailDateFormat;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import zenvizo.util.MailAccount;

/**
 * A POP3 client of a mail account, by its protocol commands: connect (SSL with ssl, STLS with
 * tls), logon (USER/PASS), RETR a mail into a file, DELE a mail or the mails older than a date,
 * close (QUIT, which commits the deletions). The commands and replies are traced on the debug
 * output (the password hidden).
 */
public class PopClient extends AbstractClient
{
	final GatewayDefinition gw;
	final MailAccount account;
	Socket socket;
	BufferedReader in;
	OutputStream out;

	public PopClient(GatewayDefinition gw, MailAccount account) {
		this.gw = gw;
		this.account = account;
	}

	/** the traces go to ps */
	public void setDebugOut(PrintStream ps) {
		setDebugWriter(new PrintWriter(ps, true));
		setLaconicDebug(true);
	}

	int port() {
		if (account.getPort() > 0)
			return account.getPort();
		return account.isSsl() ? 995 : 110;
	}

	public void connect() throws IOException {
		int timeout = account.getTimeout() > 0 ? account.getTimeout() : 30000;
		socket = account.isSsl() ? SSLSocketFactory.getDefault().createSocket() : new Socket();
		socket.connect(new InetSocketAddress(account.getHost(), port()), timeout);
		socket.setSoTimeout(timeout);
		open();
		printDebug("connected to " + account.getHost() + ":" + port());
		read();
		if (account.isTls() && !account.isSsl()) {
			cmd("STLS");
			socket = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, account.getHost(), port(), true);
			((SSLSocket) socket).startHandshake();
			open();
		}
	}

	void open() throws IOException {
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
		out = socket.getOutputStream();
	}

	public void logon() throws IOException {
		cmd("USER " + account.getUser());
		cmd("PASS " + account.getPassword());
	}

	/** QUIT: the mails marked deleted are removed */
	public void close() throws IOException {
		try {
			if (socket != null && !socket.isClosed())
				cmd("QUIT");
		}
		finally {
			if (socket != null)
				socket.close();
			socket = null;
		}
	}

	public void deleteCmd(int n) throws IOException {
		cmd("DELE " + n);
	}

	/** mail n written into file */
	public void retrCmd(int n, File file) throws IOException {
		cmd("RETR " + n);
		OutputStream os = new FileOutputStream(file);
		try {
			List<String> lines = multiLine();
			for (String l : lines)
				os.write((l + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		}
		finally {
			os.close();
		}
		printDebug("mail " + n + " saved in " + file.getAbsolutePath());
	}

	/**
	 * deletes the mails whose Date is before time (ms since 1970), at most max of them (all with
	 * max 0); returns how many were marked deleted
	 */
	public int deleteOlderThan(long time, int max) throws IOException {
		cmd("LIST");
		List<String> list = multiLine();
		MailDateFormat df = new MailDateFormat();
		int deleted = 0;
		for (String l : list) {
			if (max > 0 && deleted >= max)
				break;
			int n = Integer.parseInt(l.trim().split("\\s+")[0]);
			cmd("TOP " + n + " 0");
			Date date = null;
			for (String h : multiLine()) {
				if (date == null && h.toLowerCase().startsWith("date:")) {
					try {
						date = df.parse(h.substring(5).trim());
					}
					catch (java.text.ParseException e) {
						printDebug("mail " + n + ": bad date " + h);
					}
				}
			}
			if (date != null && date.getTime() < time) {
				deleteCmd(n);
				deleted++;
			}
		}
		return deleted;
	}

	/** sends the command, returns the +OK reply; an -ERR reply throws */
	String cmd(String c) throws IOException {
		printDebug("--> " + (c.startsWith("PASS ") ? "PASS xxxxxxxx" : c));
		out.write((c + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		return read();
	}

	String read() throws IOException {
		String s = in.readLine();
		printDebug("<-- " + s);
		if (s == null)
			throw new IOException("connection closed by " + account.getHost());
		if (!s.startsWith("+OK"))
			throw new IOException(s);
		return s;
	}

	/** the lines of a multi-line reply, dot-unstuffed, without the final "." */
	List<String> multiLine() throws IOException {
		List<String> l = new ArrayList<String>();
		String s;
		while ((s = in.readLine()) != null && !".".equals(s))
			l.add(s.startsWith("..") ? s.substring(1) : s);
		if (s == null)
			throw new IOException("connection closed by " + account.getHost());
		return l;
	}
}
