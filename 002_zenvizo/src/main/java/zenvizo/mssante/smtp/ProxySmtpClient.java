package zenvizo.mssante.smtp;

import java.net.InetAddress;

/**
 * The client side of the MSSante SMTP proxy: here, the reverse DNS name that the proxy announces
 * for a client address.
 */
public class ProxySmtpClient {

	/** The host name of the address through the resolver, or the address itself when it has none. */
	public static String reverseDns(String ipAddress) {
		try {
			return InetAddress.getByName(ipAddress).getCanonicalHostName();
		} catch (Exception e) {
			return ipAddress;
		}
	}
}
