/*
 * Proxies every HTTP method received under a process name to that process's REST server and relays
 * the answer back. Each request flows through execute, which authenticates (by bearer token, by an
 * existing service-token cookie, or by a Basic-credential auto-login), builds the target URL from
 * the server's base URL and its provider's JAX-RS path, and forwards headers, attributes,
 * parameters and body via an Http built by buildHttp. Response headers are copied back with
 * Set-Cookie rewritten for domain, SameSite and secure. On failure, a bearer's stored credentials
 * may be re-logged to refresh its token before the error is returned through sendError.
 */
package zenvizo.util;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;

import zenvizo.bsup.rest.LifeCycleManager;
import zenvizo.jms.gw.AbstractServlet;
import zenvizo.rest.Server;
import zenvizo.tools.Http;

/**
 * Servlet d'authentification vers le serveur REST, compatible avec la logique de connexion de CXF.
 */
@ClassVersion( date = {"07/05/2019","29/10/2019","28/01/2020","30/01/2020","31/01/2020","05/02/2020","07/02/2020",
        "08/10/2020","19/10/2020","11/12/2020"},
reason = {"tokenValue updated for a bearer on execute error",
 "LifeCycleManager.getAllServers(process)",
 "dans la construction de l'url du serveur REST, ajout du champ 'file' de l'url original",
 "si le server rest n'est pas trouve (LifeCycleManager.getAllServers), le chercher avec le nom en minuscules",
 "utilisation du classloader du serveur pour charger la classe d'implementation",
 "encodage de la partie file de l'url vers le service rest",
 "trace avec log4j si disponible",
 "debug can be superseeded with rest.auth-servlet.debug DynamicConfigProperties",
 "bug fixed in setting response headers in execute",
 "sameSiteCookiePart not set by default - set to 'Lax' if not secure, otherwise set to 'None'"
})
public class RestAuthServlet extends AbstractServlet {
	// When true, every request must carry an "authorization: Bearer ..." header or it is refused
	// with 403.
	boolean bearerAuth;
	// Enables the HTTP tracing in buildHttp's printDebug and turns off the Http client's quiet
	// mode.
	boolean traceHttp;
	// Enables traces of each Set-Cookie attribute before and after rewriting; the
	// rest.auth-servlet.verbose property overrides it per request.
	boolean verbose;
    // Charset used by encodePath to URL-encode path segments and announced in sendError's content
    // type.
    String  charset = "UTF-8";
    // When bearerAuth is on, allows the Basic-credential auto-login anyway; without bearerAuth it
    // has no effect.
    boolean bearerAutoConnect = true;
    // Whether a failed forwarded call made with a bearer triggers a re-login that refreshes the
    // bearer's stored token.
    boolean reconnectOnError = true;
    // SameSite value added to cookies lacking one; when null or empty the value is chosen from the
    // cookie's secure flag.
    String sameSiteCookiePart = null;
    // Forces ";secure" onto forwarded Set-Cookie headers that do not already have it.
    boolean addSecure;
	
	// Reads the init parameters; each boolean is set only when its parameter is present and is
	// true only for the exact string "true", so absent parameters keep the field defaults.
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		String s;
        s = config.getInitParameter("bearerAuth");
        if (s != null) bearerAuth = "true".equals(s);
        s = config.getInitParameter("bearerAutoConnect");
        if (s != null) bearerAutoConnect = "true".equals(s);
        s = config.getInitParameter("reconnectOnError");
        if (s != null) reconnectOnError = "true".equals(s);
        // The REST_AUTH_DEBUG system property can only switch debug on, never off.
        if ("true".equals(System.getProperty("REST_AUTH_DEBUG"))) debug = true;
        s = config.getInitParameter("verbose");
        if (s != null) verbose = "true".equals(s);
		s = config.getInitParameter("traceHttp");
		if (s != null) traceHttp = "true".equals(s);
		s = config.getInitParameter("charset");
		if (s != null) charset = s;
        s = config.getInitParameter("sameSiteCookiePart");
        if (s != null) sameSiteCookiePart = s;
        s = config.getInitParameter("addSecure");
        if (s != null) addSecure = "true".equals(s);
	}
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		execute(request, response, "get");
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		execute(request, response, "post");
	}

	@Override
	public void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		execute(request, response, "put");
	}

	@Override
	public void doHead(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		execute(request, response, "head");
	}

	@Override
	public void doOptions(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        execute(request, response, "options");
	}

	@Override
	public void doTrace(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        execute(request, response, "trace");
	}

	@Override
	public void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		execute(request, response, "delete");
	}

	// Handles one proxied request; method is the lower-case verb passed by the do* methods and is
	// reused both for the remote call and to exempt "options" from auto-login.
	protected void execute(HttpServletRequest request, HttpServletResponse response, String method) throws IOException, ServletException {
		// Stores the current request, response and verb on the inherited fields before anything
		// else runs.
		this.request = request;
		this.response = response;
		this.requestMethod = method;
        // Local copies let the dynamic properties override the init-time flags for this request
        // only, without changing the fields.
        boolean debug = this.debug;
        if (DynamicConfigProperties.getProperty("rest.auth-servlet.debug") != null) {
            debug = "true".equals(DynamicConfigProperties.getProperty("rest.auth-servlet.debug"));
        }
        boolean verbose = this.verbose;
        if (DynamicConfigProperties.getProperty("rest.auth-servlet.verbose") != null) {
            verbose = "true".equals(DynamicConfigProperties.getProperty("rest.auth-servlet.verbose"));
        }
        boolean veryVerbose = false;
        if (DynamicConfigProperties.getProperty("rest.auth-servlet.very-verbose") != null) {
            veryVerbose = "true".equals(DynamicConfigProperties.getProperty("rest.auth-servlet.very-verbose"));
        }
        String bearer = null;
		String cookieFromBearer  = null;
		String processFromBearer = null;
		bearer = request.getHeader("authorization");
        if (debug && (bearerAuth || !StringUtility.isEmpty(bearer))) trace("==> " + servletName + ": auth="+(bearer == null ? null : StringUtility.hidePassword(bearer)));

        // With bearerAuth on, a missing header or one not starting with "Bearer " ends the request
        // with 403 before any lookup.
        if (bearerAuth && (StringUtility.isEmpty(bearer) || ! bearer.startsWith("Bearer "))) {
			sendError(response, 403, "no bearer-authorization found");
			return;
		}
		// Without bearerAuth, a non-bearer header just falls back to cookie or Basic
		// authentication further down.
		if (StringUtility.isEmpty(bearer) || ! bearer.startsWith("Bearer ")) {
			bearer = null;	// abandon user authorization / authentication 
		} else {
			// Strips the seven characters of "Bearer " to keep the raw token.
			bearer = bearer.substring(7);
			OAuthServlet oauthServlet = new OAuthServlet();
			cookieFromBearer = oauthServlet.getCookie(bearer);
			// getCookie's result is read as "401" for an expired token, a "500" prefix plus a
			// reason for failure, otherwise "process=cookie".
			if ("401".equals(cookieFromBearer)) {
				sendError(response, 401, "bearer authorization expired");
				return;
			} else if (cookieFromBearer.startsWith("500")) {
				sendError(response, 403, "no bearer authorization found (" + cookieFromBearer.substring(4) + ")");
				return;
			}
			// Splits at the first '=' only, so "orders=JSESSIONID=abc" gives process "orders" and
			// cookie "JSESSIONID=abc".
			int eq = cookieFromBearer.indexOf('=');
			processFromBearer = cookieFromBearer.substring(0, eq);
			cookieFromBearer = cookieFromBearer.substring(eq + 1);
		}
        try {
        	if (debug) {
        		trace("==================== Debut traces request ==============================");
	            printRequest(request, null, debug);
				if (bearerAuth) {
					trace("=====================================================================");
					trace("processFromBearer=" + processFromBearer);
					trace("cookieFromBearer="  + (cookieFromBearer == null ? null : StringUtility.hidePassword(cookieFromBearer)));
				}
        		trace("==================== Fin traces request ==================================");
        	}
        } catch (Throwable t) {
            System.err.println("error printing request traces :-/");
            t.printStackTrace();
    		trace("==================== Fin traces request ==================================");
        }

        /* Construction url du serveur distant pour la recherche du processus demandé in the servlet path */
        Server srv = null;
		String cxfPath = "";
		String proto = null;
		String host  = null;
		int cxfport  = -1;
		URLParser parser = null;
		String process = null;
		String pathInfo = null;
        try {
			// The process name is the servlet path without its leading slash; pathInfo is what
			// remains to forward.
			process = StringUtility.notNull(request.getServletPath()); // process name in the servletPath
			if (process.startsWith("/")) process = process.substring(1);
			pathInfo = StringUtility.notNull(request.getPathInfo()); // le reste à partir de /
			if (pathInfo.startsWith("/")) pathInfo = pathInfo.substring(1);
			// When mapped with an empty servlet path, the first pathInfo segment is the process:
			// "/orders/items/3" gives process "orders" and pathInfo "items/3"; a pathInfo without
			// any inner slash leaves the process empty.
			if (StringUtility.isEmpty(process) && pathInfo.indexOf('/') > 0) {
				int slash = pathInfo.indexOf('/');
				process = pathInfo.substring(0, slash);
				pathInfo = pathInfo.substring(slash + 1);
			}
            if (debug) trace("==> " + servletName + ": process=" + process + " pathInfo=" + pathInfo);

            // A bearer obtained for one process cannot be used on another; the check runs only
            // when the bearer carried a process.
            if (! StringUtility.isEmpty(processFromBearer) && ! processFromBearer.equals(process)) {
                sendError(response, 403, "bearer authorization does not belongs to this process (" + processFromBearer + " / " + process + ")");
                return;
            }

        	srv = LifeCycleManager.getAllServers(process);
        	// Second lookup with the lower-cased name, so a request for "Orders" can find a server
        	// registered as "orders".
        	if (srv == null) srv = LifeCycleManager.getAllServers(process.toLowerCase());
        	if (debug) trace("==> " + servletName + ": srv="+srv);
			if (srv == null) {
				sendError(response, 404, "no rest service found for service '"+process+"'");
				return;
			}
	        if (debug) trace("==> " + servletName + ": srv.getUrl()="+srv.getUrl());
			if (StringUtility.isEmpty(srv.getUrl())) {
				sendError(response, 500, "Erreur applicative : l'URL du serveur REST n'a pas ete trouvee pour le processus '"+process+"'");
				return;
			}

			parser = new URLParser(srv.getUrl());

			if (debug) trace("==> " + servletName + ": service '"+process+"' found REST server url " + srv.getUrl());
			proto = parser.getProtocol();
			host = parser.getHost();
			host = host.equals("0.0.0.0") ? "localhost" : host;
			cxfport = parser.getPort();
			if (debug) trace("==> " + servletName + ": service '"+process+"' provider class " + srv.getProviderClass());
        } catch (Throwable t) {
        	System.err.println("error retrieving process rest parameters :-/");
        	t.printStackTrace();
        }

        try {
        	// Loads the provider class through the server's own class loader and reads its JAX-RS
        	// @Path, which becomes the path prefix after the server URL.
        	Class clazz = srv.getClass().getClassLoader().loadClass(srv.getProviderClass());
			Path p = (Path) clazz.getAnnotation(Path.class);
			if (p != null) {
				cxfPath = p.value(); 
				// Only a value ending in '/' is trimmed and segment-encoded; other values are
				// appended unchanged.
				if (cxfPath.endsWith("/")) cxfPath = encodePath(cxfPath.substring(0, cxfPath.length() - 1));
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
        StringBuilder sb;
        sb = new StringBuilder();
        sb.append(proto).append("://").append(host);
        if (cxfport > 0) sb.append(":").append(cxfport);
        String file = parser.getFile();
        if (file != null) {
            if (file.endsWith("/")) file = encodePath(file.substring(0, file.length() - 1));
            if (file.length() > 0) sb.append("/").append(file);
        }
        sb.append(cxfPath);
        String baseUrl = sb.toString();
		// Each pathInfo segment is URL-encoded separately so slashes keep their role as
		// separators.
		pathInfo = encodePath(pathInfo);
		if (debug) {
			trace("==> " + servletName + ": proto:'"   + proto   + "' host:'"  + host   + "' port:'" + cxfport + "' file:'" + file + "' cxfPath:'" + cxfPath  + "' method:'" + method   + "'");
			trace("==> " + servletName + ": baseUrl:'" + baseUrl + "' pathInfo:'" + pathInfo + "'");
		}
		sb = new StringBuilder(baseUrl);		
		// The final target is baseUrl, a slash, then the encoded pathInfo, e.g.
		// ".../services/Orders/items/3".
		sb.append("/").append(pathInfo);
		
		String url = sb.toString();
		if (debug) trace("==> " + servletName + ": service '"+process+"' uses REST server " + url);
		
		// Builds the forwarding client with the caller's headers, attributes and parameters copied
		// over.
		Http http = buildHttp(request);
		
		// Met en reference le sessionId que l'on a trouve
		if (cookieFromBearer != null) {
			// With a bearer, the session cookie kept for that bearer replaces any cookie handling
			// below.
			http.addRequestHeader("Cookie", cookieFromBearer);
		} else {
            boolean cookieFound = false;
            Cookie[] cookies = request.getCookies();

            // test si la session est connectee
            if (cookies != null) for (int i=0; i<cookies.length; i++) {
                // A cookie whose name ends with "ServiceToken" is taken as proof that the session
                // is already logged in.
                if (cookies[i].getName().endsWith("ServiceToken")) {
                    cookieFound = true;
                    break;			
                }
            }
            
            // demande connexion sur le serveur CXF si necessaire
            if (! cookieFound && 
            	(! bearerAuth || bearerAutoConnect) &&
            	! "options".equals(method)) {
            	String auth = request.getHeader("authorization");
                if (auth != null && auth.startsWith("Basic ")) {
                    auth = Base64Coder.decode(auth.substring(6));
                    // Splits at the first colon, so "user:pa:ss" gives username "user" and
                    // password "pa:ss".
                    int sep = auth.indexOf(':');
                    String username = auth.substring(0, sep);
                    String password = auth.substring(sep+1);
                    Http login = buildHttp(request);
                    // Logs in with a separate client on baseUrl + "/login", posting a JSON body
                    // {"name":..., "pass":...}.
                    login.setUrl(baseUrl+"/login");
                    JsonObject json = new JsonObject();
                    json.add("name", username);
                    json.add("pass", password);
                    login.setInputByteArray(json.toString().getBytes());
                    if (debug) trace("==> " + servletName + ": auto-login on " + login.getUrl()+" with username '"+username+"' and password '"+StringUtility.hidePassword(password)+"'");
                    login.post();
                    String setCookie = login.getHeader("Set-Cookie");
                    // Scans the login's Set-Cookie attributes and attaches only the first one
                    // named *ServiceToken to the forwarded request.
                    String[] values = StringUtility.toArray(setCookie, ";", true);
                    for (int i=0; i<values.length; i++) {
                        int eq = values[i].indexOf('=');
                        if (eq > 0) {
                            String name =values[i].substring(0, eq);
                            if (name.endsWith("ServiceToken")) {
                                http.addRequestHeader("Cookie", values[i]);
                                break;
                            }
                        }           
                    }
                }
            }
        }
		
		// Method and URL are set after the login so the forwarded client targets the real
		// resource.
		http.setMethod(method);
		http.setUrl(url);
		
		try {
			// copy input stream
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The whole request body is buffered in memory in 4 KB reads and sent as one byte
			// array.
			byte[] buf = new byte[4096];
			int len;
			while ((len = request.getInputStream().read(buf)) > 0) baos.write(buf, 0, len);
			http.setInputByteArray(baos.toByteArray());
			
			// Dispatch on the verb; an unknown verb sends nothing.
			if ("get".equalsIgnoreCase(method))          http.get();
			else if  ("post".equalsIgnoreCase(method))   http.post();
			else if  ("put".equalsIgnoreCase(method))    http.put();
			else if  ("delete".equalsIgnoreCase(method)) http.delete();
	        else if  ("head".equalsIgnoreCase(method))   http.head();
	        else if  ("options".equalsIgnoreCase(method))http.options();
	        else if  ("trace".equalsIgnoreCase(method))  http.trace();
			
			if (debug) {
				trace("==> "       + servletName + ": " + http.toString());
				if ("true".equals(DynamicConfigProperties.getProperty("rest.auth-servlet.response-debug"))) {
					trace("RESPONSE=" + http.getResponse());
				}
			}
			
			// Response headers come back as "name=value" strings, split at the first '='.
			for (int i=0; i<http.getHeaders().length; i++) {
				int eq = http.getHeaders()[i].indexOf('=');
				String name = http.getHeaders()[i].substring(0, eq);
				// The remote Server header is never copied back.
				if ("Server".equalsIgnoreCase(name)) continue;
				// With a bearer, the session stays tied to the token, so remote cookies are not
				// passed to the client.
				if ("Set-Cookie".equalsIgnoreCase(name) && bearer != null) continue;
				String value = http.getHeaders()[i].substring(eq+1);
				// A chunked Transfer-Encoding is dropped because the body is written back here
				// from a complete byte array.
				if ("chunked".equals(value) &&
					"Transfer-Encoding" .equals(name)) continue;

				if ("Set-Cookie".equalsIgnoreCase(name)) {
			        if (verbose) trace("==> " + servletName + ": response-header " + name + " (before modif) = "+value);
					// Rebuilds the cookie attribute by attribute, joined with ';', while noting
					// whether SameSite and secure are already present.
					String[] cvalues = StringUtility.toArray(value, ";", true);
					StringBuilder sbc = new StringBuilder();
			        boolean secure = false;
			        boolean sameSiteFound = false;
					for (int j=0; j<cvalues.length; j++) {
						if (verbose) trace("==> " + servletName + ": AVANT: cvalues["+j+"]=" + cvalues[j]);
						eq = cvalues[j].indexOf('=');
						if (eq > 0) {
							String cname = cvalues[j].substring(0, eq);
							if ("samesite".equalsIgnoreCase(cname)) sameSiteFound = true;
							String cvalue = cvalues[j].substring(eq+1);
							if (verbose) trace("==> " + servletName + ": AVANT: cname="+cname+" cvalue=["+cvalue+"]");
							// A cookie scoped to "localhost" would not match the client's host, so
							// its domain is replaced.
							if ("Domain".equalsIgnoreCase(cname) && "localhost".equals(cvalue)) {
								if ("true".equals(DynamicConfigProperties.getProperty("rest.auth-servlet.use-referer")) &&
									request.getHeader("referer") != null) {
									URLParser p = new URLParser(request.getHeader("referer"));
									cvalue = p.getHost();
									if (p.getPort() > 0) cvalue += ":" + p.getPort();
								} else {
									// With empty-domain the Domain value becomes empty; otherwise
									// the Host header or remote host is used.
									if ("true".equals(DynamicConfigProperties.getProperty("rest.auth-servlet.empty-domain"))) {
										cvalue = "";
									} else {
										// remplace le domaine "localhost" par le host de la requete
										if (! StringUtility.isEmpty(request.getHeader("host"))) {
											cvalue = request.getHeader("host");
										} else if (! StringUtility.isEmpty(request.getRemoteHost())) {
											cvalue = request.getRemoteHost();
										}
									}
									// The port is stripped here: a Host of "app.example.org:8443"
									// yields "app.example.org".
									int sep = cvalue.indexOf(':');
									if (sep > 0) cvalue = cvalue.substring(0, sep);
								}
							}
							// An empty Path on a supervisor provider is filled with a fixed path
							// when fill-empty-path is enabled.
							if ("Path".equalsIgnoreCase(cname) && cvalue.length() == 0 && cxfPath != null && 
								cxfPath.contains("supervisor") &&
								"true".equals(DynamicConfigProperties.getProperty("rest.auth-servlet.fill-empty-path"))) {
								cvalue = "/services/Supervisor";
							}
							if (sbc.length() > 0) sbc.append(";");
							sbc.append(cname).append("=").append(cvalue);
					        if (verbose) trace("==> " + servletName + ": APRES: cname="+cname+" cvalue=["+cvalue+"]");
						} else {
							if (sbc.length() > 0) sbc.append(";");
							sbc.append(cvalues[j]);
							if ("secure".equalsIgnoreCase(cvalues[j])) secure = true;
						}
					}
			        if (verbose) trace("sameSiteFound=" + sameSiteFound + " sameSiteCookiePart=[" + (sameSiteCookiePart == null ? "NULL" : sameSiteCookiePart) + "]");
                    // SameSite source order: the same-site property, then sameSiteCookiePart, then
                    // "None" if secure else "Lax"; e.g. "T=x;Path=/" becomes
                    // "T=x;Path=/;SameSite=Lax".
                    if (! sameSiteFound) {
                        sbc.append(";SameSite=");
                        if (DynamicConfigProperties.getProperty("rest.auth-servlet.same-site") != null) {
                            sbc.append(DynamicConfigProperties.getProperty("rest.auth-servlet.same-site"));
                        } else if (! StringUtility.isEmpty(sameSiteCookiePart)) {
                            sbc.append(sameSiteCookiePart);
                        } else {
                            sbc.append(secure ? "None" : "Lax");
                        }
					}
					// The secure flag is added only when absent and asked for by addSecure or the
					// set-secure property.
					if (! secure && 
                        (addSecure || "true".equals(DynamicConfigProperties.getProperty("rest.auth-servlet.set-secure")))) {
                        sbc.append(";secure");
                    }
					value = sbc.toString();
					if (verbose) trace("==> " + servletName + ": response-header " + name + " (after modif) = "+value);
				}
				if (debug) trace("==> " + servletName + ": response-header " + name + " = "+value);
				response.addHeader(name, value);
			}
			// The remote status and body are relayed unchanged; the stream is closed so nothing
			// more can be written.
			response.setStatus(http.getCode());
			OutputStream os = response.getOutputStream();
			os.write(http.getResponseAsByteArray());
            os.flush();
			os.close();
		} catch (Exception e) {
			// Headers may be null when no response arrived, so this loop checks that first.
			for (int i=0; http.getHeaders() != null && i<http.getHeaders().length; i++) {
				int eq = http.getHeaders()[i].indexOf('=');
				String name = http.getHeaders()[i].substring(0, eq);
				if ("Server".equalsIgnoreCase(name)) continue;
				if ("Set-Cookie".equalsIgnoreCase(name) && bearer != null) continue;
				String value = http.getHeaders()[i].substring(eq+1);
				if ("chunked".equals(value) &&
					"Transfer-Encoding" .equals(name)) continue;

				if ("Set-Cookie".equalsIgnoreCase(name)) {
			        if (verbose) trace("==> " + servletName + ": response-header " + name + " (before modif) = "+value);
					String[] cvalues = StringUtility.toArray(value, ";", true);
					StringBuilder sbc = new StringBuilder();
					boolean sameSiteFound = false;
			        boolean secure = false;
					for (int j=0; j<cvalues.length; j++) {
                        if (verbose) trace("==> " + servletName + ": AVANT: cvalues["+j+"]=" + cvalues[j]);
						eq = cvalues[j].indexOf('=');
						if (eq > 0) {
							String cname = cvalues[j].substring(0, eq);
							if ("samesite".equalsIgnoreCase(cname)) sameSiteFound = true;
							String cvalue = cvalues[j].substring(eq+1);
							if (verbose) trace("==> " + servletName + ": AVANT: cname="+cname+" cvalue=" + cvalue);
							// Unlike the success path, domain rewriting here always uses the Host
							// header or remote host, and only sameSiteCookiePart and addSecure are
							// consulted.
							if ("Domain".equalsIgnoreCase(cname) && "localhost".equals(cvalue)) {
								// remplace le domaine "localhost" par le host de la requete
								if (! StringUtility.isEmpty(request.getHeader("host"))) {
									cvalue = request.getHeader("host");
								} else if (! StringUtility.isEmpty(request.getRemoteHost())) {
									cvalue = request.getRemoteHost();
								}
								int sep = cvalue.indexOf(':');
								if (sep > 0) cvalue = cvalue.substring(0, sep);
							}
							if (sbc.length() > 0) sbc.append(";");
							sbc.append(cname).append("=").append(cvalue);
							if (verbose) trace("==> " + servletName + ": APRES: cname="+cname+" cvalue=" + cvalue);
						} else {
							if (sbc.length() > 0) sbc.append(";");
							sbc.append(cvalues[j]);
                            if ("secure".equalsIgnoreCase(cvalues[j])) secure = true;
						}
					}
					if (! sameSiteFound) {
							sbc.append(";SameSite=");
							if (! StringUtility.isEmpty(sameSiteCookiePart)) {
								sbc.append(sameSiteCookiePart); 
							} else {
								sbc.append(secure ? "None" : "Lax"); 
							}
					}
					if (! secure && 
						addSecure) sbc.append(";secure");
					value = sbc.toString();
					if (verbose) trace("==> " + servletName + ": response-header " + name + " (after modif) = "+value);
				}
				if (debug) trace("==> " + servletName + ": response-header " + name + " = "+value);
				response.addHeader(name, value);
			}
			if (debug) {
				trace("==> " + servletName + ": ERROR " + http.toString());
				trace("RESPONSE=" + http.getResponse() + " / " + e.toString());
				if (veryVerbose) e.printStackTrace();
			}
			
			try {
				// Only bearer requests can refresh their token, and only when reconnectOnError
				// allows it.
				if (bearer != null) {
					if (reconnectOnError) {
						OAuthServlet oauthServlet = new OAuthServlet();
						// getAuth's result is split at the first colon into username and password,
						// as in the Basic login.
						String auth = oauthServlet.getAuth(bearer);
						if (auth != null) {
				            int sep = auth.indexOf(':');
				            String username = auth.substring(0, sep);
				            String password = auth.substring(sep+1);
				            Http login = buildHttp(request);
				            login.setUrl(baseUrl+"/login");
				            JsonObject json = new JsonObject();
				            json.add("name", username);
				            json.add("pass", password);
				            login.setInputByteArray(json.toString().getBytes());
							if (debug) trace("==> " + servletName + ": auto-re-login on " + login.getUrl()+" with username '"+username+"' and password '"+StringUtility.hidePassword(password)+"'");
							login.post();
							// The login response is parsed as JSON and its "value" member, or ""
							// when absent, becomes the bearer's new token value.
							json = Json.parse(new StringReader(login.getResponse())).asObject();
							String tokenValue = json.getString("value", "");
							// The refreshed token serves later requests; this request still ends
							// with the error below.
							oauthServlet.updateBearer(bearer, tokenValue); 
							if (debug) trace("==> " + servletName + ": tokenValue updated for bearer " + StringUtility.hidePassword(bearer));
						}
					} else {
						if (debug) trace("==> " + servletName + ": no reconnect on error for bearer " + StringUtility.hidePassword(bearer));
					}
				} 
			} catch (Exception e2) {
				if (debug) {
					trace("==> " + servletName + ": error updating tokenValue for bearer " + (bearer == null ? null : StringUtility.hidePassword(bearer)));
					e2.printStackTrace();
				}
			}
			
			// Uses the remote status when positive, else 500, and the remote body when present,
			// else the exception text.
			sendError(response, http.getCode() > 0 ? http.getCode() : 500, (http.getResponse() != null ? http.getResponse() : e.toString()));
		}
	}

	// Splits on '/', URL-encodes each segment with charset and rejoins: "a b/c" gives "a+b/c";
	// String.split drops trailing empty segments so "a/b/" gives "a/b"; a segment that fails to
	// encode is kept raw; null or empty input is returned as is.
	private String encodePath(String path) {
        if (StringUtility.isEmpty(path)) return path;
		String[] pathArray = path.split("/");       
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<pathArray.length; i++) {
        	try {
				sb.append(URLEncoder.encode(pathArray[i], charset));
			} catch (Exception e) {
				sb.append(pathArray[i]);
			}
        	if (i < pathArray.length-1) sb.append("/");
        }
        return sb.toString();
	}
	
	// Creates a client preconfigured for JSON and carrying the caller's headers, attributes and
	// parameters; execute sets its URL and method afterwards.
	private Http buildHttp(HttpServletRequest request) {
        boolean debug = this.debug;
        if (DynamicConfigProperties.getProperty("rest.auth-servlet.debug") != null) {
            debug = "true".equals(DynamicConfigProperties.getProperty("rest.auth-servlet.debug"));
        }

        // toString gives a one-line "url returns code" summary used in traces; printDebug is
        // silent unless traceHttp or the http-debug property is on.
        Http http = new Http(){
            @Override
            public String toString() {
                return getUrl() + " returns " + getCode();
            }

            protected void printDebug(String msg, Throwable t) {
                if (! RestAuthServlet.this.traceHttp && 
                    ! "true".equals(DynamicConfigProperties.getProperty("rest.auth-servlet.http-debug"))) return;
				RestAuthServlet.this.trace("=> HTTP: " + msg);
                if (t != null) t.printStackTrace();
            }
        };
		http.setOutputFile("+"); 
		http.setQuiet(! traceHttp);
		http.setJsonContentType(true);
        http.setJsonRawData(true);

		boolean ipFound = false;
		// copy headers
        Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
			String l = headerNames.nextElement();
			String v = getHeader(request, l);
			// Client-certificate headers are never forwarded; only their length is traced.
			if ("ssl_client_nav_cert".equals (l) ||
				"ssl-client-nav-cert".equals(l)) {
                if (debug) trace("==> " + servletName + ": request-header [" + l + "] ("+v.length()+" bytes) skipped");
				continue;
			}
			// Content-Type is not copied because the client is set to send JSON itself.
			if ("content-type".equalsIgnoreCase(l)) {
                if (debug) trace("==> " + servletName + ": request-header ["+l+"] = [" + v + "] skipped");
				continue;
			}
			if ("x-forwarded-for".equalsIgnoreCase(l)) ipFound = true;
            if (debug) trace("==> " + servletName + ": request-header [ " + l + " ] = [ " + v + " ] forwarded");
			http.addRequestHeader(l, v);
			// Origin is forwarded under its own name and also duplicated as XJBX-Origin.
			if ("Origin".equalsIgnoreCase(l)) {
				l = "XJBX-Origin";
                if (debug) trace("==> " + servletName + ": request-header ["+l+"] = [" + v + "] added");
				http.addRequestHeader(l, v);
			}
        }
        
		// If the caller sent no X-Forwarded-For, one is added from the remote address so the REST
		// server still sees the client IP.
		if (! ipFound) {
			String ipaddr = request.getRemoteAddr();
	        if (ipaddr.equals("0:0:0:0:0:1")) ipaddr = "127.0.0.1";
			http.addRequestHeader("X-Forwarded-For", ipaddr);
            if (debug) trace("==> " + servletName + ": request-header X-Forwarded-For ["+ipaddr+"] added");
		}

		// copy attributes
        Enumeration<String> attributeNames = request.getAttributeNames();
        while (attributeNames.hasMoreElements()) {
			String name = attributeNames.nextElement();
			Object value = request.getAttribute(name);
			http.addRequestAttribute(name, value);
            if (debug) trace("==> " + servletName + ": request-attribute [ " + name + " ] = [ " + value + " ] forwarded as XATTR header");
        }
        
		// copy parameters
		Map<String,String[]> map = request.getParameterMap();
		Iterator<String> it = map.keySet().iterator();
		while (it.hasNext()) {
			String name = it.next();
			String[] values = map.get(name);
			if (values != null) {
				for (int i=0; i<values.length; i++) {
					http.addParameter(name, values[i]);
				}
			}
		}
		
		return http;
	}
	
	// Send error status and message in HTTP response
	protected void sendError(HttpServletResponse response, int status, String message) throws IOException {
		response.setStatus(status);
		if (response.getContentType() == null) {
			response.setContentType("text/plain; charset=" + charset);
			response.setHeader("X-Content-Type-Options", "nosniff");
		}
		OutputStream os = response.getOutputStream();
		os.write(message.getBytes());
		os.flush();
		os.close();
	}

	// Traces go to log4j at debug level when available, otherwise to standard error.
	private void trace(final String str) {
		if (log4j != null) log4j.debug(str);
		else System.err.println(str);
	}
}
