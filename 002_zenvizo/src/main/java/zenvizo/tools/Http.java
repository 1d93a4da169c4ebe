package zenvizo.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * HTTP(S) client used by the tools, the hub and the ports: GET, POST, PUT, DELETE, HEAD, OPTIONS
 * and TRACE with basic or bearer authentication, client and trust key stores, a proxy, form,
 * multipart, raw or JSON bodies. The body of the answer goes to the output file, or stays in
 * memory when the output file is "+" (or not set). As a thread, run() downloads with the
 * method set (GET by default) and records completion and progress.
 */
public class Http extends Thread {

	private String url;
	private String method = "GET";
	private String user;
	private String password;
	private String bearer;
	private String outputFile;
	private File inputFile;
	private InputStream inputStream;
	private byte[] inputByteArray;
	private String inputMimeType;
	private String fileAttributeName = "file";
	private String remoteFileName;
	private String contentType;
	private String charset = "UTF-8";
	private int timeout;
	private boolean rawData;
	private boolean jsonRawData;
	private boolean jsonContentType;
	private boolean confirm = true;
	private boolean quiet;
	private boolean verbose;
	private boolean ignoreBadCertificate;
	private String keystore;
	private String keypass;
	private String truststore;
	private String trustpass;
	private String proxyType;
	private String proxyHost;
	private int proxyPort;
	private String proxyUser;
	private String proxyPassword;
	private String enabledProtocols;
	private String enabledCipherSuites;
	private String jsonParameters;
	private LinkedHashMap<String, String> requestHeader = new LinkedHashMap<String, String>();
	private List<String[]> parameters = new ArrayList<String[]>();
	private transient PrintWriter debugWriter;
	private int bufferSize = 8192;

	private int code;
	private byte[] response;
	private String[] headers;
	private Throwable error;
	private volatile boolean running;
	private volatile boolean completed;
	private volatile long length;
	private volatile long maxLength;

	public Http() {
		super("http");
	}

	// ---------------------------------------------------------------- requests

	public void get() throws IOException { request("GET"); }
	public void post() throws IOException { request("POST"); }
	public void put() throws IOException { request("PUT"); }
	public void delete() throws IOException { request("DELETE"); }
	public void head() throws IOException { request("HEAD"); }
	public void options() throws IOException { request("OPTIONS"); }
	public void trace() throws IOException { request("TRACE"); }

	/** Runs the request with the method set (GET by default): completed only when it succeeds. */
	public void run() {
		running = true;
		completed = false;
		error = null;
		try {
			request(method == null ? "GET" : method.toUpperCase());
			completed = true;
		} catch (Exception e) {
			error = e;
			printDebug("error : " + e, e);
		} finally {
			running = false;
		}
	}

	private void request(String meth) throws IOException {
		code = 0;
		response = null;
		headers = null;
		length = 0;
		maxLength = 0;
		String target = url;
		if (target == null) throw new IOException("no url");
		byte[] body = null;
		String ctype = contentType;
		boolean withBody = "POST".equals(meth) || "PUT".equals(meth) || "DELETE".equals(meth) && hasInput();
		if (withBody) {
			String[] ct = new String[] { ctype };
			body = buildBody(ct);
			ctype = ct[0];
		} else if (!parameters.isEmpty()) {
			target = target + (target.indexOf('?') < 0 ? "?" : "&") + encodeParameters();
		}
		HttpURLConnection con = openConnection(target);
		con.setRequestMethod(meth);
		if (ctype != null) con.setRequestProperty("Content-Type", ctype);
		if (!quiet) System.err.println(meth + " " + target);
		printDebug(meth + " " + target + (body != null ? " (" + body.length + " bytes)" : ""), null);
		if (body != null) {
			con.setDoOutput(true);
			con.setFixedLengthStreamingMode(body.length);
			OutputStream os = con.getOutputStream();
			os.write(body);
			os.close();
		}
		code = con.getResponseCode();
		List<String> hl = new ArrayList<String>();
		for (Map.Entry<String, List<String>> e : con.getHeaderFields().entrySet()) {
			if (e.getKey() == null) continue;
			for (String v : e.getValue()) hl.add(e.getKey() + "=" + v);
		}
		headers = hl.toArray(new String[hl.size()]);
		if (verbose) for (String h : headers) printDebug("< " + h, null);
		maxLength = con.getContentLengthLong();
		InputStream is = code >= 400 ? con.getErrorStream() : con.getInputStream();
		boolean inMemory = code >= 400 || outputFile == null || "+".equals(outputFile);
		OutputStream out;
		File outFile = null;
		if (inMemory) out = new ByteArrayOutputStream();
		else {
			outFile = new File(outputFile);
			if (confirm && outFile.exists() && System.console() != null && !quiet) {
				String answer = System.console().readLine("overwrite %s (y/n) ? ", outFile.getAbsolutePath());
				if (answer == null || !answer.trim().toLowerCase().startsWith("y")) {
					con.disconnect();
					throw new IOException(outFile + " not overwritten");
				}
			}
			out = new FileOutputStream(outFile);
		}
		try {
			if (is != null && !"HEAD".equals(meth)) {
				byte[] buf = new byte[bufferSize];
				int n;
				while ((n = is.read(buf)) > 0) {
					out.write(buf, 0, n);
					length += n;
					progress(maxLength, length);
				}
				is.close();
			}
		} finally {
			out.close();
		}
		if (inMemory) response = ((ByteArrayOutputStream) out).toByteArray();
		if (!quiet) System.err.println("code=" + code + " (" + length + " bytes" + (outFile != null ? " in " + outFile : "") + ")");
		if (code >= 400) throw new IOException("HTTP code " + code + " for " + meth + " " + target);
	}

	private boolean hasInput() {
		return inputByteArray != null || inputStream != null || inputFile != null || jsonParameters != null && jsonParameters.length() > 0;
	}

	private byte[] buildBody(String[] ctype) throws IOException {
		byte[] data = readInput();
		if (data != null && (rawData || jsonRawData)) {
			if (ctype[0] == null) ctype[0] = jsonRawData || jsonContentType ? "application/json"
					: inputMimeType != null ? inputMimeType : "application/octet-stream";
			return data;
		}
		if (data != null) {
			String boundary = "----zenvizo" + Long.toHexString(System.nanoTime());
			ctype[0] = "multipart/form-data; boundary=" + boundary;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			for (String[] p : parameters) {
				bos.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p[0] + "\"\r\n\r\n").getBytes(charset));
				bos.write(p[1].getBytes(charset));
				bos.write("\r\n".getBytes());
			}
			String fname = remoteFileName != null ? remoteFileName : inputFile != null ? inputFile.getName() : "data";
			bos.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileAttributeName + "\"; filename=\"" + fname
					+ "\"\r\nContent-Type: " + (inputMimeType != null ? inputMimeType : "application/octet-stream") + "\r\n\r\n").getBytes(charset));
			bos.write(data);
			bos.write(("\r\n--" + boundary + "--\r\n").getBytes());
			return bos.toByteArray();
		}
		if (jsonParameters != null && jsonParameters.length() > 0) {
			if (ctype[0] == null) ctype[0] = "application/json; charset=" + charset;
			return jsonParameters.getBytes(charset);
		}
		if (ctype[0] == null) ctype[0] = jsonContentType ? "application/json; charset=" + charset : "application/x-www-form-urlencoded; charset=" + charset;
		return encodeParameters().getBytes(charset);
	}

	private byte[] readInput() throws IOException {
		if (inputByteArray != null) return inputByteArray;
		InputStream is = inputStream != null ? inputStream : inputFile != null ? new FileInputStream(inputFile) : null;
		if (is == null) return null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[bufferSize];
		int n;
		while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
		is.close();
		return bos.toByteArray();
	}

	private String encodeParameters() throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String[] p : parameters) {
			if (sb.length() > 0) sb.append('&');
			sb.append(URLEncoder.encode(p[0], charset)).append('=').append(URLEncoder.encode(p[1], charset));
		}
		return sb.toString();
	}

	/** The connection to the url, set up with the proxy, the stores, the credentials and the headers; not yet connected. */
	public HttpURLConnection getHttpURLConnection() throws IOException {
		return openConnection(url);
	}

	private HttpURLConnection openConnection(String target) throws IOException {
		URL u = new URL(target);
		Proxy proxy = Proxy.NO_PROXY;
		if (proxyHost != null && proxyHost.length() > 0) {
			Proxy.Type t = proxyType != null && proxyType.toLowerCase().startsWith("socks") ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
			proxy = new Proxy(t, new InetSocketAddress(proxyHost, proxyPort > 0 ? proxyPort : (t == Proxy.Type.SOCKS ? 1080 : 3128)));
			if (t == Proxy.Type.SOCKS && proxyUser != null) {
				final String pu = proxyUser, pp = proxyPassword == null ? "" : proxyPassword;
				Authenticator.setDefault(new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						String rp = getRequestingProtocol();
						if (rp == null || !rp.toUpperCase().startsWith("SOCKS")) return null;
						return new PasswordAuthentication(pu, pp.toCharArray());
					}
				});
			}
		}
		HttpURLConnection con = (HttpURLConnection) u.openConnection(proxy);
		if (con instanceof HttpsURLConnection) {
			try {
				((HttpsURLConnection) con).setSSLSocketFactory(getSSLSocketFactory());
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException("SSL setup : " + e, e);
			}
			if (ignoreBadCertificate) ((HttpsURLConnection) con).setHostnameVerifier(new HostnameVerifier() {
				public boolean verify(String h, SSLSession s) { return true; }
			});
		}
		con.setInstanceFollowRedirects(true);
		if (timeout > 0) {
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
		}
		if (proxy.type() == Proxy.Type.HTTP && proxyUser != null && proxyUser.length() > 0)
			con.setRequestProperty("Proxy-Authorization", "Basic " + base64(proxyUser + ":" + (proxyPassword == null ? "" : proxyPassword)));
		if (bearer != null && bearer.length() > 0) con.setRequestProperty("Authorization", "Bearer " + bearer);
		else if (user != null && user.length() > 0)
			con.setRequestProperty("Authorization", "Basic " + base64(user + ":" + (password == null ? "" : password)));
		if (jsonContentType) con.setRequestProperty("Accept", "application/json");
		for (Map.Entry<String, String> e : requestHeader.entrySet()) {
			con.addRequestProperty(e.getKey(), e.getValue());
			if (verbose) printDebug("> " + e.getKey() + ": " + e.getValue(), null);
		}
		return con;
	}

	private String base64(String s) throws IOException {
		return Base64.getEncoder().encodeToString(s.getBytes(charset));
	}

	private SSLSocketFactory getSSLSocketFactory() throws Exception {
		KeyManager[] km = null;
		if (keystore != null && keystore.length() > 0) {
			KeyStore ks = KeyStore.getInstance(keystore.toLowerCase().endsWith(".jks") ? "JKS" : "PKCS12");
			char[] pass = keypass == null ? new char[0] : keypass.toCharArray();
			FileInputStream fis = new FileInputStream(keystore);
			try { ks.load(fis, pass); } finally { fis.close(); }
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pass);
			km = kmf.getKeyManagers();
		}
		TrustManager[] tm = null;
		if (ignoreBadCertificate) {
			tm = new TrustManager[] { new X509TrustManager() {
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
				public void checkClientTrusted(X509Certificate[] c, String a) {}
				public void checkServerTrusted(X509Certificate[] c, String a) {}
			} };
		} else if (truststore != null && truststore.length() > 0) {
			KeyStore ts = KeyStore.getInstance(truststore.toLowerCase().endsWith(".jks") ? "JKS" : "PKCS12");
			FileInputStream fis = new FileInputStream(truststore);
			try { ts.load(fis, trustpass == null ? null : trustpass.toCharArray()); } finally { fis.close(); }
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ts);
			tm = tmf.getTrustManagers();
		}
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(km, tm, null);
		final SSLSocketFactory f = ctx.getSocketFactory();
		if (enabledProtocols == null && enabledCipherSuites == null) return f;
		final String[] protos = split(enabledProtocols), ciphers = split(enabledCipherSuites);
		return new SSLSocketFactory() {
			private Socket limit(Socket s) {
				if (s instanceof SSLSocket) {
					if (protos != null) ((SSLSocket) s).setEnabledProtocols(protos);
					if (ciphers != null) ((SSLSocket) s).setEnabledCipherSuites(ciphers);
				}
				return s;
			}
			public String[] getDefaultCipherSuites() { return ciphers != null ? ciphers : f.getDefaultCipherSuites(); }
			public String[] getSupportedCipherSuites() { return f.getSupportedCipherSuites(); }
			public Socket createSocket(Socket s, String h, int p, boolean a) throws IOException { return limit(f.createSocket(s, h, p, a)); }
			public Socket createSocket() throws IOException { return limit(f.createSocket()); }
			public Socket createSocket(String h, int p) throws IOException { return limit(f.createSocket(h, p)); }
			public Socket createSocket(String h, int p, InetAddress la, int lp) throws IOException { return limit(f.createSocket(h, p, la, lp)); }
			public Socket createSocket(InetAddress h, int p) throws IOException { return limit(f.createSocket(h, p)); }
			public Socket createSocket(InetAddress h, int p, InetAddress la, int lp) throws IOException { return limit(f.createSocket(h, p, la, lp)); }
		};
	}

	private static String[] split(String s) {
		if (s == null || s.trim().length() == 0) return null;
		return s.trim().split("\\s*[;,]\\s*");
	}

	// ---------------------------------------------------------------- traces

	/** Debug trace: to the debug writer, or to System.err in verbose mode. */
	protected void printDebug(String msg, Throwable t) {
		if (debugWriter != null) {
			debugWriter.println(msg);
			if (t != null) t.printStackTrace(debugWriter);
			debugWriter.flush();
		} else if (verbose) {
			System.err.println(msg);
			if (t != null) t.printStackTrace();
		}
	}

	/** Called while the body is read; prints the progress unless quiet. */
	public void progress(long maxlength, long length) {
		if (!quiet && maxlength > 0) System.err.print("\r" + (length * 100 / maxlength) + "% ");
	}

	public String toString() {
		return toString(true);
	}

	/** The request settings on one line, the passwords hidden or not. */
	public String toString(boolean hidePasswords) {
		StringBuilder sb = new StringBuilder("Http[");
		sb.append("method=").append(method).append(", url=").append(url);
		if (user != null) sb.append(", user=").append(user).append(", password=").append(hidePasswords && password != null ? "****" : password);
		if (outputFile != null) sb.append(", outputFile=").append(outputFile);
		if (inputFile != null) sb.append(", inputFile=").append(inputFile);
		if (keystore != null) sb.append(", keystore=").append(keystore);
		if (truststore != null) sb.append(", truststore=").append(truststore);
		if (proxyHost != null) sb.append(", proxy=").append(proxyType).append("://").append(proxyHost).append(':').append(proxyPort);
		if (!requestHeader.isEmpty()) sb.append(", headers=").append(getRequestHeaderAsString());
		if (!parameters.isEmpty()) sb.append(", parameters=").append(getParameters());
		sb.append(", ignoreBadCertificate=").append(ignoreBadCertificate);
		if (code != 0) sb.append(", code=").append(code);
		return sb.append(']').toString();
	}

	// ---------------------------------------------------------------- answer

	public int getCode() { return code; }
	public String[] getHeaders() { return headers; }

	/** First value of a response header, the name compared without case. */
	public String getHeader(String name) {
		if (headers == null) return null;
		for (String h : headers) {
			int eq = h.indexOf('=');
			if (h.substring(0, eq).equalsIgnoreCase(name)) return h.substring(eq + 1);
		}
		return null;
	}

	public byte[] getResponseAsByteArray() { return response; }

	public String getResponse() {
		if (response == null) return null;
		try {
			return new String(response, charset);
		} catch (IOException e) {
			return new String(response);
		}
	}

	public String getTextResponse() {
		return getTextResponse(System.getProperty("line.separator"), true);
	}

	/** The answer as text lines joined by the separator, without the HTML tags if asked. */
	public String getTextResponse(String separator, boolean removeTags) {
		String s = getResponse();
		if (s == null) return null;
		if (removeTags) s = s.replaceAll("(?s)<script.*?</script>", "").replaceAll("<[^>]*>", "");
		StringBuilder sb = new StringBuilder();
		for (String l : s.split("\r?\n")) {
			if (removeTags && l.trim().length() == 0) continue;
			if (sb.length() > 0) sb.append(separator);
			sb.append(removeTags ? l.trim() : l);
		}
		return sb.toString();
	}

	public Throwable getError() { return error; }
	public boolean isRunning() { return running; }
	public boolean isCompleted() { return completed; }
	public long getLength() { return length; }
	public long getMaxLength() { return maxLength; }

	// ---------------------------------------------------------------- settings

	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public String getMethod() { return method; }
	public void setMethod(String method) { this.method = method; }
	public String getUser() { return user; }
	public void setUser(String user) { this.user = user; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public void setBearer(String bearer) { this.bearer = bearer; }
	public String getOutputFile() { return outputFile; }
	public void setOutputFile(String outputFile) { this.outputFile = outputFile; }
	public File getInputFile() { return inputFile; }
	public void setInputFile(File inputFile) { this.inputFile = inputFile; }
	public String getInputFilename() { return inputFile == null ? null : inputFile.getPath(); }
	public void setInputFilename(String name) { this.inputFile = name == null || name.length() == 0 ? null : new File(name); }
	public void setInputStream(InputStream inputStream) { this.inputStream = inputStream; }
	public void setInputByteArray(byte[] inputByteArray) { this.inputByteArray = inputByteArray; }
	public void setInputMimeType(String inputMimeType) { this.inputMimeType = inputMimeType; }
	public void setFileAttributeName(String name) { if (name != null) this.fileAttributeName = name; }
	public String getRemoteFileName() { return remoteFileName; }
	public void setRemoteFileName(String remoteFileName) { this.remoteFileName = remoteFileName; }
	public void setContentType(String contentType) { this.contentType = contentType; }
	public void setCharset(String charset) { if (charset != null && charset.length() > 0) this.charset = charset; }
	public void setTimeout(int timeout) { this.timeout = timeout; }
	public void setRawData(boolean rawData) { this.rawData = rawData; }
	public void setJsonRawData(boolean jsonRawData) { this.jsonRawData = jsonRawData; }
	public void setJsonContentType(boolean jsonContentType) { this.jsonContentType = jsonContentType; }
	public void setConfirm(boolean confirm) { this.confirm = confirm; }
	public void setQuiet(boolean quiet) { this.quiet = quiet; }
	public void setVerbose(boolean verbose) { this.verbose = verbose; }
	public void setDebugWriter(PrintWriter debugWriter) { this.debugWriter = debugWriter; }
	public boolean isIgnoreBadCertificate() { return ignoreBadCertificate; }
	public void setIgnoreBadCertificate(boolean b) { this.ignoreBadCertificate = b; }
	public String getKeystore() { return keystore; }
	public void setKeystore(String keystore) { this.keystore = keystore; }
	public String getKeypass() { return keypass; }
	public void setKeypass(String keypass) { this.keypass = keypass; }
	public void setTruststore(String truststore) { this.truststore = truststore; }
	public void setTrustpass(String trustpass) { this.trustpass = trustpass; }
	public void setProxyType(String proxyType) { this.proxyType = proxyType; }
	public void setProxyHost(String proxyHost) { this.proxyHost = proxyHost; }
	public void setProxyPort(int proxyPort) { this.proxyPort = proxyPort; }
	public void setProxyUser(String proxyUser) { this.proxyUser = proxyUser; }
	public void setProxyPassword(String proxyPassword) { this.proxyPassword = proxyPassword; }
	public void setEnabledProtocols(String protocols) { this.enabledProtocols = protocols; }
	public void setEnabledCipherSuites(String suites) { this.enabledCipherSuites = suites; }
	public String getJsonParameters() { return jsonParameters; }
	public void setJsonParameters(String json) { this.jsonParameters = json; }

	public void addRequestHeader(String name, String value) { requestHeader.put(name, value); }
	/** A request attribute travels as an "XATTR-" header. */
	public void addRequestAttribute(String name, Object value) { requestHeader.put("XATTR-" + name, String.valueOf(value)); }
	public void setRequestHeader(Map<String, String> headers) {
		requestHeader = new LinkedHashMap<String, String>();
		if (headers != null) requestHeader.putAll(headers);
	}
	/** Headers as "name=value;name=value". */
	public String getRequestHeaderAsString() { return join(requestHeader); }
	public void setRequestHeaderAsString(String s) { requestHeader = parse(s); }

	public void addParameter(String name, String value) { parameters.add(new String[] { name, value }); }
	public void resetParameters() { parameters.clear(); inputStream = null; inputByteArray = null; }
	/** Parameters as "name=value;name=value". */
	public String getParameters() {
		StringBuilder sb = new StringBuilder();
		for (String[] p : parameters) sb.append(sb.length() > 0 ? ";" : "").append(p[0]).append('=').append(p[1]);
		return sb.toString();
	}
	public void setParameters(String s) {
		parameters.clear();
		for (Map.Entry<String, String> e : parse(s).entrySet()) addParameter(e.getKey(), e.getValue());
	}

	private static LinkedHashMap<String, String> parse(String s) {
		LinkedHashMap<String, String> m = new LinkedHashMap<String, String>();
		if (s == null) return m;
		for (String part : s.split(";")) {
			int eq = part.indexOf('=');
			if (eq > 0) m.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
		}
		return m;
	}

	private static String join(Map<String, String> m) {
		StringBuilder sb = new StringBuilder();
		Iterator<Map.Entry<String, String>> it = m.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> e = it.next();
			sb.append(e.getKey()).append('=').append(e.getValue());
			if (it.hasNext()) sb.append(';');
		}
		return sb.toString();
	}
}
