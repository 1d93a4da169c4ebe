package zenvizo.acp.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

/**
 * Represents a message in a communication session with a server.
 * 
 * An AplkMess is used to send or receive a message to or from a server once an
 * AplkService has been opened.<br>
 * Values are added to the AplkMess, filling its data list, and each object is
 * added in the AplkMess at a 0-based position with the related accessor
 * method. The synchronized calls guarantee the thread-safe management of the
 * AplkData collection.
 * 
 * @see AplkSession
 * @see AplkService
 * @see AplkData
 * @see AplkException
 * @see AplkDataDescription
 */

public final class AplkMess extends AplkDef implements Serializable {

	/** Whether the next put reinitializes the message */
	boolean override = true;

	/** Message RAW length */
	int length;

	/** Message type (from server) */
	short msg_current;

	/** Message type (type of next message) */
	short msg_next;

	/** Message flags */
	short msg_flags;

	/** Message type (to send to server) */
	protected short msg_2send;

	/** List of message data */
	Vector msg;

	/** Current session */
	transient AplkSession sess;

	public AplkMess() {

	}

	public AplkMess(final AplkSession session) throws AplkException {
		this(session, 50);
	}

	public AplkMess(final AplkSession session, final int capacity) throws AplkException {

		// Dereferences session while it is null, so a null session surfaces as a
		// NullPointerException rather than the intended error.
		if (session == null) { AplkError.throwErr("-356", null, 2, session.ExText); }

		sess = session;
		length = 0;
		// Capacity doubles as the growth increment, so the vector grows by a fixed step of
		// capacity elements rather than doubling.
		msg = new Vector(capacity, capacity);
	}

	// functions used to put data in the messages
	/**
	 * Add an <I>Integer </I> to the message at position <I>where </I> and
	 * switches to the "data access" status.
	 */
	public synchronized void putData(final Integer val, final int where) throws AplkException {

		checkData(0);

		final AplkData elem = new AplkData(val);
		put(elem, where);
	}

	/**
	 * Add a <I>Long </I> in the message at position <I>where </I> and switches
	 * to the "data access" status.
	 */

	public synchronized void putData(final Long val, final int where) throws AplkException {

		checkData(0);

		final AplkData elem = new AplkData(val);
		put(elem, where);
	}

	/**
	 * Add a <I>Float </I> in the message at position <I>where </I>, as a
	 * <I>Double</I>, and switches to the "data access" status.
	 */
	public synchronized void putData(final Float val, final int where) throws AplkException {
		checkData(0);

		// Goes through the decimal text so the stored Double matches the printed float, e.g. 0.1f
		// becomes 0.1 rather than 0.10000000149011612.
		final AplkData elem = new AplkData(new Double(val.toString()));
		put(elem, where);
	}

	/**
	 * Add a <I>Double </I> in the message at position <I>where </I> and
	 * switches to the "data access" status.
	 */
	public synchronized void putData(final Double val, final int where) throws AplkException {
		checkData(0);

		final AplkData elem = new AplkData(val);
		put(elem, where);
	}

	/**
	 * Add a <I>String </I> in the message at position <I>where </I> and
	 * switches to the "data access" status.
	 */
	public synchronized void putData(final String val, final int where) throws AplkException {

		// A null string counts as zero length; the length limit applies to characters, not encoded
		// bytes.
		checkData(val == null ? 0 : val.length());

		final AplkData elem = new AplkData(val);
		put(elem, where);
	}

	/**
	 * Add a <I>Date </I> in the message at position <I>where </I> and switches
	 * to the "data access" status. The parameter is a <I>java.util.Date
	 * </I>object.
	 */
	public synchronized void putData(final Date val, final int where) throws AplkException {
		checkData(0);

		final AplkData elem = new AplkData(val);
		put(elem, where);
	}

	/**
	 * Add the contents of a <I>char []</I> to the message at position
	 * <I>where</I>, as a <I>String</I>, and switches to the "data access"
	 * status.
	 */
	public synchronized void putData(final char[] val, final int where) throws AplkException {

		checkData(val == null ? 0 : val.length);

		final AplkData elem = new AplkData(val == null ? (String) null : new String(val));
		put(elem, where);
	}

	/**
	 * Add the contents of a <I>byte []</I> to the message at position
	 * <I>where</I>, only as a byte stream, without any conversion, and switches
	 * to the "data access" status.
	 */
	public synchronized void putData(final byte[] val, final int where) throws AplkException {
		checkData(val == null ? 0 : val.length);

		final AplkData elem = new AplkData(val);
		put(elem, where);
	}

	/**
	 * Add the contents of a Java <I>Object</I> to the message at position
	 * <I>where </I>, and switches to the "data access " status.<br>
	 * The object is handed to the matching typed call; a <I>null</I> value is
	 * stored as a null byte array.<br>
	 * Any other object type implies a <I>ClassCastException</I>.
	 * 
	 * @throws ClassCastException
	 *             if object type not in the allowed list.
	 */
	public synchronized void putData(final Object val, final int where) throws AplkException {
		if (val == null) {
			checkData(0);
			// The null is stored as a null byte[] so the element gets the byte-array type with its
			// null flag.
			final AplkData elem = new AplkData((byte[]) val);
			put(elem, where);
		} else if (val instanceof String) {
			putData((String) val, where);
		} else if (val instanceof byte[]) {
			putData((byte[]) val, where);
		} else if (val instanceof char[]) {
			putData((char[]) val, where);
		} else if (val instanceof Integer) {
			putData((Integer) val, where);
		} else if (val instanceof Long) {
			putData((Long) val, where);
		} else if (val instanceof Float) {
			putData((Float) val, where);
		} else if (val instanceof Double) {
			putData((Double) val, where);
		} else if (val instanceof Date) {
			putData((Date) val, where);
		} else {
			throw new ClassCastException(val.getClass().getName());
		}
	}

	/**
	 * Add a <I>byte [] </I> in the message at position <I>where</I>, without
	 * datatype correspondence, and switches to the "data access" status. The
	 * <I>val</I> array length <I>len</I> is however indicated.
	 */
	public synchronized void putData(final byte[] val, final int len, final int where) throws AplkException {
		// The limit is checked against len, not val.length, so len is what bounds the stored data.
		checkData(len);

		final AplkData elem = new AplkData(val, len);
		put(elem, where);
	}

	/*
	 * Primitive variants, delegating to the wrapper-type calls above.
	 */
	public void putData(final short val, final int where) throws AplkException {

		putData(new Integer(val), where);
	}

	public void putData(final int val, final int where) throws AplkException {

		putData(new Integer(val), where);
	}

	public void putData(final long val, final int where) throws AplkException {

		putData(new Long(val), where);
	}

	public void putData(final float val, final int where) throws AplkException {
		// Widens directly, unlike putData(Float, int), so 0.1f is sent as 0.10000000149011612.
		putData(new Double(val), where);
	}

	public void putData(final double val, final int where) throws AplkException {

		putData(new Double(val), where);
	}

	/**
	 * Checks whether new data (length entered as parameter) can be inserted and
	 * eventually performs housekeeping.
	 * 
	 * @exception AplkException
	 *                when the maximum allowed length of the message will be
	 *                exceeded or when user tries to reuse a message already
	 *                added somewhere else.
	 */
	void checkData(final int len) throws AplkException {
		// Element length is written as a short, so anything of Short.MAX_VALUE or more cannot be
		// framed.
		if (len >= Short.MAX_VALUE) {
			AplkError.throwErr("-256", null, 1, sess.ExText);
		}

		// A message already being filled may only take more data if it is a data message (type 1);
		// status, error or confirm messages cannot be mixed with data.
		if (!override && (msg_2send != 1)) {
			AplkError.throwErr("-300", null, 2, sess.ExText);
		} else if (override) {
			init((short) 1);
		}
	}

	/**
	 * Inserts a new data element in the message list; Space between
	 * existing elements and new one are filled with empty data.
	 */
	protected void put(final AplkData elem, final int where) {

		// fill with empty elements
		final int size = msg.size();
		// Gaps are padded with one shared empty element; each costs 6 bytes in the running length,
		// which assumes an empty element has a data length of 2.
		if (where > size) {
			final AplkData empty = new AplkData();
			for (int i = size; i < where; i++) {
				msg.addElement(empty);
				length += 6;
			}
			msg.addElement(elem);
		}
		else if (size == where) {
			msg.addElement(elem);
		}
		else {
			// Overwriting a position removes the old element's size before the new one is added,
			// keeping length equal to the sum over all elements.
			length -= (4 + ((AplkData) msg.elementAt(where)).AplkDataLen());
			msg.setElementAt(elem, where);
		}
		// Each element adds 4 header bytes (length and type shorts) plus its own data length to
		// the raw length sent in the frame header.
		length += (4 + elem.AplkDataLen());
	}

	/**
	 * Initializes the message and makes it available for use.
	 */
	public synchronized void reset() {
		override = true;
		// setSize(0) empties the list while keeping its capacity for the next message.
		msg.setSize(0);
		length = 0;
		msg_current = 0;
		msg_next = 0;
		msg_flags = 0;
		msg_2send = 0;
	}

	synchronized void init(final short tosend) {
		// Clears override so further puts append to this message instead of reinitialising it.
		override = false;
		msg.setSize(0);
		length = 0;
		msg_2send = tosend;
	}

	/**
	 * Inserts a <I>status message</I> intended for the server in this message.<br>
	 * <I>code</I> is stored at position 0 and <I>mess</I> at position 1.<br>
	 * The <I>message type</I> to send is set to 4.
	 * 
	 * @exception AplkException
	 *                the message is already in use.
	 */
	public synchronized void putStatus(final int code, final String mess) throws AplkException {

		if (!override) {
			AplkError.throwErr("-300", null, 2, sess.ExText);
		} else {
			init((short) 4);
		}

		put(new AplkData(new Integer(code)), 0);
		put(new AplkData(mess), 1);
	}

	/**
	 * Inserts an <I>error message</I> intended for the server in this message.
	 * Such a message is dedicated to tell the server that an error occured
	 * during the processing of the last message.
	 */
	public synchronized void putError(final int code, final String mess) throws AplkException {

		if (!override) {
			AplkError.throwErr("-300", null, 2, sess.ExText);
		} else {
			init((short) 8);
		}

		// Flag 256 marks the message as an error; sendMessage accepts a type 8 message in state 1
		// only with exactly this flag.
		msg_flags = 256;
		// Only an empty placeholder is stored at position 0; code and mess are not put into the
		// message.
		put(new AplkData(), 0);
	}

	/**
	 * Inserts a <I>confirm response message</I> intended for the server in this
	 * message. Such a message is dedicated to tell the server that it is, or
	 * not, possible to do the update it requested.
	 */
	public synchronized void putConfirmResponse(final boolean what) throws AplkException {

		if (!override) {
			AplkError.throwErr("-300", null, 2, sess.ExText);
		} else {
			init((short) 8);
		}

		put(new AplkData(), 0);

		if (what) {
			// Flag 4 means the update is accepted, flag 8 that it is refused; receiveMessage maps
			// these to 1 or 0 at position 0.
			msg_flags |= 4;
		} else {
			msg_flags |= 8;
		}
	}

	/**
	 * Inserts a <I>confirm request</I> flag intended for the server in this
	 * message, asking the server to confirm it.
	 */
	public synchronized void putConfirmRequest() throws AplkException {

		// A confirm request may be added to a new message or to a data message being filled, but
		// not to a status, error or confirm message.
		if (!override && (msg_2send != 1) && (msg_2send != 0)) { AplkError.throwErr("-300", null, 2, sess.ExText); }

		if (override) {
			init((short) 8);
			put(new AplkData(), 0);
		}

		// Flag 2 asks the server to confirm; receiveMessage checks the same bit on incoming
		// messages.
		msg_flags |= 2;
	}

	/**
	 * Gives the <I>message type</I> of the current (received) message.
	 */
	public synchronized int getType() {
		return msg_current;
	}

	/**
	 * Gives the number of data elements in the current message.
	 */
	public synchronized int getSize() {
		return msg.size();
	}

	/**
	 * Return <I>data</I>, i.e. a Java <I>Object</I>, at position <I>where</I>
	 * in the message. This method may be used when data at given position can be
	 * of different data type. For a confirmation message (type 64), position 0
	 * is returned as a <I>Boolean</I>.
	 */
	public synchronized Object Value(final int where) throws AplkException {

		// A confirmation stores 1 or 0 as an Integer at position 0, so it is turned into a Boolean
		// here; any other value gives false.
		if ((msg_current == 64) && (where == 0)) {
			if (((Integer) ((AplkData) msg.elementAt(where)).Value()).intValue() == 1) {
				return new Boolean(true);
			}
			return new Boolean(false);
		}

		try {
			return ((AplkData) msg.elementAt(where)).Value();
		}
		catch (final RuntimeException e1) {
			AplkError.throwErr("-257", null, 1, sess.ExText);
			return null;
		}
	}

	/**
	 * Gives the byte [] contained at <I>where</I> position in the message.
	 */
	public synchronized byte[] byteValue(final int where) {
		return ((AplkData) msg.elementAt(where)).byteValue();
	}

	/**
	 * Gives the AplkData object at <I>where</I> position in the message.
	 */
	protected synchronized AplkData getAplkData(final int where) {
		return (AplkData) msg.elementAt(where);
	}

	/**
	 * Sends the message on the output stream of the session of the given
	 * service. The message is sent serialized as a byte stream: a header, then
	 * each data element, either directly or buffered when option 0x800 is set.
	 * 
	 * @return the number of data elements written.
	 */
	protected synchronized int serialize(final AplkService srv) throws IOException, AplkException {

		DataOutputStream out = null;
		ByteArrayOutputStream bo = null;
		final byte[] pad = { '\0', '\0' };
		AplkData elem = null;

		try {
			// No HTTP session leaves httpSession null; the NullPointerException is swallowed so
			// the plain socket stream is used directly.
			srv.sess.httpSession.openConnection(srv);
		} catch (final NullPointerException e) {
		}

		// Header is 12 bytes: raw length, element count, message type, flags and a zero filler
		// short.
		srv.sess.out.writeInt(length);
		srv.sess.out.writeShort(msg.size());
		srv.sess.out.writeShort(msg_2send);
		srv.sess.out.writeShort(msg_flags);
		srv.sess.out.writeShort(0);

		// Without option 0x800 elements go straight to the socket; with it they are buffered and
		// written in one block after the header.
		if ((srv.options & 0x800) == 0) {
			out = srv.sess.out;
		} else {
			bo = new ByteArrayOutputStream(length);
			out = new DataOutputStream(bo);
		}

		int i;
		for (i = 0; i < msg.size(); i++) {
			elem = (AplkData) msg.elementAt(i);
			int type = elem.type;
			if (elem.nullVal) {
				// Bit 0x0100 marks a null value, in which case no data bytes follow.
				type |= 0x0100;
			}
			// Bit 0x0200 marks odd data, which is followed by two pad bytes instead of one;
			// deserialize uses this bit to know how many trailing bytes to skip.
			if (elem.odd) {
				type |= 0x0200;
			}

			out.writeShort((short) elem.AplkDataLen());
			out.writeShort(type);
			if (!elem.nullVal) {
				out.write(elem.bval, 0, elem.bval.length);
			}
			if (elem.odd) {
				out.write(pad, 0, 2);
			}
			else {
				out.write(pad, 0, 1);
			}
		}

		if ((srv.options & 0x800) == 0x800) {
			srv.sess.out.write(bo.toByteArray(), 0, bo.size());
		}

		srv.sess.out.flush();

		// After a send, the next put starts a fresh message instead of appending to this one.
		override = true; // set new status in the message

		return i;
	}

	/**
	 * Reads a message from the input stream of the session of the given
	 * service into this message. A session id element is stored in the service
	 * instead of the message; a logout or quit message marks the end of the
	 * service and its last element becomes the end code.
	 * 
	 * @return the number of data elements actually read.
	 */
	protected synchronized int deserialize(final AplkService srv) throws IOException {

		AplkData elem = null;

		byte[] bval = null;

		DataInputStream inp = null;

		// initialize message
		init((short) 1);
		// Once an end has been received, no more reads happen; each call returns a synthetic
		// logout message holding the end code.
		if (srv.end_received) {
			try {
				putData(srv.end_code, 0);
			} catch (final AplkException e) {
			}
			msg_next = 5;
			msg_current = 5;
			return 1;
		}

		if (srv.sess.httpSession != null) {
			srv.sess.httpSession.prepareConnection(srv);
			if (!srv.sess.httpSession.isOk()) {
				final String error = srv.sess.httpSession.getMessage();
				srv.sess.httpSession.endConnection(srv);
				throw new IOException(error);
			}
		}

		int nr;
		try {

			final int framesize = srv.sess.inp.readInt();
			final int size = srv.sess.inp.readShort();
			int type = srv.sess.inp.readShort();
			// Low byte of the type short is the current message type, the high byte the expected
			// next type.
			msg_current = (short) (type & 0xff);
			msg_next = (short) ((type & 0xff00) >> 8);
			msg_flags = srv.sess.inp.readShort();
			srv.sess.inp.readShort(); // filler

			nr = 0;
			if ((srv.options & 0x800) == 0) {
				inp = srv.sess.inp;
			} else {
				// With option 0x800 the whole announced frame is read first, then elements are
				// parsed from memory.
				final byte[] frame = readFrame(srv.sess.inp, framesize);
				inp = new DataInputStream(new ByteArrayInputStream(frame));
			}

			for (int i = 0; i < size; i++) {
				// Masks to 16 bits so lengths above 32767 stay positive.
				int len = inp.readShort() & 0x0000ffff;
				type = inp.readShort() & 0x0000ffff;
				int skip;

				// The announced length includes the trailing pad (one byte, or two when odd),
				// which is skipped after the data.
				if ((type & 0x0200) != 0x200) {
					len -= 1;
					skip = 1;
				} else {
					len -= 2;
					skip = 2;
				}

				if (len < 0) {
					throw new IOException("Invalid data length: " + len);
				}
				bval = new byte[len];
				inp.readFully(bval);

				// check if sessid is returned
				if (((char) (type & 0xff)) == 'S') {
					srv.sess_id = new String(bval, 0, bval.length);
				} else {
					elem = new AplkData(bval, (char) type);
					put(elem, nr);
					nr++;
				}

				for (; skip > 0; skip--) {
					inp.readByte();
				}
			}

			// Types 6 and 7 are remapped to 3 and 4; their last element carries the end code and
			// is removed from the message.
			if ((msg_current == 6) || (msg_current == 7)) {
				if (msg_current == 6) {
					msg_current = 3;
				} else {
					msg_current = 4;
				}
				msg_next = 5;

				srv.end_received = true;
				nr--;
				Object end = null;
				try{
					// Value throws for a missing element, leaving end null; parseInt then fails
					// with a NumberFormatException.
					end = Value(nr);
				} catch (final AplkException e) { }
				if (end instanceof Integer) {
					srv.end_code = ((Integer) end).intValue();
				}
				else {
					srv.end_code = Integer.parseInt((String) end);
				}
				msg.removeElementAt(nr);
			}
		}
		catch (final IOException exc) {
			try{
				// Closes the HTTP exchange, if any, before rethrowing so the session is not left
				// half-read.
				srv.sess.httpSession.endConnection(srv);
			} catch (final NullPointerException e) {
			}
			throw exc;
		}

		if (msg_current == 5) {
			// A logout message always holds the end code at position 0, typed as an integer
			// whatever the wire type was.
			elem = (AplkData) msg.elementAt(0);
			elem.type = 'I';
		}

		// The next put discards the received content and starts a new outgoing message.
		override = true; // set new status in the message
		return nr;
	}

	public void setSession(final AplkSession session) {
		sess = session;
	}

	/**
	 * Reads a frame of the announced size, growing the buffer only as the
	 * bytes actually arrive.
	 */
	private static byte[] readFrame(final DataInputStream in, final int framesize) throws IOException {
		// A negative size read from the stream is rejected before allocating anything.
		if (framesize < 0) {
			throw new IOException("Invalid frame size: " + framesize);
		}
		// The buffer is capped at 8192 bytes so a huge announced size cannot allocate memory for
		// bytes that never arrive.
		final int chunk = Math.min(framesize, 8192);
		final ByteArrayOutputStream bo = new ByteArrayOutputStream(chunk);
		final byte[] buf = new byte[chunk];
		int remaining = framesize;
		while (remaining > 0) {
			final int n = in.read(buf, 0, Math.min(remaining, buf.length));
			if (n < 0) {
				throw new EOFException();
			}
			bo.write(buf, 0, n);
			remaining -= n;
		}
		return bo.toByteArray();
	}
}
