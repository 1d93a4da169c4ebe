/*
 * Non-blocking channel transport that emulates blocking calls with selectors: accept waits on a
 * selector for an incoming connection and returns the SocketChannel, which the caller passes to
 * setCommunication. The first read or write then switches that channel to non-blocking mode and
 * registers it with separate read and write selectors. Each wait lasts at most readTo or writeTo
 * milliseconds and ends in SocketTimeoutException otherwise; close releases the channels and all
 * selectors and clears the initialized flag.
 */
package zenvizo.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

/**
 * ease use, not completely debugged
 * 
 */

public class SocketIOnio extends SocketIO {

	SocketChannel channel = null;
	ServerSocketChannel srvChannel = null;
	Selector selector = null;
	Selector readSelect = null;
	Selector writeSelect = null;
	ByteBuffer buffer;
	ByteArrayOutputStream out;
	int BUF_LEN = 4096;
	boolean initialized;

	public void setCommunication(Object com) {
		if (com instanceof SocketChannel) {
			channel = (SocketChannel) com;
			// A new channel needs fresh selector registrations, so initialize runs its setup again
			// on the next read or write.
			initialized = false;
		}
	}

	public String getClientHost() {
		try {
			return channel.socket().getInetAddress().getHostAddress();
		} catch (Exception x) {
			return "?";
		}
	}

	// a NIO Selector paradigm
	public Object accept(int port) throws IOException {
		if (srvChannel == null) {
			srvChannel = ServerSocketChannel.open();
			srvChannel.configureBlocking(false);

			InetSocketAddress isa = new InetSocketAddress(port);
			srvChannel.socket().bind(isa);
			selector = SelectorProvider.provider().openSelector();
			srvChannel.register(selector, SelectionKey.OP_ACCEPT);
		}

		// Only the first selected key is handled per call; with readTo 0 the select waits without
		// a time limit.
		if (selector.select(readTo) > 0) {
			SocketChannel accepted = null;

			Set selectedKeys = selector.selectedKeys();
			Iterator it = selectedKeys.iterator();

			SelectionKey sk = (SelectionKey) it.next();
			it.remove();

			System.err.println("SocketIOnio ACCEPT selection " + sk + " next " + it.hasNext()
					+ " srvChan " + srvChannel + " ready " + sk.channel() + " time " + new Date()
					+ " to " + readTo);

			// The key normally belongs to the server channel, whose accept returns the pending
			// connection.
			if (sk.channel() instanceof ServerSocketChannel) {
				// Accept the new connection
				ServerSocketChannel ready = (ServerSocketChannel) sk.channel();
				accepted = ready.accept();
			} else if (sk.channel() instanceof SocketChannel) {
				accepted = (SocketChannel) sk.channel();
			} else
				throw (new IllegalStateException());

			System.err.println("SocketIOnio ACCEPT srvChan " + srvChannel + " accepted " + accepted);

			return accepted;
		} else
			throw new SocketTimeoutException();
	}

	public void write(byte[] array, int off, int l) throws IOException {
		initialize();
		ByteBuffer one = ByteBuffer.allocate(1);
		int avail, offset = off, len = l;

		// Data goes out in chunks of at most BUF_LEN bytes, each byte written singly once the
		// write selector reports readiness; writing 10000 bytes gives chunks of 4096, 4096 and
		// 1808, each byte waiting up to writeTo ms.
		if (channel != null)
			for (; len > 0; len -= avail) {
				if (len <= BUF_LEN)
					avail = len;
				else
					avail = BUF_LEN;

				// write one byte each time the channel is ready for writing
				for (int i = 0; i < avail; i++) {
					if (writeSelect.select(writeTo) > 0) {
						one.clear();
						one.put(array[offset + i]);
						one.flip();

						Set selectedKeys = writeSelect.selectedKeys();
						Iterator it = selectedKeys.iterator();

						SelectionKey sk = (SelectionKey) it.next();
						it.remove();

						channel.write(one);
					} else
						throw new SocketTimeoutException();

				}
				offset += avail;
			}
	}

	public void flush() throws IOException {
		// no-op, flushed as we write
	}

	public void close() throws IOException {
		System.err.println("SocketIOnio.close");
		if (channel != null) {
			try {
				channel.close();
				channel = null;
			} catch (Exception x) {
			}
		}
		if (srvChannel != null) {
			try {
				srvChannel.close();
				srvChannel = null;
			} catch (Exception x) {
			}
		}
		try {
			if (selector != null)
				selector.close();
			if (readSelect != null)
				readSelect.close();
			if (writeSelect != null)
				writeSelect.close();
		} catch (Exception x) {
		}
		// Clearing initialized makes the next channel set through setCommunication register with
		// newly opened selectors.
		selector = readSelect = writeSelect = null;
		initialized = false;
	}

	public int read(byte[] b, int off, int l) throws IOException {
		System.err.println("SocketIOnio.read: b=" + b.length + " off=" + off + " l=" + l);
		new Exception(">>> READ <<<").printStackTrace();

		initialize();

		int size, got = 0, i = 0;

		// The size is l, the number of bytes requested, stored in b starting at off.
		size = l;
		System.err.println("SocketIOnio.read: size=" + size);

		// One readiness wait covers the whole call; the loop then reads until exactly l bytes have
		// arrived, so a successful call always returns l.
		if (readSelect.select(readTo) > 0) {
			Set selectedKeys = readSelect.selectedKeys();
			Iterator it = selectedKeys.iterator();

			SelectionKey sk = (SelectionKey) it.next();
			it.remove();

			out.reset();

			for (; i < size;) {
				buffer.clear();
				// The limit keeps each read from taking more than is still needed: for l=5000 the
				// first pass allows 4096 bytes and, if all arrive, the next allows the remaining
				// 904.
				buffer.limit(Math.min(BUF_LEN, size - i));

				got = channel.read(buffer);

				System.err.println("SocketIOnio.read: got=" + got);

				if (got > 0) {
					out.write(buffer.array(), 0, got);
					i += got;
				} else if (got < 0)
					break;
			}

			// the channel reached end of stream before size bytes were read
			if (i < size)
				throw new EOFException();

			// No more than size bytes are read from the channel, so none are left behind in out.
			System.arraycopy(out.toByteArray(), 0, b, off, size);

			return size;
		} else
			throw new SocketTimeoutException();
	}

	private void initialize() throws IOException {
		System.err.println("SocketIOnio.initialize: initialized=" + initialized + " srvChannel="
				+ srvChannel + " - channel=" + channel);

		if (srvChannel == null) {
			// a server socket has delegated out
		}

		// Selectors are opened and the channel registered once per channel.
		if (channel != null && !initialized) {
			// Unset timeouts default to 5000 ms for both directions.
			if (readTo == 0)
				readTo = 5000; // default
			if (writeTo == 0)
				writeTo = 5000; // default

			// A channel must be non-blocking before it can be registered with a selector.
			channel.configureBlocking(false);
			readSelect = SelectorProvider.provider().openSelector();
			channel.register(readSelect, SelectionKey.OP_READ);

			// Reads and writes use separate selectors so each select waits on just one kind of
			// readiness.
			writeSelect = SelectorProvider.provider().openSelector();
			channel.register(writeSelect, SelectionKey.OP_WRITE);

			buffer = ByteBuffer.allocate(BUF_LEN);
			out = new ByteArrayOutputStream(BUF_LEN);
			initialized = true;
		}
	}
}
