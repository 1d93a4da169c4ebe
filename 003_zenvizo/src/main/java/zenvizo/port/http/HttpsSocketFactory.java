package zenvizo.port.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.Collections;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * The HTTPS sockets of SyncHttpClient (commons-httpclient 3): an SSL context of the given type
 * with the port's key managers (client certificate) and trust managers; the host, when set, is
 * the server name sent (SNI).
 */
public class HttpsSocketFactory implements SecureProtocolSocketFactory {
	String sslType = "TLS";
	KeyManager[] keyManager;
	TrustManager[] trustManager;
	String host;
	SSLContext context;

	public void setSslType(String val) { sslType = val; context = null; }
	public void setKeyManager(KeyManager[] val) { keyManager = val; context = null; }
	public void setTrustManager(TrustManager[] val) { trustManager = val; context = null; }
	public void setHost(String val) { host = val; }

	synchronized SSLContext getContext() throws IOException {
		if (context == null) {
			try {
				context = SSLContext.getInstance(sslType);
				context.init(keyManager, trustManager, null);
			}
			catch (GeneralSecurityException x) {
				throw new IOException("https: " + x.getMessage(), x);
			}
		}
		return context;
	}

	Socket named(Socket s) {
		if (host != null && s instanceof SSLSocket && !Character.isDigit(host.charAt(0))) {
			SSLParameters p = ((SSLSocket) s).getSSLParameters();
			p.setServerNames(Collections.singletonList(new SNIHostName(host)));
			((SSLSocket) s).setSSLParameters(p);
		}
		return s;
	}

	public Socket createSocket(String h, int port) throws IOException, UnknownHostException {
		return named(getContext().getSocketFactory().createSocket(h, port));
	}

	public Socket createSocket(String h, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
		return named(getContext().getSocketFactory().createSocket(h, port, localAddress, localPort));
	}

	public Socket createSocket(String h, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
		int timeout = params == null ? 0 : params.getConnectionTimeout();
		if (timeout == 0)
			return createSocket(h, port, localAddress, localPort);
		Socket s = getContext().getSocketFactory().createSocket();
		s.bind(new InetSocketAddress(localAddress, localPort));
		s.connect(new InetSocketAddress(h, port), timeout);
		return named(s);
	}

	public Socket createSocket(Socket socket, String h, int port, boolean autoClose) throws IOException, UnknownHostException {
		return named(getContext().getSocketFactory().createSocket(socket, h, port, autoClose));
	}
}
