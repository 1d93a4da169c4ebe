package zenvizo.hub;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zenvizo.jms.gw.TxFile;
import zenvizo.util.StringUtility;

/**
 * Hub agent "http-rcv": reads the list of files at url (one name a line, or the links of an
 * HTML index), downloads each one (GET url/name) into its folder and deletes it on the server
 * (DELETE url/name). A server that refuses the DELETE keeps the file and it is fetched again.
 */
public class HttpReceiver extends AbstractReceiver {

	private static final Pattern HREF = Pattern.compile("href=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);

	HttpSender http = new HttpSender();

	@Override
	public void setProperties(java.util.Properties p) {
		super.setProperties(p);
		http.setProperties(p);
	}

	@Override
	public void configure() {
		super.configure();
		if (!StringUtility.isEmpty(propFile)) {
			http.setPropFile(propFile);
			http.configure();
		}
	}

	private String base() {
		String u = http.getUrl();
		return u.endsWith("/") ? u : u + "/";
	}

	@Override
	public TxFile[] dir() throws IOException {
		zenvizo.tools.Http h = http.buildHttp();
		h.setUrl(http.getUrl());
		h.get();
		String body = h.getResponse() == null ? "" : h.getResponse();
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		Matcher m = HREF.matcher(body);
		boolean html = false;
		while (m.find()) {
			html = true;
			String n = URLDecoder.decode(m.group(1), "UTF-8");
			if (n.endsWith("/") || n.startsWith("?") || n.startsWith("#") || n.contains("://") || n.startsWith("/") || n.startsWith(".")) continue;
			names.add(n);
		}
		if (!html) for (String l : body.split("\r?\n")) if (l.trim().length() > 0) names.add(l.trim());
		ArrayList<TxFile> l = new ArrayList<TxFile>();
		for (String n : names) l.add(new TxFile(n));
		return l.toArray(new TxFile[l.size()]);
	}

	@Override
	public File get(String remoteName, File directory) throws IOException {
		File dest = computeDestinationFile(directory, remoteName);
		zenvizo.tools.Http h = http.buildHttp();
		h.setUrl(base() + URLEncoder.encode(remoteName, "UTF-8").replace("+", "%20"));
		h.setOutputFile(dest.getAbsolutePath());
		h.get();
		return dest;
	}

	@Override
	public boolean delete(String remoteName) throws IOException {
		zenvizo.tools.Http h = http.buildHttp();
		h.setUrl(base() + URLEncoder.encode(remoteName, "UTF-8").replace("+", "%20"));
		try {
			h.delete();
			return true;
		} catch (IOException e) {
			if (h.getCode() == 405 || h.getCode() == 501) {
				printDebug(getSenderName() + ": the server does not delete " + remoteName + " (code " + h.getCode() + ")", true);
				return false;
			}
			throw e;
		}
	}

	@Override
	public void connect() throws IOException {
		http.connect();
	}

	@Override
	public void disconnect() {
	}

	@Override
	public String getSenderName() {
		return "HttpReceiver";
	}

	@Override
	public String getSource() {
		return http.getDestination();
	}

	@Override
	public String getFullSource() {
		return http.getFullDestination();
	}

	@Override
	public String checkConnection() {
		return "?";
	}
}
