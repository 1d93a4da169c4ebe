package zenvizo.port.mss;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * An SSLSocketFactory that gives every socket it creates the SSL parameters (the SNI server name
 * of the MSS directory) before the handshake.
 */
public class SniSSLSocketFactory extends SSLSocketFactory {
	final SSLSocketFactory factory;
	final SSLParameters parameters;

	public SniSSLSocketFactory(SSLSocketFactory factory, SSLParameters parameters) {
		this.factory = factory;
		this.parameters = parameters;
	}

	Socket configure(Socket s) {
		if (s instanceof SSLSocket) {
			SSLParameters p = ((SSLSocket) s).getSSLParameters();
			p.setServerNames(parameters.getServerNames());
			((SSLSocket) s).setSSLParameters(p);
		}
		return s;
	}

	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}

	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}

	public Socket createSocket() throws IOException {
		return configure(factory.createSocket());
	}

	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return configure(factory.createSocket(s, host, port, autoClose));
	}

	public Socket createSocket(String host, int port) throws IOException {
		return configure(factory.createSocket(host, port));
	}

	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return configure(factory.createSocket(host, port, localHost, localPort));
	}

	public Socket createSocket(InetAddress host, int port) throws IOException {
		return configure(factory.createSocket(host, port));
	}

	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return configure(factory.createSocket(address, port, localAddress, localPort));
	}
}
