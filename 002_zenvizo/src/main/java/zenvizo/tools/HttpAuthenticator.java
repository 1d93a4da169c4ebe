package zenvizo.tools;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Supplies credentials by registered URL, falling back to a single user and password.
 */
public class HttpAuthenticator extends Authenticator {
	
	String user;
	char[] password;
	
	/**
	 * Its user stays null until setUser is called, so until then only registrations are answered.
	 */
	private static final HttpAuthenticator instance = new HttpAuthenticator();
	/** The user and password of each registered address (JaxwsBase's service locations). */
	private final Map<URL, PasswordAuthentication> registered = new LinkedHashMap<URL, PasswordAuthentication>();

	public HttpAuthenticator() {}
	public HttpAuthenticator(String u,String p) {
	    user = u;
	    if (p != null) {
	        password = p.toCharArray();
	    }
	}
	
	public void setUser(String u) {
		user = u;
	}
	public String getUser() {
		return user;
	}
	/**
	 * A null password leaves the previous one in place.
	 */
	public void setPassword(String p) {
	    if (p != null) {
	        password = p.toCharArray();
	    }
	}
	public String getPassword() {
		if (password == null) {
			return null;
		}
		return new String(password);
	}
	/** The authenticator shared by the web service clients, each registering its address. */
	public static HttpAuthenticator getInstance() {
		return instance;
	}

	/** Answers the requests to url's host and port, under url's path, with pa. */
	public synchronized void register(URL url, PasswordAuthentication pa) {
		registered.put(url, pa);
	}

	/**
	 * The registration of the requesting host and port whose path is the longest start of the
	 * requested one; else the user and password set on this authenticator.
	 */
	protected synchronized PasswordAuthentication getPasswordAuthentication() {
		URL req = getRequestingURL();
		PasswordAuthentication found = null;
		int len = -1;
		for (Map.Entry<URL, PasswordAuthentication> e : registered.entrySet()) {
			URL u = e.getKey();
			if (req != null && u.getProtocol().equalsIgnoreCase(req.getProtocol()) && u.getHost().equalsIgnoreCase(req.getHost())
					&& (u.getPort() == -1 ? u.getDefaultPort() : u.getPort()) == (req.getPort() == -1 ? req.getDefaultPort() : req.getPort())
					&& req.getPath().startsWith(u.getPath()) && u.getPath().length() > len) {
				found = e.getValue();
				len = u.getPath().length();
			}
		}
		// Returning null offers no credentials.
		if (found != null || user == null) {
			return found;
		}
		return new PasswordAuthentication(user,password);
	}
}
