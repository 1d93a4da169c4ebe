package zenvizo.acp.client;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Represents a dialog with an ALPAGE server on a given application.
 * 
 * An AplkService is used to connect an ALPAGE server to receive or send a
 * message. Once the dialog is established by calling the constructor method, a
 * user may receive a description, i.e. an ordered list of data
 * field(s) with their data type, for the messages that he will exchange. He
 * can send or receive messages of type AplkMess.
 * 
 * @see AplkSession
 * @see AplkMess
 * @see AplkDataDescription
 * @see AplkData
 * @see AplkException
 */

public final class AplkService extends AplkDef implements Serializable {

	/** Current session */
	transient AplkSession sess;

	/** Service status */
	protected short state = STATE_RECEIVE;

	/** Service options */
	protected short options;

	/** Name of the requested service class */
	protected String service;

	/** ID name of the server session */
	String sess_id;

	/**
	 * Indicator showing if a <I>End </I> (or <I>Logout/Quit</I>)
	 * message has been received
	 */
	boolean end_received;

	/**
	 * True until a first reply has been received; an error reply received
	 * meanwhile ends the service
	 */
	boolean after_call = true;

	/** Returned code of <I>End </I> (or <I>Logout/Quit</I>) message */
	int end_code;

	/** Input message description */
	Vector describeIn;

	/** Output message description */
	Vector describeOut;

	/**
	 * Login call. Sent at init when option 0x100 is set, otherwise sent
	 * together with the first message.
	 */
	AplkMess call;

	/** Locale handling for messages */
	protected ResourceBundle ExText = null;

	public AplkService() {

	}

	protected void init(final AplkSession session, final String service, final String addr) throws AplkException, IOException {

		if (session == null) {
			// Dereferences session while it is null, so a null session surfaces as a
			// NullPointerException rather than the intended error.
			AplkError.throwErr("-356", null, 3, session.ExText);
		}

		try {
			// Marks the session as used first; if it is already in use the exception is passed on
			// before anything is built.
			session.setUsed(true);
		} catch (final AplkException e) {
			throw e;
		}

		if (service == null) {
			AplkError.throwErr("-350", null, 3, session.ExText);
		}

		// An option of 0 from the constructors means "use the session's options".
		if (options == 0) {
			options = session.options;
		}

		sess = session;
		ExText = sess.ExText;

		// Send login
		call = new AplkMess(sess);
		call.putData(session.getClientId(), 0);
		// Only the low byte of the options goes in the login call.
		call.putData(options & 0xff, 1);

		String inaddr = null;
		try {
			byte[] ia = null;
			if (addr == null) {
				ia = InetAddress.getLocalHost().getAddress();
			} else {
				ia = InetAddress.getByName(addr).getAddress();
			}
			int iia = ia[0] & 0xff;
			iia <<= 8;
			iia += ia[1] & 0xff;
			iia <<= 8;
			iia += ia[2] & 0xff;
			iia <<= 8;
			iia += ia[3] & 0xff;
			inaddr = Integer.toHexString(iia);
			final StringBuffer sb = new StringBuffer();
			for (int j = (8 - inaddr.length()); j > 0; j--) {
				sb.append('0');
			}
			sb.append(inaddr);
			inaddr = sb.toString();
		} catch (final Throwable e) {
		}
		call.putData(inaddr, 2); // hexa IP, ex:'7f000001'
		call.putData((Integer)null, 3);
		call.putData(session.name, 4);
		call.putData(session.pass, 5);
		call.putData(service, 6);
		call.putData(session.locale.getLanguage(), 7);
		// Positions 8 to 17 are sent as empty strings; the first message's data is appended from
		// position 18 by sendMessage.
		for (int i = 8; i < 17; i++) {
			call.putData("", i);
		}
		call.putData("", 17);

		state = STATE_SEND;

		// With option 0x100 the login call is sent now as type 10 and the service waits for a
		// reply; otherwise state 1 keeps it until the first sendMessage.
		if ((options & 0x100) == 0x100) {
			call.msg_2send = 10;
			call.serialize(this);
			state = STATE_RECEIVE;
			call.reset();
		}
		
		// Sets a 120 second read timeout; without a socket, as over HTTP, the NullPointerException
		// is swallowed.
		try { sess.sock.setSoTimeout(120000); }
		catch (final NullPointerException e) { }
	}

	/**
	 * Creates an ALPAGE Service with the options of the session.
	 * 
	 * @param session
	 *            is the connection event initiated with the remote server,
	 * @param service
	 *            is the name of the requested service.
	 * 
	 * @exception IOException
	 *                IO Socket problem.
	 */
	public AplkService(final AplkSession session, final String service) throws AplkException, IOException {

		init(session, service, null);
	}

	/**
	 * Creates an ALPAGE Service with additional options.
	 * 
	 * @param session
	 *            is the connection event initiated with the remote server,
	 * @param service
	 *            is the name of the requested service,
	 * @param opt
	 *            is a desired service option.
	 * 
	 * @exception IOException
	 *                IO Socket problem.
	 */
	public AplkService(final AplkSession session, final String service, final int opt) throws AplkException, IOException {

		options = (short) opt;
		init(session, service, null);
	}

	/**
	 * Creates an ALPAGE Service with additional options and a given address.
	 * 
	 * @param session
	 *            is the connection event initiated with the remote server,
	 * @param service
	 *            is the name of the requested service,
	 * @param opt
	 *            is a desired service option.
	 * @param addr
	 *            is the host whose address is sent with the login (local
	 *            host if null).
	 * 
	 * @exception IOException
	 *                IO Socket problem.
	 */
	public AplkService(final AplkSession session, final String service, final int opt, final String addr) throws AplkException, IOException {

		options = (short) opt;
		init(session, service, addr);
	}

	/**
	 * Returns the service session id.
	 * 
	 * @return The session Id as returned by the server.
	 */
	public synchronized String getId() {
		return sess_id;
	}

	/**
	 * Returns the state of the service.
	 * 
	 * @see zenvizo.acp.client.AplkDef
	 * @return The state of the service.
	 */
	public synchronized int getState() {
		return state;
	}

	/** Ends the service */
	@Override
	protected void finalize() throws Throwable {
		end();
		super.finalize();
	}

	/** Ends the service and releases its session */
	synchronized void end() {
		// State 8 makes every later sendMessage fail.
		state = STATE_ENDED;
		
		if (sess != null) {
			try {
				sess.setUsed(false);
			} catch (final AplkException e) { }

			sess = null;
		}
		
	}

	private synchronized void fillDescription(final Vector descr, final int size, final AplkMess mess) {
		
		// Each description item uses three consecutive elements, so item i is built from elements
		// 3i, 3i+1 and 3i+2.
		for (int i = 0, j = 0; i < size; i++, j = j + 3) {
			descr.addElement(new AplkDataDescription((AplkData) mess.msg.elementAt(j), (AplkData) mess.msg.elementAt(j + 1), (AplkData) mess.msg.elementAt(j + 2)));
		}

	}

	// description methods
	/**
	 * Verifies if this session has an input message description.
	 * 
	 * @return <I>true</I> if the session has an associated input message
	 *         description, or <I>false </I> otherwise.
	 */
	public synchronized boolean hasInputDescription() {
		if (describeIn != null) {
			return true;
		} 
		return false;
	}

	/**
	 * Verifies if this session has an output message description.
	 * 
	 * @return <I>true</I> if the session has an associated output message
	 *         description, or <I>false </I> otherwise.
	 */
	public synchronized boolean hasOutputDescription() {

		if (describeOut != null) {
			return true;
		} 
		return false;

	}

	/**
	 * Return the number of elements in the input message description, if
	 * description exists.
	 * 
	 * @return the number of elements in the input message description or 0 if
	 *         the description does not exist.
	 */
	public synchronized int inputSize() {

		if (describeIn == null) {
			return 0;
		}
		return describeIn.size();

	}

	/**
	 * Return the number of elements in the output message description, if
	 * description exists.
	 * 
	 * @return the number of elements in the output message description or 0 if
	 *         the description does not exist.
	 */
	public synchronized int outputSize() {
		if (describeOut == null) {
			return 0;
		}
		return describeOut.size();

	}

	/**
	 * Return information on an element of the input message description if
	 * description exists. <I>which</I> is the 0-based position of the
	 * description item.
	 * 
	 * @return information on a field of the input message description, or null.
	 */
	public synchronized AplkDataDescription getInputDescription(final int which) {

		if (describeIn == null) {
			return null;
		}
		return (AplkDataDescription) describeIn.elementAt(which);

	}

	/**
	 * Return information on an element of the output message description, if
	 * description exists.
	 * 
	 * @param which
	 *            is the 0-based position of description item.
	 * 
	 * @return information on a field of the output message description, or null.
	 */
	public synchronized AplkDataDescription getOutputDescription(final int which) {
		if (describeOut == null) {
			return null;
		}
		return (AplkDataDescription) describeOut.elementAt(which);
	}

	/**
	 * Reads messages from the session into <I>mess</I> until one carries data
	 * or asks to keep the dialog. Description messages fill the input and
	 * output descriptions, timeout messages change the socket timeout, and
	 * confirm requests are answered automatically unless option 0x200 is set.
	 * 
	 * @param mess
	 *            the received message.
	 * 
	 * @return The number of data items read.
	 * 
	 * @exception AplkException
	 *                the service is not in a receiving state, or the server
	 *                returned an error.
	 * @exception IOException
	 *                socket Error or timeout.
	 */
	public synchronized int receiveMessage(final AplkMess mess) throws AplkException, IOException {

		// Receiving is only allowed in state 4, reached after a send or a previous receive that
		// expects more.
		if (state != STATE_RECEIVE) {
			AplkError.throwErr("-351", null, 3, ExText);
		}

		int size;
		while (true) {

			size = mess.deserialize(this); // gets the message, now it has to be treated

			switch (mess.msg_current) {

			case 2:

				synchronized (this) {
					// Description messages fill describeOut (type 2) or describeIn (type 9) and
					// are emptied, so the loop goes on to read the next message.
					describeOut = new Vector(size / 3);
					fillDescription(describeOut, size / 3, mess);
				}

				mess.msg.setSize(0);
				size = 0;
				break;

			case 12:

				final int err = ((Integer) mess.Value(0)).intValue();
				// An error as the first reply ends the service; codes -8 and -9 also end the
				// session.
				if (after_call) {
					if ((err == -8) || (err == -9)) {
						sess.end(false);
					}
					end();
				}
				if ((err != -8) && (err != -9)) {
					AplkError.throwErr(((Integer) mess.Value(0)).toString(), (String) mess.Value(1), 3, ExText);
					break;
				}

				AplkError.throwErr(((Integer) mess.Value(0)).toString(), (String) mess.Value(1), 3, ExText);
				break;

			case 8:

				// Flag 0x200 carries a new socket timeout in seconds at position 0, e.g. 30 gives
				// 30000 ms.
				if ((mess.msg_flags & 0x200) == 0x200) {
					try {
						sess.sock.setSoTimeout(((Integer) mess.Value(0)).intValue() * 1000);
					} catch (final NullPointerException e) { }
				
					mess.msg.setSize(0);
					size = 0;
				}
				else if ((mess.msg_flags & 4) == 4) {
					mess.msg_current = 64;
					mess.putData(1, 0);
				} 
				else if ((mess.msg_flags & 8) == 8) {
					mess.msg_current = 64;
					mess.putData(0, 0);
				} 
				else if ((mess.msg_flags & 0x100) == 0x100) {
					mess.msg_current = 64;
					mess.putData(0, 0);
					state = STATE_RECEIVE;
					// An error notice from the server is returned as a confirmation of 0 and
					// raised as error -500 while the service stays in state 4.
					AplkError.throwErr("-500", null, 5, ExText);
				}

				break;

			case 9:

				synchronized (this) {
					describeIn = new Vector(size / 3);
					fillDescription(describeIn, size / 3, mess);
				}

				mess.msg.setSize(0);
				size = 0;
				break;

			default:
				break;
			}

			// Confirm requests are answered with acceptance automatically unless option 0x200
			// hands them to the caller.
			if (((mess.msg_flags & 2) == 2) && ((options & 0x200) == 0)) {

				final AplkMess confirm = new AplkMess(sess, 2);

				confirm.putConfirmResponse(true);
				sendMessage(confirm);

				// Clears the confirm bit so the caller is not put in the waiting-for-confirmation
				// state.
				mess.msg_flags = (short) (mess.msg_flags ^ 2);

				if (mess.msg_current == 8) {
					mess.msg.setSize(0);
					size = 0;
				}
			}

			// Loops past messages left without data unless the server expects the client to send
			// next (msg_next 1).
			if ((size != 0) || (mess.msg_next == 1)) {
				break;
			}
		}

		after_call = false;

		// Attente de confirmation
		if ((mess.msg_flags & 2) == 2) {
			// State 2 lets only a confirm response or error message be sent next.
			state = STATE_CONFIRM;
			return size;
		} 
		// Logout/LogoutRet
		else if (mess.msg_current == 5) {
			end();
			return 1;
		}
		// pas de type à renvoyer pour ceux-ci
		if ((mess.msg_current == 9) || (mess.msg_current == 2)) {
			// Description messages are reported to the caller as type 8.
			mess.msg_current = 8;
		}
		switch (mess.msg_next) {

		case 1:
			state = STATE_SEND;
			break;
		case 3:
		case 4:
			state = STATE_RECEIVE;
			break;
		default:
			break;
		}

		if ((mess.msg_flags & 0x100) == 0x100) {
			AplkError.throwErr("-500", null, 5, ExText);
		}

		return size;
	}

	/**
	 * Sends a message to the server, after checking that the service is in a
	 * state allowing it. The first message sent after the login call is sent
	 * together with that call.
	 * 
	 * @return the number of data elements sent.
	 * 
	 * @exception AplkException
	 *                the message or the service state does not allow sending.
	 * @exception IOException
	 *                socket Error or closing observed.
	 */
	public synchronized int sendMessage(final AplkMess mess) throws AplkException, IOException {

		if (mess.msg_2send == 0) {
			AplkError.throwErr("-352", null, 3, ExText);
		}

		switch (state) {

		case STATE_SEND:

			if ((mess.msg_2send == 8) && (mess.msg_flags != 256)) {
				AplkError.throwErr("-353", null, 3, ExText);
			}

			// Without option 0x100 the login was not sent yet, so the first message is appended to
			// the call from position 18 and sent as type 11.
			if (((options & 0x100) != 0x100) && (call != null)) {

				// Setting 0x100 makes sure the login is merged into only one message.
				options |= 0x100;

				final int l = mess.getSize();
				for (int i = 0; i < l; i++) {
					call.put(mess.getAplkData(i), 18 + i);
				}

				call.msg_2send = 11;

				final int i = call.serialize(this);

				call.reset();
				state = STATE_RECEIVE;
				call = null;

				return i;
			}

			break;

		case STATE_CONFIRM:

			// While a confirmation is awaited only a type 8 message with flags exactly 4, 8 or 256
			// may be sent.
			if ((mess.msg_2send != 8) || ((mess.msg_flags != 4) && (mess.msg_flags != 8) && (mess.msg_flags != 256))) {
				AplkError.throwErr("-354", null, 3, ExText);
			}

			break;

		case STATE_ENDED:

			AplkError.throwErr("-355", null, 3, ExText);
			break;
		}

		state = STATE_RECEIVE;
		return mess.serialize(this);
	}

	/**
	 * Returns the timeout value associated to the socket.
	 * 
	 * @return the timeout value associated to the socket, in
	 *         milliseconds, or -1 in case of problem. If the timeout
	 *         value is 0, the timeout is infinite.
	 */
	public int getTimeout() {

		try {
			return sess.sock.getSoTimeout();
		} catch (final Throwable e) { }
		return -1;
	}

	public void setSession(final AplkSession session) { 
		sess = session;
	}

	/** Sends an empty frame over the HTTP session, if any, and checks the answer. */
	public void keepAlive() throws IOException {
		
		if (sess == null) {
			return;
		}

		if (sess.httpSession == null) {
			return;
		}
			
		sess.httpSession.openConnection(this);
		// Zero header: 12 bytes with no elements, the same layout serialize writes.
		sess.out.writeInt(0);
		sess.out.writeShort(0);
		sess.out.writeShort(0);
		sess.out.writeShort(0);
		sess.out.writeShort(0);
		sess.out.flush();
		sess.httpSession.prepareConnection(this);
		if (!sess.httpSession.isOk()) {
			final String error = sess.httpSession.getMessage();
			sess.httpSession.endConnection(this);
			throw new IOException(error);
		}
	}
}
