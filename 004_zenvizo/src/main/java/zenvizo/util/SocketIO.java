package zenvizo.util;

import java.io.IOException;

/**
 * One connection's reads and writes with time-outs, over classic sockets (SocketIOnet) or NIO
 * channels (SocketIOnio), so that the servers using it do not care which.
 */
public abstract class SocketIO
{
	/** Read time-out in milliseconds; 0 lets each implementation take its default. */
	protected int readTo;
	/** Write time-out in milliseconds; 0 lets each implementation take its default. */
	protected int writeTo;

	/** Hands over the connection (a Socket or a SocketChannel) that accept returned. */
	public abstract void setCommunication(Object com);

	/** The address of the peer, or "?". */
	public abstract String getClientHost();

	/** Waits, at most the read time-out, for a connection on the port and returns it. */
	public abstract Object accept(int port) throws IOException;

	public abstract int read(byte[] b, int off, int len) throws IOException;

	public abstract void write(byte[] b, int off, int len) throws IOException;

	public abstract void flush() throws IOException;

	public abstract void close() throws IOException;

	public void setReadTo(int to) throws IOException {
		readTo = to;
	}

	public int getReadTo() {
		return readTo;
	}

	public void setWriteTo(int to) throws IOException {
		writeTo = to;
	}

	public int getWriteTo() {
		return writeTo;
	}
}
