package zenvizo.acp.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * A connection to an ALPAGE server, on which one service at a time is opened
 * (AplkService): either a socket to the server, which first sends its 6 byte signature,
 * or an HTTP(S) tunnel through the AcpConverter servlet.
 */
public class AplkSession implements Serializable {

	static final long serialVersionUID = 1L;

	/** server signatures of the ALPAGE servers */
	static final String[] SIGNATURES = {"APL20", "ADM20", "CUS20", "EAM20", "JBP20"};

	transient Socket sock;
	transient DataInputStream inp;
	transient DataOutputStream out;
	HttpSession httpSession;

	/** the texts of the error codes */
	transient ResourceBundle ExText;

	/** default options of the services */
	short options;
	String name;
	String pass;
	Locale locale;
	String clientId;
	boolean used;

	/**
	 * Connects to a server.
	 * @param host the server host
	 * @param port the server port
	 * @param name the user
	 * @param pass the password
	 * @param options the default options of the services
	 */
	public AplkSession(final String host, final int port, final String name, final String pass, final int options)
			throws AplkException, IOException {
		init(name, pass, options);
		sock = new Socket(host, port);
		sock.setSoTimeout(10000);
		inp = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
		out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
		final byte[] sign = new byte[6];
		inp.readFully(sign);
		final String s = new String(sign, "ISO-8859-1");
		boolean known = false;
		for (int i = 0; i < SIGNATURES.length; i++) {
			if (s.equals(SIGNATURES[i] + (char) 127)) {
				known = true;
			}
		}
		if (!known) {
			end(false);
			throw new IOException("Bad server type");
		}
	}

	/**
	 * Opens a tunnel through the AcpConverter servlet.
	 * @param url the servlet URL (http or https)
	 * @param select the init-param of the servlet naming the server (host:port)
	 */
	public AplkSession(final String url, final String select, final String name, final String pass, final int options)
			throws AplkException, IOException {
		init(name, pass, options);
		httpSession = new HttpSession(url, select);
	}

	private void init(final String name, final String pass, final int options) {
		this.name = name;
		this.pass = pass;
		this.options = (short) options;
		locale = Locale.getDefault();
		ExText = ResourceBundle.getBundle("zenvizo.acp.client.AplkText", locale);
		clientId = "java-" + Integer.toHexString(System.identityHashCode(this));
	}

	/** The identifier of this client, sent with the login. */
	String getClientId() {
		return clientId;
	}

	/** Marks the session as used by a service; a session serves one service at a time. */
	synchronized void setUsed(final boolean how) throws AplkException {
		if (how && used) {
			AplkError.throwErr("-357", null, 3, ExText);
		}
		used = how;
	}

	/**
	 * Ends the session.
	 * @param logout whether the end is told to the server first
	 */
	public synchronized void end(final boolean logout) {
		used = false;
		if (logout && out != null && httpSession == null) {
			try {
				// a logout message without element
				out.writeInt(0);
				out.writeShort(0);
				out.writeShort(5);
				out.writeShort(0);
				out.writeShort(0);
				out.flush();
			} catch (final IOException e) { }
		}
		try {
			if (sock != null) {
				sock.close();
			}
		} catch (final IOException e) { }
		sock = null;
		inp = null;
		out = null;
	}
}
