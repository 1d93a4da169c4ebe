package zenvizo.tools;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Client of the Tomcat manager application's text interface: runs a command (reload, start,
 * stop, list …) on the context path with the manager's user and password, and answers the
 * manager's text ("OK - …"). A "FAIL" answer or an HTTP error throws a RuntimeException; a
 * manager that is not there throws "'manager' Tomcat application not found".
 */
public class JakartaManager {

	private String url;
	private String user;
	private String password;
	private String command;
	private String path;

	public String process() {
		Http http = new Http();
		http.setQuiet(true);
		http.setConfirm(false);
		http.setOutputFile("+");
		http.setUser(user);
		http.setPassword(password);
		try {
			http.setUrl(url + (url.endsWith("/") ? "" : "/") + command + (path == null ? "" : "?path=" + URLEncoder.encode(path, "UTF-8")));
			http.get();
		} catch (IOException e) {
			if (http.getCode() == 404) throw new RuntimeException("'manager' Tomcat application not found");
			throw new RuntimeException("Tomcat manager " + command + " " + path + " : " + e.getMessage(), e);
		}
		String answer = http.getResponse() == null ? "" : http.getResponse().trim();
		if (answer.startsWith("FAIL")) throw new RuntimeException(answer);
		return answer;
	}

	public void setUrl(String url) { this.url = url; }
	public void setUser(String user) { this.user = user; }
	public void setPassword(String password) { this.password = password; }
	public void setCommand(String command) { this.command = command; }
	public void setPath(String path) { this.path = path; }
}
