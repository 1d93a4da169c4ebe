package zenvizo.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * An SSL socket factory whose TLS context is made on first use, trusting the servers through a
 * ZenvizoTrustManager: the certificate validity checked when asked, the chain looked up in the
 * certificate authority file when one is given, and the server chain kept when recording.
 */
public class LazySSLSocketFactory extends SSLSocketFactory
{
	private final ZenvizoTrustManager trustManager;
	private SSLSocketFactory factory;

	public LazySSLSocketFactory(String certificateAuthority, boolean checkValidity, boolean recordCertificate) {
		trustManager = new ZenvizoTrustManager(checkValidity);
		trustManager.setRecordCertificate(recordCertificate);
		if (certificateAuthority != null) trustManager.setCertificateAuthority(certificateAuthority);
		trustManager.setDebugWriter(new PrintWriter(System.err, true));
	}

	/** The trust manager, with the server chain of the last handshake when recording. */
	public ZenvizoTrustManager getTrustManager() {
		return trustManager;
	}

	private synchronized SSLSocketFactory factory() throws IOException {
		if (factory == null) {
			try {
				SSLContext ctx = SSLContext.getInstance("TLS");
				ctx.init(null, new TrustManager[] {trustManager}, new SecureRandom());
				factory = ctx.getSocketFactory();
			} catch (GeneralSecurityException e) {
				throw new IOException("cannot make the TLS context: " + e, e);
			}
		}
		return factory;
	}

	@Override
	public Socket createSocket() throws IOException {
		return factory().createSocket();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return factory().createSocket(s, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return factory().createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return factory().createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return factory().createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return factory().createSocket(address, port, localAddress, localPort);
	}

	@Override
	public String[] getDefaultCipherSuites() {
		try {
			return factory().getDefaultCipherSuites();
		} catch (IOException e) {
			return new String[0];
		}
	}

	@Override
	public String[] getSupportedCipherSuites() {
		try {
			return factory().getSupportedCipherSuites();
		} catch (IOException e) {
			return new String[0];
		}
	}
}
