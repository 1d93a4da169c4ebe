package zenvizo.tools;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;

/**
 * The TLS form of LazySSLSocketFactory (STARTTLS of the SMTP server and of javax.mail), with the
 * key managers of the side that shows a certificate.
 */
public class LazyTLSSocketFactory extends LazySSLSocketFactory {

	public LazyTLSSocketFactory() {
		this(null, false);
	}

	public LazyTLSSocketFactory(KeyManager[] keyManagers, boolean debug) {
		super("TLS", keyManagers, debug);
	}

	public static SocketFactory getDefault() {
		return new LazyTLSSocketFactory();
	}
}
