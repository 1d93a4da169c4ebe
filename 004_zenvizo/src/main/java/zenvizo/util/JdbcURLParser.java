package zenvizo.util;

import java.net.MalformedURLException;

/**
 * The parts of a JDBC URL that a TCP forwarding replaces: its database type ("mysql", "h2",
 * "oracle"...), its sub-type ("mem", "file", "tcp", "thin"...), and its host and port, as in
 * jdbc:postgresql://host:5432/db, jdbc:h2:tcp://host:9092/db, jdbc:oracle:thin:@host:1521:sid,
 * jdbc:oracle:thin:@//host:1521/service or jdbc:sqlserver://host:1433;databaseName=db. toString
 * gives the URL back with the host and port as they are set. A URL that is not a JDBC URL throws
 * MalformedURLException.
 */
public class JdbcURLParser
{
	private static final String[] LOCAL_SUBTYPES = {"mem", "file", "memory", "res", "zip", "split", "nio", "nioMapped"};

	private final String url;
	private String type;
	private String subtype;
	private String host;
	private int port = -1;
	/** Where the host starts and the host and port end in url, or -1 without a host. */
	private int hostStart = -1, hostEnd = -1;

	public JdbcURLParser(String url) throws MalformedURLException {
		if (url == null || !url.startsWith("jdbc:")) throw new MalformedURLException("not a JDBC URL: " + url);
		this.url = url;
		String rest = url.substring(5);
		int colon = rest.indexOf(':');
		if (colon <= 0) throw new MalformedURLException("no database type in JDBC URL: " + url);
		type = rest.substring(0, colon);
		String after = rest.substring(colon + 1);
		int next = after.indexOf(':');
		if (next > 0 && after.substring(0, next).matches("[A-Za-z][A-Za-z0-9]*")) subtype = after.substring(0, next);
		else if ("h2".equals(type) && !after.startsWith("//")) subtype = "file";
		if (subtype != null) {
			for (String s : LOCAL_SUBTYPES) if (s.equalsIgnoreCase(subtype)) return;
		}
		int start;
		int dslash = url.indexOf("//");
		int at = url.indexOf('@');
		if (at > 0 && (dslash < 0 || at < dslash)) {
			start = at + 1;
			if (url.startsWith("//", start)) start += 2;
		} else if (dslash > 0) start = dslash + 2;
		else return;
		int end = start;
		if (end < url.length() && url.charAt(end) == '[') { // IPv6 literal
			end = url.indexOf(']', end);
			if (end < 0) throw new MalformedURLException("bad host in JDBC URL: " + url);
			end++;
		} else while (end < url.length() && ":/;?,)".indexOf(url.charAt(end)) < 0) end++;
		host = url.substring(start, end);
		int portEnd = end;
		if (end < url.length() && url.charAt(end) == ':') {
			portEnd = end + 1;
			while (portEnd < url.length() && Character.isDigit(url.charAt(portEnd))) portEnd++;
			if (portEnd > end + 1) port = Integer.parseInt(url.substring(end + 1, portEnd));
			else portEnd = end;
		}
		if (host.length() == 0) throw new MalformedURLException("no host in JDBC URL: " + url);
		hostStart = start;
		hostEnd = portEnd;
	}

	public String getType() {
		return type;
	}

	public String getSubtype() {
		return subtype;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	/** The port, or -1 when the URL names none. */
	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String toString() {
		if (hostStart < 0) return url;
		return url.substring(0, hostStart) + host + (port >= 0 ? ":" + port : "") + url.substring(hostEnd);
	}
}
