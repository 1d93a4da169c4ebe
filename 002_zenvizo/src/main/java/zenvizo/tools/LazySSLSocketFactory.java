package zenvizo.tools;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * An SSL socket factory that accepts any server certificate (logged in debug mode), for the
 * tools and connectors set to trust their peer: javax.mail and JNDI LDAP load it by its name
 * (getDefault()).
 */
public class LazySSLSocketFactory extends SSLSocketFactory {

	private final SSLSocketFactory factory;

	public LazySSLSocketFactory() {
		this("SSL", null, false);
	}

	protected LazySSLSocketFactory(String protocol, KeyManager[] keyManagers, final boolean debug) {
		try {
			SSLContext ctx = SSLContext.getInstance("SSL".equals(protocol) ? "TLS" : protocol);
			ctx.init(keyManagers, new TrustManager[] { new X509TrustManager() {
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
				public void checkClientTrusted(X509Certificate[] chain, String authType) { trace(chain); }
				public void checkServerTrusted(X509Certificate[] chain, String authType) { trace(chain); }
				private void trace(X509Certificate[] chain) {
					if (debug && chain != null && chain.length > 0) System.err.println("accepted certificate " + chain[0].getSubjectX500Principal());
				}
			} }, null);
			factory = ctx.getSocketFactory();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static SocketFactory getDefault() {
		return new LazySSLSocketFactory();
	}

	public String[] getDefaultCipherSuites() { return factory.getDefaultCipherSuites(); }
	public String[] getSupportedCipherSuites() { return factory.getSupportedCipherSuites(); }
	public Socket createSocket() throws IOException { return factory.createSocket(); }
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException { return factory.createSocket(s, host, port, autoClose); }
	public Socket createSocket(String host, int port) throws IOException { return factory.createSocket(host, port); }
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException { return factory.createSocket(host, port, localHost, localPort); }
	public Socket createSocket(InetAddress host, int port) throws IOException { return factory.createSocket(host, port); }
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException { return factory.createSocket(address, port, localAddress, localPort); }
}
