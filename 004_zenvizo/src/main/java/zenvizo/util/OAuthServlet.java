package zenvizo.util;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.WriterConfig;

import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;

import zenvizo.bsup.rest.LifeCycleManager;
import zenvizo.rest.Server;
import zenvizo.tools.Http;

/**
 * <b>OAuthServlet : lance une authentification sur le service REST du process
 * et memorise le bearer</b>
 */
@ClassVersion(date = { "07/05/2019", "07/08/2019", "30/01/2020", "30/01/2020" }, reason = {
		"getAuth() + updateBearer()",
		"extends AuthenticationServlet",
		"dans la construction de l'url du serveur REST, ajout du champ 'file' de l'url original",
		"si le server rest n'est pas trouve (LifeCycleManager.getAllServers), le chercher avec le nom en minuscules"
})
public class OAuthServlet extends AuthenticationServlet {
	// headers renvoyes par le server cxf (ceux de la requete de chaque thread)
	private ThreadLocal<ArrayList<String[]>> serviceHeaders = ThreadLocal.withInitial(ArrayList::new);

	// headers a ne pas renvoyer au client
	private String removedHeaders = "Content-Type;Set-Cookie;Server;Transfer-Encoding;Content-Length";

	/** appel le service de login, memorise le bearer et renvoie le cookie generique */
	@Override
	public String createResponse(String username, String password,
			String pathInfo, String ipaddress, String method)
					throws HttpException {


		// A defined authentication.servlet.debug property overrides the servlet's own debug flag
		// on every call.
		boolean debug = this.debug;
		if (DynamicConfigProperties
				.getProperty("authentication.servlet.debug") != null)
			debug = "true".equals(DynamicConfigProperties
					.getProperty("authentication.servlet.debug"));

		boolean verbose = false;
		if (DynamicConfigProperties
				.getProperty("authentication.servlet.verbose") != null)
			verbose = "true".equals(DynamicConfigProperties
					.getProperty("authentication.servlet.verbose"));

		// recherche le process associe au chemin
		String process = pathInfo;
		String cxfPath = "";

		// The process name is the first segment of pathInfo: "/lab/x" gives "lab". A null pathInfo
		// throws NullPointerException here, outside the try.
		if (process.startsWith("/"))
			process = process.substring(1);

		int slash = process.indexOf('/');
		if (slash > 0)
			process = process.substring(0, slash);

		// recherche le server associe au process
		Server srv = LifeCycleManager.getAllServers(process);
		// The lower-case name is tried only when the exact name finds no server.
		if (srv == null)
			srv = LifeCycleManager.getAllServers(process.toLowerCase());
		if (srv == null)
			throw new HttpException(404,
					"no rest service found for process " + process);

		// recupere le chemin @Path du service REST
		try {
			// If the provider class cannot be loaded or has no @Path, cxfPath stays "" and the URL
			// ends at the server root.
			Path p = Class.forName(srv.getProviderClass())
					.getAnnotation(Path.class);
			cxfPath = p.value();
			if (cxfPath.endsWith("/"))
				cxfPath = cxfPath.substring(0, cxfPath.length() - 1);
		} catch (Throwable th) {
			// ignore
		}

		// prepare la requete
		Http http = new Http();
		// "+" is passed as the output target so the reply is kept for getResponse().
		http.setOutputFile("+");
		http.setQuiet(true);
		http.setJsonContentType(true);
		http.setJsonRawData(true);

		setHttpHeaders(http);

		try {

			// Headers are kept between createResponse and setHeaders in a list of the request's
			// thread, so concurrent requests do not share it.
			ArrayList<String[]> serviceHeaders = this.serviceHeaders.get();
			serviceHeaders.clear();
			// prepare le requete, url : proto://host/context
			StringBuilder sb = new StringBuilder();
			URLParser parser = new URLParser(srv.getUrl());
			String proto = parser.getProtocol();
			String host = parser.getHost();
			// A server bound to all interfaces is reached through localhost.
			host = host.equals("0.0.0.0") ? "localhost" : host;
			int cxfport = parser.getPort();

			sb.append(proto).append("://").append(host);
			if (cxfport > 0)
				sb.append(":").append(cxfport);

			// ajoute le nom de fichier s'il a ete defini
			String file = parser.getFile();
			if (file != null) {
				// The trailing slash is removed so joining with cxfPath does not give "//".
				if (file.endsWith("/"))
					file = file.substring(0, file.length() - 1);

				if (file.length() > 0)
					sb.append("/").append(file);

			}

			sb.append(cxfPath);

			String url = sb.toString();

			// Starts empty; in the OPTIONS branch it stays empty when the reply body is empty.
			JsonObject json = new JsonObject();

			// request bearer (pas d'options)
			if (! "options".equals(method) ) {
				http.setUrl(url + "/login");
				if (debug)
					trace("==> Servlet " + servletName + ": process '" + process
							+ "' uses REST server " + http.getUrl());

				// construit la requete : { "name" : name, "pass" : password }
				json.add("name", username);
				// The password goes in the JSON body of the login call and is never traced.
				json.add("pass", password);
				http.setInputByteArray(json.toString().getBytes());
				http.post();

				// recupere la reponse json, le bearer est dans "value"
				json = Json.parse(new StringReader(http.getResponse()))
						.asObject();
				if (debug)
					trace("==> Servlet " + servletName + ": login-response :\n"
							+ json.toString(WriterConfig.PRETTY_PRINT));

			}
			// request options
			else {
				http.setUrl(url);
				if (debug)
					trace(
							"==> Servlet " + servletName + ": process '" + process
							+ "' uses REST server " + http.getUrl());

				http.options();
				if (debug)
					trace("==> Servlet " + servletName
							+ ": options-response :\n" + http.getResponse());


				/* reponse non json : ajoute le http code et la reponse brute */
				if (!StringUtility.isEmpty(http.getResponse())) {
					try {
						json = Json
								.parse(new StringReader(http.getResponse()))
								.asObject();

					} catch (Exception e) {
						// A body that is not JSON is wrapped with the HTTP code so the client
						// still gets a JSON object.
						json.add("code", http.getCode());
						json.add("response", http.getResponse());
					}

					if (debug)
						trace("==> Servlet " + servletName
								+ ": options-response :\n"
								+ json.toString(WriterConfig.PRETTY_PRINT));

				}
			}

			// recopie tous les headers / cookies
			if (http.getHeaders() != null) {
				for (int i = 0; i < http.getHeaders().length; i++) {
					// Each header string is split at its first '='; one without '=' makes
					// substring throw, and the catch below turns that into an error.
					int eq = http.getHeaders()[i].indexOf('=');
					serviceHeaders.add(new String[] {
							http.getHeaders()[i].substring(0, eq),
							http.getHeaders()[i].substring(eq + 1) });
					
					if (debug)
						trace("==> Servlet " + servletName
								+ ": response-header [ " + http.getHeaders()[i]
										+ " ]");
				}
			}
			
			// si une autre methode que options
			if ( ! "options".equals(method) ) {
				// service invalide
				if (StringUtility.isEmpty(json.getString("value", "")))
					throw new HttpException(403, "not allowed");
				// The bearer is taken from "value"; an empty or missing value was already refused
				// with 403.
				return createBearerResponse(process, username, password, json);
			}

			else
				return json.size() == 0 ? "" : json.toString();

		} catch (SQLException e) {
			if (debug)
				trace("==> Servlet " + servletName + ": ERROR", e);

			// SQL errors always give 403, whatever the HTTP code of the service.
			throw new HttpException(403, e.getMessage());

		} catch (Exception e) {
			if (debug)
				if (verbose)
					trace("==> Servlet " + servletName + ": ERROR", e);
				else
					trace("==> Servlet " + servletName + ": ERROR : "
							+ e.toString());

			// The service's own status and body are passed on when there is one; otherwise 500
			// with the exception text.
			throw new HttpException(http.getCode() > 0 ? http.getCode() : 500,
					http.getResponse() != null ? http.getResponse()
							: e.toString());
		}

	}

	/**
	 * ajoute les headers http (provenant du client original) a la requete
	 * destinee au service cxf
	 * <ul>
	 * <li>recupere les headers de la requete (sauf ssl_client_nav_cert et
	 * content-type)
	 * <li>ajoute X-Forwarded-For s'il est absent (adresse ip du client, et non
	 * l'ip du serveur web)
	 * </ul>
	 */
	private void setHttpHeaders(Http http) {

		boolean ipFound = false;
		Enumeration<String> en = getRequest().getHeaderNames();
		while (en.hasMoreElements()) {
			String l = en.nextElement();
			// Header names are compared exactly, so the two cert header spellings are matched only
			// in lower case.
			String v = getHeader(getRequest(), l);
			// On ne reconstitue pas le client nav cert
			if ("ssl_client_nav_cert".equals(l)
					|| "ssl-client-nav-cert".equals(l)) {
				if (debug)
					trace("==> Servlet " + servletName + ": request-header ["
							+ l + "] (" + v.length() + " bytes) skipped");
				continue;
			}

			// On ne reconstitue pas le client content-type
			if ("content-type".equalsIgnoreCase(l)) {
				if (debug)
					trace("==> Servlet " + servletName + ": request-header ["
							+ l + "] = [" + v + "] skipped");
				continue;
			}

			if ("x-forwarded-for".equalsIgnoreCase(l))
				ipFound = true;

			if (debug)
				trace("==> Servlet " + servletName + ": request-header [ " + l
						+ " ] = [ " + v + " ] forwarded");

			http.addRequestHeader(l, v);

		}

		// pas d'adresse ip dans les headers
		if (!ipFound) {
			String ipaddr = getRequest().getRemoteAddr();
			if (ipaddr.equals("0:0:0:0:0:1") || ipaddr.equals("0:0:0:0:0:0:0:1"))
				ipaddr = "127.0.0.1";
			http.addRequestHeader("X-Forwarded-For", ipaddr);
			if (debug)
				trace("==> Servlet " + servletName
						+ ": request-header X-Forwarded-For [" + ipaddr
						+ "] added");

		}
	}

	/** recopie les headers du service dans la reponse, sauf ceux a supprimer */
	@Override
	protected void setHeaders(HttpServletResponse response) {
		boolean debug = this.debug;
		if (DynamicConfigProperties
				.getProperty("authentication.servlet.debug") != null)
			debug = "true".equals(DynamicConfigProperties
					.getProperty("authentication.servlet.debug"));
		ArrayList<String[]> serviceHeaders = this.serviceHeaders.get();

		try {
			// A defined remove-headers property replaces the built-in list instead of adding to
			// it.
			String[] remove = StringUtility.toArray(removedHeaders, ";", true);
			if (DynamicConfigProperties
					.getProperty("authentication.servlet.remove-headers") != null)
				remove = DynamicConfigProperties
						.getQualifiedProperty("authentication.servlet.remove-headers");

			for (int i = 0; i < serviceHeaders.size(); i++) {
				
				boolean rm=false;
				for ( int j=0; j < remove.length; j++) {
					// Names are compared ignoring case, so "content-type" from the service is
					// removed as well.
					if ( remove[j].equalsIgnoreCase(serviceHeaders.get(i)[0] )) {
						rm=true;
						break;
					}
				}
				if ( ! rm) {
					response.addHeader(serviceHeaders.get(i)[0],
							serviceHeaders.get(i)[1]);
					if (debug)
						if (log4j != null)
							log4j.debug(
									"setHeaders: " + serviceHeaders.get(i)[0]
											+ "=" + serviceHeaders.get(i)[1]);
						else
							System.err.println("==> Servlet " + servletName
									+ ": setHeaders: " + serviceHeaders.get(i)[0]
											+ "=" + serviceHeaders.get(i)[1]);
				}
			}

		} catch (Exception e) {
			if (debug)
				trace("==> Servlet " + servletName + ": setHeaders ERROR", e);
		}
	}

	/** trace sur log4j ou console */
	private void trace(String str) {
		trace(str, null);
	}

	/** trace sur log4j ou console */
	private void trace(String str, Throwable t) {
		if (log4j != null) {
			if (t != null)
				log4j.debug(str, t);
			else
				log4j.debug(str);
		} else {
			System.err.println(str);
			if (t != null)
				t.printStackTrace();
		}
	}

}
