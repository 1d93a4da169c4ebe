/*
 * Blocking socket transport: accept opens one ServerSocket on its first call and returns each
 * accepted Socket, which the caller hands to setCommunication before reading or writing. Streams
 * are fetched lazily on the first read or write, and the readTo timeout applies to both accepting
 * and reading.
 */
package zenvizo.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * ease use
 * 
 */

public class SocketIOnet extends SocketIO {

	Socket socket;
	ServerSocket srvSocket;
	InputStream is;
	OutputStream os;

	public void setCommunication(Object com) {
		if (com instanceof Socket)
			socket = (Socket) com;
	}

	public String getClientHost() {
		try {
			return socket.getInetAddress().getHostAddress();
		} catch (Exception x) {
			return "?";
		}
	}

	// a classical BIO paradigm
	public Object accept(int port) throws IOException {
		if (srvSocket == null) {
			srvSocket = new ServerSocket(port);
			// A zero timeout is replaced by 10000 ms before the server socket timeout is set, so
			// accept throws SocketTimeoutException after 10 s with no client instead of blocking
			// without limit.
			if (readTo == 0)
				readTo = 10000;
			srvSocket.setSoTimeout(readTo);
		}

		return srvSocket.accept();
	}

	public void write(byte[] b, int off, int len) throws IOException {
		initialize();
		os.write(b, off, len);
	}

	public void flush() throws IOException {
		if (os != null)
			os.flush();
	}

	public void close() throws IOException {
		if (socket != null) {
			// streams exist only once read or write has been called
			if (is != null)
				is.close();
			if (os != null)
				os.close();
			socket.close();
			is = null;
			os = null;
			socket = null;
		} else if (srvSocket != null) {
			srvSocket.close();
			srvSocket = null;
		}
	}

	public int read(byte[] b, int off, int len) throws IOException {
		initialize();
		return is.read(b, off, len);
	}

	public void setReadTo(int to) throws IOException {
		super.setReadTo(to);
		if (socket != null)
			socket.setSoTimeout(readTo);
	}

	private void initialize() throws IOException {
		if (is == null) {
			is = socket.getInputStream();
			os = socket.getOutputStream();

			if (readTo != 0)
				socket.setSoTimeout(readTo);
		}
	}
}
