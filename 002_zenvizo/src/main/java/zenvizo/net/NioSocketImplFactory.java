package zenvizo.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.SocketImplFactory;
import java.net.SocketOptions;
import java.nio.channels.SocketChannel;

/**
 * Makes every client Socket run on a java.nio SocketChannel (Socket.setSocketImplFactory), so that
 * a thread blocked in a read or a connect is released by Thread.interrupt(), which closes the
 * socket. With the system property zenvizo.nio.socket.debug=true, connects and closes are traced
 * on stderr.
 */
public class NioSocketImplFactory implements SocketImplFactory {

	public SocketImpl createSocketImpl() {
		return new NioSocketImpl();
	}

	static class NioSocketImpl extends SocketImpl {

		SocketChannel channel;
		Socket socket; // the channel's socket view, whose streams and options go through the channel

		static void debug(String msg) {
			if ("true".equals(System.getProperty("zenvizo.nio.socket.debug"))) System.err.println("NioSocket: " + msg);
		}

		@Override
		protected void create(boolean stream) throws IOException {
			if (!stream) throw new SocketException("datagram sockets are not supported");
			channel = SocketChannel.open();
			socket = channel.socket();
		}

		@Override
		protected void connect(String host, int port) throws IOException {
			connect(new InetSocketAddress(host, port), 0);
		}

		@Override
		protected void connect(InetAddress address, int port) throws IOException {
			connect(new InetSocketAddress(address, port), 0);
		}

		@Override
		protected void connect(SocketAddress endpoint, int timeout) throws IOException {
			debug("connect " + endpoint + " timeout " + timeout);
			socket.connect(endpoint, timeout);
			this.address = socket.getInetAddress();
			this.port = socket.getPort();
			this.localport = socket.getLocalPort();
		}

		@Override
		protected void bind(InetAddress host, int port) throws IOException {
			socket.bind(new InetSocketAddress(host, port));
			this.localport = socket.getLocalPort();
		}

		@Override
		protected void listen(int backlog) throws IOException {
			throw new SocketException("server sockets are not supported");
		}

		@Override
		protected void accept(SocketImpl s) throws IOException {
			throw new SocketException("server sockets are not supported");
		}

		@Override
		protected InputStream getInputStream() throws IOException {
			return socket.getInputStream();
		}

		@Override
		protected OutputStream getOutputStream() throws IOException {
			return socket.getOutputStream();
		}

		@Override
		protected int available() throws IOException {
			return socket.getInputStream().available();
		}

		@Override
		protected void close() throws IOException {
			if (channel != null) {
				debug("close " + socket);
				channel.close();
			}
		}

		@Override
		protected void shutdownInput() throws IOException {
			socket.shutdownInput();
		}

		@Override
		protected void shutdownOutput() throws IOException {
			socket.shutdownOutput();
		}

		@Override
		protected void sendUrgentData(int data) throws IOException {
			socket.sendUrgentData(data);
		}

		public void setOption(int optID, Object value) throws SocketException {
			switch (optID) {
				case SocketOptions.TCP_NODELAY: socket.setTcpNoDelay((Boolean) value); break;
				case SocketOptions.SO_TIMEOUT: socket.setSoTimeout((Integer) value); break;
				case SocketOptions.SO_KEEPALIVE: socket.setKeepAlive((Boolean) value); break;
				case SocketOptions.SO_REUSEADDR: socket.setReuseAddress((Boolean) value); break;
				case SocketOptions.SO_RCVBUF: socket.setReceiveBufferSize((Integer) value); break;
				case SocketOptions.SO_SNDBUF: socket.setSendBufferSize((Integer) value); break;
				case SocketOptions.SO_OOBINLINE: socket.setOOBInline((Boolean) value); break;
				case SocketOptions.IP_TOS: socket.setTrafficClass((Integer) value); break;
				case SocketOptions.SO_LINGER:
					if (value instanceof Integer) socket.setSoLinger(true, (Integer) value);
					else socket.setSoLinger(false, 0);
					break;
				default: throw new SocketException("option " + optID + " not supported");
			}
		}

		public Object getOption(int optID) throws SocketException {
			switch (optID) {
				case SocketOptions.TCP_NODELAY: return socket.getTcpNoDelay();
				case SocketOptions.SO_TIMEOUT: return socket.getSoTimeout();
				case SocketOptions.SO_KEEPALIVE: return socket.getKeepAlive();
				case SocketOptions.SO_REUSEADDR: return socket.getReuseAddress();
				case SocketOptions.SO_RCVBUF: return socket.getReceiveBufferSize();
				case SocketOptions.SO_SNDBUF: return socket.getSendBufferSize();
				case SocketOptions.SO_OOBINLINE: return socket.getOOBInline();
				case SocketOptions.IP_TOS: return socket.getTrafficClass();
				case SocketOptions.SO_LINGER: {
					int l = socket.getSoLinger();
					return l < 0 ? (Object) Boolean.FALSE : (Object) l;
				}
				case SocketOptions.SO_BINDADDR: return socket.getLocalAddress();
				default: throw new SocketException("option " + optID + " not supported");
			}
		}
	}
}
