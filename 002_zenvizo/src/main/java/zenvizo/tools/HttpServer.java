/*
 * Runs a small HTTP server that either serves files below a document root or turns GET query
 * strings and POST bodies into a simple XML document listing the request headers and the submitted
 * fields. run() accepts sockets in a loop and hands each one to a new HttpConnection thread. That
 * thread reads the request line, headers and body, then calls getContent() while holding the lock
 * on the server. getContent() picks doGet() or doPost(), and those set the shared contentType
 * field, which the connection reads before releasing the lock. shutdown() clears the serve flag,
 * and the accept loop checks it each time it wakes.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;

import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;

public class HttpServer extends Thread {
	/**
	 * Default listening port; main's -p option replaces it.
	 */
	int port = 1080;
	/**
	 * Timeout in milliseconds, used both for accept() on the server socket and for reads on each
	 * accepted socket.
	 */
	int timeout = 10000;
	String documentRoot = ".";
	File rootDir;
	ServerSocket serverSocket; 
	/**
	 * Volatile because shutdown() is normally called from a thread other than the one running the
	 * accept loop.
	 */
	volatile boolean serve = true;

	boolean debug;
	boolean verbose;
	/**
	 * Used only to URL-decode query strings and form bodies; request reading and multipart
	 * handling always use ISO-8859-1.
	 */
	String charset = "ISO-8859-1"; // ISO-8859-15 ISO-8859-1 UTF-8 
	/**
	 * Content type of the most recent response; it is written by doGet() and read by
	 * HttpConnection, and both happen inside synchronized(server).
	 */
	String contentType;

	/**
	 * Options: -p PORT, -dir ROOT, -d for debug output, and -v for debug plus verbose output; -p
	 * and -dir are ignored when they are the last argument. run() is called directly, so the
	 * server occupies the main thread.
	 */
	public static void main(String[] args) {
		HttpServer http = new HttpServer();
		for (int i=0; i<args.length; i++) {
			if ("-p".equals(args[i]) && i<args.length-1) {
				http.setPort(Integer.parseInt(args[++i]));
			}
			else if ("-dir".equals(args[i]) && i<args.length-1) {
				http.setDocumentRoot(args[++i]);
			}
			else if ("-d".equals(args[i])) {
				http.debug = true;
			}
			else if ("-v".equals(args[i])) {
				http.debug = true;
				http.verbose = true;
			}
		}
		http.run();
	}

	/**
	 * @return port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @param port
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @return timeout
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * @param timeout
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * @return documentRoot
	 */
	public String getDocumentRoot() {
		return documentRoot;
	}

	/**
	 * @param documentRoot
	 */
	public void setDocumentRoot(String documentRoot) {
		this.documentRoot = documentRoot;
	}

	/**
	 * @return charset
	 */
	public String getCharset() {
		return charset;
	}

	/**
	 * @param charset
	 */
	public void setCharset(String charset) {
		this.charset = charset;
	}

	@Override
	public void run() {
		// Resolved at start, so setDocumentRoot() has no effect on a server that is already
		// running.
		rootDir = new File(documentRoot);

		try {
			serverSocket = new ServerSocket(port); 
			// Makes accept() throw SocketTimeoutException every timeout ms, so the loop can notice
			// that serve has become false.
			serverSocket.setSoTimeout(timeout);
		}
		catch (Exception e) { e.printStackTrace(); return; }

		System.err.println("HttpServer launched on port "+port+" - timeout="+timeout+" documentRoot is '"+rootDir.getAbsolutePath()+"'");
		while (serve) {
			try {
				Socket socket = serverSocket.accept();
				try {
					socket.setSoTimeout(this.getTimeout());
				}
				catch (Exception e) {}
				if (debug) { System.err.println("accepted connection from "+socket.getInetAddress().getHostAddress()); }
				HttpConnection cnx = new HttpConnection(socket, this);
				cnx.start();
			}
			catch (SocketTimeoutException e) {}
			catch (Exception e) { e.printStackTrace(); }
		}
		try { serverSocket.close(); } catch (IOException e) {}
	}

	public void shutdown() {
		serve = false;
	}

	/**
	 * Splits a request line such as "GET /a?x=1 HTTP/1.1" into command GET, request /a?x=1 and the
	 * protocol; if a token is missing, nextToken() throws and the connection answers 500.
	 */
	byte[] getContent(String requestLine, Properties headers, String data) throws Exception {
		StringTokenizer st = new StringTokenizer(requestLine);
		String command = st.nextToken().toUpperCase();
		String request = st.nextToken();
		String proto = st.nextToken();
		if (debug) {
			System.err.println("requestLine=["+requestLine+"]");
			System.err.println("\tCommand=["+command+"]");
			System.err.println("\tRequest=["+request+"]");
			System.err.println("\tProtocol=["+proto+"]");
			System.err.println("\tContent-Type=["+headers.getProperty("Content-Type")+"]");
			System.err.println("\tContent-Length=["+headers.getProperty("Content-Length")+"]");
		}

		if ("GET".equals(command)) {
			return doGet(request, headers);
		}
		else if ("POST".equals(command)) {
			return doPost(request, headers, data);
		}

		// Any method other than GET or POST gets a plain error text body with status 200.
		data = "ERR - unsupported command "+command;
		return data.getBytes();
	}

	/**
	 * A request with '?' is answered with XML built from the decoded query; any other request is
	 * treated as a file path below rootDir.
	 */
	protected byte[] doGet(String request, Properties headers) throws Exception {
		if (request.indexOf('?') != -1) {
			String data = request.substring(request.indexOf('?')+1);
			data = URLDecoder.decode(data, charset);
			// The whole query is decoded before it is split on '&'.
			String[] tags = StringUtility.toArray(data, "&");
			StringBuilder sb = new StringBuilder();

			sb.append("<data request=\"").append(request.substring(0, request.indexOf('?'))).append("\">");
			sb.append("\r\n  <http-headers>");
			for (Enumeration en=headers.propertyNames() ; en.hasMoreElements() ; ) {
				String key = (String)en.nextElement();
				sb.append("\r\n    <").append(key).append(">").append(headers.getProperty(key)).
						append("</").append(key).append(">");
			}
			sb.append("\r\n  </http-headers>");

			for (int i=0; i<tags.length; i++) {
				if (tags[i].length() == 0) { continue; }
				int eq = tags[i].indexOf('=');
				// A tag with no '=' becomes an empty element; e.g. "a=1&b&" yields <a>1</a> and
				// <b></b>, and the trailing empty tag is skipped.
				if (eq == -1) { tags[i] += "="; eq = tags[i].length()-1; }
				sb.append("\r\n  <").append(tags[i].substring(0,eq)).
						append(">").append(tags[i].substring(eq+1)).
						append("</").append(tags[i].substring(0,eq)).append(">");
			}
			sb.append("\r\n</data>");
			data = sb.toString();

			if (verbose) { System.err.println("data=["+data+"]"); }
			contentType = "text/xml";
			return data.getBytes();
		}

		// Strips one leading slash so the path resolves against rootDir rather than the filesystem
		// root.
		String fileName = request;
		if (fileName.startsWith("/")) {
			fileName = fileName.substring(1);
		}
		File file = new File(rootDir, fileName);
		// A missing file, or one whose canonical path lies outside the root (e.g. "../x"), falls
		// through to FileNotFoundException, which the connection answers with 404.
		if (file.exists() && isUnderRoot(file)) {
			if (file.getName().toLowerCase().endsWith(".class")) {
				contentType = "application/java-vm";
			}
			else {
				if (file.getName().toLowerCase().endsWith(".txt")) {
					contentType = "text/plain";
				}
				else if (file.getName().toLowerCase().endsWith(".html")) {
					contentType = "text/html";
				}
				else if (file.getName().toLowerCase().endsWith(".pdf")) {
					contentType = "application/pdf";
				}
				else {
					contentType = "application/octet-stream";
				}
			}
			return FileContent.getContent(file);
		}
		throw new FileNotFoundException(file.getName());
	}

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first.
	 */
	private boolean isUnderRoot(File file) throws IOException {
		String root = rootDir.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = root.endsWith(File.separator) ? root : root + File.separator;
		return path.equals(root) || path.startsWith(prefix);
	}

	/**
	 * Without a body the request is handled as a GET; a body is parsed as multipart data or as a
	 * URL-encoded form, depending on the Content-Type header.
	 */
	protected byte[] doPost(String request, Properties headers, String data) throws Exception {
		if (data != null) {
			String contentType = headers.getProperty("Content-Type");
			StringBuilder sb = new StringBuilder();

			sb.append("<data>");

			sb.append("\r\n  <http-headers>");
			for (Enumeration en=headers.propertyNames() ; en.hasMoreElements() ; ) {
				String key = (String)en.nextElement();
				sb.append("\r\n    <").append(key).append(">").append(headers.getProperty(key)).
						append("</").append(key).append(">");
			}
			sb.append("\r\n  </http-headers>");

			if (contentType.startsWith("multipart")) {
				if(debug) { System.err.println("multipart"); }
				int sep = contentType.indexOf("boundary=");
				// For "multipart/form-data; boundary=XYZ", the delimiter searched for is "--XYZ".
				String boundary = "--"+contentType.substring(sep+9);
				int start = 0;
				int end = 0;
				if (data.startsWith(boundary)) { start = boundary.length(); }
				int nbPart = 1;
				if(debug) { System.err.println("start="+start+" boundary=["+boundary+"]"); }
				// Each part lies between two delimiters; the closing "--XYZ--" ends the loop
				// because no delimiter follows it.
				while ((end=data.indexOf(boundary, start))!= -1) {
					String part = null;
					try {
						part = data.substring(start, end).trim();
						if(verbose) { System.err.println("part=["+part+"]"); }
						int beg = 0;
						// Within a trimmed part, the first line is the Content-Disposition, the
						// second is either a Content-Type line or the blank separator, and the
						// content follows the next CRLF.
						int ln = part.indexOf("\r\n", beg);
						if (ln != -1) {
							String partContentDisposition = new String(part.substring(beg, ln).trim().getBytes("ISO-8859-1"));
							beg = ln+2;
							ln = part.indexOf("\r\n", beg);
							String partContentType = null;
							String partContent = null;
							// A part with only two lines keeps partContent null.
							if (ln == -1) {
								partContentType = part.substring(beg).trim();
							}
							else {
								partContentType = part.substring(beg, ln).trim();
								if (partContentType.length() > 0) {
									// skip the blank line following the content type
									beg = ln+2;
									ln = part.indexOf("\r\n", beg);
								}
								// For a field such as "Content-Disposition: form-data;
								// name=\"a\"\r\n\r\nhello", the second line is blank and ln points
								// at it, so the content starts right after it: "hello".
								beg = ln+2;
								partContent = part.substring(beg);
							}

							if(debug) {
								System.err.println("part "+nbPart+" --------------------------------------");
								System.err.println("contentDisposition ["+partContentDisposition+"]");
								System.err.println("contentType        ["+partContentType+"]");
								System.err.println("content             "+(partContent==null?0:partContent.length())+" bytes");

								if (verbose) { System.err.println("["+partContent+"]"); }
							}

							if (partContentDisposition.startsWith("Content-Disposition: ")) {
								int pos = partContentDisposition.indexOf("name=");
								// Takes the text after the first "name=", cuts it at ';' and
								// strips the surrounding quotes; e.g. name="f"; filename="x" gives
								// f.
								String name = partContentDisposition.substring(pos+5).trim();
								if (name.indexOf(";") != -1) {
									name = name.substring(0, name.indexOf(";"));
								}
								if (name.startsWith("\"")) {
									name = name.substring(1);
								}
								if (name.endsWith("\"")) {
									name = name.substring(0, name.length()-1);
								}

								if (partContentType.length() == 0) {
									// this is a field, not a file: its bytes, read one char each, are decoded as text
									sb.append("\r\n  <").append(name).append(">").append(partContent == null ? null : new String(partContent.getBytes("ISO-8859-1"))).append("</").append(name).append(">");
								}
								else {
									if (partContent != null) {
										String filename = name;
										pos = partContentDisposition.indexOf("filename=");
										if (pos != -1) {
											filename = partContentDisposition.substring(pos+9).trim();
											if (filename.indexOf(";") != -1) {
												filename = filename.substring(0, filename.indexOf(";"));
											}
											if (filename.startsWith("\"")) {
												filename = filename.substring(1);
											}
											if (filename.endsWith("\"")) {
												filename = filename.substring(0, filename.length()-1);
											}
										}
										// Writes the part's raw bytes to a new attachment_*.att
										// file inside rootDir, and the XML element records that
										// file's absolute path, the sent file name and the byte
										// count.
										File tmp = File.createTempFile("attachment_", ".att", rootDir);
										FileOutputStream fos = new FileOutputStream(tmp);
										byte[] buff = partContent.getBytes("ISO-8859-1");
										fos.write(buff);
										fos.flush();
										fos.close();
										sb.append("\r\n  <").append(name).append(" attachment=\"") .append(tmp.getAbsolutePath()).
												append("\" name=\""+filename+"\" size=\""+buff.length+"\" />");
									}
								}
							}
						}
					}
					catch (Exception e) {
						// A failing part is logged, and the loop still advances past it to the
						// next delimiter.
						System.err.println("error parsing block " + nbPart + " start=" + start + " end=" + end);
						if (verbose) { System.err.println("["+part+"]"); }
						e.printStackTrace();
					}
					start = end+boundary.length();
					nbPart++;
				}
			}
			else {
				// The body was read as ISO-8859-1 chars, so getBytes("ISO-8859-1") gives back the
				// original bytes, which are decoded with the platform default before URL decoding
				// with charset.
				data = URLDecoder.decode(new String(data.getBytes("ISO-8859-1")), charset);
				String[] tags = StringUtility.toArray(data, "&");
				for (int i=0; i<tags.length; i++) {
					if (tags[i].length() == 0) { continue; }
					int eq = tags[i].indexOf('=');
					if (eq == -1) { tags[i] += "="; eq = tags[i].length()-1; }
					sb.append("\r\n  <").append(tags[i].substring(0,eq)).
							append(">").append(tags[i].substring(eq+1)).
							append("</").append(tags[i].substring(0,eq)).append(">");
				}
			}
			sb.append("\r\n</data>");
			data = sb.toString();

			if (verbose) { System.err.println("data=["+data+"]"); }
			return data.getBytes();
		}

		return doGet(request, headers);
	}

	/**
	 * Handles one accepted socket on its own thread and closes the socket when it is done.
	 */
	class HttpConnection extends Thread {
		Socket socket;
		HttpServer server;

		HttpConnection(Socket socket, HttpServer server) {
			this.socket = socket;
			this.server = server;
		}

		@Override
		public void run() {
			// at this point, we have an http request
			// get input stream and read the remaining data
			try {
				InputStream is = socket.getInputStream();
				// ISO-8859-1 maps every byte to exactly one char, so the Content-Length count in
				// bytes equals the number of chars to read.
				BufferedReader br = new BufferedReader(new InputStreamReader(is, "ISO-8859-1"));
				OutputStream out = socket.getOutputStream();

				String request = br.readLine();
				if (request == null) { throw new RuntimeException("null request"); }
				String lastLine = null;
				String data = null;
				String line = null;
				Properties headers = new Properties();
				// headers end at the first empty line
				while ((line = br.readLine()) != null && line.length() > 0) {
					if (debug) { System.err.println("[ "+line+" ]"); }
					int sep;
					// Headers are split at the first ": "; e.g. "Host: x" is stored under "Host"
					// with value "x", and lines without ": " are logged but not stored.
					if ((sep = line.indexOf(": ")) != -1) {
						// we have a header
						headers.put(line.substring(0,sep), line.substring(sep+2));
					}
					if (line.toLowerCase().startsWith("content-length: ")) {
						lastLine = line.toLowerCase();
					}
				}
				if (lastLine != null && lastLine.startsWith("content-length: ")) {
					// read the body of the announced length
					int len = Integer.parseInt(lastLine.substring(16).trim());
					char[] buff = new char[len];
					int total = 0;
					int offset = 0;
					int length = len;
					int readlen;
					StringBuilder sb = new StringBuilder();
					while (total<len) {
						readlen = br.read(buff, offset, length);
						// Stops early if the client closes the stream before sending len chars.
						if (readlen == -1) { break; }
						sb.append(new String(buff, offset, readlen));
						total += readlen;
						offset += readlen;
						length -= readlen;
					}
					data = sb.toString();
					if (debug) {
						System.err.println(len+" bytes to read - data is "+data.length()+" bytes");
					}
				}

				String header = "";
				SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");
				sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
				String date = sdf.format(new Date());
				String httpHeader;
				String type = null;
				byte[] content = null;

				// getContent() and the read of contentType share one lock, so another connection
				// cannot change contentType between the two.
				synchronized (server) {
					try {
						content = server.getContent(request, headers, data);
						// Only a successful call adds Content-length and the other server headers;
						// on 404 or 500, content stays null and no body is written.
						header = "HTTP/1.1 200 OK"+
								"\r\nServer: Zenvizo/1.0"+
								"\r\nAccept-Ranges: bytes"+
								"\r\nContent-length: "+content.length;
					}
					catch (FileNotFoundException e) {
						header = "HTTP/1.1 404 Not found";
					}
					catch(Exception e) {
						e.printStackTrace();
						header = "HTTP/1.1 500 Internal Server Error";
					}
					type = server.contentType;
				}

				// Date and Content-Type are always sent, and a blank line ends the header block.
				httpHeader = header+"\r\n"+
						"Date: "+date+"\r\n"+
						"Content-Type: "+type+"\r\n\r\n";

				out.write(httpHeader.getBytes()); // TODO use charset ?
				if (content != null) {
					out.write(content);
				}
				out.flush();
			}
			catch (Exception e) { e.printStackTrace(); }
			finally { try { socket.close(); } catch (Exception e) {} }
		}
	}
}
