package zenvizo.tools;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class HttpAuthenticator extends Authenticator {
	
	String user;
	char[] password;
	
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
	protected PasswordAuthentication getPasswordAuthentication() {
      return new PasswordAuthentication(user,password);
	}
}
