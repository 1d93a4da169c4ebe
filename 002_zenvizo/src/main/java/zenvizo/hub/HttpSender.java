package zenvizo.hub;

import java.io.File;
import java.io.IOException;

import zenvizo.tools.Http;
import zenvizo.util.StringUtility;

/**
 * Hub agent "http-snd": posts each file of its folder to url (multipart/form-data, the file in the
 * fileAttributeName field), with basic authentication, key and trust stores and a timeout. An
 * HTTP answer of 400 or more is an error and the file stays for the next poll.
 */
public class HttpSender extends AbstractSender {

	String url;
	String user;
	String password;
	String fileAttributeName = "file";
	boolean ignoreBadCertificate;
	String keystore;
	String keypass;
	String truststore;
	String trustpass;
	int timeout = 60000;

	Http buildHttp() {
		Http http = new Http() {
			protected void printDebug(String msg, Throwable t) {
				HttpSender.this.printDebug(msg, t);
			}
		};
		http.setQuiet(true);
		http.setConfirm(false);
		http.setVerbose(verbose);
		http.setTimeout(timeout);
		http.setIgnoreBadCertificate(ignoreBadCertificate);
		if (!StringUtility.isEmpty(user)) http.setUser(user);
		if (!StringUtility.isEmpty(password)) http.setPassword(password);
		if (!StringUtility.isEmpty(keystore)) http.setKeystore(StringUtility.parseSystemProperty(keystore));
		if (!StringUtility.isEmpty(keypass)) http.setKeypass(keypass);
		if (!StringUtility.isEmpty(truststore)) http.setTruststore(StringUtility.parseSystemProperty(truststore));
		if (!StringUtility.isEmpty(trustpass)) http.setTrustpass(trustpass);
		http.setOutputFile("+");
		return http;
	}

	@Override
	public void put(File f) throws IOException {
		Http http = buildHttp();
		http.setUrl(url);
		http.setFileAttributeName(fileAttributeName);
		http.setRemoteFileName(f.getName());
		http.setInputFile(f);
		http.post();
		printDebug(getSenderName() + ": " + f.getName() + " posted to " + getDestination() + " : code=" + http.getCode());
	}

	@Override
	public boolean putLink(File link, File root) throws IOException {
		put(link);
		return true;
	}

	/** Checks that the server answers (any HTTP code does). */
	@Override
	public void connect() throws IOException {
		if (StringUtility.isEmpty(url)) throw new IOException(getSenderName() + " : url is not defined");
		Http http = buildHttp();
		http.setUrl(url);
		java.net.HttpURLConnection con = http.getHttpURLConnection();
		con.setConnectTimeout(timeout);
		con.setRequestMethod("HEAD");
		con.getResponseCode();
		con.disconnect();
	}

	@Override
	public void disconnect() {
	}

	@Override
	public String getSenderName() {
		return "HttpSender";
	}

	@Override
	public String getDestination() {
		return url == null ? null : url.replaceAll("//[^/@]*@", "//");
	}

	@Override
	public String getFullDestination() {
		return getDestination() + (StringUtility.isEmpty(user) ? "" : " as " + user);
	}

	@Override
	public String checkConnection() {
		return "?";
	}

	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public String getUser() { return user; }
	public void setUser(String user) { this.user = user; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getFileAttributeName() { return fileAttributeName; }
	public void setFileAttributeName(String s) { this.fileAttributeName = s; }
	public boolean isIgnoreBadCertificate() { return ignoreBadCertificate; }
	public void setIgnoreBadCertificate(boolean b) { this.ignoreBadCertificate = b; }
	public String getKeystore() { return keystore; }
	public void setKeystore(String s) { this.keystore = s; }
	public String getKeypass() { return keypass; }
	public void setKeypass(String s) { this.keypass = s; }
	public String getTruststore() { return truststore; }
	public void setTruststore(String s) { this.truststore = s; }
	public String getTrustpass() { return trustpass; }
	public void setTrustpass(String s) { this.trustpass = s; }
	public int getTimeout() { return timeout; }
	public void setTimeout(int timeout) { this.timeout = timeout; }
}
