/*
 * Runs a plain HTTP server and an HTTPS server side by side, built on the JDK's built-in server,
 * serving static files from a docs directory and accepting further ServiceHandler contexts.
 * Setters set the bind address, ports and key material, and then initServer builds both servers.
 * addContext attaches a handler only to servers that already exist, so a context added before
 * initServer reaches neither server and is only recorded. startServer initializes lazily and
 * starts the servers, while shutdown stops them and clears the flag that keeps main's sleep loop
 * running. The TLS key store comes from a PKCS12 file, from a PEM certificate and key pair, or
 * from a bundled resource, in that order.
 */
package zenvizo.clisante.httpd;

import com.eclipsesource.json.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import zenvizo.util.CertificateUtility;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;

import org.apache.log4j.Logger;
import org.bouncycastle.openssl.PEMReader;

@ClassVersion(
	date="04/02/2022",
	reason="httpPort + httpsPort"
)
public class Server {

	private HttpsServer https;
	private HttpServer http;
	/**
	 * Either a host or address for InetSocketAddress, or "*", which binds to the wildcard address
	 * on every interface.
	 */
	private String bindAddress = "127.0.0.1";
	private int httpPort = 8000;
	private int httpsPort = 8001;
	/**
	 * Cleared by shutdown; main checks it once a minute and leaves its loop once it is false.
	 */
	private boolean serve = true;
	/**
	 * Fallback password for the bundled key store, and for the PEM-built key entry when no keypass
	 * is set.
	 */
	private static final char[] ksPwd = "secret".toCharArray();
	protected static Logger log4j = Logger.getLogger("clisante");
	/**
	 * Set at the end of initServer so that startServer does not build the servers a second time.
	 */
	private boolean initialized;
	
	Properties config = new Properties();
	
	/**
	 * Maps each context path to its ServiceHandler; plain HttpHandlers are registered on the
	 * servers but not recorded here.
	 */
	HashMap<String, ServiceHandler> contexts = new HashMap<String, ServiceHandler>();

	/**
	 * Path may hold system property placeholders, which are expanded by parseSystemProperty before
	 * the file is opened; certFile and keyFile are handled the same way.
	 */
	String keystore;
	String keypass;
	
	String keyFile;
	String certFile;
	
	boolean useHttps = true;
	boolean useHttp = true;
	
	/**
	 * @return the bindAddress
	 */
	public String getBindAddress() {
		return bindAddress;
	}

	/**
	 * @param bindAddress the bindAddress to set
	 */
	public void setBindAddress(String bindAddress) {
		this.bindAddress = bindAddress;
	}

	/**
	 * @return the HTTP port
	 */
	public int getHttpPort() {
		return httpPort;
	}

	/**
	 * @param port the HTTP port to set
	 */
	public void setHttpPort(int port) {
		this.httpPort = port;
	}
	
	/**
	 * @return the httpsPort
	 */
	public int getHttpsPort() {
		return httpsPort;
	}

	/**
	 * @param httpsPort the httpsPort to set
	 */
	public void setHttpsPort(int httpsPort) {
		this.httpsPort = httpsPort;
	}

	/**
	 * @return the keystore
	 */
	public String getKeystore() {
		return keystore;
	}

	/**
	 * @param keystore the keystore to set
	 */
	public void setKeystore(String keystore) {
		this.keystore = keystore;
	}

	/**
	 * @return the keypass
	 */
	public String getKeypass() {
		return keypass;
	}

	/**
	 * @param keypass the keypass to set
	 */
	public void setKeypass(String keypass) {
		this.keypass = keypass;
	}

	/**
	 * @return the certFile
	 */
	public String getCertFile() {
		return certFile;
	}

	/**
	 * @param certFile the certFile to set
	 */
	public void setCertFile(String certFile) {
		this.certFile = certFile;
	}

	/**
	 * @return the keyFile
	 */
	public String getKeyFile() {
		return keyFile;
	}

	/**
	 * @param keyFile the keyFile to set
	 */
	public void setKeyFile(String keyFile) {
		this.keyFile = keyFile;
	}

	/**
	 * @return the useHttps
	 */
	public boolean isUseHttps() {
		return useHttps;
	}

	/**
	 * @param useHttps the useHttps to set
	 */
	public void setUseHttps(boolean useHttps) {
		this.useHttps = useHttps;
	}

	/**
	 * @return the useHttp
	 */
	public boolean isUseHttp() {
		return useHttp;
	}

	/**
	 * @param useHttp the useHttp to set
	 */
	public void setUseHttp(boolean useHttp) {
		this.useHttp = useHttp;
	}

	/**
	 * @return the config
	 */
	public Properties getConfig() {
		return config;
	}

	/**
	 * @return true when the origin is one of the setting allowedOrigins (comma separated)
	 */
	public boolean isAllowedOrigin(String Origin) {
		// The allowedOrigins property is split with the delimiters ", ", and an Origin matches
		// only if it equals one token exactly, so scheme, host and port must all agree.
		return StringUtility.toArrayList(config.getProperty("allowedOrigins"), ", ", false).contains(Origin);
	}

	/**
	 * @return the serve
	 */
	public boolean isServe() {
		return serve;
	}

	public void initServer() throws Exception {
		
		// Each protocol is set up in its own try block, so a failure (port in use, bad key
		// material) is only logged; that server stays null while the other can still start.
		try {
			
			if(isUseHttp()) {
				
				log4j.info("Initializing HTTP server on port "+getHttpPort());
				if("*".equals(bindAddress)) log4j.warn("Service is enabled from any computer on the lan");
				if("*".equals(bindAddress)) {
					// A port-only address listens on all interfaces.
					http = HttpServer.create(new InetSocketAddress(getHttpPort()), 0);
				}
				else {
					http = HttpServer.create(new InetSocketAddress(bindAddress, getHttpPort()), 0);
				}
				
			}
			
			log4j.info("HTTP server initialized");
		} catch (Exception e) {
			log4j.error("HTTP initServer error",e);
		}
		
		try {
			
			if(isUseHttps()) {
				log4j.info("Initializing HTTPS server on port "+getHttpsPort());
				if("*".equals(bindAddress)) log4j.warn("Service is enabled from any computer on the lan");
							
				KeyStore ks = KeyStore.getInstance("PKCS12");
				// Stays the built-in password unless a keypass is supplied; the same value later
				// unlocks the key in kmf.init.
				char[] kpass = ksPwd;
				
				// A PKCS12 file is used when both its path and its password are given, and it
				// takes precedence over the PEM files.
				if(!StringUtility.isEmpty(getKeystore()) && !StringUtility.isEmpty(getKeypass())) {
					kpass = getKeypass().toCharArray();
					ks.load(new FileInputStream(StringUtility.parseSystemProperty(getKeystore())), kpass);
				}
				else {
					
					if(!StringUtility.isEmpty(getKeyFile()) && !StringUtility.isEmpty(getCertFile())) {
						
						// The provider is loaded by reflection and registered before the PEM files
						// are parsed.
						Provider bcProvider = (Provider)Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").newInstance();
						Security.addProvider(bcProvider);
										
						PEMReader reader = new PEMReader(new InputStreamReader(new ByteArrayInputStream(FileContent.getContent(StringUtility.parseSystemProperty(getCertFile())))));
						// Only the first PEM object of each file is read; if it is not of the cast
						// type, the ClassCastException is caught and logged by the outer handler.
						X509Certificate cert = (X509Certificate)reader.readObject();
		
						reader = new PEMReader(new InputStreamReader(new ByteArrayInputStream(FileContent.getContent(StringUtility.parseSystemProperty(getKeyFile())))));
						PrivateKey key = (PrivateKey)reader.readObject();
		
						if(!StringUtility.isEmpty(getKeypass())) kpass = getKeypass().toCharArray();
		
						ks = KeyStore.getInstance("JKS");
						// load(null) creates an empty in-memory store, so the certificate and the
						// key can then be added.
						ks.load(null);
		
						ks.setCertificateEntry("cert-alias", cert);
						ks.setKeyEntry("key-alias", key, kpass, new Certificate[] { cert });
					}
					else {
						
						// A relative resource name, resolved against this class's package.
						InputStream is = Server.class.getResourceAsStream("zenvizo.clisante.p12");
						ks.load(is, ksPwd);
						is.close();
						
					}
				}
				
				log4j.info("HTTPS server keyStore loaded :\n"+CertificateUtility.viewCertificates(ks));
		
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, kpass);
				
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// The same store supplies both the server's own key and the trust anchors.
				tmf.init(ks);
				
				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
				
				HttpsConfigurator hc = new HttpsConfigurator(sc);
				if("*".equals(bindAddress)) {
					https = HttpsServer.create(new InetSocketAddress(getHttpsPort()), 0);
				}
				else {
					https = HttpsServer.create(new InetSocketAddress(bindAddress, getHttpsPort()), 0);
				}
				// Without this configurator the HttpsServer has no SSLContext and cannot complete
				// handshakes.
				https.setHttpsConfigurator (hc);
			}
			
			log4j.info("HTTPS server initialized");
		} catch (Exception e) {
			log4j.error("HTTPS initServer error",e);
		}
		
		// Runs even if both servers failed to build; in that case addContext only records the
		// handler.
		createDefaultContext();
		
		// A null executor selects the server's default executor.
		if(http!=null) http.setExecutor(null);
		if(https!=null) https.setExecutor(null);
		
		initialized = true;
		
	}

	protected void createDefaultContext() {
		
		// Static file handler; handle is overridden to do all the work, so processService stays
		// empty.
		HttpHandler sh = new ServiceHandler(null) {
			
			@Override
			public void processService(String method, String[] tokens, Headers requestHeaders, JsonObject request, JsonObject response)
					throws HttpException {
			}

			@Override
			public void handle(HttpExchange ext) throws IOException {
				
				try {
					String method = ext.getRequestMethod();
					String query = null;
					
					// For POST the path is the first line of the body; an empty body yields null
					// and ends in the 500 branch. Other methods use the raw URI path, which is
					// still percent-encoded.
					if("POST".equalsIgnoreCase(method)) {
						InputStreamReader isr =  new InputStreamReader(ext.getRequestBody(),"utf-8");
						BufferedReader br = new BufferedReader(isr);
						query  = br.readLine();
					}
					else {
						query = ext.getRequestURI().getRawPath();
					}
					
					// Strips one leading and one trailing slash, so "/img/a.png/" becomes
					// "img/a.png"; an empty result means index.html at the root.
					if(query.startsWith("/")) query = query.substring(1);
					if(query.endsWith("/")) query = query.substring(0,query.length()-1);

					if(query.length()==0) query = "index.html";

					File root = getRootDirectory();
					File f = new File(root, query);
					
					// only serve files located inside the root directory
					String rootPath = root.getCanonicalPath();
					String filePath = f.getCanonicalPath();
					// Canonical paths resolve "..", so "../x" falls outside the root. The
					// separator suffix stops a sibling such as "docs2" from matching a root named
					// "docs".
					boolean inRoot = filePath.equals(rootPath) || filePath.startsWith(rootPath + File.separator);
					
					String msg = "";
					if(http!=null) msg = " http port "+getHttpPort();
					// When both servers exist, the HTTPS port replaces the HTTP one in the 404
					// footer.
					if(https!=null) msg = " https port "+getHttpsPort();
					
					// A path outside the root gets the same 404 as a missing file, so the client
					// cannot tell the two apart.
					if(!inRoot || !f.exists()) {
						String resp = 
								"<html><head>\n"+
								"<title>404 Not Found</title>\n"+
								"</head><body>\n"+
								"<h1>Not Found</h1>\n"+
								"<p>The requested URL was not found on this server.</p>\n"+
								"<hr>\n"+
								"<address>Jeebox-Sante Server at localhost "+msg+"</address>\n"+
								"</body></html>";

						ext.sendResponseHeaders(404, resp.length()); 
						OutputStream os = ext.getResponseBody();
						os.write(resp.getBytes(), 0, resp.length());
						os.flush();
						os.close();
						return;
					}
					
					// A directory is served through its index.html, or gets a 404 if it has none.
					if(f.isDirectory()) {
						
						File index = new File(f,"index.html");
						
						if(!index.exists()) {
							String resp = 
									"<html><head>\n"+
									"<title>404 Not Found</title>\n"+
									"</head><body>\n"+
									"<h1>Not Found</h1>\n"+
									"<p>The requested URL was not found on this server.</p>\n"+
									"<hr>\n"+
									"<address>Jeebox-Sante Server at localhost "+msg+"</address>\n"+
									"</body></html>";

							ext.sendResponseHeaders(404, resp.length()); 
							OutputStream os = ext.getResponseBody();
							os.write(resp.getBytes(), 0, resp.length());
							os.flush();
							os.close();
							return;
						}
						else {
							f = index;
						}
					}
					
					Headers h = ext.getResponseHeaders();
					String Origin = ext.getRequestHeaders().getFirst("Origin");
					if(!StringUtility.isEmpty(Origin) && isAllowedOrigin(Origin)) {
						h.add("Access-Control-Allow-Origin", Origin);
					}
					// Vary is also added when the Origin header is absent, because
					// "*".equals(null) is false.
					if(!"*".equals(Origin)) {
						h.add("Vary", "Origin");
					}
					h.add("SameSite", 											"secure");
					h.add("Access-Control-Allow-Methods",	 					"GET,POST,PUT,OPTIONS,DELETE");
					h.add("Access-Control-Allow-Credentials", 					"true");
					h.add("Access-Control-Allow-Headers", 						"*");
					h.add("Access-Control-Max-Age", 							"86400"); // to cache preflight response
					
					// Suffix checks are case-sensitive, so "A.PNG" or an unlisted type is sent
					// without any Content-Type.
					if(f.getName().endsWith(".html")) {
						h.add("Content-Type", "text/html;charset=UTF-8");
					}
					else 
					if(f.getName().endsWith(".txt")) {
						h.add("Content-Type", "text/plain;charset=UTF-8");
					}
					else 
					if(f.getName().endsWith(".svg")) {
						h.add("Content-Type", "image/svg+xml");
					}
					else 
					if(f.getName().endsWith(".gif")) {
						h.add("Content-Type", "image/gif");
					}
					else 
					if(f.getName().endsWith(".png")) {
						h.add("Content-Type", "image/png");
					}
					else 
					if(f.getName().endsWith(".jpg") || f.getName().endsWith(".jpeg")) {
						h.add("Content-Type", "image/jpeg");
					}
					else 
					if(f.getName().endsWith(".pdf")) {
						h.add("Content-Type", "application/pdf");
					}
					
					// The file length is sent as a fixed content length, then the file is copied
					// in 4096-byte chunks until read returns -1.
					ext.sendResponseHeaders(200, f.length()); 
					OutputStream os = ext.getResponseBody();
					byte b[] = new byte[4096];
					FileInputStream fis = new FileInputStream(f);
					int len = 0;
					while((len=fis.read(b))>0) {
						os.write(b, 0, len);
					}
					fis.close();
					os.flush();
					os.close();
						
				} catch (Exception e) {
					
					e.printStackTrace();
					
					// The exception text becomes a 500 body, with its length given as the content
					// length.
					String response = e.toString();
					ext.sendResponseHeaders(500, response.length());
					OutputStream os = ext.getResponseBody();
					os.write(response.getBytes());
					os.flush();
					os.close();

				}
			}
			
		};
		
		// At "/" this handler receives every path that is not claimed by a longer registered
		// context.
		addContext("/", sh);
		log4j.info("/ context added");

	}

	protected File getRootDirectory() {
		// Placeholders are expanded, and the directory is created if missing, so a fresh install
		// answers 404 for index.html instead of failing.
		File root = new File(StringUtility.parseSystemProperty("${zenvizo.home}${/}docs"));
		if(!root.exists()) root.mkdirs();
		return root;
	}
	
	public void addContext(String context,HttpHandler handler) {
		
		// Only ServiceHandlers get a back-reference to this server and are recorded; for a
		// repeated path the map entry is replaced, while createContext on an existing server
		// throws IllegalArgumentException.
		if(handler instanceof ServiceHandler) {
			((ServiceHandler)handler).server = this;
			this.contexts.put(context, (ServiceHandler)handler);
		}
		
		if(http!=null) http.createContext(context, handler);
		if(https!=null) https.createContext(context, handler);
		
	}
	
	public void startServer() throws Exception {
		
		// Lets a caller skip initServer; if initServer was called explicitly first, the servers
		// are not rebuilt.
		if(!initialized) {
			initServer();
		}
		
		if(http!=null) {
			log4j.warn("Starting HTTP server on port "+getHttpPort());
			http.start();
		}
		if(https!=null) {
			log4j.warn("Starting HTTPS server on port "+getHttpsPort());
			https.start();
		}
	}
	
	public void shutdown() {
		if(http!=null) {
			log4j.warn("Shuting down HTTP server");
			// A delay of 0 stops the server without waiting for exchanges still in progress.
			http.stop(0);
			this.serve = false;
		}
		if(https!=null) {
			log4j.warn("Shuting down HTTPS server");
			https.stop(0);
			this.serve = false;
		}
	}

	public static void main(String[] args) throws Exception {
		
		Server srv = new Server();
		
		// A single argument that is not a flag is the HTTP port (e.g. "9000"). Otherwise the flags
		// are scanned, and each value flag consumes the next argument only if one remains.
		if(args.length == 1 && !"-http".equals(args[0]) && !"-https".equals(args[0])) {
			srv.setHttpPort(Integer.parseInt(args[0]));
		}
		else {
			for (int i = 0; i < args.length; i++) {
				if("-p".equals(args[i]) && i<args.length-1) {
					srv.setHttpPort(Integer.parseInt(args[++i]));
				}
				else
				if("-ks".equals(args[i]) && i<args.length-1) {
					srv.setKeystore(args[++i]);
				}
				else
				if("-kp".equals(args[i]) && i<args.length-1) {
					srv.setKeypass(args[++i]);
				}
				else
				if("-kf".equals(args[i]) && i<args.length-1) {
					srv.setKeyFile(args[++i]);
				}
				else
				if("-cf".equals(args[i]) && i<args.length-1) {
					srv.setCertFile(args[++i]);
				}
				else
				if("-http".equals(args[i])) {
					srv.setUseHttp(true);
				}
				else
				if("-https".equals(args[i])) {
					// "-https" only turns off plain HTTP; HTTPS stays on because no option clears
					// useHttps.
					srv.setUseHttp(false);
				}
			}
		}
		
		srv.startServer();
		
		
		// Keeps the main thread alive until shutdown clears the flag; interruptions are ignored.
		while(srv.isServe()) {
			try {
				Thread.sleep(60000);
			} catch (Exception e) {}
		}
	}
	
}
